/*
 * Runs a level-select screen with five modes held in the mode field: a row of three tabs (-1), a
 * map of nodes and level points (0), and three vertical menus (1 to 3). The constructor loads the
 * shared images and messages once behind the static initialized flag, derives dimmed and grey
 * frames from some of them, and rebuilds the two cursor animations every time. update reads keys
 * through TransitionCanvas and moves tab, cursor, mode and phase; paint only reads that state,
 * apart from growing labelHeight. Saved progress lives in TransitionCanvas byte slots: slot 2
 * bounds the map cursor, slot 3 holds the last chosen level, and slot 6 gives a starting mode that
 * is cleared after it is read. On the map, phase works as a tick counter that runs message panels,
 * then the unlock animation for a newly reached node, then free cursor movement.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Of the Callback hooks, only the constructor, paint and update do any work here; the other hooks
 * are left empty.
 */
public final class LevelSelectScreen implements Callback
{

    /**
     * Constant value of TransitionCanvas.offsetX
     */
    private static final int offsetX = TransitionCanvas.offsetX;

    /**
     * Constant value of TransitionCanvas.offsetY
     */
    private static final int offsetY = TransitionCanvas.offsetY;
    /**
     * -1 is the tab row, 0 the map, and 1 to 3 the menus opened from tabs 1, 2 and 0 in that
     * order. A value outside -1 to 3 matches no case in update, so no input is handled.
     */
    private int mode;
    /**
     * Highlighted tab, 0 to 2, wrapping at both ends. Because it is static, it survives from one
     * instance to the next, so a new screen shows the tab that was selected last.
     */
    private static int tab;
    /**
     * Row index inside a menu; on the map, the chosen level from 0 up to stage, where level n is
     * point offsets[n] of node n / 5.
     */
    private byte cursor;
    /**
     * Map tick counter. 0 asks for setup, 2 to 8 run message panels, from 6 upward with no message
     * it times the unlock animation, 512 marks the map as settled, and values above 512 accept
     * cursor keys. Setting it to -1 makes the increment at the end of case 0 bring it back to 0.
     */
    private int phase;
    /**
     * Highest level the map cursor may reach. It comes from slot 2 and is capped at 24 so it stays
     * a valid index into offsets. A value of 0, 5, 10, 15 or 20 means a node has just been
     * reached, and the map then plays that node's unlock sequence.
     */
    private int stage;
    /**
     * Nodes below litNodes are lit. Value 5 shows node 4 grey and value 6 shows it in colour.
     */
    private int litNodes;
    /**
     * Number of level points shown, counting from point 0. paint draws point i only while i is
     * below both progress and litNodes * 5.
     */
    private int progress;
    /**
     * Drawing positions of nodes 0-3, copied from basePositions and moved during the stage 20
     * slide, plus node 4 at a position that no code ever changes.
     */
    private int nodePositions[][];
    /**
     * Y position of each of the three tab images; all three are drawn at x 3.
     */
    private static final int tabOffsets[] =
    {
        3, 52, 131
    };
    /**
     * Two layouts for nodes 0-3. Rows 0-3 are used while stage is 20 or below and rows 4-7 once it
     * is above 20. The stage 20 unlock slides each node from its row i to row 4 + i.
     */
    private static final int basePositions[][] =
    {
        {
            22, 49
        }, {
            116, 27
        }, {
            97, 108
        }, {
            17, 117
        }, {
            18, 25
        }, {
            116, 10
        }, {
            97, 134
        }, {
            14, 144
        }
    };
    /**
     * Positions of the 25 level points relative to their node. Point i belongs to node i / 5, so
     * points 0-4 hang off node 0 and points 20-24 off node 4. The static block fills it.
     */
    private static final int offsets[][];
    /**
     * Y of the top edge of the message panel. At 208, the bottom of the 176 by 208 drawing area,
     * the panel is out of sight. update slides it up to 208 - messageBox.height - 6 and back down
     * again.
     */
    private int panelTop;
    /**
     * True while a message panel is in use. Past setup, it also stops phase from counting.
     */
    private boolean hasMessage;
    /**
     * Top-left of the level label box. It is recomputed from the cursor's point on every tick once
     * phase reaches 512.
     */
    private int labelX;
    private int labelY;
    /**
     * Inner height of the level label box, from -1 when closed up to 11 when fully open.
     */
    private int labelHeight;
    /**
     * Frames 0-29 as loaded, then 30-32 as dimmed grey copies of 12-14 and 33-37 as grey copies of
     * 5-9. Loaded once and shared by every instance.
     */
    private static ImageList spriteSheet;
    /**
     * Images 24-29 loaded a second time into a separate list, so font frame 0 is the same image as
     * spriteSheet frame 24. drawText uses it for the level label.
     */
    private static ImageList font;
    /**
     * Cursor for menus 1 to 3. It is static, yet every constructor replaces it with a new
     * animation.
     */
    private static SpriteAnimation menu;
    /**
     * Map cursor, also parked beside a message that is waiting for a key. Its visible flag decides
     * whether paint draws the level label.
     */
    private static SpriteAnimation marker;
    /**
     * Text resource 30 split at each backtick. Index 0 and then 1 go with stage 0, indices 2 to 5
     * with stages 5 to 20, and index 6 is shown when slots 2 and 3 both hold 25.
     */
    private static String messages[];
    private MessageBox messageBox;
    /**
     * Set by the first constructor so the images and messages load only once. The static block
     * starts it as false.
     */
    private static boolean initialized;

