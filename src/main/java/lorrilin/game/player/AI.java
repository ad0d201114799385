package lorrilin.game.player;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import lorrilin.game.game.SingleplayerGame;
import lorrilin.game.game.event.Event;
import lorrilin.game.game.event.NewTurn;
import lorrilin.game.game.event.PlayerDamage;
import lorrilin.game.game.event.TurnEnd;
import lorrilin.game.physics.Position;
import lorrilin.game.physics.Rotation;
import lorrilin.game.rules.Item;
import lorrilin.game.rules.Weapon;

/**
 * AI class
 * this class is the abstract base for all AI classes
 */
public abstract class AI {

	Player currEnemy = null;

	/**
	 * link to the player that belongs to this AI
	 */
	protected Player player;
	
	/**
	 * current game
	 */
	protected SingleplayerGame game;
	
	public AI(Player p, SingleplayerGame g) {
		player = p;
		game = g;
	}
	
	public void setGame(SingleplayerGame g) {
		game = g;
	}
	
	/**
	 * get player's force
	 * @return player's force
	 */
	protected int GetForce() {
		return player.GetTank().GetForce();
	}
	
	/**
	 * get player's power
	 * @return player's power
	 */
	protected int GetPower() {
		return player.GetTank().GetPower();
	}
	
	/**
	 * get a rotation object
	 * representing current player's rotation
	 * @return player's current rotation
	 */
	protected Rotation GetRotation() {
		return player.GetTank().GetRotation();
	}
	
	/**
	 * get player's position
	 * @return Position object representing player's position
	 */
	protected Position GetPosition() {
		return player.GetTank().GetPosition();
	}
	
	/**
	 * set player's force
	 * @param force force to be applied
	 */
	protected void SetForce(int force) {
		player.GetTank().SetForce(force);
	}
	
	/**
	 * set player's rotation
	 * @param degrees new rotation
	 */
	protected void SetRotation(int degrees) {
		player.GetTank().SetRotation(degrees);
	}
	
	/**
	 * get all weapons
	 * @return
	 */
	protected List<Weapon> GetWeapons() {
		return player.GetWeapons();
	}
	
	/**
	 * get current equipped weapon
	 * @return Weapon item
	 */
	protected Weapon GetWeapon() {
		return player.GetCurrentWeapon();
	}
	
	/**
	 * set a new weapon to be equipped
	 * @param w weapon to equip
	 */
	protected void SetWeapon(Weapon w) {
		player.SetWeapon(w);
	}
	
	/**
	 * get player's armor value
	 * @return
	 */
	protected int GetArmor() {
		return player.GetArmorValue();
	}
	
	/**
	 * get player's shield energy fraction
	 * @return shield energy, value between 0 and 1
	 */
	protected double GetShield() {
		return player.GetShieldCharge();
	}
	
	/**
	 * populates a list with all enemies
	 * @return list with all enemies (not including self) 
	 */
	protected List<Player> GetEnemies() {
		// Works on a copy, so removing entries here leaves the game's player list untouched.
		// Players whose tank is null are dropped, and i is stepped back after each removal so the
		// next entry is not skipped. This player is removed last.
		LinkedList<Player> list = new LinkedList<Player>(game.GetPlayers());
		for (int i = 0; i < list.size(); i++) {
			Player p = list.get(i);
			if (p.GetTank() == null) {
				list.remove(i);
				i--;
			}
		}
		list.remove(player);
		return list;
	}
	
	/**
	 * get randomizer
	 * @return randomizer instance object
	 */
	protected Random GetGenerator() {
		return game.GetRandomGenerator();
	}
	
	/**
	 * check if player has enough money to buy an item
	 * @param item item to check if can afford
	 * @return true of false depending
	 */
	protected boolean CanBuy(Item item) {
		return player.CheckPrice(item);
	}
	
	/**
	 * buy an item
	 * make sure Player can afford before running this method
	 * @param item item to buy
	 */
	protected void Buy(Item item) {
		player.Buy(item);
	}
	
	/**
	 * sells an item
	 * @param item item to sell
	 */
	protected void Sell(Item item) {
		player.Sell(item);
	}
	
	/**
	 * returns player's money amount
	 * @return
	 */
	protected int GetMoney() {
		return player.GetMoney();
	}
	
	/**
	 * returns a list of events that occurred in the last turn(s)
	 * of the player
	 * @return a list with history
	 */
	protected List<Event> GetLastTurnHistory() {
		LinkedList<Event> l = game.GetHistory();
		int end = -1;
		int start = -1;
		// Walks the history from newest to oldest. end becomes the latest TurnEnd of this player.
		// start becomes the latest NewTurn of this player before that end. While end is still -1,
		// the check i < end fails, so start can only be set once end is known.
		for (int i = l.size() - 1; i >= 0; i--) {
			Event event = l.get(i);
			if (event instanceof TurnEnd && event.getPlayerTurn() == player && end == -1) {
				end = i;
			}
			if (event instanceof NewTurn && event.getPlayerTurn() == player && start == -1 && i < end) {
				start = i;
			}
		}
		// Null when this player has no complete turn in the history. Otherwise the list runs from
		// the NewTurn up to, but not including, the TurnEnd, and it is a view backed by the game
		// history.
		return (start == -1 || end == -1 || start > end) ? null : l.subList(start, end);
	}
	
	/**
	 * checks if last turn did hit 
	 * @return
	 */
	protected boolean DidHitEnemyLastTurn() {
		List<Event> lastTurn = GetLastTurnHistory();
		if (lastTurn != null) {
			Iterator<Event> it = lastTurn.iterator();
			while (it.hasNext()) {
				Event i = it.next();
				// Only damage this player dealt to someone else counts, so self-damage never
				// reports a hit.
				if (i instanceof PlayerDamage && ((PlayerDamage)i).damagingPlayer == player && ((PlayerDamage)i).damagedPlayer != player) {
					// damaged someone 
					return true;
				}
			}
		} 
		return false;
	}
	
	/**
	 * implement the intelligence behind the AI
	 * @return true of processing was done properly. should always return true
	 */
	public abstract boolean ProcessTurn();
	
	/**
	 * implement the inventory arrangement behind the AI
	 */
	public abstract void ProcessInventory();
}
