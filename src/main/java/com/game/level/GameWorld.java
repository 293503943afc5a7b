package com.game.level;

import android.app.Activity;
import app.ui.Button;
import app.ui.Item;
import com.emulator.core.ResourceLoader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The central game class. It holds the state every screen shares, builds the screen, story, SMS,
 * save and quest helpers, and drives them: update() runs one tick of the current screen (screenId),
 * paint(g) / paintFullScreen() draw it. The data tables it owns are read from /gw/<member>.txt.
 */
public final class GameWorld {
	/** The Android activity (set by com.brivofen.xysj); Context for the payment screen. */
	public static Activity activity;

	// Parts of the game.
	public Renderer renderer;
	public MenuScreen dialogBox;
	public LevelLoader sceneLoader;
	public StoryController progress;
	public SmsController smsState;
	public GameSaveManager saveManager;
	public QuestTracker quests;
	public Player hero;
	public Hud hud;
	public Sound sfx;
	public Weather weather;
	public Shake screenShake;
	public Respawn respawn;

	// The shared state array (renderer.setValues).
	public int[] counters;

	// Screen state and input.
	public int screenId, previousState, animationMode, frameImage, marqueeX;
	public int keyCode, inputCode, inputMode;
	public boolean inputHandled, actionPressed, holdUp, holdDown, noInput;
	public volatile boolean shown;
	public boolean alertActive;
	public int alertTimer;
	public boolean showPointer;
	public int pointerX, pointerY, pointer2X, pointer2Y;
	public int menuX, menuY, pageIndex, popupCode, popupKind, popupStyle, tradeQuantity;
	public int[] menuChoice;
	public boolean menuActive, popupOpen, dialogPending, dialogHidden, choiceMode, cursorVisible, confirmFlag;
	public boolean messageReset, talkBoxActive, taskPending, questStart, reviveRequested, saveRequested,
			healRequested, restoreFlag, stopped, freeze, mapLocked, cutscene;
	public int dialogLines, messageScale, messageRaise, choiceIndex, messageIndex;
	public int[] choiceY;
	public String boxText;
	public String[] messageLines, bubbles;
	public Object bubbleList, attrCache, overlay;
	public String[][] dialogTexts, statTemplates;
	public String[] equipNames;
	public short[][] speakers, npcSpeakers;
	public int sceneTalk, shopType, saveMode, modeArg, savedStage, mapCleared, mapRequest, targetMap, jumpStage;
	public int sceneMode, learnResult, skillSelection, foundIndex, inlayEffectA, inlayEffectB;
	public boolean elite, altMusic, loading, skipText, fading, hasItemA, hasItemB, pendingRefresh, questDirty,
			rewardShown;

	// Title and intro.
	public Image logo, splash;
	public Image[] titleImages, arrowImages, popupIcons;
	public short[][][] frameTable, frameData;
	public short[][] sequences;

	// UI images (ImageResolver categories wenzi, jm, daoju, smallMap, head, number1).
	public Image[] textImages, uiImages, itemImages, smallMapImages, headImages, numberImages, digitImages;

	// Clip selection (drawing support for Player and the title).
	public int clipX, clipY, clipW, clipH, drawFlags, mirrorMode, spriteSet, animFrameNo, animFrameCount,
			drawShiftX, drawShiftY;

	// Hero, stats, items and skills.
	public int level, gold, exp, expBase, expPerLevel, baseValue, deaths, lives, selected, carry, state,
			difficulty, timeLimit, stageId, saveFlag, rewardCount, rewardMode, currentPose, weaponType,
			weaponIndex;
	public int[] playerStats, maxStats, unlocked, eventFlags, storyFlags, timers, skillLevels, skillBase,
			skillCost, learnTable, unlockCounts, rewardA, rewardB, rewardC, actorKinds;
	public int[][] bagGrid, weaponGrid, hexagramGrid, skillGrid, skillBonus;
	public Weapon[] weapons, shopWeapons;
	public Actor[] questActors, extraActors;
	public Image weaponSprite;
	public Image[] weaponImages, glowImages, enemyGlowImages;
	public short[] itemFlags;
	public short[][] heroStats, comboTable, headDrops, bodyDrops, chestDrops;

	// Stage and map.
	public int tileSize, mapColumns, mapRows, cameraX, cameraY, viewX, levelLeft, levelRight, areaType,
			entryDoor, heroStartX, lastStoryLevel, bonusIndex, focusIndex, triggerCount, wobblerCount,
			extraEnemyLevel, solidMax, jumpSpeed, playerWidth, playerHeight, heroWidth, bodyReach, groundY,
			bossStartX, cameraLock, mapWidth;
	public short[][] tileGrid;
	public int[][] mapObjects, anchorPositions, backdrops;
	public int[] anchorIndices, keyStates, elementStates, slotTimers;
	public Object[] slotObjects;
	public boolean[] triggeredEvents;
	public Player[] actors, enemies;
	public Trigger[] triggers;
	public Particle[] projectiles;
	public Wobbler[] wobblers;
	public short[] triggerIndices, tileWidths, tileHeights;
	public short[] levelStyles, backTileCounts, frontTileCounts, triggerSprites, triggerAttributes, spriteHeights,
			tints, shakeOffsets;
	public byte[] chapterMusic;
	public short[][] levelRoles, enemyEffectGroups, roleEffectIds;
	public short[][][] enemyStats;
	public Image[][] tileImages;
	public Image soulImage, bonusWeaponImage, extraWeaponImage, effectSheet, icons;
	public Image[] roleImages, effectImages, flowerImages, miscImages, hudNumberImages, npcImages, magicNameImages,
			hudImages, menuImages, dialogImages, iconImages, shopImages, skillImages;
	public short[][][][] roleFrames, magicFrames, specialFrames, spriteOffsets, fxTable;
	public short[][][] roleClicks, roleAttacks, roleHitboxes, magicClicks, specialClicks, magicAttacks,
			bulletFrames, debrisFrames, effectFrames, chargeFrames, actionTable, enemyTransitions, bossTransitions,
			phaseTransitions, fxIndex, swirlFrames;
	public short[][] effectClicks, chargeClicks, animTable, effectImageMap, frameMap, hitRanges, animEvents,
			slotPos, spawnPoints, swirlImages;
	public short[] bounceFlag, checkContact, climbFlag, dropFlag, grabFlag, pushFlag, resetFlag, kindRangeX,
			moveSpeed, pauseTimes, triggerRange, verticalRange, frameWidth, frameHeight, slotIndex, swirlIndex;
	public boolean hardMode, locked, airborne, bossMode, cameraFollowing, cameraLocked, shaking, onSwitch;
	public boolean blinkOn, bonusShown, bossAwake, bossDead, cameraReturning, chestOpened, cutscenePlaying,
			dialogOpen, doorOpen, exitReady, fadeIn, fadeOut, flashing, gateOpen, heroDead, heroFrozen, heroHurt,
			keyFound, levelCleared, magicActive, mapShown, menuOpen, pauseRequested, quaking, shopOpen, slowMotion,
			tipShown, victory, warpActive;
	public int levelSteps, levelTicks, elapsedTime, earnedExp, earnedGold, pickupCount, chainCount, slotCount,
			effectLimit, effectTimer, bulletCount, bossStep, bossTarget;

	// Bodies, fights and cutscenes.
	public int fightPhase, totalPower, shieldA, shieldB, shieldC, hitTotal, killCount, bossCounter, slot,
			spawnSlot, spreadOffset, roll, actionFlag, comboIndex, comboTimer, clampY, homeSide, bonusCount,
			hitMinX, hitMaxX, hitMinY, hitMaxY, pendingStage, chapterFlag, cursor;
	public boolean paused, pendingReset, keepMusic, loopFlag, busy, inCutscene, cutsceneStarted, dirty,
			lockControls, statusShown;

	private final Random random = new Random();

	// Input recorded on the UI thread, applied by update(): {kind, a, b} per event.
	private static final int KEY_DOWN = 0, KEY_UP = 1, TOUCH_DOWN = 2, TOUCH_UP = 3, COMMAND = 4, HIDE = 5;
	/**
	 * 32 events of three ints; what arrives beyond that in one tick is dropped.
	 */
	private final int[] inputQueue = new int[3 * 32];
	/**
	 * Handlers run on this copy outside the lock, so the UI thread can keep recording while a
	 * batch is applied.
	 */
	private final int[] inputBatch = new int[3 * 32];
	private int inputCount;
	private int touchX, touchY;
	private boolean exitRequested;
	private int menuRectX, menuRectY, menuRectW, menuRectH;
	private short[][] weaponTable;

	public GameWorld(Renderer r) {
		renderer = r;
		// 70 entries; the highest index this class uses is counters[51].
		counters = new int[70];
		// Handed to the renderer before any entry is written, so both work on this one array.
		renderer.setValues(counters);

		// ImageResolver serves these to the layouts MenuScreen loads in its constructor.
		textImages = images(44, "/wenzi");
		uiImages = images(60, "/jm");
		itemImages = images(37, "/daoju");
		smallMapImages = images(13, "/smallMap");
		headImages = images(8, "/head");
		numberImages = images(24, "/num");
		// Built after the six image arrays above, which its layouts draw.
		dialogBox = new MenuScreen(this);
		// the game menu's layout, which MenuScreen never loads; leaving a shop resets its cursor too
		dialogBox.overlayUi = dialogBox.widgetLoader.loadScreen("/ui/gamemenu.uid");

		sceneLoader = new LevelLoader(this);
		progress = new StoryController(this);
		smsState = new SmsController(this);
		saveManager = new GameSaveManager(this);
		// Read at start-up so the title's continue row can test saveFlag.
		saveManager.loadSmsRecords();
		saveManager.loadSaveFlag();
		quests = new QuestTracker(this);
		hud = new Hud();
		sfx = new Sound();
		weather = new Weather();
		screenShake = new Shake();
		respawn = new Respawn();

		// Kind 0: drawBody draws it from role slot 0.
		hero = new Player(this, 0);

		// Arrays the other classes fill or reset in place, at their final lengths.
		roleFrames = new short[38][][][];
		roleClicks = new short[38][][];
		roleAttacks = new short[38][][];
		roleHitboxes = new short[38][][];
		roleImages = new Image[38];
		spriteOffsets = new short[36][][][];
		effectImages = new Image[30];
		keyStates = new int[10];
		elementStates = new int[20];
		storyFlags = new int[20];
		triggeredEvents = new boolean[20];
		slotTimers = new int[6];
		slotObjects = new Object[6];
		anchorIndices = new int[100];
		anchorPositions = new int[100][2];
		backdrops = new int[4][2];
		// Row counts follow the id ranges updateMapObjects routes: 0..88 to bagGrid (89 rows),
		// 89..152 to hexagramGrid (64), 153 on to weaponGrid (48 weapon types, id - 153).
		bagGrid = new int[89][4];
		weaponGrid = new int[48][4];
		hexagramGrid = new int[64][4];
		skillGrid = new int[8][5];
		questActors = new Actor[8];
		extraActors = new Actor[8];
		// One entry per quest actor; NPC ids 0..7 index questActors, NPC_SHOPS and actorKinds
		// alike.
		actorKinds = new int[questActors.length];
		for (int i = 0; i < questActors.length; i++) {
			questActors[i] = new Actor();
			extraActors[i] = new Actor();
		}
		// weapons[i] is the Weapon of weaponGrid row i; applyEffect and rebuildSave keep the two
		// in step.
		weapons = new Weapon[weaponGrid.length];
		for (int i = 0; i < weapons.length; i++) {
			weapons[i] = new Weapon();
		}
		shopWeapons = new Weapon[21];
		for (int i = 0; i < shopWeapons.length; i++) {
			shopWeapons[i] = new Weapon();
		}
		weaponImages = new Image[3];
		glowImages = new Image[2];
		enemyGlowImages = new Image[2];
		menuChoice = new int[1];
		playerStats = new int[10];
		maxStats = new int[10];
		unlocked = new int[10];
		eventFlags = new int[30];
		timers = new int[2];
		skillLevels = new int[2];
		skillBase = new int[2];
		skillCost = new int[2];
		skillBonus = new int[2][8];
		learnTable = new int[89];
		unlockCounts = new int[23];
		rewardA = new int[4];
		rewardB = new int[4];
		rewardC = new int[4];
		bubbles = new String[3];
		choiceY = new int[3];
		// Every row starts empty: present 0, count 0, row -1.
		for (int i = 0; i < bagGrid.length; i++) {
			clearSlot(i, bagGrid);
		}
		for (int i = 0; i < weaponGrid.length; i++) {
			clearSlot(i, weaponGrid);
		}
		for (int i = 0; i < hexagramGrid.length; i++) {
			clearSlot(i, hexagramGrid);
		}

		// Tables LevelLoader, Player, MenuScreen and GameScreen read (gwdata: /gw/<member>.txt).
		levelStyles = vector("levelStyles");
		levelRoles = matrix("levelRoles");
		backTileCounts = vector("backTileCounts");
		frontTileCounts = vector("frontTileCounts");
		short[] music = vector("chapterMusic");
		// Narrowed to bytes: a table value above 127 would come out negative.
		chapterMusic = new byte[music.length];
		for (int i = 0; i < music.length; i++) {
			chapterMusic[i] = (byte) music[i];
		}
		enemyStats = cube("enemyStats");
		triggerSprites = vector("triggerSprites");
		triggerAttributes = vector("triggerAttributes");
		spriteHeights = vector("spriteHeights");
		enemyEffectGroups = matrix("enemyEffectGroups");
		roleEffectIds = matrix("roleEffectIds");
		tints = vector("tints");
		shakeOffsets = vector("shakeOffsets");
		actionTable = cube("actionTable");
		animEvents = matrix("animEvents");
		enemyTransitions = cube("transitionsA");
		bossTransitions = cube("bossTransitions");
		phaseTransitions = cube("phaseTransitions");
		bounceFlag = vector("bounceFlag");
		checkContact = vector("checkContact");
		climbFlag = vector("climbFlag");
		dropFlag = vector("dropFlag");
		grabFlag = vector("grabFlag");
		pushFlag = vector("pushFlag");
		resetFlag = vector("resetFlag");
		kindRangeX = vector("kindRangeX");
		moveSpeed = vector("moveSpeed");
		pauseTimes = vector("pauseTimes");
		triggerRange = vector("triggerRange");
		verticalRange = vector("verticalRange");
		hitRanges = matrix("hitRanges");
		frameWidth = vector("frameWidth");
		frameHeight = vector("frameHeight");
		frameMap = matrix("frameMap");
		effectImageMap = matrix("effectImageMap");
		fxIndex = cube("fxIndex");
		// Six files, fxTable0..fxTable5, indexed by the effect id paintSpark uses.
		fxTable = new short[6][][][];
		for (int i = 0; i < fxTable.length; i++) {
			fxTable[i] = cube("fxTable" + i);
		}
		swirlFrames = cube("swirlFrames");
		swirlIndex = vector("swirlIndex");
		swirlImages = matrix("swirlImages");
		comboTable = matrix("comboTable");
		heroStats = matrix("heroStats");
		itemFlags = vector("itemFlags");
		slotIndex = vector("slotIndex");
		slotPos = matrix("slotPos");
		spawnPoints = matrix("spawnPoints");
		animTable = matrix("animTable");
		headDrops = matrix("headDrops");
		bodyDrops = matrix("bodyDrops");
		chestDrops = matrix("chestDrops");
		weaponTable = matrix("weaponTable");
		statGrowth = matrix("statGrowth");
		skillCosts = matrix("skillCosts");
		hexagramPower = vector("hexagramPower");
		equipNames = ShortTableReader.parseStringArray("/gw/equipNames.txt");
		statTemplates = ShortTableReader.parseStringTable("/gw/statTemplates.txt");
		// Both names point at the NPC table; startScene points dialogTexts at a story group and
		// talkToNpc points it back.
		npcTexts = dialogTexts = ShortTableReader.parseStringTable("/gw/dialogTexts.txt");
		npcSpeakers = matrix("hotkeysAlt");
		// The world-map spots, and the hero's own click and attack tables (slot 0), which LevelLoader never
		// loads; the map walker animates with them before any stage.
		dialogBox.mapRegions = matrix("mapRegions");
		roleClicks[0] = matrixAt("/rwclick0.txt");
		roleAttacks[0] = matrixAt("/attack0.txt");
		roleHitboxes[0] = matrixAt("/isattack0.txt");

		// Constants of the stage engine.
		tileSize = 32;
		baseValue = 99;
		expBase = 100;
		expPerLevel = 100;
		jumpSpeed = 30;
		playerWidth = 40;
		heroWidth = 40;
		playerHeight = 80;
		bodyReach = 20;
		solidMax = 0;
		// 32 * 17 = 544.
		groundY = tileSize * 17;
		bossStartX = 400;
		extraEnemyLevel = 30;
		spriteSet = 10;
		// -1 marks "none" for the fight phase, bonus stage, focus and target map.
		fightPhase = -1;
		bonusIndex = -1;
		focusIndex = -1;
		targetMap = -1;

		// Start-up images and the title animation.
		logo = LevelLoader.loadImage("/logo");
		splash = LevelLoader.loadImage("/splash");
		titleImages = images(17, "/title");
		frameTable = cube("frameTable");
		sequences = matrix("sequences");
		frameData = cube("frameData");
		arrowImages = images(4, "/arrow");
		popupIcons = images(14, "/popup");
		digitImages = images(10, "/digit");

		// The logo; tickStart counts counters[0] to 30 before the music prompt.
		screenId = 0;
		counters[0] = 0;
	}

