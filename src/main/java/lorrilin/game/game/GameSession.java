/*
 * Contract for a match played in rounds and turns: it exposes terrain, world, tanks and players,
 * drives play through StartRound, GameFrame, Fire, DecideWinner and EndRound, and keeps an event
 * history with save and export hooks.
 */
package lorrilin.game.game;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Vector;

import lorrilin.game.game.event.Event;
import lorrilin.game.player.Player;
import lorrilin.game.world.Tank;
import lorrilin.game.world.Terrain;
import lorrilin.game.world.World;
import lorrilin.system.opengl.Drawable;

public interface GameSession extends Drawable 
{
	public void GameFrame();
	public boolean EndRound();
	public Terrain GetTerrain();
	public Vector<Player> GetHumanPlayers();
	public Vector<Player> GetAIPlayers();
	public Collection<Tank> GetTanks();
	public Player GetCurrentPlayer();
	public GameSession Fire();
	public Player GetLastRoundWinner();
	public int GetCurrentRound();
	/**
	 * In MultiplayerGame the report methods send REPORT_STAT messages to every player's
	 * connection, but only while no player has an AI attached.
	 */
	public void reportKill(Player shooter,Player victim);
	public void reportWinRound(Player winner);
	public void reportEarth(Player shooter,int amount);
	public int GetTurnTime();
	public boolean TurnEnded();
	public boolean RoundEnded();
	public void DecideWinner();
	public void StartRound();
	public void LogEvent(Event e);
	public LinkedList<Event> GetHistory();
	public int GetNumOfRounds();
	public LinkedList<Player> GetPlayers();
	public LinkedList<Player> GetPlayerQueue();
	public World GetWorld();
	public RenderInfo Renderer();
	public void AutoSave();
	public void ExportGame(String path) throws Exception;
	public Player GetUIPlayer();
}
