/*
 * Runs the whole game on one MIDP canvas: run() repaints about every 83 ms, and each paint call
 * latches key edges, then lets screenId decide what the frame does, from the sound prompt and
 * menus through stepwise level loading, play, pause, results and the retry and exit screens.
 * During play, updateGameState advances actors, scripted sequences and the camera according to
 * screenState, while drawLevelView draws tiles from a wrapping back buffer, then the actors, then
 * a HUD whose overlays are switched on through the hudTimers slots. Platform key events only set
 * bitmasks, and updateKeys turns them into held, pressed and released edges once per frame for the
 * menu and game logic to read. Strings, maps, sprite banks, animations, actor data and sounds are
 * compressed resources read with readAll and LzmaDecoder, and progress and best scores persist in
 * one 89-byte record. Almost all state is static and shared with the Actor, Sprite and TileMap
 * classes, so the order of calls inside paint matters.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Only run and the Canvas callbacks are instance methods; everything else is static and works on
 * the static fields below, so every screen and level shares one set of state.
 */
public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Soft-key images that drawSoftKeys draws in place of the text labels 27 (left) and 25
	 * (right); a failed load in the constructor is swallowed, which also skips the loads after it
	 * and leaves those images null.
	 */
	public static Image nextImage;

	public static Image skipImage;

	/**
	 * Picture drawn behind the single-item main menu at (22, 40).
	 */
	public static Image splashImage;

	/**
	 * Loop flag for run; exitGame clears it, after which run destroys the MIDlet.
	 */
	public static boolean running = true;

	/**
	 * Set by hideNotify and cleared by showNotify; while it is set, run only yields and paints
	 * nothing.
	 */
	public static boolean paused;

	/**
	 * Counts painted frames; it stamps key presses for wasKeyTapped, drives blinking, and
	 * unloadLevel resets it to 0.
	 */
	public static long frameCount;

	/**
	 * Indexed by key bit number (0..18, from highestBit), the frame of that key's latest press.
	 */
	private static long[] keyPressFrame = new long[19];

	/**
	 * Frames between the last two presses of each key bit; wasKeyTapped reads it, and keyRepeated
	 * shortens it because repeats count as presses.
	 */
	private static long[] keyPressInterval = new long[19];

	/**
	 * Keys released before any frame saw them held; they stay held for one more frame so the press
	 * still produces a just-pressed edge.
	 */
	private static int releasedEarlyKeys;

	/**
	 * Early releases staged by updateKeys, removed from heldKeys at the following frame; pressing
	 * the key again cancels the removal.
	 */
	private static int pendingReleaseKeys;

	/**
	 * Keys currently down, as bit masks from keyCodeToMask.
	 */
	private static int heldKeys = 0;

	/**
	 * heldKeys as it was at the previous updateKeys, used to find edges.
	 */
	private static int prevHeldKeys = 0;

	/**
	 * Bits that went down since the last frame; valid for exactly one frame.
	 */
	private static int justPressedKeys = 0;

	/**
	 * Bits that went up since the last frame; valid for exactly one frame.
	 */
	private static int justReleasedKeys = 0;

	/**
	 * Set when the meter first reaches 100, together with a strike from recordStat(3); the meter
	 * then drains by one per update, and this clears when it reaches 0.
	 */
	public static boolean progressDone;

	/**
	 * Cleared at the start of each updateGameState and set by updateProgress, so it tells whether
	 * the meter was fed during this update; an unfed meter loses 10 per update.
	 */
	public static boolean progressActive;

	/**
	 * Strikes counted by recordStat(3); going past strikeLimits[difficulty] brings up failure
	 * message 73.
	 */
	public static int strikeCount;

	/**
	 * Amount added per updateProgress call, copied from s_progressVelocity at level start.
	 */
	public static int progressStep;

	/**
	 * Per-difficulty meter gain: at difficulty 0 a gain of 8 needs 13 calls to reach 100 (104 is
	 * capped), at difficulty 2 or 3 only 5 calls.
	 */
	public static final int s_progressVelocity[] = { 8, 14, 24, 24 };

	/**
	 * Meter value 0..100, drawn by drawHudIcon(100, ...) as a bar up to 33 pixels wide.
	 */
	public static int progressValue;

	/**
	 * Sub-state of play: 0, 17 and any value without its own case run the normal update, while 1,
	 * 4 and 5 freeze it; 3 types out a hint, 7 waits, 9 ends the level, 10, 11, 12, 14 and 15 show
	 * messages, 13 and 18 play short animations, and 17 holds a script until a key in the mask
	 * stored in screenParam is pressed.
	 */
	public static int screenState;

	/**
	 * Argument given to setScreenState: a text id, a key mask for state 17, or an animation number
	 * for states 13 and 18.
	 */
	private static int screenParam;

	/**
	 * Updates since the last setScreenState; state 7 ends after 85 and state 9 acts on the first.
	 */
	private static int screenTicks;

	/**
	 * 1-based line where the current message page starts; each confirm advances it by
	 * messagePageLines.
	 */
	public static int messageFirstLine;

	/**
	 * Lines per message page; setScreenState sets it to 1, so each confirm moves a message on by
	 * one line.
	 */
	public static int messagePageLines;

	/**
	 * Typewriter limit passed to drawWrappedText; 1000 shows whole texts, and state 3 starts at 0
	 * and adds 3 per update.
	 */
	public static int visibleChars;

	/**
	 * Reset to 0 on each normal update after all actors have ticked.
	 */
	public static int pendingHits;

	/**
	 * Either flag makes the next normal update call Actor.setViewport and clear both, unless a
	 * skip is fast-forwarding.
	 */
	public static boolean cameraDirty;

	public static boolean cameraMoved;

	/**
	 * Text ids of the main menu; ids from 1024 up come from extraStrings. handleInput acts on the
	 * id, not the position, and index 2 is rewritten between 19 and 20 to label the music toggle.
	 */
	public static final int s_mainMenuItems[] = { 1024, 1025, 19, 1058, 93, 1028,
			1026, 21 };

	/**
	 * Four difficulty choices; picking one stores its row as the difficulty, resets mission
	 * progress to 1 and starts mission 0.
	 */
	public static final int s_saveSlotItems[] = { 1031, 1032, 1033, 1034 };

	/**
	 * Mission entries; getVisibleItemCount shows at most six of them, and picking row 4 or 5 loads
	 * level 5 or 6.
	 */
	public static final int s_missionItems[] = { 1040, 1041, 1042, 1043, 1044,
			1045, 1046 };

	/**
	 * Settings list reached from the link list: 23 opens the link list and 18 returns to the main
	 * menu.
	 */
	public static final int s_settingsItems[] = { 23, 18 };

	/**
	 * Confirmation pair: 90 carries out the action recorded in m_lastChoice and 91 backs out.
	 */
	public static final int s_confirmItems[] = { 90, 91 };

	/**
	 * Link entries whose position indexes m_storeUrls.
	 */
	public static final int s_linkItems[] = { 1053, 1054, 1055, 1056 };

	/**
	 * Id of the item that opened the confirmation list; it decides what 90 and 91 do and which
	 * item is reselected afterwards.
	 */
	public static int m_lastChoice;

	/**
	 * Last six just-pressed masks, newest at index 0, compared with cheatCodes after every new
	 * press.
	 */
	public static int recentPresses[] = new int[6];

	/**
	 * Bit values 1, 2, 4 and 8 toggle with the four cheat codes. Value 1 lists every menu entry,
	 * value 4 makes the next resume end the level at once and is then cleared, and 0x80 marks use
	 * of any code other than the first, which makes recordStat(6) score the level as zero.
	 */
	public static int cheatMode;

	/**
	 * Rows are compared newest press first, so the first code is typed as the keys 0, 6, 0, 3, 1,
	 * 7; the four rows differ only in their final key (7, 8, 9 or 0).
	 */
	public static final int cheatCodes[][] = { { 0x40, 1, 4, 0x200, 0x20, 0x200 },
			{ 128, 1, 4, 0x200, 0x20, 0x200 },
			{ 256, 1, 4, 0x200, 0x20, 0x200 },
			{ 0x200, 1, 4, 0x200, 0x20, 0x200 } };

	/**
	 * Labels drawn at the top left of menus, 8 pixels apart, one for each active cheat bit.
	 */
	public static final String cheatMessages[] = { "all levels enabled",
			"sam is a legend", "level pass", "fast speed" };

	/**
	 * The list on show; code compares it by reference with the arrays above, so it must always
	 * point at one of them.
	 */
	public static int currentItems[] = s_mainMenuItems;

	/**
	 * Row of currentItems under the cursor.
	 */
	public static int selectedIndex;

	/**
	 * Cursor within s_linkItems, kept apart from selectedIndex.
	 */
	private static int linkIndex;

	/**
	 * On the score screen, the first of the four mission rows shown, 0..2.
	 */
	public static int scrollOffset = 0;

	/**
	 * On the score screen, the difficulty whose scores are listed.
	 */
	public static int m_submenuIndex = 0;

	/**
	 * Help page, 0..2.
	 */
	public static int scrollPage = 0;

	/**
	 * Graphics of the paint call in progress; the helpers draw through it, so it is only valid
	 * inside paint.
	 */
	public static Graphics screenGraphics;

	/**
	 * Top-level screen handled by paint; it starts at 1002, the sound prompt.
	 */
	public static int screenId = 1002;

	/**
	 * 0 for a list view, or 1026, 1028, 93 or 88 for the credits, score, help and ending panels;
	 * setScreen resets it to 0.
	 */
	public static int subScreen;

	/**
	 * Frames spent on the current screen; paint adds one after each completed frame and setScreen
	 * resets it.
	 */
	public static int screenTimer;

	/**
	 * Link targets read from the application properties when the class initialises; handleInput
	 * skips a null or empty entry.
	 */
	public static final String m_storeUrls[] = {
			GloftSCDA.instance.getAppProperty("URL-ASP2"),
			GloftSCDA.instance.getAppProperty("URL-PPTT"),
			GloftSCDA.instance.getAppProperty("URL-RF06"),
			GloftSCDA.instance.getAppProperty("URL-OPERATOR") };

	/**
	 * Set by a link choice; the next paint passes it to platformRequest and returns without
	 * drawing.
	 */
	public static String pendingUrl;

	/**
	 * Asks the pause and menu views to redraw their background once.
	 */
	public static boolean redrawRequested;

	/**
	 * Answer to the sound prompt, applied on screen 1.
	 */
	public static boolean soundEnabled;

	/**
	 * Full-screen prompt picture, loaded lazily by screens 1002 and 1003; the end of the splash
	 * clears it.
	 */
	public static Image dialogImage;

	/**
	 * Drawn by screen 0, then dropped so it can be collected.
	 */
	public static SplashScreen splashScreen = new SplashScreen();

	/**
	 * Twenty-seven overlay slots shared by drawHud and updateGameState. Slots 1, 9 and 10, slot 6
	 * outside the pause and slot 19 outside level 6 are reset after each draw, so whoever sets
	 * them must do so every frame; slot 25 runs the curtain and ends at -1.
	 */
	public static int hudTimers[] = new int[27];

	/**
	 * Capacity of the effect pool; addEffect drops effects beyond it.
	 */
	public static int maxEffects = 20;

	/**
	 * Rows of type, sprite or colour, animation or x, frame or y, x and y; only the first
	 * effectCount rows are live.
	 */
	public static int effects[][] = new int[maxEffects][6];

	/**
	 * Number of live rows, kept packed at the front by removeEffect.
	 */
	public static int effectCount;

	/**
	 * Screen x and y, percent and an extra value for the one-frame progress bar.
	 */
	public static int progressBar[] = new int[4];

	/**
	 * Portrait chosen for the message box: 14 or 11, and 0 outside scripts.
	 */
	public static int hudIcon;

	/**
	 * Text id shown by the message states and the banner.
	 */
	public static int messageId;

	/**
	 * Curtain step 0..10, advanced each unpaused frame while hudTimers[25] is positive.
	 */
	public static int flashStep;

	/**
	 * Advanced by 3 at each drawScanlines call, wrapping from above 244 to -40.
	 */
	public static int scanlineOffset;

	/**
	 * Top y of a scrolling or centred text; the help screen also stores its last paging direction
	 * here.
	 */
	public static int listY;

	/**
	 * Pause list; index 3 is set to 19 or 20 when the pause opens, to match the music setting.
	 */
	public static int s_pauseItems[] = { 23, 24, 93, 20, 18, 21 };

	/**
	 * Flips at each drawNavArrows call, moving the arrows 5 pixels in and out.
	 */
	public static int arrowToggle = 0;

	/**
	 * Frames during which paint throws away all key state, so presses made across a hide or the
	 * end of a script are not acted on.
	 */
	public static int inputLockFrames;

	/**
	 * Music switch; playMusic does nothing while it is false.
	 */
	static boolean musicEnabled = true;

	private static Player musicPlayer;

	/**
	 * Id of the track last started, or -1.
	 */
	private static int currentTrack = -1;

	/**
	 * Per-track MIDI bytes; only tracks in the last loadSounds mask are filled and the rest are
	 * null.
	 */
	private static byte soundData[][];

	/**
	 * Table 0, for ids below 1024; slot 34 is the scratch slot of drawTextString.
	 */
	public static String strings[];

	/**
	 * Table for ids from 1024 up (id % 1024); loading a level replaces it with that level's table.
	 */
	public static String extraStrings[];

	/**
	 * Slot 0 holds the id of the text last laid out, followed by start and end index pairs, one
	 * per line; a -2 pair marks a blank paragraph.
	 */
	public static int lineBreaks[] = new int[220];

	/**
	 * Next free index in lineBreaks, so the laid-out text has (lineCount - 1) / 2 lines.
	 */
	public static int lineCount;

	/**
	 * Extra line spacing per font id.
	 */
	public static final int s_lineSpacing[] = { 10, 20, 7, 12 };

	/**
	 * Glyphs for characters above 127 except 169.
	 */
	public static BitmapFont bitmapFont;

	/**
	 * Which of the four cycleStrings the next cycle id draws; it wraps to 0 after the fourth.
	 */
	public static int cycleIndex = 0;

	private static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Four lines that drawTextRange shows in turn for ids 12345 to 12348 on screen 10.
	 */
	public static String cycleStrings[] = { "\u00ba\u00cd Northwind \u00c9\u00cc\u00b1\u00ea",
			"\u00ca\u00c7Northwind Studio",
			"\u00d4\u00da\u00c3\u00c0\u00b9\u00fa\u00d2\u00d4\u00bc\u00b0\u00c6\u00e4\u00cb\u00fb\u00b9\u00fa\u00bc\u00d2",
			"\u00b5\u00c4\u00d7\u00a2\u00b2\u00e1\u00c9\u00cc\u00b1\u00ea." };

	/**
	 * Retries used in this level; retryLimits[difficulty] - retryCount is what the screens show as
	 * remaining.
	 */
	public static int retryCount;
	/**
	 * Two layers of per-cell tile numbers; 255 means empty.
	 */
	public static byte tileLayers[][];
	/**
	 * Per-cell tile type with flag bits 0x20 and 0x40; 0x40 hides layer 0 and masks 0x20 in
	 * getTileFlags.
	 */
	public static byte tileData[];
	/**
	 * Four flip bits per cell, two cells per byte.
	 */
	public static byte tileFlips[];
	public static Image layerImages[] = new Image[2];

	/**
	 * Tile sheets of layers 0 and 1, drawn by redrawTiles.
	 */
	public static Sprite layerSprites[] = new Sprite[2];
	public static byte layerLoaded[] = new byte[2];
	/**
	 * 1 on level 5 and 0 elsewhere; passed to every tile draw.
	 */
	public static int tileVariant;
	/**
	 * Per script and entry: entry[0] is an actor index, entry[2] and entry[3] a start position,
	 * and from index 5 come groups of four whose second and third values are path positions.
	 */
	public static short levelScripts[][][];
	public static byte animData[][];
	/**
	 * Per layer, tile sheet ids and resource paths; the loader opens only tilePaths[0][0].
	 */
	public static int tileIds[][] = new int[2][];
	public static String tilePaths[][] = new String[2][];
	/**
	 * Per layer, maps a tile number from tileLayers to a frame of that layer's sheet.
	 */
	public static short tileIndices[][] = new short[2][];

	/**
	 * Bit i asks Sprite.loadNext to load sprite bank i.
	 */
	public static long imageMask;

	public static long animMask;

	/**
	 * Loading progress; run skips its frame wait while this is non-zero, so loading goes as fast
	 * as painting allows, and paint starts the level once it passes 100.
	 */
	public static int loadStep;

	/**
	 * Stream kept open across loadLevelStep calls.
	 */
	public static DataInputStream dataStream;

	/**
	 * Level being played; menu rows 4 and 5 map to levels 5 and 6.
	 */
	public static int levelIndex;

	/**
	 * True on levels 2 and 6; it changes the camera rule, one sprite variant and the sound set.
	 */
	public static boolean bonusMode;

	public static boolean pauseMode;

	/**
	 * String table the level asks for, loaded at load step 94.
	 */
	public static int stringTableId;

	/**
	 * Index into levelScripts of the running script, or -1.
	 */
	public static int currentScript = -1;

	/**
	 * Starts at -1 and rises by one per update while a script runs.
	 */
	public static int scriptTicks;

	/**
	 * When it is set, the next normal update ends the running script.
	 */
	public static boolean scriptEnded;

	/**
	 * True when the running script includes the player; the 0xc0000 keys then fast-forward it.
	 */
	public static boolean waitingForInput;

	/**
	 * True while a skip runs a script to its end inside one paint; it holds back viewport
	 * refreshes.
	 */
	public static boolean fastForward;

	/**
	 * Level size in 16-pixel tiles.
	 */
	public static int levelWidth;

	public static int levelHeight;

	/**
	 * Cells and old values recorded by setTileRegion, at most 128, replayed backwards by
	 * restoreTiles.
	 */
	public static short undoIndices[] = new short[128];

	public static byte undoValues[] = new byte[128];

	public static int undoCount = 0;

	/**
	 * 192 x 192 tile cache used with wrap-around: a 176-pixel view whose x is not a multiple of 16
	 * touches 12 tiles, and 12 x 16 = 192.
	 */
	public static Image backBuffer;

	public static Graphics backBufferGraphics;

	public static int backBufferWidth;

	public static int backBufferHeight;

	/**
	 * 176 x 28 bottom bar, drawn at y 176 and updated through drawHudIcon.
	 */
	public static Image hudBuffer;

	public static Graphics hudGraphics;

	/**
	 * Makes drawTileMap redraw the whole view next time.
	 */
	public static boolean backBufferDirty;

	/**
	 * Tile rectangle drawn into the back buffer last time, so drawTileMap only draws the rows and
	 * columns that came into view.
	 */
	private static int lastTileX0;
	private static int lastTileY0;
	private static int lastTileX1;
	private static int lastTileY1;
	/**
	 * Position and size of the play view on screen.
	 */
	private static int viewOffsetX;
	private static int viewOffsetY;
	private static int viewWidth;
	private static int viewHeight;
	/**
	 * Top-left of the view in level pixels.
	 */
	public static int cameraX;
	public static int cameraY;
	/**
	 * One-shot vertical offset added after clamping in updateCamera.
	 */
	public static int cameraShiftY;
	/**
	 * Camera speed in pixels per update.
	 */
	public static int cameraVelX;
	public static int cameraVelY;

	/**
	 * Camera range: the minimum values are the pixel bounds' left and top, the maximum values
	 * their right and bottom minus the 176-pixel view.
	 */
	public static int cameraMinX;

	public static int cameraMaxX;

	public static int cameraMinY;
	public static int cameraMaxY;
	/**
	 * 0 makes updateCamera follow cameraTarget; any other value leaves the camera to scripts.
	 */
	public static int cameraTargetMode;
	/**
	 * Set by setCameraBounds or setCameraTarget; the next following updateCamera jumps straight to
	 * the target.
	 */
	private static boolean cameraSnap;
	public static Actor cameraTarget;

	/**
	 * Actor whose flags shape the camera: 0x20 locks it to the screen-sized room around the
	 * player, and 4 adds the actor's vertical speed.
	 */
	public static Actor focusTarget;

	/**
	 * Camera position wanted, from computeCameraTarget.
	 */
	public static int targetX;
	public static int targetY;

	private static Random random = new Random();

	// Sine of 0..90 degrees, scaled by 256
	public static final int[] sinTable = { 0, 4, 9, 13, 18, 22, 27, 31, 36, 40, 44, 49, 53, 58, 62, 66, 71, 75, 79, 83,
			88, 92, 96, 100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 139, 143, 147, 150, 154, 158, 161, 165, 168,
			171, 175, 178, 181, 184, 187, 190, 193, 196, 199, 202, 204, 207, 210, 212, 215, 217, 219, 222, 224, 226,
			228, 230, 232, 234, 236, 237, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254, 254,
			255, 255, 255, 256, 256, 256, 256 };

	// Tangent of 0..89 degrees, scaled by 65536
	public static final int[] atanTable = { 0, 1144, 2289, 3435, 4583, 5734, 6888, 8047, 9210, 10380, 11556, 12739,
			13930, 15130, 16340, 17560, 18792, 20036, 21294, 22566, 23853, 25157, 26478, 27818, 29179, 30560, 31964,
			33392, 34846, 36327, 37837, 39378, 40951, 42560, 44205, 45889, 47615, 49385, 51202, 53070, 54991, 56970,
			59009, 61113, 63287, 65536, 67865, 70279, 72785, 75391, 78103, 80930, 83882, 86969, 90203, 93595, 97161,
			100917, 104880, 109070, 113512, 118230, 123255, 128622, 134369, 140542, 147196, 154393, 162207, 170727,
			180059, 190330, 201699, 214359, 228551, 244584, 262851, 283868, 308323, 337153, 371673, 413778, 466313,
			533748, 623533, 749080, 937208, 1250501, 1876705, 3754555 };

	/**
	 * 0..3, saved in saveData[2].
	 */
	public static int difficulty;

	/**
	 * Per difficulty: the countdown bar's full scale, the retries (10000 acts as unlimited), the
	 * strikes allowed, and the points for stats 0..4.
	 */
	public static final int[] timeLimits = { 210, 280, 350, 420 };
	public static final int[] retryLimits = { 10000, 5, 3, 1 };
	public static final int[] strikeLimits = { 10000, 3, 2, 0 };
	public static final int[] statMultipliers = { 200, -100, 1000, -200, -100 };
	/**
	 * Six level counters; slot 5 holds the start time in seconds until recordStat(6) turns it into
	 * the elapsed time.
	 */
	public static int statValues[];
	public static int scoreValues[];
	/**
	 * Copy of the first three counters taken at level start and restored on retry.
	 */
	public static int statsBackup[];

	/**
	 * When the pause began; on resume the pause length is added to the start time in
	 * statValues[5], so paused seconds are not counted.
	 */
	public static long lastTickMs;
	/**
	 * Results page, 0 or 1.
	 */
	public static int statsPage = 0;
	/**
	 * Makes the first drawHudIcon call draw the base frame first.
	 */
	public static boolean hudInitialized;

	public static Actor sideActors[];
	public static boolean playerFocused;
	/**
	 * Updates spent in state 13 or 18; both end at 40.
	 */
	public static int animCounter;
	public static int linkedActorId;

	/**
	 * Saved record: [1] missions unlocked (at most 7), [2] difficulty, [3] difficulty rows
	 * unlocked (at most 4), [4] one bit per difficulty finished at the last mission, and from
	 * offset 5 a 3-byte best score per mission and difficulty, so 5 + 4 * 7 * 3 = 89 bytes.
	 */
	public static byte[] saveData = new byte[89];

	static {
		String[] textLines = { "\u00b9\u00ab\u00cb\u00be\u00c3\u00fb\u00b3\u00c6:",
				"\u00c9\u00ee\u00db\u00da\u00ca\u00d0\u00c3\u00f7\u00c8\u00d5\u00bf\u00d5\u00bc\u00e4",
				"\u00d0\u00c5\u00cf\u00a2\u00bc\u00bc\u00ca\u00f5\u00d3\u00d0\u00cf\u00de\u00b9\u00ab\u00cb\u00be",
				"\u00bc\u00f2\u00b3\u00c6:\u00c3\u00f7\u00c8\u00d5\u00bf\u00d5\u00bc\u00e4",
				"\u00cd\u00f8\u00d6\\u00bhttp://portal.example",
				"\u00bf\u00cd\u00b7\u00fe\u00b5\u00e7\u00bb\u00b0:0000-00000000",
				"\u00bf\u00cd\u00b7\u00fe\u00d3\u00ca\u00cf\u00e4:", "http://portal.example" };
		int[] levelPathLengths = { 4, 1, 8 };
		int[] levelProgress = { 1, 5, 10, 15 };
		Font.getFont(0, 0, 8);
		int[] colorRamp = { 3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215 };
	}

	public GameCanvas() throws IOException {
		// The record is loaded first because the difficulty below and the menu states read it.
		loadSave();
		difficulty = saveData[2];
		setFullScreenMode(true);
		Actor.slotImages[0] = null;
		try {
			nextImage = Image.createImage("/next.png");
			skipImage = Image.createImage("/skip.png");
			splashImage = Image.createImage("/splash_.png");
		} catch (Exception localException) {

		}
		// Table 0 is loaded first; loadStrings(1) later also patches the version into text 1047.
		loadStrings(0);
		loadFonts();
		try {
			// Loads the menu tracks 10 and 14.
			loadGameData();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		loadStrings(1);
	}

	public final void run() {
		// frame time in milliseconds
		int frameMillis = 83;
		// nextFrame is set before each repaint, so the time paint takes counts toward the 83 ms
		// frame, giving about 12 frames per second.
		for (long nextFrame = System.currentTimeMillis() + frameMillis; running;) {
			// nextFrame is not moved while paused, so the first frame after resuming runs without
			// waiting.
			if (paused) {
				Thread.yield();
				continue;
			}
			// serviceRepaints blocks until paint has run, so each pass of the loop is one whole
			// game frame.
			repaint();
			serviceRepaints();
			frameCount++;
			// Waits out the frame; loading skips the wait, and the lower bound ends it if the
			// clock steps backwards.
			for (; System.currentTimeMillis() < nextFrame
					&& loadStep == 0
					&& System.currentTimeMillis() >= nextFrame - frameMillis;) {
				Thread.yield();
			}
			nextFrame = System.currentTimeMillis() + frameMillis;
		}

		// Reached only after exitGame has cleared running.
		GloftSCDA.instance.destroyApp(true);
		GloftSCDA.instance = null;
	}

	private static void exitGame() {
		running = false;
	}

	private static void updateKeys() {
		// Order matters: releases staged at the previous frame are applied first, this frame's
		// early releases are staged, then edges are taken against prevHeldKeys, so a press and
		// release between two frames shows as pressed for one frame and released on the next.
		heldKeys &= ~pendingReleaseKeys;
		pendingReleaseKeys = releasedEarlyKeys;
		releasedEarlyKeys = 0;
		justPressedKeys = heldKeys & ~prevHeldKeys;
		justReleasedKeys = prevHeldKeys & ~heldKeys;
		prevHeldKeys = heldKeys;
	}

	public final void keyPressed(int key) {
		int keyMask = keyCodeToMask(key);
		heldKeys |= keyMask;
		pendingReleaseKeys &= ~keyMask;
		// The mask has one bit, so highestBit gives its number; 0x2000 gives 13.
		int bit = highestBit(keyMask);
		keyPressInterval[bit] = frameCount - keyPressFrame[bit];
		keyPressFrame[bit] = frameCount;
	}

	public final void keyRepeated(int key) {
		keyPressed(key);
	}

	public final void keyReleased(int key) {
		int bit = keyCodeToMask(key);
		if ((bit & prevHeldKeys) == 0) {
			// released before the press was seen; clear it on the next frame
			releasedEarlyKeys |= bit;
			return;
		}
		// Normal release: the key goes up at the next updateKeys.
		heldKeys &= ~bit;
	}

	public static boolean isKeyDown(int keyMask) {
		return (heldKeys & keyMask) != 0;
	}

	public static boolean isKeyJustPressed(int keyMask) {
		return (justPressedKeys & keyMask) != 0;
	}

	public static boolean hasKeyInput(int keyMask) {
		return ((heldKeys | justPressedKeys) & keyMask) != 0;
	}

	public static boolean isKeyJustReleased(int keyMask) {
		return (justReleasedKeys & keyMask) != 0;
	}

	public static boolean wasKeyTapped(int keyMask) {
		// Only the lowest key of keyMask that was just pressed is checked; it counts as tapped
		// when its previous press came under 5 frames earlier, e.g. presses at frames 100 and 103.
		for (int i = 0; i < 19; i++) {
			int bit = 1 << i;
			if ((bit & keyMask) == 0 || !isKeyJustPressed(bit)) {
				continue;
			}
			if (keyPressInterval[i] < 5L) {
				return true;
			}
			return false;
		}
		return false;
	}

	private static boolean hasAnyKeyJustPressed() {
		return justPressedKeys != 0;
	}

	public static void clearKeyState() {
		// Forgets everything, staged releases included, so no edge appears until a key goes down
		// again.
		heldKeys = 0;
		prevHeldKeys = 0;
		justPressedKeys = 0;
		justReleasedKeys = 0;
		pendingReleaseKeys = 0;
		releasedEarlyKeys = 0;
	}

	public static void clearKeys(int keyMask) {
		// Same as clearKeyState, but only for the bits in keyMask.
		int i = ~keyMask;
		heldKeys &= i;
		prevHeldKeys &= i;
		justPressedKeys &= i;
		justReleasedKeys &= i;
		pendingReleaseKeys &= i;
		releasedEarlyKeys &= i;
	}

	private static int keyCodeToMask(int keyCode) {
		// Codes are made positive first; digits 1..9 then give bits 0..8 and 0 gives 512, codes 1,
		// 6, 2, 5 and 20 give 0x4000, 0x8000, 0x1000, 0x2000 and 0x10000, codes 21 and 22 give
		// 0x20000 and 0x40000, and anything else gives 0.
		if (keyCode < 0) {
			keyCode = -keyCode;
		}
		switch (keyCode) {
		case -1:
		case 1:
			return 0x4000;

		case -2:
		case 6:
			return 0x8000;

		case -3:
		case 2:
			return 0x1000;

		case -4:
		case 5:
			return 0x2000;

		case -5:
		case 20:
			return 0x10000;

		case KEY_NUM0:
			return 512;

		case KEY_NUM1:
			return 1;

		case KEY_NUM2:
			return 2;

		case KEY_NUM3:
			return 4;

		case KEY_NUM4:
			return 8;

		case KEY_NUM5:
			return 16;

		case KEY_NUM6:
			return 32;

		case KEY_NUM7:
			return 64;

		case KEY_NUM8:
			return 128;

		case KEY_NUM9:
			return 256;

		case 21:
			return 0x20000;

		case 22:
			return 0x40000;
		}
		return 0;
	}

	private static void initLevel() {
		// Recomputes the no-score bit: it is set only while cheat value 2, 4 or 8 is on.
		cheatMode &= 0xffffff7f;
		for (int i = 0; i < 4; i++) {
			if (i != 0 && (cheatMode & (1 << i)) != 0) {
				cheatMode |= 0x80;
				break;
			}
		}

		linkedActorId = 0;
		progressStep = s_progressVelocity[difficulty];
		// Odd levels start track 0; even levels pass -1, which playMusic ignores.
		playMusic(-1 + levelIndex % 2);
		Actor.actorList = new Vector(30);
		Actor.pendingActors = new Vector(4);
		// The camera range covers the whole level until a room lock narrows it.
		setCameraBounds(0, 0, levelWidth << 4, levelHeight << 4);
		setScreenState((byte) 0, 0);
		for (int i = 0; i < Actor.actorCount; i++) {
			Actor.actors[i].reset();
		}

		TileMap.reset();
		resetLevelState();
		Actor.setViewport(cameraX, cameraY);
		// Two updates run before the first frame is drawn, so the first picture already shows
		// positions after two ticks.
		updateGameState();
		updateGameState();
	}

	public static void updateProgress() {
		// Example at difficulty 1: 14 per call, so 8 calls reach 112, which is capped at 100, and
		// that first arrival records a strike.
		progressActive = true;
		if (progressValue < 100) {
			progressValue += progressStep;
			if (progressValue > 100) {
				progressValue = 100;
			}
		}
		if (!progressDone && progressValue >= 100) {
			progressDone = true;
			recordStat(3);
		}
	}

	public static void finishProgress() {
		// Fills the meter; a strike is recorded only if the meter was not already full.
		if (!progressDone) {
			progressDone = true;
			recordStat(3);
		}
		progressValue = 100;
	}

	/**
	 * States 10, 11, 12, 14 and 15 are message states: param is the text id, shown from line 1
	 * with the typewriter limit reset.
	 */
	public static void setScreenState(byte state, int param) {
		// Entering normal play clears hudTimers[4].
		if (state == 0) {
			hudTimers[4] = 0;
		}
		if (state == 12 || state == 10 || state == 11 || state == 14 || state == 15) {
			messageId = param;
			messageFirstLine = 1;
			messagePageLines = 1;
			visibleChars = 1000;
			// hudTimers[9] receives the state so drawHud draws the message box, and any banner in
			// hudTimers[5] is stopped.
			setCounter(9, state);
			setCounter(5, 0);
			if (state == 15) {
				// The failure message stamps lastTickMs.
				lastTickMs = System.currentTimeMillis();
			}
		} else if (state == 3) {
			// The hint typewriter restarts from no characters, with any banner stopped.
			visibleChars = 0;
			setCounter(5, 0);
		} else if (state == 9) {
			// Level end drops any running script and starts track 13.
			currentScript = -1;
			playMusic(13);
		}
		screenState = state;
		screenParam = param;
		screenTicks = 0;
	}

	private static void updateGameState() {
		// The 0xc0000 keys (code 22) open the pause list, except while a script is skippable or
		// fast-forwarding, or on the failure message where they mean retry.
		if (isKeyJustPressed(0xc0000) && !fastForward && !waitingForInput
				&& screenState != 15) {
			selectedIndex = 0;
			setScreen(7);
			return;
		}
		// Cleared here so updateProgress can show whether the meter was fed during this update.
		progressActive = false;
		screenTicks++;
		switch (screenState) {
		case 1:
			return;

		case 3:
			// Hint typewriter: the letterbox is requested every update and 3 more characters show.
			// hudTimers[12] holds a first hint and [13] a second; code 20, code 21 or digit 5
			// (0x30010) clears the first, and the second then waits for the same keys, after which
			// state 0 resumes.
			setCounter(1, 40);
			visibleChars += 3;
			if (hudTimers[12] > 0) {
				if (isKeyJustPressed(0x30010)) {
					visibleChars = 0;
					hudTimers[12] = 0;
					hudTimers[16] = 0;
					hudTimers[14] = 0;
					hudTimers[21] = 0;
					checkSpecialState();
					clearKeyState();
					if (hudTimers[13] <= 0) {
						break;
					}
				}
			} else if (hudTimers[13] > 0) {
				if (isKeyJustPressed(0x30010)) {
					hudTimers[13] = 0;
					hudTimers[1] = 0;
					setScreenState((byte) 0, 0);
					clearKeyState();
					return;
				}
			} else {
				setScreenState((byte) 0, 0);
				return;
			}
			break;

		case 4:
			return;

		case 5:
			return;

		case 7:
			// Ends after 85 updates, about 7 seconds, or on code 20 or digit 5.
			if (isKeyJustPressed(0x10010) || screenTicks > 85) {
				setScreenState((byte) 0, 0);
				return;
			}
			break;

		case 9:
			// The first update starts the closing curtain; once drawHud marks it finished (-1),
			// the level is unloaded, scored and saved, and the results screen opens.
			if (screenTicks == 1) {
				setCounter(25, 1);
				break;
			}
			if (hudTimers[25] < 0) {
				clearScreen(0, false);
				drawSoftKeys(33, 33);
				unloadLevel();
				recordStat(6);
				setScreen(8);
				int total = 0;
				for (int j = 0; j < 6; j++) {
					total += scoreValues[j];
				}

				loadSave();
				// The new total replaces the stored best only when higher.
				int best = getScore(levelIndex, difficulty);
				if (total > best) {
					best = total;
				}
				// Example: mission 2 at difficulty 1 uses bytes (2 + 7) * 3 + 5 = 32 to 34, most
				// significant first.
				int offset = (levelIndex + 7 * difficulty) * 3 + 5;
				saveData[offset] = (byte) ((best & 0xff0000) >> 16);
				saveData[offset + 1] = (byte) ((best & 0xff00) >> 8);
				saveData[offset + 2] = (byte) (best & 0xff);
				// Finishing mission n unlocks n + 2 entries, capped at 7, of which the mission
				// list shows at most 6.
				if (levelIndex + 2 > saveData[1]) {
					saveData[1] = (byte) (levelIndex + 2);
				}
				if (saveData[1] > 7) {
					saveData[1] = 7;
				}
				// Clearing the last mission unlocks the next difficulty row and sets this
				// difficulty's completion bit.
				if (levelIndex == s_missionItems.length - 1) {
					if (difficulty + 2 > saveData[3]) {
						saveData[3] = (byte) (difficulty + 2);
						if (saveData[3] > 4) {
							saveData[3] = 4;
						}
					}
					saveData[4] |= (byte) (1 << difficulty);
				}
				saveRecord();
				break;
			}
			break;

		case 10:
		case 11:
		case 12:
		case 14:
		case 15:
			// The message box is requested again every update and all characters show.
			setCounter(9, screenState);
			visibleChars = 1000;
			if (screenState == 15) {
				// Failure message: the retry keys work only while retries remain, and 0x20000
				// returns to the menu with the mission entry selected.
				if (retryLimits[difficulty] - retryCount > 0
						&& isKeyJustPressed(0xc0000)) {
					setScreen(9);
				}
				if (isKeyJustPressed(0x20000)) {
					setScreen(3);
					findIndexOf(s_mainMenuItems, 1025);
					return;
				}
				break;
			}
			// Other messages move on when confirmed or while fast-forwarding.
			if (!fastForward && !isKeyJustPressed(0x30010)) {
				break;
			}
			if (messageFirstLine + messagePageLines > (lineCount - 1 >> 1)) {
				setScreenState((byte) 0, 0);
				clearKeyState();
				return;
			}
			messageFirstLine += messagePageLines;
			return;

		case 13:
			// Animation screenParam shows through hudTimers[17] for up to 40 updates; on
			// difficulty 0 or 1 state 18 then shows its follow-up card through hudTimers[23] for
			// another 40.
			animCounter++;
			setCounter(17, screenParam);
			if (isKeyJustPressed(0xd0010) || animCounter >= 40) {
				if (difficulty >= 2) {
					setScreenState((byte) 0, 0);
				} else {
					setScreenState((byte) 18, screenParam);
				}
				setCounter(17, 0);
				animCounter = 0;
				clearKeyState();
				return;
			}
			break;

		case 18:
			animCounter++;
			setCounter(23, screenParam);
			if (isKeyJustPressed(0xd0010) || animCounter >= 40) {
				setScreenState((byte) 0, 0);
				setCounter(23, 0);
				animCounter = 0;
				clearKeyState();
				return;
			}
			break;

		default:
			// Normal play; the loops read the list size on every pass, so actors added during an
			// update are processed in the same frame.
			for (int i = 0; i < Actor.actorList.size(); i++) {
				Actor actor = (Actor) Actor.actorList.elementAt(i);
				actor.update();
			}

			for (int j = 0; j < Actor.actorList.size(); j++) {
				// Second pass ticks every listed actor not in state 1; the player ticks last.
				Actor actor = (Actor) Actor.actorList.elementAt(j);
				if (actor.state != 1) {
					actor.tick();
				}
			}

			Actor.player.tick();
			pendingHits = 0;
			if (currentScript >= 0) {
				if (screenState == 17) {
					// State 17 holds the script until a key in the mask stored in screenParam is
					// pressed.
					if (isKeyJustPressed(screenParam)) {
						setScreenState((byte) 0, 0);
						scriptTicks++;
					}
				} else {
					cameraMoved = true;
					scriptTicks++;
					short script[][] = levelScripts[currentScript];
					Actor firstActor = Actor.actors[script[0][0]];
					// Script end: each actor loses its script index and flag 0x40000000 and gets
					// trigger 33, the camera goes back to the player, and the first actor is
					// activated with fastForward kept as it was.
					if (scriptEnded) {
						waitingForInput = false;
						backBufferDirty = true;
						setCameraTarget(Actor.player, 0, false);
						currentScript = -1;
						for (int i = 0; i < script.length; i++) {
							Actor scriptActor = Actor.actors[script[i][0]];
							scriptActor.activeIndex = -1;
							scriptActor.flags &= 0xbfffffff;
							scriptActor.trigger(33, 0, 0, 0);
						}

						boolean keepFastForward = fastForward;
						firstActor.activate(true);
						fastForward = keepFastForward;
						Actor.setViewport(cameraX, cameraY);
						// When the first actor has flag 0x20, input is discarded for two frames.
						if ((firstActor.flags & 0x20) != 0) {
							inputLockFrames = 2;
							clearKeyState();
						}
						// Runs a normal update at once, so the frame that ends the script also
						// plays.
						updateGameState();
					} else if ((firstActor.flags & 0x20) != 0) {
						// While a script with such an actor runs, the letterbox is held.
						setCounter(1, 40);
					}
				}
				// During scripts the camera follows only when its target is the player.
				if (cameraTarget == Actor.player) {
					updateCamera();
				}
			} else {
				hudIcon = 0;
				updateCamera();
			}
			if ((cameraDirty || cameraMoved) && !fastForward) {
				cameraDirty = false;
				cameraMoved = false;
				Actor.setViewport(cameraX, cameraY);
			}
			if (progressDone) {
				// Full meter: icon 9 alternates each frame and the value drains by one per update
				// until it reaches 0.
				drawHudIcon(9, (int) frameCount % 2, 0);
				if (progressValue > 0) {
					progressValue--;
				}
				if (progressValue <= 0) {
					progressDone = false;
					progressValue++;
					drawHudIcon(100, 8, 0);
				}
			} else if (!progressActive && progressValue > 0) {
				// A meter not fed this update loses 10, floored at 0.
				progressValue -= 10;
				if (progressValue <= 0) {
					progressValue = 0;
					drawHudIcon(8, 0, 0);
					drawHudIcon(100, progressValue, 0);
				}
			}
			if (progressValue > 0) {
				drawHudIcon(100, progressValue, 0);
			}
			break;
		}
	}

	private static void openSubMenu(int submenu) {
		// The confirmation list opens with its second item (91) preselected.
		currentItems = s_confirmItems;
		m_lastChoice = submenu;
		selectedIndex = 1;
		redrawRequested = true;
	}

	private static boolean arraysEqual(int first[], int second[]) {
		// Compares first.length elements, so second must be at least that long.
		for (int i = 0; i < first.length; i++) {
			if (first[i] != second[i]) {
				return false;
			}
		}

		return true;
	}

	private static void drawCheatMessages(int x, int y) {
		for (int j = 0; j < 4; j++) {
			if ((cheatMode & (1 << j)) != 0) {
				drawTextString(screenGraphics, cheatMessages[j], x, y, 20, 0,
						0);
				y += 8;
			}
		}

	}

	private static int getVisibleItemCount() {
		// On the score screen four rows show. Missions list saveData[1] rows, 7 shown as 6, and
		// difficulty rows saveData[3], at least 2; cheat value 1 lists everything (six missions).
		// E.g. saveData[1] = 3 lists three missions.
		if (currentItems == s_mainMenuItems && subScreen == 1028) {
			return 4;
		}
		int count = currentItems.length;
		if (currentItems == s_missionItems) {
			count = saveData[1];
			if (count == 7) {
				count = 6;
			}
		} else {
			if (currentItems == s_saveSlotItems) {
				count = saveData[3];
				if (count < 2) {
					count = 2;
				}
			}
		}
		if ((cheatMode & 1) != 0) {
			count = currentItems.length;
			if (currentItems == s_missionItems) {
				count = 6;
			}
		}
		if (count > currentItems.length) {
			count = currentItems.length;
		}
		return count;
	}

	private static void returnToMainMenuSelection() {
		// Reselects the main menu item that led to the current list.
		if (currentItems == s_saveSlotItems) {
			findIndexOf(s_mainMenuItems, 1024);
		} else if (currentItems == s_missionItems) {
			findIndexOf(s_mainMenuItems, 1025);
		} else if (currentItems == s_confirmItems) {
			findIndexOf(s_mainMenuItems, m_lastChoice);
		} else if (currentItems == s_mainMenuItems && subScreen == 1028) {
			findIndexOf(s_mainMenuItems, 1028);
		}
	}

	private static void findIndexOf(int items[], int id) {
		// Leaves selectedIndex unchanged when the id is absent.
		for (int j = 0; j < items.length; j++) {
			if (id == items[j]) {
				selectedIndex = j;
				return;
			}
		}

	}

	private static void handleInput() {
		if (hasAnyKeyJustPressed()) {
			// Each new press shifts the history; a matching code toggles its bit, and only the
			// first match counts.
			for (int i = recentPresses.length - 1; i > 0; i--) {
				recentPresses[i] = recentPresses[i - 1];
			}

			recentPresses[0] = justPressedKeys;
			for (int code = 0; code < 4; code++) {
				if (arraysEqual(recentPresses, cheatCodes[code])) {
					cheatMode ^= 1 << code;
					if (code != 0) {
						cheatMode |= 0x80;
					}
					break;
				}
			}

		}
		// 0x1008 (code 2 or digit 4) and 0x4002 (code 1 or digit 2) step back; 0x2020 (code 5 or
		// digit 6) and 0x8080 (code 6 or digit 8) step forward. On panels, and on the menu's
		// confirmation list, they only page the help text.
		if (isKeyJustPressed(0x1008)) {
			if ((subScreen != 0 && subScreen != 1028)
					|| (currentItems == s_confirmItems && screenId == 3)) {
				if (subScreen == 93) {
					listY = 0;
					scrollPage--;
					if (scrollPage == -1) {
						scrollPage = 0;
					}
				}
			} else {
				int visibleCount = getVisibleItemCount();
				if (currentItems == s_linkItems) {
					linkIndex--;
					if (linkIndex < 0) {
						linkIndex = visibleCount - 1;
					}
				} else {
					// With nothing unlocked, stepping back from the music item at index 2 skips
					// the mission entry at index 1 and lands on 0.
					if (subScreen == 0
							&& (currentItems[selectedIndex] == 19 || currentItems[selectedIndex] == 20)
							&& saveData[1] == 0 && (cheatMode & 1) == 0) {
						selectedIndex -= 2;
					} else {
						selectedIndex--;
						// On the score screen this key also cycles the listed difficulty, wrapping
						// below 0 to the last row, and returns the rows to the top.
						m_submenuIndex--;
						scrollOffset = 0;
					}
					if (selectedIndex < 0) {
						selectedIndex = visibleCount - 1;
					}
					if (m_submenuIndex < 0) {
						m_submenuIndex = visibleCount - 1;
					}
				}
				playMusic(-1);
			}
		} else if (isKeyJustPressed(0x4002)) {
			if ((subScreen != 0 && subScreen != 1028)
					|| (currentItems == s_confirmItems && screenId == 3)) {
				if (subScreen == 93) {
					listY = 0;
					scrollPage--;
					if (scrollPage == -1) {
						scrollPage = 0;
					}
				}
			} else {
				int visibleCount = getVisibleItemCount();
				if (currentItems == s_linkItems) {
					linkIndex--;
					if (linkIndex < 0) {
						linkIndex = visibleCount - 1;
					}
				} else {
					if (subScreen == 0
							&& (currentItems[selectedIndex] == 19 || currentItems[selectedIndex] == 20)
							&& saveData[1] == 0 && (cheatMode & 1) == 0) {
						selectedIndex -= 2;
					} else {
						selectedIndex--;
						// This key scrolls the score rows up instead, stopping at 0.
						scrollOffset--;
					}
					if (selectedIndex < 0) {
						selectedIndex = visibleCount - 1;
					}
					if (scrollOffset == -1) {
						scrollOffset = 0;
					}
				}
				playMusic(-1);
			}
		} else if (isKeyJustPressed(0x2020)) {
			if ((subScreen != 0 && subScreen != 1028)
					|| (currentItems == s_confirmItems && screenId == 3)) {
				if (subScreen == 93) {
					listY = 1;
					scrollPage++;
					if (scrollPage == 3) {
						scrollPage = 2;
					}
				}
			} else {
				int visibleCount = getVisibleItemCount();
				if (currentItems == s_linkItems) {
					linkIndex++;
					linkIndex %= visibleCount;
				} else {
					// With nothing unlocked, stepping forward from new game (1024) skips the
					// mission entry.
					if (subScreen == 0 && currentItems[selectedIndex] == 1024
							&& saveData[1] == 0 && (cheatMode & 1) == 0) {
						selectedIndex += 2;
					} else {
						selectedIndex++;
						m_submenuIndex++;
						scrollOffset = 0;
					}
					// Wraps to 0 past the last visible row.
					selectedIndex %= visibleCount;
					m_submenuIndex %= visibleCount;
				}
				playMusic(-1);
			}
		} else if (isKeyJustPressed(0x8080)) {
			if ((subScreen != 0 && subScreen != 1028)
					|| (currentItems == s_confirmItems && screenId == 3)) {
				if (subScreen == 93) {
					listY = 1;
					scrollPage++;
					if (scrollPage == 3) {
						scrollPage = 2;
					}
				}
			} else {
				int visibleCount = getVisibleItemCount();
				if (currentItems == s_linkItems) {
					linkIndex++;
					linkIndex %= visibleCount;
				} else {
					if (subScreen == 0 && currentItems[selectedIndex] == 1024
							&& saveData[1] == 0 && (cheatMode & 1) == 0) {
						selectedIndex += 2;
					} else {
						selectedIndex++;
						scrollOffset++;
					}
					selectedIndex %= visibleCount;
					// Score rows scroll down to at most 2, which shows missions 2 to 5.
					if (scrollOffset == 3) {
						scrollOffset = 2;
					}
				}
				playMusic(-1);
			}
		} else if (subScreen == 0 && isKeyJustPressed(0xd0010)) {
			stopMusic();
			if (currentItems == s_linkItems) {
				switch (currentItems[linkIndex]) {
				case 1053:
				case 1054:
				case 1055:
				case 1056:
					if (m_storeUrls[linkIndex] != null
							&& !m_storeUrls[linkIndex].equals("")) {
						// The next paint opens this link.
						pendingUrl = m_storeUrls[linkIndex];
					}
					break;
				}

				if (pendingUrl != null) {
					playMusic(10);
					return;
				}
			} else {
				// On the menu screen, the new-game and quit confirmations accept only the 0xc0000
				// keys.
				if ((currentItems[selectedIndex] == 90 || currentItems[selectedIndex] == 91)
						&& (m_lastChoice == 21 || m_lastChoice == 1024)
						&& !isKeyJustPressed(0xc0000) && screenId == 3) {
					return;
				}
				// Every choice except switching the music off plays track 10.
				if (currentItems[selectedIndex] != 19) {
					playMusic(10);
				}
				switch (currentItems[selectedIndex]) {
				case 1024:
					// With no progress at all, new game skips its confirmation.
					if (saveData[1] == 0 && saveData[3] == 0) {
						currentItems = s_saveSlotItems;
					} else {
						openSubMenu(1024);
					}
					selectedIndex = 0;
					break;

				case 1025:
					difficulty = saveData[2];
					currentItems = s_missionItems;
					selectedIndex = 0;
					break;

				case 1026:
					listY = 182;
					subScreen = 1026;
					break;

				case 1028:
					subScreen = 1028;
					// The score screen starts at the current difficulty; the record is reread so
					// freshly saved scores appear.
					selectedIndex = difficulty;
					m_submenuIndex = difficulty;
					scrollOffset = 0;
					loadSave();
					break;

				case 93:
					listY = 0;
					subScreen = 93;
					scrollPage = 0;
					break;

				case 1058:
					new UrlOpener();
					break;

				case 19:
					// The music toggle rewrites its own item id, which flips its label.
					currentItems[selectedIndex] = 20;
					redrawRequested = true;
					musicEnabled = false;
					break;

				case 20:
					currentItems[selectedIndex] = 19;
					redrawRequested = true;
					musicEnabled = true;
					playMusic(10);
					break;

				case 18:
					if (currentItems == s_settingsItems) {
						findIndexOf(s_mainMenuItems, 1058);
						setScreen(3);
					} else {
						openSubMenu(18);
					}
					break;

				case 21:
					openSubMenu(21);
					break;

				case 24:
					openSubMenu(24);
					break;

				case 90:
					// 90 carries out the action recorded in m_lastChoice.
					if (m_lastChoice == 21) {
						setScreen(1003);
						break;
					}
					if (m_lastChoice == 18) {
						setScreen(3);
						findIndexOf(s_mainMenuItems, 1025);
						break;
					}
					// A confirmed new game wipes mission progress and saves before showing the
					// difficulty list.
					if (m_lastChoice == 1024) {
						currentItems = s_saveSlotItems;
						selectedIndex = 0;
						saveData[1] = 0;
						saveRecord();
						break;
					}
					if (m_lastChoice != 24) {
						break;
					}
					// A restart with no retries left reloads the level through the loading screen
					// instead.
					if (retryLimits[difficulty] - retryCount <= 0) {
						selectedIndex = levelIndex;
						setScreen(5);
						break;
					}
					setScreen(9);
					break;

				case 23:
					// 23 resumes play (or opens the links from settings); on resume one update
					// runs at once with keys cleared.
					if (currentItems == s_settingsItems) {
						currentItems = s_linkItems;
					} else {
						setScreen(4);
					}
					if (screenId == 4) {
						clearKeyState();
						updateGameState();
					}
					// Cheat value 4 ends the level at once and is then used up.
					if ((cheatMode & 4) != 0) {
						setScreenState((byte) 9, 0);
						cheatMode &= -5;
					}
					break;

				case 91:
					if (screenId == 3) {
						if (m_lastChoice == 21) {
							setScreen(1003);
						} else {
							setScreen(3);
							findIndexOf(s_mainMenuItems, 1024);
						}
						break;
					}
					currentItems = s_pauseItems;
					findIndexOf(s_pauseItems, m_lastChoice);
					redrawRequested = true;
					break;

				case 1031:
				case 1032:
				case 1033:
				case 1034:
					// The row becomes the difficulty; progress resets to one mission and mission 0
					// loads.
					difficulty = selectedIndex;
					saveData[2] = (byte) selectedIndex;
					saveData[1] = 1;
					saveRecord();
					selectedIndex = 0;
					setScreen(5);
					break;

				case 1040:
				case 1041:
				case 1042:
				case 1043:
				case 1044:
				case 1045:
				case 1046:
					// Screen 5 loads the level for selectedIndex.
					setScreen(5);
					break;
				}
			}
		} else if (isKeyJustPressed(0x20000)) {
			// 0x20000 goes back: in the pause it leaves help, returns from a confirmation or
			// resumes; on the menu it swaps the link and settings lists or returns to the main
			// list.
			if (screenId != 3) {
				if (subScreen == 93) {
					subScreen = 0;
					redrawRequested = true;
				} else if (currentItems == s_confirmItems) {
					currentItems = s_pauseItems;
					findIndexOf(s_pauseItems, m_lastChoice);
					redrawRequested = true;
				} else {
					setScreen(4);
				}
			} else {
				playMusic(-1);
				if (currentItems == s_linkItems) {
					currentItems = s_settingsItems;
					selectedIndex = 0;
					return;
				}
				if (currentItems == s_settingsItems) {
					currentItems = s_linkItems;
					return;
				}
				// Leaving the ending credits restarts the menu music.
				if (subScreen == 88) {
					selectedIndex = 0;
					stopMusic();
					playMusic(14);
				}
				if (currentItems != s_mainMenuItems || subScreen != 0) {
					returnToMainMenuSelection();
					setScreen(3);
				}
			}
		}
	}

	public static void setScreen(int screen) {
		// Entering the menu from another screen frees the level and reloads the menu strings and
		// sounds.
		if (screenId != screen && screen == 3) {
			unloadLevel();
			loadStrings(1);
			loadGameData();
		}
		if (screen == 7) {
			// Pause: the music stops, the pause list's music label follows the setting, and the
			// pause start is noted.
			stopMusic();
			if (musicEnabled) {
				s_pauseItems[3] = 19;
			} else {
				s_pauseItems[3] = 20;
			}
			currentItems = s_pauseItems;
			selectedIndex = 0;
			redrawRequested = true;
			lastTickMs = System.currentTimeMillis();
		} else if (screen == 4) {
			if (screenId == 7) {
				// Resuming moves the recorded start later by the pause length, e.g. a 30-second
				// pause adds 30, so the level clock skips it.
				lastTickMs = System.currentTimeMillis() - lastTickMs;
				statValues[5] += (int) (lastTickMs / 1000L);
			}
		} else if (screen == 3) {
			// After results with a further mission, the mission list opens on it.
			if (screenId == 8 && levelIndex + 1 < s_missionItems.length) {
				currentItems = s_missionItems;
				selectedIndex = levelIndex + 1;
			} else {
				if (musicEnabled) {
					s_mainMenuItems[2] = 19;
				} else {
					s_mainMenuItems[2] = 20;
				}
				currentItems = s_mainMenuItems;
				playMusic(14);
			}
			loadSave();
		} else if (screen == 6) {
			playMusic(12);
			lastTickMs = System.currentTimeMillis();
		} else if (screen == 5) {
			// Loading lays out the mission briefing (text 57 + row) and centres it on y 102; e.g.
			// 3 lines give lineCount 7, so listY = 102 - 10 * 3 / 2 = 87.
			layoutText(57 + selectedIndex, 156, 0);
			listY = 102 - s_lineSpacing[0] * (lineCount / 2) / 2;
		}
		screenId = screen;
		screenTimer = 0;
		subScreen = 0;
	}

	public final void paint(Graphics g) {
		// A pending link is opened here and nothing else happens in this frame.
		if (pendingUrl != null) {
			try {
				String url = pendingUrl;
				pendingUrl = null;
				GloftSCDA.instance.platformRequest(url);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return;
		}
		screenGraphics = g;
		// Any exception abandons the rest of the frame, including the screenTimer increment.
		try {
			if (inputLockFrames > 0) {
				clearKeyState();
				inputLockFrames--;
			}
			// Key edges are latched once per frame, before any screen reads them.
			updateKeys();
			switch (screenId) {
			case 0:
				clearScreen(-1, false);
				splashScreen.render(g, 40);
				// Splash for 45 frames, after which the splash and prompt images are released.
				if (screenTimer > 45) {
					dialogImage = null;
					splashScreen = null;
					System.gc();
					setScreen(1);
				}
				break;

			case 1:
				clearScreen(0xff000000, false);
				// Applies the sound answer, then opens the menu on new game, or on the mission
				// entry when progress exists.
				if (soundEnabled) {
					musicEnabled = true;
					playMusic(14);
				} else {
					musicEnabled = false;
				}
				// screenId is set to 3 first so setScreen(3) does not unload and reload.
				screenId = 3;
				setScreen(3);
				if (saveData[1] == 0 && (cheatMode & 1) == 0) {
					selectedIndex = 0;
				} else {
					selectedIndex = 1;
				}
				clearKeyState();
				break;

			case 2:
				clearScreen(0xff000000, false);
				// Prompt visible on 5 of every 10 frames; any key opens the menu.
				if (frameCount % 10L < 5L) {
					drawTextId(screenGraphics, 1048, 88, 179, 17, 0, 0);
				}
				if (hasAnyKeyJustPressed()) {
					screenId = 3;
					setScreen(3);
					if (saveData[1] == 0 && (cheatMode & 1) == 0) {
						selectedIndex = 0;
					} else {
						selectedIndex = 1;
					}
				}
				break;

			case 3:
				drawMenu();
				handleInput();
				break;

			case 4:
				// The frame is drawn before the update, so each picture shows the state before
				// this update.
				drawLevelView();
				updateGameState();
				// Skip: updates run inside this frame until the script ends, the failure message
				// shows, or a state-17 key wait begins; the viewport is then refreshed once.
				if (currentScript >= 0 && waitingForInput && isKeyJustPressed(0xc0000)) {
					fastForward = true;
					while (currentScript >= 0 && screenState != 15) {
						updateGameState();
						if (screenState == 17) {
							break;
						}
					}
					Actor.setViewport(cameraX, cameraY);
					fastForward = false;
					waitingForInput = false;
				}
				break;

			case 5: {
				clearScreen(0xff000000, false);
				screenGraphics.setColor(64, 64, 64);
				screenGraphics.drawLine(0, 12, 176, 12);
				screenGraphics.drawLine(0, 37, 176, 37);
				screenGraphics.drawLine(0, 175, 176, 175);
				screenGraphics.drawLine(0, 181, 176, 181);
				screenGraphics.fillRect(0, 14, 176, 21);
				drawScanlines(14, 88, true);
				drawScanlines(35, 88, true);
				// The bottom bar grows with loadStep (176 * loadStep / 100), and each frame runs
				// one load step.
				drawScanlines(178, (loadStep * 176) / 100, true);
				screenGraphics.drawRoundRect(8, 44, 160, 120, 6, 6);
				drawTextId(screenGraphics, 52, 88, 16, 1, 0, 0);
				drawTextString(screenGraphics,
						"" + Math.min(loadStep, 100) + "%", 88, 185, 1, 0, 0);
				Sprite.fillArea(screenGraphics, 0, 0, 176, 204);
				drawWrappedText(screenGraphics, 57 + selectedIndex, 88, listY, 156, 1, 1000, 1000, 0, 0, 1, 1);
				// Past 100 the level starts, its clock starts through recordStat(5), and the
				// opening curtain begins.
				if (loadStep > 100) {
					loadStep = 0;
					initLevel();
					setScreen(4);
					clearScreen(0xff000000, false);
					recordStat(5);
					setCounter(25, 2);
					break;
				}
				System.out.println("s_currentSelectItem int loadlevel==" + selectedIndex);
				// Rows 4 and 5 load levels 5 and 6.
				if (selectedIndex == 4 | selectedIndex == 5) {
					loadLevelStep(selectedIndex + 1);
				} else {
					loadLevelStep(selectedIndex);
				}
				break;
			}

			case 6: {
				clearScreen(0, false);
				// Failure screen: first the closing curtain over the level view, then animation 26
				// from frame 12 on, held on its last frame, where the remaining retries and the
				// choices are offered.
				if (screenTimer == 1) {
					setCounter(25, 1);
					drawLevelView();
					break;
				}
				if (hudTimers[25] > 0) {
					drawLevelView();
					break;
				}
				Sprite sprite = Sprite.sprites[18];
				int lastFrame = sprite.getFrameCount(26) - 1;
				int frame = Math.min(screenTimer - 12, lastFrame);
				sprite.draw(screenGraphics, 88, 102, 26, frame, false);
				if (frame == lastFrame) {
					if (difficulty > 0) {
						int textEnd = drawTextId(screenGraphics, 97, 85, 135, 3, 0, 0);
						drawTextString(screenGraphics,
								" " + (retryLimits[difficulty] - retryCount), textEnd, 135, 2, 0, 0);
					}
					if (retryLimits[difficulty] - retryCount <= 0) {
						drawSoftKeys(18, 33);
					} else {
						drawSoftKeys(18, 24);
						if (isKeyJustPressed(0xc0000)) {
							setScreen(9);
						}
					}
					if (isKeyJustPressed(0x20000)) {
						setScreen(3);
						findIndexOf(s_mainMenuItems, 1025);
					}
				}
				break;
			}

			case 7:
				// The background is drawn once per redraw request; the list or help page is drawn
				// every frame.
				if (redrawRequested) {
					drawLevelView();
					Sprite.fillArea(screenGraphics, 0, 0, 176, 204);
					screenGraphics.setColor(0xff000000);
					screenGraphics.fillRect(0, 0, 176, 204);
					redrawRequested = false;
				}
				if (subScreen == 93) {
					drawScrollArrows();
					drawSoftKeys(89, 33);
				} else {
					drawItemMenu();
					drawSoftKeys(89, 86);
				}
				handleInput();
				break;

			case 8:
				drawStatsScreen(screenGraphics);
				// Any key turns the page; after page 1 the menu opens, the stats are cleared, and
				// after level 6 the ending credits scroll from y 185.
				if (hasAnyKeyJustPressed()) {
					statsPage++;
					if (statsPage == 2) {
						statsPage = 0;
						setScreen(3);
						if (levelIndex == 6) {
							subScreen = 88;
							listY = 185;
						}
						for (int j = 0; j < statValues.length; j++) {
							statValues[j] = 0;
						}

					}
				}
				break;

			case 9:
				hudTimers[25] = 0;
				clearScreen(0, false);
				Sprite.sprites[18].draw(screenGraphics, 88, 102, 25, 0, false);
				// After 10 frames the retry is counted, the first three stats are restored from
				// the level-start copy, and the level is rebuilt.
				if (screenTimer > 9) {
					retryCount++;
					recordStat(4);
					System.arraycopy(statsBackup, 0, statValues, 0, 3);
					resetGame();
					resetGame();
				}
				stopMusic();
				break;

			case 10:
				clearScreen(0xff000000, false);
				// Sixty-frame sequence: text 1050 until frame 20, the four cycle lines until 50,
				// then texts 1051 and 1052, then screen 1.
				if (screenTimer < 50) {
					if (screenTimer < 20) {
						drawWrappedText(screenGraphics, 1050, 88, 20, 176, 1, 1000, 1000, 0, 0, 17, 1);
					} else {
						for (int line = 0; line < 4; line++) {
							drawTextRange(screenGraphics, 12345 + line, 0, 1000, 88, 55 + line * 20, 17, 0, 0);
						}

					}
					if (screenTimer == 7) {
						Dialog.texts[0] = null;
					}
				} else {
					drawWrappedText(screenGraphics, 1051, 88, 40, 176, 1, 1000, 1000, 0, 0, 17, 1);
					drawTextId(screenGraphics, 1052, 88, 140, 17, 0, 0);
					if (screenTimer == 31) {
						Actor.focusId = -1;
					}
				}
				if (screenTimer > 60) {
					setScreen(1);
				}
				break;

			case 1002:
				// For 20 frames only the top 150 rows are drawn and keys are ignored; then 0x20000
				// turns sound on and 0xc0000 turns it off.
				if (screenTimer < 20) {
					g.setClip(0, 0, 176, 150);
				} else {
					g.setClip(0, 0, 176, 204);
					if (isKeyJustPressed(0x20000)) {
						soundEnabled = true;
						setScreen(0);
					} else if (isKeyJustPressed(0xc0000)) {
						soundEnabled = false;
						setScreen(0);
					}
				}
				if (dialogImage == null) {
					dialogImage = Image.createImage("/newAskSound.png");
				}
				g.drawImage(dialogImage, 0, 0, 0);
				break;

			case 1003:
				if (dialogImage == null) {
					dialogImage = Image.createImage("/exit.png");
				}
				g.drawImage(dialogImage, 0, 0, 0);
				// 0x20000 opens UrlOpener and 0xc0000 ends the game loop.
				if (isKeyJustPressed(0x20000)) {
					new UrlOpener();
				} else if (isKeyJustPressed(0xc0000)) {
					exitGame();
				}
				break;
			}
			screenTimer++;
		} catch (Exception localException) {
			return;
		}
	}

	private static void drawLevelView() {
		try {
			// Tiles, then actors, then HUD; a failure anywhere skips the rest of the view
			// silently.
			drawTileMap(cameraX, cameraY);
			Actor.drawAll(screenGraphics, cameraX, cameraY);
			drawHud();
		} catch (Exception localException) {
		}

	}

	public static void setCounter(int index, int value) {
		hudTimers[index] = value;
	}

	public static void addEffect(int type, int spriteOrColor, int animOrX, int stepOrY, int x, int y) {
		// When all maxEffects rows are in use, the effect is dropped.
		if (effectCount < maxEffects) {
			effects[effectCount][0] = type;
			effects[effectCount][1] = spriteOrColor;
			effects[effectCount][2] = animOrX;
			effects[effectCount][3] = stepOrY;
			effects[effectCount][4] = x;
			effects[effectCount][5] = y;
			effectCount++;
		}
	}

	// Moves the last effect into the freed slot; returns the index to continue from
	private static int removeEffect(int index) {
		effectCount--;
		// Example: with five effects, removing index 1 copies row 4 into row 1 and returns 0, so
		// the caller's i++ visits row 1 again.
		if (index < effectCount) {
			System.arraycopy(effects[effectCount], 0, effects[index], 0, effects[effectCount].length);
			index--;
		}
		return index;
	}

	public static void showProgressBar(int x, int y, int percent, int extra) {
		hudTimers[6] = 1;
		// Converted with the current camera, so the bar stays where the camera was at the call;
		// drawHud shows it for one unpaused frame.
		progressBar[0] = x - cameraX;
		progressBar[1] = y - cameraY;
		progressBar[2] = percent;
		progressBar[3] = extra;
	}

	public static void drawProgressBar(Graphics graphics, int x, int y, int w, int filled) {
		Sprite.fillArea(graphics, 0, 0, 176, 204);
		// The colour runs from red to green with the fill, e.g. 20 of 40 gives (128, 127, 0).
		int shade = 255 * filled / w;
		graphics.setColor(255 - shade, shade, 0);
		graphics.fillRect(x, y, filled, 6);
		graphics.setColor(0xff000000);
		graphics.drawRect(x, y, w, 6);
	}

	private static void drawHud() {
		boolean drawBottom = true;
		boolean showItems = true;
		boolean showSkipHint = true;
		boolean showTimer = true;
		// Blackout frames hide everything else and count down only outside the pause.
		if (hudTimers[0] > 0) {
			if (screenId != 7) {
				hudTimers[0]--;
			}
			clearScreen(0xff000000, false);
			return;
		}
		if (hudTimers[6] > 0) {
			drawProgressBar(screenGraphics, (progressBar[0] - 20) + 0, progressBar[1], 40, (40 * progressBar[2]) / 100);
			if (screenId != 7) {
				hudTimers[6] = 0;
			}
		}
		// A full meter flashes a red frame round the view every fifth frame.
		if (progressDone && screenId != 7 && frameCount % 5L == 0L) {
			screenGraphics.setColor(0xff0000);
			screenGraphics.drawRect(0, 0, 175, 175);
			screenGraphics.drawRect(1, 1, 173, 173);
		}
		if (effectCount > 0) {
			for (int i = 0; i < effectCount; i++) {
				switch (effects[i][0]) {
				case 1: {
					// A negative frame is a delay, counted up to 0 before the sprite is first
					// drawn; the effect is removed after its last frame.
					if (effects[i][3] < 0) {
						effects[i][3]++;
						break;
					}
					int j = effects[i][1];
					Sprite sprite = Sprite.sprites[j];
					int j1 = 0;
					// Sprite 5 in bonus levels and sprite 8 in map mode 6 are drawn with variant
					// 1.
					if (bonusMode && j == 5) {
						j1 = 1;
					} else if (TileMap.mapMode == 6 && j == 8) {
						j1 = 1;
					}
					sprite.drawFrame(screenGraphics, effects[i][4] - cameraX + 0, effects[i][5] - cameraY + 0, false, false,
							sprite.getFrameIndex(effects[i][2], effects[i][3]), j1, true);
					if (7 != screenId) {
						effects[i][3]++;
					}
					if (effects[i][3] >= sprite.getFrameCount(effects[i][2])) {
						effects[i][3] = 0;
						i = removeEffect(i);
					}
					break;
				}

				// Line and beam effects last one unpaused frame.
				case 2:
					screenGraphics.setColor(effects[i][1]);
					screenGraphics.drawLine(effects[i][2] - cameraX + 0,
							effects[i][3] - cameraY + 0, effects[i][4] - cameraX + 0, effects[i][5] - cameraY + 0);
					if (7 != screenId) {
						i = removeEffect(i);
					}
					break;

				case 3:
					screenGraphics.setColor(effects[i][1]);
					Actor.player.drawBeam(screenGraphics,
							effects[i][2] - cameraX + 0, effects[i][3] - cameraY + 0, effects[i][4] - cameraX + 0, effects[i][5] - cameraY + 0);
					if (7 != screenId) {
						i = removeEffect(i);
					}
					break;

				case 4:
					if (7 != screenId) {
						i = removeEffect(i);
					}
					break;
				}
			}

		}
		// Letterbox bars of height hudTimers[1] at top and bottom; the slot is reset after
		// drawing, so callers set it every frame.
		if (hudTimers[1] > 0) {
			showTimer = false;
			int k = hudTimers[1];
			Sprite.fillArea(screenGraphics, 0, 0, 176, 204);
			screenGraphics.setColor(0xff000000);
			screenGraphics.fillRect(0, 0, 176, k);
			screenGraphics.fillRect(0, (204 - k) + 1, 176, k);
			screenGraphics.setColor(0xff67819a);
			screenGraphics.drawLine(0, 0 + k - 1, 176, 0 + k - 1);
			int l2 = 204 - (k - 1);
			screenGraphics.drawLine(0, l2, 176, l2);
			hudTimers[1] = 0;
			drawBottom = false;
			if (screenState == 0 && currentScript == -1) {
				Sprite.sprites[18].draw(screenGraphics, 88, 176, 31, 0, false);
				drawSoftKeys(33, 98);
			} else if (hudTimers[9] <= 0) {
				drawSoftKeys(33, 25);
			}
		}
		// Message box, kind taken from hudTimers[9]: kind 10 puts the text box at the bottom
		// beside the portrait, others at the top, and kind 15 narrows the lower frame (inset 52
		// instead of 26).
		if (hudTimers[9] > 0) {
			int l = hudTimers[9];
			Sprite.fillArea(screenGraphics, 0, 0, 176, 204);
			Sprite sprite1 = Sprite.sprites[18];
			screenGraphics.setColor(0);
			int j3 = 0xff404040;
			screenGraphics.fillRect(0, 161, 176, 49);
			screenGraphics.setColor(j3);
			drawScanlines(162, 88, true);
			screenGraphics.drawLine(0, 193, 176, 193);
			int i3 = ((l == 15) ? 52 : 26);
			screenGraphics.drawRect(i3, 193, 174 - (i3 << 1), 8);
			drawScanlines(201, 88, true);
			screenGraphics.setColor(0);
			screenGraphics.drawLine(0, 201, i3, 201);
			screenGraphics.drawLine(176 - i3 - 2, 201, 176, 201);
			screenGraphics.fillRect(i3 + 1, 193, 173 - (i3 << 1), 4);
			screenGraphics.setColor(j3);
			screenGraphics.drawRect(4, 165, 26, 26);
			sprite1.draw(screenGraphics, 7, 167, 16, (l == 10) ? 1 : 0, true);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 176, 39);
			drawScanlines(0, 88, true);
			drawScanlines(39, 88, true);
			// Speaker portrait at the top right for kinds 14, 15 and 11 or the matching hudIcon.
			if (l == 14 || l == 15 || hudIcon == 14 || l == 11 || hudIcon == 11) {
				int i7 = 19;
				if (l != 11 && hudIcon != 11) {
					hudIcon = 14;
				} else {
					hudIcon = 11;
					i7 = 17;
				}
				if (hudTimers[26] > 0 || l == 15) {
					screenGraphics.setColor(j3);
					screenGraphics.drawRect(145, 6, 26, 26);
					sprite1.draw(screenGraphics, 148, 8, i7, 0, true);
				}
			}
			int k2;
			int j2;
			if (l == 10) {
				k2 = 41;
				j2 = 168;
				screenGraphics.setColor(0x242424);
				screenGraphics.fillRoundRect(35, 165, 136, 26, 5, 5);
				screenGraphics.setColor(0x545253);
				screenGraphics.drawRoundRect(35, 165, 136, 26, 5, 5);
			} else {
				k2 = 11;
				j2 = 9;
				screenGraphics.setColor(0x242424);
				screenGraphics.fillRoundRect(4, 6, 136, 26, 5, 5);
				screenGraphics.setColor(0x545253);
				screenGraphics.drawRoundRect(4, 6, 136, 26, 5, 5);
			}
			// Draws the current page under the typewriter limit.
			drawWrappedText(screenGraphics, messageId, k2 - 3, j2 + 1, 131, messageFirstLine, visibleChars, messagePageLines, 0, 5, 4, 1);
			hudTimers[9] = 0;
			drawBottom = false;
			showItems = false;
			if (l == 15) {
				if (retryLimits[difficulty] - retryCount > 0) {
					drawSoftKeys(18, 24);
				} else {
					drawSoftKeys(18, 33);
				}
			} else if (currentScript >= 0 && !waitingForInput) {
				drawSoftKeys(27, 98);
			} else {
				drawSoftKeys(27, 25);
			}
			showSkipHint = false;
		}
		if (drawBottom) {
			drawBottomHud(screenGraphics);
		}
		if (hudTimers[10] > 0) {
			switch (hudTimers[10]) {
			case 1:
				Sprite sprite2 = Sprite.sprites[23];
				sprite2.draw(screenGraphics, 88, 102, 8, screenTimer, false);
				break;
			}
			hudTimers[10] = 0;
		}
		// Item counter: slot 11 counts toward 5 with sprite 25, slot 20 toward 3 with sprite 21; a
		// value above 1 blinks while counting down.
		if (showItems && (hudTimers[11] > 0 || hudTimers[20] > 0)) {
			int j1 = -1;
			Sprite itemSprite = null;
			int j4 = 0;
			int j5 = 0;
			if (hudTimers[11] > 0) {
				if (hudTimers[11] > 1) {
					j4 = hudTimers[11]--;
				}
				j1 = 5;
				itemSprite = Sprite.sprites[25];
				j5 = 5;
			} else if (hudTimers[20] > 0) {
				if (hudTimers[20] > 1) {
					j4 = hudTimers[20]--;
				}
				j1 = 11;
				itemSprite = Sprite.sprites[21];
				j5 = 3;
			}
			if (Actor.player.itemCount < j5 || j4 > 0) {
				itemSprite.draw(screenGraphics, 140, 149, j1, j4 % 2, true);
				String s = Actor.player.itemCount + "/" + j5;
				drawTextString(screenGraphics, s, 148, 140, 64, 0, 2);
			}
		}
		// Banner across the top; its height is 13 pixels per line plus 2, so 3 lines give 41.
		if (hudTimers[5] > 0) {
			layoutText(messageId, 176, 0);
			int l4 = ((lineCount - 1) / 2) * (s_lineSpacing[0] + 3) + 2 + 0;
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 176, l4);
			screenGraphics.setColor(-1);
			screenGraphics.drawLine(0, l4 + 6, 176, l4 + 6);
			drawWrappedText(screenGraphics, messageId, 88, 3, 176, 1, 1000, 1000, 0, 0, 1, 1);
			hudTimers[5]--;
			showItems = false;
		}
		// The skip keys dismiss both hints at once.
		if (isKeyJustPressed(0xc0000) && (hudTimers[12] > 0 || hudTimers[13] > 0)) {
			hudTimers[12] = 0;
			hudTimers[13] = 0;
			clearKeyState();
			checkSpecialState();
		} else if (hudTimers[12] > 0) {
			int i5 = 37;
			if (hudTimers[21] > 0) {
				i5 = 55;
			}
			if (hudTimers[16] == 0) {
				drawTextId(screenGraphics, i5, 88, 16, 3, 0, 0);
			}
			int k3 = hudTimers[12];
			// Item hint: the count still needed (5 or 3 minus items held) between texts 35 and 36,
			// or text 41 or 56 once none are missing.
			if (hudTimers[14] > 0 || hudTimers[21] > 0) {
				int k4 = 0;
				int k5 = 0;
				if (hudTimers[14] > 0) {
					k4 = 5 - Actor.player.itemCount;
					k5 = 41;
				} else if (hudTimers[21] > 0) {
					k4 = 3 - Actor.player.itemCount;
					k5 = 56;
				}
				if (k4 > 0) {
					String s1 = getString(35);
					String s2 = getString(36);
					String s3 = s1 + k4 + " " + s2;
					drawTextString(screenGraphics, s3, 3, 168, 64, 0, 0);
				} else {
					drawWrappedText(screenGraphics, k5, 3, 168, 176, 1, 1000, 4, 0, 0, 4, 1);
				}
			} else {
				drawWrappedText(screenGraphics, k3, 3, 168, 176, 1, visibleChars, 4, 0, 0, 4, 1);
			}
			drawSoftKeys(27, 25);
			showSkipHint = false;
		} else if (hudTimers[13] > 0) {
			drawTextId(screenGraphics, 38, 88, 16, 3, 0, 0);
			int j3 = hudTimers[13];
			drawWrappedText(screenGraphics, j3, 3, 168, 176, 1, visibleChars, 4, 0, 0, 4, 1);
			drawSoftKeys(27, 25);
			showSkipHint = false;
		}
		// Result card; animations 15 and 20 use titles 78 and 82, others 33.
		if (hudTimers[23] > 0) {
			Sprite sprite3 = Sprite.sprites[18];
			sprite3.draw(screenGraphics, 88, 88, 30, 0, true);
			int k = 33;
			if (screenParam == 15) {
				k = 78;
			} else if (screenParam == 20) {
				k = 82;
			}
			drawTextId(screenGraphics, k, 88, 67, 3, 0, 0);
		}
		if (hudTimers[17] > 0) {
			Sprite sprite4 = Sprite.sprites[18];
			if (animCounter < 20) {
				sprite4.draw(screenGraphics, 88, 88, screenParam, animCounter % 3, true);
			} else {
				sprite4.draw(screenGraphics, 88, 88, screenParam, 1, true);
			}
			int i1 = 33;
			if (screenParam == 15) {
				i1 = 64;
			} else if (screenParam == 20) {
				i1 = 65;
			}
			drawTextId(screenGraphics, i1, 88, 67, 3, 0, 0);
		}
		// Count from TileMap.slotValues[3][0]; the display switches itself off at 0.
		if (showItems && hudTimers[22] > 0 && hudTimers[17] == 0) {
			Sprite sprite5 = Sprite.sprites[26];
			int l5;
			if ((l5 = TileMap.slotValues[3][0]) > 0) {
				String s4 = "x" + l5;
				sprite5.draw(screenGraphics, 10, 23, 5, 0, true);
				drawTextString(screenGraphics, s4, 18, 14, 64, 0, 2);
			} else {
				hudTimers[22] = 0;
			}
		}
		if (showSkipHint && waitingForInput) {
			Sprite.sprites[18].draw(screenGraphics, 88, 176, 31, 0, false);
			drawSoftKeys(33, 25);
		}
		// Clock from hudTimers[19] seconds as m:ss, e.g. 125 shows 2:05; outside level 6 it must
		// be refreshed every frame.
		if (showItems && hudTimers[19] > 0 && showTimer && hudTimers[24] >= -1) {
			int k1 = hudTimers[19] / 60;
			int l3 = hudTimers[19] % 60;
			String s5 = "" + k1 + ":" + l3;
			if (l3 < 10) {
				s5 = "" + k1 + ":0" + l3;
			}
			drawTextString(screenGraphics, s5, 88, 7, 3, 3, 0);
			if (levelIndex != 6) {
				hudTimers[19] = 0;
			}
		}
		String s6 = "\u00d5\u00b2\u00c3\u00d7";
		if (showItems && hudTimers[24] > 0) {
			// Bar scaled to timeLimits[difficulty]: 105 of 210 on difficulty 0 fills 71 pixels.
			int i5 = hudTimers[24];
			drawTextString(screenGraphics, s6, 88, 130, 3, 3, 0);
			screenGraphics.setColor(0xff0000);
			screenGraphics.fillRect(18, 160, (i5 * 140) / timeLimits[difficulty] + 1, 7);
			screenGraphics.setColor(0);
			screenGraphics.drawRect(17, 159, 142, 8);
			screenGraphics.setColor(0xff8ba5be);
			screenGraphics.drawRect(16, 158, 144, 10);
			screenGraphics.drawRect(15, 157, 146, 12);
		}
		if (hudTimers[25] > 0) {
			// closing (1) or opening curtain transition
			int step;
			if (hudTimers[25] == 1) {
				step = flashStep;
			} else {
				step = 11 - flashStep;
			}
			// Bars grow 17 pixels per step and meet at step 6 (102 each); steps 6 to 10 then draw
			// a white line shrinking from full width to 36 pixels, and opening runs the steps
			// backwards from 11.
			int j2 = (102 * step) / 6;
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 176, j2);
			screenGraphics.fillRect(0, 204 - j2, 176, 204);
			if (step >= 6) {
				int k2 = (88 * (step - 6)) / 5;
				screenGraphics.setColor(0xffffff);
				screenGraphics.drawLine(k2, 102, 176 - k2, 102);
			}
			if (screenId != 7) {
				flashStep++;
			}
			// After 11 steps the slot reads -1, which the level-end and failure logic wait for.
			if (flashStep >= 11) {
				flashStep = 0;
				hudTimers[25] = -1;
			}
			// Keys are dropped on every curtain frame.
			clearKeyState();
		}
	}

	private static void drawScrollArrows() {
		clearScreen(0xff000000, false);
		screenGraphics.setColor(-1);
		drawTextId(screenGraphics, 93, 88, 6, 17, 0, 0);
		if (scrollPage == 0) {
			// Help pages 94 to 96, each centred by its line count, e.g. 4 lines start at 102 - 24
			// - 19 = 59; triangles mark pages above and below.
			screenGraphics.fillTriangle(88, 203, 91, 198, 85, 198);
			layoutText(94, 176, 0);
			int y = 102 - ((lineCount - 1) / 2) * (s_lineSpacing[0] + 2) / 2 - 19;
			drawWrappedText(screenGraphics, 94, 88, y, 176, 1, 1000, 1000, 0, 0, 17, 1);
		} else if (scrollPage == 1) {
			screenGraphics.fillTriangle(88, 25, 91, 30, 85, 30);
			screenGraphics.fillTriangle(88, 203, 91, 198, 85, 198);
			layoutText(95, 176, 0);
			int y = 102 - ((lineCount - 1) / 2) * (s_lineSpacing[0] + 2) / 2 - 19;
			drawWrappedText(screenGraphics, 95, 88, y, 176, 1, 1000, 1000, 0, 0, 17, 1);
		} else if (scrollPage == 2) {
			screenGraphics.fillTriangle(88, 25, 91, 30, 85, 30);
			layoutText(96, 176, 0);
			int y = 102 - ((lineCount - 1) / 2) * (s_lineSpacing[0] + 2) / 2 - 19;
			drawWrappedText(screenGraphics, 96, 88, y, 176, 1, 1000, 1000, 0, 0, 17, 1);
		}
	}

	private static void drawMenu() {
		Sprite.fillArea(screenGraphics, 0, 0, 176, 204);
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 176, 204);
		if (currentItems == s_mainMenuItems) {
			if (subScreen == 1026) {
				clearScreen(0xff000000, false);
				drawTextId(screenGraphics, 1026, 88, 6, 17, 0, 0);
				drawScrollList(1047, 30, 182, 4);
				drawSoftKeys(89, 33);
			} else if (subScreen == 93) {
				drawScrollArrows();
				drawSoftKeys(89, 33);
			} else if (subScreen == 88) {
				clearScreen(0xff000000, false);
				drawTextId(screenGraphics, 88, 88, 5, 17, 3, 0);
				drawScrollList(1047, 30, 192, 4);
				drawSoftKeys(89, 33);
			} else if (subScreen == 1028) {
				clearScreen(0xff000000, false);
				drawTextId(screenGraphics, 87, 88, 4, 17, 0, 0);
				drawNavArrows(screenGraphics, 88, 23);
				// Score screen: the difficulty title between arrows, then triangles showing
				// whether rows lie above or below.
				drawTextId(screenGraphics, 1031 + m_submenuIndex, 88, 23, 17, 0, 0);
				if (scrollOffset == 0) {
					screenGraphics.fillTriangle(88, 163, 91, 158, 85, 158);
				} else if (scrollOffset == 2) {
					screenGraphics.fillTriangle(88, 44, 91, 49, 85, 49);
				} else {
					screenGraphics.fillTriangle(88, 44, 91, 49, 85, 49);
					screenGraphics.fillTriangle(88, 163, 91, 158, 85, 158);
				}
				int y = 35;
				int total = 0;
				// Four mission rows from scrollOffset; rows 4 and 5 read the scores of levels 5
				// and 6, as loading does.
				for (int mission = scrollOffset; mission < 4 + scrollOffset; mission++) {
					int score;
					drawTextId(screenGraphics, s_missionItems[mission], 5, y + 22, 20, 0, 0);
					if (mission == 4 | mission == 5) {
						score = getScore(mission + 1, m_submenuIndex);
					} else {
						score = getScore(mission, m_submenuIndex);
					}
					System.out.println(mission + "  score_misson =  " + scrollOffset + "score =  " + score + "score_diff  " + m_submenuIndex);

					drawTextString(screenGraphics, "" + score, 171, y + 22, 24, 0, 0);
					y += 22;
				}

				// The total adds the stored scores of all seven level slots at this difficulty.
				for (int mission = 0; mission < s_missionItems.length; mission++) {
					total += getScore(mission, m_submenuIndex);
				}

				screenGraphics.setColor(0xffffff);
				screenGraphics.drawLine(5, y + 22 + 1, 171, y + 22 + 1);
				y += 22;
				drawTextId(screenGraphics, 49, 5, y + 5, 20, 0, 0);
				drawTextString(screenGraphics, "" + total, 171, y + 5, 24, 0, 0);
				drawSoftKeys(89, 33);
			} else {
				// The main menu shows one item at a time between arrows; item 1058 uses colour
				// code 6.
				screenGraphics.drawImage(splashImage, 22, 40, Graphics.TOP | Graphics.LEFT);
				drawNavArrows(screenGraphics, 88, 136);
				int color = 0;
				if (currentItems[selectedIndex] == 1058) {
					color = 6;
				}
				drawTextId(screenGraphics, currentItems[selectedIndex], 88, 136, 17, 0, color);
				drawTextId(screenGraphics, 1060, 88, 161, 17, 0, 0);
				drawSoftKeys(33, 86);
			}
		} else {
			if (currentItems == s_confirmItems) {
				clearScreen(0xff000000, false);
			}
			if (currentItems == s_confirmItems) {
				// Text 1061 for the new-game confirmation, 92 otherwise.
				drawWrappedText(screenGraphics, m_lastChoice != 1024 ? 92 : 1061, 88, 72, 176, 1, 1000, 1000, 0, 0, 33, 1);
			} else {
				int titleId = 33;
				if (currentItems == s_saveSlotItems) {
					titleId = 1029;
				} else if (currentItems == s_missionItems) {
					titleId = 1030;
				}
				drawTextId(screenGraphics, titleId, 88, 3, 17, 0, 0);
				int y = 46;
				int count = getVisibleItemCount();
				for (int item = 0; item < count; item++) {
					int color = 0;
					if (item == selectedIndex) {
						color = 1;
					}
					if (currentItems == s_saveSlotItems) {
						int stateId;
						// A finished difficulty shows 1039, others their own label 1035 + row.
						if ((saveData[4] & (1 << item)) != 0) {
							stateId = 1039;
						} else {
							stateId = 1035 + item;
						}
						drawTextId(screenGraphics, currentItems[item], 53, y + 5, 17, 0, color);
						drawTextId(screenGraphics, stateId, 123, y + 5, 17, 0, color);
						y += 24;
					} else {
						if (currentItems == s_missionItems) {
							System.out.println(selectedIndex + "  " + item + "  CGame.s_currentItems[i] =  " + currentItems[item]);
						}
						// Row 6 is not listed, so selection 6 highlights row 5.
						if (item == 5 && selectedIndex == 6) {
							color = 1;
						}
						drawTextId(screenGraphics, currentItems[item], 88, y, 17, 0, color);
						y += 20;
					}
				}

			}
			drawSoftKeys(89, 86);
		}
		if (subScreen == 0) {
			drawCheatMessages(5, 5);
		}
	}

	private static void drawNavArrows(Graphics graphics, int x, int y) {
		graphics.setColor(0xb1b1b1);
		if (arrowToggle == 0) {
			graphics.drawString("<", x - 40, y, Graphics.TOP | Graphics.LEFT);
			graphics.drawString(">", x + 30, y, Graphics.TOP | Graphics.LEFT);
			arrowToggle++;
		} else {
			graphics.drawString("<", x - 45, y, Graphics.TOP | Graphics.LEFT);
			graphics.drawString(">", x + 35, y, Graphics.TOP | Graphics.LEFT);
			arrowToggle--;
		}
	}

	private static void drawScanlines(int pos, int center, boolean horizontal) {
		scanlineOffset += 3;
		if (scanlineOffset > 244) {
			scanlineOffset = -40;
		}
		// Grey 64 line, then a gradient from 208 down to 68 in steps of 4, which is 36 pixels on
		// each side of the centre.
		screenGraphics.setColor(64, 64, 64);
		if (horizontal) {
			screenGraphics.drawLine(0, pos, 176, pos);
			int offset = 0;
			for (int shade = 208; shade > 64; shade -= 4) {
				screenGraphics.setColor(shade, shade, shade);
				int left = center - offset;
				screenGraphics.drawLine(left, pos, left, pos);
				int right = center + offset;
				screenGraphics.drawLine(right, pos, right, pos);
				offset++;
			}

		} else {
			screenGraphics.drawLine(pos, 0, pos, 204);
			int offset = 0;
			for (int shade = 208; shade > 64; shade -= 4) {
				screenGraphics.setColor(shade, shade, shade);
				int top = center - offset;
				screenGraphics.drawLine(pos, top, pos, top);
				int bottom = center + offset;
				screenGraphics.drawLine(pos, bottom, pos, bottom);
				offset++;
			}

		}
	}

	private static void drawItemMenu() {
		Sprite.fillArea(screenGraphics, 0, 0, 176, 176);
		drawTextId(screenGraphics, 22, 88, 20, 17, 1, 0);
		int top;
		// The pause list starts at y 46; a confirmation shows its prompt (99 for a restart with no
		// retries left) and puts the items from y 112.
		if (currentItems == s_pauseItems) {
			top = 46;
		} else {
			int textId;
			int textY;
			if (m_lastChoice == 24 && retryLimits[difficulty] - retryCount <= 0) {
				textId = 99;
				textY = 62;
			} else {
				textId = 92;
				textY = 72;
			}
			top = 112;
			drawWrappedText(screenGraphics, textId, 88, textY, 176, 1, 1000, 1000, 3, 0, 17, 1);
		}
		for (int item = 0; item < currentItems.length; item++) {
			int color = 0;
			if (item == selectedIndex) {
				color = 1;
			}
			drawTextId(screenGraphics, currentItems[item], 88, top + 20 * item, 17, 3, color);
		}

		if (subScreen == 0) {
			drawCheatMessages(5, 5);
		}
	}

	private static void clearScreen(int color, boolean viewOnly) {
		screenGraphics.setColor(color);
		// viewOnly clears just the 176 x 176 play view; otherwise 206 rows.
		if (viewOnly) {
			Sprite.fillArea(screenGraphics, 0, 0, 176, 176);
			screenGraphics.fillRect(0, 0, 176, 176);
		} else {
			Sprite.fillArea(screenGraphics, 0, 0, 176, 206);
			screenGraphics.fillRect(0, 0, 176, 206);
		}
	}

	private static void drawSoftKeys(int left, int right) {
		Sprite.fillArea(screenGraphics, 0, 0, 176, 204);
		// Label 27 on the left and 25 on the right are drawn as images; other ids as text, the
		// right one right-aligned.
		if (left == 27) {
			screenGraphics.drawImage(nextImage, 8, 197, Graphics.TOP | Graphics.LEFT);
		} else {
			drawTextId(screenGraphics, left, 2, 186, 20, 0, 0);
		}
		if (right == 25) {
			screenGraphics.drawImage(skipImage, 168, 197, Graphics.TOP | Graphics.RIGHT);
		} else {
			drawTextId(screenGraphics, right, 176, 186, 24, 0, 0);
		}
	}

	public final void hideNotify() {
		paused = true;
	}

	public final void showNotify() {
		// Input is locked for 3 frames; a level played past its first frame goes to the pause, an
		// open confirmation defaults to its second item, and the link or settings list returns to
		// settings row 0.
		paused = false;
		inputLockFrames = 3;
		clearKeyState();
		if (screenId == 4 && screenTimer > 1) {
			selectedIndex = 0;
			setScreen(7);
		} else if (screenId == 7) {
			if (subScreen != 93 && currentItems == s_confirmItems) {
				selectedIndex = 1;
			}
			redrawRequested = true;
		} else if (screenId == 3) {
			if (currentItems == s_linkItems) {
				currentItems = s_settingsItems;
				selectedIndex = 0;
			} else if (currentItems == s_settingsItems) {
				selectedIndex = 0;
			}
		}
		// A link chosen before the hide is dropped.
		pendingUrl = null;
	}

	private static void loadSounds(long mask) {
		try {
			// Releases the previous tracks and player first.
			releaseMidi();
			DataInputStream is = new DataInputStream("/sound".getClass().getResourceAsStream("/sound"));
			// Resource format: a track count byte, then per track a length and its bytes; track i
			// is kept when bit i of mask is set and skipped otherwise. Errors stop reading
			// silently and keep what was read.
			int count = is.readUnsignedByte();
			soundData = new byte[count][];
			for (int i = 0; i < count; i++) {
				System.gc();
				int len = is.readUnsignedShort();
				if ((mask & 1L << i) != 0L) {
					soundData[i] = new byte[len];
					is.read(soundData[i], 0, len);
					continue;
				}
				is.skip(len);

			}

			is.close();
			currentTrack = -1;
		} catch (Exception localException) {
		}
	}

	private static void releaseMidi() {
		if (musicPlayer != null) {
			try {
				musicPlayer.close();
			} catch (Exception localException) {
			}
		}
		soundData = null;
		musicPlayer = null;
	}

	public static void playMusic(int id) {
		if (!musicEnabled || id < 0) {
			return;
		}
		try {
			// A track is not restarted while a track of the same or a higher id is playing.
			if (soundData[id] == null || musicPlayer != null && musicPlayer.getState() == Player.STARTED && currentTrack >= id) {
				return;
			}
			// The old player is stopped and closed before a new one is built from the cached
			// bytes.
			if (musicPlayer != null) {
				stopMusic();
				musicPlayer.close();
				musicPlayer = null;
				currentTrack = -1;
				System.gc();
			}

			ByteArrayInputStream bais = new ByteArrayInputStream(soundData[id]);
			musicPlayer = Manager.createPlayer(bais, "audio/midi");
			musicPlayer.realize();
			if ((1 << id & 0x8000000000000000L) != 0L) {
				soundData[id] = null;
			}
			musicPlayer.start();
			currentTrack = id;
		} catch (Exception localException) {
			return;
		}
	}

	private static void stopMusic() {
		try {
			if (musicPlayer == null) {
				return;
			}
			// Tracks 10 and above are only stopped; lower tracks are deallocated.
			if (currentTrack >= 10) {
				if (musicPlayer.getState() == Player.STARTED) {
					musicPlayer.stop();
				}
			} else {
				musicPlayer.deallocate();
			}
		} catch (Exception localException) {
			return;
		}
	}

	private static int charWidth(int c) {
		// Characters above 127, except 169, are bitmap glyphs 12 pixels wide; the rest use the
		// current font.
		if (c > 127 && c != 169) {
			return 12;
		}
		return screenGraphics.getFont().charWidth((char) c);
	}

	private static int textWidth(String text, int start, int end, int fontId) {
		int width = 0;
		for (int i = start; i < end && i < text.length(); i++) {
			width += charWidth(text.charAt(i));
		}

		return width;
	}

	private static void loadStrings(int tableIndex) {
		try {
			DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/string"));
			// Reads up to 3483 compressed bytes; decompressed, the data holds records of a table
			// id byte and a UTF string, whose two-byte length lets the loop skip to the wanted
			// table. Tables split on '~'.
			byte[] data = new byte[2055 + 1428];
			readAll(dis, data);
			LzmaDecoder.decompress(data);
			dis.close();
			dis = new DataInputStream(new ByteArrayInputStream(LzmaDecoder.outputBuffer));
			LzmaDecoder.outputBuffer = null;
			System.gc();
			while (dis.readUnsignedByte() != tableIndex) {
				dis.skip(dis.readUnsignedShort());
			}
			String raw = dis.readUTF();
			if (tableIndex == 0) {
				strings = splitString(raw, '~');
			} else {
				extraStrings = splitString(raw, '~');
				if (tableIndex == 1) {
					// The MIDlet version is patched into text 1047 (extraStrings[23]) at its
					// "x.x.x" mark.
					String version = GloftSCDA.instance.getAppProperty("MIDlet-Version");
					if (version != null) {
						int at = getString(1047).indexOf("x.x.x");
						extraStrings[23] = getString(1047).substring(0, at) + version + getString(1047).substring(at + 5);
					}
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public static String[] splitString(String s, int c) {
		// Two passes, counting then cutting. A trailing separator adds no empty piece and an empty
		// string gives none, while adjacent separators give an empty piece: "a||b" on '|' gives
		// "a", "", "b".
		int i = 0;
		int j = s.length();
		int k = 0;
		while (k < j) {
			int l = s.indexOf(c, k);
			i++;
			if (l == -1) {
				break;
			}
			k = l + 1;
		}
		String as[] = new String[i];
		k = i = 0;
		for (int k1 = 0; k < j; k1++) {
			int j1;
			// From the start index, indexOf only falls below it by returning -1, so the last piece
			// runs to the end.
			if ((j1 = s.indexOf(c, k)) < i) {
				j1 = j;
			}
			as[k1] = s.substring(i, j1);
			k = j1 + 1;
			i = k;
		}

		return as;
	}

	// Splits a text into lines of at most maxWidth pixels; lineBreaks holds start/end pairs
	private static void layoutText(int textId, int maxWidth, int paddingHint) {
		// The cache key is the text id alone, so a later call for the same id with another width
		// reuses these breaks until lineBreaks[0] changes.
		if (textId == lineBreaks[0]) {
			return;
		}
		lineBreaks[0] = textId;
		String[] aStr = splitString(getString(textId), '|');
		lineCount = 1;
		int l3 = 0;
		int j = 1;
		// Paragraphs split on '|'; adding earlier paragraph lengths and one per '|' keeps the
		// indices pointing into the unsplit text.
		for (int k1 = 0; k1 < aStr.length; k1++) {
			if (aStr[k1].length() == 0) {
				lineBreaks[j] = -2;
				lineBreaks[j + 1] = -2;
				j += 2;
				continue;
			}
			int i3_ = 0;
			String as[] = splitString(aStr[k1], ' ');
			int i3 = 0;
			int k2 = 0;
			for (int i2 = 0; i2 < as.length; i2++) {
				k2 += as[i2].length();
				// Each word costs its width plus a space, and a line breaks before a word that
				// would pass maxWidth; end indices are exclusive, so "ab cd" on one line gives the
				// pair 0 and 5.
				i3 += charWidth(32) + textWidth(as[i2], 0, as[i2].length(), paddingHint);
				if (i2 <= as.length - 2) {
					if (i3 + charWidth(32) + textWidth(as[i2 + 1], 0, as[i2 + 1].length(), paddingHint) > maxWidth) {
						i3 = 0;
						lineBreaks[j] = l3 + k1 + i3_;
						lineBreaks[j + 1] = l3 + k1 + k2 + i2;
						i3_ = k2 + i2 + 1;
						j += 2;
					}
					continue;
				}
				lineBreaks[j] = l3 + k1 + i3_;
				lineBreaks[j + 1] = l3 + k1 + k2 + i2;
				j += 2;
			}

			l3 += aStr[k1].length();
		}

		lineCount = j;
	}

	/**
	 * firstLine is 1-based and lines a line count, both turned into lineBreaks indices; charLimit
	 * caps the characters drawn, and returns false once that cap ends drawing part way through a
	 * line.
	 */
	public static boolean drawWrappedText(Graphics g, int textId, int x, int y, int maxWidth, int firstLine, int charLimit, int lines, int fontId, int color, int anchor, int spacing) {
		if (textId < 0) {
			return true;
		}
		layoutText(textId, maxWidth, fontId);
		if (firstLine > 1) {
			firstLine = (firstLine << 1) - 1;
		}
		lines = Math.min((firstLine - 1) + (lines << 1), lineCount);
		for (int i = firstLine; i < lines; i += 2) {
			// Each line uses up its length plus one from charLimit; the line that reaches the
			// remaining limit is cut to it and drawing stops there.
			if (lineBreaks[i + 1] - lineBreaks[i] + 1 >= charLimit) {
				drawTextRange(g, textId, lineBreaks[i], lineBreaks[i] + charLimit, x, y, anchor, fontId, color);
				return false;
			}
			int drawnX = drawTextRange(g, textId, lineBreaks[i], lineBreaks[i + 1], x, y, anchor, fontId, color);
			charLimit -= lineBreaks[i + 1] - lineBreaks[i] + 1;
			if (drawnX != -1) {
				y += s_lineSpacing[fontId] + spacing + 9;
			}
		}

		return true;
	}

	private static void drawScrollList(int textId, int minY, int maxY, int direction) {
		layoutText(textId, 176, 0);
		screenGraphics.setClip(0, minY, 176, maxY - minY);
		int lineHeight = s_lineSpacing[0] + 3;
		int firstLine;
		// The first line is how many 13-pixel line heights the list has scrolled above minY; once
		// past the last line, listY resets to maxY and nothing is drawn that frame, so the credits
		// loop. Each call moves the list up by direction pixels.
		if ((firstLine = (minY - listY) / lineHeight) < 1) {
			firstLine = 1;
		} else if (firstLine > (lineCount - 1) / 2) {
			listY = maxY;
			return;
		}
		int lines = firstLine + (maxY - minY + lineHeight) / lineHeight;
		int y = listY + (firstLine - 1) * lineHeight;
		drawWrappedText(screenGraphics, textId, 88, y, 176, firstLine, 1000, lines, 0, 0, 17, 1);
		listY -= direction;
	}

	public static int drawTextId(Graphics g, int textId, int x, int y, int anchor, int fontId, int color) {
		return drawTextRange(g, textId, 0, 1000, x, y, anchor, fontId, color);
	}

	private static int drawTextString(Graphics g, String s, int x, int y, int anchor, int fontId, int color) {
		// Overwrites strings[34], so text 34 is replaced whenever a string is drawn this way.
		strings[34] = s;
		return drawTextRange(g, 34, 0, 1000, x, y, anchor, fontId, color);
	}

	private static void loadFonts() {
		InputStream stream = null;
		try {
			stream = "".getClass().getResourceAsStream("/FL12");
			bitmapFont = new BitmapFont();
			bitmapFont.load(stream);
			stream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			try {
				stream.close();
			} catch (Exception exception1) {
			}
		}
	}

	private static int drawTextRange(Graphics graphics, int textId, int start, int end, int x, int y, int anchor, int fontId, int color) {
		String s;
		// An id equal to 12345 + cycleIndex draws the next cycle string and advances the cycle.
		if (textId == 12345 + cycleIndex) {
			s = cycleStrings[cycleIndex++];
		} else {
			s = getString(textId);
		}
		if (cycleIndex == 4) {
			cycleIndex = 0;
		}
		if (s == null) {
			return x;
		}
		// Anchor bit 1 centres and bit 8 right-aligns; width uses charWidth, so every char above
		// 127 except 169 counts as 12 pixels.
		if ((anchor & 9) != 0) {
			int width = textWidth(s, start, end, fontId);
			if ((anchor & 1) != 0) {
				x -= width + 1 >> 1;
			} else {
				x -= width;
			}
		}
		int startX = x;
		for (int i = start; i < end && i < s.length(); i++) {
			char c;
			// '|' starts a new line at the starting x, s_lineSpacing[fontId] + 5 pixels lower.
			if ((c = s.charAt(i)) == '|') {
				x = startX;
				y = y + s_lineSpacing[fontId] + 5;
				continue;
			}
			// Colour codes 0 and 3 are grey, 1, 5 and 6 red, 2 green and 4 black; the code is
			// turned into an RGB value at the first character drawn.
			switch (color) {
			case 0:
			case 3:
				color = 0xb1b1b1;
				break;

			case 1:
				color = 0xff0000;
				break;

			case 2:
				color = 0x00ff00;
				break;

			case 4:
				color = 0;
				break;

			case 5:
			case 6:
				color = 0xff0000;
				break;
			}
			graphics.setColor(color);
			if (c > 127 && c != 169) {
				bitmapFont.drawChar(graphics, c, x, y);
			} else {
				// ASCII characters use the small system font, 2 pixels higher.
				screenGraphics.setFont(smallFont);
				screenGraphics.drawChar(c, x, y - 2, Graphics.TOP | Graphics.LEFT);
			}
			x += charWidth(c);
		}

		// Returns the x after the last character, so text can be continued on the same line.
		return x;
	}

	public static String getString(int id) {
		if (id == -1) {
			return null;
		}
		String[] table;
		// E.g. 1047 reads extraStrings[23].
		if (id >= 1024) {
			id %= 1024;
			table = extraStrings;
		} else {
			table = strings;
		}
		return table[id];
	}

	public static void resetLevelState() {
		Actor.activeCount = 0;
		for (int i = 0; i < Actor.actors.length; i++) {
			Actor.actors[i].resetAll();
		}
		// Level-start copy of the first three stats, restored on retry.
		System.arraycopy(statValues, 0, statsBackup, 0, 3);
		undoCount = 0;
	}

	private static void resetGame() {
		boolean savedMusicEnabled = musicEnabled;
		// Music is muted while the level is rebuilt, so the three updates below start no tracks;
		// tiles changed through setTileRegion are put back first.
		musicEnabled = false;
		waitingForInput = false;
		setCameraBounds(0, 0, levelWidth << 4, levelHeight << 4);
		clearKeyState();
		setScreenState((byte) 0, 0);
		currentScript = -1;
		Actor.actorList.removeAllElements();
		Actor.activeCount = 0;
		restoreTiles();
		progressDone = false;
		progressValue = 0;
		strikeCount = 0;
		for (int i = 0; i < Actor.actors.length; i++) {
			Actor.actors[i].clear();
		}
		setScreen(4);
		Actor.levelFlag = false;
		Actor.lockedActor = null;
		pauseMode = false;
		focusTarget = null;
		Actor.setViewport(cameraX, cameraY);
		updateGameState();
		updateGameState();
		updateGameState();
		backBufferDirty = true;
		setCounter(5, 0);
		setCounter(17, 0);
		setCounter(23, 0);
		setCounter(26, 0);
		hudTimers[12] = 0;
		hudTimers[13] = 0;
		hudTimers[16] = 0;
		hudTimers[19] = 0;
		hudTimers[14] = 0;
		hudTimers[21] = 0;
		effectCount = 0;
		targetX = 0;
		musicEnabled = savedMusicEnabled;
	}

	private static void unloadLevel() {
		// Drops references to all level data so it can be collected before the next load.
		for (int i = 0; i < Actor.slotIndices.length; i++) {
			Actor.slotIndices[i] = -1;
		}

		progressValue = 0;
		bonusMode = false;
		pauseMode = false;
		cameraTargetMode = 0;
		for (int i = 0; i < 27; i++) {
			hudTimers[i] = 0;
		}

		cameraTarget = null;
		focusTarget = null;
		tileLayers = null;
		frameCount = 0L;
		tileFlips = null;
		tileData = null;
		for (int i = 1; i >= 0; i--) {
			tileIds[i] = null;
			tilePaths[i] = null;
			tileIndices[i] = null;
			layerSprites[i] = null;
			layerImages[i] = null;
			layerLoaded[i] = 0;
		}

		backBufferGraphics = null;
		backBuffer = null;
		hudInitialized = false;
		hudBuffer = null;
		hudGraphics = null;
		playerFocused = false;
		animCounter = 0;
		// Invalidates the layout cache and empties the line list.
		lineBreaks[0] = -1;
		lineCount = 1;
		for (int i = 0; i < 8; i++) {
			Actor.slotImages[i] = null;
		}

		progressDone = false;
		strikeCount = 0;
		retryCount = 0;
		cameraTarget = null;
		Actor.player = null;
		Actor.actorList = null;
		Actor.pendingActors = null;
		Actor.spawnQueue.removeAllElements();
		Actor.pathData = null;
		Actor.zoneData = null;
		Actor.waypointData = null;
		Actor.triggerData = null;
		Actor.levelFlag = false;
		Actor.lockedActor = null;
		Actor.actors = null;
		Sprite.sprites = null;
		Sprite.releaseCache(1);
		Sprite.releaseCache(0);
		Sprite.releaseCache(3);
		Sprite.images = null;
		for (int i = Dialog.texts.length - 1; i >= 0; i--) {
			Dialog.texts[i] = null;
		}
		for (int i = 11; i >= 0; i--) {
			Actor.frameImages[i] = null;
		}
		for (int i = 3; i >= 0; i--) {
			Actor.iconImages[i] = null;
		}
		animData = null;
		levelScripts = null;
		extraStrings = null;
		Actor.actorParams = null;
		Actor.activeCount = 0;
		currentScript = -1;
		waitingForInput = false;
	}

	// Loads one part of a level per call; loadStep above 100 means done
	private static void loadLevelStep(int mission) {
		try {
			System.gc();
			// Steps 0 to 2 only count, giving the loading screen frames to draw before memory is
			// freed.
			if (loadStep < 2) {
				loadStep++;
			} else if (loadStep == 2) {
				// Step 2 frees the stats and the music.
				statValues = null;
				statsBackup = null;
				releaseMidi();
				loadStep++;
			} else if (loadStep == 3) {
				unloadLevel();
				loadStep = 6;
			} else if (loadStep == 6) {
				// Step 6: levels 2 and 6 are bonus levels, and level 5 uses tile variant 1.
				levelIndex = mission;
				if (levelIndex == 2 || levelIndex == 6) {
					bonusMode = true;
				}
				if (levelIndex == 5) {
					tileVariant = 1;
				} else {
					tileVariant = 0;
				}
				loadStep = 7;
			} else if (loadStep == 7) {
				System.out.println("DFiles.MAPS[CGame.s_mission] =" + DFiles.MAPS[levelIndex]);
				// Step 7 reads and decompresses the map; its compressed size comes from
				// DFiles.MAP_SIZES.
				dataStream = new DataInputStream("".getClass().getResourceAsStream(DFiles.MAPS[levelIndex]));
				byte[] data = new byte[DFiles.MAP_SIZES[levelIndex]];
				readAll(dataStream, data);
				LzmaDecoder.decompress(data);
				dataStream.close();
				dataStream = new DataInputStream(new ByteArrayInputStream(LzmaDecoder.outputBuffer));
				LzmaDecoder.outputBuffer = null;
				System.gc();
				loadStep = 8;
			} else if (loadStep < 10) {
				loadStep = 10;
			} else if (loadStep < 14) {
				// Both masks get the same bits set, and the image mask is then replaced by the anim
				// mask, so both loaders use the second value.
				long mask = 0x10440320L;
				imageMask = dataStream.readLong() | mask;
				animMask = dataStream.readLong() | mask;
				imageMask = animMask;
				// Then the size in tiles, 4 skipped bytes, layer 1, layer 0, the flip bits (half a
				// byte per cell rounded up, so 15 cells need 8 bytes) and the tile types.
				levelWidth = dataStream.readUnsignedShort();
				levelHeight = dataStream.readUnsignedShort();
				dataStream.skip(4L);
				tileLayers = new byte[2][];
				int size = levelWidth * levelHeight;
				tileLayers[1] = readBytes(dataStream, size);
				tileLayers[0] = readBytes(dataStream, size);
				tileFlips = readBytes(dataStream, (size >> 1) + size % 2);
				tileData = readBytes(dataStream, size);
				loadStep = 14;
			} else if (loadStep < 15) {
				// Tile tables for layer 1 then layer 0: ids, paths, and a frame index list whose
				// byte length is halved into a count of shorts.
				for (int layer = 1; layer >= 0; layer--) {
					int count = dataStream.readUnsignedByte();
					tileIds[layer] = new int[count];
					tilePaths[layer] = new String[count];
					for (int i = 0; i < count; i++) {
						tileIds[layer][i] = dataStream.readUnsignedByte();
						tilePaths[layer][i] = "/" + dataStream.readUTF();
					}
					int indexCount = dataStream.readUnsignedShort() >> 1;
					tileIndices[layer] = new short[indexCount];
					for (int i = 0; i < indexCount; i++) {
						tileIndices[layer][i] = dataStream.readShort();
					}
				}
				loadStep = 15;
			} else if (loadStep < 16) {
				dataStream.close();
				dataStream = null;
				loadStep = 16;
			} else if (loadStep < 17) {
				// Step 16 opens the tile sheet file, whose compressed size is fixed per level.
				dataStream = new DataInputStream("".getClass().getResourceAsStream(tilePaths[0][0]));
				int size;
				if (levelIndex == 0 | levelIndex == 1) {
					size = 13804;
				} else if (levelIndex == 2 | levelIndex == 6) {
					size = 8609;
				} else if (levelIndex == 3 | levelIndex == 5) {
					size = 13839;
				} else {
					size = 13839;
				}
				byte[] data = new byte[size];
				readAll(dataStream, data);
				dataStream.close();
				LzmaDecoder.decompress(data);
				dataStream = new DataInputStream(new ByteArrayInputStream(LzmaDecoder.outputBuffer));
				LzmaDecoder.outputBuffer = null;
				System.gc();
				System.out.println("s_tileFiles[0][0]" + tilePaths[0][0]);
				System.out.println("s_tileFiles[0][0]" + tilePaths[0][0]);
				System.out.println("s_tileFiles[0][0]" + tilePaths[0][0]);
				loadStep = 17;
			} else if (loadStep < 25) {
				// Steps 17 and 21 load the sheets of layers 1 and 0 from the same stream; adding 4
				// runs 17 to 21 to 25.
				int layer = loadStep == 17 ? 1 : 0;
				layerSprites[layer] = new Sprite();
				layerSprites[layer].load(dataStream);
				layerSprites[layer].buildFrames(1);
				loadStep += 4;
			} else if (loadStep < 30) {
				dataStream = null;
				loadStep = 30;
			} else if (loadStep < 31) {
				loadStep = 31;
			} else if (loadStep < 32) {
				loadStep = 32;
			} else if (loadStep < 33) {
				// Step 32 decompresses the image bank; from step 34 each frame loads one sprite
				// until loadNext reports the end or step 78 is reached.
				dataStream = new DataInputStream("".getClass().getResourceAsStream("/image"));
				byte[] data = new byte[43899];
				readAll(dataStream, data);
				dataStream.close();
				LzmaDecoder.decompress(data);
				dataStream = new DataInputStream(new ByteArrayInputStream(LzmaDecoder.outputBuffer));
				LzmaDecoder.outputBuffer = null;
				System.gc();
				loadStep = 33;
			} else if (loadStep < 34) {
				int count = dataStream.readUnsignedShort();
				Sprite.images = new Image[count];
				Sprite.sprites = new Sprite[count];
				loadStep = 34;
			} else if (loadStep < 78) {
				loadStep++;
				if (!Sprite.loadNext(dataStream, imageMask)) {
					loadStep = 78;
				}
			} else if (loadStep < 79) {
				dataStream.close();
				dataStream = null;
				loadStep = 79;
			} else if (loadStep < 80) {
				dataStream = new DataInputStream("".getClass().getResourceAsStream("/anim"));
				byte[] data = new byte[36956];
				readAll(dataStream, data);
				dataStream.close();
				LzmaDecoder.decompress(data);
				dataStream = new DataInputStream(new ByteArrayInputStream(LzmaDecoder.outputBuffer));
				LzmaDecoder.outputBuffer = null;
				System.gc();
				loadStep = 80;
			} else if (loadStep < 88) {
				Sprite.loadAnimations(dataStream, animMask);
				loadStep = 88;
			} else if (loadStep < 89) {
				dataStream.close();
				dataStream = null;
				loadStep = 89;
			} else if (loadStep < 90) {
				dataStream = new DataInputStream("".getClass().getResourceAsStream("/actors"));
				byte[] data = new byte[16942];
				readAll(dataStream, data);
				dataStream.close();
				LzmaDecoder.decompress(data);
				dataStream = new DataInputStream(new ByteArrayInputStream(LzmaDecoder.outputBuffer));
				LzmaDecoder.outputBuffer = null;
				System.gc();
				loadStep = 90;
			} else if (loadStep < 91) {
				while (true) {
					// Records of an id byte and a length; records of other levels are skipped
					// until this level's actors.
					int id = dataStream.readUnsignedByte();
					System.out.println("id = " + id);
					int length = dataStream.readUnsignedShort();
					System.out.println("length = " + length);
					if (id == mission) {
						Actor.loadActors(dataStream);
						// Twelve parameter slots per actor.
						Actor.actorParams = new int[Actor.actors.length * 12];
						loadStep = 91;
						break;
					}
					dataStream.skip(length);
				}
			} else if (loadStep < 92) {
				int count = dataStream.readUnsignedShort();
				animData = new byte[count][];
				for (int i = 0; i < count; i++) {
					animData[i] = readBytes(dataStream, dataStream.readUnsignedShort());
				}
				loadStep = 92;
			} else if (loadStep < 93) {
				// Script table: a script count byte, per script an entry count byte, per entry a
				// byte length halved into a count of shorts, then the string table id.
				int scriptCount = dataStream.readUnsignedByte();
				levelScripts = new short[scriptCount][][];
				for (int i = 0; i < scriptCount; i++) {
					int entryCount = dataStream.readUnsignedByte();
					levelScripts[i] = new short[entryCount][];
					for (int j = 0; j < entryCount; j++) {
						int valueCount = dataStream.readUnsignedShort() >> 1;
						levelScripts[i][j] = new short[valueCount];
						for (int k = 0; k < valueCount; k++) {
							levelScripts[i][j][k] = dataStream.readShort();
						}
					}
				}
				stringTableId = dataStream.readUnsignedByte();
				loadStep = 93;
			} else if (loadStep < 94) {
				dataStream.close();
				dataStream = null;
				loadStep = 94;
			} else if (loadStep < 95) {
				loadStrings(stringTableId);
				loadStep = 95;
			} else if (loadStep < 96) {
				createBuffers();
				statValues = new int[6];
				statsBackup = new int[6];
				loadStep = 96;
			} else if (loadStep < 97) {
				// Bigger sprite caches when the runtime reports more than 800000 bytes.
				if (Runtime.getRuntime().totalMemory() > 800000L) {
					Sprite.setCacheSize(1, 80);
					Sprite.setCacheSize(0, 160);
					Sprite.setCacheSize(3, 160);
				} else {
					Sprite.setCacheSize(1, 53);
					Sprite.setCacheSize(0, 106);
					Sprite.setCacheSize(3, 106);
				}
				loadStep = 97;
			} else if (loadStep < 98) {
				if (bonusMode) {
					// Odd levels add track 0 (1L << 0); for even levels the shift count -1 is
					// taken as 63, a bit already in the mask.
					loadSounds(0x8000000000003f09L | 1L << -1 + levelIndex % 2);
				} else {
					loadSounds(0x80000000000037f7L | 1L << -1 + levelIndex % 2);
				}
				loadStep = 98;
			} else if (loadStep < 99) {
				Image.createImage("/net.png");
				loadStep = 99;
			} else {
				// Steps 99 and 100 only count; paint starts the level once loadStep exceeds 100.
				loadStep++;
			}
		} catch (Exception exception) {
			// A failing step leaves loadStep unchanged, so the same step is tried again on the
			// next frame.
			exception.printStackTrace();
		}
		System.gc();
	}

	private static void loadGameData() {
		try {
			loadSounds(0x8000000000004400L);
		} catch (Exception localException) {
		}
	}

	public static void startScript(int index, boolean keepPositions, boolean shiftPath) {
		currentScript = index;
		scriptTicks = -1;
		scriptEnded = false;
		waitingForInput = false;
		fastForward = false;
		short[][] script = levelScripts[index];
		boolean hasPlayer = false;
		int dx = 0;
		int dy = 0;
		// Each script actor is tagged with its entry index and flag 0x40000000, and all but the
		// first are suspended.
		for (int i = 0; i < script.length; i++) {
			short[] entry = script[i];
			Actor actor = Actor.actors[entry[0]];
			actor.activeIndex = i;
			actor.flags |= 0x40000000;
			if (i != 0) {
				actor.suspend();
			}
			if (actor == Actor.player) {
				hasPlayer = true;
				waitingForInput = true;
				// Outside bonus levels, a player in action 11, 12 or 13 is put back to pose 0.
				if ((actor.action == 11 || actor.action == 12 || actor.action == 13) && !bonusMode) {
					actor.setPose(0);
					actor.refreshPose();
				}
			} else if (actor.state == 40) {
				if (actor.params[0] == 5) {
					hudIcon = 14;
				} else if (actor.params[0] == 4) {
					hudIcon = 11;
				}
			}
			// With shiftPath, the offset between actor 1's current and recorded positions moves
			// every path point; e.g. recorded (100, 50) and current (120, 50) move all points 20
			// pixels right.
			if (i == 1 && shiftPath) {
				dx = actor.posX - entry[2];
				dy = actor.posY - entry[3];
			}
			// The first actor is moved to its recorded start unless keepPositions; otherwise the
			// actor's current position is written back into the script.
			if (!keepPositions && i == 0) {
				actor.posX = entry[2];
				actor.posY = entry[3];
			} else {
				entry[2] = (short) actor.posX;
				entry[3] = (short) actor.posY;
			}
		}
		if (hasPlayer) {
			// The camera follows the first actor in mode 1, which stops updateCamera's own
			// following.
			setCameraTarget(Actor.actors[script[0][0]], 1, false);
		}
		if (shiftPath) {
			for (int i = 0; i < script.length; i++) {
				short[] entry = script[i];
				for (int j = 5; j < entry.length; j += 4) {
					entry[j + 1] += dx;
					entry[j + 2] += dy;
				}
			}
		}
		hudTimers[26] = 0;
	}

	public static int getTileFlags(int x, int y) {
		int tileX = x / 16;
		int tileY = y / 16;
		// Only an in-level cell with 0x20 set and 0x40 clear gives 0x20; anything else gives 0.
		// Signs are checked because -1 / 16 is 0.
		if (tileX < levelWidth && x >= 0) {
			if (tileY < levelHeight && y >= 0) {
				int flags;
				if ((flags = tileData[tileY * levelWidth + tileX] & 0x60) != 0 && (flags & 0x40) == 0) {
					return flags;
				}
				return 0;
			}
			return 0;
		}
		return 0;
	}

	public static void setTileHidden(int x, int y, int width, int height, boolean visible) {
		int tileX = x / 16;
		int tileY = y / 16;
		int cell = tileY * levelWidth + tileX;
		// Sizes are cut to whole tiles; visible clears 0x40 and otherwise 0x40 is set.
		int rows = height / 16;
		int cols = width / 16;
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				if (visible) {
					tileData[cell + col] &= ~0x40;
				} else {
					tileData[cell + col] |= 0x40;
				}
			}
			cell += levelWidth;
		}
	}

	public static byte getTileType(int x, int y) {
		int tileX = x / 16;
		int tileY = y / 16;
		if (tileX < levelWidth && x >= 0) {
			if (tileY < levelHeight && y >= 0) {
				// Both flag bits are stripped; a type with its top bit set comes back negative,
				// e.g. 0x81 as -127, and cells outside the level give -1.
				return (byte) (tileData[tileY * levelWidth + tileX] & ~0x60);
			}
			return -1;
		}
		return -1;
	}

	// Overwrites tile types and records the old values so restoreTiles can undo them
	public static void setTileRegion(int x, int y, int rows, int cols, byte type) {
		int tileX = x / 16;
		int tileY = y / 16;
		int rowStart = tileY * levelWidth + tileX;
		for (int row = 0; row < rows; row++) {
			int cell = rowStart;
			for (int col = 0; col < cols; col++) {
				byte old = tileData[cell];
				// Changes to or from type 16 are not recorded; restoreTiles turns every type-16
				// cell into 0 instead.
				if (type != 16 && old != 16) {
					undoIndices[undoCount] = (short) cell;
					undoValues[undoCount] = old;
					undoCount++;
				}
				// Flag bits 0x20 and 0x40 survive the change.
				tileData[cell] = (byte) (type | tileData[cell] & 0x60);
				cell++;
			}
			rowStart += levelWidth;
		}
	}

	private static void restoreTiles() {
		// Replays newest first, so a cell changed twice ends with its oldest value.
		while (undoCount-- > 0) {
			try {
				tileData[undoIndices[undoCount]] = undoValues[undoCount];
			} catch (Exception localException) {
			}
		}
		undoCount = 0;
		for (int i = tileData.length - 1; i >= 0; i--) {
			if (tileData[i] == 16) {
				tileData[i] = 0;
			}
		}
	}

	private static void createBuffers() {
		backBufferWidth = 192;
		backBufferHeight = 192;
		viewOffsetX = 0;
		viewOffsetY = 0;
		viewWidth = 176;
		viewHeight = 176;
		backBuffer = Image.createImage(backBufferWidth, backBufferHeight);
		backBufferGraphics = backBuffer.getGraphics();
		hudBuffer = Image.createImage(176, 28);
		hudGraphics = hudBuffer.getGraphics();
		hudGraphics.setColor(0);
		hudGraphics.fillRect(0, 0, 176, 28);
		backBufferDirty = true;
	}

	// Redraws the tiles that scrolled into view, then blits the wrapping back buffer
	private static void drawTileMap(int x, int y) {
		int tileX0 = x >> 4;
		int tileY0 = y >> 4;
		int tileX1 = x + viewWidth >> 4;
		int tileY1 = y + viewHeight >> 4;
		if (backBufferDirty) {
			backBufferDirty = false;
			redrawTiles(tileX0, tileY0, tileX1, tileY1);
			lastTileX0 = tileX0;
			lastTileY0 = tileY0;
			lastTileX1 = tileX1;
			lastTileY1 = tileY1;
		} else {
			// Example: scrolling x from 0 to 16 moves the tiles from 0..11 to 1..12, so only
			// column 12 is drawn, into buffer column 12 * 16 % 192 = 0, over column 0, which has
			// left the view.
			if (lastTileX0 != tileX0 || lastTileX1 != tileX1) {
				int from;
				int to;
				// Moving left draws the new columns on the left; otherwise those past lastTileX1.
				if (lastTileX0 >= tileX0 && lastTileX1 >= tileX1) {
					from = tileX0;
					to = lastTileX0 - 1;
				} else {
					from = lastTileX1 + 1;
					to = tileX1;
				}
				redrawTiles(from, tileY0, to, tileY1);
				lastTileX0 = tileX0;
				lastTileX1 = tileX1;
			}
			if (lastTileY0 != tileY0 || lastTileY1 != tileY1) {
				int from;
				int to;
				if (lastTileY0 >= tileY0 && lastTileY1 >= tileY1) {
					from = tileY0;
					to = lastTileY0 - 1;
				} else {
					from = lastTileY1 + 1;
					to = tileY1;
				}
				redrawTiles(tileX0, from, tileX1, to);
				lastTileY0 = tileY0;
				lastTileY1 = tileY1;
			}
		}
		// Source window in the wrapping buffer; adding the buffer size first keeps small negative
		// positions positive.
		int srcX = (x + backBufferWidth) % backBufferWidth;
		int srcY = (y + backBufferHeight) % backBufferHeight;
		int endX = (x + viewWidth) % backBufferWidth;
		int endY = (y + viewHeight) % backBufferHeight;
		// A view that wraps is drawn in two or four pieces; e.g. x = 100 gives srcX 100 and endX
		// 84, so 92 columns come from 100..191 and 84 from 0..83.
		if (endX > srcX) {
			if (endY > srcY) {
				Sprite.drawRegion(screenGraphics, backBuffer, srcX, srcY, viewWidth, viewHeight, 0, viewOffsetX, viewOffsetY);
				return;
			}
			Sprite.drawRegion(screenGraphics, backBuffer, srcX, srcY, viewWidth, viewHeight - endY, 0, viewOffsetX, viewOffsetY);
			Sprite.drawRegion(screenGraphics, backBuffer, srcX, 0, viewWidth, endY, 0, viewOffsetX, viewOffsetY + viewHeight - endY);
			return;
		}
		if (endY > srcY) {
			Sprite.drawRegion(screenGraphics, backBuffer, srcX, srcY, viewWidth - endX, viewHeight, 0, viewOffsetX, viewOffsetY);
			Sprite.drawRegion(screenGraphics, backBuffer, 0, srcY, endX, viewHeight, 0, viewOffsetX + viewWidth - endX, viewOffsetY);
			return;
		}
		Sprite.drawRegion(screenGraphics, backBuffer, srcX, srcY, viewWidth - endX, viewHeight - endY, 0, viewOffsetX, viewOffsetY);
		Sprite.drawRegion(screenGraphics, backBuffer, srcX, 0, viewWidth - endX, endY, 0, viewOffsetX, viewOffsetY + viewHeight - endY);
		Sprite.drawRegion(screenGraphics, backBuffer, 0, srcY, endX, viewHeight - endY, 0, viewOffsetX + viewWidth - endX, viewOffsetY);
		Sprite.drawRegion(screenGraphics, backBuffer, 0, 0, endX, endY, 0, viewOffsetX + viewWidth - endX, viewOffsetY + viewHeight - endY);
	}

	private static void redrawTiles(int x0, int y0, int x1, int y1) {
		int destX0 = (x0 * 16 + backBufferWidth) % backBufferWidth;
		int destY = (y0 * 16 + backBufferHeight) % backBufferHeight;
		int width = levelWidth;
		int height = levelHeight;
		for (int ty = y0; ty <= y1; ty++) {
			int destX = destX0;
			for (int tx = x0; tx <= x1; tx++) {
				int cell;
				if (tx >= 0 && tx < width && ty >= 0 && ty < height) {
					cell = ty * width + tx;
				} else {
					cell = -1;
				}
				if (cell >= 0) {
					byte flip = tileFlips[cell >> 1];
					int flags = tileData[cell] & 0x60;
					// Layer 1 is drawn first and layer 0 over it; an empty layer-1 cell is filled
					// black, and 0x40 hides layer 0.
					for (int layer = 1; layer >= 0; layer--) {
						int tile;
						if ((tile = tileLayers[layer][cell] & 0xff) != 255) {
							int transform = 0;
							// Even cells use bits 7 and 6 (layer 1) or 5 and 4 (layer 0), odd
							// cells 3 and 2 or 1 and 0; the higher bit gives transform 1 and the
							// lower one 2.
							int bit = 1 << 5 - ((cell & 1) << 2) + (layer << 1);
							if ((flip & bit) != 0) {
								transform = 1;
							}
							if ((flip & bit >> 1) != 0) {
								transform |= 2;
							}
							if (layer != 0 || (flags & 0x40) == 0) {
								layerSprites[layer].drawTile(backBufferGraphics, tileIndices[layer][tile], tileVariant, destX, destY, transform);
							}
						} else if (layer > 0) {
							backBufferGraphics.setColor(0);
							backBufferGraphics.fillRect(destX, destY, 16, 16);
						}
					}
				} else {
					backBufferGraphics.setColor(0);
					backBufferGraphics.fillRect(destX, destY, 16, 16);
				}
				destX += 16;
				// The destination wraps inside the buffer.
				if (destX >= backBufferWidth) {
					destX -= backBufferWidth;
				}
			}
			destY += 16;
			if (destY >= backBufferHeight) {
				destY -= backBufferHeight;
			}
		}
	}

	public static void shiftCamera(int dy) {
		cameraShiftY += dy;
	}

	public static void setCameraTarget(Actor target, int mode, boolean snap) {
		cameraTargetMode = mode;
		cameraTarget = target;
		// A requested snap stays pending until updateCamera uses it.
		cameraSnap = snap || cameraSnap;
	}

	public static void centerCamera(int x, int y) {
		// A negative coordinate leaves that axis alone; 88 is half the 176-pixel view.
		if (x >= 0) {
			cameraX = x - 88;
			cameraX = clamp(cameraX, cameraMinX, cameraMaxX);
		}
		if (y >= 0) {
			cameraY = y - 88;
			cameraY = clamp(cameraY, cameraMinY, cameraMaxY);
		}
	}

	static boolean isSolidTile(int type) {
		// -1, the value for cells outside the level, counts as solid, which ends
		// computeCameraTarget's downward search at the level edge.
		if (type != -127 && type != -1 && type != -125 && type != -124 && type != 2) {
			return false;
		}
		return true;
	}

	public static void computeCameraTarget(Actor actor) {
		int action = actor.action;
		// Bonus levels centre the actor vertically; with fixedView, x keeps the actor 22 pixels
		// from the left edge outside scripts and holds still during them.
		if (bonusMode) {
			targetY = actor.posY - 88;
			if (Actor.player.fixedView) {
				if (currentScript < 0) {
					targetX = actor.posX - 22;
				} else {
					targetX = cameraX;
				}
			} else {
				targetX = actor.posX - 88;
			}
		} else if (action != 17 && action != 35 && action != 19 && action != -8 && action != 66 && action != 82
				&& action != 83 && action != 76 && action != 77 && action != 103 && action != -20 && action != 40) {
			if (action != 68 && action != 69 && action != -28 && action != 64) {
				if (action == 128) {
					// Action 128 puts the actor 70 pixels below the view top, centred across.
					targetY = actor.posY - 70;
					if (actor.facingLeft) {
						targetX = actor.posX - 88;
					} else {
						targetX = actor.posX - 88;
					}
				} else if (action != 65 && action != 66 && action != 83) {
					// Actions 16, -29 and 15 keep the previous target.
					if (action != 16 && action != -29 && action != 15) {
						// Default: searches down from the row under the actor for a solid tile and
						// puts it 144 pixels below the view top; facing left keeps the actor 140
						// pixels from the left edge, facing right 35. E.g. y 100 starts at 112,
						// and a solid tile there gives -32 before clamping.
						targetY = (actor.posY / 16 + 1) * 16;
						targetX = actor.posX;
						while (!isSolidTile(getTileType(targetX, targetY))) {
							targetY += 16;
						}
						targetY -= 144;
						if (actor.facingLeft) {
							targetX = actor.posX - 140;
						} else {
							targetX = actor.posX - 35;
						}
					}
				} else {
					targetY = actor.posY - 140;
					if (actor.facingLeft) {
						targetX = actor.posX - 88;
					} else {
						targetX = actor.posX - 88;
					}
				}
			} else {
				targetY = actor.posY - 88;
				if (actor.facingLeft) {
					targetX = actor.posX - 88;
				} else {
					targetX = actor.posX - 88;
				}
			}
		} else {
			// The listed actions put the actor 140 pixels below the view top, with the same left
			// and right lead as the default.
			targetY = actor.posY - 140;
			if (actor.facingLeft) {
				targetX = actor.posX - 140;
			} else {
				targetX = actor.posX - 35;
			}
		}
		targetX = clamp(targetX, cameraMinX, cameraMaxX);
		targetY = clamp(targetY, cameraMinY, cameraMaxY);
	}

	private static void updateCamera() {
		if (0 == cameraTargetMode) {
			if (focusTarget != null) {
				Actor player = Actor.player;
				// Room lock: with focus flag 0x20 and the player on the ground, or bounds at the
				// origin, the bounds snap to the 176 x 176 screen cell holding the player's
				// centre; e.g. centre x 400 gives 352 to 528.
				if ((focusTarget.flags & 0x20) != 0 && (player.isOnGround() || cameraMinX == 0 && cameraMinY == 0)) {
					int px = player.posX + player.flipOffset((player.bounds[0] + player.bounds[2]) / 2);
					int left = px - px % 176;
					int py = player.posY + (player.bounds[1] + player.bounds[3]) / 2;
					if (player.action == -29 || player.action == 15 || player.action == 16) {
						py -= 16;
					}
					int top = py - py % 176;
					int right = left + 176;
					int bottom = top + 176;
					if (right - 176 != cameraMaxX || bottom - 176 != cameraMaxY) {
						setCameraBounds(left, top, right, bottom);
					}
				}
			}
			// With no range on either axis (a single room) the camera is only clamped.
			if (cameraMaxY - cameraMinY > 0 || cameraMaxX - cameraMinX > 0) {
				computeCameraTarget(cameraTarget);
				if (cameraSnap) {
					cameraSnap = false;
					cameraX = targetX;
					cameraY = targetY;
					backBufferDirty = true;
				} else {
					int dx;
					// Over 16 pixels away the speed ramps by 4 per update up to 16, otherwise the
					// camera covers half the gap; from rest 100 pixels away the steps are 4, 8,
					// 12, 16, 16.
					if (Math.abs(dx = targetX - cameraX) > 16) {
						int step = 16 * dx / Math.abs(dx);
						if (Math.abs(cameraVelX) < Math.abs(step)) {
							cameraVelX += 4 * step / Math.abs(step);
						} else {
							cameraVelX = step;
						}
					} else {
						cameraVelX = dx / 2;
					}
					int dy;
					if (Math.abs(dy = targetY - cameraY) > 16) {
						int step = 16 * dy / Math.abs(dy);
						// Action 128 skips the vertical ramp.
						if (Math.abs(cameraVelY) < Math.abs(step) && cameraTarget.action != 128) {
							cameraVelY += 4 * step / Math.abs(step);
						} else {
							cameraVelY = step;
						}
					} else {
						cameraVelY = dy / 2;
					}
					cameraX += cameraVelX;
					cameraY += cameraVelY;
				}
				cameraDirty = true;
				cameraMoved = true;
			}
			cameraX = clamp(cameraX, cameraMinX, cameraMaxX);
			cameraY = clamp(cameraY, cameraMinY, cameraMaxY);
			// Applied after clamping, so the shift can pass the bounds for one update.
			cameraY += cameraShiftY;
			cameraShiftY = 0;
			// Focus flag 4 drags the camera with the actor's vertical speed, never above 0.
			if (focusTarget != null && (focusTarget.flags & 4) != 0) {
				cameraY += focusTarget.speedY;
				if (cameraY < 0) {
					cameraY = 0;
					return;
				}
			}
		} else {
			cameraDirty = true;
			cameraMoved = true;
		}
	}

	public static boolean moveCameraTowards(int x, int y, int maxStep) {
		int dx = x - cameraX;
		int dy = y - cameraY;
		int absX = Math.abs(dx);
		int absY = Math.abs(dy);
		// The longer axis moves up to maxStep and the other in proportion; e.g. dx 30, dy 10,
		// maxStep 6 steps by (6, 2). Returns true only when no step was needed.
		if (absX >= absY) {
			if (absX > maxStep) {
				absY = maxStep * absY / absX;
				absX = maxStep;
			}
		} else if (absY > maxStep) {
			absX = maxStep * absX / absY;
			absY = maxStep;
		}
		int stepX;
		if (dx < 0) {
			stepX = -absX;
		} else {
			stepX = absX;
		}
		int stepY;
		if (dy < 0) {
			stepY = -absY;
		} else {
			stepY = absY;
		}
		cameraX += stepX;
		cameraY += stepY;
		if (stepX == 0 && stepY == 0) {
			return true;
		}
		return false;
	}

	public static void setCameraBounds(int left, int top, int right, int bottom) {
		// Takes a pixel rectangle and stores it as a camera range; only a change snaps the camera
		// and refreshes it at once.
		int maxX = right - 176;
		int maxY = bottom - 176;
		if (cameraMinX != left || cameraMaxX != maxX || cameraMinY != top || cameraMaxY != maxY) {
			cameraMinX = left;
			cameraMaxX = maxX;
			cameraMinY = top;
			cameraMaxY = maxY;
			cameraSnap = true;
			if (cameraTarget != null) {
				updateCamera();
			}
			cameraDirty = true;
			cameraMoved = true;
		}
	}

	public static int getScreenCell(int x, int y) {
		// Numbers 176-pixel screen cells as row * 100 + column; (400, 200) gives 102.
		return y / 176 * 100 + x / 176;
	}

	public static byte[] readBytes(DataInputStream stream, int length) throws Exception {
		// Allocates length bytes and fills them with one read call.
		byte[] bs = new byte[length];
		stream.read(bs);
		return bs;
	}

	// Fills data from the stream, or as much of it as the stream holds
	public static void readAll(InputStream stream, byte[] data) throws IOException {
		int n = 0;
		int r;
		while (n < data.length && (r = stream.read(data, n, data.length - n)) > 0) {
			n += r;
		}
	}

	public static int clamp(int value, int min, int max) {
		// When min exceeds max the result is max.
		return Math.min(Math.max(value, min), max);
	}

	/**
	 * Returns a value from min to max inclusive, in either argument order.
	 */
	public static int randomRange(int min, int max) {
		if (max == min) {
			return min;
		}
		if (max < min) {
			int swap = min;
			min = max;
			max = swap;
		}
		int value;
		if ((value = random.nextInt()) < 0) {
			value = -value;
		}
		return value % (max - min + 1) + min;
	}

	private static int highestBit(int value) {
		int bit;
		int limit;
		// Binary search for the highest set bit; 0x2000 gives 13, and 0 gives 0.
		if (value >= 65536) {
			bit = 16;
			limit = 16777216;
		} else {
			bit = 0;
			limit = 256;
		}
		int limit2;
		if (value >= limit) {
			bit += 8;
			limit2 = limit << 4;
		} else {
			limit2 = limit >> 4;
		}
		int limit3;
		if (value >= limit2) {
			bit += 4;
			limit3 = limit2 << 2;
		} else {
			limit3 = limit2 >> 2;
		}
		int limit4;
		if (value >= limit3) {
			bit += 2;
			limit4 = limit3 << 1;
		} else {
			limit4 = limit3 >> 1;
		}
		if (value >= limit4) {
			bit++;
		}
		return bit;
	}

	// Square root in 8.8 fixed point, by Newton iteration
	public static int fixedSqrt(int value) {
		int guess = value;
		while (true) {
			// Input and result are 8.8 fixed point: 4.0 (1024) gives 512 (2.0). Zero divides by
			// zero.
			int next = guess + (int) (((long) value << 8) / guess) >> 1;
			if ((guess >= next ? guess - next : next - guess) <= 1) {
				return guess;
			}
			guess = next;
		}
	}

	public static int approxDistance(int dx, int dy) {
		if (dx < 0) {
			dx = -dx;
		}
		if (dy < 0) {
			dy = -dy;
		}
		int min;
		int max;
		if (dx < dy) {
			min = dx;
			max = dy;
		} else {
			min = dy;
			max = dx;
		}
		// About 0.961 * max + 0.398 * min; e.g. (3, 4) gives (984 + 306) >> 8 = 5.
		return (max << 8) - (max << 3) - (max << 1) + (min << 6) + (min << 5) + (min << 2) + (min << 1) >> 8;
	}

	public static int octagonalDistance(int dx, int dy) {
		if (dx < 0) {
			dx = -dx;
		}
		if (dy < 0) {
			dy = -dy;
		}
		int min = dx > dy ? dy : dx;
		// dx + dy minus about 0.625 of the smaller; e.g. (3, 4) gives 7 - 1 - 0 + 0 = 6.
		return dx + dy - (min >> 1) - (min >> 2) + (min >> 3);
	}

	// Sine (true) or cosine (false) of an angle in degrees, scaled by 256
	public static int sinCos(int angle, boolean sine) {
		int sign = 1;
		if (angle > 360 || angle < -360) {
			angle %= 360;
		}
		if (angle < 0) {
			angle += 360;
		}
		// E.g. cos 120 becomes -sinTable[60 complement] = -sinTable[30] = -128, and sin 210
		// becomes -sinTable[30] = -128.
		if (sine) {
			if (angle > 180) {
				angle -= 180;
				sign = -1;
			}
			if (angle > 90) {
				angle = 180 - angle;
			}
			return sinTable[angle] * sign;
		}
		if (angle > 180) {
			angle = 360 - angle;
		}
		if (angle > 90) {
			angle = 180 - angle;
			sign = -1;
		}
		return sinTable[90 - angle] * sign;
	}

	public static int angleOf(int dx, int dy) {
		int negX = 0;
		int negY = 0;
		if (dx < 0) {
			dx = -dx;
			negX = 1;
		}
		if (dy < 0) {
			dy = -dy;
			negY = 1;
		}
		if (dx == 0) {
			if (negY == 1) {
				return 270;
			}
			return 90;
		}
		if (dy == 0) {
			if (negX == 1) {
				return 180;
			}
			return 0;
		}
		// Picks the first table angle whose tangent exceeds dy/dx in 16.16, e.g. (1, 1) gives 46
		// and (-1, 1) gives 134.
		int tan = (dy << 16) / dx;
		int angle;
		for (angle = 1; angle < 90 && tan >= atanTable[angle]; angle++) {
		}
		if (negX == 0) {
			if (negY == 0) {
				return angle;
			}
			return 360 - angle;
		}
		if (negY == 0) {
			return 180 - angle;
		}
		return 180 + angle;
	}

	public static void recordStat(int stat) {
		switch (stat) {
		case 3:
			// Strikes: at difficulty 1 the limit is 3, so the fourth strike shows failure message
			// 73; the stat is then counted below.
			if (++strikeCount > strikeLimits[difficulty]) {
				setScreenState((byte) 15, 73);
			}
			break;

		case 5:
			// Level start time in seconds.
			statValues[5] = (int) (System.currentTimeMillis() / 1000L);
			return;

		case 6: {
			// Elapsed seconds; stat 0 is reduced by stat 1 before scoring.
			statValues[5] = (int) (System.currentTimeMillis() / 1000L - statValues[5]);
			statValues[0] -= statValues[1];
			scoreValues = new int[6];
			int multiplier = 1;
			// Multiplier 2 to the power of difficulty, e.g. 4 at difficulty 2, and 0 when the
			// no-score cheat bit is set.
			for (int i = 0; i < difficulty; i++) {
				multiplier *= 2;
			}
			if ((cheatMode & 0x80) != 0) {
				multiplier = 0;
			}
			scoreValues[0] = statValues[0] * statMultipliers[0] * multiplier;
			scoreValues[1] = statValues[1] * statMultipliers[1] * multiplier;
			scoreValues[2] = statValues[2] * statMultipliers[2] * multiplier;
			int penalty;
			// Penalties are capped at -1000 before the multiplier, e.g. 7 * -200 = -1400 becomes
			// -1000.
			if ((penalty = statValues[3] * statMultipliers[3]) < -1000) {
				penalty = -1000;
			}
			scoreValues[3] = penalty * multiplier;
			int penalty2;
			if ((penalty2 = statValues[4] * statMultipliers[4]) < -1000) {
				penalty2 = -1000;
			}
			scoreValues[4] = penalty2 * multiplier;
			int timeBonus = 2000;
			// Under 180 seconds the time bonus doubles to 4000.
			if (statValues[5] < 180) {
				timeBonus = 4000;
			}
			scoreValues[5] = timeBonus * multiplier;
			return;
		}
		}
		// Other stats, and stat 3 after its check, are just counted.
		statValues[stat]++;
	}

	private static void drawStatsScreen(Graphics graphics) {
		Sprite.fillArea(graphics, 0, 0, 176, 204);
		graphics.setColor(0xff000000);
		graphics.fillRect(0, 0, 176, 204);
		drawTextId(graphics, 54, 88, 8, 1, 0, 0);
		Sprite.fillArea(graphics, 0, 0, 176, 204);
		graphics.setColor(0xff444444);
		graphics.drawRoundRect(7, 28, 161, 140, 2, 2);
		drawTextId(graphics, 42, 88, 32, 17, 0, 0);
		int total = 0;
		// The total of all six parts shows on both pages; page 0 lists stats 0 to 2, page 1 stats
		// 3 to 5.
		for (int i = 0; i < 6; i++) {
			total += scoreValues[i];
		}
		if (statsPage == 0) {
			for (int i = 0; i < 3; i++) {
				int y;
				if (i == 0) {
					y = 23 + (i + 2) * 20;
				} else {
					y = 25 + (i + 2) * 20;
				}
				drawTextId(graphics, 43 + i, 15, y, 20, 0, 0);
				drawTextString(graphics, "" + statValues[i], 117, y, 24, 0, 0);
				drawTextString(graphics, "" + scoreValues[i], 161, y, 24, 0, 0);
			}
		} else if (statsPage == 1) {
			for (int i = 3; i < 6; i++) {
				int y;
				if (i == 0) {
					y = 23 + (i - 1) * 20;
				} else {
					y = 25 + (i - 1) * 20;
				}
				drawTextId(graphics, 43 + i, 15, y, 20, 0, 0);
				drawTextString(graphics, "" + statValues[i], 117, y, 24, 0, 0);
				drawTextString(graphics, "" + scoreValues[i], 161, y, 24, 0, 0);
			}
		}
		Sprite.fillArea(graphics, 0, 0, 176, 204);
		graphics.drawLine(7, 142, 168, 142);
		drawTextId(graphics, 49, 15, 147, 20, 0, 0);
		drawTextString(graphics, "" + total, 159, 147, 24, 0, 0);
		if (statsPage == 0) {
			// The hint blinks on page 0, 4 frames on and 4 off.
			if ((frameCount / 4L & 1L) == 0L) {
				drawWrappedText(graphics, 50, 88, 180, 176, 1, 1000, 1000, 0, 0, 17, 1);
				return;
			}
		} else {
			drawWrappedText(graphics, 50, 88, 180, 176, 1, 1000, 1000, 0, 0, 17, 1);
		}
	}

	private static void drawBottomHud(Graphics graphics) {
		// Leaves the colour set to green.
		graphics.drawImage(hudBuffer, 0, 176, 0);
		int color = screenGraphics.getColor();
		int green = 0x00ff00;
		if (color != green) {
			screenGraphics.setColor(green);
		}
		screenGraphics.fillTriangle(170, 197, 174, 197, 172, 200);
		screenGraphics.setColor(green);
	}

	public static void drawHudIcon(int icon, int frame, int max) {
		if (!hudInitialized) {
			// The first call draws the base frame once before the requested icon.
			hudInitialized = !hudInitialized;
			drawHudIcon(0, 0, 0);
		}
		Sprite sprite = Sprite.sprites[18];
		switch (icon) {
		case 2: {
			// Gauge: value is mapped to a frame by step = max / (frames - 1), rounded up; e.g. max
			// 100 with 5 frames gives step 25, and 30 gives frame 2.
			int step = max / (sprite.getFrameCount(icon) - 1);
			frame = (frame + step - 1) / step;
			break;
		}

		case 100:
			// Bar up to 33 pixels, e.g. 50 fills 16.
			hudGraphics.setColor(0xff000000);
			hudGraphics.fillRect(138, 6, 33, 2);
			hudGraphics.setColor(0xff0000);
			hudGraphics.fillRect(138, 6, frame * 33 / 100, 2);
			return;
		}
		sprite.draw(hudGraphics, 88, 0, icon, frame >= 0 ? frame : 0, false);
	}

	public static void updateHealthHud(int value, boolean focused) {
		playerFocused = focused;
		// When focused and alive, a positive value shows icon 13 at frame value / 8 (at least 1);
		// otherwise icon 14 and the health gauge scaled to maxHealth are redrawn.
		if (playerFocused && Actor.player.health > 0) {
			int step = value / 8;
			if (value > 0 && step == 0) {
				step = 1;
			} else if (value < 0) {
				step = 0;
			}
			if (step > 0) {
				drawHudIcon(13, step, 28);
				return;
			}
			drawHudIcon(14, 0, 0);
			drawHudIcon(2, Actor.player.health, Actor.player.maxHealth);
			return;
		}
		drawHudIcon(14, 0, 0);
		drawHudIcon(2, Actor.player.health, Actor.player.maxHealth);
	}

	private static void checkSpecialState() {
		// A linked actor in state 23 with parameter 4 ends the level; otherwise play resumes
		// unless a second hint is waiting.
		if (linkedActorId != 0) {
			Actor actor = Actor.actors[linkedActorId];
			if (actor.state == 23 && actor.params[0] == 4) {
				setScreenState((byte) 9, 0);
				linkedActorId = 0;
				return;
			}
			if (hudTimers[13] <= 0) {
				setScreenState((byte) 0, 0);
			}
		}
	}

	private static void loadSave() {
		try {
			// Loads record 1 into saveData; without a record the bytes stay as they are, and
			// errors are ignored.
			RecordStore store = RecordStore.openRecordStore("SC4", true);
			if (store.getNumRecords() != 0) {
				store.getRecord(1, saveData, 0);
			}
			store.closeRecordStore();
		} catch (Exception localException) {
		}
	}

	private static void saveRecord() {
		try {
			RecordStore store = RecordStore.openRecordStore("SC4", true);
			// The first save creates record 1; later saves overwrite it.
			if (store.getNumRecords() == 0) {
				store.addRecord(saveData, 0, 89);
			} else {
				store.setRecord(1, saveData, 0, 89);
			}
			store.closeRecordStore();
		} catch (Exception localException) {
		}
	}

	private static int getScore(int mission, int difficultyLevel) {
		int offset = (mission + 7 * difficultyLevel) * 3 + 5;
		// 24-bit score, most significant byte first; the masks undo sign extension, so 0x01, 0x86,
		// 0xA0 gives 100000.
		return (saveData[offset] << 16 & 0xff0000 | saveData[offset + 1] << 8 & 0xff00 | saveData[offset + 2] & 0xff) & 0xffffff;
	}
}
