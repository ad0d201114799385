/*
 * Runs the host side of an online game lobby: it advertises a room through a server UDTConnection,
 * admits players who ask to join, lets the host change rounds, bots, time limit, visibility and
 * color, and then launches either a new or a saved MultiplayerGame. gameFrame drives a three-stage
 * machine. HOSTING sends one advertisement, WAITING waits for the server's answer, and HOSTED
 * handles one incoming message per frame. The connections vector and the playersList display are
 * kept in the same order, with the host at index 0, so ids, colors and removals address both by
 * the same index. Starting a game swaps the host's placeholder at index 0 for the server
 * connection before the vector is handed to the game.
 */
package lorrilin.game.gamestate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.EditText;

import java.util.Iterator;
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
import lorrilin.system.network.UDTConnection;
import lorrilin.system.network.UDTListener;
import lorrilin.system.network.VirtualConnection;
import lorrilin.system.network.msgParser.Message;
import lorrilin.system.network.msgParser.ParsedMessage;
import lorrilin.system.opengl.GLButton;
import lorrilin.system.opengl.GLColor;
import lorrilin.system.opengl.GLImage;
import lorrilin.system.opengl.GLImageList;
import lorrilin.system.opengl.GLRButton;
import lorrilin.system.opengl.GLString;
import lorrilin.system.opengl.GLStringList;
import lorrilin.system.opengl.GLTextField;

public class OnlineHostMenu implements GameState {

    /**
     * Chat transcript shown as the dialog message. Local lines and received CHATMSG text are
     * appended in arrival order, and the transcript is never trimmed.
     */
    private String 			        chatRoom = "";
	private GLImage 		        roomNameBorder;
	private GLString 		        roomNameStr;
	private GLTextField 	        roomName;
	private GLString 		        title;
	private GLStringList 	        playersList;
	private GLImage			        playersListBorder;
	private GLString 		        playersStr;
	private GLString 		        stateStr;
	private GLString 		        state;
	private GLImage 		        background;
	private GLRButton 		        backButton;
	private GLRButton 		        startButton;
	private GLRButton 		        chatButton;
	private MusicButton 	        musicButton;
	private SoundButton 	        soundButton;
	
	// settings
	private int 			        numOfRounds 		= 3;
	private int 			        numOfBots 			= 0;
	private GLImageList         	colorList;
	private GLImage				    colorListBorder;
	private GLButton 		        roundsL;
	private GLButton 		        roundsR;
	private GLButton 		        botsL;
	private GLButton 		        botsR;
	private GLString 		        numRoundsStr;
	private GLString 		        numRounds;
	private GLString 		        numBotsStr;
	private GLString 		        numBots;
	private GLString 		        isPublicStr;
	private GLRButton 		        isPublicButton;
	private GLString 		        timeLimitStr;
	private GLRButton 		        timeLimitButton;
	
