/*
 * Builds binary resource packs from plain-text index files. main walks each subfolder of the
 * source folder and turns each index line into one byte array, through image, tone or a direct
 * read. It then writes the arrays as one pack in the output folder. The layout written here is the
 * one Resources.loadPak reads back: entry count, then all lengths, then all bodies. Entry numbers
 * therefore follow the index lines' order, with blank and comment-only lines skipped, and an
 * unknown keyword stops the build with the folder and line.
 */
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Build tool: turns each folder SRC/NAME into OUT/NAME.pak. SRC/NAME/index.txt lists the
 * entries in order, one a line ('#' starts a comment):
 *   image W H RRGGBB [LABEL]  a blank placeholder image (indexed PNG) of that colour, with an
 *                             optional label drawn on it; AARRGGBB gives the fill an alpha
 *   text FILE                 the UTF-8 bytes of SRC/NAME/FILE
 *   bytes N N ...             raw bytes, decimal (-128..255)
 *   tone HZ MS                a square-wave tone as an 8 kHz mono WAV file
 * A pack is a big-endian short count, one int length per entry, then the entries' bytes.
 * Run: java src/build/PakBuilder.java SRC OUT
 */
public class PakBuilder {
    public static void main(String[] args) throws Exception {
        File out = new File(args[1]);
        out.mkdirs();
        for (File dir : new File(args[0]).listFiles(File::isDirectory)) {
            List<byte[]> entries = new ArrayList<>();
            for (String line : Files.readAllLines(new File(dir, "index.txt").toPath())) {
                int hash = line.indexOf('#');
                // The limit of 5 keeps everything after the fourth word in w[4], so an image label
                // may contain spaces; a blank or comment-only line splits to a single empty word
                // and hits the "" case.
                String[] w = (hash < 0 ? line : line.substring(0, hash)).trim().split("\\s+", 5);
                switch (w[0]) {
                case "":
                    break;
                case "image":
                    // Six hex digits get "ff" in front, making the fill opaque: "ff8800" becomes
                    // 0xffff8800, while eight digits such as "80ff8800" keep their own alpha 0x80.
                    // Parsing as a long avoids the NumberFormatException Integer.parseInt gives
                    // for values above 0x7fffffff.
                    entries.add(image(Integer.parseInt(w[1]), Integer.parseInt(w[2]),
                            (int) Long.parseLong((w[3].length() > 6 ? "" : "ff") + w[3], 16), w.length > 4 ? w[4] : null));
                    break;
                case "text":
                    entries.add(Files.readString(new File(dir, w[1]).toPath()).trim().getBytes(StandardCharsets.UTF_8));
                    break;
                case "bytes": {
                    // w holds at most five words, so the byte list is read again from the whole
                    // line; substring(5) drops the keyword "bytes".
                    String[] n = line.trim().substring(5).trim().split("\\s+");
                    byte[] b = new byte[n.length];
                    for (int i = 0; i < n.length; i++) {
                        // Values 128..255 wrap to the same bit pattern, so 200 and -56 both store
                        // 0xC8.
                        b[i] = (byte) Integer.parseInt(n[i]);
                    }
                    entries.add(b);
                    break;
                }
                case "tone":
                    entries.add(tone(Integer.parseInt(w[1]), Integer.parseInt(w[2])));
                    break;
                default:
                    throw new IllegalArgumentException(dir + ": " + line);
                }
            }
            // DataOutputStream writes big-endian, matching the DataInputStream reads in
            // Resources.loadPak.
            DataOutputStream pak = new DataOutputStream(new FileOutputStream(new File(out, dir.getName() + ".pak")));
            pak.writeShort(entries.size());
            for (byte[] e : entries) {
                // All lengths come before any body, so the reader can size every array first and
                // then read the bodies in order.
                pak.writeInt(e.length);
            }
            for (byte[] e : entries) {
                pak.write(e);
            }
            pak.close();
        }
    }

