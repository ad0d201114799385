/*
 * Runs a background service thread that, while the game has no current activity, polls a game
 * server over UDP for player and room counts. When rooms exist, it posts a notification inviting
 * the user to join. start() creates a single LifeLoop thread. onDestroy stops it through the
 * shouldRun flag and an interrupt, and the loop clears both fields on exit so a later start can
 * create another. A timestamp file on external storage is written by updateNotifyTime and read by
 * canIssueNotification, which spaces notifications by SLEEP_AFTER_NOTIFY_MINUTES.
 */
package lorrilin.system.engine;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import lorrilin.system.R;
import lorrilin.system.network.msgParser.Message;
import lorrilin.system.network.msgParser.Parser;

public class NotificationService extends Service {

    /**
     * Last notification posted by the loop, set after each notify and never cleared here.
     */
    public static Notification globalNotification = null;

    /**
     * Quiet period after a notification: 300 minutes is 300*60000 = 18,000,000 ms, five hours,
     * compared in canIssueNotification.
     */
    public static int SLEEP_AFTER_NOTIFY_MINUTES = 300;
    /**
     * Minutes to wait per round while an activity is current, and again after posting a
     * notification.
     */
    public static int SLEEP_APP_NOT_RUNNING_MINUTES = 1;
    /**
     * Minutes between polls, used after a receive timeout and at the end of each round that
     * reaches the loop's end.
     */
    public static int SLEEP_DEFAULT_MINUTES = 1;

    /**
     * Runnable of the running poll thread, null when none runs; together with notificationsThread
     * it guards start.
     */
    private LifeLoop lifeLoop;

    private Thread notificationsThread;

    @Override
    public void onStart(Intent intent, int startId)
    {
        // Both start callbacks route to start, whose null check keeps repeated starts from
        // creating another thread.
        this.start();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.start();
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service is only started.
        return null;
    }
    @Override
    public void onDestroy() {
        // Clearing shouldRun ends the loop at its next check, and the interrupt wakes the thread
        // from a sleep so that check comes sooner.
        if (lifeLoop != null)
        {
            lifeLoop.shouldRun = false;
        }
        if (notificationsThread != null)
        {
            notificationsThread.interrupt();
        }
        if (notificationsThread != null)
        {
            notificationsThread.interrupt();
        }
    }

    /**
     * True when no timestamp file exists or it is empty, false when its content is not a long,
     * otherwise true only once the quiet period has passed.
     */
    private boolean canIssueNotification()
    {
        File sdCard = Environment.getExternalStorageDirectory();
        // Same directory and file name as updateNotifyTime; both must agree for the quiet period
        // to work.
        File dir = new File(sdCard.getAbsolutePath() + "/LorriLin/settings");
        dir.mkdirs();
        File f = new File(dir, "alert_time.sc");
        if (!f.exists())
        {
            return true;
        }
        else
        {
            // 20 bytes fit any decimal long, at most 19 digits plus a sign, so one read gets the
            // whole stored time.
            byte[] buffer = new byte[20];
            int len = 0;
            try
            {
                FileInputStream fIn = new FileInputStream(f);
                len = fIn.read(buffer);
                fIn.close();
            }
            catch (Exception e)
            {
            }
            // An empty file, left by a failed write, holds no time yet.
            if (len == -1)
            {
                return true;
            }
            String str = new String(buffer, 0, len);

            long lastTime = 0;

            try
            {
                lastTime = Long.parseLong(str);
            }
            catch (Exception e)
            {
                return false;
            }

            // Example: with the time stored at T, a check at T + 4 h gives 14,400,000 ms, below
            // 18,000,000, so false; at T + 5 h + 1 ms it is true, while exactly 5 h is still false
            // because of the strict comparison.
            long currTime = System.currentTimeMillis();

            if (currTime - lastTime > SLEEP_AFTER_NOTIFY_MINUTES*60000)
            {
                return true;
            }
        }
        return false;
    }
    private void updateNotifyTime()
    {
        File sdCard = Environment.getExternalStorageDirectory();
        File dir = new File(sdCard.getAbsolutePath() + "/LorriLin/settings");
        dir.mkdirs();
        File f = new File(dir, "alert_time.sc");
        if (f.exists())
        {
            f.delete();
        }
        try
        {
            FileOutputStream fOut = new FileOutputStream(f);
            // Stores the time as decimal text for Long.parseLong in canIssueNotification; write
            // errors are ignored, which may leave no file or an empty one, and both are read as
            // allowing a notification.
            String save = "" + System.currentTimeMillis();
            fOut.write(save.getBytes());
            fOut.close();
        }
        catch (Exception e)
        {
        }
    }

    private void start()
    {
        // A thread is created only when none exists; run resets both fields on exit, so a start
        // after a finished loop builds a fresh one.
        if (lifeLoop == null && notificationsThread == null)
        {
            lifeLoop = new LifeLoop();
            notificationsThread = new Thread(lifeLoop);
            notificationsThread.start();
        }
    }
    private class LifeLoop implements Runnable
    {
        /**
         * Checked once per round and set false by onDestroy.
         */
        public boolean shouldRun = true;

