/*
 * Draws every screen of a fixed 240x320 game from one paint method that switches on the state
 * field: splash logo, loading bars, title menus, paged text screens, two in-game views and several
 * screens handed to helper painters. The two game-play states, 8 and 25, draw a scrolled map, then
 * sprites sorted by y, then fixed layers and effects, and finally overlays chosen by currentLevel
 * plus the HUD. Apart from the title marquee offset and the positions of aim-following effects,
 * painting only reads fields, so whatever drives the game must set state, currentLevel, cursors,
 * counters and text arrays before a repaint. After any state the clip is reset and two optional
 * corner images are drawn over the result.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every coordinate assumes a 240x320 screen whose centre is (120,160); the canvas size is never
 * queried, so layouts do not adapt to other displays.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Width of the scrolling info dialog in overlay 18; the dialog is centred, so 128 gives x =
     * (240 - 128) / 2 = 56.
     */
    private int alphaLimit = 128;
    /**
     * Height of the overlay 18 dialog, and also the base of the pause menu text rows: (320 - 128)
     * / 2 + 4 = 100 for the first item.
     */
    private int dialogHeight = 128;
    private static boolean firstLaunch = false;
    private String[] helpLines = null;
    private String[] aboutLines = null;
    private String[] hintTexts = null;
    /**
     * Sub-step within the current stage; with stage it decides whether overlay 30 shows the
     * victory summary or the hint text, and whether overlay 35 shows the remaining count.
     */
    private int stage2 = 0;
    /**
     * Vertical pixel offset added to every overlay 18 info line; negative values move the text up
     * inside the clipped dialog.
     */
    private int scrollOffset = 0;
    private int[] frameCache;
    public static boolean musicEnabled = false;
    /**
     * Row of Texts.pauseMenu drawn highlighted in overlay 16; it must be a valid index into that
     * array.
     */
    private int menuIndex;
    /**
     * Lines for overlays 15, 18 and 35; it must be non-null while any of them is active, because
     * its length is read directly.
     */
    private String[] infoLines;
    /**
     * Shared stage number: stage 2 scrolls the map horizontally and adds the debris layer, stage 3
     * keeps the map fixed, all others scroll it vertically.
     */
    public static int stage = 0;
    /**
     * Highlighted title-menu row; it must index the array picked by layoutMode, and in layoutMode
     * 1 also Texts.levelInfo and, for row 0, Texts.levelNotice.
     */
    private int menuCursor2;
    /**
     * On the title screen, false shows only the blinking start prompt; true draws the menu picked
     * by layoutMode.
     */
    private boolean bossActive;
    /**
     * Loading progress in tenths: the bar's blue part is 240 * loadProgress / 10 pixels wide, so 4
     * gives 96 px and 10 fills the bar.
     */
    private int loadProgress;
    private Image logoImage;
    /**
     * Title images: [0] is the full background, [1] the plate behind unselected rows, [2] the
     * plate behind the selected row.
     */
    private Image[] menuImages;
    /**
     * Drawn last in every state when non-null, anchored to the bottom-left corner.
     */
    private Image leftBadge;
    /**
     * Drawn last in every state when non-null, anchored to the bottom-right corner.
     */
    private Image buttonImage;
    /**
     * Centred on the aim point in the scope view of state 25.
     */
    private Image aimImage;
    private Image[] hudImages;
    private Image pauseImage;
    private Image hudImage;
    /**
     * Shown centred in overlay 30 when bonusShown is set and difficulty2 is not 2.
     */
    private Image bossImage;
    private Image bottomBadge;
    private int animTick;
    /**
     * Applied at the start of every paint call, so all drawString calls below use it.
     */
    private static Font font;
    /**
     * Screen selector for paint; values with no case draw nothing except the corner images.
     */
    private int state;
    // Overlay sub-state drawn on top of the game screen
    private static int currentLevel = -1;
    /**
     * Shared frame count used for blinking and shaking: the title prompt shows while frameCounter
     * % 8 is 0 to 4, five frames out of eight, and shake offsets alternate between 0 and 2 px.
     */
    public static int frameCounter = 0;
    /**
     * Number of leading sprites slots that paint examines; the y-sort arrays are sized by it and
     * the collection pass reads kind without a null check, so those slots must hold sprites.
     */
    private int spriteCount;
    /**
     * Number of effects slots scanned each frame; null slots are skipped.
     */
    private static int effectCount;
    /**
     * Shake flag: in state 8 with overlay 11 it shifts the view 2 px on both axes every other
     * frame, in state 25 only vertically.
     */
    private boolean dialogOpen;
    /**
     * In overlay 11, fills the screen red on even frames, under the HUD but over the world.
     */
    private boolean flashOn;
    /**
     * In state 8 it is drawn at the map origin unless mode is 1, when its overlay is drawn at the
     * fixed point (60,150); in state 25 its position plus the aim offset places the scope.
     */
    private Sprite player;
    private Sprite[] sprites;
    private Effect[] effects;
    /**
     * State 7 shows the loading bar until this is set, then the filled disc.
     */
    private boolean loadFinished;
    /**
     * Marquee offset for layoutMode 1, in pixels: it grows by 6 per paint and wraps to 0 once past
     * 16 px per character, so a 20-character text restarts after 320 px, about 54 frames.
     */
    private int bonusPoints;
    /**
     * Fill colour behind the splash logo in state 0.
     */
    private int backgroundColor;
    /**
     * Horizontal scroll added to sprite positions in both game states and, in stage 2, to the map,
     * which is then drawn at hudX - 48 + cursorTimer.
     */
    private int cursorTimer;
    /**
     * Vertical scroll added to sprite positions and, outside stages 2 and 3, to the map, drawn at
     * hudY - 48 + cursorStep.
     */
    private int cursorStep;
    /**
     * In state 25, draws the message box at y 220 over the scope view.
     */
    private boolean inTransition;
    /**
     * Hint text drawn by drawLines in overlay 30, starting at y = 240 - blinkTimer2 inside the
     * 80..240 clip band.
     */
    private String[] hintLines;
    /**
     * Diameter of the disc drawn in state 7, centred on circleX/circleY, and in state 26, centred
     * on the screen.
     */
    private int circleSize;
    /**
     * Side of the square frame in overlay 30; the frame is centred, so 200 puts its corner at
     * (20,60), and every text row there is placed relative to 160 - blinkTimer / 2.
     */
    private int blinkTimer;
    /**
     * When false, overlay 30 draws only the empty frame or the bottom panel, without any text.
     */
    private boolean blinking;
    /**
     * Scroll amount for hintLines: raising it by 1 moves the hint text up 1 px.
     */
    private int blinkTimer2;
    private int circleX;
    private int circleY;
    /**
     * In state 25, replaces the whole scope view with a plain pause screen.
     */
    private boolean paused;
    /**
     * In overlay 30, picks the boss image or mode-end summary over the stage victory or hint text.
     */
    private boolean bonusShown;
    /**
     * Horizontal aim offset from the player in map units; the scope centre is player.x + hudX +
     * aimOffsetX on screen.
     */
    private int aimOffsetX;
    /**
     * Vertical counterpart of aimOffsetX.
     */
    private int aimOffsetY;
    /**
     * Remaining time; each unit adds 10 points to the victory total in overlay 30.
     */
    private int countdown;
    /**
     * Progress count; overlay 35 shows 5 - battleIndex as the number still left, so 2 shows 3.
     */
    private int battleIndex;
    static boolean bgmPlaying = false;
    /**
     * Background layer of both game states; its position comes from hudX/hudY plus the
     * stage-dependent scroll.
     */
    private Image mapImage;
    /**
     * Five stage-2 overlays drawn at fixed map offsets, above the sorted sprites but under kind-1
     * sprites and the player.
     */
    private Image[] debrisImages;
    /**
     * Count scored at 160 points each in the overlay 30 summaries; subtracted from deathCount to
     * get the rest.
     */
    private int debrisX;
    /**
     * Total kills in the summaries; deathCount - debrisX is the count scored at 60 points each.
     */
    private int deathCount;
    /**
     * Page size for the help, about and state-50 text; it is used as a divisor, so it must not be
     * zero.
     */
    private int linesPerPage;
    /**
     * Shows the page-turn label on the help screen and the up/down arrows in state 50.
     */
    private boolean hasMoreHelp;
    /**
     * Shows the page-turn label on the about screen.
     */
    private boolean creditsHasMore;
    /**
     * Current page of aboutLines.
     */
    private int aboutPage;
    /**
     * Current page of helpLines on the help screen and of listCText in state 50.
     */
    private int bestTime;
    /**
     * Title layout: 0 draws Texts.mainMenu, 1 Texts.levelMenu with its scrolling description, 2
     * Texts.subMenu.
     */
    private int layoutMode;
    /**
     * Overlay 30 style: 0 shows the bottom panel, any other value the centred square frame, and 2
     * with bonusShown the mode-end summary.
     */
    private int difficulty2;
    /**
     * Screen x of the map origin; world positions of the map, sprites and effects are offset by
     * it.
     */
    private int hudX;
    /**
     * Screen y of the map origin.
     */
    private int hudY;
    /**
     * Lines paged in state 50 with the same rules as the help screen.
     */
    private String[] listCText;
    /**
     * State 50 mode: 0 shows paged text with two soft-key labels, 1 and 2 show a single centred
     * message with one label.
     */
    private int dialogState;

    /**
     * Draws one full frame for the current state; sub-screens 6, 10, 31, 32, 36, 40 and 41 are
     * drawn by helper painters, and game-play overlays stack in a fixed order so later ones cover
     * earlier ones.
     */
    protected final void paint(Graphics graphics) {
        graphics.setFont(font);
        // Row counter for whichever title list is drawn; it is not reset between the three
        // layoutMode blocks, which works because only one of them can match.
        int level = 0;
        int levels;
        switch (state) {
            case 0:
                Graphics graphics1 = graphics;
                GameCanvas self = this;
                graphics1.setColor(self.backgroundColor);
                graphics1.fillRect(0, 0, 240, 320);
                // Anchor 3 is HCENTER | VCENTER, so the logo is centred on the screen.
                graphics1.drawImage(self.logoImage, 120, 160, 3);
                break;
            // Loading bar: a 1 px white line at y 280, then the clip is narrowed to the progress
            // width and the line is refilled blue, so only that part turns blue.
            case 1:
                Graphics graphics2 = graphics;
                GameCanvas self2 = this;
                graphics2.setColor(0);
                graphics2.fillRect(0, 0, 240, 320);
                graphics2.setColor(16777215);
                graphics2.drawString("\u52a0\u8f7d\u4e2d...", 120, 258, 17);
                graphics2.setColor(16777215);
                graphics2.fillRect(0, 280, 240, 1);
                graphics2.setClip(0, 280, (240 * self2.loadProgress) / 10, 1);
                graphics2.setColor(255);
                graphics2.fillRect(0, 280, 240, 1);
                GraphicsUtil.resetClip(graphics2);
                break;
            case 2:
                Graphics graphics4 = graphics;
                GameCanvas self3 = this;
                graphics4.setColor(0);
                graphics4.fillRect(0, 0, 240, 320);
                graphics4.drawImage(self3.menuImages[0], 120, 160, 3);
                if (!self3.bossActive) {
                    // Blink: visible on five frames out of every eight.
                    if (frameCounter % 8 <= 4) {
                        GraphicsUtil.drawText(graphics4, "\u6309\u4efb\u610f\u952e\u5f00\u59cb", 120, 280, 0, 16776960, 17);
                    }
                    break;
                }
                // Row i sits at y = 198 + 23i - 23 = 175 + 23i, so row 0 is at 175 and row 2 at
                // 221; unselected rows use plate [1] at x 83 with white text at x 108.
                if (self3.layoutMode == 0) {
                    while (true) {
                        levels = level;
                        if (levels >= Texts.mainMenu.length) {
                            break;
                        }
                        if (levels != self3.menuCursor2) {
                            graphics4.drawImage(self3.menuImages[1], 83, ((198 + (levels * 23)) - 23) + 0, 0);
                        }
                        level = levels + 1;
                    }
                    // The selected row is drawn after the others with plate [2] at x 63 and yellow
                    // text at x 88, 20 px left of the rest.
                    graphics4.drawImage(self3.menuImages[2], 63, ((198 + (self3.menuCursor2 * 23)) - 23) + 0, 0);
                    for (int gey = 0; gey < Texts.mainMenu.length; gey++) {
                        if (gey != self3.menuCursor2) {
                            GraphicsUtil.drawText(graphics4, Texts.mainMenu[gey], 108, ((198 + (gey * 23)) - 23) + 0, 0, 16777215, 0);
                        }
                    }
                    GraphicsUtil.drawText(graphics4, Texts.mainMenu[self3.menuCursor2], 88, (198 + (self3.menuCursor2 * 23)) - 23, 0, 16776960, 0);
                }
                if (self3.layoutMode == 1) {
                    while (true) {
                        levels = level;
                        if (levels >= Texts.levelMenu.length) {
                            break;
                        }
                        if (levels != self3.menuCursor2) {
                            graphics4.drawImage(self3.menuImages[1], 83, ((198 + (levels * 23)) - 23) + 0, 0);
                        }
                        level = levels + 1;
                    }
                    graphics4.drawImage(self3.menuImages[2], 63, ((198 + (self3.menuCursor2 * 23)) - 23) + 0, 0);
                    for (int gey2 = 0; gey2 < Texts.levelMenu.length; gey2++) {
                        if (gey2 != self3.menuCursor2) {
                            GraphicsUtil.drawText(graphics4, Texts.levelMenu[gey2], 108, ((198 + (gey2 * 23)) - 23) + 0, 0, 16777215, 0);
                        }
                    }
                    GraphicsUtil.drawText(graphics4, Texts.levelMenu[self3.menuCursor2], 88, (198 + (self3.menuCursor2 * 23)) - 23, 0, 16776960, 0);
                    // Scroll the description of the selected entry as a marquee
                    self3.bonusPoints += 6;
                    // length << 4 allows 16 px per character before the marquee wraps.
                    if (self3.bonusPoints > Texts.levelInfo[self3.menuCursor2].length() << 4) {
                        self3.bonusPoints = 0;
                    }
                    graphics4.setColor(0);
                    // Clears the 30 px band just above the selected row (y = 145 + 23c) and clips
                    // it to x 20..220, so the description enters at x 200 and slides left.
                    graphics4.fillRect(0, ((198 + (self3.menuCursor2 * 23)) - 30) - 23, 240, 30);
                    graphics4.setClip(20, ((198 + (self3.menuCursor2 * 23)) - 30) - 23, 200, 30);
                    graphics4.setColor(16777215);
                    graphics4.drawString(Texts.levelInfo[self3.menuCursor2], 200 - self3.bonusPoints, ((198 + (self3.menuCursor2 * 23)) - 30) + 3 + 0 - 23, 0);
                    // Row 0 also draws its notice in red at the same offset over the description.
                    if (self3.menuCursor2 == 0) {
                        graphics4.setColor(16711680);
                        graphics4.drawString(Texts.levelNotice[self3.menuCursor2], 200 - self3.bonusPoints, ((198 + (self3.menuCursor2 * 23)) - 30) + 3 + 0 - 23, 0);
                    }
                    GraphicsUtil.resetClip(graphics4);
                }
                if (self3.layoutMode == 2) {
                    while (true) {
                        levels = level;
                        if (levels >= Texts.subMenu.length) {
                            break;
                        }
                        if (levels != self3.menuCursor2) {
                            graphics4.drawImage(self3.menuImages[1], 83, ((198 + (levels * 23)) - 23) + 0, 0);
                        }
                        level = levels + 1;
                    }
                    graphics4.drawImage(self3.menuImages[2], 63, ((198 + (self3.menuCursor2 * 23)) - 23) + 0, 0);
                    for (int gey3 = 0; gey3 < Texts.subMenu.length; gey3++) {
                        if (gey3 != self3.menuCursor2) {
                            GraphicsUtil.drawText(graphics4, Texts.subMenu[gey3], 108, ((198 + (gey3 * 23)) - 23) + 0, 0, 16777215, 0);
                        }
                    }
                    GraphicsUtil.drawText(graphics4, Texts.subMenu[self3.menuCursor2], 88, (198 + (self3.menuCursor2 * 23)) - 23, 0, 16776960, 0);
                }
                break;
            case 3:
                Graphics graphics9 = graphics;
                GameCanvas self4 = this;
                graphics9.setColor(0);
                graphics9.fillRect(0, 0, 240, 320);
                graphics9.setColor(16777215);
                graphics9.drawString("\u5e2e\u52a9", 120, 0, 17);
                if (self4.helpLines != null) {
                    if (self4.bestTime < self4.helpLines.length / self4.linesPerPage) {
                        int geyy = 0 + (self4.bestTime * self4.linesPerPage);
                        while (true) {
                            int geyy2 = geyy;
                            if (geyy2 >= 0 + (self4.bestTime * self4.linesPerPage) + self4.linesPerPage) {
                                break;
                            }
                            // Each line is centred at x 120, 22 px apart starting at y 22, counted
                            // from the first line of the page.
                            graphics9.drawString(self4.helpLines[geyy2], 120, 22 + ((geyy2 - (self4.bestTime * self4.linesPerPage)) * 22), 17);
                            geyy = geyy2 + 1;
                        }
                    } else {
                        int geyy3 = 0 + (self4.bestTime * self4.linesPerPage);
                        while (true) {
                            int geyy4 = geyy3;
                            // When the length is an exact multiple of linesPerPage, the page equal
                            // to length / linesPerPage takes this branch with a count of zero and
                            // shows no lines.
                            if (geyy4 >= 0 + (self4.bestTime * self4.linesPerPage) + (self4.helpLines.length % self4.linesPerPage)) {
                                break;
                            }
                            graphics9.drawString(self4.helpLines[geyy4], 120, 22 + ((geyy4 - (self4.bestTime * self4.linesPerPage)) * 22), 17);
                            geyy3 = geyy4 + 1;
                        }
                    }
                }
                if (self4.hasMoreHelp) {
                    graphics9.setColor(16777215);
                    graphics9.drawString("\u7ffb\u9875", 0, 298, 0);
                }
                break;
            // About screen: same paging as help, but left-aligned at x 10 with rows starting at y
            // 62 and its own page index aboutPage.
            case 4:
                Graphics graphics10 = graphics;
                GameCanvas self5 = this;
                graphics10.setColor(0);
                graphics10.fillRect(0, 0, 240, 320);
                graphics10.setColor(16777215);
                graphics10.drawString("\u5173\u4e8e", 120, 10, 17);
                if (self5.aboutLines != null) {
                    if (self5.aboutPage < self5.aboutLines.length / self5.linesPerPage) {
                        int geyy5 = 0 + (self5.aboutPage * self5.linesPerPage);
                        while (true) {
                            int geyy6 = geyy5;
                            if (geyy6 >= 0 + (self5.aboutPage * self5.linesPerPage) + self5.linesPerPage) {
                                break;
                            }
                            graphics10.drawString(self5.aboutLines[geyy6], 10, 62 + ((geyy6 - (self5.aboutPage * self5.linesPerPage)) * 22), 0);
                            geyy5 = geyy6 + 1;
                        }
                    } else {
                        int geyy7 = 0 + (self5.aboutPage * self5.linesPerPage);
                        while (true) {
                            int geyy8 = geyy7;
                            if (geyy8 >= 0 + (self5.aboutPage * self5.linesPerPage) + (self5.aboutLines.length % self5.linesPerPage)) {
                                break;
                            }
                            graphics10.drawString(self5.aboutLines[geyy8], 10, 62 + ((geyy8 - (self5.aboutPage * self5.linesPerPage)) * 22), 0);
                            geyy7 = geyy8 + 1;
                        }
                    }
                }
                if (self5.creditsHasMore) {
                    graphics10.setColor(16777215);
                    graphics10.drawString("\u7ffb\u9875", 10, 298, 0);
                }
                break;
            // Same loading bar as state 1.
            case 5:
                Graphics graphics11 = graphics;
                GameCanvas self6 = this;
                graphics11.setColor(0);
                graphics11.fillRect(0, 0, 240, 320);
                graphics11.setColor(16777215);
                graphics11.drawString("\u52a0\u8f7d\u4e2d...", 120, 258, 17);
                graphics11.setColor(16777215);
                graphics11.fillRect(0, 280, 240, 1);
                graphics11.setClip(0, 280, (240 * self6.loadProgress) / 10, 1);
                graphics11.setColor(255);
                graphics11.fillRect(0, 280, 240, 1);
                GraphicsUtil.resetClip(graphics11);
                break;
            case 6:
                paintSubMenu(graphics);
                break;
            // State 7 shows the loading bar until loadFinished, then a filled disc of circleSize
            // centred on circleX/circleY.
            case 7:
                Graphics graphics13 = graphics;
                GameCanvas self7 = this;
                graphics13.setColor(0);
                graphics13.fillRect(0, 0, 240, 320);
                if (!self7.loadFinished) {
                    graphics13.setColor(16777215);
                    graphics13.drawString("\u52a0\u8f7d\u4e2d...  ", 120, 296, 17);
                    graphics13.setColor(16777215);
                    graphics13.fillRect(0, 280, 240, 1);
                    graphics13.setColor(255);
                    graphics13.setClip(0, 280, (240 * self7.loadProgress) / 10, 1);
                    graphics13.fillRect(0, 280, 240, 1);
                    GraphicsUtil.resetClip(graphics13);
                } else {
                    graphics13.setColor(3778845);
                    graphics13.fillArc(self7.circleX - (self7.circleSize / 2), self7.circleY - (self7.circleSize / 2), self7.circleSize, self7.circleSize, 0, 360);
                }
                GraphicsUtil.resetClip(graphics13);
                break;
            // Main game view; any exception while drawing it is caught, printed to the console and
            // ends the switch, and the corner images are still drawn afterwards.
            case 8:
                Graphics g = graphics;
                GameCanvas self8 = this;
                try {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    // Overlay 11 with dialogOpen shifts the origin by 0 or 2 px each frame; the
                    // translate is not undone, so later drawing, corner images included, moves
                    // with it.
                    if (currentLevel == 11) {
                        if (self8.dialogOpen) {
                            g.translate(2 * (frameCounter % 2), 2 * (frameCounter % 2));
                        } else {
                            g.translate(0, 0);
                        }
                    }
                    g.setColor(1118527);
                    g.fillRect(0, 0, 240, 320);
                    // Map scroll by stage: e.g. with cursorStep 0 the map is drawn 48 px above
                    // hudY, and each step of cursorStep moves it down 1 px.
                    if (stage != 2 && stage != 3) {
                        g.drawImage(self8.mapImage, self8.hudX, (self8.hudY - 48) + self8.cursorStep, 0);
                    }
                    if (stage == 2) {
                        g.drawImage(self8.mapImage, (self8.hudX - 48) + self8.cursorTimer, self8.hudY, 0);
                    }
                    if (stage == 3) {
                        g.drawImage(self8.mapImage, self8.hudX, self8.hudY, 0);
                    }
                    g.setClip(0, 0, 240, 320);
                    Graphics layerGraphics = g;
                    GameCanvas self9 = self8;
                    // Collect the visible sprites and sort them by y so nearer ones are drawn last
                    int k2 = 0;
                    // Kinds 0, 1, 11, 14, 15 and 28 are kept out of the sort; all but kind 0 are
                    // drawn in separate passes below, and kind 0 is not drawn here.
                    int[] list = new int[self9.spriteCount];
                    int[] list2 = new int[self9.spriteCount];
                    for (int i2 = 0; i2 < list2.length; i2++) {
                        if (!(self9.sprites[i2].kind == 0 || self9.sprites[i2].kind == 28 || self9.sprites[i2].kind == 1 || self9.sprites[i2].kind == 11 || self9.sprites[i2].kind == 14 || self9.sprites[i2].kind == 15 || !self9.isOnScreen(self9.sprites[i2]))) {
                            list2[k2] = self9.sprites[i2].y;
                            list[k2] = i2;
                            k2++;
                        }
                    }
                    // Exchange sort on y with the index array swapped in step, so smaller y is
                    // drawn first and ends up behind; cost grows with the square of the visible
                    // count.
                    for (int i3 = 0; i3 < k2; i3++) {
                        for (int j = i3 + 1; j < k2; j++) {
                            if (list2[i3] > list2[j]) {
                                int temp = list2[i3];
                                list2[i3] = list2[j];
                                list2[j] = temp;
                                int temp2 = list[i3];
                                list[i3] = list[j];
                                list[j] = temp2;
                            }
                        }
                    }
                    // Visibility and null are checked here because the collection pass only tested
                    // kind and screen position.
                    for (int i4 = 0; i4 < k2; i4++) {
                        if (!(self9.sprites[list[i4]] == null || !self9.sprites[list[i4]].visible || self9.sprites[list[i4]].kind == 1 || self9.sprites[list[i4]].kind == 28 || self9.sprites[list[i4]].kind == 11 || self9.sprites[list[i4]].kind == 14 || self9.sprites[list[i4]].kind == 15)) {
                            self9.sprites[list[i4]].draw(layerGraphics, self9.hudX + self9.cursorTimer, self9.hudY + self9.cursorStep);
                        }
                    }
                    // Kind 28 is drawn in array order above all sorted sprites.
                    int i5 = 0;
                    while (i5 < self9.spriteCount) {
                        if (!(self9.sprites[i5] == null || !self9.sprites[i5].visible || self9.sprites[i5].kind != 28)) {
                            self9.sprites[i5].draw(layerGraphics, self9.hudX + self9.cursorTimer, self9.hudY + self9.cursorStep);
                        }
                        i5++;
                    }
                    // Kinds 11, 14 and 15 go above kind 28.
                    for (int i6 = 0; i6 < self9.spriteCount; i6++) {
                        if (!(self9.sprites[i6] == null || !self9.sprites[i6].visible || (self9.sprites[i6].kind != 11 && self9.sprites[i6].kind != 14 && self9.sprites[i6].kind != 15))) {
                            self9.sprites[i6].draw(layerGraphics, self9.hudX + self9.cursorTimer, self9.hudY + self9.cursorStep);
                        }
                    }
                    Graphics debrisGraphics = layerGraphics;
                    GameCanvas self10 = self9;
                    // Stage 2 debris follows the horizontal scroll but not cursorStep, matching
                    // the map, which scrolls only horizontally in that stage.
                    if (stage == 2) {
                        debrisGraphics.drawImage(self10.debrisImages[0], self10.hudX + self10.cursorTimer + 180, self10.hudY + 161, 0);
                        debrisGraphics.drawImage(self10.debrisImages[1], self10.hudX + self10.cursorTimer + 193, self10.hudY + 231, 0);
                        debrisGraphics.drawImage(self10.debrisImages[2], self10.hudX + self10.cursorTimer + 48, self10.hudY + 222, 0);
                        debrisGraphics.drawImage(self10.debrisImages[3], self10.hudX + self10.cursorTimer + 86, self10.hudY + 222, 0);
                        debrisGraphics.drawImage(self10.debrisImages[4], self10.hudX + self10.cursorTimer + 139, self10.hudY + 234, 0);
                    }
                    // Kind-1 sprites and the player use hudX/hudY alone, without the scroll
                    // offsets the other layers add.
                    for (int i7 = 0; i7 < self9.spriteCount; i7++) {
                        if (!(self9.sprites[i7] == null || !self9.sprites[i7].visible || self9.sprites[i7].kind != 1)) {
                            self9.sprites[i7].draw(layerGraphics, self9.hudX, self9.hudY);
                        }
                    }
                    if (self9.player.mode != 1) {
                        self9.player.draw(layerGraphics, self9.hudX, self9.hudY);
                    } else {
                        self9.player.overlay.draw(layerGraphics, 60, 150);
                    }
                    // Only effect types 12 and 13 are drawn in this state, above the player.
                    for (int i8 = 0; i8 < effectCount; i8++) {
                        int i9 = self8.effects[i8] == null ? 0 : 1;
                        if (i9 != 0 && self8.effects[i8].active && (self8.effects[i8].type == 12 || self8.effects[i8].type == 13)) {
                            self8.effects[i8].draw(g, self8.hudX, self8.hudY);
                        }
                    }
                    // Overlays follow in this order: message box, info dialog, pause menu, red
                    // flash, HUD, then 42, 30, 15, 35 and 24, each covering what came before.
                    if (currentLevel == 10) {
                        g.setClip(0, 0, 240, 320);
                        self8.paintMessageBox(g, 0, 220);
                    }
                    if (currentLevel == 18) {
                        // Centred dialog; with the default 128x128 it spans (56,96) to (184,224),
                        // and the text clip trims 10 px at the top and bottom.
                        self8.paintFrame(g, (240 - self8.alphaLimit) / 2, (320 - self8.dialogHeight) / 2, self8.alphaLimit, self8.dialogHeight);
                        g.setClip((240 - self8.alphaLimit) / 2, ((320 - self8.dialogHeight) / 2) + 10, self8.alphaLimit, self8.dialogHeight - 20);
                        for (int i10 = 0; i10 < self8.infoLines.length; i10++) {
                            g.setColor(0);
                            // Each line is drawn twice, first black 1 px right and down as a
                            // shadow, then in colour on top.
                            g.drawString(self8.infoLines[i10], 121, (((320 - self8.dialogHeight) / 2) + 10) + (i10 * 22) + self8.scrollOffset + 1, 17);
                            g.setColor(16770048);
                            g.drawString(self8.infoLines[i10], 120, (((320 - self8.dialogHeight) / 2) + 10) + (i10 * 22) + self8.scrollOffset, 17);
                        }
                        GraphicsUtil.resetClip(g);
                        if (self8.scrollOffset < 0) {
                            g.drawImage(null, 120, (320 - ((320 - self8.dialogHeight) / 2)) - 8, 17);
                        }
                        if ((self8.infoLines.length - 1) * 22 > self8.dialogHeight - 20 && self8.scrollOffset > (-((self8.infoLines.length - 2) * 22))) {
                            g.drawImage(null, 120, ((320 - self8.dialogHeight) / 2) + 5, 17);
                        }
                    }
                    // The frame is fixed at (72,88) but the item rows are placed from
                    // dialogHeight, 21 px apart; the selected item is redrawn in yellow over its
                    // black text.
                    if (currentLevel == 16) {
                        self8.paintFrame(g, 72, 88, 96, 144);
                        for (int i11 = 0; i11 < Texts.pauseMenu.length; i11++) {
                            g.setColor(0);
                            g.drawString(Texts.pauseMenu[i11], 121, ((((320 - self8.dialogHeight) / 2) + 4) + (i11 * 21)) + 1, 17);
                        }
                        GraphicsUtil.drawText(g, Texts.pauseMenu[self8.menuIndex], 120, ((((320 - self8.dialogHeight) / 2) + 4) + (21 * self8.menuIndex)) - 0, 0, 16776960, 17);
                    }
                    int[] ox = {15, 55, 30};
                    int[] oy = {10, 35, 75};
                    if (currentLevel == 11 && self8.flashOn) {
                        g.setColor(16711680);
                        if (frameCounter % 2 == 0) {
                            g.fillRect(0, 0, 240, 320);
                        }
                    }
                    // The HUD is drawn after the red flash, so it stays readable during it.
                    self8.paintHud(g);
                    // Yes/no prompt in a full-width frame from y 112, with the two choices at x 20
                    // and x 210.
                    if (currentLevel == 42) {
                        self8.paintFrame(g, 0, 112, 240, 96);
                        g.setColor(16776960);
                        g.drawString("\u662f\u5426\u8fdb\u5165\u6559\u5b66\u6a21\u5f0f\uff1f", 120, 138, 17);
                        g.drawString("\u662f", 20, 182, 17);
                        g.drawString("\u5426", 210, 182, 17);
                    }
                    if (currentLevel == 30) {
                        Graphics g2 = g;
                        GameCanvas self11 = self8;
                        if (self8.blinking) {
                            // difficulty2 0 always uses the bottom panel, whether or not blinking
                            // is set.
                            if (self11.difficulty2 == 0) {
                                self11.paintBottomPanel(g2, 0, 250);
                            } else {
                                self11.paintFrame(g2, 120 - (self11.blinkTimer / 2), (320 - self11.blinkTimer) / 2, self11.blinkTimer, self11.blinkTimer);
                                g2.setColor(0);
                                if (self11.bonusShown) {
                                    if (self11.difficulty2 != 2) {
                                        g2.drawImage(self11.bossImage, 120, 160, 3);
                                    }
                                    if (self11.difficulty2 == 2) {
                                        g2.drawString("\u6a21\u5f0f\u7ed3\u675f", 120, (160 - (self11.blinkTimer / 2)) + 10, 17);
                                        // Summary score: debrisX scores 160 each and the remaining
                                        // kills 60 each, e.g. 10 kills with 3 at 160 give 3*160 +
                                        // 7*60 = 900.
                                        int normalKills = self11.deathCount - self11.debrisX;
                                        int bonusScore = (self11.deathCount - self11.debrisX) * 60;
                                        int totalScore = (self11.debrisX * 160) + bonusScore;
                                        // The text is clipped to the band y 80..240 so tall
                                        // summaries cannot spill past it.
                                        g2.setClip(0, 80, 240, 160);
                                        g2.setColor(16777215);
                                        g2.drawString("\u4e00\u67aa\u7206\u5934\uff1a" + self11.debrisX + " X 160", 120, (160 - (self11.blinkTimer / 2)) + 40, 17);
                                        g2.drawString("\u666e\u901a\u51fb\u6740\uff1a" + normalKills + " X 50", 120, (160 - (self11.blinkTimer / 2)) + 40 + 22, 17);
                                        g2.drawString("\u603b\u5f97\u5206\uff1a" + totalScore, 120, (160 - (self11.blinkTimer / 2)) + 40 + 22 + 22, 17);
                                        GraphicsUtil.resetClip(g2);
                                    }
                                } else if ((stage == 0 && self11.stage2 == 2) || ((stage == 1 && self11.stage2 == 4) || ((stage == 3 && self11.stage2 == 2) || (stage == 2 && self11.stage2 == 2)))) {
                                    int normalKills2 = self11.deathCount - self11.debrisX;
                                    int bonusScore2 = (self11.deathCount - self11.debrisX) * 60;
                                    // Adds 10 points per unit of countdown: 10 kills with 3 at 160
                                    // and countdown 25 give 480 + 420 + 250 = 1150.
                                    int totalScore2 = ((self11.debrisX * 160) + bonusScore2) + (self11.countdown * 10);
                                    int remainingTime = self11.countdown;
                                    g2.drawString("\u4efb\u52a1\u80dc\u5229", 120, (160 - (self11.blinkTimer / 2)) + 10, 17);
                                    g2.setClip(0, 80, 240, 160);
                                    g2.setColor(16777215);
                                    g2.drawString("\u4e00\u67aa\u7206\u5934\uff1a" + self11.debrisX + " X 160", 120, (160 - (self11.blinkTimer / 2)) + 40, 17);
                                    g2.drawString("\u666e\u901a\u51fb\u6740\uff1a" + normalKills2 + " X 50", 120, (160 - (self11.blinkTimer / 2)) + 40 + 22, 17);
                                    g2.drawString("\u5269\u4f59\u65f6\u95f4\uff1a" + remainingTime + " X 10", 120, (160 - (self11.blinkTimer / 2)) + 40 + 22 + 22, 17);
                                    g2.drawString("\u603b\u5f97\u5206\uff1a" + totalScore2, 120, (160 - (self11.blinkTimer / 2)) + 40 + 22 + 22 + 22, 17);
                                    GraphicsUtil.resetClip(g2);
                                } else {
                                    g2.drawString("\u4efb\u52a1\u63d0\u793a", 120, (160 - (self11.blinkTimer / 2)) + 10, 17);
                                    g2.setClip(0, 80, 240, 160);
                                    drawLines(g2, self11.hintLines, 120, 240 - self11.blinkTimer2, 17);
                                    GraphicsUtil.resetClip(g2);
                                }
                                g2.setColor(0);
                                // Continue prompt sits 22 px above the frame's bottom edge at 160
                                // + blinkTimer / 2.
                                g2.drawString("\u63090\u952e\u7ee7\u7eed", 120, (160 + (self11.blinkTimer / 2)) - 22, 17);
                            }
                        } else if (self11.difficulty2 == 0) {
                            self11.paintBottomPanel(g2, 0, 250);
                        } else {
                            self11.paintFrame(g2, 120 - (self11.blinkTimer / 2), (320 - self11.blinkTimer) / 2, self11.blinkTimer, self11.blinkTimer);
                        }
                    }
                    // Overlay 15 blanks the whole screen, HUD included, and lists infoLines from y
                    // 30, 22 px apart.
                    if (currentLevel == 15) {
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        g.setColor(268435440);
                        g.drawString("\u64cd\u4f5c\u8bf4\u660e", 120, 2, 17);
                        for (int i12 = 0; i12 < self8.infoLines.length; i12++) {
                            g.setColor(268435440);
                            g.drawString(self8.infoLines[i12], 120, 30 + (i12 * 22), 17);
                        }
                    }
                    // Overlay 35 uses the same full-screen layout as 15 with a different title.
                    if (currentLevel == 35) {
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        g.setColor(268435440);
                        g.drawString("\u4efb\u52a1\u63d0\u793a", 120, 2, 17);
                        for (int i13 = 0; i13 < self8.infoLines.length; i13++) {
                            g.setColor(268435440);
                            g.drawString(self8.infoLines[i13], 120, 30 + (i13 * 22), 17);
                        }
                        // Remaining count is shown only at stage 1 step 2, stage 2 step 1 and
                        // stage 3 step 0.
                        if ((stage == 1 && self8.stage2 == 2) || (stage == 2 && self8.stage2 == 1) || (stage == 3 && self8.stage2 == 0)) {
                            g.drawString("\uff08\u5269\u4f59" + (5 - self8.battleIndex) + "\u4e2a\uff09", 120, 150, 17);
                        }
                    }
                    if (currentLevel == 24) {
                        self8.paintPopupScreen(g);
                    }
                    break;
                } catch (Exception e) {
                    System.out.println("!!!!!");
                    break;
                }
            // Two-choice question: anchor 36 (BOTTOM | LEFT) puts the first choice in the
            // bottom-left corner, 40 (BOTTOM | RIGHT) the second in the bottom-right.
            case 9:
                Graphics graphics24 = graphics;
                String question = "\u5f00\u542f\u97f3\u4e50\u5417\uff1f";
                graphics24.setColor(0);
                graphics24.fillRect(0, 0, 240, 320);
                graphics24.setColor(16777215);
                graphics24.drawString(question, 120, 160, 17);
                graphics24.setColor(16777215);
                graphics24.drawString("\u662f", 0, 320, 36);
                graphics24.drawString("\u5426", 240, 320, 40);
                break;
            case 10:
                paintPopupScreen(graphics);
                break;
            // Scope view; when paused a plain pause screen with a back label replaces it for that
            // frame.
            case 25:
                if (paused) {
                    Graphics graphics16 = graphics;
                    graphics16.setColor(0);
                    graphics16.fillRect(0, 0, 240, 320);
                    graphics16.setColor(16777215);
                    graphics16.drawString("\u6682\u505c", 120, 140, 17);
                    graphics16.drawString("\u8fd4\u56de", 0, 298, 0);
                    break;
                }
                Graphics graphics17 = graphics;
                GameCanvas self12 = this;
                graphics17.setColor(0);
                // Shake here is vertical only, 0 or 2 px on alternate frames, and is not undone
                // before the corner images.
                if (dialogOpen) {
                    graphics17.translate(0, 2 * (frameCounter % 2));
                } else {
                    graphics17.translate(0, 0);
                }
                graphics17.fillRect(0, 0, 240, 320);
                graphics17.setColor(1118527);
                graphics17.fillRect(0, 0, 240, 320);
                // The map is placed at hudX/hudY with no scroll, while the sprites below still add
                // cursorTimer/cursorStep.
                graphics17.drawImage(self12.mapImage, self12.hudX, self12.hudY, 0);
                Graphics layerGraphics2 = graphics17;
                GameCanvas self13 = self12;
                // Collect the visible sprites and sort them by y so nearer ones are drawn last
                int k = 0;
                // Kinds 0, 1, 16 to 20 and 28 are kept out of the sort; 16 to 20 and 28 get their
                // own passes, and kinds 0 and 1 are not drawn in this state.
                int[] list3 = new int[self13.spriteCount];
                int[] list4 = new int[self13.spriteCount];
                for (int i14 = 0; i14 < list4.length; i14++) {
                    if (!(self13.sprites[i14].kind == 0 || self13.sprites[i14].kind == 28 || self13.sprites[i14].kind == 1 || self13.sprites[i14].kind == 16 || self13.sprites[i14].kind == 17 || self13.sprites[i14].kind == 18 || self13.sprites[i14].kind == 19 || self13.sprites[i14].kind == 20 || !self13.isOnScreen(self13.sprites[i14]))) {
                        list4[k] = self13.sprites[i14].y;
                        list3[k] = i14;
                        k++;
                    }
                }
                for (int i15 = 0; i15 < k; i15++) {
                    for (int j2 = i15 + 1; j2 < k; j2++) {
                        if (list4[i15] > list4[j2]) {
                            int temp3 = list4[i15];
                            list4[i15] = list4[j2];
                            list4[j2] = temp3;
                            int temp4 = list3[i15];
                            list3[i15] = list3[j2];
                            list3[j2] = temp4;
                        }
                    }
                }
                // Back-to-front by y, as in state 8.
                for (int i16 = 0; i16 < k; i16++) {
                    if (!(self13.sprites[list3[i16]] == null || !self13.sprites[list3[i16]].visible || self13.sprites[list3[i16]].kind == 28)) {
                        self13.sprites[list3[i16]].draw(layerGraphics2, self13.hudX + self13.cursorTimer, self13.hudY + self13.cursorStep);
                    }
                }
                // Kinds 16 to 20 go above the sorted sprites.
                for (int i17 = 0; i17 < self13.spriteCount; i17++) {
                    if (!(self13.sprites[i17] == null || !self13.sprites[i17].visible || (self13.sprites[i17].kind != 16 && self13.sprites[i17].kind != 17 && self13.sprites[i17].kind != 18 && self13.sprites[i17].kind != 19 && self13.sprites[i17].kind != 20))) {
                        self13.sprites[i17].draw(layerGraphics2, self13.hudX + self13.cursorTimer, self13.hudY + self13.cursorStep);
                    }
                }
                // Kind 28 is the topmost sprite layer.
                int i18 = 0;
                while (i18 < self13.spriteCount) {
                    if (!(self13.sprites[i18] == null || !self13.sprites[i18].visible || self13.sprites[i18].kind != 28)) {
                        self13.sprites[i18].draw(layerGraphics2, self13.hudX + self13.cursorTimer, self13.hudY + self13.cursorStep);
                    }
                    i18++;
                }
                graphics17.setClip(0, 0, 240, 320);
                // Type 11 effects are moved to the aim point each frame before drawing; type 13 is
                // drawn where it is; other types are not drawn here.
                for (int i19 = 0; i19 < effectCount; i19++) {
                    int i20 = self12.effects[i19] == null ? 0 : 1;
                    if (i20 != 0 && self12.effects[i19].active) {
                        if (self12.effects[i19].type == 11) {
                            // Effects of type 11 follow the player's aim
                            self12.effects[i19].x = self12.player.x + self12.effects[i19].offsetX + self12.aimOffsetX;
                            self12.effects[i19].y = self12.player.y + self12.effects[i19].offsetY + self12.aimOffsetY;
                            self12.effects[i19].draw(graphics17, self12.hudX, self12.hudY);
                        }
                        if (self12.effects[i19].type == 13) {
                            self12.effects[i19].draw(graphics17, self12.hudX, self12.hudY);
                        }
                    }
                }
                // Scope view: black out everything outside the 160x160 window around the aim point
                Graphics ppx = graphics17;
                GameCanvas self14 = self12;
                // Scope centre on screen, e.g. player.x 100, hudX -30, aimOffsetX 10 gives 80; the
                // left black bar then has width 0 and the right one starts at 160 with width 80,
                // leaving a 160x160 window.
                int ppx2 = self12.player.x + self14.hudX + self14.aimOffsetX;
                int ppy = self14.player.y + self14.hudY + self14.aimOffsetY;
                ppx.setColor(0);
                ppx.fillRect(0, 0, 240, ppy - 80);
                ppx.fillRect(0, ppy + 80, 240, 320 - (ppy + 80));
                ppx.fillRect(0, 0, ppx2 - 80, 320);
                ppx.fillRect(ppx2 + 80, 0, 240 - (ppx2 + 80), 320);
                // The scope image is centred on the aim point, then the player draws its aim
                // there, then a 9 px cross (4 px each way) marks the exact point.
                ppx.drawImage(self14.aimImage, ppx2, ppy, 3);
                ppx.setClip(0, 0, 240, 320);
                self14.player.drawAim(ppx, ppx2, ppy);
                ppx.setColor(4194111);
                ppx.drawLine(ppx2 - 4, ppy, ppx2 + 4, ppy);
                ppx.drawLine(ppx2, ppy - 4, ppx2, ppy + 4);
                graphics17.setClip(0, 0, 240, 320);
                // The message box and HUD go over the blacked-out scope so they stay visible.
                if (self12.inTransition) {
                    self12.paintMessageBox(graphics17, 0, 220);
                }
                self12.paintHud(graphics17);
                break;
            // Disc of circleSize centred on the screen, over black.
            case 26:
                Graphics graphics18 = graphics;
                GameCanvas self15 = this;
                graphics18.setColor(0);
                graphics18.fillRect(0, 0, 240, 320);
                graphics18.setColor(3778845);
                graphics18.fillArc(120 - (self15.circleSize / 2), 160 - (self15.circleSize / 2), self15.circleSize, self15.circleSize, 0, 360);
                break;
            case 31:
                paintResultScreen(graphics);
                break;
            case 32:
                paintRankScreen(graphics);
                break;
            case 36:
                paintRecordScreen(graphics);
                break;
            // Both states share one painter.
            case 40:
            case 41:
                paintEndScreen(graphics);
                break;
            // State 50 paged text uses bestTime and linesPerPage exactly as the help screen, with
            // hasMoreHelp showing arrows at the top and bottom.
            case 50:
                Graphics graphics20 = graphics;
                GameCanvas self16 = this;
                graphics20.setColor(0);
                graphics20.fillRect(0, 0, 240, 320);
                if (self16.dialogState == 0) {
                    graphics20.setColor(16777215);
                    if (self16.listCText != null) {
                        if (self16.bestTime < self16.listCText.length / self16.linesPerPage) {
                            int geyy9 = 0 + (self16.bestTime * self16.linesPerPage);
                            while (true) {
                                int geyy10 = geyy9;
                                if (geyy10 >= 0 + (self16.bestTime * self16.linesPerPage) + self16.linesPerPage) {
                                    break;
                                }
                                graphics20.drawString(self16.listCText[geyy10], 120, 22 + ((geyy10 - (self16.bestTime * self16.linesPerPage)) * 22), 17);
                                geyy9 = geyy10 + 1;
                            }
                        } else {
                            int geyy11 = 0 + (self16.bestTime * self16.linesPerPage);
                            while (true) {
                                int geyy12 = geyy11;
                                if (geyy12 >= 0 + (self16.bestTime * self16.linesPerPage) + (self16.listCText.length % self16.linesPerPage)) {
                                    break;
                                }
                                graphics20.drawString(self16.listCText[geyy12], 120, 22 + ((geyy12 - (self16.bestTime * self16.linesPerPage)) * 22), 17);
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
        if (leftBadge != null) {
            // Anchor 0 is treated as TOP | LEFT, so subtracting the height puts the image flush
            // with the bottom edge.
            graphics.drawImage(leftBadge, 0, 320 - leftBadge.getHeight(), 0);
        }
        if (buttonImage != null) {
            // Placed so its right and bottom edges touch the screen corner.
            graphics.drawImage(buttonImage, 240 - buttonImage.getWidth(), 320 - buttonImage.getHeight(), 0);
        }
    }
}
