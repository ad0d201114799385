/*
 * Abstract base for game events; each keeps the player whose turn was passed to its constructor.
 */
package lorrilin.game.game.event;

import lorrilin.game.player.Player;

public abstract class Event {
	private Player playerTurn;
	
	public Event(Player playerTurn) {
		this.playerTurn = playerTurn;
	}

	public Player getPlayerTurn() {
		return playerTurn;
	}
}
