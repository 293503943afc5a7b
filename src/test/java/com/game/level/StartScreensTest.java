/*
 * Drives the start screens with keys and taps: logo, music prompt, title menu, sound, help, new
 * game and exit. toTitle reaches title row 0 in three presses, and the tests then check screenId,
 * the title row in counters[1], the renderer's volume and private fields of the screen read
 * through GameDriver.field. Each test starts a fresh game.
 */
package com.game.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.view.KeyEvent;

import javax.microedition.J2meTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The start of the game through GameScreen and GameWorld, driven by Android keys and touches. */
@RunWith(J2meTestRunner.class)
public class StartScreensTest {
	private GameDriver game;

	/** Logo and splash, the music prompt answered yes, the intro skipped: the title menu on row 0. */
	private void toTitle() throws Exception {
		game = GameDriver.start();
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		game.key(KeyEvent.KEYCODE_SOFT_LEFT);
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(4, game.world.screenId);
		assertEquals(2, game.world.animationMode);
	}

	private void keys(int key, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			game.key(key);
		}
	}

	@Test
	public void logoAndSplashLeadToTheMusicPromptWhoseAnswerSetsTheVolume() throws Exception {
		// A fresh start shows screen 0; 30 frames reach the music prompt, where soft right answers
		// no, giving volume 0 and the title.
		game = GameDriver.start();
		assertEquals(0, game.world.screenId);
		game.frames(30);
		assertEquals(1, game.world.screenId);
		game.key(KeyEvent.KEYCODE_SOFT_RIGHT);
		assertEquals(4, game.world.screenId);
		assertEquals(0, game.renderer.getVolume());
	}

	@Test
	public void titleRowMovesWithDownUpAndATap() throws Exception {
		toTitle();
		// The rows wrap: one down from row 0 gives 1, then two ups give 0 and then 4, so the title
		// has five rows, 0 to 4.
		game.key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(1, game.world.counters[1]);
		keys(KeyEvent.KEYCODE_DPAD_UP, 2);
		assertEquals(4, game.world.counters[1]);
		// The tap both selects row 2 and enters it, opening the sound screen, screen 5.
		game.tap(320, 195);
		assertEquals(2, game.world.counters[1]);
		assertEquals(5, game.world.screenId);
	}

	@Test
	public void soundScreenChangesTheVolumeAndRskReturnsToTheTitle() throws Exception {
		toTitle();
		keys(KeyEvent.KEYCODE_DPAD_DOWN, 2);
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(5, game.world.screenId);
		// Volume moves in steps of 20: from 100, two lefts give 60 and one right gives 80.
		keys(KeyEvent.KEYCODE_DPAD_LEFT, 2);
		assertEquals(60, game.renderer.getVolume());
		game.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(80, game.renderer.getVolume());
		game.key(KeyEvent.KEYCODE_SOFT_RIGHT);
		assertEquals(4, game.world.screenId);
		// Leaving the sound screen returns to the row that opened it.
		assertEquals(2, game.world.counters[1]);
	}

	@Test
	public void helpPagesForwardAndBack() throws Exception {
		toTitle();
		// the shipped text fits one page of 10 lines; a longer one shows the paging
		game.world.dialogBox.storyText = new String[25];
		java.util.Arrays.fill(game.world.dialogBox.storyText, "line");
		keys(KeyEvent.KEYCODE_DPAD_DOWN, 3);
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(6, game.world.screenId);
		keys(KeyEvent.KEYCODE_DPAD_DOWN, 3);
		assertEquals(20, GameDriver.field(game.screen, "pageStart"));
		game.key(KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(10, GameDriver.field(game.screen, "pageStart"));
		game.key(KeyEvent.KEYCODE_SOFT_RIGHT);
		assertEquals(4, game.world.screenId);
	}

	@Test
	public void newGameLoadsTheFirstStageWithTheStartingWeaponAfterItsTransition() throws Exception {
		toTitle();
		// Row 0 is the new game: loading starts on level 0 with weapon 153 in the first weapon
		// slot.
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(2, game.world.screenId);
		assertEquals(0, game.world.level);
		assertEquals(153, game.world.weaponGrid[0][1]);
	}

	@Test
	public void exitFinishesTheActivity() throws Exception {
		toTitle();
		// Up from row 0 wraps to row 4, the exit, which finishes the activity and marks the screen
		// stopped.
		game.key(KeyEvent.KEYCODE_DPAD_UP);
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(game.activity.isFinishing());
		assertEquals(true, GameDriver.field(game.screen, "stopped"));
	}

	@Test
	public void titleMusicStopsWhileHiddenAndComesBackWhenShown() throws Exception {
		toTitle();
		assertEquals(100, game.renderer.getVolume());
		game.frames(1);
		assertTitleMusicPlays();
		// While paused the screen drops its player; resuming makes a new one that plays "0.mid"
		// again.
		game.controller.pause();
		game.frames(2);
		assertNull(GameDriver.field(game.screen, "player"));
		game.controller.resume();
		game.frames(2);
		assertTitleMusicPlays();
	}

	private void assertTitleMusicPlays() throws Exception {
		Object player = GameDriver.field(game.screen, "player");
		assertEquals("0.mid", GameDriver.field(player, "dataPath"));
		assertTrue(((MediaPlayer) GameDriver.field(player, "player")).isPlaying());
	}
}
