/*
 * Holds the game-wide static state and the helpers that read its data. loadPak fills pakTable from
 * a pack on the class path, and the load, read and palette methods all index into that one table,
 * so a pack must be loaded before they are called; unload drops it. readPackEntry briefly swaps in
 * another pack to fetch one entry, which lets sound and text come from their own packs. Save data
 * lives in record 1 of the "save" record store. The drawing helpers save and restore the clip
 * where they narrow it and add translucent fills and anchored placement on top of Graphics and
 * DirectGraphics.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/** Shared state of the run, the open data pack, save data, sound and drawing helpers.
 *
 *  A pack (`*.pak` on the class path) is a short entry count, an int length per entry, then the
 *  entries' bytes; `loadPak` reads all of it into `pakTable`, one array per entry.
 */
public final class Resources {
    public static MIDlet midlet;
    public static boolean paused;
    public static boolean exitRequested;
    /** Milliseconds per frame of the game loop. */
    public static int frameDelay = TransitionCanvas.frameDelay;
    /** Set while the board's overlay is shown. */
    public static boolean overlayVisible;
    /** Entries of the open pack, or `null`. */
    public static byte[][] pakTable;
    private static Random random = new Random();

    private Resources() {}

    public static void loadPak(String name) {
        try {
            // A missing resource gives a null stream whose first read throws; that is caught below
            // like any other read error.
            DataInputStream in = new DataInputStream(Resources.class.getResourceAsStream(name));
            // The count is read as a signed short, so a pack holds at most 32767 entries.
            pakTable = new byte[in.readShort()][];
            for (int i = 0; i < pakTable.length; i++) {
                // All arrays are sized first because the lengths precede every body; readFully
                // then fills each one and throws if the stream ends early.
                pakTable[i] = new byte[in.readInt()];
            }
            for (int i = 0; i < pakTable.length; i++) {
                in.readFully(pakTable[i]);
            }
            in.close();
        } catch (Exception e) {
            // Any failure, including a short file, stops the caller with the pack's name in the
            // message.
            throw new RuntimeException("cannot read " + name + ": " + e);
        }
    }

    public static void unload() {
        pakTable = null;
    }

    public static Image loadImage(int i) {
        // The entry must be in an image format the platform decodes, such as the PNGs PakBuilder
        // writes.
        return Image.createImage(pakTable[i], 0, pakTable[i].length);
    }

    public static byte[] readBytes(int i) {
        return pakTable[i];
    }

    public static String loadString(int i) {
        return decodeString(readBytes(i));
    }

    public static String decodeString(byte[] bytes) {
        try {
            return new String(bytes, "UTF-8");
        } catch (Exception e) {
            // Falls back to the platform's default charset only when UTF-8 is rejected.
            return new String(bytes);
        }
    }

    /** Entry `i` of pack `name` as text; the pack open before stays open. */
    public static String readFile(String name, int i) {
        return decodeString(readPackEntry(name, i));
    }

    /** Entry `i` of pack `name`; the pack open before stays open. */
    private static byte[] readPackEntry(String name, int i) {
        // The whole pack is read to get one entry; the saved table is then put back, so callers
        // keep indexing the pack they had open.
        byte[][] open = pakTable;
        loadPak(name);
        byte[] entry = readBytes(i);
        pakTable = open;
        return entry;
    }

