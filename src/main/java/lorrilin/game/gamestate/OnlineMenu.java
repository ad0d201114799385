/*
 * Runs the online lobby screen. Each gameFrame call advances a small login state machine over a
 * UDTConnection, and the button listeners hand that connection on to the hosting, joining or
 * rankings screens. On first use, a background thread resolves the server host name, retrying
 * every two seconds, and reports success through a lock-guarded flag. Once that flag is set, the
 * frame loop opens a socket to port 28001 and runs the connection on its own thread. When the link
 * is up, the stages go CONNECTED, SENTHELLO, SENTGAMESREQUEST, READY, and READY drops back to
 * SENTGAMESREQUEST to refresh the public game list; Back shuts the connection down and returns to
 * the main menu.
 */
package lorrilin.game.gamestate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.microedition.khronos.opengles.GL11;

import lorrilin.game.game.SavedGame;
import lorrilin.system.R;
import lorrilin.system.engine.MainProgram;
import lorrilin.system.network.UDTConnection;
import lorrilin.system.network.msgParser.Message;
import lorrilin.system.network.msgParser.ParsedMessage;
import lorrilin.system.opengl.GLColor;
import lorrilin.system.opengl.GLImage;
import lorrilin.system.opengl.GLRButton;
import lorrilin.system.opengl.GLString;
import lorrilin.system.opengl.GLStringList;
import lorrilin.system.opengl.GLText;
import lorrilin.system.opengl.GLTextField;

public class OnlineMenu implements GameState {
	/**
	 * Used as 1000*PUBLIC_LIST_REFRESH milliseconds in READY, so 4 gives a 4000 ms gap between
	 * list requests.
	 */
	static final int PUBLIC_LIST_REFRESH = 4; // seconds between refreshes of server list
	public static final String SERVER_ADDR = "mortarserver.example";
	
	/**
	 * Guards isDNSResolved, which the resolver thread writes and the frame loop reads. serverAddr
	 * is assigned before the flag is set, and the frame loop reads it only inside the block that
	 * first sees the flag.
	 */
	private Object lock = new Object();
	private UDTConnection serverConnection = null;
	private boolean isDNSResolved = false;
	/**
	 * Set either when the connection reports success or directly by the constructor that receives
	 * an existing connection; it gates all stage handling in gameFrame.
	 */
	private boolean isConnected = false;
	private InetAddress serverAddr = null;
	private Thread DNSResolverThread = null;
	private Thread serverConnectionThread = null; 
	private DatagramSocket socket = null;
	/**
	 * Starts at CONNECTED so the first connected frame sends HELLO; the constructor that reuses a
	 * connection starts at SENTGAMESREQUEST instead.
	 */
	private stages stage = stages.CONNECTED;
	private SavedGame savedData = null;
	/**
	 * Keeps the name prompt to one message box while WELCOME is being held back for a saved-game
	 * login.
	 */
	private boolean askedForName = false;
	/**
	 * Time of the last list request in milliseconds; READY compares the current time against it to
	 * schedule the next refresh.
	 */
	private long lastSentGamesListRequest = System.currentTimeMillis();
	
