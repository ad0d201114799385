/*
 * Runs the aiming phase of one turn. The constructor builds the HUD strings, status icons, power
 * slider, angle wheel, weapon and fire buttons, player tags and chat button from the session's
 * current and UI players, and registers a FireStageListener for touch input. The touch callbacks
 * (changePower, angleWheelMove, contactPowerHandle, contactHoreshWheel) change the tank and
 * refresh the HUD through updateHUDs, and they act only when isItMyTurn holds. On each frame,
 * gameFrame autosaves once and counts down the optional turn timer. In multiplayer it either
 * broadcasts the local shot or handles one incoming message, and for an AI player it fires once
 * the AI reports its turn done. Fire hands the session and the chat bubbles to a new PhysicsStage.
 */
package lorrilin.game.gamestate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.widget.EditText;

import java.nio.channels.SocketChannel;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL11;

import lorrilin.game.game.GameSession;
import lorrilin.game.game.MultiplayerGame;
import lorrilin.game.game.SingleplayerGame;
import lorrilin.game.physics.Position;
import lorrilin.game.player.Player;
import lorrilin.game.rules.Item;
import lorrilin.game.rules.Weapon;
import lorrilin.game.weapons.Interceptor;
import lorrilin.game.world.FireStageListener;
import lorrilin.game.world.Tank;
import lorrilin.game.world.TracerRenderer;
import lorrilin.game.world.World;
import lorrilin.system.R;
import lorrilin.system.engine.MainProgram;
import lorrilin.system.engine.TouchListener;
import lorrilin.system.network.Listener;
import lorrilin.system.network.TCPConnection;
import lorrilin.system.network.TCPListener;
import lorrilin.system.network.UDTListener;
import lorrilin.system.network.msgParser.Message;
import lorrilin.system.network.msgParser.ParsedMessage;
import lorrilin.system.opengl.GLButton;
import lorrilin.system.opengl.GLColor;
import lorrilin.system.opengl.GLImage;
import lorrilin.system.opengl.GLRButton;
import lorrilin.system.opengl.GLString;
import lorrilin.system.opengl.GLStringList;
import lorrilin.system.opengl.GLText;
import lorrilin.system.sound.Sound;

/**
 * The fireFlag field links the fire button and the timer to the frame loop: they only set it, and
 * gameFrame does the firing. This keeps the network send and the state change on the frame loop.
 */
public class FireStage implements GameState
{	
	/**
	 * These are the vertical GL positions of the bottom and top border bars. The status icons and
	 * their values sit on botY, and the round, player and weapon labels sit on topY.
	 */
	private static final float botY = -0.95f;
	private static final float topY = 0.95f;
	
	private GLRButton chatButton = null;
	private GLString timeLeft = null;
	
	/**
	 * This is the accumulated visual rotation of the wheel image, changed by -d_rot/2 per move. It
	 * is separate from the tank's rotation, which moves by d_rot/10.
	 */
	float wheelAngle = 0;
	/**
	 * This is the slider's current Y position. The value -1 means it has not been set yet, and
	 * changePower loads it from getPowerSlidePos on first use. After clamping it always lies in
	 * [-0.7, 0.15], so -1 never appears as a real position.
	 */
	float handleValue = -1;
	/**
	 * These hold the net change of force and angle during this turn, which updateHUDs shows in
	 * parentheses.
	 */
	int delta_force = 0;
	float delta_angle = 0;
		
	private GameSession game = null;

	private boolean fireFlag;
	private boolean isMultiplayer;
	
	private GLStringList weaponList;	
	
	private GLString currentWeapon;
	private GLString currentPlayer;
	private GLString currentPower;
	private GLString currentAngle;
	/**
	 * init_angle is the tank's rotation when the stage began, and delta_angle is measured from it.
	 * lastRotation is kept as a double so that small wheel steps of d_rot/10 add up instead of
	 * being cut to whole degrees on every call.
	 */
	int init_angle;
	private Double lastRotation;
	private GLString healthValue;
	private GLString armorValue;
	private GLString shieldValue;
	private GLString magnetValue;
	private GLString domeValue;
	
	private GLButton powerSlide;
	private GLButton horeshWheel;
	
	private GLImage powerScale;
	private GLImage weaponListBorder;
	private GLImage currentPlayerPointer;
	private GLImage armorImg;
	private GLImage shieldImg;
	private GLImage magnetImg;
	private GLImage healthImg;
	private GLImage domeImg;
	private GLImage currentTurn;
	private GLImage borderTop;
	private GLImage borderBottom;
	private GLImage borderLeft;
	private GLImage borderRight;
	
	private GLString currentRound;
	private GLString currentTurnStr;
	private GLString waitingStr;
	private GLString waitingStr2;
	private GLString checksum;
	
	/**
	 * This is the alpha of the "<name>'s Turn" banner. Draw lowers it by 0.001 per frame, so from
	 * 1 it fades over 1000 frames. Using any control or the weapon list sets it to 0 and hides the
	 * banner at once.
	 */
	float currentTurnVal = 1f;

	/** OpenGL Texts of players' names */
	private LinkedList<GLString> playerTags;
	
	/**
	 * Each pair holds a bubble image and its text. Fire hands this list to PhysicsStage, so chats
	 * stay on screen across stages.
	 */
	private LinkedList<Pair<GLButton, GLText> > chatBubbles;
	
	/** Weapon selection button */
	private GLRButton weaponButton;
	
	/** Fire Button */
	private GLRButton fireButton;
	
	/**
	 * This flag ensures game.AutoSave runs only on the first frame of the stage.
	 */
	private boolean autoSaved = false;
	
