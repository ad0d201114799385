/*
 * Runs the game while a shot is being simulated. Each frame it advances the session, shows chat
 * messages from other players in multiplayer, and at the end of a turn moves on to a new FireStage
 * or to RoundStatsMenu. The constructor builds every HUD string and image once, from the current
 * player and the UI player, and nothing in this class changes them afterwards. Chat bubbles are
 * button and text pairs kept in a list that is passed to the next FireStage through setChats. Draw
 * renders the session first, then the name tags and bubbles under the pan and zoom transform, then
 * the borders and HUD in fixed screen space.
 */
package lorrilin.game.gamestate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.MotionEvent;
import android.widget.EditText;

import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL11;

import lorrilin.game.game.GameSession;
import lorrilin.game.game.MultiplayerGame;
import lorrilin.game.player.Player;
import lorrilin.game.weapons.Interceptor;
import lorrilin.game.world.FireStageListener;
import lorrilin.game.world.Tank;
import lorrilin.game.world.TracerRenderer;
import lorrilin.game.world.World;
import lorrilin.system.R;
import lorrilin.system.engine.MainProgram;
import lorrilin.system.engine.TouchListener;
import lorrilin.system.engine.UI;
import lorrilin.system.network.Listener;
import lorrilin.system.network.msgParser.Message;
import lorrilin.system.network.msgParser.ParsedMessage;
import lorrilin.system.opengl.GLButton;
import lorrilin.system.opengl.GLColor;
import lorrilin.system.opengl.GLImage;
import lorrilin.system.opengl.GLRButton;
import lorrilin.system.opengl.GLString;
import lorrilin.system.opengl.GLText;

/**
 * This is the game state where the game calculates the animation.
 */
public class PhysicsStage implements GameState {

    /**
     * Advanced in gameFrame; the chat dialog callback also reads its players and UI player.
     */
    private GameSession game;

    /**
     * Images and buttons stored for rendering.
     */
    private GLImage borderTop, borderBottom, borderRight, borderLeft;
    /**
     * currentPower and currentAngle stay null if the current player had no tank when the stage was
     * built; Draw checks currentPower before using either.
     */
    private GLString currentPower, currentAngle, currentPlayer, currentWeapon, currentRound;
    /**
     * Created only for a MultiplayerGame; Draw skips it while it is null.
     */
    private GLRButton chatButton = null;

    /**
     * Each pair is a bubble image, which can be tapped to remove it, and its text. The list is
     * handed to the next FireStage, so bubbles outlive the turn.
     */
    private LinkedList<Pair<GLButton, GLText>> chatBubbles;

    /**
     * Player tags that are rendered over players, usually game states won't have these strings.
     */
    private LinkedList<GLString> playerTags;

