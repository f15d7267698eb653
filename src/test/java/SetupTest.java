/*
 * Unlocks difficulty 1 in the saved settings, then picks it, a second surface and a second car
 * page from the setup screens. It checks that the race starts with those choices.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SetupTest {
    @Test
    public void surfaceAndCarChosenAtDifficultyOneReachTheRace() throws Exception {
        GameDriver d = GameDriver.start();
        // Difficulty 1 is unlocked in the saved settings that the first game reads.
        RecordStore.openRecordStore("Settings", true).addRecord(new byte[] {1}, 0, 1);
        d.newGame();
        d.stopLoop();
        // DOWN moves to difficulty 1 before the two FIRE presses, which here lead to state 30
        // rather than straight to the race.
        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE);
        d.press(GameDriver.FIRE);
        assertEquals(30, d.state());
        d.paint();

        d.press(GameDriver.FIRE);
        assertEquals(31, d.state());
        d.press(GameDriver.DOWN);
        d.paint();
        d.press(GameDriver.FIRE);
        // The screen goes back to state 30 only after time passes; 21 steps of 20 ms make 420 ms.
        d.step(21);
        assertEquals(30, d.state());

        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE);
        assertEquals(32, d.state());
        d.press(GameDriver.RIGHT);
        d.paint();
        d.press(GameDriver.FIRE);
        d.step(21);
        assertEquals(30, d.state());

        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE);
        assertEquals(1000, d.state());
        assertEquals(1, GameDriver.getInt(d.game, "difficulty"));
        assertEquals(1, GameDriver.getInt(d.game, "carPage"));
        assertEquals(1, d.track().surfaceType);
        // The second surface costs a fifth of the acceleration: 32 a tick less 0.3 % drag.
        d.game.keyPressed(GameDriver.UP);
        // Steps one tick at a time until speed first leaves 0, so the value checked is the gain of
        // a single tick.
        while (d.game.speed == 0) {
            d.step(1);
        }
        assertEquals(31, d.game.speed);
    }
}
