/*
 * A game canvas that tracks which numbered zone of the current stage the player occupies, and
 * steps sprites one move at a time toward a target coordinate. Zone lookup compares the player's
 * position against rectangles, either in 16-pixel tiles or in raw pixels depending on stage, and
 * stores the result in mapId. The snap helpers are called repeatedly: each call either starts one
 * more move or reports arrival. hideNotify resets transient input and load state when the canvas
 * leaves the screen.
 */
import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    private int bgmOffset = 0;
    private boolean loaded;
    
    public static int stage;
    
    private int cameraY;
    private int state;
    
    private static int currentLevel;
    
    public static int frameCounter;
    private Sprite player;
    private boolean attacking;
    private boolean paused;
    private boolean bossFlag;
    private int mapId;
    
    static boolean bgmPlaying;
    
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
        if (currentLevel == 11) {
        	currentLevel = 16;
        }
        loaded = false;
        clearKeyStates();
    }
    
    /**
     * Compares the target against posY divided by cameraY; returns false after starting a move
     * (direction 1 if the target is larger, 0 if smaller), and true once they match, restoring the
     * timer saved on entry and clearing bossFlag.
     */
    private boolean snapY(final Sprite sprite, final int pos) {
        final int savedY = sprite.moveTimerY;
        if (pos > sprite.posY / cameraY) {
            sprite.moveTimerY = 32;
            sprite.moveDir = 1;
            sprite.startMove();
            return false;
        }
        if (pos < sprite.posY / cameraY) {
            sprite.moveTimerY = 32;
            sprite.moveDir = 0;
            sprite.startMove();
            return false;
        }
        clearKeyStates();
        sprite.moveTimerY = savedY;
        bossFlag = false;
        return true;
    }
    
    /**
     * Same stepping as snapY on the X axis, using directions 3 and 2.
     */
    private boolean snapX(final Sprite sprite, final int pos) {
        final int savedX = sprite.moveTimerX;
        if (pos > sprite.posX / cameraY) {
            sprite.moveTimerX = 32;
            sprite.moveDir = 3;
            sprite.startMove();
            return false;
        }
        if (pos < sprite.posX / cameraY) {
            sprite.moveTimerX = 32;
            sprite.moveDir = 2;
            sprite.startMove();
            return false;
        }
        clearKeyStates();
        sprite.moveTimerX = savedX;
        bossFlag = false;
        return true;
    }
    
    /**
     * Bounds are inclusive tile indices; posX 100 gives tile 6, which passes for minX 0 and maxX
     * 7.
     */
    private boolean inTileRange(int minX, int minY, int maxX, int maxY) {
        return player.posX / 16 >= minX && player.posX / 16 <= maxX &&
               player.posY / 16 >= minY && player.posY / 16 <= maxY;
    }
    
    /**
     * Lower bounds are inclusive and upper bounds exclusive, so adjacent stage 1 rectangles
     * sharing an edge such as 107 never both claim a pixel.
     */
    private boolean inPixelRange(int minX, int minY, int maxX, int maxY) {
        return player.posX >= minX && player.posX < maxX &&
               player.posY >= minY && player.posY < maxY;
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
            // Overlaps zone 5 where posX is at least 228, so (250, 250) first gets 5, then ends as
            // 6.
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
        // currentLevel starts at -1, so it never equals 11 before being assigned.
        GameCanvas.stage = 0;
        GameCanvas.currentLevel = -1;
        GameCanvas.frameCounter = 0;
        GameCanvas.bgmPlaying = false;
    }
}
