package app;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs each test inside MicroEmulator's headless host: every test starts app.MainMidlet afresh,
 * as the README command does but without a window, and runs in a copy of its class loaded by
 * the MIDlet's own class loader, so it sees the very classes the running game uses.
 */
public class InEmulator extends BlockJUnit4ClassRunner {
    public InEmulator(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Statement methodInvoker(final FrameworkMethod method, Object test) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                System.setProperty("java.awt.headless", "true");
                Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "relaxed", "--quiet",
                        "--appclasspath", "target/classes" + File.pathSeparator + "target/test-classes", "app.MainMidlet"});
                ClassLoader midletLoader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
                Class<?> inGame = midletLoader.loadClass(method.getDeclaringClass().getName());
                try {
                    inGame.getMethod(method.getName()).invoke(inGame.newInstance());
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        };
    }
}
