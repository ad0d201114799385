/*
 * Animates a horizontal slide between two screens, then hands control to the second. Each frame
 * advances an offset, and Draw uses it to shift the old screen out and the new one in. Once the
 * offset passes two half-widths (2 * asp), the game loop switches to next.
 */
package lorrilin.game.gamestate;

import javax.microedition.khronos.opengles.GL11;

import lorrilin.system.engine.MainProgram;
import lorrilin.system.engine.UI;

public class SlideTransition implements GameState
{

    GameState prev, next;
    float progress;
    float direction;

    public SlideTransition(GameState prev, GameState next, boolean leftToRight)
    {
        this.prev = prev;
        this.next = next;
        progress = 0;
        // Direction 1 moves the content leftward, so next enters from the right.
        direction = (leftToRight == true) ? (1) : (-1);
    }

    @Override
    public void gameFrame() {
		UI.needRendering = true;
        float asp = MainProgram.glSurfaceView.getAspectRatio();
        // At 0.15 per frame and aspect 1.5 the limit is 3, reached after about 20 frames.
        progress += 0.15f * direction;
        if (progress > 2 * asp || progress < -2 * asp)
            MainProgram.gameLoop.ChangeState(next);
    }

    @Override
    public void Draw(GL11 gl)
    {
        float asp = MainProgram.glSurfaceView.getAspectRatio();

        gl.glPushMatrix();
        gl.glTranslatef(-progress, 0, 0);
        prev.Draw(gl);
        gl.glPopMatrix();

        gl.glPushMatrix();
        // next sits a full width (2 * asp) beyond prev, so the two move together and next ends
        // near zero offset.
        gl.glTranslatef(2 * direction * asp - progress, 0, 0);
        next.Draw(gl);
        gl.glPopMatrix();
    }

    @Override
    public void onPause()
    {
        // nothing
    }

    @Override
    public void onResume()
    {
        // nothing
    }

    @Override
    public boolean CheckBounds(float x, float y)
    {
        return false;
    }

    @Override
    public void onDestroy()
    {
        // nothing
    }

    @Override
    public void onBack()
    {

    }

}
