/**
 * Constant tables exposed to implementing classes. patterns, settings, offsets and rules each have
 * twelve rows, with four, four, two and nine entries per row; tiles has four rows of sixteen
 * entries and colors four rows of three. origins is derived from sizes, giving 0, 40, 80 and 44.
 */
public interface Tables {
	public static final int[] frameDelays = { 7000, 6500, 6000, 5500, 5500 };
	public static final int[] redLevels = { 0, 4065024, 10092544, 16711680 };
	public static final int[] greenLevels = { 0, 3948032, 9737728, 15924992 };
	public static final int[][] patterns = { new int[] { 1, 4, 3, 0 }, new int[] { 1, 0, 3, 2 }, new int[] { 1, 2, 4, 0 }, new int[] { 2, 0, 3, 1 }, new int[] { 1, 0, 4, 1 }, new int[] { 1, 0, 3, 2 }, new int[] { 1, 2, 4, 1 }, new int[] { 2, 1, 3, 1 }, new int[] { 1, 4, 3, 0 }, new int[] { 1, 0, 3, 2 }, new int[] { 1, 2, 4, 0 }, new int[] { 2, 4, 3, 1 } };
	public static final int[][] settings = { new int[] { 2, 25000, 5, 2 }, new int[] { 5, 5, 5, 1 }, new int[] { 4, 2, 50000, 6 }, new int[] { 8, 4, 8, 1 }, new int[] { 5, 3, 37500, 8 }, new int[] { 8, 12, 12, 2 }, new int[] { 6, 4, 80000, 8 }, new int[] { 8, 12, 8, 3 }, new int[] { 8, 50000, 8, 8 }, new int[] { 10, 14, 13, 4 }, new int[] { 10, 6, 150000, 10 }, new int[] { 12, 200000, 16, 5 } };
	public static final int[][] offsets = { new int[] { 0, 0 }, new int[] { 3, 0 }, new int[] { 1, 3 }, new int[] { 0, 0 }, new int[] { 0, 0 }, new int[] { 3, 1 }, new int[] { 1, 1 }, new int[] { 0, 0 }, new int[] { 1, 1 }, new int[] { 2, 2 }, new int[] { 0, 3 }, new int[] { 1, 2 } };
	public static final int[][] tiles = { new int[] { 3, 3, 3, 0, 2, 2, 2, 0, 2, 2, 2, 0, 0, 0, 0, 0 }, new int[] { 2, 2, 2, 0, 2, 2, 2, 0, 2, 2, 2, 0, 3, 3, 3, 0 }, new int[] { 2, 2, 2, 3, 3, 3, 3, 4, 2, 2, 2, 3, 0, 0, 0, 0 }, new int[] { 3, 2, 1, 2, 1, 3, 2, 2, 2, 2, 3, 1, 2, 1, 2, 3 } };
	/**
	 * Rows end in three -1 or -2 entries or in three ordinary values; every row keeps nine
	 * entries.
	 */
	public static final int[][] rules = { new int[] { 0, 1, 2, 8, 10, 5, -1, -1, -1 }, new int[] { 8, 10, 9, 8, 10, 5, -1, -1, -1 }, new int[] { 0, 8, 4, 8, 10, 5, -1, -1, -1 }, new int[] { 0, 9, 6, 9, 10, 1, -1, -1, -1 }, new int[] { 5, 4, 10, 8, 10, 5, -2, -2, -2 }, new int[] { 9, 4, 8, 8, 10, 5, -2, -2, -2 }, new int[] { 5, 9, 9, 5, 1, 1, -2, -2, -2 }, new int[] { 0, 0, 8, 8, 0, 0, 0, 8, 4 }, new int[] { 0, 4, 6, 9, 10, 5, 0, 8, 0 }, new int[] { 0, 4, 6, 9, 10, 5, 0, 0, 0 }, new int[] { 2, 0, 0, 0, 10, 5, 0, 2, 0 }, new int[] { 0, 4, 6, 9, 10, 5, -1, -1, -1 } };
	public static final int[] pairIndexes = { 0, 2 };
	public static final int[] thresholds = { 28, 54, 82, 94 };
	public static final int[] steps = { 28, 38, 48, 58, 68 };
	public static final int[] sizes = { 41, 41, 48, 40 };
	/**
	 * Worked out: sizes[0] - 1 = 40, 128 - 48 = 80 and 64 - (40 >> 1) = 44.
	 */
	public static final int[] origins = { 0, sizes[0] - 1, 128 - sizes[2], 64 - (sizes[3] >> 1) };
	public static final int[][] colors = { new int[] { 54784, 65280, 25344 }, new int[] { 2162902, 2687231, 1048675 }, new int[] { 14079488, 16776960, 6513408 }, new int[] { 5131854, 0, 8355711 } };
	/**
	 * All five heights are 14.
	 */
	public static final int[] heights = { 14, 14, 14, 14, 14 };
}
