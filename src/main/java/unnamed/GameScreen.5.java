package unnamed;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Enemy AI, camera scrolling, backdrop and road drawing, and actor drawing.
public final class GameScreen implements Callback {
   private Graphics graphics;
   private int clipWidth;
   private int screenHeight;
   public static GameCanvas game;
   private int closeTimer;
   private int endOffset;
   private int gapCount;
   private boolean finishState;
   private int kills;
   public int selectedIndex;
   public Sprite player;
   private Sprite[] enemies;
   private int enemyCount;
   private int arenaWidth;
   private Image ghostImage;
   private Image tileImage;
   private int hudHeight;
   public int cameraPosition;
   private boolean aiControlled;
   private int leapTargetX;
   private int leapOffsetX;
   private int bossPhase;
   public byte difficulty;
   private int cameraX;
   private int countdownTicks;
   private int[] attackSlots;
   private boolean frameFreeze;
   private boolean fightStarted;
   public boolean followFacing;
   public static boolean debugMode;
   private boolean battleOver;
   private boolean edgeBounce;
   public SaveSlot hud;
   public int bestTime;
   public String label;
   public int bonusPoints;
   public int score;
   private boolean blockFlag;
   private boolean allowBackward;
   private byte blinkCounter;
   private boolean freezePending;
   private Random random;
   private boolean attackHit;
   private boolean comboReset;
   private Image bufferImage;
   private byte dragState;
   /**
    * 20 is Graphics.TOP|LEFT.
    */
   public static int anchor = 20;

   /**
    * The parameter is ignored and the gap is recomputed. A gap within one stepY counts as aligned,
    * since another step could overshoot.
    */
   private final void steerTowardTarget(int unused) {
      int gap = this.enemies[0].depthY - this.player.depthY;
      if (this.abs(gap) > this.enemies[0].stepY) {
         if (gap > 0) {
            // moveDir 1 lowers depthY and 2 raises it (see updateActorStates).
            if (this.enemies[0].moveDir != 1) {
               this.setAction(this.enemies[0], (byte) 1);
               return;
            }
         } else if (gap < 0) {
            if (this.enemies[0].moveDir != 2) {
               this.setAction(this.enemies[0], (byte) 2);
               return;
            }
         }
      } else {
         this.enemies[0].alignedY = true;
         if (this.enemies[0].action != this.enemies[0].actionIdle) {
            this.beginIdle(this.enemies[0]);
         }
      }
   }

   /**
    * delta is the enemy's x minus the player's. An attack pattern with no range entry makes the
    * enemy idle.
    */
   private final void adjustApproach(int delta) {
      int trigger;
      if (this.enemies[0].attackPattern[this.enemies[0].patternIndex] < this.enemies[0].attackRanges.length) {
         if ((trigger = this.enemies[0].attackRanges[this.enemies[0].attackPattern[this.enemies[0].patternIndex]]) > 0) {
            // When the enemy is level with the player or to its left, it retreats rather than
            // walking through the player.
            if (delta <= 0) {
               if (this.enemies[0].action != this.enemies[0].actionRetreat) {
                  this.advanceAlongPath(this.enemies[0], this.enemies[0].actionRetreat);
                  this.enemies[0].action = this.enemies[0].actionRetreat;
                  this.enemies[0].tick = 0;
               }
            } else if (this.abs(delta) < trigger) {
               this.enemies[0].alignedX = true;
               if (this.enemies[0].action != this.enemies[0].actionIdle) {
                  this.beginIdle(this.enemies[0]);
               }
            } else if (this.abs(delta) > this.clipWidth) {
               if (this.enemies[0].action != this.enemies[0].actionRun) {
                  this.advanceAlongPath(this.enemies[0], this.enemies[0].actionRun);
                  this.enemies[0].action = this.enemies[0].actionRun;
                  this.enemies[0].tick = 0;
               }
            } else if (this.enemies[0].moveDir != 3) {
               this.setAction(this.enemies[0], (byte) 3);
            }
         } else {
            this.enemies[0].alignedX = true;
            if (this.enemies[0].moveDir == 3) {
               this.beginIdle(this.enemies[0]);
            }
         }
      } else if (this.enemies[0].action != this.enemies[0].actionIdle) {
         this.beginIdle(this.enemies[0]);
      }
   }

