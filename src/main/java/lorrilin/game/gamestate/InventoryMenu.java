/*
 * Runs the between-round shop screen, where one human player buys from the shared shop list and
 * sells from their own inventory, all drawn with GL widgets. Construct builds the labels and
 * buttons. setupLists fills six linked string columns from Item.SHOP and the player's inventory,
 * and each buy or sell calls killLists and then setupLists again, restoring scroll and selection
 * afterwards. gameFrame runs the countdown. Once continue_request is set by Continue, the money
 * warning or a timeout, it either sends this player's inventory to every connection and starts a
 * multiplayer round, opens the next human's menu, or, after the last human, lets the AI players
 * shop and starts the firing stage.
 */
package lorrilin.game.gamestate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL11;

import lorrilin.game.game.GameSession;
import lorrilin.game.game.MultiplayerGame;
import lorrilin.game.player.Player;
import lorrilin.game.rules.Item;
import lorrilin.system.R;
import lorrilin.system.engine.MainProgram;
import lorrilin.system.engine.Pair;
import lorrilin.system.network.msgParser.Message;
import lorrilin.system.opengl.GLColor;
import lorrilin.system.opengl.GLImage;
import lorrilin.system.opengl.GLRButton;
import lorrilin.system.opengl.GLString;
import lorrilin.system.opengl.GLStringList;
import lorrilin.system.sound.Sound;

public class InventoryMenu implements GameState{
	private GameSession game;
	private int ready_count;
	/**
	 * Set by the Continue button, by "Yes" in SkipPurchaseWarning, or by the countdown passing
	 * zero; gameFrame checks it every frame and leaves the screen once it is true.
	 */
	private boolean continue_request;
	/**
	 * Index into game.GetHumanPlayers(); in a local game each human gets their own InventoryMenu
	 * in turn, ending at the last index.
	 */
	private int playerIndex;
	/**
	 * Base for the countdown; Construct may replace it with the previous state's start time so the
	 * clock keeps running across screens.
	 */
	private long startTime;

	/**
	 * Row i of the three shop columns describes Item.SHOP element i, so a selected row index is
	 * used directly as an Item.SHOP index.
	 */
	private GLStringList allItems;
	private GLStringList allItemCosts;
	private GLStringList allItemSets;
	/**
	 * Row i of the three inventory columns describes element i of the player's GetInventory()
	 * list.
	 */
	private GLStringList playerItems;
	private GLStringList playerItemAmounts;
	private GLStringList playerItemCosts;

	private GLImage background;
	private GLString available;
	private GLString inventory;
	private GLString money;
	private GLString name;
	private GLString round;
	/**
	 * Stays null when the game has no turn time; Draw checks for null, and gameFrame only touches
	 * it when the turn time is positive.
	 */
	private GLString timeLeft = null;
	private GLString title;
	private GLRButton buy;
	private GLRButton sell;
	private GLImage leftPanel;
	private GLImage rightPanel;
	private GLRButton next;
	private GLRButton questionButton;
	private SoundButton soundButton;
	private MusicButton musicButton;

	/**
	 * The four arrow buttons are created lazily by the first list selection; Draw tests shopDown
	 * alone as the flag for all four.
	 */
	private GLRButton shopUp = null, shopDown = null;
	private GLRButton myUp = null, myDown = null;

	/**
	 * Defaults to the first human player.
	 */
	public InventoryMenu(GameSession game){
		Construct(game, 0);
	}

	public InventoryMenu(GameSession game, int playerIndex){
		Construct(game, playerIndex);
	}

