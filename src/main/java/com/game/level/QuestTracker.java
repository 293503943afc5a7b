/*
 * Keeps main and side quest progress in tables loaded at construction, and changes them as game
 * events arrive. A main quest's state moves through a fixed path. selectQuest accepts it,
 * refreshStates unlocks the row after a finished one and marks actors, and advance or completeStep
 * finish it through grantRewards and move currentIndex on. Side quests take a separate path:
 * updateFlags opens them from event flags, findActiveQuest picks one for the current level,
 * beginQuest switches the level and finishQuest pays out. The methods read and change the
 * GameWorld held in game.
 */
package com.game.level;

import com.emulator.core.ResourceLoader;

/**
 * Tracks quest progress. mainQuests column 1 holds the state: 0 locked, 1 available, 2 accepted, 3
 * ready to hand in, 4 done.
 */
public final class QuestTracker {
	int stepProgress;
	int subStepProgress;
	int sideQuestIndex;
	int targetId;
	int currentIndex = 0;
	int nextIndex = 0;
	int lastSelectedIndex = 0;
	int auxValue;
	int spareValue;
	int extraValue;
	int reserveValue;
	/**
	 * finishQuest sets this to 1 when side quest 7 finishes, and updateFlags needs that before it
	 * opens side quest 10.
	 */
	private int quest7Done;
	/**
	 * One row per main quest. Column 0 is matched against questRewards ids. Columns 2 and 4 are
	 * matched against actor slots[0] and compared with 100, and column 4 also with game.stageId.
	 * Column 5 is a stage or -1, column 6 equal to -1 lets an accepted quest become ready, column
	 * 7 is level plus one, and column 8 is a map index.
	 */
	short[][] mainQuests;
	private short[][] questRewards;
	String[][] sideQuestTexts;
	/**
	 * Column 0 is the side quest state (0 closed, 1 open, 4 finished), 1 is level plus one, 2 the
	 * giver's actor id, 4 the level to enter plus one and 6 the reward item id.
	 */
	short[][] sideQuests;
	GameWorld game;

	public QuestTracker(GameWorld game) {
		this.game = game;
		// readShortMatrix keeps only the first outer group of each file and rethrows parse
		// failures, so a bad resource makes the constructor throw.
		this.mainQuests = (new ShortTableReader(ResourceLoader.open("/thing.txt"))).readShortMatrix();
		this.questRewards = (new ShortTableReader(ResourceLoader.open("/thingjl.txt"))).readShortMatrix();
		this.sideQuestTexts = ShortTableReader.parseStringTable("/t/rwStr.txt");
		this.sideQuests = (new ShortTableReader(ResourceLoader.open("/rwjx/thingFList.txt"))).readShortMatrix();
	}