   private final void updatePlayerMotion() {
      // Distances use the frame origin. When the player faces 4, its right edge is used instead.
      int enemyX = this.enemies[0].x + this.enemies[0].frame.originX;
      int playerX = this.player.x + this.player.frame.originX;
      if (this.player.facing == 4) {
         playerX += this.player.width;
      }
      // Pattern 5 does not steer. It waits for the current animation to finish, then counts as
      // aligned on both axes.
      if (this.enemies[0].attackPattern[this.enemies[0].patternIndex] == 5) {
         if (this.enemies[0].tick >= this.enemies[0].rightAnims[this.enemies[0].action].frameCount) {
            if (this.enemies[0].action != this.enemies[0].actionIdle) {
               this.beginIdle(this.enemies[0]);
            }
            this.enemies[0].alignedX = true;
            this.enemies[0].alignedY = true;
            if (this.enemies[0].cooldownTick == -2) {
               this.enemies[0].cooldownTick = 0;
            }
         }
      } else if (this.enemies[0].action == this.enemies[0].actionIdle || this.enemies[0].action == this.enemies[0].actionWalk) {
         this.enemies[0].alignedX = false;
         this.enemies[0].alignedY = false;
         // approachMode 1 closes the horizontal gap first. Other modes match depth first. Each
         // second axis is only checked once the first is aligned.
         if (this.enemies[0].approachMode == 1) {
            this.adjustApproach(enemyX - playerX);
            if (this.enemies[0].alignedX) {
               this.steerTowardTarget(this.enemies[0].depthY - this.player.depthY);
            }
         } else {
            this.steerTowardTarget(this.enemies[0].depthY - this.player.depthY);
            if (this.enemies[0].alignedY) {
               this.adjustApproach(enemyX - playerX);
            }
         }
      }
      // The enemy attacks only when aligned on both axes, ready and idle. Setting -2 keeps it from
      // attacking again until the attack animation ends and the cooldown has run.
      if (this.enemies[0].alignedX && this.enemies[0].alignedY && this.enemies[0].cooldownTick == -1 && this.enemies[0].action == this.enemies[0].actionIdle) {
         byte attackAction = (byte) (this.enemies[0].attackPattern[this.enemies[0].patternIndex] + this.enemies[0].attackActionBase);
         if (this.enemies[0].attackPattern[this.enemies[0].patternIndex] == 5) {
            attackAction = this.enemies[0].actionRetreat;
         }
         this.advanceAlongPath(this.enemies[0], attackAction);
         this.enemies[0].action = attackAction;
         this.enemies[0].tick = 0;
         this.enemies[0].cooldownTick = -2;
      }
      // cooldownTick has three states. -1 means ready, -2 means an attack is playing, and 0 and up
      // counts toward attackCooldown. This line only advances the counting state, and returns it
      // to ready when the count reaches attackCooldown.
      if (this.enemies[0].cooldownTick > -1 && ++this.enemies[0].cooldownTick >= this.enemies[0].attackCooldown) {
         this.enemies[0].cooldownTick = -1;
      }
      // The pattern advances every 30 ticks. Reaching index 10 calls layoutFirstPlayer.
      if (++this.enemies[0].patternTick >= 30) {
         this.enemies[0].patternIndex++;
         this.enemies[0].patternTick = 0;
         if (this.enemies[0].patternIndex == 10) {
            this.layoutFirstPlayer();
         }
      }
   }

