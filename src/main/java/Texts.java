/**
 * The game's menu and help strings, in the order the screens index them.
 */
public class Texts {

	/** Main menu, in handleMenuKey's order; entry 3 is also the score table's title. */
	public static final String mainMenu[] = {
		"开始游戏", "继续游戏", "排行榜", "声音设置", "游戏帮助", "关于", "退出游戏"
	};

	/** Level menu, in handleLevelKey's order. */
	public static final String levelMenu[] = {
		"关卡模式", "自由模式", "挑战模式", "随机模式"
	};

	/** Shown when a locked level-menu entry is chosen. */
	public static final String lockedNotice[] = {
		"开启全部关卡后", "才能进入此模式"
	};

	/** The name-entry letters, in the order of the letter strip image. */
	public static final char letters[] = "abcdefghijklmnopqrstuvwxyz".toCharArray();

	/** How to play modes 1 to 4 (random, challenge, level mode, free play); "/n" breaks a line. */
	public static final String tutorialTexts[] = {
		"随机模式:/n从200道题中随机出题，用七块板拼出黑色的剪影。/n左右键选择七巧板，5键拿起或放下，方向键移动，1、3键旋转。/n拼完后可以继续下一题。/n按5键开始。",
		"挑战模式:/n在限定时间内用七块板拼出黑色的剪影，剩下的时间越多，得分越高。/n时间用完则挑战失败。/n通过第10关后可以登上排行榜。/n按5键开始。",
		"关卡模式:/n用七块板拼出黑色的剪影即可过关。/n左右键选择七巧板，5键拿起或放下，方向键移动，1、3键旋转，*键放回，#键全部放回。/n按5键开始。",
		"自由模式:/n空白的棋盘上可以随意摆放七巧板，拼出你喜欢的图形。/n按5键开始。"
	};

	/** In-game menu of modes 1 and 3, in navigateMenu's order. */
	public static final String oddMenuItems[] = {
		"继续游戏", "更换题目", "退出游戏", "声音设置", "游戏帮助"
	};

	/** In-game menu of modes 2 and 4, in navigateMenu's order. */
	public static final String evenMenuItems[] = {
		"继续游戏", "退出游戏", "声音设置", "游戏帮助"
	};
}