    /**
     * Loads the shared resources on first use, builds both cursor animations, and takes mode,
     * stage and cursor from slots 6, 2 and 3.
     */
    public LevelSelectScreen()
    {
        // Entries 0-3 start as zeros and get their values from basePositions when the map runs its
        // phase 0 setup.
        nodePositions = new int[][]
        {
            new int[2], new int[2], new int[2], new int[2], {
                44, 78
            }
        };
        // The panel starts hidden below the drawing area and the label starts closed.
        panelTop = 208;
        hasMessage = false;
        labelHeight = -1;
        // mode comes from slot 6, so another screen can pick which part of this screen opens
        // first.
        mode = TransitionCanvas.getByteValue(6);
        if (!initialized)
        {
            initialized = true;
            // The load targets 10, 30, 60, 80 and 100 report progress between steps. The pak is
            // loaded before any image, raw data or string is read, and Resources.unload runs only
            // after the last of them.
            TransitionCanvas.startLoading();
            TransitionCanvas.setLoadTarget(10);
            Resources.loadPak("/select.pak");
            TransitionCanvas.setLoadTarget(30);
            spriteSheet = new ImageList();
            for (int i = 0; i < 30; i++)
            {
                spriteSheet.add(Resources.loadImage(0 + i));
            }

            font = new ImageList();
            for (int i = 0; i < 6; i++)
            {
                font.add(Resources.loadImage(24 + i));
            }

            TransitionCanvas.setLoadTarget(60);
            // dimmed grayscale copies of images 12-14
            for (int i = 0; i < 3; i++)
            {
                byte image[] = Resources.loadRawData(12 + i);
                for (int j = 0; j < image.length; j += 3)
                {
                    // Each pixel's three bytes are replaced by their sum divided by 5; & 255 reads
                    // each signed byte as 0 to 255. A pixel of 200, 100, 60 becomes 72, three
                    // fifths of its plain average of 120, so these copies come out darker than the
                    // grey ones below. The largest result, 765 / 5 = 153, fits in a byte.
                    byte colorComponent = (byte) (((image[j] & 255) + (image[j + 1] & 255) + (image[j + 2] & 255)) / 5);
                    image[j] = colorComponent;
                    image[j + 1] = colorComponent;
                    image[j + 2] = colorComponent;
                }
                // These images are appended after the 30 loaded ones, so they become frames 30-32.
                // The grey copies below become 33-37. paint picks a copy by adding 18 or 28 to the
                // original index.
                spriteSheet.add(Resources.createImage(12 + i, image));
            }

            TransitionCanvas.setLoadTarget(80);
            // grayscale copies of images 5-9
            for (int i = 0; i < 5; i++)
            {
                byte image[] = Resources.loadRawData(5 + i);
                for (int j = 0; j < image.length; j += 3)
                {
                    // Plain average: 200, 100, 60 becomes 120. The largest sum, 765, divided by 3
                    // gives 255, which still fits in an unsigned byte.
                    byte colorComponent = (byte) (((image[j] & 255) + (image[j + 1] & 255) + (image[j + 2] & 255)) / 3);
                    image[j] = colorComponent;
                    image[j + 1] = colorComponent;
                    image[j + 2] = colorComponent;
                }
                // Used by paint for any node at or above litNodes, and for node 4 when litNodes is
                // 5.
                spriteSheet.add(Resources.createImage(5 + i, image));
            }

            messages = Resources.split(Resources.loadString(30), '`');
            Resources.unload();
            TransitionCanvas.setLoadTarget(100);
        }
        // The text box for the panel. Its third argument follows the height of frame 23, the panel
        // background that paint draws behind the text.
        messageBox = new MessageBox(0, 161, spriteSheet.imageHeight(23) - 6, -1, 0xff000000, 0, 2);
        // menu and marker are created anew even when the images were already loaded, so no
        // animation state carries over from an earlier instance.
        menu = new SpriteAnimation(spriteSheet, 0, 5, 0);
        for (int i = 0; i < 5; i++)
        {
            // One part for each index from 0 to 4; sequence 0 plays them in order.
            menu.addCenteredPart(i, 0);
        }

        menu.buildGroups();
        menu.setSequence(0, new byte[]
                    {
                        0, 1, 2, 3, 4
                    });
        // Both animations get the same screen offset as every other draw call, so their positions
        // are relative to the 176 by 208 area.
        menu.setOffset(offsetX, offsetY);
        marker = new SpriteAnimation(spriteSheet, 0, 4, 0);
        for (int i = 0; i < 4; i++)
        {
            // The four parts differ only by a one-step change in their second argument. The
            // sequence below runs them from 0 up to 3 and back, holding parts 0 and 1 for two
            // ticks each.
            marker.addPart(-6, -14 + i, 20, 0);
        }

        marker.buildGroups();
        marker.setSequence(0, new byte[]
                    {
                        0, 0, 1, 1, 2, 3, 2, 1, 1, 0, 0
                    });
        marker.setOffset(offsetX, offsetY);
        // Slot 6 is reset once it has been read, so later constructions open on the tab row unless
        // another screen sets it again.
        TransitionCanvas.setByteValue(6, -1);
        // Slot 2 can hold 25. Capping it at 24 keeps stage a valid index into offsets; the map
        // spots the 25 on its own by reading slot 2 again in paint and in phase 0.
        if (TransitionCanvas.getByteValue(2) < 25)
        {
            stage = TransitionCanvas.getByteValue(2);
        } else
        {
            stage = 24;
        }
        // The starting cursor is capped the same way so it also indexes offsets.
        if (TransitionCanvas.getByteValue(3) < 25)
        {
            cursor = TransitionCanvas.getByteValue(3);
        } else
        {
            cursor = 24;
        }
    }

