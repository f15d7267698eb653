import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Owns the menu and game canvases and runs one loop thread that ticks whichever screen is current.
 * Screen switches are requested through pendingAction and carried out on that thread.
 */
public class GameMIDlet extends MIDlet implements Runnable {
    private Display display;
    private GameScreen gameScreen;
    private MainMenu menu;
    private boolean firstRun = true;
    /**
     * Screen codes: -1 before the first start, 0 for the menu, 1 for the game.
     */
    private int currentScreen = -1;
    private boolean quitRequested = false;
    private boolean finished = false;
    private boolean newGame;
    private Thread gameThread;
    private HighScoreTable highScores;
    private static String[] strings;
    /**
     * Action codes: -1 for none, 0 to show the menu, 1 to show the game. runPendingAction always
     * resets it to -1.
     */
    private int pendingAction = -1;
    private boolean stopping = false;
    private boolean paused = false;

    public String getString(int id) {
        return strings[id];
    }

    public static String getTextAt(int index) {
        // Entries from index 18 onward form a separate text list, so index 0 reads strings[18].
        return strings[18 + index];
    }

    public static int getTextCount() {
        return strings.length - 18;
    }

    public GameMIDlet() {
        String locale = null;
        try {
            // Try to obtain current language
            try {
                // Retrieve current locale
                locale = System.getProperty("microedition.locale");
                // Strip country code
                if (locale.length() > 2) {
                    // A locale such as "en-US" becomes "en". If the property is null, length()
                    // throws and the empty catch below leaves locale null, which selects English.
                    locale = locale.substring(0, 2);
                }
            } catch (Exception e) {
            }

            // Determine resource file name
            String resources;
            if (locale != null) {
                // The resource name is lowercased, so "EN" and "en" both load "/en".
                resources = "/" + locale.toLowerCase();
            } else {
                resources = "/en";
            }

            InputStream is;

            // Load language file. Try current language first, then English.
            is = getClass().getResourceAsStream(resources);
            if (is == null) {
                is = getClass().getResourceAsStream("/en");
            }
            DataInputStream dis = new DataInputStream(is);
            // The language file is one byte holding the entry count, then that many readUTF
            // strings. The count is a signed byte, so it allows at most 127 entries. If neither
            // resource exists, reading throws and the outer catch destroys the MIDlet.
            strings = new String[dis.readByte()];
            // Read all values into memory
            for (int i = 0; i < strings.length; i++) {
                strings[i] = dis.readUTF();
            }
            // Close language input stream
            is.close();

            // Load help text. Try current language first, then English.
            String info = null;
            is = getClass().getResourceAsStream(resources + ".hlp");
            if (is == null) {
                is = getClass().getResourceAsStream("/en.hlp");
            }
            dis = new DataInputStream(is);
            // The help file holds one readUTF string, so its encoded size is limited to 65535
            // bytes.
            info = dis.readUTF();
            // Close help info input stream
            is.close();

            HighScoreTable scoreTable = null;

            // Load high score table on supported devices
            try {
                // Any Throwable leaves the table null. Every later use checks for null first.
                scoreTable = new HighScoreTable("HallOfFame", "aaa", 0, 1, 10, true);
            } catch (Throwable t) {
                scoreTable = null;
            }
            highScores = scoreTable;

            display = Display.getDisplay(this);

            // Create main menu and pass it the high score table
            menu = new MainMenu();
            // Set references
            menu.setMidlet(this);
            menu.setInfoText(info);
            menu.setHighScores(scoreTable);
            // This must follow setMidlet, because GameCanvas.initialize reads labels through the
            // MIDlet. The first canvas initialized also loads the saved settings and creates the
            // shared commands.
            menu.initialize(null);
            menu.setCommandListener(menu);
            // Load level data
            Defaults data = new Defaults();
            // Create game canvas
            gameScreen = new GameScreen();
            gameScreen.setMidlet(this);
            // Perform initialization
            gameScreen.initGame(data);

            // Set the game screen to listen for commands
            gameScreen.setCommandListener(menu);

            // Pass MIDlet instance to the Audio class
            Audio.setMidlet(this);

            // Hand the menu the game screen as its score formatter
            menu.setFormatter(gameScreen);

            GameCanvas.setContinueEnabled(gameScreen.isRaceActive());

            // Set number of levels available
            menu.setLevelCount(gameScreen.getLevelCount());

        } catch (Exception e) {
            e.printStackTrace();
            // A failure during construction ends the application before startApp runs.
            notifyDestroyed();
        }
    }

    public void startApp() {
        try {
            // A quick restart can come before the previous loop thread has seen the pause. It is
            // waited for, so that it leaves its loop and pauses the current screen first.
            if (paused && gameThread != null) {
                gameThread.join();
            }
            stopping = false;
            paused = false;
            finished = false;

            // firstRun is cleared only by showGame, so a pause before any game starts rebuilds the
            // menu on the next start. Later starts resume whichever screen was current.
            if (firstRun) {
                menu.start();
                ResourceLoader.load();
                display.setCurrent(menu);
                pendingAction = -1;
                currentScreen = 0;
            } else {
                if (currentScreen == 0) {
                    menu.resumeGame();
                } else {
                    gameScreen.resumeGame();
                }
            }
            // A new loop thread is started on every start. The previous thread has left its loop,
            // since pauseApp set paused and the wait above saw it end.
            gameThread = new Thread(this);
            gameThread.start();
        } catch (Exception e) {
            e.printStackTrace();
            notifyDestroyed();
        }
    }

