package lorrilin.system.opengl;

import android.view.MotionEvent;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import lorrilin.system.engine.MainProgram;
import lorrilin.system.engine.Pair;
import lorrilin.system.engine.TouchListener;
import lorrilin.system.engine.UI;

/**
 * A vertical list of text rows inside a box centred at glPos with half-extents glDim: the GLString
 * twin of GLImageList. Rows are 2*fontHeight apart, so row i is centred at
 * top - 2*fontHeight*i - fontHeight. Its first glyph is centred fontHeight from the left edge, so
 * the glyph quads (2*fontHeight wide, fontHeight apart, as GLString draws them) stay inside the
 * scissored box. Rows can scroll, and one row can be selected.
 *
 * Lists joined into a ring with setChainList (a -> b -> c -> a) act as columns of one table:
 * selecting, tapping and scrolling one of them does the same to every list in the ring, once
 * each.
 */
public class GLStringList implements Drawable {

	private int resourceId;
	private float[] glPos;
	private float[] glDim;
	private float fontHeight;
	private Vector<GLString> elements;
	private float scrollValue;
	private TouchListener touchListener;
	private onSelectHandler selHandler;
	private boolean canSelect;
	private GLString selected = null;
	private GLStringList chain = null;

	public interface onSelectHandler {
		public void onSelect(int idx, float GLy);
	}

	/**
	 * Turns touches into scrolling or selection, as in GLImageList. A move of more than 1% of the
	 * surface height counts as a drag, and a release without a drag selects a row.
	 */
	class GLListListener implements TouchListener {
		private float last_y;
		private float start_y;
		private GLStringList list;
		boolean drag;
		public GLListListener(GLStringList stringList) {
			list = stringList;
			last_y = 0.0f;
		}

		@Override
		public void onTouchEvent(MotionEvent e) {
			if (e.getAction() == MotionEvent.ACTION_MOVE) {
				float y = e.getY();
				if (Math.abs((y - start_y) / MainProgram.glSurfaceView.getHeight()) > 0.01) {
					drag = true;
					// Pixel delta times 2/height gives GL units; dragging down moves the rows down.
					list.addScroll(2.0f * (y - last_y) / MainProgram.glSurfaceView.getHeight());
				}
				last_y = y;
			}
			else if (e.getAction() == MotionEvent.ACTION_DOWN) {
				last_y = e.getY();
				start_y = last_y;
				drag = false;
			}
			else if (e.getAction() == MotionEvent.ACTION_UP) {
				if (!drag)
					list.onTap(e.getY());
			}
		}
	}

	public GLStringList(int resourceId, float[] d_glPos, float[] d_glDim, float fontSize) {
		this.resourceId = resourceId;
		glPos = new float[] { d_glPos[0], d_glPos[1] };
		glDim = new float[] { d_glDim[0], d_glDim[1] };
		fontHeight = fontSize;
		elements = new Vector<GLString>();
		scrollValue = 0.0f;
		canSelect = true;
		selHandler = null;
		touchListener = new GLListListener(this);
		MainProgram.glSurfaceView.addTouchListener(touchListener, this);
	}

	//remove touchlistener
	public void finish() {
		MainProgram.glSurfaceView.removeTouchListener(touchListener);
	}

	//Sets a handler for row selection; it only ever gets an index of an existing row
	public void setOnSelectHandler(onSelectHandler handler) {
		selHandler = handler;
	}

	//set if tapping a row selects it
	public void setIsSelectible(boolean flag) {
		canSelect = flag;
	}

	//link the next list of the ring
	public void setChainList(GLStringList next) {
		chain = next;
	}

	//adds a row without colour at the bottom
	public synchronized void addElement(String text) {
		elements.add(new GLString(resourceId, text, new float[] { glPos[0] - glDim[0] + fontHeight, 0 }, fontHeight));
		UI.needRendering = true;
	}

	//removes the row at given index; an out-of-range index removes nothing
	public synchronized void removeElement(int index) {
		if (index < 0 || index >= elements.size()) return;
		if (elements.remove(index) == selected) selected = null;
		// Keeps the scroll inside the limits of the shorter list.
		scrollBy(0);
	}

	//removes the first row with given text
	public synchronized void removeElement(String text) {
		for (int i = 0; i < elements.size(); i++) {
			if (elements.elementAt(i).getAsciiString().equals(text)) {
				removeElement(i);
				return;
			}
		}
	}

	public synchronized void clear() {
		elements.clear();
		selected = null;
		scrollValue = 0.0f;
		UI.needRendering = true;
	}

	public int size() {
		return elements.size();
	}

	//the row itself, so callers can recolour or rewrite it
	public GLString getCoreElement(int index) {
		return elements.elementAt(index);
	}

	//text of the selected row, or null
	public String getSelected() {
		GLString s = selected;
		return (s == null) ? null : s.getAsciiString();
	}

