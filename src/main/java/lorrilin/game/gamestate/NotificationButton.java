/*
 * Shows a toggle button that starts or stops NotificationService and records the choice through
 * MainProgram.setNotifications. The first state comes from MainProgram.getNotifications(). Each
 * press flips it, swaps the background and top images, and then starts or stops the service to
 * match.
 */
package lorrilin.game.gamestate;

import android.content.Intent;
import android.util.Log;

import javax.microedition.khronos.opengles.GL11;

import lorrilin.system.R;
import lorrilin.system.engine.MainProgram;
import lorrilin.system.engine.NotificationService;
import lorrilin.system.opengl.Drawable;
import lorrilin.system.opengl.GLColor;
import lorrilin.system.opengl.GLRButton;

public class NotificationButton implements Drawable {

	private final GLRButton button;
	private boolean on = MainProgram.getNotifications();
	
	
	public NotificationButton(float[] glPos, float[] glDim) {
		Log.d("R", "notifications: "+ on);
		this.button = new GLRButton(glPos, glDim, "", 0.05f, GLColor.WHITE, new GLRButton.RButtonListener() {
			@Override
			public void event() {
				on = !on;
				// On shows the pressed-look background with the warning icon; off shows the plain
				// background with warning2.
				if(on) {
					button.setImages(R.drawable.button2pressed, R.drawable.button2);
					button.setTopImage(R.drawable.warning);
				}
				else {
					button.setTopImage(R.drawable.warning2);
					button.setImages(R.drawable.button2, R.drawable.button2pressed);
				}
				// One Intent naming the service class serves both paths, so stopService targets
				// the same service that startService launched.
				Intent i = new Intent(MainProgram.currentActivity, NotificationService.class);
				if(on)
					MainProgram.currentActivity.startService(i);
				else
					MainProgram.currentActivity.stopService(i);	
				// The new value is saved only after the service has been started or stopped.
				MainProgram.setNotifications(on);
			}
		});
		
		// Repeats the listener's image choice so the button first draws to match the stored
		// setting.
		if(on) {
			button.setImages(R.drawable.button2pressed, R.drawable.button2);
			button.setTopImage(R.drawable.warning);
		}
		else {
			button.setTopImage(R.drawable.warning2);
			button.setImages(R.drawable.button2, R.drawable.button2pressed);
		}
	
	}

	@Override
	public boolean CheckBounds(float gl_x, float gl_y) {
		return button.CheckBounds(gl_x, gl_y);
	}

	@Override
	public void Draw(GL11 gl) {
		button.Draw(gl);
	}

}
