/*
 * Tests NotificationService with a local GameServer stub. The first test pauses the game in the
 * host menu and has a second client join, which posts notification 2048; resuming removes it.
 * After the device is closed and no activity is left, the service's polling thread is woken with
 * its sleep intervals set to zero, and it must post a global notification about open rooms and
 * write alert_time.sc. The second test starts the service directly against an empty timestamp file
 * and expects a notification. Both tests change static fields of NotificationService and
 * MainProgram, so each one resets what it relies on first and restores the sleep intervals in
 * finally.
 */
package lorrilin.system.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import lorrilin.game.gamestate.OnlineHostMenu;
import lorrilin.stubs.Launcher;
import lorrilin.stubs.server.GameServer;
import lorrilin.system.network.UDTConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class NotificationServiceTest {
    /**
     * Steps the device until done returns true, and throws an AssertionError naming what after 20
     * seconds.
     */
    private static void until(Launcher.Device d, String what, java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean())
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            else
                d.step();
    }

    /**
     * Concatenating with "" turns a missing extra into the text "null", so an assertion fails on
     * the value instead of throwing.
     */
    private static String text(Notification n, String key) {
        return "" + n.extras.getCharSequence(key);
    }

    @Test
    public void roomJoinWhilePausedAndOpenRoomsWhileNoActivityRunsNotify() throws Exception {
        List<String> out = new ArrayList<>();
        // The test starts with no global notification and no timestamp file, so the file checked
        // at the end must have been written by this run.
        NotificationService.globalNotification = null;
        new File(Environment.getExternalStorageDirectory(), "LorriLin/settings/alert_time.sc").delete();
        try (GameServer server = new GameServer(17)) {
            Launcher.Device d = new Launcher.Device("127.0.0.1", "255.0.0.0", out::add);
            UDTConnection bob = null;
            try {
                // The dialog is dismissed with OK, and the taps that follow lead to the host menu
                // awaited below.
                d.dialog("OK");
                d.tap(0f, -0.3f);
                d.waitFor(2500);
                d.tap(1f, -0.15f);
                until(d, "host menu", () -> MainProgram.gameLoop.getState() instanceof OnlineHostMenu);
                d.waitFor(300);
                // Pausing the device must set MainProgram.paused before the join arrives, so the
                // join is handled while paused.
                d.pause();
                assertTrue(MainProgram.paused);

                // A second client runs on its own thread and connects to the server address on
                // port 28001.
                bob = new UDTConnection(new java.net.DatagramSocket(),
                        new java.net.InetSocketAddress(java.net.InetAddress.getByName("mortarserver.example"), 28001));
                new Thread(bob).start();
                // The client first joins as Player, then asks to join the room as Bob.
                bob.send("JOIN\0Player");
                bob.send("REQUEST_JOIN\0Bob\0" + 42);
                NotificationManager nm = (NotificationManager) MainProgram.currentActivity
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                // Notification 2048 is posted from the join and may arrive only after several
                // device steps.
                until(d, "room notification", () -> shadowOf(nm).getNotification(2048) != null);
                Notification room = shadowOf(nm).getNotification(2048);
                // Title and text are joined with " / " so a single assertion checks both.
                assertEquals("1 player joined your room / Bob", text(room, Notification.EXTRA_TITLE)
                        + " / " + text(room, Notification.EXTRA_TEXT));
                // Resuming removes the room notification and leaves no global notification behind.
                d.resume();
                assertNull(shadowOf(nm).getNotification(2048));
                assertNull(NotificationService.globalNotification);
            } finally {
                d.close(); // the game loop ends, and with it the activity: now the service polls
            }
            // Closing the device must also have cleared the current activity. Without an activity,
            // the service takes the path for an app that is not running.
            assertNull(MainProgram.currentActivity);
            // With both sleep intervals at zero, the service loop polls again without waiting. The
            // finally block puts them back to 1 because the fields are static and other tests
            // would otherwise see zero.
            NotificationService.SLEEP_APP_NOT_RUNNING_MINUTES = 0;
            NotificationService.SLEEP_DEFAULT_MINUTES = 0;
            try {
                // Interrupts any thread that is running NotificationService$LifeLoop, which cuts
                // short the sleep it started under the old intervals.
                for (Thread t : Thread.getAllStackTraces().keySet())
                    for (StackTraceElement e : t.getStackTrace())
                        if (e.getClassName().endsWith("NotificationService$LifeLoop"))
                            t.interrupt();
                // Waits up to ten seconds for the service to post its notification.
                long end = System.currentTimeMillis() + 10000;
                while (NotificationService.globalNotification == null && System.currentTimeMillis() < end)
                    Thread.sleep(10);
            } finally {
                NotificationService.SLEEP_APP_NOT_RUNNING_MINUTES = 1;
                NotificationService.SLEEP_DEFAULT_MINUTES = 1;
                if (bob != null)
                    bob.shutDown();
            }
            Notification all = NotificationService.globalNotification;
            assertNotNull(all);
            assertEquals("Come join the online deathmatch!", text(all, Notification.EXTRA_TITLE));
            // The text must match "N+ players and M+ public rooms" with M at least 1, which is
            // satisfied by the room that is still open on the server.
            assertTrue(text(all, Notification.EXTRA_TEXT), text(all, Notification.EXTRA_TEXT)
                    .matches("\\d+\\+ players and [1-9]\\d*\\+ public rooms"));
            // Posting the notification also writes the timestamp file.
            assertTrue(new File(Environment.getExternalStorageDirectory(), "LorriLin/settings/alert_time.sc").exists());
        }
    }

    /** A timestamp file left empty by a failed write holds no time: the next poll with open rooms notifies. */
    @Test
    public void anEmptyTimestampFileLetsTheServiceNotify() throws Exception {
        // The file is created empty, the activity is cleared so the service sees no running app,
        // and both sleep intervals are set to zero.
        NotificationService.globalNotification = null;
        File f = new File(Environment.getExternalStorageDirectory(), "LorriLin/settings/alert_time.sc");
        f.getParentFile().mkdirs();
        new FileOutputStream(f).close();
        MainProgram.currentActivity = null;
        NotificationService.SLEEP_APP_NOT_RUNNING_MINUTES = 0;
        NotificationService.SLEEP_DEFAULT_MINUTES = 0;
        try (GameServer server = new GameServer(17)) {
            // A separate host advertises a room and makes it public, so the service's poll finds
            // an open public room.
            UDTConnection host = new UDTConnection(new DatagramSocket(),
                    new InetSocketAddress(InetAddress.getByName("mortarserver.example"), 28001));
            new Thread(host).start();
            host.send("ADVERTISE\0Room");
            host.send("MAKE_PUBLIC\0true");
            // Robolectric creates the service and delivers one start command, which begins its
            // polling.
            ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class)
                    .create().startCommand(0, 1);
            // Waits up to ten seconds for a notification.
            long end = System.currentTimeMillis() + 10000;
            while (NotificationService.globalNotification == null && System.currentTimeMillis() < end)
                Thread.sleep(10);
            // The service and the host are stopped before the assertion, so neither is left
            // running when it fails.
            service.destroy();
            host.shutDown();
            assertNotNull(NotificationService.globalNotification);
        } finally {
            // The static intervals are restored whatever the outcome.
            NotificationService.SLEEP_APP_NOT_RUNNING_MINUTES = 1;
            NotificationService.SLEEP_DEFAULT_MINUTES = 1;
        }
    }
}
