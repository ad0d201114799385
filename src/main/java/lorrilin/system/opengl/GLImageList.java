/*
 * Shows a vertical, scrollable, clipped list of image rows inside a rectangle given by a center
 * (glPos) and half-extents (glDim), and lets a tap select one row. Rows are stacked down from the
 * top edge at a fixed step of fontHeight plus distance, and every add, remove or layout change
 * writes each row's coordinates from its index. A nested touch listener, registered with the
 * surface view on construction, turns vertical drags into addScroll calls and taps into onSelect.
 * Draw then shifts all rows by scrollValue and highlights the selected one, and finish unregisters
 * the listener.
 */
package lorrilin.system.opengl;

import android.view.MotionEvent;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import lorrilin.system.engine.MainProgram;
import lorrilin.system.engine.TouchListener;
import lorrilin.system.engine.UI;

public class GLImageList implements Drawable {

	private float[] glPos;
	private float[] glDim;
	private Vector<GLImage> elements;
	private float scrollValue;
	/**
	 * Vertical gap between rows; together with fontHeight it gives the row step, 0.15 with the
	 * defaults.
	 */
	private float distance = 0.08f;
	private float fontHeight = 0.07f;
	private TouchListener touchListener;
	private onSelectHandler selHandler;
	private boolean canSelect;
	private boolean canScroll;
	/**
	 * Selected row, matched by identity; null when none, and cleared when that row is removed.
	 */
	private GLImage selected = null;
	
	public interface onSelectHandler {
		public void onSelect(int idx, float GLy);
	}
	
	/**
	 * Separates taps from drags: a move of more than 1% of the view height from the press point
	 * starts a drag, and a release without a drag counts as a tap.
	 */
	class GLListListener implements TouchListener {
		private float last_y;
		private float start_y;
		private float end_y;
		private GLImageList list;
		boolean drag;
		public GLListListener(GLImageList imageList) {
			list = imageList;
			last_y = 0.0f;
		}
		
		@Override
		public void onTouchEvent(MotionEvent e) {
			if (e.getAction() == MotionEvent.ACTION_MOVE) {
				float y = e.getY();
				// With an 800-pixel-high view the threshold is 8 pixels; once it is passed, every
				// later move in the gesture scrolls.
				if (Math.abs((y - start_y) / MainProgram.glSurfaceView.getHeight()) > 0.01) {
					drag = true;
					// Pixels become GL units because the view spans 2 units vertically: a 40-pixel
					// move on an 800-pixel view scrolls by 0.1.
					list.addScroll(2.0f * (y - last_y) / MainProgram.glSurfaceView.getHeight());
				}
				// last_y is updated on every move, even below the threshold, so each scroll step
				// covers only the motion since the previous event.
				last_y = y;
			}
			else if (e.getAction() == MotionEvent.ACTION_DOWN) {
				last_y = e.getY();
				start_y = last_y;
				// Each press resets the drag flag so a new gesture starts out as a possible tap.
				drag = false;
			}
			else if (e.getAction() == MotionEvent.ACTION_UP) {
				end_y = e.getY();
				if (!drag) 
					list.onSelect(end_y);
			}
		}
		
	}
	
	public GLImageList(float[] d_glPos, float[] d_glDim) {
		glPos = d_glPos;
		glDim = d_glDim;
		touchListener = new GLListListener(this);
		// The listener is registered together with this list and stays registered until finish
		// removes it.
		MainProgram.glSurfaceView.addTouchListener(touchListener, this);
		elements = new Vector<GLImage>();
		scrollValue = 0.0f;
		canSelect = true;
		canScroll = true;
		selHandler = null;
	}
	
	//set height of every image in this list
	public void setImageHeight(float h) {
		fontHeight = h;
		// Rows already added are laid out again with the new height.
		setGLDim(glDim);
	}
	
	//remove touchlistener
	public void finish() {
		MainProgram.glSurfaceView.removeTouchListener(touchListener);
	}
	
