/*
 * Contract for a screen driven by the game loop: per-frame update, drawing, and lifecycle and
 * back-key hooks.
 */
package lorrilin.game.gamestate;

import javax.microedition.khronos.opengles.GL11;

import lorrilin.system.opengl.Drawable;

public interface GameState extends Drawable {
	
	public void gameFrame();
	
	public void Draw(GL11 gl);
	
	public void onPause();
	public void onResume();
	public void onDestroy();
	public void onBack();
}
