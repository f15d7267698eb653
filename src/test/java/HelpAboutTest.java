/*
 * Opens Help and then About from the title's command list, checks each form's title and opening
 * text, and checks that Back returns to the list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class HelpAboutTest {
    @Test
    public void helpAndAboutShowTheirTextAndBackReturnsToTheCommandList() throws Exception {
        GameDriver d = GameDriver.start();
        Form form = (Form) GameDriver.get(d.menu, "textForm");
        List commands = (List) GameDriver.get(d.menu, "menuList");

        d.choose(d.menu, "Help");
        d.awaitShown(form);
        assertEquals("Help", form.getTitle());
        assertTrue(((StringItem) form.get(0)).getText().startsWith("Race three laps against 19 opponents"));
        // Back is delivered straight to the menu's command handler with the form as its source, as
        // the platform would.
        d.menu.commandAction(GameCanvas.backCommand, form);
        d.awaitShown(commands);
        // Leaving the form clears its items.
        assertEquals(0, form.size());

        d.choose(d.menu, "About");
        d.awaitShown(form);
        assertEquals("About", form.getTitle());
        assertTrue(((StringItem) form.get(0)).getText().startsWith("EXAMPLE TEST TRACK v1.0.3"));
        d.menu.commandAction(GameCanvas.backCommand, form);
        d.awaitShown(commands);
    }
}