	// variables
	private enum Stage { HOSTING, WAITING, HOSTED }
	/**
	 * Moves only forward: HOSTING to WAITING after the first frame, then WAITING to HOSTED once
	 * the server confirms the advertisement. Start, public and time-limit buttons act only in
	 * HOSTED.
	 */
	private Stage 			        currentStage 		= Stage.HOSTING;
	private UDTConnection           connection;
	/**
	 * Entry 0 is always the host; joined players follow in join order. Must stay index-aligned
	 * with playersList, because UPDATE_COLOR and GOOD_BYE address both lists by the same position.
	 */
	private Vector<Connection>      connections;
	private boolean 		        isGamePublic 		= false;
	private boolean 		        isTimeLimited 		= false;
	private int 			        myClientId 			= 0;
	/**
	 * Next id handed to a joining player. It is incremented after each admission and never reused,
	 * so a player who leaves does not free an id. Bots use ids from 1000 upward instead.
	 */
	private int 			        nextClientId 		= 1;
	private GLColor 		        myColor;
	private VirtualConnection       myConnection;
	private String 			        myName;
	/**
	 * Null means a fresh game. When set via setSavedGame, joins are limited to names in the save,
	 * and Start launches the saved game instead.
	 */
	private SavedGame 	            savedData 			= null;


	
	/**
	 * Builds every widget and wires its listener. serverConnection is kept both as the field and
	 * as a final local, because the room-name and start listeners capture the local.
	 */
	public OnlineHostMenu(final UDTConnection serverConnection, String myName)
	{
		connection = serverConnection;

		myConnection = new VirtualConnection();
		// The host gets a random color from GLColor.ALL. Its id is 0 and nextClientId begins at 1,
		// so no joining player can take the host's id.
		myColor = GLColor.ALL.get((int)(Math.random()*(GLColor.ALL.size())));
		myConnection.setColor(myColor);
		myConnection.setName(myName);
		myConnection.setId(myClientId);

		connections = new Vector<Connection>();
		// Placing the host first sets up the index-0 invariant that the start code and the
		// GOOD_BYE guard rely on.
		connections.add(myConnection);
		this.myName = myName;

		float asp = MainProgram.glSurfaceView.getAspectRatio();
		
		background = new GLImage(R.drawable.gridbg, 
				new float[]{0f, 0f}, 
				new float[]{asp, 1f});

		backButton = new GLRButton(
				new float[]{ asp-(0.27f), -0.65f }, 
				new float[]{ 0.25f, 0.1f }, 
				"Back", 
				0.06f, 
				GLColor.RED, 
				new GLRButton.RButtonListener() { 
					public void event() { 
						onBack(); } } );
		
		roomNameBorder = new GLImage(R.drawable.dialog1, 
				new float[]{asp-0.48f, 0.50f}, 
				new float[]{0.48f, 0.09f});
		
		roomNameStr = new GLString(R.drawable.basefont, 
				"Room Name:", 
				new float[]{ 0.7f, 0.67f }, 
				0.07f);
		
		roomName = new GLTextField(R.drawable.basefont, 
				new float[]{ asp-0.48f, 0.5f }, 
				new float[]{ 0.45f, 0.08f }, 
				0.05f);
		// The room name starts as the stored preference "NAME", or "Player" when none is stored.
		roomName.setText(MainProgram.currentActivity.getPreferences(Context.MODE_PRIVATE).getString("NAME", "Player"));
		roomName.setOnChangeHandler(new GLTextField.OnChangeHandler() { public void onChange(String str) {
		    // Each edit re-advertises the trimmed name at once. Blank or whitespace-only names are
		    // not sent, so the room keeps its last advertised name.
		    if(str.trim().length() > 0)
			serverConnection.send(Message.createMessage("ADVERTISE", str.trim()));
		}});
		
		playersList = new GLStringList(R.drawable.basefont, 
				new float[]{-asp + 0.7f, 0.1f}, 
				new float[]{0.51f, 0.42f}, 0.06f);
		
		playersListBorder = new GLImage(R.drawable.dialog1, 
                new float[]{-asp + 0.7f, 0.1f}, 
                new float[]{0.55f, 0.50f});
		
		title = new GLString(R.drawable.basefont, 
				"Host Online",
				new float[] {-0.4f, 0.9f}, 
				0.08f);
		
		playersStr = new GLString(R.drawable.basefont, 
				"Game Room:",
				new float[] {-asp + 0.2f, 0.65f}, 
				0.05f);
		playersStr.setColor(GLColor.YELLOW.asFloatArray());
		
		stateStr = new GLString(R.drawable.basefont, 
				"State:", 
				new float[]{-asp+0.1f, -0.5f}, 
				0.06f);
		
		state = new GLString(R.drawable.basefont, 
                "Hosting..", 
                new float[]{-asp+0.1f, -0.6f}, 
                0.06f);
		
		stateStr.setColor(GLColor.WHITE.asFloatArray());
		state.setColor(GLColor.ORANGE.asFloatArray());
		
		chatButton = new GLRButton(
                new float[]{ 0.6f, -0.55f }, 
                new float[]{ 0.1f, 0.1f }, 
                "", 
                0.06f, 
                GLColor.WHITE, 
                new GLRButton.RButtonListener() {public void event() {
                    // Restores the normal image order, clearing the new-message look that an
                    // incoming CHATMSG sets, then opens the chat dialog.
                    chatButton.setImages(R.drawable.chat, R.drawable.chat2);
                    showChat();
                }});
		
		chatButton.setImages(R.drawable.chat, R.drawable.chat2);
        
		startButton = new GLRButton(
				new float[]{ -0.3f, -0.55f }, 
				new float[]{ 0.5f, 0.1f }, 
				"Start Game", 
				0.06f, 
				GLColor.WHITE, 
				new GLRButton.RButtonListener() {
					@Override
					public void event() {
						// Three gates apply in order. The room must be hosted, at least one other
						// human must have joined, and then savedData decides between a fresh game
						// and a saved one.
						if(currentStage == Stage.HOSTED) {
							if(connections.size() > 1) {
								if(savedData == null) {
								
									// send message to server
									int seed = (int) (Math.random() * 9999f);
									// START_GAME is sent before the STARTGAME message, which
									// carries rounds, bots, seed and time limit. The seed is a
									// random integer from 0 to 9998, shared so that all peers can
									// build the same game.
									connection.send("START_GAME");
									connection.send(Message.createMessage(
											"STARTGAME", 
											""+numOfRounds, 
											""+numOfBots,
											""+seed, 
											""+isTimeLimited));
									
									// add bots
									for(int i = 0; i < numOfBots; i++) {
										// Bots are added only after the start message went out,
										// and they exist only on the host side. Ids start at 1000
										// (1000, 1001, ...), names at "AI 1".
										LocalConnection bot = new LocalConnection();
										bot.setId(1000+i);
										bot.setIsAI(true);
										bot.setName("AI "+(i+1));
										// pickUniqueColor sees every connection added so far,
										// including earlier bots, so each bot avoids the humans'
										// colors and those of the bots before it.
										bot.setColor(pickUniqueColor(connections));
										connections.add(bot);
									}
									
									// Listeners are cleared before the state change so that this
									// menu's widgets stop receiving touches while the game starts.
									MainProgram.glSurfaceView.ClearListeners();
									
									// create listener
									UDTListener listener = new UDTListener();
									
									// set connection name color and id
									Connection firstCon = connections.elementAt(0);
									// The host's VirtualConnection at slot 0 is replaced by the
									// real server connection. It keeps the same color, id and
									// name, so the game sees the host unchanged but can send
									// through the network.
									serverConnection.setColor(firstCon.getColor());
									serverConnection.setId(firstCon.getId());
									serverConnection.setName(firstCon.getName());
									connections.setElementAt(serverConnection, 0);
									listener.addConnection(serverConnection);
									
									// create game info container
									MultiplayerGame mpg = new MultiplayerGame(connections, numOfRounds, seed, 0, listener);
									// A time limit means a 20-unit turn time set on the game; with
									// no limit, SetTurnTime is not called.
									if(isTimeLimited == true)
	                                    mpg.SetTurnTime(20);
									
	                                // The round is started before the state change, so FireStage
	                                // receives a game that is already in its first round.
	                                mpg.StartRound();
									
									// move to game
									MainProgram.gameLoop.ChangeState(new FadeOutFadeIn(OnlineHostMenu.this, new FireStage(mpg)));
								} else {
									// A saved game starts at once only when the connection count
									// equals the saved player count. Otherwise the host is asked,
									// and only the positive button starts it anyway.
									if(isSavedGameReadyToStart()) StartSavedMultiplayerGame();
									else { 
									    // Only BUTTON_POSITIVE is handled. "No" falls through the
									    // switch and simply closes the dialog, leaving the lobby
									    // as it was.
									    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
									        @Override public void onClick(DialogInterface dialog, int which) {
									            switch (which){
									            case DialogInterface.BUTTON_POSITIVE: StartSavedMultiplayerGame(); break;
									            }}};
			                            new AlertDialog.Builder(MainProgram.currentActivity)
			                            .setMessage("Some human slots are empty. Replace them with AI?")
			                            .setPositiveButton("Yes", dialogClickListener)
			                            .setNegativeButton("No", dialogClickListener).show(); 
									}
								}
                            } else {
                                // Reached when only the host is in connections; bots alone do not
                                // count, since they are added only after this check passes.
                                MainProgram.MessageBox("Need at least 2 players!");
                            }
						}
						else
						{
							MainProgram.MessageBox("Please wait until the game is hosted");
						}
					} } );
		
