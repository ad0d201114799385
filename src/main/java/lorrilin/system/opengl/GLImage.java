/*
 * Draws a textured quad centered at glPos with half-extents glDim and tests whether a point lies
 * inside that rectangle. Construction works out how much of a power-of-two texture the image
 * fills, bakes that into the texture coordinates, and packs vertices and texture coordinates into
 * direct buffers that Draw hands to GL. Draw looks up the texture by resource id, then draws
 * either one quad or, for images built with a tile ratio, a row or column of tiles under a scissor
 * clip.
 */
package lorrilin.system.opengl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL11;

import lorrilin.system.engine.MainProgram;
import lorrilin.system.engine.UI;

public class GLImage implements Drawable
{
    private int             resourceId;
    private float[]         glPos;
    private float[]         glDim;
    private GLColor         maskColor;
    private float           rotation;
    
    /**
     * True only after the constructor that takes a ratio; xyRatio is then the width-to-height
     * ratio of one tile.
     */
    private boolean         repeat;
    private float           xyRatio;
    
    /**
     * Square from -1 to 1 in triangle-strip order, so after scaling by glDim each half-extent
     * equals glDim, the same rectangle CheckBounds tests.
     */
    private float[] vertices = new float[] {
            -1.0f, -1.0f, 0.0f,
            -1.0f,  1.0f, 0.0f,
             1.0f, -1.0f, 0.0f,
             1.0f,  1.0f, 0.0f
    };
    
    /**
     * Entries follow the vertex order with v flipped, so the bottom-left vertex samples v=1;
     * entries 4 and 6 (right edge u) and 1 and 5 (bottom edge v) are rescaled per bitmap.
     */
    private float[] texture = new float[] {
           0.0f, 1.0f,
           0.0f, 0.0f,
           1.0f, 1.0f,
           1.0f, 0.0f
    };
    
    private FloatBuffer vertexBuffer;
    private FloatBuffer textureBuffer;
    
    public GLImage(int resourceId, float[] gl_pos, float[] gl_dim) {
    	
        repeat = false;
        
        this.Constructor(resourceId, gl_pos, gl_dim);     
    }
    
    public GLImage(int resourceId, float[] gl_pos, float[] gl_dim, float x_y_ratio)
    {
        repeat = true;
        xyRatio = x_y_ratio;
        
        this.Constructor(resourceId, gl_pos, gl_dim);
    }
    
    /**
     * Takes its size from an already decoded bitmap; repeat keeps its default false, so Draw uses
     * the single-quad path, and resourceId is used only for the texture lookup.
     */
    public GLImage(Bitmap bmp, int resourceId, float[] gl_pos, float[] gl_dim){

        this.rotation = 0.0f;
        this.maskColor = null;

        int w = bmp.getWidth();
        int h = bmp.getHeight();

        this.texture[4] = ((float)w/(float)GLRenderer.nextPowerOfTwo(w));
        this.texture[6] = ((float)w/(float)GLRenderer.nextPowerOfTwo(w));
        this.texture[1] = ((float)h/(float)GLRenderer.nextPowerOfTwo(h));
        this.texture[5] = ((float)h/(float)GLRenderer.nextPowerOfTwo(h));

        this.resourceId = resourceId;
        // The arrays are stored as given, not copied, so later changes the caller makes to them
        // move or resize the image.
        this.glDim = gl_dim;
        this.glPos = gl_pos;

        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        vertexBuffer = byteBuffer.asFloatBuffer();
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);

        byteBuffer = ByteBuffer.allocateDirect(texture.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        textureBuffer = byteBuffer.asFloatBuffer();
        textureBuffer.put(texture);
        textureBuffer.position(0);
    }
    
