/*
 * Resets the shared GameWorld to its new-game values and moves state to and from two record
 * stores. The full game state goes as one record into "jianS3", and the SMS purchase flags plus a
 * progress counter go into "jian3Sms". Each write fills a byte buffer through DataOutputStream,
 * then replaces the store's record if one exists or adds the first one. resetGame can end by
 * calling saveGame(0). loadSaveFlag reads only the leading int of the "jianS3" record. Each method
 * catches any exception and only prints its stack trace.
 */
package com.game.level;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;

public final class GameSaveManager {
    GameWorld game;

    /**
     * Holds whichever store the current method opened; each method reopens its store by name
     * rather than reusing this one.
     */
    RecordStore store;

    public GameSaveManager(GameWorld game) {
        this.game = game;
    }

    /**
     * Puts every table and counter back to its new-game value. A saveImmediately of 1 then writes
     * that state to "jianS3" with save flag 0; any other value leaves the store untouched.
     */
    public final void resetGame(int saveImmediately) {
        this.game.state = 0;
        this.game.saveFlag = 0;
        this.game.deaths = 0;
        this.game.dialogBox.hotkey7Row = 0;
        this.game.dialogBox.hotkey9Row = 1;
        int idx;
        // Each actor is replaced by a new instance before reset(). Because reset() keeps slots,
        // dirs, targets and questMark, this is what makes those fields start from the
        // constructor's values instead of the last game's.
        for (idx = 0; idx < this.game.questActors.length; idx += 1) {
            this.game.questActors[idx] = null;
            this.game.questActors[idx] = new Actor();
            this.game.questActors[idx].reset();
        }
        for (idx = 0; idx < this.game.extraActors.length; idx += 1) {
            this.game.extraActors[idx] = null;
            this.game.extraActors[idx] = new Actor();
            this.game.extraActors[idx].reset();
        }
        for (idx = 0; idx < this.game.skillGrid.length; idx += 1) {
            this.game.skillGrid[idx][0] = 0;
            this.game.skillGrid[idx][1] = idx;
            this.game.skillGrid[idx][2] = -1;
        }
        for (idx = 0; idx < this.game.bagGrid.length; idx += 1) {
            this.game.bagGrid[idx][0] = 0;
            this.game.bagGrid[idx][1] = 0;
            this.game.bagGrid[idx][2] = 0;
            this.game.bagGrid[idx][3] = -1;
        }
        for (idx = 0; idx < this.game.weaponGrid.length; idx += 1) {
            this.game.weaponGrid[idx][0] = 0;
            this.game.weaponGrid[idx][1] = 0;
            this.game.weaponGrid[idx][2] = 0;
            this.game.weaponGrid[idx][3] = -1;
        }
        for (idx = 0; idx < this.game.hexagramGrid.length; idx += 1) {
            this.game.hexagramGrid[idx][0] = 0;
            this.game.hexagramGrid[idx][1] = 0;
            this.game.hexagramGrid[idx][2] = 0;
            this.game.hexagramGrid[idx][3] = -1;
        }
        for (idx = 0; idx < this.game.storyFlags.length; idx += 1) {
            this.game.storyFlags[idx] = 0;
        }
        this.game.gold = 0;
        this.game.dialogBox.currentMap = 0;
        this.game.dialogBox.storyIndex = -1;
        this.game.setSlot(0, -1, 0, -1, 0);
        this.game.setSlot(1, -1, 0, -1, 0);
        this.game.setSlot(2, -1, 0, -1, 0);
        this.game.setSlot(3, -1, 1, 0, 0);
        this.game.setSlot(4, -1, 0, -1, 0);
        this.game.setSlot(5, -1, 0, -1, 0);
        this.game.setSlot(6, -1, 0, -1, 0);
        this.game.setSlot(7, -1, 1, 0, 0);
        // The array has ten entries but only 0..8 are set, so stats[9] starts at 0. maxStats is
        // copied from this array next, so maxStats must not be longer than ten.
        int[] stats = new int[10];
        stats[0] = 1;
        stats[1] = 100;
        stats[2] = 50;
        stats[3] = 20;
        stats[4] = 20;
        stats[5] = 100;
        stats[6] = 100;
        stats[7] = 150;
        stats[8] = 5;
        this.game.playerStats = stats;
        for (idx = 0; idx < this.game.maxStats.length; idx += 1) {
            this.game.maxStats[idx] = this.game.playerStats[idx];
        }
        for (idx = 0; idx < this.game.unlocked.length; idx += 1) {
            this.game.unlocked[idx] = 1;
        }
        for (idx = 0; idx < this.game.dialogBox.mapVisited.length; idx += 1) {
            this.game.dialogBox.mapVisited[idx] = 0;
        }
        for (idx = 0; idx < this.game.unlockCounts.length; idx += 1) {
            this.game.unlockCounts[idx] = 0;
        }
        this.game.selected = 0;
        this.game.carry = 0;
        // This runs after weaponGrid is cleared above, so the item enabled here is the only one left
        // on in weaponGrid.
        this.game.enableItem(153, 1, this.game.weaponGrid);
        // Only actor 0 starts active. This relies on the loops above, since reset() has just
        // cleared active on every actor.
        this.game.questActors[0].active = true;
        this.game.updateEquip(0, 0, 0);
        // Stat 0 is forced back to 1 after updateEquip, so it is 1 when refreshEquip recomputes,
        // whatever updateEquip left there.
        this.game.playerStats[0] = 1;
        // This must run before the HUD limits are read, because those come from maxStats[1] and
        // maxStats[2].
        this.game.refreshEquip();
        this.game.hero.health = this.game.maxStats[1];
        this.game.hero.mp = this.game.maxStats[2];
        this.game.quests.currentIndex = 0;
        this.game.quests.nextIndex = 0;
        // Main quest 0 starts in state 2 and all others in 0. Only this column of each main quest
        // is saved.
        for (idx = 0; idx < this.game.quests.mainQuests.length; idx += 1) {
            if (idx == 0) {
                this.game.quests.mainQuests[idx][1] = 2;
            } else {
                this.game.quests.mainQuests[idx][1] = 0;
            }
        }
        for (idx = 0; idx < this.game.quests.sideQuests.length; idx += 1) {
            // Side quests 6, 10 and 11 start at 0 and the rest at 1; saveGame stores only this
            // column.
            if (idx == 6 || idx == 10 || idx == 11) {
                this.game.quests.sideQuests[idx][0] = 0;
            } else {
                this.game.quests.sideQuests[idx][0] = 1;
            }
        }
        for (idx = 0; idx < this.game.eventFlags.length; idx += 1) {
            this.game.eventFlags[idx] = 0;
        }
        // Only the weapon purchase records (6..10) are cleared on a new game
        for (idx = 0; idx < this.game.smsState.received.length; idx += 1) {
            // These entries are cleared in memory only; they reach "jian3Sms" only when
            // saveSmsRecords runs.
            if (idx >= 6 && idx <= 10) {
                this.game.smsState.received[idx] = 0;
            }
        }
        this.game.quests.lastSelectedIndex = 0;
        this.game.difficulty = 0;
        this.game.timeLimit = 40;
        this.game.dialogBox.equippedIndex = 0;
        this.game.lives = 0;
        this.game.level = 0;
        this.game.timers[0] = 0;
        this.game.timers[1] = 0;
        // Passing 0 stores a save flag that loadSaveFlag reads back as 0.
        if (saveImmediately == 1) {
            this.saveGame(0);
        }
    }

