/*
 * Mutable record with a byte kind plus level, life count, drop item, position and spawn delay.
 */
package unnamed;

public final class Cell {
  public byte kind;
  public byte level;
  public byte lifeCount;
  public byte dropItem;
  public short x;
  public short y;
  public int spawnDelay;
  
  public Cell(byte kind) {
    this.kind = kind;
  }
}
