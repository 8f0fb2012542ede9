import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Full-screen logo intro: one frame per `logo.pak` image, shown on a
 *  background colour stored for each frame.
 *
 *  `update()` advances through the frames and then requests the next screen.
 */
public final class SplashScreen implements Callback {
    /** Three bytes of 24-bit background colour per frame. */
    private byte[] colors = null;
    private int frameIndex = 0;
    private Image logoImage;
    private int frameTotal;
    /** Fill colour for the background, `0xAARRGGBB` (from `colors`). */
    private int bgColor;
    private int tick = 0;

    public SplashScreen() {
        // Set before anything else so the splash runs at this frame delay.
        Resources.frameDelay = 100;
        TransitionCanvas.setTransitionStep(2);
        TransitionCanvas.setTransitionType(-1);
        Resources.loadPak("/logo.pak");
        // Entry frameTotal is read as the colour table, so it is not counted as a frame.
        frameTotal = Resources.pakTable.length - 1;
        this.colors = Resources.readBytes(frameTotal);
        this.enter();
    }

    /** Preselects frame `index`. */
    public final void setParam(int index) {
        this.frameIndex = index;
    }

    /** Loads the current frame and decodes its background colour. */
    public final void enter() {
        this.logoImage = Resources.loadImage(this.frameIndex);
        int offset = this.frameIndex * 3;
        if (this.colors.length > offset) {
            // Bytes are stored blue, green, red: {0x10, 0x20, 0x30} gives 0xFF302010. A frame
            // without three colour bytes keeps the previous colour.
            bgColor = 0xff000000 | ((this.colors[offset] & 255) | ((this.colors[offset + 1] << 8) & 65280) | ((this.colors[offset + 2] << 16) & 16711680));
        }
        this.tick = 0;
    }

    public final void update() {
        // Moves on after 20 ticks or on any key.
        if (this.tick >= 20 || TransitionCanvas.isPressed(-1)) {
            if (this.frameIndex < this.frameTotal - 1) {
                TransitionCanvas.requestScreenAndParam(this.frameIndex + 1);
            } else {
                // After the last frame the pak is released and the transition reset before screen
                // 2.
                Resources.unload();
                TransitionCanvas.setTransitionStep(1);
                TransitionCanvas.setTransitionType(7);
                TransitionCanvas.requestScreen(2);
            }
        }
        ++this.tick;
    }

    public final void paint(Graphics graphics) {
        TransitionCanvas.fillScreen(graphics, this.bgColor);
        Resources.drawRegion(graphics, this.logoImage, TransitionCanvas.offsetX, TransitionCanvas.offsetY, 176, 208, 0, 3);
    }

    public final void hideNotify() {}

    public final void showNotify() {}
}
