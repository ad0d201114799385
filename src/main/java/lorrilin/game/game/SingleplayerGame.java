/*
 * Runs a turn-based artillery match on one device. The constructor builds the player lists or
 * restores a saved match, and StartRound generates terrain and places tanks and domes. After that
 * the host calls Fire and then GameFrame repeatedly until TurnEnded is true. GameFrame steps
 * through Stage in order: shell flight, explosion, ground fall, tank fall and death, then Done.
 * Shells, explosions and tanks call back into AddShell, RemoveShell, StartExplosion,
 * RemoveExplosion, TerrainExplosion and TerrainGrowth. Shell additions and removals go into the
 * pending queues addShells and removeShells, which are merged between passes so the live
 * collections are not changed while they are being iterated.
 */
package lorrilin.game.game;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL11;

import lorrilin.game.game.event.Event;
import lorrilin.game.game.event.NewTurn;
import lorrilin.game.game.event.TurnEnd;
import lorrilin.game.physics.Circle;
import lorrilin.game.physics.Position;
import lorrilin.game.physics.VerticalEllipse;
import lorrilin.game.player.Player;
import lorrilin.game.rules.Constants;
import lorrilin.game.weapons.Shell;
import lorrilin.game.world.Explosion;
import lorrilin.game.world.IronDomeTank;
import lorrilin.game.world.SkyRenderer;
import lorrilin.game.world.Tank;
import lorrilin.game.world.Terrain;
import lorrilin.game.world.TracerRenderer;
import lorrilin.game.world.World;
import lorrilin.system.R;
import lorrilin.system.engine.MainProgram;
import lorrilin.system.sound.Music;

public class SingleplayerGame implements GameSession, PhysicsModifier, TerrainModifier, RenderInfo {
	
	/**
	 * Shared by all code that draws randomness here. Each constructor replaces it with a generator
	 * seeded from nanoTime modulo 1000, so there are only 1000 possible seeds.
	 */
	public static Random random = null;
	
	protected Shell explosionShell;
	protected Stage stage;
	/**
	 * lastTerrainSize is the terrain's cell count at the start of the current turn. EndTurn
	 * subtracts the new count from it to credit the shooter with the earth removed.
	 */
	protected int turnTime = 0, lastTerrainSize = 0;
	protected Player lastRoundWinner = null;
		
	/**
	 * players is the rotating turn queue, and its head is the current player. playersOrdered keeps
	 * a fixed order, and saved games refer to players by their index in it.
	 */
	protected LinkedList<Player> players, playersOrdered;
	protected int currentRound, numOfRounds;
	protected World world;
	/**
	 * Pending queues, applied to shells by ShellMovementStage between its passes.
	 */
	protected Collection<Shell> removeShells, addShells;
	protected Collection<Tank> removeTanks;
	protected LinkedList<Event> gameHistory;
	protected Terrain terrain;
	protected Collection<Tank> tanks;
	protected Explosion explosion;
	protected Collection<Shell> shells;
	
	public SingleplayerGame(Collection<Player> playersList, int numOfRounds) {
		players = new LinkedList<Player>(playersList);
		playersOrdered = new LinkedList<Player>(playersList);
		currentRound = 0;
		this.numOfRounds = numOfRounds;
		// world stays null until StartRound or a FireStage restore, which is why Draw checks it.
		world = null;
		removeShells = new LinkedList<Shell>();
		addShells = new LinkedList<Shell>();
		removeTanks = new LinkedList<Tank>();
		random = new Random(System.nanoTime() % 1000);
		gameHistory = new LinkedList<Event>();
	}
	
