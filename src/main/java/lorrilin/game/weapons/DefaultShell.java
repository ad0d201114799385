/*
 * Models a shell in flight. It stores position, velocity, gravity and lifetime, advances one
 * velocity step per movement step, and folds itself back inside a box 480 wide and 300 high at
 * every edge. Terrain contact, a tank hit, low energy or running out of time turn into an
 * Explosion handed to the PhysicsModifier, which also removes the shell. Subclasses set damage,
 * radius and sounds after super returns, and override Explode, DirectHit or Split to change what
 * impact does. prev_position keeps exactly one step so a caller can undo the last move.
 */
package lorrilin.game.weapons;

import android.media.MediaPlayer;

import javax.microedition.khronos.opengles.GL11;

import lorrilin.game.gadgets.GravityShield;
import lorrilin.game.game.PhysicsModifier;
import lorrilin.game.physics.Circle;
import lorrilin.game.physics.Position;
import lorrilin.game.physics.Rotation;
import lorrilin.game.physics.Vector;
import lorrilin.game.player.Player;
import lorrilin.game.rules.Constants;
import lorrilin.game.world.Explosion;
import lorrilin.game.world.IronDomeTank;
import lorrilin.game.world.ShellRenderer;
import lorrilin.game.world.Tank;
import lorrilin.system.R;
import lorrilin.system.engine.MainProgram;
import lorrilin.system.sound.Sound;

public abstract class DefaultShell implements Shell {
	
	final protected Player owner;
	protected Vector speed;
	protected Position position;
	protected Position prev_position = null;
	protected Vector gravity = Constants.GRAVITY;
	protected float mass = 1.0f;
	/**
	 * Any positive value blocks tank hits. AirFrame subtracts 0.025 per call, so 0.3 lasts about
	 * 12 calls and 0.2 about 8.
	 */
	protected double spawnProtection;
	protected MediaPlayer spawnSound;
	/**
	 * The tank constructor sets this to true when the owner holds a shield at fire time; the
	 * owner/position constructor leaves it false.
	 */
	protected boolean shieldSafe;
	protected double minDamage;
	protected double maxDamage;
	protected double radius;
	/*
	 * time when the shell was spawned (in engine ticks)
	 */
	protected int spawnTime;
	protected int maxTime; // in engine ticks
	
	/**
	 * Used for shells spawned mid-flight. It plays no fire sound, leaves minDamage, maxDamage and
	 * radius at 0 until the subclass sets them, and allows 1500 ticks of life. WallBounce runs at
	 * once, so a spawn point outside the field is folded back in.
	 */
	public DefaultShell(Player owner, Position pos, Vector speed)
	{
		this.owner = owner;
		this.position = pos;
		this.speed = speed;
		spawnProtection = 0.2;
		WallBounce();
		spawnTime = MainProgram.gameLoop.getTicks();
		maxTime = 1500;
	}
	/**
	 * GetFireSound is called from here, before the subclass constructor body runs, so overrides
	 * must not rely on subclass fields.
	 */
	public DefaultShell( Tank tank)
	{
		owner = tank.GetOwner();
		position = tank.FirePosition();
		speed = tank.FireSpeed();
		spawnProtection = 0.3;
		WallBounce();
		spawnSound = Sound.playSound(GetFireSound());
		shieldSafe = owner.GetShield() != null;
		minDamage = 1;
		maxDamage = 2;
		radius = 1;		
		spawnTime = MainProgram.gameLoop.getTicks();
		maxTime = 1200;
	}
	
	public int GetFireSound()
	{
		return Math.random() > 0.5 ? R.raw.fire : R.raw.fire2;
	}
	
	/**
	 * Each crossed edge mirrors the position about that edge and flips the matching velocity
	 * component. X and Y are handled independently, so a corner crossing flips both components.
	 */
	protected void WallBounce()
	{
		if(position.PosX() < 0)
		{
			position = position.MirrorX(0);
			speed= speed.MirrorX();
		}
		else if(position.PosX() >= 480.0)
		{
			position = position.MirrorX(480.0);
			speed = speed.MirrorX();
			// Mirroring can land exactly on 480, which the >= test treats as outside, so the shell
			// is nudged 0.001 inward.
			if(position.PosX() == 480.0)
				position = position.Add(new Vector(-0.001, 0));
		}
		
		if(position.PosY() > 300.0)
		{
			position = position.MirrorY(300.0);
			speed = speed.MirrorY();
		}
		else if(position.PosY() < 0)
		{
			position = position.MirrorY(0);
			speed = speed.MirrorY();
			// After a floor bounce FRICTION is added, and a vertical component left negative by
			// that is clamped to 0.
			speed = speed.Add(Constants.FRICTION);
			if(speed.GetY() < 0)
				speed = new Vector(speed.GetX(), 0);
		}
	}

