package lorrilin.game.weapons;

import javax.microedition.khronos.opengles.GL11;

import lorrilin.game.game.PhysicsModifier;
import lorrilin.game.physics.Position;
import lorrilin.game.physics.Rotation;
import lorrilin.game.physics.Vector;
import lorrilin.game.player.Player;
import lorrilin.game.world.Tank;

/**
 * The main shell interface
 */
public interface Shell {	
	/**
	 * Shell simulation step
	 */
	public void MovementStep();
	
	/**
	 * Performs a physics/display frame for the shell.
	 * @param modifier Game physics modifier
	 */
	public void AirFrame(PhysicsModifier modifier);
	
	/**
	 * Checks whether the shell collides with the world
	 * @param modifier Game physics modifier
	 * @return true iff the shell collides with the world
	 */
	public boolean CheckWorldCollision(PhysicsModifier modifier);
	
	/**
	 * Checks whether the shell collides with a tank
	 * @param modifier Game physics modifier
	 * @param tank The checked tank
	 * @return true iff the shell collides with the tank
	 */
	public boolean CheckTankCollision(PhysicsModifier modifier, Tank tank);
	
	/**
	 * Inflicts damage on a tank, normally upon explosion.
	 * @param modifier Game physics modifier
	 * @param tank The damaged tank
	 */
	public void TankDamage(PhysicsModifier modifier, Tank tank);
	
	/**
	 * Moves the shell back to its previous position; used by the physics engine.
	 */
	public void MoveToPreviousPosition();
	
	/**
	 * Explodes the shell
	 * @param modifier Game physics modifier
	 */
	public void Explode(PhysicsModifier modifier);
	
	/**
	 * Explodes the shell against a shield
	 * @param modifier Game physics modifier
	 */
	public double ShieldExplode(PhysicsModifier modifier);
	
	/**
	 * Reflects the shell from a shield
	 * @param hitVector The vector of the shield's radius which the shell hit
	 */
	public double ShieldReflect(Vector hitVector);
	
	/**
	 * Applies a constant gravity boost to this shell, approaching the gravity shield
	 * @param gravity The gravity force vector
	 */
	public void ApplyGravityShield(Vector gravity);
	
	/**
	 * Applies a constant magnet acceleration to the shell
	 * @param direction Direction of acceleration
	 * @param acceleration Amount of acceleration
	 * @param duration Duration of the acceleration
	 */
	public void ApplyMagnet(Rotation direction, double acceleration, double duration); 
	
	/**
	 * Returns whether the shell explosion is safe to a given player
	 * @return Whether the explosion of the shell is safe to said player
	 */
	public boolean IsShieldSafe();
	
	/**
	 * Sets whether the shell explosion is safe to a given player
	 * @param isSafe Whether the explosion of the shell is safe to said player
	 */
	public void SetIsShieldSafe(boolean isSafe);
	
	/**
	 * Is triggered when the shell's time limit is reached
	 * @param modifier Game physics modifier
	 */
	public void TimeLimitReached(PhysicsModifier modifier);
	
	/**
	 * Notifies the shell of an explosion.
	 * @param modifier Game physics modifier
	 */
	public void OnExplosion(PhysicsModifier modifier);
	
	/**
	 * Applies gravitational acceleration
	 */
	public void ApplyGravity();
	
	/**
	 * Overrides the gravity applied to the shell
	 */
	public void OverrideGravity(Vector gravity);
	
	/**
	 * Returns the shell's position.
	 */
	public Position GetPosition();
	
	/**
	 * Returns the shell's speed vector.
	 */
	public Vector GetVelocity();
	
	/**
	 * Returns the shell's rotation.
	 */
	public Rotation GetRotation();
	
	/**
	 * Returns the shell's vector to the given position.
	 */
	public Vector VectorFrom(Position x);
	
	/**
	 * Draws the shell (including trails if it has) using a GL graphics context.
	 */
	public void Draw(GL11 gl);
	
	/**
	 * Returns the shell's owner.
	 */
	public Player GetOwner();
	
	/**
	 * Returns the maximum armor multiplier the shell can damage.
	 */
	public double ArmorMultiplier();
	
	/**
	 * Returns the shell armor penetrator value.
	 */
	public double ArmorPenetrator();
	
	/**
	 * Returns the shell explosion speed, for rendering.
	 */
	public double ExplosionSpeed();
	
	/**
	 * Returns true iff the shell has a trail.
	 */
	public boolean HasTracer();
	
	/**
	 * Returns true iff the shell is a simple shell.
	 */
	public boolean IsSimple();
}
