/*
 * Runs the client side of joining a named online game room. It asks the server to join, waits for
 * the reply, then asks the host for a place and keeps the player list, color picks, game settings
 * and chat in step with the messages that arrive. gameFrame advances a three-step stage machine
 * and reads at most one incoming message per call, while Draw renders the lobby widgets built in
 * the constructor. The connections vector and the playersList rows are kept in the same order, so
 * one index names the same player in both. When the host sends STARTGAME, or the last chunk of a
 * saved game, the server connection takes the place of the first entry and a MultiplayerGame is
 * built and shown; onBack leaves the room and returns to OnlineMenu.
 */
package lorrilin.game.gamestate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL11;

import lorrilin.game.game.MultiplayerGame;
import lorrilin.game.game.SavedGame;
import lorrilin.system.R;
import lorrilin.system.engine.MainProgram;
import lorrilin.system.network.Connection;
import lorrilin.system.network.LocalConnection;
import lorrilin.system.network.UDTConnection;
import lorrilin.system.network.UDTListener;
import lorrilin.system.network.VirtualConnection;
import lorrilin.system.network.msgParser.Message;
import lorrilin.system.network.msgParser.ParsedMessage;
import lorrilin.system.opengl.GLColor;
import lorrilin.system.opengl.GLImage;
import lorrilin.system.opengl.GLImageList;
import lorrilin.system.opengl.GLRButton;
import lorrilin.system.opengl.GLString;
import lorrilin.system.opengl.GLStringList;

public class OnlineJoinMenu implements GameState {

    /**
     * Stages only move forward: JOINING sends JOIN and goes straight to WAITING, and WAITING goes
     * to JOINED on a JOINED reply. Nothing in this class returns to an earlier stage.
     */
    private enum Stage {
        JOINING,
        WAITING,
        JOINED
    }


    private GLColor myColor;
    /**
     * Set from a STARTSAVEDGAME message and copied into isTimeLimited there; the STARTGAME branch
     * uses its own local of the same name instead.
     */
    private boolean timeLimit;

    //network connections
    private UDTConnection connection;
    /**
     * Random value in 0..9999 sent with REQUEST_JOIN. A JOIN_RESPONSE or GTFO carrying the same
     * value is treated as addressed to this client, because its client id is not known yet when it
     * asks.
     */
    private int randomNum;
    private Stage currentStage = Stage.JOINING;
    private String roomName;
    private String myName;
    /**
     * Makes sure REQUEST_JOIN is sent only on the first frame in the JOINED stage.
     */
    private boolean sentJoinRequest = false;
    /**
     * This player's own entry in connections; it is created on the own JOIN_RESPONSE and is null
     * until then.
     */
    private VirtualConnection myConnection;
    /**
     * Stays -1 until the own JOIN_RESPONSE arrives; the color handler ignores picks while it is
     * negative, which also keeps it from touching the still-null myConnection.
     */
    private int myClientId = -1;

    /**
     * Entries are appended in the same order as the playersList rows, and UPDATE_COLOR and
     * GOOD_BYE rely on that to use one index for both.
     */
    private Vector<Connection> connections = new Vector<Connection>(); //connections to players in my game
    //game parameters
    private boolean isTimeLimited = false;
    private int numOfRounds = 3;
    private int numOfBots = 0;
    /**
     * Collects every chat line sent or received, each ending in a newline, and is shown as the
     * dialog message in showChat.
     */
    private String chatRoom = ""; //what ppl said in my room

    //saved game variables
    private int numChunks = 0;
    /**
     * Chunks are appended in the order they arrive and are parsed only once the last one is in.
     */
    private String savedData = new String();
    private int seed = 0;
    

    private GLRButton backButton;
    private GLString title;
    private GLString playersStr, stateStr, state, timeLimitStr, numBotsStr, numRoundsStr;
    private GLStringList playersList;
    private GLImage playersListBorder, background, colorListBorder;
    private GLImageList colorList;
    private GLRButton chatButton;

    private MusicButton musicButton;
    private SoundButton soundButton;



