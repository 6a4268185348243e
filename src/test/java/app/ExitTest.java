package app;

import static org.junit.Assert.assertSame;

import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        // The host's MIDletBridge knows the running MIDlet; the MIDlet class loader only holds a
        // copy of that class of its own, so it is reached through the host's loader.
        final Method running = MIDlet.class.getClassLoader().loadClass("org.microemu.MIDletBridge").getMethod("getCurrentMIDlet");
        final Object midlet = Play.get(MainMidlet.engine, "midlet");
        Play.toPressOk();
        assertSame(midlet, running.invoke(null));
        Play.press(Play.FIRE);
        for (int i = 0; i < 6; i++) {
            Play.press(Play.DOWN);
        }
        Play.press(Play.FIRE);
        // notifyDestroyed has the host drop the game and start its launcher.
        Play.await("the MIDlet destroyed", new Play.Check() {
            public boolean done() throws Exception {
                return running.invoke(null) != midlet;
            }
        });
    }
}
