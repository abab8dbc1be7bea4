import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the boards from /boards.dat: 200 boards in their order, each 22 rows of 25 cell codes, one
 * byte a cell: 0 empty, 1 full, 2 top-left half, 3 top-right, 4 bottom-left, 5 bottom-right.
 */
public class LevelLoader {

	private TangramGame game;

	public LevelLoader(TangramGame game) {
		this.game = game;
	}

	/**
	 * Board number, 1 to 200.
	 */
	public byte[][] readBoard(int number) {
		byte board[][] = new byte[TangramGame.BOARD_ROWS][TangramGame.BOARD_COLS];
		DataInputStream in = new DataInputStream(game.getClass().getResourceAsStream("/boards.dat"));
		try {
			in.readFully(new byte[(number - 1) * TangramGame.BOARD_ROWS * TangramGame.BOARD_COLS]);
			for (int row = 0; row < TangramGame.BOARD_ROWS; row++)
				in.readFully(board[row]);
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (IOException ex) {}
		}
		return board;
	}
}
