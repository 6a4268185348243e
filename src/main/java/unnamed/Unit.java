package unnamed;

/**
 * Plain data holder. The constructor sets only kind, and every array stays null until assigned.
 */
public final class Unit {
    public byte kind;
    public byte level;
    public byte stage;
    public byte frame;
    public byte direction;
    public byte state;
    public boolean flipped;
    public byte tag;
    public short[] frameX;
    public short[] frameY;
    public short[] frameWidth;
    public short[] frameHeight;
    public boolean active;
    public byte group;
    public short[] offsetX;
    public short[] offsetY;
    public short[] sizeWidth;
    public short[] sizeHeight;
    public boolean visible;
    public byte layer;
    public short[] pointsX;
    public short[] pointsY;
    public byte[] data;
    public byte width;
    public byte height;
    public byte x;
    public byte y;
    public int duration;
    
    public Unit(byte kind) {
        this.kind = kind;
    }
}