		musicButton = new MusicButton(new float[]{-asp+0.1f, -0.9f}, new float[]{0.1f, 0.1f});
		
		soundButton = new SoundButton(new float[]{-asp+0.3f, -0.9f}, new float[]{0.1f, 0.1f});
		
		colorList = new GLImageList(
				new float[]{asp - 0.3f, -0.10f}, 
				new float[]{0.1f, 0.36f});
        for(GLColor c : GLColor.ALL) {
            GLImage color = new GLImage(-1, new float[]{0f, 0f}, new float[]{1f, 1f});
            color.setMaskColor(c);
            colorList.addElement(color);
        }
		
        colorListBorder = new GLImage(R.drawable.powerscale,
                new float[]{asp - 0.3f, -0.105f}, 
                new float[]{0.15f, 0.41f});
        colorListBorder.setMaskColor(new GLColor(0.5f, 0.5f, 0.5f, 1.0f));

        roundsL = new GLButton(R.drawable.left, 
				new float[]{ 0.4f, 0.1f }, 
				new float[]{ 0.08f, 0.08f }, 
				new TouchListener() {
			@Override
			public void onTouchEvent(MotionEvent e) {
				if(e.getAction() == MotionEvent.ACTION_UP) {
					numOfRounds--;
                    // Lowering wraps from 1 to 15. For example, 1 becomes 0 and is then reset to
                    // 15.
                    if(numOfRounds < 1) numOfRounds = 15;
					numRounds.SetString(""+numOfRounds);
					broadcastConfig();
				}
			}
		} );
		
