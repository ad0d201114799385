/*
 * Holds the round at a waiting screen until every human player has reported ready, then starts the
 * round and fades to FireStage. The local UI player counts as ready from the start. Each frame the
 * screen lists the names of players still outstanding and compares the ready count with the number
 * of players that have no AI. In a MultiplayerGame it takes at most one message per frame from the
 * game's listener: READY replaces that player's inventory and is relayed to all players, FIRE is
 * dropped, GOOD_BYE saves the game and removes the leaver, and anything else is pushed back.
 */
package lorrilin.game.gamestate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import java.nio.channels.SocketChannel;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL11;

import lorrilin.game.game.GameSession;
import lorrilin.game.game.MultiplayerGame;
import lorrilin.game.player.Player;
import lorrilin.game.rules.Inventory;
import lorrilin.game.rules.Item;
import lorrilin.system.R;
import lorrilin.system.engine.MainProgram;
import lorrilin.system.network.Listener;
import lorrilin.system.network.TCPConnection;
import lorrilin.system.network.TCPListener;
import lorrilin.system.network.UDTListener;
import lorrilin.system.network.msgParser.ParsedMessage;
import lorrilin.system.opengl.GLColor;
import lorrilin.system.opengl.GLImage;
import lorrilin.system.opengl.GLString;

public class MultiplayerWaitMenu implements GameState {

	private GameSession game;
	private GLImage dialog;
	private GLString waitingStr;
	private GLString waiting;
	/**
	 * finished and numFinished change together, both starting with the UI player: a player is
	 * added to the vector exactly when the count rises, so contains() stops a repeated READY from
	 * being counted twice.
	 */
	private Vector<Player> finished = new Vector<Player>();
	private int numFinished;
	
	private SoundButton soundButton;
	private MusicButton musicButton;

	public MultiplayerWaitMenu(GameSession game) 
	{
		this.game = game;
		numFinished = 1;
		finished.add(game.GetUIPlayer());
		dialog = new GLImage(0,new float[]{0.0f,0.0f},new float[]{0.8f,0.4f});
		dialog.setMaskColor(GLColor.GREY);
		waitingStr = new GLString(R.drawable.basefont,"Waiting for players...",new float[]{-0.7f,0.0f},0.07f);
		waitingStr.setColor(GLColor.DARKNOOB.asFloatArray());
		waiting = new GLString(R.drawable.basefont,"",new float[]{-0.7f,-0.25f},0.06f);
		final float asp = MainProgram.glSurfaceView.getAspectRatio();
		
		musicButton = new MusicButton(new float[]{-asp+0.1f,-0.9f},new float[]{0.1f,0.1f});
		soundButton = new SoundButton(new float[]{-asp+0.3f,-0.9f},new float[]{0.1f,0.1f});
	}

	@Override
	public boolean CheckBounds(float gl_x, float gl_y) {
		return false;
	}

