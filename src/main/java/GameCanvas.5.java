/*
 * Drives the screens of a MIDP canvas game. enterState switches the main screen state in state,
 * runs that screen's setup and loads or releases its images, while setNextState changes the
 * secondary sub-state in currentLevel, whose value 10 means a dialog is open. loadSection and
 * loadAlternateSection turn a text-table entry into wrapped dialogLines plus highlightIndexes, and
 * advanceText then pages those lines two at a time and closes the dialog after the last pair.
 * loadLevel clears the previous level's sprites, loads the map and HUD images for stage and mapId,
 * spawns sprites, adds the player last, centres the camera and ends by entering state 25.
 * releaseImages drops image references between screens, and drawPanel draws a frame tiled from
 * frameImages.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private int alphaLimit = 128;
    private static boolean loading = false;
    private String[] helpLines = null;
    private String[] aboutLines = null;
    private String[] hintTexts = null;
    /**
     * Sub-phase within a stage: loadLevel spawns different sprites for stage2 0 than for 1 to 3,
     * and setNextState(35) uses it with stage to index missionTexts.
     */
    private int stage2 = 0;
    private int scrollOffset = 0;
    private int camY = 0;
    private int cursorRow = 0;
    private int[] frameCache;
    private int[] frameDelays;
    private int currentLevel2;
    private String[] infoLines;
    /**
     * Static stage number (0, 1 or 2 in loadLevel) that picks the map file prefix, the spawn table
     * and the first index into missionTexts.
     */
    public static int stage = 0;
    private int score;
    private int loadProgress;
    /**
     * Index of the first of the two dialog lines shown; loadSection resets it to 0 and advanceText
     * moves it forward by 2.
     */
    private int currentLine;
    /**
     * Current dialog wrapped at width 200; every loadSection or loadAlternateSection call replaces
     * it.
     */
    private String[] dialogLines;
    private static Image[] buttonImages = null;
    private Image[] frameImages;
    private Image logoImage;
    private Image[] menuImages;
    private Image aimImage;
    private Image[] hudImages;
    private Image[] backgroundImages;
    private Image backgroundImage;
    private Image bottomBadge;
    private Image hudImage;
    private Image dzHeadImage;
    private Image jgHeadImage;
    private Image qrzHeadImage;
    private Image bossImage;
    private Image pauseImage;
    private Image timeNumImage;
    private Image[] numberImages;
    private Image[] uiImages;
    static Image dialogBgImage = null;
    private static Image backgroundImage2 = null;
    private int animTick;
    /**
     * Main screen state, written only by enterState here; 25 is the state loadLevel ends in, and
     * loadSection and advanceText branch on whether it is 25.
     */
    private int state;
    /**
     * Static sub-state written by setNextState, loadSection and advanceText; it is 10 while a
     * dialog is open, and loadSection will not open another dialog until it changes.
     */
    private static int currentLevel = -1;
    /**
     * Reset to 0 by both enterState and setNextState, so per-frame counting restarts on every
     * screen or sub-state change.
     */
    public static int frameCounter = 0;
    private static boolean fireKeyDown = false;
    /**
     * advanceText steps or closes the dialog when either this flag or fireKeyDown is true.
     */
    private static boolean actionHeld = false;
    private int spriteCount;
    private static int effectCount;
    private boolean dialogOpen;
    private boolean flashOn;
    private int flashTimer;
    private Sprite player;
    /**
     * Filled from index 0 up to spriteCount; loadLevel appends the player after every other
     * spawned sprite, so after a load the player is the last live entry.
     */
    private Sprite[] sprites;
    /**
     * Definitions kept in fixed slots (5, 6, 11 to 13, 16 to 20, 22 and 25 in loadLevel); slots
     * not loaded for the current stage and map stay null.
     */
    private Enemy[] spriteDefs;
    private Effect[] effects;
    private int cursorAnim;
    private boolean bossActive2;
    private int animCounter;
    private int backgroundColor;
    private boolean inTransition;
    private String[] hintLines;
    private String playerName;
    private int menuCursor;
    private int circleSize;
    private int shakeY;
    private boolean attacking;
    /**
     * Parallel to enemyYs, enemyAlive and enemyHasItem: stage 1 map 1 reads indices 0 to 5 and map
     * 2 reads 6 to 8.
     */
    private int[] enemyXs;
    private int[] enemyYs;
    private int chapterCursor;
    private int weaponIndex;
    private int energy;
    /**
     * Positions in the unwrapped dialog text whose character occurs in the keyword string; null
     * when the keyword entry is the "X" marker.
     */
    private int[] highlightIndexes;
    private Image backBuffer;
    private int blinkTimer;
    private boolean blinking;
    private int blinkTimer2;
    private int attackTimer;
    private boolean alertActive;
    private int alertTimer;
    private int mapId;
    /**
     * Chooses which fixed camera position loadLevel uses on the current map.
     */
    private int chainCount;
    private boolean blockFlag;
    static int levelCount = 0;
    private boolean bgmPaused;
    private Image mapImage;
    /**
     * In loadLevel a set entry causes the matching sprite to be spawned.
     */
    private boolean[] defeatedFlags;
    private boolean[] enemyAlive;
    private boolean[] enemyHasItem;
    private Image[] debrisImages;
    /**
     * Divisor for page counting in enterState states 3, 4 and 50; it must be nonzero before those
     * states are entered, or the division throws ArithmeticException.
     */
    private int linesPerPage;
    private boolean hasMoreHelp;
    private boolean creditsHasMore;
    private int aboutPage;
    private int bestTime;
    private int layoutMode;
    private int difficulty2;
    private int hudX;
    private int hudY;
    private String[] listCText;
    private int dialogState;
    private String confirmText;
    /**
     * Entry 0 is written into the state 50 message and compared with limits[0] to choose
     * dialogState.
     */
    private static int[] countTable = new int[12];
    // every entry takes the value of defaultLimit at class initialization
    private static final int[] limits = { GameCanvas.defaultLimit, GameCanvas.defaultLimit, GameCanvas.defaultLimit,
            GameCanvas.defaultLimit, GameCanvas.defaultLimit, GameCanvas.defaultLimit, GameCanvas.defaultLimit,
            GameCanvas.defaultLimit, GameCanvas.defaultLimit, GameCanvas.defaultLimit, GameCanvas.defaultLimit,
            GameCanvas.defaultLimit };

    /**
     * Opens a dialog from TextResources.dialogTexts[action][index]: it wraps the text, records
     * highlight positions, rewinds to the first line and sets currentLevel to 10, raising
     * inTransition as well only when the main state is 25. Any exception, such as an out-of-range
     * action or index, is printed and swallowed, which can leave loading true and currentLevel
     * unchanged.
     */
    private void loadSection(int action, int index) {
        try {
            Vector vector = new Vector();
            // Cleared before the guard below, so a call made while a dialog is already open drops
            // the highlights but keeps the current dialogLines.
            highlightIndexes = null;
            if (currentLevel == 10) {
                return;
            }
            // loading stays true until setNextState(11) or (30), enterState(50) or the end of
            // loadLevel clears it.
            loading = true;
            this.animTick = action;
            dialogLines = SoftUtil.wrapText(TextResources.dialogTexts[this.animTick][index], 200);
            // An entry that is the "X" marker skips highlighting and leaves highlightIndexes null.
            if (TextResources.dialogKeywords[this.animTick][index] != "X") {
                // collect the positions of characters that appear in the keyword string
                for (int pos = 0; pos < TextResources.dialogTexts[this.animTick][index].length(); pos++) {
                    // Each match adds its position, so a keyword string that repeats a character
                    // adds a position twice: text "ABA" with keywords "A" gives 0 and 2, with "AA"
                    // gives 0, 0, 2, 2.
                    for (int j = 0; j < TextResources.dialogKeywords[this.animTick][index].length(); j++) {
                        if (TextResources.dialogTexts[this.animTick][index].charAt(pos) == TextResources.dialogKeywords[this.animTick][index].charAt(j)) {
                            vector.addElement(Integer.toString(pos));
                        }
                    }
                }
                // The Vector holds positions as decimal strings; they are copied in order into an
                // int array sized to the match count, which is empty when nothing matched.
                highlightIndexes = new int[vector.size()];
                for (int idx = 0; idx < vector.size(); idx++) {
                    highlightIndexes[idx] = Integer.parseInt((String) vector.elementAt(idx));
                }
            }
            currentLine = 0;
            // Both branches set currentLevel to 10; only the state 25 branch also raises
            // inTransition.
            if (state != 25) {
                currentLevel = 10;
                return;
            }
            inTransition = true;
            currentLevel = 10;
            return;
        } catch (Exception ex) {
            Exception error = ex;
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Same text-to-dialog conversion as loadSection but from the altDialogTexts and
     * altDialogKeywords tables, with no open-dialog guard, no change to loading, currentLevel or
     * inTransition, and no exception handling, so a bad index reaches the caller.
     */
    private void loadAlternateSection(int action, int index) {
        Vector vector = new Vector();
        highlightIndexes = null;
        // Cleared first, so if wrapText throws, dialogLines stays null rather than holding the
        // previous dialog.
        dialogLines = null;
        this.animTick = action;
        dialogLines = SoftUtil.wrapText(TextResources.altDialogTexts[this.animTick][index], 200);
        if (TextResources.altDialogKeywords[this.animTick][index] != "X") {
            for (int pos = 0; pos < TextResources.altDialogTexts[this.animTick][index].length(); pos++) {
                for (int j = 0; j < TextResources.altDialogKeywords[this.animTick][index].length(); j++) {
                    if (TextResources.altDialogTexts[this.animTick][index].charAt(pos) == TextResources.altDialogKeywords[this.animTick][index].charAt(j)) {
                        vector.addElement(Integer.toString(pos));
                    }
                }
            }
            highlightIndexes = new int[vector.size()];
            for (int idx = 0; idx < vector.size(); idx++) {
                highlightIndexes[idx] = Integer.parseInt((String) vector.elementAt(idx));
            }
        }
        currentLine = 0;
    }

    /**
     * Runs the setup for the target sub-state and then stores it in currentLevel; targets without
     * a case only get the frameCounter reset and the assignment.
     */
    private void setNextState(int next) {
        frameCounter = 0;
        switch (next) {
            case 11:
                loading = false;
                break;
            case 15:
                // Sub-state 15 rewinds the scroll and fills infoLines with the fixed help text
                // wrapped at width 220.
                scrollOffset = 0;
                infoLines = null;
                infoLines = SoftUtil.wrapText("按左软键可以打开菜单\n按5键进行射击\n按1键进入开镜狙击模式\n按*键更换弹夹\n按3键玩家角色进入回避状态，玩家角色将不被攻击，并将降低敌人发现玩家的几率\n数字键2、8、4、6或者导向键上、下、左、右分别为向上、下、左、右移动瞄准星\n", 220);
                break;
            case 18:
                infoLines = null;
                scrollOffset = 0;
                break;
            case 21:
                currentLevel2 = 20;
                break;
            case 24:
                animCounter = 0;
                break;
            case 30:
                // Sub-state 30 restarts the blink cycle with blinkTimer at 32 and blinking off,
                // drops the hint lines and clears loading.
                blinkTimer2 = 0;
                hintLines = null;
                blinkTimer = 32;
                blinking = false;
                loading = false;
                break;
            case 35:
                scrollOffset = 0;
                infoLines = null;
                // With difficulty2 equal to 2 the text is always missionTexts[1][4]; otherwise
                // stage and stage2 pick the entry, so both must be in range for missionTexts.
                if (difficulty2 != 2) {
                    infoLines = SoftUtil.wrapText(TextResources.missionTexts[stage][stage2], 220);
                    break;
                }
                infoLines = SoftUtil.wrapText(TextResources.missionTexts[1][4], 220);
                break;
            default:
                break;
        }
        currentLevel = next;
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
                logoImage = SoftUtil.loadImage("/l0.png");
                return;
            case 1:
                // States 1, 7 and 26 discard the player, reset the sprite and effect counts and
                // release images, so the next loadLevel fills sprites from index 0.
                hudX = 0;
                hudY = 0;
                loadProgress = 0;
                player = null;
                spriteCount = 0;
                effectCount = 0;
                releaseImages();
                clearImageCache();
                return;
            case 2:
                initMenu();
                helpLines = null;
                aboutLines = null;
                layoutMode = 0;
                score = 0;
                return;
            case 3:
                hasMoreHelp = false;
                helpLines = SoftUtil.wrapText("按左软键可以打开菜单\n按5键进行射击\n按1键进入开镜狙击模式\n按*键更换弹夹\n按3键玩家角色进入回避状态，玩家角色将不被攻击，并将降低敌人发现玩家的几率\n数字键2、8、4、6或者导向键上、下、左、右分别为向上、下、左、右移动瞄准星\n", 220);
                // More than one page exists when (lines - 1) / linesPerPage is positive: with
                // linesPerPage 5, seven lines give 6 / 5 = 1 and set hasMoreHelp, while five lines
                // give 4 / 5 = 0, a single page.
                if ((helpLines.length - 1) / linesPerPage > 0) {
                    hasMoreHelp = true;
                    bestTime = 0;
                } else {
                    hasMoreHelp = false;
                    bestTime = 0;
                }
                menuImages = null;
                return;
            case 4:
                creditsHasMore = false;
                aboutLines = SoftUtil.wrapText("产品名称:（正版）3D-死亡狙击\n发行公司：示例游戏有限公司\n客服电话：000-00000000\n客服邮箱：service@support.example", 220);
                if ((aboutLines.length - 1) / linesPerPage > 0) {
                    creditsHasMore = true;
                    aboutPage = 0;
                } else {
                    creditsHasMore = false;
                    aboutPage = 0;
                }
                menuImages = null;
                return;
            case 5:
                releaseImages();
                clearImageCache();
                return;
            case 6:
                // State 6 resets the selection and energy and wraps tipTexts[0] at width 80;
                // cursorAnim starts at -110.
                weaponIndex = 0;
                chapterCursor = 0;
                energy = 0;
                hintTexts = null;
                hintTexts = SoftUtil.wrapText(TextResources.tipTexts[0], 80);
                cursorAnim = -110;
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
                // State 8 raises bossActive2 and at once moves the sub-state to 11, which also
                // clears loading.
                bossActive2 = true;
                setNextState(11);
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
                inTransition = false;
                return;
            case 26:
                circleSize = 0;
                shakeY = 0;
                loadProgress = 0;
                spriteCount = 0;
                effectCount = 0;
                player = null;
                releaseImages();
                clearImageCache();
                return;
            case 31:
                menuCursor = 0;
                return;
            case 32:
                hintTexts = null;
                menuCursor = 0;
                return;
            case 36:
                hintTexts = null;
                menuCursor = 0;
                return;
            case 40:
                hintTexts = null;
                menuCursor = 0;
                return;
            case 41:
                hintTexts = null;
                menuCursor = 0;
                return;
            case 50:
                loading = false;
                playerName = null;
                // The message is confirmText, then countTable[0] + 1, a fixed suffix,
                // promptTexts[0], countTable[0] and fixed contact text; with countTable[0] at 3
                // the two numbers shown are 4 and 3.
                playerName = new StringBuffer(String.valueOf(confirmText)).append(countTable[0] + 1).append("条。").append(promptTexts[0]).append(countTable[0]).append("条。\n客服电话：000-00000000").toString();
                listCText = null;
                listCText = SoftUtil.wrapText(playerName, 210);
                // dialogState becomes 1 once countTable[0] has reached limits[0], and 0 while it
                // is below.
                if (countTable[0] >= limits[0]) {
                    dialogState = 1;
                } else {
                    dialogState = 0;
                }
                hasMoreHelp = false;
                bestTime = 0;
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
     * static dialogBgImage, backgroundImage2 and buttonImages and the backBuffer. frameImages and
     * logoImage are left alone, so drawPanel's tiles survive a release.
     */
    private void releaseImages() {
        dialogBgImage = null;
        backgroundImage2 = null;
        numberImages = null;
        menuImages = null;
        buttonImages = null;
        aimImage = null;
        hudImages = null;
        pauseImage = null;
        timeNumImage = null;
        backgroundImages = null;
        mapImage = null;
        uiImages = null;
        debrisImages = null;
        dzHeadImage = null;
        hudImage = null;
        qrzHeadImage = null;
        bossImage = null;
        jgHeadImage = null;
        backgroundImage = null;
        bottomBadge = null;
        backBuffer = null;
    }

    /**
     * Builds the level for the current stage, mapId, stage2 and chainCount, calling
     * startShakeAndRepaint between steps. It nulls the sprite, definition and effect slots but
     * does not reset spriteCount, so it expects enterState 1, 7 or 26 to have reset the count
     * first.
     */
    private void loadLevel() {
        bgmPaused = false;
        blockFlag = false;
        attackTimer = 0;
        attacking = false;
        dialogOpen = false;
        flashOn = false;
        flashTimer = 0;
        startShakeAndRepaint();
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }
        startShakeAndRepaint();
        for (int i = 0; i < spriteDefs.length; i++) {
            spriteDefs[i] = null;
        }
        startShakeAndRepaint();
        for (int i = 0; i < effects.length; i++) {
            effects[i] = null;
        }
        startShakeAndRepaint();
        aimImage = SoftUtil.loadImage("/ui/aim.png");
        pauseImage = SoftUtil.loadImage("/ui/time.png");
        timeNumImage = SoftUtil.loadImage("/ui/timeNum.png");
        uiImages = new Image[8];
        for (int i = 0; i < uiImages.length; i++) {
            uiImages[i] = SoftUtil.loadImage(new StringBuffer("/ui/ui").append(i).append(".png").toString());
        }
        startShakeAndRepaint();
        startShakeAndRepaint();
        // Opened before state 25 is entered, so loadSection sets currentLevel to 10 without
        // raising inTransition, and the level starts with the intro dialog open.
        loadSection(TextResources.introGroups[0], TextResources.introIndexes[0]);
        // Slots 11 to 13 are created for every stage; slot 12 is the definition the player sprite
        // is built from below.
        spriteDefs[11] = new Enemy("/spr/bh.sprite", "/spr/bh.png");
        spriteDefs[12] = new Enemy("/spr/lens.sprite", "/spr/lens.png");
        spriteDefs[13] = new Enemy("/spr/baotou.sprite", "/spr/baotou.png");
        // Stage 0 maps load from "/map/mdd<mapId>.png"; maps 8, 7 and 5 spawn a slot-5 sprite and
        // a marker only when defeatedFlags 5, 7 or 6 is set, and maps 3 and 4 place up to three or
        // two slot-6 sprites in fixed poses.
        if (stage == 0) {
            jgHeadImage = SoftUtil.loadImage("/ui/jgHead.png");
            buttonImages = new Image[3];
            for (int i = 0; i < buttonImages.length; i++) {
                buttonImages[i] = SoftUtil.loadImage(new StringBuffer("/ui/b").append(i).append(".png").toString());
            }
            mapImage = SoftUtil.loadImage(new StringBuffer("/map/mdd").append(mapId).append(".png").toString());
            if (mapId == 8 && defeatedFlags[5]) {
                spriteDefs[5] = new Enemy("/spr/e0.sprite", "/spr/e0.png");
                spawnAnimatedSprite(5, Sprite.guardPose, 160, 278);
                spawnMarker(12, 121, 218);
            }
            if (mapId == 7 && defeatedFlags[7]) {
                spriteDefs[5] = new Enemy("/spr/e0.sprite", "/spr/e0.png");
                spawnAnimatedSprite(5, Sprite.guardPose, 150, 295);
                spawnMarker(11, 113, 239);
            }
            if (mapId == 5 && defeatedFlags[6]) {
                spriteDefs[5] = new Enemy("/spr/e0.sprite", "/spr/e0.png");
                spawnAnimatedSprite(5, Sprite.guardPose, 267, 290);
                spawnMarker(13, 229, 198);
            }
            if (mapId == 3) {
                spriteDefs[6] = new Enemy("/spr/e1.sprite", "/spr/e1.png");
                if (defeatedFlags[0]) {
                    spawnAnimatedSprite(6, Sprite.kneelPose, 257, 183);
                }
                if (defeatedFlags[1]) {
                    spawnAnimatedSprite(6, Sprite.leanPose, 172, 253);
                }
                if (defeatedFlags[2]) {
                    spawnAnimatedSprite(6, Sprite.pronePose, 53, 247);
                }
                spawnMarker(10, 45, 133);
            }
            if (mapId == 4) {
                spriteDefs[6] = new Enemy("/spr/e1.sprite", "/spr/e1.png");
                if (defeatedFlags[3]) {
                    spawnAnimatedSprite(6, Sprite.kneelPose, 249, 198);
                }
                if (defeatedFlags[4]) {
                    spawnAnimatedSprite(6, Sprite.leanPose, 122, 257);
                }
            }
        }
        if (stage == 1) {
            mapImage = SoftUtil.loadImage(new StringBuffer("/map/ddt").append(mapId).append(".png").toString());
            spriteDefs[25] = new Enemy("/spr/rz.sprite", "/spr/rz.png");
            if (mapId == 1) {
                spriteDefs[5] = new Enemy("/spr/e0.sprite", "/spr/e0.png");
                if (stage2 == 0) {
                    if (defeatedFlags[0]) {
                        spawnAnimatedSprite(5, Sprite.standPose, enemyXs[0], enemyYs[0]);
                    }
                    if (defeatedFlags[1]) {
                        spawnAnimatedSprite(5, Sprite.sidePose, enemyXs[5], enemyYs[5]);
                    }
                }
                // For stage2 1 to 3, every index 0 to 5 with enemyAlive set spawns a guard at its
                // stored position, plus an item sprite offset by 3 and 2 when enemyHasItem is set
                // and difficulty2 is not 2; an enemy at (100, 50) gets its item at (103, 52).
                if (stage2 == 1 || stage2 == 2 || stage2 == 3) {
                    for (int i = 0; i < 6; i++) {
                        if (enemyAlive[i]) {
                            spawnAnimatedSprite(5, Sprite.guardPose, enemyXs[i], enemyYs[i]);
                            if (difficulty2 != 2 && enemyHasItem[i]) {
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
                if (stage2 == 0 && defeatedFlags[2]) {
                    spawnAnimatedSprite(5, Sprite.standPose, enemyXs[7], enemyYs[7]);
                }
                if (stage2 == 1 || stage2 == 2 || stage2 == 3) {
                    for (int i = 0; i < 3; i++) {
                        // Map 2 uses the same per-enemy arrays shifted by 6, so its three enemies
                        // are indices 6, 7 and 8.
                        if (enemyAlive[i + 6]) {
                            spawnAnimatedSprite(5, Sprite.guardPose, enemyXs[i + 6], enemyYs[i + 6]);
                            if (difficulty2 != 2 && enemyHasItem[i + 6]) {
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
            if (mapId == 3 && stage2 == 0) {
                spriteDefs[5] = new Enemy("/spr/e0.sprite", "/spr/e0.png");
                if (defeatedFlags[3]) {
                    spawnAnimatedSprite(5, Sprite.standPose, 74, 249);
                }
                if (defeatedFlags[4]) {
                    spawnAnimatedSprite(5, Sprite.standPose, 230, 260);
                }
            }
            if (mapId == 4 && stage2 == 0) {
                spriteDefs[5] = new Enemy("/spr/e0.sprite", "/spr/e0.png");
                if (defeatedFlags[5]) {
                    spawnAnimatedSprite(5, Sprite.standPose, 194, 244);
                }
            }
        }
        // Stage 2 always spawns the fixed prop sprites for the map (slots 16 to 20); stage2 0 adds
        // slot-6 sprites gated by defeatedFlags, and stage2 1 adds slot-22 sprites at fixed spots.
        if (stage == 2) {
            mapImage = SoftUtil.loadImage(new StringBuffer("/map/ddd").append(mapId).append(".png").toString());
            if (mapId == 1) {
                spriteDefs[19] = new Enemy("/other/zad3.sprite", "/other/zad3.png");
                spriteDefs[20] = new Enemy("/other/zad4.sprite", "/other/zad4.png");
                spawnAnimatedSprite(19, 0, 87, 134);
                spawnAnimatedSprite(20, 0, 176, 134);
                if (stage2 == 0) {
                    spriteDefs[6] = new Enemy("/spr/e1.sprite", "/spr/e1.png");
                    if (defeatedFlags[5]) {
                        spawnAnimatedSprite(6, Sprite.kneelPose, 150, 219);
                    }
                }
                if (stage2 == 1) {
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
                if (stage2 == 0) {
                    spriteDefs[6] = new Enemy("/spr/e1.sprite", "/spr/e1.png");
                    if (defeatedFlags[3]) {
                        spawnAnimatedSprite(6, Sprite.kneelPose, 175, 147);
                    }
                    if (defeatedFlags[4]) {
                        spawnAnimatedSprite(6, Sprite.kneelPose, 175, 280);
                    }
                    if (defeatedFlags[6]) {
                        spawnAnimatedSprite(6, Sprite.kneelPose, 125, 280);
                    }
                }
                if (stage2 == 1) {
                    spriteDefs[22] = new Enemy("/spr/tzb1.sprite", "/spr/tzb1.png");
                    spawnAnimatedSprite(22, 0, 180, 147);
                    spawnAnimatedSprite(22, 0, 180, 280);
                    spawnAnimatedSprite(22, 0, 120, 279);
                }
            }
        }
        startShakeAndRepaint();
        // Created after all other spawns and stored at sprites[spriteCount], so the player comes
        // after them in any loop over sprites.
        player = new Sprite(0, spriteDefs[12]);
        startShakeAndRepaint();
        sprites[spriteCount++] = player;
        startShakeAndRepaint();
        for (int i = 0; i < spriteCount; i++) {
            // Every sprite, the player included, gets its own value from SoftUtil.randomInt(0,
            // 30), so sprites do not all start with the same cachedImage.
            sprites[i].cachedImage = SoftUtil.randomInt(0, 30);
        }
        // Stage 0 maps 3, 4, 5 and 8 centre on (4, 10), (10, 10) or (16, 10) for chainCount 0 to
        // 2, and other stage 0 maps on (10, 10); a chainCount outside the listed values makes no
        // centerCamera call.
        if (stage == 0) {
            if (mapId == 3 || mapId == 4 || mapId == 5 || mapId == 8) {
                if (chainCount == 0) {
                    centerCamera(4, 10);
                }
                if (chainCount == 1) {
                    centerCamera(10, 10);
                }
                if (chainCount == 2) {
                    centerCamera(16, 10);
                }
            } else {
                centerCamera(10, 10);
            }
        }
        // Stage 1 map 1 has six positions for chainCount 0 to 5 in two columns, map 2 has five,
        // and maps 3 and 4 share the same four.
        if (stage == 1) {
            if (mapId == 1) {
                if (chainCount == 0) {
                    centerCamera(4, 2);
                }
                if (chainCount == 1) {
                    centerCamera(4, 10);
                }
                if (chainCount == 2) {
                    centerCamera(4, 17);
                }
                if (chainCount == 3) {
                    centerCamera(15, 2);
                }
                if (chainCount == 4) {
                    centerCamera(15, 10);
                }
                if (chainCount == 5) {
                    centerCamera(15, 17);
                }
            } else if (mapId == 2) {
                if (chainCount == 0) {
                    centerCamera(4, 2);
                }
                if (chainCount == 1) {
                    centerCamera(4, 10);
                }
                if (chainCount == 2) {
                    centerCamera(4, 17);
                }
                if (chainCount == 3) {
                    centerCamera(15, 7);
                }
                if (chainCount == 4) {
                    centerCamera(15, 14);
                }
            } else if (mapId == 3) {
                if (chainCount == 0) {
                    centerCamera(5, 5);
                }
                if (chainCount == 1) {
                    centerCamera(15, 5);
                }
                if (chainCount == 2) {
                    centerCamera(5, 12);
                }
                if (chainCount == 3) {
                    centerCamera(15, 12);
                }
            } else if (mapId == 4) {
                if (chainCount == 0) {
                    centerCamera(5, 5);
                }
                if (chainCount == 1) {
                    centerCamera(15, 5);
                }
                if (chainCount == 2) {
                    centerCamera(5, 12);
                }
                if (chainCount == 3) {
                    centerCamera(15, 12);
                }
            } else {
                centerCamera(10, 10);
            }
        }
        // In stage 2 only maps 1 and 2 centre the camera, and map 2 does so only for chainCount 0
        // or 1.
        if (stage == 2) {
            if (mapId == 2) {
                if (chainCount == 0) {
                    centerCamera(12, 4);
                }
                if (chainCount == 1) {
                    centerCamera(10, 15);
                }
            }
            if (mapId == 1) {
                centerCamera(9, 10);
            }
        }
        startShakeAndRepaint();
        // loading is cleared only after everything is loaded, then the level's main state is
        // entered.
        loading = false;
        enterState(25);
    }

    /**
     * Acts only when actionHeld or fireKeyDown is true and consumes the press through
     * clearKeyStates. Lines are shown in pairs, so a press moves currentLine by 2 until the pair
     * holding the last line is shown, and the next press closes. With 5 lines: 0 goes to 2, then
     * to 4, and at 4 the test 5 >= 4 holds, so the next press closes. With 4 lines: 0 goes to 2,
     * then close. A dialog of one line closes on the first press.
     */
    private void advanceText() {
        if (currentLine + 1 >= dialogLines.length - 1) {
            if (actionHeld || fireKeyDown) {
                clearKeyStates();
                currentLine = 0;
                levelCount++;
                // Closing increments levelCount; outside state 25 the sub-state becomes 11, while
                // in state 25 attacking and inTransition are cleared and the sub-state returns to
                // 0.
                if (state != 25) {
                    setNextState(11);
                    return;
                } else {
                    attacking = false;
                    inTransition = false;
                    currentLevel = 0;
                    return;
                }
            }
        } else if (actionHeld || fireKeyDown) {
            clearKeyStates();
            currentLine += 2;
        }
    }

    /**
     * Draws a framed panel from 16-pixel tiles in frameImages: index 0 is the corner, 1 the
     * horizontal edge and 2 the vertical edge, reused through SoftUtil.drawTransformed with codes
     * 1 to 3 for the other sides. For the border the width is held to 32 to 240 and the height to
     * 32 to 320; anchor 20 is Graphics.TOP | Graphics.LEFT.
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
            graphics.drawImage(frameImages[1], x + col * 16, y, 20);
            if (h == 16) {
                SoftUtil.drawTransformed(graphics, frameImages[1], (byte) 1, x + col * 16, y + 8);
            } else {
                SoftUtil.drawTransformed(graphics, frameImages[1], (byte) 1, x + col * 16, y + h - 16);
            }
        }
        // Same pattern down both sides: rows 1 to h / 16 - 2, with the right side drawn with code
        // 2 at x + w - 16.
        for (int row = 1; row < h / 16 - 1; row++) {
            graphics.drawImage(frameImages[2], x, y + (row << 4), 20);
            SoftUtil.drawTransformed(graphics, frameImages[2], (byte) 2, x + w - 16, y + (row << 4));
        }
        // Corners are drawn last, over the ends of the edge tiles: top-left plain, top-right with
        // code 2, then the two bottom corners with codes 1 and 3.
        graphics.drawImage(frameImages[0], x, y, 20);
        SoftUtil.drawTransformed(graphics, frameImages[0], (byte) 2, x + w - 16, y);
        if (h == 16) {
            SoftUtil.drawTransformed(graphics, frameImages[0], (byte) 1, x, y + 8);
            SoftUtil.drawTransformed(graphics, frameImages[0], (byte) 3, x + w - 16, y + 8);
            return;
        }
        SoftUtil.drawTransformed(graphics, frameImages[0], (byte) 1, x, y + h - 16);
        SoftUtil.drawTransformed(graphics, frameImages[0], (byte) 3, x + w - 16, y + h - 16);
    }
}
