package lorrilin.system.network;

import java.net.InetAddress;
import java.net.UnknownHostException;

import lorrilin.system.opengl.GLColor;

/**
 * One player's link: its name, id and colour, and how a message reaches it.
 */
public abstract class Connection {
	private String name;
	private int id;
	private GLColor color = null;

	public abstract void send(String msg);

	public String getName() {return name;}
	public void setName(String name) {this.name = name;}
	public int getId() {return id;}
	public void setId(int id) {this.id = id;}
	/**
	 * Returns the very object that was set, so callers may compare colours with ==.
	 */
	public GLColor getColor() {return color;}
	public void setColor(GLColor color) {this.color = color;}

	/**
	 * This device's WiFi address.
	 */
	public static InetAddress getLocalIpAddress() {
		try {
			return InetAddress.getByAddress(TCPListener.getWifiAddressBytes());
		} catch (UnknownHostException e) {
			return null;
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + id + ", " + name + ")";
	}
}
