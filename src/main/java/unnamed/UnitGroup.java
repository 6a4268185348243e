/*
 * Holds a fixed-size array of Unit frames whose slots start null.
 */
package unnamed;

public final class UnitGroup {
  public int count;
  public Unit[] frames;
  
  public UnitGroup(int count) {
    this.count = count;
    frames = new Unit[this.count];
  }
}