	@SuppressWarnings("unchecked")
	public SingleplayerGame(SavedGame savedData) throws Exception {
		this(new LinkedList<Player>(), savedData.numOfRounds);
		currentRound = savedData.currentRound;
		playersOrdered = savedData.playersOrdered;
		if (savedData.state.equals("FireStage")) {
			// extract terrain and create sky and world
			Terrain t = Terrain.fromIntArray(savedData.terrainStream, savedData.terrainType);
			SkyRenderer sr = new SkyRenderer(savedData.skyType);
			terrain = t;
			lastTerrainSize = t.getSize();
			world = new World(t, random, sr);

			// initialize tanks, shells and explosion
			tanks = new ArrayList<Tank>();
			explosion = null;
			shells = new ArrayList<Shell>();
			
			// reset music for the new game
			MainProgram.currentActivity.runOnUiThread(new Runnable() {
				public void run() {	
					int[] tracks = new int[] {R.raw.st2, R.raw.st3, R.raw.st4};
					Music.setMusic(tracks[(int)(Math.random() * tracks.length)]);
				}
			});
			
			// create tanks and dome for each player and add them
			Set<Integer> keys = savedData.ownerTankBinds.keySet();
			for (Integer ownerIdx : keys) {
				Player owner = playersOrdered.get(ownerIdx);
				owner.SetShieldEnergy(owner.GetShieldEnergy());
				List<Tank> lst = savedData.ownerTankBinds.get(ownerIdx);
				for (Tank tnk : lst) {
					// Each saved tank is linked back to its owner, with domes through SetDome and
					// other tanks through SetTank, and is rebound to this session.
					if (tnk instanceof IronDomeTank)
						owner.SetDome((IronDomeTank) tnk);
					else
						owner.SetTank(tnk);
					tnk.SetGame(this);
					tnk.SetOwner(owner);
					tanks.add(tnk);
				}
			}
			for (Player p : playersOrdered) {
				if (p.GetAI() != null)
					p.GetAI().setGame(this);
			}
		} 
		
		// create players queue by mapping indices (a save made in RoundStatsMenu ends its round
		// over this queue)
		for (int i = 0; i < savedData.currentPlayerQueue.length; i++)
			players.add(playersOrdered.get(savedData.currentPlayerQueue[i]));
		
		for (Player p : playersOrdered) {
			if (p.GetAI() != null)
				p.GetAI().setGame(this);
		}
	}
	
	public double random() {
		return random.nextDouble();
	}
	
	@Override
	public int GetCurrentRound() {
		return currentRound;
	}

	@Override
	public int GetNumOfRounds() {
		return numOfRounds;
	}

	@Override
	public Player GetCurrentPlayer() {
		// element() throws if the queue is empty, so at least one player must be queued.
		return players.element();
	}
	
	@Override
	public Player GetUIPlayer() {
		return GetCurrentPlayer();
	}

	@Override
	public int GetTurnTime() {
		return turnTime;
	}
	
	public void SetTurnTime(int time) {
		turnTime = time;
	}

	@Override
	public LinkedList<Player> GetPlayers() {
		return playersOrdered;
	}
	
	@Override
	public LinkedList<Player> GetPlayerQueue() {
		return players;
	}

	@Override
	public Vector<Player> GetHumanPlayers() {
		Vector<Player> ans = new Vector<Player>();
		for (Player p : playersOrdered)
			if (p.GetAI() == null)
				ans.add(p);
		return ans;
	}

	@Override
	public Vector<Player> GetAIPlayers() {
		Vector<Player> ans = new Vector<Player>();
		for (Player p : playersOrdered)
			if (p.GetAI() != null)
				ans.add(p);
		return ans;
	}

	@Override
	public Player GetLastRoundWinner() {
		return lastRoundWinner;
	}

	@Override
	public GameSession Fire() {
		// Switches to shell flight so that the next GameFrame runs ShellMovementStage.
		GetCurrentPlayer().Fire(this);
		stage = Stage.ShellMovement;
		return this;
	}

