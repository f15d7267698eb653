/*
 * Base full-screen canvas that runs a timed update and paint step per tick, and shows its commands
 * through a list menu instead of the platform's soft-key commands. Each tick measures the time
 * since the last one, smooths it over five frames, calls update and then repaints when this canvas
 * is on display. Commands go into a Vector sorted by priority. Soft keys -6 and -7 show them as an
 * implicit List, and the chosen entry is forwarded to the command listener. Settings and commands
 * are static and shared, and the first initialize creates them. setMidlet must come before
 * initialize, which must come before start or showMenu.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements CommandListener {
    /**
     * Starts true, so tick only sleeps until start clears it; pauseGame and hideNotify set it
     * again.
     */
    private boolean paused = true;
    protected GameMIDlet midlet;
    boolean started = false;
    /**
     * Five staggered running sums of recent frame times; recordFrameTime explains how each one is
     * read.
     */
    private int[] frameTimes = new int[5];
    /**
     * Smoothed frame time in milliseconds, passed to update as deltaTime; it is 20 until the first
     * frame is recorded.
     */
    private int frameTime = 20;
    private int frameIndex;
    private int defaultFrameTime;
    /**
     * Upper clamp for one measured frame, so a long stall counts as at most 500 ms.
     */
    private int maxFrameTime = 500;
    /**
     * Sum of all clamped frame times since start, passed to update as its time argument.
     */
    private int totalTime;
    static Command playCommand;
    static Command continueCommand;
    static Command infoCommand;
    static Command exitCommand;
    static Command backCommand;
    static Command aboutCommand;
    static Command soundOffCommand;
    static Command soundOnCommand;
    static Command highScoresCommand;
    static Command saveScoreCommand;
    /**
     * settings[0] is the unlocked level count and settings[1] is sound (1 on, 0 off). They are
     * shared by every canvas.
     */
    static byte[] settings = {1, 1, 1};
    /**
     * Sound value that this canvas's own sound command currently matches; updateCommands compares
     * it with the shared settings[1].
     */
    byte lastToggle;
    /**
     * Shared by every canvas; updateCommands lists Continue only while this is true.
     */
    static boolean continueEnabled = false;
    /**
     * Per-canvas implicit List shown on a soft key; its entries mirror the commands Vector in
     * order.
     */
    private List menuList;
    /**
     * This canvas's commands, sorted by ascending priority number; the menu list is rebuilt from
     * it, so list index i is Vector element i.
     */
    private Vector commands;
    private Command listBackCommand;
    /**
     * Receives the command picked from the menu list; GameMIDlet sets the main menu as listener
     * for both canvases.
     */
    private CommandListener commandListener;
    /**
     * Time of the last measured tick, reset on start and resume so that paused time is not counted
     * as a frame.
     */
    private long lastTime;
    /**
     * Milliseconds spent drawing the three backdrop layers and the sky, summed by TrackRenderer.
     */
    static long layer0Time;
    static long layer1Time;
    static long layer2Time;
    static long skyFillTime;

    /**
     * Only raises the unlocked count and saves it when it grows; a lower or equal count changes
     * nothing.
     */
    public void setLevelCount(int count) {
        if (settings[0] < count) {
            settings[0] = (byte) count;
            saveSettings();
        }
    }

    public GameCanvas() {
        defaultFrameTime = 20;
    }

    public void setMidlet(GameMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Builds this canvas's own menu list and back command. The first call for any canvas also
     * loads the shared settings and creates the shared commands. setMidlet must come first, since
     * labels come from midlet.getString.
     */
    public void initialize(Object arg) throws Exception {
        listBackCommand = new Command(midlet.getString(5), Command.BACK, 2);
        menuList = new List("Test Track", List.IMPLICIT);
        menuList.addCommand(listBackCommand);
        menuList.setCommandListener(this);

        commands = new Vector();

        // First initialization: load settings and create the shared commands
        if (playCommand == null) {
            // Load settings from the record store, creating the record if missing
            try {
                // true creates the store if it is missing; RMS numbers the first added record 1,
                // which saveSettings later overwrites.
                RecordStore store = RecordStore.openRecordStore("AppData", true);
                if (store.getNumRecords() == 0) {
                    store.addRecord(settings, 0, settings.length);
                } else {
                    // Replaces the static array with the stored copy, so every canvas sees the
                    // loaded values.
                    settings = store.getRecord(1);
                }
                // Close record store
                store.closeRecordStore();
            } catch (Exception e) {
                // On failure the built-in defaults in settings stay in use.
                e.printStackTrace();
            }
            // Enable or disable the sound
            Audio.setEnabled(settings[1] == 1);
            lastToggle = settings[1];

            // Initialize commands
            saveScoreCommand = new Command(midlet.getString(4), Command.OK, 1);
            backCommand = new Command(midlet.getString(5), Command.BACK, 2);
            continueCommand = new Command(midlet.getString(0), Command.SCREEN, 1);
            playCommand = new Command(midlet.getString(10), Command.SCREEN, 2);
            highScoresCommand = new Command(midlet.getString(2), Command.SCREEN, 5);
            infoCommand = new Command(midlet.getString(1), Command.SCREEN, 6);
            soundOffCommand = new Command(midlet.getString(14) + midlet.getString(12), Command.SCREEN, 3);
            soundOnCommand = new Command(midlet.getString(14) + midlet.getString(13), Command.SCREEN, 3);
            aboutCommand = new Command(midlet.getString(11), Command.SCREEN, 7);
            exitCommand = new Command(midlet.getString(3), Command.EXIT, 8);
        }
        // addCommand files each command by priority whatever the call order: play(2), info(6),
        // highScores(5) give play, highScores, info, and the sound command (3) then goes between
        // play and highScores.
        addCommand(playCommand);
        addCommand(infoCommand);
        addCommand(highScoresCommand);

        // Only the command offering the opposite of the current sound state is added.
        if (settings[1] == 1) {
            addCommand(soundOffCommand);
        } else {
            addCommand(soundOnCommand);
        }
        lastToggle = settings[1];

        if (aboutCommand != null) {
            addCommand(aboutCommand);
        }

        addCommand(exitCommand);

    }

    public void paintContent(Graphics g) {
    }

    public void onKeyPressed(int key, int action) {
    }

    public void onKeyReleased(int key, int action) {
    }

    public void onKeyRepeated(int key, int action) {
    }

    /**
     * Refreshes the command list, then unpauses and restarts frame timing so the first tick
     * measures from now.
     */
    public void start() {
        updateCommands();
        started = true;
        paused = false;
        // Call this to reset the frame time calculator.
        resetFrameTimes();
        lastTime = System.currentTimeMillis();
    }

    /**
     * The nested loops add defaultFrameTime to slot j once for every i from j up to 4. With 20,
     * the slots gain 100, 80, 60, 40 and 20, so slot j, read on recorded frame j+1, already holds
     * 5 - j frames of defaults.
     */
    private void resetFrameTimes() {
        totalTime = 0;
        frameIndex = 0;
        for (int i = frameTimes.length - 1; i >= 0; i--) {
            for (int j = i; j >= 0; j--) {
                frameTimes[j] += defaultFrameTime;
            }
        }
        frameTime = defaultFrameTime;
    }

    private void recordFrameTime(int time) {
        // Clamping keeps one long frame, for example a 2000 ms stall, from counting as more than
        // 500.
        if (time > maxFrameTime) {
            time = maxFrameTime;
        }
        // Update the total elapsed time
        totalTime += time;
        // Add the current time to the array
        for (int i = 0; i < frameTimes.length; i++) {
            frameTimes[i] += time;
        }
        // Get the averaged frame time.
        int avgFrameTime = frameTimes[frameIndex] / frameTimes.length;
        // Restart the accumulated total, keeping the remainder of the division so that frames
        // shorter than a millisecond still add up
        frameTimes[frameIndex] %= frameTimes.length;
        // Increment the index and wrap around
        frameIndex = ++frameIndex % frameTimes.length;
        // tick passes this value to update right after this method returns.
        frameTime = avgFrameTime;
    }

    /**
     * Only sets the flag; tick then sleeps 100 ms per call and skips update and repaint until
     * resumeGame.
     */
    public void pauseGame() {
        if (!paused) {
            paused = true;
        }
    }

    /**
     * Refreshes the commands, then restarts the frame clock so the length of the pause is not
     * measured as one frame.
     */
    public void resumeGame() {
        if (paused) {
            paused = false;
            updateCommands();
            // Reset frame time values
            lastTime = System.currentTimeMillis();
        }
    }

    /**
     * Clears both flags; with started false, paint shows a plain fill and hide or show
     * notifications no longer pause or resume.
     */
    public void stopGame() {
        started = false;
        paused = false;
    }

    public void onDestroy() {
    }

    /**
     * Writes the shared settings over record 1 without creating the store, so it relies on
     * initialize having made it; failures are printed and ignored.
     */
    public void saveSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("AppData", false);
            store.setRecord(1, settings, 0, settings.length);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Subclass hook: deltaTime is the smoothed frame time and time is the clamped total since
     * start, both in milliseconds.
     */
    public void update(int deltaTime, int time) {
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Subclasses override this; GameMIDlet's loop polls it to decide when to switch screens.
     */
    public boolean isReady() {
        return true;
    }

    /**
     * Before start only a solid fill is drawn: black on colour displays, white otherwise.
     */
    public void paint(Graphics g) {
        if (started) {
            paintContent(g);
        } else {
            if (Display.getDisplay(midlet).isColor()) {
                g.setColor(0x000000);
            } else {
                g.setColor(0xffffff);
            }
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    // Key codes -6 and -7 open the menu; -5 is mapped to fire on key 5
    protected void keyPressed(int keyCode) {
        // Soft keys never reach the subclass handlers; they only open the menu list.
        if (keyCode == -6 || keyCode == -7) {
            showMenu();
        } else if (keyCode == -5) {
            // Key -5 is reported as the 5 key with the FIRE action, whatever getGameAction would
            // return for it.
            onKeyPressed(KEY_NUM5, FIRE);
        } else {
            onKeyPressed(keyCode, getGameAction(keyCode));
        }
    }

    protected void keyReleased(int keyCode) {
        // Same mapping as keyPressed, except that soft-key releases are dropped instead of opening
        // the menu.
        if (keyCode != -6 && keyCode != -7) {
            if (keyCode == -5) {
                onKeyReleased(KEY_NUM5, FIRE);
            } else {
                onKeyReleased(keyCode, getGameAction(keyCode));
            }
        }
    }

    protected void keyRepeated(int keyCode) {
        if (keyCode != -6 && keyCode != -7) {
            if (keyCode == -5) {
                onKeyRepeated(KEY_NUM5, FIRE);
            } else {
                onKeyRepeated(keyCode, getGameAction(keyCode));
            }
        }
    }

    public void hideNotify() {
        // Pausing on hide and resuming on show apply only after start.
        if (started && !isPaused()) {
            pauseGame();
        }
    }

    public void showNotify() {
        if (started && isPaused()) {
            resumeGame();
        }
    }

    /**
     * GameMIDlet's run loop calls this repeatedly, one frame per call. Exceptions are printed so
     * that one failed frame does not end the loop.
     */
    public void tick() {
        try {
            if (!isPaused()) {
                long currentTime = System.currentTimeMillis();
                // Calculate elapsed frame time
                recordFrameTime((int) (currentTime - lastTime));
                lastTime = currentTime;
                update(frameTime, totalTime);
                // Painting is skipped while another screen, such as the menu list, is current; the
                // sleep keeps the loop from spinning.
                if (Display.getDisplay(midlet).getCurrent() == this) {
                    repaint();
                    // Update the screen immediately
                    serviceRepaints();
                } else {
                    Thread.sleep(100);
                }
            } else {
                Thread.sleep(100);
            }
            // Give up some CPU time for other threads
            Thread.yield();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Brings this canvas's list in line with the shared state. lastToggle 1 means the sound-off
     * entry is shown, so a change to 0 swaps in sound-on at the same position, and the other way
     * round.
     */
    void updateCommands() {
        // Update sound setting if necessary
        if (lastToggle != settings[1]) {
            if (lastToggle == 1) {
                replaceCommand(soundOffCommand, soundOnCommand);
            } else {
                replaceCommand(soundOnCommand, soundOffCommand);
            }
            lastToggle = settings[1];
        }

        // Show the Continue command only while it is enabled
        removeCommand(continueCommand);
        // Continue is always removed first, so it drops out when disabled and re-enters at its
        // priority position when enabled.
        if (continueEnabled) {
            addCommand(continueCommand);
        }
    }

    public static void setContinueEnabled(boolean enable) {
        continueEnabled = enable;
    }

    /**
     * Overrides the platform method without calling it, so commands live only in this Vector.
     * Duplicates are ignored. A new command goes before the first one with a larger priority
     * number, so equal priorities keep insertion order.
     */
    public void addCommand(Command command) {
        if (!commands.contains(command)) {
            int index = -1;

            // Keep the commands sorted by priority
            for (int i = 0; i < commands.size(); i++) {
                if (((Command) commands.elementAt(i)).getPriority() > command.getPriority()) {
                    index = i;
                    break;
                }
            }

            if (index == -1) {
                commands.addElement(command);
            } else {
                commands.insertElementAt(command, index);
            }
        }
    }

    /**
     * Swaps by identity at the same position, keeping the order; an absent old command does
     * nothing. If the menu list is filled, the matching entry's label changes too, which relies on
     * list and Vector sharing indexes.
     */
    public void replaceCommand(Command oldCommand, Command newCommand) {
        int index = -1;

        for (int i = 0; i < commands.size(); i++) {
            if (commands.elementAt(i) == oldCommand) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            commands.setElementAt(newCommand, index);
            if (menuList.size() > 0) {
                menuList.set(index, newCommand.getLabel(), null);
            }
        }
    }

    /**
     * Vector.removeElement ignores a command that is not present.
     */
    public void removeCommand(Command command) {
        commands.removeElement(command);
    }

    /**
     * Overrides the platform setter: this listener gets only the menu-list choices that
     * commandAction forwards.
     */
    public void setCommandListener(CommandListener listener) {
        this.commandListener = listener;
    }

    /**
     * Does nothing if the list is already shown. Otherwise it refreshes the commands and rebuilds
     * the list from the Vector in order, which keeps list index and Vector index equal for
     * commandAction.
     */
    public void showMenu() {
        Display display = Display.getDisplay(midlet);

        if (display.getCurrent() == menuList) {
            return;
        }

        // Update commands
        updateCommands();

        // Remove all entries in the current menu
        if (menuList.size() > 0) {
            while (menuList.size() > 0) {
                menuList.delete(0);
            }
        }

        // Reinsert the commands into the menu
        for (int i = 0; i < commands.size(); i++) {
            menuList.append(((Command) commands.elementAt(i)).getLabel(), null);
        }
        // Show the menu list
        display.setCurrent(menuList);
    }

    /**
     * Hook run when the menu is closed with Back; MainMenu uses it to zero its timer.
     */
    public void resetTimer() {
    }

    /**
     * && binds tighter than ||, so Back is handled whichever screen sends it. Back returns to the
     * canvas and empties the list, so replaceCommand has no stale entries to relabel. A selection
     * passes the Command at the same Vector index to the listener, with this canvas as the
     * displayable.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (displayable == menuList && command == List.SELECT_COMMAND ||
                command == listBackCommand) {
            if (command == listBackCommand) {
                // Reset timer
                resetTimer();
                // Switch to the game canvas
                Display.getDisplay(midlet).setCurrent(this);
                // Clear the menu list
                while (menuList.size() > 0) {
                    menuList.delete(0);
                }
                return;
            }
            commandListener.commandAction((Command) commands.elementAt(menuList.getSelectedIndex()), this);
        }
    }
}
