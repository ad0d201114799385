/*
 * Shows a thank-you screen. On creation it builds the background image, an accept button, a long
 * text and the music and sound toggles, hides the banner and starts a music track. For the first
 * four seconds only the image and toggles are drawn; after that the image is dimmed and the button
 * and text appear. Accepting fades to the main menu, while Back ends the game loop.
 */
package lorrilin.game.gamestate;

import javax.microedition.khronos.opengles.GL11;

import lorrilin.system.R;
import lorrilin.system.engine.MainProgram;
import lorrilin.system.engine.UI;
import lorrilin.system.opengl.GLColor;
import lorrilin.system.opengl.GLImage;
import lorrilin.system.opengl.GLRButton;
import lorrilin.system.opengl.GLText;
import lorrilin.system.sound.Music;

public class VeteranMenu implements
		GameState {
	
	/**
	 * Set when the menu is constructed; Draw measures the four-second delay from this moment.
	 */
	long spawnTime=System.currentTimeMillis();
	
	private GLRButton goGameButton;
	private GLImage mainMenuImage;
	private GLText theText;
	private SoundButton soundButton;
	private MusicButton musicButton;
	public VeteranMenu()
	{
		float asp=MainProgram.glSurfaceView.getAspectRatio();

		mainMenuImage=new GLImage(R.drawable.gg,new float[]{0,0},new float[]{MainProgram.glSurfaceView.getAspectRatio(),1});
		goGameButton=new GLRButton(new float[]{0,-0.8f},new float[]{0.38f,0.10f},"I Accept",0.07f,GLColor.ORANGE,new GLRButton.RButtonListener() {
			
			@Override
			public void event() {
				MainProgram.glSurfaceView.ClearListeners();
				MainProgram.gameLoop.ChangeState(new FadeOutFadeIn(VeteranMenu.this, new MainMenu()));
			}
		});
		theText=new GLText(
				"December 2013 - 'Mortar Combat (Beta)' is launched. Continuously improved and developed, LorriLin turned from a mere implementation of a 90's game into a great new generation artillery game, with the purpose of introducing a PC game experience into the touchscreen world."+
				" Over 10 contributors have worked on this game since 2013, releasing over 20 patches and making the game what it is today - a fun, interactive, competitive artillery game with endless options."+
				"But being a totally free game requires a special kind of fuel for the developers. This where you come in. Throughout the years 50,000 of you have contributed your time, support and criticism and the result is here."+
				" You have my personal thanks for supporting to the game for over 1 year.",new float[]{0,0}, new float[]{asp*0.9f,0.9f},0.06f);
		musicButton = new MusicButton(new float[]{-asp+0.1f,-0.9f},new float[]{0.1f,0.1f});
		soundButton=new SoundButton(new float[]{-asp+0.3f,-0.9f},new float[]{0.1f,0.1f});
		MainProgram.hideBanner();
		Music.setMusic(R.raw.st1);
		// If the music toggle reads off, its event is fired as if it were tapped, so the new track
		// is not left muted.
		if(!musicButton.on)musicButton.button.forceEvent();
		
	}

	@Override
	public void gameFrame() {
	}

	@Override
	public void Draw(GL11 gl) {
		// Rendering is requested on every frame, so the four-second switch shows up without
		// waiting for other input.
		UI.needRendering=true;
		mainMenuImage.Draw(gl);
		musicButton.Draw(gl);
		soundButton.Draw(gl);
			// Before the delay, the button and text are simply not drawn.
			if(System.currentTimeMillis()-spawnTime>4000)
			{
				// A 0.7 grey mask darkens the background so the text stands out against it.
				mainMenuImage.setMaskColor(new GLColor(0.7f,0.7f,0.7f,1));		
				goGameButton.Draw(gl);
				theText.Draw(gl);
			}
		
	}

	@Override
	public void onPause() {
		
	}

	@Override
	public void onResume() {
		
	}

	@Override
	public boolean CheckBounds(float x, float y) {
		return false;
	}

	@Override
	public void onDestroy() {
		
	}
	@Override
	public void onBack()
	{

		MainProgram.glSurfaceView.ClearListeners();
		// Back on this screen terminates the game loop instead of returning to a menu.
		MainProgram.gameLoop.Terminate();
	}
	
}
