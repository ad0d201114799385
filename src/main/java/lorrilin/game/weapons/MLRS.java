/*
 * Provides a weapon whose launcher shell splits into nine falling shells. Fire adds a Launcher for
 * the firing tank. Split then removes the Launcher through the PhysicsModifier and adds the nine
 * lighter shells at its position, so the damage of the strike comes from them. Price, batch and
 * the static name and description complete the Weapon contract.
 */
package lorrilin.game.weapons;

import lorrilin.game.game.PhysicsModifier;
import lorrilin.game.physics.Position;
import lorrilin.game.physics.Rotation;
import lorrilin.game.physics.Vector;
import lorrilin.game.player.Player;
import lorrilin.game.rules.Weapon;
import lorrilin.game.world.Tank;

public class MLRS extends Weapon
{
	//Constants
	private static String name = new String("Strike MIRV");
    private static String description = new String("When the shell reaches the peak height it spawns several bombs flying down at high speed.");
	
    private static class Launcher extends DefaultShell
	{
        public Launcher(Tank tank)
        {
        	super(tank);
	    	minDamage = 200.0;
	    	maxDamage = 500.0;
	    	radius = 11.0;
        }
        
        /**
         * Directions ignore the launcher's own heading: the nine angles run from -70 to -110 in
         * 5-degree steps. Each speed is the launcher's magnitude times 0.8 at both ends, rising by
         * 0.05 per step to 1.0 at -90. With a magnitude of 5 the speeds are 4, 4.25, 4.5, 4.75, 5,
         * then back down to 4.
         */
        public @Override void Split(PhysicsModifier modifier)
        {
        	modifier.RemoveShell(this); //Removing this shell
        	modifier.AddShell(new shell(owner,position,new Vector(new Rotation(-70), speed.GetR()*0.8)));
        	modifier.AddShell(new shell(owner,position,new Vector(new Rotation(-75), speed.GetR()*0.85)));
        	modifier.AddShell(new shell(owner,position,new Vector(new Rotation(-80), speed.GetR()*0.9)));
        	modifier.AddShell(new shell(owner,position,new Vector(new Rotation(-85), speed.GetR()*0.95)));
        	modifier.AddShell(new shell(owner,position,new Vector(new Rotation(-90), speed.GetR()*1.0)));
        	modifier.AddShell(new shell(owner,position,new Vector(new Rotation(-95), speed.GetR()*0.95)));
        	modifier.AddShell(new shell(owner,position,new Vector(new Rotation(-100), speed.GetR()*0.9)));
        	modifier.AddShell(new shell(owner,position,new Vector(new Rotation(-105), speed.GetR()*0.85)));
        	modifier.AddShell(new shell(owner,position,new Vector(new Rotation(-110), speed.GetR()*0.8)));
        }
    }
	
	private static class shell extends DefaultShell
	{
        public shell(Player owner, Position pos, Vector speed)
        {
        	super(owner,pos,speed);
	    	minDamage = 150.0;
	    	maxDamage = 300.0;
	    	radius = 10.0;
        }
	}
	
	//Methods
	public @Override void Fire(PhysicsModifier modifier, Tank tank)
	{
		modifier.AddShell(new Launcher(tank));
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
