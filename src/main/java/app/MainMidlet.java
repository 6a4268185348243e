/*
 * Starts the game once. The constructor builds the shared GameCanvas, and a background thread runs
 * the splash screen to completion, then starts the engine loop and puts the engine canvas on the
 * display.
 */
package app;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.SoundPlayer;
import unnamed.SplashCanvas;

public class MainMidlet extends MIDlet implements Runnable
{
    public static GameCanvas engine;
    private Display display;

    public MainMidlet()
    {
        engine = new GameCanvas(this);
    }

    public final void destroyApp(boolean unconditional)
    {
    }

    public final void pauseApp()
    {
    }

    public final void startApp()
    {
        // Display being null marks the first start, so a later startApp call starts no second
        // thread.
        if (display == null)
        {
            display = Display.getDisplay(this);
            new Thread(this).start();
        }
    }

    public final void run()
    {
        SplashCanvas splash = new SplashCanvas();

        SoundPlayer.setFullScreen(splash);
        display.setCurrent(splash);
        splash.run();

        engine.startLoop();

        SoundPlayer.setFullScreen(engine);
        display.setCurrent(engine);
    }
}
