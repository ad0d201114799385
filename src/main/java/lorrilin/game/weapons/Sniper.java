/*
 * Defines a purchasable weapon whose shell queues a fresh shell at its blast point, with the same
 * velocity, each time it explodes. A bounce count is passed down and reduced at each step until it
 * reaches zero. Fire starts the chain with 4, so the fired shell spawns three more, four shells in
 * all.
 */
package lorrilin.game.weapons;

import lorrilin.game.game.PhysicsModifier;
import lorrilin.game.physics.Position;
import lorrilin.game.physics.Vector;
import lorrilin.game.player.Player;
import lorrilin.game.rules.Weapon;
import lorrilin.game.world.Tank;
import lorrilin.system.R;

/**
 * Weapon whose shell spawns another shell on each explosion
 */
public class Sniper extends Weapon {
	private static String name = new String("Punisher");
	private static String description = new String("When this shell explodes it spawns another shell in the same direction, 5 times.");
	
	private static class ChildShell extends DefaultShell {
		int bouncesLeft;
		
		public ChildShell(Tank originTank, int bounces) {
			super(originTank);
			// Storing bounces - 1 passes the decrement down the chain: 4 gives 3, then spawned
			// shells get 2, 1 and 0, and the one holding 0 spawns nothing.
			bouncesLeft = bounces - 1;
			maxDamage = 400.0;
			minDamage = 150.0;
			radius = 13.0;
		}
		
		public ChildShell(Player owner, Position pos, Vector speed, int bounces) {
			super(owner, pos, speed);
			// Spawned shells drop spawn protection and have a higher maximum damage (500) than the
			// fired shell (400).
			spawnProtection = 0.0;
			bouncesLeft = bounces - 1;
			maxDamage = 500.0;
			minDamage = 150.0;
			radius = 13.0;
		}
		
		public int GetExplosionSound() { return R.raw.boom1; }
		
		public void OnExplosion(PhysicsModifier modifier) {
			if(bouncesLeft > 0)
				modifier.AddShell(new ChildShell(owner, position, speed, bouncesLeft));
		}
	}
	
	@Override
	public void Fire(PhysicsModifier modifier, Tank tank) {
		modifier.AddShell(new ChildShell(tank, 4));
	}

	@Override
	public int SinglePrice() {
		return 500;
	}

	@Override
	public int GetBatch() {
		return 3;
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
