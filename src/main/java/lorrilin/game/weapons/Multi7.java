/*
 * Provides a barrage weapon: Fire adds an invisible LaunchShell. Each of its AirFrame calls
 * advances a timer that periodically spawns one rocket from the owner's tank until seven have
 * left, after which the launcher removes itself. Each rocket keeps the barrel direction but gets a
 * random speed factor, so the salvo scatters.
 */
package lorrilin.game.weapons;

import javax.microedition.khronos.opengles.GL11;

import lorrilin.game.game.PhysicsModifier;
import lorrilin.game.game.SingleplayerGame;
import lorrilin.game.physics.Rotation;
import lorrilin.game.physics.Vector;
import lorrilin.game.rules.Weapon;
import lorrilin.game.world.Tank;
import lorrilin.system.R;

public class Multi7 extends Weapon
{
	private static class shell extends DefaultShell
	{
        public shell(Tank tank)
        {
        	super(tank);
        	// The speed factor is 0.95 plus a random fraction of 0.1. A muzzle speed of 10 becomes
        	// anything from 9.5 up to just under 10.5, while the direction stays unchanged.
        	speed = new Vector(new Rotation(speed),speed.GetR()*(SingleplayerGame.random.nextDouble()*0.1+0.95));
        	minDamage = 200.0;
        	maxDamage = 300.0;
        	radius = 10.0;
        }
        
        public @Override int GetFireSound()
        {
        	return R.raw.launch1;
        }
	}
	
	/**
	 * Invisible launcher. Draw, MovementStep and Explode do nothing, so it neither moves nor
	 * blasts, and it never collides, so a muzzle in the ground or in a tank cannot stall the frame.
	 * It only releases rockets.
	 */
	private static class LaunchShell extends DefaultShell
	{
		/**
		 * Rockets still to be launched; reaching zero removes the launcher.
		 */
		private int count = 7;
		private double passedInterval = 0;
        public LaunchShell(Tank tank)
        {
        	super(tank);
	    	maxDamage = 200.0;
	    	minDamage = 100.0;
	    	radius = 6.0;
        }
        
        public @Override boolean IsSimple()
        {
        	return false;
        }
        
        public @Override int GetFireSound()
        {
        	return R.raw.nosound;
        }

        public @Override void Draw(GL11 gl)
        {
        	
        }
        
        public @Override void MovementStep()
        {
        	
        }
        
        /**
         * The timer grows by 0.1 per call and fires when it reaches 2, so a rocket leaves about
         * every 20 calls. Subtracting 2 instead of zeroing keeps the leftover fraction. Each
         * rocket is built from the owner's current tank, so it uses the barrel as it is at that
         * moment rather than at the first shot.
         */
        public @Override void AirFrame(PhysicsModifier modifier)
        {
        	super.AirFrame(modifier);
        	passedInterval += 0.1;
        	if (passedInterval >= 2)
        	{
        		passedInterval -= 2;
        		modifier.AddShell(new shell(owner.GetTank()));
        		count--;
        		if (count <= 0) modifier.RemoveShell(this);
        	}
        }
        
        public @Override void Explode(PhysicsModifier modifier)
        {
        	
        }
        
        public @Override boolean CheckWorldCollision(PhysicsModifier modifier)
        {
        	return false;
        }
        
        public @Override boolean CheckTankCollision(PhysicsModifier modifier, Tank tank)
        {
        	return false;
        }
	}
	
	private static String name = new String("Barrage");
	private static String description = new String("Launches a rapid strike of several semi-accurate rockets right from your launcher.");
	
	//Methods
	public @Override void Fire(PhysicsModifier modifier, Tank tank)
	{
		modifier.AddShell(new LaunchShell(tank));
	}
	public @Override int SinglePrice()
	{
        return 850;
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
