/*
 * Runs the host side of a multiplayer lobby. The constructor starts a TCP listener thread, creates
 * a UDP broadcaster and puts the host's own connection at index 0 of the connection list.
 * gameFrame drains the listener's message queue each frame to handle joins, colour changes and
 * departures, and advertises the room every 80th frame. Touch and button listeners only set the
 * changeColor and startGame flags, which gameFrame acts on in a later frame. Rows in playerList
 * are added in the same order as connections, so a connection's index is also its row index.
 */
package lorrilin.game.gamestate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.MotionEvent;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL11;

import lorrilin.game.game.MultiplayerGame;
import lorrilin.game.game.SavedGame;
import lorrilin.system.R;
import lorrilin.system.engine.MainProgram;
import lorrilin.system.engine.TouchListener;
import lorrilin.system.network.Connection;
import lorrilin.system.network.LocalConnection;
import lorrilin.system.network.TCPConnection;
import lorrilin.system.network.TCPListener;
import lorrilin.system.network.UDPBroadcaster;
import lorrilin.system.network.msgParser.Message;
import lorrilin.system.network.msgParser.ParsedMessage;
import lorrilin.system.opengl.GLButton;
import lorrilin.system.opengl.GLColor;
import lorrilin.system.opengl.GLImage;
import lorrilin.system.opengl.GLRButton;
import lorrilin.system.opengl.GLString;
import lorrilin.system.opengl.GLStringList;

public class HostGameMenu implements GameState 
{	
	private GLButton roundsL, roundsR, botsL, botsR;
	private GLRButton backButton;
	private GLRButton startButton;
	/**
	 * Kept between 1 and 15 by the wrapping round buttons.
	 */
	private int numOfRounds = 3;
	/**
	 * Kept between 0 and 4 by the wrapping bot buttons.
	 */
	private int numOfBots = 0;
	private GLString title, playersStr, numRoundsStr, numRounds, numBotsStr, numBots, pickColorStr, myIP;
	private Vector<GLButton> playerColors;
	private GLImage colorBorder, playerListBorder;
	private GLStringList playerList;
	
	private MusicButton musicButton;
	private SoundButton soundButton;
	
	private GLImage background;
	
	/**
	 * Set by a colour button touch; gameFrame sends the new colour to every connection and then
	 * clears it.
	 */
	private boolean changeColor;
	/**
	 * Set by the start button or the AI-replacement dialog; gameFrame starts the game on the next
	 * frame after it is set.
	 */
	private boolean startGame;
	
	private GLColor myColor;
	/**
	 * When non-null, round and bot settings are locked and only players named in the save may
	 * join.
	 */
	private SavedGame savedGame = null;
	
	/**
	 * Index 0 is always the host's own connection; clients follow in join order, and AI bots are
	 * appended only when a new game starts.
	 */
	private Vector<Connection> connections;
	/**
	 * Last id given to a client; the host is 0, so the first client gets 1.
	 */
	private int clientId = 0;
	
	private TCPListener listener = new TCPListener();
	private UDPBroadcaster broadcaster;
	/**
	 * Counts frames from 0 to 79 so the room is broadcast once every 80 frames.
	 */
	private int broadcastTimer = 0;
	private Thread listenerThread = new Thread(listener);
	private TCPConnection myConnection;

