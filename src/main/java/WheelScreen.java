/*
 * Runs the menu as a state machine: update reads keys and moves between the prompt/wheel state,
 * two text pages and the wheel's opening and closing animations, and paint draws what the state
 * needs. Images, the prerendered background and the page texts are static, loaded once by
 * loadAssets. The selected ring and slot are also static, so a new instance resumes them.
 * slotTable holds each ring's item values, which are also menuImages frame numbers, and slotValues
 * says which item value opens each ring. Settings changed on the wheel are marked dirty and saved
 * when leaving the ring.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The main menu screen.
 *
 *  Ring 0 shows a blinking prompt; the other rings show their items on a
 *  rotating wheel. Items whose value opens another ring switch to it with an
 *  opening/closing animation; other items trigger an action.
 */
public final class WheelScreen implements Callback {
    /** Sub-mode: 0 wheel, 1 and 2 text pages, 3 wheel opening,
     *  4 wheel closing. */
    private byte state = 0;
    /** Text box shown in states 1 and 2, else `null`. */
    private MessageBox page = null;
    /** Position of the blinking prompt on ring 0. */
    private static final int menuX  = TransitionCanvas.offsetX + 88;
    private static final int menuY  = TransitionCanvas.offsetY + 104 + 77;
    /** Centre of the wheel. */
    private static final int wheelX = TransitionCanvas.offsetX + 88;
    private static final int wheelY = TransitionCanvas.offsetY + 104 + 45;
    /**
     * 90 degrees in the same 8.8 fixed point as angle (90 * 256); a full turn is 92160 and half a
     * turn 46080.
     */
    private static int quarterTurn   = 23040;
    /**
     * Spin tuning: each tick the wheel turns springFactor/256 of the remaining gap, at least
     * snapThreshold and at most maxSpin; a gap of snapThreshold or less snaps straight to the
     * target.
     */
    private static int springFactor  = 85;
    private static int maxSpin       = 4608;
    private static int snapThreshold = 1280;
    /**
     * Radius tuning for opening and closing: each tick a radius moves dragFactor/256 of its
     * remaining distance, clamped to minDrag..maxDrag.
     */
    private static int dragFactorX   = 85;
    private static int maxDragX      = 1024;
    private static int minDragX      = 768;
    private static int dragFactorY   = 85;
    private static int maxDragY      = 1024;
    private static int minDragY      = 768;
    /**
     * Ticks to wait after the wheel has fully closed before the ring switch is applied.
     */
    private static int settleDelay   = 0;
    /** Item value that opens each ring. */
    private byte[] slotValues;
    /** Wheel rotation in degrees, 8.8 fixed point. */
    private int angle;
    /** Current horizontal radius of the wheel. */
    private int radiusX;
    /** Current vertical radius of the wheel. */
    private int radiusY;
    /**
     * Counts ticks in state 4 once both radii have reached 0.
     */
    private byte waitTicks;
    /** Set when a setting was changed and still needs saving. */
    private boolean dirty;
    /** Items of each ring. */
    private byte[][] slotTable;
    /**
     * Shared by all instances and filled only once by loadAssets.
     */
    private static ImageList menuImages;
    private static ImageList pageImages;
    private static String[] labels;
    /**
     * Offscreen 176x208 image holding the centred background, drawn first in every wheel-state
     * frame.
     */
    private static Image buffer = null;
    private static Graphics bufferGraphics = null;
    /**
     * Static so the selection outlives the screen object; the constructor reads currentRing to
     * choose between the prompt and reopening the wheel.
     */
    private static byte currentRing = 0;
    private static byte currentSlot = 0;
    /**
     * Destination chosen in update, applied when the closing animation ends or, from ring 0,
     * immediately.
     */
    private static byte targetRing = 0;
    private static byte targetSlot = 0;
    private static boolean initialized = false;
    public StringBuffer inputBuffer;

    /** Rebuilds the items of each ring. */
    private void initSlots() {
        // Ring 0 holds one item of value 0, which equals slotValues[1] and so opens ring 1.
        slotTable[0] = new byte[1];
        // The second item is 13 or 14 depending on setting 7, so its icon follows that setting and
        // changes only when initSlots runs again. Ring 2 is never filled, so the searches in
        // update skip null rings.
        slotTable[1] = new byte[]{2, (byte) (13 + TransitionCanvas.getByteValue(7)), 3, 4, 12};
    }

