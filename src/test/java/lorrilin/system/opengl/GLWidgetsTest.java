/*
 * Drives the OpenGL widgets with taps and keys on a simulated device. GLStringList is chained into
 * a ring of three columns that share selection and scrolling. GLTextField is typed into through
 * the game keyboard and hardware keys. GLText is checked for how it breaks text into lines. Each
 * test gets a new device from start() and closes it in stop().
 */
package lorrilin.system.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import lorrilin.stubs.Launcher;
import lorrilin.system.R;
import lorrilin.system.engine.GameLoop;
import lorrilin.system.engine.MainProgram;
import lorrilin.system.engine.UI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class GLWidgetsTest {
    private Launcher.Device device;

    @Before
    public void start() throws Exception {
        // A new device for each test, with its first dialog dismissed, so every test begins from
        // the same screen.
        device = new Launcher.Device("127.0.0.1", "255.0.0.0", s -> { });
        device.dialog("OK");
    }

    @After
    public void stop() throws Exception {
        device.close();
    }

    /**
     * Builds the list while holding GameLoop.stateLock, with rows "r0" onward. With the y centre
     * 0.1 and the half height 0.42, the top is 0.52, and rows are 0.08 apart.
     */
    private static GLStringList list(float x, int rows) {
        synchronized (GameLoop.stateLock) {
            GLStringList l = new GLStringList(R.drawable.basefont, new float[]{x, 0.1f}, new float[]{0.3f, 0.42f}, 0.04f);
            for (int i = 0; i < rows; i++)
                l.addElement("r" + i);
            return l;
        }
    }

    @Test
    public void stringListSelectsScrollsAndRemovesAcrossItsRing() {
        GLStringList a = list(-1f, 20), b = list(0f, 20), c = list(1f, 20);
        // a to b, b to c and c back to a form a ring, so any column passes selection and scrolling
        // to the other two.
        a.setChainList(b);
        b.setChainList(c);
        c.setChainList(a);
        List<Integer> picked = new ArrayList<>();
        a.setOnSelectHandler((idx, y) -> picked.add(idx));

        // A tap on the last column's third row (rows 0.08 apart from the top 0.52) selects it in
        // every column and reaches the first column's handler.
        device.tap(1f, 0.32f);
        // By the arithmetic, 0.52 - 0.32 = 0.20, and 0.20 / 0.08 = 2.5, so the tap lands in row 2.
        assertEquals(List.of(2), picked);
        assertEquals(2, a.getSelectedIndex());
        assertEquals("r2", b.getSelected());
        assertEquals(2, c.getSelectedIndex());

        // Scrolling one column scrolls the ring; a tap then maps to the scrolled row.
        b.addScroll(-0.08f);
        // Scrolling b by -0.08, one row, also scrolls a and c. The visible rows now run from 1 to
        // 10.
        assertEquals(-0.08f, a.getScroll(), 1e-6);
        assertEquals(1, (int) a.getVisibleBounds().getL());
        assertEquals(10, (int) c.getVisibleBounds().getR());
        // The tap at y 0.48 is 0.04 below the top, which is row 0 of the view; with one row
        // scrolled, that is row 1.
        device.tap(-1f, 0.48f);
        assertEquals(1, a.getSelectedIndex());
        // A large scroll either way is clamped: down it stops with row 19, the last row, at the
        // bottom, and up it stops at 0.
        a.addScroll(-100f);
        assertEquals(19, (int) a.getVisibleBounds().getR());
        a.addScroll(100f);
        assertEquals(0f, c.getScroll(), 0f);

        // Out of range: no selection change and no handler call.
        a.setSelectedIndex(99);
        // Index 99 is out of range, so the selection stays at 1.
        assertEquals(1, b.getSelectedIndex());
        GLStringList shortList = list(-1f, 2);
        shortList.setOnSelectHandler((idx, y) -> picked.add(100 + idx));
        // y 0 is 0.52 below the top, which gives row 6 by the same arithmetic and is past the two
        // rows of shortList. No handler is called, picked stays [2, 1], and shortList keeps -1.
        device.tap(-1f, 0f);
        assertEquals(List.of(2, 1), picked);
        assertEquals(-1, shortList.getSelectedIndex());
        shortList.finish();

        // Removing the selected row clears the selection; removal by text takes the first match.
        a.addElement("r0");
        // a now ends with an extra "r0". Removing "r1", the selected row, clears the selection.
        a.removeElement("r1");
        assertNull(a.getSelected());
        assertEquals(-1, a.getSelectedIndex());
        // Removing "r0" removes only its first match, so "r2" becomes the first row and the added
        // "r0" stays last.
        a.removeElement("r0");
        assertEquals("r2", a.getCoreElement(0).getAsciiString());
        assertEquals("r0", a.getCoreElement(a.size() - 1).getAsciiString());
        a.clear();
        assertEquals(0, a.size());
    }

    /** Taps the game keyboard's key at keyboard coordinates (0..1 across, 0 at its bottom). */
    private void key(float x, float y) {
        // Maps keyboard x 0..1 to screen x -aspect..aspect, and keyboard y 0..1 to screen y
        // -1..-0.2. For example, the key at (0.5, 0.5) is tapped at (0, -0.6).
        device.tap((2 * x - 1) * MainProgram.glSurfaceView.getAspectRatio(), 0.8f * y - 1);
    }

    @Test
    public void textFieldTypesThroughTheGameKeyboardAndHardwareKeys() {
        GLTextField field;
        synchronized (GameLoop.stateLock) {
            // The field is built while holding GameLoop.stateLock.
            field = new GLTextField(R.drawable.basefont, new float[]{0f, 0.5f}, new float[]{0.4f, 0.08f}, 0.05f);
        }
        List<String> changes = new ArrayList<>();
        field.setOnChangeHandler(changes::add);
        // Setting the text in code fires no change event.
        field.setText("Jo");
        assertTrue(changes.isEmpty());

        // A tap on the field opens the game keyboard.
        device.tap(0f, 0.5f);
        assertTrue(UI.keyboard);
        key(0.75f, 0.6f);  // I
        key(0.05f, 0.9f);  // 1
        key(0.75f, 0.1f);  // space
        key(0.35f, 0.4f);  // F
        key(0.95f, 0.4f);  // DEL
        device.keys("b");
        // Every key press, and the hardware key "b", fires one change. DEL removes the "F", and
        // "b" arrives as "B".
        assertEquals(List.of("Joi", "Joi1", "Joi1 ", "Joi1 F", "Joi1 ", "Joi1 B"), changes);
        // ENTER closes the keyboard and keeps the text.
        key(0.95f, 0.1f);  // ENTER
        assertFalse(UI.keyboard);
        assertEquals("Joi1 B", field.getText());
    }

    @SuppressWarnings("unchecked")
    private static List<String> lines(GLText text) throws Exception {
        Field f = GLText.class.getDeclaredField("lines");
        f.setAccessible(true);
        List<String> out = new ArrayList<>();
        for (GLString s : (Vector<GLString>) f.get(text))
            out.add(s.getAsciiString());
        return out;
    }

    @Test
    public void textWrapsAtSpacesCutsLongWordsAndKeepsNewlinesOnlyWhenAllowed() throws Exception {
        // A box 0.4 wide holds 8 glyphs of 0.05.
        GLText text = new GLText("aaa bbb ccc", new float[]{0f, 0f}, new float[]{0.2f, 0.3f}, 0.05f);
        // "aaa bbb" is 7 glyphs and fits in 8, so the break falls at the next space.
        assertEquals(List.of("aaa bbb", "ccc"), lines(text));
        text.setText("abcdefghijkl xy");
        // A 12-letter word has no space to break at, so it is cut after 8 glyphs.
        assertEquals(List.of("abcdefgh", "ijkl xy"), lines(text));
        text.setText("a\nb");
        // Without permission, a newline becomes a space. Allowing newlines lays the text out again
        // at once with the break kept.
        assertEquals(List.of("a b"), lines(text));
        text.setIsNewlineAllowed(true);
        assertEquals(List.of("a", "b"), lines(text));
    }
}