    /**
     * Builds every widget once. The x positions are offsets from the aspect ratio asp, so the
     * widgets on the left and right follow the screen edges whatever the screen shape.
     */
    public OnlineJoinMenu(UDTConnection serverConnection, String roomName, String myName) {
        this.connection = serverConnection;
        this.roomName = roomName;
        this.myName = myName;

        float asp = MainProgram.glSurfaceView.getAspectRatio();
        background = new GLImage(R.drawable.gridbg, new float[]{0.0f, 0.0f}, new float[]{asp, 1.0f});
        backButton = new GLRButton(new float[]{asp - 0.27f, -0.65f}, new float[]{0.25f, 0.1f},
            "Back", 0.06f, GLColor.RED, new GLRButton.RButtonListener() {
                @Override
                public void event() {
                    onBack();
                }
            });

        playersList = new GLStringList(R.drawable.basefont, new float[]{-asp + 0.7f, 0.1f}, new float[]{0.51f, 0.42f}, 0.06f);
        playersListBorder = new GLImage(R.drawable.dialog1, new float[]{-asp + 0.7f, 0.1f}, new float[]{0.55f, 0.50f});
        final String titleStr = roomName + "'s Room";
        // Centers the title roughly by its length: a title of 10 characters gives an x start of
        // -0.04 * 11 = -0.44.
        title = new GLString(R.drawable.basefont, titleStr, new float[]{-0.04f * (titleStr.length() + 1), 0.9f}, 0.08f);
        playersStr = new GLString(R.drawable.basefont, "Game Room:", new float[]{-asp + 0.2f, 0.65f}, 0.05f);
        playersStr.setColor(GLColor.YELLOW.asFloatArray());

        stateStr = new GLString(R.drawable.basefont, "State:", new float[]{-asp + 0.1f, -0.5f}, 0.06f);
        state = new GLString(R.drawable.basefont, "Joining..", new float[]{-asp + 0.1f, -0.6f}, 0.06f);
        stateStr.setColor(GLColor.WHITE.asFloatArray());
        state.setColor(GLColor.ORANGE.asFloatArray());

        // These texts show until the first own JOIN_RESPONSE or an UPDATE_CONFIG calls
        // updateGameConfig with the host's settings.
        timeLimitStr = new GLString(R.drawable.basefont, "Time Limit: No", new float[]{-0.18f, 0.3f}, 0.06f);
        numBotsStr = new GLString(R.drawable.basefont, "Bots: 3", new float[]{-0.18f, 0.5f}, 0.06f);
        numRoundsStr = new GLString(R.drawable.basefont, "Rounds: 5", new float[]{-0.18f, 0.4f}, 0.06f);

        chatButton = new GLRButton(new float[]{-0.1f, -0.3f}, new float[]{0.1f, 0.1f}, "",
            0.06f, GLColor.WHITE, new GLRButton.RButtonListener() {

                @Override
                public void event() {
                    showChat();
                    // Opening the chat puts the images back in their normal order, which CHATMSG
                    // swaps to flag unread lines.
                    chatButton.setImages(R.drawable.chat, R.drawable.chat2);
                }
            });

        chatButton.setImages(R.drawable.chat, R.drawable.chat2);
        musicButton = new MusicButton(new float[]{-asp + 0.1f, -0.9f}, new float[]{0.1f, 0.1f});
        soundButton = new SoundButton(new float[]{-asp + 0.3f, -0.9f}, new float[]{0.1f, 0.1f});

        // Holds one swatch for each GLColor.ALL entry, each a blank image tinted with that color,
        // so the mask color of the selected element is the picked color.
        colorList = new GLImageList(new float[]{asp - 0.3f, -0.1f}, new float[]{0.1f, 0.36f});
        for (GLColor c : GLColor.ALL) {
            GLImage color = new GLImage(-1, new float[]{0.0f, 0.0f}, new float[]{1.0f, 1.0f});
            color.setMaskColor(c);
            colorList.addElement(color);
        }
        colorListBorder = new GLImage(R.drawable.powerscale, new float[]{asp - 0.3f, -0.105f}, new float[]{0.15f, 0.41f});
        colorListBorder.setMaskColor(new GLColor(0.5f, 0.5f, 0.5f, 1.0f));
        colorList.setSelectedIndex(0);

        colorList.setOnSelectHandler(new GLImageList.onSelectHandler() {

            @Override
            public void onSelect(int idx, float y) {
                //check if I am in room, then if color is already picked
                if (myClientId < 0) { //not in room
                    return;
                }

                // A pick is rejected if any listed player already shows the selected color, this
                // player included, so choosing one's own current color sends nothing.
                GLColor sel = colorList.getSelected().getMaskColor();
                // Row of this player's name in playersList. If the name appears more than once the
                // last match wins, and it stays 0 if nothing matches.
                int mypos = 0;
                for (int i = 0; i < playersList.size(); i++) {
                    GLColor c = new GLColor(playersList.getCoreElement(i).getColor());
                    if (playersList.getCoreElement(i).getAsciiString().equals(myName)) {
                        mypos = i;
                    }
                    if (c.equals(sel)) {
                        //taken
                        return;
                    }
                }

                // Tells the server first, then updates the local row and the own connection
                // without waiting for an echo.
                connection.send(Message.createMessage("UPDATE_COLOR", myClientId + "", sel.getName()));
                playersList.getCoreElement(mypos).setColor(colorList.getSelected().getMaskColor().asFloatArray());

                myColor = sel;
                myConnection.setColor(sel);

            }
        });
    }



