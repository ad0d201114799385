/*
 * Runs the Wi-Fi lobby screen. A background thread receives UDP packets into a queue, and the game
 * loop, once per frame, drains that queue, ages out silent peers and broadcasts this device's name
 * every 30 frames. Peers are kept in two index-aligned pairs: a NetworkEntry vector and an
 * on-screen string list for players, and the same for games. Announcements with a netcode version
 * other than 17 are shown grey, and the Join Game button refuses a grey game. Each exit path stops
 * the broadcaster and listener and clears touch listeners before changing state, and the
 * manual-connect dialog passes its address to the game loop through two volatile fields.
 */
package lorrilin.game.gamestate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.EditText;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL11;

import lorrilin.system.R;
import lorrilin.system.engine.MainProgram;
import lorrilin.system.engine.TouchListener;
import lorrilin.system.network.Connection;
import lorrilin.system.network.UDPBroadcaster;
import lorrilin.system.network.UDPListener;
import lorrilin.system.network.msgParser.Message;
import lorrilin.system.network.msgParser.ParsedMessage;
import lorrilin.system.opengl.GLButton;
import lorrilin.system.opengl.GLColor;
import lorrilin.system.opengl.GLImage;
import lorrilin.system.opengl.GLRButton;
import lorrilin.system.opengl.GLString;
import lorrilin.system.opengl.GLStringList;
import lorrilin.system.opengl.GLTextField;

public class MultiMenu implements GameState {
	/**
	 * Static, so it is shared by every instance; gameFrame wraps it at 30, and a new lobby
	 * continues the count where the previous one stopped.
	 */
	static int broadcastTimer=0;
	
	/**
	 * Written by the dialog's click handler on the UI thread and read by gameFrame on the game
	 * loop. The string is set before the volatile flag, and gameFrame reads the flag first, so a
	 * raised flag always comes with its address.
	 */
	private volatile String manualConnectString;
    private volatile boolean manualConnectFlag = false;
	
	/**
	 * Receives datagrams on listenerThread and queues parsed messages, which gameFrame drains.
	 */
	private UDPListener listener;
	private Thread listenerThread;
	/**
	 * Stays null when its constructor throws IOException, so every use is null-checked; in that
	 * case the lobby still lists other devices but sends no announcements of its own.
	 */
	private UDPBroadcaster broadcaster;
	
	/**
	 * Each vector is index-aligned with its string list (players with playerList, games with
	 * gamesList): additions append to both and removals take out the same index from both, and the
	 * join and rename code depend on that.
	 */
	private Vector<NetworkEntry> players;
	private Vector<NetworkEntry> games;
	
	private GLRButton back;
	
	private GLImage myNameBorder;
	private GLString name;
	private GLTextField myName;
	private GLButton clearButton;
	
	private GLStringList playerList;
	private GLStringList gamesList;
	
	private GLImage playerListBorder;
	private GLImage gamesListBorder;
	
	private GLString title;
	private GLString visiblePlayers;
	private GLString hostedGames;
	
	private GLRButton joinGame;
	private GLRButton hostGame;
	private GLRButton manualConnect;
	
	private GLImage background;
	private GLString advanced;
	
	private SoundButton soundButton;
	private MusicButton musicButton;
	