		roundsR = new GLButton(R.drawable.right, 
				new float[]{ 0.8f, 0.1f }, 
				new float[]{ 0.08f, 0.08f }, 
				new TouchListener() {
			@Override
			public void onTouchEvent(MotionEvent e) {
				if(e.getAction() == MotionEvent.ACTION_UP) {
					// Rounds stay within 1 to 15 and wrap in both directions.
					numOfRounds++;
					if(numOfRounds > 15) numOfRounds = 1;
					numRounds.SetString(""+numOfRounds);
					broadcastConfig();
				}
			}
		} );
		
		botsL = new GLButton(R.drawable.left, 
				new float[]{ 0.4f, 0.3f }, 
				new float[]{ 0.08f, 0.08f }, 
				new TouchListener() {
			@Override
			public void onTouchEvent(MotionEvent e) {
				if(e.getAction() == MotionEvent.ACTION_UP) {
					numOfBots--;
                    // The notice is shown on every press, before the count changes. Bots range
                    // from 0 to 4 and wrap: 0 lowered becomes -1, which is reset to 4.
                    MainProgram.OneTimeNotification("BOTSRATINGS", "Games with computer players are unranked and do not affect player rankings!");
					if(numOfBots < 0) numOfBots = 4;
					numBots.SetString(""+numOfBots);
					broadcastConfig();
				}
			}} );
		
		botsR = new GLButton(R.drawable.right, 
				new float[]{ 0.8f, 0.3f }, 
				new float[]{ 0.08f, 0.08f }, 
				new TouchListener() {
			@Override
			public void onTouchEvent(MotionEvent e) {
				if(e.getAction() == MotionEvent.ACTION_UP) {
                    MainProgram.OneTimeNotification("BOTSRATINGS", "Games with computer players are unranked and do not affect player rankings!");
					numOfBots++;
					// Raising past 4 wraps back to 0. The new value is then shown and broadcast
					// like the other settings.
					if(numOfBots > 4) numOfBots = 0;
					numBots.SetString(""+numOfBots);
					broadcastConfig();
				}
			} } );
		
		
		numRoundsStr = new GLString(R.drawable.basefont, 
				"Rounds", 
				new float[]{ -0.18f, 0.1f }, 
				0.06f);
		numRounds = new GLString(R.drawable.basefont, 
				""+numOfRounds, 
				new float[]{ 0.6f, 0.1f }, 
				0.1f);
		
		numBotsStr = new GLString(R.drawable.basefont, 
				"Bots", 
				new float[]{ -0.18f, 0.3f }, 
				0.06f);
		numBots = new GLString(R.drawable.basefont, 
				""+numOfBots, 
				new float[]{ 0.6f, 0.3f }, 
				0.1f);
		
		isPublicStr = new GLString(R.drawable.basefont, 
				"Public:", 
				new float[]{ -0.18f, -0.1f }, 
				0.06f);
		
		isPublicButton = new GLRButton( 
				new float[]{ 0.6f, -0.1f }, 
				new float[]{ 0.1f, 0.1f },
				"", 
				2.1308375E09F, 
				GLColor.WHITE, 
				new GLRButton.RButtonListener() { 
					public void event() {
						if(currentStage == Stage.HOSTED) {
							isGamePublic = !isGamePublic;
							if(!isGamePublic)
								isPublicButton.setImages(R.drawable.button2, R.drawable.button2pressed);
							else
								isPublicButton.setImages(R.drawable.button2pressed, R.drawable.button2);
							// Visibility is sent straight to the server as MAKE_PUBLIC, not
							// through broadcastConfig, so it goes out even when no one else has
							// joined yet.
							connection.send(Message.createMessage("MAKE_PUBLIC", ""+isGamePublic));
						}
						} } );
		isPublicButton.setImages(R.drawable.button2, R.drawable.button2pressed);
		
		timeLimitStr = new GLString(R.drawable.basefont, 
				"Time Limit:", 
				new float[]{ -0.18f, -0.3f }, 
				0.06f);
		
