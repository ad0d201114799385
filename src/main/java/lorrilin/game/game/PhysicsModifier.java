/*
 * Terrain queries (inside test, height, surface normal, sampled line of sight) plus hooks to start
 * an explosion and track active shells.
 */
package lorrilin.game.game;

import lorrilin.game.physics.Position;
import lorrilin.game.weapons.Shell;
import lorrilin.game.world.Explosion;

public interface PhysicsModifier 
{
	boolean InTerrain(Position p);
	float GetNormalAtX(int x);
	int GetTerrainHeight(int x);
	Position GetLOSInfo(Position from,Position to,int samples);
	void StartExplosion(Explosion boom);
	boolean HasShell(Shell s);
	void AddShell(Shell s);
	void RemoveShell(Shell s);
}