	public MultiMenu()
	{
		float asp = MainProgram.glSurfaceView.getAspectRatio();
		this.listener = new UDPListener(8000);
		this.listenerThread = new Thread(listener);
		this.listenerThread.start();
		
		try
		{
			this.broadcaster = new UDPBroadcaster();
		}
		catch(IOException e)
		{
			Log.d("R","broadcaster error");
		}
		
		players = new Vector<NetworkEntry>();
		games = new Vector<NetworkEntry>();
		
		back = new GLRButton(
				new float[]{asp - 0.27f, -0.65f},
				new float[]{0.25f, 0.1f},
"Back", 0.06f, GLColor.RED,				
				new GLRButton.RButtonListener()
				{

					@Override
					public void event() {
						// This teardown order is repeated by the other exits: stop the listener
						// and interrupt its thread, stop the broadcaster if it exists, drop this
						// screen's touch listeners so its buttons stop reacting, then slide back
						// to MainMenu.
						listener.shutDown();
						listenerThread.interrupt();
						if(broadcaster != null) broadcaster.shutDown();
						MainProgram.glSurfaceView.ClearListeners();
						MainProgram.gameLoop.ChangeState(new SlideTransition(MultiMenu.this,new MainMenu(),false));

					}
				}
				);
		
		myNameBorder = new GLImage(R.drawable.dialog1,new float[]{asp-0.38f,0.5f},new float[]{0.38f,0.09f});
		
		name = new GLString(R.drawable.basefont, "Your Name:", new float[]{0.7f,0.67f},0.07f);
		
		myName = new GLTextField(R.drawable.basefont,new float[]{asp - 0.38f,0.5f},new float[]{0.35f,0.08f},0.05f);
		// The name is kept in the activity's private preferences under NAME, with Player as the
		// default; the change handler below writes every edit back, so the next lobby reopens with
		// it.
		myName.setText(MainProgram.currentActivity.getPreferences(0).getString("NAME", "Player"));
		
		myName.setOnChangeHandler(new GLTextField.OnChangeHandler(){

			@Override
			public void onChange(String text) {
				MainProgram.currentActivity.getPreferences(0).edit().putString("NAME", text).commit();
			}});
		
		clearButton = new GLButton(R.drawable.clear, new float[]{asp-0.76f-0.07f,0.5f}, new float[]{0.05f,0.05f}, new TouchListener(){

			@Override
			public void onTouchEvent(MotionEvent e) {
				// An empty name is still broadcast as it is; receivers that already list this
				// sender show Anonymous in its place.
				myName.setText("");
				
			}});
		
		playerList = new GLStringList(R.drawable.basefont,new float[]{-0.8f,0.1f},new float[]{0.34f,0.5f},0.06f);
		gamesList = new GLStringList(R.drawable.basefont,new float[]{0.1f,0.1f},new float[]{0.34f,0.5f},0.06f);

		playerListBorder = new GLImage(R.drawable.dialog1,new float[]{-0.8f,0.1f},new float[]{0.4f,0.6f});
		gamesListBorder = new GLImage(R.drawable.dialog1,new float[]{0.1f,0.1f},new float[]{0.4f,0.6f});

		title = new GLString(R.drawable.basefont,"Wi-Fi MultiPlayer",new float[]{-0.6f,0.9f},0.08f);
		visiblePlayers = new GLString(R.drawable.basefont, "Visible Players", new float[]{-1.15f,0.65f},0.05f);
		hostedGames = new GLString(R.drawable.basefont, "Hosted Games", new float[]{-0.25f,0.65f},0.05f);
				
		hostedGames.setColor(GLColor.YELLOW.asFloatArray());
		visiblePlayers.setColor(GLColor.YELLOW.asFloatArray());
		
		joinGame = new GLRButton(new float[]{0.1f,-0.59f},new float[]{0.35f,0.08f},
				"Join Game", 0.06f, GLColor.WHITE, new GLRButton.RButtonListener(){

					@Override
					public void event() {
						// getSelectedIndex gives -1 when nothing is selected, and in that case the
						// button does nothing.
						int idx = gamesList.getSelectedIndex();
						if(idx != -1)
						{
							// Any color on the element means a version mismatch: the only color
							// this class sets on list elements is grey, applied when a game's
							// announced version is not 17 or is missing.
							float[] c =gamesList.getCoreElement(idx).getColor();
							if(c!=null)
							{
								MainProgram.MessageBox("Netcode versions do not match - patch required. \nCould not connect.");
							}
							else
							{
								// This works because games and gamesList share indices; the
								// address comes from the entry, not from the displayed name.
								NetworkEntry entry = games.get(idx);
								InetAddress addr = entry.getAddress();
								if(broadcaster != null) broadcaster.shutDown();
								listener.shutDown();
								listenerThread.interrupt();
								MainProgram.glSurfaceView.ClearListeners();
								MainProgram.gameLoop.ChangeState(new JoinGameMenu(addr));
							}
						}
					}});
		hostGame = new GLRButton(new float[]{-0.8f,-0.59f},new float[]{0.35f,0.08f},
				"Host Game", 0.06f, GLColor.WHITE, new GLRButton.RButtonListener(){

					@Override
					public void event() {
						if(broadcaster != null) broadcaster.shutDown();
						listener.shutDown();
						listenerThread.interrupt();
						MainProgram.glSurfaceView.ClearListeners();
						MainProgram.gameLoop.ChangeState(new HostGameMenu());
						
					}});
		background = new GLImage(R.drawable.gridbg, new float[]{0.0f,0.0f}, new float[]{asp,1.0f});
		advanced = new GLString(R.drawable.basefont, "Advanced:", new float[]{asp-0.94f,0.3f},0.06f);
		manualConnect = new GLRButton(new float[]{asp-0.6f,0.18f},new float[]{0.4f,0.07f},"Connect by IP", 0.05f,
				GLColor.WHITE, new GLRButton.RButtonListener(){

					@Override
					public void event() {
						// Only opens the dialog; the connection itself happens later in gameFrame,
						// after the user presses Connect.
						manualConnect();
						
					}});
		
		manualConnect.setImages(R.drawable.button2, R.drawable.button2pressed);
		
		musicButton = new MusicButton(new float[]{-asp+0.1f,-0.9f},new float[]{0.1f,0.1f});
		soundButton = new SoundButton(new float[]{-asp+0.3f,-0.9f},new float[]{0.1f,0.1f});
		
		MainProgram.hideBanner();
		
	}
	@Override
	public void gameFrame() {
		// Pre-increment then modulo cycles the counter through 1..29 and then 0; for example, 29
		// becomes 30 % 30 = 0, so one broadcast goes out every 30 frames.
		broadcastTimer = ++broadcastTimer % 30;
		if(broadcastTimer == 0 && broadcaster != null)
		{
			// Announcement layout: the header, then the name as argument 1 and the netcode version
			// 17 as argument 2, which are the positions the receiving code below reads.
			broadcaster.sendBroadcast(Message.createMessage("BROADCASTPLAYER",myName.getText(),"17"));
			
		}
		// Every entry loses one tick per frame and starts or resets at 150, so a peer that goes
		// quiet disappears after 150 frames without a packet. Removing index i from both
		// structures and stepping i back makes sure the element that slides into slot i is still
		// checked.
		for(int i=0;i<players.size();i++)
		{
			NetworkEntry e = players.elementAt(i);
			e.decreaseTime(1);
			if(e.isExpired())
			{
				players.remove(i);
				playerList.removeElement(i);
				i--;
				continue;
			}
		}
		for(int i=0;i<games.size();i++)
		{
			NetworkEntry e = games.elementAt(i);
			e.decreaseTime(1);
			if(e.isExpired())
			{
				games.remove(i);
				gamesList.removeElement(i);
				i--;
				continue;
			}
		}
		// The whole queue is drained each frame, so a burst of packets is fully applied before the
		// next draw.
		while(!listener.isQueueEmpty())
		{
			ParsedMessage msg = listener.getIncomingMessage();
			// The listener attaches the sender's address, and that address, not the announced
			// name, identifies a peer; two devices with the same name therefore get separate rows.
			InetAddress addr =(InetAddress ) msg.getAttachment();
			
			// Skips this device's own broadcasts, which would otherwise list it as a visible
			// player.
			if(Connection.getLocalIpAddress().equals(addr))
				continue;
			
			// A malformed message only stops its own handling; the loop then moves on to the next
			// queued message.
			try
			{
				if(msg.testHeader("BROADCASTPLAYER"))
				{
					boolean found = false;
					int i=0;
					// i follows the position of e so the matching playerList element can be
					// updated, which depends on the vector and the list sharing indices.
					for(NetworkEntry e : players)
					{
						if(e.getAddress().equals(addr))
						{
							found = true;
							e.resetTimeOut();
							int netversion;
							// An announcement with fewer than three fields carries no version and
							// gets -1, which fails the 17 check and greys the row.
							if(msg.getSize() < 3)
							{
								netversion = -1;
							}
							else
							{
								netversion = msg.argInt(2);
							}
							// A known sender's name is refreshed on every announcement, so renames
							// appear in the list; an empty name is shown as Anonymous.
							playerList.getCoreElement(i).SetString(msg.argStr(1).length() > 0 ? msg.argStr(1) : "Anonymous");
							if(netversion != 17)
								{
								playerList.getCoreElement(i).setColor(GLColor.GREY.asFloatArray());
								}
							break;
						}
						i++;
					}
					// A new sender starts with a 150-frame timeout and is appended to both
					// structures, so it lands at the same index in each.
					if(!found)
					{
						players.add(new NetworkEntry(addr,150,msg.argStr(1)));
						playerList.addElement(msg.argStr(1));
					}
					
				}
				else if(msg.testHeader("BROADCASTGAME"))
				{
					// Same handling as BROADCASTPLAYER but on the games vector and list; the grey
					// set here is the color the Join Game button checks.
					boolean found = false;
					int i=0;
					for(NetworkEntry e : games)
					{
						if(e.getAddress().equals(addr))
						{
							found = true;
							e.resetTimeOut();
							int netversion;
							if(msg.getSize() < 3)
							{
								netversion = -1;
							}
							else
							{
								netversion = msg.argInt(2);
							}
							gamesList.getCoreElement(i).SetString(msg.argStr(1).length() > 0 ? msg.argStr(1) : "Anonymous");
							if(netversion != 17)
							{
								gamesList.getCoreElement(i).setColor(GLColor.GREY.asFloatArray());
							}
							break;
						}
						i++;
					}
					if(!found)
					{
						games.add(new NetworkEntry(addr,150,msg.argStr(1)));
						gamesList.addElement(msg.argStr(1));
					}
				
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

        // The flag is cleared before the lookup, so a failed lookup shows its message once rather
        // than on every frame. InetAddress.getByName accepts a literal address or a host name, and
        // a host name may need a DNS lookup on this thread.
        if (manualConnectFlag)
        {
            manualConnectFlag = false;

            InetAddress addr;
            try
            {
                addr = InetAddress.getByName(manualConnectString);
            }
            catch (UnknownHostException e)
            {
                e.printStackTrace();
                MainProgram.MessageBox("Failed to connect");
                // Returning here leaves the listener and broadcaster running, so the lobby stays
                // usable for another try.
                return;
            }

            if(broadcaster != null) broadcaster.shutDown();
            listener.shutDown();
            listenerThread.interrupt();
            MainProgram.glSurfaceView.ClearListeners();
            MainProgram.gameLoop.ChangeState(new JoinGameMenu(addr));
        }
	}

	@Override
	public void Draw(GL11 gl) {
		

		// The background is drawn first, each list border before the list it frames, and
		// myNameBorder before myName.
		background.Draw(gl);
		playerListBorder.Draw(gl);
		gamesListBorder.Draw(gl);
		title.Draw(gl);
		playerList.Draw(gl);
		gamesList.Draw(gl);
		hostedGames.Draw(gl);
		visiblePlayers.Draw(gl);
		hostGame.Draw(gl);
		joinGame.Draw(gl);
		back.Draw(gl);
		myNameBorder.Draw(gl);
		myName.Draw(gl);
		name.Draw(gl);
		clearButton.Draw(gl);
		advanced.Draw(gl);
		manualConnect.Draw(gl);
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
    public boolean CheckBounds(float x, float y)
    {
		return false;
    }
	
	public void manualConnect()
    {
        AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(
            MainProgram.currentActivity);

        dialogbuilder.setTitle("Manual Connect");
        dialogbuilder.setMessage("Enter game IP Address:");

        final EditText input = new EditText(MainProgram.currentActivity);
        dialogbuilder.setView(input);

        // Prefills the field with the last address entered, stored under MANUALIP, or with a
        // sample address on first use.
        input.setText(MainProgram.currentActivity.getPreferences(0).getString("MANUALIP",
                                                                              "192.168.1.123")); // Default.

        dialogbuilder.setPositiveButton("Connect",
                                        new DialogInterface.OnClickListener()
            { // Create a handler for the "Connect" button.
                public void onClick(
                    DialogInterface dialog, int whichButton)
                {
                    String value = input.getText().toString();

                    // Runs on the UI thread and only records the string and raises the flag;
                    // resolving the address and changing state are left to gameFrame. The address
                    // is saved even if it later fails to resolve.
                    manualConnectString = value;
                    manualConnectFlag = true;
                    MainProgram.currentActivity.getPreferences(0).edit().putString("MANUALIP", value).commit();
                }
            });
        dialogbuilder.setNegativeButton("Cancel",
                                        new DialogInterface.OnClickListener()
                                        {
                                            // Cancel only closes the dialog; the flag stays down.
                                            public void onClick(DialogInterface dialog, int whichButton)
                                            {
                                            }
                                        });

        dialogbuilder.create().show();
    }
	
	/**
	 * Tracks one sender by address with a countdown in frames; defaultTimeout keeps the starting
	 * value so resetTimeOut can restore it.
	 */
	private class NetworkEntry
	{
		private InetAddress addr;
		private int timeout;
		private String name;
		private int defaultTimeout;
		
		
		
		public NetworkEntry(InetAddress addr, int timeout, String name)
		{
			this.addr = addr;
			this.timeout = timeout;
			this.name = name;
			this.defaultTimeout = timeout;
		}
		public void resetTimeOut()
		{
			this.timeout = defaultTimeout;
		}
		public String getName()
		{
			return this.name;
		}
		public void decreaseTime(int val)
		{
			// Clamped at zero because isExpired tests for exactly zero; without the clamp, a step
			// larger than the time left would skip past zero and the entry would never expire.
			timeout -= val;
			if(timeout < 0)
				timeout = 0;
		}
		public boolean isExpired()
		{
			return timeout==0;
		}
		public int getTimeOut()
		{
			return timeout;
		}
		public InetAddress getAddress()
		{
			return addr;
		}
	}
	@Override
	public void onDestroy() 
	{
		if(broadcaster != null) broadcaster.shutDown();
		listener.shutDown();
		
	}
	@Override
	public void onBack() 
	{
		// The hardware back key runs the same teardown and slide transition as the Back button.
		listener.shutDown();
		listenerThread.interrupt();
		if(broadcaster != null) broadcaster.shutDown();
		MainProgram.glSurfaceView.ClearListeners();
		MainProgram.gameLoop.ChangeState(new SlideTransition(MultiMenu.this,new MainMenu(),false));
	}
}
