/*
 * Frag Bomb weapon, sold 3 per batch at 600. A LaunchShell flies normally, and when it explodes it
 * adds eight FragShells at its position. FragShell uses the owner/position constructor, so
 * fragments play no fire sound, live 1500 ticks and carry only 0.1 spawn protection, which lasts 4
 * frames. FragShell is an inner class tied to this weapon instance, so fragments can only be
 * created from a LaunchShell.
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

public class Frag6R extends Weapon {
	private static String name = new String("Frag Bomb");
	private static String description = new String("Upon contact, this bomb explodes and spreads into many bomblets in a small area.");
	
	
	@Override
	public void Fire(PhysicsModifier game, Tank tank) {
		game.AddShell(new LaunchShell(tank));
	}
	@Override
	public int SinglePrice() {
		return 600;
	}
	@Override
	public int GetBatch() 
	{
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
	
	private class FragShell extends DefaultShell
	{
		public FragShell(Player owner, Position pos, Vector speed) 
		{
			super(owner, pos, speed);
			minDamage = 150;
			maxDamage = 350;
			radius = 8;
			spawnProtection = 0.1;
		}
	}
	public class LaunchShell extends DefaultShell
	{
		public LaunchShell(Tank tank) 
		{
			super(tank);
			minDamage = 200;
			maxDamage = 300;
			radius = 4;
		}
		/**
		 * Intercepted path: after the normal blast, each fragment velocity component gets a random
		 * sign and a random size below 1, added to the parent's velocity. Fragments therefore
		 * scatter in a unit box around the parent's motion.
		 */
		public void ForceExplode(PhysicsModifier game, Vector interceptorSpeed)
		{
			super.Explode(game);
			for(int i=0; i<8; i++)
			{
				Vector speed = new Vector(SingleplayerGame.random.nextDouble() > 0.5 ? -SingleplayerGame.random.nextDouble() : SingleplayerGame.random.nextDouble(), 
					SingleplayerGame.random.nextDouble() > 0.5 ? -SingleplayerGame.random.nextDouble() : SingleplayerGame.random.nextDouble());
				speed = speed.Add(this.speed).Add(interceptorSpeed.Multiply(0));
				game.AddShell(new FragShell(owner, position, speed));
			}
		}
		
		@Override
		public void Explode(PhysicsModifier game)
		{
			super.Explode(game);
			for(int i=0; i<8; i++)
			{
				// Fragments leave at 70 to 110 degrees with speed 0.4 to 0.8 plus a fifth of the
				// parent's speed. For example, a parent speed of 3 gives 1.0 to 1.4.
				Vector speed =  new Vector(new Rotation(SingleplayerGame.random.nextDouble()*40.0+70), SingleplayerGame.random.nextDouble()*0.4+0.4+0.2*this.speed.GetR());
				game.AddShell(new FragShell(owner, position, speed));
			}
		}
	}
}