	/**
	 * Builds every widget with positions scaled by the surface aspect ratio, so right-edge items
	 * sit at asp minus their width. No network work starts here; it begins on the first gameFrame.
	 */
	public OnlineMenu() {
		float asp = MainProgram.glSurfaceView.getAspectRatio();
		background = new GLImage(R.drawable.gridbg, new float[] {0f, 0f}, new float[] {asp, 1f});
		backButton = new GLRButton(new float[] { asp - .27f, -.65f }, new float[] { .25f, .1f }, "Back", 0.06f, GLColor.RED, new GLRButton.RButtonListener() {

			@Override
			public void event() {
				onBack();
			}

		});
		myNameBorder = new GLImage(R.drawable.dialog1, new float[] {asp-0.48f, .5f}, new float[] {0.48f, .09f});
		myNameStr = new GLString(R.drawable.basefont, "Your Name:", new float[] {0.7f, 0.67f}, 0.07f);
		myName = new GLTextField(R.drawable.basefont, new float[] {asp-0.48f, .5f}, new float[] {0.45f, .08f}, 0.05f);
		// The name is loaded from private preferences under NAME, with "Player" as the default,
		// and is written back with commit on every change, so the last typed name persists.
		myName.setText(MainProgram.currentActivity.getPreferences(Activity.MODE_PRIVATE).getString("NAME", "Player"));
		myName.setOnChangeHandler(new GLTextField.OnChangeHandler() {
			
			@Override
			public void onChange(String text) {
				MainProgram.currentActivity.getPreferences(Activity.MODE_PRIVATE).edit().putString("NAME", text).commit();
			}
		});
		
		// MOTD is static, so only the first menu builds it; later instances keep showing the last
		// message received from the server.
		if(MOTD==null) {
			MOTD = new GLText("LorriLin Online Services v17 Loading...", 
				new float[] { (-asp) + .4f, .1f }, // position 
				new float[] { 0.4f, 0.4f }, // area
				0.05f); // FONT SIZE
			MOTD.setColor(GLColor.GREY);
			MOTD.setIsNewlineAllowed(true);
		}
		
		gamesList = new GLStringList(R.drawable.basefont, // Texture 
			new float[] { -0.2f, .1f }, // location
			new float[] { 0.51f, 0.42f }, // area
			0.06f); // font size
		
		gamesListBorder = new GLImage(R.drawable.dialog1,
				new float[] {-0.2f,0.1f},
				new float[]{0.55f, 0.5f});
		
		title = new GLString(R.drawable.basefont,
				"Online Multiplayer",
				new float[]{-0.7f,0.9f},
				0.08f);
		
		gamesStr = new GLString(R.drawable.basefont,
				"Public Games:", // Single line text
				new float[] { -0.65f, .65f }, // Initial location
				0.05f); // Text size
		gamesStr.setColor(GLColor.YELLOW.asFloatArray());
		
		stateStr = new GLString(R.drawable.basefont, "State:", new float[] {-asp+0.1f, -0.5f}, 0.06f);
		state = new GLString(R.drawable.basefont, "Resolving", new float[] {-asp+0.1f, -0.6f}, 0.06f);
		stateStr.setColor(GLColor.WHITE.asFloatArray());
		state.setColor(GLColor.RED.asFloatArray());
		
		statsButton = new GLRButton(new float[] {-asp+0.4f, -0.3f},
				new float[] {0.4f, 0.1f},
				"Rankings", 0.06f, GLColor.RED, 
				new GLRButton.RButtonListener() {
					
					@Override
					public void event() {
						// Rankings needs only a live connection, not a finished login, unlike the
						// other online buttons, which also require READY or SENTGAMESREQUEST.
						if(!isConnected) {
							MainProgram.MessageBox("Please wait for connection first");
							return;
						}
						MainProgram.glSurfaceView.ClearListeners();
						MainProgram.gameLoop.ChangeState(new FadeOutFadeIn(OnlineMenu.this, new StatsMenu(serverConnection)));
					}
				});
		
		connectButton = new GLRButton(new float[] {1f, 0.15f},
				new float[] {0.5f, 0.1f},
				"Connect to Game", 0.06f, GLColor.WHITE, 
				new GLRButton.RButtonListener() {
					
					@Override
					public void event() {
						// Either stage means WELCOME was accepted, so the connection is logged in
						// before it is handed on; a blank or whitespace-only name is refused.
						if(stage!=stages.READY && stage!=stages.SENTGAMESREQUEST) {
							MainProgram.MessageBox("Please wait until you are connected");
						} else if(myName.getText().trim().length()>0) {
							manualConnect();
						} else {
							MainProgram.MessageBox("Please enter a valid name!");
						}
					}
				});
		
		hostButton = new GLRButton(new float[] {1f, -0.15f},
				new float[] {0.5f, 0.1f},
				"Host a Game", 0.06f, GLColor.WHITE, 
				new GLRButton.RButtonListener() {
					
					@Override
					public void event() {
						if(stage!=stages.READY && stage!=stages.SENTGAMESREQUEST) {
							MainProgram.MessageBox("Please wait intil you are connected");
						} else if(myName.getText().trim().length()>0) {
							MainProgram.glSurfaceView.ClearListeners();
							MainProgram.gameLoop.ChangeState(new OnlineHostMenu(serverConnection, myName.getText().trim()));
						} else {
							MainProgram.MessageBox("Please enter a valid name!");
						}
					}
				});
		
		joinButton = new GLRButton(new float[] {-0.2f,-0.55f},
				new float[] {0.5f, 0.1f},
				"Join Selected", 0.06f, GLColor.WHITE, 
				new GLRButton.RButtonListener() {
					
					@Override
					public void event() {
						// The selection check comes first, so with nothing selected the player is
						// told to pick a game even while still connecting.
						if(gamesList.getSelectedIndex()==-1) {
							MainProgram.MessageBox("Please select a game!");
							return;
						}
						
						if(stage!=stages.READY && stage!=stages.SENTGAMESREQUEST) {
							MainProgram.MessageBox("Please wait until you are connected");
						} else if(myName.getText().trim().length()>0) {
							String roomName = gamesList.getSelected();
							MainProgram.glSurfaceView.ClearListeners();
							MainProgram.gameLoop.ChangeState(new OnlineJoinMenu(serverConnection, roomName, myName.getText().trim()));
						} else {
							MainProgram.MessageBox("Please enter a valid name!");
						}
					}
				});
		
		musicButton = new MusicButton(new float[] { -asp + .1f, -.9f }, new float[] { .1f, .1f });
		soundButton = new SoundButton(new float[] { -asp + .3f, -.9f }, new float[] { .1f, .1f });
	}
	/**
	 * Reuses a connection that is already up. Because isConnected is true and serverConnection is
	 * non-null, gameFrame neither resolves DNS nor opens a new socket, and the list request goes
	 * out at once.
	 */
	public OnlineMenu(UDTConnection uc) {
		this();
		
		serverConnection = uc;
		isConnected = true;
		stage = stages.SENTGAMESREQUEST;
		uc.send(Message.createMessage("GET_PUBLIC_LIST"));
		lastSentGamesListRequest = System.currentTimeMillis();
	}
	
