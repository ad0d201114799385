/*
 * Provides stop-and-wait delivery over UDP to one peer address. run, on its own thread, sends one
 * numbered CTRL or PKT at a time and resends it until a matching ACK arrives; it also acks and
 * deduplicates what the peer sends. Other threads queue payloads with send and take received ones
 * with getIncomingMessage. After two idle seconds it queues a numbered CTRL keep-alive, so a
 * silent peer is noticed when retransmissions run out. When the loop ends it sends a GOOD_BYE
 * packet and closes the socket.
 */
package lorrilin.system.network;

import android.content.DialogInterface;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.LinkedList;
import java.util.Vector;

import lorrilin.game.gamestate.FadeOutFadeIn;
import lorrilin.game.gamestate.MainMenu;
import lorrilin.system.engine.MainProgram;
import lorrilin.system.network.msgParser.Message;
import lorrilin.system.network.msgParser.ParsedMessage;
import lorrilin.system.network.msgParser.Parser;

public class UDTConnection extends Connection implements Runnable {

    // times in seconds
    private final long waitResponseTime = 2;
    private final long waitBetweenCTRL = 2;
    /**
     * The counter rises on each timeout and the eighth timeout throws, so a packet is resent at
     * most seven times before the connection is declared lost.
     */
    private final long maxRetransmit = 8;
    
    private boolean shouldStop = false;
    /**
     * System.nanoTime of the last numbered send, matching ACK or received PKT.
     */
    private long lastResponseTime = 0;
    /**
     * Number of the last PKT delivered; later PKTs numbered up to it are dropped as repeats.
     */
    private int lastReceivePacketNumber = 0;
    private int lastSentPacketNumber = 0;
    private int retransmitCounter = 0;
    private boolean isExpectingResponse = false;
    /**
     * Kept so a timeout resends exactly the same datagram, number included.
     */
    private DatagramPacket lastSentPacket = null;
    private DatagramPacket lastReceivedPacket = null;
    
    private DatagramSocket sock;
    private LinkedList<ParsedMessage> sendQ, recvQ;
    private SocketAddress targetAddress;
    
    
    public UDTConnection(DatagramSocket sock, SocketAddress targetAddress)
    {
        this.sock = sock;
        sendQ = new LinkedList<ParsedMessage>();
        recvQ = new LinkedList<ParsedMessage>();
        this.targetAddress = targetAddress;
    }

    public synchronized void shutDown() {
        shouldStop = true;
    }
    public synchronized boolean isAlive() {
    	return !shouldStop;
    }

