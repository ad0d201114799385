package lorrilin.game.gamestate;

import android.view.MotionEvent;

import lorrilin.game.physics.Rotation;
import lorrilin.game.physics.Vector;
import lorrilin.system.engine.MainProgram;
import lorrilin.system.engine.TouchListener;

/**
 * Rotary touch control centred at glPos. Dragging around it turns the FireStage angle by the swept
 * angle; in any other state a lift only releases the wheel's lock.
 */
class HoreshWheel implements TouchListener {

	private double last_rot;
	private float[] glPos;

	public HoreshWheel(float[] glPos) {
		this.glPos = glPos;
	}
	
	@Override
	public void onTouchEvent(MotionEvent e) {
		if (MainProgram.gameLoop.getState() instanceof FireStage){
			FireStage stage = (FireStage)MainProgram.gameLoop.getState();
			
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				// Paired with lockUI(null) on ACTION_UP or ACTION_CANCEL, in any state.
				MainProgram.glSurfaceView.lockUI(this);
				float new_y = e.getY();
				float new_x = e.getX();
				float asp = MainProgram.glSurfaceView.getAspectRatio();
				// Wheel centre from GL coordinates to screen pixels
				float center_x = glPos[0], center_y = glPos[1];
				// GL x spans [-asp, asp] and y spans [-1, 1] with y up. GL (0, 0) maps to the
				// screen centre, and GL y = 1 maps to pixel row 0.
				center_x = MainProgram.glSurfaceView.getWidth()
						* (center_x + asp) / (2 * asp);
				center_y = MainProgram.glSurfaceView.getHeight()
						* (1 - (1 + center_y) / 2);
				// Screen y grows downward, so the y difference is flipped to keep the angle
				// counter-clockwise-positive.
				Vector v = new Vector(new_x - center_x, center_y - new_y);
				Rotation r = new Rotation(v);
				last_rot = r.AsDegrees();
			} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
				float new_y = e.getY();
				float new_x = e.getX();
				float asp = MainProgram.glSurfaceView.getAspectRatio();
				float center_x = glPos[0], center_y = glPos[1];
				center_x = MainProgram.glSurfaceView.getWidth()
						* (center_x + asp) / (2 * asp);
				center_y = MainProgram.glSurfaceView.getHeight()
						* (1 - (1 + center_y) / 2);
				Vector v = new Vector(new_x - center_x, center_y - new_y);
				Rotation r = new Rotation(v);
				double rot = r.AsDegrees();
				// Wrap the change into [-180, 180]
				double d_rot = rot - last_rot;
				if (d_rot > 180)
					d_rot -= 360;
				else if (d_rot < -180)
					d_rot += 360;
				// Storing the current angle makes each move report only the change since the last
				// event.
				last_rot = rot;
				stage.angleWheelMove(d_rot);
				stage.contactHoreshWheel(true);
			} else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
				MainProgram.glSurfaceView.lockUI(null);
				stage.contactHoreshWheel(false);
			}
		} else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
			// The state changed under the finger: the lock taken on ACTION_DOWN is still released.
			MainProgram.glSurfaceView.lockUI(null);
		}
	}
}
