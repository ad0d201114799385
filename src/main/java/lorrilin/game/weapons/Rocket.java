/*
 * Provides a rocket weapon whose shell ignores gravity: ApplyGravity is replaced by a thrust curve
 * that sets the speed from the time since spawning, keeping only the current heading. The two
 * constructors match Missile's, with the String form passing its text to the inherited Initialize.
 */
package lorrilin.game.weapons;

import lorrilin.game.game.PhysicsModifier;
import lorrilin.game.physics.Vector;
import lorrilin.game.rules.Weapon;
import lorrilin.game.world.Tank;
import lorrilin.system.R;
import lorrilin.system.engine.MainProgram;

public class Rocket extends Weapon
{
	private static class shell extends DefaultShell
	{
        public shell(Tank tank)
        {
        	super(tank);
	    	minDamage = 150.0;
	    	maxDamage = 600.0;
	    	radius = 16.0;
        }

        public @Override int GetExplosionSound()
        {
        	return R.raw.boom2;
        }
        
        public @Override int GetFireSound()
        {
        	return R.raw.launch3;
        }
        
        /**
         * Speed length is 6x/(60+x), where x is game ticks since spawnTime: 0 at spawn, 3 after 60
         * ticks, and approaching 6. At x = 0 the length is zero, which leaves no heading, so the
         * speed is reset to length 1 along the tank's rotation.
         */
        public @Override void ApplyGravity()
        {
        	double x = MainProgram.gameLoop.getTicks()-spawnTime;
        	speed = speed.Normalize().Multiply(6.0*x/(60.0+x)); //This is different from DefaultShell
        	if (speed.GetR() == 0) speed = new Vector(GetOwner().GetTank().GetRotation(),1);
        }
	}
	
	private static String name = new String("Rocket");
	private static String description = new String("This small but deadly projectile has a strong rocket engine and gravity doesn't affect it.");
	
	public Rocket()
	{
		
	}
	public Rocket(String init)
	{
		Initialize(init);
	}

    public @Override void Fire(PhysicsModifier modifier, Tank tank)
    {
        modifier.AddShell(new shell(tank));
    }
    public @Override int SinglePrice()
    {
        return 130;
    }
    public @Override int GetBatch()
    {
        return 5;
    }
    public @Override String GetName()
    {
        return name;
    }
    public @Override String GetDescription()
    {
        return description;
    }
}
