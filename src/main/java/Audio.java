import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Sound, music and vibration on the MIDP 2.0 media API. Effects are short tones, the engine is a
 * low tone that follows its level, and the music is the looping player from ResourceLoader. Every
 * media call is guarded, so a device without sound stays silent.
 */
public class Audio {
    /**
     * The engine tone sounds at most once in each interval of the audio timer, for that long.
     */
    private static final int ENGINE_INTERVAL = 200;
    private static MIDlet midlet;
    private static boolean enabled = true;
    private static Player music;
    private static long timerStart;
    private static long lastEngineSlot = -1;
    private static boolean vibrating;

    public static void setMidlet(MIDlet m) {
        midlet = m;
    }

    public static void setMusic(Player player) {
        music = player;
    }

    public static void setEnabled(boolean on) {
        enabled = on;
        if (!on) {
            stopMusic();
        }
    }

    public static void resetTimer() {
        timerStart = System.currentTimeMillis();
        lastEngineSlot = -1;
    }

    public static void playMusic() {
        startMusic();
    }

    public static void playMenuMusic() {
        startMusic();
    }

    private static void startMusic() {
        if (enabled && music != null) {
            try {
                music.start();
            } catch (Exception e) {
            }
        }
    }

    public static void stopMusic() {
        if (music != null) {
            try {
                music.stop();
            } catch (Exception e) {
            }
        }
    }

    public static void stopEffects() {
        // No tone outlives its interval, so the engine stays silent until setEngineLevel is given
        // a level above 0 again.
    }

    /**
     * level runs 0..100 in a race and is -1 while paused; 0 and -1 are silent.
     */
    public static void setEngineLevel(int level) {
        if (level > 0) {
            long slot = (System.currentTimeMillis() - timerStart) / ENGINE_INTERVAL;
            if (slot != lastEngineSlot) {
                lastEngineSlot = slot;
                tone(36 + level / 4, ENGINE_INTERVAL, 40);
            }
        }
    }

    public static void setVibration(boolean on) {
        if (on != vibrating && midlet != null) {
            vibrating = on;
            try {
                // Vibrates until switched off, up to a minute.
                Display.getDisplay(midlet).vibrate(on ? 60000 : 0);
            } catch (Exception e) {
            }
        }
    }

    public static void playSelect() {
        tone(72, 60, 80);
    }

    public static void playConfirm() {
        tone(79, 100, 80);
    }

    public static void playApply() {
        tone(76, 100, 80);
    }

    public static void playCountdown() {
        tone(69, 200, 100);
    }

    public static void playStart() {
        tone(81, 400, 100);
    }

    public static void playLap() {
        tone(84, 300, 100);
    }

    public static void playCrash() {
        tone(40, 150, 100);
    }

    public static void playFinish() {
        tone(88, 600, 100);
    }

    public static void playWin() {
        tone(91, 800, 100);
    }

    private static void tone(int note, int duration, int volume) {
        if (enabled) {
            try {
                Manager.playTone(note, duration, volume);
            } catch (Exception e) {
            }
        }
    }
}
