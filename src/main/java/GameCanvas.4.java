/*
 * Runs the game as a fixed-rate state machine. run() loops forever, and each time at least
 * cooldown milliseconds have passed it does three steps in order. First it picks the two soft-key
 * images (topImage and buttonImage) from state and its sub-state. Then it runs the input and logic
 * for the current state. Last it requests a repaint and advances the frameCounter and globalTick
 * clocks. Keys arrive through static boolean flags, and each handler calls clearKeyStates() before
 * acting on a press. Screens pass control with enterState and setNextState, and share the static
 * stage, currentLevel and frameCounter.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

// Main loop of the canvas: every tick it picks the soft-key images for the current state,
// runs that state's input handling and logic (menus, dialogs, chapter shop, levels), and repaints.
// Declared elsewhere in this class and used here:
//   enterState(int), setNextState(int), playSound(int), loadMenuScreen(), handleMenuInput(),
//   loadImages(), initLevel(), advanceText(), updateGame(), update(), loadLevel(),
//   repaintAndCount(), clearKeyStates(), saveProgress(), saveStats(), messageCount, promptTexts
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Screen width and height in pixels, both starting at 128. H limits how far the info text in
     * sub-state 18 scrolls.
     */
    private int W = 128;
    private int H = 128;
    /**
     * While this is true, the dialog in sub-state 10 takes no input. It is cleared when sub-state
     * 21 finishes its countdown and when the purchase dialog is left or fails.
     */
    private static boolean loading = false;
    private String[] aboutLines = null;
    private String[] helpLines = null;
    private String[] hintTexts = null;
    private int stage2 = 0;
    private int scrollOffset = 0;
    private int scrollY = 0;
    private int cursorRow = 0;
    private int[] camY;
    private int[] frameDelays;
    private int currentLevel2;
    private boolean loaded;
    public static boolean musicOn = false;
    private int menuIndex;
    private String[] infoLines;
    /**
     * Current chapter, 0 to 3. It is the first index into TextResources.stageTexts, endingTexts
     * and introTexts, and into camY and frameDelays. The ending screen raises it by one per
     * finished chapter, and chapter 3 leads to the final text instead.
     */
    public static int stage = 0;
    /**
     * Set equal to stage each time a chapter is finished, just before saveProgress() is called.
     */
    private static int elapsedTicks = 0;
    private int menuCursor2;
    private int loadProgress;
    private int currentLine;
    private String[] dialogLines;
    private Image logoImage;
    private Image topImage;
    private Image buttonImage;
    private Image bottomImage;
    private Image cancelImage;
    private Image hudImage;
    private Image dzHeadImage;
    private Image qrzHeadImage;
    private int state;
    /**
     * Sub-state inside state 8. It picks both the soft-key images and the in-game screen that
     * handles input. It starts at -1, which matches no case, so nothing runs for it.
     */
    private static int currentLevel = -1;
    /**
     * Tick counter shared by all screens. It rises by one per tick and wraps to 0 after 600, so it
     * takes values 0 to 600. Screens time events by comparing it with fixed values, and the shop
     * resets it to 0 to time its message.
     */
    public static int frameCounter = 0;
    /**
     * Second tick counter. It rises once per tick and wraps to 0 after 800.
     */
    private static int globalTick = 0;
    /**
     * Minimum milliseconds between ticks. At 50, a tick runs at most about 20 times a second, so
     * 20 ticks come to roughly one second.
     */
    private static int cooldown = 50;
    /**
     * Static key flags read by the handlers below. fireKeyDown and actionHeld confirm and
     * backKeyDown goes back. upPressed moves a cursor back and bossDefeated moves it forward.
     * downPressed and item3Requested step the weapon list, and ammoWarned skips text screens.
     */
    private static boolean fireKeyDown = false;
    private static boolean backKeyDown = false;
    private static boolean actionHeld = false;
    private static boolean upPressed = false;
    private static boolean bossDefeated = false;
    private static boolean downPressed = false;
    private static boolean item3Requested = false;
    private static boolean ammoWarned = false;
    private int cursorAnim;
    private boolean bossActive2;
    private int animCounter;
    private int backgroundColor;
    private boolean inTransition;
    private String[] hintLines;
    private int menuCursor;
    private boolean attacking;
    private int chapterCursor;
    private int weaponIndex;
    /**
     * One flag per chapter, indexed 0 to 3. A true entry lets the chapter be chosen and shows its
     * name. Finishing a chapter sets the next entry true.
     */
    private boolean[] lockedItems;
    private int chapterState;
    /**
     * Per-weapon flag, indexed 0 to 2, set when the weapon is bought. The buy prompt opens only
     * while it is false.
     */
    private boolean[] achievedFlags;
    /**
     * Per-weapon flag for the equipped weapon. Equipping clears all three entries and then sets
     * one.
     */
    private boolean[] collected;
    /**
     * Gold price of each weapon, compared with gold when buying.
     */
    private int[] itemCosts;
    private int selectedChapter;
    /**
     * The player's money. Level rewards add to it and buying a weapon subtracts from it.
     */
    private int gold;
    private boolean hasBomb;
    private int blinkTimer;
    private boolean blinking;
    private int blinkTimer2;
    private boolean paused;
    private boolean autoAdvance;
    private boolean bonusShown;
    private boolean tutorialMode;
    private boolean flagB;
    private boolean bossIntro;
    private boolean bossDefeated2;
    private boolean flagD;
    private int countdown;
    private int battleIndex;
    static boolean bgmPlaying = false;
    private int bossPattern;
    private int bossPhase;
    private int debrisX;
    private int deathCount;
    private int linesPerPage;
    private boolean creditsHasMore;
    private boolean hasMoreHelp;
    private int helpPage;
    private int aboutPage;
    private int battleMode;
    private int layoutMode;
    /**
     * Mode read when play starts or a level ends. 0 goes through state 40 and the paged result
     * text, 1 plays selectedChapter, and 2 always plays stage 1.
     */
    private int difficulty2;
    private String[] listCText;
    /**
     * State of the purchase dialog in state 50. 0 offers a purchase, 1 lets play start on the next
     * confirm, and 2 returns to the menu on the next confirm.
     */
    private int dialogState;
    private static int attemptCount = 0;
    private PurchaseHelper purchase;
    private String channelCode;
    private String serviceCode;
    private String confirmText;
    /**
     * Twelve counters, of which only index 0 is used here. It counts completed purchases against
     * limits[0] and is stored through saveStats().
     */
    private static int[] countTable = new int[12];
    /**
     * Twelve limits, each taken from messageCount. Index 0 is how many purchases countTable[0]
     * must reach before play may start from the weapon list.
     */
    private static final int[] limits = { ((GameCanvas) null).messageCount, ((GameCanvas) null).messageCount,
            ((GameCanvas) null).messageCount, ((GameCanvas) null).messageCount, ((GameCanvas) null).messageCount,
            ((GameCanvas) null).messageCount, ((GameCanvas) null).messageCount, ((GameCanvas) null).messageCount,
            ((GameCanvas) null).messageCount, ((GameCanvas) null).messageCount, ((GameCanvas) null).messageCount,
            ((GameCanvas) null).messageCount };

    /**
     * Runs forever on its own thread. Each pass yields first so other threads can run, then does a
     * tick only when cooldown milliseconds have passed. lastFrame is stamped at the start of the
     * tick, so the interval is measured from start to start, and a slow tick shortens the wait
     * before the next one. Any Exception thrown inside a tick is caught and dropped, and the loop
     * goes on. A handler that keeps failing therefore fails again on every tick instead of ending
     * the thread.
     */
    public final void run() {
        long lastFrame = 0L;
        while (true) {
            Thread.yield();
            try {
                if (System.currentTimeMillis() - lastFrame >= GameCanvas.cooldown) {
                    lastFrame = System.currentTimeMillis();
                    final GameCanvas game = this;
                    final GameCanvas self = this;
                    // Picks the soft-key images for this tick: topImage gets bottomImage or null,
                    // and buttonImage gets cancelImage or null. Where an inner test matches
                    // nothing, no assignment happens and the previous tick's images stay. For
                    // example, state 2 with layoutMode 2, or state 8 with currentLevel 30, leaves
                    // both unchanged. Outer states that are not listed clear both.
                    switch (self.state) {
                        case 2: {
                            // With layoutMode 0 only the top key image is shown. With layoutMode 1
                            // both are shown.
                            if (self.layoutMode == 0) {
                                self.topImage = self.bottomImage;
                                self.buttonImage = null;
                            }
                            if (self.layoutMode == 1) {
                                self.topImage = self.bottomImage;
                                self.buttonImage = self.cancelImage;
                                break;
                            }
                            break;
                        }
                        case 3: {
                            self.topImage = null;
                            self.buttonImage = self.cancelImage;
                            break;
                        }
                        case 4: {
                            self.topImage = null;
                            self.buttonImage = self.cancelImage;
                            break;
                        }
                        case 6: {
                            if (self.chapterState == 0) {
                                self.topImage = self.bottomImage;
                                self.buttonImage = self.cancelImage;
                                break;
                            }
                            if (self.chapterState == 1) {
                                // In the weapon list the top key image appears only when the
                                // selected weapon is already equipped. Otherwise only the cancel
                                // image shows.
                                if (!self.collected[self.weaponIndex]) {
                                    self.topImage = null;
                                } else {
                                    self.topImage = self.bottomImage;
                                }
                                self.buttonImage = self.cancelImage;
                                break;
                            }
                            if (self.chapterState == 3) {
                                self.topImage = self.bottomImage;
                                self.buttonImage = self.cancelImage;
                                break;
                            }
                            if (self.chapterState == 2) {
                                self.topImage = self.bottomImage;
                                self.buttonImage = self.cancelImage;
                                break;
                            }
                            if (self.chapterState == 4) {
                                self.topImage = null;
                                self.buttonImage = null;
                                break;
                            }
                            if (self.chapterState == 5) {
                                self.topImage = null;
                                self.buttonImage = null;
                                break;
                            }
                            break;
                        }
                        case 8: {
                            // Inside state 8 the images follow currentLevel. These values match
                            // the in-game sub-states handled in the second switch.
                            switch (currentLevel) {
                                case 11: {
                                    self.topImage = null;
                                    self.buttonImage = null;
                                    break;
                                }
                                case 12: {
                                    self.topImage = null;
                                    self.buttonImage = self.cancelImage;
                                    break;
                                }
                                case 15: {
                                    self.topImage = null;
                                    self.buttonImage = self.cancelImage;
                                    break;
                                }
                                case 16: {
                                    self.topImage = self.bottomImage;
                                    self.buttonImage = self.cancelImage;
                                    break;
                                }
                                case 18: {
                                    self.topImage = null;
                                    self.buttonImage = self.cancelImage;
                                    break;
                                }
                                case 19:
                                case 23:
                                case 24: {
                                    self.topImage = self.bottomImage;
                                    self.buttonImage = self.cancelImage;
                                    break;
                                }
                                case 21: {
                                    self.topImage = null;
                                    self.buttonImage = null;
                                    break;
                                }
                                case 35: {
                                    self.topImage = null;
                                    self.buttonImage = self.cancelImage;
                                    break;
                                }
                                case 42: {
                                    self.topImage = self.bottomImage;
                                    self.buttonImage = self.cancelImage;
                                    break;
                                }
                            }
                            break;
                        }
                        case 10: {
                            self.topImage = self.bottomImage;
                            self.buttonImage = self.cancelImage;
                            break;
                        }
                        case 25: {
                            self.topImage = null;
                            self.buttonImage = null;
                            break;
                        }
                        case 31:
                        case 32: {
                            self.topImage = null;
                            self.buttonImage = null;
                            break;
                        }
                        case 40:
                        case 41: {
                            self.topImage = null;
                            self.buttonImage = null;
                            break;
                        }
                        default: {
                            self.topImage = null;
                            self.buttonImage = null;
                            break;
                        }
                    }
                    // Runs input and logic for the current state. A handler may call enterState or
                    // setNextState, but the soft-key images for a new state are picked only at the
                    // start of the next tick.
                    switch (game.state) {
                        case 0: {
                            final GameCanvas game2 = game;
                            // Splash timing. At tick 20 the background is set to 0 and the logo is
                            // loaded. From tick 40 on, the game moves to the sound prompt in state
                            // 9. With a 50 ms cooldown these are about one and two seconds after
                            // frameCounter was 0.
                            if (GameCanvas.frameCounter == 20) {
                                game2.backgroundColor = 0;
                                game2.logoImage = GraphicsUtil.loadImage("/l1.png");
                            }
                            if (GameCanvas.frameCounter >= 40) {
                                game2.enterState(9);
                                break;
                            }
                            break;
                        }
                        case 1: {
                            game.loadMenuScreen();
                            break;
                        }
                        case 2: {
                            game.handleMenuInput();
                            break;
                        }
                        case 3: {
                            final GameCanvas game2 = game;
                            // Pages only while creditsHasMore is set. The last page index is
                            // (aboutLines.length - 1) / linesPerPage, and stepping past it wraps
                            // to page 0. For example, 25 lines at 10 per page gives pages 0, 1 and
                            // 2, and a fourth press shows page 0 again.
                            if (game.creditsHasMore && GameCanvas.fireKeyDown) {
                                clearKeyStates();
                                ++game2.aboutPage;
                                if (game2.aboutPage > (game2.aboutLines.length - 1) / game2.linesPerPage) {
                                    game2.aboutPage = 0;
                                }
                            }
                            // Back works on any page and resets menuCursor2 to 0 before the menu
                            // state is entered.
                            if (GameCanvas.backKeyDown) {
                                clearKeyStates();
                                game2.menuCursor2 = 0;
                                game2.enterState(1);
                                break;
                            }
                            break;
                        }
                        case 4: {
                            final GameCanvas game2 = game;
                            // Help pages follow the same rule with helpLines and helpPage: the
                            // last index is (helpLines.length - 1) / linesPerPage, then the page
                            // wraps to 0.
                            if (game.hasMoreHelp && GameCanvas.fireKeyDown) {
                                clearKeyStates();
                                ++game2.helpPage;
                                if (game2.helpPage > (game2.helpLines.length - 1) / game2.linesPerPage) {
                                    game2.helpPage = 0;
                                }
                            }
                            if (GameCanvas.backKeyDown) {
                                clearKeyStates();
                                game2.menuCursor2 = 0;
                                game2.enterState(1);
                                break;
                            }
                            break;
                        }
                        case 5: {
                            game.loadImages();
                            break;
                        }
                        case 6: {
                            final GameCanvas game2 = game;
                            // chapterState 0 is the chapter list. cursorAnim rises by 2 per tick
                            // and jumps back to -110 once it passes 100. Every cursor move also
                            // resets it to -110, so the animation restarts for each newly selected
                            // chapter. The hint is rewrapped every tick at width 80: the chapter
                            // name when its lockedItems entry is true, otherwise a fixed text.
                            if (game.chapterState == 0) {
                                game2.cursorAnim += 2;
                                if (game2.cursorAnim > 100) {
                                    game2.cursorAnim = -110;
                                }
                                game2.hintTexts = GraphicsUtil.wrapText(game2.lockedItems[game2.chapterCursor] ? TextResources.chapterNames[game2.chapterCursor] : "\u5173\u5361\u672a\u5f00\u542f", 80);
                                if (GameCanvas.upPressed) {
                                    clearKeyStates();
                                    game2.cursorAnim = -110;
                                    // The chapter cursor wraps within 0 to 3 in both directions:
                                    // back from 0 gives 3, and forward from 3 gives 0.
                                    --game2.chapterCursor;
                                    if (game2.chapterCursor < 0) {
                                        game2.chapterCursor = 3;
                                    }
                                }
                                if (GameCanvas.bossDefeated) {
                                    clearKeyStates();
                                    game2.cursorAnim = -110;
                                    ++game2.chapterCursor;
                                    if (game2.chapterCursor > 3) {
                                        game2.chapterCursor = 0;
                                    }
                                }
                                // Confirm acts only on a chapter whose lockedItems entry is true;
                                // otherwise the press is dropped. The chapterState checks below
                                // are separate ifs, so the weapon-list block also runs in this
                                // same tick. The key flags are cleared first for that reason.
                                if (GameCanvas.fireKeyDown || GameCanvas.actionHeld) {
                                    clearKeyStates();
                                    if (game2.lockedItems[game2.chapterCursor]) {
                                        game2.selectedChapter = game2.chapterCursor;
                                        game2.chapterState = 1;
                                        game2.cursorAnim = -110;
                                    }
                                }
                                if (GameCanvas.backKeyDown) {
                                    clearKeyStates();
                                    game2.enterState(1);
                                }
                            }
                            // chapterState 1 is the weapon list for selectedChapter. cursorAnim
                            // wraps once it passes 150, and the weapon text is wrapped at width
                            // 190.
                            if (game2.chapterState == 1) {
                                game2.cursorAnim += 2;
                                if (game2.cursorAnim > 150) {
                                    game2.cursorAnim = -110;
                                }
                                game2.hintTexts = GraphicsUtil.wrapText(TextResources.weaponNames[game2.weaponIndex], 190);
                                if (GameCanvas.fireKeyDown || GameCanvas.actionHeld) {
                                    clearKeyStates();
                                    // Confirm runs three checks. A weapon not yet bought opens the
                                    // buy prompt (chapterState 2). One that is bought but not
                                    // equipped opens the equip prompt (chapterState 3). An
                                    // equipped weapon starts play, but only once countTable[0] has
                                    // reached limits[0]. Below that limit the purchase dialog in
                                    // state 50 opens, with attemptCount reset to 0.
                                    if (game2.achievedFlags[game2.weaponIndex]) {
                                        if (game2.collected[game2.weaponIndex]) {
                                            if (countTable[0] < limits[0]) {
                                                GameCanvas.attemptCount = 0;
                                                game2.enterState(50);
                                            } else if (game2.difficulty2 == 0) {
                                                game2.enterState(40);
                                            } else if (game2.difficulty2 == 1) {
                                                game2.bossActive2 = false;
                                                game2.battleMode = 0;
                                                GameCanvas.stage = game2.selectedChapter;
                                                game2.scrollY = game2.camY[GameCanvas.stage];
                                                game2.cursorRow = game2.frameDelays[GameCanvas.stage];
                                                game2.enterState(7);
                                            } else if (game2.difficulty2 == 2) {
                                                game2.battleMode = 0;
                                                GameCanvas.stage = 1;
                                                game2.scrollY = game2.camY[GameCanvas.stage];
                                                game2.cursorRow = game2.frameDelays[GameCanvas.stage];
                                                game2.enterState(7);
                                            }
                                        } else {
                                            game2.chapterState = 3;
                                        }
                                    } else {
                                        game2.chapterState = 2;
                                    }
                                }
                                // Back from the weapon list returns to the chapter list, with
                                // selectedChapter reset to 0, only in mode 1. In other modes it
                                // opens the main menu.
                                if (GameCanvas.backKeyDown) {
                                    clearKeyStates();
                                    if (game2.difficulty2 == 1) {
                                        game2.chapterState = 0;
                                        game2.selectedChapter = 0;
                                        game2.cursorAnim = -110;
                                    } else {
                                        clearKeyStates();
                                        game2.enterState(1);
                                    }
                                }
                                // downPressed steps the weapon cursor back and item3Requested
                                // steps it forward. Both wrap within 0 to 2 and restart
                                // cursorAnim.
                                if (GameCanvas.downPressed) {
                                    clearKeyStates();
                                    game2.cursorAnim = -110;
                                    --game2.weaponIndex;
                                    if (game2.weaponIndex < 0) {
                                        game2.weaponIndex = 2;
                                    }
                                }
                                if (GameCanvas.item3Requested) {
                                    clearKeyStates();
                                    game2.cursorAnim = -110;
                                    ++game2.weaponIndex;
                                    if (game2.weaponIndex > 2) {
                                        game2.weaponIndex = 0;
                                    }
                                }
                            }
                            if (game2.chapterState == 2) {
                                if (GameCanvas.fireKeyDown) {
                                    clearKeyStates();
                                    // Buying needs strictly more gold than the price. With a cost
                                    // of 500, 600 gold buys the weapon and leaves 100, but exactly
                                    // 500 fails. On failure chapterState 4 shows a message, and
                                    // frameCounter is reset to 0 so it can time that message.
                                    if (game2.gold > game2.itemCosts[game2.weaponIndex]) {
                                        game2.gold -= game2.itemCosts[game2.weaponIndex];
                                        game2.chapterState = 1;
                                        game2.achievedFlags[game2.weaponIndex] = true;
                                    } else {
                                        game2.chapterState = 4;
                                        GameCanvas.frameCounter = 0;
                                    }
                                }
                                if (GameCanvas.backKeyDown) {
                                    clearKeyStates();
                                    game2.chapterState = 1;
                                }
                            }
                            if (game2.chapterState == 3) {
                                if (GameCanvas.fireKeyDown) {
                                    clearKeyStates();
                                    game2.chapterState = 1;
                                    game2.collected[0] = false;
                                    game2.collected[1] = false;
                                    game2.collected[2] = false;
                                    // Equipping clears all three weapons and then sets only the
                                    // selected one, so exactly one weapon is equipped afterwards.
                                    game2.collected[game2.weaponIndex] = true;
                                }
                                if (GameCanvas.backKeyDown) {
                                    clearKeyStates();
                                    game2.chapterState = 1;
                                }
                            }
                            // The not-enough-gold message stays until frameCounter reaches 20,
                            // about one second at the default cooldown, then returns to the weapon
                            // list. No key is read in chapterState 4.
                            if (game2.chapterState == 4 && GameCanvas.frameCounter == 20) {
                                game2.chapterState = 1;
                                break;
                            }
                            break;
                        }
                        case 7: {
                            game.initLevel();
                            break;
                        }
                        case 8: {
                            final GameCanvas game2 = game;
                            // While attacking is false, playSound(111) is called on every tick of
                            // state 8.
                            if (!game.attacking) {
                                game2.playSound(111);
                            }
                            switch (GameCanvas.currentLevel) {
                                case 10: {
                                    // Sub-state 10 takes no input while loading is true.
                                    if (GameCanvas.loading) {
                                        break;
                                    }
                                    if (game2.bossIntro) {
                                        final GameCanvas game3 = game2;
                                        // Dialog lines are shown two at a time: each press
                                        // advances currentLine by 2. The end is reached once
                                        // currentLine + 1 >= dialogLines.length - 1. With 6 lines
                                        // the pages start at 0, 2 and 4; at 4 the test gives 5 >=
                                        // 5, so the next press closes the dialog.
                                        if (game2.currentLine + 1 >= game3.dialogLines.length - 1) {
                                            if (GameCanvas.actionHeld || GameCanvas.fireKeyDown) {
                                                clearKeyStates();
                                                game3.currentLine = 0;
                                                // Closing resets currentLine to 0 for the next
                                                // dialog and clears bossDefeated2. When flagD is
                                                // set, it clears flagD together with flagB. It then
                                                // moves to sub-state 11. The other path ends
                                                // inTransition and sets currentLevel to 0, and
                                                // applies only when state is 25.
                                                if (game3.bossDefeated2) {
                                                    game3.bossDefeated2 = false;
                                                }
                                                if (game3.flagD) {
                                                    game3.flagD = false;
                                                    game3.flagB = false;
                                                }
                                                if (game3.state != 25) {
                                                    game3.setNextState(11);
                                                } else {
                                                    game3.inTransition = false;
                                                    GameCanvas.currentLevel = 0;
                                                }
                                            }
                                        } else if (GameCanvas.actionHeld || GameCanvas.fireKeyDown) {
                                            clearKeyStates();
                                            game3.currentLine += 2;
                                        }
                                    } else {
                                        // Without bossIntro, advancing the text is left to
                                        // advanceText().
                                        game2.advanceText();
                                    }
                                    break;
                                }
                                case 11: {
                                    game2.updateGame();
                                    break;
                                }
                                case 15: {
                                    if (GameCanvas.backKeyDown) {
                                        clearKeyStates();
                                        game2.setNextState(16);
                                        break;
                                    }
                                    break;
                                }
                                case 16: {
                                    // Sub-state 16 is a menu over TextResources.menuItems, and its
                                    // cursor wraps at both ends. Back resumes sub-state 11.
                                    if (GameCanvas.upPressed) {
                                        clearKeyStates();
                                        --game2.menuIndex;
                                        if (game2.menuIndex < 0) {
                                            game2.menuIndex = TextResources.menuItems.length - 1;
                                        }
                                    }
                                    if (GameCanvas.bossDefeated) {
                                        clearKeyStates();
                                        ++game2.menuIndex;
                                        if (game2.menuIndex > TextResources.menuItems.length - 1) {
                                            game2.menuIndex = 0;
                                        }
                                    }
                                    if (GameCanvas.backKeyDown) {
                                        game2.setNextState(11);
                                    }
                                    if (!GameCanvas.fireKeyDown && !GameCanvas.actionHeld) {
                                        break;
                                    }
                                    clearKeyStates();
                                    // Entry 0 resumes play. Entries 1 and 2 open sub-states 35 and
                                    // 15, which each return here on back. Entry 3 opens the
                                    // settings in sub-state 24. Entry 4 saves progress, resets
                                    // loadProgress and returns to the main menu.
                                    switch (game2.menuIndex) {
                                        case 0: {
                                            game2.setNextState(11);
                                            break;
                                        }
                                        case 1: {
                                            game2.setNextState(35);
                                            break;
                                        }
                                        case 2: {
                                            game2.setNextState(15);
                                            break;
                                        }
                                        case 3: {
                                            game2.setNextState(24);
                                            break;
                                        }
                                        case 4: {
                                            game2.saveProgress();
                                            game2.loadProgress = 0;
                                            game2.enterState(1);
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
                                    if ((game2.infoLines.length - 1) * 22 > game2.H - 20) {
                                        game2.scrollOffset -= 10;
                                        if (game2.scrollOffset < -((game2.infoLines.length - 2) * 22)) {
                                            game2.scrollOffset = -((game2.infoLines.length - 2) * 22);
                                        }
                                    }
                                    if (GameCanvas.backKeyDown) {
                                        clearKeyStates();
                                        break;
                                    }
                                    break;
                                }
                                case 21: {
                                    // Counts currentLevel2 down once per tick. At 0 or below it is
                                    // held at 0, loading is cleared and the main menu opens. A
                                    // start value of 40 takes about two seconds at the default
                                    // cooldown.
                                    --game2.currentLevel2;
                                    if (game2.currentLevel2 <= 0) {
                                        game2.currentLevel2 = 0;
                                        GameCanvas.loading = false;
                                        game2.enterState(1);
                                        break;
                                    }
                                    break;
                                }
                                case 24: {
                                    // Two settings rows, 0 and 1, with a wrapping cursor. Confirm
                                    // toggles loaded on row 0 and musicOn on row 1. Back returns
                                    // to the pause menu.
                                    if (GameCanvas.upPressed) {
                                        clearKeyStates();
                                        --game2.animCounter;
                                        if (game2.animCounter < 0) {
                                            game2.animCounter = 1;
                                        }
                                    }
                                    if (GameCanvas.bossDefeated) {
                                        clearKeyStates();
                                        ++game2.animCounter;
                                        if (game2.animCounter > 1) {
                                            game2.animCounter = 0;
                                        }
                                    }
                                    if (GameCanvas.backKeyDown) {
                                        clearKeyStates();
                                        game2.setNextState(16);
                                    }
                                    if (GameCanvas.fireKeyDown) {
                                        clearKeyStates();
                                        if (game2.animCounter == 0) {
                                            game2.loaded = !game2.loaded;
                                        }
                                        if (game2.animCounter == 1) {
                                            GameCanvas.musicOn = !GameCanvas.musicOn;
                                        }
                                    }
                                    break;
                                }
                                case 30: {
                                    final GameCanvas game4 = game2;
                                    // blinkTimer2 steps once per tick through 0 to 240 and then
                                    // wraps.
                                    ++game4.blinkTimer2;
                                    if (game4.blinkTimer2 > 240) {
                                        game4.blinkTimer2 = 0;
                                    }
                                    // Until blinking is set, frameCounter values 0, 1, 2 and 3 set
                                    // blinkTimer to 32, 48, 64 and 224, and value 3 also sets
                                    // blinking. No key is read before then. In modes 1 and 2 the
                                    // hint lines are also loaded, at width 192, from introTexts
                                    // unless the entry is the marker "X".
                                    if (!game4.blinking) {
                                        final GameCanvas game5 = game4;
                                        if (GameCanvas.frameCounter == 0) {
                                            game5.blinkTimer = 32;
                                        }
                                        if (GameCanvas.frameCounter == 1) {
                                            game5.blinkTimer = 48;
                                        }
                                        if (GameCanvas.frameCounter == 2) {
                                            game5.blinkTimer = 64;
                                        }
                                        if (GameCanvas.frameCounter == 3) {
                                            game5.blinkTimer = 224;
                                            game5.blinking = true;
                                        }
                                        if (game4.difficulty2 == 1 && TextResources.introTexts[GameCanvas.stage][game4.stage2] != "X") {
                                            game4.hintLines = GraphicsUtil.wrapText(TextResources.introTexts[GameCanvas.stage][game4.stage2], 192);
                                        }
                                        if (game4.difficulty2 == 2 && TextResources.introTexts[1][4] != "X") {
                                            game4.hintLines = GraphicsUtil.wrapText(TextResources.introTexts[1][4], 192);
                                        }
                                        break;
                                    }
                                    // In mode 0 the result text pages through dialogLines two
                                    // lines per press, as in sub-state 10. At the last page a
                                    // press decides what follows from stage and stage2. bonusShown
                                    // returns to the menu. Stage 0/stage2 0 with hasBomb opens the
                                    // choice in sub-state 42. A chapter's end either unlocks the
                                    // next chapter or leads to the ending through state 41. Other
                                    // pairs resume play in sub-state 11.
                                    if (game4.difficulty2 == 0) {
                                        final GameCanvas game5 = game4;
                                        if (game4.currentLine + 1 >= game5.dialogLines.length - 1) {
                                            if (!GameCanvas.actionHeld && !GameCanvas.fireKeyDown) {
                                                break;
                                            }
                                            clearKeyStates();
                                            game5.currentLine = 0;
                                            if (game5.bonusShown) {
                                                game5.autoAdvance = false;
                                                game5.bonusShown = false;
                                                game5.enterState(1);
                                                break;
                                            }
                                            if (GameCanvas.stage == 0 && game5.stage2 == 0) {
                                                if (game5.hasBomb) {
                                                    game5.hasBomb = false;
                                                    game5.setNextState(42);
                                                    break;
                                                }
                                                game5.autoAdvance = false;
                                                game5.setNextState(11);
                                                break;
                                            }
                                            if (GameCanvas.stage == 1 && game5.stage2 == 0) {
                                                game5.autoAdvance = false;
                                                game5.setNextState(11);
                                                break;
                                            }
                                            // Finishing chapter 0 raises stage to 1 and unlocks
                                            // it, copies stage into elapsedTicks and saves
                                            // progress. It then shows the weapon list
                                            // (chapterState 1) after state 5.
                                            if (GameCanvas.stage == 0 && game5.stage2 == 2) {
                                                game5.autoAdvance = false;
                                                ++GameCanvas.stage;
                                                game5.lockedItems[GameCanvas.stage] = true;
                                                GameCanvas.elapsedTicks = GameCanvas.stage;
                                                game5.saveProgress();
                                                game5.chapterState = 1;
                                                game5.enterState(5);
                                                break;
                                            }
                                            if (GameCanvas.stage == 1 && game5.stage2 == 4) {
                                                game5.autoAdvance = false;
                                                game5.enterState(41);
                                                break;
                                            }
                                            // Stage 2, stage2 1 restarts level setup with
                                            // bossPattern from GraphicsUtil.randomInt(0, 3),
                                            // battleIndex 0 and bossActive2 cleared.
                                            if (GameCanvas.stage == 2 && game5.stage2 == 1) {
                                                game5.bossPattern = GraphicsUtil.randomInt(0, 3);
                                                game5.battleIndex = 0;
                                                game5.autoAdvance = false;
                                                game5.bossActive2 = false;
                                                game5.enterState(7);
                                                break;
                                            }
                                            if (GameCanvas.stage == 2 && game5.stage2 == 2) {
                                                game5.autoAdvance = false;
                                                game5.enterState(41);
                                                break;
                                            }
                                            // Any stage other than 3 that reaches this point
                                            // resumes play. In stage 3, stage2 0 raises bossPhase
                                            // from 0 to 1 or from 1 to 2. Because 1 is tested
                                            // before 0, one press raises it only once. stage2 1
                                            // resumes play and stage2 2 goes to the ending.
                                            if (GameCanvas.stage != 3 || game5.bonusShown) {
                                                game5.autoAdvance = false;
                                                game5.setNextState(11);
                                                break;
                                            }
                                            if (game5.stage2 == 0) {
                                                if (game5.bossPhase == 1) {
                                                    ++game5.bossPhase;
                                                    game5.autoAdvance = false;
                                                    game5.setNextState(11);
                                                }
                                                if (game5.bossPhase == 0) {
                                                    ++game5.bossPhase;
                                                    game5.autoAdvance = false;
                                                    game5.setNextState(11);
                                                }
                                            }
                                            if (game5.stage2 == 1) {
                                                game5.autoAdvance = false;
                                                game5.setNextState(11);
                                            }
                                            if (game5.stage2 == 2) {
                                                game5.autoAdvance = false;
                                                game5.enterState(41);
                                            }
                                            break;
                                        }
                                        if (!GameCanvas.actionHeld && !GameCanvas.fireKeyDown) {
                                            break;
                                        }
                                        clearKeyStates();
                                        game5.currentLine += 2;
                                        break;
                                    }
                                    // In modes 1 and 2 the result screen waits for ammoWarned. The
                                    // reward is (deathCount - debrisX) * 60 + debrisX * 160; with
                                    // deathCount 10 and debrisX 3 that is 7 * 60 + 3 * 160 = 900.
                                    // With bonusShown set, only mode 2 adds it, and the game
                                    // returns to the menu.
                                    if (GameCanvas.ammoWarned) {
                                        clearKeyStates();
                                        if (game4.bonusShown) {
                                            if (game4.difficulty2 == 2) {
                                                game4.gold += (game4.deathCount - game4.debrisX) * 60 + game4.debrisX * 160;
                                            }
                                            game4.autoAdvance = false;
                                            game4.enterState(1);
                                            break;
                                        }
                                        // At each chapter's last level the reward also adds
                                        // countdown * 10. With countdown 5 that adds 50, giving
                                        // 950 in the example above. The mode then becomes 1 and
                                        // the chapter list opens through state 5. Execution
                                        // continues to the stage-3 test and ends with
                                        // setNextState(11), unless stage is 3 and stage2 is not 1.
                                        if ((GameCanvas.stage == 0 && game4.stage2 == 2) || (GameCanvas.stage == 1 && game4.stage2 == 4)
                                                || (GameCanvas.stage == 2 && game4.stage2 == 2)
                                                || (GameCanvas.stage == 3 && game4.stage2 == 2)) {
                                            game4.gold = game4.gold + ((game4.deathCount - game4.debrisX) * 60 + game4.debrisX * 160)
                                                    + game4.countdown * 10;
                                            game4.autoAdvance = false;
                                            game4.difficulty2 = 1;
                                            game4.chapterState = 0;
                                            game4.enterState(5);
                                        } else if (GameCanvas.stage == 2 && game4.stage2 == 1) {
                                            game4.bossPattern = GraphicsUtil.randomInt(0, 3);
                                            game4.bossActive2 = false;
                                            game4.battleIndex = 0;
                                            game4.autoAdvance = false;
                                            game4.battleMode = 2;
                                            game4.enterState(7);
                                        }
                                        if (GameCanvas.stage == 3 && !game4.bonusShown) {
                                            if (game4.stage2 == 0 && game4.bossPhase == 0) {
                                                ++game4.bossPhase;
                                                game4.autoAdvance = false;
                                                game4.setNextState(11);
                                            }
                                            if (game4.stage2 != 1) {
                                                break;
                                            }
                                        }
                                        game4.autoAdvance = false;
                                        game4.setNextState(11);
                                    }
                                    break;
                                }
                                case 35: {
                                    if (GameCanvas.backKeyDown) {
                                        clearKeyStates();
                                        game2.setNextState(16);
                                        break;
                                    }
                                    break;
                                }
                                case 42: {
                                    // Sub-state 42 is a two-way choice. Confirm resumes play with
                                    // tutorialMode and flagB set, and back resumes with both
                                    // cleared.
                                    if (GameCanvas.fireKeyDown) {
                                        clearKeyStates();
                                        game2.autoAdvance = false;
                                        game2.tutorialMode = true;
                                        game2.flagB = true;
                                        game2.setNextState(11);
                                    }
                                    if (GameCanvas.backKeyDown) {
                                        clearKeyStates();
                                        game2.autoAdvance = false;
                                        game2.tutorialMode = false;
                                        game2.flagB = false;
                                        game2.setNextState(11);
                                        break;
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        case 9: {
                            final GameCanvas game2 = game;
                            // Sound prompt. musicOn is forced on every tick here, and the answer
                            // is stored in loaded: confirm sets it true, back sets it false, and
                            // either opens the main menu. Only the flag that was read is cleared.
                            GameCanvas.musicOn = true;
                            if (GameCanvas.fireKeyDown) {
                                GameCanvas.fireKeyDown = false;
                                game2.loaded = true;
                                game2.enterState(1);
                            }
                            if (GameCanvas.backKeyDown) {
                                GameCanvas.backKeyDown = false;
                                game2.loaded = false;
                                game2.enterState(1);
                                break;
                            }
                            break;
                        }
                        case 10: {
                            final GameCanvas game2 = game;
                            // Settings opened from the main menu. It has the same two rows as
                            // sub-state 24, calls playSound(0) every tick, and on back returns to
                            // the menu with menuCursor2 reset.
                            game.playSound(0);
                            if (GameCanvas.upPressed) {
                                clearKeyStates();
                                --game2.animCounter;
                                if (game2.animCounter < 0) {
                                    game2.animCounter = 1;
                                }
                            }
                            if (GameCanvas.bossDefeated) {
                                clearKeyStates();
                                ++game2.animCounter;
                                if (game2.animCounter > 1) {
                                    game2.animCounter = 0;
                                }
                            }
                            if (GameCanvas.backKeyDown) {
                                clearKeyStates();
                                game2.menuCursor2 = 0;
                                game2.enterState(1);
                            }
                            if (GameCanvas.fireKeyDown) {
                                clearKeyStates();
                                if (game2.animCounter == 0) {
                                    game2.loaded = !game2.loaded;
                                }
                                if (game2.animCounter == 1) {
                                    GameCanvas.musicOn = !GameCanvas.musicOn;
                                }
                            }
                            break;
                        }
                        case 25: {
                            // While not paused, each tick runs advanceText() during a transition
                            // and update() otherwise. Back pauses and clears attacking. While
                            // paused, only confirm is read, and it resumes.
                            if (!game.paused) {
                                if (game.inTransition) {
                                    game.advanceText();
                                } else {
                                    game.update();
                                }
                                if (GameCanvas.backKeyDown) {
                                    clearKeyStates();
                                    game.paused = true;
                                    game.attacking = false;
                                }
                                break;
                            }
                            if (GameCanvas.fireKeyDown) {
                                clearKeyStates();
                                game.paused = false;
                            }
                            break;
                        }
                        case 26: {
                            game.loadLevel();
                            break;
                        }
                        case 31: {
                            final GameCanvas game2 = game;
                            // Shows stageTexts[stage] one entry at a time, rewrapped at width 200
                            // every tick. menuCursor advances when frameCounter % 50 is 49, once
                            // every 50 ticks or about 2.5 seconds. When it reaches length - 1, or
                            // ammoWarned skips ahead, the level is set up as in mode 1 and state 7
                            // starts it.
                            game.hintTexts = GraphicsUtil.wrapText(TextResources.stageTexts[GameCanvas.stage][game2.menuCursor], 200);
                            if (GameCanvas.frameCounter % 50 == 49) {
                                ++game2.menuCursor;
                            }
                            if (game2.menuCursor >= TextResources.stageTexts[GameCanvas.stage].length - 1) {
                                game2.menuCursor = 0;
                                game2.bossActive2 = false;
                                game2.battleMode = 0;
                                game2.scrollY = game2.camY[GameCanvas.stage];
                                game2.cursorRow = game2.frameDelays[GameCanvas.stage];
                                game2.enterState(7);
                            }
                            if (GameCanvas.ammoWarned) {
                                clearKeyStates();
                                game2.menuCursor = 0;
                                game2.bossActive2 = false;
                                game2.battleMode = 0;
                                game2.scrollY = game2.camY[GameCanvas.stage];
                                game2.cursorRow = game2.frameDelays[GameCanvas.stage];
                                game2.enterState(7);
                                break;
                            }
                            break;
                        }
                        case 32: {
                            final GameCanvas game2 = game;
                            // Same timing over endingTexts[stage]. At the end, stage 3 goes to the
                            // final text in state 36. Any other stage is raised, unlocked and
                            // saved, and the weapon list opens through state 5. ammoWarned takes
                            // the same branch at once.
                            game.hintTexts = GraphicsUtil.wrapText(TextResources.endingTexts[GameCanvas.stage][game2.menuCursor], 220);
                            if (GameCanvas.frameCounter % 50 == 49) {
                                ++game2.menuCursor;
                            }
                            if (game2.menuCursor >= TextResources.endingTexts[GameCanvas.stage].length - 1) {
                                game2.menuCursor = 0;
                                if (GameCanvas.stage == 3) {
                                    game2.enterState(36);
                                } else {
                                    ++GameCanvas.stage;
                                    game2.lockedItems[GameCanvas.stage] = true;
                                    GameCanvas.elapsedTicks = GameCanvas.stage;
                                    game2.saveProgress();
                                    game2.chapterState = 1;
                                    game2.enterState(5);
                                }
                            }
                            if (GameCanvas.ammoWarned) {
                                clearKeyStates();
                                if (GameCanvas.stage == 3) {
                                    game2.enterState(36);
                                    break;
                                }
                                ++GameCanvas.stage;
                                game2.lockedItems[GameCanvas.stage] = true;
                                GameCanvas.elapsedTicks = GameCanvas.stage;
                                game2.saveProgress();
                                game2.chapterState = 1;
                                game2.enterState(5);
                                break;
                            }
                            break;
                        }
                        case 36: {
                            final GameCanvas game2 = game;
                            // Final text from introTexts2, one entry every 50 ticks at width 200.
                            // It returns to the main menu at length - 1 or when ammoWarned skips.
                            game.hintTexts = GraphicsUtil.wrapText(TextResources.introTexts2[game2.menuCursor], 200);
                            if (GameCanvas.frameCounter % 50 == 49) {
                                ++game2.menuCursor;
                            }
                            if (game2.menuCursor >= TextResources.introTexts2.length - 1) {
                                game2.menuCursor = 0;
                                game2.enterState(1);
                            }
                            if (GameCanvas.ammoWarned) {
                                clearKeyStates();
                                game2.enterState(1);
                                break;
                            }
                            break;
                        }
                        case 40: {
                            final GameCanvas game2 = game;
                            // Loads the three head images, calling repaintAndCount() ten times in
                            // all between and after the loads, then opens the stage text in state
                            // 31. State 41 does the same and opens the ending text in state 32.
                            game.repaintAndCount();
                            game2.hudImage = GraphicsUtil.loadImage("/ui/rHead.png");
                            game2.repaintAndCount();
                            game2.qrzHeadImage = GraphicsUtil.loadImage("/ui/qrzHead.png");
                            game2.repaintAndCount();
                            game2.dzHeadImage = GraphicsUtil.loadImage("/ui/dzHead.png");
                            game2.repaintAndCount();
                            game2.repaintAndCount();
                            game2.repaintAndCount();
                            game2.repaintAndCount();
                            game2.repaintAndCount();
                            game2.repaintAndCount();
                            game2.repaintAndCount();
                            game2.enterState(31);
                            break;
                        }
                        case 41: {
                            final GameCanvas game2 = game;
                            game.repaintAndCount();
                            game2.hudImage = GraphicsUtil.loadImage("/ui/rHead.png");
                            game2.repaintAndCount();
                            game2.qrzHeadImage = GraphicsUtil.loadImage("/ui/qrzHead.png");
                            game2.repaintAndCount();
                            game2.dzHeadImage = GraphicsUtil.loadImage("/ui/dzHead.png");
                            game2.repaintAndCount();
                            game2.repaintAndCount();
                            game2.repaintAndCount();
                            game2.repaintAndCount();
                            game2.repaintAndCount();
                            game2.repaintAndCount();
                            game2.repaintAndCount();
                            game2.enterState(32);
                            break;
                        }
                        case 50: {
                            final GameCanvas game2 = game;
                            // While creditsHasMore is set, up and the forward flag page through
                            // listCText. Paging wraps both ways over pages 0 to (listCText.length
                            // - 1) / linesPerPage.
                            if (game.creditsHasMore) {
                                if (GameCanvas.upPressed) {
                                    clearKeyStates();
                                    --game2.aboutPage;
                                    if (game2.aboutPage < 0) {
                                        game2.aboutPage = (game2.listCText.length - 1) / game2.linesPerPage;
                                    }
                                }
                                if (GameCanvas.bossDefeated) {
                                    clearKeyStates();
                                    ++game2.aboutPage;
                                    if (game2.aboutPage > (game2.listCText.length - 1) / game2.linesPerPage) {
                                        game2.aboutPage = 0;
                                    }
                                }
                            }
                            // Once the purchase count reaches limits[0], dialogState is set to 1
                            // on every tick, whatever its previous value.
                            if (GameCanvas.countTable[0] >= GameCanvas.limits[0]) {
                                game2.dialogState = 1;
                            }
                            if (GameCanvas.fireKeyDown || GameCanvas.actionHeld) {
                                clearKeyStates();
                                // Confirm tests dialogState 2, then 1, then 0, in that order. A
                                // change to 1 made by the purchase block therefore takes effect
                                // only on the next press.
                                if (game2.dialogState == 2) {
                                    GameCanvas.loading = false;
                                    game2.enterState(1);
                                }
                                if (game2.dialogState == 1) {
                                    // dialogState 1 sets countTable[0] to 6 and stores it with
                                    // saveStats(). Play then starts by difficulty2 exactly as from
                                    // the weapon list.
                                    GameCanvas.countTable[0] = 6;
                                    System.out.println(new StringBuffer().append("smsindex    ").append(GameCanvas.countTable[0]).toString());
                                    game2.saveStats();
                                    if (game2.difficulty2 == 0) {
                                        game2.enterState(40);
                                    } else if (game2.difficulty2 == 1) {
                                        game2.bossActive2 = false;
                                        game2.battleMode = 0;
                                        GameCanvas.stage = game2.selectedChapter;
                                        game2.scrollY = game2.camY[GameCanvas.stage];
                                        game2.cursorRow = game2.frameDelays[GameCanvas.stage];
                                        game2.enterState(7);
                                    } else if (game2.difficulty2 == 2) {
                                        game2.battleMode = 0;
                                        GameCanvas.stage = 1;
                                        game2.scrollY = game2.camY[GameCanvas.stage];
                                        game2.cursorRow = game2.frameDelays[GameCanvas.stage];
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
                            if (GameCanvas.backKeyDown) {
                                clearKeyStates();
                                if (game2.dialogState == 0) {
                                    GameCanvas.loading = false;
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

}
