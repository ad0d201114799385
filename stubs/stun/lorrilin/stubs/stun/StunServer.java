// Stand-in for the public STUN server that StunInfo, StunTest and UDPListener2 ask (numb.viagenie.ca,
// UDP 3478; stubs/hosts points the name at 127.0.0.1). It answers each binding request with a
// binding response that echoes the request's 16 id bytes and carries, as its first attribute, a
// mapped address holding the sender's real IPv4 address and port, laid out as the game reads it.
// Tests start it with new StunServer(port) and close it; it also stops by itself when idle.
package lorrilin.stubs.stun;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

public class StunServer implements AutoCloseable {
    /** Stops after this long without a request. */
    public static final int IDLE_MS = 30000;

    private final DatagramSocket socket;

    public StunServer(int port) throws IOException {
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName("numb.viagenie.ca"), port));
        socket.setSoTimeout(IDLE_MS);
        Thread t = new Thread(this::serve, "stun-server");
        t.setDaemon(true);
        t.start();
    }

    private void serve() {
        byte[] in = new byte[548];
        DatagramPacket p = new DatagramPacket(in, in.length);
        try {
            while (true) {
                p.setLength(in.length);
                socket.receive(p);
                // header: type 0x0001 (binding request), length, 16 id bytes
                if (p.getLength() < 20 || in[0] != 0x00 || in[1] != 0x01)
                    continue;
                byte[] out = new byte[32];
                out[0] = 0x01; // binding response
                out[1] = 0x01;
                out[3] = 12; // attribute bytes after the header
                System.arraycopy(in, 4, out, 4, 16);
                out[21] = 0x01; // MAPPED-ADDRESS
                out[23] = 8;
                out[25] = 0x01; // IPv4
                out[26] = (byte) (p.getPort() >> 8);
                out[27] = (byte) p.getPort();
                System.arraycopy(p.getAddress().getAddress(), 0, out, 28, 4);
                socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
            }
        } catch (SocketTimeoutException idle) {
            socket.close();
        } catch (IOException closed) {
            // closed by close()
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
