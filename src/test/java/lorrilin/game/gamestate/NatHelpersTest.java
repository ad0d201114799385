/*
 * Runs a STUN lookup against a local StunServer on port 3478 and checks the port, address and
 * still-open socket that StunInfo.Get returns, together with the log lines written on tag "R". It
 * then checks the shape of StunTest's log line, and sends a raw request from a UDPListener2 socket
 * so that listener logs the mapping it gets back. The second test runs with no server.
 * StunInfo.Get then returns null, and the test checks that port 28003 can be bound again, which
 * shows the failed lookup let go of its socket.
 */
package lorrilin.game.gamestate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import lorrilin.stubs.stun.StunServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NatHelpersTest {
    /**
     * Looks for an exact match among the messages Robolectric captured for tag "R", so a message
     * with extra text does not count.
     */
    private static boolean logged(String msg) {
        return ShadowLog.getLogsForTag("R").stream().anyMatch(l -> l.msg.equals(msg));
    }

    /**
     * Polls at most 200 times, 10 ms apart, which is about two seconds. On timeout it returns
     * without failing, so the caller still has to assert.
     */
    private static void waitForLog(String msg) throws InterruptedException {
        for (int i = 0; i < 200 && !logged(msg); i++)
            Thread.sleep(10);
    }

    @Test
    public void stunHelpersReadTheMappedAddressFromTheServer() throws Exception {
        // try-with-resources closes the server when the block ends, which frees port 3478.
        try (StunServer server = new StunServer(3478)) {
            StunData d = StunInfo.Get();
            try {
                // The expected mapped port is the same 28003 that the second test binds.
                assertEquals(28003, d.NAT);
                assertEquals(InetAddress.getByName("127.0.0.1"), d.publicIP);
                assertFalse(d.outSocket.isClosed());
                assertTrue(logged("numb.viagenie.ca says My NAT is 28003"));
            } finally {
                // Get hands back its socket still open. Closing it here keeps 28003 free for the
                // other test.
                d.outSocket.close();
            }

            // Only the form of StunTest's line is checked, three numbers, because their values are
            // not fixed.
            StunTest.start();
            assertTrue(ShadowLog.getLogsForTag("R").stream().anyMatch(
                    l -> l.msg.matches("numb.viagenie.ca says My NAT is \\d+ \\d+ \\d+")));

            // The listener's receive loop runs on its own thread. The request goes out through the
            // listener's inSocket, so the reply comes back to that loop.
            UDPListener2 listener = new UDPListener2(28004);
            new Thread(listener).start();
            try {
                // The request bytes are written as hex and turned into bytes by StunInfo's own
                // helper.
                byte[] req = StunInfo.hexStringToByteArray("000100087a87462b53832eb9b9e80e6b0932f12c0003000400000006");
                listener.inSocket.send(new DatagramPacket(req, req.length,
                        InetAddress.getByName("numb.viagenie.ca"), 3478));
                // The reply arrives on the listener thread, so the log line can come after send
                // returns.
                waitForLog("My NAT Mapping: 28004");
                assertTrue(logged("My NAT Mapping: 28004"));
            } finally {
                // shutDown in finally stops the listener and frees port 28004 even when an
                // assertion fails.
                listener.shutDown();
            }
        }
    }

    @Test
    public void aLookupThatGetsNoAnswerGivesUpItsPort() throws Exception {
        // With no server listening, nothing answers, and Get returns null.
        assertNull(StunInfo.Get());
        // If the failed lookup still held 28003, this bind would throw and fail the test.
        new DatagramSocket(28003).close();
    }
}