	@Override
	public boolean CheckTankCollision(PhysicsModifier game, Tank tank) 
	{
		// While spawn protection lasts, no tank can be hit.
		if(spawnProtection > 0)
			return false;
		// On a hit DirectHit decides the outcome (explode by default), and true reports the hit to
		// the caller.
		if(tank.CheckCollision(position))
		{
			DirectHit(game, tank);
			return true;
		}
		return false;
	}

	@Override
	public boolean CheckWorldCollision(PhysicsModifier game) 
	{
		// Both branches explode the shell, so true means it has been removed from the game.
		if(game.InTerrain(position))
		{
			Explode(game);
			return true;
		}
		else if(HasNoEnergy())
		{
			Explode(game);
			return true;
		}
		return false;
	}
	
	/**
	 * True only when vertical speed and height are both near zero. For example, speed Y 0.3 and
	 * position Y 0.3 give 0.09 + 0.09 = 0.18, which is below 0.2.
	 */
	protected boolean HasNoEnergy()
	{
		return (speed.GetY()*speed.GetY()+position.PosY()*position.PosY()) < 0.2;
	}

	@Override
	public void TankDamage(PhysicsModifier game, Tank tank) 
	{
		if(tank instanceof IronDomeTank) {}
		double fix=Constants.TANK_RADIUS;
		// The distance is measured from the tank's mass centre, shifted down by TANK_MASS_CENTER,
		// minus TANK_RADIUS, so it is the gap to the hull.
		double distance = tank.GetPosition().Add(new Vector(0, -Constants.TANK_MASS_CENTER))
			.VectorTo(position).GetR()-fix;
		if(distance > radius)
			return;
		double damage = 0;
		// Damage falls linearly from maxDamage at contact to 0 at the blast radius, and a negative
		// gap inside the hull counts as contact. Example: radius 28, maxDamage 650, gap 7 gives
		// 7/28 = 0.25 and 650*0.75 = 487.5, which rounds to 488.
		distance/=radius;
		if(distance < 0)
			distance = 0;
		damage = maxDamage*(1-distance);
		tank.Damage((int)Math.round(damage), this);
	}

	@Override
	public Player GetOwner() {		
		return owner;
	}

	@Override
	public void MovementStep() 
	{
		// The position is saved before the step so MoveToPreviousPosition can undo exactly one
		// step.
		prev_position = position;
		position = position.Add(speed);
		WallBounce();
	}
	
	@Override
	public void MoveToPreviousPosition()
	{
		// Before the first MovementStep there is nothing to restore, so the position is left as it
		// is.
		if(prev_position != null)
			position = prev_position;
	}

	@Override
	public void AirFrame(PhysicsModifier game) 
	{
		if(spawnProtection > 0)
			spawnProtection -= 0.025;
		// Split is invoked on every frame while the vertical velocity is negative, not once. An
		// override that should act once must guard itself.
		if(speed.GetY() < 0)
			Split(game);
		// Example: spawned at tick 100 with maxTime 1200, TimeLimitReached fires on every frame
		// from tick 1300 on.
		int tickDiff =  MainProgram.gameLoop.getTicks() - spawnTime;
		if(tickDiff >= maxTime)
			TimeLimitReached(game);
	}

	@Override
	public void TimeLimitReached(PhysicsModifier game)
	{
		Explode(game);
	}
	
	@Override
	public void Draw(GL11 gl) {
		new ShellRenderer(position).Draw(gl);
	}

	@Override
	public Position GetPosition() 
	{
		return position;
	}

	@Override
	public Rotation GetRotation() 
	{
		// The heading is taken from the velocity, so a shell points where it travels.
		return new Rotation(speed);
	}

