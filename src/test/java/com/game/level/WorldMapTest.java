/*
 * Tests the world map reached after a stage clear, driving GameWorld through GameDriver's frames,
 * taps, drags and key presses. Each test first calls clearStageOne, which sets up a clear of stage
 * 1 and runs frames until the map screen shows. The tests then check the spot unlock and autosave,
 * walking to a spot and confirming it, refusing a locked spot, and the pause menu.
 */
package com.game.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import javax.microedition.J2meTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The world map through GameWorld: reached after clearing stage 1 (spot 1), as a stage clear does. */
@RunWith(J2meTestRunner.class)
public class WorldMapTest {
	/**
	 * Set afresh by clearStageOne, which every test calls first.
	 */
	private GameDriver game;
	private GameWorld world;

	/** Stage 1 (entered from spot 1) cleared: the map loads through state 17 with autosave. */
	private void clearStageOne() throws Exception {
		game = GameDriver.start();
		world = game.world;
		world.sceneLoader.loadTextData(); // as the load of stage 1 did
		// Spot 1 counts as visited and mapCleared as 1, so the map load treats spot 1 as just
		// cleared.
		world.dialogBox.mapVisited[1] = 1;
		world.level = 0;
		world.targetMap = 1;
		world.mapCleared = 1;
		world.dialogBox.loadWorldMap(1);
		// Eleven frames let the load reach screen 25 before the assert.
		game.frames(11);
		assertEquals(25, world.screenId);
	}

	@Test
	public void aClearUnlocksTheNextSpotAndTheHeroStandsOnTheSpotItLeft() throws Exception {
		clearStageOne();
		assertEquals(1, world.dialogBox.mapVisited[2]);
		assertEquals(2, world.dialogBox.currentMap);
		assertEquals(156, world.hero.x);
		assertEquals(120, world.hero.y);
		assertTrue(world.dialogBox.onMapSpot);
		assertEquals(0, world.mapCleared);
		// saveFlag is zeroed and then reloaded from storage, so reading 1 shows the autosave wrote
		// it.
		world.saveFlag = 0;
		world.saveManager.loadSaveFlag();
		assertEquals(1, world.saveFlag);
	}

	@Test
	public void aDragWalksTheHeroToTheOpenSpotAndConfirmLoadsItsStage() throws Exception {
		clearStageOne();
		game.drag(300, 200, 400, 210);
		game.frames(11);
		// After the drag and 11 frames, the hero is walking with facing 1.
		assertEquals(1, world.hero.facing);
		assertEquals(1, world.hero.action);
		game.tap(320, 150);
		// The tap stops the hero at x 204, on the open spot.
		assertEquals(204, world.hero.x);
		assertEquals(0, world.hero.action);
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		// Confirm leaves the screen unchanged until one more frame loads stage 2.
		assertEquals(25, world.screenId);
		game.frames(1);
		assertEquals(2, world.screenId);
		assertEquals(41, world.level);
		assertEquals(2, world.targetMap);
		assertEquals(0, world.entryDoor);
	}

	@Test
	public void aLockedSpotRefusesConfirm() throws Exception {
		clearStageOne();
		// Holding right for 28 frames carries the hero to x 268, onto a still locked spot.
		game.hold(KeyEvent.KEYCODE_DPAD_RIGHT, 28);
		assertEquals(268, world.hero.x);
		assertTrue(world.dialogBox.onMapSpot);
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		game.frames(2);
		assertEquals(25, world.screenId);
		assertEquals(41, world.level);
	}

	@Test
	public void rskPausesWithoutLeaveToMapAndBackReturnsToTheMap() throws Exception {
		clearStageOne();
		game.key(KeyEvent.KEYCODE_SOFT_RIGHT);
		assertEquals(14, world.screenId);
		for (int i = 0; i < 3; i++) {
			game.key(KeyEvent.KEYCODE_DPAD_DOWN); // to "leave to the map"
		}
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		// The pause menu stays open, because it has no leave-to-map entry to select.
		assertEquals(14, world.screenId);
		game.key(KeyEvent.KEYCODE_SOFT_RIGHT);
		assertEquals(25, world.screenId);
	}
}