	/**
	 * Builds every widget for the human at playerIndex; the listeners below capture p, so all
	 * buying and selling on this screen acts on that player.
	 */
	public void Construct(final GameSession game, int playerIndex){
		startTime = System.nanoTime();

		this.game = game;
		ready_count = 0;
		continue_request = false; 
		this.playerIndex = playerIndex;



		final Player p = game.GetHumanPlayers().get(playerIndex);

		float asp = MainProgram.glSurfaceView.getAspectRatio();

			title = new GLString(R.drawable.basefont, "Buy/Sell Items", new float[]{0f, .90f}, new float[]{1.0f, 0.07f});

			available = new GLString(R.drawable.basefont, "Available", new float[]{-.9f, .555f}, 0.06f);
			inventory = new GLString(R.drawable.basefont, "Inventory", new float[]{.1f, 0.555f}, 0.06f);
			available.setColor(GLColor.RED.asFloatArray());
			inventory.setColor(GLColor.RED.asFloatArray());

			name = new GLString(R.drawable.basefont, p.GetName(), new float[]{-.87f, .68f}, 0.08f);
			name.setColor(p.GetColor().asFloatArray());

			money = new GLString(R.drawable.basefont, "$" + p.GetMoney(), new float[]{.6f, .68f}, 0.08f);
			money.setColor(p.GetColor().asFloatArray());

			leftPanel = new GLImage(R.drawable.dialog1, new float[]{-.5f, .1f}, new float[]{.48f, .5f});
			rightPanel = new GLImage(R.drawable.dialog1, new float[]{.5f, .1f}, new float[]{.48f, .5f});

			// The countdown starts at twice the turn time, e.g. a turn time of 15 shows 30.
			if (game.GetTurnTime() > 0){
				timeLeft = new GLString(R.drawable.basefont, "" + (game.GetTurnTime() * 2), new float[] {MainProgram.glSurfaceView.getAspectRatio() - .4f, 0.8f}, 0.08f);
				timeLeft.setColor(GLColor.TEAL.asFloatArray());
			}

			// When this constructor runs as the argument to another menu's ChangeState, that menu
			// is still the current state, so its start time is inherited and the next player only
			// gets what remains of the same countdown.
			if(MainProgram.gameLoop.getState() instanceof RoundStatsMenu){
				startTime = ((RoundStatsMenu)MainProgram.gameLoop.getState()).getStartTime();
			}else if(MainProgram.gameLoop.getState() instanceof InventoryMenu){
				startTime = ((InventoryMenu)MainProgram.gameLoop.getState()).getStartTime();
			}


			// Rounds are zero-based: with 5 rounds, index 4 shows "LAST ROUND", while index 2
			// shows "Round 3 of 5".
			if(game.GetNumOfRounds() - 1 == game.GetCurrentRound()){
				round = new GLString(R.drawable.basefont, "LAST ROUND", new float[]{-.35f, 0.8f}, 0.07f);
				round.setColor(GLColor.RED.asFloatArray());
			}else{
				round = new GLString(R.drawable.basefont, "Round " + (game.GetCurrentRound() + 1) + " of " + game.GetNumOfRounds(), new float[]{-.42f, 0.8f}, 0.06f);
				round.setColor(GLColor.YELLOW.asFloatArray());
			}


			// Must follow the creation of money, because setupLists rewrites that label; this also
			// replaces the "$N" text with "N$".
			setupLists(p);



			// The selected inventory row is sold; nothing happens when no row is selected.
			sell = new GLRButton(new float[]{.3f, -0.5f}, new float[]{.28f, .1f}, "Sell", 0.08f, GLColor.RED, new GLRButton.RButtonListener(){
				@Override
				public void event() {
					int idx = playerItems.getSelectedIndex();
					if (idx != -1){
						Item item = p.GetInventory().get(idx);
						p.Sell(item);
						// Scroll offsets are read before the lists are destroyed, then added back
						// to the rebuilt lists so the view does not jump.
						float allscroll = allItems.getScroll(), myscroll = playerItems.getScroll();
						killLists();
						setupLists(p);
						// Keeps the same row position selected, so repeated Sell presses work down
						// the list.
						playerItems.setSelectedIndex(idx);
						allItems.addScroll(allscroll);
						playerItems.addScroll(myscroll);
						System.gc();
					}
				}
			});

			buy = new GLRButton(new float[]{-.7f, -0.5f}, new float[]{.28f, .1f}, "Buy", 0.08f, GLColor.GREEN, new GLRButton.RButtonListener(){

				@Override
				public void event() {




					int idx = allItems.getSelectedIndex();
					if (idx != -1){

						// Item.SHOP is used as a catalogue of template items.
						Item item = Item.SHOP.elementAt(idx);
						// Unaffordable items can still be selected, because setupLists only greys
						// them out; the price check here is what blocks the purchase.
						if (!p.CheckPrice(item))
							MainProgram.MessageBox("Not enough money!");
						else{

							try {
								// Buys a new object of the same runtime class, initialised from
								// the template's serialised form, so the shared Item.SHOP entry is
								// never put into an inventory; any failure only shows a message
								// box, and the lists are rebuilt anyway.
								Item newItem = item.getClass().newInstance();
								newItem.Initialize(item.Serialize());
								p.Buy(newItem);
							} catch (Exception e) {
								MainProgram.MessageBox("HELP");
							}

							float allscroll = allItems.getScroll(), myscroll = playerItems.getScroll();
							killLists();
							setupLists(p);
							allItems.setSelectedIndex(idx);
							allItems.addScroll(allscroll);
							playerItems.addScroll(myscroll);
							System.gc();
						}


					}

				}

			});

			// Continue asks for confirmation when the player still holds 600 or more, e.g. 750
			// opens the warning while 599 continues at once; once a request is pending, further
			// presses do nothing.
			next = new GLRButton(new float[]{asp - .4f, -.6f}, new float[]{.4f, .1f}, "Continue", 0.07f, GLColor.WHITE, new GLRButton.RButtonListener(){

				@Override
				public void event() {
					if (!continue_request){
						if (p.GetMoney() >= 600)
							SkipPurchaseWarning();
						else continue_request = true;
					}
				}

			});

			buy.setSound(R.raw.buysellsound);
			sell.setSound(R.raw.buysellsound);

			background = new GLImage(R.drawable.gridbg, new float[]{0.0f, 0.0f}, new float[]{asp, 1.0f});
			questionButton = new GLRButton(new float[]{-asp + 0.15f, 0.85f}, new float[]{0.15f, 0.15f}, "?", 0.09f,
					GLColor.ORANGE, new GLRButton.RButtonListener(){
				// A selection in the shop list takes priority over the inventory list; with
				// neither selected, ItemInfo receives null. Listeners are pushed so ItemInfo can
				// return to this menu.
				public void event(){
					int selected = allItems.getSelectedIndex();
					Item item;
					if (selected != -1)
						item = Item.SHOP.get(selected);
					else{                  			
						selected = playerItems.getSelectedIndex();
						if (selected != -1)
							item = p.GetInventory().get(selected);
						else
							item = null;
					}
					MainProgram.glSurfaceView.PushClearListeners();
					MainProgram.gameLoop.ChangeState(new ItemInfo(InventoryMenu.this, item));
				}
			});
			musicButton = new MusicButton(new float[]{-asp + 0.1f, -0.9f}, new float[]{0.1f, 0.1f});
			soundButton = new SoundButton(new float[]{-asp + 0.3f, -0.9f}, new float[]{0.1f, 0.1f});

	}

