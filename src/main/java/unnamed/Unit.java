/*
 * Groups the data for one entry: offsets, an image index, three sets of parallel short arrays each
 * paired with a count byte, a size, a sound id with its priority, and a duration.
 */
package unnamed;

/**
 * Plain data holder. The constructor sets only flags, and every array stays null until assigned.
 */
public final class Unit {
    public byte flags;
    public byte stepX;
    public byte stepY;
    public byte imageIndex;
    public byte anchorX;
    public byte footOffset;
    public boolean hasAttackBoxes;
    public byte attackBoxCount;
    /**
     * The four attack arrays are parallel, so entry i of each gives the edges of one box.
     */
    public short[] attackLeft;
    public short[] attackTop;
    public short[] attackRight;
    public short[] attackBottom;
    public boolean hasBodyBoxes;
    public byte bodyBoxCount;
    public short[] bodyLeft;
    public short[] bodyTop;
    public short[] bodyRight;
    public short[] bodyBottom;
    public boolean hasOverlays;
    public byte overlayCount;
    public short[] overlayX;
    public short[] overlayY;
    public byte[] overlayIndices;
    public byte width;
    public byte height;
    public byte soundId;
    public byte soundPriority;
    public int duration;
    
    public Unit(byte flags) {
        this.flags = flags;
    }
}
