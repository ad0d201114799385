/*
 * Launches the game on a simulated device and checks that the game loop starts in MainMenu. It
 * then taps the hot-seat entry, checks that the loop reaches Skirmish, and fails if any logged
 * line mentions an error or a crash.
 */
package lorrilin.system.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;

import lorrilin.game.gamestate.MainMenu;
import lorrilin.game.gamestate.Skirmish;
import lorrilin.stubs.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class MainProgramTest {
    @Test
    public void startReachesMainMenuAndHotSeatOpensSkirmish() throws Exception {
        List<String> out = new ArrayList<>();
        // Each line the device logs is collected in out for the final check.
        Launcher.Device device = new Launcher.Device("127.0.0.1", "255.0.0.0", out::add);
        try {
            device.waitFor(500);
            assertEquals(MainMenu.class, MainProgram.gameLoop.getState().getClass());
            // The tap at (-1, -0.3) should lead from the main menu to Skirmish.
            device.tap(-1f, -0.3f);
            device.waitFor(1500);
            assertEquals(Skirmish.class, MainProgram.gameLoop.getState().getClass());
            // Checking every logged line lets a logged error fail the test even when the state
            // class is right.
            for (String line : out)
                assertFalse(line, line.contains("Error") || line.contains("crash"));
        } finally {
            device.close();
        }
    }
}