	private static Image[] images(int count, String prefix) {
		Image[] arr = new Image[count];
		LevelLoader.loadImages(count, arr, prefix);
		return arr;
	}

	private static ShortTableReader table(String name) {
		// A missing table throws from ResourceLoader.open, so construction fails on any absent /gw
		// file.
		return new ShortTableReader(ResourceLoader.open("/gw/" + name + ".txt"));
	}

	private static short[][][] cube(String name) {
		return table(name).readShortCube();
	}

	private static short[][] matrix(String name) {
		return table(name).readShortMatrix();
	}

	private static short[] vector(String name) {
		return table(name).readShortVector();
	}

	// ---------------------------------------------------------------- input (UI thread: record only)

	private void record(int kind, int a, int b) {
		synchronized (inputQueue) {
			// A full queue drops the event without notice.
			if (inputCount + 3 <= inputQueue.length) {
				inputQueue[inputCount++] = kind;
				inputQueue[inputCount++] = a;
				inputQueue[inputCount++] = b;
			}
		}
	}

	public void handleKeyPressed(int keyCode) {
		record(KEY_DOWN, keyCode, 0);
	}

	public void handleKeyReleased(int keyCode) {
		record(KEY_UP, keyCode, 0);
	}

	public void touchDown(int x, int y) {
		record(TOUCH_DOWN, x, y);
	}

	public void touchUp(int x, int y) {
		record(TOUCH_UP, x, y);
	}

	public void handleCommand() {
		record(COMMAND, 0, 0);
	}

	public void onHide() {
		record(HIDE, 0, 0);
	}

	/** Applies the recorded events in the order they arrived (game thread, inside update). */
	private void applyInput() {
		int n;
		synchronized (inputQueue) {
			// Copied and emptied in one locked step, so no event is applied twice or lost between
			// the two.
			n = inputCount;
			System.arraycopy(inputQueue, 0, inputBatch, 0, n);
			inputCount = 0;
		}
		// Both last one tick: set by this tick's events, cleared before them.
		actionPressed = false;
		touchUp = false;
		for (int i = 0; i < n; i += 3) {
			int a = inputBatch[i + 1];
			int b = inputBatch[i + 2];
			switch (inputBatch[i]) {
			case KEY_DOWN:
				keyDown(a);
				break;
			case KEY_UP:
				// Any release ends the held state, whichever key it was; inputCode is cleared only
				// for the key it names.
				holdUp = false;
				if (inputCode == a) {
					inputCode = 0;
				}
				break;
			case TOUCH_DOWN:
				touchX = a;
				touchY = b;
				// In play a new touch ends the touch walk and the touch crouch, which last until
				// the next touch.
				if (screenId == 13) {
					holdDown = false;
					touchCrouch = false;
				}
				showPointer = true;
				touchHeld = true;
				pointerX = a;
				pointerY = b;
				break;
			case TOUCH_UP:
				pointer2X = a;
				pointer2Y = b;
				touchHeld = false;
				touchGesture(a - touchX, b - touchY, a, b);
				break;
			// The command key is RSK (-7) in a menu and opens the pause menu in play.
			case COMMAND:
				if (isMenuState()) {
					keyDown(-7);
				} else if (screenId == 13) {
					dialogBox.showPauseMenu();
				}
				break;
			// HIDE: held keys are dropped so nothing stays held when the app returns, and play
			// pauses.
			default:
				holdUp = false;
				holdDown = false;
				actionPressed = false;
				if (screenId == 13) {
					dialogBox.showPauseMenu();
				}
				break;
			}
		}
	}

	private boolean isMenuState() {
		// Menu states: 5..7, 14, and 24..45 except 25, the world map.
		return screenId >= 5 && screenId <= 7 || screenId == 14 || screenId >= 24 && screenId <= 45 && screenId != 25;
	}

	private void keyDown(int code) {
		keyCode = code;
		inputHandled = true;
		holdUp = true;
		inputCode = code;
		// Fire (-5), '5' (53), up (-1) and '2' (50) count as the action key; the door test on up
		// reads it.
		if (code == -5 || code == 53 || code == -1 || code == 50) {
			actionPressed = true;
		}
		switch (screenId) {
		case 0:
			enterMusicPrompt();
			break;
		case 1:
			answerMusicPrompt(code);
			break;
		case 4:
			titleKey(code);
			break;
		case 13:
			playKey = code;
			break;
		case 6:
		case 7:
			if (code == -2 || code == 56) {
				renderer.nextPage(screenId == 6 ? dialogBox.storyText : dialogBox.gameInfoText);
			} else if (code == -1 || code == 50) {
				renderer.previousPage();
			}
			break;
		default:
			break;
		}
		// On the logo, music prompt and title the key is used up here; no later handler sees it.
		if (screenId == 0 || screenId == 1 || screenId == 4) {
			keyCode = 0;
			inputHandled = false;
		}
	}

	/** A touch released: a tap (both moves below 24 px) or a drag, by screen. */
	private void touchGesture(int dx, int dy, int x, int y) {
		// A touch that moved under 24 px either way is a tap.
		boolean tap = Math.abs(dx) < 24 && Math.abs(dy) < 24;
		// Soft-key corners of the 640 x 360 screen: from y 300, left of x 120 is LSK (-6), from x
		// 520 RSK (-7).
		int softKey = y >= 300 && x < 120 ? -6 : y >= 300 && x >= 520 ? -7 : 0;
		if (screenId == 0) {
			enterMusicPrompt();
		} else if (screenId == 1) {
			if (tap && softKey != 0) {
				answerMusicPrompt(softKey);
			}
		} else if (screenId == 4) {
			if (tap) {
				titleTap(x, y);
			}
		} else if (screenId == 13) {
			playGesture(dx, dy, softKey, x, y);
		} else if (isMenuState()) {
			if (tap) {
				menuTap(x, y, softKey);
			}
		} else if (screenId == 25) {
			mapTouch(dx, dy, tap, softKey);
		} else if (screenId == 3 && tap) {
			keyDown(-5); // pages the talk box
		}
	}

	/**
	 * A tap in a menu: a soft-key corner; in the quantity popup its up and down arrows; else a button of
	 * the screen, which is focused and fired (in a tutorial, one up or down key toward it until it is
	 * focused).
	 */
	private void menuTap(int x, int y, int softKey) {
		if (softKey != 0) {
			keyDown(softKey);
		} else if (popupOpen) {
			// The quantity popup's arrows: within 20 px of (280, 164) is up, of (310, 192) down.
			if (popupKind == 100 && Math.abs(x - 280) < 20 && Math.abs(y - 164) < 20) {
				keyDown(-1);
			} else if (popupKind == 100 && Math.abs(x - 310) < 20 && Math.abs(y - 192) < 20) {
				keyDown(-2);
			}
		} else {
			Item ui = menuRoot();
			// k counts only Buttons, so it matches ui.selected, the focused button's index.
			for (int i = 0, k = 0; ui != null && i < ui.itemCount; i++) {
				Item it = ui.items[i];
				if (it instanceof Button) {
					if (x >= it.posX && x < it.posX + it.width && y >= it.posY && y < it.posY + it.height) {
						// In a tutorial the tap sends one key toward the button, as the tutorial
						// waits on keys; another tap moves on.
						if ((progress.inPrologue == 1 || progress.inEndgame == 1) && k != ui.selected) {
							keyDown(k > ui.selected ? -2 : -1);
							return;
						}
						ui.selected = (byte) k;
						keyDown(-5);
						return;
					}
					k++;
				}
			}
		}
	}