    public void pauseApp() {
        // Only sets a flag. The loop thread exits and pauses the current screen itself.
        paused = true;
    }

    public void destroyApp(boolean unconditional) {
        quitRequested = true;

        // Terminate game thread
        try {
            if (gameThread != null) {
                // stopping keeps run from calling notifyDestroyed while the platform is already
                // destroying the MIDlet. join waits until the loop sees quitRequested and cleans
                // up.
                stopping = true;
                gameThread.join();
            }
        } catch (Exception e) {
        }
    }

    public void setNewGame(boolean newGame) {
        this.newGame = newGame;
        // The action runs on the loop thread at its next iteration. true starts a new game, and
        // false continues the current one where possible.
        pendingAction = 1;
    }

    private void showMenu() {
        if (currentScreen == 0) {
            return;
        }
        currentScreen = 0;
        menu.setLevelCount(gameScreen.getLevelCount());
        boolean enterScore = false;

        // A finished game is stopped and may be offered for the high score table. An interrupted
        // game is only paused, and Continue stays available while its race is active.
        if (gameScreen.isReady() && !gameScreen.isRaceActive()) {
            gameScreen.stopGame();
            GameCanvas.setContinueEnabled(false);
            // See if the player's result qualifies for the high scores
            if (highScores != null && highScores.qualifies(0, gameScreen.getTotalScore())) {
                enterScore = true;
            }
        } else {
            if (!gameScreen.isPaused()) {
                gameScreen.pauseGame();
                GameCanvas.setContinueEnabled(gameScreen.isRaceActive());
            } else {
                GameCanvas.setContinueEnabled(gameScreen.isRaceActive());
            }
        }
        // Switch to menu screen
        menu.start();
        menu.restartTimer();

        // The name entry form replaces the menu here. Its save command then shows the high scores.
        if (enterScore) {
            menu.showNameEntry(0, gameScreen.getTotalScore());
        } else {
            display.setCurrent(menu);
        }
    }

    private void runPendingAction() {
        switch (pendingAction) {
            case 0:
                // Show main menu
                showMenu();
                break;

            case 1:
                // Start the game
                showGame();
                break;
        }
        pendingAction = -1;
    }

    // Called to quit the game
    public void requestQuit() {
        quitRequested = true;
    }

    private void showGame() {
        // This is enabled before gameScreen.start, so the refreshed game commands include the
        // Continue entry.
        GameCanvas.setContinueEnabled(true);
        menu.stopGame();
        currentScreen = 1;
        if (newGame) {
            // Start a new game, stopping the previous one first if it is still running
            if (!gameScreen.isReady() && !firstRun) {
                gameScreen.stopGame();
            }
            gameScreen.repaint();
            gameScreen.setLevel(menu.getSelectedIndex());

            if (highScores != null) {
                gameScreen.setBestScore(highScores.getScore(0, 0));
            } else {
                gameScreen.setBestScore(0);
            }

            gameScreen.start();
            // Switch to game canvas screen - we're ready to play!
            display.setCurrent(gameScreen);
        } else {
            // Continuing restarts at the selected level if the previous game has ended. Otherwise
            // the paused game resumes.
            if (gameScreen.isReady()) {
                gameScreen.setLevel(menu.getSelectedIndex());
                // Only reset the game on a new game or if the previous game ended
                gameScreen.start();
            } else {
                gameScreen.resumeGame();
            }
            display.setCurrent(gameScreen);
        }
        firstRun = false;
    }

    public void run() {
        boolean activePlay = gameScreen.isRaceActive();
        // The loop ends on quit or on pause. A pause exits without cleanup so that startApp can
        // resume.
        while (!finished && !paused) {
            // Update the current screen
            boolean actionPending = false;

            if (currentScreen == 0) {
                // Update main menu
                menu.tick();
                // Determine when we're ready to start the game
                actionPending = menu.isReady();
                // Update pending action
                if (actionPending && pendingAction == -1) {
                    // Start the game
                    pendingAction = 1;
                }
            } else if (currentScreen == 1) {
                // Update game screen
                gameScreen.tick();
                // Finished playing?
                actionPending = gameScreen.isReady();
                // Update pending action
                if (actionPending && pendingAction == -1) {
                    // Show main menu
                    pendingAction = 0;
                }
            }
            // Perform pending actions
            if (actionPending || pendingAction != -1) {
                // Perform the currently-pending action
                runPendingAction();
            } else {
                // Update active play indicator for the Continue command
                if (activePlay != gameScreen.isRaceActive()) {
                    activePlay = gameScreen.isRaceActive();
                    // This only changes when no action is pending, so the menu commands follow the
                    // race state between screen switches.
                    GameCanvas.setContinueEnabled(activePlay);
                }
            }
            // Quit if requested
            if (quitRequested) {
                // Stop updating the current screen
                if (currentScreen == 0) {
                    // The current screen is stopped before the flag ends the loop.
                    menu.stopGame();
                } else {
                    gameScreen.stopGame();
                }
                finished = true;
            }
        }
        // Clean up
        if (finished) {
            // Perform cleanup
            gameScreen.onDestroy();
            menu.onDestroy();
            // Generate MIDlet destroyed notification
            if (!stopping) {
                // notifyDestroyed is called only for a quit requested by the application, not for
                // one coming from destroyApp.
                notifyDestroyed();
            }
        }
        // Auto pause when notified
        if (paused) {
            // The pause happens on this thread after the loop has exited, so it never overlaps
            // with a tick.
            if (currentScreen == 0) {
                menu.pauseGame();
            } else {
                gameScreen.pauseGame();
            }
        }
    }
}
