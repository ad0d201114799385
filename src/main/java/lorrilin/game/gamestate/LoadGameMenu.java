/*
 * Builds a menu state that lists the .mcs files from the LorriLin/save folder on external storage
 * and wires five action buttons to that list. The constructor creates every widget and then fills
 * the list through populateGamesList. Each of the three play buttons reads the selected file fully
 * into a string, turns it into a SavedGame and hands it to the next state through the game loop,
 * clearing touch listeners before the switch. The two network buttons first pass the save through
 * inspectSavedGame. Delete and Rename change the files directly and then update the shared
 * gamesList so that it matches the folder.
 */
package lorrilin.game.gamestate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import javax.microedition.khronos.opengles.GL11;

import lorrilin.game.game.GameSession;
import lorrilin.game.game.SavedGame;
import lorrilin.game.game.SingleplayerGame;
import lorrilin.system.R;
import lorrilin.system.engine.MainProgram;
import lorrilin.system.opengl.GLColor;
import lorrilin.system.opengl.GLImage;
import lorrilin.system.opengl.GLRButton;
import lorrilin.system.opengl.GLString;
import lorrilin.system.opengl.GLStringList;

/**
 * Lists the saved games found in LorriLin/save on external storage and resumes the selected
 * one as a hot-seat, WiFi/LAN host or online game. Delete and Rename act on the save files.
 */
public class LoadGameMenu implements GameState {
	private GLImage background;
	private MusicButton musicButton;
	private SoundButton soundButton;
	private GLRButton backButton;
	private GLString title;
	/**
	 * Holds save names without the .mcs suffix. Every button rebuilds the file path from the
	 * selected name, so list entries and file names must stay in step.
	 */
	private GLStringList gamesList;
	private GLImage gamesListCover;
	
	private GLRButton playHotseat;
	private GLRButton playLAN;
	private GLRButton playOnline;
	private GLRButton rename;
	private GLRButton remove;
	
