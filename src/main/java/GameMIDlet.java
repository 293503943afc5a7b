public class GameMIDlet extends javax.microedition.b.a_2 {
	private GameScreen	screen;

	public GameMIDlet() {
		screen = new GameScreen( this );
		
		javax.microedition.lcdui.a_2.a();
		javax.microedition.lcdui.a_2.a( screen );
	}
	
	
	@Override
	public final void a() {
		screen.r();
	}

	
	/**
	 * 停止音乐和主循环，然后退出程序。
	 */
	@Override
	public final void b() {
		screen.stopMusic();
		screen.stopped = true;
		c();
	}
}
