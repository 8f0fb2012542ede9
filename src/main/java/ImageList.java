import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A growable list of images with drawing helpers.
 */
public final class ImageList {
    /** Nokia DirectGraphics manipulation values, indexed by transform number. */
    public static final short[] scaleTable = new short[]{0, 16384, 8192, 24576, 16474, 270, 90, 8282};
    /**
     * Grows by one per add; there is no removal.
     */
    private Image[] frames;

    public ImageList() {
        clear();
    }

    public final int frameCount() {
        return frames.length;
    }

    public final int imageWidth(int j) {
        return frames[j].getWidth();
    }

    public final int imageHeight(int j) {
        return frames[j].getHeight();
    }

    public final Image getImage(int j) {
        return frames[j];
    }

    private void clear() {
        frames = new Image[0];
    }

    public final void add(Image image) {
        // Each add copies into an array one longer, so frame indices follow the order of adds.
        int append = frames.length;
        Image[] old = frames;
        frames = new Image[append + 1];
        System.arraycopy(old, 0, frames, 0, append);
        frames[append] = image;
    }

    public final void drawFrame(Graphics graphics, int frame, int x, int y) {
        // Anchor 20 is TOP|LEFT.
        graphics.drawImage(frames[frame], x, y, 20);
    }

    public final void drawFrameTransformed(Graphics graphics, int frame, int x, int y, int transform) {
        // transform picks a scaleTable entry, so it must be 0..7.
        DirectUtils.getDirectGraphics(graphics).drawImage(frames[frame], x, y, 20, scaleTable[transform]);
    }

    public final void drawFrameRegion(Graphics graphics, int frame, int dstX, int dstY, int x, int y, int width, int height) {
        Resources.drawRegion(graphics, frames[frame], dstX, dstY, x, y, width, height);
    }

    public final void drawFrameCropped(Graphics graphics, int frame, int dstX, int dstY, int x, int y, int width) {
        Resources.drawCropped(graphics, frames[frame], dstX, dstY, x, y, width);
    }
}
