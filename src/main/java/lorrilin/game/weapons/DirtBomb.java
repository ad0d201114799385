/*
 * Dirt Bomb weapon, sold 3 per batch at 100. Its shell swaps the default Explosion for a
 * TerrainGrowingExplosion of radius 27. Damage is kept tiny: maxDamage 0.002 rounds to 0 in
 * TankDamage, so the blast changes terrain without harming tanks.
 */
package lorrilin.game.weapons;

import lorrilin.game.game.PhysicsModifier;
import lorrilin.game.physics.Circle;
import lorrilin.game.rules.Weapon;
import lorrilin.game.world.Explosion;
import lorrilin.game.world.Tank;
import lorrilin.game.world.TerrainGrowingExplosion;
import lorrilin.system.R;
import lorrilin.system.sound.Sound;

public class DirtBomb extends Weapon {
	private static String name = new String("Dirt Bomb");
	private static String description = new String("When this bomb explodes it creates a big pile of dirt on the field."); 
	
	@Override
	public void Fire(PhysicsModifier game, Tank tank) {
		game.AddShell(new Shell(tank));
	}

	@Override
	public int SinglePrice() {
		return 100;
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
	
	/**
	 * Private and static, so this class name shadows the Shell interface only inside DirtBomb.
	 */
	private static class Shell extends DefaultShell
	{
		public Shell(Tank tank) 
		{
			super(tank);
			minDamage = 0.001;
			maxDamage = 0.002;
			radius = 27;
		}
		
		@Override
		public boolean IsSimple()
		{
			return false;
		}
		
		@Override
		public void Explode(PhysicsModifier game) 
		{	
			// The order matches DefaultShell.Explode; only the explosion class differs.
			Explosion exp = new TerrainGrowingExplosion(new Circle(position, radius), this);
			game.StartExplosion(exp);
			game.RemoveShell(this);
			exp.SetSound(Sound.playSound(GetExplosionSound()));
		}
		
		@Override
		public int GetExplosionSound()
		{
			return R.raw.boom2;
		}
		
		@Override
		public double ExplosionSpeed() 
		{
			return super.ExplosionSpeed()*2;
		}
	}
}