	//set if list should scroll
	public void setIsScrollable(boolean flag) {
		canScroll = flag;
	}
	
	//set new dimensions
	public void setGLDim(float[] d_glDim) {
		// Only the first two components are copied, and scroll returns to the top because every
		// row position is rebuilt.
		glDim = new float[]{d_glDim[0], d_glDim[1]};
		scrollValue = 0.0f;
		Vector<GLImage> elems = elements;
		// Re-adding each row in order through addElement gives it the coordinates and size for its
		// index under the new layout.
		elements = new Vector<GLImage>();
		for (GLImage f : elems) {
			addElement(f);
		}
		UI.needRendering = true;
	}
	
	//set new position
	public void setGLPos(float[] d_glPos) {
		// Same rebuild as setGLDim, so rows follow the new position and scroll returns to the top.
		glPos = new float[] {d_glPos[0], d_glPos[1]};
		scrollValue = 0.0f;
		Vector<GLImage> elems = elements;
		elements = new Vector<GLImage>();
		for (GLImage f : elems) {
			addElement(f);
		}
		UI.needRendering = true;
	}
	
	//Sets a handler for row selection
	public void setOnSelectHandler(onSelectHandler handler) {
		selHandler = handler;
	}
	
	//Returns the index of selected row
	public int getSelectedIndex() {
		if (selected != null) {
			// The search is by identity, so a selected row that is no longer in the list gives -1,
			// the same as no selection.
			for (int i=0; i<elements.size(); i++) {
				if (elements.elementAt(i) == selected) return i;
			}
			return -1;
		}
		else {
			return -1;
		}
	}
	
	//adds an image row and returns the row data in it's most appropriate location
	public GLImage addElement(int resourceId) {
		UI.needRendering = true;
		// Row i is centered half a step below the top of its slot: with glPos[1] 0, glDim[1] 0.5
		// and default sizes, row 0 sits at y 0.425 and row 2 at 0.125.
		float[] glCoords = new float[] { glPos[0], 
										 glPos[1] + glDim[1] - (fontHeight + distance) * elements.size() - fontHeight / 2 - distance / 2  };
		float[] glDims = new float[] { glDim[0], fontHeight };
		// A new row takes the list's full half-width and fontHeight as its height.
		GLImage ret = new GLImage(resourceId, glCoords, glDims);
		elements.add(ret);
		return ret;
	}
	
	//adds an image row and returns the row data in it's most appropriate location
	public GLImage addElement(GLImage img) {
		UI.needRendering = true;
		float[] glCoords = new float[] { glPos[0], 
										 glPos[1] + glDim[1] - (fontHeight + distance) * elements.size() - fontHeight / 2 - distance / 2  };
		float[] glDims = new float[] { glDim[0], fontHeight };
		// The given image is moved and resized in place rather than copied, so the caller's
		// reference is the list's row.
		img.setGLCoords(glCoords);
		img.setGLDims(glDims);
		elements.add(img);
		return img;
	}
	
	public Vector<GLImage> getElements() {
		// Callers get a new vector holding the same rows, so adding or removing through it leaves
		// the list unchanged.
		return new Vector<GLImage>(elements);
	}
	
	//removes the row with given resourceId
	public void removeElement(int resourceId) {
		UI.needRendering = true;
		// Only the first row with this resource id is removed; rows before it keep their
		// coordinates and each row after it moves up one step to the y of its new index. If none
		// matches, the list is rebuilt unchanged.
		Vector<GLImage> newElements = new Vector<GLImage>();
		boolean found = false;
		for (int i=0; i<elements.size(); i++) {
			GLImage s = elements.elementAt(i);
			if (found || (!found && s.getResourceId() != resourceId)) {
				if (!found) newElements.add(s);
				else {
					float[] glCoords = new float[] { glPos[0], 
							 glPos[1] + glDim[1] - (fontHeight + distance) * newElements.size() - fontHeight / 2 - distance / 2  };
					s.setGLCoords(glCoords);
					newElements.add(s);
				}
			}
			else {
				// Removing the selected row clears the selection so Draw does not highlight a row
				// that is gone.
				if (selected == s) selected = null;
				found = true;
			}
		}
		
		elements = newElements;
	}
	
