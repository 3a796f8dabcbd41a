/*
 * Runs a depth-scrolling shooter on a canvas. run(), started by start() as the game thread, steps
 * through title, story-text and play phases, while paint, the key callbacks and hide/show
 * notifications run on the UI thread and trade work with it through static and volatile flags.
 * Each play tick of about 70 ms advances the level script every fifth tick, moves the viewport,
 * fires, updates the player, shots and enemies, depth-sorts spriteOrder and waits for paint to set
 * frameDrawn. All objects share one sprites array with fixed slot ranges. loadGfx must run before
 * loadLevel, which resets the player and sprites that loadGfx creates.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends Canvas for drawing and key input, and implements Runnable so that start() can run the
 * game loop in run() on its own thread. Both threads share the flags below without locks and hand
 * work over through volatile fields and busy-wait loops.
 */
public final class GameCanvas extends Canvas implements Runnable {

  /**
   * When true, paint fills the whole 176x208 screen with black and returns. run() sets it around a
   * repaint to clear the screen before switching to a menu, and clears it again right after.
   */
  static boolean blanked;
  /**
   * Border pieces drawn last in every in-game paint, after the play area's translation is undone:
   * top at (16,0), bottom at (0,160), left at (0,0) and right at (160,0).
   */
  static Image[] frameImages = new Image[4];

  /**
   * True while paint is drawing the game or title screen. The game thread spins on it before
   * replacing titleImage. hideNotify clears it so that such a spin cannot wait for a paint that
   * will never run.
   */
  static volatile boolean painting;
  /**
   * While true, paint draws nothing once the hidden, blank and end-screen checks have passed.
   * run() sets it for the moment in which titleImage is being replaced.
   */
  static boolean loadingScreen;
  public static boolean showingEnding = false;
  public static boolean titleActive = false;
  /**
   * Owner given to the constructor; used here to open resources, to keep the high score and to
   * switch to the pause or main menu.
   */
  public static Tunnel tunnel;
  private boolean running = false;
  public static boolean keyHeld;
  public static boolean pausedFlag;
  /**
   * Chooses the branch of run(). False runs the title, the menu hand-off or a level start; true
   * runs the per-tick loop until levelEnded or quitRequested.
   */
  public static boolean inGame = false;
  /**
   * Set by the key handled as -6 in handleKey. It ends the tick loop, and run() then shows the
   * pause menu rather than the main menu.
   */
  public static boolean quitRequested = false;
  /**
   * Asks run() to start a level: run() plays the story text, loads the graphics and calls
   * loadLevel, which clears this flag so run() can leave its wait. When it is false outside the
   * game, run() hands control to a menu.
   */
  public static boolean levelRequested = false;
  /**
   * Hand-off for loadGfx: run() sets it, loadGfx clears it at its end, and run() spins until it
   * reads false.
   */
  public static boolean imagesPending = false;
  /**
   * Beam request in mode 1. checkHits applies the beam's damage in the same tick and paint draws
   * it; both paint and run() clear it afterwards, so each beam is seen for one frame.
   */
  public static boolean fireRequested = false;
  /**
   * Set by checkHits when the beam struck a sprite. paint then ends the beam at targetX and
   * targetY instead of its default tip, and clears the flag.
   */
  public static boolean aimAtTarget;
  /**
   * levelComplete and gameOver stop the spawn script and show a banner. The tick loop then counts
   * idleTicks before it advances to the next level or leaves the game.
   */
  public static boolean levelComplete = false;
  public static boolean gameOver = false;
  public static int lastKey;
  /**
   * Weapon mode: 0 fires single shots, 2 fires twin bullets and 1 fires the beam through
   * fireRequested. Touching a kind 6 or kind 7 pickup sets 2 or 1, and dropping to zero energy
   * returns it to 0.
   */
  public static int mode;
  public static int currentFrame;
  /**
   * Screen point of the sprite the beam last struck, recorded by checkHits as the beam's end
   * point.
   */
  public static int targetX;
  public static int targetY;
  /**
   * Slot struck by the latest beam, or 10 when checkHits found nothing. paint uses that sprite's
   * world position, or else the player's, to split sprites into those drawn under the beam and
   * those drawn over it.
   */
  public static int targetIndex;
  /**
   * Number of live kind 5 sprites; while it is above zero the level script does not advance.
   */
  public static int spawnerCount;
  /**
   * Ticks spent on the level-complete or game-over banner. After at least 10, a held key moves on;
   * without a key, 30 ticks do.
   */
  public static int idleTicks = 0;
  /**
   * The first 1241 bytes of resource.bin. The start is a grid read 12 cells per row. Later bytes
   * are lookup tables read at fixed offsets: 64-byte wave rows from 144, hover offsets from 464,
   * the player image choice from 1168, shot offsets from 1183 and 1188, per-kind points from 1193,
   * and per-depth values from 1198 and 1206.
   */
  public byte[] tileMap;
  /**
   * 166 signed 16-bit values from resource.bin. Index 0 upward gives a per-tile drawing offset for
   * the player. Index 15 plus worldX/8 gives the projection scale, applied as (coordinate * scale)
   * >> 8. Index 38 upward holds per-kind drawing offsets and widths.
   */
  public short[] tileProps;
  /**
   * 32 colours read little-endian from resource.bin and passed to the viewport when a level loads.
   */
  public int[] colors;
  /**
   * Current level, starting at 1; it picks this level's entry in the offset tables of br.all and
   * lev.all. Level 6 is the ending: loadLevel returns at once for it, and run() shows the ending
   * image and text.
   */
  public static int level;
  /**
   * Text scroller for the story and ending screens: six 144x13 line images, each with its own
   * Graphics and vertical screen position, recycled as they scroll out of the box.
   */
  static Image[] textImages = new Image[6];
  static Graphics[] textGraphics = new Graphics[6];
  static int[] textY = new int[6];
  /**
   * textIndex is the next message to show; textStart is where a "$" message sends it back.
   */
  static int textIndex;
  static int textStart;
  static String[] messages;
  static final int[] palette = {1044480, 16242176, 4361463, 5426696, 16223430, 15703287, 16777215};
  /**
   * Set by hideNotify, or by run() before it shows a menu. While it is true, paint draws nothing
   * and the game thread's loops spin without doing work.
   */
  public volatile boolean hidden = false;
  /**
   * Set when run() has handed the display to a menu; hideNotify then leaves hidden and the wait
   * flags alone.
   */
  public boolean suspended = false;
  boolean wasHidden = false;

  /**
   * With titleLoaded non-null, makes paint show only titleImage, plus the scrolling text while
   * titleActive is set. run() uses it for the game-over and ending screens.
   */
  boolean endScreen;

  /**
   * Full-screen picture for the title, game-over and ending screens; paint draws it only while
   * titleLoaded is non-null.
   */
  Image titleImage = null;

  /**
   * Reticle state computed by updatePlayer: the world position and depth of the nearest enemy in
   * line with the player (depth 127 when there is none), plus the projected screen point and the
   * colour that paint draws.
   */
  int nearestX;
  int nearestY;
  int nearestDist;
  int aimX;
  int aimY;
  int aimColor;
  /**
   * Frame handshake: the game thread clears it, requests a repaint and spins until paint sets it
   * at its end. hideNotify also sets it, so the spin ends when the canvas is hidden.
   */
  private volatile boolean frameDrawn;
  int delay = 0;
  public boolean loadPending = false;

  /**
   * Direction flags set by the startMove methods and all cleared by keyReleased. moveViewport lets
   * the speeds coast down only when none of them is set.
   */
  private boolean movingRight;
  private boolean movingLeft;
  private boolean movingDown;
  private boolean movingUp;
  /**
   * Viewport speeds in pixels per tick. A positive vSpeed moves the viewport down and a positive
   * hSpeed moves it right; each moves the player the opposite way on screen.
   */
  private int vSpeed;
  private int hSpeed;
  /**
   * Counts moveViewport calls so that the tunnel animation advances on every second tick.
   */
  private int stepCounter;
  /**
   * Set on the first pass of run(); until then the in-game paint skips the tunnel, the sprites and
   * the player.
   */
  private boolean started;
  /**
   * The player's Actor, created by loadGfx. Its worldY and worldZ are its offset from the tunnel
   * centre, recomputed every tick from the viewport. Its animFrame is 0 while alive and counts up
   * through the death animation.
   */
  private Actor player;
  /**
   * Empty slots are null. Each filled slot from 0 to 49 is expected to appear exactly once in
   * spriteOrder, because the removal code searches spriteOrder for the slot without a bound.
   */
  private Actor[] sprites;
  /**
   * Draw order, farthest first, held in the first activeCount entries. A removed sprite's entry
   * becomes 50, the sentinel slot, whose worldX of -1 sorts after live sprites, so run() can drop
   * such entries from the end after sorting.
   */
  private byte[] spriteOrder;
  /**
   * spriteCount counts the occupants of slots 0-9, shotCount the player shots, enemyShotCount the
   * enemy shots, and activeCount the used length of spriteOrder.
   */
  private int spriteCount = 0;
  private int shotCount = 0;
  private int enemyShotCount = 0;
  private int activeCount = 0;
  /**
   * Tunnel renderer. posX and posY are the tunnel centre on screen, kept within 50-124 and 64-113
   * by moveViewport, and every projection adds sprite coordinates to them.
   */
  private Animation viewport;
  public static Graphics screenGraphics;
  public boolean levelEnded;
  private Image[] playerImages;
  private Image turretImage;
  private Image ballImage;
  private Image heavyImage;
  private Image tankImage;
  private Image spinnerImage;
  private Image twinShotImage;
  private Image beamImage;
  private Image energyImage;
  private Image playerShotImage;
  private Image bulletImage;
  private Image shotImage;
  private Image progressBack;
  private Image progressFill;
  private Image lifeImage;
  private Image digitImage;
  public Image bonusImage;
  public Image explosionImage;
  public Image rockImage;
  /**
   * A non-null value marks a full-screen image as current; paint checks only whether it is
   * non-null. initScreen is the one place here that gives it a value.
   */
  public static short[] titleLoaded;
  private InputStream levelStream = null;
  /**
   * Current level script. Its first two bytes hold the first spawn time; levelPos is the next byte
   * to read and levelLength is the script's size.
   */
  public byte[] levelData;
  private int levelLength;
  private int levelPos;
  /**
   * Ticks since the level was loaded; it paces the script (every fifth tick), the firing and
   * several sprite motions.
   */
  private int tick = 0;
  /**
   * Script clock: advances once per five ticks while spawnerCount is zero. Records are read once
   * it reaches nextSpawnTime, and the level is complete at 330.
   */
  private int spawnTimer = 0;
  private short nextSpawnTime;
  /**
   * Up to five spawn records read in one script step, indexed by entry. updateSprites turns
   * non-zero spawnTypes into sprites in the same tick, and run() zeroes them by the next tick, so
   * a record that finds no free slot is dropped.
   */
  private int[] spawnTypes;
  private int[] spawnX;
  private int[] spawnY;
  private int[] spawnHits;
  private int[] spawnFlag;
  private int[] spawnMultiplier;
  private int[] spawnBase;
  private int[] spawnRange;
  /**
   * Per-enemy values for slots 0-9, filled at spawn. spriteFlags holds kind-specific mode bits,
   * basePos and rangeCount the motion centre or limits, animPhaseX/Y/Z positions in 64-step wave
   * rows, hitsLeft the remaining damage, and pointValue and scoreMultiplier the score factors.
   */
  private int[] spriteFlags;
  private int[] spinIndex;
  private int[] scoreMultiplier;
  private int[] pointValue;
  private int[] hitsLeft;
  private int[] basePos;
  private int[] rangeCount;
  private int[] animPhaseX;
  private int[] animPhaseY;
  private int[] animPhaseZ;
  private boolean sortPending;
  public int score = 0;
  private MusicPlayer sound;
  private static Random random;
  /**
   * Per-tick sideways and vertical steps of the enemy shot in slot 30 + i, fixed when the shot is
   * created.
   */
  private int[] shotDx;
  private int[] shotDy;
  /**
   * Starts at 100 each level. Damage reduces it, and at zero or below the player's death animation
   * starts. drawProgress scales the bar by it.
   */
  public int energy;
  /**
   * Spare lives. A death with no spare left drives it below zero, which ends the game.
   */
  public int lives;
  /**
   * Alternating pattern read by drawPlayer while fadeIn runs from 0 to 19, so a respawned player
   * is drawn every other frame.
   */
  private boolean[] fadeMask = {true, false, true, false, true, false, true, false, true, false, true, false, true, false, true, false, true, false, true, false};
  /**
   * Blink counter: set to 0 after a respawn and counted up to 20 by drawPlayer. loadLevel starts
   * it at 20, so a new level shows the player solid.
   */
  private int fadeIn;
  /**
   * Tick of the latest shot. loadLevel sets -5 so that the five-tick autofire gap has already
   * passed on the first tick: 1 - (-5) = 6.
   */
  private int lastFireTick;
  private int budget;
  private int sortDepth;
  private boolean wasLoaded;
  private boolean firing;
  /**
   * Set when a kind 3 sprite reaches the player. The next in-game paint fills the screen green
   * once and clears it.
   */
  private boolean flash;
  /**
   * Two-byte buffer shared by loadLevel and the script reader for readShort.
   */
  private byte[] scratch;

