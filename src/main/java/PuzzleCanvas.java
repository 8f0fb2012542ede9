/*
 * Runs one board of a match-three puzzle on an 8x8 grid: update advances a tick-driven state
 * machine (set-up, intro, idle, holding a tile, swap, clear, refill, group-7 clear, win, loss and
 * a scripted tutorial), and paint composes each frame. Cell backgrounds and resting tiles are
 * baked into boardImage through boardGraphics, while redrawTile flags moving or animating tiles so
 * paint draws only those live. A state change is requested through nextState and applied at the
 * start of the next update; a state that finishes sets stateTimer to -1 so the following increment
 * starts the next state at 0. The mode read in the constructor picks the rules: modes 1 and 2
 * score points into a gauge (mode 2 also drains it), and mode 0 loads fixed layouts and counts the
 * gauge down as a clock. Images, stage layouts and tutorial texts go into static fields on first
 * construction, and each instance builds its own sprite templates from them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Of the Callback methods, only update and paint have bodies; setParam, enter, showNotify and
 * hideNotify are empty, so nothing happens when the screen is shown, hidden or given a parameter.
 */
public final class PuzzleCanvas implements Callback {

    /**
     * Mode 1 gauge target per level, 50 entries following 50 + 8 × level (level 10 needs 130).
     * State 10 never raises the level past 49 in mode 1, which keeps this index in range, and
     * updateGauge uses the entry as the full-bar value in that mode.
     */
    private static final short[] levelGoals = {
            50, 58, 66, 74, 82, 90, 98, 106, 114, 122, 130, 138, 146, 154, 162, 170, 178, 186, 194, 202, 210, 218, 226, 234,
            242, 250, 258, 266, 274, 282, 290, 298, 306, 314, 322, 330, 338, 346, 354, 362, 370, 378, 386, 394, 402, 410, 418,
            426, 434, 442};
    /**
     * Zero-based level shared by all modes. State 10 raises it to at most 49 in mode 1, 59 in mode
     * 2 and 24 in mode 0, matching the lengths of levelGoals, speedUpTicks and stageTimes.
     * drawLevelLabel shows it as chapter:stage with five stages per chapter.
     */
    public static byte level;
    /**
     * Mode 2 only: the tickCount per level (60 entries, 900 + 30 × level) after which drainRate
     * starts rising by one at every further 75 units of tickCount.
     */
    private static final short[] speedUpTicks = {
            900, 930, 960, 990, 1020, 1050, 1080, 1110, 1140, 1170, 1200, 1230, 1260, 1290, 1320, 1350, 1380, 1410, 1440, 1470,
            1500, 1530, 1560, 1590, 1620, 1650, 1680, 1710, 1740, 1770, 1800, 1830, 1860, 1890, 1920, 1950, 1980, 2010, 2040,
            2070, 2100, 2130, 2160, 2190, 2220, 2250, 2280, 2310, 2340, 2370, 2400, 2430, 2460, 2490, 2520, 2550, 2580, 2610,
            2640, 2670};
    /**
     * Mode 0 only: starting gauge and goalValue per stage (25 entries, 120 + 10 × stage). The
     * gauge loses one unit every 15 counted ticks and nothing in mode 0 adds to it, so stage 0
     * runs out after 1800 counted ticks.
     */
    private static final short[] stageTimes = {
            120, 130, 140, 150, 160, 170, 180, 190, 200, 210, 220, 230, 240, 250, 260, 270, 280, 290, 300, 310, 320, 330, 340,
            350, 360};
    /**
     * Cell kind per square, indexed [col][row]. Judged by use: kind 3 holds no tile, is skipped by
     * the cursor and stops falling tiles; kind 2 holds a tile that cannot be picked, swapped or
     * moved by gravity and, when its tile is cleared, becomes kind 1 and keeps the tile; kinds 1
     * and 2 use background frame 2 and kind 0 the checkerboard. Mode 0 is won once no cell is kind
     * 1 or 2.
     */
    private byte[][] boardGrid;
    /**
     * Two tutorial boards as tileTemplates indices, one per cell at col + row × 8; the first
     * serves steps 0..7, the second steps 8 onward.
     */
    private byte[][] tilePatterns;
    /**
     * Cell kinds for the second tutorial board in the same col + row × 8 layout, copied into
     * boardGrid when the tutorial is at step 8 or later.
     */
    private byte[] initialBoard;
    /**
     * One scripted move per tutorial step: source column, source row, the key mask that must be
     * pressed, then the column and row the hint markers point at once the source tile is held.
     */
    private int[][] moveSteps;
    /**
     * Current tutorial step: 0..12 index moveSteps and texts; 13 closes the tutorial after step 7
     * in modes 1 and 2, 14 follows step 7 in mode 0 and leads to the second board, and 15 follows
     * step 12.
     */
    private int stepIndex;
    /**
     * Tutorial sub-state: 0 builds the board, 1 waits for the source tile, 2 waits for the
     * scripted key, 10..29 delay the first message of a board, and 30..33 slide the panel in, wait
     * for the key, slide it out and close it. The cursor movement code also reads it.
     */
    private int phase;
    /**
     * Top edge of the message panel, in pixels below originY; 208, the board image height, keeps
     * it fully out of view.
     */
    private int slideY;
    /**
     * Screen position of the 176x208 board image. Sprites carry it through setOffset, while
     * everything drawn into boardGraphics uses origin-free coordinates.
     */
    private static final int originX = TransitionCanvas.offsetX;
    private static final int originY = TransitionCanvas.offsetY;
    /**
     * Set by key mask 65536 during play; while set, update only listens for 131072 to resume and
     * 65536 to quit, and paint draws the pause panels.
     */
    private boolean paused;
    /**
     * Rule set from TransitionCanvas int value 2: 0 fixed stage layouts against a clock, 1 points
     * to a per-level goal, 2 a gauge that drains over time.
     */
    private static int mode;
    /**
     * Selects the branch of update's switch; nextState below is -1 when no change is pending and
     * is copied into it at the start of the next update, so one tick never runs two state bodies.
     */
    private byte state;
    private byte nextState;
    /**
     * Counts 0..20 in a loop during the tutorial; paint shows the tutorial overlay while it is
     * below 10, so the overlay is on for 10 ticks and off for 11.
     */
    private byte blinkTimer;
    /**
     * From TransitionCanvas byte value 7. While true, level 0 starts in state 12, the mode 0 clock
     * does not run, refills avoid three spawns of one colour in a row, and a finished refill
     * returns to state 12 rather than state 2.
     */
    private boolean tutorial;
    /**
     * Whether the tutorial message panel is on screen; in state 12 the panel phases only advance
     * while it is set.
     */
    private boolean showPanel;
    /**
     * Cursor cell; every move skips kind-3 cells, so the cursor always rests on a cell that can
     * hold a tile.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Ticks spent in the current state, used by each state body to schedule its animation steps.
     */
    private int stateTimer;
    /**
     * Number of tile colours in play; new tiles are drawn from tileTemplates[0 .. colorCount-1],
     * and mode 2 derives its drain period from it.
     */
    private int colorCount;
    /**
     * Swap slide speed in 8.8 fixed point: 1536 is 6 pixels per tick. States 4 and 8 bake the
     * tiles after three moves without snapping them, so three moves of 6 pixels must cover exactly
     * one 18-pixel cell.
     */
    private int swapSpeed;
    /**
     * Gravity added to a falling or thrown tile's speed each tick in 8.8 fixed point (512 is 2
     * pixels per tick); mode 0 sideways slides move at three times this, 6 pixels per tick.
     */
    private int fallSpeed;
    /**
     * Colour that state 8 clears across the whole board, taken from the partner of the group-7
     * piece in the swap.
     */
    private int targetType;
    private int matchCount;
    /**
     * Cell the group-7 piece ended up in after the state 8 swap animation; its countdown is
     * started from here at tick 3.
     */
    private int specialX;
    private int specialY;
    /**
     * Progress or time value. awardPoints raises it in modes 1 and 2, mode 2 drains it every tick,
     * and mode 0 lowers it by one every 15 ticks; updateGauge turns it into the bar width.
     */
    private int gauge;
    /**
     * Score carried across levels; cleared at level 0 in modes 1 and 2 and when the tutorial ends,
     * and passed to the high-score screen through TransitionCanvas int value 3.
     */
    public static int totalScore;
    /**
     * Full-gauge value in modes 0 and 2 (mode 1 uses levelGoals) and the base of the 20%
     * thresholds for early hints and the low-gauge warning.
     */
    private int goalValue;
    /**
     * Tick counter for the gauge clocks: in mode 0 it goes up by one per counted tick; in mode 2
     * it goes up by drainRate.
     */
    private int tickCount;
    /**
     * Mode 2 step added to tickCount each tick; its size against the drain period decides how fast
     * the gauge empties.
     */
    private int drainRate;
    /**
     * Flipped between 1 and -1 every tick in modes 0 and 2. paint uses it to alternate the two
     * low-gauge warning frames, and mode 0 sideways slides try this side first.
     */
    private int direction;
    /**
     * Chain length of clears started by one swap: 0 for the swap's own clear, 2 after the first
     * cascade, then one more per cascade; above 2 it multiplies the score and shows the combo
     * banner.
     */
    private int comboCount;
    /**
     * Ticks left to show the hint markers: 44 after an idle hint, 512 during tutorial steps so
     * they stay up, 5 right after a tutorial move.
     */
    private int hintTimer;
    /**
     * Ticks spent idle or holding a tile since the last swap; drives the automatic hint.
     */
    private int idleTicks;
    /**
     * Two cells for the hint markers, each {col, row}: the two cells of a swap that would make a
     * line, or the same cell twice for a group-7 piece.
     */
    private int[][] highlightCells;
    /**
     * Bar width currently drawn; updateGauge moves it toward targetGaugeWidth a step per call so
     * the bar animates.
     */
    private int gaugeWidth;
    private int targetGaugeWidth;
    /**
     * Tutorial refill tracking: how many times in a row the last spawned colour repeated, and that
     * colour.
     */
    private byte repeatCount;
    private byte previousType;
    /**
     * Cell whose tile paint draws above the rest while a swap animates in states 4 and 5.
     */
    private int selX;
    private int selY;
    /**
     * Screen positions of the level label and the score, just below the board.
     */
    private static final int levelLabelX = originX + 33;
    private static final int levelLabelY = originY + 189;
    private static final int scoreX = originX + 111;
    private static final int scoreY = levelLabelY;
    /**
     * Image lists shared by every instance and loaded only on the first construction: HUD frames,
     * cell backgrounds, piece frames, cursor and marker frames, panel and banner images, flash
     * frames, burst frames and two fonts for Resources.drawText.
     */
    private static ImageList hudSprites;
    private static ImageList cellSprites;
    private static ImageList pieceSprites;
    private static ImageList selectorSprites;
    private static ImageList panelSprites;
    private static ImageList flashSprites;
    private static ImageList effectSprites;
    private static ImageList comboFont;
    private static ImageList labelFont;
    /**
     * Tutorial messages, split from tutorial.pak at each backquote and indexed by stepIndex.
     */
    private static String[] texts;
    /**
     * Mode 0 stage layouts, 25 entries, each read as cell kinds at row × 8 + col.
     */
    private static byte[][] levelData;
    /**
     * Prototypes copied for every tile: 0..6 the colours, 7 the group-7 piece, 8 an empty cell
     * marked by group -1.
     */
    private SpriteAnimation[] tileTemplates;
    /**
     * Live tile sprites [col][row]; group -1 marks an empty cell. tileState holds [0] a line mark,
     * [1] a special role (1 bomb, 2 becoming a group-7 piece, 3 and 4 state 8 targets with 4 for
     * bombs, 5 bomb being created), [2] swap direction, [3] draw live this frame, [4] the state 8
     * countdown.
     */
    private SpriteAnimation[][] tiles;
    /**
     * Selection frame drawn over the cursor cell; sequence 1 shows that a tile is held.
     */
    private SpriteAnimation cursor;
    /**
     * Two hint markers placed on highlightCells while hintTimer is positive.
     */
    private SpriteAnimation markerA;
    private SpriteAnimation markerB;
    /**
     * Centred banner reused for the intro (state 1), combos (states 6 and 7), the win (state 10)
     * and the two endings (states 9 and 11), picked with setFrame.
     */
    private SpriteAnimation bannerSprite;
    /**
     * A single shared sprite that stands for "no effect" in the effects grid; cells whose flash
     * must animate get their own copy, so the shared one is only animated by cells that hold a
     * bomb.
     */
    private SpriteAnimation flashTemplate;
    /**
     * Overlay sprite per cell, kept in step with tiles: every swap of two tiles also swaps their
     * effects entries, so an effect follows its tile through swaps and falls.
     */
    private SpriteAnimation[][] effects;
    /**
     * Burst animation copied whenever a bomb or a state 8 target goes off.
     */
    private SpriteAnimation effectTemplate;
    /**
     * Off-screen 176x208 image holding the HUD, cell backgrounds and every resting tile; paint
     * copies it first each frame.
     */
    private Image boardImage;
    private Graphics boardGraphics;
    /**
     * Text box inside the tutorial panel; its height sets how far the panel slides up.
     */
    private MessageBox messageBox;
    /**
     * Guards the static resource loading so it runs only on the first construction.
     */
    private static boolean initialized = false;

    public final void setParam(int param) {
    }

    public final void enter() {
    }

    public final void showNotify() {
    }

    public final void hideNotify() {
    }

