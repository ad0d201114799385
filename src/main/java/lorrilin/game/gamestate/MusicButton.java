/*
 * Shows a toggle button that switches background music on or off and saves the choice under the
 * "MUSIC" preference. When music is switched on, it also picks a track to match the current game
 * state. It wraps a GLRButton whose listener flips the flag, swaps the button images and stops or
 * starts music, while drawing and hit-testing go straight to that button.
 */
package lorrilin.game.gamestate;

import android.app.Activity;

import javax.microedition.khronos.opengles.GL11;

import lorrilin.system.R;
import lorrilin.system.engine.MainProgram;
import lorrilin.system.opengl.Drawable;
import lorrilin.system.opengl.GLColor;
import lorrilin.system.opengl.GLRButton;
import lorrilin.system.sound.Music;

public class MusicButton implements Drawable{
	/**
	 * Read once when the instance is built and false if the preference was never stored; after
	 * that the listener keeps it in step with what is saved.
	 */
	public boolean on = MainProgram.currentActivity.getPreferences(Activity.MODE_PRIVATE).getBoolean("MUSIC",false);
	public final GLRButton button;
		
	public MusicButton(float [] glPos, float [] glDim) {
		this.button = new GLRButton(glPos, glDim, "", 0.05f, GLColor.WHITE, new GLRButton.RButtonListener() {
			@Override
			public void event() {
				on = !on;
				MainProgram.currentActivity.getPreferences(Activity.MODE_PRIVATE).edit().putBoolean("MUSIC", on).commit();
				// The pressed image is passed first while music is on, so the button stays looking
				// held down; the same choice is made at construction.
				if(on)
					button.setImages(R.drawable.button2pressed, R.drawable.button2);
				else
					button.setImages(R.drawable.button2, R.drawable.button2pressed);
				if(!on) {
					Music.stop();
				} else {
					//find out what music we need to play
					boolean isGame = false;
					GameState state = MainProgram.gameLoop.getState();
					if(state instanceof FireStage || state instanceof PhysicsStage) {
						isGame = true;
					}
					// While paused, the current state is the PauseMenu, so the state it will
					// return to decides whether in-game music is kept.
					if(state instanceof PauseMenu) {
						GameState ret = ((PauseMenu)state).getReturnState();
						if(ret instanceof FireStage || ret instanceof PhysicsStage)
							isGame = true;
					}
					if(isGame) {
						// The track choice and start are posted to the activity's UI thread
						// instead of running in the listener.
						MainProgram.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								int [] tracks =  new int [] {
									R.raw.st2,
									R.raw.st3,
									R.raw.st4,
								};
								// Math.random() is in [0, 1), so the index is 0 to 2; for example
								// 0.7 * 3 = 2.1 truncates to 2, picking st4.
								Music.setMusic(tracks[(int) (Math.random() * tracks.length)]);
							}
						});
						
					}else {
						MainProgram.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
					            // Any state that is not a stage, and not a pause over one, gets
					            // the st1 track.
					            Music.setMusic(R.raw.st1);
							}
						});
					}
				}
				
			}
		});
		// Matches the listener's image choice so the first look reflects the stored setting.
		if(this.on)
			this.button.setImages(R.drawable.button2pressed, R.drawable.button2);
		else
			this.button.setImages(R.drawable.button2, R.drawable.button2pressed);
		
		this.button.setTopImage(R.drawable.music);
		
	}
	
	@Override
	public boolean CheckBounds(float gl_x, float gl_y) {
		return button.CheckBounds(gl_x, gl_y);
	}

	@Override
	public void Draw(GL11 gl) {
		this.button.Draw(gl);
		
	}

}
