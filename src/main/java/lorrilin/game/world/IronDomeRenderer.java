/*
 * Renders an iron dome tank as one textured quad that can be mirrored, or, once the tank has
 * debris, as a cloud of small brown squares. Draw checks for debris on every frame to pick between
 * the two paths. Both paths apply the shared pan and zoom from FireStageListener inside a pushed
 * matrix and reuse the inherited quad vertices. The dome has its own texture coordinates, sized
 * once in a static initializer from the bitmap's dimensions.
 */
package lorrilin.game.world;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import lorrilin.game.rules.Constants;
import lorrilin.system.R;
import lorrilin.system.engine.MainProgram;
import lorrilin.system.opengl.GLColor;
import lorrilin.system.opengl.GLEmptyQuad;
import lorrilin.system.opengl.GLRenderer;

/**
 * Rendering of iron dome tank
 */
public class IronDomeRenderer extends TankRenderer {
	/**
	 * Dome texture
	 */
	private static float domeTexture[] = {
		//Mapping coordinates for the vertex: 
		0, 1, //top left (V1)
		0, 0, //bottom left (V2) 
		1, 1, //top right (V3) 
		1, 0 //bottom right (V4)
	}; 
	private static FloatBuffer domeTextureBuffer = null;
	
	static {
		// Only the bitmap's size is needed: u at indices 4 and 6 and v at indices 1 and 5 become
		// the share of the power-of-two size that the image fills, e.g. 100 / 128.
		Bitmap bmp = BitmapFactory.decodeResource(MainProgram.currentActivity.getResources(), R.drawable.dome);
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		bmp.recycle();
		domeTexture[4] = (float)w / (float)GLRenderer.nextPowerOfTwo(w);
		domeTexture[6] = (float)w / (float)GLRenderer.nextPowerOfTwo(w);
		domeTexture[1] = (float)h / (float)GLRenderer.nextPowerOfTwo(h);
		domeTexture[5] = (float)h / (float)GLRenderer.nextPowerOfTwo(h);
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(domeTexture.length * 4); 
		byteBuffer.order(ByteOrder.nativeOrder()); 
		domeTextureBuffer = byteBuffer.asFloatBuffer(); 
		domeTextureBuffer.put(domeTexture); 
		domeTextureBuffer.position(0); 
	}
	
	public IronDomeRenderer(IronDomeTank t) {
		super(t);
	}
	
	@Override
	public void DrawDebris(GL11 gl) {
		TankDebris td = tank.GetDebris();
		LinkedList<TankDebris.Particle> lst = td.particles;
		
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		
		gl.glPushMatrix();
		gl.glTranslatef(FireStageListener.MOVE_X, FireStageListener.MOVE_Y, 0.0f);
		gl.glScalef(FireStageListener.ZOOM_VALUE, FireStageListener.ZOOM_VALUE, 1.0f);
		
		for(TankDebris.Particle p : lst) {
			// Binding texture 0 leaves each particle untextured so that only its colour shows;
			// each particle is a 0.01 square drawn at its world position.
			gl.glBindTexture(GL10.GL_TEXTURE_2D, 0); 		
			gl.glFrontFace(GL10.GL_CW);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, GLEmptyQuad.vertexBuffer); 
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, GLEmptyQuad.textureBuffer);
			
			float glCoords[] = World.WorldCoordsToGLCoords(p.pos.GetX(), p.pos.GetY()),
					glDims[] = new float[] {0.01f,0.01f};			
			
			gl.glPushMatrix();
			gl.glTranslatef(glCoords[0], glCoords[1] + glDims[1], -1.0f);
			gl.glScalef(glDims[0], glDims[1], 1.0f); 
			float tc[] = GLColor.BROWN.asFloatArray();
			
			gl.glColor4f(tc[0], tc[1], tc[2], tc[3]);
			
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertex.length / 3);
			
			// The colour is reset to white after each particle so that later textured draws aren't
			// tinted brown.
			gl.glColor4f(1,1,1,1);
			
			gl.glPopMatrix(); 
		}

		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		
		gl.glPopMatrix();
	}
	
	@Override
	public void Draw(GL11 gl) {
		if(tank.GetDebris() != null) {
			DrawDebris(gl);
		} else {
			DrawTank(gl);
		}		
	}
	
	@Override
	public void DrawTank(GL11 gl) {
		IronDomeTank.Direction dir = ((IronDomeTank)tank).GetDirection();
		
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		
		gl.glPushMatrix();
		
		gl.glTranslatef(FireStageListener.MOVE_X, FireStageListener.MOVE_Y, 0.0f);
		gl.glScalef(FireStageListener.ZOOM_VALUE, FireStageListener.ZOOM_VALUE, 1.0f);

		float unit[] = World.getUnitDimensions();
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, MainProgram.glSurfaceView.renderer.ResourceIdToTexture(R.drawable.dome)); 

		gl.glFrontFace(GL10.GL_CW);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer); 
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, domeTextureBuffer);
		
		// Both scale factors are the unit size times 7, and the x factor turns negative when the
		// dome faces LEFT, so the same texture is drawn mirrored.
		float glCoords[] = World.WorldCoordsToGLCoords(tank.GetPosition().PosX(), tank.GetPosition().PosY()),
				glDims[] = new float[] {(float)(unit[0]*2.0*3.5*(dir == IronDomeTank.Direction.LEFT ? -1 : 1)),(float)(unit[1]*2.0*3.5)};
		
		// The tank rests DOME_MASS_CENTER above the terrain (see VerifyHeight), so subtracting
		// that height brings the drawing back down to the ground; the translate then lifts the
		// quad by one scale height.
		glCoords[1] -= unit[1]*Constants.DOME_MASS_CENTER;
		
		gl.glPushMatrix();
		gl.glTranslatef(glCoords[0], glCoords[1] + glDims[1], -1.0f);
		gl.glScalef(glDims[0], glDims[1], 1.0f); 
		
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertex.length / 3);
		
		gl.glPopMatrix(); 
				
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		
		gl.glPopMatrix();
	}
	
}
