package com.game.level;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Persists game progress and purchase records into two stores named "jianS3" and "jian3Sms". Each
 * store holds one flat DataOutputStream record, so write order and field widths must match between
 * each save and its load.
 */
public final class GameSaveManager {
    GameWorld game;

    javax.microedition.a.a_2 store;

    public GameSaveManager(GameWorld game) {
        this.game = game;
    }

    /**
     * Restores every field to new-game values. Pass 1 to write the fresh state to the "jianS3"
     * store at once with save flag 0; any other value leaves the stored game untouched.
     */
    public final void resetGame(int saveImmediately) {
        this.game.state = 0;
        this.game.saveFlag = 0;
        this.game.deaths = 0;
        this.game.player.stageStart = 0;
        this.game.player.stageCount = 1;
        int idx;
        for (idx = 0; idx < this.game.actors.length; idx += 1) {
            this.game.actors[idx] = null;
            this.game.actors[idx] = new Actor();
            this.game.actors[idx].reset();
        }
        for (idx = 0; idx < this.game.enemies.length; idx += 1) {
            this.game.enemies[idx] = null;
            this.game.enemies[idx] = new Actor();
            this.game.enemies[idx].reset();
        }
        for (idx = 0; idx < this.game.slots.length; idx += 1) {
            this.game.slots[idx][0] = 0;
            this.game.slots[idx][1] = idx;
            this.game.slots[idx][2] = -1;
        }
        for (idx = 0; idx < this.game.tableA.length; idx += 1) {
            this.game.tableA[idx][0] = 0;
            this.game.tableA[idx][1] = 0;
            this.game.tableA[idx][2] = 0;
            this.game.tableA[idx][3] = -1;
        }
        for (idx = 0; idx < this.game.tableB.length; idx += 1) {
            this.game.tableB[idx][0] = 0;
            this.game.tableB[idx][1] = 0;
            this.game.tableB[idx][2] = 0;
            this.game.tableB[idx][3] = -1;
        }
        for (idx = 0; idx < this.game.tableC.length; idx += 1) {
            this.game.tableC[idx][0] = 0;
            this.game.tableC[idx][1] = 0;
            this.game.tableC[idx][2] = 0;
            this.game.tableC[idx][3] = -1;
        }
        for (idx = 0; idx < this.game.flags.length; idx += 1) {
            this.game.flags[idx] = 0;
        }
        this.game.gold = 0;
        this.game.player.spriteTop = 0;
        this.game.player.attackRight = -1;
        // Slots 3 and 7 get different arguments from the rest; every other listed slot gets the
        // same -1, 0, -1, 0 pattern.
        this.game.setSlot(0, -1, 0, -1, 0);
        this.game.setSlot(1, -1, 0, -1, 0);
        this.game.setSlot(2, -1, 0, -1, 0);
        this.game.setSlot(3, -1, 1, 0, 0);
        this.game.setSlot(4, -1, 0, -1, 0);
        this.game.setSlot(5, -1, 0, -1, 0);
        this.game.setSlot(6, -1, 0, -1, 0);
        this.game.setSlot(7, -1, 1, 0, 0);
        GameWorld gameWorld = this.game;
        // The array has ten entries but only 0..8 are set, so values[9] starts at 0. maxValues is
        // copied from this array next, so maxValues must not be longer than ten.
        int[] i = new int[10];
        i[0] = 1;
        i[1] = 100;
        i[2] = 50;
        i[3] = 20;
        i[4] = 20;
        i[5] = 100;
        i[6] = 100;
        i[7] = 150;
        i[8] = 5;
        gameWorld.values = i;
        for (idx = 0; idx < this.game.maxValues.length; idx += 1) {
            this.game.maxValues[idx] = this.game.values[idx];
        }
        for (idx = 0; idx < this.game.unlocked.length; idx += 1) {
            this.game.unlocked[idx] = 1;
        }
        for (idx = 0; idx < this.game.player.facingLocked.length; idx += 1) {
            this.game.player.facingLocked[idx] = 0;
        }
        for (idx = 0; idx < this.game.counters.length; idx += 1) {
            this.game.counters[idx] = 0;
        }
        this.game.selected = 0;
        this.game.carry = 0;
        // This runs after tableB is cleared above, so the item enabled here is the only one left
        // on in tableB.
        this.game.enableItem(153, 1, this.game.tableB);
        this.game.actors[0].active = true;
        this.game.unlockSlot(0, 0, 0);
        this.game.values[0] = 1;
        // This must run before the HUD limits are read, because those come from maxValues[1] and
        // maxValues[2].
        this.game.refreshStats();
        this.game.hud.hudMaxA = this.game.maxValues[1];
        this.game.hud.hudMaxB = this.game.maxValues[2];
        this.game.quests.currentIndex = 0;
        this.game.quests.nextIndex = 0;
        for (idx = 0; idx < this.game.quests.questData.length; idx += 1) {
            // Only quest 0 starts with status 2; every other quest starts at 0.
            if (idx == 0) {
                this.game.quests.questData[idx][1] = 2;
            } else {
                this.game.quests.questData[idx][1] = 0;
            }
        }
        for (idx = 0; idx < this.game.quests.questList.length; idx += 1) {
            // Entries 6, 10 and 11 start at 0 and all others at 1.
            if (idx == 6 || idx == 10 || idx == 11) {
                this.game.quests.questList[idx][0] = 0;
            } else {
                this.game.quests.questList[idx][0] = 1;
            }
        }
        for (idx = 0; idx < this.game.events.length; idx += 1) {
            this.game.events[idx] = 0;
        }
        // Only the weapon purchase records (6..10) are cleared on a new game
        for (idx = 0; idx < this.game.sms.received.length; idx += 1) {
            if (idx >= 6 && idx <= 10) {
                this.game.sms.received[idx] = 0;
            }
        }
        this.game.quests.lastSelectedIndex = 0;
        this.game.difficulty = 0;
        this.game.timeLimit = 40;
        this.game.player.weapon = 0;
        this.game.lives = 0;
        this.game.level = 0;
        this.game.timers[0] = 0;
        this.game.timers[1] = 0;
        if (saveImmediately == 1) {
            this.saveGame(0);
        }
    }

