package unnamed;
import java.util.Random;

public final class GameScreen implements GameListener {

   private int screenHeight;
   public static GameCanvas game;
   private boolean finishState;
   public int mode;
   public Sprite player;
   private Sprite[] enemies;
   private int enemyCount;
   private int levelWidth;
   private int attackTimer;
   public int enemyIndex;
   private byte[][] baseDamage;
   public boolean gameOver;
   private boolean aiControlled;
   public byte difficulty;
   private boolean fixedDamage;
   private boolean fightStarted;
   public boolean gameOver2;
   public static boolean debugMode;
   private boolean battleOver;
   private int hitTarget;
   public SaveSlot hud;
   public int frameCount;
   public String message;
   public int itemCount;
   public int score;
   private int chargeTicks;
   private int chargeOffset;
   private int hitCount;
   private boolean blockFlag;
   private boolean levelChanging;
   private boolean allowBackward;
   private byte blinkCounter;
   public byte combo;
   private int[][] attackRange;
   private byte[][] enemyReactions;
   private byte[][] playerReactions;
   private Random random;
   private boolean playerHitLanded;
   private boolean enemyHitLanded;

   private final void advanceTimer(int level) {
      int gain;
      if (this.finishState) {
         // In finishState a level at or below hurtType gains 0 or 1 at random. The unsigned shift
         // keeps the value non-negative before % 2. Otherwise the gain is at least 1. With level 5
         // and hurtType 3 the gain is 4 in finishState and 8 outside it.
         if ((gain = (level - this.player.hurtType) * 2) < 1) {
            gain = (this.random.nextInt() >>> 1) % 2;
         }
      } else if ((gain = (level - this.player.hurtType) * 4) < 1) {
         gain = 1;
      }

      this.score += gain;
      // Reaching 100 clears the charge counters and score and advances hurtType. It then raises
      // blockFlag and levelChanging. While levelChanging is set, updateAgainstTargets stops
      // enemies from hitting the player.
      if (this.score >= 100) {
         if (this.finishState) {
            this.chargeTicks = 0;
            this.chargeOffset = 0;
            this.hitCount = 0;
            this.score = 0;
            this.resetPlayerState();
            this.player.hurtType++;
            if (this.enemies[0].index == 1) {
               this.gameOver = true;
            } else {
               this.gameOver = false;
            }

            this.blockFlag = true;
            this.blinkCounter = 0;
            this.levelChanging = true;
            this.allowBackward = true;
            return;
         }

         // Outside finishState hurtType stops at 10. After that score is held at 100 and no
         // further level change starts.
         if (this.player.hurtType < 10) {
            this.chargeTicks = 0;
            this.chargeOffset = 0;
            this.hitCount = 0;
            this.score = 0;
            this.resetPlayerState();
            this.player.hurtType++;
            if (this.difficulty == 4 && this.enemies[0].index != 4) {
               this.gameOver = false;
            } else {
               this.gameOver = this.aiControlled;
            }

            this.blockFlag = true;
            this.blinkCounter = 0;
            this.levelChanging = true;
            this.allowBackward = true;
            return;
         }

         this.score = 100;
      }

   }

   /**
    * Energy is capped at 80, so combo stays at most 8. For example, 75 + 40 is held at 80, which
    * gives combo 8.
    */
   private final void addEnergy(int amount) {
      this.attackTimer += amount;
      if (this.attackTimer > 80) {
         this.attackTimer = 80;
      }

      this.combo = (byte)(this.attackTimer / 10);
   }

   private final void collectBonus(Sprite bonus) {
      int bonusX = bonus.frameCount;
      int bonusY = bonus.maxHitpoints;
      boolean touched = false;
      // The bonus is touched within 4 rows and within velocityY horizontally. Facing 4 measures
      // from 15 past the bonus x.
      if (this.abs(bonusY - this.player.maxHitpoints) < 5) {
         if (this.player.animFrame == 4) {
            if (this.abs(this.player.frameCount - (bonusX + 15)) < this.player.velocityY) {
               touched = true;
            }
         } else if (this.abs(this.player.frameCount - bonusX) < this.player.velocityY) {
            touched = true;
         }
      }

      if (touched) {
         // A type 1 bonus restores half of score as lifetime, capped at score. A type 2 bonus adds
         // 40 energy.
         if (bonus.aiMode == 1) {
            this.player.lifetime += this.player.score / 2;
            if (this.player.lifetime > this.player.score) {
               this.player.lifetime = this.player.score;
            }
         } else if (bonus.aiMode == 2) {
            this.addEnergy(40);
         }

         // Clearing aiMode means a bonus can only be collected once.
         bonus.aiMode = 0;
      }

   }

