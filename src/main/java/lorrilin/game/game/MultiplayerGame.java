package lorrilin.game.game;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import lorrilin.game.gamestate.FireStage;
import lorrilin.game.gamestate.MainMenu;
import lorrilin.game.player.EvyaAI;
import lorrilin.game.player.Player;
import lorrilin.game.world.IronDomeTank;
import lorrilin.game.world.SkyRenderer;
import lorrilin.game.world.Tank;
import lorrilin.game.world.Terrain;
import lorrilin.game.world.World;
import lorrilin.system.R;
import lorrilin.system.engine.MainProgram;
import lorrilin.system.network.Connection;
import lorrilin.system.network.Listener;
import lorrilin.system.network.LocalConnection;
import lorrilin.system.network.msgParser.Message;
import lorrilin.system.sound.Music;

/**
 * Single-player rules driven over connections; every peer uses the same seed and the same player
 * order, so shared random draws line up.
 */
public class MultiplayerGame extends SingleplayerGame
{
	
	private Listener listener;
	private LinkedList<Player> disconnected;
	private int gameEventCounter;
	private Player myPlayer;
	/**
	 * The constructor of the game for a newly started game.
	 * @param players - the Connection objects to generate the players
	 * @param numOfRounds the number of rounds
	 * @param seed the random seed (random synchronization)
	 * @param myConnectionId the player that is client, identified by connection in order to know in which player it is
	 * @param listener - the listener
	 */
	public MultiplayerGame(Vector<Connection> players, int numOfRounds, int seed,int myConnectionId,Listener listener)
	{
        // Players are built in ascending connection id, then the shared generator is reseeded,
        // giving every peer the same order and sequence.
        super(createPlayersFromConnections(players), numOfRounds);
        this.random = new Random(seed);
		this.listener = listener;
		for(Player p : this.players)
		{
			// myPlayer stays null when no connection carries myConnectionId.
			if(p.getConnection().getId() == myConnectionId)
			{
				myPlayer = p;
			}
			if(p.getConnection() instanceof LocalConnection)
			{
				if(((LocalConnection) p.getConnection()).isAI())
				{
					p.AttachAIBrain(new EvyaAI(p, this));
				}
			}
		}
		disconnected = new LinkedList<>();
        this.gameEventCounter = 0;
	}
	/**
	 * the constructor of the game from recovered games
	 * @param players - the connections objects to create the players.
	 * @param seed the new seed
	 * @param listener the listener
	 * @param myName the name of the current player
	 * @param savedData the game that was saved and was recovered-presumably
	 */
	public MultiplayerGame(Vector<Connection> players,int seed,Listener listener,String myName, SavedGame savedData)
	{
        // createPlayersFromSaved adds bot connections to players and reorders it in place; the
        // pairing loop at the end depends on that.
        super(createPlayersFromSaved(players, savedData), savedData.numOfRounds);
		this.disconnected = new LinkedList<>();
        this.gameEventCounter = 0;
        this.random = new Random(seed);
		this.listener = listener;
		this.currentRound = savedData.currentRound;
		this.playersOrdered = savedData.playersOrdered;
		this.myPlayer = null;
		// Matched by name, so names must be unique; myPlayer stays null if none matches.
		for(Player p : playersOrdered)
		{
			if(p.GetName().equals(myName))
			{
				this.myPlayer = p;
			}
		}
		// Only a save taken in FireStage restores terrain, world and tanks; explosions and shells
		// always restart empty.
		if(savedData.state.equals("FireStage"))
		{
			Terrain t = Terrain.fromIntArray(savedData.terrainStream,savedData.terrainType);
			SkyRenderer sr = new SkyRenderer(savedData.skyType);
			this.terrain = t;
			this.lastTerrainSize = t.getSize();
			// Uses the generator reseeded above.
			this.world = new World(t, SingleplayerGame.random,sr);
			this.tanks = new ArrayList<>();
			this.explosion = null;
			this.shells = new ArrayList<>();
			MainProgram.currentActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run() 
				{
					int[] tracks = {R.raw.st2,R.raw.st3,R.raw.st4};
					// The track is picked with Math.random, not the seeded generator, so peers may
					// hear different music without game state diverging.
					Music.setMusic(tracks[(int)(Math.random()*tracks.length)]);
				}
			});
			// Keys are indexes into playersOrdered; an IronDomeTank fills the owner's dome slot
			// and any other tank the main slot, and each is re-bound to this game.
			Set<Integer> keys = savedData.ownerTankBinds.keySet();
			for(Integer ownerIdx : keys)
			{
				Player owner = playersOrdered.get(ownerIdx);
				owner.SetShieldEnergy(owner.GetShieldEnergy());
				List<Tank> lst = savedData.ownerTankBinds.get(ownerIdx);
				for(Tank tnk : lst)
				{
					if(tnk instanceof IronDomeTank)
					{
						owner.SetDome((IronDomeTank)tnk);
					}
					else
					{
						owner.SetTank(tnk);
					}
					tnk.SetGame(this);
					tnk.SetOwner(owner);
					this.tanks.add(tnk);
				}
			}
			this.players = new LinkedList<Player>();
			// The turn queue is rebuilt from saved indexes into playersOrdered.
			for(int i = 0;i < savedData.currentPlayerQueue.length;i++)
			{
				this.players.add(playersOrdered.get(savedData.currentPlayerQueue[i]));
			}
		}
		//has Tanks but not explosions, nor shells.
		for(Player p : playersOrdered)
		{
			if(p.GetAI() != null)
			{
				p.GetAI().setGame(this);
			}
		}
		// Here players is the connection vector; index i pairs with playersOrdered because
		// createPlayersFromSaved sorted the connections into saved order.
		for(int i = 0;i < players.size();i++)
		{
			Connection c = players.elementAt(i);
			Player p = playersOrdered.get(i);
			if(c instanceof LocalConnection)
			{
				if(((LocalConnection) c).isAI())
				{
					p.AttachAIBrain(new EvyaAI(p,this));
				}
			}
		}
	}
	/**
	 * Count of game events; zero at start and raised only through addLastEventCounter.
	 */
	public int getLastEventCounter()
	{
		return this.gameEventCounter;
	}
	public void addLastEventCounter()
	{
		this.gameEventCounter++;
	}
	public void disconnectPlayer(Player player)
	{
		if(MainProgram.gameLoop.getState() instanceof FireStage)
		{
			// Humans are counted before the leaver is handed to AI, so two or fewer means at most
			// one would remain; the game is then abandoned and the menu shown.
			int countNonAI = 0;
			for(Player p : this.playersOrdered)
			{
				if(p.GetAI() == null)
				{
					countNonAI++;
				}
			}
			if(countNonAI <= 2)
			{
				/*
				 *when a player is #2 to leave we cannot play alone - that would be a single player game...
				 */
				MainProgram.MessageBoxStrict("No living human players are left!", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						MainProgram.glSurfaceView.ClearListeners();
						MultiplayerGame.this.listener.shutDown();
						MainProgram.gameLoop.ChangeState(new MainMenu());
					}
				});
			}
			else
			{
				// The leaver keeps its seat under AI control.
				player.AttachAIBrain(new EvyaAI(player, this));
			}
		}
		else
		{
			int countNonAI = 0;
			for(Player p : this.playersOrdered)
			{
				if(p.GetAI() == null)
				{
					countNonAI++;
				}
			}
			if(countNonAI <= 2)
			{
				/*
				 *when a player is #2 to leave we cannot play alone - that would be a single player game...
				 */
				MainProgram.MessageBoxStrict("All human players have left the game!", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						MainProgram.glSurfaceView.ClearListeners();
						MultiplayerGame.this.listener.shutDown();
						MainProgram.gameLoop.ChangeState(new MainMenu());
					}
				});
			}
			else
			{
				player.AttachAIBrain(new EvyaAI(player, this));
			}
		}
	}
	@Override
	public Player GetUIPlayer()
	{
		return this.myPlayer;
	}
	public Listener getListener()
	{
		return this.listener;
	}
	@Override
	protected void EndTurn()
	{
		this.players.remove(disconnected);
		disconnected.clear();
		super.EndTurn();
	}
	private static Collection<Player> createPlayersFromConnections(Vector<Connection> connections)
	{
		Vector<Player> ans = new Vector<>();
		// Sorts the caller's vector in place; player order follows ascending connection id.
		Collections.sort(connections, new Comparator<Connection>()
		{
			@Override
			public int compare(Connection lhs, Connection rhs) 
			{
				int id1 = lhs.getId();
				int id2 = rhs.getId();
				return id1 - id2;
			}
		});
		for(int i = 0;i < connections.size();i++)
		{
			Connection c = connections.elementAt(i);
			Player p = new Player(c.getName(), c.getColor());
			p.setConnection(c);
			ans.add(p);
		}
		return ans;
	}
	private static Collection<Player> createPlayersFromSaved(Vector<Connection> connections,final SavedGame sg)
	{
		Vector<Player> ans = new Vector<>();
		//create AIs for ones not present that were taking part in the game
		for(int i = 0;i < sg.playersOrdered.size();i++)
		{
			if(sg.playersOrdered.get(i).GetAI() == null)
			{
				//human case
				boolean found = false;
				for(Connection c : connections)
				{
					if(c.getName().equals(sg.playersOrdered.get(i).GetName()))
					{
						found = true;
					}
				}
				if(!found)
				{
					LocalConnection bot = new LocalConnection();
					bot.setId(i+1000);
					bot.setIsAI(true);
					bot.setName(sg.playersOrdered.get(i).GetName());
					bot.setColor(sg.playersOrdered.get(i).GetColor());
					connections.add(bot);
				}
			}
			else
			{
				//ai case: a leaver who is back plays again with no bot
				boolean found = false;
				for(Connection c : connections)
				{
					if(c.getName().equals(sg.playersOrdered.get(i).GetName()))
					{
						sg.playersOrdered.get(i).AttachAIBrain(null);
						found = true;
					}
				}
				if(!found)
				{
					LocalConnection bot = new LocalConnection();
					bot.setId(i+1000);
					bot.setIsAI(true);
					bot.setName(sg.playersOrdered.get(i).GetName());
					bot.setColor(sg.playersOrdered.get(i).GetColor());
					connections.add(bot);
				}
			}
		}
		// Orders connections by the index of their name in the saved order; a name not found gets
		// -1 and sorts first.
		Collections.sort(connections, new Comparator<Connection>()
		{
			@Override
			public int compare(Connection lhs, Connection rhs) 
			{
				int id1 = -1;
				for(int i = 0;i < sg.playersOrdered.size();i++)
				{
					if(sg.playersOrdered.get(i).GetName().equals(lhs.getName()))
					{
						id1 = i;
						break;
					}
				}
				int id2 = -1;
				for(int i = 0;i < sg.playersOrdered.size();i++)
				{
					if(sg.playersOrdered.get(i).GetName().equals(rhs.getName()))
					{
						id2 = i;
						break;
					}
				}
				return id1 - id2;
			}
		});
		for(int i = 0;i < connections.size();i++)
		{
			Connection c = connections.elementAt(i);
			Player p = sg.playersOrdered.get(i);
			p.setConnection(c);
			ans.add(p);
		}
		return ans;
	}
	@Override
	public void DecideWinner() 
	{
		int alivePlayers = 0;
		Player candidate = null;
		// A winner exists only when exactly one player still has a tank; none or several leave
		// lastRoundWinner null.
		for(Player p : this.playersOrdered)
		{
			if(p.GetTank() != null)
			{
				candidate = p;
				alivePlayers++;
			}
		}
		if(alivePlayers == 1)
		{
			this.lastRoundWinner = candidate;
			this.lastRoundWinner.GetRoundStats().WinRound();
			this.reportWinRound(lastRoundWinner);
		}
		else
		{
			this.lastRoundWinner = null;
		}
	}
	public boolean isAIInvolved()
	{
		boolean ans = false;
		// True if any player, including a leaver now run by AI, has an AI brain.
		for(Player p : this.playersOrdered)
		{
			if(p.GetAI() != null)
			{
				ans = true;
				break;
			}
		}
		return ans;
	}
	@Override
	public void reportKill(Player killer,Player victim)
	{
		// Stats go to every player's connection, the killer included, and only in all-human games.
		if(!isAIInvolved())
		{
			//send stat messages only if no AI is involved
			for(Player p : this.playersOrdered)
			{
				p.getConnection().send(Message.createMessage("REPORT_STAT", "KILL",killer.GetName(),victim.GetName()));
			}
		}
	}
	@Override
	public void reportWinRound(Player winner)
	{
		if(!isAIInvolved())
		{
			//send stat messages only if no AI is involved
			for(Player p : this.playersOrdered)
			{
				p.getConnection().send(Message.createMessage("REPORT_STAT", "WIN",winner.GetName()));
			}
		}
	}
	@Override
	public void reportEarth(Player shooter, int amount)
	{
		if(!isAIInvolved())
		{
			//send stat messages only if no AI is involved
			for(Player p : this.playersOrdered)
			{
				// EARTH carries an empty field between the shooter name and the amount.
				p.getConnection().send(Message.createMessage("REPORT_STAT", "EARTH",shooter.GetName(),"",""+amount));
			}
		}
	}
}
