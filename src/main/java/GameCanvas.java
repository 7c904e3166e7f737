import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The main canvas: builds the game, runs one frame per paint (GameMIDlet repaints it
 * every 80 ms), routes the keys by screen and empties SpritePool's draw queue.
 */
public class GameCanvas
extends Canvas {
    static GameCanvas game;
    GameMain main;
    SmsPaymentPage sms;
    HudPanel renderer;
    static Font font;
    static int fontHeight;
    static byte screenState;
    static byte returnState;
    static int animTick;
    static Vector messages = new Vector();
    static int messageTicks;
    static int[] panelColors = {0x1c2a44, 0x3a2a18, 0x1c3a24, 0x3a1c38};
    static int colorIndex;
    static EventFlags eventFlags = new EventFlags();
    static int pending;
    static int titleMode;
    // screen 11: message box
    static String messageTitle;
    static String[] labels;
    static int musicIndex;
    static boolean hasMusic;
    // screen 25: text page
    static int menuIndex;
    static String pageName;
    static boolean altMapMode;
    static int blockCursor;
    static int listIndex;
    static int listScroll;
    static char[][] hintChars = new char[2][];
    static boolean levelStarted;
    String caption;
    boolean captionIsName;
    int priceRate;
    int shopMode;
    int selected;
    int scrollTop;
    Vector entries = new Vector();
    boolean pageUp;
    boolean pageDown;

    public GameCanvas() {
        setFullScreenMode(true);
        game = this;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fontHeight = font.getHeight();
        main = new GameMain();
        main.loadImages(1);
        main.loadImages(2);
        main.loadImages(3);
        main.loadEquipData();
        main.loadItemData();
        main.loadMaterialData();
        main.loadFabaoData();
        main.loadGongfuData();
        main.loadFighterData();
        main.loadSkillData();
        GameMain.loadTaskText();
        GameMain.loadTaskData();
        sms = new SmsPaymentPage();
        // the revive offer (the SMS page's type 2) follows a lost battle
        eventFlags.flags[2] = 1;
        main.initHeroes();
        main.startNewGame();
        GameMain.requestScene(GameMain.defaultScreen);
    }

    public static void setScreen(byte screen) {
        returnState = screenState;
        screenState = screen;
        if (screen == 14) {
            GameMain.instance.stateStep = 0;
            GameMain.useItemPending = true;
            if (GameMain.battleActive) {
                GameMain.battleActive = false;
                GameMain.battle.resetBattle();
            }
        }
    }

    protected void paint(Graphics g) {
        animTick++;
        g.setFont(font);
        g.setClip(0, 0, 240, 320);
        switch (screenState) {
            case 14:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                if (main.runStep()) {
                    setScreen((byte) 7);
                }
                break;
            case 20:
                main.prepareBattle();
                setScreen((byte) 19);
                break;
            case 19:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                GameMain.battle.update();
                GameMain.battle.paint(g);
                drawCaption();
                break;
            case 110:
                sms.paint(g, MapRenderer.viewX, MapRenderer.viewY);
                break;
            case 7:
            case 10:
                main.updateGame();
                main.paint(g);
                EffectManager.updateEffects();
                break;
            case 11:
                main.paint(g);
                drawMessageBox();
                break;
            case 25:
                main.paint(g);
                drawPage();
                break;
            default:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                break;
        }
        Tutorial.drawOverlay(MapRenderer.viewX, MapRenderer.viewY, 9000);
        drawMessage();
        flushQueue(g);
    }

    // draws the queued commands by depth; equal depths keep their order
    static void flushQueue(Graphics g) {
        int[] ids = SpritePool.queueIds;
        int count = SpritePool.queueHead;
        for (int i = 1; i < count; i++) {
            int id = ids[i];
            int depth = SpritePool.lifetime[id];
            int j = i - 1;
            while (j >= 0 && SpritePool.lifetime[ids[j]] > depth) {
                ids[j + 1] = ids[j];
                j--;
            }
            ids[j + 1] = id;
        }
        for (int i = 0; i < count; i++) {
            SpritePool.drawSlot(g, ids[i]);
        }
        g.setClip(0, 0, 240, 320);
        SpritePool.queueHead = 0;
    }

    protected void keyPressed(int key) {
        if (Tutorial.running) {
            Tutorial.onKeyEvent(key);
        }
        switch (screenState) {
            case 19:
                GameMain.battle.onKeyEvent(key);
                break;
            case 110:
                sms.handleKey(key);
                break;
            case 11:
                keyMessageBox(key);
                break;
            case 25:
                if (key == -5 || key == 53 || key == -6 || key == -7) {
                    setScreen(returnState);
                    GameState.runner.onComplete("showBox");
                }
                break;
            case 7:
            case 10:
                if (key == -6 && GameState.inControl) {
                    setScreen((byte) 29);
                } else {
                    main.onNpcKey(key);
                }
                break;
            default:
                break;
        }
    }

    protected void keyReleased(int key) {
        if (screenState == 7 || screenState == 10) {
            main.onNpcTurn(key);
        }
    }

    // screen 11: the title, the option lines and the cursor
    void drawMessageBox() {
        int top = MapRenderer.viewY + 200 - labels.length * (fontHeight + 4);
        int left = MapRenderer.viewX + 20;
        SpritePool.addShapeChecked((byte) 1, left, top, 200, 320 - 20 - top + MapRenderer.viewY, true, 20,
                panelColors[colorIndex], 8000);
        SpritePool.addText((byte) 4, messageTitle, left + 8, top + 4, 20, 0xffcc00, 8000);
        for (int i = 0; i < labels.length; i++) {
            SpritePool.addText((byte) 4, (i == musicIndex ? "> " : "  ") + labels[i], left + 8,
                    top + 8 + (i + 1) * (fontHeight + 4), 20, i == musicIndex ? 0xffcc00 : 0xffffff, 8000);
        }
    }

    void keyMessageBox(int key) {
        switch (key) {
            case -1:
            case 50:
                musicIndex = (musicIndex + labels.length - 1) % labels.length;
                break;
            case -2:
            case 56:
                musicIndex = (musicIndex + 1) % labels.length;
                break;
            case -7:
                if (!hasMusic) {
                    break;
                }
                musicIndex = -1;
            case -5:
            case 53:
            case -6:
                setScreen(returnState);
                GameState.runner.onComplete("showMessageBox");
                break;
            default:
                break;
        }
    }

    // screen 25: the text page
    void drawPage() {
        int top = MapRenderer.viewY + 60;
        SpritePool.addShapeChecked((byte) 1, MapRenderer.viewX + 10, top, 220, 200, true, 20, panelColors[colorIndex], 8000);
        drawText(pageName, MapRenderer.viewX + 18, top + 8, 204, 184, 0xffffff, 8000);
    }

    public static void queueText(String text) {
        messages.addElement(text);
    }

    // shows the first queued message for a while, then the next one
    static void drawMessage() {
        if (messages.size() <= 0) {
            return;
        }
        String text = (String) messages.elementAt(0);
        char[][] line = new char[2][];
        parseText(text, line);
        int width = font.charsWidth(line[0], 0, line[0].length);
        int x = MapRenderer.viewX + (240 - width) / 2;
        int y = MapRenderer.viewY + 140;
        SpritePool.addShapeChecked((byte) 1, x - 6, y - 4, width + 12, fontHeight + 8, true, 20, 0x202020, 9900);
        drawColoredChars(line, 0, line[0].length, x, y, 9900);
        if (++messageTicks > 20) {
            messageTicks = 0;
            messages.removeElementAt(0);
        }
    }

    // queues chars [from, to) of parsed text, one run per colour
    static void drawColoredChars(char[][] line, int from, int to, int x, int y, int z) {
        int start = from;
        for (int i = from; i <= to; i++) {
            if (i == to || line[1][i] != line[1][start]) {
                if (i > start) {
                    SpritePool.addText((byte) 4, new String(line[0], start, i - start), x, y, 20,
                            getCharColor(line[1][start]), z);
                    x += font.charsWidth(line[0], start, i - start);
                }
                start = i;
            }
        }
    }

    // out[0] the visible chars, out[1] the colour letter of each ('A' unless a #X code set another)
    public static void parseText(String text, char[][] out) {
        StringBuffer chars = new StringBuffer();
        StringBuffer colors = new StringBuffer();
        char color = 'A';
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '#' && i + 1 < text.length()) {
                color = text.charAt(++i);
            } else {
                chars.append(c);
                colors.append(color);
            }
        }
        out[0] = chars.toString().toCharArray();
        out[1] = colors.toString().toCharArray();
    }

    public static int getCharColor(char c) {
        switch (c) {
            case 'B':
                return 0xffcc00;
            case 'G':
                return 0x33ff33;
            default:
                return 0xffffff;
        }
    }

    public static String[] wrapText(String text, int width) {
        int count = Math.max(1, (text.length() + width - 1) / width);
        String[] lines = new String[count];
        for (int i = 0; i < count; i++) {
            lines[i] = text.substring(Math.min(i * width, text.length()), Math.min((i + 1) * width, text.length()));
        }
        return lines;
    }

    public static void drawName(String s, int x, int y, int anchor, int outline, int color, int z) {
        SpritePool.addTextDirs((byte) 4, s, x, y, anchor, outline, color, z);
    }

    public static void drawShadowedText(String s, int x, int y, int anchor, int color, int shadow, int z) {
        SpritePool.addTextDirs((byte) 4, s, x, y, anchor, shadow, color, z);
    }

    // text wrapped inside a w x h box
    public static void drawText(String s, int x, int y, int w, int h, int color, int z) {
        String[] lines = wrapText(s, Math.max(1, w / fontHeight));
        for (int i = 0; i < lines.length && (i + 1) * fontHeight <= h; i++) {
            SpritePool.addText((byte) 4, lines[i], x, y + i * fontHeight, 20, color, z);
        }
    }

    public static void drawHpBar(int x, int y, int z, Hero hero) {
        SpritePool.addShapeChecked((byte) 1, x, y, 82, 8, true, 20, 0x400000, z);
        SpritePool.addShapeChecked((byte) 1, x + 1, y + 1, 80 * Math.max(0, hero.hp) / Math.max(1, hero.maxHp), 6, true,
                20, 0xe02020, z);
    }

    // top (kind 0) or bottom (kind 1) edge strip of a panel
    public static void drawBorder(int x, int y, int w, int z, int kind) {
        SpritePool.addShapeChecked((byte) 1, x, y, w, 11, true, 20, panelColors[colorIndex], z);
        SpritePool.addShapeChecked((byte) 1, x, kind == 0 ? y : y + 10, w, 1, true, 20, 0xc0a060, z);
    }

    public static void drawPanel(int x, int y, int w, int style, int z, boolean top, boolean bottom) {
        SpritePool.addShapeChecked((byte) 1, x, y, w, 155, false, 20, 0xc0a060, z);
    }

    // the tutorial's text panel, its bottom at y
    public void drawPanel(int x, int y, int z) {
        SpritePool.addShapeChecked((byte) 1, x, y - 64, 240, 64, true, 20, panelColors[colorIndex], z);
        SpritePool.addShapeChecked((byte) 1, x, y - 64, 239, 63, false, 20, 0xc0a060, z);
    }

    public static void drawScrollBar(int x, int y, int h, int rows, int total, int pos, int z) {
        SpritePool.addShapeChecked((byte) 1, x, y, 4, h, false, 20, 0xc0a060, z);
        if (total > rows) {
            int thumb = Math.max(4, h * rows / total);
            SpritePool.addShapeChecked((byte) 1, x, y + (h - thumb) * pos / Math.max(1, total - 1), 4, thumb, true, 20,
                    0xffcc00, z);
        }
    }

    public void drawIcon(int x, int y, int anchor, int z, int icon) {
        SpritePool.addImageRegion(256, x, y, icon % 6 * 23, 0, 22, 22, anchor, (byte) 0, z);
    }

    public void setCaption(String text, boolean isName) {
        caption = text;
        captionIsName = isName;
    }

    void drawCaption() {
        if (caption == null) {
            return;
        }
        if (captionIsName) {
            drawName(caption, MapRenderer.viewX + 5, MapRenderer.viewY + 1, 20, 0, 0xffffff, 1009);
        } else {
            drawName(caption, MapRenderer.viewX + 120, MapRenderer.viewY + 1, 17, 0, 0xffffff, 1009);
        }
        caption = null;
    }

    // the battle command tabs (skill, item, wait)
    public void drawTabs(int x, int y, int z, int tab, int w, int n) {
        for (int i = 0; i <= n; i++) {
            SpritePool.addShapeChecked((byte) 1, x + i * w, y, w - 2, 26, i == tab, 20, 0x806030, z);
        }
    }

    public void openShop(short[] list, int mode) {
    }

    // BattleScene's list states 10/11: nothing enters them
    public void selectEntry(int i) {
    }

    public void confirm() {
    }

    public void drawList(int x, int y, int z) {
    }

    public void drawDetail(int x, int y, int z, int w) {
    }

    // after a lost battle: the SMS page's revive (type 2)
    public static void triggerEvent(int type) {
        for (int i = 0; i < SmsPaymentPage.types.length; i++) {
            if (SmsPaymentPage.types[i] == type) {
                game.sms.selectItem(i);
                return;
            }
        }
    }

    public static void onPaymentSent() {
    }

    public static void refreshScreen() {
    }

    public static void refreshParty(boolean b) {
    }

    public boolean isInBounds(int x, int y) {
        return GameMain.mapRenderer.canMoveTo(x, y);
    }

    public boolean isWalkable(int x, int y) {
        return GameMain.mapRenderer.canMoveTo(x, y);
    }

    public static void showRecruit(int id) {
    }

    public static void startLevelWithRank(int a, int b) {
    }

    public void setTeamOrder(short[] ids, int n) {
    }

    public void refreshStats() {
    }

    public void resetState() {
    }

    public void assign(Vector a, Vector b) {
    }
}
