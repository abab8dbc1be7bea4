/*
 * Plays the board through GameHarness: choosing and unlocking stages, moving pieces, the in-game
 * menu, free play, challenges, random boards, continuing, name entry and pause. place puts a piece
 * and solveSquare fills board 1, the 8 x 8 square. Fields are read and set by reflection, and
 * passTime moves the clock by setting the game's lastTick. game().mode follows the tutorial texts:
 * 1 random, 2 challenge, 3 level mode, 4 free play.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/**
 * The jobs of the board, one test each, as a player runs them.
 */
public class PlayJobsTest extends GameHarness {

	TangramGame game() {
		return GameCanvas.game;
	}

	byte[][] board() {
		return (byte[][]) get(game(), "board");
	}

	/** A challenge on board 1, started past the unlock check; its tutorial closed. */
	void toChallenge() {
		toMainMenu();
		toLevelMenu();
		// A progress of 19 passes the unlock check, and two DOWNs from entry 1 reach challenge
		// mode; stage 1 makes the board the square that solveSquare fills.
		canvas.progress = 19;
		press(DOWN, DOWN, FIRE);
		game().stage = 1;
		runUntil(-5);
		press(FIRE);
	}

	@Test
	public void levelSelectOpensChapterOneAndStartsTheChosenStage() {
		toMainMenu();
		toLevelMenu();
		// The first FIRE opens the stage select with no chapter chosen, and the second opens
		// chapter 1.
		press(FIRE);
		assertEquals(6, GameCanvas.mode);
		assertFalse(canvas.levelMode);
		press(FIRE);
		assertTrue(canvas.levelMode);
		press(RIGHT, RIGHT, FIRE);
		runUntil(-5);
		assertEquals(3, game().mode);
		assertEquals(1, game().level);
		assertEquals(3, game().stage);
		// The board number is (level - 1) * 20 + stage, so chapter 1, stage 3 is board 3.
		assertArrayEquals(new LevelLoader(game()).readBoard(3), board());
	}

	@Test
	public void smsUnlockAsksAgainUnpaidAndOpensTheChapterWhenPaid() throws Exception {
		toMainMenu();
		toLevelMenu();
		// RIGHT selects the locked chapter 2, and FIRE opens its unlock question, mode 53.
		press(FIRE, RIGHT, FIRE);
		assertEquals(53, GameCanvas.mode);
		press(SOFT_LEFT);
		assertTrue(canvas.processing);
		// After 81 frames the unpaid request is over: the question shows again and record 5 stays
		// empty.
		frames(81);
		assertEquals(53, GameCanvas.mode);
		assertFalse(canvas.processing);
		assertNull(record(5));
		GameCanvas.smsConfirmed = true;
		press(SOFT_LEFT);
		frames(81);
		assertEquals(6, GameCanvas.mode);
		assertTrue(canvas.levelMode);
		assertEquals(2, game().level);
		// Record 5 now holds the int 1, and byte 2 of record 4 becomes 2.
		assertEquals(1, new DataInputStream(new ByteArrayInputStream(record(5))).readInt());
		assertEquals(2, record(4)[2]);
		press(SOFT_RIGHT, RIGHT, RIGHT, FIRE, RIGHT, SOFT_LEFT);
		assertEquals(-4, GameCanvas.mode);
	}

	@Test
	public void playPicksMovesTurnsAndDropsAPieceWhileTheClockCounts() {
		toMainMenu();
		toLevelMenu();
		press(FIRE, FIRE, FIRE);
		runUntil(-5);
		assertTrue(canvas.textPanel.getLineCount() > 3);
		// The clock stays at 0 through 1.5 seconds under the tutorial.
		passTime(1500);
		assertEquals("clock stands while the tutorial shows", 0, clock());
		press(FIRE);
		int seconds = clock();
		passTime(1001);
		assertEquals(seconds + 1, clock());
		Piece large = pieces()[0];
		// RIGHT then LEFT brings the selection back to slot 0.
		press(RIGHT, LEFT, FIRE);
		assertEquals(1, large.state);
		hold(RIGHT, 3);
		assertEquals(11, large.col);
		hold(LEFT, 3);
		// '3' turns the piece one step to variant 2, and '1' turns it back.
		press('3');
		assertEquals(2, large.variant);
		press('1');
		assertEquals(1, large.variant);
		press(FIRE);
		assertEquals("refused off the silhouette", 1, large.state);
		// One row down the piece lies on the silhouette, so the drop is taken.
		hold(DOWN, 1);
		press(FIRE);
		assertEquals(2, large.state);
		press(FIRE);
		assertEquals("picked up again", 1, large.state);
		press('*');
		assertEquals(0, pieces()[0].state);
		place(0, 1, 8, 7);
		place(6, 7, 8, 7);
		assertEquals(2, get(game(), "movesMade"));
		// '#' puts every piece back and sets movesMade to 0.
		press('#');
		for (Piece piece : pieces())
			assertEquals(0, piece.state);
		assertEquals(0, get(game(), "movesMade"));
	}

