/*
 * Represents one game object that is drawn either as a still sprite-sheet cell or as an animated
 * sequence, and that can be tested for box overlap with another. Drawing reads frame widths and
 * source offsets from the tables of the shared canvas in the static game field, so that field must
 * be set before any draw. A zero animFrame draws the still image plus an optional health bar. Any
 * other value picks a rock or explosion sequence, and the explosion also draws sparks whose random
 * layout is fixed on first use and whose phases advance on every draw call.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Actor {

    public Actor(int width, int height) {
        indicatorHeight = 12;
        sparkCount = 0;
        sparkPhase = null;
        this.width = width;
        this.height = height;
    }

    public void draw(Graphics g, int cx, int cy) {
        // Skips drawing when the centre is outside x 0..160 or y -32..176, so a sprite can still
        // show while partly above the top edge.
        if (screenX > 160 || screenX < 0 || screenY < -32 || screenY > 176)
            return;
        if (animFrame == 0) {
            // screenX and screenY are the sprite centre. The clip is a width by height box around
            // it, and shifting the sheet left by offsetX picks which column of the sheet shows
            // through.
            int left = screenX - (width >> 1);
            int top = screenY - (height >> 1);
            // When raised, the sheet is drawn 17 pixels higher, so the strip that starts 17 rows
            // down in the image fills the clip.
            if (raised) {
                g.setClip(left, top, width, height);
                g.drawImage(image, left - offsetX, top - 17, 0);
            } else {
                g.setClip(left, top, width, height);
                g.drawImage(image, left - offsetX, top, 0);
            }
            if (health > 0) {
                // depthBand is 0 below worldX 32, 1 from 32 to 63, and 2 from 64 up.
                int depthBand = 0;
                if (worldX >= 32) {
                    depthBand += 1;
                    if (worldX >= 64)
                        depthBand += 1;
                }
                // For example, health 1 at worldX 40 gives row 2 - 1 + 1 = 2, so the bar width
                // comes from tileMap[1235] and its source offset from tileMap[1239].
                int row = 2 - health + depthBand;
                byte barWidth = game.tileMap[1233 + row];
                int barX = cx + indicatorX - (barWidth >> 1);
                int barY = cy + indicatorY - (indicatorHeight >> 1);
                g.setClip(barX, barY, barWidth, indicatorHeight);
                g.drawImage(game.bonusImage, barX - game.tileMap[1237 + row], barY, 0);
            }
        } else {
            // animFrame % 10 of 0..9 maps to rock frames 7, 6, ... 0, then 1, 2. For example, 9
            // gives |9 - 7| = 2, so the rock frames count down and then back up.
            int frame = animFrame % 10;
            if (kind == 3) {
                frame -= 7;
                if (frame < 0)
                    frame = -frame;
                byte frameWidth = game.tileMap[1214 + frame];
                short xOffs = game.tileProps[31 + frame];
                spriteHeight = 45;
                int drawX = screenX - (frameWidth >> 1);
                int drawY = screenY - (spriteHeight >> 1);
                g.setClip(drawX, drawY, frameWidth, spriteHeight);
                g.drawImage(game.rockImage, drawX - xOffs, drawY, 0);
            } else {
                // Counts explosion frames down, so animFrame % 10 of 2 draws frame 4.
                frame = 6 - frame;
                byte frameWidth = game.tileMap[1221 + frame];
                int xOffs = game.tileMap[1227 + frame];
                spriteHeight = 32;
                int drawX = screenX - (frameWidth >> 1);
                int drawY = screenY - (spriteHeight >> 1);
                g.setClip(drawX, drawY, frameWidth, spriteHeight);
                g.drawImage(game.explosionImage, drawX - xOffs, drawY, 0);
                // Sparks
                if (sparkPhase == null) {
                    // nextInt() >> 30 keeps the top two bits as a signed value from -2 to 1, so 0
                    // to 3 sparks are made.
                    sparkCount = (random.nextInt() >> 30) + 2;
                    sparkPhase = new byte[sparkCount];
                    sparkDx = new byte[sparkCount];
                    sparkDy = new byte[sparkCount];
                    for (int j = 0; j < sparkCount; j++) {
                        // Starting phases are 2, 1, 0 or -1. A phase of zero or less waits for
                        // increments before the spark first shows.
                        sparkPhase[j] = (byte)-(random.nextInt() >> 30);
                        // (nextInt() >> 28) is -8..7, so offsets are -16..-1. Halving at worldX 64
                        // or more gives -8..-1.
                        sparkDx[j] = (byte)((random.nextInt() >> 28) - 8);
                        sparkDy[j] = (byte)((random.nextInt() >> 28) - 8);
                        if (worldX >= 64) {
                            sparkDx[j] = (byte)(sparkDx[j] >> 1);
                            sparkDy[j] = (byte)(sparkDy[j] >> 1);
                        }
                    }

                }
                for (int j = 0; j < sparkCount; j++) {
                    if (sparkPhase[j] > 0) {
                        // Subtracting the negative offset puts each spark 1 to 16 pixels right of
                        // and below the centre.
                        int sx = screenX - sparkDx[j];
                        int sy = screenY - sparkDy[j];
                        // Phases 1..6 select frames 5 down to 0 from the same tables as the main
                        // explosion.
                        int sparkFrame = 6 - sparkPhase[j];
                        byte sparkWidth = game.tileMap[1221 + sparkFrame];
                        int sdx = sx - (sparkWidth >> 1);
                        int sdy = sy - (spriteHeight >> 1);
                        g.setClip(sdx, sdy, sparkWidth, spriteHeight);
                        g.drawImage(game.explosionImage, sdx - game.tileMap[1227 + sparkFrame], sdy, 0);
                    }
                    // The phase advances on every call, drawn or not, and wraps from 7 to 0. Each
                    // spark therefore shows six frames and then stays hidden for one call.
                    sparkPhase[j]++;
                    if (sparkPhase[j] > 6)
                        sparkPhase[j] = 0;
                }

            }
        }
    }

    /**
     * Tests axis-aligned boxes on x, y and z using half-extents, and touching edges count. For
     * example, centres 10 and 18 with halfWidth 4 each meet at 14 and collide on that axis.
     */
    public boolean collidesWith(Actor a) {
        return worldX + halfWidth >= a.worldX - a.halfWidth && a.worldX + a.halfWidth >= worldX - halfWidth
        && worldY + halfHeight >= a.worldY - a.halfHeight && a.worldY + a.halfHeight >= worldY - halfHeight
        && worldZ + halfDepth >= a.worldZ - a.halfDepth && a.worldZ + a.halfDepth >= worldZ - halfDepth;
    }

    public int screenX;
    public int screenY;
    public int width;
    public int height;
    public int offsetX;
    public int worldY;
    public int worldZ;
    public int worldX;
    public int halfWidth;
    public int halfHeight;
    public int halfDepth;
    public byte kind;
    public int animFrame;
    public int health;
    public int frame;
    public boolean raised;
    public Image image;
    public int indicatorX;
    public int indicatorY;
    private int spriteHeight;
    private int indicatorHeight;
    private int sparkCount;
    private byte sparkDx[];
    private byte sparkDy[];
    private byte sparkPhase[];
    private static Random random = new Random();
    /**
     * Shared canvas that supplies the images and lookup tables; draw reads it on every call.
     */
    public static GameCanvas game;

}
