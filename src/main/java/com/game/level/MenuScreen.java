/*
 * Runs the in-game menu layer on top of a shared GameWorld, with game.screenId choosing which
 * screen is active. handleInput turns raw key codes into action bits in inputAction, moves the
 * current screen's cursor, lets each screen handler act on those bits, and finally passes what is
 * left to the loaded widget screen. Soft-key commands from the widget screens come back through
 * onAction. Many screens share state kept in GameWorld: counters[1] is the list cursor,
 * counters[45] and counters[46] time messages and popups, and counters[0] steps the world-map load
 * across frames. A confirmation takes two passes: the first confirm calls showDialog, which sets
 * popupOpen, and the next confirm while popupOpen is true carries out the action. The refresh
 * methods copy game data into widget labels, and the world-map methods load the map over several
 * frames, move the hero and camera on it, and draw it.
 */
package com.game.level;

import app.ui.ActionListener;
import app.ui.Item;
import app.ui.WidgetLoader;
import com.emulator.core.ResourceLoader;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Drives the in-game menus: the pause and SMS menus, weapon, item, hexagram-inlay, magic,
 * achievement and shop screens, the world map and floating damage numbers. Screens are chosen by
 * game.screenId, and key input is reduced to the bit codes in inputAction before each screen
 * handler runs.
 */
public final class MenuScreen implements ActionListener {

	/**
	 * Cleared together with pageCache when the pause menu is left with the back command or menu
	 * choice 2.
	 */
	String pageKey;
	String[][] pageCache;
	/**
	 * Text table loaded from /rwjx/daoju.txt by openItemMenu, the pause-menu buy entry and the
	 * item shop talk. Column 0 of a row is the description shown in textbox0. Rows 0 to 8 belong
	 * to the item ids of the same number, and rows 9 to 16 to the skill-book blocks. It is set to
	 * null again when a shop screen is left with the back command.
	 */
	String[][] itemInfo;
	/**
	 * Sound level taken from the renderer when the sound screen opens, then moved in steps of 20
	 * and held between 0 and 100.
	 */
	int volume;
	/**
	 * Screen to go back to when a sub-screen is left; most handlers set it just before changing
	 * game.screenId.
	 */
	int returnScreen;
	/**
	 * Read when the shop and weapon-shop menus are left with the back command: 3 sends play to
	 * screen 3 and clears the prologue state, and any other value returns to screen 13.
	 */
	int entryMode;
	/**
	 * World-map spots, one row each, read as [0] target map plus one, [1] x, [2] y, [3] width, [4]
	 * height and [5] stage plus one. updateWorldMap tests the hero box against [1] to [4] and
	 * copies [0] and [5] into game.targetMap and game.level.
	 */
	short[][] mapRegions;
	int mapDirty;
	/** 飘字数字：[数值, x, y, 帧数, 样式, 计数] */
	short[][] floatingNumbers;
	int[][] slotLevels;
	int auxValue;
	int frameIndex, mode, slotIndex;
	/**
	 * Set to currentMap when a mode-1 map load saves the game. The unlock step in loadWorldMapStep
	 * moves currentMap forward only when the newly unlocked spot is at or beyond this value.
	 */
	int maxUnlockedMap;
	/**
	 * Left at the x position of the last digit drawn by drawDigits.
	 */
	int lastDrawX;
	int lastDrawY;
	/**
	 * Weapon prices loaded from /rwjx/sellwuqiprice.txt when the weapon shop opens. Selling reads
	 * it by item id minus 153; buying reads it by shop weapon typeId minus 1 and charges double.
	 */
	private short[] sellPrices;
	private String[] hexagramTexts;
	/**
	 * One row per hexagram index, the slot id minus 89, loaded from /rwjx/gxxhshu.txt by
	 * openGameMenu or openWeaponMenu.
	 */
	private short[][] inlayCosts;
	/**
	 * Rebuilt from scratch on each frame that drawWorldMap shows the drop marquee.
	 */
	private StringBuffer messageBuffer;
	private int mapIndex;
	private String[] achievementTexts;
	private int iconIndex;
	private String physicalDiffText;
	private String magicDiffText;
	/**
	 * Widget position of the icon cell in the weapon row that is equipped, taken during the last
	 * weapon list refresh.
	 */
	int equippedCellX;
	int equippedCellY;
	/**
	 * Cursor limit whose meaning depends on the caller: the last cursor value for scrollSelection
	 * (22 on screen 39, 9 on screen 45), the slot count in the weapon slot view, and the list size
	 * minus one in the hexagram list.
	 */
	private int listLimit;
	private int selectedSlot;
	private int selectedInlaySlot;
	private int selectedHexagram;
	/**
	 * Stack size of the focused row on the sell screen; the quantity dialog wraps tradeQuantity
	 * between 1 and this value.
	 */
	private int selectedCount;
	/**
	 * List row of the focused weapon, stored so that backing out of the slot views puts the list
	 * cursor back on the same weapon.
	 */
	private int weaponRow;
	/**
	 * numberLength through numberValue are scratch values for the digit drawing methods.
	 * powerResult is shared by powerOfTen and digitCount, so each call overwrites the previous
	 * result.
	 */
	private int numberLength;
	private int currentValue;
	private int remainderValue;
	private int carryValue;
	private int carryRemainder;
	private int firstDigitPos;
	private int powerResult;
	private int numberValue;
	/**
	 * Filled by buildList with bag or weapon grid rows, so each element is the row array itself,
	 * read as [1] id, [2] count and [3] slot index.
	 */
	Vector itemList;
	/**
	 * Hexagram grid rows collected by buildList(2), in grid order.
	 */
	Vector hexagramList;
	/**
	 * Action bits handleInput builds from the key code on each call: 1 and 2 step a list back and
	 * forward, 4 and 8 step left and right, 16 confirms, 32 is sent only on screen 35, and 64 goes
	 * back. Handlers set it to 0 once they use it, so the widget screen that gets it at the end of
	 * handleInput does not act on the same key again.
	 */
	int inputAction;
	/**
	 * On windowed lists (achievements, hexagrams, skill learning) this is the first visible row
	 * and counters[1] is the cursor. On the item, weapon, magic and shop lists it is the cursor
	 * itself.
	 */
	public int selectedRow;
	/**
	 * Number of rows in the current list, or on windowed lists the end index of the visible
	 * window.
	 */
	public int rowCount;
	/**
	 * Item id of the focused row; on the magic screen it is the magic row index, which the hotkey
	 * binding uses as a skillGrid row.
	 */
	public int selectedId;
	public int selectedWeapon;
	/**
	 * Weapon index of the equipped weapon; every attack difference shown in the weapon lists is
	 * measured against it.
	 */
	public int equippedIndex;
	/**
	 * Weapon index whose details the action menu, slot view and dismantle view show.
	 */
	int focusedWeapon;
	/**
	 * SMS menu cursor saved in onAction and put back by handleEventResult when that menu is
	 * reopened.
	 */
	byte savedSelection;
	/**
	 * 1 when the item buy list was opened from the pause menu, which doubles prices and sends the
	 * back command to the pause menu; 0 when it was opened from the shop menu on screen 33.
	 */
	public int buyMode;
	/**
	 * Name table indexed by id: items and skill books below 89, hexagrams from 89 and weapons from
	 * 153.
	 */
	String[] nameTable;
	String[] hexagramJudgments;
	/**
	 * Weapon-shop stock loaded from /rwjx/sellwqid.txt, one row per shop read at game.level minus
	 * 40. Entries are weapon numbers counted from 1, since the shop fills its slots with each
	 * entry minus one.
	 */
	short[][] shopStock;
	/**
	 * Per map spot, the drops listed in the world-map marquee; each value plus 9 indexes
	 * nameTable.
	 */
	short[][] mapItems;
	int defaultLimit = 40;
	/**
	 * Labels whose text buildList clears each time the sell list is rebuilt on screen 30.
	 */
	private String[] clearLabels = { "label57", "label58", "label59",
			"label60", "label61", "label62" };
	/**
	 * Twenty item-icon labels, one per list row. Row i shows its stack count in labels 90 + 2i
	 * (tens) and 91 + 2i (units), so the 20 rows use labels 90 to 129; row 3, for example, uses
	 * labels 96 and 97.
	 */
	private String[][] rowIconLabels = { { "label70", "label71", "label72",
			"label73", "label74", "label75", "label76", "label77", "label78",
			"label79", "label80", "label81", "label82", "label83", "label84",
			"label85", "label86", "label87", "label88", "label89" } };
	private String[][] statLabels = {
			{ "label70", "label71", "label72", "label73", "label74", "label75" },
			{ "label33" },
			{ "label33", "label34", "label35", "label36", "label37", "label38" } };
	/**
	 * Cursor labels for the same 20 list rows; the focused row gets uiImages[10].
	 */
	private String[][] rowCursorLabels = { { "label45", "label46", "label47",
			"label48", "label49", "label50", "label51", "label52", "label53",
			"label54", "label55", "label56", "label57", "label58", "label59",
			"label60", "label61", "label62", "label63", "label64" } };
	private String[][] skillSlotLabels = { { "label28", "label34", "label40" },
			{ "label25", "label31", "label37" },
			{ "label27", "label33", "label39" },
			{ "label26", "label32", "label38" } };
	/**
	 * Row 0 holds the hexagram icon labels and row 1 the name labels for the four visible rows of
	 * the hexagram list.
	 */
	private String[][] listLabels = {
			{ "label29", "label30", "label31", "label32" },
			{ "label33", "label34", "label35", "label36" },
			{ "label41", "label42", "label43", "label44" } };
	private String[][] magicLabels = {
			{ "label34", "label35", "label36", "label37", "label38",
					"label39", "label40", "label41" },
			{ "label42", "label43", "label44", "label45", "label46",
					"label47", "label48", "label49" },
			{ "label50", "label51", "label52", "label52", "label53",
					"label54", "label55", "label55" } };
	/**
	 * Item prices by item id 0 to 7. Selling pays a tenth of the price per unit, the shop on
	 * screen 33 charges the price, and the pause-menu buy entry charges double. For 3 of item 1
	 * (600): selling returns 180 gold and buying costs 1800 or 3600.
	 */
	public short[] itemPrices = { 200, 600, 1500, 300, 800, 1800, 200, 200 };
	/**
	 * Magic names by magic row 0 to 7, shown in label58 of the magic screen.
	 */
	String[] magicNames = { "鬼塚剑式", "风卷残云", "铁狱剑式", "飞雁剑法", "巽离神火",
			"羿神剑式", "摄魂归窍", "啸空剑法" };
	/**
	 * Read only for magic rows other than 3 and 7, which show weapon bonuses instead, so index 3
	 * stays empty and no entry is needed for row 7.
	 */
	private String[] magicDescriptions = {
			"召唤地下亡灵之剑刺出地面，沿正面地面向前刺出六束剑丛。",
			"道法驾驭风云，在面前形成一道通天旋风卷起并绞杀敌人。",
			"借天地灵气幻化3把宝剑护身，既可御敌也可伤敌。",
			"",
			"驭八卦五行之力，召唤火雨痛击敌人。",
			"借天地灵气幻化后羿之弓，向正前方连续射出五把宝剑。",
			"吸出敌人精魂引入自身，恢复自身生命。" };
	String[] tips = { "重剑强大的物理攻击可以轻而易举地剁碎敌人。",
			"使用长剑能让你的法术攻击力大大提升。",
			"稀有武器可以镶嵌更多的卦象。",
			"当你的攻击对敌人不太奏效的时候，试试法术吧!",
			"不是所有的卦象都可以被倍化的哦!",
			"武器只能镶嵌一种倍化哦！",
			"不同的卦象孔有不同的镶嵌奖励，镶嵌前记得看一看。",
			"道具无限，背包有限，养成及时整理背包的好习惯。",
			"没血的时候不一定要吃血哦，还有一个叫摄魂归窍的法术。",
			"敌人的攻击实在躲不过的时候，释放铁狱剑式吧!",
			"对于卦象的组合，要自己动一动脑筋啊。" };
	/**
	 * Shown on the game menu with a prefix when storyIndex is not -1.
	 */
	String[] storyHints = { "去秦国渭水找若叶", "铲除乱坟岗的恶鬼", "追寻若叶",
			"去吴国找欧冶子", "取七星泉水", "去帮助伍子胥攻打楚国", "探寻出路" };
	/**
	 * Twenty-one spot names, one per mapRegions row and mapVisited entry.
	 */
	private String[] mapNames = { "下蔡", "商丘", "新郑", "气霖窟", "成周", "邵家堡",
			"义渠", "乌氏塚", "王城", "奕麟穴", "楚丘", "钟吾", "琅琊", "临淄", "七星山",
			"逼阳", "新蔡", "郢都", "皇太陵", "菱城", "玄皓劫" };
	int[] levelTable;
	private String[] touchHints;
	String[] keyHints;
	public String[] storyText;
	public String[] gameInfoText;
	/**
	 * Item id sold by each row of the item buy list on screen 28.
	 */
	private int[] shopIds;
	/**
	 * Maps a weapon type to an image number, used for the /wq/ sprite and, plus 12, for the
	 * itemImages icon. Owned weapons index it with typeId, while shop weapons and the
	 * bought-weapon panel use typeId minus 1.
	 */
	int[] weaponImageIds;
	/**
	 * On the weapon screen: 0 list, 1 action menu, 2 and 3 slot views, 4 dismantle. On the buy
	 * screens it holds the id of the item or weapon being bought, and -1 while nothing is chosen.
	 */
	public int subMenu;
	/**
	 * 0 when the hexagram list was opened from the game menu just to browse, 1 when choosing a
	 * hexagram for a weapon slot, 2 on the inlay confirm panel, and -1 before the list is first
	 * opened.
	 */
	private int hexagramState;
	public Item currentUi;
	public Item loadingUi;
	public Item overlayUi;
	public Item statusUi;
	/**
	 * 1 marks a map spot as unlocked; the index matches mapRegions and mapNames.
	 */
	byte[] mapVisited;
	/**
	 * 1 makes the next inn talk offer healing first; 0 makes it ask about saving. Saving sets it
	 * back to 1 and healing sets it to 0.
	 */
	int innStep;
	/**
	 * 1 while the hero stands on an unlocked spot; drawWorldMap then shows the spot name and the
	 * hero marker.
	 */
	private int mapState;
	/**
	 * Spot whose animated marker drawWorldMap draws.
	 */
	int currentMap;
	/**
	 * Set when the hero touches a locked spot; drawWorldMap shows the hint for one frame and
	 * clears it.
	 */
	private short mapHintFlag;
	private int selectedMap;
	public boolean onMapSpot;
	/**
	 * Pairs of {stage number, map spot}. On elite stages loadWorldMapStep looks up level + 1 here
	 * to pick the spot the hero returns to.
	 */
	private int[][] stageMap;
	/**
	 * Index into storyHints, or -1 to leave the hint box empty.
	 */
	byte storyIndex;
	private int[] attrIndex;
	String finishText;
	/**
	 * Page of the skill-learning screen, wrapping between 0 and 7.
	 */
	int learnPage;
	/**
	 * Texts for learnTable values 0, 1 and 2; handleSkillLearn treats 1 as learnable and 2 as
	 * already learned.
	 */
	private String[] learnStates;
	private int learnSelection;
	/**
	 * Magic rows currently bound to hotkeys 7 and 9; refreshMagicPanel keeps them up to date and
	 * the binding code clears the old row when a new one is bound.
	 */
	int hotkey7Row;
	int hotkey9Row;
	private int[] dismantleYield;
	private int[] qualityColors;
	/**
	 * Shared world state; almost every method reads or writes it.
	 */
	GameWorld game;
	public WidgetLoader widgetLoader;

	/**
	 * Gets the shared WidgetLoader with this menu as its action listener, so widget commands reach
	 * onAction. It also installs an ImageResolver and loads the loading screen.
	 */
	public MenuScreen(GameWorld game) {
		levelTable = new int[] { 0, 1, 2, 1, 3, 4, 5, 6, 7, 8 };
		touchHints = new String[] { "单击选择武器", "单击确认键", "单击镶嵌选项", "单击确认键",
				"单击确认键镶嵌武器的第一个孔", "选择解锁卦象单击确认键", "单击确认键进行镶嵌",
				"单击返回", "单击确认键装备武器", "单击返回继续游戏" };
		keyHints = new String[] { "请按8键选择法术", "按5键", "请按8键选择法术技能",
				"按7键或9键设置法术", "按右软键返回", "按右软键返回游戏" };
		storyText = new String[] {
				"剧情概述",
				"辰良，吴国人，年轻自傲。机缘巧合遇到剑灵神君，",
				"受其点化习得其神技。辰良答应剑灵神君去寻找蚩",
				"尤阴阳剑。在路途中偶遇伍子胥，在寻得蚩尤阴阳",
				"剑的同时也助其完成复仇大业.",
				"操作说明",
				"左右拖拽进行移动，向上，左，右拖拽进行跳",
				"跃，在空中可以二次跳跃，向下拖拽可以下蹲，药品",
				"会自动使用。" };
		gameInfoText = new String[] { "游戏名称：轩辕神剑", "开发商：云帆科技",
				"客服电话:", "010-55500000", "游戏类型：动作格斗", "版本号：v 1.0.0",
				"免责声明:本游戏的版权归云帆科技所有，游戏中的文字图",
				"片等内容均为游戏版权所有者的个人态度或立场，远景通信对",
				"此不承担任何法律责任" };
		shopIds = new int[] { 0, 1, 2, 3, 4, 5, 6, 7 };
		weaponImageIds = new int[] { 0, 6, 0, 6, 0, 6, 2, 8, 0, 6, 0, 6, 0, 6, 3, 9,
				1, 7, 1, 7, 1, 7, 3, 9, 1, 7, 1, 7, 1, 7, 4, 10, 2, 8, 2, 8, 2,
				8, 4, 11, 2, 8, 2, 8, 2, 8, 5, 11 };
		// -1 means no purchase is chosen on the buy screens.
		subMenu = -1;
		hexagramState = -1;
		currentUi = null;
		loadingUi = null;
		overlayUi = null;
		statusUi = null;
		// Twenty-one entries, one per map spot.
		mapVisited = new byte[21];
		innStep = 1;
		mapState = 0;
		currentMap = 0;
		mapHintFlag = 0;
		selectedMap = 0;
		onMapSpot = false;
		stageMap = new int[][] { { 7, 3 }, { 13, 7 }, { 19, 10 }, { 25, 14 },
				{ 31, 17 }, { 40, 20 } };
		storyIndex = -1;
		attrIndex = new int[] { 0, 1, 2, -1, 3, 4, 5 };
		finishText = "已完成)";
		learnPage = 0;
		learnStates = new String[] { "未开启", "已开启", "已学习" };
		learnSelection = 0;
		hotkey7Row = 0;
		// Hotkey 9 starts on magic row 1 until refreshMagicPanel finds the bound row.
		hotkey9Row = 1;
		dismantleYield = new int[] { 2, 4, 6, 8 };
		qualityColors = new int[] { 7372944, 1122794, 32768, 13111274 };
		this.game = game;
		this.widgetLoader = WidgetLoader.getInstance(this);
		WidgetLoader.initDesign();
		WidgetLoader.setResolver(new ImageResolver(this));
		if (loadingUi == null) {
			loadingUi = widgetLoader.loadScreen("/ui/loading.uid");
		}
	}

	/**
	 * Returns from the SMS flow once smsState has a result. Action 0 with a reward received
	 * unlocks map spot 0, gives 10 each of items 0 and 3 and starts a mode-1 map load. Action 0
	 * with nothing received goes to the main menu. Any other action restores smsState.savedState
	 * and may reopen the SMS menu.
	 */
	private void handleEventResult() {
		if (game.smsState.action == 0) {
			if (game.smsState.received[0] > 0) {
				// On stage index 5, or when the saved screen was 13, play resumes on screen 13
				// without the map load.
				if (game.level != 5 && game.smsState.savedState != 13) {
					mapVisited[0] = 1;
					game.mapCleared = 0;
					game.targetMap = -1;
					// The same call the shop uses to add bought items, here giving quantity 10.
					game.applyEffect(0, game.baseValue, game.bagGrid, 10);
					game.applyEffect(3, game.baseValue, game.bagGrid, 10);
					loadWorldMap(1);
				} else {
					game.screenId = 13;
				}
			} else {
				game.openMainMenu(1);
			}
		} else {
			// Actions 6 and 7 only restore the saved screen. Action 1 also reopens the SMS menu
			// when smsState.flag is 1, which row 0 of that menu sets; a gold shortfall elsewhere
			// starts action 1 with flag 0, so play returns to the screen it came from.
			game.screenId = game.smsState.savedState;
			if (game.smsState.action != 6 && game.smsState.action != 7
					&& game.smsState.action != 1) {
				game.setMenuRect(182, 57, 260, 37);
				game.menuX = 105;
				game.menuY = 64;
				game.screenId = 24;
				loadUi("smsmenu.uid");
				game.menuChoice[0] = 0;
				// Seven focusable rows, matching menu choices 0 to 6 handled in onAction for
				// screen 24.
				currentUi.focusCount = 7;
				currentUi.selected = savedSelection;
			} else if (game.smsState.action != 6 && game.smsState.action == 1
					&& game.smsState.flag == 1) {
				game.setMenuRect(182, 57, 260, 37);
				game.menuX = 105;
				game.menuY = 64;
				game.screenId = 24;
				loadUi("smsmenu.uid");
				game.menuChoice[0] = 0;
				currentUi.focusCount = 7;
				currentUi.selected = savedSelection;
			}
		}
	}

