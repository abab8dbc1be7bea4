/**
 * One of the seven tangram pieces: its type, its turn (variant), its state (0 in the tray, 1 held,
 * 2 placed) and the cells it covers from (col, row) on the 25 x 22 board. A cell holds 5 when the
 * piece covers it whole, or the half it covers: 4 top-left, 3 top-right, 2 bottom-left, 1
 * bottom-right, so that two halves of one cell add up to 5.
 */
public class Piece {

	/**
	 * Two masks a type, with the whole square 8 x 8 cells: the shape as it lies in the square, which
	 * odd variants turn by quarter turns, and its 45-degree turn rounded to whole and half cells,
	 * which even variants turn.
	 */
	private static final String LARGE[][] = {
		{"35555554", "03555540", "00355400", "00034000"},
		{"200000", "520000", "552000", "555200", "555520", "555552"}
	};
	private static final String PARALLELOGRAM[][] = {
		{"015554", "155540"},
		{"355200", "035520", "003552"}
	};
	private static final String MEDIUM[][] = {
		{"0001", "0015", "0155", "1555"},
		{"355554", "035540", "003400"}
	};
	private static final String SQUARE[][] = {
		{"0120", "1552", "3554", "0340"},
		{"555", "555", "555"}
	};
	private static final String SMALL[][] = {
		{"0120", "1552"},
		{"355", "035", "003"}
	};
	private static final String MASKS[][][] = {
		LARGE, LARGE, PARALLELOGRAM, MEDIUM, SQUARE, SMALL, SMALL
	};
	/** A half after a quarter turn clockwise: top-left to top-right to bottom-right to bottom-left. */
	private static final int TURNED[] = {0, 2, 4, 1, 3, 5};

	public int type;
	public int variant;
	public int state;
	public int col;
	public int row;
	public int width;
	public int height;
	public int cells[][];
	/** The cell the piece turns around, from (col, row). */
	public int dx;
	public int dy;
	/** The way a held piece moves each frame: 2 up, 4 left, 6 right, 8 down, 0 not at all. */
	private int direction;

	public Piece(int type, int col, int row) {
		this.type = type;
		variant = 1;
		this.col = col;
		this.row = row;
		updateBounds();
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setBounds(int col, int row) {
		this.col = col;
		this.row = row;
	}

	/**
	 * Sets cells, width, height, dx and dy for the type and variant; variants step by 45 degrees
	 * clockwise.
	 */
	public void updateBounds() {
		String mask[] = MASKS[type - 1][(variant - 1) % 2];
		height = mask.length;
		width = mask[0].length();
		cells = new int[height][width];
		for (int i = 0; i < height; i++)
			for (int j = 0; j < width; j++)
				cells[i][j] = mask[i].charAt(j) - '0';
		for (int turns = (variant - 1) / 2; turns > 0; turns--) {
			int turned[][] = new int[width][height];
			for (int i = 0; i < height; i++)
				for (int j = 0; j < width; j++)
					turned[j][height - 1 - i] = TURNED[cells[i][j]];
			cells = turned;
			width = height;
			height = cells.length;
		}
		dx = width / 2;
		dy = height / 2;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	/**
	 * Moves the held piece one cell the way it is set to move, keeping it on the board.
	 */
	public void move() {
		if (direction == 2)
			row--;
		else if (direction == 8)
			row++;
		else if (direction == 4)
			col--;
		else if (direction == 6)
			col++;
		col = Math.max(0, Math.min(col, TangramGame.BOARD_COLS - width));
		row = Math.max(0, Math.min(row, TangramGame.BOARD_ROWS - height));
	}
}