	//removes a speficic row
	
	public void removeElement(GLImage img) {
		UI.needRendering = true;
		// Same rebuild as removal by resource id, but matching this exact image instance.
		Vector<GLImage> newElements = new Vector<GLImage>();
		boolean found = false;
		for (int i=0; i<elements.size(); i++) {
			GLImage s = elements.elementAt(i);
			if (found || (!found && s != img)) {
				if (!found) newElements.add(s);
				else {
					float[] glCoords = new float[] { glPos[0], 
							 glPos[1] + glDim[1] - (fontHeight + distance) * newElements.size() - fontHeight / 2 - distance / 2  };
					s.setGLCoords(glCoords);
					newElements.add(s);
				}
			}
			else {
				if (selected == s) selected = null;
				found = true;
			}
		}
		
		elements = newElements;
	}
	
	//removes the row at given index
	public void removeElementAtIndex(int index) {
		UI.needRendering = true;
		// An index outside 0 to size - 1 matches nothing, so the list stays as it was.
		Vector<GLImage> newElements = new Vector<GLImage>();
		boolean found = false;
		for (int i=0; i<elements.size(); i++) {
			GLImage s = elements.elementAt(i);
			if (found || (!found && index != i)) {
				if (!found) newElements.add(s);
				else {
					float[] glCoords = new float[] { glPos[0], 
							 glPos[1] + glDim[1] - (fontHeight + distance) * newElements.size() - fontHeight / 2 - distance / 2  };
					s.setGLCoords(glCoords);
					newElements.add(s);
				}
			}
			else {
				if (selected == s) selected = null;
				found = true;
			}
		}
		
		elements = newElements;
	}
	
	/**
	 * Draw and onSelect both lock the list, so a tap cannot change the selection while a frame is
	 * drawn.
	 */
	@Override
	public synchronized void Draw(GL11 gl) {
		//enable Scissor Test
		gl.glEnable(GL10.GL_SCISSOR_TEST);
		//find coords of the element to scissor
		int[] scissorCoords = GLRenderer.getScissorCoords(glPos, glDim);
		//scissor
		gl.glScissor(scissorCoords[0], scissorCoords[1], scissorCoords[2], scissorCoords[3]);
		//Draw background
		gl.glBindTexture(GL11.GL_TEXTURE_2D, 0);
		// The background is a dark gray quad filling the list rectangle, drawn at z -1 with the
		// shared empty quad scaled to the half-extents.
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
		// Color is reset to white so the textured rows drawn next are not tinted.
		gl.glColor4f(1,1,1,1);
		gl.glPopMatrix();
		
		//translate
		gl.glPushMatrix();
		// A negative scrollValue moves every row up, and rows pushed past the top are cut off by
		// the scissor box set above.
		gl.glTranslatef(0, -scrollValue, 0);
		gl.glDisableClientState(GL11.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		for (GLImage s : elements) {
			if (selected == s) {
				// The highlight is centered on the selected row's slot and scaled to half a step,
				// so it covers the row plus its gap; it is drawn before the row so the image stays
				// on top.
				float sel_y = (glPos[1] + glDim[1] - (fontHeight + distance) * elements.indexOf(selected) - fontHeight / 2 - distance / 2);
				gl.glBindTexture(GL11.GL_TEXTURE_2D, 0);
				gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
				gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
				gl.glFrontFace(GL10.GL_CW);
				gl.glVertexPointer(3, GL10.GL_FLOAT, 0, GLEmptyQuad.vertexBuffer);
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, GLEmptyQuad.textureBuffer);
				gl.glPushMatrix();
				gl.glTranslatef(glPos[0], sel_y, -1);
				gl.glScalef(glDim[0], (fontHeight + distance) / 2, 1);
				gl.glColor4f(1.0f, 0.5f, 0.0f, 1.0f);
				gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, GLEmptyQuad.vertices.length / 3);
				gl.glColor4f(1,1,1,1);
				gl.glPopMatrix();
				// The arrays are switched off again so each row's Draw starts from the same client
				// state as rows without a highlight.
				gl.glDisableClientState(GL11.GL_VERTEX_ARRAY);
				gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
			}
			s.Draw(gl);
		}
		gl.glPopMatrix();
		gl.glDisableClientState(GL11.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		gl.glDisable(GL10.GL_SCISSOR_TEST);
	}
	