	/**
	 * Handles confirm and back on hexagram screen 42. A confirm in state 1 rejects a hexagram the
	 * weapon already holds and a second doubling hexagram, then opens the confirm panel (state 2).
	 * In state 2 the first confirm checks the costs and shows a dialog, and the confirm after it
	 * pays and writes the slot. Back goes from state 2 to 1, from state 1 to the slot view, and
	 * from state 0 to screen 40.
	 */
	private void handleInlayAction() {
		if (game.screenId == 42) { // 卦象镶嵌界面
			if (inputAction == 16) {
				if (hexagramState != 0) {
					if (hexagramState == 1) { // 处于卦象列表
						if (hexagramList.size() > 0) {
							// Slots are read as [0] filled flag (1 filled, -1 empty) and [1] slot
							// id = hexagram + 89, so hexagram 5 is stored as 94.
							int slot = 0;
							int found;
							while (true) {
								if (slot >= game.weapons[selectedWeapon].slotCount) {
									found = 0;
									break;
								}
								if (game.weapons[selectedWeapon].slots[slot][0] == 1
										&& game.weapons[selectedWeapon].slots[slot][1] == selectedHexagram + 89) {
									found = 1;
									break;
								}
								slot++;
							}
							if (found != 0) {
								if (!game.dialogPending) {
									showMessage("此武器已镶嵌此卦象");
								}
								return;
							}
							int index = 0;
							int conflict;
							while (true) {
								if (index >= game.weapons[selectedWeapon].slotCount) {
									conflict = 0;
									break;
								}
								// Hexagrams 38 to 42 are the doubling ones. Their slot ids are
								// hexagram + 89, so 127 to 131. A weapon may hold only one of them,
								// and any of those ids already in a slot blocks a second one.
								if ((selectedHexagram == 38 || selectedHexagram == 39 || selectedHexagram == 40
										|| selectedHexagram == 41 || selectedHexagram == 42)
										&& game.weapons[selectedWeapon].slots[index][0] == 1
										&& (game.weapons[selectedWeapon].slots[index][1] == 127
												|| game.weapons[selectedWeapon].slots[index][1] == 128
												|| game.weapons[selectedWeapon].slots[index][1] == 129
												|| game.weapons[selectedWeapon].slots[index][1] == 130
												|| game.weapons[selectedWeapon].slots[index][1] == 131)) {
									conflict = 1;
									break;
								}
								index++;
							}
							if (conflict != 0) {
								if (!game.dialogPending) {
									showMessage("武器只能镶嵌一种倍化");
								}
								return;
							}
							// inputAction is cleared because handleInput later passes it to the
							// newly loaded widget screen, which would otherwise also act on this
							// confirm.
							loadUi("xiangqian.uid");
							hexagramState = 2;
							inputAction = 0;
							// During the prologue, this advances progress.pendingEvent to 6.
							if (game.progress.inPrologue == 1) {
								game.progress.pendingEvent = 6;
							}
							return;
						}
						if (!game.dialogPending) {
							showMessage("无卦象可镶嵌");
						}
					} else if (hexagramState == 2) { // 镶嵌确认
						if (!game.popupOpen) {
							// On stage 72 (level + 1) no materials or gold are checked here or
							// taken below, and the panel shows zero costs.
							if (game.level + 1 != 72) {
								// inlayCosts row layout as used here: [0] is the amount of item 6,
								// [1] is the amount of item 7, [2] is gold. The same gold test is
								// repeated inside so the messages can tell missing materials apart
								// from missing gold.
								if (game.hasItem(6, game.bagGrid)
										&& game.hasItem(7, game.bagGrid)
										&& game.gold >= inlayCosts[selectedHexagram][2]) {
									if (game.bagGrid[game.findItem(6, game.bagGrid)][2] >= inlayCosts[selectedHexagram][0]
											&& game.bagGrid[game.findItem(7, game.bagGrid)][2] >= inlayCosts[selectedHexagram][1]
											&& game.gold >= inlayCosts[selectedHexagram][2]) {
										closeMessage();
										if (!game.popupOpen) {
											showDialog("是否镶嵌？", 0, 0);
										}
										game.keyCode = 0;
									} else if (game.gold >= inlayCosts[selectedHexagram][2]) {
										if (!game.dialogPending) {
											showMessage("材料不足");
										}
									} else {
										// A gold shortfall starts SMS action 1 with flag 0 instead
										// of showing a message.
										game.smsState.selectAction(1);
										game.smsState.flag = 0;
										game.keyCode = 0;
										inputAction = 0;
									}
								} else if (game.gold >= inlayCosts[selectedHexagram][2]) {
									if (!game.dialogPending) {
										showMessage("材料不足");
									}
								} else {
									game.smsState.selectAction(1);
									game.smsState.flag = 0;
									game.keyCode = 0;
									inputAction = 0;
								}
							} else {
								closeMessage();
								if (!game.popupOpen) {
									showDialog("是否镶嵌？", 0, 0);
								}
								game.keyCode = 0;
							}
						} else {
							// Second confirm with the dialog open: the screen switches back to the
							// slot view first, then materials and gold are taken and the slot is
							// written. counters[1] is reset, so the next slot-view refresh puts
							// selectedInlaySlot back on slot 0.
							inputAction = 0;
							game.inputHandled = false;
							closeDialog();
							game.screenId = 27;
							loadUi("wuqishow.uid");
							game.counters[1] = 0;
							game.setMenuRect(76, 122, 269, 44);
							game.menuX = 50;
							game.menuY = 122;
							subMenu = 3;
							selectedRow = selectedWeapon;
							if (game.level + 1 != 72) {
								if (game.hasItem(6, game.bagGrid)) {
									game.consumeItem(6, game.bagGrid, inlayCosts[selectedHexagram][0]);
								}
								if (game.hasItem(7, game.bagGrid)) {
									game.consumeItem(7, game.bagGrid, inlayCosts[selectedHexagram][1]);
								}
								game.gold -= inlayCosts[selectedHexagram][2];
							}
							// selectedInlaySlot and selectedWeapon still hold the values the slot
							// view set before the list opened, because the hexagram screens do not
							// change them.
							game.weapons[selectedWeapon].slots[selectedInlaySlot][0] = 1;
							game.weapons[selectedWeapon].slots[selectedInlaySlot][1] = selectedHexagram + 89;
							// Slot id 152 (hexagram 63) sets levelWaived, which removes the level
							// requirement: the weapon panels then show "需要等级：1" and equipping
							// skips the level check. removeInlay clears it again.
							if (game.weapons[selectedWeapon].slots[selectedInlaySlot][1] == 152
									&& game.weapons[selectedWeapon].slots[selectedInlaySlot][0] == 1) {
								game.weapons[selectedWeapon].levelWaived = 1;
							}
							// Marks the slot's bonus as active; removeInlay sets the same flag to
							// -1. attrCache is also dropped by removeInlay and when a weapon is
							// equipped.
							game.weapons[selectedWeapon].bonusFlags[game.weapons[selectedWeapon].slotBonus[selectedInlaySlot]][selectedInlaySlot] = 1;
							game.attrCache = null;
							game.updateEquip(selectedWeapon, 0, selectedInlaySlot);
							if (game.level + 1 != 72) {
								game.showFx(10, 50);
							}
							if (!game.dialogPending) {
								showMessage("镶嵌成功");
							}
							// Set after every inlay. During the prologue, event 7 lets the back
							// command leave the weapon screens at the checks in handleInput.
							game.progress.pendingEvent = 7;
						}
					}
				}
			} else if (inputAction == 64) {
				// In state 0 back goes straight to screen 40 without loading a widget screen.
				// During the prologue the back command does nothing in states 1 and 2.
				if (hexagramState == 0) {
					game.screenId = 40;
				} else if (hexagramState == 1) {
					if (game.progress.inPrologue != 1) {
						game.screenId = 27;
						loadUi("wuqishow.uid");
						game.counters[1] = 0;
						game.setMenuRect(76, 122, 269, 44);
						game.menuX = 50;
						game.menuY = 122;
						subMenu = 3;
						selectedRow = selectedWeapon;
					}
				} else if (hexagramState == 2) {
					if (!game.popupOpen) {
						if (game.progress.inPrologue != 1) {
							loadUi("zhouyi.uid");
							game.menuX = 61;
							game.menuY = 56;
							game.setMenuRect(80, 44, 479, 39);
							hexagramState = 1;
						}
					} else {
						inputAction = 0;
						game.inputHandled = false;
						closeDialog();
					}
				}
			}
		}
	}

	/**
	 * Handles screen 34. Items 6 and 7 are materials and cannot be used. The first confirm opens a
	 * dialog of kind 102; the confirm after it consumes and applies the item and rebuilds the
	 * list.
	 */
	private void handleItemUse() {
		if (game.screenId == 34) {
			if (!game.popupOpen) {
				// rowCount 0 means the list is empty, and confirm then does nothing.
				if (inputAction == 16 && rowCount > 0) {
					if (game.bagGrid[selectedSlot][1] == 6
							|| game.bagGrid[selectedSlot][1] == 7) {
						if (!game.dialogPending) {
							showMessage("不可使用");
						}
					} else {
						closeMessage();
						if (!game.popupOpen) {
							showDialog("使用道具" + nameTable[game.bagGrid[selectedSlot][1]], 102, 1);
						}
					}
					game.keyCode = 0;
				}
			} else if (inputAction == 64) {
				inputAction = 0;
				game.inputHandled = false;
				closeDialog();
			} else if (inputAction == 16) {
				inputAction = 0;
				game.inputHandled = false;
				closeDialog();
				// Only potions (ids below 6) are consumed here. Skill books are consumed inside
				// readSkillBook and only when accepted.
				if (game.bagGrid[selectedSlot][1] < 6) {
					if (game.canStack(selectedId, selectedSlot, game.bagGrid)) {
						game.decreaseItem(selectedSlot, 1, game.bagGrid);
					} else {
						GameWorld.clearSlot(selectedSlot, game.bagGrid);
					}
				}
				if (game.bagGrid[selectedSlot][1] == 0) {
					// Ids 0 to 2 restore 20, 50 and 70 percent of max health, and ids 3 to 5 the
					// same shares of max mana, using integer division. With maxStats[1] 450, id 1
					// adds 225. Both values are capped at the maximum below.
					game.hero.health += game.maxStats[1] * 2 / 10;
					game.refreshHp(1);
				} else if (game.bagGrid[selectedSlot][1] == 1) {
					game.hero.health += game.maxStats[1] * 5 / 10;
					game.refreshHp(1);
				} else if (game.bagGrid[selectedSlot][1] == 2) {
					game.hero.health += game.maxStats[1] * 7 / 10;
					game.refreshHp(1);
				} else if (game.bagGrid[selectedSlot][1] == 3) {
					game.hero.mp += game.maxStats[2] * 2 / 10;
					game.refreshMp(1);
				} else if (game.bagGrid[selectedSlot][1] == 4) {
					game.hero.mp += game.maxStats[2] * 5 / 10;
					game.refreshMp(1);
				} else if (game.bagGrid[selectedSlot][1] == 5) {
					game.hero.mp += game.maxStats[2] * 7 / 10;
					game.refreshMp(1);
				} else if (game.bagGrid[selectedSlot][1] >= 9
						&& game.bagGrid[selectedSlot][1] <= 88) {
					// 技能书：提升对应技能等级
					game.skillLevels[1] = readSkillBook(game.skillLevels[1], 9, 18);
					game.skillLevels[0] = readSkillBook(game.skillLevels[0], 19, 28);
					game.skillGrid[0][4] = readSkillBook(game.skillGrid[0][4], 29, 38);
					game.skillGrid[1][4] = readSkillBook(game.skillGrid[1][4], 39, 48);
					if (game.bagGrid[selectedSlot][1] == 49) {
						game.setSlot(2, -1, 1, -1, 1);
						GameWorld.clearSlot(selectedSlot, game.bagGrid);
					} else {
						game.skillGrid[2][4] = readSkillBook(game.skillGrid[2][4], 49, 58);
					}
					if (game.bagGrid[selectedSlot][1] == 59) {
						game.setSlot(4, -1, 1, -1, 1);
						GameWorld.clearSlot(selectedSlot, game.bagGrid);
					} else {
						game.skillGrid[4][4] = readSkillBook(game.skillGrid[4][4], 59, 68);
					}
					if (game.bagGrid[selectedSlot][1] == 69) {
						game.setSlot(5, -1, 1, -1, 1);
						GameWorld.clearSlot(selectedSlot, game.bagGrid);
					} else {
						game.skillGrid[5][4] = readSkillBook(game.skillGrid[5][4], 69, 78);
					}
					if (game.bagGrid[selectedSlot][1] == 79) {
						game.setSlot(6, -1, 1, -1, 1);
						GameWorld.clearSlot(selectedSlot, game.bagGrid);
					} else {
						game.skillGrid[6][4] = readSkillBook(game.skillGrid[6][4], 79, 88);
					}
					// Selects the current pose and skill again after a level change.
					game.selectWeapon(game.currentPose);
					game.selectSkill(game.skillSelection);
				}
				if (game.hero.health >= game.maxStats[1]) {
					game.hero.health = game.maxStats[1];
				}
				if (game.hero.mp >= game.maxStats[2]) {
					game.hero.mp = game.maxStats[2];
				}
				// When the used stack is empty and the cursor sat on the last row, the cursor
				// moves up one row so it stays inside the rebuilt list; with 4 rows and the cursor
				// on row 3 it moves to row 2. The same step follows selling and dismantling.
				if (game.bagGrid[selectedSlot][2] <= 0
						&& selectedRow >= itemList.size() - 1 && selectedRow > 0) {
					selectedRow--;
				}
				// Rebuilds the list from bagGrid, which also clears the row icons so the next
				// refresh draws only live rows.
				buildList(0);
			}
		}
	}

	/**
	 * Handles screen 45. learnSelection comes from refreshLearnPanel. The price is counters[1] *
	 * 100 + 1000, so cursor row 3 costs 1300, the same figure the panel prints. learnTable value 1
	 * can be learned, 2 is already learned, and any other value is closed.
	 */
	private void handleSkillLearn() {
		if (game.screenId == 45) {
			if (!game.popupOpen) {
				if (inputAction == 16) { // 学习法术
					closeMessage();
					if (game.learnTable[learnSelection] == 1) {
						if (!game.popupOpen) {
							showDialog("是否升级法术需要" + (game.counters[1] * 100 + 1000), 102, 1);
						}
					} else if (game.learnTable[learnSelection] == 2) {
						if (!game.dialogPending) {
							showMessage("法术已学习");
						}
					} else if (!game.dialogPending) {
						showMessage("法术未开启");
					}
					game.keyCode = 0;
				} else if (inputAction == 64) { // 返回
					// Back resets the cursor and selection, restores returnScreen and reopens the
					// shop.
					closeMessage();
					closeMessage();
					game.counters[1] = 0;
					selectedRow = 0;
					learnSelection = 0;
					game.screenId = returnScreen;
					game.openShop();
					game.inputHandled = false;
					inputAction = 0;
				}
			} else if (inputAction == 16) {
				closeDialog();
				closeMessage();
				if (game.gold >= game.counters[1] * 100 + 1000) {
					if (game.learnTable[learnSelection] == 1) {
						game.learnSkill(learnSelection, 1);
						// Gold is taken only when learnSkill does not leave learnResult at -1.
						if (game.learnResult != -1) {
							// 法术学习花费 = 行号*100 + 1000
							game.gold -= game.counters[1] * 100 + 1000;
						}
					} else if (game.learnTable[learnSelection] == 2) {
						if (!game.dialogPending) {
							showMessage("法术已学习");
						}
					} else if (!game.dialogPending) {
						showMessage("法术未开启");
					}
				} else {
					game.smsState.selectAction(1);
					game.smsState.flag = 0;
					game.keyCode = 0;
					inputAction = 0;
				}
				inputAction = 0;
				game.inputHandled = false;
			} else if (inputAction == 64) { // 返回
				closeDialog();
			}
			if (!game.popupOpen) {
				// Page turning reads the raw key codes 52 or -3 and 54 or -4, and is ignored while
				// a dialog is open.
				if (game.keyCode == 52 || game.keyCode == -3) {
					closeMessage();
					learnPage--;
					if (learnPage < 0) {
						learnPage = 7;
					}
				} else if (game.keyCode == 54 || game.keyCode == -4) {
					closeMessage();
					learnPage++;
					if (learnPage > 7) {
						learnPage = 0;
					}
				}
			}
		}
	}

	/**
	 * Moves counters[1] between 0 and listLimit with wrap-around, and keeps selectedRow as the top
	 * of a window shift + 1 rows tall. On screen 39 (listLimit 22, shift 5), stepping forward from
	 * cursor 5 with top 0 makes the top 1, and stepping back from 0 wraps the cursor to 22 and the
	 * top to 17. Any kind other than 2 or 3 keeps the previous listLimit.
	 */
	private void scrollSelection(int shift, int kind) {
		if (kind == 2) {
			listLimit = 22;
		} else if (kind == 3) {
			listLimit = 9;
		}
		// Key code 50 is the 2 key under MIDP and 56 is the 8 key; the negative codes are read as
		// the same moves.
		if (game.keyCode == 50 || game.keyCode == -1) {
			closeMessage();
			game.counters[1]--;
			if (game.counters[1] < 0) {
				game.counters[1] = listLimit;
				selectedRow = game.counters[1] - shift;
				if (selectedRow < 0) {
					selectedRow = 0;
				}
			} else if (game.counters[1] < selectedRow) {
				selectedRow = game.counters[1];
			}
		} else if (game.keyCode == 56 || game.keyCode == -2) {
			// Wrapping forward past listLimit returns both the cursor and the window to the top.
			closeMessage();
			game.counters[1]++;
			if (game.counters[1] >= listLimit + 1) {
				game.counters[1] = 0;
				selectedRow = 0;
			} else if (game.counters[1] - selectedRow > shift) {
				selectedRow = game.counters[1] - shift;
			}
		}
		// Any message still showing is closed as soon as the list scrolls.
		if (game.dialogPending) {
			game.counters[45] = 0;
			game.counters[46] = 0;
			game.dialogPending = false;
		}
	}

	/**
	 * 绘制飘字数字
	 * @param value 数值
	 * @param digits 数值位数
	 * @param x
	 * @param y
	 * @param slot 飘字槽位
	 */
	private void drawNumber(int value, int digits, int x, int y, int slot) {
		// Style [4] picks the glyph sheet. Styles 2 and up use effectImages[style - 2] with 9x11
		// digits on a 10-pixel step. Style 1 uses 21x31 digits from effectImages[1], except when
		// its draw counter [5] % 5 == 1, when it uses the 15x21 digits of effectImages[2]. Other
		// styles use those 15x21 digits. Glyph d sits at x = d times the glyph width in each
		// sheet.
		currentValue = value;
		remainderValue = value;
		firstDigitPos = 0;
		// Style 1 increments draw counter [5] on each call, which makes it use the 15x21 sheet on
		// calls 1, 6, 11 and so on.
		if (floatingNumbers[slot][4] == 1) {
			numberLength = digitCount(value);
			floatingNumbers[slot][5]++;
		}

		// 从高位向低位除
		for (int digit = digits; digit > 0; digit--) {
			currentValue /= powerOfTen(digit); // 当前高位数字
			remainderValue %= powerOfTen(digit); // 剩余低位
			// A zero is drawn only if some higher digit is not zero, so leading zeros are skipped
			// while zeros inside the number and the last digit are always drawn. With value 305
			// and 3 digits: 3 at x, 0 at x + 16 and 5 at x + 32. With value 5: positions 3 and 2
			// are skipped and 5 is drawn at x.
			if (currentValue <= 0 && digit != 1) {
				// 高位是 0 时，只有更高位有数字才绘制
				carryValue = value;
				carryRemainder = value;
				boolean hasHigherDigit = false;
				// Repeats the high-to-low digit split on value for the positions above the current
				// one, stopping at the first digit that is not zero.
				for (int higher = digits; higher > digit; higher--) {
					carryValue /= powerOfTen(higher);
					carryRemainder %= powerOfTen(higher);
					if (carryValue > 0) {
						hasHigherDigit = true;
						break;
					}
					carryValue = carryRemainder;
				}
				if (hasHigherDigit) {
					if (floatingNumbers[slot][4] >= 2) {
						game.renderer.drawImageRegion(
								game.effectImages[floatingNumbers[slot][4] - 2],
								currentValue * 9, 0, 9, 11, (firstDigitPos - digit) * 10 + x, y,
								0, -game.cameraX, -game.cameraY);
					} else if (floatingNumbers[slot][4] == 1 && floatingNumbers[slot][5] % 5 != 1) {
						game.renderer.drawImageRegion(game.effectImages[1],
								currentValue * 21, 0, 21, 31, (firstDigitPos - digit) * 16 + x, y,
								0, -game.cameraX, -game.cameraY);
					} else {
						game.renderer.drawImageRegion(game.effectImages[2],
								currentValue * 15, 0, 15, 21, (firstDigitPos - digit) * 16 + x, y,
								0, -game.cameraX, -game.cameraY);
					}
				}
			} else {
				// firstDigitPos holds the position of the first digit drawn, so (firstDigitPos -
				// digit) counts glyphs from x and the number always starts at x whatever the
				// digits bound is.
				if (firstDigitPos == 0) {
					firstDigitPos = digit;
				}
				if (floatingNumbers[slot][4] >= 2) {
					game.renderer.drawImageRegion(
							game.effectImages[floatingNumbers[slot][4] - 2],
							currentValue * 9, 0, 9, 11, (firstDigitPos - digit) * 10 + x, y, 0,
							-game.cameraX, -game.cameraY);
				} else if (floatingNumbers[slot][4] != 1) {
					game.renderer.drawImageRegion(game.effectImages[2],
							currentValue * 15, 0, 15, 21, (firstDigitPos - digit) * 16 + x, y, 0,
							-game.cameraX, -game.cameraY);
				} else if (floatingNumbers[slot][5] % 5 != 1) {
					game.renderer.drawImageRegion(game.effectImages[1],
							currentValue * 21, 0, 21, 31, (firstDigitPos - digit) * 16 + x, y, 0,
							-game.cameraX, -game.cameraY);
				} else {
					game.renderer.drawImageRegion(game.effectImages[2],
							currentValue * 15, 0, 15, 21, (firstDigitPos - digit) * 16 + x, y, 0,
							-game.cameraX, -game.cameraY);
				}
			}
			// The remainder carries on to the next lower position.
			currentValue = remainderValue;
		}
	}

	/**
	 * Raises a skill level by one when the used book is the next level in the block
	 * firstBook..lastBook. The book's position in the block (id - firstBook + 1) must equal
	 * level + 1. Example: firstBook 9 and level 2 need id 11. Levels stop at 10. A wrong book only
	 * shows a message and is not consumed.
	 */
	private int readSkillBook(int level, int firstBook, int lastBook) {
		if (game.bagGrid[selectedSlot][1] >= firstBook
				&& game.bagGrid[selectedSlot][1] <= lastBook && level < 10) {
			if (game.bagGrid[selectedSlot][1] - firstBook + 1 - level == 1) {
				if (game.canStack(selectedId, selectedSlot, game.bagGrid)) {
					game.decreaseItem(selectedSlot, 1, game.bagGrid);
				} else {
					GameWorld.clearSlot(selectedSlot, game.bagGrid);
				}
				level++;
			} else if (!game.dialogPending) {
				showMessage("条件不足");
			}
		}
		return level;
	}

	/** 计算10的n-1次幂 */
	private int powerOfTen(int n) {
		// Example: n 3 gives 100 and n 1 gives 1. The result is stored in the shared powerResult
		// field.
		powerResult = 1;
		if (n != 1) {
			for (int step = 0; step < n - 1; step++) {
				powerResult *= 10;
			}
		}
		return powerResult;
	}

	/** 计算数字位数 */
	private int digitCount(int n) {
		// Returns 0 for zero or negative input, and 3 for 305.
		powerResult = 0;
		while (n > 0) {
			n /= 10;
			powerResult++;
		}
		return powerResult;
	}

	// 礼包领取
	private void claimReward(int kind) {
		// kind 1 sets the state to 1 at once. With kind 0, the gift actions need smsState.progress
		// of at least 5 (action 5), 9 (action 12) or 15 (action 13) and at least 4 free bag cells,
		// otherwise the popup closes with a message. onAction uses kind 0 only for actions 5, 12
		// and 13, on the confirm that follows the popup.
		if (kind == 1) {
			game.smsState.state = 1;
			loadStatusUi("smsstate.uid");
			closeDialog();
		} else if (game.smsState.action == 5) {
			if (game.smsState.progress >= 5) {
				if (GameWorld.countFree(game.bagGrid) >= 4) {
					game.smsState.state = 1;
					loadStatusUi("smsstate.uid");
					closeDialog();
				} else {
					closeDialog();
					showMessage("剩余包格数不足无法领取");
				}
			} else {
				closeDialog();
				showMessage("未达到消费上限");
			}
		} else if (game.smsState.action == 12) {
			if (game.smsState.progress >= 9) {
				if (GameWorld.countFree(game.bagGrid) >= 4) {
					game.smsState.state = 1;
					loadStatusUi("smsstate.uid");
					closeDialog();
				} else {
					closeDialog();
					showMessage("剩余包格数不足无法领取");
				}
			} else {
				closeDialog();
				showMessage("未达到消费上限");
			}
		} else if (game.smsState.action == 13) {
			if (game.smsState.progress >= 15) {
				if (GameWorld.countFree(game.bagGrid) >= 4) {
					game.smsState.state = 1;
					loadStatusUi("smsstate.uid");
					closeDialog();
				} else {
					closeDialog();
					showMessage("剩余包格数不足无法领取");
				}
			} else {
				closeDialog();
				showMessage("未达到消费上限");
			}
		}
	}

