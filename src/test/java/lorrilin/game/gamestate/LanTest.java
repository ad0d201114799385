package lorrilin.game.gamestate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import lorrilin.game.game.MultiplayerGame;
import lorrilin.game.player.Player;
import lorrilin.game.rules.Item;
import lorrilin.stubs.Launcher;
import lorrilin.system.engine.MainProgram;
import lorrilin.system.network.Connection;
import lorrilin.system.network.TCPConnection;
import lorrilin.system.network.TCPListener;
import lorrilin.system.network.UDPBroadcaster;
import lorrilin.system.opengl.GLColor;
import lorrilin.system.opengl.GLString;
import lorrilin.system.opengl.GLStringList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** WiFi/LAN: the app is one device at 127.0.0.1, the test plays the others over loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class LanTest {
    private final List<String> out = new ArrayList<>();
    /**
     * The simulated app device; start() replaces it for every test and stop() closes it.
     */
    private Launcher.Device d;

    @Before
    public void start() throws Exception {
        d = new Launcher.Device("127.0.0.1", "255.0.0.0", out::add);
        // Every test begins after this first dialog has been answered with OK.
        d.dialog("OK");
    }

    @After
    public void stop() throws Exception {
        // The state is read before the device is closed, so teardown acts on the state the test
        // ended in.
        GameState s = MainProgram.gameLoop.getState();
        d.close();
        // field gives null for a null state or one with no game field, and instanceof is then
        // false.
        Object g = field(s, "game");
        // A multiplayer game's listener is shut down; any other non-null state is destroyed
        // instead.
        if (g instanceof MultiplayerGame)
            ((MultiplayerGame) g).getListener().shutDown();
        else if (s != null)
            s.onDestroy();
    }

    @Test
    public void multiMenuListsBroadcastsGreysOtherVersionsAndConnectsByIp() throws Exception {
        toMultiMenu();
        // These two taps and the keys "ann" set the player name; the stored value checked below is
        // "Ann".
        d.tap(0.837f, 0.5f);
        d.tap(1.287f, 0.5f);
        d.keys("ann");
        d.tap(0f, 0.85f);
        assertEquals("Ann", prefs().getString("NAME", null));
        for (int i = 0; i < 2; i++) {
            // Version 17 is the one the app itself reports in JOIN_RESPONSE; Cy's game at 16 does
            // not match it.
            LanPeer.broadcast("127.0.0.2", "BROADCASTPLAYER", "Bob", "17");
            LanPeer.broadcast("127.0.0.3", "BROADCASTGAME", "Cy", "16");
            d.waitFor(200);
        }
        GLStringList players = field(state(), "playerList"), games = field(state(), "gamesList");
        assertEquals("Bob", players.getCoreElement(0).getAsciiString());
        assertEquals("Cy", games.getCoreElement(0).getAsciiString());
        // A tap on a row of each list; the second one, on Cy's game, brings up the
        // version-mismatch dialog.
        d.tap(0.1f, 0.54f);
        d.tap(0.1f, -0.59f);
        assertTrue(Launcher.messageOf(d.dialog()).startsWith("Netcode versions do not match"));
        d.dialog("OK");
        // With no broadcasts for 2.5 s, both lists must have dropped their entries.
        d.waitFor(2500);
        assertEquals(0, players.size() + games.size());

        // A stored MANUALIP is shown in the IP dialog, and the address used to connect replaces
        // it.
        prefs().edit().putString("MANUALIP", "127.0.0.9").commit();
        try (LanPeer host = LanPeer.host("127.0.0.2")) {
            d.tap(1.067f, 0.18f);
            assertEquals("Enter game IP Address:", Launcher.messageOf(d.dialog()));
            EditText ip = Launcher.views(d.dialog().getWindow().getDecorView(), EditText.class).get(0);
            assertEquals("127.0.0.9", ip.getText().toString());
            d.text("127.0.0.2");
            d.dialog("Connect");
            assertArrayEquals(new String[] {"REQUEST_JOIN", "Ann"}, host.accept());
            assertEquals("127.0.0.2", prefs().getString("MANUALIP", null));
            d.await("JoinGameMenu");
            // The tap at (1.397, -0.65) acts as Back in the join menu and in the multiplayer menu.
            d.tap(1.397f, -0.65f);
            d.await("MultiMenu");
        }
        d.tap(1.397f, -0.65f);
        d.await("MainMenu");
        new DatagramSocket(8000).close();
        new ServerSocket(8001, 1, InetAddress.getByName("127.0.0.1")).close();
    }

    @Test
    public void multiMenuWithNoBroadcastSocketStillListsAndGoesBack() throws Exception {
        toMultiMenu();
        GameState m = state();
        // The live broadcaster is shut down first so that its socket is released before the field
        // is cleared.
        this.<UDPBroadcaster>field(m, "broadcaster").shutDown();
        Online.set(m, "broadcaster", null);     // as when the socket cannot be made
        // With no broadcaster, incoming player broadcasts must still fill playerList, and Back
        // must still reach MainMenu.
        LanPeer.broadcast("127.0.0.2", "BROADCASTPLAYER", "Bob", "17");
        d.waitFor(500);
        assertEquals("Bob", this.<GLStringList>field(m, "playerList").getCoreElement(0).getAsciiString());
        d.tap(1.397f, -0.65f);
        d.await("MainMenu");
        assertEquals(MainMenu.class, state().getClass());
    }

    @Test
    public void hostListsJoinerSetsRoundsAndBotsAndStartsWithAHuman() throws Exception {
        toHost();
        assertEquals("IP:/127.0.0.1", this.<GLString>field(state(), "myIP").getAsciiString());
        // A start tap with only this device in the room is refused.
        d.tap(-0.9f, -0.65f);
        assertEquals("Need at least 2 players!", Launcher.messageOf(d.dialog()));
        d.dialog("OK");
        // Two joiners use the same name from different addresses; the second is turned away.
        try (LanPeer bob = LanPeer.join("127.0.0.2", "127.0.0.1", "Bob");
             LanPeer bob2 = LanPeer.join("127.0.0.3", "127.0.0.1", "Bob")) {
            // JOIN_RESPONSE fields as this test uses them: joiner id, joiner colour, peer count,
            // then name, colour, id and ip for each peer, and the version last. Here the only peer
            // is this device, "Player", with id 0.
            String[] r = bob.await("JOIN_RESPONSE");
            assertEquals(Arrays.asList("1", "1", "Player", "LIME", "0", "" + ipInt("127.0.0.1"), "17"),
                    Arrays.asList(r[1], r[3], r[4], r[5], r[6], r[7], r[8]));
            assertArrayEquals(new String[] {"GTFO", "0", "A player with this name is already in the room"},
                    bob2.await("GTFO"));
            GLStringList list = field(state(), "playerList");
            assertEquals("Bob", list.getCoreElement(1).getAsciiString());
            // free is a colour index other than Bob's. For example, when Bob holds index 1, free
            // is 2, and otherwise it is 1.
            int bobs = GLColor.ALL.indexOf(GLColor.getByName(r[2])), free = bobs == 1 ? 2 : 1;
            // Tapping the colour Bob holds must send nothing, because the first UPDATE_COLOR Bob
            // receives carries the free colour for id 0.
            colour(bobs);
            colour(free);
            assertArrayEquals(new String[] {"UPDATE_COLOR", "0", GLColor.ALL.get(free).getName()},
                    bob.await("UPDATE_COLOR"));
            d.tap(-0.3f, -0.4f);
            d.tap(0.4f, -0.4f);
            d.tap(-0.9f, -0.65f);
            // STARTGAME fields 1 and 2 both read 4 after the two setting taps.
            String[] s = bob.await("STARTGAME");
            assertEquals(Arrays.asList("4", "4"), Arrays.asList(s[1], s[2]));
            d.await("FireStage");
            // The 6 players are the two humans plus four more, agreeing with the 4 in STARTGAME's
            // second field.
            assertEquals(6, game().GetPlayers().size());
        }
    }

    @Test
    public void aGameOverTheNetworkFiresShopsAndEnds() throws Exception {
        toHost();
        // One tap here gives two rounds: the second endRound below leads to FinalStatsMenu.
        // startGameWith taps twice and gets one round.
        d.tap(-0.7f, -0.4f);
        try (LanPeer bob = LanPeer.join("127.0.0.2", "127.0.0.1", "Bob")) {
            String[] r = bob.await("JOIN_RESPONSE");
            d.tap(-0.9f, -0.65f);
            // STARTGAME field 3 is the seed, reused below to build the joiner's copy of the game.
            int seed = Integer.parseInt(bob.await("STARTGAME")[3]);
            d.await("FireStage");
            MultiplayerGame g = game();
            // Player order and checksum are taken at the start, before any shot, to compare with
            // the joiner's copy.
            String order = names(g.GetPlayers());
            int sum = g.Checksum();
            Player me = g.GetUIPlayer();
            for (int turn = 0; turn < 2; turn++) {
                d.await("FireStage");
                if (g.GetCurrentPlayer() == me) {
                    // The app's own FIRE holds the next event number, the weapon index, the force
                    // and the turret angle rounded to whole degrees.
                    String[] shot = {"FIRE", "" + (g.getLastEventCounter() + 1),
                            "" + me.GetWeapons().indexOf(me.GetCurrentWeapon()), "" + me.GetTank().GetForce(), "" + Math.round(me.GetTank().GetRotation().AsDegrees())};
                    d.tap(-1.25f, 0.8f);
                    assertArrayEquals(shot, bob.await("FIRE"));
                } else {
                    // Bob's FIRE comes back to him unchanged, and its force of 321 is applied to
                    // the current tank.
                    String[] shot = {"FIRE", "" + (g.getLastEventCounter() + 1), "0", "321", "77"};
                    bob.send(shot);
                    assertArrayEquals(shot, bob.await("FIRE"));
                    assertEquals(321, g.GetCurrentPlayer().GetTank().GetForce());
                }
                d.await("PhysicsStage");
            }
            endRound(g, bob);
            d.tap(1.267f, -0.6f);
            d.await("InventoryMenu");
            // With two players the indices are 0 and 1. For example, myIdx 0 gives bobIdx 1.
            int myIdx = g.GetPlayers().indexOf(me), bobIdx = 1 - myIdx;
            d.tap(1.267f, -0.6f);
            d.dialog("Yes");
            d.await("MultiplayerWaitMenu");
            d.waitFor(100);
            assertEquals("Bob", this.<GLString>field(state(), "waiting").getAsciiString());
            // The app's own READY names it by its index among the players.
            assertEquals("" + myIdx, bob.await("READY")[2]);
            String[] ready = ready(g, bobIdx);
            bob.send(ready);
            assertArrayEquals(ready, bob.await("READY"));
            d.await("FireStage");
            // GetCurrentRound counts from 0, so the second round reads 1.
            assertEquals(2, g.GetCurrentRound() + 1);
            endRound(g, bob);
            d.tap(1.267f, -0.6f);
            d.await("FinalStatsMenu");
            d.tap(0f, -0.65f);
            d.await("MainMenu");
            // Leaving to MainMenu closes the app's connection, which Bob's socket sees as end of
            // stream.
            assertTrue(bob.closedByOther());

            // The joiner's device builds its game from the same messages, as JoinGameMenu does.
            Vector<Connection> joiner = new Vector<>();
            // Ids and colours come from JOIN_RESPONSE: the host, id 0, has colour r[5], and Bob,
            // id 1, has r[2].
            joiner.add(connection(0, "Player", r[5]));
            joiner.add(connection(1, "Bob", r[2]));
            MultiplayerGame other = new MultiplayerGame(joiner, 2, seed, 1, new TCPListener());
            other.StartRound();
            // With the same seed and connections, the joiner's copy must give the same order and
            // checksum as the host had at the start.
            assertEquals(order, names(other.GetPlayers()));
            assertEquals(sum, other.Checksum());
        }
    }

    @Test
    public void whenAPlayerLeavesTheGameIsSavedAndGoesOnUnderAiOrEndsWithNoOtherHuman() throws Exception {
        toHost();
        try (LanPeer bob = LanPeer.join("127.0.0.2", "127.0.0.1", "Bob");
             LanPeer cy = LanPeer.join("127.0.0.3", "127.0.0.1", "Cy")) {
            bob.await("JOIN_RESPONSE");
            cy.await("JOIN_RESPONSE");
            d.tap(-0.9f, -0.65f);
            d.await("FireStage");
            MultiplayerGame g = game();
            // With Bob still present, Cy's departure saves the game and hands Cy's seat to the AI.
            cy.close();
            assertEquals("Cy has left the game. The game was saved for recovery as \"auto_disconnect\"",
                    Launcher.messageOf(d.dialog()));
            assertTrue(save("auto_disconnect").exists());
            d.dialog("OK");
            assertTrue(player(g, "Cy").IsAIPlayer());
            // Bob's departure leaves no other human, so a second dialog follows and the game ends
            // in MainMenu.
            bob.close();
            assertTrue(Launcher.messageOf(d.dialog()).startsWith("Bob has left the game."));
            d.dialog("OK");
            assertTrue(Launcher.messageOf(d.dialog()).contains("human players"));
            d.dialog("OK");
            d.await("MainMenu");
        }
    }

    @Test
    public void aSavedGameIsHostedSentInChunksAndResumedByTheJoiner() throws Exception {
        // One joiner leaving gives two dialogs, the save notice and the no-humans notice, and
        // leaves auto_disconnect on disk.
        try (LanPeer bob = startGameWith("Bob")) {
            bob.close();
            d.dialog("OK");
            d.dialog("OK");
            d.await("MainMenu");
        }
        String saved = new String(Files.readAllBytes(save("auto_disconnect").toPath()));
        hostSaved("auto_disconnect");
        List<String> chunks = new ArrayList<>();
        int seed, hostSum;
        try (LanPeer bob = LanPeer.join("127.0.0.2", "127.0.0.1", "Bob");
             LanPeer cy = LanPeer.join("127.0.0.3", "127.0.0.1", "Cy")) {
            bob.await("JOIN_RESPONSE");
            // A saved game admits only names stored in it: Bob gets in, Cy does not.
            assertEquals("The room hosts a saved game, and your name is not in it.", cy.await("GTFO")[2]);
            d.tap(-0.9f, -0.65f);
            // STARTSAVEDGAME field 1 is the seed and field 3 the number of SAVED_CHUNK messages
            // that follow.
            String[] s = bob.await("STARTSAVEDGAME");
            seed = Integer.parseInt(s[1]);
            StringBuilder data = new StringBuilder();
            for (int i = Integer.parseInt(s[3]); i > 0; i--) {
                String[] c = bob.await("SAVED_CHUNK");
                // A chunk message with no second field counts as an empty chunk.
                chunks.add(c.length > 1 ? c[1] : "");
                // NUL is the field separator, so the chunks carry \2 where the save has \0, and
                // they are mapped back before the compare.
                data.append(chunks.get(chunks.size() - 1).replace('\2', '\0'));
            }
            assertEquals(saved, data.toString());
            d.await("FireStage");
            hostSum = game().Checksum();
            // Back brings up a dialog whose Quit Game button returns to MainMenu.
            d.back();
            d.dialog("Quit Game");
            d.await("MainMenu");
        }
        // Now the app joins a host at 127.0.0.2 that sends the same save with the same seed.
        toMultiMenu();
        try (LanPeer host = LanPeer.host("127.0.0.2")) {
            d.tap(1.067f, 0.18f);
            d.text("127.0.0.2");
            d.dialog("Connect");
            host.accept();
            // The fake host replays the first game's seed and chunks, so the app as joiner must
            // rebuild the same game.
            host.send("JOIN_RESPONSE", "1", "RED", "1", "Bob", "LIME", "0", "" + ipInt("127.0.0.2"), "17");
            host.send("STARTSAVEDGAME", "" + seed, "false", "" + chunks.size());
            for (String c : chunks)
                host.send("SAVED_CHUNK", c);
            d.await("FireStage");
            assertEquals(hostSum, game().Checksum());
            // The app takes the seat named "Player", the name it hosted the save under.
            assertEquals("Player", game().GetUIPlayer().GetName());
        }
    }

    @Test
    public void aSavedGameWithASeatNotTakenStartsOnlyIfTheHostLetsTheAiPlayIt() throws Exception {
        toHost();
        try (LanPeer bob = LanPeer.join("127.0.0.2", "127.0.0.1", "Bob");
             LanPeer cy = LanPeer.join("127.0.0.3", "127.0.0.1", "Cy")) {
            bob.await("JOIN_RESPONSE");
            cy.await("JOIN_RESPONSE");
            d.tap(-0.9f, -0.65f);
            d.await("FireStage");
            // Cy leaves first and Bob second, so the save holds seats for both.
            cy.close();
            d.dialog("OK");
            bob.close();
            d.dialog("OK");
            d.dialog("OK");
            d.await("MainMenu");
        }
        // Only Bob rejoins the saved game; Cy's seat stays empty.
        hostSaved("auto_disconnect");
        try (LanPeer bob = LanPeer.join("127.0.0.2", "127.0.0.1", "Bob")) {
            bob.await("JOIN_RESPONSE");
            d.tap(-0.9f, -0.65f);
            assertEquals("Some human slots are empty. Replace them with AI?", Launcher.messageOf(d.dialog()));
            // No keeps the app in HostGameMenu; only Yes starts the game with the AI in Cy's seat.
            d.dialog("No");
            d.waitFor(300);
            assertEquals(HostGameMenu.class, state().getClass());
            d.tap(-0.9f, -0.65f);
            d.dialog("Yes");
            bob.await("STARTSAVEDGAME");
            d.await("FireStage");
        }
    }

    @Test
    public void joinAnswerAndColourRulesOnTheJoinerSide() throws Exception {
        toMultiMenu();
        try (LanPeer host = LanPeer.host("127.0.0.2")) {
            String ip = "" + ipInt("127.0.0.2");
            connectByIp(host);
            // The app is given id 1 and colour RED; Hal, the host, is id 0 with LIME.
            host.send("JOIN_RESPONSE", "1", "RED", "1", "Hal", "LIME", "0", ip, "17");
            d.waitFor(300);
            GLStringList list = field(state(), "playerList");
            assertEquals("Hal", list.getCoreElement(0).getAsciiString());
            assertEquals("Player", list.getCoreElement(1).getAsciiString());
            // Of the two taps, only index 5 sends an UPDATE_COLOR, carrying the app's id 1 and
            // BLUE.
            colour(0);
            colour(5);
            assertArrayEquals(new String[] {"UPDATE_COLOR", "1", "BLUE"}, host.await("UPDATE_COLOR"));
            // The host's UPDATE_COLOR for id 0 changes the colour on the app's connection list.
            host.send("UPDATE_COLOR", "0", "TEAL");
            d.waitFor(300);
            assertEquals(GLColor.TEAL, this.<Vector<Connection>>field(state(), "connections").get(0).getColor());
            host.send("GTFO", "0", "Go away");
            assertEquals("You were kicked from the game: Go away", Launcher.messageOf(d.dialog()));
            d.dialog("OK");
            d.await("MultiMenu");

            connectByIp(host);
            // The same answer, but with version 16 instead of 17, is refused.
            host.send("JOIN_RESPONSE", "1", "RED", "1", "Hal", "LIME", "0", ip, "16");
            assertEquals("Game versions incompatible.", Launcher.messageOf(d.dialog()));
            d.dialog("OK");
            d.await("MultiMenu");

            // A listed peer that cannot be reached: the joiner leaves, as the host sees.
            connectByIp(host);
            host.send("JOIN_RESPONSE", "2", "RED", "2", "Hal", "LIME", "0", ip, "Cy", "BLUE", "1", "" + ipInt("127.0.0.3"), "17");
            assertEquals("Failed to connect", Launcher.messageOf(d.dialog()));
            d.dialog("OK");
            d.await("MultiMenu");
            assertTrue(host.closedByOther());

            connectByIp(host);
            host.send("JOIN_RESPONSE", "1", "RED", "1", "Hal", "LIME", "0", ip, "17");
            d.waitFor(300);
            // Closing the host socket while the app waits in the room shows a cancel dialog.
            host.close();
            assertEquals("Host has cancelled the game", Launcher.messageOf(d.dialog()));
            d.dialog("OK");
            d.await("MultiMenu");
        }
    }

    @Test
    public void fireIsPlayedOnceARetransmitIsIgnoredAndAGapIsADesync() throws Exception {
        try (LanPeer bob = startGameWith("Bob")) {
            MultiplayerGame g = game();
            // The event counter is 0, so FIRE 0 is not the next event and is dropped without a
            // reply.
            bob.send("FIRE", "0", "0", "500", "90");
            d.waitFor(300);
            assertEquals(0, g.getLastEventCounter());
            assertEquals(FireStage.class, state().getClass());
            // FIRE 1 is the next event: it is played, echoed to Bob and moves the counter to 1.
            bob.send("FIRE", "1", "0", "500", "90");
            assertArrayEquals(new String[] {"FIRE", "1", "0", "500", "90"}, bob.await("FIRE"));
            assertEquals(1, g.getLastEventCounter());
            d.await("FireStage");
            // A repeated 1 is ignored. Then 3 skips 2, which ends the game as a desync with the
            // counter still at 1.
            bob.send("FIRE", "1", "0", "500", "90");
            bob.send("FIRE", "3", "0", "500", "90");
            assertEquals("Game Desync", Launcher.messageOf(d.dialog()));
            assertEquals(1, g.getLastEventCounter());
            d.dialog("OK");
            d.await("MainMenu");
        }
    }

    @Test
    public void aPeersFireDuringACpuTurnIsPlayedAfterTheCpusShotForThePeer() throws Exception {
        toHost();
        d.tap(0.8f, -0.4f);                     // one bot
        try (LanPeer bob = LanPeer.join("127.0.0.2", "127.0.0.1", "Bob")) {
            bob.await("JOIN_RESPONSE");
            d.tap(-0.9f, -0.65f);
            d.await("FireStage");
            MultiplayerGame g = game();
            Player cpu = player(g, "AI 1"), peer = player(g, "Bob");
            // This device's tank is gone after the first shot: then the CPU and Bob take turns.
            g.GetUIPlayer().GetTank().SetPower(0);
            // If this device shoots first, its shot is played so that its dead tank drops out of
            // the turn order.
            if (g.GetCurrentPlayer() == g.GetUIPlayer()) {
                d.tap(-1.25f, 0.8f);
                bob.await("FIRE");
            }
            // One 60 s deadline covers both waiting loops below.
            long end = System.currentTimeMillis() + 60000;
            while (!(state() instanceof FireStage && g.GetCurrentPlayer() == peer) && System.currentTimeMillis() < end)
                d.step();
            // Bob's next event number, based on the app's counter.
            int id = g.getLastEventCounter() + 1;
            String[] first = {"FIRE", "" + id, "0", "500", "80"};
            bob.send(first);
            assertArrayEquals(first, bob.await("FIRE"));
            int cpuShots = cpu.GetRoundStats().GetShotsMade();
            // Bob's device is ahead: his next FIRE comes before this device has played the CPU's turn.
            bob.send("FIRE", "" + (id + 1), "0", "321", "77");
            // The held FIRE is played only after the CPU's shot, so the counter moves past id only
            // then.
            while (g.getLastEventCounter() == id && System.currentTimeMillis() < end)
                d.step();
            d.waitFor(100);
            assertEquals(321, peer.GetTank().GetForce());
            // The CPU fired exactly once in between, and Bob's two FIREs both count as his shots.
            assertEquals(cpuShots + 1, cpu.GetRoundStats().GetShotsMade());
            assertEquals(2, peer.GetRoundStats().GetShotsMade());
        }
    }

    @Test
    public void chatSaidDuringAShotReachesThePeer() throws Exception {
        try (LanPeer bob = startGameWith("Bob")) {
            MultiplayerGame g = game();
            Player me = g.GetUIPlayer();
            // No event has happened yet, so Bob's shot carries event 1.
            if (g.GetCurrentPlayer() != me)
                bob.send("FIRE", "1", "0", "1000", "85");
            else {
                me.GetTank().SetForce(1000);
                d.tap(-1.25f, 0.8f);
            }
            d.await("PhysicsStage");
            // This tap opens the chat box during PhysicsStage.
            d.tap(1.517f, 0.8f);
            d.text("hello");
            d.dialog("Say");
            // CHATMSG carries the sender's index among the players and the text.
            assertArrayEquals(new String[] {"CHATMSG", "" + g.GetPlayers().indexOf(me), "hello"}, bob.await("CHATMSG"));
        }
    }

    @Test
    public void readyIsCountedOncePerHumanAndBotsAreNotAwaited() throws Exception {
        toHost();
        // One round and one bot, with Bob and Cy as the other humans.
        d.tap(-0.7f, -0.4f);
        d.tap(0.8f, -0.4f);
        try (LanPeer bob = LanPeer.join("127.0.0.2", "127.0.0.1", "Bob");
             LanPeer cy = LanPeer.join("127.0.0.3", "127.0.0.1", "Cy")) {
            bob.await("JOIN_RESPONSE");
            cy.await("JOIN_RESPONSE");
            d.tap(-0.9f, -0.65f);
            d.await("FireStage");
            MultiplayerGame g = game();
            endRound(g, bob);
            d.tap(1.267f, -0.6f);
            d.await("InventoryMenu");
            // Each peer names itself by its place among the players.
            String[] bobReady = ready(g, g.GetPlayers().indexOf(player(g, "Bob")));
            // Indices are read while still in InventoryMenu, before the round changes anything.
            String[] cyReady = ready(g, g.GetPlayers().indexOf(player(g, "Cy")));
            d.tap(1.267f, -0.6f);
            d.dialog("Yes");
            d.await("MultiplayerWaitMenu");
            d.waitFor(100);
            GLString waiting = field(state(), "waiting");
            // The bot is not listed as awaited, only the two humans.
            assertTrue(waiting.getAsciiString().contains("Bob") && waiting.getAsciiString().contains("Cy"));
            bob.send(bobReady);
            // The first READY Cy gets is the app's own; the second is Bob's, relayed by the host.
            cy.await("READY");
            assertArrayEquals(bobReady, cy.await("READY"));
            // Bob's READY sent a second time must not count again.
            bob.send(bobReady);
            d.waitFor(300);
            assertTrue(!waiting.getAsciiString().contains("Bob") && waiting.getAsciiString().contains("Cy"));
            // numFinished is 2, this device plus Bob, even though Bob's READY came twice.
            assertEquals(2, (int) this.<Integer>field(state(), "numFinished"));
            cy.send(cyReady);
            d.await("FireStage");
        }
    }

    // ---- the two devices' steps ----

    private void toMultiMenu() {
        // From MainMenu, opens the multiplayer menu.
        d.tap(-1f, -0.55f);
        d.await("MultiMenu");
    }

    private void toHost() {
        toMultiMenu();
        // From the multiplayer menu, opens the host room.
        d.tap(-0.8f, -0.59f);
        d.await("HostGameMenu");
    }

    /** From MainMenu, hosts the save of this name from Load Game. */
    private void hostSaved(String name) {
        d.tap(1f, -0.3f);
        d.await("LoadGameMenu");
        GLStringList files = field(state(), "gamesList");
        int row = 0;
        // The row whose text equals the save name; rows are listed from the top.
        while (!files.getCoreElement(row).getAsciiString().equals(name))
            row++;
        // Rows are 0.12 apart from y = 0.34. For example, row 2 is tapped at y = 0.10.
        d.tap(-0.9f, 0.34f - 0.12f * row);
        d.tap(0.2f, -0.3f);
        d.await("HostGameMenu");
    }

    private void connectByIp(LanPeer host) throws Exception {
        d.tap(1.067f, 0.18f);
        d.text("127.0.0.2");
        d.dialog("Connect");
        host.accept();
    }

    /** Hosts a one-round game with a joiner of this name, up to the first FireStage. */
    private LanPeer startGameWith(String name) throws Exception {
        toHost();
        // Two taps at this spot leave a single round.
        d.tap(-0.7f, -0.4f);
        d.tap(-0.7f, -0.4f);
        // The returned peer is still open; the caller closes it.
        LanPeer p = LanPeer.join("127.0.0.2", "127.0.0.1", name);
        p.await("JOIN_RESPONSE");
        d.tap(-0.9f, -0.65f);
        p.await("STARTGAME");
        d.await("FireStage");
        return p;
    }

    /** Leaves the current player's tank alone on the field and plays its shot: the round ends. */
    private void endRound(MultiplayerGame g, LanPeer peer) throws Exception {
        // At most five turns are played, stopping early once the round stats menu is shown.
        for (int turn = 0; turn < 5 && !(state() instanceof RoundStatsMenu); turn++) {
            d.await("FireStage");
            Player cur = g.GetCurrentPlayer();
            // Every other tank's power is set to 0, so the current player's shot leaves it alone
            // and ends the round.
            for (Player p : g.GetPlayers())
                if (p != cur && p.GetTank() != null)
                    p.GetTank().SetPower(0);
            // The app's player fires by tap and a human peer by a FIRE message; an AI player
            // shoots by itself.
            if (cur == g.GetUIPlayer())
                d.tap(-1.25f, 0.8f);
            else if (cur.GetAI() == null)
                peer.send("FIRE", "" + (g.getLastEventCounter() + 1), "0", "10", "90");
            // Waits up to 20 s for the round to end or for the turn to pass to someone else.
            long end = System.currentTimeMillis() + 20000;
            while (!(state() instanceof RoundStatsMenu || state() instanceof FireStage && g.GetCurrentPlayer() != cur)
                    && System.currentTimeMillis() < end)
                d.step();
        }
        d.await("RoundStatsMenu");
    }

    /** The READY a peer sends: its index in the turn queue and its inventory. */
    private static String[] ready(MultiplayerGame g, int idx) {
        // Fields: header, a fixed number, the player's index, the item count, then one exported
        // string per item.
        List<String> m = new ArrayList<>(Arrays.asList("READY", "845", "" + idx));
        List<Item> inv = g.GetPlayers().get(idx).GetInventory();
        m.add("" + inv.size());
        for (Item i : inv)
            m.add(i.ExportToString());
        return m.toArray(new String[0]);
    }

    private void colour(int k) {
        // Colours sit in a grid, column k / 4 and row k % 4. For example, k = 5 is tapped at x =
        // 0.3125, y = 0.111.
        d.tap(-0.04f + (k / 4 + 1) * 0.17625f, 0.36f - (k % 4 + 1) * 0.1245f);
    }

    private static Connection connection(int id, String name, String colour) {
        // Only id, name and colour are set; it stands for a seat when a game is built locally.
        Connection c = new TCPConnection(null);
        c.setId(id);
        c.setName(name);
        c.setColor(GLColor.getByName(colour));
        return c;
    }

    /**
     * Returns null when no player has that name.
     */
    private static Player player(MultiplayerGame g, String name) {
        for (Player p : g.GetPlayers())
            if (p.GetName().equals(name))
                return p;
        return null;
    }

    /**
     * Each name is followed by a comma, e.g. "Player,Bob,".
     */
    private static String names(List<Player> players) {
        StringBuilder sb = new StringBuilder();
        for (Player p : players)
            sb.append(p.GetName()).append(',');
        return sb.toString();
    }

    private static int ipInt(String a) throws Exception {
        // The address's four bytes as the int form that the join messages carry.
        return TCPListener.WifiAddressByteToInt(InetAddress.getByName(a).getAddress());
    }

    private static File save(String name) {
        // The auto_disconnect save is looked up here, under external storage.
        return new File(Environment.getExternalStorageDirectory(), "LorriLin/save/" + name + ".mcs");
    }

    private static SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE, the activity's own preferences.
        return MainProgram.currentActivity.getPreferences(0);
    }

    private static GameState state() {
        return MainProgram.gameLoop.getState();
    }

    private static MultiplayerGame game() {
        return field(state(), "game");
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) {
        // Walks up from the object's class, so fields declared in a superclass are found too; a
        // null object gives null.
        for (Class<?> c = o == null ? null : o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                // Needed to read private fields.
                f.setAccessible(true);
                // The cast is unchecked, so a wrong T fails only where the caller uses the value.
                return (T) f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        // No class in the chain declares the field.
        return null;
    }
}