	/** World map: a touch stops the walk; a corner tap is a soft key, a drag walks its main direction. */
	private void mapTouch(int dx, int dy, boolean tap, int softKey) {
		holdUp = false;
		holdDown = false;
		if (!tap) {
			// Codes -3 left, -4 right, -1 up, -2 down; holdDown keeps the walk going after the
			// release.
			inputCode = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? -3 : -4) : (dy < 0 ? -1 : -2);
			holdDown = true;
		} else if (softKey != 0) {
			keyCode = softKey;
			inputHandled = true;
		}
	}

	/**
	 * Play (state 13): a tap is a soft key in its corner, a magic hotkey on its HUD icon, else the fire
	 * key; a drag up is the up key (carrying a sideways drag), sideways walks until the next touch, down
	 * crouches.
	 */
	private void playGesture(int dx, int dy, int softKey, int x, int y) {
		int adx = Math.abs(dx);
		if (adx < 24 && Math.abs(dy) < 24) {
			// Hotkey icons lie in the top 48 px from x 520: up to 579 is magic 7 (key code 55),
			// beyond it magic 9 (57).
			playKey = softKey != 0 ? softKey : y < 48 && x >= HOTKEY_X ? (x < HOTKEY_X + 60 ? 55 : 57) : -5;
			actionPressed |= playKey == -5;
		} else if (dy <= -24 && -dy >= adx / 2) {
			playKey = -1;
			actionPressed = true;
			touchUp = true;
			if (adx >= 24) {
				hero.facing = dx > 0 ? 1 : 0;
				inputCode = dx > 0 ? -4 : -3;
				holdDown = true;
				// heroPhysics ends this walk on landing, so the drift lasts one jump.
				driftJump = true;
			}
		} else if (adx > Math.abs(dy)) {
			hero.facing = dx > 0 ? 1 : 0;
			inputCode = dx > 0 ? -4 : -3;
			holdDown = true;
		} else {
			touchCrouch = true;
		}
	}

	// ---------------------------------------------------------------- the tick

	/** One tick (every 80 ms from GameScreen.run). */
	public void update() {
		// The same lock as paint, so a tick and a frame never interleave.
		synchronized (this) {
			applyInput();
			// After the input and before the screen's tick, so the tick sees a paid result.
			applyPayment();
			switch (screenId) {
			case 0:
			case 1:
			case 4:
			case 5:
			case 6:
			case 7:
				tickStart();
				break;
			case 2:
			case 17:
				tickLoading();
				break;
			case 13:
				tickPlay();
				break;
			case 3:
				tickStory();
				break;
			case 25:
				tickWorldMap();
				break;
			default:
				tickMenu();
				break;
			}
		}
		// Outside the lock, so exitApp never runs while the drawing lock is held.
		if (exitRequested) {
			exitRequested = false;
			renderer.exitApp();
		}
	}

	/** Logo, music prompt, title, and the sound/help/info screens opened from it. */
	private void tickStart() {
		if (screenId == 0) {
			counters[0]++;
			// 30 ticks of 80 ms: the logo shows 2.4 s.
			if (counters[0] >= 30) {
				enterMusicPrompt();
			}
		} else if (screenId >= 5) {
			tickMenu();
		}
	}

	private void enterMusicPrompt() {
		screenId = 1;
	}

	private void answerMusicPrompt(int code) {
		// LSK, fire or 5 turns sound on, RSK off; any other key leaves the prompt up.
		if (code == -6 || code == -5 || code == 53) {
			renderer.setVolume(100);
		} else if (code == -7) {
			renderer.setVolume(0);
		} else {
			return;
		}
		screenId = 4;
		animationMode = 0;
		counters[32] = 0;
		counters[1] = 0;
	}

	private void titleKey(int code) {
		if (animationMode == 0) {
			animationMode = 2;
			counters[32] = 0;
		} else if (animationMode == 2) {
			if (code == -1 || code == 50) {
				// Plus 4 mod 5 steps up one with wrap: row 0 goes to 4.
				counters[1] = (counters[1] + 4) % 5;
			} else if (code == -2 || code == 56) {
				counters[1] = (counters[1] + 1) % 5;
			} else if (code == -5 || code == 53 || code == -6) {
				titleSelect();
			}
		}
	}

	/** Rows are drawn at y = 95 + 40 * i (i = 0..3) and the fifth at 255, each 40 high from x = 0. */
	private void titleTap(int x, int y) {
		if (animationMode == 0) {
			// The first tap skips the intro to the menu, as any key does.
			titleKey(0);
			return;
		}
		if (animationMode != 2) {
			return;
		}
		for (int row = 0; row < 5; row++) {
			// Tops 95, 135, 175, 215, then 255; rows 0..3 use title images 9..12, the fifth image
			// 14.
			int top = row < 4 ? 95 + row * 40 : 255;
			Image img = titleImages[row < 4 ? 9 + row : 14];
			// A row with no image counts as screen-wide.
			int width = img != null ? img.getWidth() : 640;
			if (y >= top && y < top + 40 && x < width) {
				counters[1] = row;
				titleSelect();
				return;
			}
		}
	}

	private void titleSelect() {
		switch (counters[1]) {
		case 0:
			animationMode = 1;
			counters[32] = 0;
			break;
		case 1:
			// Continue needs the save flag and a readable record; otherwise the menu stays.
			if (saveFlag == 1 && readSave()) {
				rebuildSave();
				refreshEquip();
				reloadWeapon();
				hero.health = maxStats[1];
				hero.mp = maxStats[2];
				targetMap = dialogBox.currentMap;
				mapCleared = 0;
				dialogBox.loadWorldMap(0);
			}
			break;
		case 2:
			dialogBox.volume = renderer.getVolume();
			screenId = 5;
			dialogBox.loadUi("sound.uid");
			menuActive = false;
			break;
		case 3:
			renderer.firstPage();
			screenId = 6;
			dialogBox.loadUi("help.uid");
			menuActive = false;
			break;
		default:
			// The SMS records are written before the exit this tick then runs.
			saveManager.saveSmsRecords();
			exitRequested = true;
			break;
		}
	}

	/** Title row 0, after the transition animation: a fresh game that loads stage 1. */
	private void startNewGame() {
		saveManager.resetGame(1);
		for (int i = 0; i < dialogBox.mapVisited.length; i++) {
			dialogBox.mapVisited[i] = 0;
		}
		dialogBox.currentMap = 0;
		dialogBox.maxUnlockedMap = 0;
		dialogBox.storyIndex = -1;
		progress.inPrologue = 0;
		progress.inEndgame = 0;
		progress.pendingEvent = 0;
		mapCleared = 0;
		targetMap = -1;
		exp = 0;
		entryDoor = 0;
		counters[0] = 0;
		// counters[0] 0 in state 2 starts the stage load from its first step.
		screenId = 2;
	}

	/** Reads "jianS3" in exactly the order and widths GameSaveManager.saveGame writes; false with no record. */
	private boolean readSave() {
		// Any change of order or width here moves every later field and must match saveGame.
		try {
			RecordStore store = RecordStore.openRecordStore("jianS3");
			if (store.getNumRecords() == 0) {
				return false;
			}
			// DataInputStream reads big-endian, as DataOutputStream writes.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord()));
			saveFlag = in.readInt();
			readRows(in, bagGrid);
			readRows(in, weaponGrid);
			readRows(in, hexagramGrid);
			gold = in.readInt();
			deaths = in.readInt();
			readInts(in, playerStats);
			selected = in.readInt();
			readInts(in, unlocked);
			quests.currentIndex = in.readInt();
			quests.nextIndex = in.readInt();
			for (int i = 0; i < quests.mainQuests.length; i++) {
				quests.mainQuests[i][1] = in.readShort();
			}
			for (int i = 0; i < quests.sideQuests.length; i++) {
				quests.sideQuests[i][0] = in.readShort();
			}
			readInts(in, eventFlags);
			quests.lastSelectedIndex = in.readInt();
			// A byte, sign-extended: a saved value above 127 comes back negative.
			difficulty = in.readByte();
			timeLimit = in.readInt();
			dialogBox.equippedIndex = in.readInt();
			lives = in.readInt();
			level = in.readInt();
			// Exactly mapVisited.length bytes; a shorter record throws EOFException.
			in.readFully(dialogBox.mapVisited);
			stageId = in.readInt();
			for (int i = 0; i < skillGrid.length; i++) {
				skillGrid[i][0] = in.readInt();
				skillGrid[i][2] = in.readInt();
				skillGrid[i][3] = in.readInt();
				skillGrid[i][4] = in.readInt();
			}
			dialogBox.hotkey7Row = in.readInt();
			dialogBox.hotkey9Row = in.readInt();
			for (int i = 0; i < storyFlags.length; i++) {
				storyFlags[i] = in.readByte();
			}
			readInts(in, rewardA);
			readInts(in, rewardB);
			readInts(in, rewardC);
			rewardCount = in.readInt();
			rewardMode = in.readByte();
			dialogBox.maxUnlockedMap = in.readInt();
			readInts(in, unlockCounts);
			dialogBox.storyIndex = in.readByte();
			dialogBox.currentMap = in.readInt();
			for (int i = 0; i < questActors.length; i++) {
				Actor a = questActors[i];
				actorKinds[i] = in.readInt();
				a.kind = in.readInt();
				if (a.kind == 1) {
					a.active = in.readBoolean();
					a.questMark = in.readInt();
					// count is not in the record: the writer looped over the same in-memory count
					for (int j = 0; j < a.count; j++) {
						a.slots[j] = in.readInt();
						// The target row is the slot just read, so these two reads cannot swap.
						a.targets[a.slots[j]][j] = in.readInt();
					}
					for (int j = 0; j < a.count; j++) {
						readInts(in, a.dirs[j]);
					}
				}
			}
			timers[0] = in.readInt();
			timers[1] = in.readInt();
			in.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private static void readRows(DataInputStream in, int[][] grid) throws IOException {
		for (int i = 0; i < grid.length; i++) {
			readInts(in, grid[i]);
		}
	}

	private static void readInts(DataInputStream in, int[] values) throws IOException {
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readInt();
		}
	}

	/** What the record does not hold: skill ids, the weapons of the grid, the equipped one, the stage to return to. */
	private void rebuildSave() {
		for (int i = 0; i < skillGrid.length; i++) {
			// Row index equals skill id; selectSkill and castMagic rely on it.
			skillGrid[i][1] = i;
		}
		for (int i = 0; i < weapons.length; i++) {
			if (weaponGrid[i][0] > 0) {
				// Grid ids of weapons start at 153, so id - 153 is the weapon type (0..47).
				fillWeapon(weapons[i], weaponGrid[i][1] - 153);
			} else {
				weapons[i].reset();
			}
		}
		// equippedIndex from the record must name a row of weapons (0..47).
		weapons[dialogBox.equippedIndex].equipped = true;
		savedStage = level;
	}

	/** Steps the intro (mode 0) or new-game (mode 1) animation; at its end the title menu shows. */
	public void advanceAnimation() {
		if (animationMode > 1) {
			return;
		}
		counters[32]++;
		// counters[32] is the frame of sequences[animationMode]; past its end the mode becomes 2,
		// the menu.
		if (counters[32] >= sequences[animationMode].length) {
			counters[32] = 0;
			boolean newGame = animationMode == 1;
			animationMode = 2;
			// Only the new-game run (mode 1) starts a game; the intro (mode 0) just ends.
			if (newGame) {
				startNewGame();
			}
		}
	}

	/** Stage load (2): one LevelLoader step per tick, then the state it sets; world-map load (17). */
	private void tickLoading() {
		if (screenId == 17) {
			dialogBox.loadWorldMapStep();
			// a key pressed before the map shows (the title's confirm) is no confirm on the map
			keyCode = 0;
			inputHandled = false;
			return;
		}
		// a new stage: no fight left to resume, no fade left over from the scene that loaded it
		resumeScene = false;
		counters[50] = 0;
		counters[25] = 0;
		// Each call runs one load step; screenId leaves 2 when the load is done.
		sceneLoader.loadLevel();
		// The load has finished: per-stage input and combo state start clean for handOvers.
		if (screenId != 2) {
			stageStarted = true;
			comboIndex = 0;
			comboTimer = 0;
			hero.jumpCount = 0;
			holdDown = false;
			touchCrouch = false;
			playKey = 0;
		}
	}

	private static short[][] matrixAt(String path) {
		return new ShortTableReader(ResourceLoader.open(path)).readShortMatrix();
	}

	/** Menus: a pending key goes to MenuScreen, then the screen refresher and the message timer. */
	private void tickMenu() {
		// The prologue opened the weapon screen (StoryController case 36): its tutorial starts.
		if (progress.finished == 1 && screenId == 27) {
			progress.finished = 2;
			progress.inPrologue = 1;
			progress.pendingEvent = 0;
		}
		if (inputHandled) {
			// MenuScreen reads the focused entry of the screen's widget tree as menuChoice[0].
			Item ui = menuRoot();
			// The focused entry's index; 0 when no tree is on show.
			menuChoice[0] = ui != null ? ui.selected : 0;
			dialogBox.handleInput();
			keyCode = 0;
			inputHandled = false;
		}
		if (screenId == 13 && restoreFlag) {
			// the pause menu opened on the world map returns to it
			screenId = 25;
			restoreFlag = false;
		}
		// Runs every tick, key or not, so the panels follow state changed elsewhere.
		refreshScreen();
		dialogBox.updateMessageTimer();
		// The count down of the blinking frame paintMenu draws.
		if (fxTicks > 0) {
			fxTicks--;
		}
	}

	/** The widget tree of the menu screen on show. */
	private Item menuRoot() {
		return screenId == 26 ? dialogBox.overlayUi : screenId == 35 ? dialogBox.statusUi : dialogBox.currentUi;
	}

	/** The focused row of a button menu (the slot in the weapon's slot view), -1 on other screens. */
	private int menuRow() {
		Item ui = menuRoot();
		if (ui == null) {
			return -1;
		}
		switch (screenId) {
		case 14:
		case 24:
		case 26:
		case 32:
		case 33:
			return ui.selected;
		case 27:
			// The slot view takes its row from counters[1], not the widget tree.
			return dialogBox.subMenu == 1 ? ui.selected : dialogBox.subMenu == 3 ? counters[1] : -1;
		default:
			return -1;
		}
	}

	/** The refresher of the screen on show (each writes widget text only); button menus update their focus. */
	private void refreshScreen() {
		MenuScreen m = dialogBox;
		Item ui = menuRoot();
		if (ui == null) {
			return;
		}
		// The slot view's focus is counters[1], so its tree is left alone here.
		if (menuRow() >= 0 && !(screenId == 27 && m.subMenu == 3)) {
			ui.update();
		}
		switch (screenId) {
		case 26:
			m.refreshStoryHint();
			break;
		case 27:
			m.refreshWeaponList(weapons);
			break;
		case 28:
		case 29:
		case 30:
			// List 1 for screen 29, or screen 30 in the weapon shop (shopType 2); list 0
			// otherwise.
			m.refreshShopList(screenId == 29 || screenId == 30 && shopType == 2 ? 1 : 0, weapons, shopWeapons);
			break;
		case 34:
			m.refreshItemPanel();
			break;
		case 35:
			// Only the panel with label32 is filled here.
			if (ui.findItem("label32") != null) {
				m.refreshBoughtWeaponPanel(weapons, shopWeapons);
			}
			break;
		case 39:
			m.refreshAchievementPanel();
			break;
		case 40:
			m.refreshStatusPanel();
			break;
		case 41:
			m.refreshMagicPanel();
			break;
		case 42:
			m.refreshHexagramPanel();
			break;
		case 43:
			m.refreshQuestPanel();
			break;
		case 44:
			m.refreshDropPanel();
			break;
		case 45:
			refreshLearnTable();
			m.refreshLearnPanel();
			break;
		default:
			break;
		}
	}

	/**
	 * Mode (enterMode) -> its step method; null: the mode only places the scene,
	 * which ends at once. Mode 0 is GameWorld's own (tickCrawl).
	 */
	private final Runnable[] storySteps = {null, () -> progress.stepRetreat(), null, () -> progress.stepPrologue(),
			() -> progress.stepIntro(), () -> progress.stepCutscene(), null, null, () -> progress.stepFinale(), null,
			() -> progress.stepDuel(), () -> progress.stepDoor(), () -> progress.stepFade(), () -> progress.stepTail(),
			() -> progress.stepClimb(), () -> progress.stepRescue(), () -> progress.stepWalkOut(), () -> progress.stepEnd()};
	/** Ticks the chapter card shows; play ticks the prologue's fight lasts (its boss has 100000 health). */
	private static final int CHAPTER_TICKS = 25, PROLOGUE_FIGHT = 250;
	/**
	 * At 80 ms a tick, 25 ticks are 2 s of chapter card and 250 ticks 20 s of prologue fight.
	 */
	private int chapterTicks, fightTicks;
	/** A scene handed control back for a fight and goes on when the fight is over. */
	private boolean resumeScene;

	/**
	 * Cutscene (state 3): the talk-box keys, the chapter card, the step of the mode (it waits with waitTicks
	 * and on !busy), a parked end (setState) counted down in counters[33] once the talk is read, then the
	 * world without hero control. The step ends the scene by the state it sets.
	 */
	private void tickStory() {
		// Each scene tick blocks hero control; sceneEnded gives it back.
		noInput = true;
		if (inputHandled) {
			pageTalk(keyCode);
			keyCode = 0;
			inputHandled = false;
		}
		// chapterTicks runs only while the card shows; counters[21] is cleared with it.
		if (chapterFlag == 1 && ++chapterTicks >= CHAPTER_TICKS) {
			chapterFlag = 0;
			chapterTicks = 0;
			counters[21] = 0;
		}
		// Read before the step, which can change the mode; sceneEnded gets the mode that ran.
		int mode = progress.mode;
		if (mode == 0) {
			tickCrawl();
		} else if (mode < storySteps.length && storySteps[mode] != null) {
			storySteps[mode].run();
		} else {
			endScene();
		}
		// counters[33] is pre-decremented once the scene is parked and not talking: 0 or less ends
		// it this tick.
		if (screenId == 3 && dirty && !busy && --counters[33] <= 0) {
			endScene();
		}
		updateTalk();
		dialogBox.updateMessageTimer();
		// gravity on the scripted hero while it stands inside the level (scripts walk it in and out)
		if (hero.x >= levelLeft && hero.x + playerWidth < levelRight - 4) {
			heroPhysics();
		} else {
			heroBox();
		}
		heroAnimation();
		updateStage();
		// The step or endScene left state 3 this tick.
		if (screenId != 3) {
			sceneEnded(mode);
		}
	}

	/** The stage's life, in play and in a scene: bodies, projectiles, souls, triggers, map objects, wobblers. */
	private void updateStage() {
		updateBodies();
		updateProjectiles();
		updateSouls();
		updateTriggers();
		updateMapObjects();
		updateWobblers();
	}

	/** Back to play (a mode without steps, or the end of a parked scene). */
	private void endScene() {
		screenId = 13;
		inCutscene = false;
		// counters[51] 1 marks a scene running; 0 in play.
		counters[51] = 0;
	}

	/**
	 * The scene has left state 3 (to play, a load or a menu): hero control and the HUD come back; a scene
	 * that handed over for a fight (prologue at 23, stepCutscene at 2) waits for its end; the stage-40
	 * scene is not shown again.
	 */
	private void sceneEnded(int mode) {
		noInput = false;
		dirty = false;
		counters[33] = 0;
		crawlShown = false;
		hud.setOffset(0);
		// Precedence: (mode 3 at step 23) or (mode 5 at step 2); handOvers resumes these when the
		// fight ends.
		if (mode == 3 && progress.state[0] == 23 || mode == 5 && progress.state[0] == 2) {
			resumeScene = true;
			fightTicks = 0;
		}
		// level is 0-based: level + 1 is the stage number, here stage 40.
		if (mode == 15 && level + 1 == 40) {
			storyFlags[14] = 1;
		}
	}

	/**
	 * Mode 0, the stage-1 opening: GameScreen scrolls the crawl (state[0] 100) and sets the steps back to 0
	 * when it has left the screen (GameScreen.drawCrawl); then the hero walks in and speaks (scenes 10/0 and
	 * 10/1, the ones before the prologue's), and play begins.
	 */
	private void tickCrawl() {
		int[] s = progress.state;
		switch (s[0]) {
		case 100:
			break;
		case 0:
			// s[1] counts ticks: 6 ticks (480 ms) before the first talk.
			if (waitTicks(s, 1, 6)) {
				startScene(10, 0);
				s[0] = 1;
			}
			break;
		case 1:
			if (!busy) {
				// 6 px a tick for 12 ticks: the hero walks in 72 px after the talk closes.
				hero.moveBy(6);
				if (waitTicks(s, 1, 12)) {
					hero.action = 0;
					startScene(10, 1);
					s[0] = 2;
				}
			}
			break;
		default:
			// step 2, or a scene re-entered in mode 0 (stepFinale leaves it so)
			if (!busy) {
				endScene();
			}
			break;
		}
	}

	/**
	 * World map (state 25): the hero walks 4 px a tick in the held direction and MenuScreen finds the
	 * spot under it. Confirm on a spot sets mapRequest, which drawWorldMap drops unless the spot is
	 * open; a kept request enters the stage on the next tick. RSK opens the pause menu without
	 * "leave to the map".
	 */
	private void tickWorldMap() {
		// A request drawWorldMap kept is entered before any walk.
		if (mapRequest == 1) {
			enterMapSpot();
			return;
		}
		inputMode = 1;
		// Only a held key or a touch walk moves the map hero.
		int dir = holdUp || holdDown ? inputCode : 0;
		if (dir == -1 || dir == 50) {
			hero.y -= 4;
		} else if (dir == -2 || dir == 56) {
			hero.y += 4;
		} else if (dir == -3 || dir == 52) {
			hero.x -= 4;
			hero.facing = 0;
		} else if (dir == -4 || dir == 54) {
			hero.x += 4;
			hero.facing = 1;
		} else {
			dir = 0;
			// the touch marks show for a touch and the walk that it starts
			showPointer = touchHeld;
		}
		if (dir != 0) {
			hero.action = 1;
		}
		hero.stepAnimation(0);
		// the spot test reads a 20 x 20 box at the feet: feetY + 30 is its bottom, headY its top
		hero.feetY = hero.y - 30;
		hero.headY = hero.y - 20;
		dialogBox.updateWorldMap();
		if (inputHandled) {
			if ((keyCode == -5 || keyCode == 53 || keyCode == -6) && dialogBox.onMapSpot) {
				mapRequest = 1;
			} else if (keyCode == -7) {
				inputMode = 0;
				holdDown = false;
				// paint draws the map under the pause menu, and tickMenu returns to state 25,
				// while this is set.
				restoreFlag = true;
				dialogBox.showPauseMenu();
			}
			keyCode = 0;
			inputHandled = false;
		}
		dialogBox.updateMessageTimer();
	}

	/** Loads the stage of the spot (updateWorldMap set level and targetMap). */
	private void enterMapSpot() {
		mapRequest = 0;
		inputMode = 0;
		holdDown = false;
		entryDoor = 0;
		counters[0] = 0;
		// State 2 with counters[0] 0 starts the stage load on the next tick.
		screenId = 2;
	}

	/** Gameplay (state 13), in the order of one tick. */
	private void tickPlay() {
		// Control before physics so a jump rises this tick; heroHits reads the frame heroAnimation
		// just stepped; the camera follows bodies updateStage moved.
		handOvers();
		talkAndMessages();
		heroControl();
		heroPhysics();
		heroAnimation();
		heroHits();
		updateStage();
		updateView();
		updateNumbers();
		heroUpkeep();
		checkStageClear();
		countTicks();
	}

	private void handOvers() {
		// Runs once, on the first play tick after the load.
		if (stageStarted) {
			stageStarted = false;
			// the town "leave to map" returns to; no clear yet
			jumpStage = lastStoryLevel;
			elite = false;
			clearTicks = 0;
			questMarks();
			quests.findActiveQuest();
			// Story groups are 10..13, so 0 means nothing is queued.
			if (queuedGroup != 0) {
				startScene(queuedGroup, queuedScene);
				queuedGroup = 0;
			}
		}
		checkSideQuest();
		// the fight a scene handed over for is over (the prologue's boss is not meant to fall: a time limit)
		if (resumeScene && (fightOver() || progress.mode == 3 && ++fightTicks >= PROLOGUE_FIGHT)) {
			resumeScene = false;
			screenId = 3;
			inCutscene = true;
			counters[51] = 1;
			if (progress.mode == 5) {
				storyFlags[0] = 1;
			}
		}
		// SMS offer 3 unlocked the second magic: the magic-hotkey tutorial runs in the game menu.
		if (counters[39] == 2) {
			// Taken once and reset.
			counters[39] = 0;
			progress.inEndgame = 1;
			progress.pendingEvent = 100;
			dialogBox.openGameMenu();
		}
		// level 5 is stage 6; the check repeats each tick until received[0] is set.
		if (level == 5 && smsState.received[0] == 0) {
			smsState.selectAction(0); // the activation gate: stage 6 on is bought once
		}
		offerBonusWeapon();
		lifeHandOvers();
	}

	/**
	 * Revived (popup or offer 7, or the level offer): the hero plays on, briefly invincible. Offer 7
	 * declined: the last saved stage again.
	 */
	private void lifeHandOvers() {
		if (cutscene) {
			// Here cutscene is the revived flag.
			cutscene = false;
			heroDead = false;
			noInput = false;
			hero.invincible = true;
			// heroLife counts hurtTimer up to 12, so -12 gives 24 ticks (about 1.9 s) of
			// invincibility.
			hero.hurtTimer = -12;
		}
		if (stopped) {
			// Full hp and mp, one more death, and the stage reloaded from door 0.
			stopped = false;
			hero.health = maxStats[1];
			hero.mp = maxStats[2];
			deaths++;
			heroDead = false;
			noInput = false;
			entryDoor = 0;
			counters[0] = 0;
			screenId = 2;
		}
	}

	/** Offer 6: the action key at the NPC (kind 34) of a bonus stage offers that stage's weapon. */
	private void offerBonusWeapon() {
		// bonusIndex -1: not a bonus stage.
		if (bonusIndex < 0 || !actionPressed) {
			return;
		}
		for (Player body : enemies) {
			if (body != null && body.kind == 34 && body.visible == 1 && hero.boxRight >= body.x
					&& hero.boxLeft <= body.x + playerWidth) {
				smsState.level = bonusIndex;
				smsState.selectAction(6);
				return;
			}
		}
	}

	/** Set when a stage load ends; the first play tick after it runs the stage-start hand-overs. */
	private boolean stageStarted;

	/** Fire at an NPC of a town opens its text; while the talk box is open the keys page it. */
	private void talkAndMessages() {
		if (talkBoxActive) {
			// While the box is open the play key pages it and is not the hero's.
			pageTalk(playKey);
			takeKey();
		} else if (areaType == 1 && (playKey == -5 || playKey == 53) && !popupOpen && talkToNpc()) {
			takeKey();
		}
		updateTalk();
		dialogBox.updateMessageTimer();
	}

	/** The key of this tick is the talk box's, not the hero's. */
	private void takeKey() {
		playKey = 0;
		keyCode = 0;
		inputHandled = false;
	}

	/** Fire, 5 or LSK turns the talk box's page, up or 2 turns it back, once the box is fully open. */
	private void pageTalk(int code) {
		// counters[41] below 6: the box is still opening; counters[44] non-zero: a page is still
		// turning.
		if (!talkBoxActive || counters[41] < 6 || counters[44] != 0) {
			return;
		}
		if (code == -5 || code == 53 || code == -6) {
			renderer.nextTalkPage();
		} else if (code == -1 || code == 50) {
			renderer.previousTalkPage();
		}
	}

	/** MenuScreen opens and closes the box; once closed, the scene waiting on it goes on and the hero moves. */
	private void updateTalk() {
		if (talkBoxActive) {
			dialogBox.updateTalkBox();
			// The box closed this tick.
			if (!talkBoxActive) {
				busy = false;
				// In a scene the hero stays without control; in play it moves again.
				noInput = screenId == 3;
			}
		}
	}

	/** Text `text` of dialogTexts from its first page; the box opens from the next tick. */
	private void openTalk(int text) {
		// counters[42] the text, [43] the page, [44] the page turn, [41] the opening steps from 0.
		counters[42] = text;
		counters[43] = 0;
		counters[44] = 0;
		counters[41] = 0;
		talkBoxActive = true;
		noInput = true;
	}

	/** NPC shop kinds by npc id (the town folk of tools/make_assets.py): 0 item shop, 1 inn, 2 weapon shop, 100 none. */
	private static final int[] NPC_SHOPS = {100, 0, 1, 100, 100, 100, 100, 2};
	/** The NPC texts (/gw/dialogTexts.txt) while dialogTexts holds a story group. */
	private String[][] npcTexts;

	/**
	 * The hero at a visible NPC: its text (row npc id), then its shop; a side-quest giver (questMark 1) shows the
	 * task screen after the talk, a main quest is handed in to its NPC (questMark 2), and a side quest made
	 * ready on its stage is handed in to its giver. False when no NPC is there.
	 */
	private boolean talkToNpc() {
		for (int i = 0; enemies != null && i < enemies.length; i++) {
			Player b = enemies[i];
			// Only kinds 28 and up are talked to.
			if (b == null || b.kind < 28 || b.visible == 0 || !b.displayed || hero.boxRight < b.x
					|| hero.boxLeft > b.x + playerWidth) {
				continue;
			}
			// params[0] is the NPC id, 0..7: NPC_SHOPS and questActors have eight entries.
			int id = b.params[0];
			// Back to the NPC table, which startScene may have replaced with a story group.
			dialogTexts = npcTexts;
			sceneTalk = 0;
			shopType = NPC_SHOPS[id];
			taskPending = questActors[id].questMark == 1;
			if (questActors[id].questMark == 2) {
				stageId = id;
				quests.advance();
				quests.refreshStates();
				quests.findActiveQuest(); // advance cleared every mark: the side-quest giver's too
			}
			short[][] side = quests.sideQuests;
			for (int q = 0; q < side.length; q++) {
				// Side quest row: [0] state (1 offered, 2 under way, 3 ready), [1] stage to hand
				// in on (1-based), [2] giver, [4] stage it runs on.
				if (side[q][0] == 3 && side[q][1] == level + 1 && side[q][2] == id) {
					quests.sideQuestIndex = q;
					quests.finishQuest();
				}
			}
			// The talk box opens only in play; the quest effects above happen either way.
			if (screenId == 13) {
				openTalk(id);
			}
			return true;
		}
		return false;
	}

	/**
	 * Stage start: each NPC id keeps its quest record (slots[0] = npc id, marks cleared); the side quest just
	 * accepted (beginQuest) is under way on its stage and one left unfinished is offered again; main quests
	 * advance and mark their NPCs.
	 */
	private void questMarks() {
		for (int i = 0; i < questActors.length; i++) {
			// slots[0] is the NPC id; refreshStates sets the marks again.
			questActors[i].slots[0] = i;
			questActors[i].questMark = 0;
		}
		short[][] side = quests.sideQuests;
		for (int q = 0; q < side.length; q++) {
			// A quest under way on another stage goes back to offered, so it is offered again
			// after leaving its stage.
			if (side[q][0] == 2 && side[q][4] != level + 1) {
				side[q][0] = 1;
			}
		}
		if (pendingRefresh) {
			pendingRefresh = false;
			// The quest just accepted is under way from this stage.
			side[quests.sideQuestIndex][0] = 2;
		}
		quests.refreshStates();
	}

	/** A side quest under way on this stage with no enemy left standing: ready to hand in (state 3). */
	private void checkSideQuest() {
		short[][] side = quests.sideQuests;
		for (int q = 0; q < side.length; q++) {
			// fightOver is true with no actors, so a quest stage without enemies is ready at once.
			if (side[q][0] == 2 && side[q][4] == level + 1 && fightOver()) {
				side[q][0] = 3;
			}
		}
	}

	/** No enemy body left standing in actors. */
	private boolean fightOver() {
		for (int i = 0; actors != null && i < actors.length; i++) {
			Player b = actors[i];
			// A body counts while it has a kind, is not removed (updateMode -1) and has health.
			if (b != null && b.kind >= 0 && b.updateMode != -1 && b.health > 0) {
				return false;
			}
		}
		return true;
	}

	/** The key pressed for play this tick (state 13), and the touch crouch until the next touch. */
	private int playKey;
	/**
	 * driftJump: the sideways walk of a drag-up jump, ended on landing.
	 */
	private boolean touchCrouch, driftJump;
	/** A drag up this tick (the up key's door test); a touch held down (the map's touch marks). */
	private boolean touchUp, touchHeld;
	/** Where the hero stood before walking this tick (-1: it did not walk); a touch walk stops at a wall. */
	private int walkFromX = -1;
	/** Crouch: the first action id the hero's click table leaves free. Combo window in ticks. */
	private static final int CROUCH = 7, COMBO_WINDOW = 8, WALK_SPEED = 6;

	/** Soft keys open the pause and game menus; then walk, jump, crouch, attack and magic. */
	private void heroControl() {
		int key = playKey;
		// The key is used once; a held key repeats nothing here.
		playKey = 0;
		walkFromX = -1;
		if (key != 0) {
			keyCode = 0;
			inputHandled = false;
		}
		// Fire confirms only while a popup is open; otherwise it attacks below.
		if (key == -6 || popupOpen && (key == -5 || key == 53)) {
			dialogBox.confirmDialog();
			return;
		}
		if (key == -7) {
			if (popupOpen) {
				dialogBox.closeDialog();
				questStart = false;
				reviveRequested = false;
				saveRequested = false;
				healRequested = false;
			} else {
				dialogBox.openGameMenu();
			}
			return;
		}
		// The soft keys above still work while control is locked.
		if (noInput || lockControls) {
			return;
		}
		if (key == -1 || key == 50) {
			jump();
		} else if (key == -5 || key == 53) {
			attack();
		} else if (key == 55 || key == 57) {
			castMagic(key - 48);
		}
		// Attack actions (15 and up) and the cast pose (6) hold the hero on the ground; in the air
		// it still steers.
		boolean busyOnGround = !airborne && (hero.action >= 15 || hero.action == 6);
		// 0 left, 1 right, -1 none; needs a held key (holdUp) or a touch walk (holdDown).
		int dir = holdUp || holdDown ? inputCode == -3 || inputCode == 52 ? 0 : inputCode == -4 || inputCode == 54 ? 1 : -1 : -1;
		// Down crouches only on the ground and not mid-attack.
		boolean down = holdUp && (inputCode == -2 || inputCode == 56) || touchCrouch;
		if (down && !busyOnGround && !airborne) {
			hero.action = CROUCH;
		} else if (dir >= 0 && !busyOnGround) {
			hero.facing = dir;
			// Lets heroPhysics and pushable blocks see that the hero walked this tick.
			walkFromX = hero.x;
			hero.moveByDelta(WALK_SPEED);
		}
	}

	/** On the ground: a jump; in the air, once: the double jump. */
	private void jump() {
		if (!airborne) {
			airborne = true;
			// counters[2] is the air tick n: step 30 - 5n rises 30 + 25 + 20 + 15 + 10 + 5 = 105
			// px over 6 ticks.
			hero.jumpCount = 1;
			// The y before the jump; landOnTrigger reads targetY as where the hero was.
			hero.targetY = hero.y;
		} else if (hero.jumpCount < 2) {
			// counters[2] goes back to 0 below, so the second jump rises another 105 px from where
			// it is.
			hero.jumpCount = 2;
		} else {
			return;
		}
		counters[2] = 0;
		hero.action = 2;
	}

	/** The last attack action the hero showed. */
	private int lastSwing;

	/** A new swing: inside the window after the swing at comboIndex, the combo's next entry, else its first. */
	private void attack() {
		// No new swing while one plays.
		if (hero.action >= 15) {
			return;
		}
		short[] combo = comboTable[currentPose];
		// Attack action = combo entry + 14; the combo goes on only within 8 ticks and from the
		// entry just shown; after its last entry it wraps to the first.
		boolean next = comboTimer < COMBO_WINDOW && lastSwing == combo[comboIndex] + 14;
		comboIndex = next ? (comboIndex + 1) % combo.length : 0;
		comboTimer = 0;
		hero.action = combo[comboIndex] + 14;
		// counters[6] 0: the new swing may hit once more.
		counters[6] = 0;
	}

	/** Magic on hotkey 7 or 9: the unlocked active skill there, if the hero has the mana it costs. */
	private void castMagic(int hotkey) {
		if (magicActive) {
			return;
		}
		for (int row = 0; row < skillGrid.length; row++) {
			// Row {unlocked 1, id, hotkey, -1 active}; key code minus 48 gives hotkey 7 or 9.
			if (skillGrid[row][0] == 1 && skillGrid[row][2] == hotkey && skillGrid[row][3] == -1) {
				int skill = skillGrid[row][1];
				selectSkill(skill);
				// selectSkill wrote skillCost[0], the mana of this skill at its level.
				if (hero.mp < skillCost[0]) {
					// No message over a pending dialog.
					if (!dialogPending) {
						dialogBox.showMessage("剑气不足");
					}
					return;
				}
				hero.mp -= skillCost[0];
				refreshMp(1);
				spawnMagic(skill);
				return;
			}
		}
	}

	/** Hero magic in projectiles: state MAGIC, kind = skill, action = step of its click row. */
	private static final int MAGIC = 100;
	/**
	 * The skill whose name image the HUD shows while its magic flies.
	 */
	private int magicSkill;

	private void spawnMagic(int skill) {
		for (int i = 0; i < projectiles.length; i++) {
			Particle p = projectiles[i];
			if (p.visible == 0) {
				// params[0] holds the bits of the bodies hit; the array is made once, 19 ints as
				// for hostile entries.
				if (p.params == null) {
					p.params = new int[19];
				}
				p.visible = 1;
				p.params[0] = 0;
				p.state = MAGIC;
				p.kind = skill;
				p.action = 0;
				p.facing = hero.facing;
				// Starts in front of the hero: at its right edge facing right, 40 px left of it
				// facing left; 60 px above the feet (3/4 of 80).
				p.x = hero.facing == 1 ? hero.x + heroWidth : hero.x - 40;
				p.y = hero.y - playerHeight * 3 / 4;
				magicActive = true;
				magicSkill = skill;
				if (!airborne) {
					// The cast pose on the ground only; a jump keeps its action.
					hero.action = 6;
				}
				return;
			}
		}
	}

	/** Moves the hero's magic along its facing, one step of its animation per tick. */
	private void advanceMagic() {
		boolean any = false;
		for (int i = 0; i < projectiles.length; i++) {
			Particle p = projectiles[i];
			if (p.visible != 0 && p.state == MAGIC) {
				p.action++;
				// 12 px a tick; it lives as many ticks as its click row has steps.
				p.x += p.facing == 1 ? 12 : -12;
				if (p.action >= magicClicks[p.kind][0].length) {
					p.visible = 0;
					p.state = 0;
				} else {
					any = true;
				}
			}
		}
		// Cleared once none flies, which lets castMagic cast again.
		magicActive = any;
	}

	/** Walls and level edges through Player's clamps, gravity, landing on the tile grid. */
	private void heroPhysics() {
		hero.moveMode = 1;
		if (hero.x < levelLeft) {
			hero.x = levelLeft;
		}
		if (airborne) {
			hero.clampInAir();
			// step = 30 - 5n: 0 at n = 6, the top; n stops once the step is below -30, so the fall
			// is at most 35 px a tick.
			int step = jumpSpeed - counters[2] * 5;
			// The y before this tick's move, at least one tile down; landOnTrigger tests the
			// crossing from it.
			hero.targetY = Math.max(hero.y, tileSize);
			hero.y -= step;
			if (step >= -30) {
				counters[2]++;
			}
			// Only a fall counts: 0 while rising.
			hero.fallSpeed = step < 0 ? -step : 0;
			// Below the map: a twelfth of base hp (120 costs 10), back to the start x at the top,
			// falling from rest.
			if (hero.y >= mapRows * tileSize) {
				damagePlayer(playerStats[1] / 12);
				hero.x = heroStartX;
				hero.y = tileSize;
				counters[2] = jumpSpeed / 5;
			} else if (step <= 0 && (landOnTrigger() || hero.landOnGround())) {
				airborne = false;
				hero.jumpCount = 0;
				hero.action = 0;
				hero.fallSpeed = 0;
				if (driftJump) {
					driftJump = false;
					holdDown = false;
				}
			}
		} else {
			hero.clampToGround();
			// tileGrid is [column][row]: the column under the hero's centre, the row at its feet;
			// solidMax (0) or less is empty.
			if (tileGrid[(hero.x + playerWidth / 2) / tileSize][hero.y / tileSize] <= solidMax && standingOn() == null) {
				// walked off a ledge: fall from zero speed
				airborne = true;
				hero.targetY = hero.y;
				// From rest: jumpSpeed / 5 = 6 makes the first step 0.
				counters[2] = jumpSpeed / 5;
			}
		}
		// A touch walk that could not move (a wall) stops.
		if (holdDown && hero.x == walkFromX) {
			holdDown = false;
		}
		heroBox();
	}

	/** The hero box the AI and the triggers read. */
	private void heroBox() {
		hero.boxLeft = hero.x;
		hero.boxRight = hero.x + heroWidth;
		hero.top = hero.y - playerHeight;
		hero.bottom = hero.y;
		hero.headY = hero.top;
	}

	private void heroAnimation() {
		hero.stepAnimation(0);
		if (hero.action >= 15) {
			lastSwing = hero.action;
		}
		advanceMagic();
	}

	/** Hero melee: on a hitting step of an attack, the slot-0 box of the action hits each body once a swing. */
	private void heroHits() {
		int a = hero.action;
		// counters[6] non-zero: this swing has already hit.
		if (a < 15 || counters[6] != 0 || actors == null) {
			return;
		}
		short[] steps = roleHitboxes[0][a];
		short[] box = roleAttacks[0][a];
		// The attack box is {left, top, right, bottom} from the hero's x and feet; the step row
		// marks hitting frames with 1.
		if (box.length < 4 || hero.animFrame >= steps.length || steps[hero.animFrame] != 1) {
			return;
		}
		// Facing left mirrors the box about the hero: {10, -60, 50, -20} gives x - 10 .. x + 30.
		hitMinX = hero.facing == 1 ? hero.x + box[0] : hero.x + heroWidth - box[2];
		hitMaxX = hero.facing == 1 ? hero.x + box[2] : hero.x + heroWidth - box[0];
		hitMinY = hero.y + box[1];
		hitMaxY = hero.y + box[3];
		short[] combo = comboTable[currentPose];
		// the last swing of the combo is the heavy hit
		if (hitBodies(a - 14 == combo[combo.length - 1] ? 1 : 0, 0, 0) != 0) {
			// One hit ends the swing's hits on every body.
			counters[6] = 1;
		}
	}

	/**
	 * onCollision on every living, visible body of actors not in mask (bit = index), with its own box
	 * against hitMinX..hitMaxY; returns the bits of the bodies it damaged.
	 */
	private int hitBodies(int hitType, int attackType, int mask) {
		int hit = 0;
		for (int i = 0; i < actors.length; i++) {
			Player b = actors[i];
			// mask bits are actor indexes; bodies already hit are skipped.
			if (b == null || b.kind < 0 || b.visible == 0 || !b.displayed || b.updateMode == -1 || b.health <= 0
					|| b.invincible || (mask >> i & 1) != 0) {
				continue;
			}
			int health = b.health;
			b.onCollision(b.x, b.x + playerWidth, b.y - playerHeight, b.y, hitType, attackType);
			// A hit is known by the change of health.
			if (b.health != health) {
				hit |= 1 << i;
			}
		}
		return hit;
	}

	/**
	 * Enemies: AI by kind (bosses 19..26 their own) unless launched, dormant, dying or held by the
	 * story (state 1000), the animation, death and its rewards; NPCs only animate.
	 */
	private void updateBodies() {
		for (int i = 0; actors != null && i < actors.length; i++) {
			Player b = actors[i];
			if (b == null || b.kind < 0 || b.updateMode == -1) {
				continue;
			}
			// A dormant body (updateMode 0) wakes on entering the 640 px view and stays awake.
			if (b.updateMode == 0 && b.visible == 1 && b.x < cameraX + 640 && b.x + playerWidth > cameraX) {
				b.updateMode = 1;
			}
			// State 10 is dying, 11 dead.
			boolean dying = b.state == 10 || b.state == 11;
			if (b.health <= 0 && !dying) {
				startDeath(b);
				dying = true;
			}
			if (b.mode == 1) {
				// launched by hero action 20: up and back down to the ground it left (targetY)
				int step = 20 - b.fallTicks * 5;
				b.y -= step;
				b.fallTicks++;
				b.clampInAir();
				if (step < 0 && b.y >= b.targetY) {
					b.y = b.targetY;
					b.mode = 0;
					b.fallTicks = 0;
				}
			} else if (b.mode == 2) {
				// thrown by hero action 17: away from the hero until it lands
				b.targetY = b.y;
				// 6 px a tick away from the hero, rising 16, 12, 8, 4, then falling until
				// landThrown lands it.
				b.x += b.x > hero.x ? 6 : -6;
				b.y -= 16 - b.fallTicks * 4;
				b.fallTicks++;
				b.landThrown(0);
			} else if (b.updateMode == 1 && b.visible == 1 && !dying && b.state != 1000) {
				// Kinds 19..26 are bosses.
				if (b.kind >= 19 && b.kind <= 26) {
					b.updateBossAi();
				} else {
					b.updateAi();
				}
			}
			b.stepAnimation(2);
			// 12 ticks invincible after each hit.
			if (b.invincible && ++b.hurtTimer >= 12) {
				b.invincible = false;
			}
			// the hit spark: params[7] counts its steps from the hit (onCollision sets it to 0)
			if (b.params[7] >= 0 && ++b.params[7] > fxIndex[b.params[11]][0].length) {
				b.params[7] = -1;
			}
		}
		for (int i = 0; enemies != null && i < enemies.length; i++) {
			if (enemies[i] != null && enemies[i].kind >= 0) {
				enemies[i].stepAnimation(2);
			}
		}
	}

	/** A body's health is gone: the death action (stepAnimation ends it), its soul, exp, gold and the drop tables. */
	private void startDeath(Player b) {
		// Action 5 is death; state 10 keeps it from starting twice.
		b.action = 5;
		b.animStep = 0;
		b.state = 10;
		exp += b.expReward;
		earnedExp += b.expReward;
		unlockCounts[9]++;
		b.spawnParticles(0);
		// drop skips a value of 0, so a body without gold drops no coin.
		int x = drop(COIN, b.x, b.y, b.goldReward);
		boolean boss = bossMode && b.kind >= 19 && b.kind <= 26;
		if (boss || b.extraValue > 0) {
			for (short v : bodyDrops[level]) {
				// Body drops + 152 are weapon ids (153 on).
				x = drop(ITEM, x, b.y, v + 152);
			}
		}
		// Precedence: a boss, or a body with extraValue 0 one time in three.
		if (boss || b.extraValue == 0 && nextRandom(3) == 0) {
			for (short v : headDrops[level]) {
				// Head drops + 88 are hexagram ids (89 on); a normal body gets only the first.
				x = drop(ITEM, x, b.y, v + 88);
				if (!boss) {
					break;
				}
			}
		}
		if (boss) {
			bossDead = true;
			// checkStageClear leaves the stage CLEAR_TICKS later.
			levelCleared = true;
		}
	}

	/** Map objects of dropped gold (204) and items (205): value in [7]; returns the x for the next one. */
	private static final int COIN = 204, ITEM = 205;

	private int drop(int kind, int x, int y, int value) {
		// A value of 0 or less drops nothing; a full array drops nothing and returns x unchanged.
		for (int i = 0; value > 0 && i < mapObjects.length; i++) {
			int[] o = mapObjects[i];
			// Only taken gold or items (kind 204 and up, state -1) are reused; chests and doors
			// keep their slots.
			if (o == null || o[3] == -1 && o[0] >= COIN) {
				o = new int[12];
				o[0] = kind;
				o[1] = x;
				o[2] = y;
				o[3] = 1;
				o[7] = value;
				mapObjects[i] = o;
				// Each drop lands 32 px right of the last.
				return x + 32;
			}
		}
		return x;
	}

	/** Hostile entries of projectiles (from triggerEvent): {kind effect id, action step, tickCount age, params[1..2] target, [3] drift, [4] power}. */
	private static final int HOSTILE = 101, HOSTILE_LIFE = 12, HOSTILE_SPEED = 10;

	/** Flying attacks hurt the hero once and vanish; the hero's magic (moved by advanceMagic) hits each body once. */
	private void updateProjectiles() {
		for (int i = 0; projectiles != null && i < projectiles.length; i++) {
			Particle p = projectiles[i];
			if (p.visible == 0) {
				continue;
			}
			if (p.state == MAGIC && actors != null) {
				// The clip of its current step gives the magic's own box: width [3], height [4].
				short[] clip = magicFrames[p.kind][0][magicClicks[p.kind][0][p.action]];
				hitMinX = p.x;
				hitMaxX = p.x + clip[3];
				hitMinY = p.y;
				hitMaxY = p.y + clip[4];
				// the damage the magic panel shows: attack x 120% + the skill's bonus (twice for skill 1)
				boolean physical = p.kind == 0 || p.kind == 2 || p.kind == 5;
				int stat = physical ? 3 : 4;
				int attack = maxStats[stat];
				selectSkill(p.kind);
				// Raised for the hit and restored after it: attack 50 and skill bonus 20 give 80,
				// 100 for skill 1.
				maxStats[stat] = attack * 120 / 100 + skillCost[1] * (p.kind == 1 ? 2 : 1);
				// Bits gather in params[0], so each body takes one hit a cast; attackType passes
				// the projectile's index.
				p.params[0] |= hitBodies(physical ? 4 : 3, i, p.params[0]);
				maxStats[stat] = attack;
			} else if (p.state == HOSTILE) {
				// Effect ids wrap on the table length.
				short[] clicks = effectClicks[p.kind % effectClicks.length];
				// tickCount is the entry's age and picks its animation step.
				p.action = clicks[++p.tickCount % clicks.length];
				int dx = p.params[1] - p.x;
				int dy = p.params[2] - p.y;
				// Aimed when a target is set; it moves 12 px a tick until within 12 px (144 = 12
				// squared), then stays.
				boolean aimed = p.params[1] != 0 || p.params[2] != 0;
				if (aimed && dx * dx + dy * dy > 144) {
					p.x += normX(dx, dx * dx + dy * dy);
					p.y += normY(dy, dx * dx + dy * dy);
				} else if (!aimed) {
					// Unaimed: 10 px a tick along its facing, drifting params[3] px a tick.
					p.x += p.facing == 1 ? HOSTILE_SPEED : -HOSTILE_SPEED;
					p.y += p.params[3];
				}
				// A 40 x 40 box; pushDir makes damagePlayer knock the hero the way it flew.
				if (p.params[4] > 0 && overlapsPlayer(p.x, p.x + 40, p.y, p.y + 40)) {
					pushDir = p.facing;
					damagePlayer(p.params[4]);
					p.visible = 0;
				} else if (!aimed && (p.tickCount >= HOSTILE_LIFE || p.x + 40 < cameraX || p.x > cameraX + 640)) {
					p.visible = 0;
				}
			}
		}
	}

	/** Soul orbs: those of the bodies home on the hero and heal it; the hero's own home on the boss (kind 22). */
	private void updateSouls() {
		Player boss = null;
		for (int i = 0; actors != null && i < actors.length; i++) {
			Player b = actors[i];
			if (b != null && b.particleState == 1) {
				b.updateParticles(hero);
				b.checkParticleHits(hero, 0);
			}
			// The last kind 22 found is the one the hero's orbs home on.
			if (b != null && b.kind == 22) {
				boss = b;
			}
		}
		if (hero.particleState == 1 && boss != null) {
			hero.updateParticles(boss);
			hero.checkParticleHits(boss, 0);
		}
	}

	/**
	 * Triggers by kind: movers 0, 2, 6, 7 and 4 of raw kind 5 (vertical for raw 0, 1, 5), breaking
	 * platforms (raw 4), spikes 8, flames 9 (raw 9 blink, raw 10 with a flip move), gates 11 of attribute
	 * tiles, pushable blocks 12, switches 13. Movers, breaking platforms, gates and blocks carry the hero.
	 */
	private void updateTriggers() {
		if (triggers == null) {
			return;
		}
		// Set up once per new trigger array (a reference check), so once a stage.
		if (triggers != readyTriggers) {
			readyTriggers = triggers;
			for (Trigger t : triggers) {
				setUpTrigger(t);
			}
		}
		locked = screenId != 13;
		// A landing on a trigger earlier this tick reaches Trigger.interact through fallSpeed
		// once, then is cleared.
		hero.fallSpeed = Math.max(hero.fallSpeed, landingSpeed);
		landingSpeed = 0;
		for (Trigger t : triggers) {
			t.interact();
			// A breaking platform (state 999) is gone 8 ticks later; gates never break.
			if (t.state == 999 && t.kind != 11 && ++t.breakTicks > 8) {
				t.updateMode = -1; // broken
			}
			// Broken triggers are skipped, except raw-kind 9 flames, whose off phase is updateMode
			// -1.
			if (t.updateMode == -1 && t.mapKind != 9) {
				continue;
			}
			switch (t.kind) {
			case 8:
				t.hurtOnTouch();
				break;
			case 9:
				// Flips on and off every animSpeed ticks, at least 8.
				if (t.mapKind == 9 && levelTicks % Math.max(t.animSpeed, 8) == 0) {
					t.updateMode = -t.updateMode; // a flame that blinks
				}
				// updateMode 2: a moving flame.
				if (t.updateMode == 2) {
					moveTrigger(t, true);
				}
				if (t.updateMode != -1) {
					t.hurtOnTouch();
				}
				break;
			case 11:
				// linkState 0 opening, 1 closing, 2 open, -1 closed; repeat is the tile count
				// drawn.
				if (t.linkState == 0 || t.linkState == 1) {
					// opening moves the tile count by speed towards open, closing back
					int open = t.speed > 0 ? t.attribute : 1;
					// With speed > 0 the gate opens to attribute tiles and closes to 1, with speed
					// < 0 the reverse; attribute 4, speed 2 goes 1, 3, 4.
					int goal = t.linkState == 0 ? open : t.attribute + 1 - open;
					t.repeat = goal > t.repeat ? Math.min(goal, t.repeat + Math.abs(t.speed))
							: Math.max(goal, t.repeat - Math.abs(t.speed));
					if (t.repeat == goal) {
						t.linkState = t.linkState == 0 ? 2 : -1;
					}
					t.updateBounds(0);
				}
				blockHero(t);
				break;
			case 12:
				// A block moves only when the hero walked into it this tick.
				if (walkFromX != -1 && blockHero(t)) {
					t.nudge(hero.facing, t.linkState);
					t.linkState = 1;
					// Kept inside the level; the hero is stopped again at its new place.
					t.x = Math.max(levelLeft, Math.min(levelRight - t.width, t.x));
					t.updateBounds(0);
					blockHero(t);
				} else {
					t.linkState = 0;
					t.speedBonus = 0;
				}
				break;
			case 13:
				break;
			default:
				// Raw kind 4 (breaking platforms) stays put; raw 0, 1 and 5 move vertically, the
				// others across.
				if (t.mapKind != 4) {
					moveTrigger(t, t.mapKind != 0 && t.mapKind != 1 && t.mapKind != 5);
				}
				break;
			}
		}
		// After the triggers read it, fallSpeed is 0 on the ground.
		if (!airborne) {
			hero.fallSpeed = 0;
		}
		heroBox();
	}

	/** The trigger array the set-up below was made for. */
	private Trigger[] readyTriggers;

	/** Once a stage: boxes, switches and breaking platforms active, gates open or closed as their switch shows. */
	private void setUpTrigger(Trigger t) {
		if (t.kind == 13 || t.mapKind == 4) {
			// Switches and breaking platforms start active.
			t.state = 1;
		} else if (t.kind == 11) {
			// A gate is at least 2 tiles.
			t.attribute = Math.max(2, t.attribute);
			// linkId 60 and up starts open.
			t.linkState = t.linkId >= 60 ? 2 : -1;
			// Fully extended when being open matches speed > 0: open with speed 2 shows attribute
			// tiles.
			t.repeat = (t.linkState == 2) == (t.speed > 0) ? t.attribute : 1;
		} else if (t.kind != 12 && t.kind != 8 && t.kind != 9 || t.updateMode == 2) {
			// Flames at least 2 px a tick; movers 2 px, toward negative x or y for even raw kinds.
			t.speed = t.kind == 9 ? Math.max(2, t.animSpeed) : t.mapKind % 2 == 0 ? -2 : 2;
		}
		t.updateBounds(0);
	}

	/** A mover goes speed a tick, turning attribute px either side of where it started (startPos). */
	private void moveTrigger(Trigger t, boolean across) {
		int from = (across ? t.x : t.y) - t.startPos;
		// Turns before passing attribute px: attribute 64, speed 2 reaches exactly 64 from the
		// start and turns there.
		if (from + t.speed > t.attribute || from + t.speed < -t.attribute) {
			t.speed = -t.speed;
		}
		t.moveBy(across ? t.speed : 0, across ? 0 : t.speed);
		t.updateBounds(0);
	}

	/** Triggers the hero stands on: movers, breaking platforms, gates and blocks with a box, not broken. */
	private static boolean solid(Trigger t) {
		// An empty box (boxRight <= boxLeft) is not solid.
		return t.kind != 8 && t.kind != 9 && t.kind != 13 && t.updateMode != -1 && t.boxRight > t.boxLeft;
	}

	/** The trigger whose top the hero's feet are on, or null. */
	private Trigger standingOn() {
		for (int i = 0; triggers != null && i < triggers.length; i++) {
			Trigger t = triggers[i];
			// Exact: the hero's y must equal the trigger's top.
			if (solid(t) && hero.y == t.top && hero.x + heroWidth > t.boxLeft && hero.x < t.boxRight) {
				return t;
			}
		}
		return null;
	}

	/** The falling hero crossed a trigger's top this tick (hero.targetY is where it was): it lands there. */
	private boolean landOnTrigger() {
		for (int i = 0; triggers != null && i < triggers.length; i++) {
			Trigger t = triggers[i];
			// The feet crossed the top this tick: targetY at or above it, y at or below.
			if (solid(t) && hero.targetY <= t.top && hero.y >= t.top && hero.x + heroWidth > t.boxLeft
					&& hero.x < t.boxRight) {
				hero.y = t.top;
				// Kept for updateTriggers later in the same tick.
				landingSpeed = hero.fallSpeed;
				return true;
			}
		}
		return false;
	}

	/** How fast the hero fell onto a trigger this tick, for breaking platforms (Trigger.interact reads fallSpeed). */
	private int landingSpeed;

	/** A gate or block stops the hero from the side it came; true when it did. */
	private boolean blockHero(Trigger t) {
		// Feet within 8 px of the top count as standing on it, not as blocked.
		if (!solid(t) || hero.y <= t.top + 8 || hero.top >= t.bottom || hero.boxRight <= t.boxLeft
				|| hero.boxLeft >= t.boxRight) {
			return false;
		}
		// Pushed out on the side of the hero's centre.
		hero.x = hero.x + heroWidth / 2 < (t.boxLeft + t.boxRight) / 2 ? t.boxLeft - heroWidth : t.boxRight;
		heroBox();
		return true;
	}

	/**
	 * Map objects the hero touches: gold and items are picked up, the bonus weapon too; a
	 * chest opens on the action key, a door on up. Reward lines fade after BUBBLE_TICKS.
	 */
	private void updateMapObjects() {
		// keys only in play: in a cutscene they page the talk box
		boolean key = screenId == 13 && !noInput && actionPressed;
		// Needs actionPressed too; the up key and a drag up both set it.
		boolean up = key && (inputCode == -1 || inputCode == 50 || touchUp);
		for (int i = 0; mapObjects != null && i < mapObjects.length; i++) {
			int[] o = mapObjects[i];
			// Shown objects only ([3] 1); the hero must overlap its box, 48 px wide for a door, 32
			// otherwise, reaching 64 px above its y.
			if (o == null || o[3] != 1 || !overlapsPlayer(o[1], o[1] + (o[0] == 202 ? 48 : 32), o[2] - 64, o[2])) {
				continue;
			}
			if (o[0] == 201 && key) {
				// [3] -1 is taken; drop may reuse the slot.
				o[3] = -1;
				short[] table = chestDrops[level];
				// Chest drops + 9 are bag ids.
				drop(ITEM, o[1], o[2], table[nextRandom(table.length)] + 9);
			} else if (o[0] == 202 && up) {
				useDoor(o[7]);
				// The level changes; nothing more of this stage is touched.
				return;
			} else if (o[0] == 203 && hasFreeSlot(weaponGrid)) {
				// the hidden weapon is offer 6's, granted as it grants it
				o[3] = -1;
				// Recorded and saved before the weapon is granted.
				smsState.received[o[9] + 6] = 1;
				saveManager.saveSmsRecords();
				pickUp(smsState.offsets[1][o[9]] + 152, weaponGrid);
			} else if (o[0] == COIN) {
				o[3] = -1;
				gold += o[7];
				refreshMoney();
				bubble("获得铜币" + o[7]);
			} else if (o[0] == ITEM) {
				// Ids below 89 go to the bag, below 153 to hexagrams, the rest to weapons.
				int[][] grid = o[7] < 89 ? bagGrid : o[7] < 153 ? hexagramGrid : weaponGrid;
				// Precedence: an existing stack (weapons never stack) or a free row; else the item
				// stays on the floor.
				if (findItem(o[7], grid) >= 0 && grid != weaponGrid || hasFreeSlot(grid)) {
					o[3] = -1;
					pickUp(o[7], grid);
				}
			}
		}
		// 36 ticks (about 2.9 s) after the latest line, all lines go.
		if (bubbleList != null && ++bubbleTicks >= BUBBLE_TICKS) {
			bubbleList = null;
			bubbleTicks = 0;
			for (int i = 0; i < bubbles.length; i++) {
				bubbles[i] = null;
			}
		}
	}

	private static final int BUBBLE_TICKS = 36;
	private int bubbleTicks;

	private void pickUp(int id, int[][] grid) {
		enableItem(id, 1, grid);
		bubble("获得" + dialogBox.nameTable[id]);
	}

	/** A reward line at the top right (MenuScreen.drawBubbles), in the ring QuestTracker writes too. */
	private void bubble(String line) {
		bubbles[messageIndex] = line;
		// Three lines in a ring: the fourth replaces the oldest.
		messageIndex = (messageIndex + 1) % bubbles.length;
		bubbleList = bubbles;
		bubbleTicks = 0;
	}

	/** A door's extra value: target stage * 10 + door (* 100 from 1000 on); target 0 is the world map. */
	private void useDoor(int extra) {
		// 123 is stage 12, door 3; 1234 stage 12, door 34; 5 the world map.
		int scale = extra >= 1000 ? 100 : 10;
		if (extra / scale == 0) {
			mapCleared = 0;
			dialogBox.loadWorldMap(1);
			return;
		}
		// Stage numbers are 1-based, level 0-based.
		level = extra / scale - 1;
		entryDoor = extra % scale;
		counters[0] = 0;
		screenId = 2;
	}

	/** Ambient wobblers of the stage style (setAmbient): one more every 8 ticks while there is room; bursts from hits. */
	private void updateWobblers() {
		if (wobblers == null) {
			return;
		}
		// At most one new wobbler every 8 ticks, only in the first wobblerCount entries.
		boolean spawn = ambientType >= 0 && levelTicks % 8 == 0;
		for (int i = 0; i < wobblers.length; i++) {
			Wobbler w = wobblers[i];
			if (w.active == 1) {
				w.move(0);
				w.nextFrame();
				// Leaving the 640 x 360 screen frees the entry.
				if (w.x < -8 || w.x > 640 || w.y < -16 || w.y > 360) {
					w.active = 0;
				}
			} else if (spawn && i < wobblerCount) {
				w.init(nextRandom(640), ambientType);
				spawn = false;
			}
		}
	}

	/** The ambient wobbler type of the stage, -1 none. */
	private int ambientType = -1;

	/** The camera; an enemy is shown once it comes into view (LevelLoader shows only the lead ones). */
	private void updateView() {
		sceneLoader.updateCamera();
		for (int i = 0; actors != null && i < actors.length; i++) {
			Player b = actors[i];
			// Not removed, dead (11) or held by the story (1000); the width comes from role slot
			// kind + 2.
			if (b != null && b.visible == 0 && b.kind >= 0 && b.updateMode != -1 && b.state != 11 && b.state != 1000
					&& b.x < cameraX + 640 && b.x + frameWidth[b.kind + 2] > cameraX) {
				b.visible = 1;
			}
		}
	}

	private void updateNumbers() {
		dialogBox.updateFloatingNumbers();
	}

	/** Auto-potions below 30 % (smallest first, as the item screen uses them) and the level-up. */
	private void heroUpkeep() {
		// Below 30 %: a maximum of 120 drinks under 36; a dead hero drinks none.
		if (hero.health > 0 && hero.health < maxStats[1] * 3 / 10) {
			drinkPotion(0);
		}
		if (hero.mp < maxStats[2] * 3 / 10) {
			drinkPotion(3);
		}
		// Level 1 needs 100 exp, level 5 needs 500; the rest carries over, one level a tick, up to
		// 99.
		int need = expBase + (playerStats[0] - 1) * expPerLevel;
		if (exp >= need && playerStats[0] < 99) {
			exp -= need;
			playerStats[0]++;
			refreshEquip();
			hero.health = maxStats[1];
			hero.mp = maxStats[2];
		}
		heroLife();
	}

	/** Potions first .. first + 2 restore 20, 50, 70 % of hp (0..2) or mp (3..5). */
	private void drinkPotion(int first) {
		// Smallest potion first: ids 0, 1, 2 (hp) or 3, 4, 5 (mp).
		for (int id = first; id < first + 3; id++) {
			int row = findItem(id, bagGrid);
			if (row >= 0) {
				decreaseItem(row, 1, bagGrid);
				// id % 3 gives 2, 5 or 7 tenths for both kinds.
				int share = id % 3 == 0 ? 2 : id % 3 == 1 ? 5 : 7;
				if (first == 0) {
					hero.health += maxStats[1] * share / 10;
					// refreshHp caps the sum at the maximum.
					refreshHp(1);
				} else {
					hero.mp += maxStats[2] * share / 10;
					refreshMp(1);
				}
				return;
			}
		}
	}

	/**
	 * Hero invincibility and death: the death action, then the revive popup when an item or 5000
	 * gold pays for it, else (or when it is cancelled) SMS offer 7.
	 */
	private void heroLife() {
		// 12 ticks (about 1 s) after each hit.
		if (hero.invincible && ++hero.hurtTimer >= 12) {
			hero.invincible = false;
		}
		if (!heroDead) {
			// No death during a cutscene.
			if (hero.health <= 0 && !inCutscene) {
				heroDead = true;
				noInput = true;
				// damagePlayer can take health below 0; it stops at 0 here.
				hero.health = 0;
				hero.action = 5;
				deathTicks = 0;
			}
			return;
		}
		// Only on tick 12 exactly, so the popup opens once; bagGrid row 10's count or 5000 gold
		// pays.
		if (++deathTicks == DEATH_TICKS && (bagGrid[10][2] > 0 || gold >= 5000)) {
			dialogBox.showDialog("是否复活？", 0, 0);
			reviveRequested = true;
		} else if (deathTicks >= DEATH_TICKS && !popupOpen && !reviveRequested && !cutscene) {
			smsState.selectAction(7);
		}
	}

	private static final int DEATH_TICKS = 12;
	private int deathTicks;

	/** A cleared boss stage returns to the world map after CLEAR_TICKS, unlocking the spot after it. */
	private void checkStageClear() {
		// 25 ticks, 2 s, after the boss falls.
		if (bossDead && ++clearTicks >= CLEAR_TICKS) {
			clearTicks = 0;
			bossDead = false;
			elite = true;
			// mapCleared 1 tells the map to unlock the next spot.
			mapCleared = 1;
			dialogBox.loadWorldMap(1);
		}
	}

	private static final int CLEAR_TICKS = 25;
	private int clearTicks;

	private void countTicks() {
		levelTicks++;
		elapsedTime++;
		// The combo window counts only while no swing plays.
		if (hero.action < 15) {
			comboTimer++;
		}
	}

	// ---------------------------------------------------------------- drawing

	/** Every state except 13 (paintFullScreen) and 888 (GameScreen itself). */
	public void paint(Graphics g) {
		// Shares the lock of update.
		synchronized (this) {
			switch (screenId) {
			case 0:
				renderer.drawLogo();
				break;
			case 1:
				renderer.drawMusicPrompt();
				break;
			case 4:
				renderer.drawTitle();
				break;
			case 5:
			case 6:
			case 7:
				paintSubScreen(g);
				break;
			case 2:
			case 17:
				paintLoading(g);
				break;
			case 3:
				paintWorld();
				paintStory(g);
				break;
			case 25:
				paintWorldMap(g);
				break;
			default:
				// The pause menu opened on the world map draws the map under it.
				if (restoreFlag) {
					paintMap();
				} else {
					paintWorld();
				}
				paintMenu(g);
				break;
			}
		}
	}

	/** Gameplay (state 13): Renderer calls only. */
	public void paintFullScreen() {
		synchronized (this) {
			paintWorld();
			paintMessages();
		}
	}

	/** Sound (5), help (6) and game info (7) over a black screen, or over the world from the pause menu. */
	private void paintSubScreen(Graphics g) {
		// menuActive: opened from the pause menu, so the world shows behind.
		if (menuActive) {
			paintWorld();
		} else {
			renderer.fillScreen(0);
		}
		if (dialogBox.currentUi != null) {
			dialogBox.currentUi.paint(g, 0, 0);
		}
		if (screenId == 5) {
			for (int i = 0; i < 5; i++) {
				// Bar i lights while volume exceeds i * 20: volume 50 lights three, 0 none.
				renderer.fillRegion(dialogBox.volume > i * 20 ? 0xffcc33 : 0x555555, 230 + i * 38, 200, 30, 24);
			}
		} else {
			renderer.drawPage(screenId == 6 ? dialogBox.storyText : dialogBox.gameInfoText);
		}
		paintMessages();
	}

	private void paintLoading(Graphics g) {
		renderer.fillScreen(0);
		if (dialogBox.loadingUi != null) {
			dialogBox.loadingUi.paint(g, 0, 0);
		}
		// progress of the 15 stage steps (10 for the world map) and a tip, chosen when the load starts
		int steps = screenId == 2 ? 15 : 10;
		// The tip is picked in the first ticks of a load and kept after.
		if (counters[0] <= 1) {
			tip = nextRandom(dialogBox.tips.length);
		}
		renderer.fillRegion(0x404040, 170, 330, 300, 8);
		// Seven of 15 steps fill 140 of the 300 px.
		renderer.fillRegion(0xffcc33, 170, 330, 300 * Math.min(counters[0], steps) / steps, 8);
		renderer.drawText(0xffffff, dialogBox.tips[tip], 320, 290, 33);
	}

	private int tip;

	/** Over the world in state 3: the crawl, the chapter card, the story lines, the talk box. */
	private void paintStory(Graphics g) {
		if (progress.mode == 0 && progress.state[0] == 100) {
			// The crawl's text starts at the top once per scene.
			if (!crawlShown) {
				crawlShown = true;
				renderer.setTextY(0);
			}
			renderer.drawCrawl(2);
		}
		if (chapterFlag == 1) {
			renderer.fillRegion(0, 0, 130, 640, 90);
			renderer.drawText(0xffd040, "Chapter 1", 320, 192, 33);
		}
		paintMessages();
	}

	private boolean crawlShown;

	private void paintWorldMap(Graphics g) {
		paintMap();
		paintMessages();
	}

	/** The world map and its hero (also under the pause menu opened on the map). */
	private void paintMap() {
		dialogBox.drawWorldMap();
		drawBody(hero);
	}

	/** Menu screens over the frozen world: the widget tree, then the popup and the message box. */
	private void paintMenu(Graphics g) {
		if (screenId == 26) {
			if (dialogBox.overlayUi != null) {
				dialogBox.overlayUi.paint(g, 0, 0);
			}
		} else if (screenId == 35) {
			if (dialogBox.statusUi != null) {
				dialogBox.statusUi.paint(g, 0, 0);
			}
		} else if (dialogBox.currentUi != null) {
			dialogBox.currentUi.paint(g, 0, 0);
		}
		paintMenuCursor();
		// Two frames on, two off, while fxTicks runs.
		if (fxTicks % 4 > 1) {
			renderer.drawRect(0xffe070, 2, 2, 635, 355);
			renderer.drawRect(0xffe070, 5, 5, 629, 349);
		}
		// Tutorial hints 100..105 index keyHints 0..5.
		if (progress.inEndgame == 1 && progress.pendingEvent >= 100 && progress.pendingEvent <= 105) {
			renderer.fillRegion(0x202020, 0, 330, 640, 30);
			renderer.drawText(0xffffff, dialogBox.keyHints[progress.pendingEvent - 100], 320, 355, 33);
		}
		paintMessages();
	}

	/** The row of setMenuRect at the focused row, and the cursor image at menuX, menuY on that row. */
	private void paintMenuCursor() {
		int row = menuRow();
		if (row >= 0) {
			// Rows are menuRectH apart, from menuRectY.
			renderer.drawRect(0xd02020, menuRectX, menuRectY + row * menuRectH, menuRectW, menuRectH);
			renderer.drawImage(uiImages[10], menuX, menuY + row * menuRectH, 0, 0, 0);
		}
		// The equipped weapon's cell in the weapon lists, which MenuScreen keeps in equippedCellX, equippedCellY.
		if (screenId == 27 && dialogBox.subMenu == 0 || screenId == 30 && shopType == 2) {
			renderer.fillRegion(0x30a030, dialogBox.equippedCellX, dialogBox.equippedCellY, 10, 10);
		}
	}

	private void paintMessages() {
		renderer.drawPopup(popupStyle);
		renderer.drawMessageBox(messageLines, messageRaise, messageScale);
		if (talkBoxActive) {
			renderer.drawTalkBox();
		}
	}

	/** The stage, back to front. */
	private void paintWorld() {
		// Back to front: each later call covers the earlier ones.
		renderer.fillScreen(0);
		paintBackDecor();
		paintTiles();
		paintTriggers();
		paintMapObjects();
		paintBodies();
		paintEffects();
		paintNumbers();
		paintWobblers();
		paintHud();
		paintFade();
	}

	/** Back decorations (map group 1) and the decoration layer LevelLoader draws (group 2). */
	private void paintBackDecor() {
		if (tileImages != null) {
			paintLayer(sceneLoader.mapBackDecorations, tileImages[1]);
			sceneLoader.drawDecorations();
		}
	}

	/** Ground tiles (map group 0). */
	private void paintTiles() {
		if (tileImages != null) {
			paintLayer(sceneLoader.mapTiles, tileImages[0]);
		}
	}

	/** Rows {image, x, y, flip code} drawn from their top-left, those outside the view skipped. */
	private void paintLayer(short[][] rows, Image[] sheet) {
		if (rows == null || sheet == null) {
			return;
		}
		for (int i = 0; i < rows.length; i++) {
			short[] r = rows[i];
			// An image index past the sheet draws nothing.
			Image img = r[0] < sheet.length ? sheet[r[0]] : null;
			// Culled against the 640 x 360 view.
			if (img == null || r[1] > cameraX + 640 || r[1] + img.getWidth() < cameraX || r[2] > cameraY + 360
					|| r[2] + img.getHeight() < cameraY) {
				continue;
			}
			// A non-zero flip code draws through the tint of that index.
			if (r[3] != 0) {
				renderer.drawImageFrame(img, r[1], r[2], 0, tints[r[3]], -cameraX, -cameraY);
			} else {
				renderer.drawImage(img, r[1], r[2], 0, -cameraX, -cameraY);
			}
		}
	}

	/** Triggers with their back tile; a gate repeats it along its orientation (as Trigger.updateBounds). */
	private void paintTriggers() {
		if (triggers == null || tileImages == null) {
			return;
		}
		for (int i = 0; i < triggers.length; i++) {
			Trigger t = triggers[i];
			Image img = t == null || t.updateMode == -1 || t.tileId < 0 ? null : tileImages[1][t.tileId];
			if (img == null) {
				continue;
			}
			// Only gates of orientation 1 or 2 stack downward; everything else repeats across.
			boolean across = t.kind != 11 || t.orientation == 0 || t.orientation == 3;
			// At least one tile even when repeat is 0.
			for (int n = 0; n < Math.max(1, t.repeat); n++) {
				renderer.drawImage(img, t.x + (across ? n * img.getWidth() : 0), t.y + (across ? 0 : n * img.getHeight()), 0,
						-cameraX, -cameraY);
			}
		}
	}

	/** Visible map objects on the floor: kind 200 + n is miscImages[n] (201 chest, 202 door), 203 the bonus weapon. */
	private void paintMapObjects() {
		if (mapObjects == null || miscImages == null) {
			return;
		}
		for (int i = 0; i < mapObjects.length; i++) {
			int[] o = mapObjects[i];
			// Kinds 200 and below, and kinds past the images, are not drawn.
			if (o == null || o[3] != 1 || o[0] <= 200 || o[0] - 200 >= miscImages.length) {
				continue;
			}
			Image img = o[0] == 203 && bonusWeaponImage != null ? bonusWeaponImage : miscImages[o[0] - 200];
			renderer.drawImage(img, o[1], o[2], 36, -cameraX, -cameraY);
		}
	}

	private void paintBodies() {
		// enemies first, actors over them, the hero last on top.
		paintBodies(enemies);
		paintBodies(actors);
		if (hero.visible != 0) {
			drawBody(hero);
		}
	}

	private void paintBodies(Player[] bodies) {
		if (bodies == null) {
			return;
		}
		for (int i = 0; i < bodies.length; i++) {
			Player b = bodies[i];
			if (b != null && b.kind >= 0 && b.visible != 0 && b.displayed && b.updateMode != -1) {
				drawBody(b);
			}
		}
	}

	/** Sprite transforms mirrored left to right (a body facing right mirrors its parts). */
	private static final int[] MIRRORED = {2, 3, 0, 1, 5, 4, 7, 6};

	/**
	 * One body (hero, enemy, NPC) at its place in the world, every part of its current frame: the parts
	 * of role slot kind + 2 (the hero's 0) are {frameNo, dx, dy, transform}; frameNo 155.. is a cell of the
	 * body sheet, 97.. of the icon sheet, below that of the glow sheet.
	 */
	private void drawBody(Player body) {
		// The hero is kind 0 and slot 0; others are slot kind + 2.
		int slot = body.kind == 0 ? 0 : body.kind + 2;
		short[][][] frames = roleFrames[slot];
		if (frames == null || body.frame >= frames.length) {
			return;
		}
		// Rebound on each draw: the body's frames and the equipped weapon's image for the calls
		// below.
		spriteOffsets[body.kind] = frames;
		weaponImages[weaponIndex] = weaponSprite;
		short[][] parts = frames[body.frame];
		for (int i = 0; i < parts.length; i++) {
			// Facing right (1) mirrors each part's transform through MIRRORED.
			int t = body.facing == 1 ? MIRRORED[parts[i][3]] : parts[i][3];
			// frameMap[7][spriteSet - 6] picks the sheet: 5 + slot is the body's own, a fifth column names
			// another (10: image slot 36, the equipped weapon)
			setFx(parts[i].length > 4 ? parts[i][4] : slot + 11, t, t < 4 ? 0 : 1);
			animFrameNo = parts[i][0];
			drawShiftX = 0;
			drawShiftY = 0;
			if (animFrameNo >= 155) {
				body.drawFrame(i);
			} else if (animFrameNo >= 97) {
				body.drawEffect(i);
			} else if (body == hero) {
				body.drawGlowFrame(i, 0);
			} else {
				body.drawEnemyGlowFrame(i, 0);
			}
		}
	}

	/** The hero's magic, then the soul particles of the bodies. */
	private void paintEffects() {
		if (projectiles != null) {
			for (int i = 0; i < projectiles.length; i++) {
				Particle p = projectiles[i];
				if (p.visible != 0 && p.state == MAGIC) {
					loadFx(magicFrames[p.kind], 0, magicClicks[p.kind][0][p.action]);
					renderer.drawImageRegion(roleImages[frameImage], clipX, clipY, clipW, clipH, p.x, p.y,
							p.facing == 1 ? 0 : 2, -cameraX, -cameraY);
				} else if (p.visible != 0 && p.state == HOSTILE) {
					loadFx(effectFrames, p.kind % effectFrames.length, p.action);
					renderer.drawImageRegion(roleImages[frameImage], clipX, clipY, clipW, clipH, p.x, p.y,
							p.facing == 1 ? 0 : 2, -cameraX, -cameraY);
				}
			}
		}
		Player boss = null;
		for (int i = 0; actors != null && i < actors.length; i++) {
			// params[7] 0 is the hit tick itself; the spark draws from 1.
			if (actors[i] != null && actors[i].params[7] > 0) {
				paintSpark(actors[i]);
			}
			if (actors[i] != null && actors[i].particleState == 1) {
				actors[i].drawParticles(hero);
				actors[i].drawParticleAura();
			}
			if (actors[i] != null && actors[i].kind == 22) {
				boss = actors[i];
			}
		}
		if (hero.particleState == 1 && boss != null) {
			hero.drawParticles(boss);
			hero.drawParticleAura();
		}
	}

	/** The impact effect params[11] of a body's last hit, at step params[7] - 1, where the hit landed. */
	private void paintSpark(Player b) {
		int e = b.params[11];
		// Step params[7] - 1, so the first drawn step is 0.
		short[][] parts = fxTable[e][fxIndex[e][0][b.params[7] - 1]];
		for (int i = 0; i < parts.length; i++) {
			// Parts naming a frame past the effect's table are skipped.
			if (parts[i][0] < effectFrames[e].length) {
				loadFx(effectFrames, e, parts[i][0]);
				renderer.drawImageRegion(roleImages[effectImageMap[e][0]], clipX, clipY, clipW, clipH,
						b.params[9] + parts[i][1], b.params[8] + parts[i][2], parts[i][3], -cameraX, -cameraY);
			}
		}
	}

	private void paintNumbers() {
		dialogBox.drawFloatingNumbers();
	}

	/** Ambient wobblers, in screen space. */
	private void paintWobblers() {
		if (wobblers == null || flowerImages == null) {
			return;
		}
		for (int i = 0; i < wobblers.length; i++) {
			if (wobblers[i].active == 1) {
				renderer.drawImage(flowerImages[wobblers[i].frame], wobblers[i].x, wobblers[i].y, 0, 0, 0);
			}
		}
	}

	/** Left of the magic hotkey icons (7, then 9) at the top right of the HUD. */
	private static final int HOTKEY_X = 520;

	/** Portrait, hp and mp bars with their numbers, level and gold, the magic hotkeys, a boss bar, bubbles. */
	private void paintHud() {
		// hud.offset moves the whole HUD down.
		int y = hud.offset;
		if (headImages != null) {
			renderer.drawImage(headImages[7], 4, 4 + y, 0, 0, 0);
		}
		paintBar(hero.health, maxStats[1], 0xe03030, 8 + y);
		paintBar(hero.mp, maxStats[2], 0x3070f0, 24 + y);
		renderer.drawText(0xffffff, "Lv", 58, 40 + y, 20);
		dialogBox.drawDigits(playerStats[0], 80, 42 + y);
		renderer.drawText(0xffd040, "$", 120, 40 + y, 20);
		dialogBox.drawDigits(gold, 134, 42 + y);
		for (int k = 0; k < 2; k++) {
			int x = HOTKEY_X + k * 60;
			renderer.drawRect(0xffffff, x, 4 + y, 40, 40);
			for (int row = 0; row < skillGrid.length; row++) {
				// Only an unlocked active skill on that hotkey shows its icon.
				if (skillGrid[row][0] == 1 && skillGrid[row][2] == 7 + 2 * k && skillGrid[row][3] == -1) {
					renderer.drawImage(uiImages[25 + row], x, 4 + y, 0, 0, 0);
				}
			}
			dialogBox.drawDigits(7 + 2 * k, x + 42, 33 + y);
		}
		if (magicActive && magicNameImages != null && magicSkill < magicNameImages.length) {
			renderer.drawImage(magicNameImages[magicSkill], 320, 60, 17, 0, 0);
		}
		// totalPower under 3 would make a third 0 and the division below fail.
		if (bossMode && totalPower >= 3) {
			int[] thirds = {shieldA, shieldB, shieldC};
			for (int i = 0; i < 3; i++) {
				renderer.fillRegion(0x402020, 170 + i * 102, 340, 98, 8);
				// Each third fills its 98 px by shield / (totalPower / 3).
				renderer.fillRegion(0xd02080, 170 + i * 102, 340, 98 * Math.max(0, thirds[i]) / (totalPower / 3), 8);
			}
		}
		dialogBox.drawBubbles();
	}

	/** A bar of value / max at (58, y) and the value in digits after it. */
	private void paintBar(int value, int max, int color, int y) {
		renderer.fillRegion(0x202020, 58, y, 154, 12);
		// Clamped to 0..max: 30 of 120 fills 37 of 150 px; a max of 0 draws nothing.
		renderer.fillRegion(color, 60, y + 2, max > 0 ? 150 * Math.max(0, Math.min(value, max)) / max : 0, 8);
		dialogBox.drawDigits(value, 218, y);
	}

	/** A cutscene's fade (counters[50] on): black bars close from top and bottom by counters[25] (0..21). */
	private void paintFade() {
		if (counters[50] == 1 && counters[25] > 0) {
			// 9 px a step from each edge; from step 20 both bars are 180 px and meet at
			// mid-screen.
			int h = counters[25] >= 20 ? 180 : counters[25] * 9;
			renderer.fillRegion(0, 0, 0, 640, h);
			renderer.fillRegion(0, 0, 360 - h, 640, h);
		}
	}

	// ---------------------------------------------------------------- clip selection

	public void setFx(int sheet, int transform, int mirror) {
		spriteSet = sheet;
		drawFlags = transform;
		mirrorMode = mirror;
	}

	/** Clip rows are {image, x, y, w, h}. */
	public void loadFx(short[][][] table, int index, int frameNo) {
		selectClip(table[index][frameNo]);
	}

	public void loadSwirlFx(short[][] table, int frameNo) {
		selectClip(table[frameNo]);
	}

	private void selectClip(short[] row) {
		frameImage = row[0];
		clipX = row[1];
		clipY = row[2];
		clipW = row[3];
		clipH = row[4];
	}

	/** Cell frameNo of the sheet spriteSet picks; its role slot gives the cell size. */
	public void prepareSprite(int frameNo) {
		// The cell size of the sheet comes from its role slot.
		int slot = frameMap[7][spriteSet - 6];
		cellClip(frameNo, frameWidth[slot], frameHeight[slot]);
	}

	/** Square cell frameNo of the icon sheet. */
	public void prepareFx(int frameNo) {
		// Icon cells are squares as tall as the sheet; no sheet gives an empty clip.
		int size = icons == null ? 0 : icons.getHeight();
		cellClip(frameNo, size, size);
	}

	/** Cell frameNo of the hero's glow sheet of the weapon pose. */
	public void setPose(int frameNo, int pose) {
		cellClip(frameNo, heroWidth, glowImages[pose] == null ? 0 : glowImages[pose].getHeight());
	}

	/** Cell frameNo of the enemies' glow sheet of the weapon pose. */
	public void prepareAlt(int frameNo, int pose) {
		cellClip(frameNo, heroWidth, enemyGlowImages[pose] == null ? 0 : enemyGlowImages[pose].getHeight());
	}

	/** Sheets are strips of equal cells. */
	private void cellClip(int cell, int w, int h) {
		// Cell 3 of 40 px cells starts at x 120.
		clipX = cell * w;
		clipY = 0;
		clipW = w;
		clipH = h;
	}

	// ---------------------------------------------------------------- static helpers

	/** x step of 12 px per tick towards a target dx away at squared distance distSquared. */
	public static int normX(int dx, int distSquared) {
		// dx 30, dy 40: distance 50 gives steps 7 and 9 (truncated); distSquared must be above 0,
		// and updateProjectiles calls only above 144.
		return dx * 12 / sqrtLong(distSquared);
	}

	public static int normY(int dy, int distSquared) {
		return dy * 12 / sqrtLong(distSquared);
	}

	/** Integer square root (floor). */
	public static int sqrtLong(int v) {
		int r = (int) Math.sqrt(v);
		// Corrects the double's rounding either way; the long product keeps the test from
		// overflowing int.
		while (r * r > v) {
			r--;
		}
		while ((long) (r + 1) * (r + 1) <= v) {
			r++;
		}
		return r;
	}

	/** Counts arr[idx] up; true (and arr[idx] back to 0) once it reaches n. */
	public static boolean waitTicks(int[] arr, int idx, int n) {
		// Counts from 0: n = 6 is true on the sixth call.
		arr[idx]++;
		if (arr[idx] >= n) {
			arr[idx] = 0;
			return true;
		}
		return false;
	}

	// ---------------------------------------------------------------- bag grids: rows {present, id, count, row}

	/** Empties a row; its id stays, as the item screen reads it after using the last of a stack. */
	public static void clearSlot(int row, int[][] grid) {
		// Row layout {present, id, count, row}.
		grid[row][0] = 0;
		grid[row][2] = 0;
		grid[row][3] = -1;
	}

	public static int countFree(int[][] grid) {
		int free = 0;
		for (int i = 0; i < grid.length; i++) {
			// Present 0 or less is free.
			if (grid[i][0] <= 0) {
				free++;
			}
		}
		return free;
	}

	public static boolean hasFreeSlot(int[][] grid) {
		return countFree(grid) > 0;
	}

	public boolean hasItem(int id, int[][] grid) {
		int row = findItem(id, grid);
		if (row < 0) {
			return false;
		}
		foundIndex = row;
		return true;
	}

	public int findItem(int id, int[][] grid) {
		for (int i = 0; i < grid.length; i++) {
			// A row counts only with a count above 0.
			if (grid[i][0] > 0 && grid[i][1] == id && grid[i][2] > 0) {
				return i;
			}
		}
		return -1;
	}

	public int countItem(int id, int cap, int[][] grid) {
		int total = 0;
		for (int i = 0; i < grid.length; i++) {
			if (grid[i][0] > 0 && grid[i][1] == id) {
				total += grid[i][2];
			}
		}
		return total;
	}

	public int itemCount(int id) {
		return countItem(id, 99, bagGrid);
	}

	/** Adds qty of id: onto its stacks up to cap, the rest into free rows; a full grid drops the rest. */
	public void applyEffect(int id, int cap, int[][] grid, int qty) {
		// Tops up existing stacks first, then new rows: cap 99, a stack of 95 and 10 more give 4
		// on it and 6 in a new row.
		for (int i = 0; i < grid.length && qty > 0; i++) {
			if (grid[i][0] > 0 && grid[i][1] == id && grid[i][2] < cap) {
				int n = Math.min(qty, cap - grid[i][2]);
				grid[i][2] += n;
				qty -= n;
			}
		}
		for (int i = 0; i < grid.length && qty > 0; i++) {
			if (grid[i][0] <= 0) {
				int n = Math.min(qty, cap);
				grid[i][0] = 1;
				grid[i][1] = id;
				grid[i][2] = n;
				// [3] is the row's own index.
				grid[i][3] = i;
				qty -= n;
				if (grid == weaponGrid) {
					// A weapon row gets its Weapon at the same index.
					fillWeapon(weapons[i], id - 153);
				}
			}
		}
	}

	public void enableItem(int id, int qty, int[][] grid) {
		// Weapons never stack (cap 1); other items stack to 99.
		applyEffect(id, grid == weaponGrid ? 1 : 99, grid, qty);
	}

	public void consumeItem(int id, int[][] grid, int amount) {
		int row = findItem(id, grid);
		if (row >= 0) {
			decreaseItem(row, amount, grid);
		}
	}

	public void decreaseItem(int row, int n, int[][] grid) {
		grid[row][2] -= n;
		// A count of 0 or below empties the row, id kept.
		if (grid[row][2] <= 0) {
			clearSlot(row, grid);
		}
	}

	/** Row holds id; an empty slot's row (-1, clearSlot) holds nothing (stage 74's scene asks so of weapon slot 1). */
	public boolean canStack(int id, int row, int[][] grid) {
		return row >= 0 && grid[row][0] > 0 && grid[row][1] == id;
	}

	/** Weapon type (0..47) data from /gw/weaponTable.txt. */
	private void fillWeapon(Weapon w, int type) {
		// Row {category, quality, required level, physical, magic, slot count, slot bonuses};
		// slotCount bounds slotBonus.
		short[] row = weaponTable[type];
		w.reset();
		w.typeId = type;
		w.category = row[0];
		w.quality = row[1];
		w.requiredLevel = row[2];
		w.physicalAttack = row[3];
		w.magicAttack = row[4];
		w.slotCount = row[5];
		for (int i = 0; i < w.slotCount; i++) {
			w.slotBonus[i] = row[6 + i];
		}
	}

	// ---------------------------------------------------------------- skills, weapons, stats

	/** Skill row: {unlocked, skill id, hotkey 7/9/-1, -1 active / passive, level}; a hotkey sits on one row. */
	public void setSlot(int row, int hotkey, int unlocked, int passive, int level) {
		if (hotkey != -1) {
			// A hotkey sits on one row: any other row holding it loses it.
			for (int i = 0; i < skillGrid.length; i++) {
				if (skillGrid[i][2] == hotkey) {
					skillGrid[i][2] = -1;
				}
			}
		}
		skillGrid[row][0] = unlocked;
		skillGrid[row][2] = hotkey;
		skillGrid[row][3] = passive;
		skillGrid[row][4] = level;
	}

	/**
	 * mode 0 equips the weapon (slot -1, the weapon already marked equipped, or a slot without a new
	 * hexagram) or applies the hexagram just put into the slot; mode 1 removes it. The stats themselves
	 * come from refreshEquip.
	 */
	public void updateEquip(int weapon, int mode, int slot) {
		Weapon w = weapons[weapon];
		if (mode == 0 && (slot < 0 || w.equipped || w.slots[slot][0] != 1)) {
			for (int i = 0; i < weapons.length; i++) {
				weapons[i].equipped = false;
			}
			w.equipped = true;
			dialogBox.equippedIndex = weapon;
			// The pose follows the weapon's category.
			currentPose = w.category;
			weaponType = w.typeId;
		} else if (mode == 0 && w.slots[slot][1] == 118) {
			inlayEffectA = 1;
		} else if (mode == 0 && w.slots[slot][1] == 119) {
			inlayEffectB = 1;
		}
	}

	// /gw/statGrowth.txt: row 0 the growth of maxStats per level, row 1 + c the passive skill of weapon
	// category c per skill level (skillBonus order: hp, mp, attack, magic, defence, resist, crit dmg, crit).
	// /gw/hexagramPower.txt: the % a hexagram adds to its weapon's attacks. /gw/skillCosts.txt: per magic
	// {mana, mana per level, damage, damage per level}.
	private short[][] statGrowth, skillCosts;
	private short[] hexagramPower;

	/**
	 * maxStats: the base stats grown by level, the equipped weapon's attacks raised by its hexagrams, and
	 * the passive skill of its category; hp and mp are kept within the new maxima.
	 */
	public void refreshEquip() {
		int lv = playerStats[0];
		for (int i = 0; i < maxStats.length; i++) {
			// Base plus growth per level: base 10, growth 2 at level 5 gives 18.
			maxStats[i] = playerStats[i] + statGrowth[0][i] * (lv - 1);
		}
		Weapon w = weapons[dialogBox.equippedIndex];
		if (w.equipped) {
			// 100 % plus each set hexagram's share: attack 40 with one of 25 % gives 50.
			int power = 100;
			for (int s = 0; s < w.slotCount; s++) {
				if (w.slots[s][0] == 1) {
					// Hexagram ids start at 89, hexagramPower at 0.
					power += hexagramPower[w.slots[s][1] - 89];
				}
			}
			maxStats[3] += w.physicalAttack * power / 100;
			maxStats[4] += w.magicAttack * power / 100;
		}
		// selectWeapon rebuilds skillBonus[currentPose] for the current levels before it is added.
		selectWeapon(currentPose);
		for (int i = 0; i < 8; i++) {
			// skillBonus entries 0..7 add to maxStats 1..8.
			maxStats[i + 1] += skillBonus[currentPose][i];
		}
		// Cancels the skillBase selectWeapon put in entry 2 + category, so maxStats gets only the
		// passive's growth.
		maxStats[3 + currentPose] -= skillBase[currentPose];
		// A lower maximum cuts the current hp and mp.
		hero.health = Math.min(hero.health, maxStats[1]);
		hero.mp = Math.min(hero.mp, maxStats[2]);
	}

	/** The equipped weapon's look: weaponType (index into weaponImageIds), weaponSprite (drawBody binds it to the weapon part). */
	public void reloadWeapon() {
		Weapon w = weapons[dialogBox.equippedIndex];
		weaponType = w.typeId;
		currentPose = w.category;
		weaponSprite = LevelLoader.loadImage("/wq/" + dialogBox.weaponImageIds[weaponType]);
	}

	/**
	 * skillBonus[category]: the passive skill of that weapon category at skillLevels[category]; its
	 * attack entry (2 + category) counts from the hero's own attack, skillBase[category].
	 */
	public void selectWeapon(int category) {
		// The hero's own attack of that category: physical (3) or magic (4).
		skillBase[category] = playerStats[3 + category];
		for (int i = 0; i < 8; i++) {
			skillBonus[category][i] = statGrowth[1 + category][i] * skillLevels[category];
		}
		skillBonus[category][2 + category] += skillBase[category];
	}

	/** skillCost: the mana cost and the damage bonus of a magic at its level. */
	public void selectSkill(int skillId) {
		short[] row = skillCosts[skillId];
		// skillGrid's row index equals the skill id (rebuildSave).
		int lv = skillGrid[skillId][4];
		// Base plus per level times level: {10, 2, 30, 5} at level 3 is mana 16, damage 45.
		skillCost[0] = row[0] + row[1] * lv;
		skillCost[1] = row[2] + row[3] * lv;
	}

	/** skillGrid rows whose levels the learn entries (and skill books) 29..88 raise, ten a row. */
	private static final int[] LEARN_ROWS = { -1, -1, 0, 1, 2, 4, 5, 6 };

	/** The level of the skill that learn entry id (9..88) belongs to; 9..28 are the passives. */
	private int learnLevel(int id) {
		// Ten ids a block: 9..18 is block 0 (skillLevels[1]), 19..28 block 1 (skillLevels[0]),
		// 29..88 blocks 2..7 (skill rows 0, 1, 2, 4, 5, 6).
		int block = (id - 9) / 10;
		return block < 2 ? skillLevels[1 - block] : skillGrid[LEARN_ROWS[block]][4];
	}

	/** learnTable from the skill levels: entry n of a skill is learned at level n and learnable at n - 1. */
	private void refreshLearnTable() {
		for (int id = 9; id < learnTable.length; id++) {
			// Id 31 needs level 3: learned at 3 or more (2), learnable at 2 (1), else 0.
			int need = (id - 9) % 10 + 1;
			int lv = learnLevel(id);
			learnTable[id] = lv >= need ? 2 : lv + 1 == need ? 1 : 0;
		}
	}

	/** Learns entry id, as reading its book: the skill rises by n (a magic learnt from 0 opens). */
	public void learnSkill(int id, int n) {
		refreshLearnTable();
		// 0 learned, -1 not learnable at this level.
		learnResult = learnTable[id] == 1 ? 0 : -1;
		if (learnResult == 0) {
			int block = (id - 9) / 10;
			if (block < 2) {
				skillLevels[1 - block] += n;
			} else {
				skillGrid[LEARN_ROWS[block]][4] += n;
				// Blocks 4 and up (ids 49..88) are magics: learning one unlocks its row.
				if (block >= 4) {
					skillGrid[LEARN_ROWS[block]][0] = 1;
				}
			}
			refreshLearnTable();
			// The new levels feed maxStats again.
			refreshEquip();
		}
	}

	/** A shop or offer entry: weapon type (0-based); its typeId is the 1-based stock number. */
	public void setShopWeapon(int index, int weaponId) {
		fillWeapon(shopWeapons[index], weaponId);
		// Set after fillWeapon, which wrote the 0-based type.
		shopWeapons[index].typeId = weaponId + 1;
	}

	/** Ticks left of the flash showFx starts (a blinking frame round the screen). */
	private int fxTicks;

	public void showFx(int effect, int ticks) {
		// paintMenu blinks while this is above 0; tickMenu counts it down.
		fxTicks = ticks;
	}

	public void refreshHp(int n) {
		if (hero.health > maxStats[1]) {
			hero.health = maxStats[1];
		}
	}

	public void refreshMp(int n) {
		if (hero.mp > maxStats[2]) {
			hero.mp = maxStats[2];
		}
	}

	public void refreshMoney() {
		// Gold never stays below 0.
		if (gold < 0) {
			gold = 0;
		}
	}

	// ---------------------------------------------------------------- hits, bodies, story

	/**
	 * A hit on the hero (traps, attacks): not while invincible, dead or in a cutscene; knocked back
	 * the way the attack flew (pushDir), else backwards; 12 ticks safe.
	 */
	public void damagePlayer(int amount) {
		// Read and cleared even when the hit is ignored, so it never carries to the next hit.
		int dir = pushDir >= 0 ? pushDir : 1 - hero.facing;
		pushDir = -1;
		if (hero.invincible || heroDead || inCutscene) {
			return;
		}
		// Health may go below 0; heroLife stops it at 0.
		hero.health -= amount;
		dialogBox.addFloatingNumber(amount, hero.x + heroWidth / 2, hero.top, 2);
		hero.action = 4;
		hero.x += dir == 1 ? KNOCKBACK : -KNOCKBACK;
		hero.invincible = true;
		hero.hurtTimer = 0;
	}

	private static final int KNOCKBACK = 12;
	private int pushDir = -1;

	/** onCollision accepted a hit on body (its damage is then maxStats[3], or [4] for types 2, 3, 6, 7). */
	public void notifyHit(Player body, int hitType) {
		// Magic hit types 2, 3, 6, 7 show maxStats[4], the rest maxStats[3]; updateProjectiles
		// raised these for magic.
		int damage = hitType == 2 || hitType == 3 || hitType == 6 || hitType == 7 ? maxStats[4] : maxStats[3];
		dialogBox.addFloatingNumber(damage, body.params[9], body.params[8], 0);
		playSfx(1);
		if (hitType == 1) {
			// Heavy hits (type 1) shake the screen; counters[47] restarts the shake.
			shaking = true;
			counters[47] = 0;
		}
		// a burst of petals where the hit landed
		for (int i = 0, n = 0; wobblers != null && i < wobblers.length && n < 3; i++) {
			if (wobblers[i].active == 0) {
				wobblers[i].init(body.params[9] - cameraX, body.params[8] - cameraY, hero.facing);
				n++;
			}
		}
	}

	public boolean overlapsPlayer(int left, int right, int top, int bottom) {
		// Inclusive edges: touching boxes overlap.
		return hero.boxLeft <= right && hero.boxRight >= left && hero.top <= bottom && hero.bottom >= top;
	}

	public void refreshState() {
	}

	public int nextRandom(int bound) {
		// bound must be above 0; Random.nextInt throws otherwise.
		return random.nextInt(bound);
	}

	/**
	 * An attack or effect effectId from source, flying in direction facing (a fan drifts by spreadOffset),
	 * hurting the hero by power; StoryController may aim it at params[1..2].
	 */
	public void triggerEvent(int facing, Particle source, int effectId, int power, int variant) {
		for (int i = 0; projectiles != null && i < projectiles.length; i++) {
			Particle p = projectiles[i];
			if (p.visible == 0) {
				if (p.params == null) {
					p.params = new int[19];
				}
				p.visible = 1;
				p.state = HOSTILE;
				p.kind = effectId;
				p.facing = facing;
				p.tickCount = 0;
				p.action = 0;
				// Placed as the hero's magic is, from the source's box.
				p.x = facing == 1 ? source.x + playerWidth : source.x - 40;
				p.y = source.y - playerHeight * 3 / 4;
				// Not aimed until StoryController sets a target.
				p.params[1] = 0;
				p.params[2] = 0;
				// Three px of vertical drift a tick per step of spreadOffset.
				p.params[3] = spreadOffset * 3;
				p.params[4] = power;
				return;
			}
		}
	}

	/** Boss kind 22 calls a body in at spawnPoints[slot]: a dead one of the stage comes back. */
	public void spawnAt(int slot) {
		short[] at = spawnPoints[slot % spawnPoints.length];
		for (int i = 0; actors != null && i < actors.length; i++) {
			Player b = actors[i];
			// Only a dead (11) non-boss (kinds 1..18) body returns, the first found.
			if (b != null && b.state == 11 && b.kind > 0 && b.kind < 19) {
				sceneLoader.spawnActor(at[0], at[1], i, b.kind);
				b.state = 0;
				b.mode = 0;
				return;
			}
		}
	}

	public void tick() {
		effectTimer++;
	}

	public void playSfx(int id) {
		sfx.playSound(id);
	}

	/** Story texts and speakers of the groups 10..13 (/gw/dialogTexts<g>.txt, /gw/hotkeys<g>.txt), read once. */
	private final String[][][] sceneTexts = new String[4][][];
	private final short[][][] sceneSpeakers = new short[4][][];

	/** Opens the talk box on scene `scene` of story group `group` (its speakers into speakers); busy until it closes. */
	public void startScene(int group, int scene) {
		// Groups 10..13 map to 0..3; any other group falls outside these arrays.
		int g = group - 10;
		// Read on first use and kept.
		if (sceneTexts[g] == null) {
			sceneTexts[g] = ShortTableReader.parseStringTable("/gw/dialogTexts" + group + ".txt");
			sceneSpeakers[g] = matrix("hotkeys" + group);
		}
		dialogTexts = sceneTexts[g];
		speakers = sceneSpeakers[g];
		sceneTalk = 1;
		openTalk(scene);
		// busy holds the scene until updateTalk sees the box close.
		busy = true;
	}

	/** The talk scene a stage plays once when it has started (stages 25, 31, 13); the flag LevelLoader tests is set. */
	private int queuedGroup, queuedScene;

	public void queueEvent(int group, int scene) {
		queuedGroup = group;
		queuedScene = scene;
		// Stage 25 sets flag 2, stage 31 flag 4, any other stage flag 7.
		storyFlags[level + 1 == 25 ? 2 : level + 1 == 31 ? 4 : 7] = 1;
	}

	/** What the rest of a scene needs comes with the stage: nothing is left to load. */
	public void prepare(int n) {
	}

	/**
	 * A scene hands over an item (its id in mapWidth): the hero at (x, y) with action and facing, and the
	 * item at x in backdrops[0] until the step drops it.
	 */
	public void setCamera(int action, int x, int y, int facing) {
		hero.action = action;
		hero.x = x;
		hero.y = y;
		hero.facing = facing;
		// {item id, x}.
		backdrops[0] = new int[] {mapWidth, x};
	}

	/** After a quest hand-in: the stage that follows it (pendingStage, 1-based). */
	public void advanceScene(int n) {
		// pendingStage is 1-based, level 0-based.
		level = pendingStage - 1;
		counters[0] = 0;
		screenId = 2;
	}

	public void setAmbient(int enabled, int type) {
		// A negative enabled turns the ambient off.
		ambientType = enabled < 0 ? -1 : type;
	}

	/** After LevelLoader placed the hero and the camera: the hero box and the view. */
	public void refreshLayout() {
		heroBox();
		// viewX follows the camera LevelLoader placed.
		viewX = cameraX;
	}

	/** The primary crawl has left the screen: as the secondary one, the scene's steps go on from 0. */
	public void finishScroll(int n) {
		progress.state[0] = 0;
	}

	// ---------------------------------------------------------------- screens

	/** Back to the title menu (after "return to the cover?" or an unbought activation). */
	public void openMainMenu(int n) {
		sceneLoader.releaseResources();
		dialogBox.currentUi = null;
		popupOpen = false;
		dialogPending = false;
		renderer.playTitleMusic();
		screenId = 4;
		animationMode = 2;
		counters[1] = 0;
	}

	/** Back to the title menu from the sound, help or info screen opened there. */
	public void closeSubScreen(int n) {
		screenId = 4;
		animationMode = 2;
	}

	/** The item-shop menu (33): buy (28), learn magic (45), sell (30). */
	public void openShop() {
		screenId = 33;
		dialogBox.loadUi("itemshop.uid");
		// Button rows 95 px apart from (221, 52); the cursor at (105, 112).
		setMenuRect(221, 52, 198, 95);
		menuX = 105;
		menuY = 112;
		dialogBox.buyMode = 0;
	}

	// SMS offers 0..7: billing name and message count; gift packs are not paid.
	private static final String[] OFFER_NAMES = {"正版激活", "20000铜币", "等级提升", "开启法术", "卦象礼包", null, "神兵",
			"复活"};
	/** One SMS, in fen (guess: the publisher's billing setup is not in the tree). */
	private static final int MESSAGE_PRICE = 200;
	/** From purchase() until update() takes the answer; ActivityLorreZo holds one payment at a time. */
	private volatile boolean paying;
	/** The answer the pay callback recorded on the UI thread: 0 none yet, 1 paid, 2 not paid. */
	private volatile int payAnswer;
	/**
	 * Runs on the UI thread; payAnswer is volatile, and update reads it.
	 */
	private final app.lorreZo.PayCallback payCallback = result -> payAnswer = result.isSuccess() ? 1 : 2;

	/** Pays SMS offer kind (0..4, 6, 7) in the payment activity; update() applies the answer. */
	public void purchase(int kind) {
		// A second purchase while one is in flight is ignored.
		if (paying) {
			return;
		}
		paying = true;
		smsState.state = 1;
		String name = OFFER_NAMES[kind];
		// counts holds the messages per offer; an offer past it is one message.
		int messages = kind < smsState.counts.length ? smsState.counts[kind] : 1;
		// The price is messages times MESSAGE_PRICE: three messages are 600; only offer 0 passes
		// true.
		app.lorreZo.PayInfo info = new app.lorreZo.PayInfo(payCallback, "xysj", name, name + "，" + messages + "条短信",
				"xysj" + kind, messages * MESSAGE_PRICE, kind == 0);
		// The payment activity starts on the UI thread.
		activity.runOnUiThread(() -> app.lorreZo.ActivityLorreZo.start(activity, info, null));
	}

	/** First in a tick: the recorded pay answer, or a gift pack claimed on screen 35 with nothing in flight. */
	private void applyPayment() {
		// Read once; paying lets only one answer arrive at a time.
		int answer = payAnswer;
		if (answer != 0) {
			payAnswer = 0;
			// Cleared only now, so no new purchase starts before the answer is applied.
			paying = false;
			smsState.handleResult(answer == 1);
			saveManager.saveSmsRecords();
			// the texts of paid offers say the game is saved; offers open in a game, not on the title screens 0..7
			if (answer == 1 && smsState.savedState > 7) {
				// The save records the current stage.
				savedStage = level;
				saveMode = 0;
				saveManager.saveGame(1);
			}
		} else if (!paying && screenId == 35 && smsState.state == 1) {
			smsState.handleResult(true);
			saveManager.saveSmsRecords();
		}
	}

	/** Closes an open message: updateMessageTimer counts it down from here. */
	public void endDialog() {
		// 12 ticks on the message timer.
		counters[46] = 12;
	}

	public void setMenuRect(int x, int y, int w, int h) {
		menuRectX = x;
		menuRectY = y;
		menuRectW = w;
		menuRectH = h;
	}

	// ---------------------------------------------------------------- small helper objects

	/** The HUD; StoryController shifts it during the stage-1 opening. */
	public static final class Hud {
		/**
		 * Pixels the HUD is moved down.
		 */
		int offset;

		public void setOffset(int offset) {
			this.offset = offset;
		}
	}

	/** Sound effects and loops of cutscenes and purchases; no sound-effect file exists. */
	public static final class Sound {
		public void playSound(int id) {
		}

		public void playLoop(int id) {
		}

		public void stop() {
		}
	}

	/** The weather effect of a cutscene. */
	public static final class Weather {
		public void start() {
		}
	}

	/** Picture offset while drawing the world. */
	public static final class Shake {
		public int offsetX, offsetY;
	}

	/** A respawn point LevelLoader applies on the next stage load. */
	public static final class Respawn {
		public int pending, x, y;
	}
}