  /**
   * Whatever the screen number, gives titleLoaded a fresh array; that is the only thing paint
   * looks at to decide that titleImage is current.
   */
  static void initScreen(int screen) {
    titleLoaded = new short[2];
  }

  /**
   * Drops the loaded messages. drawMessages reads them, so it must run only while titleActive is
   * set after a startScroll.
   */
  static void clearMessages() {
    messages = null;
  }

  /**
   * Loads this level's messages from br.all and resets the six scroller lines. The file starts
   * with one little-endian 2-byte offset per level. After skipping (level-1)*2 bytes and reading
   * the entry, the stream skips that offset from the position just past the entry, then reads a
   * count byte and that many UTF strings. For level 3 it skips 4 bytes, reads bytes 4 and 5 as
   * offset N, then moves to 6 + N.
   */
  static void startScroll(int start) {
    DataInputStream stream = null;
    try {
      stream = new DataInputStream(tunnel.getClass().getResourceAsStream("/br.all"));
      stream.skip((level - 1) << 1);
      stream.skip((readByte(stream) & 255) + ((readByte(stream) & 255) << 8));
      byte count = readByte(stream);
      messages = new String[count];

      for (int i = 0; i < count; ++i) {
        messages[i] = DataInputStream.readUTF(stream);
      }

      stream.close();
      stream = null;
    } catch (Exception e) {
      try {
        if (stream != null) {
          stream.close();
        }
      } catch (Exception closing) {
      }
    }

    textIndex = start;
    textStart = start;

    int line = 5;
    int y = 53;
    do {
      if (textImages[line] == null) {
        textY[line] = y;
        textImages[line] = Image.createImage(144, 13);
        textGraphics[line] = textImages[line].getGraphics();
        textGraphics[line].setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
        textGraphics[line].setColor(0xffffff);
        textGraphics[line].fillRect(0, 0, 144, 13);
        y += 13;
      } else {
        textGraphics[line].setColor(0xffffff);
        textGraphics[line].fillRect(0, 0, 144, 13);
      }
    } while (--line >= 0);
  }

  /**
   * Called from paint on each title or ending frame. Each call moves every line up one pixel
   * inside the box clipped to (16,66)-(160,131), draws it, and sleeps 50 ms on the UI thread,
   * which sets the scroll speed.
   */
  static void drawMessages() {
    int line = 5;
    screenGraphics.setColor(0xff0000);
    screenGraphics.drawRect(15, 65, 145, 66);
    screenGraphics.setClip(16, 66, 144, 65);
    do {
      if (textY[line] <= 53) {
        textY[line] = 131;
        textGraphics[line].setColor(0xffffff);
        textGraphics[line].fillRect(0, 0, 144, 13);
        textGraphics[line].setColor(0xffffff);
        if (messages[textIndex] != null) {
          // A message of exactly "$" marks the end of the text: the index returns to textStart and
          // that message is drawn instead, so the text loops.
          if (messages[textIndex].compareTo("$") == 0) {
            textIndex = textStart;
          }

          textGraphics[line].setColor(palette[1]);
          textGraphics[line].setColor(0xffffff);
          textGraphics[line].fillRect(0, 0, 144, 13);
          textGraphics[line].setClip(0, 0, 144, 13);
          textGraphics[line].setColor(0);
          // The first character of each message is not shown; the rest is centred on the 144-pixel
          // line.
          textGraphics[line].drawString(messages[textIndex].substring(1, messages[textIndex].length()), 72, 0, Graphics.TOP | Graphics.HCENTER);
        }

        ++textIndex;
      }

      --textY[line];
      screenGraphics.drawImage(textImages[line], 16, textY[line], 0);
    } while (--line >= 0);

    // Restores the full-screen clip so later drawing in the same paint is not cut to the text box.
    screenGraphics.setClip(0, 0, 176, 208);

    try {
      Thread.sleep(50L);
    } catch (Exception e) {
    }

  }

  /**
   * Loads the border images and the lookup tables, sizes the per-enemy (10), spawn (5) and
   * enemy-shot (20) arrays, and creates the viewport and the sound player. The player, the sprite
   * array and the game images are left to loadGfx.
   */
  public GameCanvas(Tunnel owner) {
    tunnel = owner;
    try {
      frameImages[0] = Image.createImage("/framet.png");
      frameImages[1] = Image.createImage("/frameb.png");
      frameImages[2] = Image.createImage("/framel.png");
      frameImages[3] = Image.createImage("/framer.png");
    } catch (Exception e) {
    }

    Actor.game = this;
    this.started = false;
    this.scratch = new byte[2];
    this.viewport = new Animation("t", 5, 64, 64);
    this.spawnTypes = new int[5];
    this.spawnX = new int[5];
    this.spawnY = new int[5];
    this.spawnHits = new int[5];
    this.spawnMultiplier = new int[5];
    this.spawnFlag = new int[5];
    this.spawnBase = new int[5];
    this.spawnRange = new int[5];
    this.animPhaseX = new int[10];
    this.animPhaseY = new int[10];
    this.animPhaseZ = new int[10];
    this.spinIndex = new int[10];
    this.scoreMultiplier = new int[10];
    this.hitsLeft = new int[10];
    this.pointValue = new int[10];
    this.spriteFlags = new int[10];
    this.basePos = new int[10];
    this.rangeCount = new int[10];
    random = new Random();
    this.shotDx = new int[20];
    this.shotDy = new int[20];
    this.sound = new MusicPlayer();
    this.tileMap = new byte[1241];
    this.tileProps = new short[166];
    this.colors = new int[32];
    // The remaining 460 bytes of resource.bin are 166 shorts (332 bytes) followed by 32 four-byte
    // colours (128 bytes), decoded below.
    byte[] data = new byte[460];
    int offset = 0;

    try {
      InputStream input = this.getClass().getResourceAsStream("/resource.bin");
      DataInputStream stream = new DataInputStream(input);
      readFully(stream, this.tileMap, this.tileMap.length);
      readFully(stream, data, data.length);
      stream = null;
      input.close();
      input = null;
    } catch (Exception e) {
    }

    int index = 0;
    while (index < 166) {
      this.tileProps[index] = this.readShort(data, offset);
      ++index;
      offset += 2;
    }

    for (int i = 0; i < 32; ++i) {
      // Little-endian: the bytes 01 02 03 04 give 0x04030201.
      this.colors[i] = (data[offset++] & 255) + ((data[offset++] & 255) << 8) + ((data[offset++] & 255) << 16) + ((data[offset++] & 255) << 24);
    }

    data = null;
  }

  /**
   * Reads one byte, retrying while read returns no bytes. At end of stream, or on an exception
   * (which is printed), it returns 0, so a truncated file yields zeros instead of an error.
   */
  public static byte readByte(DataInputStream stream) {
    byte value = 0;

    try {
      byte[] buffer = new byte[1];
      int total = 0;
      int read;

      do {
        read = stream.read(buffer, 0, 1);
        total += read;
      } while (read != -1 && total < 1);

      value = buffer[0];
      buffer = null;
    } catch (Exception e) {
      System.out.println("Err in read byte " + e);
    }

    return value;
  }

  /**
   * Reads until length bytes have arrived or the stream reports its end. An exception is printed
   * and swallowed, so callers get a partly filled buffer rather than an error.
   */
  public static void readFully(DataInputStream stream, byte[] buffer, int length) {
    try {
      int total = 0;
      int read;

      do {
        read = stream.read(buffer, total, length - total);
        total += read;
      } while (read != -1 && total < length);

    } catch (Exception e) {
      System.out.println("Err in load Array " + length + "   " + e);
    }
  }

  /**
   * Creates the player and a fresh 51-slot sprite array on every call, so it must run before
   * loadLevel, which resets both. Images are decoded from gfx.all only while imagesPending is set,
   * and only once, since progressFill stays non-null after the first load. It always ends by
   * clearing imagesPending, which releases run().
   */
  public void loadGfx(boolean initial) {
    int index = 0;
    // The player's collision half-sizes; updatePlayer and updateSprites test overlap against them,
    // and halfWidth is also the depth at which sprites reach the player.
    this.player = new Actor(34, 17);
    this.player.halfWidth = 8;
    this.player.halfHeight = 17;
    this.player.halfDepth = 10;
    // slots 0-9 enemies, 10-29 player shots, 30-49 enemy shots, 50 sort sentinel
    this.sprites = new Actor[51];
    this.spriteOrder = new byte[50];
    // Sentinel referenced by spriteOrder entries of 50; its worldX of -1 makes the descending sort
    // put removed entries last.
    this.sprites[50] = new Actor(0, 0);
    this.sprites[50].worldX = -1;
    // Byte lengths of the 21 PNG images stored back to back in gfx.all, in the exact order they
    // are decoded below. This table and the read sequence must change together.
    int[] sizes = {160, 102, 474, 477, 464, 754, 1443, 234, 173, 695, 668, 202, 193, 668, 1418, 172, 1264, 1107, 735, 174, 866};
    if (imagesPending) {
      try {
        if (this.progressFill == null) {
          this.playerImages = new Image[3];
          InputStream input = tunnel.getClass().getResourceAsStream("/gfx.all");
          DataInputStream stream = new DataInputStream(input);
          byte[] data = new byte[sizes[index]];
          readFully(stream, data, data.length);
          this.progressFill = Image.createImage(data, 0, data.length);
          data = null;
          data = new byte[sizes[++index]];
          readFully(stream, data, data.length);
          this.progressBack = Image.createImage(data, 0, data.length);
          data = null;
          data = new byte[sizes[++index]];
          readFully(stream, data, data.length);
          this.twinShotImage = Image.createImage(data, 0, data.length);
          data = null;
          data = new byte[sizes[++index]];
          readFully(stream, data, data.length);
          this.beamImage = Image.createImage(data, 0, data.length);
          data = null;
          data = new byte[sizes[++index]];
          readFully(stream, data, data.length);
          this.energyImage = Image.createImage(data, 0, data.length);
          data = null;
          data = new byte[sizes[++index]];
          readFully(stream, data, data.length);
          this.turretImage = Image.createImage(data, 0, data.length);
          data = null;
          data = new byte[sizes[++index]];
          readFully(stream, data, data.length);
          this.ballImage = Image.createImage(data, 0, data.length);
          data = null;
          data = new byte[sizes[++index]];
          readFully(stream, data, data.length);
          this.bonusImage = Image.createImage(data, 0, data.length);
          data = null;
          data = new byte[sizes[++index]];
          readFully(stream, data, data.length);
          this.shotImage = Image.createImage(data, 0, data.length);
          data = null;
          data = new byte[sizes[++index]];
          readFully(stream, data, data.length);
          this.explosionImage = Image.createImage(data, 0, data.length);
          data = null;
          data = new byte[sizes[++index]];
          readFully(stream, data, data.length);
          this.tankImage = Image.createImage(data, 0, data.length);
          data = null;
          data = new byte[sizes[++index]];
          readFully(stream, data, data.length);
          this.digitImage = Image.createImage(data, 0, data.length);
          data = null;
          data = new byte[sizes[++index]];
          readFully(stream, data, data.length);
          this.lifeImage = Image.createImage(data, 0, data.length);
          data = null;
          data = new byte[sizes[++index]];
          readFully(stream, data, data.length);
          this.heavyImage = Image.createImage(data, 0, data.length);
          data = null;
          data = new byte[sizes[++index]];
          readFully(stream, data, data.length);
          this.rockImage = Image.createImage(data, 0, data.length);
          data = null;
          data = new byte[sizes[++index]];
          readFully(stream, data, data.length);
          this.bulletImage = Image.createImage(data, 0, data.length);
          data = null;
          data = new byte[sizes[++index]];
          readFully(stream, data, data.length);
          this.playerImages[0] = Image.createImage(data, 0, data.length);
          data = null;
          data = new byte[sizes[++index]];
          readFully(stream, data, data.length);
          this.playerImages[1] = Image.createImage(data, 0, data.length);
          data = null;
          data = new byte[sizes[++index]];
          readFully(stream, data, data.length);
          this.playerImages[2] = Image.createImage(data, 0, data.length);
          data = null;
          data = new byte[sizes[++index]];
          readFully(stream, data, data.length);
          this.playerShotImage = Image.createImage(data, 0, data.length);
          data = null;
          data = new byte[sizes[++index]];
          readFully(stream, data, data.length);
          this.spinnerImage = Image.createImage(data, 0, data.length);
          data = null;
          input.close();
          stream = null;
          input = null;
        }
      } catch (Exception e) {
      }
    }

    imagesPending = false;
  }