	/** 取出武器孔中的卦象 */
	private void removeInlay(int free) {
		// Removal costs 100 gold unless free is 1, which the stage-72 path passes. It clears every
		// active bonus flag for this slot, resets inlayEffectA or inlayEffectB for slot ids 118
		// and 119 and levelWaived for 152, then marks the slot empty.
		inputAction = 0;
		game.inputHandled = false;
		closeDialog();
		// An unequipped weapon always releases the slot. An equipped one goes on to the next
		// check.
		if (!game.weapons[selectedWeapon].equipped) {
			if (free != 1) {
				game.gold -= 100;
			}
			game.attrCache = null;
			for (int index = 0; index < game.weapons[selectedWeapon].slotBonus.length; index++) {
				if (game.weapons[selectedWeapon].bonusFlags[game.weapons[selectedWeapon].slotBonus[index]][selectedInlaySlot] == 1) {
					game.weapons[selectedWeapon].bonusFlags[game.weapons[selectedWeapon].slotBonus[index]][selectedInlaySlot] = -1;
				}
			}
			// Only slot ids 118, 119 and 152 have extra state to undo here.
			if (game.weapons[selectedWeapon].slots[selectedInlaySlot][1] == 118) {
				game.inlayEffectA = 0;
			} else if (game.weapons[selectedWeapon].slots[selectedInlaySlot][1] == 119) {
				game.inlayEffectB = 0;
			} else if (game.weapons[selectedWeapon].slots[selectedInlaySlot][1] == 152) {
				game.weapons[selectedWeapon].levelWaived = 0;
			}
			// The filled flag is cleared before updateEquip and refreshEquip run, and the slot id
			// only after them, so both still see which hexagram was in the slot.
			game.weapons[selectedWeapon].slots[selectedInlaySlot][0] = -1;
			game.updateEquip(selectedWeapon, 1, selectedInlaySlot);
			game.refreshEquip();
			game.weapons[selectedWeapon].slots[selectedInlaySlot][1] = -1;
			return;
		}
		// On an equipped weapon, every slot id except 152 can be removed; 152 is refused with a
		// message.
		if (game.weapons[selectedWeapon].slots[selectedInlaySlot][1] != 152) {
			if (free != 1) {
				game.gold -= 100;
			}
			game.attrCache = null;
			for (int index = 0; index < game.weapons[selectedWeapon].slotBonus.length; index++) {
				if (game.weapons[selectedWeapon].bonusFlags[game.weapons[selectedWeapon].slotBonus[index]][selectedInlaySlot] == 1) {
					game.weapons[selectedWeapon].bonusFlags[game.weapons[selectedWeapon].slotBonus[index]][selectedInlaySlot] = -1;
				}
			}
			if (game.weapons[selectedWeapon].slots[selectedInlaySlot][1] == 118) {
				game.inlayEffectA = 0;
			} else if (game.weapons[selectedWeapon].slots[selectedInlaySlot][1] == 119) {
				game.inlayEffectB = 0;
			} else if (game.weapons[selectedWeapon].slots[selectedInlaySlot][1] == 152) {
				game.weapons[selectedWeapon].levelWaived = 0;
			}
			game.weapons[selectedWeapon].slots[selectedInlaySlot][0] = -1;
			game.updateEquip(selectedWeapon, 1, selectedInlaySlot);
			game.refreshEquip();
			game.weapons[selectedWeapon].slots[selectedInlaySlot][1] = -1;
			return;
		}
		if (!game.dialogPending) {
			showMessage("此卦象装备时无法取出");
		}
	}

	/**
	 * Outside the prologue and endgame, the 2/8 keys (and -1/-2) move selectedRow by step, one
	 * grid line, and the move is undone if it leaves 0 to rowCount - 1. The 4/6 keys move by one
	 * and wrap. In a 5-column grid with rowCount 12, pressing 8 on row 9 would reach 14 and stays
	 * on 9, and pressing 4 on row 0 goes to row 11.
	 */
	private void moveMenuCursor(int step) {
		if (game.progress.inPrologue == 1
				|| game.progress.inEndgame == 1) {
			// During the prologue only the 6 key works here, and only at event 0: it moves to row
			// 1 and sets event 1. During the endgame the 8 key moves to row 1 and sets event 103.
			if (game.progress.inPrologue == 1) {
				if (game.progress.pendingEvent == 0
						&& (game.keyCode == 54 || game.keyCode == -4)) {
					closeMessage();
					selectedRow = 1;
					game.progress.pendingEvent = 1;
				}
			} else if (game.keyCode == 56 || game.keyCode == -2) {
				closeMessage();
				selectedRow = 1;
				game.progress.pendingEvent = 103;
			}
			if (game.dialogPending) {
				game.counters[45] = 0;
				game.counters[46] = 0;
				game.dialogPending = false;
			}
		} else {
			// Every cursor key also closes a message that is still showing.
			if (game.keyCode == 50 || game.keyCode == -1) {
				closeMessage();
				selectedRow -= step;
				if (selectedRow < 0) {
					selectedRow += step;
				}
			} else if (game.keyCode == 56 || game.keyCode == -2) {
				closeMessage();
				selectedRow += step;
				if (selectedRow > rowCount - 1) {
					selectedRow -= step;
				}
			} else if (game.keyCode == 52 || game.keyCode == -3) {
				// Sideways moves wrap at both ends, unlike the step moves above, which are refused
				// at the edges.
				closeMessage();
				selectedRow--;
				if (selectedRow < 0) {
					selectedRow = rowCount - 1;
				}
			} else if (game.keyCode == 54 || game.keyCode == -4) {
				closeMessage();
				selectedRow++;
				if (selectedRow > rowCount - 1) {
					selectedRow = 0;
				}
			}
			if (game.dialogPending) {
				game.counters[45] = 0;
				game.counters[46] = 0;
				game.dialogPending = false;
			}
		}
	}

	/** 刷新法术界面 */
	public final void refreshMagicPanel() {
		// Always shows 8 magic rows. magicLabels rows 0, 1 and 2 are the cursor, icon and frame
		// label sets for those 8 entries.
		rowCount = 8;
		for (int i = 0; i < 8; i++) {
			currentUi.findItem(magicLabels[0][i]).setIcon(null);
			currentUi.findItem(magicLabels[1][i]).setIcon(null);
		}
		for (int i = 0; i < 8; i++) {
			currentUi.findItem(magicLabels[2][i]).setIcon(null);
		}
		currentUi.findItem("label57").setText("");
		currentUi.findItem("label58").setText("");
		currentUi.findItem("label58").setIcon(null);
		currentUi.findItem("label59").setText("");
		currentUi.findItem("label60").setText("");
		currentUi.findItem("label61").setText("");
		currentUi.findItem("label25").setText("");
		currentUi.findItem("textbox0").setText("");
		currentUi.findItem("label25").setTextColor(0);
		currentUi.findItem("label25").setText("");
		for (int i = 0; i < 8; i++) {
			// skillGrid rows are read as [0] unlocked (1), [1] skill id, [2] bound hotkey (7, 9 or
			// -1), [3] -1 for skills that can be bound, and [4] level.
			if (game.skillGrid[i][0] == 1) {
				currentUi.findItem(magicLabels[1][i]).setIcon(game.uiImages[i + 25]);
				// Scanning all 8 rows moves hotkey7Row and hotkey9Row to whichever unlocked rows
				// are bound now, so the binding code knows which old row to clear.
				if (game.skillGrid[i][2] != -1 && game.skillGrid[i][3] != 0) {
					if (game.skillGrid[i][2] == 7) {
						hotkey7Row = i;
					} else if (game.skillGrid[i][2] == 9) {
						hotkey9Row = i;
					}
				}
			}
			if (i == selectedRow) {
				currentUi.findItem(magicLabels[0][i]).setIcon(game.uiImages[10]);
				currentUi.findItem("label58").setTextColor(0);
				if (game.skillGrid[i][0] == 1) {
					// Rows 3 and 7 have no skill cost. They select weapon pose 1 or 0 and list
					// that pose's bonuses, with the attack bonus shown above skillBase.
					if (i == 3) {
						game.selectWeapon(1);
						currentUi.findItem("label58").setText(magicNames[i]);
						currentUi.findItem("label59").setText("等级:" + game.skillLevels[1]);
						currentUi.findItem("label60").setText("");
						currentUi.findItem("label61").setText("装备" + game.equipNames[1] + "时");
						currentUi.findItem("textbox0").setText(
								"说明：法攻+"
										+ (game.skillBonus[1][3] - game.skillBase[1])
										+ " 剑气+" + game.skillBonus[1][1]
										+ " 法防+" + game.skillBonus[1][5]
										+ " 暴击+" + game.skillBonus[1][7]);
					} else if (i == 7) {
						game.selectWeapon(0);
						currentUi.findItem("label58").setText(magicNames[i]);
						currentUi.findItem("label59").setText("等级:" + game.skillLevels[0]);
						currentUi.findItem("label60").setText("");
						currentUi.findItem("label61").setText("装备" + game.equipNames[0] + "时");
						currentUi.findItem("textbox0").setText(
								"说明：物攻+"
										+ (game.skillBonus[0][2] - game.skillBase[0])
										+ " 生命+" + game.skillBonus[0][0]
										+ " 物防+" + game.skillBonus[0][4]
										+ " 暴伤+" + game.skillBonus[0][6]);
					} else {
						game.selectSkill(game.skillGrid[i][1]);
						currentUi.findItem("label58").setText(magicNames[i]);
						currentUi.findItem("label59").setText("等级:" + game.skillGrid[i][4]);
						currentUi.findItem("label60").setText("消耗剑气:" + game.skillCost[0]);
						// The damage formula text depends on the skill id: ids 0, 2 and 5 scale
						// physical attack, id 1 scales magic attack with double the flat part, and
						// any other id scales magic attack.
						if (game.skillGrid[i][1] == 0
								|| game.skillGrid[i][1] == 2
								|| game.skillGrid[i][1] == 5) {
							currentUi.findItem("label61").setText(
									"伤害：物攻X" + "120%+" + game.skillCost[1]);
						} else if (game.skillGrid[i][1] == 1) {
							currentUi.findItem("label61").setText(
									"伤害:法攻X" + "120%+" + game.skillCost[1] * 2);
						} else {
							currentUi.findItem("label61").setText(
									"伤害：法攻X" + "120%+" + game.skillCost[1]);
						}
						currentUi.findItem("textbox0").setText("说明：" + magicDescriptions[i]);
					}
				}
				// On this screen selectedId is the magic row, which the 7 and 9 hotkey binding in
				// handleInput uses as the skillGrid row.
				selectedId = selectedRow;
			}
		}
	}

	/** 刷新道具界面 */
	public final void refreshItemPanel() {
		// Draws one row per itemList entry. Skill books share two icons (ids 9 to 28 use icon 9,
		// ids 29 to 88 use icon 10), and every other id uses its own icon. Counts use two digit
		// labels, and the tens label is blank below 10; a count of 7 on row 2 leaves label94 empty
		// and shows 7 in label95.
		rowCount = itemList.size();
		for (int i = 0; i < rowCursorLabels[0].length; i++) {
			currentUi.findItem(rowCursorLabels[0][i]).setIcon(null);
		}
		for (int i = 0; i < rowIconLabels[0].length; i++) {
			currentUi.findItem(rowIconLabels[0][i]).setIcon(null);
		}
		currentUi.findItem("textbox0").setText("");
		currentUi.findItem("label67").setText("");
		// Clears the 40 count-digit labels of all 20 rows before drawing only the live ones.
		for (int i = 90; i <= 129; i++) {
			currentUi.findItem("label" + i).setIcon(null);
		}
		currentUi.findItem("label23").setIcon(game.textImages[24]);
		for (int i = 0; i < rowCount; i++) {
			int[] entry = (int[]) itemList.elementAt(i);
			if (entry[1] >= 9 && entry[1] <= 28) {
				iconIndex = 9;
			} else if (entry[1] >= 29 && entry[1] <= 88) {
				iconIndex = 10;
			} else {
				iconIndex = entry[1];
			}
			currentUi.findItem(rowIconLabels[0][i]).setIcon(game.itemImages[iconIndex]);
			if (entry[2] / 10 == 0) {
				currentUi.findItem("label" + (i * 2 + 90)).setIcon(null);
			} else {
				currentUi.findItem("label" + (i * 2 + 90)).setIcon(game.digitImages[entry[2] / 10]);
			}
			try {
				currentUi.findItem("label" + (i * 2 + 90 + 1)).setIcon(game.digitImages[entry[2] % 10]);
			} catch (Exception ignored) {
			}
			if (i == selectedRow) {
				currentUi.findItem(rowCursorLabels[0][i]).setIcon(game.uiImages[10]);
				currentUi.findItem("label67").setText("" + nameTable[entry[1]]);
				// Picks the description row. Ids 0 to 8 use their own row, and each 10-id book
				// block maps to one row: 9 to 18 to row 10, 19 to 28 to row 9, then 29 to 88 to
				// rows 11 to 16. Id 45 gives row 12.
				int infoRow = entry[1] <= 8 ? entry[1]
						: entry[1] >= 9 && entry[1] <= 18 ? 10
						: entry[1] >= 19 && entry[1] <= 28 ? 9
						: entry[1] >= 29 && entry[1] <= 38 ? 11
						: entry[1] >= 39 && entry[1] <= 48 ? 12
						: entry[1] >= 49 && entry[1] <= 58 ? 13
						: entry[1] >= 59 && entry[1] <= 68 ? 14
						: entry[1] >= 69 && entry[1] <= 78 ? 15
						: entry[1] >= 79 && entry[1] <= 88 ? 16 : 0;
				currentUi.findItem("textbox0").setText("" + itemInfo[infoRow][0]);
				// selectedSlot is the grid index of the focused stack, used when the item is used
				// or sold.
				selectedId = entry[1];
				selectedSlot = entry[3];
			}
		}
	}

	public final void updateMessageTimer() {
		// counters[45] is the rise phase and counters[46] the hold phase. A plain message rises
		// until counters[45] reaches 3, holds while counters[46] counts to 12, then counters[45]
		// falls back to 0, about 17 frames in all. On screen 25 it closes as soon as the hold
		// ends.
		if (game.dialogPending) {
			if (game.counters[46] == 0) {
				game.counters[45]++;
				// A confirm-type message rises to 6 and stays there, without starting the hold
				// phase, until handleInput sets counters[46] to 18 on the 0 key. It then falls
				// over 6 frames and clears counters[13] when it closes.
				if (game.counters[45] >= 3 && !game.confirmFlag
						|| game.counters[45] >= 6) {
					if (game.confirmFlag) {
						game.counters[45] = 6;
					} else {
						game.counters[46] = 1;
					}
				}
			} else {
				game.counters[46]++;
				if (game.counters[46] >= 12) {
					game.counters[45]--;
					if (game.counters[45] == 0 || game.screenId == 25) {
						game.counters[45] = 0;
						game.counters[46] = 0;
						game.dialogPending = false;
						if (game.confirmFlag) {
							game.counters[13] = 0;
						}
						game.confirmFlag = false;
						game.messageReset = false;
					}
				}
			}
		}
		// While a popup is open, counters[45] rises to 3 and stops; the handlers test counters[45]
		// >= 3 before acting on a popup confirm, so a popup needs 3 frames before it can be
		// confirmed.
		if (game.popupOpen && game.counters[45] < 3) {
			game.counters[45]++;
		}
	}

	/** 打开提示消息框 */
	public final void openMessage(int type) {
		// type is the number of message lines (1 to 3), or 7 for the confirm-type message. On
		// screens 13 and 25, types other than 1 and 2 also clear the pending key.
		game.dialogPending = true;
		if ((game.screenId == 13 || game.screenId == 25) && type != 1 && type != 2) {
			game.inputHandled = false;
			game.keyCode = 0;
		}
		game.dialogLines = type;
		// Type 7 lifts the box by 32 and uses scale 1; other types use no lift and scale 2.
		if (type == 7) {
			game.confirmFlag = true;
			game.messageRaise = 32;
			game.messageScale = 1;
		} else {
			game.messageRaise = 0;
			game.messageScale = 2;
		}
	}

	/** 用数字图片绘制数值 */
	public final void drawDigits(int value, int x, int y) {
		// Draws digitImages glyphs 7 pixels apart, starting at x with no leading zeros. 42 draws 4
		// at x and 2 at x + 7, leaving lastDrawX at x + 7.
		currentValue = value;
		remainderValue = value;
		firstDigitPos = 0;
		if (value > 0) {
			// 从高位向低位除
			for (int digit = digitCount(value); digit > 0; digit--) {
				// powerOfTen(digit) is the place value of the current position, so the quotient is
				// that digit and the remainder keeps the lower digits.
				currentValue /= powerOfTen(digit);
				remainderValue %= powerOfTen(digit);
				if (firstDigitPos == 0) {
					firstDigitPos = digit;
				}
				game.renderer.drawImage(game.digitImages[currentValue],
						(firstDigitPos - digit) * 7 + x, y, 0, 0, 0);
				lastDrawX = (firstDigitPos - digit) * 7 + x;
				currentValue = remainderValue;
			}
			return;
		}
		// Zero and negative values draw a single 0 glyph at x.
		currentValue = 0;
		remainderValue = 0;
		for (int digit = 1; digit > 0; digit--) {
			currentValue /= powerOfTen(1);
			remainderValue %= powerOfTen(1);
			if (firstDigitPos == 0) {
				firstDigitPos = 1;
			}
			game.renderer.drawImage(game.digitImages[currentValue],
					(firstDigitPos - 1) * 7 + x, y, 0, 0, 0);
			lastDrawX = (firstDigitPos - 1) * 7 + x;
			currentValue = remainderValue;
		}
	}

	/** 添加一个飘字数字 */
	public final void addFloatingNumber(int value, int x, int y, int style) {
		// Creates 12 slots on first use. A slot is taken when it is null, and the number is
		// dropped when all 12 are in use.
		if (floatingNumbers == null) {
			floatingNumbers = new short[12][];
		}
		if (floatingNumbers == null) {
			return;
		}
		for (int i = 0; i < floatingNumbers.length; i++) {
			if (floatingNumbers[i] == null) {
				floatingNumbers[i] = new short[6];
				// Each field is stored as a short, so values outside -32768 to 32767 wrap around.
				// Frame count [3] starts at 0 from the new array.
				floatingNumbers[i][0] = (short) value;
				floatingNumbers[i][1] = (short) x;
				floatingNumbers[i][2] = (short) y;
				floatingNumbers[i][4] = (short) style;
				floatingNumbers[i][5] = 0;
				return;
			}
		}
	}

