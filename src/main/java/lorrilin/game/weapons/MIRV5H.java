/*
 * Provides a weapon whose single launched shell later breaks into seven lighter debris shells.
 * Fire adds a LaunchShell built from the firing tank. When its Split runs, the launcher removes
 * itself and adds the debris through the same PhysicsModifier. The remaining overrides give the
 * shop price, the batch size, and the fixed name and description strings shared by all instances.
 */
package lorrilin.game.weapons;

import lorrilin.game.game.PhysicsModifier;
import lorrilin.game.physics.Position;
import lorrilin.game.physics.Vector;
import lorrilin.game.player.Player;
import lorrilin.game.rules.Weapon;
import lorrilin.game.world.Tank;
import lorrilin.system.R;

public class MIRV5H extends Weapon
{
	private static class LaunchShell extends DefaultShell
	{
        public LaunchShell(Tank tank)
        {
        	super(tank);
	    	maxDamage = 700.0;
	    	minDamage = 200.0;
	    	radius = 14.0;
        }
        
        public @Override int GetFireSound()
        {
        	return R.raw.launch3;
        }
        
        /**
         * Each debris shell starts at the carrier's position with the same vertical speed. Its
         * horizontal speed is scaled by 1.3 down to 0.7 in steps of 0.1, so with a horizontal
         * speed of 10 the seven pieces fan out at 13, 12, 11, 10, 9, 8 and 7.
         */
        public @Override void Split(PhysicsModifier modifier)
        {
        	modifier.RemoveShell(this); //Removing this shell
        	modifier.AddShell(new DebrisShell(owner,position,new Vector(speed.GetX()*1.3,speed.GetY())));
        	modifier.AddShell(new DebrisShell(owner,position,new Vector(speed.GetX()*1.2,speed.GetY())));
        	modifier.AddShell(new DebrisShell(owner,position,new Vector(speed.GetX()*1.1,speed.GetY())));
        	modifier.AddShell(new DebrisShell(owner,position,speed));
        	modifier.AddShell(new DebrisShell(owner,position,new Vector(speed.GetX()*0.9,speed.GetY())));
        	modifier.AddShell(new DebrisShell(owner,position,new Vector(speed.GetX()*0.8,speed.GetY())));
        	modifier.AddShell(new DebrisShell(owner,position,new Vector(speed.GetX()*0.7,speed.GetY())));
        }
	}
	
	private static class DebrisShell extends DefaultShell
	{
        public DebrisShell(Player owner, Position pos, Vector speed)
        {
        	super(owner,pos,speed);
	    	maxDamage = 300.0;
	    	minDamage = 150.0;
	    	radius = 10.0;
        }
	}
	
	private static String name = new String("MIRV");
	private static String description = new String("When starting descent, this projectile splits into 7 bombs damaging vast areas.");
	
	//Methods
	public @Override void Fire(PhysicsModifier modifier, Tank tank)
	{
		modifier.AddShell(new LaunchShell(tank));
	}
	public @Override int SinglePrice()
	{
        return 600;
	}
	public @Override int GetBatch()
    {
    	return 3;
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
