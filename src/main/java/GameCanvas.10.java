/*
 * Drives the game screen. It handles the three-page main menu, rebuilds the actors and sprite
 * templates for the chosen stage and phase, runs the power meter and the camera locks, and keeps a
 * small static image cache. The menu sets stage, playMode, introMode and the story counters, then
 * switches state. loadStage reads those settings together with loadMode, weaponType and the
 * targetsAlive and slot tables, and ends by entering state 8, while loadMenu ends by entering
 * state 2. Long loads call loadingStep between steps, so the screen repaints and the fade closes
 * while resources load.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Most state is instance fields reset by loadStage or the menu; the static fields (stage,
 * gameState, tick, key flags, image cache) are shared across the class and outlive any single
 * load, and the public static ones can be read from other classes.
 */
public final class GameCanvas extends Canvas implements Runnable {
   private int selectedStage = 0;
   private int barWidth = 128;
   private int barHeight = 128;
   /**
    * Becomes true only when loadStage starts a fresh stage (loadMode 0), and every loadStage call
    * sets it back to false at the end.
    */
   private static boolean loading = false;
   private String[] textLines = null;
   private String[] menuTexts = null;
   private String[] helpTexts = null;
   private int phase = 0;
   private int spawnIndex = 0;
   private int startTileX = 0;
   private int startTileY = 0;
   private boolean musicOn;
   /**
    * Current stage; loadStage branches on values 0 to 3, and the menu sets it before the load
    * state is entered.
    */
   public static int stage = 0;
   /**
    * Stage that the Continue entry resumes; starting a new story game sets it back to 0.
    */
   private static int savedStage = 0;
   private int menuIndex;
   private boolean menuActive;
   private int frameCount;
   private byte[] saveBuffer;
   private int tileSize;
   private static Image[] buttonImages = null;
   private Image[] frameImages;
   private Image[] menuImages;
   private Image dzHeadImage;
   private Image jgHeadImage;
   private Image qrzHeadImage;
   private Image ssbbImage;
   private Image timeImage;
   private Image timeNumImage;
   private Image[] uiImages;
   static Image hjtImage = null;
   private static Image hjt1Image = null;
   public static int gameState = 0;
   /**
    * Global frame counter; updatePower takes tick modulo 50, 10 and 15 to pace how fast power
    * charges and drains.
    */
   private static int tick = 0;
   private iApp app;
   /**
    * Input flags polled by updateMainMenu; each handler calls clearKeyStates before acting, so one
    * press is handled once.
    */
   private static boolean keyFire = false;
   private static boolean keyBack = false;
   private static boolean keySelect = false;
   private static boolean keyUp = false;
   private static boolean keyDown = false;
   private static boolean keyAny = false;
   private int actorCount;
   private boolean viewLockedX;
   private boolean viewLockedY;
   private int hitCount;
   private int viewLockDelay;
   private static int cacheCount = 0;
   /**
    * Parallel arrays: cacheKeys[i] is the resource path of cacheImages[i], valid for i below
    * cacheCount, with room for 50 entries.
    */
   private static String[] cacheKeys = new String[50];
   private static Image[] cacheImages = new Image[50];
   private Sprite player;
   /**
    * Live actors; loadStage nulls every entry and then stores the player at index actorCount.
    */
   private Sprite[] actors;
   /**
    * Sprite templates indexed by slot; loadStage fills different slots per stage and phase, and
    * the player is always built from slot 0.
    */
   private Enemy[] spriteData;
   private Effect[] effects;
   private boolean fading;
   /**
    * Power meter, kept between 0 and 100 by updatePower.
    */
   private int power;
   private int lives;
   private int menuAnim;
   private int offsetX;
   private int offsetY;
   private int fadeLeft;
   private int fadeRight;
   private boolean paused;
   private int weaponType;
   private int introMode;
   private boolean newGame;
   private int playerSkin;
   private static boolean eventActive = false;
   private boolean eventDone;
   private int savedX;
   private int savedY;
   private boolean stageClear;
   private boolean phaseChanged;
   private boolean bonusUnlocked;
   private boolean storyMode;
   static int storyProgress = 0;
   private boolean firstPlay;
   private int tutorialStep;
   private boolean tutorialDone;
   private boolean hintShown;
   /**
    * Per-stage records; in playMode 1 a fresh load copies stageRecords[stage] into stageRecord,
    * and otherwise stageRecord starts at 0.
    */
   private int[] stageRecords;
   private boolean enemyPending;
   private int enemyTimer;
   private int tutorialStage;
   private int tutorialHint;
   private int storyKills;
   private int storyShots;
   private int storyHits;
   private int storyTime;
   private boolean storyFailed;
   private int qrzX;
   private int qrzY;
   private int enemyX;
   private int enemyY;
   private int stageRecord;
   private int stageTime;
   static boolean powerMode = false;
   private boolean doorOpened;
   private Image mapImage;
   private boolean[] targetsAlive;
   /**
    * One flag per stage target, ten on a fresh load; loadStage spawns only the targets still
    * flagged, so a reload leaves the defeated ones out.
    */
   private int targetCount;
   /**
    * Nine slot positions for stage 1; loadStage reads them but never assigns them, so they must be
    * set before that stage loads.
    */
   private int[] slotX;
   private int[] slotY;
   /**
    * Per-slot flags for stage 1 from phase 1 on: an occupied slot spawns a type 4 actor there, and
    * an armed one also spawns a type 26 actor three pixels to its right.
    */
   private boolean[] slotOccupied;
   private boolean[] slotArmed;
   private int grenades;
   private boolean respawn;
   private Image[] asdImages;
   private int selectedTarget;
   private int cutscene;
   private int comboCount;
   private int comboTimer;
   /**
    * Selects how loadStage starts: 0 resets the counters and targets, 2 and 3 put the player back
    * at savedX and savedY, and 3 also starts the player on action 1.
    */
   private int loadMode;
   /**
    * Menu page: 0 is the five-entry main list, 1 the three-entry mode list, 2 the two-entry story
    * list.
    */
   private int menuPage;
   /**
    * 0 is the story game from page 2; 1 and 2 are the page-1 entries. Value 2 jumps straight to
    * phase 1 and changes which stage 1 actors are created.
    */
   private int playMode;
   private boolean challengeReady;
   private static Player musicPlayer;

