/*
 * Transition state that plays a 60-frame cross-fade between two states. For the first 30 frames it
 * draws the previous state under a black quad that grows opaque. For the next 30 it draws the next
 * state under a quad that grows transparent, then hands the game loop to the next state. The
 * constructor's PushClearListeners call is paired with PopClearListeners when the fade ends, so
 * the two must stay together.
 */
package lorrilin.game.gamestate;

import javax.microedition.khronos.opengles.GL11;

import lorrilin.system.engine.MainProgram;
import lorrilin.system.engine.UI;

public class FadeOutFadeIn implements GameState {

	GameState prev, next;
	int fadeOut, fadeIn;
	int fadeInInit, fadeOutInit;

	public FadeOutFadeIn(GameState prev, GameState next) {
		this.prev = prev;
		this.next = next;
		fadeOut = 30;
		fadeIn = 30;
		fadeInInit = fadeIn;
		fadeOutInit = fadeOut;

		MainProgram.glSurfaceView.PushClearListeners();
	}

	@Override
	public void gameFrame() {
		// Set on every frame because the overlay's alpha changes each frame.
		UI.needRendering = true;
		if (fadeOut > 0)
			fadeOut--;
		else
			fadeIn--;

		// Reached on frame 60: 30 frames drain fadeOut, then 30 drain fadeIn. The listeners pushed
		// in the constructor are popped before control passes to next.
		if (fadeIn <= 0) {
			MainProgram.glSurfaceView.PopClearListeners();
			MainProgram.gameLoop.ChangeState(next);
		}
	}

	@Override
	public void Draw(GL11 gl) {
		if (fadeOut > 0) {
			// Opacity rises with elapsed frames; with fadeOut at 15, d = (30 - 15) / 30 = 0.5.
			float d = (float) (fadeOutInit - fadeOut) / fadeOutInit;

			prev.Draw(gl);

			// Black full-screen quad, growing more opaque
			float asp = MainProgram.glSurfaceView.getAspectRatio();
			// Unbinding the texture lets the quad render as a solid colour set by glColor4f.
			gl.glBindTexture(GL11.GL_TEXTURE_2D, 0);
			gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);

			gl.glFrontFace(GL11.GL_CW);
			gl.glVertexPointer(3, GL11.GL_FLOAT, 0,
					lorrilin.system.opengl.GLEmptyQuad.vertexBuffer);
			gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0,
					lorrilin.system.opengl.GLEmptyQuad.textureBuffer);

			gl.glPushMatrix();
			gl.glTranslatef(0, 0, -1);
			gl.glScalef(asp, 1.0f, 1.0f);
			
			gl.glColor4f(0.0f, 0.0f, 0.0f, d);
			gl.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0,
					lorrilin.system.opengl.GLEmptyQuad.vertices.length / 3);
			// Colour is reset to opaque white so later draws are not tinted or faded by the
			// overlay colour.
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

			gl.glPopMatrix();
			gl.glDisableClientState(GL11.GL_VERTEX_ARRAY);
			gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		} else {
			// With fadeIn at 10, d = 20 / 30 ≈ 0.67, so the quad below is drawn at alpha ≈ 0.33.
			float d = (float) (fadeInInit - fadeIn) / fadeInInit;

			next.Draw(gl);

			// Black full-screen quad, growing more transparent
			float asp = MainProgram.glSurfaceView.getAspectRatio();
			gl.glBindTexture(GL11.GL_TEXTURE_2D, 0);
			gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);

			gl.glFrontFace(GL11.GL_CW);
			gl.glVertexPointer(3, GL11.GL_FLOAT, 0,
					lorrilin.system.opengl.GLEmptyQuad.vertexBuffer);
			gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0,
					lorrilin.system.opengl.GLEmptyQuad.textureBuffer);
			
			gl.glPushMatrix();
			gl.glTranslatef(0,0,-1);
			gl.glScalef(asp, 1.0f, 1.0f);
			
			gl.glColor4f(0.0f, 0.0f, 0.0f, 1.0f - d);
			gl.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0,
					lorrilin.system.opengl.GLEmptyQuad.vertices.length / 3);
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			
			gl.glPopMatrix();
			gl.glDisableClientState(GL11.GL_VERTEX_ARRAY);
			gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		}
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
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
	}

}
