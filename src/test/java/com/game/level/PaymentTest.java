/*
 * Drives the game through GameDriver into its SMS menu and through AndroidHost into whichever
 * activity is in front, then checks what a paid, an unpaid or a free offer leaves in the world and
 * in storage. Every test builds a fresh game: openGoldOffer must run before confirmAndPay, and
 * texts and click act only on host.top(). Outcomes are read from smsState, gold and the item
 * grids, and kept records are checked by calling GameDriver.start() again, which reads them back.
 */
package com.game.level;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zy.superTools.ActivitySuperPayTools;

import java.util.ArrayList;

import javax.microedition.J2meTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** SMS offers from the game's SMS menu, paid (or not) in the payment activity and its pay tool. */
@RunWith(J2meTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class PaymentTest {
	private GameDriver game;
	/**
	 * Created in openGoldOffer on the new game's controller; tests that skip openGoldOffer never
	 * touch it.
	 */
	private AndroidHost host;

	/**
	 * Stage 3 in play, as the stage loader leaves it; leaving the game and coming back opens the
	 * pause menu, whose first entry is the SMS menu; its first offer is 20000 gold (offer 1).
	 */
	private void openGoldOffer() throws Exception {
		game = GameDriver.start();
		host = new AndroidHost(game.controller);
		game.playStage(2);
		game.controller.pause().resume();
		game.frames(1);
		// From the pause menu the first press enters the SMS menu and the second opens its first
		// offer, so screen 35 with action 1 is the gold offer.
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(35, game.world.screenId);
		assertEquals(1, game.world.smsState.action);
	}

	/** Confirms the offer; the first payment installs the bundled pay tool, which then answers. */
	private void confirmAndPay() throws Exception {
		game.key(KeyEvent.KEYCODE_SOFT_LEFT);
		// Routing after the confirm lets host.top() become the activity the key started, so the
		// texts read next are that activity's.
		host.route();
		assertTrue(texts().contains("支付需要先安装<超级支付通>"));
		host.shot("pay-install");
		click("安装自带版本");
		assertTrue(texts().contains("安装成功"));
		host.shot("pay-installed");
		click("确定");
		// Once the pay tool has answered, the game's activity must be in front again; one frame
		// then lets the world act on the answer.
		assertSame(game.activity, host.top());
		game.frames(1);
	}

	/** The texts the activity in front shows. */
	private String texts() {
		StringBuilder all = new StringBuilder();
		texts(host.top().getWindow().getDecorView(), all);
		return all.toString();
	}

	/**
	 * Walks the view tree depth first and appends each TextView's text followed by '|', so a
	 * contains check can match any shown label; other leaf views add nothing.
	 */
	private static void texts(View v, StringBuilder all) {
		if (v instanceof TextView) {
			all.append(((TextView) v).getText()).append('|');
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), all);
			}
		}
	}

	/**
	 * Clicks only the first Button among the views whose text matches the label, skipping plain
	 * TextViews with the same words, and routes so the next activity comes to the front; no such
	 * button fails the test.
	 */
	private void click(String label) throws Exception {
		ArrayList<View> views = new ArrayList<>();
		host.top().getWindow().getDecorView().findViewsWithText(views, label, View.FIND_VIEWS_WITH_TEXT);
		for (View v : views) {
			if (v instanceof Button) {
				v.performClick();
				host.route();
				return;
			}
		}
		throw new AssertionError("no button " + label);
	}

	/**
	 * Reads the text field of the status UI's "textbox0" item through GameDriver.field, which is
	 * where the offer screen shows its result.
	 */
	private String offerText() throws Exception {
		return (String) GameDriver.field(game.world.dialogBox.statusUi.findItem("textbox0"), "text");
	}

	/**
	 * Copies each row so the arrays compared later hold the values from before the payment, even
	 * if the world changes its rows in place; every row must be non-null.
	 */
	private static int[][] copy(int[][] grid) {
		int[][] c = new int[grid.length][];
		for (int i = 0; i < grid.length; i++) {
			c[i] = grid[i].clone();
		}
		return c;
	}

	@Test
	public void anUnpaidAnswerShowsTheFailureAndGrantsNothing() throws Exception {
		openGoldOffer();
		GameWorld w = game.world;
		int gold = w.gold;
		int[][] bag = copy(w.bagGrid);
		int[][] weapons = copy(w.weaponGrid);
		int[][] hexagrams = copy(w.hexagramGrid);
		byte[] received = w.smsState.received.clone();
		host.shot("pay-offer");
		confirmAndPay();
		host.shot("pay-failed");
		assertEquals(2, w.smsState.state);
		assertTrue(offerText().startsWith("短信发送失败"));
		assertEquals(gold, w.gold);
		assertArrayEquals(bag, w.bagGrid);
		assertArrayEquals(weapons, w.weaponGrid);
		assertArrayEquals(hexagrams, w.hexagramGrid);
		// Reloading the SMS records from storage checks that nothing was written, not only that
		// memory is unchanged.
		w.saveManager.loadSmsRecords();
		assertArrayEquals(received, w.smsState.received);
		assertEquals(0, w.smsState.progress);
	}

	@Test
	public void aPaidAnswerGrantsTheOfferAndTheRecordIsKept() throws Exception {
		openGoldOffer();
		int gold = game.world.gold;
		// Without this the pay tool answers unpaid, as in the test above.
		ActivitySuperPayTools.answerNextPaid();
		confirmAndPay();
		assertEquals(3, game.world.smsState.state);
		assertEquals(gold + 20000, game.world.gold);
		// A new start reads the saved state back: progress 2 and save flag 1 show the purchase was
		// written.
		game = GameDriver.start();
		assertEquals(2, game.world.smsState.progress);
		assertEquals(1, game.world.saveFlag);
	}

	@Test
	public void aGiftPackAtItsThresholdIsGrantedWithoutPaymentAndKept() throws Exception {
		openGoldOffer();
		// Soft right leaves the gold offer; progress is set before the gift pack opens, so its
		// threshold check sees 5.
		game.key(KeyEvent.KEYCODE_SOFT_RIGHT);
		game.world.smsState.progress = 5; // as after three paid offers
		int gold = game.world.gold;
		for (int i = 0; i < 4; i++) {
			game.key(KeyEvent.KEYCODE_DPAD_DOWN); // to the first gift pack
		}
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(5, game.world.smsState.action);
		game.key(KeyEvent.KEYCODE_SOFT_LEFT);
		game.frames(3);
		game.key(KeyEvent.KEYCODE_SOFT_LEFT);
		game.frames(1);
		assertEquals(3, game.world.smsState.state);
		assertEquals(gold + 3000, game.world.gold);
		host.route();
		assertSame(game.activity, host.top()); // nothing was paid
		game = GameDriver.start();
		// Index 5 matches the gift pack's action 5.
		assertEquals(1, game.world.smsState.received[5]);
	}

	@Test
	public void stageSixIsGatedByTheActivationOfferAndDecliningItReturnsToTheTitle() throws Exception {
		game = GameDriver.start();
		// playStage takes the index, so 5 is stage 6; screen 35 with action 0 is the activation
		// offer, and soft right declines it back to screen 4.
		game.playStage(5);
		game.frames(1);
		assertEquals(35, game.world.screenId);
		assertEquals(0, game.world.smsState.action);
		game.key(KeyEvent.KEYCODE_SOFT_RIGHT);
		assertEquals(4, game.world.screenId);
	}

	@Test
	public void theActionKeyAtTheNpcOfABonusStageOffersItsWeapon() throws Exception {
		game = GameDriver.start();
		GameWorld w = game.world;
		game.playStage(51);
		w.bonusIndex = 1; // stage 52, as LevelLoader finds its NPC
		// One NPC of kind 34 at x 300, with the hero's box from 290 to 330 spanning it, so the
		// action key reaches it; the offer's level 1 follows bonusIndex 1.
		w.enemies = new Player[] {new Player(w, 34)};
		w.enemies[0].x = 300;
		w.enemies[0].visible = 1;
		w.hero.boxLeft = 290;
		w.hero.boxRight = 330;
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(35, w.screenId);
		assertEquals(6, w.smsState.action);
		assertEquals(1, w.smsState.level);
	}
}
