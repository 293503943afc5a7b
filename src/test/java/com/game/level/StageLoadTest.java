/*
 * Loads each chosen stage by setting its level index and screen 2 and ticking until the loader
 * leaves that screen, then checks that every role's click data and image, and the tile grid, were
 * filled. Console output is captured during the loads and searched for loader error text
 * afterwards. A second test checks that bonusIndex is cleared when a stage without NPCs loads.
 */
package com.game.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.J2meTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Stages loaded through LevelLoader as GameWorld drives it (state 2, one step a tick), then painted. */
@RunWith(J2meTestRunner.class)
public class StageLoadTest {
	@Test
	public void representativeStagesLoadEveryFileTheyOpenAndPaint() throws Exception {
		GameDriver game = GameDriver.newGame();
		GameWorld w = game.world;
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		System.setErr(new PrintStream(log, true));
		try {
			// the opening, a boss, the leader's stage, a town, a bonus stage, the prologue, the last
			for (int stage : new int[] {1, 7, 31, 41, 51, 72, 82}) {
				w.level = stage - 1;
				w.counters[0] = 0;
				w.screenId = 2;
				// At most 20 ticks; a load still on screen 2 after that fails the next check,
				// which accepts play (13), stage info (44) or a cutscene (3).
				for (int i = 0; i < 20 && w.screenId == 2; i++) {
					game.frames(1);
				}
				assertTrue("stage " + stage, w.screenId == 13 || w.screenId == 44 || w.screenId == 3);
				game.frames(2);
				for (short role : w.levelRoles[stage - 1]) {
					// Role 34, for one, gives slot 36, the only slot allowed to have no image.
					int slot = role + 2;
					assertNotNull("stage " + stage + " slot " + slot, w.roleClicks[slot]);
					assertTrue("stage " + stage + " slot " + slot, slot == 36 || w.roleImages[slot] != null);
				}
				assertNotNull(w.tileGrid);
				assertNotNull(w.tileImages[0][0]);
			}
		} finally {
			// Restored in finally so a failed check cannot leave output captured for later tests.
			System.setOut(out);
			System.setErr(err);
		}
		String printed = log.toString("UTF-8");
		assertFalse(printed, printed.contains("装载错误") || printed.contains("FileNotFound"));
	}

	@Test
	public void aStageWithoutNpcsLoadedAfterABonusStageHasNoBonusNpcToOfferItsWeapon() throws Exception {
		GameDriver game = GameDriver.newGame();
		// Stage 66 sets bonusIndex 4; loading stage 8 afterwards must reset it to -1, so the
		// action key keeps play on screen 13.
		game.playStage(65);
		assertEquals(4, game.world.bonusIndex);
		game.playStage(7);
		assertEquals(-1, game.world.bonusIndex);
		game.key(KeyEvent.KEYCODE_DPAD_CENTER); // the action key in play
		assertEquals(13, game.world.screenId);
	}
}