	public final void refreshShopList(int mode, Weapon[] weapons, Weapon[] shopWeapons) {
		// Mode 0 refreshes the item buy list (screen 28) or the sell list (screen 30). Any other
		// mode refreshes the weapon buy list (screen 29) or the weapon sell list (screen 30). On
		// screen 29 with mode 0 or screen 28 with another mode, nothing changes.
		if (game.screenId >= 28 && game.screenId <= 30) {
			if (mode == 0) {
				if (game.screenId != 29) {
					for (int i = 0; i < rowCursorLabels[0].length; i++) {
						currentUi.findItem(rowCursorLabels[0][i]).setIcon(null);
					}
					for (int i = 0; i < rowIconLabels[0].length; i++) {
						currentUi.findItem(rowIconLabels[0][i]).setIcon(null);
					}
					for (int i = 90; i <= 129; i++) {
						currentUi.findItem("label" + i).setIcon(null);
					}
					currentUi.findItem("label67").setText("");
					if (game.screenId == 28) {
						rowCount = shopIds.length;
						currentUi.findItem("label68").setText("");
					} else {
						currentUi.findItem("textbox0").setText("");
						rowCount = itemList.size();
						currentUi.findItem("label23").setIcon(null);
						if (game.shopType == 0) {
							currentUi.findItem("label23").setIcon(game.textImages[43]);
						} else if (game.shopType == 2) {
							currentUi.findItem("label23").setIcon(game.textImages[41]);
						}
					}
					// On the sell list, rows come from itemList with their stack counts; on the
					// buy list, row i shows item shopIds[i] and its description in label68.
					for (int i = 0; i < rowCount; i++) {
						if (game.screenId == 30) {
							int[] entry = (int[]) itemList.elementAt(i);
							if (entry[1] >= 9 && entry[1] <= 28) {
								iconIndex = 9;
							} else if (entry[1] >= 29 && entry[1] <= 88) {
								iconIndex = 10;
							} else if (entry[1] >= 153 && entry[1] <= 200) {
								iconIndex = 12;
							} else {
								iconIndex = entry[1];
							}
							if (entry[2] / 10 == 0) {
								currentUi.findItem("label" + (i * 2 + 90)).setIcon(null);
							} else {
								currentUi.findItem("label" + (i * 2 + 90)).setIcon(game.digitImages[entry[2] / 10]);
							}
							currentUi.findItem("label" + (i * 2 + 90 + 1)).setIcon(game.digitImages[entry[2] % 10]);
							currentUi.findItem(rowIconLabels[0][i]).setIcon(game.itemImages[iconIndex]);
							if (i == selectedRow) {
								currentUi.findItem(rowCursorLabels[0][i]).setIcon(game.uiImages[10]);
								currentUi.findItem("label67").setText("" + nameTable[entry[1]]);
								int infoRow = entry[1] <= 8 ? entry[1]
										: entry[1] <= 9 && entry[1] <= 18 ? 9
										: entry[1] <= 19 && entry[1] <= 28 ? 10
										: entry[1] <= 29 && entry[1] <= 38 ? 11
										: entry[1] <= 39 && entry[1] <= 48 ? 12
										: entry[1] <= 49 && entry[1] <= 58 ? 13
										: entry[1] <= 59 && entry[1] <= 68 ? 14
										: entry[1] <= 69 && entry[1] <= 78 ? 15
										: entry[1] <= 79 && entry[1] <= 88 ? 16 : 0;
								currentUi.findItem("textbox0").setText("" + itemInfo[infoRow][0]);
								selectedId = entry[1];
								selectedSlot = entry[3];
								// selectedCount sets the upper bound of the sell quantity dialog.
								selectedCount = entry[2];
							}
						} else {
							currentUi.findItem(rowIconLabels[0][i]).setIcon(game.itemImages[shopIds[i]]);
							if (i == selectedRow) {
								currentUi.findItem(rowCursorLabels[0][i]).setIcon(game.uiImages[10]);
								currentUi.findItem("label67").setText("" + nameTable[shopIds[i]]);
								currentUi.findItem("label68").setText("" + itemInfo[shopIds[i]][0]);
							}
						}
					}
					return;
				}
			} else if (game.screenId != 28) {
				if (game.screenId == 29) {
					// The weapon shop's stock row is game.level - 40, so it must be called only on
					// stages with level 40 or more.
					rowCount = shopStock[game.level - 40].length;
					currentUi.findItem("label23").setIcon(null);
					currentUi.findItem("label23").setIcon(game.textImages[18]);
				} else {
					rowCount = itemList.size();
				}
				for (int i = 0; i < rowCursorLabels[0].length; i++) {
					currentUi.findItem(rowCursorLabels[0][i]).setIcon(null);
				}
				for (int i = 0; i < rowIconLabels[0].length; i++) {
					currentUi.findItem(rowIconLabels[0][i]).setIcon(null);
				}
				for (int i = 0; i < rowCount; i++) {
					if (game.screenId == 30) {
						int[] entry = (int[]) itemList.elementAt(i);
						if (entry[1] >= 153 && entry[1] <= 200) {
							currentUi.findItem(rowIconLabels[0][i]).setIcon(
									game.itemImages[weaponImageIds[weapons[entry[3]].typeId] + 12]);
						}
						// equippedIndex and equippedCellX/Y are updated while the rows are
						// scanned, so the equipped row's cell position is known after the loop.
						if (weapons[entry[3]].equipped) {
							equippedCellX = currentUi.findItem(rowIconLabels[0][i]).posX;
							equippedCellY = currentUi.findItem(rowIconLabels[0][i]).posY;
							equippedIndex = entry[3];
						}
						if (i == selectedRow) {
							// The difference is "+" only when strictly higher, otherwise "-" with
							// the absolute gap. 120 against 150 gives "-30", and equal values give
							// "-0".
							if (weapons[entry[3]].physicalAttack > weapons[equippedIndex].physicalAttack) {
								physicalDiffText = "+" + Integer.toString(Math.abs(weapons[entry[3]].physicalAttack
										- weapons[equippedIndex].physicalAttack));
							} else {
								physicalDiffText = "-" + Integer.toString(Math.abs(weapons[entry[3]].physicalAttack
										- weapons[equippedIndex].physicalAttack));
							}
							if (weapons[entry[3]].magicAttack > weapons[equippedIndex].magicAttack) {
								magicDiffText = "+" + Integer.toString(Math.abs(weapons[entry[3]].magicAttack
										- weapons[equippedIndex].magicAttack));
							} else {
								magicDiffText = "-" + Integer.toString(Math.abs(weapons[entry[3]].magicAttack
										- weapons[equippedIndex].magicAttack));
							}
							currentUi.findItem(rowCursorLabels[0][i]).setIcon(game.uiImages[10]);
							// A weapon with levelWaived set always shows required level 1 with the
							// color for a level that is met.
							if (weapons[entry[3]].levelWaived == 0) {
								if (weapons[entry[3]].requiredLevel > game.playerStats[0]) {
									currentUi.findItem("label67").setTextColor(16711680);
								} else {
									currentUi.findItem("label67").setTextColor(-9685180);
								}
								currentUi.findItem("label67").setText(
										game.equipNames[weapons[entry[3]].category]
												+ "   需要等级：" + weapons[entry[3]].requiredLevel);
							} else {
								currentUi.findItem("label67").setTextColor(-9685180);
								currentUi.findItem("label67").setText(
										game.equipNames[weapons[entry[3]].category] + "   需要等级：1");
							}
							if (entry[3] == equippedIndex) {
								currentUi.findItem("label68").setText("物攻：" + weapons[entry[3]].physicalAttack);
								currentUi.findItem("label69").setText("法攻：" + weapons[entry[3]].magicAttack);
							} else {
								currentUi.findItem("label68").setText(
										"物攻：" + weapons[entry[3]].physicalAttack + "(" + physicalDiffText + ")");
								currentUi.findItem("label69").setText(
										"法攻：" + weapons[entry[3]].magicAttack + "(" + magicDiffText + ")");
							}
							// qualityColors is indexed by quality - 1, so quality must be between 1
							// and 4.
							currentUi.findItem("label91").setTextColor(qualityColors[weapons[entry[3]].quality - 1]);
							// Owned weapon names sit at typeId + 153 in nameTable; the shop branch
							// below reads typeId + 152.
							currentUi.findItem("label91").setText(nameTable[weapons[entry[3]].typeId + 153]);
							currentUi.findItem("label92").setIcon(null);
							currentUi.findItem("label93").setIcon(null);
							currentUi.findItem("label94").setIcon(null);
							currentUi.findItem("label95").setIcon(null);
							for (int slot = 0; slot < weapons[entry[3]].slotCount; slot++) {
								// Up to four slot indicators at labels 92 to 95: uiImages[17]
								// for an empty slot, [16] for a filled one.
								if (weapons[entry[3]].slots[slot][0] == -1) {
									currentUi.findItem("label" + (slot + 92)).setIcon(game.uiImages[17]);
								} else {
									currentUi.findItem("label" + (slot + 92)).setIcon(game.uiImages[16]);
								}
							}
							selectedId = entry[1];
							selectedWeapon = entry[3];
						}
					} else {
						// Shop weapons always show all their slots as empty.
						currentUi.findItem(rowIconLabels[0][i]).setIcon(
								game.itemImages[weaponImageIds[shopWeapons[i].typeId - 1] + 12]);
						if (i == selectedRow) {
							if (shopWeapons[selectedRow].physicalAttack > weapons[equippedIndex].physicalAttack) {
								physicalDiffText = "+" + Integer.toString(Math.abs(shopWeapons[selectedRow].physicalAttack
										- weapons[equippedIndex].physicalAttack));
							} else {
								physicalDiffText = "-" + Integer.toString(Math.abs(shopWeapons[selectedRow].physicalAttack
										- weapons[equippedIndex].physicalAttack));
							}
							if (shopWeapons[selectedRow].magicAttack > weapons[equippedIndex].magicAttack) {
								magicDiffText = "+" + Integer.toString(Math.abs(shopWeapons[selectedRow].magicAttack
										- weapons[equippedIndex].magicAttack));
							} else {
								magicDiffText = "-" + Integer.toString(Math.abs(shopWeapons[selectedRow].magicAttack
										- weapons[equippedIndex].magicAttack));
							}
							currentUi.findItem(rowCursorLabels[0][i]).setIcon(game.uiImages[10]);
							if (shopWeapons[selectedRow].requiredLevel > game.playerStats[0]) {
								currentUi.findItem("label67").setTextColor(16711680);
							} else {
								currentUi.findItem("label67").setTextColor(-9685180);
							}
							currentUi.findItem("label67").setText(
									game.equipNames[shopWeapons[selectedRow].category]
											+ "   需要等级：" + shopWeapons[selectedRow].requiredLevel);
							currentUi.findItem("label68").setText(
									"物攻：" + shopWeapons[selectedRow].physicalAttack + "(" + physicalDiffText + ")");
							currentUi.findItem("label69").setText(
									"法攻：" + shopWeapons[selectedRow].magicAttack + "(" + magicDiffText + ")");
							currentUi.findItem("label91").setTextColor(qualityColors[shopWeapons[selectedRow].quality - 1]);
							currentUi.findItem("label91").setText(nameTable[shopWeapons[selectedRow].typeId + 152]);
							currentUi.findItem("label92").setIcon(null);
							currentUi.findItem("label93").setIcon(null);
							currentUi.findItem("label94").setIcon(null);
							currentUi.findItem("label95").setIcon(null);
							for (int slot = 0; slot < shopWeapons[selectedRow].slotCount; slot++) {
								currentUi.findItem("label" + (slot + 92)).setIcon(game.uiImages[17]);
							}
						}
					}
				}
				return;
			}
		}
	}

	@Override
	public final void onAction(String command) {
		// Commands are ignored while a message is still rising or fully shown; they pass again
		// once no message is pending or it has begun to fall (counters[46] != 0).
		if (!game.dialogPending || game.dialogPending && game.counters[46] != 0) {
			// Screen 35 acts by smsState.state: 3 finishes through handleEventResult, 2 reloads
			// the state UI, and 0 or 4 start the purchase or gift claim.
			if (game.screenId == 35) {
				if (command.equals("LSOFT")) {
					if (game.smsState.state != 0 && game.smsState.state != 4) {
						if (game.smsState.state == 3) {
							handleEventResult();
						} else if (game.smsState.state == 2) {
							loadStatusUi("smsstate.uid");
							game.smsState.state = 0;
						}
					} else if (game.smsState.action >= 0 && game.smsState.action <= 4
							|| game.smsState.action == 6 || game.smsState.action == 7) {
						// Actions 0 to 4, 6 and 7 are purchases handed to game.purchase.
						game.purchase(game.smsState.action);
					} else if (!game.popupOpen) {
						inputAction = 0;
						// Actions other than the gift actions 5, 12 and 13 reach claimReward(1)
						// directly with no confirm. The gift actions first show a confirm popup.
						if (game.smsState.action != 5 && game.smsState.action != 12
								&& game.smsState.action != 13) {
							game.smsState.pending = 0;
							if (game.smsState.action != 5 && game.smsState.action != 12
									&& game.smsState.action != 13) {
								claimReward(1);
							} else {
								claimReward(0);
							}
							closeMessage();
						} else {
							closeMessage();
							showDialog("是否领取礼包", 101, 1);
						}
					} else if (game.counters[45] >= 3) {
						// With the gift popup open for at least 3 frames, a second left soft key
						// claims through the checks in claimReward(0).
						game.smsState.pending = 0;
						if (game.smsState.action != 5 && game.smsState.action != 12
								&& game.smsState.action != 13) {
							claimReward(1);
						} else {
							claimReward(0);
						}
					}
				} else if (command.equals("RSOFT")) {
					if (game.smsState.state == 0) {
						if (!game.popupOpen) {
							handleEventResult();
							// Backing out of action 7 stops the game and puts game.level back to
							// game.savedStage.
							if (game.smsState.action == 7) {
								game.stopped = true;
								game.level = game.savedStage;
							}
						} else {
							closeDialog();
						}
					} else if (game.smsState.state == 3) {
						handleEventResult();
					} else if (game.smsState.state == 2 || game.smsState.state == 4) {
						// A second right soft key on state 2 or 4 first closes an open popup
						// before leaving.
						if (!game.popupOpen) {
							loadStatusUi("smsstate.uid");
							game.smsState.state = 0;
						} else {
							closeDialog();
						}
					}
				}
			} else if (game.screenId < 28 || game.screenId > 30) {
				if (game.screenId == 27) {
					// Weapon action menu. Choice 0 equips, unless the level is too low (and not
					// waived) or the weapon is already equipped. Choice 1 opens the slot view from
					// stage 3 on. Choice 2 opens dismantle from stage 3 on, except stages 2 and
					// 72. Choice 3 opens the read-only slot view outside the prologue.
					if (subMenu == 1) {
						if (game.menuChoice[0] == 0) {
							// playerStats[0] is the player level; levelWaived 1 skips the check.
							if (game.playerStats[0] < game.weapons[selectedWeapon].requiredLevel
									&& game.weapons[selectedWeapon].levelWaived != 1) {
								if (!game.dialogPending) {
									showMessage("角色等级不足");
								}
							} else if (selectedWeapon != equippedIndex) {
								closeMessage();
								if (!game.popupOpen) {
									showDialog("是否装备武器", 0, 0);
								}
								game.keyCode = 0;
							} else if (!game.dialogPending) {
								showMessage("武器已装备");
							}
						} else if (game.menuChoice[0] == 1) {
							// level + 1 is the stage number these checks compare.
							if (game.level + 1 >= 3) {
								loadUi("wuqishow.uid");
								game.counters[1] = 0;
								game.setMenuRect(76, 122, 269, 44);
								game.menuX = 50;
								game.menuY = 122;
								subMenu = 3;
								if (game.progress.inPrologue == 1) {
									game.progress.pendingEvent = 4;
								}
							} else if (!game.dialogPending) {
								showMessage("此功能未开启");
							}
						} else if (game.menuChoice[0] == 2) {
							// Stage checks are made on level + 1.
							if (game.level + 1 != 72 && game.level + 1 != 2) {
								if (game.level + 1 >= 3) {
									loadUi("fenjie.uid");
									game.counters[1] = 0;
									subMenu = 4;
								} else if (!game.dialogPending) {
									showMessage("此功能尚未开启");
								}
							} else if (!game.dialogPending) {
								showMessage("此功能尚未开启");
							}
						} else if (game.menuChoice[0] == 3 && game.progress.inPrologue != 1) {
							// subMenu 2 shows the slots without picking one.
							loadUi("wuqishow.uid");
							subMenu = 2;
						}
					}
				} else if (game.screenId == 14) {
					// Pause menu screen 14. The right soft key and choice 2 both resume play; any
					// other choice opens its screen. Choices 0 (SMS menu) and 1 (buy) need stage 3
					// or later and not stage 71.
					if (!command.equals("RSOFT") && game.menuChoice[0] != 2) {
						if (game.menuChoice[0] == 1) {
							// The buy entry sets buyMode 1, so prices double and the back command
							// leads to the pause menu.
							if (game.level + 1 >= 3 && game.level + 1 != 71) {
								game.shopType = 0;
								buyMode = 1;
								if (itemInfo == null) {
									itemInfo = ShortTableReader.parseStringTable("/rwjx/daoju.txt");
								}
								returnScreen = game.screenId;
								game.screenId = 28;
								loadUi("buy2.uid");
							} else {
								showMessage("功能未开启");
							}
						} else if (game.menuChoice[0] == 0) {
							if (game.level + 1 >= 3 && game.level + 1 != 71) {
								game.setMenuRect(182, 57, 260, 37);
								game.menuX = 105;
								game.menuY = 64;
								game.screenId = 24;
								loadUi("smsmenu.uid");
								currentUi.focusCount = 7;
							} else {
								showMessage("功能未开启");
							}
						} else if (game.menuChoice[0] == 4) {
							// Choice 4 reads the volume so the sound screen starts from it, and
							// menuActive makes the back command return here.
							volume = game.renderer.getVolume();
							game.screenId = 5;
							loadUi("sound.uid");
							game.menuActive = true;
						} else if (game.menuChoice[0] == 3) {
							// Leaving to the map is ignored while game.restoreFlag is set.
							if (!game.restoreFlag) {
								if (game.level + 1 >= 3 && game.level + 1 != 71) {
									leaveToMap();
								} else {
									showMessage("未到过任何村子");
								}
							}
						} else if (game.menuChoice[0] == 5) {
							game.renderer.firstPage();
							game.screenId = 6;
							loadUi("help.uid");
							game.menuActive = true;
						} else if (game.menuChoice[0] == 6) {
							// Choice 6 asks first; the next press with the popup open goes to the
							// main menu and clears the menu flags.
							if (!game.popupOpen) {
								showDialog("是否返回封面？", 0, 0);
								game.inputHandled = false;
							} else {
								closeDialog();
								game.openMainMenu(1);
								game.menuActive = false;
								game.restoreFlag = false;
							}
						}
					} else if (game.popupOpen) {
						// With a popup open, the resume command only closes it.
						closeDialog();
					} else {
						// Resuming drops the pause UI and the cached page data.
						game.screenId = 13;
						game.menuActive = false;
						pageKey = null;
						pageCache = null;
						currentUi = null;
					}
				} else if (game.screenId == 24) {
					// SMS menu rows 0 to 6 start smsState actions 1, 2, 3, 4, 5, 12 and 13. Rows 2
					// to 6 are refused once smsState.received for that action is non-zero. Row 0
					// sets flag 1, so handleEventResult reopens this menu afterwards.
					if (game.menuChoice[0] == 0) {
						game.smsState.flag = 1;
						game.smsState.selectAction(1);
					} else if (game.menuChoice[0] == 1) {
						game.smsState.selectAction(2);
					} else if (game.menuChoice[0] == 2) {
						if (game.smsState.received[3] == 0) {
							game.smsState.selectAction(3);
						} else if (!game.dialogPending) {
							showMessage("已购买过");
						}
					} else if (game.menuChoice[0] == 3) {
						if (game.smsState.received[4] == 0) {
							game.smsState.selectAction(4);
						} else if (!game.dialogPending) {
							showMessage("已购买过");
						}
					} else if (game.menuChoice[0] == 4) {
						if (game.smsState.received[5] == 0) {
							game.smsState.selectAction(5);
						} else if (!game.dialogPending) {
							showMessage("已领取过");
						}
					} else if (game.menuChoice[0] == 5) {
						if (game.smsState.received[12] == 0) {
							game.smsState.selectAction(12);
						} else if (!game.dialogPending) {
							showMessage("已领取过");
						}
					} else if (game.menuChoice[0] == 6) {
						if (game.smsState.received[13] == 0) {
							game.smsState.selectAction(13);
						} else if (!game.dialogPending) {
							showMessage("已领取过");
						}
					}
					// Saved so that handleEventResult can reopen the menu on the same row.
					savedSelection = currentUi.selected;
				} else if (game.screenId != 6 && game.screenId != 7 && game.screenId != 5) {
					// Screens other than 26, 32 and 33 only react to the right soft key, and only
					// on item (34), achievements (39), status (40) and magic (41), which return to
					// game menu 26.
					if (game.screenId != 26 && game.screenId != 33 && game.screenId != 32) {
						if ((game.screenId == 34 || game.screenId == 39
								|| game.screenId == 40 || game.screenId == 41)
								&& command.equals("RSOFT")) {
							// In the endgame only the magic screen can be left, and only at event
							// 104, which moves to event 105.
							if (game.progress.inEndgame == 1) {
								if (game.screenId == 41 && game.progress.pendingEvent == 104) {
									currentUi = null;
									game.counters[1] = 0;
									selectedRow = 0;
									game.screenId = 26;
									game.setMenuRect(182, 103, 280, 32);
									game.menuX = 105;
									game.menuY = 113;
									overlayUi.focusCount = 6;
									game.progress.pendingEvent = 105;
								}
							} else {
								currentUi = null;
								game.counters[1] = 0;
								selectedRow = 0;
								game.screenId = 26;
								game.menuX = 105;
								game.menuY = 113;
								game.setMenuRect(182, 103, 280, 32);
								overlayUi.focusCount = 6;
							}
						}
					} else if (command.equals("RSOFT")) {
						// Back from the game menu or a shop menu drops the tables those screens
						// load, so they are read from resources again next time.
						game.counters[1] = 0;
						selectedRow = 0;
						hexagramTexts = null;
						inlayCosts = null;
						shopStock = null;
						sellPrices = null;
						itemInfo = null;
						// In the endgame this back command works only at event 105, and it also
						// clears the endgame state.
						if (game.progress.inEndgame != 1) {
							if (entryMode == 3) {
								game.screenId = 3;
								game.progress.inPrologue = 0;
								game.progress.pendingEvent = 0;
							} else {
								game.screenId = 13;
							}
							overlayUi.selected = 0;
							if (currentUi != null) {
								currentUi = null;
							}
						} else if (game.progress.pendingEvent == 105) {
							if (entryMode == 3) {
								game.screenId = 3;
								game.progress.inPrologue = 0;
								game.progress.pendingEvent = 0;
							} else {
								game.screenId = 13;
							}
							game.progress.pendingEvent = 0;
							game.progress.inEndgame = 0;
							overlayUi.selected = 0;
							if (currentUi != null) {
								currentUi = null;
							}
						}
					} else if (game.screenId == 26 && game.menuChoice[0] == 1) {
						// Game menu choices 0 to 5 open items, weapons, status, magic, hexagrams
						// and achievements. The endgame blocks the first three and lets magic open
						// only at event 101.
						if (game.progress.inEndgame != 1) {
							openItemMenu();
						}
					} else if (game.screenId == 26 && game.menuChoice[0] == 0) {
						if (game.progress.inEndgame != 1) {
							openWeaponMenu();
						}
					} else if (game.screenId == 26 && game.menuChoice[0] == 2) {
						if (game.progress.inEndgame != 1) {
							returnScreen = game.screenId;
							game.screenId = 40;
							game.refreshEquip();
							loadUi("hstate.uid");
						}
					} else if (game.screenId == 26 && game.menuChoice[0] == 3) {
						// Opening magic at event 101 sets event 102.
						if (game.progress.inEndgame == 1) {
							if (game.progress.pendingEvent == 101) {
								returnScreen = game.screenId;
								game.screenId = 41;
								loadUi("magic.uid");
								selectedRow = 0;
								game.progress.pendingEvent = 102;
							}
						} else {
							returnScreen = game.screenId;
							game.screenId = 41;
							loadUi("magic.uid");
							selectedRow = 0;
						}
					} else if (game.screenId == 26 && game.menuChoice[0] == 4) {
						returnScreen = game.screenId;
						game.menuX = 61;
						game.menuY = 56;
						game.setMenuRect(80, 44, 479, 39);
						// The hexagram list opened from here is only for browsing (state 0), and
						// its back command leads to status screen 40.
						hexagramState = 0;
						selectedRow = 0;
						game.counters[1] = 0;
						game.pageIndex = 0;
						game.screenId = 42;
						loadUi("zhouyi.uid");
						// Builds the hexagram list before the first refreshHexagramPanel reads it.
						buildList(2);
					} else if (game.screenId == 26 && game.menuChoice[0] == 5) {
						returnScreen = game.screenId;
						game.screenId = 39;
						loadUi("chengjiu.uid");
						buildAchievementTexts();
					} else {
						// Weapon shop (32): choice 0 buys on screen 29 and choice 1 sells. Item
						// shop (33): choice 0 buys, 1 learns magic and 2 sells.
						if (game.screenId == 32 && game.menuChoice[0] == 0) {
							returnScreen = game.screenId;
							game.screenId = 29;
							// Fills shopWeapons from this shop's stock row. Each entry is a weapon
							// number counted from 1, hence the minus one.
							for (int i = 0; i < shopStock[game.level - 40].length; i++) {
								game.shopWeapons[i].reset();
								game.setShopWeapon(i, shopStock[game.level - 40][i] - 1);
							}
							loadUi("buy1.uid");
							return;
						}
						// buyMode 0 makes the back command from the buy list reopen the shop.
						if (game.screenId == 33 && game.menuChoice[0] == 0) {
							returnScreen = game.screenId;
							buyMode = 0;
							game.screenId = 28;
							loadUi("buy2.uid");
						} else if (game.screenId == 33 && game.menuChoice[0] == 1) {
							returnScreen = game.screenId;
							learnPage = 0;
							game.counters[1] = 0;
							game.screenId = 45;
							loadUi("learnmagic.uid");
						} else if (game.screenId == 33 && game.menuChoice[0] == 2
								|| game.screenId == 32 && game.menuChoice[0] == 1) {
							// Selling uses the item list in an item shop (shopType 0) and the
							// weapon list in a weapon shop (shopType 2).
							returnScreen = game.screenId;
							game.screenId = 30;
							if (game.shopType == 0) {
								loadUi("sell.uid");
								buildList(0);
							} else if (game.shopType == 2) {
								loadUi("wuqisell.uid");
								buildList(1);
							}
						}
					}
				} else if (command.equals("RSOFT")) {
					// Screens 5 and 6 opened from the pause menu (menuActive) return to it. Every
					// other case, including screen 7, closes the sub-screen.
					if (game.screenId != 6 && game.screenId != 5 || !game.menuActive) {
						currentUi = null;
						game.closeSubScreen(1);
					} else {
						showPauseMenu();
					}
				}
			}
		}
	}

	/**
	 * Only records the dialog. The input handlers act on the next confirm while popupOpen is true.
	 * kind 100 marks a quantity dialog, in which up/down still reach the handler. style is the box
	 * Renderer.drawPopup draws: 0 the narrow one, 1 and 2 the full-width one.
	 */
	public final void showDialog(String text, int kind, int style) {
		// A new call replaces any text and kind already waiting.
		game.popupOpen = true;
		game.boxText = text;
		game.popupKind = kind;
		game.popupStyle = style;
	}

	/**
	 * openMessage receives the line count, 2 here and 3 in the next overload.
	 */
	public final void showMessage(String line1, String line2) {
		game.messageLines = null;
		game.messageLines = new String[2];
		game.messageLines[0] = line1;
		game.messageLines[1] = line2;
		openMessage(2);
	}

