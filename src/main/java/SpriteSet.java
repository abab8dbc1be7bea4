import javax.microedition.lcdui.Image;

/**
 * The sprite images the effects draw from.
 */
public class SpriteSet {

	public Image images[];

	public void load(int count, String names[]) {
		images = new Image[count];
		for (int i = 0; i < count; i++)
			images[i] = GameCanvas.imageLoader.load(names[i]);
	}
}