   private final void updateActorStates() {
      // A frozen frame only redraws enemy 0. The AI, knockback and hit checks all wait.
      if (this.frameFreeze) {
         this.drawActor(this.enemies[0]);
         return;
      }
      switch (this.enemies[0].kind) {
case 1:
case 2:
case 3:
case 4:
         if (this.enemies[0].action != this.enemies[0].actionHurt && this.enemies[0].action != this.enemies[0].actionPushed) {
            this.bossPhase = 0;
            // A pending freeze takes effect only once the enemy is idle or walking, so an attack
            // or hurt animation is never frozen midway.
            if (this.freezePending && (this.enemies[0].action == this.enemies[0].actionIdle || this.enemies[0].action == this.enemies[0].actionWalk)) {
               this.freezePending = false;
               this.frameFreeze = true;
            }
            if (this.enemies[0].action == this.enemies[0].actionWalk) {
               switch (this.enemies[0].moveDir) {
case 1:
                  this.enemies[0].baseY -= this.enemies[0].stepY;
                  this.enemies[0].y -= this.enemies[0].stepY;
                  this.enemies[0].depthY -= this.enemies[0].stepY;
                  break;
case 2:
                  this.enemies[0].baseY += this.enemies[0].stepY;
                  this.enemies[0].y += this.enemies[0].stepY;
                  this.enemies[0].depthY += this.enemies[0].stepY;
                  break;
case 3:
                  this.enemies[0].baseX -= this.enemies[0].stepX;
                  this.enemies[0].x -= this.enemies[0].stepX;
                  this.enemies[0].anchorX -= this.enemies[0].stepX;
                  break;
case 4:
                  this.enemies[0].baseX += this.enemies[0].stepX;
                  this.enemies[0].x += this.enemies[0].stepX;
                  this.enemies[0].anchorX += this.enemies[0].stepX;
                  break;
                  
               }
            }
            // When an animation ends, idle loops and walking rolls a new attack choice. Anything
            // else returns to idle and, if it was an attack, starts the cooldown.
            if (this.enemies[0].tick >= this.enemies[0].rightAnims[this.enemies[0].action].frameCount) {
               if (this.enemies[0].action == this.enemies[0].actionIdle) {
                  this.advanceAlongPath(this.enemies[0], this.enemies[0].action);
                  this.enemies[0].tick = 0;
               } else if (this.enemies[0].action == this.enemies[0].actionWalk) {
                  this.rollAttackChoice(this.enemies[0]);
               } else {
                  this.beginIdle(this.enemies[0]);
                  if (this.enemies[0].cooldownTick == -2) {
                     this.enemies[0].cooldownTick = 0;
                  }
               }
            }
            break;
         }
         if (this.enemies[0].action == this.enemies[0].actionHurt) {
            int offset = 0;
            // hitLevel 0 pushes twice knockStep only within the first 2 * hurtDuration ticks.
            // Levels 1-2 push knockStep and levels 3-4 push double. Other levels give no push.
            switch (this.enemies[0].hitLevel) {
case 0:
               if (this.enemies[0].tick <= this.enemies[0].hurtDuration << 1) {
                  offset = this.enemies[0].knockStep << 1;
               }
               break;
case 1:
case 2:
               offset = this.enemies[0].knockStep;
               break;
case 3:
case 4:
               offset = this.enemies[0].knockStep << 1;
               break;
               
            }
            this.enemies[0].baseX += offset;
            this.enemies[0].x += offset;
         } else if (this.enemies[0].action == this.enemies[0].actionPushed) {
            this.enemies[0].baseX += this.enemies[0].knockStep;
            this.enemies[0].x += this.enemies[0].knockStep;
         }
         // On death, the order is the timer reward, both score updates, then the dialogue.
         if (this.enemies[0].health <= 0) {
            this.advanceTimer(this.enemies[0].rewardValue);
            this.updateScore(true, this.enemies[0]);
            this.updateScore(false, this.enemies[0]);
            this.showDialogue();
         } else if (this.enemies[0].tick >= this.enemies[0].hurtDuration) {
            this.beginIdle(this.enemies[0]);
            if (this.enemies[0].cooldownTick == -2) {
               this.enemies[0].cooldownTick = 0;
            }
         }
         // bossPhase counts ticks spent hurt or pushed, since normal states reset it. From the 5th
         // such tick, every 5th tick has a 30% escape chance. The >>> 1 makes the random value
         // non-negative, so % 100 falls in 0..99.
         if (++this.bossPhase >= 5 && this.bossPhase % 5 == 0 && (this.random.nextInt() >>> 1) % 100 < 30) {
            switch (this.enemies[0].kind) {
case 1:
            case 4:
               if (this.enemies[0].action != this.enemies[0].actionRetreat) {
                  this.advanceAlongPath(this.enemies[0], this.enemies[0].actionRetreat);
                  this.enemies[0].action = this.enemies[0].actionRetreat;
                  this.enemies[0].tick = 0;
               }
               break;
case 2:
case 3:
               this.leapTargetX = this.player.x + (this.clipWidth >> 1);
               // nextInt() % n can be negative, so the offset spans both sides of leapTargetX.
               // With clipWidth 176 it falls in -87..87.
               this.leapOffsetX = this.random.nextInt() % (this.clipWidth >> 1);
               this.advanceAlongPath(this.enemies[0], this.enemies[0].actionLeap);
               this.enemies[0].action = this.enemies[0].actionLeap;
               this.enemies[0].tick = 0;
               break;
               
            }
         }
         break;
         
      }
      this.drawActor(this.enemies[0]);
      this.updateAgainstTargets(this.enemies[0]);
      if (this.enemies[0].kind != 0 && this.enemies[0].health > 0) {
         if (this.enemies[0].facing == 4) {
            int rightEdge;
            // A frame with no image falls back to the sprite's own width for the right edge.
            if (this.enemies[0].frame.imageIndex < 0) {
               rightEdge = this.enemies[0].x + this.enemies[0].width;
            } else {
               rightEdge = this.enemies[0].x + this.enemies[0].imageWidths[this.enemies[0].frame.imageIndex];
            }
            if (rightEdge < this.cameraX) {
               game.drawCursorRight(this.graphics, this.cameraX, this.enemies[0].depthY - (this.enemies[0].height >> 1) - 3, 16776960);
            }
            if (this.enemies[0].x > this.cameraX + this.clipWidth) {
               game.drawCursorLeft(this.graphics, this.cameraX + this.clipWidth - 5, this.enemies[0].depthY - (this.enemies[0].height >> 1) - 3, 16776960);
            }
         }
      }
      // hitMark is cleared once the enemy has left the hurt action and played at least one tick.
      if (this.enemies[0].action != this.enemies[0].actionHurt && this.enemies[0].tick > 0) {
         this.enemies[0].hitMark = -1;
      }
   }

