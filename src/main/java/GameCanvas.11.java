/*
 * Runs a tile-map game on a MIDP Canvas. loadLevel reads a level file into two per-tile grids and
 * a list of script strings keyed by tile index. As the player moves, scrollCamera keeps the map
 * offset hudX/hudY and the player's screen position in step, and isSpaceFree tests each proposed
 * step against the map edges, blocked tiles and nearby sprites. Sprites and effects live in arrays
 * that grow by a count and reuse inactive slots of the same type. Key events set static flags that
 * other code reads, progress and stats are kept in RMS records, and a single static Player plays
 * music or sound clips. loadLevel must run before any movement check, because tile sizes, map size
 * and both grids come from it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    private int threshold = 128;
    private static boolean inputBlocked = false;
    private int pauseTimer = 0;
    private int scrollX = 0;
    private int scrollY = 0;
    private int[] colors;
    private boolean started;
    public static int bulletCount = 0;
    private static int lastInput = 0;
    private byte[] levelData;
    private byte[] mapData;
    private int index0;
    private int mapCols;
    private int mapRows;
    private int tileWidth;
    private int tileHeight;
    /**
     * Indexed [column][row], holding the first byte of each tile from the level file; isWalkable
     * treats a negative value as blocked.
     */
    private byte[][] levelData2;
    /**
     * Same shape as levelData2, holding the second byte of each tile; a negative value also blocks
     * the tile.
     */
    private byte[][] collisionRows;
    private Image[] backgroundImages;
    private Image backgroundImage;
    private Image coinImage;
    private Image[] numberImages;
    public static int frameCounter = 0;
    private static boolean fireKeyDown = false;
    private static boolean backKeyDown = false;
    private static boolean actionHeld = false;
    private static boolean upPressed = false;
    private static boolean downPressed = false;
    private static boolean leftPressed = false;
    private static boolean rightPressed = false;
    private static boolean starPressed = false;
    private static boolean poundPressed = false;
    private static boolean anyKeyPressed = false;
    private static boolean key0Pressed = false;
    private static boolean key1Pressed = false;
    private static boolean key3Pressed = false;
    private static boolean key7Pressed = false;
    private static boolean key9Pressed = false;
    private int spriteCount;
    /**
     * Static, so the count of used effect slots is shared by every instance of this canvas.
     */
    private static int effectCount;
    private Sprite player;
    /**
     * Slots 0 to spriteCount-1 are filled; a spawn may replace an inactive slot of the same type
     * instead of appending.
     */
    private Sprite[] sprites;
    private Enemy[] arrowDefs;
    private Effect[] effects;
    private boolean[] lockedItems;
    private boolean[] achievedFlags;
    private boolean[] collected;
    private int gold;
    private boolean tutorialMode;
    static boolean bgmPlaying = false;
    private int lastScriptTile;
    private int scriptIndex;
    private boolean scriptTriggered;
    private int hudX; // 地图左上角相对于屏幕的坐标
    private int hudY;
    private Image sealImage;
    /**
     * Parallel to mapItemIds: entry i is the script for the tile whose index (row * mapCols + col)
     * is mapItemIds[i].
     */
    private String[] scriptCommands;
    private int[] mapItemIds;
    private boolean hasScripts;
    private Image mapBuffer;
    private Image rowBuffer;
    private int readCount;
    private boolean reading;
    private int visibleCols;
    private int visibleRows;
    private static Player bgmPlayer;
    /**
     * -1 means no clip is recorded as playing, so the next playSound call always builds a new
     * Player.
     */
    private static int lastSong = -1;
    private int price;
    private int quantity;
    /**
     * Twelve counters that saveStats writes to the "sms" store ahead of quantity and price.
     */
    private static int[] countTable = new int[12];

    /**
     * Places a type-1 sprite at a tile position converted to pixels, for example tileX 3 with
     * tileWidth 16 gives x = 48. It starts in state 0 with animation 0. The first inactive type-1
     * slot is reused; otherwise the sprite is appended at spriteCount.
     */
    private void spawnSprite(int type, byte action, int tileX, int tileY) {
        int idx = 0;
        Sprite sp = new Sprite(1, arrowDefs[1]);

        sp.x = tileX * tileWidth;
        sp.y = tileY * tileHeight;
        sp.setState((byte) 0);
        sp.setAnimation(0);
        sp.active = true;

        // idx works as a found flag here: it becomes 1 once an inactive slot has been replaced,
        // which skips the append below.
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].type == 1 && !sprites[i].active) {
                sprites[i] = sp;
                sprites[i].index = spriteCount;
                idx = 1;
                break;
            }
        }

        if (idx == 0) {
            sp.index = spriteCount;
            sprites[spriteCount++] = sp;
        }
    }

    // 加入一个状态固定的精灵,可以播放指定模块
    private void spawnAnimatedSprite(int type, int spriteIndex, int tileX, int tileY) {
        int idx = 0;
        // The sprite takes its definition from arrowDefs[type], so type must be a valid index into
        // arrowDefs.
        Sprite sp = new Sprite(type, arrowDefs[type]);

        // Unlike spawnSprite, the position is stored as given with no multiplication by tile size,
        // so callers pass pixels.
        sp.x = tileX;
        sp.y = tileY;
        // The origin keeps the spawn point, separate from x/y, which change as the sprite moves.
        sp.originX = tileX;
        sp.originY = tileY;
        sp.setState((byte) 2);
        sp.setAnimation(spriteIndex);
        sp.active = true;
        // 先寻找同类型且未激活的Sprite来复用
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].type == type) {
                if (!sprites[i].active) {
                    sprites[i] = sp;
                    sprites[i].index = spriteCount;
                    idx = 1;
                    break;
                }
            }
        }

        if (idx == 0) {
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
        sp.setState((byte) 2);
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
        Effect ef = new Effect(arrowDefs[13], 0);

        ef.type = 13;
        ef.x = x;
        ef.y = y;
        ef.offsetX = x - player.x;
        ef.offsetY = y - player.y;
        ef.active = true;

        int idx = 0;
        // The first inactive type-13 effect is replaced; if there is none, the effect is appended
        // and effectCount grows.
        for (int i = 0; i < effectCount; i++) {
            if (effects[i].type == 13 && !effects[i].active) {
                effects[i] = ef;
                idx = 1;
                break;
            }
        }

        if (idx == 0) {
            effects[effectCount++] = ef;
        }
    }

    // 加入一个移动地面效果
    private void spawnDustEffect(int x, int y) {
        // Same pooling as spawnHitEffect, but uses definition and type 12.
        Effect ef = new Effect(arrowDefs[12], 0);

        ef.type = 12;
        ef.x = x;
        ef.y = y;
        ef.offsetX = x - player.x;
        ef.offsetY = y - player.y;
        ef.active = true;

        int idx = 0;
        for (int i = 0; i < effectCount; i++) {
            if (effects[i].type == 12 && !effects[i].active) {
                effects[i] = ef;
                idx = 1;
                break;
            }
        }

        if (idx == 0) {
            effects[effectCount++] = ef;
        }
    }

    // 按指定的瓦片坐标向右、向下滚动镜头
    private void centerCamera(int x, int y) {
        // Scrolls right in steps of player.speedX until x * tileWidth + 8 pixels are covered. For
        // example, x = 5, tileWidth 16 and speedX 4 give 88 pixels, which takes 22 calls. Both
        // speeds must be positive, or a loop never ends.
        for (int i = 0; i < x * tileWidth + 8; i += player.speedX) {
            scrollCamera(3);
        }

        for (int i = 0; i < y * tileHeight + 8; i += player.speedY) {
            scrollCamera(1);
        }
    }

    // 判断一个精灵能否继续移动
    private boolean isSpaceFree(Sprite s) {
        // Before the movement test, checks whether the player's current tile carries a script and
        // reports it through scriptTriggered and scriptIndex. lastScriptTile is zeroed just before
        // the comparison, so the trigger is set on every call made while the player stands on a
        // scripted tile other than tile 0.
        this.scriptTriggered = false;
        this.scriptIndex = -1;
        // Tile index from the player's pixel position, not from s. For example, player (40, 70)
        // with 16x16 tiles and mapCols 20 gives row 4, column 2, index 82.
        int currentTile = player.y / tileHeight * this.mapCols + player.x / tileWidth;
        lastScriptTile = 0;
        if (hasScripts) {
            int itemIdx;
            if ((itemIdx = findItemIndex(currentTile)) != -1) {
                if (this.lastScriptTile != currentTile) {
                    this.lastScriptTile = currentTile;
                    this.scriptTriggered = true;
                    this.scriptIndex = itemIdx;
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
        if (x < 8 || y < 1 * tileHeight || x + s.width >= this.mapCols * tileWidth - 8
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
        this.scriptTriggered = false;
        this.scriptIndex = -1;
        int currentTile = player.y / tileHeight * this.mapCols + player.x / tileWidth;
        lastScriptTile = 0;
        if (hasScripts) {
            int iIdx;
            if ((iIdx = findItemIndex(currentTile)) != -1) {
                if (this.lastScriptTile != currentTile) {
                    this.lastScriptTile = currentTile;
                    this.scriptTriggered = true;
                    this.scriptIndex = iIdx;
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
        // The visible window in map pixels runs from -hudX to -hudX + 240 and from -hudY to -hudY
        // + 320. Sprites up to 60 px beyond the left, right and bottom edges still count, plus 10
        // px of horizontal padding, but none above the top. For example, with hudX = -100, a
        // sprite centred at x 45 and 20 wide has its padded right edge at 65, which is past 40, so
        // it is kept.
        if (s.x + s.width / 2 + 10 <= -hudX - 60 || s.y + s.height / 2 <= -hudY
                || s.x - s.width / 2 - 10 >= -hudX + 240 + 60
                || s.y - s.height / 2 >= -hudY + 320 + 60) {
            return false;
        }
        return true;
    }

    // 判断点是否可行走
    private boolean isWalkable(int x, int y) {
        // Range checks come first, so an out-of-map tile returns false before any array access can
        // throw. A negative byte in either layer blocks the tile.
        if (x < 0 || x >= mapCols || y < 0 || y >= mapRows || levelData2[x][y] < 0
                || collisionRows[x][y] < 0) {
            return false;
        }
        return true;
    }

    // 方向: 0 上, 1 下, 2 左, 3 右; 主角越过屏幕中线时滚动地图, 否则只在屏幕内移动主角
    private void scrollCamera(int direction) {
        // 120 and 160 are the centre of the 240x320 screen. The map scrolls only when the player
        // is at or past that centre line in the direction of travel; otherwise only the player
        // moves on screen.
        boolean flag;

        switch (direction) {
            case 3:
                flag = player.screenX >= 120;
                break;

            case 2:
                flag = player.screenX <= 120;
                break;

            case 1:
                flag = player.screenY >= 160;
                break;

            case 0:
                flag = player.screenY <= 160;
                break;

            default:
                flag = true;
                break;
        }

        if (flag) {
            int stepX = player.speedX;
            int stepY = player.speedY;

            // Each case moves the map offset by one player step and clamps it. flag stays false
            // when the map is already at that edge, which hands the step to on-screen movement.
            switch (direction) {
                case 0: {
                    flag = false;
                    if (hudY < 0) {
                        hudY += stepY;
                        if (hudY > 0) {
                            hudY = 0;
                        }
                        flag = true;
                    }
                }
                break;

                case 1: {
                    flag = false;
                    // The test simplifies to hudY > 320 - mapRows * tileHeight, the lowest offset
                    // that still fills the screen. For example, 40 rows of 16 px give -320.
                    if (hudY - stepY > 320 - mapRows * tileHeight - stepY) {
                        hudY -= stepY;
                        if (hudY < 320 - mapRows * tileHeight) {
                            hudY = 320 - mapRows * tileHeight;
                        }
                        flag = true;
                    }
                }
                break;

                case 2: {
                    flag = false;
                    if (hudX < 0) {
                        hudX += stepX;
                        if (hudX > 0)
                            hudX = 0;
                        flag = true;
                    }
                }
                break;

                case 3: {
                    flag = false;
                    // The horizontal counterpart: the offset may not go below 240 - mapCols *
                    // tileWidth, so the map's right edge never moves left of the screen's edge.
                    if (hudX - stepX > 240 - this.mapCols * tileWidth - stepX) {
                        hudX -= stepX;
                        if (hudX < 240 - this.mapCols * tileWidth) {
                            hudX = 240 - this.mapCols * tileWidth;
                        }
                        flag = true;
                    }
                }
                break;

                default:
                    flag = true;
                    break;
            }

            // When the map scrolled, move is used; otherwise moveInBounds keeps the player inside
            // the 0..240 x 0..320 screen rectangle.
            if (flag) {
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
        sealImage = null;
        System.gc();

        sealImage = GraphicsUtil.loadImage(imgFile);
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
            readCount = 0;
            while (reading) {
                b[readCount] = is.read();
                if (b[readCount] != -1) {
                    System.arraycopy(b, 0, c, 0, b.length);
                    readCount++;
                    b = new int[readCount + 1];
                    System.arraycopy(c, 0, b, 0, c.length);
                    c = new int[readCount + 1];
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
        index0 = 0;
        mapCols = levelData[index0++];
        mapRows = levelData[index0++];
        tileWidth = levelData[index0++];
        tileHeight = levelData[index0++];
        levelData2 = new byte[mapCols][mapRows];
        collisionRows = new byte[mapCols][mapRows];
        // The outer loop walks rows and the inner loop columns, matching the file order, while the
        // grids are indexed [column][row]. A 20x15 map reads 600 tile bytes.
        for (int i = 0; i < mapRows; i++) {
            for (int j = 0; j < mapCols; j++) {
                levelData2[j][i] = levelData[index0++];
                collisionRows[j][i] = levelData[index0++];
            }
        }

        // 载入地图中的脚本
        int scriptCount = 0;
        if ((scriptCount = levelData[index0++]) > 0) {
            this.hasScripts = true;
            this.scriptCommands = new String[scriptCount];
            this.mapItemIds = new int[scriptCount];
            for (int i = 0; i < scriptCount; i++) {
                // The tile index is two bytes, high byte first. The low byte is masked to stay
                // unsigned; for example, bytes 0x01 and 0x2C give 300.
                int idx = ((levelData[index0++] << 8) | (levelData[index0++] & 0xFF));
                byte len = levelData[index0++];

                this.mapItemIds[i] = idx;
                // The script text is len bytes decoded with the platform default encoding, and
                // index0 then skips past it. Because len is a signed byte, at most 127 bytes can
                // be read.
                this.scriptCommands[i] = new String(levelData, index0, len);
                index0 += len;
            }
        } else {
            this.hasScripts = false;
        }

        // The raw and decoded arrays are no longer needed once the grids and scripts are built.
        levelData = null;
        mapData = null;

        hudX = 0;
        hudY = 0;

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
        sealImage.getWidth();
        sealImage.getHeight();
    }

    // 查找指定地图位置上的脚本序号
    private int findItemIndex(int item) {
        // Linear search that returns the first script whose tile matches and whose command is not
        // null, or -1 if none does. mapItemIds is set only when the level has scripts, so callers
        // check hasScripts first.
        for (int i = 0; i < mapItemIds.length; i++) {
            if (item == this.mapItemIds[i]) {
                if (scriptCommands[i] != null) {
                    return i;
                }
            }
        }
        return -1;
    }

    public final void keyPressed(int k) {
        // While input is blocked, presses are dropped and no flag changes.
        if (inputBlocked) {
            return;
        }

        anyKeyPressed = true;
        // 48 to 57 are the MIDP KEY_NUM0 to KEY_NUM9 codes, 42 is KEY_STAR and 35 is KEY_POUND. So
        // 2, 4, 6 and 8 double as up, left, right and down, 5 is the action key, and each also has
        // a negative device code. A flag stays set until its key is released or clearKeyStates
        // runs.
        switch (k) {
            case -2:
            case 56:
                downPressed = true;
                break;

            case -3:
            case 52:
                leftPressed = true;
                break;

            case -4:
            case 54:
                rightPressed = true;
                break;

            case -5:
            case 53:
                actionHeld = true;
                break;

            case -1:
            case 50:
                upPressed = true;
                break;

            case -21:
            case -6:
            case 21:
                fireKeyDown = true;
                break;

            case -7:
            case -11:
            case -22:
            case 22:
                backKeyDown = true;
                break;

            case 42:
                starPressed = true;
                break;

            case 35:
                poundPressed = true;
                break;

            case 57:
                key9Pressed = true;
                break;

            case 51:
                key3Pressed = true;
                break;

            case 49:
                key1Pressed = true;
                break;

            case 48:
                key0Pressed = true;
                break;

            case 55:
                key7Pressed = true;
                break;
        }
    }

    public final void keyReleased(int k) {
        // Releases are not filtered by inputBlocked, so a key released while input is blocked
        // still clears its flag. anyKeyPressed is cleared on any release, even while other keys
        // are still held.
        anyKeyPressed = false;
        switch (k) {
            case -2:
            case 56:
                downPressed = false;
                break;

            case -3:
            case 52:
                leftPressed = false;
                break;

            case -4:
            case 54:
                rightPressed = false;
                break;

            case -5:
            case 53:
                actionHeld = false;
                break;

            case -1:
            case 50:
                upPressed = false;
                break;

            case -21:
            case -6:
            case 21:
                fireKeyDown = false;
                break;

            case -7:
            case -11:
            case -22:
            case 22:
                backKeyDown = false;
                break;

            case 42:
                starPressed = false;
                break;

            case 35:
                poundPressed = false;
                break;

            case 57:
                key9Pressed = false;
                break;

            case 51:
                key3Pressed = false;
                break;

            case 49:
                key1Pressed = false;
                break;

            case 48:
                key0Pressed = false;
                break;

            case 55:
                key7Pressed = false;
                break;
        }
    }

    /**
     * Resets every key flag, so a key still held counts as up until it is pressed again.
     */
    private static void clearKeyStates() {
        fireKeyDown = false;
        backKeyDown = false;
        actionHeld = false;
        upPressed = false;
        downPressed = false;
        leftPressed = false;
        rightPressed = false;
        starPressed = false;
        poundPressed = false;
        anyKeyPressed = false;
        key0Pressed = false;
        key1Pressed = false;
        key3Pressed = false;
        key7Pressed = false;
        key9Pressed = false;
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

                lastInput = dis.readInt();

                this.gold = dis.readInt();

                int count = dis.readInt();

                // The stored count sets how many entries are read. A count larger than the array
                // throws inside the try; the catch prints a message, and fields read before that
                // keep their new values.
                for (int i = 0; i < count; i++) {
                    lockedItems[i] = dis.readBoolean();
                }

                count = dis.readInt();

                for (int i = 0; i < count; i++) {
                    achievedFlags[i] = dis.readBoolean();
                }

                dis.close();
                bais.close();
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

            dos.writeInt(lastInput);

            dos.writeInt(this.gold);

            dos.writeInt(lockedItems.length);
            for (int i = 0; i < lockedItems.length; i++) {
                dos.writeBoolean(lockedItems[i]);
            }

            dos.writeInt(achievedFlags.length);
            for (int i = 0; i < achievedFlags.length; i++) {
                dos.writeBoolean(achievedFlags[i]);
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
    private void playSound(int idx) {
        String song = null;
        // While started is false, any current player is stopped and released and the method
        // returns whatever idx was asked for.
        if (!started) {
            try {
                if (bgmPlayer == null) {
                    return;
                }

                if (bgmPlayer.getState() == 400) {
                    bgmPlayer.stop();
                    bgmPlayer.close();
                }
                if (bgmPlayer.getState() == 300) {
                    bgmPlayer.deallocate();
                }
                lastSong = -1;
            } catch (Exception e) {
                System.out.println("@@eee2@@");
            }
            return;
        }
        try {
            // 111 stops the current clip without starting another.
            if (idx == 111 && bgmPlayer != null) {
                if (bgmPlayer.getState() == 400) {
                    bgmPlayer.stop();
                    bgmPlayer.close();
                }
                if (bgmPlayer.getState() == 300) {
                    bgmPlayer.deallocate();
                }
                lastSong = -1;
                return;
            }
        } catch (Exception e) {
            System.out.println("@@eee333@@");
            e.printStackTrace();
        }
        // A repeated request for clip 0 while it is the last one started is ignored, so the menu
        // music does not restart; other clips restart on each call.
        if ((lastSong == idx) && lastSong == 0) {
            return;
        }
        if (!started) {
            return;
        }
        try {
            // The previous Player is stopped or deallocated and closed before a new one replaces
            // the single static reference.
            if (bgmPlayer != null && lastSong != -1) {
                if (bgmPlayer.getState() == 400) {
                    bgmPlayer.stop();
                    bgmPlayer.close();
                }
                if (bgmPlayer.getState() == 300) {
                    bgmPlayer.deallocate();
                    bgmPlayer.close();
                }
            }
            // Clip 0 is MIDI and loops forever (loop count -1); clips 1 and 2 are WAV files played
            // once. Any other index creates no new Player.
            switch (idx) {
                case 0: {
                    song = "/menu.mid";
                    bgmPlayer = Manager.createPlayer(getClass()
                            .getResourceAsStream(song), "audio/midi");
                }
                break;

                case 1: {
                    song = "/breath.wav";
                    bgmPlayer = Manager.createPlayer(getClass()
                            .getResourceAsStream(song), "audio/x-wav");
                }
                break;

                case 2: {
                    song = "/shoot.wav";
                    bgmPlayer = Manager.createPlayer(getClass()
                            .getResourceAsStream(song), "audio/x-wav");
                }
                break;
            }

            if (bgmPlayer != null) {
                bgmPlayer.realize();
                bgmPlayer.prefetch();
                if (idx == 2 || idx == 1) {
                    bgmPlayer.setLoopCount(1);
                } else {
                    bgmPlayer.setLoopCount(-1);
                }
                bgmPlayer.start();
            }
            lastSong = idx;
        } catch (Exception e) {
            System.out.println("@@eeee@@");
            e.printStackTrace();
            // On failure lastSong is reset to -1, so the next request is never skipped as a
            // repeat.
            lastSong = -1;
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
