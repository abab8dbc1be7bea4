/*
 * Checks the tangram game's rules by driving the shared GameCanvas.game and canvas through the
 * GameHarness helpers and reading or writing private fields by name. Drop checks are called
 * directly by reflection after reshaping the selected piece. The other tests cover board and piece
 * layouts, rotation variants, save and load of records, the high-score table, the clock limit,
 * name entry, text wrapping and key mapping.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/**
 * The rules the jobs rest on, related cases grouped.
 */
public class RulesTest extends GameHarness {

	/** Whether a one-cell piece of that code may drop at (col, row), by the game's own check. */
	boolean drops(String check, int code, int col, int row) throws Exception {
		// The selected piece is reshaped in place into one cell of the given code, so after a call
		// it no longer has its own shape.
		Piece piece = pieces()[(Integer) get(GameCanvas.game, "selected")];
		piece.cells = new int[][] {{code}};
		piece.width = 1;
		piece.height = 1;
		piece.col = col;
		piece.row = row;
		// Looked up with no parameter types, so the check must read the piece's position and cells
		// from the game itself.
		Method method = TangramGame.class.getDeclaredMethod(check);
		method.setAccessible(true);
		return (Boolean) method.invoke(GameCanvas.game);
	}

	byte[][] occupancy() {
		return (byte[][]) get(GameCanvas.game, "occupancy");
	}

	@Test
	public void aPieceDropsOnlyWhereItCompletesTheSilhouette() throws Exception {
		toMainMenu();
		toStage(1);
		byte[][] board = (byte[][]) get(GameCanvas.game, "board");
		// Arrays are indexed [row][col]: the piece's col 1, row 0 meets board[0][1].
		board[0][0] = occupancy()[0][0] = 2;
		board[0][1] = occupancy()[0][1] = 5;
		assertTrue("top-left piece on a top-left cell", drops("canPlacePiece", 4, 0, 0));
		assertFalse("top-right piece on a top-left cell", drops("canPlacePiece", 3, 0, 0));
		assertFalse("full piece on a half cell", drops("canPlacePiece", 5, 0, 0));
		assertTrue(drops("canPlacePiece", 1, 1, 0));
		assertFalse("off the silhouette", drops("canPlacePiece", 5, 2, 0));
		// Relies on the stage-1 silhouette covering col 8, row 7 while nothing lies on it yet.
		assertTrue(drops("canPlacePiece", 5, 8, 7));
		occupancy()[7][8] = 5;
		assertTrue("the other half of a full cell", drops("canPlacePiece", 1, 8, 7));
		assertFalse("the same half again", drops("canPlacePiece", 4, 8, 7));
		occupancy()[7][8] = 6;
		assertFalse("a covered cell", drops("canPlacePiece", 1, 8, 7));
	}

	@Test
	public void freePlayLetsOnlyComplementaryHalvesShareACell() throws Exception {
		toMainMenu();
		toLevelMenu();
		press(DOWN, FIRE);
		runUntil(-5);
		press(FIRE);
		// Free play is judged by canMovePiece rather than canPlacePiece. An occupancy of 4 accepts
		// code 1 but rejects 3 and 5, and an occupancy of 5 rejects 1.
		assertTrue(drops("canMovePiece", 5, 3, 3));
		occupancy()[3][3] = 4;
		assertTrue(drops("canMovePiece", 1, 3, 3));
		assertFalse(drops("canMovePiece", 3, 3, 3));
		assertFalse(drops("canMovePiece", 5, 3, 3));
		occupancy()[3][3] = 5;
		assertFalse(drops("canMovePiece", 1, 3, 3));
	}