   private final int abs(int value) {
      return value < 0 ? -value : value;
   }

   /**
    * The path is advanced before substate changes, and delay restarts at 0.
    */
   private final void setAction(Sprite sprite, byte facing) {
      this.advanceAlongPath(sprite, sprite.walkState);
      sprite.substate = sprite.walkState;
      sprite.facing = facing;
      sprite.delay = 0;
   }

   private final void updateAi(Sprite enemy) {
      boolean turned = false;
      int playerReach;
      // Reach is the point velocityY in front of each fighter. Facing 4 points toward larger x and
      // facing 3 toward smaller x.
      if (this.player.animFrame == 4) {
         playerReach = this.player.frameCount + this.player.velocityY;
      } else {
         playerReach = this.player.frameCount - this.player.velocityY;
      }

      int enemyReach;
      if (enemy.animFrame == 3) {
         enemyReach = enemy.frameCount - enemy.velocityY;
      } else {
         enemyReach = enemy.frameCount + enemy.velocityY;
      }

      // An idle or walking enemy turns to face the player, shifting its x by velocityY as it
      // turns.
      if (enemy.substate == enemy.idleState || enemy.substate == enemy.walkState) {
         if (enemy.velocityY < this.player.velocityY) {
            if (this.player.animFrame == 3) {
               if (enemyReach < playerReach) {
                  if (enemy.animFrame == 3) {
                     enemy.delay = 0;
                     enemy.frameCount -= enemy.velocityY;
                     this.advanceAlongPath(enemy, enemy.idleState);
                     turned = true;
                  }

                  enemy.animFrame = 4;
               }

               if (enemyReach > this.player.frameCount) {
                  if (enemy.animFrame == 4) {
                     enemy.delay = 0;
                     enemy.frameCount += enemy.velocityY;
                     this.advanceAlongPath(enemy, enemy.idleState);
                     turned = true;
                  }

                  enemy.animFrame = 3;
               }
            } else {
               if (enemyReach > playerReach) {
                  if (enemy.animFrame == 4) {
                     enemy.delay = 0;
                     enemy.frameCount += enemy.velocityY;
                     this.advanceAlongPath(enemy, enemy.idleState);
                     turned = true;
                  }

                  enemy.animFrame = 3;
               }

               if (enemyReach < this.player.frameCount) {
                  if (enemy.animFrame == 3) {
                     enemy.delay = 0;
                     enemy.frameCount -= enemy.velocityY;
                     this.advanceAlongPath(enemy, enemy.idleState);
                     turned = true;
                  }

                  enemy.animFrame = 4;
               }
            }
         } else if (this.player.animFrame == 3) {
            if (enemy.animFrame == 3) {
               if (this.player.frameCount > enemy.frameCount) {
                  enemy.delay = 0;
                  enemy.frameCount -= enemy.velocityY;
                  this.advanceAlongPath(enemy, enemy.idleState);
                  turned = true;
                  enemy.animFrame = 4;
               }
            } else if (enemy.frameCount > playerReach) {
               enemy.delay = 0;
               enemy.frameCount += enemy.velocityY;
               this.advanceAlongPath(enemy, enemy.idleState);
               turned = true;
               enemy.animFrame = 3;
            }
         } else if (enemy.animFrame == 3) {
            if (playerReach > enemy.frameCount) {
               enemy.delay = 0;
               enemy.frameCount -= enemy.velocityY;
               this.advanceAlongPath(enemy, enemy.idleState);
               turned = true;
               enemy.animFrame = 4;
            }
         } else if (enemy.frameCount > this.player.frameCount) {
            enemy.delay = 0;
            enemy.frameCount += enemy.velocityY;
            this.advanceAlongPath(enemy, enemy.idleState);
            turned = true;
            enemy.animFrame = 3;
         }
      }

      // Returning here skips the timer updates at the end, so a tick spent turning toward the
      // player does not advance blockTimer or rollTimer.
      if (turned) {
         return;
      }

      // true when the reach of either fighter overlaps the body of the other
      boolean overlapping = enemyReach <= playerReach && playerReach <= enemy.frameCount || enemy.frameCount <= this.player.frameCount && this.player.frameCount <= enemyReach || enemy.frameCount <= playerReach && playerReach <= enemyReach || enemyReach <= this.player.frameCount && this.player.frameCount <= enemy.frameCount || playerReach <= enemyReach && enemyReach <= this.player.frameCount || this.player.frameCount <= enemyReach && enemyReach <= playerReach || playerReach <= enemy.frameCount && enemy.frameCount <= this.player.frameCount || this.player.frameCount <= enemy.frameCount && enemy.frameCount <= playerReach;
      if (enemy.effectIds[enemy.rollTimer] == 5) {
         if (enemy.blockTimer % 15 == 0) {
            // The target is random, with targetX in 0 up to half the level width and targetY from
            // screenHeight - 73 to screenHeight. The unsigned shift keeps both remainders
            // non-negative.
            enemy.targetX = (this.random.nextInt() >>> 1) % (this.levelWidth >> 1);
            enemy.targetY = this.screenHeight - (this.random.nextInt() >>> 1) % 74;
         }

         if (overlapping && this.abs(this.player.maxHitpoints - enemy.maxHitpoints) < 4 && (enemy.substate == enemy.idleState || enemy.substate == enemy.walkState)) {
            if (enemy.facing != 0) {
               this.beginIdle(enemy);
            }

            enemy.grounded = true;
            enemy.airborne = true;
         } else {
            enemy.grounded = false;
            enemy.airborne = false;
            if (enemy.substate == enemy.idleState || enemy.substate == enemy.walkState) {
               // aiState 1 lines up horizontally first and then vertically. Other states do the
               // reverse. The fighter idles once both are within one step.
               if (enemy.aiState == 1) {
                  int dx;
                  if ((dx = enemy.targetX - enemy.timer) > enemy.velocityY) {
                     if (enemy.facing != 4) {
                        this.setAction(enemy, (byte)4);
                     }
                  } else if (dx < -enemy.velocityY) {
                     if (enemy.facing != 3) {
                        this.setAction(enemy, (byte)3);
                     }
                  } else {
                     int dy;
                     if ((dy = enemy.targetY - enemy.maxHitpoints) > enemy.velocityX) {
                        if (enemy.facing != 2) {
                           this.setAction(enemy, (byte)2);
                        }
                     } else if (dy < -enemy.velocityX) {
                        if (enemy.facing != 1) {
                           this.setAction(enemy, (byte)1);
                        }
                     } else if (enemy.facing != 0) {
                        this.beginIdle(enemy);
                     }
                  }
               } else {
                  int dy;
                  if ((dy = enemy.targetY - enemy.maxHitpoints) > enemy.velocityX) {
                     if (enemy.facing != 2) {
                        this.setAction(enemy, (byte)2);
                     }
                  } else if (dy < -enemy.velocityX) {
                     if (enemy.facing != 1) {
                        this.setAction(enemy, (byte)1);
                     }
                  } else {
                     int dx;
                     if ((dx = enemy.targetX - enemy.timer) > enemy.velocityY) {
                        if (enemy.facing != 4) {
                           this.setAction(enemy, (byte)4);
                        }
                     } else if (dx < -enemy.velocityY) {
                        if (enemy.facing != 3) {
                           this.setAction(enemy, (byte)3);
                        }
                     } else if (enemy.facing != 0) {
                        this.beginIdle(enemy);
                     }
                  }
               }
            }
         }

         int gap;
         if (this.player.animFrame == 4) {
            gap = this.player.frameCount - enemyReach;
         } else {
            gap = playerReach - enemyReach;
         }

         // attackRange rows start at enemy index 5, so this needs index 5 or above. Here column 0
         // is used, while other branches pick the column by effect id.
         if (overlapping || this.abs(gap) <= this.attackRange[enemy.index - 5][0]) {
            enemy.grounded = true;
         }

         if (this.abs(this.player.maxHitpoints - enemy.maxHitpoints) < 4) {
            enemy.airborne = true;
         }
      } else if (enemy.aiState == 1) {
         if (enemy.blockTimer % 15 == 0) {
            int spread = 0;
            if (enemy.hurtType < 10) {
               // The shift binds after the subtraction, so the modulus is (10 - hurtType) * 8.
               // nextInt() may be negative. With hurtType 6 the spread is -31..31 and the offset
               // -15..15. From hurtType 10 up the enemy aims exactly at the player's row.
               spread = this.random.nextInt() % (10 - enemy.hurtType << 3);
            }

            int offset = spread / 2;
            // The target row is kept within the 74-pixel band above screenHeight.
            enemy.targetY = this.player.maxHitpoints + offset;
            if (enemy.targetY < this.screenHeight - 74) {
               enemy.targetY = this.screenHeight - 74;
            } else if (enemy.targetY > this.screenHeight) {
               enemy.targetY = this.screenHeight;
            }
         }

         int gap;
         if (this.player.animFrame == 4) {
            gap = this.player.frameCount - enemyReach;
         } else {
            gap = playerReach - enemyReach;
         }

         if (!overlapping && this.abs(gap) > this.attackRange[enemy.index - 5][enemy.effectIds[enemy.rollTimer]] || enemy.substate != enemy.idleState && enemy.substate != enemy.walkState) {
            enemy.grounded = false;
            int chase;
            if (this.player.animFrame == 4) {
               chase = this.player.frameCount - enemyReach;
            } else {
               chase = playerReach - enemyReach;
            }

            if (enemy.substate == enemy.idleState || enemy.substate == enemy.walkState) {
               if (chase > 0 && enemy.facing != 4) {
                  this.setAction(enemy, (byte)4);
               } else if (chase < 0 && enemy.facing != 3) {
                  this.setAction(enemy, (byte)3);
               }
            }
         } else {
            enemy.grounded = true;
            int dy = enemy.targetY - enemy.maxHitpoints;
            if (this.abs(dy) < enemy.velocityX) {
               if (enemy.facing != 0) {
                  this.beginIdle(enemy);
               }
            } else if (enemy.substate == enemy.idleState || enemy.substate == enemy.walkState) {
               if (dy >= enemy.velocityX && enemy.facing != 2) {
                  this.setAction(enemy, (byte)2);
               } else if (dy <= -enemy.velocityX && enemy.facing != 1) {
                  this.setAction(enemy, (byte)1);
               }
            }

            enemy.airborne = false;
            if (this.abs(this.player.maxHitpoints - enemy.maxHitpoints) < 4) {
               enemy.airborne = true;
            }
         }
      } else if (enemy.aiState == 0) {
         if (enemy.blockTimer % 15 == 0) {
            int spread = 0;
            if (enemy.hurtType < 10) {
               spread = this.random.nextInt() % (10 - enemy.hurtType << 3);
            }

            int offset = spread / 2;
            enemy.targetY = this.player.maxHitpoints + offset;
            if (enemy.targetY < this.screenHeight - 74) {
               enemy.targetY = this.screenHeight - 74;
            } else if (enemy.targetY > this.screenHeight) {
               enemy.targetY = this.screenHeight;
            }
         }

         // aiState 0 closes the vertical distance first and only then chases horizontally.
         int dy = enemy.targetY - enemy.maxHitpoints;
         if (this.abs(dy) < enemy.velocityX) {
            enemy.airborne = true;
            int gap;
            if (this.player.animFrame == 4) {
               gap = this.player.frameCount - enemyReach;
            } else {
               gap = playerReach - enemyReach;
            }

            if (!overlapping && this.abs(gap) > this.attackRange[enemy.index - 5][enemy.effectIds[enemy.rollTimer]] || enemy.substate != enemy.idleState && enemy.substate != enemy.walkState) {
               enemy.grounded = false;
               int chase;
               if (this.player.animFrame == 4) {
                  chase = this.player.frameCount - enemyReach;
               } else {
                  chase = playerReach - enemyReach;
               }

               if (enemy.substate == enemy.idleState || enemy.substate == enemy.walkState) {
                  if (chase > 0 && enemy.facing != 4) {
                     this.setAction(enemy, (byte)4);
                  } else if (chase < 0 && enemy.facing != 3) {
                     this.setAction(enemy, (byte)3);
                  }
               }
            } else {
               if (enemy.facing != 0) {
                  this.beginIdle(enemy);
               }

               enemy.grounded = true;
            }
         } else if (enemy.substate == enemy.idleState || enemy.substate == enemy.walkState) {
            if (dy >= enemy.velocityX && enemy.facing != 2) {
               this.setAction(enemy, (byte)2);
            } else if (dy <= -enemy.velocityX && enemy.facing != 1) {
               this.setAction(enemy, (byte)1);
            }
         }

         enemy.airborne = false;
         if (this.abs(this.player.maxHitpoints - enemy.maxHitpoints) < 4) {
            enemy.airborne = true;
         }
      }

      // The enemy must be idle to attack. A walking enemy in position first goes idle, so the
      // attack starts on a later tick.
      if (enemy.grounded && enemy.airborne) {
         if (enemy.substate == enemy.walkState) {
            this.beginIdle(enemy);
         }

         if (enemy.substate == enemy.idleState && enemy.lastHit == -1) {
            byte attackState = enemy.attack1State;
            if (enemy.effectIds[enemy.rollTimer] == 1) {
               attackState = enemy.attack2State;
            } else if (enemy.effectIds[enemy.rollTimer] == 2) {
               attackState = enemy.attack3State;
            }

            if (enemy.index == 5 && attackState == enemy.attack1State) {
               enemy.lifetime = 0;
               attackState = enemy.specialState;
            }

            // An attack starts only after aiStep passes aiMode2 on consecutive in-range ticks.
            // With aiMode2 3 it starts on the fifth tick. Dropping out of range resets aiStep to
            // 0.
            if (enemy.aiStep++ > enemy.aiMode2 && enemy.substate != attackState) {
               this.advanceAlongPath(enemy, attackState);
               enemy.substate = attackState;
               enemy.delay = 0;
               enemy.facing = 0;
               enemy.lastHit = -2;
               enemy.aiStep = 0;
            }
         }
      } else {
         enemy.aiStep = 0;
      }

      // Only values from 0 count up. Once a value reaches comboCount, lastHit goes back to -1 and
      // the enemy may attack again. The -2 set at launch or on being hit is not advanced here, so
      // it blocks attacks until it is changed elsewhere.
      if (enemy.lastHit > -1 && ++enemy.lastHit >= enemy.comboCount) {
         enemy.lastHit = -1;
      }

      // blockTimer wraps every 30 ticks, so the retargeting checks on blockTimer % 15 fire twice
      // per rollTimer step. effectIds is read at rollTimer, so it needs an entry for every value
      // rollTimer reaches. At 10, layoutPlayer is called.
      if (++enemy.blockTimer >= 30) {
         ++enemy.rollTimer;
         enemy.blockTimer = 0;
         if (enemy.rollTimer == 10) {
            this.layoutPlayer(enemy);
         }
      }

   }

