/*
 * A launch shell falls until it is fast enough, then releases small debris shells in bursts of at
 * most five until its payload of 80 is spent. If Explode is called before that, it explodes as a
 * normal shell. Debris flies near the parent's heading, gets zero magnet multiplier and is drawn
 * only briefly. Its time limit is cleared once it leaves the terrain bounds. Sold in batches of
 * two at 1500 each.
 */
package lorrilin.game.weapons;

import javax.microedition.khronos.opengles.GL11;

import lorrilin.game.game.PhysicsModifier;
import lorrilin.game.game.SingleplayerGame;
import lorrilin.game.physics.Position;
import lorrilin.game.physics.Rotation;
import lorrilin.game.physics.Vector;
import lorrilin.game.player.Player;
import lorrilin.game.rules.Constants;
import lorrilin.game.rules.Weapon;
import lorrilin.game.world.ShellRenderer;
import lorrilin.game.world.Tank;
import lorrilin.system.R;
import lorrilin.system.engine.MainProgram;

/**
 * ClusterBomb
 * 
 */
public class ClusterBomb extends Weapon {
	
	private static class LaunchShell extends DefaultShell {
		private int payload;
		private boolean success;

		public LaunchShell(Tank tank) {
			super(tank);
			maxDamage = 700;
			minDamage = 200;
			radius = 14;
			// A payload of 80 released in bursts of 5 allows up to 16 bursts before the shell
			// removes itself.
			payload = 80;
			success = false;
		}
		
		@Override
		public int GetFireSound() {
			return R.raw.launch3;
		}
		
		@Override
		// splits once it falls fast enough
		public void AirFrame(PhysicsModifier game) {
			super.AirFrame(game);
			// This check runs after the normal air step. Downward speed must be below -0.7 and
			// total speed above 1.0. Every later AirFrame in which both still hold fires another
			// burst.
			if (speed.GetY() < -0.7 && speed.GetR() > 1.0) {
				success=true;
				Explode(game);
			}
		}
		
		@Override
		public void Explode(PhysicsModifier game) {
			// Once the first burst has happened, success stays true, so any later call to Explode
			// releases debris instead of the normal blast.
			if (success) {
				Rotation shellRot = speed.GetT();
				double shellSpeed = speed.GetR();
				// Each debris heading is the parent's angle plus or minus 35 degrees, and its
				// speed is the parent's speed plus or minus 17.5%. Example: a speed of 1.2 gives
				// 0.99 to 1.41.
				for (int i=0; i<Math.min(payload, 5); i++) { //at most 5 mines per split
					game.AddShell(new DebrisShell(
						owner, position, 
						new Vector(
							shellRot.Add((SingleplayerGame.random.nextDouble()-0.5)*70), 
							shellSpeed*(1+(SingleplayerGame.random.nextDouble()-0.5)*0.35)
						)
					));
				}
				payload-=5;
				// The shell stays in the game until its payload is used up.
				if (payload <= 0)
					game.RemoveShell(this);
			}
			else
				super.Explode(game);
		}
	}
	
	private static class DebrisShell extends DefaultShell {

		// shield transparent
		@Override
		public boolean IsSimple() {
			return false;
		}
		
		// no tracers
		@Override
		public boolean HasTracer() {
			return false;
		}
		
		@Override
		public double ExplosionSpeed() {
			// Debris explosions run at twice the default explosion speed.
			return 2*super.ExplosionSpeed();
		}
		
		public DebrisShell(Player owner, Position position, Vector speed) {
			super(owner, position, speed);
			maxDamage = 80;
			minDamage = 75;
			radius = 3;
			mass = 0.5f;
		}

		public void Draw(GL11 gl) {
			// Debris is drawn only during the first 35 ticks after it spawns.
			if (MainProgram.gameLoop.getTicks()-spawnTime < 35)
				new ShellRenderer(position).DrawTiny(gl);
		}
		
		// explode when leaving the terrain area
		protected void WallBounce() {
			// This replaces the inherited wall behavior. maxTime is set to 0 whenever x leaves [0,
			// 480) or y leaves [0, 300].
			if (position.PosX() < Constants.TERRAIN_SIZE*0.0)
				maxTime = 0;
			else
				if (position.PosX() >= Constants.TERRAIN_SIZE*1.0)
					maxTime = 0;
			if (position.PosY() > Constants.TERRAIN_TOP*1.0)
				maxTime = 0;
			else
				if (position.PosY() < Constants.TERRAIN_TOP*0.0)
					maxTime = 0;
		}

		@Override
		public double MagnetMultiplier() {
			// Returning 0 cancels any magnet pull that is scaled by this multiplier.
			return 0.0;
		}
	}
	
	private static String name = new String("Cluster Bomb");
	private static String description = new String("When the bomb falls fast enough it collapses into many small mines that pass through Magnet and IronDome but explode when hit the borders.");
	
	@Override
	public void Fire(PhysicsModifier game, Tank user) {
		game.AddShell(new LaunchShell(user));
	}

	@Override
	public int SinglePrice() {
		return 1500;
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
