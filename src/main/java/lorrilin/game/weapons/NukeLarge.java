/*
 * Provides the heaviest warhead: a single shell with a 65-unit radius, damage from 300 to 2000 and
 * mass 5. The shell overrides the explosion sound and slows its explosion speed according to the
 * radius.
 */
package lorrilin.game.weapons;

import lorrilin.game.game.PhysicsModifier;
import lorrilin.game.rules.Weapon;
import lorrilin.game.world.Tank;
import lorrilin.system.R;

public class NukeLarge extends Weapon
{

    private static class nuke extends DefaultShell
    {
        public nuke(Tank tank)
        {
        	super(tank);
	    	minDamage = 300.0;
	    	maxDamage = 2000.0;
	    	radius = 65.0;
	    	mass = 5;
        }
        public @Override int GetExplosionSound()
        {
        	return R.raw.thebigone;
        }
        /**
         * Speed falls with the square root of radius over 10. For radius 65 this is 0.35 divided
         * by about 2.55, roughly 0.137.
         */
        public @Override double ExplosionSpeed()
        {
        	return 0.35/Math.sqrt(radius/10.0);
        }
    }

    private static String name = new String("The Big One");
    private static String description = new String("A massive warhead that does extreme damage and brings havoc to the terrain.");

    public @Override void Fire(PhysicsModifier modifier, Tank tank)
    {
        modifier.AddShell(new nuke(tank));
    }
    public @Override int SinglePrice()
    {
        return 5000;
    }
    public @Override int GetBatch()
    {
        return 1;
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