   private final void attack(Sprite attacker, Sprite victim) {
      // A victim at 0 lifetime takes no further hits.
      if (victim.lifetime <= 0) {
         return;
      }

      int tableIndex = 0;
      if (attacker.visible) {
         int attackSlot;
         if (attacker.substate == attacker.attack1State) {
            attackSlot = 0;
            victim.aiTimer = 1;
         } else if (attacker.substate == attacker.attack2State) {
            attackSlot = 1;
            victim.aiTimer = 2;
         } else if (attacker.substate == attacker.attack3State) {
            attackSlot = 2;
            victim.aiTimer = 3;
         } else if (attacker.substate == attacker.attack4State) {
            attackSlot = 3;
            victim.aiTimer = 3;
         } else if (attacker.substate == attacker.attack5State) {
            attackSlot = 4;
            victim.aiTimer = 3;
         } else if (attacker.substate == attacker.attack6State) {
            attackSlot = 5;
            victim.aiTimer = 4;
         } else if (attacker.substate == attacker.attack7State) {
            attackSlot = 6;
            victim.aiTimer = 4;
         } else if (attacker.substate == attacker.attack8State) {
            attackSlot = 7;
            victim.aiTimer = 1;
         } else if (attacker.substate == attacker.attack9State) {
            attackSlot = 8;
            victim.aiTimer = 1;
         } else {
            // Any state outside attack1 to attack9 is treated like attack9.
            attackSlot = 8;
            victim.aiTimer = 1;
         }

         victim.landing = this.playerReactions[attacker.index][attackSlot];
         victim.aiTarget = this.hitTarget;
         if (victim.lifetime > 0) {
            int damage = attacker.attackPower + attacker.attackDamage[attackSlot] - victim.defense;
            if (this.fixedDamage) {
               if (this.aiControlled) {
                  damage = victim.defense + attacker.extraDamage;
               } else {
                  // baseDamage rows start at victim index 4, so a victim index below 4 would fall
                  // outside the table.
                  damage = this.baseDamage[victim.index - 4][2] + attacker.extraDamage;
               }
            }

            // Attack power above 20 is taken back out of the damage. With attackPower 26 the
            // damage drops by 6. This is applied after the fixedDamage override, so it also
            // reduces fixed damage.
            if (attacker.attackPower > 20) {
               damage += 20 - attacker.attackPower;
            }

            // Every landed hit costs at least 1 point. With power 12, attackDamage 5 and defense
            // 20 the raw value is -3, which becomes 1.
            if (damage < 1) {
               damage = 1;
            }

            victim.lifetime -= damage;
            if (victim.lifetime < 0) {
               victim.lifetime = 0;
            }

            this.playerHitLanded = true;
            this.enemyHitLanded = false;
         }
      } else {
         if (this.aiControlled) {
            // Under aiControlled the table column is the offset from attack1State. Indexes 1 and 4
            // share row 2, and every other index uses row index + 1.
            tableIndex = attacker.substate - attacker.attack1State;
            if (attacker.index != 1 && attacker.index != 4) {
               victim.landing = this.enemyReactions[attacker.index + 1][tableIndex];
            } else {
               victim.landing = this.enemyReactions[2][tableIndex];
            }
         } else {
            if (attacker.attack1State <= attacker.substate && attacker.substate <= attacker.attack3State) {
               tableIndex = attacker.substate - attacker.attack1State;
            } else if (attacker.substate == attacker.specialState) {
               // The special move uses column 3 for indexes 12 to 14 and column 4 for index 5. Any
               // other index keeps column 0.
               if (attacker.index != 13 && attacker.index != 12 && attacker.index != 14) {
                  if (attacker.index == 5) {
                     tableIndex = 4;
                  }
               } else {
                  tableIndex = 3;
               }
            }

            victim.landing = this.enemyReactions[0][tableIndex];
            if (victim.landing == 6) {
               this.addEnergy(5);
            }
         }

         if (victim.lifetime > 0) {
            int damage;
            // Index 5 always deals 20. Indexes 12 to 14 deal a flat 10 with their special move and
            // the usual formula otherwise.
            if (attacker.index != 13 && attacker.index != 12 && attacker.index != 14) {
               if (attacker.index == 5) {
                  damage = 20;
               } else {
                  damage = attacker.attackPower + attacker.attackDamage[tableIndex] - victim.defense;
               }
            } else if (attacker.substate == attacker.specialState) {
               damage = 10;
            } else {
               damage = attacker.attackPower + attacker.attackDamage[tableIndex] - victim.defense;
            }

            if (damage < 1) {
               damage = 1;
            }

            victim.lifetime -= damage;
            if (victim.lifetime < 0) {
               victim.lifetime = 0;
            }

            // Taking a hit from an enemy adds 2 energy to the player's meter. A reaction of 6 adds
            // 5 more.
            this.addEnergy(2);
            this.enemyHitLanded = true;
         }
      }

      if (this.aiControlled) {
         this.applyHit(victim, false, attacker);
      } else {
         this.applyHit(victim, victim.landing == 4, attacker);
      }

      // The sound plays only outside aiControlled, and only when the hurt animation's first item
      // is near enough for isNear.
      if (!this.aiControlled && game.soundPlayer.isNear(victim.animations[victim.hurtState].items[0].x, victim.animations[victim.hurtState].items[0].y)) {
         game.soundPlayer.play();
      }

   }

