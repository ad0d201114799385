/*
 * Splits a byte stream into strings at a fixed separator. addBytes queues read buffers, hasMessage
 * decodes them into the shared text buffer, and nextMessage cuts off the text before the first
 * separator. getBytesForMessage encodes a message with the separator appended.
 */
package lorrilin.system.network;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.Vector;

public class FixedSeparatorMessageTokenizer implements
		MessageTokenizer<String> {

	/**
	 * Decoded text not yet returned; it may hold several whole messages and one partial message.
	 */
	private final StringBuffer _stringBuf = new StringBuffer();
	
	private final Vector<ByteBuffer> _buffers = new Vector<ByteBuffer>();
	
	// Bytes of a character split across two reads, kept for the next read.
	private ByteBuffer _rest = ByteBuffer.allocate(0);
	
	private final String _messageSeparator;
	
	private final CharsetDecoder _decoder;
	private final CharsetEncoder _encoder;
	
	public FixedSeparatorMessageTokenizer(String separator, Charset charset)
	{
		_messageSeparator = separator;
		// Malformed or unmappable bytes become replacement characters instead of throwing, so one
		// bad byte does not stop the stream.
		_decoder = charset.newDecoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
		_encoder = charset.newEncoder();
	}

	@Override
	public synchronized void addBytes(ByteBuffer bytes) {
		_buffers.add(bytes);
	}

	@Override
	public synchronized boolean hasMessage() {
		
		while(_buffers.size() > 0)
		{
			ByteBuffer bytes = _buffers.remove(0);
			if(_rest.hasRemaining())
			{
				bytes = ByteBuffer.allocate(_rest.remaining() + bytes.remaining()).put(_rest).put(bytes);
				((Buffer) bytes).flip();
			}

			CharBuffer chars = CharBuffer.allocate(bytes.remaining());
			
			// With endOfInput false, an incomplete trailing character is left unread in bytes, and
			// the next line keeps it as _rest.
			_decoder.decode(bytes, chars, false);
			
			chars.flip();
			
			_stringBuf.append(chars);
			_rest = bytes;
		}
		
		if(_stringBuf.indexOf(_messageSeparator) > -1)
			return true;
		else
			return false;

	}

	@Override
	public synchronized String nextMessage() {
		String message = null;
		
		// Example: with text "a", separator, "b", this returns "a" and keeps "b". It returns null
		// while no separator has arrived.
		int messageEnd = _stringBuf.indexOf(_messageSeparator);
		
		if(messageEnd > -1) 
		{
			message = _stringBuf.substring(0, messageEnd);
			_stringBuf.delete(0, messageEnd + _messageSeparator.length());
		}
		return message;
	}
	
	public ByteBuffer getBytesForMessage(String msg) throws CharacterCodingException
	{
		StringBuilder sb = new StringBuilder(msg);
		
		sb.append(_messageSeparator);
		
		// The encoder keeps its default REPORT action, so unmappable input throws
		// CharacterCodingException.
		return _encoder.encode(CharBuffer.wrap(sb));
	}

}
