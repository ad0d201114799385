/*
 * Provides a MIRV whose pieces become rolling bombs. Fire adds a LaunchShell, and its Split
 * removes it and adds fourteen RollerShells at its position. Each RollerShell, on Explode, swaps
 * itself for a small RollerBomb two units higher. Each RollerBomb walks one terrain column per
 * ApplyGravity call, using the PhysicsModifier stored at construction, until the next column is
 * higher or the map edge is reached. The rolling logic matches Roller's, but with much smaller
 * bombs.
 */
package lorrilin.game.weapons;

import lorrilin.game.game.PhysicsModifier;
import lorrilin.game.physics.Position;
import lorrilin.game.physics.Rotation;
import lorrilin.game.physics.Vector;
import lorrilin.game.player.Player;
import lorrilin.game.rules.Constants;
import lorrilin.game.rules.Weapon;
import lorrilin.game.world.Tank;
import lorrilin.system.R;

public class RollerMIRV extends Weapon
{
	public static class RollerBomb extends DefaultShell
	{
		private PhysicsModifier modifier;
		boolean last_slope_sign;
        public RollerBomb(Tank tank,Position pos,PhysicsModifier modifier,boolean slope_sign)
        {
        	super(tank);
        	this.modifier = modifier;
        	last_slope_sign = slope_sign;
        	minDamage = 70.0;
        	maxDamage = 120.0;
        	radius = 4.0;
        	position = pos;
        	speed = new Vector(0,0);
        	spawnProtection = 0.0001;
        }
        
        public @Override int GetExplosionSound()
        {
        	return R.raw.boom1;
        }

        public @Override boolean HasTracer()
        {
        	return false;
        }
        
        public @Override int GetFireSound()
        {
        	return R.raw.nosound;
        }
        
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
	        	// dy compares the next column's height with this column's and triggers the
	        	// explosion when it is greater. dy2 compares the next column's height with the
	        	// bomb's own height: more than 1 above it moves the bomb straight down by 1,
	        	// otherwise the bomb moves 0.7 sideways and onto the next column's height.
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
        
        public @Override boolean CheckWorldCollision(PhysicsModifier modifier)
        {
        	return false;
        }
	}
	
	private static class RollerShell extends DefaultShell
	{
        public RollerShell(Player owner, Position pos, Vector speed)
        {
        	super(owner,pos,speed);
	    	maxDamage = 300.0;
	    	minDamage = 150.0;
	    	radius = 10.0;
	    	mass = 0.5F;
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
        /**
         * Does not call the default explosion. If the terrain normal is 0, the negated horizontal
         * speed decides, so a shell moving right (positive X) gets a negative slope and a bomb
         * that steps to x+1, continuing right.
         */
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
         * x is raised before each use, so the fourteen horizontal factors run from 0.5 to 1.8 in
         * steps of 0.1, within float rounding. With a horizontal speed of 10 the shells spread
         * from 5 to 18, all with equal vertical speed.
         */
        public @Override void Split(PhysicsModifier modifier)
        {
        	modifier.RemoveShell(this); //Removing this shell
        	float x = 0.4F;
        	for (int i=0;i<14;i++)
        	{
        		x += 0.1F;
        		modifier.AddShell(new RollerShell(owner,position,new Vector(speed.GetX()*x,speed.GetY())));
        	}
        }
	}
	
	private static String name = new String("Roller MIRV");
	private static String description = new String("Upon descend, splits into 14 small roller bombs");
	
	//Methods
	public @Override void Fire(PhysicsModifier modifier, Tank tank)
	{
		modifier.AddShell(new LaunchShell(tank));
	}
	public @Override int SinglePrice()
	{
        return 1800;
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
