/*
 * Hosts and joins rooms on GameServer, with a Peer as the other player. connect() opens the Online
 * menu and waits for Connected. publicRooms() asks for the room list through the peer. rest()
 * copies message arguments from a given index. The tests cover hosting (advertising, renaming,
 * settings, admitting, colours, chat, closing), joining (roster, settings, chat, host leaving) and
 * the refusals for unknown rooms, taken names and early starts.
 */
package lorrilin.game.gamestate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import lorrilin.stubs.Launcher;
import lorrilin.stubs.server.GameServer;
import lorrilin.system.engine.MainProgram;
import lorrilin.system.network.Connection;
import lorrilin.system.network.msgParser.ParsedMessage;
import lorrilin.system.opengl.GLColor;
import lorrilin.system.opengl.GLStringList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Hosting and joining rooms on the stand-in server; the other player is a Peer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class OnlineRoomTest {
    static OnlineMenu connect(Launcher.Device d) {
        d.tap(0f, -0.3f);
        OnlineMenu menu = Online.reach(d, OnlineMenu.class);
        Online.until(d, "Connected", () -> "Connected".equals(Online.text(menu, "state")));
        return menu;
    }

    static List<String> publicRooms(Launcher.Device d, Online.Peer peer) throws Exception {
        peer.send("GET_PUBLIC_LIST");
        ParsedMessage m = peer.await(d, "POST_PUBLIC_LIST");
        // An empty reply string means there are no rooms. Otherwise the room names start at
        // argument 2.
        return new ArrayList<>(m.getOriginalString().isEmpty() ? List.of() : rest(m, 2));
    }

    /**
     * Copies arguments from index from to the end. With from 0 the header is included.
     */
    static List<String> rest(ParsedMessage m, int from) {
        List<String> list = new ArrayList<>();
        for (int i = from; i < m.getSize(); i++)
            list.add(m.argStr(i));
        return list;
    }

    @Test
    public void hostAdvertisesRenamesSetsUpAdmitsChatsAndWithdraws() throws Exception {
        List<String> out = new ArrayList<>();
        try (GameServer server = new GameServer(17)) {
            Launcher.Device d = Online.device(out);
            Online.Peer peer = new Online.Peer();
            try {
                connect(d);
                d.tap(1f, -0.15f);
                OnlineHostMenu host = Online.reach(d, OnlineHostMenu.class);
                Online.until(d, "Hosted!", () -> "Hosted!".equals(Online.text(host, "state")));
                // The peer sends HELLO before it asks for the public list.
                peer.send("HELLO");
                Online.until(d, "public room", () -> {
                    try {
                        return publicRooms(d, peer).equals(List.of("Player"));
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                });
                // The room takes its name from the player name, so typing "x" renames it to
                // "Playerx".
                Online.type(d, 1.19f, 0.5f, "x");
                Online.until(d, "renamed", () -> {
                    try {
                        return publicRooms(d, peer).equals(List.of("Playerx"));
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                });

                // With only the host in the room, starting is refused.
                d.tap(-0.3f, -0.55f);
                Online.ok(d, "Need at least 2 players!");
                d.tap(0.8f, 0.3f);
                Online.ok(d, "Games with computer players are unranked");
                d.tap(0.4f, 0.1f);
                d.tap(0.6f, -0.3f);
                assertEquals("1", Online.text(host, "numBots"));
                assertEquals("2", Online.text(host, "numRounds"));

                // Argument 2 is the joiner's name and argument 3 the index given to him.
                ParsedMessage joined = peer.join(d, "Playerx", "Bob", "77");
                assertEquals(List.of("Bob", "1"), List.of(joined.argStr(2), joined.argStr(3)));
                String hostColor = ((Connection) Online.get(host, "myConnection")).getColor().getName();
                // After the host's entry come the settings: 2 rounds, 1 bot, time limit on, as set
                // above.
                assertEquals(List.of("1", "Player", hostColor, "0", "2", "1", "true"), rest(joined, 5));

                peer.send("UPDATE_COLOR", "1", GLColor.LIME.getName());
                GLStringList players = Online.get(host, "playersList");
                Online.until(d, "Bob in lime", () -> players.size() == 2
                        && new GLColor(players.getCoreElement(1).getColor()).equals(GLColor.LIME));
                // Bob holds lime, so tapping that swatch changes nothing.
                d.tap(1.367f, 0.185f); // lime: taken by Bob
                // Swatches are 0.15 apart going down. The first free one is row 1, unless the host
                // already wears green, in which case it is row 2. For example, with the host in
                // red, y = 0.035 picks ALL.get(1).
                int free = GLColor.GREEN.getName().equals(hostColor) ? 2 : 1;
                d.tap(1.367f, 0.185f - 0.15f * free);
                ParsedMessage color = peer.await(d, "UPDATE_COLOR");
                assertEquals(List.of("0", GLColor.ALL.get(free).getName()), rest(color, 1));

                d.tap(0.6f, -0.55f);
                d.text("hello room");
                d.dialog("Say");
                // Chat goes out prefixed with the sender's name and ended with a newline.
                assertEquals("Player:hello room\n", peer.await(d, "CHATMSG").argStr(2));
                peer.send("CHATMSG", "-1", "Bob:hi\n");
                Online.until(d, "chat", () -> ((String) Online.get(host, "chatRoom")).endsWith("Bob:hi\n"));

                // Going back withdraws the room. The server sends ROOM_CLOSED, and the public list
                // ends up empty.
                d.back();
                peer.await(d, "ROOM_CLOSED");
                Online.reach(d, OnlineMenu.class);
                assertEquals(List.of(), publicRooms(d, peer));
            } finally {
                peer.close();
                d.close();
            }
        }
    }

    @Test
    public void joinShowsRosterSettingsColoursAndChatUntilTheHostLeaves() throws Exception {
        List<String> out = new ArrayList<>();
        try (GameServer server = new GameServer(17)) {
            Online.Peer peer = new Online.Peer();
            Launcher.Device d = Online.device(out);
            try {
                // Alice's room is advertised and public before the app connects, so it is already
                // listed.
                peer.send("ADVERTISE", "Alice");
                peer.send("MAKE_PUBLIC", "true");
                OnlineMenu menu = connect(d);
                GLStringList rooms = Online.get(menu, "gamesList");
                Online.until(d, "room listed", () -> rooms.size() == 1);
                d.tap(-0.2f, -0.55f);
                Online.ok(d, "Please select a game!");
                // Selects the first listed room before pressing Join again.
                d.tap(-0.2f, 0.46f);
                d.tap(-0.2f, -0.55f);
                OnlineJoinMenu join = Online.reach(d, OnlineJoinMenu.class);
                ParsedMessage ask = peer.await(d, "REQUEST_JOIN");
                assertEquals("Player", ask.argStr(1));
                // Starts with the nonce from argument 2 of REQUEST_JOIN. The last three fields are
                // the rounds, bots and time limit shown by the join menu.
                peer.send("JOIN_RESPONSE", ask.argStr(2), "Player", "1", "RED", "1",
                        "Alice", "BLUE", "0", "5", "2", "true");
                GLStringList players = Online.get(join, "playersList");
                Online.until(d, "roster", () -> players.size() == 2);
                assertEquals(List.of("Alice", "Player"), Online.rows(players));
                assertEquals(GLColor.BLUE, new GLColor(players.getCoreElement(0).getColor()));
                assertEquals(List.of("Rounds: 5", "Bots: 2", "Time Limit: Yes"), List.of(Online.text(join,
                        "numRoundsStr"), Online.text(join, "numBotsStr"), Online.text(join, "timeLimitStr")));

                d.tap(-0.1f, -0.3f);
                d.text("hi all");
                d.dialog("Say");
                assertEquals("Player:hi all\n", peer.await(d, "CHATMSG").argStr(2));
                peer.send("CHATMSG", "-1", "Alice:welcome\n");
                Online.until(d, "chat", () -> ((String) Online.get(join, "chatRoom")).endsWith("Alice:welcome\n"));

                // UNADVERTISE from the host closes the room for the joiner.
                peer.send("UNADVERTISE");
                Online.ok(d, "Host has left the game!");
                Online.reach(d, OnlineMenu.class);
            } finally {
                peer.close();
                d.close();
            }
        }
    }

    @Test
    public void roomRulesRefuseWhatTheCodeRefuses() throws Exception {
        List<String> out = new ArrayList<>();
        try (GameServer server = new GameServer(17)) {
            Online.Peer peer = new Online.Peer();
            Launcher.Device d = Online.device(out);
            try {
                // joining: an unknown room typed in, a name already in the room, the host leaving
                connect(d);
                d.tap(1f, 0.15f);
                d.text("Nobody");
                d.dialog("Connect");
                // The typed room name is stored under MANUALJOIN even though the join then fails.
                assertEquals("Nobody", MainProgram.currentActivity.getPreferences(Activity.MODE_PRIVATE)
                        .getString("MANUALJOIN", null));
                Online.ok(d, "Could not join: No room is called Nobody");
                Online.reach(d, OnlineMenu.class);

                // The peer takes the room name "Player", which is the app's default name. This
                // lets the same name serve both the join refusal and the host refusal.
                peer.send("ADVERTISE", "Player");
                peer.await(d, "ADVERTISED");
                d.tap(1f, 0.15f);
                d.text("Player");
                d.dialog("Connect");
                ParsedMessage ask = peer.await(d, "REQUEST_JOIN");
                peer.send("GTFO", ask.argStr(2), "A player with this name is already in the room");
                Online.ok(d, "You were booted from the game: A player with this name");
                Online.reach(d, OnlineMenu.class);

                // hosting: a name taken, then the host's own name check and leaving
                d.tap(1f, -0.15f);
                Online.ok(d, "Could not host: A room with this name already exists");
                OnlineHostMenu host = Online.reach(d, OnlineHostMenu.class);
                d.tap(-0.3f, -0.55f);
                Online.ok(d, "Please wait until the game is hosted");
                peer.send("UNADVERTISE");
                // Once the peer withdraws, renaming to "Players" lets the app host.
                Online.type(d, 1.19f, 0.5f, "s");
                Online.until(d, "Hosted!", () -> "Hosted!".equals(Online.text(host, "state")));
                Online.Peer bob = new Online.Peer();
                try {
                    bob.send("JOIN", "Players");
                    bob.await(d, "JOINED");
                    // "Player" is the host's own name, so the host turns the joiner away.
                    bob.send("REQUEST_JOIN", "Player", "5");
                    assertEquals("A player with this name is already in the room", bob.await(d, "GTFO").argStr(2));
                    bob.send("LEAVE_ROOM");
                    bob.join(d, "Players", "Bob", "6");
                    bob.send("LEAVE_ROOM");
                    GLStringList players = Online.get(host, "playersList");
                    // Bob leaving the room takes him off the host's roster.
                    Online.until(d, "Bob gone", () -> players.size() == 1);
                } finally {
                    bob.close();
                }
                // The app's output must contain no exception from any of these refusals, and the
                // peer's connection must still be running.
                assertFalse(out.toString(), out.toString().contains("Exception"));
                assertTrue(peer.connection.isAlive());
            } finally {
                peer.close();
                d.close();
            }
        }
    }
}