  /**
   * Only clears imagesPending; run() uses it to end its wait for loadGfx without loading anything.
   */
  public void cancelGfxLoad() {
    imagesPending = false;
  }

  /**
   * Reads this level's script from lev.all and resets all per-level play state, using the player
   * and sprites that loadGfx created. lev.all has the same layout as br.all: a table of 2-byte
   * little-endian offsets, each relative to the position just after it, then, per level, a 2-byte
   * length and the script bytes. Read errors are printed, and the reset below still runs.
   */
  public void loadLevel() {
    try {
      this.energy = 100;
      this.levelData = null;
      // Level 6 has no script; the method returns here without resetting play state or clearing
      // levelRequested.
      if (level == 6) {
        return;
      }

      this.levelStream = this.getClass().getResourceAsStream("lev.all");
      DataInputStream stream = new DataInputStream(this.levelStream);
      stream.skip((level - 1) << 1);
      stream.skip((readByte(stream) & 255) + ((readByte(stream) & 255) << 8));

      int offset = 0;
      // For levels 1 to 4 the viewport is updated once for each of its ten frames, with offset
      // advancing by each frame's length; level 5 leaves it as it is.
      if (level < 5) {
        for (int frame = 0; frame < 10; ++frame) {
          this.viewport.update(this.colors, level - 1, offset);
          offset += this.viewport.frameLengths[frame];
        }
      }

      readFully(stream, this.scratch, 2);
      this.levelLength = this.readShort(this.scratch, 0);
      this.levelData = new byte[this.levelLength];
      readFully(stream, this.levelData, this.levelData.length);
      stream = null;
      this.levelStream.close();
      this.levelStream = null;
      // The script begins with the first spawn time, so reading starts at byte 2.
      this.scratch[0] = this.levelData[0];
      this.scratch[1] = this.levelData[1];
      this.nextSpawnTime = this.readShort(this.scratch, 0);
      this.levelPos = 2;
      this.fadeIn = 20;
      this.lastFireTick = -5;
      this.firing = false;
      this.flash = false;
      fireRequested = false;
      aimAtTarget = false;
    } catch (Exception e) {
      System.err.println("Could not load level data." + e);
    }

    // Slots 0-49 are emptied and every counter is reset; the sentinel in slot 50 stays.
    for (int i = 0; i < 50; ++i) {
      this.sprites[i] = null;
    }

    this.spriteCount = 0;
    spawnerCount = 0;
    this.shotCount = 0;
    this.enemyShotCount = 0;
    this.activeCount = 0;
    this.tick = 0;
    this.spawnTimer = 0;
    this.levelEnded = false;
    keyHeld = false;
    this.stepCounter = 0;
    this.vSpeed = 0;
    this.hSpeed = 0;
    this.movingRight = false;
    this.movingLeft = false;
    this.movingDown = false;
    this.movingUp = false;
    // Starting values only. On the first tick updatePlayer recomputes the screen and world
    // coordinates from the viewport, which is centred at 64,64 below.
    this.player.screenX = 88;
    this.player.screenY = 104;
    this.player.raised = false;
    this.player.image = this.playerImages[1];
    this.player.offsetX = 0;
    this.player.worldY = 0;
    this.player.worldZ = 0;
    this.player.worldX = 0;
    this.player.animFrame = 0;
    this.player.health = 0;
    this.viewport.posX = 64;
    this.viewport.posY = 64;

    // Clears the spawn buffers so nothing is spawned before the script supplies a record.
    for (int i = 0; i < 5; ++i) {
      this.spawnTypes[i] = 0;
      this.spawnX[i] = 0;
      this.spawnY[i] = 0;
      this.spawnHits[i] = 1;
    }
    // Clearing this releases run(), which spins on levelRequested after calling loadLevel.
    levelRequested = false;
  }

  /**
   * During story or ending text, the keys 5, 7 and -5 end the scroll by clearing titleActive.
   * Otherwise, and after such a key on levels below 6, the key is stored in lastKey with keyHeld
   * set, for handleKey and the fire check in run().
   */
  public void keyPressed(int key) {
    if (titleActive && (key == KEY_NUM5 || key == -5 || key == KEY_NUM7)) {
      clearMessages();
      titleActive = false;
      // On the ending text the key instead marks the game over and ended, loads the ending image
      // and repaints at once. It returns without recording the key.
      if (level == 6) {
        levelRequested = false;
        inGame = true;
        this.levelEnded = true;
        showingEnding = false;
        gameOver = true;
        try {
          titleLoaded = null;
          this.titleImage = null;
          initScreen(2);
          this.titleImage = Image.createImage("/wd7650.png");
          blanked = false;
          this.repaint();
          this.serviceRepaints();
        } catch (Exception e) {
        }

        return;
      }
    }

    lastKey = key;
    keyHeld = true;
  }

  public void keyRepeated(int key) {
    lastKey = key;
    keyHeld = true;
  }

  /**
   * Any key release stops all four directions, so moveViewport starts coasting on the next tick.
   * It also clears keyHeld, which stops handleKey.
   */
  public void keyReleased(int key) {
    keyHeld = false;
    this.movingRight = false;
    this.movingLeft = false;
    this.movingDown = false;
    this.movingUp = false;
  }

  /**
   * Ignored while suspended, since run() hid the canvas itself. Otherwise it sets frameDrawn and
   * clears painting, so the game thread's spin-waits on them end while no paint is coming.
   */
  protected void hideNotify() {
    if (!this.suspended) {
      this.hidden = true;
      this.wasHidden = true;
      this.frameDrawn = true;
      painting = false;
    }

  }

  /**
   * Clears hidden once hideNotify has ever run. wasHidden is never reset here, so from then on
   * every show clears hidden.
   */
  protected void showNotify() {
    if (this.wasHidden) {
      this.hidden = false;
    }
  }

  /**
   * Energy bar and life icons. The fill image is clipped to 59*energy/100 pixels: 100 gives 59 and
   * 50 gives 29.
   */
  private void drawProgress(Graphics g) {
    g.setClip(0, 0, 176, 208);
    g.drawImage(this.progressBack, 85, 124, 0);
    g.setClip(87, 126, 59 * this.energy / 100, 3);
    g.drawImage(this.progressFill, 87, 126, 0);
    g.setClip(0, 0, 176, 208);
    int x = 20;
    int y = 124;
    int life = 0;

    // One icon per spare life, 13 pixels apart, starting at x 20.
    while (life < this.lives) {
      g.drawImage(this.lifeImage, x, y, 0);
      ++life;
      x += 13;
    }
  }

  /**
   * Draws the lowest five decimal digits right to left from x 154, each 6 pixels wide. A score of
   * 1230 draws 0, 3, 2, 1, 0 at x 154, 148, 142, 136 and 130.
   */
  private void drawScore(Graphics g) {
    int x = 154;
    int value = this.score;
    int digit = 0;

    while (digit < 5) {
      // digitImage is a strip of 6-pixel glyphs; shifting it left by 6*digit places that digit's
      // glyph under the 6x9 clip.
      int offset = 6 * (value % 10);
      g.setClip(x, 0, 6, 9);
      g.drawImage(this.digitImage, x - offset, 0, 0);
      value /= 10;
      ++digit;
      x -= 6;
    }

    g.setClip(0, 0, 176, 208);
  }

  private void drawPlayer(Graphics g) {
    // Below 20 the player blinks through fadeMask. A negative fadeIn is raised to 0 first so the
    // mask index stays in range.
    if (this.fadeIn < 20) {
      if (this.fadeIn < 0) {
        this.fadeIn = 0;
      }

      if (this.fadeMask[this.fadeIn]) {
        this.player.draw(g, 0, 0);
      }

      ++this.fadeIn;
    } else {
      this.player.draw(g, 0, 0);
    }
  }

