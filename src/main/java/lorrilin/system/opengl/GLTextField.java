package lorrilin.system.opengl;

import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import lorrilin.system.engine.MainProgram;
import lorrilin.system.engine.TouchListener;

/**
 * One line of editable text in a box centred at glPos with half-extents glDim. Tapping it opens
 * the game's keyboard. As in GLStringList, the first glyph is centred fontSize from the left edge
 * and glyphs are fontSize apart.
 */
public class GLTextField implements Drawable {

	public interface OnChangeHandler {
		public void onChange(String text);
	}

	private float[] glPos;
	private float[] glDim;
	private String text = "";
	private GLString string;
	private OnChangeHandler changeHandler = null;

	/**
	 * The GL keyboard sends every key as KEYCODE_SOFT_RIGHT, so the real code is read from the
	 * event. Letters are capitalised at the start of a word or with shift held.
	 */
	private final GLKeyHandler keyHandler = new GLKeyHandler() {
		@Override
		public void onKeyDown(int keyCode, KeyEvent e) {
			int code = e.getKeyCode();
			String t = text;
			if (code == KeyEvent.KEYCODE_ENTER) {
				MainProgram.glSurfaceView.hideKeyboard();
				return;
			}
			if (code == KeyEvent.KEYCODE_DEL) {
				if (t.length() > 0) t = t.substring(0, t.length() - 1);
			}
			else if (code == KeyEvent.KEYCODE_SPACE) {
				t += ' ';
			}
			else if (code >= KeyEvent.KEYCODE_A && code <= KeyEvent.KEYCODE_Z) {
				boolean upper = e.isShiftPressed() || t.length() == 0 || t.endsWith(" ");
				t += (char)((upper ? 'A' : 'a') + code - KeyEvent.KEYCODE_A);
			}
			else if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) {
				t += (char)('0' + code - KeyEvent.KEYCODE_0);
			}
			if (t.equals(text)) return;
			setText(t);
			if (changeHandler != null) changeHandler.onChange(text);
		}
	};

	public GLTextField(int resourceId, float[] glPos, float[] glDim, float fontSize) {
		this.glPos = new float[] { glPos[0], glPos[1] };
		this.glDim = new float[] { glDim[0], glDim[1] };
		string = new GLString(resourceId, "", new float[] { glPos[0] - glDim[0] + fontSize, glPos[1] }, fontSize);
		MainProgram.glSurfaceView.addTouchListener(new TouchListener() {
			@Override
			public void onTouchEvent(MotionEvent e) {
				// UI only passes touches inside the box, so a release here is a tap on the field.
				if (e.getAction() == MotionEvent.ACTION_UP) {
					MainProgram.glSurfaceView.setKeyHandler(keyHandler);
					MainProgram.glSurfaceView.showKeyboard();
				}
			}
		}, this);
	}

	/**
	 * Does not call the change handler. Null becomes "".
	 */
	public void setText(String t) {
		text = (t == null) ? "" : t;
		string.SetString(text);
	}

	public String getText() {
		return text;
	}

	public void setOnChangeHandler(OnChangeHandler handler) {
		changeHandler = handler;
	}

	@Override
	public void Draw(GL11 gl) {
		// Untextured dark box behind the text, as in GLImageList.
		gl.glBindTexture(GL11.GL_TEXTURE_2D, 0);
		gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		gl.glFrontFace(GL10.GL_CW);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, GLEmptyQuad.vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, GLEmptyQuad.textureBuffer);
		gl.glPushMatrix();
		gl.glTranslatef(glPos[0], glPos[1], -1);
		gl.glScalef(glDim[0], glDim[1], 1);
		gl.glColor4f(0.1f, 0.1f, 0.1f, 1.0f);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, GLEmptyQuad.vertices.length / 3);
		gl.glColor4f(1, 1, 1, 1);
		gl.glPopMatrix();
		gl.glDisableClientState(GL11.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		string.Draw(gl);
	}

	@Override
	public boolean CheckBounds(float x, float y) {
		// Points on the edges count as inside.
		return (!(x > glPos[0] + glDim[0] || x < glPos[0] - glDim[0]) && !(y > glPos[1] + glDim[1] || y < glPos[1] - glDim[1]));
	}
}
