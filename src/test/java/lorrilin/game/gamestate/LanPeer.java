package lorrilin.game.gamestate;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The other device of a WiFi/LAN game, played by the test over loopback: fields joined by NUL,
 * TCP messages ended by \u0001 on port 8001, UDP datagrams to port 8000.
 */
class LanPeer implements Closeable {
    private ServerSocket server;
    private Socket socket;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    /** A joiner at address from, connected to a host at to:8001. */
    static LanPeer join(String from, String to, String name) throws IOException {
        LanPeer p = new LanPeer();
        p.socket = new Socket();
        p.socket.bind(new InetSocketAddress(from, 0));
        p.socket.connect(new InetSocketAddress(to, 8001), 2000);
        p.socket.setSoTimeout(10000);
        p.send("REQUEST_JOIN", name);
        return p;
    }

    /** A host listening at address:8001; accept() takes the joiner. */
    static LanPeer host(String address) throws IOException {
        LanPeer p = new LanPeer();
        p.server = new ServerSocket();
        p.server.setReuseAddress(true);
        p.server.bind(new InetSocketAddress(address, 8001));
        p.server.setSoTimeout(10000);
        return p;
    }

    String[] accept() throws IOException {
        if (socket != null)
            socket.close();
        socket = server.accept();
        socket.setSoTimeout(10000);
        return await("REQUEST_JOIN");
    }

    /** One UDP datagram from address from to the broadcast address 127.255.255.255:8000. */
    static void broadcast(String from, String... fields) throws IOException {
        try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(from, 0))) {
            s.setBroadcast(true);
            byte[] b = String.join("\0", fields).getBytes(StandardCharsets.UTF_8);
            s.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.255.255.255"), 8000));
        }
    }

    void send(String... fields) throws IOException {
        socket.getOutputStream().write((String.join("\0", fields) + "\1").getBytes(StandardCharsets.UTF_8));
    }

    /** The next message, split into its fields (trailing empty fields kept). */
    String[] read() throws IOException {
        InputStream in = socket.getInputStream();
        int b;
        while ((b = in.read()) != 1) {
            if (b == -1)
                throw new IOException("closed");
            pending.write(b);
        }
        String msg = new String(pending.toByteArray(), StandardCharsets.UTF_8);
        pending.reset();
        return msg.split("\0", -1);
    }

    /** Reads until a message with this header comes, skipping others. */
    String[] await(String header) throws IOException {
        for (int i = 0; i < 200; i++) {
            String[] m = read();
            if (m[0].equals(header))
                return m;
        }
        throw new IOException("no " + header);
    }

    /** True when the other side has closed the connection. */
    boolean closedByOther() throws IOException {
        try {
            while (true)
                read();
        } catch (java.net.SocketTimeoutException e) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    @Override
    public void close() throws IOException {
        if (socket != null)
            socket.close();
        if (server != null)
            server.close();
    }
}
