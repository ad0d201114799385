/*
 * Builds the title-screen state: a background, navigation buttons that clear touch listeners and
 * fade into a fresh menu state, an exit path that ends the game loop, and toggles for music, sound
 * and tracers. The tracer toggle keeps MainProgram.tracers, the stored TRACERS preference and the
 * button's images in agreement. Every construction also sets the menu music and shows the banner.
 * This happens each time another menu returns here with a new MainMenu, as LoadGameMenu does.
 */
package lorrilin.game.gamestate;

import android.content.Intent;
import android.net.Uri;

import javax.microedition.khronos.opengles.GL11;

import lorrilin.system.R;
import lorrilin.system.engine.MainProgram;
import lorrilin.system.opengl.GLColor;
import lorrilin.system.opengl.GLImage;
import lorrilin.system.opengl.GLRButton;
import lorrilin.system.opengl.GLString;
import lorrilin.system.sound.Music;

public class MainMenu implements GameState {
	private GLImage mainMenuImage;
	
	private GLRButton skirmishButton;
	private GLRButton multiplayerButton;
	private GLRButton exitButton;
	private GLRButton onlineButton;
	private GLRButton facebookButton; 
	private GLRButton loadButton;
	private GLString aiStr;
	private GLString version;
	private MusicButton musicButton;
	private SoundButton soundButton;
	private GLRButton tracerButton;
	private NotificationButton notificationButton;
	
