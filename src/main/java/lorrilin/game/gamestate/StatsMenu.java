package lorrilin.game.gamestate;

import javax.microedition.khronos.opengles.GL11;

import android.content.Context;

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

/**
 * Global rankings screen. It asks the server for a stats page and the top three, shows the rows in
 * six parallel lists, and lets the player page up and down.
 */
public class StatsMenu implements GameState {
	private GLRButton upButton = null;
	private GLRButton downButton = null;

	private UDTConnection serverConnection = null;
	private boolean sentRequest = false;
	/**
	 * Page offset sent with every GET_STATS request. Each up or down press changes it by one.
	 */
	private int offset = 0;
	private float asp;
	private GLImage background;
	private GLRButton backButton;
	private GLString myName;
	private GLString title;
	private GLString[] headers;
	private GLStringList indices;
	private GLStringList names;
	private GLStringList scores;
	private GLStringList wins;
	private GLStringList kills;
	private GLStringList earth;
	private GLImage borderTop;
	private GLImage borderBottom;
	private GLImage borderLeft;
	private GLImage borderRight;
	private GLString award1;
	private GLString award2;
	private GLString award3;
	private GLImage bronze;
	private GLImage silver;
	private GLImage gold;
	private MusicButton musicButton;
	private SoundButton soundButton;

