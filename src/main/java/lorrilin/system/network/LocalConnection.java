/*
 * A connection that only records an AI flag; send ignores its message.
 */
package lorrilin.system.network;

import java.nio.channels.SocketChannel;

public class LocalConnection extends Connection {
	public void setIsAI(boolean flag)
	{
		isAI = flag;
	}
	public boolean isAI()
	{
		return isAI;
	}
	public void send(String msg)
	{
		
	}
	
	SocketChannel sChannel;
	private boolean isAI = false;
}
