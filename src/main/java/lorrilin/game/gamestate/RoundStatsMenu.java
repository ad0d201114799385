/*
 * Builds and runs the screen shown after each round: a table with one row per player (name, kills,
 * damage, accuracy, earnings), the round winner, and an optional countdown. The constructor
 * creates every GL element once and fills the columns from the session's players. gameFrame then
 * advances the countdown and fires the continue button when it expires, and Draw paints everything
 * each frame. Continuing leads either to the inventory screen for another round or to the final
 * statistics, depending on what EndRound returns. The back key opens a dialog to quit, cancel, or
 * save the session under a typed name.
 */
package lorrilin.game.gamestate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL11;

import lorrilin.game.game.GameSession;
import lorrilin.game.game.MultiplayerGame;
import lorrilin.game.player.Player;
import lorrilin.system.R;
import lorrilin.system.engine.MainProgram;
import lorrilin.system.opengl.GLColor;
import lorrilin.system.opengl.GLImage;
import lorrilin.system.opengl.GLRButton;
import lorrilin.system.opengl.GLString;
import lorrilin.system.opengl.GLStringList;
import lorrilin.system.sound.Music;
import lorrilin.system.sound.Sound;

public class RoundStatsMenu implements GameState
{
	private GLStringList playerNames;

	private GLStringList playerKills;

	private GLStringList playerDamage;

	private GLStringList playerAccuracy;

	private GLStringList playerIncomes;

	private GameSession game;

	private GLString title;

	private GLImage background;

	private GLImage table1;

	private GLString playerNamesTitle;

	private GLString playerKillsTitle;

	private GLString playerAccuracyTitle;

	private GLString playerDamageTitle;

	private GLString playerIncomesTitle;

	private GLRButton continueButton;

	private GLString winnerName;

	private GLString winnerStr;

	private GLString timeLeft = null;

	/**
	 * Captured when the screen is constructed and used as the countdown's origin. nanoTime only
	 * measures elapsed time, so it is never compared with wall-clock values.
	 */
	private long startTime = System.nanoTime();

	private MusicButton musicButton;
	private SoundButton soundButton;

	/**
	 * Statistics menu shown after a round.
	 * @param game
	 * 	Current Game session
	 */

