/*
 * Checks the six-entry main menu and the five-entry pause menu, reached by key -6 during play.
 * Entries are chosen through Game.choose, which calls the MIDlet's commandAction directly and
 * waits for the screen to change. Screen texts are compared with entries of the MIDlet's strings
 * array rather than with literals. Tunnel.options and the high score belong to the one MIDlet kept
 * for the whole test JVM, so each test sets the values it checks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.PlayerListener;

import org.junit.Before;
import org.junit.Test;

/** Jobs 8 to 11 and 13: the pause menu, the high score, options, About and Help, and sound. */
public class MenuTest {

    private String[] strings;

    @Before
    public void mainMenu() throws Exception {
        Game.start();
        strings = Game.strings();
    }

    /**
     * isMenu(5) waits for a List of five entries under the main menu's title, which is how the
     * pause menu is told from the main one.
     */
    private static void pause() throws Exception {
        Game.key(-6);
        Game.await(5000, () -> Game.isMenu(5));
    }

    @Test
    public void pauseContinueRestartExit() throws Exception {
        Game.play();
        byte[] level = Game.view.levelData;
        // Letting the loop pass 20 ticks first means a resumed game can be told from a restarted
        // one by its tick count.
        Game.await(5000, () -> Game.tick() > 20);
        pause();
        assertEquals(strings[12], ((List) Game.current()).getString(0));
        assertEquals(strings[22], ((List) Game.current()).getString(1));
        int pausedAt = Game.tick();
        Game.choose(0);
        Game.await(5000, () -> Game.tick() > pausedAt);
        // Continue must keep the very same level array, so the level was resumed, not loaded
        // again.
        assertSame(level, Game.view.levelData);

        // Lowering lives and raising the level before Restart lets the asserts below show that
        // restart puts both back to a new game's level 1 and 3 lives.
        Game.view.lives = 1;
        GameCanvas.level = 3;
        pause();
        Game.choose(1);
        Game.await(10000, () -> GameCanvas.titleActive);
        Game.key(53);
        Game.await(10000, () -> GameCanvas.inGame && Game.view.levelData != null);
        assertEquals(1, GameCanvas.level);
        assertEquals(3, Game.view.lives);

        pause();
        // choose waits up to 2 s for the screen to change, so the main menu is expected as soon as
        // it returns.
        Game.choose(4);
        assertTrue(Game.isMenu(6));
        assertNull(Game.view.levelData);
        assertEquals(false, GameCanvas.inGame);
    }

    @Test
    public void highScoreForm() throws Exception {
        Game.tunnel.highScore = 1234;
        Game.choose(1);
        Form form = (Form) Game.current();
        assertEquals(strings[7], form.getTitle());
        assertEquals(strings[16] + "1234\n", ((StringItem) form.get(0)).getText());
        Game.back();
        assertTrue(Game.isMenu(6));
    }

    @Test
    public void optionsKeepFlagsStopMusicAndReturn() throws Exception {
        // Starts track 2 first, so the playingPriority check below shows that leaving options
        // stopped it.
        MusicPlayer sound = (MusicPlayer) Game.get(Game.view, "sound");
        sound.request(2, 0);
        sound.play();
        Tunnel.options[2] = Tunnel.options[3] = true;
        Game.choose(2);
        List options = (List) Game.current();
        assertEquals(strings[18], options.getTitle());
        assertEquals(strings[19], options.getString(0));
        assertEquals(strings[0], options.getString(1));
        // Clearing both flags must change only options 0 and 1; options 2 and 3, set true above,
        // must come back unchanged.
        options.setSelectedFlags(new boolean[] {false, false});
        Game.back();
        assertTrue(Game.isMenu(6));
        assertArrayEquals(new boolean[] {false, false, true, true}, Tunnel.options);
        assertEquals(0, Game.get(MusicPlayer.class, "playingPriority"));

        Game.play();
        pause();
        Game.choose(2);
        options = (List) Game.current();
        assertTrue(!options.isSelected(0) && !options.isSelected(1));
        options.setSelectedFlags(new boolean[] {true, true});
        Game.back();
        // Back from options returns to the menu it was opened from, here the pause menu.
        assertTrue(Game.isMenu(5));
        assertTrue(Tunnel.options[0] && Tunnel.options[1]);
    }

    @Test
    public void aboutAndHelpReturnToTheirMenu() throws Exception {
        Game.choose(3);
        assertEquals(strings[13], Game.current().getTitle());
        assertEquals(strings[14], ((StringItem) ((Form) Game.current()).get(0)).getText());
        Game.back();
        assertTrue(Game.isMenu(6));
        Game.choose(4);
        assertEquals(strings[10], Game.current().getTitle());
        assertEquals(strings[15], ((StringItem) ((Form) Game.current()).get(0)).getText());
        Game.back();
        assertTrue(Game.isMenu(6));

        Game.play();
        pause();
        Game.choose(3);
        assertEquals(strings[13], Game.current().getTitle());
        Game.back();
        assertTrue(Game.isMenu(5));
    }

    @Test
    public void soundByPriority() throws Exception {
        MusicPlayer sound = (MusicPlayer) Game.get(Game.view, "sound");
        Tunnel.options[0] = true;
        sound.request(2, 0);
        sound.play();
        assertEquals(2, MusicPlayer.playingTrack);
        // Track 1 does not replace track 2 while it plays, whereas track 5 below does.
        sound.request(1, 0);
        sound.play();
        assertEquals(2, MusicPlayer.playingTrack);
        sound.request(5, 0);
        sound.play();
        assertEquals(5, MusicPlayer.playingTrack);

        // With option 0 off a request changes nothing, so the last track stays 5.
        Tunnel.options[0] = false;
        sound.request(7, 0);
        sound.play();
        assertEquals(5, MusicPlayer.playingTrack);

        Tunnel.options[0] = true;
        // Reporting end of media on track 5's player frees the channel, so even track 1 then
        // plays.
        sound.playerUpdate(MusicPlayer.players[5], PlayerListener.END_OF_MEDIA, null);
        sound.request(1, 0);
        sound.play();
        assertEquals(1, MusicPlayer.playingTrack);
    }
}