    /**
     * Nothing to do here; all setup happens in the constructor and in phase 0 of update.
     */
    public final void enter()
    {
    }

    public final void showNotify()
    {
    }

    public final void hideNotify()
    {
    }

    /**
     * Clears to black, draws the part for the current mode, and then draws an overlay from frames
     * 21 and 22 when phase is 0 or above 512.
     */
    public final void paint(Graphics g)
    {
        TransitionCanvas.fillScreen(g, 0xff000000);
        if (mode != 0)
        {
            for (int i = 0; i < 3; i++)
            {
                // With tab 1 selected, this draws frames 30, 13 and 32: the selected tab uses its
                // loaded frame and the others their dimmed copies.
                spriteSheet.drawFrame(g, (tab != i ? 30 : 12) + i, offsetX + 3, offsetY + tabOffsets[i]);
            }

        }
        switch (mode)
        {
            case 0:
                for (int i = 0; i < 4; i++)
                {
                    // Nodes below litNodes use the original frames 5-8 and the rest their grey
                    // copies, 33-36. Node 4 is drawn only once litNodes passes 4, and is in colour
                    // only when litNodes is 6.
                    spriteSheet.drawFrame(g, (litNodes <= i ? 33 : 5) + i, offsetX + nodePositions[i][0], offsetY + nodePositions[i][1]);
                }

                // Node 4 stays hidden until litNodes passes 4.
                if (litNodes > 4)
                {
                    spriteSheet.drawFrame(g, litNodes <= 5 ? 37 : 9, offsetX + nodePositions[4][0], offsetY + nodePositions[4][1]);
                }
                // Draws the points of lit nodes. litNodes * 5 reaches 30 when it is 6, but points
                // at or past progress are skipped, so progress must never exceed 25, the length of
                // offsets. Points below stage use frame 11 and the rest use frame 10. For example,
                // stage 7 with progress 10 draws points 0-6 with frame 11 and points 7-9 with frame
                // 10.
                for (int i = 0; i < litNodes * 5; i++)
                {
                    if (progress <= i)
                    {
                        continue;
                    }
                    spriteSheet.drawFrameRegion(g, i <= stage - 1 ? 11 : 10, offsetX + nodePositions[i / 5][0] + offsets[i][0], offsetY + nodePositions[i / 5][1] + offsets[i][1], 0, 0, 0, 3);
                }

                // Point 24 lies at or past stage 24, so the loop above draws it with frame 10. It
                // is redrawn with frame 11 only when slot 2 holds 25, the case that the cap on
                // stage would otherwise hide.
                if (progress == 25 && stage == 24 && TransitionCanvas.getByteValue(2) == 25)
                {
                    spriteSheet.drawFrameRegion(g, 11, offsetX + nodePositions[4][0] + offsets[24][0], offsetY + nodePositions[4][1] + offsets[24][1], 0, 0, 0, 3);
                }
                // The strip from panelTop down is blacked out first. Frame 23 and a copy of it
                // with transform 2, placed just to its right, then form the panel, and the text
                // goes 10 px in from the left and 6 px down from the panel top.
                if (hasMessage)
                {
                    Resources.fillRect(g, offsetX, offsetY + panelTop, 176, 208 - panelTop, 0xff000000);
                    spriteSheet.drawFrame(g, 23, offsetX, offsetY + panelTop);
                    spriteSheet.drawFrameTransformed(g, 23, offsetX + spriteSheet.imageWidth(23), offsetY + panelTop, 2);
                    messageBox.draw(g, offsetX + 10, offsetY + panelTop + 6);
                }
                // No label is drawn in phases 3 and 7, while the marker waits beside a message
                // instead of sitting on a point.
                if (marker.visible && phase != 3 && phase != 7)
                {
                    // The label is the node number, then "0", then the level within the node;
                    // cursor 7 gives "203".
                    int node = cursor / 5 + 1;
                    int level = cursor % 5 + 1;
                    // Two outlines and a black fill make a box 29 px wide whose height follows
                    // labelHeight.
                    Resources.drawOutline(g, offsetX + labelX, offsetY + labelY, 29, labelHeight + 4, 2, 0xffe4e4df);
                    Resources.drawOutline(g, offsetX + labelX + 1, offsetY + labelY + 1, 28, labelHeight + 3, 1, 0xff8e92a2);
                    Resources.fillRect(g, offsetX + labelX + 2, offsetY + labelY + 2, 25, labelHeight, 0xff000000);
                    // labelHeight is advanced here in paint. The box grows 2 px per frame from -1
                    // to 11, which takes six frames, and the label is drawn only once it is fully
                    // open. Moving the cursor resets labelHeight to -1, so the box opens again.
                    if (labelHeight != 11)
                    {
                        labelHeight += 2;
                    } else
                    {
                        Resources.drawText(g, font, '0', 1, (new StringBuffer()).append(node).append("0").append(level).toString(), offsetX + labelX + 3, offsetY + labelY + 3, 35, 9, 20);
                    }
                }
                // The marker is drawn after the points and the label, so it appears on top of
                // them.
                marker.draw(g);
                break;

            case 1:
                // Row i sits at y 80 + i * 30 with a separator from frame 19 one pixel above it.
                // When slot 4 is 0, row 0 is skipped and the other three keep their places at 110,
                // 140 and 170.
                for (int i = TransitionCanvas.getByteValue(4) != 0 ? 0 : 1; i < 4; i++)
                {
                    spriteSheet.drawFrameRegion(g, 19, offsetX, offsetY + 80 + i * 30 - 1, 176, 0, 0, 3);
                    spriteSheet.drawFrameRegion(g, 15 + i, offsetX, offsetY + 80 + i * 30, 176, 0, 0, 3);
                }

                menu.draw(g);
                break;

            case 2:
                // Three rows at y 110, 140 and 170 using frames 16 to 18, the same places that
                // rows 1 to 3 take in menu 1.
                for (int i = 0; i < 3; i++)
                {
                    spriteSheet.drawFrameRegion(g, 19, offsetX, offsetY + 80 + (i + 1) * 30 - 1, 176, 0, 0, 3);
                    spriteSheet.drawFrameRegion(g, 16 + i, offsetX, offsetY + 80 + (i + 1) * 30, 176, 0, 0, 3);
                }

                menu.draw(g);
                break;

            case 3:
                // Rows at 110, 140 and 170 use frames 15, 16 and 18. When slot 2 is 0, the first
                // row (frame 15) is left out.
                for (int i = TransitionCanvas.getByteValue(2) != 0 ? 0 : 1; i < 3; i++)
                {
                    spriteSheet.drawFrameRegion(g, 19, offsetX, offsetY + 80 + (i + 1) * 30 - 1, 176, 0, 0, 3);
                    if (i < 2)
                    {
                        spriteSheet.drawFrameRegion(g, 15 + i, offsetX, offsetY + 80 + (i + 1) * 30, 176, 0, 0, 3);
                    } else
                    {
                        // Frame 18 is also the last row of menus 1 and 2; in all three menus that
                        // row leads back to the tab row.
                        spriteSheet.drawFrameRegion(g, 18, offsetX, offsetY + 80 + 90, 176, 0, 0, 3);
                    }
                }

                menu.draw(g);
                break;
        }
        // Only the map changes phase, and leaving the map puts it back to 0, so the overlay
        // appears on the tab row, in the menus and on a settled map, but not while messages or the
        // unlock animation run.
        if (phase == 0 || phase > 512)
        {
            Resources.drawRegion(g, spriteSheet.getImage(21), offsetX + 3, offsetY, 170, 205, 0, 36);
            Resources.drawRegion(g, spriteSheet.getImage(22), offsetX + 3, offsetY, 170, 205, 0, 40);
        }
    }

