/*
 * Final summary screen. The constructor reads every player's total stats once and picks the
 * leaders of seven categories. Each category becomes a fixed GLString with names in player colours
 * and, except for the winner line, the figure in grey. Each leader helper returns all players tied
 * at the maximum. Continue sets a flag that gameFrame turns into a fade back to MainMenu. The back
 * key asks for confirmation first, and both paths shut down a multiplayer game's listener.
 */
package lorrilin.game.gamestate;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.Vector;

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

public class FinalStatsMenu implements GameState {

	private GameSession game;

	/**
	 * Set by the Continue button's callback and read by gameFrame, so the state change happens on
	 * the game loop rather than inside the touch callback.
	 */
	private boolean pressedContinueButton;

	private GLString title;
	private GLString killsAward, winnerAward, sniperAward, damageAward,
			buyAward, moneyAward, earthAward, kills, winner, sniper, damage,
			walmart, money, scorched;
	private GLImage dialog, background;

	private SoundButton soundButton;
	private MusicButton musicButton;

	private GLRButton continueButton;

	public FinalStatsMenu(GameSession game) {

		this.game = game;
		pressedContinueButton = false;

		// Used for the full-width background and to place the music and sound buttons from the
		// left screen edge at -asp.
		float asp = MainProgram.glSurfaceView.getAspectRatio();

		title = new GLString(R.drawable.basefont, "Summary & Awards",
				new float[] { -0.6f, 0.85f }, 0.08f);
		title.centerAroundPoint(0.0f, 0.85f);
		dialog = new GLImage(R.drawable.dialog1, new float[] { 0, -0.1f },
				new float[] { 1.3f, 0.8f });

		background = new GLImage(R.drawable.gridbg, new float[] { 0, 0 },
				new float[] { asp, 1f });

		killsAward = new GLString(R.drawable.basefont, "The Assassin:",
				new float[] { -1.1f, 0.2f }, 0.05f);

		winnerAward = new GLString(R.drawable.basefont, "The Winner:",
				new float[] { -0.4f, 0.5f }, 0.05f);
		winnerAward.centerAroundPoint(0.0f, 0.5f);
		sniperAward = new GLString(R.drawable.basefont, "The Sniper:",
				new float[] { -1.1f, 0.0f }, 0.05f);
		damageAward = new GLString(R.drawable.basefont, "The Painbringer:",
				new float[] { -1.1f, -0.2f }, 0.05f);
		buyAward = new GLString(R.drawable.basefont, "\"Walmart Award\":",
				new float[] { 0.0f, 0.2f }, 0.05f);
		moneyAward = new GLString(R.drawable.basefont, "\"Royalty Award\":",
				new float[] { 0.0f, -0.0f }, 0.05f);
		earthAward = new GLString(R.drawable.basefont,
				"\"Scorched Earth Award\":", new float[] { 0.0f, -0.2f }, 0.05f);

		continueButton = new GLRButton(new float[] { 0.0f, -0.65f }, new float[] { 0.4f, 0.1f },
				"Continue", 0.07f, GLColor.WHITE, new GLRButton.RButtonListener() {
					
					@Override
					public void event() {
						pressedContinueButton = true;
					}
				});
		

		// Each award line: names in player colours, then the value in grey
		String str;
		// The winner line lists names joined by commas with no trailing figure.
		Vector<Player> winners= getWinner();
		str = new String("");
		winner = new GLString(R.drawable.basefont, str, new float[] { -1.0f,
				0.4f }, 0.06f);
		for (Player p : winners) {
			// The colour change is registered at the index where this name will start; for "Ann"
			// then "Bo", colours switch at 0 and at 4, after "Ann,".
			winner.setColorChangeAt(str.length(), p.GetColor());
			str += p.GetName() + (p == winners.lastElement() ? "" : ",");
		}
		// Text is set only after the loop, because the GLString was created empty while colour
		// indices were collected.
		winner.SetString(str);
		winner.centerAroundPoint(0.0f, 0.4f);
		
		Vector<Player> walmarts= getWalmart();
		str = new String("");
		walmart = new GLString(R.drawable.basefont, str, new float[] { 0.1f,
				0.1f }, 0.04f);
		for (Player p : walmarts) {
			walmart.setColorChangeAt(str.length(), p.GetColor());
			// Each name is followed by a space, so for "Ann" then "Bo" the second colour change
			// falls at index 5, after "Ann, ".
			str += p.GetName() + (p == walmarts.lastElement() ? "" : ",")+" ";
		}
		walmart.setColorChangeAt(str.length(), GLColor.GREY);
		// All listed players share the maximum, so the first one's figure stands for the line.
		// This and the other get(0) calls rely on GetPlayers() being non-empty; with no players
		// Vector.get(0) throws.
		str += "(" + walmarts.get(0).GetTotalStats().GetItemsBought()+ " purchases)";
		walmart.SetString(str);
		
		Vector<Player> richers= getRich();
		str = new String("");
		money = new GLString(R.drawable.basefont, str, new float[] { 0.1f,
				-0.1f }, 0.04f);
		for (Player p : richers) {
			money.setColorChangeAt(str.length(), p.GetColor());
			str += p.GetName() + (p == richers.lastElement() ? "" : ",")+" ";
		}
		money.setColorChangeAt(str.length(), GLColor.GREY);
		str += "(" + richers.get(0).GetTotalStats().GetTotalEarned() + "$ earned)";
		money.SetString(str);

		Vector<Player> killers= getAssasin();
		str = new String("");
		kills = new GLString(R.drawable.basefont, str, new float[] { -1.0f,
				0.1f }, 0.04f);
		// When every player ties, names are replaced by one word chosen by the shared kill count:
		// 0 gives "Nobody", anything else "Everyone". No player colours are set in that case.
		if (killers.size() == game.GetPlayers().size()) {
			if (killers.get(0).GetTotalStats().GetKills() == 0)
				str = "Nobody ";
			else
				str = "Everyone ";
		} else {
			for (Player p : killers) {
				kills.setColorChangeAt(str.length(), p.GetColor());
				str += p.GetName() + (p == killers.lastElement() ? "" : ",")+" ";
			}
		}
		kills.setColorChangeAt(str.length(), GLColor.GREY);
		str += "(" + killers.get(0).GetTotalStats().GetKills() + " kills)";
		kills.SetString(str);

		Vector<Player> snipers= getSniper();
		str = new String("");
		sniper = new GLString(R.drawable.basefont, str, new float[] { -1.0f,
				-0.1f }, 0.04f);
		for (Player p : snipers) {
			sniper.setColorChangeAt(str.length(), p.GetColor());
			str += p.GetName() + (p == snipers.lastElement() ? "" : ",")+" ";
		}
		sniper.setColorChangeAt(str.length(), GLColor.GREY);
		// The int cast truncates; an accuracy of 0.456 shows as 45%.
		str += "("
				+ (int) (snipers.get(0).GetTotalStats().GetAccuracy() * 100)
				+ "% accuracy)";
		sniper.SetString(str);

		Vector<Player> damagers= getDamage();
		str = new String("");
		damage = new GLString(R.drawable.basefont, str,
				new float[] { -1.0f, -0.3f }, 0.04f);
		for (Player p : damagers) {
			damage.setColorChangeAt(str.length(), p.GetColor());
			str += p.GetName() + (p == damagers.lastElement() ? "" : ",")+" ";
		}
		damage.setColorChangeAt(str.length(), GLColor.GREY);
		str += "("
				+ (int) (damagers.get(0).GetTotalStats()
						.DamageDealt()) + " Dmg.)";
		damage.SetString(str);
		
		Vector<Player> scorchers= getScorched();
		str = new String("");
		scorched = new GLString(R.drawable.basefont, str,
				new float[] { 0.1f, -0.3f }, 0.04f);
		for (Player p : scorchers) {
			scorched.setColorChangeAt(str.length(), p.GetColor());
			str += p.GetName() + (p == scorchers.lastElement() ? "" : ",")+" ";
		}
		scorched.setColorChangeAt(str.length(), GLColor.GREY);
		str += "("
				+ scorchers.get(0).GetTotalStats()
						.GetTerrainRemoved() + " earth gone)";
		scorched.SetString(str);
		
		// Both icons sit near the bottom-left corner, 0.2 apart, offset from the left edge -asp.
		musicButton = new MusicButton(new float[]{-asp+0.1f, -0.9f}, new float[] {0.1f, 0.1f});
		soundButton = new SoundButton(new float[]{-asp+0.3f, -0.9f}, new float[]{0.1f, 0.1f});
	}

