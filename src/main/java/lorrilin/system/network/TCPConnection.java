package lorrilin.system.network;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class TCPConnection extends Connection{
	SocketChannel sChannel;

    private static ByteBuffer outBuf = null;
    
    public TCPConnection(SocketChannel sc)
    {
    	sChannel = sc;
    }
    public SocketChannel getSocketChannel() {return sChannel;}
    
    public void shutDown()
    {
    	if(sChannel!=null)
    	try {
			sChannel.close();
			
			} catch (IOException e) {
				e.printStackTrace();
			}
    	sChannel = null;
    }
	@Override
	public void send(String msg) {
		
		if (sChannel == null)
			return;
			
		// messages are terminated by the \u0001 separator
		String s = msg +(char)(1);

		try {
			outBuf = ByteBuffer.wrap(s.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		
		while(outBuf.remaining()>0)
		{
			try {
				sChannel.write(outBuf);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}
	}


}