    /**
     * Runs one tick. Pause and overlay keys come first and can end the tick; then the pending
     * state is applied, the cursor moves, the mode's drain, win and loss rules run, idle hints
     * fire, the current state's body runs, and finally group-7 pieces idle, hint markers animate
     * and the gauge bar steps.
     */
    public final void update() {
        // While paused nothing else runs, so timers, drains and animations all freeze.
        if (paused) {
            Resources.overlayVisible = false;
            if (TransitionCanvas.isPressed(131072)) {
                paused = false;
                return;
            }
            if (TransitionCanvas.isPressed(65536)) {
                // Quitting mode 2 offers the score to the high-score screen first: a non-negative
                // result from HighScoreScreen.setup leads to screen 4, otherwise to screen 2 like
                // the other modes.
                if (mode == 2) {
                    TransitionCanvas.setIntValue(3, totalScore);
                    if (HighScoreScreen.setup(false, 2, 5, 9, 5, 3, true, false) >= 0) {
                        TransitionCanvas.requestScreen(4);
                        return;
                    }
                    TransitionCanvas.requestScreen(2);
                    return;
                }
                TransitionCanvas.requestScreen(2);
            }
            return;
        }
        // The overlay freezes play like the pause, but only 131072 closes it.
        if (Resources.overlayVisible) {
            if (TransitionCanvas.isPressed(131072)) {
                Resources.overlayVisible = false;
            }
            return;
        }
        // Opening the overlay or pausing consumes the tick, so the key press cannot also move the
        // cursor.
        if (TransitionCanvas.isPressed(131072)) {
            Resources.overlayVisible = true;
            return;
        }
        if (TransitionCanvas.isPressed(65536)) {
            paused = true;
            return;
        }
        // Applying the pending state before any state body runs means each body starts on a fresh
        // tick, with stateTimer already reset to 0 by the state that handed over.
        if (nextState != -1) {
            state = nextState;
            nextState = -1;
        }

        // The cursor can be steered in the intro, while idle, and while tiles clear or fall
        // (states 1, 2, 6, 7, 8), and in the tutorial only while phase is 1. States 3, 4 and 5
        // only animate it; state 3 reads the arrow keys itself as a swap direction.
        if (state != 3 && state != 4 && state != 5 && (state != 12 || phase == 1)) {
            if (state == 1 || state == 2 || state == 6 || state == 7 || state == 8 || state == 12 && phase == 1) {
                if (TransitionCanvas.isPressed(32832)) {
                    // Before the cursor leaves, the highlighted tile returns to its resting look
                    // (sequence 5 on kind-2 cells, 0 otherwise) and is baked into the board image.
                    // In state 1 this only applies after tick 6, when the highlight first exists.
                    if (state == 1 && stateTimer > 6 || state == 2 || state == 12) {
                        if (boardGrid[cursorX][cursorY] == 2) {
                            tiles[cursorX][cursorY].selectSequence(5);
                        } else {
                            tiles[cursorX][cursorY].selectSequence(0);
                        }
                        this.redrawTile(cursorX, cursorY, 0);
                    }
                    // Moving right wraps from column 7 to 0 and keeps stepping over kind-3 cells;
                    // the search only ends if the row has a cell of another kind.
                    if (cursorX < 7) {
                        ++cursorX;
                        while (boardGrid[cursorX][cursorY] == 3) {
                            if (cursorX < 7) {
                                ++cursorX;
                            } else {
                                cursorX = 0;
                            }
                        }
                    } else {
                        cursorX = 0;
                        while (boardGrid[cursorX][cursorY] == 3) {
                            ++cursorX;
                        }
                    }
                } else if (TransitionCanvas.isPressed(16400)) {
                    if (state == 1 && stateTimer > 6 || state == 2 || state == 12) {
                        if (boardGrid[cursorX][cursorY] == 2) {
                            tiles[cursorX][cursorY].selectSequence(5);
                        } else {
                            tiles[cursorX][cursorY].selectSequence(0);
                        }
                        this.redrawTile(cursorX, cursorY, 0);
                    }
                    // Mirror of the right move: from column 0 it wraps to column 7 and scans
                    // leftward past kind-3 cells.
                    if (cursorX > 0) {
                        --cursorX;
                        while (boardGrid[cursorX][cursorY] == 3) {
                            if (cursorX > 0) {
                                --cursorX;
                            } else {
                                cursorX = 7;
                            }
                        }
                    } else {
                        cursorX = 7;
                        while (boardGrid[cursorX][cursorY] == 3) {
                            --cursorX;
                        }
                    }
                } else if (TransitionCanvas.isPressed(8448)) {
                    if (state == 1 && stateTimer > 6 || state == 2 || state == 12) {
                        if (boardGrid[cursorX][cursorY] == 2) {
                            tiles[cursorX][cursorY].selectSequence(5);
                        } else {
                            tiles[cursorX][cursorY].selectSequence(0);
                        }
                        this.redrawTile(cursorX, cursorY, 0);
                    }
                    // Down uses rows the way right uses columns: row 7 wraps to row 0, skipping
                    // kind-3 cells.
                    if (cursorY < 7) {
                        ++cursorY;
                        while (boardGrid[cursorX][cursorY] == 3) {
                            if (cursorY < 7) {
                                ++cursorY;
                            } else {
                                cursorY = 0;
                            }
                        }
                    } else {
                        cursorY = 0;
                        while (boardGrid[cursorX][cursorY] == 3) {
                            ++cursorY;
                        }
                    }
                } else if (TransitionCanvas.isPressed(4100)) {
                    if (state == 1 && stateTimer > 6 || state == 2 || state == 12) {
                        if (boardGrid[cursorX][cursorY] == 2) {
                            tiles[cursorX][cursorY].selectSequence(5);
                        } else {
                            tiles[cursorX][cursorY].selectSequence(0);
                        }
                        this.redrawTile(cursorX, cursorY, 0);
                    }
                    // Up wraps from row 0 to row 7, skipping kind-3 cells.
                    if (cursorY > 0) {
                        --cursorY;
                        while (boardGrid[cursorX][cursorY] == 3) {
                            if (cursorY > 0) {
                                --cursorY;
                            } else {
                                cursorY = 7;
                            }
                        }
                    } else {
                        cursorY = 7;
                        while (boardGrid[cursorX][cursorY] == 3) {
                            --cursorY;
                        }
                    }
                }
                this.cursor.nextFrame();
                // Cell (col, row) has its top-left pixel at (16 + 18 × col, 24 + 18 × row) in
                // board-image space, and the shift by 8 turns that into the sprites' 8.8 fixed
                // point. Since + binds tighter than <<, the whole sum is shifted: column 3 gives
                // 70 << 8 = 17920.
                this.cursor.setPosition(16 + cursorX * 18 << 8, 24 + cursorY * 18 << 8);
            }
        } else {
            // In the other states the cursor only keeps animating in place.
            this.cursor.nextFrame();
        }

        // Mode 1 has no drain; the level is won once the gauge reaches levelGoals[level], tested
        // only while idle or holding a tile so a running clear finishes first.
        if (mode == 1) {
            if ((state == 2 || state == 3) && gauge >= levelGoals[level]) {
                nextState = 10;
            }
        } else if (mode == 2) {
            if (state == 2 || state == 3) {
                // Mode 2 drain, which runs only while idle or holding a tile: tickCount grows by
                // drainRate, and the gauge loses whole periods at once plus one unit for each
                // period boundary crossed this tick.
                int previousTicks = tickCount;
                int previousGauge = gauge;
                tickCount += drainRate;
                // Drain period in units of tickCount: (colorCount - 1) × 3, so 6 with three
                // colours and 15 with six.
                int period = (colorCount - 1) * 3;
                // Only a step at least one period long removes whole periods at once; with
                // drainRate 7 and period 6, one unit goes here.
                if (drainRate >= period) {
                    gauge -= drainRate / period;
                }
                // A falling remainder means a multiple of the period was crossed this tick: with
                // period 9 and drainRate 2, going from 8 to 10 gives remainders 8 then 1, so the
                // gauge drops one unit.
                if (previousTicks % period > tickCount % period) {
                    --gauge;
                }
                // The bar is only redrawn when the value really changed.
                if (previousGauge != gauge) {
                    this.updateGauge();
                }
                // Beyond the level's speedUpTicks value, drainRate rises by one whenever the
                // distance past it is an exact multiple of 75: at level 0 with drainRate 1, at
                // tickCount 975.
                if (tickCount > speedUpTicks[level] && (tickCount - speedUpTicks[level]) % 75 == 0) {
                    ++drainRate;
                }
                // Reaching goalValue wins; an empty gauge loses through state 11, and hintTimer is
                // cleared so the markers vanish at once.
                if (gauge >= goalValue) {
                    nextState = 10;
                } else if (gauge <= 0) {
                    nextState = 11;
                    hintTimer = 0;
                }
            }
            // The flip runs every tick in mode 2, whatever the state, and drives the warning
            // blink.
            if (direction > 0) {
                direction = -1;
            } else {
                direction = 1;
            }
        } else if (mode == 0) {
            // The mode 0 clock stops during set-up, intro, win, loss and the tutorial; one unit
            // goes every 15 counted ticks.
            if (!tutorial && state != 1 && state != 0 && state != 9 && state != 11 && state != 10) {
                ++tickCount;
                if (tickCount % 15 == 0) {
                    --gauge;
                    this.updateGauge();
                }
                if (state == 2 || state == 3) {
                    // Stage win: no cell of kind 1 or 2 is left. As in the other modes, the test
                    // runs only while idle or holding a tile.
                    boolean allCleared = true;
                    for (int row = 0; row < 8; ++row) {
                        for (int col = 0; col < 8; ++col) {
                            if (boardGrid[col][row] == 1 || boardGrid[col][row] == 2) {
                                allCleared = false;
                            }
                        }
                    }
                    if (allCleared) {
                        nextState = 10;
                    } else if (gauge <= 0) {
                        nextState = 11;
                        hintTimer = 0;
                    }
                }
            }
            if (direction > 0) {
                direction = -1;
            } else {
                direction = 1;
            }
        }

        // Hint timing: states 4 and 8 reset idleTicks when a swap starts. A hint appears after 225
        // idle ticks, or after only 75 in modes 0 and 2 while the gauge is below 20% of goalValue
        // (below 90 when goalValue is 450).
        if (state == 3 || state == 2) {
            ++idleTicks;
            if (mode != 2 && mode != 0 || gauge >= goalValue * 20 / 100 || idleTicks <= 75) {
                if (idleTicks > 225) {
                    hintTimer = 44;
                    // findHint fills highlightCells; hintTimer keeps the markers on screen for 44
                    // ticks.
                    this.findHint();
                    idleTicks = 0;
                }
            } else {
                hintTimer = 44;
                this.findHint();
                idleTicks = 0;
            }
        }

        switch (state) {
            // Level set-up: picks colours and goals for the mode, builds a board with no
            // ready-made line and at least one legal move, paints every cell's background and then
            // starts the tutorial or the intro.
            case 0:
                idleTicks = 0;
                cursor.selectSequence(0);
                if (mode == 1) {
                    if (level == 0) {
                        totalScore = 0;
                    }
                    gauge = 0;
                    // Mode 1 colours grow with the level: 3 below level 5, 4 below 10, 5 below 15,
                    // then 6.
                    if (level < 5) {
                        colorCount = 3;
                    } else if (level < 10) {
                        colorCount = 4;
                    } else if (level < 15) {
                        colorCount = 5;
                    } else {
                        colorCount = 6;
                    }
                    // Generate and retry: fill at random, then keep re-rolling every tile
                    // markMatches flags as a line member or special until no line is left; the
                    // outer loop starts over if the board then has no legal move.
                    do {
                        for (int row = 0; row < 8; ++row) {
                            for (int col = 0; col < 8; ++col) {
                                tiles[col][row] = tileTemplates[Resources.randomInt(0, colorCount)].copy();
                            }
                        }
                        while (this.markMatches()) {
                            for (int row = 0; row < 8; ++row) {
                                for (int col = 0; col < 8; ++col) {
                                    if (tiles[col][row].tileState[0] != 0 || tiles[col][row].tileState[1] != 0) {
                                        tiles[col][row] = tileTemplates[Resources.randomInt(0, colorCount)].copy();
                                    }
                                }
                            }
                        }
                    } while (this.hasNoMoves());
                    this.updateGauge();
                } else if (mode == 2) {
                    if (level == 0) {
                        totalScore = 0;
                    }
                    // Mode 2 colours and goals repeat over 20 levels: levels 0-4 and 20-24 get 3
                    // colours and goal 450, 5-9 and 25-29 get 4 and 300, 10-14 and 30-34 get 5 and
                    // 180, 15-19 and 35 on get 6 and 100. Level 27 passes the first test, fails
                    // the second and gets 4 colours.
                    if (level >= 5 && (level <= 19 || level >= 25)) {
                        if (level >= 10 && (level <= 19 || level >= 30)) {
                            if (level >= 15 && (level <= 19 || level >= 35)) {
                                if (level < 20 || level > 19) {
                                    colorCount = 6;
                                    goalValue = 100;
                                }
                            } else {
                                colorCount = 5;
                                goalValue = 180;
                            }
                        } else {
                            colorCount = 4;
                            goalValue = 300;
                        }
                    } else {
                        colorCount = 3;
                        goalValue = 450;
                    }
                    do {
                        for (int row = 0; row < 8; ++row) {
                            for (int col = 0; col < 8; ++col) {
                                tiles[col][row] = tileTemplates[Resources.randomInt(0, colorCount)].copy();
                            }
                        }
                        while (this.markMatches()) {
                            for (int row = 0; row < 8; ++row) {
                                for (int col = 0; col < 8; ++col) {
                                    if (tiles[col][row].tileState[0] != 0 || tiles[col][row].tileState[1] != 0) {
                                        tiles[col][row] = tileTemplates[Resources.randomInt(0, colorCount)].copy();
                                    }
                                }
                            }
                        }
                    } while (this.hasNoMoves());
                    // The starting fill falls by 5% per stage within each group of five: level 7
                    // has goal 300 and 7 % 5 = 2, so it starts at 40%, 120.
                    switch (level % 5) {
                        case 0:
                            gauge = goalValue * 50 / 100;
                            break;
                        case 1:
                            gauge = goalValue * 45 / 100;
                            break;
                        case 2:
                            gauge = goalValue * 40 / 100;
                            break;
                        case 3:
                            gauge = goalValue * 35 / 100;
                            break;
                        case 4:
                            gauge = goalValue * 30 / 100;
                            break;
                        default:
                            break;
                    }
                    this.updateGauge();
                    tickCount = 0;
                    // Each higher band of 20 levels starts with a faster drain: 1, then 2, then 3
                    // from level 40.
                    if (level < 20) {
                        drainRate = 1;
                    } else if (level < 40) {
                        drainRate = 2;
                    } else {
                        drainRate = 3;
                    }
                } else if (mode == 0) {
                    for (int col = 0; col < 8; ++col) {
                        for (int row = 0; row < 8; ++row) {
                            // Stage bytes are stored row by row (row × 8 + col) while boardGrid is
                            // indexed [col][row].
                            boardGrid[col][row] = levelData[level][row * 8 + col];
                        }
                    }
                    // The mode 0 gauge starts full, so the bar shows the time left.
                    goalValue = stageTimes[level];
                    gauge = stageTimes[level];
                    colorCount = 4;
                    // Kind-3 cells get the empty template, so they never match, fall or count as a
                    // movable tile.
                    do {
                        for (int row = 0; row < 8; ++row) {
                            for (int col = 0; col < 8; ++col) {
                                if (boardGrid[col][row] != 3) {
                                    tiles[col][row] = tileTemplates[Resources.randomInt(0, colorCount)].copy();
                                } else {
                                    tiles[col][row] = tileTemplates[8].copy();
                                }
                            }
                        }
                        while (this.markMatches()) {
                            for (int row = 0; row < 8; ++row) {
                                for (int col = 0; col < 8; ++col) {
                                    // Re-rolls never touch kind-3 cells, which must stay empty.
                                    if (boardGrid[col][row] != 3 && (tiles[col][row].tileState[0] != 0 || tiles[col][row].tileState[1] != 0)) {
                                        tiles[col][row] = tileTemplates[Resources.randomInt(0, colorCount)].copy();
                                    }
                                }
                            }
                        }
                    } while (this.hasNoMoves());
                    // gaugeWidth starts at 0 so the bar visibly fills up to full over the first
                    // ticks.
                    gaugeWidth = 0;
                    this.updateGauge();
                    tickCount = 0;
                }

                // Every effects entry is reset to the shared "no effect" sprite, each tile is
                // placed on its cell, and the cell background goes into the board image.
                for (int row = 0; row < 8; ++row) {
                    for (int col = 0; col < 8; ++col) {
                        effects[col][row] = flashTemplate;
                        tiles[col][row].setPosition(16 + col * 18 << 8, 24 + row * 18 << 8);
                        if (boardGrid[col][row] == 3) {
                            cellSprites.drawFrame(boardGraphics, 3, 16 + col * 18, 24 + row * 18);
                        } else if (boardGrid[col][row] == 1 || boardGrid[col][row] == 2) {
                            cellSprites.drawFrame(boardGraphics, 2, 16 + col * 18, 24 + row * 18);
                        } else if (boardGrid[col][row] == 0) {
                            // col + row & 1 parses as (col + row) & 1, since + binds tighter than
                            // &, which gives the checkerboard: cell (2, 3) uses frame 1, cell (2,
                            // 2) frame 0.
                            cellSprites.drawFrame(boardGraphics, col + row & 1, 16 + col * 18, 24 + row * 18);
                        }
                    }
                }

                // Only level 0 with the tutorial flag set starts the tutorial; any other start
                // clears the flag and plays the intro.
                if (mode != 1 && mode != 2 || level != 0 || !tutorial) {
                    if (mode == 0 && level == 0 && tutorial) {
                        nextState = 12;
                        this.updateGauge();
                    } else {
                        tutorial = false;
                        nextState = 1;
                    }
                } else {
                    nextState = 12;
                    this.updateGauge();
                }
                break;
            // Intro: the level banner slides in from the left, the tiles play an entry animation,
            // the cursor appears, the banner holds and slides out, then play starts in state 2.
            case 1:
                // From tick 7 on, the tile under the cursor shows the highlight, except on kind-2
                // cells.
                if (stateTimer > 6 && boardGrid[cursorX][cursorY] != 2) {
                    tiles[cursorX][cursorY].selectSequence(2);
                    this.redrawTile(cursorX, cursorY, 1);
                }

                if (stateTimer == 0) {
                    bannerSprite.visible = true;
                    bannerSprite.active = true;
                    bannerSprite.setFrame(0, 1);
                    // The banner starts half off the left edge at y 104 (26624 >> 8) and moves 10
                    // pixels per tick (2560 >> 8) once ticks 7..17 start moving it.
                    bannerSprite.setPosition(-(bannerSprite.width << 8) / 2, 26624);
                    bannerSprite.speedX = 2560;
                } else if (stateTimer < 7) {
                    // Ticks 1..6 animate every tile: a fixed frame at tick 1, live frames at 2..5
                    // over the baked board, then at 6 the resting look is baked back in.
                    for (int row = 0; row < 8; ++row) {
                        for (int col = 0; col < 8; ++col) {
                            if (boardGrid[col][row] != 3) {
                                if (stateTimer == 1) {
                                    tiles[col][row].setFrame(4, 3);
                                } else if (stateTimer > 1 && stateTimer < 6) {
                                    this.redrawTile(col, row, 2);
                                } else if (stateTimer == 6) {
                                    if (boardGrid[col][row] == 2) {
                                        tiles[col][row].selectSequence(5);
                                    } else {
                                        tiles[col][row].selectSequence(0);
                                    }
                                    this.redrawTile(col, row, 0);
                                }
                            }
                        }
                    }

                    if (stateTimer == 6) {
                        cursor.visible = true;
                        cursor.active = true;
                        // The cursor starts at (3, 3), or (3, 2) or (2, 3) if that cell is kind 3.
                        if (boardGrid[3][3] != 3) {
                            cursorY = 3;
                            cursorX = 3;
                        } else if (boardGrid[3][2] != 3) {
                            cursorX = 3;
                            cursorY = 2;
                        } else {
                            cursorX = 2;
                            cursorY = 3;
                        }
                        cursor.setPosition(16 + cursorX * 18 << 8, 24 + cursorY * 18 << 8);
                    }
                } else if (stateTimer > 6 && stateTimer < 18) {
                    // Eleven moves of 10 pixels carry the banner in; tick 18 snaps it to x 88
                    // (22528 >> 8), the middle of the 144-pixel board that starts at x 16.
                    bannerSprite.move();
                } else if (stateTimer == 18) {
                    bannerSprite.speedX = 0;
                    bannerSprite.setPosition(22528, 26624);
                } else if (stateTimer > 33 && stateTimer < 44) {
                    // Ticks 34..43 slide the banner out on the right; tick 44 hides it and hands
                    // over to state 2.
                    bannerSprite.speedX = 2560;
                    bannerSprite.move();
                } else if (stateTimer == 44) {
                    nextState = 2;
                    bannerSprite.speedX = 0;
                    bannerSprite.visible = false;
                    bannerSprite.active = false;
                    stateTimer = -1;
                }
                ++stateTimer;
                break;
            // Idle: waiting for the player to pick a tile; kind-2 cells can neither be picked nor
            // show the highlight.
            case 2:
                if (TransitionCanvas.isPressed(262176) && boardGrid[cursorX][cursorY] != 2) {
                    nextState = 3;
                    selX = cursorX;
                    selY = cursorY;
                }

                if (boardGrid[cursorX][cursorY] != 2) {
                    tiles[cursorX][cursorY].selectSequence(2);
                    this.redrawTile(cursorX, cursorY, 1);
                }

                // Bomb overlays keep animating and follow their tiles.
                for (int row = 0; row < 8; ++row) {
                    for (int col = 0; col < 8; ++col) {
                        if (tiles[col][row].tileState[1] == 1) {
                            effects[col][row].nextFrame();
                            effects[col][row].setPosition(tiles[col][row].posX, tiles[col][row].posY);
                        }
                    }
                }
                break;
            // A tile is held. Select drops it; an arrow toward a neighbour that is on the board
            // and not kind 2 or 3 swaps the two; an arrow toward any other neighbour drops the
            // tile and moves the cursor that way instead.
            case 3:
                tiles[cursorX][cursorY].selectSequence(1);
                this.redrawTile(cursorX, cursorY, 2);
                cursor.selectSequence(1);
                if (TransitionCanvas.isPressed(262176)) {
                    nextState = 2;
                    cursor.selectSequence(0);
                } else if (TransitionCanvas.isPressed(32832)) {
                    if (cursorX < 7 && boardGrid[cursorX + 1][cursorY] != 3 && boardGrid[cursorX + 1][cursorY] != 2) {
                        // tileState[2] gives each sprite's slide direction (1 up, 2 right, 3 down,
                        // 4 left). The value lives on the sprite, so it moves with it when trySwap
                        // exchanges the array entries, and state 4 or 5 then slides each tile the
                        // right way.
                        tiles[cursorX][cursorY].tileState[2] = 2;
                        ++cursorX;
                        tiles[cursorX][cursorY].tileState[2] = 4;
                        // A group-7 piece on either side skips the line test: its partner's colour
                        // becomes targetType and state 8 clears that colour; if both are group-7
                        // pieces, targetType is 7.
                        if (tiles[cursorX][cursorY].group != 7 && tiles[cursorX - 1][cursorY].group != 7) {
                            // trySwap keeps the exchange only when a line forms; state 4 then
                            // animates the finished swap, otherwise state 5 plays a bounce and the
                            // tiles stay where they were.
                            if (this.trySwap(cursorX, cursorY, cursorX - 1, cursorY)) {
                                nextState = 4;
                                selX = cursorX;
                                selY = cursorY;
                                cursor.selectSequence(0);
                            } else {
                                nextState = 5;
                                cursor.selectSequence(0);
                            }
                        } else {
                            if (tiles[cursorX][cursorY].group == 7) {
                                targetType = tiles[cursorX - 1][cursorY].group;
                            } else {
                                targetType = tiles[cursorX][cursorY].group;
                            }
                            nextState = 8;
                            cursor.selectSequence(0);
                        }
                    } else {
                        // Blocked by the edge or a kind-2 or kind-3 neighbour: the tile is
                        // released and the cursor simply steps on, wrapping and skipping kind-3
                        // cells like normal movement.
                        tiles[cursorX][cursorY].selectSequence(0);
                        this.redrawTile(cursorX, cursorY, 0);
                        if (cursorX == 7) {
                            cursorX = 0;
                        } else {
                            ++cursorX;
                        }
                        while (boardGrid[cursorX][cursorY] == 3) {
                            if (cursorX < 7) {
                                ++cursorX;
                            } else {
                                cursorX = 0;
                            }
                        }
                        nextState = 2;
                        cursor.selectSequence(0);
                    }
                } else if (TransitionCanvas.isPressed(16400)) {
                    // Mirror of the right move: the held tile slides left (4) and its neighbour
                    // right (2), and trySwap runs with the neighbour first.
                    if (cursorX > 0 && boardGrid[cursorX - 1][cursorY] != 3 && boardGrid[cursorX - 1][cursorY] != 2) {
                        tiles[cursorX][cursorY].tileState[2] = 4;
                        --cursorX;
                        tiles[cursorX][cursorY].tileState[2] = 2;
                        if (tiles[cursorX][cursorY].group != 7 && tiles[cursorX + 1][cursorY].group != 7) {
                            if (this.trySwap(cursorX, cursorY, cursorX + 1, cursorY)) {
                                nextState = 4;
                                selX = cursorX;
                                selY = cursorY;
                                cursor.selectSequence(0);
                            } else {
                                nextState = 5;
                                cursor.selectSequence(0);
                            }
                        } else {
                            if (tiles[cursorX][cursorY].group == 7) {
                                targetType = tiles[cursorX + 1][cursorY].group;
                            } else {
                                targetType = tiles[cursorX][cursorY].group;
                            }
                            nextState = 8;
                            cursor.selectSequence(0);
                        }
                    } else {
                        tiles[cursorX][cursorY].selectSequence(0);
                        this.redrawTile(cursorX, cursorY, 0);
                        if (cursorX == 0) {
                            cursorX = 7;
                        } else {
                            --cursorX;
                        }
                        while (boardGrid[cursorX][cursorY] == 3) {
                            if (cursorX > 0) {
                                --cursorX;
                            } else {
                                cursorX = 7;
                            }
                        }
                        nextState = 2;
                        cursor.selectSequence(0);
                    }
                } else if (TransitionCanvas.isPressed(8448)) {
                    // Downward swap: the held tile slides down (3) and the tile below up (1).
                    if (cursorY < 7 && boardGrid[cursorX][cursorY + 1] != 3 && boardGrid[cursorX][cursorY + 1] != 2) {
                        tiles[cursorX][cursorY].tileState[2] = 3;
                        ++cursorY;
                        tiles[cursorX][cursorY].tileState[2] = 1;
                        if (tiles[cursorX][cursorY].group != 7 && tiles[cursorX][cursorY - 1].group != 7) {
                            if (this.trySwap(cursorX, cursorY, cursorX, cursorY - 1)) {
                                nextState = 4;
                                selX = cursorX;
                                selY = cursorY;
                                cursor.selectSequence(0);
                            } else {
                                nextState = 5;
                                cursor.selectSequence(0);
                            }
                        } else {
                            if (tiles[cursorX][cursorY].group == 7) {
                                targetType = tiles[cursorX][cursorY - 1].group;
                            } else {
                                targetType = tiles[cursorX][cursorY].group;
                            }
                            nextState = 8;
                            cursor.selectSequence(0);
                        }
                    } else {
                        tiles[cursorX][cursorY].selectSequence(0);
                        this.redrawTile(cursorX, cursorY, 0);
                        if (cursorY == 7) {
                            cursorY = 0;
                        } else {
                            ++cursorY;
                        }
                        while (boardGrid[cursorX][cursorY] == 3) {
                            if (cursorY < 7) {
                                ++cursorY;
                            } else {
                                cursorY = 0;
                            }
                        }
                        nextState = 2;
                        cursor.selectSequence(0);
                    }
                } else if (TransitionCanvas.isPressed(4100)) {
                    // Upward swap: the held tile slides up (1) and the tile above down (3).
                    if (cursorY > 0 && boardGrid[cursorX][cursorY - 1] != 3 && boardGrid[cursorX][cursorY - 1] != 2) {
                        tiles[cursorX][cursorY].tileState[2] = 1;
                        --cursorY;
                        tiles[cursorX][cursorY].tileState[2] = 3;
                        if (tiles[cursorX][cursorY].group != 7 && tiles[cursorX][cursorY + 1].group != 7) {
                            if (this.trySwap(cursorX, cursorY, cursorX, cursorY + 1)) {
                                nextState = 4;
                                selX = cursorX;
                                selY = cursorY;
                                cursor.selectSequence(0);
                            } else {
                                nextState = 5;
                                cursor.selectSequence(0);
                            }
                        } else {
                            if (tiles[cursorX][cursorY].group == 7) {
                                targetType = tiles[cursorX][cursorY + 1].group;
                            } else {
                                targetType = tiles[cursorX][cursorY].group;
                            }
                            nextState = 8;
                            cursor.selectSequence(0);
                        }
                    } else {
                        tiles[cursorX][cursorY].selectSequence(0);
                        this.redrawTile(cursorX, cursorY, 0);
                        if (cursorY == 0) {
                            cursorY = 7;
                        } else {
                            --cursorY;
                        }
                        while (boardGrid[cursorX][cursorY] == 3) {
                            if (cursorY > 0) {
                                --cursorY;
                            } else {
                                cursorY = 7;
                            }
                        }
                        nextState = 2;
                        cursor.selectSequence(0);
                    }
                }

                // Bomb overlays keep animating while a tile is held, but stay where they are.
                for (int row = 0; row < 8; ++row) {
                    for (int col = 0; col < 8; ++col) {
                        if (tiles[col][row].tileState[1] == 1) {
                            effects[col][row].nextFrame();
                        }
                    }
                }

                // The cursor follows any change of cell made above in the same tick.
                cursor.setPosition(16 + cursorX * 18 << 8, 24 + cursorY * 18 << 8);
                break;
            // Successful swap: both tiles move 6 pixels on ticks 0, 1 and 2, stop on tick 2, lose
            // their direction and are baked; state 6 then clears the lines trySwap already marked.
            case 4:
                // A swap counts as activity, so the idle count restarts and any hint disappears.
                if (stateTimer == 0) {
                    idleTicks = 0;
                    hintTimer = 0;
                }

                for (int row = 0; row < 8; ++row) {
                    for (int col = 0; col < 8; ++col) {
                        if (tiles[col][row].tileState[2] != 0) {
                            switch (tiles[col][row].tileState[2]) {
                                case 1:
                                    tiles[col][row].speedY = -swapSpeed;
                                    break;
                                case 2:
                                    tiles[col][row].speedX = swapSpeed;
                                    break;
                                case 3:
                                    tiles[col][row].speedY = swapSpeed;
                                    break;
                                case 4:
                                    tiles[col][row].speedX = -swapSpeed;
                                    break;
                                default:
                                    break;
                            }

                            // Each move first erases the tile's baked copy (redrawTile mode 1) so
                            // paint can draw it at its moving position.
                            if (stateTimer < 3) {
                                tiles[col][row].selectSequence(0);
                                this.redrawTile(col, row, 1);
                                tiles[col][row].move();
                            }

                            if (stateTimer == 2) {
                                tiles[col][row].speedX = 0;
                                tiles[col][row].speedY = 0;
                                tiles[col][row].tileState[2] = 0;
                                this.redrawTile(col, row, 0);
                            }
                        }

                        if (tiles[col][row].tileState[1] == 1) {
                            effects[col][row].setPosition(tiles[col][row].posX, tiles[col][row].posY);
                            effects[col][row].nextFrame();
                        }
                    }
                }

                // After the third move the tiles sit exactly on their new cells.
                if (stateTimer == 2) {
                    nextState = 6;
                    stateTimer = -1;
                }
                ++stateTimer;
                break;
            // Failed swap: trySwap already restored the array order, so each tile moves 18 pixels
            // toward the other cell on ticks 0..2, reverses, comes back on ticks 3..5 and is baked
            // in its own cell at tick 5.
            case 5: {
                boolean selectionMoved = false;
                for (int row = 0; row < 8; ++row) {
                    for (int col = 0; col < 8; ++col) {
                        if (tiles[col][row].tileState[2] != 0) {
                            // Speeds are only set on tick 0 here, since they must be reversed on
                            // tick 2 rather than reset.
                            if (stateTimer == 0) {
                                switch (tiles[col][row].tileState[2]) {
                                    case 1:
                                        tiles[col][row].speedY = -swapSpeed;
                                        break;
                                    case 2:
                                        tiles[col][row].speedX = swapSpeed;
                                        break;
                                    case 3:
                                        tiles[col][row].speedY = swapSpeed;
                                        break;
                                    case 4:
                                        tiles[col][row].speedX = -swapSpeed;
                                        break;
                                    default:
                                        break;
                                }
                            }

                            if (stateTimer < 3) {
                                tiles[col][row].selectSequence(0);
                                this.redrawTile(col, row, 1);
                                tiles[col][row].move();
                            } else if (stateTimer < 6) {
                                tiles[col][row].selectSequence(0);
                                this.redrawTile(col, row, 1);
                                tiles[col][row].move();
                            }

                            if (stateTimer == 2) {
                                // On the return leg the tile at the cursor becomes the one drawn
                                // on top; selectionMoved limits this to the first moving tile of
                                // the tick.
                                if ((cursorX != selX || cursorY != selY) && !selectionMoved) {
                                    selX = cursorX;
                                    selY = cursorY;
                                    selectionMoved = true;
                                }
                                tiles[col][row].speedX = -tiles[col][row].speedX;
                                tiles[col][row].speedY = -tiles[col][row].speedY;
                            }

                            if (stateTimer == 5) {
                                tiles[col][row].speedX = 0;
                                tiles[col][row].speedY = 0;
                                tiles[col][row].tileState[2] = 0;
                                this.redrawTile(col, row, 0);
                            }
                        }

                        if (tiles[col][row].tileState[1] == 1) {
                            effects[col][row].setPosition(tiles[col][row].posX, tiles[col][row].posY);
                            effects[col][row].nextFrame();
                        }
                    }
                }

                // A wrong move in the tutorial returns to the script in state 12; normal play
                // returns to state 2.
                if (stateTimer == 5) {
                    if (!tutorial) {
                        nextState = 2;
                    } else {
                        nextState = 12;
                    }
                    stateTimer = -1;
                }
                ++stateTimer;
                break;
            }
            // Clearing: line tiles vanish over ticks 0..3 and are removed on tick 3, bombs burst,
            // new specials appear, then state 7 refills. Points are awarded once at tick 0 in
            // modes 1 and 2; mode 0 scores nothing.
            case 6: {
                boolean cleared = false;
                // comboCount is 0 for a swap's own clear and 2 for the first cascade, so the combo
                // banner first appears on the second cascade; it starts at x 76, y 60 plus half
                // its height, and falls 10 pixels per tick.
                if (comboCount > 2) {
                    if (stateTimer == 0) {
                        bannerSprite.active = true;
                        bannerSprite.visible = true;
                        bannerSprite.setFrame(0, 0);
                        bannerSprite.setPosition(19456, 15360 + (bannerSprite.height << 8) / 2);
                        bannerSprite.speedY = 2560;
                    } else {
                        bannerSprite.move();
                    }
                }

                if (stateTimer == 0 && mode != 0) {
                    this.awardPoints();
                }

                for (int row = 0; row < 8; ++row) {
                    for (int col = 0; col < 8; ++col) {
                        if (tiles[col][row].tileState[0] == 1) {
                            // A plain marked tile plays its vanish animation and on tick 3 is
                            // replaced by an empty tile on a kind-0 cell. On a kind-2 cell the
                            // tile stays, its mark is dropped, and the cell becomes kind 1.
                            if (tiles[col][row].tileState[1] == 0) {
                                if (boardGrid[col][row] != 2) {
                                    tiles[col][row].selectSequence(3);
                                    this.redrawTile(col, row, 1);
                                    if (stateTimer == 3) {
                                        tiles[col][row] = tileTemplates[8].copy();
                                        tiles[col][row].setPosition(16 + col * 18 << 8, 24 + row * 18 << 8);
                                        cleared = true;
                                        boardGrid[col][row] = 0;
                                        cellSprites.drawFrame(boardGraphics, col + row & 1, 16 + col * 18, 24 + row * 18);
                                    }
                                } else if (stateTimer == 3) {
                                    boardGrid[col][row] = 1;
                                    tiles[col][row].tileState[0] = 0;
                                    tiles[col][row].selectSequence(0);
                                    this.redrawTile(col, row, 0);
                                    cleared = true;
                                }
                            } else if (tiles[col][row].tileState[1] == 1 || tiles[col][row].tileState[1] == 5) {
                                // A marked bomb, including one made by this clear (flag 5), gets
                                // its own burst effect on tick 0 and goes off on tick 3.
                                if (stateTimer == 0) {
                                    tiles[col][row].tileState[1] = 1;
                                    effects[col][row] = effectTemplate.copy();
                                    effects[col][row].selectSequence(1);
                                    effects[col][row].setPosition(tiles[col][row].posX, tiles[col][row].posY);
                                } else if (stateTimer == 3) {
                                    // a bomb clears its 3x3 neighbourhood and throws the tiles above upwards
                                    for (int dx = -1; dx < 2; ++dx) {
                                        // Tiles above the blast, from row - 2 upward, are thrown
                                        // up faster the higher they sit: for a bomb on row 5, rows
                                        // 3, 2, 1 and 0 get 4, 6, 8 and 10 pixels per tick. Row -
                                        // 1 is inside the blast and is cleared instead.
                                        if (col + dx > -1 && col + dx < 8) {
                                            // In mode 0 the first scan walks up from row - 2 until
                                            // a kind-2 or kind-3 cell, noting whether an empty
                                            // cell lies on the way and which is the topmost. With
                                            // no blocker everything above is thrown; with a
                                            // blocker and a gap only tiles below that gap are
                                            // thrown, at 8 plus distance pixels per tick; with a
                                            // blocker and no gap nothing is.
                                            if (mode == 0) {
                                                boolean blocked = false;
                                                boolean hasGap = false;
                                                int gapRow = 0;
                                                for (int r = row - 2; r >= 0; --r) {
                                                    if (boardGrid[col + dx][r] != 3 && boardGrid[col + dx][r] != 2) {
                                                        if (tiles[col + dx][r].group == -1) {
                                                            hasGap = true;
                                                            gapRow = r;
                                                        }
                                                    } else {
                                                        // Setting r to 0 ends the scan after the loop's
                                                        // decrement.
                                                        r = 0;
                                                        blocked = true;
                                                    }
                                                }

                                                for (int r = row - 2; r >= 0; --r) {
                                                    if (!blocked) {
                                                        if (tiles[col + dx][r].group != -1) {
                                                            tiles[col + dx][r].speedY = -(4 + (row - 2 - r) * 2) << 8;
                                                        }
                                                        gapRow = 0;
                                                    } else if (blocked && hasGap) {
                                                        if (boardGrid[col + dx][r] != 3 && boardGrid[col + dx][r] != 2) {
                                                            if (r > gapRow && tiles[col + dx][r].group != -1) {
                                                                tiles[col + dx][r].speedY = -(8 + (row - 2 - r)) << 8;
                                                            }
                                                        } else {
                                                            gapRow = 0;
                                                            r = 0;
                                                        }
                                                    } else if (blocked && !hasGap) {
                                                        r = 0;
                                                    }
                                                }
                                            } else {
                                                // Outside mode 0 there are no blockers, so every
                                                // tile above the blast in this column is thrown.
                                                for (int r = row - 2; r >= 0; --r) {
                                                    if (tiles[col + dx][r].group != -1) {
                                                        tiles[col + dx][r].speedY = -(4 + (row - 2 - r) * 2) << 8;
                                                    }
                                                }
                                            }

                                            // The 3x3 blast skips kind-3 cells and every other
                                            // bomb; markMatches already marked those bombs, so
                                            // they go off themselves in this same pass. Kind-2
                                            // cells become kind 1 and keep their tile, other cells
                                            // are emptied.
                                            for (int dy = -1; dy < 2; ++dy) {
                                                if (row + dy > -1 && row + dy < 8
                                                        && (tiles[col + dx][row + dy].tileState[1] != 1 || dx == 0 && dy == 0)
                                                        && boardGrid[col + dx][row + dy] != 3) {
                                                    if (boardGrid[col + dx][row + dy] == 2) {
                                                        tiles[col + dx][row + dy].tileState[0] = 0;
                                                        tiles[col + dx][row + dy].tileState[1] = 0;
                                                        boardGrid[col + dx][row + dy] = 1;
                                                        cellSprites.drawFrame(boardGraphics, 2, 16 + (col + dx) * 18, 24 + (row + dy) * 18);
                                                        tiles[col + dx][row + dy].selectSequence(0);
                                                        this.redrawTile(col + dx, row + dy, 0);
                                                    } else {
                                                        boardGrid[col + dx][row + dy] = 0;
                                                        cellSprites.drawFrame(boardGraphics, col + dx + row + dy & 1, 16 + (col + dx) * 18,
                                                                24 + (row + dy) * 18);
                                                        tiles[col + dx][row + dy] = tileTemplates[8].copy();
                                                        tiles[col + dx][row + dy].setPosition(16 + (col + dx) * 18 << 8,
                                                                24 + (row + dy) * 18 << 8);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    cleared = true;
                                }
                            }
                        }

                        // A tile flagged 2 by a run of five or more becomes a group-7 piece on
                        // tick 0, plays sequence 4, and on tick 3 settles on a kind-0 cell with
                        // its flag cleared.
                        if (tiles[col][row].tileState[1] == 2) {
                            if (stateTimer == 0) {
                                tiles[col][row] = tileTemplates[7].copy();
                                tiles[col][row].tileState[1] = 2;
                                tiles[col][row].setPosition(16 + col * 18 << 8, 24 + row * 18 << 8);
                            }
                            tiles[col][row].selectSequence(4);
                            this.redrawTile(col, row, 1);
                            if (stateTimer == 3) {
                                boardGrid[col][row] = 0;
                                tiles[col][row].selectSequence(0);
                                this.redrawTile(col, row, 0);
                                tiles[col][row].tileState[1] = 0;
                            }
                        }

                        // A tile flagged 5 by a run of four becomes a live bomb on tick 3, with
                        // its own copy of the flash so its animation is not shared.
                        if (tiles[col][row].tileState[1] == 5 && stateTimer == 3) {
                            tiles[col][row].tileState[1] = 1;
                            effects[col][row] = flashTemplate.copy();
                            effects[col][row].setPosition(tiles[col][row].posX, tiles[col][row].posY);
                            boardGrid[col][row] = 0;
                            tiles[col][row].selectSequence(0);
                            this.redrawTile(col, row, 0);
                        }

                        if (tiles[col][row].tileState[1] == 1) {
                            effects[col][row].nextFrame();
                        }
                    }
                }

                // cleared is only set on tick 3, so the vanish and burst animations get ticks 0..3
                // before state 7 starts.
                if (cleared) {
                    nextState = 7;
                    stateTimer = -1;
                }
                ++stateTimer;
                break;
            }
            // Refill: empty top cells get new tiles, tiles fall and settle, thrown tiles rise and
            // drop back, and in mode 0 tiles slide sideways around blockers. When a whole pass
            // moves nothing, the board is checked for new lines or for a dead board, or play
            // resumes.
            case 7: {
                boolean settled = true;
                // The tutorial's repeat tracking restarts with each refill.
                if (tutorial && stateTimer == 0) {
                    repeatCount = 0;
                    previousType = 0;
                }

                for (int col = 0; col < 8; ++col) {
                    int scanRow = 7;
                    for (int row = 0; row < 8; ++row) {
                        // A new tile appears at y 6 (1536 >> 8), above row 0 which starts at y 24;
                        // the clip set in paint hides it until it enters the board.
                        if (row == 0 && tiles[col][row].group == -1 && boardGrid[col][row] != 3) {
                            tiles[col][row] = tileTemplates[Resources.randomInt(0, colorCount)].copy();
                            // In the tutorial one colour may spawn at most twice in a row across
                            // the refill; a third in a row is re-rolled until the colour differs.
                            if (tutorial) {
                                if (previousType == tiles[col][row].group) {
                                    ++repeatCount;
                                } else {
                                    previousType = tiles[col][row].group;
                                    repeatCount = 0;
                                }
                                if (repeatCount > 1) {
                                    do {
                                        tiles[col][row] = tileTemplates[Resources.randomInt(0, colorCount)].copy();
                                    } while (previousType == tiles[col][row].group);
                                    previousType = tiles[col][row].group;
                                    repeatCount = 0;
                                }
                            }
                            tiles[col][row].setPosition(16 + col * 18 << 8, 1536);
                        }

                        // A mode 0 sideways slide continues until the tile reaches its column's x,
                        // where it is snapped to the cell and baked.
                        if (mode == 0 && tiles[col][row].speedX != 0) {
                            tiles[col][row].move();
                            if (tiles[col][row].speedX > 0) {
                                if (tiles[col][row].screenX >= 16 + col * 18) {
                                    tiles[col][row].setPosition(16 + col * 18 << 8, 24 + row * 18 << 8);
                                    tiles[col][row].speedX = 0;
                                    this.redrawTile(col, row, 0);
                                } else {
                                    this.redrawTile(col, row, 1);
                                }
                            } else if (tiles[col][row].speedX < 0) {
                                if (tiles[col][row].screenX <= 16 + col * 18) {
                                    tiles[col][row].setPosition(16 + col * 18 << 8, 24 + row * 18 << 8);
                                    tiles[col][row].speedX = 0;
                                    this.redrawTile(col, row, 0);
                                } else {
                                    this.redrawTile(col, row, 1);
                                }
                            }
                            settled = false;
                        } else if (row + 1 < 8 && tiles[col][row].group != -1 && tiles[col][row + 1].group == -1
                                && boardGrid[col][row + 1] != 3 && boardGrid[col][row] != 2 || tiles[col][row].speedY < 0) {
                            // This branch runs when the cell below is empty and not kind 3 and
                            // this cell is not kind 2, or when the tile is still rising after a
                            // blast. The speed grows by 2 pixels each tick.
                            tiles[col][row].speedY += fallSpeed;
                            tiles[col][row].move();
                            // A rising tile that comes within 15 pixels of the tile or kind-3 cell
                            // above is held 14 pixels under it (3584 >> 8); it then either falls 2
                            // pixels per tick faster than a falling tile above, or bounces down
                            // with its speed reversed.
                            if (tiles[col][row].speedY < 0 && row > 0
                                    && (tiles[col][row - 1].group != -1 || boardGrid[col][row - 1] == 3)
                                    && tiles[col][row].screenY < tiles[col][row - 1].screenY + 15) {
                                tiles[col][row].setPosition(tiles[col][row].posX, tiles[col][row - 1].posY + 3584);
                                if (tiles[col][row - 1].speedY > 0) {
                                    tiles[col][row].speedY = tiles[col][row - 1].speedY + 512;
                                } else {
                                    tiles[col][row].speedY = -tiles[col][row].speedY;
                                }
                            }

                            // Group-7 pieces keep their own animation; other falling tiles show
                            // their resting look.
                            if (tiles[col][row].group != 7) {
                                tiles[col][row].selectSequence(0);
                            }

                            this.redrawTile(col, row, 1);
                            // Once the tile has moved down from its own cell it is swapped into
                            // the empty slot below, so the array already holds it in the cell it
                            // is falling into while the sprite is still on the way. ++row stops
                            // the same tile being handled twice in this pass.
                            if (tiles[col][row].screenY >= 24 + row * 18) {
                                SpriteAnimation fallen = tiles[col][row];
                                tiles[col][row] = tiles[col][row + 1];
                                tiles[col][row + 1] = fallen;
                                SpriteAnimation fallenEffect = effects[col][row];
                                effects[col][row] = effects[col][row + 1];
                                effects[col][row + 1] = fallenEffect;
                                tiles[col][row].setPosition(tiles[col][row].posX, 24 + row * 18 << 8);
                                ++row;
                                // A tile already past the top of the next cell moves one more slot
                                // if that cell is free, otherwise it is snapped to this cell and
                                // baked.
                                if (tiles[col][row].screenY >= 24 + row * 18) {
                                    if (row + 1 < 8 && tiles[col][row + 1].group == -1 && boardGrid[col][row + 1] != 3) {
                                        SpriteAnimation further = tiles[col][row];
                                        tiles[col][row] = tiles[col][row + 1];
                                        tiles[col][row + 1] = further;
                                        SpriteAnimation furtherEffect = effects[col][row];
                                        effects[col][row] = effects[col][row + 1];
                                        effects[col][row + 1] = furtherEffect;
                                        tiles[col][row].setPosition(tiles[col][row].posX, 24 + row * 18 << 8);
                                        ++row;
                                    } else {
                                        tiles[col][row].setPosition(16 + col * 18 << 8, 24 + row * 18 << 8);
                                        tiles[col][row].speedY = 0;
                                        this.redrawTile(col, row, 0);
                                    }
                                }
                            }
                            settled = false;
                        } else if (tiles[col][row].group != -1 && tiles[col][row].screenY != 24 + row * 18) {
                            // A tile whose slot is final but whose sprite has not arrived keeps
                            // accelerating and is snapped when it reaches its cell's y.
                            tiles[col][row].speedY += fallSpeed;
                            tiles[col][row].move();
                            if (tiles[col][row].screenY >= 24 + row * 18) {
                                tiles[col][row].setPosition(16 + col * 18 << 8, 24 + row * 18 << 8);
                                tiles[col][row].speedY = 0;
                                this.redrawTile(col, row, 0);
                            } else {
                                this.redrawTile(col, row, 1);
                            }
                            settled = false;
                        }

                        // Bomb overlays follow their tiles.
                        if (tiles[col][row].tileState[1] == 1) {
                            effects[col][row].setPosition(tiles[col][row].posX, tiles[col][row].posY);
                            effects[col][row].nextFrame();
                        } else if (effects[col][row].sequence == 1) {
                            // A burst that has finished, once its step reads 1, is swapped back to
                            // the shared "no effect" sprite.
                            effects[col][row].nextFrame();
                            if (effects[col][row].step == 1) {
                                effects[col][row] = flashTemplate;
                            }
                        }
                    }

                    // in stage mode tiles slide sideways into gaps below fixed cells
                    if (mode == 0 && (!tutorial || stepIndex > 7)) {
                        // Walks the column bottom-up from scanRow. An empty cell ends this run; a
                        // settled tile with a settled tile above it, not on kind 2, may slide into
                        // an empty non-kind-3 cell beside it if the cell above that neighbour is
                        // empty, kind 2, or holds a tile off its spot in both x and y. The tile
                        // above then falls into the freed cell.
                        do {
                            for (int row = scanRow; row > 0; --row) {
                                if (tiles[col][row].group == -1 && boardGrid[col][row] != 3) {
                                    scanRow = row - 1;
                                    row = 0;
                                } else if (tiles[col][row].speedX == 0 && tiles[col][row - 1].group != -1
                                        && boardGrid[col][row - 1] != 2
                                        && tiles[col][row - 1].screenY == 24 + (row - 1) * 18
                                        && tiles[col][row - 1].screenX == 16 + col * 18) {
                                    if (boardGrid[col][row] != 3 && boardGrid[col][row] != 2) {
                                        // The side given by direction is tried first, the other
                                        // side second; since direction flips each tick, slides
                                        // alternate sides.
                                        if ((direction > 0 && col + direction < 8 || direction < 0 && col > 0)
                                                && tiles[col + direction][row].group == -1
                                                && boardGrid[col + direction][row] != 3
                                                && (tiles[col + direction][row - 1].screenY != 24 + (row - 1) * 18
                                                && tiles[col + direction][row - 1].screenX != 16 + (col + direction) * 18
                                                || tiles[col + direction][row - 1].group == -1
                                                || boardGrid[col + direction][row - 1] == 2)) {
                                            SpriteAnimation moved = tiles[col][row];
                                            tiles[col][row] = tiles[col + direction][row];
                                            tiles[col + direction][row] = moved;
                                            SpriteAnimation movedEffect = effects[col][row];
                                            effects[col][row] = effects[col + direction][row];
                                            effects[col + direction][row] = movedEffect;
                                            tiles[col][row].setPosition(16 + col * 18 << 8, 24 + row * 18 << 8);
                                            // The slid tile moves 6 pixels per tick (3 ×
                                            // fallSpeed), reaching its new column in three ticks,
                                            // and the vacated cell's background is repainted.
                                            tiles[col + direction][row].speedX = direction * 3 * fallSpeed;
                                            this.redrawTile(col + direction, row, 1);
                                            if (boardGrid[col][row] != 1 && boardGrid[col][row] != 2) {
                                                cellSprites.drawFrame(boardGraphics, col + row & 1, 16 + col * 18, 24 + row * 18);
                                            } else {
                                                cellSprites.drawFrame(boardGraphics, 2, 16 + col * 18, 24 + row * 18);
                                            }
                                            settled = false;
                                            row = 0;
                                        } else if ((direction > 0 && col > 0 || direction < 0 && col - direction < 8)
                                                && tiles[col - direction][row].group == -1
                                                && boardGrid[col - direction][row] != 3
                                                && (tiles[col - direction][row - 1].screenY != 24 + (row - 1) * 18
                                                && tiles[col - direction][row - 1].screenX != 16 + (col - direction) * 18
                                                || tiles[col - direction][row - 1].group == -1
                                                || boardGrid[col - direction][row - 1] == 2)) {
                                            SpriteAnimation moved = tiles[col][row];
                                            tiles[col][row] = tiles[col - direction][row];
                                            tiles[col - direction][row] = moved;
                                            SpriteAnimation movedEffect = effects[col][row];
                                            effects[col][row] = effects[col - direction][row];
                                            effects[col - direction][row] = movedEffect;
                                            tiles[col][row].setPosition(16 + col * 18 << 8, 24 + row * 18 << 8);
                                            tiles[col - direction][row].speedX = -direction * 3 * fallSpeed;
                                            this.redrawTile(col - direction, row, 1);
                                            if (boardGrid[col][row] != 1 && boardGrid[col][row] != 2) {
                                                cellSprites.drawFrame(boardGraphics, col + row & 1, 16 + col * 18, 24 + row * 18);
                                            } else {
                                                cellSprites.drawFrame(boardGraphics, 2, 16 + col * 18, 24 + row * 18);
                                            }
                                            settled = false;
                                            row = 0;
                                        }
                                    }
                                    // Setting row to 0 after a slide leaves scanRow at -1, so at
                                    // most one slide happens per column per tick.
                                    scanRow = row - 1;
                                } else {
                                    scanRow = row - 1;
                                    row = 0;
                                }
                            }

                            // Next start: one row up, then further up until the cell beneath
                            // scanRow is kind 2 or 3, so later runs begin just above a blocker;
                            // the do-while ends once scanRow reaches 0.
                            --scanRow;
                            for (; scanRow > 0 && boardGrid[col][scanRow + 1] != 3 && boardGrid[col][scanRow + 1] != 2; --scanRow) {
                            }
                        } while (scanRow > 0);
                    }
                }

                // The combo banner bobs over ticks 1..9: on ticks 1, 4 and 7 it rises 9 - t
                // pixels, on 2, 5 and 8 it rises 2, on 3, 6 and 9 it drops 13 - t; ticks 1..3 give
                // up 8, up 2, down 10.
                if (comboCount > 2) {
                    if (stateTimer == 0) {
                        bannerSprite.move();
                    } else if (stateTimer < 10 && (stateTimer + 2) % 3 == 0) {
                        bannerSprite.setPosition(bannerSprite.posX, bannerSprite.posY - (9 - stateTimer << 8));
                    } else if (stateTimer < 10 && (stateTimer + 1) % 3 == 0) {
                        bannerSprite.setPosition(bannerSprite.posX, bannerSprite.posY - 512);
                    } else if (stateTimer < 10 && stateTimer % 3 == 0) {
                        bannerSprite.setPosition(bannerSprite.posX, bannerSprite.posY + (13 - stateTimer << 8));
                    }

                    // The banner is hidden on tick 9 or as soon as the board settles.
                    if (settled || stateTimer == 9) {
                        bannerSprite.speedY = 0;
                        bannerSprite.active = false;
                        bannerSprite.visible = false;
                    }
                }

                // settled stays true only if no tile moved in the whole pass.
                if (settled) {
                    if (this.markMatches()) {
                        // The first cascade sets comboCount to 2 and each later one adds one, so
                        // the score multiplier and banner start with the second cascade, at
                        // comboCount 3.
                        if (comboCount == 0) {
                            comboCount = 1;
                        }
                        ++comboCount;
                        nextState = 6;
                    } else if (this.hasNoMoves()) {
                        // A board with no legal move ends the level as a loss in state 9, unless
                        // the mode's goal is already met; then play returns to state 2, where the
                        // mode's win test fires.
                        boolean allCleared = true;
                        if (mode == 0) {
                            for (int row = 0; row < 8; ++row) {
                                for (int col = 0; col < 8; ++col) {
                                    if (boardGrid[col][row] == 1 || boardGrid[col][row] == 2) {
                                        allCleared = false;
                                    }
                                }
                            }
                        }

                        if (mode == 1 && gauge < levelGoals[level] || mode == 2 && gauge < goalValue
                                || mode == 0 && !allCleared) {
                            nextState = 9;
                        } else {
                            nextState = 2;
                        }
                        comboCount = 0;
                    } else {
                        comboCount = 0;
                        // No new line and a move left: the chain ends and play or the tutorial
                        // resumes.
                        if (!tutorial) {
                            nextState = 2;
                        } else {
                            nextState = 12;
                        }
                    }
                    stateTimer = -1;
                }
                ++stateTimer;
                break;
            }
            // Group-7 swap: ticks 0..2 animate the swap like state 4 while every tile of
            // targetType is flagged 3, or 4 if it is a bomb. From tick 3 those tiles and the
            // group-7 piece run a countdown in tileState[4] that shakes, bursts and removes them;
            // once no countdown is left, state 7 refills.
            case 8: {
                boolean settled = true;
                // The swap restarts the idle count and removes any hint.
                if (stateTimer == 0) {
                    idleTicks = 0;
                    hintTimer = 0;
                    if (targetType != 7) {
                        matchCount = 1;
                    } else {
                        matchCount = 0;
                    }
                    specialX = 0;
                    specialY = 0;
                }

                if (stateTimer < 3) {
                    int fromX = 0;
                    int fromY = 0;
                    int toX = 0;
                    int toY = 0;
                    for (int row = 0; row < 8; ++row) {
                        for (int col = 0; col < 8; ++col) {
                            if (stateTimer == 0 && tiles[col][row].group == targetType) {
                                if (tiles[col][row].tileState[1] == 1) {
                                    tiles[col][row].tileState[1] = 4;
                                } else {
                                    tiles[col][row].tileState[1] = 3;
                                }
                                ++matchCount;
                            }

                            // The two swapping tiles are found through their direction codes: the
                            // tile moving up or right is the source, the one moving down or left
                            // the destination. State 3 and the tutorial always give the pair
                            // opposite codes.
                            if (tiles[col][row].tileState[2] != 0) {
                                switch (tiles[col][row].tileState[2]) {
                                    case 1:
                                        tiles[col][row].speedY = -swapSpeed;
                                        fromX = col;
                                        fromY = row;
                                        break;
                                    case 2:
                                        tiles[col][row].speedX = swapSpeed;
                                        fromX = col;
                                        fromY = row;
                                        break;
                                    case 3:
                                        tiles[col][row].speedY = swapSpeed;
                                        toX = col;
                                        toY = row;
                                        break;
                                    case 4:
                                        tiles[col][row].speedX = -swapSpeed;
                                        toX = col;
                                        toY = row;
                                        break;
                                    default:
                                        break;
                                }

                                if (stateTimer < 3) {
                                    tiles[col][row].selectSequence(0);
                                    this.redrawTile(col, row, 1);
                                    tiles[col][row].move();
                                }

                                if (stateTimer == 2) {
                                    tiles[col][row].speedX = 0;
                                    tiles[col][row].speedY = 0;
                                    tiles[col][row].tileState[2] = 0;
                                    this.redrawTile(col, row, 0);
                                    // On tick 2 the group-7 piece's final cell is noted so its
                                    // countdown can start on tick 3.
                                    if (tiles[col][row].group == 7) {
                                        specialX = col;
                                        specialY = row;
                                    }
                                }
                            }

                            if (tiles[col][row].tileState[1] == 4 || tiles[col][row].tileState[1] == 1) {
                                effects[col][row].setPosition(tiles[col][row].posX, tiles[col][row].posY);
                                effects[col][row].nextFrame();
                            }
                        }
                    }

                    // This path skips trySwap, so the array entries are exchanged here, once, on
                    // tick 0 after the first move.
                    if (stateTimer == 0) {
                        SpriteAnimation swapped = tiles[fromX][fromY];
                        tiles[fromX][fromY] = tiles[toX][toY];
                        tiles[toX][toY] = swapped;
                        SpriteAnimation swappedEffect = effects[fromX][fromY];
                        effects[fromX][fromY] = effects[toX][toY];
                        effects[toX][toY] = swappedEffect;
                    }
                    settled = false;
                } else if (stateTimer > 2) {
                    // The countdown starts at 255 for the group-7 piece and every flagged tile;
                    // bombs go back to role 1 and plain targets to 0, so later steps can tell them
                    // apart.
                    if (stateTimer == 3) {
                        tiles[specialX][specialY].tileState[4] = 255;
                        tiles[specialX][specialY].tileState[1] = 0;
                        for (int row = 0; row < 8; ++row) {
                            for (int col = 0; col < 8; ++col) {
                                if (tiles[col][row].tileState[1] == 3 || tiles[col][row].tileState[1] == 4) {
                                    tiles[col][row].tileState[4] = 255;
                                    if (tiles[col][row].tileState[1] == 4) {
                                        tiles[col][row].tileState[1] = 1;
                                    } else {
                                        tiles[col][row].tileState[1] = 0;
                                    }
                                }
                            }
                        }
                        matchCount = 1;
                    }

                    for (int row = 0; row < 8; ++row) {
                        for (int col = 0; col < 8; ++col) {
                            // The first tile to reach 4 triggers awardPoints once; stateTimer is
                            // then forced to 513, which blocks further awards and keeps it past
                            // the swap ticks until the state ends.
                            if (stateTimer < 512 && tiles[col][row].tileState[4] == 4) {
                                if (mode != 0) {
                                    this.awardPoints();
                                }
                                stateTimer = 513;
                            }

                            if (tiles[col][row].tileState[4] > 0) {
                                int px = 16 + col * 18;
                                int py = 24 + row * 18;
                                // Countdown steps: 255..246 jitter by 1 pixel on odd values,
                                // 245..217 by 2 pixels, and 216 jumps to 10. At 9 plain tiles get
                                // a burst and bombs pull in neighbouring bombs; at 4 bombs start
                                // their blast animation; at 1 bombs blast their 3x3 area and other
                                // tiles are removed. The shake lasts 40 ticks, the rest nine.
                                if (tiles[col][row].tileState[4] > 245) {
                                    if ((tiles[col][row].tileState[4] & 1) == 1) {
                                        tiles[col][row].setPosition(px + Resources.randomInt(-1, 1) << 8, py + Resources.randomInt(-1, 1) << 8);
                                    }
                                    if (tiles[col][row].group == 7) {
                                        tiles[col][row].selectSequence(2);
                                    } else if (boardGrid[col][row] == 2) {
                                        tiles[col][row].selectSequence(5);
                                    } else {
                                        tiles[col][row].selectSequence(0);
                                    }
                                    this.redrawTile(col, row, 1);
                                } else if (tiles[col][row].tileState[4] > 215) {
                                    tiles[col][row].setPosition(px + Resources.randomInt(-2, 2) << 8, py + Resources.randomInt(-2, 2) << 8);
                                    if (tiles[col][row].group == 7) {
                                        tiles[col][row].selectSequence(2);
                                    } else if (boardGrid[col][row] == 2) {
                                        tiles[col][row].selectSequence(5);
                                    } else {
                                        tiles[col][row].selectSequence(0);
                                    }
                                    this.redrawTile(col, row, 1);
                                    // Jumping from 216 to 10 makes the next tick's value 9, after
                                    // the decrement below.
                                    if (tiles[col][row].tileState[4] == 216) {
                                        tiles[col][row].tileState[4] = 10;
                                    }
                                } else if (tiles[col][row].tileState[4] == 9) {
                                    // A plain target gets role 4 so paint draws its new burst.
                                    if (tiles[col][row].tileState[1] == 0) {
                                        tiles[col][row].tileState[1] = 4;
                                        effects[col][row] = effectTemplate.copy();
                                        effects[col][row].setPosition(px << 8, py << 8);
                                    } else if (tiles[col][row].tileState[1] == 1) {
                                        // spreadClear sets 8 on every bomb connected to this one
                                        // through neighbouring bombs, so the whole cluster joins
                                        // one step behind and goes off one tick after it.
                                        this.spreadClear();
                                        effects[col][row] = effectTemplate.copy();
                                        effects[col][row].setPosition(px << 8, py << 8);
                                    }
                                    // Kind-2 tiles keep their locked look through the burst.
                                    if (boardGrid[col][row] == 2) {
                                        tiles[col][row].selectSequence(5);
                                        this.redrawTile(col, row, 0);
                                    }
                                } else if (tiles[col][row].tileState[4] == 4 && tiles[col][row].tileState[1] == 1) {
                                    // A bomb's blast animation starts three ticks before the blast
                                    // itself.
                                    effects[col][row] = effectTemplate.copy();
                                    effects[col][row].selectSequence(1);
                                    effects[col][row].setPosition(px << 8, py << 8);
                                } else if (tiles[col][row].tileState[4] == 1) {
                                    if (tiles[col][row].tileState[1] == 1) {
                                        // Same blast as in state 6, except that tiles above a
                                        // blocker in mode 0 are thrown at 4 plus distance pixels
                                        // per tick, and outside mode 0 every cell in the 3x3 area
                                        // other than another bomb is emptied.
                                        for (int dx = -1; dx < 2; ++dx) {
                                            if (col + dx > -1 && col + dx < 8) {
                                                if (mode == 0) {
                                                    boolean blocked = false;
                                                    boolean hasGap = false;
                                                    int gapRow = 0;
                                                    for (int r = row - 2; r >= 0; --r) {
                                                        if (boardGrid[col + dx][r] != 3 && boardGrid[col + dx][r] != 2) {
                                                            if (tiles[col + dx][r].group == -1) {
                                                                hasGap = true;
                                                                gapRow = r;
                                                            }
                                                        } else {
                                                            r = 0;
                                                            blocked = true;
                                                        }
                                                    }

                                                    for (int r = row - 2; r >= 0; --r) {
                                                        if (!blocked) {
                                                            if (tiles[col + dx][r].group != -1) {
                                                                tiles[col + dx][r].speedY = -(4 + (row - 2 - r) * 2) << 8;
                                                            }
                                                            gapRow = 0;
                                                        } else if (blocked && hasGap) {
                                                            if (boardGrid[col + dx][r] != 3 && boardGrid[col + dx][r] != 2) {
                                                                if (r > gapRow && tiles[col + dx][r].group != -1) {
                                                                    tiles[col + dx][r].speedY = -(4 + (row - 2 - r)) << 8;
                                                                }
                                                            } else {
                                                                gapRow = 0;
                                                                r = 0;
                                                            }
                                                        } else if (blocked && !hasGap) {
                                                            r = 0;
                                                        }
                                                    }
                                                } else {
                                                    for (int r = row - 2; r >= 0; --r) {
                                                        if (tiles[col + dx][r].group != -1) {
                                                            tiles[col + dx][r].speedY = -(4 + (row - 2 - r) * 2) << 8;
                                                        }
                                                    }
                                                }

                                                for (int dy = -1; dy < 2; ++dy) {
                                                    if (row + dy > -1 && row + dy < 8
                                                            && (tiles[col + dx][row + dy].tileState[1] != 1 || dx == 0 && dy == 0)) {
                                                        if (mode == 0) {
                                                            if (boardGrid[col + dx][row + dy] != 3) {
                                                                if (boardGrid[col + dx][row + dy] == 2) {
                                                                    boardGrid[col + dx][row + dy] = 1;
                                                                    cellSprites.drawFrame(boardGraphics, 2, 16 + (col + dx) * 18,
                                                                            24 + (row + dy) * 18);
                                                                    tiles[col + dx][row + dy].setPosition(16 + (col + dx) * 18 << 8,
                                                                            24 + (row + dy) * 18 << 8);
                                                                    tiles[col + dx][row + dy].selectSequence(0);
                                                                    this.redrawTile(col + dx, row + dy, 0);
                                                                } else {
                                                                    boardGrid[col + dx][row + dy] = 0;
                                                                    cellSprites.drawFrame(boardGraphics, col + dx + row + dy & 1,
                                                                            16 + (col + dx) * 18, 24 + (row + dy) * 18);
                                                                    tiles[col + dx][row + dy] = tileTemplates[8].copy();
                                                                    tiles[col + dx][row + dy].setPosition(16 + (col + dx) * 18 << 8,
                                                                            24 + (row + dy) * 18 << 8);
                                                                }
                                                                // An effect that is mid-burst is left to finish;
                                                                // anything else is reset to the shared "no effect"
                                                                // sprite.
                                                                if (effects[col + dx][row + dy].sequence != 1) {
                                                                    effects[col + dx][row + dy] = flashTemplate;
                                                                }
                                                            }
                                                        } else {
                                                            tiles[col + dx][row + dy] = tileTemplates[8].copy();
                                                            tiles[col + dx][row + dy].setPosition(16 + (col + dx) * 18 << 8,
                                                                    24 + (row + dy) * 18 << 8);
                                                            cellSprites.drawFrame(boardGraphics, col + dx + row + dy & 1, 16 + (col + dx) * 18,
                                                                    24 + (row + dy) * 18);
                                                            if (effects[col + dx][row + dy].sequence != 1) {
                                                                effects[col + dx][row + dy] = flashTemplate;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        // A plain target is removed; on a kind-2 cell it stays,
                                        // loses its countdown and role, and the cell becomes kind
                                        // 1.
                                        if (boardGrid[col][row] != 2) {
                                            tiles[col][row] = tileTemplates[8].copy();
                                            tiles[col][row].setPosition(px << 8, py << 8);
                                            boardGrid[col][row] = 0;
                                            cellSprites.drawFrame(boardGraphics, col + row & 1, 16 + col * 18, 24 + row * 18);
                                        } else {
                                            boardGrid[col][row] = 1;
                                            tiles[col][row].tileState[4] = 0;
                                            tiles[col][row].tileState[1] = 0;
                                            cellSprites.drawFrame(boardGraphics, 2, 16 + col * 18, 24 + row * 18);
                                            tiles[col][row].setPosition(px << 8, py << 8);
                                            tiles[col][row].selectSequence(0);
                                            this.redrawTile(col, row, 0);
                                        }
                                        effects[col][row] = flashTemplate;
                                    }
                                }
                                // Every counting tile, and the empty tile that replaced one, steps
                                // down once per tick, and any count keeps the refill waiting.
                                tiles[col][row].tileState[4]--;
                                settled = false;
                            }

                            // Effects follow their tiles until the count drops to 3, then stay put
                            // while the burst plays out.
                            if (tiles[col][row].tileState[1] == 4 || tiles[col][row].tileState[1] == 1) {
                                if (tiles[col][row].tileState[4] > 3) {
                                    effects[col][row].setPosition(tiles[col][row].posX, tiles[col][row].posY);
                                }
                                effects[col][row].nextFrame();
                            }
                        }
                    }
                }

                // Once no tile has a positive countdown, the board refills in state 7.
                if (settled) {
                    nextState = 7;
                    stateTimer = -1;
                }
                ++stateTimer;
                break;
            }
            // Loss: state 9 when the board has no move, state 11 when the gauge ran out. A banner
            // drops and bounces, tiles shake row by row, grey out and scatter, then the game
            // leaves for the high-score or stage screen.
            case 9:
            case 11:
                // On tick 0 the highlight and cursor go away and the ending banner is set up.
                if (stateTimer == 0) {
                    if (boardGrid[cursorX][cursorY] != 2) {
                        tiles[cursorX][cursorY].selectSequence(0);
                        this.redrawTile(cursorX, cursorY, 0);
                    }
                    cursor.visible = false;
                    cursor.active = false;
                    bannerSprite.visible = true;
                    bannerSprite.active = true;
                    if (state == 9) {
                        bannerSprite.setFrame(0, 3);
                    } else {
                        bannerSprite.setFrame(0, 4);
                    }
                    // The banner starts centred on the top edge at x 88 and falls 15 pixels per
                    // tick (3840 >> 8) on ticks 1..8, 120 pixels in all.
                    bannerSprite.setPosition(22528, -(bannerSprite.height << 8) / 2);
                    bannerSprite.speedY = 3840;
                } else if (stateTimer < 9) {
                    bannerSprite.move();
                    if (stateTimer == 8) {
                        bannerSprite.speedY = 0;
                        if (TransitionCanvas.getByteValue(1) == 1) {
                        }
                    }
                } else if (stateTimer < 32) {
                    // the banner bounces with a shrinking amplitude
                    int sign = 0;
                    // sign is -1 (up) before each pivot tick and +1 from it, and the amounts
                    // shrink across the pivots 12, 19, 25, 29 and 31: ticks 9, 10, 11 rise 9, 5, 2
                    // and ticks 13, 14, 15 fall 2, 5, 9, so each swing ends where it began.
                    int amount = 0;
                    if (stateTimer < 16) {
                        sign = stateTimer < 12 ? -1 : 1;
                        if (Math.abs(stateTimer - 12) == 3) {
                            amount = 9;
                        } else if (Math.abs(stateTimer - 12) == 2) {
                            amount = 5;
                        } else if (Math.abs(stateTimer - 12) == 1) {
                            amount = 2;
                        }
                    } else if (stateTimer < 23) {
                        sign = stateTimer < 19 ? -1 : 1;
                        if (Math.abs(stateTimer - 19) == 3) {
                            amount = 7;
                        } else if (Math.abs(stateTimer - 19) == 2) {
                            amount = 3;
                        } else if (Math.abs(stateTimer - 19) == 1) {
                            amount = 1;
                        }
                    } else if (stateTimer < 28) {
                        sign = stateTimer < 25 ? -1 : 1;
                        if (Math.abs(stateTimer - 25) == 2) {
                            amount = 5;
                        } else if (Math.abs(stateTimer - 25) == 1) {
                            amount = 2;
                        }
                    } else if (stateTimer < 30) {
                        sign = stateTimer < 29 ? -1 : 1;
                        amount = 2;
                    } else if (stateTimer < 32) {
                        sign = stateTimer < 31 ? -1 : 1;
                        amount = 1;
                    }
                    bannerSprite.setPosition(bannerSprite.posX, bannerSprite.posY + (sign * amount << 8));
                } else if (stateTimer == 38) {
                    bannerSprite.visible = false;
                    bannerSprite.active = false;
                } else if (stateTimer == 54) {
                    // Mode 1 hands the score to the high-score screen and clears the saved level
                    // (byte 4) and score (int 1) before saving, so a new run does not resume the
                    // lost one. Mode 2 only shows the high-score screen; mode 0 returns to screen
                    // 0 and rebuilds the stage.
                    if (mode == 1) {
                        TransitionCanvas.setIntValue(3, totalScore);
                        HighScoreScreen.setup(false, 2, 5, 4, 0, 3, true, false);
                        TransitionCanvas.requestScreen(4);
                        TransitionCanvas.setByteValue(4, 0);
                        TransitionCanvas.setIntValue(1, 0);
                        TransitionCanvas.saveState();
                    } else if (mode == 2) {
                        TransitionCanvas.setIntValue(3, totalScore);
                        HighScoreScreen.setup(false, 2, 5, 9, 5, 3, true, false);
                        TransitionCanvas.requestScreen(4);
                    } else if (mode == 0) {
                        TransitionCanvas.requestScreenAndParam(0);
                        nextState = 0;
                    }
                    stateTimer = -1;
                }

                // Row r starts shaking once stateTimer / 3 exceeds r, one row every 3 ticks from
                // the top. On its first shaking tick the baked copy is erased; after that the tile
                // is drawn live.
                for (int row = 0; row < 8; ++row) {
                    for (int col = 0; col < 8; ++col) {
                        if (tiles[col][row].group != -1) {
                            if (stateTimer / 3 > row && tiles[col][row].sequence != 6) {
                                tiles[col][row].setPosition(16 + col * 18 + Resources.randomInt(-2, 2) << 8,
                                        24 + row * 18 + Resources.randomInt(0, 2) << 8);
                                if (tiles[col][row].group != 7) {
                                    if ((stateTimer - 1) / 3 > row) {
                                        this.redrawTile(col, row, 2);
                                    } else {
                                        this.redrawTile(col, row, 1);
                                    }
                                }
                            }

                            // Rows grey out on odd ticks where (stateTimer - 18) / 2 equals the
                            // row: row 0 on tick 19, row 1 on 21, row 7 on 33; Java's truncating
                            // division also maps tick 17 to row 0. Greyed tiles stop shaking and
                            // lose their bomb overlay.
                            if ((stateTimer - 18) / 2 == row && (stateTimer & 1) == 1) {
                                tiles[col][row].selectSequence(6);
                                this.redrawTile(col, row, 0);
                                if (tiles[col][row].tileState[1] == 1) {
                                    effects[col][row] = flashTemplate;
                                    tiles[col][row].tileState[1] = 0;
                                }
                            }

                            // On tick 38 every tile gets a random speed of up to 12 pixels per
                            // tick each way (3072 >> 8); gravity then pulls them off the board.
                            if (stateTimer == 38) {
                                tiles[col][row].speedX = Resources.randomInt(-3072, 3072);
                                tiles[col][row].speedY = Resources.randomInt(-3072, 3072);
                            } else if (stateTimer > 38) {
                                tiles[col][row].speedY += fallSpeed;
                                tiles[col][row].move();
                                if (stateTimer == 39) {
                                    this.redrawTile(col, row, 1);
                                } else {
                                    this.redrawTile(col, row, 2);
                                }
                            }

                            if (tiles[col][row].tileState[1] == 1 && tiles[col][row].sequence != 6) {
                                effects[col][row].setPosition(tiles[col][row].posX, tiles[col][row].posY);
                                effects[col][row].nextFrame();
                            }
                        }
                    }
                }
                stateTimer++;
                break;
            // Win: a banner rises from the bottom, pauses and rises away, the tiles play their end
            // frames, progress is saved and the next level is set up through state 0.
            case 10:
                if (stateTimer == 0) {
                    tiles[cursorX][cursorY].selectSequence(0);
                    this.redrawTile(cursorX, cursorY, 0);
                    cursor.visible = false;
                    cursor.active = false;
                    bannerSprite.visible = true;
                    bannerSprite.active = true;
                    bannerSprite.setFrame(0, 2);
                    // The banner starts centred on the bottom edge (y 208), rises 15 pixels per
                    // tick on ticks 1..8, holds until tick 23, rises again over ticks 24..32 and
                    // is hidden on tick 33.
                    bannerSprite.setPosition(22528, 53248 + (bannerSprite.height << 8) / 2);
                    bannerSprite.speedY = -3840;
                } else if (stateTimer < 9) {
                    bannerSprite.move();
                } else if (stateTimer == 9) {
                    bannerSprite.speedY = 0;
                } else if (stateTimer == 23) {
                    bannerSprite.speedY = -3840;
                } else if (stateTimer > 23 && stateTimer < 33) {
                    bannerSprite.move();
                } else if (stateTimer == 33) {
                    bannerSprite.speedY = 0;
                    bannerSprite.visible = false;
                    bannerSprite.active = false;
                } else if (stateTimer > 33 && stateTimer < 37) {
                    // Ticks 34..36 show the tiles' end frames, erasing their baked copies on the
                    // first.
                    for (int row = 0; row < 8; ++row) {
                        for (int col = 0; col < 8; ++col) {
                            if (tiles[col][row].group != -1) {
                                if (stateTimer == 34) {
                                    tiles[col][row].setFrame(3, 0);
                                    this.redrawTile(col, row, 1);
                                } else {
                                    this.redrawTile(col, row, 2);
                                }
                            }
                        }
                    }
                } else if (stateTimer == 38) {
                    // Mode 1 saves the next level, capped at 49, and the score so a run can
                    // resume. Mode 0 saves the next stage in byte 3, raises the furthest stage in
                    // byte 2, and after every fifth stage (4, 9, 14, 19, 24) requests screen 10
                    // instead of screen 0. Mode 2 saves nothing.
                    if (mode == 1) {
                        TransitionCanvas.setByteValue(4, level < 49 ? level + 1 : level);
                        TransitionCanvas.setIntValue(1, totalScore);
                        TransitionCanvas.saveState();
                    } else if (mode == 0) {
                        TransitionCanvas.setByteValue(3, level + 1);
                        if (level >= TransitionCanvas.getByteValue(2)) {
                            TransitionCanvas.setByteValue(2, level + 1);
                        }
                        TransitionCanvas.saveState();
                        if (level != 4 && level != 9 && level != 14 && level != 19 && level != 24) {
                            TransitionCanvas.requestScreenAndParam(0);
                        } else {
                            TransitionCanvas.requestScreen(10);
                            TransitionCanvas.setByteValue(6, 0);
                        }
                    }

                    // Level caps that keep levelGoals, speedUpTicks and stageTimes indexes in
                    // range.
                    if (mode == 1 && level < 49 || mode == 2 && level < 59 || mode == 0 && level < 24) {
                        ++level;
                    }
                    nextState = 0;
                    stateTimer = -1;
                }

                for (int row = 0; row < 8; ++row) {
                    for (int col = 0; col < 8; ++col) {
                        if (tiles[col][row].tileState[1] == 1) {
                            // Bomb overlays run until tick 37, when the bombs lose their role so
                            // paint stops drawing them.
                            if (stateTimer < 37) {
                                effects[col][row].nextFrame();
                                effects[col][row].setPosition(tiles[col][row].posX, tiles[col][row].posY);
                            } else if (stateTimer == 37) {
                                tiles[col][row].tileState[1] = 0;
                            }
                        }
                    }
                }
                ++stateTimer;
                break;
            // Scripted tutorial: each step rebuilds nothing and shows a message, then waits for
            // one prescribed swap, which runs through the normal swap, clear and refill states and
            // returns here.
            case 12: {
                boolean finished = false;
                // blinkTimer drives the tutorial overlay blink in paint.
                if (blinkTimer < 20) {
                    ++blinkTimer;
                } else {
                    blinkTimer = 0;
                }

                // Steps 0..12 are interactive; from 13 on only the closing message is shown.
                if (stepIndex < 13) {
                    if (phase == 0) {
                        // Steps 0..7 use the first pattern on an all-kind-0 board and repaint the
                        // gauge frame; from step 8 on, the second pattern and initialBoard, with a
                        // bomb at (2, 3).
                        if (stepIndex < 8) {
                            for (int row = 0; row < 8; ++row) {
                                for (int col = 0; col < 8; ++col) {
                                    tiles[col][row] = tileTemplates[tilePatterns[0][col + row * 8]].copy();
                                }
                            }
                            for (int row = 0; row < 8; ++row) {
                                for (int col = 0; col < 8; ++col) {
                                    boardGrid[col][row] = 0;
                                }
                            }
                            hudSprites.drawFrame(boardGraphics, 3, 21, 208 - hudSprites.imageHeight(1) + 4);
                        } else {
                            for (int row = 0; row < 8; ++row) {
                                for (int col = 0; col < 8; ++col) {
                                    tiles[col][row] = tileTemplates[tilePatterns[1][col + row * 8]].copy();
                                }
                            }
                            for (int row = 0; row < 8; ++row) {
                                for (int col = 0; col < 8; ++col) {
                                    boardGrid[col][row] = initialBoard[col + row * 8];
                                }
                            }
                            tiles[2][3].tileState[1] = 1;
                        }

                        for (int row = 0; row < 8; ++row) {
                            for (int col = 0; col < 8; ++col) {
                                effects[col][row] = flashTemplate;
                                tiles[col][row].setPosition(16 + col * 18 << 8, 24 + row * 18 << 8);
                                if (tiles[col][row].group != -1) {
                                    if (boardGrid[col][row] != 2) {
                                        tiles[col][row].selectSequence(0);
                                    } else {
                                        tiles[col][row].selectSequence(5);
                                    }
                                    this.redrawTile(col, row, 0);
                                }

                                // Cell backgrounds are repainted only in mode 0 runs; in modes 1
                                // and 2 the backgrounds painted by state 0 stay.
                                if (mode == 0) {
                                    if (boardGrid[col][row] == 3) {
                                        cellSprites.drawFrame(boardGraphics, 3, 16 + col * 18, 24 + row * 18);
                                    } else if (boardGrid[col][row] == 1 && tiles[col][row].group == -1) {
                                        cellSprites.drawFrame(boardGraphics, 2, 16 + col * 18, 24 + row * 18);
                                    } else if (boardGrid[col][row] == 0 && tiles[col][row].group == -1) {
                                        cellSprites.drawFrame(boardGraphics, col + row & 1, 16 + col * 18, 24 + row * 18);
                                    }
                                }
                            }
                        }

                        // The bomb on the second board gets its own flash copy so it can animate.
                        if (stepIndex == 8) {
                            effects[2][3] = flashTemplate.copy();
                            effects[2][3].setPosition(tiles[2][3].posX, tiles[2][3].posY);
                        }

                        cursor.visible = true;
                        cursor.active = true;
                        cursorY = 3;
                        cursorX = 3;
                        cursor.setPosition(16 + cursorX * 18 << 8, 24 + cursorY * 18 << 8);
                        // Step 8 keeps its index so the second board continues from it; a rebuild
                        // for the first board restarts at step 0.
                        if (stepIndex != 8) {
                            stepIndex = 0;
                        }
                        phase = 1;
                        slideY = 208;
                        showPanel = true;
                    }

                    // The cursor tile shows the highlight, or the held look in phase 2; kind-2
                    // cells and group-7 pieces keep their own look.
                    if (boardGrid[cursorX][cursorY] != 2) {
                        if (phase != 2 && tiles[cursorX][cursorY].group != 7) {
                            tiles[cursorX][cursorY].selectSequence(2);
                            this.redrawTile(cursorX, cursorY, 1);
                        } else if (phase == 2 && tiles[cursorX][cursorY].group != 7) {
                            tiles[cursorX][cursorY].selectSequence(1);
                            this.redrawTile(cursorX, cursorY, 1);
                        }
                    }

                    if (mode == 1 || mode == 2 || mode == 0) {
                        // The markers point at the source cell until it is picked, then at the
                        // scripted target; hintTimer 512 keeps them up for the whole step.
                        if (phase == 2) {
                            highlightCells[0][0] = moveSteps[stepIndex][3];
                            highlightCells[0][1] = moveSteps[stepIndex][4];
                            highlightCells[1][0] = moveSteps[stepIndex][3];
                            highlightCells[1][1] = moveSteps[stepIndex][4];
                            hintTimer = 512;
                        } else {
                            highlightCells[0][0] = moveSteps[stepIndex][0];
                            highlightCells[0][1] = moveSteps[stepIndex][1];
                            highlightCells[1][0] = moveSteps[stepIndex][0];
                            highlightCells[1][1] = moveSteps[stepIndex][1];
                            hintTimer = 512;
                        }

                        // While the panel is up the script only advances the panel phases; moves
                        // are accepted once it is gone.
                        if (showPanel) {
                            if (phase == 1) {
                                phase = 10;
                                messageBox.setText(texts[stepIndex]);
                            } else if (phase < 30) {
                                // Only the first message of each board (steps 0 and 8) waits 20
                                // ticks in phases 10..29 before sliding in.
                                if (stepIndex != 0 && stepIndex != 8) {
                                    phase = 30;
                                } else {
                                    ++phase;
                                }
                            } else if (phase == 30) {
                                // The panel rises 5 pixels per tick and snaps to 6 pixels plus the
                                // box height above the bottom once within 5 pixels.
                                if (slideY > 208 - messageBox.height - 6 + 5) {
                                    slideY -= 5;
                                } else {
                                    slideY = 208 - messageBox.height - 6;
                                    ++phase;
                                }
                            } else if (phase == 31) {
                                // The panel stays until the message has finished and key mask 32
                                // is pressed.
                                if (messageBox.isFinished() && TransitionCanvas.isPressed(32)) {
                                    phase = 32;
                                }
                            } else if (phase == 32) {
                                // The panel drops 6 pixels per tick and is hidden once fully below
                                // the board.
                                if (slideY < 208) {
                                    slideY += 6;
                                } else {
                                    slideY = 208;
                                    ++phase;
                                }
                            } else if (phase == 33) {
                                showPanel = false;
                                phase = 1;
                            }
                        } else if (phase == 1 && cursorX == moveSteps[stepIndex][0] && cursorY == moveSteps[stepIndex][1]
                                && TransitionCanvas.isPressed(262176)) {
                            // Only the scripted source cell and select (262176) move the step on;
                            // any other cell just keeps waiting.
                            phase = 2;
                            cursor.selectSequence(1);
                            selX = cursorX;
                            selY = cursorY;
                        } else if (phase == 2) {
                            // Select while holding releases the tile, as in state 3.
                            if (TransitionCanvas.isPressed(262176)) {
                                phase = 1;
                                cursor.selectSequence(0);
                            }

                            // Only the scripted key counts; for step 7 it is select itself, so
                            // that step ends without a swap.
                            if (TransitionCanvas.isPressed(moveSteps[stepIndex][2])) {
                                if (moveSteps[stepIndex][2] != 262176) {
                                    int targetX = 0;
                                    int targetY = 0;
                                    int fromDirection = 0;
                                    int toDirection = 0;
                                    // Each key mask gives the neighbour cell and the direction
                                    // codes for both tiles, as in state 3.
                                    switch (moveSteps[stepIndex][2]) {
                                        case 4100:
                                            targetX = cursorX;
                                            targetY = cursorY - 1;
                                            fromDirection = 1;
                                            toDirection = 3;
                                            break;
                                        case 8448:
                                            targetX = cursorX;
                                            targetY = cursorY + 1;
                                            fromDirection = 3;
                                            toDirection = 1;
                                            break;
                                        case 16400:
                                            targetX = cursorX - 1;
                                            targetY = cursorY;
                                            fromDirection = 4;
                                            toDirection = 2;
                                            break;
                                        case 32832:
                                            targetX = cursorX + 1;
                                            targetY = cursorY;
                                            fromDirection = 2;
                                            toDirection = 4;
                                            break;
                                        default:
                                            break;
                                    }

                                    tiles[cursorX][cursorY].tileState[2] = fromDirection;
                                    tiles[targetX][targetY].tileState[2] = toDirection;
                                    // Same swap rules as state 3: group-7 pieces go to state 8,
                                    // others to state 4 or 5 by trySwap's result.
                                    if (tiles[cursorX][cursorY].group != 7 && tiles[targetX][targetY].group != 7) {
                                        if (this.trySwap(cursorX, cursorY, targetX, targetY)) {
                                            nextState = 4;
                                        } else {
                                            nextState = 5;
                                        }
                                    } else {
                                        if (tiles[cursorX][cursorY].group == 7) {
                                            targetType = tiles[targetX][targetY].group;
                                        } else {
                                            targetType = tiles[cursorX][cursorY].group;
                                        }
                                        nextState = 8;
                                    }

                                    // The cursor follows the moved tile to the neighbour cell.
                                    cursorX = targetX;
                                    cursorY = targetY;
                                    cursor.setPosition(16 + cursorX * 18 << 8, 24 + cursorY * 18 << 8);
                                }

                                phase = 1;
                                showPanel = true;
                                // After step 7, modes 1 and 2 jump to closing message 13 and mode
                                // 0 to message 14, which leads to the second board; after step 12
                                // comes message 15.
                                if (stepIndex == 7) {
                                    if (mode != 1 && mode != 2) {
                                        if (mode == 0) {
                                            stepIndex = 14;
                                        }
                                    } else {
                                        stepIndex = 13;
                                    }
                                } else if (stepIndex == 12) {
                                    stepIndex = 15;
                                } else {
                                    ++stepIndex;
                                }
                                // A short hintTimer lets the markers fade out while the swap
                                // plays.
                                hintTimer = 5;
                                cursor.selectSequence(0);
                            }
                        }
                    }
                } else if (phase == 1) {
                    // Closing messages reuse the panel phases but slide in at once.
                    phase = 30;
                    messageBox.setText(texts[stepIndex]);
                } else if (phase == 30) {
                    if (slideY > 208 - messageBox.height - 6 + 5) {
                        slideY -= 5;
                    } else {
                        slideY = 208 - messageBox.height - 6;
                        ++phase;
                    }
                } else if (phase == 31) {
                    if (messageBox.isFinished() && TransitionCanvas.isPressed(32)) {
                        phase = 32;
                    }
                } else if (phase == 32) {
                    if (slideY < 208) {
                        slideY += 6;
                    } else {
                        slideY = 208;
                        ++phase;
                    }
                } else if (phase == 33) {
                    // Message 14 requests screen 12 and restarts the script at step 8 on the
                    // second board; messages 13 and 15 end the tutorial.
                    if (stepIndex != 13 && stepIndex != 15) {
                        TransitionCanvas.requestScreenAndParam(12);
                        phase = 0;
                        stepIndex = 8;
                    } else {
                        finished = true;
                    }
                }

                // Finishing, or skipping with key mask 1, clears the tutorial state and score and
                // rebuilds the level through state 0; tutorial is now false, so state 0 goes to
                // the intro.
                if (finished || TransitionCanvas.isPressed(1)) {
                    phase = 0;
                    stepIndex = 0;
                    totalScore = 0;
                    goalValue = 0;
                    hintTimer = 0;
                    slideY = 208;
                    cursor.visible = false;
                    cursor.active = false;
                    tutorial = false;
                    showPanel = false;
                    cursor.selectSequence(0);
                    TransitionCanvas.requestScreenAndParam(0);
                    nextState = 0;
                }

                // Bomb overlays keep animating during the script.
                for (int row = 0; row < 8; ++row) {
                    for (int col = 0; col < 8; ++col) {
                        if (tiles[col][row].tileState[1] == 1) {
                            effects[col][row].nextFrame();
                        }
                    }
                }
                break;
            }
            default:
                break;
        }

        // Outside set-up and intro, every group-7 piece keeps its idle animation unless its
        // sequence is 3, 5 or 6, the cursor is on it in states 2 and 3, or it is in steps 1..7 of
        // a state 8 countdown.
        if (state != 0 && state != 1) {
            for (int row = 0; row < 8; ++row) {
                for (int col = 0; col < 8; ++col) {
                    if (tiles[col][row].group == 7 && tiles[col][row].sequence != 5 && tiles[col][row].sequence != 6
                            && tiles[col][row].sequence != 3 && (state != 2 && state != 3 || cursorX != col || cursorY != row)
                            && (tiles[col][row].tileState[4] == 0 || tiles[col][row].tileState[4] > 7)) {
                        tiles[col][row].selectSequence(1);
                        this.redrawTile(col, row, 1);
                    }
                }
            }
        }

        // Markers sit on the two highlight cells and animate while the hint lasts.
        if (hintTimer > 0) {
            markerA.setPosition(16 + highlightCells[0][0] * 18 << 8, 24 + highlightCells[0][1] * 18 << 8);
            markerA.nextFrame();
            markerB.setPosition(16 + highlightCells[1][0] * 18 << 8, 24 + highlightCells[1][1] * 18 << 8);
            markerB.nextFrame();
            --hintTimer;
        }

        // updateGauge moves the bar one step per call, so calling it each tick until the widths
        // match animates it; state 0 sets up the gauge itself.
        if (state != 0 && gaugeWidth != targetGaugeWidth) {
            this.updateGauge();
        }
    }

    /**
     * Draws a frame: the baked board image, then live tiles and effects clipped to the 144x144
     * board, the moving tile on top during swaps, the cursor, then HUD items outside the clip, and
     * finally panels, pause and overlay.
     */
    public final void paint(Graphics g) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        g.drawImage(boardImage, originX, originY, 20);
        // The clip covers the 8 × 18 = 144 pixel board, hiding tiles that spawn above it or are
        // thrown off it.
        g.setClip(originX + 16, originY + 24, 144, 144);

        for (int row = 0; row < 8; ++row) {
            for (int col = 0; col < 8; ++col) {
                if (tiles[col][row].group != -1) {
                    // Only tiles flagged by redrawTile this tick are drawn; the flag is cleared,
                    // so a tile that stops animating is not drawn again over its baked copy.
                    if (tiles[col][row].tileState[3] == 1) {
                        tiles[col][row].draw(g);
                        tiles[col][row].tileState[3] = 0;
                    }
                } else {
                    // Empty tiles are hidden.
                    tiles[col][row].visible = false;
                }
            }
        }

        for (int row = 0; row < 8; ++row) {
            for (int col = 0; col < 8; ++col) {
                // Effects are drawn for bombs, state 8 targets and bursts still playing.
                if (tiles[col][row].tileState[1] == 1 || tiles[col][row].tileState[1] == 4 || effects[col][row].sequence == 1) {
                    effects[col][row].draw(g);
                }
            }
        }

        // During swap animations the selected tile is drawn again after the others so it stays on
        // top.
        if (state == 4 || state == 5) {
            tiles[selX][selY].draw(g);
        }

        cursor.draw(g);
        // The rest is drawn with the full-screen clip.
        TransitionCanvas.clipToScreen(g);
        if (hintTimer > 0) {
            markerA.draw(g);
            markerB.draw(g);
        }

        // In modes 0 and 2 a warning blinks below the board while the gauge is under a fifth of
        // goalValue (under 24 when goalValue is 120), alternating frames 5 and 6 with direction.
        if ((mode == 2 || mode == 0) && gauge < goalValue / 5) {
            hudSprites.drawFrame(g, direction == 1 ? 5 : 6, originX + 83, originY + 192);
        }

        bannerSprite.draw(g);
        // The combo count is drawn beside the banner only while the banner is moving vertically.
        if (comboCount > 2 && bannerSprite.speedY != 0) {
            Resources.drawText(g, comboFont, '0', -3, "" + comboCount, originX + 88 + 18, originY + bannerSprite.screenY, 0, 0, 6);
        }

        drawLevelLabel(g);
        if (showPanel) {
            this.drawPanel(g, slideY);
        }

        // The tutorial overlay blinks with blinkTimer.
        if (tutorial && blinkTimer < 10) {
            Resources.drawRegion(g, panelSprites.getImage(10), originX, originY, 174, 206, 0, 24);
        }

        // The overlay and the pause screen black out the board so the tiles cannot be studied,
        // then draw the message panel if open and their own panel images.
        if (Resources.overlayVisible) {
            Resources.fillRect(g, originX + 16, originY + 24, 144, 144, -16777216);
            if (showPanel) {
                this.drawPanel(g, slideY);
            }
            Resources.drawRegion(g, panelSprites.getImage(6), originX + 16, originY + 24, 144, 144, 0, 40);
            Resources.drawRegion(g, panelSprites.getImage(5), originX + 16, originY + 24, 144, 144, 0, 3);
        } else if (paused) {
            Resources.fillRect(g, originX + 16, originY + 24, 144, 144, -16777216);
            if (showPanel) {
                this.drawPanel(g, slideY);
            }
            Resources.drawRegion(g, panelSprites.getImage(7), originX + 16, originY + 24, 144, 144, 0, 3);
            Resources.drawRegion(g, panelSprites.getImage(8), originX + 16, originY + 24, 144, 144, 0, 36);
            Resources.drawRegion(g, panelSprites.getImage(9), originX + 16, originY + 24, 144, 144, 0, 40);
        }
    }

    /**
     * Draws the message panel with its top edge top pixels below originY: a fill down to the
     * bottom, HUD frame 7 at the left and again with transform 2 beside it, and the message inset
     * 10 by 6 pixels.
     */
    private void drawPanel(Graphics g, int top) {
        Resources.fillRect(g, originX, originY + top, 176, 208 - top, -16777216);
        hudSprites.drawFrame(g, 7, originX, originY + top);
        hudSprites.drawFrameTransformed(g, 7, originX + hudSprites.imageWidth(7), originY + top, 2);
        messageBox.draw(g, originX + 10, originY + top + 6);
    }

    /**
     * Marks every horizontal and vertical run of three or more equal tiles in tileState[0] and
     * returns whether any run exists. A run of four makes one tile a bomb-to-be (role 5,
     * unmarked); each tile past the fourth gives role 2 to the tile two places before it. Marked
     * bombs then pass the mark to bombs around them. The flags stay on the tiles for state 6; a
     * false result means nothing was flagged.
     */
    private boolean markMatches() {
        boolean found = false;
        boolean spreading = true;

        for (int row = 0; row < 8; ++row) {
            // col stops at 5 so col + 2 is on the board; the loop variable is advanced inside past
            // tiles already counted.
            for (int col = 0; col < 6; ++col) {
                // Empty cells (group -1) and group-7 pieces never start a run.
                if (tiles[col][row].group != -1 && tiles[col][row].group != 7 && tiles[col][row].group == tiles[col + 1][row].group) {
                    ++col;
                    if (tiles[col][row].group == tiles[col + 1][row].group) {
                        for (int d = -1; d < 2; ++d) {
                            tiles[col + d][row].tileState[0] = 1;
                        }

                        ++col;
                        if (col + 1 < 8 && tiles[col][row].group == tiles[col + 1][row].group) {
                            tiles[col + 1][row].tileState[0] = 1;
                            if (tiles[col][row].tileState[1] == 0 && tiles[col - 1][row].tileState[1] == 0) {
                                // The bomb goes on the third tile when the refill made the run
                                // (state 7, not on kind 2) or the cursor is in its column,
                                // otherwise on the second tile if that is not kind 2. Example:
                                // swapping a tile into column 4 completes columns 2..5; the third
                                // tile is at column 4 = cursorX.
                                if (boardGrid[col][row] != 2 && state == 7 || col == cursorX) {
                                    tiles[col][row].tileState[1] = 5;
                                    tiles[col][row].tileState[0] = 0;
                                } else if (boardGrid[col - 1][row] != 2) {
                                    tiles[col - 1][row].tileState[1] = 5;
                                    tiles[col - 1][row].tileState[0] = 0;
                                }
                            } else if (tiles[col][row].tileState[1] == 0 && boardGrid[col][row] != 2) {
                                // If one of the two already holds a special, the bomb goes on
                                // whichever of them is free and not on kind 2.
                                tiles[col][row].tileState[1] = 5;
                            } else if (tiles[col - 1][row].tileState[1] == 0 && boardGrid[col - 1][row] != 2) {
                                tiles[col - 1][row].tileState[1] = 5;
                            }

                            ++col;
                            // For each tile past the fourth, the tile two places before it becomes
                            // a group-7 piece to be (role 2) and loses its mark, unless it is a
                            // bomb or on kind 2: in a run at columns 0..4 that is column 2.
                            for (; col + 1 < 8 && tiles[col][row].group == tiles[col + 1][row].group; ++col) {
                                tiles[col + 1][row].tileState[0] = 1;
                                if (tiles[col - 1][row].tileState[1] != 1 && boardGrid[col - 1][row] != 2) {
                                    tiles[col - 1][row].tileState[1] = 2;
                                    tiles[col - 1][row].tileState[0] = 0;
                                }
                            }
                        }
                        found = true;
                    }
                }
            }
        }

        // The vertical pass mirrors the horizontal one but never marks a tile with role 5, so a
        // bomb made by a horizontal run survives a vertical run through it.
        for (int col = 0; col < 8; ++col) {
            for (int row = 0; row < 6; ++row) {
                if (tiles[col][row].group != -1 && tiles[col][row].group != 7 && tiles[col][row].group == tiles[col][row + 1].group) {
                    ++row;
                    if (tiles[col][row].group == tiles[col][row + 1].group) {
                        for (int d = -1; d < 2; ++d) {
                            if (tiles[col][row + d].tileState[1] != 5) {
                                tiles[col][row + d].tileState[0] = 1;
                            }
                        }

                        ++row;
                        if (row + 1 < 8 && tiles[col][row].group == tiles[col][row + 1].group) {
                            if (tiles[col][row + 1].tileState[1] != 5) {
                                tiles[col][row + 1].tileState[0] = 1;
                            }
                            if (tiles[col][row].tileState[1] == 0 && tiles[col][row - 1].tileState[1] == 0) {
                                if (boardGrid[col][row] != 2 && state == 7 || row == cursorY) {
                                    tiles[col][row].tileState[1] = 5;
                                    tiles[col][row].tileState[0] = 0;
                                } else if (boardGrid[col][row - 1] != 2) {
                                    tiles[col][row - 1].tileState[1] = 5;
                                    tiles[col][row - 1].tileState[0] = 0;
                                }
                            } else if (tiles[col][row].tileState[1] == 0 && boardGrid[col][row] != 2) {
                                tiles[col][row].tileState[1] = 5;
                            } else if (tiles[col][row - 1].tileState[1] == 0 && boardGrid[col][row - 1] != 2) {
                                tiles[col][row - 1].tileState[1] = 5;
                            }

                            ++row;
                            for (; row + 1 < 8 && tiles[col][row].group == tiles[col][row + 1].group; ++row) {
                                if (tiles[col][row + 1].tileState[1] != 5) {
                                    tiles[col][row + 1].tileState[0] = 1;
                                }
                                if (tiles[col][row - 1].tileState[1] != 1 && boardGrid[col][row - 1] != 2) {
                                    tiles[col][row - 1].tileState[1] = 2;
                                    tiles[col][row - 1].tileState[0] = 0;
                                }
                            }
                        }
                        found = true;
                    }
                }
            }
        }

        // matched bombs set off neighbouring bombs until nothing changes
        while (spreading) {
            // Full sweeps repeat until one changes nothing, so a touching chain of bombs is marked
            // completely in any board order.
            spreading = false;
            for (int col = 0; col < 8; ++col) {
                for (int row = 0; row < 8; ++row) {
                    if (tiles[col][row].tileState[0] == 1 && (tiles[col][row].tileState[1] == 1 || tiles[col][row].tileState[1] == 5)) {
                        for (int dx = -1; dx < 2; ++dx) {
                            for (int dy = -1; dy < 2; ++dy) {
                                if (col + dx > -1 && row + dy > -1 && col + dx < 8 && row + dy < 8
                                        && tiles[col + dx][row + dy].tileState[0] != 1
                                        && (tiles[col + dx][row + dy].tileState[1] == 1 || tiles[col + dx][row + dy].tileState[1] == 5)) {
                                    tiles[col + dx][row + dy].tileState[0] = 1;
                                    spreading = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return found;
    }

    /**
     * Adds to score and gauge for the tiles being cleared. In state 6 each marked tile is worth 1
     * point and 1 gauge (8 and 4 for a bomb), a new bomb 3 and 2, a new group-7 piece 5 and 3. In
     * state 8 each counting tile is worth 1 and 1 (8 and 4 for bombs) plus a flat 9 and 3.
     */
    private void awardPoints() {
        int points = 0;
        int gain = 0;
        if (state == 6) {
            for (int row = 0; row < 8; ++row) {
                for (int col = 0; col < 8; ++col) {
                    if (tiles[col][row].tileState[0] == 1) {
                        ++points;
                        ++gain;
                        if (tiles[col][row].tileState[1] == 1 || tiles[col][row].tileState[1] == 5) {
                            points += 7;
                            gain += 3;
                        }
                    } else if (tiles[col][row].tileState[1] == 5) {
                        points += 3;
                        gain += 2;
                    } else if (tiles[col][row].tileState[1] == 2) {
                        points += 5;
                        gain += 3;
                    }
                }
            }
        } else if (state == 8) {
            for (int row = 0; row < 8; ++row) {
                for (int col = 0; col < 8; ++col) {
                    if (tiles[col][row].tileState[4] > 0) {
                        ++points;
                        ++gain;
                        if (tiles[col][row].tileState[1] == 1) {
                            points += 7;
                            gain += 3;
                        }
                    }
                }
            }
            points += 9;
            gain += 3;
        }

        // From comboCount 3 the score is multiplied by comboCount and the gauge gets (comboCount -
        // 2) × 6 extra: a plain run of four at comboCount 3 gives points 6 and gain 5, so the
        // gauge rises by 5 + 6 = 11 and the score by 18.
        gauge += gain + (comboCount > 2 ? (comboCount - 2) * 6 : 0);
        totalScore += points * (comboCount > 2 ? comboCount : 1);
        // updateGauge only steps the bar; update keeps calling it until it reaches the new width.
        this.updateGauge();
    }

    /**
     * Spreads the state 8 countdown through bombs: every bomb that is counting gives 8 to each
     * neighbouring bomb (diagonals included) that is not yet counting, sweeping until a pass
     * changes nothing.
     */
    private void spreadClear() {
        boolean spreading = true;

        while (spreading) {
            spreading = false;
            for (int col = 0; col < 8; ++col) {
                for (int row = 0; row < 8; ++row) {
                    if (tiles[col][row].tileState[4] > 0 && tiles[col][row].tileState[1] == 1) {
                        for (int dx = -1; dx < 2; ++dx) {
                            for (int dy = -1; dy < 2; ++dy) {
                                if (col + dx > -1 && row + dy > -1 && col + dx < 8 && row + dy < 8
                                        && tiles[col + dx][row + dy].tileState[4] == 0 && tiles[col + dx][row + dy].tileState[1] == 1) {
                                    tiles[col + dx][row + dy].tileState[4] = 8;
                                    spreading = true;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the level as chapter:stage with five stages per chapter, so level 7 reads "2:3"; modes
     * 1 and 2 also show totalScore.
     */
    private static void drawLevelLabel(Graphics g) {
        int chapter = level / 5 + 1;
        int stage = level % 5 + 1;
        if (mode != 1 && mode != 2) {
            if (mode == 0) {
                Resources.drawText(g, labelFont, '0', 3, new StringBuffer(String.valueOf(chapter)).append(":").append(stage).toString(),
                        levelLabelX, levelLabelY, 35, 9, 3);
            }
        } else {
            Resources.drawText(g, labelFont, '0', 3, new StringBuffer(String.valueOf(chapter)).append(":").append(stage).toString(),
                    levelLabelX, levelLabelY, 35, 9, 3);
            Resources.drawText(g, labelFont, '0', -1, "" + totalScore, scoreX, scoreY, 30, 9, 10);
        }
    }

    /**
     * Recomputes the bar's target width from the gauge and the mode's goal, moves the drawn width
     * one step toward it, and repaints the gauge into the board image.
     */
    private void updateGauge() {
        int goal;
        if (mode == 1) {
            goal = levelGoals[level];
        } else {
            goal = goalValue;
        }

        if (gauge > 0 && gauge < goal) {
            // 8.8 fixed point keeps the ratio in integers: with a 120-pixel bar, gauge 45 and goal
            // 90, 120 × 11520 / 90 = 15360, and 15360 >> 8 = 60 pixels.
            targetGaugeWidth = hudSprites.imageWidth(4) * (gauge << 8) / goal >> 8;
        } else if (gauge >= goal) {
            targetGaugeWidth = hudSprites.imageWidth(4);
        } else if (gauge <= 0) {
            targetGaugeWidth = 0;
        }

        // The width moves a quarter of the gap per call, or one pixel once the gap is under 4:
        // from 0 toward 60 it goes 15, 26, 34, 40 and so on.
        if (targetGaugeWidth != gaugeWidth) {
            if (Math.abs(targetGaugeWidth - gaugeWidth) < 4) {
                if (gaugeWidth < targetGaugeWidth) {
                    ++gaugeWidth;
                } else {
                    --gaugeWidth;
                }
            } else {
                gaugeWidth += (targetGaugeWidth - gaugeWidth) / 4;
            }
        }

        // The gauge frame is redrawn first so a shrinking bar leaves no trace.
        hudSprites.drawFrame(boardGraphics, 3, 21, 208 - hudSprites.imageHeight(1) + 4);
        if (gaugeWidth > 0) {
            Resources.drawClipped(boardGraphics, hudSprites.getImage(4), 0, 0, gaugeWidth, hudSprites.imageHeight(4), 25, 175);
        }
    }

    /**
     * Returns true when no group-7 piece exists and no single swap can make a line. Rows and then
     * columns are searched for two adjacent equal tiles that a third can join at either end, and
     * for two equal tiles one apart whose gap a third can fill. The cell entered must not be kind
     * 2 or 3, and the moving tile must not be on kind 2.
     */
    private boolean hasNoMoves() {
        for (int row = 0; row < 8; ++row) {
            for (int col = 0; col < 7; ++col) {
                if (tiles[col][row].group == 7) {
                    return false;
                }
                // For a pair at columns 3 and 4 of row 2, column 2 can take a matching tile from
                // (2, 1), (2, 3) or (1, 2), and column 5 from (5, 1), (5, 3) or (6, 2).
                if (tiles[col][row].group != -1 && tiles[col][row].group == tiles[col + 1][row].group) {
                    if (col > 0 && boardGrid[col - 1][row] != 3 && boardGrid[col - 1][row] != 2) {
                        if (row > 0 && tiles[col][row].group == tiles[col - 1][row - 1].group && boardGrid[col - 1][row - 1] != 2) {
                            return false;
                        }
                        if (row + 1 < 8 && tiles[col][row].group == tiles[col - 1][row + 1].group && boardGrid[col - 1][row + 1] != 2) {
                            return false;
                        }
                        if (col - 1 > 0 && tiles[col][row].group == tiles[col - 2][row].group && boardGrid[col - 2][row] != 2) {
                            return false;
                        }
                    }
                    if (col + 2 < 8 && boardGrid[col + 2][row] != 3 && boardGrid[col + 2][row] != 2) {
                        if (row > 0 && tiles[col][row].group == tiles[col + 2][row - 1].group && boardGrid[col + 2][row - 1] != 2) {
                            return false;
                        }
                        if (row + 1 < 8 && tiles[col][row].group == tiles[col + 2][row + 1].group && boardGrid[col + 2][row + 1] != 2) {
                            return false;
                        }
                        if (col + 3 < 8 && tiles[col][row].group == tiles[col + 3][row].group && boardGrid[col + 3][row] != 2) {
                            return false;
                        }
                    }
                    // The second tile of the pair has been checked with the first, so it is
                    // skipped.
                    ++col;
                } else if (col + 2 < 8 && tiles[col][row].group != -1 && tiles[col][row].group == tiles[col + 2][row].group
                        && boardGrid[col + 1][row] != 3 && boardGrid[col + 1][row] != 2) {
                    // Gap pattern: equal tiles at col and col + 2 around a cell that can be
                    // entered; a matching tile directly above or below the gap can move in.
                    if (row > 0 && tiles[col][row].group == tiles[col + 1][row - 1].group && boardGrid[col + 1][row - 1] != 2) {
                        return false;
                    }
                    if (row + 1 < 8 && tiles[col][row].group == tiles[col + 1][row + 1].group && boardGrid[col + 1][row + 1] != 2) {
                        return false;
                    }
                }
            }
        }

        // The column pass mirrors the row pass with rows and columns exchanged.
        for (int col = 0; col < 8; ++col) {
            for (int row = 0; row < 7; ++row) {
                if (tiles[col][row].group == 7) {
                    return false;
                }
                if (tiles[col][row].group != -1 && tiles[col][row].group == tiles[col][row + 1].group) {
                    if (row > 0 && boardGrid[col][row - 1] != 3 && boardGrid[col][row - 1] != 2) {
                        if (col > 0 && tiles[col][row].group == tiles[col - 1][row - 1].group && boardGrid[col - 1][row - 1] != 2) {
                            return false;
                        }
                        if (col + 1 < 8 && tiles[col][row].group == tiles[col + 1][row - 1].group && boardGrid[col + 1][row - 1] != 2) {
                            return false;
                        }
                        if (row - 1 > 0 && tiles[col][row].group == tiles[col][row - 2].group && boardGrid[col][row - 2] != 2) {
                            return false;
                        }
                    }
                    if (row + 2 < 8 && boardGrid[col][row + 2] != 3 && boardGrid[col][row + 2] != 2) {
                        if (col > 0 && tiles[col][row].group == tiles[col - 1][row + 2].group && boardGrid[col - 1][row + 2] != 2) {
                            return false;
                        }
                        if (col + 1 < 8 && tiles[col][row].group == tiles[col + 1][row + 2].group && boardGrid[col + 1][row + 2] != 2) {
                            return false;
                        }
                        if (row + 3 < 8 && tiles[col][row].group == tiles[col][row + 3].group && boardGrid[col][row + 3] != 2) {
                            return false;
                        }
                    }
                    ++row;
                } else if (row + 2 < 8 && tiles[col][row].group != -1 && tiles[col][row].group == tiles[col][row + 2].group
                        && boardGrid[col][row + 1] != 3 && boardGrid[col][row + 1] != 2) {
                    if (col > 0 && tiles[col][row].group == tiles[col - 1][row + 1].group && boardGrid[col - 1][row + 1] != 2) {
                        return false;
                    }
                    if (col + 1 < 8 && tiles[col][row].group == tiles[col + 1][row + 1].group && boardGrid[col + 1][row + 1] != 2) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Exchanges two tiles and their effects, keeps the exchange and returns true if markMatches
     * then finds a line, otherwise swaps them back and returns false. On success the tiles keep
     * the flags markMatches set, which state 6 acts on.
     */
    private boolean trySwap(int firstX, int firstY, int secondX, int secondY) {
        SpriteAnimation tile = tiles[firstX][firstY];
        tiles[firstX][firstY] = tiles[secondX][secondY];
        tiles[secondX][secondY] = tile;
        SpriteAnimation effect = effects[firstX][firstY];
        effects[firstX][firstY] = effects[secondX][secondY];
        effects[secondX][secondY] = effect;
        if (this.markMatches()) {
            return true;
        }
        tile = tiles[firstX][firstY];
        tiles[firstX][firstY] = tiles[secondX][secondY];
        tiles[secondX][secondY] = tile;
        effect = effects[firstX][firstY];
        effects[firstX][firstY] = effects[secondX][secondY];
        effects[secondX][secondY] = effect;
        return false;
    }

    /**
     * Finds a swap that makes a line, with the same patterns as hasNoMoves, and stores its two
     * cells in highlightCells; a group-7 piece is given as both cells. The first sweep starts at
     * random: rows from outerStart, each from column innerStart, then columns the same way; later
     * sweeps cover the whole board. It only returns once something is found, so the board must
     * have a move.
     */
    private void findHint() {
        int outerStart = Resources.randomInt(0, 8);
        int innerStart = Resources.randomInt(0, 8);

        // scan from a random start, then from the top-left until a move is found
        while (true) {
            for (int row = outerStart; row < 8; ++row) {
                for (int col = innerStart; col < 7; ++col) {
                    if (tiles[col][row].group == 7) {
                        highlightCells[0][0] = col;
                        highlightCells[0][1] = row;
                        highlightCells[1][0] = col;
                        highlightCells[1][1] = row;
                        return;
                    }

                    if (tiles[col][row].group != -1 && tiles[col][row].group == tiles[col + 1][row].group) {
                        // highlightCells[0] is set to the empty end of the pair before the
                        // candidates are tried, so a found partner comes out paired with it.
                        if (col > 0 && boardGrid[col - 1][row] != 3 && boardGrid[col - 1][row] != 2) {
                            highlightCells[0][0] = col - 1;
                            highlightCells[0][1] = row;
                            if (row > 0 && tiles[col][row].group == tiles[col - 1][row - 1].group && boardGrid[col - 1][row - 1] != 2) {
                                highlightCells[1][0] = col - 1;
                                highlightCells[1][1] = row - 1;
                                return;
                            }
                            if (row + 1 < 8 && tiles[col][row].group == tiles[col - 1][row + 1].group && boardGrid[col - 1][row + 1] != 2) {
                                highlightCells[1][0] = col - 1;
                                highlightCells[1][1] = row + 1;
                                return;
                            }
                            if (col - 1 > 0) {
                                highlightCells[0][0] = col - 1;
                                highlightCells[0][1] = row;
                                if (tiles[col][row].group == tiles[col - 2][row].group && boardGrid[col - 2][row] != 2) {
                                    highlightCells[1][0] = col - 2;
                                    highlightCells[1][1] = row;
                                    return;
                                }
                            }
                        }

                        if (col + 2 < 8 && boardGrid[col + 2][row] != 3 && boardGrid[col + 2][row] != 2) {
                            highlightCells[0][0] = col + 2;
                            highlightCells[0][1] = row;
                            if (row > 0 && tiles[col][row].group == tiles[col + 2][row - 1].group && boardGrid[col + 2][row - 1] != 2) {
                                highlightCells[1][0] = col + 2;
                                highlightCells[1][1] = row - 1;
                                return;
                            }
                            if (row + 1 < 8 && tiles[col][row].group == tiles[col + 2][row + 1].group && boardGrid[col + 2][row + 1] != 2) {
                                highlightCells[1][0] = col + 2;
                                highlightCells[1][1] = row + 1;
                                return;
                            }
                            if (col + 3 < 8) {
                                highlightCells[0][0] = col + 2;
                                highlightCells[0][1] = row;
                                if (tiles[col][row].group == tiles[col + 3][row].group && boardGrid[col + 3][row] != 2) {
                                    highlightCells[1][0] = col + 3;
                                    highlightCells[1][1] = row;
                                    return;
                                }
                            }
                        }
                        ++col;
                    } else if (col + 2 < 8 && tiles[col][row].group != -1 && tiles[col][row].group == tiles[col + 2][row].group
                            && boardGrid[col + 1][row] != 3 && boardGrid[col + 1][row] != 2) {
                        highlightCells[0][0] = col + 1;
                        highlightCells[0][1] = row;
                        if (row > 0 && tiles[col][row].group == tiles[col + 1][row - 1].group && boardGrid[col + 1][row - 1] != 2) {
                            highlightCells[1][0] = col + 1;
                            highlightCells[1][1] = row - 1;
                            return;
                        }
                        if (row + 1 < 8 && tiles[col][row].group == tiles[col + 1][row + 1].group && boardGrid[col + 1][row + 1] != 2) {
                            highlightCells[1][0] = col + 1;
                            highlightCells[1][1] = row + 1;
                            return;
                        }
                    }
                }
            }

            for (int col = outerStart; col < 8; ++col) {
                for (int row = innerStart; row < 7; ++row) {
                    if (tiles[col][row].group == 7) {
                        highlightCells[0][0] = col;
                        highlightCells[0][1] = row;
                        highlightCells[1][0] = col;
                        highlightCells[1][1] = row;
                        return;
                    }

                    if (tiles[col][row].group != -1 && tiles[col][row].group == tiles[col][row + 1].group) {
                        if (row > 0 && boardGrid[col][row - 1] != 3 && boardGrid[col][row - 1] != 2) {
                            highlightCells[0][0] = col;
                            highlightCells[0][1] = row - 1;
                            if (col > 0 && tiles[col][row].group == tiles[col - 1][row - 1].group && boardGrid[col - 1][row - 1] != 2) {
                                highlightCells[1][0] = col - 1;
                                highlightCells[1][1] = row - 1;
                                return;
                            }
                            if (col + 1 < 8 && tiles[col][row].group == tiles[col + 1][row - 1].group && boardGrid[col + 1][row - 1] != 2) {
                                highlightCells[1][0] = col + 1;
                                highlightCells[1][1] = row - 1;
                                return;
                            }
                            if (row - 1 > 0) {
                                highlightCells[0][0] = col;
                                highlightCells[0][1] = row - 1;
                                if (tiles[col][row].group == tiles[col][row - 2].group && boardGrid[col][row - 2] != 2) {
                                    highlightCells[1][0] = col;
                                    highlightCells[1][1] = row - 2;
                                    return;
                                }
                            }
                        }

                        if (row + 2 < 8 && boardGrid[col][row + 2] != 3 && boardGrid[col][row + 2] != 2) {
                            highlightCells[0][0] = col;
                            highlightCells[0][1] = row + 2;
                            if (col > 0 && tiles[col][row].group == tiles[col - 1][row + 2].group && boardGrid[col - 1][row + 2] != 2) {
                                highlightCells[1][0] = col - 1;
                                highlightCells[1][1] = row + 2;
                                return;
                            }
                            if (col + 1 < 8 && tiles[col][row].group == tiles[col + 1][row + 2].group && boardGrid[col + 1][row + 2] != 2) {
                                highlightCells[1][0] = col + 1;
                                highlightCells[1][1] = row + 2;
                                return;
                            }
                            if (row + 3 < 8) {
                                highlightCells[0][0] = col;
                                highlightCells[0][1] = row + 2;
                                if (tiles[col][row].group == tiles[col][row + 3].group && boardGrid[col][row + 3] != 2) {
                                    highlightCells[1][0] = col;
                                    highlightCells[1][1] = row + 3;
                                    return;
                                }
                            }
                        }
                        ++row;
                    } else if (row + 2 < 8 && tiles[col][row].group != -1 && tiles[col][row].group == tiles[col][row + 2].group
                            && boardGrid[col][row + 1] != 3 && boardGrid[col][row + 1] != 2) {
                        highlightCells[0][0] = col;
                        highlightCells[0][1] = row + 1;
                        if (col > 0 && tiles[col][row].group == tiles[col - 1][row + 1].group && boardGrid[col - 1][row + 1] != 2) {
                            highlightCells[1][0] = col - 1;
                            highlightCells[1][1] = row + 1;
                            return;
                        }
                        if (col + 1 < 8 && tiles[col][row].group == tiles[col + 1][row + 1].group && boardGrid[col + 1][row + 1] != 2) {
                            highlightCells[1][0] = col + 1;
                            highlightCells[1][1] = row + 1;
                            return;
                        }
                    }
                }
            }
            // Later sweeps scan the whole board from the top left.
            innerStart = 0;
            outerStart = 0;
        }
    }

    /**
     * Updates one tile's place in the frame. drawMode 0 bakes the tile over a fresh cell
     * background in the board image and clears its live flag; drawMode 1 repaints only the
     * background, erasing the baked copy, and flags the tile for paint; drawMode 2 only flags it.
     * Modes 1 and 2 also advance its animation by a frame.
     */
    private void redrawTile(int col, int row, int drawMode) {
        if (drawMode != 1 && drawMode != 2) {
            if (tiles[col][row].group != -1) {
                if (boardGrid[col][row] != 1 && boardGrid[col][row] != 2) {
                    cellSprites.drawFrame(boardGraphics, col + row & 1, 16 + col * 18, 24 + row * 18);
                } else {
                    cellSprites.drawFrame(boardGraphics, 2, 16 + col * 18, 24 + row * 18);
                }
                // Board-image coordinates have no screen origin, so the offset is dropped while
                // drawing into it and restored for live drawing.
                tiles[col][row].setOffset(0, 0);
                tiles[col][row].draw(boardGraphics);
                tiles[col][row].setOffset(originX, originY);
                tiles[col][row].tileState[3] = 0;
            }
            return;
        }
        if (drawMode == 1) {
            if (boardGrid[col][row] != 1 && boardGrid[col][row] != 2) {
                cellSprites.drawFrame(boardGraphics, col + row & 1, 16 + col * 18, 24 + row * 18);
            } else {
                cellSprites.drawFrame(boardGraphics, 2, 16 + col * 18, 24 + row * 18);
            }
        }
        tiles[col][row].tileState[3] = 1;
        tiles[col][row].nextFrame();
    }

    /**
     * Builds the tutorial data and per-instance state, loads the shared images and texts on first
     * use, builds the sprite templates, pre-renders the HUD into the board image, and reads the
     * mode and, in mode 0, the stage.
     */
    public PuzzleCanvas() {
        this.boardGrid = new byte[][]{new byte[8], new byte[8], new byte[8], new byte[8], new byte[8], new byte[8], new byte[8], new byte[8]};
        // Entries not set stay 0, which is tileTemplates index 0.
        byte[] firstPattern = new byte[64];
        firstPattern[0] = 6;
        firstPattern[1] = 5;
        firstPattern[2] = 4;
        firstPattern[3] = 6;
        firstPattern[4] = 5;
        firstPattern[5] = 4;
        firstPattern[6] = 6;
        firstPattern[7] = 5;
        firstPattern[8] = 5;
        firstPattern[9] = 4;
        firstPattern[10] = 6;
        firstPattern[11] = 5;
        firstPattern[12] = 4;
        firstPattern[13] = 6;
        firstPattern[14] = 5;
        firstPattern[15] = 4;
        firstPattern[16] = 4;
        firstPattern[17] = 6;
        firstPattern[18] = 5;
        firstPattern[19] = 4;
        firstPattern[20] = 6;
        firstPattern[21] = 5;
        firstPattern[22] = 4;
        firstPattern[23] = 6;
        firstPattern[24] = 1;
        firstPattern[27] = 2;
        firstPattern[29] = 2;
        firstPattern[30] = 1;
        firstPattern[31] = 3;
        firstPattern[33] = 1;
        firstPattern[34] = 2;
        firstPattern[35] = 3;
        firstPattern[36] = 1;
        firstPattern[37] = 1;
        firstPattern[39] = 1;
        firstPattern[40] = 2;
        firstPattern[41] = 2;
        firstPattern[42] = 3;
        firstPattern[43] = 2;
        firstPattern[44] = 2;
        firstPattern[45] = 1;
        firstPattern[46] = 3;
        firstPattern[47] = 1;
        firstPattern[49] = 3;
        firstPattern[50] = 3;
        firstPattern[51] = 1;
        firstPattern[52] = 3;
        firstPattern[54] = 3;
        firstPattern[55] = 2;
        firstPattern[56] = 2;
        firstPattern[57] = 1;
        firstPattern[58] = 1;
        firstPattern[59] = 3;
        firstPattern[60] = 1;
        firstPattern[62] = 2;
        byte[] secondPattern = new byte[64];
        secondPattern[0] = 8;
        secondPattern[1] = 8;
        secondPattern[2] = 5;
        secondPattern[3] = 5;
        secondPattern[4] = 3;
        secondPattern[6] = 6;
        secondPattern[8] = 8;
        secondPattern[9] = 4;
        secondPattern[10] = 1;
        secondPattern[11] = 5;
        secondPattern[12] = 6;
        secondPattern[13] = 2;
        secondPattern[15] = 6;
        secondPattern[16] = 4;
        secondPattern[17] = 3;
        secondPattern[18] = 6;
        secondPattern[19] = 2;
        secondPattern[20] = 3;
        secondPattern[21] = 8;
        secondPattern[22] = 8;
        secondPattern[23] = 8;
        secondPattern[24] = 4;
        secondPattern[25] = 6;
        secondPattern[26] = 5;
        secondPattern[27] = 6;
        secondPattern[28] = 6;
        secondPattern[29] = 8;
        secondPattern[30] = 8;
        secondPattern[31] = 8;
        secondPattern[32] = 8;
        secondPattern[33] = 8;
        secondPattern[34] = 8;
        secondPattern[35] = 8;
        secondPattern[36] = 6;
        secondPattern[37] = 8;
        secondPattern[38] = 8;
        secondPattern[39] = 8;
        secondPattern[40] = 8;
        secondPattern[41] = 8;
        secondPattern[42] = 8;
        secondPattern[43] = 8;
        secondPattern[44] = 8;
        secondPattern[45] = 8;
        secondPattern[46] = 8;
        secondPattern[47] = 8;
        secondPattern[48] = 8;
        secondPattern[49] = 8;
        secondPattern[50] = 8;
        secondPattern[51] = 8;
        secondPattern[52] = 8;
        secondPattern[53] = 8;
        secondPattern[54] = 8;
        secondPattern[55] = 8;
        secondPattern[56] = 8;
        secondPattern[57] = 7;
        secondPattern[58] = 8;
        secondPattern[59] = 8;
        secondPattern[60] = 8;
        secondPattern[61] = 8;
        secondPattern[62] = 8;
        secondPattern[63] = 7;
        this.tilePatterns = new byte[][]{firstPattern, secondPattern};
        this.initialBoard = new byte[]{3, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 3, 3, 1, 1, 1, 1, 1, 3, 3, 3,
                3, 3, 3, 3, 2, 3, 3, 3, 3, 3, 3, 1, 1, 1, 3, 3, 3, 3, 1, 1, 1, 1, 1, 3, 3, 1, 1, 1, 1, 1, 1, 1};
        // Steps 8 and 10 are filled field by field; unset fields stay 0, so step 8's markers point
        // at (6, 0) and step 10's at (0, 1).
        int[] stepEight = new int[5];
        stepEight[0] = 6;
        stepEight[1] = 1;
        stepEight[2] = 4100;
        stepEight[3] = 6;
        int[] stepTen = new int[5];
        stepTen[0] = 1;
        stepTen[1] = 1;
        stepTen[2] = 16400;
        stepTen[4] = 1;
        // Each row: source column, source row, required key mask, marker column, marker row; step
        // 7's key is the select mask, so it asks for a tap without a swap.
        this.moveSteps = new int[][]{new int[]{3, 3, 32832, 4, 3}, new int[]{0, 4, 8448, 0, 5}, new int[]{6, 4, 4100, 6, 3},
                new int[]{6, 4, 8448, 6, 5}, new int[]{2, 5, 4100, 2, 4}, new int[]{2, 5, 8448, 2, 6}, new int[]{5, 5, 4100, 5, 4},
                new int[]{3, 3, 262176, 3, 3}, stepEight, new int[]{4, 1, 8448, 4, 2}, stepTen, new int[]{2, 3, 4100, 2, 2},
                new int[]{7, 7, 16400, 6, 7}};
        this.slideY = 208;
        this.paused = false;
        // Both start at 0, so the first update runs level set-up.
        this.state = this.nextState = 0;
        // The tutorial flag comes from saved byte 7; state 0 clears it unless the level is 0.
        this.tutorial = TransitionCanvas.getByteValue(7) == 1;
        this.showPanel = false;
        this.colorCount = 3;
        this.swapSpeed = 1536;
        this.fallSpeed = 512;
        this.direction = 1;
        this.highlightCells = new int[][]{new int[2], new int[2]};
        this.gaugeWidth = 0;
        this.repeatCount = 0;
        this.previousType = 7;

        // Shared resources are loaded by the first instance only, with setLoadTarget raising the
        // loading progress from 10 to 100 along the way.
        if (!initialized) {
            initialized = true;
            Resources.loadPak("/levels.pak");
            // The 25 stage layouts come from entries 0..24 of levels.pak.
            levelData = new byte[25][];
            for (int i = 0; i < 25; ++i) {
                levelData[i] = Resources.readBytes(i);
            }

            Resources.unload();
            TransitionCanvas.startLoading();
            TransitionCanvas.setLoadTarget(10);
            Resources.loadPak("/board.pak");
            TransitionCanvas.setLoadTarget(30);
            hudSprites = new ImageList();
            for (int i = 0; i < 8; ++i) {
                hudSprites.add(Resources.loadImage(41 + i));
            }

            cellSprites = new ImageList();
            for (int i = 0; i < 4; ++i) {
                cellSprites.add(Resources.loadImage(10 + i));
            }

            TransitionCanvas.setLoadTarget(40);
            pieceSprites = new ImageList();
            // 115 piece frames: 13 per colour for seven colours (0..90), one extra per colour at
            // 91..97 and another at 108..114, and the group-7 piece's ten frames at 98..107.
            for (int i = 0; i < 115; ++i) {
                pieceSprites.add(Resources.loadImage(49 + i));
            }

            TransitionCanvas.setLoadTarget(55);
            selectorSprites = new ImageList();
            for (int i = 0; i < 7; ++i) {
                selectorSprites.add(Resources.loadImage(27 + i));
            }

            flashSprites = new ImageList();
            for (int i = 0; i < 7; ++i) {
                flashSprites.add(Resources.loadImage(34 + i));
            }

            effectSprites = new ImageList();
            for (int i = 0; i < 13; ++i) {
                effectSprites.add(Resources.loadImage(14 + i));
            }

            TransitionCanvas.setLoadTarget(60);
            panelSprites = new ImageList();
            for (int i = 0; i < 11; ++i) {
                panelSprites.add(Resources.loadImage(175 + i));
            }

            TransitionCanvas.setLoadTarget(70);
            comboFont = new ImageList();
            for (int i = 0; i < 10; ++i) {
                comboFont.add(Resources.loadImage(0 + i));
            }

            labelFont = new ImageList();
            for (int i = 0; i < 11; ++i) {
                labelFont.add(Resources.loadImage(164 + i));
            }

            TransitionCanvas.setLoadTarget(80);
            Resources.unload();
            // Tutorial texts come from entry 0 of tutorial.pak, split at each backquote.
            texts = Resources.split(Resources.readFile("/tutorial.pak", 0), '`');
            TransitionCanvas.setLoadTarget(100);
        }

        // Six selector parts offset by (-2, -2); sequence 0 cycles parts 0..4 and the added
        // sequence shows part 5, the held look.
        this.cursor = new SpriteAnimation(selectorSprites, 0, 6, 0);
        for (int i = 0; i < 6; ++i) {
            this.cursor.addPart(-2, -2, i, 0);
        }
        this.cursor.buildGroups();
        byte[] cursorFrames = new byte[5];
        cursorFrames[1] = 1;
        cursorFrames[2] = 2;
        cursorFrames[3] = 3;
        cursorFrames[4] = 4;
        this.cursor.setSequence(0, cursorFrames);
        this.cursor.addSequence(new byte[]{5});
        this.cursor.setOffset(originX, originY);
        this.cursor.visible = false;
        this.cursor.active = false;

        // Four copies of selector part 6, each one pixel lower, with a sequence going 0, 0, 1, 1,
        // 2, 3, 2, 1, 1, 0, 0; markerB starts as a copy of markerA.
        this.markerA = new SpriteAnimation(selectorSprites, 0, 4, 0);
        for (int i = 0; i < 4; ++i) {
            this.markerA.addPart(1, -4 + i, 6, 0);
        }
        this.markerA.buildGroups();
        byte[] markerFrames = new byte[11];
        markerFrames[2] = 1;
        markerFrames[3] = 1;
        markerFrames[4] = 2;
        markerFrames[5] = 3;
        markerFrames[6] = 2;
        markerFrames[7] = 1;
        markerFrames[8] = 1;
        this.markerA.setSequence(0, markerFrames);
        this.markerA.setOffset(originX, originY);
        this.markerB = this.markerA.copy();
        this.markerB.setOffset(originX, originY);

        this.tileTemplates = new SpriteAnimation[9];
        // Each colour gets its 13 frames plus its two extra images, six sequences, the board
        // offset and a five-slot tileState.
        for (int type = 0; type < 7; ++type) {
            this.tileTemplates[type] = new SpriteAnimation(pieceSprites, type, 15, 0);
            for (int part = 0; part < 13; ++part) {
                this.tileTemplates[type].addPart(0, 0, part + type * 13, 0);
            }
            this.tileTemplates[type].addPart(0, 0, 91 + type, 0);
            this.tileTemplates[type].addPart(0, 0, 108 + type, 0);
            this.tileTemplates[type].buildGroups();
            byte[] idleFrames = new byte[5];
            idleFrames[1] = 1;
            idleFrames[2] = 2;
            idleFrames[3] = 3;
            idleFrames[4] = 4;
            this.tileTemplates[type].addSequence(idleFrames);
            this.tileTemplates[type].addSequence(new byte[]{5, 6, 7, 8, 9});
            this.tileTemplates[type].addSequence(new byte[]{10, 11, 12});
            byte[] vanishFrames = new byte[4];
            vanishFrames[0] = 12;
            vanishFrames[1] = 11;
            vanishFrames[2] = 10;
            this.tileTemplates[type].addSequence(vanishFrames);
            this.tileTemplates[type].addSequence(new byte[]{13});
            this.tileTemplates[type].addSequence(new byte[]{14});
            this.tileTemplates[type].setOffset(originX, originY);
            this.tileTemplates[type].tileState = new int[5];
            this.tileTemplates[type].setPosition(0, 0);
        }

        // The group-7 piece has ten frames and its own sequences built the same way.
        this.tileTemplates[7] = new SpriteAnimation(pieceSprites, 7, 10, 1);
        for (int part = 0; part < 10; ++part) {
            this.tileTemplates[7].addPart(0, 0, 98 + part, 0);
        }
        this.tileTemplates[7].buildGroups();
        byte[] firstFrames = new byte[6];
        firstFrames[1] = 1;
        firstFrames[2] = 2;
        firstFrames[3] = 3;
        firstFrames[4] = 4;
        firstFrames[5] = 5;
        this.tileTemplates[7].addSequence(firstFrames);
        byte[] secondFrames = new byte[6];
        secondFrames[1] = 1;
        secondFrames[2] = 2;
        secondFrames[3] = 3;
        secondFrames[4] = 4;
        secondFrames[5] = 5;
        this.tileTemplates[7].addSequence(secondFrames);
        this.tileTemplates[7].addSequence(new byte[]{6, 7, 8});
        byte[] vanishFrames = new byte[4];
        vanishFrames[0] = 8;
        vanishFrames[1] = 7;
        vanishFrames[2] = 6;
        this.tileTemplates[7].addSequence(vanishFrames);
        this.tileTemplates[7].addSequence(new byte[]{0});
        this.tileTemplates[7].addSequence(new byte[]{9});
        this.tileTemplates[7].setOffset(originX, originY);
        this.tileTemplates[7].tileState = new int[5];
        this.tileTemplates[7].setPosition(0, 0);
        // The empty-cell template is a copy of colour 0 with group -1; every empty-cell test
        // checks group -1.
        this.tileTemplates[8] = this.tileTemplates[0].copy();
        this.tileTemplates[8].group = -1;
        this.tileTemplates[8].setOffset(originX, originY);
        this.tiles = new SpriteAnimation[8][8];

        // The banner's five images are centred parts, which is why its positions are given for its
        // centre.
        this.bannerSprite = new SpriteAnimation(panelSprites, 0, 5, 0);
        for (int i = 0; i < 5; ++i) {
            this.bannerSprite.addCenteredPart(i, 0);
        }
        this.bannerSprite.buildGroups();
        byte[] bannerFrames = new byte[5];
        bannerFrames[1] = 1;
        bannerFrames[2] = 2;
        bannerFrames[3] = 3;
        bannerFrames[4] = 4;
        this.bannerSprite.setSequence(0, bannerFrames);
        this.bannerSprite.setOffset(originX, originY);
        this.bannerSprite.active = false;
        this.bannerSprite.visible = false;

        // The flash runs its seven parts and holds the last for four steps.
        this.flashTemplate = new SpriteAnimation(flashSprites, 0, 7, 0);
        for (int i = 0; i < 7; ++i) {
            this.flashTemplate.addPart(0, 0, i, 0);
        }
        this.flashTemplate.buildGroups();
        byte[] flashFrames = new byte[10];
        flashFrames[1] = 1;
        flashFrames[2] = 2;
        flashFrames[3] = 3;
        flashFrames[4] = 4;
        flashFrames[5] = 5;
        flashFrames[6] = 6;
        flashFrames[7] = 6;
        flashFrames[8] = 6;
        flashFrames[9] = 6;
        this.flashTemplate.setSequence(0, flashFrames);
        this.flashTemplate.setOffset(originX, originY);
        this.effects = new SpriteAnimation[8][8];

        // Parts 0..6 are the large burst images offset by (-16, -15) and parts 7..12 a small
        // overlay offset by (-4, -2); sequence 0 cycles the overlay, and the added sequence plays
        // parts 6, 0, 1..5 and is picked with selectSequence(1) for bursts.
        this.effectTemplate = new SpriteAnimation(effectSprites, 0, 13, 0);
        for (int i = 0; i < 7; ++i) {
            this.effectTemplate.addPart(-16, -15, i, 0);
        }
        for (int i = 7; i < 13; ++i) {
            this.effectTemplate.addPart(-4, -2, i, 0);
        }
        this.effectTemplate.buildGroups();
        this.effectTemplate.setSequence(0, new byte[]{7, 8, 9, 10, 11, 12});
        byte[] burstFrames = new byte[7];
        burstFrames[0] = 6;
        burstFrames[2] = 1;
        burstFrames[3] = 2;
        burstFrames[4] = 3;
        burstFrames[5] = 4;
        burstFrames[6] = 5;
        this.effectTemplate.addSequence(burstFrames);
        this.effectTemplate.setOffset(originX, originY);

        // The message box width leaves room inside the 176-pixel panel; its height comes from HUD
        // frame 7.
        this.messageBox = new MessageBox(0, 161, hudSprites.imageHeight(7) - 6, -1, -16777216, 0, 2);
        // The board image starts as a filled 176x208 area with the HUD frame pieces drawn over it;
        // cell backgrounds and tiles are added later by state 0 and redrawTile.
        this.boardImage = Image.createImage(176, 208);
        this.boardGraphics = this.boardImage.getGraphics();
        this.boardGraphics.setColor(-16777216);
        this.boardGraphics.fillRect(0, 0, 176, 208);
        hudSprites.drawFrame(this.boardGraphics, 0, 0, 0);
        hudSprites.drawFrame(this.boardGraphics, 2, 0, hudSprites.imageHeight(0));
        hudSprites.drawFrameTransformed(this.boardGraphics, 2, 176 - hudSprites.imageWidth(2), hudSprites.imageHeight(0), 2);
        hudSprites.drawFrame(this.boardGraphics, 1, 0, 208 - hudSprites.imageHeight(1));
        // Mode comes from saved int 2; in mode 0 the stage comes from saved byte 5, while modes 1
        // and 2 keep the static level.
        mode = TransitionCanvas.getIntValue(2);
        if (mode == 0) {
            level = TransitionCanvas.getByteValue(5);
        }
        // A new board never starts with the overlay open.
        Resources.overlayVisible = false;
    }
}
