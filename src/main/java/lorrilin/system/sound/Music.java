package lorrilin.system.sound;

import android.content.Context;
import android.media.MediaPlayer;

import lorrilin.system.engine.MainProgram;

public class Music
{
	private static MediaPlayer music = null;
	private static int playingResId = 0;
	private static float fadeOutValue = 1.0f;
	private static int swapResId = 0;
	
	//Pauses or resumes the background music.
	public static synchronized void pause(){ if(music != null) music.pause(); }
	public static synchronized void resume(){ if(music != null) music.start(); }
	
	public static boolean isMusic()
	{ return music != null; }
	
	//Set a background music.
	public static synchronized void setMusic(int resId)
	{
		// Nothing happens unless the MUSIC preference is true; it defaults to false.
		if(MainProgram.currentActivity.getPreferences(Context.MODE_PRIVATE).getBoolean("MUSIC", false))
			if(music == null)
			{
				music = Sound.playSound(resId,
						new MediaPlayer.OnCompletionListener()
				{ public void onCompletion(MediaPlayer mp){} });
				
				playingResId = resId;
				
				if(music != null)
				{
					// Left muted by playSound while sound is off.
					if(Sound.isSound())
						music.setVolume(0.35f, 0.35f);
					music.setLooping(true);
				}
			}
			else
				if(playingResId != resId)
				{
					//Fade out the current music before switching in endFrame().
					swapResId = resId;
					// The fade starts from 0.35, the volume set when a track starts; from 0 while
					// sound is off, so the swap comes on the next frame.
					fadeOutValue = Sound.isSound() ? 0.35f : 0.0f;
				}
				else if(swapResId != 0)
				{
					// Asked again for the playing track during its fade: the swap is cancelled.
					swapResId = 0;
					if(Sound.isSound())
						music.setVolume(0.35f, 0.35f);
				}
	}
	
	//Stops the background music.
	public static synchronized void stop()
	{
		if(music != null)
		{
			music.stop();
			music.release();
			music = null;
		}
	}
	
	public static synchronized void endFrame()
	{
		if(music != null && swapResId != 0)
		{
			// At 0.005 per frame, a fade from 0.35 takes 70 frames to reach zero.
			fadeOutValue -= 0.005f;
			
			if(fadeOutValue <= 0.0f)
			{
				Music.stop();
				
				// Clearing both makes setMusic take its start branch and play swapResId instead of
				// scheduling another fade.
				music = null;
				playingResId = 0;
				Music.setMusic(swapResId);
				swapResId = 0;
			}
			else
				music.setVolume(fadeOutValue, fadeOutValue);
		}
	}
}
