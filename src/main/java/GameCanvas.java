/*
 * Runs the whole game as a state machine of integer modes on its own thread. Each frame of run()
 * drains the queued key events for the current mode, then calls leaveMode to release what the mode
 * being left holds, then changeMode to set up the mode in nextMode. It then calls updateMode to
 * advance animations, repaints and waits until 70 ms have passed. Handlers only write nextMode, so
 * a switch takes effect on the next frame and prevMode keeps the mode left. Resources load one
 * step per frame, settings and progress persist in numbered records of a "tangram" store, and play
 * itself is delegated to a TangramGame on a 176 by 208 screen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
	
	private Main mainApp;
	
	SaveStore recordStore;

	Display display;
	
	SpriteSet loader;
	/**
	 * Font.getFont(32, 0, 8) asks for a monospace, plain, small font; bigFont below differs only
	 * in face (64 is proportional) and uses the same small size 8.
	 */
	public Font smallFont = Font.getFont(32, 0, 8);
	/**
	 * Five Actor objects built in load step 7; they need loader and game from step 1 to exist
	 * first.
	 */
	public Actor effects[];
	public static Random random;
	public boolean running;
	public boolean paused;
	/**
	 * Counts frames since the last mode change; changeMode resets it to 0 and updateMode wraps it
	 * after 42*60 = 2520, and draw code uses frameCounter / 2 % 2 style terms to make things
	 * blink.
	 */
	public static int frameCounter;
	/**
	 * Shared by two modes: the logo sequence counts it up and shows a new image every 16 frames,
	 * while the end screen counts it down from 20 before the application is destroyed.
	 */
	public static int timer;
	private Image background;
	/**
	 * Mode requested for the next frame; changeMode copies it into mode, and only a difference
	 * between the two triggers leaveMode and changeMode.
	 */
	public static int nextMode;
	/**
	 * Mode that was active before the last switch, so back keys in several screens return by
	 * writing nextMode = prevMode.
	 */
	public static int prevMode;
	public static int mode;
	/**
	 * Mode to resume when the pause screen 52 is left; written by hideNotify and by the last step
	 * of loadMoreResources.
	 */
	private int savedMode;
	public static ImageLoader imageLoader;
	public static TangramGame game;
	public TextRenderer textPanel;
	public static SoundPlayer soundManager;
	public boolean starting;
	public Font bigFont;
	public int totalSteps;
	public int loadStep;
	public int loadBarLength;
	private int keyIndex;
	private int keyCount;
	/**
	 * Queue of up to five key events per frame filled from the UI thread: [n][0] is 1 for press or
	 * 2 for release, [n][1] the code from KeyMapper.map; events beyond five in one frame are
	 * dropped.
	 */
	private int keyEvents[][];
	/**
	 * True when the first of the exit prompt's two answers is highlighted; confirming with it true
	 * leaves the game.
	 */
	public boolean exitSelected;
	private int yesWidth;
	private int noWidth;
	private int buttonHeight;
	public boolean soundOn;
	/**
	 * 0 at start, set to 2 when hideNotify stops the sound, and to 1 once handlePauseKey has
	 * dealt with resuming it.
	 */
	public byte soundState;
	/**
	 * Volume step kept in 0..5 by the settings screen and stored as the single byte of record 1; 0
	 * is treated as sound off throughout.
	 */
	public byte soundLevel;
	/**
	 * True once initEngine has started a game; while true the menu entries lead to different modes
	 * and the engine's images are kept when modes switch.
	 */
	public static boolean gameLoaded;
	private static long lastFrameTime;
	private int optionCount;
	/**
	 * One-based index of the highlighted entry on most screens; changeMode resets it to 1 on every
	 * switch. In name input it is the one-based position of the next letter.
	 */
	public int cursor;
	/**
	 * Index of the letter offered at the current name position; it indexes both Texts.letters and
	 * the 5-pixel cells of the letter strip image, so the two must be in the same order.
	 */
	private int nameCursor;
	private String menuItems[];
	/**
	 * While true the menu boxes are collapsing; menu keys are ignored and shrinkBox switches
	 * between modes -4 and 5 when the collapse ends.
	 */
	private boolean pressing;
	/**
	 * While true the menu boxes, or the band in modes 2 to 4, are still growing; growBox and
	 * growLoadBar clear it when the full size is reached.
	 */
	private boolean expanding;
	private int boxWidth;
	private int boxHeight;
	public boolean okHint;
	public boolean leftHint;
	public boolean rightHint;
	/**
	 * Height in pixels of the horizontal band drawn by drawBand, always centred on y = 104.
	 */
	public int bandHeight;
	/**
	 * False while the level screen shows the 20 chapters, true while it shows the 10 stages of
	 * game.level.
	 */
	public boolean levelMode;
	/**
	 * One state per chapter: 0 sends a selection to the SMS screen, 2 opens the chapter's stages;
	 * the first chapter starts at 2. The value plus one picks the chapter's image, and the array
	 * is saved in record 4.
	 */
	public byte levelStates[] = {
		2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
	public int levelPage;
	/**
	 * Per-stage marks drawn by drawLevelDetail when the chosen chapter's state is not 2; a value
	 * of 1 adds an extra mark image. Saved interleaved with levelStates in record 4.
	 */
	public byte levelCleared[] = {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
	/**
	 * Per-stage marks drawn by drawLevelDetail when the chosen chapter's state is 2.
	 */
	public byte levelOpen[] = {
		1, 1, 1, 1, 1, 1, 1, 1, 1, 1
	};
	private int selectedLevel;
	private boolean showingInfo;
	/**
	 * selectedIndex, targetIndex, moveProgress, moveSteps and moveState together are the scroll
	 * state of the text panel; they are passed unchanged to TextRenderer.draw and changed only by
	 * handleNavKey and the screen setup methods.
	 */
	int selectedIndex;
	public int targetIndex;
	public int moveProgress;
	public int moveSteps;
	public int moveState;
	public long lastPaintTime;
	public Image backgrounds[];
	public Image tangramImages[][];
	public Image symbols[];
	public Image gameUi[];
	public Image soundIcons[];
	public Image levelImages[];
	public Image extraImage;
	public Image digitImage;
	public Image charImages[];
	public Image spareImage;
	public Image menuImages[];
	public Image scoreImages[];
	private Image screenImage;
	public Image dialogImages[];
	private int menuWidth;
	private String playerName;
	private char charBuffer[];
	private boolean confirmPending;
	/**
	 * Names of the five high-score rows in rank order, paired with highScores and saved together
	 * in record 2.
	 */
	private String highScoreNames[] = {
		"admin", "admin", "admin", "admin", "admin"
	};
	public int highScores[] = {
		5000, 4000, 3000, 2000, 1000
	};
	/**
	 * Palette of packed 0xRRGGBB values indexed by the drawing code: [0] and [1] menu boxes, [2]
	 * band edges, [3] and [6] band fills, [4] volume bars, [5] load boxes, [7] and [8] the
	 * blinking score label.
	 */
	public static int colors[] = {
		10329760, 12243929, 4213338, 16030512, 8710140, 51917, 16766756, 2749166, 14099478
	};
	/**
	 * Pulse phase cycling 0, 1, 2; drawMenu grows the highlighted box by this many pixels on each
	 * side and restarts it at 0 while the boxes animate.
	 */
	public byte animFrame;
	private int idleCounter;
	/**
	 * Set when the canvas is hidden during the game-loading mode 11, whose progress hideNotify
	 * does not interrupt; it diverts the end of loading to the pause screen.
	 */
	private boolean pendingExit=false;
	/**
	 * Count of presses of key 20 on the main menu; at 11 showHint makes drawMenu print smsCode.
	 */
	int hintTimer;
	boolean showHint;
	private int levelCount;
	/**
	 * Row of the high-score table that checkHighScore filled; the name typed in mode 10 is written
	 * to this row.
	 */
	private int highScoreSlot;
	/**
	 * Frames left in the SMS wait; it starts at 80, so the wait lasts about 80 × 70 ms, and the
	 * progress bar in drawSms is 80 - waitTimer pixels wide.
	 */
	int waitTimer;
	boolean processing;
	/**
	 * Passed as the first argument of SmsSender.send and printed at the top left of the menu when
	 * showHint is set.
	 */
	String smsCode = "SMS_PRODUCT_CODE";
	public boolean confirmYes;
	public static final String smsMessage = "\u53d1\u9001\u672c\u6761\u77ed\u4fe1\u60a8\u53ef\u4ee5\u7ee7\u7eed\u66f4\u7cbe\u5f6910\u5173\u6e38\u620f!\u5e76\u6709\u673a\u4f1a\u8d62\u53d6\u624b\u673a\u5927\u5956!\u8d44\u8d39:\u672c\u67611\u5143.";
	public byte flags;
	/**
	 * Read by updateSms when the wait ends: true unlocks the chosen chapter, false returns to the
	 * question. initSms clears it.
	 */
	public static boolean smsConfirmed;
	/**
	 * Counter saved in record 5 and raised by one on every SMS unlock; the third and fourth
	 * level-menu entries open only when it equals 19.
	 */
	public int progress;

	/**
	 * Leaves mode at -1 and nextMode at -2, so the first frame's changeMode runs the -2 case and
	 * the logo sequence starts. start() here only raises the loop flags; nothing runs until a
	 * thread executes run().
	 */
	public GameCanvas(Main mainApp, Display display) {
		targetIndex = -1;
		moveProgress = 0;
		moveSteps = 0;
		moveState = 0;
		pendingExit = false;
		this.display = display;
		this.mainApp = mainApp;
		mode = -1;
		nextMode = -2;
		prevMode = -1;
		keyCount = 0;
		keyEvents = new int[5][2];
		bigFont = Font.getFont(64, 0, 8);
		gameLoaded = false;
		imageLoader = new ImageLoader();
		textPanel = new TextRenderer();
		random = new Random();
		recordStore = new SaveStore();
		cursor = 1;
		setFullScreenMode(true);
		soundState = 0;
		start();
	}

	/**
	 * Frees the game engine only while no game is marked loaded; called just before the
	 * application is destroyed.
	 */
	public void releaseEngine() {
		if (!gameLoaded && game != null) {
			game.release();
			game = null;
		}
	}
	
	public void start() {
		running = true;
		paused = false;
	}

	public void stop() {
		running = false;
	}

	/**
	 * Called by the platform when the canvas goes out of view. Most modes are redirected to the
	 * pause screen 52, and savedMode keeps the mode to return to. Writing mode as well as nextMode
	 * skips leaveMode and changeMode, so the interrupted mode keeps its images and state for the
	 * resume.
	 */
	protected void hideNotify() {
		paused = true;
		if(mode != -3 && mode != 11 && mode != 52 && mode != -7){
			savedMode = mode;
			mode = 52;
			nextMode = 52;
		}
		// Mode 11 is not redirected, so loading can finish; pendingExit makes loadMoreResources go
		// to the pause screen instead of starting play.
		if(mode == 11) pendingExit=true;
		// soundState 2 tells handlePauseKey that the track was stopped here and should be
		// replayed on resume. Before loading step 9 there is no player and nothing plays yet.
		if(soundOn && soundManager != null){
			soundManager.reset();
			soundState = 2;
		}
	}

	protected void showNotify() {
		paused = false;
	}

	/**
	 * Main loop. Keys are processed before the switch so each handler acts on the mode the player
	 * saw. leaveMode must run before changeMode because it switches on the old mode, which
	 * changeMode overwrites.
	 */
	public void run() {
		while(running){
			if(paused){
			}else{
				// Frame start time; the yield loop at the end keeps each frame at least 70 ms
				// long, about 14 frames per second.
				lastFrameTime = System.currentTimeMillis();
				processKeys();
				leaveMode();
				try{
					// A failure while setting up a mode is printed and the frame goes on, so mode
					// is left unchanged and the switch is retried on the next frame.
					changeMode();
				}
				catch(Exception ex){
					System.out.println("Init err ..." + nextMode);
				}
				updateMode();
				repaint();
				try{
					serviceRepaints();
				}
				catch(Exception ex){
					System.out.println("serviceRepaints err ...");
				}
				while (System.currentTimeMillis() - lastFrameTime < 70)
					Thread.yield();
			}
		}
	}

	/**
	 * Sets up the mode in nextMode and commits it. Every switch resets frameCounter, cursor and
	 * the soft-key hints first, so the init methods only set what differs. Modes without a case,
	 * such as 52, switch without any setup. Example: choosing entry 4 in the main menu sets
	 * nextMode = 2; here initConfig runs and prevMode becomes -4, so confirming the settings
	 * returns to the menu.
	 */
	public void changeMode() {
		if(nextMode == mode)
			return;
		GameCanvas.frameCounter = 0;
		cursor = 1;
		clearHints();
		switch (nextMode) {
			case -7:
				initEnd();
				break;
			case -6:
				initExitPrompt();
				break;
			case -5:
				initEngine();
				break;
			case -4:
				enterMenu();
				break;
			case -3:
				initLoading();
				break;
			case -2:
				resetTimer();
				break;
			case 2:
				initConfig();
				break;
			case 3:
				initAbout();
				break;
			case 4:
				initGameScreen();
				break;
			case 5:
				initLevelMenu();
				break;
			case 6:
				initLevelSelect();
				break;
			case 7:
				initScoreScreen();
				break;
			case 8:
				playMenuTrack();
				break;
			case 9:
				loadPrepare();
				break;
			case 10:
				initNameInput();
				break;
			case 11:
				startGame();
				break;
			case 53:
				initSms();
				break;
		}
		prevMode = mode;
		mode = nextMode;
	}

	public void updateMode() {
		// Wraps the frame counter so the blink terms keep cycling without growing without bound.
		if(GameCanvas.frameCounter < 42*60){
			GameCanvas.frameCounter++;
		}
		else{
			GameCanvas.frameCounter = 0;
		}
		switch (mode) {
			case -7:
				countdownEnd();
				break;
			case -6:
				onIdle();
				break;
			case -5:
				updateEngine();
				break;
			case -4:
				animateBox();
				break;
			case -3:
				updateLoading();
				break;
			case -2:
				loadLogo();
				break;
			case 5:
				animateBox();
				break;
			// Modes 2, 3 and 4 only open their band: to 80 pixels for the sound settings and 112
			// for the two text screens.
			case 2:
				growLoadBar(80);
				break;
			case 3:
				growLoadBar(112);
				break;
			case 4:
				growLoadBar(112);
				break;
			case 11:
				loadMoreResources();
				break;
			case 53:
				updateSms();
				break;
		}

	}

	/**
	 * Clip and font are reset on every frame because the draw methods leave their own clip and
	 * font behind. Exceptions are caught so that one failing screen still lets the hints be drawn
	 * and the loop go on.
	 */
	protected void paint(Graphics g) {
		g.setClip(0, 0, 176, 208);
		g.setFont(Font.getFont(64, 0, 8));
		try{
			switch(mode){
				case -7:
					drawThanks(g);
					break;
				case -6:
					drawExitPrompt(g);
					break;
				case -5:
					drawEngine(g);
					break;
				case -4:
				case 5:
				case 6:
				case 8:
				case 9:
					// The menu-like modes share the full-screen background. The image is centred:
					// the minus binds tighter than the shift, so (176 - w) >> 1 is used; for a
					// 120-pixel-wide image that is x = 28. Anchor 20 is TOP | LEFT.
					if(background==null) return;
					g.drawImage(background, 176 - background.getWidth() >> 1, 208 - background.getHeight() >> 1, 20);
					if (mode == 8)
						drawPressAnyKey(g);
					else
						if (mode == 9)
							drawSoundPrompt(g);
						else
							if(mode == 6){
								if(levelMode)
									drawLevelDetail(g);
								else
									drawLevelSelect(g);
							}else{
								drawMenu(g);
							}
					break;
				case -3:
					drawLoadingScreen(g);
					break;
				case -2:
					drawLogo(g);
					break;
				case 2:
					drawSoundSettings(g);
					break;
				case 3:
				case 4:
					drawGame(g);
					break;
				case 7:
					drawScoreScreen(g);
					break;
				case 10:
					drawNameInput(g);
					break;
				case 11:
					drawLoadingBar(g);
					break;
				case 52:
					drawPressSoftKey(g);
					break;
				case 53:
					drawSms(g);
					break;
			}
		}catch(Exception e){
			System.out.println("paint mode err:" + mode);
		}
		drawHints(g);
		lastPaintTime = System.currentTimeMillis();
	}
	
	/**
	 * 1 shows the left soft-key symbol, 2 the right one, and any other value the OK symbol.
	 */
	public void setHint(int i) {
		if (i == 1)
			leftHint = true;
		else
			if (i == 2)
				rightHint = true;
			else
				okHint = true;
	}

	public void clearHints() {
		leftHint = false;
		rightHint = false;
		okHint = false;
	}

	/**
	 * Draws the soft-key symbols into the bottom 12-pixel strip; the OK symbol moves up one pixel
	 * on odd frames. The pause screen has no hints.
	 */
	public void drawHints(Graphics g) {
		if (mode == 52)
			return;
		g.setClip(0, 196, 176, 12);
		if (leftHint)
			g.drawImage(symbols[1], 7, 196, 20);
		if (rightHint)
			g.drawImage(symbols[2], 158, 196, 20);
		if (okHint)
			g.drawImage(symbols[0], 6, 198 - frameCounter % 2, 20);
	}

	/**
	 * Releases what the mode being left has loaded; it must run while mode still holds the old
	 * value, which is why run() calls it before changeMode.
	 */
	public void leaveMode() {
		if(nextMode == mode)
			return;
		switch (mode) {
			case -7:
				releaseImages();
				break;
			case -6:
				onIdleGame();
				break;
			case -5:
				releaseLevelImages();
				break;
			case -3:
			case 11:
				clearScreenImage();
				break;
			case 2:
				clearSoundIcons();
				break;
			case 6:
				clearLevelImages();
				break;
			case 7:
				clearScoreImages();
				break;
			case 10:
				clearNameImage();
				break;
		}
	}

	/**
	 * Called on the UI thread; the event is only queued and is handled by processKeys at the start
	 * of the next frame, in the mode active then. The three share the canvas's lock, so no event
	 * is lost when processKeys empties the queue.
	 */
	public synchronized void keyPressed(int i) {
		if (keyCount < 5) {
			keyEvents[keyCount][0] = 1;
			keyEvents[keyCount++][1] = KeyMapper.map(i);
		}
	}

	public synchronized void keyReleased(int i) {
		if (keyCount < 5) {
			keyEvents[keyCount][0] = 2;
			keyEvents[keyCount++][1] = KeyMapper.map(i);
		}
	}

	// Queued key events: type 1 is a press, type 2 a release.
	public synchronized void processKeys() {
		// Every mode except the engine (-5) and the SMS screen (53) ignores key releases. The
		// engine receives each release in queue order with the presses, so its key state follows
		// the player's.
		keyIndex = 0;
		switch (mode) {
			case -6:
				while (keyIndex < keyCount) {
					if (keyEvents[keyIndex][0] == 1) {
						handleExitPromptKey(keyEvents[keyIndex++][1]);
						continue;
					}
					keyIndex++;
				}
				break;
			case -5:
				while (keyIndex < keyCount) {
					if (keyEvents[keyIndex][0] == 1) {
						forwardKeyDown(keyEvents[keyIndex++][1]);
						continue;
					}
					forwardKeyUp(keyEvents[keyIndex++][1]);
				}
				break;
			case -4:
				while (keyIndex < keyCount) {
					if (keyEvents[keyIndex][0] == 1) {
						handleMenuKey(keyEvents[keyIndex++][1]);
						continue;
					}
					keyIndex++;
				}
				break;
			case -2:
				while (keyIndex < keyCount) {
					if (keyEvents[keyIndex][0] == 1) {
						handleLogoKey(keyEvents[keyIndex++][1]);
						continue;
					}
					keyIndex++;
				}
				break;
			case 2:
				while (keyIndex < keyCount) {
					if (keyEvents[keyIndex][0] == 1) {
						handleSoundKeyPress(keyEvents[keyIndex++][1]);
						continue;
					}
					keyIndex++;
				}
				break;
			case 3:
			case 4:
				while (keyIndex < keyCount) {
					if (keyEvents[keyIndex][0] == 1) {
						handleNavKey(keyEvents[keyIndex++][1]);
						continue;
					}
					keyIndex++;
				}
				break;
			case 5:
				while (keyIndex < keyCount) {
					if (keyEvents[keyIndex][0] == 1) {
						handleLevelKey(keyEvents[keyIndex++][1]);
						continue;
					}
					keyIndex++;
				}
				break;
			case 6:
				while (keyIndex < keyCount) {
					if (keyEvents[keyIndex][0] == 1) {
						handleLevelPickKey(keyEvents[keyIndex++][1]);
						continue;
					}
					keyIndex++;
				}
				break;
			case 7:
				while (keyIndex < keyCount) {
					if (keyEvents[keyIndex][0] == 1) {
						handleDoneKey(keyEvents[keyIndex++][1]);
						continue;
					}
					keyIndex++;
				}
				break;
			case 8:
				while (keyIndex < keyCount) {
					if (keyEvents[keyIndex][0] == 1) {
						handleAnyKey(keyEvents[keyIndex++][1]);
						continue;
					}
					keyIndex++;
				}
				break;
			case 9:
				while (keyIndex < keyCount) {
					if (keyEvents[keyIndex][0] == 1) {
						handleSoundKey(keyEvents[keyIndex++][1]);
						continue;
					}
					keyIndex++;
				}
				break;
			case 10:
				while (keyIndex < keyCount) {
					if (keyEvents[keyIndex][0] == 1) {
						handleNameKey(keyEvents[keyIndex++][1]);
						continue;
					}
					keyIndex++;
				}
				break;
			case 52:
				while (keyIndex < keyCount) {
					if (keyEvents[keyIndex][0] == 1) {
						handlePauseKey(keyEvents[keyIndex++][1]);
						continue;
					}
					keyIndex++;
				}
				break;
			case 53:
				while (keyIndex < keyCount) {
					if (keyEvents[keyIndex][0] == 1) {
						handleSmsKey(keyEvents[keyIndex++][1]);
						continue;
					}
					handleSmsIdle(keyEvents[keyIndex++][1]);
				}
				break;
		}
		// The queue is emptied even in modes without a case here, so keys pressed there are
		// discarded rather than carried into the next mode.
		keyCount = 0;
	}

	/**
	 * Startup sound question in mode 9. Codes 4 or 14 move to the first answer and 6 or 16 to the
	 * second. Confirming with the first answer sets volume 2 and the track; the second turns sound
	 * off. Either choice is saved as the byte of record 1 before moving to mode 8.
	 */
	private void handleSoundKey(int i) {
		switch (i) {
			case 4:
			case 14:
				cursor = 1;
				break;
			case 5:
			case 10:
				if(cursor == 1) {
					soundOn = true;
					soundLevel = 2;
					soundManager.setVolume(soundLevel);
				} else {
					soundLevel = 0;
					soundOn = false;
					soundManager.stop();
				}
				byte[] data = new byte[1];
				data[0] = soundLevel;
				recordStore.save("tangram", 1, data);
				nextMode = 8;
				break;
			case 6:
			case 16:
				cursor = 2;
				break;
		}
	}

	/**
	 * Any key except the code -100 leaves the press-any-key screen for the main menu.
	 */
	private void handleAnyKey(int i) {
		if (i != -100)
			nextMode = -4;
	}

	/**
	 * Scrolls the text in modes 3 and 4 a fifth of a line per press when moveSteps is 5. moveState
	 * 0 means moving toward the next line and 2 toward the previous one. moveProgress counts steps
	 * toward targetIndex, and reaching moveSteps commits selectedIndex = targetIndex. Codes 3 and
	 * 10 return to prevMode.
	 */
	protected void handleNavKey(int i) {
		switch (i) {
			case 3: 
			case 10: 
				nextMode = prevMode;
				break;
			case 8:
			case 18:
				// Moving down: when a step completes, the next target is the following line;
				// wrapping to 0 turns into -1, which marks that there is no line below.
				if(moveState == 0){
					if(selectedIndex != textPanel.getLineCount() - 1){
						moveProgress++;
						if(moveProgress == moveSteps){
							selectedIndex = targetIndex;
							moveProgress = 0;
							targetIndex = (selectedIndex + 1) % textPanel.getLineCount();
							if(targetIndex == 0)
								targetIndex = -1;
						}
					}
				}else if(moveState == 2 && textPanel.getLineCount() > 1){
					moveProgress--;
					if(moveProgress == 0){
						moveState = 0;
						moveProgress = 0;
						targetIndex = (selectedIndex + 1) % textPanel.getLineCount();
						if(targetIndex == 0)
							targetIndex = -1;
					}else if(moveProgress == -1){
						moveState = 0;
						moveProgress = 1;
						targetIndex = (selectedIndex + 1) % textPanel.getLineCount();
						if(targetIndex == 0)
							targetIndex = -1;
					}
				}
				break;
			case 2:
			case 12:
				// Moving up mirrors the down case: a completed step makes the previous target the
				// new line and moves the target one line further up.
				if(moveState == 2){
					if(selectedIndex > 0){
						moveProgress++;
						if(moveProgress == moveSteps){
							selectedIndex = targetIndex;
							moveProgress = 0;
							targetIndex--;
						}
					}
				} else if(moveState == 0){
					moveProgress--;
					if(moveProgress == 0){
						moveState = 2;
						moveProgress = 0;
						targetIndex = (selectedIndex + (textPanel.getLineCount() - 1)) % textPanel.getLineCount();
					}else if(moveProgress == -1){
						moveState = 2;
						moveProgress = 1;
						targetIndex = (selectedIndex + (textPanel.getLineCount() - 1)) % textPanel.getLineCount();
					}
				}
				break;
		}
	}

	private void resetTimer() {
		timer = 0;
	}

	/**
	 * Every 16 frames loads the next logo image, named Logo1, Logo2 and so on from timer >> 4 plus
	 * one (timer 16 gives "Logo2"). The first name that fails to load ends the sequence by
	 * switching to loading mode -3.
	 */
	private void loadLogo() {
		if((timer & 0xf) == 0){
			background = imageLoader.load("Logo" + ((timer >> 4) + 1));
			if(background == null)
				nextMode = -3;
		}
		timer++;
	}

	private void drawLogo(Graphics g) {
		if(background == null)
			return;
		g.setColor(0xffffff);
		g.fillRect(0, 0, 176, 208);
		g.drawImage(background, 176 - background.getWidth() >> 1, 208 - background.getHeight() >> 1, 20);
	}

	/**
	 * Any key except the code -1 skips the remaining logos.
	 */
	private void handleLogoKey(int i) {
		if(i != -1)
			nextMode = -3;
	}

	/**
	 * Eleven one-frame steps; loadBarLength is the bar length in pixels out of 148.
	 */
	private void initLoading() {
		totalSteps = 11;
		loadStep = 0;
		loadBarLength = 0;
	}

	public void advanceLoad() {
		loadStep++;
		// Example: at step 5 the bar is 5 × 148 / 11 = 67 pixels, and step 11 gives the full 148.
		loadBarLength = (loadStep * 148) / totalSteps;
	}

	/**
	 * Performs one loading step per frame, called from updateLoading. Steps 4, 6, 10 and 11 load
	 * nothing and only advance the bar. The order matters: step 1 creates game and loader, which
	 * steps 2, 5 and 7 use. soundManager exists only from step 9, before the sound question in
	 * mode 9 needs it.
	 */
	public void loadResources() {
		advanceLoad();
		switch (loadStep) {
			default:
				break;
			case 1: 
				game = new TangramGame(this);
				loader = new SpriteSet();
				byte[] data = recordStore.load("tangram", 1);
				// First run without record 1: sound starts on at level 3 and that default is
				// written at once.
				if(data == null) {
					byte[] config = new byte[1];
					soundOn = true;
					soundLevel = 3;
					config[0] = soundLevel;
					recordStore.save("tangram", 1, config);
					break;
				}
				soundLevel = data[0];
				if(soundLevel > 0)
					soundOn = true;
				else
					soundOn = false;
				break;
				
			case 2: 
				// Reads records 2, 4 and 5: the high scores, the level states and the progress
				// counter.
				loadScores();
				loadLevels();
				loadProgress();
				break;

			case 3: 
				charImages = new Image[2];
				digitImage = imageLoader.load("number");
				charImages[0] = imageLoader.load("charactor1");
				charImages[1] = imageLoader.load("charactor2");
				break;

			case 5:
				loader.load(5, LevelData.effectImages);
				break;

			case 7: 
				effects = new Actor[5];
				for(int i = 0; i < 5; i++)
					effects[i] = new Actor(loader, game);

				break;

			case 8: 
				symbols = new Image[4];
				for(int i = 0; i < 4; i++)
					symbols[i] = imageLoader.load("fuhao/fuhao" + i);

				break;
			case 9: 
				soundManager = new SoundPlayer(1, 3);
				System.out.println("=====sound load over!=====");
				break;
		}
	}

	/**
	 * Start of the game-loading mode 11. Menu images are dropped and the menu track stopped, then
	 * loadStep is restarted for loadMoreResources. The band is set to full height, 80, at once.
	 */
	private void startGame() {
		clearImages();
		soundManager.stop();
		bandHeight = 80;
		selectedIndex = 0;
		loadStep = 0;
	}

	/**
	 * Loads the play images one group per frame. Step 0 only advances the counter, steps 1 to 4
	 * load images, and step 5 leaves the mode. drawLoadingBar shows the same loadStep.
	 */
	private void loadMoreResources() {
		switch (loadStep) {
			case 1:
				// Nine slots are made but only the first eight background images are loaded.
				backgrounds = new Image[9];
				for (int i = 0; i < 8; i++)
					backgrounds[i] = imageLoader.load("gameBG/back" + (i + 1));
				break;
			case 2:
				// Seven rows of piece images: rows 0, 1, 3, 5 and 6 get eight frames each, row 2
				// gets four and row 4 gets two.
				tangramImages = new Image[7][8];
				for (int i = 0; i < 8; i++) {
					tangramImages[0][i] = imageLoader.load("tangram/4ban" + (i + 1));
					tangramImages[1][i] = imageLoader.load("tangram/5ban" + (i + 1));
					tangramImages[3][i] = imageLoader.load("tangram/3ban" + (i + 1));
					tangramImages[5][i] = imageLoader.load("tangram/1ban" + (i + 1));
					tangramImages[6][i] = imageLoader.load("tangram/2ban" + (i + 1));
					if (i < 4)
						tangramImages[2][i] = imageLoader.load("tangram/6ban" + (i + 1));
					if (i < 2)
						tangramImages[4][i] = imageLoader.load("tangram/7ban" + (i + 1));
				}
				break;
			case 3:
				gameUi = new Image[4];
				for (int i = 0; i < 4; i++)
					gameUi[i] = imageLoader.load("gameUI/ui" + i);
				break;
			case 4:
				dialogImages = new Image[2];
				dialogImages[0] = imageLoader.load("dialog/dialog1");
				dialogImages[1] = imageLoader.load("dialog/dialog2");
				game.loadBoard();
				break;
			case 5:
				// The canvas was hidden during loading. The game is not started; the pause screen
				// shows with savedMode -5, so leaving the pause runs initEngine through a normal
				// switch.
				if (pendingExit) {
					savedMode = -5;
					mode = 52;
					nextMode = 52;
					break;
				}
				nextMode = -5;
				break;
			default:
				break;
		}
		loadStep++;
	}

	/**
	 * Ten boxes, two per load step: box i is filled once i / 2 < loadStep, so at loadStep 3 boxes
	 * 0 to 5 are coloured.
	 */
	private void drawLoadingBar(Graphics g) {
		drawBand(g, colors[3]);
		g.setColor(0x333333);
		g.drawString("\u52a0\u8f7d\u4e2d", 88, 84, 17);
		for (int i = 0; i < 10; i++) {
			g.setColor(0);
			g.drawRect(44 + i * 11 - 10, 103, 7, 7);
			g.setColor(0xffffff);
			if (i / 2 < loadStep)
				g.setColor(colors[5]);
			g.fillRect(44 + i * 11 - 9, 104, 6, 6);
		}
	}

	/**
	 * After the eleventh step the startup sound question (mode 9) follows.
	 */
	private void updateLoading() {
		loadResources();
		if (loadStep > 10)
			nextMode = 9;
	}

	/**
	 * Anchor 33 is BOTTOM | HCENTER, so the label sits just above the bar frame. Each bar column
	 * gets a grey of 64 + |32 - (i & 63)| × 4: 192 at i = 0, 64 at i = 32, and back up toward 192
	 * at i = 63, repeating every 64 pixels.
	 */
	private void drawLoadingScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		g.setFont(bigFont);
		g.setColor(0xbbbbbb);
		g.drawString("\u52a0\u8f7d\u4e2d", 88, 102, 33);
		g.setColor(0xffffff);
		g.drawRect(12, 106, 152, 12);
		for (int i = 0; i < loadBarLength; i++) {
			int shade = 64 + (Math.abs(32 - (i & 0x3f)) << 2);
			g.setColor(shade, shade, shade);
			g.fillRect(14 + i, 108, 1, 9);
		}
	}

	private void loadPrepare() {
		background = imageLoader.load("prepare1");
		screenImage = imageLoader.load("soundprepare");
	}

	private void clearScreenImage() {
		screenImage = null;
	}

	/**
	 * Runs on entering mode 8; when the volume is above 0 it starts track 1 with -1 as the second
	 * argument, as the menus do.
	 */
	private void playMenuTrack() {
		if (soundLevel > 0)
			soundManager.play(1, -1);
	}

	/**
	 * Main menu setup. The boxes grow from nothing, and the menu images are loaded only if
	 * clearImages has dropped them. optionCount comes from the menu text, so the cursor wraps over
	 * exactly that many entries.
	 */
	private void enterMenu() {
		gameLoaded = false;
		if (soundLevel > 0)
			soundManager.play(1, -1);
		setHint(1);
		boxWidth = 0;
		boxHeight = 0;
		expanding = true;
		levelMode = false;
		if (menuImages == null) {
			menuImages = new Image[4];
			for (int i = 0; i < 4; i++)
				menuImages[i] = imageLoader.load("menu/menu" + (i + 1));
		}
		menuItems = Texts.mainMenu;
		menuWidth = 65;
		starting = false;
		background = imageLoader.load("Title");
		optionCount = Texts.mainMenu.length;
	}

	/**
	 * Only one of the two steps acts at a time, since pressing and expanding are set by different
	 * events.
	 */
	private void animateBox() {
		shrinkBox();
		growBox();
	}

	private void clearImages() {
		background = null;
		menuImages = null;
		screenImage = null;
	}

	private void drawPressAnyKey(Graphics g) {
		// frameCounter / 3 % 2 is 0 or 1, so the prompt alternates between black and white every
		// three frames.
		g.setColor(frameCounter / 3 % 2 * 0xffffff);
		g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 53, 171, 20);
		if (animFrame != 2)
			animFrame++;
		else
			animFrame = 0;
	}

	private void drawSoundPrompt(Graphics g) {
		g.drawImage(screenImage, 88, 94, 17);
		g.setColor(16767330);
		g.fillRect(44, 102, 100, 5);
		g.setColor(0);
		g.drawString("\u9700\u8981\u58f0\u97f3\u5417\uff1f", 48, 98, 20);
		// The highlighted answer is white and the other black: cursor 1 gives 1 × 0xffffff for the
		// first answer and 0 for the second.
		g.setColor(cursor % 2 * 0xffffff);
		g.drawString("\u662f", 53, 112, 20);
		g.setColor((cursor + 1) % 2 * 0xffffff);
		g.drawString("\u5426", 111, 112, 20);
	}

	// Collapses the menu boxes, then switches between main and level menu.
	private void shrinkBox() {
		// The width shrinks by 10 and the height by 2 each frame; the mode switch waits for the
		// height to reach 0. From 80 × 14 that takes seven frames, and the switch happens on the
		// eighth, when the width also reaches 0.
		if (pressing) {
			if (boxWidth > 0) {
				boxWidth -= 10;
				boxWidth = boxWidth <= 0 ? 0 : boxWidth;
			}
			if (boxHeight > 0) {
				boxHeight -= 2;
				boxHeight = boxHeight >= 0 ? boxHeight : 0;
			} else {
				pressing = false;
				if (mode == -4)
					nextMode = 5;
				else if (mode == 5)
					nextMode = -4;
			}
		}
	}

	/**
	 * Grows the boxes by 16 pixels in width and 1 in height per frame. From 0 the width reaches 80
	 * after five frames, and the sixth frame snaps the size to 80 × 14 and ends the animation.
	 */
	private void growBox() {
		if (expanding) {
			if (boxWidth < 80) {
				boxWidth += 16;
				boxHeight++;
			} else {
				boxWidth = 80;
				boxHeight = 14;
				expanding = false;
			}
		}
	}

	/**
	 * Draws one 20-pixel row per entry from y = 50. The highlighted entry gets a box enlarged by
	 * animFrame on every side and black text; the others get plain boxes with white text. The text
	 * clip is menuWidth - (80 - boxWidth) wide, so labels are revealed as the boxes grow: with
	 * menuWidth 65 and boxWidth 48 it is 33 pixels.
	 */
	private void drawMenu(Graphics g) {
		g.setFont(smallFont);
		int x = 60;
		int y = 50;
		drawMenuTree(g, x, y);
		g.drawImage(menuImages[0], 1, 40, 20);
		g.drawImage(menuImages[1], 10, 40, 20);
		g.drawImage(menuImages[2], 20, y - 1 + (cursor - 1) * 20, 20);
		g.drawImage(menuImages[3], 150, y + 4 + (cursor - 1) * 20, 20);
		if (!gameLoaded) {
			for (int i = 0; i < menuItems.length; i++) {
				if (i == cursor - 1 && !pressing && !expanding) {
					g.setClip(x - animFrame - 1, y - animFrame + i * 20, boxWidth + animFrame * 2 + 3, boxHeight + animFrame * 2 + 4);
					fillBox(g, -animFrame + x, -animFrame + i * 20 + y + 2, boxWidth + animFrame * 2, boxHeight + animFrame * 2, colors[1], 0xffffff);
					g.drawRect(-animFrame + x - 1, -animFrame + i * 20 + y, boxWidth + animFrame * 2 + 2, boxHeight + animFrame * 2 + 3);
					g.setClip(40 + x - 1 - menuWidth / 2, i * 20 + y + 3, menuWidth - (80 - boxWidth), boxHeight - 2);
					g.setColor(0);
				} else {
					g.setClip(x - 1, i * 20 + y, boxWidth + 3, boxHeight + 4);
					fillBox(g, x, i * 20 + y + 2, boxWidth, boxHeight, 0, colors[0]);
					g.drawRect(x - 1, i * 20 + y, boxWidth + 2, boxHeight + 3);
					g.setClip(40 + x - menuWidth / 2, i * 20 + y + 3, menuWidth - (80 - boxWidth), boxHeight - 2);
					g.setColor(0xffffff);
				}
				g.drawString(menuItems[i], 40 + x, i * 20 + y + 3, 17);
			}
		}
		if (!pressing && !expanding) {
			if (animFrame != 2)
				animFrame++;
			else
				animFrame = 0;
		} else {
			animFrame = 0;
		}
		// Notice raised by handleLevelKey when a locked entry is chosen; it stays until
		// handleLevelKey receives code 3, 5 or 10.
		if (showingInfo) {
			g.setClip(38, 75, 110, 50);
			fillBox(g, 38, 75, 110, 50, colors[1], 0xffffff);
			g.setColor(0xffffff);
			g.drawString(Texts.lockedNotice[0], 88, 80, 17);
			g.drawString(Texts.lockedNotice[1], 88, 102, 17);
		}
		if (showHint) {
			g.setClip(0, 0, 176, 208);
			g.setColor(0, 0, 0);
			g.drawString(smsCode, 0, 0, 20);
		}
	}

	/**
	 * Decorative connectors: a line from the left edge, a vertical trunk down to the last entry,
	 * and a node with a short branch beside each entry.
	 */
	private void drawMenuTree(Graphics g, int x, int y) {
		g.setColor(0);
		g.drawLine(x - 60, y - 3, x - 20, y - 3);
		g.drawLine(x - 20, y - 3, x - 20, y + 5 + (menuItems.length - 1) * 20);
		for (int i = 0; i < menuItems.length; i++) {
			drawNode(g, x - 21, y + 5 + i * 20);
			g.setColor(0);
			g.drawLine(x - 18, y + 6 + i * 20, x - 8, y + 6 + i * 20);
		}
	}

	private void drawNode(Graphics g, int x, int y) {
		g.setColor(0);
		g.drawRect(x, y, 3, 3);
		g.setColor(0xffffff);
		g.drawRect(x + 1, y + 1, 1, 1);
	}

	private void handleMenuKey(int i) {
		// Any key hides a shown product code and restarts the count before the key is handled.
		if (showHint) {
			showHint = false;
			hintTimer = 0;
		}
		// Keys are ignored while the boxes animate, so a selection cannot start a second collapse
		// or switch half-way through one.
		if (!pressing && !expanding) {
			switch (i) {
				case 2:
				case 12:
					animFrame = 0;
					if (cursor > 1) {
						cursor--;
						break;
					}
					// Moving up from the first entry wraps to the last one.
					cursor = optionCount;
					break;
				case 5:
				case 10:
				case 15:
					switch (cursor) {
						case 1:
							pressing = true;
							break;
						case 2:
							// The second entry continues a saved game: record 3 must exist. Play
							// then uses 20 stages in play mode 2 from a random start stage in
							// 1..20.
							if (!gameLoaded && loadGame()) {
								game.puzzlesPerLevel = 20;
								game.mode = 2;
								game.stage = Math.abs(random.nextInt()) % 20 + 1;
								starting = true;
								nextMode = 11;
							}
							break;
						case 3:
							if (!gameLoaded)
								nextMode = 7;
							break;
						case 4:
							if (gameLoaded) {
								nextMode = 3;
								break;
							}
							nextMode = 2;
							break;
						case 5:
							if (gameLoaded) {
								nextMode = -6;
								break;
							}
							nextMode = 4;
							break;
						case 6:
							nextMode = 3;
							break;
						case 7:
							nextMode = -7;
							break;
						default:
							break;
					}
					break;
				case 8:
				case 18:
					animFrame = 0;
					if (cursor < optionCount) {
						cursor++;
						break;
					}
					cursor = 1;
					break;
				case 20:
					// Pressing this key eleven times shows the product code.
					hintTimer++;
					if (hintTimer == 12)
						hintTimer = 0;
					if (hintTimer == 11) {
						showHint = true;
						break;
					}
					showHint = false;
					break;
				default:
					break;
			}
			return;
		}
	}

	private void ignoreKey(int i) {}

	/**
	 * Sound settings setup: both hints are shown and the band starts closed so growLoadBar can
	 * open it to 80 pixels.
	 */
	public void initConfig() {
		System.out.println("Init  Configuration!");
		clearHints();
		setHint(1);
		setHint(2);
		soundIcons = new Image[3];
		for (int i = 0; i < 2; i++)
			soundIcons[i] = imageLoader.load("sound/sound" + i);
		bandHeight = 0;
		pressing = false;
		expanding = true;
	}

	private void clearSoundIcons() {
		soundIcons = null;
	}

	/**
	 * Opens the band by 16 pixels per frame and clears expanding on the first frame at or past the
	 * limit. Example: limit 80 is reached after five frames and the sixth ends the animation;
	 * limit 112 takes seven frames.
	 */
	private void growLoadBar(int limit) {
		if (expanding) {
			if (bandHeight < limit)
				bandHeight += 16;
			else
				expanding = false;
		}
	}

	/**
	 * Draws a band of bandHeight centred on y = 104 with a 2-pixel coloured edge and a 1-pixel
	 * black line at top and bottom. It leaves the clip set 5 pixels inside the band, so the
	 * caller's drawing stays within it. With bandHeight 80 the band covers y 64 to 143 and the
	 * clip starts at y 69 with height 70.
	 */
	public void drawBand(Graphics g, int color) {
		g.setClip(0, 104 - bandHeight / 2, 176, bandHeight);
		g.setColor(colors[2]);
		g.fillRect(0, 104 - bandHeight / 2, 176, 2);
		g.fillRect(0, 104 + bandHeight / 2 - 2, 176, 2);
		g.setColor(0);
		g.drawLine(0, 104 - bandHeight / 2 + 2, 176, 104 - bandHeight / 2 + 2);
		g.drawLine(0, 104 + bandHeight / 2 - 3, 176, 104 + bandHeight / 2 - 3);
		g.setColor(color);
		g.fillRect(0, 104 - bandHeight / 2 + 3, 176, bandHeight - 6);
		g.setClip(0, 104 - bandHeight / 2 + 5, 176, bandHeight - 10);
	}

	public void drawSoundSettings(Graphics g) {
		drawBand(g, colors[3]);
		// Five volume bars side by side, each 10 pixels taller and 10 pixels higher than the one
		// before (bar i is 8 + 10i tall). Bars with an index below soundLevel are filled, so level
		// 3 fills the first three.
		for (int i = 0; i < 5; i++) {
			g.setColor(0);
			g.drawLine(55 + i * 15, 104 + bandHeight / 2 - 25 - i * 10, 55 + (i + 1) * 15,
					104 + bandHeight / 2 - 25 - i * 10);
			if (i < 4)
				g.drawLine(70 + i * 15, 104 + bandHeight / 2 - 35 - i * 10, 70 + i * 15,
						104 + bandHeight / 2 - 25 - i * 10);
			g.drawRect(57 + i * 15, 104 + bandHeight / 2 - 23 - i * 10, 10, 8 + i * 10);
			g.setColor(colors[4]);
			if (i < soundLevel)
				g.fillRect(58 + i * 15, 104 + bandHeight / 2 - 22 - i * 10, 9, 7 + i * 10);
		}
		g.setColor(0);
		g.drawString("\u97f3\u6548", 50, 104 - bandHeight / 2 + 10, 20);
		g.drawImage(soundIcons[0], 40, 104 + bandHeight / 2 - 25, 20);
		g.drawImage(soundIcons[1], 135, 104 - bandHeight / 2 + 15, 20);
	}

	/**
	 * Ignored until the band has opened. Code 3 leaves without saving and takes back the saved
	 * level. Codes 4 and 6 change the level within 0..5. Confirming applies the level, writes it
	 * to record 1 and returns to the previous mode.
	 */
	protected void handleSoundKeyPress(int i) {
		if (expanding)
			return;
		switch (i) {
			case 3:
				System.out.println("sound frameStateOld:" + prevMode);
				soundLevel = recordStore.load("tangram", 1)[0];
				nextMode = prevMode;
				break;
			case 4:
			case 14:
				if (soundLevel > 0)
					soundLevel--;
				break;
			case 5:
			case 10:
			case 15:
				soundManager.setVolume(soundLevel);
				if (soundLevel > 0) {
					soundOn = true;
					soundManager.play(1, -1);
				} else {
					soundOn = false;
					soundManager.stop();
				}
				byte[] data = new byte[1];
				data[0] = soundLevel;
				recordStore.save("tangram", 1, data);
				nextMode = prevMode;
				break;
			case 6:
			case 16:
				if (soundLevel < 5)
					soundLevel++;
				break;
			default:
				break;
		}
	}

	public void initGameScreen() {
		setHint(1);
		setHint(2);
		bandHeight = 0;
		expanding = true;
		selectedIndex = 0;
		targetIndex = 6;
		moveProgress = 0;
		moveSteps = 5;
		moveState = 2;
		textPanel.setSize(144, 87);
		textPanel.setText("\u6e38\u620f\u4ecb\u7ecd:/n/n\u4e03\u5de7\u677f\uff0c\u662f\u4e2d\u56fd\u53e4\u4ee3\u7684\u4e00\u79cd\u62fc\u677f\u73a9\u5177\u3002/n \u4e03\u5de7\u677f\u4e2d\u6709\u957f\u65b9\u5f62\u3001\u5e73\u884c\u56db\u8fb9\u5f62\u548c\u4e09\u89d2\u5f62\u3002/n\u5b83\u7684\u6570\u76ee\u4e0d\u591a\uff0c\u5374\u80fd\u62fc\u51fa\u5f88\u591a\u79cd\u56fe\u5f62\uff0c\u5982\u80fd\u62fc\u51fa\u4ece0\u52309\u7684\u5341\u4e2a\u6570\u5b57\uff0c\u6216\u6c49\u8bed\u62fc\u97f3\u5b57\u6bcd\uff0c\u4e5f\u80fd\u62fc\u51fa\u51e0\u4f55\u56fe\u5f62\u3001\u52a8\u7269\u3001\u5efa\u7b51\u7269\u7b49\u3002/n\u90a3\u7b80\u7b80\u5355\u5355\u7684\u4e03\u5757\u677f\uff0c\u80fd\u62fc\u51fa\u5343\u53d8\u4e07\u5316\u7684\u56fe\u5f62\u3002/n/n/n\u64cd\u4f5c\u8bf4\u660e\uff1a/n\u63a7\u5236\u5bfc\u822a\u952e\u5de6\u53f3\u6216\u6570\u5b57\u952e4\u548c6\u662f\u5de6\u53f3\u79fb\u52a8\u9009\u62e9\u4e03\u5de7\u677f\uff0c/n\u63095\u952e\u662f\u9009\u62e9\u4e03\u5de7\u677f\uff0c\u63a7\u5236\u5bfc\u822a\u952e\u4e0a\u4e0b\u5de6\u53f3\u6216\u6570\u5b57\u952e2\u30014\u30016\u30018\u4e3a\u79fb\u52a8\u6240\u9009\u62e9\u4e03\u5de7\u677f\uff0c/n\u63091\u952e\u662f\u5411\u5de6\u65cb\u8f6c\u6240\u9009\u4e03\u5de7\u677f\uff0c\u63093\u952e\u662f\u5411\u53f3\u65cb\u8f6c\u6240\u9009\u4e03\u5de7\u677f\uff0c\u518d\u63095\u952e\u662f\u653e\u4e0b\u6240\u9009\u4e03\u5de7\u677f\uff0c/n\u6309*\u952e\u662f\u64a4\u6d88\u4e00\u6b65\uff0c\u6309#\u952e\u662f\u64a4\u6d88\u6240\u6709\u5df2\u62fc\u597d\u7684\u4e03\u5de7\u677f/n\u5de6\u8f6f\u952e/\u786e\u5b9a\uff0c\u83dc\u5355/n\u53f3\u8f6f\u952e/\u8fd4\u56de");
		textPanel.setFont(Font.getFont(64, 0, 8));
	}

	/**
	 * Text screen reached as mode 3, with the same scroll setup as initGameScreen but an
	 * 80-pixel-high panel.
	 */
	public void initAbout() {
		setHint(1);
		setHint(2);
		bandHeight = 0;
		expanding = true;
		selectedIndex = 0;
		targetIndex = 6;
		moveProgress = 0;
		moveSteps = 5;
		moveState = 2;
		textPanel.setSize(144, 80);
		textPanel.setText("\u4e03\u5de7\u677f/n\u7248\u672c\u53f7 1.0/n/n[\u5185\u5bb9\u63d0\u4f9b]/n/n\u793a\u4f8b\u5de5\u4f5c\u5ba4/n/nwww.game.example/ninfo@game.example/n(c)  2007 EXAMPLE STUDIO");
		textPanel.setFont(Font.getFont(64, 0, 8));
	}

	/**
	 * With a game loaded, the board is drawn behind the text, because modes 3 and 4 can be reached
	 * from the in-game menu. Otherwise the title background and menu are drawn behind it.
	 */
	public void drawGame(Graphics g) {
		int x = 16;
		int y = 59;
		if (gameLoaded) {
			game.paintBoard(g);
		} else {
			g.drawImage(background, 176 - background.getWidth() >> 1, 208 - background.getHeight() >> 1, 20);
			drawMenu(g);
		}
		drawBand(g, colors[3]);
		g.setColor(0);
		textPanel.draw(g, x, y + 5, 3750201, -1, selectedIndex, targetIndex, moveProgress, moveSteps, moveState, false, false);
		drawScrollArrows(g);
	}

	/**
	 * Two animated chevrons made of lines from a tip to a span whose width follows frameCounter &
	 * 7. At phase 0 the loop covers only i = 4 (one line) and at phase 4 it covers i = 0 to 8
	 * (nine lines). The lower one is hidden only at the last line at rest, the upper one only at
	 * the first line at rest.
	 */
	public void drawScrollArrows(Graphics g) {
		g.setColor(255, 200, 200);
		if (selectedIndex != textPanel.getLineCount() - 1 || moveProgress != 0) {
			for (int i = Math.abs(4 - (frameCounter & 7)); i < 9 - Math.abs(4 - (frameCounter & 7)); i++)
				g.drawLine(165, 144, 161 + i, 138);
		}
		if (selectedIndex != 0 || moveProgress != 0) {
			for (int i = Math.abs(4 - (frameCounter & 7)); i < 9 - Math.abs(4 - (frameCounter & 7)); i++)
				g.drawLine(165, 58, 161 + i, 64);
		}
	}

	private void initScoreScreen() {
		clearHints();
		setHint(1);
		setHint(2);
		scoreImages = new Image[2];
		for (int i = 0; i < 2; i++)
			scoreImages[i] = imageLoader.load("score/score" + i);
		bandHeight = 80;
	}

	private void clearScoreImages() {
		scoreImages = null;
	}

	/**
	 * Five rows 8 pixels apart, each showing the rank, score and name. The first three rows also
	 * get a 7 × 7 cell of scoreImages[0]: the row picks the cell vertically and the blink phase
	 * picks one of two columns.
	 */
	private void drawScoreScreen(Graphics g) {
		int y = 77;
		drawBand(g, colors[6]);
		g.setColor(0);
		g.drawRect(52, y - 4, 70, 15);
		g.setColor(colors[7 + frameCounter / 2 % 2]);
		g.fillRect(53, y - 3, 69, 14);
		g.drawImage(scoreImages[1], 32, y + 14, 20);
		g.setColor(frameCounter / 2 % 2 * 0xffffff);
		g.drawString(Texts.mainMenu[2], 88, y - 2, 17);
		for (int i = 0; i < 5; i++) {
			if (i < 3) {
				g.setClip(23, y + 17 + i * 8, 7, 7);
				g.drawImage(scoreImages[0], 23 - frameCounter / 2 % 2 * 7, y + 17 - i * 7 + i * 8, 20);
			}
			game.drawDigits(g, digitImage, 46, y + 18 + i * 8, i + 1, 5, 5, 0);
			game.drawDigits(g, digitImage, 97, y + 18 + i * 8, highScores[i], 5, 5, 0);
			drawName(g, highScoreNames[i], 112, y + 18 + i * 8, 0);
		}
	}

	/**
	 * Codes 3 and 10 both leave the high-score table for the main menu.
	 */
	private void handleDoneKey(int i) {
		switch (i) {
			case 3:
			case 10:
				nextMode = -4;
				break;
			default:
				break;
		}
	}

	/**
	 * The game track starts on every entry, but the game is set up only when none is loaded.
	 * Returning to -5 from a menu or a pause therefore continues the current game.
	 */
	private void initEngine() {
		if (soundLevel > 0)
			soundManager.play(2, -1);
		if (gameLoaded)
			return;
		System.out.println("======framework initgame=====");
		game.currentMode = 0;
		game.requestedMode = 41;
		game.updateState();
		gameLoaded = true;
	}

	private void updateEngine() {
		game.updateState();
		game.advance();
	}

	private void drawEngine(Graphics g) {
		game.paint(g);
	}

	/**
	 * Runs when mode -5 is left. Nothing is released while a game is loaded, so the images survive
	 * trips to the in-game menu and back.
	 */
	private void releaseLevelImages() {
		if (gameLoaded)
			return;
		if (game != null)
			game.release();
		backgrounds = null;
		tangramImages = null;
		gameUi = null;
		dialogImages = null;
	}

	private void forwardKeyDown(int i) {
		game.handleKey(i);
	}

	private void forwardKeyUp(int i) {
		game.handleKeyRelease(i);
	}

	/**
	 * The highlight widths and height come from bigFont's measurements plus a 2-pixel margin, so
	 * the highlight follows whatever font the device supplies.
	 */
	public void initExitPrompt() {
		textPanel.setSize(144, 122);
		textPanel.setText("\u786e\u5b9a\u8981\u9000\u51fa\u5417\uff1f");
		textPanel.setFont(bigFont);
		exitSelected = false;
		yesWidth = bigFont.stringWidth("\u662f") + 2;
		noWidth = bigFont.stringWidth("\u5426") + 2;
		buttonHeight = bigFont.getHeight() + 2;
	}

	public void onIdle() {}

	public void onIdleGame() {}

	/**
	 * The highlight rectangle uses whatever colour textPanel.draw leaves set. The highlighted
	 * label is then drawn in black over it, and the other label before the colour change.
	 */
	public void drawExitPrompt(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		g.setFont(bigFont);
		textPanel.draw(g, 16, 16, 16768895, -1, selectedIndex, targetIndex, moveProgress, moveSteps, moveState, false, false);
		if (exitSelected) {
			g.fillRect(58 - (yesWidth >> 1), 138, yesWidth, buttonHeight);
			g.drawString("\u5426", 117, 139, 17);
			g.setColor(0);
			g.drawString("\u662f", 58, 139, 17);
		} else {
			g.fillRect(117 - (noWidth >> 1), 138, noWidth, buttonHeight);
			g.drawString("\u662f", 58, 139, 17);
			g.setColor(0);
			g.drawString("\u5426", 117, 139, 17);
		}
	}

	/**
	 * Codes 4 and 6 both toggle between the two answers. Code 10 either ends the game and returns
	 * to the main menu, or goes back to prevMode.
	 */
	public void handleExitPromptKey(int i) {
		switch (i) {
			case 4:
			case 6:
				if (exitSelected) {
					exitSelected = false;
					break;
				}
				exitSelected = true;
				break;
			case 10:
				if (exitSelected) {
					releaseLevelImages();
					soundManager.rewind(0L);
					gameLoaded = false;
					nextMode = -4;
					break;
				}
				nextMode = prevMode;
				break;
			default:
				break;
		}
	}

	/**
	 * Saves the level states, shows the end image and starts a 20-frame countdown, about 1.4
	 * seconds at 70 ms per frame.
	 */
	private void initEnd() {
		soundManager.reset();
		saveLevels();
		background = imageLoader.load("end");
		timer = 20;
	}

	/**
	 * On the frame the countdown reaches 0, the engine is freed, the loop is stopped and the
	 * MIDlet is destroyed; after that timer stays 0 and nothing more happens.
	 */
	private void countdownEnd() {
		if (timer > 0) {
			timer--;
			if (timer == 0) {
				releaseEngine();
				stop();
				mainApp.destroyApp(true);
			}
		}
	}

	private void drawThanks(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		g.drawImage(background, 0, 0, 20);
		g.setFont(bigFont);
		drawShadowText(g, "\u611f\u8c22\u60a8\u4f7f\u7528\u4e86\u793a\u4f8b\u5de5\u4f5c\u5ba4\u4ea7\u54c1", 88, 99, 15658734,
				8947848);
	}

	private void releaseImages() {}

	/**
	 * The shadow is drawn first, one pixel down and right, so the main text covers it; anchor 17
	 * is TOP | HCENTER, centring the text on x.
	 */
	public void drawShadowText(Graphics g, String text, int x, int y, int color, int shadowColor) {
		g.setColor(shadowColor);
		g.drawString(text, x + 1, y + 1, 17);
		g.setColor(color);
		g.drawString(text, x, y, 17);
	}

	/**
	 * Level menu setup; like enterMenu it grows the boxes from nothing, and it uses the level menu
	 * texts and a wider label clip.
	 */
	private void initLevelMenu() {
		gameLoaded = false;
		setHint(1);
		setHint(2);
		boxWidth = 0;
		boxHeight = 0;
		expanding = true;
		menuItems = Texts.levelMenu;
		if (menuImages == null) {
			menuImages = new Image[4];
			for (int i = 0; i < 4; i++)
				menuImages[i] = imageLoader.load("menu/menu" + (i + 1));
		}
		menuWidth = 73;
		if (soundLevel > 0)
			soundManager.play(1, -1);
	}

	/**
	 * While the locked notice is up, it takes all keys and closes on code 3, 5 or 10. Otherwise
	 * code 3 starts the box collapse, which shrinkBox turns into a return to the main menu.
	 */
	private void handleLevelKey(int i) {
		if (showingInfo) {
			switch (i) {
				case 3:
				case 5:
				case 10:
					showingInfo = false;
					break;
				default:
					break;
			}
			return;
		}
		switch (i) {
			case 2:
			case 12:
				if (cursor > 1) {
					cursor--;
					break;
				}
				cursor = Texts.levelMenu.length;
				break;
			case 3:
				pressing = true;
				break;
			case 5:
			case 10:
				switch (cursor) {
					case 1:
						game.mode = 3;
						nextMode = 6;
						break;
					case 2:
						game.mode = 4;
						nextMode = 11;
						break;
					case 3:
						// The third and fourth entries need progress to equal 19. The fourth picks
						// a random chapter in 1..10 and a random start stage in 1..10, although
						// puzzlesPerLevel is 20.
						if (progress == 19) {
							game.mode = 2;
							game.puzzlesPerLevel = 20;
							game.setChapter(1);
							game.stage = Math.abs(random.nextInt()) % 20 + 1;
							nextMode = 11;
							break;
						}
						showingInfo = true;
						break;
					case 4:
						if (progress == 19) {
							game.mode = 1;
							game.puzzlesPerLevel = 20;
							game.setChapter(Math.abs(random.nextInt()) % 10 + 1);
							game.stage = Math.abs(random.nextInt()) % 10 + 1;
							nextMode = 11;
							break;
						}
						showingInfo = true;
						break;
					default:
						break;
				}
				break;
			case 8:
			case 18:
				if (cursor < Texts.levelMenu.length) {
					cursor++;
					break;
				}
				cursor = 1;
				break;
			default:
				break;
		}
	}

	/**
	 * Name entry after a high score. playerName starts empty with the cursor on the first position
	 * and the first letter offered.
	 */
	private void initNameInput() {
		setHint(1);
		playerName = "";
		cursor = 1;
		nameCursor = 0;
		gameLoaded = false;
		screenImage = imageLoader.load("nameBG");
	}

	private void clearNameImage() {
		screenImage = null;
	}

	/**
	 * A black cell marks the current position. The offered letter is shown there by clipping to 5
	 * × 5 and shifting the letter strip left by nameCursor × 5 pixels.
	 */
	private void drawNameInput(Graphics g) {
		int x = 28;
		int y = 73;
		g.drawImage(screenImage, x, y - 10, 20);
		g.setColor(0);
		g.drawString("\u606d\u559c\u8fc7\u5173", x + 22, y - 3, 20);
		g.drawString("\u8bf7\u8f93\u5165\u59d3\u540d\uff1a", x + 15, y + 12, 20);
		g.setColor(0);
		g.fillRect(x + 44 + cursor * 6, y + 31, 7, 8);
		drawName(g, playerName, x + 50, y + 32, 1);
		g.setClip(x + 45 + cursor * 6, y + 32, 5, 5);
		g.drawImage(charImages[1], x + 45 + cursor * 6 - nameCursor * 5, y + 32, 20);
	}

	// Number keys cycle through the letters printed on each key.
	private void handleNameKey(int i) {
		switch (i) {
			case 4:
				// Deletes the last letter: with "abc" and cursor 4, cursor becomes 3 and the name
				// "ab".
				if (cursor > 1) {
					cursor--;
					playerName = playerName.substring(0, cursor - 1);
				}
				nameCursor = 0;
				break;
			case 5:
			case 6:
				// Appends the offered letter while fewer than four letters have been typed; cursor
				// is kept at length + 1.
				if (cursor < 5) {
					playerName = playerName + Texts.letters[nameCursor];
					cursor = playerName.length() + 1;
					nameCursor = 0;
				}
				break;
			// Confirming appends the offered letter as a final one, so names can reach five
			// letters. The name goes into the row checkHighScore reserved, record 2 is written and
			// the table is shown.
			case 10:
				playerName = playerName + Texts.letters[nameCursor];
				highScoreNames[highScoreSlot] = playerName;
				saveScores();
				nextMode = 7;
				break;
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
				// Keys 12 to 16 cycle through three letters starting at (i - 12) × 3. The
				// pre-increment and % 3 keep the index in that group because the base is a
				// multiple of 3; coming from another group starts at the base. Example: from 0,
				// key 13 gives 3, then 4, then 5, then 3 again.
				nameCursor = nameCursor / 3 == i - 12 ? (i - 12) * 3 + ++nameCursor % 3 : (i - 12) * 3;
				break;
			case 17:
				// Key 17 cycles four letters from 15. Coming from a lower group, Java's remainder
				// of a negative number is negative: from 0 it gives 15 + (1 - 15) % 4 = 13. The
				// check below then lifts that to 15.
				nameCursor = (i - 12) * 3 + (++nameCursor - (i - 12) * 3) % 4;
				if (nameCursor < (i - 12) * 3)
					nameCursor = (i - 12) * 3;
				break;
			case 18:
				// Key 18 cycles three letters from 19 and key 19 four letters from 22, so keys 12
				// to 19 cover indices 0 to 25; the same clamp handles arriving from a lower group.
				nameCursor = (i - 12) * 3 + 1 + (++nameCursor - ((i - 12) * 3 + 1)) % 3;
				if (nameCursor < (i - 12) * 3 + 1)
					nameCursor = (i - 12) * 3 + 1;
				break;
			case 19:
				nameCursor = (i - 12) * 3 + 1 + (++nameCursor - ((i - 12) * 3 + 1)) % 4;
				if (nameCursor < (i - 12) * 3 + 1)
					nameCursor = (i - 12) * 3 + 1;
				break;
			default:
				break;
		}
	}

	private void drawPressSoftKey(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		g.setColor(0xffffff);
		g.drawString("\u6309\u5de6\u8f6f\u4ef6\u7ee7\u7eed", 88, 104, 17);
	}

	/**
	 * Only code 10 leaves the pause screen. With pendingExit only nextMode is set, so the normal
	 * switch runs the saved mode's setup. Otherwise mode is written too and the interrupted mode
	 * continues untouched. Sound stopped by hideNotify is then replayed from
	 * soundManager.lastPlayed, unless its first entry is -1 or its second is 1.
	 */
	private void handlePauseKey(int i) {
		if (i == 10) {
			if (pendingExit) {
				nextMode = savedMode;
				pendingExit = false;
			} else {
				mode = savedMode;
				nextMode = savedMode;
			}
			if (soundLevel > 0 && soundState == 2) {
				if (soundManager.lastPlayed[0] != -1 && soundManager.lastPlayed[1] != 1)
					soundManager.play(soundManager.lastPlayed[0], soundManager.lastPlayed[1]);
				soundState = 1;
			}
		}
	}

	/**
	 * levelMode must already be set by the caller: it decides whether the grid has 10 or 20 cells.
	 * The title image is loaded only if no background is held.
	 */
	private void initLevelSelect() {
		cursor = 1;
		gameLoaded = false;
		bandHeight = 120;
		setHint(1);
		setHint(2);
		levelImages = new Image[10];
		for (int i = 0; i < 10; i++)
			levelImages[i] = imageLoader.load("level/level" + i);
		if (levelMode)
			levelCount = 10;
		else
			levelCount = 20;
		if (background == null)
			background = imageLoader.load("Title");
		if (soundLevel > 0)
			soundManager.play(1, -1);
	}

	private void clearLevelImages() {
		levelImages = null;
	}

	/**
	 * A 5-column grid of 20 chapters with cells 30 pixels apart horizontally and 18 vertically.
	 * Cursor 7 is column 1, row 1, so its frame is at x 47, y 103. Each chapter's image is
	 * levelImages[state + 1].
	 */
	private void drawLevelSelect(Graphics g) {
		drawBand(g, colors[3]);
		int y = 92;
		g.setClip(0, 0, 176, 208);
		g.drawImage(levelImages[0], 63, y - 39, 20);
		g.setColor(0);
		g.drawString("\u5173\u5361", 78, y - 43, 20);
		g.setColor(16776960);
		g.drawRect(17 + (cursor - 1) % 5 * 30, y - 7 + (cursor - 1) / 5 * 18, 16, 16);
		for (int i = 0; i < 20; i++)
			g.drawImage(levelImages[levelStates[i] + 1], 18 + i % 5 * 30, y - 6 + i / 5 * 18, 20);
	}

	/**
	 * Two rows of five stage cells, 24 by 21 pixels. The cursor cell shows one of two halves of
	 * levelImages[9] depending on the blink phase. Stages 1 to 9 get a 0 digit in front of their
	 * number, and the chapter number is drawn at the top.
	 */
	private void drawLevelDetail(Graphics g) {
		drawBand(g, colors[3]);
		g.drawImage(levelImages[0], 68, 72, 20);
		g.setColor(0);
		g.drawString("\u5173\u5361", 78, 69, 20);
		g.setClip(25 + (cursor - 1) % 5 * 24, 90 + (cursor - 1) / 5 * 21, 23, 17);
		g.drawImage(levelImages[9], 25 + (cursor - 1) % 5 * 24 - frameCounter / 2 % 2 * 23, 90 + (cursor - 1) / 5 * 21, 20);
		// A chapter in state 2 shows the levelOpen marks; otherwise levelCleared supplies them.
		byte[] states;
		if (levelStates[game.level - 1] == 2)
			states = levelOpen;
		else
			states = levelCleared;
		for (int i = 0; i < 10; i++) {
			g.setClip(25 + i % 5 * 24, 90 + i / 5 * 21, 23, 17);
			g.drawImage(levelImages[6 + states[i]], 29 + i % 5 * 24, 94 + i / 5 * 21, 20);
			if (states[i] == 1)
				g.drawImage(levelImages[8], 36 + i % 5 * 24, 101 + i / 5 * 21, 20);
			if (i < 9)
				game.drawDigits(g, digitImage, 37 + i % 5 * 24, 96 + i / 5 * 21, 0, 5, 5, 0);
			game.drawDigits(g, digitImage, 42 + i % 5 * 24, 96 + i / 5 * 21, i + 1, 5, 5, 0);
		}
		game.drawDigits(g, digitImage, 116, 73, game.level, 5, 5, 0);
	}

	/**
	 * Navigates the chapter grid or the stage grid. Up and down move by one row only when the
	 * result stays in range: with 10 cells, down works from cursor 5 (to 10) but not from 6. Left
	 * and right wrap around the ends.
	 */
	private void handleLevelPickKey(int i) {
		switch (i) {
			case 2:
			case 12:
				if (cursor > 5)
					cursor -= 5;
				break;
			case 3:
				if (levelMode) {
					levelMode = false;
					cursor = 1;
					levelCount = 20;
					break;
				}
				nextMode = 5;
				break;
			case 4:
			case 14:
				if (cursor > 1) {
					cursor--;
					break;
				}
				cursor = levelCount;
				break;
			case 5:
			case 10:
				// In the stage grid the chosen stage starts a 10-stage run through the loading
				// mode.
				if (levelMode) {
					game.stage = cursor;
					game.puzzlesPerLevel = 10;
					nextMode = 11;
					break;
				}
				// A locked chapter (state 0) is remembered in selectedLevel and offered through
				// the SMS screen; an open one (state 2) switches the same screen to its stages.
				if (levelStates[cursor - 1] == 0) {
					selectedLevel = cursor;
					nextMode = 53;
					return;
				}
				if (levelStates[cursor - 1] == 2) {
					game.setChapter(cursor);
					levelMode = true;
					levelCount = 10;
					cursor = 1;
				}
				break;
			case 6:
			case 16:
				if (cursor < levelCount) {
					cursor++;
					break;
				}
				cursor = 1;
				break;
			case 8:
			case 18:
				if (cursor <= levelCount - 5)
					cursor += 5;
				break;
			default:
				break;
		}
	}

	// Letters are cut from a strip image, 5 pixels per character starting at 'a'.
	public void drawName(Graphics g, String name, int x, int y, int style) {
		// Each character is clipped to a 5 × 5 cell at 6-pixel spacing, and the strip is shifted
		// left by (c - 'a') × 5. For 'c' as the first character the strip starts at x - 10,
		// showing its third cell. Only characters from 'a' upward within the strip give a proper
		// glyph.
		for (int i = 0; i < name.length(); i++) {
			g.setClip(x + i * 6, y, 5, 5);
			g.drawImage(charImages[style], x - (name.charAt(i) - 97) * 5 + i * 6, y, 20);
		}
	}

	/**
	 * The border starts one pixel above the fill and is one pixel taller, so it frames the filled
	 * area with the outer line above it.
	 */
	public void fillBox(Graphics g, int x, int y, int w, int h, int fillColor, int borderColor) {
		g.setColor(fillColor);
		g.fillRect(x, y, w, h);
		g.setColor(borderColor);
		g.drawRect(x, y - 1, w, h + 1);
	}

	private void drawTranslucent(Graphics g) {
		g.setClip(50, 50, 100, 100);
		int[] pixels = new int[100];
		for (int i = 0; i < 100; i++)
			pixels[i] = -1436142797;
		g.drawImage(Image.createRGBImage(pixels, 10, 10, true), 50, 50, 20);
	}

	/**
	 * Record 3 holds two ints, the chapter and then the score; loadGame reads them back in the
	 * same order.
	 */
	public void saveGame(int chapter) {
		System.out.println("====save game 3=====");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(chapter);
			out.writeInt(game.score);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		recordStore.save("tangram", 3, bytes.toByteArray());
	}

	/**
	 * Returns true whenever record 3 exists, even if a read throws. Any field not read then keeps
	 * its previous value.
	 */
	public boolean loadGame() {
		byte[] data = recordStore.load("tangram", 3);
		if (data != null) {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			try {
				game.level = in.readInt();
				game.score = in.readInt();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			return true;
		}
		return false;
	}

	/**
	 * Record 2 holds five pairs of UTF name and int score in rank order; loadScores must read them
	 * in that order.
	 */
	public void saveScores() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			for (int i = 0; i < 5; i++) {
				out.writeUTF(highScoreNames[i]);
				out.writeInt(highScores[i]);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		recordStore.save("tangram", 2, bytes.toByteArray());
	}

	/**
	 * A missing record leaves the default table. A read that fails part-way keeps the rows already
	 * read and the defaults for the rest.
	 */
	public void loadScores() {
		byte[] data = recordStore.load("tangram", 2);
		if (data != null) {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			try {
				for (int i = 0; i < 5; i++) {
					highScoreNames[i] = in.readUTF();
					highScores[i] = in.readInt();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Record 4 holds 30 bytes, interleaved as state 0, cleared 0, state 1, cleared 1 up to chapter
	 * 9, followed by the states of chapters 10 to 19. loadLevels reads them in exactly this
	 * order.
	 */
	public void saveLevels() {
		System.out.println("===========save level data=============");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			for (int i = 0; i < 20; i++) {
				out.writeByte(levelStates[i]);
				if (i < 10)
					out.writeByte(levelCleared[i]);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		recordStore.save("tangram", 4, bytes.toByteArray());
	}

	public void loadLevels() {
		System.out.println("===========load level data=============");
		byte[] data = recordStore.load("tangram", 4);
		if (data != null) {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			try {
				for (int i = 0; i < 20; i++) {
					levelStates[i] = in.readByte();
					if (i < 10)
						levelCleared[i] = in.readByte();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	// Inserts the current score into the table; the name is entered afterwards.
	public boolean checkHighScore() {
		// rank is one-based so that 0 can mean "not placed". A score must beat an entry strictly,
		// so a tie stays below the existing one.
		int rank = 0;
		try {
			for (int i = 0; i < 5; i++) {
				int score = highScores[i];
				if (game.score > score) {
					rank = i + 1;
					break;
				}
			}
		} catch (Exception ex) {}
		// Shifts lower rows down, dropping the last, and writes the score into the freed row,
		// which still holds the old name until name entry replaces it. Example: table 5000..1000
		// and score 3500 gives rank 3, so rows 3 and 4 move down, highScores[2] becomes 3500 and
		// highScoreSlot is 2.
		if (rank != 0) {
			try {
				for (int i = 4; i >= rank; i--) {
					highScoreNames[i] = highScoreNames[i - 1];
					highScores[i] = highScores[i - 1];
				}
				highScores[rank - 1] = game.score;
				highScoreSlot = rank - 1;
			} catch (Exception ex) {}
			return true;
		}
		return false;
	}

	/**
	 * Record 5 holds just the progress counter as one int.
	 */
	public void saveProgress() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(progress);
			System.out.println("saveInformation:" + progress);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		recordStore.save("tangram", 5, bytes.toByteArray());
	}

	public void loadProgress() {
		byte[] data = recordStore.load("tangram", 5);
		if (data != null) {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			try {
				progress = in.readInt();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * SMS screen setup: the first answer is highlighted, the wait counter is primed and
	 * smsConfirmed is cleared, so a stale confirmation cannot unlock anything.
	 */
	public void initSms() {
		confirmYes = true;
		smsConfirmed = false;
		textPanel.setSize(140, 160);
		textPanel.setText(smsMessage);
		waitTimer = 80;
		processing = false;
	}

	/**
	 * After the player confirms, counts the wait down one per frame and then acts once. A
	 * confirmation raises progress, opens the chosen chapter, saves records 5 and 4, and shows
	 * that chapter's stages. Without a confirmation the question is shown again with a fresh wait.
	 * levelMode is set before the switch so initLevelSelect builds the 10-cell grid.
	 */
	public int updateSms() {
		if (processing) {
			if (waitTimer > 0) {
				waitTimer--;
			} else if (waitTimer <= 0) {
				if (smsConfirmed) {
					progress++;
					saveProgress();
					nextMode = 6;
					game.setChapter(selectedLevel);
					levelMode = true;
					cursor = 1;
					levelStates[selectedLevel - 1] = 2;
					saveLevels();
				} else {
					processing = false;
					waitTimer = 80;
				}
			}
		}
		return -1;
	}

	public void smsDone() {}

	/**
	 * While waiting, the bar grows as waitTimer falls, from 0 to 80 pixels inside an 82-pixel
	 * frame. Otherwise the message and the two answers are shown with the highlighted one on a
	 * filled box.
	 */
	public void drawSms(Graphics g) {
		if (!processing) {
			g.setColor(0);
			g.fillRect(0, 0, 176, 208);
			g.setFont(Font.getFont(64, 0, 8));
			g.setColor(11570518);
			if (confirmYes)
				g.fillRect(42, 184, 32, 20);
			else
				g.fillRect(101, 184, 32, 20);
			g.setColor(15920323);
			textPanel.draw(g, 20, 30, 0xffffff, -1, selectedIndex, targetIndex, moveProgress, moveSteps, moveState, false, false);
			g.drawString("\u662f", 58, 185, 17);
			g.drawString("\u5426", 117, 185, 17);
		} else {
			g.setClip(0, 0, 176, 208);
			g.setColor(0);
			g.fillRect(0, 0, 176, 208);
			g.setColor(16711680);
			g.drawString("\u5904\u7406\u4e2d,\u8bf7\u7a0d\u7b49.", 88, 178, 17);
			g.fillRect(48, 69, 80 - waitTimer, 10);
			g.setColor(0xffffff);
			g.drawRect(47, 68, 82, 12);
		}
	}

	/**
	 * Left and right toggle the highlighted answer and code 10 acts on it; all keys are ignored
	 * once processing has started. Confirming the first answer starts the wait and calls
	 * SmsSender.send, and the second returns to the main menu.
	 */
	public void handleSmsKey(int i) {
		switch (i) {
			case 4:
			case 6:
			case 14:
			case 16:
				if (!processing) {
					if (confirmYes) {
						confirmYes = false;
						break;
					}
					confirmYes = true;
				}
				break;
			case 10:
				if (!processing) {
					if (confirmYes) {
						processing = true;
						SmsSender.send(smsCode, "00000000");
						break;
					}
					nextMode = -4;
				}
				break;
			default:
				break;
		}
	}

	public void handleSmsIdle(int i) {}

}
