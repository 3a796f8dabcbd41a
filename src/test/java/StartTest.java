import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** Job 1: the MIDlet starts, shows the title, then the main menu. */
public class StartTest {

    @Test
    public void titleThenMainMenu() throws Exception {
        Game.start();
        List menu = (List) Game.current();
        assertEquals(Game.strings()[5], menu.getTitle());
        assertEquals(6, menu.size());
        for (int i = 0; i < 6; i++)
            assertEquals(Game.strings()[6 + i], menu.getString(i));
    }
}
