/*
 * Toggles sound twice, first from the title menu and then from the race command list. After each
 * toggle it checks the labels on both canvases and the stored byte.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SoundTest {
    @Test
    public void soundToggleSwapsTheLabelOnBothCanvasesAndIsSaved() throws Exception {
        GameDriver d = GameDriver.start();
        d.choose(d.menu, "Sound off");

        List title = (List) GameDriver.get(d.menu, "menuList");
        assertEquals("Sound on", title.getString(1));
        // The first toggle leaves byte 1 of AppData record 1 at 0. The second toggle, below, sets
        // it to 1.
        assertEquals(0, RecordStore.openRecordStore("AppData", false).getRecord(1)[1]);
        List race = d.openCommands(d.game);
        assertEquals("Sound on", race.getString(1));

        // Selecting index 1 and sending SELECT_COMMAND to the race canvas acts like a user picking
        // the sound entry there.
        race.setSelectedIndex(1, true);
        d.game.commandAction(List.SELECT_COMMAND, race);
        assertEquals("Sound off", race.getString(1));
        assertEquals(1, RecordStore.openRecordStore("AppData", false).getRecord(1)[1]);
        assertEquals("Sound off", d.openCommands(d.menu).getString(1));
    }
}
