/*
 * Renders each frame for a GLSurfaceView and owns the texture table the rest of the engine draws
 * with. When the surface is created, it sets fixed GL state, uploads each drawable it uses into a
 * GL texture and records resource-id-to-texture-name pairs, then marks UI.loaded and wakes the
 * game loop thread. Each frame, under GameLoop.stateLock, it asks the game loop's current state to
 * draw itself and overlays the keyboard image when UI.keyboard is set. Static helpers map the
 * engine's GL coordinates to window pixels for scissor boxes; in those coordinates y spans -1..1
 * and x spans minus to plus the aspect ratio.
 */
package lorrilin.system.opengl;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.HashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import lorrilin.system.R;
import lorrilin.system.engine.GameLoop;
import lorrilin.system.engine.MainProgram;
import lorrilin.system.engine.UI;

public class GLRenderer implements GLSurfaceView.Renderer {
        
	/**
	 * Texture names filled in by glGenTextures. The slot for each new texture is the map size at
	 * load time, so this array bounds how many loads fit.
	 */
	private int[] textures;
	/**
	 * Maps a drawable resource id to its GL texture name. It is rebuilt on every onSurfaceCreated.
	 */
	private HashMap<Integer,Integer> rtt;
    private final int maxTextures = 500;
    private Context context;
    private GLImage keyboard = null;
	/**
	 * Set once a state's Draw throws, so later frames stop calling into the failed state.
	 */
	private boolean freeze = false;
    public GLRenderer (Context context) {
	    this.context = context;
    }
	/**
	 * Returns -1 for a resource not loaded on the current surface; unloadGLTexture tests for a
	 * non-negative value.
	 */
	public int ResourceIdToTexture(int resourceId){
		Integer ans = rtt.get(resourceId);
		if(ans!=null) return ans.intValue();
		return -1;
	}
    public void onDrawFrame(GL10 gl) {
        
        gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl.glLoadIdentity();
		
        if (UI.loaded) {
			
			// Holding the state lock keeps the game loop from changing the state while it is
			// drawn. Clearing needRendering here records that this frame has picked up any pending
			// change.
			synchronized (GameLoop.stateLock) {
				UI.needRendering = false;
				if (
					MainProgram.gameLoop!=null &&
					MainProgram.gameLoop.getState()!=null
				){
					try{


						if (!freeze) MainProgram.gameLoop.getState().Draw((GL11) gl);
					}
					catch(Exception e){
						// On a drawing error the UI is marked unloaded and the stack trace is
						// shown. Dismissing the dialog terminates the game loop.
						UI.loaded = false;
						StringWriter sw = new StringWriter();
						PrintWriter pw = new PrintWriter(sw);
						e.printStackTrace(pw);
						pw.flush();
						MainProgram.MessageBoxStrict(
							"GFX Error (Report this):\n"+sw.toString(),
							new android.content.DialogInterface.OnClickListener() {
        								public void onClick(DialogInterface dialog, int which) {
									MainProgram.gameLoop.Terminate();
        							}
        						}
						);
						e.printStackTrace();
						freeze = true;
					}
				}
				if ( UI.keyboard ){
					float asp = MainProgram.glSurfaceView.getAspectRatio();
					// Built once, on the first frame that needs it, so its size uses the aspect
					// ratio read at that moment; later surface changes do not resize it.
					if (keyboard == null) keyboard = new GLImage(
						R.drawable.kb,
						new float[]{0.0f,-0.6f},
						new float[]{asp, 0.4f}
					);
					keyboard.Draw((GL11) gl);
				}
			}
        }
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // A zero height is raised to 1 so the viewport is never empty.
        gl.glViewport(0, 0, width, (height == 0) ? 1 : height);
     
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
   
        // With a 90 degree vertical field of view, the view at depth 1 spans y from -1 to 1 and x
        // from minus to plus the aspect ratio. GLString draws at z = -1, and these are the ranges
        // glCoordsToWindowCoords maps.
        GLU.gluPerspective(gl, 90.0f, MainProgram.glSurfaceView.getAspectRatio(), 0.1f, 700.0f);
        // Switching back to the modelview matrix means onDrawFrame's glLoadIdentity resets only
        // the model transform and leaves the projection intact.
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    public void onSurfaceCreated(GL10 gl10, EGLConfig config) {
		// A newly created surface starts with a fresh GL context, so the map and name array are
		// rebuilt before any texture is loaded.
		rtt = new HashMap<Integer,Integer>(200);
		textures = new int[maxTextures];
		GL11 gl = (GL11) gl10;
		
        gl.glEnable(GL10.GL_TEXTURE_2D);
    
        gl.glShadeModel(GL10.GL_SMOOTH);

        gl.glClearColor(0, 0, 1.0f, 1.0f);
        gl.glClearDepthf(1.0f);
        // LEQUAL lets a quad drawn at the same depth as an earlier one still appear. GLString's
        // background and glyphs both sit at z = -1 and rely on this.
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthFunc(GL10.GL_LEQUAL);


        // Standard alpha blending, so transparent texels in glyphs and sprites show what is behind
        // them.
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
    
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
        gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_NICEST);


		// Each load takes the next slot in textures, so this order fixes which slot each drawable
		// occupies.
		loadGLTexture(gl,R.drawable.basefont);
		MainProgram.glSurfaceView.requestRender();
		loadGLTexture(gl,R.drawable.icon);
		loadGLTexture(gl,R.drawable.desert1);
		loadGLTexture(gl,R.drawable.desert2);
		loadGLTexture(gl,R.drawable.desert3);
		loadGLTexture(gl,R.drawable.desert4);
		loadGLTexture(gl,R.drawable.desert5);
		loadGLTexture(gl,R.drawable.lush1);
		loadGLTexture(gl,R.drawable.lush2);
		loadGLTexture(gl,R.drawable.lush3);
		loadGLTexture(gl,R.drawable.lush4);
		loadGLTexture(gl,R.drawable.lush5);
		loadGLTexture(gl,R.drawable.snow1);
		loadGLTexture(gl,R.drawable.snow2);
		loadGLTexture(gl,R.drawable.snow3);
		loadGLTexture(gl,R.drawable.snow4);
		loadGLTexture(gl,R.drawable.snow5);
		loadGLTexture(gl,R.drawable.mars1);
		loadGLTexture(gl,R.drawable.mars2);
		loadGLTexture(gl,R.drawable.mars3);
		loadGLTexture(gl,R.drawable.mars4);
		loadGLTexture(gl,R.drawable.mars5);
		loadGLTexture(gl,R.drawable.shell);
		loadGLTexture(gl,R.drawable.exp);
		loadGLTexture(gl,R.drawable.resume);
		loadGLTexture(gl,R.drawable.bar_left);
		loadGLTexture(gl,R.drawable.bar_right);
		loadGLTexture(gl,R.drawable.bar_bottom);
		loadGLTexture(gl,R.drawable.bar_top);
		loadGLTexture(gl,R.drawable.tank);
		loadGLTexture(gl,R.drawable.tankmask);
		loadGLTexture(gl,R.drawable.turretmuzzlemask);
		loadGLTexture(gl,R.drawable.turretmuzzle);
		loadGLTexture(gl,R.drawable.line);
		loadGLTexture(gl,R.drawable.down);
		loadGLTexture(gl,R.drawable.up);
		loadGLTexture(gl,R.drawable.left);
		loadGLTexture(gl,R.drawable.right);
		loadGLTexture(gl,R.drawable.dialog1);
		loadGLTexture(gl,R.drawable.button);
		loadGLTexture(gl,R.drawable.fire);
		loadGLTexture(gl,R.drawable.firepressed);
		loadGLTexture(gl,R.drawable.parachute);
		loadGLTexture(gl,R.drawable.horeshwheel);
		loadGLTexture(gl,R.drawable.powerhandle);
		loadGLTexture(gl,R.drawable.powerscale);
		loadGLTexture(gl,R.drawable.gridbg);
		loadGLTexture(gl,R.drawable.mbox);
		loadGLTexture(gl,R.drawable.mainbg);
		loadGLTexture(gl,R.drawable.weapon);
		loadGLTexture(gl,R.drawable.clear);
		loadGLTexture(gl,R.drawable.detoshield);
		loadGLTexture(gl,R.drawable.magnet);
		loadGLTexture(gl,R.drawable.buttonpressed);
		loadGLTexture(gl,R.drawable.button2);
		loadGLTexture(gl,R.drawable.button2pressed);
		loadGLTexture(gl,R.drawable.sounds);
		loadGLTexture(gl,R.drawable.music);
		loadGLTexture(gl,R.drawable.warning);
		loadGLTexture(gl,R.drawable.warning2);
		loadGLTexture(gl,R.drawable.gold);
		loadGLTexture(gl,R.drawable.silver);
		loadGLTexture(gl,R.drawable.bronze);
		loadGLTexture(gl,R.drawable.tracers);
		loadGLTexture(gl,R.drawable.xmas);
		loadGLTexture(gl,R.drawable.gg);
		loadGLTexture(gl,R.drawable.dust1);
		loadGLTexture(gl,R.drawable.dust2);
		loadGLTexture(gl,R.drawable.dust3);
		loadGLTexture(gl,R.drawable.dome);
		loadGLTexture(gl,R.drawable.shell_t);
		loadGLTexture(gl,R.drawable.chat);
		loadGLTexture(gl,R.drawable.chatbig);
		loadGLTexture(gl,R.drawable.chat2);
		loadGLTexture(gl,R.drawable.missile);
		loadGLTexture(gl,R.drawable.shield);
		loadGLTexture(gl,R.drawable.health);
		loadGLTexture(gl,R.drawable.armor);
		loadGLTexture(gl,R.drawable.mag);
		loadGLTexture(gl,R.drawable.kb);
		loadGLTexture(gl,R.drawable.circle);
		loadGLTexture(gl,R.drawable.tutorial1);
		loadGLTexture(gl,R.drawable.tutorial2);
		loadGLTexture(gl,R.drawable.tutorial3);
		

		// Only after every texture is in place does the UI count as loaded. Interrupting the game
		// loop thread wakes it if it is sleeping or waiting.
		UI.loaded = true;
		MainProgram.gameLoopThread.interrupt();
    }
   /**
    * Finds the smallest power of two not below num by counting up exponents: 100 gives 128, 128
    * stays 128, and any value of 1 or less gives 1.
    */
   public static int nextPowerOfTwo(int num) {
        int i=0;
        while (Math.pow(2,i)<num) i++;
        return (int)Math.pow(2,i);
    }
	public void moveCamera(float dx,float dy,float dz){
	}
    public void unloadGLTexture(GL11 gl, int resourceId) {
		int texture = ResourceIdToTexture(resourceId);
		// If the delete throws, the exception is dropped and the mapping is kept.
		if (texture>=0){
			int[] textureHandles = new int[]{texture};
			try{
   				gl.glDeleteTextures(1, textureHandles, 0);
    			rtt.remove(resourceId);
			}
			catch(Exception e){}
		}
	}
    public void loadGLTexture(GL11 gl, Bitmap bitmap, int resourceId, boolean recycle) {
		// The bitmap is copied into the top-left of a canvas padded to power-of-two sides. For
		// example, 100x60 goes into 128x64, so the image fills only 100/128 by 60/64 of texture
		// space.
		final Bitmap textureImage = Bitmap.createBitmap(nextPowerOfTwo(bitmap.getWidth()),nextPowerOfTwo(bitmap.getHeight()),bitmap.getConfig());
		new Canvas(textureImage).drawBitmap(bitmap,0f,0f,null);
		if (recycle) bitmap.recycle();
		// The slot index is the current map size, so the first load uses textures[0], the next
		// textures[1], and so on.
		int tex = rtt.size();
		gl.glGenTextures(1, textures, tex);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[tex]);
		rtt.put(resourceId,textures[tex]);