	@Override
	public void gameFrame() {
		// Starts the resolver once, since the thread field stays set after it ends. The thread's
		// loop exits only on success, or on an interrupt during its sleep, which onBack triggers.
		if(DNSResolverThread == null && !isConnected) {
			DNSResolverThread = new Thread(new Runnable() {
				
				@Override
				public void run() { 
					boolean resolved = false;
					
					while(!resolved) {
						resolved = true;
						
						try {
							serverAddr = InetAddress.getByName(SERVER_ADDR);
						} catch (UnknownHostException e) {
							// DNS resolving failed
							resolved = false;
							
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e1) {
								// Interrupted from main thread
								return;
							}
						}
					}
					
					setIsDNSResolved(true);
				}
			});
			DNSResolverThread.start();
		}
		
		// Runs only once, because serverConnection is non-null afterwards; a socket failure shows
		// a message and leaves through onBack.
		if(isDNSResolved() && serverConnection == null) {
			try {
				socket = new DatagramSocket();
			} catch (SocketException e) {
				MainProgram.MessageBox("Internal network error");
				onBack();
				return;
			}
			// UDTConnection is run on its own thread, and gameFrame then polls
			// isConnectionSuccessful each frame until the link is up.
			serverConnection = new UDTConnection(socket, new InetSocketAddress(serverAddr, 28001));
			serverConnectionThread = new Thread(serverConnection);
			serverConnectionThread.start();
			state.SetString("Connecting");
			state.setColor(GLColor.ORANGE.asFloatArray());
		}
		
		// change stage when the client connects
		if(!isConnected && serverConnection != null && serverConnection.isConnectionSuccessful()) {
			isConnected = true;
			state.SetString("Logging in");
			state.setColor(GLColor.YELLOW.asFloatArray());
		}
		
