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

/**
 * Main game canvas and loop.
 */
public final class GameCanvas extends Canvas implements Runnable {
	private int phase = 0;
	private int alphaLimit = 128;
	private int dialogHeight = 128;
	private static boolean loading = false;
	private String[] helpLines = null;
	private String[] aboutLines = null;
	private String[] hintTexts = null;
	private int stage2 = 0;
	private int scrollOffset = 0;
	private int camY = 0;
	private int cursorRow = 0;
	/**
	 * Ten slots each: the first four start at 10 and the remaining six at 0, and the two arrays
	 * begin with identical contents.
	 */
	private int[] frameCache = { 10, 10, 10, 10, 0, 0, 0, 0, 0, 0 };
	private int[] frameDelays = { 10, 10, 10, 10, 0, 0, 0, 0, 0, 0 };
	private int currentLevel2 = 0;
	private boolean loaded = false;
	public static boolean musicOn = false;
	private int menuIndex = 0;
	private String[] infoLines = null;
	public static int stage = 0;
	private static int globalStep = 0;
	private int menuCursor2 = 0;
	private boolean bossActive = false;
	private int loadProgress = 0;
	private int currentLine;
	private String[] dialogLines = null;
	private byte[] levelData = null;
	private byte[] mapData = null;
	private int mapWidth = 0;
	private int mapHeight = 0;
	private int cameraX = 0;
	private int cameraY = 0;
	private int coins = 0;
	private byte[][] levelData2;
	private byte[][] collisionRows;
	private static Image[] buttonImages = null;
	private Image[] frameImages = null;
	private Image logoImage = null;
	private Image[] menuImages = null;
	private Image cursorImage = null;
	private Image buttonImage = null;
	private Image bottomImage = null;
	private Image cancelImage = null;
	private Image aimImage = null;
	private Image[] hudImages = null;
	private Image[] backgroundImages = null;
	private Image backgroundImage = null;
	private Image bottomBadge = null;
	private Image hudImage = null;
	private Image dzHeadImage = null;
	private Image jgHeadImage = null;
	private Image qrzHeadImage = null;
	private Image bossImage = null;
	private Image pauseImage = null;
	private Image timeNumImage = null;
	private Image[] numberImages = null;
	private Image[] uiImages = null;
	static Image dialogBgImage = null;
	private static Image backgroundImage2 = null;
	private int animTick = 0;
	private static Font font;
	public static Font largeFont;
	/**
	 * -1 matches no state, so it marks that no state has been entered yet. The constructor calls
	 * enterState(0) before the loop thread exists.
	 */
	private int state = -1;
	/**
	 * Static, so the value is shared by every canvas instance and outlives any one of them.
	 */
	private static int currentLevel = -1;
	public static int frameCounter = 0;
	private static int globalTick = 0;
	private static int cooldown = 50;
	private iApp app = null;
	private Thread gameThread = null;
	private static boolean fireKeyDown = false;
	private static boolean backKeyDown = false;
	private static boolean actionHeld = false;
	private static boolean upPressed = false;
	private static boolean bossDefeated = false;
	private static boolean downPressed = false;
	private static boolean item3Requested = false;
	private static boolean fullScreenReady = false;
	private static boolean introPlayed = false;
	private static boolean exitPrompted = false;
	private static boolean ammoWarned = false;
	private static boolean fireRequested = false;
	private static boolean actionRequested = false;
	private static boolean hintVisible = false;
	private static boolean downRequested = false;
	private int spriteCount;
	private static int effectCount;
	private boolean dialogOpen = false;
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
	private int cursorAnim = 0;
	private boolean bossActive2 = false;
	private int aggression = 0;
	private int hitCount = 0;
	private int ammo = 0;
	private int animCounter = 0;
	private int bonusPoints = 0;
	private int backgroundColor = 0;
	private int cursorTimer = 0;
	private int cursorStep = 0;
	private boolean inTransition = false;
	private String[] hintLines = null;
	private String playerName = null;
	private int menuCursor = 0;
	private int circleSize = 0;
	private int shakeY = 0;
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
	private boolean[] lockedItems = { true, false, false, false };
	private int chapterState = 0;
	private boolean[] achievedFlags = { true, false, false };
	private boolean[] collected = { true, false, false };
	private int[] damageTable = { 2, 3, 5 };
	private int[] swayAmounts = { 1, 1, 1 };
	/**
	 * itemCosts has a first entry of 0, so index 0 costs nothing, while indexes 1 and 2 cost 8000
	 * and 15000. Its length of three matches damageTable and swayAmounts.
	 */
	private int[] itemCosts = { 0, 8000, 15000 };
	private int energy = 0;
	private int gold = 0;
	private boolean hasBomb = false;
	private int[] highlightIndexes = null;
	private Image backBuffer = null;
	private int blinkTimer = 0;
	private boolean blinking = false;
	private int difficulty = 0;
	private int blinkTimer2 = 0;
	private int circleX = 0;
	private int circleY = 0;
	private int attackTimer = 0;
	private boolean alertActive = false;
	private int alertTimer = 0;
	private int bossTrigger = 5;
	private boolean paused = false;
	private static boolean healing = false;
	private boolean bossFlag = false;
	private int mapId = 0;
	private int chainCount = 0;
	private int savedX = 0;
	private int savedY = 0;
	private boolean blockFlag = false;
	private int blockTicks = 0;
	private boolean autoAdvance = false;
	private boolean bonusShown = false;
	private boolean tutorialMode = false;
	static int level = 0;
	private boolean flagB = false;
	private int killCount = 0;
	private boolean bossIntro = false;
	private boolean bossDefeated2 = false;
	private boolean flagD = false;
	private int[] laneWidths = { 120, 300, 180, 120 };
	private boolean alarmOn = false;
	private int alarmTicks = 0;
	private int hintStage = 0;
	private int hintStageB = 0;
	private int pickupCount = 0;
	private int enemyKills = 0;
	private boolean bgmPaused = false;
	private int bonusA = 0;
	private int bonusB = 0;
	private int bonusC = 0;
	private int airTime = 0;
	private boolean cheatEnabled = false;
	private int aimOffsetX = 0;
	private int aimOffsetY = 0;
	private boolean swayRight = false;
	private boolean ceilingHit = false;
	private int checkpointIndex = 0;
	private int spawnX = 0;
	private int guideX = 0;
	private int deathX = 0;
	private int deathY = 0;
	private int itemY = 0;
	private boolean playerLeftHalf = false;
	private int countdown = 0;
	private int battleIndex = 0;
	static boolean bgmPlaying = false;
	private boolean killBonusGiven = false;
	private Image mapImage = null;
	private boolean[] defeatedFlags = null;
	private int cursorFrame = 0;
	/**
	 * hitboxWidths and hitboxHeights pair by index over nine entries. The width steps up per group
	 * of three (42, 84, 127) and the height cycles 38, 69, 100 within each group. For example,
	 * index 5 gives 84 by 100.
	 */
	private int[] hitboxWidths = { 42, 42, 42, 84, 84, 84, 127, 127, 127 };
	private int[] hitboxHeights = { 38, 69, 100, 38, 69, 100, 38, 69, 100 };
	private boolean[] enemyAlive = null;
	private boolean[] enemyHasItem = null;
	private int ammo2 = 0;
	private boolean firstPlay = false;
	private Image[] debrisImages = null;
	private int bossPattern = 0;
	private int bossPhase = 0;
	private int debrisX = 0;
	private int deathCount = 0;
	/**
	 * Eleven text lines fit on each page of the scrolling help and about screens.
	 */
	private int linesPerPage = 11;
	private boolean hasMoreHelp = false;
	private boolean creditsHasMore = false;
	private int aboutPage = 0;
	private int bestTime = 0;
	private int battleMode = 0;
	private int layoutMode = 0;
	private int difficulty2 = 0;
	private boolean modeInitialized = false;
	private int tutorialStep;
	private int scriptIndex = -1;
	private boolean hudShown;
	private int hudX = 0;
	private int hudY = 0;
	private Image sealImage = null;
	private String[] scriptCommands;
	private int[] mapItemIds;
	private boolean adShown = false;
	private Image buyImage = null;
	private Image cancelImage2 = null;
	private int buyCount = 0;
	private boolean soundEnabled = true;
	private int pageNo;
	private int payStep;
	private static Player bgmPlayer;
	private static int lastSong = -1;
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
		// Local tables that are built but never read
		int[] stepTable = { 0, 1, 2, 3, 4, 6 };
		int[] rowOffsets = { 2, 42, 82 };
		// Requested first so the canvas works with the full-screen size from the start.
		setFullScreenMode(true);
		this.app = app;
		// Both fonts are the same plain small system font. largeFont is public static so other
		// classes can read it directly.
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		// Unpacker returns an Image for a resource path. Only the yes and no images are kept in
		// fields here.
		bottomImage =
			GraphicsUtil.Unpacker("/ui/yes.png");
		cancelImage =
			GraphicsUtil.Unpacker("/ui/no.png");
		GraphicsUtil.Unpacker("/ui/sys.png");
		GraphicsUtil.Unpacker("/ui/menu.png");
		// Resets the boss flag and sets difficulty to 1 before the first state is entered.
		bossActive = false;
		difficulty = 1;
		// This runs before the thread starts, so the loop's first tick already finds state 0 in
		// place.
		enterState(0);
		// The thread is started last because run executes concurrently with this constructor.
		// Starting it earlier could let the loop read fonts, images or state before they are
		// assigned.
		gameThread = new Thread(this);
		gameThread.start();
	}

}