	@Test
	public void clearingAStageContinuesToTheStagesOrQuits() {
		toMainMenu();
		toStage(1);
		solveSquare();
		// 47 is the question after a clear; FIRE reopens the stage select in chapter 1, and later
		// RIGHT, FIRE quits to the main menu.
		assertEquals(47, game().currentMode);
		press(FIRE);
		runUntil(6);
		assertTrue(canvas.levelMode);
		press(FIRE);
		runUntil(-5);
		solveSquare();
		press(RIGHT, FIRE);
		assertEquals(-4, GameCanvas.mode);
	}

	@Test
	public void inGameMenuFreezesTheClockAndEachEntryComesBack() {
		toMainMenu();
		toStage(1);
		press(SOFT_LEFT);
		// 45 is the in-game menu and 41 is play; the two seconds spent in the menu are not
		// counted.
		assertEquals(45, game().currentMode);
		passTime(2000);
		press(FIRE);
		assertEquals(41, game().currentMode);
		frame();
		assertEquals("the time in the menu is not counted", 0, clock());
		// The cursor is back on entry 1 each time the menu opens: three DOWNs reach the sound
		// settings, UP wraps to help, two DOWNs reach exit, RIGHT, FIRE answers no, and DOWN
		// reaches the change of board.
		press(SOFT_LEFT, DOWN, DOWN, DOWN, FIRE);
		assertEquals(2, GameCanvas.mode);
		frames(6);
		press(SOFT_RIGHT);
		assertEquals(45, game().currentMode);
		press(UP, FIRE);
		assertEquals(4, GameCanvas.mode);
		press(SOFT_RIGHT);
		assertEquals(45, game().currentMode);
		press(DOWN, DOWN, FIRE);
		assertEquals(47, game().currentMode);
		press(RIGHT, FIRE);
		assertEquals("no: back to the menu", 45, game().currentMode);
		press(DOWN, FIRE);
		assertEquals(6, GameCanvas.mode);
		press(FIRE);
		runUntil(-5);
		// Exit again, answered yes, ends in the main menu.
		press(SOFT_LEFT, DOWN, DOWN, FIRE, FIRE);
		frame();
		assertEquals(-4, GameCanvas.mode);
	}

	@Test
	public void freePlayHasAnEmptyBoardWherePiecesLieAnywhereButNotOnEachOther() {
		toMainMenu();
		toLevelMenu();
		press(DOWN, FIRE);
		runUntil(-5);
		assertEquals(4, game().mode);
		for (byte[] row : board())
			assertArrayEquals(new byte[25], row);
		press(FIRE);
		place(0, 1, 0, 0);
		assertEquals(2, pieces()[0].state);
		// Slot 1 at (2, 0) would lie on slot 0, so it stays held until four rows down.
		place(1, 1, 2, 0);
		assertEquals(1, pieces()[1].state);
		hold(DOWN, 4);
		press(FIRE);
		assertEquals(2, pieces()[1].state);
		// Free spots for slots 2 to 6; with all seven placed, three more frames still show no
		// clear.
		int free[][] = {{0, 15}, {5, 15}, {10, 15}, {15, 15}, {16, 18}};
		for (int slot = 2; slot < 7; slot++)
			place(slot, 1, free[slot - 2][0], free[slot - 2][1]);
		assertEquals(7, get(game(), "movesMade"));
		frames(3);
		assertEquals("no end", 41, game().currentMode);
	}

