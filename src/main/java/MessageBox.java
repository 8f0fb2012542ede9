/*
 * Lays out and shows a scrollable text panel. setText wraps the text into lines once, update moves
 * the first shown line by key presses and clamps it, and draw paints the visible lines inside the
 * box's clip. top is shared by all three and reset by setText, so callers set the text before
 * scrolling. isFinished lets a caller wait until the reader has scrolled to the end.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Word-wrapped text in the system font inside a box of fixed size. Up and down scroll a longer
 *  text a line at a time; the text has been shown once its last line is in view.
 */
public final class MessageBox {
    /** Line drawn highlighted (inverted), or -1 for none. */
    public int selection = -1;
    /** Height of the box in pixels. */
    public int height;
    /** 0 left-aligned lines, 2 centred lines. */
    private int align;
    private int width;
    private int textColor;
    private int selectedColor;
    /** Box fill, 0xAARRGGBB; 0 leaves the box clear. */
    private int background;
    private int lineHeight;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private String[] lines = new String[0];
    /** First line in view. */
    private int top;

    public MessageBox(int align, int width, int height, int textColor, int selectedColor, int background, int lineGap) {
        this.align = align;
        this.width = width;
        this.height = height;
        this.textColor = textColor;
        this.selectedColor = selectedColor;
        this.background = background;
        // Line pitch is the font height plus the extra gap; it sets both the line spacing and how
        // many lines fit.
        this.lineHeight = font.getHeight() + lineGap;
    }

    /** Breaks the text into lines that fit the width, at spaces and at '\n'. */
    public void setText(String text) {
        Vector out = new Vector();
        StringBuffer line = new StringBuffer();
        int start = 0;
        // Treating the end of the text as '\n' flushes the last word and line without a separate
        // tail case.
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '\n';
            if (c != ' ' && c != '\n') {
                continue;
            }
            String word = text.substring(start, i);
            start = i + 1;
            // A word that alone is wider than the box is not broken: it goes onto its own line and
            // runs past the right edge, cut by draw's clip.
            if (line.length() > 0 && font.stringWidth(line.toString() + ' ' + word) > width) {
                out.addElement(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
            // A '\n' ends the line even when it is empty, so "a\n\nb" gives three lines with an
            // empty middle one, and empty text gives one empty line.
            if (c == '\n') {
                out.addElement(line.toString());
                line.setLength(0);
            }
        }
        lines = new String[out.size()];
        out.copyInto(lines);
        top = 0;
    }

    private int visibleLines() {
        // At least one line is always counted, so a box lower than a line still shows and scrolls;
        // height 40 with pitch 14 gives 2.
        return Math.max(1, height / lineHeight);
    }

    /** Scrolls with the up (-1, 2) and down (-2, 8) keys. */
    public void update() {
        if (TransitionCanvas.isPressed(4100)) {
            top--;
        } else if (TransitionCanvas.isPressed(8448)) {
            top++;
        }
        // min comes before max: when the text fits, lines.length - visibleLines is negative and
        // top ends at 0.
        top = Math.max(0, Math.min(top, lines.length - visibleLines()));
    }

    public boolean isFinished() {
        return top + visibleLines() >= lines.length;
    }

    public void draw(Graphics g, int x, int y) {
        Resources.fillRect(g, x, y, width, height, background);
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        // Saves the caller's clip, narrows it to the box and restores it afterwards, so text never
        // spills out and later drawing is not cut.
        g.clipRect(x, y, width, height);
        g.setFont(font);
        for (int i = top; i < lines.length && i < top + visibleLines(); i++) {
            int lineY = y + (i - top) * lineHeight;
            g.setColor(textColor);
            if (i == selection) {
                // The selected row is filled in the text colour and its text drawn in
                // selectedColor, which gives the inverted look.
                g.fillRect(x, lineY, width, lineHeight);
                g.setColor(selectedColor);
            }
            // Any align other than 2 draws left-aligned.
            if (align == 2) {
                g.drawString(lines[i], x + width / 2, lineY, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString(lines[i], x, lineY, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
