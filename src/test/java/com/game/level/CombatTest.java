/*
 * Loads a stage of a new game through GameDriver, sets GameWorld and actor fields by hand to stage
 * a fight, trap, trigger, death or door, then presses keys and runs frames and checks the fields
 * the play tick changed. play() must run first in every test, since body() and the assertions read
 * the world it stores. Stage numbers are one-based here and zero-based in GameWorld.level.
 */
package com.game.level;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import javax.microedition.J2meTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Fights, traps and the stage's life as GameWorld's play tick drives them through Player and Trigger. */
@RunWith(J2meTestRunner.class)
public class CombatTest {
	private GameDriver game;
	private GameWorld w;

	/** A new game, then stage n loaded and played; the hero on the ground. */
	private void play(int stage) throws Exception {
		game = GameDriver.newGame();
		w = game.world;
		// playStage takes the zero-based index, so play(8) loads level 7.
		game.playStage(stage - 1);
		game.frames(20);
	}

	/** Body i of the stage in front of the hero (facing right), dx px on; held by the story when frozen. */
	private Player body(int i, int dx, boolean frozen) {
		Player b = w.actors[i];
		b.x = w.hero.x + dx;
		b.y = w.hero.y;
		b.visible = 1;
		// The body is to the right of the hero, so facing 0, the opposite of the hero's 1, turns
		// the two toward each other.
		b.facing = 0;
		if (frozen) {
			b.state = 1000;
		}
		w.hero.facing = 1;
		return b;
	}

	@Test
	public void aSwingDamagesABodyInItsBoxOnceWithANumberAndTheNextSwingAgain() throws Exception {
		play(8);
		// At 50 px the near body is within the swing and at 200 px the far one is not; both are
		// frozen so neither walks in or out of reach.
		Player near = body(0, 50, true);
		Player far = body(1, 200, true);
		int health = near.health;
		int farHealth = far.health;
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		game.frames(5);
		// Each swing takes maxStats[3] off, and the shown number in floatingNumbers[0][0] is that
		// same amount.
		assertEquals(health - w.maxStats[3], near.health);
		assertEquals(farHealth, far.health);
		assertEquals(w.maxStats[3], w.dialogBox.floatingNumbers[0][0]);
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		game.frames(5);
		assertEquals(health - 2 * w.maxStats[3], near.health);
	}

	@Test
	public void anEnemyAttacksTheHeroAndDiesOfItsWoundsDroppingItsGold() throws Exception {
		play(8);
		Player enemy = body(0, 90, false);
		int hp = w.hero.health;
		// Up to 80 frames, stopping on the frame of the first hit so that exactly one blow is
		// measured.
		for (int i = 0; i < 80 && w.hero.health == hp; i++) {
			game.frames(1);
		}
		assertEquals(hp - enemy.attackPower, w.hero.health);

		// Frozen, in reach and at 1 hp, the enemy dies to one swing.
		enemy.state = 1000;
		enemy.x = w.hero.x + 50;
		enemy.health = 1;
		int gold = w.gold;
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		game.frames(10);
		assertEquals(11, enemy.state);
		assertEquals(-1, enemy.updateMode);
		// its gold lies where it fell; the hero walks over it
		game.hold(KeyEvent.KEYCODE_DPAD_RIGHT, 12);
		assertEquals(gold + enemy.goldReward, w.gold);
	}

	@Test
	public void aTrapHurtsTheHeroAgainOnlyAfterItsInvincibleTime() throws Exception {
		play(8);
		int hp = w.hero.health;
		// Each spike hit costs a twelfth of playerStats[1], e.g. 120 gives 10.
		int hurt = w.playerStats[1] / 12;
		w.hero.x = 1400; // the spikes of stage 8
		game.frames(1);
		assertEquals(hp - hurt, w.hero.health);
		// After the frame of the first hit, 11 more frames pass unharmed and the 12th brings the
		// second hit.
		game.frames(11);
		assertEquals(hp - hurt, w.hero.health);
		game.frames(1);
		assertEquals(hp - 2 * hurt, w.hero.health);
	}

