package lorrilin.game.player;

import java.util.List;

import lorrilin.game.gadgets.BearskinArmor;
import lorrilin.game.gadgets.BiosteelArmor;
import lorrilin.game.gadgets.IronDome;
import lorrilin.game.gadgets.Magnet;
import lorrilin.game.gadgets.Parachute;
import lorrilin.game.gadgets.PlateArmor;
import lorrilin.game.gadgets.Shield;
import lorrilin.game.game.PhysicsModifier;
import lorrilin.game.physics.Vector;
import lorrilin.game.rules.Inventory;
import lorrilin.game.rules.Item;
import lorrilin.game.rules.Weapon;
import lorrilin.game.weapons.Fuel;
import lorrilin.game.weapons.Interceptor;
import lorrilin.game.weapons.Missile;
import lorrilin.game.weapons.Mortar;
import lorrilin.game.weapons.Rocket;
import lorrilin.game.weapons.Shell;
import lorrilin.game.world.IronDomeTank;
import lorrilin.game.world.Tank;
import lorrilin.system.network.Connection;
import lorrilin.system.opengl.GLColor;

/**
 * Player class
 * encapsulates all data about a player
 */

public class Player 
{
	/**
	 * player's name
	 */
	private String name;	
	
	/**
	 * tank
	 */
	private Tank tank;
	private IronDomeTank dome;
	
	private Connection connection; /* link to the socket connecting to player's machine */
	
	/**
	 * player's money 
	 */
	private int money;		
	
	/**
	 * the inventory - storage for all bought items
	 */
	private Inventory<Item> inventory;	

	private Weapon selectedWeapon;	
	private GLColor color;
	
	private Statistics roundStatistics;
	private Statistics totalStatistics;
	
	private AI brain;
	
	public Player(String name, GLColor color) {
		this.name = name;
		this.tank = null;
		this.dome = null;
		this.connection = null;
		this.money = 0;
		this.inventory = new Inventory<Item>();
		this.inventory.Add(new Mortar());
		this.inventory.Add(new Rocket());
		this.inventory.Add(new Missile());
		this.inventory.Add(new Fuel());
		// Mortar is the fallback weapon: every path that drops the selected weapon re-selects it.
		this.selectedWeapon = this.inventory.GetType(Mortar.class);
		this.color = color;
		this.roundStatistics = new Statistics();
		this.totalStatistics = new Statistics();
		this.brain = null;
	}
	
	public boolean IsAlive() {
		// Alive means holding a tank. SetTank(null) is how a player is taken out.
		return tank != null;
	}
	
	public AI GetAI() {
		return brain;
	}
	
	public boolean IsAIPlayer() {
		return brain != null;
	}
	
	public void AttachAIBrain(AI brain) {
		this.brain = brain;
	}
	
	public Connection getConnection() {	/* get the connection to player's remote */
		return this.connection;
	}
	
	
	public void OverrideInventory(Inventory<Item> inventory) {
		this.inventory = inventory;
	}

	/**
	 * set player's connection
	 */
	public void setConnection(Connection c) {
		this.connection = c;
	}
	
	/**
	 * get total statistics
	 * @return
	 */
	public Statistics GetTotalStats() {
		return totalStatistics;
	}
	
	/**
	 * get round statistics
	 * @return
	 */
	public Statistics GetRoundStats() {
		return roundStatistics;
	}
	
	/**
	 * get the player's money
	 * @return 
	 */
	public int GetMoney() {
		return money;
	}

	/**
	 * set the tank the player is playing. null to inactivate
	 * @param tank player's tank
	 */
	public void SetTank(Tank tank) {
		// Losing a tank (non-null to null) drops the magnet and shield from the inventory.
		if (this.tank != null && tank == null) {
			this.inventory.Remove(this.inventory.GetType(Magnet.class));
			this.inventory.Remove(this.inventory.GetType(Shield.class));
		}
		
		// Any shield is recharged each time a tank is assigned.
		if (tank != null) {
			Shield shield = this.inventory.GetType(Shield.class);
			if (shield != null) {
				shield.Recharge(); // recharge shields 
			}
		}
		
		this.tank = tank;
	}
	
	public void SetDome(IronDomeTank dome) {
		this.dome = dome;
		// Clearing the dome also removes the IronDome item.
		if (dome == null) this.inventory.Remove(this.inventory.GetType(IronDome.class));
	}
	
