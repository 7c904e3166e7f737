/*
 * MIDlet entry point that shows a GameCanvas and drives it from its own thread. The constructor
 * stores the static instance, builds the canvas and starts the thread, whose run loop sleeps
 * frameDelay milliseconds and requests a repaint until destroyApp clears the thread field.
 * exitGame ends the application through the stored instance, and the URL methods hand a link to
 * the platform and then exit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet
extends MIDlet
implements Runnable {
    /**
     * Milliseconds slept between repaint requests.
     */
    static short frameDelay = 80;
    static GameMIDlet instance;
    GameCanvas canvas;
    Thread thread;
    /**
     * Counts loop passes, roughly one per frameDelay.
     */
    static int tickCount;

    public GameMIDlet() {
        instance = this;
        this.canvas = new GameCanvas();
        this.thread = new Thread(this);
        this.thread.start();
    }

    public void openDefaultUrl() {
        try {
            GameMIDlet.exitGame();
            this.platformRequest("  ");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openUrlByIndex(int index) {
        try {
            // URLs come from the JAD properties Tj1Url, Tj2Url, ...
            this.platformRequest(this.getAppProperty(new StringBuffer().append("Tj").append(index + 1).append("Url").toString()));
            GameMIDlet.exitGame();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Clearing the field ends the run loop once its current pass finishes.
        this.thread = null;
    }

    public static void exitGame() {
        GameMIDlet.instance.destroyApp(true);
        GameMIDlet.instance.notifyDestroyed();
        // After this, instance is null, so a second exitGame call throws NullPointerException.
        GameMIDlet.instance = null;
    }

    public void run() {
        // frame loop until destroyApp; errors are ignored and the loop keeps going
        while (this.thread != null) {
            try {
                ++tickCount;
                Thread.sleep(frameDelay);
                this.canvas.repaint();
            }
            catch (Exception exception) {
            }
        }
    }
}