  /**
   * Runs on the UI thread. The checks go from most to least overriding: hidden, blank screen,
   * game-over or ending image, loading pause, then the title or story screen while Tunnel.running,
   * else the play area. Only a paint that reaches the end sets frameDrawn; the early returns leave
   * it unchanged.
   */
  public void paint(Graphics g) {
    if (this.hidden) {
      return;
    }

    if (blanked) {
      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
      return;
    }

    if (this.endScreen && titleLoaded != null) {
      g.setClip(0, 0, 176, 208);

      try {
        g.drawImage(this.titleImage, 0, 0, 0);
      } catch (Exception e) {
        System.out.println("Err in draw WD " + e);
      }

      if (titleActive) {
        drawMessages();
      }

      painting = false;
      return;
    }

    if (loadingScreen) {
      return;
    }

    painting = true;
    screenGraphics = g;
    if (titleLoaded != null) {
      try {
        if (this.titleImage != null) {
          g.drawImage(this.titleImage, 0, 0, 0);
        }
      } catch (Exception e) {
        System.out.println("Err in draw Title" + e);
      }
    }

    // Tunnel.running marks the non-game screens. With titleActive the story text scrolls;
    // otherwise only the title image above is drawn.
    if (Tunnel.running) {
      if (titleActive) {
        drawMessages();
        painting = false;
        return;
      }
    } else {
      // The play area is drawn 16 pixels lower, under the top border. The translation is undone
      // before the borders are drawn.
      g.translate(0, 16);
      if (this.started) {
        this.viewport.paint();
        if (this.flash) {
          g.setColor(0, 255, 0);
          g.fillRect(0, 0, 176, 208);
          this.flash = false;
        }

        // Beam frame. The beam runs from the player's position either to the struck sprite or to a
        // point a quarter of the way from the tunnel centre towards the player, drawn as a
        // triangle 5 pixels wide at its base.
        if (fireRequested) {
          int beamX = this.viewport.posX + this.player.worldY;
          int beamY = this.viewport.posY + this.player.worldZ;
          int tipX;
          int tipY;
          if (aimAtTarget) {
            tipX = targetX;
            tipY = targetY;
            aimAtTarget = false;
          } else {
            tipX = this.viewport.posX + this.player.worldY / 4;
            tipY = this.viewport.posY + this.player.worldZ / 4;
          }

          int refY;
          int refZ;
          if (targetIndex < 10 && this.sprites[targetIndex] != null) {
            refY = this.sprites[targetIndex].worldY;
            refZ = this.sprites[targetIndex].worldZ;
          } else {
            refY = this.player.worldY;
            refZ = this.player.worldZ;
          }

          // the beam is drawn between the sprites in front of and behind its reference point
          if (refY >= 0) {
            // Sprites on the outer side of the reference point on both axes, away from the tunnel
            // centre in its quadrant, are drawn under the beam; every other sprite is drawn over
            // it. The four branches differ only in which side counts as outer for the signs of
            // refY and refZ, and each pass keeps the far-to-near order.
            if (refZ >= 0) {
              for (int i = 0; i < this.activeCount; ++i) {
                // Entries of 50 are the removed-sprite marker and are skipped.
                if (this.spriteOrder[i] < 50) {
                  Actor sprite = this.sprites[this.spriteOrder[i]];
                  if (sprite != null && sprite.worldY >= refY && sprite.worldZ >= refZ) {
                    sprite.draw(g, this.viewport.posX, this.viewport.posY);
                  }
                }
              }

              g.setColor(65280);
              g.fillTriangle(beamX - 3, beamY, tipX, tipY, beamX + 2, beamY);

              for (int i = 0; i < this.activeCount; ++i) {
                if (this.spriteOrder[i] < 50) {
                  Actor sprite = this.sprites[this.spriteOrder[i]];
                  if (sprite != null && (sprite.worldY < refY || sprite.worldZ < refZ)) {
                    sprite.draw(g, this.viewport.posX, this.viewport.posY);
                  }
                }
              }
            } else {
              for (int i = 0; i < this.activeCount; ++i) {
                if (this.spriteOrder[i] < 50) {
                  Actor sprite = this.sprites[this.spriteOrder[i]];
                  if (sprite != null && sprite.worldY >= refY && sprite.worldZ < refZ) {
                    sprite.draw(g, this.viewport.posX, this.viewport.posY);
                  }
                }
              }

              g.setColor(65280);
              g.fillTriangle(beamX - 3, beamY, tipX, tipY, beamX + 2, beamY);

              for (int i = 0; i < this.activeCount; ++i) {
                if (this.spriteOrder[i] < 50) {
                  Actor sprite = this.sprites[this.spriteOrder[i]];
                  if (sprite != null && (sprite.worldY < refY || sprite.worldZ >= refZ)) {
                    sprite.draw(g, this.viewport.posX, this.viewport.posY);
                  }
                }
              }
            }
          } else if (refZ >= 0) {
            for (int i = 0; i < this.activeCount; ++i) {
              if (this.spriteOrder[i] < 50) {
                Actor sprite = this.sprites[this.spriteOrder[i]];
                if (sprite != null && sprite.worldY < refY && sprite.worldZ >= refZ) {
                  sprite.draw(g, this.viewport.posX, this.viewport.posY);
                }
              }
            }

            g.setColor(65280);
            g.fillTriangle(beamX - 3, beamY, tipX, tipY, beamX + 2, beamY);

            for (int i = 0; i < this.activeCount; ++i) {
              if (this.spriteOrder[i] < 50) {
                Actor sprite = this.sprites[this.spriteOrder[i]];
                if (sprite != null && (sprite.worldY >= refY || sprite.worldZ < refZ)) {
                  sprite.draw(g, this.viewport.posX, this.viewport.posY);
                }
              }
            }
          } else {
            for (int i = 0; i < this.activeCount; ++i) {
              if (this.spriteOrder[i] < 50) {
                Actor sprite = this.sprites[this.spriteOrder[i]];
                if (sprite != null && sprite.worldY < refY && sprite.worldZ < refZ) {
                  sprite.draw(g, this.viewport.posX, this.viewport.posY);
                }
              }
            }

            g.setColor(65280);
            g.fillTriangle(beamX - 3, beamY, tipX, tipY, beamX + 2, beamY);

            for (int i = 0; i < this.activeCount; ++i) {
              if (this.spriteOrder[i] < 50) {
                Actor sprite = this.sprites[this.spriteOrder[i]];
                if (sprite != null && (sprite.worldY >= refY || sprite.worldZ >= refZ)) {
                  sprite.draw(g, this.viewport.posX, this.viewport.posY);
                }
              }
            }
          }

          fireRequested = false;
        } else {
          // Without a beam, every listed sprite is drawn farthest first.
          for (int i = 0; i < this.activeCount; ++i) {
            if (this.spriteOrder[i] < 50) {
              Actor sprite = this.sprites[this.spriteOrder[i]];
              if (sprite != null) {
                sprite.draw(g, this.viewport.posX, this.viewport.posY);
              }
            }
          }
        }

        g.setClip(0, 0, 176, 208);
        // The reticle shows only while the player is alive. It is four single pixels around the
        // aim point when nothing is targeted (nearestDist 127), and corner brackets 3 pixels out
        // when an enemy is in line.
        if (this.player.animFrame == 0) {
          g.setColor(this.aimColor);
          if (this.nearestDist == 127) {
            g.drawLine(this.aimX - 1, this.aimY - 1, this.aimX - 1, this.aimY - 1);
            g.drawLine(this.aimX + 1, this.aimY + 1, this.aimX + 1, this.aimY + 1);
            g.drawLine(this.aimX - 1, this.aimY + 1, this.aimX - 1, this.aimY + 1);
            g.drawLine(this.aimX + 1, this.aimY - 1, this.aimX + 1, this.aimY - 1);
          } else {
            g.drawLine(this.aimX - 3, this.aimY - 3, this.aimX - 1, this.aimY - 3);
            g.drawLine(this.aimX - 3, this.aimY - 3, this.aimX - 3, this.aimY - 1);
            g.drawLine(this.aimX - 3, this.aimY + 3, this.aimX - 1, this.aimY + 3);
            g.drawLine(this.aimX - 3, this.aimY + 3, this.aimX - 3, this.aimY + 1);
            g.drawLine(this.aimX + 3, this.aimY - 3, this.aimX + 1, this.aimY - 3);
            g.drawLine(this.aimX + 3, this.aimY - 3, this.aimX + 3, this.aimY - 1);
            g.drawLine(this.aimX + 3, this.aimY + 3, this.aimX + 1, this.aimY + 3);
            g.drawLine(this.aimX + 3, this.aimY + 3, this.aimX + 3, this.aimY + 1);
          }
        }

        // Frames 1 to 6 of the death animation are still drawn; past 6, updatePlayer has respawned
        // the player or ended the game.
        if (this.player.animFrame <= 6) {
          this.drawPlayer(g);
        }
      }

      this.drawProgress(g);
      this.drawScore(g);
      if (levelComplete) {
        // Outline: the text is drawn in black at four 1-pixel offsets, then in colour on top.
        g.setColor(-16777216);
        g.drawString("Level complete", 87, 69, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Level complete", 89, 69, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Level complete", 88, 68, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Level complete", 88, 70, Graphics.TOP | Graphics.HCENTER);
        g.setColor(-65281);
        g.drawString("Level complete", 88, 69, Graphics.TOP | Graphics.HCENTER);
      } else if (gameOver) {
        g.setColor(-16777216);
        g.drawString("Game over", 87, 69, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Game over", 89, 69, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Game over", 88, 68, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Game over", 88, 70, Graphics.TOP | Graphics.HCENTER);
        g.setColor(-65281);
        g.drawString("Game over", 88, 69, Graphics.TOP | Graphics.HCENTER);
      } else if (this.spawnTimer < 5) {
        g.setColor(-16777216);
        g.drawString("Level " + level, 87, 69, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Level " + level, 89, 69, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Level " + level, 88, 68, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Level " + level, 88, 70, Graphics.TOP | Graphics.HCENTER);
        g.setColor(-16711936);
        g.drawString("Level " + level, 88, 69, Graphics.TOP | Graphics.HCENTER);
      }

      g.translate(0, -16);
      g.setClip(0, 0, 176, 208);
      g.drawImage(frameImages[0], 16, 0, 0);
      g.drawImage(frameImages[1], 0, 160, 0);
      g.drawImage(frameImages[2], 0, 0, 0);
      g.drawImage(frameImages[3], 160, 0, 0);
    }

    this.frameDrawn = true;
    painting = false;
  }

  /**
   * Applies the viewport speeds. While no direction is held, each speed first moves 2 towards zero
   * and is applied only if it was beyond ±1: a speed of 5 gives steps of 3 and 1, after which a
   * leftover 1 is kept but not applied. Hitting an edge of the 64-113 or 50-124 range clamps the
   * position and zeroes that speed.
   */
  private void moveViewport() {
    boolean coastUp = false;
    boolean coastDown = false;
    boolean coastRight = false;
    boolean coastLeft = false;
    if (!this.movingRight && !this.movingLeft && !this.movingUp && !this.movingDown) {
      if (this.vSpeed > 1) {
        this.vSpeed -= 2;
        coastUp = true;
      } else if (this.vSpeed < -1) {
        this.vSpeed += 2;
        coastDown = true;
      }

      if (this.hSpeed > 1) {
        this.hSpeed -= 2;
        coastRight = true;
      } else if (this.hSpeed < -1) {
        this.hSpeed += 2;
        coastLeft = true;
      }
    }

    if (this.movingDown || coastDown) {
      this.viewport.posY += this.vSpeed;
      if (this.viewport.posY < 64) {
        this.viewport.posY = 64;
        this.vSpeed = 0;
      }

      if (this.viewport.posY > 113) {
        this.viewport.posY = 113;
        this.vSpeed = 0;
      }
    } else if (this.movingUp || coastUp) {
      this.viewport.posY += this.vSpeed;
      if (this.viewport.posY > 113) {
        this.viewport.posY = 113;
        this.vSpeed = 0;
      }

      if (this.viewport.posY < 64) {
        this.viewport.posY = 64;
        this.vSpeed = 0;
      }
    }

    if (this.movingLeft || coastLeft) {
      this.viewport.posX += this.hSpeed;
      if (this.viewport.posX < 50) {
        this.viewport.posX = 50;
        this.hSpeed = 0;
      }

      if (this.viewport.posX > 124) {
        this.viewport.posX = 124;
        this.hSpeed = 0;
      }
    } else if (this.movingRight || coastRight) {
      this.viewport.posX += this.hSpeed;
      if (this.viewport.posX < 50) {
        this.viewport.posX = 50;
        this.hSpeed = 0;
      }

      if (this.viewport.posX > 124) {
        this.viewport.posX = 124;
        this.hSpeed = 0;
      }
    }

    // The tunnel animation advances one step on every second tick, whether or not the viewport
    // moved.
    ++this.stepCounter;
    if (this.stepCounter >= 2) {
      this.stepCounter = 0;
      this.viewport.advance(1);
    }

  }

  /**
   * Acts every tick on the last key while it is still held and the player is alive, so holding a
   * direction keeps accelerating up to the cap in the startMove methods.
   */
  private void handleKey(int key) {
    if (keyHeld && this.player.animFrame == 0) {
      switch (key) {
        // -6 leaves the level for the pause menu; -5 or 5 marks a shot, which run() then fires.
        case -6:
          inGame = false;
          quitRequested = true;
          break;
        case -5:
        case KEY_NUM5:
          this.firing = true;
          break;
        case -4:
        // Key 6 calls startMoveLeft: the viewport moves left, and updatePlayer's mirrored formula
        // then moves the player right on screen. Keys 4, 8 and 2 follow the same mirroring.
        case KEY_NUM6:
          this.startMoveLeft();
          break;
        case -3:
        case KEY_NUM4:
          this.startMoveRight();
          break;
        case -2:
        case KEY_NUM8:
          this.startMoveDown();
          break;
        case -1:
        case KEY_NUM2:
          this.startMoveUp();
          break;
        default:
          break;
      }
    }
  }

  /**
   * Each call adds 3 while the speed is below 4, so repeated calls give 3 and then 6 and stop
   * there. startMoveDown mirrors this down to -6, and the horizontal pair does the same for
   * hSpeed.
   */
  private void startMoveUp() {
    this.movingUp = true;
    this.movingDown = false;
    if (this.vSpeed < 4) {
      this.vSpeed += 3;
    }
  }

  private void startMoveDown() {
    this.movingUp = false;
    this.movingDown = true;
    if (this.vSpeed + 4 > 0) {
      this.vSpeed -= 3;
    }
  }

  private void startMoveLeft() {
    this.movingLeft = true;
    this.movingRight = false;
    if (this.hSpeed + 4 > 0) {
      this.hSpeed -= 3;
    }
  }

  private void startMoveRight() {
    this.movingRight = true;
    this.movingLeft = false;
    if (this.hSpeed < 4) {
      this.hSpeed += 3;
    }
  }

  /**
   * Places a player shot in the first free slot from 10. Callers keep shotCount below 20 so the
   * search stays inside 10-29. The shot starts at the player's offset plus dx and dy, at depth
   * player.halfWidth, and is appended to spriteOrder.
   */
  private void spawnShot(int dx, int dy, Image image) {
    int slot;
    for (slot = 10; this.sprites[slot] != null; ++slot) {
    }

    this.sprites[slot] = new Actor(9, 9);
    this.sprites[slot].kind = 9;
    this.sprites[slot].halfWidth = 2;
    this.sprites[slot].halfHeight = 8;
    this.sprites[slot].halfDepth = 8;
    this.sprites[slot].worldY = this.player.worldY + dx;
    this.sprites[slot].worldZ = this.player.worldZ + dy;
    this.sprites[slot].worldX = this.player.halfWidth;
    this.sprites[slot].screenX = this.player.screenX + dx;
    this.sprites[slot].screenY = this.player.screenY + dy;
    this.sprites[slot].image = image;
    this.sprites[slot].offsetX = 0;
    ++this.shotCount;
    this.spriteOrder[this.activeCount] = (byte) slot;
    ++this.activeCount;
  }

  /**
   * Mode 0 needs room for one shot and mode 2 for two, hence the limits 19 and 49. Mode 1 fires
   * nothing here, because the beam goes through fireRequested. lastFireTick changes only when
   * something was fired.
   */
  private void fire() {
    if (mode == 0 && this.shotCount < 20 && this.activeCount < 50) {
      this.spawnShot(0, 0, this.playerShotImage);
      this.lastFireTick = this.tick;
      this.firing = false;
    } else if (mode == 2 && this.shotCount < 19 && this.activeCount < 49) {
      this.spawnShot(-12, 0, this.bulletImage);
      this.spawnShot(12, 0, this.bulletImage);
      this.sound.request(3, 128);
      this.lastFireTick = this.tick;
      this.firing = false;
    }

  }

  /**
   * Derives the player's position from the viewport, runs the death animation and respawn, picks
   * the player image from the tile under the player, and finds the reticle target.
   */
  private void updatePlayer() {
    if (this.player != null) {
      // The player moves opposite to the viewport, at 1.5 times its offset. posX 64 gives screenX
      // 124 and worldY 60, and posX 124 gives screenX 34. posY 64 gives screenY 114, and posY 113
      // gives 41.
      this.player.screenX = 220 - (3 * this.viewport.posX >> 1);
      this.player.screenY = 160 - (3 * this.viewport.posY >> 1) + 50;
      this.player.worldY = this.player.screenX - this.viewport.posX;
      this.player.worldZ = this.player.screenY - this.viewport.posY;
      // After a death, animFrame climbs by one per tick. Past 6 a life is spent: with none left
      // the game is over; otherwise the player respawns with full energy and starts blinking.
      if (this.player.animFrame > 0) {
        ++this.player.animFrame;
        if (this.player.animFrame > 6) {
          --this.lives;
          if (this.lives < 0) {
            gameOver = true;
            keyHeld = false;
          } else {
            this.player.animFrame = 0;
            this.energy = 100;
            this.fadeIn = 0;
          }
        }
      }

      // Tile under the player. The screen position is shifted by 37, x is scaled by 0.86, and both
      // are divided into 8-pixel cells of a 12-wide grid. At posX and posY 64, mapX 87 scales to
      // 74 and mapY is 77, giving cell 12*9+9 = 117.
      int mapX = this.player.screenX - 19 - 18;
      int mapY = this.player.screenY - 19 - 18;
      int scaledX = mapX * 86 / 100;
      if (scaledX < 0) {
        scaledX = 0;
      }

      if (mapY < 0) {
        mapY = 0;
      }

      int tile = this.tileMap[12 * (mapY >> 3) + (scaledX >> 3)];
      // A negative cell value sets the raised flag; its absolute value is the tile index into
      // tileProps and into the player image table.
      if (tile < 0) {
        this.player.raised = true;
        tile = -tile;
      } else {
        this.player.raised = false;
      }

      this.player.offsetX = this.tileProps[tile];
      this.player.image = this.playerImages[this.tileMap[1168 + tile]];
      this.nearestX = this.player.worldY;
      this.nearestY = this.player.worldZ;
      this.nearestDist = 127;
      this.aimColor = 16777215;

      // Target search among slots 0-9. It considers enemies (kind below 6) whose centre lies
      // within their own half-size of the player's centre on both cross axes. The one with the
      // smallest depth below 127 wins and changes aimColor.
      for (int i = 0; i < 10; ++i) {
        if (this.sprites[i] != null && this.sprites[i].worldX < this.nearestDist && Math.abs(this.player.worldY + this.player.halfHeight - (this.sprites[i].worldY + this.sprites[i].halfHeight)) < this.sprites[i].halfHeight && Math.abs(this.player.worldZ + this.player.halfDepth - (this.sprites[i].worldZ + this.sprites[i].halfDepth)) < this.sprites[i].halfDepth && this.sprites[i].kind < 6) {
          this.nearestX = this.sprites[i].worldY;
          this.nearestY = this.sprites[i].worldZ;
          this.nearestDist = this.sprites[i].worldX;
          this.aimColor = 16711680;
        }
      }

      // The aim point is the target's offset projected with the scale for its depth. With no
      // target it is the player's own offset, projected at depth 127.
      int depth = this.nearestDist >> 3;
      this.aimX = this.viewport.posX + (this.nearestX * this.tileProps[15 + depth] >> 8);
      this.aimY = this.viewport.posY + (this.nearestY * this.tileProps[15 + depth] >> 8);
    }
  }

  /**
   * Maps depth to one of eight image frames using the thresholds 12, 18, 25, 36, 51, 71 and 98:
   * depth 40 gives 4, 12 gives 0, and anything above 98 gives 7.
   */
  private int depthFrame(int distance) {
    int index = 0;
    if (distance > 12) {
      ++index;
      if (distance > 18) {
        ++index;
        if (distance > 25) {
          ++index;
          if (distance > 36) {
            ++index;
            if (distance > 51) {
              ++index;
              if (distance > 71) {
                ++index;
                if (distance > 98) {
                  ++index;
                }
              }
            }
          }
        }
      }
    }

    return index;
  }

  /**
   * Moves the occupants of slots 0-9, runs their explosions, resolves those that reach the
   * player's depth, projects the rest and lets some fire. It then spawns this tick's script
   * records into free slots.
   */
  private void updateSprites() {
    for (int i = 0; i < 10; ++i) {
      if (this.sprites[i] != null) {
        if (this.sprites[i].animFrame == 0) {
          switch (this.sprites[i].kind) {
            // Kinds 1, 3, 6, 7 and 8 approach by one unit per tick with no sideways motion.
            case 1:
              --this.sprites[i].worldX;
              break;
            case 2:
              // Kind 2 sways along worldY (flag 0) or worldZ (any other flag) around basePos. It
              // uses wave row rangeCount-1 from tileMap at 144, indexed by a phase that steps 2
              // per tick, so one sway lasts 32 ticks; rangeCount 0 means no sway.
              if (this.spriteFlags[i] == 0) {
                this.animPhaseX[i] += 2;
                if (this.animPhaseX[i] >= 64) {
                  this.animPhaseX[i] = 0;
                }

                this.sprites[i].worldY = this.basePos[i];
                if (this.rangeCount[i] > 0) {
                  this.sprites[i].worldY += this.tileMap[144 + (this.rangeCount[i] - 1 << 6) + this.animPhaseX[i]];
                }

                --this.sprites[i].worldX;
                break;
              }

              this.animPhaseY[i] += 2;
              if (this.animPhaseY[i] >= 64) {
                this.animPhaseY[i] = 0;
              }

              this.sprites[i].worldZ = this.basePos[i];
              if (this.rangeCount[i] > 0) {
                this.sprites[i].worldZ += this.tileMap[144 + (this.rangeCount[i] - 1 << 6) + this.animPhaseY[i]];
              }

              --this.sprites[i].worldX;
              break;
            case 3:
              --this.sprites[i].worldX;
              break;
            case 4:
              // Kind 4 crosses along worldY (flag 0) or worldZ, moving 2 and 3 units on
              // alternating ticks. It heads towards negative values when its phase is 1 and
              // towards positive otherwise, while approaching by 2 units per tick.
              if (this.spriteFlags[i] == 0) {
                if (this.tick % 2 == 0) {
                  if (this.animPhaseX[i] == 1) {
                    this.sprites[i].worldY -= 2;
                  } else {
                    this.sprites[i].worldY += 2;
                  }
                } else if (this.animPhaseX[i] == 1) {
                  this.sprites[i].worldY -= 3;
                } else {
                  this.sprites[i].worldY += 3;
                }
              } else if (this.tick % 2 == 0) {
                if (this.animPhaseY[i] == 1) {
                  this.sprites[i].worldZ -= 2;
                } else {
                  this.sprites[i].worldZ += 2;
                }
              } else if (this.animPhaseY[i] == 1) {
                this.sprites[i].worldZ -= 3;
              } else {
                this.sprites[i].worldZ += 3;
              }

              this.sprites[i].worldX -= 2;
              break;
            case 5:
              // Kind 5 circles the centre. Its X and Y phases start 16 steps apart in a 64-step
              // wave row, and the Y phase gains an extra step every tenth tick, so the path
              // drifts. spinIndex picks the row, and 0 pins the sprite to the centre.
              ++this.animPhaseX[i];
              if (this.animPhaseX[i] >= 64) {
                this.animPhaseX[i] = 0;
              }

              ++this.animPhaseY[i];
              if (this.tick % 10 == 0) {
                ++this.animPhaseY[i];
              }

              if (this.animPhaseY[i] >= 64) {
                this.animPhaseY[i] = 0;
              }

              if (this.spinIndex[i] == 0) {
                this.sprites[i].worldY = 0;
                this.sprites[i].worldZ = 0;
              } else {
                int row = 144 + 64 * (this.spinIndex[i] - 1);
                this.sprites[i].worldZ = this.tileMap[row + this.animPhaseY[i]];
                byte swing = this.tileMap[row + this.animPhaseX[i]];
                // Flag bit 4 mirrors the sideways coordinate.
                if ((this.spriteFlags[i] & 4) == 0) {
                  this.sprites[i].worldY = swing;
                } else {
                  this.sprites[i].worldY = -swing;
                }
              }

              // Every 30 ticks, spinIndex steps towards rangeCount while bit 2 is set and towards
              // basePos otherwise, flipping bit 2 at each limit, so the row swings between the two
              // bounds.
              if (this.tick % 30 == 0) {
                if ((this.spriteFlags[i] & 2) == 2) {
                  ++this.spinIndex[i];
                  if (this.spinIndex[i] >= this.rangeCount[i]) {
                    this.spinIndex[i] = this.rangeCount[i];
                    this.spriteFlags[i] -= 2;
                  }
                } else {
                  --this.spinIndex[i];
                  if (this.spinIndex[i] <= this.basePos[i]) {
                    this.spinIndex[i] = this.basePos[i];
                    this.spriteFlags[i] += 2;
                  }
                }
              }

              // While bit 1 is clear the sprite is still approaching, at 3 per tick until depth
              // 64. Bit 1 is then set, and the sprite hovers at 64 plus a 64-step table from
              // tileMap at 464.
              if ((this.spriteFlags[i] & 1) == 0) {
                this.sprites[i].worldX -= 3;
                if (this.sprites[i].worldX <= 64) {
                  ++this.spriteFlags[i];
                }
                break;
              }

              ++this.animPhaseZ[i];
              if (this.animPhaseZ[i] >= 64) {
                this.animPhaseZ[i] = 0;
              }

              this.sprites[i].worldX = 64 + this.tileMap[464 + this.animPhaseZ[i]];
              break;
            case 6:
              --this.sprites[i].worldX;
              break;
            case 7:
              --this.sprites[i].worldX;
              break;
            case 8:
              --this.sprites[i].worldX;
              break;
            default:
              break;
          }
        }

        if (this.sprites[i].animFrame > 0) {
          if (this.sprites[i].animFrame > 10) {
            --this.sprites[i].animFrame;
            if (this.sprites[i].animFrame == 10) {
              this.sprites[i].animFrame = 8;
            }
          } else {
            ++this.sprites[i].animFrame;
            if (this.sprites[i].kind == 2 && this.sprites[i].animFrame > 7 - this.tileMap[1198 + (this.sprites[i].worldX >> 4)]) {
              this.sprites[i].animFrame += 8;
            }
          }
        } else if (this.sprites[i].health > 0) {
          ++this.sprites[i].health;
          if (this.sprites[i].health > 2) {
            this.sprites[i].health = 0;
          }
        }

        int lifetime;
        if (this.sprites[i].kind == 3) {
          lifetime = 7;
        } else {
          lifetime = 6;
        }

        // End of the explosion. The number of frames shown is lifetime (7 for kind 3, 6 otherwise)
        // minus a per-depth value from tileMap at 1198 + worldX/16; with that value at 2, a kind 1
        // sprite is removed when animFrame reaches 5. A live sprite (animFrame 0) is removed the
        // same way if the value exceeds lifetime.
        if (this.sprites[i].animFrame % 10 > lifetime - this.tileMap[1198 + (this.sprites[i].worldX >> 4)]) {
          if (this.sprites[i].kind == 5) {
            --spawnerCount;
          }

          this.sprites[i] = null;
          --this.spriteCount;

          // Removal marks the slot's spriteOrder entry as 50. The search has no bound and relies
          // on the slot being listed.
          int pos;
          for (pos = 0; this.spriteOrder[pos] != i; ++pos) {
          }

          this.spriteOrder[pos] = 50;
        } else if (this.sprites[i].animFrame == 0 && this.sprites[i].worldX <= this.player.halfWidth) {
          // Kind 3 hits wherever it is on the cross axes, costing 10 energy per unit of its spawn
          // flag (flag 2 costs 20), and then explodes.
          if (this.sprites[i].kind == 3) {
            this.flash = true;
            this.sound.request(6, 255);
            this.energy -= 10 * this.spriteFlags[i];
            if (this.energy <= 0) {
              this.player.animFrame = 1;
              mode = 0;
            }

            this.sprites[i].animFrame = 1;
          } else if (this.sprites[i].animFrame == 0 && this.player.worldY + this.player.halfHeight >= this.sprites[i].worldY - this.sprites[i].halfHeight && this.sprites[i].worldY + this.sprites[i].halfHeight >= this.player.worldY - this.player.halfHeight && this.player.worldZ + this.player.halfDepth >= this.sprites[i].worldZ - this.sprites[i].halfDepth && this.sprites[i].worldZ + this.sprites[i].halfDepth >= this.player.worldZ - this.player.halfDepth) {
            // Pickups: kind 6 gives twin shots, kind 7 gives the beam and cancels a pending beam,
            // and kind 8 refills energy. Each is removed without an explosion.
            if (this.sprites[i].kind == 6) {
              this.sound.request(8, 255);
              mode = 2;
              this.sprites[i] = null;
              --this.spriteCount;

              int pos;
              for (pos = 0; this.spriteOrder[pos] != i; ++pos) {
              }

              this.spriteOrder[pos] = 50;
            } else if (this.sprites[i].kind == 7) {
              this.sound.request(8, 255);
              mode = 1;
              fireRequested = false;
              aimAtTarget = false;
              this.sprites[i] = null;
              --this.spriteCount;

              int pos;
              for (pos = 0; this.spriteOrder[pos] != i; ++pos) {
              }

              this.spriteOrder[pos] = 50;
            } else if (this.sprites[i].kind == 8) {
              this.sound.request(7, 255);
              this.energy = 100;
              this.sprites[i] = null;
              --this.spriteCount;

              int pos;
              for (pos = 0; this.spriteOrder[pos] != i; ++pos) {
              }

              this.spriteOrder[pos] = 50;
            } else {
              // A rammed enemy costs 25 energy, explodes and still scores as if shot.
              this.sound.request(5, 255);
              this.energy -= 25;
              if (this.energy <= 0) {
                this.player.animFrame = 1;
                mode = 0;
              }

              this.sprites[i].animFrame = 1;
              // Points are the per-kind value from tileMap at 1193, times pointValue (the spawn
              // hit count), times scoreMultiplier when it is non-zero: a value v with 3 hits and
              // multiplier 2 gives 6v. The owner's high score follows the score upward.
              int points = this.tileMap[1193 + this.sprites[i].kind - 1] * this.pointValue[i];
              if (this.scoreMultiplier[i] != 0) {
                points *= this.scoreMultiplier[i];
              }

              this.score += points;
              if (this.score > tunnel.highScore) {
                tunnel.highScore = this.score;
              }

              this.sound.request(4, 255);
            }
          } else {
            if (this.sprites[i].kind == 5) {
              --spawnerCount;
            }

            this.sprites[i] = null;
            --this.spriteCount;

            int pos;
            for (pos = 0; this.spriteOrder[pos] != i; ++pos) {
            }

            this.spriteOrder[pos] = 50;
          }
        } else {
          // Projection: the screen position is the viewport centre plus the world offset times the
          // depth scale tileProps[15 + worldX/8], shifted right by 8. The frame, drawing offset
          // and width come from the kind's 16-entry block starting at tileProps 38.
          int depth = this.sprites[i].worldX >> 3;
          this.sprites[i].screenX = this.viewport.posX + (this.sprites[i].worldY * this.tileProps[15 + depth] >> 8);
          this.sprites[i].screenY = this.viewport.posY + (this.sprites[i].worldZ * this.tileProps[15 + depth] >> 8);
          this.sprites[i].frame = this.depthFrame(this.sprites[i].worldX);
          int frameIndex = 16 * (this.sprites[i].kind - 1) + this.sprites[i].frame;
          this.sprites[i].offsetX = this.tileProps[38 + frameIndex];
          this.sprites[i].width = this.tileProps[46 + frameIndex];
          // Enemy fire for kinds 2, 4 and 5. nextInt()>>28 is uniform in -8..7, so adding 8 gives
          // 0..15, and a multiplier m fires with a chance of m/16 per tick (4 gives 25%). Fire is
          // limited to 20 enemy shots and 50 listed sprites.
          if (this.activeCount < 50 && this.enemyShotCount < 20 && this.sprites[i].kind < 6 && this.sprites[i].kind != 1 && this.sprites[i].kind != 3 && (random.nextInt() >> 28) + 8 < this.scoreMultiplier[i]) {
            byte slot;
            for (slot = 30; this.sprites[slot] != null; ++slot) {
            }

            this.sprites[slot] = new Actor(8, 8);
            this.sprites[slot].kind = 10;
            this.sprites[slot].halfWidth = 2;
            this.sprites[slot].halfHeight = 4;
            this.sprites[slot].halfDepth = 4;
            this.sprites[slot].worldY = this.sprites[i].worldY;
            this.sprites[slot].worldZ = this.sprites[i].worldZ;
            this.sprites[slot].worldX = this.sprites[i].worldX - this.sprites[i].halfWidth;
            this.sprites[slot].screenX = this.sprites[i].screenX;
            this.sprites[slot].screenY = this.sprites[i].screenY;
            this.sprites[slot].image = this.shotImage;
            // Kinds 4 and 5 aim: each sideways step is the offset to the player times 8/depth,
            // matching the 8 depth units the shot covers per tick, so the shot travels towards
            // where the player was when it fired. Kind 2 shots fly straight.
            if (this.sprites[i].kind >= 4 && this.sprites[i].worldX > 0) {
              this.shotDx[slot - 30] = 8 * (this.player.worldY - this.sprites[i].worldY) / this.sprites[i].worldX;
              this.shotDy[slot - 30] = 8 * (this.player.worldZ - this.sprites[i].worldZ) / this.sprites[i].worldX;
            } else {
              this.shotDx[slot - 30] = 0;
              this.shotDy[slot - 30] = 0;
            }

            this.sprites[slot].offsetX = 0;
            this.spriteOrder[this.activeCount] = slot;
            ++this.enemyShotCount;
            ++this.activeCount;
          }
        }
      }
    }

    // Spawning: each non-zero buffer entry takes the lowest free slot from 0 to 9, which exists
    // because spriteCount is below 10. Script positions are scaled: x*2/4 for kind 1 and x*2/5 for
    // kinds 3, 6, 7 and 8.
    if (this.spriteCount < 10 && this.activeCount < 50) {
      for (int entry = 0; entry < 5; ++entry) {
        if (this.spawnTypes[entry] > 0 && this.spriteCount < 10 && this.activeCount < 50) {
          byte slot;
          for (slot = 0; this.sprites[slot] != null; ++slot) {
          }

          switch (this.spawnTypes[entry]) {
            case 1:
              this.sprites[slot] = new Actor(11, 32);
              this.sprites[slot].kind = 1;
              this.sprites[slot].image = this.ballImage;
              this.sprites[slot].worldY = (this.spawnX[entry] << 1) / 4;
              this.sprites[slot].worldZ = (this.spawnY[entry] << 1) / 4;
              this.sprites[slot].halfWidth = 8;
              this.sprites[slot].halfHeight = 19;
              this.sprites[slot].halfDepth = 19;
              this.pointValue[slot] = this.spawnHits[entry];
              this.hitsLeft[slot] = this.spawnHits[entry];
              break;
            case 2:
              this.sprites[slot] = new Actor(8, 27);
              this.sprites[slot].kind = 2;
              this.sprites[slot].image = this.turretImage;
              this.sprites[slot].halfWidth = 8;
              this.sprites[slot].halfHeight = 16;
              this.sprites[slot].halfDepth = 13;
              this.pointValue[slot] = this.spawnHits[entry];
              this.hitsLeft[slot] = this.spawnHits[entry];
              this.scoreMultiplier[slot] = this.spawnMultiplier[entry];
              // With flag 0 the sprite sways along worldY around 5*base, with worldZ = -x.
              // Otherwise it sways along worldZ around -5*base, with worldY = 2x/5. The script y,
              // times 4, sets the starting phase.
              if (this.spawnFlag[entry] == 0) {
                this.basePos[slot] = 5 * this.spawnBase[entry];
                this.rangeCount[slot] = this.spawnRange[entry];
                this.animPhaseX[slot] = 4 * this.spawnY[entry];
                this.sprites[slot].worldY = this.basePos[slot];
                if (this.rangeCount[slot] > 0) {
                  this.sprites[slot].worldY += this.tileMap[144 + (this.rangeCount[slot] - 1 << 6) + this.animPhaseX[slot]];
                }

                this.sprites[slot].worldZ = -this.spawnX[entry];
              } else {
                this.basePos[slot] = -5 * this.spawnBase[entry];
                this.rangeCount[slot] = this.spawnRange[entry];
                this.animPhaseY[slot] = 4 * this.spawnY[entry];
                this.sprites[slot].worldY = (this.spawnX[entry] << 1) / 5;
                this.sprites[slot].worldZ = this.basePos[slot];
                if (this.rangeCount[slot] > 0) {
                  this.sprites[slot].worldZ += this.tileMap[144 + (this.rangeCount[slot] - 1 << 6) + this.animPhaseY[slot]];
                }
              }

              this.spriteFlags[slot] = this.spawnFlag[entry];
              break;
            case 3:
              this.sprites[slot] = new Actor(9, 24);
              this.sprites[slot].kind = 3;
              this.sprites[slot].image = this.heavyImage;
              this.sprites[slot].worldY = (this.spawnX[entry] << 1) / 5;
              this.sprites[slot].worldZ = (this.spawnY[entry] << 1) / 5;
              this.sprites[slot].halfWidth = 8;
              this.sprites[slot].halfHeight = 14;
              this.sprites[slot].halfDepth = 11;
              this.pointValue[slot] = this.spawnHits[entry];
              this.hitsLeft[slot] = this.spawnHits[entry];
              this.spriteFlags[slot] = this.spawnFlag[entry];
              break;
            case 4: {
              this.sprites[slot] = new Actor(7, 16);
              this.sprites[slot].kind = 4;
              this.sprites[slot].image = this.tankImage;
              this.sprites[slot].halfWidth = 8;
              this.sprites[slot].halfHeight = 16;
              this.sprites[slot].halfDepth = 8;
              this.pointValue[slot] = this.spawnHits[entry];
              this.hitsLeft[slot] = this.spawnHits[entry];
              this.scoreMultiplier[slot] = this.spawnMultiplier[entry];
              int flag = this.spawnFlag[entry];
              // Kind 4 starts at the side it leaves from: with phase 1 it starts at +80 and moves
              // towards negative values, otherwise it starts at -80, on worldY for flag 0 and on
              // worldZ otherwise. The script x gives the other coordinate, negated for flag 0.
              if (flag == 0) {
                this.animPhaseX[slot] = this.spawnY[entry];
                this.sprites[slot].worldZ = -this.spawnX[entry];
                if (this.animPhaseX[slot] == 1) {
                  this.sprites[slot].worldY = 80;
                } else {
                  this.sprites[slot].worldY = -80;
                }
              } else {
                this.animPhaseY[slot] = this.spawnY[entry];
                this.sprites[slot].worldY = this.spawnX[entry];
                if (this.animPhaseY[slot] == 1) {
                  this.sprites[slot].worldZ = 80;
                } else {
                  this.sprites[slot].worldZ = -80;
                }
              }

              this.spriteFlags[slot] = flag;
              break;
            }
            case 5:
              this.sprites[slot] = new Actor(6, 21);
              this.sprites[slot].kind = 5;
              this.sprites[slot].image = this.spinnerImage;
              this.sprites[slot].halfWidth = 8;
              this.sprites[slot].halfHeight = 11;
              this.sprites[slot].halfDepth = 9;
              this.animPhaseZ[slot] = 0;
              this.pointValue[slot] = this.spawnHits[entry];
              this.hitsLeft[slot] = this.spawnHits[entry];
              this.scoreMultiplier[slot] = this.spawnMultiplier[entry];
              // Spawn flag 1 becomes mirror bit 4. Bit 2 (growing) is added when the starting row
              // is 8 or less, and bit 1 (arrived) starts clear.
              this.spriteFlags[slot] = 4 * this.spawnFlag[entry];
              this.spinIndex[slot] = this.spawnX[entry];
              this.basePos[slot] = this.spawnBase[entry];
              this.rangeCount[slot] = this.spawnRange[entry];
              this.animPhaseY[slot] = this.spawnY[entry];
              // The X phase starts 16 steps after the Y phase and wraps at 64: y 50 gives 66-64 =
              // 2.
              this.animPhaseX[slot] = this.spawnY[entry] + 16;
              if (this.animPhaseX[slot] >= 64) {
                this.animPhaseX[slot] -= 64;
              }

              if (this.spinIndex[slot] == 0) {
                this.sprites[slot].worldY = 0;
                this.sprites[slot].worldZ = 0;
              } else {
                int row = 144 + 64 * (this.spinIndex[slot] - 1);
                byte swing = this.tileMap[row + this.animPhaseX[slot]];
                if ((this.spriteFlags[slot] & 4) == 0) {
                  this.sprites[slot].worldY = swing;
                } else {
                  this.sprites[slot].worldY = -swing;
                }

                this.sprites[slot].worldZ = this.tileMap[row + this.animPhaseY[slot]];
              }

              if (this.spinIndex[slot] <= 8) {
                this.spriteFlags[slot] += 2;
              }

              // Counted so that the script waits until every kind 5 sprite is gone.
              ++spawnerCount;
              break;
            case 6:
              this.sprites[slot] = new Actor(5, 18);
              this.sprites[slot].kind = 6;
              this.sprites[slot].image = this.twinShotImage;
              this.sprites[slot].worldY = (this.spawnX[entry] << 1) / 5;
              this.sprites[slot].worldZ = (this.spawnY[entry] << 1) / 5;
              this.sprites[slot].halfWidth = 4;
              this.sprites[slot].halfHeight = 18;
              this.sprites[slot].halfDepth = 18;
              break;
            case 7:
              this.sprites[slot] = new Actor(5, 18);
              this.sprites[slot].kind = 7;
              this.sprites[slot].image = this.beamImage;
              this.sprites[slot].worldY = (this.spawnX[entry] << 1) / 5;
              this.sprites[slot].worldZ = (this.spawnY[entry] << 1) / 5;
              this.sprites[slot].halfWidth = 4;
              this.sprites[slot].halfHeight = 18;
              this.sprites[slot].halfDepth = 18;
              break;
            case 8:
              this.sprites[slot] = new Actor(5, 18);
              this.sprites[slot].kind = 8;
              this.sprites[slot].image = this.energyImage;
              this.sprites[slot].worldY = (this.spawnX[entry] << 1) / 5;
              this.sprites[slot].worldZ = (this.spawnY[entry] << 1) / 5;
              this.sprites[slot].halfWidth = 4;
              this.sprites[slot].halfHeight = 18;
              this.sprites[slot].halfDepth = 18;
              break;
            default:
              break;
          }

          // Equals 16*(kind-1) + 7, frame 7, which depthFrame gives for the spawn depth 127. Each
          // kind owns 16 tileProps entries from 38: 8 offsets, then 8 widths at +8.
          int frameIndex = 16 * this.sprites[slot].kind - 9;
          this.sprites[slot].offsetX = this.tileProps[38 + frameIndex];
          this.sprites[slot].width = this.tileProps[46 + frameIndex];
          this.sprites[slot].screenX = this.viewport.posX + (this.sprites[slot].worldY * this.tileProps[30] >> 8);
          this.sprites[slot].screenY = this.viewport.posY + (this.sprites[slot].worldZ * this.tileProps[30] >> 8);
          this.sprites[slot].raised = false;
          // Every spawn starts at depth 127, which matches the projection scale tileProps[30] used
          // above, since 15 + 127/8 = 30.
          this.sprites[slot].worldX = 127;
          this.sprites[slot].animFrame = 0;
          this.sprites[slot].health = 0;
          this.sprites[slot].frame = 7;
          ++this.spriteCount;
          // Appended to the draw order; the sort at the end of the tick moves it into place.
          this.spriteOrder[this.activeCount] = slot;
          ++this.activeCount;
        }
      }
    }

    --this.budget;
  }

  /**
   * Applies the beam, if one was requested this tick, then advances and resolves the player's
   * shots.
   */
  protected void checkHits() {
    if (fireRequested) {
      targetIndex = 10;
      if (this.spriteCount > 0) {
        // Walks the draw order from its end, which after the previous tick's far-first sort holds
        // the nearest sprites. The beam therefore strikes the nearest enemy within 16 of the
        // player's position on both cross axes.
        for (int i = this.activeCount - 1; i >= 0; --i) {
          byte index = this.spriteOrder[i];
          if (index < 50) {
            Actor sprite = this.sprites[index];
            if (sprite != null && sprite.kind < 6 && sprite.animFrame == 0 && this.player.worldY + 16 >= sprite.worldY - sprite.halfHeight && sprite.worldY + sprite.halfHeight >= this.player.worldY - 16 && this.player.worldZ + 16 >= sprite.worldZ - sprite.halfDepth && sprite.worldZ + sprite.halfDepth >= this.player.worldZ - 16) {
              aimAtTarget = true;
              currentFrame = this.sprites[index].worldX >> 3;
              targetX = this.sprites[index].screenX;
              targetY = this.sprites[index].screenY;
              targetIndex = index;
              // The beam deals 2 damage to one sprite per shot. A kill scores like any other; a
              // survivor is marked as hit (health 1) with its indicator at the struck screen
              // point.
              this.hitsLeft[index] -= 2;
              if (this.hitsLeft[index] <= 0) {
                this.sprites[index].animFrame = 1;
                if (this.sprites[index].kind == 3) {
                  this.sound.request(6, 255);
                } else {
                  this.sound.request(5, 255);
                }

                int points = this.tileMap[1193 + this.sprites[index].kind - 1] * this.pointValue[index];
                if (this.scoreMultiplier[index] != 0) {
                  points *= this.scoreMultiplier[index];
                }

                this.score += points;
                if (this.score > tunnel.highScore) {
                  tunnel.highScore = this.score;
                }
                break;
              }

              this.sprites[index].indicatorX = targetX - this.viewport.posX;
              this.sprites[index].indicatorY = targetY - this.viewport.posY;
              this.sprites[index].health = 1;
              this.sound.request(4, 255);
              break;
            }
          }
        }
      }
    }

    if (this.shotCount > 0) {
      for (int shot = 10; shot < 30; ++shot) {
        if (this.sprites[shot] != null) {
          this.sprites[shot].worldX += 8;
          // Player shots move 8 depth units per tick and vanish at 128. Each deals 1 damage to the
          // first live enemy it overlaps, in slot order, and is removed by that hit.
          if (this.sprites[shot].worldX < 128) {
            for (int enemy = 0; enemy < 10; ++enemy) {
              if (this.sprites[enemy] != null && this.sprites[enemy].animFrame == 0 && this.sprites[enemy].kind < 6 && this.sprites[shot].collidesWith(this.sprites[enemy])) {
                --this.hitsLeft[enemy];
                if (this.hitsLeft[enemy] <= 0) {
                  this.sprites[enemy].animFrame = 1;
                  if (this.sprites[enemy].kind == 3) {
                    this.sound.request(6, 255);
                  } else {
                    this.sound.request(5, 255);
                  }

                  int points = this.tileMap[1193 + this.sprites[enemy].kind - 1] * this.pointValue[enemy];
                  if (this.scoreMultiplier[enemy] != 0) {
                    points *= this.scoreMultiplier[enemy];
                  }

                  this.score += points;
                  if (this.score > tunnel.highScore) {
                    tunnel.highScore = this.score;
                  }
                } else {
                  this.sprites[enemy].indicatorX = this.sprites[shot].screenX - this.viewport.posX;
                  this.sprites[enemy].indicatorY = this.sprites[shot].screenY - this.viewport.posY;
                  this.sprites[enemy].health = 1;
                  this.sound.request(4, 255);
                }

                this.sprites[shot] = null;
                int pos = 0;
                --this.shotCount;
                for (; this.spriteOrder[pos] != shot; ++pos) {
                }

                this.spriteOrder[pos] = 50;
                break;
              }
            }
          } else {
            this.sprites[shot] = null;
            --this.shotCount;

            int pos;
            for (pos = 0; this.spriteOrder[pos] != shot; ++pos) {
            }

            this.spriteOrder[pos] = 50;
          }

          if (this.sprites[shot] != null) {
            int depth = this.sprites[shot].worldX >> 3;
            this.sprites[shot].screenX = this.viewport.posX + (this.sprites[shot].worldY * this.tileProps[15 + depth] >> 8);
            this.sprites[shot].screenY = this.viewport.posY + (this.sprites[shot].worldZ * this.tileProps[15 + depth] >> 8);
            // The shot's drawing offset depends on depth through two tables in tileMap (1198, then
            // 1183); enemy shots use 1206 and 1188.
            this.sprites[shot].offsetX = this.tileMap[1183 + this.tileMap[1198 + (depth >> 1)]];
          }
        }
      }
    }

    --this.budget;
  }

  /**
   * Moves enemy shots 8 units per tick towards the player, removes them once they pass depth 0,
   * and applies their hits.
   */
  protected void updateEnemyShots() {
    for (int shot = 30; shot < 50; ++shot) {
      if (this.sprites[shot] != null) {
        this.sprites[shot].worldY += this.shotDx[shot - 30];
        this.sprites[shot].worldZ += this.shotDy[shot - 30];
        this.sprites[shot].worldX -= 8;
        if (this.sprites[shot].worldX < 0) {
          this.sprites[shot] = null;
          --this.enemyShotCount;

          int pos;
          for (pos = 0; this.spriteOrder[pos] != shot; ++pos) {
          }

          this.spriteOrder[pos] = 50;
        } else if (this.player.animFrame == 0 && this.player.collidesWith(this.sprites[shot])) {
          this.energy -= 10;
          if (this.energy <= 0) {
            this.player.animFrame = 1;
            this.sound.request(5, 255);
            mode = 0;
          }

          this.sprites[shot] = null;
          --this.enemyShotCount;

          int pos;
          for (pos = 0; this.spriteOrder[pos] != shot; ++pos) {
          }

          this.spriteOrder[pos] = 50;
        }

        if (this.sprites[shot] != null) {
          int depth = this.sprites[shot].worldX >> 3;
          this.sprites[shot].screenX = this.viewport.posX + (this.sprites[shot].worldY * this.tileProps[15 + depth] >> 8);
          this.sprites[shot].screenY = this.viewport.posY + (this.sprites[shot].worldZ * this.tileProps[15 + depth] >> 8);
          this.sprites[shot].offsetX = this.tileMap[1188 + this.tileMap[1206 + (depth >> 1)]];
        }
      }
    }

    --this.budget;
  }

  // quicksort of the draw order by distance, farthest first
  private void sortSprites(int low, int high) {
    ++this.sortDepth;
    // Hoare-style partition over spriteOrder[low..high] inclusive, by descending worldX of the
    // referenced sprites. Every entry must reference a non-null sprite, and removed entries are
    // set to 50, the non-null sentinel.
    int left = low;
    int right = high;
    // The pivot is the middle entry's depth; the inner scans stop at the range bounds, so equal
    // keys and sentinels cannot run outside the range.
    int pivot = this.sprites[this.spriteOrder[(left + right) / 2]].worldX;

    while (left <= right) {
      while (left < high && this.sprites[this.spriteOrder[left]].worldX > pivot) {
        ++left;
      }

      while (right > low && this.sprites[this.spriteOrder[right]].worldX < pivot) {
        --right;
      }

      if (left <= right) {
        byte swap = this.spriteOrder[left];
        this.spriteOrder[left] = this.spriteOrder[right];
        this.spriteOrder[right] = swap;
        ++left;
        --right;
      }
    }

    if (low < right) {
      this.sortSprites(low, right);
    }

    if (left < high) {
      this.sortSprites(left, high);
    }

    --this.sortDepth;
  }

  /**
   * Enters full-screen mode and starts the game thread. Each call starts another thread running
   * run().
   */
  public void start() {
    this.setFullScreenMode(true);
    this.running = true;
    (new Thread(this)).start();
  }

  /**
   * Little-endian signed 16-bit read: the bytes 0x34, 0x12 give 4660, and a high byte of 0x80 or
   * more gives a negative value.
   */
  private short readShort(byte[] data, int offset) {
    return (short) ((data[offset] & 255) + ((data[offset + 1] & 255) << 8));
  }

  /**
   * Main loop of the game thread. Each pass picks a phase from inGame and Tunnel.running, then
   * handles the end of a level and the ending screen. Many of its waits are busy loops on flags
   * written by the UI thread or by loadGfx.
   */
  public void run() {
    while (this.running) {
      // While hidden is set, the loop spins without sleeping until hidden is cleared.
      if (this.hidden) {
        continue;
      }

      this.started = true;
      if (!inGame) {
        // Title screen: shows title.png, starts sound 0, loads the graphics if loadPending is set,
        // and waits for the frame to be drawn, then for a key or 3 seconds. Clearing
        // Tunnel.running afterwards sends the next pass to the menu hand-off or the level start.
        if (Tunnel.running) {
          try {
            keyHeld = false;
            titleLoaded = null;
            this.titleImage = null;
            initScreen(0);
            this.titleImage = Image.createImage("/title.png");
            this.frameDrawn = false;
            blanked = false;
            this.repaint();
            this.serviceRepaints();
            this.sound.request(0, 255);
            this.sound.play();
            if (this.loadPending) {
              imagesPending = true;
              this.loadGfx(true);
              this.loadPending = false;
            }

            while (!this.frameDrawn) {
            }

            long now;
            long shownAt = now = System.currentTimeMillis();
            while (!keyHeld && now - shownAt < 3000L) {
              now = System.currentTimeMillis();
              Thread.yield();
            }

            titleLoaded = null;
            this.titleImage = null;
          } catch (Exception e) {
          }

          Tunnel.running = false;
        } else {
          // With no level requested, the screen is blanked and control passes to the pause menu
          // after a quit, or to the main menu otherwise; hidden and suspended then keep this loop
          // idle.
          if (!levelRequested) {
            blanked = true;
            this.repaint();
            this.serviceRepaints();
            blanked = false;
            if (quitRequested) {
              this.setFullScreenMode(false);
              this.hidden = true;
              this.suspended = true;
              tunnel.showPauseMenu();
            } else {
              this.setFullScreenMode(false);
              this.hidden = true;
              this.suspended = true;
              tunnel.showMainMenu();
            }

            Thread.yield();
            continue;
          }

          // Level start: Tunnel.running makes paint show the story text rather than the game.
          Tunnel.running = true;
          imagesPending = true;
          this.cancelGfxLoad();

          while (imagesPending) {
          }

          try {
            initScreen(0);
            this.titleImage = Image.createImage("/title.png");
            this.frameDrawn = false;
            titleActive = true;
            // Scrolls this level's text until a key clears titleActive, repainting every 50 ms.
            startScroll(0);
            blanked = false;

            do {
              this.repaint();

              try {
                Thread.sleep(50L);
                this.serviceRepaints();
              } catch (Exception e) {
              }
            } while (titleActive);
          } catch (Exception e) {
          }

          this.viewport.advance(1);
          this.viewport.advance(1);
          this.viewport.advance(1);
          this.viewport.advance(1);
          this.viewport.advance(1);
          titleLoaded = null;
          this.titleImage = null;
          clearMessages();
          // loadGfx clears imagesPending, so the spin below ends as soon as loadGfx returns.
          imagesPending = true;
          this.loadGfx(false);

          while (imagesPending) {
          }

          // loadLevel clears levelRequested at the end of its reset, which ends the wait below.
          this.loadLevel();

          while (levelRequested) {
          }

          // Switches to the tick loop; Tunnel.running false makes paint draw the play area.
          inGame = true;
          quitRequested = false;
          Tunnel.running = false;
        }
      } else {
        // One pass per tick of about 70 ms, until the level ends or the player quits. The order
        // matters: the script fills the spawn buffers before updateSprites reads them, the
        // viewport moves before updatePlayer derives the player from it, and checkHits uses the
        // draw order sorted in the previous tick.
        while (!this.levelEnded && !quitRequested) {
          if (this.hidden) {
            continue;
          }

          long frameStart = System.currentTimeMillis();
          ++this.tick;
          if (!levelComplete && !gameOver && spawnerCount == 0 && this.tick % 5 == 0) {
            int entry;
            // Every 5 ticks, while no kind 5 sprite is alive, the script clock spawnTimer advances
            // and every record whose time has come is read, at most five per step. Record layout:
            // type, x, y; for types below 6 then flag (not type 1), hits, multiplier (not types 1 and
            // 3), and base and range (types 2 and 5 only). So type 1 takes 4 bytes, type 3 takes
            // 5, type 4 takes 6, types 2 and 5 take 8, and types 6 to 8 take 3. Each record is
            // followed by a 2-byte little-endian time for the next one.
            for (entry = 0; this.spawnTimer >= this.nextSpawnTime && entry < 5; ++entry) {
              byte type = this.levelData[this.levelPos];
              ++this.levelPos;
              this.spawnX[entry] = this.levelData[this.levelPos];
              ++this.levelPos;
              this.spawnY[entry] = this.levelData[this.levelPos];
              ++this.levelPos;
              if (type < 6) {
                if (type != 1) {
                  this.spawnFlag[entry] = this.levelData[this.levelPos];
                  ++this.levelPos;
                }

                this.spawnHits[entry] = this.levelData[this.levelPos];
                ++this.levelPos;
                if (type != 1 && type != 3) {
                  this.spawnMultiplier[entry] = this.levelData[this.levelPos];
                  ++this.levelPos;
                }

                if (type == 2 || type == 5) {
                  this.spawnBase[entry] = this.levelData[this.levelPos];
                  ++this.levelPos;
                  this.spawnRange[entry] = this.levelData[this.levelPos];
                  ++this.levelPos;
                }
              }

              this.spawnTypes[entry] = type;
              // After the last record, nextSpawnTime becomes 999, beyond the 330 steps at which
              // the level completes, so no further record is read.
              if (this.levelPos < this.levelLength) {
                this.scratch[0] = this.levelData[this.levelPos];
                this.scratch[1] = this.levelData[this.levelPos + 1];
                this.nextSpawnTime = this.readShort(this.scratch, 0);
                this.levelPos += 2;
              } else {
                this.nextSpawnTime = 999;
              }
            }

            // Buffer entries not filled in this step are cleared, so updateSprites spawns only
            // fresh records.
            for (; entry < 5; ++entry) {
              this.spawnTypes[entry] = 0;
            }

            ++this.spawnTimer;
            // 330 steps of 5 ticks make 1650 ticks, about 115 s at 70 ms per tick, plus any time
            // spent waiting for kind 5 sprites.
            if (this.spawnTimer >= 330) {
              levelComplete = true;
              keyHeld = false;
            }
          } else if (!levelComplete && !gameOver) {
            for (int entry = 0; entry < 5; ++entry) {
              this.spawnTypes[entry] = 0;
            }
          } else {
            ++idleTicks;
            if (idleTicks >= 10 && (keyHeld || idleTicks >= 30)) {
              idleTicks = 0;
              // Game over: shows go7650.png for 3 s, blanks the screen, then hands over to the
              // main menu and leaves the tick loop.
              if (gameOver) {
                this.levelEnded = true;

                try {
                  // Waits until no paint is in progress before replacing titleImage; loadingScreen
                  // keeps new paints from drawing during the swap.
                  while (painting) {
                  }

                  loadingScreen = true;
                  titleLoaded = null;
                  this.titleImage = null;
                  this.cancelGfxLoad();
                  this.titleImage = Image.createImage("/go7650.png");
                  initScreen(1);
                  loadingScreen = false;
                  this.endScreen = true;
                  this.levelEnded = true;
                  blanked = false;
                  this.repaint();
                  this.serviceRepaints();
                  Thread.sleep(3000L);

                  while (painting) {
                  }

                  titleLoaded = null;
                  this.titleImage = null;
                  this.levelEnded = false;
                  this.endScreen = false;

                  try {
                    blanked = true;
                    this.repaint();
                    this.serviceRepaints();
                    Thread.sleep(100L);
                    blanked = false;
                  } catch (Exception e) {
                  }

                  this.setFullScreenMode(false);
                  this.hidden = true;
                  this.suspended = true;
                  tunnel.showMainMenu();
                  break;
                } catch (Exception e) {
                }
              } else {
                // Level complete: moves to the next level and requests it. levelEnded ends this
                // loop, and the next pass of run() starts the level.
                levelComplete = false;
                ++level;
                inGame = false;
                levelRequested = true;
                this.levelEnded = true;
                // After level 5 the ending follows: the ending image for 3 s, then level 6's text
                // from br.all, repainted every 80 ms until a key is pressed, then the main menu.
                if (level == 6) {
                  try {
                    while (painting) {
                    }

                    loadingScreen = true;
                    titleLoaded = null;
                    this.titleImage = null;
                    this.cancelGfxLoad();
                    this.titleImage = Image.createImage("/wd7650.png");
                    initScreen(2);
                    loadingScreen = false;
                    this.endScreen = true;
                    blanked = false;
                    this.repaint();
                    this.serviceRepaints();
                    Thread.sleep(3000L);

                    while (painting) {
                    }

                    try {
                      level = 6;
                      titleActive = true;
                      startScroll(0);
                      blanked = false;

                      do {
                        this.repaint();
                        this.serviceRepaints();

                        try {
                          Thread.sleep(80L);
                        } catch (Exception e) {
                        }
                      } while (titleActive);
                    } catch (Exception e) {
                    }

                    Thread.sleep(100L);
                    clearMessages();
                    titleActive = false;
                    titleLoaded = null;
                    this.titleImage = null;
                    this.endScreen = false;

                    try {
                      blanked = true;
                      this.repaint();
                      this.serviceRepaints();
                      Thread.sleep(100L);
                      blanked = false;
                    } catch (Exception e) {
                    }

                    this.setFullScreenMode(false);
                    this.hidden = true;
                    this.suspended = true;
                    tunnel.showMainMenu();
                    break;
                  } catch (Exception e) {
                  }
                }
              }
            }
          }

          // Per-tick input: the viewport moves first, then the held key is applied.
          this.moveViewport();
          this.handleKey(lastKey);
          // Firing cadence. With Tunnel.options[1] set, a shot fires every 5 ticks without a key.
          // Otherwise the fire key fires at most every 2 ticks, and lastKey is cleared so that one
          // press fires once.
          if (this.player.animFrame == 0 && (Tunnel.options[1] && this.tick - this.lastFireTick >= 5 || !Tunnel.options[1] && (lastKey == KEY_NUM5 || lastKey == -5) && this.tick - this.lastFireTick >= 2)) {
            if (mode == 1) {
              fireRequested = true;
              this.lastFireTick = this.tick;
            } else {
              this.firing = true;
              this.fire();
            }

            if (!Tunnel.options[1]) {
              lastKey = 0;
            }
          }

          this.budget = 3;
          this.updatePlayer();
          this.checkHits();
          this.updateSprites();
          this.updateEnemyShots();
          // Sorts the draw order, then trims trailing 50 entries. With activeCount 5 and the order
          // [a, 50, b, c, 50], the sort over indices 0-4 gives the three sprites by depth followed
          // by 50, 50; trimming stops at index 2, and activeCount becomes 3.
          if (this.activeCount > 0) {
            --this.activeCount;
            if (this.activeCount > 0) {
              this.sortDepth = 0;
              this.sortSprites(0, this.activeCount);
            }

            while (this.activeCount >= 0 && this.spriteOrder[this.activeCount] == 50) {
              --this.activeCount;
            }

            ++this.activeCount;
          }

          blanked = false;
          // Repaints and spins until paint has drawn this frame, so state is not changed in the
          // middle of a draw.
          this.frameDrawn = false;
          this.repaint();
          this.serviceRepaints();

          while (!this.frameDrawn) {
          }

          // Cleared only after the frame was drawn, so a beam requested this tick has been both
          // applied and shown.
          fireRequested = false;
          // Sleeps for the rest of a 70 ms frame: a tick that took 30 ms sleeps 40 ms, and a slow
          // tick does not sleep.
          long wait = 70 - System.currentTimeMillis() + frameStart;
          if (wait > 1L) {
            try {
              Thread.sleep(wait);
            } catch (Exception e) {
            }
          }

          this.sound.play();
        }
      }

      // After the loop, a finished level drops the full-screen image unless the game is over; in
      // that case, on level 6 the ending image is loaded again.
      if (this.levelEnded) {
        this.cancelGfxLoad();
        if (this.delay > 0) {
          --this.delay;
        }

        if (gameOver) {
          try {
            if (level == 6) {
              initScreen(2);
              this.titleImage = Image.createImage("/wd7650.png");
            }
          } catch (Exception e) {
          }
        } else {
          titleLoaded = null;
          this.titleImage = null;
        }
      }

      // While showingEnding is set, each pass reloads the ending image and repaints it.
      if (showingEnding) {
        this.cancelGfxLoad();
        if (this.delay > 0) {
          --this.delay;
        }

        try {
          titleLoaded = null;
          this.titleImage = null;
          initScreen(2);
          this.titleImage = Image.createImage("/wd7650.png");
        } catch (Exception e) {
        }

        blanked = false;
        this.repaint();
        this.serviceRepaints();
      }
    }

  }
}
