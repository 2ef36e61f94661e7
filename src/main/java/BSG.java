/*
 * Runs the game as a MIDlet. The first startApp builds the GameScreen and starts a thread that
 * calls Game.runGame; when that call returns, the screen is suspended and the MIDlet destroys
 * itself. Later startApp calls only bring the existing screen back and mark it visible, and
 * pauseApp hides it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class BSG extends MIDlet implements Runnable {
    public static BSG s_midlet;
    /**
     * Static, so the screen and game thread are created once even if startApp is called again.
     */
    private static boolean started = false;
    public static GameScreen screen;
    private Thread thread;

    public BSG() {
        s_midlet = this;
    }

    public final void startApp() {
        if (!started) {
            screen = new GameScreen(this);
            started = true;
            this.thread = new Thread(this);
            this.thread.start();
        } else {
            // Setting the canvas that is already current hides it again from a queued event.
            if (Display.getDisplay(this).getCurrent() != screen) {
                Display.getDisplay(this).setCurrent(screen);
            }
            GameScreen.visible = true;
        }
    }

    public final void quit() {
        this.notifyDestroyed();
    }

    public final void pauseApp() {
        screen.hideNotify();
    }

    public final void destroyApp(boolean unconditional) {
    }

    public final void run() {
        Game.runGame();
        // suspend goes through hideNotify, which stops all sounds before the MIDlet ends.
        screen.suspend();
        screen = null;
        this.quit();
    }
}
