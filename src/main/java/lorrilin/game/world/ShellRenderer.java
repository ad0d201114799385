/*
 * Draws the shell sprite as a textured square centred on a Position. A static initializer builds
 * vertex and texture-coordinate buffers that all instances share. It reads the bitmap's size so
 * the texture coordinates reach only the image's part of the padded texture, so
 * MainProgram.currentActivity must be set before the class is first used. Draw and DrawTiny differ
 * only in texture and size. Each applies the FireStageListener pan and zoom, binds the texture,
 * places the square at World's GL coordinates, draws it and restores the matrix and client state.
 */
package lorrilin.game.world;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL11;

import lorrilin.game.physics.Position;
import lorrilin.system.R;
import lorrilin.system.engine.MainProgram;
import lorrilin.system.opengl.Drawable;
import lorrilin.system.opengl.GLRenderer;

public class ShellRenderer implements Drawable {

	private Position pos; 

	/**
	 * Four corners of a square from -1 to 1, ordered for a triangle strip, so a scale of s gives a
	 * square 2s wide.
	 */
	private static float vertex[] = {
			-1.0f, -1.0f, 0.0f,
			-1.0f, 1.0f, 0.0f,
			1.0f, -1.0f, 0.0f,
			1.0f, 1.0f, 0.0f,
	};

	/**
	 * Coordinate pairs in the same order as the vertices; the 1.0 entries at indices 1, 4, 5 and 6
	 * are replaced in the static block.
	 */
	private static float texture[] = {
			//Mapping coordinates for the vertex
			0.0f, 1.0f,
			0.0f, 0.0f,
			1.0f, 1.0f,
			1.0f, 0.0f
	};

	private static FloatBuffer vertexBuffer;
	private static FloatBuffer textureBuffer;

	static {
        Bitmap bitmap = BitmapFactory.decodeResource(MainProgram.currentActivity.getResources(),R.drawable.shell);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        bitmap.recycle();
        
        // Indices 4 and 6 are S for the two right-hand corners, and 1 and 5 are T for the two
        // bottom corners; if a 100-pixel width is padded to 128, the maximum S becomes 0.78125.
        texture[4] = w / (float) GLRenderer.nextPowerOfTwo(w);// Maximum texture coordinate (S)
        texture[6] = w / (float) GLRenderer.nextPowerOfTwo(w);// Maximum texture coordinate (S)
        texture[1] = h / (float) GLRenderer.nextPowerOfTwo(h); // Maximum texture coordinate (T)
        texture[5] = h / (float) GLRenderer.nextPowerOfTwo(h); // Maximum texture coordinate (T)

        // a float has 4 bytes so we allocate for each coordinate 4 bytes
        ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect(vertex.length * 4);
        // The direct buffer that GL reads must use native byte order.
        vertexByteBuffer.order(ByteOrder.nativeOrder());

        // allocates the memory from the byte buffer
        vertexBuffer = vertexByteBuffer.asFloatBuffer();

        // fill the vertexBuffer with the vertices
        vertexBuffer.put(vertex);

        // set the cursor position to the beginning of the buffer
        vertexBuffer.position(0);

        //we do the same as for the vertex with the texture
        ByteBuffer textureByteBuffer = ByteBuffer.allocateDirect(texture.length * 4);
        textureByteBuffer.order(ByteOrder.nativeOrder());
        textureBuffer = textureByteBuffer.asFloatBuffer();
        textureBuffer.put(texture);
        textureBuffer.position(0);
	}

	public ShellRenderer(Position pos) {
		this.pos = pos;
	}

	@Override
	public boolean CheckBounds(float x, float y) {
		// Always false, so no point is ever inside the shell.
		return false;
	}

	@Override
	public void Draw(GL11 gl) { 
		gl.glPushMatrix();
		// The outer matrix holds the stage pan and zoom, and the inner push below holds this
		// shell's own placement, so the two pops restore both.
		gl.glTranslatef(FireStageListener.MOVE_X, FireStageListener.MOVE_Y, 0);
		gl.glScalef(FireStageListener.ZOOM_VALUE, FireStageListener.ZOOM_VALUE, 1);
		gl.glBindTexture(GL11.GL_TEXTURE_2D, MainProgram.glSurfaceView.renderer.ResourceIdToTexture(R.drawable.shell));
		gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		gl.glFrontFace(GL11.GL_CW);

		gl.glVertexPointer(3, GL11.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, textureBuffer);
		float coords[] = World.WorldCoordsToGLCoords(pos.PosX(), pos.PosY());
		float unit[] = World.getUnitDimensions();
		// Six unit dimensions scale the 2-wide square to 12 units across; DrawTiny uses 2, giving
		// 4.
		float dims[] = {unit[0] * 6, unit[1] * 6};
		gl.glPushMatrix();
		gl.glTranslatef(coords[0], coords[1], -1.0f);
		gl.glScalef(dims[0], dims[1], 1);
		gl.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, vertex.length / 3);
		gl.glPopMatrix();
		gl.glDisableClientState(GL11.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		gl.glPopMatrix();
	}
	public void DrawTiny(GL11 gl) { 
		gl.glPushMatrix();
		gl.glTranslatef(FireStageListener.MOVE_X, FireStageListener.MOVE_Y, 0);
		gl.glScalef(FireStageListener.ZOOM_VALUE, FireStageListener.ZOOM_VALUE, 1);
		gl.glBindTexture(GL11.GL_TEXTURE_2D, MainProgram.glSurfaceView.renderer.ResourceIdToTexture(R.drawable.shell_t));
		gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		gl.glFrontFace(GL11.GL_CW);

		gl.glVertexPointer(3, GL11.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, textureBuffer);
		float coords[] = World.WorldCoordsToGLCoords(pos.PosX(), pos.PosY());
		float unit[] = World.getUnitDimensions();
		float dims[] = {unit[0] * 2, unit[1] * 2};
		gl.glPushMatrix();
		gl.glTranslatef(coords[0], coords[1], -1.0f);
		gl.glScalef(dims[0], dims[1], 1);
		gl.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, vertex.length / 3);
		gl.glPopMatrix();
		gl.glDisableClientState(GL11.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		gl.glPopMatrix();
	}
}
