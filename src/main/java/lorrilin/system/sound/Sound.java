package lorrilin.system.sound;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.SparseIntArray;

import lorrilin.system.R;
import lorrilin.system.engine.MainProgram;

public class Sound
{
	/**
	 * At most five effects play at once.
	 */
	private static SoundPool soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
	private static boolean isSound = true;
	private static SparseIntArray soundDb = new SparseIntArray();
	
	static
	{
		//Preload this sound.
		int soundId = soundPool.load(MainProgram.currentActivity, R.raw.thebigone, 1);
		soundDb.append(R.raw.thebigone, soundId);
	}
	
	public static boolean isSound(){ return Sound.isSound; }
	public static void disableSound(){ Sound.isSound = false; }
	public static void enableSound(){ Sound.isSound = true; }
	
	//Plays a sound effect through the sound pool, loading it first if needed. Always returns null.
	public static MediaPlayer playSound(final int resource)
	{
		int soundId = soundDb.get(resource, -1);
		
		// On first use the sound is only loaded; the load-complete callback calls playSound again,
		// which then finds the cached id and plays it.
		if(soundId == -1)
		{
			soundId = soundPool.load(MainProgram.currentActivity, resource, 1);
			soundDb.append(resource, soundId);
			
			soundPool.setOnLoadCompleteListener(
					new SoundPool.OnLoadCompleteListener()
			{
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
				{ Sound.playSound(resource); }
				
			});
		}
		else
		{
			// With sound disabled the effect still plays, at zero volume.
			float volume = Sound.isSound() ? 1 : 0;
			soundPool.play(soundId, volume, volume, 1, 0, 1.0f);
		}
		
		return null;
	}
	
	//Plays a sound from the resource identifier and returns its MediaPlayer, or null if it could not be created.
	public static MediaPlayer playSound(int resource, MediaPlayer.OnCompletionListener act)
	{
		MediaPlayer mp = MediaPlayer.create(MainProgram.currentActivity, resource);
		if(mp == null){}
		else
		{
			mp.setOnCompletionListener(act);
			// Muted rather than left unstarted, so callers such as Music still get a running
			// player.
			if(!Sound.isSound())
				mp.setVolume(0.0f, 0.0f);
			mp.start();
		}
		
		return mp;
	}
}
