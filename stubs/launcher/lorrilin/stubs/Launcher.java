// Stand-in for the Android device that hosts the game: it builds the real MainProgram activity
// under Robolectric at a landscape phone size, plays the GL thread with GLStandIn, and feeds the
// device's input from a short script. Run it as the README says; it is not part of the test run.
package lorrilin.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.microedition.khronos.opengles.GL11;

import lorrilin.system.engine.MainProgram;
import lorrilin.system.engine.NotificationService;
import lorrilin.system.engine.UI;
import lorrilin.system.network.Listener;
import lorrilin.system.network.UDTConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class Launcher {
    /** One device: the activity, its GL stand-in and what has been printed of it. */
    public static class Device {
        public final ActivityController<MainProgram> controller;
        public final MainProgram activity;
        private final GL11 gl = GLStandIn.create();
        private final Consumer<String> out;
        private Object lastState;
        private Dialog lastDialog;
        private boolean finished;
        private final List<ServiceController<NotificationService>> services = new ArrayList<>();
        private long lastStep = System.currentTimeMillis();

        /** Starts the activity with the given WiFi address (a.b.c.d) and netmask. */
        public Device(String wifi, String netmask, Consumer<String> out) throws Exception {
            this.out = out;
            setWifi(wifi, netmask);
            // Tracks last an hour: Robolectric restarts a looping track that ends ever more often.
            ShadowMediaPlayer.setMediaInfoProvider(
                    (DataSource source) -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
            controller = Robolectric.buildActivity(MainProgram.class).setup();
            activity = controller.get();
            startServices();
            UI ui = MainProgram.glSurfaceView;
            ui.renderer.onSurfaceCreated(gl, null);
            ui.renderer.onSurfaceChanged(gl, ui.getWidth(), ui.getHeight());
            long end = System.currentTimeMillis() + 15000;
            while (MainProgram.gameLoop != null && MainProgram.gameLoop.getState() == null
                    && System.currentTimeMillis() < end)
                step();
            step();
        }

        private static void setWifi(String wifi, String netmask) throws Exception {
            WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.WIFI_SERVICE);
            byte[] a = InetAddress.getByName(wifi).getAddress();
            byte[] m = InetAddress.getByName(netmask).getAddress();
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setInetAddress(InetAddress.getByAddress(a));
            shadowOf(wm).setConnectionInfo(info);
            DhcpInfo dhcp = new DhcpInfo();
            dhcp.ipAddress = littleEndian(a);
            dhcp.netmask = littleEndian(m);
            shadowOf(wm).setDhcpInfo(dhcp);
        }

        private static int littleEndian(byte[] b) {
            return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
        }

        /** Android starts and stops the services that the activity asks for. */
        private void startServices() {
            Intent i;
            while ((i = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
                out.accept("SERVICE start " + i.getComponent().getClassName().replaceAll(".*\\.", ""));
                if (NotificationService.class.getName().equals(i.getComponent().getClassName()))
                    services.add(Robolectric.buildService(NotificationService.class, i).create().startCommand(0, 1));
            }
            while ((i = shadowOf(activity.getApplication()).getNextStoppedService()) != null) {
                out.accept("SERVICE stop " + i.getComponent().getClassName().replaceAll(".*\\.", ""));
                services.forEach(ServiceController::destroy);
                services.clear();
            }
        }

        /** Runs the main looper's tasks, draws a frame when asked and reports what changed. */
        public void step() {
            long now = System.currentTimeMillis();
            ShadowLooper.idleMainLooper(Math.max(0, now - lastStep), TimeUnit.MILLISECONDS);
            lastStep = now;
            if (UI.needRendering && UI.loaded)
                MainProgram.glSurfaceView.renderer.onDrawFrame(gl);
            Object state = MainProgram.gameLoop == null ? null : MainProgram.gameLoop.getState();
            if (state != null && state != lastState && state.getClass() != classOf(lastState))
                out.accept("STATE " + state.getClass().getSimpleName());
            if (state != null)
                lastState = state;
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d != lastDialog) {
                lastDialog = d;
                out.accept("DIALOG " + messageOf(d));
            }
            startServices();
            Intent started;
            while ((started = shadowOf(activity.getApplication()).getNextStartedActivity()) != null)
                out.accept("ACTIVITY " + started.getAction() + " " + started.getData());
            if (activity.isFinishing() && !finished) {
                finished = true;
                out.accept("FINISHED");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        private static Class<?> classOf(Object o) {
            return o == null ? null : o.getClass();
        }

        /** Lets the device run for ms milliseconds. */
        public void waitFor(long ms) {
            long end = System.currentTimeMillis() + ms;
            do
                step();
            while (System.currentTimeMillis() < end);
        }

        /** Lets the device run until its state's class or its newest dialog shows text (2 min at most). */
        public void await(String text) {
            long end = System.currentTimeMillis() + 120000;
            while (System.currentTimeMillis() < end && !(String.valueOf(classOf(lastState)).endsWith("." + text)
                    || lastDialog != null && lastDialog.isShowing() && messageOf(lastDialog).contains(text)))
                step();
        }

        /** Touches down and up at a GL point, as UI maps pixels to GL coordinates. */
        public void tap(float glX, float glY) {
            touch(MotionEvent.ACTION_DOWN, glX, glY);
            waitFor(30);
            touch(MotionEvent.ACTION_UP, glX, glY);
            waitFor(30);
        }

        public void touch(int action, float glX, float glY) {
            UI ui = MainProgram.glSurfaceView;
            float w = ui.getWidth(), h = ui.getHeight(), asp = ui.getAspectRatio();
            long t = SystemClock.uptimeMillis();
            MotionEvent e = MotionEvent.obtain(t, t, action, (glX / asp + 1) / 2 * w, (1 - glY) / 2 * h, 0);
            ui.onTouchEvent(e);
            e.recycle();
        }

        /** Presses hardware keys: letters, digits and spaces of text. */
        public void keys(String text) {
            for (char c : text.toUpperCase().toCharArray()) {
                int code = c == ' ' ? KeyEvent.KEYCODE_SPACE : KeyEvent.keyCodeFromString("KEYCODE_" + c);
                MainProgram.glSurfaceView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                MainProgram.glSurfaceView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                waitFor(20);
            }
        }

        /** The newest dialog still showing, waiting up to 5 s for one to appear. */
        public Dialog dialog() {
            long end = System.currentTimeMillis() + 5000;
            Dialog d;
            while (((d = ShadowDialog.getLatestDialog()) == null || !d.isShowing())
                    && System.currentTimeMillis() < end)
                step();
            return d;
        }

        /** Presses the button with this label on the newest dialog. */
        public void dialog(String label) {
            Dialog d = dialog();
            Button b = null;
            long end = System.currentTimeMillis() + 5000;
            while (b == null && System.currentTimeMillis() < end) {
                for (Button each : views(d.getWindow().getDecorView(), Button.class))
                    if (each.isShown() && label.contentEquals(each.getText()))
                        b = each;
                if (b == null)
                    step();
            }
            if (b == null)
                throw new IllegalStateException("no button " + label + " on " + messageOf(d));
            b.performClick();
            waitFor(50);
        }

        /** Types into the newest dialog's text box. */
        public void text(String s) {
            views(dialog().getWindow().getDecorView(), EditText.class).get(0).setText(s);
            step();
        }

        public void back() {
            activity.onBackPressed();
            waitFor(50);
        }

        public void pause() {
            controller.pause();
            waitFor(50);
        }

        public void resume() {
            controller.resume();
            waitFor(50);
        }

        /**
         * Ends the game loop, as Exit does, and waits for its thread; then, as the end of the
         * device's process would, drops the main thread's queue and stops the network threads
         * that the game left running.
         */
        public void close() throws Exception {
            Thread t = MainProgram.gameLoopThread;
            if (MainProgram.gameLoop != null)
                MainProgram.gameLoop.Terminate();
            if (t != null)
                t.join(5000);
            // The process ends with the loop: what the game or its network threads posted for the
            // activity meanwhile, such as a dialog, is dropped rather than run without it.
            shadowOf(Looper.getMainLooper().getQueue()).reset();
            Field target = Thread.class.getDeclaredField("target");
            target.setAccessible(true);
            for (Thread each : Thread.getAllStackTraces().keySet()) {
                Object r = target.get(each);
                if (r instanceof UDTConnection)
                    ((UDTConnection) r).shutDown();
                else if (r instanceof Listener)
                    ((Listener) r).shutDown();
            }
        }

        /** Runs one script line. */
        public void run(String line) {
            String[] w = line.trim().split("\\s+", 2);
            String arg = w.length > 1 ? w[1] : "";
            switch (w[0]) {
                case "tap":
                    String[] xy = arg.split("\\s+");
                    tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
                    break;
                case "drag":
                    String[] d = arg.split("\\s+");
                    for (int i = 0; i < 3; i++) { // down at the first point, move and up at the second
                        touch(new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}[i],
                                Float.parseFloat(d[i == 0 ? 0 : 2]), Float.parseFloat(d[i == 0 ? 1 : 3]));
                        waitFor(30);
                    }
                    break;
                case "keys": keys(arg); break;
                case "back": back(); break;
                case "pause": pause(); break;
                case "resume": resume(); break;
                case "dialog": dialog(arg); break;
                case "text": text(arg); break;
                case "wait": waitFor(Long.parseLong(arg)); break;
                case "await": await(arg); break;
                case "": break;
                default: throw new IllegalArgumentException("unknown command: " + line);
            }
        }
    }

    public static String messageOf(Dialog d) {
        if (d instanceof AlertDialog) {
            CharSequence m = shadowOf((AlertDialog) d).getMessage();
            if (m != null)
                return m.toString();
        }
        List<TextView> texts = views(d.getWindow().getDecorView(), TextView.class);
        return texts.isEmpty() ? "" : texts.get(texts.size() - 1).getText().toString();
    }

    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    @Test
    public void run() throws Exception {
        Device device = new Device(System.getProperty("wifi", "127.0.0.1"),
                System.getProperty("netmask", "255.0.0.0"), System.out::println);
        String script = System.getProperty("script", "");
        if (script.trim().isEmpty())
            device.waitFor(3000);
        for (String line : script.split("[;\n]")) {
            System.out.println("> " + line.trim());
            device.run(line);
        }
    }
}
