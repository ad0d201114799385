/*
 * Provides a mid-size nuclear weapon: Fire adds one shell from the firing tank. The shell differs
 * from DefaultShell only in its 200 to 1000 damage range, 35-unit radius and explosion sound.
 * Unlike the large nuke it keeps the default explosion speed and mass, and it is sold one per
 * batch at a price of 1200.
 */
package lorrilin.game.weapons;

import lorrilin.game.game.PhysicsModifier;
import lorrilin.game.rules.Weapon;
import lorrilin.game.world.Tank;
import lorrilin.system.R;

public class NukeSmall extends Weapon
{

    private static class nuke extends DefaultShell
    {
        public nuke(Tank tank)
        {
        	super(tank);
	    	minDamage = 200.0;
	    	maxDamage = 1000.0;
	    	radius = 35.0;
        }
        public @Override int GetExplosionSound()
        {
        	return R.raw.mininuke;
        }
    }

    private static String name = new String("Mini Nuke");
    private static String description = new String("A small nuclear warhead with severe damage.");

    public @Override void Fire(PhysicsModifier modifier, Tank tank)
    {
        modifier.AddShell(new nuke(tank));
    }
    public @Override int SinglePrice()
    {
        return 1200;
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