    /**
     * Constructor which takes the game session and builds the on-screen status strings and images.
     */
    public PhysicsStage(GameSession p_game) {
        game = p_game;
        // Add a touch listener.
        MainProgram.glSurfaceView.addTouchListener(new FireStageListener(p_game), this);
        chatBubbles = new LinkedList<Pair<GLButton, GLText>>();

        // Create the border images.
        float asp = MainProgram.glSurfaceView.getAspectRatio();
        // The side bars sit 0.025 in from ±asp, which is the same value as their width argument.
        // The top and bottom bars use asp as their width and sit at y ±0.95.
        borderRight = new GLImage(R.drawable.bar_right, new float[]{asp - 0.025f, 0.0f}, new float[]{0.025f, 1.0f}, 1 / 15.0f);
        borderLeft = new GLImage(R.drawable.bar_left, new float[]{(0.025f - asp), 0.0f}, new float[]{0.025f, 1.0f}, 1 / 15.0f);
        borderBottom = new GLImage(R.drawable.bar_bottom, new float[]{0.0f, -0.95f}, new float[]{asp, 0.05f}, 15.0f);
        borderTop = new GLImage(R.drawable.bar_top, new float[]{0.0f, 0.95f}, new float[]{asp, 0.05f}, 15.0f);

        // The round index is shown 1-based, so index 0 of 3 rounds reads "Round 1 of 3".
        currentRound = new GLString(R.drawable.basefont,
                "Round " + (p_game.GetCurrentRound() + 1) + " of " + p_game.GetNumOfRounds(),
                new float[]{0.0f, 0.95f}, new float[]{0.8f, 0.07f});
        currentRound.setColor(GLColor.YELLOW.asFloatArray());

        // Create the strings with both player's information.
        Player player = p_game.GetCurrentPlayer();
        Player UIplayer = p_game.GetUIPlayer();
        Tank tnk = player.GetTank();

        if (tnk != null) {
            // Differentiate between maximum and current power.
            int power = player.GetTank().GetPower();
            // Shown as "Power: force/power", so force 450 with power 800 reads "Power: 450/800".
            int force = player.GetTank().GetForce();

            // Calculate the angle.
            int angle = (int) player.GetTank().GetRotation().AsDegrees();
            currentPower = new GLString(R.drawable.basefont, "Power: " + force + "/" + power,
                    new float[]{-0.35f, 0.75f}, 0.07f);
            // Angles above 90 are mirrored to the left, so 120 becomes "60L". Angles up to and
            // including 90 read to the right: 45 becomes "45R" and 90 becomes "90R".
            currentAngle = new GLString(R.drawable.basefont, "Angle: " + ((angle > 90) ? ((180 - angle) + "L") : (angle + "R")),
                    new float[]{-0.35f, 0.65f}, 0.07f);
            // The fourth component, 0.2, is the alpha.
            currentPower.setColor(new float[]{1.0f, 0.5f, 0.5f, 0.2f});
            currentAngle.setColor(new float[]{1.0f, 0.5f, 0.5f, 0.2f});
        }

        currentPlayer = new GLString(R.drawable.basefont, player.GetName(), new float[]{-asp + 0.14f, 0.95f}, 0.07f);
        currentPlayer.setColor(player.GetColor().asFloatArray());

        playerTags = new LinkedList<GLString>();
        // Players whose tank is invisible, and players with no tank, get no tag.
        for (Player p : p_game.GetPlayers()) {
            Tank t = p.GetTank();
            if (t != null) {
                if (t.getInvisible()) {
                    continue;
                }

                // Place the name over the tank, add a 0.02 offset to the x to make up for the font.
                float[] pos = World.WorldCoordsToGLCoords(t.GetPosition().PosX(), t.GetPosition().PosY());
                // Centers the name at 0.04 per character and nudges it 0.02 to the right. A
                // 5-letter name starts 0.1 - 0.02 = 0.08 left of the tank's x, and the tag sits
                // 0.11 above the tank.
                GLString tag = new GLString(R.drawable.basefont, p.GetName(),
                        new float[]{pos[0] - (0.04f * p.GetName().length()) / 2.0f + 0.02f, pos[1] + 0.11f}, 0.04f);
                float[] color = p.GetColor().asFloatArray();
                // Tags are drawn at alpha 0.3 in the player's color.
                color[3] = 0.3f;
                tag.setColor(color);
                playerTags.add(tag);
            }
        }

        // Create the string for the weapon.
        String weaponName = player.GetCurrentWeapon().GetName();
        // Pads the weapon name to 12 characters so the count always starts at the same column;
        // "Missile" (7 chars) gets 5 spaces. Names of 12 or more characters get no padding.
        int len = weaponName.length();
        for (int i = 0; i < 12 - len; ++i) {
            weaponName += " ";
        }
        weaponName += player.GetCurrentWeapon().GetCount();
        currentWeapon = new GLString(R.drawable.basefont, weaponName,
                new float[]{MainProgram.glSurfaceView.getAspectRatio() - 0.83f, 0.95f}, 0.05f);
        currentWeapon.setColor(GLColor.GREEN.asFloatArray());

        // The defence values come from the UI player, while power and angle come from the current
        // player. Draw shows both only when these are the same player.
        int armor_val = UIplayer.GetArmorValue();
        double shield_val = UIplayer.GetShieldCharge();
        boolean magnet_val = (UIplayer.GetMagnet() != null);
        // With no tank, health stays 0 and is shown in red.
        int health = 0;
        if (tnk != null) {
            health = tnk.GetPower();
        }

        armorImg = new GLImage(R.drawable.armor, new float[]{-asp + .4f, -.95f}, new float[]{.05f, .05f});
        shieldImg = new GLImage(R.drawable.shield, new float[]{-asp + .9f, -.95f}, new float[]{.05f, .05f});
        magnetImg = new GLImage(R.drawable.mag, new float[]{-asp + 1.4f, -.95f}, new float[]{.05f, .05f});
        healthImg = new GLImage(R.drawable.health, new float[]{-asp + 1.9f, -.95f}, new float[]{.05f, .05f});
        domeImg = new GLImage(R.drawable.missile, new float[]{-asp + 2.4f, -.95f}, new float[]{.05f, .05f});

        healthValue = new GLString(R.drawable.basefont, stretchStr("" + health, 4), new float[]{-asp + 1.97f, -.95f}, 0.05f);
        healthValue.setForegroundColor(new GLColor(0.0f, 0.0f, 0.0f, 0.8f));
        // Health color bands: 700 and up green, 500–699 yellow, 300–499 orange, below 300 red.
        if (health >= 700) {
            healthValue.setColor(GLColor.GREEN.asFloatArray());
        } else if (health >= 500) {
            healthValue.setColor(GLColor.YELLOW.asFloatArray());
        } else if (health >= 300) {
            healthValue.setColor(GLColor.ORANGE.asFloatArray());
        } else {
            healthValue.setColor(GLColor.RED.asFloatArray());
        }

        // Armor of zero or less is shown as "0".
        armorValue = new GLString(R.drawable.basefont, stretchStr(armor_val > 0 ? "" + armor_val : "0", 4), new float[]{-asp + .47f, -.95f}, 0.05f);
        armorValue.setForegroundColor(new GLColor(0.0f, 0.0f, 0.0f, 0.8f));
        armorValue.setColor(GLColor.GREEN.asFloatArray());

        // Shield charge is turned into a percentage and truncated, so 0.756 reads "75%". A charge
        // of zero or less reads "0".
        shieldValue = new GLString(R.drawable.basefont, stretchStr(shield_val > 0 ? (int) (shield_val * 100) + "%" : "0", 4), new float[]{-asp + .97f, -.95f}, 0.05f);
        shieldValue.setForegroundColor(new GLColor(0.0f, 0.0f, 0.0f, 0.8f));
        shieldValue.setColor(GLColor.GREEN.asFloatArray());

        magnetValue = new GLString(R.drawable.basefont, stretchStr(magnet_val ? "on" : "off", 4), new float[]{-asp + 1.47f, -.95f}, 0.05f);
        magnetValue.setForegroundColor(new GLColor(0.0f, 0.0f, 0.0f, 0.8f));
        magnetValue.setColor(GLColor.GREEN.asFloatArray());

        // Shows the count of the first Interceptor item, or 0 if the UI player holds none.
        int interceptors = (UIplayer.GetItemByClass(Interceptor.class).size() > 0) ? UIplayer.GetItemByClass(Interceptor.class).get(0).GetCount() : 0;
        domeValue = new GLString(R.drawable.basefont, stretchStr("" + interceptors, 4), new float[]{-asp + 2.47f, -.95f}, 0.05f);
        domeValue.setForegroundColor(new GLColor(0.0f, 0.0f, 0.0f, 0.8f));
        domeValue.setColor(GLColor.GREEN.asFloatArray());

        // The chat button exists only in multiplayer games.
        if (p_game instanceof MultiplayerGame) {
            chatButton = new GLRButton(new float[]{MainProgram.glSurfaceView.getAspectRatio() - 0.15f, 0.8f},
                    new float[]{0.1f, 0.1f}, " ", .01f, GLColor.GREEN, new GLRButton.RButtonListener() {

                @Override
                public void event() {
                    AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(MainProgram.currentActivity);
                    dialogbuilder.setTitle("Say Something:");
                    final EditText input = new EditText(MainProgram.currentActivity);
                    input.requestFocus();
                    dialogbuilder.setView(input);

                    dialogbuilder.setPositiveButton("Say", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            String value = input.getText().toString().trim();
                            // Trimmed input is capped at 100 characters.
                            if (value.length() > 100) {
                                value = value.substring(0, Math.min(100, value.length()));
                            }

                            // The click may arrive after the turn has changed, so the bubble goes
                            // to whichever stage is current, not necessarily this one, and the text
                            // is sent to every player as CHATMSG. Empty input is ignored.
                            GameState state = MainProgram.gameLoop.getState();
                            if (state instanceof FireStage) {
                                if (value.length() >= 1) {
                                    ((FireStage) state).spawnChatBubble(game.GetUIPlayer(), value);

                                    for (Player pl : game.GetPlayers()) {
                                        // Sends the UI player's index in the players list to every
                                        // player in that list. gameFrame reads this index back as
                                        // argument 1 to find the speaker.
                                        pl.getConnection().send(Message.createMessage("CHATMSG", game.GetPlayers().indexOf(game.GetUIPlayer()) + "", value));
                                    }
                                }
                            } else if (state instanceof PhysicsStage) {
                                if (value.length() >= 1) {
                                    ((PhysicsStage) state).spawnChatBubble(game.GetUIPlayer(), value);

                                    for (Player pl : game.GetPlayers()) {
                                        pl.getConnection().send(Message.createMessage("CHATMSG", game.GetPlayers().indexOf(game.GetUIPlayer()) + "", value));
                                    }
                                }
                            }
                        }
                    });

                    // Cancel does nothing beyond closing the dialog.
                    dialogbuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });

                    dialogbuilder.create().show();
                }
            });
            chatButton.setImages(R.drawable.chat, R.drawable.chat2);
        }
    }

    /**
     * Takes over the bubbles from the previous stage. Each bubble's own listener is set again
     * because the stage change cleared all surface listeners (see gameFrame).
     */
    public void setChats(LinkedList<Pair<GLButton, GLText>> bubbles) {
        for (Pair<GLButton, GLText> pair : bubbles) {
            // Re-add touch listeners for the chat bubbles.
            pair.first.setTouchListener(pair.first.getTouchListener());
        }

        chatBubbles.addAll(bubbles);
    }

    public void spawnChatBubble(final Player p, String str) {
        // Only text longer than 70 characters is cut, to 70. A 50-character message is left
        // unchanged and an 80-character one becomes 70.
        if (str.length() > 35) {
            str = str.substring(0, Math.min(70, str.length()));
        }

        float posIm[];
        float dimIm[];
        float posTx[];
        float dimTx[];
        // With a tank, the bubble is placed next to the tank in GL coordinates.
        if (p.GetTank() != null) {
            posIm = World.WorldCoordsToGLCoords(p.GetTank().GetPosition().PosX(), p.GetTank().GetPosition().PosY());
            dimIm = new float[]{0.35f, 0.25f};
            // A tank on the right half flips the bubble horizontally, and a tank at y ≥ 0.7 flips
            // it vertically, so the bubble stays on screen.
            if (posIm[0] > 0.0f) {
                dimIm[0] *= -1.0f;
            }

            if (posIm[1] >= 0.7f) {
                dimIm[1] *= -1.0f;
            }
            // The bubble moves 0.35 up, or down when the tank is high, and 0.35 toward the center.
            // A tank at (0.4, 0.2) gives dim (-0.35, 0.25) and position (0.05, 0.55).
            if (posIm[1] < 0.7f) {
                posIm[1] += 0.35;
            } else {
                posIm[1] -= 0.35;
            }
            if (posIm[0] <= 0.0f) {
                posIm[0] += 0.35f;
            } else {
                posIm[0] -= 0.35f;
            }

            posTx = new float[]{posIm[0], posIm[1]};
            dimTx = new float[]{0.28f, 0.2f};
        } else {
            // A player without a tank gets a fixed bubble spot, and the text is prefixed with the
            // name because there is no tank to point at.
            posIm = new float[]{-0.5f, 0.7f};
            dimIm = new float[]{0.35f, -0.25f};
            posTx = new float[]{posIm[0], posIm[1]};
            dimTx = new float[]{0.28f, 0.2f};
            str = p.GetName() + ": " + str;
        }

        // Lowers the text 0.1 when the bubble sits at y ≥ 0.7. A tank at y 0.4 gives a bubble at
        // 0.75, so its text drops to 0.65.
        if (posIm[1] >= 0.7f) {
            posTx[1] -= 0.1f;
        }

        // The check runs after the name prefix is added, so an empty message from a player without
        // a tank still shows "Name: ".
        if (str.length() == 0) {
            return;
        }

        GLButton im = new GLButton(R.drawable.chatbig, posIm, dimIm, null);
        // Messages under 25 characters use size .05; longer ones use .03.
        GLText text = new GLText(str, posTx, dimTx, (str.length() < 25) ? .05f : .03f);
        text.setColor(p.GetColor());

        final Pair<GLButton, GLText> bubble = new Pair<GLButton, GLText>(im, text);
        chatBubbles.add(bubble);

        // Removal needs a DOWN followed by an UP on the bubble. The bubble is removed from
        // whichever stage is current, because the stage may have changed since the bubble was
        // spawned.
        im.setTouchListener(new TouchListener() {

            boolean pressed = false;

            public void onTouchEvent(MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    pressed = true;
                } else if (e.getAction() == MotionEvent.ACTION_UP && pressed) {
                    // The listener removes itself so a later tap does nothing.
                    MainProgram.glSurfaceView.removeTouchListener(this);
                    GameState state = MainProgram.gameLoop.getState();
                    if (state instanceof FireStage) {
                        ((FireStage) state).getChats().remove(bubble);
                    } else if (state instanceof PhysicsStage) {
                        ((PhysicsStage) state).getChats().remove(bubble);
                    }
                    // After being used once, it is cleared from the list..
                }
            }
        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see lorrilin.game.gamestate.GameState#gameFrame()
     */
    public void gameFrame() {
        UI.needRendering = true;
        // Advances the simulation by one step.
        game.GameFrame();
        if (game instanceof MultiplayerGame) {
            Listener listener = ((MultiplayerGame) game).getListener();
            // Handles at most one incoming message per frame. Any message that is not a chat
            // message is pushed back for other code to handle.
            if (listener.isQueueEmpty() == false) {
                ParsedMessage pm = listener.getIncomingMessage();
                try {
                    if (pm.testHeader("CHATMSG")) {
                        // Argument 1 is the sender's index and argument 2 is the text. A bad index
                        // or argument throws; the exception is printed and the frame continues.
                        int playerIdx = pm.argInt(1);
                        String msg = pm.argStr(2);
                        spawnChatBubble(game.GetPlayers().get(playerIdx), msg);
                    } else {
                        listener.pushBackMessage(pm);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (game.TurnEnded()) {
            // Also drops the bubbles' listeners, which setChats registers again on the next stage.
            MainProgram.glSurfaceView.ClearListeners();
            if (game.RoundEnded()) {
                game.DecideWinner();
                MainProgram.gameLoop.ChangeState(new RoundStatsMenu(this.game));
            } else {
                // getState now returns the new FireStage, so the bubbles are passed to it right
                // away.
                MainProgram.gameLoop.ChangeState(new FireStage(game));
                ((FireStage) MainProgram.gameLoop.getState()).setChats(chatBubbles);
            }
        }
    }

    /**
     * Returns the live list, which the bubbles' touch listeners remove from directly.
     */
    public LinkedList<Pair<GLButton, GLText>> getChats() {
        return chatBubbles;
    }

    /*
     * (non-Javadoc)
     * 
     * @see lorrilin.game.gamestate.GameState#CheckBounds()
     */
    public boolean CheckBounds(float gl_x, float gl_y) {
        // glBox is read as [min y, min x, max y, max x]. Points on the edges count as inside.
        return !((gl_x < World.glBox[1])
                || (gl_x > World.glBox[3])
                || (gl_y < World.glBox[0])
                || (gl_y > World.glBox[2]));
    }

    /*
     * (non-Javadoc)
     * 
     * @see lorrilin.game.gamestate.GameState#Draw(javax.microedition.khronos.opengles.GL11)
     */
    public void Draw(GL11 p_gl) {
        game.Draw(p_gl);
        if (chatButton != null) {
            chatButton.Draw(p_gl);
        }

        // Tags and bubbles use FireStageListener's pan and zoom so they follow the world. The pop
        // restores the matrix for the screen-fixed borders and HUD.
        p_gl.glPushMatrix();
        p_gl.glTranslatef(FireStageListener.MOVE_X, FireStageListener.MOVE_Y, 0);
        p_gl.glScalef(FireStageListener.ZOOM_VALUE, FireStageListener.ZOOM_VALUE, 1.0f);
        //Draw each player's name over their tank.
        for (GLString str : playerTags) {
            str.Draw(p_gl);
        }

        // Draw each chat bubble over players that say something.
        for (Pair<GLButton, GLText> bubble : chatBubbles) {
            bubble.first.Draw(p_gl);
            bubble.second.Draw(p_gl);
        }
        p_gl.glPopMatrix();

        // Draw borders over the screen.
        borderLeft.Draw(p_gl);
        borderBottom.Draw(p_gl);
        borderRight.Draw(p_gl);
        borderTop.Draw(p_gl);

        currentPlayer.Draw(p_gl);
        currentRound.Draw(p_gl);
        //Draw the strings for power and angle.
        // The strings exist only when the current player had a tank as the stage was built.
        if (currentPower != null && game.GetUIPlayer() == game.GetCurrentPlayer() && game.GetCurrentPlayer().GetAI() == null) {
            // Power, angle and defences are shown only when the UI player is the current player
            // and has no AI.
            currentPower.Draw(p_gl);
            currentAngle.Draw(p_gl);

            armorImg.Draw(p_gl);
            armorValue.Draw(p_gl);

            shieldImg.Draw(p_gl);
            shieldValue.Draw(p_gl);

            magnetImg.Draw(p_gl);
            magnetValue.Draw(p_gl);

            healthImg.Draw(p_gl);
            healthValue.Draw(p_gl);

            domeImg.Draw(p_gl);
            domeValue.Draw(p_gl);
        }
    }

    /**
     * ONLY USED BY DEFENCES STATUS CODE.
     */
    private GLImage armorImg;
    private GLImage shieldImg;
    private GLImage magnetImg;
    private GLImage healthImg;
    private GLImage domeImg;

    private GLString healthValue;
    private GLString armorValue;
    private GLString shieldValue;
    private GLString magnetValue;
    private GLString domeValue;

    /**
     * A string shorter than n is padded with trailing spaces to n and then given one leading
     * space, so ("75%", 4) becomes " 75% ". Otherwise only a trailing space is added, so ("1000",
     * 4) becomes "1000 ".
     */
    private String stretchStr(String str, int n) {
        if (str.length() < n) {
            String ans = new String(str);
            for (int i = str.length(); i < n; i++) {
                ans += ' ';
            }
            return " " + ans;
        }
        return str + " ";
    }

    /*
     * (non-Javadoc)
     * 
     * @see lorrilin.game.gamestate.GameState#onPause()
     */
    public void onPause() {
        // Only sets TracerRenderer's storeBitmap flag; onResume sets preserveBitmap instead.
        TracerRenderer.storeBitmap = true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see lorrilin.game.gamestate.GameState#onResume()
     */
    public void onResume() {
        TracerRenderer.preserveBitmap = true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see lorrilin.game.gamestate.GameState#onBack()
     */
    public void onBack() {
        // Only "Yes" acts; "No" leaves the game running.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Shuts down the network listener before leaving a multiplayer game.
                        if (game instanceof MultiplayerGame) {
                            ((MultiplayerGame) game).getListener().shutDown();
                        }
                        MainProgram.glSurfaceView.ClearListeners();
                        // Clears touch listeners, then fades from this stage into a new MainMenu.
                        MainProgram.gameLoop.ChangeState(new FadeOutFadeIn(PhysicsStage.this, new MainMenu()));
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(MainProgram.currentActivity);
        builder.setMessage("Quit game?").setPositiveButton("Yes", dialogClickListener).setNegativeButton(
                "No", dialogClickListener).show();
    }

    /* (non-Javadoc)
     * @see lorrilin.game.gamestate.GameState#onDestroy()
     */
    public void onDestroy() {
    }
}
