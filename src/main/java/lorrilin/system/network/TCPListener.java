/*
 * Runs a non-blocking TCP server on the device's Wi-Fi address at port 8001 and turns each peer's
 * bytes into ParsedMessages on the shared queue Q. run must be started on its own thread first,
 * because it creates the selector, server channel and lists that registerSocketChannel and
 * shutDown use. Each peer's stream is split on character 1 in UTF-8. Every message carries its
 * SocketChannel as attachment, and a closed or reset peer produces a GOOD_BYE message. shutDown
 * ends the loop by clearing shouldRun, closing the channels and waking the selector.
 */
package lorrilin.system.network;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import lorrilin.system.engine.MainProgram;
import lorrilin.system.network.msgParser.Message;
import lorrilin.system.network.msgParser.ParsedMessage;

public class TCPListener extends Listener implements Runnable {
    public Vector<SocketChannel> getSockets() {
        return sockets;
    }

    private ServerSocketChannel sChan;
    private Selector selector;
    /**
     * Open peer channels, both accepted and handed in; run removes peers that close.
     */
    private Vector<SocketChannel> sockets;
    /**
     * Channels handed over by other threads; they are registered on the loop thread before each
     * select.
     */
    private LinkedList<SocketChannel> toRegister;
    /**
     * Checked only after select returns, which is why shutDown wakes the selector.
     */
    boolean shouldRun = true;
    public static byte[] getWifiAddressBytes ()
    {
    	return WifiAddressIntToByte(getWifiAddressInt());
    }
    /**
     * The lowest byte of the int goes first, so 0x04030201 becomes {1,2,3,4}, the order
     * InetAddress.getByAddress reads.
     */
    public static byte[] WifiAddressIntToByte(int ip)
    {
    	byte ans[] = new byte[4];
    	ans[3] = (byte) ((ip >> 24) & 0xFF);
    	ans[2] = (byte) ((ip >> 16) & 0xFF);
    	ans[1] = (byte) ((ip >> 8) & 0xFF);
    	ans[0] = (byte) ((ip >> 0) & 0xFF);
       return ans;
    }
    public static int WifiAddressByteToInt(byte[] addr)
    {
    	// Inverse of WifiAddressIntToByte, reading the bytes little-endian.
    	return ByteBuffer.wrap(addr).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }
    public static int getWifiAddressInt ()
    {
    	//wifi address gathering 
    	 WifiManager wifiMgr = (WifiManager) MainProgram.currentActivity.getSystemService(Context.WIFI_SERVICE);
    	        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
    	        return wifiInfo.getIpAddress();
    }
	@Override
	public synchronized void shutDown() {
        shouldRun = false;
        try
        {
            // Iterates a copy because the loop thread may remove closed channels from sockets at
            // the same time.
            for(SocketChannel sc: new Vector<SocketChannel>(sockets))
            {
                if(sc.isConnected() || sc.isOpen())
                    sc.close();
            }

            sChan.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        selector.wakeup();
	}
	
	public void registerSocketChannel(SocketChannel sc)
	{
		synchronized (toRegister)
		{
			toRegister.add(sc);
		}
		
		// Wakes a blocked select so the loop registers the channel without waiting for other
		// traffic.
		selector.wakeup();
	}

	@Override
	public void run() {
		
		try
		{
			toRegister = new LinkedList<SocketChannel>();
			
			selector = SelectorProvider.provider().openSelector();
			
			sChan = ServerSocketChannel.open();
			
			InetSocketAddress iaddr = new InetSocketAddress(InetAddress.getByAddress(TCPListener.getWifiAddressBytes()),8001);
			
			sChan.configureBlocking(false);
			sChan.socket().bind(iaddr);
			
			sChan.register(selector, SelectionKey.OP_ACCEPT);
			
			sockets = new Vector<SocketChannel>();
			
			Log.d("R", "Listener started");
		}
		catch(Exception e)
		{
			Log.d("R", "ERROR1 " + e.getMessage());
		}
		
		try
		{
			while(shouldRun && selector.isOpen())
			{
				Log.d("R", "Listener running");
				
				synchronized(toRegister) 
				{
					for(SocketChannel sc: toRegister)
					{
						sockets.add(sc);
						// Each socket has its own tokenizer, so reads from two peers never mix.
						sc.register(selector, SelectionKey.OP_READ, new FixedSeparatorMessageTokenizer("\1", Charset.forName("UTF-8")));
					}
					toRegister.clear();
				}
				
				selector.select();
				
				Iterator<SelectionKey> it = selector.selectedKeys().iterator();
				
				while(it.hasNext())
				{
					SelectionKey key = it.next();
					 
					// The selector does not remove keys from the selected set itself, so without
					// this the same key would be handled again on the next pass.
					it.remove();
					
					if(!key.isValid())
					{
						Log.d("R", "Listener: Invalid key");
						continue;
					}
					
					if(key.isConnectable()) 
					{
                        
						Log.d("R", "Listener: Connectable");
					
					SocketChannel ssc = (SocketChannel)key.channel();
	                if(ssc.isConnectionPending())
	                {
	                	ssc.finishConnect();
					}
					}
					
					if(key.isAcceptable()) 
					{
						ServerSocketChannel ssc = (ServerSocketChannel) key.channel();
											
						SocketChannel newClient = ssc.accept();
						
						newClient.configureBlocking(false);
						
						newClient.register(selector, SelectionKey.OP_READ, new FixedSeparatorMessageTokenizer("\1", Charset.forName("UTF-8")));
						
						sockets.add(newClient);
						
						Log.d("R", "Listener: Connection");
					}
					
					if(key.isReadable()) 
					{
						SocketChannel sc = (SocketChannel) key.channel();
						
						// One read takes at most the socket's send-buffer size in bytes; further
						// bytes are picked up on later selects.
						ByteBuffer data = ByteBuffer.allocate(sc.socket().
		                        getSendBufferSize());

						Log.d("R", "Listener: Read");
						
						int read;
						try
						{
							read = sc.read(data);
						}
						catch(IOException e)
						{
							// A reset connection ends only this peer, as its close does.
							read = -1;
						}
						
						// -1 comes from a close or a reset. The key is cancelled and the channel
						// is closed and dropped before the GOOD_BYE is queued, and continue skips
						// tokenizing.
						if(read == -1)
						{
							Log.d("R", "Listener: Socket close");
							ParsedMessage pm = new ParsedMessage(Message.createMessage("GOOD_BYE"));
							pm.Parse();
							pm.setAttachment(sc);
							
							key.cancel();
							
							sc.close();
							
							sockets.remove(sc);
							{
							synchronized(Q) 
							{
								Q.add(pm);
							}
							continue;
							}
						}
						// Sets position 0 and limit to the bytes read, the read mode that addBytes
						// expects.
						data.flip ();
	                    MessageTokenizer<String> tokenizer = (MessageTokenizer<String>) key.attachment();
	                    tokenizer.addBytes(data);
	                    // Drains every complete message so far; a trailing partial message stays
	                    // in the tokenizer for later reads.
	                    while (tokenizer.hasMessage())
	                    {
	                    	ParsedMessage pm = new
	                    ParsedMessage(tokenizer.nextMessage());
	                    	pm.Parse();
	                    	pm.setAttachment(sc);
							synchronized(Q) 
							{
								Q.add(pm);
							}
	                    }
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		try
		{
			selector.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

}