	//index of the selected row, or -1
	public int getSelectedIndex() {
		GLString s = selected;
		return (s == null) ? -1 : elements.indexOf(s);
	}

	//selects the row at index in every list of the ring; each list ignores an index it lacks
	public void setSelectedIndex(int index) {
		GLStringList l = this;
		do {
			l.select(index);
			l = l.chain;
		} while (l != null && l != this);
	}

	private synchronized void select(int index) {
		if (index >= 0 && index < elements.size()) selected = elements.elementAt(index);
		UI.needRendering = true;
	}

	/**
	 * Scroll is 0 at the top and negative once scrolled down. It never goes below
	 * 2*glDim[1] - size*2*fontHeight, where the last row touches the bottom edge.
	 */
	public float getScroll() {
		return scrollValue;
	}

	//scrolls every list of the ring; a positive value moves towards the top
	public void addScroll(float value) {
		GLStringList l = this;
		do {
			l.scrollBy(value);
			l = l.chain;
		} while (l != null && l != this);
	}

	private synchronized void scrollBy(float value) {
		float min = Math.min(0.0f, 2 * glDim[1] - elements.size() * 2 * fontHeight);
		scrollValue = Math.max(min, Math.min(0.0f, scrollValue + value));
		UI.needRendering = true;
	}

	/**
	 * First and last index of the rows that are wholly inside the box. With fontHeight 0.04, a
	 * half-height of 0.42 and scroll -0.08, rows 1 to 10 are visible.
	 */
	public Pair<Integer, Integer> getVisibleBounds() {
		float pitch = 2 * fontHeight;
		int first = (int)Math.ceil(-scrollValue / pitch - 0.001f);
		int last = Math.min(elements.size(), (int)Math.floor((2 * glDim[1] - scrollValue) / pitch + 0.001f)) - 1;
		return new Pair<Integer, Integer>(first, last);
	}

	//maps a screen y coordinate to a row and selects it across the ring
	private void onTap(float y) {
		if (!canSelect) return;
		float glY = 1.0f - (y / (float)MainProgram.glSurfaceView.getHeight()) * 2.0f;
		int idx = (int)Math.floor((glPos[1] + glDim[1] - glY - scrollValue) / (2 * fontHeight));
		if (idx < 0 || idx >= elements.size()) return;
		setSelectedIndex(idx);
		// Handlers run after every list has its selection, so a tap on any column reaches the
		// handler of the column that has one.
		GLStringList l = this;
		do {
			if (l.selHandler != null && idx < l.size()) l.selHandler.onSelect(idx, glY);
			l = l.chain;
		} while (l != null && l != this);
	}

	/**
	 * Draws the background, the highlight and the rows, scissored to the box.
	 */
	@Override
	public synchronized void Draw(GL11 gl) {
		gl.glEnable(GL10.GL_SCISSOR_TEST);
		int[] scissorCoords = GLRenderer.getScissorCoords(glPos, glDim);
		gl.glScissor(scissorCoords[0], scissorCoords[1], scissorCoords[2], scissorCoords[3]);

		gl.glBindTexture(GL11.GL_TEXTURE_2D, 0);
		gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		gl.glFrontFace(GL10.GL_CW);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, GLEmptyQuad.vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, GLEmptyQuad.textureBuffer);
		drawBox(gl, glPos[1], glDim[1], 0.1f, 0.1f, 0.1f);
		int sel = getSelectedIndex();
		if (sel != -1) drawBox(gl, rowY(sel), fontHeight, 1.0f, 0.5f, 0.0f);
		gl.glDisableClientState(GL11.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);

		for (int i = 0; i < elements.size(); i++) {
			float y = rowY(i);
			if (y - fontHeight > glPos[1] + glDim[1] || y + fontHeight < glPos[1] - glDim[1]) continue;
			gl.glPushMatrix();
			gl.glTranslatef(0, y, 0);
			elements.elementAt(i).Draw(gl);
			gl.glPopMatrix();
		}
		gl.glDisable(GL10.GL_SCISSOR_TEST);
	}

	//on-screen centre of row i, scroll included
	private float rowY(int i) {
		return glPos[1] + glDim[1] - 2 * fontHeight * i - fontHeight - scrollValue;
	}

	//untextured box across the list width, centred at y
	private void drawBox(GL11 gl, float y, float halfHeight, float r, float g, float b) {
		gl.glPushMatrix();
		gl.glTranslatef(glPos[0], y, -1);
		gl.glScalef(glDim[0], halfHeight, 1);
		gl.glColor4f(r, g, b, 1.0f);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, GLEmptyQuad.vertices.length / 3);
		gl.glColor4f(1, 1, 1, 1);
		gl.glPopMatrix();
	}

	@Override
	public boolean CheckBounds(float x, float y) {
		// Points on the edges count as inside.
		return (!(x > glPos[0] + glDim[0] || x < glPos[0] - glDim[0]) && !(y > glPos[1] + glDim[1] || y < glPos[1] - glDim[1]));
	}
}
