package lorrilin.game.world;

import android.media.MediaPlayer;

import lorrilin.game.game.TerrainModifier;
import lorrilin.game.physics.Circle;
import lorrilin.game.weapons.Shell;

/**
 * In-terrain explosion
 */
public class Explosion {
	/**
	 * Working variables
	 */
	protected double progress;
	protected Circle area;
	protected Shell sourceShell;
	
	protected MediaPlayer explosionSound;
	
	/**
	 * Constructor 
	 * @param circle The exploded area
	 * @param source The source shell for the explosion
	 */
	public Explosion(Circle circle, Shell source) {
		this.area = circle;
		this.progress = 0;
		this.sourceShell = source;
	}
	
	/**
	 * Sets the sound effect, if needed
	 * @param mediaPlayer Sound player
	 */
	public void SetSound(MediaPlayer mediaPlayer) {
		explosionSound = mediaPlayer;
	}
	
	/**
	 * Processes one turn of the explosion
	 * @param modifier Terrain modifier
	 */
	public void Progress(TerrainModifier modifier) {
		// Terrain is carved only once growth has reached the full radius, one turn after the last
		// growth step.
		if(progress >= area.GetRadius()) {
			modifier.TerrainExplosion(area);
			modifier.RemoveExplosion(this, sourceShell);
		} else {
			progress += sourceShell.ExplosionSpeed();
			// Clamped so the rendered size never exceeds the exploded area.
			if(progress > area.GetRadius())
				progress = area.GetRadius();
		}
	}
}
