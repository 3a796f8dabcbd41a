/*
 * Tests single rules by giving level 1 a short spawn script of the test's own. playScript starts
 * level 1, holds the loop with hide, swaps in the bytes and the script position, then shows the
 * canvas so the loop reads the new script from its next tick. Between a hide and a show a test may
 * also move sprites or set statics, and the loop then sees all those changes together. Option 1 is
 * set before each test; shotAndBeamCostHitsThenScore clears it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on: collisions, the spawn script, hits, damage and death, removal. */
public class RulesTest {

    @Before
    public void mainMenu() throws Exception {
        Game.start();
        Tunnel.options[1] = true;
    }

    private static Actor[] sprites() throws Exception {
        return (Actor[]) Game.get(Game.view, "sprites");
    }

    private static int[] hitsLeft() throws Exception {
        return (int[]) Game.get(Game.view, "hitsLeft");
    }

    /** Starts level 1 and, before its own script spawns anything, gives it this script instead. */
    private static void playScript(int... bytes) throws Exception {
        Game.play();
        // The loop is held before the first sprite exists; the ten null slots show the level's own
        // script has not spawned anything yet.
        Game.hide();
        for (int i = 0; i < 10; i++)
            assertNull(sprites()[i]);
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            data[i] = (byte) bytes[i];
        Game.view.levelData = data;
        Game.set(Game.view, "levelLength", data.length);
        // Reading starts after the first two bytes, and the first byte, taken as unsigned, becomes
        // the time of the first spawn.
        Game.set(Game.view, "levelPos", 2);
        Game.set(Game.view, "nextSpawnTime", (short) (bytes[0] & 0xff));
        Game.show();
    }

    @Test
    public void boxesCollideWhenFacesTouch() {
        // Each box reaches 2 each way from its centre at 0, so a centre 4 away has faces touching
        // and still collides, while 5 or -5 leaves a gap of 1 and does not.
        Actor a = new Actor(1, 1);
        Actor b = new Actor(1, 1);
        a.halfWidth = a.halfHeight = a.halfDepth = 2;
        b.halfWidth = b.halfHeight = b.halfDepth = 2;
        assertTrue(a.collidesWith(b));
        b.worldX = 4;
        assertTrue(a.collidesWith(b));
        b.worldX = -5;
        assertFalse(a.collidesWith(b));
        b.worldX = 0;
        b.worldY = -4;
        assertTrue(b.collidesWith(a));
        b.worldY = 5;
        assertFalse(b.collidesWith(a));
        b.worldY = 0;
        b.worldZ = 5;
        assertFalse(a.collidesWith(b));
    }

    @Test
    public void scriptRecordsOfEveryLength() throws Exception {
        // Five records of different lengths in one script; the kinds, hit counts and positions
        // asserted below are what the spawn reader must produce from them.
        playScript(0, 0, 1, 10, -20, 3, 0, 0, 3, 20, 30, 2, 4, 0, 0, 4, 5, 1, 0, 2, 3,
            0, 0, 2, -10, 2, 1, 5, 1, 2, 3, 0, 0, 6, 50, -50);
        // Slot 4 filled means all five records have spawned, one per slot in script order.
        Game.await(3000, () -> sprites()[4] != null);
        Game.hide();
        Actor[] s = sprites();
        int[] kinds = {1, 3, 4, 2, 6};
        int[] hits = {3, 4, 2, 5};
        for (int i = 0; i < 5; i++)
            assertEquals(kinds[i], s[i].kind);
        for (int i = 0; i < 4; i++)
            assertEquals(hits[i], hitsLeft()[i]);
        assertEquals(5, s[0].worldY);
        assertEquals(-10, s[0].worldZ);
        assertEquals(8, s[1].worldY);
        assertEquals(12, s[1].worldZ);
        assertEquals(-5, s[2].worldZ);
        assertEquals(-4, s[3].worldY);
        assertEquals(20, s[4].worldY);
        assertEquals(-20, s[4].worldZ);
        Game.show();
    }

