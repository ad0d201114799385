/*
 * Draws a push button from a normal or pressed image, an optional smaller top icon and a text
 * label, and runs a callback when a touch both starts and ends on it. The constructor registers an
 * anonymous touch listener with the surface view. A press sets the pressed flag, locks the UI to
 * that listener and plays the sound. The release converts the touch to GL coordinates, frees the
 * lock if still held and tests the point against the button image. Draw picks the image from the
 * pressed flag and draws the label last, on top.
 */
package lorrilin.system.opengl;

import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL11;

import lorrilin.system.R;
import lorrilin.system.engine.MainProgram;
import lorrilin.system.engine.Pair;
import lorrilin.system.engine.TouchListener;
import lorrilin.system.engine.UI;
import lorrilin.system.sound.Sound;

public class GLRButton implements Drawable {
	public interface RButtonListener {
		public void event();
	}
	
	private GLImage buttonImage;
	private GLImage pressedImage;
	private GLImage topImage = null;
	private boolean pressed = false;
	private RButtonListener event;
	private TouchListener listener;
	/**
	 * Sound played on press; it starts as the button sound resource and can be replaced with
	 * setSound.
	 */
	private Integer sound = R.raw.button;
	private GLString string;
	
	public GLRButton(float[] glPos, float[] glDim, String text, float font, GLColor color, RButtonListener event) {
		buttonImage = new GLImage(R.drawable.button, glPos, glDim);
		pressedImage = new GLImage(R.drawable.buttonpressed, glPos, glDim);
		this.event = event;
		// The label starts (length - 1) * font / 2 left of the button center: 5 characters at font
		// 0.1 start 0.2 to the left.
		string = new GLString(R.drawable.basefont, text, new float[] {glPos[0] - (text.length() - 1) * font / 2, glPos[1]}, font);
		string.setColor(color.asFloatArray());
		listener = new TouchListener() {

			@Override
			public void onTouchEvent(MotionEvent e) {
				if (e.getAction() == MotionEvent.ACTION_DOWN) {
					pressed = true;
					// Here this is the anonymous listener, which the release branch compares
					// against the surface view's lock.
					MainProgram.glSurfaceView.lockUI(this);
					Sound.playSound(getSound());
				}
				else if (e.getAction() == MotionEvent.ACTION_UP && pressed) {
					pressed = false;
					// x maps from -1 to 1 across the width and is then scaled by the aspect ratio;
					// y maps from 1 at the top to -1 at the bottom, so the center of the view
					// becomes (0, 0).
					float gl_x = ((e.getX() / (float)MainProgram.glSurfaceView.getWidth()) * 2.0f) - 1.0f;
					gl_x *= MainProgram.glSurfaceView.getAspectRatio();
					float gl_y = ((e.getY() / (float)MainProgram.glSurfaceView.getHeight()) * -2.0f) + 1.0f;
					if (MainProgram.glSurfaceView.getGUILock() == this) {
						MainProgram.glSurfaceView.lockUI(null);
					}
					// Releasing outside the button skips the callback, though the pressed look and
					// the lock are already reset.
					if (CheckBounds(gl_x, gl_y)) {
						GLRButton.this.event.event();
					}
				}
				
			}
			
		};
		MainProgram.glSurfaceView.addTouchListener(listener, this);
	}
	
	public void forceEvent() {
		// Runs the callback without any touch, doing nothing when none is set.
		if (event != null) event.event();
	}
	
	public void setImages(Integer normal_res, Integer pressed_res) {
		// A null resource keeps the current image; a replacement takes the old image's position
		// and size.
		if (normal_res != null)
			buttonImage = new GLImage(normal_res, buttonImage.getGLPos(), buttonImage.getGLDim());
		if (pressed_res != null)
			pressedImage = new GLImage(pressed_res, pressedImage.getGLPos(), pressedImage.getGLDim());
		UI.needRendering = true;
	}
	
	public void setSound(Integer sound_res) {
		sound = sound_res;
	}
	
	public void setTopImage(Integer img_res) {
		float[] pos = buttonImage.getGLPos();
		float[] dim = buttonImage.getGLDim();
		
		// The icon is 70% of the button's size and shares its center.
		dim[0] *= 0.7f;
		dim[1] *= 0.7f;
		if (img_res == null) {
			topImage = null;
		} else {
			topImage = new GLImage(img_res, pos, dim);
		}
	}
	
	public Pair<GLImage, GLImage> getImages() {
		return new Pair<GLImage, GLImage>(buttonImage, pressedImage);
	}
	
	public GLImage getTopImage() {
		return topImage;
	}
	
	private Integer getSound() {
		return sound;
	}
	
	public TouchListener getTouchListener() {
		return listener;
	}
	
	public void setTouchListener(TouchListener obj) {
		// A null listener is ignored; otherwise the old one is unregistered before the new one is
		// registered with this button.
		if (obj != null) {
			if (listener != null) MainProgram.glSurfaceView.removeTouchListener(listener);
			MainProgram.glSurfaceView.addTouchListener(obj, this);
			listener = obj;
		}
	}
	
	public void setEventListener(RButtonListener obj) {
		event = obj;
	}
	
	public void removeTouchListener() {
		// The field still holds the listener afterward, so getTouchListener keeps returning it.
		if (listener != null) MainProgram.glSurfaceView.removeTouchListener(listener);
	}
	
	@Override
	public void Draw(GL11 gl) {
		if (buttonImage != null && !pressed) {
			buttonImage.Draw(gl);
		}
		else if (pressedImage != null && pressed) {
			pressedImage.Draw(gl);
		}
		if (topImage != null) {
			topImage.Draw(gl);
		}
		string.Draw(gl);
	}
	
	@Override
	public boolean CheckBounds(float x, float y) {
		return buttonImage.CheckBounds(x, y);
	}
}
