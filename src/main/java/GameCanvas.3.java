/*
 * Draws the screens of a 240×320 MIDP game: message screens, per-stage cutscene pages with
 * portraits, a submenu for stages, weapons and purchases, the in-game HUD, a settings page and a
 * loading bar. Each private draw method reads fields that other code sets and paints one full
 * frame. Most of them first clear the screen to black. The static frameCounter drives every blink
 * and jitter, and hintTexts supplies the text lines for most screens. Several methods narrow the
 * clip with setClip and then call GraphicsUtil.restoreClip before any drawing that must not be cut
 * to that window. drawHud is the only method that changes a field (hitCount), so how often it is
 * called sets the speed of its sweep animation.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GameCanvas - 游戏画布类
 *
 * 继承 Canvas 并实现 Runnable 接口，负责各个游戏界面的绘制。
 */
public final class GameCanvas extends Canvas implements Runnable {

    private Image stageIcons[];         // 选关界面的关卡图标
    private Image backgroundImages[];   // 子菜单背景与装饰图
    private Image bottomImage;          // 购买确认界面底部图

    /**
     * UI 控制变量
     */
    private int animCounter;            // 设置界面当前选中项
    private int chapterCursor;          // 选关界面当前选项
    private int weaponIndex;            // 枪械选择界面当前选定的枪械
    private int menuCursor;             // 剧情画面进度
    private int cursorAnim;             // 子菜单文字滚动偏移

    /**
     * 图像资源 (字段)
     */
    private Image hudImage;
    private Image dzHeadImage;
    private Image qrzHeadImage;
    private Image backgroundImage;
    private Image pauseImage;
    private Image bottomBadge;
    private Image timeNumImage;         // 倒计时数字图
    private Image[] uiImages;           // 游戏中 HUD 图片
    /**
     * Public and static, so other classes can toggle it; drawSettings shows it as the on/off value
     * of the vibration row (y=80).
     */
    public static boolean musicOn = false;
    private int gold;
    private boolean loaded;             // 设置界面声音开关状态
    /**
     * Progress in tenths; drawLoading turns 0..10 into a bar from 0 to 240 pixels wide.
     */
    private int loadProgress;
    private int chapterState;           // 子菜单状态
    /**
     * Price per weapon, indexed by weaponIndex on the purchase-confirmation page.
     */
    private int itemCosts[];
    /**
     * Per weapon: true draws backgroundImages[6] at the top right, false draws bottomBadge along
     * the bottom edge (y=301).
     */
    private boolean collected[];
    /**
     * Per weapon: true draws backgroundImages[7], false draws backgroundImages[8] plus
     * backgroundImage at the bottom edge.
     */
    private boolean achievedFlags[];
    /**
     * Indexed by stage row; a false entry at 1..3 draws the overlay icons on that row, and row 0
     * never gets an overlay.
     */
    private boolean[] lockedItems;

    /**
     * Only hitPoints is read here; a value of 160 or more puts the HUD strip at the top of the
     * screen, and anything lower puts it at the bottom.
     */
    private GameSprite player;
    /**
     * Shared by every screen; frameCounter % 20 < 10 shows blinking text for 10 frames out of
     * every 20, and frameCounter % 2 gives a one-pixel jitter.
     */
    public static int frameCounter = 0; // 全局帧计数器
    /**
     * Chooses the HUD corner icon: uiImages[1] when true, uiImages[0] when false.
     */
    static boolean bgmPlaying = false;
    /**
     * Chooses which portrait schedule the two cutscene painters follow (1, 2 or 3), and stage 3
     * swaps the HUD warning text.
     */
    public static int stage = 0;        // 当前关卡

    private int ammo;
    private int ammo2;
    private int aggression;
    private int difficulty2;
    private int stage2 = 0;
    /**
     * Heat level that sets the HUD bar colour: below 2 green, 2 up to 3 yellow, 3 up to 6 red, 6
     * and above black.
     */
    private int heat;
    private boolean blockFlag;
    private boolean flagD;
    private int countdown;
    /**
     * Horizontal offset of the 13-pixel sweep window in the HUD bar; drawHud advances it once per
     * call within the range -13..80.
     */
    private int hitCount;
    private boolean attacking;
    private boolean bossDefeated2;
    /**
     * Static and shared with the HUD; it is drawn both as a sprite and as a plain image at (200,
     * 100).
     */
    private static Image backgroundImage2 = null;
    private String[] hintTexts = null;  // 通用动态提示语句组

