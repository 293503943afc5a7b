/*
 * Moves one small sprite with a horizontal swing. init sets speed, amplitude and start frame from
 * random draws, move adds the current swing to x while stepping y by speed, and nextFrame cycles
 * the frame range chosen by kind.
 */
package com.game.level;

import java.util.Random;

public final class Wobbler {
    int x;
    int y;
    int frame;
    int swingState;
    int active;
    private static Random random = new Random();

    private int kind;
    private int amplitude;
    private int speed;
    private int direction;
    private int swing;

    private static int rand(int bound) {
        // Masking the sign bit gives a result from 0 to bound-1, so rand(1) is always 0.
        return (random.nextInt() & 0x7fffffff) % bound;
    }

    public final void nextFrame() {
        // Kind 0 cycles frames 7 to 9, kind 3 frames 3 to 5, and any other kind toggles between 0
        // and 1.
        if (this.kind == 0) {
            this.frame++;
            if (this.frame >= 10)
                this.frame = 7;
        } else if (this.kind == 3) {
            this.frame++;
            if (this.frame >= 6)
                this.frame = 3;
        } else {
            this.frame++;
            if (this.frame > 1)
                this.frame = 0;
        }
    }

    public final void move(int dirY) {
        // x moves by the swing before it changes, and the swing overshoots by one before turning:
        // amplitude 2 gives swings 2, 1, 0, -1, -2, -3 and then back up to 3, while swingState 2
        // freezes the swing.
        if (this.direction == 0)
            this.x -= this.swing;
        else
            this.x += this.swing;
        // swing back and forth between -amplitude and amplitude
        if (this.swingState == 0) {
            this.swing--;
            if (this.swing < -this.amplitude)
                this.swingState = 1;
        } else if (this.swingState == 1) {
            this.swing++;
            if (this.swing > this.amplitude)
                this.swingState = 0;
        }
        if (dirY == 0)
            this.y += this.speed;
        else
            this.y -= this.speed;
    }

    public final void init(int startX, int type) {
        this.x = startX;
        if (type == 0) {
            this.speed = 4;
            this.amplitude = rand(4) + 2;
            this.y = -rand(8);
            this.frame = 7;
        } else if (type == 3) {
            this.speed = 4;
            this.amplitude = rand(4) + 2;
            this.y = -rand(8);
            this.frame = 3;
        } else {
            // A speed of -3 with amplitude always 2 makes move with dirY 0 carry these sprites
            // upwards from y 300.
            this.speed = -3;
            this.amplitude = rand(1) + 2;
            this.y = 300;
        }
        this.direction = rand(2);
        this.swing = this.amplitude;
        this.swingState = 0;
        this.active = 1;
        this.kind = type;
    }

    public final void init(int startX, int startY, int dir) {
        this.x = startX;
        this.y = startY;
        // The random frame also sets kind, and swingState 2 keeps the swing at amplitude, so x
        // drifts by a constant step on each move.
        this.frame = rand(3);
        this.kind = this.frame;
        if (this.kind == 2) {
            this.speed = rand(4) + 5;
            this.amplitude = rand(6) + 4;
        } else {
            this.speed = 5;
            this.amplitude = rand(6) + 3;
        }
        this.direction = dir;
        this.swing = this.amplitude;
        this.swingState = 2;
        this.active = 1;
    }
}
