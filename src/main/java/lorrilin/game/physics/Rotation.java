/*
 * Models an angle kept in radians, built from degrees or from a vector's direction through atan2,
 * and read back as the components of a unit vector.
 */
package lorrilin.game.physics;

public class Rotation {

	private final double rotation;

	public Rotation(double Degrees) {
		rotation = Math.toRadians(Degrees);
	}

	public Rotation(Vector vector) {
		rotation = Math.atan2(vector.GetY(), vector.GetX());
	}

	public Rotation Add(double Degrees) {
		return new Rotation(AsDegrees() + Degrees);
	}

	public double AsDegrees() {
		return Math.toDegrees(rotation);
	}

	public double AsRadian() {
		return rotation;
	}

	/**
	 * Returns the cosine of the angle between the two rotations, which Vector uses for
	 * projections.
	 */
	public double Cos(Rotation other) {
		return Math.cos(rotation - other.rotation);
	}

	public double ElementX() {
		return Math.cos(rotation);
	}

	public double ElementY() {
		return Math.sin(rotation);
	}
}