	/**
	 * Creates the up and down arrows for both lists. Each one selects row 0 when nothing is
	 * selected, otherwise moves the selection by one row and scrolls 0.08 when the new index falls
	 * outside the bounds given by getVisibleBounds.
	 */
	private void setupButtons()
	{
		myUp = new GLRButton(new float[]{1.08f, 0.5f}, new float[] { 0.1f, 0.1f }, "", 0.05f, GLColor.WHITE, new GLRButton.RButtonListener(){
			@Override
			public void event() {
				int idx = playerItems.getSelectedIndex();
				if (idx == -1)
					playerItems.setSelectedIndex(0);
				else{
					if (--idx >= 0)
						playerItems.setSelectedIndex(idx);

					Pair<Integer, Integer> bounds = playerItems.getVisibleBounds();
					if (idx < bounds.getL())
						playerItems.addScroll(0.08f);
				}
			}
		});
		myDown = new GLRButton(new float[]{1.08f, -.3f}, new float[] { 0.1f, 0.1f }, "", 0.05f, GLColor.WHITE, new GLRButton.RButtonListener(){
			@Override
			public void event() {
				int idx = playerItems.getSelectedIndex();
				if (idx == -1)
					playerItems.setSelectedIndex(0);
				else{
					if (++idx < playerItems.size())
						playerItems.setSelectedIndex(idx);

					Pair<Integer, Integer> bounds = playerItems.getVisibleBounds();
					if (idx > bounds.getR())
						playerItems.addScroll(-0.08f);
				}
			}
		});
		shopUp = new GLRButton(new float[]{-1.08f, 0.5f}, new float[] { 0.1f, 0.1f }, "", 0.05f, GLColor.WHITE, new GLRButton.RButtonListener(){
			@Override
			public void event() {
				int idx = allItems.getSelectedIndex();
				if (idx == -1)
					allItems.setSelectedIndex(0);
				else{
					if (--idx >= 0)
						allItems.setSelectedIndex(idx);

					Pair<Integer, Integer> bounds = allItems.getVisibleBounds();
					if (idx < bounds.getL())
						allItems.addScroll(0.08f);
				}
			}
		});
		shopDown = new GLRButton(new float[]{-1.08f, -.3f}, new float[] { 0.1f, 0.1f }, "", 0.05f, GLColor.WHITE, new GLRButton.RButtonListener(){
			@Override
			public void event() {
				int idx = allItems.getSelectedIndex();
				if (idx == -1)
					allItems.setSelectedIndex(0);
				else{
					if (++idx < allItems.size())
						allItems.setSelectedIndex(idx);

					Pair<Integer, Integer> bounds = allItems.getVisibleBounds();
					if (idx > bounds.getR())
						allItems.addScroll(-0.08f);
				}
			}
		});



		// The top images give the arrow icons; setImages gives the normal and pressed backgrounds.
		shopUp.setTopImage(R.drawable.up);
		myUp.setTopImage(R.drawable.up);
		shopDown.setTopImage(R.drawable.down);
		myDown.setTopImage(R.drawable.down);

		shopUp.setImages(R.drawable.button2, R.drawable.button2pressed);
		myUp.setImages(R.drawable.button2, R.drawable.button2pressed);
		shopDown.setImages(R.drawable.button2, R.drawable.button2pressed);
		myDown.setImages(R.drawable.button2, R.drawable.button2pressed);
	}

