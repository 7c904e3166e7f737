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

    public static void useItem(byte scene) {
        String[] lines = Callback.split(readEntry(scene), "\n");
        Vector sprites = new Vector();
        Sprite sprite = null;
        int i = 0;
        for (; i < lines.length && !lines[i].equals("script"); i++) {
            if (lines[i].equals("sprite")) {
                if (sprite != null) {
                    sprite.reset();
                }
                sprite = new Sprite(GameMain.instance, sprites.size());
                sprites.addElement(sprite);
            } else if (sprite == null) {
                GameMain.mapRenderer.parseConfig(lines[i]);
            } else {
                sprite.applyProperty(lines[i]);
            }
        }
        if (sprite != null) {
            sprite.reset();
        }
        GameMain.setNpcList(sprites);
        // a reload of the same scene (after a battle) does not run its script again
        if (scene != loadedScene && i < lines.length) {
            script = new String[lines.length - i - 1];
            System.arraycopy(lines, i + 1, script, 0, script.length);
            scriptLine = 0;
            sceneId = scene;
            Callback.busy = true;
        } else {
            inControl = true;
        }
        loadedScene = scene;
    }

    static String readEntry(int scene) {
        byte[] data = SpritePool.loadSceneData((scene < 10 ? "0" : "") + scene);
        try {
            return new String(data, "UTF-8");
        } catch (Exception e) {
            return new String(data);
        }
    }

    public static void startScene() {
    }

    public static boolean isFinished() {
        return true;
    }

    public static void clearState() {
        sceneId = -1;
        inControl = false;
        script = null;
    }

    public static String readText(String path) {
        try {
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

    public void onComplete(String tag) {
    }
}
