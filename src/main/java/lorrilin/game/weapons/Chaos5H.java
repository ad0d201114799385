/*
 * Each explosion of this bomb spawns a successor in a random direction, until five blasts have
 * happened. Fire starts the chain at the tank, and every successor starts where the previous shell
 * exploded. All links share the same damage and radius.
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
 * Chaos5H
 * 
 * Splits into unpredictable bounces until there are no bounces left.
 * 
 */
public class Chaos5H extends Weapon {

	private static class chaos extends DefaultShell {
		
		int bouncesLeft;

		public chaos(Tank tank, int bounces) {
			super(tank);
			// Fire passes 5, so the first shell holds 4, and each successor holds one less. That
			// makes five explosions in total.
			bouncesLeft = bounces-1;
			maxDamage = 650;
			minDamage = 150;
			radius = 18;
		}

		public chaos(Player owner, Position position, Vector speed, int bounces) {
			super(owner, position, speed);
			bouncesLeft = bounces-1;
			maxDamage = 650;
			minDamage = 150;
			radius = 18;
		}

		@Override
		public int GetExplosionSound() {
			return R.raw.boom2;
		}
		
		@Override
		public void OnExplosion(PhysicsModifier game) {
			// The angle is uniform in [0, 180). The speed is 0.4 to 1.1 plus half the current
			// speed, so a current speed of 1.0 gives a value in [0.9, 1.6).
			if (bouncesLeft > 0)
				game.AddShell(new chaos(owner, position, new Vector(new Rotation(SingleplayerGame.random.nextDouble()*180), 0.4+SingleplayerGame.random.nextDouble()*0.7+0.5*speed.GetR()), bouncesLeft));
		}
	}
	
	private static String name = new String("Chaos bomb");
	private static String description = new String("A bomb that upon exploding spawns another bomb that bounces away, 5 times in total.");
	
	@Override
	public void Fire(PhysicsModifier game, Tank user) {
		game.AddShell(new chaos(user, 5));
	}

	@Override
	public int SinglePrice() {
		return 400;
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
