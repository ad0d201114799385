package lorrilin.game.world;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Collection;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

import lorrilin.game.physics.Position;
import lorrilin.game.physics.Rotation;
import lorrilin.game.player.Player;
import lorrilin.game.rules.Constants;
import lorrilin.game.weapons.Shell;
import lorrilin.system.R;
import lorrilin.system.engine.MainProgram;
import lorrilin.system.opengl.Drawable;
import lorrilin.system.opengl.GLEmptyQuad;
import lorrilin.system.opengl.GLImage;
import lorrilin.system.opengl.GLRenderer;

/**
 * Tracer trails build up in a shared offscreen texture that is never cleared between frames.
 * applyAlpha fades the trails, and storeBitmap/preserveBitmap carry them across a framebuffer
 * recreation.
 */
public class TracerRenderer implements Drawable
{
	private static float[] FBOvertex = new float[] 
	{
		-1.0f, -1.0f, 0.0f, // bottom left
		-1.0f, 1.0f, 0.0f, // top left
		1.0f, -1.0f, 0.0f, // bottom right
		1.0f, 1.0f, 0.0f, // top right
	};
	private static FloatBuffer FBOVertexBuffer = null;
	private static float[] FBOtexture = new float[] 
	{
		0.0f, 0.0f, // bottom left
		0.0f, 0.78125f, // top left
		0.625f, 0.0f, // bottom right
		0.625f, 0.78125f, // top right
	};
	private static FloatBuffer FBOtextureBuffer = null;
	
	// framebuffer stuff
	private GL11ExtensionPack gl11ep;
	/**
	 * Static, so every instance draws into the same texture. CreateFBO deletes the previous pair
	 * before making new ones.
	 */
	private static int[] fb = null; // frame buffer
	private static int[] renderTex = null; // render texture
	
	private int texW = GLRenderer.nextPowerOfTwo(MainProgram.glSurfaceView.getWidth());
	private int texH = GLRenderer.nextPowerOfTwo(MainProgram.glSurfaceView.getHeight());
	private IntBuffer texBuffer; // buffer holding the texture
	
	private Bitmap storedData = null;
	
	/**
	 * Unlike the terrain flag, the constructor never resets this. Setting it to false makes the
	 * next Draw recreate the texture and clear it to transparent.
	 */
	public static boolean FBOset = false;
	/**
	 * A one-shot flag: the readback happens after the blit, and the flag is then cleared.
	 */
	public static boolean storeBitmap = false;
	/**
	 * This stays set until a stored bitmap exists, and then restores that bitmap on the next
	 * FBORender.
	 */
	public static boolean preserveBitmap = false;
	public static boolean applyAlpha = false;
	
	public TracerRenderer()
	{	
		// only the screen sized part of the power of two render texture is sampled
		int w = MainProgram.glSurfaceView.getWidth();
		int h = MainProgram.glSurfaceView.getHeight();
		TracerRenderer.FBOtexture[4] = (float) w / (float) GLRenderer.nextPowerOfTwo(w);
		TracerRenderer.FBOtexture[6] = (float) w / (float) GLRenderer.nextPowerOfTwo(w);
		TracerRenderer.FBOtexture[3] = (float) h / (float) GLRenderer.nextPowerOfTwo(h);
		TracerRenderer.FBOtexture[7] = (float) h / (float) GLRenderer.nextPowerOfTwo(h);
		
		// for the framebuffer render
		ByteBuffer byteBufferFBO = ByteBuffer.allocateDirect(TracerRenderer.FBOvertex.length * 4);
		byteBufferFBO.order(ByteOrder.nativeOrder());
		TracerRenderer.FBOVertexBuffer = byteBufferFBO.asFloatBuffer();
		TracerRenderer.FBOVertexBuffer.put(TracerRenderer.FBOvertex);
		TracerRenderer.FBOVertexBuffer.position(0);
		byteBufferFBO = ByteBuffer.allocateDirect(TracerRenderer.FBOtexture.length * 4);
		byteBufferFBO.order(ByteOrder.nativeOrder());
		TracerRenderer.FBOtextureBuffer = byteBufferFBO.asFloatBuffer();
		TracerRenderer.FBOtextureBuffer.put(TracerRenderer.FBOtexture);
		TracerRenderer.FBOtextureBuffer.position(0);
		
		storedData=null;
	}
	
	@Override
	public void Draw(GL11 gl)
	{	
		if (!TracerRenderer.FBOset)
		{
			TracerRenderer.FBOset = true;
			CreateFBO(gl); // create the framebuffer object
		}
		
		FBORender(gl); // blit framebuffer object to the screen
		
		if (storeBitmap)
		{
			storeBitmap = false;
			storeBitmap(gl); // store fbo in a bitmap
		}
	}
	
