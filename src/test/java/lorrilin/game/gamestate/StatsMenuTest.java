/*
 * Robolectric tests drive a simulated device against a local GameServer stub to check the stats
 * menu: ranking pages, the green own row, the top-three awards, and how rows from a SET_STATS
 * message are laid out. Each test reaches the menu through open(), then reads its widgets by field
 * name with Online.get and waits for the expected state with Online.until. The first test seeds
 * the server with stat reports sent from a second peer. The second test bypasses the server and
 * pushes a crafted message straight into the menu's connection queue.
 */
package lorrilin.game.gamestate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import lorrilin.stubs.Launcher;
import lorrilin.stubs.server.GameServer;
import lorrilin.system.network.UDTConnection;
import lorrilin.system.network.msgParser.ParsedMessage;
import lorrilin.system.opengl.GLColor;
import lorrilin.system.opengl.GLString;
import lorrilin.system.opengl.GLStringList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StatsMenuTest {
    /**
     * Connects the device to the online room, taps the stats entry at (-1.27, -0.3), and waits for
     * Online.reach to return the StatsMenu state.
     */
    static StatsMenu open(Launcher.Device d) {
        OnlineRoomTest.connect(d);
        d.tap(-1.27f, -0.3f);
        return Online.reach(d, StatsMenu.class);
    }

    /**
     * A row counts as green only when its element has a colour set and that colour equals
     * GLColor.GREEN. An element with no colour is never green.
     */
    static boolean green(GLStringList list, int row) {
        float[] c = list.getCoreElement(row).getColor();
        return c != null && new GLColor(c).equals(GLColor.GREEN);
    }

    @Test
    public void rankingsPageThroughReportedPlayersWithOwnRowGreenAndTopThree() throws Exception {
        List<String> out = new ArrayList<>();
        // The server stub lives for the whole try block and is closed when the test ends, whether
        // it passes or fails.
        try (GameServer server = new GameServer(17)) {
            Online.Peer peer = new Online.Peer();
            Launcher.Device d = Online.device(out);
            try {
                // Players Pa to Pl each get one kill on Victim, and player i also gets i wins. Pl
                // (i = 11) ends with 11 wins, Pk with 10 and Pj with 9, which is the top three
                // checked below.
                for (int i = 0; i < 12; i++) {
                    peer.send("REPORT_STAT", "KILL", "P" + (char) ('a' + i), "Victim");
                    for (int w = 0; w < i; w++)
                        peer.send("REPORT_STAT", "WIN", "P" + (char) ('a' + i));
                }
                // Only Pa gets earth, 500 of it, so 500 shows up in Pa's earth cell and nowhere
                // else.
                peer.send("REPORT_STAT", "EARTH", "Pa", "", "500");
                peer.send("GET_TOP3");
                // Asking for the top three straight from the peer proves that the server has
                // processed every report before the menu opens.
                assertEquals("Pl", peer.await(d, "SET_TOP3").argStr(1));

                StatsMenu stats = open(d);
                GLStringList names = Online.get(stats, "names"), indices = Online.get(stats, "indices");
                // There are 14 players: Pa to Pl, Player and Victim. With ten rows per page, the
                // player's own rank of 13 falls on the second page, which holds ranks 11 to 14.
                Online.until(d, "own page", () -> names.size() == 4);
                assertEquals(List.of("Pb", "Pa", "Player", "Victim"), Online.rows(names));
                assertEquals(List.of("11", "12", "13", "14"), Online.rows(indices));
                assertEquals(List.of("125", "35", "0", "0"), Online.rows(Online.get(stats, "scores")));
                assertEquals(List.of("1", "1", "0", "0"), Online.rows(Online.get(stats, "kills")));
                assertEquals(List.of("0", "500", "0", "0"), Online.rows(Online.get(stats, "earth")));
                // Pa's name row is not green, but row 2 (Player) is green in the wins column, so
                // the highlight is applied to the own row in every column.
                assertEquals(List.of(false, true), List.of(green(names, 1), green(Online.get(stats, "wins"), 2)));
                Online.until(d, "top 3", () -> "Pk".equals(Online.text(stats, "award2")));
                assertEquals(List.of("Pl", "Pj"), List.of(Online.text(stats, "award1"), Online.text(stats, "award3")));
                // The last page has no down button.
                assertNull(Online.get(stats, "downButton"));

                // Tapping at y 0.8 pages up to the first page. That page gains a down button,
                // starts with the leader Pl, and has no up button.
                d.tap(-1.567f, 0.8f);
                Online.until(d, "first page", () -> Online.get(stats, "downButton") != null);
                assertEquals("Pl", names.getCoreElement(0).getAsciiString());
                assertNull(Online.get(stats, "upButton"));
                // Tapping at y -0.6 pages back down, and the up button returns.
                d.tap(-1.567f, -0.6f);
                Online.until(d, "own page again", () -> Online.get(stats, "upButton") != null);
                // Back leaves the stats menu for the online menu.
                d.back();
                Online.reach(d, OnlineMenu.class);
            } finally {
                peer.close();
                d.close();
            }
        }
    }

    @Test
    public void statsRowsTakeFieldsInAnyOrderAndKeepOmittedOnes() throws Exception {
        List<String> out = new ArrayList<>();
        try (GameServer server = new GameServer(17)) {
            Launcher.Device d = Online.device(out);
            try {
                StatsMenu stats = open(d);
                GLStringList names = Online.get(stats, "names");
                // A fresh server only knows the connecting player, so the first answer has one
                // row.
                Online.until(d, "first answer", () -> names.size() == 1);
                // The crafted message is pushed into the menu's own connection queue, as if it had
                // come from the server.
                UDTConnection c = Online.get(stats, "serverConnection");
                List<String> m = new ArrayList<>(List.of("SET_STATS"));
                // Ten rows make a full page. Row 4 is named "Player", the device's own name, and
                // the other rows are named Zoe or N1 to N9.
                for (int i = 0; i < 10; i++)
                    m.addAll(i == 0 ? List.of("Player", "Zoe", "Wins", "7", "Index", "20", "Score", "9", "Kills", "3", "Earth", "4")
                            : List.of("Player", i == 4 ? "Player" : "N" + i, "Index", "" + (20 + i)));
                c.PushBackMessage(new ParsedMessage(String.join("\0", m)).Parse());
                // A full page of ten rows brings up a down button.
                Online.until(d, "crafted page", () -> Online.get(stats, "downButton") != null);
                // Zoe was sent Index 20 but shows "21", so a shown index is one more than the sent
                // one. Row 9 sent no scores, yet it shows 9, 7, 3 and 4, the values from row 0.
                assertEquals(List.of("Zoe", "21", "9", "7", "3", "4"), List.of(names.getCoreElement(0).getAsciiString(),
                        ((GLStringList) Online.get(stats, "indices")).getCoreElement(0).getAsciiString(),
                        ((GLStringList) Online.get(stats, "scores")).getCoreElement(9).getAsciiString(),
                        ((GLStringList) Online.get(stats, "wins")).getCoreElement(9).getAsciiString(),
                        ((GLStringList) Online.get(stats, "kills")).getCoreElement(9).getAsciiString(),
                        ((GLStringList) Online.get(stats, "earth")).getCoreElement(9).getAsciiString()));
                // Only row 4 is green, because only its name matches the device's player.
                assertEquals(List.of(false, true, false), List.of(green(names, 3), green(names, 4), green(names, 5)));
                // A page whose first index is 21 is not the first page, so it has an up button.
                assertNotNull(Online.get(stats, "upButton"));

                // A page past the last one comes with no rows: the lists stay empty, with no down button.
                c.PushBackMessage(new ParsedMessage("SET_STATS").Parse());
                // Waiting for the down button to go away confirms that the empty message has been
                // handled before the rows are counted.
                Online.until(d, "empty page", () -> Online.get(stats, "downButton") == null);
                assertEquals(0, names.size());
            } finally {
                d.close();
            }
        }
    }

    @Test
    public void topThreeIsShownOnceAndNotTakenAgain() throws Exception {
        List<String> out = new ArrayList<>();
        try (GameServer server = new GameServer(17)) {
            Launcher.Device d = Online.device(out);
            try {
                StatsMenu stats = open(d);
                // On a fresh server the only player, "Player", holds first place.
                Online.until(d, "top 3", () -> "Player".equals(Online.text(stats, "award1")));
                ((GLString) Online.get(stats, "award1")).SetString("seen");
                // Gives the menu time to overwrite the award if it were going to.
                d.waitFor(300);
                assertEquals("seen", Online.text(stats, "award1"));
            } finally {
                d.close();
            }
        }
    }
}
