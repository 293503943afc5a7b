/*
 * Builds one level from its binary map resource, loads the assets it needs over a sequence of
 * calls, then moves the camera and draws decorations while the level runs. loadLevel is called
 * repeatedly with game.counters[0] as the step. Step 1 releases the previous level's data, parses
 * the map into layers, a ground grid, triggers, actors, map objects and NPCs on the shared
 * GameWorld, and places the hero and camera. Every other step goes to loadStageAssets, which fills
 * one group of frame tables and images per call, and loadLevel advances the step only while
 * game.screenId is 2. During play, updateCamera moves the view toward the hero and then applies
 * updateShake, and drawDecorations relies on the tile sizes measured in loading step 5.
 */
package com.game.level;

import com.emulator.core.ResourceLoader;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

/**
 * Keeps the three map layers it parses (tiles, back decorations, decorations) in its own fields
 * and writes all other level state into game; numbers compared with level + 1 are stage numbers,
 * one more than game.level.
 */
public final class LevelLoader {
    /**
     * Scratch slot index equal to a levelRoles entry plus 2, so a level's role ids land at index 2
     * and above in the role arrays, the range releaseResources clears.
     */
    private int roleSlot;
    /**
     * Decoration layer rows of [type plus style offset, x, y, flip code] from map group 2;
     * releaseResources sets it to null and it stays null when the next map has no group 2 records,
     * which drawDecorations treats as nothing to draw.
     */
    private short[][] mapDecorations;
    /**
     * Map file stream, open only while step 1 parses the map; it is set back to null after the
     * data stream wrapping it is closed.
     */
    private InputStream mapStream;
    private int cameraMaxY;
    /**
     * Point on the hero that updateCamera tries to keep at x 320 of the 640-pixel view: 4 pixels
     * in from the hero's x when facing is 1, 4 pixels in from x + heroWidth otherwise.
     */
    private int targetCameraX;
    /**
     * Vertical follow margins, reset to 8 and 0 on each unlocked updateCamera call; added to 180
     * they give the 188-pixel line below cameraY at which the hero is kept.
     */
    private int cameraMarginV;
    private int cameraMarginW;
    private int tempX;
    private int tempY;
    private int tempZ;
    /**
     * Added to every back decoration type by the map's stageKind, which indexes this 7-entry table
     * from 0 to 6; with stageKind 1 a stored type 2 becomes 13.
     */
    private     byte[]    backDecorationOffsets = {0, 11, 1, 2, 3, 1, 3};
    /**
     * Same for the decoration layer: stageKind 2 adds 8 and stageKind 5 adds 11, while styles 0,
     * 1, 3, 4 and 6 leave ids unchanged.
     */
    private     byte[]    decorationOffsets = {0, 0, 8, 0, 0, 11, 0};
    byte[][] attackTable = {{}, {10, 19}, {}, {12, 12}, {8, 8}, {}, {}};
    /**
     * Stage numbers whose load turns on bossMode with fightPhase and bossStep at 0;
     * releaseResources clears bossMode first, so every other stage loads with it off.
     */
    private     byte[]    stageLevels = {7, 13, 19, 25, 31, 40};
    /**
     * Head image numbers loaded in step 10 for stages 70 to 82, the row being level - 69: stage 73
     * (level 72) uses row 3 and loads /head/4, and empty rows load nothing.
     */
    private     byte[][]  headIndexTable = {{5}, {5, 6}, {3, 6}, {4}, {}, {4}, {4}, {4, 6}, {3, 4}, {}, {4}, {3, 4, 6}, {}};
    byte[][] itemTable = {{}, {0, 1, 2, 3, 4, 24, 25}, {0, 1, 4, 5, 10, 11}, {0, 1, 2, 34, 5, 12, 13}, {0, 1, 2, 3, 4, 8, 13}, {-1}, {0, 1, 2, 3, 4, 5, 6, 7}};
    /**
     * Each non-empty row other than row 5 equals the last four entries of the same itemTable row,
     * and row 5 holds only -1 in both tables.
     */
    byte[][] effectIdTable = {{}, {3, 4, 24, 25}, {4, 5, 10, 11}, {34, 5, 12, 13}, {3, 4, 8, 13}, {-1}, {4, 5, 6, 7}};
    // Difficulty level used for stages 55 to 65, indexed by level - 54
    private     int[]     levelMap = {7, 0, 0, 13, 0, 0, 19, 0, 22, 25, 0, 0, 31, 0, 0, 36};
    /**
     * Camera x before the latest updateCamera call changed it; step 1 resets it to 0.
     */
    int savedCameraX;
    /**
     * drawDecorations copies each decoration row into decorationType, decorationX, decorationY and
     * decorationFlip before its visibility test.
     */
    int decorationType;
    int decorationX;
    int decorationY;
    int decorationFlip;
    /**
     * Tile style of the current level, read from game.levelStyles in step 1; it picks the b and f
     * tile image sets by stageKind - 1 (so it must be at least 1 when step 4 runs), the layer
     * offsets, the ambient setting and whether wobblers exist.
     */
    int stageKind;
    /**
     * Heights of the front tile images, measured in step 5 next to game.tileWidths and
     * game.tileHeights for the back tiles.
     */
    short[] frontTileHeights;
    /**
     * Tile layer rows of [type, x, y, flip code] from map group 0, stored without a style offset.
     */
    short[][] mapTiles;
    short[][] mapBackDecorations;
    GameWorld game;
    int loopIndexN;
    int spareValue;
    int spareOffset;
    int spareIndex;
    int spareState;

    public LevelLoader(GameWorld game) {
        this.game = game;
    }

    /**
     * Returns level squared times scaleA times scaleB, divided by divisor, plus base, in int
     * arithmetic with the division done once on the full product: level 3, scaleA 2, scaleB 5,
     * divisor 10 and base 100 give 90 / 10 + 100 = 109. Level 0 returns base unchanged; health
     * callers divide by 10 and attack callers by 1000.
     */
    private static int computeValue(int divisor, int base, int scaleA, int scaleB, int level) {
        return ((level + 0) * (level + 0) * scaleA * scaleB / divisor) + base;
    }

    /**
     * Appends .png to the name and returns the created image, or null after printing the name with
     * a message when creation throws, so callers get a null slot for a missing resource.
     */
    public static Image loadImage(String name) {
        Image img = null;
        try {
            img = Image.createImage(String.valueOf(name) +".png");
        } catch (Exception e) {
            System.out.println(new StringBuilder(String.valueOf(name)).append("  装载错误！").toString());
        }
        return img;
    }

