/*
 * Turns full-screen mode on; unlike Nokia's FullCanvas, addCommand here does not throw.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas that takes
 *  the whole screen, soft key areas included (MIDP 2.0's full-screen mode does this).
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
