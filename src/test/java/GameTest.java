/*
 * Boots AppMidlet in headless MicroEmulator, with an in-memory record store and the system class
 * loader, then checks the menu, options, help, credits, intro, continue and game start by pressing
 * keys on MainCanvas instances. startEmulator runs once and waits for the first menu to finish
 * loading. clearSave runs before each test, so no test sees another's progress. Each test builds a
 * fresh menu, and press waits after its keys until the canvas is no longer waiting to initialise.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Runs AppMidlet in MicroEmulator without a window and presses the keys of each job.
 */
public class GameTest {

    static MainCanvas first;

    @BeforeClass
    public static void startEmulator() {
	// Set before the emulator starts, so the first MainCanvas already sees it.
	MainCanvas.showSplash = false;
	Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "AppMidlet"});
	// Passes only once the current screen is a MainCanvas whose loading flag has cleared.
	assertTrue(waitFor(() -> current() instanceof MainCanvas && !((MainCanvas) current()).loading));
	first = (MainCanvas) current();
    }

    @Before
    public void clearSave() {
	try {
	    // Throws when no store exists yet; that case is simply ignored.
	    RecordStore.deleteRecordStore("save");
	} catch (Exception e) {
	}
	// saveVersion is static, and load only overwrites it when a record exists, so a value left by
	// an earlier test would otherwise carry over.
	SaveData.saveVersion = 0;
    }

    static Displayable current() {
	// midlet stays null until the first startApp runs, so this returns null before then.
	return AppMidlet.midlet == null ? null : Display.getDisplay(AppMidlet.midlet).getCurrent();
    }

    static boolean waitFor(BooleanSupplier done) {
	// Polls at most 200 times, 50 ms apart, about 10 s; the final check counts a condition met
	// during the last sleep.
	for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
	    try {
		Thread.sleep(50);
	    } catch (InterruptedException e) {
	    }
	}
	return done.getAsBoolean();
    }

    static MainCanvas menu() {
	MainCanvas c = new MainCanvas();
	c.showCanvas();
	return c;
    }

    static void press(MainCanvas c, int... keys) {
	for (int k : keys) {
	    c.keyPressed(k);
	}
	// All keys go in first; the test fails if the canvas hasn't finished reacting within the wait.
	assertTrue(waitFor(() -> !c.needsInit));
    }

    static int savedStage() {
	// A fresh SaveData reads the store, giving 1 when nothing was saved.
	SaveData s = new SaveData();
	s.load();
	return s.stage;
    }

    static Object field(Object o, String name) throws Exception {
	// Only finds fields declared by MainCanvas itself.
	Field f = MainCanvas.class.getDeclaredField(name);
	f.setAccessible(true);
	return f.get(o);
    }

    @Test
    public void startShowsTheMainMenu() {
	int[] pixel = new int[1];
	first.backImage.getRGB(pixel, 0, 1, 0, 0, 1, 1);
	// 0xFF000000 is opaque black in ARGB.
	assertEquals(0xFF000000, pixel[0]);
	assertEquals(0, first.screenState);
	assertEquals(1, first.menuIndex);
    }

    @Test
    public void menuMovesAndWraps() {
	MainCanvas c = menu();
	press(c, SaveData.upKey);
	assertEquals(0, c.menuIndex);
	press(c, SaveData.upKey);
	// Up from 0 wraps to 4 and down from 4 wraps to 0, so the menu has five entries.
	assertEquals(4, c.menuIndex);
	press(c, Canvas.KEY_NUM8);
	assertEquals(0, c.menuIndex);
    }

    @Test
    public void optionToggleIsSavedAndFireGoesBack() {
	MainCanvas c = menu();
	press(c, SaveData.downKey, SaveData.altFireKey);
	assertEquals(2, c.screenState);
	press(c, SaveData.downKey, Canvas.KEY_NUM5);
	assertFalse(c.soundOn);
	// A new menu reading false shows the toggle reached the store, not just this canvas.
	assertFalse(menu().soundOn);
	press(c, SaveData.fireKey);
	assertEquals(0, c.screenState);
	assertEquals(1, c.menuIndex);
    }

    @Test
    public void helpScrollsToItsEndAndCreditsClose() throws Exception {
	MainCanvas c = menu();
	press(c, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
	assertTrue(c.popupOpen);
	int lines = c.itemCount;
	assertTrue(lines > c.visibleRows);
	for (int i = 0; i < lines; i++) {
	    press(c, Canvas.KEY_NUM8);
	}
	// Extra down presses stop at the last full page; for example 30 lines with 10 visible stop at
	// offset 20.
	assertEquals(lines - c.visibleRows, c.scrollOffset);
	assertEquals("and some of them burn out.\r", ((String[]) field(c, "menuItems"))[lines - 1]);
	press(c, Canvas.KEY_NUM2);
	assertEquals(lines - c.visibleRows - 1, c.scrollOffset);
	press(c, Canvas.KEY_NUM5);
	assertFalse(c.popupOpen);
	press(c, SaveData.downKey, SaveData.downKey, SaveData.downKey, SaveData.altFireKey);
	assertEquals("CREDITS", field(c, "pageTitle"));
	assertEquals("Thank you for playing!\r", c.currentLabel);
	press(c, SaveData.fireKey);
	assertFalse(c.popupOpen);
	assertEquals(0, c.screenState);
    }

    @Test
    public void newGameShowsTheIntroThenStageOne() throws Exception {
	MainCanvas c = menu();
	press(c, SaveData.upKey, Canvas.KEY_NUM5);
	assertEquals("INTRODUCTION", field(c, "pageTitle"));
	press(c, Canvas.KEY_NUM5);
	assertTrue(c.ready);
	assertTrue(waitFor(() -> current() instanceof SquadCanvas));
	assertEquals(1, savedStage());
    }

    @Test
    public void introKeySequenceStartsStageThreeAndOtherKeysClearIt() {
	MainCanvas c = menu();
	// The prefix # 7 1 3 leaves startLevel at 0, while # 7 3 sets it to 3.
	press(c, SaveData.upKey, Canvas.KEY_NUM5, Canvas.KEY_POUND, Canvas.KEY_NUM7, Canvas.KEY_NUM1, Canvas.KEY_NUM3);
	assertEquals(0, c.startLevel);
	press(c, Canvas.KEY_POUND, Canvas.KEY_NUM7, Canvas.KEY_NUM3);
	assertEquals(3, c.startLevel);
	press(c, SaveData.fireKey);
	assertTrue(waitFor(() -> current() instanceof SquadCanvas));
	assertEquals(3, savedStage());
    }

    @Test
    public void continueNeedsProgress() {
	MainCanvas c = menu();
	press(c, Canvas.KEY_NUM5);
	assertFalse(c.ready);
	assertSame(c, current());
	SaveData s = new SaveData();
	s.stage = 2;
	s.save();
	c = menu();
	press(c, Canvas.KEY_NUM5);
	assertTrue(waitFor(() -> current() instanceof SquadCanvas));
	assertEquals(2, savedStage());
	// Continuing moves the static saveVersion from the 0 set by clearSave to 1.
	assertEquals(1, SaveData.saveVersion);
    }

    @Test
    public void fireKeyOnTheMainMenuStartsTheGame() {
	menu().keyPressed(SaveData.fireKey);
	assertTrue(waitFor(() -> current() instanceof SquadCanvas));
    }

    @Test
    public void tile44TurnsIntoMinus19InBothLayers() {
	menu();
	AppMidlet.startGame();
	assertTrue(waitFor(() -> current() instanceof SquadCanvas));
	SquadCanvas g = (SquadCanvas) current();
	assertEquals(44, g.overlayTiles[3][3]);
	// Either cell may be the one animated; drawTileSprite draws -19 as sprite 45, because -19 + 64
	// = 45.
	assertTrue(waitFor(() -> g.overlayTiles[3][3] == -19 && g.tiles[3][3] == -19
		|| g.overlayTiles[7][9] == -19 && g.tiles[7][9] == -19));
	assertTrue(g.flickerRunning);
    }

    @Test
    public void wrapTextBreaksAtReturnAndBraceAndKeepsAnEndedLastLine() throws Exception {
	MainCanvas c = menu();
	Method wrap = MainCanvas.class.getDeclaredMethod("wrapText", String.class, int.class, byte.class, byte.class);
	wrap.setAccessible(true);
	// Each '\r' ends a line and stays on it, while '{' ends a line and is dropped.
	wrap.invoke(c, "One\rTwo{Three\rFour\r", c.maxCharsPerLine, (byte) 0, (byte) 1);
	String[] lines = (String[]) field(c, "menuItems");
	assertEquals(4, c.itemCount);
	assertArrayEquals(new String[] {"One\r", "Two", "Three\r", "Four\r"}, Arrays.copyOf(lines, 4));
    }

    @Test
    public void saveDataDefaultsAndMissingPage() {
	SaveData s = new SaveData();
	s.load();
	assertEquals(1, s.stage);
	assertEquals(1, s.currentLevel);
	assertTrue(s.soundOn && s.vibroOn && s.lightOn);
	assertEquals(0, SaveData.saveVersion);
	// loadPage gives null when /texts.txt has no [MISSING] header.
	assertNull(s.loadPage("MISSING"));
    }
}