    /**
     * Runs once per tick. It handles keys for the current mode and, on the map, moves phase
     * forward.
     */
    public final void update()
    {
        switch (mode)
        {
            case -1:
                if (TransitionCanvas.isPressed(0x40020) || TransitionCanvas.isPressed(0x10000))
                {
                    // Tab 0 opens mode 3, while tabs 1 and 2 open the mode with the same number.
                    mode = tab;
                    if (mode == 0)
                    {
                        mode = 3;
                    }
                    cursor = 0;
                    // Puts the menu cursor at -176, -208 in 8-bit fixed point, outside the 176 by
                    // 208 area, until the menu's first update moves it onto a row.
                    menu.setPosition(-45056, -53248);
                    return;
                }
                if (TransitionCanvas.isPressed(0x2100))
                {
                    // Wraps from 2 to 0; the key handled below wraps from 0 to 2.
                    if (tab == 2)
                    {
                        tab = 0;
                    } else
                    {
                        tab++;
                    }
                    return;
                }
                if (TransitionCanvas.isPressed(4100))
                {
                    if (tab == 0)
                    {
                        tab = 2;
                    } else
                    {
                        tab--;
                    }
                    return;
                }
                if (TransitionCanvas.isPressed(0x20000))
                {
                    // The back key on the tab row asks for screen 2.
                    TransitionCanvas.requestScreen(2);
                }
                break;

            case 0:
                if (phase == 0)
                {
                    int start = 0;
                    // Stages above 20 use the second layout straight away. Stage 20 starts from
                    // the first layout so that its unlock can slide the nodes across.
                    if (stage > 20)
                    {
                        start = 4;
                    }
                    // Copies four rows, starting at 0 or at 4, into nodePositions 0-3 and leaves
                    // node 4 as it was built.
                    for (int i = 0 + start; i < 4 + start; i++)
                    {
                        nodePositions[i - start][0] = basePositions[i][0];
                        nodePositions[i - start][1] = basePositions[i][1];
                    }

                    // A boundary stage shows the new node still locked, with litNodes and progress
                    // one node short, and its message first. Stage 10, for example, gives litNodes
                    // 2, progress 10 and messages[3], then phase 2.
                    if (stage == 0 || stage == 5 || stage == 10 || stage == 15 || stage == 20)
                    {
                        switch (stage)
                        {
                            case 0:
                                litNodes = 0;
                                progress = 0;
                                messageBox.setText(messages[0]);
                                hasMessage = true;
                                phase = 2;
                                break;

                            case 5:
                                litNodes = 1;
                                progress = 5;
                                messageBox.setText(messages[2]);
                                hasMessage = true;
                                phase = 2;
                                break;

                            case 10:
                                litNodes = 2;
                                progress = 10;
                                messageBox.setText(messages[3]);
                                hasMessage = true;
                                phase = 2;
                                break;

                            case 15:
                                litNodes = 3;
                                progress = 15;
                                messageBox.setText(messages[4]);
                                hasMessage = true;
                                phase = 2;
                                break;

                            case 20:
                                litNodes = 4;
                                progress = 20;
                                messageBox.setText(messages[5]);
                                hasMessage = true;
                                phase = 2;
                                break;

                            default:
                                break;
                        }
                        // The marker stays hidden until the message is waiting for a key.
                        marker.visible = false;
                    } else
                    {
                        // Any other stage shows the map already finished. Stage 7 gives litNodes 2
                        // and progress 10, i.e. all points of the first two nodes. Stages 21-24
                        // give litNodes 6 (node 4 in colour) and progress 25.
                        if (stage < 20)
                        {
                            litNodes = stage / 5 + 1;
                        } else
                        {
                            litNodes = 6;
                        }
                        progress = (stage / 5 + 1) * 5;
                        phase = 512;
                        marker.visible = true;
                    }
                    // When slots 2 and 3 both hold 25, the closing message replaces whichever
                    // setup ran above. Stage is 24 then, so the map behind it is already complete.
                    if (TransitionCanvas.getByteValue(3) == 25 && TransitionCanvas.getByteValue(2) == 25)
                    {
                        messageBox.setText(messages[6]);
                        hasMessage = true;
                        phase = 2;
                        marker.visible = false;
                    }
                } else
                if (phase < 512)
                {
                    // Panel steps: 2 or 6 slide up, 3 or 7 wait for a key, 4 or 8 slide down, then
                    // 5. Phases 6 to 8 are reached only for the second message of stage 0.
                    if (!TransitionCanvas.isTransitioning() && hasMessage)
                    {
                        if (phase == 2 || phase == 6)
                        {
                            // The panel rises 5 px per tick and snaps to its resting top once it
                            // is within 5 px, so it never goes past it.
                            if (panelTop > (208 - messageBox.height - 6) + 5)
                            {
                                panelTop -= 5;
                            } else
                            {
                                panelTop = 208 - messageBox.height - 6;
                                if (phase != 6)
                                {
                                    phase = 3;
                                } else
                                {
                                    phase = 7;
                                }
                            }
                        } else
                        if (phase == 3 || phase == 7)
                        {
                            marker.visible = true;
                            // A key press counts only after the text box reports that it has
                            // finished.
                            if (messageBox.isFinished() && TransitionCanvas.isPressed(0x40020))
                            {
                                if (phase != 7)
                                {
                                    phase = 4;
                                } else
                                {
                                    phase = 8;
                                }
                                marker.visible = false;
                            }
                        } else
                        if (phase == 4 || phase == 8)
                        {
                            // The panel drops 6 px per tick; the else branch clamps any overshoot
                            // to 208.
                            if (panelTop < 208)
                            {
                                panelTop += 6;
                            } else
                            {
                                panelTop = 208;
                                // Stage 0 shows messages[0] and then messages[1] before its
                                // animation; every other message goes straight to phase 5.
                                if (stage == 0 && phase != 8)
                                {
                                    messageBox.setText(messages[1]);
                                    phase = 6;
                                } else
                                {
                                    phase = 5;
                                }
                            }
                        } else
                        if (phase == 5)
                        {
                            // Clearing hasMessage lets the increment at the end run, so phase
                            // climbs 5, 6, 7 and so on into the animation below, which begins at
                            // 10. After the closing message there is no animation, and phase jumps
                            // to 512.
                            hasMessage = false;
                            if (TransitionCanvas.getByteValue(3) == 25 && TransitionCanvas.getByteValue(2) == 25)
                            {
                                phase = 512;
                            }
                        }
                    } else
                    if (!TransitionCanvas.isTransitioning())
                    {
                        // The unlock animation is timed by phase. Phases 10-30 blink the new node
                        // by toggling litNodes every 5 ticks, ending lit. After that, one point
                        // appears every 5 ticks. Each formula puts the node's first point at phase
                        // 35: stage 0 (0 + 7) * 5, stage 5 (5 + 2) * 5, stage 10 (10 - 3) * 5,
                        // stage 15 (15 - 8) * 5. When progress reaches the node's last point, phase
                        // jumps to 512.
                        switch (stage)
                        {
                            case 0:
                                if (phase == 10)
                                {
                                    litNodes = 1;
                                } else
                                if (phase == 15)
                                {
                                    litNodes = 0;
                                } else
                                if (phase == 20)
                                {
                                    litNodes = 1;
                                } else
                                if (phase == 25)
                                {
                                    litNodes = 0;
                                } else
                                if (phase == 30)
                                {
                                    litNodes = 1;
                                } else
                                if (progress < 5 && phase == (progress + 7) * 5)
                                {
                                    progress++;
                                } else
                                if (progress == 5)
                                {
                                    phase = 512;
                                }
                                break;

                            case 5:
                                if (phase == 10)
                                {
                                    litNodes = 2;
                                } else
                                if (phase == 15)
                                {
                                    litNodes = 1;
                                } else
                                if (phase == 20)
                                {
                                    litNodes = 2;
                                } else
                                if (phase == 25)
                                {
                                    litNodes = 1;
                                } else
                                if (phase == 30)
                                {
                                    litNodes = 2;
                                } else
                                if (progress < 10 && phase == (progress + 2) * 5)
                                {
                                    progress++;
                                } else
                                if (progress == 10)
                                {
                                    phase = 512;
                                }
                                break;

                            case 10:
                                if (phase == 10)
                                {
                                    litNodes = 3;
                                } else
                                if (phase == 15)
                                {
                                    litNodes = 2;
                                } else
                                if (phase == 20)
                                {
                                    litNodes = 3;
                                } else
                                if (phase == 25)
                                {
                                    litNodes = 2;
                                } else
                                if (phase == 30)
                                {
                                    litNodes = 3;
                                } else
                                if (progress < 15 && phase == (progress - 3) * 5)
                                {
                                    progress++;
                                } else
                                if (progress == 15)
                                {
                                    phase = 512;
                                }
                                break;

                            case 15:
                                if (phase == 10)
                                {
                                    litNodes = 4;
                                } else
                                if (phase == 15)
                                {
                                    litNodes = 3;
                                } else
                                if (phase == 20)
                                {
                                    litNodes = 4;
                                } else
                                if (phase == 25)
                                {
                                    litNodes = 3;
                                } else
                                if (phase == 30)
                                {
                                    litNodes = 4;
                                } else
                                if (progress < 20 && phase == (progress - 8) * 5)
                                {
                                    progress++;
                                } else
                                if (progress == 20)
                                {
                                    phase = 512;
                                }
                                break;

                            // Stage 20 runs in this order: it blinks all four nodes (litNodes 4 and
                            // 0), then slides them to the second layout, then blinks node 4
                            // (litNodes 6 and 5). Its points then appear from phase 110, which is
                            // (20 + 2) * 5, up to 130.
                            case 20:
                                if (phase == 10)
                                {
                                    litNodes = 4;
                                } else
                                if (phase == 15)
                                {
                                    litNodes = 0;
                                } else
                                if (phase == 20)
                                {
                                    litNodes = 4;
                                } else
                                if (phase == 25)
                                {
                                    litNodes = 0;
                                } else
                                if (phase == 30)
                                {
                                    litNodes = 4;
                                } else
                                if (phase == 35)
                                {
                                    litNodes = 0;
                                } else
                                if (phase == 40)
                                {
                                    litNodes = 4;
                                } else
                                if (phase > 42 && phase < 75)
                                {
                                    for (int i = 0; i < 4; i++)
                                    {
                                        // The != checks skip coordinates already at their target,
                                        // where Math.abs would be 0 and the division would fail.
                                        if (nodePositions[i][0] != basePositions[4 + i][0])
                                        {
                                            nodePositions[i][0] += (basePositions[4 + i][0] - nodePositions[i][0]) / Math.abs(basePositions[4 + i][0] - nodePositions[i][0]);
                                        }
                                        if (nodePositions[i][1] != basePositions[4 + i][1])
                                        {
                                            nodePositions[i][1] += (basePositions[4 + i][1] - nodePositions[i][1]) / Math.abs(basePositions[4 + i][1] - nodePositions[i][1]);
                                        }
                                    }

                                } else
                                if (phase == 75)
                                {
                                    litNodes = 6;
                                } else
                                if (phase == 80)
                                {
                                    litNodes = 5;
                                } else
                                if (phase == 85)
                                {
                                    litNodes = 6;
                                } else
                                if (phase == 90)
                                {
                                    litNodes = 5;
                                } else
                                if (phase == 95)
                                {
                                    litNodes = 6;
                                } else
                                if (phase == 100)
                                {
                                    litNodes = 5;
                                } else
                                if (phase == 105)
                                {
                                    litNodes = 6;
                                } else
                                if (progress < 25 && phase == (progress + 2) * 5)
                                {
                                    // Point 20 appears at phase 110 and point 24 at 130; at 131
                                    // progress equals 25 and phase jumps to 512.
                                    progress++;
                                } else
                                if (progress == 25)
                                {
                                    phase = 512;
                                }
                                break;

                            default:
                                break;
                        }
                    }
                } else
                if (phase > 512)
                {
                    // Starts the chosen level: the cursor goes to slots 5 and 3, int slot 2 gets 0
                    // where menus 1 and 2 store 1 and 2, and screen 6 is requested. Phase -1 turns
                    // into 0 at the end of this update.
                    if (TransitionCanvas.isPressed(0x40020) || TransitionCanvas.isPressed(0x10000))
                    {
                        TransitionCanvas.setByteValue(5, cursor);
                        TransitionCanvas.setByteValue(3, cursor);
                        TransitionCanvas.setIntValue(2, 0);
                        TransitionCanvas.requestScreen(6);
                        phase = -1;
                    } else
                    if (TransitionCanvas.isPressed(16400) || TransitionCanvas.isPressed(4100))
                    {
                        // Previous wraps from 0 to stage and next wraps from stage to 0, so the
                        // cursor stays on levels already reached. Each move resets labelHeight so
                        // the label opens again at the new point.
                        if (cursor == 0)
                        {
                            cursor = (byte) stage;
                        } else
                        {
                            cursor--;
                        }
                        labelHeight = -1;
                    } else
                    if (TransitionCanvas.isPressed(0x8040) || TransitionCanvas.isPressed(0x2100))
                    {
                        if (cursor == stage)
                        {
                            cursor = 0;
                        } else
                        {
                            cursor++;
                        }
                        labelHeight = -1;
                    } else
                    if (TransitionCanvas.isPressed(0x20000))
                    {
                        // On a boundary stage, the back key sets litNodes, progress and, for stage
                        // 20, the first layout back to their values from before the unlock, as
                        // phase 0 setup does, and hides the marker.
                        if (stage == 0 || stage == 5 || stage == 10 || stage == 15 || stage == 20)
                        {
                            switch (stage)
                            {
                                case 0:
                                    litNodes = 0;
                                    progress = 0;
                                    break;

                                case 5:
                                    litNodes = 1;
                                    progress = 5;
                                    break;

                                case 10:
                                    litNodes = 2;
                                    progress = 10;
                                    break;

                                case 15:
                                    litNodes = 3;
                                    progress = 15;
                                    break;

                                case 20:
                                    litNodes = 4;
                                    progress = 20;
                                    for (int i = 0; i < 4; i++)
                                    {
                                        nodePositions[i][0] = basePositions[i][0];
                                        nodePositions[i][1] = basePositions[i][1];
                                    }

                                    break;

                                default:
                                    break;
                            }
                            marker.visible = false;
                        }
                        phase = -1;
                        // Returns to the tab row. Phase -1 becomes 0 at the end of this update, so
                        // the map runs its setup again the next time it is entered.
                        TransitionCanvas.requestScreenAndParam(-1);
                        cursor = 0;
                        mode = -1;
                        labelHeight = -1;
                    }
                    // Phase is set to 512 and then incremented in the same update, so it reads 513
                    // on the next tick; the marker appears then, and phase keeps counting upward
                    // after that.
                    if (phase == 513)
                    {
                        marker.visible = true;
                    }
                }
                if (phase >= 512)
                {
                    // From 512 on, the marker follows the cursor's point in 8-bit fixed point; a
                    // point at (100, 60) is passed as 25600, 15360.
                    marker.setPosition((nodePositions[cursor / 5][0] + offsets[cursor][0]) << 8, (nodePositions[cursor / 5][1] + offsets[cursor][1]) << 8);
                    marker.nextFrame();
                    // The label goes 10 px to the right of a point in the left half (x up to 88)
                    // and 39 px to the left of one in the right half, which leaves room for its 29
                    // px width plus a 10 px gap. A point at x 120 gives labelX 81.
                    labelX = (nodePositions[cursor / 5][0] + offsets[cursor][0]) + (nodePositions[cursor / 5][0] + offsets[cursor][0] <= 88 ? 10 : -39);
                    labelY = (nodePositions[cursor / 5][1] + offsets[cursor][1]) - 15;
                } else
                if (phase == 3 || phase == 7)
                {
                    // While a message waits, the marker sits at x 88 (22528 is 88 << 8), 4 px
                    // below the top of the panel.
                    marker.setPosition(22528, (panelTop + 4) << 8);
                    marker.nextFrame();
                }
                // Past setup, phase stops counting while a screen transition runs or a message is
                // up; otherwise it goes up by one per update.
                if (phase >= 1 && (TransitionCanvas.isTransitioning() || hasMessage))
                {
                    break;
                }
                phase++;
                break;

            case 1:
                // Four rows when slot 4 is non-zero, adding a first row that resumes at the level
                // in slot 4 with the total score from int slot 1. The other three rows are counted
                // from the end, so they keep their meaning in both layouts.
                int numItems = TransitionCanvas.getByteValue(4) != 0 ? 4 : 3;
                if (TransitionCanvas.isPressed(0x40020) || TransitionCanvas.isPressed(0x10000))
                {
                    if (numItems == 4 && cursor == 0)
                    {
                        PuzzleCanvas.level = TransitionCanvas.getByteValue(4);
                        PuzzleCanvas.totalScore = TransitionCanvas.getIntValue(1);
                        TransitionCanvas.setIntValue(2, 1);
                        TransitionCanvas.requestScreen(6);
                    } else
                    if (cursor == numItems - 3)
                    {
                        // Starts from level 0 with int slot 2 set to 1.
                        PuzzleCanvas.level = 0;
                        TransitionCanvas.setIntValue(2, 1);
                        TransitionCanvas.requestScreen(6);
                    } else
                    if (cursor == numItems - 2)
                    {
                        HighScoreScreen.setup(false, 10, 5, 4, 0, 0xffffffff, false, false);
                        TransitionCanvas.requestScreen(4);
                    } else
                    if (cursor == numItems - 1)
                    {
                        cursor = 0;
                        // The last row returns to the tab row with the cursor reset; the back key
                        // below does the same.
                        mode = -1;
                    }
                } else
                if (TransitionCanvas.isPressed(4100))
                {
                    if (cursor == 0)
                    {
                        // Wraps from the first row to the last; the next key wraps from the last
                        // row back to 0.
                        cursor = (byte) (numItems - 1);
                    } else
                    {
                        cursor--;
                    }
                } else
                if (TransitionCanvas.isPressed(0x2100))
                {
                    if (cursor == numItems - 1)
                    {
                        cursor = 0;
                    } else
                    {
                        cursor++;
                    }
                } else
                if (TransitionCanvas.isPressed(0x20000))
                {
                    cursor = 0;
                    mode = -1;
                }
                // The row index 4 - numItems + cursor matches paint: with 3 items, cursor 0 lands
                // on row 1 at y 110. 9472 is x 37 in 8-bit fixed point.
                menu.setPosition(9472, (80 + (4 - numItems + cursor) * 30) << 8);
                menu.nextFrame();
                break;

            case 2:
                if (TransitionCanvas.isPressed(0x40020) || TransitionCanvas.isPressed(0x10000))
                {
                    // Three fixed rows: start at level 0 with int slot 2 set to 2, open the score
                    // screen, or go back to the tabs.
                    if (cursor == 0)
                    {
                        PuzzleCanvas.level = 0;
                        TransitionCanvas.setIntValue(2, 2);
                        TransitionCanvas.requestScreen(6);
                    } else
                    if (cursor == 1)
                    {
                        HighScoreScreen.setup(false, 10, 5, 9, 5, 0xffffffff, false, false);
                        TransitionCanvas.requestScreen(4);
                    } else
                    if (cursor == 2)
                    {
                        cursor = 0;
                        mode = -1;
                    }
                } else
                if (TransitionCanvas.isPressed(4100))
                {
                    if (cursor == 0)
                    {
                        cursor = 2;
                    } else
                    {
                        cursor--;
                    }
                } else
                if (TransitionCanvas.isPressed(0x2100))
                {
                    if (cursor == 2)
                    {
                        cursor = 0;
                    } else
                    {
                        cursor++;
                    }
                } else
                if (TransitionCanvas.isPressed(0x20000))
                {
                    cursor = 0;
                    mode = -1;
                }
                // Cursor 0 lands on row 1 at y 110, where paint draws frame 16.
                menu.setPosition(9472, (80 + (cursor + 1) * 30) << 8);
                menu.nextFrame();
                break;

            case 3:
                // Three rows when slot 2 is non-zero, adding a continue row that stays hidden for
                // a fresh save.
                int stageItemCount = TransitionCanvas.getByteValue(2) != 0 ? 3 : 2;
                if (TransitionCanvas.isPressed(0x40020) || TransitionCanvas.isPressed(0x10000))
                {
                    if (stageItemCount == 3 && cursor == 0)
                    {
                        // Continue reopens the map at the last chosen level from slot 3, capped at
                        // 24 as in the constructor.
                        if (TransitionCanvas.getByteValue(3) < 25)
                        {
                            cursor = TransitionCanvas.getByteValue(3);
                        } else
                        {
                            cursor = 24;
                        }
                        TransitionCanvas.requestScreenAndParam(0);
                        mode = 0;
                    } else
                    if (cursor == stageItemCount - 2)
                    {
                        // New game clears slots 2 and 3 and stage, then saveState stores the
                        // cleared values, so the map opens at stage 0 and plays the first messages
                        // and unlock.
                        TransitionCanvas.setByteValue(2, 0);
                        TransitionCanvas.setByteValue(3, 0);
                        cursor = 0;
                        TransitionCanvas.requestScreenAndParam(0);
                        mode = 0;
                        stage = 0;
                        TransitionCanvas.saveState();
                    } else
                    if (cursor == stageItemCount - 1)
                    {
                        cursor = 0;
                        mode = -1;
                    }
                } else
                if (TransitionCanvas.isPressed(4100))
                {
                    if (cursor == 0)
                    {
                        cursor = (byte) (stageItemCount - 1);
                    } else
                    {
                        cursor--;
                    }
                } else
                if (TransitionCanvas.isPressed(0x2100))
                {
                    if (cursor == stageItemCount - 1)
                    {
                        cursor = 0;
                    } else
                    {
                        cursor++;
                    }
                } else
                if (TransitionCanvas.isPressed(0x20000))
                {
                    cursor = 0;
                    mode = -1;
                }
                // Same row mapping as menu 1: with 2 items, cursor 0 lands on row 2 at y 140,
                // where paint draws frame 16.
                menu.setPosition(9472, (80 + (4 - stageItemCount + cursor) * 30) << 8);
                menu.nextFrame();
                break;

            default:
                break;
        }
    }

