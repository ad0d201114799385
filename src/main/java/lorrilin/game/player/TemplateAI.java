/*
 * Chooses a shot for a computer player, and between rounds spends its money on random shop items.
 * A random enemy is targeted, and the launch angle is fixed at 45 or 135 depending on which side
 * that enemy is on. Force is estimated from the horizontal distance and the height difference.
 * Both values then get random noise, and a random weapon is set.
 */
package lorrilin.game.player;

import android.util.Log;

import java.util.List;

import lorrilin.game.game.SingleplayerGame;
import lorrilin.game.physics.Position;
import lorrilin.game.rules.Item;
import lorrilin.game.weapons.DirtBomb;

/**
 * Simple AI
 * 	
 * AI has only good and bad days. Otherwise he is the worst.
 *
 */
public class TemplateAI extends AI {

	public TemplateAI(Player player, SingleplayerGame game) {
		super(player, game);
	}

	@Override
	public boolean ProcessTurn() {
		List<Player> enemies = GetEnemies();
		// The enemy is picked at random, not by distance. The enemies list must be non-empty, or
		// nextInt throws.
		Player enemy = enemies.get(GetGenerator().nextInt(enemies.size()));
		Position hisPos = enemy.GetTank().GetPosition();
		Position myPos = GetPosition();
		
		double hisX = hisPos.PosX(), myX = myPos.PosX();
		double hisY = hisPos.PosY(), myY = myPos.PosY();
		double alpha, deltaY, force, deltaX;
		
		deltaY = hisPos.PosY()-myPos.PosY();
		deltaX = hisPos.PosX()-myPos.PosX();
		
		// 135 is chosen when the enemy has the smaller x, and 45 otherwise.
		if (hisX < myX)
			alpha = 135;
		else
			alpha = 45;
		
		// horizontal distance plus height difference
		force = Math.abs(deltaX)*1.63+deltaY*1.1;
		// add a little deviation
		double angleDeflection = (GetGenerator().nextDouble()*48.0-24.0);
		// The deflection is uniform in [-24, 24) and the force noise is -50..49. Example:
		// deltaX=100 and deltaY=-20 give a force of 163-22=141 before the noise.
		alpha+=angleDeflection;
		force+=GetGenerator().nextInt(100)-50;
		
		SetRotation((int)alpha);
		SetForce((int)force);
		SetWeapon(GetWeapons().get(GetGenerator().nextInt(GetWeapons().size())));
		
		return true;
	}

	@Override
	public void ProcessInventory() {
		// Each pass over SHOP buys each affordable item other than DirtBomb with a 20% chance.
		// Passes repeat while money stays at 2500 or more.
		while (GetMoney()>=2500) {
			for (Item i : Item.SHOP) {
				if (CanBuy(i) && GetGenerator().nextFloat()<0.2 && !(i instanceof DirtBomb)) {
					try {
						// Buy receives a new instance of the same class, carrying the shop entry's
						// serialized state, rather than the shared shop object itself.
						Item newItem = i.getClass().newInstance();
						// copy the shop item through its serialized form
						newItem.Initialize(i.Serialize());
						Buy(newItem);
						Log.d("R", "AI bought "+newItem.GetName());
					} catch (Exception e) {
						// Reflection or buying errors are only printed, and the loop continues
						// with the next item.
						e.printStackTrace();
					}
				}
			}
		}
	}

}
