/*
 * Runs one enemy or boss body on the level, along with the particles it can spawn. updateAi
 * (ordinary kinds) and updateBossAi (boss kinds) are tick-driven state machines over the inherited
 * state field. Their handlers move the body, set an action and pass values through params slots,
 * while stepAnimation turns the action into a frame and, when an animation ends, moves the state
 * on (attack to recovery, death to state 11). onCollision takes hits from the shared hit box,
 * chooses a hit reaction, knockback, launch or grab, and lowers health and the boss gauges. Nearly
 * all tuning comes from per-kind tables on the shared GameWorld, indexed by kind or kind + 2, and
 * because several states reuse the same params slots, entering a state normally resets the slots
 * it counts with.
 */
package com.game.level;

/** 玩家/敌人角色实例，包含角色的AI、运动、受击与绘制逻辑 */
public final class Player extends Particle {
    int startX;
    int startY;
    /**
     * Body mode read by the movement and landing code. A hit sets 1 (launched): walkAndFall then
     * does nothing and the wall clamps use targetY. A grab sets 2, the only mode in which
     * landThrown runs. Landing resets it to 0.
     */
    int mode;
    /**
     * Either the end point of a flight set by aimAt or the y the body stood on before leaving the
     * ground; the landing scans search the tile rows from targetY down to the current y.
     */
    int targetY;
    /**
     * Ticks spent in the current jump or throw. walkAndFall subtracts 5 from the launch speed for
     * each tick, and every landing resets it to 0.
     */
    int fallTicks;
    /**
     * Per-body movement flavour. 1 selects moveHorizontalSlow and makes clampToGround ignore cells
     * holding -1, and 2 changes how onCollision picks the hit reaction.
     */
    int moveMode;
    /**
     * Effect row used when drawing particle effects; both particle draw paths set it to 5 before
     * indexing fxTable.
     */
    int effectIndex;
    /**
     * Set together with invincible by onCollision when the hero hits with action 22 or 23, or when
     * a drop is triggered: invincible becomes true and hurtTimer restarts at 0.
     */
    int hurtTimer;
    boolean invincible;
    /**
     * While true, stepAnimation holds actions 4 and 12 on their last frame for body rows. Any
     * landed hit clears it.
     */
    boolean stunned;
    /**
     * 1 while the particles array is live. The update, hit and draw loops skip every particle when
     * it holds any other value, and it drops to 0 as soon as one particle finishes its impact.
     */
    int particleState;
    /**
     * Up to three rows of 14 shorts, created by spawnParticles. Slots in use: [1] x, [2] y, [4]
     * homing speed, [5] speed gain per tick, [6] y velocity, [7] x velocity, [8] phase, [9] launch
     * ticks, [10] impact frame, [11] 1 at spawn and 0 on impact, [12] aura frame, [13] swirl
     * frame.
     */
    short[][] particles;
    int extraValue;
    boolean facingLocked;
    /**
     * Read by markHitSpark: a params[7] of -1 is only cleared to 0 when lastAction is not 1.
     */
    int lastAction;
    /**
     * A second direction flag, separate from facing. Kinds 14, 15 and 16 use it for vertical
     * travel (0 moves down by 6, 1 moves up by 6), and the pacing branch of moveHorizontal uses it
     * for horizontal travel (0 right, 1 left).
     */
    private int facingDir;
    /**
     * Also the turning point of kind 26's arena walk in updateBossAi state 2, captured in state 14
     * before leg 0.
     */
    private int targetX;    // 目标 X 坐标
    /**
     * Home position of kind 27. aimAt stores it at the start of an outbound flight (params[15] ==
     * 0), and the body flies back to it after the recovery pause of state 12.
     */
    private int checkpointX;
    private int checkpointY;
    /**
     * Scratch bounds that moveFlying rebuilds every tick for kind 27: the sprite box at the
     * current position and the box at the flight goal. The Top fields hold the foot line y, and
     * the Bottom fields hold y minus the frame height.
     */
    private int spriteLeft;
    private int spriteRight;
    private int spriteTop;
    private int spriteBottom;
    private int attackLeft;
    private int attackRight;
    private int attackTop;
    private int attackBottom;
    /**
     * Index into roleClicks of the next frame to show. animFrame keeps the index that was shown
     * last, so the AI's frame-window tests read animFrame.
     */
    int animStep;
    int animFrame;
    /**
     * Action at the previous stepAnimation call; a different action restarts the animation at step
     * 0.
     */
    int prevAction;
    /**
     * Facing used for the hit spark, written by markHitSpark.
     */
    int targetSide;
    /**
     * Hit points, lowered by reduceHealth and allowed to go below zero. onCollision ignores hits
     * once it is 0 or less, and the boss AI compares it with thirds of game.totalPower.
     */
    int health;
    int bonus;
    /**
     * Passed as the power argument of every game.triggerEvent call this body makes.
     */
    int attackPower;
    int expReward;
    int goldReward;
    GameWorld game;

    public Player(GameWorld game, int kind) {
        this.game = game;
        this.kind = kind;
        // Nineteen scratch slots shared by the AI, movement and hit code, several with more than
        // one use: [0] dash end or leash anchor x, [1] turn-pause flag, [2] cooldown counter or a
        // negative attack code, [3] and [4] flight velocity from aimAt and also tick counters,
        // [15] the flight or walk leg.
        params = new int[19];
    }

    /**
     * Starts a straight flight to (tx, ty). The offset and its squared length go to
     * GameWorld.normX and normY, and their results become the per-tick x and y steps in params[3]
     * and params[4], which moveFlying adds. An exception from either call is swallowed, leaving
     * any slot not yet written at its old value.
     */
    private void aimAt(int tx, int ty) {
        // Kind 27 records where an outbound flight (leg 0) starts, together with its facing, so
        // the return flight has a home to aim at.
        if (kind == 27 && params[15] == 0) {
            checkpointX = x;
            checkpointY = y;
            facingDir = facing;
        }
        targetX = tx;
        targetY = ty;
        int dx = tx - x;
        int dy = ty - y;
        int dist = dx * dx + dy * dy;
        try {
            params[3] = GameWorld.normX(dx, dist);
            params[4] = GameWorld.normY(dy, dist);
        } catch (Exception e) {
        }
    }

    /**
     * Runs one tick of a boss jump. The horizontal step dx goes forward, except when params[2] is
     * -10, which hops backward. The vertical speed starts at dy and loses 5 for each tick in
     * fallTicks. Once the speed is zero or negative, the tile column under the body centre is
     * scanned for ground; a landing after a -10 or -12 jump goes to attack state 4, and any other
     * goes to state 0.
     */
    private void walkAndFall(int dx, int dy) {
        // A launched body (mode 1) is not moved here at all.
        if (mode == 1) {
            return;
        }
        if (params[2] == -10) {
            if (facing == 1) {
                x -= dx;
            } else {
                x += dx;
            }
        } else if (params[2] == -11) {
            if (facing == 0) {
                x -= dx;
                if (params[0] - x >= 0) {
                    x += 0;
                }
            } else {
                x += dx;
                if (x - params[0] >= 0) {
                    x += 0;
                }
            }
        } else if (facing == 1) {
            x += dx;
        } else {
            x -= dx;
        }
        // The jump action 2 is forced unless the death action 5 is playing.
        if (action != 5) {
            action = 2;
        }
        // The current y becomes the top of the landing scan, so the scan covers exactly the rows
        // crossed by this tick's drop.
        targetY = y;
        // On animFrame 0 the body does not move vertically, but fallTicks still advances below, so
        // the first frame uses up one step of rise. Example with dy 20: rises of 15, 10, 5 and 0
        // follow, then falls of 5, 10 and so on.
        if (animFrame > 0) {
            y -= dy - fallTicks * 5;
        }
        // fallTicks stops growing once the speed has passed -30, which caps the fall. With dy 20
        // the last increment takes the speed from -30 to -35, and the body then falls 35 a tick
        // until it lands.
        if (dy - fallTicks * 5 >= 0 || dy - fallTicks * 5 >= -30) {
            fallTicks++;
        }
        if (x < game.levelLeft) {
            x = game.levelLeft;
        } else if (x + game.playerWidth + 1 > game.levelRight) {
            x = game.levelRight - game.playerWidth - 1;
        }
        if (dy - fallTicks * 5 <= 0) {
            // Ground is a cell above solidMax whose upper neighbour is negative. The body snaps to
            // the top of that row (row times tileSize), and setting i to 1000 ends the scan at the
            // first match.
            for (int i = targetY / game.tileSize; i <= y / game.tileSize; i++) {
                if (game.tileGrid[(x + game.playerWidth / 2) / game.tileSize][i] > game.solidMax && game.tileGrid[(x + game.playerWidth / 2) / game.tileSize][i - 1] < 0) {
                    y = i * game.tileSize;
                    action = 3;
                    fallTicks = 0;
                    mode = 0;
                    game.playSfx(2);
                    // Jumps coded -10 and -12 land into attack state 4 and others into idle state
                    // 0; params[2] and params[4] are cleared either way.
                    if (params[2] != -12 && params[2] != -10) {
                        state = 0;
                        params[4] = 0;
                        params[2] = 0;
                    } else {
                        state = 4;
                        params[4] = 0;
                        params[2] = 0;
                    }
                    i = 1000;
                }
            }
        }
    }

    /**
     * True once the body has walked kindRangeX[kind] or more away from params[0] in its facing
     * direction (facing 0 walks toward smaller x). A range of 0 disables this leash. Example:
     * range 96, params[0] 400, facing 0 and x 304 give 400 - 304 = 96, so the leash is reached.
     */
    private boolean isLedgeAhead() {
        return game.kindRangeX[kind] != 0 && (facing == 0 && params[0] - x >= game.kindRangeX[kind] || facing == 1 && x - params[0] >= game.kindRangeX[kind]);
    }

    private void flipFacing() {
        if (facing == 0) {
            facing = 1;
        } else {
            facing = 0;
        }
    }

    /**
     * Pauses in the idle action with params[1] = 1, which stops the walking code from moving. The
     * body turns around when GameWorld.waitTicks on params slot 3 with limit 12 reports the pause
     * finished, so callers keep calling this while params[1] is 1.
     */
    private void idleTurn() {
        params[1] = 1;
        action = 0;
        if (GameWorld.waitTicks(params, 3, 12)) {
            params[1] = 0;
            flipFacing();
            return;
        }
    }

    /**
     * Same pause as idleTurn, but at the end it reverses facingDir instead of facing and returns
     * the AI to state 0. An attack action 15 that is already playing is left as it is.
     */
    private void toggleDirection() {
        params[1] = 1;
        if (action != 15) {
            action = 0;
        }
        if (GameWorld.waitTicks(params, 3, 12)) {
            params[1] = 0;
            if (facingDir == 0) {
                facingDir = 1;
            } else {
                facingDir = 0;
            }
            state = 0;
        }
    }

    /**
     * Moves particle row particleIndex by its velocity: [7] is added to x in [1] and [6] to y in
     * [2].
     */
    private void updateParticle(int particleIndex) {
        particles[particleIndex][1] += particles[particleIndex][7];
        particles[particleIndex][2] += particles[particleIndex][6];
    }

    /** 飞行移动：按 aimAt 算出的速度飞向目标点 */
    private void moveFlying() {
        // No step is taken while params[1] is 1.
        if (params[1] == 1) {
            return;
        }
        // Kinds other than 27 fly a four-leg loop keyed by facing and params[15]. With facing 0,
        // leg 0 flies diagonally to the target and turns; with facing 1, leg 1 drops straight
        // down; with facing 1, leg 2 flies diagonally and turns; with facing 0, leg 3 drops down
        // and returns to leg 0. Each finished leg goes back to state 0, where a new target is
        // chosen.
        if (kind != 27) {
            if (facing == 0) {
                if (params[15] == 0) {
                    x += params[3];
                    y += params[4];
                    // Arrival means reaching or passing the target on both axes: x at or left of
                    // targetX and y at or above targetY.
                    if (targetX - x >= 0 && targetY - y >= 0) {
                        state = 0;
                        params[2] = 0;
                        params[15] = 1;
                        flipFacing();
                        return;
                    }
                } else {
                    y += params[4];
                    if (y - targetY >= 0) {
                        state = 0;
                        params[2] = 0;
                        params[15] = 0;
                        return;
                    }
                }
            } else if (params[15] == 1) {
                y += params[4];
                if (y - targetY >= 0) {
                    state = 0;
                    params[2] = 0;
                    params[15] = 2;
                    return;
                }
            } else {
                x += params[3];
                y += params[4];
                if (x - targetX >= 0 && targetY - y >= 0) {
                    state = 0;
                    params[2] = 0;
                    params[15] = 3;
                    flipFacing();
                }
                if (x > 484) {
                    x = 484;
                }
                if (y < 148) {
                    y = 148;
                    return;
                }
                return;
            }
            return;
        }
        // Kind 27 moves by the same velocity but detects arrival by box overlap rather than by
        // passing a coordinate, so it stops even when its integer steps skip over the exact point.
        x += params[3];
        y += params[4];
        // Outbound leg 0: the goal box is a full frame at (targetX, targetY). On overlap the body
        // snaps there and starts its attack in state 4.
        if (params[15] == 0) {
            spriteLeft = x;
            spriteRight = x + game.frameWidth[kind + 2];
            spriteTop = y;
            spriteBottom = y - game.frameHeight[kind + 2];
            attackLeft = targetX;
            attackRight = targetX + game.frameWidth[kind + 2];
            attackTop = targetY;
            attackBottom = targetY - game.frameHeight[kind + 2];
            if (spriteLeft < attackRight && spriteRight > attackLeft && spriteBottom <= attackTop && spriteTop >= attackBottom) {
                x = targetX;
                y = targetY;
                state = 4;
                params[4] = 0;
                return;
            }
            return;
        }
        spriteLeft = x;
        spriteRight = x + game.frameWidth[kind + 2];
        spriteTop = y;
        spriteBottom = y - game.frameHeight[kind + 2];
        // Return leg: the home box is the frame shrunk by 10 on each side, so the body must come
        // closer before it snaps to the checkpoint and goes back to state 0. Example: a frame 60
        // wide with checkpointX 300 accepts a sprite left edge from 251 to 349.
        attackLeft = checkpointX + 10;
        attackRight = checkpointX + game.frameWidth[kind + 2] - 10;
        attackTop = checkpointY - 10;
        attackBottom = checkpointY - game.frameHeight[kind + 2] + 10;
        if (spriteLeft < attackRight && spriteRight > attackLeft && spriteBottom <= attackTop && spriteTop >= attackBottom) {
            x = checkpointX;
            y = checkpointY;
            state = 0;
            params[4] = 0;
        }
    }

