import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator without a window, as the host does, and reaches its objects by
 * reflection: the emulator loads the game's classes through its own class loader.
 */
final class Host {
    /**
     * This directory is on the game's class path, so files written here are found as resources.
     */
    static final String INPUT = "target/test-input";
    static Object midlet;

    private Host() {
    }

    // Starts the MIDlet once per test JVM, with record stores in memory.
    static synchronized Object start() {
        // Later calls return the same MIDlet; only launch replaces it.
        if (midlet == null) {
            launch("memory");
        }
        return midlet;
    }

    // Starts the MIDlet anew; target/test-input holds files that tests write for the game to read.
    static Object launch(final String rms) {
        new File(INPUT).mkdirs();
        // The rms argument selects record stores kept in memory or written to files.
        Headless.main(new String[] {"--quiet", "--rms", rms, "--appclasspath", "target/classes" + File.pathSeparator + INPUT, "GameMidlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    // Writes a file where the game's resources are looked up.
    static void write(final String name, final byte[] data) throws IOException {
        final FileOutputStream out = new FileOutputStream(new File(INPUT, name));
        out.write(data);
        out.close();
    }

    static Object screen() {
        return get(start(), "game");
    }

    static Class<?> type(final String name) throws ClassNotFoundException {
        // Classes must come from the game's own loader; a class loaded elsewhere would be a
        // different type and could not reach its fields.
        return Class.forName(name, true, start().getClass().getClassLoader());
    }

    static Object get(final Object target, final String name) {
        try {
            // A Class target reads a static field; any other target reads its instance field.
            final Field field = field(target instanceof Class ? (Class<?>) target : target.getClass(), name);
            return field.get(target instanceof Class ? null : target);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    static void set(final Object target, final String name, final Object value) {
        try {
            field(target instanceof Class ? (Class<?>) target : target.getClass(), name).set(target instanceof Class ? null : target, value);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    // Calls the one method of that name; static when target is a Class.
    static Object call(final Object target, final String name, final Object... args) {
        final Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        // Superclasses are searched too, so inherited methods can be called.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (final Method method : c.getDeclaredMethods()) {
                // Methods are matched by name and argument count only, and the first match wins.
                // Arguments are boxed, and invoke unboxes them.
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    try {
                        return method.invoke(target instanceof Class ? null : target, args);
                    } catch (java.lang.reflect.InvocationTargetException ex) {
                        // The cause is kept, so tests can check the exception the game itself
                        // threw.
                        throw new RuntimeException(ex.getCause());
                    } catch (IllegalAccessException ex) {
                        throw new AssertionError(ex);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    private static Field field(final Class<?> type, final String name) throws NoSuchFieldException {
        // Inherited fields are found by walking up the superclasses.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                final Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ex) {
                continue;
            }
        }
        throw new NoSuchFieldException(name);
    }
}