	public RoundStatsMenu(GameSession game)
	{
		this.game = game;
		float asp = MainProgram.glSurfaceView.getAspectRatio();

		// Set up stat categories
		float tx1 = -asp * 0.8f + 0.01f;
		// Column edges run left to right with widths 0.6, 0.4, 0.5 and 0.5, and the last edge
		// mirrors the first. With an aspect ratio of 1.5, the edges are -1.19, -0.59, -0.19, 0.31,
		// 0.81 and 1.19.
		float tx2 = tx1 + 0.6f;
		float tx3 = tx2 + 0.4f;
		float tx4 = tx3 + 0.5f;
		float tx5 = tx4 + 0.5f;
		float tx6 = -tx1;

		title = new GLString(R.drawable.basefont, "Statistics for Round "
				+ (game.GetCurrentRound() + 1), new float[] { 0, 0.9f }, new float[] { 1.7f, 0.1f });
		// Each list is placed at the midpoint of its two edges and sized by half their distance.
		// With the example edges, the name column is centred at -0.89 with half-width 0.3.
		playerNames = new GLStringList(R.drawable.basefont, new float[] { (tx1 + tx2) / 2f, 0.2f },
				new float[] { (tx2 - tx1) / 2f, 0.38f }, 0.05f);
		playerKills = new GLStringList(R.drawable.basefont, new float[] { (tx2 + tx3) / 2f, 0.2f },
				new float[] { (tx3 - tx2) / 2f, 0.38f }, 0.05f);
		playerDamage = new GLStringList(R.drawable.basefont, new float[] { (tx3 + tx4) / 2f, 0.2f },
				new float[] { (tx4 - tx3) / 2f, 0.38f }, 0.05f);
		playerAccuracy = new GLStringList(R.drawable.basefont, new float[] { (tx4 + tx5) / 2f, 0.2f },
				new float[] { (tx5 - tx4) / 2f, 0.38f }, 0.05f);
		playerIncomes = new GLStringList(R.drawable.basefont, new float[] { (tx5 + tx6) / 2f, 0.2f },
				new float[] { (tx6 - tx5) / 2f, 0.38f }, 0.05f);
		background = new GLImage(R.drawable.gridbg, new float[] { 0, 0 }, new float[] { asp, 1 });
		table1 = new GLImage(R.drawable.dialog1, new float[] { 0, 0.2f }, new float[] { asp * 0.9f,
				0.46f });

		LinkedList<Player> players;
		players = game.GetPlayers();

		// Title strings for the stats at the top of the table
		playerNamesTitle = new GLString(R.drawable.basefont, "Name", new float[] { 0.05f + tx1,
				0.63f }, 0.05f);

		// Each title sits 0.05 right of its column's left edge. Damage uses tx3 and Accuracy uses
		// tx4, matching the list order of kills, damage, accuracy.
		playerKillsTitle = new GLString(R.drawable.basefont, "Kills", new float[] { 0.05f + tx2,
				0.63f }, 0.05f);
		playerAccuracyTitle = new GLString(R.drawable.basefont, "Accuracy", new float[] {
				0.05f + tx4, 0.63f }, 0.05f);
		playerDamageTitle = new GLString(R.drawable.basefont, "Damage", new float[] { 0.05f + tx3,
				0.63f }, 0.05f);
		playerIncomesTitle = new GLString(R.drawable.basefont, "Earnings", new float[] {
				0.05f + tx5, 0.63f }, 0.05f);

		playerNamesTitle.setColor(GLColor.RED.asFloatArray());
		playerKillsTitle.setColor(GLColor.RED.asFloatArray());
		playerIncomesTitle.setColor(GLColor.RED.asFloatArray());
		playerDamageTitle.setColor(GLColor.RED.asFloatArray());
		playerAccuracyTitle.setColor(GLColor.RED.asFloatArray());

		// None of the values are selectible
		playerKills.setIsSelectible(false);
		playerNames.setIsSelectible(false);
		playerIncomes.setIsSelectible(false);
		playerDamage.setIsSelectible(false);
		playerAccuracy.setIsSelectible(false);

		// timeLeft is created only when a turn time is set and otherwise stays null. Draw checks
		// for null, and gameFrame uses this same condition before touching it. The first text is
		// twice the turn time, without the leading zero that gameFrame later adds.
		if (game.GetTurnTime() > 0)
		{
			// Set yp time left timer
			timeLeft = new GLString(R.drawable.basefont, game.GetTurnTime() * 2 + "", new float[] {
					MainProgram.glSurfaceView.getAspectRatio() - 0.4f, 0.8f }, 0.08f);
			timeLeft.setColor(GLColor.TEAL.asFloatArray());
		}

		// Continue button
		continueButton = new GLRButton(new float[] { asp - 0.4f, -0.6f },
				new float[] { 0.4f, 0.1f }, "Continue", 0.07f, GLColor.WHITE,
				new GLRButton.RButtonListener()
				{
					@Override
					public void event()
					{
						// Listeners are cleared before switching state, the same order used on the
						// quit path in onBack.
						MainProgram.glSurfaceView.ClearListeners();
						// The branch depends on EndRound's result: false starts another round
						// through the inventory screen, true moves on to the final statistics.
						if (!RoundStatsMenu.this.game.EndRound())
						{
							// Start next round
							if (RoundStatsMenu.this.game instanceof MultiplayerGame)
							{
								// In multiplayer, the inventory screen also receives the position
								// of the local UI player within the human players list.
								MainProgram.gameLoop
										.ChangeState(new SlideTransition(
												RoundStatsMenu.this,
												new InventoryMenu(
														RoundStatsMenu.this.game,
														RoundStatsMenu.this.game
																.GetHumanPlayers()
																.indexOf(
																		RoundStatsMenu.this.game
																				.GetUIPlayer())),
												true));
							}
							else
							{
								MainProgram.gameLoop.ChangeState(new SlideTransition(
										RoundStatsMenu.this, new InventoryMenu(
												RoundStatsMenu.this.game), true));
							}
						}
						else
						{
							MainProgram.gameLoop.ChangeState(new FadeOutFadeIn(
									RoundStatsMenu.this, new FinalStatsMenu(RoundStatsMenu.this.game)));
						}
					}
				});

		// Adds stats for players
		for (Player p : players)
		{
			// One element is appended to every column per player in the same iteration, so row n
			// of each column belongs to the same player.
			playerNames.addElement(p.GetName());
			playerKills.addElement(p.GetRoundStats().Kills() + "");
			playerIncomes.addElement(p.CalculateIncome() + "");
			// The cast truncates fractional damage, so 12.9 is shown as 12.
			playerDamage.addElement((int) p.GetRoundStats().DamageDealt() + "");
			// Accuracy is treated as a fraction and truncated after scaling, e.g. 0.756 becomes
			// "75%".
			playerAccuracy.addElement((int) (p.GetRoundStats().GetAccuracy() * 100) + "%");
		}

		winnerStr = new GLString(R.drawable.basefont, "Winner: ", new float[] { -0.49f, 0.76f },
				0.07f);

		// Mark winner with player color
		Player winner;
		// The branch leaves winner equal to GetLastRoundWinner(). A null result is shown as "NONE"
		// in green, and otherwise the winner's name is drawn in their player colour.
		if (game.GetLastRoundWinner() != null)
		{
			winner = game.GetLastRoundWinner();
		}
		else
		{
			winner = null;
		}
		winnerName = new GLString(R.drawable.basefont, winner == null ? "NONE" : winner.GetName(),
				new float[] { 0.00f, 0.76f }, 0.07f);
		winnerName.setColor(winner == null ? GLColor.GREEN.asFloatArray() : winner.GetColor()
				.asFloatArray());

		MainProgram.showBanner();
		Music.setMusic(R.raw.st1);
		// The music and sound toggles sit at the bottom left, 0.2 apart.
		musicButton = new MusicButton(new float[]{-asp + 0.1f,-0.9f}, new float[]{0.1f,0.1f});
		soundButton = new SoundButton(new float[]{-asp + 0.3f,-0.9f}, new float[]{0.1f,0.1f});
	}