	public HostGameMenu()
	{
		// The listener thread starts before anything else, so joins can queue up while the screen
		// is still being built.
		listenerThread.start();
		changeColor = false;
		startGame = false;
		connections = new Vector<Connection>();
		@SuppressWarnings("deprecation")
		float asp = MainProgram.glSurfaceView.getAspectRatio();
		
		try 
		{
			// If this throws, broadcaster stays null, and every later use checks for null first.
			broadcaster = new UDPBroadcaster();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The host's own entry has no socket channel; loops that compare channels skip it for that
		// reason.
		myConnection = new TCPConnection(null);
		myConnection.setId(0); 
		myConnection.setName(MainProgram.currentActivity.getPreferences(0).getString("NAME", "Player")); 
		connections.add(myConnection);
		
		backButton = new GLRButton(new float[]{asp-0.27f, -0.65f}, new float[]{0.25f, 0.1f}, "Back", 0.06f, GLColor.RED,
				new GLRButton.RButtonListener()
				{
					public void event()
					{
						// Same shutdown sequence as onBack: stop the listener thread and sockets,
						// stop broadcasting, drop touch listeners, then slide back to MultiMenu.
						listenerThread.interrupt();
						listener.shutDown();
						if (broadcaster != null) broadcaster.shutDown();
						MainProgram.glSurfaceView.ClearListeners();
						MainProgram.gameLoop.ChangeState(new SlideTransition(HostGameMenu.this, new MultiMenu(), false));
						Log.d("R", "Listener Down");
					}
			});
		
		startButton = new GLRButton(new float[]{-0.90f, -0.65f}, new float[]{0.4f, 0.1f}, "Start Game", 0.06f, GLColor.ORANGE,
				new GLRButton.RButtonListener()
				{
					public void event()
					{
						// The host counts as one connection, so at least one client must have
						// joined.
						if (connections.size() < 2)
						{
							MainProgram.MessageBox("Need at least 2 players!");
						} else if (savedGame != null && !isSavedGameReadyToStart())
						{
							// Saved players who have not joined are played by the AI, but only if
							// the host agrees.
							new AlertDialog.Builder(MainProgram.currentActivity)
							.setMessage("Some human slots are empty. Replace them with AI?")
							.setPositiveButton("Yes", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									startGame = true;
								}
							})
							.setNegativeButton("No", null).show();
						} else
						{
							startGame = true;
						}
					}
			});
		
		title = new GLString(R.drawable.basefont, "Host A Game", new float[]{-0.4f, 0.9f}, 0.08f);
		playerList = new GLStringList(R.drawable.basefont, new float[]{-0.7f, 0.2f}, new float[]{0.53f, 0.4f}, 0.06f);
		playerListBorder = new GLImage(R.drawable.dialog1, new float[]{-0.7f, 0.2f}, new float[]{0.60f, 0.48f});
		playersStr = new GLString(R.drawable.basefont, "Online Players", new float[]{-1.2f, 0.65f}, 0.06f); 
		playersStr.setColor(GLColor.RED.asFloatArray());

		makeColorChooser();
		
		playerList.addElement(myConnection.getName());
		GLImage my_icon = new GLImage(R.drawable.circle, new float[]{0,0}, new float[]{1,1});
		my_icon.setMaskColor(GLColor.GREEN);
		// The host starts with the first colour in GLColor.ALL, which is also the first button in
		// the colour grid.
		myColor = GLColor.ALL.get(0);
		playerList.getCoreElement(0).setColor(myColor.asFloatArray());
		playerList.setIsSelectible(false);
		
		myConnection.setColor(myColor); 
		
		roundsL = new GLButton(R.drawable.left, new float[]{-0.7f, -0.4f}, 
		new float[]{0.06f, 0.06f}, new TouchListener()
		{
			public void onTouchEvent(MotionEvent e) 
			{
				if (e.getAction() == MotionEvent.ACTION_UP)
				{
					if (savedGame != null)
					{
						MainProgram.MessageBox("Cannot edit anything while hosting a saved game.");
					} else
					{
						numOfRounds--;
						// Decreasing from 1 wraps to 15, and increasing from 15 wraps to 1.
						if (numOfRounds < 1) numOfRounds = 15;
						numRounds.SetString(""+numOfRounds);
					}
				}
			}
		});
		
		roundsR = new GLButton(R.drawable.right, new float[]{-0.3f, -0.4f}, 
		new float[]{0.06f, 0.06f}, new TouchListener()
		{
			public void onTouchEvent(MotionEvent e) 
			{
				if (e.getAction() == MotionEvent.ACTION_UP)
				{
					if (savedGame != null)
					{
						MainProgram.MessageBox("Cannot edit anything while hosting a saved game.");
					} else
					{
						numOfRounds++;
						if (numOfRounds > 15) numOfRounds = 1;
						numRounds.SetString(""+numOfRounds);
					}
				}
			}
		});
		