   public final void drawBackdrop() {
      this.graphics.setClip(0, 0, this.clipWidth, this.screenHeight);
      // The tiles only show on screens taller than the 146 px black band.
      if (this.screenHeight > 146) {
         // Tiles are 43 x 16. For example, clipWidth 176 needs 5 columns.
         final int columns = this.clipWidth / 43 + 1;
         final int rows = (this.hudHeight >> 4) + 1;
         for (int i = 0; i < columns; ++i) {
            for (int j = 0; j < rows; ++j) {
               this.graphics.drawImage(this.tileImage, i * 43, j << 4, GameScreen.anchor);
               // Anchor 36 is BOTTOM|LEFT, so the bottom rows stack upward from the screen's lower
               // edge.
               this.graphics.drawImage(this.tileImage, i * 43, this.screenHeight - (j << 4), 36);
            }
         }
      }
      this.graphics.setColor(0);
      this.graphics.fillRect(0, this.hudHeight, this.clipWidth, 146);
   }

   private final void drawScrolledScene() {
      this.drawBackdrop();
      // translate is cumulative, so everything drawn after this is shifted up by hudHeight.
      this.graphics.translate(0, -this.hudHeight);
   }

   private final void drawImageInView(final Image image, final int x, final int y, final int anchor) {
      // Only x is culled; both edges are inclusive.
      if (this.cameraX <= x + image.getWidth() && this.cameraX + this.clipWidth >= x) {
         this.graphics.drawImage(image, x, y, anchor);
      }
   }

