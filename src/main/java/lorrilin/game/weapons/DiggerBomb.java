/*
 * Bunker Bomb weapon, sold 2 per batch at 400. Its shell keeps moving through terrain after
 * contact and detonates only once it has slowed almost to a stop, which gives a deep, heavy blast
 * of radius 28.
 */
package lorrilin.game.weapons;

import lorrilin.game.game.PhysicsModifier;
import lorrilin.game.rules.Weapon;
import lorrilin.game.world.Tank;
import lorrilin.system.R;

public class DiggerBomb extends Weapon {
	private static String name = new String("Bunker Bomb");
	private static String description = new String("This shell penetrates deep into the ground before it explodes.");
	
	@Override
	public void Fire(PhysicsModifier game, Tank tank) {
		game.AddShell(new DiggerShell(tank));
	}

	@Override
	public int SinglePrice() {
		return 400;
	}

	@Override
	public int GetBatch() 
	{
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
	
	public static class DiggerShell extends DefaultShell
	{
		public DiggerShell(Tank tank) 
		{
			super(tank);
			minDamage = 50;
			maxDamage = 650;
			radius = 28;
		}
		@Override
		public double ExplosionSpeed() 
		{
			return super.ExplosionSpeed()*2;
		}
		@Override
		public void Explode(PhysicsModifier game) 
		{
			// Each terrain contact calls Explode. That cuts speed to 87% and takes one more step,
			// so the shell burrows. A shell at speed 2 detonates on the 27th call, since 2*0.87^27
			// ≈ 0.047 < 0.05.
			speed = speed.Multiply(0.87);
			// A hit on the owner's tank has already exploded the shell through DirectHit.
			if(CheckTankCollision(game, owner.GetTank()))
				return;
			if(speed.GetR() < 0.05)
				super.Explode(game);
			else	
				MovementStep();
		}
		
		/**
		 * Detonates immediately, skipping the burrowing; the interceptor uses this.
		 */
		public void ForceExplode(PhysicsModifier game)
		{
			super.Explode(game);
		}
		
		@Override
		public void DirectHit(PhysicsModifier game, Tank tank) 
		{
			// This calls the base Explode directly. The overridden Explode would re-run the tank
			// check and keep stepping instead of detonating.
			super.Explode(game);
		}
		
		@Override
		public int GetExplosionSound()
		{
			return R.raw.boom2;
		}
	}
}