    /** Palette: the fill colour, a darker edge, and the label in black or white. */
    static byte[] image(int w, int h, int argb, String label) throws Exception {
        Color fill = new Color(argb, true);
        // The edge uses the RGB alone, so it is always opaque, and darker scales each channel by
        // 0.7.
        Color edge = new Color(argb & 0xffffff).darker();
        // Brightness test on the summed channels: fill ffcc00 sums to 459, above 384, so the label
        // is black.
        Color text = (fill.getRed() + fill.getGreen() + fill.getBlue()) > 384 ? Color.BLACK : Color.WHITE;
        Color[] c = {fill, edge, text};
        byte[] r = new byte[3], g = new byte[3], b = new byte[3], a = new byte[3];
        for (int i = 0; i < 3; i++) {
            r[i] = (byte) c[i].getRed();
            g[i] = (byte) c[i].getGreen();
            b[i] = (byte) c[i].getBlue();
            a[i] = (byte) c[i].getAlpha();
        }
        // A 2-bit, three-entry palette: index 0 is the fill, 1 the edge and 2 the label colour.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(2, 3, r, g, b, a));
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Border pixels get index 1 and the rest index 0, giving a one-pixel darker frame.
                img.getRaster().setSample(x, y, 0, x == 0 || y == 0 || x == w - 1 || y == h - 1 ? 1 : 0);
            }
        }
        Graphics2D g2 = img.createGraphics();
        if (label != null) {
            g2.setColor(text);
            // Font size steps with height: under 12 px gives 8 pt, under 16 gives 10, otherwise
            // 12.
            g2.setFont(g2.getFont().deriveFont(h < 12 ? 8f : h < 16 ? 10f : 12f));
            FontMetrics fm = g2.getFontMetrics();
            // x centres the measured width; y is the baseline that centres ascent minus descent in
            // the height, e.g. h 20, ascent 12, descent 3 gives (20 + 12 - 3) / 2 = 14.
            g2.drawString(label, (w - fm.stringWidth(label)) / 2, (h + fm.getAscent() - fm.getDescent()) / 2);
        }
        g2.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return png.toByteArray();
    }

    static byte[] tone(int hz, int ms) throws Exception {
        // 8000 samples per second is 8 per millisecond, one byte each, so 250 ms gives 2000 data
        // bytes.
        int n = 8 * ms;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream wav = new DataOutputStream(bytes);
        wav.writeBytes("RIFF");
        // WAV fields are little-endian, so each value is byte-reversed before DataOutputStream's
        // big-endian write. 36 + n is the RIFF size: the 4-byte WAVE tag, the 24-byte fmt chunk
        // and the 8-byte data header, plus the samples.
        wav.writeInt(Integer.reverseBytes(36 + n));
        wav.writeBytes("WAVEfmt ");
        wav.writeInt(Integer.reverseBytes(16));
        // PCM format 1, one channel, 8000 Hz, 8000 bytes per second, 1-byte frames, 8 bits per
        // sample.
        wav.writeShort(Short.reverseBytes((short) 1));
        wav.writeShort(Short.reverseBytes((short) 1));
        wav.writeInt(Integer.reverseBytes(8000));
        wav.writeInt(Integer.reverseBytes(8000));
        wav.writeShort(Short.reverseBytes((short) 1));
        wav.writeShort(Short.reverseBytes((short) 8));
        wav.writeBytes("data");
        wav.writeInt(Integer.reverseBytes(n));
        for (int i = 0; i < n; i++) {
            // i*hz*2/8000 counts half periods, so the level flips every 4000/hz samples, at 440 Hz
            // about every 9 samples. 8-bit WAV samples are unsigned around 128, so 160 and 96
            // swing 32 either way.
            wav.writeByte((i * hz * 2 / 8000) % 2 == 0 ? 160 : 96);
        }
        return bytes.toByteArray();
    }
}
