/*
 * Dome Interceptor: sold 5 per batch at 250, and not available for manual use. On an IronDomeTank
 * it launches a SeekerMissile at the dome's last targeted shell. Each ApplyGravity call steers the
 * missile toward that shell, and the missile self-destructs with an ordinary blast if the shell
 * leaves the game. Coming within 7 units counts as an interception, which removes both shells and
 * sets off the target through its own detonation path.
 */
package lorrilin.game.weapons;

import lorrilin.game.game.PhysicsModifier;
import lorrilin.game.physics.Position;
import lorrilin.game.physics.Rotation;
import lorrilin.game.physics.Vector;
import lorrilin.game.rules.Weapon;
import lorrilin.game.world.IronDomeTank;
import lorrilin.game.world.Tank;
import lorrilin.system.R;

public class Interceptor extends Weapon {
	private static String name = new String("Dome Interceptor");
	private static String description = new String("A single interceptor missile for the Iron Dome launcher");
	
	
	@Override
	public void Fire(PhysicsModifier game, Tank tank) {
		if(tank instanceof IronDomeTank)
		{
				game.AddShell(new SeekerMissile(tank, tank.GetOwner().GetDome().GetLastTargeted(), game));
				
		}
		else
			game.AddShell(new Mortar.shell(tank)); // other tanks fire a regular mortar shell
	}
	@Override
	public int SinglePrice() {
		return 250;
	}
	@Override
	public int GetBatch() 
	{
		return 5;
	}
	@Override
	public String GetName() {
		return name;
	}
	@Override
	public boolean CanBeManuallyUsed() 
	{
		return false;
	}
	@Override
	public String GetDescription() {
		return description;
	}
	
	public static class SeekerMissile extends DefaultShell
	{
		/**
		 * Distance in world units at which the missile counts as having caught its target.
		 */
		private static final double contactDistance = 7; 
		private boolean success = false;
		private Shell target;
		/**
		 * Kept because ApplyGravity receives no game but needs line-of-sight checks.
		 */
		private PhysicsModifier game;
		
		public SeekerMissile(Tank tank, Shell target, PhysicsModifier game) 
		{
			super(tank);
			this.target = target;
			minDamage = 1;
			maxDamage = 2;
			radius = 4;
			this.game = game;
		}
		
		@Override
		public int GetFireSound()
		{
			return R.raw.launch1;
		}
		
		private final static double maxTurnDegrees = 6;
		@Override
		public void ApplyGravity()
		{
			// Replaces gravity with steering. Speed grows by 0.06 per call until it exceeds 1.6
			// times the target's speed.
			double vel = speed.GetR();
			double targetVel = target.GetVelocity().GetR();
			if(vel<=1.6*targetVel)
				vel+=0.06;
			Rotation rot = speed.GetT();
			Position targetPos = target.GetPosition();
			// When GetLOSInfo reports something on the path to the target, the missile aims 100
			// units straight up instead.
			if(game.GetLOSInfo(position, targetPos, 5) != null)
				targetPos = position.Add(new Vector(0, 100));
			Vector vecToTarget = GetPosition().VectorTo(targetPos);
			Rotation rotationToTarget = vecToTarget.GetT();
			double correction = rotationToTarget.AsDegrees()-rot.AsDegrees();
			// Wraps the difference into -180..180 so the missile turns the short way. Example:
			// heading 350 and bearing 10 give -340, wrapped to +20, then clamped to +6.
			if(correction>180)
				correction-=360;
			if(correction<-180)
				correction+=360;
			if(correction > maxTurnDegrees)
				correction = maxTurnDegrees;
			else if(correction < -maxTurnDegrees)
				correction = -maxTurnDegrees;
			rot = rot.Add(correction);
			speed = new Vector(rot, vel);
		}
		
		@Override
		public boolean CheckWorldCollision(PhysicsModifier game)
		{
			if(super.CheckWorldCollision(game))
				return true;
			// The target has already left the game, so the missile blows up with a normal blast.
			if(!game.HasShell(target))
			{
				Explode(game);
				return true;
			}
			else if(position.VectorTo(target.GetPosition()).GetR() <= contactDistance)
			{
				// success must be set before Explode so Explode takes the interception branch.
				success = true;
				Explode(game);
				return true;
			}
			return false;
		}
		
		@Override
		public void Explode(PhysicsModifier game)
		{
			// On success the missile makes no blast of its own. The target is removed and then
			// detonated through the path that suits its type: a DiggerShell explodes without
			// burrowing, and a LaunchShell still scatters its fragments.
			if(!success)
				super.Explode(game);
			else
			{
				game.RemoveShell(this);
				game.RemoveShell(target);
				if(target instanceof DiggerBomb.DiggerShell)
					((DiggerBomb.DiggerShell)target).ForceExplode(game);
				else if(target instanceof Frag6R.LaunchShell)
					((Frag6R.LaunchShell)target).ForceExplode(game, speed);
				else
					target.Explode(game);
				// Tells the owner's dome to stop tracking the destroyed target.
				if(owner.GetDome() != null)
					owner.GetDome().StopTrack(target);
			}			
		}
		@Override
		public boolean IsSimple() 
		{
			return false;
		}
	}
}
