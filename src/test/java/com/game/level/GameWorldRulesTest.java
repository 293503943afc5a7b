/*
 * Calls GameWorld's timer, root and flight-step helpers directly with fixed numbers, and its bag
 * helpers on a small bag against a world from a started game, checking each result.
 */
package com.game.level;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.J2meTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules of GameWorld's helpers that timers, flight and the bags rest on. */
@RunWith(J2meTestRunner.class)
public class GameWorldRulesTest {
	@Test
	public void waitTicksFiresOnTheNthTickAndCountsAfreshAfterIt() {
		int[] timer = new int[2];
		assertFalse(GameWorld.waitTicks(timer, 1, 3));
		assertFalse(GameWorld.waitTicks(timer, 1, 3));
		// The third call with a count of 3 returns true and resets timer[1]; timer[0] is never
		// touched.
		assertTrue(GameWorld.waitTicks(timer, 1, 3));
		assertEquals(0, timer[1]);
		assertFalse(GameWorld.waitTicks(timer, 1, 3));
		assertEquals(0, timer[0]);
	}

	@Test
	public void sqrtLongIsTheFloorAndTheFlightStepFollowsIt() {
		assertEquals(1, GameWorld.sqrtLong(3));
		assertEquals(4, GameWorld.sqrtLong(24));
		assertEquals(5, GameWorld.sqrtLong(25));
		// 46340² is 2147395600 and 46341² would pass Integer.MAX_VALUE, so 46340 is the floor.
		assertEquals(46340, GameWorld.sqrtLong(Integer.MAX_VALUE));
		// 30 right and 40 down of the target: 12 px a tick along that line
		assertEquals(7, GameWorld.normX(30, 2500));
		assertEquals(-9, GameWorld.normY(-40, 2500));
	}

	@Test
	public void bagRowsStackToTheCapFillFreeRowsAndClearWhenUsedUp() throws Exception {
		GameWorld world = GameDriver.start().world;
		int[][] bag = new int[3][4];
		for (int i = 0; i < bag.length; i++) {
			GameWorld.clearSlot(i, bag);
		}
		// With a cap of 99, 120 fills row 0 and puts 21 in row 1; then 90 tops row 1 up by 78 and
		// puts 12 in row 2.
		world.applyEffect(4, 99, bag, 120);
		world.applyEffect(4, 99, bag, 90);
		assertArrayEquals(new int[] {1, 4, 99, 0}, bag[0]);
		assertArrayEquals(new int[] {1, 4, 99, 1}, bag[1]);
		assertArrayEquals(new int[] {1, 4, 12, 2}, bag[2]);
		assertFalse(GameWorld.hasFreeSlot(bag));
		// All three rows are taken, so the 5 of kind 7 go nowhere.
		world.applyEffect(7, 99, bag, 5);
		assertEquals(0, world.countItem(7, 99, bag));

		world.decreaseItem(1, 98, bag);
		assertEquals(1, bag[1][2]);
		// Taking the whole 12 from row 2 clears it and frees one row.
		world.decreaseItem(2, 12, bag);
		assertArrayEquals(new int[] {0, 4, 0, -1}, bag[2]);
		assertEquals(1, GameWorld.countFree(bag));
		assertTrue(GameWorld.hasFreeSlot(bag));
	}
}
