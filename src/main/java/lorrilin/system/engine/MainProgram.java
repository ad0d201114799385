/*
 * Android activity that hosts the game and also serves as a static hub for the rest of the
 * program. onCreate builds a full-screen layout of the GL view with a bottom-centred ad banner and
 * starts the GameLoop thread only if none exists in the process yet. It also applies the sound and
 * tracer preferences and starts or stops NotificationService. Static helpers post dialogs,
 * notifications and banner changes to the UI thread through currentActivity, so the game thread
 * can call them, but an activity must exist. Small files on external storage hold the version
 * marker and the notifications switch.
 */
package lorrilin.system.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import lorrilin.system.R;
import lorrilin.system.sound.Music;
import lorrilin.system.sound.Sound;

public class MainProgram extends Activity {

    /**
     * Written after the comma in initial.mc, where isVeteran compares it against 12.
     */
    public static final int NETCODE_VERSION = 17;
    public static final String VERSION_STRING = "v1.4.3";

    /**
     * Created anew in each onCreate; the banner helpers act on the most recent one.
     */
    public static AdView adView;
    public static final boolean smartRender=true;
    /**
     * Replaced on every onCreate; other classes reach the GL view and its aspect ratio through
     * this field.
     */
    public static UI glSurfaceView=null;
    /**
     * Set in onCreate; GameLoop.run sets it to null when the loop ends.
     */
    public static Activity currentActivity=null;
    /**
     * Survives activity recreation while the process lives; null tells onCreate to build and start
     * a new loop.
     */
    public static GameLoop gameLoop = null;
    /**
     * When false, the banner is hidden in onCreate and showBanner and hideBanner do nothing.
     */
    public static boolean ads=true;
    /**
     * Read by World.Draw to decide whether tracer trails are drawn; loaded from the TRACERS
     * preference.
     */
    public static boolean tracers=true;
    /**
     * Mirrors the alerts.sc file and decides whether NotificationService is started or stopped.
     */
    public static boolean notifications =true;
    /**
     * True from the end of onPause until the next onResume.
     */
    public static boolean paused=false;
    /**
     * Holds the last notification posted by notification(). onResume cancels the room notification
     * while this is set, and nothing here resets it to null.
     */
    public static Notification roomNotification=null;
    /**
     * Fixed ids make each new notification replace the previous one of its kind and let onResume
     * cancel them by id.
     */
    final static int room_notification_id=2048;
    final static int global_notification_id=2049;
    /**
     * Allows only one pending OneTimeNotification dialog; calls made while one is pending are
     * dropped, not queued.
     */
    static boolean isNotifying=false;

    /** Called when the activity is first created. */
    public void onCreate(Bundle bundle) {
        Log.d("R", "Activity Created.");
        super.onCreate(bundle);
        // gameLoop is static, so when the activity is recreated in the same process the running
        // loop and thread are kept and only the views are rebuilt.
        boolean isNewProcess =  gameLoop==null;
        currentActivity=this;
        // Window features have to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if(isNewProcess)
            gameLoop= new GameLoop();
        if(isNewProcess)
        {
            gameLoopThread = new Thread(gameLoop);
            gameLoopThread.start();
        }
        glSurfaceView= new UI(this);

        RelativeLayout layout = new RelativeLayout(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);

        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adView.setAdSize(AdSize.BANNER);


        // The GL view is added first and the banner second, so the banner sits over it at the
        // bottom centre.
        layout.addView(glSurfaceView);
        layout.addView(adView,params);
        setContentView(layout);

        // An ad is requested even when ads is false; the view is only hidden in that case.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        if(!ads)
            adView.setVisibility(View.GONE);

        //Sound manipulation
        if(currentActivity.getPreferences(MODE_PRIVATE).getBoolean("SOUND",true)==true)
            Sound.enableSound();
        else
            Sound.disableSound();
        //Tracer settings
        if(currentActivity.getPreferences(MODE_PRIVATE).getBoolean("TRACERS",true)==true)
            tracers=true;
        else
            tracers=false;


        // The notifications switch comes from a file on external storage rather than from
        // preferences, and the service is started or stopped to match it on every creation.
        notifications=getNotifications();
        Intent i= new Intent(this, NotificationService.class);

        if(notifications)
            Log.d("R","Service: "+startService(i));
        else
            stopService(i);


        // Defaults to true; ticking the box in ShowNotificationWarning stores false and suppresses
        // the warning on later starts.
        if(currentActivity.getPreferences(MODE_PRIVATE).getBoolean("STARTUP_GLOBAL_NOTIFICATION",true)==true)
             MainProgram.ShowNotificationWarning();
        // Runs while the loop thread is normally still in its 10 s startup wait, so on a first
        // install isVeteran later finds netcode 17 and returns false; an existing file is left as
        // it is.
        writeVersionFile();
    }

