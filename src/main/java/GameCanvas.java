/*
 * This canvas owns the game's screen and its update loop. The constructor switches to full-screen
 * mode, loads the shared small system font into both font fields and reads the yes/no dialog
 * images. It then enters state 0 and starts a thread that runs this object's run method. Almost
 * all game data is kept in fields. The static ones are shared by every instance, the per-instance
 * pools hold fixed slots for sprites, enemy definitions and effects, and a static image cache is
 * keyed by string. Setup must finish before the thread starts, because the loop reads these fields
 * concurrently.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.lcdui.Graphics;
import java.util.Vector;
import javax.microedition.rms.RecordStore;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.media.Manager;

/**
 * Main game canvas and loop.
 */
public final class GameCanvas extends Canvas implements Runnable {
	private int startStage = 0;
	private int dialogWidth = 128;
	private int dialogHeight = 128;
	private static boolean inputBlocked = false;
	private String[] helpLines = null;
	private String[] aboutLines = null;
	private String[] hintTexts = null;
	private int stagePhase = 0;
	private int scrollOffset = 0;
	private int startTileX = 0;
	private int startTileY = 0;
	/**
	 * Ten slots each: the first four start at 10 and the remaining six at 0, and the two arrays
	 * begin with identical contents.
	 */
	private int[] stageStartTileX = { 10, 10, 10, 10, 0, 0, 0, 0, 0, 0 };
	private int[] stageStartTileY = { 10, 10, 10, 10, 0, 0, 0, 0, 0, 0 };
	private int exitCountdown = 0;
	private boolean soundOn = false;
	public static boolean vibrationOn = false;
	private int menuIndex = 0;
	private String[] infoLines = null;
	public static int stage = 0;
	private static int savedStage = 0;
	private int mainMenuCursor = 0;
	private boolean menuShown = false;
	private int loadProgress = 0;
	private int currentLine;
	private String[] dialogLines = null;
	private byte[] levelData = null;
	private byte[] mapData = null;
	private int readIndex = 0;
	private int mapCols = 0;
	private int mapRows = 0;
	private int tileWidth = 0;
	private int tileHeight = 0;
	private byte[][] tileLayer;
	private byte[][] collisionRows;
	private static Image[] buttonImages = null;
	private Image[] frameImages = null;
	private Image logoImage = null;
	private Image[] menuImages = null;
	private Image leftSoftKeyImage = null;
	private Image rightSoftKeyImage = null;
	private Image yesImage = null;
	private Image noImage = null;
	private Image aimImage = null;
	private Image[] chapterImages = null;
	private Image[] shopImages = null;
	private Image saleImage = null;
	private Image equipImage = null;
	private Image rHeadImage = null;
	private Image dzHeadImage = null;
	private Image jgHeadImage = null;
	private Image qrzHeadImage = null;
	private Image failImage = null;
	private Image timeImage = null;
	private Image timeNumImage = null;
	private Image[] numberImages = null;
	private Image[] uiImages = null;
	static Image dialogBgImage = null;
	private static Image pointerImage = null;
	private int dialogGroup = 0;
	private static Font font;
	public static Font sharedFont;
	/**
	 * -1 matches no state, so it marks that no state has been entered yet. The constructor calls
	 * enterState(0) before the loop thread exists.
	 */
	private int state = -1;
	/**
	 * Static, so the value is shared by every canvas instance and outlives any one of them.
	 */
	private static int subState = -1;
	public static int frameCounter = 0;
	private static int globalTick = 0;
	private static int tickInterval = 50;
	private iApp app = null;
	private Thread gameThread = null;
	private static boolean leftSoftKeyDown = false;
	private static boolean rightSoftKeyDown = false;
	private static boolean fireKeyDown = false;
	private static boolean upKeyDown = false;
	private static boolean downKeyDown = false;
	private static boolean leftKeyDown = false;
	private static boolean rightKeyDown = false;
	private static boolean starKeyDown = false;
	private static boolean poundKeyDown = false;
	private static boolean anyKeyDown = false;
	private static boolean key0Down = false;
	private static boolean key1Down = false;
	private static boolean key3Down = false;
	private static boolean key7Down = false;
	private static boolean key9Down = false;
	private int spriteCount;
	private static int effectCount;
	private boolean shaking = false;
	private boolean flashOn = false;
	private int heat = 0;
	private int flashTimer = 0;
	private static int cacheSize = 0;
	/**
	 * cacheKeys and cacheImages are parallel arrays of fixed length 50, so a key at index i
	 * belongs with the image at the same index. Being static, the cache is shared by all
	 * instances.
	 */
	private static String[] cacheKeys = new String[50];
	private static Image[] cacheImages = new Image[50];
	private Sprite player = null;
	/**
	 * Sprites, enemy definitions and effects each have a fixed capacity of 50 slots. Nothing in
	 * the constructor resizes them, so no more than 50 of each can be held.
	 */
	private Sprite[] sprites = new Sprite[50];
	private Enemy[] spriteDefs = new Enemy[50];
	private Effect[] effects = new Effect[50];
	private int textScroll = 0;
	private boolean fading = false;
	private int aggression = 0;
	private int sweepX = 0;
	private int recoil = 0;
	private int settingsCursor = 0;
	private int marqueeOffset = 0;
	private int backgroundColor = 0;
	private int coverOffsetX = 0;
	private int coverOffsetY = 0;
	private boolean scopeDialogOpen = false;
	private String[] hintLines = null;
	private String playerName = null;
	private int storyPage = 0;
	private int circleSize = 0;
	private int fadeEdge = 0;
	private boolean attacking = false;
	/**
	 * enemyXs and enemyYs pair by index to give nine positions in three groups of three rows (98,
	 * 214, 340). For example, index 4 gives (243, 214) and index 6 gives (83, 95).
	 */
	private int[] enemyXs = { 82, 82, 82, 243, 243, 243, 83, 83, 83 };
	private int[] enemyYs = { 98, 214, 340, 98, 214, 340, 95, 214, 340 };
	private int chapterCursor = 0;
	private int weaponIndex = 0;
	/**
	 * Only the first entry starts true in each of these boolean tables.
	 */
	private boolean[] chapterUnlocked = { true, false, false, false };
	private int selectScreen = 0;
	private boolean[] weaponOwned = { true, false, false };
	private boolean[] weaponEquipped = { true, false, false };
	private int[] damageTable = { 2, 3, 5 };
	private int[] swayAmounts = { 1, 1, 1 };
	/**
	 * weaponPrices has a first entry of 0, so index 0 costs nothing, while indexes 1 and 2 cost
	 * 8000 and 15000. Its length of three matches damageTable and swayAmounts.
	 */
	private int[] weaponPrices = { 0, 8000, 15000 };
	private int selectedChapter = 0;
	private int gold = 0;
	private boolean offerTutorial = false;
	private int[] highlightIndexes = null;
	private Image selectImage = null;
	private int panelSize = 0;
	private boolean panelOpen = false;
	private int playerSkin = 0;
	private int hintScroll = 0;
	private int circleX = 0;
	private int circleY = 0;
	private int idlePoseRoll = 0;
	private boolean alertActive = false;
	private int alertTimer = 0;
	private int phaseKillGoal = 5;
	private boolean paused = false;
	private static boolean coverSliding = false;
	private boolean coverSnapPending = false;
	private int mapId = 0;
	private int viewZone = 0;
	private int savedX = 0;
	private int savedY = 0;
	private boolean fireRefused = false;
	private int fireRefusedTicks = 0;
	private boolean resultPending = false;
	private boolean missionFailed = false;
	private boolean tutorialMode = false;
	static int dialogsClosed = 0;
	private boolean freeShots = false;
	private int heatHintStage = 0;
	private boolean hintDialog = false;
	private boolean aggressionPointerShown = false;
	private boolean heatPointerShown = false;
	private int[] stageTimeLimits = { 120, 300, 180, 120 };
	private boolean alarmOn = false;
	private int alarmTicks = 0;
	private int reloadHintStage = 0;
	private int aggressionHintStage = 0;
	private int shotX = 0;
	private int shotY = 0;
	private boolean coverRequested = false;
	private int missHintStep = 0;
	private int secondMissHintStep = 0;
	private int bodyHitHintStep = 0;
	private int headHitHintStep = 0;
	private boolean tutorialHitThisShot = false;
	private int aimOffsetX = 0;
	private int aimOffsetY = 0;
	private boolean swayingLeft = false;
	private boolean swayingUp = false;
	private int checkpointIndex = 0;
	private int spawnX = 0;
	private int escortX = 0;
	private int escortY = 0;
	private int alarmGuardX = 0;
	private int alarmGuardY = 0;
	private boolean escortFarRight = false;
	private int countdown = 0;
	private int phaseKills = 0;
	static boolean inCover = false;
	private boolean minionRespawnPending = false;
	private Image mapImage = null;
	private boolean[] targetsAlive = null;
	private int targetCount = 0;
	/**
	 * slotXs and slotYs pair by index over nine entries. The width steps up per group
	 * of three (42, 84, 127) and the height cycles 38, 69, 100 within each group. For example,
	 * index 5 gives 84 by 100.
	 */
	private int[] slotXs = { 42, 42, 42, 84, 84, 84, 127, 127, 127 };
	private int[] slotYs = { 38, 69, 100, 38, 69, 100, 38, 69, 100 };
	private boolean[] enemyAlive = null;
	private boolean[] hasHostage = null;
	private int rounds = 0;
	private boolean startReloading = false;
	private Image[] debrisImages = null;
	private int activeTurret = 0;
	private int bossPhase = 0;
	private int headshots = 0;
	private int kills = 0;
	/**
	 * Eleven text lines fit on each page of the scrolling help and about screens.
	 */
	private int linesPerPage = 11;
	private boolean hasMoreHelp = false;
	private boolean aboutHasMore = false;
	private int aboutPage = 0;
	private int textPage = 0;
	private int loadMode = 0;
	private int menuPage = 0;
	private int gameMode = 0;
	private boolean modeInitialized = false;
	private int lastScriptTile;
	private int scriptIndex = -1;
	private boolean scriptPending;
	private int viewX = 0;
	private int viewY = 0;
	private Image tilesetImage = null;
	private String[] scriptCommands;
	private int[] scriptTiles;
	private boolean hasScripts = false;
	private Image mapBuffer = null;
	private Image rowBuffer = null;
	private int fileLength = 0;
	private boolean reading = true;
	private int visibleCols;
	private int visibleRows;
	private static Player soundPlayer;
	private static int lastClip = -1;
	/**
	 * This must be declared above confirmText, promptTexts and limits. Static initializers run in
	 * source order, and a field placed earlier would read 0 instead of 4.
	 */
	private static int messageCount = 4;
	private String[] listCText = null;
	private int dialogState = 0;
	private static int attemptCount = 0;
	private int price = 1;
	private int quantity = 1;
	private PurchaseHelper purchase = null;
	private String channelCode = "CHANNEL_CODE_PLACEHOLDER";
	private String serviceCode = "SERVICE_CODE_PLACEHOLDER";
	/**
	 * Built once per instance by splicing the current messageCount (4) between two fixed text
	 * pieces.
	 */
	private String confirmText = new StringBuffer(
			"\u672c\u4e1a\u52a1\u9700\u652f\u4ed84\u5143\uff0c\u6bcf\u6761\u4f9b\u8d39\u77ed\u4fe11\u5143\uff0c\u5171\u9700\u53d1\u9001")
		.append(messageCount)
		.append("\u6761\u4f9b\u8d39\u77ed\u4fe1\u3002\u8bf7\u70b9\u51fb\u786e\u5b9a\u53d1\u9001\u7b2c")
		.toString();
	/**
	 * A one-element static array whose text includes messageCount, evaluated at class
	 * initialization.
	 */
	private static final String[] promptTexts = { new StringBuffer(
			"\u5f00\u542f\u5168\u90e8\u5173\u5361\uff0c\u9700\u652f\u4ed8\u4fe1\u606f\u8d394\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff0c\u7ee7\u7eed\u70b9\u64ad\u5f00\u59cb\u540e\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5171\u53d1")
		.append(messageCount).append("\u6761\u77ed\u4fe1\uff0c\u5df2\u53d1\u9001")
		.toString() };
	/**
	 * Twelve counters, all starting at zero, which is the same length as limits.
	 */
	private static int[] countTable = new int[12];

	/**
	 * Twelve entries, each copied from messageCount at class load, so every entry is 4. Later
	 * changes to messageCount do not update these entries.
	 */
	private static final int[] limits = { messageCount, messageCount,
			messageCount, messageCount, messageCount, messageCount,
			messageCount, messageCount, messageCount, messageCount,
			messageCount, messageCount };

	public GameCanvas(iApp app) {
		// Requested first so the canvas works with the full-screen size from the start.
		setFullScreenMode(true);
		this.app = app;
		// Both fonts are the same plain small system font. sharedFont is public static so other
		// classes can read it directly.
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		sharedFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		// Only the yes and no images are kept in fields here.
		yesImage =
			GraphicsUtil.loadImage("/ui/yes.png");
		noImage =
			GraphicsUtil.loadImage("/ui/no.png");
		GraphicsUtil.loadImage("/ui/sys.png");
		GraphicsUtil.loadImage("/ui/menu.png");
		// Hides the title menu and sets playerSkin to 1 before the first state is entered.
		menuShown = false;
		playerSkin = 1;
		// This runs before the thread starts, so the loop's first tick already finds state 0 in
		// place.
		enterState(0);
		// The thread is started last because run executes concurrently with this constructor.
		// Starting it earlier could let the loop read fonts, images or state before they are
		// assigned.
		gameThread = new Thread(this);
		gameThread.start();
	}

/*
 * Draws every screen of a fixed 240x320 game from one paint method that switches on the state
 * field: splash logo, loading bars, title menus, paged text screens, two in-game views and several
 * screens handed to helper painters. The two game-play states, 8 and 25, draw a scrolled map, then
 * sprites sorted by y, then fixed layers and effects, and finally overlays chosen by subState
 * plus the HUD. Apart from the title marquee offset and the positions of aim-following effects,
 * painting only reads fields, so whatever drives the game must set state, subState, cursors,
 * counters and text arrays before a repaint. After any state the clip is reset and two optional
 * corner images are drawn over the result.
 */
/**
 * Every coordinate assumes a 240x320 screen whose centre is (120,160); the canvas size is never
 * queried, so layouts do not adapt to other displays.
 */


