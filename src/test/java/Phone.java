/*
 * Starts MicroEmulator's Headless runner on the JAD and waits for the game's canvas. It then sets
 * the game's paused flag so that tests run every frame themselves. Helpers reach statics of game
 * classes through the MIDlet's class loader, and fields and methods of game objects by name, with
 * access checks turned off. Key helpers call keyPressed and keyReleased directly, and frame calls
 * paint on an off-screen 176 by 220 image, so key changes always fall between frames.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as MicroEmulator's Headless phone runs it, played frame by frame: the game thread is
 * paused and each frame is one call of the canvas's paint. The game's classes live in the
 * emulator's MIDlet class loader, so they are reached by reflection.
 */
final class Phone {
    /** Where the feet stand on the missions' floor. */
    static final int FLOOR = 191;
    /**
     * Codes passed to keyPressed and keyReleased as they are; digit keys are given as chars such
     * as '5', which widen to their int values in press and hold.
     */
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    /**
     * All are set once by the constructor: the game's MIDlet, its class loader for type(), the
     * shown canvas, and the image with the Graphics that paint draws into.
     */
    final MIDlet midlet;
    final ClassLoader loader;
    final Object canvas;
    final Image screen;
    final Graphics g;

    Phone() throws Exception {
        // Headless.main gets the JAD's properties and the MIDlet class name; the loop then polls
        // every 50 ms, at most 200 times, until the MIDlet's static gameCanvas is shown.
        Headless.main(new String[] { "--propertiesjad", "target/gloftscda.jad", "GloftSCDA" });
        MIDlet current = null;
        Object shown = null;
        for (int i = 0; i < 200 && shown == null; i++) {
            Thread.sleep(50);
            current = MIDletBridge.getCurrentMIDlet();
            if (current != null && current.getClass().getName().equals("GloftSCDA")) {
                Object c = current.getClass().getField("gameCanvas").get(null);
                if (c != null && ((javax.microedition.lcdui.Canvas) c).isShown()) {
                    shown = c;
                }
            }
        }
        // If no such MIDlet was found in time, current is null and the next line throws.
        midlet = current;
        loader = midlet.getClass().getClassLoader();
        canvas = shown;
        set("GameCanvas", "paused", Boolean.TRUE);
        Thread.sleep(300);
        // paint draws here, not on the emulator's display, and pixel() reads from this image.
        screen = Image.createImage(176, 220);
        g = screen.getGraphics();
    }

    Class<?> type(String name) throws Exception {
        // The true argument initialises the class if needed, so its statics hold the game's values
        // when read.
        return Class.forName(name, true, loader);
    }

    Object get(String cls, String field) throws Exception {
        return field(type(cls), field).get(null);
    }

    int i(String cls, String field) throws Exception {
        return ((Number) get(cls, field)).intValue();
    }

    void set(String cls, String field, Object value) throws Exception {
        field(type(cls), field).set(null, value);
    }

    /**
     * getDeclaredField finds only fields declared by c itself, not inherited ones; setAccessible
     * lets private fields be read and written.
     */
    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A member of an object of the game's. */
    static Object of(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    static void put(Object o, String name, Object value) throws Exception {
        field(o.getClass(), name).set(o, value);
    }

    static void place(Object actor, int x, int y, boolean left) throws Exception {
        put(actor, "posX", x);
        put(actor, "posY", y);
        put(actor, "facingLeft", left);
    }

    /**
     * Works for any numeric field, byte, int or long, through the boxed value's intValue.
     */
    static int num(Object o, String name) throws Exception {
        return ((Number) of(o, name)).intValue();
    }

    Object call(String cls, String name, Object... args) throws Exception {
        return invoke(type(cls), null, name, args);
    }

    /**
     * Takes the first declared method with that name and argument count without comparing
     * parameter types; Method.invoke unboxes the arguments, takes null as the target of a static
     * method, and wraps anything the method throws in InvocationTargetException.
     */
    static Object invoke(Class<?> c, Object target, String name, Object... args) throws Exception {
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    void frame() throws Exception {
        // paint does a whole frame's work into screen, then the static Long frameCount goes up by
        // one.
        invoke(canvas.getClass(), canvas, "paint", g);
        set("GameCanvas", "frameCount", Long.valueOf(((Long) get("GameCanvas", "frameCount")).longValue() + 1));
    }

    void frames(int count) throws Exception {
        for (int n = 0; n < count; n++) {
            frame();
        }
    }

    void down(int key) throws Exception {
        invoke(canvas.getClass(), canvas, "keyPressed", Integer.valueOf(key));
    }

    void up(int key) throws Exception {
        invoke(canvas.getClass(), canvas, "keyReleased", Integer.valueOf(key));
    }

    /** A press seen for one frame, then the release. */
    void press(int... keys) throws Exception {
        // Keys are handled one after another, two frames each, so a six-digit code takes 12
        // frames.
        for (int key : keys) {
            down(key);
            frame();
            up(key);
            frame();
        }
    }

    /**
     * The key is down for count frames, then released with one more frame, so hold(RIGHT, 10)
     * gives 10 frames of input.
     */
    void hold(int key, int count) throws Exception {
        down(key);
        frames(count);
        up(key);
        frame();
    }

    /** From the start to the main menu, music off. */
    Phone toMenu() throws Exception {
        frames(21);
        press(SOFT_RIGHT);
        frames(50);
        return this;
    }

    int screenId() throws Exception {
        return i("GameCanvas", "screenId");
    }

    int item() throws Exception {
        // currentItems is indexed by selectedIndex, both GameCanvas statics, to give the selected
        // entry's id.
        return ((int[]) get("GameCanvas", "currentItems"))[i("GameCanvas", "selectedIndex")];
    }

    /**
     * From the main menu, the mission of the given row of the list, loaded and played in, with the
     * progress a new game records.
     */
    Phone toMission(int row) throws Exception {
        byte[] save = (byte[]) get("GameCanvas", "saveData");
        // Raised to at least 1, the progress a new game records (NewGameTest sees 1), and never
        // lowered.
        save[1] = (byte) Math.max(save[1], 1);
        set("GameCanvas", "cheatMode", Integer.valueOf(1));
        set("GameCanvas", "selectedIndex", Integer.valueOf(1));
        press(SELECT);
        for (int n = 0; n < row; n++) {
            press(RIGHT);
        }
        press(SELECT);
        // Frames run until play screen 4 appears, at most 400. cheatMode is 1 only for this
        // stretch, and 15 more frames follow with it back at 0.
        for (int n = 0; n < 400 && screenId() != 4; n++) {
            frame();
        }
        set("GameCanvas", "cheatMode", Integer.valueOf(0));
        frames(15);
        return this;
    }

    Object player() throws Exception {
        return get("Actor", "player");
    }

    Object actor(int index) throws Exception {
        return ((Object[]) get("Actor", "actors"))[index];
    }

    @SuppressWarnings("rawtypes")
    Vector list() throws Exception {
        return (Vector) get("Actor", "actorList");
    }

    int[] hud() throws Exception {
        return (int[]) get("GameCanvas", "hudTimers");
    }

    int[] stats() throws Exception {
        return (int[]) get("GameCanvas", "statValues");
    }

    int pixel(int x, int y) {
        // getRGB copies the one pixel at (x, y) of the last frame drawn, and the mask drops alpha
        // so that results compare with 0xRRGGBB values.
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
