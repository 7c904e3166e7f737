import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Scene loader and scene-script state.
 *
 * A scene is the entry of /scene.dat named by its number in two digits ("09"), as UTF-8
 * text, one line each:
 *   map lines for MapRenderer.parseConfig ("id 1", "name 村", "dat m1", "BGM 3", "enemys 1,1", ...);
 *   "sprite", then that sprite's lines for Sprite.applyProperty ("name hero", "attrib 0,32,64,16,16,2",
 *   "speed 2", ...); one such block per sprite, the first is the player;
 *   "script", then the script: one command a line, run in order when the scene is entered.
 */
public class GameState
extends Callback {
    static byte[] saveData;
    // the player controls the map
    static boolean inControl;
    // the running script's scene, -1 = none
    static int sceneId = -1;
    static int scriptVar;
    // the scene loaded last, and its script
    static int loadedScene = -1;
    static String[] script;
    static int scriptLine;
    // the command the script waits for, null = none
    static String waitTag;
    /**
     * -1 means no scroll is pending; smoothScrollTo sets it and its completion clears it.
     */
    static int scrollX = -1;
    static int scrollY;
    static GameState runner = new GameState();

    /**
     * Lines before the first "sprite" go to the map, and later lines go to the newest sprite,
     * until "script". Sprites are numbered in file order, so script commands address them by that
     * index.
     */
    public static void loadScene(byte scene) {
        String[] lines = Callback.split(readEntry(scene), "\n");
        Vector sprites = new Vector();
        Sprite sprite = null;
        int i = 0;
        for (; i < lines.length && !lines[i].equals("script"); i++) {
            if (lines[i].equals("sprite")) {
                sprite = new Sprite(GameMain.instance, sprites.size());
                sprites.addElement(sprite);
            } else if (sprite == null) {
                GameMain.mapRenderer.parseConfig(lines[i]);
            } else {
                sprite.applyProperty(lines[i]);
            }
        }
        // Reset only once every property line has been applied.
        for (int n = 0; n < sprites.size(); n++) {
            ((Sprite) sprites.elementAt(n)).reset();
        }
        GameMain.setNpcList(sprites);
        // a reload of the same scene (after a battle) does not run its script again, but goes on with it
        if (scene != loadedScene && i < lines.length) {
            // Drops the "script" line itself. A scene ending in "script" gets an empty script,
            // which runScript ends at once.
            script = new String[lines.length - i - 1];
            System.arraycopy(lines, i + 1, script, 0, script.length);
            scriptLine = 0;
            sceneId = scene;
            Callback.busy = true;
        } else if (script == null) {
            inControl = true;
        }
        loadedScene = scene;
    }

    static String readEntry(int scene) {
        // Padded to two digits below ten: scene 9 reads entry "09", scene 12 reads "12".
        byte[] data = SpritePool.loadSceneData((scene < 10 ? "0" : "") + scene);
        try {
            return new String(data, "UTF-8");
        } catch (Exception e) {
            // Falls back to the platform's default encoding if UTF-8 is not supported.
            return new String(data);
        }
    }

    // runs the script's lines until one has to wait; the player gets control when it ends
    public static void runScript() {
        if (script == null) {
            return;
        }
        // While a scroll runs, the camera follows the view's centre on every call.
        if (scrollX != -1) {
            MapRenderer map = GameMain.mapRenderer;
            map.smoothScrollTo(scrollX, scrollY);
            GameMain.cameraX = MapRenderer.viewX + map.halfViewWidth;
            GameMain.cameraY = MapRenderer.viewY + map.halfViewHeight;
        }
        // A command that changes the screen stops the loop; the remaining lines run on a later
        // call.
        byte screen = GameCanvas.screenState;
        while (waitTag == null && script != null && scriptLine < script.length && GameCanvas.screenState == screen) {
            run(Callback.split(script[scriptLine++], " "));
        }
        // If the last command still waits, the script ends on the call after onComplete clears
        // waitTag.
        if (waitTag == null && script != null && scriptLine >= script.length) {
            script = null;
            sceneId = -1;
            inControl = true;
            Callback.busy = false;
            GameMain.cameraLocked = false;
        }
    }

    /**
     * Commands that set waitTag halt the script until onComplete receives the same tag. Unknown
     * names are sprite commands, with cmd[1] an index into GameMain.npcs.
     */
    static void run(String[] cmd) {
        String name = cmd[0];
        if (name.equals("showMessageBox")) {
            waitTag = name;
            GameMain.showMessageBox(cmd[1], Callback.split(cmd[2], ","), Callback.parseBoolean(cmd[3]));
        } else if (name.equals("showBox")) {
            waitTag = name;
            GameMain.showBox(cmd[1]);
        } else if (name.equals("startTitle")) {
            waitTag = name;
            // Registered before the title starts, so its completion reaches runner.
            GameMain.setFinish(runner, name);
            GameMain.startTitle(Callback.parseInt(cmd[1]));
        } else if (name.equals("smoothScrollTo")) {
            waitTag = name;
            scrollX = Callback.parseInt(cmd[1]);
            scrollY = Callback.parseInt(cmd[2]);
            GameMain.cameraLocked = true;
            MapRenderer.scrollCallbackPending = true;
            GameMain.mapRenderer.setCallback(runner, name);
        } else if (name.equals("startHint")) {
            GameMain.startHint(Callback.parseInt(cmd[1]), Callback.parseInt(cmd[2]));
        } else if (name.equals("addGold")) {
            GameMain.addGold(Callback.parseInt(cmd[1]));
        } else if (name.equals("addFame")) {
            GameMain.addFame(Callback.parseInt(cmd[1]));
        } else if (name.equals("applyRewardKind")) {
            GameMain.applyRewardKind(Callback.parseInt(cmd[1]), Callback.parseInt(cmd[2]), Callback.parseInt(cmd[3]));
        } else if (name.equals("learnSkill")) {
            GameMain.learnSkill(GameMain.heroes[Callback.parseInt(cmd[1])], (byte) Callback.parseInt(cmd[2]));
        } else if (name.equals("addRecordEntry")) {
            GameMain.addRecordEntry(GameMain.findTaskIndex(cmd[1]), Callback.parseBoolean(cmd[2]));
        } else if (name.equals("addPendingChange")) {
            GameMain.addPendingChange(Callback.parseInt(cmd[1]), Callback.parseInt(cmd[2]), Callback.parseInt(cmd[3]),
                    Callback.parseInt(cmd[4]));
        } else if (name.equals("enterScene")) {
            GameMain.enterScene(Callback.parseBoolean(cmd[1]), Callback.parseBoolean(cmd[2]));
        } else if (name.equals("requestScene")) {
            GameMain.setPendingPlace(-1, -1, -1, true);
            GameMain.requestScene(Callback.parseInt(cmd[1]));
        } else if (name.equals("startStage")) {
            Tutorial.startStage(Callback.parseInt(cmd[1]));
        } else if (name.equals("selectItem")) {
            GameCanvas.game.sms.selectItem(Callback.parseInt(cmd[1]));
        } else {
            runSprite(name, GameMain.npcs[Callback.parseInt(cmd[1])], cmd);
        }
    }

    // sprite commands: the sprite's index, then the method's arguments
    static void runSprite(String name, Sprite sprite, String[] cmd) {
        if (name.equals("startMoveTo") || name.equals("startMove") || name.equals("startAction")
                || name.equals("startDelay") || name.equals("startPath")) {
            // Set before the sprite method is called, so a completion reported at once still
            // matches waitTag.
            waitTag = name;
            sprite.setCallback(runner, name);
        }
        if (name.equals("startMoveTo")) {
            sprite.startMoveTo(Callback.parseInt(cmd[2]), Callback.parseInt(cmd[3]), Callback.parseInt(cmd[4]));
        } else if (name.equals("startMove")) {
            sprite.startMove(Callback.parseBoolean(cmd[2]), Callback.parseInt(cmd[3]));
        } else if (name.equals("startAction")) {
            sprite.startAction(Callback.parseInt(cmd[2]));
        } else if (name.equals("startDelay")) {
            sprite.startDelay(Callback.parseInt(cmd[2]));
        } else if (name.equals("startPath")) {
            sprite.startPath(Callback.parseInt(cmd[2]));
        } else if (name.equals("resetAt")) {
            sprite.resetAt(Callback.parseInt(cmd[2]), Callback.parseInt(cmd[3]), Sprite.parseDirection(cmd[4]));
        } else if (name.equals("hide")) {
            sprite.hide();
        } else if (name.equals("setImage")) {
            sprite.setImage(Callback.parseInt(cmd[2]));
        } else if (name.equals("setWaypoints")) {
            // Keeps everything after the name, the sprite index included: "setWaypoints 2 10,4"
            // gives {"2", "10,4"}.
            String[] points = new String[cmd.length - 1];
            System.arraycopy(cmd, 1, points, 0, points.length);
            sprite.setWaypoints(points);
        } else if (name.equals("setSpeedLevel")) {
            sprite.setSpeedLevel(Callback.parseInt(cmd[2]));
        } else if (name.equals("setFacing")) {
            sprite.setFacing(Sprite.parseDirection(cmd[2]));
        }
    }

    public static boolean isFinished() {
        return true;
    }

    // a script that started a battle is kept for the return from it (BattleScene.returningFromBattle)
    public static void clearState() {
        inControl = false;
        if (!BattleScene.returningFromBattle) {
            sceneId = -1;
            script = null;
        }
        // A pending wait and scroll are dropped even when the script is kept.
        waitTag = null;
        scrollX = -1;
    }

    public static String readText(String path) {
        try {
            // A missing resource or a read failure prints the path and returns null.
            InputStream in = GameState.class.getResourceAsStream(path);
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return new String(bytes.toByteArray(), "UTF-8");
        } catch (Exception e) {
            System.out.println("text:" + path);
            return null;
        }
    }

    // a waiting command has ended; a message box's chosen line (messageCursor, -1 = cancelled)
    // runs the line of that number among the box's option lines that follow it
    public void onComplete(String tag) {
        // Completions of an earlier or unrelated command are ignored.
        if (!tag.equals(waitTag)) {
            return;
        }
        waitTag = null;
        if (tag.equals("smoothScrollTo")) {
            scrollX = -1;
        } else if (tag.equals("showMessageBox")) {
            int options = GameCanvas.labels.length;
            // Taken before the skip. With 3 option lines, scriptLine on the first and cursor 1,
            // the second option runs and scriptLine moves past all three.
            int chosen = scriptLine + GameCanvas.messageCursor;
            scriptLine += options;
            if (GameCanvas.messageCursor >= 0) {
                // Runs after the skip, so if the chosen line waits, the script resumes after the
                // options.
                run(Callback.split(script[chosen], " "));
            }
        }
    }
}
