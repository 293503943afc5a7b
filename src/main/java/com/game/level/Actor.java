/*
 * Holds one actor's grid position, movement state and quest data in package-visible fields.
 * reset() puts position, dir, kind, active and count back to defaults, with step set to 1, so the
 * instance can be reused.
 */
package com.game.level;

public final class Actor {
    int[] slots = new int[4];
    int row;
    int col;
    int dir;
    int step;
    int speed;
    int frame;
    int count;
    int kind;
    boolean active;
    int questMark;
    int[][] dirs = new int[4][3];
    int[][] targets = new int[8][4];

    public Actor() {

    }

    /**
     * The slots, dirs, targets and questMark fields keep their values here.
     */
    public final void reset() {
        this.count = 0;
        this.row = 0;
        this.col = 0;
        this.dir = 0;
        this.step = 1;
        this.kind = 0;
        this.active = false;
        this.count = 0;
    }
}