	@Test
	public void pickingUpAndPuttingBackLeaveTheBoardAsItWas() {
		toMainMenu();
		toStage(1);
		byte[][] board = (byte[][]) get(GameCanvas.game, "board");
		place(0, 1, 8, 7);
		assertEquals(6, occupancy()[7][9]);
		// A second FIRE picks the piece up again. The board must then match the silhouette
		// exactly, and the move counter must stay at 0.
		press(FIRE);
		assertArrayEquals(board, occupancy());
		assertEquals(0, get(GameCanvas.game, "movesMade"));
		press(FIRE);
		place(6, 7, 8, 7);
		press('#');
		assertArrayEquals(board, occupancy());
		press(FIRE);
		// Twelve steps left and up would pass the edge, but the piece must stop at col 0, row 0.
		hold(LEFT, 12);
		hold(UP, 12);
		assertEquals("kept on the board", 0, pieces()[6].col);
		assertEquals(0, pieces()[6].row);
	}

	@Test
	public void variantsStepByFortyFiveDegreesAndTurnInPlace() {
		toMainMenu();
		toStage(1);
		press(FIRE);
		Piece large = pieces()[0];
		// Rotation must keep this pivot point fixed, as checked after the half turn.
		int pivotCol = large.col + large.dx;
		int pivotRow = large.row + large.dy;
		press('1');
		assertEquals(8, large.variant);
		for (int i = 0; i < 4; i++)
			press('3');
		// From 8, four presses of '3' give 4, so stepping forward wraps from 8 to 1. One more
		// press reaches 5, four 45-degree steps past 1.
		assertEquals(4, large.variant);
		press('3');
		assertArrayEquals("half a turn", new int[][] {
			{0, 0, 0, 1, 2, 0, 0, 0}, {0, 0, 1, 5, 5, 2, 0, 0}, {0, 1, 5, 5, 5, 5, 2, 0}, {1, 5, 5, 5, 5, 5, 5, 2}
		}, large.cells);
		assertEquals(pivotCol, large.col + large.dx);
		assertEquals(pivotRow, large.row + large.dy);
		press('*', RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE, '3', '3', '3', '3');
		assertEquals("the parallelogram has four turns", 1, pieces()[5].variant);
		press('*', LEFT, LEFT, FIRE, '1');
		assertEquals("the square has two", 2, pieces()[3].variant);
		int area = 0;
		// Odd variants are the quarter turns, and each must keep the piece's half-cell count.
		// Summing variant 1 of all seven types gives 128 halves.
		for (int type = 1; type <= 7; type++)
			for (int variant = 1; variant <= 8; variant += 2) {
				Piece piece = new Piece(type, 0, 0);
				piece.variant = variant;
				piece.updateBounds();
				assertEquals(halves(new Piece(type, 0, 0).cells), halves(piece.cells));
				if (variant == 1)
					area += halves(piece.cells);
			}
		assertEquals("the whole square", 128, area);
	}

	/**
	 * Counts half-cells in a piece's cells. Code 5 counts as two halves and any other nonzero code
	 * as one.
	 */
	static int halves(int cells[][]) {
		int count = 0;
		for (int[] row : cells)
			for (int code : row)
				count += code == 5 ? 2 : code == 0 ? 0 : 1;
		return count;
	}

	@Test
	public void everyBoardHoldsCellCodesOnlyAndTheSevenPiecesArea() throws Exception {
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/boards.dat"));
		// The file holds 200 boards of 550 bytes each and then ends. Here code 1 counts as a full
		// cell, unlike halves().
		byte board[] = new byte[550];
		for (int number = 1; number <= 200; number++) {
			in.readFully(board);
			int area = 0;
			for (byte code : board) {
				assertTrue(code >= 0 && code <= 5);
				area += code == 1 ? 2 : code == 0 ? 0 : 1;
			}
			assertEquals("board " + number, 128, area);
		}
		assertEquals(-1, in.read());
	}

