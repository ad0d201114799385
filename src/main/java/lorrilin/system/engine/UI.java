/*
 * Hosts an OpenGL ES 1 surface that redraws only on request, and routes key and touch input. Each
 * touch listener is paired with a Drawable whose bounds decide hits. The listener list and a stack
 * of saved lists are static, so they outlive any one UI instance, and Push/PopClearListeners swap
 * whole layers of listeners. A touch goes to GUILock if set; otherwise to the on-screen keyboard
 * in the bottom 40% while it is shown; otherwise to the topmost listener that is hit.
 */
package lorrilin.system.engine;

import android.content.Context;
import android.content.DialogInterface;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Stack;
import java.util.Vector;

import lorrilin.system.opengl.Drawable;
import lorrilin.system.opengl.GLKeyHandler;
import lorrilin.system.opengl.GLRenderer;

public class UI extends GLSurfaceView {
    /**
     * Saved listener lists: each PushClearListeners adds one and each PopClearListeners removes
     * one, so pops must match earlier pushes.
     */
    public static Stack<Vector<Pair<TouchListener, Drawable>>> listenerStack = null;
    /**
     * Current listeners in add order; later entries are hit-tested first, so they act as the top
     * layer.
     */
    private static Vector<Pair<TouchListener, Drawable>> listeners = null;

    public static boolean loaded = false;
    public static boolean keyboard = false;
    /**
     * Set true on each key and touch input, and this class never clears it.
     */
    public static boolean needRendering = false;

    /**
     * While non-null it receives every touch with no hit test and no keyboard handling;
     * lockUI(null) releases it.
     */
    private TouchListener GUILock = null;

    public GLKeyHandler keyHandler;
    public GLRenderer renderer;

    public UI(Context context)
    {
        super(context);
        loaded = false;
        keyHandler = null;

        // Created only once, so listeners added before a new UI instance survive it.
        if (listeners == null)
        {
            listeners = new Vector<Pair<TouchListener, Drawable>>();
        }

        setEGLContextClientVersion(1);

        renderer = new GLRenderer(context);

        setRenderer(renderer);

        // Called after setRenderer, as GLSurfaceView requires; frames are drawn only on surface
        // changes or requestRender.
        setRenderMode(RENDERMODE_WHEN_DIRTY);

        if (listenerStack == null)
        {
            listenerStack = new Stack<Vector<Pair<TouchListener, Drawable>>>();
        }

        setFocusable(true);
        // Focus in touch mode lets onKeyDown receive key events.
        setFocusableInTouchMode(true);

        setKeepScreenOn(true);
    }
    public void lockUI(TouchListener tl)
    {
        this.GUILock = tl;
    }
    public TouchListener getGUILock()
    {
        return GUILock;
    }
    public void setKeyHandler(GLKeyHandler keyHandler) {
        this.keyHandler = keyHandler;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        this.needRendering = true;

        if (keyHandler != null) {
            keyHandler.onKeyDown(keyCode, event);
        }
        // Still returns the superclass result, so default key handling runs after the handler.
        return super.onKeyDown(keyCode, event);
    }

    public void ClearListeners()
    {
        listeners.clear();
    }

    public void showKeyboard()
    {
        this.keyboard = true;
        MainProgram.hideBanner();
    }
    public void hideKeyboard()
    {
        // Dropping the handler means setKeyHandler must be called again before the keyboard can
        // type.
        this.keyHandler = null;
        this.keyboard = false;
    }

    public void PushClearListeners()
    {
        // Saves a copy, so clearing the live list below leaves the saved one intact.
        listenerStack.push(new Vector<Pair<TouchListener, Drawable>>(listeners));
        ClearListeners();
    }
    public void PopClearListeners()
    {
        ClearListeners();
        // The saved list replaces the live one; popping an empty stack throws EmptyStackException.
        listeners = listenerStack.pop();
    }
    public void addTouchListener(TouchListener tl, Drawable d)
    {
        if (tl != null)
        {
            listeners.add(new Pair<TouchListener, Drawable>(tl, d));
        }
    }
    public void removeTouchListener(TouchListener tl)
    {
        for(Pair<TouchListener, Drawable> p : listeners)
        {
            if (p.getL() == tl)
            {
                listeners.remove(p);
                // Breaking right after remove stops the for-each over a changed Vector, which
                // would otherwise throw ConcurrentModificationException; only the first pair
                // holding this exact listener reference goes.
                break;
            }
        }
    }
    public float getAspectRatio()
    {
        return ((float)getWidth())/((float)getHeight());
    }
    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        // Dispatch holds GameLoop.stateLock, so listeners never run while other code holding that
        // lock does.
        synchronized (GameLoop.stateLock)
        {
            needRendering = true;

            float x = e.getX();
            float y = e.getY();

            float aspect = getAspectRatio();

            // Maps x to [-aspect, aspect] and y to [-1, 1] with y pointing up. Example: on an
            // 800x480 screen a touch at (600, 400) gives aspect 1.667, gl_x = 0.5*1.667 = 0.833
            // and gl_y = -1.667+1 = -0.667.
            float gl_x = 2*(x/((float)getWidth())) - 1;
            gl_x *= aspect;

            float gl_y = -2*(y/((float)getHeight())) + 1;

            if (GUILock != null)
            {
                GUILock.onTouchEvent(e);
            }
            else
            {
                // A touch above the keyboard hides it; keyboard is then false, so the same event
                // also reaches the listener loop below.
                if (gl_y >= -0.2 && keyboard)
                {
                    hideKeyboard();
                }
                if (gl_y < -0.2 && keyboard)
                {
                    // Inside the keyboard area only ACTION_UP acts; other actions are consumed
                    // without reaching listeners.
                    if (e.getAction() == MotionEvent.ACTION_UP)
                    {
                        if (keyHandler == null)
                        {
                            hideKeyboard();
                        }
                        else
                        {
                            // Passes x as a 0-1 fraction of the width and y as a 0-1 fraction of
                            // the keyboard height from the bottom; the example touch gives 0.75
                            // and (1-0.833)/0.4 = 0.417.
                            Keyboard.keyEvent(keyHandler, x/((float)getWidth()), ((1.0f - ((y/((float)getHeight()))))/0.4f));
                            needRendering = true;
                        }
                    }
                }
                else
                {
                    // Walks from the newest listener down and stops at the first Drawable
                    // containing the point, so overlapping elements get one delivery.
                    for(int i = listeners.size() - 1; i >= 0; i--)
                    {
                        Pair<TouchListener, Drawable> p = listeners.elementAt(i);
                        Drawable d = p.getR();
                        if (d.CheckBounds(gl_x, gl_y))
                        {
                            TouchListener tl = p.getL();
                            try
                            {
                                tl.onTouchEvent(e);
                            }
                            catch (Exception ex)
                            {
                                StringWriter sw = new StringWriter();
                                PrintWriter pw = new PrintWriter(sw);
                                ex.printStackTrace(pw);
                                pw.flush();
                                // A listener exception is shown in a dialog whose button ends the
                                // game loop.
                                MainProgram.MessageBoxStrict("UI Error (Report this): \n" + sw.toString(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        MainProgram.gameLoop.Terminate();
                                    }
                                });
                                ex.printStackTrace();
                            }
                            break;
                        }
                    }
                }
            }
            // Every touch is reported as consumed.
            return true;
        }
    }
}
