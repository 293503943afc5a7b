package com.game.level;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import javax.microedition.J2meTestRunner;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A game saved to "jianS3", the game started again, and the title's continue. */
@RunWith(J2meTestRunner.class)
public class SaveAndContinueTest {
	private GameDriver game;

	/**
	 * Starts the game (again: the app's files stay) and goes to the title menu, row 0: fire past the logo,
	 * the music prompt and the intro (a slow start may already have passed the logo).
	 */
	private GameWorld toTitle() throws Exception {
		game = GameDriver.start();
		// Fires until the title is on screen and its menu is showing (animationMode 2), however
		// far a slow start has got.
		while (game.world.screenId != 4 || game.world.animationMode != 2) {
			game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		}
		return game.world;
	}

	private void chooseContinue() throws Exception {
		// Continue is row 1, one below new game.
		game.key(KeyEvent.KEYCODE_DPAD_DOWN);
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
	}

	@Test
	public void continueGivesBackTheSavedGameAndGoesToTheWorldMap() throws Exception {
		GameWorld w = toTitle();
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(2, w.screenId);
		// a game played on: every part of the record away from its new-game value
		w.gold = 1234;
		w.deaths = 2;
		w.selected = 1;
		w.difficulty = -3;
		w.timeLimit = 33;
		w.lives = 4;
		w.level = 5;
		w.stageId = 6;
		w.rewardCount = 7;
		w.rewardMode = 2;
		w.enableItem(3, 12, w.bagGrid);
		w.enableItem(162, 1, w.weaponGrid);
		w.enableItem(95, 2, w.hexagramGrid);
		w.playerStats[0] = 7;
		w.unlocked[2] = 0;
		w.setSlot(2, 7, 1, 0, 3);
		w.quests.currentIndex = 2;
		w.quests.nextIndex = 3;
		w.quests.lastSelectedIndex = 1;
		w.quests.mainQuests[1][1] = 3;
		w.quests.sideQuests[6][0] = 1;
		w.eventFlags[7] = 1;
		w.storyFlags[4] = 1;
		w.rewardA[1] = 5;
		w.rewardB[2] = 6;
		w.rewardC[3] = 7;
		w.unlockCounts[9] = 8;
		w.actorKinds[3] = 2;
		w.questActors[3].kind = 1;
		w.questActors[3].questMark = 9;
		w.timers[1] = 10;
		w.dialogBox.equippedIndex = 1;
		w.dialogBox.hotkey7Row = 2;
		w.dialogBox.hotkey9Row = 5;
		w.dialogBox.mapVisited[1] = 1;
		w.dialogBox.mapVisited[2] = 1;
		w.dialogBox.maxUnlockedMap = 2;
		w.dialogBox.currentMap = 2;
		w.dialogBox.storyIndex = 3;
		w.saveManager.saveGame(1);
		// The stored bytes are kept so that a later save can be compared with them byte for byte.
		byte[] saved = RecordStore.openRecordStore("jianS3").getRecord();

		// A new start over the same files: only what the record holds is carried over.
		w = toTitle();
		assertEquals(1, w.saveFlag);
		chooseContinue();
		// Continue goes to screen 17 first. After 11 frames it reaches the map (25).
		assertEquals(17, w.screenId);
		assertEquals(0, w.modeArg);
		assertEquals(2, w.targetMap);
		assertEquals(1234, w.gold);
		assertEquals(12, w.itemCount(3));
		assertEquals(1, w.dialogBox.mapVisited[2]);
		// what the record does not hold is rebuilt
		assertEquals(9, w.weapons[1].typeId);
		assertTrue(w.weapons[1].equipped);
		assertEquals(2, w.skillGrid[2][1]);
		assertEquals(5, w.savedStage);
		assertEquals(w.maxStats[1], w.hero.health);
		// every field the record holds came back: saving again writes the same record
		w.saveManager.saveGame(1);
		assertArrayEquals(saved, RecordStore.openRecordStore("jianS3").getRecord());
		game.frames(11);
		assertEquals(25, w.screenId); // the map, not the stage: the title's confirm is not the map's
	}

	@Test
	public void continueDoesNothingWithoutASave() throws Exception {
		GameWorld w = toTitle();
		chooseContinue();
		assertEquals(4, w.screenId);
		// a new game writes the record with flag 0: still no game to continue
		game.key(KeyEvent.KEYCODE_DPAD_UP);
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(2, w.screenId);
		w = toTitle();
		assertEquals(0, w.saveFlag);
		chooseContinue();
		assertEquals(4, w.screenId);
		// With no save, continue leaves targetMap at -1.
		assertEquals(-1, w.targetMap);
	}
}
