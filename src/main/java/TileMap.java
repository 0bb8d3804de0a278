/*
 * Draws a grid of tile values by cutting cells out of a single tileset image. initialize
 * precomputes each tileset cell's pixel position and stores the map array. paint copies the
 * caller's clip rectangle into fields, skips whole columns and rows before it, and passes the
 * visible block to drawCells. drawCells clips each cell to its rectangle and draws the whole
 * tileset shifted under it. paint then restores the caller's clip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// This class reads and draws a tile map. It can read the map's data from a provided byte array.

public final class TileMap {
	int offsetX;
	int offsetY;
	int cellWidth; // The width of each cell on the map.
	int cellHeight; // The height of each cell on the map.
	int columns; // The number of columns the tileset has.
	int rows; // The number of rows the tileset has.
	boolean hasPalette;
	int[] palette;
	public Image image; // The tileset image.
	int mapColumns;
	int mapRows;
	byte[] tileIndices;
	int clipLeft;
	int clipTop;
	int clipRight;
	int clipBottom;
	int[] cellOffsetX;
	int[] cellOffsetY;

	public final void initialize(final int columns, final int rows, final Image image, final int cellWidth, final int cellHeight, final byte[] tiles) {
		this.image = image;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		// The columns and rows arguments size the map; the tileset grid comes from the image, e.g.
		// a 64x32 image with 16x16 cells gives 4 columns, 2 rows, 8 cells.
		this.columns = image.getWidth() / cellWidth;
		this.rows = image.getHeight() / cellHeight;
		final int length = this.columns * this.rows;
		this.cellOffsetX = new int[length];
		this.cellOffsetY = new int[length];
		// Cell i sits at column i % columns and row i / columns; with 4 columns, cell 6 starts at
		// pixel (32, 16).
		for (int i = 0; i < length; ++i) {
		   final int rowIndex = i / this.columns;
			this.cellOffsetX[i] = (i - rowIndex * this.columns) * cellWidth;
			this.cellOffsetY[i] = rowIndex * cellHeight;
		}

		this.mapColumns = columns;
		this.mapRows = rows;
		byte[] cells = tiles;
		// Without a tile array a zeroed one is made, so every tile starts empty.
		if (tiles == null) {
			cells = new byte[rows * this.mapColumns];
		}

		this.tileIndices = cells;
	}

	// Sets the index of the cell on a specific tile of the map.
	public final void setCell(int tileX, int tileY, int tileIndex) {
		this.tileIndices[tileY * this.mapColumns + tileX] = (byte) tileIndex;
	}

	// Draws the cells of the tile map.
	final void drawCells(
			final Graphics graphics, int startX, int startY, final int startColumn, final int startRow, final int nbColumns, final int nbRow) {
		int tileIndice = startRow * this.mapColumns + startColumn;
		for (int row = 0; row < nbRow; row++) {
			int cellX = startX;
			int clipY = startY;
			// Clamping both edges to the clip gives a visible height of 0 for a row wholly outside
			// it.
			if (startY < this.clipTop) {
				clipY = this.clipTop;
			} else if (clipY > this.clipBottom) {
				clipY = this.clipBottom;
			}

			int clipBottomY = startY + this.cellHeight;
			if (clipBottomY < this.clipTop) {
				clipBottomY = this.clipTop;
			} else if (clipBottomY > this.clipBottom) {
				clipBottomY = this.clipBottom;
			}

			final int visibleHeight = clipBottomY - clipY;
			for (int col = 0; col < nbColumns; col++) {
			   int cellIndex;
				// Stored values are one above the cell index, so 0 yields -1 and is skipped;
				// without a palette the byte is read unsigned (up to 255), and with one, values
				// -1, -2 select palette[0], palette[1].
				if (!this.hasPalette) {
					cellIndex = (this.tileIndices[tileIndice] & 0xff) - 1;
				} else if (this.tileIndices[tileIndice] < 0) {
					cellIndex = this.palette[-this.tileIndices[tileIndice] - 1] - 1;
				} else {
					cellIndex = this.tileIndices[tileIndice] - 1;
				}

				if (cellIndex != -1) {
					int clipX = cellX;
					if (clipX < this.clipLeft) {
						clipX = this.clipLeft;
					} else if (clipX > this.clipRight) {
						clipX = this.clipRight;
					}

					int clipRightX = cellX + this.cellWidth;
					if (clipRightX < this.clipLeft) {
						clipRightX = this.clipLeft;
					} else if (clipRightX > this.clipRight) {
						clipRightX = this.clipRight;
					}

					graphics.setClip(clipX, clipY, clipRightX - clipX, visibleHeight);
					// Drawing the whole tileset offset by the cell's position, under a clip the
					// size of one cell, shows only that cell.
					graphics.drawImage(this.image, cellX - this.cellOffsetX[cellIndex], startY - this.cellOffsetY[cellIndex],
							Graphics.LEFT | Graphics.TOP);
				}

				cellX += this.cellWidth;
				++tileIndice;
			}
			startY += this.cellHeight;
			// Moves from the end of this row's drawn span to startColumn in the next map row.
			tileIndice += this.mapColumns - nbColumns;
		}
	}

	public final void paint(final Graphics graphics, int offsetX, int offsetY) {
		this.clipLeft = graphics.getClipX();
		this.clipTop = graphics.getClipY();
		this.clipRight = this.clipLeft + graphics.getClipWidth();
		this.clipBottom = this.clipTop + graphics.getClipHeight();
		int startX = offsetX + this.offsetX;
		int startY = offsetY + this.offsetY;
		if (startX > this.clipRight || startY > this.clipBottom) {
			return;
		}

		final int distX = this.clipLeft - startX;
		final int distY = this.clipTop - startY;
		int startColumn = 0;
		int startRow = 0;
		// Truncating division keeps a partly visible cell, and a map starting inside the clip
		// skips nothing; with clipLeft 0, startX -40 and cellWidth 16, two columns are skipped and
		// startX becomes -8.
		final int skipColumns = distX / this.cellWidth;
		if (skipColumns > 0) {
			startX += skipColumns * this.cellWidth;
			startColumn += skipColumns;
		}

		final int skipRows = distY / this.cellHeight;
		if (skipRows > 0) {
			startY += skipRows * this.cellHeight;
			startRow += skipRows;
		}

		// Cells needed to reach the clip's far edge, rounded up and capped by the map: clipRight
		// 100 from startX -8 is 108/16, so 7 columns.
		this.drawCells(graphics, startX, startY, startColumn, startRow,
				Math.min(this.mapColumns - startColumn,
						(this.clipRight - startX) / this.cellWidth + ((this.clipRight - startX) % this.cellWidth != 0 ? 1 : 0)),
				Math.min(this.mapRows - startRow,
						(this.clipBottom - startY) / this.cellHeight + ((this.clipBottom - startY) % this.cellHeight != 0 ? 1 : 0)));
		graphics.setClip(this.clipLeft, this.clipTop, this.clipRight - this.clipLeft, this.clipBottom - this.clipTop);
	}

	public TileMap(final int mapColumns, final int mapRows, final Image image, final int cellWidth, final int cellHeight) {
		this.initialize(mapColumns, mapRows, image, cellWidth, cellHeight, null);
	}
}