		timeLimitButton = new GLRButton( 
				new float[]{ 0.6f, -0.3f }, 
				new float[]{ 0.1f, 0.1f },
				"", 
				2.1308375E09F, 
				GLColor.WHITE, 
				new GLRButton.RButtonListener() { 
					public void event() { 
						if(currentStage == Stage.HOSTED) {
						isTimeLimited = !isTimeLimited;
							if(!isTimeLimited)
								timeLimitButton.setImages(R.drawable.button2, R.drawable.button2pressed);
							else
								timeLimitButton.setImages(R.drawable.button2pressed, R.drawable.button2);
							// Unlike rounds and bots, the time limit can change only once the room
							// is hosted. The toggle image swaps the pressed and unpressed images
							// to show the on state.
							broadcastConfig();}
					} } );
		timeLimitButton.setImages(R.drawable.button2, R.drawable.button2pressed);
		
		// The host's own name is entry 0 in its color, which matches connections entry 0.
		playersList.addElement(myName);
		playersList.getCoreElement(0).setColor(myColor.asFloatArray());
		
		// Choosing a color is refused silently if any listed player already shows it. That
		// includes the host's own entry, so picking the current color also does nothing.
		colorList.setOnSelectHandler(new GLImageList.onSelectHandler() { public void onSelect(int idx, float y) {
			GLColor sel = colorList.getSelected().getMaskColor();
			// goes through all players and checks if the new color is already taken by someone
			for(int i=0; i<playersList.size(); i++)
            {
                // Colors are compared by value from the row's float color, so a match is found
                // even if the stored GLColor is a different object.
                GLColor c = new GLColor(playersList.getCoreElement(i).getColor());
				if(c.equals(sel)) {		
						return;
				}
			}
			// The change is sent with client id "0", the host's id. Then both the connection and
			// the display row 0 are updated, so the two lists stay in sync.
			connection.send(Message.createMessage("UPDATE_COLOR", "0", sel.getName()));
			myConnection.setColor(sel);
			playersList.getCoreElement(0).setColor(sel.asFloatArray());
		} });
	}
	
	/**
	 * Called once per frame. At most one incoming message is consumed per call, so a burst of
	 * messages is worked off across several frames.
	 */
	public void gameFrame()
	{
        // Any exception here is printed and swallowed, so a malformed message does not stop the
        // frame loop. The rest of that message's handling is skipped.
        try {
            switch (currentStage) {
                // broadcast your game server
                case HOSTING: {
                    // if you have a saved game, prepend [saved] to the room name
                    connection.send(Message.createMessage("ADVERTISE",
                            (savedData != null ? "[saved]" : "") + roomName.getText()));
                    // Moving on right after one send means the advertisement is sent only once,
                    // not every frame.
                    currentStage = Stage.WAITING;
                }
                break;
                // wait until the game server has started correctly
                case WAITING: {
                    if (connection.hasIncomingMessages()) {
                        ParsedMessage pm = connection.getIncomingMessage();
                        // An ADVERTISED_ERROR only shows a message box and leaves the stage at
                        // WAITING. The room is not re-advertised unless the name is edited.
                        if (pm.testHeader("ADVERTISED")) {
                            state.SetString("Hosted!");
                            state.setColor(GLColor.GREEN.asFloatArray());
                            currentStage = Stage.HOSTED;
                            // The stage is set to HOSTED first because the public button's
                            // listener does nothing in any other stage.
                            isPublicButton.forceEvent();
                        } else if (pm.testHeader("ADVERTISED_ERROR")) {
                            MainProgram.MessageBox("Could not host: " + pm.argStr(1));
                        }
                    }
                }
                break;
                // game server is set up. add people as they join
                case HOSTED: {
                    if (connection.hasIncomingMessages()) {
                        ParsedMessage pm = connection.getIncomingMessage();
                        Log.d("R", "MSG: " + pm.getOriginalString());
                        // Each reply echoes the joiner's random number from argument 2, so the
                        // joiner can recognise the answer meant for it.
                        if (pm.testHeader("REQUEST_JOIN")) {
                            String name = pm.argStr(1);
                            int randomNum = pm.argInt(2);
                            // check if name is taken
                            for (Connection c : connections) {
                                // Names must be unique and are compared case-sensitively. A
                                // duplicate is refused with GTFO, and gameFrame returns at once.
                                if (c.getName().equals(name)) {
                                    String ans = Message.createMessage(
                                            "GTFO",
                                            "" + randomNum,
                                            "A player with this name is already in the room");
                                    connection.send(ans);
                                    return;
                                }
                            }
                            // if there is a saved game, check to make sure
                            // player is in the list
                            if ((savedData != null)
                                    && !canPlayerJoinSavedGame(name)) {
                                // With a saved game loaded, only names recorded in the save may
                                // join.
                                String ans = Message
                                        .createMessage(
                                                "GTFO",
                                                ""
                                                        + randomNum,
                                                "The room hosts a saved game, and your name is not in it.");
                                connection.send(ans);
                            } else {
                                // allocate color and
                                // send to new player
                                GLColor color = allocateColor();
                                int allocatedClientId = nextClientId++;
                                // The first part holds the echo number, name, new id, color and
                                // the player count before this join. For example, a lone host
                                // gives "1", followed by one player triple.
                                String ans = Message
                                        .createMessage(
                                                "JOIN_RESPONSE",
                                                ""
                                                        + randomNum,
                                                name,
                                                ""
                                                        + allocatedClientId,
                                                color.getName(),
                                                ""
                                                        + connections.size());
                                // Appends one name, color and id triple for each existing
                                // connection, host first, in connections order. The joiner can
                                // rebuild the room in the same order from this.
                                for (int i = 0; i < connections.size(); i++) {
                                    Connection c = connections
                                            .get(i);
                                    ans = Message.createMessage(
                                            ans,
                                            c.getName(),
                                            c.getColor()
                                                    .getName(),
                                            "" + c.getId());
                                }
                                // The current settings go last. The joiner sees the rounds, bots
                                // and time limit in effect at the moment it joined.
                                ans = Message.createMessage(ans,
                                        "" + numOfRounds,
                                        "" + numOfBots,
                                        "" + isTimeLimited);
                                // The reply is sent before the newcomer is added locally. The
                                // count and player list in it therefore exclude the joiner itself.
                                connection.send(ans);
                                VirtualConnection vc = new VirtualConnection();
                                vc.setName(name);
                                vc.setColor(color);
                                vc.setId(allocatedClientId);
                                // Appended to connections and playersList together, so both keep
                                // the same index for this player.
                                connections.add(vc);
                                playersList.addElement(name);
                                playersList.getCoreElement(
                                        playersList.size() - 1).setColor(
                                        color.asFloatArray());

                                // Send a notification if the game
                                // is in a minimized state
                                if (MainProgram.paused) {
                                    // The host is counted too, so players - 1 is the number who
                                    // joined. For example, host, Ann and Bo give players 3 and the
                                    // text "2 players joined your room" with list "Ann, Bo".
                                    int players = connections
                                            .size();
                                    String list = "";
                                    for (Connection c : connections) {
                                        if (c != myConnection) {
                                            list += "" + c.getName()
                                                    + ", ";
                                        }
                                    }
                                    // Drops the trailing ", ". The list is never empty here,
                                    // because a player was just added.
                                    list = list.substring(0,
                                            list.length() - 2);
                                    // Failures of the notification are ignored; a failure here
                                    // cannot stop the join.
                                    try {
                                        if (players <= 2) {
                                            MainProgram
                                                    .notification(
                                                            ""
                                                                    + (players - 1)
                                                                    + " player joined your room",
                                                            list);
                                        } else {
                                            MainProgram
                                                    .notification(
                                                            ""
                                                                    + (players - 1)
                                                                    + " players joined your room",
                                                            list);
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        } else if (pm.testHeader("UPDATE_COLOR")) {
                            // Finds the connection by id, not by position. Its index i is then
                            // used for playersList, which relies on the two lists staying aligned.
                            int clientId = pm.argInt(1);
                            GLColor color = GLColor.getByName(pm.argStr(2));
                            int i = 0;
                            for (Connection c : connections) {
                                if (c.getId() == clientId) {
                                    c.setColor(color);
                                    playersList.getCoreElement(i)
                                            .setColor(color.asFloatArray());
                                    break;
                                }
                                i++;
                            }
                        } else if (pm.testHeader("CHATMSG")) {
                            // The text is appended as received. Senders include their name and a
                            // trailing newline, as the local chatLine does.
                            String str = pm.argStr(2);
                            chatRoom += str;
                            // Swapping the image order marks that unread chat has arrived. The
                            // chat button's listener swaps it back when pressed.
                            chatButton.setImages(R.drawable.chat2, R.drawable.chat);
                        } else if (pm.testHeader("GOOD_BYE")) {
                            int idx = pm.argInt(1);
                            // Index 0 is the host and is never removed. Indexes past the end of
                            // either list are ignored. Later players shift down one place, and
                            // both lists shift alike.
                            if (idx > 0 && idx < connections.size() && idx < playersList.size()) {
                                connections.remove(idx);
                                playersList.removeElement(idx);
                            }
                        }
                    }
                }
                break;
            }
        } catch(Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Returns a random color from GLColor.ALL that no connection is using. The removal goes by
	 * equals and changes only the clone, so GLColor.ALL itself stays untouched.
	 */
	public GLColor allocateColor() {
		Vector<GLColor> colors_copy = (Vector<GLColor>) GLColor.ALL.clone();
		for(Connection c : connections) {
			GLColor color = c.getColor();
			colors_copy.remove(color);
		}
		// Each remaining color is equally likely. For example, with 3 colors left, a random value
		// of 0.7 gives index 2.
		return(colors_copy.get( (int) (Math.random() * colors_copy.size()) ));
	}
	
	/**
	 * Walks GLColor.ALL2 in order and returns the first color not held by any connection in the
	 * given vector, so bots get a fixed, predictable color order. Returns null when every ALL2
	 * color is taken.
	 */
	public GLColor pickUniqueColor(Vector<Connection> connections) {
		for(int i = 0; i < GLColor.ALL2.size(); i++) {
			GLColor ci = GLColor.ALL2.get(i);
			boolean collision = false;
			for(int j = 0; j < connections.size(); j++) {
				GLColor cj = connections.get(j).getColor();
				// This compares object identity, not equals, so it finds a clash only when the
				// connection holds that same GLColor instance.
				if(ci == cj) {
					collision = true;
					break;
				}
			}
			if(collision == false) return ci;
		}
		return null;
	}
	
	/**
	 * Returns true if any saved player's name equals playerName exactly. It needs savedData to be
	 * non-null, which the caller checks first.
	 */
	boolean canPlayerJoinSavedGame(String playerName) {
		boolean found = false;
		for(int i = 0; i < savedData.playersOrdered.size(); i++) {
			if(savedData.playersOrdered.get(i).GetName().equals(playerName))
				found = true;
		}
		return found;
	}
	
	/**
	 * Compares counts only: the players in connections against those in the save. Names were
	 * already checked on join, so equal counts mean every saved slot has a human.
	 */
	boolean isSavedGameReadyToStart() {
		return savedData.playersOrdered.size() == connections.size();
	}

	
	/**
	 * Draw the current state to the OpenGL surface
	 */
	@Override
	public void Draw(GL11 gl)
	{
		// Drawn back to front: the background first, then each border before the content it
		// frames, and the chat button last so it sits on top.
		background.Draw(gl);
		playersListBorder.Draw(gl);
		playersList.Draw(gl);
		roomNameBorder.Draw(gl);
		roomName.Draw(gl);
		roomNameStr.Draw(gl);
		musicButton.Draw(gl);
		soundButton.Draw(gl);
		title.Draw(gl);
		backButton.Draw(gl);
		playersStr.Draw(gl);
		stateStr.Draw(gl);
		state.Draw(gl);
		startButton.Draw(gl);
		colorListBorder.Draw(gl);
		colorList.Draw(gl);
		roundsL.Draw(gl);
		roundsR.Draw(gl);
		botsL.Draw(gl);
		botsR.Draw(gl);
		numRoundsStr.Draw(gl);
		numRounds.Draw(gl);
		numBotsStr.Draw(gl);
		numBots.Draw(gl);
		isPublicButton.Draw(gl);
		isPublicStr.Draw(gl);
		timeLimitButton.Draw(gl);
		timeLimitStr.Draw(gl);
		chatButton.Draw(gl);
	}
	
	/**
	 * Starts the saved game. Other peers learn of the start and receive the save data before the
	 * host leaves the lobby.
	 */
	public void StartSavedMultiplayerGame() {

		int seed = (int) (Math.random() * 9999f);
		connection.send("START_GAME");

		List<String> save_chunks = new LinkedList<String>();
		// The save text is split into 768-character chunks, with null characters replaced by
		// character code 2. For example, 1000 characters give chunks 0 to 768 and 768 to 1000. At
		// i = 2, 1000 >= 1536 fails and the loop ends.
		for(int i = 0; savedData.savedData.length() >= i*768; i++) {
			save_chunks.add(savedData.savedData.substring(i*768, Math.min((i+1)*768, savedData.savedData.length())).replace('\0', (char) 2));
		}
		// The chunk count is announced first, then each chunk follows in order. A receiver can
		// tell from that count when the whole save has arrived.
		connection.send(Message.createMessage("STARTSAVEDGAME", ""+seed, ""+isTimeLimited, ""+save_chunks.size()));
		for(int i = 0; i < save_chunks.size(); i++)
			connection.send(Message.createMessage("SAVED_CHUNK", save_chunks.get(i)));
	
		// The same handover as a fresh start follows: listeners are cleared and slot 0 is swapped
		// for the server connection, which takes the host's color, id and name.
		MainProgram.glSurfaceView.ClearListeners();
		
		// create listener
		UDTListener listener = new UDTListener();
		
		// set connection name color and id
		Connection firstCon = connections.elementAt(0);
		connection.setColor(firstCon.getColor());
		connection.setId(firstCon.getId());
		connection.setName(firstCon.getName());
		connections.setElementAt(connection, 0);
        listener.addConnection(connection);
		
		// create game info container
		MultiplayerGame mpg = new MultiplayerGame(connections, seed, listener, connection.getName(), savedData);
		// The saved state decides the first screen: "FireStage" resumes firing, "RoundStats" shows
		// round stats, and anything else opens the inventory menu.
		if(isTimeLimited == true)
            mpg.SetTurnTime(20);
		
		// startup
		if(savedData.state.equals("FireStage"))
		    MainProgram.gameLoop.ChangeState(new FadeOutFadeIn(OnlineHostMenu.this, new FireStage(mpg)));
		else if(savedData.state.equals("RoundStats"))
		    MainProgram.gameLoop.ChangeState(new FadeOutFadeIn(OnlineHostMenu.this, new RoundStatsMenu(mpg)));
		else
		    MainProgram.gameLoop.ChangeState(new FadeOutFadeIn(OnlineHostMenu.this, new InventoryMenu(mpg)));
	}
    
    /**
     * Should be called before the HOSTING frame, because the advertisement adds the "[saved]"
     * prefix only when savedData is already set at that moment.
     */
    public void setSavedGame(SavedGame savedGame)
    {
        savedData = savedGame;
    }
	
	/**
	 * Sends the rounds, bots and time limit to joined players. Nothing is sent while the host is
	 * alone; a later joiner gets the settings in its JOIN_RESPONSE instead.
	 */
	private void broadcastConfig() {
		if(connections.size() > 1) {
			connection.send(Message.createMessage("UPDATE_CONFIG", ""+numOfRounds, ""+numOfBots, ""+isTimeLimited));
		}
	}

	public void onPause() {}
	public void onResume() {}
	public void onDestroy() {}
	
	/**
	 * Shows the transcript and a two-line input. "Say" appends the line locally at any stage, but
	 * sends it only when the room is hosted and someone else has joined.
	 */
	private void showChat()
	{
        AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(MainProgram.currentActivity);
        dialogbuilder.setTitle("Say Something:");
        dialogbuilder.setMessage(chatRoom);
        final EditText input = new EditText(MainProgram.currentActivity); input.setMaxLines(2);
        dialogbuilder.setView(input);
        dialogbuilder.setPositiveButton("Say", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Input is trimmed and then cut to at most 100 characters, before the name prefix
                // is added.
                String value = input.getText().toString().trim();
                if(value.length() > 100)
                    value = value.substring(0, Math.min(100, value.length()));
                // Each line ends with a newline, so the transcript shows one chat line per row.
                // Received lines arrive in the same form.
                final String chatLine = myName+":"+value+"\n";
                chatRoom += chatLine;
                if(currentStage == Stage.HOSTED)
                if(connections.size() > 1) {
                    // The sender field is "-1" while this menu is the current state. Otherwise it
                    // is the host's index in connections, which is 0 until the start code swaps
                    // slot 0.
                    connection.send(Message.createMessage("CHATMSG", MainProgram.gameLoop.getState() == OnlineHostMenu.this ? "-1" : ""+connections.indexOf(myConnection), chatLine));
                }
            }
        });

        dialogbuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        dialogbuilder.create().show();
	}
	/**
	 * Call the 'onBack' event method
	 */
	public void onBack() {
		// The room is withdrawn from the server before leaving. The same connection is then passed
		// to OnlineMenu for reuse.
		connection.send(Message.createMessage("UNADVERTISE"));
		MainProgram.glSurfaceView.ClearListeners();
		MainProgram.gameLoop.ChangeState(new SlideTransition(this, new OnlineMenu(connection), false));
	}

    /**
     * Always returns false, so this state never reports any point as inside its bounds.
     */
    @Override
    public boolean CheckBounds(float gl_x, float gl_y)
    {
        return(false);
    }
    
}
