/*
 * Event recording who damaged whom and by how much, beside the turn player; its fields are public
 * and mutable.
 */
package lorrilin.game.game.event;

import lorrilin.game.player.Player;

public class PlayerDamage extends Event {
	public Player damagedPlayer, damagingPlayer;
	public int damage;
	
	public PlayerDamage(Player playerTurn, Player damaged, Player damaging, int damage) {
		super(playerTurn);
		this.damagedPlayer = damaged;
		this.damagingPlayer = damaging;
		this.damage = damage;
	}

}
