/*
 * Drives a computer tank in a single-player game: each turn it picks a target enemy, an elevation
 * and a force, and in the shop phase it spends money on defenses and other items. ProcessTurn
 * keeps its aiming state in fields across calls. It first fires two shots at aim points on either
 * side of the target, then moves the missed side to the midpoint until a hit. A new round, a dead
 * target, a moved target or an invisible target clears that state through resetParameters.
 * ProcessInventory is separate and uses only the player's money and inventory.
 */
package lorrilin.game.player;

import java.util.List;
import java.util.Vector;

import lorrilin.game.gadgets.BearskinArmor;
import lorrilin.game.gadgets.BiosteelArmor;
import lorrilin.game.gadgets.DetonationShield;
import lorrilin.game.gadgets.GravityShield;
import lorrilin.game.gadgets.IronDome;
import lorrilin.game.gadgets.Magnet;
import lorrilin.game.gadgets.PlateArmor;
import lorrilin.game.gadgets.ReflectorShield;
import lorrilin.game.game.Algo;
import lorrilin.game.game.SingleplayerGame;
import lorrilin.game.physics.Position;
import lorrilin.game.rules.Item;
import lorrilin.game.rules.Weapon;
import lorrilin.game.weapons.DirtBomb;
import lorrilin.game.weapons.Fuel;
import lorrilin.game.weapons.Interceptor;
import lorrilin.game.weapons.MLRS;

public class EvyaAI extends AI{

	/**
	 * Aim points that bracket the target's X; both stay null until the first two shots after a
	 * reset fill them in turn.
	 */
	private Position EnemyToLeftPosition;
	private Position EnemyToRightPosition;
	private Position hisPos;
	private Position myPos;
	private double Xi = 0.0, Yi = 0.0;
	/**
	 * Shots fired since the last reset. Values 0 and 1 choose the bracketing shots; later values
	 * choose the halving step and raise the chance of a weapon other than the first.
	 */
	private int Iteration=0;
	/**
	 * Last round number seen, so the first turn of a new round is detected.
	 */
	private int round=0;
	/**
	 * Widest random X offset of the bracketing aim points.
	 */
	private int initialRange = 100;
	
	
	public EvyaAI(Player p, SingleplayerGame g) {
		super(p,g);
	}

	@Override
	public boolean ProcessTurn() 
	{
		// With low power it skips aiming and fires the first weapon with zero force.
		if (GetPower()<80){
			SetForce(0);
			SetWeapon(GetWeapons().get(0));
		}
		else
		{
			
			if(round != game.GetCurrentRound())
			{
				resetParameters(100);
				currEnemy = null;
				round = game.GetCurrentRound();
			}
			
			if (currEnemy == null || !currEnemy.IsAlive()) 
			{
				resetParameters(100);
				currEnemy = GetEnemies().get(GetGenerator().nextInt(GetEnemies().size()));
			}
			// The target has moved since the last turn, so aiming restarts with a spread based on
			// its vertical change.
			if (hisPos != null && !hisPos.equals(currEnemy.GetTank().GetPosition()))
			{
				int delta = (int)(hisPos.PosY() - currEnemy.GetTank().GetPosition().PosY());
				resetParameters(delta);
			}
			
			if (currEnemy.GetTank().getInvisible()){
				resetParameters(100);
			}
			
			
			hisPos = currEnemy.GetTank().GetPosition();
			myPos = player.GetTank().GetPosition() ;
			// preAngle is 30..59. It is mirrored to 121..150 when the enemy lies at a lower X, and
			// GetPower always gets the 30..59 value. After a hit the angle is kept with the force,
			// so the shot that hit is repeated.
			int preAngle = GetGenerator().nextInt(30) + 30;
			int angle;
			if(myPos.PosX() > hisPos.PosX()){
				angle = 180 - preAngle;
			}else{
				angle= preAngle;
			}
			// After a hit the rotation and the force are both kept, so the same shot is fired
			// again.
			if(Iteration < 2 || !DidHitEnemyLastTurn())
				SetRotation(angle);
			
			try {
				if (Iteration < 2) 
				{
					if(EnemyToLeftPosition == null)//semi-fixed - spread bullets to
					{
						Xi = hisPos.PosX() + GetGenerator().nextInt(initialRange+1);
						Yi = hisPos.PosY();
						EnemyToLeftPosition = new Position(Xi, Yi);
						SetForce(Algo.GetPower(EnemyToLeftPosition, myPos, Math.min(angle, 180 - angle)));
					}
					else if(EnemyToRightPosition == null)
					{
						Xi = hisPos.PosX() - GetGenerator().nextInt(initialRange+1);
						Yi = hisPos.PosY();
						EnemyToRightPosition = new Position(Xi, Yi);
						SetForce(Algo.GetPower(EnemyToRightPosition, myPos, Math.min(angle, 180 - angle)));
					}
				}
				else//check if it came to focus on enemy
				{
					if(!DidHitEnemyLastTurn())//case 1: bullet didn't hit
					{
						// Whichever bracket point lies on the midpoint's side of the target moves
						// to the midpoint, narrowing the interval. For example, with left 150,
						// right 70 and target 100, the midpoint is 110, which is greater than 100,
						// so left becomes 110.
						Xi = (EnemyToLeftPosition.PosX()+EnemyToRightPosition.PosX())/2.0;
						Yi = (EnemyToLeftPosition.PosY()+EnemyToRightPosition.PosY())/2.0;
							if( Xi > hisPos.PosX())
							{
								EnemyToLeftPosition = new Position(Xi,EnemyToLeftPosition.PosY());
								SetForce(Algo.GetPower(EnemyToLeftPosition, myPos, Math.min(angle, 180 - angle)));
							}
							else
							{
								EnemyToRightPosition = new Position(Xi,EnemyToRightPosition.PosY());
								SetForce(Algo.GetPower(EnemyToRightPosition, myPos, Math.min(angle, 180 - angle)));
							}
					}
					
				}
				
					// This is 1 at iteration 0, so the first weapon is always chosen. At iteration
					// 3 it is 0.5, giving an even chance of a random weapon other than the first.
					double strongWeaponParam = Math.sqrt(1.0/(Iteration+1));
					if(GetWeapons().size() > 1 && GetGenerator().nextDouble() > strongWeaponParam){
						SetWeapon(GetWeapons().get(GetGenerator().nextInt(GetWeapons().size()-1)+1));
					}else{
						SetWeapon(GetWeapons().get(0));
					}
				
				
				
			} catch (Exception e) {
				e.printStackTrace();
				return true; // catch all for ai crashes
			}
			// Skipped when an exception is caught, so the same step runs again next turn.
			Iteration++;	
		}

		return true;
	}
	
