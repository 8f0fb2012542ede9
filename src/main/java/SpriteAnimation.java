/*
 * Builds a sprite from image parts of one sheet, with a fixed-point position and a step animation.
 * addPart records each part's tile, offset, size and flags in parallel byte arrays and widens a
 * bounding box. Each sequence lists a group index per step, and each group lists part indices.
 * buildGroups must run before draw, because groups starts empty; it makes group i hold only part
 * i. draw renders the current step's group, and nextFrame, selectSequence and setFrame move
 * through the steps.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteAnimation {
    public ImageList sheet;
    public byte kind;
    public byte group;              // Group number
    /**
     * Whole-pixel position set by move or setPosition; draw starts from it.
     */
    public int screenX;
    public int screenY;
    /**
     * Bounding box of all parts around the origin, grown by expandBounds; sizes are cast to byte
     * before storage, so they only hold -128 to 127.
     */
    public byte minX;
    public short width;
    public byte minY;
    public short height;
    public byte layer;
    public byte tag;
    public byte mode;
    public boolean reversed;
    public boolean visible;
    public boolean active;
    public boolean loop;
    public boolean shown;
    public boolean tiled;
    public int offsetX;             // Drawing offset X
    public int offsetY;             // Drawing offset Y
    /**
     * Count of added parts and the next free slot; the part arrays hold maxParts entries, so
     * adding past that throws ArrayIndexOutOfBoundsException.
     */
    private byte partCount;
    private byte maxParts;          // Maximum parts capacity
    /**
     * Per-part image width and height, read from the sheet when the part is added.
     */
    public byte[] tileX;
    public byte[] tileY;
    /**
     * Per-part offset from the sprite origin, stored as bytes like the other part fields.
     */
    public byte[] partX;
    public byte[] partY;
    public byte[] partTile;
    public byte[] partFlags;
    private byte frameCount;
    private byte maxFrames;         // Max frames capacity
    public TileRenderer[] parts;
    /**
     * groups[g] lists the part indices drawn together for group g.
     */
    private byte[][] groups;
    /**
     * sequences[s] lists one group index per animation step.
     */
    private byte[][] sequences;
    public short sequence;
    public short step;
    public int[] extraA;
    public int[] extraB;
    public int[] tileState;
    public int speedX;              // Velocity X (fixed-point)
    public int speedY;              // Velocity Y (fixed-point)
    public int auxI;
    public int auxJ;
    public int posX;                // Position X (fixed-point)
    public int posY;                // Position Y (fixed-point)

    private SpriteAnimation() {
        // With these values minX + width and minY + height are -1. The first part's x and y take
        // over the minimums, and its right and bottom edges take over when they pass -1.
        minX = 127;
        width = -128;
        minY = 127;
        height = -128;
        tag = 0;
        mode = 0;
        screenX = 0;
        screenY = 0;
        layer = 0;
        visible = true;
        active = true;
        loop = true;
        shown = true;
        tiled = true;
        reversed = true;
        offsetX = 0;
        offsetY = 0;
        // Starts with no sequences; the first addPart adds sequence {0}.
        sequences = new byte[0][];
        sequence = 0;
        step = 0;
    }

    /**
     * Create a new SpriteAnimation
     * @param sheet Image sheet reference
     * @param group Group number
     * @param maxParts Maximum number of parts
     * @param maxFrames Maximum number of frames
     */
    public SpriteAnimation(ImageList sheet, int group, int maxParts, int maxFrames) {
        this();
        this.sheet = sheet;
        this.group = (byte) group;
        this.maxParts = (byte) maxParts;
        partCount = 0;
        // Part arrays are sized by maxParts, and parts by maxFrames.
        partTile = new byte[maxParts];
        partFlags = new byte[maxParts];
        tileX = new byte[maxParts];
        tileY = new byte[maxParts];
        partX = new byte[maxParts];
        partY = new byte[maxParts];
        this.maxFrames = (byte) maxFrames;
        frameCount = 0;
        parts = new TileRenderer[maxFrames];
        groups = new byte[0][];
    }

    // Adds a part centred on the origin; flags of 4 and above swap width and height
    public final void addCenteredPart(int tileIndex, int flags) {
        // The part is centred on the origin. For example, a 20x10 image with flags 0 lands at
        // (-10,-5), and with flags 4 it lands at (-5,-10).
        int negX = -((flags < 4 ? this.sheet.imageWidth(tileIndex) : this.sheet.imageHeight(tileIndex)) >> 1);
        int negY = -((flags < 4 ? this.sheet.imageHeight(tileIndex) : this.sheet.imageWidth(tileIndex)) >> 1);
        this.addPart(negX, negY, tileIndex, flags);
    }

    /**
     * Each value is cast to byte, so x, y and the image size must lie in -128 to 127; a
     * 200-pixel-wide image is stored as width -56.
     */
    public final void addPart(int x, int y, int tileIndex, int flags) {
        this.partTile[this.partCount] = (byte) tileIndex;
        this.tileY[this.partCount] = (byte) this.sheet.imageHeight(tileIndex);
        this.tileX[this.partCount] = (byte) this.sheet.imageWidth(tileIndex);
        this.partX[this.partCount] = (byte) x;
        this.partY[this.partCount] = (byte) y;
        this.partFlags[this.partCount] = (byte) flags;
        this.expandBounds(this.partX[this.partCount], this.partY[this.partCount], this.tileX[this.partCount], this.tileY[this.partCount]);
        // The first part also creates sequence 0 with the single step {0}, so a one-part sprite
        // needs no sequence setup.
        if (this.partCount == 0) {
            this.addSequence(new byte[1]);
        }
        ++this.partCount;
    }

    // Grows the bounding box to include the given rectangle
    private void expandBounds(byte x, byte y, byte w, byte h) {
        // From the starting box, a part at (-10,-5) sized 20x10 moves right from -1 to 10 and
        // bottom from -1 to 5. This gives minX -10, minY -5, width 20 and height 10.
        int right = this.minX + this.width;
        int bottom = this.minY + this.height;
        if (x < this.minX) {
            this.minX = x;
        }
        if (y < this.minY) {
            this.minY = y;
        }
        if (x + w > right) {
            right = x + w;
        }
        if (y + h > bottom) {
            bottom = y + h;
        }
        this.width = (byte)(right - this.minX);
        this.height = (byte)(bottom - this.minY);
    }

    public final void buildGroups() {
        // Allocates maxParts one-entry groups, so a step value is simply a part index; any earlier
        // groups are replaced.
        this.groups = new byte[this.maxParts][1];
        for (int i = 0; i < this.maxParts; ++i) {
            this.groups[i][0] = (byte) i;
        }
    }

    /**
     * Copies the old array into one a slot longer, so each call costs the current number of
     * sequences.
     */
    public final void addSequence(byte[] seq) {
        int n = this.sequences.length;
        byte[][] src = this.sequences;
        this.sequences = new byte[n + 1][];
        System.arraycopy(src, 0, this.sequences, 0, n);
        this.sequences[n] = seq;
    }

    /**
     * Replaces a sequence that must already exist at idx.
     */
    public final void setSequence(int idx, byte[] seq) {
        this.sequences[idx] = seq;
    }

    /**
     * Ignored for sprites with at most one part. The current step is wrapped into the new
     * sequence's length: step 5 on a 3-step sequence becomes 2.
     */
    public final void selectSequence(int seqIndex) {
        if (this.partCount <= 1) {
            return;
        }
        this.sequence = (short)seqIndex;
        this.step %= this.sequences[this.sequence].length;
    }

    /**
     * Also ignored with at most one part; unlike selectSequence, the step is taken as given,
     * without wrapping.
     */
    public final void setFrame(int sequence, int step) {
        if (this.partCount <= 1) {
            return;
        }
        this.sequence = (short) sequence;
        this.step = (short) step;
    }

    /**
     * Advances one step and returns to 0 at the sequence's end; the loop flag plays no part here.
     */
    public final void nextFrame() {
        if (this.partCount <= 1) {
            return;
        }
        ++this.step;
        if (this.step >= this.sequences[this.sequence].length) {
            this.step = 0;
        }
    }

    // Updates the fixed-point position and the derived screen position
    public final void move() {
        this.posX += this.speedX;
        this.posY += this.speedY;
        this.screenX = FixedPoint.toInt(this.posX);
        this.screenY = FixedPoint.toInt(this.posY);
    }

    /**
     * x and y are fixed-point values like posX and posY, not pixels.
     */
    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.screenX = FixedPoint.toInt(this.posX);
        this.screenY = FixedPoint.toInt(this.posY);
    }

    /**
     * The short casts keep only 16 bits, so 40000 becomes -25536.
     */
    public final void setOffset(int x, int y) {
        this.offsetX = (short) x;
        this.offsetY = (short) y;
    }

    /**
     * Finds the group for the current step and draws its parts from last to first, so the group's
     * first part ends up on top. Each part goes at the screen position plus its own offset plus
     * the draw offset, with its flags passed as the transform.
     */
    public final void draw(Graphics g) {
        if (!this.visible) return;
        for (int i = this.groups[this.sequences[this.sequence][this.step]].length - 1; i >= 0; --i) {
            this.sheet.drawFrameTransformed(g, this.partTile[this.groups[this.sequences[this.sequence][this.step]][i]], this.screenX + this.partX[this.groups[this.sequences[this.sequence][this.step]][i]] + this.offsetX, this.screenY + this.partY[this.groups[this.sequences[this.sequence][this.step]][i]] + this.offsetY, this.partFlags[this.groups[this.sequences[this.sequence][this.step]][i]]);
        }
    }

    /**
     * Creates the sprite through the private constructor, then overwrites every field from this
     * one.
     */
    public final SpriteAnimation copy() {
        // Part tables, groups, sequences and parts are shared with the original, so setSequence on
        // either one changes both. Only extraA, extraB and tileState get their own arrays.
        SpriteAnimation copy = new SpriteAnimation();
        copy.sheet = this.sheet;
        copy.kind = this.kind;
        copy.group = this.group;
        copy.posX = this.posX;
        copy.posY = this.posY;
        copy.screenX = this.screenX;
        copy.screenY = this.screenY;
        copy.minX = this.minX;
        copy.width = this.width;
        copy.minY = this.minY;
        copy.height = this.height;
        copy.layer = this.layer;
        copy.tag = this.tag;
        copy.mode = this.mode;
        copy.reversed = this.reversed;
        copy.visible = this.visible;
        copy.active = this.active;
        copy.loop = this.loop;
        copy.shown = this.shown;
        copy.tiled = this.tiled;
        copy.offsetX = this.offsetX;
        copy.offsetY = this.offsetY;
        copy.partCount = this.partCount;
        copy.maxParts = this.maxParts;
        copy.partTile = this.partTile;
        copy.partFlags = this.partFlags;
        copy.tileX = this.tileX;
        copy.tileY = this.tileY;
        copy.partX = this.partX;
        copy.partY = this.partY;
        copy.frameCount = this.frameCount;
        copy.maxFrames = this.maxFrames;
        copy.parts = this.parts;
        copy.groups = this.groups;
        copy.sequences = this.sequences;
        copy.sequence = this.sequence;
        copy.step = this.step;
        // A null array stays null in the copy.
        if (this.extraA != null) {
            copy.extraA = new int[this.extraA.length];
            System.arraycopy(this.extraA, 0, copy.extraA, 0, this.extraA.length);
        }
        if (this.extraB != null) {
            copy.extraB = new int[this.extraB.length];
            System.arraycopy(this.extraB, 0, copy.extraB, 0, this.extraB.length);
        }
        if (this.tileState != null) {
            copy.tileState = new int[this.tileState.length];
            System.arraycopy(this.tileState, 0, copy.tileState, 0, this.tileState.length);
        }
        copy.speedX = this.speedX;
        copy.speedY = this.speedY;
        copy.auxI = this.auxI;
        copy.auxJ = this.auxJ;
        return copy;
    }
}
