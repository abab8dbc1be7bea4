import javax.microedition.lcdui.Image;

/**
 * Loads the game's images from its resources.
 */
public class ImageLoader {

	/**
	 * The image "/" + name + ".png", or null where it can't be loaded; the logo sequence ends on
	 * the first null.
	 */
	public Image load(String name) {
		try {
			return Image.createImage("/" + name + ".png");
		} catch (Exception ex) {
			return null;
		}
	}
}
