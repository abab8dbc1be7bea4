/**
 * Turns the device's key codes into the game's: arrows 2, 4, 6, 8 and fire 5, left soft key 10,
 * right soft key 3, number keys 1 to 9 as 11 to 19, '*' 20 and '#' 21. Any other key, '0' among
 * them, gives -100: it skips the logos and is ignored everywhere else.
 */
public class KeyMapper {

	public static int map(int keyCode) {
		if (keyCode >= '1' && keyCode <= '9')
			return keyCode - '1' + 11;
		switch (keyCode) {
			case -1:
				return 2;
			case -2:
				return 8;
			case -3:
				return 4;
			case -4:
				return 6;
			case -5:
				return 5;
			case -6:
				return 10;
			case -7:
				return 3;
			case '*':
				return 20;
			case '#':
				return 21;
			default:
				return -100;
		}
	}
}