	@Override
	public void ApplyGravity() 
	{
		speed = speed.Add(gravity);
	}
	
	@Override
	public void OverrideGravity(Vector gravity)
	{
		// Replaces the shared Constants.GRAVITY reference for this shell only.
		this.gravity = gravity;
	}

	@Override
	public Vector GetVelocity() 
	{
		return speed;
	}
	
	public double MagnetMultiplier()
	{
		return 1;
	}

	@Override
	public double ExplosionSpeed() 
	{
		// Larger blasts expand more slowly: radius 10 gives 0.5 and radius 40 gives 0.25.
		return 0.5/Math.sqrt(radius/10.0);
	}
	
	public void DirectHit(PhysicsModifier game, Tank tank)
	{
		Explode(game);
	}
	
	public void Split(PhysicsModifier game)
	{
		
	}
	
	public int GetExplosionSound()
	{
		return R.raw.boom1;
	}


	@Override
	public void Explode(PhysicsModifier game) 
	{	
		// The explosion is a circle of the shell's radius at its current position. The sound is
		// attached to the explosion because the shell is already removed.
		Explosion exp = new Explosion(new Circle(position, radius), this);
		game.StartExplosion(exp);
		game.RemoveShell(this);
		exp.SetSound(Sound.playSound(GetExplosionSound()));
	}

	@Override
	public void OnExplosion(PhysicsModifier game) {}

	@Override
	public double ArmorMultiplier() 
	{
		return 1;
	}

	@Override
	public double ArmorPenetrator() {		
		return 0;
	}

	@Override
	public Vector VectorFrom(Position position) 
	{
		return position.VectorTo(this.position);
	}
	
	@Override
	public void ApplyMagnet(Rotation direction, double power, double range)
	{
		// A multiplier of 0 makes the shell ignore magnets entirely.
		if(MagnetMultiplier() == 0)
			return;
		// Adds a push along direction whose length is MagnetMultiplier times power.
		speed = speed.Add(new Vector(direction, MagnetMultiplier()*power));
	}

	@Override
	public double ShieldExplode(PhysicsModifier game) 
	{
		// A shield catch counts as a hit in the owner's round stats, and maxDamage is returned to
		// the caller as the blow.
		owner.GetRoundStats().AddHit();
		Explode(game);
		return maxDamage;
	}

	@Override
	public double ShieldReflect(Vector reflector) 
	{
		double momentum = 0;
		Vector killer = reflector;
		// This is positive only when the shell moves against the reflector. If it is not, velocity
		// stays as it is and 0 is returned.
		double powerOnReflector = -speed.ProjectionR(killer);
		if(powerOnReflector <= 0)
			return momentum;
		killer = killer.Reflect(speed);
		speed = speed.Add(killer);
		// Example: mass 1 and a projection of -2 give a power of 2 and a returned momentum of 2.
		momentum = mass*powerOnReflector;
		return momentum;
	}

	@Override
	public boolean IsShieldSafe() 
	{
		return shieldSafe;
	}

	@Override
	public void SetIsShieldSafe(boolean safety) 
	{
		shieldSafe = safety;
	}

	@Override
	public boolean HasTracer() {
		return true;
	}
	
	@Override
	public void ApplyGravityShield(Vector pointer)
	{
		float n1 = 1;
		float n2 = GravityShield.FACTOR; 
		
		// Rebuilds the velocity from the angle between it and the pointer. The new speed is the
		// old one times FACTOR, since n1 is 1. Past the critical angle (30 degrees at FACTOR 0.5)
		// the sine is held at 1, so the shell turns along the shield's edge.
		double alpha = -Math.PI/2.0 + pointer.GetT().AsRadian();
		double beta = Math.PI/2.0 + speed.GetT().AsRadian();
		beta = beta - alpha;
		double gamma = -Math.PI/2.0 + Math.asin(Math.max(-1, Math.min(1, n1/n2*Math.sin(beta))));
		gamma = gamma + alpha;
		
		double v2 = GetVelocity().GetR()/(n1/n2);
		
		// The angles are worked out in radians and converted back to degrees because Rotation is
		// built from degrees.
		speed = new Vector(new Rotation(Math.toDegrees(gamma)), v2);
	}
	@Override
	public boolean IsSimple() 
	{
		return true;
	}
}
