import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Starts BSG in MicroEmulator's headless host, in this JVM, and drives GameScreen with key codes. */
public final class MidletRunner {
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;

    private MidletRunner() {
    }

    public static void start() {
        Thread host = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--propertiesjad", "BSG.jad", "--appclassloader", "system", "BSG"}));
        host.setDaemon(true);
        host.start();
        waitFor(() -> BSG.screen != null, 20000);
    }

    /** Starts the MIDlet, waits through the boot load and the logos, and answers the sound prompt. */
    public static void startToTitleMenu(int soundKey) {
        start();
        waitFor(() -> Game.currentScreen == 4, 30000);
        press(soundKey);
        waitFor(() -> Game.currentScreen == 5, 5000);
    }

    /** Polls the condition until it holds or the time runs out; returns whether it held. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(10);
        }
        return condition.getAsBoolean();
    }

    /** Holds the key for a few frames, then lets it go and waits a few more. */
    public static void press(int keyCode) {
        BSG.screen.keyPressed(keyCode);
        sleep(150);
        BSG.screen.keyReleased(keyCode);
        sleep(150);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** From the title menu's first page: a saved pilot with missions 0..n unlocked picks mission n and starts it. */
    public static void playMission(int n) {
        GameCore.introSeen = true;
        GameCore.playerName = "ACE";
        GameCore.progress = (byte) n;
        GameCore.saveSettings();
        press(FIRE);
        press(FIRE);
        waitFor(() -> Game.currentScreen == 7 && Game.subState == 2, 5000);
        press(FIRE);
        waitFor(() -> Game.currentScreen == 8 && Game.subState == 2, 5000);
        press(FIRE);
        waitFor(() -> Game.currentScreen == 10 && Game.player != null, 10000);
    }

    /** Sets a stateFlags bit as a mission rule does, until play hands on to another screen. */
    public static boolean endMission(int bit) {
        return waitFor(() -> {
            if (Game.currentScreen == 10) {
                Game.stateFlags |= bit;
            }
            return Game.currentScreen != 10;
        }, 10000);
    }

    /** The active sprites of a type, read from Sprite's pool. */
    public static java.util.List<Sprite> sprites(int type) {
        java.util.List<Sprite> found = new java.util.ArrayList<>();
        try {
            java.lang.reflect.Field pool = Sprite.class.getDeclaredField("pool");
            java.lang.reflect.Field active = Sprite.class.getDeclaredField("active");
            pool.setAccessible(true);
            active.setAccessible(true);
            Sprite[] all = (Sprite[]) pool.get(null);
            boolean[] used = (boolean[]) active.get(null);
            for (int i = 0; all != null && i < all.length; i++) {
                if (used[i] && all[i].type == type) {
                    found.add(all[i]);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    /** Starts BSG from the classes of the given loader, with the record store kept in files under user.home. */
    public static void startWithFileStore(ClassLoader loader) throws ReflectiveOperationException {
        java.lang.reflect.Method main = loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class);
        Thread host = new Thread(() -> {
            try {
                main.invoke(null, (Object) new String[] {"--rms", "file", "--propertiesjad", "BSG.jad", "--appclassloader", "system", "BSG"});
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        host.setDaemon(true);
        host.start();
    }
}