	public LoadGameMenu(){
		// asp is the surface's width-to-height ratio. Right-edge x positions are offset from it so
		// they stay near that edge on any screen shape; with asp 1.6, for example, the Back button
		// sits at x 1.33.
		float asp = MainProgram.glSurfaceView.getAspectRatio();
		
		background = new GLImage(R.drawable.gridbg, new float[]{0,0}, new float[]{asp,1});
		title = new GLString(R.drawable.basefont, "Load Game", new float[]{-0.35f, 0.85f}, 0.08f);
		
		gamesList = new GLStringList(R.drawable.basefont, new float[]{-0.9f, 0.0f}, new float[]{0.4f, 0.4f}, 0.06f);
		gamesListCover = new GLImage(R.drawable.dialog1, new float[]{-0.9f, 0.0f}, new float[]{0.45f, 0.48f});
		
		backButton = new GLRButton(new float[]{asp-0.27f,-0.65f}, new float[]{0.25f,0.1f}, "Back", 0.06f, GLColor.RED,
				new GLRButton.RButtonListener() {
					@Override
					public void event() {
						// Touch listeners are cleared before the state change, the same order
						// every exit path in this menu uses.
						MainProgram.glSurfaceView.ClearListeners();
						MainProgram.gameLoop.ChangeState(
							new SlideTransition(LoadGameMenu.this, new MainMenu(), false));
					}
			}
		);
		musicButton = new MusicButton(new float[]{-asp+0.1f,-0.9f}, new float[]{0.1f, 0.1f});
		soundButton = new SoundButton(new float[]{-asp+0.3f,-0.9f}, new float[]{0.1f, 0.1f});	
		
		playHotseat = new GLRButton(new float[]{0.2f,-0.1f}, new float[]{0.5f,0.1f}, "Start Hot-Seat", 0.06f, GLColor.WHITE,
				new GLRButton.RButtonListener() {
					@Override
					public void event() {
						// getSelected gives null when no row is picked, and that is the only case
						// checked before storage is touched.
						String chosenSavegame = gamesList.getSelected();
						if(chosenSavegame == null) MainProgram.MessageBox("Please select a saved game!");
						else{
							
						try{
					        File sdCard = Environment.getExternalStorageDirectory();
					        File dir = new File (sdCard.getAbsolutePath() + "/LorriLin/save");
					        // The list shows names without the extension, so .mcs is appended
					        // again; a row "game1" maps to LorriLin/save/game1.mcs.
					        File file = new File(dir, chosenSavegame + ".mcs");
					        
					        FileInputStream inputStream = new FileInputStream(file);
					        String saveData = "";
					        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					        byte[] data = new byte[512];
					        // Reads in 512-byte chunks until read returns -1 and writes only the
					        // count actually read, so a short last chunk adds no stale bytes; a
					        // 1,300-byte file comes in as 512, 512 and 276.
					        for(int read=inputStream.read(data,0,data.length);read!=-1;
					        		read=inputStream.read(data,0,data.length)){
					        	bytes.write(data,0,read);
					        }
					        inputStream.close();
					        // The whole file becomes one string in the platform default charset
					        // before it is parsed.
					        saveData = bytes.toString();
					        
				        	SavedGame sg = SavedGame.Import(saveData);	
				        	
				        	// Hot-seat play does not call inspectSavedGame, so duplicate names or
				        	// a missing online name do not block it.
				        	GameSession game = new SingleplayerGame(sg);
							
				        	MainProgram.glSurfaceView.ClearListeners();
				        	// "FireStage" resumes in FireStage, "RoundStats" in RoundStatsMenu;
				        	// every other value resumes in InventoryMenu.
				        	if(sg.state.equals("FireStage")) MainProgram.gameLoop.ChangeState(
				        			new FadeOutFadeIn(LoadGameMenu.this, new FireStage(game)));
				        	else if(sg.state.equals("RoundStats")) MainProgram.gameLoop.ChangeState(
				        			new FadeOutFadeIn(LoadGameMenu.this, new RoundStatsMenu(game)));
				        	else MainProgram.gameLoop.ChangeState(
				        			new FadeOutFadeIn(LoadGameMenu.this, new InventoryMenu(game)));
				        	
						}catch(Exception e){
							// Any exception from opening, reading, parsing or building the next
							// state lands here, so the user sees one generic message and this menu
							// stays active.
							MainProgram.MessageBox("Failed to load game");
							e.printStackTrace();
						}								
						}
					}
			}
		);
		
		playLAN = new GLRButton(new float[]{0.2f,-0.3f}, new float[]{0.5f,0.1f}, "Start WiFi/LAN", 0.06f, GLColor.RED,
				new GLRButton.RButtonListener() {
					@Override
					public void event() {
						String chosenSavegame = gamesList.getSelected();
						if(chosenSavegame == null) MainProgram.MessageBox("Please select a saved game!");
						else{
							
						try{
					        File sdCard = Environment.getExternalStorageDirectory();
					        File dir = new File (sdCard.getAbsolutePath() + "/LorriLin/save");
					        File file = new File(dir, chosenSavegame + ".mcs");
					        
					        FileInputStream inputStream = new FileInputStream(file);
					        String saveData = "";
					        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					        byte[] data = new byte[512];
					        for(int read=inputStream.read(data,0,data.length);read!=-1;
					        		read=inputStream.read(data,0,data.length)){
					        	bytes.write(data,0,read);
					        }
					        inputStream.close();
					        saveData = bytes.toString();
					        
				        	SavedGame sg = SavedGame.Import(saveData);	
				        	
				        	// On false, inspectSavedGame has already shown its own message, and
				        	// this menu and its listeners stay as they are.
				        	boolean isGood = inspectSavedGame(sg);
				        	if(isGood){
					        	MainProgram.glSurfaceView.ClearListeners();
	
					        	HostGameMenu menu = new HostGameMenu();
								// The switch to the host menu is made first and the saved game is
								// passed afterwards, with no transition effect in between.
								MainProgram.gameLoop.ChangeState(menu);
								menu.setSavedGame(sg);
				        	}
						}catch(Exception e){
							MainProgram.MessageBox("Failed to load game");
							e.printStackTrace();
						}								
						}
					}
				}
		);
		
		playOnline = new GLRButton(new float[]{0.2f,-0.5f}, new float[]{0.5f,0.1f}, "Start Online", 0.06f, GLColor.TEAL,
				new GLRButton.RButtonListener() {
					@Override
					public void event() {
						String chosenSavegame = gamesList.getSelected();
						if(chosenSavegame == null) MainProgram.MessageBox("Please select a saved game!");
						else{
							
						try{
					        File sdCard = Environment.getExternalStorageDirectory();
					        File dir = new File (sdCard.getAbsolutePath() + "/LorriLin/save");
					        File file = new File(dir, chosenSavegame + ".mcs");
					        
					        FileInputStream inputStream = new FileInputStream(file);
					        String saveData = "";
					        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					        byte[] data = new byte[512];
					        for(int read=inputStream.read(data,0,data.length);read!=-1;
					        		read=inputStream.read(data,0,data.length)){
					        	bytes.write(data,0,read);
					        }
					        inputStream.close();
					        saveData = bytes.toString();
					        
				        	SavedGame sg = SavedGame.Import(saveData);	
				        	
				        	boolean isGood = inspectSavedGame(sg);
				        	if(isGood){
					        	MainProgram.glSurfaceView.ClearListeners();
	
					        	// Same order as the LAN path: the state is switched to OnlineMenu
					        	// first, and then the save is handed over.
					        	OnlineMenu online = new OnlineMenu();
								MainProgram.gameLoop.ChangeState(online);
								online.setSavedGame(sg);
				        	}
						}catch(Exception e){
							MainProgram.MessageBox("Failed to load game");
							e.printStackTrace();
						}								
						}
					}
				}
		);
		
		remove = new GLRButton(new float[]{0.0f,0.4f}, new float[]{0.3f,0.08f}, "Delete", 0.05f, GLColor.YELLOW,
				new GLRButton.RButtonListener() {
					@Override
					public void event() {
						String chosenSavegame = gamesList.getSelected();
						if(chosenSavegame == null) MainProgram.MessageBox("Please select a saved game!");
						else{
						
				        File sdCard = Environment.getExternalStorageDirectory();
				        File dir = new File (sdCard.getAbsolutePath() + "/LorriLin/save");
				        File file = new File(dir, chosenSavegame + ".mcs");
						
						// The file is deleted at once, with no confirmation dialog, and then its
						// row is dropped from the list.
						file.delete();
						gamesList.removeElement(chosenSavegame);
					}}
			}
		);
		
		rename = new GLRButton(new float[]{0.0f,0.2f}, new float[]{0.3f,0.08f}, "Rename", 0.05f, GLColor.YELLOW,
				new GLRButton.RButtonListener() {
					@Override
					public void event() {
						// Declared final so that the OK handler, which runs later, still reads the
						// name that was selected when Rename was pressed.
						final String chosenSavegame = gamesList.getSelected();
						if(chosenSavegame == null) MainProgram.MessageBox("Please select a saved game!");
						else{
						
						AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(MainProgram.currentActivity);
			            dialogbuilder.setTitle("Rename saved game");
			            dialogbuilder.setMessage("Enter new game name:");
			            final EditText input = new EditText(MainProgram.currentActivity);
			            dialogbuilder.setView(input);
			            dialogbuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			                public void onClick(DialogInterface dialog, int whichButton) {
			                	String value = input.getText().toString();
			                	// An empty entry leaves the file untouched. Otherwise renaming
			                	// "old" to "new" moves old.mcs to new.mcs in the same folder.
			                	if(value.length() == 0) return;
								
						        File sdCard = Environment.getExternalStorageDirectory();
						        File dir = new File (sdCard.getAbsolutePath() + "/LorriLin/save");
						        File file = new File(dir, chosenSavegame + ".mcs");
						        
						        file.renameTo(new File(dir, value + ".mcs"));
						        
						        while(gamesList.size() > 0)gamesList.removeElement(0);
						        populateGamesList();
			                }
			            });
			
			            // Cancel has an empty handler, so pressing it only closes the dialog.
			            dialogbuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int whichButton) {
			
			                }
			            });
			
