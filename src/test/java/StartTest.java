/*
 * Starts the game and checks the title canvas's six command labels and their order.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {
    @Test
    public void titleIsShownWithItsCommandsInPriorityOrder() throws Exception {
        GameDriver d = GameDriver.start();

        List list = d.openCommands(d.menu);
        Vector labels = new Vector();
        for (int i = 0; i < list.size(); i++) {
            labels.addElement(list.getString(i));
        }
        // Vector.toString wraps the labels in brackets with comma-space separators, so this one
        // assertion covers count, text and order.
        assertEquals("[New game, Sound off, High scores, Help, About, Exit]", labels.toString());
    }
}