	/**
	 * Runs once per frame. If any shell hits a tank or the world, queued removals are applied and
	 * the frame returns before any shell moves. Otherwise the shells go through the move, gravity,
	 * magnet/dome/shield and AirFrame passes, with removals applied after each pass. When no
	 * shells remain, ground fall begins.
	 */
	protected void ShellMovementStage() {
		shells.addAll(addShells);
		addShells.clear();
		
		if (!shells.isEmpty()) {
			for (Shell shell : shells) {
				boolean hitFlag = false;
				// Tank collisions are checked first, and world collision only when no tank was
				// hit.
				for (Tank tank : tanks)
					if (shell.CheckTankCollision(this, tank)) {
						hitFlag = true;
						break;
					}
				if (!hitFlag && shell.CheckWorldCollision(this)) {
					hitFlag = true;
				}
				if (hitFlag) {
					shells.removeAll(removeShells);
					removeShells.clear();
					return;
				}
			}
			
			shells.removeAll(removeShells);
			removeShells.clear();
			for (Shell shell : shells)
				shell.MovementStep();
			
			shells.removeAll(removeShells);
			removeShells.clear();
			for (Shell shell : shells)
				shell.ApplyGravity();
			
			shells.removeAll(removeShells);
			removeShells.clear();
			for (Shell shell : shells) {
				// A shell stays shield-safe only while at least one tank's ApplyShield reports
				// true for it this frame.
				boolean shieldflag = false;
				for (Tank tank : tanks) {
					tank.ApplyMagnet(shell);
					if (tank instanceof IronDomeTank)
						((IronDomeTank)tank).ApplyDomeDefense(shells, this);
					if (tank.ApplyShield(shell, this))
						shieldflag = true;
				}
				if (!shieldflag)
					shell.SetIsShieldSafe(false);
			}

			shells.removeAll(removeShells);
			removeShells.clear();
			for (Shell shell : shells)
				shell.AirFrame(this);
			
			shells.removeAll(removeShells);
			removeShells.clear();
			// Shells spawned during this frame join the flight only after every pass has finished.
			shells.addAll(addShells);
			addShells.clear();
		} else {
			BeginGroundFall();
		}
	}

	@Override
	public void TerrainExplosion(Circle area) {
		int xStart = Position.ToTerrain(area.StartX());
		if (xStart < 0)
			xStart = 0;
		int xEnd = Position.ToTerrain(area.EndX());
		if (xEnd > Constants.TERRAIN_SIZE)
			xEnd = Constants.TERRAIN_SIZE;
		
		for (int xPos = xStart; xPos < xEnd; ++xPos) {
			int yStart = Position.ToTerrain(area.GetMinAtX(Position.ToWorld(xPos)) + 0.5);
			int yEnd = Position.ToTerrain(area.GetMaxAtX(Position.ToWorld(xPos)) - 0.5);
			if (yStart < 0)
				yStart = 0;
			if (yEnd < 0)
				yEnd = 0;
			if (yStart > terrain.data.get(xPos).size())
				yStart = terrain.data.get(xPos).size();
			if (yEnd > terrain.data.get(xPos).size())
				yEnd = terrain.data.get(xPos).size();
			// Forces an empty range when the clamps cross.
			if (yEnd < yStart)
				yEnd = yStart;
			terrain.data.get(xPos).subList(yStart, yEnd).clear();
			for (int yPos = yStart; yPos < yEnd; ++yPos)
				terrain.data.get(xPos).add(yStart, null);
			// Records the lowest changed row of each column.
			terrain.toUpdate.put(xPos, yStart);
		}
		
		terrain.needsRerendering = true;
	}

	@Override
	public void TerrainGrowth(VerticalEllipse area) {
		int xStart = Position.ToTerrain(area.StartX());
		if (xStart < 0)
			xStart = 0;
		int xEnd = Position.ToTerrain(area.EndX());
		if (xEnd > Constants.TERRAIN_SIZE)
			xEnd = Constants.TERRAIN_SIZE;
		
		for (int xPos = xStart; xPos < xEnd; ++xPos) {
			ArrayList<Integer> col = terrain.data.get(xPos);
			int yStart = Position.ToTerrain(area.GetMinAtX(Position.ToWorld(xPos)) + 0.5);
			int yEnd = Position.ToTerrain(area.GetMaxAtX(Position.ToWorld(xPos)) - 0.5);
			if (yStart < 0)
				yStart = 0;
			if (yEnd < 0)
				yEnd = 0;
			if (yStart > 250)
				yStart = 250;
			if (yEnd > 250)
				yEnd = 250;
			if (yEnd < yStart)
				yEnd = yStart;
			
			while (col.size() < yEnd)
				col.add(null);
			
			for (int yPos = yStart; yPos < yEnd; ++yPos) {
				if (col.get(yPos) == null) {
					col.set(yPos, terrain.generateArtificialGround(random));
				}
			}
			terrain.toUpdate.put(xPos, yStart);
		}
		terrain.needsRerendering = true;
	}
	
	protected void BeginGroundFall() {
		stage = Stage.GroundFall;
		terrain.Analyze();
	}

