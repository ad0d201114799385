/*
 * Shows the global ranking table fetched from the game server over a UDTConnection, as six aligned
 * columns with headers, a top-three award strip and paging arrows. The constructor lays out every
 * element from the screen aspect ratio and asks for the public list. The first gameFrame then
 * requests one stats page at the current offset plus the top three. Each later frame takes at most
 * one incoming message, fills the columns or awards from it, and hands any other message back to
 * the connection. The arrows change offset and re-request a page, and Draw renders whatever the
 * lists hold.
 */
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

public class StatsMenu implements GameState {
	private GLRButton upButton = null;
	private GLRButton downButton = null;

	private UDTConnection serverConnection = null;
	private boolean sentRequest = false;
	/**
	 * Page offset sent with every GET_STATS request; the up and down arrows step it by one.
	 */
	private int offset = 0;
	/**
	 * Used as the horizontal half-extent: the background sits at 0,0 with size asp by 1, and every
	 * x position below is a fraction of asp.
	 */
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

		background = new GLImage(R.drawable.gridbg, new float[] { 0f, 0f }, new float[] { asp, 1f });

		backButton = new GLRButton(new float[] { asp - 0.27f, -0.85f }, new float[] { 0.25f, 0.1f }, "Back", 0.06f, GLColor.RED, new GLRButton.RButtonListener() {
			@Override
			public void event() {
				onBack();
			}
		});
		// The stored name, or "Player" if none is stored, is sent with each GET_STATS request and
		// compared against every row to highlight the player's own entry.
		String name = MainProgram.currentActivity.getPreferences(Context.MODE_PRIVATE).getString("NAME", "Player");
		myName = new GLString(R.drawable.basefont, name, new float[] { -(asp) + 0.1f, 0.7f }, 0.07f);
		myName.centerAroundPoint(0, 0.75f);
		myName.setColor(GLColor.YELLOW.asFloatArray());

		title = new GLString(R.drawable.basefont, "Global Rankings", new float[] { -0.6f, 0.9f }, 0.08f);
		title.centerAroundPoint(0, 0.9f);
		headers = new GLString[6];
		// counter is the current column centre. Each step adds the old half-width still held in
		// increment and then the new one, because Java reads increment before the nested
		// assignment replaces it. Each header sits at counter - increment, the column's left edge.
		// With asp = 1.5, counter starts at -1.4, the indices centre is -1.275 and its header is
		// at -1.4. Names set increment to about 0.429, giving a centre of -0.721 and a header at
		// -1.15.
		float counter = -asp;// start at the very left
		counter += asp / 15f;// add a margin
		float add = 0;// no add first
		float increment = asp / 12f;
		indices = new GLStringList(R.drawable.basefont, new float[] { counter += add + increment, 0.1f }, new float[] { asp / 10f, 0.45f }, 0.05f);
		headers[0] = new GLString(R.drawable.basefont, " #", new float[] { counter - increment, 0.6f }, 0.05f);
		names = new GLStringList(R.drawable.basefont, new float[] { counter += increment + (increment = asp / 3.5f), 0.1f }, new float[] { asp / 3.5f, 0.45f }, 0.05f);
		headers[1] = new GLString(R.drawable.basefont, " Name", new float[] { counter - increment, 0.6f }, 0.05f);
		scores = new GLStringList(R.drawable.basefont, new float[] { counter += increment + (increment = asp / 7f), 0.1f }, new float[] { asp / 7f, 0.45f }, 0.05f);
		headers[2] = new GLString(R.drawable.basefont, " Score", new float[] { counter - increment, 0.6f }, 0.05f);
		wins = new GLStringList(R.drawable.basefont, new float[] { counter += increment + (increment = asp / 8f), 0.1f }, new float[] { asp / 8f, 0.45f }, 0.05f);
		headers[3] = new GLString(R.drawable.basefont, " Wins", new float[] { counter - increment, 0.6f }, 0.05f);
		kills = new GLStringList(R.drawable.basefont, new float[] { counter += increment + (increment = asp / 8f), 0.1f }, new float[] { asp / 8f, 0.45f }, 0.05f);
		headers[4] = new GLString(R.drawable.basefont, " Kills", new float[] { counter - increment, 0.6f }, 0.05f);
		earth = new GLStringList(R.drawable.basefont, new float[] { counter += increment + (increment = asp / 6f), 0.1f }, new float[] { asp / 6f, 0.45f }, 0.05f);
		headers[5] = new GLString(R.drawable.basefont, " Earth", new float[] { counter - increment, 0.6f }, 0.05f);

