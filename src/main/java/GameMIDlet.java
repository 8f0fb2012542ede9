import javax.microedition.midlet.MIDlet;

/** Top-level MIDlet: creates the canvas and runs its loop on a separate thread.
 */
public class GameMIDlet extends MIDlet implements Runnable {
    /** The main game canvas. */
    public TransitionCanvas game = new TransitionCanvas();

    /** Registers the MIDlet and starts the game thread. */
    public GameMIDlet() {
        // Set before the thread starts so the game loop can already reach the MIDlet through
        // Resources.
        Resources.midlet = this;
        // The loop runs off the lifecycle thread, so the constructor returns at once.
        new Thread(this).start();
    }

    public final void startApp() {}

    public final void pauseApp() {
        // Only raises the flag; the game loop decides what pausing does.
        Resources.paused = true;
    }

    /** Terminates the MIDlet. */
    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public final void run() {
        game.update();
        // Runs only after update returns.
        destroyApp(true);
    }
}
