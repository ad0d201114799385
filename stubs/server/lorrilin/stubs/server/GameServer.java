// Stand-in for the online game server, which cannot be had. Written from the client's own code
// (UDTConnection's framing, OnlineMenu, OnlineHostMenu, OnlineJoinMenu, StatsMenu,
// MultiplayerGame and NotificationService): it listens on 127.0.0.1 UDP 28001, acknowledges and
// numbers packets as the client expects, keeps players, rooms and rankings in memory, relays room
// messages and answers the unframed status poll. It is not the real server; start it as the
// README says, and it stops by itself after the given number of seconds.
package lorrilin.stubs.server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each datagram read by the loop thread is parsed and handled under the server's lock, and then
 * pump runs under the same lock. Replies are not sent directly: they queue on the sender's
 * Session, and pump sends one numbered packet per session at a time, moving to the next only after
 * an ACK carrying the current number. An unacknowledged packet is resent every 500 ms; once it has
 * timed out eight times, the session is treated as silent and dropped. Room membership, relaying
 * and ranking reports all go through the Session and Room objects that handle and answer share.
 */
public class GameServer implements AutoCloseable {
    public static final int PORT = 28001;
    private static final String SEP = "\0";
    /** Room messages that go from one member to the others unchanged. */
    private static final Set<String> RELAYED = Set.of("REQUEST_JOIN", "JOIN_RESPONSE", "GTFO",
            "UPDATE_COLOR", "UPDATE_CONFIG", "CHATMSG", "STARTGAME", "STARTSAVEDGAME", "SAVED_CHUNK",
            "FIRE", "READY");
    private static final long RESEND_MS = 500, SILENT_MS = 30000;
    private static final int TRIES = 8, PAGE = 10;

    private final int version;
    private final DatagramSocket socket;
    private final Thread thread;
    private volatile boolean running = true;
    private final Map<SocketAddress, Session> sessions = new LinkedHashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<String, Ranking> rankings = new HashMap<>();

    /** One client address: its packet numbers both ways and the messages waiting for it. */
    private static class Session {
        final SocketAddress address;
        int lastIn, lastOut;
        final Deque<String> out = new ArrayDeque<>();
        String inFlight;
        long sentAt, heardAt = System.currentTimeMillis();
        int tries;
        Room room;
        String nonce;

        Session(SocketAddress address) {
            this.address = address;
        }
    }

    /** A hosted room. members keeps join order, host first; after the start a leaver's seat stays empty. */
    private static class Room {
        String name;
        final Session host;
        final List<Session> members = new ArrayList<>();
        final List<Session> pending = new ArrayList<>();
        boolean isPublic, started;
        /** Per report, how many copies have been recorded, and how many each member sent. */
        final Map<String, Integer> recorded = new HashMap<>();
        final Map<Session, Map<String, Integer>> sent = new HashMap<>();

        Room(String name, Session host) {
            this.name = name;
            this.host = host;
            members.add(host);
        }
    }

    private static class Ranking {
        final String name;
        int kills, wins, earth;

        Ranking(String name) {
            this.name = name;
        }

        int score() {
            return wins * 100 + kills * 25 + earth / 50;
        }
    }

    /** Starts serving at once; version is the netcode version sent in WELCOME (the client speaks 17). */
    public GameServer(int version) throws SocketException {
        this.version = version;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        socket.setSoTimeout(20);
        thread = new Thread(this::loop, "game-server");
        thread.setDaemon(true);
        thread.start();
    }

    /** Arguments: seconds to run (default 1800), netcode version (default 17). */
    public static void main(String[] args) throws Exception {
        long seconds = args.length > 0 ? Long.parseLong(args[0]) : 1800;
        int version = args.length > 1 ? Integer.parseInt(args[1]) : 17;
        try (GameServer server = new GameServer(version)) {
            System.out.println("Game server on 127.0.0.1:" + PORT + " for " + seconds + " s");
            Thread.sleep(seconds * 1000);
        }
    }

    @Override
    public void close() throws InterruptedException {
        running = false;
        thread.join(2000);
        socket.close();
    }

    private void loop() {
        byte[] buffer = new byte[65507];
        while (running) {
            DatagramPacket p = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(p);
                synchronized (this) {
                    handle(p.getSocketAddress(), new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
                }
            } catch (SocketTimeoutException e) {
                // time to resend
            } catch (IOException | RuntimeException e) {
                if (running)
                    e.printStackTrace();
            }
            synchronized (this) {
                pump();
            }
        }
    }