    public static String[] split(String text, char c) {
        Vector parts = new Vector();
        int start = 0;
        for (int end; (end = text.indexOf(c, start)) >= 0; start = end + 1) {
            // Each part is trimmed, and the text after the last separator is always added. So "a,
            // b," gives "a", "b" and "", and text without the separator gives one part.
            parts.addElement(text.substring(start, end).trim());
        }
        parts.addElement(text.substring(start).trim());
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    /** Offset of the PNG chunk `type` in `png`. */
    private static int findChunk(byte[] png, String type) {
        // Chunks start after the 8-byte PNG signature. Each is a 4-byte length, a 4-byte type, the
        // data and a 4-byte CRC, so the next one begins 12 + length bytes on; -1 means the type is
        // absent.
        for (int at = 8; at < png.length; at += 12 + readInt(png, at)) {
            if (new String(png, at + 4, 4).equals(type)) {
                return at;
            }
        }
        return -1;
    }

    private static int readInt(byte[] b, int at) {
        // Big-endian, as PNG stores its lengths; & 255 stops each byte from being sign-extended.
        return (b[at] & 255) << 24 | (b[at + 1] & 255) << 16 | (b[at + 2] & 255) << 8 | (b[at + 3] & 255);
    }

    /** The palette of indexed PNG image `i`, as RGB triples. */
    public static byte[] loadRawData(int i) {
        byte[] png = pakTable[i];
        int at = findChunk(png, "PLTE");
        // The data length is three bytes per colour, so the three-colour images from PakBuilder
        // give 9 bytes.
        byte[] palette = new byte[readInt(png, at)];
        System.arraycopy(png, at + 8, palette, 0, palette.length);
        return palette;
    }

    /** Image `i` rebuilt with `palette` (as loadRawData gives it) in place of its own. */
    public static Image createImage(int i, byte[] palette) {
        // Works on a copy, so the pack's entry, and later calls on it, keep the original colours.
        byte[] png = new byte[pakTable[i].length];
        System.arraycopy(pakTable[i], 0, png, 0, png.length);
        int at = findChunk(png, "PLTE");
        // palette must be exactly the chunk's length, as loadRawData returns it: the length field
        // is not rewritten and the CRC goes straight after palette.length bytes.
        System.arraycopy(palette, 0, png, at + 8, palette.length);
        // The chunk's CRC covers its type and data.
        int crc = -1;
        for (int k = at + 4; k < at + 8 + palette.length; k++) {
            crc ^= png[k] & 255;
            for (int bit = 0; bit < 8; bit++) {
                // Bitwise CRC-32 with the reflected polynomial 0xedb88320. -(crc & 1) is all ones
                // when the low bit is set, so the polynomial is XORed in only then. The start
                // value -1 and the inversion after the loop complete the standard PNG CRC.
                crc = (crc >>> 1) ^ (0xedb88320 & -(crc & 1));
            }
        }
        crc = ~crc;
        int end = at + 8 + palette.length;
        // Written big-endian into the four bytes after the data, where PNG keeps the CRC.
        png[end] = (byte) (crc >> 24);
        png[end + 1] = (byte) (crc >> 16);
        png[end + 2] = (byte) (crc >> 8);
        png[end + 3] = (byte) crc;
        return Image.createImage(png, 0, png.length);
    }

    /** The save record, or `null` when nothing was saved yet. */
    public static byte[] readSaveData() {
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            // A store created by this open has no records; the first record added gets ID 1, which
            // is why the record is read and written as 1.
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            // Any store error reads as "no save", the same as a fresh store.
            return null;
        }
    }