    /**
     * Shared setup for the two resource constructors; a resourceId of zero or less skips decoding
     * and leaves texture coordinates at the full 0..1 range.
     */
    public void Constructor(int resourceId, float[] gl_pos, float[] gl_dim)
    {
        Bitmap bitmap = null;
    	
        this.rotation = 0.0f;
        this.maskColor = null;
        
        this.resourceId = resourceId;
        
        if (resourceId > 0) {
            // The bitmap is decoded only to read its width and height and is recycled right away.
            bitmap = BitmapFactory.decodeResource(MainProgram.currentActivity.getResources(), resourceId);
        }
        
        if (bitmap != null) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            bitmap.recycle();
        
            // Each value is the bitmap size divided by GLRenderer.nextPowerOfTwo of that size, the
            // share of the padded texture the image covers along that axis.
            this.texture[4] = ((float)w/(float)GLRenderer.nextPowerOfTwo(w));
            this.texture[6] = ((float)w/(float)GLRenderer.nextPowerOfTwo(w));
            this.texture[1] = ((float)h/(float)GLRenderer.nextPowerOfTwo(h));
            this.texture[5] = ((float)h/(float)GLRenderer.nextPowerOfTwo(h));
        }
        
        this.glDim = gl_dim;
        this.glPos = gl_pos;
        