	/**
	 * get the player's name
	 * @return player's name as string
	 */
	public String GetName() {
		return name;
	}
	
	
	/**
	 * Calculate player's income in $ for the last round
	 * @return player's income as integer
	 */
	public int CalculateIncome() {
		// Income has a base of 6000 even for an idle round. Example: 2 kills, 5 hits, 300 damage,
		// no suicides and 1 round won gives 200 + 6000 + 100 + 210 + 200 = 6710. The cast
		// truncates any fraction.
		return (int)(roundStatistics.Kills() * 100 + 6000 + roundStatistics.GetShotsHit() * 20 + 0.7 * roundStatistics.DamageDealt() - 
			roundStatistics.GetSuicides() * 100 + roundStatistics.GetRoundsWon()*200);
	}
	
	public void SumRound() {
		// Order matters: income is read from the round stats, stored in them, merged into the
		// totals, and only then are the round stats replaced.
		int addMoney = CalculateIncome();
		this.money += addMoney;
		roundStatistics.SetTotalEarned(addMoney);
		totalStatistics.Add(roundStatistics);
		roundStatistics = new Statistics();
	}

	/**
	 * fire the selected weapon from the player's tank
	 * @param modifier physics modifier the shot is fired into
	 */
	public void Fire(PhysicsModifier modifier) {
		// Marks a shot in progress so a later AddHit can count it once.
		roundStatistics.AddShot();
		selectedWeapon.Fire(modifier, tank);
		selectedWeapon.UseOnce();
		// Weapons that are used up are removed, and Mortar is selected again.
		if (!selectedWeapon.Keep()) {
			inventory.Remove(selectedWeapon);
			selectedWeapon = inventory.GetType(Mortar.class); // re-equip with mortar again
		}
	}
	
	public boolean FireDome(PhysicsModifier modifier) {
		Weapon interceptor = inventory.GetType(Interceptor.class);
		if (interceptor == null) return  false;
		roundStatistics.AddShot();
		interceptor.Fire(modifier, dome);
		interceptor.UseOnce();
		if (!interceptor.Keep()) {
			inventory.Remove(interceptor);
			if (selectedWeapon == interceptor)
				selectedWeapon = inventory.GetType(Mortar.class); // re-equip with mortar again
		}
		return true;
	}
	
	/**
	 * get the player's active tank
	 * @return
	 */
	public Tank GetTank() {
		return tank;
	}
	
	public GLColor GetColor() {
		return color;
	}

	/**
	 * return the player's current weapon (the weapon that's actually being used)
	 * @return Weapon currently equipped
	 */
	public Weapon GetCurrentWeapon() {
		return selectedWeapon;
	}

	/**
	 * get all weapons the player have
	 * @return list of all player's weapons
	 */
	public List<Weapon> GetWeapons() {
		return inventory.Filter(Weapon.class);
	}
	
	/**
	 * filter player's inventory to a list of its items
	 * @param c class of the items to get
	 * @return list of items
	 */
	public List<Item> GetItemByClass(Class<? extends Item> c) {
		return (List<Item>) inventory.Filter(c);
	}

	/**
	 * set the player's current weapon - will be used on next turn
	 * @param theWeapon
	 */
	public void SetWeapon(Weapon theWeapon) {
		// Ignores weapons not in this inventory, so the selection never points at an item the
		// player lacks.
		if (inventory.GetAll().contains(theWeapon)) { // make sure we can choose this item
			selectedWeapon = theWeapon;
		}
	}
	
	/**
	 * checks if can buy an item
	 * @param item 
	 */
	public boolean CheckPrice(Item item) {
		// A price of 0 counts as not buyable, even with money to spare.
		return inventory.AddPrice(item) != 0 && this.money >= inventory.AddPrice(item);
	}
	
	/**
	 * get the price of an item
	 * @param item item to get price of
	 * @return the item's price
	 */
	public int GetPrice(Item item) {
		return inventory.AddPrice(item);
	}
	
	/**
	 * buy an item. does nothing if not enough money
	 * @param item item to buy
	 */
	public void Buy(Item item) {
		if (CheckPrice(item)) {
			// count as a purchase only if not having the item already
			if (!GetInventory().contains(item)) {
				roundStatistics.AddPurchase();
			}
			// Money drops by the amount Add returns, which can differ from the item's listed
			// price.
			this.money -= inventory.Add(item);
		}
	}
	
	/**
	 * sells an item
	 * @param item 
	 */
	public void Sell(Item item) {
		// Does nothing for items not held. An item whose Keep() is true stays in the inventory
		// after selling. Selling the selected weapon falls back to Mortar.
		if (inventory.GetAll().contains(item)) {
			money += item.Sell();
			if (!item.Keep()) inventory.Remove(item);
			if (item == selectedWeapon) selectedWeapon = inventory.GetType(Mortar.class); // re-equip
		}
	}
	
