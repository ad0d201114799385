/*
 * Turns a running game into a save file and reads such a file back into a plain holder of raw
 * values. Export writes tagged chunks (version, round counts, player records, turn queue, game
 * state, and terrain and tanks only when saved mid-fire) inside one outer message. Import walks
 * the same chunks in a loop and fills the public fields, so each tag string and the field order
 * within it must match on both sides. Players are stored in list order, and tanks and the turn
 * queue refer to players by their index in that list.
 */
package lorrilin.game.game;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import lorrilin.game.gamestate.FireStage;
import lorrilin.game.gamestate.GameState;
import lorrilin.game.gamestate.InventoryMenu;
import lorrilin.game.gamestate.MultiplayerWaitMenu;
import lorrilin.game.gamestate.RoundStatsMenu;
import lorrilin.game.msgParser.Message;
import lorrilin.game.msgParser.Parser;
import lorrilin.game.physics.Position;
import lorrilin.game.player.AI;
import lorrilin.game.player.EvyaAI;
import lorrilin.game.player.Player;
import lorrilin.game.player.Statistics;
import lorrilin.game.rules.Constants;
import lorrilin.game.rules.Inventory;
import lorrilin.game.rules.Item;
import lorrilin.game.rules.Weapon;
import lorrilin.game.world.IronDomeTank;
import lorrilin.game.world.Tank;
import lorrilin.system.engine.MainProgram;
import lorrilin.system.opengl.GLColor;

public class SavedGame
{
	public int numOfRounds;
	public int currentRound;
	/**
	 * Indices into playersOrdered, in turn order, taken from the SAVE_PLAYERQUEUE chunk.
	 */
	public int [] currentPlayerQueue=null;
	public LinkedList<Player> playersOrdered=null;
	/**
	 * Tanks grouped by the owner's player index; the tanks themselves are built without an owner,
	 * so this map is the only link to their player.
	 */
	public TreeMap<Integer, LinkedList<Tank>> ownerTankBinds=new TreeMap<Integer, LinkedList<Tank>>();
	/**
	 * Holds "FireStage", "RoundStats" or "Inventory", as written by Export.
	 */
	public String state=null;
	/**
	 * Stays null unless the save was made during FireStage, the only state in which Export writes
	 * terrain.
	 */
	public int [] terrainStream=null;
	public int terrainType=0;
	public int skyType=0;
	public String savedData=null;
	
