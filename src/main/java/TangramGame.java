/*
 * Runs one tangram puzzle session as a state machine on integer mode codes, driven by the canvas
 * through updateState, advance, paint and the two key handlers. updateState runs an entry action
 * when requestedMode changes, and advance does one step per frame. Play happens in mode 41: seven
 * pieces are taken from a tray, moved and rotated over a 25 by 22 grid of 5-pixel cells, and
 * dropped when they fit the target board. board holds the target shape, and occupancy holds that
 * shape plus the cells of the pieces placed on it. Other codes drive the pause menu (45), a
 * two-choice dialog (47), a wipe bar that scrolls up (49) and back down to retry (48) or to load
 * the next stage (52), and black screens. Mode 2 counts a time limit down and scores the seconds
 * left, while other modes count elapsed time up.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TangramGame {
  GameCanvas canvas;
  LevelLoader boardLoader;
  public int spare;
  /**
   * Mode that was current before the last transition made by updateState. The dialog code reads it
   * to tell a quit confirmation opened from the menu (45) from an end-of-stage or timeout dialog.
   */
  protected int previousMode;
  protected int currentMode;
  /**
   * Mode asked for by input or animation code. updateState compares it with currentMode and runs
   * the entry action only when they differ.
   */
  protected int requestedMode;
  /**
   * Mode that animateOutro requests once the wipe bar has finished: 52 loads the next stage and 48
   * retries after a timeout.
   */
  private int savedMode;
  private Image backImage;
  private Graphics backGraphics;
  /**
   * Target shape indexed [row][col], 22 by 25: 0 is empty, 1 is a full cell, and 2 to 5 are the
   * four half-cell triangles drawn by paintFilledCells.
   */
  private byte board[][];
  /**
   * Starts as a copy of board. placePiece adds a piece's cell values and removePiece subtracts
   * them, so the placement checks can see what is already covered.
   */
  private byte occupancy[][];
  /**
   * Index 0 to 6 of the piece the keys act on and the tray cursor points at.
   */
  private int selected;
  private String menuItems[];
  private int menuCount;
  private byte pending;
  private final byte kindA = 1;
  private final byte kindB = 2;
  private final byte kindC = 3;
  /**
   * Static, so every instance shares it. While true, advance skips updateTimer in play mode, which
   * stops the clock and any pending drop.
   */
  private static boolean inputLocked = false;
  public int stage;
  public int level;
  public int mode;
  public int puzzlesPerLevel;
  private Piece pieces[];
  private final int pieceCount = 7;
  /**
   * 1 while the selected piece is on the board under key control, 0 while the keys move the tray
   * cursor.
   */
  private int dragging;
  /**
   * Set by the drop key when the fit check passes; updateTimer does the placement itself on the
   * next play tick.
   */
  private boolean moveRequested;
  /**
   * Count of pieces lying on the board. Reaching 7 ends the puzzle, and picking a placed piece
   * back up decrements it.
   */
  private int movesMade;
  public int score;
  /**
   * Seconds shown by the timer: counted down from targetTime in mode 2 and counted up in every
   * other mode.
   */
  private int counter;
  public int targetTime;
  /**
   * Time in milliseconds of the last one-second step, or of the alarm while timeout is set.
   */
  private long lastTick;
  private boolean timeout;
  private int blinkPhase;
  public static final int BOARD_COLS = 25;
  public static final int BOARD_ROWS = 22;
  public static final int PIECE_LIMIT = 8;
  public static final int EDGE_LIMIT = 6;
  /**
   * Tray position (x, y) of each piece's thumbnail. pieceWidths gives its clip width, and navX
   * gives the x of the selector arrow under each slot.
   */
  private int pieceSlots[][];
  private int pieceWidths[];
  private int navX[];
  /**
   * Eight (dx, dy) steps around a diamond of radius 2, indexed by tick % 8. They make the selected
   * tray thumbnail circle while nothing is dragged.
   */
  private byte dirOffsets[][];
  /**
   * Piece type held in each tray slot. The type picks the row of tangramImages and the number of
   * rotation variants.
   */
  private int pieceTypes[];
  public static final int MODE_PLAY = 0;
  public static final int MODE_RETRY = 1;
  public static final int MODE_PAUSE = 2;
  private int tick;
  private int hintIndex;
  public final int ITEM_FIRST = 0;
  public final int ITEM_SECOND = 1;
  public final int ITEM_THIRD = 2;
  private Vector history;
  public static final int HINT_X = 152;
  public static final int HINT_Y = 132;
  public static int centerX = 88;
  public static int centerY = 88;
  private int reserved;
  /**
   * Y of the wipe bar. It also sets the board clip height, scrollY - 35: at 146 all 110 pixel rows
   * show, and at the outro's lowest value, 36, only one row shows.
   */
  private int scrollY;
  public int cellCounts[][];
  public int palette[];
  private int scoreBase;
  /**
   * One flag per mode, indexed mode - 1. While a flag is true, the tutorial panel covers the
   * board, the clock is stopped, and keys scroll or close the panel.
   */
  private boolean tutorialOpen[];

  public TangramGame(GameCanvas canvas) {
    moveRequested = false;
    pieceSlots = (new int[][] {
        {4, 169}, {40, 169}, {59, 169}, {77, 168}, {96, 169}, {104, 169}, {139, 169}
    });
    pieceWidths = (new int[] {
        33, 25, 16, 17, 16, 33, 33
    });
    navX = (new int[] {
        27, 46, 64, 82, 100, 120, 141
    });
    dirOffsets = (new byte[][] {
        {-2, 0}, {-1, -1}, {0, -2}, {1, -1}, {2, 0}, {1, 1}, {0, 2}, {-1, 1}
    });
    pieceTypes = (new int[] {
        1, 4, 7, 5, 6, 3, 2
    });
    palette = (new int[] {
        16594432, 16599836, 16604209, 16609096, 16612956, 16617587
    });
    tutorialOpen = (new boolean[] {
        true, true, true, true
    });
    this.canvas = canvas;
    previousMode = -1;
    currentMode = -1;
    // No mode is current yet, so the first updateState call runs startLevel.
    requestedMode = 41;
    backImage = Image.createImage(176, 208);
    backGraphics = backImage.getGraphics();
    pieces = new Piece[7];
    // The 8 and 6 passed to each Piece equal PIECE_LIMIT and EDGE_LIMIT, and match the
    // setBounds(8, 6) call made when a tray piece is picked up.
    for (int i = 0; i < 7; i++)
      pieces[i] = new Piece(pieceTypes[i], 8, 6);
    history = new Vector();
    boardLoader = new LevelLoader(this);
  }

  public void release() {
    backImage = null;
    pieces = null;
  }

  /**
   * Runs the entry action for a new requestedMode, then records the transition. Entry actions that
   * assign currentMode themselves change what ends up in previousMode: startLevel sets currentMode
   * to 0, so after entering 41, previousMode is 0.
   */
  public void updateState() {
    if (requestedMode == currentMode)
      return;
    switch (requestedMode) {
      case 40:
        onEnterIdle();
        break;
      case 41:
        startLevel();
        break;
      case 45:
        enterMenu();
        break;
      case 47:
        selectFirst();
        break;
      case 48:
        resetAndRetry();
        break;
      case 49:
        startOutro();
        break;
      case 50:
        onVoidEvent();
        break;
      case 51:
        onClear();
        break;
      case 52:
        startStageAnim();
        break;
      default:
        break;
    }
    // previousMode must take currentMode before currentMode is overwritten, because paintConfirm
    // and handleDialogKey read previousMode after a switch to 47.
    previousMode = currentMode;
    currentMode = requestedMode;
  }

  /**
   * Called once per frame. tick wraps to 0 after 65534 and feeds the animation counters and the
   * moduli used in painting. The wipe entry actions reset it to 0, so their animations count from
   * 1.
   */
  public void advance() {
    tick++;
    if (tick > 65534)
      tick = 0;
    switch (currentMode) {
      case 49:
        animateOutro();
        break;
      case 48:
        animateIntro();
        break;
      case 47:
        idleTick();
        break;
      case 45:
        updateBlink();
        break;
      case 40:
        requestLevelStart();
        break;
      case 52:
        animateResult();
        break;
      case 51:
        resetGlobals();
        break;
      case 50:
        showResult();
        break;
      case 41:
        // The clock, drops and the completion check run only here, and not while the menu holds
        // inputLocked.
        if (inputLocked)
          break;
        else
          updateTimer();
        break;
      default:
        break;
    }
  }

  /**
   * Each mode that sits over a puzzle repaints the full board first, then layers the failure
   * message, the menu or the dialog on top.
   */
  public void paint(Graphics g) {
    switch (currentMode) {
      case 40:
        paintBlackOverlay(g);
        break;

      case 41:
      case 45:
      case 47:
      case 48:
      case 49:
      case 52:
        paintBoard(g);
        if (timeout)
          paintFailure(g);
        if (currentMode == 45) {
          paintMenu(g);
          break;
        }
        if (currentMode == 47)
          paintConfirm(g);
        break;

      case 50:
        paintBlack(g);
        break;

      case 51:
        paintFade(g);
        break;

      default:
        break;
    }
  }

  public void handleKey(int key) {
    switch (currentMode) {
      case 51:
        onNullKey(key);
        break;

      case 50:
        onVoidKey(key);
        break;

      case 47:
        handleDialogKey(key);
        break;

      case 45:
        navigateMenu(key);
        break;

      case 41:
        handleAction(key);
        break;

      default:
        break;
    }
  }

  /**
   * In play mode, releasing any key stops the selected piece's movement.
   */
  public void handleKeyRelease(int key) {
    switch (currentMode) {
      case 51:
        onLongKey(key);
        break;

      case 50:
        onDoKey(key);
        break;

      case 45:
        onRelease(key);
        break;

      case 41:
        stopPiece(key);
        break;

      default:
        break;
    }
  }

  /**
   * Entry action for 41. Modes 48 and 52 return to play by setting both currentMode and
   * requestedMode to 41, so this method does not run again for those stages.
   */
  public void startLevel() {
    canvas.setHint(3);
    previousMode = MODE_PLAY;
    currentMode = MODE_PLAY;
    tick = 0;
    // Bar at its bottom position, showing the whole board.
    scrollY = 146;
    resetBoard();
    // The score is kept across stages only while canvas.starting is set.
    if (!canvas.starting)
      score = 0;
    // tutorialOpen is indexed by mode - 1, so mode must be 1 to 4. A true entry shows that mode's
    // tutorial panel.
    if (tutorialOpen[mode - 1]) {
      // Sets up the canvas text panel and its scroll state for the tutorial that paintTutorial
      // draws.
      canvas.bandHeight = 100;
      canvas.selectedIndex = 0;
      canvas.targetIndex = 6;
      canvas.moveProgress = 0;
      canvas.moveSteps = 5;
      canvas.moveState = 2;
      canvas.textPanel.setSize(144, 90);
      canvas.textPanel.setText(Texts.tutorialTexts[mode - 1]);
    }
  }

  /**
   * Clears per-stage play state; the board arrays are left to loadBoard.
   */
  private void resetBoard() {
    selected = 0;
    dragging = 0;
    System.out.println("init variable putNum == 0");
    movesMade = 0;
    inputLocked = false;
    hintIndex = 0;
    // Mode 2 takes its time limit from LevelData.targetTimes for levels 1 to 10, and keeps
    // highScores[0] as the best score shown in the HUD.
    if (mode == 2) {
      targetTime = LevelData.targetTimes[level - 1];
      counter = targetTime;
      scoreBase = canvas.highScores[0];
    } else {
      counter = 0;
    }
    // Restarts the one-second step from now.
    lastTick = System.currentTimeMillis();
  }

  public void loadBoard() {
    // Picks one of ten backgrounds at random, numbered 9 to 18.
    canvas.backgrounds[8] = GameCanvas.imageLoader.load("gameBG/back"
        + (Math.abs(GameCanvas.random.nextInt()) % 10 + 9));
    for (int index = 0; index < 7; index++)
      pieces[index].setState(0);
    // occupancy is allocated fresh so cells added during an earlier stage do not carry over.
    occupancy = new byte[22][25];
    // Mode 4 has no target: both arrays stay all zero, and drops are checked by canMovePiece
    // instead of canPlacePiece.
    if (mode == 4) {
      board = new byte[22][25];
      return;
    }
    // Board number from level and stage: with 20 puzzles per level, level 3 stage 17 reads board
    // 57.
    board = boardLoader.readBoard((level - 1) * puzzlesPerLevel + stage);
    // Copied row by row, so later adds to occupancy leave board unchanged.
    for (int row = 0; row < 22; row++)
      System.arraycopy(board[row], 0, occupancy[row], 0, 25);
  }

  /**
   * Starts canvas effect index over the selected piece. Grid column c maps to x = 25 + 5c, so col
   * 8 with dx 0 starts at x 65. Callers pass 0 for a pick-up, 1 for a drop and 2 for a rotation.
   */
  private void drawPiece(int index) {
    canvas.effects[index].start(LevelData.effectFrames[index], 1,
        (pieces[selected].dx + pieces[selected].col) * 5 + 25,
        (pieces[selected].dy + pieces[selected].row) * 5 + 35);
  }

  private void nextStage() {
    System.out.println("game pass ========= " + mode);
    if (mode == 1) {
      // Mode 1 draws a random puzzle from 1 to 200 and splits it: 57 gives level 3 and stage 17,
      // which loadBoard maps back to board 57.
      stage = Math.abs(GameCanvas.random.nextInt()) % 200 + 1;
      level = (stage - 1) / 20 + 1;
      stage = (stage - 1) % 20 + 1;
    } else if (mode == 2) {
      // Mode 2 climbs one level per cleared stage, stopping at 10, and takes a random stage.
      if (level < 10)
        level++;
      stage = Math.abs(GameCanvas.random.nextInt()) % 20 + 1;
    }
    resetBoard();
    puzzlesPerLevel = 20;
    loadBoard();
  }

  /**
   * Retry path: level is kept and a new random stage from 1 to 20 is loaded.
   */
  private void restartStage() {
    resetBoard();
    puzzlesPerLevel = 20;
    stage = Math.abs(GameCanvas.random.nextInt()) % 20 + 1;
    loadBoard();
  }

  /**
   * Play-mode step: one-second clock steps, the timeout wait, and the drop requested by
   * handleAction.
   */
  private void updateTimer() {
    if (tutorialOpen[mode - 1])
      return;
    // After the alarm, the failure message stays for three seconds. The dialog then opens with
    // savedMode 48, so continuing leads to a retry.
    if (timeout) {
      if (System.currentTimeMillis() - lastTick > 3000L) {
        timeout = false;
        savedMode = 48;
        requestedMode = 47;
      }
      return;
    }
    if (System.currentTimeMillis() - lastTick > 1000L) {
      if (mode != 2) {
        // 0x176f caps the count-up at 5999 seconds, which paintTimer shows as 99:59.
        if (counter < 0x176f)
          counter++;
      } else if (counter > 0)
        counter--;
      else {
        // Reaching zero in mode 2 sets timeout, which blocks handleAction and makes paint show
        // paintFailure.
        GameCanvas.soundManager.playAlarm();
        timeout = true;
      }
      lastTick = System.currentTimeMillis();
    }
    if (moveRequested) {
      // The piece is added to occupancy before it is marked as placed (state 2).
      placePiece();
      pieces[selected].setState(2);
      dragging = 0;
      movesMade++;
      moveRequested = false;
      drawPiece(1);
      // Mode 4 has no target, so its drops never end the puzzle.
      if (mode == 4)
        return;
      // Seven pieces on the board means the puzzle is solved.
      if (movesMade == 7) {
        if (mode == 2) {
          // Adds the seconds left times five times the level: 40 seconds at level 3 gives 600.
          score += counter * (5 * level);
          // Clearing level 10 leaves the session through GameCanvas.nextMode: 10 when
          // checkHighScore returns true, 7 otherwise.
          if (level == 10)
            if (canvas.checkHighScore())
              GameCanvas.nextMode = 10;
            else
              GameCanvas.nextMode = 7;
          else {
            // Otherwise a dialog asks whether to go on; continuing runs the outro and then mode
            // 52.
            savedMode = 52;
            requestedMode = 47;
          }
        } else {
          savedMode = 52;
          requestedMode = 47;
        }
        if (canvas.soundLevel > 0)
          GameCanvas.soundManager.play(0, 1);
      }
    }
  }

  /**
   * Draw order: background, target cells above the wipe bar, frame, HUD, tray, placed pieces, the
   * dragged piece, effects, selector and tutorial.
   */
  public void paintBoard(Graphics g) {
    g.drawImage(canvas.backgrounds[8], 0, 0, 20);
    g.setClip(25, 35, 125, scrollY - 35);
    paintFilledCells(g);
    g.setClip(0, 0, 176, 208);
    g.drawImage(canvas.backgrounds[7], 9, 23, 20);
    g.setColor(13421772);
    paintHud(g);
    for (int index = 0; index < 7; index++) {
      g.setClip(pieceSlots[index][0], pieceSlots[index][1], pieceWidths[index],
          33);
      // A piece still in the tray (state 0) shows its thumbnail, and the selected one circles by
      // dirOffsets while nothing is dragged.
      if (pieces[index].state == 0) {
        if (dragging == 0 && index == selected) {
          g.setClip(pieceSlots[index][0]
              + dirOffsets[tick % 8][0], pieceSlots[index][1]
              + dirOffsets[tick % 8][1], pieceWidths[index], 33);
          g.drawImage(canvas.backgrounds[index], pieceSlots[index][0]
              + dirOffsets[tick % 8][0], pieceSlots[index][1]
              + dirOffsets[tick % 8][1], 20);
        } else {
          g.drawImage(canvas.backgrounds[index], pieceSlots[index][0],
              pieceSlots[index][1], 20);
        }
      } else {
        // A piece that has left the tray draws its image one width to the left, so the clip window
        // shows the part of the image beyond the first width.
        g.drawImage(canvas.backgrounds[index], pieceSlots[index][0]
            - pieceWidths[index], pieceSlots[index][1], 20);
      }
    }

    g.setClip(25, 35, 125, scrollY - 35);
    int movingIndex = -1;
    // Placed pieces (state 2) draw at 5 pixels per cell. movingIndex keeps the last piece found in
    // state 1 so it is drawn after all placed pieces, on top.
    for (int index = 0; index < 7; index++)
      if (pieces[index].state == 2)
        g.drawImage(canvas.tangramImages[pieces[index].type - 1][pieces[index].variant - 1], 25 + pieces[index].col * 5, 35 + pieces[index].row * 5, 20);
      else if (pieces[index].state == 1)
        movingIndex = index;

    if (movingIndex != -1) {
      // move is called here, once per paint, and the moving piece is drawn one pixel right of and
      // one pixel above its cell position.
      pieces[movingIndex].move();
      g.drawImage(canvas.tangramImages[pieces[movingIndex].type - 1][pieces[movingIndex].variant - 1], 25 + pieces[movingIndex].col * 5 + 1, 35 + pieces[movingIndex].row * 5 - 1, 20);
    }
    paintEffects(g);
    paintSelector(g);
    paintTutorial(g);
  }

  /**
   * Updates and draws the first five canvas effects on each paint, so their animation runs at
   * paint rate. An exception in one effect is printed, and the loop goes on to the next.
   */
  private void paintEffects(Graphics g) {
    for (int index = 0; index < 5; index++)
      if (canvas.effects[index].state != 0)
        try {
          canvas.effects[index].update();
          canvas.effects[index].draw(g, 0, 0);
        } catch (Exception exception) {
          System.out.println("tangramEffect err!");
          exception.printStackTrace();
        }

  }

  /**
   * Each cell is 5 by 5 pixels from (25, 35): 1 fills the square, 2 the upper-left triangle, 3 the
   * upper-right, 4 the lower-left and 5 the lower-right.
   */
  private void paintFilledCells(Graphics g) {
    g.setColor(0);
    for (int row = 0; row < 22; row++) {
      for (int col = 0; col < 25; col++)
        switch (board[row][col]) {
          case 1:
            g.fillRect(25 + col * 5, 35 + row * 5, 5, 5);
            break;

          case 2:
            g.fillTriangle(25 + col * 5, 35 + row * 5, 25 + (col + 1) * 5 - 1,
                35 + row * 5, 25 + col * 5, 35 + (row + 1) * 5 - 1);
            break;

          case 3:
            g.fillTriangle(25 + col * 5, 35 + row * 5, 25 + (col + 1) * 5 - 1,
                35 + row * 5, 25 + (col + 1) * 5 - 1,
                35 + (row + 1) * 5 - 1);
            break;

          case 4:
            g.fillTriangle(25 + col * 5, 35 + row * 5, 25 + col * 5,
                35 + (row + 1) * 5 - 1, 25 + (col + 1) * 5 - 1,
                35 + (row + 1) * 5 - 1);
            break;

          case 5:
            g.fillTriangle(25 + (col + 1) * 5 - 1, 35 + row * 5,
                25 + (col + 1) * 5 - 1, 35 + (row + 1) * 5 - 1, 25 + col * 5,
                35 + (row + 1) * 5 - 1);
            break;

          default:
            break;
        }

    }

  }

  private void drawSegment(Graphics g, int seg, int startX, int startY,
      int endX, int endY) {
    g.drawLine(startX, startY, endX, endY);
  }

  /**
   * Keeps the selected piece inside the 25 by 22 grid after a rotation. updateBounds runs while
   * col and row include dx and dy, which are then taken off again, and the clamp uses width and
   * height as that call left them. For example, col 22 with width 5 ends at 27, so col moves back
   * by 2 to 20.
   */
  private void clampPiece() {
    pieces[selected].col += pieces[selected].dx;
    pieces[selected].row += pieces[selected].dy;
    pieces[selected].updateBounds();
    pieces[selected].col -= pieces[selected].dx;
    pieces[selected].row -= pieces[selected].dy;
    if (pieces[selected].col + pieces[selected].width > 25)
      pieces[selected].col -= (pieces[selected].col + pieces[selected].width) - 25;
    else if (pieces[selected].col < 0)
      pieces[selected].col = 0;
    if (pieces[selected].row + pieces[selected].height > 22)
      pieces[selected].row -= (pieces[selected].row + pieces[selected].height) - 22;
    else if (pieces[selected].row < 0)
      pieces[selected].row = 0;
  }

  private void handleAction(int key) {
    // Play keys work only before a timeout and before all seven pieces are down, except in mode 4,
    // where they always pass.
    if (!(!timeout && movesMade != 7 || mode == 4))
      return;
    if (tutorialOpen[mode - 1]) {
      if (key == 8)
        canvas.handleNavKey(key);
      else if (key == 2)
        canvas.handleNavKey(key);
      else if (key == 5 || key == 10)
        tutorialOpen[mode - 1] = false;
      return;
    }
    // 2/12, 4/14, 6/16 and 8/18 steer a dragged piece. 5/15 picks up or drops, 11 and 13 rotate,
    // 20 replaces the dragged piece, 21 clears the board and 10 opens the menu.
    switch (key) {
      case 2:
      case 12:
        if (dragging == 1)
          pieces[selected].setDirection(2);
        break;

      case 4:
      case 14:
        // Without a drag, left and right move the tray cursor with wraparound: from 0, (0 - 1 + 7)
        // % 7 gives 6.
        if (dragging == 0) {
          selected--;
          selected = (selected + 7) % 7;
        } else {
          pieces[selected].setDirection(4);
        }
        break;

      case 6:
      case 16:
        if (dragging == 0) {
          selected++;
          selected = (selected + 7) % 7;
        } else {
          pieces[selected].setDirection(6);
        }
        break;

      case 11:
        // Rotation steps through variants 1 to n, where n is 4 for type 3, 2 for type 5 and 8 for
        // the other types. Stepping below 1 wraps to n.
        if (pieces[selected].state == 1) {
          pieces[selected].variant--;
          switch (pieces[selected].type) {
            case 1:
              if (pieces[selected].variant < 1)
                pieces[selected].variant = 8;
              break;

            case 3:
              if (pieces[selected].variant < 1)
                pieces[selected].variant = 4;
              break;

            case 2:
            case 4:
              if (pieces[selected].variant < 1)
                pieces[selected].variant = 8;
              break;

            case 5:
              if (pieces[selected].variant < 1)
                pieces[selected].variant = 2;
              break;

            case 6:
            case 7:
              if (pieces[selected].variant < 1)
                pieces[selected].variant = 8;
              break;
          }
          // The new variant can be wider or taller, so the piece is pulled back inside the grid.
          clampPiece();
          drawPiece(2);
        }
        break;

      case 13:
        if (pieces[selected].state == 1) {
          switch (pieces[selected].type) {
            case 1:
              // variant % n + 1 wraps forward: type 5 at variant 2 gives 2 % 2 + 1 = 1.
              pieces[selected].variant = pieces[selected].variant % 8 + 1;
              break;

            case 3:
              pieces[selected].variant = pieces[selected].variant % 4 + 1;
              break;

            case 2:
            case 4:
              pieces[selected].variant = pieces[selected].variant % 8 + 1;
              break;

            case 5:
              pieces[selected].variant = pieces[selected].variant % 2 + 1;
              break;

            case 6:
            case 7:
              pieces[selected].variant = pieces[selected].variant % 8 + 1;
              break;
          }
          clampPiece();
          drawPiece(2);
        }
        break;

      case 20:
        if (pieces[selected].state == 1) {
          // The dragged piece is not in occupancy, so it is replaced with a fresh tray piece
          // without any removal.
          pieces[selected] = new Piece(pieceTypes[selected], 8, 6);
          dragging = 0;
        }
        break;

      case 21:
        // Takes each placed piece out of occupancy before replacing it, so occupancy returns to
        // the board values and movesMade can be zeroed.
        for (int index = 0; index < 7; index++) {
          dragging = 0;
          if (pieces[index].state == 2) {
            removePiece(index);
            drawPiece(0);
          }
          pieces[index] = new Piece(pieceTypes[index], 8, 6);
        }

        movesMade = 0;
        break;

      case 5:
      case 15:
        // Picking up: a tray piece starts at setBounds(8, 6), and a placed piece is removed from
        // occupancy with movesMade lowered by one.
        if (dragging == 0) {
          if (pieces[selected].state == 0) {
            pieces[selected].setBounds(8, 6);
          } else if (pieces[selected].state == 2) {
            removePiece(selected);
            movesMade--;
            drawPiece(0);
          }
          pieces[selected].setState(1);
          dragging = 1;
        } else if (mode != 4)
          moveRequested = canPlacePiece();
        else
          moveRequested = canMovePiece();
        break;

      case 8:
      case 18:
        if (dragging == 1)
          pieces[selected].setDirection(8);
        break;

      case 10:
        tick = 0;
        requestedMode = 45;
        break;
    }
  }

  private void stopPiece(int key) {
    pieces[selected].setDirection(0);
  }

  private void lockInput() {
    inputLocked = true;
  }

  private void onEnterIdle() {
  }

  /**
   * Traced from 0, the phase becomes 1 on ticks divisible by three and drops back to 0 on the next
   * tick. The highlighted menu box therefore grows by one pixel on every side for one tick in
   * three.
   */
  private void updateBlink() {
    if (blinkPhase != 2)
      if (tick % 3 == 0)
        blinkPhase++;
      else
        blinkPhase = 0;
  }

  private void enterMenu() {
    // Freezes the timer while the menu is open. resumePlay unlocks it.
    lockInput();
    if (canvas.soundLevel > 0)
      GameCanvas.soundManager.play(1, -1);
    canvas.clearHints();
    canvas.setHint(1);
    canvas.setHint(2);
    blinkPhase = 0;
    canvas.cursor = 1;
    // navigateMenu handles cursor values 1 to 5 for odd modes and 1 to 4 for even modes.
    if (mode % 2 == 1) {
      menuCount = Texts.oddMenuItems.length;
      menuItems = Texts.oddMenuItems;
    } else {
      menuCount = Texts.evenMenuItems.length;
      menuItems = Texts.evenMenuItems;
    }
    tick = 0;
    canvas.bandHeight = 100;
  }

  private void paintMenu(Graphics g) {
    int bannerHeight = 115;
    // Subtraction binds before the shift: (208 - 115) >> 1 is 46, which centres the banner
    // vertically.
    int bannerY = 208 - bannerHeight >> 1;
    paintBanner(g, bannerY, bannerHeight);
    g.drawImage(canvas.gameUi[0], 40, bannerY + 8, 20);
    // Rows are 18 pixels apart. The row under the cursor grows by blinkPhase on every side and
    // swaps to dark text on a light box.
    for (int index = 0; index < menuCount; index++) {
      g.setClip(43, bannerY + 18 + index * 18, 100, 18);
      int textColor;
      if (canvas.cursor == index + 1) {
        canvas.fillBox(g, 46 - blinkPhase, bannerY + 20 + index * 18
            - blinkPhase, 90 + blinkPhase * 2, 14 + blinkPhase * 2, 0x44bafe,
            0xffffff);
        textColor = 0;
      } else {
        canvas.fillBox(g, 46, bannerY + 20 + index * 18, 90, 14, 0, 0x9d9ea0);
        textColor = 0xffffff;
      }
      g.setColor(textColor);
      g.drawString(menuItems[index], 93, index * 18 + bannerY + 21, 17);
    }

  }

  /**
   * Draws a full-width band between y and y + height, with dark edges and an orange body.
   */
  private void paintBanner(Graphics g, int y, int height) {
    g.setClip(0, y, 176, height);
    g.setColor(0x404a5a);
    g.fillRect(0, y, 176, 4);
    g.fillRect(0, y + height - 4, 176, 3);
    g.setColor(0);
    g.drawLine(0, y + 4, 176, y + 4);
    g.drawLine(0, (y + height) - 5, 176, (y + height) - 5);
    g.setColor(0xfeb200);
    g.fillRect(0, y + 5, 176, height - 9);
  }

  /**
   * Returns to play without an entry action: all three mode fields become 41, so updateState sees
   * no change and startLevel does not reset the stage. lastTick restarts so time spent in the menu
   * does not count toward the next second.
   */
  private void resumePlay() {
    canvas.clearHints();
    canvas.setHint(3);
    inputLocked = false;
    previousMode = 41;
    currentMode = 41;
    requestedMode = 41;
    lastTick = System.currentTimeMillis();
    if (canvas.soundLevel > 0)
      GameCanvas.soundManager.play(2, -1);
  }

  private void navigateMenu(int key) {
    switch (key) {
      case 2:
      // Up and down wrap the cursor between 1 and menuCount.
      case 12:
        if (canvas.cursor > 1)
          canvas.cursor--;
        else
          canvas.cursor = menuCount;
        break;

      case 5:
      case 10:
        if (mode % 2 == 1)
          switch (canvas.cursor) {
            case 1:
              resumePlay();
              break;

            case 2:
              // In mode 1 this runs the wipe straight to the next stage, through savedMode 52.
              if (mode == 1) {
                savedMode = 52;
                requestedMode = 49;
              } else if (mode == 3) {
                GameCanvas.nextMode = 6;
              } else {
                requestedMode = 47;
              }
              break;

            case 3:
              requestedMode = 47;
              break;

            case 4:
              // currentMode -1 matches no case in advance, paint or the key handlers while
              // GameCanvas.nextMode takes over.
              currentMode = -1;
              GameCanvas.nextMode = 2;
              break;

            case 5:
              currentMode = -1;
              GameCanvas.nextMode = 4;
              break;
          }
        else
          switch (canvas.cursor) {
            case 1:
              resumePlay();
              break;

            case 2:
              requestedMode = 47;
              break;

            case 3:
              currentMode = -1;
              GameCanvas.nextMode = 2;
              break;

            case 4:
              currentMode = -1;
              GameCanvas.nextMode = 4;
              break;
          }
        break;

      case 8:
      case 18:
        if (canvas.cursor < menuCount)
          canvas.cursor++;
        else
          canvas.cursor = 1;
        break;

      case 3:
        resumePlay();
        break;

      default:
        break;
    }
  }

  private void onRelease(int key) {
  }

  private void selectFirst() {
    canvas.cursor = 1;
  }

  private void idleTick() {
  }

  /**
   * Two dialogs share one image: previousMode 45 means the menu asked to quit, and any other value
   * means a finished stage or a timeout. The option under the cursor is white: cursor 1 gives 1 %
   * 2 = 1 (white) to the first option and 0 (black) to the second, and cursor 2 gives the reverse.
   */
  private void paintConfirm(Graphics g) {
    g.setClip(0, 0, 176, 208);
    int boxX = 88;
    int boxY = 90;
    if (previousMode == 45) {
      g.drawImage(canvas.dialogImages[0], boxX, boxY, 3);
      g.setColor(0xffffff);
      g.drawString("确定要退出吗？", boxX - 48, boxY - 14, 20);
      g.setColor((canvas.cursor % 2) * 0xffffff);
      g.drawString("是", boxX - 41, boxY + 2, 20);
      g.setColor(((canvas.cursor - 1) % 2) * 0xffffff);
      g.drawString("否", boxX + 25, boxY + 2, 20);
    } else {
      g.drawImage(canvas.dialogImages[0], boxX, boxY, 3);
      g.setColor((canvas.cursor % 2) * 0xffffff);
      g.drawString("继续", boxX - 45, boxY - 5, 20);
      g.setColor(((canvas.cursor - 1) % 2) * 0xffffff);
      g.drawString("退出", boxX + 25, boxY - 5, 20);
    }
  }

  private void paintTutorial(Graphics g) {
    if (tutorialOpen[mode - 1]) {
      canvas.drawBand(g, 0xf49b30);
      canvas.textPanel.draw(g, 16, 59, 0x393939, -1,
          canvas.selectedIndex, canvas.targetIndex, canvas.moveProgress,
          canvas.moveSteps, canvas.moveState, false, false);
      canvas.drawScrollArrows(g);
    }
  }

  /**
   * Left picks option 1 and right picks option 2.
   */
  private void handleDialogKey(int key) {
    switch (key) {
      case 4:
      case 14:
        canvas.cursor = 1;
        break;

      case 6:
      case 16:
        canvas.cursor = 2;
        break;

      case 5:
      case 10:
        // From the menu, yes quits through nextMode -4, saving the level first in mode 2. No
        // returns to 45, which runs enterMenu again and resets the cursor.
        if (previousMode == 45) {
          if (canvas.cursor == 1) {
            if (mode == 2) {
              canvas.saveGame(level);
            }
            GameCanvas.nextMode = -4;
          } else {
            requestedMode = previousMode;
          }
        } else {
          // After a solved stage in mode 2, level + 1 is saved before either choice. Option 1
          // starts the outro and option 2 quits.
          if (savedMode == 52 && mode == 2)
            canvas.saveGame(level + 1);
          if (canvas.cursor == 1)
            requestedMode = 49;
          else
            GameCanvas.nextMode = -4;
        }
        break;

      case 3:
        if (previousMode == 45)
          requestedMode = previousMode;
        break;

      default:
        break;
    }
  }

  /**
   * Entry action for 48: tick is cleared so animateIntro counts from 1, and the new stage loads
   * while the bar is at the top.
   */
  private void resetAndRetry() {
    tick = 0;
    restartStage();
  }

  /**
   * Entry action for 49: effect 3 rides the wipe bar, 5 pixels below scrollY.
   */
  private void startOutro() {
    canvas.clearHints();
    canvas.setHint(3);
    tick = 0;
    canvas.effects[3].start(LevelData.effectFrames[3], 1, 88, scrollY + 5);
  }

  /**
   * Moves the bar down 10 pixels on ticks 1 to 11, from 36 back to 146. It then returns to play by
   * setting both mode fields, so startLevel is not run.
   */
  private void animateIntro() {
    if (tick == 1) {
    }
    if (tick < 12) {
      scrollY += 10;
      canvas.effects[3].moveTo(88, scrollY + 5);
    } else {
      if (canvas.soundLevel > 0)
        GameCanvas.soundManager.play(2, -1);
      currentMode = 41;
      requestedMode = 41;
    }
  }

  private void paintFailure(Graphics g) {
    g.setClip(0, 0, 176, 208);
    g.drawImage(canvas.dialogImages[1], 88, 84, 17);
    g.setColor(0xdddddd);
    g.drawString("挑战失败！", 88, 88, 17);
  }

  /**
   * Mode 40 paints black and requests 41 on its first advance.
   */
  private void requestLevelStart() {
    requestedMode = 41;
  }

  /**
   * Moves the bar up 10 pixels on ticks 1 to 11, from 146 to 36, shrinking the board clip to one
   * row. On tick 12 it requests savedMode, or in mode 3 hands over to GameCanvas.nextMode 6.
   */
  private void animateOutro() {
    if (tick < 12) {
      scrollY -= 10;
      canvas.effects[3].moveTo(88, scrollY + 3);
    } else if (tick == 12)
      if (mode == 3) {
        canvas.levelMode = true;
        GameCanvas.nextMode = 6;
      } else {
        requestedMode = savedMode;
      }
  }

  /**
   * Entry action for 52: the next stage loads while the board is hidden, then effect 4 starts on
   * the bar.
   */
  private void startStageAnim() {
    tick = 0;
    nextStage();
    canvas.effects[4].start(LevelData.effectFrames[4], 1, 88, scrollY + 5);
  }

  /**
   * Same downward wipe as animateIntro, moving effect 4 instead of effect 3.
   */
  private void animateResult() {
    if (tick < 12) {
      scrollY += 10;
      canvas.effects[4].moveTo(88, scrollY + 5);
    } else {
      if (canvas.soundLevel > 0)
        GameCanvas.soundManager.play(2, -1);
      currentMode = 41;
      requestedMode = 41;
    }
  }

  private void onCharEvent(int key) {
  }

  private void onCaseEvent(int key) {
  }

  private void onVoidEvent() {
  }

  /**
   * Mode 50 moves to 51 on its first advance. On each advance, 51 clears GameCanvas.gameLoaded and
   * sets nextMode to MODE_PLAY (0).
   */
  private void showResult() {
    requestedMode = 51;
  }

  private void paintBlack(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, 176, 208);
  }

  private void paintBlackOverlay(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, 176, 208);
  }

  private void onVoidKey(int key) {
  }

  private void onDoKey(int key) {
  }

  private void onClear() {
  }

  private void resetGlobals() {
    GameCanvas.gameLoaded = false;
    GameCanvas.nextMode = MODE_PLAY;
  }

  private void paintFade(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, 176, 208);
  }

  private void onNullKey(int key) {
  }

  private void onLongKey(int key) {
  }

  /**
   * Checks each cell of the selected piece's width-by-height box at its row and col. A filled
   * piece cell fails where board is 0. It also fails where board holds a triangle (over 1) and the
   * two values do not sum to 6, and where occupancy already holds 6. Finally, it fails where
   * occupancy differs from board, meaning something was placed there, and piece value plus
   * occupancy is not 6. Empty piece cells never fail.
   */
  private boolean canPlacePiece() {
    for (int i = 0; i < pieces[selected].height; i++)
      for (int j = 0; j < pieces[selected].width; j++) {
        if (pieces[selected].cells[i][j] != 0
            && board[pieces[selected].row + i][pieces[selected].col + j] == 0) {
          System.out.println("check false111:" + i + "," + j);
          return false;
        }
        if (board[pieces[selected].row + i][pieces[selected].col + j] > 1
            && pieces[selected].cells[i][j] != 0
            && pieces[selected].cells[i][j]
                + board[pieces[selected].row + i][pieces[selected].col
                    + j] != 6) {
          System.out.println("check false222:" + i + "," + j);
          return false;
        }
        if (pieces[selected].cells[i][j] != 0
            && occupancy[pieces[selected].row + i][pieces[selected].col + j] == 6) {
          System.out.println("check false333:" + i + "," + j + ","
              + pieces[selected].cells[i][j]);
          return false;
        }
        if (board[pieces[selected].row + i][pieces[selected].col + j] != occupancy[pieces[selected].row
            + i][pieces[selected].col + j]
            && pieces[selected].cells[i][j] != 0
            && pieces[selected].cells[i][j]
                + occupancy[pieces[selected].row + i][pieces[selected].col
                    + j] != 6) {
          System.out.println("check false 444:");
          return false;
        }
      }

    return true;
  }

  /**
   * Mode 4 check against occupancy alone. A filled piece cell may not land on a cell holding 5,
   * nor on any nonzero cell unless the two values sum to 5.
   */
  private boolean canMovePiece() {
    for (int i = 0; i < pieces[selected].height; i++)
      for (int j = 0; j < pieces[selected].width; j++) {
        if (pieces[selected].cells[i][j] != 0
            && occupancy[pieces[selected].row + i][pieces[selected].col + j] == 5) {
          System.out.println("check false:" + i + "," + j + ","
              + pieces[selected].cells[i][j]);
          return false;
        }
        if (occupancy[pieces[selected].row + i][pieces[selected].col + j] != 0
            && pieces[selected].cells[i][j] != 0
            && pieces[selected].cells[i][j]
                + occupancy[pieces[selected].row + i][pieces[selected].col
                    + j] != 5) {
          return false;
        }
      }

    return true;
  }

  /**
   * Takes an index into pieces and subtracts that piece's cell values from occupancy across its
   * box. This undoes placePiece only while the piece keeps the row, col and variant it was placed
   * with, which is why the handlers call it before any move.
   */
  private void removePiece(int pieceType) {
    System.out.println("put up!!");
    for (int index = 0; index < pieces[pieceType].height; index++)
      for (int col = 0; col < pieces[pieceType].width; col++)
        occupancy[pieces[pieceType].row + index][pieces[pieceType].col
            + col] = (byte) (occupancy[pieces[pieceType].row + index][pieces[pieceType].col
            + col] - pieces[pieceType].cells[index][col]);
  }

  /**
   * Adds each cell value of the box, zeros included, so occupancy stays equal to board plus the
   * placed pieces.
   */
  private void placePiece() {
    for (int i = 0; i < pieces[selected].height; i++)
      for (int j = 0; j < pieces[selected].width; j++)
        occupancy[pieces[selected].row + i][pieces[selected].col + j] = (byte) (occupancy[pieces[selected].row
            + i][pieces[selected].col + j] + pieces[selected].cells[i][j]);

  }

  /**
   * Draws the arrow under the selected tray slot.
   */
  private void paintSelector(Graphics g) {
    g.setClip(navX[selected], 156, 7, 10);
    g.drawImage(canvas.gameUi[1], navX[selected], 156, 20);
  }

  public void setChapter(int currentLevel) {
    level = currentLevel;
  }

  private void setHintIndex(int index) {
    tick = 0;
    hintIndex = index;
    if (hintIndex != 0)
      inputLocked = true;
  }

  private void drawScrolling(Graphics g, Image sprite, int x, int y, int period) {
    int startY = y - tick % period;
    g.drawImage(sprite, x, startY, 20);
    g.drawImage(sprite, x, startY + period, 20);
  }

  private void paintHud(Graphics g) {
    TextRenderer.drawText(g, "时间", 138, 2, 17, 0xfeb200, 0);
    // In mode 2 under 30 seconds, the timer box grows by a pixel on every side on odd ticks and
    // takes 0xff0000 as its last colour.
    if (mode == 2 && counter < 30)
      canvas.fillBox(g, -(tick % 2) + 122, -(tick % 2) + 17, 35 + (tick % 2) * 2,
          7 + (tick % 2) * 2, 0x7c7d7f, 0xff0000);
    else
      canvas.fillBox(g, 122, 17, 35, 7, 0x7c7d7f, 0);
    g.drawImage(canvas.gameUi[2], 8, scrollY, 20);
    g.drawImage(canvas.gameUi[3], 157, scrollY, 20);
    g.setColor(0xb5fff2);
    // nextInt() % 2 is -1, 0 or 1, and nextInt() % 3 is -2 to 2, so the two bar lines flicker by a
    // few pixels each frame.
    int randomOffset = GameCanvas.random.nextInt() % 2;
    g.drawLine(19, scrollY + 5 + randomOffset, 156, scrollY + 5 + randomOffset);
    randomOffset = GameCanvas.random.nextInt() % 3;
    g.drawLine(19, scrollY + 5 + randomOffset, 156, scrollY + 5 + randomOffset);
    paintTimer(g);
    g.setClip(0, 0, 176, 208);
    if (mode != 4) {
      if (mode == 2) {
        TextRenderer.drawText(g, "最高分", 36, 2, 17, 0xfeb200, 0);
        canvas.fillBox(g, 18, 17, 35, 7, 0xf69292, 0);
      } else {
        TextRenderer.drawText(g, "关卡", 36, 2, 17, 0xfeb200, 0);
        canvas.fillBox(g, 20, 17, 35, 7, 0x7c7d7f, 0);
      }
      if (mode == 2) {
        TextRenderer.drawText(g, "分数", 88, 2, 17, 0xfeb200, 0);
        canvas.fillBox(g, 69, 17, 38, 7, 0x7c7d7f, 0);
      }
      canvas.fillBox(g, 67, 192, 46, 14, 0x9fe446, 0);
      paintLevelInfo(g);
      // Mode 2 shows scoreBase, the best score read at stage start, in the left box; other modes
      // show level-stage there.
      if (mode == 2)
        drawDigits(g, canvas.digitImage, 50, 18, scoreBase, 5, 5, 0);
      else
        paintStageInfo(g);
    }
    if (mode == 3) {
      g.setClip(69, 17, 38, 7);
    } else if (mode == 2) {
      paintNumber(g, score, 102, 18);
    }
  }

  /**
   * Draws counter as mm:ss with right-aligned digits and zero padding. For 125: seconds 5 ends at
   * x 152 with a padded 0 before it, and minutes 2 ends at x 138 with a padded 0, giving 02:05.
   */
  private void paintTimer(Graphics g) {
    g.setColor(0xffffff);
    g.fillRect(139, 18, 1, 1);
    g.fillRect(139, 21, 1, 1);
    drawDigits(g, canvas.digitImage, 152, 18, counter % 60, 5, 5, 1);
    if (counter % 60 < 10)
      drawDigits(g, canvas.digitImage, 147, 18, 0, 5, 5, 1);
    if (counter / 60 < 10)
      drawDigits(g, canvas.digitImage, 133, 18, 0, 5, 5, 1);
    drawDigits(g, canvas.digitImage, 138, 18, counter / 60, 5, 5, 1);
  }

  /**
   * Level is drawn ending at x 35, then a dash from x 36 to 39, then the stage ending at x 52.
   */
  private void paintStageInfo(Graphics g) {
    g.setClip(18, 17, 35, 7);
    g.setColor(0xffffff);
    g.drawLine(36, 20, 39, 20);
    drawDigits(g, canvas.digitImage, 35, 18, level, 5, 5, 1);
    drawDigits(g, canvas.digitImage, 52, 18, stage, 5, 5, 1);
  }

  private void paintLevelInfo(Graphics g) {
    g.setColor(0);
    g.drawString("关卡", 82, 193, 17);
    g.drawString(String.valueOf(level), 98, 195, 20);
  }

  private void paintNumber(Graphics g, int currentScore, int x, int y) {
    drawDigits(g, canvas.digitImage, x, y, currentScore, 5, 5, 1);
  }

  /**
   * Draws value right-aligned, with its last digit ending at x. Each digit gets a digitWidth clip,
   * and glyph d is taken from d × digitWidth pixels into the sheet, in the row chosen by
   * rowOffset.
   */
  public void drawDigits(Graphics g, Image digitSheet, int x, int y, int value,
      int digitWidth, int digitHeight, int rowOffset) {
    int divisor = 1;
    // Zero needs its own branch because the loop below draws nothing when value / 1 is 0; negative
    // values draw nothing at all.
    if (value == 0) {
      g.setClip(x - digitWidth, y, digitWidth, digitHeight);
      g.drawImage(digitSheet, x - digitWidth, y - rowOffset * digitHeight, 20);
      return;
    }
    // Digits go right to left: with width w, 407 draws 7 at x - w, 0 at x - 2w and 4 at x - 3w.
    for (int digitIndex = 0; (value / divisor) > 0; digitIndex++) {
      g.setClip(x - (digitIndex + 1) * digitWidth, y, digitWidth, digitHeight);
      g.drawImage(digitSheet, x - (digitIndex + 1) * digitWidth
          - (value / divisor) % 10 * digitWidth, y - rowOffset * digitHeight,
          20);
      divisor *= 10;
    }

  }
}