	/**
	 * Releases all six lists before setupLists replaces them; it is called only from the Buy and
	 * Sell listeners.
	 */
	private void killLists(){
		playerItems.finish();
		playerItemAmounts.finish();
		playerItemCosts.finish();

		allItems.finish();
		allItemSets.finish();
		allItemCosts.finish();
	}

	/**
	 * Column edges: shop columns run from -0.92 to -0.08 (name -0.92..-0.40, count ..-0.28, cost
	 * ..-0.08), inventory columns from 0.08 to 0.92; each list is centred on the midpoint of its
	 * edges with half the width as its size, e.g. the shop name column is centred at -0.66 with
	 * half-width 0.26.
	 */
	private void setupLists(final Player p){

		float tx1 = -0.92f;
		float tx2 = tx1 + 0.52f;
		float tx3 = tx2 + 0.12f;
		float tx4 = tx3 + 0.2f;
		float tx5 = 0.08f;
		float tx6 = tx5 + 0.52f;
		float tx7 = tx6 + 0.12f;
		float tx8 = tx7 + 0.2f;

		// Refreshing the balance here updates it after every purchase or sale.
		money.SetString(p.GetMoney() + "$");

		allItems = new GLStringList(R.drawable.basefont, new float[]{(tx1 + tx2) / 2f, .1f}, new float[]{(tx2 - tx1) / 2f, 0.42f}, .04f);
		allItemSets = new GLStringList(R.drawable.basefont, new float[]{(tx2 + tx3) / 2f, .1f}, new float[]{(tx3 - tx2) / 2f, 0.42f}, .04f);
		allItemCosts = new GLStringList(R.drawable.basefont, new float[]{(tx3 + tx4) / 2f, .1f}, new float[]{(tx4 - tx3) / 2f, 0.42f}, .04f);

		playerItems = new GLStringList(R.drawable.basefont, new float[]{(tx5 + tx6) / 2f, .1f}, new float[]{(tx6 - tx5) / 2f, 0.42f}, .04f);
		playerItemAmounts = new GLStringList(R.drawable.basefont, new float[]{(tx6 + tx7) / 2f, .1f}, new float[]{(tx7 - tx6) / 2f, 0.42f}, .04f);
		playerItemCosts = new GLStringList(R.drawable.basefont, new float[]{(tx7 + tx8) / 2f, .1f}, new float[]{(tx8 - tx7) / 2f, 0.42f}, .04f);

		// Each group of three columns is linked in a cycle with setChainList.
		playerItems.setChainList(playerItemAmounts);
		playerItemAmounts.setChainList(playerItemCosts);
		playerItemCosts.setChainList(playerItems);

		allItems.setChainList(allItemSets);
		allItemSets.setChainList(allItemCosts);
		allItemCosts.setChainList(allItems);

		// The first selection in either list creates the arrow buttons; the null check keeps them
		// from being rebuilt when later lists get fresh handlers.
		allItems.setOnSelectHandler(new GLStringList.onSelectHandler() {
			@Override
			public void onSelect(int idx, float y) {
				if (shopDown == null) {
					setupButtons();
				}
			}
		});

		playerItems.setOnSelectHandler(new GLStringList.onSelectHandler() {
			@Override
			public void onSelect(int idx, float y) {
				if (shopDown == null) {
					setupButtons();
				}
			}
		});

		// Shop rows show name, count and this player's price.
		for (Item item : Item.SHOP){
			try{
				allItems.addElement(item.GetName());
				allItemCosts.addElement(p.GetPrice(item) + "");
				allItemSets.addElement(item.GetCount() + "");

				// Greys out the row just added in all three columns, since size() - 1 is its
				// index, when the player cannot afford the item.
				if (!p.CheckPrice(item)){
					allItems.getCoreElement(allItems.size() - 1).setColor(GLColor.GREY.asFloatArray());
					allItemCosts.getCoreElement(allItems.size() - 1).setColor(GLColor.GREY.asFloatArray());
					allItemSets.getCoreElement(allItems.size() - 1).setColor(GLColor.GREY.asFloatArray());
				}

			}catch (Exception e) { e.printStackTrace(); allItems.addElement("Levception"); }
		}

		// Inventory rows show name, count and sell price.
		for (Item item : p.GetInventory()){
			try{
				playerItems.addElement(item.GetName());
				playerItemCosts.addElement(item.SellPrice() + "");
				playerItemAmounts.addElement(item.GetCount() + "");

			}catch (Exception e) { e.printStackTrace(); playerItems.addElement("Levception"); }
		}
	}

