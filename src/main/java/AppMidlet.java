import javax.microedition.midlet.MIDlet;

/**
 * The program's start: the first startApp opens the main menu.
 */
public class AppMidlet extends MIDlet {

    static AppMidlet midlet;

    protected void startApp() {
	if (midlet == null) {
	    midlet = this;
	    new MainCanvas().showCanvas();
	}
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Opens the game screen at the saved stage.
     */
    static final void startGame() {
	new GameScreen().open();
    }
}