    /**
     * Loads prefix/0.png to prefix/(count - 1).png into images[0] to images[count - 1]; a failing
     * index prints its stack trace and keeps its previous value, null in a new array, and the loop
     * carries on.
     */
    public static void loadImages(int count, Image[] images, String prefix) {
        for (int i = 0; i < count; i++) {
            try {
                images[i] = Image.createImage(new StringBuilder(String.valueOf(prefix)).append("/").append(i).append(".png").toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Puts a new Player of kind -1 into every actor slot from 7 to the end; step 1 calls it only
     * for game.extraEnemyLevel, whose actor array gets 6 more slots than the map has records.
     * spawnActor acts only on non-null slots, so these are slots it can later set up.
     */
    private void initExtraActors() {
        for (int i = 7; i <= game.actors.length - 1; i++) {
            game.actors[i] = new Player(game, -1);
        }
    }

    /**
     * Loads one group of assets per call, chosen by counters[0]. Resources already present are kept,
     * so repeated calls only fill gaps. Step 15 ends the sequence by setting the step back to 0.
     */
    private void loadStageAssets() {
        int i;
        // Step 2: text tables, role frame cubes, debris, bullet, magic, effect, special and charge
        // data. Frame cubes for the level's roles are read again whenever this step runs; the
        // other tables are read only where their slot is still null.
        if (game.counters[0] == 2) {
            loadTextData();

            // Slot 0 lies outside the range releaseResources clears, so it is read once and kept
            // for later levels.
            if (game.roleFrames[0] == null) {
                game.roleFrames[0] = new ShortTableReader(ResourceLoader.open("/rw0.txt")).readShortCube();
            }
            if (game.levelRoles[game.level].length > 0) {
                for (int j = 0; j < game.levelRoles[game.level].length; j++) {
                    roleSlot = game.levelRoles[game.level][j] + 2;
                    // Slots 3, 5, 14, 26 and 29 read another slot's file (rw2, rw4, rw13, rw25 and
                    // rw8) into their own slot; every other slot reads rw plus its own number.
                    if (roleSlot == 2) {
                        game.roleFrames[roleSlot] = new ShortTableReader(ResourceLoader.open("/rw" + roleSlot + ".txt")).readShortCube();
                    } else if (roleSlot == 3) {
                        game.roleFrames[3] = new ShortTableReader(ResourceLoader.open("/rw2.txt")).readShortCube();
                    } else if (roleSlot == 5) {
                        game.roleFrames[5] = new ShortTableReader(ResourceLoader.open("/rw4.txt")).readShortCube();
                    } else if (roleSlot == 14) {
                        game.roleFrames[14] = new ShortTableReader(ResourceLoader.open("/rw13.txt")).readShortCube();
                    } else if (roleSlot == 26) {
                        game.roleFrames[26] = new ShortTableReader(ResourceLoader.open("/rw25.txt")).readShortCube();
                    } else if (roleSlot == 29) {
                        game.roleFrames[29] = new ShortTableReader(ResourceLoader.open("/rw8.txt")).readShortCube();
                    } else {
                        game.roleFrames[roleSlot] = new ShortTableReader(ResourceLoader.open("/rw" + roleSlot + ".txt")).readShortCube();
                    }
                }
            }

            if (game.debrisFrames == null) {
                game.debrisFrames = new ShortTableReader(ResourceLoader.open("/sui.txt")).readShortCube();
            }
            if (game.bulletFrames == null) {
                game.bulletFrames = new ShortTableReader(ResourceLoader.open("/tBullet.txt")).readShortCube();
            }
            if (game.magicFrames == null) {
                game.magicFrames = new short[9][][][];
            }

            if (game.magicClicks == null) {
                game.magicClicks = new short[9][][];
            }
            // Slot 8 uses slot 3's data: the loop reaches index 3 first and fills it when null, so
            // by index 8 slot 3 is normally set and slot 8 shares the same arrays instead of
            // reading the magic3 files again.
            for (i = 0; i < game.magicFrames.length; i++) {
                if (i == 8) {
                    if (game.magicFrames[3] == null) {
                        game.magicFrames[8] = new ShortTableReader(ResourceLoader.open("/magic/magic3.txt")).readShortCube();
                    } else {
                        game.magicFrames[8] = game.magicFrames[3];
                    }

                    if (game.magicClicks[3] == null) {
                        game.magicClicks[8] = new ShortTableReader(ResourceLoader.open("/magic/magic3click.txt")).readShortMatrix();
                    } else {
                        game.magicClicks[8] = game.magicClicks[3];
                    }
                } else {
                    if (game.magicFrames[i] == null) {
                        game.magicFrames[i] = new ShortTableReader(ResourceLoader.open("/magic/magic" + i + ".txt")).readShortCube();
                    }
                    if (game.magicClicks[i] == null) {
                        game.magicClicks[i] = new ShortTableReader(ResourceLoader.open("/magic/magic" + i + "click.txt")).readShortMatrix();
                    }
                }
            }

            if (game.effectClicks == null) {
                game.effectClicks = new ShortTableReader(ResourceLoader.open("/txclick.txt")).readShortMatrix();
            }
            if (game.effectFrames == null) {
                game.effectFrames = new ShortTableReader(ResourceLoader.open("/tx.txt")).readShortCube();
            }
            // The two special arrays are allocated together whenever specialClicks is null, and
            // each of the six entries is then filled only if empty.
            if (game.specialClicks == null) {
                game.specialClicks = new short[6][][];
                game.specialFrames = new short[6][][][];
            }
            if (game.specialClicks[0] == null) {
                game.specialClicks[0] = new ShortTableReader(ResourceLoader.open("/dztxclick.txt")).readShortMatrix();
            }
            if (game.specialFrames[0] == null) {
                game.specialFrames[0] = new ShortTableReader(ResourceLoader.open("/dztx.txt")).readShortCube();
            }
            if (game.specialClicks[1] == null) {
                game.specialClicks[1] = new ShortTableReader(ResourceLoader.open("/xiantxclick.txt")).readShortMatrix();
            }
            if (game.specialFrames[1] == null) {
                game.specialFrames[1] = new ShortTableReader(ResourceLoader.open("/xiantx.txt")).readShortCube();
            }
            if (game.specialClicks[2] == null) {
                game.specialClicks[2] = new ShortTableReader(ResourceLoader.open("/baotxclick.txt")).readShortMatrix();
            }
            if (game.specialFrames[2] == null) {
                game.specialFrames[2] = new ShortTableReader(ResourceLoader.open("/baotx.txt")).readShortCube();
            }
            if (game.specialClicks[3] == null) {
                game.specialClicks[3] = new ShortTableReader(ResourceLoader.open("/bossjdtxclick.txt")).readShortMatrix();
            }
            if (game.specialFrames[3] == null) {
                game.specialFrames[3] = new ShortTableReader(ResourceLoader.open("/bossjdtx.txt")).readShortCube();
            }
            if (game.specialClicks[4] == null) {
                game.specialClicks[4] = new ShortTableReader(ResourceLoader.open("/zhtxclick.txt")).readShortMatrix();
            }
            if (game.specialFrames[4] == null) {
                game.specialFrames[4] = new ShortTableReader(ResourceLoader.open("/zhtx .txt")).readShortCube();
            }
            if (game.specialClicks[5] == null) {
                game.specialClicks[5] = new ShortTableReader(ResourceLoader.open("/jumptxclick.txt")).readShortMatrix();
            }
            if (game.specialFrames[5] == null) {
                game.specialFrames[5] = new ShortTableReader(ResourceLoader.open("/jumptx .txt")).readShortCube();
            }
            if (game.chargeFrames == null) {
                game.chargeFrames = new ShortTableReader(ResourceLoader.open("/xulip.txt")).readShortCube();
            }
            if (game.chargeClicks == null) {
                game.chargeClicks = new ShortTableReader(ResourceLoader.open("/xuliclick.txt")).readShortMatrix();
            }
            if (game.magicAttacks == null) {
                game.magicAttacks = new short[8][][];
            }

            // magicAttacks is sized 8 but only indices 0 to 2 and 6 to 7 are read here; 3 to 5
            // keep whatever they held.
            for (i = 0; i < game.magicAttacks.length; i++) {
                if (game.magicAttacks[i] == null) {
                    if (i < 3) {
                        game.magicAttacks[i] = new ShortTableReader(ResourceLoader.open("/magic/magic" + i + "attack.txt")).readShortMatrix();
                    } else if (i >= 6) {
                        game.magicAttacks[i] = new ShortTableReader(ResourceLoader.open("/magic/magic" + i + "attack.txt")).readShortMatrix();
                    }
                }
            }
        } else if (game.counters[0] == 3) {
            if (game.levelRoles[game.level].length > 0) {
                for (int j = 0; j < game.levelRoles[game.level].length; j++) {
                    roleSlot = game.levelRoles[game.level][j] + 2;
                    // Slots 5, 14, 26 and 29 share the click table of slots 4, 13, 25 and 8 when
                    // that one is loaded; otherwise they read its file into the alias slot only,
                    // leaving the source slot empty.
                    if (roleSlot == 5) {
                        if (game.roleClicks[4] == null) {
                            game.roleClicks[5] = new ShortTableReader(ResourceLoader.open("/rwclick4.txt")).readShortMatrix();
                        } else {
                            game.roleClicks[5] = game.roleClicks[4];
                        }
                    } else if (roleSlot == 14) {
                        if (game.roleClicks[13] == null) {
                            game.roleClicks[14] = new ShortTableReader(ResourceLoader.open("/rwclick13.txt")).readShortMatrix();
                        } else {
                            game.roleClicks[14] = game.roleClicks[13];
                        }
                    } else if (roleSlot == 26) {
                        if (game.roleClicks[25] == null) {
                            game.roleClicks[26] = new ShortTableReader(ResourceLoader.open("/rwclick25.txt")).readShortMatrix();
                        } else {
                            game.roleClicks[26] = game.roleClicks[25];
                        }
                    } else if (roleSlot == 29) {
                        if (game.roleClicks[8] == null) {
                            game.roleClicks[29] = new ShortTableReader(ResourceLoader.open("/rwclick8.txt")).readShortMatrix();
                        } else {
                            game.roleClicks[29] = game.roleClicks[8];
                        }
                    } else if (roleSlot == 3 || roleSlot == 5 || roleSlot == 14 || roleSlot == 26 || roleSlot == 29) {
                        if (game.roleClicks[2] == null) {
                            game.roleClicks[2] = new ShortTableReader(ResourceLoader.open("/rwclick2.txt")).readShortMatrix();
                        }
                        game.roleClicks[3] = game.roleClicks[2];
                    } else {
                        game.roleClicks[roleSlot] = new ShortTableReader(ResourceLoader.open("/rwclick" + roleSlot + ".txt")).readShortMatrix();
                    }
                    // Attack and hitbox tables exist only for slots below 30; aliased slots read
                    // the source slot's attack and isattack files into their own slot, so nothing
                    // is shared here.
                    if (roleSlot < 30) {
                        if (roleSlot == 3 || roleSlot == 5 || roleSlot == 14 || roleSlot == 26 || roleSlot == 29) {
                            if (roleSlot == 3) {
                                game.roleAttacks[3] = new ShortTableReader(ResourceLoader.open("/attack2.txt")).readShortMatrix();
                                game.roleHitboxes[3] = new ShortTableReader(ResourceLoader.open("/isattack2.txt")).readShortMatrix();
                            } else if (roleSlot == 14) {
                                game.roleAttacks[14] = new ShortTableReader(ResourceLoader.open("/attack13.txt")).readShortMatrix();
                                game.roleHitboxes[14] = new ShortTableReader(ResourceLoader.open("/isattack13.txt")).readShortMatrix();
                            } else if (roleSlot == 26) {
                                game.roleAttacks[26] = new ShortTableReader(ResourceLoader.open("/attack25.txt")).readShortMatrix();
                                game.roleHitboxes[26] = new ShortTableReader(ResourceLoader.open("/isattack25.txt")).readShortMatrix();
                            } else if (roleSlot == 29) {
                                game.roleAttacks[29] = new ShortTableReader(ResourceLoader.open("/attack8.txt")).readShortMatrix();
                                game.roleHitboxes[29] = new ShortTableReader(ResourceLoader.open("/isattack8.txt")).readShortMatrix();
                            } else {
                                game.roleAttacks[5] = new ShortTableReader(ResourceLoader.open("/attack4.txt")).readShortMatrix();
                                game.roleHitboxes[5] = new ShortTableReader(ResourceLoader.open("/isattack4.txt")).readShortMatrix();
                            }
                        } else {
                            game.roleAttacks[roleSlot] = new ShortTableReader(ResourceLoader.open("/attack" + roleSlot + ".txt")).readShortMatrix();
                            game.roleHitboxes[roleSlot] = new ShortTableReader(ResourceLoader.open("/isattack" + roleSlot + ".txt")).readShortMatrix();
                        }
                    }
                }
            }

            // Slot 0 and the soul image survive releaseResources, so they are read once and kept
            // for later levels.
            if (game.roleImages[0] == null) {
                game.roleImages[0] = loadImage("/hero");
            }
            if (game.soulImage == null) {
                game.soulImage = loadImage("/hun");
            }

        } else if (game.counters[0] == 4) {
            if (game.tileImages == null) {
                game.tileImages = new Image[3][];
            }

            if (game.tileImages[0] == null) {
                game.tileImages[1] = new Image[game.backTileCounts[stageKind - 1]];
                loadImages(game.backTileCounts[stageKind - 1], game.tileImages[1], "/b" + stageKind);
                game.tileImages[0] = new Image[game.frontTileCounts[stageKind - 1]];
                loadImages(game.frontTileCounts[stageKind - 1], game.tileImages[0], "/f" + stageKind);
            }
        } else {
            // Step 5 records the size of each tile image, so every image from step 4 must have
            // loaded; a null image here throws. Back tile sizes are later indexed by decoration
            // type in drawDecorations.
            if (game.counters[0] == 5) {
                game.tileWidths = null;
                game.tileHeights = null;
                frontTileHeights = null;

                game.tileWidths = new short[game.tileImages[1].length];
                game.tileHeights = new short[game.tileImages[1].length];
                frontTileHeights = new short[game.tileImages[0].length];
                for (i = 0; i < game.tileWidths.length; i++) {
                    game.tileWidths[i] = (short) game.tileImages[1][i].getWidth();
                    game.tileHeights[i] = (short) game.tileImages[1][i].getHeight();
                }

                for (i = 0; i < frontTileHeights.length; i++) {
                    frontTileHeights[i] = (short) game.tileImages[0][i].getHeight();
                }
                // For game.level 70 and 76 back tile 5, and for game.level 24 back tile 2, the
                // image is dropped after being measured, so its size stays recorded while its
                // image slot is null.
                if (game.level == 70 || game.level == 76) {
                    game.tileImages[1][5] = null;
                } else if (game.level == 24) {
                    game.tileImages[1][2] = null;
                }

            } else if (game.counters[0] == 6) {
                for (i = 0; i < game.enemyEffectGroups.length; i++) {
                    // Groups 6 and 7 are skipped, as are empty groups.
                    if (i != 6 && i != 7 && game.enemyEffectGroups[i].length > 0) {
                        for (int j = 0; j < game.enemyEffectGroups[i].length; j++) {
                            if (game.effectImages[game.enemyEffectGroups[i][j]] == null) {
                                game.effectImages[game.enemyEffectGroups[i][j]] = loadImage("/rwTxEnemy/" + game.enemyEffectGroups[i][j]);
                                if (game.level + 1 != 40 && game.effectImages[18] != null) {
                                    game.effectImages[game.enemyEffectGroups[i][j]] = null;
                                }
                            }
                        }
                    }
                }
                // Slots 14, 26 and 29 share the image of slots 13, 25 and 8 as the click tables
                // do; slots 3, 4 and 5 all share slot 2's image, and slot 36 gets no image here.
                if (game.levelRoles[game.level].length > 0) {
                    for (i = 0; i < game.levelRoles[game.level].length; i++) {
                        roleSlot = game.levelRoles[game.level][i] + 2;
                        if (roleSlot == 14) {
                            if (game.roleImages[13] == null) {
                                game.roleImages[14] = loadImage("/13");
                            } else {
                                game.roleImages[14] = game.roleImages[13];
                            }
                        } else if (roleSlot == 26) {
                            if (game.roleImages[25] == null) {
                                game.roleImages[26] = loadImage("/25");
                            } else {
                                game.roleImages[26] = game.roleImages[25];
                            }
                        } else if (roleSlot == 29) {
                            if (game.roleImages[8] == null) {
                                game.roleImages[29] = loadImage("/8");
                            } else {
                                game.roleImages[29] = game.roleImages[8];
                            }
                        } else if (roleSlot == 3 || roleSlot == 4 || roleSlot == 5 || roleSlot == 14 || roleSlot == 26 || roleSlot == 29 || roleSlot == 36) {
                            if (roleSlot != 36) {
                                if (game.roleImages[2] == null) {
                                    game.roleImages[2] = loadImage("/2");
                                }
                                game.roleImages[3] = game.roleImages[2];
                                game.roleImages[4] = game.roleImages[2];
                                game.roleImages[5] = game.roleImages[2];
                            }
                        } else {
                            game.roleImages[roleSlot] = loadImage("/" + roleSlot);
                        }

                        // roleEffectIds is indexed by the raw role id, roleSlot - 2. Effect id 18
                        // comes from /wq/5; other ids come from the rwTxEnemy folder under their
                        // own number.
                        if (game.roleEffectIds[roleSlot - 2].length > 0) {
                            for (int j = 0; j < game.roleEffectIds[roleSlot - 2].length; j++) {
                                if (game.effectImages[game.roleEffectIds[roleSlot - 2][j]] == null) {
                                    if (game.roleEffectIds[roleSlot - 2][j] == 18) {
                                        game.effectImages[game.roleEffectIds[roleSlot - 2][j]] = loadImage("/wq/5");
                                    } else {
                                        game.effectImages[game.roleEffectIds[roleSlot - 2][j]] = loadImage("/rwTxEnemy/" + game.roleEffectIds[roleSlot - 2][j]);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (game.counters[0] == 7) {
                if (game.weaponSprite == null) {
                    // The weapon image number comes from dialogBox.weaponImageIds at the current
                    // weaponType.
                    game.weaponSprite = loadImage("/wq/" + game.dialogBox.weaponImageIds[game.weaponType]);
                }
                // Stage 72 also loads weapon image 11.
                if (game.level + 1 == 72 && game.extraWeaponImage == null) {
                    game.extraWeaponImage = loadImage("/wq/11");
                }
                // On the stage recorded for bonusIndex, smsState.offsets[1] gives a 1-based weapon
                // number, so 1 is subtracted before indexing weaponImageIds.
                if (game.bonusIndex != -1 && game.level + 1 == game.smsState.offsets[0][game.bonusIndex] && game.bonusWeaponImage == null) {
                    game.bonusWeaponImage = loadImage("/wq/" + game.dialogBox.weaponImageIds[game.smsState.offsets[1][game.bonusIndex] - 1]);
                }

                // Both glow arrays have two slots, but only the currentPose slot is loaded here.
                if (game.glowImages == null) {
                    game.glowImages = new Image[2];
                    game.enemyGlowImages = new Image[2];
                    game.glowImages[game.currentPose] = loadImage("/guang" + game.currentPose);
                    game.enemyGlowImages[game.currentPose] = loadImage("/eguang" + game.currentPose);
                }
            } else if (game.counters[0] == 8) {
                if (game.miscImages == null) {
                    game.miscImages = new Image[24 - 2];
                    loadImages(24 - 2, game.miscImages, "/qt");
                }
                if (game.numberImages == null) {
                    game.numberImages = new Image[25 -1];
                    loadImages(25 -1, game.numberImages, "/num");
                }
            } else if (game.counters[0] == 9) {
                if (game.itemImages == null) {
                    game.itemImages = new Image[43 - 6];
                    loadImages(43 - 6, game.itemImages, "/daoju");
                }
                if (game.areaType == 1) {
                    if (game.npcImages == null) {
                        game.npcImages = new Image[9 - 1];
                        loadImages(9 - 1, game.npcImages, "/npc");
                    }
                }
            } else if (game.counters[0] == 10) {
                if (game.headImages == null) {
                    game.headImages = new Image[9 - 1];
                    // Index 7 is always /head/7; the other indices depend on the area.
                    game.headImages[8 - 1] = loadImage("/head/7");
                    if (game.areaType == 1) {
                        // In area type 1 each role's head index is roleSlot - 30, which is role id
                        // - 28, so every role listed for these stages needs an id from 28 to 35 to
                        // fit the 8-slot array.
                        for (i = 0; i < game.levelRoles[game.level].length; i++) {
                            roleSlot = game.levelRoles[game.level][i] + 2;
                            game.headImages[roleSlot - 30] = loadImage("/head/" + (roleSlot - 30));
                        }

                    } else if (!game.bossMode || game.level + 1 >= 41) {
                        if (game.level + 1 >= 70) {
                            for (i = 0; i < headIndexTable[game.level - 69].length; i++) {
                                game.headImages[headIndexTable[game.level - 69][i]] = loadImage("/head/" + headIndexTable[game.level - 69][i]);
                            }
                        }
                    }
                }

                // Slots 0 to 3 hold num1, num2, num and jian.
                if (game.hudNumberImages == null) {
                    game.hudNumberImages = new Image[4];
                    game.hudNumberImages[0] = loadImage("/num1");
                    game.hudNumberImages[1] = loadImage("/num2");
                    game.hudNumberImages[2] = loadImage("/num");
                    game.hudNumberImages[3] = loadImage("/jian");
                }

                if (game.dialogBox.statusUi == null) {
                    game.dialogBox.statusUi = game.dialogBox.widgetLoader.loadScreen("/ui/status.uid");
                }
            } else if (game.counters[0] == 11) {
                if (game.flowerImages == null) {
                    game.flowerImages = new Image[15];
                    loadImages(15, game.flowerImages, "/flower");
                }
                if (game.npcImages == null) {
                    game.magicNameImages = new Image[6];
                    loadImages(6, game.magicNameImages, "/magicname");
                }

                // Runs each time step 11 runs, whether or not any images were missing.
                game.renderer.playStageMusic();
            } else if (game.counters[0] == 15) {
                // Screen 13 is chosen for area type 1 from stage 41, for stages 51 to 54 and 66,
                // and in hard mode; every other stage gets screen 44 with the stginfo UI. Either
                // way screenId is no longer 2, so loadLevel stops advancing the step, which is
                // reset to 0 next.
                if (game.areaType == 1 && game.level + 1 >= 41) {
                    game.screenId = 13;
                } else if ((game.level + 1 >= 51 && game.level + 1 <= 54) || game.level + 1 == 66) {
                    game.screenId = 13;
                } else if (game.hardMode) {
                    game.screenId = 13;
                } else {
                    game.screenId = 44;
                    game.dialogBox.loadUi("stginfo.uid");
                }
                game.counters[0] = 0;

                // Per-stage setup follows, chosen by stage number; only the first matching branch
                // runs.
                if (game.level + 1 == 1) {
                    game.progress.enterMode(0);
                } else if (game.level + 1 == 2) {
                    // Stage 2 starts the hero at tile column 147, row 9, facing 0, with the view's
                    // right edge on the map's right edge.
                    game.hero.y = game.tileSize * 9;
                    game.hero.x = game.tileSize * 147;
                    game.hero.facing = 0;
                    game.cameraX = game.mapColumns * game.tileSize - 640;
                } else if (game.level + 1 == 46 && game.progress.phase > 0) {
                    if (game.progress.phase == 1) {
                        // Screen 3 with the camera locked and the hero hidden. The enemies array
                        // holds group 7 records, whose params[0] is the raw map type: type 3 is
                        // placed 60 pixels left of the view and becomes bossIndex, type 2 keeps
                        // its visibility, all others are hidden.
                        game.screenId = 3;
                        game.cameraLocked = true;
                        game.counters[51] = 1;
                        game.hero.visible = 0;
                        game.hero.action = 0;
                        game.hero.x = 45;
                        game.cameraX = game.tileSize * 42 - 640;
                        for (i = 0; i < game.enemies.length; i++) {
                            if (game.enemies[i].params[0] == 3) {
                                game.enemies[i].x = game.cameraX - 60;
                                game.enemies[i].visible = 1;
                                game.progress.bossIndex = i;
                            } else if (game.enemies[i].params[0] != 2) {
                                game.enemies[i].visible = 0;
                            }
                        }
                    } else {
                        game.progress.enterMode(11);
                    }
                    game.progress.phase = 0;
                } else if (game.level + 1 == 40 && game.storyFlags[14] == 0) {
                    game.progress.enterMode(15);
                } else if (game.level + 1 == 48 && game.storyFlags[3] == 0) {
                    game.storyFlags[3] = 1;
                    game.progress.enterMode(10 + 2);
                } else if (game.level + 1 >= 70) {
                    if (game.level + 1 == 78) {
                        game.progress.enterMode(8);
                        game.progress.state[0] = 8;
                        // Stage 78 needs at least two entries in enemies; the one with raw type 3
                        // is placed 16 pixels above cameraY and becomes bossIndex, the other
                        // becomes sideIndex.
                        for (i = 0; i < 2; i++) {
                            if (game.enemies[i].params[0] == 3) {
                                game.enemies[i].y = game.cameraY - 16;
                                game.progress.bossIndex = i;
                            } else {
                                game.progress.sideIndex = i;
                            }
                        }
                        game.hero.x = game.tileSize * 3;
                        game.hero.y = game.tileSize * 16;
                    } else if (game.level + 1 == 80) {
                        game.progress.enterMode(14);
                    } else if (game.level + 1 == 82) {
                        game.progress.enterMode(16);
                    } else if (game.level + 1 == 81) {
                        // Stage 81 locks the camera on screen 3; the raw type 3 enemy starts 32
                        // pixels past the view's right edge and the other at x -32.
                        game.screenId = 3;
                        game.cameraLocked = true;
                        game.counters[51] = 1;
                        game.hero.x = game.tileSize * 6;
                        game.hero.y = game.tileSize * 17;
                        for (i = 0; i < 2; i++) {
                            if (game.enemies[i].params[0] == 3) {
                                game.enemies[i].x = game.cameraX + 640 + 32;
                                game.progress.bossIndex = i;
                            } else {
                                game.enemies[i].x = -32;
                                game.progress.sideIndex = i;
                            }
                        }
                    } else {
                        game.progress.enterMode(game.level - 68);
                    }

                    // Stage 74 with storyFlags[0] set, after its mode 5 has been entered above,
                    // moves actor 0 to y 10000, sets enemy 0's action to 0 and progress state 4,
                    // and restarts the hero at tile (5, 16).
                    if (game.level + 1 == 74 && game.storyFlags[0] == 1) {
                        game.actors[0].y = 10000;
                        game.enemies[0].action = 0;
                        game.progress.state[0] = 4;

                        game.hero.x = game.tileSize * 5;
                        game.hero.y = game.tileSize * 16;
                    }
                } else if (game.level + 1 == 48 && game.storyFlags[3] == 1) {
                    for (i = 0; i < game.enemies.length; i++) {
                        if (game.enemies[i].kind == 33) {
                            game.enemies[i].y = 1000;
                        }
                    }
                } else if (game.bonusIndex != -1 && game.level + 1 == game.smsState.offsets[0][game.bonusIndex]) {
                    // On the bonus stage, mode 17 is entered only on the first visit:
                    // storyFlags[bonusIndex + 8] is set so later loads skip it, using flags 8 to
                    // 12 for bonus indices 0 to 4.
                    if (game.storyFlags[game.bonusIndex + 8] == 0) {
                        game.storyFlags[game.bonusIndex + 8] = 1;
                        game.progress.enterMode(17);
                    }
                }
                // Runs for every stage once step 15 reaches it.
                game.dialogBox.frameIndex++;
            }
        }
    }

    /**
     * Moves cameraX toward targetCameraX - 320 by at most 13 pixels per call, clamps it to the
     * level, then handles cameraY and shake. With cameraLocked set, both camera positions stay as
     * they are, no shake is applied and only viewX is copied.
     */
    public final void updateCamera() {
        savedCameraX = game.cameraX;
        if (game.hero.facing == 1) {
            targetCameraX = game.hero.x + 4;
        } else {
            targetCameraX = (game.hero.x + game.heroWidth) - 4;
        }

        if (!game.cameraLocked) {
            // Both facing branches step the same way toward the goal and snap onto it rather than
            // overshoot: cameraX 100 with a goal of 120 becomes 113, then 120 instead of 126.
            if (game.hero.facing == 1) {
                if (game.cameraX < (targetCameraX - 320)) {
                    game.cameraX += 13;
                    if (game.cameraX >= (targetCameraX - 320)) {
                        game.cameraX = (targetCameraX - 320);
                    }
                } else if (game.cameraX > (targetCameraX - 320)) {
                    game.cameraX -= 13;
                    if (game.cameraX <= (targetCameraX - 320)) {
                        game.cameraX = (targetCameraX - 320);
                    }
                }
            } else if (game.cameraX > (targetCameraX - 320)) {
                game.cameraX -= 13;
                if (game.cameraX <= (targetCameraX - 320)) {
                    game.cameraX = (targetCameraX - 320);
                }
            } else if (game.cameraX < (targetCameraX - 320)) {
                game.cameraX += 13;
                if (game.cameraX >= (targetCameraX - 320)) {
                    game.cameraX = (targetCameraX - 320);
                }
            }

            // Clamps to levelLeft up to levelRight - 640; when neither limit applies, facing 1
            // with the target within 160 pixels of levelLeft, or facing 0 within 160 pixels of
            // levelRight, jumps the camera straight to that edge instead of stepping.
            if (game.cameraX < game.levelLeft) {
                game.cameraX = game.levelLeft;
            } else if (game.cameraX > game.levelRight - 640) {
                game.cameraX = game.levelRight - 640;
            } else if (game.hero.facing == 1 && targetCameraX < (game.levelLeft + 160)) {
                game.cameraX = game.levelLeft;
            } else if (game.hero.facing == 0 && targetCameraX > (game.levelRight - 160)) {
                game.cameraX = game.levelRight - 640;
            }
            // The final clamp at 0 covers a negative levelLeft or a level narrower than 640
            // pixels, where levelRight - 640 is negative.
            if (game.cameraX < 0) {
                game.cameraX = 0;
            }
        }
        // viewX copies cameraX on every call, locked or not.
        game.viewX = game.cameraX;

        if (!game.cameraLocked) {
            cameraMarginV = 8;
            cameraMarginW = 0;

            // With the hero above the 188-pixel line and no follow in progress, cameraY jumps at
            // once to hero.y - 188. Below the line a follow starts only when cameraY is not
            // already cameraMaxY and the hero is either grounded or airborne with jumpSpeed -
            // counters[2] * 5 negative.
            if (game.hero.y < (game.cameraY + 180 + cameraMarginW + cameraMarginV) && !game.cameraFollowing) {
                game.cameraY = (game.hero.y - 180) - cameraMarginV - cameraMarginW;
            } else if (game.hero.y > (game.cameraY + 180 + cameraMarginV + cameraMarginW)) {
                if (cameraMaxY != game.cameraY && (game.airborne && game.jumpSpeed - game.counters[2] * 5 < 0 || !game.airborne)) {
                    game.cameraFollowing = true;
                }
            }
            // While airborne with that value zero or more, any follow is cancelled: with jumpSpeed
            // 30 it is blocked while counters[2] is 6 or less and allowed from 7, where 30 - 35 =
            // -5.
            if (game.airborne && (game.jumpSpeed - game.counters[2] * 5) >= 0 && game.cameraFollowing) {
                game.cameraFollowing = false;
            }

            // A follow sets cameraY to hero.y - 188 each frame and ends on landing or on reaching
            // cameraMaxY.
            if (game.cameraFollowing) {
                game.cameraY = (game.hero.y - 180) - cameraMarginV - cameraMarginW;
                if (!game.airborne) {
                    game.cameraFollowing = false;
                }
                // cameraMaxY is the lowest vertical camera position, set to map height - 360 at
                // load, so following stops at the bottom of the map.
                if (game.cameraY > cameraMaxY) {
                    game.cameraY = cameraMaxY;
                    game.cameraFollowing = false;
                }
            }

            // Keeps the hero at least 45 pixels below cameraY whatever the follow state.
            if (game.hero.y - 45 < game.cameraY) {
                game.cameraY = game.hero.y - 45;
            }

            // The 0 clamp comes before updateShake, so a shake offset can move cameraY past these
            // limits for the frame it is applied.
            if (game.cameraY < 0) {
                game.cameraY = 0;
            }

            updateShake();
        }
    }

    /** Makes actor slot index a body of the given kind at (x, y), x being its home x too. */
    public final void spawnActor(int x, int y, int index, int kind) {
        // Does nothing for an empty slot. Unlike map actors in step 1, no hard-mode, doubled,
        // stage 55 to 65 or halved adjustment is made; health and attack use game.level directly.
        if (game.actors[index] != null) {
            game.actors[index].kind = kind;
            game.actors[index].x = x;
            game.actors[index].y = y;
            game.actors[index].params[0] = x;
            if (game.actors[index].kind == 16) {
                game.actors[index].health = 1;
            } else {
                // enemyStats[1] maps a kind (rows 0 to 3) or a level (row 4) to a column of
                // enemyStats[0], whose rows hold the base and scale values passed to computeValue.
                game.actors[index].health = computeValue(10, game.enemyStats[0][0][game.enemyStats[1][0][kind]],
                                                     game.enemyStats[0][6][game.enemyStats[1][0][kind]],
                                                     game.enemyStats[0][7][game.enemyStats[1][4][game.level]], game.level);
            }
            // Attack divides by 1000 rather than 10, so its squared-level term grows far slower
            // than the health term.
            game.actors[index].attackPower = computeValue(1000, game.enemyStats[0][1][game.enemyStats[1][1][kind]],
                                                   game.enemyStats[0][5][game.enemyStats[1][1][kind]],
                                                   game.enemyStats[0][4][game.enemyStats[1][1][kind]], game.level);
            // Both rewards read row 3 of enemyStats[0], through different column maps.
            game.actors[index].expReward = game.enemyStats[0][3][game.enemyStats[1][2][kind]];
            game.actors[index].goldReward = game.enemyStats[0][3][game.enemyStats[1][3][kind]];
            game.actors[index].params[7] = -1;
            game.actors[index].params[10] = -1;
            game.actors[index].stunned = false;
            game.actors[index].moveMode = 1;
            game.actors[index].visible = 1;
            game.actors[index].facing = 1;
            game.actors[index].action = 0;
            // Kind 27 gets update mode -1 and params[16] 0, as boss-mode kind 27 actors do in step
            // 1, though no anchor is recorded here.
            if (game.actors[index].kind == 27) {
                game.actors[index].updateMode = -1;
                game.actors[index].params[16] = 0;
            } else {
                game.actors[index].updateMode = 1;
            }
            game.actors[index].facingLocked = true;
        }
    }

    // Applies the next vertical camera offset from the table while the effect is active, then stops at its end
    public final void updateShake() {
        if (game.shaking) {
            // counters[47] is the position in shakeOffsets and each call adds one entry to
            // cameraY; a table of 4 entries lasts four calls, after which the position returns to
            // 0 and shaking clears.
            game.cameraY += game.shakeOffsets[game.counters[47]];
            game.counters[47]++;
            if (game.counters[47] >= game.shakeOffsets.length) {
                game.counters[47] = 0;
                game.shaking = false;
            }
        }
    }
    
    // Draws the map's decoration layer, skipping entries outside the view
    public final void drawDecorations() {
        // Needs game.tileWidths and game.tileHeights from step 5, indexed by decoration type, and
        // the images in tileImages[1].
        if (mapDecorations != null) {
            for (int i = 0; i < mapDecorations.length; i++) {
                decorationType = mapDecorations[i][0];
                decorationX = mapDecorations[i][1];
                decorationY = mapDecorations[i][2];
                decorationFlip = mapDecorations[i][3];
                // The test treats (x, y) as the bottom-left corner, and 36 equals Graphics.BOTTOM
                // | Graphics.LEFT: a decoration is drawn when x to x + width overlaps cameraX to
                // cameraX + 640 and y - height to y meets the 360-pixel-high view.
                if (decorationX <= game.cameraX + 640 && (decorationX + game.tileWidths[decorationType]) >= game.cameraX && decorationY > game.cameraY && (decorationY - game.tileHeights[decorationType]) < game.cameraY + 360) {
                    // A nonzero flip code picks an entry of game.tints for drawImageFrame, while 0
                    // draws the plain image; both pass the negated camera position as the offset.
                    if (decorationFlip != 0) {
                        game.renderer.drawImageFrame(game.tileImages[1][decorationType], decorationX, decorationY, 36, game.tints[decorationFlip], -game.cameraX, -game.cameraY);
                    } else {
                        game.renderer.drawImage(game.tileImages[1][decorationType], decorationX, decorationY, 36, -game.cameraX, -game.cameraY);
                    }
                }
            }
        }
    }

    public final void loadTextData() {
        // Clearing each field first means both string tables are parsed again on every call.
        game.dialogBox.nameTable = null;
        if (game.dialogBox.nameTable == null) {
            game.dialogBox.nameTable = ShortTableReader.parseStringArray("/rwjx/dNamestr.txt");
        }
        game.dialogBox.hexagramJudgments = null;
        if (game.dialogBox.hexagramJudgments == null) {
            game.dialogBox.hexagramJudgments = ShortTableReader.parseStringArray("/rwjx/gxsmstr.txt");
        }
    }

    /**
     * Each call does one step: step 1 below, any other value through loadStageAssets; afterward
     * the step advances only if screenId is 2, and smsState.tier is set to 0 on every call.
     */
    public final void loadLevel() {
        if (game.counters[0] == 1) {
            // Releasing first empties the asset slots, so the null checks in the later steps
            // reload them for this level.
            releaseResources();
            // Set again only by the stage's bonus NPC (kind 34), wherever it is in the map's list.
            game.bonusIndex = -1;
            game.fightPhase = -1;
            game.bossStep = -1;
            game.bossTarget = -1;
            game.bulletCount = 0;

            // stageLevels holds six stage numbers; a match turns on boss mode with fightPhase and
            // bossStep at 0.
            for (int i = 0; i < stageLevels.length; i++) {
                if (game.level + 1 == stageLevels[i]) {
                    game.bossMode = true;
                    game.fightPhase = 0;
                    game.bossStep = 0;
                    // Setting i to 100 ends the loop after the first match.
                    i = 100;
                }
            }
                // These two element states are set to 2 on every level load, boss stage or not.
                game.elementStates[9] = 2;
                game.elementStates[19] = 2;

            // The loop after the map is read zeroes every counter except counters[0] as well.
            game.counters[48] = 0;
            game.counters[39] = 0;
            game.progress.holdFlag = 0;
            game.smsState.counter = 0;
            // stageKind is read before the map because the group 1 and 2 offsets depend on it.
            stageKind = game.levelStyles[game.level];
            try {
                game.triggerCount = 0;
                game.triggerIndices = null;
                // A fresh 20-slot list of trigger indices, so at most 20 triggers may qualify for
                // it.
                game.triggerIndices = new short[20];
                short[] mapObjData = new short[5];
                mapStream = ResourceLoader.open("/map" + (game.level + 1) + ".map");
                DataInputStream mapDataStream = new DataInputStream(mapStream);
                // The first two shorts are the map size in pixels, divided by tileSize: a 4800 by
                // 480 map with a tile size of 32 gives 150 columns and 15 rows.
                game.mapColumns = mapDataStream.readShort() / game.tileSize;
                game.mapRows = mapDataStream.readShort() / game.tileSize;
                // The group count is narrowed to a byte. Every group index below it is read in
                // order, so the order of groups in the file is fixed: 0 tiles, 1 back
                // decorations, 2 decorations, 3 ground, 4 triggers, 5 enemies, 6 objects, 7 NPCs.
                byte groupCount = (byte) mapDataStream.readShort();
                // Four header bytes are read and ignored.
                mapDataStream.readInt();
                // Every ground cell starts at -1 and group 3 records fill the cells they name.
                game.tileGrid = new short[game.mapColumns][game.mapRows];
                for (int column = 0; column < game.mapColumns; column++) {
                    for (int row = 0; row < game.mapRows; row++) {
                        game.tileGrid[column][row] = -1;
                    }
                }


                short recordCount;
                for (int group = 0; group < groupCount; group++) {
                    // Each group starts with a short record count; a zero count allocates nothing,
                    // so that group's array stays as releaseResources left it.
                    if ((recordCount = mapDataStream.readShort()) != 0) {
                        if (group == 0) {
                            mapTiles = new short[recordCount][4];
                        } else if (group == 1) {
                            mapBackDecorations = new short[recordCount][4];
                        } else if (group == 2) {
                            mapDecorations = new short[recordCount][4];
                        } else if (group == 4) {
                            game.triggers = new Trigger[recordCount];
                        } else if (group == 5) {
                            if (game.level == game.extraEnemyLevel) {
                                // extraEnemyLevel gets 6 slots beyond the records, later filled by
                                // initExtraActors.
                                game.actors = new Player[recordCount + 6];
                            } else {
                                game.actors = new Player[recordCount];
                            }
                        } else if (group == 6) {
                            // Map objects always get 201 empty slots after the records, and a map
                            // with no object records still gets 201.
                            game.mapObjects = new int[recordCount + 201][];
                        } else if (group == 7) {
                            game.enemies = new Player[recordCount];
                        }
                    } else if (group == 6) {
                        game.mapObjects = new int[201][];
                    }
                    // Each record is an optional prefix, x as a short, y as a short and a type
                    // byte; mapObjData holds x, y, type, flip and extra in that order, flip and
                    // extra being cleared per record.
                    for (int entry = 0; entry < recordCount; entry++) {
                        int raw = mapDataStream.readShort();
                        mapObjData[3] = 0;
                        mapObjData[4] = 0;
                        // Negative values carry an optional flip code (-7..-1) and/or an extra value before the x coordinate
                        if (raw < 0) {
                            // Example: -5 gives flip 2 and a following 300 is x; -5, then -20,
                            // then 300 gives flip 2, extra 20 and x 300. A prefix of -7 maps to
                            // flip 0, the same as no flip.
                            if (raw >= -7) {
                                raw = raw + 7;
                                mapObjData[3] = (short) raw;
                                short raw2 = mapDataStream.readShort();
                                if (raw2 < 0) {
                                    mapObjData[4] = (short) Math.abs(raw2);
                                    mapObjData[0] = mapDataStream.readShort();
                                } else {
                                    mapObjData[0] = raw2;
                                }
                            } else {
                                // Below -7 the prefix is only an extra value: -20 gives extra 20
                                // and x follows.
                                mapObjData[4] = (short) Math.abs(raw);
                                mapObjData[0] = mapDataStream.readShort();
                            }
                        } else {
                            mapObjData[0] = (short) raw;
                        }
                        mapObjData[1] = mapDataStream.readShort();
                        // The type is read as a signed byte.
                        mapObjData[2] = mapDataStream.readByte();
                        // Records in a group index above 7 are read fully and then dropped.
                        if (group <= 2) {
                            if (group == 0) {
                                mapTiles[entry][0] = mapObjData[2];
                                mapTiles[entry][1] = mapObjData[0];
                                mapTiles[entry][2] = mapObjData[1];
                                mapTiles[entry][3] = mapObjData[3];
                            } else if (group == 1) {
                                tempX = 0;
                                // Back decoration and decoration type ids are offset by a per-stage-style
                                // amount so that they index into that style's shared tile image
                                // list.
                                mapBackDecorations[entry][0] = (short) (mapObjData[2] + backDecorationOffsets[stageKind]);
                                mapBackDecorations[entry][1] = mapObjData[0];
                                mapBackDecorations[entry][2] = mapObjData[1];
                                mapBackDecorations[entry][3] = mapObjData[3];
                            } else if (group == 2) {
                                tempX = 0;
                                // Example: with stageKind 5 a stored decoration type 2 becomes 13.
                                mapDecorations[entry][0] = (short) (mapObjData[2] + decorationOffsets[stageKind]);
                                mapDecorations[entry][1] = mapObjData[0];
                                mapDecorations[entry][2] = mapObjData[1];
                                mapDecorations[entry][3] = mapObjData[3];
                            }
                        } else if (group == 3) {
                            // y marks the bottom of the cell, so the record fills the row above
                            // it: with a tile size of 32, x 64 and y 96 set column 2, row 2. Only
                            // the row is checked against the grid bounds.
                            if ((mapObjData[1] / game.tileSize) - 1 < game.mapRows && (mapObjData[1] / game.tileSize) - 1 >= 0) {
                                game.tileGrid[mapObjData[0] / game.tileSize][(mapObjData[1] / game.tileSize) - 1] = mapObjData[2];
                            }
                        } else if (group == 4) {
                            game.triggers[entry] = new Trigger(game);
                            game.triggers[entry].kind = mapObjData[2];
                            // mapKind and kind both start from the raw map kind. The kind is then
                            // remapped below (1→0, 3→2, 5→4, 10→9) while mapKind keeps the raw
                            // value.
                            game.triggers[entry].mapKind = mapObjData[2];
                            game.triggers[entry].x = mapObjData[0];
                            game.triggers[entry].tileId = game.triggerSprites[mapObjData[2]];
                            // Qualifying is decided on the raw kind before remapping, so raw kinds
                            // 3 or less and 11 are listed.
                            if (game.triggers[entry].kind <= 3 || game.triggers[entry].kind == 11) {
                                game.triggerIndices[game.triggerCount] = (short) entry;
                                game.triggerCount++;
                            }
                            if (mapObjData[2] == 1) {
                                game.triggers[entry].kind = 0;
                            } else if (mapObjData[2] == 3) {
                                game.triggers[entry].kind = 2;
                            } else if (mapObjData[2] == 5) {
                                game.triggers[entry].updateMode = 3;
                                game.triggers[entry].kind = 4;
                            }

                            // y is turned from a bottom position into a top one: raw kind 5, and
                            // raw kind 4 with a flip code, subtract 16, and the rest subtract the
                            // sprite height of their tile id.
                            if (mapObjData[2] == 5) {
                                game.triggers[entry].y = (short) (mapObjData[1] - 16);
                            } else if (mapObjData[2] == 4 && mapObjData[3] != 0) {
                                game.triggers[entry].y = (short) (mapObjData[1] - 16);
                            } else {
                                game.triggers[entry].y = (short) (mapObjData[1] - game.spriteHeights[game.triggers[entry].tileId]);
                            }

                            game.triggers[entry].orientation = mapObjData[3];
                            // Only the last two digits of the extra value are kept: 165 gives link
                            // id 65.
                            game.triggers[entry].linkId = mapObjData[4] % 100;
                            // startPos keeps y for raw kinds 1 or less, 4 and 5, and x for 2, 3, 6
                            // and 7; kinds 8 and 10 set it in their own branches.
                            if (mapObjData[2] <= 1 || mapObjData[2] == 4 || mapObjData[2] == 5) {
                                game.triggers[entry].startPos = game.triggers[entry].y;
                            } else if (mapObjData[2] == 2 || mapObjData[2] == 3 || mapObjData[2] == 6 || mapObjData[2] == 7) {
                                game.triggers[entry].startPos = game.triggers[entry].x;
                            } else if (mapObjData[2] == 8) {
                                // A kind 8 trigger with a flip code is raised 48 pixels above its
                                // map y, and flip code 5 also moves it 24 pixels left; its
                                // startPos stays the map y and the link id becomes its animation
                                // speed.
                                if (game.triggers[entry].orientation != 0) {
                                    game.triggers[entry].y = mapObjData[1] - 48;
                                    if (game.triggers[entry].orientation == 5) {
                                        game.triggers[entry].x = mapObjData[0] - 24;
                                    }
                                }
                                game.triggers[entry].startPos = mapObjData[1];
                                game.triggers[entry].animSpeed = game.triggers[entry].linkId;
                            } else if (mapObjData[2] == 9) {
                                game.triggers[entry].x = mapObjData[0];
                                game.triggers[entry].y = (short) (mapObjData[1] - 38);
                                game.triggers[entry].orientation = 0;
                                game.triggers[entry].updateMode = -1;
                                game.triggers[entry].animSpeed = game.triggers[entry].linkId;
                            } else if (mapObjData[2] == 10) {
                                game.triggers[entry].kind = 9;
                                if (game.triggers[entry].orientation != 0) {
                                    game.triggers[entry].updateMode = 2;
                                    game.triggers[entry].animSpeed = game.triggers[entry].linkId;
                                }
                                game.triggers[entry].orientation = 1;
                                game.triggers[entry].startPos = game.triggers[entry].x;
                            } else if (mapObjData[2] == 11) {
                                // Link ids of 60 and up start kind 11 in state 4 with speed 2,
                                // lower ids in state 1 with speed -1; kind 13 uses the same
                                // threshold to pick tile 17 or 16.
                                if (game.triggers[entry].linkId >= 60) {
                                    game.triggers[entry].state = 4;
                                    game.triggers[entry].speed = 2;
                                } else {
                                    game.triggers[entry].state = 1;
                                    game.triggers[entry].speed = -1;
                                }
                            } else if (mapObjData[2] == 13) {
                                if (game.triggers[entry].linkId >= 60) {
                                    game.triggers[entry].tileId = 17;
                                } else {
                                    game.triggers[entry].tileId = 16;
                                }
                            }
                            // Any trigger still at update mode 0 becomes 1, except raw kind 9,
                            // which was set to -1 above.
                            if (mapObjData[2] != 9 && game.triggers[entry].updateMode == 0) {
                                game.triggers[entry].updateMode = 1;
                            }
                            // The attribute is looked up by the raw kind.
                            game.triggers[entry].attribute = game.triggerAttributes[mapObjData[2]];
                        } else if (group == 5) {
                            short posX = mapObjData[0];
                            short posY = mapObjData[1];
                            short typeId = mapObjData[2];
                            short extraVal = mapObjData[4];
                            // The type byte is passed to the Player constructor, and params[0]
                            // keeps the spawn x.
                            game.actors[entry] = new Player(game, typeId);
                            game.actors[entry].x = posX;
                            game.actors[entry].y = posY;
                            game.actors[entry].params[0] = posX;
                            game.actors[entry].extraValue = extraVal;
                            game.actors[entry].updateMode = 1;
                            // 获取怪物血量
                            if (game.level + 1 < 70) {
                                // An enemy with a positive extra value gets double health and
                                // attack power.
                                if (game.actors[entry].extraValue > 0) {
                                    // Example: a health value of 200 doubles to 400 here, while
                                    // hard mode below multiplies by 13 and divides by 10, giving
                                    // 260.
                                    game.actors[entry].health = computeValue(10, game.enemyStats[0][0][game.enemyStats[1][0][typeId]], game.enemyStats[0][6][game.enemyStats[1][0][typeId]], game.enemyStats[0][7][game.enemyStats[1][4][game.level]], game.level) * 2;
                                    game.actors[entry].attackPower = computeValue(1000, game.enemyStats[0][1][game.enemyStats[1][1][typeId]], game.enemyStats[0][5][game.enemyStats[1][1][typeId]], game.enemyStats[0][4][game.enemyStats[1][1][typeId]], game.level) * 2;
                                } else {
                                    if (game.hardMode) game.actors[entry].health = computeValue(10, game.enemyStats[0][0][game.enemyStats[1][0][typeId]], 
                                            game.enemyStats[0][6][game.enemyStats[1][0][typeId]], game.enemyStats[0][7][game.enemyStats[1][4][game.level]], game.level ) * 13 / 10;
                                    else {
                                        if (game.actors[entry].kind == 16) {
                                            game.actors[entry].health = 1;
                                        } else {
                                            game.actors[entry].health = computeValue(10, game.enemyStats[0][0][game.enemyStats[1][0][typeId]], game.enemyStats[0][6][game.enemyStats[1][0][typeId]], game.enemyStats[0][7][game.enemyStats[1][4][game.level]], game.level );
                                        }
                                    }
                                    if (game.hardMode) game.actors[entry].attackPower = computeValue(1000, game.enemyStats[0][1][game.enemyStats[1][1][typeId]], game.enemyStats[0][5][game.enemyStats[1][1][typeId]], game.enemyStats[0][4][game.enemyStats[1][1][typeId]], game.level) *13 / 10;
                                    else game.actors[entry].attackPower = computeValue(1000, game.enemyStats[0][1][game.enemyStats[1][1][typeId]], game.enemyStats[0][5][game.enemyStats[1][1][typeId]], game.enemyStats[0][4][game.enemyStats[1][1][typeId]], game.level);
                                }
                                // Stages 55-65 recompute health and attack power from the mapped
                                // difficulty level in levelMap rather than from the stage number,
                                // so they overwrite the values set above. Entries of 0 fall back
                                // to level-0 stats.
                                if (game.level + 1 >= 55 && game.level + 1 <= 65) {
                                    if (game.actors[entry].kind == 16) {
                                        game.actors[entry].health = 1;
                                    } else {
                                        // levelMap is read at level - 54 for both the per-level
                                        // column and the squared term: stage 55 (level 54) reads
                                        // index 0, value 7, and stage 58 reads index 3, value 13.
                                        game.actors[entry].health = computeValue(10, game.enemyStats[0][0][game.enemyStats[1][0][typeId]], game.enemyStats[0][6][game.enemyStats[1][0][typeId]], game.enemyStats[0][7][game.enemyStats[1][4][levelMap[game.level - 54]]], levelMap[game.level - 54]);
                                    }
                                    game.actors[entry].attackPower = computeValue(1000, game.enemyStats[0][1][game.enemyStats[1][1][typeId]], game.enemyStats[0][5][game.enemyStats[1][1][typeId]], game.enemyStats[0][4][game.enemyStats[1][1][typeId]], levelMap[game.level - 54]);
                                }
                                // Stages 1 and 2 halve the health set above, rounding down: 15
                                // becomes 7.
                                if (game.level + 1 <= 2) {
                                    game.actors[entry].health = game.actors[entry].health / 2;
                                }
                            } else {
                                // From stage 70 on the per-level column is always the one for
                                // level 0 while the squared term still uses the real level, and no
                                // hard-mode or extra-value scaling applies.
                                game.actors[entry].health = computeValue(10, game.enemyStats[0][0][game.enemyStats[1][0][typeId]], game.enemyStats[0][6][game.enemyStats[1][0][typeId]], game.enemyStats[0][7][game.enemyStats[1][4][0]], game.level);
                                game.actors[entry].attackPower = computeValue(1000, game.enemyStats[0][1][game.enemyStats[1][1][typeId]], game.enemyStats[0][5][game.enemyStats[1][1][typeId]], game.enemyStats[0][4][game.enemyStats[1][1][typeId]], game.level);
                            }
                            // Rewards use the same lookups as spawnActor.
                            game.actors[entry].expReward = game.enemyStats[0][3][game.enemyStats[1][2][typeId]];
                            game.actors[entry].goldReward = game.enemyStats[0][3][game.enemyStats[1][3][typeId]];
                            game.actors[entry].params[7] = -1;
                            game.actors[entry].params[10] = -1;
                            game.actors[entry].stunned = false;
                            // Type 15 gets move mode 1 and types 2 and 3 move mode 2; the type
                            // list further down can still set mode 1.
                            if (typeId == 15) {
                                game.actors[entry].moveMode = 1;
                            } else if (typeId == 2 || typeId == 3) {
                                game.actors[entry].moveMode = 2;
                            }
                            if (game.actors[entry].kind == 26) {
                                game.actors[entry].updateMode = 0;
                            }
                            // Actor 0 is made visible again for each record on stages from 70 and
                            // in boss mode.
                            if (game.level >= 69 || game.bossMode) {
                                game.actors[0].visible = 1;
                            }
                            if (mapObjData[2] == 15 || mapObjData[2] == 6 || mapObjData[2] == 14 || mapObjData[2] == 16 || mapObjData[2] == 23 || mapObjData[2] == 24 || mapObjData[2] == 25 || mapObjData[2] == 27) {
                                game.actors[entry].moveMode = 1;
                            }

                            // Each record overwrites these, so the last actor in the group sets
                            // them: health 300 gives 100 per shield, and 100 gives 33 each,
                            // summing to 99.
                            if (game.bossMode) {
                                game.totalPower = game.actors[entry].health;
                                game.shieldA = game.actors[entry].health / 3;
                                game.shieldB = game.actors[entry].health / 3;
                                game.shieldC = game.actors[entry].health / 3;

                                // Boss-mode kind 27 actors are parked with update mode -1, and
                                // their spawn position is stored under their own entry index in
                                // the anchor arrays.
                                if (game.actors[entry].kind == 27) {
                                    game.actors[entry].updateMode = -1;
                                    game.anchorIndices[entry] = entry;
                                    game.actors[entry].params[16] = 0;
                                    game.anchorPositions[entry][0] = game.actors[entry].x;
                                    game.anchorPositions[entry][1] = game.actors[entry].y;
                                }
                            }
                            // && binds tighter than ||, so stage 1 (level 0) always gets facing 1,
                            // as does any non-boss stage below 50 at difficulty 0.
                            if (game.difficulty == 0 && !game.bossMode && game.level + 1 < 50 || game.level == 0) {
                                game.actors[entry].facing = 1;
                            }
                            game.actors[entry].facingLocked = true;
                            // On game.level 78 the flip code sets facing, 0 giving 1, and
                            // params[0] holds the extra value instead of the spawn x.
                            if (game.level == 78) {
                                if (mapObjData[3] == 0) {
                                    game.actors[entry].facing = 1;
                                } else {
                                    game.actors[entry].facing = 0;
                                }
                                game.actors[entry].params[0] = mapObjData[4];
                            }
                        } else if (group == 6) {
                            game.mapObjects[entry] = new int[12];
                            // Object ids are the type plus 197: type 5 becomes 202, the id the
                            // hero placement below looks up, and type 6 becomes 203.
                            game.mapObjects[entry][0] = mapObjData[2] - 4 + 201;
                            // Type 5 objects move 32 pixels right when flipped and 16 pixels down
                            // in all cases.
                            if (mapObjData[2] == 5) {
                                if (mapObjData[3] == 0) {
                                    game.mapObjects[entry][1] = mapObjData[0];
                                } else {
                                    game.mapObjects[entry][1] = mapObjData[0] + 32;
                                }
                                game.mapObjects[entry][2] = mapObjData[1] + 16;
                            } else {
                                game.mapObjects[entry][1] = mapObjData[0];
                                game.mapObjects[entry][2] = mapObjData[1];
                            }
                            // Slots hold the id, x, y, state 1 at index 3, flip at 5, extra at 7
                            // and 1 at 8; slot 9 is the extra value, shifted for id 203.
                            game.mapObjects[entry][3] = 1;
                            game.mapObjects[entry][5] = mapObjData[3];
                            game.mapObjects[entry][7] = mapObjData[4];
                            game.mapObjects[entry][8] = 1;
                            // For id 203, extra 10 gives index 2 and checks smsState.received[8];
                            // a mark of 1 sets state -1.
                            if (game.mapObjects[entry][0] == 203) {
                                game.mapObjects[entry][9] = mapObjData[4] - 8;
                                if (game.smsState.received[game.mapObjects[entry][9] + 6] == 1) {
                                    game.mapObjects[entry][3] = -1;
                                }
                            } else {
                                game.mapObjects[entry][9] = mapObjData[4];
                            }
                        } else if (group == 7) {
                            // The Player is built with the raw type plus 28, and params[0] keeps
                            // the raw type for the stage setups in step 15.
                            game.enemies[entry] = new Player(game, mapObjData[2] + 28);
                            game.enemies[entry].x = mapObjData[0];
                            game.enemies[entry].y = mapObjData[1];
                            game.enemies[entry].params[0] = mapObjData[2];
                            game.enemies[entry].visible = 1;
                            game.enemies[entry].params[10] = -1;
                            // A kind 34 NPC sets bonusIndex to the first of the five
                            // smsState.offsets[0] stages equal to this one; no match leaves it at
                            // -1.
                            if (game.enemies[entry].kind == 34 ) {
                                if (game.level + 1 == game.smsState.offsets[0][0]) {
                                    game.bonusIndex = 0;
                                } else if (game.level + 1 == game.smsState.offsets[0][1]) {
                                    game.bonusIndex = 1;
                                } else if (game.level + 1 == game.smsState.offsets[0][2]) {
                                    game.bonusIndex = 2;
                                } else if (game.level + 1 == game.smsState.offsets[0][3]) {
                                    game.bonusIndex = 3;
                                } else if (game.level + 1 == game.smsState.offsets[0][4]) {
                                    game.bonusIndex = 4;
                                }
                            }
                            // Flip code 0 gives facing 1; any other code gives facing 0.
                            if (mapObjData[3] == 0) {
                                game.enemies[entry].facing = 1;
                            } else {
                                game.enemies[entry].facing = 0;
                            }
                            // Stage 46 hides raw types 3 and 5; stage 31 sets action 4 while
                            // storyFlags[4] is 0 and hides its NPCs once it is set.
                            if (game.level + 1 == 46) {
                                if (mapObjData[2] == 3 || mapObjData[2] == 5) {
                                    game.enemies[entry].visible = 0;
                                }
                            } else if (game.level + 1 == 31) {
                                if (game.storyFlags[4] == 0) {
                                    game.enemies[entry].action = 4;
                                } else {
                                    game.enemies[entry].visible = 0;
                                }
                            }
                        }
                    }
                }
                mapDataStream.close();
                mapStream = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The camera starts at the bottom of the map: 15 rows of 32 pixels give 480 - 360 =
            // 120, the same value as cameraMaxY.
            game.cameraY = (game.mapRows * game.tileSize) - 360;
            cameraMaxY = (game.mapRows * game.tileSize) - 360;
            game.cameraX = 0;
            game.viewX = 0;
            game.areaType = 0;
            game.dialogBox.mode = 1;
            game.elapsedTime = 0;
            game.effectTimer = 0;
            game.levelLeft = 0;
            // levelRight is the map width in pixels, so updateCamera's right clamp is that width
            // minus 640.
            game.levelRight = game.mapColumns * game.tileSize;
            if (game.level == game.extraEnemyLevel) {
                initExtraActors();
            }
            // Zeroes every counter but 0, the load step that loadLevel advances at its end.
            for (int j = 0; j < game.counters.length; j++) {
                if (j != 0) {
                    game.counters[j] = 0;
                }
            }
            for (int k = 0; k < game.keyStates.length; k++) {
                game.keyStates[k] = 0;
            }
            // Stages 57, 59, 63 and 65 start the hero at x 16, seven tiles above the bottom; the
            // other stages from 55 to 65 start at tile column 22, five tiles up, with the camera
            // centred on that x.
            if (game.level + 1 >= 55 && game.level + 1 <= 65) {
                if (game.level == 56 || game.level == 58 || game.level == 62 || game.level == 64) {
                    game.hero.x = 16;
                    game.hero.y = (game.mapRows * game.tileSize) - (game.tileSize * 7);
                } else {
                    game.hero.x = game.tileSize * 22 ;
                    game.hero.y = (game.mapRows * game.tileSize) - (game.tileSize * 5) ; 
                    game.cameraX = game.hero.x - 320;
                }
            } else {
                  // 起始坐标
                game.hero.x = 16;
                // Other stages start at x 16, eight tiles above the bottom; doors and respawn
                // below may move the hero.
                game.hero.y = (game.mapRows * game.tileSize) - (game.tileSize * 8);  
            }
            game.hero.action = 0;
            game.hero.facing = 1;
            game.hero.animFrame = 0;
            game.hero.actionTimer = 0;
            game.hero.speedX = 0;
            game.hero.speedY = 0;
            game.hero.visible = 1;
            // The layout is refreshed with the initial position and again at the end of the step,
            // after doors and respawn can move the hero.
            game.refreshLayout();
            // Stages 41 to 50 are area type 1, and the level is remembered in lastStoryLevel.
            if (game.level + 1 > 40 && game.level + 1 < 51) {
                game.areaType = 1;
                game.lastStoryLevel = game.level;
            }
            // Outside boss mode the hero is moved to the door matching game.entryDoor; a later
            // matching door overrides an earlier one.
            if (!game.bossMode && game.mapObjects != null) {
                for (int i = 0; i < game.mapObjects.length; i++) {
                    if (game.mapObjects[i] != null && game.mapObjects[i][0] == 202) {
                        // Extra values below 1000 match on the last digit, so 23 matches door 3;
                        // values from 1000 on match on the last two digits, so 1045 matches door
                        // 45, and only in area type 0.
                        if (game.mapObjects[i][7] < 1000) {
                            if (game.mapObjects[i][7] % 10 == game.entryDoor) {
                                if (game.areaType == 0) {
                                    // A flipped door puts the hero 32 pixels to its left facing 0
                                    // with the camera at the right end; an unflipped door puts it
                                    // 48 pixels to its right; both take the door's y.
                                    if (game.mapObjects[i][5] != 0) {
                                        game.hero.x = game.mapObjects[i][1] - 32;
                                        game.hero.facing = 0;
                                        game.cameraX = game.levelRight - 640;
                                    } else {
                                        game.hero.x = game.mapObjects[i][1] + 48;
                                    }
                                    game.hero.y = game.mapObjects[i][2];
                                } else if (game.mapObjects[i][5] != 0) {
                                    game.hero.x = game.mapObjects[i][1] - 32;
                                    game.hero.facing = 0;
                                    game.cameraX = game.levelRight - 640;
                                }
                            }
                        } else
                            if (game.areaType == 0) {
                            if (game.mapObjects[i][7] % 100 == game.entryDoor) {
                                if (game.mapObjects[i][5] != 0) {
                                    game.hero.x = game.mapObjects[i][1] - 32;
                                    game.hero.facing = 0;
                                    game.cameraX = game.levelRight - 640;
                                } else {
                                    game.hero.x = game.mapObjects[i][1] + 48;
                                }
                                game.hero.y = game.mapObjects[i][2];
                            }
                        } else if (game.mapObjects[i][5] == 0) {
                            game.hero.x = game.mapObjects[i][1] + 48;
                            game.hero.y = game.mapObjects[i][2];
                        }
                    }
                }
            }

            // stageKind 1 and 4 choose ambient (0, 2), 2 chooses (0, 1), 3 and 6 choose (0, 3),
            // and any other value, such as 0 or 5, turns it off with (-1, -1).
            if (stageKind == 1 || stageKind == 4) {
                game.setAmbient(0, 2);
            } else if (stageKind == 2) {
                game.setAmbient(0, 1);
            } else if (stageKind == 3 || stageKind == 6) {
                game.setAmbient(0, 3);
            } else {
                game.setAmbient(-1, -1);
            }

            // slotObjects must be at least as long as slotTimers.
            for (int i = 0; i < game.slotTimers.length; i++) {
                game.slotTimers[i] = 0;
                game.slotObjects[i] = null;
            }
            game.slotCount = 0;
            // heroStartX records the position after door placement and before any respawn below.
            game.heroStartX = game.hero.x;

            game.levelTicks = 0;
            game.levelSteps = 0;
            tempZ = 0;
            tempY = 0;
            savedCameraX = 0;
            game.focusIndex = -1;
            game.chainCount = 0;
            game.pickupCount = 0;

            game.dialogBox.slotLevels = null;
            game.dialogBox.slotLevels = new int[5][6];
            game.dialogBox.slotIndex = 0;
            game.earnedGold = 0;
            game.earnedExp = 0;
            game.counters[9] = 11;
            // releaseResources empties projectiles at the start of this step, so a new pool of 40
            // is built on each load.
            if (game.projectiles == null) {
                game.projectiles = new Particle[40];
                for (int i = 0; i < 40; i++) {
                    game.projectiles[i] = new Particle();
                }
            }

            // Wobblers exist only for a non-zero stageKind, 50 of them; style 0 leaves the field
            // null.
            game.wobblers = null;

            if (stageKind != 0) {
                game.wobblers = new Wobbler[50];
                for (int i = 0; i < 50; i++) {
                    game.wobblers[i] = new Wobbler();
                }
                game.wobblerCount = 50;
            }

            game.effectLimit = 10;

            // Story events are queued for stages 25, 31 and 13 while flags 2, 4 and 7 respectively
            // are 0, at most one per load.
            if (game.level + 1 == 25 && game.storyFlags[2] == 0) {
                game.queueEvent(12, 8);
            } else if (game.level + 1 == 31 && game.storyFlags[4] == 0) {
                game.queueEvent(13, 0);
            } else if (game.level + 1 == 13 && game.storyFlags[7] == 0) {
                game.queueEvent(12, 15);
            }

            if (game.respawn.pending == 1) {
                game.hero.x = game.respawn.x;
                game.hero.y = game.respawn.y;
                game.hero.facing = 1;
                game.respawn.pending = 0;
                // The camera x is clamped to the range 0..levelRight - 640.
                game.cameraX = game.hero.x - 4 - 160;
                // Example: a respawn at x 100 gives 100 - 164 = -64, clamped to 0.
                if (game.cameraX < 0) {
                    game.cameraX = 0;
                } else if (game.cameraX > game.levelRight - 640) {
                    game.cameraX = game.levelRight - 640;
                }
            }
            game.refreshLayout();
        } else {
            loadStageAssets();
        }
        // Step 1 and the asset steps both end here, so leaving screen 2 stops the sequence.
        if (game.screenId == 2) {
            game.counters[0]++;
        }
        game.smsState.tier = 0;
    }

    /**
     * Run at the start of step 1 to drop the previous level's images, tables, actor arrays and map
     * layers and to clear the level flags.
     */
    public final void releaseResources() {
        // Slot 2 of tileImages is kept.
        if (game.tileImages != null) {
            game.tileImages[0] = null;
            game.tileImages[1] = null;
        }
        game.bonusWeaponImage = null;
        game.flowerImages = null;
        game.effectSheet = null;
        game.dialogImages = null;
        game.miscImages = null;
        game.numberImages = null;
        game.itemImages = null;
        game.npcImages = null;
        game.hudNumberImages = null;
        game.shopImages = null;
        game.dialogBox.statusUi = null;
        game.smallMapImages = null;
        game.glowImages = null;
        game.enemyGlowImages = null;
        game.headImages = null;
        game.skillImages = null;
        game.hudImages = null;
        game.iconImages = null;
        game.menuImages = null;
        game.dialogBox.pageCache = null;
        game.actors = null;
        game.enemies = null;
        game.mapObjects = null;
        game.tileGrid = null;
        game.projectiles = null;
        game.hudImages = null;
        game.weaponSprite = null;
        game.extraWeaponImage = null;
        mapTiles = null;
        mapBackDecorations = null;
        mapDecorations = null;
        game.dialogBox.mapItems = null;
        // Role data is cleared from index 2 up, so slots 0 and 1, including the rw0 frames and the
        // /hero image, survive. roleClicks and roleImages must be at least as long as roleFrames,
        // while roleAttacks may be shorter.
        if (game.roleFrames != null) {
            for (int i = 2; i < game.roleFrames.length; i++) {
                game.roleFrames[i] = null;
                game.roleClicks[i] = null;
                if (i < game.roleAttacks.length) {
                    game.roleAttacks[i] = null;
                    game.roleHitboxes[i] = null;
                }
                game.roleImages[i] = null;
            }
        }
        // Every effect image slot is cleared, so step 6 reloads only those the new level lists.
        if (game.effectImages != null) {
            for (int i = 0; i < game.effectImages.length; i++) {
                game.effectImages[i] = null;
            }
        }
        // All triggered event flags are cleared.
        for (int i = 0; i < game.triggeredEvents.length; i++) {
            game.triggeredEvents[i] = false;
        }
        game.dialogBox.onMapSpot = false;

        game.pauseRequested = false;
        game.magicActive = false;
        game.levelCleared = false;
        game.dialogOpen = false;
        game.shopOpen = false;
        game.menuOpen = false;
        game.triggers = null;
        game.airborne = false;
        game.cameraReturning = false;
        game.cameraLocked = false;
        game.heroFrozen = false;
        game.heroHurt = false;
        game.heroDead = false;
        game.bossAwake = false;
        game.bossDead = false;
        game.cameraFollowing = false;
        game.doorOpen = false;
        game.bossMode = false;
        game.gateOpen = false;
        game.chestOpened = false;
        game.keyFound = false;
        game.onSwitch = false;
        game.warpActive = false;
        game.fadeIn = false;
        game.fadeOut = false;
        game.shaking = false;
        game.flashing = false;
        game.quaking = false;
        game.slowMotion = false;
        game.rewardShown = false;
        game.bonusShown = false;
        game.tipShown = false;
        game.mapShown = false;
        game.exitReady = false;
        game.cutscenePlaying = false;
        game.blinkOn = false;
        game.victory = false;
        // Asks the VM to collect the freed images and yields to other threads before loading
        // continues.
        System.gc();
        Thread.yield();
    }
}
