/*
 * Models an immutable 2D vector stored, like Position, as longs in thousandths, with each
 * operation returning a new rounded vector. Rotation supplies its direction and the angle cosines
 * used for projection. Serialize and the String constructor share the "x_y" raw-thousandths
 * format.
 */
package lorrilin.game.physics;

public class Vector {
 private static long Round(double d) {
	 return Math.round(1000 * d);
 }
 
 private static double RetVal(long i) {
	 return i / 1000.0;
 }
	private final long x, y;

 /**
  * A zero-length vector gives NaN components, and Math.round maps NaN to 0, so the result is the
  * zero vector.
  */
 public Vector Normalize() {
	 return new Vector(RetVal(x)/GetR(), RetVal(y)/GetR());
 }
 
	public Vector(double x, double y) {
		this.x = Round(x);
		this.y = Round(y);
	}

 public Vector(Rotation rotation, double size) {
	 this.x = Round(rotation.ElementX()*size);
		this.y = Round(rotation.ElementY()*size);
	}

 public Vector(Vector other) {
  this.x = other.x;
  this.y = other.y;
 }

 public Vector(String init) {
	 String[] strArr = init.split("_");
	 x = Long.parseLong(strArr[0]);
	 y = Long.parseLong(strArr[1]);
 }

 public String Serialize() {
  return x + "_" + y;
 }

 public Vector Add(Vector other) {
	 return new Vector(RetVal(x) + other.GetX(), RetVal(y) + other.GetY());
 }

	public Vector Multiply(double value) {
		return new Vector(RetVal(x) * value, RetVal(y) * value);
	}

	public Vector Projection(Vector other) {
		if (other.GetR() <= 0) {
			return new Vector(0.0, 0.0);
		}
		// Scales other by |this|·cos θ / |other|, which is the component of this along other. For
		// this (3,4) and other (2,0), the factor is 3/2, giving (3,0).
		return other.Multiply(GetT().Cos(other.GetT()) * GetR() / other.GetR());
	}

	public Vector Rejection(Vector other) {
		return other.Add(this.Projection(other).Multiply(-1.0));
	}

	public double ProjectionR(Vector other) {
		if (other.GetR() <= 0) {
			return 0.0;
		}
		return GetT().Cos(other.GetT())*GetR();
	}

	public Vector Reflect(Vector target) {
		return target.Projection(this).Multiply(-2.0);
	}

 public double GetX() {
  return RetVal(x);
 }

 public double GetY() {
	 return RetVal(y);
 }
 
 public double GetR() {
  return Math.sqrt(RetVal(x)*RetVal(x) + RetVal(y)*RetVal(y));
 }
 
 public Rotation GetT() {
  return new Rotation(this);
 }
 
	public Vector MirrorX() {
		return new Vector(-RetVal(x), RetVal(y));
	}

 public Vector MirrorY() {
  return new Vector(RetVal(x), -RetVal(y));
 }
}
