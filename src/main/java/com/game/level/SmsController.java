/*
 * Runs the SMS purchase flow for paid items and gift packs. selectAction checks the action id
 * against the per-action received flags and may switch to screen 35 with a purchase layout,
 * remembering the previous screen and the action. handleResult then grants that action's reward if
 * the send succeeded, updates received and progress, and reports the outcome in a text box.
 * handleResult acts only when state is 1; it sets state 2 after a failed send and 3 after a
 * completed one.
 */
package com.game.level;

public final class SmsController {
    GameWorld game;
    int flag = 0;
    public int action = 0;
    public int state = 0;
    /**
     * Indexed by action id, with 6..10 used for the weapon offer by level and 11 for action 7. A
     * non-zero entry makes selectAction ignore ids 0, 3..5, 12 and 13.
     */
    public byte[] received = new byte[14];

    byte[] counts = new byte[]{2, 1, 1, 2, 1};
    int wuqiSent;
    int level;
    private int index = 0;
    /**
     * Grows by 2 for each successful action except 5, 12 and 13. Those gift packs get flagged only
     * once progress reaches 5, 9 and 15.
     */
    int progress;
    int pending;
    int savedState;
    int tier;
    int counter;
    /**
     * Action 4 enables each code plus 88 in hexagramGrid: items 131, 150, 151, 91 and 92.
     */
    int[] codes = new int[]{43, 62, 63, 3, 4};
    /**
     * Only row 1 is read. Minus 1, it picks the shop weapon shown for a level; plus 152, it gives
     * the weapon granted. Level must therefore be 0..4.
     */
    int[][] offsets = new int[][]{new int[]{51, 52, 53, 54, 66}, new int[]{8, 16, 24, 32, 40}};

    public SmsController(GameWorld gameApp) {
        this.game = gameApp;
    }

    private void showSendSuccess() {
        this.game.dialogBox.statusUi.findItem("textbox0").setText("短信发送成功，共" + this.counts[this.action] + "条，已发送" + this.received[this.index] + "条。是否继续发送？");
    }

    public final void showSaveMessage() {
        if (this.action == 0 || this.action == 3) {
            this.game.dialogBox.statusUi.findItem("textbox0").setText("短信发送成功，游戏已保存，请注意保存游戏进度，重新开始游戏此功能不再需要付费，请继续享受精彩游戏！");
        } else if (this.action == 5 || this.action == 12 || this.action == 13) {
            this.game.dialogBox.statusUi.findItem("textbox0").setText("礼包领取成功，请注意保存游戏进度，重新开始游戏礼包将不能再被领取，请继续享受精彩游戏！");
        } else {
            this.game.dialogBox.statusUi.findItem("textbox0").setText("短信发送成功，游戏已保存，请注意保存游戏进度，请继续享受精彩游戏！");
        }
    }

    public final void showSendFailed() {
        this.game.dialogBox.statusUi.findItem("textbox0").setText("短信发送失败，未收取您的费用，请重新发送。");
    }

    /**
     * Ids 1, 2 and 7 always open "smsstate.uid". Ids 0, 3..5, 12 and 13 open it only while their
     * received entry is 0. Ids 6, 8..11 and negative ids take the first branch, where only 6 with
     * wuqiSent not 1 does anything. Example: selectAction(4) opens the screen if received[4] is 0
     * and does nothing if it is 1. An id of 14 or more indexes past received and throws.
     */
    public final void selectAction(int actionId) {
        // The record for actionId is read whenever actionId >= 3 (non-short-circuit '|')
        if ((actionId <= 0 || actionId > 2) && ((actionId != 0 || this.received[0] != 0) && ((actionId < 3 || (actionId > 5 | this.received[actionId] != 0)) && (actionId != 7 && ((actionId != 12 && actionId != 13) || this.received[actionId] != 0))))) {
            if (actionId == 6 && this.wuqiSent != 1) {
                this.savedState = this.game.screenId;
                this.game.screenId = 35;
                this.state = 0;
                this.action = actionId;
                // The last shop slot gets weapon offsets[1][level] - 1; for example, level 2 gives
                // 24 - 1 = 23.
                this.game.shopWeapons[this.game.shopWeapons.length - 1].reset();
                this.game.setShopWeapon(this.game.shopWeapons.length - 1, this.offsets[1][this.game.smsState.level] - 1);
                this.game.dialogBox.loadStatusUi("smswuqi.uid");
            }
        } else {
            this.savedState = this.game.screenId;
            this.game.screenId = 35;
            this.state = 0;
            this.action = actionId;
            this.game.dialogBox.loadStatusUi("smsstate.uid");
        }
    }

