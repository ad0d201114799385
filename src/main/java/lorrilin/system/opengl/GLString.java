/*
 * Draws a line of text as one textured quad per character, taking glyphs from a font texture laid
 * out as a 16x16 grid indexed by each character's Latin-1 byte. Construct builds the per-character
 * vertex and texture-coordinate arrays and their direct buffers for a given capacity. SetString
 * swaps the text, doubling capacity through expand when the text outgrows it, and rebuilds the
 * texture coordinates. Draw shares the instance lock with SetString; it optionally fills a
 * background quad behind the text, then draws each character at glPos plus a multiple of charWidth
 * at depth -1, applying any per-index colour checkpoints.
 */
package lorrilin.system.opengl;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import lorrilin.system.engine.MainProgram;
import lorrilin.system.engine.UI;

public class GLString implements Drawable {

    /**
     * Characters are square, so an n-character string is n*charHeight wide. An empty string still
     * gets width charHeight, so charWidth comes out as charHeight rather than zero; capacity
     * equals the string length.
     */
    public GLString (int resourceId, String ascii, float[] glPos, float charHeight) {
        if( ascii.length() == 0 ){
            Construct(resourceId, ascii, glPos, new float[]{
                charHeight,
                charHeight
            },ascii.length());
        }
        else{
            Construct(resourceId, ascii, glPos, new float[]{
                ascii.length()*charHeight,
                charHeight
            },ascii.length());
        }
    }
    /**
     * Same sizing, but the capacity is given explicitly, so later SetString calls up to that
     * length need no expand.
     */
    public GLString (int resourceId, String ascii, float[] glPos, float charHeight, int capacity) {
        if( ascii.length() == 0 ){
            Construct(resourceId, ascii, glPos, new float[]{
                charHeight,
                charHeight
            },capacity);
        }
        else{
            Construct(resourceId, ascii, glPos, new float[]{
                ascii.length()*charHeight,
                charHeight
            },capacity);
        }
    }
    private GLColor foregroundColor = null;
    /**
     * Removes any colour stored at idx, then stores the new one; passing null only clears the
     * checkpoint. Draw applies this colour just before drawing the character at that index.
     */
    public void setColorChangeAt(int idx,GLColor color) {
        if(colorCheckpoints.containsKey(idx)) colorCheckpoints.remove(idx);
        if(color!=null) colorCheckpoints.put(idx,color);
    }
    /**
     * Keyed by character index. Construct does not touch it, so checkpoints survive expand.
     */
    private TreeMap<Integer,GLColor> colorCheckpoints = new TreeMap<Integer,GLColor>();
    /**
     * glPos is taken as the text's centre, so x is moved left by half the width. boundedWidth
     * stops SetString from recomputing the width from the new length.
     */
    public GLString (int resourceId, String ascii, float[] glPos, float[] glDim) {
        boundedWidth = true;
        Construct(
            resourceId,ascii,
            new float[]{glPos[0] - glDim[0] / 2, glPos[1]},
            glDim,
            ascii.length()
        );
    }
    private String ascii;
    private float[] vertices;
    private float[] texture;
    private FloatBuffer vertexBuffer;
    private FloatBuffer textureBuffer;
    private float[] glPos;
    private float[] glDim;
    private float[] color = null;
    private int resourceId;
    private boolean boundedWidth = false;
    private int capacity;
    private float charWidth;
    private void Construct(int resourceId, String ascii, float[] glPos, float[] glDim, int capacity) {
        this.resourceId = resourceId;
        // A capacity of 0 becomes 1, so the buffers are never empty.
        if(capacity==0) capacity = 1;
        this.ascii = ascii;
        // charWidth is the width divided by the character count, with 1 used for an empty string.
        this.charWidth = glDim[0] / ((this.ascii.length()==0)?1:this.ascii.length());
        this.color = null;
        this.capacity = capacity;
        // Each character owns four vertices of three floats and four texture coordinates of two
        // floats.
        vertices = new float[12*capacity];
        texture = new float[8*capacity];
        ByteBuffer byteBuffer;
        // One byte per character, as the font has one glyph per Latin-1 code.
        byte codes[] = ascii.getBytes(StandardCharsets.ISO_8859_1);
        final float unit = 1.0f/16;
        this.glDim = new float[]{glDim[0],glDim[1]};
        this.glPos = new float[]{glPos[0],glPos[1]};
        // font texture is a 16x16 grid of glyphs
        for(int i=0;i<ascii.length() * 8;i+=8){
            // The column is code mod 16 and the row is code div 16, each scaled by 1/16. For
            // example, 'A' (65) gives column 1, row 4, so x = 0.0625 and y = 0.25.
            float x = (float)(((int)codes[i / 8]) & 0xFF)%16 * unit;
            float y = ((((int)codes[i / 8]) & 0xFF)/16) * unit;
            // The first vertex, at the quad's bottom-left, takes the cell's lower edge y+unit,
            // because texture rows run downward from the bitmap's top. This keeps glyphs upright.
            texture[i+0] = x;
            texture[i+1] = y+unit;
            texture[i+2] = x;
            texture[i+3] = y;
            texture[i+4] = x+unit;
            texture[i+5] = y+unit;
            texture[i+6] = x+unit;
            texture[i+7] = y;
        }
        // Every slot gets the same quad from -1 to 1 on x and y, in strip order bottom-left,
        // top-left, bottom-right, top-right. Draw's translate and scale supply position and size.
        for(int i=0;i<capacity*12;i+=12){
            vertices[i+0] = -1;
            vertices[i+1] = -1;
            vertices[i+2] = 0;
            vertices[i+3] = -1;
            vertices[i+4] = 1;
            vertices[i+5] = 0;
            vertices[i+6] = 1;
            vertices[i+7] = -1;
            vertices[i+8] = 0;
            vertices[i+9] = 1;
            vertices[i+10] = 1;
            vertices[i+11] = 0;
        }
        // GL reads these arrays through pointers, so the data goes into direct buffers in native
        // byte order, rewound to position 0.
        byteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        vertexBuffer = byteBuffer.asFloatBuffer();
        vertexBuffer.put(vertices);

        ((Buffer) vertexBuffer).position(0);
        byteBuffer = ByteBuffer.allocateDirect(texture.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
 
        textureBuffer = byteBuffer.asFloatBuffer();
        textureBuffer.put(texture);
        ((Buffer) textureBuffer).position(0);
    }
    public void setForegroundColor(GLColor c){
        foregroundColor = c;
    }
	public void centerAroundPoint(float x, float y){
	    // glPos[0] is the centre of the first character, so shifting it back by half of (n-1)
	    // character widths centres the run. For example, 5 characters of width 0.1 around 0 start
	    // at -0.2.
	    this.glPos[0] = x - (((float)this.ascii.length())-1)/2*charWidth;
	    this.glPos[1] = y;
	}
    private void updateTexCoords(){
        final float unit = 1.0f/16;
        // One byte per character, as the font has one glyph per Latin-1 code.
        byte codes[] = ascii.getBytes(StandardCharsets.ISO_8859_1);
        // Only the first ascii.length() slots are rewritten. Later slots keep older coordinates,
        // but Draw never reaches them. A new direct buffer is allocated on every call.
        for(int i=0;i<ascii.length() * 8;i+=8){
            float x = (float)(((int)codes[i / 8]) & 0xFF)%16 * unit;
            float y = ((((int)codes[i / 8]) & 0xFF)/16) * unit;
            texture[i+0] = x;
            texture[i+1] = y+unit;
            texture[i+2] = x;
            texture[i+3] = y;
            texture[i+4] = x+unit;
            texture[i+5] = y+unit;
            texture[i+6] = x+unit;
            texture[i+7] = y;
        }
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(texture.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
 
        textureBuffer = byteBuffer.asFloatBuffer();
        textureBuffer.put(texture);
        ((Buffer) textureBuffer).position(0);
    }
    private void expand() {
        float cw = this.charWidth;
        // Construct recomputes charWidth and resets color, so both are saved first and put back
        // after the buffers are rebuilt at double capacity.
        float[] preserve_color = this.color;
        Construct( this.resourceId, this.ascii, this.glPos, this.glDim, this.capacity * 2 );
        this.setColor(preserve_color);
        this.charWidth = cw;
    }
	/**
	 * Capacity doubles until the string fits; for a 10-character string, 4 becomes 8 and then 16.
	 * Without boundedWidth, the width follows the new length at the current charWidth.
	 */
	public synchronized void SetString(String str) {
        while( str.length()>capacity ) expand();

        if(!boundedWidth) glDim[0] = str.length() * charWidth;

        this.ascii = new String(str);                  
        updateTexCoords();
		// needRendering requests a frame so the change is shown.
		UI.needRendering = true;
    }
	public synchronized void Draw(GL11 gl) {
        // Unbinds the font texture before the background quad is drawn.
        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);  
        if ( foregroundColor!=null && ascii.length()>0){
                gl.glFrontFace(GL10.GL_CW);
                gl.glVertexPointer(3, GL10.GL_FLOAT, 0, GLEmptyQuad.vertexBuffer);
                gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, GLEmptyQuad.textureBuffer);
                
				gl.glPushMatrix();
				// The background is centred halfway between the first and last character centres
				// and scaled by half the total width.
				gl.glTranslatef(glPos[0]+0.5f*charWidth*( ascii.length() - 1 ), glPos[1], -1);
                gl.glScalef(glDim[0]/2, glDim[1],  1);
                foregroundColor.apply(gl);
                gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, GLEmptyQuad.vertices.length / 3);
                foregroundColor.restore(gl);
				gl.glPopMatrix();
        }
		// The texture is looked up on every draw, so the font texture name stays current after the
		// surface is recreated.
		gl.glBindTexture(GL10.GL_TEXTURE_2D,
                MainProgram.glSurfaceView.renderer.ResourceIdToTexture(resourceId)
        );
        gl.glFrontFace(GL10.GL_CW);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
        // A whole-string colour is set once before the loop; checkpoints are applied per character
        // inside it.
        if(color!=null) gl.glColor4f(color[0],color[1],color[2],color[3]);
		for (int i=0;i< ascii.length();++i){
			gl.glPushMatrix();
			gl.glTranslatef(glPos[0]+i*charWidth, glPos[1], -1);
			gl.glScalef(charWidth, glDim[1],  1);
            GLColor mapping = this.colorCheckpoints.get(i);
            if (mapping != null) mapping.apply(gl);
			// Each character draws its own four vertices starting at 4*i, which is why the vertex
			// buffer holds one quad per slot.
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 4*i, 4);
			gl.glPopMatrix();
		}
	    // Resets the colour to opaque white so later drawing is not tinted.
	    gl.glColor4f(1,1,1,1);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}
    public synchronized String getAsciiString() {
		return ascii;
	}
	public boolean CheckBounds(float x, float y) {return false;}
	/**
	 * Stores the caller's array rather than a copy, so changing that array later changes the drawn
	 * colour.
	 */
	public synchronized void setColor(float[] color) {
		this.color = color;
		UI.needRendering = true;
	}
	public synchronized float[] getColor() {return color;}
}