	public void Draw(GL11 gl, Collection<Shell> shells)
	{	
		if (!TracerRenderer.FBOset)
		{
			TracerRenderer.FBOset = true;
			CreateFBO(gl); // create the framebuffer object
		}
		
		
		// The fade runs before new tracers are drawn, so the newest segments keep full strength.
		if (applyAlpha)
		{
			applyAlpha = false;
			applyAlpha(gl);
		}
		
		// draw into the framebuffer if we have shells to draw
		if (!shells.isEmpty())
		{
			FBORenderStart(gl); // start drawing shells on framebuffer object
			
			for(Shell s : shells) 
			{
				if(s.HasTracer()) DrawTracer(gl, s.GetOwner(), s.GetPosition(), s.GetRotation());
			}
			
			FBORenderEnd(gl); // stop drawing shells on framebuffer object
		}
		
		FBORender(gl); // blit framebuffer object to the screen
		
		if (storeBitmap)
		{
			storeBitmap = false;
			storeBitmap(gl); // store fbo in a bitmap
		}
	}
	
	@Override
	public boolean CheckBounds(float x, float y)
	{
		return false;
	}
	
	public void applyAlpha(GL11 gl)
	{
		FBORenderStart(gl);
		float asp = MainProgram.glSurfaceView.getAspectRatio();
		
		// The result is dst * 0.92 in every channel, alpha included. After 10 calls about 0.43 is
		// left. This only has an effect while GL_BLEND is enabled, which this method does not set.
		gl.glBlendFunc(GL10.GL_ZERO, GL10.GL_SRC_ALPHA);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0); // bind texture for current drawable called on the mainRenderer
		
		// draw mesh
		gl.glFrontFace(GL10.GL_CW);
		 
