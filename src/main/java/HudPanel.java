import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Background music: plays /bgm<track>.mid with MMAPI, one track at a time.
 */
public class HudPanel {
    // battle tracks, numbered with the maps' BGM values
    static final int battleTrack = 1;
    static final int scriptedBattleTrack = 2;
    static Player player;

    public static void playTrack(int newTrack, int loopCount) {
        // The old track is closed first, so only one plays at a time.
        if (player != null) {
            player.close();
            player = null;
        }
        try {
            player = Manager.createPlayer(HudPanel.class.getResourceAsStream("/bgm" + newTrack + ".mid"), "audio/midi");
            player.realize();
            // In MMAPI a loopCount of -1 loops forever.
            player.setLoopCount(loopCount);
            player.start();
        } catch (Exception e) {
            System.out.println("bgm:" + newTrack);
            if (player != null) {
                player.close();
            }
            player = null;
        }
    }
}
