/*
 * Plays saving and loading the way a user does, on a Robolectric device from Launcher that takes
 * taps at screen coordinates, dialog button labels and typed text, and records what it shows in
 * out. Each test starts the activity, reaches a game state through menu taps, and saves with the
 * back dialog's Save Game; it then checks the file under external storage's LorriLin/save folder
 * or reloads it through MainMenu's Load Game. waitState polls the game loop's current state, so
 * every helper that taps into a new screen waits on it before the next input. gameOf and rows read
 * private fields by reflection so a resumed GameSession can be compared field by field with the
 * saved one.
 */
package lorrilin.game.gamestate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import lorrilin.game.game.GameSession;
import lorrilin.game.game.SavedGame;
import lorrilin.game.player.Player;
import lorrilin.stubs.Launcher;
import lorrilin.system.engine.MainProgram;
import lorrilin.system.opengl.GLStringList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Save Game, autosave and the Load Game menu, played from MainMenu as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SaveLoadTest {
    /**
     * Screen positions of the Next button in the setup screens and of the fire control in
     * FireStage; the Skirmish tests in the other file tap Next at ASP - 0.8, which is 0.867 on
     * this 800 by 480 screen.
     */
    static final float NEXT_X = 0.867f, NEXT_Y = -0.62f, FIRE_X = -1.367f, FIRE_Y = 0.8f;

    /**
     * Lines the device reports, such as "DIALOG <text>"; each test passes out::add to its Device
     * and asserts on these lines.
     */
    final List<String> out = new ArrayList<>();

    /**
     * Maps a save name to its file, so save("duel") is LorriLin/save/duel.mcs under external
     * storage; the extension is not part of the name shown in LoadGameMenu.
     */
    static File save(String name) {
        return new File(Environment.getExternalStorageDirectory(), "LorriLin/save/" + name + ".mcs");
    }

    static SavedGame read(String name) throws Exception {
        // Reads the whole file with the default charset and parses it with SavedGame.Import; the
        // tests check its state tag and currentPlayerQueue.
        return SavedGame.Import(new String(Files.readAllBytes(save(name).toPath())));
    }

    /** Steps until the state is a new one of this type (not the given old one). */
    static <T> T waitState(Launcher.Device device, Class<T> type, Object old) {
        // The 20 second deadline only ends the loop; if the state never came, the assertEquals
        // below fails instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        Object s;
        // Keeps stepping while the state has the wrong type or is still the old object, so passing
        // the current FireStage waits for the next turn's FireStage rather than returning at once.
        while ((!type.isInstance(s = MainProgram.gameLoop.getState()) || s == old) && System.currentTimeMillis() < end)
            device.step();
        device.waitFor(100);
        // Requires the exact class, so a subclass of type that satisfied isInstance above still
        // fails here.
        assertEquals(type, MainProgram.gameLoop.getState().getClass());
        return type.cast(MainProgram.gameLoop.getState());
    }

    static GameSession gameOf(GameState stage) throws Exception {
        // getDeclaredField searches only the stage's own runtime class, so a game field declared
        // on a superclass throws NoSuchFieldException.
        Field f = stage.getClass().getDeclaredField("game");
        f.setAccessible(true);
        return (GameSession) f.get(stage);
    }

    static List<String> rows() throws Exception {
        Field f = LoadGameMenu.class.getDeclaredField("gamesList");
        f.setAccessible(true);
        // Reading the field from the current state only works while LoadGameMenu is showing; any
        // other state makes Field.get throw IllegalArgumentException.
        GLStringList list = (GLStringList) f.get(MainProgram.gameLoop.getState());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.size(); i++)
            rows.add(list.getCoreElement(i).getAsciiString());
        return rows;
    }

    /** Taps the row of this saved game in LoadGameMenu's list. */
    static void select(Launcher.Device device, String name) throws Exception {
        // The first row is at y 0.34 and each later one 0.12 lower, so the row at index 2 is
        // tapped at 0.10; a name not listed gives index -1 and a tap at 0.46, above the list.
        device.tap(-0.9f, 0.34f - 0.12f * rows().indexOf(name));
    }

    static List<String> players(GameSession game) {
        List<String> d = new ArrayList<>();
        for (Player p : game.GetPlayers())
            d.add(p.GetName() + " $" + p.GetMoney());
        return d;
    }

    /** MainMenu "Hot-Seat" with two humans, no bots and the given rounds; waits for FireStage. */
    FireStage startHotSeat(Launcher.Device device, int rounds) {
        openSkirmish(device);
        // Taps the rounds control 5 - rounds times from its starting count, so rounds = 2 gives
        // three taps and rounds = 5 none.
        for (int r = 5; r > rounds; r--)
            device.tap(0.3f, 0.25f);
        device.tap(0.6f, 0f);
        device.tap(0.3f, -0.25f);
        device.tap(NEXT_X, NEXT_Y);
        device.waitFor(800);
        device.tap(NEXT_X, NEXT_Y);
        device.waitFor(800);
        device.tap(0f, 0.1f);
        // The typed name goes into the field opened by the tap at (0, 0.1); the tap at (0, 0.7)
        // then adds that player before the final Next.
        device.keys("Bob");
        device.tap(0f, 0.7f);
        device.tap(NEXT_X, NEXT_Y);
        // A null old value accepts the first FireStage that appears.
        return waitState(device, FireStage.class, null);
    }

    static void openSkirmish(Launcher.Device device) {
        // Answers the dialog shown at startup with OK before MainMenu is awaited.
        device.dialog("OK");
        waitState(device, MainMenu.class, null);
        device.tap(-1f, -0.3f);
        waitState(device, Skirmish.class, null);
    }

    /** The back key's dialog: Save Game under this name. */
    static void saveAs(Launcher.Device device, String name) {
        device.back();
        device.dialog("Save Game");
        // Replaces the name the dialog fills in by default, which the first test shows to be a
        // date string.
        device.text(name);
        device.dialog("Save");
    }

    /** From the game's back dialog: Quit Game, then MainMenu's "Load Game". */
    static void quitToLoadGameMenu(Launcher.Device device) {
        device.back();
        device.dialog("Quit Game");
        // Quit Game returns to MainMenu, whose Load Game button then opens the list.
        waitState(device, MainMenu.class, null);
        openLoadGameMenu(device);
    }

    static void openLoadGameMenu(Launcher.Device device) {
        // Load Game sits at x 1, opposite Hot-Seat at x -1 on the same row.
        device.tap(1f, -0.3f);
        waitState(device, LoadGameMenu.class, null);
    }

    @Test
    public void saveGameFromBackDialogWritesTheFile() throws Exception {
        Launcher.Device device = new Launcher.Device("127.0.0.1", "255.0.0.0", out::add);
        try {
            startHotSeat(device, 5);
            device.back();
            device.dialog("Save Game");
            // The dialog's first EditText holds the default save name; the file is then read back
            // under exactly that text.
            EditText name = Launcher.views(device.dialog().getWindow().getDecorView(), EditText.class).get(0);
            String date = name.getText().toString();
            assertTrue(date, date.contains("" + Calendar.getInstance().get(Calendar.YEAR)));
            device.dialog("Save");
            // A game saved while a turn waits for its shot carries the state tag "FireStage".
            assertEquals("FireStage", read(date).state);
        } finally {
            device.close();
        }
    }

    @Test
    public void aSaveThatTheGameMovedPastIsRefusedAndSaysWhy() throws Exception {
        Launcher.Device device = new Launcher.Device("127.0.0.1", "255.0.0.0", out::add);
        try {
            // Ann against one bot: on the bot's turn the save dialog stays open while it fires.
            MainProgram.currentActivity.getPreferences(0).edit().putString("NAME", "Ann").commit();
            openSkirmish(device);
            device.tap(NEXT_X, NEXT_Y);
            device.waitFor(800);
            device.tap(NEXT_X, NEXT_Y);
            // Ann fires if she goes first; then the bot's turn starts.
            long end = System.currentTimeMillis() + 20000;
            boolean fired = false;
            Object s;
            // Stops once a FireStage belongs to a player with an AI, that is the bot's turn, or
            // when 20 seconds pass.
            while (!((s = MainProgram.gameLoop.getState()) instanceof FireStage
                    && gameOf((FireStage) s).GetCurrentPlayer().GetAI() != null) && System.currentTimeMillis() < end) {
                // fired makes sure only one shot is taken, on the first FireStage seen, whichever
                // player it belongs to.
                if (s instanceof FireStage && !fired) {
                    device.waitFor(100);
                    device.tap(FIRE_X, FIRE_Y);
                    fired = true;
                }
                device.step();
            }
            device.back();
            device.dialog("Save Game");
            // While the dialog is open the bot's shot moves the game into PhysicsStage, so the
            // name and Save below are entered in a state that cannot be saved.
            waitState(device, PhysicsStage.class, null);
            device.text("late");
            device.dialog("Save");
            // The whole of out serves as the failure message, so a different dialog text shows in
            // the report.
            assertTrue(out.toString(), out.contains("DIALOG Failed to save game.\nCannot save game in this state!"));
            assertFalse(save("late").exists());
        } finally {
            device.close();
        }
    }

    @Test
    public void autosaveIsWrittenOnEachTurnsFirstFrame() throws Exception {
        Launcher.Device device = new Launcher.Device("127.0.0.1", "255.0.0.0", out::add);
        try {
            FireStage stage = startHotSeat(device, 5);
            GameSession game = gameOf(stage);
            // Position of the player to move in GetPlayers order; currentPlayerQueue[0] in the
            // autosave holds this same index.
            int first = game.GetPlayers().indexOf(game.GetCurrentPlayer());
            assertEquals(first, read("autosave").currentPlayerQueue[0]);
            device.tap(FIRE_X, FIRE_Y);
            // Passing the first stage as old waits for the next turn's FireStage.
            waitState(device, FireStage.class, stage);
            // With two players the other one's index is 1 - first, so the autosave was rewritten
            // when that turn began.
            assertEquals(1 - first, read("autosave").currentPlayerQueue[0]);
        } finally {
            device.close();
        }
    }

    @Test
    public void startHotSeatResumesTheSavedGame() throws Exception {
        Launcher.Device device = new Launcher.Device("127.0.0.1", "255.0.0.0", out::add);
        try {
            GameSession saved = gameOf(startHotSeat(device, 5));
            saveAs(device, "duel");
            quitToLoadGameMenu(device);
            select(device, "duel");
            // (0.2, -0.1) is LoadGameMenu's load button; the last test taps it with nothing
            // selected.
            device.tap(0.2f, -0.1f);
            GameSession game = gameOf(waitState(device, FireStage.class, null));
            // The resumed session is a new object, so everything below compares values rather than
            // identity.
            assertNotSame(saved, game);
            assertEquals(players(saved), players(game));
            assertEquals(saved.GetCurrentRound(), game.GetCurrentRound());
            assertEquals(saved.GetCurrentPlayer().GetName(), game.GetCurrentPlayer().GetName());
            assertArrayEquals(saved.GetTerrain().toIntArray(), game.GetTerrain().toIntArray());
        } finally {
            device.close();
        }
    }

    @Test
    public void deleteAndRenameShowInTheList() throws Exception {
        Launcher.Device device = new Launcher.Device("127.0.0.1", "255.0.0.0", out::add);
        try {
            save("a").getParentFile().mkdirs();
            // Empty files are enough for the list, which shows each file by its name without the
            // extension.
            Files.write(save("a").toPath(), new byte[0]);
            Files.write(save("b").toPath(), new byte[0]);
            device.dialog("OK");
            waitState(device, MainMenu.class, null);
            openLoadGameMenu(device);
            assertTrue(rows().containsAll(Arrays.asList("a", "b")));
            select(device, "a");
            // (0, 0.4) deletes the selected save, removing both its row and its file.
            device.tap(0f, 0.4f);
            assertFalse(rows().contains("a") || save("a").exists());
            assertTrue(rows().contains("b"));
            select(device, "b");
            // (0, 0.2) renames the selected save: the new name is typed into its dialog and
            // confirmed with OK.
            device.tap(0f, 0.2f);
            device.text("c");
            device.dialog("OK");
            assertFalse(rows().contains("b"));
            assertTrue(rows().contains("c") && save("c").exists());
        } finally {
            device.close();
        }
    }

    /** Leaves the current player's tank alone on the field and fires: the round ends. */
    static void endRound(Launcher.Device device, GameSession game) {
        // Removing every other player's tank from the session leaves one tank on the field, so the
        // shot below ends the round.
        for (Player p : game.GetPlayers())
            if (p != game.GetCurrentPlayer())
                game.GetTanks().remove(p.GetTank());
        device.tap(FIRE_X, FIRE_Y);
        waitState(device, RoundStatsMenu.class, null);
    }

    @Test
    public void savesInFireStageRoundStatsAndTheShopResumeThereAndPlayToTheEnd() throws Exception {
        Launcher.Device device = new Launcher.Device("127.0.0.1", "255.0.0.0", out::add);
        try {
            // Two rounds: ending the round twice leads through the shop to FinalStatsMenu at the
            // end of this test.
            startHotSeat(device, 2);
            saveAs(device, "last");
            quitToLoadGameMenu(device);
            select(device, "last");
            device.tap(0.2f, -0.1f);
            endRound(device, gameOf(waitState(device, FireStage.class, null)));
            saveAs(device, "stats");
            assertEquals("RoundStats", read("stats").state);
            quitToLoadGameMenu(device);
            select(device, "stats");
            device.tap(0.2f, -0.1f);
            GameSession game = gameOf(waitState(device, RoundStatsMenu.class, null));
            List<String> paid = new ArrayList<>();
            for (Player p : game.GetPlayers())
                paid.add(p.GetName() + " $" + (p.GetMoney() + p.CalculateIncome()));
            // (1.267, -0.6) is the continue button on both RoundStatsMenu and InventoryMenu.
            device.tap(1.267f, -0.6f);
            waitState(device, InventoryMenu.class, null);
            assertEquals(paid, players(game));
            assertEquals(1, game.GetCurrentRound());
            saveAs(device, "shop");
            assertEquals("Inventory", read("shop").state);
            quitToLoadGameMenu(device);
            select(device, "shop");
            device.tap(0.2f, -0.1f);
            Object shop = null;
            // Each of the two humans gets an InventoryMenu of its own; passing the previous one as
            // old waits for the next, and Yes confirms leaving the shop.
            for (int human = 0; human < 2; human++) {
                shop = waitState(device, InventoryMenu.class, shop);
                device.tap(1.267f, -0.6f);
                device.dialog("Yes");
            }
            endRound(device, gameOf(waitState(device, FireStage.class, null)));
            device.tap(1.267f, -0.6f);
            waitState(device, FinalStatsMenu.class, null);
        } finally {
            device.close();
        }
    }

    @Test
    public void loadGameMenuRefusesNoSelectionAndDamagedFiles() throws Exception {
        Launcher.Device device = new Launcher.Device("127.0.0.1", "255.0.0.0", out::add);
        try {
            save("x").getParentFile().mkdirs();
            // NUL-separated text that SavedGame cannot parse; together with the empty file it
            // covers two ways a load can fail.
            Files.write(save("garbage").toPath(), "not\0a\0saved\0game".getBytes());
            Files.write(save("empty").toPath(), new byte[0]);
            device.dialog("OK");
            waitState(device, MainMenu.class, null);
            openLoadGameMenu(device);
            // Load, delete and rename each report "Please select a saved game!" when no row is
            // selected, which is why three such dialogs are expected.
            device.tap(0.2f, -0.1f);
            device.tap(0f, 0.4f);
            device.tap(0f, 0.2f);
            assertEquals(3, Collections.frequency(out, "DIALOG Please select a saved game!"));
            for (String name : new String[] {"garbage", "empty"}) {
                select(device, name);
                device.tap(0.2f, -0.1f);
                // Gives each failed load time to show its dialog before the next row is selected.
                device.waitFor(300);
            }
            assertEquals(2, Collections.frequency(out, "DIALOG Failed to load game"));
            // A failed load leaves LoadGameMenu in place instead of leaving the menu.
            assertEquals(LoadGameMenu.class, MainProgram.gameLoop.getState().getClass());
            // (1.397, -0.65) is LoadGameMenu's back button, which returns to MainMenu.
            device.tap(1.397f, -0.65f);
            waitState(device, MainMenu.class, null);
        } finally {
            device.close();
        }
    }
}
