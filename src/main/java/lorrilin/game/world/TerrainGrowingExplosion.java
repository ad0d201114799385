/*
 * Grows terrain instead of cutting it. Each Progress call advances the blast by the shell's
 * explosion speed, capped at the radius. The call after that adds a vertical ellipse of ground at
 * the centre and removes the explosion.
 */
package lorrilin.game.world;

import lorrilin.game.game.TerrainModifier;
import lorrilin.game.physics.Circle;
import lorrilin.game.physics.VerticalEllipse;
import lorrilin.game.weapons.Shell;

public class TerrainGrowingExplosion extends Explosion {

	public TerrainGrowingExplosion(Circle circle, Shell source) {

		super( circle, source );
	}

	@Override
	public void Progress( TerrainModifier modifier ) {

		if ( progress >= area.GetRadius() ) {
			
			VerticalEllipse el = new VerticalEllipse( area.GetPosition(), area.GetRadius() * 2, area.GetRadius() );
			
			modifier.TerrainGrowth( el );
			
			modifier.RemoveExplosion( this, sourceShell );
		}
		else {

			progress += sourceShell.ExplosionSpeed();
			
			if ( progress > area.GetRadius() )
				
				progress = area.GetRadius();
		}
	}
}
