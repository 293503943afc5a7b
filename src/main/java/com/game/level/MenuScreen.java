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
 * gameState.screenId, and key input is reduced to the bit codes in inputAction before each screen
 * handler runs.
 */
public final class MenuScreen implements ActionListener {

	String pageKey;
	String[][] pageCache;
	String[][] itemInfo;
	int volume;
	int returnScreen;
	int entryMode;
	short[][] mapRegions;
	int mapDirty;
	/** 飘字数字：[数值, x, y, 帧数, 样式, 计数] */
	short[][] floatingNumbers;
	int[][] slotLevels;
	int auxValue;
	int frameIndex, mode, slotIndex;
	int maxUnlockedMap;
	int lastDrawX;
	int lastDrawY;
	private short[] sellPrices;
	private String[] hexagramTexts;
	private short[][] inlayCosts;
	private StringBuffer messageBuffer;
	private int mapIndex;
	private String[] achievementTexts;
	private int iconIndex;
	private String physicalDiffText;
	private String magicDiffText;
	int equippedCellX;
	int equippedCellY;
	private int listLimit;
	private int selectedSlot;
	private int selectedInlaySlot;
	private int selectedHexagram;
	private int selectedCount;
	private int weaponRow;
	private int numberLength;
	private int currentValue;
	private int remainderValue;
	private int carryValue;
	private int carryRemainder;
	private int firstDigitPos;
	private int powerResult;
	private int numberValue;
	Vector itemList;
	Vector hexagramList;
	int inputAction;
	public int selectedRow;
	public int rowCount;
	public int selectedId;
	public int selectedWeapon;
	public int equippedIndex;
	int focusedWeapon;
	byte savedSelection;
	public int buyMode;
	String[] nameTable;
	String[] hexagramJudgments;
	short[][] shopStock;
	short[][] mapItems;
	int defaultLimit = 40;
	private String[] clearLabels = { "label57", "label58", "label59",
			"label60", "label61", "label62" };
	private String[][] rowIconLabels = { { "label70", "label71", "label72",
			"label73", "label74", "label75", "label76", "label77", "label78",
			"label79", "label80", "label81", "label82", "label83", "label84",
			"label85", "label86", "label87", "label88", "label89" } };
	private String[][] statLabels = {
			{ "label70", "label71", "label72", "label73", "label74", "label75" },
			{ "label33" },
			{ "label33", "label34", "label35", "label36", "label37", "label38" } };
	private String[][] rowCursorLabels = { { "label45", "label46", "label47",
			"label48", "label49", "label50", "label51", "label52", "label53",
			"label54", "label55", "label56", "label57", "label58", "label59",
			"label60", "label61", "label62", "label63", "label64" } };
	private String[][] skillSlotLabels = { { "label28", "label34", "label40" },
			{ "label25", "label31", "label37" },
			{ "label27", "label33", "label39" },
			{ "label26", "label32", "label38" } };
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
	public short[] itemPrices = { 200, 600, 1500, 300, 800, 1800, 200, 200 };
	String[] magicNames = { "鬼塚剑式", "风卷残云", "铁狱剑式", "飞雁剑法", "巽离神火",
			"羿神剑式", "摄魂归窍", "啸空剑法" };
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
	String[] storyHints = { "去秦国渭水找若叶", "铲除乱坟岗的恶鬼", "追寻若叶",
			"去吴国找欧冶子", "取七星泉水", "去帮助伍子胥攻打楚国", "探寻出路" };
	private String[] mapNames = { "下蔡", "商丘", "新郑", "气霖窟", "成周", "邵家堡",
			"义渠", "乌氏塚", "王城", "奕麟穴", "楚丘", "钟吾", "琅琊", "临淄", "七星山",
			"逼阳", "新蔡", "郢都", "皇太陵", "菱城", "玄皓劫" };
	int[] levelTable;
	private String[] touchHints;
	String[] keyHints;
	public String[] storyText;
	public String[] gameInfoText;
	private int[] shopIds;
	int[] weaponImageIds;
	public int subMenu;
	private int hexagramState;
	public Item currentUi;
	public Item loadingUi;
	public Item overlayUi;
	public Item statusUi;
	byte[] mapVisited;
	int innStep;
	private int mapState;
	int currentMap;
	private short mapHintFlag;
	private int selectedMap;
	public boolean onMapSpot;
	private int[][] stageMap;
	byte storyIndex;
	private int[] attrIndex;
	String finishText;
	int learnPage;
	private String[] learnStates;
	private int learnSelection;
	int hotkey7Row;
	int hotkey9Row;
	private int[] dismantleYield;
	private int[] qualityColors;
	GameWorld gameState;
	public WidgetLoader widgetLoader;

	public MenuScreen(GameWorld gameState) {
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
		subMenu = -1;
		hexagramState = -1;
		currentUi = null;
		loadingUi = null;
		overlayUi = null;
		statusUi = null;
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
		hotkey9Row = 1;
		dismantleYield = new int[] { 2, 4, 6, 8 };
		qualityColors = new int[] { 7372944, 1122794, 32768, 13111274 };
		this.gameState = gameState;
		this.widgetLoader = WidgetLoader.getInstance(this);
		WidgetLoader.initDesign();
		WidgetLoader.setResolver(new ImageResolver(this));
		if (loadingUi == null) {
			loadingUi = widgetLoader.loadScreen("/ui/loading.uid");
		}
	}

	private void handleEventResult() {
		if (gameState.smsState.action == 0) {
			if (gameState.smsState.received[0] > 0) {
				if (gameState.level != 5 && gameState.smsState.savedState != 13) {
					mapVisited[0] = 1;
					gameState.mapCleared = 0;
					gameState.targetMap = -1;
					gameState.applyEffect(0, gameState.baseValue, gameState.bagGrid, 10);
					gameState.applyEffect(3, gameState.baseValue, gameState.bagGrid, 10);
					loadWorldMap(1);
				} else {
					gameState.screenId = 13;
				}
			} else {
				gameState.openMainMenu(1);
			}
		} else {
			gameState.screenId = gameState.smsState.savedState;
			if (gameState.smsState.action != 6 && gameState.smsState.action != 7
					&& gameState.smsState.action != 1) {
				gameState.setMenuRect(182, 57, 260, 37);
				gameState.menuX = 105;
				gameState.menuY = 64;
				gameState.screenId = 24;
				loadUi("smsmenu.uid");
				gameState.menuChoice[0] = 0;
				currentUi.focusCount = 7;
				currentUi.selected = savedSelection;
			} else if (gameState.smsState.action != 6 && gameState.smsState.action == 1
					&& gameState.smsState.flag == 1) {
				gameState.setMenuRect(182, 57, 260, 37);
				gameState.menuX = 105;
				gameState.menuY = 64;
				gameState.screenId = 24;
				loadUi("smsmenu.uid");
				gameState.menuChoice[0] = 0;
				currentUi.focusCount = 7;
				currentUi.selected = savedSelection;
			}
		}
	}

	private void handleInlayAction() {
		if (gameState.screenId == 42) { // 卦象镶嵌界面
			if (inputAction == 16) {
				if (hexagramState != 0) {
					if (hexagramState == 1) { // 处于卦象列表
						if (hexagramList.size() > 0) {
							int slot = 0;
							int found;
							// Linear scan over the weapon's used slots. found stays 0 when the
							// loop runs off the end, which also covers a weapon with slotCount 0.
							while (true) {
								if (slot >= gameState.weapons[selectedWeapon].slotCount) {
									found = 0;
									break;
								}
								if (gameState.weapons[selectedWeapon].slots[slot][0] == 1
										&& gameState.weapons[selectedWeapon].slots[slot][1] == selectedHexagram + 89) {
									found = 1;
									break;
								}
								slot++;
							}
							if (found != 0) {
								if (!gameState.dialogPending) {
									showMessage("此武器已镶嵌此卦象");
								}
								return;
							}
							int index = 0;
							int conflict;
							while (true) {
								if (index >= gameState.weapons[selectedWeapon].slotCount) {
									conflict = 0;
									break;
								}
								// Hexagrams 38 to 42 are the doubling ones. Their slot ids are
								// hexagram + 89, so 127 to 131. A weapon may hold only one of them,
								// and any of those ids already in a slot blocks a second one.
								if ((selectedHexagram == 38 || selectedHexagram == 39 || selectedHexagram == 40
										|| selectedHexagram == 41 || selectedHexagram == 42)
										&& gameState.weapons[selectedWeapon].slots[index][0] == 1
										&& (gameState.weapons[selectedWeapon].slots[index][1] == 127
												|| gameState.weapons[selectedWeapon].slots[index][1] == 128
												|| gameState.weapons[selectedWeapon].slots[index][1] == 129
												|| gameState.weapons[selectedWeapon].slots[index][1] == 130
												|| gameState.weapons[selectedWeapon].slots[index][1] == 131)) {
									conflict = 1;
									break;
								}
								index++;
							}
							if (conflict != 0) {
								if (!gameState.dialogPending) {
									showMessage("武器只能镶嵌一种倍化");
								}
								return;
							}
							loadUi("xiangqian.uid");
							hexagramState = 2;
							inputAction = 0;
							if (gameState.progress.inPrologue == 1) {
								gameState.progress.pendingEvent = 6;
							}
							return;
						}
						if (!gameState.dialogPending) {
							showMessage("无卦象可镶嵌");
						}
					} else if (hexagramState == 2) { // 镶嵌确认
						if (!gameState.popupOpen) {
							// Stage 72 (stage + 1 == 72) skips every material and gold check and
							// goes straight to the confirm dialog. The matching branch below also
							// skips deduction and the effect.
							if (gameState.level + 1 != 72) {
								// inlayCosts row layout as used here: [0] is the amount of item 6,
								// [1] is the amount of item 7, [2] is gold. The same gold test is
								// repeated inside so the messages can tell missing materials apart
								// from missing gold.
								if (gameState.hasItem(6, gameState.bagGrid)
										&& gameState.hasItem(7, gameState.bagGrid)
										&& gameState.gold >= inlayCosts[selectedHexagram][2]) {
									if (gameState.bagGrid[gameState.findItem(6, gameState.bagGrid)][2] >= inlayCosts[selectedHexagram][0]
											&& gameState.bagGrid[gameState.findItem(7, gameState.bagGrid)][2] >= inlayCosts[selectedHexagram][1]
											&& gameState.gold >= inlayCosts[selectedHexagram][2]) {
										closeMessage();
										if (!gameState.popupOpen) {
											showDialog("是否镶嵌？", 0, 0);
										}
										gameState.keyCode = 0;
									} else if (gameState.gold >= inlayCosts[selectedHexagram][2]) {
										if (!gameState.dialogPending) {
											showMessage("材料不足");
										}
									} else {
										// Not enough gold opens SMS purchase kind 1 rather than
										// showing a message. flag 0 keeps handleEventResult from
										// reopening the SMS menu afterwards.
										gameState.smsState.selectAction(1);
										gameState.smsState.flag = 0;
										gameState.keyCode = 0;
										inputAction = 0;
									}
								} else if (gameState.gold >= inlayCosts[selectedHexagram][2]) {
									if (!gameState.dialogPending) {
										showMessage("材料不足");
									}
								} else {
									gameState.smsState.selectAction(1);
									gameState.smsState.flag = 0;
									gameState.keyCode = 0;
									inputAction = 0;
								}
							} else {
								closeMessage();
								if (!gameState.popupOpen) {
									showDialog("是否镶嵌？", 0, 0);
								}
								gameState.keyCode = 0;
							}
						} else {
							inputAction = 0;
							gameState.inputHandled = false;
							closeDialog();
							gameState.screenId = 27;
							loadUi("wuqishow.uid");
							gameState.counters[1] = 0;
							gameState.setMenuRect(76, 122, 269, 44);
							gameState.menuX = 50;
							gameState.menuY = 122;
							subMenu = 3;
							selectedRow = selectedWeapon;
							if (gameState.level + 1 != 72) {
								if (gameState.hasItem(6, gameState.bagGrid)) {
									gameState.consumeItem(6, gameState.bagGrid, inlayCosts[selectedHexagram][0]);
								}
								if (gameState.hasItem(7, gameState.bagGrid)) {
									gameState.consumeItem(7, gameState.bagGrid, inlayCosts[selectedHexagram][1]);
								}
								gameState.gold -= inlayCosts[selectedHexagram][2];
							}
							gameState.weapons[selectedWeapon].slots[selectedInlaySlot][0] = 1;
							gameState.weapons[selectedWeapon].slots[selectedInlaySlot][1] = selectedHexagram + 89;
							// Slot id 152 (hexagram 63) sets levelWaived, which removes the level
							// requirement: the weapon panels then show "需要等级：1" and equipping
							// skips the level check. removeInlay clears it again.
							if (gameState.weapons[selectedWeapon].slots[selectedInlaySlot][1] == 152
									&& gameState.weapons[selectedWeapon].slots[selectedInlaySlot][0] == 1) {
								gameState.weapons[selectedWeapon].levelWaived = 1;
							}
							// Marks the slot's bonus category as active for this slot. removeInlay
							// resets the same cell to -1.
							gameState.weapons[selectedWeapon].bonusFlags[gameState.weapons[selectedWeapon].slotBonus[selectedInlaySlot]][selectedInlaySlot] = 1;
							// Dropping attrCache forces the stats to be recomputed after the slot
							// change.
							gameState.attrCache = null;
							gameState.updateEquip(selectedWeapon, 0, selectedInlaySlot);
							if (gameState.level + 1 != 72) {
								gameState.showFx(10, 50);
							}
							if (!gameState.dialogPending) {
								showMessage("镶嵌成功");
							}
							// Tutorial step: pendingEvent 7 lets the back key leave the weapon
							// screens while inPrologue is 1.
							gameState.progress.pendingEvent = 7;
						}
					}
				}
			} else if (inputAction == 64) {
				if (hexagramState == 0) {
					gameState.screenId = 40;
				} else if (hexagramState == 1) {
					// During the prologue, back from the hexagram list is ignored so the tutorial
					// cannot be left mid-step.
					if (gameState.progress.inPrologue != 1) {
						gameState.screenId = 27;
						loadUi("wuqishow.uid");
						gameState.counters[1] = 0;
						gameState.setMenuRect(76, 122, 269, 44);
						gameState.menuX = 50;
						gameState.menuY = 122;
						subMenu = 3;
						selectedRow = selectedWeapon;
					}
				} else if (hexagramState == 2) {
					if (!gameState.popupOpen) {
						if (gameState.progress.inPrologue != 1) {
							loadUi("zhouyi.uid");
							gameState.menuX = 61;
							gameState.menuY = 56;
							gameState.setMenuRect(80, 44, 479, 39);
							hexagramState = 1;
						}
					} else {
						inputAction = 0;
						gameState.inputHandled = false;
						closeDialog();
					}
				}
			}
		}
	}

	private void handleItemUse() {
		if (gameState.screenId == 34) {
			if (!gameState.popupOpen) {
				if (inputAction == 16 && rowCount > 0) {
					if (gameState.bagGrid[selectedSlot][1] == 6
							|| gameState.bagGrid[selectedSlot][1] == 7) {
						if (!gameState.dialogPending) {
							showMessage("不可使用");
						}
					} else {
						closeMessage();
						if (!gameState.popupOpen) {
							showDialog("使用道具" + nameTable[gameState.bagGrid[selectedSlot][1]], 102, 1);
						}
					}
					gameState.keyCode = 0;
				}
			} else if (inputAction == 64) {
				inputAction = 0;
				gameState.inputHandled = false;
				closeDialog();
			} else if (inputAction == 16) {
				inputAction = 0;
				gameState.inputHandled = false;
				closeDialog();
				if (gameState.bagGrid[selectedSlot][1] < 6) {
					// Stackable entries lose one unit and single entries are cleared. This runs
					// only for ids below 6, before the effect is chosen below. The effect still
					// reads bagGrid[selectedSlot][1], so it relies on clearSlot not changing the
					// id read next.
					if (gameState.canStack(selectedId, selectedSlot, gameState.bagGrid)) {
						gameState.decreaseItem(selectedSlot, 1, gameState.bagGrid);
					} else {
						GameWorld.clearSlot(selectedSlot, gameState.bagGrid);
					}
				}
				if (gameState.bagGrid[selectedSlot][1] == 0) {
					// Potions restore a share of the maximum with integer division. With
					// maxStats[1] = 500, ids 0/1/2 give 100, 250 and 350 hp. Ids 3 to 5 do the
					// same for mp with maxStats[2].
					gameState.hero.health += gameState.maxStats[1] * 2 / 10;
					gameState.refreshHp(1);
				} else if (gameState.bagGrid[selectedSlot][1] == 1) {
					gameState.hero.health += gameState.maxStats[1] * 5 / 10;
					gameState.refreshHp(1);
				} else if (gameState.bagGrid[selectedSlot][1] == 2) {
					gameState.hero.health += gameState.maxStats[1] * 7 / 10;
					gameState.refreshHp(1);
				} else if (gameState.bagGrid[selectedSlot][1] == 3) {
					gameState.hero.mp += gameState.maxStats[2] * 2 / 10;
					gameState.refreshMp(1);
				} else if (gameState.bagGrid[selectedSlot][1] == 4) {
					gameState.hero.mp += gameState.maxStats[2] * 5 / 10;
					gameState.refreshMp(1);
				} else if (gameState.bagGrid[selectedSlot][1] == 5) {
					gameState.hero.mp += gameState.maxStats[2] * 7 / 10;
					gameState.refreshMp(1);
				} else if (gameState.bagGrid[selectedSlot][1] >= 9
						&& gameState.bagGrid[selectedSlot][1] <= 88) {
					// 技能书：提升对应技能等级
					gameState.skillLevels[1] = readSkillBook(gameState.skillLevels[1], 9, 18);
					gameState.skillLevels[0] = readSkillBook(gameState.skillLevels[0], 19, 28);
					gameState.skillGrid[0][4] = readSkillBook(gameState.skillGrid[0][4], 29, 38);
					gameState.skillGrid[1][4] = readSkillBook(gameState.skillGrid[1][4], 39, 48);
					// Ids 49, 59, 69 and 79, the first book of their blocks, apply a buff and
					// consume the slot instead of raising a level.
					if (gameState.bagGrid[selectedSlot][1] == 49) {
						gameState.setSlot(2, -1, 1, -1, 1);
						GameWorld.clearSlot(selectedSlot, gameState.bagGrid);
					} else {
						gameState.skillGrid[2][4] = readSkillBook(gameState.skillGrid[2][4], 49, 58);
					}
					if (gameState.bagGrid[selectedSlot][1] == 59) {
						gameState.setSlot(4, -1, 1, -1, 1);
						GameWorld.clearSlot(selectedSlot, gameState.bagGrid);
					} else {
						gameState.skillGrid[4][4] = readSkillBook(gameState.skillGrid[4][4], 59, 68);
					}
					if (gameState.bagGrid[selectedSlot][1] == 69) {
						gameState.setSlot(5, -1, 1, -1, 1);
						GameWorld.clearSlot(selectedSlot, gameState.bagGrid);
					} else {
						gameState.skillGrid[5][4] = readSkillBook(gameState.skillGrid[5][4], 69, 78);
					}
					if (gameState.bagGrid[selectedSlot][1] == 79) {
						gameState.setSlot(6, -1, 1, -1, 1);
						GameWorld.clearSlot(selectedSlot, gameState.bagGrid);
					} else {
						gameState.skillGrid[6][4] = readSkillBook(gameState.skillGrid[6][4], 79, 88);
					}
					// Re-selecting the active weapon and skill recomputes the derived values after
					// a level change.
					gameState.selectWeapon(gameState.currentPose);
					gameState.selectSkill(gameState.skillSelection);
				}
				// Clamp after healing so hp and mp never exceed their maxima.
				if (gameState.hero.health >= gameState.maxStats[1]) {
					gameState.hero.health = gameState.maxStats[1];
				}
				if (gameState.hero.mp >= gameState.maxStats[2]) {
					gameState.hero.mp = gameState.maxStats[2];
				}
				// When the last row's stack has run out, move the cursor up one so it stays on an
				// existing row after the list is rebuilt. Row 0 is never decremented.
				if (gameState.bagGrid[selectedSlot][2] <= 0
						&& selectedRow >= itemList.size() - 1 && selectedRow > 0) {
					selectedRow--;
				}
				buildList(0);
			}
		}
	}

