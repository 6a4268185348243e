package unnamed;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Callback {
    private String[] bossNames = {"神奇先生", "隐身女侠", "霹雳火", "岩石巨人"};
    private Graphics graphics;
    private int clipWidth;
    private int screenHeight;
    public static GameCanvas game;

    private byte[] attackCooldownFrames = {2, 2, 2, 4};
    private int closeTimer;
    private int delay;
    private int attackFrame;
    private int gapCount;
    private int lastSpawn;
    private boolean finishState;
    public int selectedIndex;
    public Sprite player;
    private Sprite[] enemies;
    private int enemyCount;
    private int arenaWidth;
    private int[] drawKeys;
    private int[] drawOrder;
    private Image ghostImage;
    private Image pauseImage;
    private int hudHeight;
    private int attackTimer;
    public int cameraPosition;
    private byte[][] defFrames;
    private Group[] effects;
    private int currentSet;
    public boolean gameOver;
    private boolean showBossBar;
    private boolean bossMode;
    private Image corpseImage;
    private Image remainsImage;
    private Image leftSoftkeyImage;
    private Image rightSoftkeyImage;
    private byte comboIdleTicks;
    public byte stage;
    private int cameraX;
    private int flashState;
    private boolean frozen;
    private boolean fightStarted;
    private int experience;
    public boolean ready;
    public static boolean enabled;
    private boolean allDefeated;
    private boolean wrapArena;
    private int lastHitEnemy;
    private int comboCount;
    private boolean aiPaused;
    private String scriptLine;
    private String scriptText;
    private boolean fromSave;
    private boolean restart;
    public HudData hud;
    public int playerX;
    public int comboBonus;
    public int bestTime;
    public String label;
    public int bonusPoints;
    public int money;
    private int bounceFrame;
    private int bounceOffset;
    private int bounceCount;
    private boolean bonusShown;
    private boolean bonusCounted;
    private boolean resultShown;
    private byte resultStep;
    public byte combo;
    private boolean bossInRange;
    private Random rand;
    private boolean hitThisFrame;
    private boolean resetCombo;
    private boolean pendingIntro;

    private final void updateActor(Sprite sprite) {
        int shift;
        int reach;
        if (sprite.visible) {
            // This checks the player's substate, not this sprite's. After the switch the player is
            // no longer in slotI, so it does not repeat.
            if (fightStarted && player.substate == player.slotI) {
                player.substate = player.slotW;
                player.delay = 0;
                bossInRange = false;
                fightStarted = true;
                // bossInRange is set only for a boss whose index is not 0 and whose cooldown plus
                // current frame is below its maxHitpoints.
                if (bossMode && enemies[0].index != 0 && (reach = enemies[0].cooldown + enemies[0].state.frame) < enemies[0].maxHitpoints) {
                    bossInRange = true;
                }
            }
        } else if (frozen) {
            this.drawActor(sprite);
            return;
        }
        // slotW hands control to the countdown and returns before drawing, hit checks and edge
        // arrows.
        if (sprite.substate == sprite.slotW) {
            this.updateCountdown();
            return;
        }
        if (sprite.substate == sprite.slotI) {
            if (sprite.delay >= sprite.idleAnims[sprite.substate].count) {
                this.advanceAlongPath(sprite, sprite.slotI);
                sprite.delay = 0;
            }
        } else if (sprite.substate == sprite.slotJ) {
            // Facings 1 and 2 move x, cooldown and maxHitpoints together by velocityX. Facings 3
            // and 4 move timer, frameCount and damage by speed, so each group stays in step.
            switch (sprite.facing) {
                case 1:
                    sprite.x -= sprite.velocityX;
                    sprite.cooldown -= sprite.velocityX;
                    sprite.maxHitpoints -= sprite.velocityX;
                    break;
                case 2:
                    sprite.x += sprite.velocityX;
                    sprite.cooldown += sprite.velocityX;
                    sprite.maxHitpoints += sprite.velocityX;
                    break;
                case 3:
                    sprite.timer -= sprite.speed;
                    sprite.frameCount -= sprite.speed;
                    sprite.damage -= sprite.speed;
                    break;
                case 4:
                    sprite.timer += sprite.speed;
                    sprite.frameCount += sprite.speed;
                    sprite.damage += sprite.speed;
                    break;
                default:
                    break;
            }

            if (sprite.delay >= sprite.idleAnims[sprite.substate].count) {
                this.advanceAlongPath(sprite, sprite.slotJ);
                sprite.delay = 0;
                // Actors with visible false pick a fresh behavior each time the walk cycle ends.
                if (!sprite.visible) {
                    this.chooseBehavior(sprite);
                }
            }
        } else if (sprite.substate == sprite.slotK) {
            if (sprite.delay >= sprite.idleAnims[sprite.substate].count) {
                this.beginIdle(sprite);
            }
        } else if (sprite.substate == sprite.slotL) {
            if (sprite.delay >= sprite.idleAnims[sprite.substate].count) {
                this.beginIdle(sprite);
            }
        } else if (sprite.substate == sprite.slotM) {
            if (sprite.delay >= sprite.idleAnims[sprite.substate].count) {
                // jumping 1 chains into slotN. 127 replays slotM, spends one combo and resets
                // attackTimer to combo * 10, e.g. combo 8 becomes 7 and attackTimer becomes 70.
                if (sprite.jumping == 1) {
                    this.advanceAlongPath(sprite, sprite.slotN);
                    sprite.substate = sprite.slotN;
                } else if (sprite.jumping == 127) {
                    this.advanceAlongPath(sprite, sprite.slotM);
                    sprite.substate = sprite.slotM;
                    sprite.jumping = 0;
                    this.combo--;
                    this.attackTimer = this.combo * 10;
                } else {
                    this.beginIdle(sprite);
                    sprite.jumping = -1;
                }

                sprite.delay = 0;
                // lastHit -2 is cleared only when the animation completes.
                if (sprite.lastHit == -2) {
                    sprite.lastHit = 0;
                }
            }
        } else if (sprite.substate == sprite.slotN) {
            if (sprite.delay >= sprite.idleAnims[sprite.slotN].count) {
                // jumping 4 chains into slotQ. 127 replays slotN and sets jumping back to 1, so
                // the chain can go on.
                if (sprite.jumping == 4) {
                    this.advanceAlongPath(sprite, sprite.slotQ);
                    sprite.substate = sprite.slotQ;
                } else if (sprite.jumping == 127) {
                    this.advanceAlongPath(sprite, sprite.slotN);
                    sprite.substate = sprite.slotN;
                    sprite.jumping = 1;
                    this.combo--;
                    this.attackTimer = this.combo * 10;
                } else {
                    this.beginIdle(sprite);
                    sprite.jumping = -1;
                }

                sprite.delay = 0;
                if (sprite.lastHit == -2) {
                    sprite.lastHit = 0;
                }
            }
        } else if (sprite.substate != sprite.slotO && sprite.substate != sprite.slotP && sprite.substate != sprite.slotQ) {
            if (sprite.substate == sprite.slotR || sprite.substate == sprite.slotS) {
                if (sprite.delay >= sprite.idleAnims[sprite.substate].count) {
                    if (sprite.jumping == 127) {
                        this.advanceAlongPath(sprite, sprite.substate);
                        sprite.substate = sprite.substate;
                        sprite.jumping = 6;
                        this.combo--;
                        this.attackTimer = this.combo * 10;
                    } else {
                        this.beginIdle(sprite);
                        sprite.jumping = -1;
                    }

                    sprite.delay = 0;
                }
            } else if (sprite.substate == sprite.slotT) {
                // aiState counts frames spent in slotT, starting at 1. It is reset to -1 below
                // whenever the actor is in any other substate.
                if (sprite.aiState <= 0) {
                    sprite.aiState = 1;
                } else {
                    ++sprite.aiState;
                }

                int move = 0;
                switch (sprite.landing) {
                    case 0:
                        // Landing 0 slides at half speed only during the first half of
                        // knockDuration, then stops.
                        if (sprite.delay <= sprite.knockDuration >> 1) {
                            move = sprite.knockSpeed >> 1;
                        }
                        break;
                    case 1:
                        move = sprite.knockSpeed;
                        break;
                    case 3:
                        move = sprite.knockSpeed * 3;
                        break;
                    case 5:
                        move = sprite.knockSpeed << 1;
                        break;
                    case 6:
                        // Landing 6 covers one screen width over knockDuration frames, e.g. 176 /
                        // 8 = 22 pixels per frame; knockDuration must not be zero here.
                        move = this.clipWidth / sprite.knockDuration;
                }

                // Direction 3 pushes toward smaller x; landings 2 and 4 leave move at 0.
                if (sprite.knockDirection == 3) {
                    move *= -1;
                }

                sprite.timer += move;
                sprite.frameCount += move;
                // While the sprite is above its ground line (y below hitpoints), an extra push of
                // twice knockSpeed is added: toward larger x for direction 4, toward smaller x for
                // any other direction.
                if (sprite.y < sprite.hitpoints) {
                    if (sprite.knockDirection == 4) {
                        sprite.timer += sprite.knockSpeed << 1;
                        sprite.frameCount += sprite.knockSpeed << 1;
                    } else {
                        sprite.timer -= sprite.knockSpeed << 1;
                        sprite.frameCount -= sprite.knockSpeed << 1;
                    }
                }

                if (sprite.delay >= sprite.knockDuration) {
                    // Landings 2 and 3 always fall through slotV. The others recover to idle on
                    // their feet if lifetime remains, with the facing taken from knockDirection.
                    if (sprite.landing != 2 && sprite.landing != 3) {
                        if (sprite.lifetime > 0) {
                            sprite.y = sprite.hitpoints;
                            if (sprite.knockDirection == 4) {
                                sprite.animFrame = 3;
                            } else {
                                sprite.animFrame = 4;
                            }

                            this.beginIdle(sprite);
                            if (sprite.lastHit == -2) {
                                sprite.lastHit = 0;
                            }
                        } else {
                            this.advanceAlongPath(sprite, sprite.slotV);
                            sprite.substate = sprite.slotV;
                            sprite.delay = 0;
                        }
                    } else {
                        this.advanceAlongPath(sprite, sprite.slotV);
                        sprite.substate = sprite.slotV;
                        sprite.delay = 0;
                    }
                }
            } else if (sprite.substate == sprite.slotU) {
                shift = 0;
                switch (sprite.landing) {
                    case 0:
                        if (sprite.delay <= sprite.knockDuration >> 1) {
                            shift = sprite.knockSpeed >> 1;
                        }
                        break;
                    case 1:
                        shift = sprite.knockSpeed;
                        break;
                    case 2:
                        shift = sprite.knockSpeed;
                        break;
                    case 3:
                        shift = sprite.knockSpeed * 3;
                        break;
                    case 4:
                        shift = sprite.knockSpeed;
                        break;
                    case 5:
                        shift = sprite.knockSpeed << 1;
                        break;
                    case 6:
                        shift = sprite.knockSpeed << 2;
                }

                if (sprite.knockDirection == 3) {
                    // Direction 3 reverses and doubles the slide, e.g. knockSpeed 4 with landing 1
                    // gives +4 one way and -8 the other.
                    shift *= -2;
                }

                sprite.timer += shift;
                sprite.frameCount += shift;
            } else if (sprite.substate == sprite.slotV) {
                if (sprite.anchorX == -1) {
                    // The vertical step is 3 - delay: delay 1 rises 2, delay 3 holds and delay 5
                    // falls 2, giving a small hop before slotX once y is back to 0 or more.
                    sprite.y -= 2 - (sprite.delay - 1);
                    if (sprite.knockDirection == 4) {
                        ++sprite.frameCount;
                        ++sprite.timer;
                    } else {
                        sprite.frameCount += -1;
                        sprite.timer += -1;
                    }

                    if (sprite.y >= 0) {
                        sprite.substate = sprite.slotX;
                        sprite.delay = 0;
                    }
                }
            } else if (sprite.substate == sprite.slotX) {
                if (sprite.delay >= 10) {
                    if (sprite.lifetime > 0) {
                        this.beginIdle(sprite);
                        if (sprite.lastHit == -2) {
                            sprite.lastHit = 0;
                        }
                    } else {
                        // The visible actor keeps the slotV animation while entering slotY; others
                        // load the slotY animation.
                        if (sprite.visible) {
                            this.advanceAlongPath(sprite, sprite.slotV);
                        } else {
                            this.advanceAlongPath(sprite, sprite.slotY);
                        }

                        sprite.substate = sprite.slotY;
                        sprite.delay = 0;
                    }
                }
            } else if (sprite.substate == sprite.slotY) {
                if (sprite.visible) {
                    // delay++ > 5 is first true when delay was 6, so handleDeath runs on the
                    // seventh frame.
                    if ((sprite.delay++) > 5) {
                        this.handleDeath(sprite);
                    }
                } else if (sprite.idleAnims[sprite.substate].count == 1) {
                    // Single-frame death animations blink: paused follows bit 1 of delay, and on
                    // paused frames the early return skips drawing.
                    if ((sprite.delay >> 1) % 2 == 0) {
                        sprite.paused = true;
                    } else {
                        sprite.paused = false;
                    }

                    if (sprite.paused) {
                        if ((sprite.delay++) > 10) {
                            this.handleDeath(sprite);
                        }

                        return;
                    }
                } else if (sprite.delay >= sprite.idleAnims[sprite.substate].count - 1) {
                    this.handleDeath(sprite);
                }
            }
        } else if (sprite.delay >= sprite.idleAnims[sprite.substate].count) {
            if (sprite.jumping == 6) {
                this.advanceAlongPath(sprite, sprite.slotS);
                sprite.substate = sprite.slotS;
            } else if (sprite.jumping == 127) {
                this.advanceAlongPath(sprite, sprite.substate);
                sprite.substate = sprite.substate;
                sprite.jumping = 4;
                this.combo--;
                this.attackTimer = this.combo * 10;
            } else {
                this.beginIdle(sprite);
                sprite.jumping = -1;
            }

            sprite.delay = 0;
            if (sprite.lastHit == -2) {
                sprite.lastHit = 0;
            }
        }

        // anchorY counts up to animTimer and then returns to -1.
        if (sprite.anchorY != -1) {
            if ((sprite.anchorY++) >= sprite.animTimer) {
                sprite.anchorY = -1;
            }
        }

        if (sprite.anchorX >= 0) {
            // Launch arc: anchorX 0 lifts 15, anchorX 5 lifts nothing and anchorX 7 drops 6, so
            // the sprite rises and then falls until y reaches 0 and is clamped.
            sprite.y -= (5 - sprite.anchorX) * 3;
            // Once the arc is past its peak and within 15 of the ground line, the actor switches
            // to slotV.
            if (sprite.anchorX >= 5 && sprite.y - sprite.hitpoints > -15 && sprite.substate != sprite.slotV) {
                sprite.substate = sprite.slotV;
            }

            ++sprite.anchorX;
            if (sprite.y >= 0) {
                sprite.y = 0;
                sprite.anchorX = -1;
                sprite.delay = 0;
            }
        }

        this.drawActor(sprite);
        // Only these attack and death substates test contact against targets.
        if (sprite.substate == sprite.slotL || sprite.substate == sprite.slotM || sprite.substate == sprite.slotN || sprite.substate == sprite.slotO || sprite.substate == sprite.slotP || sprite.substate == sprite.slotQ || sprite.substate == sprite.slotR || sprite.substate == sprite.slotS || sprite.substate == sprite.slotY) {
            this.updateAgainstTargets(sprite);
        }

        // Off-screen enemies get an arrow at the screen edge
        if (!sprite.visible) {
            // shift is the sprite's far edge, taken from hitX of the current frame or from
            // direction when there is no frame. The arrow is yellow and is drawn half a sprite
            // height above maxHitpoints.
            if (sprite.animFrame == 4) {
                if (sprite.state.frameIndex < 0) {
                    shift = sprite.frameCount + sprite.direction;
                } else {
                    shift = sprite.frameCount + sprite.hitX[sprite.state.frameIndex];
                }

                if (shift < this.cameraX) {
                    game.drawCursorRight(this.graphics, this.cameraX, sprite.maxHitpoints - (sprite.height >> 1) - 3, 16776960);
                }

                if (sprite.frameCount > this.cameraX + this.clipWidth) {
                    game.drawCursorLeft(this.graphics, this.cameraX + this.clipWidth - 5, sprite.maxHitpoints - (sprite.height >> 1) - 3, 16776960);
                }
            } else {
                if (sprite.state.frameIndex < 0) {
                    shift = sprite.frameCount - sprite.direction;
                } else {
                    shift = sprite.frameCount - sprite.hitX[sprite.state.frameIndex];
                }

                if (sprite.frameCount < this.cameraX) {
                    game.drawCursorRight(this.graphics, this.cameraX, sprite.maxHitpoints - (sprite.height >> 1) - 3, 16776960);
                }

                if (shift > this.cameraX + this.clipWidth) {
                    game.drawCursorLeft(this.graphics, this.cameraX + this.clipWidth - 5, sprite.maxHitpoints - (sprite.height >> 1) - 3, 16776960);
                }
            }
        }

        // target is cleared every frame except in slotT; in slotU it survives while delay is at
        // most 1.
        if (sprite.substate != sprite.slotT) {
            if (sprite.substate == sprite.slotU) {
                if (sprite.delay > 1) {
                    sprite.target = -1;
                }
            } else {
                sprite.target = -1;
            }

            sprite.aiState = -1;
        }

    }

    /**
     * active true counts one more continue in experience, refills the player and knocks back every
     * enemy still in play with 5 damage. Enemies with active true are already out of lives.
     */
    public final void setActive(boolean active) {
        int unused;
        if (active) {
            ++this.experience;
            this.resetPlayerState();
            this.player.paused = true;
            this.player.aiState = -1;
            this.beginIdle(this.player);
            unused = 0;

            for (int i = 0; i < this.enemyCount; ++i) {
                if (!this.enemies[i].active) {
                    this.enemies[i].lifetime -= 5;
                    // The boss gets landing 0 and sound 14. Other enemies play the sound stored in
                    // the first item of their slotT animation.
                    if (this.bossMode && this.enemies[i].index == 0) {
                        this.enemies[0].landing = 0;
                        if (game.soundPlayer.tryPlay((byte) 14, (byte) 1)) {
                            game.soundPlayer.play();
                        }
                    } else if (game.soundPlayer.tryPlay(this.enemies[i].idleAnims[this.enemies[i].slotT].items[0].x, this.enemies[i].idleAnims[this.enemies[i].slotT].items[0].y)) {
                        game.soundPlayer.play();
                    }

                    this.applyHit(this.enemies[i], true, this.player);
                    this.enemies[i].target = -1;
                }
            }

            this.fightStarted = false;
        } else {
            // closeTimer 0 starts the count in handleDeath; a negative value takes the save or
            // continue path instead.
            this.closeTimer = 0;
        }

    }

    private final void handleDeath(Sprite sprite) {
        // visible false is an enemy; otherwise this is the player's death.
        if (!sprite.visible) {
            this.playSound(3);
            this.addKill(sprite.hurtType);
            this.updateScore(true, sprite);
            if (this.lastHitEnemy == sprite.id) {
                this.lastHitEnemy = -1;
            }
            // Respawn at a screen edge while lives remain
            if (--sprite.lives >= 0) {
                // Lifetime refills to score, the full amount.
                sprite.lifetime = sprite.score;
                // If the camera is within direction of the arena's left end, the enemy enters from
                // the right. If it is within direction of the right end, the enemy enters from the
                // left. Otherwise the side is random.
                if (this.cameraX < sprite.direction) {
                    sprite.frameCount = this.cameraX + this.clipWidth + sprite.direction;
                    sprite.animFrame = 3;
                } else if (this.arenaWidth - (this.cameraX + this.clipWidth) < sprite.direction) {
                    sprite.frameCount = this.cameraX - sprite.direction;
                    sprite.animFrame = 4;
                } else if (this.rand.nextInt() % 2 == 0) {
                    sprite.frameCount = this.cameraX - sprite.direction;
                    sprite.animFrame = 4;
                } else {
                    sprite.frameCount = this.cameraX + this.clipWidth + sprite.direction;
                    sprite.animFrame = 3;
                }
                sprite.x = this.effects[this.currentSet].items[sprite.spawnIndex].start;
                sprite.y = sprite.hitpoints;
                sprite.delay = 0;
                sprite.lastHit = -1;
                sprite.holdFlag = false;
                sprite.hitFlag = false;
                sprite.paused = false;
                sprite.target = -1;
                sprite.aiState = -1;
                this.resetSprite(sprite);
                this.beginIdle(sprite);
                return;
            }
            // With no lives left the enemy is marked active, meaning done. allDefeated becomes
            // true only when every enemy is done, and stays unchanged if enemyCount is 0.
            sprite.active = true;
            for (int i = 0; i < this.enemyCount; ++i) {
                if (!this.enemies[i].active) {
                    this.allDefeated = false;
                    return;
                }
                this.allDefeated = true;
            }
            return;
        }
        // For the player, a negative closeTimer ends the run at once. It saves first if
        // finishState is set, restarts when cameraPosition (saved as credits) is below 1, and
        // otherwise offers a continue.
        if (this.closeTimer < 0) {
            if (this.finishState) {
                this.writeRecord(this.hud);
                game.saveProgress(this.hud);
                this.restartStage();
                return;
            }
            if (this.cameraPosition < 1) {
                this.restartStage();
                return;
            }
            game.setPlaying(false);
            game.showContinue();
            return;
        }
        // Otherwise the stage restarts when closeTimer++ first exceeds 5, on the seventh call.
        if (this.closeTimer++ > 5) {
            this.restartStage();
            return;
        }
    }

    // Orders the player and enemies by depth for drawing
    private final void sortDrawOrder() {
        int unused = 0;
        // drawKeys[0] is the player. The +2 draws the player after enemies up to one unit deeper,
        // and slotW adds screenHeight so the player is drawn last.
        this.drawKeys[0] = this.player.maxHitpoints + 2;
        if (this.player.substate == this.player.slotW) {
            this.drawKeys[0] += this.screenHeight;
        }
        for (int i = 0; i < this.enemyCount; ++i) {
            this.drawKeys[i + 1] = this.enemies[i].maxHitpoints;
        }
        for (int i = 0; i < this.enemyCount + 1; ++i) {
            this.drawOrder[i] = i;
        }
        // This exchange sort over enemyCount + 1 entries runs ascending, so deeper actors draw
        // later. drawOrder is swapped together with drawKeys to keep them paired.
        for (int i = 0; i < this.enemyCount; ++i) {
            for (int j = i + 1; j < this.enemyCount + 1; ++j) {
                if (this.drawKeys[i] > this.drawKeys[j]) {
                    int key = this.drawKeys[i];
                    this.drawKeys[i] = this.drawKeys[j];
                    this.drawKeys[j] = key;
                    int order = this.drawOrder[i];
                    this.drawOrder[i] = this.drawOrder[j];
                    this.drawOrder[j] = order;
                }
            }
        }
    }

    private final void drawBackground() {
        this.drawTiles();
    }

    private final void drawPause() {
        // The clip is opened fully so the overlay is not cut off, and cameraX is recovered from
        // the current translation.
        this.graphics.setClip(0, 0, 1000, 1000);
        this.cameraX = -this.graphics.getTranslateX();
        this.graphics.setColor(0);
        this.graphics.fillArc(this.cameraX + this.clipWidth / 2 - 24, this.hudHeight + this.screenHeight / 2 - 14, 50, 40, 0, 360);
        this.graphics.setColor(16777215);
        // Anchor 17 is HCENTER | TOP. Anchor 40 on the softkeys is RIGHT | BOTTOM, so the left
        // image ends with its left edge at cameraX.
        this.graphics.drawString("暂停", this.cameraX + this.clipWidth / 2 + 1, this.hudHeight + this.screenHeight / 2, 17);
        this.graphics.drawImage(this.leftSoftkeyImage, this.cameraX + this.leftSoftkeyImage.getWidth(), this.screenHeight, 40);
        this.graphics.drawImage(this.rightSoftkeyImage, this.cameraX + this.clipWidth, this.screenHeight, 40);
    }

    private final void drawScene() {
        if (this.player.substate == this.player.slotW) {
            // In slotW, flashState 1 replaces the background with a solid red band.
            if (this.flashState == 1) {
                this.graphics.setColor(16711680);
                this.graphics.fillRect(this.cameraX, this.hudHeight << 1, this.clipWidth, 146);
            } else {
                this.drawBackground();
            }
        } else {
            this.drawBackground();
        }
        this.sortDrawOrder();
        for (int i = 0; i < this.enemyCount + 1; ++i) {
            if (this.drawOrder[i] == 0) {
                this.updateActor(this.player);
                if (this.bounceFrame > -1) {
                    int unused = 0;
                    // The offset changes by bounceFrame - 4: frame 0 lifts 4, frame 4 holds and
                    // frame 7 drops 3.
                    this.bounceOffset -= 3 - (this.bounceFrame - 1);
                    if (this.player.animFrame == 4) {
                        this.drawMarker(this.player.timer, this.player.x + this.player.y + this.bounceOffset);
                    } else {
                        this.drawMarker(this.player.timer - this.player.direction, this.player.x + this.player.y + this.bounceOffset);
                    }
                    if (++this.bounceFrame == 8) {
                        this.bounceFrame = 0;
                        this.bounceOffset = 0;
                        // After three bounces the result screen opens and the rest of the frame,
                        // HUD included, is skipped.
                        if (++this.bounceCount >= 3) {
                            this.bounceFrame = -1;
                            this.bonusShown = false;
                            this.resultStep = 0;
                            this.bonusCounted = false;
                            this.resultShown = false;
                            game.showResult(this.player);
                            game.setPlaying(false);
                            return;
                        }
                    }
                }
            } else if (this.bossMode) {
                // In boss mode every non-player entry calls drawBoss. Boss logic pauses while
                // frozen or aiPaused, and types 1 and 4 share one update.
                if (!this.frozen && !this.aiPaused) {
                    switch (this.enemies[0].index) {
                        case 1:
                        case 4:
                            this.updateBossTypeOne();
                            break;
                        case 2:
                            this.updateBossTypeTwo();
                            break;
                        case 3:
                            this.updateBossTypeThree();
                            break;
                        default:
                            break;
                    }
                }
                this.drawBoss();
            } else {
                int index = this.drawOrder[i] - 1;
                if (!this.enemies[index].active) {
                    if (!this.aiPaused) {
                        this.updateAi(this.enemies[index]);
                    }
                    this.updateActor(this.enemies[index]);
                } else if (this.enemies[index].corpseType == 1) {
                    this.prepareCorpse(this.enemies[index]);
                    this.graphics.drawImage(this.corpseImage, this.enemies[index].frameCount, this.enemies[index].maxHitpoints, 36);
                } else if (this.enemies[index].corpseType == 2) {
                    this.prepareCorpse(this.enemies[index]);
                    this.graphics.drawImage(this.remainsImage, this.enemies[index].frameCount, this.enemies[index].maxHitpoints, 36);
                }
            }
        }
        // The boss arena wraps around at both ends
        if (this.bossMode && this.wrapArena) {
            int unused = 0;
            // At either end of the arena, the player and boss are moved to the matching position
            // at the other end, the translation shifts with them, and both are drawn again.
            // cameraX is then recomputed from the new translation.
            if (this.cameraX >= this.arenaWidth - this.clipWidth) {
                int translateX = this.graphics.getTranslateX();
                this.player.frameCount -= this.wrapOffset(translateX);
                this.player.timer -= this.wrapOffset(translateX);
                this.enemies[0].frameCount -= this.wrapOffset(translateX);
                this.enemies[0].timer -= this.wrapOffset(translateX);
                this.graphics.translate(-translateX, 0);
                this.updateActor(this.player);
                this.drawBoss();
            } else if (this.cameraX <= 0) {
                int shift = this.arenaWidth - this.clipWidth;
                this.player.frameCount += shift;
                this.player.timer += shift;
                this.enemies[0].frameCount += shift;
                this.enemies[0].timer += shift;
                this.graphics.translate(-shift, 0);
                this.updateActor(this.player);
                this.drawBoss();
            }
            this.cameraX = -this.graphics.getTranslateX();
        }
        // lastHitEnemy ends as the highest-index enemy with a target set this frame.
        for (int i = 0; i < this.enemyCount; ++i) {
            if (this.enemies[i].target > -1) {
                this.drawHitEffect(this.enemies[i]);
                this.lastHitEnemy = i;
            }
        }
        if (this.player.target > -1) {
            this.drawHitEffect(this.player);
        }
        this.drawHud();
        if (this.allDefeated && !this.resultShown) {
            this.drawStageClear();
        }
        if (this.bossMode && this.showBossBar) {
            this.drawHealthBar(this.enemies[0], this.cameraX + 2, this.screenHeight - 17, this.clipWidth - 2, 8);
        }
        // A pending reset wins over a hit recorded in the same frame.
        if (this.resetCombo) {
            this.comboCount = 0;
            this.resetCombo = false;
            this.hitThisFrame = false;
        }
        if (this.hitThisFrame) {
            this.comboCount++;
            this.comboIdleTicks = 0;
            this.hitThisFrame = false;
            // Bonuses are added only when the count hits exactly 5 or 10; longer combos add
            // nothing more.
            if (this.comboCount == 5) {
                this.comboBonus += 2;
            } else if (this.comboCount == 10) {
                this.comboBonus += 4;
            }
        } else if (!this.frozen && ++this.comboIdleTicks > 10) {
            this.comboCount = 0;
        }
        if (this.lastHitEnemy != -1 && !this.bossMode && !this.enemies[this.lastHitEnemy].paused) {
            this.drawHealthBar(this.enemies[this.lastHitEnemy], this.cameraX + this.clipWidth - 48, this.screenHeight - 11, 46, 4);
        }
        if (this.comboCount > 1) {
            this.drawCombo();
        }
        // The intro opens only after the frame is fully drawn.
        if (this.pendingIntro) {
            game.setPlaying(false);
            game.showIntro(this.player);
            this.pendingIntro = false;
        }
    }

    private final void chooseBehavior(Sprite sprite) {
        // nextInt() % 100 lies in -99..99 and every negative value passes the test, so 170 of 199
        // outcomes, about 85%, choose behavior 0.
        if (this.rand.nextInt() % 100 <= 70) {
            sprite.behavior = 0;
            return;
        }
        sprite.behavior = 1;
    }

    // Picks the text between "<id>=" and the next "]" out of the loaded script
    private final void loadScriptLine(int id) {
        try {
            // The key is "<id>="; the substring then skips a fixed 3 characters from the key's
            // start.
            String key = new StringBuffer(String.valueOf(id)).append("=").toString();
            int start = this.scriptText.indexOf(key);
            int end = this.scriptText.indexOf("]", start);
            this.scriptLine = this.scriptText.substring(start + 3, end);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private final void loadBossScript(int id) {
        // Ids not listed below read 3000 characters.
        int length = 3000;
        try {
            String path = new StringBuffer("/bossScript_").append(id).append(".t").toString();
            InputStream resourceAsStream = getClass().getResourceAsStream(path);
            InputStreamReader reader = new InputStreamReader(resourceAsStream, "UTF-8");
            // Character count of each bundled script
            switch (id) {
                case 0:
                    length = 312;
                    break;
                case 1:
                    length = 576;
                    break;
                case 2:
                    length = 296;
                    break;
                case 3:
                    length = 738;
                    break;
                case 40:
                    length = 155;
                    break;
                case 42:
                    length = 197;
                    break;
                case 43:
                    length = 96;
                    break;
                case 44:
                    length = 862;
                    break;
                case 50:
                    length = 77;
                    break;
                case 51:
                    length = 183;
                    break;
                case 52:
                    length = 38;
                    break;
                case 53:
                    length = 97;
                    break;
                default:
                    break;
            }
            char[] chars = new char[length];
            reader.read(chars, 0, length);
            this.scriptText = new String(chars);
            reader.close();
            resourceAsStream.close();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private final void setFrameOffset(Sprite sprite, byte anim, int item, byte x, byte y) {
        sprite.idleAnims[anim].items[item].x = x;
        sprite.idleAnims[anim].items[item].y = y;
    }

    public final void loadRecord(HudData record, boolean finished) {
        this.hud = record;
        this.finishState = finished;
        this.restart = true;
        this.fromSave = true;
        if (finished) {
            this.stage = 5;
            return;
        }
        // A saved stage below 4 resumes at the next stage; stage 4 or above starts over at 1, and
        // a finished game jumps to stage 5.
        if (this.hud.stage < 4) {
            this.stage = (byte) (this.hud.stage + 1);
            return;
        }
        this.stage = 1;
    }

    public final void newGame(boolean finished) {
        this.finishState = finished;
        this.restart = true;
        this.fromSave = false;
        if (finished) {
            this.stage = 5;
            return;
        }
        this.stage = 1;
    }

    public final void writeRecord(HudData record) {
        record.score = this.playerX;
        record.character = this.player.index;
        record.level = this.player.hurtType;
        record.money = this.money;
        record.credits = this.cameraPosition;
        record.retries = this.experience;
        record.deathType = this.player.deathType;
        record.spawnType = this.player.spawnType;
        record.spawnFlag = this.player.spawnFlag;
        record.loopFlag = this.player.loopFlag;
        record.stage = this.stage;
    }

    private final void updateScore(boolean killed, Sprite sprite) {
        if (killed) {
            if (sprite.hurtType < this.player.hurtType) {
                ++this.playerX;
            } else {
                // Killing an enemy of lower hurtType gives 1 point. Otherwise the gain is (enemy -
                // player hurtType) * aiTimer + aiTarget, e.g. 3 vs 1 with aiTimer 10 and aiTarget
                // 5 gives 25.
                this.playerX += (sprite.hurtType - this.player.hurtType) * sprite.aiTimer + sprite.aiTarget;
            }

        } else {
            // limits is indexed by the boss's index, so the index must be 0 to 4.
            int[] limits = {100, 200, 120, 150, 200};
            this.bestTime = limits[this.enemies[0].index];
            this.label = "D";
            this.bonusPoints = 0;
            // With no continues used, at least half life gives S and 300, otherwise A and 100. One
            // continue gives B and 50 or C and 30. More continues leave D with 0. E.g. a score of
            // 40 needs lifetime 20 for S.
            if (this.experience == 0) {
                if (this.player.lifetime >= this.player.score >> 1) {
                    this.label = "S";
                    this.bonusPoints = 300;
                } else {
                    this.label = "A";
                    this.bonusPoints = 100;
                }
            } else if (this.experience == 1) {
                if (this.player.lifetime >= this.player.score >> 1) {
                    this.label = "B";
                    this.bonusPoints = 50;
                } else {
                    this.label = "C";
                    this.bonusPoints = 30;
                }
            }

        }
    }

    public final void setPlayerStats(int deathType, int spawnType, int spawnFlag, int loopFlag) {
        // The values are narrowed to byte, then the record is rewritten so hud matches at once.
        this.player.deathType = (byte) deathType;
        this.player.spawnType = (byte) spawnType;
        this.player.spawnFlag = (byte) spawnFlag;
        this.player.loopFlag = (byte) loopFlag;
        this.writeRecord(this.hud);
    }

    public final void resetPlayerState() {
        // Maximum life is twice deathType plus twice hurtType, e.g. 3 and 5 give 16. attackTimer
        // 80 equals combo 8 times 10, the same relation kept at each combo use.
        this.player.score = (this.player.deathType << 1) + (this.player.hurtType << 1);
        this.player.lifetime = this.player.score;
        this.attackTimer = 80;
        this.combo = 8;
    }

}
