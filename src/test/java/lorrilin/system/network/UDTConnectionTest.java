/*
 * Tests UDTConnection against a plain UDP socket that plays the server. The test checks numbered
 * PKT framing and the resend after 2 s without an ACK. It also checks that a received PKT or CTRL
 * is acknowledged and that a repeated number is not queued a second time. A FATAL message must
 * stop the connection and show a dialog. A new connection's shutDown must send GOOD_BYE.
 */
package lorrilin.system.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import lorrilin.stubs.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The client's framing against a bare socket playing the server; '|' stands for NUL. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class UDTConnectionTest {
    /**
     * Bound to a loopback port by the test. Its 5 s timeout makes receive() fail instead of
     * hanging.
     */
    private DatagramSocket server;
    /**
     * The client's local port, recorded by connect() so that send() can address it.
     */
    private int client;

    /**
     * Reads one datagram as UTF-8 and writes each NUL as '|' for readable assertions.
     */
    private String receive() throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
        server.receive(p);
        return new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).replace('\0', '|');
    }

    /**
     * Turns each '|' back into NUL before sending to the client's port.
     */
    private void send(String text) throws Exception {
        byte[] b = text.replace('|', '\0').getBytes(StandardCharsets.UTF_8);
        server.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), client));
    }

    /** Queued before the thread starts, so the first packet is it rather than a keep-alive CTRL. */
    private UDTConnection connect(String first) throws Exception {
        DatagramSocket socket = new DatagramSocket();
        // Records the port before the connection thread starts, so replies reach this socket.
        client = socket.getLocalPort();
        UDTConnection c = new UDTConnection(socket, server.getLocalSocketAddress());
        c.send(first);
        new Thread(c).start();
        return c;
    }

    @Test
    public void acksResendsDropsDuplicatesSaysGoodByeAndStopsOnFatal() throws Exception {
        List<String> out = new ArrayList<>();
        Launcher.Device d = new Launcher.Device("127.0.0.1", "255.0.0.0", out::add);
        // Port 0 takes any free port on the loopback address.
        server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        server.setSoTimeout(5000);
        try {
            UDTConnection c = connect("HELLO");
            assertEquals("PKT|1|HELLO", receive());
            // The two copies of HELLO are measured to arrive 2 s apart, give or take 0.3 s.
            long sent = System.nanoTime();
            assertEquals("PKT|1|HELLO", receive()); // not acknowledged: sent again after 2 s
            assertEquals(2, (System.nanoTime() - sent) / 1e9, 0.3);
            send("ACK|1");
            c.send("NEXT\0a");
            assertEquals("PKT|2|NEXT|a", receive());
            send("ACK|2");

            // Packet 1 arrives twice and both copies are acknowledged, but only the first copy is
            // queued. CTRL 9 is answered with ACK 9.
            send("PKT|1|ONE");
            send("PKT|1|AGAIN");
            send("PKT|2|TWO");
            send("CTRL|9");
            assertEquals(List.of("ACK|1", "ACK|1", "ACK|2", "ACK|9"), List.of(receive(), receive(), receive(), receive()));
            assertEquals("ONE", c.getIncomingMessage().toString());
            assertEquals("TWO", c.getIncomingMessage().toString());
            // After ONE and TWO the queue is empty, so the duplicate "AGAIN" was dropped.
            assertNull(c.getIncomingMessage());

            // A FATAL payload stops the connection thread within 400 ms and opens the error dialog
            // checked below.
            send("PKT|3|FATAL");
            d.waitFor(400);
            assertFalse(c.isAlive());
            assertEquals("Fatal network error. This incident will be reported.",
                    Launcher.messageOf(ShadowDialog.getLatestDialog()));

            // A new connection starts again at packet number 1.
            UDTConnection c2 = connect("HELLO");
            assertEquals("PKT|1|HELLO", receive());
            send("ACK|1");
            // The short wait lets the connection handle the ACK before it is shut down.
            d.waitFor(50);
            // Shutting down sends GOOD_BYE as a PKT to the server.
            c2.shutDown();
            assertEquals("PKT|1|GOOD_BYE", receive());
        } finally {
            // The server socket and the device are closed even when an assertion fails.
            server.close();
            d.close();
        }
    }
}
