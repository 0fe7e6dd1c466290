import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas
        implements Runnable {

    public static short[][] shortTables;
    public static boolean hasCheckpoint = false;
    public static int[] valueTable = new int[161];
    public static int boxX;
    public static int stepSize = 1;
    /**
     * Proportional face, bold style, small size.
     */
    public static Font font = Font.getFont(64, 1, 8);
    public static int tickCount;
    public static int scrollSpeed;
    public static DataInputStream dataIn;
    public static String[] strings = new String[567];
    public static Graphics graphics;
    public static boolean channelsOpen;
    public static ByteArrayOutputStream saveBuffer;
    public static DataOutputStream dataOut;
    public static boolean loaded;
    public static boolean running;
    public static boolean paused;
    public static boolean gameOver;
    public static boolean redraw;
    public static int[] enemyPositions;
    public static int boxY;
    public static int lastInputTime;
    public static int menuWidth;
    public static int moveLimit;
    public static int moveStart;
    public static int movingRow;
    public static int columnCount;
    public static int resultCode;
    public static int hitCount;
    public static String notificationText;
    public static int gold;
    public static int balanceStep;
    public static int cashSnapshot;
    public static int dayCount;
    public static int selectedRow;
    public static int animFrame2;
    public static boolean compact;
    public static int[] keyCodes;
    public static int buildQueue;
    public static short[] shortValues;
    public static int curMapItem;
    public static int songKey;
    public static int digit;
    public static int menuScroll;
    public static int menuCount;
    public static int menuIndex;
    public static int menuOffset;
    public static int itemCount;
    public static int itemIndex;
    public static int itemOffset;
    public static int itemScroll;
    public static boolean inTrade;
    public static int[] entityData;
    public static int[] iconPos;
    public static int[] borderWidths;
    public static int[] notePitches;
    public static int boundsLeft;
    public static int boundsWidth;
    public static int boundsTop;
    public static int boundsHeight;
    public static int beatCount;
    public static int barCount;
    public static int currentIndex;
    public static int zoom;
    public static int viewX;
    public static int viewY;
    public static int phaseState;
    public static boolean isMenuVisible;
    public static boolean isHighlighted;
    public static boolean blinkOn;
    public static int gainedScore;
    public static int conditionLevel;
    public static int pv;
    public static boolean dirty;
    public static int dialogPhase;
    public static int buildingType;
    public static int buildingIndex;
    public static int currentKey;
    public static int dialogAction;
    public static int dialogResult;
    public static boolean filterOn;
    public static boolean isShowingPrompt;
    public static int lfoRate;
    public static int lfoDepth;
    public static int lfoPhase;
    public static boolean isDialogLocked;
    public static byte[] saveData;

    // Draws one door marker; direction 0 is horizontal, anything else vertical
    private static void drawDoor(int relX, int relY, int direction, int offset) {
        int x = relX / zoom + 66 + viewX;
        int y = relY / zoom + 88 + viewY;
        int length = 152915 / zoom;
        int doorColor = 8052731;
        graphics.setColor(134343);
        if (direction == 0) {
            graphics.drawLine(x, y + 1, x + length, y + 1);
            graphics.setColor(doorColor);
            // relY is already relative to the bounds centre, so the record's midline is shifted by
            // barCount too. Doors below the midline swing up-right; others swing down-right.
            if (relY > entityData[offset + 3] + (entityData[offset + 5] >> 1) - barCount) {
                graphics.drawLine(x, y, x + length, y - length);
            } else {
                graphics.drawLine(x, y + 1, x + length, y + length + 1);
            }
            return;
        }
        graphics.drawLine(x + 1, y, x + 1, y + length);
        graphics.setColor(doorColor);
        // Same test on the x axis: doors right of the record's vertical midline swing down-left,
        // and others swing down-right.
        if (relX > entityData[offset + 2] + (entityData[offset + 4] >> 1) - beatCount) {
            graphics.drawLine(x, y, x - length, y + length);
            return;
        }
        graphics.drawLine(x + 1, y, x + length + 1, y + length);
    }

    private static void drawDoors() {
        if (phaseState == 3) {
            return;
        }
        int offset = 2;
        for (int i = 0; i < entityData[0]; i++) {
            // Only unit records draw doors, but every record's length is still skipped below.
            if (isUnit(entityData[offset])) {
                int k = 0;
                for (int j = 0; j < entityData[offset + 1]; j++) {
                    // Door positions are made relative to the bounds centre. offset is passed so
                    // drawDoor can compare against the owning record.
                    drawDoor(entityData[offset + 6 + k] - beatCount, entityData[offset + 6 + 1 + k] - barCount, entityData[offset + 6 + 2 + k], offset);
                    k += 3;
                }
            }
            if (entityData[offset + 1] > 0) {
                offset += entityData[offset + 1] * 3 + 6;
            } else {
                offset += 6;
            }
        }
    }

    private static int getStateColor(int index, int mix) {
        // Reads the third block of notePitches, past 2 * count; any value other than 1 to 3 gets
        // the default colour.
        switch (notePitches[index + entityData[0] * 2]) {
            case 1:
                return blendColor(7298507, 10786023, mix);
            case 2:
                return blendColor(3443664, 6862569, mix);
            case 3:
                return blendColor(3698131, 6921962, mix);
            default:
                return 134343;
        }
    }

    /**
     * Draws one record in a pass chosen by layer. Layer 0 fills and walls non-unit records. Layer
     * 1 draws one horizontal wall line for non-units. Layer 2 fills and walls units and adds their
     * icon and bar. World values are divided by zoom and centred on the 132 by 176 screen at (66,
     * 88).
     */
    private static void drawEntity(int x, int y, int width, int height, int wallColor, boolean selected, int offset, int borderIndex, int layer) {
        // Nothing is drawn while a dialog is open; dialogPhase -1 means closed.
        if (dialogPhase > -1) {
            return;
        }
        if (entityData[offset] == 9) {
            return;
        }
        int left = x / zoom + 66 + viewX;
        int top = y / zoom + 88 + viewY;
        if (left > 132) {
            return;
        }
        if (left + width / zoom < 0) {
            return;
        }
        // From phase 2 on, the visible band is narrower (21 to 139) than the 7 to 162 used
        // otherwise.
        if (phaseState > 1) {
            if (top > 139) {
                return;
            }
        } else if (top > 162) {
            return;
        }
        if (phaseState > 1) {
            if (top + height / zoom < 21) {
                return;
            }
        } else if (top + height / zoom < 7) {
            return;
        }
        int right = (x + width) / zoom + 66 + viewX;
        int bottom = (y + height) / zoom + 88 + viewY;
        if (selected && blinkOn) {
            if (phaseState != 1 && phaseState != 2) {
                graphics.setColor(1610495);
            } else if (currentIndex != -1) {
                if (isUnit(entityData[offset])) {
                    // 131586 is 0x020202, adding the same step to red, green and blue. tickCount /
                    // 100 % 8 cycles 0 to 7, brightening by up to 14 per channel.
                    graphics.setColor(getStateColor(entityData[offset], 0) + 131586 * (tickCount / 100 % 8));
                } else {
                    graphics.setColor(5448 + 131586 * (tickCount / 100 % 8));
                }
            }
        } else {
            int fillColor = 92;
            if (isUnit(entityData[offset])) {
                // mix is current over maximum scaled to 0..256; for example, 30 of 60 gives 128.
                fillColor = getStateColor(entityData[offset], (notePitches[entityData[offset]] << 8) / notePitches[entityData[offset] + entityData[0]]);
            }
            graphics.setColor(fillColor);
        }
        int innerX = left + 1;
        int innerY = top + 1;
        // This equals right - left because the -2 and the two +1 cancel.
        int innerW = right - 2 - left + 1 + 1;
        int innerH = bottom - 2 - top + 1 + 1;
        if (layer == 1 && !isUnit(entityData[offset])) {
            graphics.setColor(wallColor);
            int shiftLeft = borderWidths[borderIndex] / zoom;
            int shiftDown = borderWidths[borderIndex + 1] / zoom;
            graphics.fillRect(innerX - shiftLeft, innerY + (innerH >> 1) + shiftDown, shiftLeft + shiftDown, 1);
            return;
        }
        if (layer == 0 && !isUnit(entityData[offset]) || isUnit(entityData[offset]) && layer == 2) {
            graphics.fillRect(innerX, innerY, innerW, innerH);
            // Half of 8 units (524288 in 16.16) scaled by zoom; the walls extend this far past the
            // fill.
            int wall = 524288 / zoom >> 1;
            int leftShift = borderWidths[borderIndex] / zoom >> 1;
            int topShift = borderWidths[borderIndex + 1] / zoom >> 1;
            int rightShift = borderWidths[borderIndex + 2] / zoom >> 1;
            int bottomShift = borderWidths[borderIndex + 3] / zoom >> 1;
            graphics.setColor(wallColor);
            graphics.fillRect(innerX, innerY - leftShift, 1, innerH + 1 + wall);
            graphics.fillRect(innerX - topShift, innerY, innerW + 1 + wall, 1);
            graphics.fillRect(innerX + innerW, innerY + 1 - rightShift, 1, innerH + wall);
            // Records of types 28 to 35 get no bottom wall.
            if (entityData[offset] < 28 || entityData[offset] > 35) {
                graphics.fillRect(innerX - bottomShift, innerY + innerH, innerW + 1 + wall, 1);
            }
        }
        if (layer == 2 && isUnit(entityData[offset]) && phaseState != 1) {
            drawFrame(iconPos[entityData[offset]], left + 3, top + 3, 20, 0);
            int barY = top + 4 + getFrameHeight(iconPos[entityData[offset]]);
            // The bar is inset 2 units (131072) on the left and narrowed by 4 units (262144) in
            // total.
            int barX = innerX + 1 + 131072 / zoom;
            int barW = innerW - 2 - 262144 / zoom;
            // The percentage is truncated before scaling: 37 of 50 is 74%, so a 40 px bar fills 29
            // px.
            int fillW = barW * (notePitches[entityData[offset]] * 100 / notePitches[entityData[offset] + entityData[0]]) / 100;
            int barH;
            // Bar height is 2 units scaled by zoom, but never under 3 px.
            if ((barH = 131072 / zoom) < 3) {
                barH = 3;
            }
            graphics.setColor(91);
            graphics.fillRect(barX, barY, barW, barH);
            graphics.setColor(12254207);
            graphics.fillRect(barX, barY, fillW, barH);
            graphics.setColor(89839);
            graphics.drawRect(barX, barY, barW, barH);
        }
    }

    private static void drawCursor() {
        if (phaseState != 2) {
            return;
        }
        // A green 5 px cross centred on the screen centre (66, 88).
        graphics.setColor(0x00FF00);
        graphics.drawLine(64, 86, 68, 90);
        graphics.drawLine(64, 90, 68, 86);
    }

    /**
     * Walks the variable-length records in entityData. entityData[0] is the count, and records
     * start at offset 2. Each record is type, door count, x, y, width and height in 16.16, then
     * three ints per door. With index -1 it rebuilds bounds and per-record values and returns -1;
     * otherwise it returns the offset of record index.
     */
    private static int updateBounds(int index) {
        int offset = 2;
        // Bounds start from the first record (entityData[4..7]), so these reads happen even when
        // the count is zero.
        int minX = entityData[4];
        int maxX = entityData[4] + entityData[6];
        int minY = entityData[5];
        int maxY = entityData[5] + entityData[7];
        int v8 = 0;
        int v7 = 0;

        if (index == -1) {
            gainedScore = 0;
        }

        for (int i = 0; i < entityData[0]; ++i) {
            if (index == -1) {
                if (entityData[offset + 2] < minX) {
                    minX = entityData[offset + 2];
                }
                if (entityData[offset + 3] < minY) {
                    minY = entityData[offset + 3];
                }
                if (entityData[offset + 2] + entityData[offset + 4] > maxX) {
                    maxX = entityData[offset + 2] + entityData[offset + 4];
                }
                if (entityData[offset + 3] + entityData[offset + 5] > maxY) {
                    maxY = entityData[offset + 3] + entityData[offset + 5];
                }

                if (isUnit(entityData[offset])) {
                    // Area in whole units divided by four, with fractions dropped before
                    // multiplying; a 6 by 4 unit record adds 24 >> 2 = 6.
                    int v12 = ((entityData[offset + 4] >> 16) * (entityData[offset + 5] >> 16)) >> 2;
                    gainedScore += v12;
                }

                // notePitches holds blocks of entityData[0] entries: the current value at i and
                // the maximum at i + count. drawEntity reads these as a fill ratio.
                notePitches[i] = sumScore(entityData[offset], 1, false);
                notePitches[i + entityData[0]] = sumScore(entityData[offset], 2, false);

                int v13 = 0;
                if (isUnit(entityData[offset])) {
                    v13 = computeTotal(entityData[offset], true);
                }

                v7 += sumScore(entityData[offset], 1, false) + v13;
                v8 += sumScore(entityData[offset], 2, true) + computeTotal(entityData[offset], true);
            } else if (i == index) {
                return offset;
            }

            // A negative door count is treated as zero, so each step always advances at least 6
            // ints.
            if (entityData[offset + 1] > 0) {
                offset += 6 + entityData[offset + 1] * 3;
            } else {
                offset += 6;
            }
        }

        // For any index other than -1, v7 and v8 stay zero, so that index must be below
        // entityData[0] or this division throws ArithmeticException. Examples: v7/v8 at 100% gives
        // 99/20 = 4, at 50% gives 2, and at 0% gives 0 because Java division truncates toward
        // zero.
        conditionLevel = (100 * v7 / v8 - 1) / 20;

        pv = 0;
        int dx = getTotalScore();

        // pv counts the thresholds reached, 0 to 5; handleKey2 quotes the same five amounts when a
        // building 36 row is locked.
        if (dx >= 150000) {
            pv = 1;
        }
        if (dx >= 300000) {
            pv = 2;
        }
        if (dx >= 600000) {
            pv = 3;
        }
        if (dx >= 1200000) {
            pv = 4;
        }
        if (dx >= 2200000) {
            pv = 5;
        }

        boundsLeft = minX;
        boundsWidth = maxX - boundsLeft;
        boundsTop = minY;
        boundsHeight = maxY - boundsTop;
        // The bounds centre becomes the origin that getRelX, getRelY and the door drawing
        // subtract.
        beatCount = boundsLeft + (boundsWidth >> 1);
        barCount = boundsTop + (boundsHeight >> 1);
        return -1;
    }

    private static void drawMessage(String message) {
        drawFooter();

        graphics.setColor(0xFFFFFF);

        // Text shows when a record is selected and not highlighted, or always in phase 3.
        if (!isHighlighted && currentIndex != -1 || phaseState == 3) {
            drawInfoRows();
            setClipRect(6, 10, 120, 14);
            graphics.setColor(0xFFFFFF);

            int l = measureText(0, message);
            if (l > 120) {
                // text wider than the box scrolls and repeats
                animFrame2 -= scrollSpeed << 12;
                if ((animFrame2 >> 16) <= -l) {
                    // Once the text is fully off the left edge, jump ahead one period: the text
                    // width plus a 33 px gap.
                    animFrame2 += (l + 33) << 16;
                }

                int k = animFrame2 >> 16;
                // Copies repeat every l + 33 px until they pass the 132 px screen edge.
                while (k < 132) {
                    drawText(0, message, k, 12, 20);
                    k = k + l + 33;
                }
            } else {
                drawText(0, message, 66, 12, 17);
            }
        }

        // Restores the full-screen clip so later drawing is not confined to the text box.
        setClipRect(0, 0, 132, 176);
    }


    private static int getRelX(int index) {
        return entityData[index + 2] - beatCount;
    }

    private static int getRelY(int index) {
        return entityData[index + 3] - barCount;
    }

    private static int getOffsetW(int index) {
        return entityData[index + 4] - 0x20000;
    }

    private static int getOffsetH(int index) {
        return entityData[index + 5] - 0x20000;
    }

    private static boolean isUnit(int index) {
        if (!isFlagged(index)) {
            return false;
        }
        return true;
    }

    /**
     * Opens a dialog at phase 0 with no prompt or confirmation pending. The lfo values are read
     * once here from the building type.
     */
    private static void setupDialog(int building) {
        isDialogLocked = false;
        buildingType = building;
        filterOn = false;
        isShowingPrompt = false;
        dialogAction = -1;
        dialogPhase = 0;
        lfoRate = sumIncome(buildingType);
        lfoDepth = computeTotal(buildingType, false);
        lfoPhase = getPrice();
        updateMenu();
    }

    private static void refreshDialog() {
        showDialogState();
    }

    private static void showDialogState() {
        // A locked dialog always draws the menu, even when a prompt or confirmation flag is set.
        if (isDialogLocked || (!filterOn && !isShowingPrompt)) {
            drawDialogMenu();
        } else {
            drawResultBoard();
            drawMessage(strings[530 + entityData[currentIndex]]);
        }
    }

    private static void drawDialogMenu() {
        String strMessage = null;

        if (dialogPhase == 0) {
            strMessage = strings[211];
        } else if (dialogPhase == 1) {
            strMessage = strings[currentKey];
        }

        drawResultBoard();
        if (isMenuVisible || inTrade) {
            // no scroll bar here
        } else {
            drawScrollBar();
        }
        graphics.setColor(0xFFFFFF);

        // Only phases 0 and 1 have a title; other phases draw no icons or text.
        if (strMessage != null) {
            drawFrame(iconPos[buildingType], 8, 14, 20, 0);
            drawFrame(iconPos[buildingType], 124, 14, 24, 0);
            drawMessage(strMessage);
        }
    }

    /**
     * Fills markers 1 and 2 of message and shows it; u picks the resultCode and hitCount pair.
     */
    private static void showChoice(String message, String strGained, int gainedValue, boolean u) {
        if (u) {
            resultCode = 3;
            hitCount = 4;
        } else {
            resultCode = 19;
            hitCount = -1;
        }
        message = replacePlaceholder(message, strGained, 1);
        message = replacePlaceholder(message, formatWithCommas(gainedValue), 2);
        showMessage(message, false);
    }

    private static void showUpgradeResult() {
        dirty = true;
        filterOn = false;
        isShowingPrompt = true;
        dialogAction = -1;
        // dialogResult 1 makes the next OK return to the menu instead of closing.
        dialogResult = 1;
        gold -= getPrice();
        addScore(getCooldown());
        balanceStep += getLimit();
        selectBuilding(buildingType);
        showChoice(strings[205], strings[530 + entityData[currentIndex]], getPrice(), false);
    }

    /**
     * Dialog key handler. filterOn means a confirmation is waiting and dialogAction says what OK
     * does. isShowingPrompt means a message is waiting to be dismissed. With neither, keys drive
     * the menu: dialogPhase 0 picks a row and phase 1 acts on a level.
     */
    private static void handleKey2(int keyState) {
        boolean isCancelKey = keyMatches(keyState, 59);
        boolean isOKkey = false;

        if ((isOKkey = keyMatches(keyState, 262152)) == true) {
            if (filterOn) {
                if (dialogAction == 0) {
                    showUpgradeResult();
                } else if (dialogAction == 1) {
                    resetToNextPage();
                    dialogPhase = 0;
                } else if (dialogAction == 2) {
                    showDecline();
                } else if (dialogAction == 3) {
                    resetToFirstPage();
                    dialogPhase = 0;
                } else {
                    // Any other action returns here, so nothing is rebuilt or saved.
                    return;
                }

                // Bounds and summary values are rebuilt before saving, so the save and
                // cashSnapshot both see the new state.
                updateBounds(-1);
                saveGame();
                cashSnapshot = getTotalScore();
            } else if (isShowingPrompt) {
                isDialogLocked = false;
                isShowingPrompt = false;
                // dialogResult 0 closes the dialog on dismissal; any other value returns to the
                // menu.
                if (dialogResult == 0) {
                    closeDialog();
                } else {
                    updateMenu();
                }
            } else {
                if (dialogPhase == 0) {
                    currentKey = keyCodes[selectedRow];
                    buildingIndex = selectedRow;

                    if (canUnlock(selectedRow) == false) {
                        if (buildingType == 36) {
                            // These amounts match the pv thresholds in updateBounds.
                            int v7 = 150000;
                            if (selectedRow == 0) {
                                v7 = 150000;
                            } else if (selectedRow == 1) {
                                v7 = 300000;
                            } else if (selectedRow == 2) {
                                v7 = 600000;
                            } else if (selectedRow == 3) {
                                v7 = 1200000;
                            } else if (selectedRow == 4) {
                                v7 = 2200000;
                            }
                            showChoice(strings[215], formatWithCommas(v7), 1, false);
                        } else {
                            showChoice(strings[216], "", 0, false);
                        }
                        isShowingPrompt = true;
                        isDialogLocked = true;
                        dialogResult = 3;
                        return;
                    }

                    if (buildingType == 36 && currentKey - 525 >= pv) {
                        if (isCellSet(buildingType, buildingIndex, selectedRow + 1) == false) {
                            showChoice(strings[215], "", 0, false);
                            isShowingPrompt = true;
                            isDialogLocked = true;
                            dialogResult = 3;
                            return;
                        }
                    }
                }

                // Also reached in phase 0, where it falls to the else branch and moves on to phase
                // 1.
                if (dialogPhase == 1) {
                    if (isCellSet(buildingType, buildingIndex, selectedRow + 1)) {
                        filterOn = true;
                        isDialogLocked = true;
                        dialogAction = 2;
                        String strHint = strings[208];

                        if (buildingType == 25 || buildingType == 27) {
                            strHint = replacePlaceholder(strings[230], "" + getBonus(currentKey, selectedRow), 2);
                        } else if (buildingType == 36) {
                            strHint = strings[223];
                        } else if (buildingType == 12 || buildingType == 13) {
                            strHint = strings[225];
                        }
                        // Value at (25 + dayCount / 2) percent of the level's gold, truncated. On
                        // day 10 that is 30%, so 1000 gives 300; from day 150 on it is 100% or
                        // more.
                        showChoice(strHint, strings[getLevel(currentKey, selectedRow)], ((25 + dayCount / 2) * getGold(currentKey, selectedRow)) / 100, true);
                        return;
                    } else if (gold < getGold(currentKey, selectedRow)) {
                        showChoice(strings[206], strings[getLevel(currentKey, selectedRow)], getGold(currentKey, selectedRow) - gold, false);
                        isShowingPrompt = true;
                        isDialogLocked = true;
                        dialogResult = 3;
                        return;
                    } else if (isCellSet(buildingType, buildingIndex, 0)) {
                        String strHint = strings[207];
                        if (buildingType == 25 || buildingType == 27) {
                            strHint = replacePlaceholder(strings[217], "" + getBonus(currentKey, selectedRow), 2);
                        } else if (buildingType == 36) {
                            strHint = replacePlaceholder(strings[219], "" + getBonus(currentKey, selectedRow), 2);
                        }
                        int v18 = getGold(currentKey, selectedRow);

                        if (buildingType == 12 || buildingType == 13) {
                            strHint = replacePlaceholder(strings[221], "" + getBonus(currentKey, selectedRow), 5);
                        }

                        if ((buildingType != 25 && buildingType != 27 && buildingType != 36 && buildingType != 12 && buildingType != 13)) {
                            // Warn when the cost takes 90% or more of current gold, otherwise when
                            // it is under 1000. The empty replacement clears marker 3.
                            if (((100 * v18) / gold) >= 90) {
                                strHint = replacePlaceholder(strHint, strings[212], 3);
                            } else if (v18 < 1000) {
                                strHint = replacePlaceholder(strHint, strings[213], 3);
                            } else {
                                strHint = replacePlaceholder(strHint, "", 3);
                            }
                        }

                        showChoice(strHint, strings[getLevel(currentKey, selectedRow)], v18, true);
                        dialogAction = 1;
                        filterOn = true;
                        isDialogLocked = true;
                        return;
                    } else {
                        // first level that is already set
                        int lastLevel = 0;
                        // If none of levels 1 to 7 is set, the loop ends at 8 and lastLevel - 1 is
                        // 7.
                        for (lastLevel = 1; lastLevel < 8; lastLevel++) {
                            if (isCellSet(buildingType, buildingIndex, lastLevel)) {
                                break;
                            }
                        }

                        filterOn = true;
                        isDialogLocked = true;
                        dialogAction = 3;
                        String strHint = strings[210];

                        if (buildingType == 25 || buildingType == 27) {
                            strHint = replacePlaceholder(strings[229], strings[getLevel(currentKey, lastLevel - 1)], 1);
                            strHint = replacePlaceholder(strHint, strings[getLevel(currentKey, selectedRow)], 2);
                            strHint = replacePlaceholder(strHint, "" + getBonus(currentKey, selectedRow), 3);
                        } else if (buildingType == 12 || buildingType == 13) {
                            String strHint1 = replacePlaceholder(strings[227], strings[getLevel(currentKey, lastLevel - 1)], 2);
                            String strHint2 = replacePlaceholder(strHint1, strings[getLevel(currentKey, selectedRow)], 1);
                            String strHint3 = replacePlaceholder(strHint2, getGold(currentKey, selectedRow) + "", 3);
                            strHint = replacePlaceholder(strHint3, getBonus(currentKey, selectedRow) + "", 5);
                        } else if (buildingType == 36) {
                            String strHint1 = replacePlaceholder(strings[224], strings[getLevel(currentKey, lastLevel - 1)], 1);
                            strHint = replacePlaceholder(strHint1, strings[getLevel(currentKey, selectedRow)], 2);
                        }

                        strHint = replacePlaceholder(strHint, strings[getLevel(currentKey, selectedRow)], 3);
                        strHint = replacePlaceholder(strHint, formatWithCommas(getGold(currentKey, selectedRow)), 4);
                        showChoice(strHint, strings[getLevel(currentKey, lastLevel - 1)], ((25 + dayCount / 2) * getGold(currentKey, lastLevel - 1)) / 100, true);
                        return;
                    }
                } else {
                    dialogPhase++;
                }

                updateMenu();
            }
        } else if (isCancelKey) {
            // In phase 1, cancel first drops a pending prompt or confirmation and stays in the
            // phase.
            if (dialogPhase == 1) {
                if (isShowingPrompt) {
                    isDialogLocked = false;
                    isShowingPrompt = false;
                    updateMenu();
                    return;
                } else if (filterOn) {
                    isDialogLocked = false;
                    filterOn = false;
                    updateMenu();
                    return;
                }
            }

            if (dialogPhase == 0 &&
                    dialogResult != 0 &&
                    isShowingPrompt) {
                isShowingPrompt = false;
                updateMenu();
                return;
            }

            // Otherwise step back one phase; leaving phase 0 closes the dialog.
            dialogPhase--;
            if (dialogPhase == -1) {
                closeDialog();
            } else {
                updateMenu();
            }
        } else if (!filterOn && !isShowingPrompt) {
            moveSelection2(keyState);

            // 66 in 16.16 is under one pixel, so the scrolling text restarts at x 0.
            animFrame2 = 66;
            if (dialogPhase == 1) {
                if (isCellSet(buildingType, buildingIndex, selectedRow + 1)) {
                    resultCode = 238;
                    hitCount = 7;
                } else {
                    resultCode = 237;
                    hitCount = 7;
                }
            }
        }
    }

    /**
     * Undoes setupDialog: dialogPhase -1 lets entities draw again, and phaseState drops back one
     * level.
     */
    private static void closeDialog() {
        dialogPhase = -1;
        phaseState--;
        compact = false;
    }

    /**
     * Builds the message for option 0, 1 or 2. Buildings 25/27, 12/13 and 36 use their own
     * templates; others keep strHint. Option 0 fills markers 3 and 4 with level a3 and its value
     * at the day rate.
     */
    private static void showOption(int option, String strHint, int a3) {
        int v5 = selectedRow;

        if (buildingType == 25 || buildingType == 27) {
            strHint = replacePlaceholder(strings[231], "" + getBonus(currentKey, selectedRow), 2);
            if (option == 0) {
                // Only for buildings 25 and 27 does option 0 name level a3 instead of the selected
                // row.
                v5 = a3;
            } else if (option == 2) {
                strHint = replacePlaceholder(strings[218], "" + getBonus(currentKey, selectedRow), 2);
            }
        } else if (buildingType == 12 || buildingType == 13) {
            String strHint1 = strings[234];
            if (option == 0) {
                strHint1 = replacePlaceholder(strHint1, strings[getLevel(currentKey, a3)], 2);
            } else if (option == 1) {
                strHint1 = strings[226];
            } else if (option == 2) {
                strHint1 = strings[222];
            }

            if (option > 0) {
                strHint = replacePlaceholder(strHint1, getBonus(currentKey, selectedRow) + "", 5);
            } else {
                strHint = replacePlaceholder(strHint1, strings[getLevel(currentKey, selectedRow)], 1);
            }
        } else if (buildingType == 36) {
            if (option == 0) {
                strHint = replacePlaceholder(strings[233], strings[getLevel(currentKey, a3)], 2);
                strHint = replacePlaceholder(strHint, strings[getLevel(currentKey, selectedRow)], 1);
            } else if (option == 1) {
                strHint = strings[232];
            } else if (option == 2) {
                strHint = strings[220];
            }
        }

        if (option == 0) {
            strHint = replacePlaceholder(strHint, strings[getLevel(currentKey, a3)], 3);
            strHint = replacePlaceholder(strHint, formatWithCommas(((25 + dayCount / 2) * getGold(currentKey, a3)) / 100), 4);
            showChoice(strHint, strings[getLevel(currentKey, v5)], getGold(currentKey, selectedRow), false);
        } else if (option == 1) {
            showChoice(strHint, strings[getLevel(currentKey, a3)], ((25 + dayCount / 2) * getGold(currentKey, a3)) / 100, false);
        } else {
            showChoice(strHint, strings[getLevel(currentKey, selectedRow)], getGold(currentKey, selectedRow), false);
        }
    }
}