    private void handle(SocketAddress from, String text) throws IOException {
        String[] f = text.split(SEP, -1);
        Session s = sessions.get(from);
        switch (f[0]) {
            case "ACK":
                if (s != null && s.inFlight != null && Integer.parseInt(f[1]) == s.lastOut) {
                    s.inFlight = null;
                    s.heardAt = System.currentTimeMillis();
                }
                return;
            case "CTRL":
                session(from).heardAt = System.currentTimeMillis();
                raw(from, "ACK" + SEP + f[1]);
                return;
            case "PKT":
                s = session(from);
                s.heardAt = System.currentTimeMillis();
                raw(from, "ACK" + SEP + f[1]);
                String[] m = Arrays.copyOfRange(f, 2, f.length);
                if (m[0].equals("GOOD_BYE")) { // sent once, under a number already used
                    leave(s);
                    sessions.remove(from);
                    return;
                }
                int n = Integer.parseInt(f[1]);
                if (n <= s.lastIn)
                    return; // a resend of what was handled
                s.lastIn = n;
                boolean known;
                try {
                    known = answer(s, m);
                } catch (RuntimeException e) {
                    known = false;
                }
                if (!known) { // a message it cannot take ends the session
                    leave(s);
                    sessions.remove(from);
                    raw(from, "PKT" + SEP + (s.lastOut + 1) + SEP + "FATAL");
                }
                return;
            case "UPDATESTATUS": // the notification service's unframed poll
                raw(from, join("STATUS", "" + sessions.size(), "" + publicRooms().size()));
                return;
            default:
        }
    }

    private Session session(SocketAddress from) {
        return sessions.computeIfAbsent(from, Session::new);
    }

    /** Handles one message; false for one it does not know. */
    private boolean answer(Session s, String[] m) {
        Room r = s.room;
        switch (m[0]) {
            case "HELLO":
                queue(s, "WELCOME", "" + version, motd());
                return true;
            case "GET_PUBLIC_LIST":
                List<String> list = new ArrayList<>(List.of("POST_PUBLIC_LIST", motd()));
                for (Room each : publicRooms())
                    list.add(each.name);
                queue(s, list.toArray(new String[0]));
                return true;
            case "ADVERTISE":
                advertise(s, m[1].trim());
                return true;
            case "MAKE_PUBLIC":
                if (r != null && r.host == s)
                    r.isPublic = Boolean.parseBoolean(m[1]);
                return true;
            case "UNADVERTISE":
                if (r != null && r.host == s) {
                    rooms.remove(r.name);
                    s.room = null;
                    for (Session other : others(r, s)) {
                        other.room = null;
                        queue(other, "ROOM_CLOSED");
                    }
                }
                return true;
            case "JOIN":
                Room room = rooms.get(m[1].trim());
                if (room == null)
                    queue(s, "JOINED_ERROR", "No room is called " + m[1].trim());
                else if (room.started)
                    queue(s, "JOINED_ERROR", "The game has already started");
                else {
                    leave(s);
                    room.pending.add(s);
                    s.room = room;
                    queue(s, "JOINED");
                }
                return true;
            case "LEAVE_ROOM":
                leave(s);
                return true;
            case "START_GAME":
                if (r != null && r.host == s)
                    r.started = true;
                return true;
            case "GET_STATS":
                stats(s, m[1], Integer.parseInt(m[2]));
                return true;
            case "GET_TOP3":
                List<String> top = new ArrayList<>(List.of("SET_TOP3"));
                for (Ranking each : ranked())
                    if (top.size() < 4)
                        top.add(each.name);
                queue(s, top.toArray(new String[0]));
                return true;
            case "REPORT_STAT":
                report(s, m);
                return true;
            default:
                if (!RELAYED.contains(m[0]))
                    return false;
                if (r != null)
                    relay(s, r, m);
                return true;
        }
    }

    private void advertise(Session s, String name) {
        Room taken = rooms.get(name);
        if (name.isEmpty()) {
            queue(s, "ADVERTISED_ERROR", "The room needs a name");
        } else if (taken != null && taken != s.room) {
            queue(s, "ADVERTISED_ERROR", "A room with this name already exists");
        } else {
            if (s.room != null && s.room.host == s && !s.room.started) { // renamed
                rooms.remove(s.room.name);
                s.room.name = name;
            } else {
                leave(s);
                s.room = new Room(name, s);
            }
            rooms.put(name, s.room);
            queue(s, "ADVERTISED");
        }
    }

    /** Takes s out of its room; the others hear GOOD_BYE with its position (0 = host). */
    private void leave(Session s) {
        Room r = s.room;
        if (r == null)
            return;
        s.room = null;
        if (r.pending.remove(s))
            return;
        int position = r.members.indexOf(s);
        if (position < 0)
            return;
        if (r.started)
            r.members.set(position, null);
        else
            r.members.remove(position);
        if (r.host == s || others(r, null).isEmpty())
            rooms.remove(r.name, r);
        for (Session other : others(r, s))
            queue(other, "GOOD_BYE", "" + position);
    }

