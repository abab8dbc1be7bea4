/*
 * Drives the menus through GameHarness, which starts the MIDlet headless and steps it frame by
 * frame with device key codes. Each test starts from a fresh game and an empty record store. A
 * test checks each screen by the mode, cursor and fields it leaves, and by the bytes in the
 * "tangram" store: record 1 holds the sound level, record 2 the score table and record 4 the level
 * states.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The jobs of the menus, one test each, as a player runs them.
 */
public class MenuJobsTest extends GameHarness {

	@Test
	public void startShowsLogoThenLoadsInElevenStepsThenAsksForSound() {
		assertEquals(-2, GameCanvas.mode);
		runUntil(-3);
		frames(4);
		// Four frames past mode -3, the bar is five elevenths of 148 pixels: 5 * 148 / 11 = 67 in
		// integer division.
		assertEquals(5 * 148 / 11, canvas.loadBarLength);
		// Hidden before step 9 has made the sound player, as on a first start with sound on.
		GameCanvas.soundManager = null;
		canvas.hideNotify();
		canvas.showNotify();
		// Loading still reaches the sound question after that pause and resume.
		runUntil(9);
		assertEquals(11, canvas.loadStep);
		assertNotNull(GameCanvas.game);
		// One actor for each of LevelData's five effects.
		assertEquals(5, canvas.effects.length);
		assertArrayEquals(new byte[] {3}, record(1));
	}

	@Test
	public void soundQuestionSavesNoAndTheNextStartReadsIt() {
		runUntil(9);
		press(RIGHT);
		// The question's cursor counts from 1, so RIGHT moves it from yes to no at 2.
		assertEquals(2, canvas.cursor);
		press(FIRE);
		assertEquals(0, canvas.soundLevel);
		assertFalse(canvas.soundOn);
		assertArrayEquals(new byte[] {0}, record(1));
		press('1');
		assertEquals(-4, GameCanvas.mode);
		canvas.soundLevel = 4;
		// Rewinding loadStep and calling loadResources again acts as the next start: the 4 set
		// above gives way to the 0 read from record 1.
		canvas.loadStep = 0;
		canvas.loadResources();
		assertEquals(0, canvas.soundLevel);
	}

	@Test
	public void mainMenuWrapsShowsTheCodeAndOpensTheLevelMenu() {
		toMainMenu();
		press(UP);
		// The menu's seven entries wrap and its cursor counts from 1: UP from 1 gives 7, DOWN from
		// 7 gives 1.
		assertEquals(7, canvas.cursor);
		press(DOWN);
		assertEquals(1, canvas.cursor);
		// Eleven '*' presses in a row turn showHint on, and the next other key turns it off.
		for (int i = 0; i < 11; i++)
			press('*');
		assertTrue(canvas.showHint);
		press(DOWN);
		assertFalse(canvas.showHint);
		press(FIRE);
		assertEquals("no saved game to continue", -4, GameCanvas.mode);
		// UP back to entry 1 opens the level menu, which keeps the main menu as prevMode.
		press(UP, FIRE);
		runUntil(5);
		assertEquals(-4, GameCanvas.prevMode);
	}

	@Test
	public void soundSettingsSetTheVolumeAndSaveOnlyOnOk() {
		toMainMenu();
		// From entry 1, three DOWNs reach entry 4, the sound settings.
		press(DOWN, DOWN, DOWN, FIRE);
		assertEquals(2, GameCanvas.mode);
		frames(6);
		// From the 2 that yes set, the fourth RIGHT finds the level already at its top of 5.
		press(RIGHT, RIGHT, RIGHT, RIGHT);
		assertEquals(5, canvas.soundLevel);
		// The right soft key leaves without saving, so record 1 still holds 2.
		press(SOFT_RIGHT);
		assertEquals(-4, GameCanvas.mode);
		assertArrayEquals(new byte[] {2}, record(1));
		frames(6);
		press(DOWN, DOWN, DOWN, FIRE);
		frames(6);
		// Six LEFTs bring 5 down to the floor of 0; FIRE saves it and turns sound off.
		press(LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, FIRE);
		assertEquals(-4, GameCanvas.mode);
		assertArrayEquals(new byte[] {0}, record(1));
		assertFalse(canvas.soundOn);
	}

