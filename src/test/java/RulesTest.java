/*
 * Tests single rules against one emulator started once for the class, so all tests share its
 * MIDlet and its in-memory record stores. Private methods are reached by reflection and fields
 * through GameDriver.get.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that the jobs rest on, where a fault would not show in the job tests.
 */
public class RulesTest {
    private static GameDriver d;

    @BeforeClass
    public static void startEmulator() throws Exception {
        d = GameDriver.start();
    }

    @Test
    public void packedImagesAreRebuiltAndABadFileGivesNull() throws Exception {
        // loadPNG is private, so it is called through reflection with the game screen as receiver.
        Method load = GameScreen.class.getDeclaredMethod("loadPNG", new Class[] {String.class});
        load.setAccessible(true);
        Image[] images = (Image[]) load.invoke(d.game, new Object[] {"/statusbar.sum"});
        // The packed file yields 47 images of different sizes, and GameDriver.pixel reads their
        // colours with alpha masked off.
        assertEquals(47, images.length);
        assertEquals(26, images[4].getWidth());
        assertEquals(8, images[4].getHeight());
        assertEquals(0xc80000, GameDriver.pixel(images[1], 0, 0));
        assertEquals(0x3c3c3c, GameDriver.pixel(images[4], 0, 0));
        assertEquals(4, images[46].getWidth());
        // /title.png is expected to load as null rather than throw.
        assertNull(load.invoke(d.game, new Object[] {"/title.png"}));
    }

    @Test
    public void trackLinesAreParsedWithZNegatedAndWidthsScaled() throws Exception {
        TrackRenderer track = new TrackRenderer(176, 208, true, false);
        track.loadTrack("two.track");
        assertEquals(2, track.getSegmentCount());
        int[][] points = (int[][]) GameDriver.get(track, "controlPoints");
        int[][] tangents = (int[][]) GameDriver.get(track, "tangents");
        assertArrayEquals(new int[] {1, 3, -2}, points[0]);
        assertArrayEquals(new int[] {4, 6, -5}, tangents[0]);
        assertArrayEquals(new int[] {-10, -30, 20}, points[1]);
        assertArrayEquals(new int[] {-40, -60, 50}, tangents[1]);
        assertArrayEquals(new int[] {420, 4200}, (int[]) GameDriver.get(track, "leftWidths"));
        assertArrayEquals(new int[] {480, 4800}, (int[]) GameDriver.get(track, "rightWidths"));
        assertEquals(17, track.getSegmentFlags(0));
        assertEquals(1, track.getSegmentFlags(65536));
    }

    @Test
    public void integerSqrtIsTheFloorOnEveryBranch() {
        // A negative input gives -1, and the rest are floors. 199 and 200 both give 14, since 14²
        // is 196 and 15² is 225. 0x40000000 is 2^30, exactly 32768². For Integer.MAX_VALUE, 46340²
        // = 2147395600 fits while 46341² = 2147488281 does not.
        assertEquals(-1, TrackRenderer.integerSqrt(-1));
        assertEquals(0, TrackRenderer.integerSqrt(0));
        assertEquals(14, TrackRenderer.integerSqrt(199));
        assertEquals(14, TrackRenderer.integerSqrt(200));
        assertEquals(15, TrackRenderer.integerSqrt(225));
        assertEquals(32767, TrackRenderer.integerSqrt(0x3fffffff));
        assertEquals(32768, TrackRenderer.integerSqrt(0x40000000));
        assertEquals(46340, TrackRenderer.integerSqrt(Integer.MAX_VALUE));
    }

