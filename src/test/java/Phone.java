import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game started as MicroEmulator starts it, driven frame by frame. The game's classes come from
 * MicroEmulator's MIDlet class loader, so they are reached by name and reflection. Its own thread
 * is stopped once the canvas stands, and step() runs the same update and paint that the thread
 * runs, so every frame is the test's.
 */
public class Phone {

    public final Object midlet;
    public final Object screen;
    /** What the last step painted. */
    public final Image frame = Image.createImage(176, 208);
    private final Graphics graphics = frame.getGraphics();

    private Phone(Object midlet, Object screen) {
        this.midlet = midlet;
        this.screen = screen;
    }

    public static Phone start(String... arguments) throws Exception {
        Object previous = MIDletBridge.getCurrentMIDlet();
        String[] args = new String[arguments.length + 1];
        System.arraycopy(arguments, 0, args, 0, arguments.length);
        args[arguments.length] = "Midlet";
        Headless.main(args);
        for (int i = 0; i < 400; i++) {
            Object midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet != previous) {
                Object screen = read(midlet, "gameView");
                if (screen != null) {
                    Phone phone = new Phone(midlet, screen);
                    phone.set(screen, "running", false);
                    ((Thread) read(screen, "gameThread")).join(5000);
                    return phone;
                }
            }
            Thread.sleep(25);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    /** Starts the game and skips the title with the left soft key, as a player does. */
    public static Phone menu(String... arguments) throws Exception {
        Phone phone = start(arguments);
        phone.stepTo("state", 1, 40);
        phone.press(-6);
        return phone;
    }

    /** Starts a new game from the menu; it stops on stage 0's first dialogue. */
    public static Phone newGame(String... arguments) throws Exception {
        Phone phone = menu(arguments);
        phone.press(53);
        phone.stepTo("state", 4, 10);
        phone.stepTo("screenId", 7, 20);
        return phone;
    }

    public Object hero() throws Exception {
        return get("GameScreen", "player");
    }

    public int[] heroState() throws Exception {
        return ints(hero(), "state");
    }

    public int[] heroStats() throws Exception {
        return ints(hero(), "stats");
    }

    /** Runs script commands through the game's own script engine, as the world map does. */
    public void script(String commands) throws Exception {
        set(screen, "scriptBuf", commands);
        set(screen, "screenId", 6);
        step(1);
    }

    /** The colour the last step painted at a point. */
    public int pixel(int x, int y) {
        int[] rgb = new int[1];
        frame.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    public Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    /** A field of an object, or a static field when target is a class name. */
    public Object get(Object target, String name) throws Exception {
        return read(target instanceof String ? type((String) target) : target, name);
    }

    public int num(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    public int[] ints(Object target, String name) throws Exception {
        return (int[]) get(target, name);
    }

    public void set(Object target, String name, Object value) throws Exception {
        Object owner = target instanceof String ? type((String) target) : target;
        Field field = field(owner, name);
        Class<?> kind = field.getType();
        if (value instanceof Integer && kind == byte.class) {
            value = Byte.valueOf(((Integer) value).byteValue());
        } else if (value instanceof Integer && kind == short.class) {
            value = Short.valueOf(((Integer) value).shortValue());
        }
        field.set(owner instanceof Class ? null : owner, value);
    }

    public Object call(Object target, String name, Object... args) throws Exception {
        Object owner = target instanceof String ? type((String) target) : target;
        for (Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    method.setAccessible(true);
                    return method.invoke(owner instanceof Class ? null : owner, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** One frame: the update and the paint that GameScreen.run does. */
    public void step(int frames) throws Exception {
        for (int i = 0; i < frames; i++) {
            call(screen, "updateState");
            call(screen, "paint", graphics);
        }
    }

    /** A key pressed for one frame. */
    public void press(int key) throws Exception {
        hold(key, 1);
    }

    /** Holds a key down for some frames, as the game reads a held key. */
    public void hold(int key, int frames) throws Exception {
        call(screen, "keyPressed", key);
        step(frames);
        call(screen, "keyReleased", key);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public void stepUntil(Condition condition, int frames) throws Exception {
        for (int i = 0; i < frames; i++) {
            if (condition.holds()) {
                return;
            }
            step(1);
        }
        if (!condition.holds()) {
            throw new AssertionError("not reached in " + frames + " frames");
        }
    }

    /** Steps until an int field of the canvas holds a value. */
    public void stepTo(final String field, final int value, int frames) throws Exception {
        stepUntil(() -> num(screen, field) == value, frames);
    }

    private static Object read(Object owner, String name) throws Exception {
        return field(owner, name).get(owner instanceof Class ? null : owner);
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        for (Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
