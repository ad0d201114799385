package lorrilin.game.game;

import lorrilin.game.physics.Circle;
import lorrilin.game.physics.VerticalEllipse;
import lorrilin.game.weapons.Shell;
import lorrilin.game.world.Explosion;

/**
 * Hooks through which explosions and shells change the ground: carving a circle out, growing an
 * ellipse in, and ending an explosion.
 */
public interface TerrainModifier {
	/**
	 * End an explosion caused by a shell
	 * @param explo the finished explosion
	 * @param shell the originating shell
	 */
	public void RemoveExplosion(Explosion explo, Shell shell);
	
	/**
	 * Alter the terrain with the given area. Area is removed from it.
	 * @param area Remove this area
	 */
	public void TerrainExplosion(Circle area);
	
	/**
	 * Alter the terrain with the given area. Area is added to it.
	 * @param area Add this
	 */
	public void TerrainGrowth(VerticalEllipse area);
}
