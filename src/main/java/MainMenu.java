/*
 * Title and menu screen built on GameCanvas: it shows a splash image during the first 4000 ms of
 * its timer, then the title, and it handles every menu command. Choosing New game or Continue sets
 * ready and calls midlet.setNewGame; GameMIDlet's run loop picks this up by polling isReady. Info,
 * about and high scores share one Form, and previousScreen records where its Back returns. update
 * advances the timer, which drives the splash phases and the start of the music. paintContent
 * redraws only when needsRedraw is set, and start reloads the title image that stopGame frees.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public class MainMenu extends GameCanvas {
    private TextField nameField;
    /**
     * Zero-based level index used for the game; it stays 0 unless a level is chosen from the level
     * list.
     */
    private int selectedIndex;
    private HighScoreTable highScores;
    /**
     * Set by update during the splash, by start and by showNotify; paintContent clears it, so the
     * screen is repainted only on request.
     */
    private boolean needsRedraw = true;
    private Image titleImage;
    /**
     * Shared by info, about and high scores, and emptied whenever its Back is handled.
     */
    private Form textForm;
    private Form nameForm;
    /**
     * Score held between showNameEntry and the save command.
     */
    private int score;
    /**
     * Formats scores for the table and has its commands refreshed when sound is toggled;
     * GameMIDlet passes the game screen.
     */
    private TextFormatter formatter;
    private String infoText;
    /**
     * Makes Audio.playMusic run once, on the first update after the splash.
     */
    private boolean firstFrame = true;
    /**
     * GameMIDlet polls this through isReady; it becomes true once a game is chosen, and start
     * clears it.
     */
    private boolean ready;
    /**
     * Screen that Back on textForm returns to.
     */
    private Displayable previousScreen;
    /**
     * Mode codes: 0 for idle, 1 when New game is chosen, 2 when Continue is chosen.
     */
    private int mode;
    private List levelList;
    /**
     * Milliseconds summed from update's deltaTime. resetTimer, restartTimer and the end of the
     * splash zero it; stopGame and showNameEntry set it to 100000.
     */
    private int timer = 0;
    private Image splashImage;
    private int frameCount;
    /**
     * Sums deltaTime until it passes 20 ms, which counts one frameCount step.
     */
    private int tickAccumulator;

    public void setInfoText(String info) {
        infoText = info;
    }

    public void setFormatter(TextFormatter formatter) {
        this.formatter = formatter;
    }

    public void setLevelCount(int count) {
        if (settings[0] < count) {
            settings[0] = (byte) count;
            saveSettings();
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    private void showLevelList() {
        // The level list appears only for play with more than one unlocked entry. Otherwise the
        // game starts at index 0, new for New game and continued for Continue.
        if (mode == 1 && settings[0] > 1) {
            // mode is cleared before the list shows, so only a choice in the level list starts the
            // game.
            mode = 0;
            levelList = new List(midlet.getString(6), List.IMPLICIT);
            levelList.addCommand(backCommand);
            levelList.setCommandListener(this);
            // One entry per unlocked level, numbered from 1: with settings[0] at 3 the entries end
            // in 1, 2 and 3, and picking the third gives selectedIndex 2.
            for (int i = 0; i < settings[0]; i++) {
                levelList.append(midlet.getString(9) + " " + (i + 1), null);
            }
            Display.getDisplay(midlet).setCurrent(levelList);
        } else {
            ready = true;
            selectedIndex = 0;
            // true only for New game, so Continue asks GameMIDlet to resume; setNewGame also
            // queues the start.
            midlet.setNewGame(mode == 1);
            mode = 0;
        }
    }

    public void resetTimer() {
        timer = 0;
    }

    /**
     * super handles the menu list first: a choice comes back here with this canvas as displayable,
     * which super ignores, so it is forwarded only once. Branch order matters, because backCommand
     * serves both textForm and levelList and only displayable tells them apart.
     */
    public synchronized void commandAction(Command command, Displayable displayable) {
        super.commandAction(command, displayable);

        if (command == exitCommand) {
            // Only sets a flag; GameMIDlet's loop then stops the screens and ends.
            midlet.requestQuit();
        } else if (displayable == textForm &&
                command == GameCanvas.backCommand) {
            Display display = Display.getDisplay(midlet);

            // Going back straight to the menu canvas, as after saving a score, restarts its timer.
            if (previousScreen == this) {
                timer = 0;
            }

            display.setCurrent(previousScreen);
            previousScreen = null;
            // textForm is shared by info, about and high scores, so it is emptied on back.
            while (textForm.size() > 0) {
                textForm.delete(0);
            }
        } else if (command == playCommand) {
            mode = 1;
            showLevelList();
        } else if (command == continueCommand) {
            mode = 2;
            showLevelList();
        } else if (command == infoCommand) {
            textForm.setTitle(midlet.getString(1));
            textForm.append(infoText);

            Display display = Display.getDisplay(midlet);

            // The current screen is the menu list the command was picked from, and Back returns to
            // it.
            previousScreen = display.getCurrent();
            display.setCurrent(textForm);
        } else if (command == highScoresCommand) {
            showHighScores(Display.getDisplay(midlet).getCurrent());
        } else if (command == aboutCommand) {
            // Show about box
            textForm.setTitle(midlet.getString(11));
            textForm.append("EXAMPLE TEST TRACK v1.0.3\n\n" + "\u00a92003 Example Studio");

            Display display = Display.getDisplay(midlet);

            previousScreen = display.getCurrent();
            display.setCurrent(textForm);
        } else if (command == GameCanvas.soundOffCommand ||
                   command == GameCanvas.soundOnCommand) {
            // Toggle sound setting
            settings[1]++;
            // Increment then modulo flips the value: 1 becomes 2 and then 0, and 0 becomes 1.
            settings[1] %= 2;
            updateCommands();
            // The other canvas keeps its own lastToggle, so it is refreshed here as well.
            formatter.updateCommands();

            // Update audio setting
            Audio.setEnabled(settings[1] == 1);
            // Save changes to settings
            saveSettings();
        } else if (command == GameCanvas.saveScoreCommand) {
            // Add name to high score table
            if (highScores != null) {
                // The entry goes into table 0; a failed save is ignored.
                highScores.addEntry(0, nameField.getString(), score);
                try {
                    // Save high score chart
                    highScores.save();
                } catch (Exception e) {
                }
            }
            // Passing this makes Back return to the menu canvas and restart its timer.
            showHighScores(this);
        } else if (displayable == levelList) {
            if (command == backCommand) {
                // Back leaves the game unstarted and resets the index to 0.
                selectedIndex = 0;
            } else {
                selectedIndex = levelList.getSelectedIndex();
            }

            Display.getDisplay(midlet).setCurrent(this);

            // Clean up level list
            levelList.removeCommand(backCommand);
            // The list is discarded here and rebuilt by the next showLevelList.
            levelList.setCommandListener(null);
            while (levelList.size() > 0) {
                levelList.delete(0);
            }
            levelList = null;

            if (command != backCommand) {
                ready = true;
                midlet.setNewGame(true);
            }
        }
    }

    /**
     * Lists each entry as rank, name and formatted score. On the right of +=, i + 1 is added
     * before "." is joined, so the first line reads like 1. name - score.
     */
    private void showHighScores(Displayable previous) {
        textForm.setTitle(midlet.getString(2));
        String text = "";
        if (highScores != null) {
            for (int i = 0; i < highScores.getCount(); i++) {
                // Add high score and rank to text
                text += i + 1 + ".";
                text += " " + highScores.getName(0, i);
                text += " - " + formatter.format(highScores.getScore(0, i));
                text += "\n";
            }
        }
        // Set form text
        textForm.append(text);
        // Switch to form
        previousScreen = previous;
        Display.getDisplay(midlet).setCurrent(textForm);
    }

    /**
     * super.initialize must run first, since backCommand and saveScoreCommand are created there on
     * first use.
     */
    public void initialize(Object arg) throws Exception {
        super.initialize(arg);

        try {
            // Without this image the splash is skipped, and update goes straight to the title and
            // the music.
            splashImage = Image.createImage("/splash.png");
        } catch (Exception e) {
            splashImage = null;
        }

        textForm = new Form("");
        textForm.addCommand(backCommand);
        textForm.setCommandListener(this);

        // Both the field limit and setMaxSize cap names at 8 characters.
        nameField = new TextField(midlet.getString(8), "", 8, TextField.ANY);
        nameField.setMaxSize(8);

        nameForm = new Form(midlet.getString(7));
        nameForm.addCommand(saveScoreCommand);
        nameForm.setCommandListener(this);
        nameForm.append(nameField);
    }

    public void setHighScores(HighScoreTable scores) {
        this.highScores = scores;
    }

    /**
     * Reloads the title that stopGame freed and clears mode and ready, so GameMIDlet's loop does
     * not start a game again at once.
     */
    public void start() {
        try {
            titleImage = Image.createImage("/title.png");
        } catch (Exception e) {
        }
        mode = 0;
        ready = false;
        needsRedraw = true;
        super.start();
    }

    public void restartTimer() {
        timer = 0;
    }

    public void update(int deltaTime, int time) {
        try {
            tickAccumulator += deltaTime;
            // Once more than 20 ms has gathered, one frame is counted and the rest is dropped.
            if (tickAccumulator > 20) {
                tickAccumulator = 0;
                frameCount++;
            }
            // Reset the audio timer when the menu timer starts
            if (timer == 0) {
                Audio.resetTimer();
            }
            timer += deltaTime;
            if (splashImage != null) {
                needsRedraw = true;
                // Keeps redrawing the splash phases in drawTitle until 4000 ms, then discards the
                // image and zeroes the timer.
                if (timer < 4000) {
                    return;
                } else {
                    splashImage = null;
                    timer = 0;
                }
            }
            // Start playing the menu music
            if (firstFrame) {
                firstFrame = false;
                // Start menu music
                Audio.playMusic();
            }
            // Slow the menu loop down unless a game mode was chosen
            switch (mode) {
                case 1:
                case 2:
                    break;

                default:
                    Thread.sleep(10);
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Both blocks test needsRedraw and the second clears it, so the fill and the title are drawn
     * once per request. Colour displays get bright red, others a darker red.
     */
    public void paintContent(Graphics g) {
        // Clear background
        if (needsRedraw) {
            if (Display.getDisplay(midlet).isColor()) {
                g.setColor(255, 0, 0);
            } else {
                g.setColor(191, 0, 0);
            }
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        // Draw the title image
        if (needsRedraw) {
            needsRedraw = false;
            // Paint the title screen
            drawTitle(g);
        }
    }

    /**
     * Nothing is drawn until the title image is loaded, even during the splash.
     */
    private void drawTitle(Graphics g) {
        if (titleImage == null) {
            return;
        }

        // Center the 176x208 layout on the screen
        int x = (getWidth() - 176) / 2;
        // Centres a 176 by 208 area: on a 240 by 320 screen x is 32 and y is 56, and smaller
        // screens give negative offsets.
        int y = (getHeight() - 208) / 2;

        if (splashImage != null) {
            // Splash phases by timer: under 1000 ms only the background, from 1000 to 2999 the
            // centred splash, and from 3000 a full fill until update drops the splash at 4000.
            if (timer >= 3000) {
                if (Display.getDisplay(midlet).isColor()) {
                    g.setColor(255, 0, 0);
                } else {
                    g.setColor(255, 255, 255);
                }

                g.fillRect(0, 0, getWidth(), getHeight());
            } else if (timer >= 1000) {
                int sx = (176 - splashImage.getWidth()) / 2;
                int sy = (208 - splashImage.getHeight()) / 2;

                g.drawImage(splashImage, x + sx, y + sy, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }

        int tx = x + (176 - titleImage.getWidth()) / 2;
        int ty = y + (208 - titleImage.getHeight()) / 2;

        g.drawImage(titleImage, tx, ty, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Any key that the parent passes on opens the menu list.
     */
    public void onKeyPressed(int key, int action) {
        showMenu();
    }

    public void showNotify() {
        super.showNotify();

        // Another screen may have covered this one, so the title is drawn again.
        needsRedraw = true;
    }

    /**
     * Frees both images; start reloads the title but not the splash, so the splash shows only
     * once.
     */
    public void stopGame() {
        super.stopGame();
        // Clear menu title
        timer = 100000;
        titleImage = null;
        splashImage = null;
    }

    /**
     * Keeps the score for the save command, clears the last name and shows the entry form.
     */
    public void showNameEntry(int level, int score) {
        this.score = score;
        nameField.setString("");
        Display.getDisplay(midlet).setCurrent(nameForm);
        timer = 100000;
    }

    public boolean isReady() {
        return ready;
    }
}