	@Test
	public void recordsReadBackAsWrittenAndANeverWrittenOneIsNull() {
		runUntil(9);
		canvas.recordStore.save("tangram", 5, new byte[] {7});
		// Record 3 was never written, so it must read back as null.
		assertNull(record(3));
		canvas.levelStates[19] = 2;
		canvas.levelCleared[9] = 1;
		canvas.saveLevels();
		// Each value is cleared after saving, so the assertion only passes if the load restores
		// it.
		canvas.levelStates[19] = 0;
		canvas.levelCleared[9] = 0;
		canvas.loadLevels();
		assertEquals(2, canvas.levelStates[19]);
		assertEquals(1, canvas.levelCleared[9]);
		GameCanvas.game.score = 4321;
		canvas.saveGame(6);
		GameCanvas.game.score = 0;
		assertTrue(canvas.loadGame());
		assertEquals(6, GameCanvas.game.level);
		assertEquals(4321, GameCanvas.game.score);
		canvas.progress = 12;
		canvas.saveProgress();
		canvas.progress = 0;
		canvas.loadProgress();
		assertEquals(12, canvas.progress);
		canvas.highScores[4] = 42;
		canvas.saveScores();
		canvas.highScores[4] = 0;
		canvas.loadScores();
		assertEquals(42, canvas.highScores[4]);
	}

	@Test
	public void aHighScoreTakesItsRankAndPushesTheRestDown() {
		runUntil(9);
		GameCanvas.game.score = 1000;
		// A score equal to the lowest entry does not enter. The insert of 3500 in slot 2 pushes
		// 3000 and 2000 down and drops 1000.
		assertFalse("a tie stays below", canvas.checkHighScore());
		GameCanvas.game.score = 3500;
		assertTrue(canvas.checkHighScore());
		assertArrayEquals(new int[] {5000, 4000, 3500, 3000, 2000}, canvas.highScores);
		assertEquals(2, get(canvas, "highScoreSlot"));
	}

	@Test
	public void theClockStopsAt99Minutes59() {
		toMainMenu();
		toStage(1);
		set(GameCanvas.game, "counter", 5999);
		passTime(1001);
		assertEquals(5999, clock());
	}

	@Test
	public void numberKeysCycleTheirLettersInNameEntry() {
		toMainMenu();
		GameCanvas.nextMode = 10;
		frame();
		// Each row lists a key and the cursor after each of its presses. Key '2' cycles 1, 2, 0
		// and '7' returns to 15 on its fifth press.
		int expected[][] = {{'2', 1, 2, 0}, {'7', 15, 16, 17, 18, 15}, {'8', 19, 20, 21, 19}, {'9', 22, 23, 24, 25, 22}};
		for (int[] key : expected)
			for (int i = 1; i < key.length; i++) {
				press(key[0]);
				assertEquals((char) key[0] + " press " + i, key[i], get(canvas, "nameCursor"));
			}
		press(FIRE);
		assertEquals("w", get(canvas, "playerName"));
	}

	@Test
	public void textWrapsAtTheWidthAndBreaksAtSlashN() {
		runUntil(9);
		// The MIDP constants are a proportional face, plain style and small size.
		Font font = Font.getFont(64, 0, 8);
		TextRenderer panel = new TextRenderer();
		panel.setFont(font);
		panel.setSize(font.charWidth('\u4e03') * 10, 80);
		panel.setText("\u4e03\u5de7\u677f/n/n" + "\u4e03\u5de7\u677f\u4e03\u5de7\u677f\u4e03".repeat(3));
		// Lines at a width of ten characters: three characters, an empty line from the second /n,
		// then 21 characters wrapped as 10, 10 and 1, making five.
		assertEquals(5, panel.getLineCount());
		panel.setSize(font.charWidth('\u4e03') * 21, 80);
		assertEquals(3, panel.getLineCount());
	}

	@Test
	public void deviceKeysMapToTheGameCodes() {
		int device[] = {-1, -3, -5, -4, -2, -6, -7, '1', '5', '9', '*', '#', '0'};
		// The '0' key maps to -100.
		int game[] = {2, 4, 5, 6, 8, 10, 3, 11, 15, 19, 20, 21, -100};
		for (int i = 0; i < device.length; i++)
			assertEquals(game[i], KeyMapper.map(device[i]));
	}
}
