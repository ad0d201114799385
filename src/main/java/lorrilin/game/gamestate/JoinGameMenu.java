package lorrilin.game.gamestate;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;
import android.view.MotionEvent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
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
import lorrilin.system.network.msgParser.Message;
import lorrilin.system.network.msgParser.ParsedMessage;
import lorrilin.system.opengl.GLButton;
import lorrilin.system.opengl.GLColor;
import lorrilin.system.opengl.GLImage;
import lorrilin.system.opengl.GLRButton;
import lorrilin.system.opengl.GLString;
import lorrilin.system.opengl.GLStringList;

/**
 * This screen implements the U.I. functionality of the Join Game Menu.
 */
public class JoinGameMenu implements GameState {
	static int test = 0;
	/**
	 * The background image
	 */
	private GLImage background;
	/**
	 * The title string
	 */
	private GLString title;
	/**
	 * The player names string list
	 */
	private GLStringList playerList;
	/**
	 * Back button
	 */
	private GLRButton backButton;
	/**
	 * Player pick color
	 */
	private Vector<GLButton> playerColors;
	/**
	 * Selected player color
	 */
	private GLColor myColor;
	/**
	 * Change color message flag
	 */
	private boolean changeColor;
	/**
	 * Connected flag
	 */
	private boolean connected;
	/**
	 * Border for the colors
	 */
	private GLImage colorBorder;
	/**
	 * Pick color string
	 */
	private GLString pickColorStr;
	/**
	 * Players online string
	 */
	private GLString playersStr;
	/**
	 * Border for the players list
	 */
	private GLImage playerListBorder;
	/**
	 * List of connections
	 */
	private Vector<Connection> connections;
	/**
	 * TCP Listener
	 */
	private TCPListener listener;
	/**
	 * My Connection
	 */
	private TCPConnection myConnection;
	/**
	 * My client id
	 */
	private int myClientId;
	/**
	 * IP address of host
	 */
	private InetAddress gameAddr;
	/**
	 * Music on/off button
	 */
	private MusicButton musicButton;
	/**
	 * Sound on/off button
	 */
	private SoundButton soundButton;
	
	
	/**
	 * Creates the game room for joining the game hosted at the given address.
	 * @param address IP address of the host
	 */
	public JoinGameMenu(InetAddress address){
		float asp = MainProgram.glSurfaceView.getAspectRatio();
		listener = new TCPListener();
		listenerThread = new Thread(listener);
		listenerThread.start();
		//add ourselves as a connection to start with
		connections = new Vector<Connection>();
		changeColor = false;
		connected = false;
		myConnection = new TCPConnection(null);
		myConnection.setId(0);
		myConnection.setName(MainProgram.currentActivity.getPreferences(Activity.MODE_PRIVATE).getString("NAME", "Player"));
		myConnection.setColor(GLColor.RED);
		connections.add(myConnection);
		gameAddr = address;
		title = new GLString(R.drawable.basefont,"Game Room",new float[]{-.4f,.9f},.08f);
		playerList = new GLStringList(R.drawable.basefont, new float[]{-0.7f,.2f}, new float[]{.53f,.4f}, .06f);
		playerListBorder = new GLImage(R.drawable.dialog1,new float[]{-.7f,.2f},new float[]{.6f,.48f});
		playersStr = new GLString(R.drawable.basefont,"Online Players",new float[]{-1.2f,.65f},.06f);
		playersStr.setColor(GLColor.RED.asFloatArray());
		//Back button
		backButton = new GLRButton(new float[]{asp-.27f,-.65f},new float[]{.25f,.1f},"Back",.06f,GLColor.RED,new GLRButton.RButtonListener() {
			@Override
			public void event() {
				listenerThread.interrupt();
				listener.shutDown();
				MainProgram.glSurfaceView.ClearListeners();
				MainProgram.gameLoop.ChangeState(new SlideTransition(JoinGameMenu.this, new MultiMenu(), false));
				Log.d("R", "Listener Down");
			}
		});
		makeColorChooser();
		background = new GLImage(R.drawable.gridbg,new float[]{0,0},new float[]{asp,1});
		musicButton = new MusicButton(new float[]{0.1f-asp,-0.9f}, new float[]{0.1f,0.1f});
		soundButton = new SoundButton(new float[]{0.3f-asp,-0.9f}, new float[]{0.1f,0.1f});
	}