   /**
    * Outside power mode it only restarts the lock delay at 11 and leaves both axes as they are. In
    * power mode it scrolls to a randomised spot, horizontal on most stages and vertical on stage
    * 2, with the other axis fixed at 11 tiles, then clears the delay and both locks. The argument
    * is not read.
    */
   private void unlockView(int i) {
      if (!powerMode) {
         this.viewLockDelay = 11;
         return;
      }

      if (stage != 2) {
         this.scrollViewTo(this.player.x + GraphicsUtil.random(110), 11 * this.tileSize);
      } else {
         this.scrollViewTo(11 * this.tileSize, this.player.y + GraphicsUtil.random(150));
      }

      this.viewLockDelay = 0;
      this.viewLockedX = false;
      this.viewLockedY = false;
   }

   /**
    * Locks both axes and restarts the lock delay at 11; the argument is not read.
    */
   private void lockView(int i) {
      this.viewLockDelay = 11;
      this.viewLockedX = true;
      this.viewLockedY = true;
   }

   /**
    * Called once per tick. Below 25, power gains 1 every 50 ticks, and from 25 up it gains 1 every
    * 10 ticks, so filling from 0 takes 25*50 + 75*10 = 2000 ticks. In power mode it loses 4 every
    * 15 ticks, so a full bar empties in 25*15 = 375 ticks.
    */
   private void updatePower() {
      // The hint flag only goes from 0 to 1 here, once power passes 50 while tutorialStage is 2.
      if (this.power > 50 && this.tutorialStage == 2 && this.tutorialHint == 0) {
         this.tutorialHint = 1;
      }

      if (!powerMode) {
         // Charges slowly below 25, faster afterwards
         if (this.power < 25) {
            if (tick % 50 == 25) {
               ++this.power;
            }
         } else if (tick % 10 == 5) {
            ++this.power;
         }

         // Clamps any overshoot back to exactly 100.
         if (this.power >= 100) {
            this.power = 100;
            return;
         }
      } else {
         if (tick % 15 == 5) {
            this.power -= 4;
         }

         // Clamps at zero, because the drain is 4 per step and can land below it, for example 2 -
         // 4 = -2.
         if (this.power <= 0) {
            this.power = 0;
         }
      }

   }

