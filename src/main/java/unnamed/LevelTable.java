/*
 * Static tuning and layout tables, read by index from the game classes; many are parallel, so a
 * new kind or type needs a row in every table keyed by it. cellRecipes and cellPrices both have
 * one row per building type (15), and unitSprites' price column repeats shopPrices. Product kind k
 * counts as resource 5 + k, and resourceFrames[5 + k] = k picks the same sprite frame that
 * Projectile paints for kind k. For example, walker kind 6 drops product 21 (walkerDrops), which
 * sells for 100, takes 4 store space and counts as resource 26.
 */
package unnamed;

/**
 * Constant tables of the game. A resource id is pack << 24 | entry, and the images and frame files
 * of a pack are its entries index << 16. Resources (goal counters): 0 money, 1-4 towers of kind
 * 0-3 on the field, 5 + k products of kind k in the store.
 */
public interface LevelTable {
	/**
	 * packIds[p] is the id that opens pack p, since its entry is 0. Index 0 is plain 0, which
	 * ResourceLoader.load does not treat as opening a pack but as reading entry 0 of the current
	 * pack.
	 */
	int[] packIds = {0, 1 << 24, 2 << 24, 3 << 24, 4 << 24, 5 << 24, 6 << 24, 7 << 24};

	/**
	 * Where the pending goal is drawn and where the goal burst starts.
	 */
	int[] goalPosition = {240, 130};

	/**
	 * [type][level - 1]: type 0 truck, 1 aircraft, 2 well, 3 store. Column 0 is the price of the
	 * next level; column 1 the units a trip carries (truck, aircraft), the water a planting uses in
	 * percent (well) or the store's space; column 2 a trip phase (value << 10, half the value in
	 * seconds) or the well's refill price.
	 */
	int[][][] upgradeCosts = {
			{{100, 4, 20}, {200, 8, 16}, {400, 12, 12}, {0, 16, 8}},
			{{150, 3, 24}, {300, 6, 20}, {500, 9, 16}, {0, 12, 12}},
			{{100, 25, 10}, {200, 20, 10}, {300, 10, 10}, {0, 0, 4}},
			{{200, 12, 0}, {400, 18, 0}, {800, 24, 0}, {0, 36, 0}}};

	/**
	 * Slots 6 truck and 9 aircraft: centre. Slots 7 store and 8 well: left x, bottom y. Row 8 also
	 * holds the water gauge's x, y and the working animation's x, y.
	 */
	int[][] hudPositions = {{}, {}, {}, {}, {}, {}, {420, 112}, {180, 594},
			{6, 596, 0, 0, 104, 518, 38, 540}, {60, 112}};

	/**
	 * Top-left of the six building slots: 0-2 left of the field, 3-5 right of it.
	 */
	int[][] cellPositions = {{4, 160}, {4, 262}, {4, 364}, {380, 160}, {380, 262}, {380, 364}};

	/**
	 * [node] = {text id or -1, next node or -1, x, y, 1 = keep the panel where it is}.
	 */
	int[][] hints = {{-1, -1, 0, 0, 0}, {-1, -1, 0, 0, 0}, {-1, -1, 0, 0, 0}, {-1, -1, 0, 0, 0},
			{-1, -1, 0, 0, 0}, {-1, -1, 0, 0, 0}, {-1, -1, 0, 0, 0}, {-1, -1, 0, 0, 0},
			{-1, -1, 0, 0, 0}, {40, -1, 240, 300, 0}, {41, -1, 60, 470, 0}, {42, 12, 240, 200, 0},
			{43, -1, 240, 520, 0}, {-1, -1, 0, 0, 0}, {-1, -1, 0, 0, 0}, {-1, -1, 0, 0, 0},
			{-1, -1, 0, 0, 0}, {-1, -1, 0, 0, 0}, {-1, -1, 0, 0, 0}, {-1, -1, 0, 0, 0},
			{-1, -1, 0, 0, 0}, {-1, -1, 0, 0, 0}, {44, -1, 240, 520, 0}};

	/**
	 * Shop prices of unit kinds 0-5: towers 0-3, soldier, cannon.
	 */
	int[] shopPrices = {40, 80, 150, 250, 200, 150};