	public MainMenu(){
		float asp = MainProgram.glSurfaceView.getAspectRatio();
		
		// Width comes from the aspect ratio so that the background spans the full screen width.
		mainMenuImage = new GLImage(R.drawable.mainbg, new float[]{0,0}, new float[]{MainProgram.glSurfaceView.getAspectRatio(),1});
		// Exit and the hardware back key both end the game loop after clearing listeners.
		exitButton = new GLRButton(new float[]{1,-0.55f}, new float[]{0.38f,0.1f}, "Exit", 0.07f, GLColor.WHITE, new GLRButton.RButtonListener() {
			@Override
			public void event(){
				MainProgram.glSurfaceView.ClearListeners();
				MainProgram.gameLoop.Terminate();
			}
		});
		
		loadButton = new GLRButton(new float[]{1,-0.3f}, new float[]{0.38f,0.1f}, "Load Game", 0.07f, GLColor.WHITE, new GLRButton.RButtonListener() {
			@Override
			public void event() {
				MainProgram.glSurfaceView.ClearListeners();
				// A fresh LoadGameMenu is built on each press, so its constructor rescans the save
				// folder every time.
				MainProgram.gameLoop.ChangeState(new FadeOutFadeIn(MainMenu.this, new LoadGameMenu()));
			}
		});	
		
		onlineButton = new GLRButton(new float[]{0,-0.3f}, new float[]{0.38f,0.1f}, "Online", 0.07f, GLColor.WHITE, new GLRButton.RButtonListener() {
			@Override
			public void event() {
				MainProgram.glSurfaceView.ClearListeners();
				MainProgram.gameLoop.ChangeState(new FadeOutFadeIn(MainMenu.this, new OnlineMenu()));
			}
		});		
		
		facebookButton = new GLRButton(new float[]{0,-0.55f}, new float[]{0.38f,0.1f}, "Facebook", 0.07f, GLColor.BLUE, new GLRButton.RButtonListener() {
			@Override
			public void event() {
				// Tries the installed app first. getPackageInfo throws when the package is
				// missing, and the catch then falls back to the web page; any other exception in
				// the try also leads to the web page.
				Intent i;
				try {
				    MainProgram.currentActivity.getPackageManager()
				            .getPackageInfo("com.facebook.katana", 0); //Checks if FB is even installed.
				    i = new Intent(Intent.ACTION_VIEW, 
				    	Uri.parse("fb://page/100000000000000")); //Trys to make intent with FB's URI
				} catch (Exception e) {
				    i = new Intent(Intent.ACTION_VIEW, 
				    	Uri.parse("https://www.facebook.com/examplestudio")); //catches and opens a url to the desired page
				}
				// Starts whichever intent was chosen. The listeners are not cleared here, because
				// this menu stays the current state.
				MainProgram.currentActivity.startActivity(i);				
				
			}
		});		
		
		skirmishButton = new GLRButton(new float[]{-1,-0.3f}, new float[]{0.38f,0.1f}, "Hot-Seat", 0.07f, GLColor.WHITE, new GLRButton.RButtonListener() {
			@Override
			public void event() {
				MainProgram.glSurfaceView.ClearListeners();
				MainProgram.gameLoop.ChangeState(new FadeOutFadeIn(MainMenu.this, new Skirmish()));
			}
		});
		multiplayerButton = new GLRButton(new float[]{-1,-0.55f}, new float[]{0.38f,0.1f}, "WiFi/LAN", 0.07f, GLColor.WHITE, new GLRButton.RButtonListener() {
			@Override
			public void event() {
				MainProgram.glSurfaceView.ClearListeners();
				MainProgram.gameLoop.ChangeState(new FadeOutFadeIn(MainMenu.this, new MultiMenu()));
			}
		});
		
		// Small green caption placed just below and left of the Hot-Seat button at x -1.
		aiStr = new GLString(R.drawable.basefont, "with CPU players", new float[]{-1.225f,-0.36f}, 0.03f);
		aiStr.setColor(GLColor.GREEN.asFloatArray());
		
		version = new GLString(R.drawable.basefont, getVersion(), 
				new float[]{asp-0.39f,-0.95f}, 0.07f);
		version.setColor(GLColor.WHITE.asFloatArray());
		version.setForegroundColor(new GLColor(0,0,0,1));

		tracerButton = new GLRButton(new float[]{-asp+0.5f, -0.9f}, new float[]{0.1f,0.1f},"", 0.05f,
			GLColor.WHITE, new GLRButton.RButtonListener() {
				@Override
				public void event() {
					// Flips the shared flag first, and the branch then sets images and the
					// preference from the new value.
					MainProgram.tracers = !MainProgram.tracers;
					
					if(MainProgram.tracers){
						// Passing the pressed image as the normal one makes the button look held
						// in while tracers are on.
						tracerButton.setImages(R.drawable.button2pressed, R.drawable.button2);
						// commit writes synchronously, so the choice is stored before the handler
						// returns.
						MainProgram.currentActivity.getPreferences(0).edit().putBoolean("TRACERS",true).commit();
					}else{
						tracerButton.setImages(R.drawable.button2, R.drawable.button2pressed);
						MainProgram.currentActivity.getPreferences(0).edit().putBoolean("TRACERS",false).commit();
					}
			}
		});
		// Applies the same image choice at start, so the button matches a flag that was already
		// on.
		if(MainProgram.tracers)tracerButton.setImages(R.drawable.button2pressed, R.drawable.button2);
		else tracerButton.setImages(R.drawable.button2, R.drawable.button2pressed);
		tracerButton.setTopImage(R.drawable.tracers);
		
		Music.setMusic(R.raw.st1);
		
		musicButton = new MusicButton(new float[]{-asp+0.1f,-0.9f}, new float[]{0.1f, 0.1f});
		soundButton = new SoundButton(new float[]{-asp+0.3f,-0.9f}, new float[]{0.1f, 0.1f});
		notificationButton = new NotificationButton(new float[]{-asp+0.15f,0.85f}, new float[]{0.15f, 0.15f});		
		
		MainProgram.showBanner();
	}
	
	@SuppressWarnings("static-method")
	public String getVersion(){
		return "v1.4.3";
	}

	@Override
	public void gameFrame() {
		
	}

	@Override
	public void Draw(GL11 gl) {
		mainMenuImage.Draw(gl);
		exitButton.Draw(gl);
		skirmishButton.Draw(gl);
		multiplayerButton.Draw(gl);
		aiStr.Draw(gl);
		version.Draw(gl);
		musicButton.Draw(gl);
		soundButton.Draw(gl);
		tracerButton.Draw(gl);
		onlineButton.Draw(gl);
		loadButton.Draw(gl);
		facebookButton.Draw(gl);
		notificationButton.Draw(gl);
		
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
	public void onBack() {
		MainProgram.glSurfaceView.ClearListeners();
		// Back on the title screen leaves the game in the same way as the Exit button.
		MainProgram.gameLoop.Terminate();
	}
}
