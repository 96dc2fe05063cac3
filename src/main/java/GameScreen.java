import javax.microedition.lcdui.Display;

/**
 * Opens the game screen of the saved stage and starts its tile animation.
 */
public class GameScreen {

    final void open() {
	SaveData s = new SaveData();
	s.load();
	SquadCanvas canvas = new SquadCanvas(s.stage);
	Display.getDisplay(AppMidlet.midlet).setCurrent(canvas);
	new FlickerThread(canvas);
    }
}