   private final void scrollCameraLeft() {
      int offset = 0;
      int shift = 0;
      // offset is the player's position within the view. The camera moves only when the player
      // leaves the middle half. With clipWidth 176 that is outside 44..132. Near either arena end,
      // the shift instead pins the view to that end.
      if ((offset = this.player.frame.originX + this.player.x - this.cameraX) > this.clipWidth * 3 >> 2) {
         if (this.player.frame.originX + this.player.x > this.arenaWidth - (this.clipWidth >> 2)) {
            shift = (this.arenaWidth - this.clipWidth - this.cameraX) * -1;
         } else {
            shift = (offset - (this.clipWidth * 3 >> 2)) * -1;
         }
      } else if (offset < this.clipWidth >> 2) {
         if (this.player.frame.originX + this.player.x < this.clipWidth >> 2) {
            shift = this.cameraX;
         } else {
            shift = (this.clipWidth >> 2) - offset;
         }
      }
      if (shift != 0) {
         // Shifts larger than 3 px are cut to a third per frame, so the camera eases in. For
         // example, 30 px moves 10 this frame. A negative shift moves the camera right, because
         // cameraX is minus the translation.
         if (this.abs(shift) > 3) {
            shift /= 3;
         }
         this.graphics.translate(shift, 0);
      }
   }

   private final void scrollCameraRight() {
      int shift = 0;
      final int playerX = this.player.frame.originX + this.player.x;
      // Facing 4 places the player at a quarter of the view, leaving room ahead on the right.
      // Other facings place the player at three quarters. Unlike scrollCameraLeft, this method
      // always translates, even by 0.
      if (this.player.facing == 4) {
         if (playerX < this.clipWidth >> 2) {
            shift = this.cameraX;
         } else if (playerX > this.arenaWidth - (this.clipWidth * 3 >> 2)) {
            shift = (this.arenaWidth - this.clipWidth - this.cameraX) * -1;
         } else {
            shift = (playerX - this.cameraX - (this.clipWidth >> 2)) * -1;
         }
      } else if (playerX < this.clipWidth * 3 >> 2) {
         shift = this.cameraX;
      } else if (playerX > this.arenaWidth - (this.clipWidth >> 2)) {
         shift = (this.arenaWidth - this.clipWidth - this.cameraX) * -1;
      } else {
         shift = (playerX - this.cameraX - (this.clipWidth * 3 >> 2)) * -1;
      }
      if (this.abs(shift) > 3) {
         shift /= 3;
      }
      this.graphics.translate(shift, 0);
   }

   private final void drawRoadSurface() {
      this.cameraX = -this.graphics.getTranslateX();
      this.graphics.setClip(this.cameraX, this.hudHeight << 1, this.clipWidth, 146);
      // The camera only follows the player in drag state 102. In any other state the translation
      // set earlier is kept.
      if (this.dragState == 102) {
         if (this.cameraX < 0) {
            this.edgeBounce = true;
            if (this.abs(this.cameraX) > 3) {
               // While the view sits left of the arena start, this eases it back by a third of the
               // gap per frame. For example, cameraX -30 becomes -20 after one step. Once it
               // reaches 0 or more, AI mode starts the level; otherwise the bounce flag is
               // cleared.
               this.graphics.translate(this.cameraX / 3, 0);
            } else {
               this.graphics.translate(this.cameraX, 0);
            }
            this.cameraX = -this.graphics.getTranslateX();
            if (this.cameraX >= 0) {
               if (this.aiControlled) {
                  this.startLevel();
               } else {
                  this.edgeBounce = false;
               }
            }
         } else {
            if (!this.aiControlled) {
               this.edgeBounce = false;
            }
            if (this.followFacing) {
               this.scrollCameraRight();
            } else {
               this.scrollCameraLeft();
            }
            this.cameraX = -this.graphics.getTranslateX();
         }
      }
      // Any other difficulty leaves the previous colour in effect.
      switch (this.difficulty) {
case 1:
         this.graphics.setColor(2047807);
         break;
case 2:
         this.graphics.setColor(7167802);
         break;
case 3:
         this.graphics.setColor(2039615);
         break;
case 4:
      case 5:
         this.graphics.setColor(8331071);
         break;
         
      }
      this.graphics.setClip(this.cameraX, (this.hudHeight << 1) - 25, this.clipWidth, 171);
      this.graphics.fillRect(this.cameraX, (this.hudHeight << 1) - 25, this.clipWidth, 171);
      final int width = this.ghostImage.getWidth();
      int cameraX = this.cameraX;
      // The backdrop scrolls slower than the camera (parallax)
      if (this.arenaWidth != this.clipWidth) {
         // Over the full scroll range (0 to arenaWidth - clipWidth) the backdrop lags the camera
         // by exactly one image width. With width 64, range 320 and cameraX 160, the lag is 32.
         // The guard avoids dividing by zero when the arena is as wide as the screen.
         cameraX -= this.cameraX * width * 1 / (this.arenaWidth - this.clipWidth);
      }
      int lag;
      // Drawing starts one image before the one under the view's left edge. Drawing clipWidth /
      // width + 3 copies leaves a spare tile on both sides.
      int first = (lag = this.cameraX - cameraX) / width;
      first--;
      int last = first + this.clipWidth / width + 3;
      this.graphics.setClip(0, this.screenHeight - 171, 1000, 171);
      for (int i = first; i < last; ++i) {
         this.drawImageInView(this.ghostImage, cameraX + i * width, (this.hudHeight << 1) - 25, GameScreen.anchor);
      }
   }