	@Test
	public void aSwitchOpensItsGateWhichHeldTheHeroBack() throws Exception {
		play(14);
		Trigger gate = game.trigger(11);
		w.hero.x = gate.x + 60;
		w.hero.facing = 0;
		// Walking left from 60 px past the gate stops the hero at its boxRight.
		game.hold(KeyEvent.KEYCODE_DPAD_LEFT, 10);
		assertEquals(gate.boxRight, w.hero.x);
		w.hero.x = 1500; // the switch
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		game.frames(5);
		assertEquals(2, gate.linkState);
		assertEquals(1, gate.repeat);
		w.hero.x = gate.x + 60;
		game.hold(KeyEvent.KEYCODE_DPAD_LEFT, 20);
		assertTrue(w.hero.x < gate.x);
	}

	@Test
	public void aMovingPlatformCarriesTheHeroWhoLandedOnIt() throws Exception {
		play(8);
		Trigger platform = game.trigger(2);
		w.hero.x = platform.x + 20;
		// Dropped from 60 px above the platform's top, the hero has 8 frames to land on it.
		w.hero.y = platform.top - 60;
		game.frames(8);
		assertEquals(platform.top, w.hero.y);
		int dx = w.hero.x - platform.x;
		game.frames(20);
		assertEquals(platform.top, w.hero.y);
		// An unchanged offset after 20 frames means the hero moved along with the platform.
		assertEquals(dx, w.hero.x - platform.x);
	}

	@Test
	public void aBossChangesPhaseAtItsHealthThirdsAndItsDeathClearsTheStage() throws Exception {
		play(7);
		Player boss = body(0, 50, true);
		assertEquals(0, w.fightPhase);
		// Each swing then takes over a third of totalPower, so three swings step the phase to 1,
		// then 2, then kill.
		w.maxStats[3] = w.totalPower / 3 + 1;
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		game.frames(5);
		assertEquals(1, w.fightPhase);
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		game.frames(5);
		assertEquals(2, w.fightPhase);
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		game.frames(5);
		assertTrue(boss.health <= 0 && w.bossDead);
		game.frames(25);
		assertEquals(17, w.screenId);
		assertEquals(1, w.mapCleared);
	}

	@Test
	public void theDeadHeroIsOfferedARevivalAndDecliningItReloadsTheSavedStage() throws Exception {
		play(8);
		w.hero.health = 1;
		// At 1 hp a blow of 5 kills the hero.
		w.damagePlayer(5);
		game.frames(14);
		assertEquals(35, w.screenId);
		assertEquals(7, w.smsState.action);
		// RSK declines the offer; the stage reloads (screen 2) with full health.
		game.key(KeyEvent.KEYCODE_SOFT_RIGHT);
		game.frames(1);
		assertEquals(2, w.screenId);
		assertEquals(w.maxStats[1], w.hero.health);
	}

	@Test
	public void withTheGoldForItThePopupRevivesTheHero() throws Exception {
		play(8);
		w.gold = 6000;
		dieAndTakeTheRevival();
		assertEquals(13, w.screenId);
		assertEquals(w.maxStats[1], w.hero.health);
		// 6000 before and 1000 after: this revival costs 5000 gold.
		assertEquals(1000, w.gold);
		assertTrue(!w.heroDead && !w.noInput && w.hero.invincible);
	}

	@Test
	public void theItemInBagSlotTenPaysForTheRevivalWithOneOfItsCount() throws Exception {
		play(8);
		w.bagGrid[10] = new int[] { 1, 3, 2, 10 };
		dieAndTakeTheRevival();
		assertEquals(w.maxStats[1], w.hero.health);
		// The third entry of the row is the count, 2 before and 1 after.
		assertArrayEquals(new int[] { 1, 3, 1, 10 }, w.bagGrid[10]);
	}

	/** The hero at 1 hp takes a blow, and LSK takes the revival popup that opens. */
	private void dieAndTakeTheRevival() throws Exception {
		w.hero.health = 1;
		w.damagePlayer(5);
		game.frames(20);
		assertTrue(w.popupOpen && w.reviveRequested);
		game.key(KeyEvent.KEYCODE_SOFT_LEFT);
		game.frames(1);
	}

	@Test
	public void upAtADoorLoadsTheStageItLeadsTo() throws Exception {
		play(8);
		w.hero.x = 1856; // the door to stage 9
		game.hold(KeyEvent.KEYCODE_DPAD_UP, 1);
		assertEquals(2, w.screenId);
		// Level 8 is the zero-based index of stage 9.
		assertEquals(8, w.level);
		assertEquals(1, w.entryDoor);
	}
}