	/**
	 * The constructor builds the whole HUD from the session's current player (aiming controls,
	 * labels) and UI player (status bar, weapon list).
	 */
	public FireStage(GameSession game){
		this.game = game;
		chatBubbles = new LinkedList<Pair<GLButton, GLText> >();
		
		this.isMultiplayer = game instanceof MultiplayerGame;
		
		fireFlag = false;
		weaponList = null;
		
		// The aspect ratio is used as the horizontal GL extent, so the side controls are placed at
		// ±(asp - offset).
		float asp = MainProgram.glSurfaceView.getAspectRatio();
		playerTags=new LinkedList<GLString>();
		
		MainProgram.glSurfaceView.addTouchListener(new FireStageListener(game), this);
		
		// The modifier mirrors the controls around the current tank. With the tank on the left
		// (TerrainX < 240) the value is 1, which puts the slider and wheel on the right edge, and
		// otherwise it is -1. The weapon button uses -modifier, which puts it on the opposite
		// side.
		boolean left = game.GetCurrentPlayer().GetTank().GetPosition().TerrainX() < 240;
		
		int modifier = left ? 1 : -1;
		// The slider, scale and wheel are created only on the local player's turn. Every method
		// that touches them first checks isItMyTurn, because they stay null otherwise.
		if (isItMyTurn())
		{
			init_angle = (int) game.GetCurrentPlayer().GetTank().GetRotation().AsDegrees();
			lastRotation = (double) init_angle;
			
			// The slider starts at the Y position that matches the tank's current force.
			powerSlide = new GLButton(R.drawable.powerhandle, new float[] { modifier * (asp-0.3f), getPowerSlidePos()}, new float[]{0.14f, 0.4f}, new PowerHandle());
			powerSlide.getImage().setMaskColor(new GLColor (1, 1, 1, 0.4f));
					
			powerScale = new GLImage(R.drawable.powerscale, new float[]{ modifier * (asp-0.3f), -0.28f}, new float[]{0.2f, 0.56f});
			powerScale.setMaskColor(new GLColor(1f, 1f, 1f, 0.4f));
			
			horeshWheel = new GLButton(R.drawable.horeshwheel, new float[]{modifier * (asp-0.8f), -0.6f}, new float[]{0.296475f, 0.296475f}, new HoreshWheel(new float[]{modifier * (asp-0.8f), -0.6f}));
			horeshWheel.getImage().setMaskColor(new GLColor(1, 1, 1, 0.4f));
		
		}
		
		// The countdown label exists only for a positive turn time. gameFrame and Draw use the
		// same test before touching it.
		if (game.GetTurnTime() > 0) {
			timeLeft = new GLString(R.drawable.basefont, game.GetTurnTime()+"", new float[]{ MainProgram.glSurfaceView.getAspectRatio() - 0.4f, 0.8f }, 0.08f);
			timeLeft.setColor(GLColor.TEAL.asFloatArray());
		}
		
		// The chat button is offered only when the multiplayer listener is a UDTListener.
		if (game instanceof MultiplayerGame && ((MultiplayerGame) game).getListener() instanceof UDTListener)
		{
			chatButton = new GLRButton(new float[]{ MainProgram.glSurfaceView.getAspectRatio() - 0.15f, 0.8f }, new float[]{0.1f, 0.1f}," ", 0.01f, GLColor.GREEN, new GLRButton.RButtonListener(){
				@Override
				public void event() {
					
					
					
					AlertDialog.Builder dialogbuilder=new AlertDialog.Builder(MainProgram.currentActivity);
					
					dialogbuilder.setTitle("Say Something:");
					
					final EditText input = new EditText(MainProgram.currentActivity);
					dialogbuilder.setView(input);
					
					input.requestFocus();
					
					dialogbuilder.setPositiveButton("Say", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The message is trimmed and capped at 100 characters.
							String value = input.getText().toString().trim();
							
							if (value.length()>100) {
								value = value.substring(0, Math.min(100, value.length()));
							}
							
							// The dialog can be answered after the game has moved on to
							// PhysicsStage. The active state is therefore looked up at click time,
							// and the bubble goes to that state, not necessarily to this one.
							GameState state = MainProgram.gameLoop.getState();
							if (state instanceof FireStage) {
								if (value.length()>=1) {
									((FireStage)state).spawnChatBubble(game.GetUIPlayer(), value);
									
									for (Player pl: game.GetPlayers()) {
										pl.getConnection().send(Message.createMessage("CHATMSG", game.GetPlayers().indexOf(game.GetUIPlayer())+"", value));
									}
								}
							} else if (state instanceof PhysicsStage) {
								if (value.length()>=1) {
									((PhysicsStage)state).spawnChatBubble(game.GetUIPlayer(), value);
									
									for (Player pl: game.GetPlayers()) {
										pl.getConnection().send(Message.createMessage("CHATMSG", game.GetPlayers().indexOf(game.GetUIPlayer())+"", value));
									}
								}
							}
						}
					});
					dialogbuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							
						}
					});
					dialogbuilder.create().show();
					
				}
			});
			chatButton.setImages(R.drawable.chat, R.drawable.chat2);
		} 
		
		weaponListBorder = new GLImage(R.drawable.dialog1, new float[]{0.0f, 0.0f}, new float[]{0.75f, 0.45f});
		
		waitingStr = new GLString(R.drawable.basefont, "Waiting For", new float[]{ -0.4f, 0.6f }, 0.08f);
		float[] c = GLColor.WHITE.asFloatArray();
		c[3]=0.5f;
		waitingStr.setColor(c);
		
		String curName = game.GetCurrentPlayer().GetName();
		// The name is centred by shifting it left by half of its estimated width, at about 0.07
		// per character.
		waitingStr2 = new GLString(R.drawable.basefont, curName, new float[]{ -0.5f*curName.length()*0.07f, 0.47f }, 0.08f);
		c = game.GetCurrentPlayer().GetColor().asFloatArray();
		c[3]=0.5f;
		waitingStr2.setColor(c);

		Player player=game.GetCurrentPlayer();
		
		Player UIplayer=game.GetUIPlayer();
		
		armorImg = new GLImage(R.drawable.armor, new float[]{ -asp+0.4f, botY }, new float[]{0.05f, 0.05f});
		
		shieldImg = new GLImage(R.drawable.shield, new float[]{ -asp+0.90f, botY }, new float[]{0.05f, 0.05f});
		
		magnetImg = new GLImage(R.drawable.mag, new float[]{ -asp+1.40f, botY }, new float[]{0.05f, 0.05f});

		healthImg = new GLImage(R.drawable.health, new float[]{ -asp+1.90f, botY }, new float[]{0.05f, 0.05f});
		
		domeImg = new GLImage(R.drawable.missile, new float[]{ -asp+2.40f, botY }, new float[]{0.05f, 0.05f});
		
		// The health value is 0 when the UI player has no tank.
		int health;
		if (UIplayer.GetTank() != null)
			health = UIplayer.GetTank().GetPower();
		else
			health = 0;
		
		healthValue = new GLString(R.drawable.basefont, stretchStr(""+health, 4), new float[]{ -asp+1.97f, botY }, 0.05f);
		healthValue.setForegroundColor(new GLColor(0,0,0,0.8f));
		
		// The health colour uses thresholds: 700 and above is green, 500–699 yellow, 300–499
		// orange and below 300 red. For example, 650 shows yellow.
		if (health >= 700) {
			healthValue.setColor(GLColor.GREEN.asFloatArray());
		}
		else if (health >= 500) {
			healthValue.setColor(GLColor.YELLOW.asFloatArray());
		}
		else if (health >= 300) {
			healthValue.setColor(GLColor.ORANGE.asFloatArray());
		}
		else {
			healthValue.setColor(GLColor.RED.asFloatArray());
		}
		
		// The round index is zero-based, so round index 0 is shown as "Round 1 of N".
		currentRound = new GLString(R.drawable.basefont, "Round "+(game.GetCurrentRound()+1)+" of " + game.GetNumOfRounds(), new float[]{0f, topY}, new float[]{0.8f, 0.07f});
		currentRound.setColor(GLColor.YELLOW.asFloatArray());
		
		String turnStr = game.GetCurrentPlayer().GetName() + "'s Turn";
		
		// The banner box grows with the text. For a 10-character label it is 0.06*12 = 0.72 wide,
		// and the text starts at -0.35 so it sits roughly centred.
		currentTurn = new GLImage(R.drawable.mbox, new float[]{0,0}, new float[]{0.06f * (turnStr.length()+2), 0.1f});
		currentTurnStr = new GLString(R.drawable.basefont, turnStr, new float[]{0-0.035f * turnStr.length(),0}, 0.07f);
		currentTurnStr.setColor(player.GetColor().asFloatArray());
		
		if (isItMyTurn())
		{
			fireButton = new GLRButton(new float[]{ -MainProgram.glSurfaceView.getAspectRatio() +0.3f, 0.8f }, new float[]{0.25f, 0.1f},"", 0.05f, GLColor.WHITE, new GLRButton.RButtonListener(){
				@Override
				public void event() {
					// The fire button only raises fireFlag, and the shot is taken on the next
					// gameFrame. The !fireFlag test stops a second press from doing anything.
					if (!fireFlag && (!(game instanceof MultiplayerGame) || isItMyTurn()))
					{
						fireFlag=true;
					}
				}
			});
			fireButton.setImages(R.drawable.fire, R.drawable.firepressed);
		}
		else
			fireButton = null;
		
		if (isItMyTurn()) {
			weaponButton = new GLRButton(new float[]{ -modifier * (MainProgram.glSurfaceView.getAspectRatio()-0.25f), -0.70f}, new float[]{0.2f, 0.2f},"", 0.05f, GLColor.WHITE, new GLRButton.RButtonListener(){
				@Override
				public void event() {
					if (game instanceof MultiplayerGame && !isItMyTurn()) return;
					
					// A tap toggles the weapon list: the first tap builds it and the next tap
					// closes it.
					if (weaponList == null) {
						currentTurnVal = 0;
						
						weaponList = new GLStringList(R.drawable.basefont, new float[]{0.0f, 0.0f}, new float[]{0.7f,0.4f}, 0.07f);
						
						// Only weapons that can be used by hand are listed, so a list index does
						// not match an index in GetWeapons. onSelect maps it back with
						// Item.GetIthUsableWeapon. Each name is padded to 16 columns before the
						// count, so a 7-letter name gets 9 spaces.
						for (Weapon w: game.GetUIPlayer().GetWeapons()) {
							if (w.CanBeManuallyUsed() != true) continue;
							String name = w.GetName();
							int len = name.length();
							for (int i=0; i<16-len; i++) name += " ";
							name += w.GetCount();
							weaponList.addElement(name);
						}
						weaponList.setOnSelectHandler(new GLStringList.onSelectHandler() {
							@Override
							public void onSelect(int idx, float length) {
								Player p = game.GetUIPlayer();
								Weapon newWeapon = Item.GetIthUsableWeapon(p.GetWeapons(), idx); 
								p.SetWeapon(newWeapon);
								if (weaponList != null)
									weaponList.finish();
								weaponList=null;
								
								// The label uses the same format as the one built in the
								// constructor: a leading space, padding to 14 columns, then the
								// count and a trailing space.
								String name = " "+newWeapon.GetName();
								int len = name.length();
								for (int i=0; i<14-len; i++) name += " ";
								name += newWeapon.GetCount() + " ";
								currentWeapon.SetString(name);
							}});
						
					} else {
						weaponList.finish();
						weaponList = null;
					}
				}
			});
			weaponButton.setTopImage(R.drawable.weapon);
			weaponButton.setImages(R.drawable.button2, R.drawable.button2pressed);

			float[] clr = player.GetColor().asFloatArray();
			clr[3] = 0.7f;
			weaponButton.getTopImage().setMaskColor(new GLColor(clr));
		
			lorrilin.system.engine.Pair<GLImage, GLImage> images = weaponButton.getImages(); 
			
			// The first image of the button's pair is made semi-transparent. restoreControls puts
			// back this same 0.45 alpha.
			images.getL().setMaskColor(new GLColor(1f, 1f, 1f, 0.45f));
		}
		
		borderRight = new GLImage(R.drawable.bar_right, new float[]{ asp-0.025f, 0.0f }, new float[]{0.025f, 1f}, 0.06666667f);
		borderLeft =  new GLImage(R.drawable.bar_left, new float[]{ 0.025f-asp, 0.0f }, new float[]{0.025f, 1f}, 0.06666667f);
		borderBottom =  new GLImage(R.drawable.bar_bottom, new float[]{ 0, botY }, new float[]{asp, 0.05f}, 5f*3);
		borderTop = new GLImage(R.drawable.bar_top, new float[]{ 0, topY }, new float[]{asp, 0.05f}, 5f*3);
		
		// The angle comes from the current player's tank, while the status values below come from
		// the UI player.
		int angle = (int)player.GetTank().GetRotation().AsDegrees();
		
		int armor_val = UIplayer.GetArmorValue();
		double shield_val = UIplayer.GetShieldCharge();
		boolean magnet_val = UIplayer.GetMagnet() != null;
		
		// For armor, a positive value is shown as a number, -1 shows "+++" and anything else shows
		// "0". The shield charge is shown as a percentage, so 0.5 becomes "50%".
		armorValue = new GLString(R.drawable.basefont, stretchStr(armor_val>0 ?""+armor_val:(armor_val == -1 ?"+++":"0"), 4), new float[]{ -asp+0.47f, botY }, 0.05f);
		armorValue.setForegroundColor(new GLColor(0,0,0,0.8f));
		armorValue.setColor(GLColor.GREEN.asFloatArray());
		
		shieldValue = new GLString(R.drawable.basefont, stretchStr(shield_val>0?(int)(shield_val*100)+"%":"0", 4), new float[]{ -asp+0.97f, botY }, 0.05f);
		shieldValue.setForegroundColor(new GLColor(0,0,0,0.8f));
		shieldValue.setColor(GLColor.GREEN.asFloatArray());

		magnetValue = new GLString(R.drawable.basefont, stretchStr(magnet_val?"on":"off", 4), new float[]{ -asp+1.47f, botY }, 0.05f);
		magnetValue.setForegroundColor(new GLColor(0,0,0,0.8f));
		magnetValue.setColor(GLColor.GREEN.asFloatArray());

		// The dome count is the count of the first Interceptor item the UI player holds, or 0 if
		// there is none.
		int interceptors;
		if (UIplayer.GetItemByClass(Interceptor.class).size()>0) {
			interceptors = UIplayer.GetItemByClass(Interceptor.class).get(0).GetCount();
		} else {
			interceptors = 0;
		}
		domeValue = new GLString(R.drawable.basefont, stretchStr(""+interceptors, 4), new float[]{ -asp+2.47f, botY }, 0.05f);
		domeValue.setForegroundColor(new GLColor(0,0,0,0.8f));
		domeValue.setColor(GLColor.GREEN.asFloatArray());

		currentPlayer = new GLString(R.drawable.basefont, player.GetName(), new float[]{ -asp+0.14f, topY }, 0.07f);
		currentPlayer.setColor(player.GetColor().asFloatArray());
		
		currentPower = new GLString(R.drawable.basefont, "Power: "+player.GetTank().GetForce()+"/"+player.GetTank().GetPower(), new float[]{ -0.35f, 0.75f }, 0.07f);
		// Angles above 90 are shown as degrees measured from the left: 120 becomes "60L", and 45
		// becomes "45R".
		currentAngle = new GLString(R.drawable.basefont, "Angle: "+((angle > 90)?(180 - angle)+"L":angle+"R"), new float[]{ -0.35f, 0.65f }, 0.07f);
		currentPower.setColor(new float[]{1f, 0.5f, 0.5f, 0.5f});
		currentAngle.setColor(new float[]{1f, 0.5f, 0.5f, 0.5f});
		
		// A name tag is made for each player whose tank exists and is visible. It sits 0.11 above
		// the tank and is roughly centred at 0.04 per character.
		for (Player p: game.GetPlayers())
		{
			Tank t = p.GetTank();
			if (t==null || t.getInvisible()) continue;
			
			float[] pos = World.WorldCoordsToGLCoords(t.GetPosition().PosX(), t.GetPosition().PosY());
			GLString tag = new GLString(R.drawable.basefont, p.GetName(), new float[]{ pos[0] - 0.04f * p.GetName().length()/2f + 0.02f, pos[1] + 0.11f }, 0.04f);
			
			float[] color = p.GetColor().asFloatArray();
			color[3] = 0.5f;
			tag.setColor( color );
			playerTags.add(tag);
		}
		
		Player cur = game.GetCurrentPlayer();
		Position pos = cur.GetTank().GetPosition();
		float[] glPos = World.WorldCoordsToGLCoords(pos.PosX(), pos.PosY());
		float[] unit = World.getUnitDimensions();
		// The pointer sits 0.17 above the current tank and is sized at 4 world units in each axis.
		currentPlayerPointer = new GLImage(R.drawable.down, new float[]{glPos[0], glPos[1] + 0.17f}, new float[]{unit[0]*4, unit[1]*4});
		float[] color = cur.GetColor().asFloatArray();
		color[3] = 0.3f;
		currentPlayerPointer.setMaskColor(new GLColor(color));
		
		String weaponName = " " + cur.GetCurrentWeapon().GetName();
		int len = weaponName.length();
		for (int i=0; i<14-len; i++) weaponName += " ";
		weaponName += cur.GetCurrentWeapon().GetCount() + " ";
		
		currentWeapon = new GLString(R.drawable.basefont, weaponName, new float[]{ MainProgram.glSurfaceView.getAspectRatio() - 0.88f, topY }, 0.05f);
		currentWeapon.setColor(GLColor.GREEN.asFloatArray());
		currentWeapon.setForegroundColor(new GLColor(0,0,0,0.7f));
		
		MainProgram.hideBanner();
		
		checksum = new GLString(R.drawable.basefont, ((SingleplayerGame)game).Checksum()+"", new float[]{ -0.4f, 0.7f }, 0.07f);
	}
	
	/**
	 * Fire calls game.Fire, then clears the surface view's touch listeners so this stage's
	 * controls stop taking input. It then switches to PhysicsStage and hands over the chat
	 * bubbles. The cast on the next line needs getState to return the new stage right after
	 * ChangeState.
	 */
	private void Fire() {
		game.Fire();
		
		MainProgram.glSurfaceView.ClearListeners();
		MainProgram.gameLoop.ChangeState(new PhysicsStage(game));
		((PhysicsStage)MainProgram.gameLoop.getState()).setChats(chatBubbles);
	}

	/**
	 * This method adopts bubbles from another stage. Each bubble's own listener is set again
	 * first, because the stage switch cleared the listeners.
	 */
	public void setChats(LinkedList<Pair<GLButton, GLText> > bubbles)
	{
		for (Pair<GLButton, GLText> pair: bubbles)
		{
			pair.first.setTouchListener(pair.first.getTouchListener());
		}
		
		chatBubbles.addAll(bubbles);
	}	
	
	public void setZoomCoordinates(float zoom_val) {
		
	}
	
	/**
	 * This method stores each control's listener in the tmp_* fields and makes the controls fully
	 * transparent. It must come before restoreControls, because that method reattaches whatever
	 * the tmp_* fields hold.
	 */
	public void hideControls()
	{
		if (isItMyTurn())
		{
			tmp_wheel = horeshWheel.getTouchListener();
			horeshWheel.removeTouchListener();
			horeshWheel.getImage().setMaskColor(new GLColor(0, 0, 0, 0));
			
			powerScale.setMaskColor(new GLColor(0,0,0,0));
			
			tmp_slide = powerSlide.getTouchListener();
			powerSlide.removeTouchListener();
			powerSlide.getImage().setMaskColor(new GLColor(0, 0, 0, 0));
		
			weaponButton.getImages().getL().setMaskColor(new GLColor(0f, 0f, 0f, 0f));
			
			weaponButton.getTopImage().setMaskColor(new GLColor(0f, 0f, 0f, 0f));
			
			tmp_weapon = weaponButton.getTouchListener();
			weaponButton.removeTouchListener();
		}
	}
	
	public void restoreControls()
	{
		// The controls get back the same masks the constructor gave them, and the weapon button's
		// top image gets the UI player's colour at 0.7 alpha.
		if (isItMyTurn())
		{
			horeshWheel.setTouchListener(tmp_wheel);
			horeshWheel.getImage().setMaskColor(new GLColor(1, 1, 1, 0.4f));
			
			powerScale.setMaskColor(new GLColor(1f, 1f, 1f, 0.4f));
			
			powerSlide.getImage().setMaskColor(new GLColor(1, 1, 1, 0.4f));
			powerSlide.setTouchListener(tmp_slide);
			
			weaponButton.getImages().getL().setMaskColor(new GLColor(1f, 1f, 1f, 0.45f));
			
			float[] clr = game.GetUIPlayer().GetColor().asFloatArray();
			clr[3] = 0.7f;
			weaponButton.getTopImage().setMaskColor(new GLColor(clr));
			
			weaponButton.setTouchListener(tmp_weapon);
		}
		
	}
	
	/**
	 * These fields hold the listeners removed by hideControls until restoreControls puts them
	 * back.
	 */
	private TouchListener tmp_wheel;	
	private TouchListener tmp_slide;
	private TouchListener tmp_weapon;

	public void hideWeaponList()
	{
		if (weaponList != null)
			weaponList.finish();
		weaponList = null;	
	}
	
	/**
	 * This method closes the weapon list and hides the banner. A null mask colour means
	 * contactHoreshWheel(true) or contactPowerHandle(true) left that control in its held look, so
	 * it is released here.
	 */
	public void onReact()
	{
		hideWeaponList();
		currentTurnVal=0;
		if (isItMyTurn())
		{
			if (horeshWheel.getImage().getMaskColor() == null)
				contactHoreshWheel(false);
			if (powerSlide.getImage().getMaskColor() == null)
				contactPowerHandle(false);
		}
	}

	/**
	 * This is true only when the current player is the UI player and is not driven by an AI.
	 */
	public boolean isItMyTurn() {
		Player UI = game.GetUIPlayer();
		Player cur = game.GetCurrentPlayer();
		
		return cur.GetAI() == null && cur == UI;
	}
	
	/**
	 * The start time is taken when the stage is built, so the turn timer counts from the moment
	 * this stage was created.
	 */
	private long startTime = System.nanoTime();
	
	@Override
	public void gameFrame() {
		if (! autoSaved )
		{
			game.AutoSave();
			autoSaved=true;
		}
		
		if (game.GetTurnTime() > 0) {
			// The remaining time is computed as turn time minus whole seconds elapsed. For
			// example, with a 40 s turn and 23.4 s elapsed, 17 remain. The label is redrawn only
			// when the value changes, and it also accepts the zero-padded form such as "07".
			long secondsLeft = (System.nanoTime() - startTime)/1000000000;
			secondsLeft = game.GetTurnTime() - secondsLeft;
			
			if (!timeLeft.getAsciiString().equals(secondsLeft+"") && !timeLeft.getAsciiString().equals("0"+secondsLeft)) {
				timeLeft.SetString((secondsLeft < 10 ? "0" : "") + Math.max(secondsLeft, 0));
				
				// With a 40 s turn, any value below 10 turns the label red and ticks each second,
				// a value from 10 to 19 turns it yellow, and exactly 20 ticks once. The shown
				// value stops at 0.
				if (secondsLeft < game.GetTurnTime()/4) {
					timeLeft.setColor(GLColor.RED.asFloatArray());
					if (secondsLeft>=0)
						Sound.playSound(R.raw.tick);
				} else if (secondsLeft < game.GetTurnTime()/2) { 
					timeLeft.setColor(GLColor.YELLOW.asFloatArray());
				} else if (secondsLeft == game.GetTurnTime()/2) {
					Sound.playSound(R.raw.tick);
				}
			}
			
			// When the timer runs out, the shot is forced only for the local player. The other
			// devices wait for that player's FIRE message.
			if (secondsLeft < 0 && isItMyTurn()) {
				fireFlag = true;
			}
		}
		
		if (game instanceof MultiplayerGame)
		{
			MultiplayerGame instance = (MultiplayerGame) game;
				
			// The local shot is sent to each player with the next event id, the weapon's index in
			// the full weapon list, the force and the rounded angle. The method then fires and
			// returns, so no incoming message is handled on this frame.
			if (fireFlag)
			{
				Player myPlayer = game.GetUIPlayer();
				
				int weaponIdx = myPlayer.GetWeapons().indexOf(myPlayer.GetCurrentWeapon());

				int force = myPlayer.GetTank().GetForce();
				int angle = (int) Math.round(myPlayer.GetTank().GetRotation().AsDegrees());
				
				instance.addLastEventCounter();
				int eventId = instance.getLastEventCounter();
				
				for (Player player: game.GetPlayers()) {
					player.getConnection().send( Message.createMessage("FIRE", eventId+"", weaponIdx+"", force+"", angle+"") );
				}
				
				Fire();
				
				return;
			}

			Listener listener = instance.getListener();
			
			// At most one incoming message is taken from the queue per frame.
			if (!listener.isQueueEmpty())
			{
				ParsedMessage pm = listener.getIncomingMessage();
				try {
					// A FIRE waits (pushed back below) while a CPU player's shot is still to come.
					if (pm.testHeader("FIRE") && !game.GetCurrentPlayer().IsAIPlayer())
					{
						int eventId = pm.argInt(1);
						// Event ids must follow in order. With the counter at 4, id 5 is accepted,
						// id 7 opens the desync dialog and returns to the main menu, and id 4 or
						// lower counts as a retransmit and is dropped.
						if (instance.getLastEventCounter() < eventId-1) {
							MainProgram.MessageBoxStrict("Game Desync", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									((MultiplayerGame)game).getListener().shutDown();
									
									MainProgram.glSurfaceView.ClearListeners();
									MainProgram.gameLoop.ChangeState(new FadeOutFadeIn(FireStage.this, new MainMenu()));
									
								}
							});
							return;
						} else if (instance.getLastEventCounter() >= eventId) {
							Log.d("R", "GOT RETRANSMIT");
							return;
						}
						
						// Change weapon
						int weaponIdx = pm.argInt(2);
						
						// Change force
						int force = Math.max(0, Math.min(1000, pm.argInt(3)));
						
						// Change angle
						int angle = Math.max(0, Math.min(180, pm.argInt(4)));
						
						Player cur = game.GetCurrentPlayer();
						cur.SetWeapon(cur.GetWeapons().get(weaponIdx));
						cur.GetTank().SetForce(force);
						cur.GetTank().SetRotation(angle);
						
						// The counter is advanced so a repeated FIRE with this id is dropped. The
						// message is then sent on unchanged to each player's connection before the
						// shot is taken locally.
						instance.addLastEventCounter();
						
						for (Player player: game.GetPlayers()) {
							player.getConnection().send(pm.getOriginalString());
						}
						
						Fire();
					}
					else if (pm.testHeader("CHATMSG"))
					{					
						int playerIdx = pm.argInt(1);
						String msg = pm.argStr(2);
						
						spawnChatBubble(game.GetPlayers().get(playerIdx), msg);
					}
					else if (pm.testHeader("GOOD_BYE") && listener instanceof TCPListener)
					{
						// A TCP GOOD_BYE is matched to a player by comparing that player's socket
						// channel with the message's attachment. The game is exported first, and
						// the player is removed only after the dialog is confirmed.
						String saved = " The game was saved for recovery as \"auto_disconnect\"";
						try { game.ExportGame("auto_disconnect.mcs"); } catch (Exception e) { saved = " The game could not be saved for recovery."; }
						
						SocketChannel sc = (SocketChannel) pm.getAttachment();
						Player toRemove = null;
						for (Player p: game.GetPlayers()) {
							TCPConnection c = (TCPConnection) p.getConnection();
							if (c.getSocketChannel() != null && c.getSocketChannel().equals(sc)) {
								toRemove = p;
								c.shutDown();
								break;
							}
						}
						
						final Player toRemoveF = toRemove;
						
						MainProgram.MessageBoxStrict((toRemove.GetName()+" has left the game."+saved), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								((MultiplayerGame)game).disconnectPlayer(toRemoveF);
							}
						});
					}
					else if (pm.testHeader("READY")) {
						// READY messages are ignored here
						
					} else if (pm.testHeader("GOOD_BYE") && listener instanceof UDTListener)
					{
						String saved = " The game was saved for recovery as \"auto_disconnect\".";
						try { game.ExportGame("auto_disconnect.mcs"); } catch (Exception e) { saved = " The game could not be saved for recovery."; }
						
						// A GOOD_BYE over UDT names the leaving player by index instead of by
						// socket.
						int idx = pm.argInt(1);
						final Player p = game.GetPlayers().get(idx);
						
						MainProgram.MessageBoxStrict((p.GetName()+" has left the game."+saved), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								((MultiplayerGame)game).disconnectPlayer(p);								
							}
						});
					} else {
						// Any other message, including a FIRE that arrives while an AI player is
						// current, is put back in the queue for a later frame or stage.
						listener.pushBackMessage(pm);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			if (fireFlag)
				Fire();
		}
		
		// An AI player is stepped on each frame, and a true result from ProcessTurn means its shot
		// is ready.
		if (game.GetCurrentPlayer().IsAIPlayer()) {
			if (game.GetCurrentPlayer().GetAI().ProcessTurn()) {
				Fire();
			}
		}
	}

	
	/**
	 * The world is drawn first. Tags, the pointer and chat bubbles are drawn under
	 * FireStageListener's pan and zoom so they follow the terrain, and the HUD is drawn after the
	 * pop in fixed screen space.
	 */
	@Override
	public void Draw(GL11 gl)
	{			
		boolean notmyturn = !isItMyTurn();
				
		game.Draw(gl);
		
		gl.glPushMatrix();
		gl.glTranslatef(FireStageListener.MOVE_X, FireStageListener.MOVE_Y, 0);
		gl.glScalef(FireStageListener.ZOOM_VALUE , FireStageListener.ZOOM_VALUE , 1f);
		
		for (GLString str: playerTags) {
			str.Draw(gl);
		}
		
		currentPlayerPointer.Draw(gl);
		
		for (Pair<GLButton, GLText> bubble: chatBubbles) {
			bubble.first.Draw(gl);
			bubble.second.Draw(gl);
		}
		
		gl.glPopMatrix();
		
		borderLeft.Draw(gl);
		borderBottom.Draw(gl);
		borderRight.Draw(gl);
		borderTop.Draw(gl);

		currentRound.Draw(gl);
		
		if (game.GetTurnTime() > 0) {
			timeLeft.Draw(gl);
		}
		
		if (!notmyturn) weaponButton.Draw(gl);
		
		if (!notmyturn) currentWeapon.Draw(gl);
		
		if (chatButton != null) chatButton.Draw(gl);
		
		currentPlayer.Draw(gl);
		
		if (!notmyturn) currentPower.Draw(gl);
		if (!notmyturn) currentAngle.Draw(gl);
		
		if (!notmyturn) powerScale.Draw(gl);
		if (!notmyturn) powerSlide.Draw(gl);
		if (!notmyturn) horeshWheel.Draw(gl);
		
		if (!notmyturn && weaponList != null)
		{
			weaponListBorder.Draw(gl);
			weaponList.Draw(gl);
		}
		
		if (!notmyturn) fireButton.Draw(gl);

		// The banner alpha drops by 0.001 per frame until it reaches 0 or a control resets it.
		if (!notmyturn && currentTurnVal>0) {
			currentTurn.setMaskColor(new GLColor(1,1,1, currentTurnVal));
			currentTurnVal-=0.001f;
			float[] color = game.GetCurrentPlayer().GetColor().asFloatArray();
			color[3] = currentTurnVal;
			if ((currentTurnVal*1000)%10 == 1) currentTurnStr.setColor(color);
			currentTurn.Draw(gl);
			currentTurnStr.Draw(gl);
		}
		
		// The status bar shows the UI player's values to that player on their turn, and to
		// everyone in multiplayer.
		if (!notmyturn || isMultiplayer) {
			armorImg.Draw(gl);
			armorValue.Draw(gl);
			
			shieldImg.Draw(gl);
			shieldValue.Draw(gl);
			
			magnetImg.Draw(gl);
			magnetValue.Draw(gl);
			
			healthImg.Draw(gl);
			healthValue.Draw(gl);
			
			domeImg.Draw(gl);
			domeValue.Draw(gl);
		}
		
		if (game instanceof MultiplayerGame && notmyturn) {
			waitingStr.Draw(gl);
			waitingStr2.Draw(gl);
		}
		
	}
  		
	/**
	 * This method rebuilds the power and angle labels from the UI player's tank. For example,
	 * force 600, power 1000 and delta_force +50 give "Power: 600/1000 (+50)".
	 */
	public void updateHUDs()
	{
		Player player = game.GetUIPlayer();
		String power = "Power: "+player.GetTank().GetForce()+"/"+player.GetTank().GetPower();
		
		if (delta_force != 0) {
			power += " ("+(delta_force>0?"+":"") + delta_force+")";
		}		
		currentPower.SetString(power);
		
		int angle = (int)player.GetTank().GetRotation().AsDegrees();
		String angleStr = "Angle: "+((angle > 90)?(180 - angle)+"L":angle+"R");
		if (delta_angle != 0) {
			angleStr += " ("+(delta_angle>0?"+":"") + (int)delta_angle+")";
		}
		currentAngle.SetString(angleStr);
	}

	@Override
	public void onPause() {
		TracerRenderer.storeBitmap = true;
	}

	@Override
	public void onResume() {
		TracerRenderer.preserveBitmap = true;
	}

	/**
	 * The method returns true when the point lies inside World.glBox, using x bounds from indices
	 * 1 and 3 and y bounds from indices 0 and 2, with the edges included.
	 */
	@Override
	public boolean CheckBounds(float gl_x, float gl_y) {
		boolean x= (gl_x<World.glBox[1]) || (gl_x>World.glBox[3]);
		boolean y= (gl_y<World.glBox[0]) || (gl_y>World.glBox[2]);
		return !x && !y;
	}
	
	public void spawnChatBubble(final Player p, String str)
	{
		float[] posIm, dimIm, posTx, dimTx;
		GLButton im;
		
		// Only text longer than 70 characters is cut. Anything up to 70 stays whole even though
		// the test is against 35.
		if (str.length() > 35)
			str = str.substring(0, Math.min(70, str.length()));
		
		// For a tank on the right half, or one at y ≥ 0.7, the matching dimension's sign is
		// inverted. The bubble is then moved 0.35 toward the centre horizontally, and 0.35 up, or
		// down when near the top.
		if (p.GetTank()!=null) {
			posIm = World.WorldCoordsToGLCoords(p.GetTank().GetPosition().PosX(), p.GetTank().GetPosition().PosY());
			dimIm = new float[] {0.35f, 0.25f};
			if (posIm[0]>0) dimIm[0]*=-1f;
			if (posIm[1]>=0.7f) dimIm[1]*=-1f;
			
			if (posIm[1]<0.7f) posIm[1]+=0.35; else posIm[1]-=0.35;
			posIm[0] = (posIm[0] <= 0) ? posIm[0]+0.35f : posIm[0]-0.35f;
			
			posTx = new float[]{posIm[0], posIm[1]};
			dimTx =  new float[]{0.28f, 0.20f};
		} 
		else 
		{
			posIm =  new float[]{ -0.50f, 0.70f };
			dimIm = new float[]{0.35f, -0.25f};
			
			posTx = new float[]{posIm[0], posIm[1]};
			dimTx =  new float[]{0.28f, 0.20f};
			
			str = p.GetName() + ": " + str;
		}
		if (posIm[1]>=0.7f) posTx[1]-=0.10f;
		
		if (str.length()==0) return;
		im = new GLButton(R.drawable.chatbig, posIm, dimIm, null);
		// Text shorter than 25 characters uses size 0.05, and longer text uses 0.03.
		GLText text = new GLText(str, posTx, dimTx, str.length() < 25 ? 0.05f : 0.03f);
		text.setColor(p.GetColor());
		
		final Pair<GLButton, GLText> bubble = new Pair<GLButton, GLText>(im, text);
		
		chatBubbles.add(bubble);
		
		// A bubble is dismissed only when a press starts on it (ACTION_DOWN) and then ends
		// (ACTION_UP). It is removed from whichever stage is active, because by then the bubble
		// may belong to a PhysicsStage.
		im.setTouchListener(new TouchListener() {
			boolean pressed = false;
			
			@Override
			public void onTouchEvent(MotionEvent e) {
				if (e.getAction() == MotionEvent.ACTION_DOWN) {
					pressed = true;
				}
				
				if (e.getAction() == MotionEvent.ACTION_UP)
				{
					if (pressed) {
						MainProgram.glSurfaceView.removeTouchListener(this);
						
						GameState state = MainProgram.gameLoop.getState();
						if (state instanceof FireStage) {
							((FireStage) state).getChats().remove(bubble);
						} else if (state instanceof PhysicsStage) {
							((PhysicsStage) state).getChats().remove(bubble);
						}
					}
				}
			}
		});
	}

	public LinkedList<Pair<GLButton, GLText> > getChats() {
		return chatBubbles;		
	}
	
	@Override
	public void onDestroy() {}
	
	
	/**
	 * The in-game menu offers Quit, which shuts the network listener in multiplayer and fades to
	 * the main menu, along with Cancel and Save.
	 */
	@Override
	public void onBack() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		            //Quit Game button clicked
		        	if (FireStage.this.game instanceof MultiplayerGame) {
		        		((MultiplayerGame)FireStage.this.game).getListener().shutDown();
		        	}
		        	
		        	MainProgram.glSurfaceView.ClearListeners();
		        	MainProgram.gameLoop.ChangeState(new FadeOutFadeIn(FireStage.this, new MainMenu()));
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		            //Cancel button clicked
		            break;
		        case DialogInterface.BUTTON_NEUTRAL:
		            //Save Game button clicked
		        	saveGame();
		            break;
		        }
		    }
		};
		new AlertDialog.Builder(MainProgram.currentActivity).setMessage("In-game Menu:")
			.setPositiveButton("Quit Game", dialogClickListener)
		    .setNegativeButton("Cancel", dialogClickListener)
		    .setNeutralButton("Save Game", dialogClickListener)
		    .show();
	}
	
	
	
	/**
	 * The dialog suggests the current date and time as the save name, and ".mcs" is appended. A
	 * failed export is reported in a message box instead of being thrown.
	 */
	public void saveGame()
	{
		AlertDialog.Builder dialogbuilder=new AlertDialog.Builder(MainProgram.currentActivity);
		
		dialogbuilder.setTitle("Save Game");
		dialogbuilder.setMessage("Enter game name:");
		
		final EditText input = new EditText(MainProgram.currentActivity);
		dialogbuilder.setView(input);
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
		  }
		});
		
		dialogbuilder.create().show();
	}
	
	
	/**
	 * This method pads short strings to n characters and adds a leading space, so ("7", 4) gives "
	 * 7   ". A string of n or more characters only gets a trailing space, so "1000" gives "1000 ".
	 * Either way, a string of up to n characters comes out n+1 characters wide.
	 */
	private String stretchStr(String str, int n)
	{
		if (str.length()<n) {
			String ans = new String(str);
			
			for (int i=str.length(); i<n; i++) {
				ans += ' ';
			}
			
			return " "+ans;
		}
		
		return str+" ";
	}
	
	/**
	 * The value is a relative move of the slider. The slider's Y range of -0.7 to 0.15 maps
	 * linearly to force 0–1000, so a handle at -0.275 gives (0.425/0.85)*1000 = 500. A sound plays
	 * only when the rounded force changes.
	 */
	public void changePower(float value) {
		if (isItMyTurn())
		{
			float max_y = 0.15f, min_y=-0.7f;		
			
			if (handleValue == -1) {
				handleValue = getPowerSlidePos();
			}
			
			handleValue += value;

			float[] coords = powerScale.getGLPos();
			MainProgram.glSurfaceView.getAspectRatio();
			
			if (handleValue > max_y) {
				handleValue = max_y;
			}

			if (handleValue < min_y) {
				handleValue = min_y;
			}

			coords[1] = handleValue;
			coords[0] = coords[0];
			
			float force = ((handleValue - min_y) / (max_y - min_y)) * 1000;
			int prev_force = game.GetCurrentPlayer().GetTank().GetForce(); 
			
			game.GetCurrentPlayer().GetTank().SetForce(Math.round(force));
			
			delta_force += game.GetCurrentPlayer().GetTank().GetForce()-prev_force;
			
			updateHUDs();
			if (Math.round(force)-prev_force != 0)
				Sound.playSound(R.raw.button_soft);
			
			powerSlide.getImage().setGLCoords(coords);
			
			currentTurnVal=0f;
		}
	}
	
	/**
	 * This is the inverse of the mapping in changePower: force 500 gives 0.5*0.85 - 0.7 = -0.275.
	 */
	public float getPowerSlidePos()
	{
		float force = game.GetCurrentPlayer().GetTank().GetForce();
		float max_y = 0.15f, min_y=-0.7f;
		
		return (force / 1000) * (max_y - min_y) + min_y;
	}
	
	/**
	 * Wheel motion turns the tank by d_rot/10 degrees, clamped to 0–180. For example, lastRotation
	 * 45 and d_rot 30 give 48. The sound plays only when the whole-degree change since the turn
	 * began differs from before. The UI player is the current player here because of the
	 * isItMyTurn check.
	 */
	public void angleWheelMove(double d_rot) {
		if (isItMyTurn()) {
			wheelAngle = (float) (wheelAngle - d_rot/2.0f);
						
			double finalRot = (lastRotation + d_rot/10);
			if (finalRot < 0) finalRot = 0;
			if (finalRot > 180) finalRot = 180;
			
			game.GetUIPlayer().GetTank().SetRotation((int)finalRot);
			
			lastRotation = finalRot;
			
			if ((int)delta_angle - ((int)finalRot - init_angle) != 0)
				Sound.playSound(R.raw.button_hard);
			
			delta_angle = (int)finalRot - init_angle;
			
			updateHUDs();
			
			currentTurnVal=0f;
			
			horeshWheel.getImage().setRotation(wheelAngle);
		}
	}

	/**
	 * Touching the handle clears the masks so the slider and scale draw in their held look, and
	 * releasing it restores 0.4 alpha. onReact reads that null mask to release a handle that is
	 * still held.
	 */
	public void contactPowerHandle(boolean onoff)
	{
		if (isItMyTurn())
		{
			hideWeaponList();
			
			if (onoff)
			{
				powerScale.setMaskColor(null);
				powerSlide.getImage().setMaskColor(null);
			} else {
				powerScale.setMaskColor(new GLColor(1, 1, 1, 0.4f));
				powerSlide.getImage().setMaskColor(new GLColor(1, 1, 1, 0.4f));
			}
			
			
			currentTurnVal=0f;
		}		
	}
	
	/**
	 * This works like contactPowerHandle: a null mask marks the wheel as held until it is released
	 * or onReact resets it.
	 */
	public void contactHoreshWheel(boolean onoff) {
		if (isItMyTurn())
		{
			hideWeaponList();
			
			if (onoff)
				horeshWheel.getImage().setMaskColor(null);
			else
				horeshWheel.getImage().setMaskColor(new GLColor(1, 1, 1, 0.4f));
			
			currentTurnVal=0f;
		}
	}
}
