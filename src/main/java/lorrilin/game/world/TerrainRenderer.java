package lorrilin.game.world;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

import lorrilin.game.rules.Constants;
import lorrilin.system.engine.MainProgram;
import lorrilin.system.opengl.Drawable;
import lorrilin.system.opengl.GLRenderer;

/**
 * Keeps the terrain in an offscreen render texture and draws that texture as one quad each frame.
 * Blocks are redrawn into it only when terrain.needsRerendering is set, and then only for the
 * columns listed in terrain.toUpdate.
 */
public class TerrainRenderer implements Drawable
{
	private Terrain terrain;
	private float[] vertex = new float[]
	{
		-1.0f, -1.0f, 0.0f, // bottom left
		-1.0f, 1.0f, 0.0f, // top left
		1.0f, -1.0f, 0.0f, // bottom right
		1.0f,1.0f, 0.0f, // top right
	};
	private FloatBuffer vertexBuffer = null;
	private float[] texture = new float[]
	{ 
		0.0f, 1.0f, // bottom left
		0.0f, 0.0f, // top left
		1.0f, 1.0f, // bottom right
		1.0f, 0.0f, // top right
	};
	private FloatBuffer textureBuffer = null;
	
	private static float[] FBOvertex = new float[] 
	{
		-1.0f, -1.0f, 0.0f, // bottom left
		-1.0f, 1.0f, 0.0f, // top left
		1.0f, -1.0f, 0.0f, // bottom right
		1.0f, 1.0f, 0.0f, // top right
	};
	private static FloatBuffer FBOVertexBuffer = null;
	/**
	 * Shared by all instances, and each constructor overwrites entries 3, 4, 6 and 7, so the
	 * latest screen size wins. The defaults fit an 800x640 screen on a 1024x1024 texture: 640/1024
	 * = 0.625 and 800/1024 = 0.78125.
	 */
	private static float[] FBOtexture = new float[] 
	{
		0.0f, 0.0f, // bottom left
		0.0f, 0.78125f, // top left
		0.625f, 0.0f, // bottom right
		0.625f, 0.78125f, // top right
	};
	private static FloatBuffer FBOtextureBuffer = null;
	/**
	 * The constructor resets this, so the next Draw creates a framebuffer and renders every column
	 * again.
	 */
	public static boolean FBOset = false;
	
	// framebuffer stuff
	private GL11ExtensionPack gl11ep;
	private static int[] fb = null; // frame buffer
	private static int[] renderTex = null; // render texture
	/**
	 * Field initializers run before the constructor body, so the surface view must already have
	 * its final size when this class is built.
	 */
	private int texW = GLRenderer.nextPowerOfTwo(MainProgram.glSurfaceView.getWidth());
	private int texH = GLRenderer.nextPowerOfTwo(MainProgram.glSurfaceView.getHeight());
	private IntBuffer texBuffer; // buffer holding the texture
	
