package com.game.level;

/** One weapon record: an owned weapon (GameWorld.weapons) or a shop entry (GameWorld.shopWeapons). */
public final class Weapon {
	int typeId;
	int category;
	int quality;
	int requiredLevel;
	int physicalAttack;
	int magicAttack;
	int slotCount;
	/** Bonus category (index into rewardA/rewardB) of each inlay slot. */
	int[] slotBonus = new int[6];
	/** [slot][0] -1 empty / 1 filled, [slot][1] hexagram id 89..152. */
	int[][] slots = new int[6][2];
	/** [bonus][slot] 1 when the slot's bonus is active, -1 otherwise. */
	int[][] bonusFlags = new int[4][6];
	boolean equipped;
	int levelWaived;

	public Weapon() {
		reset();
	}

	/**
	 * Returns the record to an empty weapon: every number 0, unequipped, each slot empty (-1) with
	 * hexagram 0, and every bonus flag inactive (-1).
	 */
	public final void reset() {
		typeId = 0;
		category = 0;
		quality = 0;
		requiredLevel = 0;
		physicalAttack = 0;
		magicAttack = 0;
		slotCount = 0;
		equipped = false;
		levelWaived = 0;
		// slots.length also bounds slotBonus, so both arrays must keep the same length of 6.
		for (int i = 0; i < slots.length; i++) {
			slotBonus[i] = 0;
			slots[i][0] = -1;
			slots[i][1] = 0;
		}
		for (int i = 0; i < bonusFlags.length; i++) {
			for (int j = 0; j < bonusFlags[i].length; j++) {
				bonusFlags[i][j] = -1;
			}
		}
	}
}