		if(isConnected) { // STAGE FRAME METHODS
			 
			// Each frame handles at most one incoming message. A message that throws while being
			// parsed is printed and dropped, and the stage stays put to wait for the next one.
			switch(stage) {
			case CONNECTED: // Just connected, send HELLO and go to SENTHELLO
				serverConnection.send(Message.createMessage("HELLO"));
				stage = stages.SENTHELLO;
			break;
			/* -------------------------------------------------------------------------------------------- */
			case SENTHELLO: // just sent HELLO message, check message queue for important message
				// In this stage any message other than WELCOME is read and discarded.
				if(serverConnection.hasIncomingMessages()) {
					ParsedMessage pm = serverConnection.getIncomingMessage();
					try {
						if(pm.testHeader("WELCOME")) {
							String version = pm.argStr(1);
							// A non-numeric version throws here; the exception is caught below and
							// the stage stays at SENTHELLO.
							int iversion = Integer.parseInt(version);
							// Only version 17 proceeds. A lower number shows the server-update
							// dialog and a higher one the client-update dialog; both are blocking
							// dialogs whose button runs onBack.
							if(iversion==17) {
								// With a saved game pending, login goes straight to hosting it.
								// With an empty name, the stage stays at SENTHELLO and WELCOME is
								// kept until a name is entered; the player is asked once.
								if(savedData != null) {
									if(!(myName.getText().trim().length()>0)) {
										if(!askedForName)
											MainProgram.MessageBox("Please enter a valid name!");
										askedForName = true;
										serverConnection.PushBackMessage(pm);
										return;
									}
									MainProgram.glSurfaceView.ClearListeners();
									OnlineHostMenu menu = new OnlineHostMenu(serverConnection, myName.getText().trim());
									MainProgram.gameLoop.ChangeState(menu);
									menu.setSavedGame(savedData);
									break;
								}
								// Argument 2 of WELCOME is the message of the day, which replaces
								// the grey loading text and is shown in white.
								serverConnection.send(Message.createMessage("GET_PUBLIC_LIST"));
								stage = stages.SENTGAMESREQUEST;
								
								MOTD.setText(pm.argStr(2));
								MOTD.setColor(GLColor.WHITE);
							} else if(iversion < 17){
								MainProgram.MessageBoxStrict("The server is being updated... Please be patient", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										onBack();
									}
								});
							} else {
								MainProgram.MessageBoxStrict("You need to update LorriLin to the latest version in order to play online.", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										onBack();
									}
								});
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			/* -------------------------------------------------------------------------------------------- */
			case SENTGAMESREQUEST: // sent request for game list, waiting for reply
				// The status text is replaced only when it differs, so it is not rewritten on
				// every frame of this stage.
				if(!state.getAsciiString().equals("Receiving")) {
					state.SetString("Receiving");
					state.setColor(GLColor.DARKGREEN.asFloatArray());
				}
				if(serverConnection.hasIncomingMessages()) {
					ParsedMessage pm = serverConnection.getIncomingMessage();
					try {
						if(pm.testHeader("POST_PUBLIC_LIST")) {
							// Saves the selection before the list is rebuilt. With sel 3, a new
							// list of four games gets index 3 back, but a list of three cannot
							// hold it, so the selection is not restored.
							int sel = gamesList.getSelectedIndex();
							while (gamesList.size() > 0) {
								gamesList.removeElement(0);
							}
							MOTD.setText(pm.argStr(1));
							// Argument 1 is the message of the day and arguments 2 to getSize()-1
							// are room names, so a reply of size 2 yields an empty list.
							for (int i = 2; i < pm.getSize(); i++) {
								gamesList.addElement(pm.argStr(i));
							}
							if(sel!=-1) {
								if(gamesList.size()>sel) {
									gamesList.setSelectedIndex(sel);
								}
							}
							stage = stages.READY;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case READY: // waiting for an action, refresh the list periodically
				if(!state.getAsciiString().equals("Connected")) {
					state.SetString("Connected");
					state.setColor(GLColor.GREEN.asFloatArray());
				}
				long time = System.currentTimeMillis();
				// With the last request at 10000 ms, a frame at 14001 ms sees 4001 > 4000 and
				// sends a new request; the timestamp changes only when a request is sent.
				if((time-lastSentGamesListRequest)>1000*PUBLIC_LIST_REFRESH) {
					serverConnection.send(Message.createMessage("GET_PUBLIC_LIST"));
					stage = stages.SENTGAMESREQUEST;
					lastSentGamesListRequest = time;
				}
				break;
			} // END STAGE
		} // END IF CONNECTED	
	}

	/**
	 * Takes effect only if set before WELCOME is handled. In that case login skips the lobby and
	 * the saved game is passed to a new host menu.
	 */
	public void setSavedGame(SavedGame sg) {
		savedData = sg;
	}
	/**
	 * Draws back to front: background and borders come first so the list and name field appear
	 * over their frames.
	 */
	@Override
	public void Draw(GL11 gl) {
		background.Draw(gl);
		gamesListBorder.Draw(gl);
		gamesList.Draw(gl);
		myNameBorder.Draw(gl);
		myName.Draw(gl);
		myNameStr.Draw(gl);
		musicButton.Draw(gl);
		soundButton.Draw(gl);
		title.Draw(gl);
		backButton.Draw(gl);
		gamesStr.Draw(gl);
		connectButton.Draw(gl);
		hostButton.Draw(gl);
		joinButton.Draw(gl);
		stateStr.Draw(gl);
		state.Draw(gl);
		MOTD.Draw(gl);
		statsButton.Draw(gl);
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
	public void onBack() {
		// Shuts down the connection and interrupts the resolver, which returns if it is woken from
		// its retry sleep, before sliding back to the main menu.
		if(serverConnection!=null) serverConnection.shutDown();
		if(DNSResolverThread!=null) DNSResolverThread.interrupt();
		
		MainProgram.glSurfaceView.ClearListeners();
		MainProgram.gameLoop.ChangeState(new SlideTransition(this, new MainMenu(), false));
	}
	
	/**
	 * Asks for a room name in a dialog prefilled from the MANUALJOIN preference. Connect stores
	 * the typed name back and moves to OnlineJoinMenu on the current connection; Cancel only
	 * closes the dialog.
	 */
	public void manualConnect() {
		AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(MainProgram.currentActivity);
		dialogbuilder.setTitle("Join game Room");
		dialogbuilder.setMessage("Enter Room Name:");
		final EditText input = new EditText(MainProgram.currentActivity);
		dialogbuilder.setView(input);
		input.setText(MainProgram.currentActivity.getPreferences(Activity.MODE_PRIVATE).getString("MANUALJOIN", ""));
		dialogbuilder.setPositiveButton("Connect", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
			  String roomName = input.getText().toString();
			  MainProgram.currentActivity.getPreferences(Activity.MODE_PRIVATE).edit().putString("MANUALJOIN", roomName).commit();
			  MainProgram.glSurfaceView.ClearListeners();
			  MainProgram.gameLoop.ChangeState(new OnlineJoinMenu(serverConnection, roomName, myName.getText().trim()));
		  }
		});
		dialogbuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {}
		});

