/**
 * Fixed game data: the challenge clock, the effects' frames and the effects' sprite images.
 */
public class LevelData {

	/** Seconds a challenge board allows at levels 1 to 10. */
	public static final int targetTimes[] = {
		180, 170, 160, 150, 140, 130, 120, 110, 100, 90
	};

	/**
	 * The frames of the five effects, each frame an index into effectImages: 0 picking a piece up, 1
	 * dropping it, 2 turning it, 3 the bar of the stage intro, 4 the bar of the next-stage
	 * animation.
	 */
	public static final int effectFrames[][] = {
		{0, 0, 0, 0},
		{1, 1, 1, 1},
		{2, 2, 2},
		{3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3},
		{4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4}
	};

	/** The effects' sprite images. */
	public static final String effectImages[] = {
		"effect/pick", "effect/drop", "effect/turn", "effect/intro", "effect/next"
	};
}