        // glVertexPointer and glTexCoordPointer in Draw read from these native-order direct
        // buffers; 4 bytes per float, and position(0) rewinds after put so GL starts at the first
        // value.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        vertexBuffer = byteBuffer.asFloatBuffer();
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);
        
        byteBuffer = ByteBuffer.allocateDirect(texture.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        textureBuffer = byteBuffer.asFloatBuffer();
        textureBuffer.put(texture);
        textureBuffer.position(0);
    }
    
    public void setMaskColor(GLColor c) {
        this.maskColor = c;
        UI.needRendering = true;
    }
    
    /**
     * Getters return copies, and the setters below copy the first two entries of their argument.
     */
    public float[] getGLPos() {
        return new float[]{ this.glPos[0], this.glPos[1] };
    }
    
    public float[] getGLDim() {
        return new float[]{ this.glDim[0], this.glDim[1] };
    }
    
    public GLColor getMaskColor() {
        return this.maskColor;
    }
    
    public int getResourceId() {
        return this.resourceId;
    }
    
    public void setGLCoords(float[] coords) {
        this.glPos = new float[]{ coords[0], coords[1] };
        UI.needRendering = true;
    }
    
    public void setGLDims(float[] dims) {
        this.glDim = new float[]{ dims[0], dims[1] };
        UI.needRendering = true;
    }
    
    public void setRotation(float rot) {
        this.rotation = rot;
        UI.needRendering = true;
    }
    
    public float getRotation() {
        return this.rotation;
    }
    
    public void Draw(GL11 gl)
    {	
    	if (repeat){
    		DrawRepeat(gl);
    	}else{
    		gl.glBindTexture(GL11.GL_TEXTURE_2D, MainProgram.glSurfaceView.renderer.ResourceIdToTexture(this.resourceId));
    		gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
    		gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
    		gl.glFrontFace(GL11.GL_CW);
    		
    		gl.glVertexPointer(3, GL11.GL_FLOAT, 0, vertexBuffer);
    		gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, textureBuffer);
    
    		// Transforms act on vertices in reverse order: rotate about the origin, scale by
    		// glDim, then move to glPos at depth -1; rotating about (0,0,-1) turns a positive
    		// angle clockwise as seen from +z.
    		gl.glPushMatrix();
    		gl.glTranslatef(this.glPos[0], this.glPos[1], -1.0f);
    		gl.glScalef(this.glDim[0], this.glDim[1], 1.0f);
    		gl.glRotatef(this.rotation, 0.0f, 0.0f, -1.0f);
    		if (this.maskColor != null)
    			this.maskColor.apply(gl);

    		gl.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, vertices.length / 3);
    		
    		// Resetting to white keeps this mask from tinting later draws.
    		if (this.maskColor != null)
    			this.maskColor.restore(gl);

    		gl.glPopMatrix();

    		gl.glDisableClientState(GL11.GL_VERTEX_ARRAY);
    		gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
    	}
    }
    
    // Tiles the image along its longer axis, clipped to the image bounds
    public void DrawRepeat(GL11 gl)
    {
        // X compares the image's width-to-height ratio with one tile's; above 1 tiles run left to
        // right, otherwise bottom to top.
        float cur_xyratio = this.glDim[0]/this.glDim[1];
        float X = cur_xyratio/xyRatio;
        
        gl.glEnable(GL11.GL_SCISSOR_TEST);
        // The four ints are passed as glScissor's x, y, width and height, clipping tiles that
        // overhang the rectangle.
        int[] scissorCoords = GLRenderer.getScissorCoords(this.glPos, this.glDim);
        gl.glScissor(scissorCoords[0], scissorCoords[1], scissorCoords[2], scissorCoords[3]);
        
        int texId = MainProgram.glSurfaceView.renderer.ResourceIdToTexture(this.resourceId);
        if (X > 1)
        {
            // Running to X+1 covers a partial last tile. Example: glDim (3.5, 1) and xyRatio 1
            // give X 3.5 and i 0..4; each tile has half-width 1 and center glPos.x - 3.5 + (2i+1),
            // so the first tile starts at the left edge, the fourth is cut at the right edge, and
            // the fifth is fully clipped.
            for (int i=0; i<X+1; i++)
            {
                gl.glBindTexture(GL11.GL_TEXTURE_2D, texId);
                gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
                gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
                gl.glFrontFace(GL11.GL_CW);
                
                gl.glVertexPointer(3, GL11.GL_FLOAT, 0, vertexBuffer);
                gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, textureBuffer);
        
                gl.glPushMatrix();
                gl.glTranslatef(this.glPos[0] - this.glDim[0] + this.glDim[1]*(xyRatio)*(2*i+1), this.glPos[1], -1.0f);
                gl.glScalef(this.glDim[1]*xyRatio, this.glDim[1], 1.0f);
                gl.glRotatef(this.rotation, 0.0f, 0.0f, -1.0f);
                if (this.maskColor != null)
                    this.maskColor.apply(gl);
    
                gl.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, vertices.length / 3);
            
                if (this.maskColor != null)
                    this.maskColor.restore(gl);
                
                gl.glPopMatrix();
    
                gl.glDisableClientState(GL11.GL_VERTEX_ARRAY);
                gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);        
            }
        }else{
            // Same tiling vertically, with tile half-height glDim[0]/xyRatio starting at the
            // bottom edge; X of exactly 1 lands here and draws two tiles, the second wholly
            // clipped.
            for (int i=0; i<(1/X)+1; i++)
            {
                gl.glBindTexture(GL11.GL_TEXTURE_2D, texId);
                gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
                gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
                gl.glFrontFace(GL11.GL_CW);
                
                gl.glVertexPointer(3, GL11.GL_FLOAT, 0, vertexBuffer);
                gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, textureBuffer);
        
                gl.glPushMatrix();
                gl.glTranslatef(this.glPos[0], this.glPos[1] - this.glDim[1] + this.glDim[0]*(1/xyRatio)*(2*i+1), -1.0f);
                gl.glScalef(this.glDim[0], this.glDim[0]/xyRatio, 1.0f);
                gl.glRotatef(this.rotation, 0.0f, 0.0f, -1.0f);
                if (this.maskColor != null)
                    this.maskColor.apply(gl);
    
                gl.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, vertices.length / 3);
            
                if (this.maskColor != null)
                    this.maskColor.restore(gl);
                
                gl.glPopMatrix();
    
                gl.glDisableClientState(GL11.GL_VERTEX_ARRAY);
                gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);        
            }
        }
        
        // Turned off so later draws are not clipped to this image.
        gl.glDisable(GL11.GL_SCISSOR_TEST);
    }
    
    /**
     * Edges count as inside, and Math.abs keeps a negative glDim usable; e.g. glPos (0,0), glDim
     * (-2,1): x=2 is inside, x=2.1 is not.
     */
    public boolean CheckBounds(float x, float y)
    {
        boolean inside = true;
        if ((x > this.glPos[0] + Math.abs(this.glDim[0])) || (x < this.glPos[0] - Math.abs(this.glDim[0])))
        {
            inside = false;
        }else if ((y > this.glPos[1] + Math.abs(this.glDim[1])) || (y < this.glPos[1] - Math.abs(this.glDim[1]))){
            inside = false;
        }
        
        return inside;
    }
}
