/*
 * Defines the free default weapon: Fire adds a light shell. The item overrides report a price and
 * sale value of zero, a fixed count of 99, and true for both UseOnce and Keep.
 */
package lorrilin.game.weapons;

import lorrilin.game.game.PhysicsModifier;
import lorrilin.game.rules.Item;
import lorrilin.game.rules.Weapon;
import lorrilin.game.world.Tank;

public class Mortar extends Weapon
{

    private static String name = new String("Mortar");
    private static String description = new String("The artillery weapon with an infinite supply.");

    public @Override void Fire(PhysicsModifier modifier, Tank tank)
    {
        modifier.AddShell(new shell(tank));
    }
    public @Override int SinglePrice()
    {
        return 0;
    }
    public @Override int GetBatch()
    {
        return 1;
    }
    public @Override String GetName()
    {
        return name;
    }
    public @Override String GetDescription()
    {
        return description;
    }
    public @Override boolean UseOnce()
    {
        return true;
    }
    public @Override boolean Keep()
    {
        return true;
    }
    public @Override int GetCount()
    {
        return 99;
    }
    /**
     * Another Mortar yields 0 and any other item yields -1. The call changes no state either way,
     * so the count stays at the constant 99.
     */
    public @Override int Add(Item other)
    {
        return (other instanceof Mortar) ? 0 : -1;
    }
    public @Override int Sell()
    {
        return 0;
    }

    public static class shell extends DefaultShell
    {
        public shell(Tank tank)
        {
        	super(tank);
	    	minDamage = 200.0;
	    	maxDamage = 300.0;
	    	radius = 10.0;
        }
    }
}
