/*
 * Keeps images in an array that grows by one slot on each add, so a frame number is the order of
 * adding, starting at 0. Frames are drawn directly, through Nokia DirectGraphics with one of eight
 * manipulation codes, or through the Resources region and crop helpers. Every accessor indexes the
 * array directly, so an out-of-range frame throws.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A growable list of images with drawing helpers.
 */
public final class ImageList {
    /** Nokia DirectGraphics manipulation values, indexed by transform number. */
    public static final short[] manipulations = new short[]{0, 16384, 8192, 24576, 16474, 270, 90, 8282};
    /**
     * Never null after the constructor; it starts as an empty array.
     */
    private Image[] frames;

    public ImageList() {
        clear();
    }

    public final int frameCount() {
        return frames.length;
    }

    public final int imageWidth(int frame) {
        return frames[frame].getWidth();
    }

    public final int imageHeight(int frame) {
        return frames[frame].getHeight();
    }

    public final Image getImage(int frame) {
        return frames[frame];
    }

    private void clear() {
        frames = new Image[0];
    }

    /**
     * Each add copies the whole array into a new one that is one longer.
     */
    public final void add(Image image) {
        int count = frames.length;
        Image[] old = frames;
        frames = new Image[count + 1];
        System.arraycopy(old, 0, frames, 0, count);
        frames[count] = image;
    }

    public final void drawFrame(Graphics graphics, int frame, int x, int y) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so (x, y) is the image's top-left corner.
        graphics.drawImage(frames[frame], x, y, 20);
    }

    public final void drawFrameTransformed(Graphics graphics, int frame, int x, int y, int transform) {
        // transform picks a manipulations entry, so it must be 0..7.
        DirectUtils.getDirectGraphics(graphics).drawImage(frames[frame], x, y, 20, manipulations[transform]);
    }

    public final void drawFrameRegion(Graphics graphics, int frame, int x, int y, int width, int height, int transform, int anchor) {
        Resources.drawRegion(graphics, frames[frame], x, y, width, height, transform, anchor);
    }

    public final void drawFrameCropped(Graphics graphics, int frame, int x, int y, int width, int height, int transform) {
        Resources.drawCropped(graphics, frames[frame], x, y, width, height, transform);
    }
}