    /**
     * Writes one byte per received entry, then progress as an int. loadSmsRecords reads the same
     * layout, so received must have the same length at both ends. writeByte keeps only the low
     * eight bits of each value.
     */
    public final void saveSmsRecords() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            for (int i = 0; i < this.game.smsState.received.length; i++) {
                out.writeByte(this.game.smsState.received[i]);
            }
            out.writeInt(this.game.smsState.progress);
            this.store = RecordStore.openRecordStore("jian3Sms");
            // A non-zero getNumRecords() replaces the existing record. Otherwise the first record
            // is added, so the store keeps a single entry.
            if (this.store.getNumRecords() != 0) {
                this.store.setRecord(buffer.toByteArray(), buffer.toByteArray().length);
            } else {
                this.store.addRecord(buffer.toByteArray(), buffer.toByteArray().length);
            }
            this.store.closeRecordStore();
            out.close();
            buffer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the whole game state as one record in the "jianS3" store. The leading int is the save
     * flag, which loadSaveFlag reads back alone. Every array is written at its current length, so
     * resizing any table makes older saves read out of step.
     */
    public final void saveGame(int flag) {
        try {
            // flag becomes the stored save flag. loadSaveFlag maps 1 to 1 and any other value to 0.
            this.game.saveFlag = flag;
            // saveFlag is updated before any I/O, so it keeps the new value even when a write
            // below throws and no record is stored.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);

            out.writeInt(this.game.saveFlag);
            // Each item grid row goes out as four ints. A row with fewer than four columns throws,
            // and the catch below drops the whole save.
            for (int i = 0; i < this.game.bagGrid.length; i++) {
                out.writeInt(this.game.bagGrid[i][0]);
                out.writeInt(this.game.bagGrid[i][1]);
                out.writeInt(this.game.bagGrid[i][2]);
                out.writeInt(this.game.bagGrid[i][3]);
            }
            for (int i = 0; i < this.game.weaponGrid.length; i++) {
                out.writeInt(this.game.weaponGrid[i][0]);
                out.writeInt(this.game.weaponGrid[i][1]);
                out.writeInt(this.game.weaponGrid[i][2]);
                out.writeInt(this.game.weaponGrid[i][3]);
            }
            for (int i = 0; i < this.game.hexagramGrid.length; i++) {
                out.writeInt(this.game.hexagramGrid[i][0]);
                out.writeInt(this.game.hexagramGrid[i][1]);
                out.writeInt(this.game.hexagramGrid[i][2]);
                out.writeInt(this.game.hexagramGrid[i][3]);
            }
            out.writeInt(this.game.gold);
            out.writeInt(this.game.deaths);
            // playerStats is written at its own length, which is ten after resetGame.
            for (int i = 0; i < this.game.playerStats.length; i++) {
                out.writeInt(this.game.playerStats[i]);
            }
            out.writeInt(this.game.selected);
            for (int i = 0; i < this.game.unlocked.length; i++) {
                out.writeInt(this.game.unlocked[i]);
            }
            out.writeInt(this.game.quests.currentIndex);
            out.writeInt(this.game.quests.nextIndex);
            // Quest states are written as shorts, so values outside -32768..32767 lose their high
            // bits.
            for (int i = 0; i < this.game.quests.mainQuests.length; i++) {
                out.writeShort(this.game.quests.mainQuests[i][1]);
            }
            for (int i = 0; i < this.game.quests.sideQuests.length; i++) {
                out.writeShort(this.game.quests.sideQuests[i][0]);
            }
            for (int i = 0; i < this.game.eventFlags.length; i++) {
                out.writeInt(this.game.eventFlags[i]);
            }
            out.writeInt(this.game.quests.lastSelectedIndex);
            // difficulty is written as a byte, so only -128..127 survive a readByte unchanged; for
            // example, 200 would come back as -56.
            out.writeByte(this.game.difficulty);
            out.writeInt(this.game.timeLimit);
            out.writeInt(this.game.dialogBox.equippedIndex);
            out.writeInt(this.game.lives);
            out.writeInt(this.game.level);
            for (int i = 0; i < this.game.dialogBox.mapVisited.length; i++) {
                out.writeByte(this.game.dialogBox.mapVisited[i]);
            }
            out.writeInt(this.game.stageId);
            // Skill rows are written from columns 0, 2, 3 and 4, skipping column 1. Each row
            // therefore needs at least five entries, or the write throws and nothing is stored.
            for (int i = 0; i < this.game.skillGrid.length; i++) {
                out.writeInt(this.game.skillGrid[i][0]);
                out.writeInt(this.game.skillGrid[i][2]);
                out.writeInt(this.game.skillGrid[i][3]);
                out.writeInt(this.game.skillGrid[i][4]);
            }
            out.writeInt(this.game.dialogBox.hotkey7Row);
            out.writeInt(this.game.dialogBox.hotkey9Row);
            for (int i = 0; i < this.game.storyFlags.length; i++) {
                out.writeByte(this.game.storyFlags[i]);
            }
            for (int i = 0; i < this.game.rewardA.length; i++) {
                out.writeInt(this.game.rewardA[i]);
            }
            for (int i = 0; i < this.game.rewardB.length; i++) {
                out.writeInt(this.game.rewardB[i]);
            }
            for (int i = 0; i < this.game.rewardC.length; i++) {
                out.writeInt(this.game.rewardC[i]);
            }
            out.writeInt(this.game.rewardCount);
            out.writeByte(this.game.rewardMode);
            out.writeInt(this.game.dialogBox.maxUnlockedMap);
            for (int i = 0; i < this.game.unlockCounts.length; i++) {
                out.writeInt(this.game.unlockCounts[i]);
            }
            // storyIndex is stored as a byte, so its reset value of -1 fits.
            out.writeByte(this.game.dialogBox.storyIndex);
            out.writeInt(this.game.dialogBox.currentMap);
            // An actor adds extra data only when its kind is 1. A reader must check kind before
            // reading the active flag, questMark and the two count-long lists.
            for (int i = 0; i < this.game.questActors.length; i++) {
                // actorKinds is indexed by actor position, so it must be at least as long as
                // questActors.
                out.writeInt(this.game.actorKinds[i]);
                out.writeInt(this.game.questActors[i].kind);
                if (this.game.questActors[i].kind == 1) {
                    out.writeBoolean(this.game.questActors[i].active);
                    out.writeInt(this.game.questActors[i].questMark);
                    // count itself is not written, but it bounds both loops. It must be at most 4,
                    // and each slots[j] must be a row of targets (0..7). Example: count 2 with
                    // slots {3, 5} writes 3, targets[3][0], 5, targets[5][1], then dirs[0][0..2]
                    // and dirs[1][0..2].
                    for (int j = 0; j < this.game.questActors[i].count; j++) {
                        out.writeInt(this.game.questActors[i].slots[j]);
                        out.writeInt(this.game.questActors[i].targets[this.game.questActors[i].slots[j]][j]);
                    }
                    for (int j = 0; j < this.game.questActors[i].count; j++) {
                        out.writeInt(this.game.questActors[i].dirs[j][0]);
                        out.writeInt(this.game.questActors[i].dirs[j][1]);
                        out.writeInt(this.game.questActors[i].dirs[j][2]);
                    }
                }
            }
            // The timers end the record, so a reader reaches them only after consuming every
            // earlier field in this exact order.
            out.writeInt(this.game.timers[0]);
            out.writeInt(this.game.timers[1]);
            this.store = RecordStore.openRecordStore("jianS3");
            if (this.store.getNumRecords() != 0) {
                this.store.setRecord(buffer.toByteArray(), buffer.toByteArray().length);
            } else {
                this.store.addRecord(buffer.toByteArray(), buffer.toByteArray().length);
            }
            this.store.closeRecordStore();
            out.close();
            buffer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads only the first int of the "jianS3" record. A value of 1 sets saveFlag to 1; any other
     * value, or an empty store, sets 0. If an exception is thrown, saveFlag keeps its previous
     * value.
     */
    public final void loadSaveFlag() {
        try {
            this.store = RecordStore.openRecordStore("jianS3");
            if (this.store.getNumRecords() != 0) {
                ByteArrayInputStream buffer = new ByteArrayInputStream(this.store.getRecord());
                if (new DataInputStream(buffer).readInt() == 1) {
                    this.game.saveFlag = 1;
                } else {
                    this.game.saveFlag = 0;
                }
            } else {
                this.game.saveFlag = 0;
            }
            this.store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores received and progress in the order saveSmsRecords wrote them, and an empty store
     * leaves both unchanged. If the record is too short, the bytes already read stay assigned and
     * the exception is printed.
     */
    public final void loadSmsRecords() {
        try {
            this.store = RecordStore.openRecordStore("jian3Sms");
            if (this.store.getNumRecords() != 0) {
                ByteArrayInputStream buffer = new ByteArrayInputStream(this.store.getRecord());
                DataInputStream input = new DataInputStream(buffer);
                for (int i = 0; i < this.game.smsState.received.length; i++) {
                    this.game.smsState.received[i] = input.readByte();
                }
                this.game.smsState.progress = input.readInt();
                input.close();
                buffer.close();
            }
            this.store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