	private Thread listenerThread;
	
	/**
	 * Not bounded anywhere.
	 */
	@Override
	public boolean CheckBounds(float gl_x, float gl_y) {
		return false;
	}

	@Override
	public void gameFrame() {
		if(!connected) {
			connected = true;
			//create our sockets
			SocketChannel sc = null;
			try {
				//connecting to host
				sc = SocketChannel.open();
				sc.socket().connect(new InetSocketAddress(gameAddr,8001),1000);
				sc.configureBlocking(false);

				//create connection to host and register SC to listener so that we receive game data
				TCPConnection c = new TCPConnection(sc);
				Log.d("R", "host is "+c.toString());
				listener.registerSocketChannel(sc);
				connections.add(c);
				Log.d("R", "Client connected to server");

				// introduce ourselves to host
				c.send(Message.createMessage("REQUEST_JOIN",myConnection.getName()));
				return;

			} catch (Exception e) {
				Log.d("R", "Failed to connect to server");
				if(sc != null)
					try { sc.close(); } catch (IOException e1) {}
				MainProgram.MessageBoxStrict("Failed to connect",new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onBack();						
					}
				});
			}
		}
		//send messages if we have them buffer
		if(changeColor && connected) {
			for(Connection c:connections) {
				c.send(Message.createMessage("UPDATE_COLOR",""+myClientId,myColor.getName()));
			}
			changeColor =false;
		}
		
		//handle one incoming message per frame
		if(!listener.isQueueEmpty()) {
			ParsedMessage pm = listener.getIncomingMessage();
			Log.d("R","MSG IN Q: "+pm.getOriginalString());
			try {
				if(pm.testHeader("JOIN_RESPONSE")) {
					//start to pull arguments
					myClientId = pm.argInt(1); // get the new id for our connection
					myConnection.setId(myClientId); //bind clientID with connection
					String myColorName = pm.argStr(2); //get the color host picked for us;
					this.myColor = GLColor.getByName(myColorName); 
					myConnection.setColor(this.myColor);
					int vSize = pm.argInt(3); //size of vector of clients
					for(int i = 0;i<vSize*4;i+=4) {
						//the four correspond to name,color, clientID, clientIP for each
						String name = pm.argStr(i+4); 
						String color = pm.argStr(i+5);
						int clientId = pm.argInt(i+6);
						int clientIP = pm.argInt(i+7);
						playerList.addElement(name);
						playerList.getCoreElement(playerList.size()-1).setColor(GLColor.getByName(color).asFloatArray());
						if(i==0) {
							//assuming host is first connection:
							//there are only 2 connections at this point and the host's values
							//are not set yet so set them here
							TCPConnection host = (TCPConnection) connections.get(1); //host is at index 1, we are at 0
							Log.d("R", "host2 is "+host.toString());
							host.setId(clientId);
							host.setName(name);
							host.setColor(GLColor.getByName(color));
						}else {
							//determine ip address, connect to it create socket and add it
							SocketChannel sc = SocketChannel.open();
							try{
								sc.socket().connect(new InetSocketAddress(InetAddress.getByAddress(TCPListener.WifiAddressIntToByte(clientIP)),8001),1000);
							} catch (IOException e) {
								//without this peer the game cannot be played, so we leave as on a version mismatch
								sc.close();
								MainProgram.MessageBox("Failed to connect");
								onBack();
								return;
							}
							sc.configureBlocking(false);
							TCPConnection c = new TCPConnection(sc);
							c.setColor(GLColor.getByName(color));
							c.setId(clientId);
							c.setName(name);
							//now bind it and tell that peer we are here
							listener.registerSocketChannel(sc);
							connections.add(c);
							String myName = MainProgram.currentActivity.getPreferences(Activity.MODE_PRIVATE).getString("NAME", "Player");
							c.send(Message.createMessage("PEER_UP",""+myClientId,myName,myColorName));
						}
					}
					//check version message (defaults to 5 if not found)
					int netCodeVersion;
					if(pm.getSize() > (vSize*4+4))
						netCodeVersion = pm.argInt(vSize*4+4);
					else
						netCodeVersion = 5;
					if(netCodeVersion != 17) {
						MainProgram.MessageBox("Game versions incompatible.");
						onBack();
						return;
					} else {
						//if we made it here we have everything good to go
						//host will call peer_up on us so we can patiently wait here
						connections.add(connections.remove(0)); //move ourselves to the bottom of the list
						playerList.addElement(myConnection.getName());
						playerList.getCoreElement(playerList.size()-1).setColor(this.myColor.asFloatArray());
						
					}
				}else if(pm.testHeader("GTFO")) {
					String reason = pm.argStr(2);
					MainProgram.MessageBoxStrict("You were kicked from the game: "+reason,new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onBack();
						}
					});
				}else if(pm.testHeader("PEER_UP")) {
					//this is someone else connecting let's get their info
					SocketChannel sc = (SocketChannel) pm.getAttachment();
					int hisClientId = pm.argInt(1);
					String hisName = pm.argStr(2);
					String hisColor = pm.argStr(3);
					//register connection
					TCPConnection con = new TCPConnection(sc);
					listener.registerSocketChannel(sc);
					con.setColor(GLColor.getByName(hisColor));
					con.setId(hisClientId);
					con.setName(hisName);
					//add to players list
					playerList.addElement(hisName);
					playerList.getCoreElement(playerList.size()-1).setColor(GLColor.getByName(hisColor).asFloatArray());
					//add to our connection list
					connections.add(con);
				}else if(pm.testHeader("STARTGAME")) {
					//initialize multiplayer game
					int numOfRounds = pm.argInt(1);
					int numOfBots = pm.argInt(2);
					int seed = pm.argInt(3);
					//add bots to connections
					for(int i = 0;i<numOfBots;i++) {
						GLColor botColor = pickUniqueColor(connections);
						if(botColor == null)
							break; //every color is already taken
						LocalConnection bot = new LocalConnection();
						bot.setId(1000+i);
						bot.setIsAI(true);
						bot.setName("AI "+(i+1));
						bot.setColor(botColor);
						connections.add(bot);
					}
					MultiplayerGame mpg = new MultiplayerGame(connections,numOfRounds,seed,myClientId,listener);
					mpg.StartRound();
					MainProgram.gameLoop.ChangeState(new FadeOutFadeIn(this, new FireStage(mpg)));
					return;
				}else if(pm.testHeader("STARTSAVEDGAME")) {
					//start a saved multiplayer game
					seed = pm.argInt(1);
					numChunks = pm.argInt(3);
				} else if(pm.testHeader("SAVED_CHUNK")) {
					pm.remove(0);
					String chunk = pm.toString().replace('\2', '\0');
					saveData+=chunk;
					numChunks--;
					if(numChunks==0) {
						//all chunks received. start saved game
						StartSavedMultiplayerGame(seed,saveData);
					}
				} else if(pm.testHeader("UPDATE_COLOR")) {
					//someone changed color
					int playerId = pm.argInt(1);
					String colorName = pm.argStr(2);
					GLColor color = GLColor.getByName(colorName);
					for(int i = 0;i<connections.size();i++) {
						Connection c = connections.get(i);
						if(c.getId()==playerId) {
							c.setColor(color);
							//also update on list
							playerList.getCoreElement(i).setColor(color.asFloatArray());
						}
						Log.d("R", "My clientId: "+myClientId+" who changed: "+playerId);
					}
				}else if(pm.testHeader("GOOD_BYE")){
					//somebody left the game so lets find him and take him out
					SocketChannel sc = (SocketChannel) pm.getAttachment();
					Connection toRemove = null;int i;
					for( i = 0;i<connections.size();i++) {
						Connection c = connections.get(i);
						TCPConnection tcp = (TCPConnection) c;
						if(tcp.getSocketChannel() != null)
							if(tcp.getSocketChannel().equals(sc)) {
								toRemove = tcp;
								break;
							}
					}
					if(i==0) {
						listener.shutDown();
						MainProgram.MessageBoxStrict("Host has cancelled the game",new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {																
								MainProgram.gameLoop.ChangeState(new SlideTransition(JoinGameMenu.this,new MultiMenu(),false));
							}
						});
						return;
					}
					connections.remove(toRemove);
					playerList.removeElement(i);
				} else {
					listener.pushBackMessage(pm);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}

		}
	}
	/**
	 * Saved Number of chunks and seed when a savedmultiplayer game is being started
	 */
	private int numChunks,seed;
	/**
	 * Initialize and start a saved multiplayer game with the given seed and saveData
	 * @param seed Seed
	 * @param saveData Saved data for the MultiplayerGame
	 * @throws ClassNotFoundException
	 */
	private void StartSavedMultiplayerGame(int seed, String saveData) throws ClassNotFoundException {
		SavedGame savedData = SavedGame.Import(saveData);
		MainProgram.glSurfaceView.ClearListeners();
		MultiplayerGame mpg = new MultiplayerGame(connections, seed, listener, myConnection.getName(), savedData);
		
		if(savedData.state.equals("FireStage"))
			MainProgram.gameLoop.ChangeState(new FadeOutFadeIn(this, new FireStage(mpg)));
		else if(savedData.state.equals("RoundStats"))
			MainProgram.gameLoop.ChangeState(new FadeOutFadeIn(this, new RoundStatsMenu(mpg)));
		else
			MainProgram.gameLoop.ChangeState(new FadeOutFadeIn(this, new InventoryMenu(mpg)));
	}


	private String saveData = new String();
	/**
	 * Pick a unique NON RANDOM color from GLColor.ALL2
	 * @param connections connections whose colors are taken
	 * @return the first free color, or null if all are taken
	 */
	public GLColor pickUniqueColor(Vector<Connection> connections) {
		for(int i = 0;i< GLColor.ALL2.size();i++) {
			GLColor ci = GLColor.ALL2.get(i);
			boolean taken = false;
			for(int j = 0;j<connections.size();j++) {
				GLColor cj = connections.get(j).getColor();
				if(ci == cj) {
					taken = true;
					break;
				}
			}
			if(!taken) {
				return ci;
			}
		}
		return null; //error
	}
	/**
	 * Creates the color chooser matrix.
	 */
	private void makeColorChooser() {
		pickColorStr = new GLString(R.drawable.basefont, "Pick a Color:",new float[]{.06f,.4f},.06f);
		colorBorder = new GLImage(R.drawable.dialog1,new float[]{.4f,.05f},new float[]{.4f,.3f});
		playerColors = new Vector<GLButton>();
		//lets make those buttons
		float adv_x = .705f/(GLColor.ALL.size()/4),adv_y = -.498f/(GLColor.ALL.size()/4);
		for(int i = 0;i<4;i++)
			for(int j = 0;j<4;j++){
				final int x =i,y = j;
				GLButton color = new GLButton(0,new float[]{-.04f+(i+1)*adv_x,.36f+(j+1)*adv_y},new float[]{adv_x/2,-adv_y/2},new TouchListener() {

					@Override
					public void onTouchEvent(MotionEvent e) {
						if(e.getAction() == MotionEvent.ACTION_UP) {
							/*
							 * Ignore colors already taken by a connection
							 */
							if(myColor !=null) {
								synchronized (myColor) {
									GLColor c = GLColor.ALL.get(x*4+y);
									for(int i = 0;i<connections.size();i++)
										if(connections.get(i).getColor()==c)
											return;
									//if it's a new color or one that not anyone chose yet
									myColor = GLColor.ALL.get(x*4+y);
									int idx = 0;
									for(;idx<connections.size() ;idx++) {
										if(connections.get(idx).getId() == myClientId)
											break;
									}
									playerList.getCoreElement(idx).setColor(myColor.asFloatArray());
									changeColor= true;
									myConnection.setColor(myColor);
								}
							}
							
						}

					}
				});
				color.getImage().setMaskColor(GLColor.ALL.get(i*4+j));
				playerColors.add(color);
			}
	}


	@Override
	public void Draw(GL11 gl) {
		//drawing backgrounds images
		background.Draw(gl);
		title.Draw(gl);
		playerListBorder.Draw(gl);
		playerList.Draw(gl);
		playersStr.Draw(gl);
		backButton.Draw(gl);
		pickColorStr.Draw(gl);
		colorBorder.Draw(gl);
		for(GLButton b : playerColors)
			b.Draw(gl);
		musicButton.Draw(gl);
		soundButton.Draw(gl);
		
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {

	}

	/**
	 * Shuts down the listener.
	 */
	@Override
	public void onDestroy() {
		listener.shutDown();
	}

	@Override
	public void onBack() {
		listenerThread.interrupt();
		listener.shutDown();
		MainProgram.glSurfaceView.ClearListeners();
		MainProgram.gameLoop.ChangeState(new SlideTransition(JoinGameMenu.this,new MultiMenu(),false));
		Log.d("R", "Listener Down");
	}

}
