package lorrilin.system.network;

import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;

import lorrilin.stubs.Launcher;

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
        Launcher.Device d = new Launcher.Device("127.0.0.1", "255.0.0.0", s -> { });
        try {
            for (int round = 0; round < 200; round++) {
                TCPListener listener = new TCPListener();
                Thread thread = new Thread(listener);
                thread.start();
                Socket peer = null;
                while (peer == null) {
                    try {
                        peer = new Socket("127.0.0.1", 8001);
                    } catch (ConnectException notYet) {
                        Thread.sleep(5);
                    }
                }
                OutputStream out = peer.getOutputStream();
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
                listener.shutDown();
                thread.join(5000);
                peer.close();
                try (ServerSocketChannel again = ServerSocketChannel.open()) {
                    again.bind(new InetSocketAddress("127.0.0.1", 8001));
                }
            }
        } finally {
            d.close();
        }
    }
}
