/*
 * Drives the launcher, hosted by Robolectric, through a hot-seat game by simulating taps, touch
 * gestures and dialog answers. It then checks both the game loop's current state object and the
 * SingleplayerGame, which is read out of that state by reflection. Every test begins on the
 * Skirmish setup screen that start() reaches from the main menu. From there the tests walk through
 * player and round settings, name entry, firing, round statistics, the shop and final statistics.
 * The until helper keeps stepping the device until a condition holds, and fails after 20 seconds
 * with all captured output. The FireStageListener zoom and pan values are static, so they are
 * reset before each test.
 */
package lorrilin.game.gamestate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import lorrilin.game.game.SingleplayerGame;
import lorrilin.game.player.EvyaAI;
import lorrilin.game.player.Player;
import lorrilin.game.rules.Item;
import lorrilin.game.weapons.Missile;
import lorrilin.game.world.FireStageListener;
import lorrilin.game.world.Tank;
import lorrilin.stubs.Launcher;
import lorrilin.system.engine.MainProgram;
import lorrilin.system.opengl.GLString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The hot-seat game played from the launcher's start: MainMenu "Hot-Seat", taps and frames. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class HotSeatTest {
    private static final float ASP = 800f / 480f;
    /**
     * Position of the Next button on the setup screens, about (0.867, -0.62); its mirror (-NEXT_X,
     * NEXT_Y) is tapped as Back.
     */
    private static final float NEXT_X = ASP - 0.8f, NEXT_Y = -0.62f;
    /**
     * Receives every line the device reports; lastDialog reads its newest entry and until prints
     * all of it when it times out.
     */
    private final List<String> out = new ArrayList<>();
    private Launcher.Device device;

    @Before
    public void start() throws Exception {
        // These fields are static and outlive a test, so they are reset here; the later checks
        // ZOOM_VALUE > 1 and MOVE_X > 0 then reflect only the current test's gestures.
        FireStageListener.ZOOM_VALUE = 1;
        FireStageListener.MOVE_X = FireStageListener.MOVE_Y = 0;
        // Starts the launcher with out::add as the sink for its output lines.
        device = new Launcher.Device("127.0.0.1", "255.0.0.0", out::add);
        device.dialog("OK");
        // Taps the Hot-Seat entry of the main menu once the opening OK dialog is dismissed.
        device.tap(-1f, -0.3f);
        until(() -> state() instanceof Skirmish);
    }

    /**
     * Runs after every test, whether it passed or failed, so each test gets a new device.
     */
    @After
    public void stop() throws Exception {
        device.close();
    }

    @Test
    public void setupBuildsTheGameAndOpensFireStage() throws Exception {
        Skirmish s = (Skirmish) state();
        device.tap(0.3f, 0.25f);                // rounds 5 -> 4
        device.tap(0.6f, -0.25f);               // bots 1 -> 2
        assertEquals(4, s.numRounds);
        assertEquals(2, s.numComputers);
        // Stores a name before the name screen opens; the assertion after next() shows the field
        // is prefilled from this preference.
        MainProgram.currentActivity.getPreferences(Activity.MODE_PRIVATE).edit().putString("NAME", "Ann").commit();
        next();
        assertEquals("Ann", ((lorrilin.system.opengl.GLTextField) field(s, "playerNameField")).getText());
        // An empty name is rejected with a dialog, and the state stays the same Skirmish object.
        typeName("");
        device.tap(NEXT_X, NEXT_Y);
        assertEquals("DIALOG Please enter a name!", lastDialog());
        device.dialog("OK");
        assertSame(s, state());
        typeName("Bo");
        device.tap(NEXT_X, NEXT_Y);
        // Either stage is accepted, because the loop may already have moved past FireStage when
        // the condition is checked.
        until(() -> state() instanceof FireStage || state() instanceof PhysicsStage);

        SingleplayerGame game = game();
        assertEquals(4, game.GetNumOfRounds());
        // Three players: one human plus the two bots set above.
        assertEquals(3, game.GetPlayers().size());
        assertEquals("Bo", game.GetPlayers().get(0).GetName());
        assertEquals("Bo", MainProgram.currentActivity.getPreferences(Activity.MODE_PRIVATE).getString("NAME", null));
        // Bots are named "AI 1" and "AI 2" by their index and use EvyaAI.
        for (int i = 1; i <= 2; i++) {
            Player bot = game.GetPlayers().get(i);
            assertEquals("AI " + i, bot.GetName());
            assertTrue(bot.GetAI() instanceof EvyaAI);
        }
        for (Player p : game.GetPlayers())
            assertEquals(1000, p.GetTank().GetPower());
        // CPU players aim and fire by themselves; the human fires when it is their turn.
        until(() -> {
            if (state() instanceof FireStage && !game.GetCurrentPlayer().IsAIPlayer())
                device.tap(-ASP + 0.3f, 0.8f);
            return game.GetPlayers().get(1).GetRoundStats().GetShotsMade() > 0;
        });
    }

    @Test
    public void skirmishArrowsWrapWithinTheCap() {
        Skirmish s = (Skirmish) state();
        for (int i = 0; i < 6; i++)
            device.tap(0.6f, -0.25f);           // bots 1 -> 7 beside one human
        assertEquals(7, s.numComputers);
        // From 7 bots with one human, one step up wraps around to 1 rather than 0.
        device.tap(0.6f, -0.25f);
        assertEquals(1, s.numComputers);        // one human needs a bot
        device.tap(0.3f, -0.25f);
        assertEquals(7, s.numComputers);
        device.tap(0.3f, -0.25f);
        assertEquals(6, s.numComputers);
        // Humans 1 -> 2 gives 2 + 6 = 8 players; the second tap would give 3 + 6 = 9, which is
        // over 8, so the count wraps to 1.
        device.tap(0.6f, 0f);
        device.tap(0.6f, 0f);
        assertEquals(1, s.numPlayers);          // 3 humans and 6 bots pass 8: wraps to 1
        for (int i = 0; i < 4; i++)
            device.tap(0.3f, -0.25f);           // bots 6 -> 2
        for (int i = 0; i < 4; i++)
            device.tap(0.6f, 0f);               // humans 1 -> 5
        // 5 humans + 3 bots reach the cap of 8.
        device.tap(0.6f, -0.25f);               // bots 3: 8 players
        assertEquals(3, s.numComputers);
        device.tap(0.6f, -0.25f);
        assertEquals(0, s.numComputers);        // wraps to the fewest, not past the cap
        // Stepping down from 0 wraps to the highest count that fits: 8 - 5 = 3.
        device.tap(0.3f, -0.25f);
        assertEquals(3, s.numComputers);
        device.tap(0.3f, 0.25f);
        assertEquals(4, s.numRounds);
        // From 4 the rounds go 3, 2, 1 and then wrap to 25.
        for (int i = 0; i < 4; i++)
            device.tap(0.3f, 0.25f);
        assertEquals(25, s.numRounds);
        device.tap(0.6f, 0.25f);
        assertEquals(1, s.numRounds);
        for (int i = 0; i < 3; i++)
            device.tap(0.3f, -0.25f);           // bots 3 -> 0 beside 5 humans
        for (int i = 0; i < 4; i++)
            device.tap(0.6f, 0f);               // humans 5 -> 8, then past the cap
        assertEquals(2, s.numPlayers);          // with no bots it wraps to two humans, not one
        device.tap(-NEXT_X, NEXT_Y);            // Back
        until(() -> state() instanceof MainMenu);
    }

    @Test
    public void aFiredShotCarvesTerrainDamagesAndPassesTheTurn() throws Exception {
        device.tap(0.6f, 0f);                   // humans 1 -> 2
        device.tap(0.3f, -0.25f);               // bots 1 -> 0
        next();
        next();                                 // the first human keeps the saved name
        typeName("Bo");
        device.tap(NEXT_X, NEXT_Y);
        until(() -> state() instanceof FireStage);
        FireStage fire = (FireStage) state();
        SingleplayerGame game = game();
        Player shooter = game.GetCurrentPlayer(), other = game.GetPlayerQueue().get(1);
        Tank tank = shooter.GetTank();
        // +1 when the tank sits left of terrain x 240; this sign mirrors the wheel, handle and
        // weapon button positions below.
        float side = tank.GetPosition().TerrainX() < 240 ? 1 : -1;
        // The starting angle is kept so the wheel drag can be checked as a change of 9 degrees,
        // capped at 180.
        int angle = (int) tank.GetRotation().AsDegrees();

        // Pause holds the game under PauseMenu; resuming returns to it. Back and Cancel stay.
        device.pause();
        // Lets the pause take effect before the state is checked.
        device.waitFor(100);
        assertTrue(state() instanceof PauseMenu);
        device.resume();
        assertSame(fire, state());
        device.back();
        // Back opens the in-game menu dialog, and Cancel returns to the same FireStage.
        assertEquals("DIALOG In-game Menu:", lastDialog());
        device.dialog("Cancel");
        assertSame(fire, state());

        // Pinch zoom, then pan the zoomed world.
        pinch(300, 500);
        assertTrue(FireStageListener.ZOOM_VALUE > 1);
        device.touch(MotionEvent.ACTION_DOWN, 0f, 0.3f);
        device.touch(MotionEvent.ACTION_MOVE, 0.3f, 0.3f);
        device.touch(MotionEvent.ACTION_UP, 0.3f, 0.3f);
        // A rightward drag on the zoomed world pans it to a positive MOVE_X.
        assertTrue(FireStageListener.MOVE_X > 0);

        // The wheel turns the angle; the handle dragged to the bottom sets force 0.
        float wx = side * (ASP - 0.8f), wy = -0.6f;
        // Starts the drag 0.2 to the right of the wheel centre and moves it up by 0.2.
        device.touch(MotionEvent.ACTION_DOWN, wx + 0.2f, wy);
        device.touch(MotionEvent.ACTION_MOVE, wx, wy + 0.2f);
        device.touch(MotionEvent.ACTION_UP, wx, wy + 0.2f);
        assertEquals(Math.min(180, angle + 9), (int) tank.GetRotation().AsDegrees());
        // A cancelled touch, or a lift once the state has moved on, releases the wheel and handle.
        device.touch(MotionEvent.ACTION_DOWN, wx + 0.2f, wy);
        device.touch(MotionEvent.ACTION_CANCEL, wx + 0.2f, wy);
        assertNull(MainProgram.glSurfaceView.getGUILock());
        float hx = side * (ASP - 0.3f), hy = fire.getPowerSlidePos();
        device.touch(MotionEvent.ACTION_DOWN, hx, hy);
        // Pauses the loop while the handle is held; the later lift must still leave no GUI lock.
        MainProgram.gameLoop.onPause();
        device.touch(MotionEvent.ACTION_UP, hx, hy);
        assertNull(MainProgram.glSurfaceView.getGUILock());
        device.pause();
        device.resume();
        assertSame(fire, state());
        device.touch(MotionEvent.ACTION_DOWN, hx, hy);
        // Dragging the handle 0.9 down takes it to the bottom of the slide.
        device.touch(MotionEvent.ACTION_MOVE, hx, hy - 0.9f);
        device.touch(MotionEvent.ACTION_UP, hx, hy - 0.9f);
        assertEquals(0, tank.GetForce());
        // With power at 600, dragging the handle to the top yields force 600, not a higher value.
        tank.SetPower(600);
        device.touch(MotionEvent.ACTION_DOWN, hx, -0.7f);
        device.touch(MotionEvent.ACTION_MOVE, hx, 0.2f);
        device.touch(MotionEvent.ACTION_UP, hx, 0.2f);
        assertEquals(600, tank.GetForce());   // capped at the tank's health
        device.touch(MotionEvent.ACTION_DOWN, hx, 0.15f);
        device.touch(MotionEvent.ACTION_MOVE, hx, -0.75f);
        device.touch(MotionEvent.ACTION_UP, hx, -0.75f);
        assertEquals(0, tank.GetForce());

        // The weapon button lists Mortar, Rocket, Missile, Evasion Kit; row 2 picks the Missile.
        device.tap(-side * (ASP - 0.25f), -0.7f);
        // Row 2 sits at y = 0.33 - 0.28 = 0.05.
        device.tap(0f, 0.33f - 0.14f * 2);
        assertTrue(shooter.GetCurrentWeapon() instanceof Missile);

        // Terrain size before the shot; it must shrink once the missile hits.
        int terrainBefore = game.GetTerrain().getSize();
        device.tap(-ASP + 0.3f, 0.8f);
        // Firing switches straight to PhysicsStage, and control comes back to a FireStage when the
        // shot ends.
        assertTrue(state() instanceof PhysicsStage);
        until(() -> state() instanceof FireStage);
        assertTrue(game.GetTerrain().getSize() < terrainBefore);
        assertTrue(tank.GetPower() < 600);
        // One Missile is left after firing.
        assertEquals(1, shooter.GetItemByClass(Missile.class).get(0).GetCount());
        // The turn passes to the second player in the queue.
        assertSame(other, game.GetCurrentPlayer());
    }

    @Test
    public void roundEndPaysIncomeOpensTheShopAndStartsTheNextRound() throws Exception {
        device.tap(0.3f, 0.25f);
        device.tap(0.3f, 0.25f);                // rounds 5 -> 3
        next();
        // The name screen keeps the saved name.
        device.tap(NEXT_X, NEXT_Y);
        until(() -> state() instanceof FireStage && !game().GetCurrentPlayer().IsAIPlayer());
        SingleplayerGame game = game();
        Player human = game.GetPlayers().get(0), bot = game.GetPlayers().get(1);
        Object firstTerrain = game.GetTerrain();
        human.GetTank().SetPower(1);            // the shot below ends the round
        human.GetTank().SetForce(0);
        device.tap(-ASP + 0.3f, 0.8f);
        until(() -> state() instanceof RoundStatsMenu);
        // The human's own shot leaves the bot as the winner of the round.
        assertSame(bot, game.GetLastRoundWinner());
        int humanIncome = human.CalculateIncome(), botIncome = bot.CalculateIncome();
        assertEquals(5900, humanIncome);        // 6000 less 100 for the suicide
        // Continue button on the round statistics screen.
        device.tap(ASP - 0.4f, -0.6f);
        until(() -> state() instanceof InventoryMenu);
        InventoryMenu shop = (InventoryMenu) state();
        // The money shown in the shop equals the income just calculated.
        assertEquals(humanIncome, human.GetMoney());
        assertEquals("Round 2 of 3", ((GLString) field(shop, "round")).getAsciiString());

        device.tap(-0.66f, 0.48f - 0.08f);      // Missile, 2 for 200
        // Buying 2 Missiles costs 200 and raises the count from 2 to 4.
        device.tap(-0.7f, -0.5f);
        assertEquals(humanIncome - 200, human.GetMoney());
        assertEquals(4, human.GetItemByClass(Missile.class).get(0).GetCount());
        device.tap(0.34f, 0.48f - 0.08f * 2);   // inventory row 2: the Missile
        // Selling one Missile returns 50: income - 200 + 50 = income - 150, leaving 3.
        device.tap(0.3f, -0.5f);
        assertEquals(humanIncome - 150, human.GetMoney());
        assertEquals(3, human.GetItemByClass(Missile.class).get(0).GetCount());
        device.tap(-ASP + 0.15f, 0.85f);        // "?"
        assertTrue(state() instanceof ItemInfo);
        // Waits just over a second on the item info screen before the tap that returns to the
        // shop.
        device.waitFor(1050);
        device.tap(0f, 0f);
        assertSame(shop, state());

        device.tap(ASP - 0.4f, -0.6f);          // Continue with money left asks first
        assertTrue(lastDialog().startsWith("DIALOG You still have " + human.GetMoney() + "$"));
        device.dialog("Yes");
        until(() -> state() instanceof FireStage || state() instanceof PhysicsStage);
        // The label read "Round 2 of 3" while the round index here is 1, so the index counts from
        // 0.
        assertEquals(1, game.GetCurrentRound());
        // A new round gets a new terrain object.
        assertNotSame(firstTerrain, game.GetTerrain());
        assertTrue(bot.GetMoney() < 600);       // the bot shopped
        assertNotEquals(0, botIncome);
        until(() -> state() instanceof FireStage && !game.GetCurrentPlayer().IsAIPlayer());
        // Back during a human turn opens the menu, and "Quit Game" ends at MainMenu.
        device.back();
        device.dialog("Quit Game");
        until(() -> state() instanceof MainMenu);
    }

    @Test
    public void theLastRoundEndsInFinalStatsThenMainMenu() throws Exception {
        for (int i = 0; i < 4; i++)
            device.tap(0.3f, 0.25f);            // rounds 5 -> 1
        next();
        device.tap(NEXT_X, NEXT_Y);
        until(() -> state() instanceof FireStage && !game().GetCurrentPlayer().IsAIPlayer());
        SingleplayerGame game = game();
        // Power 1 and force 0 make the human's shot end the only round.
        game.GetCurrentPlayer().GetTank().SetPower(1);
        game.GetCurrentPlayer().GetTank().SetForce(0);
        device.tap(-ASP + 0.3f, 0.8f);
        until(() -> state() instanceof RoundStatsMenu);
        // Back on the statistics screen opens a dialog; Cancel keeps the screen so that Continue
        // can be tapped.
        device.back();
        device.dialog("Cancel");
        // After the last round, Continue leads to FinalStatsMenu instead of the shop.
        device.tap(ASP - 0.4f, -0.6f);
        until(() -> state() instanceof FinalStatsMenu);
        assertEquals("AI 1", ((GLString) field(state(), "winner")).getAsciiString());
        // The total earned matches the 5900 income of the single round.
        assertEquals(5900, game.GetPlayers().get(0).GetTotalStats().GetTotalEarned());
        device.tap(0f, -0.65f);
        until(() -> state() instanceof MainMenu);
    }

    private Object state() {
        // The live state of the game loop; its type tells which screen is active.
        return MainProgram.gameLoop.getState();
    }

    private SingleplayerGame game() {
        // Reads the private "game" field from the current state or one of its superclasses; field
        // fails if none declares it.
        return (SingleplayerGame) field(state(), "game");
    }

    private void next() {
        // The name screen is also a Skirmish state, so the wait passes as soon as the loop is back
        // in any Skirmish.
        device.tap(NEXT_X, NEXT_Y);
        until(() -> state() instanceof Skirmish);
    }

    /** Clears the name field with the game's keyboard, types name and closes the keyboard. */
    private void typeName(String name) {
        // Tapping the name field opens the game's keyboard.
        device.tap(0f, 0.1f);
        // Eight DEL presses clear a name of up to eight characters.
        for (int i = 0; i < 8; i++)
            device.tap(1.5f, -0.7f);            // DEL
        device.keys(name);
        device.tap(1.4f, -0.92f);               // ENTER
    }

    private String lastDialog() {
        // device.dialog() with no answer adds the open dialog's text to out, and that text is then
        // the newest entry.
        device.dialog();
        return out.get(out.size() - 1);
    }

    /**
     * from and to are pixel distances between two fingers; going from 300 to 500 spreads them
     * apart.
     */
    private void pinch(float from, float to) {
        // A first finger goes down before the two-pointer moves.
        device.touch(MotionEvent.ACTION_DOWN, -0.6f, 0.17f);
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
        }
        for (float d : new float[] {from, to}) {
            MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[2];
            for (int i = 0; i < 2; i++) {
                c[i] = new MotionEvent.PointerCoords();
                // Both pointers sit symmetrically around x = 400; for d = 300 they are at 250 and
                // 550, both at y = 200.
                c[i].x = 400 + (i == 0 ? -d : d) / 2;
                c[i].y = 200;
            }
            // Two-pointer MOVE events share one timestamp t, and each is recycled once the view
            // has handled it.
            MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2, props, c, 0, 0, 1, 1, 0, 0, 0, 0);
            MainProgram.glSurfaceView.onTouchEvent(e);
            e.recycle();
        }
        device.touch(MotionEvent.ACTION_UP, 0f, 0.3f);
    }

    private void until(BooleanSupplier condition) {
        // The deadline is wall-clock time; each loop step advances the device, and on timeout the
        // assertion message holds every captured line.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue(out.toString(), System.currentTimeMillis() < end);
            device.step();
        }
    }

    private static Object field(Object o, String name) {
        // getDeclaredField sees only a class's own fields, so the walk climbs the superclasses
        // until it finds the name.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look further up
            } catch (IllegalAccessException e) {
                // An inaccessible field fails the test instead of being skipped.
                throw new AssertionError(e);
            }
        // Reached only when no class in the hierarchy declares the field.
        throw new AssertionError("no field " + name);
    }
}
