/*
 * Runs a two-step setup screen for a local game of humans and bots, then hands off to play. In the
 * first step, arrow buttons cycle the round count and the human and bot counts, keeping at most
 * maxPlayers participants and never a lone human. The green Next button then switches currentState
 * to the second step, which collects a name and a color for each human, one slide at a time. After
 * the last human is added, startGame appends the bots, builds the game with AI brains and fades to
 * the firing stage. Draw reads currentState to choose which widgets to show, and both Back and the
 * device back key slide to the main menu.
 */
package lorrilin.game.gamestate;

import android.app.Activity;
import android.view.MotionEvent;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL11;

import lorrilin.game.game.SingleplayerGame;
import lorrilin.game.player.EvyaAI;
import lorrilin.game.player.Player;
import lorrilin.system.R;
import lorrilin.system.engine.MainProgram;
import lorrilin.system.engine.TouchListener;
import lorrilin.system.opengl.GLButton;
import lorrilin.system.opengl.GLColor;
import lorrilin.system.opengl.GLImage;
import lorrilin.system.opengl.GLImageList;
import lorrilin.system.opengl.GLRButton;
import lorrilin.system.opengl.GLString;
import lorrilin.system.opengl.GLTextField;

public class Skirmish implements GameState
{

    /**
     * Cap on humans plus bots; the human and bot arrow handlers wrap their counts so the sum never
     * passes it.
     */
    final int maxPlayers = 8;
    /**
     * Upper end of the round counter; the round arrows wrap between 1 and this value.
     */
    final int maxRounds = 25;
    /**
     * The two values currentState takes: gameSettings shows the count arrows, and playerSettings
     * shows the per-human name and color entry.
     */
    private final int gameSettings = 1;
    private final int playerSettings = 2;
    private int currentState = gameSettings;

    @Override
    public void gameFrame() {
        // nothing to be done every frame
    }

    private GLImage background;

    private GLImage newGameMenu;

    private GLString title = new GLString(R.drawable.basefont, "Hot-Seat Game", new float[]{-0.45f, 0.85f}, 0.08f);
    private GLString playerNameStr;
    private GLTextField playerNameField;

    private GLImageList playerColorList;
    private GLString playerColorStr;

    private GLString numRoundsStr;
    private GLString numPlayersStr;
    private GLString numComputersStr;

    private GLString numRoundsNum;
    private GLString numPlayersNum;
    private GLString numComputersNum;

    private GLButton nor_l, nor_r;
    private GLButton nop_l, nop_r;
    private GLButton noc_l, noc_r;

    private GLRButton backButton;
    private GLRButton playButton;

    /**
     * One human and one bot by default, which meets the two-participant minimum that the arrow
     * handlers keep.
     */
    int numPlayers = 1;
    int numRounds = 5;
    int numComputers = 1;

    /**
     * Humans collected in the second step, created when that step begins; startGame later appends
     * the bots to the same vector.
     */
    private Vector<Player> players = null;