	/**
	 * [kind] = {image index << 16, frames entry, price}: 0-3 towers, 4 soldier, 5 cannon, 6-9
	 * walkers.
	 */
	int[][] unitSprites = {{0x030000, 0x040000, 40}, {0x050000, 0x040000, 80}, {0x060000, 0x040000, 150},
			{0x070000, 0x040000, 250}, {0x080000, 0x040000, 200}, {0x0A0000, 0x040000, 150},
			{0x0B0000, 0x040000, 0}, {0x0C0000, 0x040000, 0}, {0x0D0000, 0x040000, 0},
			{0x0E0000, 0x040000, 0}};

	/**
	 * [product kind] = {sale price, store space, seconds on the field, purchase price, resource or
	 * -1}. 0-3 tower products, 4-15 building products, 16-20 the aircraft's goods, 21-24 caged
	 * walkers.
	 */
	int[][] projectileTable = {{10, 1, 12, 0, 5}, {20, 1, 12, 0, 6}, {30, 1, 12, 0, 7}, {50, 1, 12, 0, 8},
			{30, 2, 12, 0, 9}, {50, 2, 12, 0, 10}, {70, 2, 12, 0, 11}, {100, 2, 12, 0, 12},
			{80, 2, 12, 0, 13}, {120, 2, 12, 0, 14}, {160, 2, 12, 0, 15}, {200, 2, 12, 0, 16},
			{150, 2, 12, 0, 17}, {200, 2, 12, 0, 18}, {300, 2, 12, 0, 19}, {400, 2, 12, 0, 20},
			{5, 1, 12, 10, 21}, {5, 1, 12, 15, 22}, {5, 1, 12, 20, 23}, {5, 1, 12, 30, 24},
			{5, 1, 12, 40, 25}, {100, 4, 12, 0, 26}, {150, 4, 12, 0, 27}, {200, 4, 12, 0, 28},
			{250, 4, 12, 0, 29}};

	/**
	 * [walker kind] = the product a caged walker of kinds 6-9 becomes.
	 */
	int[] walkerDrops = {0, 0, 0, 0, 0, 0, 21, 22, 23, 24};

	/**
	 * Cage sprite sets 1-4: {image index << 16, frames entry}.
	 */
	int[][] cageSpriteIds = {{0x310000, 0x320000}, {0x330000, 0x320000}, {0x350000, 0x320000},
			{0x370000, 0x320000}};

	/**
	 * [resource] = the product sprite's frame that shows it: towers 25-28, products 0-24.
	 */
	int[] resourceFrames = {0, 25, 26, 27, 28, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17,
			18, 19, 20, 21, 22, 23, 24};

	/**
	 * Each row is a {dx, dy} pixel offset; row 0 is the rest position.
	 */
	int[][] shakeOffsets = {{0, 0}, {-3, 0}, {3, 0}, {0, -2}, {0, 2}};

	/**
	 * Indexes into shakeOffsets, so every value must stay below 5: the first half jolts 3 pixels
	 * left and right, then after a rest step 2 pixels up and down.
	 */
	int[] shakeSequence = {0, 1, 2, 1, 2, 0, 3, 4};

	/**
	 * [building type] = {input kind, second input kind or -1, output kind, seconds of work}.
	 */
	int[][] cellRecipes = {{0, -1, 4, 6}, {1, -1, 5, 8}, {2, -1, 6, 8}, {3, -1, 7, 10}, {4, -1, 8, 10},
			{5, -1, 9, 10}, {6, -1, 10, 12}, {7, -1, 11, 12}, {4, 5, 12, 12}, {6, 7, 13, 12}, {8, 9, 14, 15},
			{10, 11, 15, 15}, {16, -1, 4, 6}, {17, 18, 13, 10}, {19, 20, 15, 12}};

	/**
	 * [building type][level] = the price of building the lot (level 0) or of the next level.
	 */
	int[][] cellPrices = {{60, 120, 240}, {80, 160, 320}, {100, 200, 400}, {120, 240, 480},
			{100, 200, 400}, {120, 240, 480}, {140, 280, 560}, {160, 320, 640}, {150, 300, 600},
			{180, 360, 720}, {200, 400, 800}, {250, 500, 1000}, {60, 120, 240}, {150, 300, 600},
			{200, 400, 800}};
}
