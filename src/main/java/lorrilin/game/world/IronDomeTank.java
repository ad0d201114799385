/*
 * A tank type that rests on the highest of nine nearby terrain columns, is hit inside a square box
 * and takes damage only while it still has power. It faces the side opposite its spawn half, which
 * sets its turret angle, sprite mirroring and firing offset. Magnets and shields have no effect on
 * it; incoming shells are instead passed to the owner's dome, if there is one.
 */
package lorrilin.game.world;

import java.util.Collection;

import lorrilin.game.game.GameSession;
import lorrilin.game.game.PhysicsModifier;
import lorrilin.game.physics.Position;
import lorrilin.game.physics.Rotation;
import lorrilin.game.physics.Vector;
import lorrilin.game.player.Player;
import lorrilin.game.rules.Constants;
import lorrilin.game.weapons.Shell;

/**
 * Iron dome tank
 */
public class IronDomeTank extends Tank {
	/**
	 * Iron dome direction
	 */
	public enum Direction {
		LEFT,
		RIGHT
	}
	private Direction direction;
	
	public IronDomeTank(Player player, Position position, GameSession game) {
		super(player, position, game);
		
		if(position.PosX() >= 240.0)
			//Toward center
			direction = Direction.LEFT;
		else
			direction = Direction.RIGHT;
		
		// The turret starts at 120 when facing left and at 60 when facing right, symmetric about
		// 90.
		turretRot = new Rotation(direction == Direction.LEFT ? 120 : 60);
		
		force = 300;
		power = 1500;
		
	}

	@Override
	public boolean CheckCollision(Position point) {
		// The hit box is a square of half-side DOME_SIDE around pos, and points on its edge count
		// as hits.
		if(point.PosX() > pos.PosX() + Constants.DOME_SIDE)
			return false;
		if(point.PosX() < pos.PosX() - Constants.DOME_SIDE)
			return false;
		if(point.PosY() > pos.PosY() + Constants.DOME_SIDE)
			return false;
		if(point.PosY() < pos.PosY() - Constants.DOME_SIDE)
			return false;
		return true;
	}
	
	public Direction GetDirection() {
		return direction;
	}
	
	public Position FirePosition() { 
		return (direction == Direction.LEFT ? 
				GetPosition().Add(new Vector(7.0 / 3.0, 8.4)) :
				GetPosition().Add(new Vector(-7.0 / 3.0, 7.0)));
	}
	
	public void Damage(int damage, Shell shell) {
		// Once power reaches 0, further hits change nothing and no longer reset
		// turnsWithoutDamage.
		if(power > 0) {
			turnsWithoutDamage = 0;
			power -= damage;
			if(power < 0)
				power = 0;
			
			// Example: power 1500 hit for 1400 leaves 100; force 300 exceeds that, so force
			// becomes 100.
			if(force > power)
				force = Math.min(power, 350);
		}
	}
	
	public void StartFall(Terrain terrain) {
		// The sit height is the tallest column from TerrainX-4 to TerrainX+4, clipped to the
		// terrain, plus DOME_MASS_CENTER; e.g. columns of heights 10 to 15 give 15 +
		// DOME_MASS_CENTER. The tank starts falling only if it is above that height.
		sitHeight = terrain.data.get(pos.TerrainX()).size() + Constants.DOME_MASS_CENTER;
		for(int i=0; i<=4; i++) {
			if(pos.TerrainX() - i >= 0)
				sitHeight = Math.max(sitHeight, terrain.data.get(pos.TerrainX() - i).size() + Constants.DOME_MASS_CENTER);
			if(pos.TerrainX() + i < Constants.TERRAIN_SIZE)
				sitHeight = Math.max(sitHeight, terrain.data.get(pos.TerrainX() + i).size() + Constants.DOME_MASS_CENTER);
		}
		if(pos.PosY() > sitHeight)
			falling = true;
	}
	
	public void VerifyHeight(Terrain terrain) {
		sitHeight = terrain.data.get(pos.TerrainX()).size() + Constants.DOME_MASS_CENTER;
		for(int i=0; i<=4; i++) {
			if(pos.TerrainX() - i >= 0)
				sitHeight = Math.max(sitHeight, terrain.data.get(pos.TerrainX() - i).size() + Constants.DOME_MASS_CENTER);
			if(pos.TerrainX() + i < Constants.TERRAIN_SIZE)
				sitHeight = Math.max(sitHeight, terrain.data.get(pos.TerrainX() + i).size() + Constants.DOME_MASS_CENTER);
		}
		// Unlike StartFall, this snaps the tank straight onto the computed sit height, whether
		// that moves it up or down.
		pos = new Position(pos.PosX(), sitHeight);
	}
	
	@Override
	public void ApplyMagnet(Shell shell) { }
	
	@Override
	public boolean ApplyShield(Shell shell, PhysicsModifier modifier) {
		return false;
	}
	public void ApplyDomeDefense(Collection<Shell> lst, PhysicsModifier modifier) {
		if(owner.GetDome() != null) 
			owner.GetDome().ApplyDomeDefense(lst, modifier, this);
	}
}
