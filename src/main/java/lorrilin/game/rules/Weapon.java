package lorrilin.game.rules;

import lorrilin.game.game.PhysicsModifier;
import lorrilin.game.world.Tank;

/**
 * Weapon
 * 
 * Each weapon represents a specific launch action in response to user input.
 * 
 */
abstract public class Weapon extends CountableItem {

	public abstract void Fire(PhysicsModifier game, Tank user);
	
	/* whether the player can select this weapon */
	public boolean CanBeManuallyUsed() {
		// GetIthUsableWeapon skips weapons that override this to return false.
		return true;
	}
}
