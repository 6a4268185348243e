package unnamed;

public final class Group
{
    public byte count = 0;
    public Cell[] items = null;
    public byte index = -1;

    /**
     * The id is not stored. index stays -1 until the stage parser sets it.
     */
    public Group(byte id){}
}
