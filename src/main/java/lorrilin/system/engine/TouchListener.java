/*
 * Receives the raw MotionEvent that UI hands to a hit or locking listener.
 */
package lorrilin.system.engine;

import android.view.MotionEvent;

public interface TouchListener {
	public void onTouchEvent(MotionEvent e);
}