    /** Loads the menu images and texts once. */
    private static void loadAssets() {
        if (initialized) {
            return;
        }
        initialized = true;
        TransitionCanvas.startLoading();
        // Load progress milestones reported as the assets arrive.
        TransitionCanvas.setLoadTarget(10);
        // The pak must be loaded before the loadImage and readBytes calls, and unloaded only after
        // the last of them.
        Resources.loadPak("/menu.pak");
        menuImages = new ImageList();
        // menuImages frames 0..14 come from pak images 1..15; frames 15 and 16 come from images 22
        // and 23 and are the selected and unselected slot backgrounds used by drawSlot.
        for (int i = 0; i < 15; i++) {
            menuImages.add(Resources.loadImage(1 + i));
        }
        menuImages.add(Resources.loadImage(22));
        menuImages.add(Resources.loadImage(23));
        TransitionCanvas.setLoadTarget(40);
        pageImages = new ImageList();
        // Frames 0..5 of pageImages are the border and header pieces of the text pages.
        for (int i = 0; i < 6; i++) {
            pageImages.add(Resources.loadImage(16 + i));
        }
        TransitionCanvas.setLoadTarget(70);
        buffer = Image.createImage(176, 208);
        bufferGraphics = buffer.getGraphics();
        TransitionCanvas.setLoadTarget(80);
        Image background = Resources.loadImage(0);
        // Centres the background, because subtraction binds tighter than >>: a 160-wide image in
        // the 176-wide buffer lands at x = 8.
        bufferGraphics.drawImage(background, buffer.getWidth() - background.getWidth() >> 1, buffer.getHeight() - background.getHeight() >> 1, 20);
        // labels[0] is the text for page state 1 and labels[1] the text for state 2.
        labels = new String[]{Resources.decodeString(Resources.readBytes(25)), Resources.decodeString(Resources.readBytes(24))};
        Resources.unload();
        TransitionCanvas.setLoadTarget(100);
    }

    /** Dispatches a wheel action.
     */
    private void handleAction(int action) {
        // Items 6..9 store 1, 2, 3 and 0 in setting 0; the pairs 10/11 and 13/14 store a 1/0 flag;
        // the remaining cases request other screens. Each setting change marks dirty and rebuilds
        // the rings.
        switch (action) {
        case (5):
            return;
        case (6):
            TransitionCanvas.setByteValue(0, 1);
            dirty = true;
            initSlots();
            return;
        case (7):
            TransitionCanvas.setByteValue(0, 2);
            dirty = true;
            initSlots();
            return;
        case (8):
            TransitionCanvas.setByteValue(0, 3);
            dirty = true;
            initSlots();
            return;
        case (9):
            TransitionCanvas.setByteValue(0, 0);
            dirty = true;
            initSlots();
            return;
        case (10):
        case (11):
            // Action 10 stores 1 and action 11 stores 0.
            TransitionCanvas.setByteValue(1, 11 - action);
            dirty = true;
            initSlots();
            return;
        case (13):
        case (14):
            // Action 13 stores 1, so the rebuilt ring 1 shows item 14; action 14 stores 0 and
            // brings back item 13, so selecting the item toggles it.
            TransitionCanvas.setByteValue(7, 14 - action);
            dirty = true;
            initSlots();
            return;
        case (2):
            TransitionCanvas.requestScreen(10);
            return;
        case (3):
            // Params 1 and 2 equal the text-page sub-states that setParam accepts.
            TransitionCanvas.requestScreenAndParam(1);
            return;
        case (4):
            TransitionCanvas.requestScreenAndParam(2);
            return;
        case (12):
            TransitionCanvas.requestScreen(0);
        }
    }

