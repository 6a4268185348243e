package unnamed;

public final class SaveSlot {
  public String name;
  public boolean hasProgress;
  public boolean hasSettings;
  public int score;
  public int lastStage;
  public byte difficulty;
  public int gold;
  public int hp;
  public int playTime;
  public byte flagA;
  public byte flagB;
  public byte flagC;
  public byte flagD;
  public byte flagE;

  public SaveSlot(String name) {
    this.name = name;
    reset(name);
  }

  /**
   * lastStage -1 marks a slot with no saved stage, and GameCanvas.enterScreen then starts a new
   * game. flagE starts at -1. hasProgress and hasSettings are left unchanged.
   */
  public final void reset(String name) {
    this.name = name;

    this.score = 0;
    this.lastStage = -1;
    this.difficulty = 0;
    this.gold = 0;
    this.hp = 0;
    this.playTime = 0;
    this.flagA = 0;
    this.flagB = 0;
    this.flagC = 0;
    this.flagD = 0;
    this.flagE = -1;
  }
}
