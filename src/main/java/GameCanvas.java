/*
 * Runs the whole game from one canvas. The constructor loads every data table through GameMain,
 * starts a new game and requests the default scene; each paint then advances one frame by
 * switching on the static screenState. Most drawing only queues shapes and text into SpritePool
 * with a depth, and flushQueue sorts that queue at the end of paint and draws it. Key presses are
 * routed by the same screenState to the battle, the SMS page, message boxes or the menu handlers,
 * which share the instance fields view, tab, cursor and chosen. setScreen keeps one step of
 * history in returnState, which pages use to go back.
 */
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
    /**
     * The single instance, set by the constructor; static code such as drawMenu, triggerEvent and
     * showRecruit reaches instance state through it.
     */
    static GameCanvas game;
    GameMain main;
    SmsPaymentPage sms;
    static Font font;
    static int fontHeight;
    /**
     * Decides what paint draws and where keyPressed sends keys; in this class it is changed only
     * through setScreen, so returnState follows it.
     */
    static byte screenState;
    /**
     * One level of history only: every setScreen overwrites it, so a page opened from another page
     * returns to that page, not further back.
     */
    static byte returnState;
    /**
     * Counts painted frames; drawTeam blinks the marker of the picked team slot while animTick % 4
     * < 2.
     */
    static int animTick;
    /**
     * Toast queue: drawMessage shows only the head and removes it after 21 frames.
     */
    static Vector messages = new Vector();
    static int messageTicks;
    /**
     * Background colours of every panel; colorIndex must stay within 0..3 to index this array.
     */
    static int[] panelColors = {0x1c2a44, 0x3a2a18, 0x1c3a24, 0x3a1c38};
    static int colorIndex;
    static EventFlags eventFlags = new EventFlags();
    static int pending;
    static int titleMode;
    // screen 11: message box
    static String messageTitle;
    /**
     * Option lines of the message box; keyMessageBox leaves the chosen index in messageCursor, or
     * -1 after a cancel.
     */
    static String[] labels;
    static int messageCursor;
    static boolean messageCancelable;
    // screen 25: text page
    static int menuIndex;
    static String pageText;
    /**
     * Set by startLevelWithRank and cleared when the player leaves screen 10 with key -7.
     */
    static boolean puzzleMode;
    static int mainMenuCursor;
    static int listIndex;
    static int listScroll;
    /**
     * The board's hint text as parseText fills it: [0] the visible chars, [1] one colour letter
     * per char.
     */
    static char[][] hintChars = new char[2][];
    static boolean levelStarted;
    /**
     * Drawn by drawCaption in battle and cleared right after, so it shows only in frames where it
     * was set again.
     */
    String caption;
    boolean captionIsName;
    // the menus' page, tab and cursor
    int view;
    int tab;
    int cursor;
    /**
     * Index of the picked hero in the team views, or the id of the item being used in the item
     * view; -1 when nothing is picked.
     */
    int chosen;
    short[] shopList;
    short[] craftList;
    Vector forgeEquips;
    Vector forgeMaterials;
    int recruitId;
    static final String[] MENU = {"\u961f\u4f0d", "\u7269\u54c1", "\u65e5\u8bb0", "\u4efb\u52a1", "\u5546\u57ce",
            "\u66f4\u591a\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
    /**
     * Percentage applied to shop prices, integer-truncated: a price of 250 at rate 80 costs 250 *
     * 80 / 100 = 200.
     */
    int priceRate;
    int shopMode;
    int selected;
    int scrollTop;
    Vector entries = new Vector();
    boolean pageUp;
    boolean pageDown;

    /**
     * Loads images and every data table before starting the new game and requesting the first
     * scene, so all of it runs on the thread that creates the canvas.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        // Assigned before GameMain and SmsPaymentPage are built, so the static field is already
        // set while they are constructed.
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
        main.startNewGame();
        GameMain.requestScene(GameMain.defaultScene);
    }

    /**
     * Calling it with the current screen sets returnState to that same screen, and the way back is
     * lost.
     */
    public static void setScreen(byte screen) {
        returnState = screenState;
        screenState = screen;
        // Entering screen 14 restarts GameMain's step sequence from step 0 with a scene load
        // pending. A running battle is ended and reset, so scene loading never runs on top of a
        // battle.
        if (screen == 14) {
            GameMain.instance.stateStep = 0;
            GameMain.sceneLoadPending = true;
            if (GameMain.battleActive) {
                GameMain.battleActive = false;
                GameMain.battle.resetBattle();
            }
        }
    }

    /**
     * Game logic advances inside paint, so the game runs at the repaint rate. Whatever the screen,
     * every frame ends with the tutorial overlay, the toast and the queue flush.
     */
    protected void paint(Graphics g) {
        animTick++;
        g.setFont(font);
        // Every layout here assumes a fixed 240 x 320 screen.
        g.setClip(0, 0, 240, 320);
        switch (screenState) {
            case 14:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                // Screen 14 stays black until runStep reports that the scene steps have finished;
                // only then does play (screen 7) start.
                if (main.runStep()) {
                    setScreen((byte) 7);
                }
                break;
            case 20:
                // Screen 20 lasts one frame: the battle is prepared, and from the next frame
                // screen 19 updates and draws it.
                main.prepareBattle();
                setScreen((byte) 19);
                break;
            case 19:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                GameMain.battle.update();
                GameMain.battle.paint(g);
                // Drawn after the battle's update and paint, so a caption they set shows in the
                // same frame.
                drawCaption();
                break;
            case 110:
                sms.paint(g, MapRenderer.viewX, MapRenderer.viewY);
                break;
            case 7:
            // Screens 7 and 10 run the same world update and drawing; they differ only in how keys
            // are handled.
            case 10:
                main.updateGame();
                main.paint(g);
                EffectManager.updateEffects();
                break;
            case 11:
                // The map is drawn but not updated, so the world stands still while the box or the
                // text page is open.
                main.paint(g);
                drawMessageBox();
                break;
            case 25:
                main.paint(g);
                drawPage();
                break;
            case 29:
                drawMenu("\u83dc\u5355", null, MENU, mainMenuCursor, null);
                break;
            case 30:
                drawTeam();
                break;
            case 31:
                drawItems();
                break;
            case 32:
                drawDiary();
                break;
            case 33:
                drawMenu("\u5546\u57ce", null, SmsPaymentPage.featureNames, cursor, SmsPaymentPage.prompts[cursor]);
                break;
            case 38:
                drawShop();
                break;
            case 60:
                drawBoard();
                break;
            case 62:
                drawRecruit();
                break;
            case 64:
                drawMenu("\u953b\u9020", null, names(forgeEquips, GameMain.equipDefs), cursor,
                        joinNames(forgeMaterials, GameMain.materialDefs));
                break;
            case 65:
                drawMenu("\u5236\u4f5c", null, names(craftList, GameMain.tradeDefs), cursor, null);
                break;
            default:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                break;
        }
        // Depth 9000 puts the overlay above menus (8500) and message boxes (8000) but below toasts
        // (9900).
        Tutorial.drawOverlay(MapRenderer.viewX, MapRenderer.viewY, 9000);
        drawMessage();
        // Must come last, so that everything queued during this frame is drawn in it.
        flushQueue(g);
    }

    // draws the queued commands by depth; equal depths keep their order
    static void flushQueue(Graphics g) {
        // Insertion sort of the queued ids by depth, done in place. Only a strictly greater depth
        // is shifted, so equal depths keep the order in which they were queued: depths 5, 3, 5 are
        // drawn as 3, then the first 5, then the second 5.
        int[] ids = SpritePool.queueIds;
        int count = SpritePool.queueHead;
        for (int i = 1; i < count; i++) {
            int id = ids[i];
            int depth = SpritePool.depth[id];
            int j = i - 1;
            while (j >= 0 && SpritePool.depth[ids[j]] > depth) {
                ids[j + 1] = ids[j];
                j--;
            }
            ids[j + 1] = id;
        }
        for (int i = 0; i < count; i++) {
            SpritePool.drawSlot(g, ids[i]);
        }
        g.setClip(0, 0, 240, 320);
        // Empties the queue, so each frame starts queuing from slot 0.
        SpritePool.queueHead = 0;
    }

    protected void keyPressed(int key) {
        // The tutorial sees every key first; it swallows the key only while its text box is
        // showing.
        if (Tutorial.running) {
            Tutorial.onKeyEvent(key);
            // the tutorial's text box takes the keys while it shows
            if (Tutorial.textActive) {
                return;
            }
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
                if (isFire(key) || key == -7) {
                    // The screen is restored before the scene runner is told, so script code
                    // reacting to "showBox" already sees the previous screen.
                    setScreen(returnState);
                    GameState.runner.onComplete("showBox");
                }
                break;
            case 29:
                keyMainMenu(key);
                break;
            case 30:
                keyTeam(key);
                break;
            case 31:
                keyItems(key);
                break;
            case 32:
                keyDiary(key);
                break;
            case 33:
                // Fire hands the chosen feature index to the SMS page.
                cursor = moveCursor(key, cursor, SmsPaymentPage.featureNames.length);
                if (isFire(key)) {
                    sms.selectItem(cursor);
                } else if (key == -7) {
                    setScreen((byte) 29);
                }
                break;
            case 38:
                keyShop(key);
                break;
            case 60:
                keyBoard(key);
                break;
            case 62:
            case 64:
            case 65:
                // Recruit, forge and craft screens only move the cursor and go back; fire does
                // nothing here. The recruit screen counts one row, so its cursor stays at 0.
                cursor = moveCursor(key, cursor, screenState == 64 ? forgeEquips.size()
                        : screenState == 65 ? craftList.length : 1);
                if (key == -7) {
                    setScreen(returnState);
                }
                break;
            case 10:
                // the puzzle stage stays in its puzzle
                if (key == -7 && !Tutorial.running) {
                    puzzleMode = false;
                    setScreen((byte) 7);
                    break;
                }
            case 7:
                // the puzzle (screen 10) opens no menu
                if (key == -6 && GameState.inControl && screenState == 7) {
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
        // Key releases matter only on the two world screens.
        if (screenState == 7 || screenState == 10) {
            main.onNpcTurn(key);
        }
    }

    // screen 11: the title, the option lines and the cursor
    void drawMessageBox() {
        // The box grows upward with the number of options while its bottom stays 20 px above the
        // screen bottom. With fontHeight 16 and three labels, top = viewY + 200 - 60 = viewY + 140
        // and height = 320 - 20 - 140 = 160.
        int top = MapRenderer.viewY + 200 - labels.length * (fontHeight + 4);
        int left = MapRenderer.viewX + 20;
        SpritePool.addShapeChecked((byte) 1, left, top, 200, 320 - 20 - top + MapRenderer.viewY, true, 20,
                panelColors[colorIndex], 8000);
        SpritePool.addText((byte) 4, messageTitle, left + 8, top + 4, 20, 0xffcc00, 8000);
        for (int i = 0; i < labels.length; i++) {
            SpritePool.addText((byte) 4, (i == messageCursor ? "> " : "  ") + labels[i], left + 8,
                    top + 8 + (i + 1) * (fontHeight + 4), 20, i == messageCursor ? 0xffcc00 : 0xffffff, 8000);
        }
    }

    void keyMessageBox(int key) {
        // Fire with the cursor on an option closes the box with that index. Key -7 cancels only
        // when messageCancelable is set, and the -1 it leaves in messageCursor is the result.
        messageCursor = moveCursor(key, messageCursor, labels.length);
        if (key == -7 && messageCancelable) {
            messageCursor = -1;
        }
        if (isFire(key) || messageCursor < 0) {
            setScreen(returnState);
            // Both closing paths restore the previous screen first, then report "showMessageBox"
            // so the scene script continues.
            GameState.runner.onComplete("showMessageBox");
        }
    }

    // screen 25: the text page
    void drawPage() {
        int top = MapRenderer.viewY + 60;
        SpritePool.addShapeChecked((byte) 1, MapRenderer.viewX + 10, top, 220, 200, true, 20, panelColors[colorIndex], 8000);
        // Text is wrapped inside a 204 x 184 area of the fixed 220 x 200 box.
        drawText(pageText, MapRenderer.viewX + 18, top + 8, 204, 184, 0xffffff, 8000);
    }

    // a full-screen page: a title, tabs (or null), rows with a cursor, and a text at the bottom
    static void drawMenu(String title, String[] tabs, String[] rows, int cursor, String text) {
        int x = MapRenderer.viewX;
        int y = MapRenderer.viewY;
        SpritePool.addShapeChecked((byte) 1, x, y, 240, 320, true, 20, panelColors[colorIndex], 8500);
        SpritePool.addText((byte) 4, title, x + 120, y + 4, 17, 0xffcc00, 8500);
        int top = y + 8 + fontHeight;
        if (tabs != null) {
            for (int i = 0; i < tabs.length; i++) {
                SpritePool.addText((byte) 4, tabs[i], x + 4 + i * 236 / tabs.length, top, 20,
                        i == game.tab ? 0xffcc00 : 0x909090, 8500);
            }
            top += fontHeight + 4;
        }
        // Up to eight rows show, scrolled so the cursor stays on the last visible row once it
        // passes row 7: cursor 10 shows rows 3 to 10. A cursor of -1 highlights nothing and starts
        // at row 0.
        int first = Math.max(0, cursor - 7);
        for (int i = first; rows != null && i < rows.length && i < first + 8; i++) {
            int rowY = top + (i - first) * (fontHeight + 4);
            if (i == cursor) {
                SpritePool.addShapeChecked((byte) 1, x + 2, rowY - 2, 236, fontHeight + 4, true, 20, 0x806030, 8500);
            }
            SpritePool.addText((byte) 4, rows[i], x + 8, rowY, 20, 0xffffff, 8500);
        }
        if (text != null) {
            // The bottom text sits under a separator line at y + 226, and drawText drops whatever
            // does not fit its 88 px.
            SpritePool.addShapeChecked((byte) 1, x, y + 226, 240, 1, true, 20, 0xc0a060, 8500);
            drawText(text, x + 4, y + 230, 232, 88, 0xffffff, 8500);
        }
    }

    static boolean isFire(int key) {
        // All three codes confirm. Screen 7 tests -6 itself before calling the NPC handler, so
        // there it opens the menu when the player is in control.
        return key == -5 || key == 53 || key == -6;
    }

    // up/down move the cursor over count rows
    static int moveCursor(int key, int cursor, int count) {
        // Clamps at both ends and never wraps: cursor 2 with count 3 stays at 2 on down. With
        // count 0 or 1 the cursor does not move.
        if ((key == -1 || key == 50) && cursor > 0) {
            return cursor - 1;
        }
        if ((key == -2 || key == 56) && cursor < count - 1) {
            return cursor + 1;
        }
        return cursor;
    }

    // left/right move the tab over count tabs
    static int moveTab(int key, int tab, int count) {
        // Wraps around at both ends: tab 0 with count 4 goes left to (0 + 3) % 4 = 3. count must
        // not be 0.
        if (key == -3 || key == 52) {
            return (tab + count - 1) % count;
        }
        if (key == -4 || key == 54) {
            return (tab + 1) % count;
        }
        return tab;
    }

    void open(int screen) {
        // Every menu opened through here starts on view 0, tab 0, row 0 with nothing picked.
        view = 0;
        tab = 0;
        cursor = 0;
        chosen = -1;
        setScreen((byte) screen);
    }

    // the names of the entries of a bag ({id, count, ...}), with their counts
    static String[] names(Vector bag, ItemInfo[] defs) {
        String[] rows = new String[bag.size()];
        for (int i = 0; i < rows.length; i++) {
            short[] entry = (short[]) bag.elementAt(i);
            // defs is compared by identity. Equipment rows omit the count because equipsFor reads
            // entry[1] of an equipment entry as its kind, not as a count.
            rows[i] = defs == GameMain.equipDefs ? defs[entry[0]].name : defs[entry[0]].name + " x" + entry[1];
        }
        return rows;
    }

    static String[] names(short[] ids, ItemInfo[] defs) {
        String[] rows = new String[ids.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = defs[ids[i]].name;
        }
        return rows;
    }

    static String joinNames(Vector bag, ItemInfo[] defs) {
        StringBuffer text = new StringBuffer();
        String[] rows = names(bag, defs);
        for (int i = 0; i < rows.length; i++) {
            // Each name, including the last, is followed by a space.
            text.append(rows[i]).append(' ');
        }
        return text.toString();
    }

    // the text of a #X-coded message, without the codes
    static String plain(String text) {
        // Colour codes are dropped and only the visible chars are kept: "a#Bbc" gives "abc".
        char[][] line = new char[2][];
        parseText(text, line);
        return new String(line[0]);
    }

    static String heroName(int i) {
        Hero hero = GameMain.heroes[i];
        return hero.name + "  Lv" + hero.level;
    }

    void keyMainMenu(int key) {
        // Cursor positions follow MENU's order: 0 to 2 open screens 30 to 32, 3 the task board, 4
        // screen 33, 5 opens URL index 0 through the MIDlet, and the last position exits the game.
        mainMenuCursor = moveCursor(key, mainMenuCursor, MENU.length);
        if (key == -7) {
            setScreen((byte) 7);
        } else if (isFire(key)) {
            switch (mainMenuCursor) {
                case 0:
                    open(30);
                    break;
                case 1:
                    open(31);
                    break;
                case 2:
                    open(32);
                    break;
                case 3:
                    openTaskBoard();
                    break;
                case 4:
                    open(33);
                    break;
                case 5:
                    GameMIDlet.instance.openUrlByIndex(0);
                    break;
                default:
                    GameMIDlet.exitGame();
                    break;
            }
        }
    }

    // screen 30, the team: view 0 the members (tabs: person, equipment, skills, position),
    // 1 a member's details, 2 his equipment slots, 3 the equipment for a slot, 4 his skills,
    // 5 the skill books for a skill slot, 6 the team's positions
    static final String[] TEAM_TABS = {"\u4eba\u7269", "\u88c5\u5907", "\u6b66\u529f", "\u4f4d\u7f6e"};
    static final String[] SLOTS = {"\u6b66\u5668", "\u9632\u5177", "\u9970\u54c1"};

    Hero member() {
        // Falls back to the row under the cursor while no member is picked, as in view 0.
        return GameMain.heroes[chosen < 0 ? cursor : chosen];
    }

    void drawTeam() {
        String[] rows;
        String text = null;
        // Views 1 to 6 are drawn without tabs; view 1 passes cursor -1, so its lines of details
        // get no highlight.
        switch (view) {
            case 1: {
                Hero h = member();
                rows = new String[] {h.iconName + " " + h.name,
                        "\u7b49\u7ea7 " + h.level + "  \u7ecf\u9a8c " + h.exp + "/" + h.expToNext,
                        "\u6c14\u8840 " + h.hp + "/" + h.maxHp + "  \u5185\u529b " + h.mp + "/" + h.maxMp,
                        "\u529b\u91cf " + h.totalStrength + " \u6839\u9aa8 " + h.totalBone + " \u609f\u6027 " + h.totalSpirit,
                        "\u62f3\u6cd5 " + attack(h, 0, h.attack0) + "  \u5251\u6cd5 " + attack(h, 1, h.attack1),
                        "\u6697\u5668 " + attack(h, 2, h.attack2) + "  \u533b\u672f " + attack(h, 3, h.attack3),
                        "\u9632\u5fa1 " + h.defense};
                break;
            }
            case 2:
                rows = new String[3];
                for (int i = 0; i < 3; i++) {
                    // A negative id marks an empty slot.
                    short id = member().equipment[i][0];
                    rows[i] = SLOTS[i] + ": " + (id < 0 ? "\u65e0" : GameMain.equipDefs[id].name);
                }
                break;
            case 3: {
                Vector fits = equipsFor(tab);
                // Row 0 undoes the slot, so rows are shifted by one: cursor k stands for fits[k -
                // 1].
                rows = new String[fits.size() + 1];
                rows[0] = "\u5378\u4e0b";
                System.arraycopy(names(fits, GameMain.equipDefs), 0, rows, 1, rows.length - 1);
                if (cursor > 0) {
                    text = GameMain.equipDefs[((short[]) fits.elementAt(cursor - 1))[0]].description;
                }
                break;
            }
            case 4: {
                byte[][] skills = member().learnedSkills;
                int count = skills == null ? 0 : skills.length;
                rows = new String[count + 1];
                for (int i = 0; i < count; i++) {
                    rows[i] = GameMain.skillDefs[skills[i][0]].name + " " + (skills[i][1] + 1) + "\u91cd";
                }
                // The extra last row is the empty skill slot that a new book can fill.
                rows[count] = "\uff08\u7a7a\uff09";
                break;
            }
            case 5:
                rows = names(GameMain.skillItems, GameMain.gongfuDefs);
                break;
            case 6:
                rows = new String[GameMain.teamSlots.length];
                for (int i = 0; i < rows.length; i++) {
                    byte role = GameMain.teamSlots[i];
                    rows[i] = (i + 1) + " " + (role < 0 ? "\u2014\u2014" : GameData.fighterNames[role])
                            + (i == tab && animTick % 4 < 2 ? " *" : "");
                }
                break;
            default:
                rows = new String[GameMain.heroes.length];
                for (int i = 0; i < rows.length; i++) {
                    rows[i] = heroName(i);
                }
                drawMenu("\u961f\u4f0d", TEAM_TABS, rows, cursor, null);
                return;
        }
        drawMenu("\u961f\u4f0d", null, rows, view == 1 ? -1 : cursor, text);
    }

    static String attack(Hero h, int kind, int value) {
        // A kind the hero has not enabled shows a dash instead of a value.
        return h.attackEnabled[kind] == 0 ? "\u2014\u2014" : String.valueOf(value);
    }

    // the bag's equipment that fits a slot: weapons, armour, ornaments
    static Vector equipsFor(int slot) {
        Vector fits = new Vector();
        for (int i = 0; i < GameMain.equipItems.size(); i++) {
            short[] entry = (short[]) GameMain.equipItems.elementAt(i);
            // Kinds 3 and 7 fit slot 1, kind 5 fits slot 2, and every other kind fits slot 0: an
            // entry of kind 7 is offered for slot 1.
            int kind = entry[1] == 3 || entry[1] == 7 ? 1 : entry[1] == 5 ? 2 : 0;
            if (kind == slot) {
                fits.addElement(entry);
            }
        }
        return fits;
    }

    void keyTeam(int key) {
        if (key == -7) {
            if (view == 0) {
                setScreen((byte) 29);
            } else if (view == 3 || view == 5) {
                cursor = tab;
                view--;
            } else {
                // back to the members, on the tab of this view
                tab = view == 1 ? 0 : view == 2 ? 1 : view == 4 ? 2 : 3;
                cursor = chosen;
                chosen = -1;
                view = 0;
            }
            return;
        }
        switch (view) {
            case 0:
                cursor = moveCursor(key, cursor, GameMain.heroes.length);
                tab = moveTab(key, tab, TEAM_TABS.length);
                if (isFire(key)) {
                    chosen = cursor;
                    // Tab 0 opens view 1, tab 1 view 2, tab 2 view 4, tab 3 view 6. tab is set to
                    // -1 because from here on it holds a slot index or the first swap pick.
                    view = tab == 0 ? 1 : tab == 1 ? 2 : tab == 2 ? 4 : 6;
                    cursor = 0;
                    tab = -1;
                }
                break;
            case 2:
            case 4:
                // Three equipment slots, or each learned skill plus one empty row.
                cursor = moveCursor(key, cursor, view == 2 ? 3 : member().learnedSkills == null ? 1
                        : member().learnedSkills.length + 1);
                if (isFire(key)) {
                    // The chosen slot is kept in tab while views 3 and 5 list what can go into it.
                    tab = cursor;
                    view++;
                    cursor = 0;
                }
                break;
            case 3: {
                Vector fits = equipsFor(tab);
                cursor = moveCursor(key, cursor, fits.size() + 1);
                if (isFire(key)) {
                    Hero hero = member();
                    // The old piece goes back to the bag before it is removed; a new piece is
                    // equipped only for a row other than 0, so row 0 simply empties the slot. fits
                    // is rebuilt the same way drawTeam builds it, so cursor - 1 matches the drawn
                    // rows.
                    if (hero.equipment[tab][0] >= 0) {
                        GameMain.addEquipRaw(hero.equipment[tab], false);
                        hero.unequip(tab);
                    }
                    if (cursor > 0) {
                        hero.equip((short[]) fits.elementAt(cursor - 1), tab);
                    }
                    cursor = tab;
                    view = 2;
                }
                break;
            }
            case 5:
                cursor = moveCursor(key, cursor, GameMain.skillItems.size());
                // An empty book list ignores fire. A book is spent only when the hero can learn
                // it; either way the view returns to the skill list.
                if (isFire(key) && GameMain.skillItems.size() > 0) {
                    short book = ((short[]) GameMain.skillItems.elementAt(cursor))[0];
                    if (GameMain.canLearnSkill(member(), book)) {
                        member().learnSkill((byte) book, tab, true);
                        GameMain.removeStack(GameMain.skillItems, GameMain.gongfuDefs, book, 1, false);
                    }
                    cursor = tab;
                    view = 4;
                }
                break;
            case 6:
                cursor = moveCursor(key, cursor, GameMain.teamSlots.length);
                if (isFire(key)) {
                    // First fire marks a slot, second fire swaps it with the slot under the
                    // cursor; firing twice on the same row swaps a slot with itself.
                    if (tab < 0) {
                        tab = cursor;
                    } else {
                        main.swapTeamSlots((byte) tab, (byte) cursor);
                        tab = -1;
                    }
                }
                break;
            default:
                break;
        }
    }

    // screen 31, the five bags; view 1 chooses the hero who uses an item
    static final String[] BAGS = {"\u9053\u5177", "\u88c5\u5907", "\u79d8\u7c4d", "\u6750\u6599", "\u5b9d\u7269"};

    static Vector bag(int tab) {
        // bag and defs must stay paired by tab index, because names looks up each entry's id in
        // the defs array of the same tab.
        return tab == 0 ? GameMain.ownedItems : tab == 1 ? GameMain.equipItems : tab == 2 ? GameMain.skillItems
                : tab == 3 ? GameMain.materialItems : GameMain.skillLevels;
    }

    static ItemInfo[] defs(int tab) {
        return tab == 0 ? (ItemInfo[]) GameMain.tradeDefs : tab == 1 ? (ItemInfo[]) GameMain.equipDefs
                : tab == 2 ? (ItemInfo[]) GameMain.gongfuDefs : tab == 3 ? (ItemInfo[]) GameMain.materialDefs
                : (ItemInfo[]) GameMain.fabaoDefs;
    }

    void drawItems() {
        if (view == 1) {
            String[] rows = new String[GameMain.heroes.length];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = heroName(i) + "  " + GameMain.heroes[i].hp + "/" + GameMain.heroes[i].maxHp;
            }
            drawMenu("\u7269\u54c1", null, rows, cursor, null);
            return;
        }
        Vector items = bag(tab);
        // No description when the bag is empty or the cursor is past its end.
        String text = cursor < items.size() ? defs(tab)[((short[]) items.elementAt(cursor))[0]].description : null;
        drawMenu("\u7269\u54c1", BAGS, names(items, defs(tab)), cursor, text);
    }

    void keyItems(int key) {
        if (view == 1) {
            cursor = moveCursor(key, cursor, GameMain.heroes.length);
            if (isFire(key)) {
                // chosen holds the item id here, not a row; one unit of it is removed after it is
                // applied.
                GameMain.heroes[cursor].applyBonus(chosen);
                GameMain.removeStack(GameMain.ownedItems, GameMain.tradeDefs, chosen, 1, false);
            }
            // Fire or -7 returns to the bag view on row 0, keeping the tab.
            if (isFire(key) || key == -7) {
                view = 0;
                cursor = 0;
            }
            return;
        }
        int oldTab = tab;
        tab = moveTab(key, tab, BAGS.length);
        // Changing bag resets the cursor, so it never points past the end of a shorter bag.
        cursor = tab != oldTab ? 0 : moveCursor(key, cursor, bag(tab).size());
        if (key == -7) {
            setScreen((byte) 29);
        } else if (isFire(key) && tab == 0 && cursor < GameMain.ownedItems.size()) {
            chosen = ((short[]) GameMain.ownedItems.elementAt(cursor))[0];
            view = 1;
            cursor = 0;
        }
    }

    // screen 32, the diary: its entries, the accepted tasks (three fires give one up), the records
    static final String[] DIARY_TABS = {"\u65e5\u8bb0", "\u652f\u7ebf", "\u8bb0\u5f55"};

    static String[] entries(byte[] list) {
        // A null list gives no rows; each byte is a row of GameData.taskTable, whose column 1 is
        // shown.
        String[] rows = new String[list == null ? 0 : list.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = GameData.taskTable[list[i]][1];
        }
        return rows;
    }

    void drawDiary() {
        String[] rows;
        String text = null;
        if (tab == 1) {
            String[][] labels = TaskQueue.taskLabels;
            rows = new String[labels == null ? 0 : labels.length];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = labels[i][0] + " " + labels[i][2] + labels[i][3]
                        + (((byte[]) TaskQueue.tasks.elementAt(i))[4] == 1 ? " \u5b8c\u6210" : "");
            }
            if (cursor < rows.length) {
                text = plain(labels[cursor][1]);
            }
        } else {
            rows = entries(tab == 0 ? GameMain.diaryItems : GameMain.recordItems);
            if (cursor < rows.length) {
                text = rows[cursor];
            }
        }
        drawMenu("\u65e5\u8bb0", DIARY_TABS, rows, cursor, text);
    }

    void keyDiary(int key) {
        int oldTab = tab;
        tab = moveTab(key, tab, DIARY_TABS.length);
        int count = tab == 1 ? TaskQueue.tasks.size() : entries(tab == 0 ? GameMain.diaryItems : GameMain.recordItems).length;
        int oldCursor = cursor;
        cursor = tab != oldTab ? 0 : moveCursor(key, cursor, count);
        // view counts consecutive fires on one accepted task; moving the cursor or the tab
        // restarts the count.
        if (tab != oldTab || cursor != oldCursor) {
            view = 0;
        }
        if (key == -7) {
            setScreen((byte) 29);
        } else if (isFire(key) && tab == 1 && cursor < count && ++view == 3) {
            TaskQueue.tasks.removeElementAt(cursor);
            TaskQueue.refreshTaskLabels();
            view = 0;
            cursor = 0;
        }
    }

    // screen 60, the task board: pays the finished tasks, then offers six new ones;
    // fire shows a task, a second fire accepts it
    void openTaskBoard() {
        // Finished tasks are paid before the offers are rebuilt, and slot 0's hint is parsed
        // before the screen opens so the first frame has text; at least one slot must exist.
        TaskQueue.claimRewards(0);
        new TaskQueue().rebuildSlots(true);
        listIndex = 0;
        listScroll = 0;
        parseText(TaskQueue.slotLabels[0][1], hintChars);
        open(60);
    }

    void drawBoard() {
        String[] rows = new String[TaskQueue.slotLabels.length];
        for (int i = 0; i < rows.length; i++) {
            // Difficulty is shown one-based: a stored 0 reads as 1.
            rows[i] = TaskQueue.slotLabels[i][0] + "  \u96be\u5ea6" + (TaskQueue.slotData[i][5] + 1);
        }
        // view 1 hides the list, leaving only the chosen task's text.
        drawMenu("\u516c\u544a\u680f", null, view == 1 ? null : rows, listIndex, new String(hintChars[0]));
    }

    void keyBoard(int key) {
        // Key -7 first closes a shown task and only then leaves the board.
        if (key == -7) {
            if (view == 1) {
                view = 0;
            } else {
                setScreen(returnState);
            }
            return;
        }
        if (view == 0) {
            listIndex = moveCursor(key, listIndex, TaskQueue.slotLabels.length);
            listScroll = Math.max(0, listIndex - 7);
            parseText(TaskQueue.slotLabels[listIndex][1], hintChars);
        }
        if (isFire(key)) {
            // Fire in view 0 shows the task; fire again in view 1 accepts it and returns to the
            // list.
            if (view == 1) {
                TaskQueue.addTask(TaskQueue.slotData[listIndex]);
            }
            view = 1 - view;
        }
    }

    // screen 38, the shop
    void drawShop() {
        String[] rows = names(shopList, GameMain.tradeDefs);
        for (int i = 0; i < rows.length; i++) {
            // Shown prices already include priceRate, truncated by integer division.
            rows[i] += "  " + GameMain.tradeDefs[shopList[i]].price * priceRate / 100;
        }
        // cursor indexes shopList directly, so the list must not be empty.
        drawMenu("\u5546\u5e97  \u91d1\u94b1" + GameMain.gold, null, rows, cursor,
                GameMain.tradeDefs[shopList[cursor]].description);
    }

    void keyShop(int key) {
        cursor = moveCursor(key, cursor, shopList.length);
        if (isFire(key)) {
            int price = GameMain.tradeDefs[shopList[cursor]].price * priceRate / 100;
            // Price 100 at rate 150 costs 150; without enough gold only a toast is queued and
            // nothing changes.
            if (GameMain.gold >= price) {
                GameMain.addGold(-price);
                GameMain.addStack(GameMain.ownedItems, GameMain.tradeDefs, shopList[cursor], 1, true);
            } else {
                queueText("\u91d1\u94b1\u4e0d\u8db3");
            }
        } else if (key == -7) {
            // Leaves to the battle screen when shopMode is 1, otherwise to play.
            setScreen(shopMode == 1 ? (byte) 19 : (byte) 7);
        }
    }

    void drawRecruit() {
        // stats[2] is shown as the level, stats[4] to [6] as the three attributes.
        short[] stats = GameData.fighterStats[recruitId];
        drawMenu("\u62db\u52df", null, new String[] {GameData.fighterTitles[recruitId] + " " + GameData.fighterNames[recruitId],
                "\u7b49\u7ea7 " + stats[2], "\u529b\u91cf " + stats[4] + " \u6839\u9aa8 " + stats[5] + " \u609f\u6027 " + stats[6]},
                -1, GameData.fighterInfo[recruitId]);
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
        // Width is measured on the visible chars only, so colour codes do not shift the centring.
        int width = font.charsWidth(line[0], 0, line[0].length);
        int x = MapRenderer.viewX + (240 - width) / 2;
        int y = MapRenderer.viewY + 140;
        SpritePool.addShapeChecked((byte) 1, x - 6, y - 4, width + 12, fontHeight + 8, true, 20, 0x202020, 9900);
        drawColoredChars(line, 0, line[0].length, x, y, 9900);
        // messageTicks counts 1 to 21 before the head is removed, so each toast shows for 21
        // frames, about 1.7 s at one frame per 80 ms.
        if (++messageTicks > 20) {
            messageTicks = 0;
            messages.removeElementAt(0);
        }
    }

    // queues chars [from, to) of parsed text, one run per colour
    static void drawColoredChars(char[][] line, int from, int to, int x, int y, int z) {
        int start = from;
        // The loop runs up to to inclusive so the last run is flushed at i == to; colours AABBB
        // give two texts, the second placed after the width of the first.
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
        // A '#' consumes itself and the next char, which becomes the colour of all following chars
        // until another code: "a#Bbc" gives chars "abc" and colours "ABB". A '#' as the last char
        // is kept as a visible char.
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
        // Letters other than B and G fall back to white.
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
        // Cuts by char count, not pixel width; at least one line is returned, so empty text gives
        // one empty line. 10 chars at width 4 give lines of 4, 4 and 2. width must be positive.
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
        // Counts one fontHeight per char: w 204 with fontHeight 17 gives 12 chars a line, and h
        // 184 keeps 10 lines, since (i + 1) * 17 <= 184 holds only up to i = 9.
        String[] lines = wrapText(s, Math.max(1, w / fontHeight));
        for (int i = 0; i < lines.length && (i + 1) * fontHeight <= h; i++) {
            SpritePool.addText((byte) 4, lines[i], x, y + i * fontHeight, 20, color, z);
        }
    }

    public static void drawHpBar(int x, int y, int z, Hero hero) {
        SpritePool.addShapeChecked((byte) 1, x, y, 82, 8, true, 20, 0x400000, z);
        // Fill width is 80 * hp / maxHp, with hp floored at 0 and maxHp at 1: hp 30 of 120 fills
        // 20 px.
        SpritePool.addShapeChecked((byte) 1, x + 1, y + 1, 80 * Math.max(0, hero.hp) / Math.max(1, hero.maxHp), 6, true,
                20, 0xe02020, z);
    }

    // top (kind 0) or bottom (kind 1) edge strip of a panel
    public static void drawBorder(int x, int y, int w, int z, int kind) {
        SpritePool.addShapeChecked((byte) 1, x, y, w, 11, true, 20, panelColors[colorIndex], z);
        // Kind 0 draws the line along the top edge, any other kind along the bottom.
        SpritePool.addShapeChecked((byte) 1, x, kind == 0 ? y : y + 10, w, 1, true, 20, 0xc0a060, z);
    }

    public static void drawPanel(int x, int y, int w, int style, int z, boolean top, boolean bottom) {
        // Draws only an unfilled 155 px tall outline at depth z.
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
            // The thumb only appears when more rows exist than fit. h 100, 8 rows of 20 give a 40
            // px thumb; pos 19 puts it at y + 60 * 19 / 19 = y + 60.
            int thumb = Math.max(4, h * rows / total);
            SpritePool.addShapeChecked((byte) 1, x, y + (h - thumb) * pos / Math.max(1, total - 1), 4, thumb, true, 20,
                    0xffcc00, z);
        }
    }

    public void drawIcon(int x, int y, int anchor, int z, int icon) {
        // icon % 6 selects one of six 22 px cells spaced 23 px apart in image 256: icon 8 starts
        // at x 46.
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
        // Anchor 20 is the MIDP LEFT | TOP and 17 is HCENTER | TOP, so a name sits at the left
        // edge and other captions are centred.
        if (captionIsName) {
            drawName(caption, MapRenderer.viewX + 5, MapRenderer.viewY + 1, 20, 0, 0xffffff, 1009);
        } else {
            drawName(caption, MapRenderer.viewX + 120, MapRenderer.viewY + 1, 17, 0, 0xffffff, 1009);
        }
        caption = null;
    }

    // the battle command tabs (skill, item, wait)
    public void drawTabs(int x, int y, int z, int tab, int w, int n) {
        // Draws n + 1 tabs, since i runs up to n; only the tab equal to tab is filled.
        for (int i = 0; i <= n; i++) {
            SpritePool.addShapeChecked((byte) 1, x + i * w, y, w - 2, 26, i == tab, 20, 0x806030, z);
        }
    }

    public void openShop(short[] list, int mode) {
        // The list is kept and the cursor reset; mode is not stored.
        shopList = list;
        cursor = 0;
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
        // Selects the first SMS feature of the given type; with no match nothing happens.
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

    // rebuilds the party from the team slots after a member has left
    public static void refreshParty(boolean b) {
        Hero[] all = GameMain.heroes;
        // The new party is sized by the filled team slots and ordered like them; slots whose
        // fighter is not found among the old heroes are skipped.
        GameMain.heroes = new Hero[GameMain.countSetEntries(GameMain.teamSlots)];
        int count = 0;
        for (int i = 0; i < GameMain.teamSlots.length; i++) {
            int found = GameMain.findHeroSlot(GameMain.teamSlots[i], all);
            if (found >= 0) {
                GameMain.heroes[count++] = all[found];
            }
        }
    }

    // the lantern puzzle's grid (cells in pixels, y one above the bottom edge): the map's own
    public boolean isInBounds(int x, int y) {
        // The map size in tiles times the tile size gives the bounds in pixels.
        return x >= 0 && y >= 0 && x < MapRenderer.mapSize[0] * MapRenderer.tileWidth
                && y < MapRenderer.mapSize[1] * MapRenderer.tileHeight;
    }

    public boolean isWalkable(int x, int y) {
        return GameMain.mapRenderer.canMoveTo(x, y + 1);
    }

    // screen 62 shows the hero for hire
    public static void showRecruit(int id) {
        // Only stores the id; the screen is not changed here.
        game.recruitId = id;
    }

    // the lantern puzzle: its rules are not in the game; the map with the NPCs stopped, on its grid
    public static void startLevelWithRank(int rank, int level) {
        // Screen 10 runs the normal world update, and key -7 leaves it unless the tutorial is
        // running.
        puzzleMode = true;
        setScreen((byte) 10);
    }

    // screen 65, crafting: the items that can be made
    public void setCraftList(short[] ids, int first) {
        craftList = ids;
        // The cursor starts on the given row instead of row 0.
        cursor = first;
    }

    public void refreshStats() {
    }

    // screen 64, forging: the equipment, and the materials
    public void resetCursor() {
        cursor = 0;
    }

    public void setForgeLists(Vector equips, Vector materials) {
        // keyPressed reads forgeEquips.size() on screen 64, so the lists must be set before that
        // screen shows.
        forgeEquips = equips;
        forgeMaterials = materials;
    }
}