	public StatsMenu(final UDTConnection serverConnection) {
		this.serverConnection = serverConnection;
		serverConnection.send(Message.createMessage("GET_PUBLIC_LIST"));

		asp = MainProgram.glSurfaceView.getAspectRatio();

		float[] p1 = { 0f, 0f };
		float[] p2 = { asp, 1f };
		background = new GLImage(R.drawable.gridbg, p1, p2);

		float[] point1 = { asp - 0.27f, -0.85f };
		float[] dim1 = { 0.25f, 0.1f };
		GLColor color = GLColor.RED;
		GLRButton.RButtonListener list = new GLRButton.RButtonListener() {
			@Override
			public void event() {
				onBack();
			}
		};
		backButton = new GLRButton(point1, dim1, "Back", 0.06f, color, list);
		// The stored name defaults to "Player". It is sent with GET_STATS and matched against rows
		// to mark the player's own row.
		String name = MainProgram.currentActivity.getPreferences(Context.MODE_PRIVATE).getString("NAME", "Player");
		float[] position1 = { -(asp) + 0.1f, 0.7f };
		myName = new GLString(R.drawable.basefont, name, position1, 0.07f);
		myName.centerAroundPoint(0, 0.75f);
		myName.setColor(GLColor.YELLOW.asFloatArray());

		float[] position8 = { -0.6f, 0.9f };
		title = new GLString(R.drawable.basefont, "Global Rankings", position8, 0.08f);
		title.centerAroundPoint(0, 0.9f);
		headers = new GLString[6];
		float counter = -asp;// start at the very left
		counter += asp / 15f;// add a margin
		float add = 0;// no add first
		float increment = asp / 12f;
		// counter becomes the first column's x. With asp 1.5 that is -1.5 + 0.1 + 0.125 = -1.275.
		float[] p = { counter += add + increment, 0.1f };
		float[] dim = { asp / 10f, 0.45f };
		indices = new GLStringList(R.drawable.basefont, p, dim, 0.05f);
		// Each header sits one current increment left of its column's x.
		float[] position = { counter - increment, 0.6f };
		headers[0] = new GLString(R.drawable.basefont, " #", position, 0.05f);
		// Java reads the old increment before the inner assignment replaces it. Each column
		// therefore moves right by the previous increment plus its own. With asp 1.5 the first
		// column is at -1.275 and this one at -1.275 + 0.125 + 0.429 = -0.721.
		float[] p2a = { counter += increment + (increment = asp / 3.5f), 0.1f };
		float[] dim2a = { asp / 3.5f, 0.45f };
		names = new GLStringList(R.drawable.basefont, p2a, dim2a, 0.05f);
		float[] position2 = { counter - increment, 0.6f };
		headers[1] = new GLString(R.drawable.basefont, " Name", position2, 0.05f);
		float[] p3 = { counter += increment + (increment = asp / 7f), 0.1f };
		float[] dim3 = { asp / 7f, 0.45f };
		scores = new GLStringList(R.drawable.basefont, p3, dim3, 0.05f);
		float[] position3 = { counter - increment, 0.6f };
		headers[2] = new GLString(R.drawable.basefont, " Score", position3, 0.05f);
		float[] p4 = { counter += increment + (increment = asp / 8f), 0.1f };
		float[] dim4 = { asp / 8f, 0.45f };
		wins = new GLStringList(R.drawable.basefont, p4, dim4, 0.05f);
		float[] position4 = { counter - increment, 0.6f };
		headers[3] = new GLString(R.drawable.basefont, " Wins", position4, 0.05f);
		float[] p5 = { counter += increment + (increment = asp / 8f), 0.1f };
		float[] dim5 = { asp / 8f, 0.45f };
		kills = new GLStringList(R.drawable.basefont, p5, dim5, 0.05f);
		float[] position5 = { counter - increment, 0.6f };
		headers[4] = new GLString(R.drawable.basefont, " Kills", position5, 0.05f);
		float[] p6 = { counter += increment + (increment = asp / 6f), 0.1f };
		float[] dim6 = { asp / 6f, 0.45f };
		earth = new GLStringList(R.drawable.basefont, p6, dim6, 0.05f);
		float[] position6 = { counter - increment, 0.6f };
		headers[5] = new GLString(R.drawable.basefont, " Earth", position6, 0.05f);

		for (int i = 0; i < headers.length; i++) {
			headers[i].setColor(GLColor.ORANGE.asFloatArray());
		}
		float[] position9 = { 0, 0.6f };
		float[] dimension9 = { asp, 0.05f };
		borderTop = new GLImage(R.drawable.bar_top, position9, dimension9, 10.f);
		float[] position10 = { 0, -0.4f };
		float[] dimension10 = { asp, 0.05f };
		borderBottom = new GLImage(R.drawable.bar_bottom, position10, dimension10, 10.f);
		float[] position11 = { -asp + asp / 30f, 0.1f };
		float[] dimension11 = { asp / 30f, .455f };
		borderLeft = new GLImage(R.drawable.bar_left, position11, dimension11, 0.12f);
		float[] position12 = { asp - asp / 30f, 0.1f };
		float[] dimension12 = { asp / 30f, .455f };
		borderRight = new GLImage(R.drawable.bar_right, position12, dimension12, 0.12f);
		// Links the six lists in a closed ring, with earth linking back to indices.
		indices.setChainList(names);
		names.setChainList(scores);
		scores.setChainList(wins);
		wins.setChainList(kills);
		kills.setChainList(earth);
		earth.setChainList(indices);
		float[] p15 = { -asp + .2f, -0.7f };
		// Starts empty. The text and centre are set when a SET_TOP3 reply arrives.
		award1 = new GLString(R.drawable.basefont, "", p15, 0.06f);
		award1.setColor(GLColor.YELLOW.asFloatArray());
		float[] p16 = { -(asp) * 2f / 6f + .2f, -0.7f };
		award2 = new GLString(R.drawable.basefont, "", p16, 0.06f);
		award2.setColor(GLColor.GREY.asFloatArray());
		float[] p17 = { (asp) * 2f / 6f + .2f, -0.7f };
		award3 = new GLString(R.drawable.basefont, "", p17, 0.06f);
		award3.setColor(GLColor.BROWN.asFloatArray());

		float[] position13 = { (asp) * 2f / 3f, -0.5f };
		float[] dimension13 = { 0.1f, 0.1f };
		bronze = new GLImage(R.drawable.bronze, position13, dimension13);
		float[] position14 = { 0, -0.5f };
		float[] dimension14 = { 0.1f, 0.1f };
		silver = new GLImage(R.drawable.silver, position14, dimension14);
		float[] position15 = { -(asp) * 2f / 3f, -0.5f };
		float[] dimension15 = { 0.1f, 0.1f };
		gold = new GLImage(R.drawable.gold, position15, dimension15);

		float[] pos = { -asp + .1f, -.9f };
		float[] dim7 = { 0.1f, 0.1f };

		musicButton = new MusicButton(pos, dim7);

		float[] pos1 = { -asp + .3f, -.9f };
		float[] dim8 = { 0.1f, 0.1f };

		soundButton = new SoundButton(pos1, dim8);

	}

