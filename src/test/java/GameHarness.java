import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as the host does, in MicroEmulator's headless runner with an empty record store,
 * stops the canvas's own loop and then runs its frames one by one, the way run() does, with keys
 * given in the device's codes.
 */
public abstract class GameHarness {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	GameCanvas canvas;
	private Graphics graphics;
	private PrintStream console = System.out;
	private ByteArrayOutputStream output = new ByteArrayOutputStream();

	@Before
	public void startGame() throws Exception {
		System.setOut(new PrintStream(output, true, "UTF-8"));
		Headless.main(new String[] {"--appclassloader", "system", "Main"});
		for (int i = 0; i < 100 && canvas == null; i++) {
			Thread.sleep(50);
			if (MIDletBridge.getCurrentMIDlet() instanceof Main)
				canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		}
		canvas.stop();
		Thread.sleep(200);
		graphics = Image.createImage(176, 208).getGraphics();
	}

	/** No screen failed to set up or to draw while the test ran. */
	@After
	public void checkOutput() throws Exception {
		System.setOut(console);
		String text = output.toString("UTF-8");
		for (String failure : new String[] {"paint mode err", "Init err", "tangramEffect err"})
			assertFalse(text, text.contains(failure));
	}

	void frame() {
		canvas.processKeys();
		canvas.leaveMode();
		canvas.changeMode();
		canvas.updateMode();
		canvas.paint(graphics);
	}

	void frames(int count) {
		for (int i = 0; i < count; i++)
			frame();
	}

	/** Each key pressed and released within one frame. */
	void press(int... keys) {
		for (int key : keys) {
			canvas.keyPressed(key);
			canvas.keyReleased(key);
			frame();
		}
	}

	/** A key held down for some frames. */
	void hold(int key, int count) {
		canvas.keyPressed(key);
		frames(count);
		canvas.keyReleased(key);
		frame();
	}

	void runUntil(int mode) {
		for (int i = 0; i < 200 && GameCanvas.mode != mode; i++)
			frame();
		assertEquals(mode, GameCanvas.mode);
	}

	/** Through the logo, the loading and the sound question (yes) to the main menu, its boxes grown. */
	void toMainMenu() {
		runUntil(9);
		press(FIRE);
		assertEquals(2, canvas.soundLevel);
		assertEquals(8, GameCanvas.mode);
		press('1');
		frames(8);
		assertEquals(-4, GameCanvas.mode);
	}

	/** From the main menu to the level menu, its boxes grown. */
	void toLevelMenu() {
		press(FIRE);
		runUntil(5);
		frames(6);
	}

	/** From the main menu, level mode, chapter 1, the stage; play starts and its tutorial is closed. */
	void toStage(int stage) {
		toLevelMenu();
		press(FIRE, FIRE);
		for (int i = 1; i < stage; i++)
			press(RIGHT);
		press(FIRE);
		runUntil(-5);
		press(FIRE);
	}

	static Object get(Object target, String name) {
		try {
			Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		} catch (ReflectiveOperationException ex) {
			throw new AssertionError(ex);
		}
	}

	static void set(Object target, String name, Object value) {
		try {
			Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(target, value);
		} catch (ReflectiveOperationException ex) {
			throw new AssertionError(ex);
		}
	}

	Piece[] pieces() {
		return (Piece[]) get(GameCanvas.game, "pieces");
	}

	int clock() {
		return (Integer) get(GameCanvas.game, "counter");
	}

	/** Lets the game's clock see that many milliseconds pass before the next frame. */
	void passTime(long millis) {
		set(GameCanvas.game, "lastTick", System.currentTimeMillis() - millis);
		frame();
	}

	/** Tray slot, turn and cell of each piece that fills board 1, the 8 x 8 square. */
	static final int SQUARE[][] = {
		{0, 1, 8, 7}, {6, 7, 8, 7}, {1, 1, 12, 11}, {4, 7, 14, 7}, {3, 1, 12, 9}, {2, 1, 10, 11}, {5, 1, 8, 13}
	};

	/** Selects the tray slot, picks its piece up, turns it with 3, moves it with the arrows and drops it. */
	void place(int slot, int variant, int col, int row) {
		for (int i = (Integer) get(GameCanvas.game, "selected"); i != slot; i = (i + 1) % 7)
			press(RIGHT);
		press(FIRE);
		Piece piece = pieces()[slot];
		for (int turns = 0; turns < 8 && piece.variant != variant; turns++)
			press('3');
		hold(col < piece.col ? LEFT : RIGHT, Math.abs(col - piece.col));
		hold(row < piece.row ? UP : DOWN, Math.abs(row - piece.row));
		press(FIRE);
	}

	/** Fills board 1; the frame after the last drop opens the game's next state. */
	void solveSquare() {
		for (int[] piece : SQUARE)
			place(piece[0], piece[1], piece[2], piece[3]);
		frame();
	}

	byte[] record(int id) {
		return canvas.recordStore.load("tangram", id);
	}
}