	/**
	 * Get the time when state was started.
	 * @return System.nanoTime() when state was started.
	 */
	public long getStartTime()
	{
		return startTime;
	}

	@Override
	public boolean CheckBounds(float gl_x, float gl_y)
	{
		// The screen reports no hit area of its own; input reaches it only through the buttons.
		return false;
	}

	/**
	 * Returns the same value as getStartTime.
	 */
	public long getTimeStarted()
	{
		return startTime;
	}

	@Override
	public void gameFrame()
	{
		// Upadte timer (if applicable)
		if (game.GetTurnTime() > 0)
		{

			// The timer counts down from twice the turn time in whole seconds, so this holds the
			// seconds remaining, e.g. a turn time of 30 gives 60 at start and 45
			// after 15 seconds.
			long secondsLeft = (System.nanoTime() - startTime) / 1000000000;
			secondsLeft = game.GetTurnTime() * 2 - secondsLeft;

			// The text is compared in both its plain and zero-padded forms, so an unchanged second
			// neither resets the string nor replays the tick sound on every frame.
			if ((timeLeft.getAsciiString().equals(secondsLeft + ""))
					|| (timeLeft.getAsciiString().equals("0" + secondsLeft)))
			{
				// just skip, number hasn't changed
			}
			else
			{
				// Format string with leading 0 when needed
				timeLeft.SetString((secondsLeft < 10 ? "0" : "") + Math.max(secondsLeft, 0));

				// If time running low start changing timer color
				if (secondsLeft < game.GetTurnTime() / 4)
				{
					timeLeft.setColor(GLColor.RED.asFloatArray());
					Sound.playSound(R.raw.tick);
				}
				else if (secondsLeft < game.GetTurnTime() / 2)
				{
					timeLeft.setColor(GLColor.YELLOW.asFloatArray());
				}
				else if (secondsLeft == game.GetTurnTime() / 2)
				{
					Sound.playSound(R.raw.tick);
				}
			}
			// If time ran out continue
			if (secondsLeft < 0)
			{
				continueButton.forceEvent();
			}
		}
	}