    /**
     * Shows the message until the user ticks the box; tag doubles as the preference key that
     * stores that choice.
     */
    public static void OneTimeNotification(final String tag,final String message)
    {
        if(isNotifying==true)
            return;
        isNotifying=true;
        // Defaults to false, so a tag never seen before shows its dialog.
        boolean flag = currentActivity.getPreferences(MODE_PRIVATE).getBoolean(tag,false);
        if(flag==true)
        {
            // no dialog is shown, so release the guard for later notifications
            isNotifying=false;
            return;
        }
        // Dialogs have to be built on the UI thread, which lets game-thread callers use this
        // method.
        currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                CheckBox cb = new CheckBox(MainProgram.currentActivity);
                cb.setText("Do not show this again");
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        // The choice is saved as soon as the box changes, not when OK is pressed.
                        if(isChecked)
                            currentActivity.getPreferences(MODE_PRIVATE).edit().putBoolean(tag, true).commit();
                        else
                            currentActivity.getPreferences(MODE_PRIVATE).edit().putBoolean(tag, false).commit();


                    }
                });
                AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(currentActivity);
                dlgAlert.setMessage(message);
                dlgAlert.setTitle("Mortar System");
                dlgAlert.setView(cb);
                dlgAlert.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only OK releases the guard; setCancelable(false) keeps back from
                                // closing the dialog while the guard is still set.
                                isNotifying=false;
                            }});
                dlgAlert.setCancelable(false);
                dlgAlert.create().show();
            }
        });
    }

    /**
     * Unlike OneTimeNotification, this has no isNotifying guard, and its stored value is inverted:
     * ticking the box writes false to STARTUP_GLOBAL_NOTIFICATION.
     */
    public static void ShowNotificationWarning()
    {
        currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                CheckBox cb = new CheckBox(MainProgram.currentActivity);
                cb.setText("Do not show this again");
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        if(isChecked)
                            currentActivity.getPreferences(MODE_PRIVATE).edit().putBoolean("STARTUP_GLOBAL_NOTIFICATION", false).commit();
                        else
                            currentActivity.getPreferences(MODE_PRIVATE).edit().putBoolean("STARTUP_GLOBAL_NOTIFICATION", true).commit();


                    }
                });



                AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(currentActivity);
                dlgAlert.setMessage("Game invitations & notifications can be switched ON/OFF via the button on the top left of the menu screens.");
                dlgAlert.setTitle("Mortar System");
                dlgAlert.setView(cb);
                dlgAlert.setPositiveButton("OK", null);

                dlgAlert.setCancelable(false);
                dlgAlert.create().show();
            }
        });
    }

    /**
     * Posts or replaces the room notification; tapping it opens this activity's class, and
     * auto-cancel then removes it.
     */
    public static void  notification(String title,String body)
    {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager =
                (NotificationManager) currentActivity.getSystemService(ns);

        CharSequence contentTitle = title;
        CharSequence contentText = body;

        Context context = currentActivity;

        // assign the pending intent to be called when the user selects this notification from the list
        Intent notificationIntent = new Intent(currentActivity, currentActivity.getClass());

        PendingIntent contentIntent = PendingIntent.getActivity(currentActivity, 0, notificationIntent, 0);
        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.icon).setLargeIcon(BitmapFactory.decodeResource(currentActivity.getResources(), R.drawable.icon)).setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        Notification notification = builder.getNotification();
        mNotificationManager.notify(room_notification_id, notification);
        // Remembered so that onResume knows a room notification may be showing.
        roomNotification=notification;

    }


    /**
     * Creates LorriLin/other on external storage and, only if initial.mc is missing, writes
     * VERSION_STRING and NETCODE_VERSION joined by a comma (v1.4.3,17); write failures are
     * ignored.
     */
    static void writeVersionFile(){
        File sdCard = Environment.getExternalStorageDirectory();
        File dir = new File (sdCard.getAbsolutePath() + "/LorriLin/other");
        dir.mkdirs();
        String fileName="initial.mc";
        File file = new File(dir, fileName);
        if(file.exists()==false)
        {
            try {
                FileOutputStream f = new FileOutputStream(file);
                f.write((VERSION_STRING+","+NETCODE_VERSION).getBytes());
                f.close();
                Log.d("R","Welcome to your first MC experience!");
            } catch (Exception e) {
            }
        }
    }

    public static boolean isVeteran()
    {
        File sdCard = Environment.getExternalStorageDirectory();
        File dir = new File (sdCard.getAbsolutePath() + "/LorriLin/other");
        dir.mkdirs();
        String fileName="initial.mc";
        File file = new File(dir, fileName);
        if(file.exists()==true)
        {
            try
            {
                FileInputStream fis = new FileInputStream(file);
                // 16 bytes covers the current 9-byte content. For an empty file, read returns -1,
                // the String constructor throws, and the method returns false.
                byte[] buffer = new byte[16];
                int read = fis.read(buffer);
                fis.close();
                String version = new String(buffer, 0, read);
                // Keeps the text after the first comma; with no comma, indexOf gives -1, the whole
                // string starting with v fails to parse, and the result is false.
                int ind = version.indexOf(',');
                version = version.substring(ind+1);
                int v = Integer.parseInt(version);
                // Example: a file ending in ,12 gives 12, so it is rewritten with the current
                // numbers and true is returned; the next call sees 17 and returns false, so this
                // is true once per old file.
                if(v<=12)
                {
                    file.delete();
                    writeVersionFile();
                    return true;
                }

            }catch(Exception e){}

        }
        return false;
    }


    /**
     * Stores the switch as one character, '1' for on or '0' for off, replacing any earlier file;
     * errors are ignored.
     */
    public static void setNotifications(boolean flag)
    {

        File sdCard = Environment.getExternalStorageDirectory();
        File dir = new File (sdCard.getAbsolutePath() + "/LorriLin/settings");
        dir.mkdirs();
        String fileName="alerts.sc";
        File file = new File(dir, fileName);
        if(file.exists()==true)
        {
            file.delete();
        }


        try {
            FileOutputStream f = new FileOutputStream(file);
            // write(int) stores only the low byte, so the char becomes a single ASCII byte.
            f.write(!flag?'0':'1');
            f.close();
        } catch (Exception e) {
        }
    }

    /**
     * A missing file means on. A read error, or any first byte other than '1' (including the -1
     * from an empty file), means off.
     */
    public static boolean getNotifications()
    {

        File sdCard = Environment.getExternalStorageDirectory();
        File dir = new File (sdCard.getAbsolutePath() + "/LorriLin/settings");
        dir.mkdirs();
        String fileName="alerts.sc";
        File file = new File(dir, fileName);
        boolean on=true;
        if(file.exists()==true)
        {
        try
        {
            FileInputStream fis = new FileInputStream(file);
            int c= fis.read();
            fis.close();
            on=(c=='1'?true:false);

        }catch(Exception e)
        {
            on=false;
            e.printStackTrace();
        }

        }
        return on;
    }

    /**
     * Releases the ad view before the activity is destroyed.
     */
    public void onDestroy()
    {
        if (adView != null) {
            adView.removeAllViews();
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Every branch returns super.dispatchKeyEvent, so all keys, up or down, go through the default
     * dispatch.
     */
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        int keyCode = event.getKeyCode();
        if(event.getAction()==KeyEvent.ACTION_UP)
            return super.dispatchKeyEvent(event);

        switch(keyCode)
        {
            case KeyEvent.KEYCODE_DEL:
                return super.dispatchKeyEvent(event);
            case KeyEvent.KEYCODE_BACK:
                return super.dispatchKeyEvent(event);
            case KeyEvent.KEYCODE_ENTER:
                return super.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onResume() {
        Log.d("R", "onResume called");
        Music.resume();
        super.onResume();
        // Forwards to the loop, which resumes the current state under stateLock.
        if(gameLoop!=null)
            gameLoop.onResume();
        paused=false;
        // Both kinds of notification are cancelled once the player is back in the app.
        if(roomNotification!=null)
        {
            String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(ns);
        mNotificationManager.cancel(room_notification_id);
        }
        if(NotificationService.globalNotification!=null)
        {
            String ns = Context.NOTIFICATION_SERVICE;
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(ns);
            mNotificationManager.cancel(global_notification_id);
        }

    }

    @Override
    protected void onPause() {
        Log.d("R", "onPause called");
        glSurfaceView.lockUI(null);
        Music.pause();
        super.onPause();
        // Skipped once the loop has terminated; otherwise the loop pauses the state and swaps in a
        // PauseMenu.
        if(gameLoop!=null && !gameLoop.IsTerminated())
            gameLoop.onPause();
        try
        {
            // Blocks the UI thread for one second before marking the activity paused.
            Thread.sleep(1000);
        }
        catch(InterruptedException ie)
        {
        }
        paused=true;
    }

    /**
     * super is not called, so back never finishes the activity by default; the current game state
     * decides what happens.
     */
    public void onBackPressed()
    {
        Log.d("R", "onBackPressed called");
        if(gameLoop!=null && !gameLoop.IsTerminated())
            gameLoop.onBack();
        // Requests a redraw so that the state's reaction to back is shown.
        UI.needRendering=true;
    }

    @Override
    public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
    }

    /**
     * Set together with the loop in onCreate and cleared by GameLoop.run when the loop ends.
     */
    public static Thread gameLoopThread=null;
    /**
     * Shows a non-cancelable dialog whose single OK button only dismisses it; it is posted to the
     * UI thread, so any thread may call it.
     */
    public static void MessageBox(final String msg)
    {
        currentActivity.runOnUiThread(new Runnable() {
            public void run() {

                AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(currentActivity);
                dlgAlert.setMessage(msg);
                dlgAlert.setTitle("Mortar System");
                dlgAlert.setPositiveButton("OK", null);
                dlgAlert.setCancelable(false);
                dlgAlert.create().show();
            }
        });
    }

    /**
     * Like MessageBox, but OK runs listener; GameLoop uses this to terminate after a crash.
     */
    public static void MessageBoxStrict(final String msg,final DialogInterface.OnClickListener listener)
    {
        currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(currentActivity);
                dlgAlert.setMessage(msg);
                dlgAlert.setTitle("Mortar System");
                dlgAlert.setPositiveButton("OK", listener);
                dlgAlert.setCancelable(false);
                dlgAlert.create().show();
            }
        });
    }


    /**
     * Each show requests a fresh ad.
     */
    public static void showBanner()
    {
        if(ads==false)
            return;
        currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                adView.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        });
    }

    /**
     * GONE also frees the banner's layout space.
     */
    public static void hideBanner()
    {
        if(ads==false)
            return;
        currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                adView.setVisibility(View.GONE);
            }
        });
    }


}