    public Skirmish()
    {
        // The aspect ratio sets the background width and the x of the corner buttons, so they sit
        // relative to the screen edges.
        float asp = MainProgram.glSurfaceView.getAspectRatio();

        background = new GLImage(R.drawable.gridbg, new float[]{0, 0}, new float[]{asp, 1});

        // The text is replaced with the real player number when the second step begins.
        playerNameStr = new GLString(R.drawable.basefont, "Enter Player 88 Name:", new float[]{-0.6f, 0.3f}, 0.07f);

        newGameMenu = new GLImage(R.drawable.dialog1, new float[]{0f, 0f}, new float[]{1f, 0.5f});

        numRoundsStr = new GLString(R.drawable.basefont, "No. of rounds:", new float[]{-0.8f, 0.25f}, 0.07f);
        numPlayersStr = new GLString(R.drawable.basefont, "No. of players:", new float[]{-0.8f, 0f}, 0.07f);
        numComputersStr = new GLString(R.drawable.basefont, "No. of bots:", new float[]{-0.8f, -0.25f}, 0.07f);

        numRoundsNum = new GLString(R.drawable.basefont, "" + numRounds, new float[]{0.45f, 0.25f}, 0.07f);
        numPlayersNum = new GLString(R.drawable.basefont, "" + numPlayers, new float[]{0.45f, 0f}, 0.07f);
        numComputersNum = new GLString(R.drawable.basefont, "" + numComputers, new float[]{0.45f, -0.25f}, 0.07f);

        nor_l = new GLButton(R.drawable.left, new float[]{0.3f, 0.25f}, new float[]{0.06f, 0.06f}, new TouchListener()
        {
            @Override
            public void onTouchEvent(MotionEvent e)
            {
                // Acts only on finger release, so one tap changes the count once. Going below 1
                // wraps to maxRounds: 1 becomes 0, then 25.
                if (e.getAction() == MotionEvent.ACTION_UP)
                {
                    numRounds--;
                    if (numRounds <= 0)
                        numRounds = maxRounds;
                    numRoundsNum.SetString("" + numRounds);
                }
            }
        });

        nor_r = new GLButton(R.drawable.right, new float[]{0.6f, 0.25f}, new float[]{0.06f, 0.06f}, new TouchListener()
        {
            @Override
            public void onTouchEvent(MotionEvent e)
            {
                if (e.getAction() == MotionEvent.ACTION_UP)
                {
                    // Going past maxRounds wraps to 1: 25 becomes 26, then 1.
                    numRounds++;
                    if (numRounds > maxRounds)
                        numRounds = 1;
                    numRoundsNum.SetString("" + numRounds);
                }
            }
        });

        nop_l = new GLButton(R.drawable.left, new float[]{0.3f, 0}, new float[]{0.06f, 0.06f}, new TouchListener()
        {
            @Override
            public void onTouchEvent(MotionEvent e)
            {
                if (e.getAction() == MotionEvent.ACTION_UP)
                {
                    numPlayers--;
                    // Wraps when the count drops below 1, or would leave one human with no bots,
                    // jumping to the largest human count that fits beside the bots: with 1 bot, 1
                    // becomes 7; with no bots, 2 becomes 8.
                    if (numPlayers < 1 || (numPlayers == 1 && numComputers == 0))
                        numPlayers = maxPlayers - numComputers;
                    numPlayersNum.SetString("" + numPlayers);
                }
            }
        });

        nop_r = new GLButton(R.drawable.right, new float[]{0.6f, 0}, new float[]{0.06f, 0.06f}, new TouchListener()
        {
            @Override
            public void onTouchEvent(MotionEvent e)
            {
                if (e.getAction() == MotionEvent.ACTION_UP)
                {
                    numPlayers++;
                    // Going past the 8-participant cap wraps the count back to 1, or to 2 with no
                    // bots, as the bot arrows never leave one human alone.
                    if (numPlayers + numComputers > maxPlayers)
                        numPlayers = Math.max(1, 2 - numComputers);
                    numPlayersNum.SetString("" + numPlayers);
                }
            }
        });

        noc_l = new GLButton(R.drawable.left, new float[]{0.3f, -0.25f}, new float[]{0.06f, 0.06f}, new TouchListener()
        {
            @Override
            public void onTouchEvent(MotionEvent e)
            {
                if (e.getAction() == MotionEvent.ACTION_UP)
                {
                    numComputers--;
                    // Mirrors the human-count rule: dropping below zero bots, or to zero bots
                    // beside a single human, wraps to every free slot; with 1 human, 1 bot becomes
                    // 7.
                    if (numComputers < 0 || (numComputers == 0 && numPlayers == 1))
                        numComputers = maxPlayers - numPlayers;
                    numComputersNum.SetString("" + numComputers);
                }
            }
        });

        noc_r = new GLButton(R.drawable.right, new float[]{0.6f, -0.25f}, new float[]{0.06f, 0.06f}, new TouchListener()
        {
            @Override
            public void onTouchEvent(MotionEvent e)
            {
                if (e.getAction() == MotionEvent.ACTION_UP)
                {
                    numComputers++;
                    // Past the cap, the bot count wraps to the fewest bots that still make two
                    // participants: with 1 human it becomes 1, with 3 humans it becomes 0.
                    if (numComputers + numPlayers > maxPlayers)
                        numComputers = Math.max(0, 2 - numPlayers);
                    numComputersNum.SetString("" + numComputers);
                }
            }
        });

        backButton = new GLRButton(new float[]{-asp + 0.8f, -0.62f}, new float[]{0.3f, 0.1f}, "Back", 0.08f, GLColor.RED, new GLRButton.RButtonListener()
        {
            @Override
            public void event()
            {
                // Slides right-to-left (direction false) to a fresh main menu after clearing the
                // surface's listeners; onBack does the same.
                MainProgram.glSurfaceView.ClearListeners();
				MainProgram.gameLoop.ChangeState(new SlideTransition(Skirmish.this, new MainMenu(), false));
            }
        });

        playButton = new GLRButton(new float[]{asp - 0.8f, -0.62f}, new float[]{0.3f, 0.1f}, "Next", 0.08f, GLColor.GREEN, new GLRButton.RButtonListener()
        {
            @Override
            public void event()
            {
                // The first press enters the name and color step; each later press adds one human.
                if (currentState == gameSettings)
                {
                    // currentState changes before the slide starts, so both halves of this
                    // self-to-self slide already draw the second step.
                    currentState = playerSettings;

                    MainProgram.gameLoop.ChangeState(new SlideTransition(Skirmish.this, Skirmish.this, true));

                    playerNameField = new GLTextField(R.drawable.basefont, new float[]{0, 0.1f}, new float[]{0.6f, 0.1f}, 0.07f);
                    playerColorList = new GLImageList(new float[]{0.6f, -0.2f}, new float[]{0.1f, 0.06f});
                    // Adds one entry per GLColor except BLACK, each colored through setMaskColor.
                    for (GLColor c : GLColor.ALL)
                        if (c != GLColor.BLACK)
                            playerColorList.addElement(-100).setMaskColor(c);
                    playerColorList.setIsScrollable(false);
                    // The list starts closed: not scrollable, with the first color selected.
                    playerColorList.setSelectedIndex(0);
                    // Each onSelect flips listOpen. The first call opens the list (scrollable,
                    // taller); the second closes it and moves the chosen entry to the top.
                    playerColorList.setOnSelectHandler(new GLImageList.onSelectHandler()
                    {
                        private boolean listOpen = false;

                        @Override
                        public void onSelect(int idx, float y)
                        {
                            listOpen = !listOpen;
                            if (listOpen == false)
                            {
                                // Rebuilds the list with the chosen entry first and the rest in
                                // their old order. It calls removeElement once per entry, then
                                // re-adds them, so the short closed list shows the choice at the
                                // top.
                                GLImage sel = playerColorList.getSelected();

                                Vector<GLImage> new_list = new Vector();
                                Vector<GLImage> old_list = playerColorList.getElements();
                                new_list.add(sel);
                                for (GLImage i : old_list)
                                    if (i != sel)
                                        new_list.add(i);

                                for (int i = 0; i < new_list.size(); i++)
                                    playerColorList.removeElement(-100);

                                for (int i = 0; i < new_list.size(); i++)
                                    playerColorList.addElement(new_list.elementAt(i));

                                playerColorList.setIsScrollable(false);
                                playerColorList.setSelectedIndex(0);
                                playerColorList.setGLDim(new float[]
                                        {
                                                0.1f, 0.06f
                                        });
                            } else
                            {
                                // In the open state the list is scrollable and taller (0.4 high
                                // instead of 0.06), so other colors can be picked.
                                playerColorList.setIsScrollable(true);
                                playerColorList.setGLDim(new float[]
                                        {
                                                0.1f, 0.4f
                                        });
                            }
                        }
                    });

                    playerColorStr = new GLString(R.drawable.basefont, "Select a color", new float[]{-0.6f, -0.2f}, 0.07f);

                    players = new Vector<Player>();

                    playerNameStr.SetString("Enter Player " + (players.size() + 1) + " Name");

                    // The first human's name field is prefilled from the stored NAME preference,
                    // falling back to "Player".
                    if (players.size() == 0)
                        playerNameField.setText(MainProgram.currentActivity.getPreferences(Activity.MODE_PRIVATE).getString("NAME", "Player"));

                    // Only the human and round arrows lose their listeners; the bot arrows keep
                    // theirs but are not drawn in this step.
                    nop_l.removeTouchListener();
                    nop_r.removeTouchListener();
                    nor_l.removeTouchListener();
                    nor_r.removeTouchListener();

                } else
                {
                    // An empty name shows a message and keeps the same human on screen.
                    if (playerNameField.getText().length() < 1)
                        MainProgram.MessageBox("Please enter a name!");
                    else
                    {
                        // The human takes the mask color of the selected list entry.
                        Player p = new Player(playerNameField.getText(), playerColorList.getSelected().getMaskColor());
                        players.add(p);
                        // Only the first human's name is saved, and it becomes the default for the
                        // next session.
                        if (players.size() == 1)
                            MainProgram.currentActivity.getPreferences(Activity.MODE_PRIVATE).edit().putString("NAME", playerNameField.getText()).commit();
                        // Once players.size() reaches numPlayers, the else branch starts the game
                        // instead of asking for another human.
                        if (players.size() < numPlayers)
                        {
                            // One removeElement call comes before index 0 is reselected. The new
                            // selection is then moved first by the same reorder the color handler
                            // uses, and the list returns to its closed size.
                            playerColorList.removeElement(-100);

                            playerColorList.setSelectedIndex(0);
                            GLImage sel = playerColorList.getSelected();

                            Vector<GLImage> new_list = new Vector();
                            Vector<GLImage> old_list = playerColorList.getElements();
                            new_list.add(sel);
                            for (GLImage i : old_list)
                                if (i != sel)
                                    new_list.add(i);

                            for (int i = 0; i < new_list.size(); i++)
                                playerColorList.removeElement(-100);

                            for (int i = 0; i < new_list.size(); i++)
                                playerColorList.addElement(new_list.elementAt(i));

                            playerColorList.setIsScrollable(false);
                            playerColorList.setSelectedIndex(0);
                            playerColorList.setGLDim(new float[]
                                    {
                                            0.1f, 0.06f
                                    });

                            // Resets the label and name field for the next human, then slides the
                            // screen to itself again.
                            playerNameStr.SetString("Enter Player " + (players.size() + 1) + " Name");
                            playerNameField.setText("");

                            MainProgram.gameLoop.ChangeState(new SlideTransition(Skirmish.this, Skirmish.this, true));
                        } else
                            startGame();
                    }
                }
            }
        });
        musicButton = new MusicButton(new float[]{-asp + 0.1f, -0.90f}, new float[]{0.10f, 0.10f});
        soundButton = new SoundButton(new float[]{-asp + 0.30f, -0.90f}, new float[]{0.10f, 0.10f});
    }

