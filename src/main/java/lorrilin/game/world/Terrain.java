/*
 * Stores a destructible ground as one list of tile resource ids per column; a column's height is
 * its list size and a null entry marks a hole. Analyze trims nulls from column tops and gathers
 * columns that still have holes. Each Drop call then removes one null per such column, while
 * DropAll removes every null at once. Both record in toUpdate the lowest changed row per column
 * and set needsRerendering. Ground is built from a height array or by RandomGenerator, with tiles
 * drawn from weighted tables.
 */
package lorrilin.game.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Random;
import java.util.TreeMap;
import java.util.Vector;

import lorrilin.game.rules.Constants;
import lorrilin.system.R;

public class Terrain {

	/**
	 * Every column starts empty, with toUpdate set to row 0.
	 */
	public Terrain() {
		for (int i = 0; i < Constants.TERRAIN_SIZE; ++i) {
			data.add(new ArrayList<Integer>());
			toUpdate.put(i, 0);
		}
	}

	public int[] toIntArray() {

		int[] arr = new int[data.size()];

		for (int i = 0; i < data.size(); ++i) {
			arr[i] = data.get(i).size();
		}

		return arr;
	}

	public static Terrain fromIntArray(int[] array, int type) {

		Terrain t = new Terrain();

		for (int i = 0; i < array.length; ++i) {

			ArrayList<Integer> col = new ArrayList<Integer>();

			// Uses Math.random, not a seeded generator, so the tile choice differs on each call;
			// type indexes tilesList.
			for (int j = 0; j < array[i]; ++j)
				col.add(Integer
						.valueOf(tilesList[type][(int) (Math.random() * tilesList[type].length)]));

			t.data.get(i).addAll(col);
		}
		t.setTerrainType(type);

		return t;
	}


	/**
	 * Dust tiles are not in tilesList and are reached only through this method.
	 */
	public Integer generateArtificialGround(Random generator) {
	
        int[] tiles = dust;

		return tiles[generator.nextInt(tiles.length)];
	}

	public int getTerrainType() {
		
		return terrainType;
	}
	
	private void setTerrainType(int type) {
		
		terrainType = type;
	}
	
	/**
	 * Counts cells, including null holes.
	 */
	public int getSize() {
		int ans = 0;
		for (ArrayList<Integer> arr : data) {
			ans += arr.size();
		}
		return ans;
	}

	/**
	 * Returns a slope, not a normal: it scans each way for the first column whose height differs
	 * from x's. For example, with heights 8,10,10,12 at x 4 to 7 and x=5, x1=7 and x2=4, giving
	 * (8-12)/(4-7) = 1.33. x2 is always below x and x1 above it, so the divisor is never zero.
	 */
	public float GetNormalAtX(int x) {
		if (x == 0)
			x = 1;
		if (x == 479)
			x = 478;
		int base_y = data.get(x).size();
		int x1, y1, y1_;
		int x2, y2, y2_;
		x1 = x + 1;
		while (x1 < Constants.TERRAIN_SIZE) {
			y1_ = data.get(x1).size();
			if (y1_ != base_y) {
				x1 += 1;
				break;
			}
			x1 += 1;
		}
		x2 = x - 1;
		while (x2 >= 0) {
			y2_ = data.get(x2).size();
			if (y2_ != base_y) {
				x2 -= 1;
				break;
			}
			x2 -= 1;
		}
		x1--;
		x2++;
		y1 = data.get(x1).size();
		y2 = data.get(x2).size();
		return (float) (y2 - y1) / (float) (x2 - x1);
	}

	public void DropAll() {
		for (ArrayList<Integer> column : data) {
			if(column.contains(null)) {
				// Records the index of the column's lowest hole.
				toUpdate.put(data.indexOf(column), column.indexOf(null));
			}
			while(column.remove(null)) ;
		}
		needsRerendering = true;
	}

	public boolean TestPosition(int x, int y) throws IndexOutOfBoundsException {
		if (x < 0 || x >= data.size())
			throw new IndexOutOfBoundsException();
		ArrayList<Integer> row = data.get(x);
		if (y < 0)
			throw new IndexOutOfBoundsException("y : " + y);
		// A y at or above the column height counts as empty rather than out of range.
		return y < row.size() ? (row.get(y) != null) : false;
	}

	/**
	 * Analyze must run first to fill withNull; callers repeat until this returns true.
	 */
	public boolean Drop() {
	    LinkedList<ArrayList<Integer>> remove = new LinkedList<ArrayList<Integer>>();
		for (ArrayList<Integer> column : withNull) {
			if(column.contains(null)) {
				toUpdate.put(data.indexOf(column), column.indexOf(null));
			}
			// Removing one null moves every cell above it down by one row per call.
			for (int i = 0; i < 1; ++i)
				column.remove(null);			
			if(!column.contains(null)) {
				remove.add(column);
			}
		}
		needsRerendering = true;
		withNull.removeAll(remove);
		return withNull.isEmpty();
	}

	public void Analyze() {
		for (ArrayList<Integer> column : data) {
			// Holes at the top need no falling, so they just shorten the column.
			while (column.size() > 0 && column.get(column.size() - 1) == null)
				column.remove(column.size() - 1);
		}
		withNull = new LinkedList<ArrayList<Integer>>();
		for (ArrayList<Integer> column : data) {

			for (Integer val : column)
				if (val == null) {
					withNull.add(column);
					break;
				}
		}
	}

