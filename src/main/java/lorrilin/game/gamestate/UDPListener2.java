/*
 * Binds a UDP socket on the local host with address reuse enabled. When run on a thread, it reads
 * a port number from each datagram it receives and logs it, until the socket is closed.
 */
package lorrilin.game.gamestate;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public class UDPListener2 implements Runnable 
{
	// For creating socket and stuff

	public UDPListener2(int port)
	{
		try 
		{
			inSocket=new DatagramSocket(null);
			inSocket.setReuseAddress(true);
			// Reuse must be set before binding, which is why the socket is first created unbound
			// with a null address.
			inSocket.bind(new InetSocketAddress("localhost", port));
			Log.d("R", "listener bound to "+inSocket.getLocalAddress()+" "+inSocket.getLocalPort());
		} catch (IOException e) {
			e.printStackTrace();
			Log.d("R", "error "+e);
		}
	}

	// For receiving messages
	@Override
	public void run()
	{
	    try
	    {
	        byte[] receivedata = new byte[1024]; 

	        // receive blocks. Closing the socket through shutDown makes the pending receive throw,
	        // which ends the loop through the catch.
	        while (!inSocket.isClosed())
	        {
	            DatagramPacket recv_packet = new DatagramPacket(receivedata, receivedata.length); 
	            Log.d("R","UDP Listenng...");
	            inSocket.receive(recv_packet); 
	            Log.d("R", "Got bytes");
	            // bytes 26-27 hold the mapped port, big-endian and unsigned
	            int mapped_port=((receivedata[26]&0xFF)<<8)+(receivedata[27]&0xFF);
	            Log.d("R", "My NAT Mapping: "+mapped_port);
	        }
	    }
	    catch (Exception e)
	    {
	        e.printStackTrace();
	    }
	}

	public void shutDown()
	{
		if(inSocket!=null)
		{
			inSocket.close();
			inSocket=null;
		}
	}
	
	DatagramSocket inSocket;

}