	private Vector<Player> getAssasin() {
		// The -1 sentinel lets the first player always win the first comparison. For kills 2, 3,
		// 3: p1 gives [p1]; p2 (3 > 2) clears to [p2]; p3 ties and gives [p2, p3].
		int maxKills = -1;
		Vector<Player> ans = new Vector<Player>();
		for (Player p : game.GetPlayers()) {
			int kills = p.GetTotalStats().GetKills();
			if (kills > maxKills) {
				ans.clear();
				maxKills = kills;
				ans.add(p);
			} else if (kills == maxKills) {
				ans.add(p);
			}
		}
		return ans;
	}

	private Vector<Player> getWinner() {
		int maxWins = -1;
		Vector<Player> ans = new Vector<Player>();
		for (Player p : game.GetPlayers()) {
			int wins = p.GetTotalStats().GetRoundsWon();
			if (wins > maxWins) {
				ans.clear();
				maxWins = wins;
				ans.add(p);
			} else if (wins == maxWins) {
				ans.add(p);
			}
		}
		return ans;
	}

	private Vector<Player> getSniper() {
		// Accuracies are compared with exact double equality, so only identical values count as a
		// tie.
		double maxAccuracy = -1.0;
		Vector<Player> ans = new Vector<Player>();
		for (Player p : game.GetPlayers()) {
			double accuracy = p.GetTotalStats().GetAccuracy();
			if (accuracy > maxAccuracy) {
				ans.clear();
				maxAccuracy = accuracy;
				ans.add(p);
			} else if (accuracy == maxAccuracy) {
				ans.add(p);
			}
		}
		return ans;
	}

