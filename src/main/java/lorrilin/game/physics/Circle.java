/*
 * Models a circle by its centre Position and radius. It gives the bounding box and the heights of
 * the upper and lower arcs at a given x.
 */
package lorrilin.game.physics;

public class Circle
{
  private final Position position;
  private final double radius;
  
  public Circle(Position position, double radius)
  {
    this.position = position;
    this.radius = radius;
  }

  public Position GetPosition()
  {
    return position; 
  }

  public double GetRadius()
  {
    return radius;
  }
  
  public double StartX()
  {
    return position.PosX() - radius;
  }
  public double EndX()
  {
    return position.PosX() + radius;
  }

  public double StartY()
  {
    return position.PosY() - radius;
  }
  public double EndY()
  {
    return position.PosY() + radius;
  }
  
  /**
   * Solves y = cy + sqrt(r² − (x − cx)²). Outside the horizontal span it returns the centre y
   * rather than NaN. For centre (5,5), radius 5 and x 8, the result is 5 + sqrt(25 − 9) = 9.
   */
  public double GetMaxAtX(double x)
  {
    double result, yRoot;
    if (position.PosX() - x > radius || x - position.PosX() > radius)
      result = position.PosY();
    else
    {
      yRoot = x - position.PosX();
      yRoot *= yRoot;
      yRoot = radius*radius - yRoot;
      result = position.PosY() + Math.sqrt(yRoot);
    }
    return result;
  }
  
  /**
   * Uses the same formula as GetMaxAtX but subtracts the root, so the same example gives 1.
   */
  public double GetMinAtX(double x)
  {
    double result, yRoot;
    if (position.PosX() - x > radius || x - position.PosX() > radius)
      result = position.PosY();
    else
    {
      yRoot = x - position.PosX();
      yRoot *= yRoot;
      yRoot = radius*radius - yRoot;
      result = position.PosY() - Math.sqrt(yRoot);
    }
    return result;
  }
}
