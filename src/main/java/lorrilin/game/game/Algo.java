/*
 * Helpers for tank placement and ballistics: SpawnPlayers puts one tank per player at random,
 * spaced x positions via playerSplit, which rejects draws that fall inside Range intervals built
 * by addRange and tested by inRange. GetPower estimates launch power for a target at a given
 * angle, and PredictParabollicIntersection solves where a shell path reaches a height; both use
 * only Constants.G.
 */
package lorrilin.game.game;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import lorrilin.game.physics.Position;
import lorrilin.game.player.Player;
import lorrilin.game.rules.Constants;
import lorrilin.game.world.Tank;

public class Algo
{
	public static Vector<Tank> SpawnPlayers(int min_dist,Random random,GameSession game)
	{
		List<Player> players = game.GetPlayers();
		Vector<Tank> ans = new Vector<Tank>();
		// Positions are used in player order, so spawnXs[i] belongs to the i-th player, and the
		// same Random seed gives the same layout.
		double[] spawnXs = playerSplit(game.GetPlayers().size(), random, min_dist);
		int i = 0;
		for(Player player :players)
		{
			int xPos = (int) spawnXs[i];
			// The tank's y is the number of entries in the terrain column at xPos.
			double yPos = game.GetTerrain().data.get(xPos).size();
			Tank tank = new Tank(player, new Position(Position.ToWorld(xPos),yPos), game);
			player.SetTank(tank);
			ans.add(tank);
			i++;
		}
		return ans;
	}
	private static double[] playerSplit(int players, Random rand,int min_dist){
		ArrayList<Range> list = new ArrayList<Range>();
		int rejectedDraws = 0;
		double res[] = new double[players];
		int i = 0;
		while (i < players){
			double draw = rand.nextDouble() * 460;
			if(!inRange(draw, list)){
				// Draws lie in [0,460) and are shifted by 10, so spawns lie in [10,470); the
				// exclusion range uses the unshifted draw, so spacing is unaffected.
				res[i] = draw + 10;
				i++;
				addRange(draw, list,min_dist);
			}else if(rejectedDraws > 50){
				i = 0;
				rejectedDraws = 0;
				list.removeAll(list);
			}else{
				rejectedDraws++;
			}
		}
		return res;
	}

	private static boolean inRange(double val,ArrayList<Range> list){
		if(list.isEmpty()){
			return false;
		}else{
			for(Range r: list){
				// Bounds are strict: with min_dist 50 and an earlier draw at 100, a draw of 150 is
				// accepted but 149.9 is rejected.
				if(val > r.start && val < r.end){
					return true;
				}
			}
		}
		return false;
	}


	private static class Range{
		double start, end;
		public Range(double s, double e){
			start = s;
			end = e;
		}
	}
	private static void addRange(double x, ArrayList<Range> list, int min_dist){
		double start = x - min_dist;
		double end = min_dist + x;
		list.add(new Range(start, end));
	}
	public static int GetPower(Position hisPos, Position myPos, int angle) {
		double h = hisPos.PosY() - myPos.PosY();
		double dx =  Math.abs(hisPos.PosX() - myPos.PosX());
		double d = dx*dx;
		// gravitational acceleration
		double g = Constants.G;
		double alpha = (angle*Math.PI)/180.0;
		double tg_alpha = Math.tan(alpha);
		double tg_alpha2 = tg_alpha * tg_alpha;
		double a = (1 + tg_alpha2);
		double b = (2/g) * (h - dx*tg_alpha);
		// This is v0 squared from projectile motion, g·dx²·(1+tan²α)/(2(h−dx·tanα)); abs drops the
		// sign before the square root.
		double vo  = a*d/b;
		vo = Math.sqrt(Math.abs(vo));
		// Speed is scaled by 200, then reduced by (1+60/dx)·ln(dx); for dx=60 that subtracts
		// 2·ln60 ≈ 8.2.
		return (int)(200.0*vo - (1.0+60.0/dx)*Math.log(dx));
	}
	// If there is a collision, returns x value of intersection point, -1 otherwise
	public static int PredictParabollicIntersection(double VoX, double VoY, double x0, double y0, double y){
		// gravitational acceleration
		double g = Constants.G;
		// a, b and c are the coefficients of y0 + VoY(x−x0)/VoX + g(x−x0)²/(2VoX²) − y = 0, the
		// path reaching height y.
		double a = g/(2*VoX*VoX);
		double b = VoY/VoX - g*x0/(VoX*VoX);
		double c = y0-y+g*x0*x0/(2*VoX*VoX)-VoY*x0/VoX;
		double d = b * b - 4 * a * c;
		if (d < 0)
			return -1;
		// find two solutions
		double x1 = (-b + Math.sqrt(d)) / (2 * a);
		double x2 = (-b - Math.sqrt(d)) / (2 * a);
		// The root follows the horizontal direction: x1 when moving left, x2 otherwise, truncated
		// to int.
		if (VoX < 0)
			return (int) x1;
		else
			return (int) x2;
	}
}
