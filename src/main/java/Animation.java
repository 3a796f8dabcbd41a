import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Frames are separate encoded images stored back-to-back in one resource and decoded on first use.
 */
public class Animation {
    private long[] crc;
    public int[] frameLengths;
    public Image[] frameCache;
    public Image currentFrame;
    public int visible, frameIndex, frameCount, posX, posY;
    public byte[] sheetData;

    /**
     * count must be at most 5, the size of frameCache. sheetData holds exactly the first count
     * frames; for example, count 2 reads 5617 + 5735 = 11352 bytes.
     */
    public Animation(String name, int count, int x, int y) {
        frameCache = new Image[5];
        crc = new long[256];
        int length = 0;
        posX = 0;
        posY = 0;
        visible = 1;
        // Byte length of each frame image inside the sheet data.
        frameLengths = new int[10];
        frameLengths[0] = 5617;
        frameLengths[1] = 5735;
        frameLengths[2] = 5514;
        frameLengths[3] = 5272;
        frameLengths[4] = 5100;
        frameLengths[5] = 3452;
        frameLengths[6] = 3278;
        frameLengths[7] = 3340;
        frameLengths[8] = 3180;
        frameLengths[9] = 3257;
        for (int i = 0; i < count; i++) {
            frameCache[i] = null;
            length += frameLengths[i];
        }

        sheetData = new byte[length];
        try {
            String path = "/" + name + ".dat";
            InputStream stream = getClass().getResourceAsStream(path);
            GameCanvas.readFully(new DataInputStream(stream), sheetData, sheetData.length);
            stream.close();
            stream = null;
        } catch (Exception e) {
            System.out.println("error " + e + " creating buffer");
        }
        visible = 1;
        frameCount = count;
        posX = x;
        posY = y;
        frameIndex = 0;
        advance(0);
    }

    /**
     * Writes colour set colorSet of colors (eight colours each) into the palette of the frame that
     * starts at byte start of sheetData, and drops that frame's decoded image so advance decodes
     * it again. The PLTE chunk follows the 8-byte signature and the 25-byte IHDR chunk, so its
     * type starts at start + 37 and its colours at start + 41. An offset past the loaded frames is
     * ignored.
     */
    public void update(int[] colors, int colorSet, int start) {
        if (start >= sheetData.length)
            return;
        if (crc[1] == 0) {
            for (int n = 0; n < 256; n++) {
                long c = n;
                for (int k = 0; k < 8; k++)
                    c = (c & 1) != 0 ? 0xedb88320L ^ (c >>> 1) : c >>> 1;
                crc[n] = c;
            }
        }
        for (int i = 0; i < 8; i++) {
            int color = colors[8 * colorSet + i];
            sheetData[start + 41 + 3 * i] = (byte) (color >> 16);
            sheetData[start + 42 + 3 * i] = (byte) (color >> 8);
            sheetData[start + 43 + 3 * i] = (byte) color;
        }
        // The CRC covers the chunk type and the 24 colour bytes.
        long c = 0xffffffffL;
        for (int i = start + 37; i < start + 65; i++)
            c = crc[(int) (c ^ toUnsigned(sheetData[i])) & 0xff] ^ (c >>> 8);
        c ^= 0xffffffffL;
        for (int i = 0; i < 4; i++)
            sheetData[start + 65 + i] = (byte) (c >> (24 - 8 * i));
        int offset = 0;
        for (int i = 0; i < frameCount; i++) {
            if (offset == start)
                frameCache[i] = null;
            offset += frameLengths[i];
        }
    }

    private int toUnsigned(byte b) {
        return b & 0xff;
    }


    /**
     * Wraps to the other end rather than by modulo, so any step past the last frame lands on frame
     * 0. A step of 0 only makes sure the current frame is decoded.
     */
    public int advance(int step) {
        frameIndex += step;
        if (step < 0 && frameIndex < 0)
            frameIndex = frameCount - 1;
        else if (step > 0 && frameIndex >= frameCount)
            frameIndex = 0;
        if (frameCache[frameIndex] == null) {
            // The offset is the sum of the earlier frame lengths, so frame 2 starts at 11352.
            int offset = 0;
            for (int i = 0; i < frameIndex; i++)
                offset += frameLengths[i];

            currentFrame = null;
            try {
                // A decode failure leaves the slot null, so the next call retries.
                frameCache[frameIndex] = Image.createImage(sheetData, offset, frameLengths[frameIndex]);
            } catch (Exception e) {
            }
        }
        currentFrame = frameCache[frameIndex];
        return frameIndex;
    }

    public void paint() {
        // Draws inside a 144x148 window. With no frame, it fills the whole 176x208 screen in the
        // current colour.
        if (visible != 0 && GameCanvas.screenGraphics != null) {
            if (currentFrame != null) {
                GameCanvas.screenGraphics.setClip(16, 0, 144, 148);
                GameCanvas.screenGraphics.drawImage(currentFrame, posX - 113, posY - 113, 0);
            } else {
                GameCanvas.screenGraphics.setClip(0, 0, 176, 208);
                GameCanvas.screenGraphics.fillRect(0, 0, 176, 208);
            }
        }
    }
}