    /**
     * Walks the body for one patrol tick. A positive speed walks along facing through moveBy and
     * then applies the first matching stop: the leash, a level edge, a -1 cell at foot level, or a
     * solid cell just above the feet. A negative speed paces along facingDir over a five-tile span
     * starting at params[0].
     */
    private void moveHorizontal(int speed) {
        boolean isBlocked = false;
        if (speed > 0) {
            if (params[1] != 1) {
                moveBy(speed);
            }
            // Only the first matching rule applies. Level edges turn the body at once. A -1 cell
            // starts an idle pause and a solid cell flips the body immediately, and both push it
            // back out of the cell.
            if (isLedgeAhead()) {
                idleTurn();
            } else if (facing == 0 && x <= game.levelLeft) {
                facing = 1;
                x = game.levelLeft;
            } else if (facing == 1 && x + game.playerWidth >= game.levelRight - 3) {
                facing = 0;
                x = (game.levelRight - 3) - game.playerWidth;
            } else if (game.tileGrid[(x + game.playerWidth) / game.tileSize][y / game.tileSize] == -1) {
                idleTurn();
                // Puts the right edge one pixel left of the cell it entered. Example: tileSize 32,
                // playerWidth 40 and x 100 put the right edge (140) in column 4, so x becomes 4 *
                // 32 - 40 - 1 = 87.
                x = (((x + game.playerWidth) / game.tileSize) * game.tileSize) - game.playerWidth - 1;
            } else if (game.tileGrid[x / game.tileSize][y / game.tileSize] == -1) {
                idleTurn();
                // Moves the left edge to the start of the next column, out of the cell it was in.
                x = ((x / game.tileSize) * game.tileSize) + game.tileSize;
            } else if (game.tileGrid[x / game.tileSize][(y - 1) / game.tileSize] > game.solidMax) {
                flipFacing();
                x = ((x / game.tileSize) * game.tileSize) + game.tileSize;
            } else if (game.tileGrid[(x + game.playerWidth) / game.tileSize][(y - 1) / game.tileSize] > game.solidMax) {
                flipFacing();
                x = (((x + game.playerWidth) / game.tileSize) * game.tileSize) - game.playerWidth - 1;
            }
            // While paused, each call keeps driving idleTurn so that the pause can run out.
            if (params[1] == 1) {
                idleTurn();
                return;
            }
            return;
        }
        if (speed < 0) {
            if (params[1] != 1) {
                // Pacing mode: facingDir 0 moves right and 1 moves left by the magnitude of the
                // speed.
                int mag = -speed;
                if (facingDir == 0) {
                    x = mag + x;
                } else {
                    x -= mag;
                }
                // Turns at params[0] plus five tiles going right and at params[0] going left.
                // Example: tileSize 32 and params[0] 200 turn the body at x 360 and again at x
                // 200.
                if ((facingDir == 0 && x - params[0] >= game.tileSize * 5) || (facingDir == 1 && x - params[0] <= 0)) {
                    isBlocked = true;
                }
                if (isBlocked) {
                    toggleDirection();
                }
            }
            if (params[1] == 1) {
                toggleDirection();
            }
        }
    }

    /**
     * Walking with a positive speed but no tile checks. It moves x along facing directly, so the
     * action is not changed, turns at the leash or a level edge, and keeps the idle pause running
     * while params[1] is 1. A zero or negative speed does nothing.
     */
    private void moveHorizontalSlow(int speed) {
        if (speed > 0) {
            if (params[1] != 1) {
                if (facing == 0) {
                    x -= speed;
                } else {
                    x += speed;
                }
            }
            if (isLedgeAhead()) {
                idleTurn();
            } else if (facing == 0 && x <= game.levelLeft) {
                facing = 1;
                x = game.levelLeft;
            } else if (facing == 1 && x + game.playerWidth >= game.levelRight - 3) {
                facing = 0;
                x = (game.levelRight - 3) - game.playerWidth;
            }
            if (params[1] == 1) {
                idleTurn();
            }
        }
    }

    /**
     * Detection test for choosing an attack. A triggerRange of -1 means anywhere inside the 640 by
     * 360 area at cameraX, cameraY. Otherwise the hero's box must reach into a zone triggerRange
     * wide in front of the body, and when verticalRange is not 0, the hero's feet must lie between
     * y + bodyReach - verticalRange and two pixels above the head line.
     */
    private boolean isHeroInRange() {
        if (game.triggerRange[kind] == -1) {
            return x + game.playerWidth >= game.cameraX && x <= game.cameraX + 640 && y >= game.cameraY && y - game.playerHeight <= game.cameraY + 360;
        }
        return ((facing == 0 && game.hero.boxRight >= x - game.triggerRange[kind] && game.hero.boxLeft <= x + game.playerWidth) || (facing == 1 && game.hero.boxRight >= x && game.hero.boxLeft <= x + game.playerWidth + game.triggerRange[kind])) && (game.verticalRange[kind] == 0 || (game.hero.y <= (y + game.bodyReach) - game.verticalRange[kind] && game.hero.y > (y - game.playerHeight) - 2));
    }

    /**
     * Turns the body around when the hero stays behind it, and only runs for updateMode 1.
     * params[4] counts such ticks. With the hero's feet within the body's height, the body flips
     * after 40 ticks for kind 1 and 20 for other kinds. Outside that height, kind 14 accepts feet
     * up to 20 pixels lower, kinds 20 and 21 count anyway, and kinds 15 and 16 flip after 2 ticks
     * with a fresh action and patrol state 1.
     */
    private void checkHeroContact() {
        if (updateMode != 1) {
            return;
        }
        // Behind means on the side the body is not facing: facing 1 with x past hero.boxLeft, or
        // facing 0 with the body's right edge short of hero.boxRight.
        if ((facing == 1 && x > game.hero.boxLeft) || (facing == 0 && x + game.playerWidth < game.hero.boxRight)) {
            if (game.hero.y <= y && game.hero.y >= y - game.playerHeight) {
                params[4]++;
                if (kind == 1) {
                    if (params[4] >= 40) {
                        params[4] = 0;
                        flipFacing();
                        params[1] = 0;
                        params[3] = 0;
                    }
                } else if (params[4] >= 20) {
                    params[4] = 0;
                    params[1] = 0;
                    params[3] = 0;
                    flipFacing();
                }
            } else if (kind == 14 && game.hero.y - 20 <= y && game.hero.y >= y - game.playerHeight) {
                params[4]++;
                if (params[4] >= 20) {
                    params[4] = 0;
                    params[1] = 0;
                    params[3] = 0;
                    flipFacing();
                }
            } else if (kind != 15 && kind != 16) {
                if (kind == 21 || kind == 20) {
                    params[4]++;
                    if (params[4] >= 20) {
                        params[4] = 0;
                        params[1] = 0;
                        params[3] = 0;
                        flipFacing();
                    }
                }
            } else {
                params[4]++;
                if (params[4] >= 2) {
                    if (kind == 15) {
                        // Kind 15 takes a random action from nextRandom(3); kind 16 goes idle.
                        action = game.nextRandom(3) + 0;
                    } else {
                        action = 0;
                    }
                    state = 1;
                    params[2] = 0;
                    params[4] = 0;
                    params[1] = 0;
                    params[3] = 0;
                    flipFacing();
                }
            }
        }
        // Vertical turn for kinds 15 and 16. Moving up (facingDir 1) while entirely above the
        // hero's top, or moving down while the head is below the hero's bottom, reverses facingDir
        // and sets params[2] to 1, which starts the chase cooldown counted in updateAi state 7.
        if (kind == 15 || kind == 16) {
            if ((facingDir == 1 && y < game.hero.top) || (facingDir == 0 && y - game.playerHeight > game.hero.bottom)) {
                if (facingDir == 0) {
                    if (kind == 16 || kind == 15) {
                        params[2] = 1;
                    }
                    facingDir = 1;
                    return;
                }
                if (kind == 16 || kind == 15) {
                    params[2] = 1;
                }
                facingDir = 0;
            }
        }
    }

    /**
     * Same horizontal test as isHeroInRange with a caller-given range. Vertically the hero's
     * feet must lie between y + bodyReach and one pixel above the head line.
     */
    private boolean isHeroNear(int range) {
        return ((facing == 0 && game.hero.boxRight >= x - range && game.hero.boxLeft <= x + game.playerWidth) || (facing == 1 && game.hero.boxRight >= x && game.hero.boxLeft <= x + game.playerWidth + range)) && game.hero.y <= y + game.bodyReach && game.hero.y > (y - game.playerHeight) - 1;
    }

    /**
     * When bounceFlag is set for the kind, an updateMode 1 body with the hero behind it turns at
     * once in patrol state 1 or recovery state 12. Kind 6 also switches to action 7.
     */
    private void checkTurnTrigger() {
        if (game.bounceFlag[kind] == 1 && updateMode == 1 && ((facing == 1 && x > game.hero.boxLeft) || (facing == 0 && x + game.playerWidth < game.hero.boxRight))) {
            if (state == 1 || state == 12) {
                flipFacing();
                if (kind == 6) {
                    action = 7;
                }
            }
        }
    }

    /**
     * Applies damage. Outside boss mode only health drops. In boss mode the same amount also
     * drains three gauges in order (shieldA in phase 0, shieldB in phase 1, shieldC in phase 2),
     * and emptying A or B moves fightPhase on. Damage beyond what empties a gauge is not carried
     * into the next one. Example: shieldA 10 and amount 15 leave shieldA 0, fightPhase 1 and
     * shieldB untouched. On the level where level + 1 is 13, only kind 26 touches the gauges.
     */
    private void reduceHealth(int amount) {
        if (game.bossMode) {
            if (game.level + 1 == 13) {
                if (kind == 26) {
                    if (game.fightPhase == 0) {
                        game.shieldA -= amount;
                        if (game.shieldA < 0) {
                            game.shieldA = 0;
                            game.fightPhase = 1;
                        }
                    } else if (game.fightPhase == 1) {
                        game.shieldA = 0;
                        game.shieldB -= amount;
                        if (game.shieldB < 0) {
                            game.shieldB = 0;
                            game.fightPhase = 2;
                        }
                    } else {
                        game.shieldB = 0;
                        // In the last phase, shieldC is first capped at the current health, so the
                        // gauge never shows more than the boss has left.
                        if (game.shieldC > health) {
                            game.shieldC = health;
                        }
                        game.shieldC -= amount;
                        if (game.shieldC < 0) {
                            game.shieldC = 0;
                        }
                    }
                }
            } else if (game.fightPhase == 0) {
                game.shieldA -= amount;
                if (game.shieldA < 0) {
                    game.shieldA = 0;
                    game.fightPhase = 1;
                }
            } else if (game.fightPhase == 1) {
                game.shieldA = 0;
                game.shieldB -= amount;
                if (game.shieldB < 0) {
                    game.shieldB = 0;
                    game.fightPhase = 2;
                }
            } else {
                game.shieldB = 0;
                if (game.shieldC > health) {
                    game.shieldC = health;
                }
                game.shieldC -= amount;
                if (game.shieldC < 0) {
                    game.shieldC = 0;
                }
            }
            health -= amount;
            return;
        }
        health -= amount;
    }

    /**
     * Ends a dash at a wall. The first matching test among the level edges, a -1 cell at the
     * ground row and a solid cell just above the feet pushes x back out and switches to state 15.
     * Kinds 15, 16, 17, 20 and 26 keep their action, and others take action 7. With no contact,
     * state and action stay as they are.
     */
    private void clampToLevel() {
        // A launched body tests the row it took off from (targetY) rather than its current height,
        // so walls are judged at ground level.
        if (mode != 1) {
            game.clampY = y;
        } else {
            game.clampY = targetY;
        }
        if (x < 0) {
            x = 0;
            state = 15;
            if (kind != 17 && kind != 15 && kind != 16 && kind != 20 && kind != 26) {
                action = 7;
                return;
            }
            return;
        }
        if (x + game.playerWidth > game.levelRight - 4) {
            x = (game.levelRight - 4) - game.playerWidth;
            state = 15;
            if (kind != 17 && kind != 15 && kind != 16 && kind != 20 && kind != 26) {
                action = 7;
                return;
            }
            return;
        }
        if (game.tileGrid[(x + game.playerWidth) / game.tileSize][game.clampY / game.tileSize] == -1) {
            x = (((x + game.playerWidth) / game.tileSize) * game.tileSize) - game.playerWidth - 1;
            state = 15;
            if (kind != 17 && kind != 15 && kind != 16 && kind != 20 && kind != 26) {
                action = 7;
                return;
            }
            return;
        }
        if (game.tileGrid[x / game.tileSize][game.clampY / game.tileSize] == -1) {
            x = ((x / game.tileSize) * game.tileSize) + game.tileSize;
            state = 15;
            if (kind != 17 && kind != 15 && kind != 16 && kind != 20 && kind != 26) {
                action = 7;
                return;
            }
            return;
        }
        if (game.tileGrid[x / game.tileSize][(y - 1) / game.tileSize] > game.solidMax) {
            x = ((x / game.tileSize) * game.tileSize) + game.tileSize;
            state = 15;
            if (kind != 17 && kind != 15 && kind != 16 && kind != 20 && kind != 26) {
                action = 7;
                return;
            }
            return;
        }
        if (game.tileGrid[(x + game.playerWidth) / game.tileSize][(y - 1) / game.tileSize] > game.solidMax) {
            x = (((x + game.playerWidth) / game.tileSize) * game.tileSize) - game.playerWidth - 1;
            state = 15;
            if (kind != 17 && kind != 15 && kind != 16 && kind != 20 && kind != 26) {
                action = 7;
                return;
            }
            return;
        }
    }

    /**
     * Horizontal part of isHeroInRange, with a caller-given range and no height test.
     */
    private boolean isHeroInReach(int range) {
        return (facing == 0 && game.hero.boxRight >= x - range && game.hero.boxLeft <= x + game.playerWidth) || (facing == 1 && game.hero.boxRight >= x && game.hero.boxLeft <= x + game.playerWidth + range);
    }

    /**
     * Sets the dash end point params[0] for kinds 19 and above after a state choice. Kind 21 aims
     * at the hero's centre. Kind 22 aims 2 tiles right of the hero when facing 0 and 7 tiles left
     * of it when facing 1. Other kinds aim 1 tile left of the hero or 6 pixels right of it after a
     * -10 choice, and otherwise 2 tiles right or 5 tiles left. In phase 2, kind 24 instead starts
     * a flight to spawnPoints[params[15]].
     */
    private void updateTargetX() {
        if (kind >= 19) {
            if (kind == 21) {
                if (facing == 0) {
                    params[0] = game.hero.x + (game.heroWidth / 2);
                    return;
                } else {
                    params[0] = game.hero.x + (game.heroWidth / 2);
                    return;
                }
            }
            if (kind == 22) {
                if (facing == 0) {
                    params[0] = game.hero.x + game.heroWidth + (game.tileSize * 2);
                    return;
                } else {
                    params[0] = game.hero.x - (game.tileSize * 7);
                    return;
                }
            }
            if (kind == 24) {
                if (game.fightPhase == 2) {
                    aimAt(game.spawnPoints[params[15]][0], game.spawnPoints[params[15]][1]);
                }
            } else if (params[2] == -10) {
                if (facing == 0) {
                    params[0] = game.hero.x - (game.tileSize * 1);
                    return;
                } else {
                    params[0] = game.hero.x + game.heroWidth + 6;
                    return;
                }
            } else if (facing == 0) {
                params[0] = game.hero.x + game.heroWidth + (game.tileSize * 2);
                return;
            } else {
                params[0] = game.hero.x - (game.tileSize * 5);
                return;
            }
        }
    }