    /** Draws the blinking prompt shown on ring 0.
     */
    private static void drawPointer(Graphics graphics, int x, int y) {
        // Drawn when the frame count mod 10 is 0..6 and skipped for 7..9, so the prompt blinks
        // with a ten-frame period.
        if (TransitionCanvas.getFrameCount() % 10 >= 7) {
            return;
        }
        menuImages.drawFrameRegion(graphics, 0, x, y, 0, 0, 0, 3);
    }

    /** Draws one wheel icon on its selected or unselected background.
     */
    private void drawSlot(Graphics graphics, int item, int x, int y) {
        // Any slot holding the selected slot's value gets background frame 15 and the others get
        // frame 16; the icon drawn on top is the frame numbered by the item value.
        if (item == slotTable[WheelScreen.currentRing][WheelScreen.currentSlot]) {
            WheelScreen.menuImages.drawFrameRegion(graphics, 15, x, y, 0, 0, 0, 3);
        } else {
            WheelScreen.menuImages.drawFrameRegion(graphics, 16, x, y, 0, 0, 0, 3);
        }
        WheelScreen.menuImages.drawFrameRegion(graphics, item, x, y, 0, 0, 0, 3);
    }

    public WheelScreen() {
        // Ring 0 is opened by no item (-1), ring 1 by item value 0 and ring 2 by item value 5.
        this.slotValues = new byte[]{-1, 0, 5};
        this.angle = 0;
        this.radiusX = 0;
        this.radiusY = 0;
        this.dirty = false;
        this.inputBuffer = new StringBuffer("");
        WheelScreen.loadAssets();
        this.slotTable = new byte[this.slotValues.length][];
        this.initSlots();
        // Coming back with a ring other than 0 selected replays the opening animation.
        if (WheelScreen.currentRing == 0) {
            this.state = 0;
        } else {
            this.state = 3;
        }
        this.enter();
    }

    /** Sets the wheel sub-state. */
    public final void setParam(int state) {
        this.state = (byte) state;
    }

    /** Entry action for `state`: set up sub-menu objects. */
    public final void enter() {
        // Clearing page first leaves a text box only in states 1 and 2.
        this.page = null;
        switch (this.state) {
        case (1): {
            Resources.playTrack(8);
            this.page = new MessageBox(0, 156, 208 - WheelScreen.pageImages.imageHeight(0) - 20, -1, -16777216, -14671840, 0);
            this.page.setText(WheelScreen.labels[0]);
            return;
        }
        case (2): {
            Resources.playTrack(0);
            this.page = new MessageBox(2, 156, 208 - WheelScreen.pageImages.imageHeight(0) - 20, -1, -16777216, -14671840, 0);
            this.page.setText(WheelScreen.labels[1]);
            this.page.selection = 3;
            return;
        }
        case (0):
        case (4): {
            return;
        }
        case (3): {
            // Opening always starts from a collapsed wheel.
            this.radiusX = 0;
            this.radiusY = 0;
            break;
        }
        default:
            break;
        }
    }