	private void showUpButton() {
		// Built only while absent, so repeated SET_STATS replies do not stack extra buttons or
		// listeners.
		if (upButton == null) {
			upButton = new GLRButton(new float[] { -asp + 0.1f, 0.8f }, new float[] { 0.1f, 0.1f }, "", 0.06f,
					GLColor.RED, new GLRButton.RButtonListener() {
						@Override
						public void event() {
							// Asks for the shifted page, and the SET_STATS reply rebuilds every
							// list.
							--offset;
							serverConnection.send(Message.createMessage("GET_STATS", myName.getAsciiString(), "" + offset));
						}
					});
			upButton.setTopImage(R.drawable.up);
		}
	}

	/**
	 * The touch listener is dropped before the reference so a hidden button stops taking touches.
	 * Calling this when already hidden does nothing.
	 */
	private void hideUpButton() {
		if (upButton != null)
			upButton.removeTouchListener();
		upButton = null;
	}

	private void showDownButton() {
		if (downButton == null) {
			downButton = new GLRButton(new float[] { -asp + 0.1f, -0.6f }, new float[] { 0.1f, 0.1f }, "", 0.06f,
					GLColor.RED, new GLRButton.RButtonListener() {
						@Override
						public void event() {
							++offset;
							serverConnection.send(Message.createMessage("GET_STATS", myName.getAsciiString(), "" + offset));
						}
					});
			downButton.setTopImage(R.drawable.down);
		}
	}

	private void hideDownButton() {
		if (downButton != null)
			downButton.removeTouchListener();
		downButton = null;
	}