			            dialogbuilder.create().show();
					}}
			}
		);
		
		// Runs last, after gamesList has been created, so the first frame already shows the saves.
		populateGamesList();
	}
	
	/**
	 * Adds each .mcs entry in the save folder to gamesList without its extension. It only appends,
	 * so a caller that refreshes must empty the list first, as Rename does.
	 */
	public void populateGamesList(){
        File sdCard = Environment.getExternalStorageDirectory();
        File dir = new File (sdCard.getAbsolutePath() + "/LorriLin/save");
        // mkdirs creates the folder when it is missing, so on a first run the scan finds an empty
        // folder.
        dir.mkdirs();			
		
		String[] files = dir.list();
		// No list at all (storage not mounted or not readable) shows an empty list.
		if(files == null) return;
		for(int i=0;i<files.length;i++){
			String file = files[i];
			// A name needs at least one character before ".mcs" to be kept. "a.mcs" (5 characters)
			// becomes "a", while ".mcs" alone (4) is skipped.
			if(file.length() < 5)continue;
			if(file.substring(file.length()-4).equals(".mcs")){
				gamesList.addElement(files[i].substring(0,files[i].length()-4));
			}
		}		
	}
	
	@Override
	public void gameFrame() {

	}

	@Override
	public void Draw(GL11 gl) {
		// Drawn back to front: the background first, then the cover panel before the list, so the
		// list text sits on top of the panel.
		background.Draw(gl);
		title.Draw(gl);
		gamesListCover.Draw(gl);
		gamesList.Draw(gl);
		musicButton.Draw(gl);
		soundButton.Draw(gl);
		backButton.Draw(gl);
		playHotseat.Draw(gl);
		playLAN.Draw(gl);
		playOnline.Draw(gl);
		remove.Draw(gl);
		rename.Draw(gl);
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
	public void onBack() {
		// The hardware back key does the same as the Back button: it clears the listeners and
		// slides to a new MainMenu.
		MainProgram.glSurfaceView.ClearListeners();
		MainProgram.gameLoop.ChangeState(new SlideTransition(this, new MainMenu(), false));
	}

	@Override
	public void onDestroy() {
		
	}

	/**
	 * Returns true only when no two players share a name and the name stored on this device is
	 * among the players. Each failure shows its own message before returning false.
	 */
	public boolean inspectSavedGame(SavedGame sg) {
		for(int i=0;i<sg.playersOrdered.size();i++){
			// Compares every ordered pair of players. With players A, B, A, the check stops at
			// i=0, j=2.
			for(int j=0;j<sg.playersOrdered.size();j++){
				if(i == j) continue;
				if(sg.playersOrdered.get(i).GetName().equals(sg.playersOrdered.get(j).GetName())){
					MainProgram.MessageBox("This saved game contains duplicate player names... Cannot Load.");
					return false;
				}
			}
		}		
		
		// Reads "NAME" from the activity's private preferences and falls back to "Player" when it
		// is unset.
		String name = MainProgram.currentActivity.getPreferences(0).getString("NAME", "Player");
		boolean nameFound = false;
		for(int i=0;i<sg.playersOrdered.size();i++){
			if(sg.playersOrdered.get(i).GetName().equals(name)) nameFound = true;
		}
		if(!nameFound){
			MainProgram.MessageBox("Your Online name does not appear in the saved game. You may go to Online and rename yourself.");
			return false;
		}
		
		return true;
	}	
}