    public final void update() {
        // Typed key sequence that raises settings 2 and 3 to 25
        if (TransitionCanvas.isPressed(2048)) {
            this.inputBuffer.setLength(0);
        } else if (TransitionCanvas.isPressed(-1) && this.inputBuffer.length() < "1286425664864".length()) {
            // Keys are added only while the buffer is shorter than the sequence, so a wrong entry
            // of full length takes no more input until key 2048 clears it.
            this.inputBuffer.append(TransitionCanvas.framePressedKeys);
            if (this.inputBuffer.toString().equals("1286425664864")) {
                this.inputBuffer.setLength(0);
                TransitionCanvas.setByteValue(2, 25);
                TransitionCanvas.setByteValue(3, 25);
                // Saved at once, unlike wheel changes, which wait for the dirty flag.
                TransitionCanvas.saveState();
                this.initSlots();
            }
        }
        switch (this.state) {
        case (1):
        case (2): {
            this.page.update();
            // Leaving a page requests param 0 and drops straight back to the wheel state.
            if (TransitionCanvas.isPressed(131072)) {
                TransitionCanvas.requestScreenAndParam(0);
                this.state = 0;
            }
            return;
        }
        case (0): {
            // Back is the back key, or the select key while item 1 is selected, and only on rings
            // other than 0; pending setting changes are saved first.
            if ((WheelScreen.currentRing != 0) && (TransitionCanvas.isPressed(131072) || (this.slotTable[WheelScreen.currentRing][WheelScreen.currentSlot] == 1) && TransitionCanvas.isPressed(327712))) {
                if (this.dirty) {
                    this.dirty = false;
                    TransitionCanvas.saveState();
                }
                // Find the item of the parent ring that opens this ring
                search:
                for (byte ring = 0; ring < this.slotTable.length; ++ring) {
                    // Looks for the slot whose value opens the current ring: from ring 1 the value
                    // 0 is found at ring 0, slot 0, so backing out returns to the prompt.
                    if (this.slotTable[ring] != null) {
                        for (byte slot = 0; slot < this.slotTable[ring].length; ++slot) {
                            if (this.slotTable[ring][slot] == this.slotValues[WheelScreen.currentRing]) {
                                WheelScreen.targetRing = ring;
                                WheelScreen.targetSlot = slot;
                                break search;
                            }
                        }
                    }
                }
                // The wheel closes in state 4 before the target is applied.
                this.waitTicks = 0;
                this.state = 4;
            } else if (TransitionCanvas.isPressed(327712) || (WheelScreen.currentRing == 0) && TransitionCanvas.isPressed(-1)) {
                // Select: on ring 0 any key counts. If the item opens a ring that has items, that
                // ring becomes the target; otherwise the item value is run as an action.
                boolean match = false;
                for (byte ring = 0; ring < this.slotValues.length; ++ring) {
                    if ((this.slotTable[WheelScreen.currentRing][WheelScreen.currentSlot] == this.slotValues[ring]) && (this.slotTable[ring] != null)) {
                        WheelScreen.targetRing = ring;
                        WheelScreen.targetSlot = 0;
                        match = true;
                        break;
                    }
                }
                if (match) {
                    // Ring 0 has no wheel to close, so from there the target is applied and the
                    // opening starts at once.
                    if (WheelScreen.currentRing != 0) {
                        this.waitTicks = 0;
                        this.state = 4;
                    } else {
                        this.radiusX = 0;
                        this.radiusY = 0;
                        WheelScreen.currentSlot = WheelScreen.targetSlot;
                        WheelScreen.currentRing = WheelScreen.targetRing;
                        this.state = 3;
                    }
                } else {
                    this.handleAction(this.slotTable[WheelScreen.currentRing][WheelScreen.currentSlot]);
                }
            } else if (TransitionCanvas.isPressed(16400)) {
                // These two key masks step the selection back and forward, wrapping at both ends
                // of the ring.
                WheelScreen.currentSlot--;
                if (WheelScreen.currentSlot < 0) {
                    WheelScreen.currentSlot = (byte) (this.slotTable[WheelScreen.currentRing].length - 1);
                }
            } else if (TransitionCanvas.isPressed(32832)) {
                WheelScreen.currentSlot++;
                if (WheelScreen.currentSlot >= this.slotTable[WheelScreen.currentRing].length) {
                    WheelScreen.currentSlot = 0;
                }
            }
            // The target is the slot's share of a full turn: in ring 1 with five items, slot 2
            // gives (2 * 360 << 8) / 5 = 36864, which is 144 degrees.
            int targetAngle = WheelScreen.currentSlot * 360 << 8;
            targetAngle /= this.slotTable[WheelScreen.currentRing].length;
            int delta = targetAngle - this.angle;
            // Takes the shorter way round: with target 0 and angle 80000, delta -80000 becomes
            // 12160, a forward spin.
            if (delta > 46080) {
                delta -= 92160;
            } else if (-delta > 46080) {
                delta += 92160;
            }
            // For delta 12160, 12160 * 85 / 256 = 4037 lies inside 1280..4608, so the wheel moves
            // 4037. Gaps within snapThreshold close in one step, so the wheel lands exactly on the
            // target.
            if (Math.abs(delta) <= WheelScreen.snapThreshold) {
                this.angle = targetAngle;
            } else if (delta >= 0) {
                this.angle += Math.min(Math.max(delta * WheelScreen.springFactor / 256, WheelScreen.snapThreshold), WheelScreen.maxSpin);
                if (this.angle >= 92160) {
                    this.angle -= 92160;
                }
            } else {
                this.angle += Math.max(Math.min(delta * WheelScreen.springFactor / 256, -WheelScreen.snapThreshold), -WheelScreen.maxSpin);
                if (this.angle < 0) {
                    this.angle += 92160;
                }
            }
            return;
        }
        case (3): {
            // The wheel spins at full speed while it opens.
            this.angle += WheelScreen.maxSpin;
            if (this.angle >= 92160) {
                this.angle -= 92160;
            }
            int targetAngle = WheelScreen.currentSlot * 360 << 8;
            targetAngle /= this.slotTable[WheelScreen.currentRing].length;
            // The forward distance still left to the selected slot, wrapped into 0..92159.
            targetAngle -= this.angle;
            if (targetAngle < 0) {
                targetAngle += 92160;
            }
            // Opening ends only when both radii are at -10240 and less than half a turn remains,
            // and the state 0 spring then settles the wheel.
            if ((this.radiusX == -10240) && (this.radiusY == -10240) && (targetAngle < 46080)) {
                this.state = 0;
                return;
            }
            // Moves toward -10240 by a clamped step: from 0 the raw step is 10240 * 85 / 256 =
            // 3400, clamped to 1024. The check below stops any overshoot.
            this.radiusX -= Math.min(Math.max((this.radiusX - -10240) * WheelScreen.dragFactorX / 256, WheelScreen.minDragX), WheelScreen.maxDragX);
            if (this.radiusX < -10240) {
                this.radiusX = -10240;
            }
            this.radiusY -= Math.min(Math.max((this.radiusY - -10240) * WheelScreen.dragFactorY / 256, WheelScreen.minDragY), WheelScreen.maxDragY);
            if (this.radiusY < -10240) {
                this.radiusY = -10240;
            }
            return;
        }
        case (4): {
            this.angle += WheelScreen.maxSpin;
            if (this.angle >= 92160) {
                this.angle -= 92160;
            }
            // Once the wheel is fully closed, it waits settleDelay ticks and then applies the
            // target: a ring other than 0 reopens in state 3, and ring 0 goes straight to the
            // prompt.
            if ((this.radiusX == 0) && (this.radiusY == 0)) {
                if (this.waitTicks >= WheelScreen.settleDelay) {
                    WheelScreen.currentSlot = WheelScreen.targetSlot;
                    WheelScreen.currentRing = WheelScreen.targetRing;
                    if (WheelScreen.currentRing != 0) {
                        this.state = 3;
                    } else {
                        this.state = 0;
                    }
                }
                this.waitTicks++;
                return;
            }
            // Grows back toward 0 with the same clamped step, in the other direction.
            this.radiusX += Math.min(Math.max((0 - this.radiusX) * WheelScreen.dragFactorX / 256, WheelScreen.minDragX), WheelScreen.maxDragX);
            if (this.radiusX > 0) {
                this.radiusX = 0;
            }
            this.radiusY += Math.min(Math.max((0 - this.radiusY) * WheelScreen.dragFactorY / 256, WheelScreen.minDragY), WheelScreen.maxDragY);
            if (this.radiusY > 0) {
                this.radiusY = 0;
            }
            return;
        }
        default: {
            return;
        }
        }
    }