    public void startGame()
    {
        MainProgram.glSurfaceView.ClearListeners();

        // Each bot draws random indices into GLColor.ALL until it finds a color that no entry in
        // players has; here BLACK can be drawn. (int)(size * Math.random()) gives 0 to size-1.
        // Each bot is added to players as it is made, so bots also avoid each other's colors.
        for (int i = 0; i < numComputers; i++)
        {
            GLColor c = null;
            boolean picked_color = false;
            while (!picked_color)
            {
                c = GLColor.ALL.get((int) ((GLColor.ALL.size()) * Math.random()));
                picked_color = true;
                for (Player p : players)
                    if (p.GetColor().equals(c))
                        picked_color = false;
            }
            Player bot = new Player("AI " + (i + 1), c);

            players.add(bot);
        }

        SingleplayerGame spg = new SingleplayerGame(players, numRounds);
        // The bots were appended after the humans, so this loop walks back from the end of the
        // game's player list and gives each of the last numComputers entries an EvyaAI brain.
        for (int i = 0; i < numComputers; i++)
        {
            Player p = spg.GetPlayers().get(spg.GetPlayers().size() - 1 - i);
            p.AttachAIBrain(new EvyaAI(p, spg));
        }

        // The game's round is started before FireStage is created around it.
        spg.StartRound();

        MainProgram.gameLoop.ChangeState(new FadeOutFadeIn(this, new FireStage(spg)));
    }