	public TerrainRenderer(Terrain Terrain)
	{	
		terrain = Terrain;
		TerrainRenderer.FBOset = false;
		
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertex.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		vertexBuffer = byteBuffer.asFloatBuffer();
		vertexBuffer.put(vertex);
		vertexBuffer.position(0);

		// a float has 4 bytes so we allocate for each coordinate 4 bytes
		byteBuffer = ByteBuffer.allocateDirect(texture.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		textureBuffer = byteBuffer.asFloatBuffer();
		textureBuffer.put(texture);
		textureBuffer.position(0);
				
		// only the screen sized part of the power of two render texture is sampled
		int w = MainProgram.glSurfaceView.getWidth();
		int h = MainProgram.glSurfaceView.getHeight();
		// Indices 4 and 6 are the right edge u, and 3 and 7 the top edge v. A width of 800 padded
		// to 1024 gives u = 0.78125.
		TerrainRenderer.FBOtexture[4] = (float) w / (float) GLRenderer.nextPowerOfTwo(w);
		TerrainRenderer.FBOtexture[6] = (float) w / (float) GLRenderer.nextPowerOfTwo(w);
		TerrainRenderer.FBOtexture[3] = (float) h / (float) GLRenderer.nextPowerOfTwo(h);
		TerrainRenderer.FBOtexture[7] = (float) h / (float) GLRenderer.nextPowerOfTwo(h);
		
		// for the framebuffer render
		ByteBuffer byteBufferFBO = ByteBuffer.allocateDirect(TerrainRenderer.FBOvertex.length * 4);
		byteBufferFBO.order(ByteOrder.nativeOrder());
		TerrainRenderer.FBOVertexBuffer = byteBufferFBO.asFloatBuffer();
		TerrainRenderer.FBOVertexBuffer.put(TerrainRenderer.FBOvertex);
		TerrainRenderer.FBOVertexBuffer.position(0);
		byteBufferFBO = ByteBuffer.allocateDirect(TerrainRenderer.FBOtexture.length * 4);
		byteBufferFBO.order(ByteOrder.nativeOrder());
		TerrainRenderer.FBOtextureBuffer = byteBufferFBO.asFloatBuffer();
		TerrainRenderer.FBOtextureBuffer.put(TerrainRenderer.FBOtexture);
		TerrainRenderer.FBOtextureBuffer.position(0);
	}
	
	public void Draw(GL11 gl)
	{	
		if (!TerrainRenderer.FBOset)
		{
			TerrainRenderer.FBOset = true;
			// Marks columns 0 to 479 to be drawn from row 0, matching the 480 columns that
			// SoftwareRender assumes.
			for(int i = 0; i < Constants.TERRAIN_SIZE; i++) terrain.toUpdate.put(i, 0); // force the full landscape to render entirely
			CreateFBO(gl); // create the framebuffer object
			terrain.needsRerendering = true; // force terrain software render
		}
		
		// Order matters: the framebuffer must be unbound again before the blit, or the texture
		// would be drawn into itself.
		if (terrain.needsRerendering)
		{
			terrain.needsRerendering = false;
			FBORenderStart(gl); // start drawing landscape on framebuffer object
			SoftwareRender(gl); // software render landscape onto framebuffer object 
			FBORenderEnd(gl); // stop drawing landscape on framebuffer object
			FBORender(gl); // blit framebuffer object to the screen
		}
		else FBORender(gl); // blit framebuffer object to the screen
	}
	
	public boolean CheckBounds(float x, float y)
	{
		return false;
	}
	
	public void SoftwareRender(GL11 gl)
	{ 
		// blending stays disabled while the blocks are drawn into the framebuffer object
		gl.glDisable(GL11.GL_BLEND);
		
		gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		    		
		float numRows = 300.0f; // maximum height of the world in "block units"
		float numCols = 480.0f; // maximum width of the world in "block units"
		
		float start_x = World.WorldCoordsToGLCoords(0, 0)[0]; // start x for drawing
		float start_y = World.WorldCoordsToGLCoords(0, 0)[1]; // start y for drawing
		float end_x = World.WorldCoordsToGLCoords(Constants.TERRAIN_SIZE, 0)[0]; // end x for drawing
		float end_y = World.WorldCoordsToGLCoords(0, Constants.TERRAIN_TOP)[1]; // end y for drawing
		// The span from world x 0 to 480 is split into 480 equal columns, and y 0 to 300 into 300
		// rows.
		float adv_x = (end_x-start_x) / numCols; // block advance in x direction
		float adv_y = (end_y-start_y) / numRows; // blockadvance in y direction
		
		// The key is a column index and the value is the first row to redraw. Rows below that row
		// keep what the texture already holds.
		for (Map.Entry<Integer, Integer> entry : terrain.toUpdate.entrySet())
		{
			Integer col_idx = entry.getKey(); // retrieve the column number to (re)render
			Integer col_from = entry.getValue(); // retrieve the y value at which we should start rendering
			ArrayList<Integer> col = terrain.data.get(col_idx);
			
			if(col != null) // the column may be missing
			{
				for (int j=col_from; j < col.size(); j++)
				{
					Integer resourceId = null;
					
					if(j < col.size()) 
						resourceId = col.get(j); 
					
					// draw pixel only if there is a value in the array list
					int texture = 0; 
					if(resourceId == null) texture = 0;
					else texture = MainProgram.glSurfaceView.renderer.ResourceIdToTexture(resourceId); // resource to texture mapping
					
					// draw texture
					gl.glBindTexture(GL10.GL_TEXTURE_2D, texture); // bind texture for current drawable called on the mainRenderer
					
					// draw mesh
					gl.glFrontFace(GL10.GL_CW);
					 
					// Point to our vertex buffer
					gl.glVertexPointer(3, GL10.GL_FLOAT, 0, this.vertexBuffer);
					
					// Point to our buffers
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, this.textureBuffer);
					    
					// Draw the vertices as triangle strip
					gl.glPushMatrix(); // store current translate and scale
					// This is the block centre, start + (index + 0.5) * advance. The quad spans
					// -1..1, so scaling by half an advance fills exactly one block.
					gl.glTranslatef(adv_x/2 + start_x + (col_idx*adv_x), adv_y/2 + start_y + (j*adv_y), -1f); // draw at z = -1
					gl.glScalef(adv_x/2, adv_y/2, 1f);
					// Blending is off, so this transparent black overwrites the texel. That erases
					// empty cells rather than leaving the old block visible.
					if(texture == 0) gl.glColor4f(0, 0, 0, 0); // if no texture is set we encountered a block that wasn't filled by terrain generation
					gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, this.vertex.length / 3);
					gl.glColor4f(1, 1, 1, 1);
					gl.glPopMatrix(); // restore translation and scale
				}
				
				// fill the rest of the column up to the world height with one transparent block,
				// centered between the top of the column and the world height
				gl.glBindTexture(GL10.GL_TEXTURE_2D, 0); // bind texture for current drawable called on the mainRenderer
				 
				// draw mesh
				gl.glFrontFace(GL10.GL_CW);
				 
				// Point to our vertex buffer
				gl.glVertexPointer(3, GL10.GL_FLOAT, 0, this.vertexBuffer);
				
				// Point to our buffers
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, this.textureBuffer);
				  
				// Draw the vertices as triangle strip
				gl.glPushMatrix(); // store current translate and scale
				// With col.size() = 100, the centre is at row 200.5 and the half height is 201
				// half blocks, so the quad covers rows 100 to 301. This clears any blocks that
				// were removed above the column top.
				gl.glTranslatef(adv_x/2 + start_x + (col_idx*adv_x), adv_y/2 + start_y + ((col.size() + numRows)/2)*adv_y, -1f); // draw at z = -1
				gl.glScalef(adv_x/2, (adv_y/2) * (numRows - col.size() + 1), 1f); // stretch over the remaining rows

				gl.glColor4f(0, 0, 0, 0);
				gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, this.vertex.length / 3); // draw the triangle strip
				gl.glColor4f(1, 1, 1, 1);
				gl.glPopMatrix(); // restore translation and scale
			}
		}
		
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		
		// blending was disabled at the beginning of this function, enable it again
		gl.glEnable(GL11.GL_BLEND);
				
		// Cleared so the next rerender only touches columns marked after this point.
		terrain.toUpdate.clear();
	}
	
	/**
	 * The outer push applies the camera and the inner one places the quad. Both pushes must stay
	 * balanced with their pops.
	 */
	private void FBORender(GL11 gl)
	{
		gl.glPushMatrix();
		gl.glTranslatef(FireStageListener.MOVE_X, FireStageListener.MOVE_Y, 0); // camera translation
		gl.glScalef(FireStageListener.ZOOM_VALUE, FireStageListener.ZOOM_VALUE, 1f); // camera scaling 
		
		float start_x = World.WorldCoordsToGLCoords(0, 0)[0]; // start x for drawing
		float start_y = World.WorldCoordsToGLCoords(0, 0)[1]; // start y for drawing
		float end_x = World.WorldCoordsToGLCoords(Constants.TERRAIN_SIZE, 0)[0]; // end x for drawing
		float end_y = World.WorldCoordsToGLCoords(0, Constants.TERRAIN_TOP)[1]; // end y for drawing
				
		// desired aspect ratio
        float asp = MainProgram.glSurfaceView.getAspectRatio();
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		
		// bind the render texture
        gl.glBindTexture(GL10.GL_TEXTURE_2D, renderTex[0]);
        
		// draw mesh
		gl.glFrontFace(GL10.GL_CW);
		 
		// Point to our vertex buffer
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, TerrainRenderer.FBOVertexBuffer);
		
		// Point to our buffers
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, TerrainRenderer.FBOtextureBuffer);
		 
		// draw texture onto image
		gl.glPushMatrix();
		// The unit quad is scaled to 2*asp by 2 GL units and centred on the world.
		gl.glTranslatef( (start_x + end_x)/2, (end_y + start_y)/2, -1.0f ); // center quad to the world and put at depth -1.0f
		gl.glScalef(asp, 1.0f, 1.0f);
	    				
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, this.vertex.length / 3);
		gl.glPopMatrix();
		
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glPopMatrix();
	}
	
	/**
	 * Each call deletes the previous framebuffer and texture, as TracerRenderer does, before
	 * generating new ones.
	 * allocateDirect zero-fills the buffer, so the texture starts fully transparent.
	 */
	private void CreateFBO(GL11 gl)
	{
		gl11ep = (GL11ExtensionPack) gl;
		
		// Generate one frame buffer.
		if(fb!=null) gl11ep.glDeleteFramebuffersOES(1, fb, 0); // delete the previous frame buffer if it was set
        fb = new int[1];
        if(renderTex!=null) gl.glDeleteTextures(1, renderTex, 0); // delete the previous texture if it was set
        renderTex = new int[1];
        gl11ep.glGenFramebuffersOES(1, fb, 0);
        
        // Generate one texture object and bind it.
        gl.glGenTextures(1, renderTex, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, renderTex[0]);
        // A non-mipmap min filter is used because only level 0 is ever uploaded.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

        // clamp to edge, stops us from sampling neighbouring image chunks
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        
        // the texture size is rounded up to a power of two in each dimension
        texBuffer = ByteBuffer.allocateDirect(texW * texH * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL11.GL_RGBA, texW, texH, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, texBuffer);
	}
	
	/**
	 * The texture is attached again on every bind, so FBORenderEnd must follow before anything is
	 * drawn to the screen.
	 */
	private void FBORenderStart(GL11 gl)
	{   
		gl11ep.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, fb[0]);
		gl11ep.glFramebufferTexture2DOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, GL11ExtensionPack.GL_COLOR_ATTACHMENT0_OES,	GL11.GL_TEXTURE_2D, renderTex[0], 0);
	}
	
	private void FBORenderEnd(GL11 gl)
	{
        // Restore the default Framebuffer.
        gl11ep.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, 0);
	}
}
