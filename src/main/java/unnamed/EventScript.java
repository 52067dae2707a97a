/*
 * Interprets the event scripts of each map. loadEvent splits the map's packed event resource into
 * one byte array per script and restores each script's read offset. runScript is then called again
 * and again to step every loaded script through its opcodes. Each instruction starts with an
 * opcode byte, then a byte that some opcodes read as a count or length, then arguments from offset
 * 2. Offsets are kept per map in savedPositions, and positions is the same array as the current
 * map's entry, so progress carries over to later visits. Opcodes that must wait leave their offset
 * unchanged and are run again on later calls, using stage and game.state to remember how far they
 * got.
 */
package unnamed;

import unnamed.Game;
import unnamed.Painter;
import unnamed.Constants;

/**
 * 剧情事件脚本
 */
public final class EventScript
{
    /**
     * Keeps the Game whose map flags, actors, camera and interaction state every opcode reads and
     * writes.
     */
    public EventScript(Game game)
    {
        this.game = game;
    }

    /**
     * Ends the current opcode's bookkeeping. It clears the scratch values and stage, so the next
     * opcode begins with its stage 0 setup. It puts game.state back to 0 and sets the key delays
     * to 40 and 38. Every opcode that advances through this method lets runScript carry on without
     * waiting for another call.
     */
    private void resetState()
    {
        opValue = 0;
        opValue2 = 0;
        stage = 0;
        // Without this, runScript would leave the do-while after an advance and reach the next
        // opcode only on its next call.
        continueLoop = 1;
        // Many waiting opcodes hold the script while game.state is non-zero and advance once it
        // reads 0, so each new opcode starts from 0.
        game.state = 0;
        game.keyDelay = 40;
        game.keyRepeatDelay = 38;
    }

    /**
     * Loads the scripts of game.currentMap and resumes from saved positions on a return visit.
     */
    public final void loadEvent()
    {
        byte[] srcEvent;
        // A resource of exactly one byte means the map has no scripts. scriptCount is then 0, and
        // the previous map's scripts are dropped.
        if ((srcEvent = Game.canvas.gameState.readPacked("event", game.currentMap)).length == 1)
        {
            scriptCount = 0;
            scripts = null;
            return;
        }

        // Read cursor into srcEvent; it starts at 1 because byte 0 holds the script count.
        int loadedEventPos = 1;

        // The count is read as a signed byte, so only values up to 127 give a usable array size
        // below.
        scriptCount = srcEvent[0];

        // A return visit is recognised by a positive mapFlags[map * 2] together with an existing
        // saved array; only then are the earlier offsets reused.
        if (game.mapFlags[game.currentMap * 2] > 0 && savedPositions[game.currentMap] != null)
        {
            int positionCount = savedPositions[game.currentMap].length;
            for (int i = 0; i < positionCount; i++)
            {
                // Bit i of the map's second flag byte marks script i as completed. Its offset is
                // pushed to 24224, so the length check below does not copy that script unless it
                // is longer than that.
                if ((game.mapFlags[game.currentMap * 2 + 1] & (1 << i)) != 0)
                {
                    // 已完成的脚本
                    savedPositions[game.currentMap][i] = 24224;
                }
            }
            // positions and savedPositions[map] become one array, so every later advance is also
            // what the next visit resumes from.
            positions = savedPositions[game.currentMap];
        }
        else
        {
            // First visit, or no saved array: every script starts at offset 0, the new array is
            // stored for later visits and all completion bits of the map are cleared.
            positions = new short[scriptCount];
            savedPositions[game.currentMap] = positions;
            game.mapFlags[game.currentMap * 2 + 1] = 0;
        }

        scripts = new byte[scriptCount][];
        int scriptIndex = 0;
        for (int i = scriptCount; scriptIndex < i; scriptIndex++)
        {
            // Each script body is preceded by its length as a big-endian 16-bit value; for example
            // the bytes 0x01 and 0x2C give 300.
            short scriptLength = (short) (srcEvent[loadedEventPos++] << 8 | (255 & srcEvent[loadedEventPos++]));
            // Only a script whose saved offset still lies inside it gets a byte array. Finished or
            // completed scripts stay null, and runScript skips null entries.
            if (positions[scriptIndex] < scriptLength)
            {
                scripts[scriptIndex] = new byte[scriptLength];
                System.arraycopy(srcEvent, loadedEventPos, scripts[scriptIndex], 0, scripts[scriptIndex].length);
            }
            // The cursor moves past the body even when it was not copied, which keeps the next
            // length prefix aligned.
            loadedEventPos += scriptLength;
        }

        // Second pass over the scripts whose current opcode is 66, the save and rest prompt that
        // runScript handles.
        for (int i = 0; null != scripts && i < scripts.length; i++)
        {
            if (null == scripts[i] || positions[i] >= scripts[i].length || scripts[i][positions[i]] != 66)
            {
                continue;
            }
            // Argument 1, the rest prompt: the three-byte instruction is skipped, so the prompt is
            // not shown again after loading.
            if (scripts[i][positions[i] + 2] == 1)
            {
                positions[i] += 3;
                resetState();
                continue;
            }
            // Argument values other than 0 and 1 leave the script as it is.
            if (scripts[i][positions[i] + 2] != 0)
            {
                continue;
            }
            // Argument 0, the save: stage 1 sends runScript straight to the waiting branch of
            // opcode 66. The game is not saved again, and the script advances once game.state is
            // 0. stage is a single field, not one per script.
            stage = 1;
        }

    }

