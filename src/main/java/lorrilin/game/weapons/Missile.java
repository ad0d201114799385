/*
 * Defines the basic missile weapon: Fire adds one shell built from the firing tank, and that shell
 * differs from DefaultShell only in damage, radius and sounds.
 */
package lorrilin.game.weapons;

import lorrilin.game.game.PhysicsModifier;
import lorrilin.game.rules.Weapon;
import lorrilin.game.world.Tank;
import lorrilin.system.R;

public class Missile extends Weapon
{
	private static class shell extends DefaultShell
	{
        public shell(Tank tank)
        {
        	super(tank);
        	// Damage spans 150 to 550 within a 16-unit radius. These assignments overwrite
        	// whatever the DefaultShell constructor set.
        	minDamage = 150.0;
        	maxDamage = 550.0;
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
	}
	
	private static String name = new String("Missile");
	private static String description = new String("Standard shell that delivers high damage.");
	
	public Missile()
	{
		//Empty
	}
	/**
	 * Runs the inherited Initialize on the given text; the no-argument constructor above skips
	 * this step.
	 */
	public Missile(String init)
	{
		Initialize(init);
	}
	
	//Methods
	public @Override void Fire(PhysicsModifier modifier, Tank tank)
	{
		modifier.AddShell(new shell(tank));
	}
	public @Override int SinglePrice()
	{
        return 100;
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
