/*
 * Runs two races: the first score beats the default table and is named, saved and shown; the
 * second meets a full table of higher scores and returns to the plain title.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class HighScoreTest {
    @Test
    public void qualifyingScoreIsNamedSavedAndShownAndALowerOneIsNotOffered() throws Exception {
        GameDriver d = GameDriver.start();
        d.newGame();
        race(d);
        Form names = (Form) GameDriver.get(d.menu, "nameForm");
        // raceToEndScreen stopped the MIDlet's loop, so the loop has to run again to bring up the
        // name form.
        d.runLoopUntilShown(names);
        int score = d.game.getScore();
        ((TextField) names.get(0)).setString("ACE");
        d.menu.commandAction(GameCanvas.saveScoreCommand, names);

        Form scores = (Form) GameDriver.get(d.menu, "textForm");
        d.awaitShown(scores);
        assertEquals("High scores", scores.getTitle());
        String table = ((StringItem) scores.get(0)).getText();
        // Only the text before the third rank is compared: the new entry and the first default
        // entry, aaa with 0.
        assertEquals("1. ACE - " + score + "\n2. aaa - 0\n", table.substring(0, table.indexOf("3.")));
        // Opening the same store anew reads back what the save command wrote.
        HighScoreTable saved = new HighScoreTable("HallOfFame", "aaa", 0, 1, 10, true);
        assertEquals("ACE", saved.getName(0, 0));
        assertEquals(score, saved.getScore(0, 0));

        // With every entry above what a race scores, the next race goes back to the plain title.
        HighScoreTable inGame = (HighScoreTable) GameDriver.get(d.midlet, "highScores");
        for (int i = 0; i < 10; i++) {
            inGame.addEntry(0, "top", 10000000);
        }
        d.menu.commandAction(GameCanvas.backCommand, scores);
        d.awaitShown(d.menu);
        d.choose(d.menu, "New game");
        List levels = (List) GameDriver.get(d.menu, "levelList");
        d.awaitShown(levels);
        d.menu.commandAction(List.SELECT_COMMAND, levels);
        d.awaitShown(d.game);
        race(d);
        d.runLoopUntilShown(d.menu);
    }

    private static void race(GameDriver d) throws Exception {
        d.raceToEndScreen();
        d.press(GameDriver.FIRE);
        // Two fire presses past the finish leave the game in state 70.
        assertEquals(70, d.state());
    }
}