    private void relay(Session s, Room r, String[] m) {
        Session admitted = null;
        if (m[0].equals("REQUEST_JOIN"))
            s.nonce = m[2];
        if (m[0].equals("JOIN_RESPONSE") && r.host == s) {
            for (Session p : r.pending)
                if (m[1].equals(p.nonce))
                    admitted = p;
            if (admitted != null) {
                r.pending.remove(admitted);
                r.members.add(admitted);
            }
        }
        boolean toPending = !m[0].equals("JOIN_RESPONSE"); // joiners hear of others once admitted
        for (Session other : others(r, s))
            if (toPending || r.members.contains(other))
                queue(other, m);
    }

    /** The room's members and joiners still waiting, but for the one left out. */
    private static List<Session> others(Room r, Session except) {
        List<Session> list = new ArrayList<>();
        for (Session each : r.members)
            if (each != null && each != except)
                list.add(each);
        for (Session each : r.pending)
            if (each != except)
                list.add(each);
        return list;
    }

    /** Every human client reports the same stat; a report counts as many times as one client sent it. */
    private void report(Session s, String[] m) {
        String key = String.join(SEP, m);
        if (s.room != null) {
            int mine = s.room.sent.computeIfAbsent(s, k -> new HashMap<>()).merge(key, 1, Integer::sum);
            if (mine <= s.room.recorded.getOrDefault(key, 0))
                return;
            s.room.recorded.put(key, mine);
        }
        switch (m[1]) {
            case "KILL":
                ranking(m[3]);
                if (!m[2].equals(m[3]))
                    ranking(m[2]).kills++;
                break;
            case "WIN":
                ranking(m[2]).wins++;
                break;
            case "EARTH":
                ranking(m[2]).earth += Integer.parseInt(m[4]);
                break;
            default:
                throw new IllegalArgumentException(m[1]);
        }
    }

    private Ranking ranking(String name) {
        return rankings.computeIfAbsent(name, Ranking::new);
    }

    private List<Ranking> ranked() {
        List<Ranking> list = new ArrayList<>(rankings.values());
        list.sort(Comparator.comparingInt(Ranking::score).reversed()
                .thenComparing(Comparator.comparingInt((Ranking r) -> r.wins).reversed())
                .thenComparing(r -> r.name));
        return list;
    }

    /** The page holding the asker, moved by offset pages; the asker is listed once he asks. */
    private void stats(Session s, String name, int offset) {
        Ranking me = ranking(name);
        List<Ranking> list = ranked();
        int last = (list.size() - 1) / PAGE;
        int page = Math.max(0, Math.min(last, list.indexOf(me) / PAGE + offset));
        List<String> msg = new ArrayList<>(List.of("SET_STATS"));
        for (int i = page * PAGE; i < Math.min(list.size(), page * PAGE + PAGE); i++) {
            Ranking r = list.get(i);
            msg.addAll(List.of("Player", r.name, "Index", "" + i, "Score", "" + r.score(),
                    "Kills", "" + r.kills, "Earth", "" + r.earth, "Wins", "" + r.wins));
        }
        queue(s, msg.toArray(new String[0]));
    }

    private List<Room> publicRooms() {
        List<Room> list = new ArrayList<>();
        for (Room r : rooms.values())
            if (r.isPublic && !r.started)
                list.add(r);
        return list;
    }

    private String motd() {
        return "Stand-in server: " + sessions.size() + " online, " + publicRooms().size()
                + " public rooms. Aim well!";
    }

    private void queue(Session s, String... fields) {
        s.out.add(join(fields));
    }

    /** Sends each session's next packet once the last one is acknowledged, and resends it when not. */
    private void pump() {
        long now = System.currentTimeMillis();
        for (Session s : new ArrayList<>(sessions.values())) {
            try {
                if (s.inFlight == null && !s.out.isEmpty()) {
                    s.inFlight = s.out.poll();
                    s.tries = 0;
                    s.sentAt = now;
                    raw(s.address, "PKT" + SEP + ++s.lastOut + SEP + s.inFlight);
                } else if (s.inFlight != null && now - s.sentAt > RESEND_MS) {
                    if (++s.tries < TRIES) {
                        s.sentAt = now;
                        raw(s.address, "PKT" + SEP + s.lastOut + SEP + s.inFlight);
                    } else
                        s.heardAt = 0;
                }
                if (now - s.heardAt > SILENT_MS) { // gone without a word
                    leave(s);
                    sessions.remove(s.address);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void raw(SocketAddress to, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(bytes, bytes.length, to));
    }

    private static String join(String... fields) {
        return String.join(SEP, fields);
    }
}
