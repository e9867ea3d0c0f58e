package canvas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Starts common.MainMIDlet in MicroEmulator's headless host and runs the test class inside the
 * MIDlet's own class loader, so the test sees the running game's classes and resources as the
 * host serves them.
 */
public final class InEmulator extends BlockJUnit4ClassRunner {

    /**
     * Shared by every test class, so the emulator starts once and all tests run against the one
     * MIDlet.
     */
    private static MIDletClassLoader loader;

    public InEmulator(Class<?> test) throws Exception {
        super(load(test));
    }

    /**
     * Synchronized so that only the first call starts the host, even if runners are built on
     * several threads.
     */
    private static synchronized Class<?> load(Class<?> test) throws Exception {
        if (loader == null) {
            Headless.main(new String[] {"--rms", "memory", "common.MainMIDlet"});
            loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            // Registers the test class with the MIDlet loader so it is loaded beside the game
            // classes.
            loader.addClassURL(test.getName());
            // JUnit reads the annotations of its own classes, and the host's state is its own
            loader.disableClassPreporcessing(Test.class);
            loader.disableClassPreporcessing(Before.class);
            loader.disableClassPreporcessing(MIDletBridge.class);
        }
        // Loaded through the MIDlet loader, the test reaches the same game statics that the
        // running MIDlet uses.
        return loader.loadClass(test.getName());
    }
}
