package lorrilin.game.gamestate;

import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import lorrilin.system.R;
import lorrilin.system.engine.MainProgram;
import lorrilin.system.engine.TouchListener;
import lorrilin.system.opengl.GLButton;
import lorrilin.system.opengl.GLEmptyQuad;

/*
 * GameState for overlay to show when game is paused.
 * Draws the previous state with a translucent overlay on top.
 */
public class PauseMenu implements GameState {
	private GameState returnState; // saved state for return
	
	private GLButton unPauseButton;
	private MusicButton musicButton;
	private SoundButton soundButton;
	
	public PauseMenu(GameState before) {
		returnState = before;
		unPauseButton = new GLButton(R.drawable.resume,
				new float[] { 0f, 0.8f }, // initial location
				new float[] { 0.5f, 0.25f }, // size
				new TouchListener() {

					@Override
					public void onTouchEvent(MotionEvent e) {
						// Leaving the pause menu goes through PopClearListeners, not
						// ClearListeners as other menu switches do.
						MainProgram.glSurfaceView.PopClearListeners();
						MainProgram.gameLoop.ChangeState(returnState);
					}

				});
		
		float asp = MainProgram.glSurfaceView.getAspectRatio();
		musicButton = new MusicButton(new float[] { -asp+.1f, -.9f }, new float[] {.1f, .1f});
		soundButton = new SoundButton(new float[] { -asp+.3f, -.9f }, new float[] {.1f, .1f});
	}
	/**
	 * Lifecycle calls are forwarded to the paused state, because it is still drawn underneath.
	 */
	@Override
	public void onPause() {
		returnState.onPause();
	}

	/**
	 * Resuming the app also leaves the pause overlay and returns straight to the paused state.
	 */
	@Override
	public void onResume() {
		returnState.onResume();
		
		MainProgram.glSurfaceView.PopClearListeners();
		MainProgram.gameLoop.ChangeState(returnState);
	}

	@Override
	public void Draw(GL11 gl) {
		returnState.Draw(gl);
		
		// translucent dark overlay over the whole screen
		gl.glBindTexture(GL11.GL_TEXTURE_2D, 0);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		gl.glFrontFace(GL10.GL_CW);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, GLEmptyQuad.vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0,
				GLEmptyQuad.textureBuffer);
		
		float asp = MainProgram.glSurfaceView.getAspectRatio();
		
		gl.glPushMatrix();
		// An alpha of 0.4 darkens the paused game but keeps it visible.
		gl.glColor4f(0f, 0f, 0f, 0.4f);
		gl.glTranslatef(0f, 0f, -1f);
		// Scaling by the aspect ratio stretches the quad across the full width, matching the
		// -asp..asp range the buttons use.
		gl.glScalef(asp, 1f, 1f);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, GLEmptyQuad.vertices.length / 3);
		// Resets to opaque white so the buttons drawn afterwards are not tinted.
		gl.glColor4f(1f, 1f, 1f, 1f);
		gl.glPopMatrix();

		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		unPauseButton.Draw(gl);
		musicButton.Draw(gl);
		soundButton.Draw(gl);
	}

	public GameState getReturnState() {
		return returnState;
	}
	@Override
	public void gameFrame() {
		// The paused state runs on underneath with its own listeners (an online host still answers
		// joiners); if it moves to another state, that state replaces the pause.
		MainProgram.glSurfaceView.PopClearListeners();
		returnState.gameFrame();
		if (MainProgram.gameLoop.getState() == this)
			MainProgram.glSurfaceView.PushClearListeners();
	}
	@Override
	public boolean CheckBounds(float x, float y) {
		return false;
	}
	@Override
	public void onDestroy() {
	}
	@Override
	public void onBack() {
		MainProgram.glSurfaceView.PopClearListeners();
		MainProgram.gameLoop.ChangeState(returnState);
	}

}
