/*
 * Turns each manipulation into one Sprite transform for drawRegion; Nokia's createImage methods
 * are absent.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Stand-in for the Nokia UI API's DirectUtils, which no registry serves: hands out a
 *  DirectGraphics that draws through MIDP 2.0's Graphics.drawRegion with Sprite transforms.
 */
public final class DirectUtils {
    /** Sprite transforms by [mirrored][clockwise quarter turns]. */
    private static final int[][] TRANSFORMS = {{0, 5, 3, 6}, {2, 7, 1, 4}};

    private DirectUtils() {}

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                boolean flipH = (manipulation & 8192) != 0;
                boolean flipV = (manipulation & 16384) != 0;
                // A vertical flip is a mirror turned half way round.
                int turns = (flipV ? 2 : 0) + (360 - (manipulation & 511)) / 90;
                int transform = TRANSFORMS[flipH ^ flipV ? 1 : 0][turns & 3];
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
