/*
 * Base type for all shop items. It declares the hooks for price, stacking, selling and string
 * state, and keeps the SHOP catalogue, which is filled once when the class loads. It converts an
 * item to and from a "class-name state" text line.
 */
package lorrilin.game.rules;

import java.util.List;
import java.util.Vector;

import lorrilin.game.gadgets.BearskinArmor;
import lorrilin.game.gadgets.BiosteelArmor;
import lorrilin.game.gadgets.DetonationShield;
import lorrilin.game.gadgets.GravityShield;
import lorrilin.game.gadgets.IronDome;
import lorrilin.game.gadgets.Magnet;
import lorrilin.game.gadgets.Parachute;
import lorrilin.game.gadgets.PlateArmor;
import lorrilin.game.gadgets.ReflectorShield;
import lorrilin.game.weapons.Chaos3MIRV5;
import lorrilin.game.weapons.Chaos5H;
import lorrilin.game.weapons.ClusterBomb;
import lorrilin.game.weapons.DiggerBomb;
import lorrilin.game.weapons.DirtBomb;
import lorrilin.game.weapons.Frag6R;
import lorrilin.game.weapons.Fuel;
import lorrilin.game.weapons.Interceptor;
import lorrilin.game.weapons.MIRV5H;
import lorrilin.game.weapons.MLRS;
import lorrilin.game.weapons.Missile;
import lorrilin.game.weapons.Multi7;
import lorrilin.game.weapons.NukeLarge;
import lorrilin.game.weapons.NukeSmall;
import lorrilin.game.weapons.Rocket;
import lorrilin.game.weapons.Roller;
import lorrilin.game.weapons.RollerMIRV;
import lorrilin.game.weapons.Sniper;

/**
 * Item
 * 
 * The main class containing all weapons and gadgets.
 * 
 */
abstract public class Item {
	
	public abstract int GetPrice();
	public abstract String GetName();
	public abstract String GetDescription();
	public abstract int GetCount();
	/**
	 * Inventory treats a negative result from Add or AddPrice as "not mergeable" and then appends
	 * the item as a new entry.
	 */
	public abstract int Add(Item i);
	public abstract int AddPrice(Item i);
	public abstract boolean Keep();
	public abstract int SellPrice();
	public abstract int Sell();
	public abstract String Serialize();
	public abstract void Initialize(String line);
	
	public static Vector<Item> SHOP;
	
	public String ExportToString() {
		// Example: a Chaos5H holding 3 units exports as its fully qualified class name, a space,
		// and "3".
		return getClass().getName() +" "+ Serialize();
	}
	
	public static Item ImportFromString(String input) {
		Item r = null;
		try {
			// Only the first two space-separated parts are used, so the state text must contain no
			// space. Any failure is printed and null is returned, whether a part is missing, the
			// class is unknown or the state cannot be parsed.
			String[] p = input.split(" ");
			String cls = p[0];
			String element = p[1];
			// The class needs a public no-argument constructor. For a CountableItem, that
			// constructor sets the batch size first, and Initialize then overwrites it.
			r = (Item)Class.forName(cls).newInstance();
			r.Initialize(element);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return r;
	}
	
	static {
		// The shop order follows this insertion order. The armors are built from a state string,
		// and the other items use their defaults.
		SHOP = new Vector<Item>();
		SHOP.add(new Rocket());
		SHOP.add(new Missile());
		SHOP.add(new Chaos5H());
		SHOP.add(new MIRV5H());
		SHOP.add(new Frag6R());
		SHOP.add(new NukeSmall());
		SHOP.add(new NukeLarge());
		SHOP.add(new RollerMIRV());
		SHOP.add(new DiggerBomb());
		SHOP.add(new Sniper());
		SHOP.add(new Chaos3MIRV5());
		SHOP.add(new Roller());
		SHOP.add(new MLRS());
		SHOP.add(new Multi7());
		SHOP.add(new ClusterBomb());
		SHOP.add(new Fuel());
		SHOP.add(new DirtBomb());
		SHOP.add(new Parachute());
		SHOP.add(new PlateArmor("1500"));
		SHOP.add(new BiosteelArmor("1000"));
		SHOP.add(new BearskinArmor("1000"));
		SHOP.add(new Magnet());
		SHOP.add(new DetonationShield());
		SHOP.add(new ReflectorShield());
		SHOP.add(new GravityShield());
		SHOP.add(new IronDome());
		SHOP.add(new Interceptor());
	}

	public static Weapon GetIthUsableWeapon(List<Weapon> weapons, int i) {
		int n = 0;
		// Only weapons whose CanBeManuallyUsed returns true are counted, and i is 0-based among
		// them. Example: with [A, B unusable, C], i=1 returns C. An i past the last usable weapon
		// gives null.
		for (int k = 0; k<weapons.size(); k++) {
			Weapon weapon = weapons.get(k);
			if (weapon.CanBeManuallyUsed())
				if (n++ == i)
					return weapon;
		}
		return null;
	}
}
