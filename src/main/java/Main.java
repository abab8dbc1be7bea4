import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. The first startApp builds the canvas, shows it and runs its loop on a
 * thread of its own; a later startApp, after a pause, leaves the canvas as it is: showing it again
 * makes MicroEmulator call its showNotify before its hideNotify, which leaves the loop paused.
 */
public class Main extends MIDlet {

	private GameCanvas canvas;

	protected void startApp() {
		if (canvas != null)
			return;
		canvas = new GameCanvas(this, Display.getDisplay(this));
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(canvas).start();
	}

	protected void pauseApp() {}

	protected void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
