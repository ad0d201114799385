/*
 * Callback type that receives a key code and its Android KeyEvent on key down.
 */
package lorrilin.system.opengl;

import android.view.KeyEvent;

public interface GLKeyHandler {
	public void onKeyDown(int keyCode, KeyEvent e);
}
