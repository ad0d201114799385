/*
 * Sends strings as single UDP datagrams to one fixed address and port; after shutDown, send does
 * nothing.
 */
package lorrilin.system.network;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDPSender {

	private int port;
	private DatagramSocket outSocket;
	private InetAddress targetAddress;
	/**
	 * Uses an ephemeral local port; the other constructor binds srcPort instead.
	 */
	public UDPSender(InetAddress target,int destPort) throws IOException {
		outSocket = new DatagramSocket();
		outSocket.setBroadcast(true);
		outSocket.setReuseAddress(true);
		
		targetAddress = target;		
		port = destPort;
	}
	public UDPSender(InetAddress target,int srcPort,int destPort) throws IOException {
		outSocket = new DatagramSocket(srcPort);
		outSocket.setBroadcast(true);
		outSocket.setReuseAddress(true);
		
		targetAddress = target;		
		port = destPort;
	}
	public void shutDown()
	{
		if(outSocket != null)
		{
			outSocket.close();
			outSocket = null;
		}
	}
	
	public void send(String msg)
	{
		if(outSocket == null)
			return;
		else
		{
			// The text is encoded with the platform default charset. A failed send is only
			// printed, not reported to the caller.
			byte[] bytes = msg.getBytes();
			DatagramPacket datagramPacket = new DatagramPacket(bytes,bytes.length,targetAddress,port);
			
			try {
				outSocket.send(datagramPacket);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
