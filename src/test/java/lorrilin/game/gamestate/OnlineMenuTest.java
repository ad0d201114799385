/*
 * Checks the Online menu against GameServer. It covers the states from Resolving to Connected, the
 * MOTD, the public room list and storing the player name. It also checks the refusal dialogs from
 * servers at versions 16 and 18, and the failure dialog when no server is running, each of which
 * returns to MainMenu.
 */
package lorrilin.game.gamestate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import lorrilin.stubs.Launcher;
import lorrilin.stubs.server.GameServer;
import lorrilin.system.engine.MainProgram;
import lorrilin.system.opengl.GLStringList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class OnlineMenuTest {
    @Test
    public void onlineConnectsShowsMotdListsRoomsKeepsNameAndGoesBack() throws Exception {
        List<String> out = new ArrayList<>();
        try (GameServer server = new GameServer(17)) {
            Launcher.Device d = Online.device(out);
            Online.Peer peer = new Online.Peer();
            try {
                d.tap(0f, -0.3f);
                OnlineMenu menu = Online.reach(d, OnlineMenu.class);
                // Read right after the menu is reached, before any reply, so the first state is
                // Resolving.
                assertEquals("Resolving", Online.text(menu, "state"));
                Online.until(d, "Connected", () -> "Connected".equals(Online.text(menu, "state")));
                // MOTD is a static field of OnlineMenu, so it is read through the class, then
                // through its "text" field.
                String motd = Online.get(Online.get(OnlineMenu.class, "MOTD"), "text");
                assertTrue(motd, motd.startsWith("Stand-in server: "));

                peer.send("HELLO");
                // The room appears in the list only after MAKE_PUBLIC.
                peer.send("ADVERTISE", "Zed");
                peer.await(d, "ADVERTISED");
                peer.send("MAKE_PUBLIC", "true");
                GLStringList rooms = Online.get(menu, "gamesList");
                Online.until(d, "room Zed listed", () -> Online.rows(rooms).equals(List.of("Zed")));

                // Typing appends to the default name "Player", and the result is saved to the NAME
                // preference.
                Online.type(d, 1.19f, 0.5f, "x");
                assertEquals("Playerx", MainProgram.currentActivity
                        .getPreferences(Activity.MODE_PRIVATE).getString("NAME", null));
                d.back();
                Online.reach(d, MainMenu.class);
            } finally {
                peer.close();
                d.close();
            }
        }
    }

    @Test
    public void otherVersionsAskForUpdatesAndNoServerFailsBackToMainMenu() throws Exception {
        List<String> out = new ArrayList<>();
        Launcher.Device d = Online.device(out);
        try {
            // The app's protocol version is 17. An older server gives "The server is being
            // updated", a newer one "You need to update". Each server closes before the next
            // starts.
            for (int version : new int[] {16, 18}) {
                try (GameServer server = new GameServer(version)) {
                    d.tap(0f, -0.3f);
                    Online.reach(d, OnlineMenu.class);
                    Online.ok(d, version < 17 ? "The server is being updated" : "You need to update");
                    Online.reach(d, MainMenu.class);
                }
            }
            // No server is running here, so the menu passes through Connecting and then fails.
            d.tap(0f, -0.3f);
            OnlineMenu menu = Online.reach(d, OnlineMenu.class);
            Online.until(d, "Connecting", () -> "Connecting".equals(Online.text(menu, "state")));
            Online.ok(d, "Conneciton Failed!");
            Online.reach(d, MainMenu.class);
        } finally {
            d.close();
        }
    }
}
