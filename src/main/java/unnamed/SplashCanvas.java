/*
 * Shows up to four images, /l/0.png to /l/3.png, each for nine 100 ms sleeps on a black screen.
 * run blocks its caller until it finishes, and a key or pointer press ends the current wait early
 * by setting tick to 100.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas implements Runnable
{
    public int nextImage = 0;
    public int tick = 0;
    public Image image;

    public final void run()
    {
        do
        {
            Image loaded = null;

            try
            {
                loaded = Image.createImage("/l/" + (nextImage++) + ".png");
            }
            catch (Exception e){}

            if (loaded != null)
            {
                image = loaded;
                repaint();
                serviceRepaints();
                tick = 0;
            }

            // A missing image does not reset tick, so after an earlier image the loop sleeps only
            // once.
            do
            {
                sleep(100);
            }
            while (++tick <= 8);

            image = null;
        }
        while (nextImage < 4);
    }

    public static final void sleep(int millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (Exception e){}
    }

    public final void paint(Graphics g)
    {
        if (image != null)
        {
            g.setColor(0);
            g.fillRect(0, 0, 1000, 1000);
            // Anchor 17 is HCENTER | TOP, so the image centers on mid-width with its top at half
            // the spare height.
            g.drawImage(image, getWidth() / 2, (getHeight() - image.getHeight()) / 2, 17);
        }
    }

    public final void keyPressed(int keyCode)
    {
        hideNotify();
    }

    public final void pointerPressed(int x, int y)
    {
        hideNotify();
    }

    public final void hideNotify()
    {
        tick = 100;
    }
}
