import javax.microedition.midlet.MIDlet;

/**
 * Lifecycle states are 0 before the first start, 1 while paused and 2 while running.
 */
public class GM extends MIDlet {

	public static GM instance = null;
	private GameCanvas board;
	private byte state;

	public GM() {
		instance = this;
		state = 0; board = new GameCanvas(); }

	public final void startApp() {
		// Only the first startApp calls start; a resume after a pause skips it.
		if (state==0) { board.start(); }
			board.resume(); 
			state=2; }

	public final void pauseApp() { state=1; board.pause(); }

	public final void destroyApp(boolean unconditional) {}

}
