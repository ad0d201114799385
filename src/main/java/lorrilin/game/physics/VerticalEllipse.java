/*
 * Models an axis-aligned ellipse with separate horizontal and vertical radii. It gives the same
 * bounding box and upper and lower boundary queries as Circle.
 */
package lorrilin.game.physics;

public class VerticalEllipse
{
  private final Position position;
  private final double radiusVert;
  private final double radiusHor;
  
  public VerticalEllipse(Position position, double radiusVert, double radiusHor)
  {
    this.position = position;
    this.radiusVert = radiusVert;
		this.radiusHor = radiusHor;
  }

  public Position GetPosition()
  {
    return position; 
  }

  /**
   * Returns the horizontal radius, and the class has no getter for the vertical one.
   */
  public double GetRadiusL()
  {
		return radiusHor;
  }
  
  public double StartX()
  {
		return position.PosX() - radiusHor;
  }
  public double EndX()
  {
		return position.PosX() + radiusHor;
  }

  public double StartY()
  {
    return position.PosY() - radiusVert;
  }
  public double EndY()
  {
    return position.PosY() + radiusVert;
  }
  
  /**
   * Uses y = cy + ry·sqrt(1 − ((x − cx)/rx)²), and outside the horizontal span it returns the
   * centre y. For centre (0,0), rx 4, ry 2 and x 2, the result is sqrt(4·0.75) ≈ 1.732.
   */
  public double GetMaxAtX(double x)
  {
    double result, yRoot;
		if (position.PosX() - x > radiusHor || x - position.PosX() > radiusHor)
      result = position.PosY();
    else
    {
			yRoot = (x - position.PosX()) / radiusHor;
      yRoot *= yRoot;
      yRoot = radiusVert*radiusVert*(1-yRoot);
      result = position.PosY() + Math.sqrt(yRoot);
    }
    return result;
  }
  
  /**
   * Applies the same formula as GetMaxAtX but subtracts the root, so the example above gives about
   * −1.732.
   */
  public double GetMinAtX(double x)
  {
    double result, yRoot;
		if (position.PosX() - x > radiusHor || x - position.PosX() > radiusHor)
      result = position.PosY();
    else
    {
			yRoot = (x - position.PosX()) / radiusHor;
      yRoot *= yRoot;
      yRoot = radiusVert*radiusVert*(1-yRoot);
      result = position.PosY() - Math.sqrt(yRoot);
    }
    return result;
  }
}
