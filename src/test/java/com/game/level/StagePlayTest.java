package com.game.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import javax.microedition.J2meTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A new game played on stage 1 through GameScreen and GameWorld: hero control, physics, combos, magic, menus. */
@RunWith(J2meTestRunner.class)
public class StagePlayTest {
	private GameDriver game;
	private GameWorld w;

	/** Title, new game, the load, the stage-1 opening (the crawl, then the hero's walk and talk): the hero on the ground. */
	private void play() throws Exception {
		game = GameDriver.newGame();
		w = game.world;
		// Fire is sent only while the talk box is open and ready (counters[41] 6). Otherwise the
		// opening runs on its own for up to 400 ticks.
		for (int i = 0; i < 400 && w.screenId != 13; i++) {
			if (w.talkBoxActive && w.counters[41] == 6) {
				game.key(KeyEvent.KEYCODE_DPAD_CENTER); // the opening's talk box, a page a key
			} else {
				game.frames(1);
			}
		}
		assertEquals(13, w.screenId);
		game.frames(8);
		assertFalse(w.airborne);
		// Stage 1's ground is row 14.
		assertEquals(14 * w.tileSize, w.hero.y); // where the opening places him: stage 1's ground
	}

	/** Frames until the hero lands; returns the highest point (least y) it reached. */
	private int flight() throws Exception {
		int top = w.hero.y;
		// Capped at 60 frames, so a hero who never lands fails the assertion instead of looping.
		for (int i = 0; i < 60 && w.airborne; i++) {
			game.frames(1);
			top = Math.min(top, w.hero.y);
		}
		assertFalse(w.airborne);
		return top;
	}

	@Test
	public void walkingMovesTheHeroAndTheCameraFollows() throws Exception {
		play();
		int x = w.hero.x;
		int camera = w.cameraX;
		game.hold(KeyEvent.KEYCODE_DPAD_LEFT, 60);
		assertEquals(0, w.hero.facing);
		// 6 px a frame: 60 frames move him 360 px left.
		assertEquals(x - 60 * 6, w.hero.x);
		assertTrue(w.cameraX < camera);
		assertEquals(0, w.hero.action);
		// Facing left, the hitbox's left edge follows x.
		assertEquals(w.hero.x, w.hero.boxLeft);
	}

	@Test
	public void aJumpLandsOnTheFirstSolidRowWithAnEmptyRowAboveAndADoubleJumpGoesHigher() throws Exception {
		play();
		int ground = w.hero.y;
		game.key(KeyEvent.KEYCODE_DPAD_UP);
		assertTrue(w.airborne);
		int single = flight();
		assertEquals(ground, w.hero.y);
		// Each frame rises 5 px less than the last, starting at 30: 105 px above the ground at the
		// top.
		assertEquals(ground - (30 + 25 + 20 + 15 + 10 + 5), single);

		game.key(KeyEvent.KEYCODE_DPAD_UP);
		game.frames(4);
		// A second press while airborne is the double jump.
		game.key(KeyEvent.KEYCODE_DPAD_UP);
		game.frames(1);
		// a ledge appears under the falling hero, one row above the ground: it lands there
		int column = (w.hero.x + w.playerWidth / 2) / w.tileSize;
		w.tileGrid[column][13] = 1;
		assertTrue(flight() < single);
		assertEquals(13 * w.tileSize, w.hero.y);
		// Landing resets the jump count.
		assertEquals(0, w.hero.jumpCount);
		// and walks off it into a fall back to the ground
		game.hold(KeyEvent.KEYCODE_DPAD_LEFT, 8);
		flight();
		assertEquals(ground, w.hero.y);
	}

	@Test
	public void aHeldAttackChainsItsComboAndAQuickSecondPressContinuesIt() throws Exception {
		play();
		StringBuilder seen = new StringBuilder();
		// Down with no up: the held key chains the combo 15, 16, 17 on its own.
		game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		for (int i = 0; i < 15; i++) {
			game.frames(1);
			if (seen.indexOf(" " + w.hero.action) < 0) {
				seen.append(' ').append(w.hero.action);
			}
		}
		game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
		assertEquals(" 15 16 17", seen.toString());
		game.frames(6);
		assertEquals(0, w.hero.action);

		// released, a swing ends in idle; pressed again inside the window, the next entry follows
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(15, w.hero.action);
		game.frames(5);
		assertEquals(0, w.hero.action);
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(16, w.hero.action);
		// 5 frames end the swing and 8 more let the window lapse, so the next press starts over at
		// 15.
		game.frames(5 + 8);
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(15, w.hero.action);
	}