    public final void handleResult(boolean success) {
        if (this.state == 1) {
            if (success) {
                this.index = 0;
                if (this.action == 0) {
                    this.received[0] = 1;
                    System.out.println("dsd");
                } else if (this.action == 1) {
                    this.game.gold += 20000;
                    this.game.refreshMoney();
                    this.received[1] = 1;
                } else if (this.action == 2) {
                    GameWorld gameApp = this.game;
                    gameApp.cutscene = true;
                    this.game.hero.action = 0;
                    // Example: stat 0 at 95 becomes 101 and is clamped to 99; at 99 or above, the
                    // addition is skipped.
                    if (this.game.playerStats[0] < 99) {
                        this.game.playerStats[0] = this.game.playerStats[0] + 6;
                    }
                    if (this.game.playerStats[0] > 99) {
                        this.game.playerStats[0] = 99;
                    }
                    this.game.refreshEquip();
                    this.game.hero.health = this.game.maxStats[1];
                    this.game.hero.mp = this.game.maxStats[2];
                    this.received[2] = 1;
                } else if (this.action == 3) {
                    this.game.setSlot(1, -1, 1, -1, 1);
                    this.game.counters[39] = 2;
                    this.received[3] = 1;
                } else if (this.action == 4) {
                    int idx = 0;
                    while (idx < this.codes.length) {
                        this.game.enableItem(this.codes[idx] + 88, 1, this.game.hexagramGrid);
                        idx += 1;
                    }
                    this.received[4] = 1;
                } else if (this.action == 5) {
                    this.game.gold += 3000;
                    this.game.applyEffect(0, this.game.baseValue, this.game.bagGrid, 20);
                    this.game.applyEffect(3, this.game.baseValue, this.game.bagGrid, 20);
                    this.game.applyEffect(6, 99, this.game.bagGrid, 30);
                    this.game.applyEffect(7, 99, this.game.bagGrid, 30);
                    System.out.println("smsType1" + this.action);
                } else if (this.action == 6) {
                    // this.level picks the weapon and its flag. Level 0 enables 8 + 152 = 160 and
                    // marks received[6]; level 4 enables 192 and marks received[10].
                    this.game.enableItem(this.offsets[1][this.level] + 152, 1, this.game.weaponGrid);
                    this.wuqiSent = 1;
                    this.received[this.level + 6] = 1;
                    System.out.println("smsType2" + this.action);
                } else if (this.action == 7) {
                    this.game.hero.health = this.game.maxStats[1];
                    this.game.hero.mp = this.game.maxStats[2];
                    this.game.cutscene = true;
                    this.game.freeze = true;
                    this.game.hero.action = 0;
                    this.game.mapLocked = false;
                    this.received[11] = 0;
                    System.out.println("smsType3" + this.action);
                } else if (this.action == 12) {
                    this.game.gold += 5000;
                    this.game.applyEffect(1, this.game.baseValue, this.game.bagGrid, 50);
                    this.game.applyEffect(4, this.game.baseValue, this.game.bagGrid, 50);
                    this.game.applyEffect(6, 99, this.game.bagGrid, 50);
                    this.game.applyEffect(7, 99, this.game.bagGrid, 50);
                } else if (this.action == 13) {
                    this.game.gold += 10000;
                    this.game.applyEffect(2, this.game.baseValue, this.game.bagGrid, 50);
                    this.game.applyEffect(5, this.game.baseValue, this.game.bagGrid, 50);
                    this.game.applyEffect(6, 99, this.game.bagGrid, 99);
                    this.game.applyEffect(7, 99, this.game.bagGrid, 99);
                }
                if (this.action != -1) {
                    this.state = 3;
                    if (this.action != 5 && this.action != 12 && this.action != 13) {
                        // Example: actions 0 and 3 bring progress to 4, below the 5 pack 5 needs,
                        // so it stays on offer until another paid action lifts progress to 6.
                        this.progress += 2;
                    }
                    if (this.action == 7) {
                        this.received[11] = 0;
                        System.out.println("smsType4" + this.action);
                    } else if (this.action == 1 || this.action == 2) {
                        this.received[this.action] = 0;
                    } else if (this.action == 5) {
                        if (this.progress >= 5) {
                            this.received[5] = 1;
                        }
                    } else if (this.action == 12) {
                        if (this.progress >= 9) {
                            this.received[12] = 1;
                        }
                    } else if (this.action == 13 && this.progress >= 15) {
                        this.received[13] = 1;
                    }
                    showSaveMessage();
                } else {
                    this.state = 4;
                    showSendSuccess();
                }
                // Any exception from the sound is only printed and does not undo the reward
                // already granted.
                try {
                    if (this.action != -1) {
                        this.game.sfx.playSound(1);
                        this.game.sfx.stop();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                this.state = 2;
                showSendFailed();
            }
        }
    }
}