   /**
    * Rebuilds the whole stage from the current stage, phase, loadMode, playMode and weaponType. It
    * resets the view and event flags, loads the UI images and, on a fresh start, resets the
    * counters and targets. It then clears the actor, template and effect tables and loads that
    * stage's templates into fixed slots. Next it works out the phase from which targets survive,
    * spawns actors and objects, places the player and enters state 8. The loadingStep calls in
    * between repaint the progress screen.
    */
   private void loadStage() {
      this.cutscene = 0;
      this.stageClear = false;
      this.paused = false;
      this.viewLockedX = false;
      this.viewLockedY = false;
      this.viewLockDelay = 0;
      this.offsetX = 0;
      this.offsetY = 0;
      eventActive = false;
      this.eventDone = false;
      powerMode = false;
      // The UI and button images are reloaded on every call, whatever the loadMode.
      this.uiImages = new Image[8];

      for(int i = 0; i < this.uiImages.length; ++i) {
         this.uiImages[i] = GraphicsUtil.loadImage("/ui/ui" + i + ".png");
      }

      buttonImages = new Image[3];

      for(int i = 0; i < buttonImages.length; ++i) {
         buttonImages[i] = GraphicsUtil.loadImage("/ui/b" + i + ".png");
      }

      this.ssbbImage = GraphicsUtil.loadImage("/ui/ssbb.png");
      this.timeImage = GraphicsUtil.loadImage("/ui/time.png");
      this.timeNumImage = GraphicsUtil.loadImage("/ui/timeNum.png");
      // Only a fresh start (loadMode 0) resets these; other modes keep the lives, grenades, power
      // and targets they had before.
      if (this.loadMode == 0) {
         this.bonusUnlocked = false;
         this.comboCount = 0;
         this.comboTimer = 0;
         this.stageTime = 0;
         this.selectedTarget = -1;
         loading = true;
         if (this.playMode == 1) {
            this.stageRecord = this.stageRecords[stage];
         } else {
            this.stageRecord = 0;
         }

         this.lives = 8;
         this.grenades = 5;
         this.respawn = false;
         this.phaseChanged = true;
         this.power = 0;
         this.hitCount = 0;
         this.targetCount = 0;
         this.targetsAlive = null;
         // Mode 2 starts at phase 1, so stage 1 goes straight to its challenge setup below.
         if (this.playMode == 2) {
            this.phase = 1;
         } else {
            this.phase = 0;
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
         this.respawn = true;
      }

      // Actors, templates and effects are all cleared before any template is created; the
      // loadingStep calls in between keep the progress screen repainting.
      for(int i = 0; i < this.actors.length; ++i) {
         this.actors[i] = null;
      }

      this.loadingStep();

      for(int i = 0; i < this.spriteData.length; ++i) {
         this.spriteData[i] = null;
      }

      for(int i = 0; i < this.effects.length; ++i) {
         this.effects[i] = null;
      }

      this.loadingStep();
      this.loadingStep();
      if (stage == 0) {
         hjtImage = GraphicsUtil.loadImage("/ui/hjt.png");
         hjt1Image = GraphicsUtil.loadImage("/ui/hjt1.png");
         this.mapImage = GraphicsUtil.loadImage("/map/mb0.png");
         // Every stage puts the shooter template chosen by weaponType 0, 1 or 2 into slot 0, and
         // the player is built from that slot below.
         if (this.weaponType == 0) {
            this.spriteData[0] = new Enemy("/spr/shoot.sprite", "/spr/shoot.png");
         }

         if (this.weaponType == 1) {
            this.spriteData[0] = new Enemy("/spr/shoot1.sprite", "/spr/shoot1.png");
         }

         if (this.weaponType == 2) {
            this.spriteData[0] = new Enemy("/spr/shoot2.sprite", "/spr/shoot2.png");
         }

         this.spriteData[1] = new Enemy("/spr/shabao.sprite", "/spr/shabao.png");
         this.spriteData[3] = new Enemy("/spr/e0s.sprite", "/spr/e0s.png");
         this.spriteData[4] = new Enemy("/spr/e1s.sprite", "/spr/e1s.png");
         this.spriteData[12] = new Enemy("/spr/hx.sprite", "/spr/hx.png");
      }

      if (stage == 1) {
         this.mapImage = GraphicsUtil.loadImage("/map/mb1.png");
         if (this.weaponType == 0) {
            this.spriteData[0] = new Enemy("/spr/shoot.sprite", "/spr/shoot.png");
         }

         if (this.weaponType == 1) {
            this.spriteData[0] = new Enemy("/spr/shoot1.sprite", "/spr/shoot1.png");
         }

         if (this.weaponType == 2) {
            this.spriteData[0] = new Enemy("/spr/shoot2.sprite", "/spr/shoot2.png");
         }

         this.spriteData[1] = new Enemy("/spr/shabao1.sprite", "/spr/shabao1.png");
         this.spriteData[5] = new Enemy("/spr/e0.sprite", "/spr/e0.png");
         this.spriteData[4] = new Enemy("/spr/e1s.sprite", "/spr/e1s.png");
         this.spriteData[26] = new Enemy("/spr/rzs.sprite", "/spr/rzs.png");
         this.spriteData[8] = new Enemy("/spr/zdw.sprite", "/spr/zdw.png");
         this.spriteData[12] = new Enemy("/spr/hx.sprite", "/spr/hx.png");
         this.spriteData[13] = new Enemy("/spr/baotou.sprite", "/spr/baotou.png");
      }

      if (stage == 2) {
         this.asdImages = new Image[5];

         for(int i = 0; i < this.asdImages.length; ++i) {
            this.asdImages[i] = GraphicsUtil.loadImage("/other/asds" + i + ".png");
         }

         // Stage 2 creates only the templates its current phase spawns.
         if (this.phase == 0) {
            this.spriteData[5] = new Enemy("/spr/e0.sprite", "/spr/e0.png");
            this.spriteData[6] = new Enemy("/spr/e1.sprite", "/spr/e1.png");
            this.spriteData[3] = new Enemy("/spr/e0s.sprite", "/spr/e0s.png");
            this.spriteData[11] = new Enemy("/other/asd0.sprite", "/other/asd0.png");
            this.spriteData[14] = new Enemy("/other/asd1.sprite", "/other/asd1.png");
            this.spriteData[15] = new Enemy("/other/asd2.sprite", "/other/asd2.png");
         }

         if (this.phase == 1) {
            this.spriteData[22] = new Enemy("/spr/tzb1.sprite", "/spr/tzb1.png");
            this.spriteData[21] = new Enemy("/spr/tzbs.sprite", "/spr/tzbs.png");
         }

         if (this.phase == 2) {
            this.spriteData[23] = new Enemy("/spr/dz.sprite", "/spr/dz.png");
            this.spriteData[15] = new Enemy("/other/asd2.sprite", "/other/asd2.png");
         }

         this.mapImage = GraphicsUtil.loadImage("/map/mb2.png");
         if (this.weaponType == 0) {
            this.spriteData[0] = new Enemy("/spr/shoot.sprite", "/spr/shoot.png");
         }

         if (this.weaponType == 1) {
            this.spriteData[0] = new Enemy("/spr/shoot1.sprite", "/spr/shoot1.png");
         }

         if (this.weaponType == 2) {
            this.spriteData[0] = new Enemy("/spr/shoot2.sprite", "/spr/shoot2.png");
         }

         this.spriteData[1] = new Enemy("/spr/shabao2.sprite", "/spr/shabao2.png");
         this.spriteData[12] = new Enemy("/spr/hx.sprite", "/spr/hx.png");
         this.spriteData[13] = new Enemy("/spr/baotou.sprite", "/spr/baotou.png");
      }

      if (stage == 3) {
         this.mapImage = GraphicsUtil.loadImage("/map/mb3.png");
         if (this.weaponType == 0) {
            this.spriteData[0] = new Enemy("/spr/shoot.sprite", "/spr/shoot.png");
         }

         if (this.weaponType == 1) {
            this.spriteData[0] = new Enemy("/spr/shoot1.sprite", "/spr/shoot1.png");
         }

         if (this.weaponType == 2) {
            this.spriteData[0] = new Enemy("/spr/shoot2.sprite", "/spr/shoot2.png");
         }

         this.spriteData[23] = new Enemy("/spr/dz.sprite", "/spr/dz.png");
         this.spriteData[13] = new Enemy("/spr/baotou.sprite", "/spr/baotou.png");
      }

      this.loadingStep();
      this.loadingStep();
      this.loadingStep();
      this.loadingStep();
      // The map is always set up from entry 0 of TextResources.mapCols and mapRows, whatever the
      // stage.
      this.initMap(TextResources.mapCols[0], TextResources.mapRows[0]);
      this.loadingStep();
      // The player is the first actor added after the table is cleared and takes its skin from
      // playerSkin.
      this.player = new Sprite(0, this.spriteData[0]);
      this.player.skin = (byte)this.playerSkin;
      this.actors[this.actorCount++] = this.player;
      if (stage == 0) {
         this.jgHeadImage = GraphicsUtil.loadImage("/ui/jgHead.png");
         if (this.phase == 0) {
            this.showBriefing(0, 0);
            boolean found = false;

            // Targets 0 to 4 come first. If any of them survives, the phase stays 0 and guards 5
            // to 7 are marked down. If none survives, the guards are revived and the phase moves
            // to 1. After a fresh load all ten flags are true, so the result is phase 0 with flags
            // 5, 6 and 7 false.
            for(int t = 0; t < 5; ++t) {
               if (this.targetsAlive[t]) {
                  this.phase = 0;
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
               this.phase = 1;
               this.phaseChanged = true;
            }
         }

         // This test runs after the block above, so a move to phase 1 is checked in the same call;
         // if guards 5 to 7 are also all down, the stage goes on to phase 2 with briefing 2.
         if (this.phase == 1) {
            this.showBriefing(0, 1);
            boolean found = false;

            for(int t = 5; t < 8; ++t) {
               if (this.targetsAlive[t]) {
                  this.phase = 1;
                  found = true;
                  break;
               }
            }

            if (!found) {
               this.phase = 2;
               this.showBriefing(0, 2);
               this.phaseChanged = true;
            }
         }

         // Stage 0 is set up with 10, 19, before any actors spawn.
         this.setupStage(1, (byte)0, 10, 19);
         if (this.phase == 0) {
            if (this.targetsAlive[0]) {
               this.spawnActor(4, 0, 105, 131);
            }

            if (this.targetsAlive[1]) {
               this.spawnActor(4, 0, 70, 160);
            }

            if (this.targetsAlive[2]) {
               this.spawnActor(4, 0, 24, 155);
            }

            if (this.targetsAlive[3]) {
               this.spawnActor(4, 0, 290, 275);
            }

            if (this.targetsAlive[4]) {
               this.spawnActor(4, 0, 250, 293);
            }
         }

         if (this.phase == 1) {
            if (this.targetsAlive[5]) {
               this.spawnActor(3, Sprite.STATE_GUARD, 174, 179);
            }

            if (this.targetsAlive[6]) {
               this.spawnActor(3, Sprite.STATE_GUARD, 300, 195);
            }

            if (this.targetsAlive[7]) {
               this.spawnActor(3, Sprite.STATE_GUARD, 187, 265);
            }
         }

         this.spawnObject(2, 160, 156);
         this.spawnObject(0, 17, 111);
         this.spawnObject(3, 286, 171);
         this.spawnObject(1, 172, 242);
      }

      if (stage == 1) {
         this.qrzHeadImage = GraphicsUtil.loadImage("/ui/qrzHead.png");
         if (this.phase == 0) {
            boolean found = false;

            // Phase 0 ends once targets 0 to 5 are all down. The nine slots are then reset, the
            // armed flags are drawn at random, the escort is placed and the phase moves to 1.
            for(int t = 0; t < 6; ++t) {
               if (this.targetsAlive[t]) {
                  this.phase = 0;
                  this.slotOccupied = null;
                  this.slotArmed = null;
                  found = true;
                  break;
               }
            }

            if (!found) {
               this.slotOccupied = new boolean[9];

               for(int s = 0; s < this.slotOccupied.length; ++s) {
                  this.slotOccupied[s] = false;
               }

               this.slotArmed = new boolean[9];

               for(int s = 0; s < this.slotArmed.length; ++s) {
                  // A slot is armed when GraphicsUtil.random(0, 20) returns 10 or less, and
                  // unarmed when it returns more.
                  if (GraphicsUtil.random(0, 20) > 10) {
                     this.slotArmed[s] = false;
                  } else {
                     this.slotArmed[s] = true;
                  }
               }

               this.enemyTimer = 0;
               this.enemyPending = false;
               // The escort starts at (5, 238), with no enemy pending and the enemy position at
               // zero.
               this.qrzX = 5;
               this.qrzY = 238;
               this.enemyX = 0;
               this.enemyY = 0;
               this.phase = 1;
               this.phaseChanged = true;
            }
         }

         // challengeReady makes this setup run only once per challenge; menu page 1 clears it.
         // This path does not allocate slotArmed.
         if (this.playMode == 2 && this.phase == 1 && !this.challengeReady) {
            this.challengeReady = true;
            this.slotOccupied = new boolean[9];

            for(int s = 0; s < this.slotOccupied.length; ++s) {
               this.slotOccupied[s] = false;
            }

            this.enemyTimer = 0;
            this.enemyPending = false;
            this.qrzX = 5;
            this.qrzY = 238;
            this.enemyX = 0;
            this.enemyY = 0;
         }

         // && binds tighter than ||, so this reads (not mode 2 and phase 1) or phase 3.
         if (this.playMode != 2 && this.phase == 1 || this.phase == 3) {
            this.spriteData[7] = new Enemy("/spr/qrz.sprite", "/spr/qrz.png");
            this.spriteData[9] = new Enemy("/spr/zdd.sprite", "/spr/zdd.png");
         }

         if (this.phase == 0) {
            this.spriteData[3] = new Enemy("/spr/e0s.sprite", "/spr/e0s.png");
            if (this.targetsAlive[0]) {
               this.spawnActor(4, 0, this.slotX[0], this.slotY[0]);
            }

            if (this.targetsAlive[1]) {
               this.spawnActor(4, 0, this.slotX[5], this.slotY[5]);
            }

            if (this.targetsAlive[2]) {
               this.spawnActor(4, 0, this.slotX[7], this.slotY[7]);
            }

            if (this.targetsAlive[3]) {
               this.spawnActor(3, Sprite.STATE_WAIT, 33, 188);
            }

            if (this.targetsAlive[4]) {
               this.spawnActor(3, Sprite.STATE_WAIT, 92, 192);
            }

            if (this.targetsAlive[5]) {
               this.spawnActor(3, Sprite.STATE_WAIT, 181, 184);
            }
         }

         if (this.phase == 1 && this.playMode != 2) {
            // The escort respawns at its stored qrzX and qrzY, and a pending enemy at enemyX and
            // enemyY, so a reload keeps both where they were.
            this.spawnActor(7, Sprite.STATE_ESCORT, this.qrzX, this.qrzY);
            this.spawnActor(9, 0, 288, 239);
            if (this.enemyPending) {
               this.spawnActor(5, 0, this.enemyX, this.enemyY);
            }
         }

         // Same precedence: phases 2 and 3 read slotOccupied and slotArmed in any mode, so both
         // must already be allocated.
         if (this.playMode != 2 && this.phase == 1 || this.phase == 2 || this.phase == 3) {
            for(int s = 0; s < 9; ++s) {
               if (this.slotOccupied[s]) {
                  this.spawnActor(4, 0, this.slotX[s], this.slotY[s]);
                  if (this.slotArmed[s]) {
                     this.spawnActor(26, 0, this.slotX[s] + 3, this.slotY[s]);
                  }
               }
            }
         }

         // The challenge loop spawns only the slot soldiers and never reads slotArmed, which the
         // challenge setup above leaves unset.
         if (this.playMode == 2 && this.phase == 1) {
            for(int s = 0; s < 9; ++s) {
               if (this.slotOccupied[s]) {
                  this.spawnActor(4, 0, this.slotX[s], this.slotY[s]);
               }
            }
         }

         if (this.phase == 3) {
            this.spawnActor(7, Sprite.STATE_ESCORT, this.qrzX, this.qrzY);
            this.spawnActor(9, 0, 288, 239);
         }

         this.spawnActor(8, 0, 112, 232);
         this.spawnActor(8, 0, 112, 242);
         this.setupStage(1, (byte)0, 10, 19);
         // The nine objects sit on a 3x3 grid: columns 28, 69 and 110 (41 apart) and rows 30, 61
         // and 92 (31 apart).
         int[] objectX = new int[]{28, 28, 28, 69, 69, 69, 110, 110, 110};
         int[] objectY = new int[]{30, 61, 92, 30, 61, 92, 30, 61, 92};

         for(int s = 0; s < 9; ++s) {
            this.spawnObject(4, objectX[s], objectY[s]);
         }

         // Briefings for phases 0, 1 and 3 show only outside mode 2, while the bonus briefing
         // shows whenever bonusUnlocked is set.
         if (this.playMode != 2) {
            if (this.phase == 0) {
               this.showBriefing(1, 0);
            }

            if (this.phase == 1) {
               this.showBriefing(1, 1);
            }

            if (this.phase == 3) {
               this.showBriefing(1, 3);
            }
         }

         if (this.bonusUnlocked) {
            this.showBriefing(1, 5);
         }
      }

      if (stage == 2) {
         this.dzHeadImage = GraphicsUtil.loadImage("/ui/dzHead.png");
         if (this.phase == 0) {
            this.showBriefing(2, 0);
            // Each of the seven phase-0 targets spawns only if its flag is still set; the three
            // type 11, 14 and 15 actors always spawn.
            if (this.targetsAlive[0]) {
               this.spawnActor(6, Sprite.STATE_PATROL, 252, 192);
            }

            if (this.targetsAlive[1]) {
               this.spawnActor(6, Sprite.STATE_PATROL, 252, 280);
            }

            if (this.targetsAlive[2]) {
               this.spawnActor(5, Sprite.STATE_PATROL, 30, 150);
            }

            if (this.targetsAlive[3]) {
               this.spawnActor(3, Sprite.STATE_WAIT, 196, 210);
            }

            if (this.targetsAlive[4]) {
               this.spawnActor(3, Sprite.STATE_WAIT, 196, 268);
            }

            if (this.targetsAlive[5]) {
               this.spawnActor(3, Sprite.STATE_WAIT, 76, 264);
            }

            if (this.targetsAlive[6]) {
               this.spawnActor(3, Sprite.STATE_WAIT, 163, 268);
            }

            this.spawnActor(11, 0, 252, 226);
            this.spawnActor(14, 0, 237, 133);
            this.spawnActor(15, 0, 0, 71);
         }

         if (this.phase == 1) {
            this.spawnActor(21, 0, 76, 264);
            this.spawnActor(21, 0, 163, 267);
            this.spawnActor(21, 0, 191, 210);
            this.spawnActor(21, 0, 191, 268);
         }

         if (this.phase == 2) {
            this.showBriefing(2, 2);
            this.spawnActor(15, 0, 0, 71);
            this.spawnActor(23, 0, 60, 150);
         }

         // Stage 2 passes 19, 10 where stages 0 and 1 pass 10, 19; unlockView likewise scrolls
         // stage 2 on the other axis.
         this.setupStage(1, (byte)0, 19, 10);
      }

      // Stage 3 always starts the same way: the door is closed, the cutscene is reset, and three
      // fixed actors spawn whatever the phase.
      if (stage == 3) {
         this.qrzHeadImage = GraphicsUtil.loadImage("/ui/qrzHead.png");
         this.dzHeadImage = GraphicsUtil.loadImage("/ui/dzHead.png");
         this.spriteData[27] = new Enemy("/spr/xz0.sprite", "/spr/xz0.png");
         this.spriteData[29] = new Enemy("/spr/xz1.sprite", "/spr/xz1.png");
         this.spriteData[22] = new Enemy("/spr/tzb1.sprite", "/spr/tzb1.png");
         this.doorOpened = false;
         this.cutscene = 0;
         this.showBriefing(3, 0);
         this.spawnActor(23, 0, 120, 235);
         this.spawnActor(27, 0, 97, 228);
         this.spawnActor(29, 0, 211, 220);
      }

      // Placement picks a tile: stage 2 phase 2 always uses tile (3, 7), a fresh start uses the
      // start tile, and modes 2 and 3 turn the saved pixels into a tile by dividing by 16 (savedX
      // 200 gives tile 12). Mode 1 does not place the player here.
      if (stage == 2 && this.phase == 2) {
         this.placePlayer(3, 7);
      } else if (this.loadMode == 0) {
         this.placePlayer(this.startTileX, this.startTileY);
      } else if (this.loadMode == 2 || this.loadMode == 3) {
         this.placePlayer(this.savedX / 16, this.savedY / 16);
      }

      this.loadingStep();
      // respawn is set only by loadMode 3 and cleared once used, so the player starts on action 1
      // just once.
      if (this.respawn) {
         this.player.setAction(1);
         this.respawn = false;
      } else {
         this.player.setAction(0);
      }

      this.player.setFrame(0);
      this.loadingStep();
      loading = false;
      // Clears the loading flag and enters state 8 once the stage is fully built.
      this.enterState(8);
   }

   /**
    * Handles one menu update. Before the menu is active, any key activates it. After that, the up
    * and down keys move menuIndex with wrap-around, Back returns to the previous page, and Select
    * or Fire acts on the entry by changing page, setting the mode fields or entering a new state.
    */
   private void updateMainMenu() {
      this.setSound(0);

      try {
         // Opens the "wwtw" record store on every call, creating it if it is missing. The record
         // count is discarded, and any failure is ignored.
         RecordStore store = RecordStore.openRecordStore("wwtw", true);
         store.getNumRecords();
         store.closeRecordStore();
      } catch (Exception e1) {
      }

      if (!this.menuActive) {
         if (keyAny) {
            clearKeyStates();
            this.menuActive = true;
            this.menuIndex = 0;
            return;
         }
      } else if (this.menuPage == 0) {
         // Wraps around the five entries: up from 0 goes to 4, and down from 4 goes to 0.
         if (keyUp) {
            clearKeyStates();
            --this.menuIndex;
            if (this.menuIndex < 0) {
               this.menuIndex = 4;
            }
         }

         if (keyDown) {
            clearKeyStates();
            ++this.menuIndex;
            if (this.menuIndex > 4) {
               this.menuIndex = 0;
            }
         }

         if (keyBack) {
            clearKeyStates();
         }

         if (keySelect || keyFire) {
            clearKeyStates();
            switch(this.menuIndex) {
            case 0:
               this.menuPage = 1;
               this.menuIndex = 0;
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
               this.saveGame();
               try {
                  this.app.destroyApp(false);
                  return;
               } catch (Exception e1) {
                  return;
               }
            case 5:
               try {
                  if (this.musicOn) {
                     musicPlayer.stop();
                     musicPlayer.deallocate();
                     musicPlayer.close();
                  }

                  this.app.destroyApp(false);
                  return;
               } catch (Exception e1) {
                  break;
               }
            default:
               break;
            }

            return;
         }
      } else if (this.menuPage == 1) {
         // The mode page wraps over three entries and resets menuAnim on every move; Back returns
         // to page 0 at entry 0.
         if (keyUp) {
            clearKeyStates();
            this.menuAnim = 0;
            --this.menuIndex;
            if (this.menuIndex < 0) {
               this.menuIndex = 2;
            }
         }

         if (keyDown) {
            clearKeyStates();
            this.menuAnim = 0;
            ++this.menuIndex;
            if (this.menuIndex > 2) {
               this.menuIndex = 0;
            }
         }

         if (keyBack) {
            clearKeyStates();
            this.menuPage = 0;
            this.menuIndex = 0;
         }

         if (keySelect || keyFire) {
            clearKeyStates();
            switch(this.menuIndex) {
            case 0:
               this.menuPage = 2;
               this.menuIndex = 0;
               return;
            case 1:
               // Both modes here leave story mode. Mode 1 uses intro 0; mode 2 uses intro 1 and
               // clears challengeReady, so stage 1 runs its challenge setup again.
               this.storyMode = false;
               this.playMode = 1;
               this.introMode = 0;
               this.enterState(5);
               return;
            case 2:
               this.storyMode = false;
               this.playMode = 2;
               this.introMode = 1;
               this.challengeReady = false;
               this.enterState(5);
               break;
            default:
               break;
            }

            return;
         }
      } else if (this.menuPage == 2) {
         // The story page wraps over two entries; Back returns to page 1.
         if (keyUp) {
            clearKeyStates();
            --this.menuIndex;
            if (this.menuIndex < 0) {
               this.menuIndex = 1;
            }
         }

         if (keyDown) {
            clearKeyStates();
            ++this.menuIndex;
            if (this.menuIndex > 1) {
               this.menuIndex = 0;
            }
         }

         if (keyBack) {
            clearKeyStates();
            this.menuPage = 1;
            this.menuIndex = 0;
         }

         if (keySelect || keyFire) {
            clearKeyStates();
            switch(this.menuIndex) {
            case 0:
               // New story game
               this.newGame = true;
               this.storyMode = true;
               storyProgress = 0;
               this.firstPlay = true;
               this.storyKills = 0;
               this.storyShots = 0;
               this.storyHits = 0;
               this.storyTime = 0;
               this.storyFailed = false;
               this.tutorialStage = 0;
               this.tutorialHint = 0;
               this.tutorialStep = 0;
               this.tutorialDone = false;
               this.hintShown = false;
               this.playMode = 0;
               this.introMode = 1;
               this.selectedStage = 0;
               stage = this.selectedStage;
               savedStage = this.selectedStage;
               this.enterState(5);
               return;
            case 1:
               // Continue from the saved stage
               this.selectedStage = savedStage;
               // The story counters and tutorial state are reset only when the saved stage is 0; a
               // later stage keeps the values already in memory.
               if (this.selectedStage == 0) {
                  this.storyMode = true;
                  storyProgress = 0;
                  this.firstPlay = true;
                  this.storyKills = 0;
                  this.storyShots = 0;
                  this.storyHits = 0;
                  this.storyTime = 0;
                  this.storyFailed = false;
                  this.tutorialStage = 0;
                  this.tutorialHint = 0;
                  this.tutorialStep = 0;
                  this.tutorialDone = false;
                  this.hintShown = false;
               }

               stage = savedStage;
               this.playMode = 0;
               this.introMode = 1;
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
      ++this.frameCount;
      this.repaint();
      this.serviceRepaints();
      return this.frameCount;
   }

   /**
    * Like repaintFrame, but while fading it first narrows both fade edges by 16, stopping at 0;
    * for example 40 becomes 24, then 8, then 0.
    */
   private int loadingStep() {
      if (this.fading) {
         this.fadeLeft -= 16;
         this.fadeRight -= 16;
         if (this.fadeLeft < 0) {
            this.fadeLeft = 0;
         }

         if (this.fadeRight < 0) {
            this.fadeRight = 0;
         }
      }

      ++this.frameCount;
      this.repaint();
      this.serviceRepaints();
      return this.frameCount;
   }

   /**
    * Widens both fade edges by 16 before repainting, with no upper limit.
    */
   private int fadeOutStep() {
      this.fadeLeft += 16;
      this.fadeRight += 16;
      ++this.frameCount;
      this.repaint();
      this.serviceRepaints();
      return this.frameCount;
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

      for(int i = 0; i < this.actors.length; ++i) {
         this.actors[i] = null;
      }

      for(int i = 0; i < this.spriteData.length; ++i) {
         this.spriteData[i] = null;
      }

      for(int i = 0; i < this.effects.length; ++i) {
         this.effects[i] = null;
      }

      this.loadingStep();
      // The index is set to 7 only when the title screen has not been passed yet; an active menu
      // keeps its selection.
      if (!this.menuActive) {
         this.menuIndex = 7;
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
      cacheCount = 0;
   }

   // Returns the image for a resource path, loading and caching it on first use
   public static Image getCachedImage(String s) {
      // Searches the cached paths one by one with compareTo. On a miss it stores the new path and
      // image at cacheCount, so each path is loaded once and is found by later calls.
      int index = -1;

      for(int i = 0; i < cacheCount; ++i) {
         if (s.compareTo(cacheKeys[i]) == 0) {
            index = i;
            break;
         }
      }

      if (index == -1) {
         cacheKeys[cacheCount] = s;
         cacheImages[cacheCount] = GraphicsUtil.loadImage(s);
         ++cacheCount;
         return cacheImages[cacheCount - 1];
      } else {
         return cacheImages[index];
      }
   }
}