	@Override
	public void AutoSave() {
		try {
			ExportGame("autosave.mcs");
		} catch (Exception e) {}
	}
	
	protected void EndTurn() {
		stage = Stage.Done;
		LogEvent(new TurnEnd(GetCurrentPlayer()));
		
		// The shooter is captured before rotation so that the terrain statistics go to them.
		Player p = GetCurrentPlayer();
		// Rotates until a living player is at the head. This only happens while more than one
		// entry, domes included, remains in tanks.
		if (tanks.size() > 1) {
			do {
				players.add(players.removeFirst());
			} while (!(players.getFirst()).IsAlive());
		}
		
		for (Tank t : tanks)
			t.EndTurn();
		if (GetCurrentPlayer().GetTank() != null)
			GetCurrentPlayer().GetTank().StartTurn();
		TracerRenderer.applyAlpha = true;
		LogEvent(new NewTurn(GetCurrentPlayer()));
		
		// Example: 5000 cells before the turn and 4870 after credits 130 to the shooter.
		int terrainSize = terrain.getSize();
		p.GetRoundStats().addTerrainRemoved(lastTerrainSize - terrainSize);
		reportEarth(p, lastTerrainSize - terrainSize);
		lastTerrainSize = terrainSize;
	}

	@Override
	public void GameFrame() {
		if (stage == Stage.ShellMovement) {
			ShellMovementStage();
		} else if (stage == Stage.Explosion) {
			explosion.Progress(this);
		} else if (stage == Stage.GroundFall) {
			// Drop is called every frame until it returns true, and then every tank starts
			// falling.
			if (terrain.Drop()) {
				for (Tank tank : tanks) {
					tank.StartFall(terrain);
				}
				stage = Stage.TankFallAndDeath;
				return;
			}
		} else if (stage == Stage.TankFallAndDeath) {
			boolean shouldEndTurn = true;
			for (Tank tank : tanks) {
				boolean actionHappened = true;
				if (tank.IsFalling()) {
					tank.Fall(terrain, GetCurrentPlayer());
				} else if (tank.IsDead()) {
					// A tank that finishes exploding is removed inside the for-each. The immediate
					// return stops the iteration from continuing over the changed list.
					if (tank.Explode(terrain)) {
						if (tank instanceof IronDomeTank)
							tank.GetOwner().SetDome((IronDomeTank) null);
						else
							tank.GetOwner().SetTank(null);
						tanks.remove(tank);
						return;
					}
				} else { 
					actionHappened = false;
				}
				// Stays true only when every tank was idle this frame, meaning none was falling or
				// dead.
				shouldEndTurn &= !actionHappened;
			}
			
			if (shouldEndTurn) {
				// Iterates over a copy so the removal is allowed. At most one dome whose owner has
				// lost their tank is removed per turn end.
				for (Tank t : new ArrayList<Tank>(tanks))
					if (t instanceof IronDomeTank && t.GetOwner().GetTank() == null) {
						tanks.remove(t);
						break;
					}
				
				for (Tank tank : tanks)
					tank.VerifyHeight(terrain);
				
				EndTurn();
				return;
			}
		}
	}
	
	@Override
	public boolean TurnEnded() {
		return stage == Stage.Done;
	}
	
	@Override
	public boolean RoundEnded() {
		int livingHumans = 0;
		int controlledTanks = 0;
		for (Player p : players)
			if (p.GetAI() == null && p.GetTank() != null)
				livingHumans += 1;
		for (Tank t : tanks)
			if (!(t instanceof IronDomeTank))
				controlledTanks += 1;
		return (controlledTanks < 2) || (livingHumans == 0);
	}
	
	@Override
	public void RemoveShell(Shell shell) {
		removeShells.add(shell);
	}
	
	@Override
	public void RemoveExplosion(Explosion explo, Shell shell) {
		// Returns to shell flight so other shells continue. Damage to every tank is applied only
		// after the explosion has finished, and then the shell's own OnExplosion runs.
		stage = Stage.ShellMovement;
		explosion = null;
		
		for (Tank tank : tanks)
			shell.TankDamage(this, tank);
		shell.OnExplosion(this);
	}
	
	public void RemoveTank(Tank tank) {
		removeTanks.add(tank);
	}
	
	@Override
	public void AddShell(Shell shell) {
		addShells.add(shell);
	}
	
