import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RaceTest {
    @Test
    public void raceRunsFromTheDifficultyMenuToTheResultsAndBackToTheTitle() throws Exception {
        GameDriver d = GameDriver.start();
        d.newGame();
        d.stopLoop();
        assertEquals(10, d.state());
        d.paint();
        d.press(GameDriver.FIRE);
        assertEquals(20, d.state());
        d.paint();
        d.press(GameDriver.FIRE);
        assertEquals(1000, d.state());

        // The countdown holds the car for 300 ticks, accelerator or not.
        d.game.keyPressed(GameDriver.UP);
        d.step(300);
        assertEquals(0, d.game.speed);
        d.paint();

        TrackRenderer track = d.track();
        // Without horizon images the backdrop down to the road is a solid sky.
        track.setLayerImages(null);
        assertEquals(0x3ccfe7, GameDriver.pixel(d.paint(), 88, 112));
        track.setLayerImages((Image[]) GameDriver.get(d.game, "horizonImages"));
        boolean opponentSeen = false;
        while (d.state() == 1000) {
            d.drive(50, false);
            if (track.getTotalPosition() < 200000) {
                // Early in the first lap the car is still among the field it started in.
                int early = GameDriver.getInt(d.game, "position");
                assertTrue("early position " + early, early > 1 && early <= 6);
            }
            // Away from the start line, an opponent a little ahead is drawn in its colours.
            for (int i = 0; track.getTotalPosition() > 100000 && !opponentSeen && i < 19; i++) {
                int ahead = track.getObjectDistance(i) - 5000;
                if (ahead > 3000 && ahead < 20000) {
                    opponentSeen = hasOpponentColour(d.paint());
                    assertTrue("opponent drawn", opponentSeen);
                }
            }
        }
        assertTrue(opponentSeen);
        assertEquals(3, track.lap);
        assertEquals(1010, d.state());
        int position = GameDriver.getInt(d.game, "position");
        assertTrue("overtook from 6th: " + position, position < 6);
        int time = GameDriver.getInt(d.game, "finalTime");
        assertTrue("about three minutes: " + time, time > 150000 && time < 210000);

        d.step(201);
        assertEquals(40, d.state());
        int damage = GameDriver.getInt(d.game, "damage");
        assertEquals((int) (10800000000L / time) + (20 - position) * 500 - 200 * damage, d.game.getScore());
        d.game.update(5000, 0);
        d.paint();

        d.press(GameDriver.FIRE);
        assertEquals(position == 1 ? 50 : 60, d.state());
        d.paint();
        d.press(GameDriver.FIRE);
        assertEquals(70, d.state());

        // The first score beats the default table, so the title comes with the name entry.
        d.runLoopUntilShown((Displayable) GameDriver.get(d.menu, "nameForm"));
    }

    private static boolean hasOpponentColour(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < rgb.length; i++) {
            int c = rgb[i] & 0xffffff;
            if (c == 0x005ac8 || c == 0xff8000) {
                return true;
            }
        }
        return false;
    }
}