	//set selected row with resourceId
	public void setSelected(int resourceId) {
		UI.needRendering = true;
		// Without a matching row the selection stays as it was.
		for (GLImage i : elements) {
			if (i.getResourceId() == resourceId) {
				selected = i;
				break;
			}
		}
	}
	
	//set selected row with GLImage img
	public void setSelected(GLImage img) {
		UI.needRendering = true;
		for (GLImage i : elements) {
			if (i == img) {
				selected = i;
				break;
			}
		}
	}
	
	//set selected row with index
	public void setSelectedIndex(int index) {
		UI.needRendering = true;
		
		// An index out of range leaves the selection unchanged.
		if (index >= 0 && index < elements.size()) {
			selected = elements.elementAt(index);
		}
	}
	
	public void addScroll(float value) {
		UI.needRendering = true;
		if (!canScroll) return;
		
		// Number of rows that fit in the list height: with glDim[1] 0.5 and defaults it is (1.0 -
		// 0.08) / 0.15, about 6.1, so six rows fit and a list of six or fewer rows does not
		// scroll.
		float elem_count = (glDim[1] * 2.0f - distance) / (fontHeight + distance);	
		if (elem_count > elements.size()) return;
		// Scroll stays between 0 and minus the step times the rows that do not fit, so 10 rows
		// with six visible allow down to -0.6. A step that would leave this range is dropped
		// whole, not clamped.
		if (scrollValue + value < -((elements.size() - (int)elem_count) * (fontHeight + distance))) return;
		if (scrollValue + value > 0) return;
		
		scrollValue += value;
	}

	public void setIsSelectible(boolean flag) {
		canSelect = flag;
	}
	
	@Override
	public boolean CheckBounds(float x, float y) {
		// Edges count as inside; glDim holds half-extents around glPos.
		return (!(x > glPos[0] + glDim[0] || x < glPos[0] - glDim[0]) && !(y > glPos[1] + glDim[1] || y < glPos[1] - glDim[1]));
	}

	//maps a screen y coordinate to a row and selects it
	public synchronized void onSelect(float y) {
		if (!canSelect)	return;
		float start_y = glPos[1] + glDim[1];
		float end_y = glPos[1] - glDim[1];
		// Screen y in pixels, growing downward, becomes GL y from 1 at the top to -1 at the
		// bottom.
		float glY = 1.0f - (y / (float)MainProgram.glSurfaceView.getHeight()) * 2.0f;
		// Adding scrollValue undoes the scroll shift, giving the fraction of the way down the list
		// rectangle.
		float ratio = (glY - start_y + scrollValue) / (end_y - start_y);
		float elem_count = (glDim[1] * 2.0f) / (fontHeight + distance);
		// Example: glPos[1] 0, glDim[1] 0.5, no scroll and a tap at GL y 0.3 give ratio 0.2, a row
		// count of 1.0 / 0.15, about 6.67, and index 1, the row whose slot runs from 0.35 down to
		// 0.2.
		int idx = (int)(ratio * elem_count);
		if (idx >= 0 && idx < elements.size()) selected = elements.elementAt(idx);
		// The handler runs on every tap while selection is enabled, even when idx lies outside the
		// rows and the selection is left unchanged.
		if (selHandler != null) selHandler.onSelect(idx, glY);
	}

	public GLImage getSelected() {
		return selected;
	}
}
