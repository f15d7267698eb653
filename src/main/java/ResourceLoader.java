import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Prepares the resources shared by the screens: the title and menu music.
 */
public class ResourceLoader {
    public static void load() {
        try {
            Player player = Manager.createPlayer(ResourceLoader.class.getResourceAsStream("/music.mid"), "audio/midi");
            player.setLoopCount(-1);
            player.realize();
            player.prefetch();
            Audio.setMusic(player);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
