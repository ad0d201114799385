/*
 * Tests TCPListener, which accepts peers on port 8001 and queues each message ending in '\1' as a
 * ParsedMessage whose attachment is the peer's SocketChannel. The first test shuts the listener
 * down 200 times while a peer keeps writing, and checks each time that the port can be bound
 * again. The second test checks that two peers' split messages are kept apart. It also checks that
 * a reset from one peer queues GOOD_BYE with that peer's channel while the other peer goes on
 * being read.
 */
package lorrilin.system.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import lorrilin.stubs.Launcher;
import lorrilin.system.network.msgParser.ParsedMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class TCPListenerTest {
    /**
     * shutDown() closes the peer's socket while the listener may be reading it; port 8001 must be free afterwards
     * all the same. The race is hit in a few rounds in a hundred, so there are many rounds.
     */
    @Test
    public void shutDownWhileAPeerKeepsSendingGivesUpThePort() throws Exception {
        // A device runs for the whole test and is closed in finally.
        Launcher.Device d = new Launcher.Device("127.0.0.1", "255.0.0.0", s -> { });
        try {
            for (int round = 0; round < 200; round++) {
                TCPListener listener = new TCPListener();
                Thread thread = new Thread(listener);
                thread.start();
                Socket peer = null;
                // Retries every 5 ms until the new listener accepts connections on 8001.
                while (peer == null) {
                    try {
                        peer = new Socket("127.0.0.1", 8001);
                    } catch (ConnectException notYet) {
                        Thread.sleep(5);
                    }
                }
                OutputStream out = peer.getOutputStream();
                // Writes PING messages without pause until a write throws once the socket is
                // closed, and that exception ends the thread.
                Thread sender = new Thread(() -> {
                    try {
                        while (true)
                            out.write("PING\1".getBytes());
                    } catch (Exception closed) {
                    }
                });
                sender.start();
                while (listener.isQueueEmpty()) // the peer's messages are being read
                    Thread.sleep(1);
                // Shuts the listener down while the peer is still sending, then waits up to 5 s
                // for the listener thread to finish.
                listener.shutDown();
                thread.join(5000);
                peer.close();
                // Binding 8001 again throws if the listener still holds the port, and that fails
                // the round.
                try (ServerSocketChannel again = ServerSocketChannel.open()) {
                    again.bind(new InetSocketAddress("127.0.0.1", 8001));
                }
            }
        } finally {
            d.close();
        }
    }

    /**
     * The 100 ms pause lets the listener read each piece as a separate read before the next piece
     * is sent.
     */
    private static void send(Socket s, String text) throws Exception {
        s.getOutputStream().write(text.getBytes());
        Thread.sleep(100); // read by the listener on its own
    }

    /**
     * Polls up to 300 times 10 ms, about 3 s, for a queued message, then requires one to be there.
     */
    private static ParsedMessage next(TCPListener listener) throws Exception {
        for (int i = 0; i < 300 && listener.isQueueEmpty(); i++)
            Thread.sleep(10);
        ParsedMessage m = listener.getIncomingMessage();
        assertNotNull(m);
        return m;
    }

    /**
     * The attachment's remote port equals the sending socket's local port, which identifies the
     * peer.
     */
    private static int peerPort(ParsedMessage m) {
        return ((SocketChannel) m.getAttachment()).socket().getPort();
    }

    /** Two peers' messages, each split over two reads, stay apart; a peer's reset ends only that peer. */
    @Test
    public void peersAreReadApartAndAResetEndsOnlyThatPeer() throws Exception {
        Launcher.Device d = new Launcher.Device("127.0.0.1", "255.0.0.0", s -> { });
        TCPListener listener = new TCPListener();
        Thread thread = new Thread(listener);
        thread.start();
        Thread.sleep(200);
        try (Socket a = new Socket("127.0.0.1", 8001); Socket b = new Socket("127.0.0.1", 8001)) {
            // Each peer's message is split in two, and the halves are interleaved: "HEL" then
            // "LO\1" from a, and "WOR" then "LD\1" from b.
            send(a, "HEL");
            send(b, "WOR");
            send(a, "LO\1");
            send(b, "LD\1");
            ParsedMessage hello = next(listener);
            // "HELLO" is whole and attached to a's channel, so b's bytes never mixed into it.
            assertEquals(a.getLocalPort() + " HELLO", peerPort(hello) + " " + hello.argStr(0));
            ParsedMessage world = next(listener);
            assertEquals(b.getLocalPort() + " WORLD", peerPort(world) + " " + world.argStr(0));
            // A linger time of zero makes close send a reset instead of a normal close.
            a.setSoLinger(true, 0);
            a.close();
            Thread.sleep(100);
            // After a's reset, b is still read.
            send(b, "AGAIN\1");
            ParsedMessage bye = next(listener);
            assertEquals("GOOD_BYE", bye.argStr(0));
            // GOOD_BYE carries the same channel as a's earlier message, so it tells which peer
            // ended.
            assertSame(hello.getAttachment(), bye.getAttachment());
            assertEquals("AGAIN", next(listener).argStr(0));
        } finally {
            // The listener is shut down and joined even when an assertion fails, so port 8001 is
            // free for the next test.
            listener.shutDown();
            thread.join(5000);
            d.close();
        }
    }
}
