/*
 * Base for receivers that deliver parsed messages through the shared queue Q. Subclasses fill the
 * queue, and callers drain it with getIncomingMessage or put messages back with pushBackMessage.
 */
package lorrilin.system.network;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.concurrent.ConcurrentLinkedQueue;

import lorrilin.system.engine.MainProgram;
import lorrilin.system.network.msgParser.ParsedMessage;

public abstract class Listener {
	
	public Listener() {
		Q = new ConcurrentLinkedQueue<ParsedMessage>();
	}
	
	/**
	 * Lets several listeners feed one queue.
	 */
	public Listener(ConcurrentLinkedQueue<ParsedMessage> q) {
		Q = q;
	}
	
	public boolean isQueueEmpty()
	{
		synchronized(Q)
		{
			return Q.isEmpty();
		}
	}
	
	public ParsedMessage getIncomingMessage()
	{
		synchronized(Q)
		{
			// Returns null when the queue is empty.
			return Q.poll();
		}
	}
	
	public void pushBackMessage(ParsedMessage msg)
	{
		synchronized(Q)
		{
			Q.add(msg);
		}
	}

	public abstract void shutDown();
	public static String myIP()
	{
		WifiManager mWifiManager;
		mWifiManager = (WifiManager) MainProgram.currentActivity.getSystemService(Context.WIFI_SERVICE);
		WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
		
		return intToIP(mWifiInfo.getIpAddress());
	}
	
	public static String intToIP(int i) {

        return ( i & 0xFF)  + "." +
        ((i >> 8 ) & 0xFF)  + "." +
        ((i >> 16 ) & 0xFF) + "." +
        ( i >> 24 & 0xFF) ;
    }
	
	protected ConcurrentLinkedQueue<ParsedMessage> Q;
}
