package lorrilin.game.rules;

import lorrilin.game.physics.Vector;

/**
 * Constants
 * 
 * A place holding in-game constants
 * 
 */
public class Constants {
	
	// **** global constants ****
	
	// debug switch
	public static final boolean INSTANT_FALL = false;
	
	// allow empty names of new weapons and gadgets
	public static final boolean ALLOW_EMPTY_NAMES = false;
	
	// multiplies the time within the physics engine
	public static final double TIME_SCALE = 0.1;
	// multiplies the distances between objects within the physics engine
	public static final double SPACE_SCALE = 1.0;
	// multiplies the speeds within the physics engine
	public static final double SPEED_SCALE = TIME_SCALE*SPACE_SCALE;
	
	// physics loop count - once per this many frames the physics is calculated
	public static final int PHYSICS_LOOP = 1;
	
	// frames per second
	public static final int FPS = 10;
	
	// gravity
	public static final double G = -0.2*TIME_SCALE;
	
	// force(!) of friction (the higher this is, the faster will shells stop moving on impact)
	public static final Vector FRICTION = new Vector(0.0, -0.5);
	
	// gravitational acceleration
	public static final Vector GRAVITY = new Vector(0, G);
	
	// safe falling and landing speed
	public static final double SAFE_SPEED = -0.5;
	/**
	 * A plain magnitude, not scaled by TIME_SCALE as G is.
	 */
	public static final double FALL_DAMAGE = 300.0;
	/**
	 * SAFE_SPEED as a downward vector, (0, -0.5). With G = -0.2*0.1 = -0.02, about 25 applications
	 * of GRAVITY from rest reach this speed. TERRAIN_FALL_SPEED and SPEED_SCALE are likewise
	 * derived, so changing PHYSICS_LOOP or TIME_SCALE moves them too.
	 */
	public static final Vector SAFE_VECTOR = new Vector(0.0, SAFE_SPEED);
	
	// gravity acting on a tank
	public static final Vector TANK_GRAVITY = GRAVITY;
	
	// ratio of item sell price to the price of an item
	public static final double SELL_RATIO = 0.5;
	
	// **** terrain constants ****
	
	//width of the terrain
	public static final int TERRAIN_SIZE = 480;
	
	//height of the terrain area
	public static final int TERRAIN_TOP = 300;
	
	//linear decrease of alpha channel for ground
	public static final int TERRAIN_FALL_SPEED = PHYSICS_LOOP;
	
	// **** tank constants ****
	
	//extent of the tank used in collision analysis
	public static final double TANK_RADIUS = 7;
	
	//distance of the center of mass of the tank from its definition origin
	public static final double TANK_MASS_CENTER = 7.0/3.0;
	
	// EXTRA physical radius of a tank (damage dome is point-like)
	public static final int TANK_EXTRA_RADIUS = 2;
	
	// EXTRA (kinda) physical radius of a dome
	public static final int DOME_EXTRA_RADIUS = 4;
	
	//extent of the damage dome used in collision analysis (gauge)
	public static final double DOME_SIDE = TANK_RADIUS;
	
	//distance of the center of mass of the damage dome from its definition origin (gauge & rendering)
	public static final double DOME_MASS_CENTER = DOME_SIDE/2.0;
	
	//distance of the origin of a shell from the center of mass of a tank (on horizontal missiles)
	public static final double TANK_MUZZLE = TANK_RADIUS+1;
	
	//distance of the muzzle from the bottom of a tank
	public static final double TANK_MUZZLE_HEIGHT = 2;
}
