package unnamed;

public final class UnitGroup {
  public int count;
  public Unit[] units;
  
  /**
   * count fixes the array size. The slots stay null until filled.
   */
  public UnitGroup(int count) {
    this.count = count;
    units = new Unit[this.count];
  }
}
