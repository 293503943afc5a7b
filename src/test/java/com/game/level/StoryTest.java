package com.game.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import javax.microedition.J2meTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Cutscenes (state 3) as GameWorld runs StoryController's steps, and the talk box they open. */
@RunWith(J2meTestRunner.class)
public class StoryTest {
	private static final int FIRE = KeyEvent.KEYCODE_DPAD_CENTER;
	private GameDriver game;
	private GameWorld w;

	/** Frames until the talk box has opened (at most n). */
	private void untilTalk(int n) throws Exception {
		// counters[41] 6 marks the box as fully open.
		for (int i = 0; i < n && !(w.talkBoxActive && w.counters[41] == 6); i++) {
			game.frames(1);
		}
		assertTrue(w.talkBoxActive);
		assertEquals(6, w.counters[41]);
	}

	/** Pages to the end of the open talk and lets the box close. */
	private void readTalk() throws Exception {
		game.readTalk();
		assertFalse(w.talkBoxActive);
	}

	private void start() throws Exception {
		game = GameDriver.start();
		w = game.world;
		w.saveManager.resetGame(0); // the hero of a new game, alive
	}

	@Test
	public void aNewGamePlaysTheStageOneOpeningAndTheTalkBoxPagesOnKeys() throws Exception {
		start();
		// Fire past the logo, yes to music, fire past the intro, fire on new game.
		game.key(FIRE);
		game.key(KeyEvent.KEYCODE_SOFT_LEFT);
		game.key(FIRE);
		game.key(FIRE);
		// Runs until the scene state is reached and progress.state[0] has left 100, the crawl.
		for (int i = 0; i < 300 && (w.screenId != 3 || w.progress.state[0] == 100); i++) {
			game.frames(1); // the load, then the crawl until GameScreen has scrolled it off
		}
		assertEquals(3, w.screenId);
		assertEquals(0, w.progress.mode);
		untilTalk(20);
		assertTrue(w.busy);
		assertEquals(0, w.counters[42]);
		// keys wait until the box is open; fire turns a page, up turns it back, both within the scene
		game.key(FIRE);
		assertEquals(1, w.counters[43]);
		game.key(KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(0, w.counters[43]);
		game.key(FIRE);
		game.key(FIRE);
		assertEquals(1, w.counters[43]);
		assertEquals(1, w.counters[44]); // past the last line: the box closes
		int x = w.hero.x;
		// Seven frames after the box closes, busy clears and the scene's next step runs.
		game.frames(7);
		assertFalse(w.busy);
		assertEquals(3, w.screenId);
		untilTalk(20);
		assertTrue(w.hero.x < x); // the scripted walk
		readTalk();
		assertEquals(13, w.screenId);
		assertFalse(w.inCutscene);
		assertFalse(w.noInput);
	}

	@Test
	public void aSceneEndsInTheStateItsStepSetsOrOnceItsLastPictureIsHeld() throws Exception {
		start();
		game.loadStage(47); // stage 48: the hero walks in, a talk, then stepFade sets play itself
		assertEquals(3, w.screenId);
		assertEquals(12, w.progress.mode);
		untilTalk(120);
		assertTrue(w.hero.x >= 15 * w.tileSize);
		readTalk();
		assertEquals(13, w.screenId);
		assertFalse(w.inCutscene);
		game.loadStage(81); // stage 82: stepWalkOut parks with setState(3, 50)
		assertEquals(16, w.progress.mode);
		untilTalk(20);
		readTalk();
		// Up to 150 frames, until the scene marks itself dirty.
		for (int i = 0; i < 150 && !w.dirty; i++) {
			game.frames(1);
		}
		assertEquals(3, w.progress.state[0]);
		// The last picture is held for 48 frames, still in the scene. Two frames more return to
		// play.
		game.frames(48);
		assertEquals(3, w.screenId);
		game.frames(2);
		assertEquals(13, w.screenId);
		assertEquals(0, w.counters[51]);
		game.loadStage(74); // stage 75: mode 6 only places the scene
		game.frames(1);
		assertEquals(13, w.screenId);
	}

	@Test
	public void aSceneThatHandsOverForAFightGoesOnWhenTheFightIsOver() throws Exception {
		start();
		game.loadStage(73); // stage 74, stepCutscene
		assertEquals(5, w.progress.mode);
		untilTalk(40);
		readTalk();
		game.frames(6);
		assertEquals(13, w.screenId);
		assertEquals(1, w.actors[0].state); // the fight: AI on
		game.frames(5);
		assertEquals(13, w.screenId);
		for (Player b : w.actors) {
			b.updateMode = -1; // as a body's death leaves it
		}
		game.frames(1);
		assertEquals(3, w.screenId);
		assertEquals(1, w.storyFlags[0]); // a reload of stage 74 starts after the fight
		untilTalk(80);
		assertEquals(4, w.counters[42]);
		readTalk();
		game.frames(2);
		assertEquals(6, w.progress.state[0]);
	}

	@Test
	public void thePrologueRunsOnStage72AndItsChapterCardHoldsItsNextStep() throws Exception {
		start();
		game.loadStage(71);
		assertEquals(3, w.progress.mode);
		untilTalk(40); // the hero walked in from the left edge
		assertEquals(9, w.counters[42]);
		assertTrue(w.hero.x > 2 * w.tileSize);
		readTalk();
		// Jumps the prologue to step 38. Twelve frames later it has moved to step 16 with the
		// chapter card up.
		w.progress.state[0] = 38;
		w.progress.state[1] = 0;
		game.frames(12);
		assertEquals(16, w.progress.state[0]);
		assertEquals(1, w.chapterFlag);
		// The card stays for 24 frames and is gone on the 25th.
		game.frames(24);
		assertEquals(1, w.chapterFlag);
		game.frames(1);
		assertEquals(0, w.chapterFlag);
		assertEquals(0, w.counters[21]);
		untilTalk(20);
		assertEquals(13, w.counters[42]);
	}

	@Test
	public void aStageQueuesItsTalkSceneForItsFirstTickOfPlay() throws Exception {
		start();
		game.loadStage(12); // stage 13: stage info first
		assertEquals(44, w.screenId);
		assertEquals(1, w.storyFlags[7]);
		// The right soft key leaves stage info for play.
		game.key(KeyEvent.KEYCODE_SOFT_RIGHT);
		assertEquals(13, w.screenId);
		// The talk is only queued. It opens on the first tick of play.
		assertFalse(w.talkBoxActive);
		game.frames(1);
		assertTrue(w.talkBoxActive);
		assertEquals(15, w.counters[42]);
		assertEquals(1, w.sceneTalk);
		untilTalk(10);
		readTalk();
		assertFalse(w.busy);
		assertEquals(13, w.screenId);
	}
}
