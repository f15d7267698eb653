/*
 * Checks that opening the game screen's command list pauses a running race and that closing it, by
 * Back or by Continue, resumes it. Also checks that a pause and restart from the phone replaces
 * the loop thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseTest {
    @Test
    public void commandListOrPhonePausesTheRaceAndItResumes() throws Exception {
        GameDriver d = GameDriver.start();
        d.newGame();
        d.startRace();

        List list = d.openCommands(d.game);
        assertEquals("Continue", list.getString(0));
        awaitPaused(d, true);
        d.game.commandAction((Command) GameDriver.get(d.game, "listBackCommand"), list);
        d.awaitShown(d.game);
        awaitPaused(d, false);

        d.choose(d.game, "Continue");
        awaitPaused(d, true);
        d.awaitShown(d.game);
        awaitPaused(d, false);
        assertEquals(1000, d.state());
        assertTrue(d.game.isRaceActive());

        // The phone pauses the MIDlet and starts it again at once: one loop runs on after it.
        Thread loop = (Thread) GameDriver.get(d.midlet, "gameThread");
        MIDletAccess access = MIDletBridge.getMIDletAccess(d.midlet);
        // The old loop thread must already be dead as soon as startApp returns, and a new one must
        // be running.
        access.pauseApp();
        access.startApp();
        assertFalse(loop.isAlive());
        assertTrue(((Thread) GameDriver.get(d.midlet, "gameThread")).isAlive());
        awaitPaused(d, false);
    }

    /**
     * Polls every 20 ms for up to 500 tries, about 10 s, because the loop thread changes the
     * paused state.
     */
    private static void awaitPaused(GameDriver d, boolean paused) throws Exception {
        for (int i = 0; i < 500 && d.game.isPaused() != paused; i++) {
            Thread.sleep(20);
        }
        assertEquals(paused, d.game.isPaused());
    }
}