    @Test
    public void shotAndBeamCostHitsThenScore() throws Exception {
        Tunnel.options[1] = false;
        Game.tunnel.highScore = 0;
        // One kind 1 with 4 hits where the player starts, after the briefing's shot is gone.
        playScript(4, 0, 1, 120, 100, 4);
        Game.await(5000, () -> sprites()[0] != null);
        // The first shot must cost exactly one hit and add nothing to the score.
        Game.key(53);
        Game.await(3000, () -> hitsLeft()[0] < 4);
        assertEquals(3, hitsLeft()[0]);
        assertEquals(0, Game.view.score);
        // In mode 1 one press takes the target from 3 hits left to 1.
        GameCanvas.mode = 1;
        Game.key(53);
        Game.await(3000, () -> hitsLeft()[0] < 3);
        assertEquals(1, hitsLeft()[0]);
        Game.key(53);
        Game.await(3000, () -> Game.view.score > 0);
        // The kill scores a tileMap entry times four, and the high score follows it up from 0.
        assertEquals(Game.view.tileMap[1193] * 4, Game.view.score);
        assertEquals(Game.view.score, Game.tunnel.highScore);
        Game.await(3000, () -> sprites()[0] == null);
    }

    @Test
    public void beamTargetRemovedInItsTick() throws Exception {
        // The beam hits a kind 1 that, in the same tick, reaches the player's depth off its box.
        playScript(0, 0, 1, 120, 100, 4);
        Game.await(3000, () -> sprites()[0] != null);
        Game.hide();
        Actor player = (Actor) Game.get(Game.view, "player");
        Actor target = sprites()[0];
        // With x one past the player's half width the target sits beside the player's box rather
        // than in it; the fire request and these positions take effect together when the canvas is
        // shown.
        target.worldY = player.worldY;
        target.worldZ = player.worldZ + target.halfDepth + 14;
        target.worldX = player.halfWidth + 1;
        GameCanvas.fireRequested = true;
        int tick = Game.tick();
        Game.show();
        Game.await(3000, () -> Game.tick() > tick + 3);
        assertNull(sprites()[0]);
    }

    @Test
    public void damageDeathRespawnAndGameOver() throws Exception {
        // Two kind 3 rocks: flag 2 costs 20 energy on reaching the player, flag 1 costs 10.
        playScript(0, 0, 3, 0, 0, 2, 9, 0, 0, 3, 0, 0, 1, 9);
        Game.await(3000, () -> sprites()[1] != null);
        Game.hide();
        // The rock with flag 2 costs 20 of the 20 energy: a life is lost, mode drops from 2 to 0,
        // energy refills to 100 and fadeIn is below 20.
        GameCanvas.mode = 2;
        Game.view.energy = 20;
        sprites()[0].worldX = 9;
        Game.show();
        Game.await(3000, () -> Game.view.lives == 2);
        assertEquals(0, GameCanvas.mode);
        assertEquals(100, Game.view.energy);
        assertTrue((Integer) Game.get(Game.view, "fadeIn") < 20);

        Game.hide();
        // With no lives left, the second rock's 10 damage on 10 energy ends the game and lives
        // fall to -1.
        Game.view.lives = 0;
        Game.view.energy = 10;
        sprites()[1].worldX = 9;
        Game.show();
        Game.await(3000, () -> GameCanvas.gameOver);
        assertEquals(-1, Game.view.lives);
    }

    @Test
    public void removedSpritesLeaveTheDrawOrder() throws Exception {
        Game.play();
        // Four samples a second apart, each read with the loop held so the arrays do not change
        // while being checked.
        for (int round = 0; round < 4; round++) {
            Thread.sleep(1000);
            Game.hide();
            Actor[] s = sprites();
            byte[] order = (byte[]) Game.get(Game.view, "spriteOrder");
            int active = (Integer) Game.get(Game.view, "activeCount");
            int live = 0;
            // Counts the occupied slots among the first 50 to compare with activeCount.
            for (int i = 0; i < 50; i++)
                if (s[i] != null)
                    live++;
            assertEquals(live, active);
            // The first activeCount entries of spriteOrder must name live slots ordered by worldX
            // from largest to smallest, so a removed sprite cannot stay in the draw order.
            for (int i = 0; i < active; i++) {
                assertTrue(s[order[i]] != null);
                if (i > 0)
                    assertTrue(s[order[i - 1]].worldX >= s[order[i]].worldX);
            }
            Game.show();
        }
    }
}
