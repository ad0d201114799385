/*
 * Provides a bomb that rolls along the terrain after landing. Fire adds a RollerShell, which does
 * not blast when it explodes but adds a RollerBomb two units higher and removes itself. The
 * rolling direction comes from the terrain normal or, on flat ground, from the shell's own travel.
 * The RollerBomb then moves one terrain column per ApplyGravity call, using the PhysicsModifier it
 * kept from construction. It explodes when the next column is higher or the map edge is reached.
 */
package lorrilin.game.weapons;

import lorrilin.game.game.PhysicsModifier;
import lorrilin.game.physics.Position;
import lorrilin.game.physics.Rotation;
import lorrilin.game.physics.Vector;
import lorrilin.game.rules.Constants;
import lorrilin.game.rules.Weapon;
import lorrilin.game.world.Tank;
import lorrilin.system.R;

public class Roller extends Weapon
{
	public static class RollerBomb extends DefaultShell
	{
		/**
		 * Kept because ApplyGravity receives no modifier but needs terrain heights and Explode.
		 */
		private PhysicsModifier modifier;
		boolean last_slope_sign;
        public RollerBomb(Tank tank,Position pos,PhysicsModifier modifier,boolean slope_sign)
        {
        	super(tank);
        	this.modifier = modifier;
        	last_slope_sign = slope_sign;
        	minDamage = 300.0;
        	maxDamage = 650.0;
        	radius = 15.0;
        	position = pos;
        	speed = new Vector(0,0);
        	spawnProtection = 0.0001;
        }
        
        public @Override int GetExplosionSound()
        {
        	return R.raw.boom2;
        }
        
        public @Override int GetFireSound()
        {
        	return R.raw.nosound;
        }
        
        /**
         * x is the bomb's column and y is that column's terrain height; the step goes left when
         * last_slope_sign is true. dy compares the neighbour's height with y, and dy2 compares it
         * with the bomb's own height. Example: y is 100, the neighbour is 98 and the bomb is at
         * 100, giving dy -2 and dy2 -2, so the bomb moves down by 1. On the next call dy2 is -1,
         * so it moves 0.7 sideways and by -1 onto height 98.
         */
        public @Override void ApplyGravity()
        {
        	Position pos = GetPosition();
        	int x = pos.TerrainX();
        	int y = modifier.GetTerrainHeight(x);
        	if (last_slope_sign) x--;
        		else x++;
        	if ((x >= 0) && (x < Constants.TERRAIN_SIZE))
        	{
	        	int t_y = modifier.GetTerrainHeight(x);
	        	int dy = t_y-y;
	        	int dy2 = t_y-pos.TerrainY();
	        	if (dy > 0) Explode(modifier);
	        		else if (dy2 < -1) position = position.Add(new Vector(0,-1));
	        		else position = position.Add(new Vector(last_slope_sign ? -0.7:0.7,dy2));
        	}
        	else
        	{
        		//Roller touches the bounds
        		Explode(modifier);
        	}
        }
        
        public @Override void ApplyMagnet(Rotation direction,double power,double range)
        {
        	//Rollers are not magnetic, they roll
        }
        
        public @Override boolean IsSimple()
        {
        	return false;
        }
        
        /**
         * Returning false keeps terrain contact from stopping the bomb, so ApplyGravity decides
         * when it explodes.
         */
        public @Override boolean CheckWorldCollision(PhysicsModifier modifier)
        {
        	return false;
        }
	}
	
	private static class RollerShell extends DefaultShell
	{
        public RollerShell(Tank tank)
        {
        	super(tank);
        	//The bomb parameters are set by the RollerBomb
        }
        public @Override boolean HasTracer()
        {
        	return false;
        }
        public @Override int GetFireSound()
        {
        	return R.raw.launch3;
        }
        public @Override int GetExplosionSound()
        {
        	return R.raw.nosound;
        }
        public @Override void Explode(PhysicsModifier modifier)
        {
        	Position pos = GetPosition();
        	float slope = modifier.GetNormalAtX(pos.TerrainX()); 
        	//args: Tank tank,Position pos,PhysicsModifier modifier,boolean slope_sign
        	if (slope == 0) slope = (float)-speed.GetX(); //Still
        	modifier.AddShell(new RollerBomb(GetOwner().GetTank(),position.Add(new Vector(0,2)),modifier,(slope > 0)));
        	modifier.RemoveShell(this);
        }
	}
	
	private static String name = new String("Roller Bomb");
	private static String description = new String("If lands on a sloped terrain, the bomb will roll downhill.");
	
	//Methods
	public @Override void Fire(PhysicsModifier modifier, Tank tank)
	{
		modifier.AddShell(new RollerShell(tank));
	}
	public @Override int SinglePrice()
	{
        return 300;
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
