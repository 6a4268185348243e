package unnamed;

/**
 * Plain record. Only kind is set here; the other fields start at zero.
 */
public final class Cell {
  public byte kind;
  public byte level;
  public byte stage;
  public byte flags;
  public short x;
  public short y;
  public int value;
  
  public Cell(byte kind) {
    this.kind = kind;
  }
}