    @Override
    public void Draw(GL11 gl)
    {
        background.Draw(gl);

        title.Draw(gl);
        backButton.Draw(gl);
        playButton.Draw(gl);

        newGameMenu.Draw(gl);

        if (currentState == gameSettings)
        {
            numRoundsStr.Draw(gl);
            numPlayersStr.Draw(gl);
            numComputersStr.Draw(gl);

            nor_l.Draw(gl);
            nor_r.Draw(gl);
            nop_l.Draw(gl);
            nop_r.Draw(gl);
            noc_r.Draw(gl);
            noc_l.Draw(gl);

            numRoundsNum.Draw(gl);
            numPlayersNum.Draw(gl);
            numComputersNum.Draw(gl);
        } else
        {
            playerNameStr.Draw(gl);
            playerNameField.Draw(gl);
            playerColorList.Draw(gl);
            playerColorStr.Draw(gl);
        }
        musicButton.Draw(gl);
        soundButton.Draw(gl);
    }

    @Override
    public void onPause() {
        // nothing
    }

    @Override
    public void onResume() {
        // nothing
    }

    @Override
    public boolean CheckBounds(float x, float y)
    {
        return false;
    }

    @Override
    public void onDestroy()
    {

    }

    @Override
    public void onBack() {
        MainProgram.glSurfaceView.ClearListeners();
        MainProgram.gameLoop.ChangeState(new SlideTransition(this, new MainMenu(), false));
    }

    /**
     * Music and sound toggles drawn in the bottom-left corner during both steps.
     */
    private MusicButton musicButton;
    private SoundButton soundButton;
}