		botsL = new GLButton(R.drawable.left, new float[]{0.4f, -0.4f}, 
		new float[]{0.06f, 0.06f}, new TouchListener()
		{
			public void onTouchEvent(MotionEvent e) 
			{
				if (e.getAction() == MotionEvent.ACTION_UP)
				{
					if (savedGame != null)
					{
						MainProgram.MessageBox("Cannot edit anything while hosting a saved game.");
					} else
					{
						// Decreasing from 0 wraps to 4, and increasing from 4 wraps to 0.
						numOfBots--;
						if (numOfBots < 0) numOfBots = 4;
						numBots.SetString(""+numOfBots);
					}
				}
			}
		});
		
		botsR = new GLButton(R.drawable.right, new float[]{0.8f, -0.4f}, 
		new float[]{0.06f, 0.06f}, new TouchListener()
		{
			public void onTouchEvent(MotionEvent e) 
			{
				if (e.getAction() == MotionEvent.ACTION_UP)
				{
					if (savedGame != null)
					{
						MainProgram.MessageBox("Cannot edit anything while hosting a saved game.");
					} else
					{
					
						numOfBots++;
						if (numOfBots > 4) numOfBots = 0;
						numBots.SetString(""+numOfBots);
					}
				}
			}
		});
		
		numRoundsStr = new GLString(R.drawable.basefont, "Rounds:", new float[]{-1.25f, -0.4f}, 0.07f);
		numRounds 	 = new GLString(R.drawable.basefont, ""+numOfRounds, new float[]{-0.5f, -0.4f}, 0.10f);
		numBotsStr   = new GLString(R.drawable.basefont, "Bots:", new float[]{0.0f, -0.4f}, 0.07f);
		numBots 	 = new GLString(R.drawable.basefont, ""+numOfBots, new float[]{0.6f, -0.4f}, 0.10f);
		
		background 	 = new GLImage(R.drawable.gridbg, new float[]{0, 0}, new float[]{asp, 1f});
		myIP 		 = new GLString(R.drawable.basefont, "IP:"+TCPConnection.getLocalIpAddress(), new float[]{asp - 1f, 0.65f}, 0.05f);
		
		myIP.setColor(GLColor.GREY.asFloatArray());
		