	public final void showMessage(String line1, String line2, String line3) {
		game.messageLines = null;
		game.messageLines = new String[3];
		game.messageLines[0] = line1;
		game.messageLines[1] = line2;
		game.messageLines[2] = line3;
		openMessage(3);
	}

	/**
	 * Refreshes the weapon screens by subMenu: 0 is the list, 1 the action menu for focusedWeapon,
	 * 2 and 3 the slot view (3 also picks the slot at counters[1] for inlaying), 4 the dismantle
	 * view. subMenu 1 and 4 reuse physicalDiffText and magicDiffText from the last list refresh.
	 */
	public final void refreshWeaponList(Weapon[] weapons) {
		if (subMenu == 0) {
			// List mode: one row per owned weapon, with diffs measured against equippedIndex. It
			// also records focusedWeapon and weaponRow for the other sub-views.
			rowCount = itemList.size();
			for (int i = 0; i < rowCursorLabels[0].length; i++) {
				currentUi.findItem(rowCursorLabels[0][i]).setIcon(null);
			}
			for (int i = 0; i < rowIconLabels[0].length; i++) {
				currentUi.findItem(rowIconLabels[0][i]).setIcon(null);
			}
			for (int i = 0; i < rowCount; i++) {
				int[] entry = (int[]) itemList.elementAt(i);
				if (entry[1] >= 153 && entry[1] <= 200) {
					currentUi.findItem(rowIconLabels[0][i]).setIcon(
							game.itemImages[weaponImageIds[weapons[entry[3]].typeId] + 12]);
				}
				// The equipped weapon's row sets equippedIndex and the cell position drawn by
				// other code.
				if (weapons[entry[3]].equipped) {
					equippedCellX = currentUi.findItem(rowIconLabels[0][i]).posX;
					equippedCellY = currentUi.findItem(rowIconLabels[0][i]).posY;
					equippedIndex = entry[3];
				}
				if (i == selectedRow) {
					if (weapons[entry[3]].physicalAttack > weapons[equippedIndex].physicalAttack) {
						physicalDiffText = "+" + Integer.toString(Math.abs(weapons[entry[3]].physicalAttack
								- weapons[equippedIndex].physicalAttack));
					} else {
						physicalDiffText = "-" + Integer.toString(Math.abs(weapons[entry[3]].physicalAttack
								- weapons[equippedIndex].physicalAttack));
					}
					if (weapons[entry[3]].magicAttack > weapons[equippedIndex].magicAttack) {
						magicDiffText = "+" + Integer.toString(Math.abs(weapons[entry[3]].magicAttack
								- weapons[equippedIndex].magicAttack));
					} else {
						magicDiffText = "-" + Integer.toString(Math.abs(weapons[entry[3]].magicAttack
								- weapons[equippedIndex].magicAttack));
					}
					currentUi.findItem(rowCursorLabels[0][i]).setIcon(game.uiImages[10]);
					if (weapons[entry[3]].levelWaived == 0) {
						if (weapons[entry[3]].requiredLevel > game.playerStats[0]) {
							currentUi.findItem("label67").setTextColor(16711680);
						} else {
							currentUi.findItem("label67").setTextColor(-9685180);
						}
						currentUi.findItem("label67").setText(
								game.equipNames[weapons[entry[3]].category]
										+ "   需要等级：" + weapons[entry[3]].requiredLevel);
					} else {
						currentUi.findItem("label67").setTextColor(-9685180);
						currentUi.findItem("label67").setText(
								game.equipNames[weapons[entry[3]].category] + "   需要等级：1");
					}
					if (entry[3] == equippedIndex) {
						currentUi.findItem("label68").setText("物攻：" + weapons[entry[3]].physicalAttack);
						currentUi.findItem("label69").setText("法攻：" + weapons[entry[3]].magicAttack);
					} else {
						currentUi.findItem("label68").setText(
								"物攻：" + weapons[entry[3]].physicalAttack + "(" + physicalDiffText + ")");
						currentUi.findItem("label69").setText(
								"法攻：" + weapons[entry[3]].magicAttack + "(" + magicDiffText + ")");
					}
					currentUi.findItem("label91").setTextColor(qualityColors[weapons[entry[3]].quality - 1]);
					currentUi.findItem("label91").setText(nameTable[weapons[entry[3]].typeId + 153]);
					// 隐藏卦象孔
					currentUi.findItem("label92").setIcon(null);
					currentUi.findItem("label93").setIcon(null);
					currentUi.findItem("label94").setIcon(null);
					currentUi.findItem("label95").setIcon(null);
					for (int slot = 0; slot < weapons[entry[3]].slotCount; slot++) {
						if (weapons[entry[3]].slots[slot][0] == -1) {
							currentUi.findItem("label" + (slot + 92)).setIcon(game.uiImages[17]);
						} else {
							currentUi.findItem("label" + (slot + 92)).setIcon(game.uiImages[16]);
						}
					}
					selectedId = entry[1];
					selectedWeapon = entry[3];
					focusedWeapon = entry[3];
					weaponRow = i;
				}
			}
			return;
		}
		if (subMenu == 1) {
			currentUi.findItem("label67").setText("");
			currentUi.findItem("label68").setText("");
			currentUi.findItem("label91").setText("");
			if (weapons[focusedWeapon].levelWaived == 0) {
				if (weapons[focusedWeapon].requiredLevel > game.playerStats[0]) {
					currentUi.findItem("label67").setTextColor(16711680);
				} else {
					currentUi.findItem("label67").setTextColor(-9685180);
				}
				currentUi.findItem("label67").setText(
						game.equipNames[weapons[focusedWeapon].category]
								+ "   需要等级：" + weapons[focusedWeapon].requiredLevel);
			} else {
				currentUi.findItem("label67").setTextColor(-9685180);
				currentUi.findItem("label67").setText(
						game.equipNames[weapons[focusedWeapon].category] + "   需要等级：1");
			}
			if (focusedWeapon == equippedIndex) {
				currentUi.findItem("label68").setText("物攻：" + weapons[focusedWeapon].physicalAttack);
				currentUi.findItem("label69").setText("法攻：" + weapons[focusedWeapon].magicAttack);
			} else {
				currentUi.findItem("label68").setText(
						"物攻：" + weapons[focusedWeapon].physicalAttack + "(" + physicalDiffText + ")");
				currentUi.findItem("label69").setText(
						"法攻：" + weapons[focusedWeapon].magicAttack + "(" + magicDiffText + ")");
			}
			currentUi.findItem("label91").setTextColor(qualityColors[weapons[focusedWeapon].quality - 1]);
			currentUi.findItem("label91").setText(nameTable[weapons[focusedWeapon].typeId + 153]);
			// 隐藏卦象孔
			currentUi.findItem("label92").setIcon(null);
			currentUi.findItem("label93").setIcon(null);
			currentUi.findItem("label94").setIcon(null);
			currentUi.findItem("label95").setIcon(null);
			for (int slot = 0; slot < weapons[focusedWeapon].slotCount; slot++) {
				if (weapons[focusedWeapon].slots[slot][0] == -1) {
					currentUi.findItem("label" + (slot + 92)).setIcon(game.uiImages[17]);
				} else {
					currentUi.findItem("label" + (slot + 92)).setIcon(game.uiImages[16]);
				}
			}
		} else {
			if (subMenu == 2 || subMenu == 3) {
				// Slot view labels: icons 26 + slot, hexagram names 33 + slot and reward texts 37
				// + slot, for up to four slots.
				for (int slot = 0; slot < 4; slot++) {
					currentUi.findItem("label" + (slot + 26)).setIcon(null);
					currentUi.findItem("label" + (slot + 42)).setIcon(null);
				}
				for (int line = 0; line < 8; line++) {
					currentUi.findItem("label" + (line + 33)).setText("");
				}
				// The large icon is drawn only when the focused id is a weapon id, 153 to 200.
				if (selectedId >= 153 && selectedId <= 200) {
					currentUi.findItem("label25").setIcon(
							game.itemImages[weaponImageIds[weapons[focusedWeapon].typeId] + 12]);
				}
				currentUi.findItem("label30").setTextColor(qualityColors[weapons[focusedWeapon].quality - 1]);
				currentUi.findItem("label30").setText(nameTable[weapons[focusedWeapon].typeId + 153]);
				if (weapons[focusedWeapon].levelWaived == 0) {
					if (weapons[focusedWeapon].requiredLevel > game.playerStats[0]) {
						currentUi.findItem("label31").setTextColor(16711680);
					} else {
						currentUi.findItem("label31").setTextColor(-9685180);
					}
					currentUi.findItem("label31").setText(
							game.equipNames[weapons[focusedWeapon].category]
									+ "   需要等级：" + weapons[focusedWeapon].requiredLevel);
				} else {
					currentUi.findItem("label31").setTextColor(-9685180);
					currentUi.findItem("label31").setText(
							game.equipNames[weapons[focusedWeapon].category] + "   需要等级：1");
				}
				currentUi.findItem("label32").setText(
						"物攻：" + weapons[focusedWeapon].physicalAttack + "     法攻："
								+ weapons[focusedWeapon].magicAttack);
				// listLimit becomes the slot count, which bounds the slot cursor in handleInput.
				listLimit = weapons[focusedWeapon].slotCount;
				for (int slot = 0; slot < weapons[focusedWeapon].slotCount; slot++) {
					if (weapons[focusedWeapon].slots[slot][0] == -1) {
						currentUi.findItem("label" + (slot + 26)).setIcon(game.uiImages[17]);
						currentUi.findItem("label" + (slot + 33)).setTextColor(10066431);
						currentUi.findItem("label" + (slot + 33)).setText("未镶嵌");
						currentUi.findItem("label" + (slot + 37)).setTextColor(10066431);
						currentUi.findItem("label" + (slot + 37)).setText(
								"镶嵌奖励：" + game.rewardA[weapons[focusedWeapon].slotBonus[slot]]
										+ "+" + game.rewardB[weapons[focusedWeapon].slotBonus[slot]]);
					} else {
						currentUi.findItem("label" + (slot + 26)).setIcon(game.uiImages[16]);
						currentUi.findItem("label" + (slot + 33)).setTextColor(52275);
						currentUi.findItem("label" + (slot + 33)).setText(
								"" + hexagramJudgments[weapons[focusedWeapon].slots[slot][1] - 89]);
						currentUi.findItem("label" + (slot + 37)).setTextColor(52275);
						currentUi.findItem("label" + (slot + 37)).setText(
								"镶嵌奖励：" + game.rewardA[weapons[focusedWeapon].slotBonus[slot]]
										+ "+" + game.rewardB[weapons[focusedWeapon].slotBonus[slot]]);
					}
					// Only subMenu 3 moves selectedInlaySlot and selectedWeapon to the cursor
					// slot; subMenu 2 just displays.
					if (slot == game.counters[1] && subMenu != 2) {
						selectedInlaySlot = slot;
						selectedWeapon = focusedWeapon;
					}
				}
				return;
			}
			if (subMenu == 4) {
				currentUi.findItem("label107").setIcon(game.itemImages[7]);
				currentUi.findItem("label110").setIcon(game.itemImages[6]);
				currentUi.findItem("label111").setText("");
				// Dismantling returns dismantleYield[quality - 1] of both items 6 and 7: 2, 4, 6 or 8
				// each for qualities 1 to 4.
				currentUi.findItem("label108").setText("阳玉X " + dismantleYield[weapons[focusedWeapon].quality - 1]);
				currentUi.findItem("label109").setText("阴玉X " + dismantleYield[weapons[focusedWeapon].quality - 1]);
				if (weapons[focusedWeapon].levelWaived == 0) {
					if (weapons[focusedWeapon].requiredLevel > game.playerStats[0]) {
						currentUi.findItem("label67").setTextColor(16711680);
					} else {
						currentUi.findItem("label67").setTextColor(-9685180);
					}
					currentUi.findItem("label67").setText(
							game.equipNames[weapons[focusedWeapon].category]
									+ "   需要等级：" + weapons[focusedWeapon].requiredLevel);
				} else {
					currentUi.findItem("label67").setTextColor(-9685180);
					currentUi.findItem("label67").setText(
							game.equipNames[weapons[focusedWeapon].category] + "   需要等级：1");
				}
				if (focusedWeapon == equippedIndex) {
					currentUi.findItem("label68").setText("物攻：" + weapons[focusedWeapon].physicalAttack);
					currentUi.findItem("label69").setText("法攻：" + weapons[focusedWeapon].magicAttack);
				} else {
					currentUi.findItem("label68").setText(
							"物攻：" + weapons[focusedWeapon].physicalAttack + "(" + physicalDiffText + ")");
					currentUi.findItem("label69").setText(
							"法攻：" + weapons[focusedWeapon].magicAttack + "(" + magicDiffText + ")");
				}
				currentUi.findItem("label91").setTextColor(qualityColors[weapons[focusedWeapon].quality - 1]);
				currentUi.findItem("label91").setText(nameTable[weapons[focusedWeapon].typeId + 153]);
				// 隐藏卦象孔
				currentUi.findItem("label92").setIcon(null);
				currentUi.findItem("label93").setIcon(null);
				currentUi.findItem("label94").setIcon(null);
				currentUi.findItem("label95").setIcon(null);
				for (int slot = 0; slot < weapons[focusedWeapon].slotCount; slot++) {
					if (weapons[focusedWeapon].slots[slot][0] == -1) {
						currentUi.findItem("label" + (slot + 92)).setIcon(game.uiImages[17]);
					} else {
						currentUi.findItem("label" + (slot + 92)).setIcon(game.uiImages[16]);
					}
				}
			}
		}
	}

	/** 刷新商店新购武器的对比面板 */
	public final void refreshBoughtWeaponPanel(Weapon[] weapons, Weapon[] shopWeapons) {
		// Shows the last entry of the shop weapon array, with attack differences against the
		// equipped weapon.
		int last = game.shopWeapons.length - 1;
		statusUi.findItem("label32").setIcon(
				game.itemImages[weaponImageIds[shopWeapons[last].typeId - 1] + 12]);
		statusUi.findItem("label24").setTextColor(qualityColors[shopWeapons[last].quality - 1]);
		statusUi.findItem("label24").setText(nameTable[shopWeapons[last].typeId + 152]);
		statusUi.findItem("label25").setText(game.equipNames[shopWeapons[last].category]);
		// Uses the same "+"/"-" difference rule as the weapon lists.
		if (shopWeapons[last].physicalAttack > weapons[equippedIndex].physicalAttack) {
			physicalDiffText = "+" + Integer.toString(Math.abs(shopWeapons[last].physicalAttack
					- weapons[equippedIndex].physicalAttack));
		} else {
			physicalDiffText = "-" + Integer.toString(Math.abs(shopWeapons[last].physicalAttack
					- weapons[equippedIndex].physicalAttack));
		}
		if (shopWeapons[last].magicAttack > weapons[equippedIndex].magicAttack) {
			magicDiffText = "+" + Integer.toString(Math.abs(shopWeapons[last].magicAttack
					- weapons[equippedIndex].magicAttack));
		} else {
			magicDiffText = "-" + Integer.toString(Math.abs(shopWeapons[last].magicAttack
					- weapons[equippedIndex].magicAttack));
		}
		if (shopWeapons[last].requiredLevel > game.playerStats[0]) {
			statusUi.findItem("label33").setTextColor(16711680);
		} else {
			statusUi.findItem("label33").setTextColor(-9685180);
		}
		statusUi.findItem("label33").setText("需要等级：" + shopWeapons[last].requiredLevel);
		statusUi.findItem("label26").setText(
				"物攻：" + shopWeapons[last].physicalAttack + "(" + physicalDiffText + ")");
		statusUi.findItem("label27").setText(
				"法攻：" + shopWeapons[last].magicAttack + "(" + magicDiffText + ")");
	}

	/** 关闭提示消息 */
	public final void closeMessage() {
		// Resets both timer phases so the next message starts its rise from 0.
		if (game.dialogPending) {
			game.counters[45] = 0;
			game.counters[46] = 0;
			game.dialogPending = false;
		}
	}

	public final void loadWorldMap(int mode) {
		// Screen 17 runs loadWorldMapStep from counters[0] = 0. mode 1 makes step 8 save the game.
		game.screenId = 17;
		game.modeArg = mode;
		game.counters[0] = 0;
		game.restoreFlag = false;
	}

	public final void showMessage(String text) {
		game.messageLines = null;
		game.messageLines = new String[1];
		game.messageLines[0] = text;
		openMessage(1);
	}

	/** 关闭确认弹窗 */
	public final void closeDialog() {
		// Resetting counters[45] restarts the 3-frame wait before the next popup can be confirmed.
		if (game.popupOpen) {
			game.counters[45] = 0;
			game.counters[46] = 0;
			game.popupOpen = false;
		}
	}

	/**
	 * kind 0 collects bag items below id 89 except id 8. kind 1 collects weapons 153 to 200. kind 2
	 * collects hexagrams 89 to 152 into hexagramList. Empty stacks are skipped. The vectors hold the
	 * grid rows themselves, so entry[3] is read elsewhere as the row's slot index.
	 */
	public final void buildList(int kind) {
		// A new Vector is created on each call, so earlier element lookups by index refer to the
		// old list.
		if (kind == 2) { // 卦象
			hexagramList = null;
			hexagramList = new Vector<Object>();
		} else {
			itemList = null;
			itemList = new Vector<Object>();
		}

		if (kind == 0) { // 道具
			// Id 8 and ids from 89 up are left out of the item list; a row needs a positive [0] to
			// count.
			for (int i = 0; i < game.bagGrid.length; i++) {
				if (game.bagGrid[i][1] < 89 && game.bagGrid[i][1] != 8
						&& game.bagGrid[i][0] > 0) {
					itemList.addElement(game.bagGrid[i]);
				}
			}
		} else if (kind == 2) { // 卦象
			for (int i = 0; i < game.hexagramGrid.length; i++) {
				if (game.hexagramGrid[i][1] >= 89 && game.hexagramGrid[i][1] <= 152
						&& game.hexagramGrid[i][0] > 0) {
					hexagramList.addElement(game.hexagramGrid[i]);
				}
			}
		} else if (kind == 1) { // 武器
			for (int i = 0; i < game.weaponGrid.length; i++) {
				if (game.weaponGrid[i][1] >= 153 && game.weaponGrid[i][1] <= 200
						&& game.weaponGrid[i][0] > 0) {
					itemList.addElement(game.weaponGrid[i]);
				}
			}
		}

		// Sell screen 30 only clears its info texts. Item screen 34 clears every row icon and
		// count digit, so the refresh draws only the rows that remain.
		if (currentUi != null && (game.screenId == 30 || game.screenId == 34)) {
			if (game.screenId == 30) {
				for (int i = 0; i < clearLabels.length; i++) {
					currentUi.findItem(clearLabels[i]).setText("");
				}
				return;
			}
			for (int i = 0; i < rowCursorLabels[0].length; i++) {
				currentUi.findItem(rowCursorLabels[0][i]).setIcon(null);
			}
			for (int i = 0; i < rowIconLabels[0].length; i++) {
				currentUi.findItem(rowIconLabels[0][i]).setIcon(null);
			}
			for (int i = 90; i <= 129; i++) {
				currentUi.findItem("label" + i).setIcon(null);
			}
		}
	}

	public final void loadUi(String name) {
		// Widget screens are loaded from /ui/ plus the given file name.
		currentUi = null;
		currentUi = widgetLoader.loadScreen("/ui/" + name);
	}

	/** 对话框动画结束后的处理 */
	public final void updateTalkBox() {
		// counters[41] is the talk box opening, from 0 to 6. counters[44] above 0 closes it one
		// step per frame. When it is fully closed the box ends and, for shop talk (sceneTalk 0),
		// the menu for game.shopType opens.
		if (game.talkBoxActive) {
			if (game.counters[44] == 0) {
				game.counters[41]++;
				if (game.counters[41] > 6) {
					game.counters[41] = 6;
				}
			}
			if (game.counters[44] > 0) {
				game.counters[41]--;
				if (game.counters[41] <= 0) {
					game.counters[41] = 0;
					game.counters[43] = 0;
					game.counters[44] = 0;
					game.talkBoxActive = false;
					// A pending task opens task screen 43 before any shop menu.
					if (game.taskPending) {
						game.screenId = 43;
						loadUi("task.uid");
						game.taskPending = false;
					} else if (game.sceneTalk == 0
							&& (game.shopType >= 0 && game.shopType < 6
									|| game.shopType == 7)) {
						// shopType 2 opens the weapon shop menu and loads its stock and price
						// tables once.
						if (game.shopType == 2) {
							game.setMenuRect(221, 66, 198, 105);
							game.menuX = 105;
							game.menuY = 126;
							game.screenId = 32;
							loadUi("buysell.uid");
							if (shopStock == null) {
								shopStock = new ShortTableReader(
										ResourceLoader.open("/rwjx/sellwqid.txt")).readShortMatrix();
							}
							if (sellPrices == null) {
								sellPrices = new ShortTableReader(
										ResourceLoader.open("/rwjx/sellwuqiprice.txt")).readShortVector();
							}
						} else if (game.shopType == 0) {
							// shopType 0 needs item descriptions before the item shop opens.
							if (itemInfo == null) {
								itemInfo = ShortTableReader.parseStringTable("/rwjx/daoju.txt");
							}
							game.openShop();
						} else if (game.shopType != 100 && game.shopType == 1
								&& !game.dialogPending) {
							// Inn (shopType 1): innStep 0 asks to save; otherwise healing for 200
							// gold is offered first.
							if (innStep == 0) {
								if (!game.popupOpen) {
									showDialog("是否存档", 0, 0);
								}
								game.keyCode = 0;
								game.saveRequested = true;
							} else {
								// With health and mana already full, the save question is shown
								// instead of the heal offer. Both request flags end up set, and
								// confirmDialog tests saveRequested before healRequested, so only
								// the save runs.
								if (game.hero.health == game.maxStats[1]
										&& game.hero.mp == game.maxStats[2]) {
									closeDialog();
									innStep = 0;
									if (!game.popupOpen) {
										showDialog("血气已满，是否存档", 0, 2);
									}
									game.keyCode = 0;
									game.saveRequested = true;
								} else if (!game.popupOpen) {
									showDialog("回满气血花费200铜币？", 0, 2);
								}
								// Set in both paths of innStep 1, so a later confirm can heal.
								game.healRequested = true;
								game.keyCode = 0;
							}
						}
						game.inputHandled = false;
					}
				}
			}
		}
	}

	public final void loadStatusUi(String name) {
		statusUi = null;
		statusUi = widgetLoader.loadScreen("/ui/" + name);
	}

