package com.game.level;

/**
 * Base of every body in a stage: the hero, enemies and NPCs (Player), traps and platforms (Trigger)
 * and the loose projectiles of GameWorld.projectiles.
 */
public class Particle {
	int x;
	int y;
	int kind;
	int state;
	int action;
	int facing;
	int visible;
	boolean displayed = true;
	int updateMode;
	int[] params;
	int frame;
	int actionTimer;
	int speed;
	int speedX;
	int speedY;
	int fallSpeed;
	int jumpCount;
	int moveStep;
	int animTick;
	int animState;
	int tickCount;
	int mp;
	int headY;
	int feetY;
	int boxLeft;
	int boxRight;
	int top;
	int bottom;
	int width;
	int height;
	int tileId;
	int orientation;
	int repeat;
	int attribute;

	public Particle() {
	}

	public void animatePart(int part) {
	}

	public void resetSprite(int index) {
	}
}