		musicButton = new MusicButton(new float[]{-asp+0.10f, -0.90f}, new float[]{0.1f, 0.1f});
		soundButton = new SoundButton(new float[]{-asp+0.30f, -0.90f}, new float[]{0.1f, 0.1f});
		
	}
	
	public void setSavedGame(SavedGame sg)
	{
		this.savedGame = sg;
	}

	public boolean CheckBounds(float gl_x, float gl_y) 
	{
		return false;
	}
	
	/**
	 * Clones GLColor.ALL, removes every colour already held by a connection, and picks a random
	 * remaining one. For example, with 16 colours and 3 taken, the index is drawn from 0 to 12.
	 */
	public GLColor allocateColor()
	{
		@SuppressWarnings("unchecked")
		Vector<GLColor> colors_copy = (Vector<GLColor>) GLColor.ALL.clone();
		for (Connection c : connections)
		{
			GLColor color = c.getColor();
			colors_copy.remove(color);
		}
		return colors_copy.get((int)(Math.random()*colors_copy.size()));
	}

	public void gameFrame() 
	{
		// Each queued message is handled on its own; an exception is printed and processing moves
		// on to the next message.
		while (!listener.isQueueEmpty())
		{
			ParsedMessage pm = listener.getIncomingMessage();
			try
			{

				if (pm.testHeader("REQUEST_JOIN")) // player requests to join
				{
					SocketChannel sc = ((SocketChannel)pm.getAttachment());
					TCPConnection newConnection = new TCPConnection(sc);
					String name = pm.argStr(1);
					
					// Names are compared against every connection, including the host. A duplicate
					// is refused with GTFO, and the return leaves the rest of the queue, the
					// broadcast and any start for the next frame.
					for (Connection each : connections)
					{
						if (each.getName().equals(name))
						{
							String ans = Message.createMessage("GTFO", "0", "A player with this name is already in the room");
							newConnection.send(ans);
							return;
						}
					}
					
					
					if (savedGame != null)
					{
						if (!canPlayerJoinSavedGame(name))
						{
							String ans = Message.createMessage("GTFO", "0", "The room hosts a saved game, and your name is not in it.");
							newConnection.send(ans);
							return;
						}
					}
					
					// The channel is registered with the listener only after both checks pass, so
					// refused players never have their later messages read.
					listener.registerSocketChannel(sc);
					connections.add(newConnection);
					
					clientId++;
					newConnection.setId(clientId);
					newConnection.setName(name);
					
					GLColor color = allocateColor();
					newConnection.setColor(color); 
					
					playerList.addElement(name);
					playerList.getCoreElement(playerList.size()-1).setColor(newConnection.getColor().asFloatArray());
					
					//-----------------acknowledge-------
					Vector<String> info = new Vector<String>();
					
					info.add(""+clientId);
					info.add(newConnection.getColor().getName());
					info.add(""+(connections.size()-1));
					for (int i = 0; i < connections.size(); i++)
					{
						if (i == 0)
						{
							info.add(myConnection.getName());
							info.add(myConnection.getColor().getName());
							info.add(""+myConnection.getId());
							// The host's address comes from the listener's Wi-Fi address, while
							// each client's address is converted from its socket's raw address
							// bytes.
							info.add(""+TCPListener.getWifiAddressInt());
						} else
						{
							TCPConnection c = (TCPConnection) connections.get(i);
							// The joining player is skipped so that it gets only the other
							// players' records.
							if (c == newConnection) continue;
							info.add(c.getName());
							info.add(c.getColor().getName());
							info.add(""+c.getId());
							info.add(""+TCPListener.WifiAddressByteToInt(
									c.getSocketChannel().socket().getInetAddress().getAddress()));
						}
					}
					info.add("17");
					String toSend = Message.createMessage("JOIN_RESPONSE", info);
					newConnection.send(toSend);
				} else if (pm.testHeader("UPDATE_COLOR")) // player changed color
				{
					int playerId = pm.argInt(1);
					GLColor color = GLColor.getByName(pm.argStr(2));
					//the player has changed a color to 'color' like RED
					for (int i = 0; i < connections.size(); i++)
					{
						Connection c = connections.get(i);
						if (c.getId() == playerId)
						{
							c.setColor(color);
							playerList.getCoreElement(i).setColor(color.asFloatArray());
						}
					}
				} else if (pm.testHeader("GOOD_BYE"))
				{
					SocketChannel sc = (SocketChannel)pm.getAttachment();
					Connection toRemove = null;
					int i = 0;
					// Host index 0 has no channel and is skipped. The index where the loop stops
					// is also the matching playerList row, which is removed along with the
					// connection.
					for (i = 0; i < connections.size(); i++)
					{
						Connection c = connections.get(i);
						TCPConnection tcp = (TCPConnection) c;
						if (tcp.getSocketChannel() == null) continue;
						if (tcp.getSocketChannel().equals(sc))
						{
							toRemove = tcp;
							break;
						}
					}
					connections.remove(toRemove);
					playerList.removeElement(i);
				} else
				{
					// Messages with any other header are returned to the listener's queue.
					listener.pushBackMessage(pm);
				}
			} catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		broadcastTimer = (broadcastTimer + 1) % 80;
		if (broadcastTimer == 0 && broadcaster != null)
		{
			broadcaster.sendBroadcast(Message.createMessage("BROADCASTGAME", 
				MainProgram.currentActivity.getPreferences(0).getString("NAME", "Player"), "17"));
		}
		if (changeColor)
		{
			for (Connection c : connections)
			{
				// The host always announces itself as id "0".
				c.send(Message.createMessage("UPDATE_COLOR", "0", myColor.getName()));
			}
			changeColor = false;
		}
		{ //start game
			if (startGame)
			{
				if (savedGame == null)
				{
					// A seed from 0 to 9998 goes to every client in STARTGAME, together with the
					// round and bot counts.
					int seed = (int)(Math.random() * 9999);
					for (Connection c : connections)
					{
						c.send(Message.createMessage(
							"STARTGAME", 
							""+numOfRounds,
							""+numOfBots,
							""+seed));
					}
					
					// Bots are added only after STARTGAME has been sent. They get ids from 1000
					// upward, names starting at "AI 1", and colours not used by any connection,
					// including bots added earlier in this loop.
					for (int i = 0; i < numOfBots; i++)
					{
						LocalConnection bot = new LocalConnection();
						bot.setId(1000+i);
						bot.setIsAI(true);
						
						bot.setName("AI " + (i+1));
						bot.setColor(pickUniqueColor(connections));
						connections.add(bot);
					}
					
					MainProgram.glSurfaceView.ClearListeners();
					
					MultiplayerGame mpg = new MultiplayerGame(connections, numOfRounds, seed, 0, listener);
					mpg.StartRound();
					MainProgram.gameLoop.ChangeState(
							new FadeOutFadeIn(this, new FireStage(mpg)));
				} else
				{
					StartSavedMultiplayerGame();
				}
				
			}
		}
	}
	
	/**
	 * Walks GLColor.ALL2 in order and returns the first colour that no connection holds, compared
	 * by reference; it returns null if all are taken.
	 */
	public GLColor pickUniqueColor(Vector<Connection> connections)
	{
		for (int i = 0; i < GLColor.ALL2.size(); i++)
		{
			GLColor ci = GLColor.ALL2.get(i);
			boolean taken = false;
			for (int j = 0; j < connections.size(); j++)
			{
				GLColor cj = connections.get(j).getColor();
				if (ci == cj)
				{
					taken = true;
					break;
				}
			}
			
			if (!taken)
			{
				return ci;
			}
		}
		
		return null;
	}
	
	/**
	 * Checks if the player is in the saved game.
	 */
	private boolean canPlayerJoinSavedGame(String playerName)
	{
		boolean found = false;
		// The loop does not stop at the first match; it reports whether any saved player has
		// exactly this name.
		for (int i = 0; i < savedGame.playersOrdered.size(); i++)
		{
			if (savedGame.playersOrdered.get(i).GetName().equals(playerName))
			{
				found = true;
			}
		}
		return found;
	}
	
	private void makeColorChooser()
	{
		pickColorStr = new GLString(R.drawable.basefont, "Pick a Color:", new float[]{0.06f, 0.4f}, 0.06f);
		colorBorder = new GLImage(R.drawable.dialog1, new float[]{0.4f, 0.05f}, new float[]{0.4f, 0.30f});
		playerColors = new Vector<GLButton>();
		// The divisor is the number of colours divided by 4. With 16 colours it is 4, so the
		// buttons sit about 0.176 apart horizontally and 0.125 apart vertically.
		float adv_x = 0.705f / (GLColor.ALL.size()/4);
		float adv_y = -0.498f / (GLColor.ALL.size()/4);
		
		// 4x4 grid of color buttons
		for (int i = 0; i < 4; i++)
		{
			for (int j = 0; j < 4; j++)
			{
				final int x = i;final int y = j;
				GLButton color = new GLButton(0, 
				new float[]{-0.04f+(i+1)*adv_x, 0.36f+(j+1)*adv_y}, 
				new float[]{adv_x/2, -adv_y/2}, new TouchListener()
				{
					public void onTouchEvent(MotionEvent e) 
					{
						if (e.getAction() == MotionEvent.ACTION_UP)
						{
							synchronized(myColor)
							{
								GLColor c;
								// The touched button uses the same index, x*4+y, that set its mask
								// colour below. The touch is ignored if any connection, the host
								// included, already holds that colour.
								c = GLColor.ALL.get(x * 4 + y);
								for (int i = 0; i < connections.size(); i++)
								{
									if (connections.get(i).getColor() == c)
									{
										return;
									}
								}
								
								myColor = GLColor.ALL.get(x * 4 + y);
								playerList.getCoreElement(0).setColor(myColor.asFloatArray());
								changeColor = true;
								myConnection.setColor(myColor);
							}
						}
					}
				});
				
				color.getImage().setMaskColor(GLColor.ALL.get(i * 4 + j));
				playerColors.add(color);
			}
		}
	}
	
	public void StartSavedMultiplayerGame()
	{
		startGame = false;
		// The saved game's data is sent to every client in chunks before the host switches
		// screens.
		int seed = (int)(Math.random() * 9999);
		List<String> save_chunks = new LinkedList<String>();
		int i = 0;
		// Cuts savedData into 768-character pieces and replaces null characters in each piece with
		// character 2. For example, 1000 characters give two pieces, 0 to 768 and 768 to 1000, and
		// the loop stops at i=2 because 1000 is less than 1536.
		while (savedGame.savedData.length() >= i * 768)
		{
			save_chunks.add(savedGame.savedData.substring(
					i * 768, 
					Math.min((i + 1) * 768, savedGame.savedData.length())).replace('\0','\2'));
			i++;
		}
		for (Connection c : connections)
		{
			// The header announces the seed, "false" and the chunk count, so clients know how many
			// SAVED_CHUNK messages will follow.
			c.send(Message.createMessage("STARTSAVEDGAME", ""+seed, "false", ""+save_chunks.size()));
		}
		
		// Chunks go out in order, and each chunk is sent to every connection before the next one.
		for (i = 0; i < save_chunks.size(); i++)
		{
			for (Connection c : connections)
			{
				c.send(Message.createMessage("SAVED_CHUNK", save_chunks.get(i)));
			}
		}
		
		MainProgram.glSurfaceView.ClearListeners();
		
		MultiplayerGame mpg = new MultiplayerGame(connections, seed, listener, myConnection.getName(), savedGame);
		// "FireStage" resumes in FireStage, "RoundStats" in RoundStatsMenu. Any other state opens
		// InventoryMenu.
		if (savedGame.state.equals("FireStage"))
		{
			MainProgram.gameLoop.ChangeState(
					new FadeOutFadeIn(this, new FireStage(mpg)));
		} else if (savedGame.state.equals("RoundStats"))
		{
			MainProgram.gameLoop.ChangeState(
					new FadeOutFadeIn(this, new RoundStatsMenu(mpg)));
		} else
		{
			MainProgram.gameLoop.ChangeState(
					new FadeOutFadeIn(this, new InventoryMenu(mpg)));	
		}
	}
	
	public void Draw(GL11 gl) 
	{
		// Drawn first so every other element appears on top of the background.
		background.Draw(gl);
		title.Draw(gl);
		playerListBorder.Draw(gl);
		playerList.Draw(gl);
		playersStr.Draw(gl);
		backButton.Draw(gl);
		startButton.Draw(gl);
		pickColorStr.Draw(gl);
		colorBorder.Draw(gl);
		for (GLButton b : playerColors)
		{
			b.Draw(gl);
		}
		roundsL.Draw(gl);
		roundsR.Draw(gl);
		botsL.Draw(gl);
		botsR.Draw(gl);
		numRoundsStr.Draw(gl);
		numRounds.Draw(gl);
		numBotsStr.Draw(gl);
		numBots.Draw(gl);
		myIP.Draw(gl);
		
		musicButton.Draw(gl);
		soundButton.Draw(gl);
	}
	
	boolean isSavedGameReadyToStart()
	{
		// Ready only when the number of connections, the host included, equals the number of
		// players in the save.
		return savedGame.playersOrdered.size() == connections.size();
	}

	public void onPause() 
	{
	}

	public void onResume() 
	{
	}

	/**
	 * Releases the sockets only; unlike onBack, it does not interrupt the listener thread or
	 * change state.
	 */
	public void onDestroy() 
	{
		listener.shutDown();
		if (broadcaster != null) broadcaster.shutDown();
	}

	/**
	 * Mirrors the Back button: the listener thread and broadcaster are stopped before the state
	 * changes, so no sockets stay open after leaving the lobby.
	 */
	public void onBack() 
	{
		listenerThread.interrupt();
		listener.shutDown();
		if (broadcaster != null) broadcaster.shutDown();
		MainProgram.glSurfaceView.ClearListeners();
		MainProgram.gameLoop.ChangeState(new SlideTransition(this, new MultiMenu(), false));
		Log.d("R", "Listener Down");
	}
	
}
