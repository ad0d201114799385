/*
 * Turns touch input during the firing stage into camera pan and pinch zoom, held in public static
 * fields that renderers read on every draw. A down event hides the fire stage's controls and an up
 * event restores them, and each down or move tells the stage that a reaction happened. Pinch zoom
 * compares the finger distance with the one from the previous move, kept in dist2p. One-finger
 * drags pan by the movement as a fraction of the screen size captured at construction, and every
 * pan change is clamped to zoom-dependent limits.
 */
package lorrilin.game.world;

import android.view.MotionEvent;

import lorrilin.game.game.GameSession;
import lorrilin.game.game.MultiplayerGame;
import lorrilin.game.gamestate.FireStage;
import lorrilin.game.gamestate.GameState;
import lorrilin.system.engine.MainProgram;
import lorrilin.system.engine.TouchListener;

public class FireStageListener implements TouchListener {
	public static float ZOOM_VALUE = 1.0f, MAX_ZOOM = 3.0f,
			MOVE_X = 0, MOVE_Y = 0;

	GameSession game;
	float w,h;
	float last_x, last_y;
	float start_x, start_y;
	boolean motion_vertical, motion_horizontal;
	boolean is_zoom_gesture;
	boolean canAdjust;
	
	public FireStageListener(GameSession game) {
		this.game = game;
		
		motion_vertical   = false;
		motion_horizontal = false;
		w = MainProgram.glSurfaceView.getWidth();
		h = MainProgram.glSurfaceView.getHeight();
		
		canAdjust = true;
		if(game instanceof MultiplayerGame) {
			canAdjust = (game.GetCurrentPlayer() == game.GetUIPlayer());
		}
		
		dist2p = null;
	}
	
	/**
	 * Pan limits widen with zoom and collapse to 0 at zoom 1, which forces the view back to
	 * centre; e.g. zoom 2 with aspect 1.5 allows MOVE_X within ±1.425.
	 */
	private void fix_move_x() {
		float asp = MainProgram.glSurfaceView.getAspectRatio();
		
		float max_x = (ZOOM_VALUE-1)*asp*0.95f;
		float min_x = (1.0f-ZOOM_VALUE)*asp*0.95f;
		
		float max_y = (ZOOM_VALUE-1)*0.92f;
		float min_y = (1.0f-ZOOM_VALUE)*0.90f;
		
		if(MOVE_X > max_x) MOVE_X = max_x;
		if(MOVE_X < min_x) MOVE_X = min_x;
		
		if(MOVE_Y > max_y) MOVE_Y = max_y;
		if(MOVE_Y < min_y) MOVE_Y = min_y;
	}
	
	private Double dist2p;
	@Override
	public void onTouchEvent(MotionEvent e) {		
		if(e.getAction() == MotionEvent.ACTION_DOWN && MainProgram.gameLoop.getState() instanceof FireStage) {
			FireStage fs = (FireStage)(MainProgram.gameLoop.getState());
			fs.onReact();
		}
		if(e.getAction() == MotionEvent.ACTION_MOVE && MainProgram.gameLoop.getState() instanceof FireStage) {
			FireStage fs = (FireStage)(MainProgram.gameLoop.getState());
			fs.onReact();
		}
		
		if(e.getPointerCount() == 2 && e.getAction() == MotionEvent.ACTION_MOVE) {
			// PROCESS 2-POINTERS MOTION (SCALING AND MOTION IN X AXIS)
			float x1 = e.getX(0), x2 = e.getX(1);
			float y1 = e.getY(0), y2 = e.getY(1);
            double dist = java.lang.Math.sqrt(java.lang.Math.pow(x1 - x2, 2) + 
                    java.lang.Math.pow(y1 - y2, 2) * 1.0);
            
            // The first two-finger move only records the distance, so zoom starts changing on the
            // next move.
            if(dist2p == null) {
            	dist2p = dist;
            } else {
            	double diff = dist2p - dist;
            	// Fingers spreading from 300 to 400 pixels give diff -100 and raise the zoom by
            	// 0.1; the next lines clamp the zoom to the range 1 to MAX_ZOOM.
            	ZOOM_VALUE -= diff / 1000.0;
            	if(ZOOM_VALUE < 1.0f) ZOOM_VALUE = 1.0f;
	            if(ZOOM_VALUE > MAX_ZOOM) {		                
	                ZOOM_VALUE = MAX_ZOOM;
	            } else {
	            	double x_avg = (x1 + x2)/2;
	            	
	            	// The pinch centre's offset from the middle of the screen, from -0.5 to 0.5,
	            	// shifts the pan toward the pinch, but only while the zoom isn't held at its
	            	// maximum.
	            	double loc = (x_avg / w - 0.5);
	            	
	            	MOVE_X += loc * diff / 100.0;
	            }
            	fix_move_x();
            	is_zoom_gesture = true;
            }
            dist2p = dist;
            last_x = e.getX();
            last_y = e.getY();
		}
		
		else if(e.getPointerCount() == 1 && e.getAction() == MotionEvent.ACTION_MOVE) {
			// PROCESS SINGLE-POINTER MOTION (SCROLLING IN EACH DIRECTION)
			if(is_zoom_gesture) {
				// After a pinch, the reference point is reset so that lifting one finger isn't
				// read as a sudden scroll.
				is_zoom_gesture = false;
				last_x = e.getX();
				last_y = e.getY();
				dist2p = null;
			}

			float dx = (last_x - e.getX()) / w;
			float dy = (last_y - e.getY()) / h;
			
			MOVE_X -= dx*2.0f;
			// Screen y grows downward while GL y grows upward, hence the opposite sign; the factor
			// 2 turns a full-screen drag into a pan of 2.0.
			MOVE_Y += dy*2.0f;
			
			fix_move_x();
			
			last_x = e.getX();
			last_y = e.getY();
		}
		
		if(e.getAction() == MotionEvent.ACTION_UP) {
			dist2p = null;
			
			GameState gs = MainProgram.gameLoop.getState();
			if(gs instanceof FireStage) {
				FireStage fs = (FireStage)gs;
				fs.restoreControls();
			}
		}
		
		if(e.getAction() == MotionEvent.ACTION_DOWN) {
			last_x = e.getX();
			last_y = e.getY();
			
			is_zoom_gesture = false;
			
			GameState gs = MainProgram.gameLoop.getState();
			if(gs instanceof FireStage) {
				FireStage fs = (FireStage)gs;
				fs.hideControls();
			}
		}
	}
	
}