    /** 绘制聚气与飞行中粒子的环绕特效 */
    public final void drawParticleAura() {
        if (this.particles != null && this.particleState == 1) {
            for (int i = 0; i < this.particles.length; i++) {
                if (this.particles[i] != null && this.particles[i][8] >= 0 && this.particles[i][8] < 2) {
                    // Facing right shifts the aura by 5 pixels. The shift goes through
                    // game.drawShiftX, which every draw call adds to the camera offset.
                    if (facing == 1) {
                        game.drawShiftX = 5;
                        game.drawShiftY = 0;
                    } else {
                        game.drawShiftX = 0;
                        game.drawShiftY = 0;
                    }
                    effectIndex = 5;
                    // Each aura frame is a list of pieces from fxTable[5], chosen through
                    // fxIndex[5][1] by the particle's aura counter [12]. For each piece, [0] is
                    // the image frame, [1] and [2] are the offset from (x - 20, y), and [3] goes
                    // to setFx. Pieces whose frame number is outside effectFrames[5] are skipped.
                    for (int j = 0; j < game.fxTable[effectIndex][game.fxIndex[effectIndex][1][this.particles[i][12]]].length; j++) {
                        game.setFx(0, game.fxTable[effectIndex][game.fxIndex[effectIndex][1][this.particles[i][12]]][j][3], 0);
                        game.animFrameNo = game.fxTable[effectIndex][game.fxIndex[effectIndex][1][this.particles[i][12]]][j][0];
                        game.animFrameCount = game.effectFrames[effectIndex].length;
                        if (game.animFrameNo < game.animFrameCount) {
                            game.loadFx(game.effectFrames, effectIndex, game.animFrameNo);
                            game.renderer.drawImageRegion(game.roleImages[game.frameMap[7][game.spriteSet]], game.clipX, game.clipY, game.clipW, game.clipH, (x - 20) + game.fxTable[effectIndex][game.fxIndex[effectIndex][1][this.particles[i][12]]][j][1], y + game.fxTable[effectIndex][game.fxIndex[effectIndex][1][this.particles[i][12]]][j][2], game.drawFlags, (-game.cameraX) + game.drawShiftX, (-game.cameraY) + game.drawShiftY);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws one sprite part of the current frame from roleImages, placed by the x and y offsets in
     * spriteOffsets[kind][frame][part]. Facing 0 draws at x plus the offset. Facing 1 mirrors the
     * part inside the body width, unless spriteSet is 10, which draws unmirrored with no flags.
     * Image slot 36 is first rebound to a weapon image: a weaponIndex up to 2 maps directly, and a
     * higher one maps to weaponIndex - 1.
     */
    public final void drawFrame(int part) {
        if (facing == 0) {
            game.prepareSprite(game.animFrameNo - 155);
            if (game.frameMap[7][game.spriteSet - 6] == 36) {
                game.roleImages[game.frameMap[7][game.spriteSet - 6]] = null;
                // On screen 3 the weapon slot is left null, so the part is not drawn on this path.
                if (game.screenId != 3) {
                    if (game.weaponIndex <= 2) {
                        game.roleImages[game.frameMap[7][game.spriteSet - 6]] = game.weaponImages[game.weaponIndex];
                    } else {
                        game.roleImages[game.frameMap[7][game.spriteSet - 6]] = game.weaponImages[game.weaponIndex - 1];
                    }
                }
            }
            if (game.roleImages[game.frameMap[7][game.spriteSet - 6]] != null) {
                game.renderer.drawImageRegion(game.roleImages[game.frameMap[7][game.spriteSet - 6]], game.clipX, game.clipY, game.clipW, game.clipH, x + game.spriteOffsets[kind][frame][part][1], y + game.spriteOffsets[kind][frame][part][2], game.drawFlags, (-game.cameraX) + game.drawShiftX, (-game.cameraY) + game.drawShiftY);
                return;
            }
            return;
        }
        game.prepareSprite(game.animFrameNo - 155);
        if (game.spriteSet != 10) {
            if (game.mirrorMode == 0) {
                // The mirrored x keeps the part's distance from the far edge: x + heroWidth -
                // clipW - offset. Example: heroWidth 40, clipW 10 and offset 5 give x + 25, the
                // same 5 pixels in from the right as the part sat in from the left. A mirrorMode
                // other than 0 subtracts clipH in place of clipW.
                game.renderer.drawImageRegion(game.roleImages[game.frameMap[7][game.spriteSet - 6]], game.clipX, game.clipY, game.clipW, game.clipH, (x + game.heroWidth) - (game.clipW + game.spriteOffsets[kind][frame][part][1]), y + game.spriteOffsets[kind][frame][part][2], game.drawFlags, (-game.cameraX) + game.drawShiftX, (-game.cameraY) + game.drawShiftY);
                return;
            } else {
                game.renderer.drawImageRegion(game.roleImages[game.frameMap[7][game.spriteSet - 6]], game.clipX, game.clipY, game.clipW, game.clipH, ((x + game.heroWidth) - game.clipH) - game.spriteOffsets[kind][frame][part][1], y + game.spriteOffsets[kind][frame][part][2], game.drawFlags, (-game.cameraX) + game.drawShiftX, (-game.cameraY) + game.drawShiftY);
                return;
            }
        }
        if (game.frameMap[7][game.spriteSet - 6] == 36) {
            game.roleImages[game.frameMap[7][game.spriteSet - 6]] = null;
            if (game.weaponIndex <= 2) {
                game.roleImages[game.frameMap[7][game.spriteSet - 6]] = game.weaponImages[game.weaponIndex];
            } else {
                game.roleImages[game.frameMap[7][game.spriteSet - 6]] = game.weaponImages[game.weaponIndex - 1];
            }
        }
        game.renderer.drawImageRegion(game.roleImages[game.frameMap[7][game.spriteSet - 6]], game.clipX, game.clipY, game.clipW, game.clipH, x + game.spriteOffsets[kind][frame][part][1], y + game.spriteOffsets[kind][frame][part][2], 0, (-game.cameraX) + game.drawShiftX, (-game.cameraY) + game.drawShiftY);
    }

    /**
     * Places the part by the same rules as drawFrame, but from the pose-selected glow sheet:
     * setPose receives the frame number rebased by frameBase and the current pose, and the part is
     * drawn from glowImages at that pose.
     */
    public final void drawGlowFrame(int part, int frameBase) {
        if (facing == 0) {
            game.setPose(game.animFrameNo - frameBase, game.currentPose);
            game.renderer.drawImageRegion(game.glowImages[game.currentPose], game.clipX, game.clipY, game.clipW, game.clipH, x + game.spriteOffsets[kind][frame][part][1], y + game.spriteOffsets[kind][frame][part][2], game.drawFlags, (-game.cameraX) + game.drawShiftX, (-game.cameraY) + game.drawShiftY);
            return;
        }
        game.setPose(game.animFrameNo - frameBase, game.currentPose);
        if (game.mirrorMode == 0) {
            game.renderer.drawImageRegion(game.glowImages[game.currentPose], game.clipX, game.clipY, game.clipW, game.clipH, (x + game.heroWidth) - (game.clipW + game.spriteOffsets[kind][frame][part][1]), y + game.spriteOffsets[kind][frame][part][2], game.drawFlags, (-game.cameraX) + game.drawShiftX, (-game.cameraY) + game.drawShiftY);
        } else {
            game.renderer.drawImageRegion(game.glowImages[game.currentPose], game.clipX, game.clipY, game.clipW, game.clipH, ((x + game.heroWidth) - game.clipH) - game.spriteOffsets[kind][frame][part][1], y + game.spriteOffsets[kind][frame][part][2], game.drawFlags, (-game.cameraX) + game.drawShiftX, (-game.cameraY) + game.drawShiftY);
        }
    }

    /** 受击的 AABB 命中判定 */
    public final void onCollision(int selfLeft, int selfRight, int selfTop, int selfBottom, int hitType, int attackType) {
        // A body with health 0 or less ignores hits. The test compares the caller's box with
        // game.hitMinX to hitMaxX and hitMinY to hitMaxY; the right side uses a strict comparison,
        // so a box whose right edge only touches hitMinX does not count.
        if (health > 0) {
            if (selfLeft <= game.hitMaxX && selfRight > game.hitMinX && selfTop <= game.hitMaxY && selfBottom >= game.hitMinY) {
                // Records the kind of hit for later reads: type 0 sets params[5] to 1, types 2 to
                // 7 set params[14] to 1, and any other type sets params[5] to 2 and clears
                // params[12].
                if (hitType == 0) {
                    params[5] = 1;
                } else if (hitType >= 2 && hitType <= 7) {
                    params[14] = 1;
                } else {
                    params[5] = 2;
                    params[12] = 0;
                }
                // Decides whether the hit interrupts the body with a hit reaction. Types 2 and 7
                // count even for a thrown body (mode 2) or one in state 3. States 10 and 11 never
                // react, and in boss mode a reaction needs phase 0 on a level other than the one
                // where level + 1 is 25.
                if ((mode != 2 && state != 3 || hitType == 2 || hitType == 7) && state != 10 && state != 11
                        && (!game.bossMode || game.level + 1 != 25 && game.fightPhase == 0) && health > 0) {
                    // For moveMode 2 bodies while itemFlags[14] is 0, an attack is only broken
                    // when the body faces homeSide or is inside the hitRanges frame window.
                    // Outside an attack, a grounded body not facing homeSide takes action 6, and
                    // any other takes action 4.
                    if (moveMode == 2 && game.itemFlags[14] == 0) {
                        if (action >= 15) {
                            if (facing == game.homeSide || (animFrame >= game.hitRanges[kind][0] && animFrame <= game.hitRanges[kind][1])) {
                                action = 4;
                                animStep = 0;
                                // Each reaction restarts the animation and calls stepAnimation(2)
                                // at once, so the first reaction frame from row kind + 2 shows on
                                // this tick.
                                stepAnimation(2);
                            }
                        } else if (facing != game.homeSide && mode == 0) {
                            action = 6;
                            animStep = 0;
                            stepAnimation(2);
                        } else {
                            action = 4;
                            animStep = 0;
                            stepAnimation(2);
                        }
                    } else if (action >= 15) {
                        if (action <= 16) {
                            if (game.hitRanges[kind].length > 1 && animFrame >= game.hitRanges[kind][0] && animFrame <= game.hitRanges[kind][1]) {
                                action = 4;
                                animStep = 0;
                                if (game.resetFlag[kind] == 1) {
                                    state = 1;
                                    params[2] = 0;
                                }
                                stepAnimation(2);
                            }
                            if (hitType == 2 || hitType == 7) {
                                action = 4;
                                animStep = 0;
                                if (game.resetFlag[kind] == 1) {
                                    state = 1;
                                    params[2] = 0;
                                }
                                stepAnimation(2);
                            }
                        } else if (hitType == 2 || hitType == 7) {
                            action = 4;
                            animStep = 0;
                            stepAnimation(2);
                        }
                    } else {
                        action = 4;
                        animStep = 0;
                        stepAnimation(2);
                    }
                }
                // Knockback applies after a reaction to hit type 0 or 4 outside boss mode, or to
                // any type 4 hit in boss mode, when pushFlag is set or the type is 4. It pushes
                // the body 4 pixels in the hero's facing direction, but hero actions 22 and 23
                // give invincibility and a reset hurtTimer instead. clampToGround then keeps the
                // pushed body out of walls, except for kind 15.
                if (((action == 4 && (hitType == 0 || hitType == 4) && !game.bossMode) || (game.bossMode && hitType == 4)) && (game.pushFlag[kind] == 1 || hitType == 4)) {
                    if (game.hero.facing == 1) {
                        if (game.hero.action >= 22 && game.hero.action <= 23) {
                            invincible = true;
                            hurtTimer = 0;
                        } else {
                            x += 4;
                        }
                    } else if (game.hero.action >= 22 && game.hero.action <= 23) {
                        invincible = true;
                        hurtTimer = 0;
                    } else {
                        x -= 4;
                    }
                    if (kind != 15) {
                        clampToGround();
                    }
                }
                // The spark data and game.notifyHit run on every landed hit, before the damage is
                // applied.
                markHitSpark(hitType);
                game.notifyHit(this, hitType);
                if (hitType != 3 && hitType != 6 && hitType != 7 && hitType != 2) {
                    // Hit types 2, 3, 6 and 7 deal maxStats[4]. All other types deal
                    // maxStats[3].
                    reduceHealth(game.maxStats[3]);
                } else {
                    reduceHealth(game.maxStats[4]);
                }
                // A surviving body with climbFlag that reacted with action 4 is launched (mode 1)
                // when the hero is in action 20. targetY keeps the ground y so that the later
                // landing scan and wall clamps can use it.
                if (health > 0 && mode != 2 && game.climbFlag[kind] == 1 && action == 4 && game.hero.action == 20) {
                    if (mode == 0) {
                        targetY = y;
                    }
                    mode = 1;
                    fallTicks = 0;
                    params[13] = 0;
                }
                // A dropFlag body hit by hero action 24 while game.bonusCount is above 0 becomes
                // invincible, plays action 12 and turns opposite to the hero's facing.
                if (game.dropFlag[kind] == 1 && game.bonusCount > 0 && game.hero.action == 24) {
                    invincible = true;
                    action = 12;
                    hurtTimer = 0;
                    if (game.hero.facing == 1) {
                        facing = 0;
                    } else {
                        facing = 1;
                    }
                }
                // A grabFlag body hit by hero action 17 is caught (action 12 and mode 2, so
                // landThrown handles the fall) when bonusCount is above 0 or the hit type is 5,
                // turning opposite to the hero's facing.
                if (action != 6 && game.grabFlag[kind] == 1 && game.hero.action == 17) {
                    if (game.bonusCount > 0) {
                        action = 12;
                        mode = 2;
                        fallTicks = 0;
                        if (game.hero.facing == 1) {
                            facing = 0;
                        } else {
                            facing = 1;
                        }
                    }
                    if (hitType == 5) {
                        action = 12;
                        mode = 2;
                        if (game.hero.facing == 1) {
                            facing = 0;
                        } else {
                            facing = 1;
                        }
                        if (game.projectiles[attackType].kind == 5) {
                            game.pendingReset = true;
                            game.keepMusic = false;
                        }
                    }
                }
                // Hit from behind while alive: when the hero faces the same way and is on the
                // body's back side, kinds below 20 drop to state 0, whose 8-tick wait then turns
                // them, and kinds 20 to 25 other than 24 flip at once. Bodies in states 0 and 8
                // are left alone, as is a state 1 body in its turn pause.
                if (health > 0 && game.hero.facing == facing && state != 8 && ((facing == 1 && game.hero.boxRight < x + game.playerWidth) || (facing == 0 && game.hero.boxLeft > x)) && state != 0
                        && (params[1] == 0 || state != 1)) {
                    if (kind < 20) {
                        state = 0;
                        params[4] = 0;
                    } else if (kind < 26 && kind != 24) {
                        flipFacing();
                    }
                }
                // Any landed hit clears the cooldown or attack code in params[2] and ends stunned.
                params[2] = 0;
                if (stunned) {
                    stunned = false;
                }
                // A hit from a projectile of kind 5 on a body whose grabFlag is not -1 sets
                // game.pendingReset and clears keepMusic; in boss mode this also needs fightPhase
                // to be 0 or more.
                if ((game.bossMode && game.fightPhase >= 0 && game.grabFlag[kind] != -1) || (!game.bossMode && game.grabFlag[kind] != -1)) {
                    if (game.projectiles[attackType].kind == 5) {
                        game.pendingReset = true;
                        game.keepMusic = false;
                    }
                }
            }
        }
    }

    /**
     * Advances this body's particles against one target after calling game.tick(). A homing
     * particle (phase 2) whose 20 by 20 box overlaps the target switches to impact phase 3. An
     * impacting particle counts up its impact frame; once the count reaches fxIndex[5][0].length,
     * it frees its slot and sets particleState to 0, which stops updates and drawing for every
     * slot.
     */
    public final void checkParticleHits(Particle target, int hitType) {
        game.tick();
        if (this.particles != null && this.particleState == 1) {
            for (int i = 0; i < this.particles.length; i++) {
                if (this.particles[i] != null) {
                    if (this.particles[i][8] == 2) {
                        // For hitType 1, an extra test uses a box built from the target's foot
                        // position and the shared player size. It starts the impact without
                        // healing, while the boxLeft to bottom test below also heals.
                        if (hitType == 1 && target.x <= this.particles[i][1] + 20 && target.x + game.playerWidth > this.particles[i][1] && target.y - game.playerHeight <= this.particles[i][2] + 20 && target.y >= this.particles[i][2]) {
                            this.particles[i][8] = 3;
                            this.particles[i][10] = 0;
                            this.particles[i][11] = 0;
                        }
                        if (target.boxLeft <= this.particles[i][1] + 20 && target.boxRight > this.particles[i][1] && target.top <= this.particles[i][2] + 20 && target.bottom >= this.particles[i][2]) {
                            this.particles[i][8] = 3;
                            this.particles[i][10] = 0;
                            this.particles[i][11] = 0;
                            // Heal per particle is maxStats[1] / (heroStats[0][4] + 23), capped
                            // at maxStats[1]. For example, 600 / (7 + 23) gives 20.
                            game.hero.health += game.maxStats[1] / (game.heroStats[0][4] + 23);
                            if (game.hero.health >= game.maxStats[1]) {
                                game.hero.health = game.maxStats[1];
                            }
                        }
                    } else if (this.particles[i][8] == 3) {
                        this.particles[i][10] = (short) (this.particles[i][10] + 1);
                        if (this.particles[i][10] >= game.fxIndex[5][0].length) {
                            this.particleState = 0;
                            this.particles[i][10] = 0;
                            this.particles[i] = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Pushes the body out of level edges and walls without touching state or action; knockback,
     * slides and retreats call it. A launched body tests walls at its takeoff row (targetY),
     * moveMode 1 skips the two -1 cell tests, and only the first matching rule applies.
     */
    public final void clampToGround() {
        if (mode != 1) {
            game.clampY = y;
        } else {
            game.clampY = targetY;
        }
        if (x < 0) {
            x = 0;
            return;
        }
        if (x + game.playerWidth > game.levelRight - 4) {
            x = (game.levelRight - 4) - game.playerWidth;
            return;
        }
        if (moveMode != 1 && game.tileGrid[(x + game.playerWidth) / game.tileSize][game.clampY / game.tileSize] == -1) {
            x = (((x + game.playerWidth) / game.tileSize) * game.tileSize) - game.playerWidth - 1;
            return;
        }
        if (moveMode != 1 && game.tileGrid[x / game.tileSize][game.clampY / game.tileSize] == -1) {
            x = ((x / game.tileSize) * game.tileSize) + game.tileSize;
        } else if (game.tileGrid[x / game.tileSize][(y - 1) / game.tileSize] > game.solidMax) {
            x = ((x / game.tileSize) * game.tileSize) + game.tileSize;
        } else if (game.tileGrid[(x + game.playerWidth) / game.tileSize][(y - 1) / game.tileSize] > game.solidMax) {
            x = (((x + game.playerWidth) / game.tileSize) * game.tileSize) - game.playerWidth - 1;
        }
    }

    /**
     * Places the part by the same rules as drawFrame, but takes it from the icons sheet after
     * prepareFx.
     */
    public final void drawEffect(int part) {
        if (facing == 0) {
            game.prepareFx(game.animFrameNo - 97);
            game.renderer.drawImageRegion(game.icons, game.clipX, game.clipY, game.clipW, game.clipH, x + game.spriteOffsets[kind][frame][part][1], y + game.spriteOffsets[kind][frame][part][2], game.drawFlags, (-game.cameraX) + game.drawShiftX, (-game.cameraY) + game.drawShiftY);
            return;
        }
        game.prepareFx(game.animFrameNo - 97);
        if (game.mirrorMode == 0) {
            game.renderer.drawImageRegion(game.icons, game.clipX, game.clipY, game.clipW, game.clipH, (x + game.heroWidth) - (game.clipW + game.spriteOffsets[kind][frame][part][1]), y + game.spriteOffsets[kind][frame][part][2], game.drawFlags, (-game.cameraX) + game.drawShiftX, (-game.cameraY) + game.drawShiftY);
        } else {
            game.renderer.drawImageRegion(game.icons, game.clipX, game.clipY, game.clipW, game.clipH, ((x + game.heroWidth) - game.clipH) - game.spriteOffsets[kind][frame][part][1], y + game.spriteOffsets[kind][frame][part][2], game.drawFlags, (-game.cameraX) + game.drawShiftX, (-game.cameraY) + game.drawShiftY);
        }
    }

    /**
     * Same as drawGlowFrame, but the pose is prepared with prepareAlt and drawn from
     * enemyGlowImages.
     */
    public final void drawEnemyGlowFrame(int part, int frameBase) {
        if (facing == 0) {
            game.prepareAlt(game.animFrameNo - frameBase, game.currentPose);
            game.renderer.drawImageRegion(game.enemyGlowImages[game.currentPose], game.clipX, game.clipY, game.clipW, game.clipH, x + game.spriteOffsets[kind][frame][part][1], y + game.spriteOffsets[kind][frame][part][2], game.drawFlags, (-game.cameraX) + game.drawShiftX, (-game.cameraY) + game.drawShiftY);
            return;
        }
        game.prepareAlt(game.animFrameNo - frameBase, game.currentPose);
        if (game.mirrorMode == 0) {
            game.renderer.drawImageRegion(game.enemyGlowImages[game.currentPose], game.clipX, game.clipY, game.clipW, game.clipH, (x + game.heroWidth) - (game.clipW + game.spriteOffsets[kind][frame][part][1]), y + game.spriteOffsets[kind][frame][part][2], game.drawFlags, (-game.cameraX) + game.drawShiftX, (-game.cameraY) + game.drawShiftY);
        } else {
            game.renderer.drawImageRegion(game.enemyGlowImages[game.currentPose], game.clipX, game.clipY, game.clipW, game.clipH, ((x + game.heroWidth) - game.clipH) - game.spriteOffsets[kind][frame][part][1], y + game.spriteOffsets[kind][frame][part][2], game.drawFlags, (-game.cameraX) + game.drawShiftX, (-game.cameraY) + game.drawShiftY);
        }
    }

    /** 绘制粒子：聚气、飞行与命中特效 */
    public final void drawParticles(Particle target) {
        if (this.particles != null && this.particleState == 1) {
            for (int i = 0; i < this.particles.length; i++) {
                if (this.particles[i] != null) {
                    // Phase 0 draws the swirl animation around the body, shifted 10 pixels left,
                    // using the swirlFrames entry chosen through swirlIndex by the swirl counter
                    // [13].
                    if (this.particles[i][8] == 0) {
                        game.drawShiftX = -10;
                        game.drawShiftY = 0;
                        for (int j = 0; j < game.swirlFrames[game.swirlIndex[this.particles[i][13]]].length; j++) {
                            game.setFx(1, game.swirlFrames[game.swirlIndex[this.particles[i][13]]][j][3], 1);
                            game.animFrameNo = game.swirlFrames[game.swirlIndex[this.particles[i][13]]][j][0];
                            game.animFrameCount = game.swirlImages.length;
                            if (game.animFrameNo < game.animFrameCount) {
                                game.loadSwirlFx(game.swirlImages, game.animFrameNo);
                                game.renderer.drawImageRegion(game.roleImages[game.frameMap[7][game.spriteSet]], game.clipX, game.clipY, game.clipW, game.clipH, x + game.swirlFrames[game.swirlIndex[this.particles[i][13]]][j][1], y + game.swirlFrames[game.swirlIndex[this.particles[i][13]]][j][2], game.drawFlags, (-game.cameraX) + game.drawShiftX, (-game.cameraY) + game.drawShiftY);
                            }
                        }
                    } else if (this.particles[i][8] == 3) {
                        effectIndex = 5;
                        for (int j = 0; j < game.fxTable[effectIndex][game.fxIndex[effectIndex][0][this.particles[i][10]]].length; j++) {
                            game.setFx(1, game.fxTable[effectIndex][game.fxIndex[effectIndex][0][this.particles[i][10]]][j][3], 1);
                            game.animFrameNo = game.fxTable[effectIndex][game.fxIndex[effectIndex][0][this.particles[i][10]]][j][0];
                            game.animFrameCount = game.effectFrames[effectIndex].length;
                            if (game.animFrameNo < game.animFrameCount) {
                                game.loadFx(game.effectFrames, effectIndex, game.animFrameNo);
                                if (target.kind == 22) {
                                    game.renderer.drawImageRegion(game.roleImages[game.effectImageMap[effectIndex][0]], game.clipX, game.clipY, game.clipW, game.clipH, target.x + (game.frameWidth[target.kind + 2] / 2) + game.fxTable[effectIndex][game.fxIndex[effectIndex][0][this.particles[i][10]]][j][1], (target.y - (game.frameHeight[target.kind + 2] / 2)) + game.fxTable[effectIndex][game.fxIndex[effectIndex][0][this.particles[i][10]]][j][2], game.drawFlags, (-game.cameraX) + game.drawShiftX, (-game.cameraY) + game.drawShiftY);
                                } else {
                                    game.renderer.drawImageRegion(game.roleImages[game.effectImageMap[effectIndex][0]], game.clipX, game.clipY, game.clipW, game.clipH, target.x + (game.frameWidth[0] / 2) + game.fxTable[effectIndex][game.fxIndex[effectIndex][0][this.particles[i][10]]][j][1], (target.y - (game.frameHeight[0] / 2)) + game.fxTable[effectIndex][game.fxIndex[effectIndex][0][this.particles[i][10]]][j][2], game.drawFlags, (-game.cameraX) + game.drawShiftX, (-game.cameraY) + game.drawShiftY);
                                }
                            }
                        }
                    } else if (this.particles[i][8] == 1 || this.particles[i][8] == 2) {
                        game.renderer.drawImage(game.soulImage, this.particles[i][1], this.particles[i][2], 0, -game.cameraX, -game.cameraY);
                    }
                }
            }
        }
    }

    /**
     * Wall clamp for an airborne body. Only level edges and solid cells are checked, and the solid
     * test uses the row just above targetY (the ground row from before the jump) rather than the
     * current height.
     */
    public final void clampInAir() {
        game.clampY = targetY;
        if (x < 0) {
            x = 0;
            return;
        }
        if (x + game.playerWidth > game.levelRight - 4) {
            x = (game.levelRight - 4) - game.playerWidth;
        } else if (game.tileGrid[x / game.tileSize][(game.clampY - 1) / game.tileSize] > game.solidMax) {
            x = ((x / game.tileSize) * game.tileSize) + game.tileSize;
        } else if (game.tileGrid[(x + game.playerWidth) / game.tileSize][(game.clampY - 1) / game.tileSize] > game.solidMax) {
            x = (((x + game.playerWidth) / game.tileSize) * game.tileSize) - game.playerWidth - 1;
        }
    }

    /**
     * Moves delta along facing. The walk action is set only when game.airborne is false, so an
     * airborne action is not replaced.
     */
    public final void moveByDelta(int delta) {
        if (facing == 1) {
            x += delta;
        } else {
            x -= delta;
        }
        if (!game.airborne) {
            action = 1;
        }
    }

    /**
     * Particle phases: 0 swirls in place, 1 launches for 4 ticks along its spawn velocity, 2 homes
     * on the target centre, and 3 is the impact run by checkParticleHits.
     */
    public final void updateParticles(Particle target) {
        if (this.particles != null && this.particleState == 1) {
            for (int i = 0; i < this.particles.length; i++) {
                if (this.particles[i] != null) {
                    // Phase 0 counts swirl frames. After swirlIndex.length ticks the particle
                    // launches, playing sound 2 except on screen 3, and kind 22 also calls spawnAt
                    // for the current spawnSlot at that moment.
                    if (this.particles[i][8] == 0) {
                        this.particles[i][13] = (short) (this.particles[i][13] + 1);
                        if (this.particles[i][13] >= game.swirlIndex.length) {
                            this.particles[i][8] = 1;
                            this.particles[i][13] = 0;
                            if (game.screenId != 3) {
                                game.playSfx(2);
                            }
                            if (kind == 22) {
                                game.spawnAt(game.spawnSlot);
                            }
                        }
                    } else if (this.particles[i][8] == 1) {
                        // The spawn velocity is -10 in y and 5 times the slot index in x, so
                        // particle 2 moves 10 right and 10 up each tick, 40 each way over the 4
                        // launch ticks. The velocity is then zeroed and homing starts.
                        updateParticle(i);
                        this.particles[i][9] = (short) (this.particles[i][9] + 1);
                        if (this.particles[i][9] >= 4) {
                            this.particles[i][9] = 0;
                            this.particles[i][8] = 2;
                            this.particles[i][6] = 0;
                            this.particles[i][7] = 0;
                        }
                    } else {
                        // 朝目标中心追踪
                        int dx = (target.x + (game.frameWidth[0] / 2)) - this.particles[i][1];
                        int dy = (target.y - (game.frameHeight[0] / 2)) - this.particles[i][2];
                        int dist = (dx * dx) + (dy * dy);
                        if (dist > 0) {
                            this.particles[i][4] = (short) (this.particles[i][4] + this.particles[i][5]);
                            this.particles[i][6] = (short) (((dy * this.particles[i][4]) / GameWorld.sqrtLong(dist)));
                            this.particles[i][7] = (short) (((dx * this.particles[i][4]) / GameWorld.sqrtLong(dist)));
                        }
                        updateParticle(i);
                    }
                    // The aura counter [12] runs to fxIndex[5][1].length and then jumps back 4, so
                    // the last four aura frames loop.
                    if (this.particles[i][8] >= 0) {
                        this.particles[i][12] = (short) (this.particles[i][12] + 1);
                        if (this.particles[i][12] >= game.fxIndex[5][1].length) {
                            this.particles[i][12] = (short) (game.fxIndex[5][1].length - 4);
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves 12 pixels down for direction 1 and 12 up otherwise, in the walk action.
     */
    public final void dropOrRise(int direction) {
        if (direction == 1) {
            y += 12;
        } else {
            y -= 12;
        }
        action = 1;
    }

    /**
     * Returns true when the body stands. A level edge clamp returns true at once without any scan.
     * Otherwise the column under the body centre is scanned from row targetY / tileSize to y /
     * tileSize for a cell above solidMax with a negative cell above it, and a match snaps y onto
     * that row with action 3 and mode 0. False means the body is still in the air.
     */
    public final boolean landOnGround() {
        if (x < game.levelLeft) {
            x = game.levelLeft;
        } else if (x + game.playerWidth + 1 > game.levelRight) {
            x = (game.levelRight - game.playerWidth) - 1;
        } else {
            for (int i = targetY / game.tileSize; i <= y / game.tileSize; i++) {
                if (game.tileGrid[(x + (game.playerWidth / 2)) / game.tileSize][i] > game.solidMax && game.tileGrid[(x + (game.playerWidth / 2)) / game.tileSize][i - 1] < 0) {
                    y = i * game.tileSize;
                    action = 3;
                    mode = 0;
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /** 敌人通用 AI，state 为状态机，根据目标搜寻、移动、攻击 */
    public final void updateAi() {
        // The turn check runs before the state switch, so this tick's state handler already sees
        // any flip it makes.
        checkTurnTrigger();
        switch (state) {
            // State 0, idle: params[4] counts to 8, then the body turns to face a hero behind it
            // and moves on. Kind 10 goes to dash state 2 aimed 3 tiles past the hero, kind 27 to
            // hover state 3, and every other kind to patrol state 1, each clearing params[1]
            // through params[4].
            case 0:
                params[4]++;
                if (params[4] >= 8) {
                    if (game.hero.facing == facing && ((game.hero.facing == 1 && game.hero.boxRight < x + game.playerWidth) || (game.hero.facing == 0 && game.hero.boxLeft > x))) {
                        flipFacing();
                    }
                    if (kind == 10) {
                        params[4] = 0;
                        state = 2;
                        params[3] = 0;
                        params[1] = 0;
                        params[2] = 0;
                        if (facing == 0) {
                            params[0] = game.hero.x - (game.tileSize * 3);
                        } else {
                            params[0] = game.hero.x + game.heroWidth + (game.tileSize * 3);
                        }
                    } else if (kind == 27) {
                        params[4] = 0;
                        params[3] = 0;
                        params[1] = 0;
                        params[2] = 0;
                        state = 3;
                    } else {
                        params[4] = 0;
                        state = 1;
                        params[3] = 0;
                        params[1] = 0;
                        params[2] = 0;
                    }
                }
                // The idle pose is not forced during actions 4 and 12, so a running hit reaction
                // is not cut short; kind 14 idles in action 8.
                if (action != 4 && action != 12) {
                    if (kind == 14) {
                        action = 8;
                        break;
                    } else {
                        action = 0;
                        break;
                    }
                }
                break;
            // State 1, patrol: look for the hero, choose the next state, count down the cooldown,
            // and walk if still patrolling.
            case 1:
                if (game.checkContact[kind] == 1) {
                    checkHeroContact();
                }
                // params[2] acts as a cooldown; the hero is only searched for while it is 0.
                if (params[2] == 0) {
                    if (isHeroInRange()) {
                        // The roll is 0 to 9. The rows of enemyTransitions are tested in order, and
                        // the first row whose threshold exceeds the roll sets the next state.
                        // Thresholds should therefore ascend. A four-element row also writes value
                        // [3] into params slot [2].
                        game.roll = game.nextRandom(10);
                        for (int i = 0; i < game.enemyTransitions[kind].length; i++) {
                            if (game.roll < game.enemyTransitions[kind][i][0]) {
                                state = game.enemyTransitions[kind][i][1];
                                if (game.enemyTransitions[kind][i].length == 4) {
                                    params[game.enemyTransitions[kind][i][2]] = game.enemyTransitions[kind][i][3];
                                }
                                i = 100;
                            }
                        }
                        // Dash end points after a successful roll. Kinds 1 and 3 stop 1 tile past
                        // the hero's left edge when facing 0, or 6 pixels past its right edge when
                        // facing 1, and kind 17 stops 2 tiles past the hero.
                        if (kind == 1 || kind == 3) {
                            if (facing == 0) {
                                params[0] = game.hero.x - (game.tileSize * 1);
                            } else {
                                params[0] = game.hero.x + game.heroWidth + 6;
                            }
                        } else if (kind == 17) {
                            if (facing == 0) {
                                params[0] = game.hero.x - (game.tileSize * 2);
                            } else {
                                params[0] = game.hero.x + game.heroWidth + (game.tileSize * 2);
                            }
                        } else if (kind == 14) {
                            // Kind 14 reverses facingDir once it has moved past the hero
                            // vertically, with the same test that kinds 15 and 16 use in
                            // checkHeroContact.
                            if ((facingDir == 1 && y < game.hero.top) || (facingDir == 0 && y - game.playerHeight > game.hero.bottom)) {
                                if (facingDir == 0) {
                                    facingDir = 1;
                                } else {
                                    facingDir = 0;
                                }
                            }
                        } else if (kind == 27) {
                            // Kind 27 resets its flight legs, aims 20 pixels to the side of the
                            // hero it is on and 10 below the hero's top, then turns to face the
                            // hero.
                            params[15] = 0;
                            params[16] = 0;
                            if (x > game.hero.boxLeft) {
                                aimAt(game.hero.x + 20, game.hero.top + 10);
                            } else {
                                aimAt(game.hero.x - 20, game.hero.top + 10);
                            }
                            if ((facing == 1 && x > game.hero.boxLeft) || (facing == 0 && x + game.playerWidth < game.hero.boxRight)) {
                                flipFacing();
                            }
                        }
                    } else if (kind == 1 || kind == 3) {
                        if (isHeroNear(game.tileSize * 8) && game.roll < 7) {
                            state = 3;
                            params[4] = 0;
                            if (facing == 0) {
                                params[0] = game.hero.x - (game.tileSize * 1);
                            } else {
                                params[0] = game.hero.x + game.heroWidth + 6;
                            }
                        }
                    } else if (kind == 17) {
                        if (isHeroNear(game.tileSize * 10)) {
                            if (game.roll < 4) {
                                state = 2;
                                params[4] = 0;
                                if (facing == 0) {
                                    params[0] = game.hero.x - (game.tileSize * 2);
                                } else {
                                    params[0] = game.hero.x + game.heroWidth + (game.tileSize * 2);
                                }
                            } else {
                                state = 1;
                                params[2] = 1;
                            }
                        } else if (game.roll < 4) {
                            state = 2;
                            if (facing == 0) {
                                params[0] = game.hero.x + game.heroWidth + (game.tileSize * 3);
                            } else {
                                params[0] = game.hero.x - (game.tileSize * 3);
                            }
                            params[4] = 1;
                        } else {
                            state = 1;
                            params[2] = 1;
                        }
                    }
                }
                // Cooldown length: starting from 1, it resets once past 12 for kinds 12 and 13 (12
                // ticks) and once past 5 for other kinds (5 ticks).
                if (params[2] > 0) {
                    params[2]++;
                    if (kind == 13 || kind == 12) {
                        if (params[2] > 12) {
                            params[2] = 0;
                        }
                    } else if (params[2] > 5) {
                        params[2] = 0;
                    }
                }
                // Only a body still in state 1 walks this tick, and moveMode 1 uses the tile-blind
                // slow walk.
                if (state == 1) {
                    if (moveMode == 1) {
                        moveHorizontalSlow(game.moveSpeed[kind]);
                        break;
                    } else {
                        moveHorizontal(game.moveSpeed[kind]);
                        break;
                    }
                }
                break;
            // State 2, dash toward params[0] in the walk action.
            case 2:
                action = 1;
                // Kind 14 dashes 6 pixels a tick and ends in state 15 with action 8 once it
                // reaches or passes params[0].
                if (kind == 14) {
                    if (facing == 0) {
                        x -= 6;
                        if (params[0] - x >= 0) {
                            state = 15;
                            params[4] = 0;
                            action = 8;
                        }
                        break;
                    }
                    x += 6;
                    if (x - params[0] >= 0) {
                        state = 15;
                        params[4] = 0;
                        action = 8;
                    }
                    break;
                }
                // Kind 17 ends its dash in attack state 5, turning around first unless params[4]
                // is 1.
                if (kind == 17) {
                    if (facing == 0) {
                        x -= 6;
                        if (params[0] - x >= 0) {
                            if (params[4] != 1) {
                                flipFacing();
                            }
                            state = 5;
                            params[4] = 0;
                        }
                    } else {
                        x += 6;
                        if (x - params[0] >= 0) {
                            if (params[4] != 1) {
                                flipFacing();
                            }
                            state = 5;
                            params[4] = 0;
                        }
                    }
                    clampToLevel();
                    break;
                }
                // Other kinds move 5 pixels only on animation frames 2 to 6, play sound 3 on frame
                // 7, and switch to state 15 on reaching params[0].
                if (animFrame >= 2) {
                    if (facing == 0) {
                        if (animFrame <= 6) {
                            x -= 5;
                        } else if (animFrame == 7) {
                            game.playSfx(3);
                        }
                        if (params[0] - x >= 0) {
                            state = 15;
                        }
                    } else {
                        if (animFrame <= 6) {
                            x += 5;
                        } else if (animFrame == 7) {
                            game.playSfx(3);
                        }
                        if (x - params[0] >= 0) {
                            state = 15;
                        }
                    }
                }
                // Hitting a wall also ends the dash, through clampToLevel.
                clampToLevel();
                break;
            // State 3: kind 27 hovers until params[4] has counted 20 ticks and then idles. Other
            // kinds charge in action 7, moving 6 pixels a tick from frame 4 until params[0],
            // unless a hit reaction 4 is playing.
            case 3:
                if (kind == 27) {
                    if (GameWorld.waitTicks(params, 4, 20)) {
                        params[4] = 0;
                        params[3] = 0;
                        params[1] = 0;
                        params[2] = 0;
                        state = 0;
                    }
                    if (action != 4 && action != 12) {
                        action = 0;
                    }
                    break;
                }
                if (action != 4) {
                    action = 7;
                    if (animFrame >= 4) {
                        if (facing == 0) {
                            x -= 6;
                            if (params[0] - x >= 0) {
                                action = 8;
                                state = 15;
                            }
                        } else {
                            x += 6;
                            if (x - params[0] >= 0) {
                                action = 8;
                                state = 15;
                            }
                        }
                    }
                }
                clampToLevel();
                break;
            // State 4: the first tick switches to attack action 15, and later ticks wait for the
            // event frame.
            case 4:
                if (action == 15) {
                    // The kind's attack event fires on the animation frame listed in animEvents,
                    // and only when the first entry of animEvents is 1. The attack itself is left
                    // by stepAnimation when the animation ends.
                    if (game.animEvents[kind][0] == 1 && animFrame == game.animEvents[kind][1]) {
                        game.triggerEvent(facing, this, game.animEvents[kind][2], attackPower, game.animEvents[kind][2]);
                    }
                    break;
                }
                action = 15;
                break;
            // State 5 works the same way for the second attack, action 16.
            case 5:
                if (action == 16) {
                    if (game.animEvents[kind][0] == 1 && animFrame == game.animEvents[kind][1]) {
                        game.triggerEvent(facing, this, game.animEvents[kind][2], attackPower, game.animEvents[kind][2]);
                    }
                    break;
                }
                action = 16;
                break;
            // State 6, retreat: back off 8 pixels a tick against facing for a 4-tick wait, then go
            // idle.
            case 6:
                if (facing == 1) {
                    x -= 8;
                } else {
                    x += 8;
                }
                clampToGround();
                if (action != 1) {
                    action = 1;
                }
                if (GameWorld.waitTicks(params, 4, 4)) {
                    state = 0;
                    params[4] = 0;
                }
                break;
            // State 7: kind 14 closes vertically on a point 15 pixels above the hero's feet, then
            // dashes 5 tiles past the hero. It moves down only when facingDir is 0 and the hero is
            // in action 0 or 1; otherwise it moves up.
            case 7:
                if (kind == 14) {
                    action = 8;
                    if (facingDir == 0 && game.hero.action <= 1) {
                        y += 6;
                        if (game.hero.y - 15 - y <= 0) {
                            y = game.hero.y - 15;
                            state = 2;
                            action = 1;
                            if (facing == 0) {
                                params[0] = game.hero.x - (game.tileSize * 5);
                                break;
                            }
                            params[0] = game.hero.x + game.heroWidth + (game.tileSize * 5);
                        }
                        break;
                    }
                    y -= 6;
                    if (y - (game.hero.y - 15) <= 0) {
                        y = game.hero.y - 15;
                        state = 2;
                        action = 1;
                        if (facing == 0) {
                            params[0] = game.hero.x - (game.tileSize * 5);
                            break;
                        }
                        params[0] = game.hero.x + game.heroWidth + (game.tileSize * 5);
                    }
                    break;
                }
                // Only kinds 14, 15 and 16 act in state 7; other kinds do nothing here.
                if (kind != 15 && kind != 16) {
                    break;
                }
                // Kinds 15 and 16 chase the hero on both axes at 6 pixels a tick while it is in
                // range and no cooldown is running; checkHeroContact then turns them when they
                // overshoot.
                if (isHeroInRange() && params[2] == 0) {
                    if (facing == 0) {
                        x -= 6;
                        if (game.hero.x + (game.heroWidth / 2) - x >= 0) {
                            x += 0;
                        }
                    } else {
                        x += 6;
                        if (x - game.hero.x + (game.heroWidth / 2) >= 0) {
                            x += 0;
                        }
                    }
                    if (facingDir == 0) {
                        y += 6;
                        if (game.hero.y - (game.frameHeight[0] / 2) - y <= 0) {
                            y += 0;
                        }
                    } else {
                        y -= 6;
                        if (y - game.hero.y - (game.frameHeight[0] / 2) <= 0) {
                            y += 0;
                        }
                    }
                    checkHeroContact();
                }
                // The chase cooldown lasts 11 ticks here: params[2] goes from 1 up to 12 and then
                // resets.
                if (params[2] > 0) {
                    params[2]++;
                    if (params[2] >= 12) {
                        params[2] = 0;
                    }
                }
                break;
            // State 12, recovery after an attack, lasting pauseTimes[kind] ticks. Kind 27 then
            // flies home (leg 1 to its checkpoint in state 13), kinds 12 and 13 return to patrol
            // with a cooldown, and others return to patrol without one.
            case 12:
                if (GameWorld.waitTicks(params, 4, game.pauseTimes[kind])) {
                    if (kind != 13 && kind != 12) {
                        if (kind == 27) {
                            params[4] = 0;
                            params[15] = 1;
                            aimAt(checkpointX, checkpointY);
                            state = 13;
                            break;
                        }
                        state = 1;
                        params[2] = 0;
                        break;
                    }
                    state = 1;
                    params[2] = 1;
                }
                break;
            case 13:
                moveFlying();
                break;
            // State 14, a pause of pauseTimes[kind] ticks followed by a roll: below 3 (3 chances
            // in 10) the body retreats in state 6, and otherwise it patrols with a cooldown.
            case 14:
                if (GameWorld.waitTicks(params, 4, game.pauseTimes[kind])) {
                    game.roll = game.nextRandom(10);
                    if (game.roll < 3) {
                        state = 6;
                        params[4] = 0;
                        break;
                    }
                    state = 1;
                    params[2] = 1;
                }
                break;
            // State 15, dash recovery. Kinds 1 and 3 in action 8 slide 4 pixels a tick with
            // params[4] held at 0, so the recovery wait only starts once the action changes.
            case 15:
                if (action == 8 && (kind == 1 || kind == 3)) {
                    if (facing == 0) {
                        x -= 4;
                    } else {
                        x += 4;
                    }
                    clampToGround();
                    params[4] = 0;
                    break;
                }
                // Kind 10 waits 6 ticks when the hero is behind it and 18 otherwise, then turns
                // and patrols with params[4] set to 8.
                if (kind == 10) {
                    if ((game.hero.facing == 1 && game.hero.boxRight < x + game.playerWidth) || (game.hero.facing == 0 && game.hero.boxLeft > x)) {
                        if (GameWorld.waitTicks(params, 4, 6)) {
                            state = 1;
                            params[2] = 0;
                            params[4] = 8;
                            flipFacing();
                        }
                    } else if (GameWorld.waitTicks(params, 4, 18)) {
                        state = 1;
                        params[2] = 0;
                        params[4] = 8;
                        flipFacing();
                    }
                    if (action != 4 && action != 12) {
                        action = 0;
                    }
                    break;
                }
                // Kind 14 waits 6 ticks, then turns and patrols.
                if (kind == 14) {
                    if (GameWorld.waitTicks(params, 4, 6)) {
                        state = 1;
                        params[2] = 0;
                        params[4] = 0;
                        flipFacing();
                    }
                    if (action != 4 && action != 12) {
                        action = 8;
                    }
                    break;
                }
                // Every other kind waits 4 ticks and returns to patrol.
                if (kind != 1 && kind != 3) {
                    if (GameWorld.waitTicks(params, 4, 4)) {
                        state = 1;
                        params[2] = 0;
                    }
                    break;
                }
                if (GameWorld.waitTicks(params, 4, 4)) {
                    state = 1;
                    params[2] = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Advances the animation by one step. A rowOffset of 0 selects the frame tables of the hero
     * row (kind + 0). A positive offset is added to kind to pick this body's row. When the
     * animation ends, this also runs the end-of-action effects.
     */
    public final void stepAnimation(int rowOffset) {
        // On the hero row, the walk action 1 drops to idle unless game.noInput is set or the
        // inputs tested here are still held for movement.
        if (rowOffset == 0) {
            if (action == 1 && !game.noInput
                    && (!game.holdUp && !game.holdDown || !game.holdUp && game.inputCode != 52 && game.inputCode != 54 && game.inputCode != -3 && game.inputCode != -4)
                    && (game.inputMode != 1 || !game.holdUp && !game.holdDown || !game.holdUp && game.inputCode != 50 && game.inputCode != 56 && game.inputCode != -1 && game.inputCode != -2)) {
                action = 0;
            }
            if (game.screenId == 25 && action == 1 && !game.holdUp && !game.holdDown) {
                action = 0;
            }
        }
        // A changed action restarts its animation.
        if (prevAction != action) {
            animStep = 0;
        }
        // Stunned bodies freeze on the last frame of actions 4 and 12.
        if (stunned && rowOffset != 0) {
            if ((action == 4 || action == 12) && animStep >= game.roleClicks[kind + rowOffset][action].length) {
                animStep = game.roleClicks[kind + rowOffset][action].length - 1;
            }
        }
        // A launched body (mode 1) holds the last frame of reaction 4 until it lands, instead of
        // ending the action.
        if (mode == 1 && action == 4) {
            if (animStep >= game.roleClicks[kind + rowOffset][action].length) {
                animStep = game.roleClicks[kind + rowOffset][action].length - 1;
            }
        } else if (animStep >= game.roleClicks[kind + rowOffset][action].length) {
            if (rowOffset == 0) {
                game.loopFlag = false;
                // For the hero's combo attacks (from action 17 in pose 0 or 21 in pose 1, below
                // 22), the finished step clears comboTimer, and also comboIndex when the finished
                // action is the entry comboIndex points at.
                if (((action >= 17 && game.currentPose == 0) || (game.currentPose == 1 && action >= 21)) && action < 22) {
                    if (action == game.comboTable[game.currentPose][game.comboIndex] + 14) {
                        game.comboIndex = 0;
                    }
                    game.comboTimer = 0;
                }
                // Actions 22 to 24 chain into the next comboTable[2] entry, whose entries hold the
                // action minus 14; past the end, entry 2 repeats.
                if (action >= 22 && action <= 24) {
                    game.comboIndex++;
                    if (game.comboIndex >= game.comboTable[2].length) {
                        action = game.comboTable[2][2] + 14;
                    } else {
                        action = game.comboTable[2][game.comboIndex] + 14;
                    }
                }
                if (action >= 15 && action <= 22) {
                    game.counters[6] = 0;
                }
            }
            try {
                // Loop restart: an actionTable[row][action][0] of 0 restarts at step 0, and any
                // other value loops that many final frames. Example: 10 frames and a value of 3
                // restart at step 7. An exception from a bad index is caught and printed to
                // System.out.
                if (game.actionTable[kind + rowOffset][action][0] == 0) {
                    animStep = 0;
                } else {
                    animStep = game.roleClicks[kind + rowOffset][action].length - game.actionTable[kind + rowOffset][action][0];
                }
            } catch (Exception e) {
                System.out.println("动作报错type+p:" + (kind + rowOffset) + "action:" + action);
            }
            // Body rows: a finished attack (action 15 or above) starts recovery, in state 14 for
            // kinds 5, 9 and 26 and in state 12 for others, with params[4] reset for the wait.
            if (rowOffset > 0) {
                if (action >= 15) {
                    if (kind == 5 || kind == 9 || kind == 26) {
                        // Kind 26 on game.extraEnemyLevel, when the actor in the current spawn
                        // slot is kind 27: a living one is sent back to patrol. A dead one (state
                        // 11) is replaced by a kind 16 in the first free actor (kind -1) among the
                        // last six while killCount is under 6; after 6 kills, every actor below
                        // the last seven is respawned as kind 27, and killCount and the slot
                        // reset.
                        if (kind == 26 && action == 15 && game.level == game.extraEnemyLevel && game.actors[game.slotIndex[game.slot]].kind == 27) {
                            if (game.actors[game.slotIndex[game.slot]].state != 11) {
                                game.actors[game.slotIndex[game.slot]].state = 1;
                                game.actors[game.slotIndex[game.slot]].params[2] = 0;
                                game.actors[game.slotIndex[game.slot]].params[4] = 0;
                            } else if (game.killCount < 6) {
                                for (int i = game.actors.length - 6; i < game.actors.length; i++) {
                                    if (game.actors[i].kind == -1) {
                                        game.sceneLoader.spawnActor(game.slotPos[game.slotIndex[game.slot]][0], game.slotPos[game.slotIndex[game.slot]][1], i, 16);
                                        i = 10000;
                                    }
                                }
                            } else {
                                for (int i = 0; i < game.actors.length - 7; i++) {
                                    game.sceneLoader.spawnActor(game.slotPos[game.slotIndex[i]][0], game.slotPos[game.slotIndex[i]][1], i, 27);
                                    game.killCount = 0;
                                    game.slot = 0;
                                }
                            }
                            // Each such attack adds to game.hitTotal, which updateBossAi state 14
                            // compares with 2, 4 or 6, and moves the spawn slot through 0 to 5.
                            // Example: slot 5 becomes 6, and 6 % 6 == 0 wraps it to 0.
                            game.hitTotal++;
                            game.slot++;
                            if (game.slot % 6 == 0) {
                                game.slot = 0;
                            }
                        }
                        state = 14;
                    } else {
                        state = 12;
                    }
                    params[4] = 0;
                } else if (action == 5) {
                    if (kind == 27) {
                        game.killCount++;
                    }
                    if (game.level + 1 == 71) {
                        if (kind == 19) {
                            game.paused = false;
                        } else {
                            state = 11;
                            updateMode = -1;
                            game.paused = false;
                        }
                    } else {
                        state = 11;
                        updateMode = -1;
                        game.paused = false;
                    }
                } else if (state == 8 && action == 4) {
                    action = 14;
                } else if (kind == 14 && (action == 4 || action == 12)) {
                    action = 8;
                }
            }
            // actionTable[row][action][1] decides what follows: 0 returns to idle, and a nonzero
            // value keeps the looping action on body rows. On the hero row, a finished attack
            // while airborne becomes action 3, and a flag other than -1 either returns to idle or,
            // while holdUp is held, advances to the next combo entry.
            game.actionFlag = game.actionTable[kind + rowOffset][action][1];
            if (rowOffset == 0 && game.airborne && action >= 15) {
                action = 3;
            } else if (game.actionFlag != 0) {
                if (rowOffset == 0 && game.actionFlag != -1) {
                    if (game.actionFlag == 0 || !game.holdUp) {
                        action = 0;
                    } else {
                        game.comboIndex++;
                        game.counters[6] = 0;
                        if (game.comboIndex >= game.comboTable[game.currentPose].length) {
                            game.comboIndex = 0;
                            game.comboTimer = 0;
                        } else {
                            action = game.comboTable[game.currentPose][game.comboIndex] + 14;
                        }
                    }
                }
            } else {
                action = 0;
            }
        }
        // Outside a pause, the frame for this step is shown: frame comes from roleClicks,
        // animFrame records the step and animStep moves on. While the game is paused, only kind 19
        // animates, one step on every third call as counted in counters[31].
        if (!game.paused) {
            frame = game.roleClicks[kind + rowOffset][action][animStep];
            animFrame = animStep;
            animStep++;
            prevAction = action;
            return;
        }
        if (kind == 19) {
            game.counters[31]++;
            if (game.counters[31] >= 3) {
                frame = game.roleClicks[kind + rowOffset][action][animStep];
                animFrame = animStep;
                animStep++;
                prevAction = action;
                game.counters[31] = 0;
            }
        }
    }

    /** BOSS AI，按血量与战斗阶段选择行动 */
    public final void updateBossAi() {
        checkTurnTrigger();
        switch (state) {
            // State 0, idle: wait bossTransitions[kind][0][fightPhase] ticks (one wait per phase),
            // then face a hero behind the boss (kind 24 never turns) and pick the next state. The
            // labelled block lets a kind-specific choice skip the default move to patrol.
            case 0:
                params[4]++;
                decide: {
                    if (params[4] >= game.bossTransitions[kind][0][game.fightPhase]) {
                        if (kind != 24 && game.hero.facing == facing && ((game.hero.facing == 1 && game.hero.boxRight < x + game.playerWidth) || (game.hero.facing == 0 && game.hero.boxLeft > x))) {
                            flipFacing();
                        }
                        // Kind 21 stays in state 0 until landOnGround reports it standing;
                        // params[4] keeps counting meanwhile.
                        if (kind == 21) {
                            if (!landOnGround()) {
                                break decide;
                            }
                        } else {
                            // Kind 24 goes straight to attack state 5 with code -12 in phase 2 and
                            // to patrol otherwise; kind 25 goes to attack state 5 with params[2] =
                            // 1.
                            if (kind == 24) {
                                if (game.fightPhase == 2) {
                                    state = 5;
                                    params[2] = -12;
                                    params[4] = 0;
                                    params[3] = 0;
                                    params[1] = 0;
                                    break decide;
                                }
                                params[4] = 0;
                                state = 1;
                                params[3] = 0;
                                params[1] = 0;
                                params[2] = 0;
                                break decide;
                            }
                            if (kind == 25) {
                                params[4] = 0;
                                state = 5;
                                params[3] = 0;
                                params[1] = 0;
                                params[2] = 1;
                                break decide;
                            }
                        }
                        params[4] = 0;
                        state = 1;
                        params[3] = 0;
                        params[1] = 0;
                        params[2] = 0;
                    }
                }
                if (action != 4 && action != 12) {
                    action = 0;
                }
                break;
            case 1:
                if (game.checkContact[kind] == 1) {
                    checkHeroContact();
                }
                if (params[2] == 0) {
                    // Kind 24 checks triggerRange on both sides whatever its facing; other bosses
                    // check only in front, as isHeroInRange does but without the height test.
                    boolean inRange;
                    if (kind == 24) {
                        inRange = (facing == 0 && game.hero.boxRight >= x - game.triggerRange[kind] && game.hero.boxLeft <= x + game.playerWidth + game.triggerRange[kind])
                                || (facing == 1 && game.hero.boxRight >= x - game.triggerRange[kind] && game.hero.boxLeft <= x + game.playerWidth + game.triggerRange[kind]);
                    } else {
                        inRange = (facing == 0 && game.hero.boxRight >= x - game.triggerRange[kind] && game.hero.boxLeft <= x + game.playerWidth)
                                || (facing == 1 && game.hero.boxRight >= x && game.hero.boxLeft <= x + game.playerWidth + game.triggerRange[kind]);
                    }
                    if (inRange) {
                        game.roll = game.nextRandom(10);
                        // Health thirds pick the table. Example with totalPower 300: above 200
                        // uses enemyTransitions, above 100 uses phaseTransitions (indexed by kind -
                        // 19) and enters phase 1, and 100 or less uses bossTransitions from row 1
                        // in phase 2.
                        if (health > game.totalPower * 2 / 3) {
                            // Rows hold a threshold, the next state and an optional params slot
                            // and value. They are scanned in order as in updateAi, the first
                            // threshold above the roll wins, and updateTargetX then sets the dash
                            // end.
                            for (int i = 0; i < game.enemyTransitions[kind].length; i++) {
                                if (game.roll < game.enemyTransitions[kind][i][0]) {
                                    state = game.enemyTransitions[kind][i][1];
                                    if (game.enemyTransitions[kind][i].length == 4) {
                                        params[game.enemyTransitions[kind][i][2]] = game.enemyTransitions[kind][i][3];
                                    }
                                    i = 100;
                                }
                            }
                            updateTargetX();
                        } else if (health > game.totalPower * 1 / 3) {
                            if (game.fightPhase == 0) {
                                game.fightPhase = 1;
                            }
                            for (int i = 0; i < game.phaseTransitions[kind - 19].length; i++) {
                                if (game.roll < game.phaseTransitions[kind - 19][i][0]) {
                                    state = game.phaseTransitions[kind - 19][i][1];
                                    if (game.phaseTransitions[kind - 19][i].length == 4) {
                                        params[game.phaseTransitions[kind - 19][i][2]] = game.phaseTransitions[kind - 19][i][3];
                                    }
                                    i = 100;
                                }
                            }
                            updateTargetX();
                        } else {
                            game.fightPhase = 2;
                            // The phase 2 scan starts at row 1 because row 0 of bossTransitions
                            // holds the idle waits and the range settings used below.
                            for (int i = 1; i < game.bossTransitions[kind].length; i++) {
                                if (game.roll < game.bossTransitions[kind][i][0]) {
                                    state = game.bossTransitions[kind][i][1];
                                    if (game.bossTransitions[kind][i].length == 4) {
                                        params[game.bossTransitions[kind][i][2]] = game.bossTransitions[kind][i][3];
                                    }
                                    i = 100;
                                }
                            }
                            updateTargetX();
                        }
                    } else if (params[2] == 0 && game.bossTransitions[kind][0][0] == 1) {
                        if (health > game.totalPower / 2) {
                            if (game.bossTransitions[kind][0][1] == 1 && isHeroInReach(game.bossTransitions[kind][0][3])) {
                                game.roll = game.nextRandom(10);
                                if (game.roll < game.bossTransitions[kind][1][0]) {
                                    state = game.bossTransitions[kind][1][1];
                                    params[game.bossTransitions[kind][1][2]] = game.bossTransitions[kind][1][3];
                                } else {
                                    state = game.bossTransitions[kind][2][1];
                                    params[game.bossTransitions[kind][2][2]] = game.bossTransitions[kind][2][3];
                                }
                            }
                        } else if (game.bossTransitions[kind][0][2] == 1 && isHeroNear(game.bossTransitions[kind][0][4])) {
                            game.roll = game.nextRandom(10);
                            if (game.roll < game.bossTransitions[kind][3][0]) {
                                state = game.bossTransitions[kind][3][1];
                                params[game.bossTransitions[kind][3][2]] = game.bossTransitions[kind][3][3];
                            } else {
                                state = game.bossTransitions[kind][4][1];
                                params[game.bossTransitions[kind][4][2]] = game.bossTransitions[kind][4][3];
                            }
                        }
                    }
                }
                // Cooldown: kinds 23 and 25 count 15 ticks, and others count 5, as in updateAi.
                if (params[2] > 0) {
                    params[2]++;
                    if (kind == 23) {
                        if (params[2] > 15) {
                            params[2] = 0;
                        }
                    } else if (kind == 25) {
                        if (params[2] > 15) {
                            params[2] = 0;
                        }
                    } else if (params[2] > 5) {
                        params[2] = 0;
                    }
                }
                // Walking in patrol: kind 23 stands still in phase 0, kind 24 never walks here,
                // and moveMode 1 picks the slow walk.
                if (state == 1) {
                    if (kind == 23) {
                        if (game.fightPhase != 0) {
                            if (moveMode == 1) {
                                moveHorizontalSlow(game.moveSpeed[kind]);
                                break;
                            }
                            moveHorizontal(game.moveSpeed[kind]);
                        }
                        break;
                    }
                    if (kind != 24) {
                        if (moveMode == 1) {
                            moveHorizontalSlow(game.moveSpeed[kind]);
                            break;
                        }
                        moveHorizontal(game.moveSpeed[kind]);
                    }
                }
                break;
            // For bosses other than 26, state 2 is a jump whose type is chosen once by distance.
            // Within [0][3] it is a backward hop (code -10, 5 across and 20 up), within [0][4] a
            // long forward jump (-11, 10 and 35), and otherwise a medium jump (-12, 8 and 24). The
            // code stays in params[2] until the landing.
            case 2:
                if (kind != 26) {
                    if (params[2] == 0) {
                        if (isHeroInReach(game.bossTransitions[kind][0][3])) {
                            params[2] = -10;
                        } else if (isHeroInReach(game.bossTransitions[kind][0][4])) {
                            params[2] = -11;
                        } else {
                            params[2] = -12;
                        }
                    }
                    if (params[2] == -10) {
                        walkAndFall(5, 20);
                        break;
                    }
                    if (params[2] == -11) {
                        walkAndFall(10, 35);
                        break;
                    }
                    walkAndFall(8, 24);
                    break;
                }
                // Kind 26 walks the arena in four legs kept in params[15], 4 pixels a tick: left
                // to levelLeft + 4, right back to targetX, right to the level's right edge minus
                // its width, and left back to targetX. Each finished leg returns to idle state 0.
                action = 1;
                if (params[15] == 0) {
                    if (game.levelLeft + 4 - x >= 0) {
                        params[2] = 0;
                        params[4] = 0;
                        state = 0;
                        params[15] = 1;
                        break;
                    }
                    x -= 4;
                    break;
                }
                if (params[15] == 1) {
                    if (x - targetX >= 0) {
                        params[2] = 0;
                        params[4] = 0;
                        state = 0;
                        params[15] = 2;
                        break;
                    }
                    x += 4;
                    break;
                }
                if (params[15] == 2) {
                    if (x - (game.levelRight - game.playerWidth) >= 0) {
                        params[2] = 0;
                        params[4] = 0;
                        state = 0;
                        params[15] = 3;
                        break;
                    }
                    x += 4;
                    break;
                }
                if (params[15] == 3) {
                    if (targetX - x >= 0) {
                        params[2] = 0;
                        params[4] = 0;
                        state = 0;
                        params[15] = 0;
                        break;
                    }
                    x -= 4;
                }
                break;
            // State 3, dash to params[0], then recovery state 15. Kind 19 charges in action 7 at 8
            // pixels a tick from frame 4, kind 22 uses moveHorizontal(3) so walls and the leash
            // apply, and others run in action 1 at 6 pixels. A wall hit also ends the dash,
            // through clampToLevel.
            case 3:
                if (kind == 19) {
                    action = 7;
                    if (animFrame >= 4) {
                        if (facing == 0) {
                            if (params[0] - x >= 0) {
                                action = 8;
                                state = 15;
                            } else {
                                x -= 8;
                            }
                        } else if (x - params[0] >= 0) {
                            action = 8;
                            state = 15;
                        } else {
                            x += 8;
                        }
                    }
                } else if (kind == 22) {
                    if (facing == 0) {
                        if (params[0] - x >= 0) {
                            action = 0;
                            state = 15;
                        } else {
                            moveHorizontal(3);
                        }
                    } else if (x - params[0] >= 0) {
                        action = 0;
                        state = 15;
                    } else {
                        moveHorizontal(3);
                    }
                } else {
                    action = 1;
                    if (facing == 0) {
                        if (params[0] - x >= 0) {
                            action = 0;
                            state = 15;
                        } else {
                            x -= 6;
                        }
                    } else if (x - params[0] >= 0) {
                        action = 0;
                        state = 15;
                    } else {
                        x += 6;
                    }
                }
                clampToLevel();
                break;
            // State 4 only starts attack action 15 and resets params[4]; the end of the animation
            // in stepAnimation moves the boss on.
            case 4:
                if (action != 15) {
                    params[4] = 0;
                    action = 15;
                }
                break;
            // State 5, attack action 16: on the frame named by animEvents, the events for the kind
            // fire. In every burst, game.spreadOffset is set before each triggerEvent call and
            // ends back at 0. params[4] is reset after the event frame.
            case 5:
                if (action == 16) {
                    if (game.animEvents[kind][0] == 1) {
                        if (animFrame == game.animEvents[kind][1]) {
                            if (kind == 19) {
                                game.triggerEvent(facing, this, game.animEvents[kind][2], attackPower, game.animEvents[kind][2]);
                            } else if (kind == 21) {
                                game.triggerEvent(facing, this, game.animEvents[kind][2], attackPower, game.animEvents[kind][2]);
                            } else if (kind == 22) {
                                // On screen 3, at the level where level + 1 is 40, kind 22's code
                                // becomes -999, which matches no case, so its attack fires
                                // nothing.
                                if (game.screenId == 3 && game.level + 1 == 40) {
                                    params[2] = -999;
                                }
                                switch (params[2]) {
                                    case -14:
                                        // Code -14 makes the hero spawn type 1 particles, whose
                                        // contact with a target heals the hero in
                                        // checkParticleHits.
                                        game.hero.spawnParticles(1);
                                        break;
                                    case -12:
                                        game.triggerEvent(facing, this, game.animEvents[kind][2], attackPower, game.animEvents[kind][2]);
                                        break;
                                    case -11:
                                        game.triggerEvent(facing, this, game.animEvents[kind][2], attackPower, game.animEvents[kind][2]);
                                        break;
                                    default:
                                        break;
                                }
                            } else if (kind == 23) {
                                // Kind 23: code -14 fires three events at offsets -1, 0 and 1, and
                                // code -13 fires a single event 9.
                                switch (params[2]) {
                                    case -14:
                                        game.spreadOffset = -1;
                                        game.triggerEvent(facing, this, game.animEvents[kind][2], attackPower, game.animEvents[kind][2]);
                                        game.spreadOffset = 0;
                                        game.triggerEvent(facing, this, game.animEvents[kind][2], attackPower, game.animEvents[kind][2]);
                                        game.spreadOffset = 1;
                                        game.triggerEvent(facing, this, game.animEvents[kind][2], attackPower, game.animEvents[kind][2]);
                                        game.spreadOffset = 0;
                                        break;
                                    case -13:
                                        game.triggerEvent(facing, this, 9, attackPower, 9);
                                        break;
                                    default:
                                        break;
                                }
                            } else if (kind == 24) {
                                // Kind 24: code -12 fires three events at offsets -1, 0 and 1,
                                // with last arguments of the base value, base + 1 and base + 2;
                                // code -11 fires event 9.
                                switch (params[2]) {
                                    case -12:
                                        game.spreadOffset = -1;
                                        game.triggerEvent(facing, this, game.animEvents[kind][2], attackPower, game.animEvents[kind][2]);
                                        game.spreadOffset = 0;
                                        game.triggerEvent(facing, this, game.animEvents[kind][2], attackPower, game.animEvents[kind][2] + 1);
                                        game.spreadOffset = 1;
                                        game.triggerEvent(facing, this, game.animEvents[kind][2], attackPower, game.animEvents[kind][2] + 2);
                                        game.spreadOffset = 0;
                                        break;
                                    case -11:
                                        game.triggerEvent(facing, this, 9, attackPower, 9);
                                        break;
                                    default:
                                        break;
                                }
                            } else if (kind == 25) {
                                game.triggerEvent(facing, this, game.animEvents[kind][2], attackPower, game.animEvents[kind][2]);
                            } else if (kind == 26) {
                                game.triggerEvent(facing, this, game.animEvents[kind][2], attackPower, game.animEvents[kind][2]);
                            } else if (game.fightPhase == 0) {
                                game.roll = game.nextRandom(10);
                                if (game.roll < 5) {
                                    game.triggerEvent(facing, this, game.animEvents[kind][2], attackPower, game.animEvents[kind][2]);
                                    game.spreadOffset = 1;
                                    game.triggerEvent(facing, this, game.animEvents[kind][2], attackPower, game.animEvents[kind][2]);
                                    game.spreadOffset = 0;
                                } else {
                                    game.triggerEvent(facing, this, game.animEvents[kind][2], attackPower, game.animEvents[kind][2]);
                                    game.spreadOffset = -1;
                                    game.triggerEvent(facing, this, game.animEvents[kind][2], attackPower, game.animEvents[kind][2]);
                                    game.spreadOffset = 0;
                                }
                            } else if (game.fightPhase == 1) {
                                if (params[2] == -11) {
                                    game.roll = game.nextRandom(10);
                                    if (game.roll < 5) {
                                        game.triggerEvent(facing, this, game.animEvents[kind][2], attackPower, game.animEvents[kind][2]);
                                        game.spreadOffset = 1;
                                        game.triggerEvent(facing, this, game.animEvents[kind][2], attackPower, game.animEvents[kind][2]);
                                        game.spreadOffset = 0;
                                    } else {
                                        game.triggerEvent(facing, this, game.animEvents[kind][2], attackPower, game.animEvents[kind][2]);
                                        game.spreadOffset = -1;
                                        game.triggerEvent(facing, this, game.animEvents[kind][2], attackPower, game.animEvents[kind][2]);
                                        game.spreadOffset = 0;
                                    }
                                } else {
                                    game.spreadOffset = 0;
                                    game.triggerEvent(facing, this, 6, attackPower, game.spreadOffset + 0);
                                    game.spreadOffset = 1;
                                    game.triggerEvent(facing, this, 6, attackPower, game.spreadOffset + 0);
                                    game.spreadOffset = 2;
                                    game.triggerEvent(facing, this, 6, attackPower, game.spreadOffset + 0);
                                    game.spreadOffset = 0;
                                }
                            } else if (game.fightPhase == 2) {
                                if (params[2] == -11) {
                                    game.spreadOffset = 0;
                                    game.triggerEvent(facing, this, game.animEvents[kind][2], attackPower, 0);
                                    game.spreadOffset = 1;
                                    game.triggerEvent(facing, this, game.animEvents[kind][2], attackPower, 0);
                                    game.spreadOffset = 0;
                                    game.triggerEvent(facing, this, game.animEvents[kind][2], attackPower, 2);
                                    game.spreadOffset = -1;
                                    game.triggerEvent(facing, this, game.animEvents[kind][2], attackPower, 2);
                                    game.spreadOffset = 0;
                                } else {
                                    game.spreadOffset = 0;
                                    game.triggerEvent(facing, this, 6, attackPower, game.spreadOffset + 0);
                                    game.spreadOffset = 1;
                                    game.triggerEvent(facing, this, 6, attackPower, game.spreadOffset + 0);
                                    game.spreadOffset = 2;
                                    game.triggerEvent(facing, this, 6, attackPower, game.spreadOffset + 0);
                                    game.spreadOffset = 0;
                                }
                            }
                        }
                        params[4] = 0;
                    }
                    break;
                }
                action = 16;
                break;
            // State 6, third attack action 17; only kind 22 fires on the event frame, with the
            // event 6 triple.
            case 6:
                if (action == 17) {
                    if (game.animEvents[kind][0] == 1 && animFrame == game.animEvents[kind][1] && kind == 22) {
                        game.spreadOffset = 0;
                        game.triggerEvent(facing, this, 6, attackPower, game.spreadOffset + 0);
                        game.spreadOffset = 1;
                        game.triggerEvent(facing, this, 6, attackPower, game.spreadOffset + 0);
                        game.spreadOffset = 2;
                        game.triggerEvent(facing, this, 6, attackPower, game.spreadOffset + 0);
                        game.spreadOffset = 0;
                    }
                    break;
                }
                action = 17;
                break;
            // State 7, rush attack action 18. Kind 23 moves 17 pixels on frames 4 to 11 (8 frames,
            // 136 pixels). Kinds 24 and above move 10 from frame 7 while the frame number is 74 or
            // less. Others move 11 on frames 5 to 12 (88 pixels). The level edges clamp x.
            case 7:
                if (action == 18) {
                    if (kind == 23) {
                        if (animFrame >= 4 && animFrame < 12) {
                            if (facing == 1) {
                                x += 17;
                            } else {
                                x -= 17;
                            }
                        }
                    } else if (kind >= 24) {
                        if (animFrame >= 7 && frame <= 74) {
                            if (facing == 0) {
                                x -= 10;
                            } else {
                                x += 10;
                            }
                        }
                        // Kind 25 fires event 6 behind itself on frames 66, 70 and 74: direction 0
                        // when facing 1, and 1 when facing 0.
                        if (kind == 25 && (frame == 66 || frame == 70 || frame == 74)) {
                            if (facing == 1) {
                                game.triggerEvent(0, this, 6, attackPower, 0);
                            } else {
                                game.triggerEvent(1, this, 6, attackPower, 0);
                            }
                        }
                    } else if (animFrame >= 5 && animFrame < 13) {
                        if (facing == 1) {
                            x += 11;
                        } else {
                            x -= 11;
                        }
                    }
                    if (x < 0) {
                        x = 0;
                        break;
                    }
                    if (x + game.playerWidth > game.levelRight - 4) {
                        x = game.levelRight - 4 - game.playerWidth;
                    }
                    break;
                }
                action = 18;
                break;
            // State 8: a 40-tick wait before returning to patrol, with kind 13 resuming in action
            // 7. game.bossCounter is cleared on every tick spent here.
            case 8:
                if (GameWorld.waitTicks(params, 4, 40)) {
                    state = 1;
                    if (kind == 13) {
                        action = 7;
                    }
                }
                game.bossCounter = 0;
                break;
            // State 12, recovery for pauseTimes[kind] ticks, then a follow-up chosen by kind,
            // phase and the attack code in params[2]. After code -10, kind 19 dashes just past the
            // hero in state 3; after code -15, kind 21 jumps in state 2; otherwise both go idle.
            case 12:
                if (GameWorld.waitTicks(params, 4, game.pauseTimes[kind])) {
                    if (kind == 19) {
                        if (params[2] == -10) {
                            if (facing == 0) {
                                params[0] = game.hero.x - game.tileSize * 1;
                            } else {
                                params[0] = game.hero.x + game.heroWidth + 6;
                            }
                            state = 3;
                            break;
                        }
                        state = 0;
                        params[2] = 0;
                        params[4] = 0;
                        break;
                    }
                    if (kind == 21) {
                        if (params[2] == -15) {
                            state = 2;
                            params[2] = 0;
                            params[4] = 0;
                            break;
                        }
                        state = 0;
                        params[2] = 0;
                        params[4] = 0;
                        break;
                    }
                    // Kind 22 in phase 2: code -11 leads to the particle attack (state 5 with -14)
                    // and code -12 to a dash coded -16; anything else goes idle.
                    if (kind == 22) {
                        if (game.fightPhase == 2) {
                            if (params[2] == -11) {
                                state = 5;
                                params[2] = -14;
                                params[4] = 0;
                                break;
                            }
                            if (params[2] == -12) {
                                state = 3;
                                params[2] = -16;
                                params[4] = 0;
                                break;
                            }
                            state = 0;
                            params[2] = 0;
                            params[4] = 0;
                            break;
                        }
                        state = 0;
                        params[2] = 0;
                        params[4] = 0;
                        break;
                    }
                    // Kind 23 chains only in phases 1 and 2: code -11 leads to state 5 with -13,
                    // code -12 to state 5 with -14, and anything else to patrol with a cooldown.
                    if (kind == 23) {
                        if (game.fightPhase != 1 && game.fightPhase != 2) {
                            state = 0;
                            params[2] = 0;
                            params[4] = 0;
                            break;
                        }
                        if (params[2] == -11) {
                            state = 5;
                            params[2] = -13;
                            params[4] = 0;
                            break;
                        }
                        if (params[2] == -12) {
                            state = 5;
                            params[2] = -14;
                            params[4] = 0;
                            break;
                        }
                        state = 1;
                        params[2] = 1;
                        params[4] = 0;
                        break;
                    }
                    // Kind 24 in phase 2 turns code -12 into attack state 5 with -11 and code -11
                    // into state 4 with -13. Before phase 2, codes -11 and -12 lead to state 4,
                    // and anything else flies to spawnPoints[params[15]] in state 13.
                    if (kind == 24) {
                        if (game.fightPhase == 2) {
                            if (params[2] == -12) {
                                state = 5;
                                params[2] = -11;
                                params[4] = 0;
                                break;
                            }
                            if (params[2] == -11) {
                                state = 4;
                                params[2] = -13;
                                params[4] = 0;
                                break;
                            }
                            state = 1;
                            params[2] = 0;
                            params[4] = 0;
                            break;
                        }
                        if (params[2] == -11) {
                            state = 4;
                            params[2] = -13;
                            params[4] = 0;
                            break;
                        }
                        if (params[2] == -12) {
                            state = 4;
                            params[2] = -14;
                            params[4] = 0;
                            break;
                        }
                        state = 13;
                        params[2] = 0;
                        params[4] = 0;
                        aimAt(game.spawnPoints[params[15]][0], game.spawnPoints[params[15]][1]);
                        break;
                    }
                    if (kind == 25) {
                        state = 1;
                        params[2] = 1;
                        params[4] = 0;
                        break;
                    }
                    state = 0;
                    params[2] = 0;
                    params[4] = 0;
                }
                break;
            case 13:
                moveFlying();
                break;
            // State 14, a 13-tick recovery entered from stepAnimation by kinds 5, 9 and 26. Once
            // hitTotal reaches 2 in phase 0, 4 in phase 1 or 6 later, the boss starts the state 2
            // arena walk, capturing targetX only at leg 0. Otherwise it attacks again in state 4.
            case 14:
                if (GameWorld.waitTicks(params, 4, 13)) {
                    if (game.fightPhase == 0) {
                        if (game.hitTotal >= 2) {
                            state = 2;
                            game.hitTotal = 0;
                            params[2] = 0;
                            params[4] = 0;
                            if (params[15] == 0) {
                                targetX = x;
                            }
                            break;
                        }
                        state = 4;
                        params[2] = 0;
                        params[4] = 0;
                        break;
                    }
                    if (game.fightPhase == 1) {
                        if (params[2] == -10) {
                            state = 4;
                            params[2] = 0;
                            params[4] = 0;
                            params[2] = 0;
                            break;
                        }
                        if (game.hitTotal >= 4) {
                            state = 2;
                            game.hitTotal = 0;
                            params[2] = 0;
                            params[4] = 0;
                            if (params[15] == 0) {
                                targetX = x;
                            }
                            break;
                        }
                        state = 4;
                        params[2] = 0;
                        params[4] = 0;
                        break;
                    }
                    if (params[2] == -10) {
                        state = 4;
                        params[2] = 0;
                        params[4] = 0;
                        params[2] = 0;
                        break;
                    }
                    if (game.hitTotal >= 6) {
                        state = 2;
                        game.hitTotal = 0;
                        params[2] = 0;
                        params[4] = 0;
                        if (params[15] == 0) {
                            targetX = x;
                        }
                        break;
                    }
                    state = 4;
                    params[2] = 0;
                    params[4] = 0;
                }
                break;
            // State 15, dash recovery. Kind 19 slides 4 pixels a tick in action 8, then after 4
            // ticks idles after a -10 dash and attacks otherwise. Kind 22 attacks after -10 and
            // starts state 6 otherwise. Kinds 23 and 24 return to patrol with a cooldown. Other
            // kinds in phase 0 idle after -10 and take state 4 otherwise; in later phases, -11
            // gives state 4 and anything else state 5.
            case 15:
                if (action == 8 && kind == 19) {
                    if (facing == 0) {
                        x -= 4;
                    } else {
                        x += 4;
                    }
                    clampToGround();
                    break;
                }
                if (kind == 19) {
                    if (GameWorld.waitTicks(params, 4, 4)) {
                        if (params[2] == -10) {
                            state = 0;
                            params[4] = 0;
                            break;
                        }
                        state = 4;
                        params[4] = 0;
                    }
                    break;
                }
                if (kind == 22) {
                    if (GameWorld.waitTicks(params, 4, 4)) {
                        if (params[2] == -10) {
                            state = 4;
                            params[4] = 0;
                            break;
                        }
                        state = 6;
                        params[4] = 0;
                    }
                    break;
                }
                if (kind != 23 && kind != 24) {
                    if (game.fightPhase == 0) {
                        if (GameWorld.waitTicks(params, 4, 4)) {
                            if (params[2] == -10) {
                                state = 0;
                                params[4] = 0;
                                break;
                            }
                            state = 4;
                            params[4] = 0;
                        }
                        break;
                    }
                    if (game.fightPhase > 0 && GameWorld.waitTicks(params, 4, 4)) {
                        if (params[2] == -11) {
                            state = 4;
                            params[4] = 0;
                            break;
                        }
                        state = 5;
                        params[4] = 0;
                    }
                    break;
                }
                if (GameWorld.waitTicks(params, 4, 4)) {
                    state = 1;
                    params[2] = 1;
                    params[4] = 0;
                }
                break;
            default:
                break;
        }
    }

    /** 生成粒子，粒子数组为 particles[3][14] */
    public final void spawnParticles(int type) {
        // The three rows are allocated on first use and kept afterwards. Only empty slots are
        // filled, so live particles are left as they are.
        if (this.particles == null) {
            this.particles = new short[3][];
        }
        if (this.particles != null) {
            for (int i = 0; i < this.particles.length; i++) {
                if (this.particles[i] == null) {
                    this.particles[i] = new short[14];
                    // Start position by type: type 0 is the body's own frame centre (row kind + 2)
                    // spaced 5 pixels per slot; types 3, 4 and 5 are 20 pixels left of, at and 20
                    // pixels right of the row 0 frame centre; any other type uses the row 0 centre
                    // spaced 5 pixels per slot.
                    if (type == 0) {
                        this.particles[i][1] = (short) (x + (game.frameWidth[kind + 2] / 2) + (i * 5));
                        this.particles[i][2] = (short) (y - (game.frameHeight[kind + 2] / 2));
                    } else if (type == 3) {
                        this.particles[i][1] = (short) ((x + (game.frameWidth[0] / 2)) - 20);
                        this.particles[i][2] = (short) (y - (game.frameHeight[0] / 2));
                    } else if (type == 4) {
                        this.particles[i][1] = (short) (x + (game.frameWidth[0] / 2));
                        this.particles[i][2] = (short) (y - (game.frameHeight[0] / 2));
                    } else if (type == 5) {
                        this.particles[i][1] = (short) (x + (game.frameWidth[0] / 2) + 20);
                        this.particles[i][2] = (short) (y - (game.frameHeight[0] / 2));
                    } else {
                        this.particles[i][1] = (short) (x + (game.frameWidth[0] / 2) + (i * 5));
                        this.particles[i][2] = (short) (y - (game.frameHeight[0] / 2));
                    }
                    // Every particle starts swirling (phase 0) with homing speed 2, gaining 1 a
                    // tick, and a launch velocity of -10 in y and 5 times the slot index in x, so
                    // slot 0 launches straight up.
                    this.particles[i][3] = 20;
                    this.particles[i][4] = 2;
                    this.particles[i][5] = 1;
                    this.particles[i][6] = -10;
                    this.particles[i][7] = (short) (i * 5);
                    this.particles[i][8] = 0;
                    this.particles[i][9] = 0;
                    this.particles[i][10] = 0;
                    this.particles[i][11] = 1;
                    this.particles[i][12] = 0;
                    this.particles[i][13] = 0;
                    // particleState becomes 1 whenever a slot is filled, which re-enables every
                    // live particle.
                    this.particleState = 1;
                }
                // 类型 0、1 只检查第一个槽位
                if (type == 0 || type == 1) {
                    i = 10000;
                }
            }
        }
    }

    /**
     * Walks speed pixels along facing. Kind 4 never moves, and kind 10 moves only on animation
     * frames 2 to 6. The walk action is set unless action 4 or 12 is playing.
     */
    public final void moveBy(int speed) {
        if (kind != 4) {
            if (kind == 10) {
                if (facing == 1) {
                    if (animFrame >= 2 && animFrame <= 6) {
                        x += speed;
                    }
                } else if (animFrame >= 2 && animFrame <= 6) {
                    x -= speed;
                }
            } else if (facing == 1) {
                x += speed;
            } else {
                x -= speed;
            }
        }
        if (action != 4 && action != 12) {
            action = 1;
        }
    }

    /**
     * Landing test for a thrown body (mode 2 only). Type 0 starts checking once 16 - 4 * fallTicks
     * is negative, that is from fallTicks 5; other types check on every tick except at fallTicks
     * 2. The scan looks for a cell of 0 or more with a negative cell above it, then snaps y,
     * clears fallTicks and mode, and gives kinds 4 and 5 action 8 unless they are dying or in
     * action 4.
     */
    public final void landThrown(int type) {
        if (mode == 2) {
            if (type == 0) {
                if (16 - (fallTicks * 4) < 0) {
                    for (int i = targetY / game.tileSize; i <= y / game.tileSize; i++) {
                        if (game.tileGrid[(x + (game.playerWidth / 2)) / game.tileSize][i] >= 0 && game.tileGrid[(x + (game.playerWidth / 2)) / game.tileSize][i - 1] < 0) {
                            y = i * game.tileSize;
                            fallTicks = 0;
                            mode = 0;
                            if ((kind == 4 || kind == 5) && action != 5 && action != 4) {
                                action = 8;
                            }
                            i = 1000;
                        }
                    }
                }
            } else if (6 - (fallTicks * 3) != 0) {
                for (int i = targetY / game.tileSize; i <= y / game.tileSize; i++) {
                    if (game.tileGrid[(x + (game.playerWidth / 2)) / game.tileSize][i] >= 0 && game.tileGrid[(x + (game.playerWidth / 2)) / game.tileSize][i - 1] < 0) {
                        y = i * game.tileSize;
                        fallTicks = 0;
                        mode = 0;
                        if ((kind == 4 || kind == 5) && action != 5 && action != 4) {
                            action = 8;
                        }
                        i = 1000;
                    }
                }
            }
        }
    }

    /**
     * Records where the hit spark goes: params[11] holds the spark type, params[8] and params[9]
     * its y and x, and targetSide its facing.
     */
    public final void markHitSpark(int hitType) {
        if (params[7] == -1 && lastAction != 1) {
            params[7] = 0;
        }
        if (hitType != 2 || hitType != 7) {
            // Action 6 (a reaction chosen by onCollision) gives spark type 4 at the body's own y
            // and facing. Otherwise the type is 2 for hit type 0 and 3 for others, placed at the
            // vertical centre of the hit box and facing the way the hero faces.
            if (action == 6) {
                params[11] = 4;
            } else if (hitType == 0) {
                params[11] = 2;
            } else {
                params[11] = 3;
            }
            if (params[11] == 4) {
                params[8] = y;
                targetSide = facing;
            } else {
                params[8] = (game.hitMinY + game.hitMaxY) / 2;
                targetSide = game.hero.facing;
            }
            // The spark x is the centre of the hit box. Example: hitMinX 100 and hitMaxX 140 give
            // 120.
            params[9] = (game.hitMinX + game.hitMaxX) / 2;
        }
    }
}
