/*
 * Starts the game by building the GameScreen canvas and making it current, forwards app start to
 * it, and on destroy stops its music and loop before exiting.
 */
import javax.microedition.lcdui.DisplayController;
import javax.microedition.midlet.MIDletBase;

public class GameMIDlet extends MIDletBase {
	private GameScreen	screen;

	public GameMIDlet() {
		screen = new GameScreen( this );
		
		DisplayController.getInstance();
		DisplayController.getInstance().setCurrent( screen );
	}
	
	
	@Override
	public final void startApp() {
		screen.showNotify();
	}

	
	/**
	 * 停止音乐和主循环，然后退出程序。
	 */
	@Override
	public final void destroyApp() {
		screen.stopMusic();
		screen.stopped = true;
		exit();
	}
}