	@Override
	public void ProcessInventory()
	{
		Vector<Item> defenses = new Vector<Item>();
		try{
			defenses.add(ReflectorShield.class.newInstance());
			defenses.add(Magnet.class.newInstance());
			defenses.add(PlateArmor.class.newInstance());
			defenses.add(DetonationShield.class.newInstance());
			defenses.add(IronDome.class.newInstance());
			defenses.add(GravityShield.class.newInstance());
			defenses.add(BiosteelArmor.class.newInstance());
			defenses.add(BearskinArmor.class.newInstance());
		}catch (Exception e){
			
		}
		// Draws 0..money/3000, at most the eight defenses. With 9000 money that is 0..3 defense
		// purchases.
		int num_defenses = Math.min(SingleplayerGame.random.nextInt(GetMoney()/3000+1), defenses.size());
		// Each owned IronDome is either sold, when it has no interceptors and a coin flip allows,
		// or restocked with interceptors. The loop stops after a sale.
		for (Item i : player.GetInventory())
		{
			if (i instanceof IronDome)
			{
				List<Item> interceptors = player.GetItemByClass(Interceptor.class);
				if (interceptors.size() == 0 && GetGenerator().nextBoolean())
				{
					for (Item interceptor : interceptors) player.Sell(interceptor);
					player.Sell(i);
					break;
				}
				else 
				{
					// The bound is drawn again on every check, so the loop ends at the first draw
					// that is not above p.
					for (int p = 0; p < SingleplayerGame.random.nextInt(10); p++)
					{
						if (CanBuy(new Interceptor()))
						{
							Buy(new Interceptor());
						}
					}
				}
			}
		}
		
		for(int i = 0; i < num_defenses; i++)
		{
			Item random_defense = defenses.elementAt(SingleplayerGame.random.nextInt(defenses.size()));
			if (CanBuy(random_defense))
			{
				Buy(random_defense);	
				if(random_defense instanceof IronDome)
				{
					for (int p = 0; p < SingleplayerGame.random.nextInt(10)+4; p++)
					{
						if (CanBuy(new Interceptor()))
						{
							Buy(new Interceptor());
						}
					}
				}
			}
			// The defense is removed whether bought or not, so each one is tried at most once.
			defenses.remove(random_defense);
		}
		while(GetMoney()>=600)
		{
			for (Item i : Item.SHOP)
			{
				if (CanBuy(i) && GetGenerator().nextFloat() < 0.2 && !(i instanceof DirtBomb) && !(i instanceof MLRS) && !(i instanceof Fuel))
				{
					try 
					{
						// A new instance built from the shop entry's serialized state is bought,
						// not the shop entry itself.
						Item newItem = i.getClass().newInstance();
						newItem.Initialize(i.Serialize());
						Buy(newItem);
					} 
					catch (Exception ex) 
					{
							ex.printStackTrace();
					}
				}
			}
		}
	}

	private void resetParameters(int delta)
	{
		// The spread is delta to the power 1.5, capped at 100: delta 16 gives 64, while delta 25
		// gives 125 and so 100.
		initialRange = (int)Math.min(100,Math.pow(delta, 1.5));
		Iteration = 0;
		hisPos = null;
		EnemyToLeftPosition = null;
		EnemyToRightPosition = null;
	}
}