	/**
	 * returns all items in a list to be presented
	 * @return a list of items
	 */
	public List<Item> GetInventory() {
		return inventory.GetAll(); 
	}
	
	/**
	 * use a parachute if available
	 * @return true if had at least one, otherwise false
	 */
	public boolean UseParachute() {
		Parachute parachute = inventory.GetType(Parachute.class);
		if (parachute == null) return false;
		parachute.UseOnce();
		if (!parachute.Keep()) inventory.Remove(parachute);
		return true;
	}
	
	/**
	 * subtract the damage the plate armors are to sustain
	 * @param damage amount of damge player's expecting
	 * @return damage to actually be sustained
	 */
	public int UseArmor(int damage, Shell shell) {
		// Only one armor absorbs a hit, tried in order Plate, Biosteel, Bearskin. It is removed
		// once Keep() turns false.
		PlateArmor plateArmor = inventory.GetType(PlateArmor.class);
		BiosteelArmor biosteelArmor = inventory.GetType(BiosteelArmor.class);
		BearskinArmor bearskinArmor = inventory.GetType(BearskinArmor.class);
		if (plateArmor == null)
			if (biosteelArmor == null)
				if (bearskinArmor == null) return damage;
				else 
				{
					damage = bearskinArmor.Damage(damage, shell);
					if (!bearskinArmor.Keep()) inventory.Remove(bearskinArmor);
				}
			else 
			{
				damage = biosteelArmor.Damage(damage, shell);
				if (!biosteelArmor.Keep()) inventory.Remove(biosteelArmor);
			}
		else 
		{
			damage = plateArmor.Damage(damage, shell);
			if (!plateArmor.Keep()) inventory.Remove(plateArmor);
		}
		
		return damage;
	}

	/**
	 * get armor
	 * @return
	 */
	public int GetArmorValue() {
		// Same priority as UseArmor: the count of the first armor found, or 0 when there is none.
		PlateArmor plateArmor = inventory.GetType(PlateArmor.class);
		if (plateArmor != null) {
			return plateArmor.GetCount();
		} else {
			BiosteelArmor biosteelArmor = inventory.GetType(BiosteelArmor.class);
			if (biosteelArmor != null) {
				return biosteelArmor.GetCount();
			} else {
				BearskinArmor bearskinArmor = inventory.GetType(BearskinArmor.class);
				return bearskinArmor != null ? bearskinArmor.GetCount() : 0;
			}
		}
	}
	
	public Magnet GetMagnet() {
		return inventory.GetType(Magnet.class);
	}

	public Shield GetShield() {
		return inventory.GetType(Shield.class);
	}
	
	public boolean UseShield(Shell shell, Vector pointer, PhysicsModifier modifier) {
		Shield shield = inventory.GetType(Shield.class);
		if (shield != null) {
			boolean res = shield.Effect(shell, pointer, modifier);
			if (!shield.Keep()) inventory.Remove(shield);
			return res;
		}
		
		return false;
	}
	
	/**
	 * get the player's shield charge percent
	 * @return
	 */
	public double GetShieldCharge() {
		Shield shield = inventory.GetType(Shield.class);
		return shield == null ? 0 : shield.ChargePercent();		
	}
	
	/**
	 * get shield energy
	 * @return
	 */
	public int GetShieldEnergy() {
		Shield shield = inventory.GetType(Shield.class);
		return shield == null ? 0 : shield.getEnergy(); 
	}

	/**
	 * set shield's energy
	 * @param energy
	 */
	public void SetShieldEnergy(int energy) {
		Shield shield = inventory.GetType(Shield.class);
		if (shield != null) {
			shield.setEnergy(energy);
		}
	}
	
	public IronDome GetDome() {
		return inventory.GetType(IronDome.class);
	}

	/**
	 * Replaces the statistics objects by reference and sets the weapon without SetWeapon's
	 * inventory check. Shield energy is applied only if a shield is held.
	 */
	public void ImportParameters(int money, Statistics total, Statistics round, Weapon weapon, int shieldEnergy) {
		this.money = money;
		this.totalStatistics = total;
		this.roundStatistics = round;
		this.selectedWeapon = weapon;
		Shield sh = inventory.GetType(Shield.class);
		if (sh != null) sh.setEnergy(shieldEnergy);
	}
}
