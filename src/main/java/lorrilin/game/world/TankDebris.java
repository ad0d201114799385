/*
 * Simulates debris from a tank explosion. The constructor spawns 20 particles at the tank's
 * position and plays a random explosion sound. Each Process call moves every particle one step
 * under gravity, bouncing or dropping those that hit terrain, until IsCompleted reports the list
 * empty.
 */
package lorrilin.game.world;

import android.media.MediaPlayer;

import java.util.LinkedList;

import lorrilin.game.physics.Vector;
import lorrilin.game.rules.Constants;
import lorrilin.system.R;
import lorrilin.system.sound.Sound;

public class TankDebris {
	public LinkedList<Particle> particles= new LinkedList<Particle>();
	
	int[] debrisSounds = new int[]{R.raw.debris1, R.raw.debris2, R.raw.debris3};
	int[] boomSounds = new int[] {R.raw.tankexp, R.raw.tankexp2, R.raw.tankexp3};
	
	private MediaPlayer boomSound;
	private MediaPlayer debrisSound;
	
	public class Particle {
		public Vector pos;
		public Vector vel;
		
		public Particle (Vector pos, Vector vel) {
			this.pos = pos;
			this.vel = vel;
		}
	}
	
	public TankDebris (Tank t) {
		for (int i = 0; i < 20; i++) {
			// X velocity falls in [-0.5, 0.5) and Y in [0.8, 2.4), so Y always starts positive.
			Vector randomVel = new Vector(
					((Math.random() * 2) - 1) * 0.5,
					((Math.random() * 2) + 1) * 0.8
				);
			Particle p = new Particle (new Vector(
					t.GetPosition().PosX(),
					t.GetPosition().PosY()),
					randomVel
				);
			particles.add(p);
		}
		
		boomSound = Sound.playSound(boomSounds[(int) (boomSounds.length*Math.random())]);
	}
	
	public boolean IsCompleted() {
		return particles.isEmpty();
	}
	
	public void Process(Terrain t) {
		for(int i = 0; i < particles.size(); i++) {
			Particle p = particles.get(i);
			Vector pos = p.pos;
			Vector vel = p.vel;
			try {
				if (t.TestPosition((int) pos.GetX(), (int) pos.GetY())) {
					if (Math.random() > 0.2) {
						particles.remove(i);
						// Steps the index back so the next particle, which shifts into this slot,
						// is not skipped.
						i--;
						continue;
					}

					//let's bounce
					vel = vel.Add(new Vector(0, -1.6*vel.GetY()));
					p.pos = pos.Add(vel);
					p.pos = pos.Add(vel);
					
					debrisSound = Sound.playSound(debrisSounds[(int)(Math.random()*debrisSounds.length)]);
					
				}
			}
			catch (Exception ex) {
				// particles outside the terrain are dropped
				particles.remove(i);
				i--;
				continue;
			}
			p.pos = pos.Add(vel);
			
			p.vel = vel.Add(new Vector(0, Constants.G));
		}
	}
}
