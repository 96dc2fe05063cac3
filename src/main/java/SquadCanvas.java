import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game screen of one stage. The map's two layers, ground (tiles) and objects (overlayTiles),
 * are drawn from the sprites of /tiles.png into the off-screen view; renderFrame copies the view
 * into the frame that paint shows. FlickerThread animates it.
 */
public class SquadCanvas extends FullCanvas {

    /** Width and height of a sprite and a map cell, in pixels. */
    static final int TILE = 16;
    static boolean stopRequested = false;
    int screenWidth;
    int screenHeight;
    int viewX;
    int viewY;
    int viewCols;
    int viewRows;
    byte[][] tiles;
    byte[][] overlayTiles;
    boolean levelEnded;
    boolean busy;
    boolean cutscene;
    boolean flickerRunning;
    Image sheet, view, frame;
    Graphics viewGraphics, frameGraphics;
    private String level;
    private int levelPos;

    /**
     * Reads the map of stage from /level{stage}.txt: its width and height, then the ground rows,
     * then the object rows, all numbers apart by white space.
     */
    public SquadCanvas(int stage) {
	screenWidth = getWidth();
	screenHeight = getHeight();
	level = SaveData.readResource("/level" + stage + ".txt");
	int w = nextNumber();
	int h = nextNumber();
	tiles = new byte[w][h];
	overlayTiles = new byte[w][h];
	for (int layer = 0; layer < 2; layer++) {
	    for (int y = 0; y < h; y++) {
		for (int x = 0; x < w; x++) {
		    (layer == 0 ? tiles : overlayTiles)[x][y] = (byte) nextNumber();
		}
	    }
	}
	level = null;
	viewCols = Math.min(screenWidth / TILE, w);
	viewRows = Math.min(screenHeight / TILE, h);
	try {
	    sheet = Image.createImage("/tiles.png");
	} catch (Exception e) {
	}
	view = Image.createImage(screenWidth, screenHeight);
	viewGraphics = view.getGraphics();
	frame = Image.createImage(screenWidth, screenHeight);
	frameGraphics = frame.getGraphics();
	viewGraphics.setColor(0, 0, 0);
	viewGraphics.fillRect(0, 0, screenWidth, screenHeight);
	drawMapArea(viewX, viewY, viewCols, viewRows);
	renderFrame(true);
    }

    private final int nextNumber() {
	while (level.charAt(levelPos) <= ' ') {
	    levelPos++;
	}
	int start = levelPos;
	while (levelPos < level.length() && level.charAt(levelPos) > ' ') {
	    levelPos++;
	}
	return Integer.parseInt(level.substring(start, levelPos));
    }

    /**
     * Draws the map cells x..x + w - 1, y..y + h - 1, ground then object, into the view. A cell
     * of 0 is empty.
     */
    final void drawMapArea(int x, int y, int w, int h) {
	for (int yy = y; yy < y + h; yy++) {
	    for (int xx = x; xx < x + w; xx++) {
		int col = xx - viewX;
		int row = yy - viewY;
		viewGraphics.setClip(col * TILE, row * TILE, TILE, TILE);
		viewGraphics.fillRect(col * TILE, row * TILE, TILE, TILE);
		if (tiles[xx][yy] != 0) {
		    drawTileSprite(tiles[xx][yy], col, row, false);
		}
		if (overlayTiles[xx][yy] != 0) {
		    drawTileSprite(overlayTiles[xx][yy], col, row, false);
		}
	    }
	}
    }

    /**
     * Draws sprite id at view cell (col, row); a negative id v is sprite v + 64. The sheet holds
     * 8 sprites a row. b changes nothing on this screen.
     */
    final void drawTileSprite(int id, int col, int row, boolean b) {
	if (id < 0) {
	    id += 64;
	}
	viewGraphics.setClip(col * TILE, row * TILE, TILE, TILE);
	viewGraphics.drawImage(sheet, (col - id % 8) * TILE, (row - id / 8) * TILE, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Copies the view into the frame that paint shows. b changes nothing on this screen.
     */
    final void renderFrame(boolean b) {
	frameGraphics.drawImage(view, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public void paint(Graphics g) {
	g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
}
