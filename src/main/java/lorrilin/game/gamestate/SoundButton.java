/*
 * Wraps a round button that toggles game sound and remembers the choice in the SOUND preference.
 * The constructor applies the stored setting to Sound, reads the state back and picks matching
 * images. Each press flips the state, swaps the images, saves the state and enables or disables
 * Sound.
 */
package lorrilin.game.gamestate;

import android.app.Activity;

import javax.microedition.khronos.opengles.GL11;

import lorrilin.system.R;
import lorrilin.system.engine.MainProgram;
import lorrilin.system.opengl.Drawable;
import lorrilin.system.opengl.GLColor;
import lorrilin.system.opengl.GLRButton;
import lorrilin.system.sound.Sound;

public class SoundButton implements Drawable
{

    private final GLRButton button;
    private boolean on;

    public SoundButton(float[] glPos, float[] glDim)
    {
        // SOUND counts as on when it has never been saved.
        if (MainProgram.currentActivity.getPreferences(Activity.MODE_PRIVATE).getBoolean("SOUND", true) == true)
            Sound.enableSound();
        else
            Sound.disableSound();
        on = Sound.isSound();

        button = new GLRButton(glPos, glDim, "", 0.05f, GLColor.WHITE, new GLRButton.RButtonListener()
        {
            @Override
            public void event()
            {
                on = !on;
                // The image order follows the state: button2pressed comes first while sound is on,
                // button2 while it is off; the constructor uses the same rule.
                if (on)
                    button.setImages(R.drawable.button2pressed, R.drawable.button2);
                else
                    button.setImages(R.drawable.button2, R.drawable.button2pressed);
                MainProgram.currentActivity.getPreferences(Activity.MODE_PRIVATE).edit().putBoolean("SOUND", on).commit();

                if (on == false)
                    Sound.disableSound();
                else
                    Sound.enableSound();
            }
        });
        if (on)
            button.setImages(R.drawable.button2pressed, R.drawable.button2);
        else
            button.setImages(R.drawable.button2, R.drawable.button2pressed);
        // Stores the state read back from Sound, so the preference exists after the first
        // construction.
        MainProgram.currentActivity.getPreferences(Activity.MODE_PRIVATE).edit().putBoolean("SOUND", on).commit();
        button.setTopImage(R.drawable.sounds);
    }

    @Override
    public boolean CheckBounds(float gl_x, float gl_y)
    {
        return button.CheckBounds(gl_x, gl_y);
    }

    @Override
    public void Draw(GL11 gl)
    {
        button.Draw(gl);
    }

}
