/*
 * Loads one map and draws it. parseConfig reads "key value" lines that give the map id and data
 * file, and init must follow. init reads the layered tile file, loads its images and loads the
 * object list. paint then runs each frame: drawView copies the tile layers from a wrapping back
 * buffer that only repaints newly exposed tiles, and the other steps queue objects, terrain
 * overlays, markers and an animated sprite into SpritePool with depth values. Tile data, map size,
 * tile size and view origin are static, so getTileAt and the other static helpers read whatever
 * map was loaded last. canMoveTo and isBlocked answer movement questions from per-texture flag
 * bits, and smoothScrollTo moves the view step by step, firing a one-shot callback on arrival.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer {

    /**
     * Top-left corner of the view in map pixels; every drawing and clamping method reads these
     * shared statics.
     */
    static int viewX, viewY;
    static GameMain owner;
    static int screenWidth, screenHeight;
    public static final short ANCHOR_TOP = 20;
    /**
     * Index 0 holds columns and index 1 holds rows. loadMapFile overwrites them for each layer, so
     * the last layer read sets the size used for all layers.
     */
    static int[] mapSize = new int[2];
    /**
     * initBuffer sets both to 16 before loadMapFile replaces them with the file's values, so the
     * buffer size is always derived from 16.
     */
    static byte tileWidth, tileHeight;
    public static final short ORIGIN_SHIFT = 30;
    /**
     * Row layout: type id, image resource, x offset, y offset, hit width, hit height. Rows whose
     * hit width or height is 0 never match in findObjectAt.
     */
    short[][] objectTable = { { 0x1, 0x2c, -0x20, 0x0, 0x30, 0x10 }, { 0x2, 0x48, 0x0, 0x0, 0x0, 0x0 }, { 0x3, 0x2e, -0x30, 0x0, 0x10, 0x10 }, { 0x4, 0x2f, -0x20, 0x0, 0x30, 0x10 }, { 0x5, 0x30, -0x3, 0x0, 0x0, 0x0 }, { 0x6, 0x32, -0x10, 0x0, 0x20, 0x10 }, { 0x8, 0x170, 0x0, 0x0, 0x0, 0x0 }, { 0x9, 0x34, 0x0, 0x0, 0x80, 0x20 }, { 0xa, 0x48, 0x0, 0x0, 0x0, 0x0 }, { 0xb, 0x48, 0x0, 0x0, 0x0, 0x0 }, { 0xc, 0x48, 0x0, 0x0, 0x0, 0x0 }, { 0xd, 0x48, 0x0, 0x0, 0x20, 0x20 }, { 0xe, 0x39, 0x0, 0x0, 0x20, 0x10 }, { 0xf, 0x3a, 0x0, 0x0, 0x20, 0x10 }, { 0x10, 0x48, 0x0, 0x0, 0x10, 0x10 }, { 0x11, 0x48, 0x0, 0x0, 0x30, 0x20 }, { 0x12, 0x48, 0x0, 0x0, 0x10, 0x10 }, { 0x13, 0x3e, 0x0, 0x10, 0x20, 0x30 }, { 0x14, 0x3f, 0x0, 0x10, 0x20, 0x30 }, { 0x15, 0x40, 0x0, 0x0, 0x0, 0x0 }, { 0x16, 0x41, 0x0, 0x0, 0x0, 0x0 }, { 0x17, 0x42, 0x0, 0x0, 0x0, 0x0 }, { 0x18, 0x43, 0x0, 0x0, 0x10, 0x10 }, { 0x19, 0x44, 0x0, 0x0, 0x10, 0x10 }, { 0x1a, 0x45, 0x0, 0x0, 0x10, 0x10 }, { 0x1b, 0x46, 0x0, 0x0, 0x10, 0x10 }, { 0x1c, 0x47, 0x0, 0x0, 0x0, 0x0 }, { 0x1d, 0x48, 0x0, 0x0, 0x0, 0x0 }, { 0x1e, 0x49, 0x0, 0x0, 0x0, 0x0 }, { 0x1f, 0x4a, 0x0, 0x0, 0x80, 0x60 }, { 0x20, 0x4b, 0x0, 0x0, 0x0, 0x0 }, { 0x21, 0x4c, 0x0, 0x0, 0x0, 0x0 }, { 0x22, 0x4d, 0x0, 0x0, 0x0, 0x0 }, { 0x23, 0x4e, 0x0, 0x0, 0x0, 0x0 }, { 0x24, 0x4f, 0x0, 0x0, 0x0, 0x0 }, { 0x25, 0x50, 0x0, 0x0, 0x0, 0x0 }, { 0x26, 0x51, 0x0, 0x0, 0x0, 0x0 }, { 0x27, 0x52, 0x0, 0x0, 0x0, 0x0 }, { 0x28, 0x53, 0x0, 0x0, 0x0, 0x0 } };
    /**
     * One row per placed object: object id, x, y, flip; renderObjects and findObjectAt read
     * columns 0 to 3.
     */
    static short[][] objects;
    byte mapId;
    String mapName;
    String mapDataFile;
    int weather;
    int bgmId;
    byte[] enemyIds;
    int enemyLevelMin;
    int enemyLevelMax;
    static short battleBg;
    int flags;
    /**
     * Each row is x, y, and a 1-based frame number that drawMarkers turns into a 13-pixel row of
     * image 423.
     */
    short[][] markers = { { 208, 288, 1 }, { 112, 384, 2 }, { 560, 368, 3 }, { 592, 432, 4 }, { 368, 416, 5 }, { 368, 512, 6 }, { 688, 432, 7 }, { 576, 592, 8 }, { 128, 592, 9 }, { 640, 272, 10 }, { 320, 224, 11 }, { 400, 128, 12 }, { 464, 32, 13 }, { 288, 96, 14 }, { 208, 48, 15 }, { 112, 128, 16 }, { 48, 272, 17 }, { 800, 432, 18 }, { 402, 288, 19 } };
    String[] placeNames = { "华山", "黑龙潭", "南京城北", "南京城南", "恶人谷", "少林寺", "江南梅庄", "药王谷", "五毒教", "东海海滨", "五岳派", "北京城", "白云城", "洛阳沙漠", "龙门客栈", "昆仑山", "黑木崖", "桃花岛", "黄河隧道" };
    static boolean showMarkers = true;
    static boolean paused = false;
    public static byte scrollSpeed = 10;
    /**
     * Set in init. The extra 20 on the height places a centred target 20 pixels below the middle
     * of the screen.
     */
    int halfViewWidth;
    int halfViewHeight;
    /**
     * Only when this is set does smoothScrollTo fire the callback on reaching its target, and it
     * clears the flag before firing.
     */
    static boolean scrollCallbackPending = false;
    Callback callback;
    String callbackArg;
    public static final byte LAYER_FLOOR = 0;
    public static final byte LAYER_WALL = 1;
    public static final byte LAYER_OBJECT = 2;
    public static final byte LAYER_TOP = 3;
    public static final byte TILE_OPEN = 0;
    public static final byte TILE_HALF = 1;
    public static final byte TILE_BLOCK = 2;
    public static final byte TILE_WATER = 3;
    public static final byte TILE_SAND = 4;
    public static final byte TILE_SNOW = 5;
    public static final byte TILE_ROCK = 6;
    /**
     * Indexed [layer][column * rows + row]. The low 6 bits of each byte hold the texture index and
     * bits 6 and 7 hold the flip value.
     */
    static byte[][] tileLayers;
    /**
     * Flag bits per texture, indexed by layer and then by the 6-bit texture index; isBlocked and
     * getTerrainType test single bits here.
     */
    static short[][] tileMeta;
    static String[][] tileNames;
    static int layerCount;
    /**
     * Back buffer a little larger than the screen, drawn at map coordinates modulo its size so
     * scrolling only repaints the exposed edge.
     */
    Image buffer;
    int bufferWidth;
    int bufferHeight;
    Graphics bufferGraphics;
    boolean bufferDirty;
    /**
     * Inclusive range of columns and rows that drawView last brought into the buffer.
     */
    int cachedCol;
    int cachedRow;
    int cachedEndCol;
    int cachedEndRow;
    /**
     * While this is -1, drawEffect does nothing; otherwise the effect is drawn only on the map
     * whose mapId equals it.
     */
    static int currentMapIndex = -1;
    static int spriteX;
    static int spriteY;

    /**
     * Frame shapes and clip rectangles passed to SpritePool.addFramesShortBytes; drawEffect picks
     * frame 0 or 1.
     */
    short[][] spriteShape = { { 1, 0, 0, 0, 0, 0, 2, -11, 7, 0 }, { 1, 0, 0, 0, 0, 2, 1, -11, 5, 0 } };
    byte[][] spriteClip = { { 0, 0, 17, 23 }, { 0, 23, 26, 13 }, { 26, 0, 20, 31 } };
    public int[][] markerOffsets = { { 0, 26, -3, 37 }, { 0, 26, 0, 42 } };

    /**
     * Records the screen size and resets the view origin. No map data exists until parseConfig and
     * init have run.
     */
    public MapRenderer(GameMain gameMain, int width, int height) {
        screenWidth = width;
        screenHeight = height;
        setViewOrigin(0, 0);
        owner = gameMain;
    }

    /**
     * Dropping these arrays makes paint return at once until loadMap fills them again.
     */
    public void clearMapCache() {
        tileLayers = null;
        tileMeta = null;
        tileNames = null;
        System.gc();
    }

    /**
     * Only the first two space-separated tokens are used. Every recognised key except "weather"
     * reads tokens[1], and unknown keys and "weather" are ignored. Numbers cast to byte wrap, so
     * "id 200" stores -56.
     */
    public void parseConfig(String line) {
        String[] tokens = Callback.split(line, " ");
        if (tokens[0].equals("id")) {
            mapId = (byte) Callback.parseInt(tokens[1]);
        } else if (tokens[0].equals("name")) {
            mapName = tokens[1];
        } else if (tokens[0].equals("dat")) {
            mapDataFile = tokens[1];
        } else if (!tokens[0].equals("weather")) {
            if (tokens[0].equals("BGM")) {
                bgmId = Callback.parseInt(tokens[1]);
            } else if (tokens[0].equals("enemys")) {
                // The literal "null" clears the enemy list; anything else becomes a byte array,
                // e.g. "3,7" gives {3, 7}.
                if (!tokens[1].equals("null")) {
                    String[] parts = Callback.split(tokens[1], ",");
                    enemyIds = new byte[parts.length];
                    for (int idx = 0; idx < enemyIds.length; idx++) {
                        enemyIds[idx] = (byte) Callback.parseInt(parts[idx]);
                    }
                    // Returning here keeps the null assignment below for the literal "null" only.
                    return;
                }
                enemyIds = null;
            } else if (tokens[0].equals("enemyLevel")) {
                // "5,9" sets min 5 and max 9. A single value such as "5" changes only the minimum
                // and leaves the previous maximum in place.
                String[] parts = Callback.split(tokens[1], ",");
                if (parts.length > 0) {
                    enemyLevelMin = (byte) Callback.parseInt(parts[0]);
                    if (parts.length > 1) {
                        enemyLevelMax = (byte) Callback.parseInt(parts[1]);
                    }
                }
            } else if (tokens[0].equals("battleBg")) {
                battleBg = (short) Callback.parseInt(tokens[1]);
            }
        }
    }

    public static void setViewOrigin(int x, int y) {
        viewX = x;
        viewY = y;
    }

    /**
     * For each placed object, finds its objectTable row by id, skipping ids with no row. It queues
     * the object's image at its position plus the row's offsets, and animated types choose a frame
     * from the global tick count.
     */
    public void renderObjects() {
        if (objects == null) {
            return;
        }
        int tick = GameMIDlet.tickCount;
        for (int idx = 0; idx < objects.length; idx++) {
            short mapObjId = objects[idx][0];
            short posX = objects[idx][1];
            short posY = objects[idx][2];
            byte flip = (byte) objects[idx][3];
            int tableIdx = findObjectIndex(mapObjId);
            if (tableIdx != -1) {
                short typeId = objectTable[tableIdx][0];
                short imgRes = objectTable[tableIdx][1];
                short offX = objectTable[tableIdx][2];
                short offY = objectTable[tableIdx][3];
                // depthMode starts at 0, so the switch below always takes case 0 and the depth
                // becomes posY + 22; e.g. posY 100 gives 122.
                int depthMode = 0;
                switch (depthMode) {
                    case -1:
                        depthMode = 20;
                        break;
                    case 0:
                        depthMode = (short) (posY + 30 - 8);
                        break;
                    case 1:
                        depthMode = 2000;
                        break;
                }
                switch (typeId) {
                    default:
                        // 36 equals the MIDP BOTTOM|LEFT anchor value.
                        SpritePool.addImage(imgRes, posX + offX, posY + offY, 36, flip, depthMode);
                        break;
                    case 5:
                        // The frame x is 0 for ticks 0 and 1 and 26 for ticks 2 and 3, so two
                        // 26-pixel frames alternate every two ticks.
                        SpritePool.addImageRegion(imgRes, posX + offX, posY + offY, tick % 4 / 2 * 26, 0, 26, 46, 36, flip, depthMode);
                        break;
                    case 27:
                        int[] rectX = { 0, 2, 4, 9, 13 };
                        int[][] rects = { { 0, 0, 4, 13 }, { 4, 0, 5, 13 }, { 9, 0, 8, 13 }, { 17, 0, 6, 13 }, { 23, 0, 2, 13 } };
                        // tick % 10 / 2 runs 0 to 4; e.g. tick 7 gives 3, selecting rectangle {17,
                        // 0, 6, 13} and shifting x by 9.
                        SpritePool.addImageInts(imgRes, posX + offX + rectX[tick % 10 / 2], posY + offY - 3, rects[tick % 10 / 2], 36, flip, depthMode);
                        break;
                    case 28:
                        int[][] rects28 = { { 0, 0, 12, 13 }, { 0, 13, 14, 15 }, { 13, 0, 16, 11 }, { 14, 12, 16, 9 }, { 14, 23, 16, 5 } };
                        // tick % 15 / 3 gives five frames of three ticks each; e.g. tick 11 gives
                        // frame 3.
                        SpritePool.addImageInts(imgRes, posX + offX, posY + offY, rects28[tick % 15 / 3], 36, flip, depthMode);
                        break;
                    case 29:
                        int[][] rects29 = { { 0, 0, 3, 2 }, { 4, 0, 5, 3 }, { 10, 0, 5, 5 }, { 0, 3, 5, 5 }, { 6, 5, 7, 5 } };
                        SpritePool.addImageInts(imgRes, posX + offX, posY + offY, rects29[tick % 15 / 3], 36, flip, depthMode);
                        break;
                    case 8:
                        // The upper 116 rows bob down by 0 or 1 pixel every four ticks, while the
                        // 21-row strip below them stays 5 pixels down.
                        SpritePool.addImageRegion(imgRes, posX + offX, posY + offY + tick % 8 / 4, 0, 0, 124, 116, 36, flip, depthMode);
                        SpritePool.addImageRegion(imgRes, posX + offX, posY + offY + 5, 0, 116, 124, 21, 36, flip, depthMode);
                        break;
                    case 30:
                        // Frame x is 12 times tick % 16 / 4; e.g. tick 13 gives frame 3 at x 36.
                        SpritePool.addImageRegion(imgRes, posX + offX, posY + offY, 12 * (tick % 16 / 4), 0, 12, 37, 36, flip, depthMode);
                        break;
                    case 32:
                        SpritePool.addImageRegion(imgRes, posX + offX, posY + offY, 32 * (tick % 9 / 3), 0, 32, 32, 36, flip, depthMode);
                        break;
                    case 33:
                        // tick % 4 / 2 + 1 is 1 or 2, so only the 16-pixel columns at x 16 and 32
                        // are shown.
                        SpritePool.addImageRegion(imgRes, posX + offX, posY + offY, 16 * (tick % 4 / 2 + 1), 0, 16, 24, 36, flip, depthMode);
                        break;
                    case 34:
                        SpritePool.addImageRegion(imgRes, posX + offX, posY + offY, 25 * (tick % 12 / 3), 0, 25, 16, 36, flip, depthMode);
                        break;
                    case 35:
                        byte[] order0 = { 0, 2, 1 };
                        byte[] order1 = { 1, 0, 2 };
                        byte[] order2 = { 2, 1, 0 };
                        // Three 16x16 cells are stacked 16 pixels apart. At each step the three
                        // order arrays give three different frames, e.g. step 1 gives 2, 0, 1.
                        // Their depth is fixed at 2000 instead of following posY.
                        SpritePool.addImageRegion(imgRes, posX + offX, posY + offY - 0x20, 0, 0x10 * order0[tick % 9 / 3], 0x10, 0x10, 36, flip, 2000);
                        SpritePool.addImageRegion(imgRes, posX + offX, posY + offY - 0x10, 0, 0x10 * order1[tick % 9 / 3], 0x10, 0x10, 36, flip, 2000);
                        SpritePool.addImageRegion(imgRes, posX + offX, posY + offY, 0, 0x10 * order2[tick % 9 / 3], 0x10, 0x10, 36, flip, 2000);
                        break;
                    case 36:
                        SpritePool.addImageRegion(imgRes, posX + offX, posY + offY, 16 * (tick % 9 / 3), 0, 16, 16, 36, flip, depthMode);
                        break;
                    case 37:
                        SpritePool.addImageRegion(imgRes, posX + offX, posY + offY, 7 * (tick % 9 / 3), 0, 7, 16, 36, flip, depthMode);
                        break;
                    case 38:
                        // The base image and an animated overlay from resource 82, placed 11 right
                        // and 25 up, are both queued 30 below the object's usual depth.
                        SpritePool.addImage(imgRes, posX + offX, posY + offY, 36, flip, depthMode - 30);
                        SpritePool.addImageRegion(82, posX + offX + 11, posY + offY - 25, 26 * (tick % 9 / 3), 0, 26, 17, 36, flip, depthMode - 30);
                        break;
                }
            }
        }
    }

    /**
     * Runs only while showMarkers is set and only on maps 0 and 82. Each marker queues a 53x13
     * cell of image 423, taken at row (frame - 1) * 13 and placed 20 left and 10 up of the marker
     * point, at depth 31.
     */
    public void drawMarkers() {
        if (!showMarkers) {
            return;
        }
        if (mapId != 0 && mapId != 82) {
            return;
        }
        for (int idx = 0; idx < markers.length; idx++) {
            int frameIdx = markers[idx][2] - 1;
            SpritePool.addImageRegion(423, markers[idx][0] - 20, markers[idx][1] - 10, 0, frameIdx * 13, 53, 13, 20, (byte) 0, 31);
        }
    }

    void loadObjects() {
        objects = null;
        // The name is the map id padded to two digits: id 7 gives "07" and id 12 gives "12".
        objects = owner.loadShortTable(String.valueOf(mapId < 10 ? "0" : "") + mapId, 1);
    }

    /**
     * Reads mapDataFile, which parseConfig must have set, then loads each layer's named textures
     * under group 1 + layer.
     */
    void loadMap() {
        loadMapFile(mapDataFile);
        for (int j = 0; j < layerCount; j++) {
            SpritePool.loadMapImages(tileNames[j], 1 + j);
        }
    }

    /**
     * The order matters. initBuffer sets the tile size and marks the buffer dirty, the half sizes
     * must exist before any scrolling, and loadMap and loadObjects need the file name and id from
     * parseConfig.
     */
    public void init() {
        clearMapCache();
        initBuffer();
        halfViewWidth = screenWidth / 2;
        halfViewHeight = screenHeight / 2 + 20;
        loadMap();
        loadObjects();
    }

    public void clearScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(viewX, viewY, screenWidth, screenHeight);
    }

    public void renderFrame() {
        renderObjects();
    }

    /**
     * Centres the view on the target at once. For a 640-pixel-wide map on a 240-pixel screen,
     * target x 600 gives 480, which is clamped to 400. On a map smaller than the screen, x ends at
     * the negative limit while y, clamped in the other order, ends at 0.
     */
    public void scrollTo(int targetX, int targetY) {
        viewX = targetX - halfViewWidth;
        viewX = Math.max(viewX, 0);
        viewX = Math.min(viewX, mapSize[0] * tileWidth - screenWidth);
        viewY = (short) (targetY - halfViewHeight);
        viewY = (short) Math.min(viewY, mapSize[1] * tileHeight - screenHeight);
        viewY = (short) Math.max(viewY, 0);
    }

    /**
     * Draws nothing until tile data exists, and only a tint while paused. Maps 0 and 82 skip the
     * terrain overlays, effect and objects but still get markers.
     */
    public void paint(Graphics g) {
        if (tileLayers == null) {
            return;
        }
        if (paused) {
            GameMain.drawScreenTint(0, 0);
        } else {
            drawView(g, viewX, viewY);
            if (mapId != 0 && mapId != 82) {
                // drawTerrainLayer reads tileLayers[2], so it runs only when that layer exists.
                if (layerCount >= 3) {
                    drawTerrainLayer(g);
                }
                if (GameState.sceneId == -1) {
                    drawEffect(1000);
                }
                renderFrame();
            }
            drawMarkers();
        }
    }

    /**
     * Returns the view x that would centre px, clamped to 0 and the map width less the screen
     * width, as a short.
     */
    public int clampViewX(int px) {
        return (short) Math.min((short) Math.max((short) (px - halfViewWidth), 0), mapSize[0] * tileWidth - screenWidth);
    }

    public int clampViewY(int py) {
        return (short) Math.min((short) Math.max((short) (py - halfViewHeight), 0), mapSize[1] * tileHeight - screenHeight);
    }

    /**
     * Moves each axis by at most scrollSpeed per call and snaps once the remaining distance is
     * within it. With speed 10, an offset of 25 moves 10 and an offset of 7 snaps. Each axis is
     * then clamped to the map.
     */
    public void smoothScrollTo(int targetX, int targetY) {
        if (Math.abs(targetX - viewX - halfViewWidth) > scrollSpeed) {
            if (targetX - viewX - halfViewWidth >= scrollSpeed) {
                viewX += scrollSpeed;
            } else {
                viewX -= scrollSpeed;
            }
        } else {
            viewX = (short) (targetX - halfViewWidth);
        }
        viewX = (short) Math.max(viewX, 0);
        viewX = (short) Math.min(viewX, mapSize[0] * tileWidth - screenWidth);
        if (Math.abs(targetY - viewY - halfViewHeight) > scrollSpeed) {
            if (targetY - viewY - halfViewHeight >= scrollSpeed) {
                viewY += scrollSpeed;
            } else {
                viewY -= scrollSpeed;
            }
        } else {
            viewY = (short) (targetY - halfViewHeight);
        }
        viewY = (short) Math.max(viewY, 0);
        viewY = (short) Math.min(viewY, mapSize[1] * tileHeight - screenHeight);
        if (scrollCallbackPending && isViewAt(targetX, targetY)) {
            scrollCallbackPending = false;
            fireCallback();
        }
    }

    /**
     * Compares against the clamped target, so a target near a map edge counts as reached once the
     * view is pinned at that edge.
     */
    public boolean isViewAt(int px, int py) {
        short clampedX = (short) Math.min((short) Math.max((short) (px - halfViewWidth), 0), mapSize[0] * tileWidth - screenWidth);
        short clampedY = (short) Math.min((short) Math.max((short) (py - halfViewHeight), 0), mapSize[1] * tileHeight - screenHeight);
        return viewX == clampedX && viewY == clampedY;
    }

    public void setCallback(Callback cb, String arg) {
        callback = cb;
        callbackArg = arg;
    }

    /**
     * The callback runs at most once per setCallback. Because both fields are cleared after
     * onComplete returns, a callback set from inside onComplete is discarded.
     */
    public void fireCallback() {
        if (callback != null) {
            callback.onComplete(callbackArg);
            callback = null;
            callbackArg = null;
        }
    }

    /**
     * Out-of-range points are refused. Otherwise the point is accepted only if every layer is
     * either empty there (-1) or isBlocked returns true for it; any layer with a tile for which
     * isBlocked returns false refuses the move.
     */
    public boolean canMoveTo(int px, int py) {
        if (px < 0 || px > mapSize[0] * tileWidth - tileWidth) {
            return false;
        }
        if (py < tileHeight - 1 || py > mapSize[1] * tileHeight) {
            return false;
        }
        for (int layer = layerCount - 1; layer >= 0; layer--) {
            byte tile = getTileAt(px, py, layer);
            if (tile != -1 && !isBlocked(px, py, layer)) {
                return false;
            }
        }
        return true;
    }

    /**
     * When flag 12 of the tile's texture is not clear, the result depends only on whether
     * skillLevels holds an entry starting with 2 while activeIndex is 0. Otherwise, flags 15 and
     * 11 together give true. Flag 15 alone gives true unless activeIndex is 2, and flag 11 alone
     * gives true only when activeIndex is 2.
     */
    public boolean isBlocked(int px, int py, int layer) {
        if (!SpritePool.isBitClear(tileMeta[layer][getTileIndex(getTileAt(px, py, layer))], (byte) 12)) {
            for (int idx = 0; idx < GameMain.skillLevels.size(); idx++) {
                short[] skillData = (short[]) GameMain.skillLevels.elementAt(idx);
                if (skillData[0] == 2 && GameMain.activeIndex == 0) {
                    return true;
                }
            }
            return false;
        }
        if (!SpritePool.isBitClear(tileMeta[layer][getTileIndex(getTileAt(px, py, layer))], (byte) 15) && !SpritePool.isBitClear(tileMeta[layer][getTileIndex(getTileAt(px, py, layer))], (byte) 11)) {
            return true;
        }
        if (!SpritePool.isBitClear(tileMeta[layer][getTileIndex(getTileAt(px, py, layer))], (byte) 15)) {
            if (GameMain.activeIndex != 2) {
                return true;
            }
        } else if (!SpritePool.isBitClear(tileMeta[layer][getTileIndex(getTileAt(px, py, layer))], (byte) 11) && GameMain.activeIndex == 2) {
            return true;
        }
        return false;
    }

    /**
     * Always reads layer 2's flags: a set flag 14 gives 1, otherwise a set flag 13 gives 2, and an
     * empty tile gives 0.
     */
    public int getTerrainType(int tile) {
        if (tile == -1) {
            return 0;
        }
        if (!SpritePool.isBitClear(tileMeta[2][getTileIndex(tile)], (byte) 14)) {
            return 1;
        }
        if (!SpritePool.isBitClear(tileMeta[2][getTileIndex(tile)], (byte) 13)) {
            return 2;
        }
        return 0;
    }

    // Tiles are stored column by column.
    public static byte getTileAt(int px, int py, int layer) {
        // With 30 rows and 16-pixel tiles, point (40, 100) is column 2, row 6, index 66. Only the
        // flat index is range-checked, and division truncates, so px from -15 to -1 still maps to
        // column 0.
        int idx = px / tileWidth * mapSize[1] + py / tileHeight;
        if (idx >= 0 && idx < tileLayers[layer].length) {
            return tileLayers[layer][idx];
        }
        return -1;
    }

    public static int getTileFlip(int tile) {
        // Bits 6 and 7; e.g. byte 0xC5 (-59) shifts to -1 and masks to 3.
        return tile >> 6 & 0x3;
    }

    public static int getTileBit(int tile) {
        // Shifting left 1 and then right 7 isolates bit 6; e.g. 0x45 gives 1.
        return tile << 1 >> 7 & 0x1;
    }

    public static int getTileIndex(int tile) {
        // Low 6 bits, 0 to 63. An empty tile (-1) gives 63.
        return tile & 0x3F;
    }

    /**
     * Maps a signed byte to 0 to 255; e.g. -1 gives 255.
     */
    static int toUnsigned(byte val) {
        int result = val;
        if (val < 0) {
            result += 256;
        }
        return result;
    }

    public void loadSprites() {
        SpritePool.getImage(13);
        SpritePool.getImage(14);
        SpritePool.getImage(15);
    }

    /**
     * Linear scan on column 0 that returns the first match, or -1 when the id has no row.
     */
    int findObjectIndex(int objId) {
        for (int idx = 0; idx < objectTable.length; idx++) {
            if (objectTable[idx][0] == objId) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * The hit box spans from x to x + width - 1, and strictly between y - height and y. For type 9
     * at (100, 200), px 100 to 227 and py 169 to 199 hit. Returns the first matching index into
     * objects.
     */
    public int findObjectAt(int px, int py) {
        if (objects == null) {
            return -1;
        }
        for (int idx = 0; idx < objects.length; idx++) {
            int objIdx = findObjectIndex(objects[idx][0]);
            if (objIdx != -1) {
                short w = objectTable[objIdx][4];
                short h = objectTable[objIdx][5];
                if (w != 0 && h != 0 && px >= objects[idx][1] && px < objects[idx][1] + w && py < objects[idx][2] && py > objects[idx][2] - h) {
                    return idx;
                }
            }
        }
        return -1;
    }

    public static int getSpriteIndex(int tile) {
        return tile & 0x3F;
    }

    public int getTileIndexAt(int px, int py, int layer) {
        return getSpriteIndex(getTileAt(px, py, layer));
    }

    /**
     * File layout: an unsigned byte layer count, then for each layer unsigned bytes for columns
     * and rows, signed bytes for tile width and height, columns * rows tile bytes, and a short
     * texture count. Each texture then has a byte length, that many name bytes decoded with the
     * platform default charset, and a short flag word. If the file cannot be opened, it returns
     * with the arrays unchanged. If an IOException occurs mid-read, the arrays stay partly filled.
     */
    public void loadMapFile(String fileName) {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(new ByteArrayInputStream(SpritePool.loadMapData(fileName)));
        } catch (Exception ex) {
            System.out.println("ex1");
        }
        if (dis == null) {
            System.out.println("in==null");
            return;
        }
        try {
            layerCount = toUnsigned(dis.readByte());
            tileLayers = new byte[layerCount][];
            tileMeta = new short[layerCount][];
            tileNames = new String[layerCount][];
            for (int layer = 0; layer < layerCount; layer++) {
                mapSize[0] = toUnsigned(dis.readByte());
                mapSize[1] = toUnsigned(dis.readByte());
                tileWidth = dis.readByte();
                tileHeight = dis.readByte();
                int totalTiles = mapSize[0] * mapSize[1];
                tileLayers[layer] = new byte[totalTiles];
                dis.read(tileLayers[layer]);
                short texCount = dis.readShort();
                tileNames[layer] = new String[texCount];
                tileMeta[layer] = new short[texCount];
                for (int idx = 0; idx < texCount; idx++) {
                    byte strLen = dis.readByte();
                    byte[] buf = new byte[strLen];
                    dis.read(buf);
                    tileNames[layer][idx] = new String(buf);
                    tileMeta[layer][idx] = dis.readShort();
                }
            }
            dis.close();
        } catch (IOException ioe) {
            System.out.println("************* Read Map Error !!! ******************");
        }
    }

    /**
     * Scans layer 2 over the visible window plus two extra columns and rows, and queues only tiles
     * whose terrain type is not 0, using image 1500 + texture index. Type 1 is queued at depth
     * 2000, and type 2 at its y plus 63; e.g. row 10 gives 160 + 63 = 223.
     */
    public void drawTerrainLayer(Graphics g) {
        int startIdx = viewX / tileWidth * mapSize[1] + viewY / tileHeight;
        int numCols = screenWidth / tileWidth + 2;
        int numRows = screenHeight / tileHeight + 2;
        for (int col = 0; col < numCols; col++) {
            int columnStart = startIdx + col * mapSize[1];
            for (int idx = columnStart; idx < columnStart + numRows; idx++) {
                if (idx < tileLayers[2].length && idx >= 0) {
                    int tileIdx = getTileIndex(tileLayers[2][idx]);
                    int terrType = getTerrainType(tileLayers[2][idx]);
                    if (terrType != 0) {
                        int destX = idx / mapSize[1] * tileWidth;
                        int destY = idx % mapSize[1] * tileHeight;
                        byte flip = (byte) getTileFlip(tileLayers[2][idx]);
                        int depth;
                        if (terrType == 1) {
                            depth = 2000;
                        } else {
                            depth = destY + 0x1f + 0x20;
                        }
                        SpritePool.addImageRegion(1500 + tileIdx, destX, destY, 0, 0, tileWidth, tileHeight, 20, flip, depth);
                    }
                }
            }
        }
    }

    /**
     * The buffer is the screen size rounded down to whole tiles plus two tiles per axis, e.g.
     * 250x320 gives 272x352. It is created once, and later calls only mark it dirty so the next
     * drawView repaints it fully.
     */
    void initBuffer() {
        bufferDirty = true;
        tileWidth = 16;
        tileHeight = 16;
        if (buffer == null) {
            bufferWidth = screenWidth - screenWidth % tileWidth + tileWidth * 2;
            bufferHeight = screenHeight - screenHeight % tileHeight + tileHeight * 2;
            buffer = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = buffer.getGraphics();
        }
    }

    /**
     * Clips to the destination rectangle and offsets the whole buffer so that buffer point (srcX,
     * srcY) lands on (dstX, dstY). The clip is then reset to the full screen.
     */
    void copyBufferRegion(Graphics g, int srcX, int srcY, int w, int h, int dstX, int dstY) {
        g.setClip(dstX, dstY, w, h);
        g.drawImage(buffer, dstX - srcX, dstY - srcY, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Works out the visible inclusive tile range with one tile of margin. A dirty buffer is
     * repainted over the whole range; otherwise only columns or rows outside the cached range are
     * drawn. For example, moving from columns 0 to 15 to columns 1 to 16 draws only column 16.
     */
    void drawView(Graphics g, int vx, int vy) {
        int curStartCol = vx / tileWidth;
        int curEndCol = curStartCol + screenWidth / tileWidth + 1;
        int curStartRow = vy / tileHeight;
        int curEndRow = curStartRow + screenHeight / tileHeight + 1;
        int startCol, endCol, startRow, endRow;
        if (bufferDirty) {
            bufferDirty = false;
            drawTiles(bufferGraphics, curStartCol, curStartRow, curEndCol, curEndRow);
            cachedCol = curStartCol;
            cachedRow = curStartRow;
            cachedEndCol = curEndCol;
            cachedEndRow = curEndRow;
        }
        if (cachedCol != curStartCol) {
            if (cachedCol < curStartCol) {
                startCol = cachedEndCol + 1;
                endCol = curEndCol;
            } else {
                startCol = curStartCol;
                endCol = cachedCol - 1;
            }
            drawTiles(bufferGraphics, startCol, curStartRow, endCol, curEndRow);
            cachedCol = curStartCol;
            cachedEndCol = curEndCol;
        }
        if (cachedRow != curStartRow) {
            if (cachedRow < curStartRow) {
                startRow = cachedEndRow + 1;
                endRow = curEndRow;
            } else {
                startRow = curStartRow;
                endRow = cachedRow - 1;
            }
            drawTiles(bufferGraphics, curStartCol, startRow, curEndCol, endRow);
            cachedRow = curStartRow;
            cachedEndRow = curEndRow;
        }
        // The back buffer wraps around, so the visible area is copied in up to four pieces.
        int leftX = vx % bufferWidth;
        int upperY = vy % bufferHeight;
        int rightX = (vx + screenWidth) % bufferWidth;
        int lowerY = (vy + screenHeight) % bufferHeight;
        // With a 240-pixel screen, a 272-pixel buffer and vx 100, rightX is 68, which is below
        // leftX. The width therefore splits into 172 pixels from x 100 and 68 pixels from x 0.
        if (rightX > leftX) {
            if (lowerY > upperY) {
                copyBufferRegion(g, leftX, upperY, screenWidth, screenHeight, 0, 0);
            } else {
                copyBufferRegion(g, leftX, upperY, screenWidth, screenHeight - lowerY, 0, 0);
                copyBufferRegion(g, leftX, 0, screenWidth, lowerY, 0, screenHeight - lowerY);
            }
        } else if (lowerY > upperY) {
            copyBufferRegion(g, leftX, upperY, screenWidth - rightX, screenHeight, 0, 0);
            copyBufferRegion(g, 0, upperY, rightX, screenHeight, screenWidth - rightX, 0);
        } else {
            copyBufferRegion(g, leftX, upperY, screenWidth - rightX, screenHeight - lowerY, 0, 0);
            copyBufferRegion(g, leftX, 0, screenWidth - rightX, lowerY, 0, screenHeight - lowerY);
            copyBufferRegion(g, 0, upperY, rightX, screenHeight - lowerY, screenWidth - rightX, 0);
            copyBufferRegion(g, 0, 0, rightX, lowerY, screenWidth - rightX, screenHeight - lowerY);
        }
    }

    /**
     * Both ranges are inclusive. Each tile goes to its map position modulo the buffer size,
     * matching the modulo reads in drawView. Layers draw from 0 upward, so empty upper layers
     * leave lower ones visible, and an empty layer 0 is filled black. Layer 1, texture 7 uses
     * image 1007.
     */
    void drawTiles(Graphics g, int startCol, int startRow, int endCol, int endRow) {
        int curX, curY;
        int col, row;
        curY = startRow * tileHeight;
        curY %= bufferHeight;
        for (row = startRow; row <= endRow; row++) {
            curX = startCol * tileWidth;
            curX %= bufferWidth;
            for (col = startCol; col <= endCol; col++) {
                for (int layer = 0; layer < layerCount; layer++) {
                    byte tile = getTileAt(col * tileWidth, row * tileHeight, layer);
                    int elemIdx = getSpriteIndex(tile);
                    int flip = getTileFlip(tile);
                    if (tile != -1) {
                        // The clip keeps each tile drawing inside its own cell of the buffer.
                        g.setClip(curX, curY, tileWidth, tileHeight);
                        SpritePool.drawImageRegion(g, 500 * (layer + 1) + elemIdx, curX, curY, 0, 0, tileWidth, tileHeight, 20, flip);
                        g.setClip(0, 0, bufferWidth, bufferHeight);
                    } else if (layer == 0) {
                        g.setClip(curX, curY, tileWidth, tileHeight);
                        g.setColor(0);
                        g.fillRect(curX, curY, tileWidth, tileHeight);
                        g.setClip(0, 0, bufferWidth, bufferHeight);
                    }
                }
                curX += tileWidth;
                if (curX >= bufferWidth) {
                    curX -= bufferWidth;
                }
            }
            curY += tileHeight;
            if (curY >= bufferHeight) {
                curY -= bufferHeight;
            }
        }
    }

    /**
     * The frame alternates between 0 and 1 every three ticks, and the sprite is queued at depth
     * spriteY plus the given depth.
     */
    public void drawEffect(int depth) {
        if (currentMapIndex == -1) {
            return;
        }
        if (mapId == currentMapIndex) {
            int offX = -markerOffsets[GameMIDlet.tickCount % 6 / 3][0];
            int offY = -markerOffsets[GameMIDlet.tickCount % 6 / 3][3];
            SpritePool.addFramesShortBytes((short) 401, spriteShape, spriteClip, spriteX, spriteY, GameMIDlet.tickCount % 6 / 3, true, spriteY + depth);
        }
    }

    public static final short LAYER_BASE = 31;
    public static final short DEPTH_FRONT = 2000;
    public static final short DEPTH_BACK = 5000;
    public static final short DEPTH_MAX = 9000;
    public static final short ANCHOR_SIZE = 10;
    public static final short ANCHOR_HALF = 20;
    public static final short SPRITE_PAD = 350;
    public static final short TILE_PAD = 40;
    public static final short DEPTH_MID = 3000;
    public static final short ALPHA_FULL = 100;
}
