/*
 * Evasion Kit weapon. Firing adds 300 power to the tank, capped at 1000, hides it, and adds a
 * GhostShell that never draws, leaves no tracer and hits no tank. The ghost does not move itself;
 * every fourth AirFrame it walks the firing tank one unit along the terrain toward a point 100
 * units in the barrel's direction. On arrival it removes itself and pushes the tank 30 units aside
 * if it stopped within 15 of another tank.
 */
package lorrilin.game.weapons;

import android.media.MediaPlayer;

import javax.microedition.khronos.opengles.GL11;

import lorrilin.game.game.PhysicsModifier;
import lorrilin.game.game.SingleplayerGame;
import lorrilin.game.physics.Position;
import lorrilin.game.physics.Vector;
import lorrilin.game.rules.Weapon;
import lorrilin.game.world.Tank;
import lorrilin.system.R;
import lorrilin.system.sound.Sound;

public class Fuel extends Weapon 
{
	private static String name = new String("Evasion Kit");
	private static String description = new String("The tank moves in the direction it points for 4 seconds, disappears for 1 turn and regenerates 300 health.");
	
	@Override
	public void Fire(PhysicsModifier game, Tank tank) 
	{
		game.AddShell(new GhostShell(tank));
		// Example: power 800 becomes min(1000, 1100) = 1000.
		tank.SetPower(Math.min(1000, tank.GetPower()+300));
		tank.setInvisible(true);
	}
	
	@Override
	public int SinglePrice() 
	{
		return 130;
	}
	
	@Override
	public int GetBatch() 
	{
		return 1;
	}
	
	@Override
	public String GetName() 
	{
		return name;
	}
	@Override
	public String GetDescription() 
	{
		return description;
	}
	
	static class GhostShell extends DefaultShell
	{
		private int dir;
		private MediaPlayer engineSound = null;
		/**
		 * Null until the first moving frame, when ConfigureTargetPosition fixes the destination
		 * once.
		 */
		private Integer targetX = null;
		private int counter=0;
		private Tank tank;
		
		public GhostShell(Tank tank) 
		{
			super(tank);
			this.tank = tank;
			maxDamage = 200;
			minDamage = 100;
			radius = 6;
			// The shell is offset 10 units from the fire position.
			position = position.Add(new Vector(0, 10));
		}
		
		@Override
		public boolean CheckTankCollision(PhysicsModifier game, Tank tank)
		{
			return false; // ghost shell passes through other tanks
		}
		
		public void ConfigureTargetPosition(PhysicsModifier pm) 
		{
			int cur_x = tank.GetPosition().TerrainX();
			int target_x;
			// A barrel angle below 90 degrees means right, otherwise left. The target is clamped
			// to 15..465, so a tank at x 440 aiming right stops at 465, not 540.
			if(tank.GetRotation().AsDegrees() < 90)
				target_x = cur_x+100;
			else
				target_x = cur_x-100;
			dir = tank.GetRotation().AsDegrees() < 90 ? 1 : -1;
			targetX = Math.min(Math.max(target_x,15),465);
		}
		
		@Override
		public boolean IsSimple()
		{
			return false;
		}
		
		@Override
		public int GetFireSound() 
		{
			return R.raw.nosound;
		}
		
		@Override
		public void Draw(GL11 gl)
		{
			
		}
		
		@Override
		public boolean HasTracer()
		{
			return false;
		}
		
		public void checkPosition(PhysicsModifier game)
		{
			// This cast requires the game to be a SingleplayerGame; any other PhysicsModifier
			// throws.
			SingleplayerGame sg = (SingleplayerGame)game;
			for(Tank t:sg.GetTanks())
			{
				if(t!=tank)
				{
					int t_x = t.GetPosition().TerrainX();
					if(Math.abs(tank.GetPosition().TerrainX()-t_x) < 15)
					{
						// Near the edges the tank is pushed toward the interior; elsewhere the
						// side is chosen at random. The new height always comes from the terrain.
						if(t_x < 50)
							tank.setPosition(new Position(t_x+30,game.GetTerrainHeight(t_x+30)));
						else if(t_x > 430)
							tank.setPosition(new Position(t_x-30,game.GetTerrainHeight(t_x-30)));
						else if(sg.random() > 0.5)
							tank.setPosition(new Position(t_x-30,game.GetTerrainHeight(t_x-30)));
						else	
							tank.setPosition(new Position(t_x+30,game.GetTerrainHeight(t_x+30)));
					}						
				}
			}	
		}
		
		@Override
		public void AirFrame(PhysicsModifier game) 
		{
			// Runs first so spawn protection and the time limit still apply to the ghost.
			super.AirFrame(game);
			counter++;
			if(counter % 4 != 0)
				return;
			if(targetX==null)
			{
				ConfigureTargetPosition(game);
			}
			// Arrival needs exact equality. Because the tank moves one unit per active frame and
			// the target was clamped inside the field, the walk reaches it.
			if(targetX == tank.GetPosition().TerrainX())
			{
				game.RemoveShell(this);
				checkPosition(game);
				if(engineSound != null)
					try{engineSound.stop();}catch(Exception e){}				
				return;
			}
			if(engineSound == null)
			{
				// The engine sound starts lazily on the first moving frame.
				engineSound = Sound.playSound(R.raw.fuel,new MediaPlayer.OnCompletionListener(){@Override
					public void onCompletion(MediaPlayer mp) {}});
			}
			Position pos = tank.GetPosition();
			double addX = targetX < tank.GetPosition().TerrainX() ? -1 : 1;
			// Height is re-read from the terrain at the new x so the tank follows the ground.
			Position newPos = new Position(pos.PosX()+addX,game.GetTerrainHeight((int) (pos.PosX()+addX)));
			tank.setPosition(newPos);
		}
		@Override
		public void MovementStep() {}
		
		@Override
		public void Explode(PhysicsModifier game) 
		{	
			game.RemoveShell(this);
			// There is no blast, only removal. Stopping a sound that never started (still null)
			// throws, and that exception is swallowed here.
			try{engineSound.stop();}catch(Exception e){}
		}
	}
}