	public final void drawWorldMap() {
		// Draws the map background, then the marker on currentMap, which cycles through
		// smallMapImages 8 to 12 as counters[8] runs 0 to 4.
		game.renderer.fillScreen(0);
		game.renderer.drawImage(game.smallMapImages[0], 0, 0, 0, 0, 0);
		game.renderer.drawImage(
				game.smallMapImages[game.counters[8] + 8],
				mapRegions[currentMap][1] - 12, mapRegions[currentMap][2] - 12, 0,
				-game.cameraX, -game.cameraY);
		game.counters[8]++;
		if (game.counters[8] >= 5) {
			game.counters[8] = 0;
		}
		// On an unlocked spot the hero marker alternates images 4 and 5 and the spot name is
		// drawn.
		if (mapState == 1) {
			game.renderer.drawImage(
					game.smallMapImages[game.counters[8] % 2 + 4],
					game.hero.x - 13, game.hero.y - 54, 36,
					-game.cameraX, -game.cameraY);
			game.renderer.drawText(0, mapNames[selectedMap], 320, 7, 17);
		}
		// Uses the same hero box as updateWorldMap: x to x + 20 across, headY to feetY + 30 down.
		if (game.hero.x < 441 && game.hero.x + 20 > 406
				&& game.hero.feetY + 30 <= 245 && game.hero.headY >= 220) {
			game.renderer.drawText(0, "桐舒", 320, 7, 17);
		}
		// The locked-spot hint lasts one frame and must be set again by updateWorldMap to stay
		// visible.
		if (mapHintFlag == 1) {
			game.renderer.drawText(0, "地图点未开启", 320, 7, 17);
			mapHintFlag = 0;
		}
		// The marquee lists the spot's drops only while the hero stands on an unlocked spot, and
		// only when the spot has drops; otherwise mapRequest is reset.
		if (onMapSpot && mapState == 1) {
			messageBuffer = null;
			messageBuffer = new StringBuffer();
			messageBuffer.append("此场景内获得：");
			for (int i = 0; i < mapItems[selectedMap].length; i++) {
				// Each drop value plus 9 gives its name in nameTable.
				messageBuffer.append(nameTable[mapItems[selectedMap][i] + 9] + ",");
			}
			if (mapItems[selectedMap].length != 0) {
				game.renderer.drawMarquee(messageBuffer.toString());
			}
		} else {
			game.mapRequest = 0;
		}
		game.renderer.drawImageFrame(game.uiImages[3], 0, 360, 36, 0, 0, 0);
		game.renderer.drawImageFrame(game.uiImages[3], 640, 360, 40, 2, 0, 0);
		game.renderer.drawImageFrame(game.textImages[0], 5, 357, 36, 0, 0, 0);
		game.renderer.drawImageFrame(game.textImages[1], 635, 357, 40, 0, 0, 0);
		// Pointer images are drawn last, above everything else.
		if (game.showPointer) {
			game.renderer.drawImageFrame(game.uiImages[57],
					game.pointerX, game.pointerY, 0, 0, 0, 0);
			game.renderer.drawImageFrame(game.uiImages[59],
					game.pointer2X, game.pointer2Y, 0, 0, 0, 0);
		}
	}

	public final void updateWorldMap() {
		if (game.screenId == 25) {
			// The first region the hero box overlaps wins and the loop stops. Every region tested
			// before it resets the state, so with no overlap everything ends as "off spot".
			for (int i = 0; i < mapRegions.length; i++) {
				// No overlap when the hero box lies fully right, left, below or above the region.
				if (game.hero.x >= mapRegions[i][1] + mapRegions[i][3]
						|| game.hero.x + 20 <= mapRegions[i][1]
						|| game.hero.feetY + 30 > mapRegions[i][2] + mapRegions[i][4]
						|| game.hero.headY < mapRegions[i][2]) {
					mapState = 0;
					mapDirty = 1;
					onMapSpot = false;
				} else {
					// An unlocked spot becomes the entry target: targetMap and level come from
					// columns 0 and 5 minus one.
					if (mapVisited[i] == 1) {
						mapState = 1;
						mapIndex = i;
						game.targetMap = mapRegions[i][0] - 1;
						game.level = mapRegions[i][5] - 1;
						mapDirty = 0;
						selectedMap = i;
					} else {
						mapHintFlag = 1;
						selectedMap = i;
					}
					// onMapSpot is set for locked spots too; drawWorldMap shows the drop marquee
					// only when mapState is also 1.
					onMapSpot = true;
					break;
				}
			}
			// The camera eases toward hero.x - 320 by 9 pixels per frame. The clamps after it
			// then hold cameraX at 0.
			if (game.cameraX < game.hero.x - 320) {
				game.cameraX += 9;
				if (game.cameraX >= game.hero.x - 320) {
					game.cameraX = game.hero.x - 320;
				}
			} else if (game.cameraX > game.hero.x - 320) {
				game.cameraX -= 9;
				if (game.cameraX <= game.hero.x - 320) {
					game.cameraX = game.hero.x - 320;
				}
			}
			if (game.cameraX < 0) {
				game.cameraX = 0;
			} else if (game.cameraX > 0) {
				game.cameraX = 0;
			}
			// The hero is kept within x 92 to 500 and y 94 to 280.
			if (game.hero.x < 92) {
				game.hero.x = 92;
			} else if (game.hero.x > 500) {
				game.hero.x = 500;
			}
			if (game.hero.y <= 94) {
				game.hero.y = 94;
			} else if (game.hero.y > 280) {
				game.hero.y = 280;
			}
		}
	}

	/** 分帧加载世界地图 */
	public final void loadWorldMapStep() {
		// Spreads the map load over frames: step 1 frees scene resources and loads the 13 map
		// images, 2 hero frames and image, 3 weapon sprite, 4 text data and spot drops, 5 hero
		// placement and unlocking, 6 camera and hero state, 7 music, and 8 the save for mode 1.
		// After 10 frames the screen becomes 25.
		if (game.counters[0] == 1) {
			// Releasing scene resources comes first, before the map images are loaded.
			game.sceneLoader.releaseResources();
			currentUi = null;
			if (game.smallMapImages == null) {
				game.smallMapImages = new Image[13];
				LevelLoader.loadImages(13, game.smallMapImages, "/smallMap");
			}
		} else if (game.counters[0] == 2) {
			// Each resource is loaded only if it is missing, so repeat loads reuse what is already
			// there.
			if (game.roleFrames[0] == null) {
				game.roleFrames[0] = new ShortTableReader(
						ResourceLoader.open("/rw0.txt")).readShortCube();
			}
			if (game.roleImages[0] == null) {
				game.roleImages[0] = LevelLoader.loadImage("/hero");
			}
		} else if (game.counters[0] == 3) {
			// Sprite name is /wq/ plus the image number for the current weapon type.
			if (game.weaponSprite == null) {
				game.weaponSprite = LevelLoader.loadImage("/wq/"
						+ weaponImageIds[game.weaponType]);
			}
		} else if (game.counters[0] == 4) {
			// Mode 0 also reloads the scene text data.
			if (game.modeArg == 0) {
				game.sceneLoader.loadTextData();
			}
			if (mapItems == null) {
				mapItems = new ShortTableReader(
						ResourceLoader.open("/rwjx/mapshowjz.txt")).readShortMatrix();
			}
		} else if (game.counters[0] == 5) {
			mapDirty = 1;
			game.cameraX = 0;
			game.cameraY = 0;
			// On elite stages the spot comes from stageMap by stage number; for example stage 13
			// gives spot 7. Stages not listed keep the earlier targetMap.
			if (game.elite) {
				for (int i = 0; i < stageMap.length; i++) {
					if (stageMap[i][0] == game.level + 1) {
						game.targetMap = stageMap[i][1];
						break;
					}
				}
			}
			// With no target the marker goes to spot 0 and the hero to 326, 228.
			if (game.targetMap == -1) {
				currentMap = 0;
			}
			// 地图传点
			if (game.targetMap != -1) {
				// Stage 46 switches between spots 10 and 11: from spot 11 the hero goes back to
				// 10, otherwise to 11, which becomes the target.
				if (game.level + 1 == 46) {
					if (currentMap == 11) {
						game.hero.x = mapRegions[10][1];
						game.hero.y = mapRegions[10][2] + 20;
					} else {
						game.hero.x = mapRegions[11][1];
						game.hero.y = mapRegions[11][2] + 20;
						game.targetMap = 11;
					}
				} else {
					game.hero.x = mapRegions[game.targetMap][1];
					game.hero.y = mapRegions[game.targetMap][2] + 20;
				}
			}
			if (game.targetMap == -1) {
				game.hero.x = 326;
				game.hero.y = 228;
			}
			// 解锁下一个地图点
			if (game.sceneMode == 0) {
				// In scene mode 0, clearing a stage from an unlocked spot unlocks the next spot;
				// spot 9 unlocks spot 4 instead.
				if (game.targetMap != 9) {
					if (game.mapCleared == 1 && mapVisited[game.targetMap] == 1) {
						mapVisited[game.targetMap + 1] = 1;
						// The marker moves to the newly unlocked spot only if that spot is at or
						// beyond maxUnlockedMap.
						if (game.targetMap + 1 >= maxUnlockedMap) {
							currentMap = game.targetMap + 1;
						}
					}
				} else {
					mapVisited[4] = 1;
				}
			}
		} else if (game.counters[0] == 6) {
			// Hero x between 320 and 361 centres the camera on the hero; from 361 up it is set to
			// 240.
			if (game.hero.x > 320 && game.hero.x < 361) {
				game.cameraX = game.hero.x - 320;
			}
			if (game.hero.x >= 361) {
				game.cameraX = 240;
			}
			// Puts the hero back into a standing state, facing 1, with no jump or move pending.
			game.hero.action = 0;
			game.hero.facing = 1;
			game.hero.moveMode = 0;
			game.hero.jumpCount = 0;
			game.hero.moveStep = 0;
			game.hero.animTick = 0;
			game.hero.animState = 1;
		} else if (game.counters[0] == 7) {
			game.renderer.playStageMusic();
		} else if (game.counters[0] == 8 && game.modeArg == 1) {
			// Mode 1 records the stage and the current spot, clears mapCleared and saves.
			game.savedStage = game.level;
			maxUnlockedMap = currentMap;
			game.mapCleared = 0;
			game.saveMode = 1;
			game.saveManager.saveGame(1);
		}
		// Steps advance by one each frame; counter value 0 only starts the sequence, and 9 does
		// nothing before the switch.
		game.counters[0]++;
		if (game.counters[0] >= 10) {
			game.screenId = 25;
			game.counters[0] = 0;
		}
	}

	public final void drawSpeakerHead() {
		// The head is drawn only while the talk box is at least half open (counters[41] >= 3) or
		// is not closing. sceneTalk selects speakers or npcSpeakers. A speaker value of 20 draws image 7
		// on the left instead.
		if (game.counters[41] >= 3 && game.counters[44] != 0
				|| game.counters[44] == 0) {
			// counters[42] selects the conversation and counters[43] its line; a value of -1 means
			// no head for that line.
			if (game.sceneTalk != 0) {
				// A null speaker table or conversation row skips drawing.
				if (game.speakers != null
						&& game.speakers[game.counters[42]] != null
						&& game.speakers[game.counters[42]][game.counters[43]] != -1) {
					if (game.speakers[game.counters[42]][game.counters[43]] != 20) {
						game.renderer.drawImage(
								game.headImages[game.speakers[game.counters[42]][game.counters[43]]],
								640, 306, 40, 0, 0);
					} else {
						game.renderer.drawImage(game.headImages[7], 0, 306, 36, 0, 0);
					}
				}
			} else if (game.npcSpeakers != null
					&& game.npcSpeakers[game.counters[42]] != null
					&& game.npcSpeakers[game.counters[42]][game.counters[43]] != -1) {
				if (game.npcSpeakers[game.counters[42]][game.counters[43]] != 20) {
					game.renderer.drawImage(
							game.headImages[game.npcSpeakers[game.counters[42]][game.counters[43]]],
							640, 306, 40, 0, 0);
				} else {
					game.renderer.drawImage(game.headImages[7], 0, 306, 36, 0, 0);
				}
			}
		}
	}

	public final void drawFloatingNumbers() {
		// The digit bound is only an upper limit, since drawNumber drops leading zeros: 42 is
		// drawn with bound 3 as two glyphs.
		if (floatingNumbers != null) {
			for (int i = 0; i < floatingNumbers.length; i++) {
				if (floatingNumbers[i] != null) {
					numberValue = floatingNumbers[i][0];
					if (numberValue < 1000) {
						drawNumber(numberValue, 3, floatingNumbers[i][1], floatingNumbers[i][2], i);
					} else if (numberValue < 10000) {
						drawNumber(numberValue, 4, floatingNumbers[i][1], floatingNumbers[i][2], i);
					} else {
						drawNumber(numberValue, 5, floatingNumbers[i][1], floatingNumbers[i][2], i);
					}
				}
			}
		}
	}

	public final void updateFloatingNumbers() {
		if (floatingNumbers != null) {
			for (int i = 0; i < floatingNumbers.length; i++) {
				if (floatingNumbers[i] != null) {
					// Each number rises 7 pixels per frame and is removed after 6 frames, 42
					// pixels in all.
					floatingNumbers[i][3]++;
					floatingNumbers[i][2] -= 7;
					if (floatingNumbers[i][3] >= 6) {
						floatingNumbers[i] = null;
					}
				}
			}
		}
	}

	public final void drawBubbles() {
		if (game.bubbleList != null) {
			// Up to three bubbles, each 20 pixels above the last from y 100, hidden while the talk
			// box is open.
			for (int i = 0; i < 3; i++) {
				if (game.bubbles[i] != null && !game.talkBoxActive) {
					// 描边文字
					game.renderer.drawText(997083, game.bubbles[i], 634, 100 - i * 20, 40);
					// Four draws offset by one pixel make an outline before the fill text is drawn
					// at the exact position.
					game.renderer.drawText(997083, game.bubbles[i], 636, 100 - i * 20, 40);
					game.renderer.drawText(997083, game.bubbles[i], 635, 101 - i * 20, 40);
					game.renderer.drawText(997083, game.bubbles[i], 635, 99 - i * 20, 40);
					game.renderer.drawText(16777215, game.bubbles[i], 635, 100 - i * 20, 40);
				}
			}
		}
	}

	/** 刷新人物状态面板 */
	public final void refreshStatusPanel() {
		if (game.screenId == 40) {
			// Creates default player stats if none exist yet.
			if (game.playerStats == null) {
				game.playerStats = new int[] { 1, 100, 50, 20, 20, 100, 100, 150, 5, 0 };
			}
			if (currentUi == null) {
				loadUi("hstate.uid");
			}
			// 等级
			currentUi.findItem("label35").setText(Integer.toString(game.playerStats[0]));
			// 当前经验/升级经验
			currentUi.findItem("label36").setText(
					game.exp + "/"
							+ (game.expBase + (game.playerStats[0] + 1 - 2) * game.expPerLevel));
			// 当前气血/最大气血
			currentUi.findItem("label37").setText(game.hero.health + "/" + game.maxStats[1]);
			currentUi.findItem("label38").setText(game.hero.mp + "/" + game.maxStats[2]);
			// Experience needed for the next level is expBase + (level - 1) * expPerLevel. With
			// expBase 100, expPerLevel 50 and level 3 that is 200, and 50 experience shows 25.
			// From level 99, or above the threshold, the bar shows 100.
			if (game.playerStats[0] < 99
					&& game.exp <= game.expBase
							+ (game.playerStats[0] + 1 - 2) * game.expPerLevel) {
				currentUi.findItem("progress0").setText(Integer.toString(game.exp * 100
						/ (game.expBase + (game.playerStats[0] + 1 - 2) * game.expPerLevel)));
			} else {
				currentUi.findItem("progress0").setText("100");
			}
			// Health and mana bars are percentages of the maximum with integer division, so
			// maxStats[1] and maxStats[2] must not be 0.
			currentUi.findItem("progress1").setText(
					Integer.toString(game.hero.health * 100 / game.maxStats[1]));
			currentUi.findItem("progress2").setText(
					Integer.toString(game.hero.mp * 100 / game.maxStats[2]));
			currentUi.findItem("label39").setText(Integer.toString(game.maxStats[3]));
			currentUi.findItem("label40").setText(Integer.toString(game.maxStats[4]));
			currentUi.findItem("label41").setText(Integer.toString(game.maxStats[5]));
			currentUi.findItem("label42").setText(Integer.toString(game.maxStats[6]));
			currentUi.findItem("label43").setText(Integer.toString(game.maxStats[7]));
			currentUi.findItem("label44").setText(Integer.toString(game.maxStats[8]) + "%");
			// 金币
			currentUi.findItem("label46").setText(Integer.toString(game.gold));
		}
	}

	public final void refreshStoryHint() {
		if (game.screenId == 26) {
			// -1 clears the hint box.
			if (storyIndex == -1) {
				overlayUi.findItem("textbox1").setText("");
			} else {
				overlayUi.findItem("textbox1").setText("剧情提示：" + storyHints[storyIndex]);
			}
		}
	}

