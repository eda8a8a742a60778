package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: shows the GameCanvas and runs its frame loop while the MIDlet is active.
 */
public final class GameMidlet extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
        } else {
            // back from a pause: the canvas is still shown, and the game waits for a key
            canvas.showNotify();
        }
        canvas.start();
    }

    /**
     * The phone took the screen: the loop stops and the game shows that it is paused.
     */
    protected void pauseApp() {
        canvas.stop();
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stop();
        }
    }

    /**
     * Called by the game when the player leaves it.
     */
    void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
