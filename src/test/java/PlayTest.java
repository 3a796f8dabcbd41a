/*
 * Plays level 1 through the emulator: the briefing and the starting values of a new game,
 * movement, shots and enemies appearing, a pick-up that sets GameCanvas.mode to 2, and the loop
 * halting while the canvas is hidden. Every check waits on state the game loop changes on its own
 * thread, with a time limit rather than a fixed tick count.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Jobs 2 to 4 and 14: a new game, play, the pick-ups, and the host hiding the game. */
public class PlayTest {

    @Before
    public void mainMenu() throws Exception {
        Game.start();
    }

    @Test
    public void newGameBriefingThenLevelOne() throws Exception {
        Game.choose(0);
        Game.await(10000, () -> GameCanvas.titleActive);
        assertEquals(1, GameCanvas.level);
        assertEquals("$", GameCanvas.messages[GameCanvas.messages.length - 1]);
        Game.key(53);
        Game.await(10000, () -> GameCanvas.inGame && Game.view.levelData != null);
        assertEquals(1, GameCanvas.level);
        assertEquals(3, Game.view.lives);
        assertEquals(100, Game.view.energy);
        assertEquals(0, Game.view.score);
    }

    @Test
    public void keysMoveShotsFlyEnemiesCome() throws Exception {
        Game.play();
        Animation viewport = (Animation) Game.get(Game.view, "viewport");
        int x = viewport.posX;
        // Holding key 52, the MIDP code of 4, for 300 ms must raise the viewport's x position.
        Game.hold(52, 300);
        assertTrue(viewport.posX > x);
        Game.await(3000, () -> (Integer) Game.get(Game.view, "shotCount") > 0);
        Game.await(5000, () -> (Integer) Game.get(Game.view, "spriteCount") > 0);
    }

    @Test
    public void twinShotPickUp() throws Exception {
        Game.play();
        assertEquals(0, GameCanvas.mode);
        Game.await(20000, () -> GameCanvas.mode == 2);
    }

    @Test
    public void hiddenByTheHostTheLoopWaits() throws Exception {
        Game.play();
        Game.hide();
        int tick = Game.tick();
        // While hidden, the tick count must not move for half a second.
        Thread.sleep(500);
        assertEquals(tick, Game.tick());
        Game.show();
        Game.await(2000, () -> Game.tick() > tick);
    }
}
