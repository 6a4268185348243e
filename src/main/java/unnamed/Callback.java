package unnamed;

/**
 * Listener for completion, countdown ticks and numbered events.
 */
public interface Callback
{
    public abstract void onComplete();

    public abstract void onTick(int countdown);

    public abstract void onEvent(int event);
}
