/*
 * Runs the game on its own thread. After a 10 s startup wait, run picks the first menu, then each
 * pass calls the current state's gameFrame under stateLock, requests a render when
 * UI.needRendering is set, and sleeps to aim at FPS passes per second. The activity's onResume and
 * onPause take the same lock, and onPause also swaps in a PauseMenu. A frame that throws freezes
 * the loop and shows a dialog whose OK terminates it; run then clears MainProgram's loop
 * references and finishes the activity.
 */
package lorrilin.system.engine;

import android.content.DialogInterface;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

import lorrilin.game.gamestate.GameState;
import lorrilin.game.gamestate.MainMenu;
import lorrilin.game.gamestate.PauseMenu;
import lorrilin.game.gamestate.VeteranMenu;
import lorrilin.game.world.TerrainRenderer;
import lorrilin.game.world.TracerRenderer;
import lorrilin.system.sound.Music;

public class GameLoop implements Runnable {

    /**
     * Sets the per-frame budget to 1000/80, which integer division makes 12 ms.
     */
    public final static int FPS = 80;
    /**
     * Shared by run and the lifecycle callbacks, so a state is never paused, resumed or swapped
     * while its gameFrame runs.
     */
    public static Object stateLock = new Object();

    //Engine level variables
    private boolean freeze=false;
    /**
     * Volatile because other threads write it while run reads it; it stays null until the startup
     * wait ends.
     */
    private volatile GameState state = null;
    private Integer ticks=0;
    private boolean terminate = false;

    public GameState getState() {
        return state;
    }

    public synchronized void setFreeze(boolean flag) {
        freeze = flag;
    }

    /**
     * Synchronized on this object, not on stateLock. Setting needRendering makes the next pass
     * request a redraw of the new state.
     */
    public synchronized void ChangeState(GameState newState)
    {
        UI.needRendering=true;
            state = newState;
    }

    public void onResume() {
        Log.d("R", "GameLoop.onResume called ");
        // Under stateLock, so the state is not resumed or swapped in the middle of its frame.
        synchronized (stateLock) {
            if(state!=null)
                state.onResume();
            TerrainRenderer.FBOset=false;
            TracerRenderer.FBOset = false;
        }
    }

    public void onPause() {
        Log.d("R", "GameLoop.onPause called ");
        // Under stateLock, as onResume.
        synchronized (stateLock) {
            if(state!=null)
                state.onPause();

            // States that are already a PauseMenu are left alone, so repeated pauses never nest
            // one PauseMenu inside another.
            if(state!=null && !(state instanceof PauseMenu))
            {
                    MainProgram.glSurfaceView.PushClearListeners();
                    ChangeState(new PauseMenu(state));

            }
        }
    }

    public synchronized void Terminate()
    {
        Music.stop();
        terminate = true;
    }

    public int getTicks()
    {
        return ticks;
    }
    public synchronized boolean IsTerminated()
    {
        return terminate;
    }

    long frameMillis = 0;
    long frameStartNanos = 0;

    public void run() {

        try{
            // An interrupt cuts the 10 s wait short, and only that path logs the start message.
            Thread.sleep(10000);
        }catch(InterruptedException ie){
            Log.d("R", "Engine start.");
        }

        if(MainProgram.isVeteran())
            state = new VeteranMenu();
        else
            state = new MainMenu();
        // A frame drawn while the state was built found none and cleared the request; ask again.
        UI.needRendering=true;


        while (!IsTerminated()) {
            frameStartNanos = System.nanoTime();
            synchronized (stateLock) {

                try {
                    // While frozen, the loop still runs, times itself and counts ticks but skips
                    // gameFrame.
                    if(!freeze)
                        state.gameFrame();
                    Music.endFrame();
                } catch (final Exception e) {

                    // Freezing stops the failed state from throwing again on every pass while the
                    // crash dialog waits for OK.
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    pw.flush();
                    MainProgram.MessageBoxStrict("Engine crash:\n" + sw.toString(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Terminate();
                        }
                    });
                    e.printStackTrace();
                    setFreeze(true);
                }
            }

            if(UI.needRendering==true)
                MainProgram.glSurfaceView.requestRender();
            // LT is the work time in ms and ST is the sleep time; resetting frameStartNanos
            // between them makes ST cover only the sleep.
            Monitor.LT=(int)(System.nanoTime() - frameStartNanos)/1000000;

            frameMillis = (System.nanoTime() - frameStartNanos) / 1000000;
            frameStartNanos = System.nanoTime();

            try {
                // Example: 5 ms of work sleeps 12 - 5 = 7 ms, while 20 ms of work gives -8, which
                // is raised to 1 ms.
                int sleepTime = (int) ((1000 / FPS) - frameMillis);
                if (sleepTime < 0) sleepTime = 1;
                Thread.sleep(sleepTime);
            } catch (InterruptedException ie) {
            }
            Monitor.ST=(int)(System.nanoTime() - frameStartNanos)/1000000;
            ticks++;
        }
        // Clearing gameLoop lets the next onCreate treat the process as new and start a fresh loop
        // thread.
        MainProgram.gameLoop=null;
        MainProgram.gameLoopThread = null;
        MainProgram.currentActivity.finish();
        MainProgram.currentActivity=null;

    }

    /**
     * Not taken under stateLock; before the first state exists, only the keyboard is hidden.
     */
    public void onBack() {
        MainProgram.glSurfaceView.hideKeyboard();
        if(state!=null)
            state.onBack();

    }

}
