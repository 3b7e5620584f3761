/*
 * Runs one gameplay tick on an MIDP Canvas. A single method updates the difficulty-based end
 * conditions, scripted commands, input request flags, effects, per-type sprite behaviour, stage-1
 * enemy spawning, timers, and finally the player's movement or attack. Sprite behaviour depends on
 * the sprite's type, the current stage and the sub-phase stage2. It writes back into shared
 * counters and tables such as battleIndex, deathCount, heat, defeatedFlags and enemyAlive, and
 * later steps read these to move phases on. Phase changes only set autoAdvance, and the check near
 * the top of the tick turns that into a setNextState(30) call.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Canvas that also implements Runnable. Game state is split between instance fields and many
 * static flags, and the static ones are shared by every instance.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private int fadeStep = 0;
    private int fadeLevel = 128;
    /**
     * Static flag raised when fullScreenReady forces the player into state 1. It is lowered when
     * that animation finishes or when a go script command recentres the camera.
     */
    private static boolean loading = false;
    private String helpLines[] = null;
    private String aboutLines[] = null;
    private String menuLines[] = null;
    /**
     * stage2 is the sub-phase inside the current stage. In stage 1 it moves from 1 to 2 when the
     * escort reaches x 240, and from 3 to 4 when it comes back below x 5. In stage 2 it moves from
     * 0 to 1 once every defeatedFlags entry clears. In stage 3 it runs 0, 1, 2 through the chief
     * fight. camY and cursorRow receive the middle and last fields of a to script command.
     */
    private int stage2 = 0, scrollOffset = 0, camY = 0, cursorRow = 0;

    private int frameCache[];
    private int frameDelays[];
    private int currentLevel2;

    private boolean loaded;
    private int menuIndex;
    private String infoLines[];
    /**
     * Selects the area, 0 to 3 in this method, and most sprite behaviour branches on it. It is
     * public and static, and the to script command overwrites it.
     */
    public static int stage = 0;
    private static int elapsedTicks = 0;
    private int menuCursor2;

    private boolean bossActive;
    private int loadProgress;
    private String dialogLines[];
    private byte levelData[];
    private byte mapData[];
    private int mapWidth;
    private int mapHeight;
    private int cameraY;
    private int coins;
    private byte levelData2[][];

    private static Image buttonImages[] = null;
    private Image logoImage;
    private Image menuImages[];
    private Image panelImage;
    private Image buttonImage;
    private Image bottomImage;

    private Image aimImage;
    private Image hudImages[];

    private Image backgroundImages[];
    private Image backgroundImage;
    private Image bottomBadge;
    private Image hudImage;
    private Image qrzHeadImage;
    private Image pauseImage;
    private Image uiImages[];
    private static Image backgroundImage2 = null;

    private int animTick;
    private static Font font;
    private int state;
    /**
     * Starts at -1. It is compared with 30 so that autoAdvance calls setNextState(30) only while
     * it differs.
     */
    private static int currentLevel = -1;
    /**
     * Zeroed when an attack starts, and the attack ends on the tick it equals 15. Its value modulo
     * 10 also picks the minion respawn side, and modulo 20 times tutorial step 1.
     */
    public static int frameCounter = 0;
    /**
     * Read modulo periods of 10, 20, 30, 60, 70, 80, 100 and 120 to pace firing, mood changes,
     * spawns, decay and the countdown. This method never advances it.
     */
    private static int globalTick = 0;
    private static int cooldown = 50;
    /**
     * These static request flags are set outside updateGame and read once per tick. Most handlers
     * call clearKeyStates before acting on one.
     */
    private static boolean fireKeyDown = false;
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
    /**
     * Number of occupied entries at the front of sprites. Loops visit 0 to spriteCount-1 and
     * dereference each entry without a null test, so every slot below this count must hold a
     * Sprite.
     */
    private int spriteCount;
    /**
     * Upper bound for the effects loop. Unlike sprites, null slots below it are skipped.
     */
    private static int effectCount;
    /**
     * dialogOpen and flashOn follow flashTimer. Both switch on when it reaches 5, flashOn switches
     * off at 3, and dialogOpen at 0.
     */
    private boolean dialogOpen;
    private boolean flashOn;
    /**
     * Raised by one per flash and lowered by one every 70 ticks while bgmPlaying. Its thresholds
     * end the stage through bonusShown: 10 on difficulty2 0, 6 on 1, and any positive value on 2.
     * Above 1 it also starts the tutorial kill hint.
     */
    private int heat;
    private int flashTimer;
    private Sprite player;
    private Sprite sprites[];
    private Effect effects[];
    /**
     * Grows by 25 with every attack and is never lowered here. Enemies compare it with 25 and 50
     * to move from patrolling to taunting to firing. For example, three attacks from 0 make it 75,
     * which is past 50, so type 5 sprites aim and shoot.
     */
    private int aggression;
    /**
     * Rises by one per tick during an attack, from 0 up to a cap of 8.
     */
    private int ammo;
    /**
     * Slide positions moved in steps of 12 between 0 and 48 while healing is set. cursorTimer is
     * used in stage 2 and cursorStep in every other stage.
     */
    private int cursorTimer;
    private int cursorStep;
    private boolean attacking;
    private int weaponIndex;
    /**
     * Close-range hits subtract damageTable[weaponIndex], so weaponIndex must stay inside this
     * array.
     */
    private int damageTable[];
    private int difficulty;
    /**
     * In stage 3 the chief phase begins once battleIndex reaches this value.
     */
    private int bossTrigger;
    /**
     * Static flag that stays true while the cursor slide moves toward 48 or 0. While it is set,
     * movement, the action toggle and attacks are not processed.
     */
    private static boolean healing = false;
    /**
     * Set together with healing when the toggle starts. While it is set, type 1 sprites are
     * snapped each tick with 11 or 19, depending on bgmPlaying.
     */
    private boolean bossFlag;
    private int mapId;
    /**
     * Zone index derived from the player position on certain maps and recomputed every tick. A
     * position outside every band keeps the previous value.
     */
    private int chainCount;
    /**
     * Player position stored just before the fire request enters state 26.
     */
    private int savedX, savedY;
    /**
     * Set for 10 ticks when a fire or action request is refused. It counts down one per tick and
     * clears at 0.
     */
    private boolean blockFlag;
    private int blockTicks;

    /**
     * Once set, every tick calls setNextState(30) until currentLevel is 30.
     */
    private boolean autoAdvance;
    /**
     * End flag. While it is set, each tick sets autoAdvance and, on difficulty2 0, loads section
     * (0, 3).
     */
    private boolean bonusShown;
    /**
     * In tutorial mode, fire requests need levelCount of 2 or more, and stage 0 runs the tutorial
     * section loads.
     */
    private boolean tutorialMode;
    static int levelCount = 0;
    /**
     * While set, attacks do not spend ammo2 and the empty-ammo reload never starts.
     */
    private boolean flagB;
    /**
     * Goes from 0 to 1 once heat exceeds 1, then to 2 after the tutorial loads section (0, 10).
     */
    private int killCount;
    private boolean bossIntro;
    private boolean bossDefeated2;
    private boolean flagD;
    /**
     * alarmOn is raised when alarmTicks passes 180 and a type 5 sprite spawns at (300, 250). It is
     * lowered when a stage-1 type 5 sprite finishes dying, and while it is set the escort hides.
     */
    private boolean alarmOn;
    private int alarmTicks;
    /**
     * Both hint stages use 0 for idle, 1 for requested and 2 for shown. hintStage becomes 1 the
     * first time ammo2 runs out outside an attack.
     */
    private int hintStage;
    private int hintStageB;
    private boolean bgmPaused;
    /**
     * guideX and deathX are copied each tick from the type 7 sprite's x and y. deathY and itemY
     * take a stage-1 type 5 sprite's x and y.
     */
    private int guideX;
    private int deathX, deathY, itemY;
    /**
     * Taken from the type 7 sprite and true when its x is 192 or more. While it is false in stage
     * 1 sub-phase 1, the alarm counter runs.
     */
    private boolean playerLeftHalf;
    /**
     * On difficulty2 1 it drops by one every 20 ticks. It is clamped at 0, and reaching 0 ends the
     * stage.
     */
    private int countdown;
    /**
     * Counts minion (type 22) deaths. Below 10, each death respawns a minion, and in stage 3
     * reaching bossTrigger starts the chief phase. It is reset to 0 when the escort reaches x 240.
     */
    private int battleIndex;
    /**
     * Static mode flipped by the action request. While it is true, up and direction-1 moves, fire
     * requests and attacks are refused, and heat decays.
     */
    static boolean bgmPlaying = false;
    /**
     * One-shot flag set when a minion or chief is removed. The next active sprite the loop
     * processes consumes it to respawn a minion.
     */
    private boolean killBonus;
    /**
     * Stage 2 enemy markers, true while that enemy still stands. Indices 0 and 1 belong to type 6
     * sprites standing at y 192 and 280, and index 2 to the type 5 sprite. stage2 advances once
     * indices 0 to 6 are all false.
     */
    private boolean[] defeatedFlags;
    /**
     * Used as the x and y spawn position of each of the nine stage-1 enemy slots.
     */
    private int hitboxWidths[], hitboxHeights[];
    /**
     * One flag per slot 0 to 8. A slot spawns only when its flag is false, and any true flag makes
     * the escort hide.
     */
    private boolean enemyAlive[];
    /**
     * When set for a slot, a type 26 sprite spawns 3 pixels right of that slot's enemy, except on
     * difficulty2 2 in sub-phase 1.
     */
    private boolean enemyHasItem[];
    /**
     * Shots left. Each attack spends one unless flagB is set. At 0 the player enters state 1, and
     * when that animation finishes this refills to 5.
     */
    private int ammo2;
    /**
     * Rerolled when globalTick % 100 is 50. Values 0 to 3 choose which type 21 variant is active:
     * 264, 267, 210 or 268.
     */
    private int bossPattern;
    private int bossPhase;
    /**
     * Counts mode-0 close-range hits on type 5, 6 and 22 sprites.
     */
    private int debrisX;
    /**
     * Incremented once per enemy, when its hurt animation ends with hp at or below 0.
     */
    private int deathCount;
    private int battleMode;
    /**
     * Selects the end rule and the spawn rules. 0 ends at heat 10 and loads extra sections on
     * phase changes. 1 adds the countdown and ends at heat 6. 2 ends at any heat, drops spawn
     * items in sub-phase 1 and ignores the action toggle.
     */
    private int difficulty2;
    private int scriptIndex;
    /**
     * While scriptPlaying is set, scriptCommands[scriptIndex] is executed, and each of the four
     * recognised commands clears the flag, so one step runs on one tick.
     */
    private boolean scriptPlaying;
    private int hudX, hudY;
    private String scriptCommands[];

    /**
     * Advances one tick in a fixed order: end conditions, phase triggers, script step, input
     * requests, effects, sprite AI, spawns and timers, then movement or attack. The whole body
     * sits in one try block. An exception, or the early return after an accepted fire request,
     * leaves the rest of that tick undone.
     */
    private void updateGame()
    {
        // Countdown mode. The countdown drops by one every 20 ticks, so a countdown of 30 lasts
        // 600 ticks before bonusShown is raised. Heat of 6 or more ends it sooner.
        if(difficulty2 == 1)
        {
            if(globalTick % 20 == 0)
            {
                countdown--;
            }
            if(countdown <= 0)
            {
                countdown = 0;
                bonusShown = true;
            }
            if(heat >= 6)
            {
                bonusShown = true;
            }
        }
        // The other difficulties end on heat alone: 10 on difficulty2 0, and the first point of
        // heat on difficulty2 2.
        if(difficulty2 == 0 && heat >= 10)
        {
            bonusShown = true;
        }
        if(difficulty2 == 2 && heat > 0)
        {
            bonusShown = true;
        }
        try{
            // Chief phase start. Once battleIndex reaches bossTrigger, sub-phase 1 begins and
            // every type 23 sprite is activated so the loop below runs its AI. The stage2 == 0
            // test makes this happen only once.
            if (stage == 3 && stage2 == 0 && battleIndex >= bossTrigger) {
                stage2 = 1;
                autoAdvance = true;
                if(difficulty2 == 0){loadAlternateSection(3, 4);}
                for (int iterator = 0; iterator < spriteCount; iterator++) {
                    if (sprites[iterator].type == 23) {
                        sprites[iterator].active = true;
                    }
                }
            }

            // While bossPhase stays 1 on difficulty2 0, this loads section (3, 3) and sets
            // autoAdvance on every tick. On other difficulties the type 23 handler moves bossPhase
            // past 1.
            if(stage == 3 && bossPhase == 1 && difficulty2 == 0)
            {
                loadAlternateSection(3, 3);
                autoAdvance = true;
            }
            // Flags set here or earlier in the tick are acted on in the same tick. A flag raised
            // later in the tick waits for the next one.
            if(autoAdvance && currentLevel != 30)
            {
                setNextState(30);
            }
            // Counts the refusal block down, clamping at 0 before clearing the flag.
            if (blockFlag) {
                blockTicks--;
                if (blockTicks <= 0) {
                    blockTicks = 0;
                    blockFlag = false;
                }
            }
            // Script entries are a two-letter command followed by a packed numeric argument
            if (scriptPlaying) {
                // Both substrings assume at least two characters and a numeric tail. Otherwise an
                // exception reaches the outer catch, and the rest of this tick is skipped.
                String command = scriptCommands[scriptIndex].substring(0, 2);
                int index = Integer.parseInt(scriptCommands[scriptIndex].substring(2));
                if (command.equals("go")) {
                    // go packs row and column as two digits each: 1234 gives y 12 and x 34. These
                    // go to centerCamera after the HUD and player positions and offsets are
                    // zeroed.
                    int y = index / 100;
                    int x = index % 100;
                    hudY = 0; hudX = 0;
                    player.x = 0; player.y = 0;
                    player.offsetX = 0; player.offsetY = 0;
                    centerCamera(y, x);
                    loading = false;
                    scriptPlaying = false;
                }
                if (command.equals("to")) {
                    // to packs three two-digit fields: 30512 gives stage 3, camY 5 and cursorRow
                    // 12, and then state 7 is entered.
                    int k = index / 10000;
                    int j = (index % 10000) / 100;
                    int i = index % 100;
                    stage = k;
                    camY = j; cursorRow = i;
                    enterState(7);
                    scriptPlaying = false;
                }
                if (command.equals("sg")) {
                    // sg reads the digits above one million and the next two digits. For example,
                    // 3040000 loads section (3, 4), and the last four digits are ignored.
                    loadSection(index / 1000000, (index % 1000000) / 10000);
                    scriptPlaying = false;
                }
                if (command.equals("cs")) {
                    // cs passes its whole numeric argument as the next state.
                    setNextState(index);
                    scriptPlaying = false;
                }
            }
            // Forces the reload animation (state 1) unless an attack is in progress.
            if (fullScreenReady && !attacking) {
                player.setState(1);
                loading = true;
                clearKeyStates();
            }
            if (introPlayed) {
                clearKeyStates();
            }
            if (ammoWarned) {
                clearKeyStates();
            }
            // A fire request is honoured only outside a reload (player state 1), outside an
            // attack, while bgmPlaying is false, and in tutorial mode only from levelCount 2.
            if(fireRequested && player.state != 1 && !attacking && !bgmPlaying && (tutorialMode && levelCount >= 2 || !tutorialMode))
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
                blockFlag = true;
                blockTicks = 10;
            }
            if(hintVisible)
            {
                clearKeyStates();
            }
            if(downRequested)
            {
                clearKeyStates();
            }
            if(fireKeyDown)
            {
                clearKeyStates();
                menuIndex = 0;
                setNextState(16);
            }
            // Only active, non-null effects below effectCount are updated.
            for (int iterator = 0; iterator < effectCount; iterator++) {
                if (effects[iterator] != null && effects[iterator].active) {
                    effects[iterator].update();
                }
            }
            for(int i = 0; i < spriteCount; i++)
            {
                // This runs before the active test, so a type 21 sprite switched on here is
                // updated in the same pass. For example, bossPattern 2 activates only variant 210
                // and deactivates all others. A bossPattern outside 0 to 3 leaves them unchanged.
                if (sprites[i].type == 21) {
                    if (bossPattern == 0) {
                        if(sprites[i].variant == 264)
                            {sprites[i].active = true;}
                        else
                            {sprites[i].active = false;}
                    }
                    if (bossPattern == 1) {
                        if(sprites[i].variant == 267)
                            {sprites[i].active = true;}
                        else
                            {sprites[i].active = false;}
                    }
                    if (bossPattern == 2) {
                        if(sprites[i].variant == 210)
                            {sprites[i].active = true;}
                        else
                            {sprites[i].active = false;}
                    }
                    if (bossPattern == 3) {
                        if (sprites[i].variant == 268)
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
                        // minion that died. While battleIndex is under 10, frameCounter % 10 of 0
                        // to 4 picks the left spawn band (bounds 105 and 135), and 5 to 9 picks
                        // the right band (225 and 245).
                        if(killBonus == true)
                        {
                            killBonus = false;
                            if(battleIndex < 10)
                            {
                                if(frameCounter % 10 < 5)
                                    {spawnAnimatedSprite(22, 0, GraphicsUtil.random(105, 135), GraphicsUtil.random(198, 208));}
                                if(frameCounter % 10 >= 5)
                                    {spawnAnimatedSprite(22, 0, GraphicsUtil.random(225, 245), GraphicsUtil.random(198, 208));}
                            }
                        }
                        // A hit minion plays its hurt animation, then recovers with hp above 0 or
                        // starts dying. Only when the death animation ends is it deactivated,
                        // counted in battleIndex, and killBonus raised.
                        if(s.type == 22)
                        {
                            Sprite self = s;
                            if (self.hit)
                            {
                                if (self.state != Sprite.ANIM_MINION_DIE) self.setState(Sprite.ANIM_MINION_HURT);
                                if (self.state == Sprite.ANIM_MINION_HURT && self.anim.finished)
                                {
                                    if (self.hp > 0) { self.hit = false; self.setState(0); }
                                    if (self.hp <= 0) { deathCount++; self.setState(Sprite.ANIM_MINION_DIE); }
                                }
                                if (self.state == Sprite.ANIM_MINION_DIE && self.anim.finished) { self.hit = false; self.active = false; killBonus = true; battleIndex++; }
                            }
                            else if(!self.firing)
                            {
                                self.setState(0);
                                self.walk(self.direction);
                                // Patrols within 40 pixels either side of homeX, reversing
                                // direction past either bound.
                                if (self.x > self.homeX + 40) self.direction = 2;
                                if (self.x < self.homeX - 40) self.direction = 3;
                                // Fires only while x is strictly between 155 and 215, on every
                                // tenth tick, after a random roll. A second roll can also call
                                // closePanel(11).
                                if (self.x < 215 && self.x > 155 && globalTick % 10 == 0 && GraphicsUtil.random(0, 30) < 20) { self.firing = true; if(GraphicsUtil.random(0, 100) < 33){closePanel(11); } }
                            }
                            else
                            {
                                self.setState(Sprite.ANIM_MINION_ATTACK);
                                if(self.anim.finished == true)
                                {
                                    if(self.state == Sprite.ANIM_MINION_ATTACK){self.setState(0);}
                                    self.firing = false;
                                }
                            }
                        }
                        // Chief behaviour. In stage 3 it depends on bossPhase and stage2; in stage
                        // 2 it just idles in state 0.
                        if(s.type == 23)
                        {
                            if(stage == 3)
                            {
                                // With bossPhase 1 the chief is removed and killBonus raised. On
                                // difficulty2 other than 0, bossPhase moves to 2 here. On 0 it
                                // stays 1, and the check near the top keeps loading section (3,
                                // 3).
                                if(bossPhase == 1)
                                {
                                    if(difficulty2 != 0)
                                    {
                                        bossPhase++;
                                    }
                                    s.active = false;
                                    killBonus = true;
                                }
                                if(stage2 == 1)
                                {
                                    Sprite self = s;
                                    // A stunned chief (stunned by a mode-0 close-range hit) skips
                                    // all AI. When the stun animation ends, bonusShown is set and
                                    // section (3, 2) loaded.
                                    if(self.state != Sprite.ANIM_CHIEF_STUN)
                                    {
                                        if (self.hit)
                                        {
                                            if (self.state != Sprite.ANIM_CHIEF_DIE) self.setState(Sprite.ANIM_CHIEF_HURT);
                                            if (self.state == Sprite.ANIM_CHIEF_HURT && self.anim.finished)
                                            {
                                                if (self.hp <= 0) { self.setState(Sprite.ANIM_CHIEF_DIE); deathCount++; }
                                                else{self.setState(Sprite.ANIM_CHIEF_WALK); self.hit = false;}
                                            }
                                            // When the death animation finishes, sub-phase 2
                                            // begins and autoAdvance is set. Difficulty2 0 also
                                            // loads section (3, 1).
                                            if (self.state == Sprite.ANIM_CHIEF_DIE && self.anim.finished) { self.hit = false; autoAdvance = true; stage2 = 2; if(difficulty2 == 0){loadAlternateSection(3, 1);}}
                                        }
                                        else if(!self.firing)
                                        {
                                            if(self.state != Sprite.ANIM_CHIEF_ATTACK)
                                            {
                                                self.setState(Sprite.ANIM_CHIEF_WALK);
                                                self.walk(self.direction);
                                                if (self.x > self.homeX + 50) self.direction = 2;
                                                if (self.x < self.homeX - 50) self.direction = 3;
                                            }
                                            // An attack starts on ticks where globalTick % 30 is
                                            // 15, after a random roll. On animation frame 1 firing
                                            // is set and closePanel(11) called, and walking
                                            // resumes once the animation finishes.
                                            if (globalTick % 30 == 15 && GraphicsUtil.random(0, 30) < 20) { self.setState(Sprite.ANIM_CHIEF_ATTACK); }
                                            if(self.state == Sprite.ANIM_CHIEF_ATTACK && self.anim.frame == 1){self.firing = true; closePanel(11);}
                                        }
                                        else if(self.anim.finished == true)
                                        {
                                            if(self.state == Sprite.ANIM_CHIEF_ATTACK){self.setState(Sprite.ANIM_CHIEF_WALK);}
                                            self.firing = false;
                                        }
                                    } else if(self.anim.finished){bonusShown = true; loadAlternateSection(3, 2);}
                                }
                                // In sub-phase 2 the chief is held in its death pose.
                                if(stage2 == 2)
                                    {s.setState(Sprite.ANIM_CHIEF_DIE);}
                            }
                            if(stage == 2){s.setState(0);}
                        }
                        if(s.type == 21)
                        {
                            // Turret type. On ticks where globalTick % 30 is 15 a roll may start a
                            // shot, and a second roll may call openPanel(11). The fire animation
                            // plays until it finishes.
                            if (!s.firing) { s.setState(0); if (globalTick % 30 == 15 && GraphicsUtil.random(0, 10) > 4) { s.firing = true; if(GraphicsUtil.random(0, 100) < 33){openPanel(11); } } }
                            else
                            {
                                s.setState(Sprite.ANIM_TURRET_FIRE);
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
                                Sprite self = s;
                                // Records this sprite's x and y before any state change this tick.
                                deathY = self.x;
                                itemY = self.y;
                                if (self.hit)
                                {
                                    if (self.state != Sprite.ANIM_DIE) self.setState(Sprite.ANIM_HURT);
                                    if (self.state == Sprite.ANIM_HURT && self.anim.finished)
                                    {
                                        if (self.hp > 0) { self.hit = false; self.setState(Sprite.ANIM_WALK); }
                                        if (self.hp <= 0) { deathCount++; self.setState(Sprite.ANIM_DIE); }
                                    }
                                    if (self.state == Sprite.ANIM_DIE && self.anim.finished) { self.hit = false; self.active = false; alarmOn = false; }
                                }
                                else
                                {
                                    // Mood is rerolled on ticks where globalTick % 80 is 40 and
                                    // picks the stance in the middle and upper aggression bands.
                                    if (globalTick % 80 == 40) { self.mood = GraphicsUtil.random(0, 30); }
                                    // Aggression bands. Up to 25, the sprite patrols between x 50
                                    // and 300 and finishes any strike already started. From 26 to
                                    // 50 it taunts (mood 15 or more) or waits. Above 50 it aims or
                                    // guards and shoots.
                                    if(aggression <= 25)
                                    {
                                        if(!self.firing)
                                        {
                                            self.walk(self.direction);
                                            if(self.x >= 300){self.setState(0); self.direction = 2;}if(self.x < 50){self.setState(Sprite.ANIM_TURN); self.direction = 3;}
                                        }
                                        else{self.setState(Sprite.ANIM_STRIKE); if(self.anim.finished == true){self.firing = false; self.setState(0); self.walk(2);}}
                                    }
                                    else if(aggression > 25 && aggression <= 50)
                                    {
                                        if (self.mood >= 15) { self.setState(Sprite.ANIM_TAUNT); }
                                        else{self.setState(Sprite.ANIM_WAIT);}
                                    }
                                    else if(aggression > 50)
                                    {
                                        if(!self.firing)
                                        {
                                            // Mood under 10 aims, 10 to 19 guards, and 20 or more
                                            // advances within 8 pixels of homeX. Each of these can
                                            // start firing on ticks where globalTick % 20 is 10.
                                            if (self.mood < 10) { if(stage == 0){self.setState(Sprite.ANIM_AIM);} else {self.setState(Sprite.ANIM_GUARD);} if (globalTick % 20 == 10 && GraphicsUtil.random(0, 30) < 20) {self.firing = true; if(GraphicsUtil.random(0, 100) < 25){openPanel(11); } }}
                                            else{
                                                if (self.mood < 20) { self.setState(Sprite.ANIM_GUARD); } else{self.setState(Sprite.ANIM_ADVANCE);}
                                                if (globalTick % 20 == 10 && GraphicsUtil.random(0, 30) < 20) {self.firing = true; if(GraphicsUtil.random(0, 100) < 25){openPanel(11); } }}
                                            if(self.state == Sprite.ANIM_ADVANCE){
                                                self.walk(self.direction);
                                                if(self.x > self.homeX + 8){self.direction = 2;}
                                                if(self.x < self.homeX - 8){self.direction = 3;}}
                                        }
                                        else
                                        {
                                            // Firing swaps the current stance for its firing
                                            // variant, and the stance is restored once that
                                            // animation ends.
                                            if(self.state == Sprite.ANIM_AIM){self.setState(Sprite.ANIM_AIM_FIRE);}
                                            if(self.state == Sprite.ANIM_GUARD || self.state == Sprite.ANIM_ADVANCE){self.setState(Sprite.ANIM_GUARD_FIRE);}
                                            if(self.anim.finished == true)
                                            {if(self.state == Sprite.ANIM_AIM_FIRE){self.setState(Sprite.ANIM_AIM);}
                                                if(self.state == Sprite.ANIM_GUARD_FIRE){self.setState(Sprite.ANIM_GUARD);}self.firing = false;
                                            }
                                        }
                                    }
                                }
                            }
                            if(stage == 2)
                            {
                                Sprite self = s;
                                if (self.hit)
                                {
                                    if (self.state != Sprite.ANIM_DIE) self.setState(Sprite.ANIM_HURT);
                                    if (self.state == Sprite.ANIM_HURT && self.anim.finished)
                                    {
                                        if (self.hp > 0) { self.hit = false; self.setState(Sprite.ANIM_WALK); }
                                        if (self.hp <= 0) { deathCount++; self.setState(Sprite.ANIM_DIE); }
                                    }
                                    // On death this clears defeatedFlags[2], which counts toward
                                    // finishing stage 2 sub-phase 0.
                                    if (self.state == Sprite.ANIM_DIE && self.anim.finished) { self.hit = false; self.active = false; defeatedFlags[2] = false; }
                                }
                                else
                                {
                                    // At aggression 50 or less, the sprite walks left until it
                                    // reaches homeX, then holds the arrive pose facing direction
                                    // 2.
                                    if(globalTick % 80 == 40){self.mood = GraphicsUtil.random(0, 30);} if(aggression <= 50)
                                    {
                                        if(self.x > self.homeX)
                                        {
                                            self.walk(2);
                                            self.setState(Sprite.ANIM_WALK);
                                        }
                                        else
                                        {
                                            self.setState(Sprite.ANIM_ARRIVE);
                                            self.face((byte) 2);
                                        }
                                    }else if(aggression > 50)
                                    {
                                        if(!self.firing)
                                        {
                                            self.walk(self.direction);
                                            // Patrols between homeX-1 and homeX+16. It fires only
                                            // from x 36 on, on every tenth tick, after a roll.
                                            if (self.x > self.homeX + 16) {
                                                self.direction = 2;
                                                self.setState(Sprite.ANIM_WALK);
                                            }
                                            if (self.x < self.homeX - 1) {
                                                self.direction = 3;
                                                self.setState(Sprite.ANIM_WALK);
                                            }
                                            if(self.x >= 36 && globalTick % 10 == 0 && GraphicsUtil.random(0, 30) < 20) {self.firing = true; if(GraphicsUtil.random(0, 100) < 33){openPanel(11); } }
                                        }
                                        else
                                        {
                                            if(self.state == Sprite.ANIM_READY || self.state == Sprite.ANIM_WALK){self.setState(Sprite.ANIM_STRIKE);}
                                            if(self.anim.finished == true)
                                            {if(self.state == Sprite.ANIM_STRIKE){self.setState(Sprite.ANIM_READY);}self.firing = false;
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
                                if (s.state != Sprite.ANIM_BOSS_DIE) s.setState(Sprite.ANIM_BOSS_HURT);
                                if (s.state == Sprite.ANIM_BOSS_HURT && s.anim.finished)
                                {
                                    if (s.hp > 0) { s.hit = false; s.setState(Sprite.ANIM_ADVANCE); }
                                    if (s.hp <= 0) { deathCount++; s.setState(Sprite.ANIM_BOSS_DIE); }
                                }
                                // Which defeatedFlags entry clears depends on the sprite's y: 192
                                // clears index 0 and 280 clears index 1. A type 6 sprite at any
                                // other y clears none.
                                if (s.state == Sprite.ANIM_BOSS_DIE && s.anim.finished) { s.hit = false; s.active = false; if(s.y == 192){defeatedFlags[0] = false;}if(s.y == 280){defeatedFlags[1] = false;} }
                            }
                            else
                            {
                                // The cut-off here is below 50 versus 50 or more. At exactly 50 a
                                // type 6 sprite already fights, while a stage-2 type 5 sprite
                                // still approaches.
                                if(globalTick % 80 == 40){s.mood = GraphicsUtil.random(0, 30);} if(aggression < 50)
                                {
                                    if(s.x < s.homeX)
                                    {
                                        s.walk(3);
                                        s.setState(Sprite.ANIM_ADVANCE);
                                    }
                                    else
                                    {
                                        s.setState(Sprite.ANIM_HALT);
                                        s.face((byte) 2);
                                    }
                                }else if(aggression >= 50)
                                {
                                    if(!s.firing)
                                    {
                                        s.setState(Sprite.ANIM_ADVANCE);
                                        s.walk(s.direction);
                                        if (s.x > s.homeX + 5) s.direction = 2;
                                        if (s.x < s.homeX - 5) s.direction = 3;
                                        // Patrols within 5 pixels of homeX and fires only at x 251
                                        // or less.
                                        if(s.x <= 251 && globalTick % 10 == 0 && GraphicsUtil.random(0, 30) < 20) {s.firing = true; if(GraphicsUtil.random(0, 100) < 33){openPanel(11); } }
                                    }
                                    else
                                    {
                                        if(s.state == Sprite.ANIM_GUARD || s.state == Sprite.ANIM_ADVANCE){s.setState(Sprite.ANIM_GUARD_FIRE);}
                                        if(s.anim.finished == true)
                                        {
                                            if(s.state == Sprite.ANIM_GUARD_FIRE){s.setState(Sprite.ANIM_GUARD);}s.firing = false;
                                        }
                                    }
                                }
                            }
                        }
                        // Snaps type 1 sprites on the y axis, or on the x axis in stage 2. The
                        // argument is 11 while bgmPlaying and 19 otherwise.
                        if(s.type == 1 && bossFlag)
                        {
                            if (bgmPlaying)
                            {
                                if (stage != 2) snapY(s, 11);
                                if (stage == 2) snapX(s, 11);
                            }
                            if (!bgmPlaying)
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
                                    s.setState(0);
                                    if(globalTick % 30 == 15 && GraphicsUtil.random(0, 10) > 5){s.firing = true; if(GraphicsUtil.random(0, 100) < 33){openPanel(11); } }
                                }
                                else
                                {
                                    s.setState(Sprite.ANIM_SHOOT);
                                    if(s.anim.finished == true)
                                    {
                                        s.firing = false;
                                    }
                                }
                            }
                            if(stage == 1){
                                if(aggression <= 50){
                                    // At low aggression, mood 10 or less looks around. Above 10
                                    // the sprite paces within 3 pixels of homeX, choosing the pace
                                    // animation by direction.
                                    if(globalTick % 80 == 40){s.mood = GraphicsUtil.random(0, 30);}
                                    if(s.mood <= 10){s.setState(Sprite.ANIM_LOOK);}
                                    if(s.mood > 10){s.pace(s.direction);
                                        if(s.direction == 3){s.setState(Sprite.ANIM_PACE_RIGHT);}
                                        if(s.direction == 2){s.setState(Sprite.ANIM_PACE_LEFT);}
                                        if(s.x < s.homeX - 3){s.direction = 3;}
                                        if(s.x > s.homeX + 3){s.direction = 2;}}
                                }else{
                                    if(!s.firing){s.setState(0); if(globalTick % 30 == 15 && GraphicsUtil.random(0, 10) > 5){s.firing = true; if(GraphicsUtil.random(0, 100) < 33){openPanel(11); } }}
                                    else{s.setState(Sprite.ANIM_SHOOT); if(s.anim.finished == true){s.firing = false;}}
                                }}
                            if(stage == 2){
                                if(aggression <= 50){
                                    if(globalTick % 80 == 40){s.mood = GraphicsUtil.random(0, 30);}
                                    if(s.mood <= 10){s.setState(Sprite.ANIM_LOOK);}
                                    if(s.mood > 10){s.pace(s.direction);
                                        if(s.direction == 3){s.setState(Sprite.ANIM_PACE_RIGHT);}
                                        if(s.direction == 2){s.setState(Sprite.ANIM_PACE_LEFT);}
                                        if(s.x < s.homeX - 3){s.direction = 3;}
                                        if(s.x > s.homeX + 3){s.direction = 2;}}
                                }else{
                                    // When not firing in stage 2, the sprite snaps to one of four
                                    // columns. Below 112 it goes to 86 if past 77, otherwise to
                                    // 67. From 112 to 174 it goes to 159, and from 175 up to 194.
                                    // For example, x 100 becomes 86.
                                    if(!s.firing){s.setState(0); if(s.x < 112){if(s.x > 77){s.x = 86;}else{s.x = 67;}}else if(s.x >= 112 && s.x < 175){s.x = 159;}else if(s.x >= 175){s.x = 194;} if(globalTick % 30 == 15 && GraphicsUtil.random(0, 10) > 5){s.firing = true; if(GraphicsUtil.random(0, 100) < 33){openPanel(11); } }}
                                    else{s.setState(Sprite.ANIM_SHOOT); if(s.anim.finished == true){s.firing = false;}}
                                }
                            }
                        }
                        if(s.type == 4){
                            // In stage 1 sub-phases 1 to 3 this type only fires, on ticks where
                            // globalTick % 30 is 15, after a roll.
                            if(stage == 1 && (stage2 == 1 || stage2 == 2 || stage2 == 3)){
                                if(!s.firing){
                                    s.setState(0);
                                    if(globalTick % 30 == 15 && GraphicsUtil.random(0, 10) > 5){s.firing = true; if(GraphicsUtil.random(0, 100) < 33){openPanel(11); } }
                                }
                                else
                                {
                                    s.setState(Sprite.ANIM_SHOOT);
                                    if(s.anim.finished == true)
                                    {
                                        s.firing = false;
                                    }
                                }
                            }
                            if(stage == 0 || (stage == 1 && stage2 == 0)){
                                if(aggression <= 50){
                                    if(!s.firing){
                                        s.setState(0);
                                        // At low aggression it wanders on a roll within 1 pixel of
                                        // homeX. A shot already in progress is left as it stands.
                                        if(GraphicsUtil.random(0, 10) > 5){s.wander(s.direction);}
                                        if(s.x < s.homeX - 1){s.direction = 3;}
                                        if(s.x > s.homeX + 1){s.direction = 2;}
                                    }
                                }else{
                                    if(!s.firing){s.setState(0); if(globalTick % 30 == 15 && GraphicsUtil.random(0, 10) > 5){s.firing = true; if(GraphicsUtil.random(0, 100) < 25){openPanel(11); } }}
                                    else{s.setState(Sprite.ANIM_SHOOT); if(s.anim.finished == true){s.firing = false;}}
                                }}
                        }
                    }
                    // Escort logic. It runs for any active type 7 sprite, outside the per-type
                    // block above.
                    if(sprites[i].type == 7)
                    {
                        Sprite self = sprites[i];
                        guideX = self.x;
                        deathX = self.y;
                        if(stage == 1)
                        {
                            if(stage2 == 1)
                            {
                                // Its x decides playerLeftHalf, and reaching x 240 ends sub-phase
                                // 1, loads section (1, 2), sets autoAdvance and resets
                                // battleIndex.
                                if(self.x < 192){playerLeftHalf = false;}else{playerLeftHalf = true;}
                                if(self.x >= 240){stage2 = 2; loadAlternateSection(1, 2); autoAdvance = true; battleIndex = 0;}
                                // Check for any living enemies
                                boolean hasAliveEnemy = false;
                                for(int j = 0; j < 9; j++){if(enemyAlive[j]){hasAliveEnemy = true; break;}}
                                // A raised alarm counts as a living enemy, so the escort keeps
                                // hiding until the alarm sprite dies.
                                if(alarmOn){hasAliveEnemy = true;}
                                if(hasAliveEnemy)
                                    {self.setState(Sprite.ANIM_ESCORT_HIDE);}
                                if(!hasAliveEnemy)
                                {if(self.x < 30 || self.x >= 190){self.run(3); self.setState(Sprite.ANIM_ESCORT_RUN);}
                                    if(self.x >= 30 && self.x < 190){self.step(3); self.setState(0);}
                                }
                            }
                            // Sub-phase 2 runs right and deactivates the escort once x passes 290.
                            if(stage2 == 2)
                            {self.run(3);
                                self.setState(Sprite.ANIM_ESCORT_RUN);
                                if(self.x > 290){self.active = false;}
                            }
                            if(stage2 == 3)
                            {
                                // Sub-phase 3 heads left, and below x 5 moves to sub-phase 4 with
                                // section (1, 4). Here only enemyAlive is checked, not alarmOn.
                                if(self.x < 5){stage2 = 4; loadAlternateSection(1, 4); autoAdvance = true;}
                                boolean hasAliveEnemy = false;
                                for(int j = 0; j < 9; j++){if(enemyAlive[j]){hasAliveEnemy = true; break;}}
                                if(hasAliveEnemy){self.setState(Sprite.ANIM_ESCORT_HIDE_BACK);}
                                if(!hasAliveEnemy)
                                {if(self.x < 30 || self.x >= 190){self.run(2); self.setState(Sprite.ANIM_ESCORT_RUN_BACK);}
                                    if(self.x >= 30 && self.x < 190){self.step(2); self.setState(Sprite.ANIM_ESCORT_WALK);}
                                }
                            }
                        }
                    }
                }
            }

            // Empty ammo starts the reload (state 1) and requests the first hint, but only outside
            // an attack and without flagB.
            if (ammo2 <= 0 && !attacking && !flagB)
            {
                if(hintStage == 0)hintStage = 1;
                player.setState(1);
            }
            if(heat > 1)
                {if(killCount == 0){killCount = 1;}}
            updateGauge();

            // Tutorial steps in stage 0. exitPrompted with levelCount 0 loads section (0, 0) on
            // every tick it holds, and step 1 loads (0, 1) when frameCounter % 20 is 10. The hint
            // and kill stages move from 1 to 2, so their sections load once.
            if(stage == 0 && tutorialMode)
            {
                if(exitPrompted && levelCount == 0){bossIntro = false; loadSection(0, 0);}
                if(levelCount == 1 && frameCounter % 20 == 10){bossIntro = false; loadSection(0, 1);}
                if(hintStage == 1) { bossIntro = true; hintStage = 2; loadSection(0, 8); }
                if(hintStageB == 1) { bossIntro = true; hintStageB = 2; bossDefeated2 = true; loadSection(0, 9); }
                if(killCount == 1) { bossIntro = true; killCount = 2; flagD = true; loadSection(0, 10); }
            }
            if (globalTick % 100 == 50) { bossPattern = GraphicsUtil.random(0, 3); }
            // One-shot request that starts the toggle into bgmPlaying, only when no mode, slide or
            // bossFlag is already set.
            if(bgmPaused)
            {bgmPaused = false; if(!bgmPlaying && !healing && !bossFlag){bgmPlaying = true; healing = true; bossFlag = true;}}
            // The end of the reload animation refills ammo2 to 5 and clears loading. The end of
            // the attack animation (state 2) just returns to state 0.
            if(player.state == 1 && player.anim.finished)
            {loading = false; ammo2 = 5; player.setState(0);}
            if(player.state == 2 && player.anim.finished)
            {player.setState(0);}
            if(bonusShown)
            {
                if(difficulty2 == 0){loadAlternateSection(0, 3);}
                autoAdvance = true;
            }
            if(bgmPlaying && globalTick % 70 == 0 && heat > 0)heat--;
            // Each stage 0 map splits the x axis into three bands. On map 3, x below 43 is 0, 43
            // to 84 is 1, and 85 to 127 is 2. At x 128 or more the previous value is kept.
            if(stage == 0){
                if(mapId == 3){
                    if(player.x < 43){chainCount = 0;}if(player.x >= 43 && player.x < 85){chainCount = 1;} if(player.x >= 85 && player.x < 128){chainCount = 2;}
                }
                if(mapId == 8){
                    if(player.x < 160){chainCount = 0;}if(player.x >= 160 && player.x < 192){chainCount = 1;} if(player.x >= 192 && player.x < 224){chainCount = 2;}
                }
                if(mapId == 5){
                    if(player.x < 256){chainCount = 0;}if(player.x >= 256 && player.x < 288){chainCount = 1;} if(player.x >= 288 && player.x < 320){chainCount = 2;}
                }
                if(mapId == 4){
                    if(player.x < 240){chainCount = 0;}if(player.x >= 240 && player.x < 272){chainCount = 1;} if(player.x >= 272 && player.x < 304){chainCount = 2;}
                }
            }
            // Stage 1 maps form a grid of x and y bands. For example, on map 1, x 70 and y 50 is
            // right of 63 and in the 39 to 70 row, so chainCount is 4.
            if(stage == 1){
                if(mapId == 1){if(player.x < 63){if(player.y < 39){chainCount = 0;}if(player.y >= 39 && player.y < 71){chainCount = 1;} if(player.y >= 71){chainCount = 2;}}
                    if(player.x >= 63){if(player.y < 39){chainCount = 3;}if(player.y >= 39 && player.y < 71){chainCount = 4;} if(player.y >= 71){chainCount = 5;}}}
                if(mapId == 2){if(player.x < 155){if(player.y < 39){chainCount = 0;}if(player.y >= 39 && player.y < 71){chainCount = 1;} if(player.y >= 71){chainCount = 2;}}
                    if(player.x >= 155){if(player.y < 51){chainCount = 3;}if(player.y >= 51){chainCount = 4;}}}
                if(mapId == 3){if(player.y < 155){if(player.x < 55){chainCount = 0;}if(player.x >= 55){chainCount = 1;}}
                    if(player.y >= 155){if(player.x < 55){chainCount = 2;}if(player.x >= 55){chainCount = 3;}}}
                if(mapId == 4){if(player.y < 155){if(player.x < 170){chainCount = 0;}if(player.x >= 170){chainCount = 1;}}
                    if(player.y >= 155){if(player.x < 170){chainCount = 2;}if(player.x >= 170){chainCount = 3;}}}
            }
            if(stage == 2 && mapId == 2){if(player.y < 216){chainCount = 0;}else{chainCount = 1;}}
            // Sub-phase 0 ends once defeatedFlags 0 to 6 are all false. Then stage2 becomes 1,
            // battleMode 2 and autoAdvance is set, and difficulty2 0 also loads section (2, 1).
            if(stage == 2 && stage2 == 0)
            {
                boolean hasAliveEnemy = false;
                for(int j = 0; j < 7; j++)
                {
                    if(defeatedFlags[j])
                    {
                        hasAliveEnemy = true;
                        break;
                    }
                }
                if(!hasAliveEnemy)
                {
                    stage2 = 1;
                    if(difficulty2 == 0)loadAlternateSection(2, 1);
                    autoAdvance = true;
                    battleMode = 2;
                }
            }
            if(stage == 1)
            {
                // Each spawn picks a random slot, using bounds 0 and 8 for the nine slots. An
                // occupied slot means no spawn that interval. Difficulty2 2 spawns every 120 ticks
                // without items.
                if(difficulty2 == 2 && stage2 == 1 && globalTick % 120 == 60)
                {
                    int i = GraphicsUtil.random(0, 8);
                    if(!enemyAlive[i])
                    {enemyAlive[i] = true; spawnAnimatedSprite(4, 0, hitboxWidths[i], hitboxHeights[i]);
                    }
                }
                // Other difficulties also spawn every 120 ticks in sub-phase 1, adding a type 26
                // item where enemyHasItem is set.
                if(difficulty2 != 2 && stage2 == 1)
                {
                    if(globalTick % 120 == 60)
                    {
                        int i = GraphicsUtil.random(0, 8);
                        if(!enemyAlive[i])
                        {enemyAlive[i] = true; spawnAnimatedSprite(4, 0, hitboxWidths[i], hitboxHeights[i]); if(enemyHasItem[i]){spawnAnimatedSprite(26, 0, hitboxWidths[i] + 3, hitboxHeights[i]);}
                        }
                    }
                    // While the escort stays below x 192, the counter rises once per tick. When it
                    // passes 180, alarmOn is raised, a type 5 sprite spawns at (300, 250), and the
                    // counter resets.
                    if(!playerLeftHalf && !alarmOn)
                    {
                        alarmTicks++;
                        if(alarmTicks > 180)
                        {alarmOn = true; spawnAnimatedSprite(5, 0, 300, 250); alarmTicks = 0;}
                    }
                }
                // Sub-phase 2 spawns every 60 ticks and sub-phase 3 every 80, both with items.
                if(stage2 == 2 && globalTick % 60 == 30)
                {
                    int i = GraphicsUtil.random(0, 8);
                    if(!enemyAlive[i])
                    {enemyAlive[i] = true; spawnAnimatedSprite(4, 0, hitboxWidths[i], hitboxHeights[i]); if(enemyHasItem[i]){spawnAnimatedSprite(26, 0, hitboxWidths[i] + 3, hitboxHeights[i]);}
                    }
                }
                if(stage2 == 3 && globalTick % 80 == 40)
                {
                    int i = GraphicsUtil.random(0, 8);
                    if(!enemyAlive[i]){enemyAlive[i] = true; spawnAnimatedSprite(4, 0, hitboxWidths[i], hitboxHeights[i]); if(enemyHasItem[i]){spawnAnimatedSprite(26, 0, hitboxWidths[i] + 3, hitboxHeights[i]);}
                    }
                }
            }
            // For example, starting from 7 the next ticks see 6, then 5 (flash on, heat +1), 4, 3
            // (flash off), and down to 0, where dialogOpen closes. A timer set to 5 or less never
            // adds heat.
            if(flashTimer > 0)flashTimer--;
            if(flashTimer == 5) { dialogOpen = true; flashOn = true; heat++; }
            if(flashTimer <= 3){flashOn = false;}
            if(flashTimer <= 0){flashTimer = 0; dialogOpen = false;}
            updateZone();
            // For example, from 0 with bgmPlaying true, cursorStep reads 12, 24, 36 and 48 over
            // four ticks, and healing clears on the fifth. Input is ignored for all five ticks.
            if(healing)
            {
                if(bgmPlaying)
                {
                    if(stage != 2){if(cursorStep >= 48){cursorStep = 48; healing = false;} if(cursorStep < 48){cursorStep += 12;}}
                    if(stage == 2){if(cursorTimer >= 48){cursorTimer = 48; healing = false;} if(cursorTimer < 48){cursorTimer += 12;}}
                }
                if(!bgmPlaying)
                {
                    if(stage != 2){if(cursorStep <= 0){cursorStep = 0; healing = false;} if(cursorStep > 0){cursorStep -= 12;}}
                    if(stage == 2){if(cursorTimer <= 0){cursorTimer = 0; healing = false;} if(cursorTimer > 0){cursorTimer -= 12;}}
                }
            }
            else
            {
                // Only one input acts per tick, in this order: action toggle, up (face 0),
                // bossDefeated (face 1), downPressed (face 2), item3Requested (face 3), then
                // attack. Each move sets Sprite.moveDelay to 3 and scrolls only when isSpaceFree
                // allows, and with no input the delay counts down to 0.
                difficulty = 0;
                // On difficulty2 2 the action request is not handled here. In stage 3 it is
                // refused with a 10-tick block. Elsewhere it flips bgmPlaying and starts the
                // slide, and the second check cannot also fire because the first sets bossFlag.
                if(actionRequested && difficulty2 != 2)
                {
                    clearKeyStates();
                    if(stage == 3)
                    {
                        blockFlag = true;
                        blockTicks = 10;
                    }else{
                        if (bgmPlaying == false && healing == false && bossFlag == false){bgmPlaying = true; healing = true; bossFlag = true;}
                        if (bgmPlaying == true && healing == false && bossFlag == false){bgmPlaying = false; healing = true; bossFlag = true;}
                    }
                } else if(upPressed && !bgmPlaying)
                {Sprite.moveDelay = 3; player.face((byte) 0); if(isSpaceFree(player)){scrollCamera(0);}}
                else if(bossDefeated && !bgmPlaying)
                {Sprite.moveDelay = 3; player.face((byte) 1); if(isSpaceFree(player)){scrollCamera(1);}}
                else if(downPressed)
                {Sprite.moveDelay = 3; player.face((byte) 2); if(isSpaceFree(player)){scrollCamera(2);}}
                else if(item3Requested)
                {Sprite.moveDelay = 3; player.face((byte) 3); if(isSpaceFree(player)){scrollCamera(3);}}
                else if(actionHeld && !attacking && !bgmPlaying){
                    clearKeyStates();
                    // An attack needs ammo2 above 0. It zeroes ammo, sets attacking, adds 25
                    // aggression, spends a shot unless flagB is set, and plays player state 2.
                    if(ammo2 > 0)
                    {
                        ammo = 0;
                        attacking = true;
                        aggression += 25;
                        if (!flagB){ammo2--;}
                        player.setState(2);
                        // A type 11, 14, 15, 27 or 29 sprite overlapping the player in hit mode 0
                        // or 1 absorbs the attack, and then no enemy takes damage.
                        boolean enemyHit = false;
                        for(int j = 0; j < spriteCount; j++){if(sprites[j].type == 11 || sprites[j].type == 14 || sprites[j].type == 15 || sprites[j].type == 27 || sprites[j].type == 29){if(sprites[j].hits(player.x, player.y, 0)) enemyHit = true; if(sprites[j].hits(player.x, player.y, 1)) enemyHit = true;}}
                        if(!enemyHit){
                            for(int j = 0; j < spriteCount; j++){
                                if(sprites[j].type == 5 || sprites[j].type == 6 || sprites[j].type == 22){
                                    // Mode-0 hits cost 5 hp and spawn a hit effect 80 pixels above
                                    // a type 5 sprite, or 60 above types 6 and 22. Mode-1 hits
                                    // cost damageTable[weaponIndex], and a sprite caught by both
                                    // takes both.
                                    if(sprites[j].hits(player.x, player.y, 0)){sprites[j].hit = true; sprites[j].hp -= 5; debrisX++; if(sprites[j].type == 5){spawnHitEffect(sprites[j].x, sprites[j].y - 80);}if(sprites[j].type == 6){spawnHitEffect(sprites[j].x, sprites[j].y - 60);}if(sprites[j].type == 22){spawnHitEffect(sprites[j].x, sprites[j].y - 60);}}
                                    if(sprites[j].hits(player.x, player.y, 1)){sprites[j].hit = true; sprites[j].hp -= damageTable[weaponIndex];}
                                }
                                // The chief is stunned by a mode-0 hit and loses 1 hp per mode-1
                                // hit.
                                if(sprites[j].type == 23){
                                    if(sprites[j].hits(player.x, player.y, 0)){sprites[j].hit = true; sprites[j].setState(Sprite.ANIM_CHIEF_STUN);}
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
                if(ammo < 8){ammo++;}else{ammo = 8;}
                if(frameCounter == 15){attacking = false;}
            }
        }
        catch (Exception e) {
            // Any exception ends the tick here after printing a fixed line, and the steps after
            // the failure point do not run.
            System.out.println("@-----error-----@");
        }
    }
}
