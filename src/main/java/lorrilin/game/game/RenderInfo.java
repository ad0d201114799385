/*
 * Getters for the tanks, shells and current explosion, returned by GameSession.Renderer for
 * drawing.
 */
package lorrilin.game.game;

import java.util.Collection;

import lorrilin.game.weapons.Shell;
import lorrilin.game.world.Explosion;
import lorrilin.game.world.Tank;

public interface RenderInfo
{
	public Collection<Tank> GetTanks();
	public Collection<Shell> GetShells();
	public Explosion GetExplosion();
}
