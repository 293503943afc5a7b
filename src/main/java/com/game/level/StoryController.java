/*
 * Runs scripted cutscenes as step machines over one shared GameWorld. enterMode picks a mode,
 * clears the four-entry state array and places the hero, camera and actors. It also records
 * bossIndex and sideIndex for the step method that follows. Each call to a step method runs one
 * step: it switches on state[0], waits on game.busy or on GameWorld.waitTicks (given state and
 * index 1), starts scenes, and moves state[0] on. Sequences end either through setState, which
 * stores a hold value in counters[33], or by setting screenId to 13 and clearing inCutscene and
 * counters[51].
 */
package com.game.level;

/**
 * All step methods read and write the same state array and the same two chosen indices, so the
 * values left by enterMode decide where each sequence starts and which actors it moves.
 */
public final class StoryController {
    /**
     * Written by enterMode and set back to 0 by the last step of stepFinale; none of the step
     * methods here read it.
     */
    int mode;

    /**
     * state[0] is the current step of the running sequence. state[1] is the index handed to
     * GameWorld.waitTicks and is also counted by hand in some steps. state[2] drives the rising
     * and falling arcs in stepCutscene and stepRetreat. enterMode clears all four entries.
     */
    public int[] state = new int[4];

    /**
     * Only ever cleared, by the constructor and by enterMode.
     */
    private int timer;

    /**
     * Set to 1 only in the final hand-back step of stepPrologue.
     */
    int finished;

    /**
     * Chosen in enterMode by kind or params[0], depending on the mode. Some steps use it to index
     * actors and others to index enemies. When no element matches, the previous value stays; when
     * several match, the last one wins.
     */
    int bossIndex;

    /**
     * Chosen alongside bossIndex in enterMode for modes 2, 8, 10 and 15, with the same rule that
     * the last match wins.
     */
    int sideIndex;

    int lastStep;

    int resetCount;

    /**
     * Set to 1 by stepFinale when the level switches to 45, and to 2 by stepDuel step 4; nothing
     * here reads it.
     */
    int phase;

    GameWorld game;

    /**
     * Every method here reaches the world through game, so a null world fails on the first step
     * that runs.
     */
    public StoryController(GameWorld game) {
        finished = 0;
        timer = 0;
        lastStep = 0;
        resetCount = 0;
        this.game = game;
    }

