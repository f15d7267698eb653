/*
 * Drives a race with the loop stopped until damage reaches 100, then checks the state sequence:
 * 1020, then 80 after one step, then 10 after FIRE.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WreckTest {
    @Test
    public void damageReachingOneHundredWrecksTheCar() throws Exception {
        GameDriver d = GameDriver.start();
        d.newGame();
        d.stopLoop();
        d.startRace();
        d.drive(20000, true);

        assertEquals(1020, d.state());
        assertEquals(100, GameDriver.getInt(d.game, "damage"));
        d.step(100);
        assertEquals(80, d.state());
        d.paint();
        d.press(GameDriver.FIRE);
        assertEquals(10, d.state());
    }
}
