/*
 * Tests that a single-player game saved while the player aims, or while in the shop, loads back
 * with the same players, round and, for the aiming state only, the same terrain, sky and tanks.
 * Saving in any other state must be refused. roundTrip puts the game loop into a chosen state,
 * exports under a file name, reads that file back from external storage and imports it. describe,
 * tanks and names turn players and tanks into plain strings, so one list equality compares every
 * field the test cares about. The loaded SavedGame is then rebuilt into a SingleplayerGame or a
 * MultiplayerGame and compared with the game it came from.
 */
package lorrilin.game.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import lorrilin.game.gadgets.IronDome;
import lorrilin.game.gamestate.FireStage;
import lorrilin.game.gamestate.InventoryMenu;
import lorrilin.game.gamestate.LoadGameMenu;
import lorrilin.game.player.EvyaAI;
import lorrilin.game.player.Player;
import lorrilin.game.rules.Item;
import lorrilin.game.weapons.Missile;
import lorrilin.game.world.IronDomeTank;
import lorrilin.game.world.Tank;
import lorrilin.stubs.Launcher;
import lorrilin.system.network.LocalConnection;
import lorrilin.system.engine.MainProgram;
import lorrilin.system.opengl.GLColor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Robolectric runs the Android code on the JVM; the qualifiers fix the simulated screen at 800 by
 * 480 dp in landscape.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SavedGameTest {
    /** Exports in the game loop's current state (frozen so no frame moves the game) and imports. */
    static SavedGame roundTrip(SingleplayerGame game, Object state, String name) throws Exception {
        // The state is changed before Export, and the assertions on sg.state show the save records
        // it; an argument that is not a GameState fails on this cast before any file is written.
        MainProgram.gameLoop.ChangeState((lorrilin.game.gamestate.GameState) state);
        SavedGame.Export(game, name);
        File f = new File(Environment.getExternalStorageDirectory(), "LorriLin/save/" + name);
        // Import gets the whole file as one string, decoded with the platform's default charset.
        return SavedGame.Import(new String(Files.readAllBytes(f.toPath())));
    }

    static List<String> describe(List<Player> players) {
        List<String> d = new ArrayList<>();
        for (Player p : players) {
            List<String> inv = new ArrayList<>();
            for (Item i : p.GetInventory())
                inv.add(i.ExportToString());
            // Money, shield energy, weapon class, inventory and both stat sets share one line per
            // player, so equal lists also mean equal player order.
            d.add(p.GetName() + " " + p.GetColor().getName() + " $" + p.GetMoney() + " " + p.GetShieldEnergy()
                    + " " + p.GetCurrentWeapon().getClass().getName() + " " + inv + " " + p.GetTotalStats().Serialize()
                    + " " + p.GetRoundStats().Serialize() + " ai=" + (p.GetAI() != null));
        }
        return d;
    }

    static List<String> tanks(GameSession game) {
        List<String> d = new ArrayList<>();
        for (Tank t : game.GetTanks())
            d.add(t.GetOwner().GetName() + " " + t.GetPosition().Serialize() + " " + t.GetPower() + " "
                    + Math.round(t.GetRotation().AsDegrees()) + " " + (t instanceof IronDomeTank));
        // Sorting makes the comparison independent of the order GetTanks returns; the rotation is
        // rounded to whole degrees first.
        d.sort(null);
        return d;
    }

    static List<String> names(List<Player> players) {
        List<String> d = new ArrayList<>();
        for (Player p : players)
            d.add(p.GetName());
        return d;
    }

    @Test
    public void roundTripInFireStageAndInTheShopAndRefusalElsewhere() throws Exception {
        // Closed in the finally block, so a failing assertion still releases the device.
        Launcher.Device device = new Launcher.Device("127.0.0.1", "255.0.0.0", s -> {});
        try {
            MainProgram.gameLoop.setFreeze(true);
            Player ann = new Player("Ann", GLColor.RED), bot = new Player("AI 1", GLColor.BLUE);
            SingleplayerGame game = new SingleplayerGame(Arrays.asList(ann, bot), 3);
            bot.AttachAIBrain(new EvyaAI(bot, game));
            // Sets money to 9000 and passes back the player's own stats and weapon, as fund does
            // in SingleplayerGameTest.
            ann.ImportParameters(9000, ann.GetTotalStats(), ann.GetRoundStats(), ann.GetCurrentWeapon(), 0);
            ann.Buy(new IronDome());
            ann.SetWeapon((Missile) ann.GetInventory().get(2));
            ann.GetTotalStats().AddKill();
            ann.GetRoundStats().AddShot();
            // One EndRound before StartRound is why the saves below record round 1 of 3.
            game.EndRound();
            game.StartRound();
            // Snapshot taken before any save, so a change made by exporting would show up as a
            // mismatch.
            List<String> players = describe(game.GetPlayers());

            // Saved in FireStage: terrain, sky, tanks (with the dome) and the turn order come back.
            SavedGame sg = roundTrip(game, new FireStage(game), "fire.mcs");
            assertEquals("FireStage", sg.state);
            assertEquals(3, sg.numOfRounds);
            assertEquals(1, sg.currentRound);
            assertEquals(players, describe(sg.playersOrdered));
            assertArrayEquals(game.GetTerrain().toIntArray(), sg.terrainStream);
            assertEquals(game.GetTerrain().getTerrainType(), sg.terrainType);
            assertEquals(game.GetWorld().getSkyType(), sg.skyType);
            SingleplayerGame resumed = new SingleplayerGame(sg);
            assertEquals(players, describe(resumed.GetPlayers()));
            assertEquals(names(game.GetPlayerQueue()), names(resumed.GetPlayerQueue()));
            assertEquals(tanks(game), tanks(resumed));
            // The last field of each tank line is whether it is an IronDomeTank, so "true" appears
            // only if Ann's dome tank was restored.
            assertTrue(tanks(resumed).toString().contains("true"));
            assertArrayEquals(game.GetTerrain().toIntArray(), resumed.GetTerrain().toIntArray());
            // The earth a shot removes counts from the loaded terrain.
            assertEquals(resumed.GetTerrain().getSize(), resumed.lastTerrainSize);
            assertEquals(1, resumed.GetCurrentRound());

            // Saved in the shop: players, money and round only; the next round starts afresh.
            sg = roundTrip(game, new InventoryMenu(game), "shop.mcs");
            assertEquals("Inventory", sg.state);
            assertNull(sg.terrainStream);
            assertTrue(sg.ownerTankBinds.isEmpty());
            resumed = new SingleplayerGame(sg);
            assertEquals(players, describe(resumed.GetPlayers()));
            resumed.StartRound();
            assertEquals(2, resumed.GetPlayerQueue().size());
            // On the network, a CPU-played leaver who is back as a connection plays again, no bot.
            LocalConnection ann2 = new LocalConnection(), back = new LocalConnection();
            ann2.setName("Ann");
            back.setName("AI 1");
            // back comes first in the vector yet is asserted at index 1, where AI 1 stood in the
            // save.
            MultiplayerGame lan = new MultiplayerGame(new Vector<>(Arrays.asList(back, ann2)), 1, null, "Ann", sg);
            assertEquals(2, lan.GetPlayers().size());
            assertSame(back, lan.GetPlayers().get(1).getConnection());
            assertNull(lan.GetPlayers().get(1).GetAI());

            // Any other state refuses, and leaves a save of the same name as it was.
            File menu = new File(Environment.getExternalStorageDirectory(), "LorriLin/save/menu.mcs");
            // A valid save under the same name gives the bytes the refused export must leave
            // untouched.
            roundTrip(game, new InventoryMenu(game), "menu.mcs");
            byte[] kept = Files.readAllBytes(menu.toPath());
            try {
                roundTrip(game, new LoadGameMenu(), "menu.mcs");
                // AssertionError is an Error, not an Exception, so it passes the catch below and
                // fails the test if no exception was thrown.
                throw new AssertionError("saved in LoadGameMenu");
            } catch (Exception e) {
                assertEquals("Cannot save game in this state!", e.getMessage());
            }
            assertArrayEquals(kept, Files.readAllBytes(menu.toPath()));
            // With no save folder to list, Load Game opens empty.
            for (File f : menu.getParentFile().listFiles())
                f.delete();
            // Deleting the folder works only once it is empty; the plain file left in its place
            // makes File.listFiles return null.
            assertTrue(menu.getParentFile().delete() && menu.getParentFile().createNewFile());
            // The check is only that construction finishes without throwing.
            new LoadGameMenu();
        } finally {
            device.close();
        }
    }
}
