/*
 * Sends strings as UDP datagrams to the Wi-Fi subnet's broadcast address, always at destination
 * port 8000. The constructor's port only picks the local source port.
 */
package lorrilin.system.network;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import lorrilin.system.engine.MainProgram;

public class UDPBroadcaster {
	
	private int port;
	private DatagramSocket outSocket;
	private InetAddress broadcastAddress;
	public UDPBroadcaster(int port) throws IOException {
		outSocket = new DatagramSocket(port);
		outSocket.setBroadcast(true);
		outSocket.setReuseAddress(false);
		
		// Computed once here, so a later change of network is not picked up.
		broadcastAddress = this.getBroadcastAddress();
		
	}
	public UDPBroadcaster() throws IOException {
		outSocket = new DatagramSocket();
		outSocket.setBroadcast(true);
		outSocket.setReuseAddress(false);
		
		broadcastAddress = this.getBroadcastAddress();
		
	}

	public void shutDown()
	{
		if(outSocket != null)
		{
			outSocket.close();
			outSocket = null;
		}
	}
	
	public void sendBroadcast(String msg)
	{
		if(outSocket == null)
			return;
		else
		{
			// getBytes uses the platform default charset.
			byte[] bytes = msg.getBytes();
			DatagramPacket datagramPacket = new DatagramPacket(bytes,bytes.length,broadcastAddress,8000);
			
			try {
				outSocket.send(datagramPacket);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	public static InetAddress getBroadcastAddress() throws IOException {

		WifiManager wifi = (WifiManager) MainProgram.currentActivity.getSystemService(Context.WIFI_SERVICE);

		DhcpInfo dhcp = wifi.getDhcpInfo();

		// Keeps the network bits and sets every host bit. For example, ip 0x05030201 with netmask
		// 0x00FFFFFF gives 0xFF030201.
		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;

		byte[] quads = new byte[4];
		// The lowest byte goes first, so that example becomes 1.2.3.255.
		for (int k = 0; k < 4; k++)
		  quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);

		return InetAddress.getByAddress(quads);

		}
}