    /**
     * Steps run out of numeric order: 15 goes to 37 and 38 and then back to 16, 22 jumps to 31,
     * and 36 sends state[0] back to 23. The chain finally ends at setState(30, 30). Actor 0 is
     * forced to state 1000 on every call unless it is already in state 10 or 11.
     */
    public final void stepPrologue() {
        if (game.actors[0].state != 10 && game.actors[0].state != 11)
            game.actors[0].state = 1000;

        switch (state[0]) {
            case 0:
                // moveBy(6) is called once per tick until the hero's x passes two tiles; with
                // 16-pixel tiles, that is once x is above 32.
                game.hero.moveBy(6);
                if (game.hero.x > game.tileSize * 2) {
                    game.hero.action = 0;
                    state[0] = 1;
                    // params[10] is the animation cursor that case 1 walks; it starts at 0 here so
                    // the walk begins from the first entry.
                    game.actors[0].params[10] = 0;
                    game.startScene(10, 9);
                }
                break;

            case 1:
                // Once the scene is done, params[10] is raised each tick until it passes the last
                // index of animTable[9], and is then set to -1. With five entries it takes the
                // values 1 to 5 and the step ends on the fifth tick. holdFlag stays 1 for the
                // whole walk.
                if (!game.busy) {
                    holdFlag = 1;
                    // counters[23] climbs by one per tick and is capped. From 7 it becomes 8; from
                    // 8 it becomes 9 and is set back to 8, so it settles at 8 however long the
                    // walk lasts.
                    game.counters[23]++;
                    if (game.counters[23] > 7)
                        game.counters[23] = 8;
                    game.statusShown = true;
                    // actors[0] is put back at 16 tiles on every tick of the walk, so any other
                    // movement of it during these ticks is overwritten.
                    game.actors[0].y = game.tileSize * 16;
                    game.actors[0].params[10]++;
                    if (game.actors[0].params[10] > game.animTable[9].length - 1) {
                        game.actors[0].params[10] = -1;
                        state[0] = 2;
                        game.actors[0].state = 1000;
                        game.actors[0].action = 0;
                        holdFlag = 0;
                    }
                }
                break;

            case 2:
                // The step moves on only on a tick where waitTicks returns true; until then
                // state[0] stays at 2.
                if (GameWorld.waitTicks(state, 1, 6)) {
                    game.actors[0].y = game.tileSize * 16;
                    state[0] = 3;
                }
                break;

            case 3:
                if (GameWorld.waitTicks(state, 1, 6)) {
                    game.startScene(10, 10);
                    state[0] = 4;
                }
                break;

            case 4:
                if (!game.busy && GameWorld.waitTicks(state, 1, 6)) {
                    // spreadOffset is set before each spawn, so the three identical spawns use slots
                    // 0, 1 and 2. It is then put back to 0 for later spawns.
                    game.spreadOffset = 0;
                    game.triggerEvent(1, game.actors[0], 4, 0, 0);
                    game.spreadOffset = 1;
                    game.triggerEvent(1, game.actors[0], 4, 0, 0);
                    game.spreadOffset = 2;
                    game.triggerEvent(1, game.actors[0], 4, 0, 0);
                    game.spreadOffset = 0;
                    state[0] = 5;
                }
                break;

            case 5:
                // Holds here, doing nothing, until actors[0].action becomes 4 or 12; it is then
                // switched to action 5 and the sequence moves on.
                if (game.actors[0].action != 4 && game.actors[0].action != 12)
                    break;
                game.actors[0].action = 5;
                state[0] = 6;
                break;

            case 6:
                if (GameWorld.waitTicks(state, 1, 6)) {
                    game.enemies[0].facing = 1;
                    game.enemies[0].y = game.groundY;
                    state[0] = 7;
                }
                break;

            case 7:
                if (GameWorld.waitTicks(state, 1, 6)) {
                    game.enemies[0].y = game.groundY;
                    // Three identical calls. spreadOffset is not touched here, so all three use
                    // the value case 4 left, which is 0.
                    game.triggerEvent(0, game.enemies[0], 5, 0, 6);
                    game.triggerEvent(0, game.enemies[0], 5, 0, 6);
                    game.triggerEvent(0, game.enemies[0], 5, 0, 6);
                    state[0] = 8;
                }
                break;

            case 8:
                // Enemy 0 falls 6 per tick until y reaches 13 tiles. With groundY at 100 and
                // 16-pixel tiles, it goes from 100 to 208 in 18 ticks.
                game.enemies[0].y += 6;
                if (game.enemies[0].y >= game.tileSize * 13)
                    state[0] = 9;
                break;

            case 9:
                if (GameWorld.waitTicks(state, 1, 6)) {
                    game.startScene(10, 11);
                    game.actors[0].params[10] = 0;
                    state[0] = 10;
                }
                break;

            case 10:
                if (!game.busy) {
                    holdFlag = 1;
                    game.counters[23]++;
                    if (game.counters[23] > 7)
                        game.counters[23] = 8;
                    game.statusShown = true;
                    game.actors[0].params[10]++;
                    if (game.actors[0].params[10] > game.animTable[9].length - 1) {
                        game.actors[0].params[10] = -1;
                        state[0] = 11;
                        holdFlag = 0;
                    }
                }
                break;

            case 11:
                if (GameWorld.waitTicks(state, 1, 6)) {
                    game.actors[0].health = 10;
                    game.actors[0].state = 1000;
                    game.actors[0].action = 0;
                    state[0] = 12;
                }
                break;

            case 12:
                if (GameWorld.waitTicks(state, 1, 6)) {
                    game.actors[0].action = 16;
                    // The event fired from actors[0] is expected to fill projectiles[0], whose
                    // target is set next to enemy 0's position.
                    game.triggerEvent(0, game.actors[0], 9, 0, 0);
                    // params[1] and params[2] hold the enemy's x and y, and case 13 polls the
                    // projectile's own x and y against that spot.
                    game.projectiles[0].params[1] = game.enemies[0].x;
                    game.projectiles[0].params[2] = game.enemies[0].y;
                    state[0] = 13;
                }
                break;

            case 13:
                // Both tests must hold: x at most 20 right of the enemy's x, and y at or above the
                // enemy's y. For an enemy at (300, 200), a projectile at (318, 200) passes, and
                // one at (321, 200) does not.
                if (game.projectiles[0].x <= game.enemies[0].x + 20 && game.projectiles[0].y <= game.enemies[0].y) {
                    game.enemies[0].action = 4;
                    state[0] = 14;
                }
                break;

            case 14:
                if (GameWorld.waitTicks(state, 1, 6)) {
                    game.startScene(10, 12);
                    state[0] = 15;
                }
                break;

            case 15:
                if (!game.busy) {
                    game.enemies[0].action = 0;
                    game.enemies[0].animatePart(3);
                    game.enemies[0].animatePart(4);
                    game.enemies[0].animatePart(5);
                    // Case 15 leads to 37 and then 38. Each of the three re-poses enemy 0 and
                    // animates parts 3 to 5 on every tick, with waits of 6, 12 and 12 ticks.
                    if (GameWorld.waitTicks(state, 1, 6))
                        state[0] = 37;
                }
                break;

            case 16:
                // Only waits while counters[21] is 0. Case 38 sets it to 1 just before coming here,
                // so this step stays put until something clears it.
                if (game.counters[21] == 0 && GameWorld.waitTicks(state, 1, 12)) {
                    game.startScene(10, 13);
                    state[0] = 17;
                }
                break;

            case 17:
                if (!game.busy) {
                    // Both slots and eventFlags[29] are set before scene 10/14 starts, in the same
                    // tick that busy is seen false.
                    game.setSlot(0, 7, 1, -1, 1);
                    game.setSlot(1, 9, 1, -1, 1);
                    game.eventFlags[29] = 2;
                    game.startScene(10, 14);
                    state[0] = 18;
                }
                break;

            case 18:
                if (!game.busy) {
                    // Every projectile, including the one fired in case 12, is hidden before the
                    // camera is moved.
                    for (int idx = 0; idx < game.projectiles.length; idx++)
                        game.projectiles[idx].visible = 0;
                    // mapWidth matches the first argument later passed to enableItem in case 20.
                    // cameraLock is cleared before setCamera runs.
                    game.mapWidth = 200;
                    game.cameraLock = 0;
                    game.setCamera(0, game.tileSize * 4, game.tileSize * 17, 0);
                    state[0] = 19;
                }
                break;

            case 19:
                if (GameWorld.waitTicks(state, 1, 6)) {
                    game.hero.action = 6;
                    state[0] = 20;
                }
                break;

            case 20:
                if (GameWorld.waitTicks(state, 1, 6)) {
                    // The item setCamera handed over in case 18 is dropped.
                    game.backdrops[0] = null;
                    state[0] = 21;
                    // enableItem gets 200 and weaponGrid here; case 34 makes the same call with
                    // 152 and hexagramGrid, again matching the mapWidth set just before it.
                    game.enableItem(200, 1, game.weaponGrid);
                    // overlay is cleared only in this branch; the matching step in case 34 leaves
                    // it as it is.
                    game.overlay = null;
                }
                break;

            case 21:
                if (GameWorld.waitTicks(state, 1, 6)) {
                    game.hero.action = 0;
                    game.startScene(10, 15);
                    state[0] = 22;
                }
                break;

            case 22:
                if (!game.busy)
                    state[0] = 31;
                break;

            case 23:
                // Nothing happens while fading is true. Once it is false, the shake offsets are
                // zeroed on every tick of the count.
                if (!game.fading) {
                    game.screenShake.offsetX = 0;
                    game.screenShake.offsetY = 0;
                    game.counters[50] = 1;
                    game.counters[25]++;
                    // Counts counters[25] up to 21 ticks with counters[50] set. Case 24 then counts it
                    // back down below 0 before clearing counters[50].
                    if (game.counters[25] > 20) {
                        state[0] = 24;
                        // When the count tops out, enemy 0 goes to 11 tiles, the hero to 2 tiles
                        // facing 1, and the camera to 0, all in the same tick.
                        game.enemies[0].y = game.tileSize * 11;
                        game.hero.x = game.tileSize * 2;
                        game.cameraX = 0;
                        game.hero.facing = 1;
                    }
                }
                break;

            case 24:
                game.counters[25]--;
                if (game.counters[25] < 0) {
                    game.counters[50] = 0;
                    state[0] = 25;
                }
                break;

            case 25:
                if (GameWorld.waitTicks(state, 1, 7)) {
                    game.startScene(10, 17);
                    state[0] = 26;
                }
                break;

            case 26:
                if (!game.busy) {
                    // Cases 26 and 27 turn the hero to face 0 and then 1 before their scenes, each
                    // waiting 7 ticks after busy clears.
                    game.hero.facing = 0;
                    if (GameWorld.waitTicks(state, 1, 7)) {
                        game.startScene(10, 18);
                        state[0] = 27;
                    }
                }
                break;

            case 27:
                if (!game.busy) {
                    game.hero.facing = 1;
                    if (GameWorld.waitTicks(state, 1, 7)) {
                        game.startScene(10, 19);
                        state[0] = 28;
                    }
                }
                break;

            case 28:
                if (!game.busy) {
                    game.enemies[0].action = 6;
                    if (GameWorld.waitTicks(state, 1, 7)) {
                        // Enemy 0 is moved to y 1000 before the hand-off in case 29.
                        game.enemies[0].y = 1000;
                        state[0] = 29;
                    }
                }
                break;

            case 29:
                // setState puts 30 into counters[33] and moves to step 30. No case 30 exists in
                // this switch, so later calls fall to default and do nothing.
                setState(30, 30);
                break;

            case 31:
                // && is evaluated left to right, so waitTicks is only called once busy is false,
                // and the wait does not run during the scene.
                if (!game.busy && GameWorld.waitTicks(state, 1, 7)) {
                    game.startScene(10, 20);
                    state[0] = 32;
                }
                break;

            case 32:
                if (!game.busy) {
                    game.mapWidth = 152;
                    game.cameraLock = 0;
                    // Same camera setup as case 18, but with mapWidth 152 to match the enableItem
                    // call in case 34.
                    game.setCamera(0, game.tileSize * 4, game.tileSize * 17, 0);
                    state[0] = 33;
                }
                break;

            case 33:
                if (GameWorld.waitTicks(state, 1, 6)) {
                    game.hero.action = 6;
                    state[0] = 34;
                }
                break;

            case 34:
                if (GameWorld.waitTicks(state, 1, 6)) {
                    game.backdrops[0] = null;
                    state[0] = 35;
                    game.enableItem(152, 1, game.hexagramGrid);
                }
                break;

            case 35:
                if (GameWorld.waitTicks(state, 1, 6)) {
                    game.hero.action = 0;
                    game.startScene(10, 21);
                    state[0] = 36;
                }
                break;

            case 36:
                if (!game.busy) {
                    // state[0] is set to 23 before the hand-back, so the next stepPrologue call
                    // resumes at case 23.
                    state[0] = 23;
                    game.screenId = 13;
                    game.dialogBox.entryMode = game.screenId;
                    game.dialogBox.openWeaponMenu();
                    game.inCutscene = false;
                    game.counters[51] = 0;
                    // totalPower is set first so that the three shields can be derived from it.
                    // 100000 / 3 is 33333 by integer division, so the shields add up to 99999.
                    game.totalPower = 100000;
                    game.actors[0].health = 100000;
                    game.shieldA = game.totalPower / 3;
                    game.shieldB = game.totalPower / 3;
                    game.shieldC = game.totalPower / 3;
                    game.actors[0].attackPower = 30;
                    // actors[0] is given state 1 here. The check at the top of this method sets it
                    // back to 1000 on the next call unless its state is then 10 or 11.
                    game.actors[0].state = 1;
                    game.actors[0].action = 0;
                    game.enemies[0].y = 10000;
                    game.hitTotal = 0;
                    game.startScene(10, 22);
                    game.cutsceneStarted = true;
                    game.busy = false;
                    finished = 1;
                }
                break;

            case 37:
                if (!game.busy) {
                    game.enemies[0].action = 0;
                    game.enemies[0].animatePart(3);
                    game.enemies[0].animatePart(4);
                    game.enemies[0].animatePart(5);
                    if (GameWorld.waitTicks(state, 1, 12))
                        state[0] = 38;
                }
                break;

            case 38:
                if (!game.busy) {
                    game.enemies[0].action = 0;
                    game.enemies[0].animatePart(3);
                    game.enemies[0].animatePart(4);
                    game.enemies[0].animatePart(5);
                    if (GameWorld.waitTicks(state, 1, 12)) {
                        // counters[21] is raised in the same tick that state[0] moves to 16, and
                        // chapterFlag is set with it.
                        state[0] = 16;
                        game.counters[21] = 1;
                        game.chapterFlag = 1;
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Calls resetSprite, then sets two anchors. params[8] is y minus half of frameWidth[kind + 2],
     * and params[9] is x plus half of frameHeight[kind + 2]. For kind 1, y 100 and frameWidth[3]
     * of 40, params[8] is 80.
     */
    public final void refreshActor(int idx) {
        game.actors[idx].resetSprite(idx);
        game.actors[idx].params[8] = game.actors[idx].y - game.frameWidth[game.actors[idx].kind + 2] / 2;
        game.actors[idx].params[9] = game.actors[idx].x + game.frameHeight[game.actors[idx].kind + 2] / 2;
        game.actors[idx].tickCount = 0;
    }

    /**
     * Sets the bossIndex actor to action 7 on every call, but moves it only once its frame reaches
     * 4. From then on, each call takes 10 off its x and step off cameraX. waitTicks is only asked
     * on those calls; when it returns true, state[0] becomes stateIndex and the action becomes 15.
     */
    public final void walkThenSetState(int stateIndex, int step) {
        game.actors[bossIndex].action = 7;
        if (game.actors[bossIndex].frame >= 4) {
            game.actors[bossIndex].x -= 10;
            game.cameraX -= step;
            if (GameWorld.waitTicks(state, 1, 8)) {
                state[0] = stateIndex;
                game.actors[bossIndex].action = 15;
            }
            return;
        }
    }

    /**
     * Switches the game into cutscene mode 3 and sets up the scene for the given newMode. Every
     * entry in state is cleared first, so every step method starts at step 0.
     */
    public final void enterMode(int newMode) {
        game.screenId = 3;
        mode = newMode;
        game.inCutscene = true;
        game.counters[51] = 1;
        // These resets run for every mode, including values such as 9 that have no branch below,
        // which get only this common part.
        timer = 0;
        game.cursor = 0;
        holdFlag = 0;
        game.counters[48] = 0;
        game.counters[39] = 0;
        for (int j = 0; j < state.length; j++)
            state[j] = 0;

        // Mode 0 sets state[0] to 100, not 0. It also puts the camera at the map's right edge,
        // mapColumns * tileSize - 640; with 160 columns of 16 pixels, that is 1920.
        if (newMode == 0) {
            mode = 0;
            state[0] = 100;
            game.hero.y = game.tileSize * 14;
            game.hero.x = game.tileSize * 148;
            game.cameraX = game.mapColumns * game.tileSize - 640;
            game.hero.facing = 0;
            game.hud.setOffset(-28);
            return;
        }
        if (newMode == 2) {
            // The hero is placed 7 tiles beyond the right edge of the 640-wide view, which sits at
            // cameraX + 640.
            game.hero.x = game.cameraX + 640 + game.tileSize * 7;
            game.hero.y = game.tileSize * 17;
            game.hero.facing = 0;
            for (int i = 0; i < game.actors.length; i++) {
                // Kind 19 actors are hidden, face 1 and become bossIndex. Every other actor gets
                // health 500, attack 1 and y groundY - 12 in the else branch.
                if (game.actors[i].kind == 19) {
                    game.actors[i].displayed = false;
                    if (game.actors[i].kind == 19)
                        bossIndex = i;
                    game.actors[i].facing = 1;
                } else {
                    // A kind 25 actor keeps its facing and becomes sideIndex; every other actor
                    // that is not kind 19 is set to face 1.
                    if (game.actors[i].kind == 25) {
                        sideIndex = i;
                    } else {
                        game.actors[i].facing = 1;
                    }
                    // For kind 11, facing depends on the slot. Slots 0, 1, 4, 8, 9 and 10 face 1;
                    // slots 5, 6, 7, 11, 12 and 13 face 0; any other slot keeps the 1 set just
                    // above.
                    if (game.actors[i].kind == 11) {
                        if (i == 0 || i == 1 || i == 4 || i == 8 || i == 9 || i == 10)
                            game.actors[i].facing = 1;
                        if (i == 5 || i == 6 || i == 7 || i == 11 || i == 12 || i == 13)
                            game.actors[i].facing = 0;
                    }
                    game.actors[i].health = 500;
                    game.actors[i].attackPower = 1;
                    game.actors[i].y = game.groundY - 12;
                }
                // Every actor, matched or not, ends in state 1000.
                game.actors[i].state = 1000;
            }
            return;
        }
        if (newMode == 1) {
            game.hero.x = game.tileSize * 40;
            game.hero.y = game.tileSize * 17;
            game.cameraX = game.mapColumns * game.tileSize - 640;
            game.hero.facing = 0;
            for (int i = 0; i < game.actors.length; i++) {
                // Kind 4 actors stay visible with health 1 and facing 1. Every other actor is
                // hidden with health 10000, and the last kind 19 one becomes bossIndex.
                if (game.actors[i].kind != 4) {
                    game.actors[i].displayed = false;
                    game.actors[i].health = 10000;
                    if (game.actors[i].kind == 19)
                        bossIndex = i;
                } else {
                    game.actors[i].health = 1;
                    game.actors[i].facing = 1;
                }
                game.actors[i].state = 1000;
            }

            return;
        }
        if (newMode == 3) {
            // Mode 3 moves actors[0] and enemies[0] to y 10000 and starts the hero off the left
            // edge, at x -64.
            game.actors[0].state = 1000;
            game.actors[0].y = 10000;
            game.enemies[0].y = 10000;
            game.hero.x = -64;
            game.hero.y = game.tileSize * 17;
            game.actors[0].action = 5;
            return;
        }
        if (newMode == 4) {
            // Both actors[0] and actors[1] are written, so this mode needs at least two actors.
            game.actors[0].facing = 1;
            game.actors[0].state = 1000;
            game.actors[1].state = 1000;
            game.actors[0].health = 10000;
            game.actors[1].health = 10000;
            game.actors[0].attackPower = 10;
            game.actors[1].attackPower = 10;
            game.hero.x = -64;
            game.hero.y = game.tileSize * 16;
            return;
        }
        if (newMode == 5) {
            game.actors[0].facing = 1;
            game.actors[0].state = 1000;
            game.enemies[0].action = 6;
            game.hero.x = -48;
            game.hero.y = game.tileSize * 16;
            return;
        }
        if (newMode == 6) {
            game.hero.x = -60;
            game.hero.y = game.tileSize * 16;
            return;
        }
        if (newMode == 7) {
            // 672 is 32 beyond 640, the view width used elsewhere in this class; the hero starts
            // there facing 0.
            game.hero.x = 672;
            game.hero.facing = 0;
            game.hero.y = game.tileSize * 16;
            return;
        }
        if (newMode == 8) {
            game.hero.x = -60;
            game.hero.y = game.tileSize * 16;
            // Only when level + 1 is 77 are the first two actors changed. Each is put in state 11
            // and hidden; a kind 25 actor becomes bossIndex and the other becomes sideIndex.
            if (game.level + 1 == 77)
                for (int i = 0; i < 2; i++) {
                    game.actors[i].state = 11;
                    game.actors[i].visible = 0;
                    if (game.actors[i].kind == 25) {
                        bossIndex = i;
                    } else {
                        sideIndex = i;
                    }
                }

            return;
        }
        if (newMode == 10) {
            // Every actor is held at 1000. bossIndex and sideIndex come from params[0] values 101
            // and 102, and if none match, the earlier values are used for the placement below.
            for (int i = 0; i < game.actors.length; i++) {
                game.actors[i].state = 1000;
                if (game.actors[i].params[0] == 101)
                    bossIndex = i;
                else
                if (game.actors[i].params[0] == 102) {
                    sideIndex = i;
                }
            }

            game.cameraX = game.tileSize * 0;
            // The boss starts 32 left of the view and the side actor 16 past the right edge, which
            // is cameraX + 640.
            game.actors[bossIndex].x = game.cameraX - 32;
            game.actors[sideIndex].x = game.cameraX + 640 + 16;
            game.hero.x = game.tileSize * 10;
            game.hero.y = game.tileSize * 17;
            return;
        }
        if (newMode == 11) {
            game.hero.x = game.tileSize * 32;
            game.hero.y = game.tileSize * 16;
            game.hero.facing = 1;
            // With hero.x at 32 tiles, the camera sits 320 + 128 left of it. 320 is half the 640
            // view width.
            game.cameraX = game.hero.x - 320 - 128;
            // Each enemy whose params[0] is 5 is made visible, and the last one becomes bossIndex.
            // This branch has no return, but none of the later tests can match mode 11, so the
            // method ends after it.
            for (int i = 0; i < game.enemies.length; i++)
                if (game.enemies[i].params[0] == 5) {
                    game.enemies[i].visible = 1;
                    bossIndex = i;
                }
        } else
        if (newMode == 12) {
            game.hero.x = -60;
            game.hero.y = game.tileSize * 16;
            // bossIndex becomes the last enemy of kind 33; the hero starts off the left edge.
            for (int i = 0; i < game.enemies.length; i++)
                if (game.enemies[i].kind == 33)
                    bossIndex = i;

            return;
        }
        if (newMode == 13) {
            // With 16-pixel tiles, the hero starts at x 56 and the camera at 16, so the hero is 40
            // into the view, facing 1.
            game.hero.x = game.tileSize * 4 - 8;
            game.hero.y = game.tileSize * 17;
            game.hero.facing = 1;
            game.hero.action = 0;
            game.cameraX = game.tileSize * 1;
            return;
        }
        if (newMode == 14) {
            game.hero.x = game.tileSize * 5;
            game.hero.y = game.tileSize * 16;
            game.hero.facing = 1;
            return;
        }
        if (newMode == 15) {
            // Each kind 22 actor is held at y 10000, hidden, and becomes bossIndex. Every other
            // actor overwrites sideIndex, so sideIndex ends up as the last actor that is not kind
            // 22.
            for (int i = 0; i < game.actors.length; i++) {
                if (game.actors[i].kind == 22) {
                    bossIndex = i;
                    game.actors[i].state = 1000;
                    game.actors[i].y = 10000;
                    game.actors[i].visible = 0;
                } else {
                    sideIndex = i;
                    game.actors[i].state = 1000;
                }
            }

            game.hero.x = game.tileSize * 3;
            game.hero.y = game.tileSize * 17;
            game.cameraX = game.tileSize * 1;
            return;
        }
        if (newMode == 16) {
            game.hero.x = game.tileSize * 4;
            game.hero.y = game.tileSize * 17;
            for (int i = 0; i < game.actors.length; i++) {
                game.actors[i].displayed = false;
                game.actors[i].state = 1000;
            }

            // bossIndex ends as the last enemy whose params[0] is not 5. If every enemy has 5, it
            // keeps its old value.
            for (int i = 0; i < game.enemies.length; i++) {
                if (game.enemies[i].params[0] == 5)
                    continue;
                bossIndex = i;
            }

            return;
        }
        if (newMode == 17) {
            game.hero.x = game.tileSize * 2;
            game.hero.y = game.tileSize * 14;
            // Kind 34 enemies are hidden, and the last of them becomes bossIndex.
            for (int i = 0; i < game.enemies.length; i++)
                if (game.enemies[i].kind == 34) {
                    game.enemies[i].visible = 0;
                    bossIndex = i;
                }

            return;
        }
    }

    /**
     * Moves to stateIndex and stores holdValue in counters[33]. The map shown at this moment is
     * kept as maxUnlockedMap.
     */
    public final void setState(int stateIndex, int holdValue) {
        game.dirty = true;
        game.cutsceneStarted = true;
        game.counters[33] = holdValue;
        state[0] = stateIndex;
        // currentMap is copied at call time, so a map change made in an earlier step is what gets
        // kept. stepClimb sets currentMap to 19 in step 3, and its setState in step 4 then stores
        // 19.
        game.dialogBox.maxUnlockedMap = game.dialogBox.currentMap;
    }

    /**
     * The sequence is built on scenes 11/3 to 11/8. The hero walks in, and control is briefly
     * handed back with screenId 13. There is then a count-up and count-down in counters[25] with
     * counters[50] set, a weapon swap, and two arcs by enemy 0, ending in setState(17, 50). Every
     * actor not in state 10 or 11 is held at 1000 on each call.
     */
    public final void stepCutscene() {
        for (int idx = 0; idx < game.actors.length; idx++)
            if (game.actors[idx].state != 10 && game.actors[idx].state != 11)
                game.actors[idx].state = 1000;


        switch (state[0]) {
            case 0:
                game.hero.moveBy(6);
                if (game.hero.x >= game.tileSize * 4) {
                    game.hero.action = 0;
                    game.startScene(11, 3);
                    state[0] = 1;
                    return;
                }
                break;

            case 1:
                if (!game.busy) {
                    if (GameWorld.waitTicks(state, 1, 6)) {
                        game.screenId = 13;
                        game.inCutscene = false;
                        game.counters[51] = 0;
                        for (int i = 0; i < game.actors.length; i++)
                            game.actors[i].state = 1;

                        state[0] = 2;
                        return;
                    }
                    // While waiting, the step returns rather than breaking; the effect is the
                    // same, since nothing follows the switch.
                    return;
                }
                break;

            case 2:
                for (int i = 0; i < game.projectiles.length; i++)
                    game.projectiles[i].visible = 0;

                state[1]++;
                // Waits 12 ticks, then raises counters[25] each tick. counters[25] * 2 >= 80 / 2 holds
                // once counters[25] reaches 20.
                if (state[1] >= 12) {
                    game.counters[50] = 1;
                    game.counters[25]++;
                    if (game.counters[25] * 2 >= 80 / 2) {
                        state[0] = 3;
                        // When the count-up ends, enemy 0 is placed at 13 tiles and the hero at 7
                        // tiles facing 1. state[1], counted by hand in this step, is cleared
                        // before later steps pass index 1 to waitTicks.
                        game.enemies[0].x = game.tileSize * 13;
                        game.hero.x = game.tileSize * 7;
                        game.hero.facing = 1;
                        state[1] = 0;
                        game.weather.start();
                        return;
                    }
                    return;
                }
                break;

            case 3:
                // counters[25] drops by one per tick; from 20, the step ends on the 20th tick,
                // when counters[50] is cleared.
                game.counters[25]--;
                if (game.counters[25] <= 0) {
                    game.counters[50] = 0;
                    state[0] = 4;
                    return;
                }
                break;

            case 4:
                if (GameWorld.waitTicks(state, 1, 12)) {
                    game.startScene(11, 4);
                    state[0] = 5;
                    return;
                }
                break;

            case 5:
                if (!game.busy) {
                    // Same camera pattern as the other sequences: mapWidth first, cameraLock
                    // cleared, then setCamera with the view placed at 12 tiles.
                    game.mapWidth = 200;
                    game.cameraLock = 0;
                    game.setCamera(0, game.tileSize * 12, game.tileSize * 16, 0);
                    state[0] = 6;
                    // Only clears the target cell and resets its slot when canStack allows it. The
                    // rest of the setup always runs.
                    if (game.canStack(game.weaponGrid[1][1], game.weaponGrid[1][3], game.weaponGrid)) {
                        GameWorld.clearSlot(game.weaponGrid[1][3], game.weaponGrid);
                        game.weapons[game.weaponGrid[1][3]].reset();
                        game.weapons[game.weaponGrid[1][3]].levelWaived = 0;
                    }
                    // Weapon 0 is equipped and its image is reloaded from weaponImageIds at its
                    // typeId. currentPose takes the weapon's category and then chooses which glow
                    // pair is loaded.
                    game.weapons[0].equipped = true;
                    game.weaponSprite = null;
                    game.weaponSprite = LevelLoader.loadImage("/wq/" + game.dialogBox.weaponImageIds[game.weapons[0].typeId]);
                    game.currentPose = game.weapons[0].category;
                    // Both glow pairs are cleared first. Only the pair for currentPose is then
                    // loaded, so the other side stays null.
                    game.glowImages[0] = null;
                    game.enemyGlowImages[0] = null;
                    game.glowImages[1] = null;
                    game.enemyGlowImages[1] = null;
                    game.glowImages[game.currentPose] = LevelLoader.loadImage("/guang" + game.currentPose);
                    game.enemyGlowImages[game.currentPose] = LevelLoader.loadImage("/eguang" + game.currentPose);
                    game.dialogBox.equippedIndex = 0;
                    game.updateEquip(0, 0, -1);
                    game.refreshEquip();
                    game.reloadWeapon();
                    // List 1 is rebuilt before setSlot resets slot 1, and list 2 after hotkey9Row
                    // is cleared.
                    game.dialogBox.buildList(1);
                    game.setSlot(1, -1, 0, -1, 0);
                    game.dialogBox.hotkey9Row = -1;
                    game.dialogBox.buildList(2);
                    return;
                }
                break;

            case 6:
                if (GameWorld.waitTicks(state, 1, 5)) {
                    game.enemies[0].action = 6;
                    state[0] = 7;
                    return;
                }
                break;

            case 7:
                if (GameWorld.waitTicks(state, 1, 5)) {
                    game.backdrops[0] = null;
                    state[0] = 8;
                    // The message appears only when skipText is false; the step moves on either
                    // way.
                    if (!game.skipText)
                        game.dialogBox.showMessage("\u6B66\u5668\u548C\u5366\u8C61\u88AB\u82E5\u53F6\u62FF\u8D70");
                    return;
                }
                break;

            case 8:
                game.enemies[0].action = 2;
                game.enemies[0].facing = 1;
                // Each tick, enemy 0 rises by 35 - state[2] * 5: 35, 30, 25 and down to 0 on the
                // eighth tick, 140 in all, after which it falls by 5, 10 and so on. x gains 3 per
                // tick.
                game.enemies[0].y -= 35 - state[2] * 5;
                state[2]++;
                game.enemies[0].x += 3;
                // Both parts must hold: at least eight ticks (state[2] above 7) and y below 8
                // tiles. y is then snapped to exactly 8 tiles so the landing spot does not depend
                // on the last fall step.
                if (state[2] > 7 && game.enemies[0].y > game.tileSize * 8) {
                    game.enemies[0].y = game.tileSize * 8;
                    game.enemies[0].action = 3;
                    state[0] = 9;
                    return;
                }
                break;

            case 9:
                if (GameWorld.waitTicks(state, 1, 6)) {
                    game.enemies[0].facing = 0;
                    game.startScene(11, 5);
                    state[0] = 10;
                    return;
                }
                break;

            case 10:
                if (!game.busy) {
                    // After prepare(1), case 11 waits for loading to be false before starting the
                    // next scene.
                    game.prepare(1);
                    state[0] = 11;
                    return;
                }
                break;

            case 11:
                if (!game.loading) {
                    game.startScene(11, 6);
                    state[0] = 12;
                    return;
                }
                break;

            case 12:
                if (!game.busy) {
                    game.hero.action = 6;
                    state[0] = 13;
                    return;
                }
                break;

            case 13:
                if (GameWorld.waitTicks(state, 1, 6)) {
                    game.startScene(11, 7);
                    state[0] = 14;
                    // state[2] is cleared so the arc in case 14 starts again at its full rise of
                    // 35.
                    state[2] = 0;
                    return;
                }
                break;

            case 14:
                if (!game.busy) {
                    game.enemies[0].facing = 1;
                    game.enemies[0].action = 2;
                    // Same arc as case 8, but 7 across per tick, and it ends only once y goes
                    // below 0, with no floor to land on.
                    game.enemies[0].y -= 35 - state[2] * 5;
                    state[2]++;
                    game.enemies[0].x += 7;
                    if (game.enemies[0].y < 0) {
                        // playSound(0) and playLoop(0) start before the hint. storyHints[0] and
                        // storyIndex 0 are set only when text is not skipped.
                        game.sfx.playSound(0);
                        game.sfx.playLoop(0);
                        if (!game.skipText) {
                            game.dialogBox.showMessage(game.dialogBox.storyHints[0]);
                            game.dialogBox.storyIndex = 0;
                        }
                        state[0] = 15;
                        return;
                    }
                }
                break;

            case 15:
                if (GameWorld.waitTicks(state, 1, 12)) {
                    game.startScene(11, 8);
                    state[0] = 16;
                    return;
                }
                break;

            case 16:
                // Ends with 50 in counters[33] and state 17, which has no case here, so later
                // calls do nothing.
                setState(17, 50);
                break;
        }
    }

    /**
     * The hero walks in after scene 11/0, then scene 11/1 plays. A count-up switches level to 6
     * and screenId to 2, scene 11/2 plays, and enemy 0 walks off right before setState(7, 50).
     * Only actor 0 is held at state 1000.
     */
    public final void stepIntro() {
        game.actors[0].state = 1000;
        switch (state[0]) {
            case 0:
                if (GameWorld.waitTicks(state, 1, 12)) {
                    game.startScene(11, 0);
                    state[0] = 1;
                    return;
                }
                break;

            case 1:
                if (!game.busy) {
                    game.hero.moveBy(6);
                    if (game.hero.x > game.tileSize * 3) {
                        game.hero.action = 0;
                        state[0] = 2;
                        return;
                    }
                }
                break;

            case 2:
                if (GameWorld.waitTicks(state, 1, 12)) {
                    game.startScene(11, 1);
                    state[0] = 3;
                    return;
                }
                break;

            case 3:
                if (!game.busy) {
                    game.counters[50] = 1;
                    game.counters[25]++;
                    // counters[25] * 2 >= 80 / 2 means counters[25] >= 20. Raising it each tick with
                    // counters[50] set takes 20 ticks before the stage switch.
                    if (game.counters[25] * 2 >= 80 / 2) {
                        // The level and screenId change in the same tick that counters[25] reaches
                        // 20; counters[50] is left set.
                        game.level = 6;
                        game.screenId = 2;
                        state[0] = 4;
                        return;
                    }
                }
                break;

            case 4:
                if (GameWorld.waitTicks(state, 1, 24)) {
                    game.startScene(11, 2);
                    state[0] = 5;
                    return;
                }
                break;

            case 5:
                if (!game.busy) {
                    game.enemies[0].facing = 1;
                    game.enemies[0].action = 1;
                    game.enemies[0].x += 4;
                    // Ends once enemy 0 is more than 32 past the view's right edge, cameraX + 640.
                    // From cameraX 0, that means x above 672, at 4 per tick.
                    if (game.enemies[0].x > game.cameraX + 640 + 32)
                        state[0] = 6;
                }
                break;

            case 6:
                setState(7, 50);
                break;
        }
    }

    /**
     * Scene 13/3 plays, then the hero faces 0 and then 1 with 8-tick waits. Sound loop 11 and
     * scene 13/4 follow, and setState(5, 50) is called once that scene ends. No actor states are
     * touched here.
     */
    public final void stepClimb() {
        switch (state[0]) {
            case 0:
                if (GameWorld.waitTicks(state, 1, 8)) {
                    game.startScene(13, 3);
                    state[0] = 1;
                    return;
                }
                break;

            case 1:
                if (!game.busy)
                    if (GameWorld.waitTicks(state, 1, 8)) {
                        game.hero.facing = 0;
                        state[0] = 2;

                        return;
                    }
                break;

            case 2:
                if (GameWorld.waitTicks(state, 1, 8)) {
                    game.hero.facing = 1;
                    state[0] = 3;

                    return;
                }
                break;

            case 3:
                if (GameWorld.waitTicks(state, 1, 8)) {
                    game.sfx.playLoop(11);
                    // Map 18 is marked visited and targetMap is set to 18, while currentMap
                    // becomes 19. setState in step 4 then copies 19 into maxUnlockedMap.
                    game.dialogBox.mapVisited[18] = 1;
                    game.targetMap = 18;
                    game.dialogBox.currentMap = 19;
                    if (!game.skipText) {
                        game.dialogBox.showMessage(game.dialogBox.storyHints[6]);
                        game.dialogBox.storyIndex = 6;
                    }
                    game.startScene(13, 4);
                    state[0] = 4;

                    return;
                }
                break;

            case 4:
                if (!game.busy) {
                    setState(5, 50);

                    return;
                }
                break;

            default:
                return;
        }
    }

    /**
     * The hero walks until below 30 tiles and scene 11/10 plays, then enemy 0 rises off the top.
     * Step 2 jumps to 6 for a hint, 6 returns to 3 where the hero walks off left, and step 4 calls
     * setState(5, 50).
     */
    public final void stepRetreat() {
        switch (state[0]) {
            case 0:
                game.hero.moveBy(6);
                // moveBy is given 6 here too, but the exit test is on hero.x dropping below 30
                // tiles, not rising past a mark.
                if (game.hero.x < game.tileSize * 30) {
                    game.hero.action = 0;
                    game.startScene(11, 10);
                    state[0] = 1;
                }
                return;

            case 1:
                if (!game.busy) {
                    game.enemies[0].facing = 0;
                    game.enemies[0].action = 2;
                    // The rise per tick is 30 - state[2]. If state[2] starts at 0, that is 30, 29
                    // and 28 for the first three ticks, 87 in all. The step ends once y is below
                    // -30.
                    game.enemies[0].y -= 30 - state[2] * 1;
                    state[2]++;
                    game.enemies[0].x -= 6;
                    if (game.enemies[0].y < -30) {
                        state[0] = 2;
                    }
                    return;
                }
                break;

            case 2:
                if (GameWorld.waitTicks(state, 1, 8)) {
                    game.sfx.playLoop(5);
                    game.sfx.playSound(6);
                    // Sound changes and map 8 is marked visited and made current before scene
                    // 11/11 starts.
                    game.dialogBox.mapVisited[8] = 1;
                    game.dialogBox.currentMap = 8;
                    game.startScene(11, 11);
                    // Moves to step 6, which shows the line and then sends the sequence back to
                    // step 3. Step 3 walks until hero.x is below -64.
                    state[0] = 6;
                }
                return;

            case 3:
                if (!game.busy) {
                    game.hero.moveBy(6);
                    // Ends only once the hero is fully past the left edge, x below -64.
                    if (game.hero.x < -64) {
                        state[0] = 4;
                    }
                }
                return;

            case 4:
                setState(5, 50);
                return;

            case 6:
                if (!game.busy) {
                    if (!game.skipText) {
                        game.dialogBox.showMessage(game.dialogBox.storyHints[2]);
                        game.dialogBox.storyIndex = 2;
                    }
                    state[0] = 3;
                }
                return;

            default:
                return;
        }
    }

    /**
     * The hero walks in and the camera scrolls to the right edge. The sideIndex actor steps
     * through animTable[9] and the boss rises. Count-ups in counters[25] switch the level to 18
     * and then 45, and the last step loads world map 1. The null check covers only the loop at the
     * top.
     */
    public final void stepFinale() {
        if (game.actors != null) {
            for (int idx = 0; idx < game.actors.length; idx++)
                if (game.actors[idx].state != 10 && game.actors[idx].state != 11)
                    game.actors[idx].state = 1000;

        }

        switch (state[0]) {
            case 0:
                game.hero.moveBy(6);
                if (game.hero.x > game.tileSize * 3) {
                    game.hero.action = 0;
                    game.startScene(12, 0);
                    state[0] = 1;
                    game.actors[bossIndex].state = 1000;
                    return;
                }
                break;

            case 1:
                if (!game.busy) {
                    // With mapColumns 100 and 16-pixel tiles, the stop is 960: from 956 the camera
                    // goes to 964 and is set back to 960 in the same tick.
                    game.cameraX += 8;
                    // Scrolls 8 per tick and clamps to the right edge, mapColumns * tileSize - 640, so
                    // it never passes it.
                    if (game.cameraX >= game.mapColumns * game.tileSize - 640) {
                        game.cameraX = game.mapColumns * game.tileSize - 640;
                        state[0] = 2;
                    }
                    return;
                }
                break;

            case 2:
                if (GameWorld.waitTicks(state, 1, 8)) {
                    game.startScene(12, 1);
                    game.actors[sideIndex].params[10] = 0;
                    state[0] = 3;
                    return;
                }
                break;

            case 3:
                if (!game.busy) {
                    // Same animation walk as stepPrologue case 1, but on the sideIndex actor and
                    // without holdFlag or counters[23]. With five entries, params[10] ends as -1
                    // on the fifth tick.
                    game.actors[sideIndex].params[10]++;
                    if (game.actors[sideIndex].params[10] > game.animTable[9].length - 1) {
                        game.actors[sideIndex].params[10] = -1;
                        state[0] = 4;
                        return;
                    }
                    return;
                }
                break;

            case 4:
                if (GameWorld.waitTicks(state, 1, 12)) {
                    game.actors[sideIndex].state = 1000;
                    state[0] = 5;
                    return;
                }
                break;

            case 5:
                if (GameWorld.waitTicks(state, 1, 12)) {
                    game.startScene(12, 2);
                    state[0] = 6;
                    return;
                }
                break;

            case 6:
                if (!game.busy) {
                    // The boss rises 8 per tick until it is above groundY - 16. From groundY it
                    // takes 3 ticks (-8, -16, -24), since exactly -16 is not below the mark.
                    game.actors[bossIndex].y -= 8;
                    if (game.actors[bossIndex].y < game.groundY - 16) {
                        game.startScene(12, 3);
                        state[0] = 7;
                    }
                }
                return;

            case 7:
                if (!game.busy) {
                    game.counters[50] = 1;
                    game.counters[25]++;
                    // As elsewhere, this fires once counters[25] reaches 20.
                    if (game.counters[25] * 2 >= 80 / 2) {
                        game.counters[50] = 0;
                        // counters[50] is cleared in the same tick that the level changes to 18.
                        game.screenId = 2;
                        game.level = 18;
                        state[0] = 8;
                    }
                }
                return;

            case 8:
                if (GameWorld.waitTicks(state, 1, 12)) {
                    game.startScene(12, 4);
                    state[0] = 9;
                }
                return;

            case 9:
                if (!game.busy) {
                    game.enemies[sideIndex].facing = 1;
                    game.enemies[sideIndex].action = 1;
                    game.enemies[sideIndex].x += 6;
                    // The side enemy walks right 6 per tick until it is 16 past the view's right
                    // edge, and then scene 12/5 starts.
                    if (game.enemies[sideIndex].x >= game.cameraX + 640 + 16) {
                        game.startScene(12, 5);
                        state[0] = 10;
                    }
                }
                return;

            case 10:
                if (!game.busy) {
                    game.enemies[bossIndex].y += 6;
                    // The boss drops 6 per tick to 11 tiles; sound loop 8 and scene 12/6 then
                    // start together.
                    if (game.enemies[bossIndex].y >= game.tileSize * 11) {
                        game.sfx.playLoop(8);
                        game.startScene(12, 6);
                        state[0] = 11;
                    }
                }
                return;

            case 11:
                if (!game.busy) {
                    if (!game.skipText) {
                        game.dialogBox.showMessage(game.dialogBox.storyHints[3]);
                        game.dialogBox.storyIndex = 3;
                    }
                    game.enemies[bossIndex].action = 0;
                    state[0] = 12;
                }
                return;

            case 12:
                // state[1] counts 10 idle ticks by hand before the count-up starts. It is cleared
                // with the switch to level 45, so case 13 counts its own 10 again.
                state[1]++;
                if (state[1] >= 10) {
                    game.counters[50] = 1;
                    game.counters[25]++;
                    if (game.counters[25] * 2 >= 80 / 2) {
                        state[1] = 0;
                        game.screenId = 2;
                        game.level = 45;
                        phase = 1;
                        state[0] = 13;
                    }
                }
                return;

            case 13:
                state[1]++;
                if (state[1] >= 10) {
                    // After its 10-tick wait, the boss walks right 6 per tick on every call, since
                    // state[1] stays at 10 or above, until it reaches 32 tiles.
                    game.enemies[bossIndex].x += 6;
                    if (game.enemies[bossIndex].x >= game.tileSize * 32)
                        {
                            game.startScene(12, 7);
                            state[0] = 14;

                            return;
                        }
                }
                break;

            case 14:
                if (!game.busy) {
                    game.counters[50] = 1;
                    game.counters[25]++;
                    if (game.counters[25] * 2 >= 80 / 2) {
                        // On completion, map 11 is marked visited and made current, targetMap
                        // becomes 10, world map 1 is loaded and mode goes back to 0; state[0] is
                        // left at 14.
                        state[0] = 14;
                        game.dialogBox.mapVisited[11] = 1;
                        game.targetMap = 10;
                        game.dialogBox.currentMap = 11;
                        game.dialogBox.loadWorldMap(1);
                        mode = 0;

                        return;
                    }
                }
                return;
        }
    }

    /**
     * Scene 12/9 plays, then the boss and side actors walk 5 per tick for 8 ticks, and scene 12/10
     * plays. After that every actor walks; step 4 calls setState(5, 50) and sets phase to 2. Every
     * actor not in state 10 or 11 is held at 1000 on each call.
     */
    public final void stepDuel() {
        for (int j = 0; j < game.actors.length; j++)
            if (game.actors[j].state != 10 && game.actors[j].state != 11)
                game.actors[j].state = 1000;


        switch (state[0]) {
            case 0:
                if (GameWorld.waitTicks(state, 1, 12)) {
                    game.startScene(12, 9);
                    state[0] = 1;

                    return;
                }
                break;

            case 1:
                if (!game.busy) {
                    game.actors[bossIndex].moveBy(5);
                    game.actors[sideIndex].moveBy(5);
                    if (GameWorld.waitTicks(state, 1, 8)) {
                        game.actors[bossIndex].action = 0;
                        game.actors[sideIndex].action = 0;
                        state[0] = 2;

                        return;
                    }
                }
                break;

            case 2:
                if (GameWorld.waitTicks(state, 1, 8)) {
                    game.startScene(12, 10);
                    state[0] = 3;

                    return;
                }
                break;

            case 3:
                if (!game.busy) {
                    // From here every actor walks, not just the two chosen in enterMode.
                    for (int k = 0; k < game.actors.length; k++)
                        game.actors[k].moveBy(5);

                    if (GameWorld.waitTicks(state, 1, 8)) {
                        state[0] = 4;
                        return;
                    }
                }
                return;

            case 4:
                for (int i = 0; i < game.actors.length; i++)
                    game.actors[i].moveBy(5);

                // One more walk tick runs before setState, so the walk does not pause in the tick
                // the step changes.
                setState(5, 50);
                phase = 2;

                return;

            case 5:
                // state[1] is counted by hand, and after it passes 8 the hero's action is set to 5
                // on every call, while all actors keep walking.
                state[1]++;
                if (state[1] > 8)
                    game.hero.action = 5;
                for (int i = 0; i < game.actors.length; i++)
                    game.actors[i].moveBy(5);

                break;
        }
    }

    /**
     * Scene 12/11 plays, then the same camera and item setup as stepPrologue, here with mapWidth
     * 183. The boss enemy then walks right while the camera pans left, scene 12/13 plays, and
     * control returns with screenId 13 once the boss leaves the view.
     */
    public final void stepDoor() {
        switch (state[0]) {
            case 0:
                if (GameWorld.waitTicks(state, 1, 12)) {
                    game.startScene(12, 11);
                    state[0] = 1;

                    return;
                }
                return;

            case 1:
                if (!game.busy) {
                    game.mapWidth = 183;
                    game.cameraLock = 0;
                    game.setCamera(0, game.tileSize * 34, game.tileSize * 16, 0);
                    state[0] = 2;
                }
                return;

            case 2:
                if (GameWorld.waitTicks(state, 1, 6)) {
                    game.hero.action = 6;
                    state[0] = 3;

                    return;
                }
                break;

            case 3:
                if (GameWorld.waitTicks(state, 1, 6)) {
                    game.backdrops[0] = null;
                    game.enableItem(183, 1, game.weaponGrid);
                    state[0] = 4;

                    return;
                }
                break;

            case 4:
                if (GameWorld.waitTicks(state, 1, 8)) {
                    game.startScene(12, 12);
                    game.hero.action = 0;
                    state[0] = 5;

                    return;
                }
                break;

            case 5:
                if (!game.busy) {
                    game.hero.facing = 0;
                    game.cameraX -= 8;
                    game.enemies[bossIndex].x += 4;
                    game.enemies[bossIndex].action = 1;
                    // The pan is clamped twice: not left of the boss's x minus 405 (213 + 128 +
                    // 64), and not below 0. With the boss at 500 the camera stops at 95; at 300
                    // the floor would be -105, so 0 wins.
                    if (game.cameraX <= game.enemies[bossIndex].x - 213 - 128 - 64)
                        game.cameraX = game.enemies[bossIndex].x - 213 - 128 - 64;
                    
                    if (game.cameraX < 0)
                        game.cameraX = 0;
                    
                    // The camera moves 8 left while the boss moves 4 right, so the clamp takes
                    // over once they meet. From then on the camera follows the boss at 4 per tick
                    // until the boss reaches 29 tiles.
                    if (game.enemies[bossIndex].x >= game.tileSize * 29)
                        {
                            game.enemies[bossIndex].action = 0;
                            state[0] = 6;

                            return;
                        }
                }
                break;

            case 6:
                if (GameWorld.waitTicks(state, 1, 8)) {
                    game.sfx.playLoop(4);
                    game.startScene(12, 13);
                    state[0] = 7;

                    return;
                }
                break;

            case 7:
                if (!game.busy) {
                    game.enemies[bossIndex].x += 4;
                    game.enemies[bossIndex].action = 1;
                    if (game.enemies[bossIndex].x >= game.cameraX + 640 + 16)
                        {
                            state[0] = 8;
                            game.dialogBox.mapVisited[15] = 1;
                            game.dialogBox.currentMap = 15;
                            game.screenId = 13;
                            game.inCutscene = false;
                            game.counters[51] = 0;
                            // After control is handed back, the boss is moved to bossStartX + 40.
                            game.enemies[bossIndex].x = game.bossStartX + 40;

                            return;
                        }
                }
                break;
        }
    }

    /**
     * The hero walks with moveBy(7) while the camera follows it, and scene 12/14 plays. The boss
     * is then moved away, map 17 is set, and control returns with screenId 13.
     */
    public final void stepFade() {
        switch (state[0]) {
            case 0:
                game.hero.moveBy(7);
                // 320 is half of the 640 view, so the hero stays centred. Near the left edge the
                // camera clamps to 0: a hero at 200 gives -120, which becomes 0.
                game.cameraX = game.hero.x - 320;
                if (game.cameraX < 0)
                    game.cameraX = 0;
                if (game.hero.x >= game.tileSize * 15) {
                    game.hero.action = 0;
                    state[0] = 1;
                }
                return;

            case 1:
                if (GameWorld.waitTicks(state, 1, 8)) {
                    game.startScene(12, 14);
                    state[0] = 2;
                }
                return;

            case 2:
                if (!game.busy) {
                    // state[0] stays at 2, so this block runs on each call while busy is false.
                    game.enemies[bossIndex].y = 1000;
                    game.sfx.playLoop(10);
                    game.dialogBox.mapVisited[17] = 1;
                    game.dialogBox.currentMap = 17;
                    if (!game.skipText) {
                        game.dialogBox.showMessage(game.dialogBox.storyHints[5]);
                        game.dialogBox.storyIndex = 5;
                    }
                    game.screenId = 13;
                    game.inCutscene = false;
                    game.counters[51] = 0;
                }
                return;
        }
    }

    /**
     * counters[25] counts down and scene 13/1 plays. Scene 13/2 then starts while a block of tiles
     * and every backdrop are cleared. Enemy 0 drops with growing speed, and a final count-up
     * switches the level to 79.
     */
    public final void stepTail() {
        switch (state[0]) {
            case 0:
                game.counters[25]--;
                if (game.counters[25] <= 0) {
                    game.counters[50] = 0;
                    state[0] = 1;
                }
                break;

            case 1:
                if (GameWorld.waitTicks(state, 1, 8)) {
                    game.startScene(13, 1);
                    state[0] = 2;
                }
                break;

            case 2:
                if (!game.busy) {
                    game.enemies[0].action = 0;
                    if (GameWorld.waitTicks(state, 1, 8)) {
                        state[0] = 3;
                        // Rows 3 to 7 and columns 17 to 19 are set to -1: 5 rows by 3 columns, 15
                        // cells.
                        for (int r = 3; r <= 7; r++)
                            for (int c = 17; c < 20; c++)
                                game.tileGrid[r][c] = -1;

                        game.startScene(13, 2);
                        for (int b = 0; b < game.backdrops.length; b++)
                            game.backdrops[b] = null;
                    }
                }
                break;

            case 3:
                if (!game.busy) {
                    state[1]++;
                    // The fall speed grows by 5 each tick: with state[1] going 1, 2, 3, enemy 0
                    // moves 5, 10, 15 and so on. The step ends once state[1] passes 20.
                    game.enemies[0].y = game.enemies[0].y + state[1] * 5;
                    if (state[1] > 20)
                        state[0] = 4;
                    break;
                }
                // While busy is true, the hero is held at 17 tiles with action 0 on each call
                // instead.
                game.hero.y = game.tileSize * 17;
                game.hero.action = 0;
                break;

            case 4:
                game.counters[50] = 1;
                game.counters[25]++;
                // 80 / 4 is 20, so the stage switches once counters[25] passes 20.
                if (game.counters[25] > 80 / 4) {
                    game.screenId = 2;
                    game.level = 79;
                }
                break;
        }
    }

    /**
     * Scene 13/5 plays while the bossIndex actor steps through animTable[9], then scene 13/6, a
     * camera setup and scene 13/7, and control is handed back with screenId 13. Scenes 13/8 to
     * 13/10 follow with enemies at bossIndex and sideIndex walking, ending in setState(15, 50).
     */
    public final void stepRescue() {
        if (game.level == 40) {
            // The loop makes a single pass, with i at 0, and checks actor 0.
            for (int i = 0; i <= 0; i++) {
                if (game.actors[0].state != 11 && game.actors[0].state != 10)
                    game.actors[0].state = 1000;
            }
        }

        switch (state[0]) {
            case 0:
                if (GameWorld.waitTicks(state, 1, 8)) {
                    game.startScene(13, 5);
                    state[0] = 1;
                    game.actors[bossIndex].params[10] = 0;
                }
                break;

            case 1:
                if (!game.busy) {
                    // The boss actor is held at 17 tiles on each tick of the walk; with five
                    // entries in animTable[9], it ends on the fifth tick.
                    game.actors[bossIndex].y = game.tileSize * 17;
                    game.actors[bossIndex].params[10]++;
                    if (game.actors[bossIndex].params[10] > game.animTable[9].length - 1) {
                        game.actors[bossIndex].params[10] = -1;
                        game.actors[bossIndex].state = 1000;
                        state[0] = 2;
                    }
                }
                break;

            case 2:
                if (GameWorld.waitTicks(state, 1, 12)) {
                    game.actors[bossIndex].y = game.tileSize * 17;
                    state[0] = 3;
                }
                break;

            case 3:
                if (GameWorld.waitTicks(state, 1, 12)) {
                    game.startScene(13, 6);
                    state[0] = 4;
                }
                break;

            case 4:
                if (!game.busy) {
                    game.actors[bossIndex].action = 16;
                    game.actors[bossIndex].animatePart(0);
                    // Action 16 and part 0 are reapplied each tick while the wait runs; only when
                    // it ends does the side actor get action 5.
                    if (GameWorld.waitTicks(state, 1, 5)) {
                        game.actors[sideIndex].action = 5;
                        state[0] = 5;
                    }
                }
                break;

            case 5:
                if (GameWorld.waitTicks(state, 1, 8)) {
                    game.actors[bossIndex].state = 1;
                    game.actors[bossIndex].action = 0;
                    game.mapWidth = 200;
                    game.cameraLock = 0;
                    game.setCamera(0, game.tileSize * 7, game.tileSize * 10, 0);
                    // backdrops entries are int arrays here; entry 1 of the first one is set to 7
                    // tiles right after setCamera.
                    game.backdrops[0][1] = game.tileSize * 7;
                    state[0] = 6;
                }
                break;

            case 6:
                if (GameWorld.waitTicks(state, 1, 12)) {
                    game.actors[bossIndex].action = 0;
                    game.startScene(13, 7);
                    state[0] = 7;
                }
                break;

            case 7:
                if (!game.busy && GameWorld.waitTicks(state, 1, 12)) {
                    game.screenId = 13;
                    game.actors[bossIndex].state = 1;
                    game.inCutscene = false;
                    game.counters[51] = 0;
                    state[0] = 8;
                }
                break;

            case 8:
                if (GameWorld.waitTicks(state, 1, 8)) {
                    game.startScene(13, 8);
                    state[0] = 9;
                }
                break;

            case 9:
                if (!game.busy) {
                    game.enemies[bossIndex].x -= 4;
                    // The boss walks left 4 per tick. Once below 9 tiles it is held at 9 tiles,
                    // and on each such tick the side enemy walks right 6, until it reaches 4
                    // tiles.
                    if (game.enemies[bossIndex].x < game.tileSize * 9) {
                        game.enemies[bossIndex].x = game.tileSize * 9;
                        game.enemies[sideIndex].x += 6;
                        game.enemies[sideIndex].action = 1;
                        if (game.enemies[sideIndex].x >= game.tileSize * 4) {
                            game.enemies[sideIndex].action = 0;
                            state[0] = 10;
                        }
                    }
                }
                break;

            case 10:
                if (GameWorld.waitTicks(state, 1, 6)) {
                    game.startScene(13, 9);
                    state[0] = 11;
                }
                break;

            case 11:
                if (!game.busy) {
                    game.enemies[bossIndex].action = 0;
                    state[0] = 12;
                }
                break;

            case 12:
                if (GameWorld.waitTicks(state, 1, 12)) {
                    game.startScene(13, 10);
                    state[0] = 13;
                }
                break;

            case 13:
                if (!game.busy) {
                    game.hero.moveBy(6);
                    game.enemies[sideIndex].x += 6;
                    game.enemies[sideIndex].action = 1;
                    // The hero and the side enemy walk together until the side enemy is 16 past
                    // the view's right edge.
                    if (game.enemies[sideIndex].x >= game.cameraX + 640 + 16)
                        state[0] = 14;
                }
                break;

            case 14:
                setState(15, 50);
                break;

            default:
                break;
        }
    }

    /**
     * Scene 13/11 plays, then the hero and the boss enemy walk right together until the boss is
     * well past the view, and setState(3, 50) follows.
     */
    public final void stepWalkOut() {
        switch (state[0]) {
            case 0:
                if (GameWorld.waitTicks(state, 1, 12)) {
                    game.startScene(13, 11);
                    state[0] = 1;
                    return;
                }
                break;

            case 1:
                if (!game.busy) {
                    game.hero.moveBy(6);
                    game.enemies[bossIndex].x += 6;
                    game.enemies[bossIndex].action = 1;
                    // The mark is cameraX + 736 (640 + 16 + 64 + 16); with cameraX at 100, the
                    // boss must reach 836, at 6 per tick.
                    if (game.enemies[bossIndex].x >= game.cameraX + 640 + 16 + 64 + 16)
                        {
                            state[0] = 2;

                            return;
                        }
                }
                break;

            case 2:
                setState(3, 50);
                break;
        }
    }

    /**
     * With controls and camera locked, the boss enemy steps through animTable[9]. They are then
     * unlocked, scene 10/23 may play once, and control is handed back with screenId 13 while
     * state[0] resets to 0.
     */
    public final void stepEnd() {
        switch (state[0]) {
            case 0:
                if (GameWorld.waitTicks(state, 1, 12)) {
                    // params[10] is -1 after the wait and 0 in case 1; case 2 counts up from
                    // there.
                    game.enemies[bossIndex].params[10] = -1;
                    state[0] = 1;
                    return;
                }
                break;

            case 1:
                game.enemies[bossIndex].params[10] = 0;
                state[0] = 2;
                // Controls and camera stay locked from here until the wait in case 3 ends.
                game.lockControls = true;
                game.cameraLocked = true;
                break;

            case 2:
                if (!game.busy) {
                    holdFlag = 1;
                    game.counters[23]++;
                    if (game.counters[23] > 7)
                        game.counters[23] = 8;
                    game.statusShown = true;
                    // Same walk as in stepPrologue, on the bossIndex enemy, which is made visible
                    // with action 0 when params[10] passes the last index.
                    game.enemies[bossIndex].params[10]++;
                    if (game.enemies[bossIndex].params[10] > game.animTable[9].length - 1) {
                        game.enemies[bossIndex].params[10] = -1;
                        state[0] = 3;
                        game.enemies[bossIndex].visible = 1;
                        game.enemies[bossIndex].action = 0;
                        holdFlag = 0;
                        return;
                    }
                }
                break;

            case 3:
                if (GameWorld.waitTicks(state, 1, 12)) {
                    game.lockControls = false;
                    game.cameraLocked = false;
                    // The extra scene plays only once, tracked by storyFlags[13], and only when
                    // stage + 1 is 51.
                    if (game.storyFlags[13] == 0)
                        if (game.level + 1 == 51)
                            {
                                game.storyFlags[13] = 1;
                                game.startScene(10, 23);
                            }


                    state[0] = 4;
                }
                break;

            case 4:
                if (!game.busy) {
                    game.screenId = 13;
                    game.inCutscene = false;
                    game.counters[51] = 0;
                    // state[0] goes back to 0, so a later call replays the sequence from its first
                    // wait.
                    state[0] = 0;
                }
                break;
        }
    }

    /**
     * Set to 1 while an animTable[9] walk runs in stepPrologue and stepEnd, and back to 0 when the
     * walk ends; enterMode also clears it.
     */
    int holdFlag;
    int inPrologue, pendingEvent, inEndgame;
}