		// Point to our vertex buffer
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, GLEmptyQuad.vertexBuffer);
		
		// Point to our buffers
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, GLEmptyQuad.textureBuffer);
		
		gl.glPushMatrix(); // store current translate and scale
		gl.glTranslatef(0, 0, -1f); // draw at z = -1
		gl.glScalef(asp, 1, 1f);

		gl.glColor4f(0, 0, 0, 0.92f);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, GLEmptyQuad.vertices.length / 3); // draw the triangle strip
		gl.glColor4f(1, 1, 1, 1);
		gl.glPopMatrix(); // restore translation and scale
		
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		// This restores the standard alpha blend function, whatever was set before the call.
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		
		FBORenderEnd(gl);
	}
	
	private void DrawTracer(GL11 gl, Player owner, Position Pos, Rotation rotation)
	{
		// draw at position
		float[] glCoords = World.WorldCoordsToGLCoords(Pos.PosX(), Pos.PosY());
		        
		// tracer size in gl units
		float[] glDims = new float[] {0.009f, 0.01f};
	
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, MainProgram.glSurfaceView.renderer.ResourceIdToTexture(R.drawable.line)); // bind texture for current drawable called on the mainRenderer
		
		// draw mesh
		gl.glFrontFace(GL10.GL_CW);
		 
		// Point to our vertex buffer
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, GLEmptyQuad.vertexBuffer);
		
		// Point to our buffers
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, GLEmptyQuad.textureBuffer);
		
		gl.glPushMatrix(); // store current translate and scale
		gl.glTranslatef(glCoords[0], glCoords[1], -1f); // draw at z = -1
		// Scale is applied after the rotation in vertex order, so the quad's 0.009 by 0.01 size is
		// measured along the screen axes.
		gl.glScalef(glDims[0], glDims[1], 1f);

		float[] tc = owner.GetColor().asFloatArray();
		gl.glColor4f(tc[0], tc[1], tc[2], tc[3]);
        
        // Rotating about -z by (90 - angle) means an angle of 90 degrees leaves the quad
        // unrotated.
        gl.glRotatef(90f-(float) rotation.AsDegrees(), 0, 0, -1);
        
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, GLEmptyQuad.vertices.length / 3); // draw the triangle strip
		
		gl.glColor4f(1, 1, 1, 1);
		gl.glPopMatrix(); // restore translation and scale
	    				
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}
		
	private void FBORender(GL11 gl)
	{
		// loadBitmap runs before the blit, so the restored trails show in the same frame.
		// Afterwards storedData has already been recycled, which is why the reference is dropped
		// here.
		if(preserveBitmap && storedData!=null)
		{
			loadBitmap(gl);
			preserveBitmap = false;
			storedData = null;
		}
		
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
        gl.glBindTexture(GL10.GL_TEXTURE_2D, TracerRenderer.renderTex[0]);
        
		// draw mesh
		gl.glFrontFace(GL10.GL_CW);
		 
		// Point to our vertex buffer
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, TracerRenderer.FBOVertexBuffer);
		
		// Point to our buffers
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, TracerRenderer.FBOtextureBuffer);
		 
		// draw texture onto image
		gl.glPushMatrix();
		gl.glTranslatef( (start_x + end_x)/2, (end_y + start_y)/2, -1.0f ); // center quad to the world and put at depth -1.0f
		gl.glScalef(asp, 1.0f, 1.0f);
	    				
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, TracerRenderer.FBOvertex.length / 3);
		gl.glPopMatrix();
		
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glPopMatrix();
	}
	
	/**
	 * Deleting before regenerating keeps one framebuffer and one texture alive across recreations.
	 */
	private void CreateFBO(GL11 gl)
	{
		gl11ep = (GL11ExtensionPack) gl;
		
		// Generate one frame buffer.
		if(fb!=null) gl11ep.glDeleteFramebuffersOES(1, fb, 0); // delete the previous frame buffer if it was set
        fb = new int[1]; 
		 
        // Generate one texture object and bind it.
        if(renderTex!=null) gl.glDeleteTextures(1, renderTex, 0); // delete the previous texture if it was set
        renderTex = new int[1];
        
        gl11ep.glGenFramebuffersOES(1, fb, 0);
        gl.glGenTextures(1, renderTex, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, renderTex[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

        // clamp to edge, stops us from sampling neighbouring image chunks
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        
        // the texture size is rounded up to a power of two in each dimension
        texBuffer = ByteBuffer.allocateDirect(texW * texH * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, texW, texH, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, texBuffer);
        
        texBuffer.clear(); // reset the texture buffer
        
        // clear the framebuffer to transparent
        FBORenderStart(gl);
        // The clear color is left at transparent black for any later glClear.
        gl.glClearColor(0f, 0f, 0f, 0f); // clear color to transparent
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT); // clear the to clear color
        
        FBORenderEnd(gl);
	}
	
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
	
	/**
	 * Only the screen-sized block at the bottom-left is read, which is the same region FBORender
	 * samples.
	 */
	private void storeBitmap(GL11 gl11)
	{
		// read the framebuffer contents back into a bitmap
		FBORenderStart(gl11);
		
         MainProgram.glSurfaceView.getAspectRatio();
         int width = MainProgram.glSurfaceView.getWidth();
         int height = MainProgram.glSurfaceView.getHeight();
        
        int size = width*height;
        ByteBuffer buf = ByteBuffer.allocateDirect(size * 4);
        buf.order(ByteOrder.nativeOrder());
        gl11.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buf);

        int data[] = new int[size];
        buf.asIntBuffer().get(data);
        
        // read as ABGR, need to convert into ARGB (the rows are flipped vertically below)
        for(int i=0; i<size; i++)
        {
        	// The RGBA bytes read as a native int give 0xAABBGGRR on little-endian hardware. For
        	// example, opaque red bytes FF 00 00 FF become 0xFF0000FF, and the swap turns that
        	// into 0xFFFF0000. On big-endian hardware this mapping would not hold.
        	int pxl = data[i];
        	int A = (pxl >> 24) & 0xFF;
        	int B = (pxl >> 16) & 0xFF;
        	int G = (pxl >> 8) & 0xFF;
        	int R = (pxl) & 0xFF;
        	pxl = (A << 24) + (R << 16) + (G << 8) + B;
        	data[i] =  pxl;
        }    
        
        storedData = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The offset is the start of the last row and the stride is negative, so rows are written
        // in reverse. This flips GL's bottom-up rows into Bitmap's top-down order.
        storedData.setPixels(data, size-width, -width, 0, 0, width, height);
         
        FBORenderEnd(gl11);
	}
	
	/**
	 * The id -84 must match between loadGLTexture and GLImage so that the image draws the texture
	 * just registered. The bitmap is recycled afterwards, so storedData is unusable once this
	 * returns.
	 */
	private void loadBitmap(GL11 gl11)
	{
		// register texture into gl
		MainProgram.glSurfaceView.renderer.loadGLTexture(gl11, storedData, -84, false);
		
		// The image is drawn at the origin with the size (asp, 1), the same area the fade quad
		// covers.
		float asp = MainProgram.glSurfaceView.getAspectRatio();
		// Now draw the stored image
		GLImage img = new GLImage
		(
			this.storedData, 
			-84, 
			new float[] {0.0f,0.0f}, 
			new float[] {asp,1.0f}
		);
		
		FBORenderStart(gl11);
		img.Draw(gl11);
		FBORenderEnd(gl11);
		
		// dealloc bitmap
		this.storedData.recycle();
	}
}