    /**
     * Steps every loaded script once per call. For each script, the do-while runs opcodes while
     * continueLoop is 1. An opcode that finishes calls resetState and the next opcode runs at
     * once. An opcode that must wait uses continue with continueLoop still 0, which ends the
     * do-while and moves on to the next script. The same opcode runs again on the next call. A
     * break out of the switch advances past a three-byte instruction.
     */
    public final void runScript()
    {
label0:
        for (int i = 0; null != scripts && i < scripts.length; i++)
        {
            // Scripts that loadEvent left null, or that have already reached their end, are
            // skipped.
            if (null == scripts[i] || positions[i] >= scripts[i].length)
            {
                continue;
            }
            do
            {
                // Cleared before each opcode so that waiting is the default. Only resetState or an
                // explicit assignment asks for another pass in this call.
                continueLoop = 0;
                // Running off the end drops the script and sets bit i of the map's completion
                // byte. loadEvent reads the same bit to skip the script on later visits. continue
                // label0 then goes straight to the next script.
                if (positions[i] >= scripts[i].length)
                {
                    scripts[i] = null;
                    game.mapFlags[game.currentMap * 2 + 1] = (byte) (game.mapFlags[game.currentMap * 2 + 1] | 1 << i);
                    continue label0;
                }
                // Offsets below are relative to positions[i]: +0 is the opcode, +1 a length or
                // count byte, and arguments start at +2.
                switch (scripts[i][positions[i]])
                {
                    // These opcodes, and any opcode not listed, do nothing here and leave the
                    // offset unchanged. The script then stays on them on every later call until
                    // its offset is changed from elsewhere.
                    case 1:
                    case 12:
                    case 13:
                    case 15:
                    case 17:
                    case 18:
                    case 20:
                    case 21:
                    case 24:
                    case 26:
                    case 28:
                    case 30:
                    case 32:
                    case 35:
                    case 40:
                    case 42:
                    case 44:
                    case 45:
                    case 50:
                    case 51:
                    case 56:
                    case 59:
                    case 65:
                    case 69:
                    case 74:
                    default:
                        continue;

                    // Timed effect: +2 is stored as effectStep and turns timedEffect on when
                    // non-zero, and +3 becomes effectCountdown. The instruction is four bytes
                    // long.
                    case -1: // '\377'
                        opValue = scripts[i][positions[i] + 2];
                        game.effectCountdown = scripts[i][positions[i] + 3];
                        game.timedEffect = opValue != 0;
                        game.effectStep = opValue;
                        positions[i] += 4;
                        resetState();
                        continue;

                    case 2: // '\002'
                        // Waits for a selection. +2 minus 1 is an actor number, so 0 gives -1; a
                        // non-negative number is replaced by the low six bits of its actorSlots
                        // entry. The script waits until game.state is 4 with that index selected.
                        opValue = (byte) (scripts[i][positions[i] + 2] - 1);
                        if (opValue >= 0)
                        {
                            opValue = (byte) (game.actorSlots[opValue] & 0x3f);
                        }
                        if (game.state != 4 || game.selectedIndex != opValue)
                        {
                            continue;
                        }
                        // Advances without resetState, so game.state keeps the value 4 while the
                        // next opcode runs in this same call.
                        positions[i] += 3;
                        continueLoop = 1;
                        continue;

                    case 3: // '\003'
                        // Experience reward of +2 times +3; for example 10 and 5 give 50. The
                        // first call only shows the auto-closing message. The points are applied
                        // on the next call without waiting for game.state.
                        if (stage == 0)
                        {
                            Game.canvas.overlay = new MessageBox(Game.canvas, "\u83B7\u5F97\u4E86 <2" + 
                        (scripts[i][positions[i] + 2] * scripts[i][positions[i] + 3]) + "> \u70b9\u7ecf\u9a8c,\u4e0d\u8981\u767d\u4e0d\u8981", true);
                            Game.canvas.overlay.autoClose = true;
                            stage = 1;
                            continue;
                        }
                        int actorCount = game.actors.length;
                        for (int j = 0; j < actorCount; j++)
                        {
                            // Only actors below level 99 receive the points.
                            if (Game.canvas.gameState.levels[game.actors[j].id] < 99)
                            {
                                Game.canvas.gameState.expAndHp[game.actors[j].id] += scripts[i][positions[i] + 2] * scripts[i][positions[i] + 3];
                            }
                        }

                        actorCount = game.actors.length;
                        for (int j = 0; j < actorCount; j++)
                        {
                            // Levels up while the stored experience reaches 2*L*L + 40*L + 108 for
                            // the current level L. Level 1 needs 150 and level 2 needs 196.
                            // Starting from 200 points at level 1, the actor reaches level 2 with
                            // 50 left and stops there.
                            for (; 0 < Game.canvas.gameState.expAndHp[game.actors[j].id] && 2 * Game.canvas.gameState.levels[game.actors[j].id] * Game.canvas.gameState.levels[game.actors[j].id] + 40 * Game.canvas.gameState.levels[game.actors[j].id] + 108 <= Game.canvas.gameState.expAndHp[game.actors[j].id];)
                            {
                                // Writes the id and its stats before this level-up into slot k
                                // when that slot of game.levelUpList holds -1 and the id is not
                                // yet in playScreen.levelUpList.
                                for (int k = 0; k < Game.canvas.playScreen.levelUpList.length; k++)
                                {
                                    boolean alreadyQueued = false;
                                    for (int n = 0; n < Game.canvas.playScreen.levelUpList.length; n++)
                                    {
                                        if (Game.canvas.playScreen.levelUpList[n] == game.actors[j].id)
                                        {
                                            alreadyQueued = true;
                                            break;
                                        }
                                    }

                                    if (!alreadyQueued && game.levelUpList[k] == -1)
                                    {
                                        game.levelUpList[k] = game.actors[j].id;
                                        game.oldStats[k][0] = game.actors[j].maxHp;
                                        game.oldStats[k][1] = game.actors[j].attack;
                                        game.oldStats[k][2] = game.actors[j].defense;
                                        game.oldStats[k][3] = game.actors[j].magicAttack;
                                        game.oldStats[k][4] = game.actors[j].magicDefense;
                                        game.oldStats[k][5] = game.actors[j].level;
                                    }
                                }
                                game.popupMode = 10;

                                // Both level copies, at id and at id + 4, rise by one, and so do
                                // both skill point copies.
                                Game.canvas.gameState.levels[game.actors[j].id]++;
                                Game.canvas.gameState.levels[4 + game.actors[j].id]++;
                                Game.canvas.gameState.skillPoints[game.actors[j].id]++;
                                Game.canvas.gameState.skillPoints[game.actors[j].id + 4]++;
                                // skillPoints holds bytes, so 127 + 1 wraps to -128. The negative
                                // value is put back to 127 in both copies.
                                if (Game.canvas.gameState.skillPoints[game.actors[j].id] < 0)
                                {
                                    Game.canvas.gameState.skillPoints[game.actors[j].id] = 127;
                                    Game.canvas.gameState.skillPoints[game.actors[j].id + 4] = 127;
                                }
                                Game.canvas.gameState.expAndHp[game.actors[j].id + 4] = -1;
                                // Subtracts the threshold of the level just left. levels[id] has
                                // already been raised, so level - 1 is the old level; going from 1
                                // to 2 subtracts 150.
                                Game.canvas.gameState.expAndHp[game.actors[j].id] = (short) (Game.canvas.gameState.expAndHp[game.actors[j].id] - (2 * (Game.canvas.gameState.levels[game.actors[j].id] - 1) * (Game.canvas.gameState.levels[game.actors[j].id] - 1) + 40 * (Game.canvas.gameState.levels[game.actors[j].id] - 1) + 108));
                            }

                            // The new totals are copied into the actor object. applyEquipment then
                            // receives the growth table, expAndHp and the equipment slots.
                            game.actors[j].exp = Game.canvas.gameState.expAndHp[game.actors[j].id];
                            game.actors[j].level = Game.canvas.gameState.levels[game.actors[j].id];
                            game.actors[j].applyEquipment(Game.canvas.gameState.statGrowth, Game.canvas.gameState.expAndHp, Game.canvas.gameState.equipSlots);
                        }

                        // Four bytes: opcode, length byte and the two factors.
                        positions[i] += 4;
                        resetState();
                        continue;

                    case 4: // '\004'
                        // Waits on another script. It goes on once bit +3 of map +2's completion
                        // byte is set, for example by opcode 10 or when that script ran off its
                        // end.
                        if ((game.mapFlags[scripts[i][positions[i] + 2] * 2 + 1] & 1 << scripts[i][positions[i] + 3]) == 0)
                        {
                            continue;
                        }
                        // Advances with continueLoop 1 but without resetState, so stage and
                        // game.state are kept for the next opcode.
                        positions[i] += 4;
                        continueLoop = 1;
                        continue;

                    case 5: // '\005'
                        // Opens the state-45 screen, keeps pendingState as the state to return to
                        // and prepares shopMenu. game.state 2 stays set while the script moves on
                        // within this call.
                        game.state = 2;
                        Game.canvas.gameState.returnState = Game.canvas.pendingState;
                        Game.canvas.changeState(45);
                        Game.canvas.shopMenu.saveState();
                        Game.canvas.shopMenu.fromMenu = 0;
                        Game.canvas.gameState.menuIndex = 1;
                        positions[i] += 3;
                        continueLoop = 1;
                        continue;

                    case 6: // '\006'
                        // Tile the player is stepping into. With a non-negative step it uses the
                        // far edge, (x + 19 + step) / 20; otherwise it uses (x + step) / 20. For x
                        // = 40, a step of 4 gives 63 / 20 = 3 and a step of -4 gives 36 / 20 = 1.
                        opValue = (byte) (game.stepX >= 0 ? (game.playerPositions[0][0] + 19 + game.stepX) / 20 : (game.playerPositions[0][0] + game.stepX) / 20);
                        opValue2 = (byte) (game.stepY >= 0 ? (game.playerPositions[0][1] + 19 + game.stepY) / 20 : (game.playerPositions[0][1] + game.stepY) / 20);
                        // Waits until that tile equals (+3, +4); the instruction is five bytes
                        // long.
                        if (opValue != scripts[i][positions[i] + 3] || opValue2 != scripts[i][positions[i] + 4])
                        {
                            continue;
                        }
                        game.stopMoving();
                        positions[i] += 5;
                        resetState();
                        // Reaching the trigger also turns mode 2 back into mode 0 with sprite 0
                        // and layer 0, undoing opcode 63 argument 1.
                        if (Game.mode == 2)
                        {
                            Game.mode = 0;
                            Game.canvas.gameState.loadSprite(0, "npc");
                            game.swapSprite(0, 0);
                            game.layer = 0;
                        }
                        continue;

                    case 7: // '\007'
                        // Scripted battle. While secondMonsterActive is set, which opcode 55
                        // argument 0 does, the whole call returns here, so scripts after this one
                        // are not stepped either.
                        if (game.secondMonsterActive)
                        {
                            return;
                        }
                        game.addPartyToBattle();
                        // The length byte counts one byte plus two per enemy, so 3 gives 1 enemy,
                        // 5 gives 2 and 7 gives 3.
                        game.enemyCount = (byte) ((scripts[i][positions[i] + 1] - 1) / 2);
                        game.state = 0;
                        if (game.enemyCount == 1)
                        {
                            // Each combatant entry is {first byte, 1, 2, second byte, 4}, built
                            // from the pair at +3 and +4, then +5 and +6, then +7 and +8.
                            Game.canvas.gameState.combatants.addElement(new int[] {
                                scripts[i][positions[i] + 3], 1, 2, scripts[i][positions[i] + 4], 4
                            });
                        }
                        else if (game.enemyCount == 2)
                        {
                            Game.canvas.gameState.combatants.addElement(new int[] {
                                scripts[i][positions[i] + 3], 1, 2, scripts[i][positions[i] + 4], 4
                            });
                            Game.canvas.gameState.combatants.addElement(new int[] {
                                scripts[i][positions[i] + 5], 1, 2, scripts[i][positions[i] + 6], 4
                            });
                        }
                        else if (game.enemyCount == 3)
                        {
                            Game.canvas.gameState.combatants.addElement(new int[] {
                                scripts[i][positions[i] + 3], 1, 2, scripts[i][positions[i] + 4], 4
                            });
                            Game.canvas.gameState.combatants.addElement(new int[] {
                                scripts[i][positions[i] + 5], 1, 2, scripts[i][positions[i] + 6], 4
                            });
                            Game.canvas.gameState.combatants.addElement(new int[] {
                                scripts[i][positions[i] + 7], 1, 2, scripts[i][positions[i] + 8], 4
                            });
                        }
                        Game.startBattle();
                        game.scriptedBattle = 1;
                        // The instruction is 3 + 2 * enemyCount bytes long.
                        if (game.enemyCount == 1)
                        {
                            positions[i] += 5;
                        }
                        else if (game.enemyCount == 2)
                        {
                            positions[i] += 7;
                        }
                        else if (game.enemyCount == 3)
                        {
                            positions[i] += 9;
                        }
                        resetState();
                        continue;

                    case 8: // '\b'
                        // Choice menu. The first call builds the option texts and shows a list
                        // box. The answer is taken once game.state is back to 0, with
                        // gameState.selection as the chosen index.
                        if (stage == 0)
                        {
                            // choiceCount and opCount are fields because the second part of this
                            // opcode, on a later call, needs the same values; resetState does not
                            // clear them.
                            choiceCount = scripts[i][positions[i] + 1];
                            opCount = 0;
                            String texts[] = new String[choiceCount];
                            for (int j = 0; j < choiceCount; j++)
                            {
                                // Each option is a length byte n followed by n two-byte
                                // characters, so one record is 2n + 1 bytes. opCount ends as the
                                // total size of all options.
                                texts[j] = Painter.readString(scripts[i], (positions[i] + 2 + opCount + 1), scripts[i][positions[i] + 2 + opCount]);
                                opCount += (scripts[i][positions[i] + 2 + opCount] << 1) + 1;
                            }

                            Game.canvas.gameState.listTop = 0;
                            Game.canvas.gameState.selection = 0;
                            Game.canvas.overlay = new MessageBox(Game.canvas, texts, 3);
                            stage = 1;
                            game.state = 5;
                            continue;
                        }
                        if (game.state == 0)
                        {
                            // Options start at +2, so adding 2 makes positions[i] + opCount the
                            // first byte after the last option. A table of one big-endian offset
                            // per choice begins there.
                            opCount += 2;
                            short offset = (short) ((scripts[i][positions[i] + opCount + (Game.canvas.gameState.selection << 1)] & 0xff) << 8 | scripts[i][positions[i] + opCount + (Game.canvas.gameState.selection << 1) + 1] & 0xff);
                            // The jump is relative to the end of that table. With two
                            // one-character options, opCount becomes 8 and the table fills +8 to
                            // +11. Choosing option 1 with offset 16 then moves to +12 + 16 = +28.
                            positions[i] += opCount + (choiceCount << 1) + offset;
                            resetState();
                        }
                        continue;

                    case 9: // '\t'
                        // Item gift: +2 is an item id and +3 a count. A phrase picked at random
                        // from the row for the item's category is appended to the message.
                        String texts[][] = new String[3][3];
                        texts[0] = (new String[] {
                            "\u4e0a\u54ea\u8bf4\u7406\u53bb\uFF01", "\u771F\u662F\u5929\u4E0A\u6389\u9985\u997C\u554A\uFF01", "\u7B80\u76F4\u5BCC\u53EF\u654C\u56FD\u4E86\uFF01"
                        });
                        texts[1] = (new String[] {
                            "\u8FD9\u4E0B\u6CD5\u5B9D\u5347\u7EA7\u4E0D\u6101\u4E86\uFF01", "\u60A8\u6562\u518D\u591A\u7ED9\u4E00\u70B9\u4E0D\uFF1F", "\u53EF\u4EE5\u7528\u6765\u7838\u6B7B\u602A\u7269\u5566\uFF01"
                        });
                        texts[2] = (new String[] {
                            "\u8FD9\u4E0B\u4E0E\u65F6\u4FF1\u8FDB\u5566\uFF01", "\u771F\u662F\u597D\u9A6C\u914D\u597D\u978D\uFF01", "\u7EC8\u4E8E\u4E0D\u7528\u88AB\u5C0F\u602A\u8650\u4E86\uFF01"
                        });
                        if (stage == 0)
                        {
                            byte phraseIndex = (byte) Painter.random(0, 2);
                            // Ids below 7 go to list 0 at the same index, 7 to 16 go to list 1 at
                            // id - 7, and ids above 17 go to list 2 at id - 17. For example, id 9
                            // is entry 2 of list 1.
                            if (scripts[i][positions[i] + 2] < 7)
                            {
                                Game.canvas.overlay = new MessageBox(Game.canvas, "\u60A8\u83B7\u5F97\u4E86<2" + scripts[i][positions[i] + 3] + ">" + Constants.itemNames[0][scripts[i][positions[i] + 2]] + texts[0][phraseIndex], true);

                                Painter.addItem(Game.canvas.gameState.lists[0], scripts[i][positions[i] + 2], scripts[i][positions[i] + 3]);
                            }
                            else if (scripts[i][positions[i] + 2] > 6 && scripts[i][positions[i] + 2] < 17)
                            {
                                Game.canvas.overlay = new MessageBox(Game.canvas, "\u60A8\u83B7\u5F97\u4E86<2" + scripts[i][positions[i] + 3] + ">" + Constants.itemNames[1][scripts[i][positions[i] + 2] - 7] + texts[1][phraseIndex], true);

                                Painter.addItem(Game.canvas.gameState.lists[1], scripts[i][positions[i] + 2] - 7, scripts[i][positions[i] + 3]);
                            }
                            else if (scripts[i][positions[i] + 2] > 17)
                            {
                                Game.canvas.overlay = new MessageBox(Game.canvas, "\u60A8\u83B7\u5F97\u4E86<2" + scripts[i][positions[i] + 3] + ">" + Constants.itemNames[2][scripts[i][positions[i] + 2] - 17] + texts[2][phraseIndex], true);

                                Painter.addItem(Game.canvas.gameState.lists[2], scripts[i][positions[i] + 2] - 17, scripts[i][positions[i] + 3]);
                            }
                            if (Game.canvas.overlay != null)
                            {
                                Game.canvas.overlay.autoClose = true;
                            }
                            // game.state is set to 0 at once, so the four-byte advance below runs
                            // on the next call unless game.state has changed in between.
                            game.state = 0;
                            stage = 1;
                            continue;
                        }
                        if (game.state == 0)
                        {
                            positions[i] += 4;
                            resetState();
                        }
                        continue;

                    case 10: // '\n'
                        // Marks script +3 on map +2 as completed. When that map has saved offsets,
                        // its entry is set to 24224. For the current map this is the live
                        // positions array, because loadEvent makes the two the same.
                        opValue = scripts[i][positions[i] + 2];
                        opValue2 = scripts[i][positions[i] + 3];
                        if ((game.mapFlags[opValue * 2 + 1] & 1 << opValue2) == 0)
                        {
                            game.mapFlags[opValue * 2 + 1] = (byte) (game.mapFlags[opValue * 2 + 1] | 1 << opValue2);
                        }
                        if (savedPositions[opValue] != null)
                        {
                            savedPositions[opValue][opValue2] = 24224;
                        }
                        positions[i] += 4;
                        resetState();
                        continue;

                    case 11: // '\013'
                        // Sets byte 5 of an NPC's data to +3 plus 1. +2 is a one-based slot in
                        // actorSlots, reduced to its low six bits.
                        opValue2 = (byte) (scripts[i][positions[i] + 3] + 1);
                        opValue = (byte) (game.actorSlots[scripts[i][positions[i] + 2] - 1] & 0x3f);
                        game.npcData[opValue][5] = opValue2;
                        positions[i] += 4;
                        resetState();
                        continue;

                    case 14: // '\016'
                        // Dialogue line. Actor number 0 gives -1 and an empty speaker name;
                        // otherwise the speaker is game.names at the mapped index. The text is at
                        // +4 and has +3 two-byte characters.
                        String speaker = "";
                        byte actor;
                        if ((actor = (byte) (scripts[i][positions[i] + 2] - 1)) >= 0)
                        {
                            actor = (byte) (game.actorSlots[actor] & 0x3f);
                        }
                        if (actor == -1)
                        {
                            speaker = "";
                        }
                        else
                        {
                            speaker = game.names[actor];
                        }

                        if (stage == 0)
                        {
                            Game.canvas.overlay = new MessageBox(Game.canvas, Painter.readString(scripts[i], positions[i] + 4, scripts[i][positions[i] + 3]), false, 0, 271, Constants.screenWidth - Constants.dialogMargin, 1, (byte) -1, actor, speaker);

                            Game.canvas.overlay.setVisibleLines(2);
                            // game.state 1 holds the script until it reads 0 again.
                            game.state = 1;
                            stage = 1;
                            // Showing dialogue also leaves mode 2, as opcodes 6 and 43 do.
                            if (Game.mode == 2)
                            {
                                Game.mode = 0;
                                game.swapSprite(0, 0);
                                Game.canvas.gameState.loadSprite(0, "npc");
                                game.swapSprite(0, 0);
                                game.layer = 0;
                            }
                            continue;
                        }
                        if (game.state == 0)
                        {
                            // Size is 4 + 2n bytes: a 10-character line advances 24 bytes.
                            positions[i] += (scripts[i][positions[i] + 3] << 1) + 4;
                            resetState();
                        }
                        continue;

                    case 16: // '\020'
                        // Category for the state-39 screen, chosen by argument +2: 0, 1 and 2 map
                        // to themselves, 3 maps to 0 and 4 maps to 3.
                        byte tabMap[] = (new byte[] {
                            0, 1, 2, 0, 3
                        });
                        Game.canvas.changeState(39);
                        Game.canvas.gameState.selection = 0;
                        Game.canvas.shopScreen.shopCategory = tabMap[scripts[i][positions[i] + 2]];
                        // break applies the common three-byte advance and runs on at once.
                        break;

                    case 19: // '\023'
                        // Restarts this script at offset 0. continueLoop is still 0, so the script
                        // runs again from its start on the next call.
                        positions[i] = 0;
                        game.state = 0;
                        continue;

                    case 22: // '\026'
                        // Moves an actor: +3 to +5, +7 and +8 go to moveNpc. game.state 2 is set
                        // on every call while the move is under way.
                        opValue = (byte) (scripts[i][positions[i] + 2] - 1);
                        if (opValue >= 0)
                        {
                            opValue = (byte) (game.actorSlots[opValue] & 0x3f);
                        }
                        game.state = 2;
                        // Called on every call until moveNpc reports arrival. The facing at +6
                        // is then applied as its absolute value.
                        if (!game.moveNpc(opValue, scripts[i][positions[i] + 3], scripts[i][positions[i] + 4], scripts[i][positions[i] + 5], scripts[i][positions[i] + 7], false, scripts[i][positions[i] + 8]))
                        {
                            continue;
                        }
                        game.npcData[opValue][7] = scripts[i][positions[i] + 6];
                        game.npcActors[opValue].currentAction = Math.abs(scripts[i][positions[i] + 6]);
                        game.npcActors[opValue].refreshFrame();
                        // Nine bytes long; +6 is the facing applied on arrival.
                        positions[i] += 9;
                        resetState();
                        continue;


                    case 25: // '\031'
                        // Camera pan toward an actor or the player, one step per call. For the
                        // player, +3 picks the speed; for a slot, the actor kind does, so kind 0
                        // pans 10 pixels per call and kind 2 pans 40.
                        game.state = 2;

                        opValue = (byte) (scripts[i][positions[i] + 2] - 1);
                        opValue2 = scripts[i][positions[i] + 3];
                        if (opValue >= 0)
                        {
                            opValue = (byte) (game.actorSlots[scripts[i][positions[i] + 2] - 1] & 0x3f);
                            // The top two bits of a slot give the actor kind. Kind 0 reads npcData
                            // and kind 2 reads trapData.
                            opValue2 = (byte) ((game.actorSlots[scripts[i][positions[i] + 2] - 1] & 0xff) >> 6);
                        }

                        byte speedTable[] = new byte[] {
                            1, 2, 4
                        };
                        // tempX and tempY hold the target's tile.
                        tempX = 0;
                        tempY = 0;
                        if (opValue == -1)
                        {
                            // Player pixel coordinates divided by 20 give the player's tile.
                            tempX = game.playerPositions[0][0] / 20;
                            tempY = game.playerPositions[0][1] / 20;
                        }
                        else if (opValue2 == 0)
                        {
                            tempX = game.npcData[opValue][0];
                            tempY = game.npcData[opValue][1];
                        }
                        else if (opValue2 == 2)
                        {
                            tempX = game.trapData[opValue][0];
                            tempY = game.trapData[opValue][1];
                        }

                        // speedTable gives 10, 20 or 40 pixels per call.
                        int speed = speedTable[opValue2] * 10;

                        // Gap between the offset Game.cameraOffset returns for the target tile and
                        // the current view offset.
                        int gapX = Game.cameraOffset(tempX, game.mapWidth, Constants.viewTilesX, Constants.edgeTilesX, Constants.viewWidth, 20) - game.viewOffsetX;

                        int gapY;
                        // The pan is done once both gaps are below one step. The remaining gap,
                        // smaller than one step, is left as it is, and the instruction advances
                        // four bytes.
                        if (Math.abs(gapY = Game.cameraOffset(tempY, game.mapHeight, Constants.viewTilesY, Constants.edgeTilesY, Constants.viewHeight, 20) - game.viewOffsetY) < speed && Math.abs(gapX) < speed)
                        {
                            positions[i] += 4;
                            resetState();
                            continue;
                        }
                        if (Math.abs(gapX) >= speed)
                        {
                            // Moves one step toward the target; a gap of -35 with speed 10 changes
                            // viewOffsetX by -10. The result is then kept between screenWidth -
                            // mapPixelWidth and 0.
                            game.viewOffsetX += gapX / Math.abs(gapX) * speed;
                            if (game.viewOffsetX > 0)
                            {
                                game.viewOffsetX = 0;
                            }
                            else if (game.viewOffsetX < -game.mapPixelWidth + Constants.screenWidth)
                            {
                                game.viewOffsetX = -game.mapPixelWidth + Constants.screenWidth;
                            }
                        }
                        if (Math.abs(gapY) >= speed)
                        {
                            // The vertical step follows the same rule, bounded by screenHeight -
                            // mapPixelHeight and 0.
                            game.viewOffsetY += gapY / Math.abs(gapY) * speed;
                            if (game.viewOffsetY > 0)
                            {
                                game.viewOffsetY = 0;
                                continue;
                            }
                            if (game.viewOffsetY < -game.mapPixelHeight + Constants.screenHeight)
                            {
                                game.viewOffsetY = -game.mapPixelHeight + Constants.screenHeight;
                            }
                        }
                        continue;

                    case 23: // '\027'
                        // Walks actor +3 to tile (+4, +5) through moveNpc with fifth argument 1
                        // and flag true, retried on each call until it returns true.
                        game.state = 2;
                        // followers stays 1 until moveNpc reports arrival.
                        game.followers = 1;
                        opValue = (byte) (scripts[i][positions[i] + 3] - 1);
                        if (opValue >= 0)
                        {
                            opValue = (byte) (game.actorSlots[opValue] & 0x3f);
                        }
                        if (!game.moveNpc(opValue, scripts[i][positions[i] + 4], scripts[i][positions[i] + 5], 0, 1, true, 0))
                        {
                            continue;
                        }
                        game.followers = 0;
                        // Seven bytes long, although only +3 to +5 are read here.
                        positions[i] += 7;
                        resetState();
                        continue;

                    case 27: // '\033'
                        // Passes only when the first party entry, element 0 of lists[6], has id
                        // +2; break then advances three bytes.
                        if (((int[]) Game.canvas.gameState.lists[6].elementAt(0))[0] == scripts[i][positions[i] + 2])
                        {
                            break;
                        }
                        // Otherwise a message is shown. Once game.state is 0, the script returns
                        // to offset 0 with stage 0 and waits for the next call.
                        if (stage == 0)
                        {
                            Game.canvas.overlay = new MessageBox(Game.canvas, "\u5F53\u524D\u961F\u957F\u65E0\u6CD5\u6253\u5F00\u6B64\u673A\u5173\uFF0C\u63099\u952E\u66F4\u6362\u961F\u957F", true);
                            if (Game.canvas.overlay != null)
                            {
                                Game.canvas.overlay.autoClose = true;
                            }
                            game.state = 0;
                            stage = 1;
                            continue;
                        }
                        if (game.state == 0)
                        {
                            positions[i] = 0;
                            stage = 0;
                        }
                        continue;

                    case 29: // '\035'
                        // Text box: +2 picks the form, +5 is the character count and the text
                        // starts at +6, giving 6 + 2n bytes. Form 0 is six-line narration with
                        // game.state 3; form 1 is an auto-closing box with state 6. Any other +2
                        // keeps the script waiting here.
                        if (scripts[i][positions[i] + 2] == 0)
                        {
                            if (stage == 0)
                            {
                                // With +3 equal to 1, the box is +4 characters wide and centred: x
                                // = (screenWidth - charWidth * (+4)) / 2.
                                if (scripts[i][positions[i] + 3] == 1)
                                {
                                    short textWidth = (short) (Constants.charWidth * scripts[i][positions[i] + 4]);
                                    Game.canvas.overlay = new MessageBox(Game.canvas, Painter.readString(scripts[i], positions[i] + 6, scripts[i][positions[i] + 5]), false, (Constants.screenWidth - textWidth) / 2, (Constants.screenHeight / 4 + 14), Constants.screenWidth, 0);

                                    Game.canvas.overlay.marginX = 0;
                                    Game.canvas.overlay.setCharsPerLine(scripts[i][positions[i] + 4]);
                                }
                                else if (scripts[i][positions[i] + 3] == 0)
                                {
                                    // With +3 equal to 0, the box uses the dialogue width from the
                                    // left edge.
                                    Game.canvas.overlay = new MessageBox(Game.canvas, Painter.readString(scripts[i], positions[i] + 6, scripts[i][positions[i] + 5]), false, 0, (Constants.screenHeight / 4 + 14), Constants.screenWidth - Constants.dialogMargin, 0);
                                }
                                Game.canvas.overlay.setVisibleLines(6);
                                game.state = 3;
                                stage = 1;
                                continue;
                            }
                            if (game.state == 0)
                            {
                                positions[i] += (scripts[i][positions[i] + 5] << 1) + 6;
                                resetState();
                            }
                            continue;
                        }
                        if (scripts[i][positions[i] + 2] != 1)
                        {
                            continue;
                        }
                        if (stage == 0)
                        {
                            Game.canvas.overlay = null;
                            Game.canvas.overlay = new MessageBox(Game.canvas, Painter.readString(scripts[i], positions[i] + 6, scripts[i][positions[i] + 5]), true);
                            stage = 1;
                            game.state = 6;
                            continue;
                        }
                        if (game.state == 0)
                        {
                            positions[i] += (scripts[i][positions[i] + 5] << 1) + 6;
                            resetState();
                        }
                        continue;

                    case 31: // '\037'
                        // Screen fade: argument +2 plus 4 picks fadeType 4 to 9. On the first
                        // call, while fadeValue is 0, each branch sets its start value. It then
                        // calls Game.approach toward 0 with 12 on every call and advances three
                        // bytes once 0 is reached.
                        opValue = (byte) (scripts[i][positions[i] + 2] + 4);
                        game.fadeType = opValue;

                        // A break in this inner switch only leaves it. The continue after it skips
                        // the common three-byte advance, which each branch does for itself.
                        switch (opValue)
                        {
                            case 4: // '\004'
                                // Types 4 and 9 start from -fadeMax without setting fadeMax, so
                                // they use the value the last fade left. They also end fading and
                                // clear fadeType.
                                if (game.fadeValue == 0)
                                {
                                    game.fadeValue = -game.fadeMax;
                                    game.fadeLevel = 0;
                                }
                                game.fadeValue = Game.approach(game.fadeValue, 0, 12, false);
                                if (game.fadeValue == 0)
                                {
                                    positions[i] += 3;
                                    game.fading = false;
                                    game.fadeType = 0;
                                    resetState();
                                }
                                break;

                            case 5: // '\005'
                                game.fading = true;
                                // Type 5 starts at 160 and also sets fadeLevel. Types 6 and 7
                                // start at 240 and type 8 at 120, and these set flashLeft instead.
                                game.fadeMax = 160;
                                if (game.fadeValue == 0)
                                {
                                    game.fadeLevel = game.fadeValue = game.fadeMax;
                                }
                                game.fadeValue = Game.approach(game.fadeValue, 0, 12, false);
                                if (game.fadeValue == 0)
                                {
                                    positions[i] += 3;
                                    resetState();
                                }
                                break;

                            case 6: // '\006'
                            case 7: // '\007'
                                game.fading = true;
                                game.fadeMax = 240;
                                if (game.fadeValue == 0)
                                {
                                    game.flashLeft = game.fadeValue = game.fadeMax;
                                }
                                game.fadeValue = Game.approach(game.fadeValue, 0, 12, false);
                                if (game.fadeValue == 0)
                                {
                                    positions[i] += 3;
                                    resetState();
                                }
                                break;

                            case 8: // '\b'
                                game.fading = true;
                                game.fadeMax = 120;
                                if (game.fadeValue == 0)
                                {
                                    game.flashLeft = game.fadeValue = game.fadeMax;
                                }
                                game.fadeValue = Game.approach(game.fadeValue, 0, 12, false);
                                if (game.fadeValue == 0)
                                {
                                    positions[i] += 3;
                                    resetState();
                                }
                                break;

                            case 9: // '\t'
                                if (game.fadeValue == 0)
                                {
                                    game.fadeValue = -game.fadeMax;
                                    game.flashLeft = 0;
                                }
                                game.fadeValue = Game.approach(game.fadeValue, 0, 12, false);
                                if (game.fadeValue == 0)
                                {
                                    positions[i] += 3;
                                    game.fading = false;
                                    game.fadeType = 0;
                                    resetState();
                                }
                                break;

                            // Arguments outside 0 to 5 match no fade, so the script waits here
                            // without advancing.
                            case 0: case 1: case 2: case 3: default:
                                break;
                        }
                        continue;

                    case 33: // '!'
                        // Sets an actor's speed (+3), byte 4 of its data (+4) and its action (+5).
                        // A negative action is stored as its absolute value, and -2 also flips the
                        // sprite. Kind 0 writes npcData and kind 2 writes trapData. Actor number 0
                        // changes nothing but still advances six bytes.
                        opValue = (byte) (scripts[i][positions[i] + 2] - 1);
                        opValue2 = scripts[i][positions[i] + 3];
                        byte actorKind = 0;
                        if (scripts[i][positions[i] + 2] - 1 >= 0)
                        {
                            opValue = (byte) (game.actorSlots[scripts[i][positions[i] + 2] - 1] & 0x3f);
                            actorKind = (byte) ((game.actorSlots[scripts[i][positions[i] + 2] - 1] & 0xff) >> 6);
                        }

                        if (opValue != -1)
                        {
                            if (actorKind == 0)
                            {
                                game.npcData[opValue][8] = opValue2;
                                game.npcActors[opValue].speed = opValue2;
                                // The action is only rewritten when it differs from +5 as given.
                                if (game.npcActors[opValue].currentAction != scripts[i][positions[i] + 5])
                                {
                                    game.npcActors[opValue].refreshFrame();
                                    game.npcActors[opValue].currentAction = Math.abs(scripts[i][positions[i] + 5]);
                                    game.npcData[opValue][7] = (byte) Math.abs(scripts[i][positions[i] + 5]);

                                    if (scripts[i][positions[i] + 5] == -2)
                                    {
                                        game.npcActors[opValue].setFlip(1);
                                    }
                                    game.npcActors[opValue].refreshFrame();
                                }
                                game.npcData[opValue][4] = scripts[i][positions[i] + 4];
                            }
                            else if (actorKind == 2)
                            {
                                game.trapData[opValue][8] = opValue2;
                                game.trapActors[opValue].speed = opValue2;
                                if (game.trapActors[opValue].currentAction != scripts[i][positions[i] + 5])
                                {
                                    game.trapActors[opValue].refreshFrame();
                                    game.trapData[opValue][7] = (byte) Math.abs(scripts[i][positions[i] + 5]);
                                    game.trapActors[opValue].currentAction = Math.abs(scripts[i][positions[i] + 5]);

                                    if (scripts[i][positions[i] + 5] == -2)
                                    {
                                        game.trapActors[opValue].setFlip(1);
                                    }
                                    game.trapActors[opValue].refreshFrame();
                                }
                                game.trapData[opValue][4] = scripts[i][positions[i] + 4];
                            }
                        }
                        positions[i] += 6;
                        resetState();
                        continue;

                    case 34: // '\"'
                        // enemyDamageBonus becomes 5000 for argument 1 and 0 for any other value.
                        if (scripts[i][positions[i] + 2] == 1)
                        {
                            game.enemyDamageBonus = 5000;
                        }
                        else
                        {
                            game.enemyDamageBonus = 0;
                        }
                        positions[i] += 3;
                        resetState();
                        continue;

                    case 36: // '$'
                        // Money change of +2 times +3, negative for a payment; 10 and -5 need at
                        // least 50.
                        String phrases[] = {
                            ">\u4E24\u94F6\u5B50,\u5982\u679C\u662F\u6B27\u5143\u5C31\u597D\u4E86\u3002", ">\u4E24\u94F6\u5B50,\u8FD8\u662F\u786C\u901A\u8D27\u4FDD\u503C\u554A\u3002", ">\u4E24\u94F6\u5B50,\u53EA\u8981\u4E0D\u662F\u65E5\u5143\u5C31\u884C\u554A\u3002"
                        };

                        if (stage == 0)
                        {
                            byte phraseIndex = (byte) Painter.random(0, 2);
                            if (scripts[i][positions[i] + 2] * scripts[i][positions[i] + 3] > 0)
                            {
                                Game.canvas.overlay = new MessageBox(Game.canvas, "\u6211\u5C45\u7136\u5F97\u5230\u4E86<2" + scripts[i][positions[i] + 2] * scripts[i][positions[i] + 3] + phrases[phraseIndex], true);
                                game.state = 6;
                                Game.canvas.gameState.money += scripts[i][positions[i] + 2] * scripts[i][positions[i] + 3];
                                stage = 1;
                                continue;
                            }
                            if (scripts[i][positions[i] + 2] * scripts[i][positions[i] + 3] < 0)
                            {
                                // When the money is short, a message with game.state 7 is shown
                                // and the script goes back to offset 0 with stage 0. The payment
                                // is then reached again only after the script's earlier opcodes
                                // run once more.
                                if (Game.canvas.gameState.money < scripts[i][positions[i] + 2] * scripts[i][positions[i] + 3] * -1)
                                {
                                    Game.canvas.overlay = new MessageBox(Game.canvas, "\u5BF9\u4E0D\u8D77,\u94F6\u5B50\u4E0D\u8DB3,\u8BF7\u5728\u77ED\u4FE1\u83DC\u5355\u4E2D\u8D2D\u4E70", true);
                                    game.state = 7;
                                    positions[i] = 0;
                                    continue;
                                }
                                Game.canvas.overlay = new MessageBox(Game.canvas, "\u60A8\u5931\u53BB\u4E86<2" + scripts[i][positions[i] + 2] * scripts[i][positions[i] + 3] * -1 + ">\u4E24\u94F6\u5B50", true);
                                Game.canvas.gameState.money -= scripts[i][positions[i] + 2] * scripts[i][positions[i] + 3] * -1;
                                stage = 1;
                                game.state = 6;
                            }
                            continue;
                        }
                        // Advances four bytes only after a message was shown (stage 1) and
                        // game.state is back to 0. A product of 0 shows nothing and leaves stage
                        // at 0.
                        if (stage != 1 || game.state != 0)
                        {
                            continue;
                        }
                        positions[i] += 4;
                        resetState();
                        continue;

                    case 37: // '%'
                        // Waits until the player's tile lies in the rectangle from (+2, +3) to
                        // (+4, +5), edges included, then stops the player and advances six bytes.
                        if (game.playerPositions[0][0] / 20 < scripts[i][positions[i] + 2] || game.playerPositions[0][0] / 20 > scripts[i][positions[i] + 4] || game.playerPositions[0][1] / 20 < scripts[i][positions[i] + 3] || game.playerPositions[0][1] / 20 > scripts[i][positions[i] + 5])
                        {
                            continue;
                        }
                        game.stopMoving();
                        positions[i] += 6;
                        resetState();
                        continue;

                    case 38: // '&'
                        // Walks the player to tile (+2, +3) one move at a time, with game.state 2.
                        // A step is only made once moveCounter has reached moveThreshold.
                        game.state = 2;
                        if (game.playerPositions[0][0] / 20 == scripts[i][positions[i] + 2] && game.playerPositions[0][1] / 20 == scripts[i][positions[i] + 3])
                        {
                            // On the target tile, the opcode also waits for moveCounter to reach
                            // the threshold before its four-byte advance.
                            if (game.moveCounter >= game.moveThreshold)
                            {
                                positions[i] += 4;
                                resetState();
                            }
                            continue;
                        }
                        game.state = 2;
                        if (game.moveCounter >= game.moveThreshold)
                        {
                            // dx and dy are the player's tile minus the target. The larger gap is
                            // taken first: dx = 3 and dy = -1 give keyState 3, while dx = 0 and dy
                            // = 2 give keyState 1.
                            int dx = (game.playerPositions[0][0] / 20 - scripts[i][positions[i] + 2]);
                            int dy = (game.playerPositions[0][1] / 20 - scripts[i][positions[i] + 3]);
                            if (Math.abs(dx) > Math.abs(dy))
                            {
                                game.keyState = dx > 0 ? 3 : 4;
                            }
                            else
                            {
                                game.keyState = dy > 0 ? 1 : 2;
                            }
                            // When lastMapId is not -1, the other axis is taken first if it still
                            // has a gap.
                            if (game.lastMapId != -1)
                            {
                                if (game.keyState != 3 && game.keyState != 4)
                                {
                                    if (dx > 0)
                                    {
                                        game.keyState = 3;
                                    }
                                    else if (dx < 0)
                                    {
                                        game.keyState = 4;
                                    }
                                    else if (dy > 0)
                                    {
                                        game.keyState = 1;
                                    }
                                    else if (dy < 0)
                                    {
                                        game.keyState = 2;
                                    }
                                }
                                else if (dy > 0)
                                {
                                    game.keyState = 1;
                                }
                                else if (dy < 0)
                                {
                                    game.keyState = 2;
                                }
                                else if (dx > 0)
                                {
                                    game.keyState = 3;
                                }
                                else if (dx < 0)
                                {
                                    game.keyState = 4;
                                }
                            }
                            // The direction is only set when it differs from the current one. The
                            // move uses moveDeltas for the current layer.
                            if (Game.directions[0][0] != game.keyState)
                            {
                                game.setDirection(game.keyState);
                            }
                            game.move(game.moveDeltas[game.layer][game.keyState][0], game.moveDeltas[game.layer][game.keyState][1]);
                        }
                        continue;

                    case 39: // '\''
                        // Party change with +2, +3 and +4. changeParty is called on every call
                        // while stage is 0, and this case never changes stage itself. Once stage
                        // reads non-zero, the script advances five bytes.
                        if (stage == 0)
                        {
                            game.changeParty(scripts[i][positions[i] + 2], scripts[i][positions[i] + 3], scripts[i][positions[i] + 4]);
                        }
                        else
                        {
                            positions[i] += 5;
                            resetState();
                        }
                        continue;

                    case 41: // ')'
                        // Map change. The old offset is kept in tempX, and the offset is moved
                        // past the seven bytes before anything else. The stored offset, shared
                        // with savedPositions, is therefore already past this opcode on the next
                        // visit.
                        tempX = positions[i];
                        positions[i] += 7;

                        // +6 equal to 0 marks the script completed. Any other value sends it back
                        // to offset 0, so it runs from the start on the next visit.
                        if (scripts[i][tempX + 6] == 0)
                        {
                            game.mapFlags[game.currentMap * 2 + 1] = (byte) (game.mapFlags[game.currentMap * 2 + 1] | 1 << i);
                        }
                        else
                        {
                            positions[i] = 0;
                        }

                        game.state = 2;
                        // Target map, tile and direction are read from +2 to +5 through the kept
                        // old offset.
                        game.startMapId = scripts[i][tempX + 2];
                        game.startX = scripts[i][tempX + 3];
                        game.startY = scripts[i][tempX + 4];
                        game.startDir = scripts[i][tempX + 5];
                        game.moveCounter = 100;
                        game.stepX = 0;
                        game.stepY = 0;
                        game.updateActions(false, Game.canvas.gameState.lists[6].size());
                        Game.canvas.changeState(19);
                        continue;

                    case 43: // '+'
                        // Dialogue with a role: +2 is passed twice to MessageBox, and
                        // Constants.roleNames supplies its name. The text has +4 characters
                        // starting at +5, so the size is 5 + 2n bytes.
                        if (stage == 0)
                        {
                            Game.canvas.overlay = new MessageBox(Game.canvas, Painter.readString(scripts[i], positions[i] + 5, scripts[i][positions[i] + 4]), false, 0, 271, Constants.screenWidth - Constants.dialogMargin, 1, scripts[i][positions[i] + 2], scripts[i][positions[i] + 2], Constants.roleNames[scripts[i][positions[i] + 2]]);

                            Game.canvas.overlay.setVisibleLines(2);
                            game.state = 1;
                            if (Game.mode == 2)
                            {
                                Game.mode = 0;
                                game.swapSprite(0, 0);
                                Game.canvas.gameState.loadSprite(0, "npc");
                                game.swapSprite(0, 0);
                                game.layer = 0;
                            }
                            stage = 1;
                            continue;
                        }
                        if (game.state == 0)
                        {
                            positions[i] += (scripts[i][positions[i] + 4] << 1) + 5;
                            resetState();
                        }
                        continue;

                    case 46: // '.'
                        // +2 minus 1 is used directly as an NPC index, without actorSlots, and
                        // byte 4 of that NPC's data is set to 1. The common three-byte advance
                        // follows.
                        game.npcData[scripts[i][positions[i] + 2] - 1][4] = 1;
                        break;

                    case 47: // '/'
                        // Skill reset for the character in gameState.selection, the field opcode 8
                        // takes its answer from. Stage 0 looks for that id in the party list
                        // lists[6]. Finding it gives stage 1, and reaching the last entry without
                        // it gives stage 2. An empty list keeps stage 0.
                        if (stage == 0)
                        {
                            int j = 0;
                            for (int count = Game.canvas.gameState.lists[6].size(); j < count; j++)
                            {
                                if ((byte) ((int[]) Game.canvas.gameState.lists[6].elementAt(j))[0] == Game.canvas.gameState.selection)
                                {
                                    stage = 1;
                                    break;
                                }
                                if (j == Game.canvas.gameState.lists[6].size() - 1 && stage == 0)
                                {
                                    stage = 2;
                                }
                            }
                            continue;
                        }
                        if (stage == 1)
                        {
                            // Skill points go back to the total kept at selection + 4. All 15
                            // skill levels are cleared except the first, which is set to 1, and
                            // the level requirements are rewritten.
                            Game.canvas.gameState.skillPoints[Game.canvas.gameState.selection] = Game.canvas.gameState.skillPoints[Game.canvas.gameState.selection + 4];
                            for (int slot = 0; slot < 15; slot++)
                            {
                                Game.canvas.gameState.skillLevels[Game.canvas.gameState.selection * 15 + slot] = 0;
                            }

                            Game.canvas.gameState.skillLevels[Game.canvas.gameState.selection * 15 + 0] = 1;
                            // Level requirements of the 15 skill slots, in slot order.
                            byte requiredLevels[] = {
                                3, 6, 6, 11, 11, 18, 18, 18, 25, 25, 
                                31, 31, 39, 47, 55
                            };

                            byte slot = 0;
                            for (int count = requiredLevels.length; slot < count; slot++)
                            {
                                Game.canvas.gameState.skillLevelReq[Game.canvas.gameState.selection * 15 + slot] = requiredLevels[slot];
                            }

                            Game.canvas.overlay = new MessageBox(Game.canvas, "\u60A8\u7684\u6280\u80FD\u70B9\u5DF2\u7ECF\u5168\u90E8\u91CD\u7F6E", true);

                            game.state = 6;
                            stage = 3;
                            continue;
                        }
                        if (stage == 2)
                        {
                            Game.canvas.overlay = new MessageBox(Game.canvas, Constants.roleNames[Game.canvas.gameState.selection] + "\u4e0d\u5728\u961f\u4f0d\u4e2d", true);
                            game.state = 6;
                            stage = 3;
                            continue;
                        }
                        // Both outcomes end at stage 3 and advance three bytes once the message
                        // has closed and game.state is 0.
                        if (stage == 3 && game.state == 0)
                        {
                            break;
                        }
                        continue;

                    case 48: // '0'
                        // Compares the raw pixel position, not the tile, and the direction with +2
                        // to +4. A mismatch sends the script back to offset 0 and waits for the
                        // next call.
                        if (game.playerPositions[0][0] == scripts[i][positions[i] + 2] && game.playerPositions[0][1] == scripts[i][positions[i] + 3] && Game.directions[0][0] == scripts[i][positions[i] + 4])
                        {
                            positions[i] += 5;
                            resetState();
                            continue;
                        }
                        positions[i] = 0;
                        continueLoop = 0;
                        continue;

                    case 49: // '1'
                        // Clears bit +3 of map +2's completion byte; the XOR only runs on a set
                        // bit, so it always clears. On the current map, that script's offset is
                        // also set to 0. runScript skips null entries of scripts, so a script
                        // already dropped only runs again after loadEvent reloads it.
                        opValue = scripts[i][positions[i] + 2];
                        opValue2 = scripts[i][positions[i] + 3];
                        if ((game.mapFlags[opValue * 2 + 1] & 1 << opValue2) != 0)
                        {
                            game.mapFlags[opValue * 2 + 1] = (byte) (game.mapFlags[opValue * 2 + 1] ^ 1 << opValue2);
                        }
                        if (opValue == game.currentMap)
                        {
                            positions[opValue2] = 0;
                        }
                        positions[i] += 4;
                        resetState();
                        continue;

                    case 52: // '4'
                        // Second fade opcode, with fadeType taken directly from +2. Type 3 turns
                        // fading on and type 0 turns it off at once. Type 1 fades from 48 down to
                        // 0. Type 2 fades from -fadeMax up to 0 and then ends fading. Other values
                        // never advance.
                        opValue = scripts[i][positions[i] + 2];
                        game.fadeType = opValue;
                        game.state = 2;

                        switch (opValue)
                        {
                            case 3: // '\003'
                                game.fading = true;
                                positions[i] += 3;
                                resetState();
                                break;

                            case 0: // '\0'
                                game.fading = false;
                                positions[i] += 3;
                                resetState();
                                break;

                            case 1: // '\001'
                                game.fadeMax = 48;
                                game.fading = true;
                                if (game.fadeValue == 0)
                                {
                                    game.fadeLevel = game.fadeValue = game.fadeMax;
                                }
                                game.fadeValue = Game.approach(game.fadeValue, 0, 12, false);
                                if (game.fadeValue == 0)
                                {
                                    positions[i] += 3;
                                    resetState();
                                }
                                break;

                            case 2: // '\002'
                                if (game.fadeValue == 0)
                                {
                                    game.fadeValue = -game.fadeMax;
                                    game.fadeLevel = 0;
                                }
                                game.fadeValue = Game.approach(game.fadeValue, 0, 12, false);
                                if (game.fadeValue == 0)
                                {
                                    positions[i] += 3;
                                    game.fading = false;
                                    game.fadeType = 0;
                                    resetState();
                                }
                                break;
                        }
                        continue;

                    case 53: // '5'
                        // Hides actors for argument 0 and shows them for any other value.
                        if (scripts[i][positions[i] + 2] == 0)
                        {
                            game.showActors = false;
                        }
                        else
                        {
                            game.showActors = true;
                        }
                        positions[i] += 3;
                        resetState();
                        continue;

                    case 54: // '6'
                        // Balloon or face. Stage 0 sets the leader's balloon, or byte 0 of
                        // npcFlags for a slot, calls resetFace and sets actionMode 0. The
                        // four-byte advance follows on the next call.
                        if (stage == 0)
                        {
                            game.state = 2;
                            opValue = (byte) (scripts[i][positions[i] + 2] - 1);
                            if (opValue >= 0)
                            {
                                opValue = (byte) (game.actorSlots[opValue] & 0x3f);
                            }
                            if (opValue == -1)
                            {
                                game.leaderBalloon = scripts[i][positions[i] + 3];
                                // Index npcData.length, one past the last NPC, stands for the
                                // leader in resetFace.
                                game.resetFace((byte) game.npcData.length);
                                game.actors[0].actionMode = 0;
                            }
                            else
                            {
                                game.npcFlags[opValue][0] = scripts[i][positions[i] + 3];
                                game.resetFace(opValue);
                                game.npcActors[opValue].actionMode = 0;
                            }
                            stage = 1;
                            continue;
                        }
                        positions[i] += 4;
                        resetState();
                        continue;

                    case 55: // '7'
                        // Battle setup. Argument 0 sets monsterIndex1Data[0] to 4 and raises
                        // secondMonsterActive; 1 zeroes both monster data bytes; 2 turns
                        // battleIntro off. The script advances three bytes on the following call.
                        if (stage == 0)
                        {
                            if (scripts[i][positions[i] + 2] == 0)
                            {
                                game.monsterIndex1Data[0] = 4;
                                // secondMonsterActive makes opcode 7 return without starting a
                                // battle.
                                game.secondMonsterActive = true;
                            }
                            else if (scripts[i][positions[i] + 2] == 1)
                            {
                                game.monsterIndex1Data[0] = 0;
                                game.monsterIndex2Data[0] = 0;
                            }
                            else if (scripts[i][positions[i] + 2] == 2)
                            {
                                game.battleIntro = false;
                            }
                            stage = 1;
                            continue;
                        }
                        positions[i] += 3;
                        resetState();
                        continue;

                    case 57: // '9'
                        // Changes the canvas to state 5, then takes the common three-byte advance.
                        Game.canvas.changeState(5);
                        break;

                    case 58: // ':'
                        // Treasure upgrade for role +2. levels[8 + role] is the role's treasure
                        // level, capped at 9. treasureCosts[role][level - 1] gives {item index in
                        // list 1, count}, so role 1 at level 3 uses row 2.
                        if (stage == 0)
                        {
                            // At level 9 or more, only a message is shown, with stage 2.
                            if (Game.canvas.gameState.levels[8 + scripts[i][positions[i] + 2]] >= 9)
                            {
                                Game.canvas.overlay = new MessageBox(Game.canvas, "\u6CD5\u5B9D\u5DF2\u662F\u6700\u9AD8\u7EA7,\u4E0D\u80FD\u5728\u63D0\u5347\u4E86", true);
                                game.state = 6;
                                stage = 2;
                                continue;
                            }
                            Game.canvas.overlay = new MessageBox(Game.canvas, Constants.roleNames[scripts[i][positions[i] + 2]] + "\u672C\u6B21\u6CD5\u5B9D\u5347\u7EA7\u9700\u8981<2" + Constants.itemNames[1][Constants.treasureCosts[scripts[i][positions[i] + 2]][Game.canvas.gameState.levels[8 + scripts[i][positions[i] + 2]] - 1][0]] + ">\u5171<2" + Constants.treasureCosts[scripts[i][positions[i] + 2]][Game.canvas.gameState.levels[8 + scripts[i][positions[i] + 2]] - 1][1] + "\u4E2A", true);

                            game.state = 6;
                            stage = 1;
                            continue;
                        }
                        if (stage == 1)
                        {
                            // Materials are checked once the cost message has closed. A missing
                            // item, or too few of it, gives a message and stage 3.
                            if (game.state == 0)
                            {
                                if (Painter.indexOfItem(Game.canvas.gameState.lists[1], Constants.treasureCosts[scripts[i][positions[i] + 2]][Game.canvas.gameState.levels[8 + scripts[i][positions[i] + 2]] - 1][0]) == -1)
                                {
                                    Game.canvas.overlay = new MessageBox(Game.canvas, "\u5F88\u9057\u61BE\u60A8\u6750\u6599\u4E0D\u8DB3", true);
                                    game.state = 6;
                                    stage = 3;
                                    continue;
                                }

                                Painter.countItem(Game.canvas.gameState.lists[1]
                                        , Constants.treasureCosts[scripts[i][positions[i] + 2]][Game.canvas.gameState.levels[8 + scripts[i][positions[i] + 2]] - 1][0]);

                                if (Painter.countItem(Game.canvas.gameState.lists[1], Constants.treasureCosts[scripts[i][positions[i] + 2]][Game.canvas.gameState.levels[8 + scripts[i][positions[i] + 2]] - 1][0]) < Constants.treasureCosts[scripts[i][positions[i] + 2]][Game.canvas.gameState.levels[8 + scripts[i][positions[i] + 2]] - 1][1])
                                {
                                    Game.canvas.overlay = new MessageBox(Game.canvas, "\u5F88\u9057\u61BE\u60A8\u6750\u6599\u4E0D\u8DB3", true);
                                    game.state = 6;
                                    stage = 3;
                                    continue;
                                }
                                // On success, the materials are removed and both treasure level
                                // copies rise. The id 8 + role goes into levelUpList[0] with
                                // popupMode -10, and every actor's treasureLevel is refreshed.
                                stage = 3;
                                Painter.removeItem(Game.canvas.gameState.lists[1]
                                        , Constants.treasureCosts[scripts[i][positions[i] + 2]][Game.canvas.gameState.levels[8 + scripts[i][positions[i] + 2]] - 1][0]
                                        , Constants.treasureCosts[scripts[i][positions[i] + 2]][Game.canvas.gameState.levels[8 + scripts[i][positions[i] + 2]] - 1][1]);

                                Game.canvas.gameState.levels[8 + scripts[i][positions[i] + 2]]++;
                                Game.canvas.gameState.levels[12 + scripts[i][positions[i] + 2]]++;
                                game.levelUpList[0] = 8 + scripts[i][positions[i] + 2];
                                game.popupMode = -10;
                                for (int j = 0; j < game.actors.length; j++)
                                {
                                    game.actors[j].treasureLevel = Game.canvas.gameState.levels[game.actors[j].id + 8];
                                }
                            }
                            continue;
                        }
                        // Stages 2 and 3 advance three bytes when game.state is 0.
                        if ((stage != 2 && stage != 3) || game.state != 0)
                        {
                            continue;
                        }
                        break;

                    case 60: // '<'
                        // Sets byte 0 of npcFlags for a slot, calls resetFace and sets actionMode
                        // 1; actor number 0 only advances. Unlike opcode 54, it finishes within
                        // one call.
                        game.state = 2;
                        opValue = (byte) (scripts[i][positions[i] + 2] - 1);
                        if (opValue >= 0)
                        {
                            opValue = (byte) (game.actorSlots[opValue] & 0x3f);
                        }
                        if (opValue != -1)
                        {
                            game.npcFlags[opValue][0] = scripts[i][positions[i] + 3];
                            game.resetFace(opValue);
                            game.npcActors[opValue].actionMode = 1;
                        }
                        game.state = 0;
                        positions[i] += 4;
                        resetState();
                        continue;

                    case 61: // '='
                        // Facing. For actor number 0, the player's direction becomes +3 plus 1 and
                        // updateActions runs. For an NPC, value 3 gives action 2 flipped, and any
                        // other value gives that action unflipped.
                        opValue = (byte) (scripts[i][positions[i] + 2] - 1);
                        opValue2 = scripts[i][positions[i] + 3];
                        if (opValue >= 0)
                        {
                            opValue = (byte) (game.actorSlots[opValue] & 0x3f);
                        }
                        if (opValue == -1)
                        {
                            Game.directions[0][0] = (byte) (opValue2 + 1);
                            game.updateActions(false, Game.canvas.gameState.lists[6].size());
                        }
                        else if (opValue2 == 3)
                        {
                            game.npcActors[opValue].currentAction = 2;
                            game.npcData[opValue][7] = 2;
                            game.npcActors[opValue].setFlip(1);
                        }
                        else
                        {
                            game.npcActors[opValue].currentAction = opValue2;
                            game.npcData[opValue][7] = opValue2;
                            game.npcActors[opValue].setFlip(0);
                        }
                        positions[i] += 4;
                        resetState();
                        continue;


                    case 62: // '>'
                        // Picture with caption: Game.loadCg(+2) runs, and a box near the bottom
                        // shows +3 characters of text from +4. When game.state is 0 again, the
                        // picture is hidden and cgImages dropped; the size is 4 + 2n bytes.
                        if (stage == 0)
                        {
                            Game.loadCg(scripts[i][positions[i] + 2]);
                            Game.canvas.overlay = new MessageBox(Game.canvas, Painter.readString(scripts[i], positions[i] + 4, scripts[i][positions[i] + 3]), false, 0, Constants.screenHeight - 100, Constants.screenWidth - Constants.dialogMargin, 0);

                            game.showCg = true;
                            stage = 1;
                            game.state = 3;
                            continue;
                        }
                        if (game.state == 0)
                        {
                            positions[i] += (scripts[i][positions[i] + 3] << 1) + 4;
                            game.showCg = false;
                            Game.canvas.gameState.cgImages = null;
                            resetState();
                        }
                        continue;


                    case 63: // '?'
                        // Mode switch. Argument 0 resets partySlot; 1 enters mode 2 with sprite 5
                        // in slot 0 and layer 1; 2 returns to mode 0 with sprite 0 and layer 0.
                        // The script advances three bytes on the next call.
                        if (stage == 0)
                        {
                            if (scripts[i][positions[i] + 2] == 0)
                            {
                                game.partySlot = 0;
                            }
                            else if (scripts[i][positions[i] + 2] == 1)
                            {
                                Game.mode = 2;
                                Game.canvas.gameState.loadSprite(5, "npc");
                                game.swapSprite(0, 5);
                                game.layer = 1;
                            }
                            else if (scripts[i][positions[i] + 2] == 2)
                            {
                                Game.mode = 0;
                                Game.canvas.gameState.loadSprite(0, "npc");
                                game.swapSprite(0, 0);
                                game.layer = 0;
                            }
                            stage = 1;
                            continue;
                        }
                        positions[i] += 3;
                        resetState();
                        continue;

                    case 64: // '@'
                        // Places an actor at tile (+3, +4). For a slot of kind 0 or 2 the actor's
                        // data is set, and the script advances six bytes at once.
                        game.state = 2;
                        opValue = (byte) (scripts[i][positions[i] + 2] - 1);
                        if (opValue >= 0)
                        {
                            opValue = (byte) (game.actorSlots[opValue] & 0x3f);
                            opValue2 = (byte) ((game.actorSlots[scripts[i][positions[i] + 2] - 1] & 0xff) >> 6);
                        }
                        if (opValue >= 0)
                        {
                            if (opValue2 == 0)
                            {
                                game.npcData[opValue][0] = scripts[i][positions[i] + 3];
                                game.npcData[opValue][1] = scripts[i][positions[i] + 4];
                            }
                            else if (opValue2 == 2)
                            {
                                game.trapData[opValue][0] = scripts[i][positions[i] + 3];
                                game.trapData[opValue][1] = scripts[i][positions[i] + 4];
                            }
                            positions[i] += 6;
                            resetState();
                            continue;
                        }

                        // For the player, the tile is scaled to pixels, so (3, 4) becomes (60,
                        // 80), and every follower is placed on the leader. This repeats on every
                        // call until the camera has caught up.
                        game.playerPositions[0][0] = scripts[i][positions[i] + 3] * 20;
                        game.playerPositions[0][1] = scripts[i][positions[i] + 4] * 20;

                        int partyCount = game.playerPositions.length;
                        for (int j = 1; j < partyCount; j++)
                        {
                            game.playerPositions[j][0] = game.playerPositions[0][0];
                            game.playerPositions[j][1] = game.playerPositions[0][1];
                        }

                        tempX = game.playerPositions[0][0] / 20;
                        tempY = game.playerPositions[0][1] / 20;


                        int leaderGapX = Game.cameraOffset(tempX, game.mapWidth, Constants.viewTilesX, Constants.edgeTilesX, Constants.viewWidth, 20) - game.viewOffsetX;

                        int leaderGapY;
                        // The camera moves 5 pixels per axis per call, and the opcode ends once
                        // both gaps are below 5.
                        if (Math.abs(leaderGapY = Game.cameraOffset(tempY, game.mapHeight, Constants.viewTilesY, Constants.edgeTilesY, Constants.viewHeight, 20) - game.viewOffsetY) < 5 && Math.abs(leaderGapX) < 5)
                        {
                            positions[i] += 6;
                            resetState();
                            continue;
                        }

                        if (Math.abs(leaderGapX) >= 5)
                        {
                            game.viewOffsetX += leaderGapX / Math.abs(leaderGapX) * 5;
                        }
                        if (Math.abs(leaderGapY) >= 5)
                        {
                            game.viewOffsetY += leaderGapY / Math.abs(leaderGapY) * 5;
                        }
                        continue;

                    case 66: // 'B'
                        // Save and rest prompt, the opcode loadEvent looks for. Argument 0 saves
                        // once at stage 0 and advances three bytes after the message has closed.
                        // Argument 1 asks through a message, sets pendingState 12 and clears
                        // restConfirmed, then waits until restConfirmed is true. Other values wait
                        // without doing anything.
                        if (scripts[i][positions[i] + 2] == 0)
                        {
                            if (stage == 0)
                            {
                                game.saveGame();
                                Game.canvas.overlay = new MessageBox(Game.canvas, "\u6E38\u620F\u4FDD\u5B58\u6210\u529F", true);
                                game.state = 6;
                                stage = 1;
                                continue;
                            }
                            System.out.println("??????????????????????");
                            if (game.state == 0)
                            {
                                System.out.println("nonononononononononono");
                                break;
                            }
                            continue;
                        }
                        if (scripts[i][positions[i] + 2] == 1)
                        {
                            if (stage == 0)
                            {
                                Game.canvas.overlay = new MessageBox(Game.canvas, "\u60A8\u662F\u5426\u8981\u56DE\u590D\u4F53\u529B\u5417?", true);
                                Game.canvas.pendingState = 12;
                                game.restConfirmed = false;
                                stage = 1;
                                game.stopMoving();
                                continue;
                            }
                            if (game.restConfirmed)
                            {
                                break;
                            }
                        }
                        continue;

                    case 67: // 'C'
                        // Sets storyIndex to +2 and shows a notice, then advances three bytes
                        // after the notice has closed.
                        if (stage == 0)
                        {
                            Game.canvas.gameState.storyIndex = scripts[i][positions[i] + 2];
                            Game.canvas.overlay = new MessageBox(Game.canvas, "\u4E3B\u7EBF\u4EFB\u52A1\u5DF2\u7ECF\u66F4\u65B0,\u8BF7\u53CA\u65F6\u67E5\u770B.", true);

                            game.state = 6;
                            stage = 1;
                            continue;
                        }
                        if (game.state == 0)
                        {
                            break;
                        }
                        continue;

                    case 68: // 'D'
                        // Delay of +2 calls, counted in introTimer while game.state is 2. The
                        // post-decrement advances when the timer reads 0. A value of 3 is read as
                        // 3, 2, 1 and 0 on the four calls after setup, which leaves introTimer at
                        // -1.
                        game.state = 2;
                        if (stage == 0)
                        {
                            game.introTimer = scripts[i][positions[i] + 2];
                            stage = 1;
                            continue;
                        }
                        if (game.introTimer-- == 0)
                        {
                            break;
                        }
                        continue;

                    case 70: // 'F'
                        // Adds +3 of entry +2 to lists[5] and shows a notice, then advances four
                        // bytes after it has closed.
                        if (stage == 0)
                        {
                            Painter.addItem(Game.canvas.gameState.lists[5], scripts[i][positions[i] + 2], scripts[i][positions[i] + 3]);

                            Game.canvas.overlay = new MessageBox(Game.canvas, "\u5206\u652F\u4EFB\u52A1\u5DF2\u7ECF\u66F4\u65B0,\u8BF7\u53CA\u65F6\u67E5\u770B.", true);

                            game.state = 6;
                            stage = 1;
                            continue;
                        }
                        if (game.state == 0)
                        {
                            positions[i] += 4;
                            resetState();
                        }
                        continue;

                    case 71: // 'G'
                        // Sets Game.mode to +2 and gathers every follower on the leader's
                        // position.
                        game.state = 2;
                        if (scripts[i][positions[i] + 2] == 1)
                        {
                            // Mode 1 waits until followStep allows it. Other modes switch at
                            // once.
                            if (game.followStep())
                            {
                                game.updateActions(false, Game.canvas.gameState.lists[6].size());
                                Game.mode = scripts[i][positions[i] + 2];
                                for (int j = 1; j < game.playerPositions.length; j++)
                                {
                                    game.playerPositions[j][0] = game.playerPositions[0][0];
                                    game.playerPositions[j][1] = game.playerPositions[0][1];
                                }
                                positions[i] += 3;
                                resetState();
                            }
                            continue;
                        }
                        // Any other mode switches at once and takes the common three-byte advance.
                        for (int j = 1; j < game.playerPositions.length; j++)
                        {
                            game.playerPositions[j][0] = game.playerPositions[0][0];
                            game.playerPositions[j][1] = game.playerPositions[0][1];
                        }
                        Game.mode = scripts[i][positions[i] + 2];
                        break;

                    case 72: // 'H'
                        // Brings character +2 in line with the party. The party level is the
                        // integer mean of the levels in lists[6]: 10, 12 and 15 give 37 / 3 = 12.
                        // An empty lists[6] makes this division throw ArithmeticException.
                        if (stage == 0)
                        {
                            int levelSum = 0;
                            for (int k = 0; k < Game.canvas.gameState.lists[6].size(); k++)
                            {
                                levelSum += Game.canvas.gameState.levels[((int[]) Game.canvas.gameState.lists[6].elementAt(k))[0]];
                            }

                            levelSum /= Game.canvas.gameState.lists[6].size();
                            // When levels[c + 4] is 1, both level copies become the mean, skill
                            // points become the mean minus 1, and skills are reset as in opcode
                            // 47. Otherwise levels[c] is set from levels[c + 4].
                            if (Game.canvas.gameState.levels[scripts[i][positions[i] + 2] + 4] == 1)
                            {
                                Game.canvas.gameState.levels[scripts[i][positions[i] + 2]] = (byte) levelSum;
                                Game.canvas.gameState.levels[4 + scripts[i][positions[i] + 2]] = (byte) levelSum;
                                Game.canvas.gameState.skillPoints[scripts[i][positions[i] + 2]] = (byte) (levelSum - 1);
                                Game.canvas.gameState.skillPoints[scripts[i][positions[i] + 2] + 4] = (byte) (levelSum - 1);
                                for (int j = 0; j < 15; j++)
                                {
                                    Game.canvas.gameState.skillLevels[scripts[i][positions[i] + 2] * 15 + j] = 0;
                                }
                                Game.canvas.gameState.skillLevels[scripts[i][positions[i] + 2] * 15 + 0] = 1;
                                byte requiredLevels[] = {
                                    3, 6, 6, 11, 11, 18, 18, 18, 25, 25, 
                                    31, 31, 39, 47, 55
                                };

                                for (int j = 0; j < requiredLevels.length; j++)
                                {
                                    Game.canvas.gameState.skillLevelReq[scripts[i][positions[i] + 2] * 15 + j] = requiredLevels[j];
                                }

                            }
                            else
                            {
                                Game.canvas.gameState.levels[scripts[i][positions[i] + 2]] = Game.canvas.gameState.levels[4 + scripts[i][positions[i] + 2]];
                            }
                            // The treasure level is raised to +4 when its copy at 12 + c is lower;
                            // it is never lowered here.
                            if (Game.canvas.gameState.levels[12 + scripts[i][positions[i] + 2]] < scripts[i][positions[i] + 4])
                            {
                                Game.canvas.gameState.levels[8 + scripts[i][positions[i] + 2]] = scripts[i][positions[i] + 4];
                                Game.canvas.gameState.levels[12 + scripts[i][positions[i] + 2]] = Game.canvas.gameState.levels[8 + scripts[i][positions[i] + 2]];
                            }
                            stage = 1;
                            continue;
                        }
                        // Six bytes long, advanced on the call after the setup.
                        positions[i] += 6;
                        resetState();
                        continue;

                    case 73: // 'I'
                        // Hides monsters for argument 0 and shows them otherwise; both paths take
                        // the common advance.
                        System.out.println("aaaaa");
                        if (scripts[i][positions[i] + 2] == 0)
                        {
                            game.showMonsters = false;
                            break;
                        }
                        game.showMonsters = true;
                        break;
                    }
                    // Reached only through a break. Every opcode that breaks is treated as three
                    // bytes long, and the script then runs on to its next opcode in the same call.
                    positions[i] += 3;
                    resetState();
                }
                while (continueLoop == 1);
            }

    }

