/*
 * Event carrying no data beyond the turn player stored by Event.
 */
package lorrilin.game.game.event;

import lorrilin.game.player.Player;

public class NewTurn extends Event {

	public NewTurn(Player playerTurn) {
		super(playerTurn);
	}
}
