package unnamed;

public final class SaveSlot {
  public String name;
  public boolean hasProgress;
  public boolean hardMode;
  public int score;
  public int charIndex;
  public byte level;
  public int expPoints;
  public int coins;
  public int continuesUsed;
  public byte lifeStat;
  public byte attackStat;
  public byte defenseStat;
  public byte energyStat;
  public byte clearedStage;

  public SaveSlot(String name) {
    this.name = name;
    reset(name);
  }

  /**
   * charIndex -1 marks a slot with no save, and GameCanvas.startRun then starts a new
   * game. clearedStage starts at -1. hasProgress and hardMode are left unchanged.
   */
  public final void reset(String name) {
    this.name = name;

    this.score = 0;
    this.charIndex = -1;
    this.level = 0;
    this.expPoints = 0;
    this.coins = 0;
    this.continuesUsed = 0;
    this.lifeStat = 0;
    this.attackStat = 0;
    this.defenseStat = 0;
    this.energyStat = 0;
    this.clearedStage = -1;
  }
}