    /**
     * Ignores its argument; this screen changes mode only through slot 6 and key input.
     */
    public final void setParam(int param)
    {
    }

    /**
     * Runs once when the class loads. It sets tab to 0, fills offsets with the 25 point positions,
     * and sets initialized to false.
     */
    static
    {
        tab = 0;
        // Indices 0-4 belong to node 0, 5-9 to node 1, and so on up to 20-24 for node 4. Point 7,
        // for example, is drawn at node 1's position plus (0, 50).
        offsets = (new int[][]
                {
                    {
                        -1, 40
                    }, {
                        -9, 14
                    }, {
                        6, -5
                    }, {
                        34, -7
                    }, {
                        59, 13
                    }, {
                        -4, 7
                    }, {
                        -13, 30
                    }, {
                        0, 50
                    }, {
                        27, 56
                    }, {
                        50, 40
                    }, {
                        55, 0
                    }, {
                        69, 27
                    }, {
                        63, 53
                    }, {
                        25, 56
                    }, {
                        -6, 39
                    }, {
                        40, 56
                    }, {
                        10, 51
                    }, {
                        -3, 26
                    }, {
                        11, 2
                    }, {
                        39, -3
                    }, {
                        36, 50
                    }, {
                        80, 46
                    }, {
                        92, 16
                    }, {
                        58, -2
                    }, {
                        17, 1
                    }
                });
        initialized = false;
    }
}