	@Test
	public void aHotkeyCastsItsSkillWhileTheManaLastsAndLowersIt() throws Exception {
		play();
		// the skills the prologue puts on the hotkeys (StoryController, case 17)
		w.setSlot(0, 7, 1, -1, 1);
		w.setSlot(1, 9, 1, -1, 1);
		w.selectSkill(0);
		int cost = w.skillCost[0];
		int mp = w.hero.mp;
		assertTrue(cost > 0 && cost <= mp);
		game.key(KeyEvent.KEYCODE_7);
		assertEquals(mp - cost, w.hero.mp);
		assertTrue(w.magicActive);
		// Casts until the mana is below the cost. The 8 frames let each cast end before the next
		// starts.
		while (w.hero.mp >= cost) {
			game.frames(8);
			mp = w.hero.mp;
			game.key(KeyEvent.KEYCODE_7);
			assertEquals(mp - cost, w.hero.mp);
		}
		game.frames(8);
		assertFalse(w.magicActive);
		mp = w.hero.mp;
		game.key(KeyEvent.KEYCODE_7);
		assertEquals(mp, w.hero.mp);
		assertFalse(w.magicActive);
		// A cast refused for lack of mana raises a pending dialog instead.
		assertTrue(w.dialogPending);
		// nothing on a hotkey: nothing happens
		w.setSlot(1, -1, 1, -1, 1);
		w.hero.mp = 50;
		game.frames(20);
		game.key(KeyEvent.KEYCODE_9);
		assertEquals(50, w.hero.mp);
	}

	@Test
	public void dragsWalkUntilTheNextTouchAndJumpAndTapsAttackOrPressTheSoftKeys() throws Exception {
		play();
		int x = w.hero.x;
		game.drag(400, 200, 300, 200);
		game.frames(10);
		// A drag keeps walking until the next touch: 11 steps of 6 px, 66 px, by now.
		assertEquals(x - 11 * 6, w.hero.x);
		game.tap(320, 200);
		assertEquals(15, w.hero.action);
		game.frames(5);
		// The tap stopped the walk, so x stays where it was.
		assertEquals(x - 11 * 6, w.hero.x);
		game.drag(300, 250, 300, 150);
		assertTrue(w.airborne);
		flight();
		// A tap at the bottom left is the left soft key, which opens the pause menu (14).
		game.tap(20, 340);
		assertEquals(14, w.screenId);
	}

	@Test
	public void aTapIsFireAtTheSwitchAndADragUpIsUpAtTheBackDoor() throws Exception {
		play();
		Trigger gate = game.trigger(11);
		w.hero.x = 4000; // the switch
		game.tap(320, 200);
		game.frames(5);
		assertEquals(2, gate.linkState);
		for (int[] o : w.mapObjects) {
			if (o != null && o[0] == 202 && o[7] == 411) {
				w.hero.x = o[1]; // the back door to town 41
			}
		}
		game.drag(320, 250, 320, 150);
		assertEquals(2, w.screenId);
		assertEquals(40, w.level);
		while (w.screenId == 2) {
			game.frames(1);
		}
		// the town's first tick: the hero stands on its ground
		game.frames(1);
		assertFalse(w.airborne);
		// Town 41's ground is row 17.
		assertEquals(17 * w.tileSize, w.hero.y);
	}

	@Test
	public void theSoftKeysOpenThePauseAndGameMenusAndReturnToPlay() throws Exception {
		play();
		game.key(KeyEvent.KEYCODE_SOFT_LEFT);
		assertEquals(14, w.screenId);
		game.key(KeyEvent.KEYCODE_SOFT_RIGHT);
		assertEquals(13, w.screenId);
		game.key(KeyEvent.KEYCODE_SOFT_RIGHT);
		assertEquals(26, w.screenId);
		game.key(KeyEvent.KEYCODE_SOFT_RIGHT);
		assertEquals(13, w.screenId);
		// After the menus the hero takes keys again.
		game.key(KeyEvent.KEYCODE_DPAD_UP);
		assertTrue(w.airborne);
	}
}