	@Override
	public void Draw(GL11 gl)
	{
		// Draw all of the content of the menu
		this.background.Draw(gl);
		this.table1.Draw(gl);
		playerIncomes.Draw(gl);
		playerKills.Draw(gl);
		playerNames.Draw(gl);
		playerAccuracy.Draw(gl);
		playerDamage.Draw(gl);
		playerNamesTitle.Draw(gl);
		playerKillsTitle.Draw(gl);
		playerDamageTitle.Draw(gl);
		playerAccuracyTitle.Draw(gl);
		playerIncomesTitle.Draw(gl);
		this.title.Draw(gl);
		this.continueButton.Draw(gl);
		winnerName.Draw(gl);
		winnerStr.Draw(gl);
		musicButton.Draw(gl);
		soundButton.Draw(gl);

		if (timeLeft != null)
		{
			timeLeft.Draw(gl);
		}
	}

	@Override
	public void onPause()
	{
	}

	@Override
	public void onResume()
	{
	}

	@Override
	public void onDestroy()
	{
	}
	
	@Override
	public void onBack()
	{
		//display in-game menu
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					// Positive, negative and neutral buttons all share one listener, which
					// switches on the button id. On quit, a multiplayer session's listener is shut
					// down before returning to the main menu.
					case DialogInterface.BUTTON_POSITIVE:
						//Quit game
						if( game instanceof MultiplayerGame)
						{
							((MultiplayerGame) game).getListener().shutDown();
						}

						MainProgram.glSurfaceView.ClearListeners();
						MainProgram.gameLoop.ChangeState(new FadeOutFadeIn(RoundStatsMenu.this, new MainMenu()));
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						//cancel
						break;

					case DialogInterface.BUTTON_NEUTRAL:
						//save game
						saveGame();
						break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(MainProgram.currentActivity);
		builder.setMessage("In-game Menu:")
		.setPositiveButton("Quit Game", dialogClickListener)
		.setNegativeButton("Cancel", dialogClickListener)
		.setNeutralButton("Save Game", dialogClickListener)
		.show();
	}
	
	/**
	 * Opens a text prompt pre-filled with the current date and time in the default locale format.
	 * Saving appends ".mcs" to whatever the user typed, and any exception is reported in a message
	 * box and printed.
	 */
	public void saveGame()
	{

		AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(MainProgram.currentActivity);
		dialogbuilder.setTitle("Save Game");
		dialogbuilder.setMessage("Enter game name:");
		final EditText input = new EditText(MainProgram.currentActivity);
		dialogbuilder.setView(input);

		input.setText(DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime()));

		dialogbuilder.setPositiveButton("Save", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				String value = input.getText().toString();
				try
				{
					// Runs inside the dialog's click callback, after the user confirms; an empty
					// name still produces the file name ".mcs".
					game.ExportGame(value + ".mcs");
				}
				catch (Exception e)
				{
					MainProgram.MessageBox("Failed to save game.\n" + e.getMessage());
					e.printStackTrace();
				}
			}
		});

		// Cancelling only dismisses the prompt; nothing is written.
		dialogbuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Canceled.
			}
		});

		dialogbuilder.create().show();
	}
}