    /**
     * When 1, runScript's do-while runs another opcode of the same script in this call. resetState
     * and a few opcodes set it, and it is cleared before each opcode.
     */
    public byte continueLoop = 0;
    public Game game;
    /**
     * Read from byte 0 of the event resource; 0 when the map has no scripts.
     */
    public int scriptCount;
    /**
     * One byte array per script of the current map. An entry is null when its script was
     * completed, had already ended before loading, or ran off its end.
     */
    public byte scripts[][];
    /**
     * Read offset of each script, the same array as savedPositions[currentMap].
     */
    public short positions[];
    /**
     * Offsets per map id, kept across visits; a completed script's entry is set to 24224.
     */
    public short savedPositions[][];
    /**
     * Scratch values for one opcode, mostly an actor index and a second argument or actor kind;
     * resetState clears them.
     */
    public byte opValue;
    public byte opValue2;
    /**
     * Total size of the option texts and number of options of the current choice (opcode 8), kept
     * between its two calls.
     */
    public byte opCount;
    public byte choiceCount;
    /**
     * Tile coordinates for the camera opcodes 25 and 64, and the kept old offset in opcode 41.
     */
    public int tempX;
    public int tempY;
    /**
     * Sub-step of the current opcode, where 0 means its setup has not run yet. It is a single
     * field shared by every script and cleared by resetState.
     */
    public byte stage;
}
