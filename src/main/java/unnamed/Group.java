package unnamed;

public final class Group
{
    public byte count = 0;
    public Cell[] cells = null;
    public byte bossIndex = -1;

    /**
     * The id is not stored. bossIndex stays -1 until the stage parser sets it.
     */
    public Group(byte id){}
}
