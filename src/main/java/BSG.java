import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class BSG extends MIDlet implements Runnable {
    public static BSG s_midlet;
    private static boolean started = false;
    public static GameScreen s_device;
    private Thread thread;

    public BSG() {
        s_midlet = this;
    }

    /**
     * The first call builds the screen and starts the game thread. Later calls come back after a
     * pause and only show the existing screen again, so no second loop is started.
     */
    public final void startApp() {
        if (!started) {
            s_device = new GameScreen(this);
            started = true;
            this.thread = new Thread(this);
            this.thread.start();
        } else {
            // Setting the canvas that is already current hides it again from a queued event.
            if (Display.getDisplay(this).getCurrent() != s_device) {
                Display.getDisplay(this).setCurrent(s_device);
            }
            GameScreen.visible = true;
        }
    }

    public final void quit() {
        this.notifyDestroyed();
    }

    public final void pauseApp() {
        s_device.hideNotify();
    }

    public final void destroyApp(boolean unconditional) {
    }

    /**
     * When the main loop returns, the screen is hidden and released before the MIDlet reports
     * itself destroyed.
     */
    public final void run() {
        Game.runGame();
        s_device.suspend();
        s_device = null;
        this.quit();
    }
}
