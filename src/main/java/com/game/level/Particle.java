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
	/**
	 * The only field that does not start at Java's default of zero, false or null: a new body is
	 * displayed until something clears this.
	 */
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

	/** A scripted body steps its animation once more this tick (StoryController: parts 0, 3, 4, 5). */
	public void animatePart(int part) {
		animTick++;
	}

	/** The body's sprite starts over: first frame, animation count back to 0. */
	public void resetSprite(int index) {
		frame = 0;
		animTick = 0;
	}
}
