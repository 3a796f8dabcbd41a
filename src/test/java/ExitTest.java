import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 12: Exit saves the options and the high score in TH3650, and a start loads them. */
public class ExitTest {

    @Test
    public void exitSavesWhatTheNextStartLoads() throws Exception {
        Game.start();
        Game.tunnel.highScore = 40000;
        Tunnel.options[0] = false;
        // Exit ends the MIDlet, so no screen follows for Game.choose to wait for.
        List menu = (List) Game.current();
        menu.setSelectedIndex(5, true);
        Game.tunnel.commandAction(List.SELECT_COMMAND, menu);
        RecordStore store = RecordStore.openRecordStore("TH3650", false);
        assertEquals(1, store.getNumRecords());
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertArrayEquals(new byte[] {0, 1, 1, 1, (byte) 0x40, (byte) 0x9c}, record);

        Game.tunnel.highScore = 0;
        Tunnel.options[0] = true;
        Method load = Tunnel.class.getDeclaredMethod("persistState", boolean.class);
        load.setAccessible(true);
        load.invoke(Game.tunnel, true);
        assertEquals(40000, Game.tunnel.highScore);
        assertEquals(false, Tunnel.options[0]);
    }
}