   private final void applyHit(Sprite victim, boolean knockedDown, Sprite attacker) {
      int groundLevel;
      if (this.aiControlled && victim.index == 0) {
         groundLevel = victim.maxHitpoints;
      } else {
         groundLevel = victim.cooldown + victim.frame.bodyOffset;
      }

      // There are four cases. The first is a victim at rest on the ground. The second is a victim
      // already falling, which stays falling. The third is an airborne victim under aiControlled.
      // The fourth is an airborne victim otherwise, which is forced into a fall.
      if (groundLevel >= victim.maxHitpoints && victim.y >= victim.hitpoints) {
         if (this.aiControlled) {
            switch(victim.landing) {
            case 0:
            case 1:
            case 2:
            case 5:
            case 6:
               // Index 0 keeps its current path on light hits and only changes substate.
               if (victim.index != 0) {
                  this.advanceAlongPath(victim, victim.hurtState);
               }

               victim.substate = victim.hurtState;
               victim.delay = 0;
               break;
            case 3:
            case 4:
               // On reactions 3 and 4 only indexes 1 and 4 use heavyHurtState. Reaction values
               // outside 0 to 6 leave the state unchanged.
               if (victim.index != 1 && victim.index != 4) {
                  if (victim.index != 0) {
                     this.advanceAlongPath(victim, victim.hurtState);
                  }

                  victim.substate = victim.hurtState;
                  victim.delay = 0;
                  break;
               }

               this.advanceAlongPath(victim, victim.heavyHurtState);
               victim.substate = victim.heavyHurtState;
               victim.delay = 0;
               break;
            default:
               break;
            }
         } else {
            this.advanceAlongPath(victim, victim.hurtState);
            victim.delay = 0;
            if (knockedDown) {
               victim.substate = victim.fallState;
               victim.x = 0;
               victim.cooldown = victim.maxHitpoints - victim.animations[victim.lyingState].items[0].footOffset;
            } else {
               victim.substate = victim.hurtState;
            }
         }
      } else if (victim.substate == victim.fallState) {
         if (knockedDown) {
            victim.x = 0;
         }

         victim.delay = 0;
         // Attack6 of index 3 cuts the victim's height to a third, never above hitpoints.
         if (attacker.index == 3 && attacker.substate == attacker.attack6State) {
            victim.y /= 3;
            if (victim.y > victim.hitpoints) {
               victim.y = victim.hitpoints;
            }
         }
      } else if (this.aiControlled) {
         switch(victim.landing) {
         case 0:
         case 1:
         case 2:
         case 5:
         case 6:
            if (victim.index != 0) {
               this.advanceAlongPath(victim, victim.hurtState);
            }

            victim.substate = victim.hurtState;
            victim.delay = 0;
            break;
         case 3:
         case 4:
            if (victim.index != 1 && victim.index != 4) {
               if (victim.index != 0) {
                  this.advanceAlongPath(victim, victim.hurtState);
               }

               victim.substate = victim.hurtState;
               victim.delay = 0;
               break;
            }

            this.advanceAlongPath(victim, victim.heavyHurtState);
            victim.substate = victim.heavyHurtState;
            victim.delay = 0;
            break;
         default:
            break;
         }

         victim.cooldown = victim.maxHitpoints - victim.animations[victim.hurtState].items[0].footOffset + victim.hitpoints;
      } else {
         if (knockedDown) {
            victim.x = 0;
         } else {
            victim.x = 5;
         }

         this.advanceAlongPath(victim, victim.hurtState);
         victim.delay = 0;
         victim.substate = victim.fallState;
         // The new y and cooldown always add up to the old cooldown: (cooldown + footOffset -
         // maxHitpoints) + (maxHitpoints - footOffset). checkAttack measures height as cooldown +
         // y, so the fighter starts falling from where it was hit.
         victim.y = victim.cooldown + victim.animations[victim.lyingState].items[0].footOffset - victim.maxHitpoints;
         victim.cooldown = victim.maxHitpoints - victim.animations[victim.lyingState].items[0].footOffset;
      }

      if (attacker.animFrame == 4) {
         victim.hitDirection = 4;
      } else {
         victim.hitDirection = 3;
      }

      if (this.aiControlled) {
         victim.hitDirection = 3;
      }

      // An enemy that is hit gets lastHit -2, which blocks its next attack in updateAi.
      if (!victim.visible) {
         victim.lastHit = -2;
      }

      // target counts consecutive hits, starting at 0 from -1.
      if (victim.target == -1) {
         victim.target = 0;
      } else {
         ++victim.target;
      }
   }

