import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as the phone does (MicroEmulator, headless, records in memory) and drives it
 * through the display: key codes in, screens, fields and pixels out. The game's classes come
 * from the emulator's MIDlet loader, so they are read by reflection.
 */
final class Phone {

    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22, ZERO = 48;

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts Kiel and waits for its canvas. */
    static void start() throws Exception {
        Thread thread = new Thread(() -> Headless.main(new String[]{"--rms", "memory", "Kiel"}));
        thread.setDaemon(true);
        thread.start();
        waitFor(() -> MIDletBridge.getMIDletAccess() != null && MIDletBridge.getMIDletAccess().getDisplayAccess() != null
                && display().getCurrent() != null && display().getCurrent().getClass().getName().equals("GameCanvas"), 30000);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Object canvas() {
        return display().getCurrent();
    }

    static Object campaign() throws Exception {
        return get(canvas(), "campaignMenu");
    }

    static int screen() throws Exception {
        return num(canvas(), "screen");
    }

    /**
     * A tap: press and release, then time for the game's 50 ms ticks to take it, and for a new
     * screen to run a few ticks.
     */
    static void key(int code) throws Exception {
        display().keyPressed(code);
        display().keyReleased(code);
        Thread.sleep(300);
        waitFor(() -> !canvas().getClass().getName().equals("GameCanvas") || num(canvas(), "frameCounter") >= 3, 5000);
    }

    static void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; ++i) {
            key(code);
        }
    }

    static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on " + canvas().getClass().getName() + " screen " + get(canvas(), "screen"));
            }
            Thread.sleep(50);
        }
    }

    /** Waits for the screen and for the tick that set it to end. */
    static void awaitScreen(int screen, long millis) throws Exception {
        waitFor(() -> screen() == screen && num(canvas(), "frameCounter") >= 1, millis);
    }

    static Field field(Object target, String name) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target);
    }

    static int num(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target, value);
    }

    /** The current screen's 128x150 view as RGB values, row by row. */
    static int[] view() {
        Image image = Image.createImage(176, 220);
        display().paint(image.getGraphics());
        int[] rgb = new int[128 * 150];
        image.getRGB(rgb, 0, 128, 0, 0, 128, 150);
        for (int i = 0; i < rgb.length; ++i) {
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    /** From the start or the title: New Game, the story skipped, into campaign 0. */
    static void newGame() throws Exception {
        waitFor(() -> screen() == 1 || screen() == 2, 10000);
        if (screen() == 1) {
            key(SOFT_RIGHT);
        }
        while (num(canvas(), "cursor") != 5) {
            key(LEFT);
        }
        key(SELECT);
        awaitScreen(9, 10000);
        key(SOFT_RIGHT);
        awaitScreen(5, 5000);
    }

    /** unit i's fields, CampaignMenu.units[i]: 0 officer, 1 class, 2 x, 3 y, 4 force, ... */
    static int[] unit(int i) throws Exception {
        return ((int[][]) get(campaign(), "units"))[i];
    }

    /** Moves the cursor to (x, y) with the arrow keys. */
    static void cursorTo(int x, int y) throws Exception {
        Object menu = campaign();
        while (num(menu, "cursorX") != x) {
            key(num(menu, "cursorX") < x ? RIGHT : LEFT);
        }
        while (num(menu, "cursorY") != y) {
            key(num(menu, "cursorY") < y ? DOWN : UP);
        }
    }
}