		for (int i = 0; i < headers.length; i++) {
			headers[i].setColor(GLColor.ORANGE.asFloatArray());
		}
		// The lists span y 0.1 ± 0.45, from -0.35 to 0.55, so bars at 0.6 and -0.4 with
		// half-height 0.05 sit just outside the table.
		borderTop = new GLImage(R.drawable.bar_top, new float[] { 0, 0.6f }, new float[] { asp, 0.05f }, 10.f);
		borderBottom = new GLImage(R.drawable.bar_bottom, new float[] { 0, -0.4f }, new float[] { asp, 0.05f }, 10.f);
		borderLeft = new GLImage(R.drawable.bar_left, new float[] { -asp + asp / 30f, 0.1f }, new float[] { asp / 30f, .455f }, 0.12f);
		borderRight = new GLImage(R.drawable.bar_right, new float[] { asp - asp / 30f, 0.1f }, new float[] { asp / 30f, .455f }, 0.12f);
		// Links the six lists into a ring, from indices through earth and back to indices.
		indices.setChainList(names);
		names.setChainList(scores);
		scores.setChainList(wins);
		wins.setChainList(kills);
		kills.setChainList(earth);
		earth.setChainList(indices);
		// Award texts start empty and are filled and re-centred over the medals when a SET_TOP3
		// reply arrives.
		award1 = new GLString(R.drawable.basefont, "", new float[] { -asp + .2f, -0.7f }, 0.06f);
		award1.setColor(GLColor.YELLOW.asFloatArray());
		award2 = new GLString(R.drawable.basefont, "", new float[] { -(asp) * 2f / 6f + .2f, -0.7f }, 0.06f);
		award2.setColor(GLColor.GREY.asFloatArray());
		award3 = new GLString(R.drawable.basefont, "", new float[] { (asp) * 2f / 6f + .2f, -0.7f }, 0.06f);
		award3.setColor(GLColor.BROWN.asFloatArray());

		bronze = new GLImage(R.drawable.bronze, new float[] { (asp) * 2f / 3f, -0.5f }, new float[] { 0.1f, 0.1f });
		silver = new GLImage(R.drawable.silver, new float[] { 0, -0.5f }, new float[] { 0.1f, 0.1f });
		gold = new GLImage(R.drawable.gold, new float[] { -(asp) * 2f / 3f, -0.5f }, new float[] { 0.1f, 0.1f });

		musicButton = new MusicButton(new float[] { -asp + .1f, -.9f }, new float[] { 0.1f, 0.1f });

		soundButton = new SoundButton(new float[] { -asp + .3f, -.9f }, new float[] { 0.1f, 0.1f });

	}

	/**
	 * Built only when absent, so repeated SET_STATS replies keep one button. Pressing it lowers
	 * offset by one and asks for that page.
	 */
	private void showUpButton() {
		if (upButton == null) {
			upButton = new GLRButton(new float[] { -asp + 0.1f, 0.8f }, new float[] { 0.1f, 0.1f }, "", 0.06f,
					GLColor.RED, new GLRButton.RButtonListener() {
						@Override
						public void event() {
							--offset;
							serverConnection.send(Message.createMessage("GET_STATS", myName.getAsciiString(), "" + offset));
						}
					});
			upButton.setTopImage(R.drawable.up);
		}
	}

	/**
	 * Touch handling is removed before the reference is dropped, so Draw skips the button and the
	 * next showUpButton builds a fresh one.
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
		// Sent on the first frame, not in the constructor; the flag limits it to one send.
		if (!sentRequest) {
			sentRequest = true;
			serverConnection.send(Message.createMessage("GET_STATS", myName.getAsciiString(), "" + offset));
			serverConnection.send(Message.createMessage("GET_TOP3"));
		}

		if (serverConnection.hasIncomingMessages()) {
			ParsedMessage msg = serverConnection.getIncomingMessage();
			try {
				// Argument 1 goes over the gold medal at x -2asp/3, argument 2 over silver at 0
				// and argument 3 over bronze at 2asp/3. A reply with fewer arguments leaves the
				// remaining awards as they were.
				if (msg.testHeader("SET_TOP3")) {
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
					// All columns are emptied first, so only this reply's rows show. The up arrow
					// is shown by default and hidden below when a row has index 0.
					earth.clear();
					kills.clear();
					wins.clear();
					scores.clear();
					names.clear();
					indices.clear();
					showUpButton();


					// Arguments after the header come as field/value pairs. A "Player" field
					// starts a new row, so the row gathered so far is added first; the other
					// fields only update the pending values. For Player Ann Index 0 Score 50
					// Player Bob, Ann's row is added when Bob's name arrives, labelled 1, and the
					// up arrow is hidden.
					for (int i = 1; i < msg.getSize(); i += 2) {
						String field = msg.argStr(i);
						if (field.equals("Player")) {
							if (name != null) {

								if (index == 0)
									hideUpButton();

								names.addElement(name);
								scores.addElement("" + score);
								earth.addElement("" + ea);
								kills.addElement("" + kill);
								wins.addElement("" + win);
								indices.addElement("" + (index + 1));

								// cnt is the row's position on this page, so the same element in
								// all six lists turns green for the player's own row.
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
					// A page with fewer than 10 rows is treated as the last, so the down arrow
					// appears only after a full page.
					if (kills.size() < 10) {
						hideDownButton();
					} else {
						showDownButton();
					}

				} else {
					// Any other message goes back to the connection instead of being dropped.
					serverConnection.PushBackMessage(msg);
				}
			} catch (Exception ee) {
				// An exception while reading arguments is only logged; rows added before it stay
				// on screen.
				ee.printStackTrace();
			}
		}

	}

	@Override
	public void Draw(GL11 gl) {
		// The background is drawn first so everything else lands on top; the arrows are drawn only
		// while they exist.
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

		// Listeners are cleared before the switch so this menu's buttons stop reacting. The same
		// connection is passed to OnlineMenu behind a fade transition.
		MainProgram.glSurfaceView.ClearListeners();
		MainProgram.gameLoop.ChangeState(new FadeOutFadeIn(this, new OnlineMenu(serverConnection)));
	}

	@Override
	public boolean CheckBounds(float gl_x, float gl_y) {
		// Reports no point as inside this state.
		return false;
	}

}