	/** 菜单按键输入处理 */
	public final void handleInput() {
		// Works only when a widget screen is loaded or on screens 35, 26, 40 and 24, which may use
		// overlayUi or statusUi. Keys become inputAction first, then the cursor moves, then the
		// screen handlers run, then the widget gets what is left. Later stages read inputAction
		// after earlier ones may have cleared it, so the order of these blocks matters.
		if (currentUi != null || game.screenId == 35 || game.screenId == 26
				|| game.screenId == 40 || game.screenId == 24) {
			// During the prologue at events 2, 3 or 8, the weapon action menu only takes the 8
			// key, which moves to row 1 at events 2 and 3, plus confirm and back.
			if (game.screenId == 27 && subMenu == 1
					&& (game.progress.pendingEvent == 2 || game.progress.pendingEvent == 3
							|| game.progress.pendingEvent == 8)
					&& game.progress.inPrologue == 1) {
				inputAction = 0;
				if (game.keyCode == -2 || game.keyCode == 56) {
					if ((game.progress.pendingEvent == 2 || game.progress.pendingEvent == 3)
							&& (!game.popupOpen || game.popupOpen && game.popupKind == 100)) {
						currentUi.selected = 1;
						game.progress.pendingEvent = 3;
						if (game.screenId >= 27 && game.screenId <= 30) {
							closeMessage();
						}
						game.keyCode = 0;
					}
				} else if (game.keyCode == -5 || game.keyCode == 53) {
					if (game.screenId != 35 || game.screenId == 35 && !game.popupOpen) {
						// With a message in its falling phase, confirm ends it (after 3 frames)
						// instead of producing a confirm action.
						if (game.dialogPending && game.counters[46] > 0) {
							if (game.counters[45] >= 3) {
								game.endDialog();
							}
						} else {
							inputAction = 16;
						}
					}
				} else if (game.keyCode == -6) {
					inputAction = 16;
				} else if (game.keyCode == -7) {
					inputAction = 64;
				}
			} else if (game.screenId == 26 && game.progress.inEndgame == 1) {
				// In the endgame the game menu's 8 key moves only at event 100 and below row 3;
				// reaching row 3 sets event 101.
				inputAction = 0;
				if (game.keyCode == -2 || game.keyCode == 56) {
					if (!game.popupOpen || game.popupOpen && game.popupKind == 100) {
						if (game.progress.pendingEvent == 100 && overlayUi.selected < 3) {
							inputAction = 2;
						}
						if (game.screenId >= 27 && game.screenId <= 30) {
							closeMessage();
						}
						game.keyCode = 0;
					}
				} else if (game.keyCode == -5 || game.keyCode == 53) {
					if ((game.screenId != 35 || game.screenId == 35 && !game.popupOpen)
							&& game.progress.pendingEvent != 105) {
						if (game.dialogPending && game.counters[46] > 0) {
							if (game.counters[45] >= 3) {
								game.endDialog();
							}
						} else {
							inputAction = 16;
						}
					}
				} else if (game.keyCode == -6) {
					inputAction = 16;
				} else if (game.keyCode == -7) {
					inputAction = 64;
				}
				if (game.progress.pendingEvent == 100 && overlayUi.selected == 3) {
					game.progress.pendingEvent = 101;
				}
			} else {
				inputAction = 0;
				// The 2, 8, 4 and 6 keys (and -1 to -4) become actions 1, 2, 4 and 8. While a
				// popup is open they pass only for quantity popups (kind 100), where 1 and 2
				// change the amount.
				if (game.keyCode == -1 || game.keyCode == 50) {
					if (!game.popupOpen || game.popupOpen && game.popupKind == 100) {
						inputAction = 1;
						if (game.screenId >= 27 && game.screenId <= 30) {
							closeMessage();
						}
					}
				} else if (game.keyCode == -2 || game.keyCode == 56) {
					if (!game.popupOpen || game.popupOpen && game.popupKind == 100) {
						inputAction = 2;
						if (game.screenId >= 27 && game.screenId <= 30) {
							closeMessage();
						}
					}
				} else if (game.keyCode == -3 || game.keyCode == 52) {
					if (!game.popupOpen || game.popupOpen && game.popupKind == 100) {
						inputAction = 4;
						if (game.screenId >= 27 && game.screenId <= 30) {
							closeMessage();
						}
					}
				} else if (game.keyCode == -4 || game.keyCode == 54) {
					if (!game.popupOpen || game.popupOpen && game.popupKind == 100) {
						inputAction = 8;
						if (game.screenId >= 27 && game.screenId <= 30) {
							closeMessage();
						}
					}
				} else if (game.keyCode == 48) {
					// The 0 key (48) on screen 26 only clears inputHandled. On screen 14 it closes
					// a confirm-type message that has fully risen, by jumping its hold counter to
					// 18.
					if (game.screenId == 26) {
						game.inputHandled = false;
					} else if (game.screenId == 14 && game.confirmFlag
							&& game.counters[45] >= 6 && game.keyCode == 48) {
						game.counters[46] = 18;
						game.popupCode = -1;
						game.keyCode = 0;
						game.inputHandled = false;
						game.confirmFlag = false;
					}
				} else if (game.keyCode == -5 || game.keyCode == 53) {
					if (game.screenId != 35 || game.screenId == 35 && !game.popupOpen) {
						if (game.dialogPending && game.counters[46] > 0) {
							if (game.counters[45] >= 3) {
								game.endDialog();
							}
						} else {
							inputAction = 16;
						}
					}
				} else if (game.keyCode == -6) {
					inputAction = 16;
				} else if (game.keyCode == -7) {
					inputAction = 64;
				}
			}
			// Cursor moves come before the handlers, so a confirm in the same frame acts on the
			// row the cursor moved to.
			if (game.screenId == 34) {
				if (!game.popupOpen) {
					moveMenuCursor(5);
				}
			} else if (game.screenId == 27) {
				if (!game.popupOpen) {
					// The slot cursor wraps between 0 and listLimit - 1, the slot count set by
					// refreshWeaponList.
					if (subMenu == 3) {
						if (game.progress.inPrologue != 1) {
							if (game.keyCode == 50 || game.keyCode == -1) {
								closeMessage();
								game.counters[1]--;
								if (game.counters[1] < 0) {
									game.counters[1] = listLimit - 1;
								}
							} else if (game.keyCode == 56 || game.keyCode == -2) {
								closeMessage();
								game.counters[1]++;
								if (game.counters[1] >= listLimit) {
									game.counters[1] = 0;
								}
							}
							if (game.dialogPending) {
								game.counters[45] = 0;
								game.counters[46] = 0;
								game.dialogPending = false;
							}
						}
					} else if (subMenu != 1) {
						moveMenuCursor(5);
					}
				}
			} else if (game.screenId == 39) {
				scrollSelection(5, 2);
			} else if (game.screenId == 42) {
				// The hexagram list pages in groups of 4 rows, each 43 pixels tall, starting at
				// menuY 56. The whole block is skipped on the confirm panel.
				if (!game.popupOpen && hexagramState != 2) {
					listLimit = hexagramList.size() - 1;
					if (game.keyCode == 50 || game.keyCode == -1) {
						closeMessage();
						game.counters[1]--;
						if (game.counters[1] < 0) {
							game.counters[1] = listLimit;
							selectedRow = game.counters[1] - 3;
							if (selectedRow < 0) {
								selectedRow = 0;
							}
						} else if (game.counters[1] < selectedRow) {
							selectedRow = game.counters[1];
						}
					} else if (game.keyCode == 56 || game.keyCode == -2) {
						closeMessage();
						game.counters[1]++;
						if (game.counters[1] >= listLimit + 1) {
							game.counters[1] = 0;
							selectedRow = 0;
						} else if (game.counters[1] - selectedRow > 3) {
							selectedRow = game.counters[1] - 3;
						}
					} else if (game.keyCode == 52 || game.keyCode == -3) {
						// 上一页
						closeMessage();
						// Page back moves both the window and the cursor by 4 and clamps them at
						// the top.
						selectedRow -= 4;
						game.counters[1] -= 4;
						game.pageIndex--;
						if (game.pageIndex < 0) {
							game.pageIndex = 0;
						}
						if (selectedRow < 0 && game.counters[1] < 0) {
							selectedRow = 0;
							game.counters[1] += 4;
						}
						if (selectedRow < 0) {
							selectedRow = 0;
						}
					} else if (game.keyCode == 54 || game.keyCode == -4) {
						// 下一页
						closeMessage();
						// Page forward. A full window (rowCount % 4 == 0) moves the cursor by 4.
						// On the last page the window top snaps to listLimit - listLimit % 4 and
						// the cursor to the last entry. With 10 hexagrams: top 8, cursor 9, menuY
						// 1 * 43 + 56 = 99.
						selectedRow += 4;
						if (rowCount % 4 == 0) {
							game.counters[1] += 4;
							game.pageIndex++;
							if (game.pageIndex > listLimit / 4) {
								game.pageIndex = listLimit / 4;
							}
							if (selectedRow > listLimit - 1 && (listLimit + 1) % 4 == 0) {
								selectedRow = listLimit - listLimit % 4;
								game.menuY = listLimit % 4 * 43 + 56;
							}
							if (game.counters[1] > listLimit) {
								game.counters[1] = listLimit;
							}
						} else {
							game.counters[1] += 4;
							if (selectedRow > listLimit - 1) {
								game.menuY = listLimit % 4 * 43 + 56;
								selectedRow = listLimit - listLimit % 4;
							}
							if (game.counters[1] > listLimit) {
								game.counters[1] = listLimit;
							}
						}
					}
					// A message left showing is closed after any list movement.
					if (game.dialogPending) {
						game.counters[45] = 0;
						game.counters[46] = 0;
						game.dialogPending = false;
					}
				}
			} else if (game.screenId == 41) {
				moveMenuCursor(4);
			} else if (game.screenId == 45 && !game.popupOpen) {
				scrollSelection(3, 3);
			}
			// 处理武器界面输入
			if (game.screenId == 27) {
				// Back depends on subMenu: the list returns to game menu 26, the action menu to
				// the list, the slot views to the action menu on weaponRow, and dismantle to the
				// list. During the prologue back only works at the events checked here.
				if (inputAction == 64) {
					if (game.popupOpen) {
						closeDialog();
						inputAction = 0;
					} else {
						// The widget screen is dropped here; each case below loads the next one
						// when it applies.
						if (game.progress.inPrologue != 1 || game.progress.pendingEvent == 7
								|| game.progress.pendingEvent == 9) {
							closeDialog();
							closeMessage();
							inputAction = 0;
							currentUi = null;
						}
						// When currentUi was kept because of the prologue, only cases 0 and 2/3
						// can still change screen, through their event checks.
						switch (subMenu) {
						case 0:
							if (game.progress.inPrologue != 1) {
								game.screenId = 26;
								game.setMenuRect(182, 103, 280, 32);
								game.menuX = 105;
								game.menuY = 113;
								game.counters[1] = 0;
								break;
							}
							if (game.progress.pendingEvent == 9) {
								game.screenId = 13;
								game.setMenuRect(182, 103, 280, 32);
								game.menuX = 105;
								game.menuY = 113;
								game.counters[1] = 0;
								game.progress.inPrologue = 0;
								game.progress.pendingEvent = 0;
							}
							break;
						case 1:
							if (game.progress.inPrologue != 1) {
								game.screenId = 27;
								loadUi("wuqi.uid");
								buildList(1);
								subMenu = 0;
							}
							break;
						case 2:
						case 3:
							if (game.progress.inPrologue != 1) {
								game.screenId = 27;
								loadUi("wuqi_menu.uid");
								subMenu = 1;
								game.setMenuRect(204, 46, 240, 41);
								game.menuX = 105;
								game.menuY = 60;
								game.counters[1] = 0;
								selectedRow = weaponRow;
								break;
							}
							if (game.progress.pendingEvent == 7) {
								game.screenId = 27;
								loadUi("wuqi_menu.uid");
								subMenu = 1;
								game.setMenuRect(204, 46, 240, 41);
								game.menuX = 105;
								game.menuY = 60;
								game.counters[1] = 0;
								selectedRow = weaponRow;
								game.progress.pendingEvent = 8;
							}
							break;
						case 4:
							loadUi("wuqi.uid");
							subMenu = 0;
							break;
						default:
							break;
						}
					}
				} else if (inputAction == 16) {
					// Confirm clears inputHandled first so the next key can be read whichever
					// branch runs.
					game.inputHandled = false;
					if (subMenu == 0 && rowCount > 0) {
						// In the prologue the list opens the action menu only when the event is
						// neither 0 nor 9, and sets event 2.
						if (game.progress.inPrologue == 1) {
							if (game.progress.pendingEvent != 9 && game.progress.pendingEvent != 0) {
								game.screenId = 27;
								loadUi("wuqi_menu.uid");
								subMenu = 1;
								game.setMenuRect(204, 46, 240, 41);
								game.menuX = 105;
								game.menuY = 60;
								game.counters[1] = 0;
								inputAction = 0;
								game.keyCode = 0;
								game.progress.pendingEvent = 2;
							}
						} else {
							game.screenId = 27;
							loadUi("wuqi_menu.uid");
							subMenu = 1;
							game.setMenuRect(204, 46, 240, 41);
							game.menuX = 105;
							game.menuY = 60;
							game.counters[1] = 0;
							inputAction = 0;
							game.keyCode = 0;
						}
					} else if (subMenu == 1) {
						// The equip confirm runs only when onAction has opened the equip dialog.
						if (game.popupOpen) {
							// 装备武器
							loadUi("wuqi.uid");
							// Swaps the equipped flag and reloads the weapon sprite and both glow
							// images for the new pose, which is the weapon's category.
							game.weapons[equippedIndex].equipped = false;
							game.weapons[selectedWeapon].equipped = true;
							game.weaponSprite = null;
							game.weaponSprite = LevelLoader.loadImage("/wq/"
									+ weaponImageIds[game.weapons[selectedWeapon].typeId]);
							game.currentPose = game.weapons[selectedWeapon].category;
							game.glowImages[0] = null;
							game.enemyGlowImages[0] = null;
							game.glowImages[1] = null;
							game.enemyGlowImages[1] = null;
							// Only the glow images for the current pose are loaded; the other
							// pose's images stay null.
							game.glowImages[game.currentPose] = LevelLoader.loadImage("/guang" + game.currentPose);
							game.enemyGlowImages[game.currentPose] = LevelLoader.loadImage("/eguang" + game.currentPose);
							// equippedIndex changes before buildList, so the rebuilt list measures
							// differences against the new weapon.
							equippedIndex = selectedWeapon;
							game.attrCache = null;
							game.reloadWeapon();
							game.updateEquip(selectedWeapon, 0, 0);
							game.refreshEquip();
							buildList(1);
							game.hero.action = 0;
							subMenu = 0;
							closeDialog();
							closeMessage();
							inputAction = 0;
							if (game.progress.pendingEvent == 8) {
								game.progress.pendingEvent = 9;
							}
						}
					} else if (subMenu == 3) {
						// Slot view confirm on an unequipped weapon. An empty slot opens the
						// hexagram list in state 1; a filled slot asks about removal for 100 gold.
						if (!game.popupOpen) {
							if (!game.weapons[selectedWeapon].equipped) {
								// -1 in [0] marks an empty slot.
								if (game.weapons[selectedWeapon].slots[selectedInlaySlot][0] == -1) {
									returnScreen = game.screenId;
									game.menuX = 61;
									game.menuY = 56;
									game.setMenuRect(80, 44, 479, 39);
									game.screenId = 42;
									game.pageIndex = 0;
									game.counters[1] = 0;
									selectedRow = 0;
									loadUi("zhouyi.uid");
									buildList(2);
									closeDialog();
									closeMessage();
									inputAction = 0;
									hexagramState = 1;
									if (hexagramList.size() > 0) {
										if (!game.dialogPending) {
											showMessage("选择任意卦象镶嵌");
										}
									} else if (!game.dialogPending) {
										showMessage("无卦象可镶嵌");
									}
									if (game.progress.inPrologue == 1) {
										game.progress.pendingEvent = 5;
									}
								} else if (game.progress.pendingEvent != 7) {
									// The first confirm on a filled slot only opens the removal
									// dialog; the branches below run on the next confirm.
									if (!game.popupOpen) {
										closeMessage();
										showDialog("已镶嵌是否取出？消耗金币100", 0, 2);
										game.keyCode = 0;
									} else if (game.level + 1 == 72) {
										// Removal is free on stage 72; elsewhere it needs 100
										// gold, and a shortfall starts SMS action 1 instead.
										removeInlay(1);
									} else if (game.gold >= 100) {
										removeInlay(0);
									} else {
										inputAction = 0;
										game.inputHandled = false;
										closeDialog();
										game.smsState.selectAction(1);
										game.smsState.flag = 0;
										game.keyCode = 0;
										inputAction = 0;
									}
								}
							} else if (!game.dialogPending) {
								showMessage("已装备武器无法镶嵌");
							}
							game.keyCode = 0;
						}
					} else if (subMenu == 4) {
						// The first confirm asks to dismantle; equipped weapons are refused.
						if (!game.popupOpen) {
							if (!game.weapons[selectedWeapon].equipped) {
								closeMessage();
								showDialog("是否分解？", 0, 0);
							} else if (!game.dialogPending) {
								showMessage("已装备武器无法分解");
							}
							game.keyCode = 0;
						} else {
							// 分解武器
							inputAction = 0;
							// Second confirm: the dismantle and rebuild below.
							game.inputHandled = false;
							closeDialog();
							// Dismantling clears the weapon's grid slot and adds
							// dismantleYield[quality - 1] of items 6 and 7, creating stacks when none
							// exist.
							if (game.canStack(selectedId, selectedWeapon, game.weaponGrid)) {
								GameWorld.clearSlot(selectedWeapon, game.weaponGrid);
								if (game.hasItem(6, game.bagGrid)) {
									game.bagGrid[game.foundIndex][2] += dismantleYield[game.weapons[selectedWeapon].quality - 1];
								} else {
									game.applyEffect(6, 99, game.bagGrid, dismantleYield[game.weapons[selectedWeapon].quality - 1]);
								}
								if (game.hasItem(7, game.bagGrid)) {
									game.bagGrid[game.foundIndex][2] += dismantleYield[game.weapons[selectedWeapon].quality - 1];
								} else {
									game.applyEffect(7, 99, game.bagGrid, dismantleYield[game.weapons[selectedWeapon].quality - 1]);
								}
								game.weapons[selectedWeapon].reset();
								game.weapons[selectedWeapon].levelWaived = 0;
							}
							// Moves the cursor up when the last row was removed, as after item
							// use.
							if (game.weaponGrid[selectedWeapon][2] <= 0
									&& selectedRow >= itemList.size() - 1 && selectedRow > 0) {
								selectedRow--;
							}
							buildList(1);
							subMenu = 0;
							loadUi("wuqi.uid");
						}
					}
				}
			}
			// 商店界面
			if (game.screenId >= 28 && game.screenId <= 30) {
				// Sell screen 30. Without a popup, the cursor moves and confirm opens a quantity
				// dialog (items) or a price dialog (weapons). With the popup open, up and down
				// change the quantity and confirm sells.
				if (game.screenId != 29 && game.screenId != 28) {
					// 出售
					if (!game.popupOpen) {
						// The sell list always moves 5 rows per step.
						moveMenuCursor(5);
						if (inputAction == 16) {
							if (!game.popupOpen) {
								if (game.shopType == 0) {
									// Only item ids 0 to 7 with a positive price can be sold.
									if (selectedId <= 7) {
										if (itemPrices[selectedId] > 0 && rowCount > 0) {
											// Kind 100 lets up and down reach the quantity code
											// below.
											showDialog("数量", 100, 2);
											game.tradeQuantity = 1;
										}
									} else {
										showMessage("此道具不能卖");
									}
								} else if (selectedId >= 153) {
									// Weapons need a positive price and must not be equipped. The
									// price dialog has kind 0, so up and down never reach it and
									// the quantity stays 1.
									if (sellPrices[selectedId - 153] > 0
											&& !game.weapons[selectedWeapon].equipped) {
										if (rowCount > 0) {
											showDialog("价格：" + Integer.toString(sellPrices[selectedId - 153])
													+ "  是否卖出？", 0, 2);
											game.tradeQuantity = 1;
										}
									} else {
										showMessage("已装备武器无法卖出");
									}
								}
								// Confirm is used up here whatever was decided.
								inputAction = 0;
								game.inputHandled = false;
							}
						} else if (inputAction == 64) {
							// Back returns to the shop: the item shop through openShop, the weapon
							// shop through its buy/sell menu.
							closeMessage();
							game.counters[1] = 0;
							selectedRow = 0;
							game.screenId = returnScreen;
							if (game.shopType == 0) {
								game.openShop();
							} else {
								game.setMenuRect(221, 66, 198, 105);
								game.menuX = 105;
								game.menuY = 126;
								game.screenId = 32;
								loadUi("buysell.uid");
							}
							game.inputHandled = false;
							inputAction = 0;
						}
					}
					// This runs in the same call that may have just opened the dialog, but confirm
					// was already cleared, so a new dialog cannot sell on the frame it opens.
					if (game.popupOpen) {
						if (inputAction == 1) {
							// Quantity wraps from 1 to selectedCount and back.
							game.tradeQuantity++;
							if (game.tradeQuantity > selectedCount) {
								game.tradeQuantity = 1;
							}
							game.inputHandled = false;
						} else if (inputAction == 2) {
							game.tradeQuantity--;
							if (game.tradeQuantity <= 0) {
								game.tradeQuantity = selectedCount;
							}
							game.inputHandled = false;
						} else if (inputAction == 64) {
							closeDialog();
							inputAction = 0;
							game.inputHandled = false;
						} else if (inputAction == 16) {
							inputAction = 0;
							game.inputHandled = false;
							closeDialog();
							// The sale pays a tenth of the item price per unit: selling 4 of item
							// 0 (price 200) adds 80 gold.
							if (game.shopType == 0) {
								if (game.canStack(selectedId, selectedSlot, game.bagGrid)) {
									game.decreaseItem(selectedSlot, game.tradeQuantity, game.bagGrid);
								} else {
									GameWorld.clearSlot(selectedSlot, game.bagGrid);
								}
								// The price table is a short array, so the product is computed as
								// an int.
								game.gold += game.tradeQuantity * itemPrices[selectedId] / 10;
								game.refreshMoney();
								if (game.bagGrid[selectedSlot][2] <= 0
										&& selectedRow >= itemList.size() - 1 && selectedRow > 0) {
									selectedRow--;
								}
								buildList(0);
							} else {
								// A weapon sale clears its grid slot and resets the weapon before
								// paying the full sellPrices value.
								GameWorld.clearSlot(selectedWeapon, game.weaponGrid);
								game.weapons[selectedWeapon].reset();
								game.gold += game.tradeQuantity * sellPrices[selectedId - 153];
								game.refreshMoney();
								if (game.weaponGrid[selectedWeapon][2] <= 0
										&& selectedRow >= itemList.size() - 1 && selectedRow > 0) {
									selectedRow--;
								}
								buildList(1);
							}
						}
					}
				} else if (game.popupOpen && game.counters[45] >= 3 && !game.stopped) {
					// 购买确认
					if (inputAction == 1) {
						// Buy quantity wraps between 1 and 9. This block runs only after the popup
						// has been open 3 frames and while the game is not stopped.
						game.tradeQuantity++;
						if (game.tradeQuantity > 9) {
							game.tradeQuantity = 1;
						}
						game.inputHandled = false;
					} else if (inputAction == 2) {
						game.tradeQuantity--;
						if (game.tradeQuantity <= 0) {
							game.tradeQuantity = 9;
						}
						game.inputHandled = false;
					} else if (inputAction == 64) {
						closeDialog();
						inputAction = 0;
						game.inputHandled = false;
					} else if (inputAction == 16) {
						// Buying: items cost itemPrices[subMenu], doubled in buyMode 1; weapons
						// cost twice sellPrices of the shop weapon.
						game.inputHandled = false;
						inputAction = 0;
						closeDialog();
						if (game.shopType == 0) {
							if (buyMode == 1) {
								// Example: 3 of item 1 from the pause menu cost 3 * 600 * 2 = 3600
								// gold.
								if (game.gold < game.tradeQuantity * itemPrices[subMenu] * 2) {
									game.smsState.selectAction(1);
									game.smsState.flag = 0;
									game.keyCode = 0;
									inputAction = 0;
									showMessage("对不起，钱不够");
								} else {
									if (subMenu <= 7) {
										game.applyEffect(subMenu, game.baseValue, game.bagGrid, game.tradeQuantity);
									}
									// Gold is taken only if countItem reports the item in the bag
									// after applyEffect.
									if (game.countItem(subMenu, 99, game.bagGrid) != 0) {
										game.gold -= game.tradeQuantity * itemPrices[subMenu] * 2;
										if (!game.dialogPending) {
											showMessage("购买成功");
										}
									}
								}
							} else if (game.gold < game.tradeQuantity * itemPrices[subMenu]) {
								game.smsState.selectAction(1);
								game.smsState.flag = 0;
								game.keyCode = 0;
								inputAction = 0;
								showMessage("对不起，钱不够");
							} else {
								if (subMenu <= 7) {
									game.applyEffect(subMenu, game.baseValue, game.bagGrid, game.tradeQuantity);
								}
								if (game.countItem(subMenu, 99, game.bagGrid) != 0) {
									game.gold -= game.tradeQuantity * itemPrices[subMenu];
									if (!game.dialogPending) {
										showMessage("购买成功");
									}
								}
							}
							// Clears the chosen id after an item purchase.
							subMenu = 0;
						} else if (game.gold < game.tradeQuantity
								* sellPrices[game.shopWeapons[selectedRow].typeId - 1] * 2) {
							// A gold shortfall starts SMS action 1 and shows a message.
							game.smsState.selectAction(1);
							game.smsState.flag = 0;
							game.keyCode = 0;
							inputAction = 0;
							showMessage("对不起，钱不够");
						} else {
							// The shop stock entry plus 152 is the weapon item id, so entry 1
							// becomes id 153.
							game.applyEffect(subMenu + 152, 1, game.weaponGrid, game.tradeQuantity);
							if (game.countItem(subMenu + 152, 1, game.weaponGrid) != 0) {
								game.gold -= game.tradeQuantity
										* sellPrices[game.shopWeapons[selectedRow].typeId - 1] * 2;
								if (!game.dialogPending) {
									showMessage("购买成功");
								}
							}
						}
					}
				} else {
					// 购买列表
					if (!game.popupOpen) {
						// subMenu is reset to -1 on each frame without a popup, so a confirm below
						// sets it only for the row chosen in this frame.
						subMenu = -1;
						moveMenuCursor(5);
					}
					if (inputAction == 16) {
						if (game.screenId == 28) {
							// The item buy list maps the row through shopIds, and the weapon buy
							// list through this shop's stock row.
							subMenu = shopIds[selectedRow];
						} else {
							subMenu = shopStock[game.level - 40][selectedRow];
						}
						game.inputHandled = false;
						inputAction = 0;
					} else if (inputAction == 64) {
						// Back returns to the shop that opened the list: openShop for buyMode 0,
						// the pause menu for buyMode 1, and the buy/sell menu for the weapon shop.
						closeMessage();
						game.counters[1] = 0;
						selectedRow = 0;
						game.screenId = returnScreen;
						if (game.shopType == 0) {
							if (buyMode == 0) {
								game.openShop();
							} else {
								showPauseMenu();
							}
						} else {
							game.setMenuRect(221, 66, 198, 105);
							game.menuX = 105;
							game.menuY = 126;
							game.screenId = 32;
							loadUi("buysell.uid");
						}
						game.inputHandled = false;
						inputAction = 0;
					}
					// A chosen id opens the quantity dialog (items) or the price dialog (weapons)
					// in the same call.
					if (subMenu >= 0 && game.screenId != 35) {
						if (game.screenId == 28) {
							if (!game.popupOpen) {
								closeMessage();
								if (!game.popupOpen) {
									showDialog("数量", 100, 2);
								}
								game.tradeQuantity = 1;
							}
						} else if (!game.popupOpen) {
							closeMessage();
							if (!game.popupOpen) {
								showDialog("价格："
										+ Integer.toString(sellPrices[game.shopWeapons[selectedRow].typeId - 1] * 2)
										+ "  是否购买？", 0, 2);
							}
							game.tradeQuantity = 1;
						}
					}
				}
			}
			// Runs after the shop block each time; it does nothing unless the screen is 34.
			handleItemUse();
			// 法术快捷键设置
			if (game.screenId == 41) {
				// Keys 7 (55) and 9 (57) bind the focused magic row to that hotkey. Only unlocked
				// rows with [3] == -1 that are not bound yet can be bound.
				if (game.keyCode == 55) {
					closeMessage();
					if (game.skillGrid[selectedId][3] == -1) {
						if (game.skillGrid[selectedId][0] == 1 && game.skillGrid[selectedId][2] == -1) {
							game.skillGrid[selectedId][0] = 1;
							game.skillGrid[selectedId][2] = 7;
							// The previous row on the same hotkey is unbound.
							game.skillGrid[hotkey7Row][2] = -1;
							if (game.progress.inEndgame == 1) {
								game.progress.pendingEvent = 104;
							}
						} else if (game.skillGrid[selectedId][0] == 0) {
							if (!game.dialogPending) {
								showMessage("未开启");
							}
						} else if (!game.dialogPending) {
							showMessage("已装备");
						}
					} else if (!game.dialogPending) {
						showMessage("被动技能无法装备");
					}
				} else if (game.keyCode == 57) {
					closeMessage();
					if (game.skillGrid[selectedId][3] == -1) {
						if (game.skillGrid[selectedId][0] == 1 && game.skillGrid[selectedId][2] == -1) {
							game.skillGrid[selectedId][0] = 1;
							game.skillGrid[selectedId][2] = 9;
							// Unlike hotkey 7, hotkey 9 skips the unbind when its row is -1.
							if (hotkey9Row != -1) {
								game.skillGrid[hotkey9Row][2] = -1;
							}
							if (game.progress.inEndgame == 1) {
								game.progress.pendingEvent = 104;
							}
						} else if (game.skillGrid[selectedId][0] == 0) {
							if (!game.dialogPending) {
								showMessage("未开启");
							}
						} else if (!game.dialogPending) {
							showMessage("已装备");
						}
					} else if (!game.dialogPending) {
						showMessage("被动技能无法装备");
					}
				}
			}
			handleSkillLearn();
			handleInlayAction();
			// 音量
			if (game.screenId == 5) {
				// Actions 4 and 8 lower or raise the volume by 20, within 0 to 100.
				if (inputAction == 4) {
					volume -= 20;
					if (volume < 0) {
						volume = 0;
					}
					game.renderer.setVolume(volume);
				} else if (inputAction == 8) {
					volume += 20;
					if (volume > 100) {
						volume = 100;
					}
					game.renderer.setVolume(volume);
				}
			}
			// Either soft key leaves task screen 43 for play and opens a "start task" popup with
			// questStart set, so confirmDialog begins the quest.
			if (game.screenId == 43 && (game.keyCode == -6 || game.keyCode == -7)) {
				game.screenId = 13;
				currentUi = null;
				if (!game.popupOpen) {
					showDialog("开始任务", 0, 0);
				}
				game.questStart = true;
				game.keyCode = 0;
				inputAction = 0;
				game.inputHandled = false;
			}
			// Screen 44 closes only on key -7.
			if (game.screenId == 44 && game.keyCode == -7) {
				game.screenId = 13;
				currentUi = null;
				game.keyCode = 0;
				inputAction = 0;
				game.inputHandled = false;
			}
			// Back on the SMS menu returns to the pause menu.
			if (game.screenId == 24 && inputAction != 16 && inputAction == 64) {
				showPauseMenu();
			}
			// On screen 35, key -6 becomes 32, which is then passed to statusUi.
			if (game.screenId == 35 && game.keyCode == -6) {
				inputAction = 32;
			}
			// While a popup is open, only screens 14, 35 and 24 still pass keys to their widgets.
			if (!game.popupOpen || game.screenId == 14 || game.screenId == 35
					|| game.screenId == 24) {
				if (game.screenId == 26) {
					overlayUi.handleKey(inputAction);
				} else if (game.screenId == 35) {
					if (statusUi != null) {
						statusUi.handleKey(inputAction);
					}
				} else if (currentUi != null) {
					currentUi.handleKey(inputAction);
				}
			}
			// inputHandled stays set while a popup is open.
			if (!game.popupOpen) {
				game.inputHandled = false;
			}
		}
	}