	private SavedGame() {}
	
	
	/**
	 * Reads tags one at a time and dispatches on each; every tag is followed by its fields in the
	 * order Export wrote them. It throws ClassNotFoundException when a saved weapon class cannot
	 * be loaded or is not a Weapon.
	 */
	public static SavedGame Import(String d) throws ClassNotFoundException
	{	
		Parser p=new Parser(d);
		p.Parse();
		String str=null;
		SavedGame ans=new SavedGame();
		ans.savedData=d;
		
		//skip the outer message header
		str=p.readString();
		while (str != null)
		{
			// The tag is read at the top of each pass; a null from the parser ends the loop.
			str=p.readString();
			if (str == null)
				break;
			if (str.equals("SAVE_VERSION"))
			{
				String version=p.readString();
				// A mismatch only shows a message box; parsing still goes on.
				if (!version.equals("v1.4.3"))
					MainProgram.MessageBox("Saved game is from an older version. Please do not use it as crashes will occur.");
			}
			else if (str.equals("SAVE_NUMROUNDS"))
				ans.numOfRounds=p.readInt();
			else if (str.equals("SAVE_ROUNDNO"))
				ans.currentRound=p.readInt();
			else if (str.equals("SAVE_GAMESTATE"))
				ans.state=p.readString();
			else if (str.equals("SAVE_PLAYERDATA"))
			{/*
				name	color	shield		money	weapon.getClass().getName()			ts			rs			inv.size		item			ai?*/
				int playerCount=p.readInt();
				ans.playersOrdered=new LinkedList<Player>();
				for (int i=0;i<playerCount;i++)
				{
					String name=p.readString();
					String colorClass=p.readString();
					int shield=p.readInt();
					int money=p.readInt();
					String weaponClass=p.readString();
					Statistics total=Statistics.ImportSerialized(p);
					Statistics round=Statistics.ImportSerialized(p);
					int invSize=p.readInt();
					Inventory<Item> inventory=new Inventory<Item>();
					for (int j=0;j<invSize;j++)
					{
						Item item=Item.ImportFromString(p.readString());
						inventory.Add(item);
					}
					int isAI=p.readInt();
					
					// The class is loaded without being initialized, then checked to be a Weapon
					// subtype before the unchecked cast below.
					Class<?> weaponType=Class.forName(weaponClass, false, SavedGame.class.getClassLoader());
					if (!Weapon.class.isAssignableFrom(weaponType))
						throw new ClassNotFoundException(weaponClass);
					
					// The color is looked up by the name Export took from color.getName().
					Player player=new Player(name, GLColor.getByName(colorClass));
					player.OverrideInventory(inventory);
					if (isAI == 1)
						player.AttachAIBrain(new EvyaAI(player, null));
					// The current weapon is taken from the restored inventory by its type, not
					// created anew.
					player.ImportParameters(money, total, round,(Weapon) inventory.GetType((Class<Item>) weaponType), shield);
					ans.playersOrdered.add(player);
				}
			}
			else if (str.equals("SAVE_TERRAINSTEAM"))
			{
				// Exactly TERRAIN_SIZE ints are read, whatever length the terrain had when saved.
				ans.terrainStream=new int[Constants.TERRAIN_SIZE];
				for (int i=0;i<ans.terrainStream.length;i++)
					ans.terrainStream[i]=p.readInt();
			}
			else if (str.equals("SAVE_SKYTYPE"))
				ans.skyType=p.readInt();
			else if (str.equals("SAVE_TERRAINTYPE"))
				ans.terrainType=p.readInt();
			else if (str.equals("SAVE_TANKDATA"))
			{
				//amount of tanks
				int tankCount=p.readInt();
				for (int i = 0; i < tankCount; i++)
				{
					int ownerIndex = 0;
					int force = 0;
					int power = 0;
					int rotation = 0;
					int turnsWithout = 0;
					String pos=null;
					boolean isIronDome = false;
					
					// The owner is the player's index in GetPlayers at save time; indexOf gives -1
					// for a tank whose owner was not in that list.
					ownerIndex = p.readInt();
					
					force = p.readInt();
					power = p.readInt();
					pos = p.readString();
					rotation = p.readInt();
					turnsWithout=p.readInt();
					
					//saves without the iron dome flag: step back and treat as a regular tank
					try
					{
						isIronDome = p.readBoolean();
					} catch (Exception e)
					{
						isIronDome = false;
						p.decreaseCounter();
					}
					
					Tank t;
					if (!isIronDome)
					{
						// The owner is left null here; the tank is tied to its player only through
						// ownerTankBinds.
						t = new Tank(null, new Position(pos), null);
					} else
					{
						t = new IronDomeTank(null, new Position(pos), null);
					}
					t.SetForce(force);
					t.SetRotation(rotation);
					t.SetPower(power);
					t.SetTurnsWithoutDamage(turnsWithout);
					
					// For example, owners read as 0, 1, 0 give {0: [first, third], 1: [second]},
					// each list in file order.
					if (!ans.ownerTankBinds.containsKey(ownerIndex))
						ans.ownerTankBinds.put(ownerIndex, new LinkedList<Tank>());
					
					ans.ownerTankBinds.get(ownerIndex).add(t);
				}
			}
			else if (str.equals("SAVE_PLAYERQUEUE"))
			{
				int size=p.readInt();
				List<Integer> queue=new LinkedList<Integer>();
				for (int i=0;i<size;i++)
					queue.add(p.readInt());
				ans.currentPlayerQueue=new int[queue.size()];
				int k=0;
				for (int index : queue)
					ans.currentPlayerQueue[k++]=index;
			}
			else
				Log.d("R", "Unknown savegame chunk: " + str);
		}
		
		return ans;
	}
	
	
	/**
	 * Saves the session to LorriLin/save/<gameName> on external storage, replacing any file of
	 * that name. It throws when the game loop is in a state other than fire, round stats,
	 * inventory or multiplayer wait.
	 */
	public static void Export(GameSession game, String gameName) throws Exception
	{
		File sdCard = Environment.getExternalStorageDirectory();
		File dir = new File (sdCard.getAbsolutePath() + 
				"/LorriLin/save");
		dir.mkdirs();
		File f = new File(dir, gameName);

		Vector<String> saveData=new Vector<String>();
		
		saveData.add(Message.createMessage("SAVE_VERSION", "v1.4.3"));
		saveData.add(Message.createMessage("SAVE_NUMROUNDS", (game.GetNumOfRounds()) + ""));
		saveData.add(Message.createMessage("SAVE_ROUNDNO", (game.GetCurrentRound()) + ""));
		
		Vector<String> playerData=new Vector<String>();
		// The count comes first so Import knows how many player records to read.
		playerData.add(game.GetPlayers().size() + "");
		for (int i = 0; i < game.GetPlayers().size(); i++)
		{
			Player p = game.GetPlayers().get(i);
			AI bot = p.GetAI();
			GLColor color = p.GetColor();
			String name = p.GetName();
			List<Item> inv = p.GetInventory();
			Statistics totalStats = p.GetTotalStats();
			Statistics roundStats = p.GetRoundStats();
			int shield = p.GetShieldEnergy();
			int money = p.GetMoney();
			Weapon weapon = p.GetCurrentWeapon();
			
			/*name	color	shield		money	weapon.getClass().getName()			ts			rs			inv.size		item			ai?*/
			String pl=Message.createMessage(name, color.getName(), shield + "", money + "", weapon.getClass().getName());
			pl=Message.createMessage(pl, totalStats.Serialize(), roundStats.Serialize());
			pl=Message.createMessage(pl, inv.size() + "");
			
			for (Item item : inv)
				pl=Message.createMessage(pl, item.ExportToString());
			
			// Only whether an AI is attached is stored, as "1" or "0".
			pl=Message.createMessage(pl, (bot!=null ? "1" : "0"));
				
			playerData.add(pl);
		}
		saveData.add(Message.createMessage("SAVE_PLAYERDATA", playerData));
		
		Vector<String> playerQueue=new Vector<String>();
		playerQueue.add(game.GetPlayerQueue().size()+"");
		for (int i=0;i<game.GetPlayerQueue().size();i++)
			playerQueue.add(game.GetPlayers().indexOf(game.GetPlayerQueue().get(i))+"");
		saveData.add(Message.createMessage("SAVE_PLAYERQUEUE", playerQueue));
		
		// Which chunks are written depends on the game loop's current state, not on the session.
		GameState state=MainProgram.gameLoop.getState();
		
		// Only this branch writes sky, terrain and tank chunks.
		if (state instanceof FireStage)
		{
			saveData.add(Message.createMessage("SAVE_GAMESTATE", "FireStage"));

			saveData.add(Message.createMessage("SAVE_SKYTYPE", game.GetWorld().getSkyType() + ""));
			saveData.add(Message.createMessage("SAVE_TERRAINTYPE", game.GetTerrain().getTerrainType() + ""));
			int [] terrainStream=game.GetTerrain().toIntArray();
			Vector<String> terrainStreamStr=new Vector<String>();
			for (int i=0;i<terrainStream.length;i++)
				terrainStreamStr.add(terrainStream[i]+"");
			saveData.add(Message.createMessage("SAVE_TERRAINSTEAM", terrainStreamStr));
			
			Vector<String> tankData = new Vector<String>();
			tankData.add(game.GetTanks().size() + "");
			for (Tank t : game.GetTanks())
			{
				// Rotation is rounded to whole degrees, so 44.6 is stored as 45.
				int rotationR = (int) Math.round(t.GetRotation().AsDegrees());
				// The last field is "true" or "false", which Import reads with readBoolean.
				tankData.add(Message.createMessage(game.GetPlayers().indexOf(t.GetOwner())+"", t.GetForce() + "", t.GetPower() + "", t.GetPosition().Serialize(), rotationR + "", t.GetTurnsWithoutDamage() + "", (t instanceof IronDomeTank) + ""));
			}
			saveData.add(Message.createMessage("SAVE_TANKDATA", tankData));
		}
		else if (state instanceof RoundStatsMenu)
		{
			saveData.add(Message.createMessage("SAVE_GAMESTATE", "RoundStats"));
		}
		else if (state instanceof InventoryMenu || state instanceof MultiplayerWaitMenu)
		{
			saveData.add(Message.createMessage("SAVE_GAMESTATE", "Inventory"));
		}
		else
		{
			throw new Exception("Cannot save game in this state!");
		}
		
		// The file is opened only now, so a refused save leaves one of the same name untouched.
		FileOutputStream outputStream = new FileOutputStream(f);
		// Everything goes inside one outer message whose header string Import reads first and
		// discards.
		outputStream.write(Message.createMessage("Nothing to see here...", saveData).getBytes());
		outputStream.close();
	}
}
