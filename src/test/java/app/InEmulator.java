package app;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside MicroEmulator's headless host: the first use starts app.MainMidlet as
 * the README command does, without a window, and the test class is loaded by the MIDlet's own
 * class loader, so it sees the very classes the running game uses.
 */
public class InEmulator extends BlockJUnit4ClassRunner {
    private static ClassLoader midletLoader;

    public InEmulator(Class<?> testClass) throws InitializationError {
        super(reload(testClass));
    }

    private static synchronized Class<?> reload(Class<?> testClass) throws InitializationError {
        try {
            if (midletLoader == null) {
                System.setProperty("java.awt.headless", "true");
                Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "relaxed", "--quiet", "--appclasspath",
                        "target/classes" + java.io.File.pathSeparator + "target/test-classes", "app.MainMidlet"});
                MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
                // JUnit's annotations must stay the runner's own classes, or it finds no tests.
                for (Class<?> shared : new Class<?>[] {Test.class, Test.None.class, Before.class, After.class, RunWith.class}) {
                    loader.disableClassPreporcessing(shared);
                }
                midletLoader = loader;
            }
            return midletLoader.loadClass(testClass.getName());
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }
}