        @Override
        public void run()
        {
            // Declared outside the try so the catch can close a socket opened in a failing round.
            DatagramSocket sock = null;
            while(shouldRun)
            {
                try
                {
                    // Only poll the server while the app is not in the foreground
                    if (MainProgram.currentActivity != null)
                    {
                        // continue skips the trailing sleep, so a foreground app is rechecked once
                        // per SLEEP_APP_NOT_RUNNING_MINUTES.
                        Thread.sleep(SLEEP_APP_NOT_RUNNING_MINUTES*60000);
                        continue;
                    }
                    sock = new DatagramSocket();
                    String msg = Message.createMessage("UPDATESTATUS", "0");

                    DatagramPacket packet = new DatagramPacket(msg.getBytes(), msg.length(),
                            new InetSocketAddress(InetAddress.getByName("game-server.example"), 28001));
                    // The host name is resolved again each round, and the request goes to UDP port
                    // 28001.
                    sock.send(packet);

                    // Without a timeout receive would block until a packet arrives; after 5000 ms
                    // it throws SocketTimeoutException, which is an InterruptedIOException and is
                    // caught below.
                    sock.setSoTimeout(5000);

                    DatagramPacket in_packet = new DatagramPacket(new byte[1024], 1024);
                    try
                    {
                        sock.receive(in_packet);
                    }
                    catch (InterruptedIOException e)
                    {
                        sock.close();
                        // A missing reply costs 5 s plus one SLEEP_DEFAULT_MINUTES wait; continue
                        // skips the trailing sleep so the delay is not doubled.
                        Thread.sleep(SLEEP_DEFAULT_MINUTES*60*1000);
                        continue;
                    }
                    sock.close();
                    // Nulled so the outer catch does not close this socket a second time.
                    sock = null;

                    Parser p = new Parser(new String(in_packet.getData()));
                    p.Parse();

                    // Arguments 1 and 2 of the parsed reply are taken as the player and room
                    // counts shown in the notification text.
                    int numPlayers = p.argInt(1);
                    int numRooms = p.argInt(2);

                    // With no rooms, or inside the quiet period, any shown notification with id
                    // global_notification_id is removed.
                    if (!(numRooms > 0) || !NotificationService.this.canIssueNotification())
                    {
                        String ns = Context.NOTIFICATION_SERVICE;
                        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
                        mNotificationManager.cancel(MainProgram.global_notification_id);
                    }
                    else
                    {
                        // The time is recorded before posting, so for the quiet period later
                        // rounds take the cancel branch even if the notify below fails.
                        NotificationService.this.updateNotifyTime();
                        String ns = Context.NOTIFICATION_SERVICE;
                        NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(ns);

                        long when = System.currentTimeMillis();

                        Context context = getApplicationContext();

                        CharSequence contentTitle = "Come join the online deathmatch!"; // expanded message title
                        CharSequence contentText = numPlayers + "+ players and " + numRooms + "+ public rooms";

                        Intent notificationIntent = new Intent(context, MainProgram.class);
                        // Tapping opens MainProgram, and setAutoCancel then removes the
                        // notification.
                        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

                        Notification.Builder nBuilder = new Notification.Builder(context);
                        nBuilder.setSmallIcon(R.drawable.icon)
                                .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                                        R.drawable.icon))
                                .setWhen(when)
                                .setAutoCancel(true)
                                .setContentTitle(contentTitle)
                                .setContentText(contentText)
                                .setContentIntent(contentIntent)
                                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                        Notification notification = nBuilder.getNotification();
                        // using the same tag and Id causes the new notification to replace an existing one
                        mNotificationManager.notify(MainProgram.global_notification_id, notification);
                        NotificationService.globalNotification = notification;

                        // With the trailing sleep, a round that posts waits
                        // SLEEP_APP_NOT_RUNNING_MINUTES plus SLEEP_DEFAULT_MINUTES, 2 minutes with
                        // the defaults.
                        Thread.sleep(SLEEP_APP_NOT_RUNNING_MINUTES*60000);
                    }
                }
                catch (Exception e)
                {
                    // A failure anywhere in the round, including an interrupt during a sleep,
                    // closes any open socket and falls through to the trailing sleep.
                    if (sock != null)
                    {
                        sock.close();
                    }
                    e.printStackTrace();
                }
                try
                {
                    // An interrupt here is swallowed, and the while condition then rechecks
                    // shouldRun.
                    Thread.sleep(SLEEP_DEFAULT_MINUTES*60000);
                }
                catch (InterruptedException e)
                {
                }
            }
            // Clearing both fields lets a later start build a new thread.
            NotificationService.this.notificationsThread = null;
            NotificationService.this.lifeLoop = null;
        }
    }
}
