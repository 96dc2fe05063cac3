/*
 * Full-screen menu canvas for the game. Every screen is drawn into the off-screen backImage, and
 * paint only copies it. A key press goes through keyPressed to updateMenu, which maps configured
 * keys to keypad codes. It then routes the key to an open text page (handleKey), the options list
 * (screenState 2) or the main menu (screenState 0). Settings are loaded from SaveData and saved
 * back on every toggle. Choosing a new game or continue calls loadGame, which frees the canvas's
 * resources and sets ready, after which the same key press opens a GameScreen.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainCanvas extends FullCanvas {

    int screenHeight;
    boolean lightOn;
    String currentLabel;
    int itemCount;
    int keyCode;
    byte marginY;
    byte marginX;
    /**
     * When set, the next updateMenu opens the YOU WIN! page in yellow colours; returnToMenu clears
     * it.
     */
    static boolean hardMode = false;
    int scrollPercent;
    byte scrollOffset;
    private String pageTitle;
    Image backImage, backgroundImage, spareImage;
    byte headerMode;
    Runtime runtime;
    private String layoutText;
    byte pageIndex;
    int lastSelection;
    int currentLevel;
    boolean clearBackground;
    Font font;
    static boolean paused = false;
    int stage;
    /**
     * Level chosen by the key sequence on the introduction page; loadGame uses it only when it is
     * 1 to 3.
     */
    byte startLevel;
    boolean needsInit;
    int maxItems;
    Graphics backGraphics, spareGraphics;
    boolean loading = true;
    int screenWidth;
    int bufferSize;
    boolean ready;
    int charWidth;
    int visibleRows;
    private String[] pageTitles;
    int maxCharsPerLine;
    /**
     * 0 for the main menu, 2 for the options list; buildMenu picks its labels from this.
     */
    int screenState;
    byte[][] cellGrid;
    int maxIndex;
    boolean needsLayout;
    boolean poundPressed;
    /**
     * Holds both the menu labels and the wrapped lines of a text page, so opening a page
     * overwrites the menu until buildMenu runs again.
     */
    private String[] menuItems;
    boolean soundOn;
    int lastIndex;
    boolean sevenPressed;
    int lineHeight;
    boolean popupOpen;
    int offsetX;
    boolean vibroOn;
    int offsetY;
    int menuIndex;
    static boolean showHints = false;
    static boolean showSplash = true;
    byte[] byteBuffer;

    public MainCanvas() {
	screenWidth = getWidth();
	screenHeight = getHeight();
	offsetX = 0;
	offsetY = 0;
	ready = false;
	soundOn = true;
	vibroOn = true;
	lightOn = true;
	headerMode = 1;
	needsInit = true;
	// Placeholder until initialize loads the saved settings.
	currentLevel = 7;
	stage = currentLevel;
	lastIndex = -1;
	bufferSize = 512;
	byteBuffer = new byte[bufferSize + 2];
	cellGrid = new byte[4][16];
	clearBackground = true;
	maxItems = 100;
	menuItems = new String[maxItems + 2];
	menuIndex = 1;
	screenState = 0;
	lastSelection = -1;
	maxIndex = 6;
	font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	charWidth = 6;
	lineHeight = 10;
	// A width of 128 with 6-px characters gives 128/6 - 1 = 20.
	maxCharsPerLine = screenWidth / charWidth - 1;
	marginX = 0;
	marginY = 1;
	visibleRows = 10;
	scrollOffset = 0;
	itemCount = 1;
	scrollPercent = 100;
	pageTitles = new String[]{"HELP", "CREDITS", "INTRODUCTION", "YOU WIN!"};
	pageIndex = 0;
	needsLayout = true;
	popupOpen = false;
	runtime = Runtime.getRuntime();
	sevenPressed = false;
	poundPressed = false;
	startLevel = 0;
	keyCode = 0;
	// Back buffer that all drawing targets; paint just copies it.
	backImage = Image.createImage(screenWidth, screenHeight);
	backGraphics = backImage.getGraphics();
    }

    /**
     * Applies a cheat level, shows the loading screen and saves settings. It then drops the
     * canvas's images, strings and buffers before a collection, so that memory is free for the
     * game. Setting ready last makes keyPressed open the GameScreen and makes updateMenu stop
     * drawing the menu.
     */
    private final void loadGame() {
	if (startLevel > 0 & startLevel < 4) {
	    stage = startLevel;
	    currentLevel = startLevel;
	}
	// With up false this also runs the progress bar, about 3 s of sleeps.
	showMessage("LOADING . . .", false);
	loading = true;
	saveSettings();
	backImage = null;
	backGraphics = null;
	spareImage = null;
	spareGraphics = null;
	backgroundImage = null;
	layoutText = null;
	pageTitle = null;
	currentLabel = null;
	pageTitles = null;
	menuItems = null;
	byteBuffer = null;
	cellGrid = null;
	font = null;
	runtime = null;
	System.gc();
	ready = true;
    }

    private final void loadSettings() {
	SaveData s = new SaveData();
	s.load();
	currentLevel = s.currentLevel;
	soundOn = s.soundOn;
	vibroOn = s.vibroOn;
	lightOn = s.lightOn;
	stage = s.stage;

    }

    private final void saveSettings() {
	SaveData s = new SaveData();
	s.currentLevel = currentLevel;
	s.soundOn = soundOn;
	s.vibroOn = vibroOn;
	s.lightOn = lightOn;
	s.stage = stage;
	s.save();
    }

    /**
     * Keys are ignored during the splash and until showCanvas has finished.
     */
    protected final void keyPressed(int keyCode) {
	if (showSplash == true | loading == true) {
	    return;
	}
	this.keyCode = keyCode;
	updateMenu();
	repaint();
	serviceRepaints();
	// ready turns true only inside loadGame, so the game opens on the same press that started
	// loading.
	if (ready) {
	    paused = false;
	    new GameScreen().open();
	}
    }

    /**
     * Handles a key while a text page is open: 2 and 8 scroll, and 5 or fire closes the page. On
     * the introduction page the sequence #, 7, then 2 or 3 sets startLevel, and any other key
     * there clears it.
     */
    private final void handleKey(Graphics g, int keyCode) {
	switch (keyCode) {
	    case Canvas.KEY_NUM2:
		if (scrollOffset > 0) {
		    scrollOffset--;
		}
		break;
	    case Canvas.KEY_NUM8:
		// Scrolling down stops once drawItemList reports the bottom as 100 percent.
		if (scrollPercent < 100) {
		    scrollOffset++;
		}
		break;
	    case Canvas.KEY_NUM5:
		keyCode = SaveData.fireKey;
		break;
	}
	// Closing a page skips drawing; returnToMenu decides what the menu does next.
	if (keyCode == SaveData.fireKey) {
	    returnToMenu();
	    return;
	}
	switch (pageIndex) {
	    case 2:
		switch (keyCode) {
		    case Canvas.KEY_NUM7:
			if (poundPressed) {
			    sevenPressed = true;
			}
			break;
		    case Canvas.KEY_POUND:
			poundPressed = true;
			break;
		    case Canvas.KEY_NUM2:
			if (sevenPressed) {
			    startLevel = 2;
			} else {
			    poundPressed = false;
			}
			sevenPressed = false;
			break;
		    case Canvas.KEY_NUM3:
			if (sevenPressed) {
			    startLevel = 3;
			} else {
			    poundPressed = false;
			}
			sevenPressed = false;
			break;
		    default:
			poundPressed = false;
			sevenPressed = false;
			startLevel = 0;
			break;
		}
		break;
	}
	// Runs once, until returnToMenu sets clearBackground again.
	if (clearBackground) {
	    g.setColor(255, 255, 255);
	    g.setClip(0, 0, screenWidth, screenHeight);
	    g.fillRect(0, 0, screenWidth, screenHeight);
	    clearBackground = false;
	}
	// pageIndex into pageTitles: 0 HELP, 1 CREDITS, 2 INTRODUCTION, 3 YOU WIN!.
	pageTitle = pageTitles[pageIndex];
	// Text is fetched and wrapped only on the first draw after resetLayout. A null page leaves
	// needsLayout true, so nothing is drawn now and the next key tries again.
	if (needsLayout) {
	    layoutText = new SaveData().loadPage(pageTitle);
	    if (layoutText == null) {
		screenWidth = getWidth();
		return;
	    }
	    wrapText(layoutText, maxCharsPerLine, marginX, marginY);
	    needsLayout = false;
	}

	drawItemList(g, headerMode, pageTitle, charWidth, lineHeight, marginX, marginY);
    }

    /**
     * Fills menuItems from the label table and returns how many rows to show. The main menu copies
     * six labels (New Game to Exit) but returns 5, so the drawn rows stop at Credits. The options
     * list copies Sound, Vibro, Light and Back and returns 4.
     */
    private final byte buildMenu(int state) {
	String[] labels = {"New Game", "Continue", "Options", "Help", "Credits", "Exit", "Sound Off",
	    "Vibro Off", "Light Off", "Back", "Sound On", "Vibro On", "Light On"};
	int shownItems = 5;
	int menu_start = 0;
	int menu_end = 6;
	switch (state) {
	    case 2:
		menu_start = 6;
		menu_end = 10;
		shownItems = 4;
		break;
	    default:
		break;
	}

	// Each toggle label names the current state: with sound on, row 0 reads Sound On.
	if (soundOn == true) {
	    labels[6] = labels[10];
	}
	if (vibroOn == true) {
	    labels[7] = labels[11];
	}
	if (lightOn == true) {
	    labels[8] = labels[12];
	}
	int i = 0;
	int m = 0;
	for (i = menu_start; i < menu_end; i++) {
	    menuItems[m] = labels[i];
	    m++;
	}
	return (byte) shownItems;
    }

    /**
     * Paints a black framed screen with s and a second line, the "ln" page entry for the current
     * stage. With a height of 128 the base row is 59: up false draws s at 59 and the entry at 44,
     * while up true draws s at 44 and the entry at 59.
     */
    private final void showMessage(String s, boolean up) {
	backGraphics.setClip(0, 0, screenWidth, screenHeight);
	backGraphics.setColor(0, 0, 0);
	backGraphics.fillRect(0, 0, screenWidth, screenHeight);
	backGraphics.setColor(153, 255, 255);
	backGraphics.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
	int pos = screenHeight / 2 - 5;
	int dir = -15;
	if (up == true) {
	    pos += dir;
	    dir = -dir;
	}
	int c = 0;
	for (; c < 2;) {
	    if (c == 1) {
		pos += dir;
		s = new SaveData().loadPageEntry("ln", stage - 1);
	    }
	    drawCenteredText(s, pos);
	    c++;
	}
	// Progress bar of 11 steps with 300 ms between them, about 3 s. At a width of 128, step i
	// fills 104*i/10 px, so step 5 fills 52.
	if (up == false) {
	    backGraphics.setClip(0, 0, screenWidth, screenHeight);
	    int w = 10;
	    int i = 0;
	    for (; i <= w;) {
		backGraphics.drawRect(8, screenHeight - 15, screenWidth - 20, 6);
		int n = (screenWidth - 24) * i / w;
		backGraphics.fillRect(10, screenHeight - 13, n, 3);
		repaint();
		serviceRepaints();
		if (i < w) {
		    try {
			Thread.sleep(300);
		    } catch (Exception e) {
		    }
		}
		i++;
	    }

	}
	repaint();
	serviceRepaints();
    }

    /**
     * The 128 px wide image is loaded once, then drawn in clipped slices to build the header, 5
     * button rows 16 px apart and a footer.
     */
    void drawMenuBackground(Graphics g) {
	try {
	    // Loaded once and kept until loadGame drops it; a failed load leaves it null.
	    if (backgroundImage == null) {
		backgroundImage = Image.createImage("/or.png");
	    }
	} catch (Exception e) {
	}
	g.setClip(0, 0, screenWidth, screenHeight);
	g.setColor(0, 0, 0);
	g.fillRect(0, 0, screenWidth, screenHeight);
	g.setClip(offsetX, offsetY, 128, 9);
	g.drawImage(backgroundImage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
	for (int y = 0; y < 5; y++) {
	    int offset_y = y * 16;
	    // Each 12-px row shows image rows 8 to 19, the two 2-px strips below it both repeat image
	    // rows 18 and 19, and a black 60x12 box at x+19 then sits behind the label.
	    g.setClip(offsetX, offsetY + 9 + offset_y, 128, 12);
	    g.drawImage(backgroundImage, offsetX, offsetY + 9 - 8 + offset_y, Graphics.TOP | Graphics.LEFT);
	    g.setClip(offsetX, offsetY + 9 + 12 + offset_y, 128, 2);
	    g.drawImage(backgroundImage, offsetX, offsetY + 9 - 8 + 2 + offset_y, Graphics.TOP | Graphics.LEFT);
	    g.setClip(offsetX, offsetY + 9 + 12 + 2 + offset_y, 128, 2);
	    g.drawImage(backgroundImage, offsetX, offsetY + 9 - 8 + 4 + offset_y, Graphics.TOP | Graphics.LEFT);
	    g.setClip(0, 0, 128, 128);
	    g.fillRect(offsetX + 19, offsetY + 9 - 1 + offset_y, 60, 12);
	}
	int bh = 16;
	// Footer, starting 87 px below offsetY: 28 px from image rows 44 to 71, then 4 px from rows 73
	// to 76, then 9 px from rows 77 to 85.
	g.setClip(offsetX, offsetY + bh * 5 + 7, 128, 28);
	g.drawImage(backgroundImage, offsetX, offsetY + bh * 5 + 7 - 44, Graphics.TOP | Graphics.LEFT);
	g.setClip(offsetX, offsetY + bh * 5 + 7 + 28, 128, 4);
	g.drawImage(backgroundImage, offsetX, offsetY + bh * 5 + 7 - 1 - 44, Graphics.TOP | Graphics.LEFT);
	g.setClip(offsetX, offsetY + bh * 5 + 7 + 28 + 5, 128, 9);
	g.drawImage(backgroundImage, offsetX, offsetY + bh * 5 + 7 - 44, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Runs once per needsInit: restores saved settings, then draws the menu with keyCode 0 so no
     * menu action fires.
     */
    final void initialize() {
	needsInit = false;
	loadSettings();
	keyCode = 0;
	updateMenu();
    }

    /**
     * The first call shows the splash for 3 s; after that it fills the buffer and places the
     * 128x128 menu layout.
     */
    private final void drawScreen(Graphics g) {
	try {
	    if (showSplash) {
		Image img = Image.createImage("/lz.png");
		backGraphics.drawImage(img, (screenWidth / 2) - 21, (screenHeight / 2) - 21, Graphics.TOP | Graphics.LEFT);
		drawCenteredText("© 2004 Sample Games", screenHeight - 10);
		repaint();
		serviceRepaints();
		Thread.sleep(3000);
		showSplash = false;
	    }
	} catch (Exception e) {
	}

	g.setClip(0, 0, screenWidth, screenHeight);
	backGraphics.setColor(153, 153, 102);
	backGraphics.fillRect(0, 0, screenWidth, screenHeight);

	offsetX = 0;
	offsetY = 0;
	// Rows 0 and 5 are placed as 1 and 4, so the shift on small screens stays between those two
	// positions.
	int mi = menuIndex;
	switch (menuIndex) {
	    case 0:
		mi = 1;
		break;
	    case 5:
		mi = 4;
		break;
	    default:
		break;
	}
	if (screenWidth > 128) {
	    offsetX = (screenWidth - 128) / 2;
	}
	if (screenHeight > 128) {
	    offsetY = (screenHeight - 128) / 2;
	}
	// Screens under 126 px shift the layout so the selected row stays in view; for example, a
	// height of 96 with row 3 gives offsetY 48 - 68 = -20.
	if (screenWidth < 126) {
	    offsetX = (screenWidth / 2) - 50;
	}
	if (screenHeight < 126) {
	    offsetY = (screenHeight / 2) - (20 + 16 * mi);
	}
	try {
	    drawMenuBackground(backGraphics);
	    backGraphics.setClip(0, 0, backImage.getWidth(), backImage.getHeight());
	} catch (Exception e) {
	}
    }

    /**
     * Maps the configured direction and fire keys to keypad codes, then handles the key in this
     * order: open text page, hint message, win page, current menu. Unless ready is set, it finally
     * redraws the menu into the back buffer.
     */
    final void updateMenu() {
	if (keyCode == SaveData.upKey) {
	    keyCode = Canvas.KEY_NUM2;
	}
	if (keyCode == SaveData.downKey) {
	    keyCode = Canvas.KEY_NUM8;
	}
	if (keyCode == SaveData.leftKey) {
	    keyCode = Canvas.KEY_NUM4;
	}
	if (keyCode == SaveData.rightKey) {
	    keyCode = Canvas.KEY_NUM6;
	}
	if (keyCode == SaveData.altFireKey) {
	    keyCode = Canvas.KEY_NUM5;
	}


	if (popupOpen) {
	    handleKey(backGraphics, keyCode);
	    // Continues only when the introduction page has just closed: returnToMenu then left
	    // menuIndex -1 and key 5, so the main-menu branch below reaches startNewGame.
	    if (pageIndex != 2 | popupOpen) {
		return;
	    }
	}
	// With hints on, only key 5 gets past the message.
	if (showHints) {
	    showMessage("Press FIRE to", true);
	    if (keyCode != Canvas.KEY_NUM5) {
		return;
	    }
	}
	if (hardMode) {
	    pageIndex = 3;
	    resetLayout();
	    handleKey(backGraphics, 0);
	    return;
	}
	maxIndex = buildMenu(screenState) - 1;
	// Fire in the options list becomes key 5 on row 3, which the switch below treats as Back.
	if (keyCode == SaveData.fireKey) {
	    switch (screenState) {
		case 0:
		    AppMidlet.startGame();
		    break;
		case 2:
		    menuIndex = 3;
		    keyCode = Canvas.KEY_NUM5;

	    }
	}
	switch (keyCode) {
	    // Up and down wrap: up from row 0 goes to maxIndex, and down past maxIndex goes to 0.
	    case Canvas.KEY_NUM2:
		menuIndex--;
		if (menuIndex < 0) {
		    menuIndex = maxIndex;
		}
		break;
	    case Canvas.KEY_NUM8:
		menuIndex++;
		if (menuIndex > maxIndex) {
		    menuIndex = 0;
		}
		break;
	    case Canvas.KEY_NUM5:
		switch (screenState) {
		    case 0:
			switch (menuIndex) {
			    // Row -1 is set only by returnToMenu after the introduction page, which itself
			    // opens from row 0 (New Game).
			    case -1:
				startNewGame();
				break;
			    case 0:
				pageIndex = 2;
				resetLayout();
				handleKey(backGraphics, 0);
				return;
			    case 1:
				// Continue works once stage is above 1 or saveVersion is non-zero; the drawing
				// loop greys the row when stage is 1 and saveVersion is 0.
				if (stage > 1 | SaveData.saveVersion != 0) {
				    SaveData.saveVersion = 1;
				    loadGame();
				}
				break;
			    case 2:
				screenState = 2;
				menuIndex = 3;
				break;
			    case 3:
				pageIndex = 0;
				resetLayout();
				handleKey(backGraphics, 0);
				return;
			    case 4:
				pageIndex = 1;
				resetLayout();
				handleKey(backGraphics, 0);
				return;
			    default:
				break;
			}
			break;
		    case 2:
			switch (menuIndex) {
			    case 3:
				screenState = 0;
				menuIndex = 1;
				break;
			    case 0:
				soundOn = !soundOn;
				lastSelection = -1;
				saveSettings();
				break;
			    case 1:
				vibroOn = !vibroOn;
				lastSelection = -1;
				saveSettings();
				break;
			    case 2:
				lightOn = !lightOn;
				lastSelection = -1;
				saveSettings();
				break;
			    default:
				break;
			}
			break;
		}
		break;
	}
	// After loadGame the menu is no longer drawn.
	if (ready) {
	    return;
	}
	Graphics g = backGraphics;
	drawScreen(backGraphics);
	// Rebuilt because the switch may have changed screenState; menuIndex is then brought back into
	// range.
	maxIndex = buildMenu(screenState) - 1;
	if (menuIndex < 0) {
	    menuIndex = maxIndex;
	}
	if (menuIndex > maxIndex) {
	    menuIndex = 0;
	}
	int i;
	Font font1 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	g.setFont(font1);
	int xpos = offsetX + 22;
	int ypos = offsetY + 10;
	int bh = 16;
	for (i = 0; i <= maxIndex; i++) {
	    g.setColor(0, 0, 0);

	    // Two black copies drawn 1 and 2 px to the right give each label a shadow before the
	    // coloured pass: red for the selected row, grey for an unavailable Continue, white
	    // otherwise.
	    g.drawString(menuItems[i], xpos + 1, ypos + bh * i, Graphics.TOP | Graphics.LEFT);
	    g.drawString(menuItems[i], xpos + 2, ypos + bh * i, Graphics.TOP | Graphics.LEFT);
	    g.setColor(255, 255, 255);
	    if (i == menuIndex){
		g.setColor(255, 0, 0);
	    }
	    if (i == menuIndex & i == 1 & screenState == 0) {
		if (stage == 1 & SaveData.saveVersion == 0) {
		    g.setColor(100, 100, 100);
		}
	    }
	    g.drawString(menuItems[i], xpos, ypos + bh * i, Graphics.TOP | Graphics.LEFT);
	}
    }

    /**
     * Resets progress and the static SaveData fields, then goes straight into loadGame.
     */
    private final void startNewGame() {
	stage = 1;
	currentLevel = 1;
	SaveData.saveVersion = 0;
	SaveData.savedLevel = 0;
	SaveData.savedFlags[0] = 1;
	SaveData.savedFlags[1] = 2;
	SaveData.savedFlags[2] = 3;
	SaveData.savedFlags[3] = 4;
	loadGame();
    }

    /**
     * The first paint also performs initialize, which draws the menu.
     */
    public void paint(Graphics g) {
	if (needsInit) {
	    initialize();
	}
	try {
	    g.setClip(0, 0, screenWidth, screenHeight);
	    g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	} catch (Exception e) {
	}
    }

    

    /**
     * Draws a text page. Colours depend on the page: cyan and black for the introduction, yellow
     * for hardMode, blue and white otherwise. The header and exit label are drawn when eraseBG is
     * non-zero, followed by up to visibleRows lines from scrollOffset and a scroll bar.
     */
    private final void drawItemList(Graphics g, byte eraseBG, String title, int fw, int iHeight, byte fx, byte fy) {
	int bgr, bgg, bgb, fr, fg, fb;
	bgr = 81;
	bgg = 72;
	bgb = 199;
	fr = 255;
	fg = 255;
	fb = 255;
	switch (pageIndex) {
	    case 2:
		bgr = 1;
		bgg = 205;
		bgb = 205;
		fr = 0;
		fg = 0;
		fb = 0;
		break;
	}
	if (hardMode) {
	    bgr = 255;
	    bgg = 228;
	    bgb = 0;
	    fr = fg = fb = 0;
	}
	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	g.setFont(font);
	int th = font.getHeight();
	int x = 0;
	int shown = 0;
	int y = fy * iHeight;
	if (eraseBG != 0) {
	    try {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(bgr, bgg, bgb);
		// Clear background
		g.fillRect(0, 0, screenWidth, screenHeight);
		// Title Background 
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, screenWidth, 12);
		g.fillRect(screenWidth - 27, screenHeight - th - 1, 27, th + 1);
		// Title Text
		g.setColor(255, 255, 255);
		g.drawString(title, 4, 2, Graphics.TOP | Graphics.LEFT);

		// Exit label
		g.drawString("exit", screenWidth - 23, screenHeight - th + 1, Graphics.TOP | Graphics.LEFT);
	    } catch (Exception e) {
	    }
	}

	g.setColor(fr, fg, fb);
	for (int i = scrollOffset; i < scrollOffset + visibleRows & i < itemCount; i++) {
	    currentLabel = menuItems[i];
	    try {
		g.drawString(currentLabel, fw * fx + 1, y + 9 - th / 2, Graphics.TOP | Graphics.LEFT);
	    } catch (Exception e) {
	    }
	    y += iHeight;
	    if (++shown - scrollOffset < visibleRows) {
		x++;
	    }
	}
	//  Draw scroll bar
	int scr_pos;
	int scr_width;
	int scr_height = 2;
	// Worked example: 25 lines, 10 visible, height 128. The thumb is 40 percent, 40*97/100 = 38 px
	// tall, leaving a 59 px track; scrollOffset 5 gives 5*100/15 = 33 percent and places the thumb
	// 19 px down.
	int nLines = itemCount;
	// Calculate size of scroll bar
	scr_width = visibleRows * 100 / nLines;
	if (scr_width > 100) {
	    scr_width = 100;
	}
	scr_height = scr_width * (screenHeight - 30 - 1) / 100;
	scr_width = screenHeight - 30 - 1 - scr_height;
	if (nLines > visibleRows) {
	    scrollPercent = scrollOffset * 100 / (nLines - visibleRows);
	} else {
	    scrollPercent = 100;
	}
	if (scrollPercent < 0) {
	    scrollPercent = 0;
	}
	if (scrollPercent > 100) {
	    scrollPercent = 100;
	}
	scr_pos = scrollPercent * scr_width / 100;
	g.setClip(0, 0, screenWidth, screenHeight);
	g.setColor(0, 0, 0);
	g.drawRect(screenWidth - 5, 15, 3, screenHeight - 30);
	g.fillRect(screenWidth - 5, 16 + scr_pos, 3, scr_height);
    }

    /**
     * Centres by summing per-character widths, so a string wider than the screen gets a negative
     * x.
     */
    private final void drawCenteredText(String str, int ypos) {
	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	backGraphics.setFont(font);
	int w = 0;
	int len = str.length();
	for (int i = 0; i < len; i++) {
	    w += font.charWidth(str.charAt(i));
	}
	backGraphics.drawString(str, (screenWidth - w) / 2, ypos, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Restores the default metrics and scroll state and marks a page as open, so the next
     * handleKey reloads and wraps the text and later keys go to the page.
     */
    private final void resetLayout() {
	font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	charWidth = 6;
	lineHeight = 10;
	maxCharsPerLine = screenWidth / charWidth - 1;
	marginX = 0;
	marginY = 1;
	visibleRows = 10;
	scrollOffset = 0;
	itemCount = 1;
	scrollPercent = 100;
	currentLabel = null;
	headerMode = 1;
	needsLayout = true;
	popupOpen = true;
    }

    /**
     * Closing a help, credits or win page returns to the main menu with row 1 selected and a full
     * redraw on the next paint. Closing the introduction sets row -1 and key 5 so updateMenu
     * starts a new game.
     */
    private final void returnToMenu() {
	screenState = 0;
	lastSelection = 0;
	popupOpen = false;

	hardMode=false;
	if (pageIndex != 2) {
	  menuIndex = 1;
	    screenState = 0;
	    lastSelection = -1;
	    needsInit = true;
	    popupOpen = false;
	    clearBackground = true;
	} else {
	    menuIndex = -1;
	    keyCode = Canvas.KEY_NUM5;
	}
    }

    /**
     * Splits s into lines stored in menuItems and counted in itemCount, up to maxItems. Lines
     * break at '\r', a space or punctuation while the width fits within lineWidth pixels. '{'
     * forces a break.
     */
    private final void wrapText(String s, int maxChars, byte fx, byte fy) {
	int nLine = 0;
	int wrap_at = -1;
	int wt, firstwrap;
	int ln = maxChars;
	int newLine = 0;
	int row = 0;
	int w = 0;
	int len = s.length();
	// Real font metrics replace the defaults, so visibleRows and the line width come from the
	// actual height and the width of 'W'.
	lineHeight = font.getHeight() + 1;
	charWidth = font.charWidth('W');
	// For example, a height of 128 with lineHeight 13 gives 128/13 - 1 - 1 = 7 rows.
	visibleRows = screenHeight / lineHeight - fy - 1;
	int lineChars = (screenWidth / charWidth) - fx - 1;
	int lineWidth = charWidth * lineChars;
	int x2 = fx;
	int ypos = fy * lineHeight;
	firstwrap = ypos;
	int linestart = 0;
	itemCount = 0;
	for (int i = 0; i < len; i++) {
	    if (nLine >= scrollOffset & nLine - scrollOffset < visibleRows) {
		row++;
	    }
	    x2 += 1;
	    // When x2 reaches ln, the characters since linestart become a line. newLine -1 leaves out
	    // the '{' that forced the break, and linestart skips past it.
	    if (x2 >= ln) { // no more room on this line?
		x2 = 0;
		ypos = ypos + lineHeight;
		ln = lineChars;
		currentLabel = s.substring(linestart, i + 1 + newLine);
		menuItems[nLine] = currentLabel;
		newLine = 0;
		nLine++;
		itemCount++;
		linestart = i + 1;

		if (itemCount >= maxItems) {
		    break;
		}
	    }
	    // Find the next wrap position for the new line
	    if (wrap_at != ypos) {
		wrap_at = ypos;
		w = 0;
		ln = lineChars;
		wt = 0;
		for (int n = i + 1; n < len; n++) {
		    char c = s.charAt(n);
		    wt = font.charWidth(c);
		    if (c != '{') {
			w += wt;
		    }
		    if (c == '\r'
			    || (c == ' ')
			    || (c == '!')
			    || (c == ')')
			    || (c == '?')
			    || (c == '.')
			    || (c == ',')
			    || (c == ':')
			    || (c == ';'))
		    {
			if (w < lineWidth) {
			    ln = n - i;
			    if (ypos == firstwrap) {
				ln += 1;
			    }
			}
		    }
		    if (c == '\r') {
			break;
		    }
		    if (c == '{') {
			ln = n - i;
			newLine = -1;
			if (ypos == firstwrap) {
			    ln += 1;
			}
			break;
		    }
		    if (w > lineWidth) {
			break;
		    }
		}
	    }
	}

	row = visibleRows * 100 / nLine;
	if (row > 100) {
	    row = 100;
	}
	// Same percentage rule as drawItemList: 100 when every line fits.
	if (nLine > visibleRows) {
	    scrollPercent = scrollOffset * 100 / (nLine - visibleRows);
	} else {
	    scrollPercent = 100;
	}
	if (scrollPercent < 0) {
	    scrollPercent = 0;
	}
	if (scrollPercent > 100) {
	    scrollPercent = 100;
	}
    }

    /**
     * Shows this canvas, runs initialize if needed and paints; only then is loading cleared, so
     * keys start working.
     */
    final void showCanvas() {
	Display.getDisplay(AppMidlet.midlet).setCurrent(this);
	if (needsInit) {
	    initialize();
	}
	repaint();
	serviceRepaints();
	loading = false;
    }
}
