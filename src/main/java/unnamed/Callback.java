package unnamed;

/**
 * A scene that the canvas drives each frame and hands its key presses and releases.
 */
public interface Callback
{
    public abstract void onFrame();

    public abstract void onKeyRelease(int keyCode);

    public abstract void onKeyPress(int keyCode);
}
