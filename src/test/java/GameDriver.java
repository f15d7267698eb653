import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet under MicroEmulator's Headless launcher in this JVM and drives it through its
 * own entry points: the command lists, key presses and fixed 20 ms time steps.
 */
class GameDriver {
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = -5, SOFT = -6;

    GameMIDlet midlet;
    MainMenu menu;
    GameScreen game;
    Display display;

    static GameDriver start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        GameDriver d = new GameDriver();
        d.midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        d.menu = (MainMenu) get(d.midlet, "menu");
        d.game = (GameScreen) get(d.midlet, "gameScreen");
        d.display = Display.getDisplay(d.midlet);
        d.awaitShown(d.menu);
        return d;
    }

    static Object get(Object o, String name) throws Exception {
        for (Class c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    static int getInt(Object o, String name) throws Exception {
        return ((Integer) get(o, name)).intValue();
    }

    int state() throws Exception {
        return getInt(game, "gameState");
    }

    TrackRenderer track() throws Exception {
        return (TrackRenderer) get(game, "track");
    }

    /** Opens the canvas's command list with a soft key and returns it. */
    List openCommands(GameCanvas canvas) throws Exception {
        canvas.keyPressed(SOFT);
        List list = (List) get(canvas, "menuList");
        awaitShown(list);
        return list;
    }

    /** Chooses the entry with this label from the canvas's command list. */
    void choose(GameCanvas canvas, String label) throws Exception {
        List list = openCommands(canvas);
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(label)) {
                list.setSelectedIndex(i, true);
                canvas.commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** Chooses New game on the title and waits for the game screen's difficulty menu. */
    void newGame() throws Exception {
        choose(menu, "New game");
        awaitShown(game);
    }

    /** Presses fire on the game screen until the race is on. */
    void startRace() throws Exception {
        while (state() != 1000) {
            press(FIRE);
        }
    }

    /** Stops the loop, drives a race to the finish and passes its results to the end screen. */
    void raceToEndScreen() throws Exception {
        stopLoop();
        startRace();
        drive(20000, false);
        step(201);
        press(FIRE);
    }

    void press(int key) {
        game.keyPressed(key);
        game.keyReleased(key);
    }

    /** Stops the MIDlet's own loop, so that time passes only through step. */
    void stopLoop() throws Exception {
        midlet.pauseApp();
        ((Thread) get(midlet, "gameThread")).join(10000);
    }

    /** Lets the MIDlet's loop run until the display shows the expected screen. */
    void runLoopUntilShown(Displayable expected) throws Exception {
        midlet.startApp();
        awaitShown(expected);
    }

    void awaitShown(Displayable expected) throws Exception {
        for (int i = 0; i < 500 && display.getCurrent() != expected; i++) {
            Thread.sleep(20);
        }
        if (display.getCurrent() != expected) {
            throw new AssertionError("shown: " + display.getCurrent());
        }
    }

    /** Advances the game by n steps of 20 ms. */
    void step(int n) {
        for (int i = 0; i < n; i++) {
            game.update(20, 0);
        }
    }

    /**
     * Holds accelerate and steers for up to n steps while the race runs: toward the centre line,
     * which passes between the opponents' lanes, or toward the lane of the nearest opponent ahead.
     */
    void drive(int n, boolean ram) throws Exception {
        TrackRenderer t = track();
        int[] lanes = (int[]) get(t, "objectLane");
        int held = 0;
        game.keyPressed(UP);
        for (int i = 0; i < n && state() == 1000; i++) {
            int target = 0;
            int gap = Integer.MAX_VALUE;
            for (int k = 0; ram && k < lanes.length; k++) {
                int ahead = t.getObjectTrack(k) - t.getTotalPosition();
                if (ahead > -1000 && ahead < gap) {
                    gap = ahead;
                    target = lanes[k] << 6;
                }
            }
            int want = t.lateralOffset > target + 3000 ? LEFT : t.lateralOffset < target - 3000 ? RIGHT : 0;
            if (want != held) {
                if (held != 0) {
                    game.keyReleased(held);
                }
                if (want != 0) {
                    game.keyPressed(want);
                }
                held = want;
            }
            step(1);
        }
        game.keyReleased(UP);
        if (held != 0) {
            game.keyReleased(held);
        }
    }

    /** Paints the game screen into an image of its size, as the display would. */
    Image paint() {
        Image image = Image.createImage(game.screenWidth, game.screenHeight);
        game.paintScreen(image.getGraphics());
        return image;
    }

    /** Returns the RGB colour of one pixel of an image. */
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
