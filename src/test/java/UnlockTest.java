/*
 * Drives one race to its end screen, checks that Settings record 1 then has first byte 1, and
 * returns to the title past the name form and score table. Choosing New game must then offer two
 * levels, and picking the second must start a game whose difficulty field is 1.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class UnlockTest {
    @Test
    public void winAtTheHighestDifficultyUnlocksTheNextLevel() throws Exception {
        GameDriver d = GameDriver.start();
        d.newGame();
        d.raceToEndScreen();
        assertEquals(50, d.state());
        // Paint runs before the Settings record is read, so the check holds once the end screen
        // has been drawn.
        d.paint();
        assertEquals(1, RecordStore.openRecordStore("Settings", false).getRecord(1)[0]);
        d.press(GameDriver.FIRE);

        // Back on the title, past the name entry and the table it shows.
        Form names = (Form) GameDriver.get(d.menu, "nameForm");
        d.runLoopUntilShown(names);
        d.menu.commandAction(GameCanvas.saveScoreCommand, names);
        Form scores = (Form) GameDriver.get(d.menu, "textForm");
        d.menu.commandAction(GameCanvas.backCommand, scores);
        d.awaitShown(d.menu);

        d.choose(d.menu, "New game");
        List levels = (List) GameDriver.get(d.menu, "levelList");
        d.awaitShown(levels);
        assertEquals(2, levels.size());
        assertEquals("Level 2", levels.getString(1));
        // Index 1 is the second entry, Level 2.
        levels.setSelectedIndex(1, true);
        d.menu.commandAction(List.SELECT_COMMAND, levels);
        d.awaitShown(d.game);
        assertEquals(10, d.state());
        assertEquals(1, GameDriver.getInt(d.game, "difficulty"));
    }
}
