import javax.microedition.lcdui.Graphics;

/**
 * Runs a game through the GameCanvas life cycle: it forwards painting and keys to the game, calls
 * the game's hooks on each real change of the paused state, and formats scores for the high-score
 * table.
 */
public abstract class TextFormatter extends GameCanvas {
    /**
     * The best score of the high-score table, handed in before each game.
     */
    private int bestScore;

    public void initGame(Defaults data) throws Exception {
        initialize(data);
        create(data);
    }

    public void create(Object o) throws Exception {
    }

    public void reset() {
    }

    public void userPause() {
    }

    public void userResume() {
    }

    public void userShow() {
    }

    // Every new game opens at the difficulty menu.
    public void start() {
        reset();
        super.start();
    }

    public void paintContent(Graphics g) {
        paintScreen(g);
    }

    public void onKeyPressed(int key, int action) {
        keyPressed(key, action);
    }

    public void onKeyReleased(int key, int action) {
        keyReleased(key, action);
    }

    public void pauseGame() {
        if (!isPaused()) {
            super.pauseGame();
            userPause();
        }
    }

    public void resumeGame() {
        if (isPaused()) {
            super.resumeGame();
            userResume();
        }
    }

    public void showNotify() {
        super.showNotify();
        userShow();
    }

    public boolean isReady() {
        return isFinished();
    }

    public int getTotalScore() {
        return getScore();
    }

    public void setBestScore(int best) {
        bestScore = best;
    }

    public String format(int score) {
        return "" + score;
    }

    public abstract void paintScreen(Graphics g);

    public abstract void keyPressed(int code, int gameAction);

    public abstract void keyReleased(int code, int gameAction);

    public abstract boolean isFinished();

    public abstract int getScore();
}
