package com.game.level;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import javax.microedition.J2meTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The pause and game menus, the shops and the bag screens, driven by keys and taps through the activity. */
@RunWith(J2meTestRunner.class)
public class MenusTest {
	private static final int FIRE = KeyEvent.KEYCODE_DPAD_CENTER, DOWN = KeyEvent.KEYCODE_DPAD_DOWN,
			RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT, RSK = KeyEvent.KEYCODE_SOFT_RIGHT;
	private GameDriver game;
	private GameWorld w;

	/** A new game, then town stage 41 loaded by LevelLoader, in play. */
	private void play() throws Exception {
		game = GameDriver.newGame();
		w = game.world;
		// newGame ends in state 2; playStage(40) then loads stage 41.
		assertEquals(2, w.screenId);
		game.playStage(40);
	}

	private void keys(int key, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			game.key(key);
		}
	}

	/** Taps button i of a menu laid out from y0 with the given pitch (the layouts of tools/make_assets.py). */
	private void tapRow(int y0, int pitch, int i) throws Exception {
		// x 320 is the middle of the 640 px screen, and +10 lands inside the button below its top
		// edge.
		game.tap(320, y0 + pitch * i + 10);
	}

	/** In play with a second magic, the tutorial that SMS offer 3 starts. */
	private void startTheMagicHotkeyTutorial() throws Exception {
		play();
		w.setSlot(1, -1, 1, -1, 1);
		w.counters[39] = 2;
		game.frames(1);
	}

	/** Fires at the open popup once it has opened. */
	private void confirm() throws Exception {
		// Three frames for the popup to open before fire reaches it.
		game.frames(3);
		game.key(FIRE);
	}

	@Test
	public void pauseMenuEntriesLeadWhereTheySay() throws Exception {
		play();
		// SMS menu, shop, back to game, leave to the map (from a town: back to play), sound, help
		int[] screens = { 24, 28, 13, 13, 5, 6 };
		for (int row = 0; row < screens.length; row++) {
			// Each row starts from the pause menu, state 14.
			w.dialogBox.confirmDialog();
			assertEquals(14, w.screenId);
			tapRow(44, 40, row);
			assertEquals(screens[row], w.screenId);
			if (w.screenId != 13) {
				// RSK on the SMS menu reopens the pause menu, which takes the same key back to play
				game.key(RSK);
				assertEquals(row == 0 ? 13 : 14, w.screenId);
				w.screenId = 13;
			}
		}
		// Away from a town, leaving loads jumpStage through state 2.
		w.level = 5;
		w.jumpStage = 42;
		w.dialogBox.confirmDialog();
		tapRow(44, 40, 3);
		assertEquals(2, w.screenId);
		assertEquals(42, w.level);
		w.screenId = 13;
		w.dialogBox.confirmDialog();
		// Row 6 asks first, and confirming goes to state 4.
		tapRow(44, 40, 6);
		assertTrue(w.popupOpen);
		confirm();
		assertEquals(4, w.screenId);
	}

	@Test
	public void gameMenuOpensItsSixScreensAndEachReturnsToIt() throws Exception {
		play();
		w.dialogBox.openGameMenu();
		int[] screens = { 27, 34, 40, 41, 42, 39 };
		for (int i = 0; i < screens.length; i++) {
			assertEquals(26, w.screenId);
			tapRow(106, 32, i);
			assertEquals(screens[i], w.screenId);
			game.key(RSK);
			assertEquals(26, w.screenId);
		}
		game.key(RSK);
		assertEquals(13, w.screenId);
	}

	@Test
	public void aPotionUsedFromTheItemScreenRaisesHp() throws Exception {
		play();
		w.applyEffect(1, 99, w.bagGrid, 1);
		w.hero.health = 10;
		w.dialogBox.openGameMenu();
		tapRow(106, 32, 1);
		game.key(FIRE);
		assertTrue(w.popupOpen);
		game.key(FIRE);
		// the last pill of its stack still heals as its kind (50 %)
		assertEquals(10 + w.maxStats[1] * 5 / 10, w.hero.health);
		assertEquals(0, w.countItem(1, 99, w.bagGrid));
	}

	@Test
	public void theSpellBookOfAChestIsListedWithTheItemsAndUsedOpensItsMagic() throws Exception {
		play();
		w.applyEffect(49, 99, w.bagGrid, 1);
		w.dialogBox.openGameMenu();
		tapRow(106, 32, 1);
		game.key(FIRE);
		assertTrue(w.popupOpen);
		game.key(FIRE);
		assertEquals(1, w.skillGrid[2][0]);
		assertEquals(0, w.countItem(49, 99, w.bagGrid));
	}

	@Test
	public void aWeaponEquippedChangesTheHerosWeaponSpriteAndStats() throws Exception {
		play();
		w.playerStats[0] = 20;
		w.enableItem(160, 1, w.weaponGrid);
		w.refreshEquip();
		int attack = w.maxStats[3];
		Object sprite = w.weaponSprite;
		w.dialogBox.openGameMenu();
		game.key(FIRE);
		game.key(RIGHT);
		game.key(FIRE);
		game.key(FIRE);
		assertTrue(w.popupOpen);
		game.key(FIRE);
		assertTrue(w.weapons[1].equipped);
		assertFalse(w.weapons[0].equipped);
		assertEquals(7, w.weaponType);
		assertEquals(1, w.currentPose);
		assertNotNull(w.weaponSprite);
		assertTrue(w.weaponSprite != sprite);
		// The old weapon's 10 attack is replaced by the new one's 45.
		assertEquals(attack - 10 + 45, w.maxStats[3]);
		// back in play the hero's weapon part (image slot 36) is drawn with the new sprite
		w.screenId = 13;
		game.frames(1);
		assertEquals(w.weaponSprite, w.roleImages[36]);
	}

	@Test
	public void aHexagramIsInlaidIntoAWeaponSlotForJadeAndGold() throws Exception {
		play();
		w.enableItem(160, 1, w.weaponGrid);
		w.enableItem(100, 1, w.hexagramGrid);
		w.applyEffect(6, 99, w.bagGrid, 3);
		w.applyEffect(7, 99, w.bagGrid, 3);
		w.gold = 1000;
		w.dialogBox.openGameMenu();
		game.key(FIRE);
		game.key(RIGHT);
		game.key(FIRE);
		game.key(DOWN);
		game.key(FIRE);
		game.key(FIRE);
		assertEquals(42, w.screenId);
		game.frames(20);
		game.key(FIRE);
		game.key(FIRE);
		assertTrue(w.popupOpen);
		game.key(FIRE);
		assertEquals(27, w.screenId);
		assertArrayEquals(new int[] { 1, 100 }, w.weapons[1].slots[0]);
		// The inlay costs 200 gold and one each of items 6 and 7.
		assertEquals(800, w.gold);
		assertEquals(2, w.itemCount(6));
		assertEquals(2, w.itemCount(7));
	}

	/** The merchant's talk box closes onto the item shop, as updateTalkBox does in play. */
	private void itemShop() throws Exception {
		// The fields a merchant's finished talk leaves set; shopType 0 is the item shop.
		w.shopType = 0;
		w.sceneTalk = 0;
		w.talkBoxActive = true;
		w.counters[41] = 1;
		w.counters[44] = 1;
		w.dialogBox.updateTalkBox();
		assertEquals(33, w.screenId);
		game.frames(1);
	}

	/** A new game in town with `gold`, the item shop open, its row `row` tapped (buy, learn magic, sell). */
	private void openShopRow(int gold, int row) throws Exception {
		play();
		w.gold = gold;
		itemShop();
		// The item shop's rows start 60 down and are 95 apart.
		tapRow(60, 95, row);
	}

	@Test
	public void anItemBoughtLowersGoldAndFillsTheBagAndOneSoldRaisesGold() throws Exception {
		openShopRow(1000, 0);
		assertEquals(28, w.screenId);
		game.key(FIRE);
		game.frames(3);
		game.tap(280, 164);
		assertEquals(2, w.tradeQuantity);
		game.key(FIRE);
		// Two at 200 each: 1000 - 400 = 600.
		assertEquals(600, w.gold);
		assertEquals(2, w.countItem(0, 99, w.bagGrid));

		game.key(RSK);
		assertEquals(33, w.screenId);
		tapRow(60, 95, 2);
		assertEquals(30, w.screenId);
		game.frames(1);
		game.key(FIRE);
		confirm();
		// Selling one brings back 20.
		assertEquals(620, w.gold);
		assertEquals(1, w.countItem(0, 99, w.bagGrid));
		// out of the shop to play, the game menu never opened (its cursor is reset on the way)
		game.key(RSK);
		game.key(RSK);
		assertEquals(13, w.screenId);
	}

	@Test
	public void buyingWithTooLittleGoldIsRefusedWithTheGoldOffer() throws Exception {
		openShopRow(300, 0);
		// RIGHT moves to item 1, which costs more than 300. The gold offer opens (state 35), and
		// gold and bag stay as they were.
		game.key(RIGHT);
		game.key(FIRE);
		confirm();
		assertEquals(35, w.screenId);
		assertEquals(1, w.smsState.action);
		assertEquals(300, w.gold);
		assertEquals(0, w.countItem(1, 99, w.bagGrid));
		game.frames(20);
		// After its 20 frames, RSK on the offer goes back to buying, state 28.
		game.key(RSK);
		assertEquals(28, w.screenId);
	}

	@Test
	public void theWeaponShopSellsItsStockAtTwiceThePriceItBuysAt() throws Exception {
		play();
		w.gold = 1000;
		w.shopType = 2;
		w.sceneTalk = 0;
		w.talkBoxActive = true;
		w.counters[44] = 1;
		w.dialogBox.updateTalkBox();
		assertEquals(32, w.screenId);
		game.frames(1);
		game.key(FIRE);
		assertEquals(29, w.screenId);
		game.frames(1);
		game.key(FIRE);
		confirm();
		// Bought for 200 (1000 to 800), then sold back below for 100 (to 900).
		assertEquals(800, w.gold);
		assertEquals(153, w.weaponGrid[1][1]);
		assertEquals(0, w.weapons[1].typeId);

		game.key(RSK);
		game.key(DOWN);
		game.key(FIRE);
		assertEquals(30, w.screenId);
		game.frames(1);
		game.key(RIGHT);
		game.key(FIRE);
		confirm();
		assertEquals(900, w.gold);
		assertEquals(0, w.weaponGrid[1][0]);
	}

	@Test
	public void magicIsLearntAtTheShopForItsPriceOnceEachLevel() throws Exception {
		openShopRow(1500, 1);
		assertEquals(45, w.screenId);
		game.key(FIRE);
		confirm();
		assertEquals(1, w.skillLevels[1]);
		// A level costs 1000: 1500 leaves 500.
		assertEquals(500, w.gold);
		assertEquals(2, w.learnTable[9]);
		assertEquals(1, w.learnTable[10]);
		game.frames(20);
		// A second fire on the same level opens no popup and takes no gold.
		game.key(FIRE);
		assertFalse(w.popupOpen);
		assertEquals(500, w.gold);
	}

	/** The popup of play opens (the message timer of play), then LSK confirms it. */
	private void confirmInPlay() {
		for (int i = 0; i < 3; i++) {
			// Three timer ticks open the popup, which confirmDialog then takes.
			w.dialogBox.updateMessageTimer();
		}
		w.dialogBox.confirmDialog();
	}

	@Test
	public void theInnHealsForTwoHundredGoldAndThenSaves() throws Exception {
		play();
		w.gold = 500;
		w.hero.health = 1;
		w.shopType = 1;
		w.sceneTalk = 0;
		w.talkBoxActive = true;
		w.counters[44] = 1;
		w.dialogBox.updateTalkBox();
		assertTrue(w.popupOpen);
		confirmInPlay();
		assertEquals(w.maxStats[1], w.hero.health);
		// Healing costs 200: 500 leaves 300. The save it asks for comes as a second popup.
		assertEquals(300, w.gold);
		assertTrue(w.saveRequested);
		confirmInPlay();
		assertFalse(w.popupOpen);
		assertEquals(1, w.saveFlag);
	}

	@Test
	public void offerThreeStartsTheMagicHotkeyTutorialInTheGameMenu() throws Exception {
		startTheMagicHotkeyTutorial();
		assertEquals(26, w.screenId);
		assertEquals(1, w.progress.inEndgame);
		assertEquals(100, w.progress.pendingEvent);
		// Row 3 of the game menu is the magic screen, 41.
		keys(DOWN, 3);
		game.key(FIRE);
		assertEquals(41, w.screenId);
		assertEquals(102, w.progress.pendingEvent);
		game.key(DOWN);
		// Key 7 on the focused magic puts 7 into its hotkey field, skillGrid[1][2].
		game.key(KeyEvent.KEYCODE_7);
		assertEquals(7, w.skillGrid[1][2]);
		game.key(RSK);
		assertEquals(26, w.screenId);
		game.key(RSK);
		assertEquals(13, w.screenId);
		assertEquals(0, w.progress.inEndgame);
	}

	@Test
	public void aTapInTheMagicHotkeyTutorialStepsTheFocusAsItsDownKeyDoes() throws Exception {
		startTheMagicHotkeyTutorial();
		for (int i = 0; i < 4; i++) {
			tapRow(106, 32, 4); // the hexagrams: the tutorial's down key stops at the magic row
		}
		assertEquals(26, w.screenId);
		tapRow(106, 32, 3);
		assertEquals(41, w.screenId);
	}

	@Test
	public void thePrologueOpeningTheWeaponScreenStartsTheWeaponTutorial() throws Exception {
		play();
		w.progress.finished = 1;
		w.dialogBox.entryMode = 13;
		w.dialogBox.openWeaponMenu();
		game.frames(1);
		assertEquals(1, w.progress.inPrologue);
		game.key(DOWN);
		// DOWN does not advance the weapon tutorial; RIGHT does.
		assertEquals(0, w.progress.pendingEvent);
		game.key(RIGHT);
		assertEquals(1, w.progress.pendingEvent);
	}

	@Test
	public void statsGrowWithLevelTheWeaponItsHexagramsAndThePassiveOfItsCategory() throws Exception {
		play();
		w.playerStats[0] = 3;
		w.skillLevels[0] = 2;
		w.weapons[0].physicalAttack = 100;
		w.weapons[0].slots[0][0] = 1;
		w.weapons[0].slots[0][1] = 96;
		w.refreshEquip();
		// level 3: two growth steps; the sword (100 / 6) with hexagram 8 (+9 %); the sword passive at level 2
		assertEquals(100 + 40 + 60, w.maxStats[1]);
		assertEquals(20 + 6 + 109 + 8, w.maxStats[3]);
		assertEquals(20 + 6 + 6, w.maxStats[4]);
		assertEquals(100 + 8 + 12, w.maxStats[5]);
		w.weapons[0].equipped = false;
		w.refreshEquip();
		// Without the weapon its 109 goes: 100 plus hexagram 8's 9 %.
		assertEquals(20 + 6 + 8, w.maxStats[3]);
	}
}
