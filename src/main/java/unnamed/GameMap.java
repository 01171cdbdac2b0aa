/*
 * Loads a staggered tile map from a binary resource, then draws it, moves a cursor over it and
 * answers movement questions about its cells. The constructor must run loadMap before loadImages,
 * because the image names and tileset grid come from the map data, and it places the cursor on the
 * start cell only after both. Each paint eases the static camera toward the target set by
 * setCamera and rebuilds the off-screen 240x320 buffer only when the camera has moved. It then
 * draws per-cell overlays, effect sprites, the cursor and the selected tower's range on top. Key
 * presses go through the step methods to moveCursor and scrollToCursor, which only change the
 * target, so the view catches up over later paints.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMap implements ImageLoader
{
	private PopupPanel m_entranceSprite;
	/**
	 * Three looping effect sprites; an entityPlacements row picks one by its first value.
	 */
	private PopupPanel[] m_effectSprites = new PopupPanel[3];
	/**
	 * Per cell, the tile image indices stacked from bottom to top, where -1 leaves a layer empty;
	 * a null entry means the cell does not exist and is skipped everywhere.
	 */
	public byte[][][] tileLayers;
	/**
	 * Per cell, a sequence of indices into animTable that paint cycles through; null when the cell
	 * has no animated overlay.
	 */
	public byte[][][] animFrames;
	/**
	 * Per cell type codes: -1 for cells absent from the data, 9 to 14 mark entrances, 15 flags and
	 * 16 the start cell.
	 */
	public byte[][] tileTypes;
	/**
	 * Current frame position for each cell's animation, flattened as row * mapCols + col.
	 */
	private byte[] animPositions;
	private String tilesetName;
	private String overlayName;
	private Image cursorRectImage;
	private Image cursorSwordImage;
	private Image backgroundImage;
	private Image animImage;
	private int mapPixelWidth;
	private int mapPixelHeight;
	private Image bufferImage;
	/**
	 * Starts true so the first paint builds the buffer; set again whenever the camera moves.
	 */
	private boolean dirty = true;
	private int cursorWidth;
	private int cursorHalfHeight;
	private int cursorRow;
	private int cursorCol;
	public int halfTileWidth;
	public int halfTileHeight;
	private int tilesetCols;
	private int tilesetRows;
	private int mapRows;
	private int mapCols;
	/**
	 * Vertical pixel offset between stacked layers of one cell.
	 */
	private int layerStep;
	/**
	 * Each entry holds four values that paint passes, in order, after animImage to
	 * GraphicsUtil.drawRegion.
	 */
	private int[][] animTable;
	private Image[] tileImages;
	/**
	 * Static, so the camera position is shared by every map instance; release resets it to zero.
	 */
	public static int cameraX;
	public static int cameraY;
	/**
	 * Camera position that paint moves cameraX/cameraY toward a step at a time.
	 */
	private int targetX;
	private int targetY;
	/**
	 * Entrance cells in row-major scan order; entranceCount tells how many rows are filled.
	 */
	public int[][] entrances = new int[4][2];
	public int[][] flagCells = new int[2][2];
	public int[] startCell = new int[2];
	private String backgroundPath;
	private boolean cursorVisible = true;
	private int frameCounter;
	/**
	 * Per-cell actor lists, allocated with 50 slots on first addObject; tileObjectCounts holds how
	 * many are in use.
	 */
	public Actor[][][] tileObjects;
	public byte[][] tileObjectCounts;
	/**
	 * Rows of {effect sprite index, pixel x, pixel y}; paint draws each sprite while painting the
	 * cell under its pixel.
	 */
	private int[][] entityPlacements;
	private boolean interactive;
	private boolean showMarkers = true;
	/**
	 * Row/column pairs that paint outlines with palette 1 when not null.
	 */
	public int[][] highlightCells;
	/**
	 * True after any paint in which the camera had not yet reached its target.
	 */
	public static boolean scrolling;
	public int entranceCount;
	/**
	 * Four half-tile widths, set by loadMap; it is static, so the most recently loaded map sets it
	 * for all instances.
	 */
	private static int STEP = 0;
	
	/**
	 * The interactive flag also controls whether flag cells are outlined, and it enables the
	 * entrance sprites in paint.
	 */
	public GameMap(final String s, final String s2, final int[][] array, final boolean interactive) {
		this.interactive = interactive;
		this.showMarkers = interactive;
		this.entityPlacements = array;
		this.backgroundPath = s2;
		this.loadMap(s);
		this.loadImages();
		this.moveCursor(this.startCell[0], this.startCell[1]);
	}
	
	/**
	 * Reads the map in a fixed order: tileset name, six readUnsigned(4) values, layer step,
	 * overlay name, the animation table, then every cell in row-major order.
	 */
	private void loadMap(String s) {
		if (!s.startsWith("/")) {
			s = new StringBuffer().append("/").append(s).toString();
		}
		final byte[] a = GraphicsUtil.readResource(this, s);
		final ByteReader byteReader = new ByteReader(a);
		this.tilesetName = byteReader.getText();
		this.tilesetCols = byteReader.readUnsigned(4);
		this.tilesetRows = byteReader.readUnsigned(4);
		this.mapCols = byteReader.readUnsigned(4);
		this.mapRows = byteReader.readUnsigned(4);
		this.halfTileWidth = byteReader.readUnsigned(4);
		this.halfTileHeight = byteReader.readUnsigned(4);
		// Two shifts give STEP = 4 * halfTileWidth, e.g. 16 gives 64.
		STEP = this.halfTileWidth << 1;
		STEP <<= 1;
		// Multiplication binds tighter than the shift, so this is mapCols * halfTileWidth * 2,
		// e.g. 20 columns of width 32 give 640.
		this.mapPixelWidth = this.mapCols * this.halfTileWidth << 1;
		// Rows are staggered by half a tile height, so each row adds only halfTileHeight to the
		// height.
		this.mapPixelHeight = this.mapRows * this.halfTileHeight;
		this.layerStep = byteReader.readUnsigned(4);
		this.overlayName = byteReader.getText();
		final int unsigned = byteReader.readUnsigned(4);
		this.animTable = new int[unsigned][];
		for (int i = 0; i < unsigned; ++i) {
			this.animTable[i] = new int[4];
			this.animTable[i][0] = byteReader.readUnsigned(4);
			this.animTable[i][1] = byteReader.readUnsigned(4);
			this.animTable[i][2] = byteReader.readUnsigned(4);
			this.animTable[i][3] = byteReader.readUnsigned(4);
		}
		this.tileLayers = new byte[this.mapRows][this.mapCols][];
		this.animFrames = new byte[this.mapRows][this.mapCols][];
		this.animPositions = new byte[this.mapRows * this.mapCols];
		this.tileTypes = new byte[this.mapRows][this.mapCols];
		fillEmpty(this.tileTypes, (byte)(-1));
		int n = 0;
		for (int j = 0; j < this.mapRows; ++j) {
			for (int k = 0; k < this.mapCols; ++k) {
				// A layer count of zero means the cell is absent and nothing more is read for it,
				// leaving its entries null and its type -1.
				final int unsigned2 = byteReader.readUnsigned(1);
				if (unsigned2 != 0) {
					this.tileLayers[j][k] = byteReader.readBytes(unsigned2);
					final byte b = (byte)byteReader.readUnsigned(1);
					if (b > 0) {
						this.animFrames[j][k] = new byte[b];
						for (int l = 0; l < b; ++l) {
							this.animFrames[j][k][l] = (byte)byteReader.readUnsigned(1);
						}
					}
					this.tileTypes[j][k] = (byte)byteReader.readUnsigned(1);
					// Only cells present in the data are classified here; entrances fill the four
					// slots of entrances in the order they are met.
					if (this.tileTypes[j][k] >= 9 && this.tileTypes[j][k] <= 14) {
						this.entrances[this.entranceCount][0] = j;
						this.entrances[this.entranceCount][1] = k;
						++this.entranceCount;
					}
					else if (this.tileTypes[j][k] == 16) {
						this.startCell[0] = j;
						this.startCell[1] = k;
					}
					else if (this.tileTypes[j][k] == 15) {
						this.flagCells[n][0] = j;
						this.flagCells[n][1] = k;
						++n;
					}
				}
			}
		}
		this.tileObjects = new Actor[this.mapRows][this.mapCols][];
		this.tileObjectCounts = new byte[this.mapRows][this.mapCols];
	}
	
	/**
	 * Appends the actor to the cell's list; the count is kept in a byte next to the array.
	 */
	public final void addObject(final int n, final int n2, final Actor entity) {
		if (this.tileObjects[n][n2] == null) {
			this.tileObjects[n][n2] = new Actor[50];
			this.tileObjectCounts[n][n2] = 0;
		}
		this.tileObjects[n][n2][this.tileObjectCounts[n][n2]] = entity;
		++this.tileObjectCounts[n][n2];
	}
	
	/**
	 * Removes one occurrence: from the first match onward each slot takes its successor's value,
	 * and the count drops by one only if a match was found. An actor not in the list leaves it
	 * unchanged.
	 */
	public final void removeObject(final int n, final int n2, final Actor o) {
		if (this.tileObjects[n][n2] == null) {
			return;
		}
		boolean b = false;
		for (int i = 0; i < this.tileObjectCounts[n][n2]; ++i) {
			if (o == this.tileObjects[n][n2][i]) {
				b = true;
			}
			if (b) {
				this.tileObjects[n][n2][i] = this.tileObjects[n][n2][i + 1];
			}
		}
		if (b) {
			--this.tileObjectCounts[n][n2];
		}
	}
	
	/**
	 * Writes -1 into every cell, so cells skipped by loadMap read as having no type.
	 */
	private static void fillEmpty(final byte[][] array, final byte b) {
		for (int i = 0; i < array.length; ++i) {
			for (int j = 0; j < array[i].length; ++j) {
				array[i][j] = -1;
			}
		}
	}
	
	public final void paint(final Graphics graphics) {
		++this.frameCounter;
		// Move the camera towards its target, easing in on the last steps
		if (cameraX != this.targetX || cameraY != this.targetY) {
			final boolean b = this.targetX > cameraX;
			if (cameraX != this.targetX) {
				if (Math.abs(this.targetX - cameraX) < STEP << 1) {
					if (Math.abs(this.targetX - cameraX) > 3) {
						cameraX += (b ? 1 : -1) * (Math.abs(this.targetX - cameraX) / 2);
					}
					else {
						cameraX = this.targetX;
					}
					this.dirty = true;
				}
				else {
					cameraX += (b ? 1 : -1) * STEP;
					this.dirty = true;
				}
			}
			final boolean b2 = this.targetY > cameraY;
			if (cameraY != this.targetY) {
				if (Math.abs(this.targetY - cameraY) < STEP << 1) {
					if (Math.abs(this.targetY - cameraY) > 3) {
						cameraY += (b2 ? 1 : -1) * (Math.abs(this.targetY - cameraY) / 2);
					}
					else {
						cameraY = this.targetY;
					}
					this.dirty = true;
				}
				else {
					cameraY += (b2 ? 1 : -1) * STEP;
					this.dirty = true;
				}
			}
			scrolling = true;
		}
		else {
			scrolling = false;
		}
		if (this.dirty) {
			this.dirty = false;
			// Rebuilds the buffer: clear to black, draw the background, then walk rows top to
			// bottom so later rows cover earlier ones.
			final Graphics graphics2 = this.bufferImage.getGraphics();
			graphics2.setColor(0);
			graphics2.fillRect(0, 0, 240, 320);
			graphics2.drawImage(this.backgroundImage, 0, 0, 0);
			for (int i = 0; i < this.tileLayers.length; ++i) {
				for (int j = 0; j < this.tileLayers[i].length; ++j) {
					if (this.tileLayers[i][j] != null) {
						final int[] tileToPixel = this.tileToPixel(i, j);
						final int n = tileToPixel[0] - cameraX;
						final int n2 = tileToPixel[1] - cameraY;
						if (this.tileLayers[i][j][0] != -1 && this.tileLayers[i][j][0] != -1) {
							// Off-screen test against a margin of one tile width on the left and
							// half a tile on the other sides; the test sits inside the base-layer
							// branch.
							if (n < -this.halfTileWidth << 1 || n > 240 + this.halfTileWidth || n2 < -this.halfTileHeight || n2 > 320 + this.halfTileHeight) {
								continue;
							}
							// Anchor 17 is Graphics.HCENTER | Graphics.TOP, so tiles hang from the
							// cell's centre x; the base layer is raised by one layerStep.
							graphics2.drawImage(this.tileImages[this.tileLayers[i][j][0]], n, n2 - this.layerStep, 17);
						}
						for (int k = 1; k < this.tileLayers[i][j].length; ++k) {
							final byte b3;
							if ((b3 = this.tileLayers[i][j][k]) != -1) {
								// Layer k is drawn (k + 1) * layerStep above the cell position,
								// building the stack upward.
								final int n3 = this.layerStep * k;
								graphics2.drawImage(this.tileImages[b3], n, n2 - n3 - this.layerStep, 17);
							}
						}
					}
				}
			}
		}
		// Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so the 240x320 buffer's bottom-left sits
		// at (0, 320), filling the screen.
		graphics.drawImage(this.bufferImage, 0, 320, 36);
		if (this.interactive) {
			// The same entrance sprite is drawn at entrances[0] and, when both its coordinates are
			// non-zero, at entrances[2]; it is updated once for each drawn copy on even frames.
			final int[] tileToPixel2 = this.tileToPixel(this.entrances[0][0], this.entrances[0][1]);
			this.m_entranceSprite.paintAt(graphics, tileToPixel2[0] - cameraX, tileToPixel2[1] - cameraY);
			if (this.frameCounter % 2 == 0) {
				this.m_entranceSprite.update();
			}
			if (this.entrances[2][0] != 0 && this.entrances[2][1] != 0) {
				final int[] tileToPixel3 = this.tileToPixel(this.entrances[2][0], this.entrances[2][1]);
				this.m_entranceSprite.paintAt(graphics, tileToPixel3[0] - cameraX, tileToPixel3[1] - cameraY);
				if (this.frameCounter % 2 == 0) {
					this.m_entranceSprite.update();
				}
			}
		}
		final Graphics graphics3 = graphics;
		// Second pass drawn straight to the screen each frame; its cull margin reaches 50 pixels
		// further below the screen than the buffer pass.
		for (int l = 0; l < this.tileLayers.length; ++l) {
			for (int n4 = 0; n4 < this.tileLayers[l].length; ++n4) {
				if (this.tileLayers[l][n4] != null) {
					final int[] tileToPixel5;
					if ((tileToPixel5 = this.tileToPixel(l, n4))[0] - cameraX < -2 * this.halfTileWidth || tileToPixel5[0] - cameraX > 240 + this.halfTileWidth || tileToPixel5[1] - cameraY < -this.halfTileHeight || tileToPixel5[1] - cameraY > 320 + this.halfTileHeight + 50) {
						continue;
					}
					final int n5 = n4;
					final int n6 = l;
					final Graphics graphics4 = graphics3;
					if (this.tileLayers[n6][n5] == null) {
						continue;
					}
					final int[] tileToPixel6;
					final int n7 = (tileToPixel6 = this.tileToPixel(n6, n5))[0];
					final int n8 = tileToPixel6[1];
					final int n9 = this.tileLayers[n6][n5].length - 1;
					// Height of the top of the cell's stack, used to lift overlays and effect
					// sprites onto it.
					final int n10 = this.layerStep * n9;
					if (this.showMarkers) {
						for (int n11 = 0; n11 < this.flagCells.length; ++n11) {
							if (n6 == this.flagCells[n11][0] && n5 == this.flagCells[n11][1]) {
								this.drawHighlight(graphics4, n6, n5, 2);
							}
						}
					}
					if (this.highlightCells != null) {
						for (int n12 = 0; n12 < this.highlightCells.length; ++n12) {
							if (n6 == this.highlightCells[n12][0] && n5 == this.highlightCells[n12][1]) {
								this.drawHighlight(graphics4, n6, n5, 1);
							}
						}
					}
					if (this.animFrames[n6][n5] != null) {
						// The overlay frame advances on even frames and wraps with the modulo, so
						// a three-frame sequence shows positions 0, 0, 1, 1, 2, 2, 0 over
						// successive paints.
						final byte b4 = this.animPositions[n6 * this.mapCols + n5];
						GraphicsUtil.drawRegion(graphics4, n7 - cameraX, n8 + this.halfTileHeight - cameraY - n10, this.animImage, this.animTable[this.animFrames[n6][n5][b4]][0], this.animTable[this.animFrames[n6][n5][b4]][1], this.animTable[this.animFrames[n6][n5][b4]][2], this.animTable[this.animFrames[n6][n5][b4]][3], 33);
						if (this.frameCounter % 2 == 0) {
							this.animPositions[n6 * this.mapCols + n5]++;
							this.animPositions[n6 * this.mapCols + n5] %= this.animFrames[n6][n5].length;
						}
					}
					for (int n16 = 0; this.entityPlacements != null && n16 < this.entityPlacements.length; ++n16) {
						// Each placement's pixel is converted to a cell so the sprite is drawn in
						// the same row order as the cells, raised by this cell's stack height.
						final int[] tileToPixel7 = this.pixelToTile(this.entityPlacements[n16][1], this.entityPlacements[n16][2]);
						if (n6 == tileToPixel7[0] && n5 == tileToPixel7[1]) {
							this.m_effectSprites[this.entityPlacements[n16][0]].paintAt(graphics4, this.entityPlacements[n16][1] - cameraX, this.entityPlacements[n16][2] - cameraY - n10);
						}
					}
				}
			}
		}
		// The cursor is hidden while it rests on a tower; that tower's range is drawn instead.
		if (this.cursorVisible && findEntityAtCursor() == null) {
			final int[] cursorPixel = this.getCursorPixel();
			final int n17 = this.getCursorLayer() * this.layerStep;
			// Bobbing height: with frameCounter % 20 at 5 it is 35, at 0 it is 30 and at 19 it is
			// 21, so the sword moves up and down.
			final int n18 = 30 + (5 - Math.abs(this.frameCounter % 20 - 5));
			graphics3.drawImage(this.cursorSwordImage, cursorPixel[0] - cameraX, cursorPixel[1] - cameraY - n17 - n18, 3);
			// Shows the lower half of the cursor image when frameCounter / 4 is even and the upper
			// half otherwise, switching every four frames.
			GraphicsUtil.drawRegion(graphics3, cursorPixel[0] - cameraX, cursorPixel[1] - cameraY - n17 - 1, this.cursorRectImage, 0, this.cursorHalfHeight * ((this.frameCounter / 4 % 2 == 0) ? 1 : 0), this.cursorWidth, this.cursorHalfHeight, 3);
		}
		final Tower entityAtCursor;
		if ((entityAtCursor = findEntityAtCursor()) != null) {
			entityAtCursor.drawRange(graphics);
		}
		// Effect sprites advance only on every third paint.
		if (this.frameCounter % 3 != 0) {
			return;
		}
		for (int n19 = 0; n19 < this.m_effectSprites.length; ++n19) {
			this.m_effectSprites[n19].update();
		}
	}
	
	/**
	 * Returns the first tower whose occupied cells include the cursor cell of the map held by
	 * GameContext, or null when there is no context or no tower there.
	 */
	public static Tower findEntityAtCursor() {
		final GameContext instance;
		if ((instance = GameContext.instance) == null) {
			return null;
		}
		for (int i = 0; i < instance.towers.count; ++i) {
			final Tower tower = (Tower)instance.towers.get(i);
			final int[] cursorPosition = GameContext.getInstance().map.getCursorPosition();
			for (int j = 0; j < tower.gridX.length; ++j) {
				if (cursorPosition[0] == tower.gridX[j] && cursorPosition[1] == tower.gridY[j]) {
					return tower;
				}
			}
		}
		return null;
	}
	
	/**
	 * Draws a diamond outline 28 by 14 pixels at the top of the cell's stack; palette row n3
	 * selects the colors.
	 */
	private void drawHighlight(final Graphics graphics, final int n, final int n2, final int n3) {
		final int[][] array = { { 15369472, 16764006, 16772546, 16777215 }, { 2325229, 8102655, 13294335, 16777215 }, { 15873100, 16746888, 16764108, 16777215 } };
		final int[] tileToPixel;
		int n4 = (tileToPixel = this.tileToPixel(n, n2))[1] - this.topLayerIndex(n, n2) * this.layerStep;
		tileToPixel[0] -= cameraX;
		tileToPixel[1] = n4 - cameraY;
		// array.length is 3, the number of palette rows, so the centre line uses entry 1 of the
		// chosen row.
		graphics.setColor(array[n3][array.length / 2]);
		graphics.drawLine(tileToPixel[0] - 14, tileToPixel[1], tileToPixel[0] + 14, tileToPixel[1]);
		for (int i = 0; i < array.length << 1; ++i) {
			// Six nested diamonds step inward by 2 pixels each; their colors cycle through entries
			// 0 to 2 and shift every four frames, so the bands appear to move.
			final int n5 = (this.frameCounter / 4 + i / 2) % array.length;
			graphics.setColor(array[n3][n5]);
			graphics.drawLine(tileToPixel[0] - 14 + (i << 1), tileToPixel[1], tileToPixel[0], tileToPixel[1] - 7 + i);
			graphics.drawLine(tileToPixel[0] - 14 + (i << 1), tileToPixel[1], tileToPixel[0], tileToPixel[1] + 7 - i);
			graphics.drawLine(tileToPixel[0] + 14 - (i << 1), tileToPixel[1], tileToPixel[0], tileToPixel[1] - 7 + i);
			graphics.drawLine(tileToPixel[0] + 14 - (i << 1), tileToPixel[1], tileToPixel[0], tileToPixel[1] + 7 - i);
		}
	}
	
	public final void setCursorVisible(final boolean cursorVisible) {
		this.cursorVisible = cursorVisible;
	}
	
	/**
	 * When the cursor comes within STEP pixels of any screen edge, the target moves one STEP that
	 * way, clamped to the map. With STEP 64 and the cursor 200 pixels right of the camera, 240 -
	 * 200 = 40 < 64, so the target moves right. The test uses the current camera but shifts the
	 * target.
	 */
	public final void scrollToCursor() {
		final int[] tileToPixel;
		if (240 - ((tileToPixel = this.tileToPixel(this.cursorRow, this.cursorCol))[0] - cameraX) < STEP) {
			this.setCamera(this.targetX + STEP, this.targetY, true);
		}
		if (320 - (tileToPixel[1] - cameraY) < STEP) {
			this.setCamera(this.targetX, this.targetY + STEP, true);
		}
		if (tileToPixel[0] - cameraX < STEP) {
			this.setCamera(this.targetX - STEP, this.targetY, true);
		}
		if (tileToPixel[1] - cameraY < STEP) {
			this.setCamera(this.targetX, this.targetY - STEP, true);
		}
	}
	
	/**
	 * Returns the highest layer index that holds a tile, or -1 for an absent cell or an all-empty
	 * stack.
	 */
	public final int topLayerIndex(final int n, final int n2) {
		byte[] array;
		if ((array = this.tileLayers[n][n2]) == null) {
			return -1;
		}
		for (int i = array.length - 1; i >= 0; --i) {
			if (array[i] != -1) {
				if (array[i] == -1) {
					continue;
				}
				return i;
			}
		}
		return -1;
	}
	
	public final int[] tileToPixel(final int n, final int n2) {
		// Even rows are shifted right by half a tile to form the stagger. With half sizes 16 by 8,
		// cell (2,3) maps to (112,16) and cell (1,3) to (96,8).
		return new int[] { n2 * (this.halfTileWidth << 1) + ((n % 2 == 0) ? this.halfTileWidth : 0), n * this.halfTileHeight };
	}
	
	// Finds the cell of the staggered grid that lies under the given pixel
	public final int[] pixelToTile(final int n, final int n2) {
		// Splits the pixel into half-tile columns and rows plus offsets inside that small
		// rectangle; the parity of both decides which diagonal divides it between two cells.
		final int n3 = n / this.halfTileWidth;
		final int n4 = n2 / this.halfTileHeight;
		final int n5 = n % this.halfTileWidth;
		final int n6 = n2 % this.halfTileHeight;
		int n7 = 0;
		int n8 = 0;
		if (n4 % 2 == 0 && n3 % 2 == 0) {
			// The diagonal test compares the x offset with twice the y offset, a slope of 2:1;
			// below the line the pixel belongs to the next row.
			if (n5 < n6 * 2) {
				n7 = n2 / this.halfTileHeight + 1;
				n8 = n / (this.halfTileWidth << 1);
			}
			else {
				n7 = n2 / this.halfTileHeight;
				n8 = n / (this.halfTileWidth << 1);
			}
		}
		if (n4 % 2 == 0 && n3 % 2 == 1) {
			// With half sizes 16 by 8, pixel (112,16) gives n3 = 7, n4 = 2 and zero offsets; 16 <
			// 0 fails, so the result is row 2, column 3, matching tileToPixel(2,3).
			if (this.halfTileWidth - n5 < n6 * 2) {
				n7 = n2 / this.halfTileHeight + 1;
				n8 = n / (this.halfTileWidth << 1) + 1;
			}
			else {
				n7 = n2 / this.halfTileHeight;
				n8 = n / (this.halfTileWidth << 1);
			}
		}
		if (n4 % 2 == 1 && n3 % 2 == 0) {
			if (this.halfTileWidth - n5 < n6 * 2) {
				n7 = n2 / this.halfTileHeight + 1;
				n8 = n / (this.halfTileWidth << 1);
			}
			else {
				n7 = n2 / this.halfTileHeight;
				n8 = n / (this.halfTileWidth << 1);
			}
		}
		if (n4 % 2 == 1 && n3 % 2 == 1) {
			if (n5 < n6 * 2) {
				n7 = n2 / this.halfTileHeight + 1;
				n8 = n / (this.halfTileWidth << 1);
			}
			else {
				n7 = n2 / this.halfTileHeight;
				n8 = n / (this.halfTileWidth << 1) + 1;
			}
		}
		// Clamps only at the high end, so pixels past the right or bottom edge land on the last
		// row or column.
		if (n7 >= this.mapRows) {
			n7 = this.mapRows - 1;
		}
		if (n8 >= this.mapCols) {
			n8 = this.mapCols - 1;
		}
		return new int[] { n7, n8 };
	}
	
	public final byte getTileType(final int n, final int n2) {
		return this.tileTypes[n][n2];
	}
	
	/**
	 * Allows a move from cell (n, n2) in direction n3 when one side is type 2 and the other is 2
	 * to 8, when both share a type from 3 to 8, when an entrance type 9 to 14 meets the type six
	 * lower (11 meets 5), or when the neighbour is a flag cell. Off-map neighbours read -1 and
	 * never match except these rules.
	 */
	public final boolean canMove(final int n, final int n2, final int n3) {
		final byte tileType = this.getTileType(n, n2);
		final byte neighborType = this.getNeighborType(n, n2, n3);
		return (tileType == 2 && neighborType >= 2 && neighborType <= 8) || (neighborType == 2 && tileType >= 2 && tileType <= 8) || (tileType == neighborType && tileType >= 3 && tileType <= 8) || (tileType >= 9 && tileType <= 14 && neighborType - tileType == -6) || neighborType == 15;
	}
	
	/**
	 * Directions 0 to 3 are up-right, down-right, down-left and up-left on the staggered grid,
	 * using the same column rule as the step methods. From (2,3) direction 0 is (1,4); from (3,3)
	 * it is (2,3). Only the row is range-checked, and any other direction returns 0.
	 */
	public final byte getNeighborType(final int n, final int n2, final int n3) {
		switch (n3) {
			case 0: {
				final int n4 = n2;
				final int n5 = n;
				final GameMap gameMap = this;
				int n6 = n4;
				if (n5 % 2 == 0) {
					++n6;
				}
				if (n5 - 1 < 0 || n5 - 1 >= gameMap.tileTypes.length) {
					return -1;
				}
				return gameMap.tileTypes[n5 - 1][n6];
			}
			case 1: {
				final int n7 = n2;
				final int n8 = n;
				final GameMap gameMap2 = this;
				int n9 = n7;
				if (n8 % 2 == 0) {
					++n9;
				}
				if (n8 + 1 < 0 || n8 + 1 >= gameMap2.tileTypes.length) {
					return -1;
				}
				return gameMap2.tileTypes[n8 + 1][n9];
			}
			case 2: {
				final int n10 = n2;
				final int n11 = n;
				final GameMap gameMap3 = this;
				int n12 = n10;
				if (n11 % 2 == 1) {
					--n12;
				}
				if (n11 + 1 < 0 || n11 + 1 >= gameMap3.tileTypes.length) {
					return -1;
				}
				return gameMap3.tileTypes[n11 + 1][n12];
			}
			case 3: {
				final int n13 = n2;
				final int n14 = n;
				final GameMap gameMap4 = this;
				int n15 = n13;
				if (n14 % 2 == 1) {
					--n15;
				}
				if (n14 - 1 < 0 || n14 - 1 >= gameMap4.tileTypes.length) {
					return -1;
				}
				return gameMap4.tileTypes[n14 - 1][n15];
			}
			default: {
				return 0;
			}
		}
	}
	
	public final int getCursorLayer() {
		return this.topLayerIndex(this.cursorRow, this.cursorCol);
	}
	
	public final int[] getCursorPosition() {
		return new int[] { this.cursorRow, this.cursorCol };
	}
	
	public final int[] getCursorPixel() {
		return this.tileToPixel(this.cursorRow, this.cursorCol);
	}
	
	/**
	 * Passing -1 for both places the cursor near the middle of the screen; positions outside the
	 * map or on null cells are ignored.
	 */
	public final void moveCursor(final int n, final int n2) {
		// Returning when nothing changes also means a constructor call to the start cell is a
		// no-op when that cell is (0,0).
		if (this.cursorRow == n && this.cursorCol == n2) {
			return;
		}
		if (n == -1 && n2 == -1) {
			// With half sizes 16 by 8 this gives row 320 / 8 / 2 = 20 and column 240 / 32 / 2 = 3.
			this.cursorRow = 320 / this.halfTileHeight / 2;
			this.cursorCol = 240 / (this.halfTileWidth << 1) / 2;
			return;
		}
		if (n < 0 || n2 < 0 || n >= this.tileLayers.length || n2 >= this.tileLayers[n].length) {
			return;
		}
		if (this.tileLayers[n][n2] != null) {
			this.cursorRow = n;
			this.cursorCol = n2;
		}
	}
	
	/**
	 * Moves the cursor up-right, scrolling after each step. A second step is taken only when the
	 * cursor started on a tower and is still on that same tower, so a multi-cell tower is crossed
	 * in at most two presses' worth of moves.
	 */
	private void stepUpRight() {
		final Tower entityAtCursor = findEntityAtCursor();
		for (int i = 0; i < 2; ++i) {
			int col = this.cursorCol;
			if (this.cursorRow % 2 == 0) {
				++col;
			}
			moveCursor(this.cursorRow - 1, col);
			scrollToCursor();
			if (entityAtCursor == null) {
				break;
			}
			if (findEntityAtCursor() != entityAtCursor) {
				break;
			}
		}
	}
	
	/**
	 * Down-left counterpart of stepUpRight: odd rows shift the column left when moving to the next
	 * row.
	 */
	private void stepDownLeft() {
		final Tower entityAtCursor = findEntityAtCursor();
		for (int i = 0; i < 2; ++i) {
			int col = this.cursorCol;
			if (this.cursorRow % 2 == 1) {
				--col;
			}
			moveCursor(this.cursorRow + 1, col);
			scrollToCursor();
			if (entityAtCursor == null) {
				break;
			}
			if (findEntityAtCursor() != entityAtCursor) {
				break;
			}
		}
	}
	
	/**
	 * Up-left counterpart: odd rows shift the column left when moving to the previous row.
	 */
	private void stepUpLeft() {
		final Tower entityAtCursor = findEntityAtCursor();
		for (int i = 0; i < 2; ++i) {
			int col = this.cursorCol;
			if (this.cursorRow % 2 == 1) {
				--col;
			}
			moveCursor(this.cursorRow - 1, col);
			scrollToCursor();
			if (entityAtCursor == null) {
				break;
			}
			if (findEntityAtCursor() != entityAtCursor) {
				break;
			}
		}
	}
	
	/**
	 * Down-right counterpart: even rows shift the column right when moving to the next row.
	 */
	private void stepDownRight() {
		final Tower entityAtCursor = findEntityAtCursor();
		for (int i = 0; i < 2; ++i) {
			int col = this.cursorCol;
			if (this.cursorRow % 2 == 0) {
				++col;
			}
			moveCursor(this.cursorRow + 1, col);
			scrollToCursor();
			if (entityAtCursor == null) {
				break;
			}
			if (findEntityAtCursor() != entityAtCursor) {
				break;
			}
		}
	}
	
	/**
	 * Codes 50, 52, 54 and 56 are Canvas.KEY_NUM2, KEY_NUM4, KEY_NUM6 and KEY_NUM8, each paired
	 * with a negative code. keyMode 1 maps them to different diagonals than the default mode. It
	 * returns true for every key, handled or not.
	 */
	public final boolean handleKey(final int n) {
		switch (KeySettingScene.keyMode) {
			case 1: {
				switch (n) {
					case -4:
					case 54: {
						this.stepDownRight();
						break;
					}
					case -3:
					case 52: {
						this.stepUpLeft();
						break;
					}
					case -2:
					case 56: {
						this.stepDownLeft();
						break;
					}
					case -1:
					case 50: {
						this.stepUpRight();
						break;
					}
				}
				break;
			}
			default: {
				switch (n) {
					case -4:
					case 54: {
						this.stepUpRight();
						break;
					}
					case -3:
					case 52: {
						this.stepDownLeft();
						break;
					}
					case -2:
					case 56: {
						this.stepDownRight();
						break;
					}
					case -1:
					case 50: {
						this.stepUpLeft();
						break;
					}
				}
				break;
			}
		}
		return true;
	}
	
	/**
	 * Sets the target only; paint moves the camera there. With clamping on, a 640-pixel-wide map
	 * turns x = 450 into 400 so the 240-pixel view stays inside, and negative values become 0.
	 */
	public final void setCamera(int mapPixelWidth, int n, final boolean b) {
		if (b) {
			if (mapPixelWidth + 240 > this.mapPixelWidth) {
				mapPixelWidth = this.mapPixelWidth - 240;
			}
			else if (mapPixelWidth < 0) {
				mapPixelWidth = 0;
			}
			if (n + 320 > this.mapPixelHeight) {
				n = this.mapPixelHeight - 320;
			}
			else if (n < 0) {
				n = 0;
			}
		}
		this.targetX = mapPixelWidth;
		this.targetY = n;
	}
	
	private void loadImages() {
		try {
			final Image d = GraphicsUtil.loadImage(new StringBuffer().append("/").append(this.tilesetName).toString());
			this.animImage = GraphicsUtil.loadImage(new StringBuffer().append("/").append(this.overlayName).toString());
			this.cursorRectImage = GraphicsUtil.loadImage("/g_cursor_rect.png");
			this.cursorSwordImage = GraphicsUtil.loadImage("/g_cursor_sword.png");
			this.backgroundImage = GraphicsUtil.loadImage(this.backgroundPath);
			this.tileImages = new Image[this.tilesetCols * this.tilesetRows];
			// The tileset is cut into equal cells indexed row-major: with 8 columns, index 10 is
			// column 2, row 1.
			final int n = d.getWidth() / this.tilesetCols;
			final int n2 = d.getHeight() / this.tilesetRows;
			for (int i = 0; i < this.tileImages.length; ++i) {
				this.tileImages[i] = Image.createImage(d, i % this.tilesetCols * n, i / this.tilesetCols * n2, n, n2, 0);
			}
			// Off-screen buffer the size of the fixed 240x320 view, rebuilt by paint when dirty.
			this.bufferImage = Image.createImage(240, 320);
			this.cursorWidth = this.cursorRectImage.getWidth();
			this.cursorHalfHeight = this.cursorRectImage.getHeight() / 2;
			System.gc();
			// Passes this as the ImageLoader argument; the two ImageLoader methods at the end
			// resolve the .anu paths to their images.
			final FrameData spriteData = SpriteLoader.loadSpriteData("/Map_Entrance.anu", true, this);
			this.m_entranceSprite = new PopupPanel(spriteData, 0, 0);
			this.m_entranceSprite.setSequence(0);
			this.m_entranceSprite.loopFrame = 0;
			for (int j = 0; j < this.m_effectSprites.length; ++j) {
				final FrameData spriteData2 = SpriteLoader.loadSpriteData(new StringBuffer().append("/effect_map_").append(j).append(".anu").toString(), true, this);
				this.m_effectSprites[j] = new PopupPanel(spriteData2, 0, 0);
				this.m_effectSprites[j].setSequence(0);
				this.m_effectSprites[j].loopFrame = 0;
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Drops the images and resets the camera and its target to zero; because the camera is static,
	 * this also affects other map instances.
	 */
	public final void release() {
		this.tileImages = null;
		this.cursorRectImage = null;
		this.cursorSwordImage = null;
		this.backgroundImage = null;
		this.bufferImage = null;
		this.tileImages = null;
		this.targetX = 0;
		this.targetY = 0;
		cameraX = 0;
		cameraY = 0;
	}
	
	public final int getLayerStep() {
		return this.layerStep;
	}
	
	/**
	 * One pixel position per found entrance, in the same scan order as entrances.
	 */
	public final int[][] getEntrancePixels() {
		final int[][] array = new int[this.entranceCount][2];
		for (int i = 0; i < this.entranceCount; ++i) {
			array[i] = this.tileToPixel(this.entrances[i][0], this.entrances[i][1]);
		}
		return array;
	}
	
	/**
	 * Maps each known sprite data path to its image path; any other path yields null.
	 */
	private static String effectPathFor(final String anObject) {
		String string = null;
		if (anObject.equals("/Map_Entrance.anu")) {
			string = "/Effect_Skill.png";
		}
		else if (anObject.equals("/effect_map_0.anu")) {
			string = "/effect_map_0.png";
		}
		else if (anObject.equals("/effect_map_1.anu")) {
			string = "/effect_map_1.png";
		}
		else if (anObject.equals("/effect_map_2.anu")) {
			string = "/effect_map_2.png";
		}
		return string;
	}
	
	public final Image[] loadImages(final String s, final int n, final int n2) {
		final String effectPathFor = effectPathFor(s);
		return SpriteLoader.loadSingle(effectPathFor);
	}
	
	/**
	 * Resolves the image path the same way, then asks SpriteLoader for frames with n2 to n5 passed
	 * through.
	 */
	public final Image[] loadImagesGrid(final String s, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
		final String effectPathFor = effectPathFor(s);
		return SpriteLoader.loadFrames(effectPathFor, n2, n3, n4, n5);
	}
}