	@Override
	public void StartExplosion(Explosion explosion) {
		stage = Stage.Explosion;
		this.explosion = explosion;
	}

	@Override
	public boolean InTerrain(Position position) {
		// A position at or above the column's length is empty. Otherwise the cell is solid when it
		// is non-null.
		return terrain.data.get(position.TerrainX()).size() <= position.PosY() ?
				false : terrain.data.get(position.TerrainX()).get(position.TerrainY()) != null;
	}
	
	@Override
	public void StartRound() {
		terrain = Terrain.RandomGenerator(random);
		world = new World(terrain, random);
		
		tanks = new ArrayList<Tank>();
		explosion = null;
		shells = new ArrayList<Shell>();
		gameHistory.clear();
		lastTerrainSize = terrain.getSize();
		
		RandomOrderPlayers();
		SpawnPlayers(Constants.TERRAIN_SIZE / players.size());
		SpawnDomes();
		
		for (Tank t : tanks)
			t.VerifyHeight(terrain);
		
		MainProgram.currentActivity.runOnUiThread(new Runnable() {
			// The track is chosen with Math.random, not the seeded generator, and the player runs
			// on the UI thread.
			public void run() {	
				int[] tracks = new int[] {R.raw.st2, R.raw.st3, R.raw.st4};
				Music.setMusic(tracks[(int)(Math.random() * tracks.length)]);
			}
		});
		
		LogEvent(new NewTurn(GetCurrentPlayer()));
	}
	
	private void SpawnPlayers(int min_dist) {
		tanks = Algo.SpawnPlayers(min_dist, random, this);
	}
	
	private void SpawnDomes() {
		// Only players who have both a tank and a dome get a new dome placed, 25 columns from
		// their tank on the surface. Within 32 columns of either edge it goes inward. Otherwise it
		// takes the side whose surface height is closer to the tank's y. For example, a tank at x
		// 100 and y 60, with heights 58 on the left and 70 on the right, gives a dome at x 75 and
		// y 58.
		for (Player p : players) {
			if (p.GetTank() == null || p.GetDome() == null)
				continue;
			Tank t = p.GetTank();
			int pos_x = t.GetPosition().TerrainX();
			int pos_y;
			if (pos_x + 32.0 >= terrain.data.size()) {
				pos_x -= 25;
				pos_y = terrain.data.get(pos_x).size();
			} else if (pos_x - 32.0 < 0.0) {
				pos_x += 25;
				pos_y = terrain.data.get(pos_x).size();
			} else {
				int height_left = terrain.data.get(pos_x - 25).size();
				int height_right = terrain.data.get(pos_x + 25).size();
				int my_height = t.GetPosition().TerrainY();
				if (Math.abs(my_height - height_left) < Math.abs(my_height - height_right)) {
					pos_x -= 25;
					pos_y = height_left;
				} else {
					pos_x += 25;
					pos_y = height_right;
				}
			}
			IronDomeTank dome = new IronDomeTank(p, new Position(pos_x, pos_y), this);
			tanks.add(dome);
			p.SetDome(dome);
		}
	}

	@Override
	public boolean EndRound() {
		ScoreOrderPlayers();
		for (Player player : players)
			player.SumRound();
		currentRound++;
		return currentRound >= numOfRounds;
	}

	public void ScoreOrderPlayers() {		
	}

	public void RandomOrderPlayers() {
		// Drawing a random remaining player each time produces a random permutation of
		// playersOrdered.
		players.clear();
		LinkedList<Player> toAdd = new LinkedList<Player>();
		toAdd.addAll(playersOrdered);
		
		while (toAdd.size() > 0) {
			Player p = toAdd.get(random.nextInt(toAdd.size()));
			players.add(p);
			toAdd.remove(p);
		}
	}
	
	@Override
	public RenderInfo Renderer() {
		return this;
	}

	@Override
	public boolean CheckBounds(float gl_x, float gl_y) {
		return false;
	}

	@Override
	public void Draw(GL11 gl) {
		if (world != null)
			world.Draw(this, gl);
	}
	
	@Override
	public Collection<Tank> GetTanks() {
		return tanks;
	}

	@Override
	public Collection<Shell> GetShells() {
		return shells;
	}

