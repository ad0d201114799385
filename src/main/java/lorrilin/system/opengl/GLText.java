package lorrilin.system.opengl;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL11;

import lorrilin.system.R;
import lorrilin.system.engine.UI;

/**
 * Word-wrapped text inside a box centred at glPos with half-extents glDim, laid out from the
 * top-left corner. As in GLString, each character takes fontSize horizontally, so a line holds
 * 2*glDim[0]/fontSize characters. Lines are 1.5*fontSize apart: basefont glyphs use little more
 * than that of their 2*fontSize quads, and the callers' boxes are sized for it. Lines that do not
 * fit the height still draw, below the box.
 */
public class GLText implements Drawable {

	private float[] glPos;
	private float[] glDim;
	private float fontSize;
	private String text;
	private float[] color = null;
	private boolean newlineAllowed = false;
	private Vector<GLString> lines = new Vector<GLString>();

	public GLText(String text, float[] glPos, float[] glDim, float fontSize) {
		this.glPos = new float[] { glPos[0], glPos[1] };
		this.glDim = new float[] { glDim[0], glDim[1] };
		this.fontSize = fontSize;
		setText(text);
	}

	public void setText(String text) {
		this.text = (text == null) ? "" : text;
		layout();
	}

	/**
	 * When true, '\n' starts a new line; otherwise it counts as a space.
	 */
	public void setIsNewlineAllowed(boolean flag) {
		newlineAllowed = flag;
		layout();
	}

	public void setColor(GLColor c) {
		color = (c == null) ? null : c.asFloatArray();
		for (GLString s : lines) s.setColor(color);
	}

	/**
	 * Wraps at spaces; a word longer than a line is cut. A new vector replaces the old one, so a
	 * frame being drawn keeps a consistent set of lines.
	 */
	private void layout() {
		int perLine = Math.max(1, (int)(2 * glDim[0] / fontSize + 0.001f));
		Vector<String> rows = new Vector<String>();
		String[] paragraphs = newlineAllowed ? text.split("\n", -1) : new String[] { text.replace('\n', ' ') };
		for (String paragraph : paragraphs) {
			String line = "";
			for (String word : paragraph.split(" ")) {
				if (word.length() == 0) continue;
				if (line.length() > 0 && line.length() + 1 + word.length() <= perLine) {
					line += " " + word;
					continue;
				}
				if (line.length() > 0) rows.add(line);
				while (word.length() > perLine) {
					rows.add(word.substring(0, perLine));
					word = word.substring(perLine);
				}
				line = word;
			}
			rows.add(line);
		}

		// Glyph k of a line is centred at left + fontSize/2 + k*fontSize, line i at
		// top - 0.75*fontSize - 1.5*fontSize*i.
		Vector<GLString> newLines = new Vector<GLString>();
		for (int i = 0; i < rows.size(); i++) {
			GLString s = new GLString(R.drawable.basefont, rows.elementAt(i), new float[] {
					glPos[0] - glDim[0] + fontSize / 2,
					glPos[1] + glDim[1] - 1.5f * fontSize * (i + 0.5f) }, fontSize);
			s.setColor(color);
			newLines.add(s);
		}
		lines = newLines;
		UI.needRendering = true;
	}

	@Override
	public void Draw(GL11 gl) {
		for (GLString s : lines) s.Draw(gl);
	}

	@Override
	public boolean CheckBounds(float x, float y) {
		return false;
	}
}