	@Override
	public boolean CheckBounds(float gl_x, float gl_y) {
		return false;
	}

	@Override
	public void gameFrame() {
		// Integer seconds elapsed are subtracted from twice the turn time, e.g. turn time 15 with
		// 7.5 s elapsed gives 30 - 7 = 23 left.
		if (game.GetTurnTime() > 0){
			long secondsLeft = ((System.nanoTime() - startTime) /1000000000);
			secondsLeft = (game.GetTurnTime() * 2) - secondsLeft;
			// The label is only rewritten when the value changes, comparing both the plain and
			// zero-padded forms, so the sounds below play once per second rather than once per
			// frame.
			if (!timeLeft.getAsciiString().equals("" + secondsLeft) && !timeLeft.getAsciiString().equals("0" + secondsLeft)){
				timeLeft.SetString((secondsLeft < 10 ? "0" : "") + Math.max(secondsLeft, 0));

				// The thresholds use the turn time, not the doubled total; with turn time 15 the
				// label turns red below 3 and ticks each second down to 0, turns yellow below 7,
				// and ticks once at exactly 7.
				if (secondsLeft < (game.GetTurnTime() / 4)){
					timeLeft.setColor(GLColor.RED.asFloatArray());
					if (secondsLeft >= 0)
						Sound.playSound(R.raw.tick);
				}
				else if (secondsLeft < (game.GetTurnTime() / 2)){
					timeLeft.setColor(GLColor.YELLOW.asFloatArray());
				}
				else if (secondsLeft == (game.GetTurnTime() / 2)){
					Sound.playSound(R.raw.tick);
				}
			}
			// A negative value forces the screen to continue as if Continue had been pressed.
			if (secondsLeft < 0)
				continue_request = true;
		}
		if (continue_request){
			// The payload holds a fixed code, this player's index in GetPlayers(), the item count,
			// then one exported string per inventory item; it is sent as READY to every player's
			// connection.
			if (game instanceof MultiplayerGame){ //Lets send an equipment update
				Player myPlayer = game.GetUIPlayer();
				Vector<String> payload = new Vector<String>();
				int sizeOfVector = myPlayer.GetInventory().size();
				payload.add("845");
				payload.add(game.GetPlayers().indexOf(myPlayer) + "");
				payload.add(sizeOfVector + "");
				List<Item> inventory = myPlayer.GetInventory();
				for(int i = 0; i < sizeOfVector; i++){
					Item item = inventory.get(i);
					String serialized = item.ExportToString();
					payload.add(serialized);
				}
				for (Player p : game.GetPlayers()){
					(p.getConnection()).send(Message.createMessage("READY", payload));
				}
				game.StartRound();
				MainProgram.glSurfaceView.ClearListeners();
				MainProgram.gameLoop.ChangeState(new FadeOutFadeIn(this, new MultiplayerWaitMenu(game)));
			}else{
				// After the last human, every AI player processes its inventory, the round starts
				// and play fades to FireStage; otherwise the next human's menu slides in.
				if (playerIndex + 1 >= game.GetHumanPlayers().size()){
					for (Player p : game.GetAIPlayers()) p.GetAI().ProcessInventory();
					game.StartRound();
					MainProgram.glSurfaceView.ClearListeners();
					MainProgram.gameLoop.ChangeState(new FadeOutFadeIn(this, new FireStage(game)));
				}
				else{
					MainProgram.glSurfaceView.ClearListeners();
					MainProgram.gameLoop.ChangeState(new SlideTransition(this, new InventoryMenu(game, playerIndex + 1), true));
				}
			}
		}
	}