   private final void updateCountdown() {
      if (this.fightStarted) {
         if (!this.freezePending) {
            this.frameFreeze = true;
         }
         // Every listed player kind resets the countdown and advances the player one tick. Other
         // kinds change neither.
         switch (this.player.kind) {
case 0:
            this.countdownTicks = 0;
            this.player.tick++;
            break;
case 1:
            this.countdownTicks = 0;
            this.player.tick++;
            break;
case 2:
            this.countdownTicks = 0;
            this.player.tick++;
            break;
case 3:
            this.countdownTicks = 0;
            this.player.tick++;
            break;
            
         }
         this.fightStarted = false;
      }
      // On the first countdown tick, each enemy is struck at a point near its centre, jittered by
      // -4..4 px on each axis.
      if (this.countdownTicks == 1) {
         for (int i = 0; i < this.enemyCount; ++i) {
            this.enemies[i].hitX = this.enemies[i].x + (this.enemies[i].width >> 1) + this.random.nextInt() % 5;
            this.enemies[i].hitY = this.enemies[i].y + this.enemies[i].offsetY + (this.enemies[i].height >> 1) + this.random.nextInt() % 5;
            this.attack(this.player, this.enemies[i]);
         }
      }
      // A pending freeze holds the countdown.
      if (!this.freezePending) {
         ++this.countdownTicks;
      }
      // attackSlots needs an entry for every player kind.
      if (this.countdownTicks >= this.attackSlots[this.player.kind]) {
         this.beginIdle(this.player);
         this.frameFreeze = false;
         this.comboReset = false;
         this.attackHit = true;
      }
   }

   private final void drawSpriteShadow(final Sprite sprite) {
      // The shadow's top-left corner sits 12 px up and left of the hit point.
      this.graphics.drawImage(this.bufferImage, sprite.hitX - 12, sprite.hitY - 12, GameScreen.anchor);
   }

   private final void drawHealthBar(final Sprite sprite) {
      int left = sprite.x;
      int barWidth = 0;
      if (sprite.frame.imageIndex >= 0) {
         barWidth = sprite.imageWidths[sprite.frame.imageIndex];
      }
      if (barWidth < 20) {
         barWidth = 20;
      }
      // Facing 3 anchors at the right edge, so the bar extends left from x.
      if (sprite.facing == 3) {
         left -= barWidth;
      }
      final int top = sprite.depthY - 4;
      this.graphics.setColor(0);
      this.graphics.drawLine(left + 2, top + 3, left + barWidth - 3, top + 3);
      // The nested rectangles narrow by 4, 8 and 12 px. A 20 px minimum width leaves the innermost
      // one 1 px wide rather than negative.
      this.graphics.drawRect(left + 3, top + 2, barWidth - 7, 2);
      this.graphics.drawRect(left + 5, top + 1, barWidth - 11, 4);
      this.graphics.drawRect(left + 9, top, barWidth - 19, 6);
   }

