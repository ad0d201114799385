/*
 * Logs the public port that a STUN server reports for a fresh UDP socket, as a diagnostic. After
 * half a second it sends one binding request to each listed server and waits up to 2 seconds for a
 * matching reply. A DNS or receive failure moves on to the next server, while a send failure
 * closes the socket and rethrows.
 */
package lorrilin.game.gamestate;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.SecureRandom;

public class StunTest {

	public static void start() throws IOException, InterruptedException
	{
		
		
		Thread.sleep(500);
		DatagramSocket	outSocket=new DatagramSocket();
		outSocket.setReuseAddress(true);
		Log.d("R", "bound to "+outSocket.getLocalPort());
		String[] serverArray=
		{
				"numb.viagenie.ca",
				};
		
		
		byte[] bindingRequest=hexStringToByteArray("000100087a87462b53832eb9b9e80e6b0932f12c0003000400000006");
		// randomize the transaction ID of the binding request
		byte[] transactionId=new byte[16];
		new SecureRandom().nextBytes(transactionId);
		// Bytes 4 to 19 of the request are randomized, and isResponseTo only accepts replies that
		// echo exactly those bytes.
		System.arraycopy(transactionId, 0, bindingRequest, 4, transactionId.length);
		for (int ii=0; ii<serverArray.length; ii++)
		{
			
			String  s=serverArray[ii];
			InetAddress host= null;
			try
			{
				host = InetAddress.getByName(s);
			}
			catch(Exception noDNS )
			{
				Log.d("R", s+" failed in DNS");
				
				continue;
			}

			for (int l=0; l<1; l++)
			{
				
				DatagramPacket requestPacket= new DatagramPacket(bindingRequest, bindingRequest.length,host, 3478);
				
				try
				{
					outSocket.send(requestPacket);
				}
				catch(IOException sendError)
				{
					outSocket.close();
					throw sendError;
				}
				
			}
			byte[] inBuf = new byte[200];
			DatagramPacket inPkt = new DatagramPacket(inBuf, inBuf.length);
			outSocket.setSoTimeout(2000);
			try
			{
				do
				{
					// receive shrinks the packet length to the datagram it got, so the length is
					// reset before each retry.
					inPkt.setLength(inBuf.length);
					outSocket.receive(inPkt);
				}
				while (!isResponseTo(inPkt, bindingRequest));
			}
			catch(Exception udpError)
			{
				Log.d("R", s+" failed");
				continue;
			}
			byte m[]=inPkt.getData();
// Port bytes are big-endian: 0x1F and 0x90 give 31*256 + 144 = 8080.
Log.d("R", s+" says My NAT is "+ (m[26]&0xff) +" "+(m[27]&0xff)+ " "+(256*(m[26]&0xff) + (m[27]&0xff)));

		}
		outSocket.close();
	}
	
	
	private static boolean isResponseTo(DatagramPacket pkt, byte[] request)
	{
		byte[] m=pkt.getData();
		int off=pkt.getOffset();
		if (pkt.getLength() < 32)
			return false;
		// binding response carrying a mapped address as first attribute
		if (m[off]!=0x01 || m[off+1]!=0x01 || m[off+20]!=0x00 || m[off+21]!=0x01)
			return false;
		for (int i=4; i<20; i++)
			if (m[off+i]!=request[i])
				return false;
		return true;
	}
	
	/**
	 * Two hex characters make one byte: "0a" gives 0*16 + 10 = 10.
	 */
	public static byte[] hexStringToByteArray(String s) {
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}
	
	
}