   public final void checkAttack(Sprite attacker, Sprite victim) {
      if (victim.lifetime <= 0) {
         return;
      }

      // a blinking visible victim cannot be hit on odd frames
      if (victim.visible && victim.lastState > 0 && victim.lastState % 2 != 0) {
         return;
      }

      boolean overlapX = false;
      boolean overlapY = false;
      // Vertical tolerance between rows is 5, widened to 7 for a visible attacker and to 8 for
      // index 3 under aiControlled.
      int range = 5;
      if (attacker.visible) {
         range = 7;
      } else if (this.aiControlled && attacker.index == 3) {
         range = 8;
      }

      if (this.abs(attacker.maxHitpoints - victim.maxHitpoints) < range) {
         if (attacker.frame.hitboxCount > 0) {
            if (victim.frame.targetHitboxCount > 0) {
               int dx;
               // For this move of index 1 the attacker's x is held within 0 to levelWidth before
               // comparing boxes.
               if (attacker.index == 1 && attacker.substate == attacker.attack7State) {
                  if (attacker.frameCount < 0) {
                     dx = 0 + attacker.frame.hitLeft[0] - (victim.frameCount + victim.frame.targetLeft[0]);
                  } else if (attacker.frameCount > this.levelWidth) {
                     dx = this.levelWidth + attacker.frame.hitLeft[0] - (victim.frameCount + victim.frame.targetLeft[0]);
                  } else {
                     dx = attacker.frameCount + attacker.frame.hitLeft[0] - (victim.frameCount + victim.frame.targetLeft[0]);
                  }
               } else {
                  dx = attacker.frameCount + attacker.frame.hitLeft[0] - (victim.frameCount + victim.frame.targetLeft[0]);
               }

               // Only the first hitbox of each frame is tested. When dx is 0 or less, the attack
               // box starts left of the target box and must reach it. Otherwise the target box
               // must reach the attack box.
               if (dx <= 0) {
                  if (this.abs(dx) <= attacker.frame.hitRight[0] - attacker.frame.hitLeft[0]) {
                     overlapX = true;
                     // The signed % 5 jitters hitX by -4 to 4. hitY below uses the unsigned shift,
                     // so it only moves down by 0 to 4.
                     victim.hitX = victim.frameCount + victim.frame.targetLeft[0] + this.random.nextInt() % 5;
                  }
               } else if (this.abs(dx) <= victim.frame.targetRight[0] - victim.frame.targetLeft[0]) {
                  overlapX = true;
                  victim.hitX = attacker.frameCount + attacker.frame.hitLeft[0] + this.random.nextInt() % 5;
               }

               int dy;
               if ((dy = attacker.cooldown + attacker.y + attacker.frame.hitTop[0] - (victim.cooldown + victim.y + victim.frame.targetTop[0])) >= 0) {
                  if (dy <= victim.frame.targetBottom[0] - victim.frame.targetTop[0]) {
                     overlapY = true;
                     victim.hitY = attacker.cooldown + attacker.y + attacker.frame.hitTop[0] + (this.random.nextInt() >>> 1) % 5;
                  }
               } else if (this.abs(dy) <= attacker.frame.hitBottom[0] - attacker.frame.hitTop[0]) {
                  overlapY = true;
                  victim.hitY = victim.cooldown + victim.y + victim.frame.targetTop[0] + (this.random.nextInt() >>> 1) % 5;
               }
            }
         }

         if (overlapX && overlapY) {
            this.attack(attacker, victim);
         }
      }

   }

   private final void updateAgainstTargets(Sprite sprite) {
      if (sprite.visible) {
         this.playerHitLanded = false;
         // playerHitLanded is cleared before the checks, so it only reports hits made this call.
         // Under aiControlled with enemies[0] at index 0, no enemy is checked.
         if (!this.aiControlled || this.enemies[0].index != 0) {
            for(int enemy = 0; enemy < this.enemyCount; ++enemy) {
               this.checkAttack(sprite, this.enemies[enemy]);
            }
         }
      } else if (!this.levelChanging && this.player.substate != this.player.attack9State && !this.fightStarted) {
         this.checkAttack(sprite, this.player);
      }

   }
}
