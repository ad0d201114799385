/*
 * Draws an in-progress explosion as a textured quad centred on the blast circle, its size growing
 * with the explosion's progress. A static initializer sizes the texture coordinates from the
 * bitmap and fills direct float buffers once per class load. Draw then applies the shared pan and
 * zoom from FireStageListener, places the quad at the circle's centre in GL coordinates and scales
 * it by progress.
 */
package lorrilin.game.world;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import lorrilin.system.R;
import lorrilin.system.engine.MainProgram;
import lorrilin.system.opengl.Drawable;
import lorrilin.system.opengl.GLRenderer;

/**
 * Rendering of explosion gradual difference
 */
public class ExplosionRenderer implements Drawable {
	/**
	 * Graphics information
	 */
	private static float vertex[] = {
		-1,  -1, 0,
		-1,  1, 0,
		1,  -1, 0,
		1,  1, 0
	};
	private static float texture[] = { 
		//Mapping coordinates for the vertex: 
		0, 1, //top left (V1)
		0, 0, //bottom left (V2) 
		1, 1, //top right (V3) 
		1, 0 //bottom right (V4)
	}; 
	private static FloatBuffer vertexBuffer = null;
	private static FloatBuffer textureBuffer = null;
	
	static {
		// The bitmap is decoded only to read its size and is then recycled; the GL texture itself
		// comes from the renderer's resource lookup in Draw.
		Bitmap bmp = BitmapFactory.decodeResource(MainProgram.currentActivity.getResources(), R.drawable.exp);
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		bmp.recycle();
		// The far u and v edges become the fraction of the power-of-two size that the image fills,
		// e.g. width 100 gives 100 / 128 = 0.78125. Indices 4 and 6 are u of V3 and V4; indices 1
		// and 5 are v of V1 and V3.
		texture[4] = (float)w / (float)GLRenderer.nextPowerOfTwo(w);
		texture[6] = (float)w / (float)GLRenderer.nextPowerOfTwo(w);
		texture[1] = (float)h / (float)GLRenderer.nextPowerOfTwo(h);
		texture[5] = (float)h / (float)GLRenderer.nextPowerOfTwo(h);
		
		// GL reads client arrays from direct buffers in native byte order, at 4 bytes per float;
		// position(0) rewinds each buffer so drawing starts at its first value.
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertex.length * 4); 
		byteBuffer.order(ByteOrder.nativeOrder()); 
		vertexBuffer = byteBuffer.asFloatBuffer(); 
		vertexBuffer.put(vertex); 
		vertexBuffer.position(0); 
		byteBuffer = ByteBuffer.allocateDirect(texture.length * 4); 
		byteBuffer.order(ByteOrder.nativeOrder()); 
		textureBuffer = byteBuffer.asFloatBuffer(); 
		textureBuffer.put(texture); 
		textureBuffer.position(0); 
	}
	
	private Explosion explosion;
	
	/**
	 * Constructor 
	 * @param explosion The rendered explosion
	 */
	public ExplosionRenderer(Explosion explosion) {
		this.explosion = explosion;
	}
	
	@Override
	public boolean CheckBounds(float x, float y) {
		return false;
	}

	@Override
	public void Draw(GL11 gl) {
		// The outer push keeps pan and zoom from leaking into other drawables, and the inner push
		// isolates this explosion's translate and scale.
		gl.glPushMatrix();
		gl.glTranslatef(FireStageListener.MOVE_X, FireStageListener.MOVE_Y, 0.0f);
		gl.glScalef(FireStageListener.ZOOM_VALUE, FireStageListener.ZOOM_VALUE, 1.0f);
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, MainProgram.glSurfaceView.renderer.ResourceIdToTexture(R.drawable.exp)); 

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY); 		
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY); 
		 
		gl.glFrontFace(GL10.GL_CW);
		
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer); 
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
		
		float glCoords[] = World.WorldCoordsToGLCoords(explosion.area.GetPosition().PosX(), explosion.area.GetPosition().PosY());
		float glDims[] = World.getUnitDimensions();
		// The scale is progress in world units times the GL size of one unit, so the quad keeps
		// growing until Explosion.Progress caps progress at the circle's radius.
		float gw = glDims[0] * (float)explosion.progress, gh = glDims[1] * (float)explosion.progress;
		
		gl.glPushMatrix();
		gl.glTranslatef(glCoords[0], glCoords[1], -1.0f);
		gl.glScalef(gw, gh, 1.0f);
		
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertex.length / 3);
		
		gl.glPopMatrix(); 
				
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		
		gl.glPopMatrix();
	}
}