		dialogbuilder.create().show();
	}
	
	/**
	 * Returns false for every point.
	 */
	@Override
	public boolean CheckBounds(float x, float y) {
		return false;
	}

	/**
	 * Reads the flag under the same lock the resolver thread uses when it sets the flag.
	 */
	public boolean isDNSResolved() {
		synchronized(lock) {
			return isDNSResolved;
		}
	}

	public void setIsDNSResolved(boolean isDNSResolved) {
		synchronized(lock) {
			this.isDNSResolved = true;
		}
	}
	
	/**
	 * Login stages in the order gameFrame walks them; READY loops back to SENTGAMESREQUEST on each
	 * refresh.
	 */
	private enum stages {
		CONNECTED, SENTHELLO, SENTGAMESREQUEST, READY
	}
	private static GLText MOTD = null;
	private GLImage background; // unchanging background image
	private GLRButton backButton; // Back Button
	private GLImage myNameBorder; // border for player name field
	private GLString myNameStr; // [ Your Name: ]
	private GLTextField myName; // player name field
	private GLStringList gamesList; // list of games on server
	private GLImage gamesListBorder; // image for border of gamelist
	private GLString title; // [ Online Multiplayer ]
	private GLString gamesStr; // [ Public Games: ]
	private GLString stateStr; // [ State: ]
	private GLString state; // [ Resolving | Connecting | Connected | Logging in | Receiving ]
	private GLRButton statsButton; // [ Rankings ]
	private GLRButton connectButton; // [ Connect to Game ] (pops up dialog for room name)
	private GLRButton hostButton; // [ Host a Game ]
	private GLRButton joinButton; // [ Join Selected ]
	private MusicButton musicButton; // for control of music
	private SoundButton soundButton; // for control of sound
}