   private final void drawActor(final Sprite sprite) {
      int frameIdx = 0;
      byte shownAction = sprite.action;
      if (sprite.action == sprite.actionHurtHeavy) {
         shownAction = sprite.actionHurt;
      } else if (sprite.action == sprite.actionDownHold) {
         shownAction = sprite.actionDown;
      }
      if (sprite.isPlayer) {
         if (sprite.action == sprite.actionGetUp) {
            shownAction = sprite.actionDown;
         }
      }
      if (sprite.facing == 4) {
         // tick modulo the frame count makes every animation loop. The modulo is taken on the
         // shown action, which may differ from sprite.action.
         frameIdx = sprite.tick % sprite.rightAnims[shownAction].frameCount;
      } else {
         frameIdx = sprite.tick % sprite.leftAnims[shownAction].frameCount;
      }
      // While frozen, the frame, the position and the tick (see the end of this method) all stay
      // unchanged, so the actor redraws identically.
      if (!this.frameFreeze) {
         if (sprite.facing == 4) {
            sprite.frame = sprite.rightAnims[shownAction].frames[frameIdx];
         } else {
            sprite.frame = sprite.leftAnims[shownAction].frames[frameIdx];
         }
         sprite.x += sprite.frame.dx;
         sprite.y += sprite.frame.dy;
      }
      // During a dash, baseX follows the moved position.
      if (sprite.action == sprite.actionDash || sprite.action == sprite.actionDashEnd) {
         sprite.baseX = sprite.x;
      }
      Image image = null;
      int imageWidth = 0;
      int width = 0;
      // For facing 3, sprite.x is the right edge, so the image's left edge is x + 1 - imageWidth.
      // For facing 4, x is the left edge.
      if (sprite.frame.imageIndex >= 0) {
         if (sprite.facing == 3) {
            width = sprite.x + 1 - sprite.imageWidths[sprite.frame.imageIndex];
            image = sprite.leftImages[sprite.frame.imageIndex];
            imageWidth = sprite.imageWidths[sprite.frame.imageIndex];
            if (width < 0) {
               // The kind 1 player's special move may cross the left arena edge. Only its drawing
               // is clamped; its position is not.
               if (sprite.isPlayer && sprite.kind == 1 && shownAction == sprite.actionSpecial) {
                  width = 0;
               } else {
                  width = 0;
                  sprite.x = sprite.imageWidths[sprite.frame.imageIndex] + 1;
               }
            } else if (width > this.arenaWidth - sprite.imageWidths[sprite.frame.imageIndex]) {
               // After the battle ends, the right edge is clamped only when allowBackward is set.
               if (!this.battleOver || this.allowBackward) {
                  width = this.arenaWidth - sprite.imageWidths[sprite.frame.imageIndex];
                  sprite.x = this.arenaWidth;
               }
            }
         } else {
            width = sprite.x;
            image = sprite.rightImages[sprite.frame.imageIndex];
            imageWidth = sprite.imageWidths[sprite.frame.imageIndex];
            if (width < 0) {
               width = 0;
               sprite.x = 0;
            } else if (width > this.arenaWidth - sprite.imageWidths[sprite.frame.imageIndex]) {
               if (sprite.isPlayer && sprite.kind == 1 && shownAction == sprite.actionSpecial) {
                  width = this.arenaWidth - sprite.imageWidths[sprite.frame.imageIndex];
               } else if (this.battleOver) {
                  if (sprite.isPlayer && this.allowBackward) {
                     width = this.arenaWidth - sprite.imageWidths[sprite.frame.imageIndex];
                     sprite.x = width;
                  }
               } else if (!this.aiControlled || sprite.isPlayer) {
                  width = this.arenaWidth - sprite.imageWidths[sprite.frame.imageIndex];
                  sprite.x = width;
               }
            }
         }
      } else if (sprite.facing == 3) {
         // Frames without an image use a 6-px placeholder width for clamping.
         if ((width = sprite.x - 5) < 0) {
            width = 0;
            sprite.x = 7;
         } else if (width > this.arenaWidth - 6) {
            width = this.arenaWidth - 6;
            sprite.x = this.arenaWidth;
         }
      } else if ((width = sprite.x) < 0) {
         width = 0;
         sprite.x = 0;
      } else if (width > this.arenaWidth - 6) {
         width = this.arenaWidth - 6;
         sprite.x = width;
      }
      // Keep the actor's depth inside the walkable band of the road
      if (sprite.depthY > this.screenHeight) {
         // Depth is kept within the 74 px above screenHeight. baseY, y and depthY move together so
         // their differences are kept.
         final int shift = this.screenHeight - sprite.depthY;
         sprite.baseY += shift;
         sprite.y += shift;
         sprite.depthY += shift;
      } else if (sprite.depthY < this.screenHeight - 74) {
         final int shift = this.screenHeight - 74 - sprite.depthY;
         sprite.baseY += shift;
         sprite.y += shift;
         sprite.depthY += shift;
      }
      if (sprite.isPlayer && this.blockFlag) {
         // A blocking player is drawn on two frames out of every three, which makes it blink.
         if (this.blinkCounter++ % 3 != 0) {
            this.drawHealthBar(sprite);
            if (image != null && width < this.cameraX + this.clipWidth && width + imageWidth > this.cameraX) {
               this.graphics.drawImage(image, width, sprite.y + sprite.offsetY, GameScreen.anchor);
            }
         }
      } else {
         this.drawHealthBar(sprite);
         if (image != null && width < this.cameraX + this.clipWidth && width + imageWidth > this.cameraX) {
            this.graphics.drawImage(image, width, sprite.y + sprite.offsetY, GameScreen.anchor);
         }
      }
      // Sound cues are read from rightAnims whatever the facing. An x of -1 means no sound. Cues
      // are skipped while frozen or hurt.
      if (sprite.rightAnims[shownAction].frames[frameIdx].x != -1) {
         if (!this.frameFreeze && shownAction != sprite.actionHurt) {
            if (GameScreen.game.soundPlayer.tryPlay(sprite.rightAnims[shownAction].frames[frameIdx].x, sprite.rightAnims[shownAction].frames[frameIdx].y)) {
               GameScreen.game.soundPlayer.play();
            }
         }
      }
      if (sprite.frame.hasParts) {
         for (int i = 0; i < sprite.frame.partCount; ++i) {
            if (sprite.frame.partImages[i] >= 0) {
               final int partWidth = sprite.partImageWidths[sprite.frame.partImages[i]];
               Image partImage = null;
               int partX = 0;
               if (sprite.facing == 3) {
                  partX = sprite.x + 1 + sprite.frame.partX[i] - sprite.partImageWidths[sprite.frame.partImages[i]];
                  partImage = sprite.leftPartImages[sprite.frame.partImages[i]];
                  if (partX < 0) {
                     if (sprite.isPlayer && sprite.kind == 1 && shownAction == sprite.actionSpecial) {
                        partX = 1 + sprite.frame.partX[i] - sprite.partImageWidths[sprite.frame.partImages[i]];
                     }
                  }
               } else {
                  partX = sprite.x + sprite.frame.partX[i];
                  partImage = sprite.rightPartImages[sprite.frame.partImages[i]];
                  if (partX > this.arenaWidth && sprite.isPlayer && sprite.kind == 1 && shownAction == sprite.actionSpecial) {
                     partX = this.arenaWidth + sprite.frame.partX[i];
                  }
               }
               if (partX < this.cameraX + this.clipWidth && partX + partWidth > this.cameraX) {
                  this.graphics.drawImage(partImage, partX, sprite.y + sprite.frame.partY[i] + sprite.offsetY, GameScreen.anchor);
               }
            }
         }
      }
      if (!this.frameFreeze) {
         ++sprite.tick;
      }
   }

}