	@Test
	public void challengeCountsDownScoresAClearAndRetriesAfterATimeout() throws Exception {
		toChallenge();
		// The clock starts at targetTimes[0], 180, and counts down.
		assertEquals(180, clock());
		passTime(1001);
		assertEquals(179, clock());
		solveSquare();
		// The score is the seconds left times 5 times the level: 179 * 5 * 1 = 895.
		assertEquals(179 * 5, game().score);
		press(FIRE);
		// Record 3 holds the next level, 2, then the score.
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(record(3)));
		assertEquals(2, saved.readInt());
		assertEquals(179 * 5, saved.readInt());
		frames(40);
		assertEquals(41, game().currentMode);
		assertEquals(2, game().level);
		// Level 2 starts at targetTimes[1], 170.
		assertEquals(170, clock());
		set(game(), "counter", 0);
		// With the clock at 0, the next second sets timeout, and three more open the question;
		// FIRE retries level 2 at 170 on one of its boards, 21 to 40.
		passTime(1001);
		assertTrue((Boolean) get(game(), "timeout"));
		passTime(3001);
		frame();
		assertEquals(47, game().currentMode);
		press(FIRE);
		frames(40);
		assertEquals(41, game().currentMode);
		assertEquals(170, clock());
		assertArrayEquals(new LevelLoader(game()).readBoard(20 + game().stage), board());
	}

	@Test
	public void randomPuzzleIsABoardAmongTheTwoHundredAndContinuesWithAnother() {
		toMainMenu();
		toLevelMenu();
		canvas.progress = 19;
		press(UP, FIRE);
		assertEquals(1, game().mode);
		// Level and stage 1 make the first board the square; after the clear, FIRE draws another
		// board with every piece back in the tray.
		game().level = 1;
		game().stage = 1;
		runUntil(-5);
		press(FIRE);
		solveSquare();
		press(FIRE);
		frames(40);
		assertEquals(41, game().currentMode);
		assertEquals(0, (int) (Integer) get(game(), "movesMade"));
		assertEquals(0, pieces()[0].state);
		assertArrayEquals(new LevelLoader(game()).readBoard((game().level - 1) * 20 + game().stage), board());
	}

	@Test
	public void continueResumesTheSavedChallenge() {
		toChallenge();
		game().level = 4;
		game().score = 1234;
		// The challenge menu follows evenMenuItems: DOWN reaches exit and the second FIRE answers
		// yes.
		press(SOFT_LEFT, DOWN, FIRE, FIRE);
		frame();
		assertEquals(-4, GameCanvas.mode);
		frames(6);
		// DOWN to entry 2 continues the saved challenge at level 4 with its score, on
		// targetTimes[3], 150 seconds.
		press(DOWN, FIRE);
		runUntil(-5);
		assertEquals(2, game().mode);
		assertEquals(4, game().level);
		assertEquals(1234, game().score);
		assertEquals(150, clock());
	}

	@Test
	public void nameEntryAfterAHighScoreSavesTheName() throws Exception {
		toChallenge();
		game().level = 10;
		// At level 10 the clear scores 180 * 5 * 10 = 9000, which tops the table and opens name
		// entry, mode 10.
		solveSquare();
		assertEquals(10, GameCanvas.mode);
		assertEquals(180 * 50, canvas.highScores[0]);
		// The keys give the name "bd", and the left soft key saves record 2 with it above admin's
		// 5000.
		press('2', RIGHT, '9', '9', FIRE, '5', LEFT, '3', SOFT_LEFT);
		assertEquals(7, GameCanvas.mode);
		DataInputStream table = new DataInputStream(new ByteArrayInputStream(record(2)));
		assertEquals("left deletes the x", "bd", table.readUTF());
		assertEquals(9000, table.readInt());
		assertEquals("admin", table.readUTF());
		assertEquals(5000, table.readInt());
	}

	@Test
	public void pauseShowsItsScreenAndResumesTheGameWithItsMusic() {
		toMainMenu();
		toStage(1);
		// FIRE picks up the first piece, which must still be held after the pause.
		press(FIRE);
		canvas.hideNotify();
		// hideNotify opens the pause screen, 52, where FIRE does nothing.
		assertEquals(52, GameCanvas.mode);
		GameCanvas.soundManager.lastPlayed[0] = 2;
		press(FIRE);
		assertEquals(52, GameCanvas.mode);
		canvas.showNotify();
		// After showNotify, the left soft key resumes play with the game music looping again.
		press(SOFT_LEFT);
		assertEquals(-5, GameCanvas.mode);
		assertEquals(1, pieces()[0].state);
		assertArrayEquals(new int[] {2, -1}, GameCanvas.soundManager.lastPlayed);
		assertEquals(1, canvas.soundState);
	}
}