	/**
	 * Pairs of tile resource id and weight.
	 */
	static final int[] desert_settings = { R.drawable.desert5, 60,
			R.drawable.desert4, 5, R.drawable.desert3, 40, R.drawable.desert2,
			1, R.drawable.desert1, 30 };

	static final int[] lush_settings = { R.drawable.lush1, 20, R.drawable.lush2,
			20, R.drawable.lush3, 100, R.drawable.lush4, 1, R.drawable.lush5, 5 };

	static final int[] snow_settings = { R.drawable.snow1, 100,
			R.drawable.snow2, 30, R.drawable.snow3, 1, R.drawable.snow4, 4,
			R.drawable.snow5, 10 };

    static final int[] mars_settings = { R.drawable.mars1, 2,
        R.drawable.mars2, 40, R.drawable.mars3, 4, R.drawable.mars4, 7,
        R.drawable.mars5, 50 };

    static final int[] dust_settings = { R.drawable.dust1, 10,
        R.drawable.dust2, 60, R.drawable.dust3, 15 };		

	/**
	 * Repeats each id by its weight so a uniform index pick gives a weighted choice; desert5 fills
	 * 60 of desert's 136 slots.
	 */
	private static int[] getTerrainTilesArray(int[] settings) {
		ArrayList<Integer> ints = new ArrayList<Integer>();
		for (int i = 0; i < settings.length; i += 2) {
			int resId = settings[i];
			int amount = settings[i + 1];
			for (int j = 0; j < amount; j++) {
				ints.add(resId);
			}
		}
		int[] ans = new int[ints.size()];
		for (int i = 0; i < ints.size(); i++)
			ans[i] = ints.get(i);
		return ans;
	}

	static final int[] desert = getTerrainTilesArray(desert_settings);

	static final int[] lush = getTerrainTilesArray(lush_settings);

	static final int[] snow = getTerrainTilesArray(snow_settings);
	
	static final int[] mars = getTerrainTilesArray(mars_settings);

	static final int[] dust = getTerrainTilesArray(dust_settings);

	/**
	 * Array order defines the terrain type: 0 desert, 1 snow, 2 lush, 3 mars; these static fields
	 * must stay below the tables they read.
	 */
	static final int[][] tilesList = { desert, snow, lush, mars };

	public Object lock;

	public static Terrain RandomGenerator(Random generator) {

		Terrain terrain = new Terrain();

		// Picks 10 to 29 inner break points.
		int numberOfPoints = (int) (10. + generator.nextDouble() * 20.);

		int r = generator.nextInt(tilesList.length);

        int[] tiles = tilesList[r];
		
		terrain.setTerrainType(r);

		Vector<Integer> x_values = new Vector<Integer>(), y_values = new Vector<Integer>();

		for (int i = 0; i < numberOfPoints; i++) {
			// Distinct x values from 1 to 477; a duplicate repeats the draw.
			int rand_x = (int) (generator.nextDouble() * 477. + 1); // not <0
																	// <xMax
																	// "flat"
																	// points
			if (!x_values.contains(rand_x))
				x_values.add(rand_x);
			else
				i--;
		}

		x_values.add(0);
		x_values.add(Constants.TERRAIN_SIZE);

		Collections.sort(x_values);

		double random_slope;
		int last_x = 0, last_y = 0;

		for (int i = 0; i < x_values.size(); i++) {

			int x = x_values.get(i);

			if (x != 0) {
				random_slope = 2. * generator.nextDouble() - 1.;
				int y;
				// Retries with a slope in [-5, 5) until the segment end lies strictly between 0
				// and 240.
				for (y = (int) ((x - last_x) * random_slope + last_y); y >= 240
						|| y <= 0; y = (int) ((x - last_x) * random_slope + last_y)) {

					random_slope = 5. * (2. * generator.nextDouble() - 1.);
				}

				for (int w = last_x; w < x; ++w) {
					// Heights are interpolated linearly between segment ends, so they stay in that
					// range; column TERRAIN_SIZE itself is never filled.
					int y_cur = (int) ((w - last_x) * random_slope + last_y);

					ArrayList<Integer> column = terrain.data.get(w);
					for (int h = 0; h < y_cur; ++h) {

						column.add(tiles[generator.nextInt(tiles.length)]);
					}
				}
				last_x = x;
				last_y = y;
			} else {
				// Start height is about 60 to 140.
				int y_val = (int) (40. * (generator.nextDouble() * 2 - 1.)) + 100;
				y_values.add(y_val);
				last_x = x;
				last_y = y_val;
			}
		}
		return terrain;
	}

	public boolean needsRerendering = true;
	public ArrayList<ArrayList<Integer>> data = new ArrayList<ArrayList<Integer>>();
	public LinkedList<ArrayList<Integer>> withNull = new LinkedList<ArrayList<Integer>>();
	public int background = R.drawable.icon;
	public TreeMap<Integer, Integer> toUpdate = new TreeMap<Integer, Integer>();
	public int terrainType;
}
