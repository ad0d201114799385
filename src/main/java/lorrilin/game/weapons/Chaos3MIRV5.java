/*
 * A launched shell splits into five chaos bomblets. They keep the vertical speed, and their
 * horizontal speeds are scaled by 1.4, 1.2, 1.0, 0.8 and 0.6, so they spread along the flight
 * line. Each bomblet starts a chain of three explosions, and every respawn flies off at a random
 * angle. Sold in batches of two at 1000 each.
 */
package lorrilin.game.weapons;

import lorrilin.game.game.PhysicsModifier;
import lorrilin.game.game.SingleplayerGame;
import lorrilin.game.physics.Position;
import lorrilin.game.physics.Rotation;
import lorrilin.game.physics.Vector;
import lorrilin.game.player.Player;
import lorrilin.game.rules.Weapon;
import lorrilin.game.world.Tank;
import lorrilin.system.R;

/**
 * Chaos3MIRV5
 * 
 * a much smarter MIRV
 * 
 */
public class Chaos3MIRV5 extends Weapon {
	
	private static class LaunchShell extends DefaultShell {
		
		public LaunchShell(Tank tank) {
			super(tank);
			maxDamage = 800;
			minDamage = 200;
			radius = 14;
		}

		@Override
		public int GetFireSound() {
			return R.raw.launch3;
		}
		
		@Override
		public void Split(PhysicsModifier game) {
			// The parent is removed before its children are added, so that only the five bomblets
			// continue from this position.
			game.RemoveShell(this);
			
			game.AddShell(new chaos(owner, position, new Vector(speed.GetX()*1.4, speed.GetY()), 3));
			game.AddShell(new chaos(owner, position, new Vector(speed.GetX()*1.2, speed.GetY()), 3));
			game.AddShell(new chaos(owner, position, speed, 3));
			game.AddShell(new chaos(owner, position, new Vector(speed.GetX()*0.8, speed.GetY()), 3));
			game.AddShell(new chaos(owner, position, new Vector(speed.GetX()*0.6, speed.GetY()), 3));
		}
	}
	
	private static class chaos extends DefaultShell {
		
		int bouncesLeft;

		public chaos(Player owner, Position position, Vector speed, int bounces) {
			super(owner, position, speed);
			// The bounces value counts the whole chain, including this shell. With 3, bouncesLeft
			// is 2, so this shell and two respawns explode.
			bouncesLeft = bounces-1;
			maxDamage = 350;
			minDamage = 150;
			radius = 10;
		}
		
		@Override
		public void OnExplosion(PhysicsModifier game) {
			// The new angle is uniform in [0, 180). The new speed is 0 to 0.6 plus 60% of the
			// current speed, so a current speed of 1.0 gives 0.6 to 1.2.
			if (bouncesLeft > 0)
				game.AddShell(new chaos(owner, position, new Vector(new Rotation(SingleplayerGame.random.nextDouble()*180), SingleplayerGame.random.nextDouble()*0.6+speed.GetR()*0.6), bouncesLeft));
		}
	}

	private static String name = new String("Chaos MIRV");
	private static String description = new String("A MIRV that carries chaos bombs. Has a high chance of hit because of the high spread.");

	@Override
	public void Fire(PhysicsModifier game, Tank user) {
		game.AddShell(new LaunchShell(user));
	}

	@Override
	public int SinglePrice() {
		return 1000;
	}

	@Override
	public int GetBatch() {
		return 2;
	}

	@Override
	public String GetName() {
		return name;
	}

	@Override
	public String GetDescription() {
		return description;
	}
}