    /**
     * Draws one full frame for the current state; sub-screens 6, 10, 31, 32, 36, 40 and 41 are
     * drawn by helper painters, and game-play overlays stack in a fixed order so later ones cover
     * earlier ones.
     */
    protected final void paint(Graphics graphics) {
        graphics.setFont(font);
        // Row counter for whichever title list is drawn; it is not reset between the three
        // menuPage blocks, which works because only one of them can match.
        int row = 0;
        switch (state) {
            case 0:
                graphics.setColor(backgroundColor);
                graphics.fillRect(0, 0, 240, 320);
                // The logo is centred on the screen.
                graphics.drawImage(logoImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                break;
            // Loading bar: a 1 px white line at y 280, then the clip is narrowed to the progress
            // width and the line is refilled blue, so only that part turns blue.
            case 1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                graphics.drawString("\u52a0\u8f7d\u4e2d...", 120, 258, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(16777215);
                graphics.fillRect(0, 280, 240, 1);
                graphics.setClip(0, 280, (240 * loadProgress) / 10, 1);
                graphics.setColor(255);
                graphics.fillRect(0, 280, 240, 1);
                GraphicsUtil.resetClip(graphics);
                break;
            case 2:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(menuImages[0], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                if (!menuShown) {
                    // Blink: visible on five frames out of every eight.
                    if (frameCounter % 8 <= 4) {
                        GraphicsUtil.drawText(graphics, "\u6309\u4efb\u610f\u952e\u5f00\u59cb", 120, 280, 0, 16776960, Graphics.TOP | Graphics.HCENTER);
                    }
                    break;
                }
                // Row i sits at y = 198 + 23i - 23 = 175 + 23i, so row 0 is at 175 and row 2 at
                // 221; unselected rows use plate [1] at x 83 with white text at x 108.
                if (menuPage == 0) {
                    while (true) {
                        if (row >= TextResources.mainMenu.length) {
                            break;
                        }
                        if (row != mainMenuCursor) {
                            graphics.drawImage(menuImages[1], 83, ((198 + (row * 23)) - 23), 0);
                        }
                        row++;
                    }
                    // The selected row is drawn after the others with plate [2] at x 63 and yellow
                    // text at x 88, 20 px left of the rest.
                    graphics.drawImage(menuImages[2], 63, ((198 + (mainMenuCursor * 23)) - 23), 0);
                    for (int i = 0; i < TextResources.mainMenu.length; i++) {
                        if (i != mainMenuCursor) {
                            GraphicsUtil.drawText(graphics, TextResources.mainMenu[i], 108, ((198 + (i * 23)) - 23), 0, 16777215, 0);
                        }
                    }
                    GraphicsUtil.drawText(graphics, TextResources.mainMenu[mainMenuCursor], 88, (198 + (mainMenuCursor * 23)) - 23, 0, 16776960, 0);
                }
                if (menuPage == 1) {
                    while (true) {
                        if (row >= TextResources.modeMenu.length) {
                            break;
                        }
                        if (row != mainMenuCursor) {
                            graphics.drawImage(menuImages[1], 83, ((198 + (row * 23)) - 23), 0);
                        }
                        row++;
                    }
                    graphics.drawImage(menuImages[2], 63, ((198 + (mainMenuCursor * 23)) - 23), 0);
                    for (int i = 0; i < TextResources.modeMenu.length; i++) {
                        if (i != mainMenuCursor) {
                            GraphicsUtil.drawText(graphics, TextResources.modeMenu[i], 108, ((198 + (i * 23)) - 23), 0, 16777215, 0);
                        }
                    }
                    GraphicsUtil.drawText(graphics, TextResources.modeMenu[mainMenuCursor], 88, (198 + (mainMenuCursor * 23)) - 23, 0, 16776960, 0);
                    // Scroll the description of the selected entry as a marquee
                    marqueeOffset += 6;
                    // length << 4 allows 16 px per character before the marquee wraps.
                    if (marqueeOffset > TextResources.modeInfo[mainMenuCursor].length() << 4) {
                        marqueeOffset = 0;
                    }
                    graphics.setColor(0);
                    // Clears the 30 px band just above the selected row (y = 145 + 23c) and clips
                    // it to x 20..220, so the description enters at x 200 and slides left.
                    graphics.fillRect(0, ((198 + (mainMenuCursor * 23)) - 30) - 23, 240, 30);
                    graphics.setClip(20, ((198 + (mainMenuCursor * 23)) - 30) - 23, 200, 30);
                    graphics.setColor(16777215);
                    graphics.drawString(TextResources.modeInfo[mainMenuCursor], 200 - marqueeOffset, ((198 + (mainMenuCursor * 23)) - 30) + 3 - 23, 0);
                    // Row 0 also draws its notice in red at the same offset over the description.
                    if (mainMenuCursor == 0) {
                        graphics.setColor(16711680);
                        graphics.drawString(TextResources.modeNotice[mainMenuCursor], 200 - marqueeOffset, ((198 + (mainMenuCursor * 23)) - 30) + 3 - 23, 0);
                    }
                    GraphicsUtil.resetClip(graphics);
                }
                if (menuPage == 2) {
                    while (true) {
                        if (row >= TextResources.storyMenu.length) {
                            break;
                        }
                        if (row != mainMenuCursor) {
                            graphics.drawImage(menuImages[1], 83, ((198 + (row * 23)) - 23), 0);
                        }
                        row++;
                    }
                    graphics.drawImage(menuImages[2], 63, ((198 + (mainMenuCursor * 23)) - 23), 0);
                    for (int i = 0; i < TextResources.storyMenu.length; i++) {
                        if (i != mainMenuCursor) {
                            GraphicsUtil.drawText(graphics, TextResources.storyMenu[i], 108, ((198 + (i * 23)) - 23), 0, 16777215, 0);
                        }
                    }
                    GraphicsUtil.drawText(graphics, TextResources.storyMenu[mainMenuCursor], 88, (198 + (mainMenuCursor * 23)) - 23, 0, 16776960, 0);
                }
                break;
            case 3:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                graphics.drawString("\u5e2e\u52a9", 120, 0, Graphics.TOP | Graphics.HCENTER);
                if (helpLines != null) {
                    if (textPage < helpLines.length / linesPerPage) {
                        int line = (textPage * linesPerPage);
                        while (true) {
                            if (line >= (textPage * linesPerPage) + linesPerPage) {
                                break;
                            }
                            // Each line is centred at x 120, 22 px apart starting at y 22, counted
                            // from the first line of the page.
                            graphics.drawString(helpLines[line], 120, 22 + ((line - (textPage * linesPerPage)) * 22), Graphics.TOP | Graphics.HCENTER);
                            line++;
                        }
                    } else {
                        int line = (textPage * linesPerPage);
                        while (true) {
                            // When the length is an exact multiple of linesPerPage, the page equal
                            // to length / linesPerPage takes this branch with a count of zero and
                            // shows no lines.
                            if (line >= (textPage * linesPerPage) + (helpLines.length % linesPerPage)) {
                                break;
                            }
                            graphics.drawString(helpLines[line], 120, 22 + ((line - (textPage * linesPerPage)) * 22), Graphics.TOP | Graphics.HCENTER);
                            line++;
                        }
                    }
                }
                if (hasMoreHelp) {
                    graphics.setColor(16777215);
                    graphics.drawString("\u7ffb\u9875", 0, 298, 0);
                }
                break;
            // About screen: same paging as help, but left-aligned at x 10 with rows starting at y
            // 62 and its own page index aboutPage.
            case 4:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                graphics.drawString("\u5173\u4e8e", 120, 10, Graphics.TOP | Graphics.HCENTER);
                if (aboutLines != null) {
                    if (aboutPage < aboutLines.length / linesPerPage) {
                        int line = (aboutPage * linesPerPage);
                        while (true) {
                            if (line >= (aboutPage * linesPerPage) + linesPerPage) {
                                break;
                            }
                            graphics.drawString(aboutLines[line], 10, 62 + ((line - (aboutPage * linesPerPage)) * 22), 0);
                            line++;
                        }
                    } else {
                        int line = (aboutPage * linesPerPage);
                        while (true) {
                            if (line >= (aboutPage * linesPerPage) + (aboutLines.length % linesPerPage)) {
                                break;
                            }
                            graphics.drawString(aboutLines[line], 10, 62 + ((line - (aboutPage * linesPerPage)) * 22), 0);
                            line++;
                        }
                    }
                }
                if (aboutHasMore) {
                    graphics.setColor(16777215);
                    graphics.drawString("\u7ffb\u9875", 10, 298, 0);
                }
                break;
            // Same loading bar as state 1.
            case 5:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                graphics.drawString("\u52a0\u8f7d\u4e2d...", 120, 258, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(16777215);
                graphics.fillRect(0, 280, 240, 1);
                graphics.setClip(0, 280, (240 * loadProgress) / 10, 1);
                graphics.setColor(255);
                graphics.fillRect(0, 280, 240, 1);
                GraphicsUtil.resetClip(graphics);
                break;
            case 6:
                drawSubMenu(graphics);
                break;
            // State 7 shows the loading bar until fading is set, then a filled disc of circleSize
            // centred on circleX/circleY.
            case 7:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                if (!fading) {
                    graphics.setColor(16777215);
                    graphics.drawString("\u52a0\u8f7d\u4e2d...  ", 120, 296, Graphics.TOP | Graphics.HCENTER);
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 280, 240, 1);
                    graphics.setColor(255);
                    graphics.setClip(0, 280, (240 * loadProgress) / 10, 1);
                    graphics.fillRect(0, 280, 240, 1);
                    GraphicsUtil.resetClip(graphics);
                } else {
                    graphics.setColor(3778845);
                    graphics.fillArc(circleX - (circleSize / 2), circleY - (circleSize / 2), circleSize, circleSize, 0, 360);
                }
                GraphicsUtil.resetClip(graphics);
                break;
            // Main game view; any exception while drawing it is caught, printed to the console and
            // ends the switch, and the corner images are still drawn afterwards.
            case 8:
                try {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    // Overlay 11 with shaking shifts the origin by 0 or 2 px each frame; the
                    // translate is not undone, so later drawing, corner images included, moves
                    // with it.
                    if (subState == 11) {
                        if (shaking) {
                            graphics.translate(2 * (frameCounter % 2), 2 * (frameCounter % 2));
                        } else {
                            graphics.translate(0, 0);
                        }
                    }
                    graphics.setColor(1118527);
                    graphics.fillRect(0, 0, 240, 320);
                    // Map scroll by stage: e.g. with coverOffsetY 0 the map is drawn 48 px above
                    // viewY, and each step of coverOffsetY moves it down 1 px.
                    if (stage != 2 && stage != 3) {
                        graphics.drawImage(mapImage, viewX, (viewY - 48) + coverOffsetY, 0);
                    }
                    if (stage == 2) {
                        graphics.drawImage(mapImage, (viewX - 48) + coverOffsetX, viewY, 0);
                    }
                    if (stage == 3) {
                        graphics.drawImage(mapImage, viewX, viewY, 0);
                    }
                    graphics.setClip(0, 0, 240, 320);
                    // Collect the visible sprites and sort them by y so nearer ones are drawn last
                    int visibleCount = 0;
                    // Kinds 0, 1, 11, 14, 15 and 28 are kept out of the sort; all but kind 0 are
                    // drawn in separate passes below, and kind 0 is not drawn here.
                    int[] order = new int[spriteCount];
                    int[] ys = new int[spriteCount];
                    for (int i = 0; i < ys.length; i++) {
                        if (!(sprites[i].type == 0 || sprites[i].type == 28 || sprites[i].type == 1 || sprites[i].type == 11 || sprites[i].type == 14 || sprites[i].type == 15 || !isOnScreen(sprites[i]))) {
                            ys[visibleCount] = sprites[i].y;
                            order[visibleCount] = i;
                            visibleCount++;
                        }
                    }
                    // Exchange sort on y with the index array swapped in step, so smaller y is
                    // drawn first and ends up behind; cost grows with the square of the visible
                    // count.
                    for (int i = 0; i < visibleCount; i++) {
                        for (int j = i + 1; j < visibleCount; j++) {
                            if (ys[i] > ys[j]) {
                                int swapY = ys[i];
                                ys[i] = ys[j];
                                ys[j] = swapY;
                                int swapIndex = order[i];
                                order[i] = order[j];
                                order[j] = swapIndex;
                            }
                        }
                    }
                    // Visibility and null are checked here because the collection pass only tested
                    // kind and screen position.
                    for (int i = 0; i < visibleCount; i++) {
                        if (!(sprites[order[i]] == null || !sprites[order[i]].active || sprites[order[i]].type == 1 || sprites[order[i]].type == 28 || sprites[order[i]].type == 11 || sprites[order[i]].type == 14 || sprites[order[i]].type == 15)) {
                            sprites[order[i]].draw(graphics, viewX + coverOffsetX, viewY + coverOffsetY);
                        }
                    }
                    // Kind 28 is drawn in array order above all sorted sprites.
                    int slot = 0;
                    while (slot < spriteCount) {
                        if (!(sprites[slot] == null || !sprites[slot].active || sprites[slot].type != 28)) {
                            sprites[slot].draw(graphics, viewX + coverOffsetX, viewY + coverOffsetY);
                        }
                        slot++;
                    }
                    // Kinds 11, 14 and 15 go above kind 28.
                    for (int i = 0; i < spriteCount; i++) {
                        if (!(sprites[i] == null || !sprites[i].active || (sprites[i].type != 11 && sprites[i].type != 14 && sprites[i].type != 15))) {
                            sprites[i].draw(graphics, viewX + coverOffsetX, viewY + coverOffsetY);
                        }
                    }
                    // Stage 2 debris follows the horizontal scroll but not coverOffsetY, matching
                    // the map, which scrolls only horizontally in that stage.
                    if (stage == 2) {
                        graphics.drawImage(debrisImages[0], viewX + coverOffsetX + 180, viewY + 161, 0);
                        graphics.drawImage(debrisImages[1], viewX + coverOffsetX + 193, viewY + 231, 0);
                        graphics.drawImage(debrisImages[2], viewX + coverOffsetX + 48, viewY + 222, 0);
                        graphics.drawImage(debrisImages[3], viewX + coverOffsetX + 86, viewY + 222, 0);
                        graphics.drawImage(debrisImages[4], viewX + coverOffsetX + 139, viewY + 234, 0);
                    }
                    // Kind-1 sprites and the player use viewX/viewY alone, without the scroll
                    // offsets the other layers add.
                    for (int i = 0; i < spriteCount; i++) {
                        if (!(sprites[i] == null || !sprites[i].active || sprites[i].type != 1)) {
                            sprites[i].draw(graphics, viewX, viewY);
                        }
                    }
                    if (player.mode != 1) {
                        player.draw(graphics, viewX, viewY);
                    } else {
                        player.overlay.draw(graphics, 60, 150);
                    }
                    // Only effect types 12 and 13 are drawn in this state, above the player.
                    for (int i = 0; i < effectCount; i++) {
                        if (effects[i] != null && effects[i].active && (effects[i].type == 12 || effects[i].type == 13)) {
                            effects[i].draw(graphics, viewX, viewY);
                        }
                    }
                    // Overlays follow in this order: message box, info dialog, pause menu, red
                    // flash, HUD, then 42, 30, 15, 35 and 24, each covering what came before.
                    if (subState == 10) {
                        graphics.setClip(0, 0, 240, 320);
                        drawCompactDialog(graphics, 0, 220);
                    }
                    if (subState == 18) {
                        // Centred dialog; with the default 128x128 it spans (56,96) to (184,224),
                        // and the text clip trims 10 px at the top and bottom.
                        drawPanel(graphics, (240 - dialogWidth) / 2, (320 - dialogHeight) / 2, dialogWidth, dialogHeight);
                        graphics.setClip((240 - dialogWidth) / 2, ((320 - dialogHeight) / 2) + 10, dialogWidth, dialogHeight - 20);
                        for (int i = 0; i < infoLines.length; i++) {
                            graphics.setColor(0);
                            // Each line is drawn twice, first black 1 px right and down as a
                            // shadow, then in colour on top.
                            graphics.drawString(infoLines[i], 121, (((320 - dialogHeight) / 2) + 10) + (i * 22) + scrollOffset + 1, Graphics.TOP | Graphics.HCENTER);
                            graphics.setColor(16770048);
                            graphics.drawString(infoLines[i], 120, (((320 - dialogHeight) / 2) + 10) + (i * 22) + scrollOffset, Graphics.TOP | Graphics.HCENTER);
                        }
                        GraphicsUtil.resetClip(graphics);
                        if (scrollOffset < 0) {
                            graphics.drawString("v", 120, (320 - ((320 - dialogHeight) / 2)) - 8, Graphics.TOP | Graphics.HCENTER);
                        }
                        if ((infoLines.length - 1) * 22 > dialogHeight - 20 && scrollOffset > (-((infoLines.length - 2) * 22))) {
                            graphics.drawString("^", 120, ((320 - dialogHeight) / 2) + 5, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    // The frame is fixed at (72,88) but the item rows are placed from
                    // dialogHeight, 21 px apart; the selected item is redrawn in yellow over its
                    // black text.
                    if (subState == 16) {
                        drawPanel(graphics, 72, 88, 96, 144);
                        for (int i = 0; i < TextResources.pauseMenu.length; i++) {
                            graphics.setColor(0);
                            graphics.drawString(TextResources.pauseMenu[i], 121, ((((320 - dialogHeight) / 2) + 4) + (i * 21)) + 1, Graphics.TOP | Graphics.HCENTER);
                        }
                        GraphicsUtil.drawText(graphics, TextResources.pauseMenu[menuIndex], 120, ((((320 - dialogHeight) / 2) + 4) + (21 * menuIndex)), 0, 16776960, Graphics.TOP | Graphics.HCENTER);
                    }
                    if (subState == 11 && flashOn) {
                        graphics.setColor(16711680);
                        if (frameCounter % 2 == 0) {
                            graphics.fillRect(0, 0, 240, 320);
                        }
                    }
                    // The HUD is drawn after the red flash, so it stays readable during it.
                    drawHud(graphics);
                    // Yes/no prompt in a full-width frame from y 112, with the two choices at x 20
                    // and x 210.
                    if (subState == 42) {
                        drawPanel(graphics, 0, 112, 240, 96);
                        graphics.setColor(16776960);
                        graphics.drawString("\u662f\u5426\u8fdb\u5165\u6559\u5b66\u6a21\u5f0f\uff1f", 120, 138, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString("\u662f", 20, 182, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString("\u5426", 210, 182, Graphics.TOP | Graphics.HCENTER);
                    }
                    if (subState == 30) {
                        if (panelOpen) {
                            // gameMode 0 always uses the bottom panel, whether or not panelOpen
                            // is set.
                            if (gameMode == 0) {
                                drawDialog(graphics, 0, 250);
                            } else {
                                drawPanel(graphics, 120 - (panelSize / 2), (320 - panelSize) / 2, panelSize, panelSize);
                                graphics.setColor(0);
                                if (missionFailed) {
                                    if (gameMode != 2) {
                                        graphics.drawImage(failImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                                    }
                                    if (gameMode == 2) {
                                        graphics.drawString("\u6a21\u5f0f\u7ed3\u675f", 120, (160 - (panelSize / 2)) + 10, Graphics.TOP | Graphics.HCENTER);
                                        // Summary score: headshots scores 160 each and the
                                        // remaining kills 60 each, e.g. 10 kills with 3 at 160 give
                                        // 3*160 + 7*60 = 900.
                                        int normalKills = kills - headshots;
                                        int normalScore = (kills - headshots) * 60;
                                        int totalScore = (headshots * 160) + normalScore;
                                        // The text is clipped to the band y 80..240 so tall
                                        // summaries cannot spill past it.
                                        graphics.setClip(0, 80, 240, 160);
                                        graphics.setColor(16777215);
                                        graphics.drawString("\u4e00\u67aa\u7206\u5934\uff1a" + headshots + " X 160", 120, (160 - (panelSize / 2)) + 40, Graphics.TOP | Graphics.HCENTER);
                                        graphics.drawString("\u666e\u901a\u51fb\u6740\uff1a" + normalKills + " X 50", 120, (160 - (panelSize / 2)) + 40 + 22, Graphics.TOP | Graphics.HCENTER);
                                        graphics.drawString("\u603b\u5f97\u5206\uff1a" + totalScore, 120, (160 - (panelSize / 2)) + 40 + 22 + 22, Graphics.TOP | Graphics.HCENTER);
                                        GraphicsUtil.resetClip(graphics);
                                    }
                                } else if ((stage == 0 && stagePhase == 2) || ((stage == 1 && stagePhase == 4) || ((stage == 3 && stagePhase == 2) || (stage == 2 && stagePhase == 2)))) {
                                    int normalKills = kills - headshots;
                                    int normalScore = (kills - headshots) * 60;
                                    // Adds 10 points per unit of countdown: 10 kills with 3 at 160
                                    // and countdown 25 give 480 + 420 + 250 = 1150.
                                    int totalScore = ((headshots * 160) + normalScore) + (countdown * 10);
                                    graphics.drawString("\u4efb\u52a1\u80dc\u5229", 120, (160 - (panelSize / 2)) + 10, Graphics.TOP | Graphics.HCENTER);
                                    graphics.setClip(0, 80, 240, 160);
                                    graphics.setColor(16777215);
                                    graphics.drawString("\u4e00\u67aa\u7206\u5934\uff1a" + headshots + " X 160", 120, (160 - (panelSize / 2)) + 40, Graphics.TOP | Graphics.HCENTER);
                                    graphics.drawString("\u666e\u901a\u51fb\u6740\uff1a" + normalKills + " X 50", 120, (160 - (panelSize / 2)) + 40 + 22, Graphics.TOP | Graphics.HCENTER);
                                    graphics.drawString("\u5269\u4f59\u65f6\u95f4\uff1a" + countdown + " X 10", 120, (160 - (panelSize / 2)) + 40 + 22 + 22, Graphics.TOP | Graphics.HCENTER);
                                    graphics.drawString("\u603b\u5f97\u5206\uff1a" + totalScore, 120, (160 - (panelSize / 2)) + 40 + 22 + 22 + 22, Graphics.TOP | Graphics.HCENTER);
                                    GraphicsUtil.resetClip(graphics);
                                } else {
                                    graphics.drawString("\u4efb\u52a1\u63d0\u793a", 120, (160 - (panelSize / 2)) + 10, Graphics.TOP | Graphics.HCENTER);
                                    graphics.setClip(0, 80, 240, 160);
                                    drawLines(graphics, hintLines, 120, 240 - hintScroll, 17);
                                    GraphicsUtil.resetClip(graphics);
                                }
                                graphics.setColor(0);
                                // Continue prompt sits 22 px above the frame's bottom edge at 160
                                // + panelSize / 2.
                                graphics.drawString("\u63090\u952e\u7ee7\u7eed", 120, (160 + (panelSize / 2)) - 22, Graphics.TOP | Graphics.HCENTER);
                            }
                        } else if (gameMode == 0) {
                            drawDialog(graphics, 0, 250);
                        } else {
                            drawPanel(graphics, 120 - (panelSize / 2), (320 - panelSize) / 2, panelSize, panelSize);
                        }
                    }
                    // Overlay 15 blanks the whole screen, HUD included, and lists infoLines from y
                    // 30, 22 px apart.
                    if (subState == 15) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        graphics.setColor(268435440);
                        graphics.drawString("\u64cd\u4f5c\u8bf4\u660e", 120, 2, Graphics.TOP | Graphics.HCENTER);
                        for (int i = 0; i < infoLines.length; i++) {
                            graphics.setColor(268435440);
                            graphics.drawString(infoLines[i], 120, 30 + (i * 22), Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    // Overlay 35 uses the same full-screen layout as 15 with a different title.
                    if (subState == 35) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        graphics.setColor(268435440);
                        graphics.drawString("\u4efb\u52a1\u63d0\u793a", 120, 2, Graphics.TOP | Graphics.HCENTER);
                        for (int i = 0; i < infoLines.length; i++) {
                            graphics.setColor(268435440);
                            graphics.drawString(infoLines[i], 120, 30 + (i * 22), Graphics.TOP | Graphics.HCENTER);
                        }
                        // Remaining count is shown only at stage 1 step 2, stage 2 step 1 and
                        // stage 3 step 0.
                        if ((stage == 1 && stagePhase == 2) || (stage == 2 && stagePhase == 1) || (stage == 3 && stagePhase == 0)) {
                            graphics.drawString("\uff08\u5269\u4f59" + (5 - phaseKills) + "\u4e2a\uff09", 120, 150, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    if (subState == 24) {
                        drawSettings(graphics);
                    }
                    break;
                } catch (Exception e) {
                    System.out.println("!!!!!");
                    break;
                }
            // Two-choice question: the first choice sits in the bottom-left corner, the second in
            // the bottom-right.
            case 9:
                String question = "\u5f00\u542f\u97f3\u4e50\u5417\uff1f";
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                graphics.drawString(question, 120, 160, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(16777215);
                graphics.drawString("\u662f", 0, 320, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString("\u5426", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 10:
                drawSettings(graphics);
                break;
            // Scope view; when paused a plain pause screen with a back label replaces it for that
            // frame.
            case 25:
                if (paused) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(16777215);
                    graphics.drawString("\u6682\u505c", 120, 140, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString("\u8fd4\u56de", 0, 298, 0);
                    break;
                }
                graphics.setColor(0);
                // Shake here is vertical only, 0 or 2 px on alternate frames, and is not undone
                // before the corner images.
                if (shaking) {
                    graphics.translate(0, 2 * (frameCounter % 2));
                } else {
                    graphics.translate(0, 0);
                }
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(1118527);
                graphics.fillRect(0, 0, 240, 320);
                // The map is placed at viewX/viewY with no scroll, while the sprites below still
                // add coverOffsetX/coverOffsetY.
                graphics.drawImage(mapImage, viewX, viewY, 0);
                // Collect the visible sprites and sort them by y so nearer ones are drawn last
                int visibleCount = 0;
                // Kinds 0, 1, 16 to 20 and 28 are kept out of the sort; 16 to 20 and 28 get their
                // own passes, and kinds 0 and 1 are not drawn in this state.
                int[] order = new int[spriteCount];
                int[] ys = new int[spriteCount];
                for (int i = 0; i < ys.length; i++) {
                    if (!(sprites[i].type == 0 || sprites[i].type == 28 || sprites[i].type == 1 || sprites[i].type == 16 || sprites[i].type == 17 || sprites[i].type == 18 || sprites[i].type == 19 || sprites[i].type == 20 || !isOnScreen(sprites[i]))) {
                        ys[visibleCount] = sprites[i].y;
                        order[visibleCount] = i;
                        visibleCount++;
                    }
                }
                for (int i = 0; i < visibleCount; i++) {
                    for (int j = i + 1; j < visibleCount; j++) {
                        if (ys[i] > ys[j]) {
                            int swapY = ys[i];
                            ys[i] = ys[j];
                            ys[j] = swapY;
                            int swapIndex = order[i];
                            order[i] = order[j];
                            order[j] = swapIndex;
                        }
                    }
                }
                // Back-to-front by y, as in state 8.
                for (int i = 0; i < visibleCount; i++) {
                    if (!(sprites[order[i]] == null || !sprites[order[i]].active || sprites[order[i]].type == 28)) {
                        sprites[order[i]].draw(graphics, viewX + coverOffsetX, viewY + coverOffsetY);
                    }
                }
                // Kinds 16 to 20 go above the sorted sprites.
                for (int i = 0; i < spriteCount; i++) {
                    if (!(sprites[i] == null || !sprites[i].active || (sprites[i].type != 16 && sprites[i].type != 17 && sprites[i].type != 18 && sprites[i].type != 19 && sprites[i].type != 20))) {
                        sprites[i].draw(graphics, viewX + coverOffsetX, viewY + coverOffsetY);
                    }
                }
                // Kind 28 is the topmost sprite layer.
                int slot = 0;
                while (slot < spriteCount) {
                    if (!(sprites[slot] == null || !sprites[slot].active || sprites[slot].type != 28)) {
                        sprites[slot].draw(graphics, viewX + coverOffsetX, viewY + coverOffsetY);
                    }
                    slot++;
                }
                graphics.setClip(0, 0, 240, 320);
                // Type 11 effects are moved to the aim point each frame before drawing; type 13 is
                // drawn where it is; other types are not drawn here.
                for (int i = 0; i < effectCount; i++) {
                    if (effects[i] != null && effects[i].active) {
                        if (effects[i].type == 11) {
                            // Effects of type 11 follow the player's aim
                            effects[i].x = player.x + effects[i].offsetX + aimOffsetX;
                            effects[i].y = player.y + effects[i].offsetY + aimOffsetY;
                            effects[i].draw(graphics, viewX, viewY);
                        }
                        if (effects[i].type == 13) {
                            effects[i].draw(graphics, viewX, viewY);
                        }
                    }
                }
                // Scope view: black out everything outside the 160x160 window around the aim point
                // Scope centre on screen, e.g. player.x 100, viewX -30, aimOffsetX 10 gives 80; the
                // left black bar then has width 0 and the right one starts at 160 with width 80,
                // leaving a 160x160 window.
                int aimX = player.x + viewX + aimOffsetX;
                int aimY = player.y + viewY + aimOffsetY;
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, aimY - 80);
                graphics.fillRect(0, aimY + 80, 240, 320 - (aimY + 80));
                graphics.fillRect(0, 0, aimX - 80, 320);
                graphics.fillRect(aimX + 80, 0, 240 - (aimX + 80), 320);
                // The scope image is centred on the aim point, then the player draws its aim
                // there, then a 9 px cross (4 px each way) marks the exact point.
                graphics.drawImage(aimImage, aimX, aimY, Graphics.HCENTER | Graphics.VCENTER);
                graphics.setClip(0, 0, 240, 320);
                player.drawAim(graphics, aimX, aimY);
                graphics.setColor(4194111);
                graphics.drawLine(aimX - 4, aimY, aimX + 4, aimY);
                graphics.drawLine(aimX, aimY - 4, aimX, aimY + 4);
                graphics.setClip(0, 0, 240, 320);
                // The message box and HUD go over the blacked-out scope so they stay visible.
                if (scopeDialogOpen) {
                    drawCompactDialog(graphics, 0, 220);
                }
                drawHud(graphics);
                break;
            // Disc of circleSize centred on the screen, over black.
            case 26:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(3778845);
                graphics.fillArc(120 - (circleSize / 2), 160 - (circleSize / 2), circleSize, circleSize, 0, 360);
                break;
            case 31:
                drawStageIntro(graphics);
                break;
            case 32:
                drawStageEnding(graphics);
                break;
            case 36:
                drawMessages(graphics);
                break;
            // Both states share one painter.
            case 40:
            case 41:
                drawLoading(graphics);
                break;
            // State 50 paged text uses textPage and linesPerPage exactly as the help screen, with
            // hasMoreHelp showing arrows at the top and bottom.
            case 50:
                Graphics graphics20 = graphics;
                GameCanvas self16 = this;
                graphics20.setColor(0);
                graphics20.fillRect(0, 0, 240, 320);
                if (self16.dialogState == 0) {
                    graphics20.setColor(16777215);
                    if (self16.listCText != null) {
                        if (self16.textPage < self16.listCText.length / self16.linesPerPage) {
                            int geyy9 = 0 + (self16.textPage * self16.linesPerPage);
                            while (true) {
                                int geyy10 = geyy9;
                                if (geyy10 >= 0 + (self16.textPage * self16.linesPerPage) + self16.linesPerPage) {
                                    break;
                                }
                                graphics20.drawString(self16.listCText[geyy10], 120, 22 + ((geyy10 - (self16.textPage * self16.linesPerPage)) * 22), 17);
                                geyy9 = geyy10 + 1;
                            }
                        } else {
                            int geyy11 = 0 + (self16.textPage * self16.linesPerPage);
                            while (true) {
                                int geyy12 = geyy11;
                                if (geyy12 >= 0 + (self16.textPage * self16.linesPerPage) + (self16.listCText.length % self16.linesPerPage)) {
                                    break;
                                }
                                graphics20.drawString(self16.listCText[geyy12], 120, 22 + ((geyy12 - (self16.textPage * self16.linesPerPage)) * 22), 17);
                                geyy11 = geyy12 + 1;
                            }
                        }
                    }
                    if (self16.hasMoreHelp) {
                        graphics20.setColor(16777215);
                        graphics20.drawString("^", 120, 4, 17);
                        graphics20.drawString("v", 120, 285, 17);
                    }
                    // Two soft-key labels near the bottom, at x 24 and x 196.
                    graphics20.drawString("\u786e\u5b9a", 24, 298, 0);
                    graphics20.drawString("\u53d6\u6d88", 196, 298, 0);
                }
                // Modes 1 and 2 show a single centred message at y 140 and only the left soft-key
                // label.
                if (self16.dialogState == 1) {
                    graphics20.setColor(16777215);
                    graphics20.drawString("site.example \u7834\u89e3\u6210\u529f", 120, 140, 17);
                    graphics20.setColor(16777215);
                    graphics20.drawString("\u786e\u5b9a", 24, 298, 0);
                }
                if (self16.dialogState == 2) {
                    graphics20.setColor(16777215);
                    graphics20.drawString("\u5f00\u542f\u5931\u8d25", 120, 140, 17);
                    graphics20.setColor(16777215);
                    graphics20.drawString("\u786e\u5b9a", 24, 298, 0);
                }
                break;
            default:
                break;
        }
        // Resetting the clip here lets the corner images draw anywhere, whatever clip a state left
        // behind.
        GraphicsUtil.resetClip(graphics);
        if (leftSoftKeyImage != null) {
            // Anchor 0 is treated as TOP | LEFT, so subtracting the height puts the image flush
            // with the bottom edge.
            graphics.drawImage(leftSoftKeyImage, 0, 320 - leftSoftKeyImage.getHeight(), 0);
        }
        if (rightSoftKeyImage != null) {
            // Placed so its right and bottom edges touch the screen corner.
            graphics.drawImage(rightSoftKeyImage, 240 - rightSoftKeyImage.getWidth(), 320 - rightSoftKeyImage.getHeight(), 0);
        }
    }

/*
 * Draws the screens of a 240×320 MIDP game: message screens, per-stage cutscene pages with
 * portraits, a submenu for stages, weapons and purchases, the in-game HUD, a settings page and a
 * loading bar. Each private draw method reads fields that other code sets and paints one full
 * frame. Most of them first clear the screen to black. The static frameCounter drives every blink
 * and jitter, and hintTexts supplies the text lines for most screens. Several methods narrow the
 * clip with setClip and then call GraphicsUtil.resetClip before any drawing that must not be cut
 * to that window. drawHud is the only method that changes a field (sweepX), so how often it is
 * called sets the speed of its sweep animation.
 */
/**
 * GameCanvas - 游戏画布类
 *
 * 继承 Canvas 并实现 Runnable 接口，负责各个游戏界面的绘制。
 */


    /**
     * 消息提示界面 - 显示提示文字与闪烁的跳过提示
     *
     * @param g 画笔
     */
    private void drawMessages(Graphics g) {
        // Clears the whole 240×320 screen, so nothing from the previous frame stays visible.
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        if (hintTexts != null) {                             
            for (int i = 0; i < hintTexts.length; i++) {            
                // Each line is centred on x=120 and stacked 22 pixels apart from y=130.
                g.drawString(hintTexts[i], 120, 130 + i * 22, Graphics.TOP | Graphics.HCENTER);
            }
        }

        g.setColor(0xFF0000);                                    
        // Blink: when frameCounter is 25, 25 % 20 = 5 and the prompt shows; when it is 35, the
        // result is 15 and the prompt is hidden.
        if (frameCounter % 20 < 10) {                            
            g.drawString("按0键跳过", 120, 298, Graphics.TOP | Graphics.HCENTER); 
        }

    }

    /**
     * 剧情画面 - 按关卡和进度显示人物头像、提示文字与跳过提示
     *
     * @param g 画笔
     */
    private void drawStageIntro(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        // Only the opening page (storyPage 0) gets yellow text; every later page uses white.
        if (storyPage == 0)                                     
            g.setColor(0xFFFF00);                                
        else {
            g.setColor(0xFFFFFF);                                
        }

        // In stage 1 the pages alternate speakers: even pages 6–18 show rHeadImage on the left
        // (x=10), odd pages 5–17 show qrzHeadImage on the right (x=150). Pages below 5 show no
        // portrait.
        if (stage == 1) {                                        
            if (storyPage == 6 || storyPage == 8 || storyPage == 10 ||
                storyPage == 12 || storyPage == 14 || storyPage == 16 ||
                storyPage == 18) {
                if (rHeadImage != null) {                          
                    g.drawImage(rHeadImage, 10, 30, 0);            
                }
            }
            if (storyPage == 5 || storyPage == 7 || storyPage == 9 ||
                storyPage == 11 || storyPage == 13 || storyPage == 15 ||
                storyPage == 17) {
                if (qrzHeadImage != null) {                      
                    g.drawImage(qrzHeadImage, 150, 30, 0);       
                }
            }
        }
        // Stage 2 uses a fixed page list instead of odd/even: pages 5, 9, 11 and 12 go on the
        // left, page 7 shows qrzHeadImage and pages 6, 8, 10 and 13 show dzHeadImage on the right.
        if (stage == 2) {
            if (storyPage == 5 || storyPage == 9 || storyPage == 11 ||
                storyPage == 12) {
                if (rHeadImage != null) {
                    g.drawImage(rHeadImage, 10, 30, 0);
                }
            }
            if (storyPage == 7) {
                if (qrzHeadImage != null) {
                    g.drawImage(qrzHeadImage, 150, 30, 0);
                }
            }
            if (storyPage == 6 || storyPage == 8 || storyPage == 10 ||
                storyPage == 13) {
                if (dzHeadImage != null) {
                    g.drawImage(dzHeadImage, 150, 30, 0);
                }
            }
        }
        // In stage 3, pages 2, 4 and 6 show the left portrait, page 1 shows qrzHeadImage and pages
        // 3 and 5 show dzHeadImage.
        if (stage == 3) {
            if (storyPage == 2 || storyPage == 4 || storyPage == 6) {
                if (rHeadImage != null) {
                    g.drawImage(rHeadImage, 10, 30, 0);
                }
            }
            if (storyPage == 1) {
                if (qrzHeadImage != null) {
                    g.drawImage(qrzHeadImage, 150, 30, 0);
                }
            }
            if (storyPage == 3 || storyPage == 5) {
                if (dzHeadImage != null) {
                    g.drawImage(dzHeadImage, 150, 30, 0);
                }
            }
        }

        if (hintTexts != null) {                                 
            for (int i = 0; i < hintTexts.length; i++) {            
                g.drawString(hintTexts[i], 120, 130 + i * 22, Graphics.TOP | Graphics.HCENTER); 
            }
        }

        g.setColor(0xFF0000);                                    
        if (frameCounter % 20 < 10) {                            
            g.drawString("按0键跳过", 120, 298, Graphics.TOP | Graphics.HCENTER); 
        }
    }

    /**
     * 剧情画面 - 按关卡和进度显示人物头像、提示文字与跳过提示
     *
     * @param g 画笔
     */
    private void drawStageEnding(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        // This screen uses a shorter page schedule that starts at storyPage 0; in stage 1, even
        // pages show qrzHeadImage on the right and odd pages show rHeadImage on the left.
        if (stage == 1) {
            if (storyPage == 0 || storyPage == 2 || storyPage == 4) {     
                if (qrzHeadImage != null) {
                    g.drawImage(qrzHeadImage, 150, 30, 0);
                }
            }
            if (storyPage == 1 || storyPage == 3) {                       
                GraphicsUtil.resetClip(g);
                if (rHeadImage != null) {
                    g.drawImage(rHeadImage, 10, 30, 0);
                }
            }
        }
        // Stage 2: page 0 shows qrzHeadImage, page 2 shows rHeadImage and pages 1 and 3 show
        // dzHeadImage. Pages above 3 show no portrait.
        if (stage == 2) {
            if (storyPage == 0) {                                     
                if (qrzHeadImage != null) {
                    g.drawImage(qrzHeadImage, 150, 30, 0);
                }
            }
            if (storyPage == 2) {                                      
                if (rHeadImage != null) {
                    g.drawImage(rHeadImage, 10, 30, 0);                   
                }
            }
            if (storyPage == 1 || storyPage == 3) {           
                if (dzHeadImage != null) {
                    g.drawImage(dzHeadImage, 150, 30, 0);
                }
            }
        }
        // Stage 3 swaps the stage-1 sides: even pages 0–4 show rHeadImage and odd pages 1–5 show
        // qrzHeadImage.
        if (stage == 3) {
            if (storyPage == 0 || storyPage == 2 || storyPage == 4) {         
                if (rHeadImage != null) {
                    g.drawImage(rHeadImage, 10, 30, 0);
                }
            }
            if (storyPage == 1 || storyPage == 3 || storyPage == 5) {       
                if (qrzHeadImage != null) {
                    g.drawImage(qrzHeadImage, 150, 30, 0);
                }
            }
        }

        if (hintTexts != null) {
            for (int i = 0; i < hintTexts.length; i++) {
                g.drawString(hintTexts[i], 120, 130 + i * 22, Graphics.TOP | Graphics.HCENTER);
            }
        }

        g.setColor(0xFF0000);
        if (frameCounter % 20 < 10) {
            g.drawString("按0键跳过", 120, 298, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * 子菜单界面 - 根据 selectScreen 显示不同的子菜单内容：
     *   状态0: 关卡选择（带锁定标记）
     *   状态1: 枪械选择（带动画效果）
     *   状态2: 购买确认
     *   状态3: 装备确认
     *   状态4: 积分不足提示
     *
     * @param g 画笔
     */
    private void drawSubMenu(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        // The five selectScreen values are tested in separate ifs, so a value outside 0..4 leaves
        // just the black screen.
        if (selectScreen == 0) {                                                
            g.drawImage(shopImages[0], 0, 0, 0);                           
            g.drawImage(shopImages[5], 12, 40, 0);                        
            GraphicsUtil.drawText(g, "关卡选择", 24, 35, 0xB76516, 0, 0); 
            GraphicsUtil.drawText(g, "积分：" + gold, 124, 35, 0xB76516,    
                    0xFFFFFF, 0);                                         

            for (int i = 0; i < 4; i++) {                                      
                // Stage rows are 55 pixels apart, starting at y=80, so the rows fall at 80, 135,
                // 190 and 245.
                g.drawImage(chapterImages[i], 24, 80 + 55 * i, 0);            
            }
            // Each overlay block matches its row's y (135 = 80 + 55), and chapterImages[5] is set 6
            // pixels lower and between the two chapterImages[4] copies.
            if (!chapterUnlocked[1]) {                                      
                g.drawImage(chapterImages[4], 24, 135, 0);
                g.drawImage(chapterImages[4], 64, 135, 0);
                g.drawImage(chapterImages[5], 53, 141, 0);
            }
            if (!chapterUnlocked[2]) {                                      
                g.drawImage(chapterImages[4], 24, 190, 0);
                g.drawImage(chapterImages[4], 64, 190, 0);
                g.drawImage(chapterImages[5], 53, 196, 0);
            }
            if (!chapterUnlocked[3]) {                                      
                g.drawImage(chapterImages[4], 24, 245, 0);
                g.drawImage(chapterImages[4], 64, 245, 0);
                g.drawImage(chapterImages[5], 53, 251, 0);
            }
            g.setColor(0xE49237);
            // Limits the scrolling description to a 100×180 box; raising textScroll moves the
            // lines up, and lines above y=85 are clipped away.
            g.setClip(120, 85, 100, 180);                                   
            if (hintTexts != null) {                                        
                for (int i = 0; i < hintTexts.length; i++) {                  
                    // Anchor 0 is treated as TOP|LEFT, so these lines are left-aligned at x=127
                    // rather than centred.
                    g.drawString(hintTexts[i], 127, 80 + i * 22 - textScroll, 0); 
                }
            }
            GraphicsUtil.resetClip(g);
            // Drawn after GraphicsUtil.resetClip so the cursor is not cut by the text box; it sits
            // 4 pixels up and left of the selected row icon, e.g. chapterCursor 2 puts it at (20,
            // 186).
            g.drawImage(selectImage, 20, 76 + 55 * chapterCursor, 0);       

        }
        if (selectScreen == 1) {                                     
            g.drawImage(shopImages[0], 0, 0, 0);                        
            g.drawImage(shopImages[5], 12, 157, 0);                     
            // (frameCounter / 5 % 2) << 1 is 0 or 2 and flips every 5 frames, so both arrows move
            // 2 pixels every 5 frames. The left window starts where the image is drawn and shows
            // its columns 0–9.
            g.setClip(10 + ((frameCounter / 5 % 2) << 1), 60, 10, 15);    
            g.drawImage(shopImages[4], 10 + ((frameCounter / 5 % 2) << 1), 60, 0); 
            // The right window starts 10 pixels to the right of where the image is drawn (220
            // against 210), so it shows the image's columns 10–19 and moves the opposite way from
            // the left arrow.
            g.setClip(220 - ((frameCounter / 5 % 2) << 1), 60, 10, 15);   
            g.drawImage(shopImages[4], 210 - ((frameCounter / 5 % 2) << 1), 60, 0); 
            GraphicsUtil.resetClip(g);
            GraphicsUtil.drawText(g, TextResources.weaponNames[weaponIndex], 120, 60, 0xB76516, 0, Graphics.TOP | Graphics.HCENTER); 
            // Weapon pictures start at shopImages[1], so weaponIndex 0 draws index 1.
            g.drawImage(shopImages[weaponIndex + 1], 120, 95, Graphics.TOP | Graphics.HCENTER);
            if (weaponEquipped[weaponIndex]) {                                
                g.drawImage(shopImages[6], 180, 20, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawImage(equipImage, 0, 301, 0);
            }
            if (weaponOwned[weaponIndex]) {                                    
                g.drawImage(shopImages[7], 0, 30, 0);
            } else {
                g.drawImage(shopImages[8], 0, 30, 0);
                g.drawImage(saleImage, 0, 301, 0);
            }

            g.setColor(0xE49237);
            // The scroll box for the weapon description sits below the picture; lines start at
            // y=190 and are centred on x=120.
            g.setClip(12, 180, 216, 110);                                
            if (hintTexts != null) {                                      
                for (int i = 0; i < hintTexts.length; i++) {                  
                    g.drawString(hintTexts[i], 120, 190 + i * 22 - textScroll, Graphics.TOP | Graphics.HCENTER); 
                }
            }
            GraphicsUtil.resetClip(g);

        }
        if (selectScreen == 2) {      // 购买确认状态
            g.drawImage(shopImages[0], 0, 0, 0);
            g.drawImage(shopImages[5], 12, 157, 0);
            g.drawImage(yesImage, 0, 301, 0);
            // weaponPrices and gold are read on every frame, so the prices shown always match the
            // current field values.
            GraphicsUtil.drawText(g, "武器价格：" + weaponPrices[weaponIndex],
                    120, 120, 0xB76516, 0, Graphics.TOP | Graphics.HCENTER);
            GraphicsUtil.drawText(g, "当前积分：" + gold, 120, 87, 0xB76516,
                    0, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xFFFFFF);
            g.drawString("是否购买？", 120, 180, Graphics.TOP | Graphics.HCENTER);

        }
        if (selectScreen == 3) {      // 装备确认状态
            g.drawImage(shopImages[0], 0, 0, 0);
            g.drawImage(shopImages[5], 12, 157, 0);
            GraphicsUtil.drawText(g, "是否装备此枪？", 120, 120, 0xB76516, 0,
                    Graphics.TOP | Graphics.HCENTER);
        }
        if (selectScreen == 4) {
            g.drawImage(shopImages[0], 0, 0, 0);
            g.drawImage(shopImages[5], 12, 157, 0);
            GraphicsUtil.drawText(g, "很遗憾！您的积分不够！", 120, 120, 0xB76516, 0,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * 用黑色居中绘制多行文本，每行间隔 22 像素
     * 横坐标固定为 120，x 与 align 参数不使用
     *
     * @param g 图形上下文对象
     * @param lines 要显示的文本数组
     * @param x 未使用
     * @param y 第一行的 y 坐标
     * @param align 未使用
     */
    private static void drawLines(Graphics g, String[] lines, int x, int y,
            int align) {
        g.setColor(0x000000);
        // A zero-length array draws nothing; a null array throws NullPointerException when
        // lines.length is read.
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 120, y + i * 22, Graphics.TOP | Graphics.HCENTER);

        }
    }

    /**
     * 游戏中 HUD - 根据 player.screenY 在屏幕顶部或底部绘制状态栏，
     * 并绘制右侧的图标和计量条
     *
     * @param g 画笔
     */
    private void drawHud(Graphics g) {
        // The threshold of 160 puts the whole strip at y=0 or at y=290; the two branches are
        // otherwise the same, with every y moved by 290 (or by 309/310 for the timer).
        if (player.screenY >= 160) {                                     
            // The 19×30 box behind the corner icon turns red only in the 3..6 heat band.
            if (heat >= 3 && heat < 6) {                                    
                g.setColor(0xFF0000);
            } else {
                g.setColor(0x000000);
            }
            g.fillRect(0, 0, 19, 30);
            g.drawImage(uiImages[inCover ? 1 : 0], 0, 0, 0);             
            g.drawImage(uiImages[2], 19, 0, 0);                            
            // The sweep runs from -13 to 80 and then restarts at -13, which gives a cycle of 94
            // calls. At -13 the window covers x 6..18, just left of the bar; at 80 it covers x
            // 99..111, past the fill's right edge at 102.
            if (sweepX < 80) {                                             
                sweepX++;                                                
            } else {
                sweepX = -13;                                             
            }
            // Only a 13-pixel slice of the coloured fill and the uiImages[3] frame is visible at a
            // time, so the bar appears as a moving highlight.
            g.setClip(19 + sweepX, 0, 13, 30);                           
            if (heat < 2) {                                                
                g.setColor(0x00FF00);
            }
            if (heat >= 2 && heat < 3) {
                g.setColor(0xFFFF00);
            }
            if (heat >= 3 && heat < 6) {
                g.setColor(0xFF0000);
            }
            if (heat >= 6) {
                g.setColor(0x000000);
            }
            g.fillRect(19, 0, 83, 30);                                    
            g.drawImage(uiImages[3], 19, 0, 0);                             
            GraphicsUtil.resetClip(g);
            if (heatPointerShown) {                                                          
                // Both coordinates move together by 0 or 1 each frame, which makes the sprite
                // shake diagonally.
                GraphicsUtil.drawTransformed(g, pointerImage, (byte) 3, 110 + frameCounter % 2,
                        13 + frameCounter % 2);
            }
            // The timer icon and the countdown digits are drawn only when gameMode is 1.
            if (gameMode == 1) {                                   
                g.drawImage(timeImage, 110, 0, 0x00);
                GraphicsUtil.drawImageString(g, countdown + "", timeNumImage,
                        125, 1);
            }
        } else {
            if (heat >= 3 && heat < 6) {
                g.setColor(0xFF0000);
            } else {
                g.setColor(0x000000);
            }
            g.fillRect(0, 290, 19, 30);
            g.drawImage(uiImages[inCover ? 1 : 0], 0, 290, 0);
            g.drawImage(uiImages[2], 19, 290, 0);
            if (sweepX < 80) {
                sweepX++;
            } else {
                sweepX = -13;
            }
            g.setClip(19 + sweepX, 290, 13, 30);
            if (heat < 2) {
                g.setColor(0x00FF00);
            }
            if (heat >= 2 && heat < 3) {
                g.setColor(0xFFFF00);
            }
            if (heat >= 3 && heat < 6) {
                g.setColor(0xFF0000);
            }
            if (heat >= 6) {
                g.setColor(0x000000);
            }
            g.fillRect(19, 290, 83, 30);
            g.drawImage(uiImages[3], 19, 290, 0);
            GraphicsUtil.resetClip(g);
            if (heatPointerShown) {
                GraphicsUtil.drawTransformed(g, pointerImage, (byte) 3, 110 + frameCounter % 2,
                        300 + frameCounter % 2);
            }
            if (gameMode == 1) {
                g.drawImage(timeImage, 110, 309, 0x00);
                GraphicsUtil.drawImageString(g, countdown + "", timeNumImage,
                        125, 310);
            }
        }
        if (aggressionPointerShown) {
            g.drawImage(pointerImage, 200 + frameCounter % 2,
                    100 + frameCounter % 2, 0);
        }

        g.drawImage(uiImages[4], 212, 0, 0);
        // 纵向排列 rounds 个图标，每个间隔 8 像素
        for (int i = 0; i < rounds; i++) {
            // Shift binds looser than subtraction, so rounds - 4 << 3 means (rounds - 4) * 8. With
            // rounds = 6 and attacking false, the icons fall at y = 40, 32, ... 0. With attacking
            // true and recoil = 3, they start at 45 and move down by 8 - recoil.
            g.drawImage(uiImages[5], 203,
                    (attacking ? (rounds - 4 << 3) - recoil : rounds - 5 << 3)
                            + 32 - (i << 3), 0);
        }
        g.drawImage(uiImages[7], 212, 46, 0);
        // Up to 50, aggression is rounded down to a multiple of 5 (37 gives 35). Above 50, each
        // further 10 points adds 5, so 87 gives 50 + 3 × 5 = 65.
        int barLen = aggression > 50 ? (50 + (aggression - 50) / 10 * 5)
                : aggression / 5 * 5;
        // The clip grows upward from y=124 by barLen pixels, so the bar shows only the bottom part
        // of uiImages[6], which is drawn from y=50.
        g.setClip(216, 124 - barLen, 20, barLen);       // 设置剪切区域
        g.drawImage(uiImages[6], 216, 50, 0);
        GraphicsUtil.resetClip(g);
        if (fireRefused) {
            // The warning goes on the side opposite the HUD strip: at the top (y=1) when the strip
            // is at the bottom, and at y=298 when the strip is at the top.
            if (player.screenY < 160) {
                if (stage != 3) {
                    g.setColor(0xFFFF00);
                    g.drawString("距离太近无法开镜", 120, 1, Graphics.TOP | Graphics.HCENTER);
                }
                if (stage == 3) {
                    g.setColor(0xFFFF00);
                    g.drawString("此关无法进行此操作", 120, 1, Graphics.TOP | Graphics.HCENTER);

                }
            } else {
                if (stage != 3) {
                    g.setColor(0xFFFF00);
                    g.drawString("距离太近无法开镜", 120, 298, Graphics.TOP | Graphics.HCENTER);
                }
                if (stage == 3) {
                    g.setColor(0xFFFF00);
                    g.drawString("此关无法进行此操作", 120, 298, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
    }

    /**
     * 设置界面 - 显示声音/震动开关状态
     *
     * @param g 画笔
     */
    private void drawSettings(Graphics g) {
        g.setColor(0x000000);                          // 设置填充颜色为黑色
        g.fillRect(0, 0, 240, 320);                    // 填充整个屏幕背景
        g.setColor(0xFFFFFF);                          // 设置文字颜色为白色
        g.drawString("设置", 120, 0, Graphics.TOP | Graphics.HCENTER);      // 绘制"设置"标题
        g.setColor(0x6B7072);                          // 设置高亮颜色
        // Rows are 40 pixels apart: settingsCursor 0 puts the highlight at y=35 behind the sound
        // row at 40, and 1 puts it at y=75 behind the vibration row at 80.
        g.fillRect(10, 35 + settingsCursor * 40, 220, 40); // 绘制当前选中项的高亮背景
        g.setColor(0xFFFFFF);                          // 设置文字颜色为白色
        g.drawString("声音", 60, 40, Graphics.TOP | Graphics.HCENTER);      // 绘制"声音"选项标签
        g.drawString("震动", 60, 80, Graphics.TOP | Graphics.HCENTER);      // 绘制"震动"选项标签

        // 根据loaded状态绘制声音的开启/关闭状态
        if (soundOn) {
            g.setColor(0xFFFF00);                      // 设置颜色为黄色
            g.drawString("开启", 180, 40, Graphics.TOP | Graphics.HCENTER); // 显示"开启"状态
        } else {
            g.setColor(0xFFFF00);                      // 设置颜色为黄色
            g.drawString("关闭", 180, 40, Graphics.TOP | Graphics.HCENTER); // 显示"关闭"状态
        }

        // 再次绘制声音状态
        if (soundOn) {
            g.setColor(0xFFFF00);
            g.drawString("开启", 180, 40, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.setColor(0xFFFF00);
            g.drawString("关闭", 180, 40, Graphics.TOP | Graphics.HCENTER);
        }

        // 根据musicOn状态绘制震动的开启/关闭状态
        if (vibrationOn) {
            g.setColor(0xFFFF00);                      // 设置颜色为黄色
            g.drawString("开启", 180, 80, Graphics.TOP | Graphics.HCENTER); // 显示"开启"状态
        } else {
            g.setColor(0xFFFF00);                      // 设置颜色为黄色
            g.drawString("关闭", 180, 80, Graphics.TOP | Graphics.HCENTER); // 显示"关闭"状态
        }
    }

    /**
     * 加载界面 - 显示加载进度条
     *
     * @param g 画笔
     */
    private void drawLoading(Graphics g) {

        g.setColor(0x000000);                          // 设置填充颜色为黑色
        g.fillRect(0, 0, 240, 320);                    // 填充整个屏幕背景
        g.setColor(0xFFFFFF);                          // 设置文字颜色为白色
        g.drawString("加载中...", 120, 258, Graphics.TOP | Graphics.HCENTER); // 绘制"加载中..."文字
        g.setColor(0xFFFFFF);                          // 设置为白色
        g.fillRect(0, 280, 240, 1);                    // 绘制进度条背景
        // Integer maths multiplies before dividing, so loadProgress 3 gives 240 × 3 / 10 = 72
        // pixels, and 0 gives a zero-width clip that shows no blue.
        g.setClip(0, 280, 240 * loadProgress / 10, 1); // 设置剪切区域为进度条已完成部分
        g.setColor(0x0000FF);                // 设置进度条颜色为蓝色
        g.fillRect(0, 280, 240, 1);                          // 填充进度条

        GraphicsUtil.resetClip(g);                // 恢复剪切区域
    }

/*
 * Runs the game as a fixed-rate state machine. run() loops forever, and each time at least
 * tickInterval milliseconds have passed it does three steps in order. First it picks the two
 * soft-key images (leftSoftKeyImage and rightSoftKeyImage) from state and its sub-state. Then it
 * runs the input and logic for the current state. Last it requests a repaint and advances the
 * frameCounter and globalTick clocks. Keys arrive through static boolean flags, and each handler
 * calls clearKeyStates() before acting on a press. Screens pass control with enterState and
 * setSubState, and share the static stage, subState and frameCounter.
 */
// Main loop of the canvas: every tick it picks the soft-key images for the current state,
// runs that state's input handling and logic (menus, dialogs, chapter shop, levels), and repaints.
// Declared elsewhere in this class and used here:
//   enterState(int), setSubState(int), playSound(int), loadMenu(), updateMainMenu(),
//   loadSelectImages(), loadStage(), advanceText(), updateGame(), update(), loadLevel(),
//   repaintFrame(), clearKeyStates(), saveProgress(), saveStats(), messageCount, promptTexts


    /**
     * Runs forever on its own thread. Each pass yields first so other threads can run, then does a
     * tick only when tickInterval milliseconds have passed. lastFrame is stamped at the start of
     * the tick, so the interval is measured from start to start, and a slow tick shortens the wait
     * before the next one. Any Exception thrown inside a tick is caught and dropped, and the loop
     * goes on. A handler that keeps failing therefore fails again on every tick instead of ending
     * the thread.
     */
    public final void run() {
        long lastFrame = 0L;
        while (true) {
            Thread.yield();
            try {
                if (System.currentTimeMillis() - lastFrame >= GameCanvas.tickInterval) {
                    lastFrame = System.currentTimeMillis();
                    final GameCanvas game = this;
                    // Picks the soft-key images for this tick: leftSoftKeyImage gets yesImage or
                    // null, and rightSoftKeyImage gets noImage or null. Where an inner test matches
                    // nothing, no assignment happens and the previous tick's images stay. For
                    // example, state 2 with menuPage 2, or state 8 with subState 30, leaves both
                    // unchanged. Outer states that are not listed clear both.
                    switch (state) {
                        case 2: {
                            // With menuPage 0 only the top key image is shown. With menuPage 1
                            // both are shown.
                            if (menuPage == 0) {
                                leftSoftKeyImage = yesImage;
                                rightSoftKeyImage = null;
                            }
                            if (menuPage == 1) {
                                leftSoftKeyImage = yesImage;
                                rightSoftKeyImage = noImage;
                                break;
                            }
                            break;
                        }
                        case 3: {
                            leftSoftKeyImage = null;
                            rightSoftKeyImage = noImage;
                            break;
                        }
                        case 4: {
                            leftSoftKeyImage = null;
                            rightSoftKeyImage = noImage;
                            break;
                        }
                        case 6: {
                            if (selectScreen == 0) {
                                leftSoftKeyImage = yesImage;
                                rightSoftKeyImage = noImage;
                                break;
                            }
                            if (selectScreen == 1) {
                                // In the weapon list the top key image appears only when the
                                // selected weapon is already equipped. Otherwise only the cancel
                                // image shows.
                                if (!weaponEquipped[weaponIndex]) {
                                    leftSoftKeyImage = null;
                                } else {
                                    leftSoftKeyImage = yesImage;
                                }
                                rightSoftKeyImage = noImage;
                                break;
                            }
                            if (selectScreen == 3) {
                                leftSoftKeyImage = yesImage;
                                rightSoftKeyImage = noImage;
                                break;
                            }
                            if (selectScreen == 2) {
                                leftSoftKeyImage = yesImage;
                                rightSoftKeyImage = noImage;
                                break;
                            }
                            if (selectScreen == 4) {
                                leftSoftKeyImage = null;
                                rightSoftKeyImage = null;
                                break;
                            }
                            if (selectScreen == 5) {
                                leftSoftKeyImage = null;
                                rightSoftKeyImage = null;
                                break;
                            }
                            break;
                        }
                        case 8: {
                            // Inside state 8 the images follow subState. These values match
                            // the in-game sub-states handled in the second switch.
                            switch (subState) {
                                case 11: {
                                    leftSoftKeyImage = null;
                                    rightSoftKeyImage = null;
                                    break;
                                }
                                case 12: {
                                    leftSoftKeyImage = null;
                                    rightSoftKeyImage = noImage;
                                    break;
                                }
                                case 15: {
                                    leftSoftKeyImage = null;
                                    rightSoftKeyImage = noImage;
                                    break;
                                }
                                case 16: {
                                    leftSoftKeyImage = yesImage;
                                    rightSoftKeyImage = noImage;
                                    break;
                                }
                                case 18: {
                                    leftSoftKeyImage = null;
                                    rightSoftKeyImage = noImage;
                                    break;
                                }
                                case 19:
                                case 23:
                                case 24: {
                                    leftSoftKeyImage = yesImage;
                                    rightSoftKeyImage = noImage;
                                    break;
                                }
                                case 21: {
                                    leftSoftKeyImage = null;
                                    rightSoftKeyImage = null;
                                    break;
                                }
                                case 35: {
                                    leftSoftKeyImage = null;
                                    rightSoftKeyImage = noImage;
                                    break;
                                }
                                case 42: {
                                    leftSoftKeyImage = yesImage;
                                    rightSoftKeyImage = noImage;
                                    break;
                                }
                            }
                            break;
                        }
                        case 10: {
                            leftSoftKeyImage = yesImage;
                            rightSoftKeyImage = noImage;
                            break;
                        }
                        case 25: {
                            leftSoftKeyImage = null;
                            rightSoftKeyImage = null;
                            break;
                        }
                        case 31:
                        case 32: {
                            leftSoftKeyImage = null;
                            rightSoftKeyImage = null;
                            break;
                        }
                        case 40:
                        case 41: {
                            leftSoftKeyImage = null;
                            rightSoftKeyImage = null;
                            break;
                        }
                        default: {
                            leftSoftKeyImage = null;
                            rightSoftKeyImage = null;
                            break;
                        }
                    }
                    // Runs input and logic for the current state. A handler may call enterState or
                    // setSubState, but the soft-key images for a new state are picked only at the
                    // start of the next tick.
                    switch (state) {
                        case 0: {
                            // Splash timing. At tick 20 the background is set to 0 and the logo is
                            // loaded. From tick 40 on, the game moves to the sound prompt in state
                            // 9. With a 50 ms tickInterval these are about one and two seconds
                            // after frameCounter was 0.
                            if (GameCanvas.frameCounter == 20) {
                                backgroundColor = 0;
                                logoImage = GraphicsUtil.loadImage("/l1.png");
                            }
                            if (GameCanvas.frameCounter >= 40) {
                                enterState(9);
                                break;
                            }
                            break;
                        }
                        case 1: {
                            loadMenu();
                            break;
                        }
                        case 2: {
                            updateMainMenu();
                            break;
                        }
                        case 3: {
                            // Pages only while hasMoreHelp is set. The last page index is
                            // (helpLines.length - 1) / linesPerPage, and stepping past it wraps
                            // to page 0. For example, 25 lines at 10 per page gives pages 0, 1 and
                            // 2, and a fourth press shows page 0 again.
                            if (hasMoreHelp && GameCanvas.leftSoftKeyDown) {
                                clearKeyStates();
                                ++textPage;
                                if (textPage > (helpLines.length - 1) / linesPerPage) {
                                    textPage = 0;
                                }
                            }
                            // Back works on any page and resets mainMenuCursor to 0 before the menu
                            // state is entered.
                            if (GameCanvas.rightSoftKeyDown) {
                                clearKeyStates();
                                mainMenuCursor = 0;
                                enterState(1);
                                break;
                            }
                            break;
                        }
                        case 4: {
                            // About pages follow the same rule with aboutLines and aboutPage: the
                            // last index is (aboutLines.length - 1) / linesPerPage, then the page
                            // wraps to 0.
                            if (aboutHasMore && GameCanvas.leftSoftKeyDown) {
                                clearKeyStates();
                                ++aboutPage;
                                if (aboutPage > (aboutLines.length - 1) / linesPerPage) {
                                    aboutPage = 0;
                                }
                            }
                            if (GameCanvas.rightSoftKeyDown) {
                                clearKeyStates();
                                mainMenuCursor = 0;
                                enterState(1);
                                break;
                            }
                            break;
                        }
                        case 5: {
                            loadSelectImages();
                            break;
                        }
                        case 6: {
                            final GameCanvas game2 = game;
                            // selectScreen 0 is the chapter list. textScroll rises by 2 per tick
                            // and jumps back to -110 once it passes 100. Every cursor move also
                            // resets it to -110, so the animation restarts for each newly selected
                            // chapter. The hint is rewrapped every tick at width 80: the chapter
                            // name when its chapterUnlocked entry is true, otherwise a fixed text.
                            if (selectScreen == 0) {
                                textScroll += 2;
                                if (textScroll > 100) {
                                    textScroll = -110;
                                }
                                hintTexts = GraphicsUtil.wrapText(chapterUnlocked[chapterCursor] ? TextResources.chapterNames[chapterCursor] : "\u5173\u5361\u672a\u5f00\u542f", 80);
                                if (GameCanvas.upKeyDown) {
                                    clearKeyStates();
                                    textScroll = -110;
                                    // The chapter cursor wraps within 0 to 3 in both directions:
                                    // back from 0 gives 3, and forward from 3 gives 0.
                                    --chapterCursor;
                                    if (chapterCursor < 0) {
                                        chapterCursor = 3;
                                    }
                                }
                                if (GameCanvas.downKeyDown) {
                                    clearKeyStates();
                                    textScroll = -110;
                                    ++chapterCursor;
                                    if (chapterCursor > 3) {
                                        chapterCursor = 0;
                                    }
                                }
                                // Confirm acts only on a chapter whose chapterUnlocked entry is
                                // true; otherwise the press is dropped. The selectScreen checks
                                // below are separate ifs, so the weapon-list block also runs in
                                // this same tick. The key flags are cleared first for that reason.
                                if (GameCanvas.leftSoftKeyDown || GameCanvas.fireKeyDown) {
                                    clearKeyStates();
                                    if (chapterUnlocked[chapterCursor]) {
                                        selectedChapter = chapterCursor;
                                        selectScreen = 1;
                                        textScroll = -110;
                                    }
                                }
                                if (GameCanvas.rightSoftKeyDown) {
                                    clearKeyStates();
                                    enterState(1);
                                }
                            }
                            // selectScreen 1 is the weapon list for selectedChapter. textScroll
                            // wraps once it passes 150, and the weapon text is wrapped at width
                            // 190.
                            if (selectScreen == 1) {
                                textScroll += 2;
                                if (textScroll > 150) {
                                    textScroll = -110;
                                }
                                hintTexts = GraphicsUtil.wrapText(TextResources.weaponNames[weaponIndex], 190);
                                if (GameCanvas.leftSoftKeyDown || GameCanvas.fireKeyDown) {
                                    clearKeyStates();
                                    // Confirm runs three checks. A weapon not yet bought opens the
                                    // buy prompt (selectScreen 2). One that is bought but not
                                    // equipped opens the equip prompt (selectScreen 3). An
                                    // equipped weapon starts play, but only once countTable[0] has
                                    // reached limits[0]. Below that limit the purchase dialog in
                                    // state 50 opens, with attemptCount reset to 0.
                                    if (weaponOwned[weaponIndex]) {
                                        if (weaponEquipped[weaponIndex]) {
                                            if (countTable[0] < limits[0]) {
                                                GameCanvas.attemptCount = 0;
                                                game2.enterState(50);
                                            } else if (gameMode == 0) {
                                                enterState(40);
                                            } else if (gameMode == 1) {
                                                fading = false;
                                                loadMode = 0;
                                                GameCanvas.stage = selectedChapter;
                                                startTileX = stageStartTileX[GameCanvas.stage];
                                                startTileY = stageStartTileY[GameCanvas.stage];
                                                enterState(7);
                                            } else if (gameMode == 2) {
                                                loadMode = 0;
                                                GameCanvas.stage = 1;
                                                startTileX = stageStartTileX[GameCanvas.stage];
                                                startTileY = stageStartTileY[GameCanvas.stage];
                                                enterState(7);
                                            }
                                        } else {
                                            selectScreen = 3;
                                        }
                                    } else {
                                        selectScreen = 2;
                                    }
                                }
                                // Back from the weapon list returns to the chapter list, with
                                // selectedChapter reset to 0, only in mode 1. In other modes it
                                // opens the main menu.
                                if (GameCanvas.rightSoftKeyDown) {
                                    clearKeyStates();
                                    if (gameMode == 1) {
                                        selectScreen = 0;
                                        selectedChapter = 0;
                                        textScroll = -110;
                                    } else {
                                        clearKeyStates();
                                        enterState(1);
                                    }
                                }
                                // leftKeyDown steps the weapon cursor back and rightKeyDown
                                // steps it forward. Both wrap within 0 to 2 and restart
                                // textScroll.
                                if (GameCanvas.leftKeyDown) {
                                    clearKeyStates();
                                    textScroll = -110;
                                    --weaponIndex;
                                    if (weaponIndex < 0) {
                                        weaponIndex = 2;
                                    }
                                }
                                if (GameCanvas.rightKeyDown) {
                                    clearKeyStates();
                                    textScroll = -110;
                                    ++weaponIndex;
                                    if (weaponIndex > 2) {
                                        weaponIndex = 0;
                                    }
                                }
                            }
                            if (selectScreen == 2) {
                                if (GameCanvas.leftSoftKeyDown) {
                                    clearKeyStates();
                                    // Buying needs at least the price in gold. With a cost of
                                    // 500, 600 gold buys the weapon and leaves 100, and 499
                                    // fails. On failure selectScreen 4 shows a message, and
                                    // frameCounter is reset to 0 so it can time that message.
                                    if (gold >= weaponPrices[weaponIndex]) {
                                        gold -= weaponPrices[weaponIndex];
                                        selectScreen = 1;
                                        weaponOwned[weaponIndex] = true;
                                    } else {
                                        selectScreen = 4;
                                        GameCanvas.frameCounter = 0;
                                    }
                                }
                                if (GameCanvas.rightSoftKeyDown) {
                                    clearKeyStates();
                                    selectScreen = 1;
                                }
                            }
                            if (selectScreen == 3) {
                                if (GameCanvas.leftSoftKeyDown) {
                                    clearKeyStates();
                                    selectScreen = 1;
                                    weaponEquipped[0] = false;
                                    weaponEquipped[1] = false;
                                    weaponEquipped[2] = false;
                                    // Equipping clears all three weapons and then sets only the
                                    // selected one, so exactly one weapon is equipped afterwards.
                                    weaponEquipped[weaponIndex] = true;
                                }
                                if (GameCanvas.rightSoftKeyDown) {
                                    clearKeyStates();
                                    selectScreen = 1;
                                }
                            }
                            // The not-enough-gold message stays until frameCounter reaches 20,
                            // about one second at the default tickInterval, then returns to the
                            // weapon list. No key is read in selectScreen 4.
                            if (selectScreen == 4 && GameCanvas.frameCounter == 20) {
                                selectScreen = 1;
                                break;
                            }
                            break;
                        }
                        case 7: {
                            loadStage();
                            break;
                        }
                        case 8: {
                            // While attacking is false, playSound(111) is called on every tick of
                            // state 8.
                            if (!attacking) {
                                playSound(111);
                            }
                            switch (GameCanvas.subState) {
                                case 10: {
                                    // Sub-state 10 takes no input while inputBlocked is true.
                                    if (GameCanvas.inputBlocked) {
                                        break;
                                    }
                                    if (hintDialog) {
                                        // Dialog lines are shown two at a time: each press
                                        // advances currentLine by 2. The end is reached once
                                        // currentLine + 1 >= dialogLines.length - 1. With 6 lines
                                        // the pages start at 0, 2 and 4; at 4 the test gives 5 >=
                                        // 5, so the next press closes the dialog.
                                        if (currentLine + 1 >= dialogLines.length - 1) {
                                            if (GameCanvas.fireKeyDown || GameCanvas.leftSoftKeyDown) {
                                                clearKeyStates();
                                                currentLine = 0;
                                                // Closing resets currentLine to 0 for the next
                                                // dialog and clears aggressionPointerShown. When
                                                // heatPointerShown is set, it clears
                                                // heatPointerShown together with freeShots. It then
                                                // moves to sub-state 11. The other path ends
                                                // scopeDialogOpen and sets subState to 0, and
                                                // applies only when state is 25.
                                                if (aggressionPointerShown) {
                                                    aggressionPointerShown = false;
                                                }
                                                if (heatPointerShown) {
                                                    heatPointerShown = false;
                                                    freeShots = false;
                                                }
                                                if (state != 25) {
                                                    setSubState(11);
                                                } else {
                                                    scopeDialogOpen = false;
                                                    GameCanvas.subState = 0;
                                                }
                                            }
                                        } else if (GameCanvas.fireKeyDown || GameCanvas.leftSoftKeyDown) {
                                            clearKeyStates();
                                            currentLine += 2;
                                        }
                                    } else {
                                        // Without hintDialog, advancing the text is left to
                                        // advanceText().
                                        advanceText();
                                    }
                                    break;
                                }
                                case 11: {
                                    updateGame();
                                    break;
                                }
                                case 15: {
                                    if (GameCanvas.rightSoftKeyDown) {
                                        clearKeyStates();
                                        setSubState(16);
                                        break;
                                    }
                                    break;
                                }
                                case 16: {
                                    // Sub-state 16 is a menu over TextResources.pauseMenu, and its
                                    // cursor wraps at both ends. Back resumes sub-state 11.
                                    if (GameCanvas.upKeyDown) {
                                        clearKeyStates();
                                        --menuIndex;
                                        if (menuIndex < 0) {
                                            menuIndex = TextResources.pauseMenu.length - 1;
                                        }
                                    }
                                    if (GameCanvas.downKeyDown) {
                                        clearKeyStates();
                                        ++menuIndex;
                                        if (menuIndex > TextResources.pauseMenu.length - 1) {
                                            menuIndex = 0;
                                        }
                                    }
                                    if (GameCanvas.rightSoftKeyDown) {
                                        setSubState(11);
                                    }
                                    if (!GameCanvas.leftSoftKeyDown && !GameCanvas.fireKeyDown) {
                                        break;
                                    }
                                    clearKeyStates();
                                    // Entry 0 resumes play. Entries 1 and 2 open sub-states 35 and
                                    // 15, which each return here on back. Entry 3 opens the
                                    // settings in sub-state 24. Entry 4 saves progress, resets
                                    // loadProgress and returns to the main menu.
                                    switch (menuIndex) {
                                        case 0: {
                                            setSubState(11);
                                            break;
                                        }
                                        case 1: {
                                            setSubState(35);
                                            break;
                                        }
                                        case 2: {
                                            setSubState(15);
                                            break;
                                        }
                                        case 3: {
                                            setSubState(24);
                                            break;
                                        }
                                        case 4: {
                                            saveProgress();
                                            loadProgress = 0;
                                            enterState(1);
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 18: {
                                    // Scrolls only when the text, at 22 pixels per line, is taller
                                    // than H - 20. It moves up 10 pixels a tick down to -(length -
                                    // 2) * 22. With 10 lines and H 128, 198 > 108, so it scrolls
                                    // and stops at -176 after 18 ticks.
                                    if ((infoLines.length - 1) * 22 > dialogHeight - 20) {
                                        scrollOffset -= 10;
                                        if (scrollOffset < -((infoLines.length - 2) * 22)) {
                                            scrollOffset = -((infoLines.length - 2) * 22);
                                        }
                                    }
                                    if (GameCanvas.rightSoftKeyDown) {
                                        clearKeyStates();
                                        setSubState(11);
                                        break;
                                    }
                                    break;
                                }
                                case 21: {
                                    // Counts exitCountdown down once per tick. At 0 or below it is
                                    // held at 0, inputBlocked is cleared and the main menu opens. A
                                    // start value of 40 takes about two seconds at the default
                                    // tickInterval.
                                    --exitCountdown;
                                    if (exitCountdown <= 0) {
                                        exitCountdown = 0;
                                        GameCanvas.inputBlocked = false;
                                        enterState(1);
                                        break;
                                    }
                                    break;
                                }
                                case 24: {
                                    // Two settings rows, 0 and 1, with a wrapping cursor. Confirm
                                    // toggles soundOn on row 0 and vibrationOn on row 1. Back
                                    // returns to the pause menu.
                                    if (GameCanvas.upKeyDown) {
                                        clearKeyStates();
                                        --settingsCursor;
                                        if (settingsCursor < 0) {
                                            settingsCursor = 1;
                                        }
                                    }
                                    if (GameCanvas.downKeyDown) {
                                        clearKeyStates();
                                        ++settingsCursor;
                                        if (settingsCursor > 1) {
                                            settingsCursor = 0;
                                        }
                                    }
                                    if (GameCanvas.rightSoftKeyDown) {
                                        clearKeyStates();
                                        setSubState(16);
                                    }
                                    if (GameCanvas.leftSoftKeyDown) {
                                        clearKeyStates();
                                        if (settingsCursor == 0) {
                                            soundOn = !soundOn;
                                        }
                                        if (settingsCursor == 1) {
                                            GameCanvas.vibrationOn = !GameCanvas.vibrationOn;
                                        }
                                    }
                                    break;
                                }
                                case 30: {
                                    // hintScroll steps once per tick through 0 to 240 and then
                                    // wraps.
                                    ++hintScroll;
                                    if (hintScroll > 240) {
                                        hintScroll = 0;
                                    }
                                    // Until panelOpen is set, frameCounter values 0, 1, 2 and 3 set
                                    // panelSize to 32, 48, 64 and 224, and value 3 also sets
                                    // panelOpen. No key is read before then. In modes 1 and 2 the
                                    // hint lines are also loaded, at width 192, from panelHints
                                    // unless the entry is the marker "X".
                                    if (!panelOpen) {
                                        if (GameCanvas.frameCounter == 0) {
                                            panelSize = 32;
                                        }
                                        if (GameCanvas.frameCounter == 1) {
                                            panelSize = 48;
                                        }
                                        if (GameCanvas.frameCounter == 2) {
                                            panelSize = 64;
                                        }
                                        if (GameCanvas.frameCounter == 3) {
                                            panelSize = 224;
                                            panelOpen = true;
                                        }
                                        if (gameMode == 1 && TextResources.panelHints[GameCanvas.stage][stagePhase] != "X") {
                                            hintLines = GraphicsUtil.wrapText(TextResources.panelHints[GameCanvas.stage][stagePhase], 192);
                                        }
                                        if (gameMode == 2 && TextResources.panelHints[1][4] != "X") {
                                            hintLines = GraphicsUtil.wrapText(TextResources.panelHints[1][4], 192);
                                        }
                                        break;
                                    }
                                    // In mode 0 the result text pages through dialogLines two lines
                                    // per press, as in sub-state 10. At the last page a press
                                    // decides what follows from stage and stagePhase. missionFailed
                                    // returns to the menu. Stage 0/stagePhase 0 with offerTutorial
                                    // opens the choice in sub-state 42. A chapter's end either
                                    // unlocks the next chapter or leads to the ending through state
                                    // 41. Other pairs resume play in sub-state 11.
                                    if (gameMode == 0) {
                                        if (currentLine + 1 >= dialogLines.length - 1) {
                                            if (!GameCanvas.fireKeyDown && !GameCanvas.leftSoftKeyDown) {
                                                break;
                                            }
                                            clearKeyStates();
                                            currentLine = 0;
                                            if (missionFailed) {
                                                resultPending = false;
                                                missionFailed = false;
                                                enterState(1);
                                                break;
                                            }
                                            if (GameCanvas.stage == 0 && stagePhase == 0) {
                                                if (offerTutorial) {
                                                    offerTutorial = false;
                                                    setSubState(42);
                                                    break;
                                                }
                                                resultPending = false;
                                                setSubState(11);
                                                break;
                                            }
                                            if (GameCanvas.stage == 1 && stagePhase == 0) {
                                                resultPending = false;
                                                setSubState(11);
                                                break;
                                            }
                                            // Finishing chapter 0 raises stage to 1 and unlocks
                                            // it, copies stage into savedStage and saves
                                            // progress. It then shows the weapon list
                                            // (selectScreen 1) after state 5.
                                            if (GameCanvas.stage == 0 && stagePhase == 2) {
                                                resultPending = false;
                                                ++GameCanvas.stage;
                                                chapterUnlocked[GameCanvas.stage] = true;
                                                GameCanvas.savedStage = GameCanvas.stage;
                                                saveProgress();
                                                selectScreen = 1;
                                                enterState(5);
                                                break;
                                            }
                                            if (GameCanvas.stage == 1 && stagePhase == 4) {
                                                resultPending = false;
                                                enterState(41);
                                                break;
                                            }
                                            // Stage 2, stagePhase 1 restarts level setup with
                                            // activeTurret from GraphicsUtil.random(0, 3),
                                            // phaseKills 0 and fading cleared.
                                            if (GameCanvas.stage == 2 && stagePhase == 1) {
                                                activeTurret = GraphicsUtil.random(0, 3);
                                                phaseKills = 0;
                                                resultPending = false;
                                                fading = false;
                                                enterState(7);
                                                break;
                                            }
                                            if (GameCanvas.stage == 2 && stagePhase == 2) {
                                                resultPending = false;
                                                enterState(41);
                                                break;
                                            }
                                            // Any stage other than 3 that reaches this point
                                            // resumes play. In stage 3, stagePhase 0 raises
                                            // bossPhase from 0 to 1 or from 1 to 2. Because 1 is
                                            // tested before 0, one press raises it only once.
                                            // stagePhase 1 resumes play and stagePhase 2 goes to
                                            // the ending.
                                            if (GameCanvas.stage != 3 || missionFailed) {
                                                resultPending = false;
                                                setSubState(11);
                                                break;
                                            }
                                            if (stagePhase == 0) {
                                                if (bossPhase == 1) {
                                                    ++bossPhase;
                                                    resultPending = false;
                                                    setSubState(11);
                                                }
                                                if (bossPhase == 0) {
                                                    ++bossPhase;
                                                    resultPending = false;
                                                    setSubState(11);
                                                }
                                            }
                                            if (stagePhase == 1) {
                                                resultPending = false;
                                                setSubState(11);
                                            }
                                            if (stagePhase == 2) {
                                                resultPending = false;
                                                enterState(41);
                                            }
                                            break;
                                        }
                                        if (!GameCanvas.fireKeyDown && !GameCanvas.leftSoftKeyDown) {
                                            break;
                                        }
                                        clearKeyStates();
                                        currentLine += 2;
                                        break;
                                    }
                                    // In modes 1 and 2 the result screen waits for key0Down. The
                                    // reward is (kills - headshots) * 60 + headshots * 160; with
                                    // kills 10 and headshots 3 that is 7 * 60 + 3 * 160 = 900.
                                    // With missionFailed set, only mode 2 adds it, and the game
                                    // returns to the menu.
                                    if (GameCanvas.key0Down) {
                                        clearKeyStates();
                                        if (missionFailed) {
                                            if (gameMode == 2) {
                                                gold += (kills - headshots) * 60 + headshots * 160;
                                            }
                                            resultPending = false;
                                            enterState(1);
                                            break;
                                        }
                                        // At each chapter's last level the reward also adds
                                        // countdown * 10. With countdown 5 that adds 50, giving 950
                                        // in the example above. The mode then becomes 1 and the
                                        // chapter list opens through state 5. Execution continues
                                        // to the stage-3 test and ends with setSubState(11), unless
                                        // stage is 3 and stagePhase is not 1.
                                        if ((GameCanvas.stage == 0 && stagePhase == 2) || (GameCanvas.stage == 1 && stagePhase == 4)
                                                || (GameCanvas.stage == 2 && stagePhase == 2)
                                                || (GameCanvas.stage == 3 && stagePhase == 2)) {
                                            gold = gold + ((kills - headshots) * 60 + headshots * 160)
                                                    + countdown * 10;
                                            resultPending = false;
                                            gameMode = 1;
                                            selectScreen = 0;
                                            enterState(5);
                                        } else if (GameCanvas.stage == 2 && stagePhase == 1) {
                                            activeTurret = GraphicsUtil.random(0, 3);
                                            fading = false;
                                            phaseKills = 0;
                                            resultPending = false;
                                            loadMode = 2;
                                            enterState(7);
                                        }
                                        if (GameCanvas.stage == 3 && !missionFailed) {
                                            if (stagePhase == 0 && bossPhase == 0) {
                                                ++bossPhase;
                                                resultPending = false;
                                                setSubState(11);
                                            }
                                            if (stagePhase != 1) {
                                                break;
                                            }
                                        }
                                        resultPending = false;
                                        setSubState(11);
                                    }
                                    break;
                                }
                                case 35: {
                                    if (GameCanvas.rightSoftKeyDown) {
                                        clearKeyStates();
                                        setSubState(16);
                                        break;
                                    }
                                    break;
                                }
                                case 42: {
                                    // Sub-state 42 is a two-way choice. Confirm resumes play with
                                    // tutorialMode and freeShots set, and back resumes with both
                                    // cleared.
                                    if (GameCanvas.leftSoftKeyDown) {
                                        clearKeyStates();
                                        resultPending = false;
                                        tutorialMode = true;
                                        freeShots = true;
                                        setSubState(11);
                                    }
                                    if (GameCanvas.rightSoftKeyDown) {
                                        clearKeyStates();
                                        resultPending = false;
                                        tutorialMode = false;
                                        freeShots = false;
                                        setSubState(11);
                                        break;
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        case 9: {
                            // Sound prompt. vibrationOn is forced on every tick here, and the
                            // answer is stored in soundOn: confirm sets it true, back sets it
                            // false, and either opens the main menu. Only the flag that was read is
                            // cleared.
                            GameCanvas.vibrationOn = true;
                            if (GameCanvas.leftSoftKeyDown) {
                                GameCanvas.leftSoftKeyDown = false;
                                soundOn = true;
                                enterState(1);
                            }
                            if (GameCanvas.rightSoftKeyDown) {
                                GameCanvas.rightSoftKeyDown = false;
                                soundOn = false;
                                enterState(1);
                                break;
                            }
                            break;
                        }
                        case 10: {
                            // Settings opened from the main menu. It has the same two rows as
                            // sub-state 24, calls playSound(0) every tick, and on back returns to
                            // the menu with mainMenuCursor reset.
                            playSound(0);
                            if (GameCanvas.upKeyDown) {
                                clearKeyStates();
                                --settingsCursor;
                                if (settingsCursor < 0) {
                                    settingsCursor = 1;
                                }
                            }
                            if (GameCanvas.downKeyDown) {
                                clearKeyStates();
                                ++settingsCursor;
                                if (settingsCursor > 1) {
                                    settingsCursor = 0;
                                }
                            }
                            if (GameCanvas.rightSoftKeyDown) {
                                clearKeyStates();
                                mainMenuCursor = 0;
                                enterState(1);
                            }
                            if (GameCanvas.leftSoftKeyDown) {
                                clearKeyStates();
                                if (settingsCursor == 0) {
                                    soundOn = !soundOn;
                                }
                                if (settingsCursor == 1) {
                                    GameCanvas.vibrationOn = !GameCanvas.vibrationOn;
                                }
                            }
                            break;
                        }
                        case 25: {
                            // While not paused, each tick runs advanceText() during a transition
                            // and update() otherwise. Back pauses and clears attacking. While
                            // paused, only confirm is read, and it resumes.
                            if (!paused) {
                                if (scopeDialogOpen) {
                                    advanceText();
                                } else {
                                    update();
                                }
                                if (GameCanvas.rightSoftKeyDown) {
                                    clearKeyStates();
                                    paused = true;
                                    attacking = false;
                                }
                                break;
                            }
                            if (GameCanvas.leftSoftKeyDown) {
                                clearKeyStates();
                                paused = false;
                            }
                            break;
                        }
                        case 26: {
                            loadLevel();
                            break;
                        }
                        case 31: {
                            // Shows stageTexts[stage] one entry at a time, rewrapped at width 200
                            // every tick. storyPage advances when frameCounter % 50 is 49, once
                            // every 50 ticks or about 2.5 seconds. When it reaches length - 1, or
                            // key0Down skips ahead, the level is set up as in mode 1 and state 7
                            // starts it.
                            hintTexts = GraphicsUtil.wrapText(TextResources.stageTexts[GameCanvas.stage][storyPage], 200);
                            if (GameCanvas.frameCounter % 50 == 49) {
                                ++storyPage;
                            }
                            if (storyPage >= TextResources.stageTexts[GameCanvas.stage].length - 1) {
                                storyPage = 0;
                                fading = false;
                                loadMode = 0;
                                startTileX = stageStartTileX[GameCanvas.stage];
                                startTileY = stageStartTileY[GameCanvas.stage];
                                enterState(7);
                            }
                            if (GameCanvas.key0Down) {
                                clearKeyStates();
                                storyPage = 0;
                                fading = false;
                                loadMode = 0;
                                startTileX = stageStartTileX[GameCanvas.stage];
                                startTileY = stageStartTileY[GameCanvas.stage];
                                enterState(7);
                                break;
                            }
                            break;
                        }
                        case 32: {
                            // Same timing over endingTexts[stage]. At the end, stage 3 goes to the
                            // final text in state 36. Any other stage is raised, unlocked and
                            // saved, and the weapon list opens through state 5. key0Down takes
                            // the same branch at once.
                            hintTexts = GraphicsUtil.wrapText(TextResources.endingTexts[GameCanvas.stage][storyPage], 220);
                            if (GameCanvas.frameCounter % 50 == 49) {
                                ++storyPage;
                            }
                            if (storyPage >= TextResources.endingTexts[GameCanvas.stage].length - 1) {
                                storyPage = 0;
                                if (GameCanvas.stage == 3) {
                                    enterState(36);
                                } else {
                                    ++GameCanvas.stage;
                                    chapterUnlocked[GameCanvas.stage] = true;
                                    GameCanvas.savedStage = GameCanvas.stage;
                                    saveProgress();
                                    selectScreen = 1;
                                    enterState(5);
                                }
                            }
                            if (GameCanvas.key0Down) {
                                clearKeyStates();
                                if (GameCanvas.stage == 3) {
                                    enterState(36);
                                    break;
                                }
                                ++GameCanvas.stage;
                                chapterUnlocked[GameCanvas.stage] = true;
                                GameCanvas.savedStage = GameCanvas.stage;
                                saveProgress();
                                selectScreen = 1;
                                enterState(5);
                                break;
                            }
                            break;
                        }
                        case 36: {
                            // Final text from finalTexts, one entry every 50 ticks at width 200.
                            // It returns to the main menu at length - 1 or when key0Down skips.
                            hintTexts = GraphicsUtil.wrapText(TextResources.finalTexts[storyPage], 200);
                            if (GameCanvas.frameCounter % 50 == 49) {
                                ++storyPage;
                            }
                            if (storyPage >= TextResources.finalTexts.length - 1) {
                                storyPage = 0;
                                enterState(1);
                            }
                            if (GameCanvas.key0Down) {
                                clearKeyStates();
                                enterState(1);
                                break;
                            }
                            break;
                        }
                        case 40: {
                            // Loads the three head images, calling repaintFrame() ten times in
                            // all between and after the loads, then opens the stage text in state
                            // 31. State 41 does the same and opens the ending text in state 32.
                            repaintFrame();
                            rHeadImage = GraphicsUtil.loadImage("/ui/rHead.png");
                            repaintFrame();
                            qrzHeadImage = GraphicsUtil.loadImage("/ui/qrzHead.png");
                            repaintFrame();
                            dzHeadImage = GraphicsUtil.loadImage("/ui/dzHead.png");
                            repaintFrame();
                            repaintFrame();
                            repaintFrame();
                            repaintFrame();
                            repaintFrame();
                            repaintFrame();
                            repaintFrame();
                            enterState(31);
                            break;
                        }
                        case 41: {
                            repaintFrame();
                            rHeadImage = GraphicsUtil.loadImage("/ui/rHead.png");
                            repaintFrame();
                            qrzHeadImage = GraphicsUtil.loadImage("/ui/qrzHead.png");
                            repaintFrame();
                            dzHeadImage = GraphicsUtil.loadImage("/ui/dzHead.png");
                            repaintFrame();
                            repaintFrame();
                            repaintFrame();
                            repaintFrame();
                            repaintFrame();
                            repaintFrame();
                            repaintFrame();
                            enterState(32);
                            break;
                        }
                        case 50: {
                            final GameCanvas game2 = game;
                            // While aboutHasMore is set, up and the forward flag page through
                            // listCText. Paging wraps both ways over pages 0 to (listCText.length
                            // - 1) / linesPerPage.
                            if (game.hasMoreHelp) {
                                if (GameCanvas.upKeyDown) {
                                    clearKeyStates();
                                    --game2.textPage;
                                    if (game2.textPage < 0) {
                                        game2.textPage = (game2.listCText.length - 1) / game2.linesPerPage;
                                    }
                                }
                                if (GameCanvas.downKeyDown) {
                                    clearKeyStates();
                                    ++game2.textPage;
                                    if (game2.textPage > (game2.listCText.length - 1) / game2.linesPerPage) {
                                        game2.textPage = 0;
                                    }
                                }
                            }
                            // Once the purchase count reaches limits[0], dialogState is set to 1
                            // on every tick, whatever its previous value.
                            if (GameCanvas.countTable[0] >= GameCanvas.limits[0]) {
                                game2.dialogState = 1;
                            }
                            if (GameCanvas.leftSoftKeyDown || GameCanvas.fireKeyDown) {
                                clearKeyStates();
                                // Confirm tests dialogState 2, then 1, then 0, in that order. A
                                // change to 1 made by the purchase block therefore takes effect
                                // only on the next press.
                                if (game2.dialogState == 2) {
                                    GameCanvas.inputBlocked = false;
                                    game2.enterState(1);
                                }
                                if (game2.dialogState == 1) {
                                    // dialogState 1 sets countTable[0] to 6 and stores it with
                                    // saveStats(). Play then starts by gameMode exactly as from
                                    // the weapon list.
                                    GameCanvas.countTable[0] = 6;
                                    System.out.println(new StringBuffer().append("smsindex    ").append(GameCanvas.countTable[0]).toString());
                                    game2.saveStats();
                                    if (game2.gameMode == 0) {
                                        game2.enterState(40);
                                    } else if (game2.gameMode == 1) {
                                        game2.fading = false;
                                        game2.loadMode = 0;
                                        GameCanvas.stage = game2.selectedChapter;
                                        game2.startTileX = game2.stageStartTileX[GameCanvas.stage];
                                        game2.startTileY = game2.stageStartTileY[GameCanvas.stage];
                                        game2.enterState(7);
                                    } else if (game2.gameMode == 2) {
                                        game2.loadMode = 0;
                                        GameCanvas.stage = 1;
                                        game2.startTileX = game2.stageStartTileX[GameCanvas.stage];
                                        game2.startTileY = game2.stageStartTileY[GameCanvas.stage];
                                        game2.enterState(7);
                                    }
                                }
                                if (game2.dialogState == 0 && GameCanvas.countTable[0] < GameCanvas.limits[0]) {
                                    final GameCanvas game3 = game2;
                                    // A purchase is tried only while PurchaseHelper.ready is
                                    // false. A helper is created, set up with channelCode and
                                    // serviceCode, and send() is called. If ready is still false
                                    // afterwards, dialogState becomes 2. If it is true, one
                                    // purchase is counted, dialogState moves to 1 at the limit,
                                    // listCText is rebuilt, the count is saved and finish() is
                                    // called.
                                    if (!PurchaseHelper.ready) {
                                        game3.purchase = PurchaseHelper.create();
                                        game3.purchase.setup(game3.channelCode, game3.serviceCode);
                                        game3.purchase.send();
                                        if (!PurchaseHelper.ready) {
                                            game3.dialogState = 2;
                                        }
                                        if (PurchaseHelper.ready) {
                                            ++GameCanvas.countTable[0];
                                            if (GameCanvas.countTable[0] >= GameCanvas.limits[0]) {
                                                game3.dialogState = 1;
                                            }
                                            game3.listCText = null;
                                            // The new text, wrapped at width 210, puts
                                            // countTable[0] + 1 after confirmText and
                                            // countTable[0] after promptTexts[0]. With a count of
                                            // 1, those values are 2 and 1.
                                            game3.listCText = GraphicsUtil
                                                    .wrapText(new StringBuffer().append(game3.confirmText)
                                                            .append(GameCanvas.countTable[0] + 1).append("\u6761\u3002")
                                                            .append(promptTexts[0]).append(GameCanvas.countTable[0])
                                                            .append("\u6761\u3002\n\u5ba2\u670d\u7535\u8bdd\uff1a010-55550123")
                                                            .toString(), 210);
                                            game3.saveStats();
                                            game3.purchase.finish();
                                        }
                                    }
                                }
                            }
                            // Back leaves for the main menu only in dialogState 0. In states 1 and
                            // 2 the press is cleared and otherwise ignored.
                            if (GameCanvas.rightSoftKeyDown) {
                                clearKeyStates();
                                if (game2.dialogState == 0) {
                                    GameCanvas.inputBlocked = false;
                                    game2.enterState(1);
                                }
                                break;
                            }
                            break;
                        }
                    }
                    // Runs at the end of every tick, whatever state ran: it requests a repaint and
                    // then advances both clocks. frameCounter wraps to 0 after 600 and globalTick
                    // after 800, so tests such as frameCounter == 20 match again after each wrap.
                    this.repaint();
                    ++GameCanvas.frameCounter;
                    ++GameCanvas.globalTick;
                    if (GameCanvas.frameCounter > 600) {
                        GameCanvas.frameCounter = 0;
                    }
                    if (GameCanvas.globalTick > 800) {
                        GameCanvas.globalTick = 0;
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

/*
 * Drives the screens of a MIDP canvas game. enterState switches the main screen state in state,
 * runs that screen's setup and loads or releases its images, while setSubState changes the
 * secondary sub-state in subState, whose value 10 means a dialog is open. openDialog and
 * loadPanelText turn a text-table entry into wrapped dialogLines plus highlightIndexes, and
 * advanceText then pages those lines two at a time and closes the dialog after the last pair.
 * loadLevel clears the previous level's sprites, loads the map and HUD images for stage and mapId,
 * spawns sprites, adds the player last, centres the camera and ends by entering state 25.
 * releaseImages drops image references between screens, and drawPanel draws a frame tiled from
 * frameImages.
 */


    /**
     * Opens a dialog from TextResources.dialogTexts[group][index]: it wraps the text, records
     * highlight positions, rewinds to the first line and sets subState to 10, raising
     * scopeDialogOpen as well only when the main state is 25. Any exception, such as an
     * out-of-range group or index, is printed and swallowed, which can leave inputBlocked true and
     * subState unchanged.
     */
    private void openDialog(int group, int index) {
        try {
            Vector positions = new Vector();
            // Cleared before the guard below, so a call made while a dialog is already open drops
            // the highlights but keeps the current dialogLines.
            highlightIndexes = null;
            if (subState == 10) {
                return;
            }
            // inputBlocked stays true until setSubState(11) or (30), enterState(50) or the end of
            // loadLevel clears it.
            inputBlocked = true;
            dialogGroup = group;
            dialogLines = GraphicsUtil.wrapText(TextResources.dialogTexts[dialogGroup][index], 200);
            // An entry that is the "X" marker skips highlighting and leaves highlightIndexes null.
            if (TextResources.dialogKeywords[dialogGroup][index] != "X") {
                // collect the positions of characters that appear in the keyword string
                for (int pos = 0; pos < TextResources.dialogTexts[dialogGroup][index].length(); pos++) {
                    // Each match adds its position, so a keyword string that repeats a character
                    // adds a position twice: text "ABA" with keywords "A" gives 0 and 2, with "AA"
                    // gives 0, 0, 2, 2.
                    for (int j = 0; j < TextResources.dialogKeywords[dialogGroup][index].length(); j++) {
                        if (TextResources.dialogTexts[dialogGroup][index].charAt(pos) == TextResources.dialogKeywords[dialogGroup][index].charAt(j)) {
                            positions.addElement(Integer.toString(pos));
                        }
                    }
                }
                // The Vector holds positions as decimal strings; they are copied in order into an
                // int array sized to the match count, which is empty when nothing matched.
                highlightIndexes = new int[positions.size()];
                for (int idx = 0; idx < positions.size(); idx++) {
                    highlightIndexes[idx] = Integer.parseInt((String) positions.elementAt(idx));
                }
            }
            currentLine = 0;
            // Both branches set subState to 10; only the state 25 branch also raises
            // scopeDialogOpen.
            if (state != 25) {
                subState = 10;
                return;
            }
            scopeDialogOpen = true;
            subState = 10;
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Same text-to-dialog conversion as openDialog but from the panelTexts and
     * panelKeywords tables, with no open-dialog guard, no change to inputBlocked, subState or
     * scopeDialogOpen, and no exception handling, so a bad index reaches the caller.
     */
    private void loadPanelText(int group, int index) {
        Vector positions = new Vector();
        highlightIndexes = null;
        // Cleared first, so if wrapText throws, dialogLines stays null rather than holding the
        // previous dialog.
        dialogLines = null;
        dialogGroup = group;
        dialogLines = GraphicsUtil.wrapText(TextResources.panelTexts[dialogGroup][index], 200);
        if (TextResources.panelKeywords[dialogGroup][index] != "X") {
            for (int pos = 0; pos < TextResources.panelTexts[dialogGroup][index].length(); pos++) {
                for (int j = 0; j < TextResources.panelKeywords[dialogGroup][index].length(); j++) {
                    if (TextResources.panelTexts[dialogGroup][index].charAt(pos) == TextResources.panelKeywords[dialogGroup][index].charAt(j)) {
                        positions.addElement(Integer.toString(pos));
                    }
                }
            }
            highlightIndexes = new int[positions.size()];
            for (int idx = 0; idx < positions.size(); idx++) {
                highlightIndexes[idx] = Integer.parseInt((String) positions.elementAt(idx));
            }
        }
        currentLine = 0;
    }

    /**
     * Runs the setup for the target sub-state and then stores it in subState; targets without
     * a case only get the frameCounter reset and the assignment.
     */
    private void setSubState(int next) {
        frameCounter = 0;
        switch (next) {
            case 11:
                inputBlocked = false;
                break;
            case 15:
                // Sub-state 15 rewinds the scroll and fills infoLines with the fixed help text
                // wrapped at width 220.
                scrollOffset = 0;
                infoLines = null;
                infoLines = GraphicsUtil.wrapText("按左软键可以打开菜单\n按5键进行射击\n按1键进入开镜狙击模式\n按*键更换弹夹\n按3键玩家角色进入回避状态，玩家角色将不被攻击，并将降低敌人发现玩家的几率\n数字键2、8、4、6或者导向键上、下、左、右分别为向上、下、左、右移动瞄准星\n", 220);
                break;
            case 18:
                infoLines = null;
                scrollOffset = 0;
                break;
            case 21:
                exitCountdown = 20;
                break;
            case 24:
                settingsCursor = 0;
                break;
            case 30:
                // Sub-state 30 restarts the blink cycle with panelSize at 32 and panelOpen off,
                // drops the hint lines and clears inputBlocked.
                hintScroll = 0;
                hintLines = null;
                panelSize = 32;
                panelOpen = false;
                inputBlocked = false;
                break;
            case 35:
                scrollOffset = 0;
                infoLines = null;
                // With gameMode equal to 2 the text is always missionTexts[1][4]; otherwise
                // stage and stagePhase pick the entry, so both must be in range for missionTexts.
                if (gameMode != 2) {
                    infoLines = GraphicsUtil.wrapText(TextResources.missionTexts[stage][stagePhase], 220);
                    break;
                }
                infoLines = GraphicsUtil.wrapText(TextResources.missionTexts[1][4], 220);
                break;
            default:
                break;
        }
        subState = next;
    }

    /**
     * Stores the new main state, resets frameCounter and loadProgress, then repaints and blocks in
     * serviceRepaints until that paint has run, so the new state is drawn before the case below
     * loads or releases resources. States without a case get only these resets.
     */
    private void enterState(int state) {
        this.state = state;
        frameCounter = 0;
        loadProgress = 0;
        repaint();
        serviceRepaints();
        switch (state) {
            case 0:
                backgroundColor = 0xffffff;
                logoImage = GraphicsUtil.loadImage("/l0.png");
                return;
            case 1:
                // States 1, 7 and 26 discard the player, reset the sprite and effect counts and
                // release images, so the next loadLevel fills sprites from index 0.
                viewX = 0;
                viewY = 0;
                loadProgress = 0;
                player = null;
                spriteCount = 0;
                effectCount = 0;
                releaseImages();
                clearImageCache();
                return;
            case 2:
                loadProgress();
                helpLines = null;
                aboutLines = null;
                menuPage = 0;
                mainMenuCursor = 0;
                return;
            case 3:
                hasMoreHelp = false;
                helpLines = GraphicsUtil.wrapText("按左软键可以打开菜单\n按5键进行射击\n按1键进入开镜狙击模式\n按*键更换弹夹\n按3键玩家角色进入回避状态，玩家角色将不被攻击，并将降低敌人发现玩家的几率\n数字键2、8、4、6或者导向键上、下、左、右分别为向上、下、左、右移动瞄准星\n", 220);
                // More than one page exists when (lines - 1) / linesPerPage is positive: with
                // linesPerPage 5, seven lines give 6 / 5 = 1 and set hasMoreHelp, while five lines
                // give 4 / 5 = 0, a single page.
                if ((helpLines.length - 1) / linesPerPage > 0) {
                    hasMoreHelp = true;
                    textPage = 0;
                } else {
                    hasMoreHelp = false;
                    textPage = 0;
                }
                menuImages = null;
                return;
            case 4:
                aboutHasMore = false;
                aboutLines = GraphicsUtil.wrapText("产品名称:（正版）3D-死亡狙击\n发行公司：示例游戏有限公司\n客服电话：000-00000000\n客服邮箱：service@support.example", 220);
                if ((aboutLines.length - 1) / linesPerPage > 0) {
                    aboutHasMore = true;
                    aboutPage = 0;
                } else {
                    aboutHasMore = false;
                    aboutPage = 0;
                }
                menuImages = null;
                return;
            case 5:
                releaseImages();
                clearImageCache();
                return;
            case 6:
                // State 6 resets the selection and selectedChapter and wraps tipTexts[0] at width
                // 80; textScroll starts at -110.
                weaponIndex = 0;
                chapterCursor = 0;
                selectedChapter = 0;
                hintTexts = null;
                hintTexts = GraphicsUtil.wrapText(TextResources.tipTexts[0], 80);
                textScroll = -110;
                return;
            case 7:
                loadProgress = 0;
                player = null;
                spriteCount = 0;
                effectCount = 0;
                releaseImages();
                clearImageCache();
                return;
            case 8:
                // State 8 raises fading and at once moves the sub-state to 11, which also
                // clears inputBlocked.
                fading = true;
                setSubState(11);
                return;
            case 9:
                loadProgress = 0;
                logoImage = null;
                menuImages = null;
                return;
            case 10:
                return;
            case 25:
                alertActive = false;
                alertTimer = 0;
                scopeDialogOpen = false;
                return;
            case 26:
                circleSize = 0;
                fadeEdge = 0;
                loadProgress = 0;
                spriteCount = 0;
                effectCount = 0;
                player = null;
                releaseImages();
                clearImageCache();
                return;
            case 31:
                storyPage = 0;
                return;
            case 32:
                hintTexts = null;
                storyPage = 0;
                return;
            case 36:
                hintTexts = null;
                storyPage = 0;
                return;
            case 40:
                hintTexts = null;
                storyPage = 0;
                return;
            case 41:
                hintTexts = null;
                storyPage = 0;
                return;
            case 50:
                inputBlocked = false;
                playerName = null;
                // The message is confirmText, then countTable[0] + 1, a fixed suffix,
                // promptTexts[0], countTable[0] and fixed contact text; with countTable[0] at 3
                // the two numbers shown are 4 and 3.
                playerName = new StringBuffer(String.valueOf(confirmText)).append(countTable[0] + 1).append("条。").append(promptTexts[0]).append(countTable[0]).append("条。\n客服电话：000-00000000").toString();
                listCText = null;
                listCText = GraphicsUtil.wrapText(playerName, 210);
                // dialogState becomes 1 once countTable[0] has reached limits[0], and 0 while it
                // is below.
                if (countTable[0] >= limits[0]) {
                    dialogState = 1;
                } else {
                    dialogState = 0;
                }
                hasMoreHelp = false;
                textPage = 0;
                if ((listCText.length - 1) / linesPerPage > 0) {
                    hasMoreHelp = true;
                    return;
                } else {
                    hasMoreHelp = false;
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Nulls every per-screen image reference so the images can be garbage collected, including the
     * static dialogBgImage, pointerImage and buttonImages and the selectImage. frameImages and
     * logoImage are left alone, so drawPanel's tiles survive a release.
     */
    private void releaseImages() {
        dialogBgImage = null;
        pointerImage = null;
        numberImages = null;
        menuImages = null;
        buttonImages = null;
        aimImage = null;
        chapterImages = null;
        timeImage = null;
        timeNumImage = null;
        shopImages = null;
        mapImage = null;
        uiImages = null;
        debrisImages = null;
        dzHeadImage = null;
        rHeadImage = null;
        qrzHeadImage = null;
        failImage = null;
        jgHeadImage = null;
        saleImage = null;
        equipImage = null;
        selectImage = null;
    }

    /**
     * Builds the level for the current stage, mapId, stagePhase and viewZone, calling
     * fadeOutStep between steps. It nulls the sprite, definition and effect slots but
     * does not reset spriteCount, so it expects enterState 1, 7 or 26 to have reset the count
     * first.
     */
    private void loadLevel() {
        coverRequested = false;
        fireRefused = false;
        idlePoseRoll = 0;
        attacking = false;
        shaking = false;
        flashOn = false;
        flashTimer = 0;
        fadeOutStep();
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }
        fadeOutStep();
        for (int i = 0; i < spriteDefs.length; i++) {
            spriteDefs[i] = null;
        }
        fadeOutStep();
        for (int i = 0; i < effects.length; i++) {
            effects[i] = null;
        }
        fadeOutStep();
        aimImage = GraphicsUtil.loadImage("/ui/aim.png");
        timeImage = GraphicsUtil.loadImage("/ui/time.png");
        timeNumImage = GraphicsUtil.loadImage("/ui/timeNum.png");
        uiImages = new Image[8];
        for (int i = 0; i < uiImages.length; i++) {
            uiImages[i] = GraphicsUtil.loadImage(new StringBuffer("/ui/ui").append(i).append(".png").toString());
        }
        fadeOutStep();
        fadeOutStep();
        // Opened before state 25 is entered, so openDialog sets subState to 10 without
        // raising scopeDialogOpen, and the level starts with the intro dialog open.
        openDialog(TextResources.introGroups[0], TextResources.introIndexes[0]);
        // Slots 11 to 13 are created for every stage; slot 12 is the definition the player sprite
        // is built from below.
        spriteDefs[11] = new Enemy("/spr/bh.sprite", "/spr/bh.png");
        spriteDefs[12] = new Enemy("/spr/lens.sprite", "/spr/lens.png");
        spriteDefs[13] = new Enemy("/spr/baotou.sprite", "/spr/baotou.png");
        // Stage 0 maps load from "/map/mdd<mapId>.png"; maps 8, 7 and 5 spawn a slot-5 sprite and
        // a marker only when targetsAlive 5, 7 or 6 is set, and maps 3 and 4 place up to three or
        // two slot-6 sprites in fixed poses.
        if (stage == 0) {
            jgHeadImage = GraphicsUtil.loadImage("/ui/jgHead.png");
            buttonImages = new Image[3];
            for (int i = 0; i < buttonImages.length; i++) {
                buttonImages[i] = GraphicsUtil.loadImage(new StringBuffer("/ui/b").append(i).append(".png").toString());
            }
            mapImage = GraphicsUtil.loadImage(new StringBuffer("/map/mdd").append(mapId).append(".png").toString());
            if (mapId == 8 && targetsAlive[5]) {
                spriteDefs[5] = new Enemy("/spr/e0.sprite", "/spr/e0.png");
                spawnAnimatedSprite(5, Sprite.WALK, 160, 278);
                spawnMarker(12, 121, 218);
            }
            if (mapId == 7 && targetsAlive[7]) {
                spriteDefs[5] = new Enemy("/spr/e0.sprite", "/spr/e0.png");
                spawnAnimatedSprite(5, Sprite.WALK, 150, 295);
                spawnMarker(11, 113, 239);
            }
            if (mapId == 5 && targetsAlive[6]) {
                spriteDefs[5] = new Enemy("/spr/e0.sprite", "/spr/e0.png");
                spawnAnimatedSprite(5, Sprite.WALK, 267, 290);
                spawnMarker(13, 229, 198);
            }
            if (mapId == 3) {
                spriteDefs[6] = new Enemy("/spr/e1.sprite", "/spr/e1.png");
                if (targetsAlive[0]) {
                    spawnAnimatedSprite(6, Sprite.CROUCH_AIM, 257, 183);
                }
                if (targetsAlive[1]) {
                    spawnAnimatedSprite(6, Sprite.AIM, 172, 253);
                }
                if (targetsAlive[2]) {
                    spawnAnimatedSprite(6, Sprite.DUCK, 53, 247);
                }
                spawnMarker(10, 45, 133);
            }
            if (mapId == 4) {
                spriteDefs[6] = new Enemy("/spr/e1.sprite", "/spr/e1.png");
                if (targetsAlive[3]) {
                    spawnAnimatedSprite(6, Sprite.CROUCH_AIM, 249, 198);
                }
                if (targetsAlive[4]) {
                    spawnAnimatedSprite(6, Sprite.AIM, 122, 257);
                }
            }
        }
        if (stage == 1) {
            mapImage = GraphicsUtil.loadImage(new StringBuffer("/map/ddt").append(mapId).append(".png").toString());
            spriteDefs[25] = new Enemy("/spr/rz.sprite", "/spr/rz.png");
            if (mapId == 1) {
                spriteDefs[5] = new Enemy("/spr/e0.sprite", "/spr/e0.png");
                if (stagePhase == 0) {
                    if (targetsAlive[0]) {
                        spawnAnimatedSprite(5, Sprite.STAND, enemyXs[0], enemyYs[0]);
                    }
                    if (targetsAlive[1]) {
                        spawnAnimatedSprite(5, Sprite.LOOK, enemyXs[5], enemyYs[5]);
                    }
                }
                // For stagePhase 1 to 3, every index 0 to 5 with enemyAlive set spawns a guard at
                // its stored position, plus an item sprite offset by 3 and 2 when hasHostage is set
                // and gameMode is not 2; an enemy at (100, 50) gets its item at (103, 52).
                if (stagePhase == 1 || stagePhase == 2 || stagePhase == 3) {
                    for (int i = 0; i < 6; i++) {
                        if (enemyAlive[i]) {
                            spawnAnimatedSprite(5, Sprite.WALK, enemyXs[i], enemyYs[i]);
                            if (gameMode != 2 && hasHostage[i]) {
                                spawnAnimatedSprite(25, 0, enemyXs[i] + 3, enemyYs[i] + 2);
                            }
                        }
                    }
                }
                // Six marker spots in two columns of three, at x 23 and x 185.
                int[] xs = { 23, 23, 23, 185, 185, 185 };
                int[] ys = { 63, 184, 305, 63, 184, 305 };
                for (int i = 0; i < 6; i++) {
                    spawnMarker(14, xs[i], ys[i]);
                }
            }
            if (mapId == 2) {
                spriteDefs[5] = new Enemy("/spr/e0.sprite", "/spr/e0.png");
                if (stagePhase == 0 && targetsAlive[2]) {
                    spawnAnimatedSprite(5, Sprite.STAND, enemyXs[7], enemyYs[7]);
                }
                if (stagePhase == 1 || stagePhase == 2 || stagePhase == 3) {
                    for (int i = 0; i < 3; i++) {
                        // Map 2 uses the same per-enemy arrays shifted by 6, so its three enemies
                        // are indices 6, 7 and 8.
                        if (enemyAlive[i + 6]) {
                            spawnAnimatedSprite(5, Sprite.WALK, enemyXs[i + 6], enemyYs[i + 6]);
                            if (gameMode != 2 && hasHostage[i + 6]) {
                                spawnAnimatedSprite(25, 0, enemyXs[i + 6] + 3, enemyYs[i + 6] + 2);
                            }
                        }
                    }
                }
                int[] xs = { 24, 24, 24 };
                int[] ys = { 60, 182, 304 };
                for (int i = 0; i < 3; i++) {
                    spawnMarker(14, xs[i], ys[i]);
                }
            }
            if (mapId == 3 && stagePhase == 0) {
                spriteDefs[5] = new Enemy("/spr/e0.sprite", "/spr/e0.png");
                if (targetsAlive[3]) {
                    spawnAnimatedSprite(5, Sprite.STAND, 74, 249);
                }
                if (targetsAlive[4]) {
                    spawnAnimatedSprite(5, Sprite.STAND, 230, 260);
                }
            }
            if (mapId == 4 && stagePhase == 0) {
                spriteDefs[5] = new Enemy("/spr/e0.sprite", "/spr/e0.png");
                if (targetsAlive[5]) {
                    spawnAnimatedSprite(5, Sprite.STAND, 194, 244);
                }
            }
        }
        // Stage 2 always spawns the fixed prop sprites for the map (slots 16 to 20); stagePhase 0
        // adds slot-6 sprites gated by targetsAlive, and stagePhase 1 adds slot-22 sprites at fixed
        // spots.
        if (stage == 2) {
            mapImage = GraphicsUtil.loadImage(new StringBuffer("/map/ddd").append(mapId).append(".png").toString());
            if (mapId == 1) {
                spriteDefs[19] = new Enemy("/other/zad3.sprite", "/other/zad3.png");
                spriteDefs[20] = new Enemy("/other/zad4.sprite", "/other/zad4.png");
                spawnAnimatedSprite(19, 0, 87, 134);
                spawnAnimatedSprite(20, 0, 176, 134);
                if (stagePhase == 0) {
                    spriteDefs[6] = new Enemy("/spr/e1.sprite", "/spr/e1.png");
                    if (targetsAlive[5]) {
                        spawnAnimatedSprite(6, Sprite.CROUCH_AIM, 150, 219);
                    }
                }
                if (stagePhase == 1) {
                    spriteDefs[22] = new Enemy("/spr/tzb1.sprite", "/spr/tzb1.png");
                    spawnAnimatedSprite(22, 0, 150, 219);
                }
            }
            if (mapId == 2) {
                spriteDefs[16] = new Enemy("/other/zad0.sprite", "/other/zad0.png");
                spriteDefs[17] = new Enemy("/other/zad1.sprite", "/other/zad1.png");
                spriteDefs[18] = new Enemy("/other/zad2.sprite", "/other/zad2.png");
                spawnAnimatedSprite(16, 0, 151, 59);
                spawnAnimatedSprite(17, 0, 174, 214);
                spawnAnimatedSprite(18, 0, 64, 206);
                if (stagePhase == 0) {
                    spriteDefs[6] = new Enemy("/spr/e1.sprite", "/spr/e1.png");
                    if (targetsAlive[3]) {
                        spawnAnimatedSprite(6, Sprite.CROUCH_AIM, 175, 147);
                    }
                    if (targetsAlive[4]) {
                        spawnAnimatedSprite(6, Sprite.CROUCH_AIM, 175, 280);
                    }
                    if (targetsAlive[6]) {
                        spawnAnimatedSprite(6, Sprite.CROUCH_AIM, 125, 280);
                    }
                }
                if (stagePhase == 1) {
                    spriteDefs[22] = new Enemy("/spr/tzb1.sprite", "/spr/tzb1.png");
                    spawnAnimatedSprite(22, 0, 180, 147);
                    spawnAnimatedSprite(22, 0, 180, 280);
                    spawnAnimatedSprite(22, 0, 120, 279);
                }
            }
        }
        fadeOutStep();
        // Created after all other spawns and stored at sprites[spriteCount], so the player comes
        // after them in any loop over sprites.
        player = new Sprite(0, spriteDefs[12]);
        fadeOutStep();
        sprites[spriteCount++] = player;
        fadeOutStep();
        for (int i = 0; i < spriteCount; i++) {
            // Every sprite, the player included, gets its own value from GraphicsUtil.random(0,
            // 30), so sprites do not all start with the same mood.
            sprites[i].mood = GraphicsUtil.random(0, 30);
        }
        // Stage 0 maps 3, 4, 5 and 8 centre on (4, 10), (10, 10) or (16, 10) for viewZone 0 to
        // 2, and other stage 0 maps on (10, 10); a viewZone outside the listed values makes no
        // movePlayerToTile call.
        if (stage == 0) {
            if (mapId == 3 || mapId == 4 || mapId == 5 || mapId == 8) {
                if (viewZone == 0) {
                    movePlayerToTile(4, 10);
                }
                if (viewZone == 1) {
                    movePlayerToTile(10, 10);
                }
                if (viewZone == 2) {
                    movePlayerToTile(16, 10);
                }
            } else {
                movePlayerToTile(10, 10);
            }
        }
        // Stage 1 map 1 has six positions for viewZone 0 to 5 in two columns, map 2 has five,
        // and maps 3 and 4 share the same four.
        if (stage == 1) {
            if (mapId == 1) {
                if (viewZone == 0) {
                    movePlayerToTile(4, 2);
                }
                if (viewZone == 1) {
                    movePlayerToTile(4, 10);
                }
                if (viewZone == 2) {
                    movePlayerToTile(4, 17);
                }
                if (viewZone == 3) {
                    movePlayerToTile(15, 2);
                }
                if (viewZone == 4) {
                    movePlayerToTile(15, 10);
                }
                if (viewZone == 5) {
                    movePlayerToTile(15, 17);
                }
            } else if (mapId == 2) {
                if (viewZone == 0) {
                    movePlayerToTile(4, 2);
                }
                if (viewZone == 1) {
                    movePlayerToTile(4, 10);
                }
                if (viewZone == 2) {
                    movePlayerToTile(4, 17);
                }
                if (viewZone == 3) {
                    movePlayerToTile(15, 7);
                }
                if (viewZone == 4) {
                    movePlayerToTile(15, 14);
                }
            } else if (mapId == 3) {
                if (viewZone == 0) {
                    movePlayerToTile(5, 5);
                }
                if (viewZone == 1) {
                    movePlayerToTile(15, 5);
                }
                if (viewZone == 2) {
                    movePlayerToTile(5, 12);
                }
                if (viewZone == 3) {
                    movePlayerToTile(15, 12);
                }
            } else if (mapId == 4) {
                if (viewZone == 0) {
                    movePlayerToTile(5, 5);
                }
                if (viewZone == 1) {
                    movePlayerToTile(15, 5);
                }
                if (viewZone == 2) {
                    movePlayerToTile(5, 12);
                }
                if (viewZone == 3) {
                    movePlayerToTile(15, 12);
                }
            } else {
                movePlayerToTile(10, 10);
            }
        }
        // In stage 2 only maps 1 and 2 centre the camera, and map 2 does so only for viewZone 0
        // or 1.
        if (stage == 2) {
            if (mapId == 2) {
                if (viewZone == 0) {
                    movePlayerToTile(12, 4);
                }
                if (viewZone == 1) {
                    movePlayerToTile(10, 15);
                }
            }
            if (mapId == 1) {
                movePlayerToTile(9, 10);
            }
        }
        fadeOutStep();
        // inputBlocked is cleared only after everything is loaded, then the level's main state is
        // entered.
        inputBlocked = false;
        enterState(25);
    }

    /**
     * Acts only when fireKeyDown or leftSoftKeyDown is true and consumes the press through
     * clearKeyStates. Lines are shown in pairs, so a press moves currentLine by 2 until the pair
     * holding the last line is shown, and the next press closes. With 5 lines: 0 goes to 2, then
     * to 4, and at 4 the test 5 >= 4 holds, so the next press closes. With 4 lines: 0 goes to 2,
     * then close. A dialog of one line closes on the first press.
     */
    private void advanceText() {
        if (currentLine + 1 >= dialogLines.length - 1) {
            if (fireKeyDown || leftSoftKeyDown) {
                clearKeyStates();
                currentLine = 0;
                dialogsClosed++;
                // Closing increments dialogsClosed; outside state 25 the sub-state becomes 11,
                // while in state 25 attacking and scopeDialogOpen are cleared and the sub-state
                // returns to 0.
                if (state != 25) {
                    setSubState(11);
                    return;
                } else {
                    attacking = false;
                    scopeDialogOpen = false;
                    subState = 0;
                    return;
                }
            }
        } else if (fireKeyDown || leftSoftKeyDown) {
            clearKeyStates();
            currentLine += 2;
        }
    }

    /**
     * Draws a framed panel from 16-pixel tiles in frameImages: index 0 is the corner, 1 the
     * horizontal edge and 2 the vertical edge, reused through GraphicsUtil.drawTransformed with
     * codes 1 to 3 for the other sides. For the border the width is held to 32 to 240 and the
     * height to 32 to 320.
     */
    private void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        int w = width;
        int h = height;
        if (width < 32) {
            w = 32;
        } else if (width > 240) {
            w = 240;
        }
        if (height <= 32) {
            h = 32;
        } else if (height > 320) {
            h = 320;
        }
        // The fill colour 5002598 is inset 4 pixels on each side and uses the requested width and
        // height.
        graphics.setColor(5002598);
        graphics.fillRect(x + 4, y + 4, width - 8, height - 8);
        // Edge tiles fill only the span between the corners: with w at 96, w / 16 is 6, so tiles
        // go at columns 1 to 4 (x + 16 to x + 64) and the right corners at x + 80.
        for (int col = 1; col < w / 16 - 1; col++) {
            graphics.drawImage(frameImages[1], x + col * 16, y, Graphics.TOP | Graphics.LEFT);
            if (h == 16) {
                GraphicsUtil.drawTransformed(graphics, frameImages[1], (byte) 1, x + col * 16, y + 8);
            } else {
                GraphicsUtil.drawTransformed(graphics, frameImages[1], (byte) 1, x + col * 16, y + h - 16);
            }
        }
        // Same pattern down both sides: rows 1 to h / 16 - 2, with the right side drawn with code
        // 2 at x + w - 16.
        for (int row = 1; row < h / 16 - 1; row++) {
            graphics.drawImage(frameImages[2], x, y + (row << 4), Graphics.TOP | Graphics.LEFT);
            GraphicsUtil.drawTransformed(graphics, frameImages[2], (byte) 2, x + w - 16, y + (row << 4));
        }
        // Corners are drawn last, over the ends of the edge tiles: top-left plain, top-right with
        // code 2, then the two bottom corners with codes 1 and 3.
        graphics.drawImage(frameImages[0], x, y, Graphics.TOP | Graphics.LEFT);
        GraphicsUtil.drawTransformed(graphics, frameImages[0], (byte) 2, x + w - 16, y);
        if (h == 16) {
            GraphicsUtil.drawTransformed(graphics, frameImages[0], (byte) 1, x, y + 8);
            GraphicsUtil.drawTransformed(graphics, frameImages[0], (byte) 3, x + w - 16, y + 8);
            return;
        }
        GraphicsUtil.drawTransformed(graphics, frameImages[0], (byte) 1, x, y + h - 16);
        GraphicsUtil.drawTransformed(graphics, frameImages[0], (byte) 3, x + w - 16, y + h - 16);
    }


/**
 * Renders the story dialog box (portrait, two text rows, red-highlighted characters and a blinking
 * key prompt) and loads the UI images; both dialog painters read the shared static stage,
 * frameCounter, sharedFont and buttonImages.
 */


    /**
     * With missionFailed set, a boss panel is drawn only when gameMode is not 2, and nothing at
     * all when it is; otherwise the normal dialog is drawn, and both paths clear inputBlocked.
     */
    private void drawDialog(Graphics g, int x, int y) {

        if (missionFailed) {
            if (gameMode != 2) {
                drawPanel(g, 8, 48, 224, 224);
                g.setColor(0);
                g.drawImage(failImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                g.setColor(0);
                g.drawString("\u63095\u952e\u7ee7\u7eed", 120, 250, Graphics.HCENTER | Graphics.TOP);
            }

        } else {
            // Portraits are right-aligned with their bottom edge at y 255, so they overlap the
            // panel top at 250 by 5 pixels; the stage and stagePhase tests pick at most one
            // portrait per frame, and some combinations draw none.
            if (stage == 0) {
                g.drawImage(jgHeadImage, 240 - jgHeadImage.getWidth(), (255) - jgHeadImage.getHeight(), 0);
            }
            if (stage == 1 && stagePhase != 2 && stagePhase != 3) {
                g.drawImage(qrzHeadImage, 240 - qrzHeadImage.getWidth(), (255) - qrzHeadImage.getHeight(), 0);
            }
            if (stage == 2 && stagePhase == 2) {
                g.drawImage(dzHeadImage, 240 - dzHeadImage.getWidth(), (255) - dzHeadImage.getHeight(), 0);
            }
            if (stage == 3 && stagePhase == 2) {
                g.drawImage(qrzHeadImage, 240 - qrzHeadImage.getWidth(), (255) - qrzHeadImage.getHeight(), 0);
            }
            if (stage == 3 && stagePhase == 0 && bossPhase == 0) {
                g.drawImage(dzHeadImage, 240 - dzHeadImage.getWidth(), (255) - dzHeadImage.getHeight(), 0);
            }
            if (stage == 3 && stagePhase == 1) {
                g.drawImage(dzHeadImage, 240 - dzHeadImage.getWidth(), (255) - dzHeadImage.getHeight(), 0);
            }
            drawPanel(g, 0, 250, 240, 64);
            g.setColor(0xFFFFFF);
            // A second row is drawn only while another line follows, so currentLine + 1 never
            // indexes past the array; on the last line only the top row appears.
            if (currentLine < dialogLines.length - 1) {
                g.drawString(dialogLines[currentLine], 6, 257, 0);
                g.drawString(dialogLines[currentLine + 1], 6, 279, 0);
            } else {
                g.drawString(dialogLines[currentLine], 6, 257, 0);
            }
            if (highlightIndexes != null) {
                g.setColor(0xFF0000);
                for (int i = 0; i < highlightIndexes.length; i++) {

                    // The highlighted character is redrawn in red over the white text at x = 6 +
                    // column * charWidth of one wide glyph, which assumes every character is that
                    // wide; for column 3 and a 16-pixel glyph it lands at x 54.
                    if (currentLine == highlightIndexes[i] / dialogLines[0].length()) {
                        g.drawString(dialogLines[currentLine].charAt(highlightIndexes[i] % dialogLines[0].length())
                                + "", 6
                                + (highlightIndexes[i] % dialogLines[0].length()) *
                                sharedFont.charWidth('陶'), 257, 0);
                    }
                    // Entries whose row equals currentLine + 1 go on the lower row at y 279, and
                    // entries for any other row are skipped.
                    if (currentLine + 1 == highlightIndexes[i] /
                            dialogLines[0].length()) {
                        g.drawString(dialogLines[currentLine + 1]
                                .charAt(highlightIndexes[i] %
                                        dialogLines[0].length()) + "", 6 +
                                (highlightIndexes[i] %
                                        dialogLines[0].length()) * sharedFont
                                .charWidth('陶'), 279, 0);
                    }
                }
            }

            // The prompt's offset of 250 puts the button at y 301, below the panel.
            drawPromptLabel(g, "5", 250);
        }

        inputBlocked = false;
    }

    /**
     * Same layout as the normal dialog shifted 30 pixels up (panel at 220, rows at 227 and 249),
     * showing a portrait only for stage 0 and having no bonus path.
     */
    private void drawCompactDialog(Graphics g, int x, int y) {
        if (stage == 0) {
            g.drawImage(jgHeadImage, 240 - jgHeadImage.getWidth(),
                    (225) - jgHeadImage.getHeight(), 0);
        }
        drawPanel(g, 0, 220, 240, 64);
        g.setColor(0xFFFFFF);
        if (currentLine < dialogLines.length - 1) {
            g.drawString(dialogLines[currentLine], 6, 227, 0);
            g.drawString(dialogLines[currentLine + 1], 6, 249, 0);
        } else {
            g.drawString(dialogLines[currentLine], 6, 227, 0);
        }

        if (highlightIndexes != null) {
            g.setColor(0xFF0000);
            for (int i = 0; i < highlightIndexes.length; i++) {

                if (currentLine == highlightIndexes[i] / dialogLines[0].length()) {
                    g.drawString(dialogLines[currentLine].charAt(highlightIndexes[i] % dialogLines[0].length()) + "", 6
                            + (highlightIndexes[i] % dialogLines[0].length()) *
                            sharedFont.charWidth('陶'), 227, 0);
                }
                if (currentLine + 1 == highlightIndexes[i] / dialogLines[0].length()) {
                    g.drawString(dialogLines[currentLine + 1].charAt(highlightIndexes[i] % dialogLines[0].length()) + "", 6
                            + (highlightIndexes[i] % dialogLines[0].length()) * sharedFont.charWidth('陶'), 249, 0);
                }
            }
        }

        drawPromptLabel(g, "5", 220);
        inputBlocked = false;
    }

    // Blinking key prompt: alternates button frames every two ticks.
    private static void drawPromptLabel(Graphics g, String label, int offsetY) {


        // frameCounter / 2 % 2 yields 0 for counts 0 and 1 and 1 for counts
        // 2 and 3, and the label drawn with buttonImages[2] moves down 2 pixels on the second
        // frame, so buttonImages must hold at least three images.
        g.drawImage(buttonImages[frameCounter / 2 % 2],
                (240 - buttonImages[0].getWidth()) / 2,
                offsetY + 45 + 6, Graphics.TOP | Graphics.LEFT);
        GraphicsUtil.drawImageString(g, label, buttonImages[2], (240 - buttonImages[0].getWidth()) / 2 + 4, offsetY + 45 + 2 * (frameCounter / 2 % 2) + 2 + 6);

    }

    /**
     * Loads are interleaved with loadingStep calls so the screen keeps updating while
     * images load; any exception stops loading at that point, leaves later fields unset and skips
     * enterState.
     */
    private void loadSelectImages() {

        try {
            loadingStep();
            chapterImages = new Image[6];
            // Loads mis0.png through mis5.png, one per array slot.
            for (int i = 0; i < chapterImages.length; i++) {
                chapterImages[i] = GraphicsUtil
                        .loadImage("/ui/mis" + i + ".png");
            }


            loadingStep();

            loadingStep();
            loadingStep();
            selectImage = GraphicsUtil.loadImage("/ui/select.png");

            loadingStep();
            loadingStep();
            shopImages = new Image[9];
            // Loads qb0.png through qb8.png into the nine slots.
            for (int i = 0; i < shopImages.length; i++) {
                shopImages[i] = GraphicsUtil.loadImage("/ui/qb" + i + ".png");
            }

            loadingStep();

            saleImage = GraphicsUtil.loadImage("/ui/sale.png");
            equipImage = GraphicsUtil.loadImage("/ui/equie.png");

            loadingStep();


            loadingStep();

            loadingStep();

            // The state change happens only after every image above has loaded without throwing.
            enterState(0x06);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

/*
 * Advances one tick of a shooting game drawn on a MIDP Canvas, with all logic in update(). First
 * it checks the exit conditions: the countdown or heat limit set by gameMode, phaseKills
 * reaching phaseKillGoal in stages 1 and 2, or a fire request. Each of these stores loadMode and
 * the player's X/Y in circleX/circleY and then calls enterState(7). Next it handles the stage 0
 * tutorial chain, directional input, aim sway, and a shot with its hit tests, flash shake and
 * recoil. Last it steps every active sprite through its hit, death and patrol or attack cycle.
 * Everything passes through shared fields: static key flags, counters such as globalTick and
 * frameCounter, and the sprites[] and effects[] arrays.
 */
/**
 * Canvas that also implements Runnable; update() reads and writes nearly every field below, and
 * several of those fields are static, so their values belong to the class rather than to one
 * canvas.
 */


    // One game tick: end conditions, tutorial steps, player input and shooting, then enemy
    // behaviour.
    private void update() {

        // Every exit below stores the player's X/Y in circleX/circleY before enterState(7) and
        // returns at once, so nothing else in the tick runs after the state change.
        if (gameMode == 1) {
            // With globalTick stepping by one, the countdown drops once every 20 ticks; a
            // countdown of 60 lasts 1200 ticks.
            if (globalTick % 20 == 0) countdown -= 1;
            if (countdown <= 0) {
                countdown = 0;
                missionFailed = true;
                loadMode = 2;
                circleX = player.screenX;
                circleY = player.screenY;
                enterState(7);
                return;
            } else if (heat >= 6) {
                missionFailed = true;
                loadMode = 2;
                circleX = player.screenX;
                circleY = player.screenY;
                enterState(7);
                return;
            }
        }

        // Difficulty 0 tolerates ten flashes; the tenth increment of heat (at flashTimer 1)
        // triggers the exit on the next tick.
        if (gameMode == 0 && heat >= 10) {
            missionFailed = true;
            loadMode = 2;
            circleX = player.screenX;
            circleY = player.screenY;
            enterState(7);
            return;
        }

        // Difficulty 2 leaves after the very first completed flash.
        if (gameMode == 2) {
            if (heat > 0) {
                missionFailed = true;
                loadMode = 2;
                circleX = player.screenX;
                circleY = player.screenY;
                enterState(7);
                return;
            }
        }

        // Stage 1 second phase: once phaseKills counts phaseKillGoal kills, stagePhase moves to 3
        // and escortX, escortY and resultPending are set before the state change. The stagePhase
        // change keeps this branch from firing again.
        if (stage == 1 && stagePhase == 2 && phaseKills >= phaseKillGoal) {
            stagePhase = 3;
            escortX = 240;
            escortY = 238;
            resultPending = true;
            loadMode = 2;
            circleX = player.screenX;
            circleY = player.screenY;
            enterState(7);
            return;
        }

        // Stage 2 counterpart: type-22 deaths raise phaseKills, and reaching phaseKillGoal moves
        // stagePhase from 1 to 2.
        if (stage == 2 && stagePhase == 1 && phaseKills >= phaseKillGoal) {
            stagePhase = 2;
            resultPending = true;
            loadMode = 2;
            circleX = player.screenX;
            circleY = player.screenY;
            enterState(7);
            return;
        }

        // An alert starts at globalTick%70==35 when no shot is running, so alerts are at most 70
        // ticks apart and last 30 ticks.
        if (!attacking && globalTick % 70 == 35) {
            alertActive = true;
            alertTimer = 30;
            playSound(1);
        }

        // The countdown runs even while a shot is in progress, so an alert can expire during
        // recoil.
        if (alertActive) {
            alertTimer -= 1;
            if (alertTimer <= 0) {
                alertTimer = 0;
                alertActive = false;
            }
        }

        // A fire request is ignored until the current shot's recoil finishes, because it needs
        // !attacking.
        if (key1Down && !attacking) {
            clearKeyStates();
            loadMode = 2;
            circleX = player.screenX;
            circleY = player.screenY;
            enterState(7);
            return;
        }

        // This branch has no return, so after entering state 7 the tick still runs the sprite loop
        // below; the else branch holds all player handling.
        if (missionFailed && !attacking && !shaking) {
            loadMode = 2;
            circleX = player.screenX;
            circleY = player.screenY;
            enterState(7);
        } else {
            // Running out of shots enters state 7 but does not return, so the gauge, tutorial and
            // input handling below still run this tick.
            if (rounds <= 0) {
                if (!attacking) {
                    loadMode = 3;
                    circleX = player.screenX;
                    circleY = player.screenY;
                    enterState(7);
                }
            }

            updateAggression();

            // Tutorial chain: each step loads its section only when no transition, shot or flash
            // is running, then moves its flag on so the section loads once. The exception is
            // dialogsClosed==2, which this code never changes, so section 2 is requested on every
            // free tick while it holds.
            if (stage == 0 && tutorialMode) {
                if (dialogsClosed == 2 && !scopeDialogOpen && !attacking && !shaking) {
                    hintDialog = false;
                    openDialog(0, 2);
                }
                // A first shot sets missHintStep to 1, section 3 loads, and missHintStep becomes 2,
                // which in turn lets a later shot start the secondMissHintStep step.
                if (missHintStep == 1 && !scopeDialogOpen && !attacking && !shaking) {
                    hintDialog = false;
                    openDialog(0, 3);
                    missHintStep = 2;
                }
                if (secondMissHintStep == 1 && !scopeDialogOpen && !attacking && !shaking) {
                    hintDialog = false;
                    openDialog(0, 4);
                    secondMissHintStep = 2;
                }
                if (bodyHitHintStep == 1 && !scopeDialogOpen && !attacking && !shaking) {
                    hintDialog = false;
                    openDialog(0, 5);
                    bodyHitHintStep = 2;
                }
                // headHitHintStep 1 comes from the first zone-0 tutorial hit and loads section 6; a
                // second zone-0 hit after that raises it from 2 to 3.
                if (headHitHintStep == 1 && !scopeDialogOpen && !attacking && !shaking) {
                    hintDialog = false;
                    openDialog(0, 6);
                    headHitHintStep = 2;
                }
                // Unlike the other steps, section 7 does not wait for shaking to clear, so it
                // can load during a flash.
                if (headHitHintStep == 3 && !scopeDialogOpen && !attacking) {
                    hintDialog = false;
                    headHitHintStep = 4;
                    openDialog(0, 7);
                }
            }

            // Rerolls which stage 2 type-22 position is live; the sprite loop reads activeTurret
            // later in this same tick.
            if (globalTick % 100 == 50) {
                activeTurret = GraphicsUtil.random(0, 3);
            }

            // Everything under this test is player handling. If starKeyDown is set with no
            // shot running, the else at the end clears keys and enters state 7 with loadMode 3.
            if (!(starKeyDown && !attacking)) {
                // Decrement first, then clamp, so a flash that starts at N passes through N-1 down
                // to 0 and clears shaking on the tick it hits 0.
                if (flashTimer > 0) flashTimer -= 1;
                if (flashTimer <= 0) {
                    flashTimer = 0;
                    shaking = false;
                }

                // Only kind 11 and kind 13 effects advance here; entries may be null, hence the
                // null check before reading alive.
                for (int i = 0; i < effectCount; i++) {
                    if (effects[i] != null && effects[i].active && (effects[i].type == 11 || effects[i].type == 13)) {
                        effects[i].update();
                    }
                }

                // Reset to 0 every tick before input handling.
                playerSkin = 0;
                // Only one input acts per tick, in this order: direction 0, 1, 2, 3, then the
                // action key. A direction press therefore blocks a shot on the same tick.
                if (!key3Down || attacking || gameMode == 2) {
                    // The player turns even when blocked; movePlayer only runs if
                    // isSpaceFreeWithMargin allows the move.
                    if (upKeyDown) {
                        player.face((byte) 0);
                        if (isSpaceFreeWithMargin(player)) movePlayer(0);
                    } else if (downKeyDown) {
                        player.face((byte) 1);
                        if (isSpaceFreeWithMargin(player)) movePlayer(1);
                    } else if (leftKeyDown) {
                        player.face((byte) 2);
                        if (isSpaceFreeWithMargin(player)) movePlayer(2);
                    } else if (rightKeyDown) {
                        player.face((byte) 3);
                        if (isSpaceFreeWithMargin(player)) movePlayer(3);
                    } else if (!fireKeyDown || attacking || missHintStep == 1 || secondMissHintStep == 1 || bodyHitHintStep == 1 || headHitHintStep == 1 || headHitHintStep == 3) {
                        // The aim drifts while the alert is on.
                        if (alertActive) {
                            // Each axis sways on its own random roll, and only on even
                            // frameCounter ticks. Direction flips when the offset reaches -6 or 6,
                            // so with a step of 4 the offset can reach 8 before turning.
                            if (GraphicsUtil.random(0, 6) > 2) {
                                if (aimOffsetX <= -6) swayingLeft = false;
                                else if (aimOffsetX >= 6) swayingLeft = true;
                                if (swayingLeft) {
                                    if (frameCounter % 2 == 0) aimOffsetX -= swayAmounts[weaponIndex];
                                } else if (frameCounter % 2 == 0) aimOffsetX += swayAmounts[weaponIndex];
                            }

                            // Y works like X, with swayingUp as its direction flag: true moves
                            // the offset down by the weapon's sway step.
                            if (GraphicsUtil.random(0, 6) < 4) {
                                if (aimOffsetY <= -6) swayingUp = false;
                                else if (aimOffsetY >= 6) swayingUp = true;
                                if (swayingUp) {
                                    if (frameCounter % 2 == 0) aimOffsetY -= swayAmounts[weaponIndex];
                                } else if (frameCounter % 2 == 0) aimOffsetY += swayAmounts[weaponIndex];
                            }
                        }
                    } else {
                        // Reached only when the action key is held, no shot is running and no
                        // tutorial step is pending. Keys are cleared before anything else so the
                        // same press cannot start a second shot.
                        clearKeyStates();
                        if (rounds > 0) {
                            // Starts a shot: recoil restarts at 0, and attacking
                            // blocks further shots and the exits until frameCounter reaches 15.
                            recoil = 0;
                            attacking = true;
                            aggression += 25;
                            // With freeShots set, shots do not use rounds, so the out-of-shots exit
                            // can never trigger.
                            if (!freeShots) rounds -= 1;

                            // The damage point is the player position plus the current sway
                            // offset, so a drifting aim can miss a target centred on the player
                            // position.
                            shotX = player.x + aimOffsetX;
                            shotY = player.y + aimOffsetY;

                            // Once any blocker sets hit, it stays true for the rest of the loop.
                            // Sprites later in the array then skip the damage tests, while earlier
                            // ones have already been damaged.
                            boolean hit = false;
                            tutorialHitThisShot = false;

                            for (int i = 0; i < spriteCount; i++) {
                                // A type-25 sprite is tested at the unswayed player position.
                                // Hitting it plays action 1 and sets missionFailed, which ends play
                                // with loadMode 2 once the shot finishes.
                                if (sprites[i].type == 25) {
                                    if (sprites[i].hits(player.x, player.y, 0)) {
                                        hit = true;
                                        sprites[i].setAction(1);
                                        missionFailed = true;
                                    }
                                }

                                // Types 16 to 20 only block: a hit on them sets hit and deals no
                                // damage.
                                if (sprites[i].type == 16 || sprites[i].type == 17 || sprites[i].type == 18 || sprites[i].type == 19 || sprites[i].type == 20) {
                                    if (sprites[i].hits(player.x, player.y, 0)) {
                                        hit = true;
                                    }
                                }

                                // Damage has two zones tested at the aim point, and a shot can
                                // score in both. Example: a sprite at 20 health hit in both zones
                                // with damageTable[weaponIndex] of 10 drops to 20 - 5 - 10 = 5.
                                if (!hit && sprites[i].type != 25) {
                                    if (sprites[i].hits(shotX, shotY, 0)) {
                                        // This condition means tutorialMode && stage == 0. A zone-0
                                        // hit moves headHitHintStep from 0 to 1, or from 2 to 3,
                                        // and marks the shot so the missHintStep/secondMissHintStep
                                        // step below is skipped.
                                        if (!(!tutorialMode || stage != 0)) {
                                            if (headHitHintStep == 0) {
                                                tutorialHitThisShot = true;
                                                headHitHintStep = 1;
                                            }
                                            if (headHitHintStep == 2) {
                                                tutorialHitThisShot = true;
                                                headHitHintStep = 3;
                                            }
                                        }

                                        // Marks the sprite as hit for the behaviour loop, which
                                        // plays its hit animation and decides death from health.
                                        sprites[i].hit = true;
                                        sprites[i].hp -= 5;
                                        headshots++;

                                        // Hit effects appear above the sprite: 80 pixels up for
                                        // type 5, 60 for types 6 and 22.
                                        if (sprites[i].type == 5) {
                                            spawnHitEffect(sprites[i].x, sprites[i].y - 80);
                                        }

                                        if (sprites[i].type == 6) {
                                            spawnHitEffect(sprites[i].x, sprites[i].y - 60);
                                        }

                                        if (sprites[i].type == 22) {
                                            spawnHitEffect(sprites[i].x, sprites[i].y - 60);
                                        }
                                    }

                                    if (sprites[i].hits(shotX, shotY, 1)) {
                                    	
                                       // The first zone-1 tutorial hit sets bodyHitHintStep, which
                                       // loads tutorial section 5 on a later free tick.
                                       if (tutorialMode == true && stage == 0 && bodyHitHintStep == 0 ) {
                                            tutorialHitThisShot = true;
                                            bodyHitHintStep = 1;
                                        }

                                        sprites[i].hit = true;
                                        sprites[i].hp -= damageTable[weaponIndex];
                                    }
                                }
                            }

                            // Runs after the hit loop. The first shot that records no tutorial hit
                            // sets missHintStep to 1. A later such shot, after missHintStep has
                            // become 2, sets secondMissHintStep once; checking missHintStep==2
                            // first keeps one shot from doing both.
                            if (tutorialMode && stage == 0) {
                                if (!tutorialHitThisShot) {
                                    if (missHintStep == 2 && secondMissHintStep == 0) {
                                        secondMissHintStep = 1;
                                        tutorialHitThisShot = true;
                                    }
                                    if (missHintStep == 0) missHintStep = 1;
                                }
                            }

                            playSound(2);
                            iApp.vibrate(500);
                            // Restarting frameCounter starts the recoil sequence below at step 0.
                            frameCounter = 0;
                        }
                    }

                    // Flash handling runs every tick that player handling runs, whether or not a
                    // shot happened.
                    if (shaking) {
                    	// At flashTimer 9 a kind-11 effect is placed up to 60 pixels from the
                    	// player on each axis, and the offset from the player is stored with it.
                    	if (flashTimer == 9) {
                    		
                    		int effectX = player.x + GraphicsUtil.random(-60, 60);
                            int effectY = player.y + GraphicsUtil.random(-60,60);
                            Effect effect = new Effect(spriteDefs[11], 0);
                    		effect.type = 11;
                    		effect.x = effectX;
                    		effect.y = effectY;
                    		effect.offsetX = effectX - player.x;
                    		effect.offsetY = effectY - player.y;
                    		effect.active = true;
                    		boolean reused = false;
                    		// Reuses the first dead kind-11 slot; only if there is none is the
                    		// effect appended and effectCount raised.
                    		for (int k = (0); k < effectCount; k++) {
                    			if ((effects[k].type == 11) && (!effects[k].active)) {
                    				effects[k] = effect;
                    				reused = true;
                    				break;
                    			}
                    		}
                    		if (!reused) {
                    			effects[effectCount++] = effect;
                    		}

                    	}
                    	
                    	// Screen shake while the flash lasts.
                    	if (flashTimer == 8) {
                    		// The shake moves the player +8 Y, +8 X, -8 Y, -8 X and then repeats,
                    		// over flashTimer 8 to 1. Its net movement is zero, so the position
                    		// returns to where it started.
                    		player.y += 8;
                    	}
                    	if (flashTimer == 7) {
                    		player.x += 8;
                    	}
                    	if (flashTimer == 6) {
                    		player.y -=8;
                    	}
                    	if (flashTimer == 5) {
                    		player.x -=8;
                    	}
                    	if (flashTimer == 4) {
                    		player.y +=8;
                    	}
                    	if (flashTimer == 3) {
                    		player.x +=8;
                    	}
                    	if (flashTimer == 2) {
                    		player.y -=8;
                    	}
                    	if (flashTimer == 1) {
                    		player.x -=8;
                    		// The last shake step also adds one heat, which the exit checks at the
                    		// top of update() compare against the gameMode limit.
                    		heat +=1;
                    	}
                    }
                    
                    // Recoil after a shot.
                    if (attacking) {
                    	// recoil climbs once per attacking tick and stops at 8.
                    	if (recoil < 8) {
                    		recoil = recoil + 1;
                    	} else {
                    		recoil =8;
                    	}
                    	
                    	// The recoil pattern over frameCounter 1 to 8 is +4 X, -4 Y, -4 X, +4 Y,
                    	// repeated twice, so the net offset is zero.
                    	if (frameCounter == 1) {
                    		player.x += 4;
                    	}
                    	if (frameCounter == 2) {
                    		player.y -= 4;
                    	}
                    	if (frameCounter == 3) {
                    		player.x -= 4;
                    	}
                    	if (frameCounter == 4) {
                    		player.y += 4;
                    	}
                    	if (frameCounter == 5) {
                    		player.x += 4;
                    	}
                    	if (frameCounter == 6) {
                    		player.y -= 4;
                    	}
                    	if (frameCounter == 7) {
                    		player.x -= 4;
                    	}
                    	if (frameCounter == 8) {
                    		player.y += 4;
                    	} 
                    	// attacking clears only at frameCounter 15, so steps 9 to 14 are a pause
                    	// before the next shot or exit is allowed.
                    	if (frameCounter == 15) {
                    		attacking = false;
                    	}
                    	
                    	
                    }
                } else {
                    // Pause exit: taken when key3Down is set outside a shot and gameMode
                    // is not 2. coverRequested is set before entering state 7 with loadMode 2.
                    clearKeyStates();
                    coverRequested = true;
                    loadMode = 2;
                    circleX = player.screenX;
                    circleY = player.screenY;
                    enterState(7);
                }
            } else {
                // starKeyDown exit: the tick enters state 7 with loadMode 3 and skips all
                // player handling.
                clearKeyStates();
                loadMode = 3;
                circleX = player.screenX;
                circleY = player.screenY;
                enterState(7);
            }
            
        }
            
            

        // Behaviour loop over every sprite, run every tick that did not return early. It covers
        // the boss pattern selection, then the rules for each sprite type and stage.
        for (int i = (0); i < spriteCount; i++) {
            // In stage 2, each type-22 sprite that is not being hit is enabled only if it matches
            // the current activeTurret: 0 is map 1 with originY 219, 1 is map 2 with originY 279, 2
            // is map 2 with originY 147, 3 is map 2 with originY 280. All others are turned off.
            if (stage == 2) {
                if (sprites[i].type == 22 && !sprites[i].hit) {
                    if (activeTurret == 0) {
                        if ((mapId == 1) && (sprites[i].originY == 219)) {
                            sprites[i].active = true;
                        } else {
                            sprites[i].active = false;
                        }
                    }
                    if (activeTurret == 1) {
                        if ((mapId == 2) && (sprites[i].originY == 279)) {
                            sprites[i].active = true;
                        } else {
                            sprites[i].active = false;
                        }
                    }
                    if (activeTurret == 2) {
                        if ((mapId == 2) && (sprites[i].originY == 147)) {
                            sprites[i].active = true;
                        } else {
                            sprites[i].active = false;
                        }
                    }
                    if (activeTurret == 3) {
                        if ((mapId == 2) && (sprites[i].originY == 280)) {
                            sprites[i].active = true;
                        } else {
                            sprites[i].active = false;
                        }
                    }
                }
            }

            // Only active sprites animate and think. A sprite switched off above keeps its state
            // and resumes when the pattern selects it again.
            if (sprites[i].active) {
                sprites[i].update();

                // Type 5 in stage 0, or in stage 1 with stagePhase 1 to 3, uses the HURT/DIE cycle
                // and the narrow ±8 patrol.
                if (((stage == 0) || ((stage == 1) && (stagePhase == 1)) || ((stage == 1) && (stagePhase == 2)) || ((stage == 1) && (stagePhase == 3)))
                        && (sprites[i].type == 5)) {
                    // Hit cycle: HURT plays once. If health is left after it, the sprite returns
                    // to IDLE; otherwise it moves to DIE and kills rises.
                    if (sprites[i].hit) {
                        if ((sprites[i].action == Sprite.IDLE) || (sprites[i].action == Sprite.WALK) || (sprites[i].action == Sprite.SHOOT)) {
                            if (sprites[i].action != Sprite.DIE) {
                                sprites[i].setAction(Sprite.HURT);
                            }
                        }

                        if (sprites[i].action == Sprite.HURT && sprites[i].anim.finished) {
                            if (sprites[i].hp > (0)) {
                                sprites[i].hit = false;
                                sprites[i].setAction(Sprite.IDLE);
                            }

                            if (sprites[i].hp <= (0)) {
                                kills++;
                                sprites[i].setAction(Sprite.DIE);
                            }
                        }

                        // After DIE finishes, the sprite is turned off. Its health is not refilled
                        // here, unlike the FALL cycle below.
                        if (sprites[i].action == Sprite.DIE && sprites[i].anim.finished) {
                            sprites[i].hit = false;
                            sprites[i].active = false;

                            // In stage 0 the cleared targetsAlive slot depends only on mapId: 8
                            // clears 5, 5 clears 6, 7 clears 7.
                            if (stage == 0) {
                                if (mapId == 8) {
                                    targetsAlive[5] = false;
                                }
                                if (mapId == 5) {
                                    targetsAlive[6] = false;
                                }
                                if (mapId == 7) {
                                    targetsAlive[7] = false;
                                }
                            }

                            if (stage == 1) {
                                // Only kills while stagePhase is 2 count toward phaseKillGoal.
                                if (stagePhase == 2) {
                                    phaseKills += 1;
                                }

                                // The sprite is identified by matching both originX and originY
                                // against the table. Map 1 uses indices 0 to 5 and map 2 uses
                                // indices 6 to 8.
                                if (mapId == 1) {
                                    if (sprites[i].originX == enemyXs[0] && sprites[i].originY == enemyYs[0]) {
                                        enemyAlive[0] = false;
                                    }
                                    if (sprites[i].originX == enemyXs[1] && sprites[i].originY == enemyYs[1]) {
                                        enemyAlive[1] = false;
                                    }
                                    if (sprites[i].originX == enemyXs[2] && sprites[i].originY == enemyYs[2]) {
                                        enemyAlive[2] = false;
                                    }
                                    if (sprites[i].originX == enemyXs[3] && sprites[i].originY == enemyYs[3]) {
                                        enemyAlive[3] = false;
                                    }
                                    if (sprites[i].originX == enemyXs[4] && sprites[i].originY == enemyYs[4]) {
                                        enemyAlive[4] = false;
                                    }
                                    if (sprites[i].originX == enemyXs[5] && sprites[i].originY == enemyYs[5]) {
                                        enemyAlive[5] = false;
                                    }
                                }

                                if (mapId == 2) {
                                    if (sprites[i].originX == enemyXs[6] && sprites[i].originY == enemyYs[6]) {
                                        enemyAlive[6] = false;
                                    }
                                    if (sprites[i].originX == enemyXs[7] && sprites[i].originY == enemyYs[7]) {
                                        enemyAlive[7] = false;
                                    }
                                    if (sprites[i].originX == enemyXs[8] && sprites[i].originY == enemyYs[8]) {
                                        enemyAlive[8] = false;
                                    }
                                }
                            }
                        }
                    } else {
                        // Patrol: the sprite moves each tick and turns to direction 2 past
                        // originX+8 or to direction 3 below originX-8. On the same checks, IDLE is
                        // switched to WALK.
                        if (sprites[i].firing == false) {
                            sprites[i].move(sprites[i].direction);

                            if (sprites[i].x > sprites[i].originX + 8) {
                                sprites[i].direction = 2;
                                if (sprites[i].action == Sprite.IDLE) {
                                    sprites[i].setAction(Sprite.WALK);
                                }
                            }

                            if (sprites[i].x < sprites[i].originX - 8) {
                                sprites[i].direction = 3;
                                if (sprites[i].action == Sprite.IDLE) {
                                    sprites[i].setAction(Sprite.WALK);
                                }
                            }

                            // Every 20 ticks it may start a shot, and some shots also call
                            // hitPlayer(11).
                            if (globalTick % 20 == 0) {
                                if (GraphicsUtil.random(0, 30) < 20) {
                                    sprites[i].firing = true;
                                    if (GraphicsUtil.random(0, 100) < 33) {
                                        hitPlayer(11);
                                    }
                                }
                            }
                        } else {
                            // While shooting, SHOOT plays until the animation is done, then the
                            // sprite returns to IDLE and can patrol again.
                            sprites[i].setAction(Sprite.SHOOT);
                            if (sprites[i].anim.finished) {
                                sprites[i].firing = false;
                                sprites[i].setAction(Sprite.IDLE);
                            }
                        }
                    }
                }
                // Type 6 outside stage 2, and type 5 in stage 1 while stagePhase is 0, use the
                // HIT/FALL cycle with the aggression tiers.
                if (((stage != 2) && (sprites[i].type == 6)) || ((stage == 1) && (stagePhase == 0) && (sprites[i].type == 5))) {
                    if (sprites[i].hit) {
                        // HIT replaces any action except FALL, so a falling sprite that is hit
                        // again keeps falling.
                        if (sprites[i].action != Sprite.FALL) {
                            sprites[i].setAction(Sprite.HIT);
                        }
                        // A surviving sprite recovers into its aiming pose: CROUCH_AIM in stage 0,
                        // AIM elsewhere.
                        if (sprites[i].action == Sprite.HIT && sprites[i].anim.finished) {
                            if (sprites[i].hp > (0)) {
                                sprites[i].hit = false;
                                if (stage == 0) {
                                    sprites[i].setAction(Sprite.CROUCH_AIM);
                                } else {
                                    sprites[i].setAction(Sprite.AIM);
                                }
                            }

                            if (sprites[i].hp <= (0)) {
                                kills++;
                                sprites[i].setAction(Sprite.FALL);
                            }
                        }
                        if (sprites[i].action == Sprite.FALL && sprites[i].anim.finished) {
                            sprites[i].active = false;
                            sprites[i].hit = false;
                            // Health is refilled to maxHealth on death, so the same sprite starts
                            // at full health if it is turned on again.
                            sprites[i].hp = sprites[i].maxHealth;

                            // In stage 0 the cleared slot is chosen by mapId and the exact y at
                            // death, such as 198 or 257 on map 4.
                            if (stage == 0) {
                                if (mapId == 4) {
                                    if (sprites[i].y == 198) {
                                        targetsAlive[3] = false;
                                    }
                                    if (sprites[i].y == 257) {
                                        targetsAlive[4] = false;
                                    }
                                }

                                if (mapId == 3) {
                                    if (sprites[i].y == 183) {
                                        targetsAlive[0] = false;
                                    }
                                    if (sprites[i].y == 253) {
                                        targetsAlive[1] = false;
                                    }
                                    if (sprites[i].y == 247) {
                                        targetsAlive[2] = false;
                                    }
                                }
                            }

                            // Stage 1 mixes two keys: maps 1 and 2 match home coordinates, map 3
                            // matches y, and map 4 always clears slot 5.
                            if (stage == 1) {
                                if (mapId == 1) {
                                    if (sprites[i].originX == enemyXs[0] && sprites[i].originY == enemyYs[0]) {
                                        targetsAlive[0] = false;
                                    }
                                    if (sprites[i].originX == enemyXs[5] && sprites[i].originY == enemyYs[5]) {
                                        targetsAlive[1] = false;
                                    }
                                }

                                if (mapId == 2) {
                                    if (sprites[i].originX == enemyXs[7] && sprites[i].originY == enemyYs[7]) {
                                        targetsAlive[2] = false;
                                    }
                                }

                                if (mapId == 3) {
                                    if (sprites[i].y == 249) {
                                        targetsAlive[3] = false;
                                    }
                                    if (sprites[i].y == 260) {
                                        targetsAlive[4] = false;
                                    }
                                }

                                if (mapId == 4) {
                                    targetsAlive[5] = false;
                                }
                            }
                        }
                    } else {
                        // The behaviour roll is redone every 80 ticks and is shared by the tier
                        // rules below: under 20 patrols, 20 or more idles.
                        if (globalTick % 80 == 40) {
                            sprites[i].mood = GraphicsUtil.random(0, 30);
                        }
                        // Calm tier: patrol within ±20 of originX, with the walk animation set by
                        // direction, or idle poses from the shared idlePoseRoll.
                        if (aggression <= 25) {
                            if (!sprites[i].firing) {
                                if (sprites[i].mood < 20) {
                                    if (sprites[i].direction == 2) {
                                        sprites[i].setAction(0);
                                    }
                                    if (sprites[i].direction == 3) {
                                        sprites[i].setAction(Sprite.WALK_BACK);
                                    }
                                    sprites[i].move(sprites[i].direction);
                                    if (sprites[i].x > sprites[i].originX + 20) {
                                        sprites[i].direction = 2;
                                    }
                                    if (sprites[i].x < sprites[i].originX - 20) {
                                        sprites[i].direction = 3;
                                    }
                                }
                                if (sprites[i].mood >= 20) {
                                    if (globalTick % 40 == 20) {
                                        idlePoseRoll = GraphicsUtil.random(0, 60);
                                    }
                                    if (idlePoseRoll <= 20) {
                                        sprites[i].setAction(Sprite.REST);
                                    }
                                    if (idlePoseRoll > 20 && idlePoseRoll <= 40) {
                                        sprites[i].setAction(Sprite.LOOK);
                                    }
                                    if (idlePoseRoll > 40) {
                                        sprites[i].setAction(Sprite.STAND);
                                    }
                                }
                            } else {
                                sprites[i].setAction(Sprite.SHOOT);
                                if (sprites[i].anim.finished) {
                                    sprites[i].firing = false;
                                    sprites[i].setAction(Sprite.IDLE);
                                }
                            }
                        } else if (aggression > 25 && aggression <= 50) {
                            // Alert tier: the sprite only takes cover or stands alert; it never
                            // moves or shoots here.
                            if (sprites[i].mood >= 15) {
                                sprites[i].setAction(Sprite.ALERT);
                            } else {
                                sprites[i].setAction(Sprite.DUCK);
                            }
                        } else if (aggression > 50) {
                            // Attack tier: behaviour under 10 aims in place (crouched in stage 0).
                            // Higher values aim, or aim while walking when behaviour is 20 or
                            // more. In both cases a shot may start at globalTick%20==10.
                            if (!sprites[i].firing) {
                                if (sprites[i].mood < 10) {
                                    if (stage == 0) {
                                        sprites[i].setAction(Sprite.CROUCH_AIM);
                                    } else {
                                        sprites[i].setAction(Sprite.AIM);
                                    }
                                    if (globalTick % 20 == 10) {
                                        if (GraphicsUtil.random(0, 30) < 20) {
                                            sprites[i].firing = true;
                                            if (GraphicsUtil.random(0, 100) < 25) {
                                                hitPlayer(11);
                                            }
                                        }
                                    }
                                } else {
                                    if (sprites[i].mood < 20) {
                                        sprites[i].setAction(Sprite.AIM);
                                    } else {
                                        sprites[i].setAction(Sprite.AIM_WALK);
                                    }
                                    if (globalTick % 20 == 10) {
                                        if (GraphicsUtil.random(0, 30) < 20) {
                                            sprites[i].firing = true;
                                            if (GraphicsUtil.random(0, 100) < 25) {
                                                hitPlayer(11);
                                            }
                                        }
                                    }
                                }
                                // Only the walking aim moves, bouncing within ±8 of originX.
                                if (sprites[i].action == Sprite.AIM_WALK) {
                                    sprites[i].move(sprites[i].direction);
                                    if (sprites[i].x > sprites[i].originX + 8) {
                                        sprites[i].direction = 2;
                                    }
                                    if (sprites[i].x < sprites[i].originX - 8) {
                                        sprites[i].direction = 3;
                                    }
                                }
                            } else {
                                // While shooting, the aim pose maps to its fire animation
                                // (CROUCH_AIM to CROUCH_FIRE, AIM or AIM_WALK to FIRE). When it
                                // finishes, the sprite goes back to aiming and shooting clears.
                                if (sprites[i].action == Sprite.CROUCH_AIM) {
                                    sprites[i].setAction(Sprite.CROUCH_FIRE);
                                }
                                if (sprites[i].action == Sprite.AIM || sprites[i].action == Sprite.AIM_WALK) {
                                    sprites[i].setAction(Sprite.FIRE);
                                }
                                if (sprites[i].anim.finished) {
                                    if (sprites[i].action == Sprite.CROUCH_FIRE) {
                                        sprites[i].setAction(Sprite.CROUCH_AIM);
                                    }
                                    if (sprites[i].action == Sprite.FIRE) {
                                        sprites[i].setAction(Sprite.AIM);
                                    }
                                    sprites[i].firing = false;
                                }
                            }
                        }
                    }
                }
                // Stage 2 has its own type-6 rules, keyed by originX 150, 175 or 125.
                if (stage == 2) {
                    // originX 150: same tiers as above but with a ±35 patrol and idle at behaviour
                    // 25 or more. In the attack tier it only fires while x is strictly between
                    // 130 and 170.
                    if (sprites[i].type == 6 && sprites[i].originX == 150) {
                        if (sprites[i].hit) {
                            if (sprites[i].action != Sprite.FALL) {
                                sprites[i].setAction(Sprite.HIT);
                            }
                            if (sprites[i].action == Sprite.HIT && sprites[i].anim.finished) {
                                if (sprites[i].hp > (0)) {
                                    sprites[i].hit = false;
                                    sprites[i].setAction(Sprite.AIM);
                                }
                                if (sprites[i].hp <= (0)) {
                                    kills++;
                                    sprites[i].setAction(Sprite.FALL);
                                }
                            }
                            if (sprites[i].action == Sprite.FALL && sprites[i].anim.finished) {
                                sprites[i].active = false;
                                sprites[i].hit = false;
                                sprites[i].hp = sprites[i].maxHealth;

                                if (mapId == 1) {
                                    targetsAlive[5] = false;
                                }
                            }
                        } else {
                            if (globalTick % 80 == 40) {
                                sprites[i].mood = GraphicsUtil.random(0, 30);
                            }
                            if (aggression <= 25) {
                                if (!sprites[i].firing) {
                                    if (sprites[i].mood < 25) {
                                        if (sprites[i].direction == 2) {
                                            sprites[i].setAction(0);
                                        }
                                        if (sprites[i].direction == 3) {
                                            sprites[i].setAction(Sprite.WALK_BACK);
                                        }
                                        sprites[i].move(sprites[i].direction);
                                        if (sprites[i].x > sprites[i].originX + 35) {
                                            sprites[i].direction = 2;
                                        }
                                        if (sprites[i].x < sprites[i].originX - 35) {
                                            sprites[i].direction = 3;
                                        }
                                    }
                                    if (sprites[i].mood >= 25) {
                                        if (globalTick % 40 == 20) {
                                            idlePoseRoll = GraphicsUtil.random(0, 60);
                                        }
                                        if (idlePoseRoll <= 20) {
                                            sprites[i].setAction(Sprite.REST);
                                        }
                                        if (idlePoseRoll > 20 && idlePoseRoll <= 40) {
                                            sprites[i].setAction(Sprite.LOOK);
                                        }
                                        if (idlePoseRoll > 40) {
                                            sprites[i].setAction(Sprite.STAND);
                                        }
                                    }
                                }
                            } else if (aggression > 25 && aggression <= 50) {
                                if (sprites[i].mood >= 15) {
                                    sprites[i].setAction(Sprite.ALERT);
                                } else {
                                    sprites[i].setAction(Sprite.DUCK);
                                }
                            } else if (aggression > 50) {
                                if (!sprites[i].firing) {
                                    sprites[i].setAction(Sprite.AIM_WALK);
                                    if (sprites[i].x > 130 && sprites[i].x < 170) {
                                        if (globalTick % 20 == 10) {
                                            if (GraphicsUtil.random(0, 30) < 20) {
                                                sprites[i].firing = true;
                                                if (GraphicsUtil.random(0, 100) < 33) {
                                                    hitPlayer(11);
                                                }
                                            }
                                        }
                                    }
                                    if (sprites[i].action == Sprite.AIM_WALK) {
                                        sprites[i].move(sprites[i].direction);
                                        if (sprites[i].x > sprites[i].originX + 35) {
                                            sprites[i].direction = 2;
                                        }
                                        if (sprites[i].x < sprites[i].originX - 35) {
                                            sprites[i].direction = 3;
                                        }
                                    }
                                } else {

                                    if (sprites[i].action == Sprite.AIM || sprites[i].action == Sprite.AIM_WALK) {
                                        sprites[i].setAction(Sprite.FIRE);
                                    }
                                    if (sprites[i].anim.finished) {

                                        if (sprites[i].action == Sprite.FIRE) {
                                            sprites[i].setAction(Sprite.AIM);
                                        }
                                        sprites[i].firing = false;
                                    }
                                }
                            }
                        }
                    }

                    // originX 175: surviving a hit returns it to AIM_WALK, and its death slot is
                    // picked by y (147 clears 3, 280 clears 4).
                    if (sprites[i].type == 6 && sprites[i].originX == 175) {
                        if (sprites[i].hit) {
                            if (sprites[i].action != Sprite.FALL) {
                                sprites[i].setAction(Sprite.HIT);
                            }
                            if (sprites[i].action == Sprite.HIT && sprites[i].anim.finished) {
                                if (sprites[i].hp > (0)) {
                                    sprites[i].hit = false;
                                    sprites[i].setAction(Sprite.AIM_WALK);
                                }
                                if (sprites[i].hp <= (0)) {
                                    kills++;
                                    sprites[i].setAction(Sprite.FALL);
                                }
                            }
                            if (sprites[i].action == Sprite.FALL && sprites[i].anim.finished) {
                                sprites[i].hit = false;
                                sprites[i].active = false;

                                if (sprites[i].y == 147) {
                                    targetsAlive[3] = false;
                                }
                                if (sprites[i].y == 280) {
                                    targetsAlive[4] = false;
                                }
                            }
                        } else {
                            if (globalTick % 80 == 40) {
                                sprites[i].mood = GraphicsUtil.random(0, 30);
                            }
                            // Below 50 aggression this sprite walks with move(3) while x is
                            // under originX and otherwise stands facing 2, so it has no calm or
                            // alert tier.
                            if (aggression < 50) {
                                if (sprites[i].x < sprites[i].originX) {
                                    sprites[i].move(3);
                                    sprites[i].setAction(Sprite.AIM_WALK);

                                } else {
                                    sprites[i].setAction(Sprite.STAND);
                                    sprites[i].face((byte) 2);
                                }
                            } else if (aggression >= 50) {
                                if (!sprites[i].firing) {
                                    sprites[i].setAction(Sprite.AIM_WALK);
                                    sprites[i].move(sprites[i].direction);

                                    // Asymmetric band: it turns to 2 past originX+2 and to 3 below
                                    // originX-10. Shot rolls happen every 10 ticks instead of 20,
                                    // and only while x is at most 170.
                                    if (sprites[i].x > sprites[i].originX + 2) {
                                        sprites[i].direction = 2;
                                    }
                                    if (sprites[i].x < sprites[i].originX - 10) {
                                        sprites[i].direction = 3;
                                    }
                                    if (sprites[i].x <= 170) {
                                        if (globalTick % 10 == 0) {
                                            if (GraphicsUtil.random(0, 30) < 20) {
                                                sprites[i].firing = true;
                                                if (GraphicsUtil.random(0, 100) < 33) {
                                                    hitPlayer(11);
                                                }
                                            }
                                        }
                                    }
                                } else {

                                    if (sprites[i].action == Sprite.AIM || sprites[i].action == Sprite.AIM_WALK) {
                                        sprites[i].setAction(Sprite.FIRE);
                                    }
                                    if (sprites[i].anim.finished) {

                                        if (sprites[i].action == Sprite.FIRE) {
                                            sprites[i].setAction(Sprite.AIM);
                                        }
                                        sprites[i].firing = false;
                                    }
                                }
                            }
                        }
                    }
                    // originX 125: calm patrol is ±10. The attack walk turns at originX+15 and
                    // originX-5, and firing needs x above 120.
                    if (sprites[i].type == 6 && sprites[i].originX == 125) {
                        if (sprites[i].hit) {
                            if (sprites[i].action != Sprite.FALL) {
                                sprites[i].setAction(Sprite.HIT);
                            }
                            if (sprites[i].action == Sprite.HIT && sprites[i].anim.finished) {
                                if (sprites[i].hp > (0)) {
                                    sprites[i].hit = false;
                                    sprites[i].setAction(Sprite.AIM);
                                }
                                if (sprites[i].hp <= (0)) {
                                    kills++;
                                    sprites[i].setAction(Sprite.FALL);
                                }
                            }
                            if (sprites[i].action == Sprite.FALL && sprites[i].anim.finished) {
                                sprites[i].active = false;
                                sprites[i].hit = false;
                                sprites[i].hp = sprites[i].maxHealth;

                                if (sprites[i].y == 280) {
                                    targetsAlive[6] = false;
                                }
                            }
                        } else {
                            if (globalTick % 80 == 40) {
                                sprites[i].mood = GraphicsUtil.random(0, 30);
                            }
                            if (aggression <= 25) {
                                if (!sprites[i].firing) {
                                    if (sprites[i].mood < 25) {
                                        if (sprites[i].direction == 2) {
                                            sprites[i].setAction(0);
                                        }
                                        if (sprites[i].direction == 3) {
                                            sprites[i].setAction(Sprite.WALK_BACK);
                                        }
                                        sprites[i].move(sprites[i].direction);
                                        if (sprites[i].x > sprites[i].originX + 10) {
                                            sprites[i].direction = 2;
                                        }
                                        if (sprites[i].x < sprites[i].originX - 10) {
                                            sprites[i].direction = 3;
                                        }
                                    }
                                    if (sprites[i].mood >= 25) {
                                        if (globalTick % 40 == 20) {
                                            idlePoseRoll = GraphicsUtil.random(0, 60);
                                        }
                                        if (idlePoseRoll <= 20) {
                                            sprites[i].setAction(Sprite.REST);
                                        }
                                        if (idlePoseRoll > 20 && idlePoseRoll <= 40) {
                                            sprites[i].setAction(Sprite.LOOK);
                                        }
                                        if (idlePoseRoll > 40) {
                                            sprites[i].setAction(Sprite.STAND);
                                        }
                                    }
                                }
                            } else if (aggression > 25 && aggression <= 50) {
                                if (sprites[i].mood >= 15) {
                                    sprites[i].setAction(Sprite.ALERT);
                                } else {
                                    sprites[i].setAction(Sprite.DUCK);
                                }
                            } else if (aggression > 50) {
                                if (!sprites[i].firing) {
                                    sprites[i].setAction(Sprite.AIM_WALK);
                                    // All three conditions must hold on the same tick: x over
                                    // 120, globalTick%20==10, and the random roll.
                                    if (sprites[i].x > 120 && globalTick % 20 == 10
                                            && GraphicsUtil.random(0, 30) < 20) {

                                        sprites[i].firing = true;
                                        if (GraphicsUtil.random(0, 100) < 33) {
                                            hitPlayer(11);
                                        }
                                    }
                                    if (sprites[i].action == Sprite.AIM_WALK) {

                                        sprites[i].move(sprites[i].direction);
                                        if (sprites[i].x > sprites[i].originX + 15) {
                                            sprites[i].direction = 2;
                                        }
                                        if (sprites[i].x < sprites[i].originX - 5) {
                                            sprites[i].direction = 3;
                                        }
                                    }
                                } else {

                                    if (sprites[i].action == Sprite.AIM || sprites[i].action == Sprite.AIM_WALK) {

                                        sprites[i].setAction(Sprite.FIRE);
                                    }
                                    if (sprites[i].anim.finished) {

                                        if (sprites[i].action == Sprite.FIRE) {
                                            sprites[i].setAction(Sprite.AIM);
                                        }

                                        sprites[i].firing = false;
                                    }
                                }
                            }
                        }

                    }

                    // Minion type 22: ANIM_MINION_HURT replaces any action except ANIM_MINION_DIE.
                    // Surviving returns it to action 0, and death raises kills and plays
                    // ANIM_MINION_DIE.
                    if (sprites[i].type == 22) {
                        if (sprites[i].hit) {
                            if (sprites[i].action != Sprite.ANIM_MINION_DIE) {
                                sprites[i].setAction(Sprite.ANIM_MINION_HURT);
                            }

                            if (sprites[i].action == Sprite.ANIM_MINION_HURT && sprites[i].anim.finished) {
                                if (sprites[i].hp > (0)) {
                                    sprites[i].hit = false;
                                    sprites[i].setAction(0);
                                }
                                if (sprites[i].hp <= (0)) {
                                    kills++;
                                    sprites[i].setAction(Sprite.ANIM_MINION_DIE);
                                }
                            }

                            // When ANIM_MINION_DIE finishes, the boss turns off, activeTurret is
                            // rerolled so the pattern check can enable a new position, and
                            // phaseKills counts the kill toward phaseKillGoal.
                            if (sprites[i].action == Sprite.ANIM_MINION_DIE && sprites[i].anim.finished) {
                                sprites[i].hit = false;
                                sprites[i].active = false;
                                activeTurret = GraphicsUtil.random(0, 3);
                                phaseKills += 1;
                            }
                        } else if (!sprites[i].firing) {
                            // When not shooting, it plays action 0 and patrols within ±12 of
                            // originX.
                            sprites[i].setAction(0);
                            sprites[i].move(sprites[i].direction);
                            if (sprites[i].x > sprites[i].originX + 12) {
                                sprites[i].direction = 2;
                            }
                            if (sprites[i].x < sprites[i].originX - 12) {
                                sprites[i].direction = 3;
                            }

                            // The if body is empty, so shot rolls happen only in the else: for
                            // originX 180 with x below 171, originX 120 with x above 120, or any
                            // originX 150. The roll is every 10 ticks.
                            if (!(sprites[i].originX == 180 && sprites[i].x < 171 || sprites[i].originX == 120
                                    && sprites[i].x > 120 || sprites[i].originX == 150)) ;
                            else if (globalTick % 10 == 0) {
                                if (GraphicsUtil.random(0, 30) < 20) {
                                    sprites[i].firing = true;
                                    if (GraphicsUtil.random(0, 100) < 33) {
                                        hitPlayer(11);
                                    }
                                }
                            }
                        } else {

                            // ANIM_MINION_ATTACK plays until done; then the boss returns to action
                            // 0 and shooting clears, so it can patrol and roll again.
                            sprites[i].setAction(Sprite.ANIM_MINION_ATTACK);

                            if (sprites[i].anim.finished) {
                                if (sprites[i].action == Sprite.ANIM_MINION_ATTACK) {
                                    sprites[i].setAction(0);
                                }
                                sprites[i].firing = false;
                            }
                        }

                    }

                }
            }
        }
    }

/*
 * A game canvas that tracks which numbered zone of the current stage the player occupies, and
 * steps sprites one move at a time toward a target coordinate. Zone lookup compares the player's
 * position against rectangles, either in 16-pixel tiles or in raw pixels depending on stage, and
 * stores the result in mapId. The snap helpers are called repeatedly: each call either starts one
 * more move or reports arrival. hideNotify resets transient input and load state when the canvas
 * leaves the screen.
 */

    
    /**
     * Called when the canvas is hidden; pausing only applies in state 25, and key states are
     * always cleared so no held key carries over when the canvas is shown again.
     */
    protected final void hideNotify() {
        if (state == 25) {
            paused = true;
            attacking = false;
            playSound(111);
        }
        if (subState == 11) {
        	subState = 16;
        }
        soundOn = false;
        clearKeyStates();
    }
    
    /**
     * Compares the target against sprite.y divided by tileWidth; returns false after starting a
     * move (direction 1 if the target is larger, 0 if smaller), and true once they match, restoring
     * the speed saved on entry and clearing coverSnapPending.
     */
    private boolean snapY(final Sprite sprite, final int pos) {
        final int savedSpeed = sprite.speedY;
        if (pos > sprite.y / tileWidth) {
            sprite.speedY = 32;
            sprite.direction = 1;
            sprite.moveForward();
            return false;
        }
        if (pos < sprite.y / tileWidth) {
            sprite.speedY = 32;
            sprite.direction = 0;
            sprite.moveForward();
            return false;
        }
        clearKeyStates();
        sprite.speedY = savedSpeed;
        coverSnapPending = false;
        return true;
    }
    
    /**
     * Same stepping as snapY on the X axis, using directions 3 and 2.
     */
    private boolean snapX(final Sprite sprite, final int pos) {
        final int savedSpeed = sprite.speedX;
        if (pos > sprite.x / tileWidth) {
            sprite.speedX = 32;
            sprite.direction = 3;
            sprite.moveForward();
            return false;
        }
        if (pos < sprite.x / tileWidth) {
            sprite.speedX = 32;
            sprite.direction = 2;
            sprite.moveForward();
            return false;
        }
        clearKeyStates();
        sprite.speedX = savedSpeed;
        coverSnapPending = false;
        return true;
    }
    
    /**
     * Bounds are inclusive tile indices; player.x 100 gives tile 6, which passes for minX 0 and
     * maxX 7.
     */
    private boolean inTileRange(int minX, int minY, int maxX, int maxY) {
        return player.x / 16 >= minX && player.x / 16 <= maxX &&
               player.y / 16 >= minY && player.y / 16 <= maxY;
    }
    
    /**
     * Lower bounds are inclusive and upper bounds exclusive, so adjacent stage 1 rectangles
     * sharing an edge such as 107 never both claim a pixel.
     */
    private boolean inPixelRange(int minX, int minY, int maxX, int maxY) {
        return player.x >= minX && player.x < maxX &&
               player.y >= minY && player.y < maxY;
    }
    
    /**
     * In stages 0 and 1, every test runs and a later match overwrites an earlier one; if nothing
     * matches, mapId keeps its previous value.
     */
    private void updateZone() {
        if (stage == 0) {
            if (inTileRange(0, 0, 7, 4)) {
                mapId = 1;
            }
            if (inTileRange(0, 11, 7, 18)) {
                mapId = 2;
            }
            if (inTileRange(0, 5, 7, 10)) {
                mapId = 3;
            }
            if (inTileRange(13, 13, 19, 18)) {
                mapId = 4;
            }
            if (inTileRange(14, 6, 19, 12)) {
                mapId = 5;
            }
            if (inTileRange(8, 0, 19, 5)) {
                mapId = 6;
            }
            if (inTileRange(8, 12, 12, 18)) {
                mapId = 7;
            }
            if (inTileRange(8, 6, 13, 11)) {
                mapId = 8;
            }
        }
        if (stage == 1) {
            if (inPixelRange(0, 0, 107, 103)) {
                mapId = 1;
            }
            if (inPixelRange(107, 0, 228, 103)) {
                mapId = 2;
            }
            if (inPixelRange(0, 103, 107, 208)) {
                mapId = 3;
            }
            if (inPixelRange(107, 103, 228, 208)) {
                mapId = 4;
            }
            if (inPixelRange(0, 208, 320, 320)) {
                mapId = 5;
            }
            // Overlaps zone 5 where player.x is at least 228, so (250, 250) first gets 5, then ends
            // as 6.
            if (inPixelRange(228, 0, 320, 320)) {
                mapId = 6;
            }
        }
        if (stage == 2) {
            if (inPixelRange(44, 190, 115, 280)) {
                mapId = 1;
                return;
            }
            if (inPixelRange(115, 140, 225, 280)) {
                mapId = 2;
                return;
            }
            // Any position outside the two stage 2 rectangles falls back to zone 3.
            mapId = 3;
        }
    }
    
    static {
        // subState starts at -1, so it never equals 11 before being assigned.
        GameCanvas.stage = 0;
        GameCanvas.subState = -1;
        GameCanvas.frameCounter = 0;
        GameCanvas.inCover = false;
    }

/*
 * Runs one gameplay tick on an MIDP Canvas. A single method updates the gameMode-based end
 * conditions, scripted commands, input request flags, effects, per-type sprite behaviour, stage-1
 * enemy spawning, timers, and finally the player's movement or attack. Sprite behaviour depends on
 * the sprite's type, the current stage and the sub-phase stagePhase. It writes back into shared
 * counters and tables such as phaseKills, kills, heat, targetsAlive and enemyAlive, and later steps
 * read these to move phases on. Phase changes only set resultPending, and the check near the top of
 * the tick turns that into a setSubState(30) call.
 */
/**
 * Canvas that also implements Runnable. Game state is split between instance fields and many
 * static flags, and the static ones are shared by every instance.
 */


    /**
     * Advances one tick in a fixed order: end conditions, phase triggers, script step, input
     * requests, effects, sprite AI, spawns and timers, then movement or attack. The whole body
     * sits in one try block. An exception, or the early return after an accepted fire request,
     * leaves the rest of that tick undone.
     */
    private void updateGame()
    {
        // Countdown mode. The countdown drops by one every 20 ticks, so a countdown of 30 lasts
        // 600 ticks before missionFailed is raised. Heat of 6 or more ends it sooner.
        if(gameMode == 1)
        {
            if(globalTick % 20 == 0)
            {
                countdown--;
            }
            if(countdown <= 0)
            {
                countdown = 0;
                missionFailed = true;
            }
            if(heat >= 6)
            {
                missionFailed = true;
            }
        }
        // The other game modes end on heat alone: 10 on gameMode 0, and the first point of
        // heat on gameMode 2.
        if(gameMode == 0 && heat >= 10)
        {
            missionFailed = true;
        }
        if(gameMode == 2 && heat > 0)
        {
            missionFailed = true;
        }
        try{
            // Chief phase start. Once phaseKills reaches phaseKillGoal, sub-phase 1 begins and
            // every type 23 sprite is activated so the loop below runs its AI. The stagePhase == 0
            // test makes this happen only once.
            if (stage == 3 && stagePhase == 0 && phaseKills >= phaseKillGoal) {
                stagePhase = 1;
                resultPending = true;
                if(gameMode == 0){loadPanelText(3, 4);}
                for (int i = 0; i < spriteCount; i++) {
                    if (sprites[i].type == 23) {
                        sprites[i].active = true;
                    }
                }
            }

            // While bossPhase stays 1 on gameMode 0, this loads section (3, 3) and sets
            // resultPending on every tick. In other game modes the type 23 handler moves bossPhase
            // past 1.
            if(stage == 3 && bossPhase == 1 && gameMode == 0)
            {
                loadPanelText(3, 3);
                resultPending = true;
            }
            // Flags set here or earlier in the tick are acted on in the same tick. A flag raised
            // later in the tick waits for the next one.
            if(resultPending && subState != 30)
            {
                setSubState(30);
            }
            // Counts the refusal block down, clamping at 0 before clearing the flag.
            if (fireRefused) {
                fireRefusedTicks--;
                if (fireRefusedTicks <= 0) {
                    fireRefusedTicks = 0;
                    fireRefused = false;
                }
            }
            // Script entries are a two-letter command followed by a packed numeric argument
            if (scriptPending) {
                // Both substrings assume at least two characters and a numeric tail. Otherwise an
                // exception reaches the outer catch, and the rest of this tick is skipped.
                String command = scriptCommands[scriptIndex].substring(0, 2);
                int argument = Integer.parseInt(scriptCommands[scriptIndex].substring(2));
                if (command.equals("go")) {
                    // go packs column and row as two digits each: 1234 gives column 12 and row
                    // 34. These go to movePlayerToTile after the HUD and player positions and
                    // offsets are zeroed.
                    int column = argument / 100;
                    int row = argument % 100;
                    viewY = 0; viewX = 0;
                    player.x = 0; player.y = 0;
                    player.screenX = 0; player.screenY = 0;
                    movePlayerToTile(column, row);
                    inputBlocked = false;
                    scriptPending = false;
                }
                if (command.equals("to")) {
                    // to packs three two-digit fields: 30512 gives stage 3, startTileX 5 and
                    // startTileY 12, and then state 7 is entered.
                    int newStage = argument / 10000;
                    int column = (argument % 10000) / 100;
                    int row = argument % 100;
                    stage = newStage;
                    startTileX = column; startTileY = row;
                    enterState(7);
                    scriptPending = false;
                }
                if (command.equals("sg")) {
                    // sg reads the digits above one million and the next two digits. For example,
                    // 3040000 loads section (3, 4), and the last four digits are ignored.
                    openDialog(argument / 1000000, (argument % 1000000) / 10000);
                    scriptPending = false;
                }
                if (command.equals("cs")) {
                    // cs passes its whole numeric argument as the next state.
                    setSubState(argument);
                    scriptPending = false;
                }
            }
            // Forces the reload animation (state 1) unless an attack is in progress.
            if (starKeyDown && !attacking) {
                player.setAction(1);
                inputBlocked = true;
                clearKeyStates();
            }
            if (poundKeyDown) {
                clearKeyStates();
            }
            if (key0Down) {
                clearKeyStates();
            }
            // A fire request is honoured only outside a reload (player state 1), outside an
            // attack, while inCover is false, and in tutorial mode only from dialogsClosed 2.
            if(key1Down && player.action != 1 && !attacking && !inCover && (tutorialMode && dialogsClosed >= 2 || !tutorialMode))
            {
                clearKeyStates();
                // It is refused with a 10-tick block in stage 3, on stage 1 maps 5 and 6, and on
                // stage 2 map 3. Elsewhere the position is saved and state 26 entered, and the
                // return skips the rest of the tick.
                if (!(stage == 3 || (stage == 1 && (mapId == 5 || mapId == 6)) || (stage == 2 && mapId == 3))) {
                    savedX = player.x; savedY = player.y;
                    enterState(26);
                    return;
                }
                fireRefused = true;
                fireRefusedTicks = 10;
            }
            if(key7Down)
            {
                clearKeyStates();
            }
            if(key9Down)
            {
                clearKeyStates();
            }
            if(leftSoftKeyDown)
            {
                clearKeyStates();
                menuIndex = 0;
                setSubState(16);
            }
            // Only active, non-null effects below effectCount are updated.
            for (int i = 0; i < effectCount; i++) {
                if (effects[i] != null && effects[i].active) {
                    effects[i].update();
                }
            }
            for(int i = 0; i < spriteCount; i++)
            {
                // This runs before the active test, so a type 21 sprite switched on here is
                // updated in the same pass. For example, activeTurret 2 activates only variant 210
                // and deactivates all others. A activeTurret outside 0 to 3 leaves them unchanged.
                if (sprites[i].type == 21) {
                    if (activeTurret == 0) {
                        if(sprites[i].originY == 264)
                            {sprites[i].active = true;}
                        else
                            {sprites[i].active = false;}
                    }
                    if (activeTurret == 1) {
                        if(sprites[i].originY == 267)
                            {sprites[i].active = true;}
                        else
                            {sprites[i].active = false;}
                    }
                    if (activeTurret == 2) {
                        if(sprites[i].originY == 210)
                            {sprites[i].active = true;}
                        else
                            {sprites[i].active = false;}
                    }
                    if (activeTurret == 3) {
                        if (sprites[i].originY == 268)
                            {sprites[i].active = true;}
                        else
                            {sprites[i].active = false;}
                    }
                }
                // Types 0 and 7 get no AI in the block below; type 7 is handled separately after
                // it.
                if(sprites[i].active == true)
                {
                    sprites[i].update();
                    if(sprites[i].type != 0 && sprites[i].type != 7)
                    {
                        Sprite s = sprites[i];
                        // Consumed by whichever active sprite comes next, not necessarily the
                        // minion that died. While phaseKills is under 10, frameCounter % 10 of 0
                        // to 4 picks the left spawn band (bounds 105 and 135), and 5 to 9 picks
                        // the right band (225 and 245).
                        if(minionRespawnPending == true)
                        {
                            minionRespawnPending = false;
                            if(phaseKills < 10)
                            {
                                if(frameCounter % 10 < 5)
                                    {spawnAnimatedSprite(22, 0, GraphicsUtil.random(105, 135), GraphicsUtil.random(198, 208));}
                                if(frameCounter % 10 >= 5)
                                    {spawnAnimatedSprite(22, 0, GraphicsUtil.random(225, 245), GraphicsUtil.random(198, 208));}
                            }
                        }
                        // A hit minion plays its hurt animation, then recovers with hp above 0 or
                        // starts dying. Only when the death animation ends is it deactivated,
                        // counted in phaseKills, and minionRespawnPending raised.
                        if(s.type == 22)
                        {
                            if (s.hit)
                            {
                                if (s.action != Sprite.ANIM_MINION_DIE) s.setAction(Sprite.ANIM_MINION_HURT);
                                if (s.action == Sprite.ANIM_MINION_HURT && s.anim.finished)
                                {
                                    if (s.hp > 0) { s.hit = false; s.setAction(0); }
                                    if (s.hp <= 0) { kills++; s.setAction(Sprite.ANIM_MINION_DIE); }
                                }
                                if (s.action == Sprite.ANIM_MINION_DIE && s.anim.finished) { s.hit = false; s.active = false; minionRespawnPending = true; phaseKills++; }
                            }
                            else if(!s.firing)
                            {
                                s.setAction(0);
                                s.move(s.direction);
                                // Patrols within 40 pixels either side of originX, reversing
                                // direction past either bound.
                                if (s.x > s.originX + 40) s.direction = 2;
                                if (s.x < s.originX - 40) s.direction = 3;
                                // Fires only while x is strictly between 155 and 215, on every
                                // tenth tick, after a random roll. A second roll can also call
                                // hitPlayer(11).
                                if (s.x < 215 && s.x > 155 && globalTick % 10 == 0 && GraphicsUtil.random(0, 30) < 20) { s.firing = true; if(GraphicsUtil.random(0, 100) < 33){hitPlayer(11); } }
                            }
                            else
                            {
                                s.setAction(Sprite.ANIM_MINION_ATTACK);
                                if(s.anim.finished == true)
                                {
                                    if(s.action == Sprite.ANIM_MINION_ATTACK){s.setAction(0);}
                                    s.firing = false;
                                }
                            }
                        }
                        // Chief behaviour. In stage 3 it depends on bossPhase and stagePhase; in
                        // stage 2 it just idles in state 0.
                        if(s.type == 23)
                        {
                            if(stage == 3)
                            {
                                // With bossPhase 1 the chief is removed and minionRespawnPending
                                // raised. On gameMode other than 0, bossPhase moves to 2 here. On 0
                                // it stays 1, and the check near the top keeps loading section (3,
                                // 3).
                                if(bossPhase == 1)
                                {
                                    if(gameMode != 0)
                                    {
                                        bossPhase++;
                                    }
                                    s.active = false;
                                    minionRespawnPending = true;
                                }
                                if(stagePhase == 1)
                                {
                                    // A stunned chief (stunned by a mode-0 close-range hit) skips
                                    // all AI. When the stun animation ends, missionFailed is set
                                    // and section (3, 2) loaded.
                                    if(s.action != Sprite.ANIM_CHIEF_STUN)
                                    {
                                        if (s.hit)
                                        {
                                            if (s.action != Sprite.ANIM_CHIEF_DIE) s.setAction(Sprite.ANIM_CHIEF_HURT);
                                            if (s.action == Sprite.ANIM_CHIEF_HURT && s.anim.finished)
                                            {
                                                if (s.hp <= 0) { s.setAction(Sprite.ANIM_CHIEF_DIE); kills++; }
                                                else{s.setAction(Sprite.ANIM_CHIEF_WALK); s.hit = false;}
                                            }
                                            // When the death animation finishes, sub-phase 2
                                            // begins and resultPending is set. Difficulty2 0 also
                                            // loads section (3, 1).
                                            if (s.action == Sprite.ANIM_CHIEF_DIE && s.anim.finished) { s.hit = false; resultPending = true; stagePhase = 2; if(gameMode == 0){loadPanelText(3, 1);}}
                                        }
                                        else if(!s.firing)
                                        {
                                            if(s.action != Sprite.ANIM_CHIEF_ATTACK)
                                            {
                                                s.setAction(Sprite.ANIM_CHIEF_WALK);
                                                s.move(s.direction);
                                                if (s.x > s.originX + 50) s.direction = 2;
                                                if (s.x < s.originX - 50) s.direction = 3;
                                            }
                                            // An attack starts on ticks where globalTick % 30 is
                                            // 15, after a random roll. On animation frame 1 firing
                                            // is set and hitPlayer(11) called, and walking
                                            // resumes once the animation finishes.
                                            if (globalTick % 30 == 15 && GraphicsUtil.random(0, 30) < 20) { s.setAction(Sprite.ANIM_CHIEF_ATTACK); }
                                            if(s.action == Sprite.ANIM_CHIEF_ATTACK && s.anim.frame == 1){s.firing = true; hitPlayer(11);}
                                        }
                                        else if(s.anim.finished == true)
                                        {
                                            if(s.action == Sprite.ANIM_CHIEF_ATTACK){s.setAction(Sprite.ANIM_CHIEF_WALK);}
                                            s.firing = false;
                                        }
                                    } else if(s.anim.finished){missionFailed = true; loadPanelText(3, 2);}
                                }
                                // In sub-phase 2 the chief is held in its death pose.
                                if(stagePhase == 2)
                                    {s.setAction(Sprite.ANIM_CHIEF_DIE);}
                            }
                            if(stage == 2){s.setAction(0);}
                        }
                        if(s.type == 21)
                        {
                            // Turret type. On ticks where globalTick % 30 is 15 a roll may start a
                            // shot, and a second roll may call shootAtPlayer(11). The fire
                            // animation plays until it finishes.
                            if (!s.firing) { s.setAction(0); if (globalTick % 30 == 15 && GraphicsUtil.random(0, 10) > 4) { s.firing = true; if(GraphicsUtil.random(0, 100) < 33){shootAtPlayer(11); } } }
                            else
                            {
                                s.setAction(Sprite.ANIM_TURRET_FIRE);
                                if(s.anim.finished == true)
                                {
                                    s.firing = false;
                                }
                            }
                        }
                        if(s.type == 5)
                        {
                            if(stage == 1)
                            {
                                // Records this sprite's x and y before any state change this tick.
                                alarmGuardX = s.x;
                                alarmGuardY = s.y;
                                if (s.hit)
                                {
                                    if (s.action != Sprite.DIE) s.setAction(Sprite.HURT);
                                    if (s.action == Sprite.HURT && s.anim.finished)
                                    {
                                        if (s.hp > 0) { s.hit = false; s.setAction(Sprite.WALK); }
                                        if (s.hp <= 0) { kills++; s.setAction(Sprite.DIE); }
                                    }
                                    if (s.action == Sprite.DIE && s.anim.finished) { s.hit = false; s.active = false; alarmOn = false; }
                                }
                                else
                                {
                                    // Mood is rerolled on ticks where globalTick % 80 is 40 and
                                    // picks the stance in the middle and upper aggression bands.
                                    if (globalTick % 80 == 40) { s.mood = GraphicsUtil.random(0, 30); }
                                    // Aggression bands. Up to 25, the sprite patrols between x 50
                                    // and 300 and finishes any strike already started. From 26 to
                                    // 50 it taunts (mood 15 or more) or waits. Above 50 it aims or
                                    // guards and shoots.
                                    if(aggression <= 25)
                                    {
                                        if(!s.firing)
                                        {
                                            s.move(s.direction);
                                            if(s.x >= 300){s.setAction(0); s.direction = 2;}if(s.x < 50){s.setAction(Sprite.WALK_BACK); s.direction = 3;}
                                        }
                                        else{s.setAction(Sprite.SHOOT); if(s.anim.finished == true){s.firing = false; s.setAction(0); s.move(2);}}
                                    }
                                    else if(aggression > 25 && aggression <= 50)
                                    {
                                        if (s.mood >= 15) { s.setAction(Sprite.ALERT); }
                                        else{s.setAction(Sprite.DUCK);}
                                    }
                                    else if(aggression > 50)
                                    {
                                        if(!s.firing)
                                        {
                                            // Mood under 10 aims, 10 to 19 guards, and 20 or more
                                            // advances within 8 pixels of originX. Each of these
                                            // can start firing on ticks where globalTick % 20 is
                                            // 10.
                                            if (s.mood < 10) { if(stage == 0){s.setAction(Sprite.CROUCH_AIM);} else {s.setAction(Sprite.AIM);} if (globalTick % 20 == 10 && GraphicsUtil.random(0, 30) < 20) {s.firing = true; if(GraphicsUtil.random(0, 100) < 25){shootAtPlayer(11); } }}
                                            else{
                                                if (s.mood < 20) { s.setAction(Sprite.AIM); } else{s.setAction(Sprite.AIM_WALK);}
                                                if (globalTick % 20 == 10 && GraphicsUtil.random(0, 30) < 20) {s.firing = true; if(GraphicsUtil.random(0, 100) < 25){shootAtPlayer(11); } }}
                                            if(s.action == Sprite.AIM_WALK){
                                                s.move(s.direction);
                                                if(s.x > s.originX + 8){s.direction = 2;}
                                                if(s.x < s.originX - 8){s.direction = 3;}}
                                        }
                                        else
                                        {
                                            // Firing swaps the current stance for its firing
                                            // variant, and the stance is restored once that
                                            // animation ends.
                                            if(s.action == Sprite.CROUCH_AIM){s.setAction(Sprite.CROUCH_FIRE);}
                                            if(s.action == Sprite.AIM || s.action == Sprite.AIM_WALK){s.setAction(Sprite.FIRE);}
                                            if(s.anim.finished == true)
                                            {if(s.action == Sprite.CROUCH_FIRE){s.setAction(Sprite.CROUCH_AIM);}
                                                if(s.action == Sprite.FIRE){s.setAction(Sprite.AIM);}s.firing = false;
                                            }
                                        }
                                    }
                                }
                            }
                            if(stage == 2)
                            {
                                if (s.hit)
                                {
                                    if (s.action != Sprite.DIE) s.setAction(Sprite.HURT);
                                    if (s.action == Sprite.HURT && s.anim.finished)
                                    {
                                        if (s.hp > 0) { s.hit = false; s.setAction(Sprite.WALK); }
                                        if (s.hp <= 0) { kills++; s.setAction(Sprite.DIE); }
                                    }
                                    // On death this clears targetsAlive[2], which counts toward
                                    // finishing stage 2 sub-phase 0.
                                    if (s.action == Sprite.DIE && s.anim.finished) { s.hit = false; s.active = false; targetsAlive[2] = false; }
                                }
                                else
                                {
                                    // At aggression 50 or less, the sprite walks left until it
                                    // reaches originX, then holds the arrive pose facing direction
                                    // 2.
                                    if(globalTick % 80 == 40){s.mood = GraphicsUtil.random(0, 30);} if(aggression <= 50)
                                    {
                                        if(s.x > s.originX)
                                        {
                                            s.move(2);
                                            s.setAction(Sprite.WALK);
                                        }
                                        else
                                        {
                                            s.setAction(Sprite.ARRIVE);
                                            s.face((byte) 2);
                                        }
                                    }else if(aggression > 50)
                                    {
                                        if(!s.firing)
                                        {
                                            s.move(s.direction);
                                            // Patrols between originX-1 and originX+16. It fires
                                            // only from x 36 on, on every tenth tick, after a roll.
                                            if (s.x > s.originX + 16) {
                                                s.direction = 2;
                                                s.setAction(Sprite.WALK);
                                            }
                                            if (s.x < s.originX - 1) {
                                                s.direction = 3;
                                                s.setAction(Sprite.WALK);
                                            }
                                            if(s.x >= 36 && globalTick % 10 == 0 && GraphicsUtil.random(0, 30) < 20) {s.firing = true; if(GraphicsUtil.random(0, 100) < 33){shootAtPlayer(11); } }
                                        }
                                        else
                                        {
                                            if(s.action == Sprite.READY || s.action == Sprite.WALK){s.setAction(Sprite.SHOOT);}
                                            if(s.anim.finished == true)
                                            {if(s.action == Sprite.SHOOT){s.setAction(Sprite.READY);}s.firing = false;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if(s.type == 6 && stage == 2)
                        {
                            if (s.hit)
                            {
                                if (s.action != Sprite.FALL) s.setAction(Sprite.HIT);
                                if (s.action == Sprite.HIT && s.anim.finished)
                                {
                                    if (s.hp > 0) { s.hit = false; s.setAction(Sprite.AIM_WALK); }
                                    if (s.hp <= 0) { kills++; s.setAction(Sprite.FALL); }
                                }
                                // Which targetsAlive entry clears depends on the sprite's y: 192
                                // clears index 0 and 280 clears index 1. A type 6 sprite at any
                                // other y clears none.
                                if (s.action == Sprite.FALL && s.anim.finished) { s.hit = false; s.active = false; if(s.y == 192){targetsAlive[0] = false;}if(s.y == 280){targetsAlive[1] = false;} }
                            }
                            else
                            {
                                // The cut-off here is below 50 versus 50 or more. At exactly 50 a
                                // type 6 sprite already fights, while a stage-2 type 5 sprite
                                // still approaches.
                                if(globalTick % 80 == 40){s.mood = GraphicsUtil.random(0, 30);} if(aggression < 50)
                                {
                                    if(s.x < s.originX)
                                    {
                                        s.move(3);
                                        s.setAction(Sprite.AIM_WALK);
                                    }
                                    else
                                    {
                                        s.setAction(Sprite.STAND);
                                        s.face((byte) 2);
                                    }
                                }else if(aggression >= 50)
                                {
                                    if(!s.firing)
                                    {
                                        s.setAction(Sprite.AIM_WALK);
                                        s.move(s.direction);
                                        if (s.x > s.originX + 5) s.direction = 2;
                                        if (s.x < s.originX - 5) s.direction = 3;
                                        // Patrols within 5 pixels of originX and fires only at x
                                        // 251 or less.
                                        if(s.x <= 251 && globalTick % 10 == 0 && GraphicsUtil.random(0, 30) < 20) {s.firing = true; if(GraphicsUtil.random(0, 100) < 33){shootAtPlayer(11); } }
                                    }
                                    else
                                    {
                                        if(s.action == Sprite.AIM || s.action == Sprite.AIM_WALK){s.setAction(Sprite.FIRE);}
                                        if(s.anim.finished == true)
                                        {
                                            if(s.action == Sprite.FIRE){s.setAction(Sprite.AIM);}s.firing = false;
                                        }
                                    }
                                }
                            }
                        }
                        // Snaps type 1 sprites on the y axis, or on the x axis in stage 2. The
                        // argument is 11 while inCover and 19 otherwise.
                        if(s.type == 1 && coverSnapPending)
                        {
                            if (inCover)
                            {
                                if (stage != 2) snapY(s, 11);
                                if (stage == 2) snapX(s, 11);
                            }
                            if (!inCover)
                            {
                                if (stage != 2) snapY(s, 19);
                                if (stage == 2) snapX(s, 19);
                            }
                        }
                        // In stage 0 this type only fires, on ticks where globalTick % 30 is 15,
                        // after a roll.
                        if(s.type == 3){
                            if(stage == 0){
                                if(!s.firing){
                                    s.setAction(0);
                                    if(globalTick % 30 == 15 && GraphicsUtil.random(0, 10) > 5){s.firing = true; if(GraphicsUtil.random(0, 100) < 33){shootAtPlayer(11); } }
                                }
                                else
                                {
                                    s.setAction(Sprite.ANIM_SHOOT);
                                    if(s.anim.finished == true)
                                    {
                                        s.firing = false;
                                    }
                                }
                            }
                            if(stage == 1){
                                if(aggression <= 50){
                                    // At low aggression, mood 10 or less looks around. Above 10 the
                                    // sprite paces within 3 pixels of originX, choosing the pace
                                    // animation by direction.
                                    if(globalTick % 80 == 40){s.mood = GraphicsUtil.random(0, 30);}
                                    if(s.mood <= 10){s.setAction(Sprite.ANIM_LOOK);}
                                    if(s.mood > 10){s.pace(s.direction);
                                        if(s.direction == 3){s.setAction(Sprite.ANIM_PACE_RIGHT);}
                                        if(s.direction == 2){s.setAction(Sprite.ANIM_PACE_LEFT);}
                                        if(s.x < s.originX - 3){s.direction = 3;}
                                        if(s.x > s.originX + 3){s.direction = 2;}}
                                }else{
                                    if(!s.firing){s.setAction(0); if(globalTick % 30 == 15 && GraphicsUtil.random(0, 10) > 5){s.firing = true; if(GraphicsUtil.random(0, 100) < 33){shootAtPlayer(11); } }}
                                    else{s.setAction(Sprite.ANIM_SHOOT); if(s.anim.finished == true){s.firing = false;}}
                                }}
                            if(stage == 2){
                                if(aggression <= 50){
                                    if(globalTick % 80 == 40){s.mood = GraphicsUtil.random(0, 30);}
                                    if(s.mood <= 10){s.setAction(Sprite.ANIM_LOOK);}
                                    if(s.mood > 10){s.pace(s.direction);
                                        if(s.direction == 3){s.setAction(Sprite.ANIM_PACE_RIGHT);}
                                        if(s.direction == 2){s.setAction(Sprite.ANIM_PACE_LEFT);}
                                        if(s.x < s.originX - 3){s.direction = 3;}
                                        if(s.x > s.originX + 3){s.direction = 2;}}
                                }else{
                                    // When not firing in stage 2, the sprite snaps to one of four
                                    // columns. Below 112 it goes to 86 if past 77, otherwise to
                                    // 67. From 112 to 174 it goes to 159, and from 175 up to 194.
                                    // For example, x 100 becomes 86.
                                    if(!s.firing){s.setAction(0); if(s.x < 112){if(s.x > 77){s.x = 86;}else{s.x = 67;}}else if(s.x >= 112 && s.x < 175){s.x = 159;}else if(s.x >= 175){s.x = 194;} if(globalTick % 30 == 15 && GraphicsUtil.random(0, 10) > 5){s.firing = true; if(GraphicsUtil.random(0, 100) < 33){shootAtPlayer(11); } }}
                                    else{s.setAction(Sprite.ANIM_SHOOT); if(s.anim.finished == true){s.firing = false;}}
                                }
                            }
                        }
                        if(s.type == 4){
                            // In stage 1 sub-phases 1 to 3 this type only fires, on ticks where
                            // globalTick % 30 is 15, after a roll.
                            if(stage == 1 && (stagePhase == 1 || stagePhase == 2 || stagePhase == 3)){
                                if(!s.firing){
                                    s.setAction(0);
                                    if(globalTick % 30 == 15 && GraphicsUtil.random(0, 10) > 5){s.firing = true; if(GraphicsUtil.random(0, 100) < 33){shootAtPlayer(11); } }
                                }
                                else
                                {
                                    s.setAction(Sprite.ANIM_SHOOT);
                                    if(s.anim.finished == true)
                                    {
                                        s.firing = false;
                                    }
                                }
                            }
                            if(stage == 0 || (stage == 1 && stagePhase == 0)){
                                if(aggression <= 50){
                                    if(!s.firing){
                                        s.setAction(0);
                                        // At low aggression it wanders on a roll within 1 pixel of
                                        // originX. A shot already in progress is left as it stands.
                                        if(GraphicsUtil.random(0, 10) > 5){s.pace(s.direction);}
                                        if(s.x < s.originX - 1){s.direction = 3;}
                                        if(s.x > s.originX + 1){s.direction = 2;}
                                    }
                                }else{
                                    if(!s.firing){s.setAction(0); if(globalTick % 30 == 15 && GraphicsUtil.random(0, 10) > 5){s.firing = true; if(GraphicsUtil.random(0, 100) < 25){shootAtPlayer(11); } }}
                                    else{s.setAction(Sprite.ANIM_SHOOT); if(s.anim.finished == true){s.firing = false;}}
                                }}
                        }
                    }
                    // Escort logic. It runs for any active type 7 sprite, outside the per-type
                    // block above.
                    if(sprites[i].type == 7)
                    {
                        Sprite escort = sprites[i];
                        escortX = escort.x;
                        escortY = escort.y;
                        if(stage == 1)
                        {
                            if(stagePhase == 1)
                            {
                                // Its x decides escortFarRight, and reaching x 240 ends sub-phase
                                // 1, loads section (1, 2), sets resultPending and resets
                                // phaseKills.
                                if(escort.x < 192){escortFarRight = false;}else{escortFarRight = true;}
                                if(escort.x >= 240){stagePhase = 2; loadPanelText(1, 2); resultPending = true; phaseKills = 0;}
                                // Check for any living enemies
                                boolean hasAliveEnemy = false;
                                for(int j = 0; j < 9; j++){if(enemyAlive[j]){hasAliveEnemy = true; break;}}
                                // A raised alarm counts as a living enemy, so the escort keeps
                                // hiding until the alarm sprite dies.
                                if(alarmOn){hasAliveEnemy = true;}
                                if(hasAliveEnemy)
                                    {escort.setAction(Sprite.ANIM_ESCORT_HIDE);}
                                if(!hasAliveEnemy)
                                {if(escort.x < 30 || escort.x >= 190){escort.run(3); escort.setAction(Sprite.ANIM_ESCORT_RUN);}
                                    if(escort.x >= 30 && escort.x < 190){escort.move(3); escort.setAction(0);}
                                }
                            }
                            // Sub-phase 2 runs right and deactivates the escort once x passes 290.
                            if(stagePhase == 2)
                            {escort.run(3);
                                escort.setAction(Sprite.ANIM_ESCORT_RUN);
                                if(escort.x > 290){escort.active = false;}
                            }
                            if(stagePhase == 3)
                            {
                                // Sub-phase 3 heads left, and below x 5 moves to sub-phase 4 with
                                // section (1, 4). Here only enemyAlive is checked, not alarmOn.
                                if(escort.x < 5){stagePhase = 4; loadPanelText(1, 4); resultPending = true;}
                                boolean hasAliveEnemy = false;
                                for(int j = 0; j < 9; j++){if(enemyAlive[j]){hasAliveEnemy = true; break;}}
                                if(hasAliveEnemy){escort.setAction(Sprite.ANIM_ESCORT_HIDE_BACK);}
                                if(!hasAliveEnemy)
                                {if(escort.x < 30 || escort.x >= 190){escort.run(2); escort.setAction(Sprite.ANIM_ESCORT_RUN_BACK);}
                                    if(escort.x >= 30 && escort.x < 190){escort.move(2); escort.setAction(Sprite.ANIM_ESCORT_WALK);}
                                }
                            }
                        }
                    }
                }
            }

            // Empty ammo starts the reload (state 1) and requests the first hint, but only outside
            // an attack and without freeShots.
            if (rounds <= 0 && !attacking && !freeShots)
            {
                if(reloadHintStage == 0)reloadHintStage = 1;
                player.setAction(1);
            }
            if(heat > 1)
                {if(heatHintStage == 0){heatHintStage = 1;}}
            updateAggression();

            // Tutorial steps in stage 0. anyKeyDown with dialogsClosed 0 loads section (0, 0) on
            // every tick it holds, and step 1 loads (0, 1) when frameCounter % 20 is 10. The hint
            // and kill stages move from 1 to 2, so their sections load once.
            if(stage == 0 && tutorialMode)
            {
                if(anyKeyDown && dialogsClosed == 0){hintDialog = false; openDialog(0, 0);}
                if(dialogsClosed == 1 && frameCounter % 20 == 10){hintDialog = false; openDialog(0, 1);}
                if(reloadHintStage == 1) { hintDialog = true; reloadHintStage = 2; openDialog(0, 8); }
                if(aggressionHintStage == 1) { hintDialog = true; aggressionHintStage = 2; aggressionPointerShown = true; openDialog(0, 9); }
                if(heatHintStage == 1) { hintDialog = true; heatHintStage = 2; heatPointerShown = true; openDialog(0, 10); }
            }
            if (globalTick % 100 == 50) { activeTurret = GraphicsUtil.random(0, 3); }
            // One-shot request that starts the toggle into inCover, only when no mode, slide or
            // coverSnapPending is already set.
            if(coverRequested)
            {coverRequested = false; if(!inCover && !coverSliding && !coverSnapPending){inCover = true; coverSliding = true; coverSnapPending = true;}}
            // The end of the reload animation refills rounds to 5 and clears inputBlocked. The end
            // of the attack animation (state 2) just returns to state 0.
            if(player.action == 1 && player.anim.finished)
            {inputBlocked = false; rounds = 5; player.setAction(0);}
            if(player.action == 2 && player.anim.finished)
            {player.setAction(0);}
            if(missionFailed)
            {
                if(gameMode == 0){loadPanelText(0, 3);}
                resultPending = true;
            }
            if(inCover && globalTick % 70 == 0 && heat > 0)heat--;
            // Each stage 0 map splits the x axis into three bands. On map 3, x below 43 is 0, 43
            // to 84 is 1, and 85 to 127 is 2. At x 128 or more the previous value is kept.
            if(stage == 0){
                if(mapId == 3){
                    if(player.x < 43){viewZone = 0;}if(player.x >= 43 && player.x < 85){viewZone = 1;} if(player.x >= 85 && player.x < 128){viewZone = 2;}
                }
                if(mapId == 8){
                    if(player.x < 160){viewZone = 0;}if(player.x >= 160 && player.x < 192){viewZone = 1;} if(player.x >= 192 && player.x < 224){viewZone = 2;}
                }
                if(mapId == 5){
                    if(player.x < 256){viewZone = 0;}if(player.x >= 256 && player.x < 288){viewZone = 1;} if(player.x >= 288 && player.x < 320){viewZone = 2;}
                }
                if(mapId == 4){
                    if(player.x < 240){viewZone = 0;}if(player.x >= 240 && player.x < 272){viewZone = 1;} if(player.x >= 272 && player.x < 304){viewZone = 2;}
                }
            }
            // Stage 1 maps form a grid of x and y bands. For example, on map 1, x 70 and y 50 is
            // right of 63 and in the 39 to 70 row, so viewZone is 4.
            if(stage == 1){
                if(mapId == 1){if(player.x < 63){if(player.y < 39){viewZone = 0;}if(player.y >= 39 && player.y < 71){viewZone = 1;} if(player.y >= 71){viewZone = 2;}}
                    if(player.x >= 63){if(player.y < 39){viewZone = 3;}if(player.y >= 39 && player.y < 71){viewZone = 4;} if(player.y >= 71){viewZone = 5;}}}
                if(mapId == 2){if(player.x < 155){if(player.y < 39){viewZone = 0;}if(player.y >= 39 && player.y < 71){viewZone = 1;} if(player.y >= 71){viewZone = 2;}}
                    if(player.x >= 155){if(player.y < 51){viewZone = 3;}if(player.y >= 51){viewZone = 4;}}}
                if(mapId == 3){if(player.y < 155){if(player.x < 55){viewZone = 0;}if(player.x >= 55){viewZone = 1;}}
                    if(player.y >= 155){if(player.x < 55){viewZone = 2;}if(player.x >= 55){viewZone = 3;}}}
                if(mapId == 4){if(player.y < 155){if(player.x < 170){viewZone = 0;}if(player.x >= 170){viewZone = 1;}}
                    if(player.y >= 155){if(player.x < 170){viewZone = 2;}if(player.x >= 170){viewZone = 3;}}}
            }
            if(stage == 2 && mapId == 2){if(player.y < 216){viewZone = 0;}else{viewZone = 1;}}
            // Sub-phase 0 ends once targetsAlive 0 to 6 are all false. Then stagePhase becomes 1,
            // loadMode 2 and resultPending is set, and gameMode 0 also loads section (2, 1).
            if(stage == 2 && stagePhase == 0)
            {
                boolean hasAliveEnemy = false;
                for(int j = 0; j < 7; j++)
                {
                    if(targetsAlive[j])
                    {
                        hasAliveEnemy = true;
                        break;
                    }
                }
                if(!hasAliveEnemy)
                {
                    stagePhase = 1;
                    if(gameMode == 0)loadPanelText(2, 1);
                    resultPending = true;
                    loadMode = 2;
                }
            }
            if(stage == 1)
            {
                // Each spawn picks a random slot, using bounds 0 and 8 for the nine slots. An
                // occupied slot means no spawn that interval. Difficulty2 2 spawns every 120 ticks
                // without items.
                if(gameMode == 2 && stagePhase == 1 && globalTick % 120 == 60)
                {
                    int slot = GraphicsUtil.random(0, 8);
                    if(!enemyAlive[slot])
                    {enemyAlive[slot] = true; spawnAnimatedSprite(4, 0, slotXs[slot], slotYs[slot]);
                    }
                }
                // Other game modes also spawn every 120 ticks in sub-phase 1, adding a type 26
                // item where hasHostage is set.
                if(gameMode != 2 && stagePhase == 1)
                {
                    if(globalTick % 120 == 60)
                    {
                        int slot = GraphicsUtil.random(0, 8);
                        if(!enemyAlive[slot])
                        {enemyAlive[slot] = true; spawnAnimatedSprite(4, 0, slotXs[slot], slotYs[slot]); if(hasHostage[slot]){spawnAnimatedSprite(26, 0, slotXs[slot] + 3, slotYs[slot]);}
                        }
                    }
                    // While the escort stays below x 192, the counter rises once per tick. When it
                    // passes 180, alarmOn is raised, a type 5 sprite spawns at (300, 250), and the
                    // counter resets.
                    if(!escortFarRight && !alarmOn)
                    {
                        alarmTicks++;
                        if(alarmTicks > 180)
                        {alarmOn = true; spawnAnimatedSprite(5, 0, 300, 250); alarmTicks = 0;}
                    }
                }
                // Sub-phase 2 spawns every 60 ticks and sub-phase 3 every 80, both with items.
                if(stagePhase == 2 && globalTick % 60 == 30)
                {
                    int slot = GraphicsUtil.random(0, 8);
                    if(!enemyAlive[slot])
                    {enemyAlive[slot] = true; spawnAnimatedSprite(4, 0, slotXs[slot], slotYs[slot]); if(hasHostage[slot]){spawnAnimatedSprite(26, 0, slotXs[slot] + 3, slotYs[slot]);}
                    }
                }
                if(stagePhase == 3 && globalTick % 80 == 40)
                {
                    int slot = GraphicsUtil.random(0, 8);
                    if(!enemyAlive[slot]){enemyAlive[slot] = true; spawnAnimatedSprite(4, 0, slotXs[slot], slotYs[slot]); if(hasHostage[slot]){spawnAnimatedSprite(26, 0, slotXs[slot] + 3, slotYs[slot]);}
                    }
                }
            }
            // For example, starting from 7 the next ticks see 6, then 5 (flash on, heat +1), 4, 3
            // (flash off), and down to 0, where shaking closes. A timer set to 5 or less never
            // adds heat.
            if(flashTimer > 0)flashTimer--;
            if(flashTimer == 5) { shaking = true; flashOn = true; heat++; }
            if(flashTimer <= 3){flashOn = false;}
            if(flashTimer <= 0){flashTimer = 0; shaking = false;}
            updateZone();
            // For example, from 0 with inCover true, coverOffsetY reads 12, 24, 36 and 48 over four
            // ticks, and coverSliding clears on the fifth. Input is ignored for all five ticks.
            if(coverSliding)
            {
                if(inCover)
                {
                    if(stage != 2){if(coverOffsetY >= 48){coverOffsetY = 48; coverSliding = false;} if(coverOffsetY < 48){coverOffsetY += 12;}}
                    if(stage == 2){if(coverOffsetX >= 48){coverOffsetX = 48; coverSliding = false;} if(coverOffsetX < 48){coverOffsetX += 12;}}
                }
                if(!inCover)
                {
                    if(stage != 2){if(coverOffsetY <= 0){coverOffsetY = 0; coverSliding = false;} if(coverOffsetY > 0){coverOffsetY -= 12;}}
                    if(stage == 2){if(coverOffsetX <= 0){coverOffsetX = 0; coverSliding = false;} if(coverOffsetX > 0){coverOffsetX -= 12;}}
                }
            }
            else
            {
                // Only one input acts per tick, in this order: action toggle, up (face 0),
                // downKeyDown (face 1), leftKeyDown (face 2), rightKeyDown (face 3), then
                // attack. Each move sets Sprite.moveDelay to 3 and scrolls only when isSpaceFree
                // allows, and with no input the delay counts down to 0.
                playerSkin = 0;
                // On gameMode 2 the action request is not handled here. In stage 3 it is refused
                // with a 10-tick block. Elsewhere it flips inCover and starts the slide, and the
                // second check cannot also fire because the first sets coverSnapPending.
                if(key3Down && gameMode != 2)
                {
                    clearKeyStates();
                    if(stage == 3)
                    {
                        fireRefused = true;
                        fireRefusedTicks = 10;
                    }else{
                        if (inCover == false && coverSliding == false && coverSnapPending == false){inCover = true; coverSliding = true; coverSnapPending = true;}
                        if (inCover == true && coverSliding == false && coverSnapPending == false){inCover = false; coverSliding = true; coverSnapPending = true;}
                    }
                } else if(upKeyDown && !inCover)
                {Sprite.moveDelay = 3; player.face((byte) 0); if(isSpaceFree(player)){movePlayer(0);}}
                else if(downKeyDown && !inCover)
                {Sprite.moveDelay = 3; player.face((byte) 1); if(isSpaceFree(player)){movePlayer(1);}}
                else if(leftKeyDown)
                {Sprite.moveDelay = 3; player.face((byte) 2); if(isSpaceFree(player)){movePlayer(2);}}
                else if(rightKeyDown)
                {Sprite.moveDelay = 3; player.face((byte) 3); if(isSpaceFree(player)){movePlayer(3);}}
                else if(fireKeyDown && !attacking && !inCover){
                    clearKeyStates();
                    // An attack needs rounds above 0. It zeroes recoil, sets attacking, adds 25
                    // aggression, spends a shot unless freeShots is set, and plays player state 2.
                    if(rounds > 0)
                    {
                        recoil = 0;
                        attacking = true;
                        aggression += 25;
                        if (!freeShots){rounds--;}
                        player.setAction(2);
                        // A type 11, 14, 15, 27 or 29 sprite overlapping the player in hit mode 0
                        // or 1 absorbs the attack, and then no enemy takes damage.
                        boolean blocked = false;
                        for(int j = 0; j < spriteCount; j++){if(sprites[j].type == 11 || sprites[j].type == 14 || sprites[j].type == 15 || sprites[j].type == 27 || sprites[j].type == 29){if(sprites[j].hits(player.x, player.y, 0)) blocked = true; if(sprites[j].hits(player.x, player.y, 1)) blocked = true;}}
                        if(!blocked){
                            for(int j = 0; j < spriteCount; j++){
                                if(sprites[j].type == 5 || sprites[j].type == 6 || sprites[j].type == 22){
                                    // Mode-0 hits cost 5 hp and spawn a hit effect 80 pixels above
                                    // a type 5 sprite, or 60 above types 6 and 22. Mode-1 hits
                                    // cost damageTable[weaponIndex], and a sprite caught by both
                                    // takes both.
                                    if(sprites[j].hits(player.x, player.y, 0)){sprites[j].hit = true; sprites[j].hp -= 5; headshots++; if(sprites[j].type == 5){spawnHitEffect(sprites[j].x, sprites[j].y - 80);}if(sprites[j].type == 6){spawnHitEffect(sprites[j].x, sprites[j].y - 60);}if(sprites[j].type == 22){spawnHitEffect(sprites[j].x, sprites[j].y - 60);}}
                                    if(sprites[j].hits(player.x, player.y, 1)){sprites[j].hit = true; sprites[j].hp -= damageTable[weaponIndex];}
                                }
                                // The chief is stunned by a mode-0 hit and loses 1 hp per mode-1
                                // hit.
                                if(sprites[j].type == 23){
                                    if(sprites[j].hits(player.x, player.y, 0)){sprites[j].hit = true; sprites[j].setAction(Sprite.ANIM_CHIEF_STUN);}
                                    if(sprites[j].hits(player.x, player.y, 1)){sprites[j].hit = true; sprites[j].hp--;}
                                }
                            }
                        } playSound(2); iApp.vibrate(500); frameCounter = 0;
                    }
                }
                else if(Sprite.moveDelay > 0)Sprite.moveDelay--; else Sprite.moveDelay = 0;
            }
            // The attack ends only on the tick frameCounter equals exactly 15, counting from the
            // zero set when the attack began.
            if(attacking)
            {
                if(recoil < 8){recoil++;}else{recoil = 8;}
                if(frameCounter == 15){attacking = false;}
            }
        }
        catch (Exception e) {
            // Any exception ends the tick here after printing a fixed line, and the steps after
            // the failure point do not run.
            System.out.println("@-----error-----@");
        }
    }

/*
 * Drives the game screen. It handles the three-page main menu, rebuilds the actors and sprite
 * templates for the chosen stage and phase, runs the aggression meter and the enemy shots, and
 * keeps a small static image cache. The menu sets stage, gameMode, tutorialMode and the story
 * counters, then switches state. loadStage reads those settings together with loadMode, weaponIndex
 * and the targetsAlive and slot tables, and ends by entering state 8, while loadMenu ends by
 * entering state 2. Long loads call loadingStep between steps, so the screen repaints and the fade
 * closes while resources load.
 */
/**
 * Most state is instance fields reset by loadStage or the menu; the static fields (stage,
 * state, tick, key flags, image cache) are shared across the class and outlive any single
 * load, and the public static ones can be read from other classes.
 */


   /**
    * An enemy shot at the player. Out of cover it only restarts the hit countdown at 11. In cover
    * the shot misses: a dust effect lands at a randomised spot, horizontal on most stages and
    * vertical on stage 2, with the other axis fixed at 11 tiles, and the countdown, shake and
    * flash are cleared. The argument is not read.
    */
   private void shootAtPlayer(int unused) {
      if (!inCover) {
         this.flashTimer = 11;
         return;
      }

      if (stage != 2) {
         this.spawnDustEffect(this.player.x + GraphicsUtil.random(110), 11 * this.tileWidth);
      } else {
         this.spawnDustEffect(11 * this.tileWidth, this.player.y + GraphicsUtil.random(150));
      }

      this.flashTimer = 0;
      this.shaking = false;
      this.flashOn = false;
   }

   /**
    * An enemy shot that hits in cover or not: restarts the hit countdown at 11 with the shake and
    * the flash on; the argument is not read.
    */
   private void hitPlayer(int unused) {
      this.flashTimer = 11;
      this.shaking = true;
      this.flashOn = true;
   }

   /**
    * Called once per tick. Below 25, aggression gains 1 every 50 ticks, and from 25 up it gains 1
    * every 10 ticks, so filling from 0 takes 25*50 + 75*10 = 2000 ticks. In cover it loses 4
    * every 15 ticks, so a full bar empties in 25*15 = 375 ticks.
    */
   private void updateAggression() {
      // The hint flag only goes from 0 to 1 here, once aggression passes 50 while reloadHintStage
      // is 2.
      if (this.aggression > 50 && this.reloadHintStage == 2 && this.aggressionHintStage == 0) {
         this.aggressionHintStage = 1;
      }

      if (!inCover) {
         // Charges slowly below 25, faster afterwards
         if (this.aggression < 25) {
            if (globalTick % 50 == 25) {
               ++this.aggression;
            }
         } else if (globalTick % 10 == 5) {
            ++this.aggression;
         }

         // Clamps any overshoot back to exactly 100.
         if (this.aggression >= 100) {
            this.aggression = 100;
            return;
         }
      } else {
         if (globalTick % 15 == 5) {
            this.aggression -= 4;
         }

         // Clamps at zero, because the drain is 4 per step and can land below it, for example 2 -
         // 4 = -2.
         if (this.aggression <= 0) {
            this.aggression = 0;
         }
      }

   }

   /**
    * Rebuilds the whole stage from the current stage, stagePhase, loadMode, gameMode and
    * weaponIndex. It resets the view and event flags, loads the UI images and, on a fresh start,
    * resets the counters and targets. It then clears the actor, template and effect tables and
    * loads that stage's templates into fixed slots. Next it works out the phase from which targets
    * survive, spawns actors and objects, places the player and enters state 8. The loadingStep
    * calls in between repaint the progress screen.
    */
   private void loadStage() {
      this.bossPhase = 0;
      this.fireRefused = false;
      this.attacking = false;
      this.shaking = false;
      this.flashOn = false;
      this.flashTimer = 0;
      this.coverOffsetX = 0;
      this.coverOffsetY = 0;
      coverSliding = false;
      this.coverSnapPending = false;
      inCover = false;
      // The UI and button images are reloaded on every call, whatever the loadMode.
      this.uiImages = new Image[8];

      for(int i = 0; i < this.uiImages.length; ++i) {
         this.uiImages[i] = GraphicsUtil.loadImage("/ui/ui" + i + ".png");
      }

      buttonImages = new Image[3];

      for(int i = 0; i < buttonImages.length; ++i) {
         buttonImages[i] = GraphicsUtil.loadImage("/ui/b" + i + ".png");
      }

      this.failImage = GraphicsUtil.loadImage("/ui/ssbb.png");
      this.timeImage = GraphicsUtil.loadImage("/ui/time.png");
      this.timeNumImage = GraphicsUtil.loadImage("/ui/timeNum.png");
      // Only a fresh start (loadMode 0) resets these; other modes keep the scores, counters
      // and targets they had before.
      if (this.loadMode == 0) {
         this.missionFailed = false;
         this.headshots = 0;
         this.kills = 0;
         this.phaseKills = 0;
         this.activeTurret = -1;
         inputBlocked = true;
         if (this.gameMode == 1) {
            this.countdown = this.stageTimeLimits[stage];
         } else {
            this.countdown = 0;
         }

         this.recoil = 8;
         this.rounds = 5;
         this.startReloading = false;
         this.resultPending = true;
         this.aggression = 0;
         this.heat = 0;
         this.targetCount = 0;
         this.targetsAlive = null;
         // Mode 2 starts at phase 1, so stage 1 goes straight to its challenge setup below.
         if (this.gameMode == 2) {
            this.stagePhase = 1;
         } else {
            this.stagePhase = 0;
         }

         // Stages 0 to 2 each get ten target flags, all set to alive; stage 3 keeps targetsAlive
         // null.
         if (stage == 0) {
            this.targetCount = 10;
            this.targetsAlive = new boolean[this.targetCount];

            for(int i = 0; i < this.targetCount; ++i) {
               this.targetsAlive[i] = true;
            }
         }

         if (stage == 1) {
            this.targetCount = 10;
            this.targetsAlive = new boolean[this.targetCount];

            for(int i = 0; i < this.targetCount; ++i) {
               this.targetsAlive[i] = true;
            }
         }

         if (stage == 2) {
            this.targetCount = 10;
            this.targetsAlive = new boolean[this.targetCount];

            for(int i = 0; i < this.targetCount; ++i) {
               this.targetsAlive[i] = true;
            }
         }
      }

      if (this.loadMode == 3) {
         this.startReloading = true;
      }

      // Actors, templates and effects are all cleared before any template is created; the
      // loadingStep calls in between keep the progress screen repainting.
      for(int i = 0; i < this.sprites.length; ++i) {
         this.sprites[i] = null;
      }

      this.loadingStep();

      for(int i = 0; i < this.spriteDefs.length; ++i) {
         this.spriteDefs[i] = null;
      }

      for(int i = 0; i < this.effects.length; ++i) {
         this.effects[i] = null;
      }

      this.loadingStep();
      this.loadingStep();
      if (stage == 0) {
         dialogBgImage = GraphicsUtil.loadImage("/ui/hjt.png");
         pointerImage = GraphicsUtil.loadImage("/ui/hjt1.png");
         this.mapImage = GraphicsUtil.loadImage("/map/mb0.png");
         // Every stage puts the shooter template chosen by weaponIndex 0, 1 or 2 into slot 0, and
         // the player is built from that slot below.
         if (this.weaponIndex == 0) {
            this.spriteDefs[0] = new Enemy("/spr/shoot.sprite", "/spr/shoot.png");
         }

         if (this.weaponIndex == 1) {
            this.spriteDefs[0] = new Enemy("/spr/shoot1.sprite", "/spr/shoot1.png");
         }

         if (this.weaponIndex == 2) {
            this.spriteDefs[0] = new Enemy("/spr/shoot2.sprite", "/spr/shoot2.png");
         }

         this.spriteDefs[1] = new Enemy("/spr/shabao.sprite", "/spr/shabao.png");
         this.spriteDefs[3] = new Enemy("/spr/e0s.sprite", "/spr/e0s.png");
         this.spriteDefs[4] = new Enemy("/spr/e1s.sprite", "/spr/e1s.png");
         this.spriteDefs[12] = new Enemy("/spr/hx.sprite", "/spr/hx.png");
      }

      if (stage == 1) {
         this.mapImage = GraphicsUtil.loadImage("/map/mb1.png");
         if (this.weaponIndex == 0) {
            this.spriteDefs[0] = new Enemy("/spr/shoot.sprite", "/spr/shoot.png");
         }

         if (this.weaponIndex == 1) {
            this.spriteDefs[0] = new Enemy("/spr/shoot1.sprite", "/spr/shoot1.png");
         }

         if (this.weaponIndex == 2) {
            this.spriteDefs[0] = new Enemy("/spr/shoot2.sprite", "/spr/shoot2.png");
         }

         this.spriteDefs[1] = new Enemy("/spr/shabao1.sprite", "/spr/shabao1.png");
         this.spriteDefs[5] = new Enemy("/spr/e0.sprite", "/spr/e0.png");
         this.spriteDefs[4] = new Enemy("/spr/e1s.sprite", "/spr/e1s.png");
         this.spriteDefs[26] = new Enemy("/spr/rzs.sprite", "/spr/rzs.png");
         this.spriteDefs[8] = new Enemy("/spr/zdw.sprite", "/spr/zdw.png");
         this.spriteDefs[12] = new Enemy("/spr/hx.sprite", "/spr/hx.png");
         this.spriteDefs[13] = new Enemy("/spr/baotou.sprite", "/spr/baotou.png");
      }

      if (stage == 2) {
         this.debrisImages = new Image[5];

         for(int i = 0; i < this.debrisImages.length; ++i) {
            this.debrisImages[i] = GraphicsUtil.loadImage("/other/asds" + i + ".png");
         }

         // Stage 2 creates only the templates its current phase spawns.
         if (this.stagePhase == 0) {
            this.spriteDefs[5] = new Enemy("/spr/e0.sprite", "/spr/e0.png");
            this.spriteDefs[6] = new Enemy("/spr/e1.sprite", "/spr/e1.png");
            this.spriteDefs[3] = new Enemy("/spr/e0s.sprite", "/spr/e0s.png");
            this.spriteDefs[11] = new Enemy("/other/asd0.sprite", "/other/asd0.png");
            this.spriteDefs[14] = new Enemy("/other/asd1.sprite", "/other/asd1.png");
            this.spriteDefs[15] = new Enemy("/other/asd2.sprite", "/other/asd2.png");
         }

         if (this.stagePhase == 1) {
            this.spriteDefs[22] = new Enemy("/spr/tzb1.sprite", "/spr/tzb1.png");
            this.spriteDefs[21] = new Enemy("/spr/tzbs.sprite", "/spr/tzbs.png");
         }

         if (this.stagePhase == 2) {
            this.spriteDefs[23] = new Enemy("/spr/dz.sprite", "/spr/dz.png");
            this.spriteDefs[15] = new Enemy("/other/asd2.sprite", "/other/asd2.png");
         }

         this.mapImage = GraphicsUtil.loadImage("/map/mb2.png");
         if (this.weaponIndex == 0) {
            this.spriteDefs[0] = new Enemy("/spr/shoot.sprite", "/spr/shoot.png");
         }

         if (this.weaponIndex == 1) {
            this.spriteDefs[0] = new Enemy("/spr/shoot1.sprite", "/spr/shoot1.png");
         }

         if (this.weaponIndex == 2) {
            this.spriteDefs[0] = new Enemy("/spr/shoot2.sprite", "/spr/shoot2.png");
         }

         this.spriteDefs[1] = new Enemy("/spr/shabao2.sprite", "/spr/shabao2.png");
         this.spriteDefs[12] = new Enemy("/spr/hx.sprite", "/spr/hx.png");
         this.spriteDefs[13] = new Enemy("/spr/baotou.sprite", "/spr/baotou.png");
      }

      if (stage == 3) {
         this.mapImage = GraphicsUtil.loadImage("/map/mb3.png");
         if (this.weaponIndex == 0) {
            this.spriteDefs[0] = new Enemy("/spr/shoot.sprite", "/spr/shoot.png");
         }

         if (this.weaponIndex == 1) {
            this.spriteDefs[0] = new Enemy("/spr/shoot1.sprite", "/spr/shoot1.png");
         }

         if (this.weaponIndex == 2) {
            this.spriteDefs[0] = new Enemy("/spr/shoot2.sprite", "/spr/shoot2.png");
         }

         this.spriteDefs[23] = new Enemy("/spr/dz.sprite", "/spr/dz.png");
         this.spriteDefs[13] = new Enemy("/spr/baotou.sprite", "/spr/baotou.png");
      }

      this.loadingStep();
      this.loadingStep();
      this.loadingStep();
      this.loadingStep();
      // The map is always set up from entry 0 of TextResources.levelFiles and levelImages, whatever
      // the stage.
      this.loadLevel(TextResources.levelFiles[0], TextResources.levelImages[0]);
      this.loadingStep();
      // The player is the first actor added after the table is cleared and takes its skin from
      // playerSkin.
      this.player = new Sprite(0, this.spriteDefs[0]);
      this.player.skin = (byte)this.playerSkin;
      this.sprites[this.spriteCount++] = this.player;
      if (stage == 0) {
         this.jgHeadImage = GraphicsUtil.loadImage("/ui/jgHead.png");
         if (this.stagePhase == 0) {
            this.loadPanelText(0, 0);
            boolean found = false;

            // Targets 0 to 4 come first. If any of them survives, the phase stays 0 and guards 5
            // to 7 are marked down. If none survives, the guards are revived and the phase moves
            // to 1. After a fresh load all ten flags are true, so the result is phase 0 with flags
            // 5, 6 and 7 false.
            for(int t = 0; t < 5; ++t) {
               if (this.targetsAlive[t]) {
                  this.stagePhase = 0;
                  this.targetsAlive[5] = false;
                  this.targetsAlive[6] = false;
                  this.targetsAlive[7] = false;
                  found = true;
                  break;
               }
            }

            if (!found) {
               this.targetsAlive[5] = true;
               this.targetsAlive[6] = true;
               this.targetsAlive[7] = true;
               this.stagePhase = 1;
               this.resultPending = true;
            }
         }

         // This test runs after the block above, so a move to phase 1 is checked in the same call;
         // if guards 5 to 7 are also all down, the stage goes on to phase 2 with briefing 2.
         if (this.stagePhase == 1) {
            this.loadPanelText(0, 1);
            boolean found = false;

            for(int t = 5; t < 8; ++t) {
               if (this.targetsAlive[t]) {
                  this.stagePhase = 1;
                  found = true;
                  break;
               }
            }

            if (!found) {
               this.stagePhase = 2;
               this.loadPanelText(0, 2);
               this.resultPending = true;
            }
         }

         // Stage 0 is set up with 10, 19, before any actors spawn.
         this.spawnSprite(1, (byte)0, 10, 19);
         if (this.stagePhase == 0) {
            if (this.targetsAlive[0]) {
               this.spawnAnimatedSprite(4, 0, 105, 131);
            }

            if (this.targetsAlive[1]) {
               this.spawnAnimatedSprite(4, 0, 70, 160);
            }

            if (this.targetsAlive[2]) {
               this.spawnAnimatedSprite(4, 0, 24, 155);
            }

            if (this.targetsAlive[3]) {
               this.spawnAnimatedSprite(4, 0, 290, 275);
            }

            if (this.targetsAlive[4]) {
               this.spawnAnimatedSprite(4, 0, 250, 293);
            }
         }

         if (this.stagePhase == 1) {
            if (this.targetsAlive[5]) {
               this.spawnAnimatedSprite(3, Sprite.STATE_GUARD, 174, 179);
            }

            if (this.targetsAlive[6]) {
               this.spawnAnimatedSprite(3, Sprite.STATE_GUARD, 300, 195);
            }

            if (this.targetsAlive[7]) {
               this.spawnAnimatedSprite(3, Sprite.STATE_GUARD, 187, 265);
            }
         }

         this.spawnMarker(2, 160, 156);
         this.spawnMarker(0, 17, 111);
         this.spawnMarker(3, 286, 171);
         this.spawnMarker(1, 172, 242);
      }

      if (stage == 1) {
         this.qrzHeadImage = GraphicsUtil.loadImage("/ui/qrzHead.png");
         if (this.stagePhase == 0) {
            boolean found = false;

            // Phase 0 ends once targets 0 to 5 are all down. The nine slots are then reset, the
            // armed flags are drawn at random, the escort is placed and the phase moves to 1.
            for(int t = 0; t < 6; ++t) {
               if (this.targetsAlive[t]) {
                  this.stagePhase = 0;
                  this.enemyAlive = null;
                  this.hasHostage = null;
                  found = true;
                  break;
               }
            }

            if (!found) {
               this.enemyAlive = new boolean[9];

               for(int s = 0; s < this.enemyAlive.length; ++s) {
                  this.enemyAlive[s] = false;
               }

               this.hasHostage = new boolean[9];

               for(int s = 0; s < this.hasHostage.length; ++s) {
                  // A slot is armed when GraphicsUtil.random(0, 20) returns 10 or less, and
                  // unarmed when it returns more.
                  if (GraphicsUtil.random(0, 20) > 10) {
                     this.hasHostage[s] = false;
                  } else {
                     this.hasHostage[s] = true;
                  }
               }

               this.alarmTicks = 0;
               this.alarmOn = false;
               // The escort starts at (5, 238), with no enemy pending and the enemy position at
               // zero.
               this.escortX = 5;
               this.escortY = 238;
               this.alarmGuardX = 0;
               this.alarmGuardY = 0;
               this.stagePhase = 1;
               this.resultPending = true;
            }
         }

         // modeInitialized makes this setup run only once per challenge; menu page 1 clears it.
         // This path does not allocate hasHostage.
         if (this.gameMode == 2 && this.stagePhase == 1 && !this.modeInitialized) {
            this.modeInitialized = true;
            this.enemyAlive = new boolean[9];

            for(int s = 0; s < this.enemyAlive.length; ++s) {
               this.enemyAlive[s] = false;
            }

            this.alarmTicks = 0;
            this.alarmOn = false;
            this.escortX = 5;
            this.escortY = 238;
            this.alarmGuardX = 0;
            this.alarmGuardY = 0;
         }

         // && binds tighter than ||, so this reads (not mode 2 and phase 1) or phase 3.
         if (this.gameMode != 2 && this.stagePhase == 1 || this.stagePhase == 3) {
            this.spriteDefs[7] = new Enemy("/spr/qrz.sprite", "/spr/qrz.png");
            this.spriteDefs[9] = new Enemy("/spr/zdd.sprite", "/spr/zdd.png");
         }

         if (this.stagePhase == 0) {
            this.spriteDefs[3] = new Enemy("/spr/e0s.sprite", "/spr/e0s.png");
            if (this.targetsAlive[0]) {
               this.spawnAnimatedSprite(4, 0, this.slotXs[0], this.slotYs[0]);
            }

            if (this.targetsAlive[1]) {
               this.spawnAnimatedSprite(4, 0, this.slotXs[5], this.slotYs[5]);
            }

            if (this.targetsAlive[2]) {
               this.spawnAnimatedSprite(4, 0, this.slotXs[7], this.slotYs[7]);
            }

            if (this.targetsAlive[3]) {
               this.spawnAnimatedSprite(3, Sprite.ANIM_LOOK, 33, 188);
            }

            if (this.targetsAlive[4]) {
               this.spawnAnimatedSprite(3, Sprite.ANIM_LOOK, 92, 192);
            }

            if (this.targetsAlive[5]) {
               this.spawnAnimatedSprite(3, Sprite.ANIM_LOOK, 181, 184);
            }
         }

         if (this.stagePhase == 1 && this.gameMode != 2) {
            // The escort respawns at its stored escortX and escortY, and a pending enemy at
            // alarmGuardX and alarmGuardY, so a reload keeps both where they were.
            this.spawnAnimatedSprite(7, Sprite.ANIM_ESCORT_HIDE, this.escortX, this.escortY);
            this.spawnAnimatedSprite(9, 0, 288, 239);
            if (this.alarmOn) {
               this.spawnAnimatedSprite(5, 0, this.alarmGuardX, this.alarmGuardY);
            }
         }

         // Same precedence: phases 2 and 3 read enemyAlive and hasHostage in any mode, so both
         // must already be allocated.
         if (this.gameMode != 2 && this.stagePhase == 1 || this.stagePhase == 2 || this.stagePhase == 3) {
            for(int s = 0; s < 9; ++s) {
               if (this.enemyAlive[s]) {
                  this.spawnAnimatedSprite(4, 0, this.slotXs[s], this.slotYs[s]);
                  if (this.hasHostage[s]) {
                     this.spawnAnimatedSprite(26, 0, this.slotXs[s] + 3, this.slotYs[s]);
                  }
               }
            }
         }

         // The challenge loop spawns only the slot soldiers and never reads hasHostage, which the
         // challenge setup above leaves unset.
         if (this.gameMode == 2 && this.stagePhase == 1) {
            for(int s = 0; s < 9; ++s) {
               if (this.enemyAlive[s]) {
                  this.spawnAnimatedSprite(4, 0, this.slotXs[s], this.slotYs[s]);
               }
            }
         }

         if (this.stagePhase == 3) {
            this.spawnAnimatedSprite(7, Sprite.ANIM_ESCORT_HIDE, this.escortX, this.escortY);
            this.spawnAnimatedSprite(9, 0, 288, 239);
         }

         this.spawnAnimatedSprite(8, 0, 112, 232);
         this.spawnAnimatedSprite(8, 0, 112, 242);
         this.spawnSprite(1, (byte)0, 10, 19);
         // The nine objects sit on a 3x3 grid: columns 28, 69 and 110 (41 apart) and rows 30, 61
         // and 92 (31 apart).
         int[] objectX = new int[]{28, 28, 28, 69, 69, 69, 110, 110, 110};
         int[] objectY = new int[]{30, 61, 92, 30, 61, 92, 30, 61, 92};

         for(int s = 0; s < 9; ++s) {
            this.spawnMarker(4, objectX[s], objectY[s]);
         }

         // Briefings for phases 0, 1 and 3 show only outside mode 2, while briefing 5
         // shows whenever missionFailed is set.
         if (this.gameMode != 2) {
            if (this.stagePhase == 0) {
               this.loadPanelText(1, 0);
            }

            if (this.stagePhase == 1) {
               this.loadPanelText(1, 1);
            }

            if (this.stagePhase == 3) {
               this.loadPanelText(1, 3);
            }
         }

         if (this.missionFailed) {
            this.loadPanelText(1, 5);
         }
      }

      if (stage == 2) {
         this.dzHeadImage = GraphicsUtil.loadImage("/ui/dzHead.png");
         if (this.stagePhase == 0) {
            this.loadPanelText(2, 0);
            // Each of the seven phase-0 targets spawns only if its flag is still set; the three
            // type 11, 14 and 15 actors always spawn.
            if (this.targetsAlive[0]) {
               this.spawnAnimatedSprite(6, Sprite.WALK, 252, 192);
            }

            if (this.targetsAlive[1]) {
               this.spawnAnimatedSprite(6, Sprite.WALK, 252, 280);
            }

            if (this.targetsAlive[2]) {
               this.spawnAnimatedSprite(5, Sprite.WALK, 30, 150);
            }

            if (this.targetsAlive[3]) {
               this.spawnAnimatedSprite(3, Sprite.ANIM_LOOK, 196, 210);
            }

            if (this.targetsAlive[4]) {
               this.spawnAnimatedSprite(3, Sprite.ANIM_LOOK, 196, 268);
            }

            if (this.targetsAlive[5]) {
               this.spawnAnimatedSprite(3, Sprite.ANIM_LOOK, 76, 264);
            }

            if (this.targetsAlive[6]) {
               this.spawnAnimatedSprite(3, Sprite.ANIM_LOOK, 163, 268);
            }

            this.spawnAnimatedSprite(11, 0, 252, 226);
            this.spawnAnimatedSprite(14, 0, 237, 133);
            this.spawnAnimatedSprite(15, 0, 0, 71);
         }

         if (this.stagePhase == 1) {
            this.spawnAnimatedSprite(21, 0, 76, 264);
            this.spawnAnimatedSprite(21, 0, 163, 267);
            this.spawnAnimatedSprite(21, 0, 191, 210);
            this.spawnAnimatedSprite(21, 0, 191, 268);
         }

         if (this.stagePhase == 2) {
            this.loadPanelText(2, 2);
            this.spawnAnimatedSprite(15, 0, 0, 71);
            this.spawnAnimatedSprite(23, 0, 60, 150);
         }

         // Stage 2 passes 19, 10 where stages 0 and 1 pass 10, 19; shootAtPlayer likewise scrolls
         // stage 2 on the other axis.
         this.spawnSprite(1, (byte)0, 19, 10);
      }

      // Stage 3 always starts the same way: the door is closed, the cutscene is reset, and three
      // fixed actors spawn whatever the phase.
      if (stage == 3) {
         this.qrzHeadImage = GraphicsUtil.loadImage("/ui/qrzHead.png");
         this.dzHeadImage = GraphicsUtil.loadImage("/ui/dzHead.png");
         this.spriteDefs[27] = new Enemy("/spr/xz0.sprite", "/spr/xz0.png");
         this.spriteDefs[29] = new Enemy("/spr/xz1.sprite", "/spr/xz1.png");
         this.spriteDefs[22] = new Enemy("/spr/tzb1.sprite", "/spr/tzb1.png");
         this.minionRespawnPending = false;
         this.bossPhase = 0;
         this.loadPanelText(3, 0);
         this.spawnAnimatedSprite(23, 0, 120, 235);
         this.spawnAnimatedSprite(27, 0, 97, 228);
         this.spawnAnimatedSprite(29, 0, 211, 220);
      }

      // Placement picks a tile: stage 2 phase 2 always uses tile (3, 7), a fresh start uses the
      // start tile, and modes 2 and 3 turn the saved pixels into a tile by dividing by 16 (savedX
      // 200 gives tile 12). Mode 1 does not place the player here.
      if (stage == 2 && this.stagePhase == 2) {
         this.movePlayerToTile(3, 7);
      } else if (this.loadMode == 0) {
         this.movePlayerToTile(this.startTileX, this.startTileY);
      } else if (this.loadMode == 2 || this.loadMode == 3) {
         this.movePlayerToTile(this.savedX / 16, this.savedY / 16);
      }

      this.loadingStep();
      // respawn is set only by loadMode 3 and cleared once used, so the player starts on action 1
      // just once.
      if (this.startReloading) {
         this.player.setAction(1);
         this.startReloading = false;
      } else {
         this.player.setAction(0);
      }

      this.player.setFrame(0);
      this.loadingStep();
      inputBlocked = false;
      // Clears inputBlocked and enters state 8 once the stage is fully built.
      this.enterState(8);
   }

   /**
    * Handles one menu update. Before the menu is active, any key activates it. After that, the up
    * and down keys move menuIndex with wrap-around, Back returns to the previous page, and Select
    * or Fire acts on the entry by changing page, setting the mode fields or entering a new state.
    */
   private void updateMainMenu() {
      this.playSound(0);

      try {
         // Opens the "wwtw" record store on every call, creating it if it is missing. The record
         // count is discarded, and any failure is ignored.
         RecordStore store = RecordStore.openRecordStore("wwtw", true);
         store.getNumRecords();
         store.closeRecordStore();
      } catch (Exception e) {
      }

      if (!this.menuShown) {
         if (anyKeyDown) {
            clearKeyStates();
            this.menuShown = true;
            this.mainMenuCursor = 0;
            return;
         }
      } else if (this.menuPage == 0) {
         // Wraps around the five entries: up from 0 goes to 4, and down from 4 goes to 0.
         if (upKeyDown) {
            clearKeyStates();
            --this.mainMenuCursor;
            if (this.mainMenuCursor < 0) {
               this.mainMenuCursor = 4;
            }
         }

         if (downKeyDown) {
            clearKeyStates();
            ++this.mainMenuCursor;
            if (this.mainMenuCursor > 4) {
               this.mainMenuCursor = 0;
            }
         }

         if (rightSoftKeyDown) {
            clearKeyStates();
         }

         if (fireKeyDown || leftSoftKeyDown) {
            clearKeyStates();
            switch(this.mainMenuCursor) {
            case 0:
               this.menuPage = 1;
               this.mainMenuCursor = 0;
               return;
            case 1:
               this.enterState(3);
               return;
            case 2:
               this.enterState(10);
               return;
            case 3:
               this.enterState(4);
               return;
            // Saves the game and then asks the application to shut down; any exception from
            // shutting down is ignored.
            case 4:
               this.saveProgress();
               try {
                  this.app.destroyApp(false);
                  return;
               } catch (Exception e) {
                  return;
               }
            case 5:
               try {
                  if (this.soundOn) {
                     soundPlayer.stop();
                     soundPlayer.deallocate();
                     soundPlayer.close();
                  }

                  this.app.destroyApp(false);
                  return;
               } catch (Exception e) {
                  break;
               }
            default:
               break;
            }

            return;
         }
      } else if (this.menuPage == 1) {
         // The mode page wraps over three entries and resets marqueeOffset on every move; Back
         // returns to page 0 at entry 0.
         if (upKeyDown) {
            clearKeyStates();
            this.marqueeOffset = 0;
            --this.mainMenuCursor;
            if (this.mainMenuCursor < 0) {
               this.mainMenuCursor = 2;
            }
         }

         if (downKeyDown) {
            clearKeyStates();
            this.marqueeOffset = 0;
            ++this.mainMenuCursor;
            if (this.mainMenuCursor > 2) {
               this.mainMenuCursor = 0;
            }
         }

         if (rightSoftKeyDown) {
            clearKeyStates();
            this.menuPage = 0;
            this.mainMenuCursor = 0;
         }

         if (fireKeyDown || leftSoftKeyDown) {
            clearKeyStates();
            switch(this.mainMenuCursor) {
            case 0:
               this.menuPage = 2;
               this.mainMenuCursor = 0;
               return;
            case 1:
               // Both modes here leave story mode. Mode 1 uses intro 0; mode 2 uses intro 1 and
               // clears modeInitialized, so stage 1 runs its challenge setup again.
               this.tutorialMode = false;
               this.gameMode = 1;
               this.selectScreen = 0;
               this.enterState(5);
               return;
            case 2:
               this.tutorialMode = false;
               this.gameMode = 2;
               this.selectScreen = 1;
               this.modeInitialized = false;
               this.enterState(5);
               break;
            default:
               break;
            }

            return;
         }
      } else if (this.menuPage == 2) {
         // The story page wraps over two entries; Back returns to page 1.
         if (upKeyDown) {
            clearKeyStates();
            --this.mainMenuCursor;
            if (this.mainMenuCursor < 0) {
               this.mainMenuCursor = 1;
            }
         }

         if (downKeyDown) {
            clearKeyStates();
            ++this.mainMenuCursor;
            if (this.mainMenuCursor > 1) {
               this.mainMenuCursor = 0;
            }
         }

         if (rightSoftKeyDown) {
            clearKeyStates();
            this.menuPage = 1;
            this.mainMenuCursor = 0;
         }

         if (fireKeyDown || leftSoftKeyDown) {
            clearKeyStates();
            switch(this.mainMenuCursor) {
            case 0:
               // New story game
               this.offerTutorial = true;
               this.tutorialMode = true;
               dialogsClosed = 0;
               this.freeShots = true;
               this.missHintStep = 0;
               this.secondMissHintStep = 0;
               this.bodyHitHintStep = 0;
               this.headHitHintStep = 0;
               this.tutorialHitThisShot = false;
               this.reloadHintStage = 0;
               this.aggressionHintStage = 0;
               this.heatHintStage = 0;
               this.hintDialog = false;
               this.aggressionPointerShown = false;
               this.gameMode = 0;
               this.selectScreen = 1;
               this.startStage = 0;
               stage = this.startStage;
               savedStage = this.startStage;
               this.enterState(5);
               return;
            case 1:
               // Continue from the saved stage
               this.startStage = savedStage;
               // The story counters and tutorial state are reset only when the saved stage is 0; a
               // later stage keeps the values already in memory.
               if (this.startStage == 0) {
                  this.tutorialMode = true;
                  dialogsClosed = 0;
                  this.freeShots = true;
                  this.missHintStep = 0;
                  this.secondMissHintStep = 0;
                  this.bodyHitHintStep = 0;
                  this.headHitHintStep = 0;
                  this.tutorialHitThisShot = false;
                  this.reloadHintStage = 0;
                  this.aggressionHintStage = 0;
                  this.heatHintStage = 0;
                  this.hintDialog = false;
                  this.aggressionPointerShown = false;
               }

               stage = savedStage;
               this.gameMode = 0;
               this.selectScreen = 1;
               this.enterState(5);
               break;
            default:
               break;
            }
         }
      }

   }

   /**
    * Forces one repaint and waits for it: serviceRepaints blocks until the pending paint has run.
    * Returns the updated frame count.
    */
   private int repaintFrame() {
      ++this.loadProgress;
      this.repaint();
      this.serviceRepaints();
      return this.loadProgress;
   }

   /**
    * Like repaintFrame, but while fading it first narrows both fade edges by 16, stopping at 0;
    * for example 40 becomes 24, then 8, then 0.
    */
   private int loadingStep() {
      if (this.fading) {
         this.circleSize -= 16;
         this.fadeEdge -= 16;
         if (this.circleSize < 0) {
            this.circleSize = 0;
         }

         if (this.fadeEdge < 0) {
            this.fadeEdge = 0;
         }
      }

      ++this.loadProgress;
      this.repaint();
      this.serviceRepaints();
      return this.loadProgress;
   }

   /**
    * Widens both fade edges by 16 before repainting, with no upper limit.
    */
   private int fadeOutStep() {
      this.circleSize += 16;
      this.fadeEdge += 16;
      ++this.loadProgress;
      this.repaint();
      this.serviceRepaints();
      return this.loadProgress;
   }

   /**
    * Clears the stage tables, loads the menu artwork and the k0 to k2 frame images, and enters
    * state 2. fading is switched off after the first step, so the following loadingStep calls no
    * longer move the fade edges.
    */
   private void loadMenu() {
      this.loadingStep();
      this.fading = false;
      this.loadingStep();

      for(int i = 0; i < this.sprites.length; ++i) {
         this.sprites[i] = null;
      }

      for(int i = 0; i < this.spriteDefs.length; ++i) {
         this.spriteDefs[i] = null;
      }

      for(int i = 0; i < this.effects.length; ++i) {
         this.effects[i] = null;
      }

      this.loadingStep();
      // The index is set to 7 only when the title screen has not been passed yet; an active menu
      // keeps its selection.
      if (!this.menuShown) {
         this.mainMenuCursor = 7;
      }

      // A new array is created on every call, so all three menu images are reloaded, and slots 3
      // and 4 are never filled here.
      this.menuImages = new Image[5];
      if (this.menuImages[0] == null) {
         this.menuImages[0] = GraphicsUtil.loadImage("/menu/m0.png");
      }

      this.loadingStep();
      if (this.menuImages[1] == null) {
         this.menuImages[1] = GraphicsUtil.loadImage("/menu/m1.png");
      }

      if (this.menuImages[2] == null) {
         this.menuImages[2] = GraphicsUtil.loadImage("/menu/m2.png");
      }

      this.loadingStep();
      this.frameImages = new Image[3];

      for(int i = 0; i < this.frameImages.length; ++i) {
         if (this.frameImages[i] == null) {
            this.frameImages[i] = GraphicsUtil.loadImage("/ui/k" + i + ".png");
         }
      }

      this.loadingStep();
      this.loadingStep();
      this.loadingStep();
      this.loadingStep();
      this.loadingStep();
      this.enterState(2);
   }

   /**
    * Drops both cache arrays and asks for a collection before allocating empty ones, so the old
    * images can be freed first; the count goes back to 0.
    */
   private static void clearImageCache() {
      cacheKeys = null;
      cacheImages = null;
      System.gc();
      cacheKeys = new String[50];
      cacheImages = new Image[50];
      cacheSize = 0;
   }

   // Returns the image for a resource path, loading and caching it on first use
   public static Image getCachedImage(String path) {
      // Searches the cached paths one by one with compareTo. On a miss it stores the new path and
      // image at cacheSize, so each path is loaded once and is found by later calls.
      int index = -1;

      for(int i = 0; i < cacheSize; ++i) {
         if (path.compareTo(cacheKeys[i]) == 0) {
            index = i;
            break;
         }
      }

      if (index == -1) {
         cacheKeys[cacheSize] = path;
         cacheImages[cacheSize] = GraphicsUtil.loadImage(path);
         ++cacheSize;
         return cacheImages[cacheSize - 1];
      } else {
         return cacheImages[index];
      }
   }

/*
 * Runs a tile-map game on a MIDP Canvas. loadLevel reads a level file into two per-tile grids and
 * a list of script strings keyed by tile index. As the player moves, movePlayer keeps the map
 * offset viewX/viewY and the player's screen position in step, and isSpaceFree tests each proposed
 * step against the map edges, blocked tiles and nearby sprites. Sprites and effects live in arrays
 * that grow by a count and reuse inactive slots of the same type. Key events set static flags that
 * other code reads, progress and stats are kept in RMS records, and a single static Player plays
 * music or sound clips. loadLevel must run before any movement check, because tile sizes, map size
 * and both grids come from it.
 */


    /**
     * Places a type-1 sprite at a tile position converted to pixels, for example tileX 3 with
     * tileWidth 16 gives x = 48. It starts in state 0 with animation 0. The first inactive type-1
     * slot is reused; otherwise the sprite is appended at spriteCount.
     */
    private void spawnSprite(int type, byte action, int tileX, int tileY) {
        int found = 0;
        Sprite sp = new Sprite(1, spriteDefs[1]);

        sp.x = tileX * tileWidth;
        sp.y = tileY * tileHeight;
        sp.face((byte) 0);
        sp.setAction(0);
        sp.active = true;

        // found becomes 1 once an inactive slot has been replaced, which skips the append below.
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].type == 1 && !sprites[i].active) {
                sprites[i] = sp;
                sprites[i].index = spriteCount;
                found = 1;
                break;
            }
        }

        if (found == 0) {
            sp.index = spriteCount;
            sprites[spriteCount++] = sp;
        }
    }

    // 加入一个状态固定的精灵,可以播放指定模块
    private void spawnAnimatedSprite(int type, int action, int x, int y) {
        int found = 0;
        // The sprite takes its definition from spriteDefs[type], so type must be a valid index into
        // spriteDefs.
        Sprite sp = new Sprite(type, spriteDefs[type]);

        // Unlike spawnSprite, the position is stored as given with no multiplication by tile size,
        // so callers pass pixels.
        sp.x = x;
        sp.y = y;
        // The origin keeps the spawn point, separate from sp.x/sp.y, which change as the sprite
        // moves.
        sp.originX = x;
        sp.originY = y;
        sp.face((byte) 2);
        sp.setAction(action);
        sp.active = true;
        // 先寻找同类型且未激活的Sprite来复用
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].type == type) {
                if (!sprites[i].active) {
                    sprites[i] = sp;
                    sprites[i].index = spriteCount;
                    found = 1;
                    break;
                }
            }
        }

        if (found == 0) {
            sp.index = spriteCount;
            sprites[spriteCount++] = sp;
        }
    }

    // 加入一个标志精灵
    private void spawnMarker(int entityId, int x, int y) {
        // Markers are always appended and never reuse a slot. The type is forced to 28 after
        // construction, whatever entityId was.
        Sprite sp = new Sprite(entityId);
        sp.type = 28;
        sp.face((byte) 2);
        sp.x = x;
        sp.y = y;
        sp.index = spriteCount;
        sp.active = true;

        sprites[spriteCount] = sp;
        spriteCount++;
    }

    // 加入一个被击中效果
    private void spawnHitEffect(int x, int y) {
        // Uses definition 13 and stores its offset from the player at spawn time; for example x =
        // 100 with player.x = 80 gives offsetX = 20.
        Effect ef = new Effect(spriteDefs[13], 0);

        ef.type = 13;
        ef.x = x;
        ef.y = y;
        ef.offsetX = x - player.x;
        ef.offsetY = y - player.y;
        ef.active = true;

        int found = 0;
        // The first inactive type-13 effect is replaced; if there is none, the effect is appended
        // and effectCount grows.
        for (int i = 0; i < effectCount; i++) {
            if (effects[i].type == 13 && !effects[i].active) {
                effects[i] = ef;
                found = 1;
                break;
            }
        }

        if (found == 0) {
            effects[effectCount++] = ef;
        }
    }

    // 加入一个移动地面效果
    private void spawnDustEffect(int x, int y) {
        // Same pooling as spawnHitEffect, but uses definition and type 12.
        Effect ef = new Effect(spriteDefs[12], 0);

        ef.type = 12;
        ef.x = x;
        ef.y = y;
        ef.offsetX = x - player.x;
        ef.offsetY = y - player.y;
        ef.active = true;

        int found = 0;
        for (int i = 0; i < effectCount; i++) {
            if (effects[i].type == 12 && !effects[i].active) {
                effects[i] = ef;
                found = 1;
                break;
            }
        }

        if (found == 0) {
            effects[effectCount++] = ef;
        }
    }

    // 按指定的瓦片坐标向右、向下滚动镜头
    private void movePlayerToTile(int x, int y) {
        // Scrolls right in steps of player.speedX until x * tileWidth + 8 pixels are covered. For
        // example, x = 5, tileWidth 16 and speedX 4 give 88 pixels, which takes 22 calls. Both
        // speeds must be positive, or a loop never ends.
        for (int i = 0; i < x * tileWidth + 8; i += player.speedX) {
            movePlayer(3);
        }

        for (int i = 0; i < y * tileHeight + 8; i += player.speedY) {
            movePlayer(1);
        }
    }

    // 判断一个精灵能否继续移动
    private boolean isSpaceFree(Sprite s) {
        // Before the movement test, checks whether the player's current tile carries a script and
        // reports it through scriptPending and scriptIndex. lastScriptTile is zeroed just before
        // the comparison, so the trigger is set on every call made while the player stands on a
        // scripted tile other than tile 0.
        this.scriptPending = false;
        this.scriptIndex = -1;
        // Tile index from the player's pixel position, not from s. For example, player (40, 70)
        // with 16x16 tiles and mapCols 20 gives row 4, column 2, index 82.
        int currentTile = player.y / tileHeight * this.mapCols + player.x / tileWidth;
        lastScriptTile = 0;
        if (hasScripts) {
            int scriptIdx;
            if ((scriptIdx = findScriptIndex(currentTile)) != -1) {
                if (this.lastScriptTile != currentTile) {
                    this.lastScriptTile = currentTile;
                    this.scriptPending = true;
                    this.scriptIndex = scriptIdx;
                }
            }
        }

        // x/y are the sprite's centre, so halving width and height turns them into the top-left
        // corner of its box.
        int x = s.x - (s.width >> 1);
        int y = s.y - (s.height >> 1);

        // 按速度暂时位移
        switch (s.direction) {
            case 0:
                y -= s.speedY;
                break;

            case 1:
                y += s.speedY;
                break;

            case 2:
                x -= s.speedX;
                break;

            case 3:
                x += s.speedX;
                break;
        }

        // The box must stay 8 px from the left and right edges, below the first tile row and above
        // the last. For example, mapCols 20 with tileWidth 16 puts the right limit at 312.
        if (x < 8 || y < tileHeight || x + s.width >= this.mapCols * tileWidth - 8
                || y + s.height >= (mapRows - 1) * tileHeight)
            return false;

        // Nine sample points (the four corners, the four edge midpoints and the centre) are each
        // turned into tile coordinates; a blocked tile under any of them rejects the move.
        if (!isWalkable((x + (s.width >> 1)) / tileWidth, y / tileHeight))
            return false;

        if (!isWalkable((x + (s.width >> 1)) / tileWidth, (y + s.height) / tileHeight))
            return false;

        if (!isWalkable(x / tileWidth, (y + (s.height >> 1)) / tileHeight))
            return false;

        if (!isWalkable((x + s.width) / tileWidth, (y + (s.height >> 1)) / tileHeight))
            return false;

        if (!isWalkable(x / tileWidth, y / tileHeight))
            return false;

        if (!isWalkable((x + s.width) / tileWidth, y / tileHeight))
            return false;

        if (!isWalkable((x + s.width) / tileWidth, (y + s.height) / tileHeight))
            return false;

        if (!isWalkable(x / tileWidth, (y + s.height) / tileHeight))
            return false;

        if (!isWalkable((x + (s.width >> 1)) / tileWidth, (y + (s.height >> 1)) / tileHeight))
            return false;

        boolean ok = true;

        // Only active sprites near the screen, with a different index and within 20 tiles on both
        // axes, are tested against the same nine points of the moved box.
        for (int i = 0; i < spriteCount; i++) {
            // 与左上,右下的精灵判断碰撞
            if (sprites[i].active && isOnScreen(sprites[i])) {
                int deltaX = Math.abs(sprites[i].x - s.x) / tileWidth;
                int deltaY = Math.abs(sprites[i].y - s.y) / tileHeight;

                // 如果相对距离够近
                if (sprites[i].index != s.index && deltaX < 20 && deltaY < 20)
                    if (sprites[i].contains(x, y)) {
                        ok = false;
                    } else if (sprites[i].contains(x + s.width, y)) {
                        ok = false;
                    } else if (sprites[i].contains(x, y + s.height)) {
                        ok = false;
                    } else if (sprites[i].contains(x + s.width, y + s.height)) {
                        ok = false;
                    } else if (sprites[i].contains(x + (s.width >> 1), y + (s.height >> 1))) {
                        ok = false;
                    } else if (sprites[i].contains(x + (s.width >> 1), y)) {
                        ok = false;
                    } else if (sprites[i].contains(x + (s.width >> 1), y + s.height)) {
                        ok = false;
                    } else if (sprites[i].contains(x, y + (s.height >> 1))) {
                        ok = false;
                    } else if (sprites[i].contains(x + s.width, y + (s.height >> 1))) {
                        ok = false;
                    }

                if (!ok)
                    return true;
            }
        }

        return true;
    }

    // 判断一个精灵能否移动,与地图边界保留更大的距离
    private boolean isSpaceFreeWithMargin(Sprite s) {
        // Same script check and nine-point tile test as isSpaceFree, but the map-edge test keeps a
        // 16-px margin on all four sides.
        this.scriptPending = false;
        this.scriptIndex = -1;
        int currentTile = player.y / tileHeight * this.mapCols + player.x / tileWidth;
        lastScriptTile = 0;
        if (hasScripts) {
            int scriptIdx;
            if ((scriptIdx = findScriptIndex(currentTile)) != -1) {
                if (this.lastScriptTile != currentTile) {
                    this.lastScriptTile = currentTile;
                    this.scriptPending = true;
                    this.scriptIndex = scriptIdx;
                }
            }
        }

        int x = s.x - (s.width >> 1);
        int y = s.y - (s.height >> 1);

        // 按速度暂时位移
        switch (s.direction) {
            case 0:
                y -= s.speedY;
                break;

            case 1:
                y += s.speedY;
                break;

            case 2:
                x -= s.speedX;
                break;

            case 3:
                x += s.speedX;
                break;
        }

        // For example, mapRows 15 with tileHeight 16 rejects any box whose bottom reaches 224 px.
        if (x < 16 || y < 16 || x + s.width >= this.mapCols * tileWidth - 16
                || y + s.height >= mapRows * tileHeight - 16)
            return false;

        if (!isWalkable((x + (s.width >> 1)) / tileWidth, y / tileHeight))
            return false;

        if (!isWalkable((x + (s.width >> 1)) / tileWidth, (y + s.height) / tileHeight))
            return false;

        if (!isWalkable(x / tileWidth, (y + (s.height >> 1)) / tileHeight))
            return false;

        if (!isWalkable((x + s.width) / tileWidth, (y + (s.height >> 1)) / tileHeight))
            return false;

        if (!isWalkable(x / tileWidth, y / tileHeight))
            return false;

        if (!isWalkable((x + s.width) / tileWidth, y / tileHeight))
            return false;

        if (!isWalkable((x + s.width) / tileWidth, (y + s.height) / tileHeight))
            return false;

        if (!isWalkable(x / tileWidth, (y + s.height) / tileHeight))
            return false;

        if (!isWalkable((x + (s.width >> 1)) / tileWidth, (y + (s.height >> 1)) / tileHeight))
            return false;

        boolean result = true;

        for (int i = 0; i < spriteCount; i++) {
            // 与左上,右下的精灵判断碰撞
            if (sprites[i].active && isOnScreen(sprites[i])) {
                int dX = Math.abs(sprites[i].x - s.x) / tileWidth;
                int dY = Math.abs(sprites[i].y - s.y) / tileHeight;

                // 如果相对距离够近
                if (sprites[i].index != s.index && dX < 20 && dY < 20)
                    if (sprites[i].contains(x, y)) {
                        result = false;
                    } else if (sprites[i].contains(x + s.width, y)) {
                        result = false;
                    } else if (sprites[i].contains(x, y + s.height)) {
                        result = false;
                    } else if (sprites[i].contains(x + s.width, y + s.height)) {
                        result = false;
                    } else if (sprites[i].contains(x + (s.width >> 1), y + (s.height >> 1))) {
                        result = false;
                    } else if (sprites[i].contains(x + (s.width >> 1), y)) {
                        result = false;
                    } else if (sprites[i].contains(x + (s.width >> 1), y + s.height)) {
                        result = false;
                    } else if (sprites[i].contains(x, y + (s.height >> 1))) {
                        result = false;
                    } else if (sprites[i].contains(x + s.width, y + (s.height >> 1))) {
                        result = false;
                    }

                if (!result) {
                    return true;
                }
            }
        }

        return true;
    }

    // 判断精灵是否在屏幕及其附近范围内
    private boolean isOnScreen(Sprite s) {
        // The visible window in map pixels runs from -viewX to -viewX + 240 and from -viewY to
        // -viewY + 320. Sprites up to 60 px beyond the left, right and bottom edges still count,
        // plus 10 px of horizontal padding, but none above the top. For example, with viewX = -100,
        // a sprite centred at x 45 and 20 wide has its padded right edge at 65, which is past 40,
        // so it is kept.
        if (s.x + s.width / 2 + 10 <= -viewX - 60 || s.y + s.height / 2 <= -viewY
                || s.x - s.width / 2 - 10 >= -viewX + 240 + 60
                || s.y - s.height / 2 >= -viewY + 320 + 60) {
            return false;
        }
        return true;
    }

    // 判断点是否可行走
    private boolean isWalkable(int x, int y) {
        // Range checks come first, so an out-of-map tile returns false before any array access can
        // throw. A negative byte in either layer blocks the tile.
        if (x < 0 || x >= mapCols || y < 0 || y >= mapRows || tileLayer[x][y] < 0
                || collisionRows[x][y] < 0) {
            return false;
        }
        return true;
    }

    // 方向: 0 上, 1 下, 2 左, 3 右; 主角越过屏幕中线时滚动地图, 否则只在屏幕内移动主角
    private void movePlayer(int direction) {
        // 120 and 160 are the centre of the 240x320 screen. The map scrolls only when the player
        // is at or past that centre line in the direction of travel; otherwise only the player
        // moves on screen.
        boolean scrollMap;

        switch (direction) {
            case 3:
                scrollMap = player.screenX >= 120;
                break;

            case 2:
                scrollMap = player.screenX <= 120;
                break;

            case 1:
                scrollMap = player.screenY >= 160;
                break;

            case 0:
                scrollMap = player.screenY <= 160;
                break;

            default:
                scrollMap = true;
                break;
        }

        if (scrollMap) {
            int stepX = player.speedX;
            int stepY = player.speedY;

            // Each case moves the map offset by one player step and clamps it. scrollMap stays
            // false when the map is already at that edge, which hands the step to on-screen
            // movement.
            switch (direction) {
                case 0: {
                    scrollMap = false;
                    if (viewY < 0) {
                        viewY += stepY;
                        if (viewY > 0) {
                            viewY = 0;
                        }
                        scrollMap = true;
                    }
                }
                break;

                case 1: {
                    scrollMap = false;
                    // The test simplifies to viewY > 320 - mapRows * tileHeight, the lowest offset
                    // that still fills the screen. For example, 40 rows of 16 px give -320.
                    if (viewY - stepY > 320 - mapRows * tileHeight - stepY) {
                        viewY -= stepY;
                        if (viewY < 320 - mapRows * tileHeight) {
                            viewY = 320 - mapRows * tileHeight;
                        }
                        scrollMap = true;
                    }
                }
                break;

                case 2: {
                    scrollMap = false;
                    if (viewX < 0) {
                        viewX += stepX;
                        if (viewX > 0)
                            viewX = 0;
                        scrollMap = true;
                    }
                }
                break;

                case 3: {
                    scrollMap = false;
                    // The horizontal counterpart: the offset may not go below 240 - mapCols *
                    // tileWidth, so the map's right edge never moves left of the screen's edge.
                    if (viewX - stepX > 240 - this.mapCols * tileWidth - stepX) {
                        viewX -= stepX;
                        if (viewX < 240 - this.mapCols * tileWidth) {
                            viewX = 240 - this.mapCols * tileWidth;
                        }
                        scrollMap = true;
                    }
                }
                break;

                default:
                    scrollMap = true;
                    break;
            }

            // When the map scrolled, move is used; otherwise moveInBounds keeps the player inside
            // the 0..240 x 0..320 screen rectangle.
            if (scrollMap) {
                player.move(direction);
                return;
            }
            player.moveInBounds(direction, 0, 0, 240, 320);
            return;
        }
        player.moveInBounds(direction, 0, 0, 240, 320);
    }

    private void loadLevel(String mapFile, String imgFile) {
        InputStream is;
        // The old image is released and garbage collected before the new one loads, so both are
        // not in memory at once.
        tilesetImage = null;
        System.gc();

        tilesetImage = GraphicsUtil.loadImage(imgFile);
        System.gc();

        // b grows by one element for each byte read: each non-EOF byte is kept, then b is rebuilt
        // one element longer by way of c. At EOF b.length is the byte count plus one; for example,
        // a 3-byte file ends with length 4, and mapData gets 3 bytes.
        int[] b = new int[1];
        int[] c = new int[1];
        try {
            // 先逐字节读取以求出文件长度, 再重新打开读入全部数据
            is = getClass().getResourceAsStream(mapFile);
            reading = true;
            fileLength = 0;
            while (reading) {
                b[fileLength] = is.read();
                if (b[fileLength] != -1) {
                    System.arraycopy(b, 0, c, 0, b.length);
                    fileLength++;
                    b = new int[fileLength + 1];
                    System.arraycopy(c, 0, b, 0, c.length);
                    c = new int[fileLength + 1];
                } else {
                    reading = false;
                }
            }
            is.close();
            is = getClass().getResourceAsStream(mapFile);
            mapData = new byte[b.length - 1];
            is.read(mapData);
            is.close();
        } catch (Exception e) {
        }

        // The decoded layout is four header bytes (columns, rows, tile width, tile height), then
        // two bytes per tile in row-major order (layer, then collision), then a script count and
        // the scripts. The bytes are signed, so each header value must be between 1 and 127.
        levelData = GraphicsUtil.decode(mapData);
        readIndex = 0;
        mapCols = levelData[readIndex++];
        mapRows = levelData[readIndex++];
        tileWidth = levelData[readIndex++];
        tileHeight = levelData[readIndex++];
        tileLayer = new byte[mapCols][mapRows];
        collisionRows = new byte[mapCols][mapRows];
        // The outer loop walks rows and the inner loop columns, matching the file order, while the
        // grids are indexed [column][row]. A 20x15 map reads 600 tile bytes.
        for (int i = 0; i < mapRows; i++) {
            for (int j = 0; j < mapCols; j++) {
                tileLayer[j][i] = levelData[readIndex++];
                collisionRows[j][i] = levelData[readIndex++];
            }
        }

        // 载入地图中的脚本
        int scriptCount = 0;
        if ((scriptCount = levelData[readIndex++]) > 0) {
            this.hasScripts = true;
            this.scriptCommands = new String[scriptCount];
            this.scriptTiles = new int[scriptCount];
            for (int i = 0; i < scriptCount; i++) {
                // The tile index is two bytes, high byte first. The low byte is masked to stay
                // unsigned; for example, bytes 0x01 and 0x2C give 300.
                int idx = ((levelData[readIndex++] << 8) | (levelData[readIndex++] & 0xFF));
                byte len = levelData[readIndex++];

                this.scriptTiles[i] = idx;
                // The script text is len bytes decoded with the platform default encoding, and
                // index0 then skips past it. Because len is a signed byte, at most 127 bytes can
                // be read.
                this.scriptCommands[i] = new String(levelData, readIndex, len);
                readIndex += len;
            }
        } else {
            this.hasScripts = false;
        }

        // The raw and decoded arrays are no longer needed once the grids and scripts are built.
        levelData = null;
        mapData = null;

        viewX = 0;
        viewY = 0;

        // One extra column or row covers a partly visible tile. For example, tileWidth 16 gives
        // 240 / 16 + 1 = 16 columns. A tile wider than the screen leaves the count at 0.
        if (240 / tileWidth == 0) {
            visibleCols = 240 / tileWidth;
        } else {
            visibleCols = 240 / tileWidth + 1;
        }
        if (320 / tileHeight == 0) {
            visibleRows = 320 / tileHeight;
        } else {
            visibleRows = 320 / tileHeight + 1;
        }

        if (mapBuffer == null) {
            // The buffers are sized in 16-px units, are created only on the first load, and are
            // kept for later levels even if the tile size differs.
            mapBuffer = Image.createImage((visibleCols + 1) << 4, (visibleRows + 1) << 4);
        }
        if (rowBuffer == null) {
            rowBuffer = Image.createImage((visibleCols + 1) << 4, tileHeight);
        }

        mapBuffer.getGraphics();
        rowBuffer.getGraphics();
        tilesetImage.getWidth();
        tilesetImage.getHeight();
    }

    // 查找指定地图位置上的脚本序号
    private int findScriptIndex(int tile) {
        // Linear search that returns the first script whose tile matches and whose command is not
        // null, or -1 if none does. scriptTiles is set only when the level has scripts, so callers
        // check hasScripts first.
        for (int i = 0; i < scriptTiles.length; i++) {
            if (tile == this.scriptTiles[i]) {
                if (scriptCommands[i] != null) {
                    return i;
                }
            }
        }
        return -1;
    }

    public final void keyPressed(int keyCode) {
        // While input is blocked, presses are dropped and no flag changes.
        if (inputBlocked) {
            return;
        }

        anyKeyDown = true;
        // Keys 2, 4, 6 and 8 double as up, left, right and down, 5 is the action key, and each
        // also has a negative device code. A flag stays set until its key is released or
        // clearKeyStates runs.
        switch (keyCode) {
            case -2:
            case Canvas.KEY_NUM8:
                downKeyDown = true;
                break;

            case -3:
            case Canvas.KEY_NUM4:
                leftKeyDown = true;
                break;

            case -4:
            case Canvas.KEY_NUM6:
                rightKeyDown = true;
                break;

            case -5:
            case Canvas.KEY_NUM5:
                fireKeyDown = true;
                break;

            case -1:
            case Canvas.KEY_NUM2:
                upKeyDown = true;
                break;

            case -21:
            case -6:
            case 21:
                leftSoftKeyDown = true;
                break;

            case -7:
            case -11:
            case -22:
            case 22:
                rightSoftKeyDown = true;
                break;

            case Canvas.KEY_STAR:
                starKeyDown = true;
                break;

            case Canvas.KEY_POUND:
                poundKeyDown = true;
                break;

            case Canvas.KEY_NUM9:
                key9Down = true;
                break;

            case Canvas.KEY_NUM3:
                key3Down = true;
                break;

            case Canvas.KEY_NUM1:
                key1Down = true;
                break;

            case Canvas.KEY_NUM0:
                key0Down = true;
                break;

            case Canvas.KEY_NUM7:
                key7Down = true;
                break;
        }
    }

    public final void keyReleased(int keyCode) {
        // Releases are not filtered by inputBlocked, so a key released while input is blocked
        // still clears its flag. anyKeyDown is cleared on any release, even while other keys
        // are still held.
        anyKeyDown = false;
        switch (keyCode) {
            case -2:
            case Canvas.KEY_NUM8:
                downKeyDown = false;
                break;

            case -3:
            case Canvas.KEY_NUM4:
                leftKeyDown = false;
                break;

            case -4:
            case Canvas.KEY_NUM6:
                rightKeyDown = false;
                break;

            case -5:
            case Canvas.KEY_NUM5:
                fireKeyDown = false;
                break;

            case -1:
            case Canvas.KEY_NUM2:
                upKeyDown = false;
                break;

            case -21:
            case -6:
            case 21:
                leftSoftKeyDown = false;
                break;

            case -7:
            case -11:
            case -22:
            case 22:
                rightSoftKeyDown = false;
                break;

            case Canvas.KEY_STAR:
                starKeyDown = false;
                break;

            case Canvas.KEY_POUND:
                poundKeyDown = false;
                break;

            case Canvas.KEY_NUM9:
                key9Down = false;
                break;

            case Canvas.KEY_NUM3:
                key3Down = false;
                break;

            case Canvas.KEY_NUM1:
                key1Down = false;
                break;

            case Canvas.KEY_NUM0:
                key0Down = false;
                break;

            case Canvas.KEY_NUM7:
                key7Down = false;
                break;
        }
    }

    /**
     * Resets every key flag, so a key still held counts as up until it is pressed again.
     */
    private static void clearKeyStates() {
        leftSoftKeyDown = false;
        rightSoftKeyDown = false;
        fireKeyDown = false;
        upKeyDown = false;
        downKeyDown = false;
        leftKeyDown = false;
        rightKeyDown = false;
        starKeyDown = false;
        poundKeyDown = false;
        anyKeyDown = false;
        key0Down = false;
        key1Down = false;
        key3Down = false;
        key7Down = false;
        key9Down = false;
    }

    private void loadProgress() {
        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore("wwtw", true);
            // Record 1 must follow saveProgress's layout: a boolean, three ints, then a count
            // followed by that many booleans, twice. The second int read replaces the first in
            // gold, matching the write order.
            if (rs.getNumRecords() > 0) {
                ByteArrayInputStream bais = new ByteArrayInputStream(rs
                        .getRecord(1));
                DataInputStream dis = new DataInputStream(bais);

                this.tutorialMode = dis.readBoolean();

                this.gold = dis.readInt();

                savedStage = dis.readInt();

                this.gold = dis.readInt();

                int count = dis.readInt();

                // The stored count sets how many entries are read. A count larger than the array
                // throws inside the try; the catch prints a message, and fields read before that
                // keep their new values.
                for (int i = 0; i < count; i++) {
                    chapterUnlocked[i] = dis.readBoolean();
                }

                count = dis.readInt();

                for (int i = 0; i < count; i++) {
                    weaponOwned[i] = dis.readBoolean();
                }

                dis.close();
                bais.close();
            }
            rs.closeRecordStore();
            // The purchase count comes back from "sms" in the layout saveStats writes.
            rs = RecordStore.openRecordStore("sms", true);
            if (rs.getNumRecords() > 0) {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                for (int i = 0; i < countTable.length; i++) {
                    countTable[i] = dis.readInt();
                }
                this.quantity = dis.readInt();
                this.price = dis.readInt();
                dis.close();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Can't load Role RMS");
        }
    }

    private void saveProgress() {
        RecordStore rs = null;
        ByteArrayOutputStream baos;
        byte[] data;

        try {
            // The second argument creates the store if it does not exist yet.
            rs = RecordStore.openRecordStore("wwtw", true);

            baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeBoolean(tutorialMode);

            dos.writeInt(this.gold);

            dos.writeInt(savedStage);

            dos.writeInt(this.gold);

            dos.writeInt(chapterUnlocked.length);
            for (int i = 0; i < chapterUnlocked.length; i++) {
                dos.writeBoolean(chapterUnlocked[i]);
            }

            dos.writeInt(weaponOwned.length);
            for (int i = 0; i < weaponOwned.length; i++) {
                dos.writeBoolean(weaponOwned[i]);
            }

            data = baos.toByteArray();
            // An existing record 1 is overwritten; in an empty store addRecord creates the first
            // record, which RMS numbers 1, so loadProgress finds it. Exceptions are ignored.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }

            dos.close();
            baos.close();

            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // 111 表示停止播放; 400 为 STARTED, 300 为 PREFETCHED
    private void playSound(int clip) {
        String song = null;
        // While soundOn is false, any current player is stopped and released and the method
        // returns, whatever clip was asked for.
        if (!soundOn) {
            try {
                if (soundPlayer == null) {
                    return;
                }

                if (soundPlayer.getState() == Player.STARTED) {
                    soundPlayer.stop();
                    soundPlayer.close();
                }
                if (soundPlayer.getState() == Player.PREFETCHED) {
                    soundPlayer.deallocate();
                }
                lastClip = -1;
            } catch (Exception e) {
                System.out.println("@@eee2@@");
            }
            return;
        }
        try {
            // 111 stops the current clip without starting another.
            if (clip == 111 && soundPlayer != null) {
                if (soundPlayer.getState() == Player.STARTED) {
                    soundPlayer.stop();
                    soundPlayer.close();
                }
                if (soundPlayer.getState() == Player.PREFETCHED) {
                    soundPlayer.deallocate();
                }
                lastClip = -1;
                return;
            }
        } catch (Exception e) {
            System.out.println("@@eee333@@");
            e.printStackTrace();
        }
        // A repeated request for clip 0 while it is the last one started is ignored, so the menu
        // music does not restart; other clips restart on each call.
        if ((lastClip == clip) && lastClip == 0) {
            return;
        }
        if (!soundOn) {
            return;
        }
        try {
            // The previous Player is stopped or deallocated and closed before a new one replaces
            // the single static reference.
            if (soundPlayer != null && lastClip != -1) {
                if (soundPlayer.getState() == Player.STARTED) {
                    soundPlayer.stop();
                    soundPlayer.close();
                }
                if (soundPlayer.getState() == Player.PREFETCHED) {
                    soundPlayer.deallocate();
                    soundPlayer.close();
                }
            }
            // Clip 0 is MIDI and loops forever (loop count -1); clips 1 and 2 are WAV files played
            // once. Any other index creates no new Player.
            switch (clip) {
                case 0: {
                    song = "/menu.mid";
                    soundPlayer = Manager.createPlayer(getClass()
                            .getResourceAsStream(song), "audio/midi");
                }
                break;

                case 1: {
                    song = "/breath.wav";
                    soundPlayer = Manager.createPlayer(getClass()
                            .getResourceAsStream(song), "audio/x-wav");
                }
                break;

                case 2: {
                    song = "/shoot.wav";
                    soundPlayer = Manager.createPlayer(getClass()
                            .getResourceAsStream(song), "audio/x-wav");
                }
                break;
            }

            if (soundPlayer != null) {
                soundPlayer.realize();
                soundPlayer.prefetch();
                if (clip == 2 || clip == 1) {
                    soundPlayer.setLoopCount(1);
                } else {
                    soundPlayer.setLoopCount(-1);
                }
                soundPlayer.start();
            }
            lastClip = clip;
        } catch (Exception e) {
            System.out.println("@@eeee@@");
            e.printStackTrace();
            // On failure lastClip is reset to -1, so the next request is never skipped as a
            // repeat.
            lastClip = -1;
        }
    }

    private void saveStats() {
        RecordStore rs = null;
        ByteArrayOutputStream baos;
        byte[] data;

        try {
            // Record 1 holds twelve ints from countTable followed by quantity and price, 56 bytes
            // in all. It is overwritten if present and added otherwise, and failures are ignored.
            rs = RecordStore.openRecordStore("sms", true);

            baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            for (int i = 0; i < countTable.length; i++) {
                dos.writeInt(countTable[i]);
            }
            dos.writeInt(this.quantity);
            dos.writeInt(this.price);

            data = baos.toByteArray();
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }

            dos.close();
            baos.close();

            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

}
