/*
 * Receives UDP datagrams on a given port and queues each one's text as a ParsedMessage on the
 * shared queue Q, with the sender's InetAddress attached.
 */
package lorrilin.system.network;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import lorrilin.system.network.msgParser.ParsedMessage;

public class UDPListener extends Listener implements Runnable {

	DatagramSocket inSocket;

	public UDPListener(int port)
	{
		super();

		try
		{
			inSocket = new DatagramSocket(port);
		}
		catch (IOException e)
		{
			e.printStackTrace();
            Log.d("UDPListener","error in initiating socket");
		}
	}
    @Override
      public void run() {

      try
      {

        int size = 1024;
        // The array is reused for every packet; the text is copied into a String before the next
        // receive overwrites it. Datagrams longer than 1024 bytes are truncated.
        byte[] receivedata = new byte[size];


        // When shutDown closes the socket, receive throws, and the empty catch turns that into a
        // normal exit.
        while(!inSocket.isClosed()) {

          DatagramPacket recv_packet = new DatagramPacket(receivedata, receivedata.length);

          inSocket.receive(recv_packet);
          
          String rec_str = new String(recv_packet.getData(), 0, recv_packet.getLength());
          
          InetAddress ipaddress = recv_packet.getAddress() ;
          
    		
          ParsedMessage p = new ParsedMessage(rec_str);
    			p.Parse();
    			p.setAttachment(ipaddress);
    			Q.add(p);
        }
      }
      catch(Exception e)
      {
      }
    }


	@Override
	public void shutDown() {
		if(inSocket != null)
		{
			inSocket.close();
			inSocket = null;
		}
	}

}