	@Test
	public void helpScrollsLineByLineAndBackWithTheRightSoftKey() {
		toMainMenu();
		press(DOWN, DOWN, DOWN, DOWN, FIRE);
		assertEquals(4, GameCanvas.mode);
		frames(7);
		assertTrue(canvas.textPanel.getLineCount() > 6);
		// One line takes five presses: four raise moveProgress to 4, and the fifth moves
		// selectedIndex on by one.
		press(DOWN, DOWN, DOWN, DOWN);
		assertEquals(0, canvas.selectedIndex);
		assertEquals(4, canvas.moveProgress);
		press(DOWN);
		assertEquals(1, canvas.selectedIndex);
		press(UP, UP, UP, UP, UP);
		assertEquals(0, canvas.selectedIndex);
		press(SOFT_RIGHT);
		assertEquals(-4, GameCanvas.mode);
	}

	@Test
	public void aboutScrollsToItsLastLineAndBackWithTheLeftSoftKey() {
		toMainMenu();
		press(UP, UP, FIRE);
		assertEquals(3, GameCanvas.mode);
		frames(7);
		int last = canvas.textPanel.getLineCount() - 1;
		// Five presses a line plus ten more show that the scroll stops on the last line with no
		// step under way.
		for (int i = 0; i < last * 5 + 10; i++)
			press(DOWN);
		assertEquals(last, canvas.selectedIndex);
		assertEquals(0, canvas.moveProgress);
		press(SOFT_LEFT);
		assertEquals(-4, GameCanvas.mode);
	}

	@Test
	public void highScoresShowRecordTwo() throws Exception {
		// Five name and score pairs, 900 down to 500, are saved as record 2 before the game
		// reaches the menu, and the table reads them when it opens.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int i = 0; i < 5; i++) {
			out.writeUTF("abc" + (char) ('a' + i));
			out.writeInt(900 - i * 100);
		}
		canvas.recordStore.save("tangram", 2, bytes.toByteArray());
		toMainMenu();
		press(DOWN, DOWN, FIRE);
		assertEquals(7, GameCanvas.mode);
		assertArrayEquals(new int[] {900, 800, 700, 600, 500}, canvas.highScores);
		assertEquals("abce", ((String[]) get(canvas, "highScoreNames"))[4]);
		press(SOFT_RIGHT);
		assertEquals(-4, GameCanvas.mode);
	}

	@Test
	public void levelMenuKeepsChallengeAndRandomLockedUntilEveryChapterIsOpen() {
		toMainMenu();
		toLevelMenu();
		// UP from entry 1 wraps to 4, random mode, which is locked at this progress and shows a
		// notice.
		press(UP);
		assertEquals(4, canvas.cursor);
		press(FIRE);
		assertTrue((Boolean) get(canvas, "showingInfo"));
		// While the notice shows, DOWN leaves the cursor on 4.
		press(DOWN);
		assertEquals(4, canvas.cursor);
		press(FIRE, UP, FIRE);
		assertEquals(5, GameCanvas.mode);
		assertTrue((Boolean) get(canvas, "showingInfo"));
		press(FIRE);
		// A progress of 19 passes the unlock check, so challenge mode starts at level 1.
		canvas.progress = 19;
		press(FIRE);
		runUntil(11);
		assertEquals(2, GameCanvas.game.mode);
		assertEquals(1, GameCanvas.game.level);
	}

	@Test
	public void exitThanksSavesLevelStatesAndEndsTheMidlet() {
		toMainMenu();
		press(UP, FIRE);
		assertEquals(-7, GameCanvas.mode);
		// The level states are saved as thanks show; twenty frames later the loop has stopped, the
		// game is freed and the MIDlet is gone.
		assertEquals(30, record(4).length);
		frames(20);
		assertFalse(canvas.running);
		assertNull(GameCanvas.game);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Main);
	}

	@Test
	public void musicLoopsJingleOnAClearSilentAtVolumeZero() throws Exception {
		toMainMenu();
		// A loop count of -1 loops the menu and game music, and a clear plays track 0 once.
		assertArrayEquals(new int[] {1, -1}, GameCanvas.soundManager.lastPlayed);
		toStage(1);
		assertArrayEquals(new int[] {2, -1}, GameCanvas.soundManager.lastPlayed);
		solveSquare();
		assertArrayEquals(new int[] {0, 1}, GameCanvas.soundManager.lastPlayed);
		press(RIGHT, FIRE);
		assertEquals(-4, GameCanvas.mode);
		frames(6);
		press(DOWN, DOWN, DOWN, FIRE);
		frames(6);
		// Two LEFTs take the level from 2 to 0.
		press(LEFT, LEFT, FIRE);
		assertEquals(0, get(GameCanvas.soundManager, "volume"));
		// -1 marks that no track has played since, and toStage(2) must leave it so at volume 0.
		GameCanvas.soundManager.lastPlayed[0] = -1;
		frames(6);
		toStage(2);
		assertEquals(-1, GameCanvas.soundManager.lastPlayed[0]);
	}
}
