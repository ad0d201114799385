/*
 * Models an immutable 2D point stored as longs in thousandths, so every coordinate is rounded to
 * three decimals when built, and equals and hashCode compare the rounded values. Terrain cells are
 * integers: ToWorld maps a cell index to its centre by adding 0.5, and ToTerrain floors a value
 * back to a cell.
 */
package lorrilin.game.physics;

public class Position {

	/**
	 * For example 1.23456 becomes 1235, which RetVal reads back as 1.235.
	 */
	private static long Round(double d) {
		return Math.round(1000 * d);
	}

	private static double RetVal(long i) {
		return i / 1000.0;
	}

	private final long x, y;

	public Position(double x, double y) {
		this.x = Round(x);
		this.y = Round(y);
	}

	public Position(int x, int y) {
		this.x = Round(ToWorld(x));
		this.y = Round(ToWorld(y));
	}

	/**
	 * Reads the Serialize format "x_y", where both parts are raw thousandths, so "1500_-250" is
	 * (1.5, -0.25).
	 */
	public Position(String init) {
		String[] strArr = init.split("_");
		x = Long.parseLong(strArr[0]);
		y = Long.parseLong(strArr[1]);
	}

	public String Serialize() {
		return x + "_" + y;
	}

	public double PosX() {
		return RetVal(x);
	}

	public double PosY() {
		return RetVal(y);
	}

	public int TerrainX() {
		return ToTerrain(PosX());
	}

	public int TerrainY() {
		return ToTerrain(PosY());
	}

	public Position Add(Vector speed) {
		return new Position(PosX() + speed.GetX(), PosY() + speed.GetY());
	}

	public static int ToTerrain(double element) {
		return (int) Math.floor(element);
	}

	public static double ToWorld(int element) {
		return element + 0.5;
	}

	public Position MirrorX(double axis) {
		return new Position(2 * axis - PosX(), PosY());
	}

	public Position MirrorY(double axis) {
		return new Position(PosX(), 2 * axis - PosY());
	}

	/**
	 * Subtracts the raw longs before converting, so the difference adds no rounding beyond what
	 * the Vector constructor applies.
	 */
	public Vector VectorTo(Position other) {
		return new Vector(RetVal(other.x - x), RetVal(other.y - y));
	}

	@Override
	public boolean equals(Object other) {
		return (other instanceof Position)
				&& ((Position) other).PosX() == PosX()
				&& ((Position) other).PosY() == PosY();
	}

	@Override
	public int hashCode() {
		return 31 * Long.hashCode(x) + Long.hashCode(y);
	}

	@Override
	public String toString() {
		return "(" + PosX() + "," + PosY() + ")";
	}
}
