package lorrilin.system.network;

import java.nio.ByteBuffer;

/**
 * Breaks a single byte stream into messages based upon the message protocol.
 */

public interface MessageTokenizer<T>
{
	/**
	 * Add these bytes to the message.  A ByteBuffer should be provided in standard read mode (limit = the number of bytes read, position = 0)
	 */
	public void addBytes(ByteBuffer bytes);
	
	public boolean hasMessage();
	
	public T nextMessage();
}