	@Override
	public void gameFrame() 
	{
		// Rebuilt on every frame: with players A (the UI player), B and C, where only C is ready,
		// the text is "B"; if B and C are both waiting it is "B, C".
		String unFinished = new String();
		int printed=0;
		for(int i=0;i<game.GetPlayers().size();i++)
		{
			Player p = game.GetPlayers().get(i);
			if(!finished.contains(p)&&p != game.GetUIPlayer())
			{
				if (printed > 0)
				{
					unFinished += ( ", " );
				}
				printed++;
				unFinished += p.GetName();
			}
		}
		waiting.SetString(unFinished);
		// Players with an AI are left out of the total that numFinished must reach; for example, 4
		// players including 1 bot start the round once 3 are ready, the UI player included.
		int bots = 0;
		for(Player p : game.GetPlayers())
		{
			if(p.GetAI() != null)
			{
				bots++;
			}
		}
		
		if(numFinished == (game.GetPlayers().size()-bots))
		{
			game.StartRound();
			MainProgram.glSurfaceView.ClearListeners();
			MainProgram.gameLoop.ChangeState(new FadeOutFadeIn(this,new FireStage(game)));
		}
		
		else if(game instanceof MultiplayerGame)
		{
			// Only one message is taken per frame; the rest stay queued for later frames.
			Listener listener = ((MultiplayerGame) game).getListener();
			
			if(!listener.isQueueEmpty())
			{
				ParsedMessage pm = listener.getIncomingMessage();
				Log.d("R", "MSG IN Q: " + pm.getOriginalString());
				try
				{
					if(pm.testHeader("READY"))
					{
						// READY layout: argument 1 is read but not used, argument 2 is the player
						// index and argument 3 the item count, followed by that many serialized
						// items from argument 4 on; with a count of 2, the items are arguments 4
						// and 5.
						pm.argInt(1);
						int playerIdx = pm.argInt(2);
						int size = pm.argInt(3);
						Inventory<Item> inv = new Inventory<Item>();
						String serialized;
						Item item;
						Player p = game.GetPlayers().get(playerIdx);
						for(int i=0;i<size;i++)
						{
							serialized = pm.argStr(i+4);
							Log.d("R","serialized: " + serialized);
							item = Item.ImportFromString(serialized);
							inv.Add(item);
							// An item the player did not already hold is counted as a purchase in
							// that round's statistics.
							if(!p.GetInventory().contains(item))
							{
								p.GetRoundStats().AddPurchase();
							}
						}
						// The inventory is replaced and the message relayed to every player's
						// connection only the first time; a repeated READY from the same player is
						// logged and otherwise ignored.
						if(!finished.contains(p))
						{
							numFinished++;
							p.OverrideInventory(inv);
							finished.add(p);
							Log.d("R",p.GetName() + " is ready");
							for(Player x : game.GetPlayers())
							{
								x.getConnection().send(pm.getOriginalString());
							}
						}
						else
						{
							Log.d("R","GOT RETRANSMIT");
						}
					}
					else if(pm.testHeader("FIRE"))
					{
						// FIRE messages are dropped while waiting
					}
					else if(pm.testHeader("GOOD_BYE") && listener instanceof TCPListener)
					{
						// The game is exported before the leaver is removed, and the notice text
						// reports whether that export succeeded.
						String saved = " The game was saved for recovery as \"auto_disconnect\"";
						try
						{
							// Save the game for recovery before dropping the player
							game.ExportGame("auto_disconnect.mcs");
						}
						catch(Exception e){ saved = " The game could not be saved for recovery."; }
						
						// Over TCP the leaver is found by matching the message's socket channel
						// against each player's connection, skipping connections whose channel is
						// null.
						SocketChannel sc = (SocketChannel) pm.getAttachment();
						TCPConnection c;
						Player toRemove = null;
						for (Player p:game.GetPlayers())
						{
							c = (TCPConnection) p.getConnection();
							
							if(c.getSocketChannel()!=null && c.getSocketChannel().equals(sc))
							{
								toRemove = p;
								c.shutDown();
								break;
							}
						}
						
						
						
						MainProgram.MessageBox(toRemove.GetName() + " has left the game." + saved);
	
						((MultiplayerGame) game).disconnectPlayer(toRemove);
						return;
					}
					else if(pm.testHeader("GOOD_BYE") && listener instanceof UDTListener)
					{
						String saved = " The game was saved for recovery as \"auto_disconnect\"";
						try
						{
							// Save the game for recovery before dropping the player
							game.ExportGame("auto_disconnect.mcs");
						}
						catch(Exception e){ saved = " The game could not be saved for recovery."; }
						
						// Over UDT the message gives the leaver's player index in argument 1, and
						// removal waits until the user dismisses the notice.
						final int idx = pm.argInt(1);
						
						final Player p = game.GetPlayers().get(idx);
						
						MainProgram.MessageBoxStrict(p.GetName() + " has left the game." + saved, new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
	
								((MultiplayerGame) game).disconnectPlayer(p);
								
							}});
						
						
					}
					else
					{
						// Messages this screen does not handle go back into the listener's queue
						// rather than being lost.
						listener.pushBackMessage(pm);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}

	}

	@Override
	public void Draw(GL11 gl) {
		dialog.Draw(gl);
		waitingStr.Draw(gl);
		waiting.Draw(gl);
		musicButton.Draw(gl);
		soundButton.Draw(gl);

	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {

	}

	@Override
	public void onDestroy() {


	}
	
	@Override
	public void onBack() 
	{
		// Asks for confirmation first: only Yes shuts down a multiplayer game's listener and fades
		// to MainMenu, while No leaves the screen waiting.
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		            if(game instanceof MultiplayerGame)
		            {
		            	((MultiplayerGame)game).getListener().shutDown();
		            }
		            MainProgram.glSurfaceView.ClearListeners();
					MainProgram.gameLoop.ChangeState(new FadeOutFadeIn(MultiplayerWaitMenu.this,new MainMenu()));
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		            break;
		        }
		    }
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(MainProgram.currentActivity);
		builder.setMessage("Quit game?").setPositiveButton("Yes", dialogClickListener)
		    .setNegativeButton("No", dialogClickListener).show();
	}

}
