/*
 * Checks the main menu's settings and other buttons on a Robolectric device, starting the activity
 * afresh for each run. start resets the static fields the game keeps across activities by
 * reflection, so closing a device and calling start again plays a restart within one test. The
 * checks read Robolectric's MediaPlayer and SoundPool shadows, files written under external
 * storage, the device's output lines and private menu fields. await steps the device until a
 * condition holds, and the taps use coordinates scaled by the screen's aspect ratio.
 */
package lorrilin.game.gamestate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Environment;
import android.view.MotionEvent;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import lorrilin.game.world.TerrainRenderer;
import lorrilin.game.world.TracerRenderer;
import lorrilin.stubs.Launcher;
import lorrilin.system.R;
import lorrilin.system.engine.GameLoop;
import lorrilin.system.engine.MainProgram;
import lorrilin.system.engine.UI;
import lorrilin.system.opengl.GLImage;
import lorrilin.system.opengl.GLRButton;
import lorrilin.system.sound.Music;
import lorrilin.system.sound.Sound;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

/** The settings buttons, Exit, Facebook, VeteranMenu and TutorialMenu, played from the start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SettingsMenusTest {
    /**
     * Aspect ratio of the 800 by 480 screen; buttons near the left edge are tapped at -ASP plus an
     * offset, and Next at ASP - 0.8, which is 0.867.
     */
    static final float ASP = 800f / 480f;
    /**
     * A copy-on-write list lets the test iterate out while lines are added from another thread.
     */
    final List<String> out = new CopyOnWriteArrayList<>();

    static Object field(Object o, String name) throws Exception {
        // A Class argument reads a static field of that class through a null receiver; any other
        // object reads an instance field of its runtime class.
        Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o instanceof Class ? null : o);
    }

    static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // The null receiver means only static fields can be set.
        f.set(null, value);
    }

    /** Starts the activity as a new process would: the statics the game keeps are fresh. */
    Launcher.Device start() throws Exception {
        set(UI.class, "listeners", null);
        // listenerStack is public and is cleared directly; the private fields go through set.
        UI.listenerStack = null;
        set(Music.class, "music", null);
        set(Music.class, "swapResId", 0);
        set(MainProgram.class, "isNotifying", false);
        // Clears the dialogs recorded by the previous device, so the dialog calls on the new
        // device only reach dialogs this start opened.
        ShadowDialog.reset();
        // Lets the assertions after a restart see only the new start's output.
        out.clear();
        return new Launcher.Device("127.0.0.1", "255.0.0.0", out::add);
    }

    static GameState state() {
        return MainProgram.gameLoop.getState();
    }

    /** The resting image of a menu's button (a GLRButton or a Music/Sound/NotificationButton). */
    static GLImage look(String button) throws Exception {
        Object b = field(state(), button);
        // Music, Sound and Notification buttons wrap a GLRButton in their button field; getL is
        // its resting image, whose resource id shows whether the setting is on.
        return ((GLRButton) (b instanceof GLRButton ? b : field(b, "button"))).getImages().getL();
    }

    static void await(Launcher.Device d, BooleanSupplier done) {
        // The 10 second deadline only ends the loop; the assertTrue below then fails if the
        // condition never held.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end)
            d.step();
        assertTrue(done.getAsBoolean());
    }

    static int source(MediaPlayer p) {
        return ((ShadowMediaPlayer) Shadow.extract(p)).getSourceResId();
    }

    static boolean playing(MediaPlayer p) {
        // Only the STARTED state counts, so a paused or stopped player is not playing.
        return ((ShadowMediaPlayer) Shadow.extract(p)).getState() == ShadowMediaPlayer.State.STARTED;
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), path).toPath()));
    }

    @Test
    public void musicSoundAndTracersToggleAndOutliveARestart() throws Exception {
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        // Records each MediaPlayer as it is created, so the newest is always the last element.
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
        Launcher.Device d = start();
        try {
            // No player exists before the music button is tapped.
            assertTrue(players.isEmpty());
            assertTrue(Sound.isSound() && MainProgram.tracers);
            // The first tap on the music button creates and starts the menu track, the second
            // pauses it and the third turns it back on; the taps at -ASP + 0.3 and -ASP + 0.5 then
            // turn sound and tracers off.
            d.tap(-ASP + 0.1f, -0.9f);
            assertEquals(1, players.size());
            assertEquals(R.raw.st1, source(players.get(0)));
            assertTrue(playing(players.get(0)));
            d.tap(-ASP + 0.1f, -0.9f);
            assertFalse(playing(players.get(0)));
            d.tap(-ASP + 0.1f, -0.9f);
            d.tap(-ASP + 0.3f, -0.9f);
            d.tap(-ASP + 0.5f, -0.9f);
            assertFalse(Sound.isSound() || MainProgram.tracers);

            d.close();
            // Closing the device stops every player it created.
            assertFalse(players.stream().anyMatch(SettingsMenusTest::playing));
            d = start();
            // After the restart the newest player is again the menu track, started because music
            // stayed on.
            MediaPlayer menu = players.get(players.size() - 1);
            assertEquals(R.raw.st1, source(menu));
            assertTrue(playing(menu));
            // Music is on but sound is off, so the track plays at zero volume.
            assertEquals(0f, ((ShadowMediaPlayer) Shadow.extract(menu)).getLeftVolume(), 0f); // muted with sound off
            assertFalse(Sound.isSound() || MainProgram.tracers);
            // button2pressed marks a setting that is on and button2 one that is off.
            assertEquals(R.drawable.button2pressed, look("musicButton").getResourceId());
            assertEquals(R.drawable.button2, look("soundButton").getResourceId());
            assertEquals(R.drawable.button2, look("tracerButton").getResourceId());

            // effects play at zero volume while sound is off
            ShadowSoundPool pool = Shadow.extract((SoundPool) field(Sound.class, "soundPool"));
            // Loads the click sound into the pool and marks it loaded, then clearPlayed drops this
            // playback so only the taps below are counted.
            Sound.playSound(R.raw.button);
            pool.notifyResourceLoaded(R.raw.button, true);
            pool.clearPlayed();
            // The first tap clicks at volume 0 while sound is still off and turns it on; the
            // second clicks at volume 1 and turns it off again, giving [0, 1].
            d.tap(-ASP + 0.3f, -0.9f);
            d.tap(-ASP + 0.3f, -0.9f);
            List<Float> volumes = new ArrayList<>();
            pool.getResourcePlaybacks(R.raw.button).forEach(p -> volumes.add(p.leftVolume));
            assertEquals(Arrays.asList(0f, 1f), volumes);

            // a hot-seat game: a game track, and the world draws no trails
            d.tap(-1f, -0.3f);
            await(d, () -> state() instanceof Skirmish);
            d.tap(ASP - 0.8f, -0.62f);
            d.waitFor(500);
            d.tap(0f, 0.1f);
            d.keys("BOB");
            d.tap(0f, 0.6f);
            d.tap(ASP - 0.8f, -0.62f);
            await(d, () -> state() instanceof FireStage);
            List<Integer> games = Arrays.asList(R.raw.st2, R.raw.st3, R.raw.st4);
            // the track is created and started on the game's thread
            await(d, () -> games.contains(source(players.get(players.size() - 1)))
                    && playing(players.get(players.size() - 1)));
            // The menu track stops once a game track plays.
            assertFalse(playing(menu));
            d.waitFor(200);
            // The terrain sets up its frame buffer, but with tracers off the tracer renderer does
            // not.
            assertTrue(TerrainRenderer.FBOset);
            assertFalse(TracerRenderer.FBOset);
        } finally {
            d.close();
        }
    }

    @Test
    public void notificationSwitchWarningAndOneTimeNotification() throws Exception {
        Launcher.Device d = start();
        try {
            // The first start shows the notifications warning and starts the notification service.
            assertTrue(out.contains("DIALOG Game invitations & notifications can be switched ON/OFF"
                    + " via the button on the top left of the menu screens."));
            assertTrue(out.contains("SERVICE start NotificationService"));
            // "Do not show this again" keeps the warning from showing after the restart below.
            d.dialog("Do not show this again");
            d.dialog("OK");
            // The top-left notification button turns notifications off, writes "0" to alerts.sc
            // and stops the service.
            d.tap(-ASP + 0.15f, 0.85f);
            assertEquals("0", read("LorriLin/settings/alerts.sc"));
            assertTrue(out.contains("SERVICE stop NotificationService"));
            // The notification keyed ONCE shows on the next step and is suppressed with "Do not
            // show this again".
            MainProgram.OneTimeNotification("ONCE", "Only once");
            d.step();
            assertTrue(out.contains("DIALOG Only once"));
            d.dialog("Do not show this again");
            d.dialog("OK");

            d.close();
            d = start();
            // After the restart neither the warning nor the ONCE notification shows, the service
            // stays off and the button's top image is warning2.
            assertFalse(out.toString(), out.stream().anyMatch(l -> l.startsWith("DIALOG")));
            assertFalse(out.contains("SERVICE start NotificationService"));
            assertEquals(R.drawable.warning2, ((GLRButton) field(field(state(), "notificationButton"), "button"))
                    .getTopImage().getResourceId());
            MainProgram.OneTimeNotification("ONCE", "Only once");
            d.waitFor(100);
            assertFalse(out.stream().anyMatch(l -> l.startsWith("DIALOG")));
            // Tapping again turns notifications on, writing "1" and starting the service.
            d.tap(-ASP + 0.15f, 0.85f);
            assertEquals("1", read("LorriLin/settings/alerts.sc"));
            assertTrue(out.contains("SERVICE start NotificationService"));
        } finally {
            d.close();
        }
    }

    @Test
    public void exitAndBackEndTheGame() throws Exception {
        // The Exit button and the back key are each checked in turn, against the same expected
        // end.
        for (boolean exit : new boolean[]{true, false}) {
            Launcher.Device d = start();
            try {
                // The thread is saved before exiting because gameLoop is cleared once the game
                // ends; join waits up to 5 seconds for it.
                Thread loop = MainProgram.gameLoopThread;
                if (exit)
                    d.tap(1f, -0.55f);
                else
                    d.back();
                loop.join(5000);
                d.step();
                assertNull(MainProgram.gameLoop);
                assertTrue(d.activity.isFinishing());
                assertTrue(out.contains("FINISHED"));
            } finally {
                d.close();
            }
        }
    }

    @Test
    public void facebookOpensTheAppWhenInstalledElseTheWebPage() throws Exception {
        Launcher.Device d = start();
        try {
            // Without the app installed the tap opens the web page; once the shadow package
            // manager lists the app's package, the same tap opens a link the app handles.
            d.tap(0f, -0.55f);
            assertTrue(out.contains("ACTIVITY android.intent.action.VIEW https://www.facebook.com/examplestudio"));
            PackageInfo fb = new PackageInfo();
            fb.packageName = "com.facebook.katana";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(fb);
            d.tap(0f, -0.55f);
            assertTrue(out.contains("ACTIVITY android.intent.action.VIEW fb://page/100000000000000"));
        } finally {
            d.close();
        }
    }

    @Test
    public void veteranMenuShowsItsTextAfterFourSecondsThenMainMenu() throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), "LorriLin/other/initial.mc");
        f.getParentFile().mkdirs();
        // An older value in initial.mc opens VeteranMenu, which rewrites the file with the value
        // asserted below.
        Files.write(f.toPath(), "v1.2,12".getBytes());
        Launcher.Device d = start();
        try {
            assertTrue(state() instanceof VeteranMenu);
            assertEquals("v1.4.3,17", read("LorriLin/other/initial.mc"));
            GLImage bg = (GLImage) field(state(), "mainMenuImage");
            // The mask color stays null until the text appears.
            assertNull(bg.getMaskColor());
            await(d, () -> bg.getMaskColor() != null);  // with the text, four seconds after the menu began
            d.tap(0f, -0.8f);
            await(d, () -> state() instanceof MainMenu);
        } finally {
            d.close();
        }
    }

    static void swipe(Launcher.Device d, float dx) {
        // Slides from -dx/2 through 0 to dx/2; dx = -1.5 moves from 0.75 to -0.75, a swipe to the
        // left.
        d.touch(MotionEvent.ACTION_DOWN, -dx / 2, 0);
        d.touch(MotionEvent.ACTION_MOVE, 0, 0);
        d.touch(MotionEvent.ACTION_MOVE, dx / 2, 0);
        d.touch(MotionEvent.ACTION_UP, dx / 2, 0);
    }

    @Test
    public void tutorialSwipesThroughItsPagesToMainMenu() throws Exception {
        Launcher.Device d = start();
        try {
            // Holding stateLock keeps the loop from switching states at the same moment; the
            // current menu's listeners are dropped before TutorialMenu replaces it.
            synchronized (GameLoop.stateLock) {
                MainProgram.glSurfaceView.ClearListeners();
                MainProgram.gameLoop.ChangeState(new TutorialMenu());
            }
            // Left swipes go forward and the right swipe goes back from page 3 to 2; the last left
            // swipe on page 3 leaves for MainMenu.
            int[] pages = {R.drawable.tutorial1, R.drawable.tutorial2, R.drawable.tutorial3, R.drawable.tutorial2,
                    R.drawable.tutorial3};
            float[] swipes = {-1.5f, -1.5f, 1.5f, -1.5f, -1.5f};
            for (int i = 0; i < pages.length; i++) {
                // Copied into a local because the lambda below needs an effectively final value.
                int page = pages[i];
                await(d, () -> state() instanceof TutorialMenu && ((TutorialMenu) state()).img == page);
                swipe(d, swipes[i]);
            }
            await(d, () -> state() instanceof MainMenu);
        } finally {
            d.close();
        }
    }
}