	/**
	 * Grants the rewards of the row at currentIndex, so a caller must run it before moving
	 * currentIndex. Each item also writes a message at messageIndex, which cycles through 0, 1 and
	 * 2.
	 */
	private void grantRewards() {
		int i;
		int j;

		// Rows of questRewards matched by the current quest's id hold (item, amount) pairs from
		// column 1 on; -1 marks an unused item slot.
		for (i = 0; i < this.questRewards.length; i++) {
			// Several reward rows may share a quest id, and each of them is granted.
			if (this.questRewards[i][0] == this.mainQuests[this.currentIndex][0]) {
				for (j = 0; j < this.questRewards[i].length; j++) {
					// Example: the row {5, 12, 3, -1, 0} gives 3 of item 12 and skips the slot at
					// column 3.
					if (j % 2 == 1 && this.questRewards[i][j] != -1) {
						// Into the bag's slots (id, count); item stacks are capped at 99.
						this.game.applyEffect(this.questRewards[i][j], 99, this.game.bagGrid, this.questRewards[i][j + 1]);

						this.game.bubbles[this.game.messageIndex] = "获得" + this.game.dialogBox.nameTable[this.questRewards[i][j]] + this.questRewards[i][j + 1];
						this.game.bubbleList = this.game.bubbles;
						// On screen 35 the index stays put, so each further reward overwrites the
						// same message slot.
						if (this.game.screenId != 35) {
							this.game.messageIndex++;
							if (this.game.messageIndex >= 3) {
								this.game.messageIndex = 0;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Finishes the quest at currentIndex only when all three hand-in checks pass; otherwise
	 * nothing changes.
	 */
	public final void advance() {
		if (this.currentIndex >= 0 && this.currentIndex < this.mainQuests.length) {
			// Completes only when the player is at the hand-in stage, the quest is in state 3 and
			// it belongs to the current stage, whose stored value is one above game.level.
			if (this.game.stageId == this.mainQuests[this.currentIndex][4] && this.mainQuests[this.currentIndex][1] == 3 && this.mainQuests[this.currentIndex][7] == this.game.level + 1) {
				this.mainQuests[this.currentIndex][1] = 4;
				// The map in column 8 is marked visited and becomes both the current map and the
				// furthest unlocked one.
				this.game.dialogBox.mapVisited[this.mainQuests[this.currentIndex][8]] = 1;
				this.game.dialogBox.currentMap = this.mainQuests[this.currentIndex][8];
				this.game.dialogBox.maxUnlockedMap = this.game.dialogBox.currentMap;
				// nextIndex is stored now, but currentIndex only moves at the end, because
				// grantRewards still reads the finished row.
				this.nextIndex = this.currentIndex + 1;

				// All marks are cleared here, and refreshStates sets them again.
				for (int i = 0; i < this.game.questActors.length; i++) {
					this.game.questActors[i].questMark = 0;
				}

				this.grantRewards();

				// When column 5 is not -1, it names the stage that advanceScene loads next.
				if (this.mainQuests[this.currentIndex][5] != -1) {
					this.game.pendingStage = this.mainQuests[this.currentIndex][5];
					this.game.advanceScene(1);
				}

				this.currentIndex = this.nextIndex;
			}

		}
	}

	/**
	 * Accepts the quest only if it is available and column 2 holds 100; any other input leaves
	 * every field as it was.
	 */
	public final void selectQuest(int questIndex) {
		if (questIndex < this.mainQuests.length) {
			if (this.mainQuests[questIndex][2] == 100 && this.mainQuests[questIndex][1] == 1) {
				this.lastSelectedIndex = questIndex;
				this.mainQuests[questIndex][1] = 2;
				this.currentIndex = questIndex;
			}

		}
	}

	/**
	 * Works in a single pass, so each row is checked only once. Example: states 4,0,0 become
	 * 4,2,0. Row 1 took the first branch, so its column-6 check waits for the next call, and row 2
	 * sees 2 rather than 4 and stays locked.
	 */
	public final void refreshStates() {
		for (int i = 0; i < this.mainQuests.length; i++) {
			if (this.mainQuests[i][1] == 0) {
				if (this.mainQuests[i - 1][1] == 4) {
					// Unlocking row 9 while the game has neither item also shows story hint 4.
					if (i == 9 && !this.game.hasItemA && !this.game.hasItemB) {
						this.game.dialogBox.showMessage(this.game.dialogBox.storyHints[4]);
						this.game.dialogBox.storyIndex = 4;
					}

					this.mainQuests[i][1] = 2;
				}
			} else if (this.mainQuests[i][1] == 2 && this.mainQuests[i][6] == -1) {
				this.mainQuests[i][1] = 3;
			}

			// Marks are set only in area type 1 and only for quests of the current level.
			if (this.game.areaType == 1) {
				if (this.mainQuests[i][1] == 1 && this.mainQuests[i][7] == this.game.level + 1) {
					for (int j = 0; j < this.game.questActors.length; j++) {
						if (this.game.questActors[j].slots[0] == this.mainQuests[i][2] && this.mainQuests[i][1] == 1) {
							// questMark 1 marks the quest giver and 2 the hand-in target.
							this.game.questActors[j].questMark = 1;
						}
					}
				} else if (this.mainQuests[i][1] == 3 && this.mainQuests[i][7] == this.game.level + 1) {
					for (int j = 0; j < this.game.questActors.length; j++) {
						if (this.game.questActors[j].slots[0] == this.mainQuests[i][4] && this.mainQuests[i][1] == 3) {
							this.game.questActors[j].questMark = 2;
						}
					}
				}
			}
		}

	}

	/**
	 * Hand-in for rows whose column 4 is 100 and whose state is 3. Rewards come from the row at
	 * currentIndex at the time of the call, and currentIndex becomes stepIndex plus one
	 * afterwards.
	 */
	public final void completeStep(int stepIndex) {
		if (stepIndex >= 0 && stepIndex < this.mainQuests.length) {
			if (this.mainQuests[stepIndex][4] == 100 && this.mainQuests[stepIndex][1] == 3) {
				this.nextIndex = stepIndex + 1;

				// The row after stepIndex, if there is one and it is locked, becomes accepted.
				if (this.nextIndex < this.mainQuests.length && this.mainQuests[this.nextIndex][1] == 0) {
					this.mainQuests[stepIndex][1] = 4;
					this.mainQuests[this.nextIndex][1] = 2;
				} else {
					this.mainQuests[stepIndex][1] = 4;
				}

				this.grantRewards();
				this.currentIndex = this.nextIndex;
			}

		}
	}

	/**
	 * Moves side quests 6, 10 and 11 from state 0 to 1 once their event flags are set; quest 10
	 * also needs quest7Done.
	 */
	public final void updateFlags() {
		if (this.sideQuests[6][0] == 0 && this.game.eventFlags[1] == 1) {
			this.sideQuests[6][0] = 1;
		}

		if (this.sideQuests[10][0] == 0 && this.quest7Done == 1 && this.game.eventFlags[3] == 1) {
			this.sideQuests[10][0] = 1;
		}

		if (this.sideQuests[11][0] == 0 && this.game.eventFlags[3] == 1) {
			this.sideQuests[11][0] = 1;
		}

	}

	/**
	 * Finds the first open side quest of the current level whose giver is among questActors, in
	 * table order. It stores that quest's index and the giver's id, and leaves targetId at -1 if
	 * none matches.
	 */
	public final void findActiveQuest() {
		this.targetId = -1;

		for (int i = 0; i < this.sideQuests.length; i++) {
			if (this.game.level + 1 == this.sideQuests[i][1] && this.sideQuests[i][0] == 1) {
				for (int j = 0; j < this.game.questActors.length; j++) {
					if (this.game.questActors[j].slots[0] == this.sideQuests[i][2]) {
						// An actor that already carries a mark keeps it; only an unmarked one gets
						// 1.
						if (this.game.questActors[j].questMark == 0) {
							this.game.questActors[j].questMark = 1;
						}

						this.sideQuestIndex = i;
						this.targetId = this.game.questActors[j].slots[0];
						// Setting both counters to 1000 ends both loops at the first match, as
						// long as both lists stay under 1000 entries.
						j = 1000;
						i = 1000;
					}
				}
			}
		}

	}

	/**
	 * Uses sideQuestIndex from the last findActiveQuest. Column 4 holds level plus one, so a value
	 * of 3 sets level 2.
	 */
	public final void beginQuest() {
		this.game.screenId = 2;
		this.game.level = this.sideQuests[this.sideQuestIndex][4] - 1;
		this.game.pendingRefresh = true;
		this.stepProgress = 0;
		this.subStepProgress = 0;
	}

	public final void finishQuest() {
		this.game.dialogBox.showMessage("任务完成", "奖励：" + this.game.dialogBox.nameTable[this.sideQuests[this.sideQuestIndex][6]], "");
		this.game.rewardShown = true;
		this.game.questDirty = true;
		if (this.sideQuestIndex == 7) {
			this.quest7Done = 1;
		}

		// The reward id picks the grid: up to 88 goes to bagGrid, 89 to 152 to hexagramGrid and
		// anything higher to weaponGrid. For example, 120 lands in hexagramGrid.
		if (this.sideQuests[this.sideQuestIndex][6] <= 88) {
			this.game.enableItem(this.sideQuests[this.sideQuestIndex][6], 1, this.game.bagGrid);
		} else if (this.sideQuests[this.sideQuestIndex][6] >= 89 && this.sideQuests[this.sideQuestIndex][6] <= 152) {
			this.game.enableItem(this.sideQuests[this.sideQuestIndex][6], 1, this.game.hexagramGrid);
		} else {
			this.game.enableItem(this.sideQuests[this.sideQuestIndex][6], 1, this.game.weaponGrid);
		}

		// At state 4, neither updateFlags, which opens only state 0, nor findActiveQuest, which
		// needs state 1, picks the quest again.
		this.sideQuests[this.sideQuestIndex][0] = 4;
	}
}