    public void gameFrame() {
        try {
            // At most one message is read per frame, so a burst of messages is handled over
            // several frames.
            switch (currentStage) {
                case JOINING:
                    // Sent only once, because the stage changes straight after.
                    connection.send(Message.createMessage("JOIN", roomName));
                    currentStage = Stage.WAITING;
                    break;
                case WAITING:
                    if (connection.hasIncomingMessages()) {
                        ParsedMessage pm = connection.getIncomingMessage();
                        if (pm.testHeader("JOINED")) {
                            state.SetString("Joined");
                            state.setColor(GLColor.GREEN.asFloatArray());
                            currentStage = Stage.JOINED;
                        } else if (pm.testHeader("JOINED_ERROR")) {
                            // The dialog returns to OnlineMenu only when its button is pressed;
                            // until then the stage stays WAITING.
                            MainProgram.MessageBoxStrict("Could not join: " + pm.argStr(1), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    MainProgram.glSurfaceView.ClearListeners();

                                    MainProgram.gameLoop.ChangeState(new SlideTransition(OnlineJoinMenu.this,
                                        new OnlineMenu(connection), false));
                                }
                            });


                        }
                    }
                    break;
                case JOINED:
                    if (!sentJoinRequest) {
                        sentJoinRequest = true;
                        randomNum = (int) (Math.random() * 10000);
                        connection.send(Message.createMessage("REQUEST_JOIN", myName, "" + randomNum));
                    }
                    //Ask host to join the room... room info will be broadcasted
                    if (connection.hasIncomingMessages()) {
                        ParsedMessage pm = connection.getIncomingMessage();
                        Log.d("R", "MSG: " + pm.getOriginalString());
                        if (pm.testHeader("ROOM_CLOSED")) {
                            MainProgram.MessageBox("Host has left the game!");
                            onBack();
                            break;
                        } else if (pm.testHeader("GTFO")) {
                            // A GTFO with a different random number concerns another player and is
                            // ignored here.
                            int randNum = pm.argInt(1);
                            String reason = pm.argStr(2);
                            if (randNum == randomNum) {
                                MainProgram.MessageBox("You were booted from the game: " + reason);
                                onBack();
                            }
                            break;
                        } else if (pm.testHeader("JOIN_RESPONSE")) { //a player (me or someone else) joined the room
                            int randNum = pm.argInt(1);
                            if (randNum == randomNum) { //ME (someone else might have requested a join at same time)
                                // Own reply layout: arg 3 is my id and arg 4 my color. Arg 5
                                // counts the players already in the room, their name, color and id
                                // triples start at arg 6, and rounds, bots and time limit follow.
                                myClientId = pm.argInt(3);
                                String myColorName = pm.argStr(4);
                                this.myColor = GLColor.getByName(myColorName);

                                //now go through all other names and colors
                                int vSize = pm.argInt(5);
                                for (int i = 0; i < vSize * 3; i += 3) {
                                    String name = pm.argStr(i + 6);
                                    String color = pm.argStr(i + 7);
                                    int clientId = pm.argInt(i + 8);

                                    playersList.addElement(name);
                                    playersList.getCoreElement(playersList.size() - 1).setColor(GLColor.getByName(color).asFloatArray());

                                    VirtualConnection vc = new VirtualConnection();
                                    vc.setName(name);
                                    vc.setId(clientId);
                                    vc.setColor(GLColor.getByName(color));

                                    connections.add(vc);
                                }

                                // The three settings come after the last triple: with vSize = 2
                                // the triples fill args 6..11, so rounds is arg 12, bots arg 13
                                // and the time limit arg 14.
                                numOfRounds = pm.argInt(vSize * 3 + 6);
                                numOfBots = pm.argInt(vSize * 3 + 7);
                                isTimeLimited = Boolean.parseBoolean(pm.argStr(vSize * 3 + 8));
                                updateGameConfig();

                                myConnection = new VirtualConnection();
                                myConnection.setColor(this.myColor);
                                myConnection.setId(myClientId);
                                myConnection.setName(myName);
                                // Own row is added after all the existing players, matching the
                                // order in which connections receives myConnection below.
                                playersList.addElement(myName);
                                playersList.getCoreElement(playersList.size() - 1).setColor(GLColor.getByName(myColorName).asFloatArray());

                                //add myself
                                connections.add(myConnection);
                            } else { //someone else
                                // Another player's reply gives the name in arg 2, the id in arg 3
                                // and the color in arg 4.
                                int hisClientId = pm.argInt(3);
                                String hisName = pm.argStr(2);
                                String hisColorName = pm.argStr(4);
                                GLColor hisColor = GLColor.getByName(hisColorName);
                                playersList.addElement(hisName);
                                playersList.getCoreElement(playersList.size() - 1).setColor(hisColor.asFloatArray());

                                VirtualConnection vc = new VirtualConnection();
                                vc.setName(hisName);
                                vc.setId(hisClientId);
                                vc.setColor(hisColor);

                                connections.add(vc);

                            }
                        } else if (pm.testHeader("UPDATE_COLOR")) {
                            int clientId = pm.argInt(1);
                            GLColor color = GLColor.getByName(pm.argStr(2));
                            int i = 0;
                            // i counts connections and is used as the playersList row, since both
                            // lists share one order; an id that matches nothing changes nothing.
                            for (Connection c : connections) {
                                if (c.getId() == clientId) {
                                    c.setColor(color);
                                    playersList.getCoreElement(i).setColor(color.asFloatArray());
                                    break;
                                }
                                i++;
                            }
                        } else if (pm.testHeader("UPDATE_CONFIG")) {
                            numOfRounds = pm.argInt(1);
                            numOfBots = pm.argInt(2);
                            if (numOfBots > 0) {
                                MainProgram.OneTimeNotification("BOTSRATINGS", "Note: Games with computer players are unranked and do not affect player rankings!");
                            }
                            isTimeLimited = Boolean.parseBoolean(pm.argStr(3));
                            updateGameConfig();
                        } else if (pm.testHeader("CHATMSG")) {
                            String str = pm.argStr(2);
                            chatRoom += str;
                            // Swapping the image order marks the chat button until the player
                            // opens it.
                            chatButton.setImages(R.drawable.chat2, R.drawable.chat);
                        } else if (pm.testHeader("STARTGAME")) {
                            int numRounds = pm.argInt(1);
                            int numBots = pm.argInt(2);
                            int seed = pm.argInt(3);
                            boolean timeLimit = Boolean.parseBoolean(pm.argStr(4));
                            // Bots get ids 1000, 1001, ... and the names AI 1, AI 2, .... Each
                            // takes the first ALL2 color not yet held in connections, counting
                            // bots added earlier in this loop, so two bots take the first two free
                            // colors.
                            for (int i = 0; i < numBots; i++) {
                                LocalConnection bot = new LocalConnection();
                                bot.setId(i + 1000);
                                bot.setIsAI(true);
                                bot.setName("AI " + (i + 1));
                                bot.setColor(pickUniqueColor(connections));
                                connections.add(bot);
                            }

                            //START MAIN GAME
                            MainProgram.glSurfaceView.ClearListeners();

                            UDTListener listener = new UDTListener();
                            // The first entry's color, id and name are copied onto the server
                            // connection, so index 0 keeps the same identity but sends over the
                            // real link. If the room was empty when this client joined, index 0 is
                            // this player's own entry.
                            Connection firstCon = connections.elementAt(0);
                            connection.setColor(firstCon.getColor());
                            connection.setId(firstCon.getId());
                            connection.setName(firstCon.getName());
                            connections.setElementAt(connection, 0); //replace the first player's entry with the server connection
                            listener.addConnection(connection);
                            // Only the server connection is registered with the listener; the
                            // other entries are VirtualConnection or bot LocalConnection objects.
                            MultiplayerGame mpg = new MultiplayerGame(connections, numRounds, seed, myClientId, listener);
                            if (timeLimit) {
                                // SetTurnTime(20) is called only when the host turned the time
                                // limit on; otherwise it is not called.
                                mpg.SetTurnTime(20);
                            }
                            mpg.StartRound();

                            MainProgram.gameLoop.ChangeState(new FadeOutFadeIn(this, new FireStage(mpg)));
                        } else if (pm.testHeader("STARTSAVEDGAME")) {
                            // These assign the fields, not locals, so the later call to
                            // StartSavedMultiplayerGame and its isTimeLimited check see them when
                            // the last chunk arrives.
                            seed = pm.argInt(1);
                            timeLimit = Boolean.parseBoolean(pm.argStr(2));
                            numChunks = pm.argInt(3);
                            this.isTimeLimited = this.timeLimit;
                        } else if (pm.testHeader("SAVED_CHUNK")) {
                            // Dropping the header leaves only the payload, which toString turns
                            // back into text.
                            pm.remove(0);
                            String chunk = pm.toString();
                            chunk = chunk.replace((char) 2, (char) 0); //restore lost nulls
                            savedData += chunk;
                            numChunks--;
                            // The game starts on the chunk that brings the count to zero. If
                            // STARTSAVEDGAME announced zero chunks, the first chunk makes the
                            // count negative and this test is never met.
                            if (numChunks == 0) {
                                //chunks complete
                                StartSavedMultiplayerGame(seed, savedData);
                            }
                        } else if (pm.testHeader("GOOD_BYE")) {
                            int idx = pm.argInt(1);
                            // Index 0 is treated as the host; any other index removes the same
                            // position from both connections and playersList.
                            if (idx == 0) {
                                MainProgram.MessageBox("Host has left the game!");
                                onBack();
                                break;
                            }
                            connections.remove(idx);
                            playersList.removeElement(idx);
                        }

                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Widgets are drawn in this order, background first, so the ones drawn later sit on top of the
     * earlier ones.
     */
    public void Draw(GL11 gl) {
        background.Draw(gl);
        playersListBorder.Draw(gl);
        playersList.Draw(gl);
        musicButton.Draw(gl);
        soundButton.Draw(gl);
        title.Draw(gl);
        backButton.Draw(gl);
        playersStr.Draw(gl);
        stateStr.Draw(gl);
        state.Draw(gl);
        colorListBorder.Draw(gl);
        colorList.Draw(gl);
        chatButton.Draw(gl);
        numBotsStr.Draw(gl);
        numRoundsStr.Draw(gl);
        timeLimitStr.Draw(gl);
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    public void onBack() {
        // Tells the server this client is leaving the room before switching back; the same
        // connection is then handed to OnlineMenu.
        connection.send(Message.createMessage("LEAVE_ROOM"));
        MainProgram.glSurfaceView.ClearListeners();
        MainProgram.gameLoop.ChangeState(new SlideTransition(this,
            new OnlineMenu(connection), false));
    }

    public boolean CheckBounds(float gl_x, float gl_y) {
        return false;
    }



    /**
     * Scans GLColor.ALL2 in order and returns the first color that no connection holds, comparing
     * by reference. It returns null when every color is in use.
     */
    public GLColor pickUniqueColor(Vector<Connection> connections) {
        for (int i = 0; i < GLColor.ALL2.size(); i++) {
            GLColor ci = GLColor.ALL2.get(i);
            boolean taken = false;
            for (int j = 0; j < connections.size(); j++) {
                GLColor cj = connections.get(j).getColor();
                if (ci == cj) {
                    taken = true;
                    break;
                }
            }
            if (!taken) {
                return ci;
            }
        }

        return null;
    }


    /**
     * Rewrites the three setting texts from the fields; called after the own JOIN_RESPONSE and
     * after each UPDATE_CONFIG.
     */
    private void updateGameConfig() {
        numBotsStr.SetString("Bots: " + numOfBots);
        numRoundsStr.SetString("Rounds: " + numOfRounds);
        timeLimitStr.SetString("Time Limit: " + (isTimeLimited ? "Yes" : "No"));
    }

    /**
     * Shows the whole chatRoom text as the dialog message above a single text field, built on
     * MainProgram.currentActivity.
     */
    private void showChat() {
        AlertDialog.Builder dialogbuilder;
        dialogbuilder = new AlertDialog.Builder(MainProgram.currentActivity);
        dialogbuilder.setTitle("Say Something:");
        dialogbuilder.setMessage(chatRoom);

        final EditText input = new EditText(MainProgram.currentActivity);
        dialogbuilder.setView(input);

        dialogbuilder.setPositiveButton("Say", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                String value = input.getText().toString().trim();
                // Input is trimmed and then cut to its first 100 characters, so 130 characters
                // become 100.
                if (value.length() > 100) {
                    value = value.substring(0, Math.min(100, value.length()));
                }
                String chatLine = myName + ":" + value + "\n";
                chatRoom += chatLine;
                // The line is always added locally, but it is sent, with -1 as the first argument,
                // only once joined and only while another connection exists.
                if (currentStage == Stage.JOINED && connections.size() > 1) {
                    connection.send(Message.createMessage("CHATMSG", "-1", chatLine));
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
     * Called from gameFrame when the last SAVED_CHUNK arrives. It does the same index 0 swap as
     * STARTGAME, but builds the game from the imported save and this player's name instead of a
     * round count.
     */
    public void StartSavedMultiplayerGame(int seed, String save) throws ClassNotFoundException {
        //parse the savedData String into a SavedGame object
        SavedGame savedData = SavedGame.Import(save);
        MainProgram.glSurfaceView.ClearListeners();

        UDTListener listener = new UDTListener();
        Connection firstCon = connections.elementAt(0);
        connection.setColor(firstCon.getColor());
        connection.setId(firstCon.getId());
        connection.setName(firstCon.getName());
        connections.setElementAt(connection, 0); //replace the first player's entry with the server connection
        listener.addConnection(connection);
        MultiplayerGame mpg = new MultiplayerGame(connections, seed, listener, myName, savedData);

        // isTimeLimited here holds the value copied from the STARTSAVEDGAME message.
        if (isTimeLimited) {
            mpg.SetTurnTime(20);
        }

        // Resumes in FireStage or RoundStatsMenu if the save was made there; any other saved state
        // opens InventoryMenu.
        if (savedData.state.equals("FireStage")) {
            MainProgram.gameLoop.ChangeState(new FadeOutFadeIn(this, new FireStage(mpg)));
        } else if (savedData.state.equals("RoundStats")) {
            MainProgram.gameLoop.ChangeState(new FadeOutFadeIn(this, new RoundStatsMenu(mpg)));
        } else {
            MainProgram.gameLoop.ChangeState(new FadeOutFadeIn(this, new InventoryMenu(mpg)));
        }
    }


}
