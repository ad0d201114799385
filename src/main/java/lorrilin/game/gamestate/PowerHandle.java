package lorrilin.game.gamestate;

import android.view.MotionEvent;

import lorrilin.system.engine.MainProgram;
import lorrilin.system.engine.TouchListener;

class PowerHandle implements TouchListener {

	private float last_y;
	private float h;

	PowerHandle() {
		// The height is read once at construction and scales every drag.
		h = MainProgram.glSurfaceView.getHeight();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorrilin.system.engine.TouchListener#onTouchEvent(android.view.MotionEvent)
	 */
	public void onTouchEvent(MotionEvent e) {
		if (MainProgram.gameLoop.getState() instanceof FireStage) {
			FireStage stage = (FireStage) MainProgram.gameLoop.getState();
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				last_y = e.getY();
				// Locks touch input to this handle until the finger lifts or the touch is cancelled.
				MainProgram.glSurfaceView.lockUI(this);
			}
			if (e.getAction() == MotionEvent.ACTION_MOVE) {
				final float new_y = e.getY();
				float dy = new_y - last_y;
				if (dy != 0) {
					// Power changes by 2*dy*dy/(|dy|+25), scaled by half the height. Dragging up
					// raises power. For example, dy 25 gives 25 and dy 5 gives about 1.7.
					stage.changePower(-(Math.signum(dy) * 2 * dy * dy / (Math.abs(dy) + 25)) / (0.5f * h));
					last_y = new_y;
					stage.contactPowerHandle(true);
				}
			} else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
				stage.contactPowerHandle(false);
				MainProgram.glSurfaceView.lockUI(null);
			}
		} else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
			// The state changed under the finger: the lock taken on ACTION_DOWN is still released.
			MainProgram.glSurfaceView.lockUI(null);
		}
	}
}
