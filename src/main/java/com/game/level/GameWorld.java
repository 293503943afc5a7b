package com.game.level;

import android.app.Activity;
import com.emulator.core.ResourceLoader;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
	public Player player; // same object as hero
	public Hud hud;
	public Sound sfx;
	public Weather weather;
	public Shake screenShake;
	public Respawn respawn;

	// The shared state array (renderer.setValues) and its two other names.
	public int[] counters;
	public int[] flags; // same array as counters
	public int[] states; // same array as counters

	// Screen state and input.
	public int screenId, previousState, animationMode, frameImage, marqueeX;
	public int keyCode, inputCode, inputMode;
	public boolean inputHandled, actionPressed, holdUp, holdDown, noInput;
	public volatile boolean shown;
	public boolean alertActive;
	public int alertTimer;
	public boolean showPointer;
	public int pointerX, pointerY, pointer2X, pointer2Y;
	public int menuX, menuY, pageIndex, popupCode, popupKind, popupResult, tradeQuantity;
	public int[] menuChoice;
	public boolean menuActive, popupOpen, dialogPending, dialogHidden, choiceMode, cursorVisible, confirmFlag;
	public boolean messageReset, talkBoxActive, taskPending, questStart, reviveRequested, saveRequested,
			healRequested, restoreFlag, stopped, freeze, mapLocked, cutscene;
	public int dialogLines, musicMode, musicParam, choiceIndex, messageIndex;
	public int[] choiceY;
	public String boxText;
	public String[] messageLines, bubbles;
	public Object bubbleList, attrCache, overlay;
	public String[][] dialogTexts, statTemplates;
	public String[] equipNames;
	public short[][] hotkeys, hotkeysAlt;
	public int altMode, shopType, saveMode, modeArg, savedStage, mapCleared, mapRequest, targetMap, jumpStage;
	public int sceneMode, learnResult, skillSelection, foundIndex, inlayEffectA, inlayEffectB;
	public boolean elite, altMusic, loading, skipText, fading, hasItemA, hasItemB, pendingRefresh, questDirty,
			rewardShown;

	// Title and intro.
	public Image logo, splash;
	public Image[] images, arrowImages, popupIcons;
	public short[][][] frameTable, frameData;
	public short[][] sequences;

	// UI images (ImageResolver categories wenzi, jm, daoju, smallMap, head, number1).
	public Image[] textTable, imageTable, iconTable, smallMapImages, headImages, numberImages, digitImages;

	// Clip selection (drawing support for Player and the title).
	public int clipX, clipY, clipW, clipH, drawFlags, mirrorMode, spriteSet, animFrameNo, animFrameCount,
			drawShiftX, drawShiftY;

	// Hero, stats, items and skills.
	public int level, gold, exp, expBase, expPerLevel, baseValue, deaths, lives, selected, carry, state,
			difficulty, timeLimit, stageId, saveFlag, rewardCount, rewardMode, currentPose, weaponType,
			weaponIndex;
	public int[] playerStats, maxStats, unlocked, eventFlags, storyFlags, timers, skillLevels, skillBase,
			skillCost, learnTable, unlockCounts, rewardA, rewardB, rewardC, actorKinds;
	public int[][] bagGrid, weaponGrid, tableC, skillGrid, skillBonus;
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
			bulletFrames, debrisFrames, effectFrames, chargeFrames, actionTable, transitionsA, bossTransitions,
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
	private final int[] inputQueue = new int[3 * 32];
	private final int[] inputBatch = new int[3 * 32];
	private int inputCount;
	private int touchX, touchY;
	private boolean exitRequested;
	private int menuRectX, menuRectY, menuRectW, menuRectH;
	private short[][] weaponTable;

	public GameWorld(Renderer r) {
		renderer = r;
		counters = new int[70];
		flags = counters;
		states = counters;
		renderer.setValues(counters);

		// ImageResolver serves these to the layouts MenuScreen loads in its constructor.
		textTable = images(44, "/wenzi");
		imageTable = images(60, "/jm");
		iconTable = images(37, "/daoju");
		smallMapImages = images(13, "/smallMap");
		headImages = images(8, "/head");
		numberImages = images(24, "/num");
		dialogBox = new MenuScreen(this);

		sceneLoader = new LevelLoader(this);
		progress = new StoryController(this);
		smsState = new SmsController(this);
		saveManager = new GameSaveManager(this);
		saveManager.loadSmsRecords();
		saveManager.loadSmsFlag();
		quests = new QuestTracker(this);
		hud = new Hud();
		sfx = new Sound();
		weather = new Weather();
		screenShake = new Shake();
		respawn = new Respawn();

		hero = new Player(this, 0);
		player = hero;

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
		bagGrid = new int[89][4];
		weaponGrid = new int[48][4];
		tableC = new int[64][4];
		skillGrid = new int[8][5];
		questActors = new Actor[8];
		extraActors = new Actor[8];
		actorKinds = new int[questActors.length];
		for (int i = 0; i < questActors.length; i++) {
			questActors[i] = new Actor();
			extraActors[i] = new Actor();
		}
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
		for (int i = 0; i < bagGrid.length; i++) {
			clearSlot(i, bagGrid);
		}
		for (int i = 0; i < weaponGrid.length; i++) {
			clearSlot(i, weaponGrid);
		}
		for (int i = 0; i < tableC.length; i++) {
			clearSlot(i, tableC);
		}

		// Tables LevelLoader, Player, MenuScreen and GameScreen read (gwdata: /gw/<member>.txt).
		levelStyles = vector("levelStyles");
		levelRoles = matrix("levelRoles");
		backTileCounts = vector("backTileCounts");
		frontTileCounts = vector("frontTileCounts");
		short[] music = vector("chapterMusic");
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
		transitionsA = cube("transitionsA");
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
		equipNames = ShortTableReader.parseStringArray("/gw/equipNames.txt");
		statTemplates = ShortTableReader.parseStringTable("/gw/statTemplates.txt");
		dialogTexts = ShortTableReader.parseStringTable("/gw/dialogTexts.txt");
		hotkeysAlt = matrix("hotkeysAlt");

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
		groundY = tileSize * 17;
		bossStartX = 400;
		extraEnemyLevel = 30;
		spriteSet = 10;
		fightPhase = -1;
		bonusIndex = -1;
		focusIndex = -1;
		targetMap = -1;

		// Start-up images and the title animation.
		logo = LevelLoader.loadImage("/logo");
		splash = LevelLoader.loadImage("/splash");
		images = images(17, "/title");
		frameTable = cube("frameTable");
		sequences = matrix("sequences");
		frameData = cube("frameData");
		arrowImages = images(4, "/arrow");
		popupIcons = images(14, "/popup");
		digitImages = images(10, "/digit");

		screenId = 0;
		counters[0] = 0;
	}

	private static Image[] images(int count, String prefix) {
		Image[] arr = new Image[count];
		LevelLoader.loadImages(count, arr, prefix);
		return arr;
	}

	private static ShortTableReader table(String name) {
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
			n = inputCount;
			System.arraycopy(inputQueue, 0, inputBatch, 0, n);
			inputCount = 0;
		}
		actionPressed = false;
		for (int i = 0; i < n; i += 3) {
			int a = inputBatch[i + 1];
			int b = inputBatch[i + 2];
			switch (inputBatch[i]) {
			case KEY_DOWN:
				keyDown(a);
				break;
			case KEY_UP:
				holdUp = false;
				if (inputCode == a) {
					inputCode = 0;
				}
				break;
			case TOUCH_DOWN:
				touchX = a;
				touchY = b;
				if (screenId == 13) {
					holdDown = false;
					touchCrouch = false;
				}
				showPointer = true;
				pointerX = a;
				pointerY = b;
				break;
			case TOUCH_UP:
				pointer2X = a;
				pointer2Y = b;
				touchGesture(a - touchX, b - touchY, a, b);
				break;
			case COMMAND:
				if (isMenuState()) {
					keyDown(-7);
				} else if (screenId == 13) {
					dialogBox.showPauseMenu();
				}
				break;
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
		return screenId >= 5 && screenId <= 7 || screenId == 14 || screenId >= 24 && screenId <= 45 && screenId != 25;
	}

	private void keyDown(int code) {
		keyCode = code;
		inputHandled = true;
		holdUp = true;
		inputCode = code;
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
				renderer.setLines(screenId == 6 ? dialogBox.storyText : dialogBox.gameInfoText);
			} else if (code == -1 || code == 50) {
				renderer.previousPage();
			}
			break;
		default:
			break;
		}
		if (screenId == 0 || screenId == 1 || screenId == 4) {
			keyCode = 0;
			inputHandled = false;
		}
	}

	/** A touch released: a tap (both moves below 24 px) or a drag, by screen. */
	private void touchGesture(int dx, int dy, int x, int y) {
		boolean tap = Math.abs(dx) < 24 && Math.abs(dy) < 24;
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
			if (tap && softKey != 0) {
				keyDown(softKey);
			}
		}
	}

	/**
	 * Play (state 13): a tap is a soft key in its corner, a magic hotkey on its HUD icon, else an attack;
	 * a drag up jumps (carrying a sideways drag), sideways walks until the next touch, down crouches.
	 */
	private void playGesture(int dx, int dy, int softKey, int x, int y) {
		int adx = Math.abs(dx);
		if (adx < 24 && Math.abs(dy) < 24) {
			playKey = softKey != 0 ? softKey : y < 48 && x >= HOTKEY_X ? (x < HOTKEY_X + 60 ? 55 : 57) : -5;
		} else if (dy <= -24 && -dy >= adx / 2) {
			playKey = -1;
			if (adx >= 24) {
				hero.facing = dx > 0 ? 1 : 0;
				inputCode = dx > 0 ? -4 : -3;
				holdDown = true;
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
		synchronized (this) {
			applyInput();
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
		if (exitRequested) {
			exitRequested = false;
			renderer.focus();
		}
	}

	/** Logo, music prompt, title, and the sound/help/info screens opened from it. */
	private void tickStart() {
		if (screenId == 0) {
			counters[0]++;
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
		if (code == -6 || code == -5 || code == 53) {
			renderer.setHeight(100);
		} else if (code == -7) {
			renderer.setHeight(0);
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
			titleKey(0);
			return;
		}
		if (animationMode != 2) {
			return;
		}
		for (int row = 0; row < 5; row++) {
			int top = row < 4 ? 95 + row * 40 : 255;
			Image img = images[row < 4 ? 9 + row : 14];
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
			if (saveFlag == 1) {
				readSave();
				refreshEquip();
				reloadWeapon();
				targetMap = dialogBox.currentMap;
				mapCleared = 0;
				dialogBox.enterState(0);
			}
			break;
		case 2:
			dialogBox.volume = renderer.size();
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
		screenId = 2;
	}

	private void readSave() {
	}

	/** Steps the intro (mode 0) or new-game (mode 1) animation; at its end the title menu shows. */
	public void advanceAnimation() {
		if (animationMode > 1) {
			return;
		}
		counters[32]++;
		if (counters[32] >= sequences[animationMode].length) {
			counters[32] = 0;
			boolean newGame = animationMode == 1;
			animationMode = 2;
			if (newGame) {
				startNewGame();
			}
		}
	}

	/** Stage load (2): one LevelLoader step per tick, then the state it sets; world-map load (17). */
	private void tickLoading() {
		if (screenId == 17) {
			dialogBox.loadWorldMapStep();
			return;
		}
		// the hero's own click and attack tables (slot 0), which LevelLoader never loads
		if (roleClicks[0] == null) {
			roleClicks[0] = matrixAt("/rwclick0.txt");
			roleAttacks[0] = matrixAt("/attack0.txt");
			roleHitboxes[0] = matrixAt("/isattack0.txt");
		}
		sceneLoader.loadLevel();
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
		if (inputHandled) {
			dialogBox.handleInput();
			keyCode = 0;
			inputHandled = false;
		}
		refreshScreen();
		dialogBox.updateMessageTimer();
	}

	private void refreshScreen() {
	}

	private void tickStory() {
		if (progress.mode == 0) {
			tickCrawl();
		}
	}

	/** Mode 0 (the stage-1 opening) is GameWorld's own crawl: it ends when GameScreen has scrolled it off. */
	private void tickCrawl() {
		if (progress.state[0] != 100) {
			screenId = 13;
			inCutscene = false;
			counters[51] = 0;
			noInput = false;
			crawlShown = false;
			hud.setOffset(0);
		}
	}

	private void tickWorldMap() {
	}

	/** Gameplay (state 13), in the order of one tick. */
	private void tickPlay() {
		handOvers();
		talkAndMessages();
		heroControl();
		heroPhysics();
		heroAnimation();
		heroHits();
		updateBodies();
		updateProjectiles();
		updateSouls();
		updateTriggers();
		updateMapObjects();
		updateWobblers();
		updateView();
		updateNumbers();
		heroUpkeep();
		checkStageClear();
		countTicks();
	}

	private void handOvers() {
		if (stageStarted) {
			stageStarted = false;
			quests.findActiveQuest();
		}
	}

	/** Set when a stage load ends; the first play tick after it runs the stage-start hand-overs. */
	private boolean stageStarted;

	private void talkAndMessages() {
		dialogBox.updateMessageTimer();
	}

	/** The key pressed for play this tick (state 13), and the touch crouch until the next touch. */
	private int playKey;
	private boolean touchCrouch, driftJump;
	/** Where the hero stood before walking this tick (-1: it did not walk); a touch walk stops at a wall. */
	private int walkFromX = -1;
	/** Crouch: the first action id the hero's click table leaves free. Combo window in ticks. */
	private static final int CROUCH = 7, COMBO_WINDOW = 8, WALK_SPEED = 6;

	/** Soft keys open the pause and game menus; then walk, jump, crouch, attack and magic (4.3). */
	private void heroControl() {
		int key = playKey;
		playKey = 0;
		walkFromX = -1;
		if (key != 0) {
			keyCode = 0;
			inputHandled = false;
		}
		if (key == -6 || popupOpen && (key == -5 || key == 53)) {
			dialogBox.confirmDialog();
			return;
		}
		if (key == -7) {
			if (popupOpen) {
				dialogBox.clearDialogFlag();
				questStart = false;
				reviveRequested = false;
				saveRequested = false;
				healRequested = false;
			} else {
				if (dialogBox.overlayUi == null) {
					dialogBox.overlayUi = dialogBox.renderer.loadScreen("/ui/gamemenu.uid");
				}
				dialogBox.openGameMenu();
			}
			return;
		}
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
		boolean busyOnGround = !airborne && (hero.action >= 15 || hero.action == 6);
		int dir = holdUp || holdDown ? inputCode == -3 || inputCode == 52 ? 0 : inputCode == -4 || inputCode == 54 ? 1 : -1 : -1;
		boolean down = holdUp && (inputCode == -2 || inputCode == 56) || touchCrouch;
		if (down && !busyOnGround && !airborne) {
			hero.action = CROUCH;
		} else if (dir >= 0 && !busyOnGround) {
			hero.facing = dir;
			walkFromX = hero.x;
			hero.moveByDelta(WALK_SPEED);
		}
	}

	/** On the ground: a jump; in the air, once: the double jump. */
	private void jump() {
		if (!airborne) {
			airborne = true;
			hero.jumpCount = 1;
			hero.targetY = hero.y;
		} else if (hero.jumpCount < 2) {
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
		if (hero.action >= 15) {
			return;
		}
		short[] combo = comboTable[currentPose];
		boolean next = comboTimer < COMBO_WINDOW && lastSwing == combo[comboIndex] + 14;
		comboIndex = next ? (comboIndex + 1) % combo.length : 0;
		comboTimer = 0;
		hero.action = combo[comboIndex] + 14;
		counters[6] = 0;
	}

	/** Magic on hotkey 7 or 9: the unlocked active skill there, if the hero has the mana it costs. */
	private void castMagic(int hotkey) {
		if (magicActive) {
			return;
		}
		for (int row = 0; row < skillGrid.length; row++) {
			if (skillGrid[row][0] == 1 && skillGrid[row][2] == hotkey && skillGrid[row][3] == -1) {
				int skill = skillGrid[row][1];
				selectSkill(skill);
				if (hero.mp < skillCost[0]) {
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
	private int magicSkill;

	private void spawnMagic(int skill) {
		for (int i = 0; i < projectiles.length; i++) {
			Particle p = projectiles[i];
			if (p.visible == 0) {
				if (p.params == null) {
					p.params = new int[19];
				}
				p.visible = 1;
				p.state = MAGIC;
				p.kind = skill;
				p.action = 0;
				p.facing = hero.facing;
				p.x = hero.facing == 1 ? hero.x + heroWidth : hero.x - 40;
				p.y = hero.y - playerHeight * 3 / 4;
				magicActive = true;
				magicSkill = skill;
				if (!airborne) {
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
				p.x += p.facing == 1 ? 12 : -12;
				if (p.action >= magicClicks[p.kind][0].length) {
					p.visible = 0;
					p.state = 0;
				} else {
					any = true;
				}
			}
		}
		magicActive = any;
	}

	/** Walls and level edges through Player's clamps, gravity, landing on the tile grid (4.4). */
	private void heroPhysics() {
		hero.moveMode = 1;
		if (hero.x < levelLeft) {
			hero.x = levelLeft;
		}
		if (airborne) {
			hero.clampToGroundDown();
			int step = jumpSpeed - counters[2] * 5;
			hero.targetY = Math.max(hero.y, tileSize);
			hero.y -= step;
			if (step >= -30) {
				counters[2]++;
			}
			hero.fallSpeed = step < 0 ? -step : 0;
			if (hero.y >= mapRows * tileSize) {
				damagePlayer(playerStats[1] / 12);
				hero.x = heroStartX;
				hero.y = tileSize;
				counters[2] = jumpSpeed / 5;
			} else if (step <= 0 && hero.landOnGround()) {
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
			if (tileGrid[(hero.x + playerWidth / 2) / tileSize][hero.y / tileSize] <= solidMax) {
				// walked off a ledge: fall from zero speed
				airborne = true;
				hero.targetY = hero.y;
				counters[2] = jumpSpeed / 5;
			}
		}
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
		hero.setAction(0);
		if (hero.action >= 15) {
			lastSwing = hero.action;
		}
		advanceMagic();
	}

	private void heroHits() {
	}

	private void updateBodies() {
	}

	private void updateProjectiles() {
	}

	private void updateSouls() {
	}

	private void updateTriggers() {
	}

	private void updateMapObjects() {
	}

	private void updateWobblers() {
	}

	/** The camera (4.14); an enemy is shown once it comes into view (LevelLoader shows only the lead ones). */
	private void updateView() {
		sceneLoader.updateCamera();
		for (int i = 0; actors != null && i < actors.length; i++) {
			Player b = actors[i];
			if (b != null && b.visible == 0 && b.kind >= 0 && b.updateMode != -1 && b.state != 11 && b.state != 1000
					&& b.x < cameraX + 640 && b.x + frameWidth[b.kind + 2] > cameraX) {
				b.visible = 1;
			}
		}
	}

	private void updateNumbers() {
		dialogBox.updateFloatingNumbers();
	}

	/** Auto-potions below 30 % (smallest first, as the item screen uses them) and the level-up (4.11). */
	private void heroUpkeep() {
		if (hero.health > 0 && hero.health < maxStats[1] * 3 / 10) {
			drinkPotion(0);
		}
		if (hero.mp < maxStats[2] * 3 / 10) {
			drinkPotion(3);
		}
		int need = expBase + (playerStats[0] - 1) * expPerLevel;
		if (exp >= need && playerStats[0] < 99) {
			exp -= need;
			playerStats[0]++;
			refreshEquip();
			hero.health = maxStats[1];
			hero.mp = maxStats[2];
		}
	}

	/** Potions first .. first + 2 restore 20, 50, 70 % of hp (0..2) or mp (3..5). */
	private void drinkPotion(int first) {
		for (int id = first; id < first + 3; id++) {
			int row = findItem(id, bagGrid);
			if (row >= 0) {
				decreaseItem(row, 1, bagGrid);
				int share = id % 3 == 0 ? 2 : id % 3 == 1 ? 5 : 7;
				if (first == 0) {
					hero.health += maxStats[1] * share / 10;
					refreshHp(1);
				} else {
					hero.mp += maxStats[2] * share / 10;
					refreshMp(1);
				}
				return;
			}
		}
	}

	private void checkStageClear() {
	}

	private void countTicks() {
		levelTicks++;
		elapsedTime++;
		if (hero.action < 15) {
			comboTimer++;
		}
	}

	// ---------------------------------------------------------------- drawing

	/** Every state except 13 (paintFullScreen) and 888 (GameScreen itself). */
	public void paint(Graphics g) {
		synchronized (this) {
			switch (screenId) {
			case 0:
				renderer.reset();
				break;
			case 1:
				renderer.resume();
				break;
			case 4:
				renderer.clear();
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
				paintWorld();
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

	/** Sound (5), help (6) and game info (7) over a black screen. */
	private void paintSubScreen(Graphics g) {
		renderer.setColor(0);
		if (dialogBox.currentUi != null) {
			dialogBox.currentUi.paint(g, 0, 0);
		}
		if (screenId == 5) {
			for (int i = 0; i < 5; i++) {
				renderer.fillRegion(dialogBox.volume > i * 20 ? 0xffcc33 : 0x555555, 230 + i * 38, 200, 30, 24);
			}
		} else {
			renderer.setOptions(screenId == 6 ? dialogBox.storyText : dialogBox.gameInfoText);
		}
		paintMessages();
	}

	private void paintLoading(Graphics g) {
		renderer.setColor(0);
		if (dialogBox.loadingUi != null) {
			dialogBox.loadingUi.paint(g, 0, 0);
		}
		// progress of the 15 stage steps (10 for the world map) and a tip, chosen when the load starts
		int steps = screenId == 2 ? 15 : 10;
		if (counters[0] <= 1) {
			tip = nextRandom(dialogBox.tips.length);
		}
		renderer.fillRegion(0x404040, 170, 330, 300, 8);
		renderer.fillRegion(0xffcc33, 170, 330, 300 * Math.min(counters[0], steps) / steps, 8);
		renderer.drawText(0xffffff, dialogBox.tips[tip], 320, 290, 33);
	}

	private int tip;

	private void paintStory(Graphics g) {
		if (progress.mode == 0 && progress.state[0] == 100) {
			if (!crawlShown) {
				crawlShown = true;
				renderer.setAlpha(0);
			}
			renderer.setWidth(2);
		}
	}

	private boolean crawlShown;

	private void paintWorldMap(Graphics g) {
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
		paintMessages();
	}

	private void paintMenuCursor() {
	}

	private void paintMessages() {
		renderer.setIndex(popupResult);
		renderer.drawLines(messageLines, musicParam, musicMode);
	}

	/** The stage, back to front. */
	private void paintWorld() {
		renderer.setColor(0);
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
			paintLayer(sceneLoader.mapSpawns, tileImages[1]);
			sceneLoader.drawCoins();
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
			Image img = r[0] < sheet.length ? sheet[r[0]] : null;
			if (img == null || r[1] > cameraX + 640 || r[1] + img.getWidth() < cameraX || r[2] > cameraY + 360
					|| r[2] + img.getHeight() < cameraY) {
				continue;
			}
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
			boolean across = t.kind != 11 || t.orientation == 0 || t.orientation == 3;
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
			if (o == null || o[3] != 1 || o[0] <= 200 || o[0] - 200 >= miscImages.length) {
				continue;
			}
			Image img = o[0] == 203 && bonusWeaponImage != null ? bonusWeaponImage : miscImages[o[0] - 200];
			renderer.drawImage(img, o[1], o[2], 36, -cameraX, -cameraY);
		}
	}

	private void paintBodies() {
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
		int slot = body.kind == 0 ? 0 : body.kind + 2;
		short[][][] frames = roleFrames[slot];
		if (frames == null || body.frame >= frames.length) {
			return;
		}
		spriteOffsets[body.kind] = frames;
		short[][] parts = frames[body.frame];
		for (int i = 0; i < parts.length; i++) {
			int t = body.facing == 1 ? MIRRORED[parts[i][3]] : parts[i][3];
			// frameMap[7][spriteSet - 6] picks the sheet: 5 + slot is the body's own
			setFx(slot + 11, t, t < 4 ? 0 : 1);
			animFrameNo = parts[i][0];
			drawShiftX = 0;
			drawShiftY = 0;
			if (animFrameNo >= 155) {
				body.drawFrame(i);
			} else if (animFrameNo >= 97) {
				body.drawEffect(i);
			} else if (body == hero) {
				body.drawFrameAlt(i, 0);
			} else {
				body.drawFrameWithIndex(i, 0);
			}
		}
	}

	/** The hero's magic, then the soul particles of the bodies (4.7). */
	private void paintEffects() {
		if (projectiles != null) {
			for (int i = 0; i < projectiles.length; i++) {
				Particle p = projectiles[i];
				if (p.visible != 0 && p.state == MAGIC) {
					loadFx(magicFrames[p.kind], 0, magicClicks[p.kind][0][p.action]);
					renderer.drawImageRegion(roleImages[frameImage], clipX, clipY, clipW, clipH, p.x, p.y,
							p.facing == 1 ? 0 : 2, -cameraX, -cameraY);
				}
			}
		}
		Player boss = null;
		for (int i = 0; actors != null && i < actors.length; i++) {
			if (actors[i] != null && actors[i].particleState == 1) {
				actors[i].drawEnemies(hero);
				actors[i].drawParticleAura();
			}
			if (actors[i] != null && actors[i].kind == 22) {
				boss = actors[i];
			}
		}
		if (hero.particleState == 1 && boss != null) {
			hero.drawEnemies(boss);
			hero.drawParticleAura();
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
				if (skillGrid[row][0] == 1 && skillGrid[row][2] == 7 + 2 * k && skillGrid[row][3] == -1) {
					renderer.drawImage(imageTable[25 + row], x, 4 + y, 0, 0, 0);
				}
			}
			dialogBox.drawDigits(7 + 2 * k, x + 42, 33 + y);
		}
		if (magicActive && magicNameImages != null && magicSkill < magicNameImages.length) {
			renderer.drawImage(magicNameImages[magicSkill], 320, 60, 17, 0, 0);
		}
		if (bossMode && totalPower >= 3) {
			int[] thirds = {shieldA, shieldB, shieldC};
			for (int i = 0; i < 3; i++) {
				renderer.fillRegion(0x402020, 170 + i * 102, 340, 98, 8);
				renderer.fillRegion(0xd02080, 170 + i * 102, 340, 98 * Math.max(0, thirds[i]) / (totalPower / 3), 8);
			}
		}
		dialogBox.drawBubbles();
	}

	/** A bar of value / max at (58, y) and the value in digits after it. */
	private void paintBar(int value, int max, int color, int y) {
		renderer.fillRegion(0x202020, 58, y, 154, 12);
		renderer.fillRegion(color, 60, y + 2, max > 0 ? 150 * Math.max(0, Math.min(value, max)) / max : 0, 8);
		dialogBox.drawDigits(value, 218, y);
	}

	private void paintFade() {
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
		int slot = frameMap[7][spriteSet - 6];
		cellClip(frameNo, frameWidth[slot], frameHeight[slot]);
	}

	/** Square cell frameNo of the icon sheet. */
	public void prepareFx(int frameNo) {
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
		clipX = cell * w;
		clipY = 0;
		clipW = w;
		clipH = h;
	}

	// ---------------------------------------------------------------- static helpers

	/** x step of 12 px per tick towards a target dx away at squared distance distSquared. */
	public static int normX(int dx, int distSquared) {
		return dx * 12 / sqrtLong(distSquared);
	}

	public static int normY(int dy, int distSquared) {
		return dy * 12 / sqrtLong(distSquared);
	}

	/** Integer square root (floor). */
	public static int sqrtLong(int v) {
		int r = (int) Math.sqrt(v);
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
		arr[idx]++;
		if (arr[idx] >= n) {
			arr[idx] = 0;
			return true;
		}
		return false;
	}

	// ---------------------------------------------------------------- bag grids: rows {present, id, count, row}

	public static void clearSlot(int row, int[][] grid) {
		grid[row][0] = 0;
		grid[row][1] = 0;
		grid[row][2] = 0;
		grid[row][3] = -1;
	}

	public static int countFree(int[][] grid) {
		int free = 0;
		for (int i = 0; i < grid.length; i++) {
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
				grid[i][3] = i;
				qty -= n;
				if (grid == weaponGrid) {
					fillWeapon(weapons[i], id - 153);
				}
			}
		}
	}

	public void enableItem(int id, int qty, int[][] grid) {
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
		if (grid[row][2] <= 0) {
			clearSlot(row, grid);
		}
	}

	public boolean canStack(int id, int row, int[][] grid) {
		return grid[row][0] > 0 && grid[row][1] == id;
	}

	/** Weapon type (0..47) data from /gw/weaponTable.txt. */
	private void fillWeapon(Weapon w, int type) {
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

	public void updateEquip(int weapon, int mode, int slot) {
	}

	public void refreshEquip() {
	}

	public void reloadWeapon() {
	}

	public void selectWeapon(int category) {
	}

	/** skillCost of an active skill at its level: {mana cost, damage bonus}. */
	public void selectSkill(int skillId) {
		int lv = skillGrid[skillId][4];
		skillCost[0] = 10 + skillId * 4 + lv * 2;
		skillCost[1] = 20 + skillId * 10 + lv * 15;
	}

	public void learnSkill(int id, int n) {
	}

	public void setShopWeapon(int index, int weaponId) {
		fillWeapon(shopWeapons[index], weaponId);
	}

	public void showFx(int effect, int ticks) {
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
		if (gold < 0) {
			gold = 0;
		}
	}

	// ---------------------------------------------------------------- hits, bodies, story

	public void damagePlayer(int amount) {
	}

	public void notifyHit(Player body, int hitType) {
	}

	public boolean overlapsPlayer(int left, int right, int top, int bottom) {
		return hero.boxLeft <= right && hero.boxRight >= left && hero.top <= bottom && hero.bottom >= top;
	}

	public void refreshState() {
	}

	public int nextRandom(int bound) {
		return random.nextInt(bound);
	}

	public void triggerEvent(int facing, Particle source, int effectId, int power, int variant) {
	}

	public void spawnAt(int slot) {
	}

	public void tick() {
	}

	public void playSfx(int id) {
	}

	public void startScene(int group, int scene) {
	}

	public void queueEvent(int group, int scene) {
	}

	public void prepare(int n) {
	}

	public void setCamera(int action, int x, int y, int facing) {
	}

	public void advanceScene(int n) {
	}

	public void setAmbient(int enabled, int type) {
	}

	/** After LevelLoader placed the hero and the camera: the hero box and the view. */
	public void refreshLayout() {
		heroBox();
		viewX = cameraX;
	}

	public void finishScroll(int n) {
	}

	// ---------------------------------------------------------------- screens

	/** Back to the title menu (after "return to the cover?" or an unbought activation). */
	public void openMainMenu(int n) {
		sceneLoader.releaseResources();
		dialogBox.currentUi = null;
		popupOpen = false;
		dialogPending = false;
		renderer.hide();
		screenId = 4;
		animationMode = 2;
		counters[1] = 0;
	}

	/** Back to the title menu from the sound, help or info screen opened there. */
	public void closeSubScreen(int n) {
		screenId = 4;
		animationMode = 2;
	}

	public void openShop() {
	}

	public void purchase(int kind) {
	}

	public void endDialog() {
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
