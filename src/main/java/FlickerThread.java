/**
 * Background loop that animates the visible part of the map. On each pass, unless the game is busy
 * or in a cutscene, it redraws every view cell whose overlay code is 32 to 45, switching between
 * that sprite and the next one. It then waits in short slices. Cells with code 44 count down on a
 * shared counter and turn into -19. The loop runs until the static running flag is cleared, so one
 * flag stops every instance.
 */
public final class FlickerThread implements Runnable {

    public long sleepSlices = 10;
    public byte state = 0;
    public Thread thread;
    private SquadCanvas game;
    static boolean running = true;
    int sleepCounter = 0;
    int loopIndex = 0;
    int maxWaitTicks;
    int startOffset;
    int fieldX;
    int waitCounter = 0;
    int phase;
    int idleFrames = 0;
    int tick;
    static boolean flip = false;
    /**
     * Shared by every code-44 cell and every instance, so with two such cells on screen the four
     * decrements that trigger the change take only two flip passes.
     */
    static byte countdown = 3;

    public FlickerThread(SquadCanvas gc) {
	this.game = gc;
	thread = new Thread(this);
	running = true;
	thread.start();
    }

    /**
     * Builds the helper without starting a thread; startOffset centres a 96-px strip, so a width
     * of 128 gives 16.
     */
    public FlickerThread(SquadCanvas gc, boolean useless) {
	this.game = gc;
	fieldX = 0;
	phase = 0;
	tick = 0;
	maxWaitTicks = 10;
	startOffset = (game.screenWidth - 96) / 2;

    }

    public final void animateCells() {
	int xx, yy,
		objID = 0;
	int spriteOffset = 0;
	flip = !flip;
	if (flip) {
	    spriteOffset = 1;
	}
	boolean drawn = false;
	for (yy = 0; yy < game.viewRows; yy++) {
	    for (xx = 0; xx < game.viewCols; xx++) {
		if (game.levelEnded) {
		    return;
		}
		if(SquadCanvas.stopRequested)
		    return;
		objID = 0;
		try {
		    objID = game.overlayTiles[xx + game.viewX][ yy + game.viewY];
		} catch (Exception e) {
		}
		// -20 is drawn and counted exactly like 44.
		if (objID == -20) {
		    objID = 44;
		}

		if (objID >= 32 & objID < 46) {
		    drawn = true;
		    game.drawTileSprite( objID + spriteOffset, xx, yy, true);
		    // Tile 44 changes to -19 after several flicker cycles
		    if (objID == 44 & flip == true) {
			countdown--;
			if (countdown < 0) {
			    countdown = 3;
			    // Writing -19 into both grids makes later passes skip this cell, and drawMapArea
			    // repaints just that one cell.
			    game.tiles[xx + game.viewX][ yy + game.viewY] = (byte) -19;
			    game.overlayTiles[xx + game.viewX][ yy + game.viewY] = (byte) -19;
			    game.drawMapArea( xx + game.viewX,  yy + game.viewY, 1, 1);
			}
		    }
		}
	    }
	}
	if (drawn) {
	    game.renderFrame( true);
	    game.repaint();
	    game.serviceRepaints();
	}
    }

    public final void run() {
	game.flickerRunning = true;
	while (running) {
	    try {
		if (game.busy == false & game.cutscene == false) {
		    animateCells();
		}
		if (!game.levelEnded) {
		    sleepCounter = 0;
		    // Up to sleepSlices pauses of 30 ms, about 300 ms, ending early when the level ends.
		    while (sleepCounter < sleepSlices && !game.levelEnded) {
			Thread.sleep(30);
			sleepCounter++;
		    }
		}

	    } catch (Exception e) {
	    }
	}
	game.flickerRunning = false;
	System.gc();
    }
}
