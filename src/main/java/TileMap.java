import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
	private int mapWidth;
	private int mapHeight;
	private int cameraX;
	private int cameraY;
	
	private Image buffer;
	
	private Graphics bufferGraphics;
	private Image[] tileImages;
	// Terrain type of each tile index: rows 0 and 1 for the two surface tilesets, row 2 for the terrain layer
	private final int[][] tileTypes = new int[][] { 		{1, 1, 1, 1, 1, 1, 8, 1, 1, 1, 8, 8, 8, 5, 8, 1, 6, 1, 6, 8, 5, 1, 6, 5, 8, 5, 8, 5, 6, 1, 6, 1, 6, 5, 5},
					{1, 1, 1, 1, 1, 1, 1, 1, 8, 8, 1, 1, 1, 1, 1, 8, 1, 1, 1, 1, 1, 1, 1, 8, 6, 1, 6, 1, 6, 5, 8, 8},
					{8, 8, 8, 8, 8, 8, 3, 8, 8, 8, 8, 8, 8, 3, 8, 8, 8, 8, 8, 8, 2, 8, 8, 8, 8, 3, 3, 3, 7, 8, 7, 3, 4, 4, 4, 7, 7, 7, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4}, 
	}; 
		
	private byte[] tiles;
	private byte tileset;
	private int bufferWidth;
	private int bufferHeight;
	private int bufferCols;
	private int bufferRows;
	private int tileWidth;
	private int tileHeight;
	private boolean dirty;
	private int scrollSpeed;
	private int scrollDirection;
	private int firstCol;
	private int firstRow;
	private int offsetX;
	private int offsetY;

	public final void loadMap(final int whichMap) {
		tileImages = new Image[2];
		int tilesetImageIndex = 0;
		try {
			final DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/m.dat")); // Open stream for map data
			GameCanvas.readOffsetDelta(dis, whichMap);	// Seek to the correct offset for the chosen map
			for (int i = 0; i < 2; ++i) {
				final String tileLayerFile = dis.readUTF();
				// tileset is set only by the surface files, and 27 and 28 match loadImages. The
				// terrain file leaves tileset unchanged.
				if (tileLayerFile.equals("/surface1.png")) {
					tileset = 0;
					tilesetImageIndex = 27;
				}
				else if (tileLayerFile.equals("/surface2.png")) {
					tileset = 1;
					tilesetImageIndex = 28;
				}
				else if (tileLayerFile.equals("/terrain.png")) {
					tilesetImageIndex = 29;
				}
				
				

				tileImages[i] = GameCanvas.loadImage(tilesetImageIndex);
			

			}

			mapWidth = GameCanvas.readUShort(dis);		// Width of the map, in tiles
			mapHeight = GameCanvas.readUShort(dis);		// Height of the map, in tiles
			tileWidth = GameCanvas.readUByte(dis);		// Width of a tile, in pixels
			tileHeight = GameCanvas.readUByte(dis);		// Height of a tile, in pixels
			// Each cell is two bytes, layer 0 then layer 1, stored row-major.
			tiles = new byte[mapWidth * mapHeight * 2];	// Create tile array to store tiles that each represent two bytes (for two layers)
			dis.readFully(tiles); 						// Fill the tile array with the next mapWidth * mapHeight * 2 bytes
			dis.close();								// Close data stream
            System.gc();
		} catch (final Exception e) {
		    System.out.println("loadmapError");
		}
	}
	
	// Creates a double buffer to draw tiles on
	// so that the whole world does not have to be redrawn every frame
	private void createBuffer() {
		// Each axis gets one spare tile when 128 or 150 divides evenly, otherwise two, capped at
		// the map size. For example, a width of 16 gives 8 + 1 = 9 columns and a width of 24 gives
		// 5 + 2 = 7.
		final int extraCol = 128 % tileWidth;
		final int extraRow = 150 % tileHeight;
		bufferCols = Math.min(128 / tileWidth + (extraCol == 0? 1 : 2), mapWidth);
		bufferRows = Math.min(150 / tileHeight + (extraRow == 0? 1 : 2), mapHeight);
		bufferWidth = bufferCols * tileWidth;
		bufferHeight = bufferRows * tileHeight;
		buffer = Image.createImage(bufferWidth, bufferHeight);
		bufferGraphics = buffer.getGraphics();
	}
	
	// Free storage used by TileMap
	public final void unload() {
		tiles = null;
		tileImages = null;
		buffer = null;
		// With buffer null and dirty set, the next paint rebuilds the buffer.
		dirty = true;
		bufferGraphics = null;
	}
	
	// Free storage used by TileMap images
	public final void releaseImages() {
		tileImages[0] = tileImages[1] = null;
	}
	
	// Load required memory for TileMap images
	public final void loadImages() {
		if (tileImages[0] == null) {	
			// 27 + tileset gives 27 or 28, the same images loadMap picks. Slot 1 always gets the
			// terrain image.
			tileImages[0] = GameCanvas.loadImage(27 + tileset);
			tileImages[1] = GameCanvas.loadImage(29);
		}
	}
	
	
	// Set the position of the camera on a map (moves the centered point to the camera's position
	// in this case)
	public final void setCamera(int x, int y) {
		// The camera centres on the point (64 and 75 are half the 128x150 view) and is clamped to
		// the map. On a map smaller than the view, the upper bound is negative and Math.min
		// returns it.
		cameraX = Math.min(Math.max(x - 64, 0), mapWidth * tileWidth  - 128);
		cameraY = Math.min(Math.max(y - 75, 0), mapHeight * tileHeight - 150);
		dirty = true;
	}
	
	public final void setScrollSpeed(final int speed) {
		scrollSpeed = speed;
	}
	
	public final void setScrollDirection(final int direction) {
		scrollDirection = direction;
	}
	
	// Move the camera by the scroll speed in the scroll direction,
	// without going past the edges of the map
	public final void scroll() {
		switch (scrollDirection) {
			case 1: // up
				if (cameraY > 0) {
					// Math.min stops the step exactly at the edge instead of overshooting.
					cameraY -= Math.min(scrollSpeed, cameraY);
				}
				break;
			case 2: // down
				if (cameraY < mapHeight * tileHeight  - 150) {
					cameraY += Math.min(scrollSpeed, (mapHeight * tileHeight  - 150) - cameraY);
				}
				break;
			case 3: // left
				if (cameraX > 0) {
					cameraX -= Math.min(scrollSpeed, cameraX);
				}
				break;
			case 4: // right
				if (cameraX < mapWidth * tileWidth  - 128) {
					cameraX += Math.min(scrollSpeed, (mapWidth * tileWidth  - 128) - cameraX);
				}
				break;
			case 5: // up-left
				if (cameraY > 0) {
					cameraY -= Math.min(scrollSpeed, cameraY);
				}
				if (cameraX > 0) {
					cameraX -= Math.min(scrollSpeed, cameraX);
				}
				break;
			case 6: // up-right
				if (cameraY > 0) {
					cameraY -= Math.min(scrollSpeed, cameraY);
				}
				if (cameraX < mapWidth * tileWidth  - 128) {
					cameraX += Math.min(scrollSpeed, (mapWidth * tileWidth  - 128) - cameraX);
				}
				break;
			case 7: // down-left
				if (cameraY < mapHeight * tileHeight  - 150) {
					cameraY += Math.min(scrollSpeed, (mapHeight * tileHeight  - 150) - cameraY);
				}
				if (cameraX > 0) {
					cameraX -= Math.min(scrollSpeed, cameraX);
				}
				break;
			case 8: // down-right
				if (cameraY < mapHeight * tileHeight  - 150) {
					cameraY += Math.min(scrollSpeed, (mapHeight * tileHeight  - 150) - cameraY);
				}
				if (cameraX < mapWidth * tileWidth  - 128) {
					cameraX += Math.min(scrollSpeed, (mapWidth * tileWidth  - 128) - cameraX);
				}
				break;
			}
	}

	
	// Draws the visible part of the map, refreshing the buffer as needed
	public final void paint(final Graphics graphics) {
		if (dirty) {	
			if (buffer == null) {
				this.createBuffer();
			}
			firstCol = cameraX / tileWidth;
			firstRow = cameraY / tileHeight;
			offsetX = 0;
			offsetY = 0;
			
			drawTiles(firstCol, firstRow, bufferCols, bufferRows);
			dirty = false;
		}
		else {															// If most of the data in the visible buffer hasn't been refreshed...
			if (firstCol * tileWidth > cameraX) {								// If the firstCol is ahead of our left bound...
				firstCol--;
				// Adding bufferWidth before % keeps the offset non-negative, since Java's % keeps
				// the dividend's sign. For example, offset 0, tile 16 and width 144 give 128.
				offsetX = (offsetX - tileWidth + bufferWidth) % bufferWidth;	// ...fix the offset
				// firstCol and offsetX move first, so drawTiles writes the new left column into
				// the slot that is now first.
				drawTiles(firstCol, firstRow, 1, bufferRows);					// redraw the newly exposed left column
			} else if ((firstCol + bufferCols) * tileWidth < cameraX + 128) {	// If the column after all columns in the buffer is before the 
				// The new column is drawn before firstCol and offsetX advance, so it lands at the
				// old offsetX, which is the slot of the column being dropped.
				drawTiles(firstCol + bufferCols, firstRow, 1, bufferRows);		// ...right side of the visible window...
				firstCol++;
				offsetX = (offsetX + tileWidth) % bufferWidth;					// ...fix the offset
			}
			// Do the same for rows
			
			if (firstRow * tileHeight > cameraY) {								
				firstRow--;														
				offsetY = (offsetY - tileHeight + bufferHeight) % bufferHeight;	
				drawTiles(firstCol, firstRow, bufferCols, 1);					
			} else if ((firstRow + bufferRows) * tileHeight < cameraY + 150) {	
				drawTiles(firstCol, firstRow + bufferRows, bufferCols, 1);		
				firstRow++;														
				offsetY = (offsetY + tileHeight) % bufferHeight;				
			}
		}
		
		// This is the buffer position of the view's top-left corner: the camera's offset inside
		// the first tile plus where that tile sits in the ring.
		final int bufferX = cameraX - firstCol * tileWidth + offsetX;
		final int bufferY = cameraY - firstRow * tileHeight + offsetY;
		// firstWidth and firstHeight give the size of the part before the buffer wraps. The rest
		// of the view comes from the buffer's left and top edges.
		final int firstWidth = Math.min(bufferWidth - bufferX, 128);
		final int firstHeight = Math.min(bufferHeight - bufferY, 150);
		
		// Draw the part of the buffer to the graphics buffer
		graphics.setClip(0, 0, firstWidth,  firstHeight);
		graphics.drawImage(buffer, -bufferX, -bufferY, Graphics.TOP | Graphics.LEFT);
		// Same for the lower right block
		if (firstWidth < 128 && firstHeight < 150) {
			graphics.setClip(firstWidth,  firstHeight,  128 - firstWidth, 150 - firstHeight);
			// The wrapped corner is taken from the buffer origin.
			graphics.drawImage(buffer, firstWidth, firstHeight, Graphics.TOP | Graphics.LEFT);
		}
		if (firstWidth < 128) {
			graphics.setClip(firstWidth, 0, 128 - firstWidth, firstHeight);
			graphics.drawImage(buffer, firstWidth, -bufferY, Graphics.TOP | Graphics.LEFT);
		}
		if (firstHeight < 150) {
			graphics.setClip(0, firstHeight, firstWidth, 150 - firstHeight);
			graphics.drawImage(buffer, -bufferX, firstHeight, Graphics.TOP | Graphics.LEFT);
		}
		
	}
	
	private void drawTiles(int col, int row, int numCols, int numRows) {
		
		// After numCols cells, this skips the rest of the map row to reach the same column on the
		// next row.
		final int leftoverCols = mapWidth - numCols;		// Difference in buffered Columns
		int startIndex = (row * mapWidth + col) * 2;	// Index of the first cell's two layer bytes
		int ox = offsetX;	// offsetX is the pixel offset for the buffer surface
		int startY = offsetY; 	// Same for Y
		
		for (int y = 0; y < numRows; ++y) {
			int startX = ox;
			for (int x = 0; x < numCols; ++x) {
				
				// Cells beyond the end of the tile data are not drawn.
				if (startIndex > tiles.length - 1) {
					return;
				}
				for (int i = 0; i < 2; ++i) { // One byte per layer
					final int data = tiles[startIndex++] & 0xFF;
					final int tile = data & 0x3F; // Tile index; the top two bits are the mirror flags
					if (tile != 0x3F) {// 63 marks an empty cell
						final int trans = GameCanvas.combineFlags((data & 0x80) != 0, (data & 0x40) != 0);
						
						
						
						// The tile index is read row by row across the image. For example, a
						// 128-wide image with 16-pixel tiles holds 8 per row, so tile 19 is at x
						// 48, y 32.
						final int tileX = (tile % (tileImages[i].getWidth() / tileWidth)) * tileWidth;
						final int tileY = (tile / (tileImages[i].getWidth() / tileWidth)) * tileHeight;
						GameCanvas.drawImageRegion(bufferGraphics, tileImages[i], tileX, tileY, tileWidth, tileHeight, trans, startX, startY);
					}
				}
				startX = (startX + tileWidth) % bufferWidth;
			}
			startY = (startY + tileHeight) % bufferHeight;
			startIndex += leftoverCols * 2;
		}
	}
	public final int getMapWidth() {
		return mapWidth;
	}
	
	public final int getMapHeight() {
		return mapHeight;
	}
	
	public final int getTileWidth() {
		return tileWidth;
	}
	
	public final int getTileHeight() {
		return tileHeight;
	}
	
	public final int getCameraX() {
		return cameraX;
	}
	
	public final int getCameraY() {
		return cameraY;
	}
	
	
	
	// Returns the terrain type of every map cell, shifted left by 5
	public final byte[] getTileTypes() {
		// type lives outside the loop, so a cell with both layers empty (63) or past their rows
		// repeats the previous cell's type, or 0 for the first. A non-empty terrain layer
		// overrides the surface.
		int type = 0;
		final byte[] ret = new byte[mapWidth * mapHeight];

		for (int i = 0; i < tiles.length; i+=2) {
			for (int layer = 0; layer < 2; layer++) {
				final int data = tiles[i + layer] & 0x3F;
				if (data < tileTypes[layer == 0 ? tileset : 2].length) {
					type = tileTypes[layer == 0 ? tileset : 2][data];
				}
			}
			// The type fills the upper bits of the byte. For example, 5 << 5 = 160 is stored as
			// -96.
			ret[i / 2] = (byte)(type << 5);
		}
		return ret;
	}
	
	public final byte getTypeAt(final int x, final int y) {
		// Only the surface layer is read here. An empty surface (63) or one past its row is type 0.
		final int data = tiles[(y * mapWidth + x) * 2] & 0x3F;
		final int type = data < tileTypes[tileset].length ? tileTypes[tileset][data] : 0;
		return (byte)(type << 5);
	}
	
	public final int getScrollDirection() {
		return scrollDirection;
	}

	public final void setTileByte(int x, int y, byte data, int layer) {
		// Any edit forces a full buffer redraw on the next paint.
		tiles[(y * mapWidth + x) * 2 + layer] = data;
		dirty = true;
	}

	public final void drawPreview(final Graphics graphics, final int x, final int y) {
		// The source region is at x 24 and y 96 in the terrain image.
		GameCanvas.drawImageRegion(graphics, tileImages[1], 24, 96, tileWidth, tileHeight, 0, x, y);
	}
}
