/*
 * Holds none of Nokia's FLIP and ROTATE constants, so manipulations are plain numbers.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/** Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the member
 *  the game calls. A manipulation is a sum of flips (8192 horizontal, 16384 vertical) and one
 *  counter-clockwise rotation in degrees (0, 90, 180 or 270); flips are done first.
 */
public interface DirectGraphics {
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