	@Override
	public Explosion GetExplosion() {
		return explosion;
	}

	@Override
	public Terrain GetTerrain() {
		return terrain;
	}

	@Override
	public void DecideWinner() {
		int realTanks = 0;
		Tank aTank = null;
		for (Tank t : tanks) {
			// Exact class match, so domes are not counted; a winner is set only when exactly one
			// plain Tank remains, and it is that tank's owner.
			if (t.getClass() == Tank.class) {
				aTank = t;
				realTanks++;
			}
		}
		
		if (realTanks == 1) {
			lastRoundWinner = aTank.GetOwner();
			lastRoundWinner.GetRoundStats().WinRound();
		} else {
			lastRoundWinner = null;
		}
	}
	
	/**
	 * Builds an order-dependent sum over the terrain and the players, reduced modulo 999999 after
	 * each term. Column heights are weighted 1, 4, 7 and so on, so heights 10 and 5 give 7 + 10 +
	 * 20 = 37. Each player adds armor times 19 plus their tank's force, power times 7 and rotation
	 * degrees times 11. The += truncates the double to an int.
	 */
	public int Checksum() {
		int cs=7, t=1;
		for (ArrayList<Integer> col : terrain.data) {
			cs += (col.size() * t);
			t += 3;
			cs %= 999999;
		}
		
		for (Player p : playersOrdered) {
			cs += p.GetArmorValue() * 19;
			if (p.GetTank() != null)
				cs += p.GetTank().GetForce() + (p.GetTank().GetPower() * 7) + (11.0 * p.GetTank().GetRotation().AsDegrees());
			cs %= 999999;
		}
		
		return cs;
	}
	
	public Random GetRandomGenerator() {
		return random;
	}
	
	@Override
	public void LogEvent(Event e) {
		gameHistory.add(e);
	}
	
	@Override
	public LinkedList<Event> GetHistory() {
		return gameHistory;
	}

	@Override
	public float GetNormalAtX(int x) {
		return terrain.GetNormalAtX(x);
	}

	@Override
	public int GetTerrainHeight(int x) {
		// A column's length is its height.
		return terrain.data.get(x).size();
	}

	@Override
	public void ExportGame(String gameName) throws Exception {
		SavedGame.Export(this, gameName);
	}

	@Override
	public Position GetLOSInfo(Position from, Position to, int samples) {		
		// line equation: y=mx+n
		// m = (y2 - y1) / (x2-x1)
		// n = y - mx
		double m = ((to.PosY() - from.PosY()) / (to.PosX() - from.PosX()));
		double n = from.PosY() - (from.PosX() * m);
		int add;
		
		if (from.TerrainX() >= to.TerrainX()) {
			add = -samples;
		} else {
			add = samples;
		}

		for (int i = 0; Math.abs(i) < Math.abs(from.TerrainX() - to.TerrainX()); i+=add) {
			int x = i + from.TerrainX();
			if (x < Math.min(from.TerrainX(), to.TerrainX()))
				x = Math.min(from.TerrainX(), to.TerrainX());
			if (x > Math.max(from.TerrainX(), to.TerrainX()))
				x = Math.max(from.TerrainX(), to.TerrainX());
			
			int y = (int)(x * m + n);
			if (y < Math.min(from.TerrainY(), to.TerrainY()))
				y = Math.min(from.TerrainY(), to.TerrainY());
			if (y > Math.max(from.TerrainY(), to.TerrainY()))
				y = Math.max(from.TerrainY(), to.TerrainY());
			
			try {
				if (terrain.TestPosition(x, y))
					return new Position(x, y);
			} catch (IndexOutOfBoundsException e) {
				return null;
			}
		}

		return null;
	}

	@Override
	public boolean HasShell(Shell shell) {
		return shells.contains(shell);
	}

	@Override
	public World GetWorld() {
		return world;
	}

	@Override
	public void reportKill(Player killer, Player victim) {
	}

	@Override
	public void reportWinRound(Player winner) {
	}

	@Override
	public void reportEarth(Player shooter, int amount) {
	}

	/**
	 * Declared in the order that a turn passes through the stages.
	 */
	protected enum Stage {
		ShellMovement,
		Explosion,
		GroundFall,
		TankFallAndDeath,
		Done
	}
}
