/*
 * Shows a high-score table and, when a new score beats a stored one, lets the player type a name
 * for it on a letter grid. setup must run before construction, because the constructor calls
 * enter, which reads the static fields setup fills; setup also picks the row the new score takes.
 * enter loads the shared sheets once. It then either shifts the lower rows down and draws the
 * name-entry screen (state 1), or draws the finished table (state 0) into an off-screen buffer.
 * update moves the cursor, edits the name, then saves it into the row and leaves. paint copies the
 * buffer to the screen and adds the parts that change each frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HighScoreScreen implements Callback {
    /**
     * Fill colour of each table row, indexed by row number when enter draws the table.
     */
    private static final int[] rowColors = new int[] {
        -13828041, -13828041, -13828041, -13828041, -13828041
    };
    /**
     * Static, so the sheets are loaded once and shared by every instance; loadAssets sets it
     * before loading, so later calls return at once.
     */
    private static boolean assetsLoaded = false;
    private static boolean returnOnSave;
    /**
     * Screen requested when leaving, both after saving a name (if returnOnSave is set) and from
     * the table on its exit key.
     */
    private static int returnScreen;
    private static int rowCount;
    /**
     * Row i keeps its score at scoreBase + i among TransitionCanvas's integer values, and its name
     * at nameBase + i among its string values.
     */
    private static int scoreBase;
    private static int nameBase;
    /**
     * Index of the new score among TransitionCanvas's integer values; setup skips the row search
     * when it is below 0.
     */
    private static int newSlot;
    /**
     * When set, drawing the table writes 0 into newSlot.
     */
    private static boolean clearNewScore;
    /**
     * Chooses Resources.formatNumber over plain String.valueOf for every drawn score.
     */
    private static boolean showAsText;
    /**
     * Row taken by the new score, or -1; enter moves the score there and paint makes that row
     * pulse.
     */
    private static int highlightRow = -1;
    /**
     * 1 is name entry and 0 is the table; setup resets it to 1 and setParam overrides it.
     */
    private static int state = 1;
    /**
     * Cursor cell on the 7x4 letter grid, starting on A at column 0, row 0.
     */
    private int cursorCol = 0;
    private int cursorRow = 0;
    /**
     * Off-screen 176x208 image that enter draws the fixed parts into and paint copies at the
     * canvas offset.
     */
    private Image buffer;
    private Graphics bufferGraphics;
    /**
     * Name being typed, at most six letters; it is created only when name entry starts.
     */
    private StringBuffer nameInput;
    private static ImageList titleSheet;
    private static ImageList cursorSheet;
    private static ImageList letterSheet;
    private static ImageList promptSheet;
    private static ImageList digitSheet;
    private static ImageList cellSheet;
    private static ImageList frameSheet;
    private static ImageList borderSheet;

    /**
     * Reports progress to TransitionCanvas between groups of images. Images come by index from the
     * pak just opened: letters from 10 to 35 and digits from 0 to 9, in order. Resources.unload
     * runs only after every image is taken.
     */
    private static void loadAssets() {
        if (assetsLoaded) {
            return;
        }
        assetsLoaded = true;
        TransitionCanvas.startLoading();
        TransitionCanvas.setLoadTarget(10);
        Resources.loadPak("/highscore.pak");
        TransitionCanvas.setLoadTarget(40);
        cursorSheet = new ImageList();
        cursorSheet.add(Resources.loadImage(41));
        letterSheet = new ImageList();
        // Frame i is the letter 65 + i, the same char the confirm key appends for cell index i.
        for (int i = 0; i < 26; ++i) {
            letterSheet.add(Resources.loadImage(10 + i));
        }
        TransitionCanvas.setLoadTarget(60);
        promptSheet = new ImageList();
        promptSheet.add(Resources.loadImage(36));
        digitSheet = new ImageList();
        // Frame i is the digit i, so a digit's value doubles as its frame index.
        for (int i = 0; i < 10; ++i) {
            digitSheet.add(Resources.loadImage(0 + i));
        }
        TransitionCanvas.setLoadTarget(70);
        titleSheet = new ImageList();
        titleSheet.add(Resources.loadImage(47));
        titleSheet.add(Resources.loadImage(48));
        cellSheet = new ImageList();
        cellSheet.add(Resources.loadImage(39));
        cellSheet.add(Resources.loadImage(40));
        TransitionCanvas.setLoadTarget(80);
        frameSheet = new ImageList();
        frameSheet.add(Resources.loadImage(37));
        frameSheet.add(Resources.loadImage(38));
        frameSheet.add(Resources.loadImage(46));
        borderSheet = new ImageList();
        for (int i = 0; i < 4; ++i) {
            borderSheet.add(Resources.loadImage(42 + i));
        }
        TransitionCanvas.setLoadTarget(100);
        Resources.unload();
    }

    // Prepares the table; returns the row reached by the new score, or -1
    public static int setup(boolean saveReturns, int screen, int rows, int scoreIndex, int nameIndex, int newScoreIndex, boolean resetNewScore, boolean formatScores) {
        state = 1;
        returnOnSave = saveReturns;
        returnScreen = screen;
        rowCount = rows;
        scoreBase = scoreIndex;
        nameBase = nameIndex;
        newSlot = newScoreIndex;
        clearNewScore = resetNewScore;
        showAsText = formatScores;
        highlightRow = -1;
        // Finds the first row whose stored score is strictly lower, so a tie leaves the old entry
        // above. For scores 500, 400, 300 and a new 400, row 2 is chosen; a new 250 leaves -1 and
        // the table is shown unchanged.
        if (newScoreIndex >= 0) {
            for (int i = 0; i < rows; ++i) {
                if (TransitionCanvas.getIntValue(newScoreIndex) > TransitionCanvas.getIntValue(scoreIndex + i)) {
                    highlightRow = i;
                    break;
                }
            }
        }
        return highlightRow;
    }

    /**
     * Calls enter at once, so setup, and setParam if used, must run before construction.
     */
    public HighScoreScreen() {
        this.enter();
    }

    /**
     * Only sets the state that enter and update use next; the buffer is not redrawn here.
     */
    public final void setParam(int nextState) {
        state = nextState;
    }

    /**
     * Rebuilds the buffer for the current state and allocates a fresh image on each call.
     */
    public final void enter() {
        HighScoreScreen.loadAssets();
        this.buffer = Image.createImage(176, 208);
        this.bufferGraphics = this.buffer.getGraphics();
        switch (state) {
            case 1: {
                // With no row to fill, the state becomes 0 and control falls into case 0 to draw
                // the table, since this branch has no break.
                if (highlightRow < 0) {
                    state = 0;
                } else {
                    // Copies rows down one place, from the bottom up, so each row is read before
                    // it is overwritten, and the last row is dropped. With 5 rows and highlightRow
                    // 1, rows 4←3, 3←2 and 2←1 are copied, then row 1 gets the new score.
                    for (int i = rowCount - 1; i > highlightRow; --i) {
                        TransitionCanvas.setIntValue(scoreBase + i, TransitionCanvas.getIntValue((scoreBase + i) - 1));
                        TransitionCanvas.setStringValue(nameBase + i, TransitionCanvas.getStringValue((nameBase + i) - 1));
                    }
                    // Only the score is written here; the row keeps its old name until the finish
                    // key stores the typed one.
                    TransitionCanvas.setIntValue(scoreBase + highlightRow, TransitionCanvas.getIntValue(newSlot));
                    this.nameInput = new StringBuffer("");
                    this.bufferGraphics.setColor(-14540254);
                    this.bufferGraphics.fillRect(0, 0, this.buffer.getWidth(), this.buffer.getHeight());
                    // Border pieces 0, 1 and 2 go along the top, middle and bottom, and each is
                    // drawn again with transform 2 at the other side; piece sizes give the
                    // positions.
                    HighScoreScreen.borderSheet.drawFrame(this.bufferGraphics, 0, 0, 0);
                    HighScoreScreen.borderSheet.drawFrameTransformed(this.bufferGraphics, 0, HighScoreScreen.borderSheet.imageWidth(0), 0, 2);
                    HighScoreScreen.borderSheet.drawFrame(this.bufferGraphics, 1, 0, HighScoreScreen.borderSheet.imageHeight(0));
                    HighScoreScreen.borderSheet.drawFrameTransformed(this.bufferGraphics, 1, this.buffer.getWidth() - HighScoreScreen.borderSheet.imageWidth(1), HighScoreScreen.borderSheet.imageHeight(0), 2);
                    HighScoreScreen.borderSheet.drawFrame(this.bufferGraphics, 2, 0, this.buffer.getHeight() - HighScoreScreen.borderSheet.imageHeight(2));
                    HighScoreScreen.borderSheet.drawFrameTransformed(this.bufferGraphics, 2, HighScoreScreen.borderSheet.imageWidth(2), this.buffer.getHeight() - HighScoreScreen.borderSheet.imageHeight(2), 2);
                    // Title frame 0 heads the entry screen, while the table uses the sheet's last
                    // frame.
                    HighScoreScreen.titleSheet.drawFrameRegion(this.bufferGraphics, 0, 0, 18, 176, 23, 0, 3);
                    String scoreText = showAsText ? Resources.formatNumber(TransitionCanvas.getIntValue(newSlot)) : String.valueOf(TransitionCanvas.getIntValue(newSlot));
                    Resources.drawText(this.bufferGraphics, digitSheet, '0', 1, scoreText, 0, 61, 176, 14, 3);
                    // This draws a 7x4 grid of 21-pixel cells, where letter = row * 7 + column.
                    // The 26 letters leave columns 5 and 6 of the last row empty.
                    for (int i = 0; i < 7; ++i) {
                        for (int j = 0; j < 4; ++j) {
                            int letter = j * 7 + i;
                            if (letter >= 26) continue;
                            // Cell frame 0 is the normal look; update swaps in frame 1 while the
                            // letter key is down.
                            HighScoreScreen.cellSheet.drawFrameRegion(this.bufferGraphics, 0, 15 + i * 21, 81 + j * 21, 21, 21, 0, 3);
                            // A sheet with fewer letters leaves the remaining cells blank.
                            if (letter >= HighScoreScreen.letterSheet.frameCount()) continue;
                            HighScoreScreen.letterSheet.drawFrameRegion(this.bufferGraphics, letter, 15 + i * 21, 81 + j * 21, 21, 21, 0, 3);
                        }
                    }
                    HighScoreScreen.frameSheet.drawFrameRegion(this.bufferGraphics, 0, 16, 0, 144, 200, 0, 36);
                    HighScoreScreen.frameSheet.drawFrameRegion(this.bufferGraphics, 1, 16, 0, 144, 200, 0, 40);
                    break;
                }
            }
            case 0: {
                // Runs on the fall-through path and when enter is called in state 0, but not right
                // after a new score is placed, so the score still shows on the entry screen.
                if (clearNewScore) {
                    TransitionCanvas.setIntValue(newSlot, 0);
                }
                this.bufferGraphics.setColor(-16777216);
                this.bufferGraphics.fillRect(0, 0, this.buffer.getWidth(), this.buffer.getHeight());
                HighScoreScreen.borderSheet.drawFrame(this.bufferGraphics, 0, 0, 0);
                HighScoreScreen.borderSheet.drawFrameTransformed(this.bufferGraphics, 0, HighScoreScreen.borderSheet.imageWidth(0), 0, 2);
                HighScoreScreen.borderSheet.drawFrame(this.bufferGraphics, 1, 0, HighScoreScreen.borderSheet.imageHeight(0));
                HighScoreScreen.borderSheet.drawFrameTransformed(this.bufferGraphics, 1, this.buffer.getWidth() - HighScoreScreen.borderSheet.imageWidth(1), HighScoreScreen.borderSheet.imageHeight(0), 2);
                HighScoreScreen.borderSheet.drawFrame(this.bufferGraphics, 2, 0, this.buffer.getHeight() - HighScoreScreen.borderSheet.imageHeight(2));
                HighScoreScreen.borderSheet.drawFrameTransformed(this.bufferGraphics, 2, HighScoreScreen.borderSheet.imageWidth(2), this.buffer.getHeight() - HighScoreScreen.borderSheet.imageHeight(2), 2);
                HighScoreScreen.titleSheet.drawFrameRegion(this.bufferGraphics, HighScoreScreen.titleSheet.frameCount() - 1, 0, 18, 176, 23, 0, 3);
                // Each row is 27 pixels high starting at y = 53, so row 4 spans 161 to 187; border
                // piece 3 marks each row's left edge.
                for (int i = 0; i < rowCount; ++i) {
                    this.bufferGraphics.setColor(HighScoreScreen.rowColors[i]);
                    this.bufferGraphics.fillRect(3, 53 + 27 * i, 170, 27);
                    HighScoreScreen.borderSheet.drawFrame(this.bufferGraphics, 3, 3, 53 + 27 * i);
                    Resources.drawText(this.bufferGraphics, letterSheet, 'A', 1, TransitionCanvas.getStringValue(nameBase + i), 13, 59 + 27 * i, 102, 14, 36);
                    String scoreText = showAsText ? Resources.formatNumber(TransitionCanvas.getIntValue(scoreBase + i)) : String.valueOf(TransitionCanvas.getIntValue(scoreBase + i));
                    Resources.drawText(this.bufferGraphics, digitSheet, '0', 1, scoreText, 0, 59 + 27 * i, 161, 14, 40);
                }
                HighScoreScreen.frameSheet.drawFrameRegion(this.bufferGraphics, HighScoreScreen.frameSheet.frameCount() - 1, 11, 0, 154, 199, 0, 40);
                break;
            }
        }
    }

    /**
     * Handles one frame of input. In state 1 only the first matching key among left, right, up,
     * down, letter, delete and finish acts, because each branch breaks out; the pressed and
     * released redraws above them run first.
     */
    public final void update() {
        switch (state) {
            case 1: {
                // While the letter key (the same mask that appends a letter) is down, the current
                // cell is redrawn in frame 1 with its letter one pixel lower and to the right; on
                // release the normal cell is restored. Both draw into the buffer, so the look
                // persists.
                if (TransitionCanvas.isPressedOrHeld(4456480)) {
                    HighScoreScreen.cellSheet.drawFrameRegion(this.bufferGraphics, 1, 15 + this.cursorCol * 21, 81 + this.cursorRow * 21, 21, 21, 0, 3);
                    HighScoreScreen.letterSheet.drawFrameRegion(this.bufferGraphics, this.cursorRow * 7 + this.cursorCol, 15 + this.cursorCol * 21 + 1, 81 + this.cursorRow * 21 + 1, 21, 21, 0, 3);
                }
                if (TransitionCanvas.isReleased(4456480)) {
                    HighScoreScreen.cellSheet.drawFrameRegion(this.bufferGraphics, 0, 15 + this.cursorCol * 21, 81 + this.cursorRow * 21, 21, 21, 0, 3);
                    HighScoreScreen.letterSheet.drawFrameRegion(this.bufferGraphics, this.cursorRow * 7 + this.cursorCol, 15 + this.cursorCol * 21, 81 + this.cursorRow * 21, 21, 21, 0, 3);
                }
                // Left wraps from column 0 to 6. On the last row only columns 0 to 4 hold letters,
                // so landing on 6 there moves to 4.
                if (TransitionCanvas.isPressed(16400)) {
                    --this.cursorCol;
                    if (this.cursorCol < 0) {
                        this.cursorCol = 6;
                    }
                    if (this.cursorRow != 3 || this.cursorCol != 6) break;
                    this.cursorCol = 4;
                    break;
                }
                // Right wraps from 6 to 0, and on the last row a step from 4 onto 5 jumps to 0.
                if (TransitionCanvas.isPressed(32832)) {
                    ++this.cursorCol;
                    if (this.cursorCol >= 7) {
                        this.cursorCol = 0;
                    }
                    if (this.cursorRow != 3 || this.cursorCol != 5) break;
                    this.cursorCol = 0;
                    break;
                }
                // Up wraps from row 0 to 3; if that lands on the empty columns 5 or 6 of row 3,
                // the cursor stops at row 2.
                if (TransitionCanvas.isPressed(4100)) {
                    --this.cursorRow;
                    if (this.cursorRow < 0) {
                        this.cursorRow = 3;
                    }
                    if (this.cursorRow != 3 || this.cursorCol != 6 && this.cursorCol != 5) break;
                    this.cursorRow = 2;
                    break;
                }
                // Down wraps from 3 to 0, and from row 2 in column 5 or 6 it skips the empty cells
                // straight to row 0.
                if (TransitionCanvas.isPressed(8448)) {
                    ++this.cursorRow;
                    if (this.cursorRow >= 4) {
                        this.cursorRow = 0;
                    }
                    if (this.cursorRow != 3 || this.cursorCol != 6 && this.cursorCol != 5) break;
                    this.cursorRow = 0;
                    break;
                }
                // Appends the letter under the cursor while the name is shorter than six; indexes
                // 26 and up hold no letter. Row 2, column 3 gives index 17, which appends the char
                // 65 + 17, 'R'.
                if (TransitionCanvas.isPressed(4456480)) {
                    int letter = this.cursorCol + this.cursorRow * 7;
                    if (this.nameInput.length() >= 6 || letter >= 26) break;
                    this.nameInput.append((char)(65 + letter));
                    break;
                }
                // Removes the last letter; on an empty name it fills in the default text instead.
                if (TransitionCanvas.isPressed(2228224)) {
                    if (this.nameInput.length() == 0) {
                        this.nameInput.append("SOTODO");
                        break;
                    }
                    this.nameInput.setLength(this.nameInput.length() - 1);
                    break;
                }
                // An empty name gets the default text and needs a second press to save. Otherwise
                // the name goes into the new score's row and saveState runs before leaving.
                if (!TransitionCanvas.isPressed(65536)) break;
                if (this.nameInput.length() == 0) {
                    this.nameInput.append("SOTODO");
                    break;
                }
                TransitionCanvas.setStringValue(nameBase + highlightRow, this.nameInput.toString());
                TransitionCanvas.saveState();
                // Goes to returnScreen when setup asked for that; otherwise calls
                // requestScreenAndParam with 0.
                if (returnOnSave) {
                    TransitionCanvas.requestScreen(returnScreen);
                    break;
                }
                TransitionCanvas.requestScreenAndParam(0);
                break;
            }
            case 0: {
                // In the table state, one key leads back to returnScreen.
                if (TransitionCanvas.isPressed(131072)) {
                    TransitionCanvas.requestScreen(returnScreen);
                }
                break;
            }
        }
    }

    /**
     * Anchor 20 is Graphics.TOP | Graphics.LEFT, so the buffer's corner sits at TransitionCanvas's
     * offset.
     */
    public final void paint(Graphics g) {
        int fade;
        switch (state) {
            case 1: {
                g.drawImage(this.buffer, TransitionCanvas.offsetX, TransitionCanvas.offsetY, 20);
                // The prompt image shows until the first letter is typed, and then the typed name
                // replaces it.
                if (this.nameInput.length() <= 0) {
                    HighScoreScreen.promptSheet.drawFrameRegion(g, 0, TransitionCanvas.offsetX + 0, TransitionCanvas.offsetY + 173, 176, 14, 0, 3);
                } else {
                    Resources.drawText(g, HighScoreScreen.letterSheet, 'A', 1, this.nameInput.toString(), TransitionCanvas.offsetX + 0, TransitionCanvas.offsetY + 173, 176, 14, 3);
                }
                // Adding 10 to the cell's corner reaches the middle of the 21-pixel cell; the
                // frame count picks the cursor's animation frame.
                HighScoreScreen.cursorSheet.drawFrameRegion(g, TransitionCanvas.getFrameCount() % HighScoreScreen.cursorSheet.frameCount(), TransitionCanvas.offsetX + 15 + this.cursorCol * 21 + 10, TransitionCanvas.offsetY + 81 + this.cursorRow * 21 + 10, 21, 21, 0, 3);
                break;
            }
            case 0: {
                // Redraws the new score's row into the buffer on every frame, so the pulse reaches
                // the screen when the buffer is copied below.
                if (highlightRow >= 0 && highlightRow < rowCount) {
                    // fade runs 0,1,2,3,4,4,3,2,1,0 over ten frames. The colour fades from
                    // (112,65,133) at fade = 0 to black at fade = 4; for example, fade = 2 gives
                    // (56,33,67).
                    fade = TransitionCanvas.getFrameCount() / 5 % 2 == 0 ? TransitionCanvas.getFrameCount() % 5 : 4 - TransitionCanvas.getFrameCount() % 5;
                    this.bufferGraphics.setColor(112 + -112 * fade / 4, 65 + -65 * fade / 4, 133 + -133 * fade / 4);
                    this.bufferGraphics.fillRect(3, 53 + 27 * highlightRow, 170, 27);
                    Resources.drawText(this.bufferGraphics, letterSheet, 'A', 1, TransitionCanvas.getStringValue(nameBase + highlightRow), 13, 59 + 27 * highlightRow, 102, 14, 36);
                    String scoreText = showAsText ? Resources.formatNumber(TransitionCanvas.getIntValue(scoreBase + highlightRow)) : String.valueOf(TransitionCanvas.getIntValue(scoreBase + highlightRow));
                    Resources.drawText(this.bufferGraphics, HighScoreScreen.digitSheet, '0', 1, scoreText, 0, 59 + 27 * highlightRow, 161, 14, 40);
                    // The row edge piece is drawn last so it sits over the fresh fill.
                    HighScoreScreen.borderSheet.drawFrame(this.bufferGraphics, 3, 3, 53 + 27 * highlightRow);
                }
                g.drawImage(this.buffer, TransitionCanvas.offsetX, TransitionCanvas.offsetY, 20);
                break;
            }
        }
    }

    public final void showNotify() {
    }

    public final void hideNotify() {
    }
}