    /**
     * Writes every received byte followed by the progress int. loadSmsRecords reads back the same
     * order and widths, so change both together. Errors are printed and the store is left as it
     * was.
     */
    public final void saveSmsRecords() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            for (int i = 0; i < this.game.sms.received.length; i++) {
                out.writeByte(this.game.sms.received[i]);
            }
            out.writeInt(this.game.sms.progress);
            this.store = javax.microedition.a.a_2.a("jian3Sms");
            // A non-zero result from b() replaces the existing record. Otherwise the first record
            // is added, so the store keeps a single entry.
            if (this.store.b() != 0) {
                this.store.b(buffer.toByteArray(), buffer.toByteArray().length);
            } else {
                this.store.a(buffer.toByteArray(), buffer.toByteArray().length);
            }
            this.store.a();
            out.close();
            buffer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the whole game state as one record in the "jianS3" store. The leading int is the save
     * flag, which loadSmsFlag reads back alone. Every array is written at its current length, so
     * resizing any table makes older saves read out of step.
     */
    public final void saveGame(int saveIndex) {
        try {
            // saveIndex becomes the stored flag. loadSmsFlag maps 1 to 1 and any other value to 0.
            this.game.saveFlag = saveIndex;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);

            out.writeInt(this.game.saveFlag);
            for (int i = 0; i < this.game.tableA.length; i++) {
                out.writeInt(this.game.tableA[i][0]);
                out.writeInt(this.game.tableA[i][1]);
                out.writeInt(this.game.tableA[i][2]);
                out.writeInt(this.game.tableA[i][3]);
            }
            for (int i = 0; i < this.game.tableB.length; i++) {
                out.writeInt(this.game.tableB[i][0]);
                out.writeInt(this.game.tableB[i][1]);
                out.writeInt(this.game.tableB[i][2]);
                out.writeInt(this.game.tableB[i][3]);
            }
            for (int i = 0; i < this.game.tableC.length; i++) {
                out.writeInt(this.game.tableC[i][0]);
                out.writeInt(this.game.tableC[i][1]);
                out.writeInt(this.game.tableC[i][2]);
                out.writeInt(this.game.tableC[i][3]);
            }
            out.writeInt(this.game.gold);
            out.writeInt(this.game.deaths);
            for (int i = 0; i < this.game.values.length; i++) {
                out.writeInt(this.game.values[i]);
            }
            out.writeInt(this.game.selected);
            for (int i = 0; i < this.game.unlocked.length; i++) {
                out.writeInt(this.game.unlocked[i]);
            }
            out.writeInt(this.game.quests.currentIndex);
            out.writeInt(this.game.quests.nextIndex);
            for (int i = 0; i < this.game.quests.questData.length; i++) {
                // Only column 1 of each quest entry is saved, as a short. Values outside the short
                // range come back truncated.
                out.writeShort(this.game.quests.questData[i][1]);
            }
            for (int i = 0; i < this.game.quests.questList.length; i++) {
                out.writeShort(this.game.quests.questList[i][0]);
            }
            for (int i = 0; i < this.game.events.length; i++) {
                out.writeInt(this.game.events[i]);
            }
            out.writeInt(this.game.quests.lastSelectedIndex);
            // A byte field. Only the low 8 bits of difficulty survive.
            out.writeByte(this.game.difficulty);
            out.writeInt(this.game.timeLimit);
            out.writeInt(this.game.player.weapon);
            out.writeInt(this.game.lives);
            out.writeInt(this.game.level);
            for (int i = 0; i < this.game.player.facingLocked.length; i++) {
                out.writeByte(this.game.player.facingLocked[i]);
            }
            out.writeInt(this.game.stageId);
            // Column 1 of each slot is skipped. resetGame fills it with the slot's own index.
            for (int i = 0; i < this.game.slots.length; i++) {
                out.writeInt(this.game.slots[i][0]);
                out.writeInt(this.game.slots[i][2]);
                out.writeInt(this.game.slots[i][3]);
                out.writeInt(this.game.slots[i][4]);
            }
            out.writeInt(this.game.player.stageStart);
            out.writeInt(this.game.player.stageCount);
            for (int i = 0; i < this.game.flags.length; i++) {
                out.writeByte(this.game.flags[i]);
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
            out.writeInt(this.game.player.spriteLeft);
            for (int i = 0; i < this.game.counters.length; i++) {
                out.writeInt(this.game.counters[i]);
            }
            // attackRight is stored as a byte, so its reset value of -1 fits.
            out.writeByte(this.game.player.attackRight);
            out.writeInt(this.game.player.spriteTop);
            // An actor adds extra data only when its kind is 1. A reader must check kind before
            // reading the active flag, turns and the two count-long lists.
            for (int i = 0; i < this.game.actors.length; i++) {
                out.writeInt(this.game.actorKinds[i]);
                out.writeInt(this.game.actors[i].kind);
                if (this.game.actors[i].kind == 1) {
                    out.writeBoolean(this.game.actors[i].active);
                    out.writeInt(this.game.actors[i].turns);
                    for (int j = 0; j < this.game.actors[i].count; j++) {
                        out.writeInt(this.game.actors[i].slots[j]);
                        // The value written pairs the slot number at j with column j of targets.
                        // This needs slots[j] < 8 and count <= 4.
                        out.writeInt(this.game.actors[i].targets[this.game.actors[i].slots[j]][j]);
                    }
                    for (int j = 0; j < this.game.actors[i].count; j++) {
                        out.writeInt(this.game.actors[i].dirs[j][0]);
                        out.writeInt(this.game.actors[i].dirs[j][1]);
                        out.writeInt(this.game.actors[i].dirs[j][2]);
                    }
                }
            }
            out.writeInt(this.game.timers[0]);
            out.writeInt(this.game.timers[1]);
            this.store = javax.microedition.a.a_2.a("jianS3");
            if (this.store.b() != 0) {
                this.store.b(buffer.toByteArray(), buffer.toByteArray().length);
            } else {
                this.store.a(buffer.toByteArray(), buffer.toByteArray().length);
            }
            this.store.a();
            out.close();
            buffer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads only the first int of the game record, which saveGame writes as the save flag. With no
     * record, or any value other than 1, the flag becomes 0.
     */
    public final void loadSmsFlag() {
        try {
            this.store = javax.microedition.a.a_2.a("jianS3");
            if (this.store.b() != 0) {
                ByteArrayInputStream buffer = new ByteArrayInputStream(this.store.c());
                if (new DataInputStream(buffer).readInt() == 1) {
                    this.game.saveFlag = 1;
                } else {
                    this.game.saveFlag = 0;
                }
            } else {
                this.game.saveFlag = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the same layout that saveSmsRecords writes. If the store is empty, received and
     * progress keep their current values.
     */
    public final void loadSmsRecords() {
        try {
            this.store = javax.microedition.a.a_2.a("jian3Sms");
            if (this.store.b() != 0) {
                ByteArrayInputStream buffer = new ByteArrayInputStream(this.store.c());
                DataInputStream input = new DataInputStream(buffer);
                for (int i = 0; i < this.game.sms.received.length; i++) {
                    this.game.sms.received[i] = input.readByte();
                }
                this.game.sms.progress = input.readInt();
                input.close();
                buffer.close();
            }
            this.store.a();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