    private Image backBuffer;           // 选关界面的选择光标图

    private int alphaLimit = 128;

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
                // Anchor 17 is HCENTER|TOP, so each line is centred on x=120 and stacked 22 pixels
                // apart from y=130.
                g.drawString(hintTexts[i], 120, 130 + i * 22, 17);
            }
        }

        g.setColor(0xFF0000);                                    
        // Blink: when frameCounter is 25, 25 % 20 = 5 and the prompt shows; when it is 35, the
        // result is 15 and the prompt is hidden.
        if (frameCounter % 20 < 10) {                            
            g.drawString("按0键跳过", 120, 298, 0x11); 
        }

    }

    /**
     * 剧情画面 - 按关卡和进度显示人物头像、提示文字与跳过提示
     *
     * @param g 画笔
     */
    private void drawStageSelect(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        // Only the opening page (menuCursor 0) gets yellow text; every later page uses white.
        if (menuCursor == 0)                                     
            g.setColor(0xFFFF00);                                
        else {
            g.setColor(0xFFFFFF);                                
        }

        // In stage 1 the pages alternate speakers: even pages 6–18 show hudImage on the left
        // (x=10), odd pages 5–17 show qrzHeadImage on the right (x=150). Pages below 5 show no
        // portrait.
        if (stage == 1) {                                        
            if (menuCursor == 6 || menuCursor == 8 || menuCursor == 10 ||
                menuCursor == 12 || menuCursor == 14 || menuCursor == 16 ||
                menuCursor == 18) {
                if (hudImage != null) {                          
                    g.drawImage(hudImage, 10, 30, 0);            
                }
            }
            if (menuCursor == 5 || menuCursor == 7 || menuCursor == 9 ||
                menuCursor == 11 || menuCursor == 13 || menuCursor == 15 ||
                menuCursor == 17) {
                if (qrzHeadImage != null) {                      
                    g.drawImage(qrzHeadImage, 150, 30, 0);       
                }
            }
        }
        // Stage 2 uses a fixed page list instead of odd/even: pages 5, 9, 11 and 12 go on the
        // left, page 7 shows qrzHeadImage and pages 6, 8, 10 and 13 show dzHeadImage on the right.
        if (stage == 2) {
            if (menuCursor == 5 || menuCursor == 9 || menuCursor == 11 ||
                menuCursor == 12) {
                if (hudImage != null) {
                    g.drawImage(hudImage, 10, 30, 0);
                }
            }
            if (menuCursor == 7) {
                if (qrzHeadImage != null) {
                    g.drawImage(qrzHeadImage, 150, 30, 0);
                }
            }
            if (menuCursor == 6 || menuCursor == 8 || menuCursor == 10 ||
                menuCursor == 13) {
                if (dzHeadImage != null) {
                    g.drawImage(dzHeadImage, 150, 30, 0);
                }
            }
        }
        // In stage 3, pages 2, 4 and 6 show the left portrait, page 1 shows qrzHeadImage and pages
        // 3 and 5 show dzHeadImage.
        if (stage == 3) {
            if (menuCursor == 2 || menuCursor == 4 || menuCursor == 6) {
                if (hudImage != null) {
                    g.drawImage(hudImage, 10, 30, 0);
                }
            }
            if (menuCursor == 1) {
                if (qrzHeadImage != null) {
                    g.drawImage(qrzHeadImage, 150, 30, 0);
                }
            }
            if (menuCursor == 3 || menuCursor == 5) {
                if (dzHeadImage != null) {
                    g.drawImage(dzHeadImage, 150, 30, 0);
                }
            }
        }

        if (hintTexts != null) {                                 
            for (int i = 0; i < hintTexts.length; i++) {            
                g.drawString(hintTexts[i], 120, 130 + i * 22, 17); 
            }
        }

        g.setColor(0xFF0000);                                    
        if (frameCounter % 20 < 10) {                            
            g.drawString("按0键跳过", 120, 298, 0x11); 
        }
    }

    /**
     * 剧情画面 - 按关卡和进度显示人物头像、提示文字与跳过提示
     *
     * @param g 画笔
     */
    private void drawWeaponMenu(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        // This screen uses a shorter page schedule that starts at menuCursor 0; in stage 1, even
        // pages show qrzHeadImage on the right and odd pages show hudImage on the left.
        if (stage == 1) {
            if (menuCursor == 0 || menuCursor == 2 || menuCursor == 4) {     
                if (qrzHeadImage != null) {
                    g.drawImage(qrzHeadImage, 150, 30, 0);
                }
            }
            if (menuCursor == 1 || menuCursor == 3) {                       
                GraphicsUtil.restoreClip(g);
                if (hudImage != null) {
                    g.drawImage(hudImage, 10, 30, 0);
                }
            }
        }
        // Stage 2: page 0 shows qrzHeadImage, page 2 shows hudImage and pages 1 and 3 show
        // dzHeadImage. Pages above 3 show no portrait.
        if (stage == 2) {
            if (menuCursor == 0) {                                     
                if (qrzHeadImage != null) {
                    g.drawImage(qrzHeadImage, 150, 30, 0);
                }
            }
            if (menuCursor == 2) {                                      
                if (hudImage != null) {
                    g.drawImage(hudImage, 10, 30, 0);                   
                }
            }
            if (menuCursor == 1 || menuCursor == 3) {           
                if (dzHeadImage != null) {
                    g.drawImage(dzHeadImage, 150, 30, 0);
                }
            }
        }
        // Stage 3 swaps the stage-1 sides: even pages 0–4 show hudImage and odd pages 1–5 show
        // qrzHeadImage.
        if (stage == 3) {
            if (menuCursor == 0 || menuCursor == 2 || menuCursor == 4) {         
                if (hudImage != null) {
                    g.drawImage(hudImage, 10, 30, 0);
                }
            }
            if (menuCursor == 1 || menuCursor == 3 || menuCursor == 5) {       
                if (qrzHeadImage != null) {
                    g.drawImage(qrzHeadImage, 150, 30, 0);
                }
            }
        }

        if (hintTexts != null) {
            for (int i = 0; i < hintTexts.length; i++) {
                g.drawString(hintTexts[i], 120, 130 + i * 22, 17);
            }
        }

        g.setColor(0xFF0000);
        if (frameCounter % 20 < 10) {
            g.drawString("按0键跳过", 120, 298, 0x11);
        }
    }

    /**
     * 子菜单界面 - 根据 chapterState 显示不同的子菜单内容：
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
        // The five chapterState values are tested in separate ifs, so a value outside 0..4 leaves
        // just the black screen.
        if (chapterState == 0) {                                                
            g.drawImage(backgroundImages[0], 0, 0, 0);                           
            g.drawImage(backgroundImages[5], 12, 40, 0);                        
            GraphicsUtil.drawText(g, "关卡选择", 24, 35, 0xB76516, 0, 0); 
            GraphicsUtil.drawText(g, "积分：" + gold, 124, 35, 0xB76516,    
                    0xFFFFFF, 0);                                         

            for (int i = 0; i < 4; i++) {                                      
                // Stage rows are 55 pixels apart, starting at y=80, so the rows fall at 80, 135,
                // 190 and 245.
                g.drawImage(stageIcons[i], 24, 80 + 55 * i, 0);            
            }
            // Each overlay block matches its row's y (135 = 80 + 55), and stageIcons[5] is set 6
            // pixels lower and between the two stageIcons[4] copies.
            if (!lockedItems[1]) {                                      
                g.drawImage(stageIcons[4], 24, 135, 0);
                g.drawImage(stageIcons[4], 64, 135, 0);
                g.drawImage(stageIcons[5], 53, 141, 0);
            }
            if (!lockedItems[2]) {                                      
                g.drawImage(stageIcons[4], 24, 190, 0);
                g.drawImage(stageIcons[4], 64, 190, 0);
                g.drawImage(stageIcons[5], 53, 196, 0);
            }
            if (!lockedItems[3]) {                                      
                g.drawImage(stageIcons[4], 24, 245, 0);
                g.drawImage(stageIcons[4], 64, 245, 0);
                g.drawImage(stageIcons[5], 53, 251, 0);
            }
            g.setColor(0xE49237);
            // Limits the scrolling description to a 100×180 box; raising cursorAnim moves the
            // lines up, and lines above y=85 are clipped away.
            g.setClip(120, 85, 100, 180);                                   
            if (hintTexts != null) {                                        
                for (int i = 0; i < hintTexts.length; i++) {                  
                    // Anchor 0 is treated as TOP|LEFT, so these lines are left-aligned at x=127
                    // rather than centred.
                    g.drawString(hintTexts[i], 127, 80 + i * 22 - cursorAnim, 0); 
                }
            }
            GraphicsUtil.restoreClip(g);
            // Drawn after restoreClip so the cursor is not cut by the text box; it sits 4 pixels
            // up and left of the selected row icon, e.g. chapterCursor 2 puts it at (20, 186).
            g.drawImage(backBuffer, 20, 76 + 55 * chapterCursor, 0);       

        }
        if (chapterState == 1) {                                     
            g.drawImage(backgroundImages[0], 0, 0, 0);                        
            g.drawImage(backgroundImages[5], 12, 157, 0);                     
            // (frameCounter / 5 % 2) << 1 is 0 or 2 and flips every 5 frames, so both arrows move
            // 2 pixels every 5 frames. The left window starts where the image is drawn and shows
            // its columns 0–9.
            g.setClip(10 + ((frameCounter / 5 % 2) << 1), 60, 10, 15);    
            g.drawImage(backgroundImages[4], 10 + ((frameCounter / 5 % 2) << 1), 60, 0); 
            // The right window starts 10 pixels to the right of where the image is drawn (220
            // against 210), so it shows the image's columns 10–19 and moves the opposite way from
            // the left arrow.
            g.setClip(220 - ((frameCounter / 5 % 2) << 1), 60, 10, 15);   
            g.drawImage(backgroundImages[4], 210 - ((frameCounter / 5 % 2) << 1), 60, 0); 
            GraphicsUtil.restoreClip(g);
            GraphicsUtil.drawText(g, GameData.weaponNames[weaponIndex], 120, 60, 0xB76516, 0, 0x11); 
            // Weapon pictures start at backgroundImages[1], so weaponIndex 0 draws index 1; anchor
            // 0x11 centres the picture on x=120.
            g.drawImage(backgroundImages[weaponIndex + 1], 120, 95, 0x11);
            if (collected[weaponIndex]) {                                
                g.drawImage(backgroundImages[6], 180, 20, 17);
            } else {
                g.drawImage(bottomBadge, 0, 301, 0);
            }
            if (achievedFlags[weaponIndex]) {                                    
                g.drawImage(backgroundImages[7], 0, 30, 0);
            } else {
                g.drawImage(backgroundImages[8], 0, 30, 0);
                g.drawImage(backgroundImage, 0, 301, 0);
            }

            g.setColor(0xE49237);
            // The scroll box for the weapon description sits below the picture; lines start at
            // y=190 and are centred on x=120.
            g.setClip(12, 180, 216, 110);                                
            if (hintTexts != null) {                                      
                for (int i = 0; i < hintTexts.length; i++) {                  
                    g.drawString(hintTexts[i], 120, 190 + i * 22 - cursorAnim, 0x11); 
                }
            }
            GraphicsUtil.restoreClip(g);

        }
        if (chapterState == 2) {      // 购买确认状态
            g.drawImage(backgroundImages[0], 0, 0, 0);
            g.drawImage(backgroundImages[5], 12, 157, 0);
            g.drawImage(bottomImage, 0, 301, 0);
            // itemCosts and gold are read on every frame, so the prices shown always match the
            // current field values.
            GraphicsUtil.drawText(g, "武器价格：" + itemCosts[weaponIndex],
                    120, 120, 0xB76516, 0, 0x11);
            GraphicsUtil.drawText(g, "当前积分：" + gold, 120, 87, 0xB76516,
                    0, 0x11);
            g.setColor(0xFFFFFF);
            g.drawString("是否购买？", 120, 180, 0x11);

        }
        if (chapterState == 3) {      // 装备确认状态
            g.drawImage(backgroundImages[0], 0, 0, 0);
            g.drawImage(backgroundImages[5], 12, 157, 0);
            GraphicsUtil.drawText(g, "是否装备此枪？", 120, 120, 0xB76516, 0,
                    0x11);
        }
        if (chapterState == 4) {
            g.drawImage(backgroundImages[0], 0, 0, 0);
            g.drawImage(backgroundImages[5], 12, 157, 0);
            GraphicsUtil.drawText(g, "很遗憾！您的积分不够！", 120, 120, 0xB76516, 0,
                    0x11);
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
            g.drawString(lines[i], 120, y + i * 22, 17);

        }
    }

    /**
     * 游戏中 HUD - 根据 player.hitPoints 在屏幕顶部或底部绘制状态栏，
     * 并绘制右侧的图标和计量条
     *
     * @param g 画笔
     */
    private void drawHud(Graphics g) {
        // The threshold of 160 puts the whole strip at y=0 or at y=290; the two branches are
        // otherwise the same, with every y moved by 290 (or by 309/310 for the timer).
        if (player.hitPoints >= 160) {                                     
            // The 19×30 box behind the corner icon turns red only in the 3..6 heat band.
            if (heat >= 3 && heat < 6) {                                    
                g.setColor(0xFF0000);
            } else {
                g.setColor(0x000000);
            }
            g.fillRect(0, 0, 19, 30);
            g.drawImage(uiImages[bgmPlaying ? 1 : 0], 0, 0, 0);             
            g.drawImage(uiImages[2], 19, 0, 0);                            
            // The sweep runs from -13 to 80 and then restarts at -13, which gives a cycle of 94
            // calls. At -13 the window covers x 6..18, just left of the bar; at 80 it covers x
            // 99..111, past the fill's right edge at 102.
            if (hitCount < 80) {                                             
                hitCount++;                                                
            } else {
                hitCount = -13;                                             
            }
            // Only a 13-pixel slice of the coloured fill and the uiImages[3] frame is visible at a
            // time, so the bar appears as a moving highlight.
            g.setClip(19 + hitCount, 0, 13, 30);                           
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
            GraphicsUtil.restoreClip(g);
            if (flagD) {                                                          
                // Both coordinates move together by 0 or 1 each frame, which makes the sprite
                // shake diagonally.
                GraphicsUtil.drawSprite(g, backgroundImage2, (byte) 3, 110 + frameCounter % 2,
                        13 + frameCounter % 2);
            }
            // The timer icon and the countdown digits are drawn only when difficulty2 is 1.
            if (difficulty2 == 1) {                                   
                g.drawImage(pauseImage, 110, 0, 0x00);
                GraphicsUtil.drawTextWithIcon(g, countdown + "", timeNumImage,
                        125, 1);
            }
        } else {
            if (heat >= 3 && heat < 6) {
                g.setColor(0xFF0000);
            } else {
                g.setColor(0x000000);
            }
            g.fillRect(0, 290, 19, 30);
            g.drawImage(uiImages[bgmPlaying ? 1 : 0], 0, 290, 0);
            g.drawImage(uiImages[2], 19, 290, 0);
            if (hitCount < 80) {
                hitCount++;
            } else {
                hitCount = -13;
            }
            g.setClip(19 + hitCount, 290, 13, 30);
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
            GraphicsUtil.restoreClip(g);
            if (flagD) {
                GraphicsUtil.drawSprite(g, backgroundImage2, (byte) 3, 110 + frameCounter % 2,
                        300 + frameCounter % 2);
            }
            if (difficulty2 == 1) {
                g.drawImage(pauseImage, 110, 309, 0x00);
                GraphicsUtil.drawTextWithIcon(g, countdown + "", timeNumImage,
                        125, 310);
            }
        }
        if (bossDefeated2) {
            g.drawImage(backgroundImage2, 200 + frameCounter % 2,
                    100 + frameCounter % 2, 0);
        }

        g.drawImage(uiImages[4], 212, 0, 0);
        // 纵向排列 ammo2 个图标，每个间隔 8 像素
        for (int i = 0; i < ammo2; i++) {
            // Shift binds looser than subtraction, so ammo2 - 4 << 3 means (ammo2 - 4) * 8. With
            // ammo2 = 6 and attacking false, the icons fall at y = 40, 32, ... 0. With attacking
            // true and ammo = 3, they start at 45 and move down by 8 - ammo.
            g.drawImage(uiImages[5], 203,
                    (attacking ? (ammo2 - 4 << 3) - ammo : ammo2 - 5 << 3)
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
        GraphicsUtil.restoreClip(g);
        if (blockFlag) {
            // The warning goes on the side opposite the HUD strip: at the top (y=1) when the strip
            // is at the bottom, and at y=298 when the strip is at the top.
            if (player.hitPoints < 160) {
                if (stage != 3) {
                    g.setColor(0xFFFF00);
                    g.drawString("距离太近无法开镜", 120, 1, 0x11);
                }
                if (stage == 3) {
                    g.setColor(0xFFFF00);
                    g.drawString("此关无法进行此操作", 120, 1, 0x11);

                }
            } else {
                if (stage != 3) {
                    g.setColor(0xFFFF00);
                    g.drawString("距离太近无法开镜", 120, 298, 0x11);
                }
                if (stage == 3) {
                    g.setColor(0xFFFF00);
                    g.drawString("此关无法进行此操作", 120, 298, 0x11);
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
        g.drawString("设置", 120, 0, 17);      // 绘制"设置"标题
        g.setColor(0x6B7072);                          // 设置高亮颜色
        // Rows are 40 pixels apart: animCounter 0 puts the highlight at y=35 behind the sound row
        // at 40, and 1 puts it at y=75 behind the vibration row at 80.
        g.fillRect(10, 35 + animCounter * 40, 220, 40); // 绘制当前选中项的高亮背景
        g.setColor(0xFFFFFF);                          // 设置文字颜色为白色
        g.drawString("声音", 60, 40, 17);      // 绘制"声音"选项标签
        g.drawString("震动", 60, 80, 17);      // 绘制"震动"选项标签

        // 根据loaded状态绘制声音的开启/关闭状态
        if (loaded) {
            g.setColor(0xFFFF00);                      // 设置颜色为黄色
            g.drawString("开启", 180, 40, 17); // 显示"开启"状态
        } else {
            g.setColor(0xFFFF00);                      // 设置颜色为黄色
            g.drawString("关闭", 180, 40, 17); // 显示"关闭"状态
        }

        // 再次绘制声音状态
        if (loaded) {
            g.setColor(0xFFFF00);
            g.drawString("开启", 180, 40, 17);
        } else {
            g.setColor(0xFFFF00);
            g.drawString("关闭", 180, 40, 17);
        }

        // 根据musicOn状态绘制震动的开启/关闭状态
        if (musicOn) {
            g.setColor(0xFFFF00);                      // 设置颜色为黄色
            g.drawString("开启", 180, 80, 17); // 显示"开启"状态
        } else {
            g.setColor(0xFFFF00);                      // 设置颜色为黄色
            g.drawString("关闭", 180, 80, 17); // 显示"关闭"状态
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
        g.drawString("加载中...", 120, 258, 0x11); // 绘制"加载中..."文字
        g.setColor(0xFFFFFF);                          // 设置为白色
        g.fillRect(0, 280, 240, 1);                    // 绘制进度条背景
        // Integer maths multiplies before dividing, so loadProgress 3 gives 240 × 3 / 10 = 72
        // pixels, and 0 gives a zero-width clip that shows no blue.
        g.setClip(0, 280, 240 * loadProgress / 10, 1); // 设置剪切区域为进度条已完成部分
        g.setColor(0x0000FF);                // 设置进度条颜色为蓝色
        g.fillRect(0, 280, 240, 1);                          // 填充进度条

        GraphicsUtil.restoreClip(g);                // 恢复剪切区域
    }

}