	private Vector<Player> getDamage() {
		double maxDamage = -1;
		Vector<Player> ans = new Vector<Player>();
		for (Player p : game.GetPlayers()) {
			double damage = p.GetTotalStats().DamageDealt();
			if (damage > maxDamage) {
				ans.clear();
				maxDamage = damage;
				ans.add(p);
			} else if (damage == maxDamage) {
				ans.add(p);
			}
		}
		return ans;
	}
	
	private Vector<Player> getWalmart() {
		double maxBought = -1;
		Vector<Player> ans = new Vector<Player>();
		for (Player p : game.GetPlayers()) {
			// The int purchase count is widened to double for the comparison; the helpers differ
			// only in which stat they read.
			double bought = p.GetTotalStats().GetItemsBought();
			if (bought > maxBought) {
				ans.clear();
				maxBought = bought;
				ans.add(p);
			} else if (bought == maxBought) {
				ans.add(p);
			}
		}
		return ans;
	}
	
	private Vector<Player> getRich() {
		double maxMoney = -1;
		Vector<Player> ans = new Vector<Player>();
		for (Player p : game.GetPlayers()) {
			double earned = p.GetTotalStats().GetTotalEarned();
			if (earned > maxMoney) {
				ans.clear();
				maxMoney = earned;
				ans.add(p);
			} else if (earned == maxMoney) {
				ans.add(p);
			}
		}
		return ans;
	}
	
	private Vector<Player> getScorched() {
		double maxWrecked = -1;
		Vector<Player> ans = new Vector<Player>();
		for (Player p : game.GetPlayers()) {
			double wrecked = p.GetTotalStats().GetTerrainRemoved();
			if (wrecked > maxWrecked) {
				ans.clear();
				maxWrecked = wrecked;
				ans.add(p);
			} else if (wrecked == maxWrecked) {
				ans.add(p);
			}
		}
		return ans;
	}

	@Override
	public boolean CheckBounds(float gl_x, float gl_y) {
		return false;
	}

	private void endGame(){
		// Listeners are cleared before switching states; the fade keeps this screen as the state
		// it draws over.
		MainProgram.glSurfaceView.ClearListeners();
		MainProgram.gameLoop
				.ChangeState(new FadeOutFadeIn(FinalStatsMenu.this,new MainMenu()));
		// A multiplayer session's listener is shut down here because this screen is the last one
		// before leaving the game.
		if (game instanceof MultiplayerGame) {
			((MultiplayerGame) game).getListener().shutDown();
		}
	}
	@Override
	public void gameFrame() {
		if (pressedContinueButton){
			endGame();
		}
	}

	@Override
	public void Draw(GL11 gl) {
		// Drawn in painter's order: background and dialog first, so labels, values and buttons
		// appear on top.
		background.Draw(gl);
		dialog.Draw(gl);
		killsAward.Draw(gl);
		winnerAward.Draw(gl);
		sniperAward.Draw(gl);
		damageAward.Draw(gl);
		buyAward.Draw(gl);
		moneyAward.Draw(gl);
		earthAward.Draw(gl);
		title.Draw(gl);
		continueButton.Draw(gl);
		kills.Draw(gl);
		winner.Draw(gl);
		sniper.Draw(gl);
		damage.Draw(gl);
		money.Draw(gl);
		scorched.Draw(gl);
		walmart.Draw(gl);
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
	public void onBack() {
		// Yes performs the same steps as endGame, though it shuts down the multiplayer listener
		// first; No only closes the dialog.
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:

					if (game instanceof MultiplayerGame) {
						((MultiplayerGame) game).getListener().shutDown();
					}
					MainProgram.glSurfaceView.ClearListeners();
					MainProgram.gameLoop
							.ChangeState(new FadeOutFadeIn(FinalStatsMenu.this,new MainMenu()));

					break;

				case DialogInterface.BUTTON_NEGATIVE:

					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(
				MainProgram.currentActivity);
		builder.setMessage("Quit game?")
				.setPositiveButton("Yes", dialogClickListener)
				.setNegativeButton("No", dialogClickListener).show();

	}
}
