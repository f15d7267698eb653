/*
 * Checks that the title's Exit command ends the MIDlet: its game loop thread stops, it is marked
 * destroyed and the emulator no longer holds it as current.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitCommandEndsTheMidlet() throws Exception {
        GameDriver d = GameDriver.start();
        Thread loop = (Thread) GameDriver.get(d.midlet, "gameThread");
        d.choose(d.menu, "Exit");
        loop.join(10000);
        assertFalse(loop.isAlive());
        assertTrue(((Boolean) GameDriver.get(d.midlet, "destroyed")).booleanValue());
        assertTrue(MIDletBridge.getCurrentMIDlet() != d.midlet);
    }
}