	/**
	 * Opens game menu 26 and loads the hexagram texts and inlay costs once, so the hexagram
	 * screens can use them.
	 */
	public final void openGameMenu() {
		game.menuX = 105;
		game.menuY = 113;
		game.setMenuRect(182, 103, 280, 32);
		game.screenId = 26;
		if (hexagramTexts == null) {
			hexagramTexts = ShortTableReader.parseStringArray("/rwjx/gxgystr.txt");
		}
		if (inlayCosts == null) {
			inlayCosts = new ShortTableReader(ResourceLoader.open("/rwjx/gxxhshu.txt")).readShortMatrix();
		}
		// Six focusable entries, matching menu choices 0 to 5.
		overlayUi.focusCount = 6;
	}

	public final void leaveToMap() {
		// Before stage 41 this jumps to game.jumpStage through screen 2, restarting the load
		// counter; from stage 41 on it just resumes play on screen 13.
		if (game.level + 1 < 41) {
			game.level = game.jumpStage;
			game.screenId = 2;
			game.counters[0] = 0;
			game.menuActive = false;
		} else {
			game.screenId = 13;
			game.menuActive = false;
			currentUi = null;
		}
	}

	/**
	 * Screen 14 with seven focusable rows, matching pause choices 0 to 6.
	 */
	public final void showPauseMenu() {
		game.screenId = 14;
		game.setMenuRect(220, 40, 212, 40);
		game.menuX = 105;
		game.menuY = 54;
		loadUi("smspause.uid");
		currentUi.focusCount = 7;
	}

	public final void openWeaponMenu() {
		// Loads the hexagram judgments, texts and inlay costs once, because the slot view and
		// inlay screens read them.
		subMenu = 0;
		returnScreen = game.screenId;
		game.screenId = 27;
		if (hexagramJudgments == null) {
			hexagramJudgments = ShortTableReader.parseStringArray("/rwjx/gxsmstr.txt");
		}
		if (hexagramTexts == null) {
			hexagramTexts = ShortTableReader.parseStringArray("/rwjx/gxgystr.txt");
		}
		if (inlayCosts == null) {
			inlayCosts = new ShortTableReader(ResourceLoader.open("/rwjx/gxxhshu.txt")).readShortMatrix();
		}
		loadUi("wuqi.uid");
		buildList(1);
		game.counters[1] = 0;
		selectedRow = 0;
	}

	/**
	 * Shows columns 0 to 4 of the current side quest's text row.
	 */
	public final void refreshQuestPanel() {
		currentUi.findItem("label46").setText("");
		currentUi.findItem("label41").setText(game.quests.sideQuestTexts[game.quests.sideQuestIndex][0]);
		currentUi.findItem("label42").setText(game.quests.sideQuestTexts[game.quests.sideQuestIndex][1]);
		currentUi.findItem("label44").setText(game.quests.sideQuestTexts[game.quests.sideQuestIndex][2]);
		currentUi.findItem("label45").setText(game.quests.sideQuestTexts[game.quests.sideQuestIndex][3]);
		currentUi.findItem("textbox0").setText(game.quests.sideQuestTexts[game.quests.sideQuestIndex][4]);
	}

	/** 刷新关卡掉落面板 */
	public final void refreshDropPanel() {
		// Drop rows: elite stages show up to two boss item drops and a weapon drop, then a chest
		// drop. Normal stages show a minion drop (replaced by the elite drop when present), then
		// two chest drops.
		int secondChestIcon = 0;
		// Clears all drop rows before filling only those the stage's drop tables provide.
		currentUi.findItem("label39").setIcon(null);
		currentUi.findItem("label29").setText("");
		currentUi.findItem("label30").setText("");
		currentUi.findItem("label40").setIcon(null);
		currentUi.findItem("label31").setText("");
		currentUi.findItem("label32").setText("");
		currentUi.findItem("label41").setIcon(null);
		currentUi.findItem("label33").setText("");
		currentUi.findItem("label34").setText("");
		currentUi.findItem("label42").setIcon(null);
		currentUi.findItem("label35").setText("");
		currentUi.findItem("label36").setText("");
		// Elite stage rows: up to two head drops, one body drop, then one chest drop.
		if (game.elite) {
			if (game.headDrops[game.level].length != 0) {
				currentUi.findItem("label39").setIcon(game.itemImages[11]);
				// Head-drop values plus 88 index the hexagram names, body-drop values plus 152 the
				// weapon names, and chest values plus 9 the item names.
				currentUi.findItem("label29").setText(nameTable[game.headDrops[game.level][0] + 88]);
				currentUi.findItem("label30").setText("头目掉落");
			}
			if (game.headDrops[game.level].length > 1) {
				currentUi.findItem("label40").setIcon(game.itemImages[11]);
				currentUi.findItem("label31").setText(nameTable[game.headDrops[game.level][1] + 88]);
				currentUi.findItem("label32").setText("头目掉落");
			}
			if (game.bodyDrops[game.level].length != 0) {
				currentUi.findItem("label41").setIcon(
						game.itemImages[weaponImageIds[game.bodyDrops[game.level][0]] + 12]);
				currentUi.findItem("label33").setText(nameTable[game.bodyDrops[game.level][0] + 152]);
				currentUi.findItem("label34").setText("头目掉落");
			}
			currentUi.findItem("label42").setIcon(null);
			currentUi.findItem("label35").setText("");
			currentUi.findItem("label36").setText("");
			currentUi.findItem("label43").setIcon(null);
			currentUi.findItem("label37").setText("");
			currentUi.findItem("label38").setText("");
			int chestIcon = game.chestDrops[game.level][0] + 8 < 9
					|| game.chestDrops[game.level][0] + 8 > 28
					? game.chestDrops[game.level][0] + 8 >= 29
							&& game.chestDrops[game.level][0] + 8 <= 88 ? 10 : 0
					: 9;
			currentUi.findItem("label42").setIcon(game.itemImages[chestIcon]);
			currentUi.findItem("label35").setText(nameTable[game.chestDrops[game.level][0] + 9]);
			currentUi.findItem("label36").setText("宝箱掉落");
		} else {
			if (game.headDrops[game.level].length != 0) {
				currentUi.findItem("label39").setIcon(game.itemImages[11]);
				currentUi.findItem("label29").setText(nameTable[game.headDrops[game.level][0] + 88]);
				currentUi.findItem("label30").setText("小怪掉落");
			}
			// On normal stages a body drop replaces the first row's head-drop icon and text.
			if (game.bodyDrops[game.level].length != 0) {
				currentUi.findItem("label39").setIcon(
						game.itemImages[weaponImageIds[game.bodyDrops[game.level][0]] + 12]);
				currentUi.findItem("label29").setText(nameTable[game.bodyDrops[game.level][0] + 152]);
				currentUi.findItem("label30").setText("精英怪掉落");
			}
			int chestIcon = game.chestDrops[game.level][0] + 8 >= 9
					&& game.chestDrops[game.level][0] + 8 <= 28 ? 9
					: game.chestDrops[game.level][0] + 8 >= 29
							&& game.chestDrops[game.level][0] + 8 <= 88 ? 10 : 0;
			currentUi.findItem("label40").setIcon(game.itemImages[chestIcon]);
			currentUi.findItem("label31").setText(nameTable[game.chestDrops[game.level][0] + 9]);
			currentUi.findItem("label32").setText("宝箱掉落");
			// The second chest drop's icon follows the same book-range rule as the first,
			// defaulting to icon 0.
			if (game.chestDrops[game.level][1] + 8 >= 9
					&& game.chestDrops[game.level][1] + 8 <= 28) {
				secondChestIcon = 9;
			} else if (game.chestDrops[game.level][1] + 8 >= 29
					&& game.chestDrops[game.level][1] + 8 <= 88) {
				secondChestIcon = 10;
			}
			currentUi.findItem("label41").setIcon(game.itemImages[secondChestIcon]);
			currentUi.findItem("label33").setText(nameTable[game.chestDrops[game.level][1] + 9]);
			currentUi.findItem("label34").setText("宝箱掉落");
			currentUi.findItem("label43").setIcon(null);
			currentUi.findItem("label37").setText("");
			currentUi.findItem("label38").setText("");
		}
	}

	/** 确认弹窗后的处理（接任务、复活、存档、回血） */
	public final void confirmDialog() {
		// Runs on play screen 13 when not stopped. With no popup it opens the pause menu. With a
		// popup, one request is handled in this order: quest start, revive, save, heal.
		if (game.screenId == 13 && !game.stopped) {
			if (!game.popupOpen) {
				showPauseMenu();
				closeMessage();
			} else if (game.questStart) {
				// Before starting a quest, checks that the matching bag has a free cell.
				game.questStart = false;
				closeDialog();
				QuestTracker quests = game.quests;
				int row = 0;
				int weaponReward;
				while (true) {
					if (row >= quests.sideQuests.length) {
						weaponReward = 0;
						break;
					}
					// The weapon bag is checked when any side quest row matches this stage with
					// column 0 set and the current quest's column 6 is a weapon id (153 or more);
					// otherwise the item bag is checked.
					if (quests.game.level + 1 == quests.sideQuests[row][1] && quests.sideQuests[row][0] == 1
							&& quests.sideQuests[quests.sideQuestIndex][6] >= 153) {
						weaponReward = 1;
						break;
					}
					row++;
				}
				if (weaponReward != 0) {
					if (GameWorld.hasFreeSlot(game.weaponGrid)) {
						game.quests.beginQuest();
					} else if (!game.dialogPending) {
						showMessage("武器包格已满，无法接此任务");
					}
				} else if (GameWorld.hasFreeSlot(game.bagGrid)) {
					game.quests.beginQuest();
				} else if (!game.dialogPending) {
					showMessage("道具包格已满，无法接此任务");
				}
			} else if (game.reviveRequested) {
				// Waits until the popup has been open 3 frames before acting.
				if (game.counters[45] >= 3) {
					closeDialog();
					// Reviving uses the count at bagGrid[10][2] when above 0, otherwise 5000 gold.
					// With neither, SMS kind 3 is offered.
					if (game.bagGrid[10][2] <= 0 && game.gold < 5000) {
						game.smsState.selectAction(3);
						game.keyCode = 0;
						game.inputHandled = false;
					} else {
						// Revive restores full health and mana and sets cutscene.
						game.hero.health = game.maxStats[1];
						game.hero.mp = game.maxStats[2];
						game.cutscene = true;
						game.hero.action = 0;
						if (game.bagGrid[10][2] > 0) {
							game.decreaseItem(10, 1, game.bagGrid);
						} else {
							game.gold -= 5000;
						}
						game.reviveRequested = false;
					}
				}
			} else if (game.saveRequested) {
				// 存档
				if (game.counters[45] >= 3) {
					// Saving records the stage, uses save mode 0 and sets innStep back to 1.
					game.saveRequested = false;
					closeDialog();
					game.savedStage = game.level;
					game.saveMode = 0;
					game.saveManager.saveGame(1);
					if (!game.dialogPending) {
						showMessage("保存成功");
					}
					innStep = 1;
				}
			} else if (game.healRequested && game.counters[45] >= 3) {
				// Healing costs 200 gold and then chains straight into the save question with
				// innStep 0. A shortfall starts SMS action 1 instead.
				if (game.gold >= 200) {
					game.hero.health = game.maxStats[1];
					game.hero.mp = game.maxStats[2];
					game.gold -= 200;
					game.healRequested = false;
					closeDialog();
					innStep = 0;
					if (!game.popupOpen) {
						showDialog("是否存档", 0, 0);
					}
					game.keyCode = 0;
					game.saveRequested = true;
				} else {
					closeDialog();
					game.smsState.selectAction(1);
					game.smsState.flag = 0;
					game.healRequested = false;
				}
			}
			// The key and handled flag are cleared whichever branch ran.
			game.inputHandled = false;
			game.keyCode = 0;
		}
	}

	public final void openItemMenu() {
		// itemInfo is read again each time the item menu opens.
		returnScreen = game.screenId;
		itemInfo = null;
		itemInfo = ShortTableReader.parseStringTable("/rwjx/daoju.txt");
		game.screenId = 34;
		loadUi("item.uid");
		buildList(0);
		game.counters[1] = 0;
		selectedRow = 0;
	}

	/** 生成成就列表文字 */
	public final void buildAchievementTexts() {
		// Builds 23 lines. Each shows prefix + progress + suffix until its goal is met, then
		// prefix + finishText.
		achievementTexts = null;
		achievementTexts = new String[23];
		for (int i = 0; i < 23; i++) {
			// Entries 7 and 8 show skill levels 1 and 0 as progress until unlockCounts for them
			// turns non-zero.
			if (i == 7) {
				if (game.unlockCounts[i] == 0) {
					achievementTexts[i] = game.statTemplates[0][i] + game.skillLevels[1]
							+ game.statTemplates[3][i];
				} else {
					achievementTexts[i] = game.statTemplates[0][i] + finishText;
				}
			} else if (i == 8) {
				if (game.unlockCounts[i] == 0) {
					achievementTexts[i] = game.statTemplates[0][i] + game.skillLevels[0]
							+ game.statTemplates[3][i];
				} else {
					achievementTexts[i] = game.statTemplates[0][i] + finishText;
				}
			} else if (i < 5 && game.unlockCounts[i] == 0
					|| (i == 5 || i == 6) && game.unlockCounts[i] < 100
					|| i == 22 && game.unlockCounts[i] < 40
					|| i == 10 && game.unlockCounts[i] < 50
					|| i == 11 && game.unlockCounts[i] < 15
					|| i == 9 && game.unlockCounts[i] < 999
					|| i >= 12 && i <= 17 && game.unlockCounts[i] < 50
					|| i >= 18 && i <= 21 && game.unlockCounts[i] < 100) {
				// Goals: entries 0 to 4 need a count above 0, 5 and 6 need 100, 9 needs 999, 10
				// needs 50, 11 needs 15, 12 to 17 need 50, 18 to 21 need 100 and 22 needs 40. For
				// example, entry 10 at 20 shows the count.
				achievementTexts[i] = game.statTemplates[0][i] + game.unlockCounts[i]
						+ game.statTemplates[3][i];
			} else {
				achievementTexts[i] = game.statTemplates[0][i] + finishText;
			}
		}
	}

	public final void refreshAchievementPanel() {
		// Shows six rows from selectedRow: texts in labels 29 to 34 and the cursor icon in labels
		// 38 to 43. With top 17: 23 - 17 = 6, so rows 17 to 22 are shown.
		rowCount = 23;
		if (rowCount - selectedRow >= 6) {
			rowCount = selectedRow + 6;
		}
		for (int i = 0; i < 6; i++) {
			currentUi.findItem("label" + (i + 38)).setIcon(null);
		}
		for (int row = selectedRow; row < rowCount; row++) {
			currentUi.findItem("label" + (row + 29 - selectedRow)).setText(achievementTexts[row]);
			// counters[1] is the cursor; its row's detail texts go to labels 27 and 28.
			if (row == game.counters[1]) {
				currentUi.findItem("label27").setText(game.statTemplates[1][row]);
				currentUi.findItem("label28").setText(game.statTemplates[2][row]);
				currentUi.findItem("label" + (row + 38 - selectedRow)).setIcon(game.uiImages[11]);
			}
		}
	}

	/** 刷新卦象列表/镶嵌面板 */
	public final void refreshHexagramPanel() {
		// hexagramState 0 or 1 shows a 4-row window over the hexagram list. State 2 shows the inlay
		// cost panel for selectedHexagram.
		if (hexagramState <= 1) {
			// Window of up to four rows from selectedRow. When fewer than four remain, rowCount
			// stays the list size.
			rowCount = hexagramList.size();
			if (rowCount - selectedRow >= 4) {
				rowCount = selectedRow + 4;
			}
			for (int i = 0; i < 4; i++) {
				currentUi.findItem("label" + (i + 29)).setIcon(null);
				currentUi.findItem("label" + (i + 45)).setIcon(null);
			}
			for (int i = 0; i < 4; i++) {
				currentUi.findItem("label" + (i + 33)).setText("");
				currentUi.findItem("label" + (i + 41)).setText("");
			}
			currentUi.findItem("textbox0").setText("");
			// An empty list leaves all labels cleared.
			if (rowCount > 0) {
				for (int row = selectedRow; row < rowCount; row++) {
					int[] entry = (int[]) hexagramList.elementAt(row);
					currentUi.findItem(listLabels[0][row - selectedRow]).setIcon(game.itemImages[11]);
					// The "n/64" count is the position in this list, not the hexagram number.
					currentUi.findItem(listLabels[1][row - selectedRow]).setText(
							hexagramJudgments[entry[1] - 89] + " " + (row + 1) + "/64");
					// The cursor row sets selectedHexagram, which the inlay checks and the confirm
					// panel use.
					if (row == game.counters[1]) {
						currentUi.findItem("label" + (row + 45 - selectedRow)).setIcon(game.uiImages[11]);
						currentUi.findItem("textbox0").setTextColor(0);
						currentUi.findItem("textbox0").setText(hexagramTexts[entry[1] - 89]);
						selectedHexagram = entry[1] - 89;
					}
				}
			}
			return;
		}
		// Confirm panel for selectedHexagram: its name, position, judgment, costs and text.
		currentUi.findItem("label29").setIcon(null);
		currentUi.findItem("label33").setText("");
		currentUi.findItem("label41").setText("");
		currentUi.findItem("label55").setText("");
		currentUi.findItem("label53").setText("");
		currentUi.findItem("label54").setText("");
		currentUi.findItem("textbox0").setText("");
		currentUi.findItem("label29").setIcon(game.itemImages[11]);
		// Shows the cursor position out of 64 after the hexagram name.
		currentUi.findItem("label33").setText(
				nameTable[selectedHexagram + 89] + (game.counters[1] + 1) + "/64");
		currentUi.findItem("label41").setText("卦辞：" + hexagramJudgments[selectedHexagram]);
		currentUi.findItem("label56").setIcon(game.itemImages[6]);
		currentUi.findItem("label57").setIcon(game.itemImages[7]);
		short goldCost = inlayCosts[selectedHexagram][2];
		if (game.level + 1 == 72) {
			// Stage 72 shows a zero gold cost; the shared inlayCosts keeps its value.
			goldCost = 0;
		}
		currentUi.findItem("label55").setText("花费：" + goldCost + "铜币");
		short yinCost;
		short yangCost;
		if (game.level + 1 == 72) {
			yinCost = 0;
			yangCost = 0;
		} else {
			yangCost = inlayCosts[selectedHexagram][0];
			yinCost = inlayCosts[selectedHexagram][1];
		}
		// Each material shows the cost, then the bag count or 0 when none is held.
		if (game.hasItem(6, game.bagGrid)) {
			currentUi.findItem("label53").setText("阳玉X" + yangCost + "(" + game.itemCount(6) + ")");
		} else {
			currentUi.findItem("label53").setText("阳玉X" + yangCost + "(0)");
		}
		if (game.hasItem(7, game.bagGrid)) {
			currentUi.findItem("label54").setText("阴玉X" + yinCost + "(" + game.itemCount(7) + ")");
		} else {
			currentUi.findItem("label54").setText("阴玉X" + yinCost + "(0)");
		}
		currentUi.findItem("textbox0").setTextColor(-10874345);
		currentUi.findItem("textbox0").setText(hexagramTexts[selectedHexagram]);
	}

	/** 刷新学习法术面板 */
	public final void refreshLearnPanel() {
		// Ten rows per page, four visible from selectedRow. Page p, row r stands for skill-book id
		// 9 + 10p + r, so page 2 row 3 is id 32.
		rowCount = 10;
		if (rowCount - selectedRow >= 4) {
			rowCount = selectedRow + 4;
		}
		for (int i = 0; i < 4; i++) {
			currentUi.findItem("label" + (i + 140)).setIcon(null);
			currentUi.findItem("label" + (i + 136)).setText("");
			currentUi.findItem("label" + (i + 144)).setIcon(null);
			// Page icons: page 0 uses image 28, page 1 image 32, pages 2 to 4 images 25 to 27 and
			// pages 5 to 7 images 29 to 31.
			if (learnPage == 0) {
				currentUi.findItem("label" + (i + 144)).setIcon(game.uiImages[28]);
			} else if (learnPage == 1) {
				currentUi.findItem("label" + (i + 144)).setIcon(game.uiImages[32]);
			} else if (learnPage != 2 && learnPage != 3 && learnPage != 4) {
				currentUi.findItem("label" + (i + 144)).setIcon(game.uiImages[learnPage + 24]);
			} else {
				currentUi.findItem("label" + (i + 144)).setIcon(game.uiImages[learnPage + 23]);
			}
		}
		currentUi.findItem("label67").setText("");
		currentUi.findItem("textbox0").setText("");
		currentUi.findItem("label154").setText("" + game.gold);
		for (int row = selectedRow; row < rowCount; row++) {
			// The price column uses the same row * 100 + 1000 rule that handleSkillLearn charges.
			currentUi.findItem("label" + (row + 136 - selectedRow)).setText("" + (row * 100 + 1000));
			// Learn state text comes from learnTable at the row's book id.
			currentUi.findItem("label" + (row + 149 - selectedRow)).setText(
					"" + learnStates[game.learnTable[row + 9 + learnPage * 10]]);
			// The cursor row sets learnSelection, the learnTable index handleSkillLearn checks,
			// and shows that page's book description from itemInfo row learnPage + 9.
			if (row == game.counters[1]) {
				currentUi.findItem("label" + (row + 140 - selectedRow)).setIcon(game.uiImages[10]);
				currentUi.findItem("label67").setText("" + nameTable[row + 9 + learnPage * 10]);
				currentUi.findItem("textbox0").setText("" + itemInfo[learnPage + 9][0]);
				learnSelection = row + 9 + learnPage * 10;
			}
		}
	}
}
