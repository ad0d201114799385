/*
 * Wraps a GLImage as a tappable control: drawing and hit-testing pass straight to the image, and
 * the listener is registered with MainProgram.glSurfaceView together with this button.
 * Registration happens in the constructor, so a button takes touches as soon as it is built.
 */
package lorrilin.system.opengl;

import javax.microedition.khronos.opengles.GL11;

import lorrilin.system.engine.MainProgram;
import lorrilin.system.engine.TouchListener;

public class GLButton implements Drawable {

    private GLImage buttonImage;
    private TouchListener listener;

    public GLButton(int resourceId, float[] gl_pos, float[] gl_dim, TouchListener listener) {
        buttonImage = new GLImage(resourceId, gl_pos, gl_dim);
        MainProgram.glSurfaceView.addTouchListener(listener, this);
        this.listener = listener;
    }

    public TouchListener getTouchListener() {
        return this.listener;
    }

    /**
     * A null argument is ignored, leaving the current listener registered.
     */
    public void setTouchListener(TouchListener newListener) {
        if (newListener != null) {
            if (this.listener != null) {
                MainProgram.glSurfaceView.removeTouchListener(this.listener);
            }
            MainProgram.glSurfaceView.addTouchListener(newListener, this);
            this.listener = newListener;
        }
    }

    /**
     * The field keeps its value afterwards, so getTouchListener still returns the removed
     * listener.
     */
    public void removeTouchListener() {
        if (this.listener != null) {
            MainProgram.glSurfaceView.removeTouchListener(this.listener);
        }
    }

    public GLImage getImage() {
        return this.buttonImage;
    }

    public void Draw(GL11 gl) {

        if (this.buttonImage != null) {
            this.buttonImage.Draw(gl);
        }
    }

    public boolean CheckBounds(float x, float y)
    {
        return this.buttonImage.CheckBounds(x, y);
    }
}
