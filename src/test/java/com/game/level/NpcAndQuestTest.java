package com.game.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import javax.microedition.J2meTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Talking to the NPCs of a town, and the quests QuestTracker keeps, as GameWorld calls it. */
@RunWith(J2meTestRunner.class)
public class NpcAndQuestTest {
	private static final int FIRE = KeyEvent.KEYCODE_DPAD_CENTER;
	private GameDriver game;
	private GameWorld w;

	/** A new game's state in the first town, stage 41, in play. */
	private void town() throws Exception {
		// The driver starts once per test, so a second call after a quest's stage reloads the town
		// but keeps the quest state built so far.
		if (game == null) {
			game = GameDriver.start();
			w = game.world;
			w.saveManager.resetGame(0);
		}
		// Stage index 40 is stage 41, which loads straight into play (screen 13) with no scene or
		// stage info.
		game.loadStage(40);
		assertEquals(13, w.screenId);
		game.frames(1);
	}

	/** The hero walks up to NPC id and presses fire. */
	private void talkTo(int id) throws Exception {
		// Puts the hero on the NPC whose params[0] is id. With no such NPC the hero stays where he
		// is and the assertions below fail.
		for (Player b : w.enemies) {
			if (b != null && b.params[0] == id) {
				w.hero.x = b.x;
			}
		}
		game.frames(1);
		game.key(FIRE);
		assertTrue(w.talkBoxActive);
		// counters[42] holds the id of the NPC talked to, and it also indexes dialogTexts.
		assertEquals(id, w.counters[42]);
	}

	/** Pages the open talk to its end; the box closes. */
	private void readTalk() throws Exception {
		game.frames(6);
		game.readTalk();
		assertFalse(w.talkBoxActive);
	}

	@Test
	public void talkingToTheElderShowsHisTextAndHandsInTheMainQuest() throws Exception {
		town();
		int x = w.hero.x;
		int pills = w.countItem(0, 99, w.bagGrid);
		talkTo(0);
		assertEquals(pills + 2, w.countItem(0, 99, w.bagGrid)); // the quest's reward, into the bag
		assertNotNull(w.bubbleList); // and its line shows
		assertTrue(w.dialogTexts[w.counters[42]][0].startsWith("Elder:"));
		assertEquals(0, w.sceneTalk);
		assertEquals(4, w.quests.mainQuests[0][1]); // handed in
		assertEquals(1, w.dialogBox.mapVisited[w.quests.mainQuests[0][8]]);
		assertEquals(1, w.quests.currentIndex);
		readTalk();
		assertEquals(13, w.screenId);
		w.hero.x = x;
		game.frames(1);
		game.key(FIRE); // away from the NPCs fire is the hero's again
		assertFalse(w.talkBoxActive);
	}

	@Test
	public void theLastQuestRowIsCompletedWithNoRowAfterIt() throws Exception {
		town();
		int last = w.quests.mainQuests.length - 1;
		// Status 3 (ready to hand in) on the last row: completing it must reach status 4 even
		// though there is no row after it to start.
		w.quests.mainQuests[last][4] = 100;
		w.quests.mainQuests[last][1] = 3;
		w.quests.completeStep(last);
		assertEquals(4, w.quests.mainQuests[last][1]);
	}

	@Test
	public void aSideQuestIsAcceptedOnTheTaskScreenAndHandedInForItsReward() throws Exception {
		town();
		talkTo(1); // the grocer gives quest 0 of the town
		readTalk();
		assertEquals(43, w.screenId);
		game.key(KeyEvent.KEYCODE_SOFT_LEFT);
		assertEquals(13, w.screenId);
		game.frames(3);
		game.key(KeyEvent.KEYCODE_SOFT_LEFT); // "开始任务": the quest's stage loads
		assertEquals(2, w.screenId);
		game.loadStage(w.level);
		assertEquals(54, w.level);
		game.key(KeyEvent.KEYCODE_SOFT_RIGHT);
		game.frames(1);
		assertEquals(2, w.quests.sideQuests[0][0]); // under way
		for (Player b : w.actors) {
			b.updateMode = -1; // every enemy down, as a death leaves the body
		}
		game.frames(1);
		assertEquals(3, w.quests.sideQuests[0][0]); // ready to hand in
		// Back in town with the side quest at status 3. Talking to the grocer again hands it in.
		town();
		assertEquals(0, w.itemCount(9));
		talkTo(1);
		assertEquals(4, w.quests.sideQuests[0][0]);
		assertEquals(1, w.itemCount(9)); // the reward, book 9
		readTalk();
		assertEquals(33, w.screenId); // then the grocer's shop
	}
}