    @Override
    public void run() {
    	try
    	{
	        while(isAlive())
	        {
	        	// Only one CTRL or PKT is in flight; no new one leaves the queue until it is
	        	// acked.
	        	if(!isExpectingResponse)
	        	{
	        		synchronized(sendQ)
                {
	        		if(!sendQ.isEmpty())
	        		{
	        			ParsedMessage pmsg = sendQ.poll();
	        			if((pmsg.testHeader("CTRL") || pmsg.testHeader("PKT")))
	        			{
		                    // Replaces the placeholder 0; the first numbered packet gets 1, the
		                    // next gets 2.
		                    int packetNumber = ++lastSentPacketNumber;
		                    pmsg.setArg(1, ""+packetNumber);
			                isExpectingResponse = true;
			                lastResponseTime = System.nanoTime();
	        			}
	        			String message = pmsg.toString();
	        			byte[] bytes = message.getBytes();
	                    DatagramPacket p = new DatagramPacket(bytes, bytes.length, targetAddress);
	        			sock.send(p);
	        			
	        			if(pmsg.testHeader("CTRL") || pmsg.testHeader("PKT"))
	        				lastSentPacket = p;
	        		}
                }
	        	}
	        	else
	        	{
	        		// Example: a 2-second wait is 2,000,000,000 ns since lastResponseTime.
	        		if( isExpectingResponse && ( System.nanoTime() - lastResponseTime > waitResponseTime * 1000000000L ) )
	        		{
	        			retransmitCounter++;
	        			if(retransmitCounter == maxRetransmit)
	        				throw new Exception("retransmitCounter == maxRetransmit");
	        			sock.send(lastSentPacket);
	        			lastResponseTime = System.nanoTime();
	        			Log.d("CON", "retransmitting");
	        		}
	        	}
	        	// Queues a keep-alive only when nothing is pending and 2 seconds have passed; it
	        	// is numbered and acked like a PKT.
	        	if(sendQ.isEmpty() && !isExpectingResponse)
	        	if( System.nanoTime() - lastResponseTime > waitBetweenCTRL * 1000000000L )
                {
                	synchronized(sendQ)
                    {
                		sendQ.add( new ParsedMessage(Message.createMessage("CTRL", "0")).Parse() );
                    }
                }
	
	            DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
	            // The 200 ms timeout keeps the loop turning, so retransmits, keep-alives and
	            // shutDown are checked often.
	            sock.setSoTimeout(200);
	            try { sock.receive(p); }
	            catch(SocketTimeoutException ste)
	            {
	            	continue;
	            }

	            // Datagrams from other addresses are skipped before they can count as a response.
	            if(!targetAddress.equals(p.getSocketAddress()))
	            {
	            	Log.d("CON", "ignoring packet from " + p.getSocketAddress());
	            	continue;
	            }
	           
	            lastReceivedPacket = p;
	            
	            String pStr = new String(p.getData(), 0, p.getLength());
	            Parser parsed = new Parser(pStr);
                parsed.Parse();
	            if(parsed.testHeader("ACK"))
	            {
	            	// An ACK for an older number is ignored, so a late ACK cannot release the
	            	// current packet.
	            	int pktId = parsed.argInt(1);
	            	if(pktId == lastSentPacketNumber)
	            	{
		                retransmitCounter = 0;
	            		isExpectingResponse = false;
	            		lastResponseTime = System.nanoTime();
	            	}
	            }
	            else
	            if(parsed.testHeader("CTRL"))
	            {
	            	int pktId = parsed.argInt(1);
                    synchronized(sendQ)
                    {
                    	// CTRL keep-alives are acked with the same number but never queued.
                    	String message = new ParsedMessage(Message.createMessage("ACK", pktId + "")).Parse().toString();
                    	byte[] bytes = message.getBytes();
                        DatagramPacket p_ack = new DatagramPacket(bytes, bytes.length, targetAddress);
                
                        sock.send(p_ack);
                    }
	            }
	            else
	            if(parsed.testHeader("PKT"))
	            {
	            	int pktId = parsed.argInt(1);
	            	

                    Vector<String> args = parsed.getArgs();
                    // Drops the PKT header and its number, leaving the payload's own header and
                    // arguments.
                    args.remove(0);
                    args.remove(0);
                    ParsedMessage pm = new ParsedMessage(args);

                    // FATAL stops the connection without sending GOOD_BYE. It shows a dialog that
                    // returns to the main menu and closes the socket.
                    if(pm.testHeader("FATAL"))
                    {
                        shutDown();
                        MainProgram.MessageBoxStrict("Fatal network error. This incident will be reported.", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                MainProgram.glSurfaceView.ClearListeners();
                                MainProgram.gameLoop.ChangeState(new FadeOutFadeIn(MainProgram.gameLoop.getState(), new MainMenu()));
                            }
                        });

                        sock.close();
                        return;
                    }


	            	lastResponseTime = System.nanoTime();
                    // send an ack to the sender
                    synchronized(sendQ)
                    {
                    	// The ACK is sent even for a repeat, because the peer only resends after
                    	// an ACK fails to reach it and keeps resending until one does.
                    	String message = new ParsedMessage(Message.createMessage("ACK", pktId + "")).Parse().toString();
                    	byte[] bytes = message.getBytes();
                        DatagramPacket p_ack = new DatagramPacket(bytes, bytes.length, targetAddress);
                
                        sock.send(p_ack);
                    }
                    // A number up to the last delivered one counts as a repeat, but 0 and below
                    // never do. For example, after 5 a resent 5 is dropped and 6 is queued.
                    if(lastReceivePacketNumber >= pktId && pktId > 0)
                    {
            			Log.d("CON", "OLD PKT "+pm.getOriginalString());
	        			continue;
                    }
                    // A PKT numbered -1 is delivered without moving the counter.
                    if(pktId != -1)
                        lastReceivePacketNumber = pktId;
                    synchronized(recvQ)
                    {
                        recvQ.add(pm);
                    }
	            }
	            
	        }
    	}
    	catch(Exception e)
    	{
            // Reached after the eighth timeout or any I/O error; the dialog returns to the main
            // menu.
            e.printStackTrace();
    		Log.d("CON", "Connection lost...");
            MainProgram.MessageBoxStrict("Conneciton Failed!", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {
                	MainProgram.glSurfaceView.ClearListeners();
            		MainProgram.gameLoop.ChangeState(new FadeOutFadeIn(MainProgram.gameLoop.getState(), new MainMenu()));
                }
            });
    	}


        // notify the peer that we have closed our connection
        String message  =Message.createMessage("PKT", "" + lastSentPacketNumber, "GOOD_BYE");

        // GOOD_BYE carries the last sent number and goes out once, with no retransmission or wait
        // for an ACK.
        try
        {
            byte[] bytes = message.getBytes();
            DatagramPacket p = new DatagramPacket(bytes, bytes.length, targetAddress);

            sock.send(p);

            Thread.sleep(300);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        sock.close();
    }
    
    public boolean hasIncomingMessages()
    {
    	synchronized(recvQ)
    	{
    		return !recvQ.isEmpty();
    	}
    }
    public ParsedMessage getIncomingMessage()
    {
    	synchronized(recvQ)
    	{
	    	// Returns null when nothing has been received.
	    	return recvQ.isEmpty() ? null : recvQ.poll();
    	}
    }
    public void PushBackMessage(ParsedMessage msg)
    {
    	synchronized(recvQ)
    	{
    		recvQ.add(msg);
    	}
    }
    public void send(String msg)
    {
    	
    	synchronized(sendQ)
    	{
    		// The "0" is a placeholder that run replaces with the next packet number.
    		sendQ.add(new ParsedMessage(Message.createMessage("PKT","0", msg)).Parse());
    	}
    }

    public boolean isConnectionSuccessful()
    {
        // True once any datagram from the peer address has arrived.
        return lastReceivedPacket != null;
    }
}