    public static void writeSaveData(byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            // The first save adds record 1 and later saves overwrite it, so the store holds at
            // most one record; any store exception is swallowed without a sign to the caller.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** A random number from `lo` to `hi`, both included. */
    public static int randomInt(int lo, int hi) {
        // Example: lo 1 and hi 6 call nextInt(6), giving 0..5, and adding 1 gives 1..6; hi below
        // lo makes nextInt throw.
        return lo + random.nextInt(hi - lo + 1);
    }

    /** `n` with leading zeros to six digits. */
    public static String formatNumber(int n) {
        String digits = "000000" + n;
        // digits.length() - 6 is the number of characters in n: 42 gives "00000042", start 2,
        // "000042"; a seven-digit n starts at 6 and keeps all its digits.
        return digits.substring(Math.min(6, digits.length() - 6));
    }

    /** Plays tone `n` of sound.pak while sound (byte value 1) is on. */
    public static void playTrack(int n) {
        // Any value of byte 1 other than 1 mutes sound.
        if (TransitionCanvas.getByteValue(1) != 1) {
            return;
        }
        try {
            // The sound pack is read afresh on each call, and the pack open before stays in place.
            byte[] wav = readPackEntry("/sound.pak", n);
            Manager.createPlayer(new ByteArrayInputStream(wav), "audio/x-wav").start();
        } catch (Exception e) {
            // No sound device: the game goes on silently.
        }
    }

    /** Fills with `argb`, blending when its alpha is below 255. */
    public static void fillRect(Graphics g, int x, int y, int w, int h, int argb) {
        // Alpha 255 takes the solid fill; alpha 0 draws nothing, so a colour of 0 means no fill.
        if ((argb >>> 24) == 255) {
            g.setColor(argb);
            g.fillRect(x, y, w, h);
        } else if ((argb >>> 24) != 0 && w > 0) {
            int[] row = new int[w];
            for (int i = 0; i < w; i++) {
                row[i] = argb;
            }
            for (int j = 0; j < h; j++) {
                // One reused row is drawn h times with processAlpha true, so each pixel is blended
                // with what lies under it.
                g.drawRGB(row, 0, w, x, y + j, w, 1, true);
            }
        }
    }

    /** Draws `img` with transform `transform` (an ImageList.manipulations index), placed in the box
     *  (x, y, w, h) as `anchor` says: TOP|LEFT puts it in the top left corner, HCENTER|VCENTER in
     *  the middle. */
    public static void drawRegion(Graphics g, Image img, int x, int y, int w, int h, int transform, int anchor) {
        // DirectGraphics anchors the image at the given point, so the point is moved to the box's
        // centre or far edge first: HCENTER with x 10 and w 40 draws centred at 30.
        if ((anchor & Graphics.HCENTER) != 0) {
            x += w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x += w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y += h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y += h;
        }
        DirectUtils.getDirectGraphics(g).drawImage(img, x, y, anchor, ImageList.manipulations[transform]);
    }

    /** Draws `img` from (x, y) with a transform, cut to the box (x, y, w, h). */
    public static void drawCropped(Graphics g, Image img, int x, int y, int w, int h, int transform) {
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        // clipRect intersects with the current clip, so an existing clip still applies; the clip
        // is restored afterwards.
        g.clipRect(x, y, w, h);
        DirectUtils.getDirectGraphics(g).drawImage(img, x, y, Graphics.TOP | Graphics.LEFT, ImageList.manipulations[transform]);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /** Draws the part (srcX, srcY, w, h) of `img` at (dstX, dstY). */
    public static void drawClipped(Graphics g, Image img, int srcX, int srcY, int w, int h, int dstX, int dstY) {
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        g.clipRect(dstX, dstY, w, h);
        // Shifting the whole image by the source offset puts (srcX, srcY) at (dstX, dstY), and the
        // clip keeps only the w by h part.
        g.drawImage(img, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public static void drawOutline(Graphics g, int x, int y, int w, int h, int thickness, int argb) {
        // The side bars run between the top and bottom bars, so no pixel is drawn twice and the
        // corners of a translucent outline do not come out darker.
        fillRect(g, x, y, w, thickness, argb);
        fillRect(g, x, y + h - thickness, w, thickness, argb);
        fillRect(g, x, y + thickness, thickness, h - 2 * thickness, argb);
        fillRect(g, x + w - thickness, y + thickness, thickness, h - 2 * thickness, argb);
    }

    /** Draws `text` through an image font: character c is frame c - firstChar, and `spacing`
     *  pixels go between frames. The line is placed in the box (x, y, w, h) as `anchor` says. */
    public static void drawText(Graphics g, ImageList font, char firstChar, int spacing, String text, int x, int y, int w, int h, int anchor) {
        // The text is measured in this first pass, then placed and drawn in a second.
        int width = 0, height = 0;
        for (int i = 0; i < text.length(); i++) {
            int frame = text.charAt(i) - firstChar;
            // Spacing goes only between characters: widths 5 and 6 with spacing 1 give 12.
            width += font.imageWidth(frame) + (i > 0 ? spacing : 0);
            height = Math.max(height, font.imageHeight(frame));
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            // The box offset comes from the measured size: width 12 in a 40-pixel box with HCENTER
            // moves x by 14.
            x += (w - width) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x += w - width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y += (h - height) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y += h - height;
        }
        for (int i = 0; i < text.length(); i++) {
            int frame = text.charAt(i) - firstChar;
            font.drawFrame(g, frame, x, y);
            // The advance is the frame's width plus spacing, the same sum used when measuring.
            x += font.imageWidth(frame) + spacing;
        }
    }
}
