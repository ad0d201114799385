/*
 * Plays whole online games against GameServer at version 17: the app hosts and each other human is
 * a Peer. turn() plays one shot, either from the app's side (fire button or clock) or from a
 * peer's side (a FIRE message). It checks the FIRE echo that carries the next event number, then
 * next() waits for the following FireStage or the round stats. The first test covers settings,
 * chat, two rounds, shopping and the ranked results. The second adds a bot, so the game is
 * unranked, and lets humans leave until one is left. The third hosts a saved game and resumes it
 * in both directions by chunked transfer.
 */
package lorrilin.game.gamestate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import lorrilin.game.game.MultiplayerGame;
import lorrilin.game.game.SavedGame;
import lorrilin.game.player.Player;
import lorrilin.stubs.Launcher;
import lorrilin.stubs.server.GameServer;
import lorrilin.system.engine.GameLoop;
import lorrilin.system.network.msgParser.ParsedMessage;
import lorrilin.system.opengl.GLStringList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A game through the stand-in server: the app hosts, the other players are Peers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class OnlineGameTest {
    /**
     * Tap coordinates run from -ASP to ASP across the width, the 800 by 480 ratio of the
     * qualifiers. So ASP - 0.15 lies 0.15 in from the right edge.
     */
    static final float ASP = 800f / 480f;

    /** The running game, once the state is a FireStage other than the one given. */
    static MultiplayerGame next(Launcher.Device d, GameState old) {
        // The FireStage must be a new one, because the old one can still be the state for a few
        // frames after the shot. RoundStatsMenu is also accepted because the round's last shot
        // leads there. Both states are read for their "game" field.
        Online.until(d, "next turn", () -> Online.state() instanceof FireStage && Online.state() != old
                || Online.state() instanceof RoundStatsMenu);
        return Online.get(Online.state(), "game");
    }

    /** Plays the current turn: the app's player fires, a peer's player fires through that peer. */
    static void turn(Launcher.Device d, MultiplayerGame game, List<Online.Peer> peers, boolean last,
            boolean byClock) throws Exception {
        // id is the event number the coming FIRE must carry: one past the game's last event
        // counter.
        GameState fire = Online.reach(d, FireStage.class);
        Player cur = game.GetCurrentPlayer();
        int id = game.getLastEventCounter() + 1;
        // The shot meant to end the round is made with the shooter's power set to 1.
        if (last)
            cur.GetTank().SetPower(1);
        // The app's own player shoots with force 0. Peer 0 should then receive FIRE with the
        // expected id as argument 1 and "0" as argument 3.
        if (cur == game.GetUIPlayer()) {
            cur.GetTank().SetForce(0);
            if (byClock) // the 20 s are up
                Online.set(fire, "startTime", System.nanoTime() - 21_000_000_000L);
            else
                d.tap(-ASP + 0.3f, 0.8f);
            ParsedMessage f = peers.get(0).await(d, "FIRE");
            assertEquals(List.of("" + id, "0"), List.of(f.argStr(1), f.argStr(3)));
        } else if (cur.GetAI() == null) {
            Online.Peer p = peers.get(game.GetPlayers().indexOf(cur) - 1);
            p.send("FIRE", "" + id, "0", "0", "90");
            assertEquals(id, p.await(d, "FIRE").argInt(1)); // the app's copy
        }
        next(d, fire);
    }

    @Test
    public void twoPlayersPlayTurnsChatAndShopThroughTheServerToFinalStatsAndRankings() throws Exception {
        List<String> out = new ArrayList<>();
        // Version 17 is the one the app accepts. OnlineMenuTest shows 16 and 18 being refused.
        try (GameServer server = new GameServer(17)) {
            Launcher.Device d = Online.device(out);
            Online.Peer bob = new Online.Peer();
            try {
                OnlineRoomTest.connect(d);
                d.tap(1f, -0.15f);
                OnlineHostMenu host = Online.reach(d, OnlineHostMenu.class);
                // Settings can only be changed once the room is hosted.
                Online.until(d, "Hosted!", () -> "Hosted!".equals(Online.text(host, "state")));
                d.tap(0.4f, 0.1f);   // rounds 3 -> 2
                d.tap(0.6f, -0.3f);  // time limit on
                bob.join(d, "Player", "Bob", "5");
                d.tap(-0.3f, -0.55f);
                ParsedMessage start = bob.await(d, "STARTGAME");
                // STARTGAME arguments 1, 2 and 4 are the rounds, the bots and the time limit: 2
                // rounds, no bot, limit on.
                assertEquals(List.of("2", "0", "true"), List.of(start.argStr(1), start.argStr(2), start.argStr(4)));
                FireStage fire = Online.reach(d, FireStage.class);
                MultiplayerGame game = Online.get(fire, "game");
                assertEquals(20, game.GetTurnTime());
                // Some frames have passed since the turn began, so the counter is checked to be
                // between 16 and 20 rather than exactly 20.
                int shown = Integer.parseInt(Online.text(fire, "timeLeft"));
                assertTrue("" + shown, shown > 15 && shown <= 20);
                Player me = game.GetUIPlayer(), other = game.GetPlayers().get(1);
                assertEquals(List.of("Player", "Bob"), List.of(me.GetName(), other.GetName()));

                // chat bubbles both ways
                d.tap(ASP - 0.15f, 0.8f);
                d.text("good luck");
                d.dialog("Say");
                ParsedMessage chat = bob.await(d, "CHATMSG");
                // Argument 1 is the sender's player index, 0 for the app. Bob answers below with
                // his index, 1.
                assertEquals(List.of("0", "good luck"), List.of(chat.argStr(1), chat.argStr(2)));
                bob.send("CHATMSG", "1", "thanks");
                Online.until(d, "two bubbles", () -> Online.state() instanceof FireStage
                        && ((FireStage) Online.state()).getChats().size() == 2);

                // round 1: one shot each, the second ends the round; the app's goes by the clock
                List<Online.Peer> peers = List.of(bob);
                // Bob shoots through his peer connection. The app's player is the one whose turn
                // goes by the clock.
                for (int shot = 0; shot < 2; shot++)
                    turn(d, game, peers, shot == 1, game.GetCurrentPlayer() == me);
                Online.reach(d, RoundStatsMenu.class);

                // shopping, READY both ways, the wait, round 2
                d.tap(ASP - 0.4f, -0.6f);
                Online.reach(d, InventoryMenu.class);
                d.tap(ASP - 0.4f, -0.6f);
                // Leaving the shop asks for confirmation, which starts "You still have". Yes sends
                // READY.
                Online.press(d, "You still have", "Yes");
                ParsedMessage ready = bob.await(d, "READY");
                // Argument 2 of READY is the app's player index, 0.
                assertEquals(List.of("845", "0"), List.of(ready.argStr(1), ready.argStr(2)));
                Online.reach(d, MultiplayerWaitMenu.class);
                // rest(ready, 0) copies every field, header included. Only the index at position 2
                // is changed, so Bob reports the same items.
                List<String> stuff = OnlineRoomTest.rest(ready, 0);
                stuff.set(2, "1"); // Bob's index, with the same items
                bob.send(stuff.toArray(new String[0]));
                assertEquals("1", bob.await(d, "READY").argStr(2)); // the app's copy
                Online.reach(d, FireStage.class);
                // Rounds count from 0, so 1 is the second round.
                assertEquals(1, game.GetCurrentRound());
                turn(d, game, peers, true, false);
                Online.reach(d, RoundStatsMenu.class);
                d.tap(ASP - 0.4f, -0.6f);
                Online.reach(d, FinalStatsMenu.class);
                d.tap(0f, -0.65f);
                Online.reach(d, MainMenu.class);

                // the reports of both rounds, once each
                StatsMenu stats = StatsMenuTest.open(d);
                GLStringList names = Online.get(stats, "names");
                Online.until(d, "ranked", () -> {
                    synchronized (GameLoop.stateLock) { // the game loop fills all rows in one frame
                        return names.size() == 2;
                    }
                });
                // Two rounds with one winner each give 2 wins. A round reported twice would give
                // more.
                int wins = 0;
                for (String w : Online.rows(Online.get(stats, "wins")))
                    wins += Integer.parseInt(w);
                assertEquals(2, wins);
                assertTrue(Online.rows(names).containsAll(List.of("Player", "Bob")));
            } finally {
                bob.close();
                d.close();
            }
        }
    }

    @Test
    public void withABotNothingIsRankedAndLeaversGoToAiUntilOneHumanIsLeft() throws Exception {
        List<String> out = new ArrayList<>();
        try (GameServer server = new GameServer(17)) {
            Launcher.Device d = Online.device(out);
            Online.Peer bob = new Online.Peer(), cid = new Online.Peer();
            try {
                OnlineRoomTest.connect(d);
                d.tap(1f, -0.15f);
                OnlineHostMenu host = Online.reach(d, OnlineHostMenu.class);
                Online.until(d, "Hosted!", () -> "Hosted!".equals(Online.text(host, "state")));
                d.tap(0.8f, 0.3f);
                Online.ok(d, "Games with computer players are unranked");
                bob.join(d, "Player", "Bob", "5");
                cid.join(d, "Player", "Cid", "6");
                d.tap(-0.3f, -0.55f);
                assertEquals("1", bob.await(d, "STARTGAME").argStr(2));
                MultiplayerGame game = Online.get(Online.reach(d, FireStage.class), "game");
                // Players are ordered as host, then joiners in join order, then the bot.
                assertEquals(List.of("Player", "Bob", "Cid", "AI 1"), names(game.GetPlayers()));
                // The app plays the bot's turns by itself. This skips them until a human is due.
                while (game.GetCurrentPlayer().GetAI() != null)
                    next(d, Online.state());
                turn(d, game, List.of(bob, cid), false, false); // ends with an EARTH report, unsent
                d.tap(ASP - 0.15f, 0.8f);
                d.text("bye");
                d.dialog("Say");
                bob.await(d, "CHATMSG"); // sent after the turn's reports

                // When Cid's connection closes, the app saves the game as "auto_disconnect" and
                // gives Cid's player to the AI.
                cid.close();
                Online.ok(d, "Cid has left the game. The game was saved for recovery as \"auto_disconnect\"");
                Online.until(d, "Cid played by AI", () -> game.GetPlayers().get(2).GetAI() != null);
                assertTrue(SaveLoadTest.save("auto_disconnect").exists());
                // Bob leaving leaves one human, which ends the game.
                bob.close();
                Online.ok(d, "Bob has left the game.");
                // One human left ends the game, worded by whether a shot was in the air (as LanTest).
                assertTrue(Launcher.messageOf(d.dialog()).contains("human players"));
                d.dialog("OK");
                Online.reach(d, MainMenu.class);

                Online.Peer dan = new Online.Peer();
                try {
                    dan.send("GET_TOP3");
                    // A SET_TOP3 of size 1 carries only its header, so nothing was ranked.
                    assertEquals(1, dan.await(d, "SET_TOP3").getSize());
                } finally {
                    dan.close();
                }
            } finally {
                bob.close();
                cid.close();
                d.close();
            }
        }
    }

    @Test
    public void aSavedGameIsHostedAsSavedRoomAndResumedByTheJoiner() throws Exception {
        List<String> out = new ArrayList<>();
        try (GameServer server = new GameServer(17)) {
            // Builds the device directly, without Online.device, so no first OK is pressed.
            lorrilin.system.engine.UI.keyboard = false;
            Launcher.Device d = new Launcher.Device("127.0.0.1", "255.0.0.0", out::add);
            Online.Peer bob = new Online.Peer();
            try {
                // a hot-seat game of Player and Bob leaves its autosave; Load Game, Start Online
                new SaveLoadTest().startHotSeat(d, 5);
                SaveLoadTest.quitToLoadGameMenu(d);
                // The autosave text is kept so the chunks sent by the app can be compared with it
                // byte for byte.
                String saved = new String(Files.readAllBytes(SaveLoadTest.save("autosave").toPath()));
                SaveLoadTest.select(d, "autosave");
                d.tap(0.2f, -0.5f);
                OnlineHostMenu host = Online.reach(d, OnlineHostMenu.class);
                Online.until(d, "Hosted!", () -> "Hosted!".equals(Online.text(host, "state")));
                bob.send("HELLO");
                // Hosting from Load Game names the room "[saved]" plus the host name.
                Online.until(d, "[saved] room", () -> {
                    try {
                        return OnlineRoomTest.publicRooms(d, bob).equals(List.of("[saved]Player"));
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                });
                bob.send("JOIN", "[saved]Player");
                bob.await(d, "JOINED");
                // Cid is not in the save, so the host refuses him. Argument 2 of GTFO carries the
                // reason.
                bob.send("REQUEST_JOIN", "Cid", "3");
                assertEquals("The room hosts a saved game, and your name is not in it.", bob.await(d, "GTFO").argStr(2));
                bob.join(d, "[saved]Player", "Bob", "4");

                // the host sends the save in chunks; the joiner's copy is the file
                d.tap(-0.3f, -0.55f);
                int chunks = bob.await(d, "STARTSAVEDGAME").argInt(3);
                StringBuilder copy = new StringBuilder();
                for (int i = 0; i < chunks; i++)
                    copy.append(bob.await(d, "SAVED_CHUNK").argStr(1).replace((char) 2, (char) 0));
                assertEquals(saved, copy.toString());
                MultiplayerGame game = Online.get(Online.reach(d, FireStage.class), "game");
                assertEquals(List.of("Player", "Bob"), names(game.GetPlayers()));
                assertEquals("Player", game.GetUIPlayer().GetName());
                int[] terrain = SavedGame.Import(saved).terrainStream;
                assertArrayEquals(terrain, game.GetTerrain().toIntArray());
                Player shooter = game.GetCurrentPlayer();
                turn(d, game, List.of(bob), false, false);
                // Terrain removal is counted against the saved terrain, so it can never go below
                // zero.
                int earth = shooter.GetRoundStats().GetTerrainRemoved();
                assertTrue("" + earth, earth >= 0); // counted from the saved terrain

                // the app joins Bob's [saved] room and resumes the same save from his chunks
                d.back();
                d.dialog("Quit Game");
                Online.reach(d, MainMenu.class);
                bob.send("ADVERTISE", "[saved]Bob");
                bob.await(d, "ADVERTISED");
                OnlineRoomTest.connect(d);
                d.tap(1f, 0.15f);
                d.text("[saved]Bob");
                d.dialog("Connect");
                ParsedMessage ask = bob.await(d, "REQUEST_JOIN");
                // The nonce is echoed from argument 2 of REQUEST_JOIN, followed by a Player and
                // Bob roster and settings that end with the time limit on.
                bob.send("JOIN_RESPONSE", ask.argStr(2), "Player", "1", "RED", "1", "Bob", "BLUE", "0", "5", "0", "true");
                OnlineJoinMenu join = Online.reach(d, OnlineJoinMenu.class);
                GLStringList players = Online.get(join, "playersList");
                Online.until(d, "roster", () -> players.size() == 2);
                bob.send("START_GAME");
                // Splits into 768-character pieces with NUL swapped for char 2, as the app did.
                // For example, 2000 characters go as 768, 768 and 464. The count comes from the
                // app's own STARTSAVEDGAME.
                bob.send("STARTSAVEDGAME", "77", "true", "" + chunks);
                for (int i = 0; i < chunks; i++)
                    bob.send("SAVED_CHUNK", saved.substring(i * 768, Math.min(i * 768 + 768, saved.length()))
                            .replace((char) 0, (char) 2));
                game = Online.get(Online.reach(d, FireStage.class), "game");
                assertEquals(List.of("Player", "Bob"), names(game.GetPlayers()));
                assertEquals("Player", game.GetUIPlayer().GetName());
                assertEquals(20, game.GetTurnTime());
                assertArrayEquals(terrain, game.GetTerrain().toIntArray());
            } finally {
                bob.close();
                d.close();
            }
        }
    }

    /**
     * Lists player names in the game's order.
     */
    static List<String> names(List<Player> players) {
        List<String> names = new ArrayList<>();
        for (Player p : players)
            names.add(p.GetName());
        return names;
    }
}
