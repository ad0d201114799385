/*
 * Chooses and draws a sky backdrop covering the whole terrain. The Random and double constructors
 * pick a type from the list allowed for a terrain number and pass it to the type constructor. That
 * constructor sizes a GLImage to the GL rectangle spanning world X from 0 to TERRAIN_SIZE and Y
 * from 0 to TERRAIN_TOP, and uses the Christmas image near the turn of the year. Draw keeps one
 * sky texture loaded through the static IMG, which all instances share.
 */
package lorrilin.game.world;

import java.util.Calendar;
import java.util.Random;

import javax.microedition.khronos.opengles.GL11;

import lorrilin.game.rules.Constants;
import lorrilin.system.R;
import lorrilin.system.engine.MainProgram;
import lorrilin.system.opengl.Drawable;
import lorrilin.system.opengl.GLImage;

/**
 * Renderer oblohy pro herní stavy
 */
public class SkyRenderer implements Drawable {
	
	private GLImage img;
	
	private static GLImage IMG = null;

	private int skyType;

	public SkyRenderer(Random r, int terrain){
		this(r.nextDouble(), terrain);
	}

	public SkyRenderer(double d, int terrain){
		// d must lie in [0, 1), as nextDouble gives; for terrain 1, which has seven types, d = 0.5
		// gives index 3 and type 6.
		this(getSkyTypesForTerrainType(terrain)[(int)(d*getSkyTypesForTerrainType(terrain).length)]);
	}

	/**
	 * Obloha daného typu (v období Vánoc se použije vánoční obloha)
	 */
	public SkyRenderer(int type){
		float start_x = World.WorldCoordsToGLCoords(0, 0)[0];
		float start_y = World.WorldCoordsToGLCoords(0, 0)[1];
		float end_x = World.WorldCoordsToGLCoords(Constants.TERRAIN_SIZE, 0)[0];
		float end_y = World.WorldCoordsToGLCoords(0, Constants.TERRAIN_TOP)[1];

		skyType = type;

		Calendar cal = Calendar.getInstance();
		int day = cal.get(Calendar.DAY_OF_YEAR);
		// Days 14 to 358 use the typed sky; days 1 to 13 and 359 onward use the Christmas image
		// and ignore the type.
		if (day <= 358 && day >= 14){

			if (type == 1){
				// Passes the rectangle's midpoint and half its width and height.
				img = new GLImage(R.drawable.sky1, new float[]{(start_x+end_x)/2, (start_y+end_y)/2}, new float[]{(end_x-start_x)/2, (end_y-start_y)/2});
			} else if (type == 2){
				img = new GLImage(R.drawable.sky2, new float[]{(start_x+end_x)/2, (start_y+end_y)/2}, new float[]{(end_x-start_x)/2, (end_y-start_y)/2});
			} else if (type == 3){
				img = new GLImage(R.drawable.sky3, new float[]{(start_x+end_x)/2, (start_y+end_y)/2}, new float[]{(end_x-start_x)/2, (end_y-start_y)/2});
			} else if (type == 4){
				img = new GLImage(R.drawable.sky4, new float[]{(start_x+end_x)/2, (start_y+end_y)/2}, new float[]{(end_x-start_x)/2, (end_y-start_y)/2});
			} else if (type == 5){
				img = new GLImage(R.drawable.sky5, new float[]{(start_x+end_x)/2, (start_y+end_y)/2}, new float[]{(end_x-start_x)/2, (end_y-start_y)/2});
			} else if (type == 6){
				img = new GLImage(R.drawable.sky6, new float[]{(start_x+end_x)/2, (start_y+end_y)/2}, new float[]{(end_x-start_x)/2, (end_y-start_y)/2});
			} else if (type == 7){
				img = new GLImage(R.drawable.sky7, new float[]{(start_x+end_x)/2, (start_y+end_y)/2}, new float[]{(end_x-start_x)/2, (end_y-start_y)/2});
			} else if (type == 8){
				img = new GLImage(R.drawable.sky8, new float[]{(start_x+end_x)/2, (start_y+end_y)/2}, new float[]{(end_x-start_x)/2, (end_y-start_y)/2});
			} else if (type == 9){
				img = new GLImage(R.drawable.sky9, new float[]{(start_x+end_x)/2, (start_y+end_y)/2}, new float[]{(end_x-start_x)/2, (end_y-start_y)/2});
			} else {
				img = new GLImage(R.drawable.sky9, new float[]{(start_x+end_x)/2, (start_y+end_y)/2}, new float[]{(end_x-start_x)/2, (end_y-start_y)/2});
			}
		} else {
			img = new GLImage(R.drawable.xmas, new float[]{(start_x+end_x)/2, (start_y+end_y)/2}, new float[]{(end_x-start_x)/2, (end_y-start_y)/2});
		}
	}

	/**
	 * @param terrain Číslo terénu
	 * @return Pole obloh, které lze pro daný terén použít
	 */
	public static int[] getSkyTypesForTerrainType(int terrain){
		int[] possible;

		if (terrain == 0){
			possible = new int[] {1, 2, 3, 5, 7, 9};
		} else if (terrain == 1){
			possible = new int[] {1, 2, 3, 6, 7, 8, 9};
		} else if (terrain == 2){
			possible = new int[] {1, 3, 4, 6, 8, 9};
		} else {
			// Every terrain number other than 0, 1 or 2, negatives included, shares this list.
			possible = new int[] {3, 5, 6, 7, 8, 9};
		}

		return possible;
	}

	public int getSkyType(){
		return skyType;
	}

	@Override
	public boolean CheckBounds(float gl_x, float gl_y) {
		return false;
	}

	@Override
	public void Draw(GL11 gl) {
		// IMG is compared by instance, not by resource. When a different renderer draws, the
		// previous renderer's texture is unloaded before this one's is loaded, so this path keeps
		// at most one sky texture loaded.
		if (IMG != img){
			if (IMG != null)
				MainProgram.glSurfaceView.renderer.unloadGLTexture(gl, IMG.getResourceId());
			MainProgram.glSurfaceView.renderer.loadGLTexture(gl, img.getResourceId());
			IMG = img;
		}
		img.Draw(gl);
	}

}
