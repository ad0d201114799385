/*
 * Holds an RGBA color as four floats and sets it as the GL11 current color. The named constants
 * are gathered into ALL, which getByName searches, and ALL2 is a copy of that list. apply sets the
 * color before a draw and restore resets it to opaque white, so callers use the two in pairs
 * around a draw.
 */
package lorrilin.system.opengl;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL11;

public class GLColor {

    public static final GLColor RED = new GLColor("RED", 1, 0, 0, 1);
    public static final GLColor GREEN = new GLColor("GREEN", 0, 1, 0, 1);
    public static final GLColor BLUE = new GLColor("BLUE", 0, 0, 1, 1);
    public static final GLColor BLACK = new GLColor("BLACK", 0.2f, 0.2f, 0.2f, 1);
    public static final GLColor WHITE = new GLColor("WHITE", 1, 1, 1, 1);
    public static final GLColor ORANGE = new GLColor("ORANGE", 1, 0.5f, 0, 1);
    public static final GLColor PURPLE = new GLColor("PURPLE", 0.5f, 0, 0.5f, 1);
    public static final GLColor YELLOW = new GLColor("YELLOW", 1, 1, 0, 1);
    public static final GLColor TEAL = new GLColor("TEAL", 0.21f, 0.45f, 0.53f, 1);
    public static final GLColor GREY = new GLColor("GREY", 0.5f, 0.5f, 0.5f, 1);
    public static final GLColor PINK = new GLColor("PINK", 1.0f, 0.65f, 0.69f, 1);
    public static final GLColor BROWN = new GLColor("BROWN", 0.58f, 0.29f, 0.0f, 1);
    public static final GLColor LIME = new GLColor("LIME", 0.7f, 1.0f, 0.0f, 1);
    public static final GLColor DARKRED = new GLColor("DARKRED", 0.5f, 0.0f, 0.0f, 1);
    public static final GLColor DARKGREEN = new GLColor("DARKGREEN", 0.0f, 0.5f, 0.0f, 1);
    public static final GLColor DARKNOOB = new GLColor("DARKNOOB", 0.5f, 0.5f, 0.0f, 1);

    /**
     * getByName searches in this insertion order, and callers that iterate see the same order.
     */
    public static final Vector<GLColor> ALL = new Vector<GLColor>();
    static {
    	ALL.add(LIME);
        ALL.add(GREEN);
        ALL.add(DARKGREEN);
        ALL.add(DARKNOOB);
        ALL.add(TEAL);
        ALL.add(BLUE);
        ALL.add(PURPLE);
        ALL.add(PINK);
        ALL.add(RED);
        ALL.add(DARKRED);      
        ALL.add(ORANGE);
        ALL.add(YELLOW);
        ALL.add(BROWN);
        ALL.add(WHITE);
        ALL.add(GREY);
        ALL.add(BLACK);
    }
    /**
     * Static initializers run in source order, so this copy is made after the block above and
     * holds the same sixteen colors in the same order; adding to or removing from one Vector
     * leaves the other unchanged.
     */
    public static  final Vector<GLColor> ALL2 = new Vector<GLColor>(ALL);

    /**
     * Constructors without a name keep this default.
     */
    private String name = "UNKNOWN_COLOR";
    /**
     * Components are copied in on construction and copied out by asFloatArray, so no caller holds
     * this array.
     */
    private final float[] color;

    public GLColor(float r, float g, float b, float a) {
        this.color = new float[]{ r, g, b, a};
    }
    
    public GLColor(String name, float r, float g, float b, float a) {
        this.name = name;
        this.color = new float[]{ r, g, b, a};
    }
    
    /**
     * Only the first four entries are read; a shorter array throws ArrayIndexOutOfBoundsException.
     */
    public GLColor(String name, float[] color4f) {
        this.name = name;
        this.color = new float[]{ color4f[0], color4f[1], color4f[2], color4f[3]};
    }
    
    public GLColor(float[] color4f) {
        this.color = new float[]{ color4f[0], color4f[1], color4f[2], color4f[3]};
    }
    
    public float[] asFloatArray() {
        return new float[]{ this.color[0], this.color[1], this.color[2], this.color[3]};
    }

    public String getName() {
        return this.name;
    }
    
    public void apply(GL11 gl)
    {
        gl.glColor4f(this.color[0], this.color[1], this.color[2], this.color[3]);
    }
    
    /**
     * Resets to opaque white, not to whatever color was in effect before apply.
     */
    public void restore(GL11 gl)
    {
    	 gl.glColor4f(1f, 1f, 1f, 1f);
    }
    
    /**
     * Only ALL is searched; returns null when no entry has the name, including when name is null.
     */
    public static GLColor getByName(String name) {
        GLColor c = null;

        for (GLColor color : GLColor.ALL) {
            if (color.getName().equals(name)) {
                c = color;
                break;
            }
        }
        return c;
    }
    
    /**
     * Compares the four components with == and ignores names, so new GLColor(1, 0, 0, 1) equals
     * RED.
     */
    public boolean equals(Object other) {
        boolean same = false;
        
        if (other instanceof GLColor) {
            GLColor other_c = (GLColor) other;
            if (other_c.color[0] == this.color[0] && other_c.color[1] == this.color[1] && other_c.color[2] == this.color[2] && other_c.color[3] == this.color[3])
                same = true;
        }
        
        return same;
    }
}