    public final void hideNotify() {}

    public final void showNotify() {}

    public final void paint(Graphics graphics) {
        switch (this.state) {
        case (1):
        case (2): {
            // Text page: a solid background, header frame 4 or 5 by page, border pieces from
            // frames 0..2 with mirrored copies on the right (transform 2), frame 3 on top, then
            // the text below the top piece.
            Resources.fillRect(graphics, TransitionCanvas.offsetX, TransitionCanvas.offsetY, 176, 208, -14671840);
            if (this.state == 1) {
                WheelScreen.pageImages.drawFrameRegion(graphics, 4, TransitionCanvas.offsetX, 18 + TransitionCanvas.offsetY, 176, WheelScreen.pageImages.imageHeight(4), 0, 3);
            } else {
                WheelScreen.pageImages.drawFrameRegion(graphics, 5, TransitionCanvas.offsetX, 18 + TransitionCanvas.offsetY, 176, WheelScreen.pageImages.imageHeight(5), 0, 3);
            }
            WheelScreen.pageImages.drawFrame(graphics, 0, TransitionCanvas.offsetX, TransitionCanvas.offsetY);
            WheelScreen.pageImages.drawFrameTransformed(graphics, 0, TransitionCanvas.offsetX + WheelScreen.pageImages.imageWidth(0), TransitionCanvas.offsetY, 2);
            WheelScreen.pageImages.drawFrame(graphics, 1, TransitionCanvas.offsetX, TransitionCanvas.offsetY + WheelScreen.pageImages.imageHeight(0));
            WheelScreen.pageImages.drawFrameTransformed(graphics, 1, TransitionCanvas.offsetX + WheelScreen.buffer.getWidth() - WheelScreen.pageImages.imageWidth(1), TransitionCanvas.offsetY + WheelScreen.pageImages.imageHeight(0), 2);
            WheelScreen.pageImages.drawFrame(graphics, 2, TransitionCanvas.offsetX, TransitionCanvas.offsetY + WheelScreen.buffer.getHeight() - WheelScreen.pageImages.imageHeight(2));
            WheelScreen.pageImages.drawFrameTransformed(graphics, 2, TransitionCanvas.offsetX + WheelScreen.pageImages.imageWidth(2), TransitionCanvas.offsetY + WheelScreen.buffer.getHeight() - WheelScreen.pageImages.imageHeight(2), 2);
            WheelScreen.pageImages.drawFrameRegion(graphics, 3, TransitionCanvas.offsetX + 11, TransitionCanvas.offsetY, 154, 199, 0, 40);
            this.page.draw(graphics, TransitionCanvas.offsetX + 10, TransitionCanvas.offsetY + WheelScreen.pageImages.imageHeight(0));
            return;
        }
        case (3):
        case (4):
        case (0): {
            // Wheel states draw the cached background before the items.
            graphics.drawImage(WheelScreen.buffer, TransitionCanvas.offsetX, TransitionCanvas.offsetY, 20);
            if (WheelScreen.currentRing != 0) {
                byte[] order = new byte[this.slotTable[WheelScreen.currentRing].length];
                int[] angles = new int[order.length];
                int[] depths = new int[order.length];
                for (byte i = 0; i < order.length; ++i) {
                    order[i] = i;
                    // Each item's screen angle is its slot angle minus the rotation plus a quarter
                    // turn; the depth key uses the same angle without the quarter turn.
                    angles[i] = (i * 360 << 8) / order.length - this.angle + WheelScreen.quarterTurn;
                    depths[i] = FixedPoint.cos(angles[i] - WheelScreen.quarterTurn);
                }
                // Sort items back to front so nearer icons are drawn last
                for (int i = 1; i < order.length; i++) {
                    // Bubble sort by ascending depth that carries the item indices along, so the
                    // item with the largest depth is drawn last and overlaps the others.
                    for (int j = 0; j < order.length - i; j++) {
                        if (depths[j] > depths[j + 1]) {
                            byte tmpKey = order[j];
                            order[j] = order[j + 1];
                            order[j + 1] = tmpKey;
                            int tmpVal = depths[j];
                            depths[j] = depths[j + 1];
                            depths[j + 1] = tmpVal;
                        }
                    }
                }
                for (int i = 0; i < order.length; ++i) {
                    // radiusX and radiusY scale the cos and sin terms, so with both at 0 every
                    // item sits on the wheel centre, which is how the opening starts and the
                    // closing ends.
                    int x = WheelScreen.wheelX + (this.radiusX * FixedPoint.cos(angles[order[i]]) >> 16);
                    int y = WheelScreen.wheelY + (this.radiusY * FixedPoint.sin(angles[order[i]]) >> 16);
                    this.drawSlot(graphics, this.slotTable[WheelScreen.currentRing][order[i]], x, y);
                }
            } else {
                WheelScreen.drawPointer(graphics, WheelScreen.menuX, WheelScreen.menuY);
            }
            return;
        }
        default: {
            return;
        }
        }
    }
}