	@Override
	public void gameFrame() {
		// Runs only on the first frame. The constructor has already sent GET_PUBLIC_LIST.
		if (!sentRequest) {
			sentRequest = true;
			serverConnection.send(Message.createMessage("GET_STATS", myName.getAsciiString(), "" + offset));
			serverConnection.send(Message.createMessage("GET_TOP3"));
		}

		// At most one incoming message is handled per frame.
		if (serverConnection.hasIncomingMessages()) {
			ParsedMessage msg = serverConnection.getIncomingMessage();
			try {
				if (msg.testHeader("SET_TOP3")) {
					// Each of the three names is optional, and a shorter message leaves the
					// remaining labels blank. award1 is centred under gold, award2 under silver
					// and award3 under bronze.
					if (msg.getSize() > 1) {
						award1.SetString(msg.argStr(1));
						award1.centerAroundPoint(-(asp) * 2f / 3f, -0.65f);
						award1.setForegroundColor(new GLColor(0, 0, 0, 1));
					}
					if (msg.getSize() > 2) {
						award2.SetString(msg.argStr(2));
						award2.centerAroundPoint(0, -0.65f);
						award2.setForegroundColor(new GLColor(0, 0, 0, 1));
					}
					if (msg.getSize() > 3) {
						award3.SetString(msg.argStr(3));
						award3.centerAroundPoint((asp) * 2f / 3f, -0.65f);
						award3.setForegroundColor(new GLColor(0, 0, 0, 1));
					}
				} else if (msg.testHeader("SET_STATS")) {
					String name = null;
					int score = 0;
					int kill = 0;
					int ea = 0;
					int win = 0;
					int index = 0;
					int cnt = 0;
					earth.clear();
					kills.clear();
					wins.clear();
					scores.clear();
					names.clear();
					indices.clear();
					// Shown by default, then removed below if the page starts at index 0.
					showUpButton();


					// Arguments after the header come as field/value pairs. A "Player" field
					// starts a new row, so the row gathered so far is added first. Fields a row
					// omits keep the previous row's values.
					for (int i = 1; i < msg.getSize(); i += 2) {
						String field = msg.argStr(i);
						if (field.equals("Player")) {
							if (name != null) {

								// An index of 0 means the first ranked row is on this page, so the
								// up button is removed.
								if (index == 0)
									hideUpButton();

								names.addElement(name);
								scores.addElement("" + score);
								earth.addElement("" + ea);
								kills.addElement("" + kill);
								wins.addElement("" + win);
								// The server's index counts from 0, while the shown rank counts
								// from 1.
								indices.addElement("" + (index + 1));

								// cnt is this row's position in every list, so all six cells of
								// the player's own row turn green.
								if (name.equals(this.myName.getAsciiString())) {
									names.getCoreElement(cnt).setColor(GLColor.GREEN.asFloatArray());
									kills.getCoreElement(cnt).setColor(GLColor.GREEN.asFloatArray());
									scores.getCoreElement(cnt).setColor(GLColor.GREEN.asFloatArray());
									earth.getCoreElement(cnt).setColor(GLColor.GREEN.asFloatArray());
									wins.getCoreElement(cnt).setColor(GLColor.GREEN.asFloatArray());
									indices.getCoreElement(cnt).setColor(GLColor.GREEN.asFloatArray());
								}

								++cnt;
							}
							name = msg.argStr(i + 1);
						} else if (field.equals("Index")) {
							index = msg.argInt(i + 1);
						} else if (field.equals("Score")) {
							score = msg.argInt(i + 1);
						} else if (field.equals("Kills")) {
							kill = msg.argInt(i + 1);
						} else if (field.equals("Earth")) {
							ea = msg.argInt(i + 1);
						} else if (field.equals("Wins")) {
							win = msg.argInt(i + 1);
						}
					}

					// The last row has no following "Player" field, so it is added after the loop. A
					// page with no rows adds none.
					if (name != null) {
						if (index == 0)
							hideUpButton();

						names.addElement(name);
						scores.addElement("" + score);
						earth.addElement("" + ea);
						kills.addElement("" + kill);
						wins.addElement("" + win);
						indices.addElement("" + (index + 1));

						if (name.equals(this.myName.getAsciiString())) {
							names.getCoreElement(cnt).setColor(GLColor.GREEN.asFloatArray());
							kills.getCoreElement(cnt).setColor(GLColor.GREEN.asFloatArray());
							scores.getCoreElement(cnt).setColor(GLColor.GREEN.asFloatArray());
							earth.getCoreElement(cnt).setColor(GLColor.GREEN.asFloatArray());
							wins.getCoreElement(cnt).setColor(GLColor.GREEN.asFloatArray());
							indices.getCoreElement(cnt).setColor(GLColor.GREEN.asFloatArray());
						}

						++cnt;
					}
					// Fewer than 10 rows means the page was not filled, so the down button is
					// removed.
					if (kills.size() < 10) {
						hideDownButton();
					} else {
						showDownButton();
					}

				} else {
					serverConnection.PushBackMessage(msg);
				}
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}

	}

	@Override
	public void Draw(GL11 gl) {
		// The background is drawn first so everything else appears over it.
		background.Draw(gl);
		myName.Draw(gl);
		musicButton.Draw(gl);
		soundButton.Draw(gl);
		title.Draw(gl);
		backButton.Draw(gl);
		if (upButton != null)
			upButton.Draw(gl);
		if (downButton != null)
			downButton.Draw(gl);
		borderTop.Draw(gl);
		borderBottom.Draw(gl);
		borderRight.Draw(gl);
		borderLeft.Draw(gl);
		names.Draw(gl);
		scores.Draw(gl);
		wins.Draw(gl);
		kills.Draw(gl);
		earth.Draw(gl);
		indices.Draw(gl);
		award1.Draw(gl);
		award2.Draw(gl);
		award3.Draw(gl);
		bronze.Draw(gl);
		silver.Draw(gl);
		gold.Draw(gl);
		for (int i = 0; i < headers.length; i++) {
			headers[i].Draw(gl);
		}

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

		// Listeners are cleared before the state change so this screen's buttons stop taking
		// touches during the fade.
		MainProgram.glSurfaceView.ClearListeners();
		MainProgram.gameLoop.ChangeState(new FadeOutFadeIn(this, new OnlineMenu(serverConnection)));
	}

	@Override
	public boolean CheckBounds(float gl_x, float gl_y) {
		// Never claims a touch.
		return false;
	}

}