        // Nearest filtering applies when shrinking and linear when enlarging. Edges are clamped so
        // sampling at a border does not wrap to the opposite side.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
                GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
                GL10.GL_LINEAR  );

        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
                GL11.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
                GL11.GL_CLAMP_TO_EDGE);
		
		// The manual byte conversion allocates a full RGBA copy. If that runs out of memory, the
		// upload falls back to GLUtils.texImage2D on the bitmap directly.
		try{
			myTexImage2D(gl,textureImage);
		}
		catch(OutOfMemoryError e){
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, textureImage, 0);
		}
		textureImage.recycle();
    }
	public void loadGLTexture(GL11 gl, int resourceId) {
		final Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),resourceId);
		loadGLTexture(gl,bitmap,resourceId,true);
    }
	private void myTexImage2D(GL10 gl, Bitmap bitmap) {
		int[] pixels = extractPixels(bitmap);
		// Four bytes per pixel, so a 128x64 texture needs 32768 bytes.
		byte[] data = new byte[pixels.length * 4];
		int offset = 0, pixel;
		// ARGB ints to RGBA bytes
		for (int i = 0; i < pixels.length; i++) {
			// For example, 0x80FF0000 becomes the bytes FF 00 00 80, which glTexImage2D reads as
			// red at half alpha.
			pixel = pixels[i];
			data[offset++] = (byte) ((pixel >> 16) & 0xFF);
			data[offset++] = (byte) ((pixel >>  8) & 0xFF);
			data[offset++] = (byte) ((pixel)       & 0xFF);
			data[offset++] = (byte) ((pixel >> 24) & 0xFF);
		}
		ByteBuffer pixelBuffer = ByteBuffer.wrap(data);
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, bitmap.getWidth(), 
							bitmap.getHeight(), 0, GL10.GL_RGBA, 
							GL10.GL_UNSIGNED_BYTE, pixelBuffer);
	}
	private static int[] extractPixels(Bitmap src) {
        int x=0,y=0;

		int w = src.getWidth();
		int h = src.getHeight();
		int[] pixels = new int[w * h];
		// Reads the whole bitmap with a stride equal to its width, so rows are packed with no
		// gaps.
		src.getPixels(pixels, 0, w, x, y, w, h);
		
		return pixels;
	}
	/**
	 * Divides x by the aspect ratio to bring it to -1..1, then maps -1..1 to 0..size. With w=800
	 * and h=480, (0,0) gives (400,240). A larger y gives a larger pixel row, matching glScissor,
	 * which counts rows from the bottom.
	 */
	public static int[] glCoordsToWindowCoords(float[] glCoords){
		int w = MainProgram.glSurfaceView.getWidth();
		int h = MainProgram.glSurfaceView.getHeight();
		float asp = MainProgram.glSurfaceView.getAspectRatio();
		return new int[]{
			(int)(((glCoords[0]/asp+1)/2)*w),
			(int)(((glCoords[1]+1)/2)*h)
		};
	}
	/**
	 * Same mapping as the array form, with x and y passed separately.
	 */
	public static int[] glCoordsToWindowCoords(float x, float y){
		int w = MainProgram.glSurfaceView.getWidth();
		int h = MainProgram.glSurfaceView.getHeight();
		float asp = MainProgram.glSurfaceView.getAspectRatio();
		return new int[]{
			(int)(((x/asp+1)/2)*w),
			(int)(((y+1)/2)*h)
		};
	}
	/**
	 * glPos is a centre and glDim holds half extents; the result is x, y, width, height in window
	 * pixels. With h=480, centre y 0 and half-height 0.5, the box runs from row 120 to row 360, a
	 * height of 240.
	 */
	public static int[] getScissorCoords(float[] glPos, float[] glDim) {
		int[] bottomLeft = glCoordsToWindowCoords( glPos[0] - glDim[0], glPos[1] - glDim[1]);
		int[] topRight = glCoordsToWindowCoords( glPos[0] + glDim[0], glPos[1] + glDim[1]);
		return new int[]{ bottomLeft[0], bottomLeft[1], topRight[0] - bottomLeft[0], topRight[1] - bottomLeft[1] };

	}
}
