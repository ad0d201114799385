/*
 * Provides the helpers the online tests share. device() builds a Launcher.Device and keeps its
 * output list, and until() steps that device frame by frame until a condition holds, failing after
 * 20 s with that output. reach(), ok() and press() are built on until(). get(), set() and text()
 * read and write private fields by reflection. Peer is a second client that talks to the server
 * over a UDTConnection on port 28001. Call device() before until(), because until() prints the
 * list device() stored.
 */
package lorrilin.game.gamestate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import lorrilin.stubs.Launcher;
import lorrilin.system.engine.MainProgram;
import lorrilin.system.network.UDTConnection;
import lorrilin.system.network.msgParser.ParsedMessage;

/** What the online tests share: waiting on the device, private fields, and a second player. */
final class Online {
    private Online() {
    }

    /**
     * Holds the list given to the last device() call. Because it is static, the next device() call
     * replaces it.
     */
    private static List<String> printed;

    /**
     * Turns UI.keyboard off before building the device. It then answers the first dialog with OK
     * and returns the device.
     */
    static Launcher.Device device(List<String> out) throws Exception {
        printed = out;
        lorrilin.system.engine.UI.keyboard = false;
        Launcher.Device d = new Launcher.Device("127.0.0.1", "255.0.0.0", out::add);
        d.dialog("OK");
        return d;
    }

    /** Types into the field at x, y, then touches an empty corner, which hides the keyboard. */
    static void type(Launcher.Device d, float x, float y, String keys) {
        d.tap(x, y);
        d.keys(keys);
        d.tap(-1.62f, 0.98f);
    }

    static void until(Launcher.Device d, String what, BooleanSupplier done) {
        // The 20 s deadline is wall-clock time. Each pass steps the device once, so the condition
        // is checked between frames.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what + " after " + printed);
            d.step();
        }
    }

    /**
     * Returns null while a FadeOutFadeIn or SlideTransition runs, so waits on the state only match
     * once a transition has finished.
     */
    static GameState state() {
        GameState s = MainProgram.gameLoop.getState();
        return s instanceof FadeOutFadeIn || s instanceof SlideTransition ? null : s;
    }

    static <T extends GameState> T reach(Launcher.Device d, Class<T> type) {
        until(d, type.getSimpleName(), () -> type.isInstance(state()));
        // state() is read again without a step in between, so it is the state the wait just
        // matched.
        return type.cast(state());
    }

    /** Waits for a dialog with this message and presses OK. */
    static void ok(Launcher.Device d, String message) {
        press(d, message, "OK");
    }

    /**
     * Matches the latest dialog by the start of its message, so callers can pass only the first
     * words of a long message.
     */
    static void press(Launcher.Device d, String message, String button) {
        until(d, message, () -> {
            android.app.Dialog g = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            return g != null && g.isShowing() && Launcher.messageOf(g).startsWith(message);
        });
        d.dialog(button);
    }

    /**
     * Given a Class, reads a static field by passing null as the instance. Lookup uses
     * getDeclaredField, so fields inherited from a superclass are not found. Reflection errors
     * become AssertionErrors so the test fails.
     */
    @SuppressWarnings("unchecked")
    static <T> T get(Object o, String name) {
        try {
            Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o instanceof Class ? null : o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Instance fields only, declared on the object's own class.
     */
    static void set(Object o, String name, Object value) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(o, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * When the field holds a GLString, returns its ASCII text. Otherwise it reads the "text" field
     * of whatever the field holds, one level down.
     */
    static String text(Object o, String name) {
        Object v = get(o, name);
        return v instanceof lorrilin.system.opengl.GLString
                ? ((lorrilin.system.opengl.GLString) v).getAsciiString() : get(v, "text");
    }

    /**
     * Collects the ASCII text of each core element in list order.
     */
    static List<String> rows(lorrilin.system.opengl.GLStringList list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.size(); i++)
            rows.add(list.getCoreElement(i).getAsciiString());
        return rows;
    }

    /** Another player on the server, speaking through the client's own UDTConnection. */
    static class Peer {
        final UDTConnection connection;

        /**
         * Uses a DatagramSocket on a free local port, aimed at OnlineMenu.SERVER_ADDR port 28001.
         * The connection runs on its own thread, and received messages are read through
         * getIncomingMessage.
         */
        Peer() throws Exception {
            connection = new UDTConnection(new DatagramSocket(),
                    new InetSocketAddress(InetAddress.getByName(OnlineMenu.SERVER_ADDR), 28001));
            new Thread(connection).start();
        }

        /**
         * Fields are joined with NUL. For example, send("JOIN", "Zed") sends "JOIN\0Zed".
         */
        void send(String... fields) {
            connection.send(String.join("\0", fields));
        }

        /** The next message with this header, stepping the device meanwhile; others are dropped. */
        ParsedMessage await(Launcher.Device d, String header) throws Exception {
            // A message with another header is dropped without a step. The device is stepped only
            // when no message is waiting, so the app keeps running while the peer waits.
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end) {
                ParsedMessage m = connection.getIncomingMessage();
                if (m != null && m.testHeader(header))
                    return m;
                if (m == null)
                    d.step();
            }
            throw new AssertionError("peer got no " + header);
        }

        /** Joins a room, asks the host in, and returns the host's JOIN_RESPONSE for it. */
        ParsedMessage join(Launcher.Device d, String room, String name, String nonce) throws Exception {
            // The nonce sent with REQUEST_JOIN has to come back as argument 1 of the
            // JOIN_RESPONSE. That is how the reply is tied to this request.
            send("JOIN", room);
            await(d, "JOINED");
            send("REQUEST_JOIN", name, nonce);
            ParsedMessage m = await(d, "JOIN_RESPONSE");
            assertEquals(nonce, m.argStr(1));
            return m;
        }

        void close() {
            connection.shutDown();
        }
    }
}
