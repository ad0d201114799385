/*
 * Provides a shell that is pulled by magnets. Besides its own damage values and explosion sound,
 * its only change to DefaultShell is ApplyMagnet.
 */
package lorrilin.game.weapons;

import lorrilin.game.game.PhysicsModifier;
import lorrilin.game.physics.Rotation;
import lorrilin.game.physics.Vector;
import lorrilin.game.rules.Weapon;
import lorrilin.game.world.Tank;
import lorrilin.system.R;

public class MagnetBomb extends Weapon
{
	private static class magnetShell extends DefaultShell
	{
        public magnetShell(Tank tank)
        {
        	super(tank);
	    	minDamage = 250.0;
	    	maxDamage = 500.0;
	    	radius = 14.0;
        }
        public @Override int GetExplosionSound()
        {
        	return R.raw.boom2;
        }
        /**
         * Each call damps the current speed to 95% and adds a pull of length power plus a
         * short-range bonus, negated against direction. The bonus is 0.005 per unit of range under
         * 150, so range 50 adds 0.5 and range 150 or more adds nothing. With power 0.2 at range
         * 100 the pull is 0.45.
         */
        public @Override void ApplyMagnet(Rotation direction,double power,double range)
        {
        	double magnetizer = 0;
        	if (range < 150) magnetizer = 0.005000000000000001*(150-range);
        	speed = speed.Multiply(0.95).Add(new Vector(direction,-1*(power+magnetizer)));
        }
	}
	
	private static String name = new String("Magnet Bomb");
	private static String description = new String("Attracted to tanks and other magnets.");
	
	//Methods
	public @Override void Fire(PhysicsModifier modifier, Tank tank)
	{
		modifier.AddShell(new magnetShell(tank));
	}
	public @Override int SinglePrice()
	{
        return 450;
	}
	public @Override int GetBatch()
    {
    	return 2;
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
