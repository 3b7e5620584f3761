/*
 * Advances one tick of a shooting game drawn on a MIDP Canvas, with all logic in update(). First
 * it checks the exit conditions: the countdown or heat limit set by difficulty2, battleIndex
 * reaching bossTrigger in stages 1 and 2, or a fire request. Each of these stores battleMode and
 * the player's X/Y in circleX/circleY and then calls enterState(7). Next it handles the stage 0
 * tutorial chain, directional input, aim sway, and a shot with its hit tests, flash shake and
 * recoil. Last it steps every active sprite through its hit, death and patrol or attack cycle.
 * Everything passes through shared fields: static key flags, counters such as globalTick and
 * frameCounter, and the sprites[] and effects[] arrays.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Canvas that also implements Runnable; update() reads and writes nearly every field below, and
 * several of those fields are static, so their values belong to the class rather than to one
 * canvas.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private int phase = 0;
    private int alphaLimit = 128;
    private int stage2 = 0;
    private int scrollOffset = 0;
    private int camY = 0;
    private int cursorRow = 0;
    private int[] frameCache;
    private int[] frameDelays;
    private int currentLevel2;
    private boolean loaded;
    public static boolean musicOn = false;
    private int menuIndex;
    private String[] infoLines;
    public static int stage = 0;
    private static int elapsedTicks = 0;
    private int menuCursor2;
    private boolean bossActive;
    private int loadProgress;
    private int cameraY;
    private int coins;
    private byte[][] levelData2;
    private Image aimImage;
    private Image[] hudImages;
    private Image[] backgroundImages;
    private Image backgroundImage;
    private Image bottomBadge;
    private Image hudImage;
    private Image qrzHeadImage;
    private Image bossImage;
    private Image pauseImage;
    private Image[] uiImages;
    private static Image backgroundImage2 = null;
    private int animTick;
    private static Font font;
    private int state;
    private static int currentLevel = -1;
    /**
     * Public counter that every shot resets to 0; the recoil steps and the even-frame aim sway are
     * keyed to its value, and a shot ends only once it reaches 15.
     */
    public static int frameCounter = 0;
    /**
     * Time base for every periodic check in update(): the countdown every 20 ticks, the alert at
     * globalTick%70==35, the boss pattern reroll at %100==50, and enemy shot and behaviour rolls.
     * update() only reads it.
     */
    private static int globalTick = 0;
    /**
     * Static key flags read by update(); clearKeyStates() is called before every shot and before
     * leaving for state 7 on a fire request, a pause or fullScreenReady.
     */
    private static boolean actionHeld = false;
    private static boolean upPressed = false;
    /**
     * Read as the second direction input: it turns the player to face 1 and calls scrollCamera(1)
     * when there is room.
     */
    private static boolean bossDefeated = false;
    private static boolean downPressed = false;
    private static boolean item3Requested = false;
    /**
     * While set and no shot is running, the tick skips all player handling and enters state 7 with
     * battleMode 3.
     */
    private static boolean fullScreenReady = false;
    /**
     * When set and no shot is running, update() clears the keys, enters state 7 with battleMode 2
     * and returns before anything else is processed.
     */
    private static boolean fireRequested = false;
    /**
     * When set outside a shot, and with difficulty2 other than 2, the tick sets bgmPaused and
     * enters state 7 with battleMode 2 instead of handling movement or shooting.
     */
    private static boolean actionRequested = false;
    /**
     * Number of leading entries of sprites[] that the hit test and the behaviour loop visit.
     */
    private int spriteCount;
    /**
     * Number of used slots in effects[]; it grows only when a new kind-11 effect finds no dead
     * kind-11 slot to reuse.
     */
    private static int effectCount;
    private boolean dialogOpen;
    /**
     * Rises by one at the end of each flash (when flashTimer is 1). The limit that ends play
     * depends on difficulty2: 10 for 0, 6 for 1, and any value above 0 for 2.
     */
    private int heat;
    /**
     * Counts down by one per tick while player handling runs. Values 9 to 1 spawn an effect and
     * shake the view, and at 0 dialogOpen is cleared.
     */
    private int flashTimer;
    private Sprite player;
    private Sprite[] sprites;
    private Enemy[] spriteDefs;
    /**
     * Effect pool; only live effects of kind 11 or 13 are updated each tick, and dead kind-11
     * slots are reused.
     */
    private Effect[] effects;
    /**
     * Rises by 25 per shot and picks the enemy tier. At most 25 means calm patrol, 26 to 50 means
     * ALERT or DUCK, and above 50 means aim and fire. Starting from 0, three shots reach the
     * firing tier. The homeX 175 sprite in stage 2 splits at 50 instead.
     */
    private int aggression;
    /**
     * Per-shot step counter: reset to 0 on firing, then raised by one each attacking tick and held
     * at 8.
     */
    private int ammo;
    private boolean inTransition;
    /**
     * True from a shot until frameCounter reaches 15. While true, the exit checks that need
     * !attacking wait, and no new shot can start.
     */
    private boolean attacking;
    /**
     * Home coordinates indexed in step with enemyAlive; a dying sprite whose homeX and homeY both
     * match entry k is the one whose flag is cleared.
     */
    private int[] enemyXs;
    private int[] enemyYs;
    /**
     * Index into both damageTable and swayAmounts, so the weapon sets both zone-1 damage and how
     * far the aim drifts per step.
     */
    private int weaponIndex;
    private int[] damageTable;
    private int[] swayAmounts;
    private int difficulty;
    private int circleX;
    private int circleY;
    /**
     * One value shared by all calm, idle sprites. It is rerolled when globalTick%40==20 and
     * chooses REST (up to 20), LOOK (21 to 40) or STAND (above 40).
     */
    private int attackTimer;
    private boolean alertActive;
    /**
     * Ticks left in the current alert; an alert starts at 30 and turns alertActive off when it
     * reaches 0.
     */
    private int alertTimer;
    /**
     * Count of kills compared with battleIndex. In stage 1 with stage2 2, and in stage 2 with
     * stage2 1, reaching it advances stage2 and enters state 7.
     */
    private int bossTrigger;
    private int mapId;
    private boolean autoAdvance;
    /**
     * Set by shooting a type-25 sprite or by reaching an exit limit. Once no shot or flash is
     * running, each tick enters state 7 with battleMode 2 while it stays set.
     */
    private boolean bonusShown;
    private boolean tutorialMode;
    static int levelCount = 0;
    private boolean flagB;
    private boolean bossIntro;
    /**
     * pickupCount and enemyKills hold the aim point of the latest shot, the player position plus
     * the aim offset. That point is the hit-test point for damage zones 0 and 1.
     */
    private int pickupCount;
    private int enemyKills;
    private boolean bgmPaused;
    /**
     * Tutorial step flags shared with airTime. A value of 1 asks for a tutorial section on the
     * next free tick, and the flag then moves to 2. airTime also uses 3 for a second section and
     * then 4.
     */
    private int bonusA;
    private int bonusB;
    private int bonusC;
    private int airTime;
    /**
     * Set when a shot advances a tutorial step through a hit; while it is true, the post-shot
     * tutorial check leaves bonusA and bonusB alone.
     */
    private boolean cheatEnabled;
    /**
     * aimOffsetX and aimOffsetY move the aim point away from the player position; they drift only
     * while an alert is active.
     */
    private int aimOffsetX;
    private int aimOffsetY;
    /**
     * Sway direction for X: true means the offset shrinks. It flips when the offset reaches -6 or
     * 6, and ceilingHit does the same for Y.
     */
    private boolean swayDirX;
    private boolean ceilingHit;
    private int guideX;
    private int deathX;
    /**
     * Used only when difficulty2 is 1: it drops by one every 20 ticks and, once at or below 0, is
     * clamped to 0 and the tick leaves for state 7.
     */
    private int countdown;
    /**
     * Kills counted toward bossTrigger: stage 1 type-5 deaths while stage2 is 2, and every type-22
     * death.
     */
    private int battleIndex;
    static boolean bgmPlaying = false;
    /**
     * Per-map slots cleared when a matching sprite finishes dying. The same index means different
     * sprites depending on stage and mapId.
     */
    private boolean[] defeatedFlags;
    private boolean[] enemyAlive;
    /**
     * Shots remaining; a shot uses one unless flagB is set. At 0 with no shot running, the tick
     * enters state 7 with battleMode 3 but still runs the rest of its work.
     */
    private int ammo2;
    /**
     * Value 0 to 3 that picks which single stage 2 type-22 sprite is active. It is rerolled every
     * 100 ticks and whenever a type-22 sprite finishes dying.
     */
    private int bossPattern;
    private int debrisX;
    private int deathCount;
    /**
     * Mode passed along with enterState(7): 2 for the finishing and pause exits, 3 for running out
     * of shots or fullScreenReady.
     */
    private int battleMode;
    /**
     * Chooses the exit rule: 1 uses the countdown plus a heat limit of 6, 0 uses a heat limit of
     * 10, and 2 leaves on the first heat point and also ignores actionRequested.
     */
    private int difficulty2;

    // One game tick: end conditions, tutorial steps, player input and shooting, then enemy behaviour.
    private void update() {

        // Every exit below stores the player's X/Y in circleX/circleY before enterState(7) and
        // returns at once, so nothing else in the tick runs after the state change.
        if (difficulty2 == 1) {
            // With globalTick stepping by one, the countdown drops once every 20 ticks; a
            // countdown of 60 lasts 1200 ticks.
            if (globalTick % 20 == 0) countdown -= 1;
            if (countdown <= 0) {
                countdown = 0;
                bonusShown = true;
                battleMode = 2;
                circleX = player.X;
                circleY = player.Y;
                enterState(7);
                return;
            } else if (heat >= 6) {
                bonusShown = true;
                battleMode = 2;
                circleX = player.X;
                circleY = player.Y;
                enterState(7);
                return;
            }
        }

        // Difficulty 0 tolerates ten flashes; the tenth increment of heat (at flashTimer 1)
        // triggers the exit on the next tick.
        if (difficulty2 == 0 && heat >= 10) {
            bonusShown = true;
            battleMode = 2;
            circleX = player.X;
            circleY = player.Y;
            enterState(7);
            return;
        }

        // Difficulty 2 leaves after the very first completed flash.
        if (difficulty2 == 2) {
            if (heat > 0) {
                bonusShown = true;
                battleMode = 2;
                circleX = player.X;
                circleY = player.Y;
                enterState(7);
                return;
            }
        }

        // Stage 1 second phase: once battleIndex counts bossTrigger kills, stage2 moves to 3 and
        // guideX, deathX and autoAdvance are set before the state change. The stage2 change keeps
        // this branch from firing again.
        if (stage == 1 && stage2 == 2 && battleIndex >= bossTrigger) {
            stage2 = 3;
            guideX = 240;
            deathX = 238;
            autoAdvance = true;
            battleMode = 2;
            circleX = player.X;
            circleY = player.Y;
            enterState(7);
            return;
        }

        // Stage 2 counterpart: type-22 deaths raise battleIndex, and reaching bossTrigger moves
        // stage2 from 1 to 2.
        if (stage == 2 && stage2 == 1 && battleIndex >= bossTrigger) {
            stage2 = 2;
            autoAdvance = true;
            battleMode = 2;
            circleX = player.X;
            circleY = player.Y;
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
        if (fireRequested && !attacking) {
            clearKeyStates();
            battleMode = 2;
            circleX = player.X;
            circleY = player.Y;
            enterState(7);
            return;
        }

        // This branch has no return, so after entering state 7 the tick still runs the sprite loop
        // below; the else branch holds all player handling.
        if (bonusShown && !attacking && !dialogOpen) {
            battleMode = 2;
            circleX = player.X;
            circleY = player.Y;
            enterState(7);
        } else {
            // Running out of shots enters state 7 but does not return, so the gauge, tutorial and
            // input handling below still run this tick.
            if (ammo2 <= 0) {
                if (!attacking) {
                    battleMode = 3;
                    circleX = player.X;
                    circleY = player.Y;
                    enterState(7);
                }
            }

            updateGauge();

            // Tutorial chain: each step loads its section only when no transition, shot or flash
            // is running, then moves its flag on so the section loads once. The exception is
            // levelCount==2, which this code never changes, so section 2 is requested on every
            // free tick while it holds.
            if (stage == 0 && tutorialMode) {
                if (levelCount == 2 && !inTransition && !attacking && !dialogOpen) {
                    bossIntro = false;
                    loadSection(0, 2);
                }
                // A first shot sets bonusA to 1, section 3 loads, and bonusA becomes 2, which in
                // turn lets a later shot start the bonusB step.
                if (bonusA == 1 && !inTransition && !attacking && !dialogOpen) {
                    bossIntro = false;
                    loadSection(0, 3);
                    bonusA = 2;
                }
                if (bonusB == 1 && !inTransition && !attacking && !dialogOpen) {
                    bossIntro = false;
                    loadSection(0, 4);
                    bonusB = 2;
                }
                if (bonusC == 1 && !inTransition && !attacking && !dialogOpen) {
                    bossIntro = false;
                    loadSection(0, 5);
                    bonusC = 2;
                }
                // airTime 1 comes from the first zone-0 tutorial hit and loads section 6; a second
                // zone-0 hit after that raises it from 2 to 3.
                if (airTime == 1 && !inTransition && !attacking && !dialogOpen) {
                    bossIntro = false;
                    loadSection(0, 6);
                    airTime = 2;
                }
                // Unlike the other steps, section 7 does not wait for dialogOpen to clear, so it
                // can load during a flash.
                if (airTime == 3 && !inTransition && !attacking) {
                    bossIntro = false;
                    airTime = 4;
                    loadSection(0, 7);
                }
            }

            // Rerolls which stage 2 type-22 position is live; the sprite loop reads bossPattern
            // later in this same tick.
            if (globalTick % 100 == 50) {
                bossPattern = GraphicsUtil.random(0, 3);
            }

            // Everything under this test is player handling. If fullScreenReady is set with no
            // shot running, the else at the end clears keys and enters state 7 with battleMode 3.
            if (!(fullScreenReady && !attacking)) {
                // Decrement first, then clamp, so a flash that starts at N passes through N-1 down
                // to 0 and clears dialogOpen on the tick it hits 0.
                if (flashTimer > 0) flashTimer -= 1;
                if (flashTimer <= 0) {
                    flashTimer = 0;
                    dialogOpen = false;
                }

                // Only kind 11 and kind 13 effects advance here; entries may be null, hence the
                // null check before reading alive.
                for (int i = 0; i < effectCount; i++) {
                    if (effects[i] != null && effects[i].alive && (effects[i].kind == 11 || effects[i].kind == 13)) {
                        effects[i].update();
                    }
                }

                // Reset to 0 every tick before input handling.
                difficulty = 0;
                // Only one input acts per tick, in this order: direction 0, 1, 2, 3, then the
                // action key. A direction press therefore blocks a shot on the same tick.
                if (!actionRequested || attacking || difficulty2 == 2) {
                    // The player turns even when blocked; scrollCamera only runs if
                    // isSpaceFreeWithMargin allows the move.
                    if (upPressed) {
                        player.face((byte) 0);
                        if (isSpaceFreeWithMargin(player)) scrollCamera(0);
                    } else if (bossDefeated) {
                        player.face((byte) 1);
                        if (isSpaceFreeWithMargin(player)) scrollCamera(1);
                    } else if (downPressed) {
                        player.face((byte) 2);
                        if (isSpaceFreeWithMargin(player)) scrollCamera(2);
                    } else if (item3Requested) {
                        player.face((byte) 3);
                        if (isSpaceFreeWithMargin(player)) scrollCamera(3);
                    } else if (!actionHeld || attacking || bonusA == 1 || bonusB == 1 || bonusC == 1 || airTime == 1 || airTime == 3) {
                        // The aim drifts while the alert is on.
                        if (alertActive) {
                            // Each axis sways on its own random roll, and only on even
                            // frameCounter ticks. Direction flips when the offset reaches -6 or 6,
                            // so with a step of 4 the offset can reach 8 before turning.
                            if (GraphicsUtil.random(0, 6) > 2) {
                                if (aimOffsetX <= -6) swayDirX = false;
                                else if (aimOffsetX >= 6) swayDirX = true;
                                if (swayDirX) {
                                    if (frameCounter % 2 == 0) aimOffsetX -= swayAmounts[weaponIndex];
                                } else if (frameCounter % 2 == 0) aimOffsetX += swayAmounts[weaponIndex];
                            }

                            // Y works like X, with ceilingHit as its direction flag: true moves
                            // the offset down by the weapon's sway step.
                            if (GraphicsUtil.random(0, 6) < 4) {
                                if (aimOffsetY <= -6) ceilingHit = false;
                                else if (aimOffsetY >= 6) ceilingHit = true;
                                if (ceilingHit) {
                                    if (frameCounter % 2 == 0) aimOffsetY -= swayAmounts[weaponIndex];
                                } else if (frameCounter % 2 == 0) aimOffsetY += swayAmounts[weaponIndex];
                            }
                        }
                    } else {
                        // Reached only when the action key is held, no shot is running and no
                        // tutorial step is pending. Keys are cleared before anything else so the
                        // same press cannot start a second shot.
                        clearKeyStates();
                        if (ammo2 > 0) {
                            // Starts a shot: ammo restarts the recoil counter, and attacking
                            // blocks further shots and the exits until frameCounter reaches 15.
                            ammo = 0;
                            attacking = true;
                            aggression += 25;
                            // With flagB set, shots do not use ammo2, so the out-of-shots exit can
                            // never trigger.
                            if (!flagB) ammo2 -= 1;

                            // The damage point is the player position plus the current sway
                            // offset, so a drifting aim can miss a target centred on the player
                            // position.
                            pickupCount = player.posX + aimOffsetX;
                            enemyKills = player.posY + aimOffsetY;

                            // Once any blocker sets hit, it stays true for the rest of the loop.
                            // Sprites later in the array then skip the damage tests, while earlier
                            // ones have already been damaged.
                            boolean hit = false;

                            for (int i = 0; i < spriteCount; i++) {
                                // A type-25 sprite is tested at the unswayed player position.
                                // Hitting it plays action 1 and sets bonusShown, which ends play
                                // with battleMode 2 once the shot finishes.
                                if (sprites[i].type == 25) {
                                    if (sprites[i].hits(player.posX, player.posY, 0)) {
                                        hit = true;
                                        sprites[i].setAction(1);
                                        bonusShown = true;
                                    }
                                }

                                // Types 16 to 20 only block: a hit on them sets hit and deals no
                                // damage.
                                if (sprites[i].type == 16 || sprites[i].type == 17 || sprites[i].type == 18 || sprites[i].type == 19 || sprites[i].type == 20) {
                                    if (sprites[i].hits(player.posX, player.posY, 0)) {
                                        hit = true;
                                    }
                                }

                                // Damage has two zones tested at the aim point, and a shot can
                                // score in both. Example: a sprite at 20 health hit in both zones
                                // with damageTable[weaponIndex] of 10 drops to 20 - 5 - 10 = 5.
                                if (!hit && sprites[i].type != 25) {
                                    if (sprites[i].hits(pickupCount, enemyKills, 0)) {
                                        // This condition means tutorialMode && stage == 0. A
                                        // zone-0 hit moves airTime from 0 to 1, or from 2 to 3,
                                        // and marks the shot so the bonusA/bonusB step below is
                                        // skipped.
                                        if (!(!tutorialMode || stage != 0)) {
                                            if (airTime == 0) {
                                                cheatEnabled = true;
                                                airTime = 1;
                                            }
                                            if (airTime == 2) {
                                                cheatEnabled = true;
                                                airTime = 3;
                                            }
                                        }

                                        // Marks the sprite as hit for the behaviour loop, which
                                        // plays its hit animation and decides death from health.
                                        sprites[i].hit = true;
                                        sprites[i].health -= 5;
                                        debrisX++;

                                        // Hit effects appear above the sprite: 80 pixels up for
                                        // type 5, 60 for types 6 and 22.
                                        if (sprites[i].type == 5) {
                                            spawnHitEffect(sprites[i].posX, sprites[i].posY - 80);
                                        }

                                        if (sprites[i].type == 6) {
                                            spawnHitEffect(sprites[i].posX, sprites[i].posY - 60);
                                        }

                                        if (sprites[i].type == 22) {
                                            spawnHitEffect(sprites[i].posX, sprites[i].posY - 60);
                                        }
                                    }

                                    if (sprites[i].hits(pickupCount, enemyKills, 1)) {
                                    	
                                       // The first zone-1 tutorial hit sets bonusC, which loads
                                       // tutorial section 5 on a later free tick.
                                       if (tutorialMode == true && stage == 0 && bonusC == 0 ) {
                                            cheatEnabled = true;
                                            bonusC = 1;
                                        }

                                        sprites[i].hit = true;
                                        sprites[i].health -= damageTable[weaponIndex];
                                    }
                                }
                            }

                            // Runs after the hit loop. If no tutorial hit was recorded, the first
                            // shot sets bonusA to 1. A later shot, after bonusA has become 2, sets
                            // bonusB once; checking bonusA==2 first keeps one shot from doing
                            // both.
                            if (tutorialMode && stage == 0) {
                                if (!cheatEnabled) {
                                    if (bonusA == 2 && bonusB == 0) {
                                        bonusB = 1;
                                        cheatEnabled = true;
                                    }
                                    if (bonusA == 0) bonusA = 1;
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
                    if (dialogOpen) {
                    	// At flashTimer 9 a kind-11 effect is placed up to 60 pixels from the
                    	// player on each axis, and the offset from the player is stored with it.
                    	if (flashTimer == 9) {
                    		
                    		int i    = player.posX + GraphicsUtil.random(-60, 60);
                            int j    = player.posY + GraphicsUtil.random(-60,60);
                            int Xiet = i;
                            Effect effect = new Effect(spriteDefs[11], 0);
                    		effect.kind = 11;
                    		effect.x = Xiet;
                    		effect.y = j;
                    		effect.offsetX = Xiet - player.posX;
                    		effect.offsetY = j - player.posY;
                    		effect.alive = true;
                    		boolean flag1 = false;
                    		// Reuses the first dead kind-11 slot; only if there is none is the
                    		// effect appended and effectCount raised.
                    		for (int k = (0); k < effectCount; k++) {
                    			if ((effects[k].kind == 11) && (!effects[k].alive)) {
                    				effects[k] = effect;
                    				flag1 = true;
                    				break;
                    			}
                    		}
                    		if (!flag1) {
                    			effects[effectCount++] = effect;
                    		}

                    	}
                    	
                    	// Screen shake while the flash lasts.
                    	if (flashTimer == 8) {
                    		// The shake moves the player +8 Y, +8 X, -8 Y, -8 X and then repeats,
                    		// over flashTimer 8 to 1. Its net movement is zero, so the position
                    		// returns to where it started.
                    		player.posY += 8;
                    	}
                    	if (flashTimer == 7) {
                    		player.posX += 8;
                    	}
                    	if (flashTimer == 6) {
                    		player.posY -=8;
                    	}
                    	if (flashTimer == 5) {
                    		player.posX -=8;
                    	}
                    	if (flashTimer == 4) {
                    		player.posY +=8;
                    	}
                    	if (flashTimer == 3) {
                    		player.posX +=8;
                    	}
                    	if (flashTimer == 2) {
                    		player.posY -=8;
                    	}
                    	if (flashTimer == 1) {
                    		player.posX -=8;
                    		// The last shake step also adds one heat, which the exit checks at the
                    		// top of update() compare against the difficulty limit.
                    		heat +=1;
                    	}
                    }
                    
                    // Recoil after a shot.
                    if (attacking) {
                    	// ammo climbs once per attacking tick and stops at 8.
                    	if (ammo < 8) {
                    		ammo = ammo + 1;
                    	} else {
                    		ammo =8;
                    	}
                    	
                    	// The recoil pattern over frameCounter 1 to 8 is +4 X, -4 Y, -4 X, +4 Y,
                    	// repeated twice, so the net offset is zero.
                    	if (frameCounter == 1) {
                    		player.posX += 4;
                    	}
                    	if (frameCounter == 2) {
                    		player.posY -= 4;
                    	}
                    	if (frameCounter == 3) {
                    		player.posX -= 4;
                    	}
                    	if (frameCounter == 4) {
                    		player.posY += 4;
                    	}
                    	if (frameCounter == 5) {
                    		player.posX += 4;
                    	}
                    	if (frameCounter == 6) {
                    		player.posY -= 4;
                    	}
                    	if (frameCounter == 7) {
                    		player.posX -= 4;
                    	}
                    	if (frameCounter == 8) {
                    		player.posY += 4;
                    	} 
                    	// attacking clears only at frameCounter 15, so steps 9 to 14 are a pause
                    	// before the next shot or exit is allowed.
                    	if (frameCounter == 15) {
                    		attacking = false;
                    	}
                    	
                    	
                    }
                } else {
                    // Pause exit: taken when actionRequested is set outside a shot and difficulty2
                    // is not 2. bgmPaused is set before entering state 7 with battleMode 2.
                    clearKeyStates();
                    bgmPaused = true;
                    battleMode = 2;
                    circleX = player.X;
                    circleY = player.Y;
                    enterState(7);
                }
            } else {
                // fullScreenReady exit: the tick enters state 7 with battleMode 3 and skips all
                // player handling.
                clearKeyStates();
                battleMode = 3;
                circleX = player.X;
                circleY = player.Y;
                enterState(7);
            }
            
        }
            
            

        // Behaviour loop over every sprite, run every tick that did not return early. It covers
        // the boss pattern selection, then the rules for each sprite type and stage.
        for (int i = (0); i < spriteCount; i++) {
            // In stage 2, each type-22 sprite that is not being hit is enabled only if it matches
            // the current bossPattern: 0 is map 1 with homeY 219, 1 is map 2 with homeY 279, 2 is
            // map 2 with homeY 147, 3 is map 2 with homeY 280. All others are turned off.
            if (stage == 2) {
                if (sprites[i].type == 22 && !sprites[i].hit) {
                    if (bossPattern == 0) {
                        if ((mapId == 1) && (sprites[i].homeY == 219)) {
                            sprites[i].active = true;
                        } else {
                            sprites[i].active = false;
                        }
                    }
                    if (bossPattern == 1) {
                        if ((mapId == 2) && (sprites[i].homeY == 279)) {
                            sprites[i].active = true;
                        } else {
                            sprites[i].active = false;
                        }
                    }
                    if (bossPattern == 2) {
                        if ((mapId == 2) && (sprites[i].homeY == 147)) {
                            sprites[i].active = true;
                        } else {
                            sprites[i].active = false;
                        }
                    }
                    if (bossPattern == 3) {
                        if ((mapId == 2) && (sprites[i].homeY == 280)) {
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

                // Type 5 in stage 0, or in stage 1 with stage2 1 to 3, uses the HURT/DIE cycle and
                // the narrow ±8 patrol.
                if (((stage == 0) || ((stage == 1) && (stage2 == 1)) || ((stage == 1) && (stage2 == 2)) || ((stage == 1) && (stage2 == 3)))
                        && (sprites[i].type == 5)) {
                    // Hit cycle: HURT plays once. If health is left after it, the sprite returns
                    // to IDLE; otherwise it moves to DIE and deathCount rises.
                    if (sprites[i].hit) {
                        if ((sprites[i].action == Sprite.IDLE) || (sprites[i].action == Sprite.WALK) || (sprites[i].action == Sprite.SHOOT)) {
                            if (sprites[i].action != Sprite.DIE) {
                                sprites[i].setAction(Sprite.HURT);
                            }
                        }

                        if (sprites[i].action == Sprite.HURT && sprites[i].anim.done) {
                            if (sprites[i].health > (0)) {
                                sprites[i].hit = false;
                                sprites[i].setAction(Sprite.IDLE);
                            }

                            if (sprites[i].health <= (0)) {
                                deathCount++;
                                sprites[i].setAction(Sprite.DIE);
                            }
                        }

                        // After DIE finishes, the sprite is turned off. Its health is not refilled
                        // here, unlike the FALL cycle below.
                        if (sprites[i].action == Sprite.DIE && sprites[i].anim.done) {
                            sprites[i].hit = false;
                            sprites[i].active = false;

                            // In stage 0 the cleared defeatedFlags slot depends only on mapId: 8
                            // clears 5, 5 clears 6, 7 clears 7.
                            if (stage == 0) {
                                if (mapId == 8) {
                                    defeatedFlags[5] = false;
                                }
                                if (mapId == 5) {
                                    defeatedFlags[6] = false;
                                }
                                if (mapId == 7) {
                                    defeatedFlags[7] = false;
                                }
                            }

                            if (stage == 1) {
                                // Only kills while stage2 is 2 count toward bossTrigger.
                                if (stage2 == 2) {
                                    battleIndex += 1;
                                }

                                // The sprite is identified by matching both homeX and homeY
                                // against the table. Map 1 uses indices 0 to 5 and map 2 uses
                                // indices 6 to 8.
                                if (mapId == 1) {
                                    if (sprites[i].homeX == enemyXs[0] && sprites[i].homeY == enemyYs[0]) {
                                        enemyAlive[0] = false;
                                    }
                                    if (sprites[i].homeX == enemyXs[1] && sprites[i].homeY == enemyYs[1]) {
                                        enemyAlive[1] = false;
                                    }
                                    if (sprites[i].homeX == enemyXs[2] && sprites[i].homeY == enemyYs[2]) {
                                        enemyAlive[2] = false;
                                    }
                                    if (sprites[i].homeX == enemyXs[3] && sprites[i].homeY == enemyYs[3]) {
                                        enemyAlive[3] = false;
                                    }
                                    if (sprites[i].homeX == enemyXs[4] && sprites[i].homeY == enemyYs[4]) {
                                        enemyAlive[4] = false;
                                    }
                                    if (sprites[i].homeX == enemyXs[5] && sprites[i].homeY == enemyYs[5]) {
                                        enemyAlive[5] = false;
                                    }
                                }

                                if (mapId == 2) {
                                    if (sprites[i].homeX == enemyXs[6] && sprites[i].homeY == enemyYs[6]) {
                                        enemyAlive[6] = false;
                                    }
                                    if (sprites[i].homeX == enemyXs[7] && sprites[i].homeY == enemyYs[7]) {
                                        enemyAlive[7] = false;
                                    }
                                    if (sprites[i].homeX == enemyXs[8] && sprites[i].homeY == enemyYs[8]) {
                                        enemyAlive[8] = false;
                                    }
                                }
                            }
                        }
                    } else {
                        // Patrol: the sprite moves each tick and turns to direction 2 past homeX+8
                        // or to direction 3 below homeX-8. On the same checks, IDLE is switched to
                        // WALK.
                        if (sprites[i].shooting == false) {
                            sprites[i].move(sprites[i].direction);

                            if (sprites[i].posX > sprites[i].homeX + 8) {
                                sprites[i].direction = 2;
                                if (sprites[i].action == Sprite.IDLE) {
                                    sprites[i].setAction(Sprite.WALK);
                                }
                            }

                            if (sprites[i].posX < sprites[i].homeX - 8) {
                                sprites[i].direction = 3;
                                if (sprites[i].action == Sprite.IDLE) {
                                    sprites[i].setAction(Sprite.WALK);
                                }
                            }

                            // Every 20 ticks it may start a shot, and some shots also call
                            // closePanel(11).
                            if (globalTick % 20 == 0) {
                                if (GraphicsUtil.random(0, 30) < 20) {
                                    sprites[i].shooting = true;
                                    if (GraphicsUtil.random(0, 100) < 33) {
                                        closePanel(11);
                                    }
                                }
                            }
                        } else {
                            // While shooting, SHOOT plays until the animation is done, then the
                            // sprite returns to IDLE and can patrol again.
                            sprites[i].setAction(Sprite.SHOOT);
                            if (sprites[i].anim.done) {
                                sprites[i].shooting = false;
                                sprites[i].setAction(Sprite.IDLE);
                            }
                        }
                    }
                }
                // Type 6 outside stage 2, and type 5 in stage 1 while stage2 is 0, use the
                // HIT/FALL cycle with the aggression tiers.
                if (((stage != 2) && (sprites[i].type == 6)) || ((stage == 1) && (stage2 == 0) && (sprites[i].type == 5))) {
                    if (sprites[i].hit) {
                        // HIT replaces any action except FALL, so a falling sprite that is hit
                        // again keeps falling.
                        if (sprites[i].action != Sprite.FALL) {
                            sprites[i].setAction(Sprite.HIT);
                        }
                        // A surviving sprite recovers into its aiming pose: CROUCH_AIM in stage 0,
                        // AIM elsewhere.
                        if (sprites[i].action == Sprite.HIT && sprites[i].anim.done) {
                            if (sprites[i].health > (0)) {
                                sprites[i].hit = false;
                                if (stage == 0) {
                                    sprites[i].setAction(Sprite.CROUCH_AIM);
                                } else {
                                    sprites[i].setAction(Sprite.AIM);
                                }
                            }

                            if (sprites[i].health <= (0)) {
                                deathCount++;
                                sprites[i].setAction(Sprite.FALL);
                            }
                        }
                        if (sprites[i].action == Sprite.FALL && sprites[i].anim.done) {
                            sprites[i].active = false;
                            sprites[i].hit = false;
                            // Health is refilled to maxHealth on death, so the same sprite starts
                            // at full health if it is turned on again.
                            sprites[i].health = sprites[i].maxHealth;

                            // In stage 0 the cleared slot is chosen by mapId and the exact posY at
                            // death, such as 198 or 257 on map 4.
                            if (stage == 0) {
                                if (mapId == 4) {
                                    if (sprites[i].posY == 198) {
                                        defeatedFlags[3] = false;
                                    }
                                    if (sprites[i].posY == 257) {
                                        defeatedFlags[4] = false;
                                    }
                                }

                                if (mapId == 3) {
                                    if (sprites[i].posY == 183) {
                                        defeatedFlags[0] = false;
                                    }
                                    if (sprites[i].posY == 253) {
                                        defeatedFlags[1] = false;
                                    }
                                    if (sprites[i].posY == 247) {
                                        defeatedFlags[2] = false;
                                    }
                                }
                            }

                            // Stage 1 mixes two keys: maps 1 and 2 match home coordinates, map 3
                            // matches posY, and map 4 always clears slot 5.
                            if (stage == 1) {
                                if (mapId == 1) {
                                    if (sprites[i].homeX == enemyXs[0] && sprites[i].homeY == enemyYs[0]) {
                                        defeatedFlags[0] = false;
                                    }
                                    if (sprites[i].homeX == enemyXs[5] && sprites[i].homeY == enemyYs[5]) {
                                        defeatedFlags[1] = false;
                                    }
                                }

                                if (mapId == 2) {
                                    if (sprites[i].homeX == enemyXs[7] && sprites[i].homeY == enemyYs[7]) {
                                        defeatedFlags[2] = false;
                                    }
                                }

                                if (mapId == 3) {
                                    if (sprites[i].posY == 249) {
                                        defeatedFlags[3] = false;
                                    }
                                    if (sprites[i].posY == 260) {
                                        defeatedFlags[4] = false;
                                    }
                                }

                                if (mapId == 4) {
                                    defeatedFlags[5] = false;
                                }
                            }
                        }
                    } else {
                        // The behaviour roll is redone every 80 ticks and is shared by the tier
                        // rules below: under 20 patrols, 20 or more idles.
                        if (globalTick % 80 == 40) {
                            sprites[i].behavior = GraphicsUtil.random(0, 30);
                        }
                        // Calm tier: patrol within ±20 of homeX, with the walk animation set by
                        // direction, or idle poses from the shared attackTimer.
                        if (aggression <= 25) {
                            if (!sprites[i].shooting) {
                                if (sprites[i].behavior < 20) {
                                    if (sprites[i].direction == 2) {
                                        sprites[i].setAction(0);
                                    }
                                    if (sprites[i].direction == 3) {
                                        sprites[i].setAction(Sprite.WALK_BACK);
                                    }
                                    sprites[i].move(sprites[i].direction);
                                    if (sprites[i].posX > sprites[i].homeX + 20) {
                                        sprites[i].direction = 2;
                                    }
                                    if (sprites[i].posX < sprites[i].homeX - 20) {
                                        sprites[i].direction = 3;
                                    }
                                }
                                if (sprites[i].behavior >= 20) {
                                    if (globalTick % 40 == 20) {
                                        attackTimer = GraphicsUtil.random(0, 60);
                                    }
                                    if (attackTimer <= 20) {
                                        sprites[i].setAction(Sprite.REST);
                                    }
                                    if (attackTimer > 20 && attackTimer <= 40) {
                                        sprites[i].setAction(Sprite.LOOK);
                                    }
                                    if (attackTimer > 40) {
                                        sprites[i].setAction(Sprite.STAND);
                                    }
                                }
                            } else {
                                sprites[i].setAction(Sprite.SHOOT);
                                if (sprites[i].anim.done) {
                                    sprites[i].shooting = false;
                                    sprites[i].setAction(Sprite.IDLE);
                                }
                            }
                        } else if (aggression > 25 && aggression <= 50) {
                            // Alert tier: the sprite only takes cover or stands alert; it never
                            // moves or shoots here.
                            if (sprites[i].behavior >= 15) {
                                sprites[i].setAction(Sprite.ALERT);
                            } else {
                                sprites[i].setAction(Sprite.DUCK);
                            }
                        } else if (aggression > 50) {
                            // Attack tier: behaviour under 10 aims in place (crouched in stage 0).
                            // Higher values aim, or aim while walking when behaviour is 20 or
                            // more. In both cases a shot may start at globalTick%20==10.
                            if (!sprites[i].shooting) {
                                if (sprites[i].behavior < 10) {
                                    if (stage == 0) {
                                        sprites[i].setAction(Sprite.CROUCH_AIM);
                                    } else {
                                        sprites[i].setAction(Sprite.AIM);
                                    }
                                    if (globalTick % 20 == 10) {
                                        if (GraphicsUtil.random(0, 30) < 20) {
                                            sprites[i].shooting = true;
                                            if (GraphicsUtil.random(0, 100) < 25) {
                                                closePanel(11);
                                            }
                                        }
                                    }
                                } else {
                                    if (sprites[i].behavior < 20) {
                                        sprites[i].setAction(Sprite.AIM);
                                    } else {
                                        sprites[i].setAction(Sprite.AIM_WALK);
                                    }
                                    if (globalTick % 20 == 10) {
                                        if (GraphicsUtil.random(0, 30) < 20) {
                                            sprites[i].shooting = true;
                                            if (GraphicsUtil.random(0, 100) < 25) {
                                                closePanel(11);
                                            }
                                        }
                                    }
                                }
                                // Only the walking aim moves, bouncing within ±8 of homeX.
                                if (sprites[i].action == Sprite.AIM_WALK) {
                                    sprites[i].move(sprites[i].direction);
                                    if (sprites[i].posX > sprites[i].homeX + 8) {
                                        sprites[i].direction = 2;
                                    }
                                    if (sprites[i].posX < sprites[i].homeX - 8) {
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
                                if (sprites[i].anim.done) {
                                    if (sprites[i].action == Sprite.CROUCH_FIRE) {
                                        sprites[i].setAction(Sprite.CROUCH_AIM);
                                    }
                                    if (sprites[i].action == Sprite.FIRE) {
                                        sprites[i].setAction(Sprite.AIM);
                                    }
                                    sprites[i].shooting = false;
                                }
                            }
                        }
                    }
                }
                // Stage 2 has its own type-6 rules, keyed by homeX 150, 175 or 125.
                if (stage == 2) {
                    // homeX 150: same tiers as above but with a ±35 patrol and idle at behaviour
                    // 25 or more. In the attack tier it only fires while posX is strictly between
                    // 130 and 170.
                    if (sprites[i].type == 6 && sprites[i].homeX == 150) {
                        if (sprites[i].hit) {
                            if (sprites[i].action != Sprite.FALL) {
                                sprites[i].setAction(Sprite.HIT);
                            }
                            if (sprites[i].action == Sprite.HIT && sprites[i].anim.done) {
                                if (sprites[i].health > (0)) {
                                    sprites[i].hit = false;
                                    sprites[i].setAction(Sprite.AIM);
                                }
                                if (sprites[i].health <= (0)) {
                                    deathCount++;
                                    sprites[i].setAction(Sprite.FALL);
                                }
                            }
                            if (sprites[i].action == Sprite.FALL && sprites[i].anim.done) {
                                sprites[i].active = false;
                                sprites[i].hit = false;
                                sprites[i].health = sprites[i].maxHealth;

                                if (mapId == 1) {
                                    defeatedFlags[5] = false;
                                }
                            }
                        } else {
                            if (globalTick % 80 == 40) {
                                sprites[i].behavior = GraphicsUtil.random(0, 30);
                            }
                            if (aggression <= 25) {
                                if (!sprites[i].shooting) {
                                    if (sprites[i].behavior < 25) {
                                        if (sprites[i].direction == 2) {
                                            sprites[i].setAction(0);
                                        }
                                        if (sprites[i].direction == 3) {
                                            sprites[i].setAction(Sprite.WALK_BACK);
                                        }
                                        sprites[i].move(sprites[i].direction);
                                        if (sprites[i].posX > sprites[i].homeX + 35) {
                                            sprites[i].direction = 2;
                                        }
                                        if (sprites[i].posX < sprites[i].homeX - 35) {
                                            sprites[i].direction = 3;
                                        }
                                    }
                                    if (sprites[i].behavior >= 25) {
                                        if (globalTick % 40 == 20) {
                                            attackTimer = GraphicsUtil.random(0, 60);
                                        }
                                        if (attackTimer <= 20) {
                                            sprites[i].setAction(Sprite.REST);
                                        }
                                        if (attackTimer > 20 && attackTimer <= 40) {
                                            sprites[i].setAction(Sprite.LOOK);
                                        }
                                        if (attackTimer > 40) {
                                            sprites[i].setAction(Sprite.STAND);
                                        }
                                    }
                                }
                            } else if (aggression > 25 && aggression <= 50) {
                                if (sprites[i].behavior >= 15) {
                                    sprites[i].setAction(Sprite.ALERT);
                                } else {
                                    sprites[i].setAction(Sprite.DUCK);
                                }
                            } else if (aggression > 50) {
                                if (!sprites[i].shooting) {
                                    sprites[i].setAction(Sprite.AIM_WALK);
                                    if (sprites[i].posX > 130 && sprites[i].posX < 170) {
                                        if (globalTick % 20 == 10) {
                                            if (GraphicsUtil.random(0, 30) < 20) {
                                                sprites[i].shooting = true;
                                                if (GraphicsUtil.random(0, 100) < 33) {
                                                    closePanel(11);
                                                }
                                            }
                                        }
                                    }
                                    if (sprites[i].action == Sprite.AIM_WALK) {
                                        sprites[i].move(sprites[i].direction);
                                        if (sprites[i].posX > sprites[i].homeX + 35) {
                                            sprites[i].direction = 2;
                                        }
                                        if (sprites[i].posX < sprites[i].homeX - 35) {
                                            sprites[i].direction = 3;
                                        }
                                    }
                                } else {

                                    if (sprites[i].action == Sprite.AIM || sprites[i].action == Sprite.AIM_WALK) {
                                        sprites[i].setAction(Sprite.FIRE);
                                    }
                                    if (sprites[i].anim.done) {

                                        if (sprites[i].action == Sprite.FIRE) {
                                            sprites[i].setAction(Sprite.AIM);
                                        }
                                        sprites[i].shooting = false;
                                    }
                                }
                            }
                        }
                    }

                    // homeX 175: surviving a hit returns it to AIM_WALK, and its death slot is
                    // picked by posY (147 clears 3, 280 clears 4).
                    if (sprites[i].type == 6 && sprites[i].homeX == 175) {
                        if (sprites[i].hit) {
                            if (sprites[i].action != Sprite.FALL) {
                                sprites[i].setAction(Sprite.HIT);
                            }
                            if (sprites[i].action == Sprite.HIT && sprites[i].anim.done) {
                                if (sprites[i].health > (0)) {
                                    sprites[i].hit = false;
                                    sprites[i].setAction(Sprite.AIM_WALK);
                                }
                                if (sprites[i].health <= (0)) {
                                    deathCount++;
                                    sprites[i].setAction(Sprite.FALL);
                                }
                            }
                            if (sprites[i].action == Sprite.FALL && sprites[i].anim.done) {
                                sprites[i].hit = false;
                                sprites[i].active = false;

                                if (sprites[i].posY == 147) {
                                    defeatedFlags[3] = false;
                                }
                                if (sprites[i].posY == 280) {
                                    defeatedFlags[4] = false;
                                }
                            }
                        } else {
                            if (globalTick % 80 == 40) {
                                sprites[i].behavior = GraphicsUtil.random(0, 30);
                            }
                            // Below 50 aggression this sprite walks with move(3) while posX is
                            // under homeX and otherwise stands facing 2, so it has no calm or
                            // alert tier.
                            if (aggression < 50) {
                                if (sprites[i].posX < sprites[i].homeX) {
                                    sprites[i].move(3);
                                    sprites[i].setAction(Sprite.AIM_WALK);

                                } else {
                                    sprites[i].setAction(Sprite.STAND);
                                    sprites[i].face((byte) 2);
                                }
                            } else if (aggression >= 50) {
                                if (!sprites[i].shooting) {
                                    sprites[i].setAction(Sprite.AIM_WALK);
                                    sprites[i].move(sprites[i].direction);

                                    // Asymmetric band: it turns to 2 past homeX+2 and to 3 below
                                    // homeX-10. Shot rolls happen every 10 ticks instead of 20,
                                    // and only while posX is at most 170.
                                    if (sprites[i].posX > sprites[i].homeX + 2) {
                                        sprites[i].direction = 2;
                                    }
                                    if (sprites[i].posX < sprites[i].homeX - 10) {
                                        sprites[i].direction = 3;
                                    }
                                    if (sprites[i].posX <= 170) {
                                        if (globalTick % 10 == 0) {
                                            if (GraphicsUtil.random(0, 30) < 20) {
                                                sprites[i].shooting = true;
                                                if (GraphicsUtil.random(0, 100) < 33) {
                                                    closePanel(11);
                                                }
                                            }
                                        }
                                    }
                                } else {

                                    if (sprites[i].action == Sprite.AIM || sprites[i].action == Sprite.AIM_WALK) {
                                        sprites[i].setAction(Sprite.FIRE);
                                    }
                                    if (sprites[i].anim.done) {

                                        if (sprites[i].action == Sprite.FIRE) {
                                            sprites[i].setAction(Sprite.AIM);
                                        }
                                        sprites[i].shooting = false;
                                    }
                                }
                            }
                        }
                    }
                    // homeX 125: calm patrol is ±10. The attack walk turns at homeX+15 and
                    // homeX-5, and firing needs posX above 120.
                    if (sprites[i].type == 6 && sprites[i].homeX == 125) {
                        if (sprites[i].hit) {
                            if (sprites[i].action != Sprite.FALL) {
                                sprites[i].setAction(Sprite.HIT);
                            }
                            if (sprites[i].action == Sprite.HIT && sprites[i].anim.done) {
                                if (sprites[i].health > (0)) {
                                    sprites[i].hit = false;
                                    sprites[i].setAction(Sprite.AIM);
                                }
                                if (sprites[i].health <= (0)) {
                                    deathCount++;
                                    sprites[i].setAction(Sprite.FALL);
                                }
                            }
                            if (sprites[i].action == Sprite.FALL && sprites[i].anim.done) {
                                sprites[i].active = false;
                                sprites[i].hit = false;
                                sprites[i].health = sprites[i].maxHealth;

                                if (sprites[i].posY == 280) {
                                    defeatedFlags[6] = false;
                                }
                            }
                        } else {
                            if (globalTick % 80 == 40) {
                                sprites[i].behavior = GraphicsUtil.random(0, 30);
                            }
                            if (aggression <= 25) {
                                if (!sprites[i].shooting) {
                                    if (sprites[i].behavior < 25) {
                                        if (sprites[i].direction == 2) {
                                            sprites[i].setAction(0);
                                        }
                                        if (sprites[i].direction == 3) {
                                            sprites[i].setAction(Sprite.WALK_BACK);
                                        }
                                        sprites[i].move(sprites[i].direction);
                                        if (sprites[i].posX > sprites[i].homeX + 10) {
                                            sprites[i].direction = 2;
                                        }
                                        if (sprites[i].posX < sprites[i].homeX - 10) {
                                            sprites[i].direction = 3;
                                        }
                                    }
                                    if (sprites[i].behavior >= 25) {
                                        if (globalTick % 40 == 20) {
                                            attackTimer = GraphicsUtil.random(0, 60);
                                        }
                                        if (attackTimer <= 20) {
                                            sprites[i].setAction(Sprite.REST);
                                        }
                                        if (attackTimer > 20 && attackTimer <= 40) {
                                            sprites[i].setAction(Sprite.LOOK);
                                        }
                                        if (attackTimer > 40) {
                                            sprites[i].setAction(Sprite.STAND);
                                        }
                                    }
                                }
                            } else if (aggression > 25 && aggression <= 50) {
                                if (sprites[i].behavior >= 15) {
                                    sprites[i].setAction(Sprite.ALERT);
                                } else {
                                    sprites[i].setAction(Sprite.DUCK);
                                }
                            } else if (aggression > 50) {
                                if (!sprites[i].shooting) {
                                    sprites[i].setAction(Sprite.AIM_WALK);
                                    // All three conditions must hold on the same tick: posX over
                                    // 120, globalTick%20==10, and the random roll.
                                    if (sprites[i].posX > 120 && globalTick % 20 == 10
                                            && GraphicsUtil.random(0, 30) < 20) {

                                        sprites[i].shooting = true;
                                        if (GraphicsUtil.random(0, 100) < 33) {
                                            closePanel(11);
                                        }
                                    }
                                    if (sprites[i].action == Sprite.AIM_WALK) {

                                        sprites[i].move(sprites[i].direction);
                                        if (sprites[i].posX > sprites[i].homeX + 15) {
                                            sprites[i].direction = 2;
                                        }
                                        if (sprites[i].posX < sprites[i].homeX - 5) {
                                            sprites[i].direction = 3;
                                        }
                                    }
                                } else {

                                    if (sprites[i].action == Sprite.AIM || sprites[i].action == Sprite.AIM_WALK) {

                                        sprites[i].setAction(Sprite.FIRE);
                                    }
                                    if (sprites[i].anim.done) {

                                        if (sprites[i].action == Sprite.FIRE) {
                                            sprites[i].setAction(Sprite.AIM);
                                        }

                                        sprites[i].shooting = false;
                                    }
                                }
                            }
                        }

                    }

                    // Boss type 22: BOSS_HIT replaces any action except BOSS_DIE. Surviving
                    // returns it to action 0, and death raises deathCount and plays BOSS_DIE.
                    if (sprites[i].type == 22) {
                        if (sprites[i].hit) {
                            if (sprites[i].action != Sprite.BOSS_DIE) {
                                sprites[i].setAction(Sprite.BOSS_HIT);
                            }

                            if (sprites[i].action == Sprite.BOSS_HIT && sprites[i].anim.done) {
                                if (sprites[i].health > (0)) {
                                    sprites[i].hit = false;
                                    sprites[i].setAction(0);
                                }
                                if (sprites[i].health <= (0)) {
                                    deathCount++;
                                    sprites[i].setAction(Sprite.BOSS_DIE);
                                }
                            }

                            // When BOSS_DIE finishes, the boss turns off, bossPattern is rerolled
                            // so the pattern check can enable a new position, and battleIndex
                            // counts the kill toward bossTrigger.
                            if (sprites[i].action == Sprite.BOSS_DIE && sprites[i].anim.done) {
                                sprites[i].hit = false;
                                sprites[i].active = false;
                                bossPattern = GraphicsUtil.random(0, 3);
                                battleIndex += 1;
                            }
                        } else if (!sprites[i].shooting) {
                            // When not shooting, it plays action 0 and patrols within ±12 of
                            // homeX.
                            sprites[i].setAction(0);
                            sprites[i].move(sprites[i].direction);
                            if (sprites[i].posX > sprites[i].homeX + 12) {
                                sprites[i].direction = 2;
                            }
                            if (sprites[i].posX < sprites[i].homeX - 12) {
                                sprites[i].direction = 3;
                            }

                            // The if body is empty, so shot rolls happen only in the else: for
                            // homeX 180 with posX below 171, homeX 120 with posX above 120, or any
                            // homeX 150. The roll is every 10 ticks.
                            if (!(sprites[i].homeX == 180 && sprites[i].posX < 171 || sprites[i].homeX == 120
                                    && sprites[i].posX > 120 || sprites[i].homeX == 150)) ;
                            else if (globalTick % 10 == 0) {
                                if (GraphicsUtil.random(0, 30) < 20) {
                                    sprites[i].shooting = true;
                                    if (GraphicsUtil.random(0, 100) < 33) {
                                        closePanel(11);
                                    }
                                }
                            }
                        } else {

                            // BOSS_FIRE plays until done; then the boss returns to action 0 and
                            // shooting clears, so it can patrol and roll again.
                            sprites[i].setAction(Sprite.BOSS_FIRE);

                            if (sprites[i].anim.done) {
                                if (sprites[i].action == Sprite.BOSS_FIRE) {
                                    sprites[i].setAction(0);
                                }
                                sprites[i].shooting = false;
                            }
                        }

                    }

                }
            }
        }
    }


}
