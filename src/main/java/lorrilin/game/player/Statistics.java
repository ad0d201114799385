package lorrilin.game.player;

import lorrilin.game.msgParser.Message;
import lorrilin.game.msgParser.Parser;

/**
 * class that represents all player's statistics to be taken care of for current game
 */

public class Statistics 
{
	private int kills;
	private int suicides;
	
	private double damageDealt;
	private double damageRecieved;
	
	private int shotsMade;
	private int shotsHit;
	/**
	 * Ensures at most one hit is counted per shot.
	 */
	private boolean shotInProgress;
	
	private int roundsWon;
	
	private int itemsBought; // how many items player had bought
	private int terrainRemoved;

	private int totalEarned;
	
	/**
	 * default c'tor
	 */
	public Statistics() {
		kills = 0;
		suicides = 0;
		damageDealt = 0;
		damageRecieved = 0;
		shotsMade = 0;
		shotsHit = 0;
		shotInProgress = false;
		roundsWon = 0;
		itemsBought = 0;
		terrainRemoved = 0;
		totalEarned = 0;
	}
	
	/**
	 * add another statistics object to this object
	 * @param other other stat to add
	 */
	public void Add(Statistics other) {
		// shotInProgress is not merged, so the sum never carries a pending shot.
		kills += other.kills;
		suicides += other.suicides;
		damageDealt += other.damageDealt;
		damageRecieved += other.damageRecieved;
		shotsMade += other.shotsMade;
		shotsHit += other.shotsHit;
		roundsWon += other.roundsWon;
		totalEarned += other.totalEarned;
		terrainRemoved += other.terrainRemoved;
		itemsBought += other.itemsBought;
	}

	/**
	 * updates the items bought of the current player
	 * statistics. 
	 */
	public void AddPurchase() {
		itemsBought++;
	}
	
	/**
	 * updates the number of removed land by player
	 * @param val
	 */
	public void addTerrainRemoved(int val) {
		terrainRemoved += val;
	}

	public void AddKill() {	
		++kills;
	}
	
	public int Kills() {
		return kills;
	}
	
	public void Suicide() {	
		++suicides;
	}
	
	public int GetSuicides() {
		return suicides;
	}
	
	public void AddDamageDealt(double amount) {
		damageDealt += amount;
	}
	
	public double DamageDealt() {
		return damageDealt;
	}
	
	public void AddDamageRecieved(double amount) {
		damageRecieved += amount;
	}
	
	public double DamageRecieved() {
		return damageRecieved;
	}
	
	/**
	 * set money the player earned
	 */
	public void SetTotalEarned(int money) {
		// Replaces rather than adds. SumRound calls it once per round object, and Add sums the
		// values across rounds.
		totalEarned = money;
	}
	
	/**
	 * get money earned
	 * @return
	 */
	public int GetTotalEarned() {
		return totalEarned;
	}
	
	public void AddShot() {
		++shotsMade;
		shotInProgress = true;
	}
	
	/**
	 * Without a prior AddShot, or after this shot already hit, the call changes nothing.
	 */
	public void AddHit() {
		if (shotInProgress) { 
			shotInProgress = false;
			++shotsHit;
		}
	}

	/**
	 * get the total number of items player bought
	 */
	public int GetItemsBought() {
		return itemsBought;
	}
	
	public int GetShotsMade() {
		return shotsMade;
	}
	
	public int GetShotsHit() {
		return shotsHit;
	}
	
	/**
	 * check player's accuracy.
	 * @return a value between 0 to one, indicating player's accuracy 
	 */
	public double GetAccuracy() {
		// Zero shots yield 0 rather than dividing by zero.
		return shotsMade == 0 ? 0 : (double)shotsHit / shotsMade;
	}

	/**
	 * get total enemies killed
	 */
	public int GetKills() {
		return kills;
	}
	
	/**
	 * add a round won by a player
	 */
	public void WinRound() {
		roundsWon++;
	}
	
	/**
	 * get total number of units removed from the land
	 * by the player
	 * @return
	 */
	public int GetTerrainRemoved() {
		return terrainRemoved;
	}

	/**
	 * get total number rounds the player won
	 */
	public int GetRoundsWon() {
		return roundsWon;
	}

	/**
	 * serialize the statistics object
	 * @return
	 */
	public String Serialize() {
		// The field order here must match the read order in ImportSerialized. Changing one without
		// the other shifts every later value.
		String m = Message.createMessage(damageDealt + "", damageRecieved + "", kills + "", roundsWon + "", shotsHit + "", shotsMade + "", suicides + "");
		return Message.createMessage(m, itemsBought + "", terrainRemoved + "", totalEarned + "");
	}
	
	/**
	 * import serialized data
	 * @param p parser holding the serialized data
	 * @return
	 */
	public static Statistics ImportSerialized(Parser p) {
		// shotInProgress is not serialized, so an imported object starts with no shot pending.
		Statistics s = new Statistics();
		s.damageDealt = p.readDouble();
		s.damageRecieved = p.readDouble();
		s.kills = p.readInt();
		s.roundsWon = p.readInt();
		s.shotsHit = p.readInt();
		s.shotsMade = p.readInt();
		s.suicides = p.readInt();
		s.itemsBought = p.readInt();
		s.terrainRemoved = p.readInt();
		s.totalEarned = p.readInt();
		return s;
	}
}