	private void handleSkillLearn() {
		if (gameState.screenId == 45) {
			if (!gameState.popupOpen) {
				if (inputAction == 16) { // 学习法术
					closeMessage();
					// learnTable values: 0 means not unlocked, 1 means learnable, 2 means already
					// learned. These match learnStates.
					if (gameState.learnTable[learnSelection] == 1) {
						if (!gameState.popupOpen) {
							// Learning cost is counters[1] * 100 + 1000, the cursor row. Row 3
							// costs 1300, the same figure refreshLearnPanel shows in the price
							// column.
							showDialog("是否升级法术需要" + (gameState.counters[1] * 100 + 1000), 102, 1);
						}
					} else if (gameState.learnTable[learnSelection] == 2) {
						if (!gameState.dialogPending) {
							showMessage("法术已学习");
						}
					} else if (!gameState.dialogPending) {
						showMessage("法术未开启");
					}
					gameState.keyCode = 0;
				} else if (inputAction == 64) { // 返回
					closeMessage();
					closeMessage();
					gameState.counters[1] = 0;
					selectedRow = 0;
					learnSelection = 0;
					gameState.screenId = returnScreen;
					gameState.openShop();
					gameState.inputHandled = false;
					inputAction = 0;
				}
			} else if (inputAction == 16) {
				closeDialog();
				closeMessage();
				if (gameState.gold >= gameState.counters[1] * 100 + 1000) {
					if (gameState.learnTable[learnSelection] == 1) {
						gameState.learnSkill(learnSelection, 1);
						// Gold is only taken when learnSkill did not report -1, so a failed learn
						// costs nothing.
						if (gameState.learnResult != -1) {
							// 法术学习花费 = 行号*100 + 1000
							gameState.gold -= gameState.counters[1] * 100 + 1000;
						}
					} else if (gameState.learnTable[learnSelection] == 2) {
						if (!gameState.dialogPending) {
							showMessage("法术已学习");
						}
					} else if (!gameState.dialogPending) {
						showMessage("法术未开启");
					}
				} else {
					// Too little gold opens SMS purchase kind 1 instead of learning.
					gameState.smsState.selectAction(1);
					gameState.smsState.flag = 0;
					gameState.keyCode = 0;
					inputAction = 0;
				}
				inputAction = 0;
				gameState.inputHandled = false;
			} else if (inputAction == 64) { // 返回
				closeDialog();
			}
			if (!gameState.popupOpen) {
				// Left/right (key codes 52/-3 and 54/-4) turn the eight learn pages, wrapping from
				// 0 to 7 and from 7 to 0.
				if (gameState.keyCode == 52 || gameState.keyCode == -3) {
					closeMessage();
					learnPage--;
					if (learnPage < 0) {
						learnPage = 7;
					}
				} else if (gameState.keyCode == 54 || gameState.keyCode == -4) {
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
	 * Vertical list scrolling for windowed lists. counters[1] is the absolute cursor and
	 * selectedRow the first visible row. shift is the window height minus one. kind 2 gives 23
	 * entries (0..22) and kind 3 gives 10 (0..9); any other kind keeps the previous listLimit.
	 */
	private void scrollSelection(int shift, int kind) {
		if (kind == 2) {
			listLimit = 22;
		} else if (kind == 3) {
			listLimit = 9;
		}
		if (gameState.keyCode == 50 || gameState.keyCode == -1) {
			closeMessage();
			gameState.counters[1]--;
			if (gameState.counters[1] < 0) {
				// Wrapping upward from the top jumps to the last entry and scrolls so that it ends
				// the window. With listLimit 22 and shift 5, the first visible row becomes 17.
				gameState.counters[1] = listLimit;
				selectedRow = gameState.counters[1] - shift;
				if (selectedRow < 0) {
					selectedRow = 0;
				}
			} else if (gameState.counters[1] < selectedRow) {
				selectedRow = gameState.counters[1];
			}
		} else if (gameState.keyCode == 56 || gameState.keyCode == -2) {
			closeMessage();
			gameState.counters[1]++;
			if (gameState.counters[1] >= listLimit + 1) {
				gameState.counters[1] = 0;
				selectedRow = 0;
			} else if (gameState.counters[1] - selectedRow > shift) {
				selectedRow = gameState.counters[1] - shift;
			}
		}
		// Any navigation dismisses a pending message immediately.
		if (gameState.dialogPending) {
			gameState.counters[45] = 0;
			gameState.counters[46] = 0;
			gameState.dialogPending = false;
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
		currentValue = value;
		remainderValue = value;
		firstDigitPos = 0;
		// Style 1 advances a per-slot frame counter. Every fifth frame ([5] % 5 == 1) uses the
		// smaller 15x21 strip instead of the 21x31 one, which makes the number pulse.
		if (floatingNumbers[slot][4] == 1) {
			numberLength = digitCount(value);
			floatingNumbers[slot][5]++;
		}

		// 从高位向低位除
		for (int digit = digits; digit > 0; digit--) {
			// powerOfTen(digit) is 10^(digit-1), so this isolates the current digit. The remainder
			// keeps the lower digits for the next pass.
			currentValue /= powerOfTen(digit); // 当前高位数字
			remainderValue %= powerOfTen(digit); // 剩余低位
			// The last digit is always drawn, so a value of 0 still shows one "0".
			if (currentValue <= 0 && digit != 1) {
				// 高位是 0 时，只有更高位有数字才绘制
				carryValue = value;
				carryRemainder = value;
				boolean hasHigherDigit = false;
				// Looks for any non-zero digit above the current one to decide whether this zero
				// is a leading zero.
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
					// Styles 2 and up index effectImages[style - 2] with 9x11 glyphs spaced 10
					// pixels apart. The other styles use 16-pixel spacing.
					if (floatingNumbers[slot][4] >= 2) {
						gameState.renderer.drawImageRegion(
								gameState.effectImages[floatingNumbers[slot][4] - 2],
								currentValue * 9, 0, 9, 11, (firstDigitPos - digit) * 10 + x, y,
								0, -gameState.cameraX, -gameState.cameraY);
					} else if (floatingNumbers[slot][4] == 1 && floatingNumbers[slot][5] % 5 != 1) {
						gameState.renderer.drawImageRegion(gameState.effectImages[1],
								currentValue * 21, 0, 21, 31, (firstDigitPos - digit) * 16 + x, y,
								0, -gameState.cameraX, -gameState.cameraY);
					} else {
						gameState.renderer.drawImageRegion(gameState.effectImages[2],
								currentValue * 15, 0, 15, 21, (firstDigitPos - digit) * 16 + x, y,
								0, -gameState.cameraX, -gameState.cameraY);
					}
				}
			} else {
				if (firstDigitPos == 0) {
					firstDigitPos = digit;
				}
				if (floatingNumbers[slot][4] >= 2) {
					gameState.renderer.drawImageRegion(
							gameState.effectImages[floatingNumbers[slot][4] - 2],
							currentValue * 9, 0, 9, 11, (firstDigitPos - digit) * 10 + x, y, 0,
							-gameState.cameraX, -gameState.cameraY);
				} else if (floatingNumbers[slot][4] != 1) {
					gameState.renderer.drawImageRegion(gameState.effectImages[2],
							currentValue * 15, 0, 15, 21, (firstDigitPos - digit) * 16 + x, y, 0,
							-gameState.cameraX, -gameState.cameraY);
				} else if (floatingNumbers[slot][5] % 5 != 1) {
					gameState.renderer.drawImageRegion(gameState.effectImages[1],
							currentValue * 21, 0, 21, 31, (firstDigitPos - digit) * 16 + x, y, 0,
							-gameState.cameraX, -gameState.cameraY);
				} else {
					gameState.renderer.drawImageRegion(gameState.effectImages[2],
							currentValue * 15, 0, 15, 21, (firstDigitPos - digit) * 16 + x, y, 0,
							-gameState.cameraX, -gameState.cameraY);
				}
			}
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
		if (gameState.bagGrid[selectedSlot][1] >= firstBook
				&& gameState.bagGrid[selectedSlot][1] <= lastBook && level < 10) {
			if (gameState.bagGrid[selectedSlot][1] - firstBook + 1 - level == 1) {
				if (gameState.canStack(selectedId, selectedSlot, gameState.bagGrid)) {
					gameState.decreaseItem(selectedSlot, 1, gameState.bagGrid);
				} else {
					GameWorld.clearSlot(selectedSlot, gameState.bagGrid);
				}
				level++;
			} else if (!gameState.dialogPending) {
				showMessage("条件不足");
			}
		}
		return level;
	}

	/** 计算10的n-1次幂 */
	private int powerOfTen(int n) {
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
		// Returns 0 for n of 0 or below, which is why drawDigits handles values of 0 or less
		// separately.
		powerResult = 0;
		while (n > 0) {
			n /= 10;
			powerResult++;
		}
		return powerResult;
	}

	// 礼包领取
	private void claimReward(int kind) {
		// kind 1 shows the SMS state screen at once. Otherwise the gift kinds need a spend count
		// (5 for kind 5, 9 for kind 12, 15 for kind 13) and at least 4 free bag slots.
		if (kind == 1) {
			gameState.smsState.state = 1;
			loadStatusUi("smsstate.uid");
			closeDialog();
		} else if (gameState.smsState.action == 5) {
			if (gameState.smsState.progress >= 5) {
				if (GameWorld.countFree(gameState.bagGrid) >= 4) {
					gameState.smsState.state = 1;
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
		} else if (gameState.smsState.action == 12) {
			if (gameState.smsState.progress >= 9) {
				if (GameWorld.countFree(gameState.bagGrid) >= 4) {
					gameState.smsState.state = 1;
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
		} else if (gameState.smsState.action == 13) {
			if (gameState.smsState.progress >= 15) {
				if (GameWorld.countFree(gameState.bagGrid) >= 4) {
					gameState.smsState.state = 1;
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
		inputAction = 0;
		gameState.inputHandled = false;
		closeDialog();
		if (!gameState.weapons[selectedWeapon].equipped) {
			if (free != 1) {
				gameState.gold -= 100;
			}
			gameState.attrCache = null;
			// Every active bonus flag for the removed slot is reset to -1 across all bonus
			// categories.
			for (int index = 0; index < gameState.weapons[selectedWeapon].slotBonus.length; index++) {
				if (gameState.weapons[selectedWeapon].bonusFlags[gameState.weapons[selectedWeapon].slotBonus[index]][selectedInlaySlot] == 1) {
					gameState.weapons[selectedWeapon].bonusFlags[gameState.weapons[selectedWeapon].slotBonus[index]][selectedInlaySlot] = -1;
				}
			}
			// Ids 118 and 119 carry the global effects inlayEffectA/B, which must be cleared
			// together with the slot.
			if (gameState.weapons[selectedWeapon].slots[selectedInlaySlot][1] == 118) {
				gameState.inlayEffectA = 0;
			} else if (gameState.weapons[selectedWeapon].slots[selectedInlaySlot][1] == 119) {
				gameState.inlayEffectB = 0;
			} else if (gameState.weapons[selectedWeapon].slots[selectedInlaySlot][1] == 152) {
				gameState.weapons[selectedWeapon].levelWaived = 0;
			}
			// The slot is marked empty before updateEquip(…, 1, …) runs, but its id is cleared
			// only afterwards, so updateEquip can still read which hexagram left.
			gameState.weapons[selectedWeapon].slots[selectedInlaySlot][0] = -1;
			gameState.updateEquip(selectedWeapon, 1, selectedInlaySlot);
			gameState.refreshEquip();
			gameState.weapons[selectedWeapon].slots[selectedInlaySlot][1] = -1;
			return;
		}
		if (gameState.weapons[selectedWeapon].slots[selectedInlaySlot][1] != 152) {
			if (free != 1) {
				gameState.gold -= 100;
			}
			gameState.attrCache = null;
			for (int index = 0; index < gameState.weapons[selectedWeapon].slotBonus.length; index++) {
				if (gameState.weapons[selectedWeapon].bonusFlags[gameState.weapons[selectedWeapon].slotBonus[index]][selectedInlaySlot] == 1) {
					gameState.weapons[selectedWeapon].bonusFlags[gameState.weapons[selectedWeapon].slotBonus[index]][selectedInlaySlot] = -1;
				}
			}
			if (gameState.weapons[selectedWeapon].slots[selectedInlaySlot][1] == 118) {
				gameState.inlayEffectA = 0;
			} else if (gameState.weapons[selectedWeapon].slots[selectedInlaySlot][1] == 119) {
				gameState.inlayEffectB = 0;
			} else if (gameState.weapons[selectedWeapon].slots[selectedInlaySlot][1] == 152) {
				gameState.weapons[selectedWeapon].levelWaived = 0;
			}
			gameState.weapons[selectedWeapon].slots[selectedInlaySlot][0] = -1;
			gameState.updateEquip(selectedWeapon, 1, selectedInlaySlot);
			gameState.refreshEquip();
			gameState.weapons[selectedWeapon].slots[selectedInlaySlot][1] = -1;
			return;
		}
		if (!gameState.dialogPending) {
			showMessage("此卦象装备时无法取出");
		}
	}

	/**
	 * Cursor movement for grid menus. Up/down (key codes 50/-1 and 56/-2) move by step, one grid
	 * row, and refuse to leave the list. Left/right (52/-3 and 54/-4) move by one and wrap. While
	 * inPrologue or inEndgame is 1, only the scripted tutorial move is accepted.
	 */
	private void moveMenuCursor(int step) {
		if (gameState.progress.inPrologue == 1
				|| gameState.progress.inEndgame == 1) {
			if (gameState.progress.inPrologue == 1) {
				// Prologue: only a right press at event 0 is taken. It forces row 1 and advances
				// the tutorial to event 1.
				if (gameState.progress.pendingEvent == 0
						&& (gameState.keyCode == 54 || gameState.keyCode == -4)) {
					closeMessage();
					selectedRow = 1;
					gameState.progress.pendingEvent = 1;
				}
			} else if (gameState.keyCode == 56 || gameState.keyCode == -2) {
				closeMessage();
				selectedRow = 1;
				gameState.progress.pendingEvent = 103;
			}
			if (gameState.dialogPending) {
				gameState.counters[45] = 0;
				gameState.counters[46] = 0;
				gameState.dialogPending = false;
			}
		} else {
			if (gameState.keyCode == 50 || gameState.keyCode == -1) {
				closeMessage();
				selectedRow -= step;
				if (selectedRow < 0) {
					selectedRow += step;
				}
			} else if (gameState.keyCode == 56 || gameState.keyCode == -2) {
				closeMessage();
				selectedRow += step;
				if (selectedRow > rowCount - 1) {
					selectedRow -= step;
				}
			} else if (gameState.keyCode == 52 || gameState.keyCode == -3) {
				closeMessage();
				selectedRow--;
				if (selectedRow < 0) {
					selectedRow = rowCount - 1;
				}
			} else if (gameState.keyCode == 54 || gameState.keyCode == -4) {
				closeMessage();
				selectedRow++;
				if (selectedRow > rowCount - 1) {
					selectedRow = 0;
				}
			}
			if (gameState.dialogPending) {
				gameState.counters[45] = 0;
				gameState.counters[46] = 0;
				gameState.dialogPending = false;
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
			if (gameState.skillGrid[i][0] == 1) {
				currentUi.findItem(magicLabels[1][i]).setIcon(gameState.uiImages[i + 25]);
				// skillGrid columns as read here: [0] 1 means unlocked, [1] is the skill id passed
				// to selectSkill, [2] is the hotkey (7 or 9, -1 for none), [3] is -1 for active
				// skills, [4] is the level. This records which entry currently sits on each hotkey
				// so that assigning a new one can clear the old.
				if (gameState.skillGrid[i][2] != -1 && gameState.skillGrid[i][3] != 0) {
					if (gameState.skillGrid[i][2] == 7) {
						hotkey7Row = i;
					} else if (gameState.skillGrid[i][2] == 9) {
						hotkey9Row = i;
					}
				}
			}
			if (i == selectedRow) {
				currentUi.findItem(magicLabels[0][i]).setIcon(gameState.uiImages[10]);
				currentUi.findItem("label58").setTextColor(0);
				if (gameState.skillGrid[i][0] == 1) {
					// Entries 3 and 7 are passive. They show weapon-linked bonuses from
					// skillLevels instead of a cost and a damage line, and they call selectWeapon
					// to refresh skillBonus first.
					if (i == 3) {
						gameState.selectWeapon(1);
						currentUi.findItem("label58").setText(magicNames[i]);
						currentUi.findItem("label59").setText("等级:" + gameState.skillLevels[1]);
						currentUi.findItem("label60").setText("");
						currentUi.findItem("label61").setText("装备" + gameState.equipNames[1] + "时");
						currentUi.findItem("textbox0").setText(
								"说明：法攻+"
										+ (gameState.skillBonus[1][3] - gameState.skillBase[1])
										+ " 剑气+" + gameState.skillBonus[1][1]
										+ " 法防+" + gameState.skillBonus[1][5]
										+ " 暴击+" + gameState.skillBonus[1][7]);
					} else if (i == 7) {
						gameState.selectWeapon(0);
						currentUi.findItem("label58").setText(magicNames[i]);
						currentUi.findItem("label59").setText("等级:" + gameState.skillLevels[0]);
						currentUi.findItem("label60").setText("");
						currentUi.findItem("label61").setText("装备" + gameState.equipNames[0] + "时");
						currentUi.findItem("textbox0").setText(
								"说明：物攻+"
										+ (gameState.skillBonus[0][2] - gameState.skillBase[0])
										+ " 生命+" + gameState.skillBonus[0][0]
										+ " 物防+" + gameState.skillBonus[0][4]
										+ " 暴伤+" + gameState.skillBonus[0][6]);
					} else {
						gameState.selectSkill(gameState.skillGrid[i][1]);
						currentUi.findItem("label58").setText(magicNames[i]);
						currentUi.findItem("label59").setText("等级:" + gameState.skillGrid[i][4]);
						currentUi.findItem("label60").setText("消耗剑气:" + gameState.skillCost[0]);
						if (gameState.skillGrid[i][1] == 0
								|| gameState.skillGrid[i][1] == 2
								|| gameState.skillGrid[i][1] == 5) {
							currentUi.findItem("label61").setText(
									"伤害：物攻X" + "120%+" + gameState.skillCost[1]);
						} else if (gameState.skillGrid[i][1] == 1) {
							// Skill id 1 shows twice the listed skillCost[1] as its flat damage.
							currentUi.findItem("label61").setText(
									"伤害:法攻X" + "120%+" + gameState.skillCost[1] * 2);
						} else {
							currentUi.findItem("label61").setText(
									"伤害：法攻X" + "120%+" + gameState.skillCost[1]);
						}
						currentUi.findItem("textbox0").setText("说明：" + magicDescriptions[i]);
					}
				}
				selectedId = selectedRow;
			}
		}
	}

	/** 刷新道具界面 */
	public final void refreshItemPanel() {
		rowCount = itemList.size();
		for (int i = 0; i < rowCursorLabels[0].length; i++) {
			currentUi.findItem(rowCursorLabels[0][i]).setIcon(null);
		}
		for (int i = 0; i < rowIconLabels[0].length; i++) {
			currentUi.findItem(rowIconLabels[0][i]).setIcon(null);
		}
		currentUi.findItem("textbox0").setText("");
		currentUi.findItem("label67").setText("");
		for (int i = 90; i <= 129; i++) {
			currentUi.findItem("label" + i).setIcon(null);
		}
		currentUi.findItem("label23").setIcon(gameState.textImages[24]);
		for (int i = 0; i < rowCount; i++) {
			int[] entry = (int[]) itemList.elementAt(i);
			if (entry[1] >= 9 && entry[1] <= 28) {
				iconIndex = 9;
			} else if (entry[1] >= 29 && entry[1] <= 88) {
				iconIndex = 10;
			} else {
				iconIndex = entry[1];
			}
			currentUi.findItem(rowIconLabels[0][i]).setIcon(gameState.itemImages[iconIndex]);
			// Counts are drawn with two digit images at labels 90 + 2i (tens, hidden when zero)
			// and 91 + 2i (ones). Counts of 100 or more would index digitImages beyond 9.
			if (entry[2] / 10 == 0) {
				currentUi.findItem("label" + (i * 2 + 90)).setIcon(null);
			} else {
				currentUi.findItem("label" + (i * 2 + 90)).setIcon(gameState.digitImages[entry[2] / 10]);
			}
			// The try/catch keeps one bad count or missing label from aborting the rest of the
			// list.
			try {
				currentUi.findItem("label" + (i * 2 + 90 + 1)).setIcon(gameState.digitImages[entry[2] % 10]);
			} catch (Exception ignored) {
			}
			if (i == selectedRow) {
				currentUi.findItem(rowCursorLabels[0][i]).setIcon(gameState.uiImages[10]);
				currentUi.findItem("label67").setText("" + nameTable[entry[1]]);
				// Maps an item id to its row in itemInfo. Ids 0 to 8 map to themselves. Each block
				// of ten skill books maps to one row from 9 to 16. Note that 9 to 18 maps to 10
				// and 19 to 28 maps to 9, in that order.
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
				selectedId = entry[1];
				selectedSlot = entry[3];
			}
		}
	}

	/**
	 * Message box animation, run once per frame. counters[45] grows to 3 (to 6 for confirm-type
	 * messages, which then hold), then counters[46] counts 12 frames, then counters[45] counts
	 * back down. The box closes at 0, or at once on screen 25.
	 */
	public final void updateMessageTimer() {
		if (gameState.dialogPending) {
			if (gameState.counters[46] == 0) {
				gameState.counters[45]++;
				if (gameState.counters[45] >= 3 && !gameState.confirmFlag
						|| gameState.counters[45] >= 6) {
					if (gameState.confirmFlag) {
						gameState.counters[45] = 6;
					} else {
						gameState.counters[46] = 1;
					}
				}
			} else {
				gameState.counters[46]++;
				if (gameState.counters[46] >= 12) {
					gameState.counters[45]--;
					if (gameState.counters[45] == 0 || gameState.screenId == 25) {
						gameState.counters[45] = 0;
						gameState.counters[46] = 0;
						gameState.dialogPending = false;
						if (gameState.confirmFlag) {
							gameState.counters[13] = 0;
						}
						gameState.confirmFlag = false;
						gameState.messageReset = false;
					}
				}
			}
		}
		// An open popup also animates in, up to 3. Confirm handlers wait for counters[45] >= 3
		// before acting.
		if (gameState.popupOpen && gameState.counters[45] < 3) {
			gameState.counters[45]++;
		}
	}

	/** 打开提示消息框 */
	public final void openMessage(int type) {
		gameState.dialogPending = true;
		// On screens 13 and 25, a message of type 1 or 2 keeps the pending key. Other message
		// types swallow it.
		if ((gameState.screenId == 13 || gameState.screenId == 25) && type != 1 && type != 2) {
			gameState.inputHandled = false;
			gameState.keyCode = 0;
		}
		gameState.dialogLines = type;
		// Type 7 is the confirm-style message: it sets confirmFlag, which changes the timer above
		// and the 0-key handling in handleInput.
		if (type == 7) {
			gameState.confirmFlag = true;
			gameState.messageRaise = 32;
			gameState.messageScale = 1;
		} else {
			gameState.messageRaise = 0;
			gameState.messageScale = 2;
		}
	}

	/** 用数字图片绘制数值 */
	public final void drawDigits(int value, int x, int y) {
		currentValue = value;
		remainderValue = value;
		firstDigitPos = 0;
		// Values of 0 or below draw a single "0" glyph. digitCount would return 0 for them and
		// draw nothing. Glyphs are 7 pixels apart, and lastDrawX ends at the last glyph's x.
		if (value > 0) {
			// 从高位向低位除
			for (int digit = digitCount(value); digit > 0; digit--) {
				currentValue /= powerOfTen(digit);
				remainderValue %= powerOfTen(digit);
				if (firstDigitPos == 0) {
					firstDigitPos = digit;
				}
				gameState.renderer.drawImage(gameState.digitImages[currentValue],
						(firstDigitPos - digit) * 7 + x, y, 0, 0, 0);
				lastDrawX = (firstDigitPos - digit) * 7 + x;
				currentValue = remainderValue;
			}
			return;
		}
		currentValue = 0;
		remainderValue = 0;
		for (int digit = 1; digit > 0; digit--) {
			currentValue /= powerOfTen(1);
			remainderValue %= powerOfTen(1);
			if (firstDigitPos == 0) {
				firstDigitPos = 1;
			}
			gameState.renderer.drawImage(gameState.digitImages[currentValue],
					(firstDigitPos - 1) * 7 + x, y, 0, 0, 0);
			lastDrawX = (firstDigitPos - 1) * 7 + x;
			currentValue = remainderValue;
		}
	}

	/** 添加一个飘字数字 */
	public final void addFloatingNumber(int value, int x, int y, int style) {
		// At most 12 numbers can float at once. When every slot is taken, the new number is
		// dropped without notice.
		if (floatingNumbers == null) {
			floatingNumbers = new short[12][];
		}
		if (floatingNumbers == null) {
			return;
		}
		for (int i = 0; i < floatingNumbers.length; i++) {
			if (floatingNumbers[i] == null) {
				floatingNumbers[i] = new short[6];
				// Values are stored as short, so anything above 32767 wraps.
				floatingNumbers[i][0] = (short) value;
				floatingNumbers[i][1] = (short) x;
				floatingNumbers[i][2] = (short) y;
				floatingNumbers[i][4] = (short) style;
				floatingNumbers[i][5] = 0;
				return;
			}
		}
	}

	/**
	 * Refreshes shop screens 28 (buy items), 29 (buy weapons) and 30 (sell). mode 0 fills the item
	 * view and mode 1 the weapon view. Screen 29 in mode 0 and screen 28 in mode 1 draw nothing.
	 */
	public final void refreshShopList(int mode, Weapon[] weapons, Weapon[] shopWeapons) {
		if (gameState.screenId >= 28 && gameState.screenId <= 30) {
			if (mode == 0) {
				if (gameState.screenId != 29) {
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
					if (gameState.screenId == 28) {
						rowCount = shopIds.length;
						currentUi.findItem("label68").setText("");
					} else {
						currentUi.findItem("textbox0").setText("");
						rowCount = itemList.size();
						currentUi.findItem("label23").setIcon(null);
						if (gameState.shopType == 0) {
							currentUi.findItem("label23").setIcon(gameState.textImages[43]);
						} else if (gameState.shopType == 2) {
							currentUi.findItem("label23").setIcon(gameState.textImages[41]);
						}
					}
					for (int i = 0; i < rowCount; i++) {
						if (gameState.screenId == 30) {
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
								currentUi.findItem("label" + (i * 2 + 90)).setIcon(gameState.digitImages[entry[2] / 10]);
							}
							currentUi.findItem("label" + (i * 2 + 90 + 1)).setIcon(gameState.digitImages[entry[2] % 10]);
							currentUi.findItem(rowIconLabels[0][i]).setIcon(gameState.itemImages[iconIndex]);
							if (i == selectedRow) {
								currentUi.findItem(rowCursorLabels[0][i]).setIcon(gameState.uiImages[10]);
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
								selectedCount = entry[2];
							}
						} else {
							currentUi.findItem(rowIconLabels[0][i]).setIcon(gameState.itemImages[shopIds[i]]);
							if (i == selectedRow) {
								currentUi.findItem(rowCursorLabels[0][i]).setIcon(gameState.uiImages[10]);
								currentUi.findItem("label67").setText("" + nameTable[shopIds[i]]);
								currentUi.findItem("label68").setText("" + itemInfo[shopIds[i]][0]);
							}
						}
					}
					return;
				}
			} else if (gameState.screenId != 28) {
				if (gameState.screenId == 29) {
					// The weapon stock row comes from the stage: stage 40 uses row 0. Stages below
					// 40 would index out of range here.
					rowCount = shopStock[gameState.level - 40].length;
					currentUi.findItem("label23").setIcon(null);
					currentUi.findItem("label23").setIcon(gameState.textImages[18]);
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
					if (gameState.screenId == 30) {
						int[] entry = (int[]) itemList.elementAt(i);
						if (entry[1] >= 153 && entry[1] <= 200) {
							currentUi.findItem(rowIconLabels[0][i]).setIcon(
									gameState.itemImages[weaponImageIds[weapons[entry[3]].typeId] + 12]);
						}
						// Finding the equipped weapon during the loop updates equippedIndex. The
						// selected row's stat differences are taken against it, so a selected row
						// above the equipped one compares with the value from the previous
						// refresh.
						if (weapons[entry[3]].equipped) {
							equippedCellX = currentUi.findItem(rowIconLabels[0][i]).posX;
							equippedCellY = currentUi.findItem(rowIconLabels[0][i]).posY;
							equippedIndex = entry[3];
						}
						if (i == selectedRow) {
							// Differences are formatted as a sign followed by the absolute value.
							// Equal values show "-0".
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
							currentUi.findItem(rowCursorLabels[0][i]).setIcon(gameState.uiImages[10]);
							if (weapons[entry[3]].levelWaived == 0) {
								if (weapons[entry[3]].requiredLevel > gameState.playerStats[0]) {
									// 16711680 is 0xFF0000: red when the player's level
									// (playerStats[0]) is below the requirement.
									currentUi.findItem("label67").setTextColor(16711680);
								} else {
									currentUi.findItem("label67").setTextColor(-9685180);
								}
								currentUi.findItem("label67").setText(
										gameState.equipNames[weapons[entry[3]].category]
												+ "   需要等级：" + weapons[entry[3]].requiredLevel);
							} else {
								currentUi.findItem("label67").setTextColor(-9685180);
								currentUi.findItem("label67").setText(
										gameState.equipNames[weapons[entry[3]].category] + "   需要等级：1");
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
							currentUi.findItem("label91").setText(nameTable[weapons[entry[3]].typeId + 153]);
							currentUi.findItem("label92").setIcon(null);
							currentUi.findItem("label93").setIcon(null);
							currentUi.findItem("label94").setIcon(null);
							currentUi.findItem("label95").setIcon(null);
							for (int slot = 0; slot < weapons[entry[3]].slotCount; slot++) {
								// Up to four slot indicators at labels 92 to 95: uiImages[17]
								// for an empty slot, [16] for a filled one.
								if (weapons[entry[3]].slots[slot][0] == -1) {
									currentUi.findItem("label" + (slot + 92)).setIcon(gameState.uiImages[17]);
								} else {
									currentUi.findItem("label" + (slot + 92)).setIcon(gameState.uiImages[16]);
								}
							}
							selectedId = entry[1];
							selectedWeapon = entry[3];
						}
					} else {
						currentUi.findItem(rowIconLabels[0][i]).setIcon(
								gameState.itemImages[weaponImageIds[shopWeapons[i].typeId - 1] + 12]);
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
							currentUi.findItem(rowCursorLabels[0][i]).setIcon(gameState.uiImages[10]);
							if (shopWeapons[selectedRow].requiredLevel > gameState.playerStats[0]) {
								currentUi.findItem("label67").setTextColor(16711680);
							} else {
								currentUi.findItem("label67").setTextColor(-9685180);
							}
							currentUi.findItem("label67").setText(
									gameState.equipNames[shopWeapons[selectedRow].category]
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
								currentUi.findItem("label" + (slot + 92)).setIcon(gameState.uiImages[17]);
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
		if (!gameState.dialogPending || gameState.dialogPending && gameState.counters[46] != 0) {
			if (gameState.screenId == 35) {
				if (command.equals("LSOFT")) {
					// SMS screen 35. LSOFT either continues a finished flow (state 3 reports the
					// result, state 2 returns to the status UI), buys kinds 0 to 4, 6 and 7
					// directly, or treats the rest as gifts.
					if (gameState.smsState.state != 0 && gameState.smsState.state != 4) {
						if (gameState.smsState.state == 3) {
							handleEventResult();
						} else if (gameState.smsState.state == 2) {
							loadStatusUi("smsstate.uid");
							gameState.smsState.state = 0;
						}
					} else if (gameState.smsState.action >= 0 && gameState.smsState.action <= 4
							|| gameState.smsState.action == 6 || gameState.smsState.action == 7) {
						gameState.purchase(gameState.smsState.action);
					} else if (!gameState.popupOpen) {
						inputAction = 0;
						// Gift kinds 5, 12 and 13 have spend requirements and first ask "是否领取礼包".
						// Other kinds claim directly.
						if (gameState.smsState.action != 5 && gameState.smsState.action != 12
								&& gameState.smsState.action != 13) {
							gameState.smsState.pending = 0;
							if (gameState.smsState.action != 5 && gameState.smsState.action != 12
									&& gameState.smsState.action != 13) {
								claimReward(1);
							} else {
								claimReward(0);
							}
							closeMessage();
						} else {
							closeMessage();
							showDialog("是否领取礼包", 101, 1);
						}
					} else if (gameState.counters[45] >= 3) {
						gameState.smsState.pending = 0;
						if (gameState.smsState.action != 5 && gameState.smsState.action != 12
								&& gameState.smsState.action != 13) {
							claimReward(1);
						} else {
							claimReward(0);
						}
					}
				} else if (command.equals("RSOFT")) {
					if (gameState.smsState.state == 0) {
						if (!gameState.popupOpen) {
							handleEventResult();
							// Cancelling purchase kind 7 sets stopped and restores the stage saved
							// by the last save.
							if (gameState.smsState.action == 7) {
								gameState.stopped = true;
								gameState.level = gameState.savedStage;
							}
						} else {
							closeDialog();
						}
					} else if (gameState.smsState.state == 3) {
						handleEventResult();
					} else if (gameState.smsState.state == 2 || gameState.smsState.state == 4) {
						if (!gameState.popupOpen) {
							loadStatusUi("smsstate.uid");
							gameState.smsState.state = 0;
						} else {
							closeDialog();
						}
					}
				}
			} else if (gameState.screenId < 28 || gameState.screenId > 30) {
				if (gameState.screenId == 27) {
					if (subMenu == 1) {
						if (gameState.menuChoice[0] == 0) {
							// The level check is skipped for weapons whose levelWaived is 1.
							if (gameState.playerStats[0] < gameState.weapons[selectedWeapon].requiredLevel
									&& gameState.weapons[selectedWeapon].levelWaived != 1) {
								if (!gameState.dialogPending) {
									showMessage("角色等级不足");
								}
							} else if (selectedWeapon != equippedIndex) {
								closeMessage();
								if (!gameState.popupOpen) {
									showDialog("是否装备武器", 0, 0);
								}
								gameState.keyCode = 0;
							} else if (!gameState.dialogPending) {
								showMessage("武器已装备");
							}
						} else if (gameState.menuChoice[0] == 1) {
							// Weapon sub-options need stage + 1 >= 3. Option 2 is also closed on
							// stages 72 and 2.
							if (gameState.level + 1 >= 3) {
								loadUi("wuqishow.uid");
								gameState.counters[1] = 0;
								gameState.setMenuRect(76, 122, 269, 44);
								gameState.menuX = 50;
								gameState.menuY = 122;
								subMenu = 3;
								if (gameState.progress.inPrologue == 1) {
									gameState.progress.pendingEvent = 4;
								}
							} else if (!gameState.dialogPending) {
								showMessage("此功能未开启");
							}
						} else if (gameState.menuChoice[0] == 2) {
							if (gameState.level + 1 != 72 && gameState.level + 1 != 2) {
								if (gameState.level + 1 >= 3) {
									loadUi("fenjie.uid");
									gameState.counters[1] = 0;
									subMenu = 4;
								} else if (!gameState.dialogPending) {
									showMessage("此功能尚未开启");
								}
							} else if (!gameState.dialogPending) {
								showMessage("此功能尚未开启");
							}
						} else if (gameState.menuChoice[0] == 3 && gameState.progress.inPrologue != 1) {
							loadUi("wuqishow.uid");
							subMenu = 2;
						}
					}
				} else if (gameState.screenId == 14) {
					if (!command.equals("RSOFT") && gameState.menuChoice[0] != 2) {
						if (gameState.menuChoice[0] == 1) {
							// Shop and SMS entries from the pause menu are unavailable on stage 71
							// and before stage 3.
							if (gameState.level + 1 >= 3 && gameState.level + 1 != 71) {
								gameState.shopType = 0;
								buyMode = 1;
								if (itemInfo == null) {
									itemInfo = ShortTableReader.parseStringTable("/rwjx/daoju.txt");
								}
								returnScreen = gameState.screenId;
								gameState.screenId = 28;
								loadUi("buy2.uid");
							} else {
								showMessage("功能未开启");
							}
						} else if (gameState.menuChoice[0] == 0) {
							if (gameState.level + 1 >= 3 && gameState.level + 1 != 71) {
								gameState.setMenuRect(182, 57, 260, 37);
								gameState.menuX = 105;
								gameState.menuY = 64;
								gameState.screenId = 24;
								loadUi("smsmenu.uid");
								currentUi.focusCount = 7;
							} else {
								showMessage("功能未开启");
							}
						} else if (gameState.menuChoice[0] == 4) {
							volume = gameState.renderer.getVolume();
							gameState.screenId = 5;
							loadUi("sound.uid");
							gameState.menuActive = true;
						} else if (gameState.menuChoice[0] == 3) {
							if (!gameState.restoreFlag) {
								if (gameState.level + 1 >= 3 && gameState.level + 1 != 71) {
									leaveToMap();
								} else {
									showMessage("未到过任何村子");
								}
							}
						} else if (gameState.menuChoice[0] == 5) {
							gameState.renderer.firstPage();
							gameState.screenId = 6;
							loadUi("help.uid");
							gameState.menuActive = true;
						} else if (gameState.menuChoice[0] == 6) {
							if (!gameState.popupOpen) {
								showDialog("是否返回封面？", 0, 0);
								gameState.inputHandled = false;
							} else {
								closeDialog();
								gameState.openMainMenu(1);
								gameState.menuActive = false;
								gameState.restoreFlag = false;
							}
						}
					} else if (gameState.popupOpen) {
						closeDialog();
					} else {
						gameState.screenId = 13;
						gameState.menuActive = false;
						// Leaving the pause menu drops the page cache and the UI so they are
						// reloaded on the next open.
						pageKey = null;
						pageCache = null;
						currentUi = null;
					}
				} else if (gameState.screenId == 24) {
					if (gameState.menuChoice[0] == 0) {
						gameState.smsState.flag = 1;
						gameState.smsState.selectAction(1);
					} else if (gameState.menuChoice[0] == 1) {
						gameState.smsState.selectAction(2);
					} else if (gameState.menuChoice[0] == 2) {
						if (gameState.smsState.received[3] == 0) {
							gameState.smsState.selectAction(3);
						} else if (!gameState.dialogPending) {
							showMessage("已购买过");
						}
					} else if (gameState.menuChoice[0] == 3) {
						if (gameState.smsState.received[4] == 0) {
							gameState.smsState.selectAction(4);
						} else if (!gameState.dialogPending) {
							showMessage("已购买过");
						}
					} else if (gameState.menuChoice[0] == 4) {
						if (gameState.smsState.received[5] == 0) {
							gameState.smsState.selectAction(5);
						} else if (!gameState.dialogPending) {
							showMessage("已领取过");
						}
					} else if (gameState.menuChoice[0] == 5) {
						if (gameState.smsState.received[12] == 0) {
							gameState.smsState.selectAction(12);
						} else if (!gameState.dialogPending) {
							showMessage("已领取过");
						}
					} else if (gameState.menuChoice[0] == 6) {
						if (gameState.smsState.received[13] == 0) {
							gameState.smsState.selectAction(13);
						} else if (!gameState.dialogPending) {
							showMessage("已领取过");
						}
					}
					// Remembers the SMS menu cursor so handleEventResult can restore it after a
					// purchase.
					savedSelection = currentUi.selected;
				} else if (gameState.screenId != 6 && gameState.screenId != 7 && gameState.screenId != 5) {
					if (gameState.screenId != 26 && gameState.screenId != 33 && gameState.screenId != 32) {
						if ((gameState.screenId == 34 || gameState.screenId == 39
								|| gameState.screenId == 40 || gameState.screenId == 41)
								&& command.equals("RSOFT")) {
							if (gameState.progress.inEndgame == 1) {
								if (gameState.screenId == 41 && gameState.progress.pendingEvent == 104) {
									currentUi = null;
									gameState.counters[1] = 0;
									selectedRow = 0;
									gameState.screenId = 26;
									gameState.setMenuRect(182, 103, 280, 32);
									gameState.menuX = 105;
									gameState.menuY = 113;
									// Returning to the game menu (screen 26) restores its six
									// focusable entries.
									overlayUi.focusCount = 6;
									gameState.progress.pendingEvent = 105;
								}
							} else {
								currentUi = null;
								gameState.counters[1] = 0;
								selectedRow = 0;
								gameState.screenId = 26;
								gameState.menuX = 105;
								gameState.menuY = 113;
								gameState.setMenuRect(182, 103, 280, 32);
								overlayUi.focusCount = 6;
							}
						}
					} else if (command.equals("RSOFT")) {
						gameState.counters[1] = 0;
						selectedRow = 0;
						// Leaving the shop screens frees the lazily loaded tables. The open*
						// methods and updateTalkBox reload them when needed.
						hexagramTexts = null;
						inlayCosts = null;
						shopStock = null;
						sellPrices = null;
						itemInfo = null;
						if (gameState.progress.inEndgame != 1) {
							// entryMode 3 returns to screen 3 and also ends the prologue.
							// Otherwise control goes back to gameplay on screen 13.
							if (entryMode == 3) {
								gameState.screenId = 3;
								gameState.progress.inPrologue = 0;
								gameState.progress.pendingEvent = 0;
							} else {
								gameState.screenId = 13;
							}
							overlayUi.selected = 0;
							if (currentUi != null) {
								currentUi = null;
							}
						} else if (gameState.progress.pendingEvent == 105) {
							if (entryMode == 3) {
								gameState.screenId = 3;
								gameState.progress.inPrologue = 0;
								gameState.progress.pendingEvent = 0;
							} else {
								gameState.screenId = 13;
							}
							gameState.progress.pendingEvent = 0;
							gameState.progress.inEndgame = 0;
							overlayUi.selected = 0;
							if (currentUi != null) {
								currentUi = null;
							}
						}
					} else if (gameState.screenId == 26 && gameState.menuChoice[0] == 1) {
						if (gameState.progress.inEndgame != 1) {
							openItemMenu();
						}
					} else if (gameState.screenId == 26 && gameState.menuChoice[0] == 0) {
						if (gameState.progress.inEndgame != 1) {
							openWeaponMenu();
						}
					} else if (gameState.screenId == 26 && gameState.menuChoice[0] == 2) {
						if (gameState.progress.inEndgame != 1) {
							returnScreen = gameState.screenId;
							gameState.screenId = 40;
							gameState.refreshEquip();
							loadUi("hstate.uid");
						}
					} else if (gameState.screenId == 26 && gameState.menuChoice[0] == 3) {
						if (gameState.progress.inEndgame == 1) {
							if (gameState.progress.pendingEvent == 101) {
								returnScreen = gameState.screenId;
								gameState.screenId = 41;
								loadUi("magic.uid");
								selectedRow = 0;
								gameState.progress.pendingEvent = 102;
							}
						} else {
							returnScreen = gameState.screenId;
							gameState.screenId = 41;
							loadUi("magic.uid");
							selectedRow = 0;
						}
					} else if (gameState.screenId == 26 && gameState.menuChoice[0] == 4) {
						returnScreen = gameState.screenId;
						gameState.menuX = 61;
						gameState.menuY = 56;
						gameState.setMenuRect(80, 44, 479, 39);
						hexagramState = 0;
						selectedRow = 0;
						gameState.counters[1] = 0;
						gameState.pageIndex = 0;
						gameState.screenId = 42;
						loadUi("zhouyi.uid");
						buildList(2);
					} else if (gameState.screenId == 26 && gameState.menuChoice[0] == 5) {
						returnScreen = gameState.screenId;
						gameState.screenId = 39;
						loadUi("chengjiu.uid");
						buildAchievementTexts();
					} else {
						if (gameState.screenId == 32 && gameState.menuChoice[0] == 0) {
							returnScreen = gameState.screenId;
							gameState.screenId = 29;
							// Rebuilds the shop weapon list from this stage's stock ids, which are
							// stored one-based.
							for (int i = 0; i < shopStock[gameState.level - 40].length; i++) {
								gameState.shopWeapons[i].reset();
								gameState.setShopWeapon(i, shopStock[gameState.level - 40][i] - 1);
							}
							loadUi("buy1.uid");
							return;
						}
						if (gameState.screenId == 33 && gameState.menuChoice[0] == 0) {
							returnScreen = gameState.screenId;
							buyMode = 0;
							gameState.screenId = 28;
							loadUi("buy2.uid");
						} else if (gameState.screenId == 33 && gameState.menuChoice[0] == 1) {
							returnScreen = gameState.screenId;
							learnPage = 0;
							gameState.counters[1] = 0;
							gameState.screenId = 45;
							loadUi("learnmagic.uid");
						} else if (gameState.screenId == 33 && gameState.menuChoice[0] == 2
								|| gameState.screenId == 32 && gameState.menuChoice[0] == 1) {
							returnScreen = gameState.screenId;
							gameState.screenId = 30;
							if (gameState.shopType == 0) {
								loadUi("sell.uid");
								buildList(0);
							} else if (gameState.shopType == 2) {
								loadUi("wuqisell.uid");
								buildList(1);
							}
						}
					}
				} else if (command.equals("RSOFT")) {
					if (gameState.screenId != 6 && gameState.screenId != 5 || !gameState.menuActive) {
						currentUi = null;
						gameState.closeSubScreen(1);
					} else {
						showPauseMenu();
					}
				}
			}
		}
	}

	/**
	 * Only records the dialog. The input handlers act on the next confirm while popupOpen is true.
	 * kind 100 marks a quantity dialog, in which up/down still reach the handler.
	 */
	public final void showDialog(String text, int kind, int result) {
		gameState.popupOpen = true;
		gameState.boxText = text;
		gameState.popupKind = kind;
		gameState.popupResult = result;
	}

	public final void showMessage(String line1, String line2) {
		gameState.messageLines = null;
		gameState.messageLines = new String[2];
		gameState.messageLines[0] = line1;
		gameState.messageLines[1] = line2;
		openMessage(2);
	}

	public final void showMessage(String line1, String line2, String line3) {
		gameState.messageLines = null;
		gameState.messageLines = new String[3];
		gameState.messageLines[0] = line1;
		gameState.messageLines[1] = line2;
		gameState.messageLines[2] = line3;
		openMessage(3);
	}

	/**
	 * Refreshes the weapon screens by subMenu: 0 is the list, 1 the action menu for focusedWeapon,
	 * 2 and 3 the slot view (3 also picks the slot at counters[1] for inlaying), 4 the dismantle
	 * view. subMenu 1 and 4 reuse physicalDiffText and magicDiffText from the last list refresh.
	 */
	public final void refreshWeaponList(Weapon[] weapons) {
		if (subMenu == 0) {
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
							gameState.itemImages[weaponImageIds[weapons[entry[3]].typeId] + 12]);
				}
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
					currentUi.findItem(rowCursorLabels[0][i]).setIcon(gameState.uiImages[10]);
					if (weapons[entry[3]].levelWaived == 0) {
						if (weapons[entry[3]].requiredLevel > gameState.playerStats[0]) {
							currentUi.findItem("label67").setTextColor(16711680);
						} else {
							currentUi.findItem("label67").setTextColor(-9685180);
						}
						currentUi.findItem("label67").setText(
								gameState.equipNames[weapons[entry[3]].category]
										+ "   需要等级：" + weapons[entry[3]].requiredLevel);
					} else {
						currentUi.findItem("label67").setTextColor(-9685180);
						currentUi.findItem("label67").setText(
								gameState.equipNames[weapons[entry[3]].category] + "   需要等级：1");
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
							currentUi.findItem("label" + (slot + 92)).setIcon(gameState.uiImages[17]);
						} else {
							currentUi.findItem("label" + (slot + 92)).setIcon(gameState.uiImages[16]);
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
				if (weapons[focusedWeapon].requiredLevel > gameState.playerStats[0]) {
					currentUi.findItem("label67").setTextColor(16711680);
				} else {
					currentUi.findItem("label67").setTextColor(-9685180);
				}
				currentUi.findItem("label67").setText(
						gameState.equipNames[weapons[focusedWeapon].category]
								+ "   需要等级：" + weapons[focusedWeapon].requiredLevel);
			} else {
				currentUi.findItem("label67").setTextColor(-9685180);
				currentUi.findItem("label67").setText(
						gameState.equipNames[weapons[focusedWeapon].category] + "   需要等级：1");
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
					currentUi.findItem("label" + (slot + 92)).setIcon(gameState.uiImages[17]);
				} else {
					currentUi.findItem("label" + (slot + 92)).setIcon(gameState.uiImages[16]);
				}
			}
		} else {
			if (subMenu == 2 || subMenu == 3) {
				for (int slot = 0; slot < 4; slot++) {
					currentUi.findItem("label" + (slot + 26)).setIcon(null);
					currentUi.findItem("label" + (slot + 42)).setIcon(null);
				}
				for (int line = 0; line < 8; line++) {
					currentUi.findItem("label" + (line + 33)).setText("");
				}
				if (selectedId >= 153 && selectedId <= 200) {
					currentUi.findItem("label25").setIcon(
							gameState.itemImages[weaponImageIds[weapons[focusedWeapon].typeId] + 12]);
				}
				currentUi.findItem("label30").setTextColor(qualityColors[weapons[focusedWeapon].quality - 1]);
				currentUi.findItem("label30").setText(nameTable[weapons[focusedWeapon].typeId + 153]);
				if (weapons[focusedWeapon].levelWaived == 0) {
					if (weapons[focusedWeapon].requiredLevel > gameState.playerStats[0]) {
						currentUi.findItem("label31").setTextColor(16711680);
					} else {
						currentUi.findItem("label31").setTextColor(-9685180);
					}
					currentUi.findItem("label31").setText(
							gameState.equipNames[weapons[focusedWeapon].category]
									+ "   需要等级：" + weapons[focusedWeapon].requiredLevel);
				} else {
					currentUi.findItem("label31").setTextColor(-9685180);
					currentUi.findItem("label31").setText(
							gameState.equipNames[weapons[focusedWeapon].category] + "   需要等级：1");
				}
				currentUi.findItem("label32").setText(
						"物攻：" + weapons[focusedWeapon].physicalAttack + "     法攻："
								+ weapons[focusedWeapon].magicAttack);
				// In the slot view, the cursor range equals the weapon's slot count.
				listLimit = weapons[focusedWeapon].slotCount;
				for (int slot = 0; slot < weapons[focusedWeapon].slotCount; slot++) {
					if (weapons[focusedWeapon].slots[slot][0] == -1) {
						currentUi.findItem("label" + (slot + 26)).setIcon(gameState.uiImages[17]);
						currentUi.findItem("label" + (slot + 33)).setTextColor(10066431);
						currentUi.findItem("label" + (slot + 33)).setText("未镶嵌");
						currentUi.findItem("label" + (slot + 37)).setTextColor(10066431);
						currentUi.findItem("label" + (slot + 37)).setText(
								"镶嵌奖励：" + gameState.rewardA[weapons[focusedWeapon].slotBonus[slot]]
										+ "+" + gameState.rewardB[weapons[focusedWeapon].slotBonus[slot]]);
					} else {
						currentUi.findItem("label" + (slot + 26)).setIcon(gameState.uiImages[16]);
						currentUi.findItem("label" + (slot + 33)).setTextColor(52275);
						currentUi.findItem("label" + (slot + 33)).setText(
								"" + hexagramJudgments[weapons[focusedWeapon].slots[slot][1] - 89]);
						currentUi.findItem("label" + (slot + 37)).setTextColor(52275);
						currentUi.findItem("label" + (slot + 37)).setText(
								"镶嵌奖励：" + gameState.rewardA[weapons[focusedWeapon].slotBonus[slot]]
										+ "+" + gameState.rewardB[weapons[focusedWeapon].slotBonus[slot]]);
					}
					if (slot == gameState.counters[1] && subMenu != 2) {
						selectedInlaySlot = slot;
						selectedWeapon = focusedWeapon;
					}
				}
				return;
			}
			if (subMenu == 4) {
				currentUi.findItem("label107").setIcon(gameState.itemImages[7]);
				currentUi.findItem("label110").setIcon(gameState.itemImages[6]);
				currentUi.findItem("label111").setText("");
				// Dismantling returns dismantleYield[quality - 1] of both items 6 and 7: 2, 4, 6 or 8
				// each for qualities 1 to 4.
				currentUi.findItem("label108").setText("阳玉X " + dismantleYield[weapons[focusedWeapon].quality - 1]);
				currentUi.findItem("label109").setText("阴玉X " + dismantleYield[weapons[focusedWeapon].quality - 1]);
				if (weapons[focusedWeapon].levelWaived == 0) {
					if (weapons[focusedWeapon].requiredLevel > gameState.playerStats[0]) {
						currentUi.findItem("label67").setTextColor(16711680);
					} else {
						currentUi.findItem("label67").setTextColor(-9685180);
					}
					currentUi.findItem("label67").setText(
							gameState.equipNames[weapons[focusedWeapon].category]
									+ "   需要等级：" + weapons[focusedWeapon].requiredLevel);
				} else {
					currentUi.findItem("label67").setTextColor(-9685180);
					currentUi.findItem("label67").setText(
							gameState.equipNames[weapons[focusedWeapon].category] + "   需要等级：1");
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
						currentUi.findItem("label" + (slot + 92)).setIcon(gameState.uiImages[17]);
					} else {
						currentUi.findItem("label" + (slot + 92)).setIcon(gameState.uiImages[16]);
					}
				}
			}
		}
	}

	/** 刷新商店新购武器的对比面板 */
	public final void refreshBoughtWeaponPanel(Weapon[] weapons, Weapon[] shopWeapons) {
		// The newest shop purchase is the last shopWeapons entry, shown in the status UI against
		// the equipped weapon.
		int last = gameState.shopWeapons.length - 1;
		statusUi.findItem("label32").setIcon(
				gameState.itemImages[weaponImageIds[shopWeapons[last].typeId - 1] + 12]);
		statusUi.findItem("label24").setTextColor(qualityColors[shopWeapons[last].quality - 1]);
		statusUi.findItem("label24").setText(nameTable[shopWeapons[last].typeId + 152]);
		statusUi.findItem("label25").setText(gameState.equipNames[shopWeapons[last].category]);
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
		if (shopWeapons[last].requiredLevel > gameState.playerStats[0]) {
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
		if (gameState.dialogPending) {
			gameState.counters[45] = 0;
			gameState.counters[46] = 0;
			gameState.dialogPending = false;
		}
	}

	/**
	 * Screen 17 runs the world map loading sequence (loadWorldMapStep). mode 1 saves the game at
	 * step 8.
	 */
	public final void loadWorldMap(int mode) {
		gameState.screenId = 17;
		gameState.modeArg = mode;
		gameState.counters[0] = 0;
		gameState.restoreFlag = false;
	}

	public final void showMessage(String text) {
		gameState.messageLines = null;
		gameState.messageLines = new String[1];
		gameState.messageLines[0] = text;
		openMessage(1);
	}

	/** 关闭确认弹窗 */
	public final void closeDialog() {
		if (gameState.popupOpen) {
			gameState.counters[45] = 0;
			gameState.counters[46] = 0;
			gameState.popupOpen = false;
		}
	}

	/**
	 * kind 0 collects bag items below id 89 except id 8. kind 1 collects weapons 153 to 200. kind 2
	 * collects hexagrams 89 to 152 into hexagramList. Empty stacks are skipped. The vectors hold the
	 * grid rows themselves, so entry[3] is read elsewhere as the row's slot index.
	 */
	public final void buildList(int kind) {
		if (kind == 2) { // 卦象
			hexagramList = null;
			hexagramList = new Vector<Object>();
		} else {
			itemList = null;
			itemList = new Vector<Object>();
		}

		if (kind == 0) { // 道具
			for (int i = 0; i < gameState.bagGrid.length; i++) {
				if (gameState.bagGrid[i][1] < 89 && gameState.bagGrid[i][1] != 8
						&& gameState.bagGrid[i][0] > 0) {
					itemList.addElement(gameState.bagGrid[i]);
				}
			}
		} else if (kind == 2) { // 卦象
			for (int i = 0; i < gameState.hexagramGrid.length; i++) {
				if (gameState.hexagramGrid[i][1] >= 89 && gameState.hexagramGrid[i][1] <= 152
						&& gameState.hexagramGrid[i][0] > 0) {
					hexagramList.addElement(gameState.hexagramGrid[i]);
				}
			}
		} else if (kind == 1) { // 武器
			for (int i = 0; i < gameState.weaponGrid.length; i++) {
				if (gameState.weaponGrid[i][1] >= 153 && gameState.weaponGrid[i][1] <= 200
						&& gameState.weaponGrid[i][0] > 0) {
					itemList.addElement(gameState.weaponGrid[i]);
				}
			}
		}

		// Clears stale labels so rows that disappeared are not left drawn.
		if (currentUi != null && (gameState.screenId == 30 || gameState.screenId == 34)) {
			if (gameState.screenId == 30) {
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
		currentUi = null;
		currentUi = widgetLoader.loadScreen("/ui/" + name);
	}

	/** 对话框动画结束后的处理 */
	public final void updateTalkBox() {
		if (gameState.talkBoxActive) {
			if (gameState.counters[44] == 0) {
				gameState.counters[41]++;
				if (gameState.counters[41] > 6) {
					gameState.counters[41] = 6;
				}
			}
			if (gameState.counters[44] > 0) {
				gameState.counters[41]--;
				if (gameState.counters[41] <= 0) {
					gameState.counters[41] = 0;
					gameState.counters[43] = 0;
					gameState.counters[44] = 0;
					gameState.talkBoxActive = false;
					if (gameState.taskPending) {
						gameState.screenId = 43;
						loadUi("task.uid");
						gameState.taskPending = false;
					} else if (gameState.sceneTalk == 0
							&& (gameState.shopType >= 0 && gameState.shopType < 6
									|| gameState.shopType == 7)) {
						if (gameState.shopType == 2) {
							gameState.setMenuRect(221, 66, 198, 105);
							gameState.menuX = 105;
							gameState.menuY = 126;
							gameState.screenId = 32;
							loadUi("buysell.uid");
							if (shopStock == null) {
								shopStock = new ShortTableReader(
										ResourceLoader.open("/rwjx/sellwqid.txt")).readShortMatrix();
							}
							if (sellPrices == null) {
								sellPrices = new ShortTableReader(
										ResourceLoader.open("/rwjx/sellwuqiprice.txt")).readShortVector();
							}
						} else if (gameState.shopType == 0) {
							if (itemInfo == null) {
								itemInfo = ShortTableReader.parseStringTable("/rwjx/daoju.txt");
							}
							gameState.openShop();
						} else if (gameState.shopType != 100 && gameState.shopType == 1
								&& !gameState.dialogPending) {
							// Inn: innStep 0 only offers saving. Otherwise it offers a full heal
							// for 200 gold, or saving directly when hp and mp are already full.
							// confirmDialog sets innStep back to 0 after paying so that the save
							// prompt follows.
							if (innStep == 0) {
								if (!gameState.popupOpen) {
									showDialog("是否存档", 0, 0);
								}
								gameState.keyCode = 0;
								gameState.saveRequested = true;
							} else {
								if (gameState.hero.health == gameState.maxStats[1]
										&& gameState.hero.mp == gameState.maxStats[2]) {
									closeDialog();
									innStep = 0;
									if (!gameState.popupOpen) {
										showDialog("血气已满，是否存档", 0, 2);
									}
									gameState.keyCode = 0;
									gameState.saveRequested = true;
								} else if (!gameState.popupOpen) {
									showDialog("回满气血花费200铜币？", 0, 2);
								}
								gameState.healRequested = true;
								gameState.keyCode = 0;
							}
						}
						gameState.inputHandled = false;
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
		gameState.renderer.fillScreen(0);
		gameState.renderer.drawImage(gameState.smallMapImages[0], 0, 0, 0, 0, 0);
		// counters[8] cycles 0 to 4 to animate the marker on the current map spot.
		gameState.renderer.drawImage(
				gameState.smallMapImages[gameState.counters[8] + 8],
				mapRegions[currentMap][1] - 12, mapRegions[currentMap][2] - 12, 0,
				-gameState.cameraX, -gameState.cameraY);
		gameState.counters[8]++;
		if (gameState.counters[8] >= 5) {
			gameState.counters[8] = 0;
		}
		if (mapState == 1) {
			gameState.renderer.drawImage(
					gameState.smallMapImages[gameState.counters[8] % 2 + 4],
					gameState.hero.x - 13, gameState.hero.y - 54, 36,
					-gameState.cameraX, -gameState.cameraY);
			gameState.renderer.drawText(0, mapNames[selectedMap], 320, 7, 17);
		}
		// Fixed hit box for a named spot shown only by its text, outside mapRegions.
		if (gameState.hero.x < 441 && gameState.hero.x + 20 > 406
				&& gameState.hero.feetY + 30 <= 245 && gameState.hero.headY >= 220) {
			gameState.renderer.drawText(0, "桐舒", 320, 7, 17);
		}
		if (mapHintFlag == 1) {
			gameState.renderer.drawText(0, "地图点未开启", 320, 7, 17);
			mapHintFlag = 0;
		}
		if (onMapSpot && mapState == 1) {
			messageBuffer = null;
			messageBuffer = new StringBuffer();
			messageBuffer.append("此场景内获得：");
			for (int i = 0; i < mapItems[selectedMap].length; i++) {
				// mapItems stores item ids offset by 9 relative to nameTable.
				messageBuffer.append(nameTable[mapItems[selectedMap][i] + 9] + ",");
			}
			if (mapItems[selectedMap].length != 0) {
				gameState.renderer.drawMarquee(messageBuffer.toString());
			}
		} else {
			// Leaving a spot cancels any pending map request.
			gameState.mapRequest = 0;
		}
		gameState.renderer.drawImageFrame(gameState.uiImages[3], 0, 360, 36, 0, 0, 0);
		gameState.renderer.drawImageFrame(gameState.uiImages[3], 640, 360, 40, 2, 0, 0);
		gameState.renderer.drawImageFrame(gameState.textImages[0], 5, 357, 36, 0, 0, 0);
		gameState.renderer.drawImageFrame(gameState.textImages[1], 635, 357, 40, 0, 0, 0);
		if (gameState.showPointer) {
			gameState.renderer.drawImageFrame(gameState.uiImages[57],
					gameState.pointerX, gameState.pointerY, 0, 0, 0, 0);
			gameState.renderer.drawImageFrame(gameState.uiImages[59],
					gameState.pointer2X, gameState.pointer2Y, 0, 0, 0, 0);
		}
	}

	/**
	 * mapRegions columns: [0] is the target map + 1, [1] x, [2] y, [3] width, [4] height, [5]
	 * stage + 1. The player counts as 20 wide, with feet measured at feetY + 30. The first region
	 * hit wins. A locked region only sets the hint.
	 */
	public final void updateWorldMap() {
		if (gameState.screenId == 25) {
			for (int i = 0; i < mapRegions.length; i++) {
				if (gameState.hero.x >= mapRegions[i][1] + mapRegions[i][3]
						|| gameState.hero.x + 20 <= mapRegions[i][1]
						|| gameState.hero.feetY + 30 > mapRegions[i][2] + mapRegions[i][4]
						|| gameState.hero.headY < mapRegions[i][2]) {
					mapState = 0;
					mapDirty = 1;
					onMapSpot = false;
				} else {
					if (mapVisited[i] == 1) {
						mapState = 1;
						mapIndex = i;
						gameState.targetMap = mapRegions[i][0] - 1;
						gameState.level = mapRegions[i][5] - 1;
						mapDirty = 0;
						selectedMap = i;
					} else {
						mapHintFlag = 1;
						selectedMap = i;
					}
					onMapSpot = true;
					break;
				}
			}
			// The camera eases toward player.x - 320 by 9 pixels per frame. The clamps after it
			// then hold cameraX at 0.
			if (gameState.cameraX < gameState.hero.x - 320) {
				gameState.cameraX += 9;
				if (gameState.cameraX >= gameState.hero.x - 320) {
					gameState.cameraX = gameState.hero.x - 320;
				}
			} else if (gameState.cameraX > gameState.hero.x - 320) {
				gameState.cameraX -= 9;
				if (gameState.cameraX <= gameState.hero.x - 320) {
					gameState.cameraX = gameState.hero.x - 320;
				}
			}
			if (gameState.cameraX < 0) {
				gameState.cameraX = 0;
			} else if (gameState.cameraX > 0) {
				gameState.cameraX = 0;
			}
			// Keeps the player within x 92..500 and y 94..280 on the world map.
			if (gameState.hero.x < 92) {
				gameState.hero.x = 92;
			} else if (gameState.hero.x > 500) {
				gameState.hero.x = 500;
			}
			if (gameState.hero.y <= 94) {
				gameState.hero.y = 94;
			} else if (gameState.hero.y > 280) {
				gameState.hero.y = 280;
			}
		}
	}

	/** 分帧加载世界地图 */
	public final void loadWorldMapStep() {
		if (gameState.counters[0] == 1) {
			gameState.sceneLoader.releaseResources();
			currentUi = null;
			if (gameState.smallMapImages == null) {
				gameState.smallMapImages = new Image[13];
				LevelLoader.loadImages(13, gameState.smallMapImages, "/smallMap");
			}
		} else if (gameState.counters[0] == 2) {
			if (gameState.roleFrames[0] == null) {
				gameState.roleFrames[0] = new ShortTableReader(
						ResourceLoader.open("/rw0.txt")).readShortCube();
			}
			if (gameState.roleImages[0] == null) {
				gameState.roleImages[0] = LevelLoader.loadImage("/hero");
			}
		} else if (gameState.counters[0] == 3) {
			if (gameState.weaponSprite == null) {
				gameState.weaponSprite = LevelLoader.loadImage("/wq/"
						+ weaponImageIds[gameState.weaponType]);
			}
		} else if (gameState.counters[0] == 4) {
			if (gameState.modeArg == 0) {
				gameState.sceneLoader.loadTextData();
			}
			if (mapItems == null) {
				mapItems = new ShortTableReader(
						ResourceLoader.open("/rwjx/mapshowjz.txt")).readShortMatrix();
			}
		} else if (gameState.counters[0] == 5) {
			mapDirty = 1;
			gameState.cameraX = 0;
			gameState.cameraY = 0;
			// Elite stages jump to the map spot paired with the stage in stageMap, for example
			// stage + 1 == 13 goes to spot 7.
			if (gameState.elite) {
				for (int i = 0; i < stageMap.length; i++) {
					if (stageMap[i][0] == gameState.level + 1) {
						gameState.targetMap = stageMap[i][1];
						break;
					}
				}
			}
			if (gameState.targetMap == -1) {
				currentMap = 0;
			}
			// 地图传点
			if (gameState.targetMap != -1) {
				// Stage 46 alternates between spots 10 and 11 depending on which one is current.
				if (gameState.level + 1 == 46) {
					if (currentMap == 11) {
						gameState.hero.x = mapRegions[10][1];
						gameState.hero.y = mapRegions[10][2] + 20;
					} else {
						gameState.hero.x = mapRegions[11][1];
						gameState.hero.y = mapRegions[11][2] + 20;
						gameState.targetMap = 11;
					}
				} else {
					gameState.hero.x = mapRegions[gameState.targetMap][1];
					gameState.hero.y = mapRegions[gameState.targetMap][2] + 20;
				}
			}
			// With no target spot, the player starts at the fixed position 326,228.
			if (gameState.targetMap == -1) {
				gameState.hero.x = 326;
				gameState.hero.y = 228;
			}
			// 解锁下一个地图点
			if (gameState.sceneMode == 0) {
				// Clearing spot n while it is visited unlocks n + 1. Spot 9 unlocks spot 4
				// instead.
				if (gameState.targetMap != 9) {
					if (gameState.mapCleared == 1 && mapVisited[gameState.targetMap] == 1) {
						mapVisited[gameState.targetMap + 1] = 1;
						if (gameState.targetMap + 1 >= maxUnlockedMap) {
							currentMap = gameState.targetMap + 1;
						}
					}
				} else {
					mapVisited[4] = 1;
				}
			}
		} else if (gameState.counters[0] == 6) {
			if (gameState.hero.x > 320 && gameState.hero.x < 361) {
				gameState.cameraX = gameState.hero.x - 320;
			}
			// From x 361 on, the camera stops at 240.
			if (gameState.hero.x >= 361) {
				gameState.cameraX = 240;
			}
			gameState.hero.action = 0;
			gameState.hero.facing = 1;
			gameState.hero.moveMode = 0;
			gameState.hero.jumpCount = 0;
			gameState.hero.moveStep = 0;
			gameState.hero.animTick = 0;
			gameState.hero.animState = 1;
		} else if (gameState.counters[0] == 7) {
			gameState.renderer.playStageMusic();
		} else if (gameState.counters[0] == 8 && gameState.modeArg == 1) {
			// Autosave after a map transition in mode 1 records the stage and the highest unlocked
			// spot.
			gameState.savedStage = gameState.level;
			maxUnlockedMap = currentMap;
			gameState.mapCleared = 0;
			gameState.saveMode = 1;
			gameState.saveManager.saveGame(1);
		}
		gameState.counters[0]++;
		if (gameState.counters[0] >= 10) {
			gameState.screenId = 25;
			gameState.counters[0] = 0;
		}
	}

	public final void drawSpeakerHead() {
		// The head is drawn only while the talk box is at least half open (counters[41] >= 3) or
		// is not closing. sceneTalk selects speakers or npcSpeakers. A speaker value of 20 draws image 7
		// on the left instead.
		if (gameState.counters[41] >= 3 && gameState.counters[44] != 0
				|| gameState.counters[44] == 0) {
			if (gameState.sceneTalk != 0) {
				if (gameState.speakers != null
						&& gameState.speakers[gameState.counters[42]] != null
						&& gameState.speakers[gameState.counters[42]][gameState.counters[43]] != -1) {
					if (gameState.speakers[gameState.counters[42]][gameState.counters[43]] != 20) {
						gameState.renderer.drawImage(
								gameState.headImages[gameState.speakers[gameState.counters[42]][gameState.counters[43]]],
								640, 306, 40, 0, 0);
					} else {
						gameState.renderer.drawImage(gameState.headImages[7], 0, 306, 36, 0, 0);
					}
				}
			} else if (gameState.npcSpeakers != null
					&& gameState.npcSpeakers[gameState.counters[42]] != null
					&& gameState.npcSpeakers[gameState.counters[42]][gameState.counters[43]] != -1) {
				if (gameState.npcSpeakers[gameState.counters[42]][gameState.counters[43]] != 20) {
					gameState.renderer.drawImage(
							gameState.headImages[gameState.npcSpeakers[gameState.counters[42]][gameState.counters[43]]],
							640, 306, 40, 0, 0);
				} else {
					gameState.renderer.drawImage(gameState.headImages[7], 0, 306, 36, 0, 0);
				}
			}
		}
	}

	public final void drawFloatingNumbers() {
		if (floatingNumbers != null) {
			for (int i = 0; i < floatingNumbers.length; i++) {
				if (floatingNumbers[i] != null) {
					numberValue = floatingNumbers[i][0];
					// The digit count follows the value: under 1000 uses 3, under 10000 uses 4,
					// anything else 5.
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

	/**
	 * Each number lives 6 frames and rises 7 pixels per frame, 42 pixels in total, then frees its
	 * slot.
	 */
	public final void updateFloatingNumbers() {
		if (floatingNumbers != null) {
			for (int i = 0; i < floatingNumbers.length; i++) {
				if (floatingNumbers[i] != null) {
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
		if (gameState.bubbleList != null) {
			for (int i = 0; i < 3; i++) {
				if (gameState.bubbles[i] != null && !gameState.talkBoxActive) {
					// 描边文字
					gameState.renderer.drawText(997083, gameState.bubbles[i], 634, 100 - i * 20, 40);
					gameState.renderer.drawText(997083, gameState.bubbles[i], 636, 100 - i * 20, 40);
					gameState.renderer.drawText(997083, gameState.bubbles[i], 635, 101 - i * 20, 40);
					gameState.renderer.drawText(997083, gameState.bubbles[i], 635, 99 - i * 20, 40);
					gameState.renderer.drawText(16777215, gameState.bubbles[i], 635, 100 - i * 20, 40);
				}
			}
		}
	}

	/** 刷新人物状态面板 */
	public final void refreshStatusPanel() {
		if (gameState.screenId == 40) {
			if (gameState.playerStats == null) {
				// Default stats, used when none are loaded yet.
				gameState.playerStats = new int[] { 1, 100, 50, 20, 20, 100, 100, 150, 5, 0 };
			}
			if (currentUi == null) {
				loadUi("hstate.uid");
			}
			// 等级
			currentUi.findItem("label35").setText(Integer.toString(gameState.playerStats[0]));
			// 当前经验/升级经验
			currentUi.findItem("label36").setText(
					gameState.exp + "/"
							+ (gameState.expBase + (gameState.playerStats[0] + 1 - 2) * gameState.expPerLevel));
			// 当前气血/最大气血
			currentUi.findItem("label37").setText(gameState.hero.health + "/" + gameState.maxStats[1]);
			currentUi.findItem("label38").setText(gameState.hero.mp + "/" + gameState.maxStats[2]);
			// The bar is fixed at 100 at level 99 and above, or when exp already exceeds the
			// requirement.
			if (gameState.playerStats[0] < 99
					&& gameState.exp <= gameState.expBase
							+ (gameState.playerStats[0] + 1 - 2) * gameState.expPerLevel) {
				currentUi.findItem("progress0").setText(Integer.toString(gameState.exp * 100
						/ (gameState.expBase + (gameState.playerStats[0] + 1 - 2) * gameState.expPerLevel)));
			} else {
				currentUi.findItem("progress0").setText("100");
			}
			currentUi.findItem("progress1").setText(
					Integer.toString(gameState.hero.health * 100 / gameState.maxStats[1]));
			currentUi.findItem("progress2").setText(
					Integer.toString(gameState.hero.mp * 100 / gameState.maxStats[2]));
			currentUi.findItem("label39").setText(Integer.toString(gameState.maxStats[3]));
			currentUi.findItem("label40").setText(Integer.toString(gameState.maxStats[4]));
			currentUi.findItem("label41").setText(Integer.toString(gameState.maxStats[5]));
			currentUi.findItem("label42").setText(Integer.toString(gameState.maxStats[6]));
			currentUi.findItem("label43").setText(Integer.toString(gameState.maxStats[7]));
			currentUi.findItem("label44").setText(Integer.toString(gameState.maxStats[8]) + "%");
			// 金币
			currentUi.findItem("label46").setText(Integer.toString(gameState.gold));
		}
	}

	public final void refreshStoryHint() {
		if (gameState.screenId == 26) {
			if (storyIndex == -1) {
				overlayUi.findItem("textbox1").setText("");
			} else {
				overlayUi.findItem("textbox1").setText("剧情提示：" + storyHints[storyIndex]);
			}
		}
	}

	/** 菜单按键输入处理 */
	public final void handleInput() {
		if (currentUi != null || gameState.screenId == 35 || gameState.screenId == 26
				|| gameState.screenId == 40 || gameState.screenId == 24) {
			// Prologue weapon menu: only the scripted down move, confirm and the soft keys are
			// accepted.
			if (gameState.screenId == 27 && subMenu == 1
					&& (gameState.progress.pendingEvent == 2 || gameState.progress.pendingEvent == 3
							|| gameState.progress.pendingEvent == 8)
					&& gameState.progress.inPrologue == 1) {
				inputAction = 0;
				if (gameState.keyCode == -2 || gameState.keyCode == 56) {
					if ((gameState.progress.pendingEvent == 2 || gameState.progress.pendingEvent == 3)
							&& (!gameState.popupOpen || gameState.popupOpen && gameState.popupKind == 100)) {
						currentUi.selected = 1;
						gameState.progress.pendingEvent = 3;
						if (gameState.screenId >= 27 && gameState.screenId <= 30) {
							closeMessage();
						}
						gameState.keyCode = 0;
					}
				} else if (gameState.keyCode == -5 || gameState.keyCode == 53) {
					if (gameState.screenId != 35 || gameState.screenId == 35 && !gameState.popupOpen) {
						// When a message is open, the fire key closes it (once it has animated 3
						// frames) instead of confirming.
						if (gameState.dialogPending && gameState.counters[46] > 0) {
							if (gameState.counters[45] >= 3) {
								gameState.endDialog();
							}
						} else {
							inputAction = 16;
						}
					}
				} else if (gameState.keyCode == -6) {
					inputAction = 16;
				} else if (gameState.keyCode == -7) {
					inputAction = 64;
				}
			} else if (gameState.screenId == 26 && gameState.progress.inEndgame == 1) {
				inputAction = 0;
				if (gameState.keyCode == -2 || gameState.keyCode == 56) {
					if (!gameState.popupOpen || gameState.popupOpen && gameState.popupKind == 100) {
						if (gameState.progress.pendingEvent == 100 && overlayUi.selected < 3) {
							inputAction = 2;
						}
						if (gameState.screenId >= 27 && gameState.screenId <= 30) {
							closeMessage();
						}
						gameState.keyCode = 0;
					}
				} else if (gameState.keyCode == -5 || gameState.keyCode == 53) {
					if ((gameState.screenId != 35 || gameState.screenId == 35 && !gameState.popupOpen)
							&& gameState.progress.pendingEvent != 105) {
						if (gameState.dialogPending && gameState.counters[46] > 0) {
							if (gameState.counters[45] >= 3) {
								gameState.endDialog();
							}
						} else {
							inputAction = 16;
						}
					}
				} else if (gameState.keyCode == -6) {
					inputAction = 16;
				} else if (gameState.keyCode == -7) {
					inputAction = 64;
				}
				if (gameState.progress.pendingEvent == 100 && overlayUi.selected == 3) {
					gameState.progress.pendingEvent = 101;
				}
			} else {
				inputAction = 0;
				if (gameState.keyCode == -1 || gameState.keyCode == 50) {
					if (!gameState.popupOpen || gameState.popupOpen && gameState.popupKind == 100) {
						inputAction = 1;
						if (gameState.screenId >= 27 && gameState.screenId <= 30) {
							closeMessage();
						}
					}
				} else if (gameState.keyCode == -2 || gameState.keyCode == 56) {
					if (!gameState.popupOpen || gameState.popupOpen && gameState.popupKind == 100) {
						inputAction = 2;
						if (gameState.screenId >= 27 && gameState.screenId <= 30) {
							closeMessage();
						}
					}
				} else if (gameState.keyCode == -3 || gameState.keyCode == 52) {
					if (!gameState.popupOpen || gameState.popupOpen && gameState.popupKind == 100) {
						inputAction = 4;
						if (gameState.screenId >= 27 && gameState.screenId <= 30) {
							closeMessage();
						}
					}
				} else if (gameState.keyCode == -4 || gameState.keyCode == 54) {
					if (!gameState.popupOpen || gameState.popupOpen && gameState.popupKind == 100) {
						inputAction = 8;
						if (gameState.screenId >= 27 && gameState.screenId <= 30) {
							closeMessage();
						}
					}
				} else if (gameState.keyCode == 48) {
					if (gameState.screenId == 26) {
						gameState.inputHandled = false;
					} else if (gameState.screenId == 14 && gameState.confirmFlag
							&& gameState.counters[45] >= 6 && gameState.keyCode == 48) {
						gameState.counters[46] = 18;
						gameState.popupCode = -1;
						gameState.keyCode = 0;
						gameState.inputHandled = false;
						gameState.confirmFlag = false;
					}
				} else if (gameState.keyCode == -5 || gameState.keyCode == 53) {
					if (gameState.screenId != 35 || gameState.screenId == 35 && !gameState.popupOpen) {
						if (gameState.dialogPending && gameState.counters[46] > 0) {
							if (gameState.counters[45] >= 3) {
								gameState.endDialog();
							}
						} else {
							inputAction = 16;
						}
					}
				} else if (gameState.keyCode == -6) {
					inputAction = 16;
				} else if (gameState.keyCode == -7) {
					inputAction = 64;
				}
			}
			if (gameState.screenId == 34) {
				if (!gameState.popupOpen) {
					moveMenuCursor(5);
				}
			} else if (gameState.screenId == 27) {
				if (!gameState.popupOpen) {
					if (subMenu == 3) {
						if (gameState.progress.inPrologue != 1) {
							if (gameState.keyCode == 50 || gameState.keyCode == -1) {
								closeMessage();
								gameState.counters[1]--;
								// The slot cursor wraps over the weapon's slot count (listLimit,
								// set in refreshWeaponList).
								if (gameState.counters[1] < 0) {
									gameState.counters[1] = listLimit - 1;
								}
							} else if (gameState.keyCode == 56 || gameState.keyCode == -2) {
								closeMessage();
								gameState.counters[1]++;
								if (gameState.counters[1] >= listLimit) {
									gameState.counters[1] = 0;
								}
							}
							if (gameState.dialogPending) {
								gameState.counters[45] = 0;
								gameState.counters[46] = 0;
								gameState.dialogPending = false;
							}
						}
					} else if (subMenu != 1) {
						moveMenuCursor(5);
					}
				}
			} else if (gameState.screenId == 39) {
				scrollSelection(5, 2);
			} else if (gameState.screenId == 42) {
				if (!gameState.popupOpen && hexagramState != 2) {
					// The hexagram list is paged 4 rows at a time and listLimit is its last index.
					// Left/right move by a page, and menuY places the cursor of the last partial
					// page: 43 pixels per row, starting at 56.
					listLimit = hexagramList.size() - 1;
					if (gameState.keyCode == 50 || gameState.keyCode == -1) {
						closeMessage();
						gameState.counters[1]--;
						if (gameState.counters[1] < 0) {
							gameState.counters[1] = listLimit;
							selectedRow = gameState.counters[1] - 3;
							if (selectedRow < 0) {
								selectedRow = 0;
							}
						} else if (gameState.counters[1] < selectedRow) {
							selectedRow = gameState.counters[1];
						}
					} else if (gameState.keyCode == 56 || gameState.keyCode == -2) {
						closeMessage();
						gameState.counters[1]++;
						if (gameState.counters[1] >= listLimit + 1) {
							gameState.counters[1] = 0;
							selectedRow = 0;
						} else if (gameState.counters[1] - selectedRow > 3) {
							selectedRow = gameState.counters[1] - 3;
						}
					} else if (gameState.keyCode == 52 || gameState.keyCode == -3) {
						// 上一页
						closeMessage();
						selectedRow -= 4;
						gameState.counters[1] -= 4;
						gameState.pageIndex--;
						if (gameState.pageIndex < 0) {
							gameState.pageIndex = 0;
						}
						if (selectedRow < 0 && gameState.counters[1] < 0) {
							selectedRow = 0;
							gameState.counters[1] += 4;
						}
						if (selectedRow < 0) {
							selectedRow = 0;
						}
					} else if (gameState.keyCode == 54 || gameState.keyCode == -4) {
						// 下一页
						closeMessage();
						selectedRow += 4;
						if (rowCount % 4 == 0) {
							gameState.counters[1] += 4;
							gameState.pageIndex++;
							if (gameState.pageIndex > listLimit / 4) {
								gameState.pageIndex = listLimit / 4;
							}
							if (selectedRow > listLimit - 1 && (listLimit + 1) % 4 == 0) {
								selectedRow = listLimit - listLimit % 4;
								gameState.menuY = listLimit % 4 * 43 + 56;
							}
							if (gameState.counters[1] > listLimit) {
								gameState.counters[1] = listLimit;
							}
						} else {
							gameState.counters[1] += 4;
							if (selectedRow > listLimit - 1) {
								gameState.menuY = listLimit % 4 * 43 + 56;
								selectedRow = listLimit - listLimit % 4;
							}
							if (gameState.counters[1] > listLimit) {
								gameState.counters[1] = listLimit;
							}
						}
					}
					if (gameState.dialogPending) {
						gameState.counters[45] = 0;
						gameState.counters[46] = 0;
						gameState.dialogPending = false;
					}
				}
			} else if (gameState.screenId == 41) {
				moveMenuCursor(4);
			} else if (gameState.screenId == 45 && !gameState.popupOpen) {
				scrollSelection(3, 3);
			}
			// 处理武器界面输入
			if (gameState.screenId == 27) {
				if (inputAction == 64) {
					if (gameState.popupOpen) {
						closeDialog();
						inputAction = 0;
					} else {
						// During the prologue, back works only at events 7 and 9. Even then the
						// switch below still checks the tutorial state per subMenu.
						if (gameState.progress.inPrologue != 1 || gameState.progress.pendingEvent == 7
								|| gameState.progress.pendingEvent == 9) {
							closeDialog();
							closeMessage();
							inputAction = 0;
							currentUi = null;
						}
						switch (subMenu) {
						case 0:
							if (gameState.progress.inPrologue != 1) {
								gameState.screenId = 26;
								gameState.setMenuRect(182, 103, 280, 32);
								gameState.menuX = 105;
								gameState.menuY = 113;
								gameState.counters[1] = 0;
								break;
							}
							if (gameState.progress.pendingEvent == 9) {
								gameState.screenId = 13;
								gameState.setMenuRect(182, 103, 280, 32);
								gameState.menuX = 105;
								gameState.menuY = 113;
								gameState.counters[1] = 0;
								gameState.progress.inPrologue = 0;
								gameState.progress.pendingEvent = 0;
							}
							break;
						case 1:
							if (gameState.progress.inPrologue != 1) {
								gameState.screenId = 27;
								loadUi("wuqi.uid");
								buildList(1);
								subMenu = 0;
							}
							break;
						case 2:
						case 3:
							if (gameState.progress.inPrologue != 1) {
								gameState.screenId = 27;
								loadUi("wuqi_menu.uid");
								subMenu = 1;
								gameState.setMenuRect(204, 46, 240, 41);
								gameState.menuX = 105;
								gameState.menuY = 60;
								gameState.counters[1] = 0;
								selectedRow = weaponRow;
								break;
							}
							if (gameState.progress.pendingEvent == 7) {
								gameState.screenId = 27;
								loadUi("wuqi_menu.uid");
								subMenu = 1;
								gameState.setMenuRect(204, 46, 240, 41);
								gameState.menuX = 105;
								gameState.menuY = 60;
								gameState.counters[1] = 0;
								selectedRow = weaponRow;
								gameState.progress.pendingEvent = 8;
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
					gameState.inputHandled = false;
					if (subMenu == 0 && rowCount > 0) {
						if (gameState.progress.inPrologue == 1) {
							if (gameState.progress.pendingEvent != 9 && gameState.progress.pendingEvent != 0) {
								gameState.screenId = 27;
								loadUi("wuqi_menu.uid");
								subMenu = 1;
								gameState.setMenuRect(204, 46, 240, 41);
								gameState.menuX = 105;
								gameState.menuY = 60;
								gameState.counters[1] = 0;
								inputAction = 0;
								gameState.keyCode = 0;
								gameState.progress.pendingEvent = 2;
							}
						} else {
							gameState.screenId = 27;
							loadUi("wuqi_menu.uid");
							subMenu = 1;
							gameState.setMenuRect(204, 46, 240, 41);
							gameState.menuX = 105;
							gameState.menuY = 60;
							gameState.counters[1] = 0;
							inputAction = 0;
							gameState.keyCode = 0;
						}
					} else if (subMenu == 1) {
						if (gameState.popupOpen) {
							// 装备武器
							loadUi("wuqi.uid");
							// Equipping swaps the flags, reloads the weapon sprite and the glow
							// images for the new category, then rebuilds stats and the list.
							gameState.weapons[equippedIndex].equipped = false;
							gameState.weapons[selectedWeapon].equipped = true;
							gameState.weaponSprite = null;
							gameState.weaponSprite = LevelLoader.loadImage("/wq/"
									+ weaponImageIds[gameState.weapons[selectedWeapon].typeId]);
							gameState.currentPose = gameState.weapons[selectedWeapon].category;
							gameState.glowImages[0] = null;
							gameState.enemyGlowImages[0] = null;
							gameState.glowImages[1] = null;
							gameState.enemyGlowImages[1] = null;
							gameState.glowImages[gameState.currentPose] = LevelLoader.loadImage("/guang" + gameState.currentPose);
							gameState.enemyGlowImages[gameState.currentPose] = LevelLoader.loadImage("/eguang" + gameState.currentPose);
							equippedIndex = selectedWeapon;
							gameState.attrCache = null;
							gameState.reloadWeapon();
							gameState.updateEquip(selectedWeapon, 0, 0);
							gameState.refreshEquip();
							buildList(1);
							gameState.hero.action = 0;
							subMenu = 0;
							closeDialog();
							closeMessage();
							inputAction = 0;
							// Tutorial: equipping at event 8 completes it (event 9).
							if (gameState.progress.pendingEvent == 8) {
								gameState.progress.pendingEvent = 9;
							}
						}
					} else if (subMenu == 3) {
						if (!gameState.popupOpen) {
							if (!gameState.weapons[selectedWeapon].equipped) {
								if (gameState.weapons[selectedWeapon].slots[selectedInlaySlot][0] == -1) {
									returnScreen = gameState.screenId;
									gameState.menuX = 61;
									gameState.menuY = 56;
									gameState.setMenuRect(80, 44, 479, 39);
									gameState.screenId = 42;
									gameState.pageIndex = 0;
									gameState.counters[1] = 0;
									selectedRow = 0;
									loadUi("zhouyi.uid");
									buildList(2);
									closeDialog();
									closeMessage();
									inputAction = 0;
									hexagramState = 1;
									if (hexagramList.size() > 0) {
										if (!gameState.dialogPending) {
											showMessage("选择任意卦象镶嵌");
										}
									} else if (!gameState.dialogPending) {
										showMessage("无卦象可镶嵌");
									}
									if (gameState.progress.inPrologue == 1) {
										gameState.progress.pendingEvent = 5;
									}
								} else if (gameState.progress.pendingEvent != 7) {
									if (!gameState.popupOpen) {
										closeMessage();
										showDialog("已镶嵌是否取出？消耗金币100", 0, 2);
										gameState.keyCode = 0;
									} else if (gameState.level + 1 == 72) {
										removeInlay(1);
									} else if (gameState.gold >= 100) {
										removeInlay(0);
									} else {
										inputAction = 0;
										gameState.inputHandled = false;
										closeDialog();
										gameState.smsState.selectAction(1);
										gameState.smsState.flag = 0;
										gameState.keyCode = 0;
										inputAction = 0;
									}
								}
							} else if (!gameState.dialogPending) {
								showMessage("已装备武器无法镶嵌");
							}
							gameState.keyCode = 0;
						}
					} else if (subMenu == 4) {
						if (!gameState.popupOpen) {
							if (!gameState.weapons[selectedWeapon].equipped) {
								closeMessage();
								showDialog("是否分解？", 0, 0);
							} else if (!gameState.dialogPending) {
								showMessage("已装备武器无法分解");
							}
							gameState.keyCode = 0;
						} else {
							// 分解武器
							inputAction = 0;
							gameState.inputHandled = false;
							closeDialog();
							// Dismantling clears the weapon's grid slot and adds
							// dismantleYield[quality - 1] of items 6 and 7, creating stacks when none
							// exist.
							if (gameState.canStack(selectedId, selectedWeapon, gameState.weaponGrid)) {
								GameWorld.clearSlot(selectedWeapon, gameState.weaponGrid);
								if (gameState.hasItem(6, gameState.bagGrid)) {
									gameState.bagGrid[gameState.foundIndex][2] += dismantleYield[gameState.weapons[selectedWeapon].quality - 1];
								} else {
									gameState.applyEffect(6, 99, gameState.bagGrid, dismantleYield[gameState.weapons[selectedWeapon].quality - 1]);
								}
								if (gameState.hasItem(7, gameState.bagGrid)) {
									gameState.bagGrid[gameState.foundIndex][2] += dismantleYield[gameState.weapons[selectedWeapon].quality - 1];
								} else {
									gameState.applyEffect(7, 99, gameState.bagGrid, dismantleYield[gameState.weapons[selectedWeapon].quality - 1]);
								}
								gameState.weapons[selectedWeapon].reset();
								gameState.weapons[selectedWeapon].levelWaived = 0;
							}
							if (gameState.weaponGrid[selectedWeapon][2] <= 0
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
			if (gameState.screenId >= 28 && gameState.screenId <= 30) {
				if (gameState.screenId != 29 && gameState.screenId != 28) {
					// 出售
					if (!gameState.popupOpen) {
						moveMenuCursor(5);
						if (inputAction == 16) {
							if (!gameState.popupOpen) {
								if (gameState.shopType == 0) {
									// Only items 0 to 7 can be sold. Weapons must be unequipped
									// and have a positive price.
									if (selectedId <= 7) {
										if (itemPrices[selectedId] > 0 && rowCount > 0) {
											showDialog("数量", 100, 2);
											gameState.tradeQuantity = 1;
										}
									} else {
										showMessage("此道具不能卖");
									}
								} else if (selectedId >= 153) {
									if (sellPrices[selectedId - 153] > 0
											&& !gameState.weapons[selectedWeapon].equipped) {
										if (rowCount > 0) {
											showDialog("价格：" + Integer.toString(sellPrices[selectedId - 153])
													+ "  是否卖出？", 0, 2);
											gameState.tradeQuantity = 1;
										}
									} else {
										showMessage("已装备武器无法卖出");
									}
								}
								inputAction = 0;
								gameState.inputHandled = false;
							}
						} else if (inputAction == 64) {
							closeMessage();
							gameState.counters[1] = 0;
							selectedRow = 0;
							gameState.screenId = returnScreen;
							if (gameState.shopType == 0) {
								gameState.openShop();
							} else {
								gameState.setMenuRect(221, 66, 198, 105);
								gameState.menuX = 105;
								gameState.menuY = 126;
								gameState.screenId = 32;
								loadUi("buysell.uid");
							}
							gameState.inputHandled = false;
							inputAction = 0;
						}
					}
					if (gameState.popupOpen) {
						if (inputAction == 1) {
							// Sell quantity wraps within 1..selectedCount.
							gameState.tradeQuantity++;
							if (gameState.tradeQuantity > selectedCount) {
								gameState.tradeQuantity = 1;
							}
							gameState.inputHandled = false;
						} else if (inputAction == 2) {
							gameState.tradeQuantity--;
							if (gameState.tradeQuantity <= 0) {
								gameState.tradeQuantity = selectedCount;
							}
							gameState.inputHandled = false;
						} else if (inputAction == 64) {
							closeDialog();
							inputAction = 0;
							gameState.inputHandled = false;
						} else if (inputAction == 16) {
							inputAction = 0;
							gameState.inputHandled = false;
							closeDialog();
							if (gameState.shopType == 0) {
								if (gameState.canStack(selectedId, selectedSlot, gameState.bagGrid)) {
									gameState.decreaseItem(selectedSlot, gameState.tradeQuantity, gameState.bagGrid);
								} else {
									GameWorld.clearSlot(selectedSlot, gameState.bagGrid);
								}
								// Items sell for a tenth of itemPrices. Three of a 600 item give
								// 180 gold.
								gameState.gold += gameState.tradeQuantity * itemPrices[selectedId] / 10;
								gameState.refreshMoney();
								if (gameState.bagGrid[selectedSlot][2] <= 0
										&& selectedRow >= itemList.size() - 1 && selectedRow > 0) {
									selectedRow--;
								}
								buildList(0);
							} else {
								GameWorld.clearSlot(selectedWeapon, gameState.weaponGrid);
								gameState.weapons[selectedWeapon].reset();
								// Weapons sell for their full sellPrices entry.
								gameState.gold += gameState.tradeQuantity * sellPrices[selectedId - 153];
								gameState.refreshMoney();
								if (gameState.weaponGrid[selectedWeapon][2] <= 0
										&& selectedRow >= itemList.size() - 1 && selectedRow > 0) {
									selectedRow--;
								}
								buildList(1);
							}
						}
					}
				} else if (gameState.popupOpen && gameState.counters[45] >= 3 && !gameState.stopped) {
					// 购买确认
					if (inputAction == 1) {
						gameState.tradeQuantity++;
						if (gameState.tradeQuantity > 9) {
							gameState.tradeQuantity = 1;
						}
						gameState.inputHandled = false;
					} else if (inputAction == 2) {
						gameState.tradeQuantity--;
						if (gameState.tradeQuantity <= 0) {
							gameState.tradeQuantity = 9;
						}
						gameState.inputHandled = false;
					} else if (inputAction == 64) {
						closeDialog();
						inputAction = 0;
						gameState.inputHandled = false;
					} else if (inputAction == 16) {
						gameState.inputHandled = false;
						inputAction = 0;
						closeDialog();
						if (gameState.shopType == 0) {
							if (buyMode == 1) {
								// buyMode 1 (opened from the pause menu) doubles item prices.
								// Three of a 600 item cost 3600.
								if (gameState.gold < gameState.tradeQuantity * itemPrices[subMenu] * 2) {
									gameState.smsState.selectAction(1);
									gameState.smsState.flag = 0;
									gameState.keyCode = 0;
									inputAction = 0;
									showMessage("对不起，钱不够");
								} else {
									if (subMenu <= 7) {
										gameState.applyEffect(subMenu, gameState.baseValue, gameState.bagGrid, gameState.tradeQuantity);
									}
									// Gold is taken only when the item is actually in the bag
									// afterwards, so a full bag costs nothing.
									if (gameState.countItem(subMenu, 99, gameState.bagGrid) != 0) {
										gameState.gold -= gameState.tradeQuantity * itemPrices[subMenu] * 2;
										if (!gameState.dialogPending) {
											showMessage("购买成功");
										}
									}
								}
							} else if (gameState.gold < gameState.tradeQuantity * itemPrices[subMenu]) {
								gameState.smsState.selectAction(1);
								gameState.smsState.flag = 0;
								gameState.keyCode = 0;
								inputAction = 0;
								showMessage("对不起，钱不够");
							} else {
								if (subMenu <= 7) {
									gameState.applyEffect(subMenu, gameState.baseValue, gameState.bagGrid, gameState.tradeQuantity);
								}
								if (gameState.countItem(subMenu, 99, gameState.bagGrid) != 0) {
									gameState.gold -= gameState.tradeQuantity * itemPrices[subMenu];
									if (!gameState.dialogPending) {
										showMessage("购买成功");
									}
								}
							}
							subMenu = 0;
						} else if (gameState.gold < gameState.tradeQuantity
								* sellPrices[gameState.shopWeapons[selectedRow].typeId - 1] * 2) {
							gameState.smsState.selectAction(1);
							gameState.smsState.flag = 0;
							gameState.keyCode = 0;
							inputAction = 0;
							showMessage("对不起，钱不够");
						} else {
							gameState.applyEffect(subMenu + 152, 1, gameState.weaponGrid, gameState.tradeQuantity);
							if (gameState.countItem(subMenu + 152, 1, gameState.weaponGrid) != 0) {
								gameState.gold -= gameState.tradeQuantity
										* sellPrices[gameState.shopWeapons[selectedRow].typeId - 1] * 2;
								if (!gameState.dialogPending) {
									showMessage("购买成功");
								}
							}
						}
					}
				} else {
					// 购买列表
					if (!gameState.popupOpen) {
						// subMenu is -1 while browsing. Confirm stores the chosen item id or stock
						// id in it, which opens the quantity or price dialog below.
						subMenu = -1;
						moveMenuCursor(5);
					}
					if (inputAction == 16) {
						if (gameState.screenId == 28) {
							subMenu = shopIds[selectedRow];
						} else {
							subMenu = shopStock[gameState.level - 40][selectedRow];
						}
						gameState.inputHandled = false;
						inputAction = 0;
					} else if (inputAction == 64) {
						closeMessage();
						gameState.counters[1] = 0;
						selectedRow = 0;
						gameState.screenId = returnScreen;
						if (gameState.shopType == 0) {
							if (buyMode == 0) {
								gameState.openShop();
							} else {
								showPauseMenu();
							}
						} else {
							gameState.setMenuRect(221, 66, 198, 105);
							gameState.menuX = 105;
							gameState.menuY = 126;
							gameState.screenId = 32;
							loadUi("buysell.uid");
						}
						gameState.inputHandled = false;
						inputAction = 0;
					}
					if (subMenu >= 0 && gameState.screenId != 35) {
						if (gameState.screenId == 28) {
							if (!gameState.popupOpen) {
								closeMessage();
								if (!gameState.popupOpen) {
									showDialog("数量", 100, 2);
								}
								gameState.tradeQuantity = 1;
							}
						} else if (!gameState.popupOpen) {
							closeMessage();
							if (!gameState.popupOpen) {
								showDialog("价格："
										+ Integer.toString(sellPrices[gameState.shopWeapons[selectedRow].typeId - 1] * 2)
										+ "  是否购买？", 0, 2);
							}
							gameState.tradeQuantity = 1;
						}
					}
				}
			}
			handleItemUse();
			// 法术快捷键设置
			if (gameState.screenId == 41) {
				// Key 7 (code 55) puts the selected active skill on hotkey 7, and key 9 (code 57)
				// on hotkey 9. The previous holder recorded by refreshMagicPanel is cleared.
				// Passive skills ([3] != -1) are refused.
				if (gameState.keyCode == 55) {
					closeMessage();
					if (gameState.skillGrid[selectedId][3] == -1) {
						if (gameState.skillGrid[selectedId][0] == 1 && gameState.skillGrid[selectedId][2] == -1) {
							gameState.skillGrid[selectedId][0] = 1;
							gameState.skillGrid[selectedId][2] = 7;
							gameState.skillGrid[hotkey7Row][2] = -1;
							if (gameState.progress.inEndgame == 1) {
								gameState.progress.pendingEvent = 104;
							}
						} else if (gameState.skillGrid[selectedId][0] == 0) {
							if (!gameState.dialogPending) {
								showMessage("未开启");
							}
						} else if (!gameState.dialogPending) {
							showMessage("已装备");
						}
					} else if (!gameState.dialogPending) {
						showMessage("被动技能无法装备");
					}
				} else if (gameState.keyCode == 57) {
					closeMessage();
					if (gameState.skillGrid[selectedId][3] == -1) {
						if (gameState.skillGrid[selectedId][0] == 1 && gameState.skillGrid[selectedId][2] == -1) {
							gameState.skillGrid[selectedId][0] = 1;
							gameState.skillGrid[selectedId][2] = 9;
							if (hotkey9Row != -1) {
								gameState.skillGrid[hotkey9Row][2] = -1;
							}
							if (gameState.progress.inEndgame == 1) {
								gameState.progress.pendingEvent = 104;
							}
						} else if (gameState.skillGrid[selectedId][0] == 0) {
							if (!gameState.dialogPending) {
								showMessage("未开启");
							}
						} else if (!gameState.dialogPending) {
							showMessage("已装备");
						}
					} else if (!gameState.dialogPending) {
						showMessage("被动技能无法装备");
					}
				}
			}
			handleSkillLearn();
			handleInlayAction();
			// 音量
			if (gameState.screenId == 5) {
				if (inputAction == 4) {
					// Volume steps by 20 within 0..100.
					volume -= 20;
					if (volume < 0) {
						volume = 0;
					}
					gameState.renderer.setVolume(volume);
				} else if (inputAction == 8) {
					volume += 20;
					if (volume > 100) {
						volume = 100;
					}
					gameState.renderer.setVolume(volume);
				}
			}
			if (gameState.screenId == 43 && (gameState.keyCode == -6 || gameState.keyCode == -7)) {
				gameState.screenId = 13;
				currentUi = null;
				if (!gameState.popupOpen) {
					showDialog("开始任务", 0, 0);
				}
				gameState.questStart = true;
				gameState.keyCode = 0;
				inputAction = 0;
				gameState.inputHandled = false;
			}
			if (gameState.screenId == 44 && gameState.keyCode == -7) {
				gameState.screenId = 13;
				currentUi = null;
				gameState.keyCode = 0;
				inputAction = 0;
				gameState.inputHandled = false;
			}
			if (gameState.screenId == 24 && inputAction != 16 && inputAction == 64) {
				showPauseMenu();
			}
			if (gameState.screenId == 35 && gameState.keyCode == -6) {
				inputAction = 32;
			}
			// The menu cursor still moves under popups on the pause, SMS and SMS menu screens.
			if (!gameState.popupOpen || gameState.screenId == 14 || gameState.screenId == 35
					|| gameState.screenId == 24) {
				if (gameState.screenId == 26) {
					overlayUi.handleKey(inputAction);
				} else if (gameState.screenId == 35) {
					if (statusUi != null) {
						statusUi.handleKey(inputAction);
					}
				} else if (currentUi != null) {
					currentUi.handleKey(inputAction);
				}
			}
			if (!gameState.popupOpen) {
				gameState.inputHandled = false;
			}
		}
	}

	public final void openGameMenu() {
		gameState.menuX = 105;
		gameState.menuY = 113;
		gameState.setMenuRect(182, 103, 280, 32);
		gameState.screenId = 26;
		if (hexagramTexts == null) {
			hexagramTexts = ShortTableReader.parseStringArray("/rwjx/gxgystr.txt");
		}
		if (inlayCosts == null) {
			inlayCosts = new ShortTableReader(ResourceLoader.open("/rwjx/gxxhshu.txt")).readShortMatrix();
		}
		overlayUi.focusCount = 6;
	}

	/**
	 * Before stage 41, jumpStage is loaded through screen 2. Later stages return to play on screen
	 * 13.
	 */
	public final void leaveToMap() {
		if (gameState.level + 1 < 41) {
			gameState.level = gameState.jumpStage;
			gameState.screenId = 2;
			gameState.counters[0] = 0;
			gameState.menuActive = false;
		} else {
			gameState.screenId = 13;
			gameState.menuActive = false;
			currentUi = null;
		}
	}

	public final void showPauseMenu() {
		gameState.screenId = 14;
		gameState.setMenuRect(220, 40, 212, 40);
		gameState.menuX = 105;
		gameState.menuY = 54;
		loadUi("smspause.uid");
		currentUi.focusCount = 7;
	}

	public final void openWeaponMenu() {
		subMenu = 0;
		returnScreen = gameState.screenId;
		gameState.screenId = 27;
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
		gameState.counters[1] = 0;
		selectedRow = 0;
	}

	public final void refreshQuestPanel() {
		currentUi.findItem("label46").setText("");
		currentUi.findItem("label41").setText(gameState.quests.sideQuestTexts[gameState.quests.sideQuestIndex][0]);
		currentUi.findItem("label42").setText(gameState.quests.sideQuestTexts[gameState.quests.sideQuestIndex][1]);
		currentUi.findItem("label44").setText(gameState.quests.sideQuestTexts[gameState.quests.sideQuestIndex][2]);
		currentUi.findItem("label45").setText(gameState.quests.sideQuestTexts[gameState.quests.sideQuestIndex][3]);
		currentUi.findItem("textbox0").setText(gameState.quests.sideQuestTexts[gameState.quests.sideQuestIndex][4]);
	}

	/** 刷新关卡掉落面板 */
	public final void refreshDropPanel() {
		// Drop rows: elite stages show up to two boss item drops and a weapon drop, then a chest
		// drop. Normal stages show a minion drop (replaced by the elite drop when present), then
		// two chest drops.
		int secondChestIcon = 0;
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
		if (gameState.elite) {
			if (gameState.headDrops[gameState.level].length != 0) {
				currentUi.findItem("label39").setIcon(gameState.itemImages[11]);
				currentUi.findItem("label29").setText(nameTable[gameState.headDrops[gameState.level][0] + 88]);
				currentUi.findItem("label30").setText("头目掉落");
			}
			if (gameState.headDrops[gameState.level].length > 1) {
				currentUi.findItem("label40").setIcon(gameState.itemImages[11]);
				currentUi.findItem("label31").setText(nameTable[gameState.headDrops[gameState.level][1] + 88]);
				currentUi.findItem("label32").setText("头目掉落");
			}
			if (gameState.bodyDrops[gameState.level].length != 0) {
				currentUi.findItem("label41").setIcon(
						gameState.itemImages[weaponImageIds[gameState.bodyDrops[gameState.level][0]] + 12]);
				currentUi.findItem("label33").setText(nameTable[gameState.bodyDrops[gameState.level][0] + 152]);
				currentUi.findItem("label34").setText("头目掉落");
			}
			currentUi.findItem("label42").setIcon(null);
			currentUi.findItem("label35").setText("");
			currentUi.findItem("label36").setText("");
			currentUi.findItem("label43").setIcon(null);
			currentUi.findItem("label37").setText("");
			currentUi.findItem("label38").setText("");
			// The chest drop id + 8 picks the icon: 9..28 use icon 9, 29..88 use icon 10, anything
			// else icon 0. Its name is then read at id + 9.
			int chestIcon = gameState.chestDrops[gameState.level][0] + 8 < 9
					|| gameState.chestDrops[gameState.level][0] + 8 > 28
					? gameState.chestDrops[gameState.level][0] + 8 >= 29
							&& gameState.chestDrops[gameState.level][0] + 8 <= 88 ? 10 : 0
					: 9;
			currentUi.findItem("label42").setIcon(gameState.itemImages[chestIcon]);
			currentUi.findItem("label35").setText(nameTable[gameState.chestDrops[gameState.level][0] + 9]);
			currentUi.findItem("label36").setText("宝箱掉落");
		} else {
			if (gameState.headDrops[gameState.level].length != 0) {
				currentUi.findItem("label39").setIcon(gameState.itemImages[11]);
				currentUi.findItem("label29").setText(nameTable[gameState.headDrops[gameState.level][0] + 88]);
				currentUi.findItem("label30").setText("小怪掉落");
			}
			if (gameState.bodyDrops[gameState.level].length != 0) {
				currentUi.findItem("label39").setIcon(
						gameState.itemImages[weaponImageIds[gameState.bodyDrops[gameState.level][0]] + 12]);
				currentUi.findItem("label29").setText(nameTable[gameState.bodyDrops[gameState.level][0] + 152]);
				currentUi.findItem("label30").setText("精英怪掉落");
			}
			int chestIcon = gameState.chestDrops[gameState.level][0] + 8 >= 9
					&& gameState.chestDrops[gameState.level][0] + 8 <= 28 ? 9
					: gameState.chestDrops[gameState.level][0] + 8 >= 29
							&& gameState.chestDrops[gameState.level][0] + 8 <= 88 ? 10 : 0;
			currentUi.findItem("label40").setIcon(gameState.itemImages[chestIcon]);
			currentUi.findItem("label31").setText(nameTable[gameState.chestDrops[gameState.level][0] + 9]);
			currentUi.findItem("label32").setText("宝箱掉落");
			if (gameState.chestDrops[gameState.level][1] + 8 >= 9
					&& gameState.chestDrops[gameState.level][1] + 8 <= 28) {
				secondChestIcon = 9;
			} else if (gameState.chestDrops[gameState.level][1] + 8 >= 29
					&& gameState.chestDrops[gameState.level][1] + 8 <= 88) {
				secondChestIcon = 10;
			}
			currentUi.findItem("label41").setIcon(gameState.itemImages[secondChestIcon]);
			currentUi.findItem("label33").setText(nameTable[gameState.chestDrops[gameState.level][1] + 9]);
			currentUi.findItem("label34").setText("宝箱掉落");
			currentUi.findItem("label43").setIcon(null);
			currentUi.findItem("label37").setText("");
			currentUi.findItem("label38").setText("");
		}
	}

	/** 确认弹窗后的处理（接任务、复活、存档、回血） */
	public final void confirmDialog() {
		// Second confirm on gameplay dialogs. It handles, in order of priority, taking a quest,
		// reviving, saving and healing at the inn. Without a popup it opens the pause menu.
		if (gameState.screenId == 13 && !gameState.stopped) {
			if (!gameState.popupOpen) {
				showPauseMenu();
				closeMessage();
			} else if (gameState.questStart) {
				gameState.questStart = false;
				closeDialog();
				QuestTracker quests = gameState.quests;
				int row = 0;
				int weaponReward;
				while (true) {
					if (row >= quests.sideQuests.length) {
						weaponReward = 0;
						break;
					}
					// A quest whose reward is a weapon (id 153 or above) needs a free weapon slot.
					// Other quests need a free bag slot.
					if (quests.game.level + 1 == quests.sideQuests[row][1] && quests.sideQuests[row][0] == 1
							&& quests.sideQuests[quests.sideQuestIndex][6] >= 153) {
						weaponReward = 1;
						break;
					}
					row++;
				}
				if (weaponReward != 0) {
					if (GameWorld.hasFreeSlot(gameState.weaponGrid)) {
						gameState.quests.beginQuest();
					} else if (!gameState.dialogPending) {
						showMessage("武器包格已满，无法接此任务");
					}
				} else if (GameWorld.hasFreeSlot(gameState.bagGrid)) {
					gameState.quests.beginQuest();
				} else if (!gameState.dialogPending) {
					showMessage("道具包格已满，无法接此任务");
				}
			} else if (gameState.reviveRequested) {
				if (gameState.counters[45] >= 3) {
					closeDialog();
					// Reviving uses the count at bagGrid[10][2] when above 0, otherwise 5000 gold.
					// With neither, SMS kind 3 is offered.
					if (gameState.bagGrid[10][2] <= 0 && gameState.gold < 5000) {
						gameState.smsState.selectAction(3);
						gameState.keyCode = 0;
						gameState.inputHandled = false;
					} else {
						gameState.hero.health = gameState.maxStats[1];
						gameState.hero.mp = gameState.maxStats[2];
						gameState.cutscene = true;
						gameState.hero.action = 0;
						if (gameState.bagGrid[10][2] > 0) {
							gameState.decreaseItem(10, 1, gameState.bagGrid);
						} else {
							gameState.gold -= 5000;
						}
						gameState.reviveRequested = false;
					}
				}
			} else if (gameState.saveRequested) {
				// 存档
				if (gameState.counters[45] >= 3) {
					gameState.saveRequested = false;
					closeDialog();
					gameState.savedStage = gameState.level;
					gameState.saveMode = 0;
					gameState.saveManager.saveGame(1);
					if (!gameState.dialogPending) {
						showMessage("保存成功");
					}
					innStep = 1;
				}
			} else if (gameState.healRequested && gameState.counters[45] >= 3) {
				if (gameState.gold >= 200) {
					gameState.hero.health = gameState.maxStats[1];
					gameState.hero.mp = gameState.maxStats[2];
					gameState.gold -= 200;
					gameState.healRequested = false;
					closeDialog();
					innStep = 0;
					if (!gameState.popupOpen) {
						showDialog("是否存档", 0, 0);
					}
					gameState.keyCode = 0;
					gameState.saveRequested = true;
				} else {
					closeDialog();
					gameState.smsState.selectAction(1);
					gameState.smsState.flag = 0;
					gameState.healRequested = false;
				}
			}
			gameState.inputHandled = false;
			gameState.keyCode = 0;
		}
	}

	public final void openItemMenu() {
		returnScreen = gameState.screenId;
		itemInfo = null;
		itemInfo = ShortTableReader.parseStringTable("/rwjx/daoju.txt");
		gameState.screenId = 34;
		loadUi("item.uid");
		buildList(0);
		gameState.counters[1] = 0;
		selectedRow = 0;
	}

	/** 生成成就列表文字 */
	public final void buildAchievementTexts() {
		// 23 achievement lines. Entries 7 and 8 show skill levels. The others show the counter
		// until it reaches its threshold (1 for 0 to 4, 100, 999, 50, 15, 40 or 100 depending on
		// the entry), then show the "已完成" text.
		achievementTexts = null;
		achievementTexts = new String[23];
		for (int i = 0; i < 23; i++) {
			if (i == 7) {
				if (gameState.unlockCounts[i] == 0) {
					achievementTexts[i] = gameState.statTemplates[0][i] + gameState.skillLevels[1]
							+ gameState.statTemplates[3][i];
				} else {
					achievementTexts[i] = gameState.statTemplates[0][i] + finishText;
				}
			} else if (i == 8) {
				if (gameState.unlockCounts[i] == 0) {
					achievementTexts[i] = gameState.statTemplates[0][i] + gameState.skillLevels[0]
							+ gameState.statTemplates[3][i];
				} else {
					achievementTexts[i] = gameState.statTemplates[0][i] + finishText;
				}
			} else if (i < 5 && gameState.unlockCounts[i] == 0
					|| (i == 5 || i == 6) && gameState.unlockCounts[i] < 100
					|| i == 22 && gameState.unlockCounts[i] < 40
					|| i == 10 && gameState.unlockCounts[i] < 50
					|| i == 11 && gameState.unlockCounts[i] < 15
					|| i == 9 && gameState.unlockCounts[i] < 999
					|| i >= 12 && i <= 17 && gameState.unlockCounts[i] < 50
					|| i >= 18 && i <= 21 && gameState.unlockCounts[i] < 100) {
				achievementTexts[i] = gameState.statTemplates[0][i] + gameState.unlockCounts[i]
						+ gameState.statTemplates[3][i];
			} else {
				achievementTexts[i] = gameState.statTemplates[0][i] + finishText;
			}
		}
	}

	public final void refreshAchievementPanel() {
		rowCount = 23;
		// A 6-row window starting at selectedRow.
		if (rowCount - selectedRow >= 6) {
			rowCount = selectedRow + 6;
		}
		for (int i = 0; i < 6; i++) {
			currentUi.findItem("label" + (i + 38)).setIcon(null);
		}
		for (int row = selectedRow; row < rowCount; row++) {
			currentUi.findItem("label" + (row + 29 - selectedRow)).setText(achievementTexts[row]);
			if (row == gameState.counters[1]) {
				currentUi.findItem("label27").setText(gameState.statTemplates[1][row]);
				currentUi.findItem("label28").setText(gameState.statTemplates[2][row]);
				currentUi.findItem("label" + (row + 38 - selectedRow)).setIcon(gameState.uiImages[11]);
			}
		}
	}

	/** 刷新卦象列表/镶嵌面板 */
	public final void refreshHexagramPanel() {
		// hexagramState 0 or 1 shows a 4-row window over the hexagram list. State 2 shows the inlay
		// cost panel for selectedHexagram.
		if (hexagramState <= 1) {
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
			if (rowCount > 0) {
				for (int row = selectedRow; row < rowCount; row++) {
					int[] entry = (int[]) hexagramList.elementAt(row);
					currentUi.findItem(listLabels[0][row - selectedRow]).setIcon(gameState.itemImages[11]);
					currentUi.findItem(listLabels[1][row - selectedRow]).setText(
							hexagramJudgments[entry[1] - 89] + " " + (row + 1) + "/64");
					if (row == gameState.counters[1]) {
						currentUi.findItem("label" + (row + 45 - selectedRow)).setIcon(gameState.uiImages[11]);
						currentUi.findItem("textbox0").setTextColor(0);
						currentUi.findItem("textbox0").setText(hexagramTexts[entry[1] - 89]);
						selectedHexagram = entry[1] - 89;
					}
				}
			}
			return;
		}
		currentUi.findItem("label29").setIcon(null);
		currentUi.findItem("label33").setText("");
		currentUi.findItem("label41").setText("");
		currentUi.findItem("label55").setText("");
		currentUi.findItem("label53").setText("");
		currentUi.findItem("label54").setText("");
		currentUi.findItem("textbox0").setText("");
		currentUi.findItem("label29").setIcon(gameState.itemImages[11]);
		currentUi.findItem("label33").setText(
				nameTable[selectedHexagram + 89] + (gameState.counters[1] + 1) + "/64");
		currentUi.findItem("label41").setText("卦辞：" + hexagramJudgments[selectedHexagram]);
		currentUi.findItem("label56").setIcon(gameState.itemImages[6]);
		currentUi.findItem("label57").setIcon(gameState.itemImages[7]);
		short goldCost = inlayCosts[selectedHexagram][2];
		if (gameState.level + 1 == 72) {
			// Stage 72 shows a zero gold cost; the shared inlayCosts keeps its value.
			goldCost = 0;
		}
		currentUi.findItem("label55").setText("花费：" + goldCost + "铜币");
		short yinCost;
		short yangCost;
		if (gameState.level + 1 == 72) {
			yinCost = 0;
			yangCost = 0;
		} else {
			yangCost = inlayCosts[selectedHexagram][0];
			yinCost = inlayCosts[selectedHexagram][1];
		}
		if (gameState.hasItem(6, gameState.bagGrid)) {
			currentUi.findItem("label53").setText("阳玉X" + yangCost + "(" + gameState.itemCount(6) + ")");
		} else {
			currentUi.findItem("label53").setText("阳玉X" + yangCost + "(0)");
		}
		if (gameState.hasItem(7, gameState.bagGrid)) {
			currentUi.findItem("label54").setText("阴玉X" + yinCost + "(" + gameState.itemCount(7) + ")");
		} else {
			currentUi.findItem("label54").setText("阴玉X" + yinCost + "(0)");
		}
		currentUi.findItem("textbox0").setTextColor(-10874345);
		currentUi.findItem("textbox0").setText(hexagramTexts[selectedHexagram]);
	}

	/** 刷新学习法术面板 */
	public final void refreshLearnPanel() {
		// A 4-row window over 10 spells per page. Entry ids are row + 9 + page * 10, so page 2 row
		// 3 is 32, inside the skill-book id range 9 to 88.
		rowCount = 10;
		if (rowCount - selectedRow >= 4) {
			rowCount = selectedRow + 4;
		}
		for (int i = 0; i < 4; i++) {
			currentUi.findItem("label" + (i + 140)).setIcon(null);
			currentUi.findItem("label" + (i + 136)).setText("");
			currentUi.findItem("label" + (i + 144)).setIcon(null);
			if (learnPage == 0) {
				// Page icons: pages 0 and 1 use images 28 and 32, pages 2 to 4 use page + 23, and
				// the rest use page + 24.
				currentUi.findItem("label" + (i + 144)).setIcon(gameState.uiImages[28]);
			} else if (learnPage == 1) {
				currentUi.findItem("label" + (i + 144)).setIcon(gameState.uiImages[32]);
			} else if (learnPage != 2 && learnPage != 3 && learnPage != 4) {
				currentUi.findItem("label" + (i + 144)).setIcon(gameState.uiImages[learnPage + 24]);
			} else {
				currentUi.findItem("label" + (i + 144)).setIcon(gameState.uiImages[learnPage + 23]);
			}
		}
		currentUi.findItem("label67").setText("");
		currentUi.findItem("textbox0").setText("");
		currentUi.findItem("label154").setText("" + gameState.gold);
		for (int row = selectedRow; row < rowCount; row++) {
			currentUi.findItem("label" + (row + 136 - selectedRow)).setText("" + (row * 100 + 1000));
			currentUi.findItem("label" + (row + 149 - selectedRow)).setText(
					"" + learnStates[gameState.learnTable[row + 9 + learnPage * 10]]);
			if (row == gameState.counters[1]) {
				currentUi.findItem("label" + (row + 140 - selectedRow)).setIcon(gameState.uiImages[10]);
				currentUi.findItem("label67").setText("" + nameTable[row + 9 + learnPage * 10]);
				currentUi.findItem("textbox0").setText("" + itemInfo[learnPage + 9][0]);
				learnSelection = row + 9 + learnPage * 10;
			}
		}
	}
}