	public long getStartTime() { return startTime; }

	@Override
	public void Draw(GL11 gl) {
		background.Draw(gl);
		title.Draw(gl);
		name.Draw(gl);
		money.Draw(gl);
		leftPanel.Draw(gl);
		rightPanel.Draw(gl);
		allItems.Draw(gl);
		allItemCosts.Draw(gl);
		allItemSets.Draw(gl);
		playerItems.Draw(gl);
		playerItemAmounts.Draw(gl);
		playerItemCosts.Draw(gl);
		inventory.Draw(gl);
		available.Draw(gl);
		buy.Draw(gl);
		sell.Draw(gl);
		next.Draw(gl);
		questionButton.Draw(gl);
		musicButton.Draw(gl);
		soundButton.Draw(gl);
		if (timeLeft != null)
			timeLeft.Draw(gl);

		if (shopDown != null) {
			shopDown.Draw(gl);
			shopUp.Draw(gl);
			myUp.Draw(gl);
			myDown.Draw(gl);
		}

		round.Draw(gl);
	}

	@Override public void onPause() {}
	@Override public void onResume() {}
	@Override public void onDestroy() {}

	/**
	 * Opens the in-game menu: Quit shuts down the multiplayer listener, if any, before returning
	 * to MainMenu; Save opens saveGame; Cancel does nothing.
	 */
	@Override
	public void onBack(){
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){ 
				case DialogInterface.BUTTON_POSITIVE:
					if (game instanceof MultiplayerGame)
						((MultiplayerGame)game).getListener().shutDown();
					MainProgram.glSurfaceView.ClearListeners();
					MainProgram.gameLoop.ChangeState(new FadeOutFadeIn(InventoryMenu.this, new MainMenu()));
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					break;
				case DialogInterface.BUTTON_NEUTRAL:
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
	 * Only "Yes" sets continue_request; the text reuses the money label, e.g. "You still have
	 * 750$. Proceed?".
	 */
	public void SkipPurchaseWarning(){
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){ 
				case DialogInterface.BUTTON_POSITIVE: 
					continue_request = true;
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(MainProgram.currentActivity);
		builder.setMessage("You still have " + money.getAsciiString() + ". Proceed?")
		.setPositiveButton("Yes", dialogClickListener)
		.setNegativeButton("No", dialogClickListener)
		.show();
	}

	/**
	 * Asks for a save name, filled in by default with the current date and time; ".mcs" is
	 * appended, and a failed export shows the exception message in a message box.
	 */
	public void saveGame() {
		AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(MainProgram.currentActivity);

		dialogbuilder.setTitle("Save Game");
		dialogbuilder.setMessage("Enter game name:");

		// Use an EditText view to get user input.
		final EditText input = new EditText(MainProgram.currentActivity);
		dialogbuilder.setView(input);

		// Fill in the user input with a timestamp
		input.setText(DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime()));

		dialogbuilder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				
				try {					
					game.ExportGame(value + ".mcs");
				} catch (Exception e) {
					MainProgram.MessageBox("Failed to save game.\n" + e.getMessage());
					e.printStackTrace();
				}
			}
		});

		dialogbuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});

		dialogbuilder.create().show();
	}
}
