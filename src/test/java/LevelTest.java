/*
 * Drives level 1 through the game's end states from the main menu that Game.start reaches before
 * each test. Each test starts a game, sets a static of GameCanvas (levelComplete, gameOver or
 * level) by hand, then waits for the screen the game loop shows in answer, so the tests rely on
 * the loop polling those statics.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Jobs 5 to 7: level complete, game over and the ending, each started from the state before it. */
public class LevelTest {

    @Before
    public void mainMenu() throws Exception {
        Game.start();
    }

    /** The colour the tunnel is drawn in, once the frame shown has been decoded anew. */
    private static int tunnelColour() throws Exception {
        Animation viewport = (Animation) Game.get(Game.view, "viewport");
        // The wait ends only once the cached frame for the current index exists and is the one
        // shown, so the pixel is never read from a frame left from the previous level.
        Game.await(3000, () -> viewport.frameCache[viewport.frameIndex] != null
            && viewport.currentFrame == viewport.frameCache[viewport.frameIndex]);
        int[] pixel = new int[1];
        // Reads the one pixel at (113, 113); the mask drops the alpha byte, leaving the 24-bit RGB
        // that the test compares with a colors entry.
        viewport.currentFrame.getRGB(pixel, 0, 1, 113, 113, 1, 1);
        return pixel[0] & 0xffffff;
    }

    @Test
    public void levelCompleteLeadsToNextLevelInItsColours() throws Exception {
        Game.play();
        assertEquals(Game.view.colors[0], tunnelColour());
        GameCanvas.levelComplete = true;
        Game.await(10000, () -> GameCanvas.titleActive);
        assertEquals(2, GameCanvas.level);
        Game.key(53);
        Game.await(10000, () -> GameCanvas.inGame && Game.view.levelData != null);
        assertEquals(2, GameCanvas.level);
        assertEquals(Game.view.colors[8], tunnelColour());
    }

    @Test
    public void gameOverShowsItsPictureThenMainMenu() throws Exception {
        Game.play();
        GameCanvas.gameOver = true;
        Game.await(10000, () -> Game.view.endScreen);
        assertTrue(Game.view.titleImage != null);
        Game.await(10000, () -> Game.isMenu(6));
        assertTrue(Game.tunnel.highScore >= Game.view.score);
    }

    @Test
    public void endingAfterLevelFiveThenMainMenu() throws Exception {
        Game.play();
        // Completing level 5 shows the end screen, then a briefing whose level reads 6 and whose
        // last message is "$", as the level 1 briefing's is.
        GameCanvas.level = 5;
        GameCanvas.levelComplete = true;
        Game.await(10000, () -> Game.view.endScreen);
        Game.await(10000, () -> GameCanvas.titleActive);
        assertEquals(6, GameCanvas.level);
        assertEquals("$", GameCanvas.messages[GameCanvas.messages.length - 1]);
        Game.key(53);
        Game.await(10000, () -> Game.isMenu(6));
    }
}