    @Test
    public void atan2FixedGivesTheTurnInEachQuadrant() {
        // Arguments are y then x, and a full turn is 65536. 8192 is an eighth turn, 16384 a
        // quarter, 32768 a half and 49152 three quarters, counted from the positive x axis toward
        // positive y.
        assertEquals(0, TrackRenderer.atan2Fixed(0, 1000));
        assertEquals(8192, TrackRenderer.atan2Fixed(1000, 1000));
        assertEquals(16384, TrackRenderer.atan2Fixed(1000, 0));
        assertEquals(32768, TrackRenderer.atan2Fixed(0, -1000));
        assertEquals(40960, TrackRenderer.atan2Fixed(-1000, -1000));
        assertEquals(49152, TrackRenderer.atan2Fixed(-1000, 0));
    }

    @Test
    public void commandsAreKeptInPriorityOrderWithoutDuplicates() throws Exception {
        // A bare canvas is given the MIDlet and initialized with null before any commands are
        // added.
        GameCanvas canvas = new GameCanvas();
        canvas.setMidlet(d.midlet);
        canvas.initialize(null);
        canvas.addCommand(new Command("three", Command.SCREEN, 3));
        canvas.addCommand(new Command("one", Command.SCREEN, 1));
        canvas.addCommand(new Command("nine", Command.SCREEN, 9));
        canvas.addCommand(GameCanvas.playCommand);
        Vector commands = (Vector) GameDriver.get(canvas, "commands");
        String labels = "";
        for (int i = 0; i < commands.size(); i++) {
            labels += ((Command) commands.elementAt(i)).getLabel() + ";";
        }
        // Lower priority numbers come first: one at 1 leads, three lands among the built-in
        // commands and nine follows Exit. Adding playCommand again leaves no repeated label.
        assertEquals("one;New game;Sound off;three;High scores;Help;About;Exit;nine;", labels);
    }

    @Test
    public void frameClockAddsUpFramesUnderAMillisecond() throws Exception {
        GameCanvas canvas = new GameCanvas();
        Method record = GameCanvas.class.getDeclaredMethod("recordFrameTime", new Class[] {int.class});
        record.setAccessible(true);
        int elapsed = 0;
        // 100 ms in 300 frames, as the clock reads a fast loop: 1, 0, 0, 1, 0, 0, ...
        for (int i = 0; i < 300; i++) {
            // One frame in three reads 1 ms, so the 300 frames add up to 100 ms. The sum of
            // frameTime must land within 96..100, so the time of frames read as 0 ms is carried
            // forward, not lost.
            record.invoke(canvas, new Object[] {new Integer(i % 3 == 0 ? 1 : 0)});
            elapsed += GameDriver.getInt(canvas, "frameTime");
        }
        assertTrue("elapsed " + elapsed, elapsed >= 96 && elapsed <= 100);
    }

    @Test
    public void highScoresRankAtBothEndsOfTheTable() throws Exception {
        HighScoreTable table = new HighScoreTable("RulesTable", "aaa", 0, 1, 10, true);
        // Against ten default entries of 0, a score must be above 0 to qualify.
        assertFalse(table.qualifies(0, 0));
        assertTrue(table.qualifies(0, 1));
        for (int i = 1; i <= 10; i++) {
            table.addEntry(0, "p" + i, i * 10);
        }
        // After p1..p10 the table holds 100 down to 10. top ties p10 at 100 and goes below it,
        // pushing p1 out, so the last score becomes 20.
        table.addEntry(0, "top", 100);
        assertEquals("p10", table.getName(0, 0));
        assertEquals("top", table.getName(0, 1));
        assertEquals(20, table.getScore(0, 9));
        assertFalse(table.qualifies(0, 20));
        // 21 beats only the last score, 20, and replaces it, leaving 30 at rank 8.
        table.addEntry(0, "last", 21);
        assertEquals("last", table.getName(0, 9));
        assertEquals(30, table.getScore(0, 8));
        try {
            // With createIfNecessary false, a store that does not exist makes openRecordStore
            // throw.
            new HighScoreTable("Missing", "aaa", 0, 1, 10, false);
            throw new AssertionError("opened a missing store");
        } catch (RecordStoreNotFoundException expected) {
        }
    }
}
