/*
 * Lists what TransitionCanvas calls on a screen: setParam, then enter on a request, then update
 * and paint each frame, plus showNotify and hideNotify.
 */
import javax.microedition.lcdui.Graphics;

/** A screen driven by TransitionCanvas: one update and one paint per frame.
 */
public interface Callback {
    /** Advances the screen by one frame. */
    void update();

    void paint(Graphics graphics);

    void showNotify();

    void hideNotify();

    /** Receives the parameter of TransitionCanvas.requestScreenAndParam before enter. */
    void setParam(int param);

    /** Enters the state set through setParam. */
    void enter();
}
