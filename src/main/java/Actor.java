import javax.microedition.lcdui.Graphics;

/**
 * One effect on the board: a run of sprite frames played a number of times, centred on a point.
 * state is 1 while it plays and 0 when idle.
 */
public class Actor {

	public int state;
	private SpriteSet sprites;
	private int frames[];
	private int frame;
	private int loops;
	private int x;
	private int y;

	/**
	 * The effect plays on game's board but needs nothing of it.
	 */
	public Actor(SpriteSet sprites, TangramGame game) {
		this.sprites = sprites;
	}

	/**
	 * Plays the frames loops times at (x, y); the first update shows the first frame.
	 */
	public void start(int frames[], int loops, int x, int y) {
		this.frames = frames;
		this.loops = loops;
		frame = -1;
		state = 1;
		moveTo(x, y);
	}

	/**
	 * Steps one frame; after the last frame of the last loop the effect goes idle on that frame.
	 */
	public void update() {
		if (++frame < frames.length)
			return;
		if (--loops > 0) {
			frame = 0;
			return;
		}
		frame--;
		state = 0;
	}

	public void draw(Graphics g, int offsetX, int offsetY) {
		g.drawImage(sprites.images[frames[frame]], x + offsetX, y + offsetY, 3);
	}

	public void moveTo(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
