/*
 * Contract for objects that draw themselves with GL11 and can hit-test a point.
 */
package lorrilin.system.opengl;

import javax.microedition.khronos.opengles.GL11;

public interface Drawable
{
    public void Draw(GL11 gl);
    
    public boolean CheckBounds(float x, float y); 
}
