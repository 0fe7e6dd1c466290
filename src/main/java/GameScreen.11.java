import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    public static short[][] tileMap;

    public static int[] scoreTable = new int[161];

    public static int currentSound;

    public static Player musicPlayer;
    public static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static int score;

    public static int clipX = 0;
    public static int currentTime;
    public static int frameTime;
    public static int scrollSpeed;
    public static short[] shortBuffer;

    public static String[] texts = new String[567];
    public static Graphics graphics;
    public static ByteArrayOutputStream saveBuffer;
    public static DataOutputStream dataOut;
    public static DataInputStream loadInput;
    public static boolean busy;
    public static GameHost gameHost;
    public static Thread gameThread;
    public static GameScreen instance;
    public static boolean busy2 = false;
    public static boolean soundOn;
    public static boolean dialogOpen;
    public static boolean hardMode;
    public static int[] keyStates = new int[5];
    public static int activeSlot;
    public static int[] enemyPositions;

    public static int comboCount2;
    public static int maxCombo;

    public static int bulletY;
    public static int cursorX2;
    public static int cursorY2;
    public static int gold;
    public static int balanceStep;
    public static int dayCount;
    public static int[] animSequence;
    public static int selectedRow;

    public static int animFrame2;
    public static boolean compact;
    public static int[] keyCodes;

    public static boolean gameOverShown;
    public static int cursorX3;
    public static int cursorY3;

    public static int inventorySelected;
    public static int inventoryCapacity;
    public static int equipSlot;
    public static int equipLevel;
    public static int chosenItem;
    public static int chosenCount;
    public static boolean inTrade;
    public static int cardOffset;
    public static int cardTarget;

    public static int cardTimer;
    public static int cardScoreTarget;
    public static boolean cardActive;
    public static int cardSlide;

    public static boolean bannerActive;

    public static int[] entityData;

    public static int[] notePitches;

    public static int currentRecord;
    public static int currentIndex;
    public static int bufferPos;
    public static boolean dirty;
    public static int[] leftSamples;
    public static int[] entryData;
    public static int dialogPhase;

    public static int buildingType;
    public static int buildingIndex;
    public static int currentKey;
    public static int dialogAction;
    public static int dialogResult;

    public static boolean filterOn;
    public static boolean isShowingPrompt;
    public static byte[] saveData;
    public static int envelopeLevel;
    public static int[] envelopeTimes;
    public static int envelopeStep;

    private static void showModifier(int kind) {
        filterOn = false;
        isShowingPrompt = true;
        int row = selectedRow;
        // For removal and replacement, row becomes the stored level minus one, or 7 if the slot
        // holds none. A purchase keeps selectedRow.
        if (kind < 2) {
            // first level that is already set for this slot
            row = 0;
            while (row < 7) {
                if (isCellSet(buildingType, buildingIndex, row + 1)) break;
                ++row;
            }
        }
        int gain = getGold(currentKey, row);
        int bonus = getBonus(currentKey, row);
        int points = getPoints(currentKey, row);
        String label = texts[205];
        switch (kind) {
            case 0: {
                // The refund is (25 + dayCount / 2) percent of the stored level's gold, minus the
                // new level's price. With dayCount 10, stored gold 200 and new price 150, this
                // gives 60 − 150 = −90.
                gain = (25 + dayCount / 2) * gain / 100 - getGold(currentKey, selectedRow);
                // Points and bonus change by the difference between the new level and the stored
                // one.
                points = getPoints(currentKey, selectedRow) - points;
                bonus = getBonus(currentKey, selectedRow) - bonus;
                label = texts[214];
                break;
            }
            case 1: {
                // Selling refunds the same share and removes the stored level's points and bonus.
                gain = (25 + dayCount / 2) * gain / 100;
                bonus = -bonus;
                points = -points;
                label = texts[209];
                break;
            }
            case 2: {
                // Buying costs the full price of selectedRow and adds its points and bonus.
                gain = -gain;
                points = getPoints(currentKey, row);
                bonus = getBonus(currentKey, row);
                break;
            }
        }
        showOption(kind, label, row);
        gold += gain;
        addScore(points);
        balanceStep += bonus;
    }

    private static void resetToFirstPage() {
        // This must run before the cell is rewritten, because it reads the stored level to price
        // the exchange.
        showModifier(0);
        dirty = true;
        clearCell(buildingType, buildingIndex);
        setCell(buildingType, buildingIndex, selectedRow + 1);
        dialogResult = 2;
        dialogAction = -1;
    }

    private static void showDecline() {
        // This runs before clearCell so the stored level is still there to refund.
        showModifier(1);
        dialogResult = 4;
        clearCell(buildingType, buildingIndex);
    }

    private static void resetToNextPage() {
        showModifier(2);
        dirty = true;
        setCell(buildingType, buildingIndex, selectedRow + 1);
        dialogResult = 2;
        dialogAction = -1;
    }

    private static void updateMenu() {
        if (!isFlagged(buildingType)) {
            String body;
            // The kind is not owned yet, so this either shows the shortfall or offers the purchase
            // at full price.
            if (gold < getPrice()) {
                showChoice(texts[206], texts[530 + entityData[currentIndex]], getPrice() - gold, false);
                dialogResult = 0;
                isShowingPrompt = true;
            } else {
                filterOn = true;
                dialogAction = 0;
                body = texts[207];
                body = replacePlaceholder(body, "", 3);
                showChoice(body, texts[530 + entityData[currentIndex]], getPrice(), true);
                cursorX2 = 3;
                cursorY2 = 4;
            }
            return;
        }
        // Phase 0 lists the slots of the building kind, and phase 1 lists the levels of the chosen
        // slot.
        switch (dialogPhase) {
            case 0: {
                drawPoints(readEntryChildren());
                animFrame2 = 66;
                cursorX2 = 6;
                cursorY2 = 7;
                return;
            }
            case 1: {
                drawPoints(readChildIds());
                animFrame2 = 66;
                cursorX2 = isCellSet(buildingType, buildingIndex, selectedRow + 1) ? 238 : 237;
                cursorY2 = 7;
                return;
            }
        }
    }

    private static int[] readChildIds() {
        int index = findRecord(currentKey);
        int[] ids = new int[leftSamples[index + 1]];
        for (int i = 0; i < ids.length; ++i) {
            // Takes the first of the four values of each level.
            ids[i] = leftSamples[index + 2 + 4 * i];
        }
        return ids;
    }

    // Records: key, level count, then four values per level.
    private static int findRecord(int key) {
        // An absent key gives a position at or past the end of leftSamples.
        int pos = 0;
        while (pos < leftSamples.length) {
            if (leftSamples[pos] == key) break;
            pos += leftSamples[pos + 1] * 4 + 2;
        }
        return pos;
    }

    private static int getGold(int key, int level) {
        // Each level stores its values in the order level value, gold, points, bonus. For a record
        // at 10, level 1's gold is at 10 + 4 + 3 = 17.
        return leftSamples[findRecord(key) + 4 * level + 1 + 2];
    }

    private static int getPoints(int key, int level) {
        return leftSamples[findRecord(key) + 4 * level + 2 + 2];
    }

    private static int getBonus(int key, int level) {
        return leftSamples[findRecord(key) + 4 * level + 2 + 3];
    }

    private static int getLevel(int key, int level) {
        return leftSamples[findRecord(key) + 4 * level + 2];
    }

    // Entries: key + 530, price, base total, base income, child count, then the child keys.
    private static int findEntry(int key) {
        int pos = 0;
        while (pos < entryData.length && entryData[pos] != key + 530) {
            // Each entry spans 5 header values plus its child count.
            pos += entryData[pos + 4] + 5;
        }
        return pos;
    }

    private static int[] readEntryChildren() {
        int entry = findEntry(buildingType);
        int[] children = new int[entryData[entry + 4]];
        for (int i = 0; i < children.length; ++i) {
            children[i] = entryData[entry + 5 + i];
        }
        return children;
    }

    private static int getPrice() {
        return entryData[findEntry(buildingType) + 1];
    }

    private static int getCooldown() {
        return entryData[findEntry(buildingType) + 2];
    }

    private static int computeTotal(int kind, boolean includeAll) {
        int entry = findEntry(kind);
        int total = entryData[entry + 2];
        // With includeAll set, only the base total is returned. Stored levels count only when the
        // flag is false and the kind is owned.
        if (includeAll) return total;
        if (isFlagged(kind)) {
            for (int slot = 0; slot < entryData[entry + 4]; ++slot) {
                int count = leftSamples[findRecord(entryData[entry + 5 + slot]) + 1];
                for (int level = 0; level < count; ++level) {
                    if (isCellSet(kind, slot, level + 1)) {
                        total += getPoints(entryData[entry + 5 + slot], level);
                    }
                }
            }
            return total;
        }
        return total;
    }

    private static boolean canUnlock(int index) {
        // For kind 36, a slot stays locked while keyCodes[index] − 525 is at least bufferPos.
        if (buildingType == 36 && keyCodes[index] - 525 >= bufferPos) {
            return false;
        }
        int record = findRecord(entryData[findEntry(currentRecord) + 5 + index]);
        int count = leftSamples[record + 1];
        // Checks stored values 1 through count + 1. Any stored level keeps the slot available
        // whatever the gold.
        for (int level = 0; level < count + 1; ++level) {
            if (isCellSet(currentRecord, index, level + 1)) {
                return true;
            }
        }
        return gold >= getGold(keyCodes[index], 0);
    }

    private static boolean canUnlockAt(int level) {
        if (isCellSet(currentRecord, buildingIndex, level + 1)) {
            return true;
        }
        return gold >= getGold(currentKey, level);
    }

    private static int sumScore(int kind, int mode, boolean all) {
        int entry = findEntry(kind);
        int sum = 0;
        int tail = 0;
        // Kinds 12, 13, 25 and 27 upward never write notePitches.
        boolean primary = kind != 12 && kind != 13 && kind != 25 && kind < 27;
        boolean clearSlot = true;
        if (isFlagged(kind) || all) {
            int slot = 0;
            while (slot < entryData[entry + 4]) {
                int count = leftSamples[findRecord(entryData[entry + 5 + slot]) + 1];
                for (int level = 0; level < count; ++level) {
                    if (isCellSet(kind, slot, level + 1)) {
                        sum += getPoints(entryData[entry + 5 + slot], level);
                        if (primary && slot == 0) {
                            clearSlot = false;
                            // Records slot 0's stored level plus one for this kind. It is reset to
                            // 0 below when slot 0 has no level.
                            notePitches[kind + entityData[0] * 2] = level + 1;
                        }
                    }
                    // A mode above 0 also adds the last level's points of every slot, stored or
                    // not, and mode 2 returns only that sum.
                    if (level != count - 1 || mode <= 0) continue;
                    tail += getPoints(entryData[entry + 5 + slot], level);
                }
                if (clearSlot && primary && slot == 0) {
                    notePitches[kind + entityData[0] * 2] = 0;
                }
                ++slot;
            }
        }
        return mode == 2 ? tail : sum;
    }

    private static int getLimit() {
        return entryData[findEntry(buildingType) + 3];
    }

    private static int sumIncome(int kind) {
        int entry = findEntry(kind);
        int income = entryData[entry + 3];
        if (isFlagged(kind)) {
            for (int slot = 0; slot < entryData[entry + 4]; ++slot) {
                // Seven levels cover every nonzero value a 3-bit cell can store.
                for (int level = 0; level < 7; ++level) {
                    if (isCellSet(kind, slot, level + 1)) {
                        income += getBonus(entryData[entry + 5 + slot], level);
                    }
                }
            }
            return income;
        }
        return income;
    }

    private static void initFlags() {
        // 110 bytes is 880 bits: 40 flag bits plus 40 kinds × 7 slots × 3 bits. So kind must stay
        // below 40 and slot below 7.
        saveData = new byte[110];
    }

    private static void clearCell(int kind, int slot) {
        setCell(kind, slot, 0);
    }

    // After 40 flag bits, every kind has 7 slots of 3 bits each; a field may cross a byte boundary.
    private static void setCell(int kind, int slot, int value) {
        // Example: kind 1, slot 2 gives bit 40 + 21 + 6 = 67, which is byte 8 at offset 3. Kind 0,
        // slot 2 gives bit 46 at offset 6, and its top bit spills into byte 6.
        int bit = 40 + kind * 7 * 3 + 3 * slot;
        int byteIndex = bit >> 3;
        // Only the three masked bits change, so neighbouring cells and flags in the same byte are
        // kept.
        saveData[byteIndex] = mergeBits(saveData[byteIndex], (byte) (value << (bit & 7)), (byte) (7 << (bit & 7)));
        // Offsets 6 and 7 leave only two bits or one bit in this byte, so the rest of the 3-bit
        // value goes into the low bits of the next byte.
        if ((bit & 7) > 5) {
            saveData[byteIndex + 1] = mergeBits(saveData[byteIndex + 1], (byte) (value >> 8 - (bit & 7)), (byte) (7 >> 8 - (bit & 7)));
        }
    }

    private static byte mergeBits(byte current, byte value, byte mask) {
        // Takes bits from value where mask is 1 and from current everywhere else.
        return (byte) (current ^ (current ^ value) & mask);
    }

    private static boolean isCellSet(int kind, int slot, int level) {
        int bit = 40 + kind * 7 * 3 + 3 * slot;
        int byteIndex = bit >> 3;
        // A cell holds one value, so this is an exact match, not "at least". Level 0 means the
        // slot is empty, and level n means the stored value is n.
        if ((byte) (saveData[byteIndex] & 7 << (bit & 7)) != (byte) (level << (bit & 7))) {
            return false;
        }
        // When a field crosses a byte boundary, its high bits in the next byte must match too.
        return (bit & 7) > 5 ? (saveData[byteIndex + 1] & 7 >> 8 - (bit & 7)) == level >> 8 - (bit & 7) : true;
    }

    private static boolean isFlagged(int index) {
        return (saveData[index >> 3] & 1 << (index & 7)) != 0;
    }

    private static void markFlag(int index) {
        // Indexes from 40 up would land in the cell area, so they are ignored.
        if (index >= 40) {
            return;
        }
        saveData[index >> 3] = (byte) (saveData[index >> 3] | 1 << (index & 7));
    }

    private static int computeTotalCost() {
        int total = 0;
        int spare = 0;
        for (int index = 0; index < 40; ++index) {
            if (!isFlagged(index)) continue;
            int entry = findEntry(index);
            total += entryData[entry + 1];
            for (int slot = 0; slot < entryData[entry + 4]; ++slot) {
                for (int level = 0; level < 7; ++level) {
                    if (!isCellSet(index, slot, level + 1)) continue;
                    total += getGold(entryData[entry + 5 + slot], level);
                }
            }
        }
        return total;
    }

    private static int countFlagged() {
        int count = 0;
        for (int index = 0; index < 40; ++index) {
            if (!isFlagged(index)) continue;
            ++count;
        }
        return count;
    }

    private static void startIntro() {
        gameOverShown = false;
        playSound(0, 0, 0);
        envelopeLevel = currentTime;
        envelopeStep = 0;
        envelopeTimes = loadIntChunk(0, 6990, 60, null);
        // Lengthens step 13 by 2000 units of currentTime.
        envelopeTimes[13] += 2000;
    }

    private static void drawIntro() {
        if (envelopeTimes[envelopeStep] < currentTime - envelopeLevel) {
            if (envelopeStep == envelopeTimes.length - 1) {
                // The last step ends the intro through the normal key handler.
                instance.keyPressed(shortBuffer[16] - 63);
                return;
            }
            // Zero-length steps are skipped because the interpolations below divide by the step's
            // duration.
            while (envelopeTimes[++envelopeStep] == 0) {
            }
            envelopeLevel = currentTime;
        }
        if (envelopeStep < 3) {
            graphics.setColor(1053762);
        } else {
            graphics.setColor(944819);
        }
        graphics.fillRect(0, 0, 132, 176);
        int pad = 0;
        int frame = 65;
        if (envelopeStep > 2) {
            frame = 64;
        }
        int cut;
        switch (envelopeStep) {
            case 0:
            case 3: {
                drawFrame(frame, 66, 88, 3, 0);
                graphics.setColor(0);
                // 88 is half the 176-pixel height. The bars shrink from 88 to 0, so 250 of 500
                // elapsed gives 44.
                cut = 88 - 88 * (currentTime - envelopeLevel) / envelopeTimes[envelopeStep];
                graphics.fillRect(0, 0, 132, cut);
                graphics.fillRect(0, 176 - cut, 132, cut);
                break;
            }
            case 1:
            case 4: {
                drawFrame(frame, 66, 88, 3, 0);
                break;
            }
            case 2:
            case 5: {
                drawFrame(frame, 66, 88, 3, 0);
                graphics.setColor(0);
                // Here the bars grow from 0 to 88 until they meet at mid-screen.
                cut = 88 * (currentTime - envelopeLevel) / envelopeTimes[envelopeStep];
                graphics.fillRect(0, 0, 132, cut);
                graphics.fillRect(0, 176 - cut, 132, cut);
                break;
            }
            case 6: {
                // The blend weight runs from 0 to 256 over the step.
                graphics.setColor(blendColors(16777215, 944819, (currentTime - envelopeLevel << 8) / envelopeTimes[envelopeStep]));
                graphics.fillRect(0, 0, 132, 176);
                drawFrame(60, 13 * (currentTime - envelopeLevel) / envelopeTimes[envelopeStep], 88, 6, 0);
                break;
            }
            case 7: {
                drawFrame(59, 132 - 17 * (currentTime - envelopeLevel) / envelopeTimes[envelopeStep], 88, 10, 0);
                break;
            }
            case 8: {
                drawFrame(61, -31 + 20 * (currentTime - envelopeLevel) / envelopeTimes[envelopeStep], 88, 6, 0);
                break;
            }
            case 9: {
                graphics.setColor(blendColors(16777215, 944819, (currentTime - envelopeLevel << 8) / envelopeTimes[envelopeStep]));
                graphics.fillRect(0, 0, 132, 176);
                // randomNonNegative() % 3 − 1 shakes the frame by −1 to 1 pixels, and % 5 − 2
                // below gives −2 to 2.
                drawFrame(63, 66 + (randomNonNegative() % 3 - 1), 88 + (randomNonNegative() % 3 - 1), 3, 0);
                break;
            }
            case 10: {
                graphics.setColor(blendColors(16777215, 944819, (currentTime - envelopeLevel << 8) / envelopeTimes[envelopeStep]));
                graphics.fillRect(0, 0, 132, 176);
                drawFrame(62, 66, 88 + (randomNonNegative() % 3 - 1), 3, 0);
                break;
            }
            case 11: {
                graphics.setColor(blendColors(16777215, 944819, (currentTime - envelopeLevel << 8) / envelopeTimes[envelopeStep]));
                graphics.fillRect(0, 0, 132, 176);
                drawFrame(0, 66 + (randomNonNegative() % 5 - 2), 88 + (randomNonNegative() % 5 - 2), 3, 0);
                drawFrame(0, 66 + (randomNonNegative() % 5 - 2), 88 + (randomNonNegative() % 5 - 2), 3, 0);
                break;
            }
            case 12: {
                graphics.setColor(blendColors(16777215, 944819, (currentTime - envelopeLevel << 8) / envelopeTimes[envelopeStep]));
                graphics.fillRect(0, 0, 132, 176);
                drawFrame(58, 66 + (randomNonNegative() % 5 - 2), 88 + (randomNonNegative() % 5 - 2), 3, 0);
                break;
            }
            case 13: {
                drawFrame(58, 66, 88, 3, 0);
                break;
            }
            case 14: {
                graphics.setColor(blendColors(0, 2112137, (currentTime - envelopeLevel << 8) / envelopeTimes[envelopeStep]));
                graphics.fillRect(0, 0, 132, 176);
                drawFrame(0, 66, 10, 17, 0);
                drawFooter();
                break;
            }
            // Steps without a case advance one per frame.
            default: {
                ++envelopeStep;
                break;
            }
        }
        // Before step 14, the top and bottom 53 rows stay black, leaving a visible band from row
        // 53 to 123.
        if (envelopeStep < 14) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 132, 53);
            graphics.fillRect(0, 123, 132, 53);
        }
        if (envelopeStep == 13) {
            drawFrame(66, 66, 112, 3, 0);
        }
    }

    private static void stopIntro() {
        envelopeTimes = null;
    }

    private static int getBackgroundFlag() {
        if (cardActive) {
            return 512;
        }
        if (keyStates[activeSlot] == 15) {
            return 0;
        }
        return 0;
    }

    private static int getColorFor(int which) {
        if (keyStates[activeSlot] == 18) {
            if (which == 1) {
                return 4945407;
            }
            if (which == 2) {
                return 7131126;
            }
        }
        if (!bannerActive && keyStates[activeSlot] != 3 && keyStates[activeSlot] != 8 && keyStates[activeSlot] != 7 && keyStates[activeSlot] != 9) {
            if (cardActive) {
                return 16777215;
            }
            if (inTrade) {
                if (which == 1) {
                    return 3644670;
                }
                if (which == 3) {
                    return 16667989;
                }
                return 4150375;
            }
            // which is 1-based, while selectedRow is 0-based.
            if (selectedRow == which - 1) {
                return 14680062;
            }
            if (compact) {
                boolean flag = true;
                if (dialogPhase == 0) {
                    flag = canUnlock(which - 1);
                } else if (dialogPhase == 1) {
                    flag = canUnlockAt(which - 1);
                }
                // Locked or unaffordable rows get their own colour, checked before the owned
                // check.
                if (!flag) {
                    return 208729;
                }
                if (dialogPhase == 0 && !isCellSet(buildingType, which - 1, 0)) {
                    return 7517686;
                }
                if (dialogPhase != 0 && isCellSet(buildingType, buildingIndex, which)) {
                    return 7517686;
                }
            }
            if (hardMode) {
                if (which == 1) {
                    return 14680062;
                }
                return 6926803;
            }
            return 31215;
        }
        if (which == 1) {
            return 16777215;
        }
        return 6926803;
    }

    private static int getFlagsForState() {
        if (compact) {
            return 524290;
        }
        if (keyStates[activeSlot] == 11) {
            return 1048592;
        }
        if (keyStates[activeSlot] == 12) {
            return 131088;
        }
        return 0;
    }

    private static int clampPosition(int base, int value) {
        // Positions carry 7 fraction bits. When value × scrollSpeed is below 1000, the position
        // snaps to the target. Otherwise, with target 50 and scrollSpeed 100, each call adds 5 <<
        // 8 = 1280, which is ten whole units, and reaches 6400 after five calls.
        int result = value * scrollSpeed < 1000 ? value << 7 : base + (value * scrollSpeed / 1000 << 8);
        // Never overshoots the target.
        if (result >= value << 7) return value << 7;
        return result;
    }

    private static void drawSlot(int slot, int x, int y) {
        if (cardActive) {
            switch (slot) {
                case 0: {
                    // While cardSlide is nonzero, the counters hold their value.
                    if (cardSlide == 0) {
                        cardOffset = clampPosition(cardOffset, cardTarget);
                    }
                    // Dropping the 7 fraction bits gives the whole number shown.
                    drawNumber(0, 1, cardOffset >> 7, x, y, 20);
                    return;
                }
                case 1: {
                    if (cardSlide == 0) {
                        cardTimer = clampPosition(cardTimer, cardScoreTarget);
                    }
                    drawNumber(11, 1, cardTimer >> 7, x, y, 20);
                    return;
                }
            }
            return;
        }
        if (compact) {
            if (dialogPhase == 0) {
                // Frame 32 marks a slot or level that is already stored, and frame 31 one that is
                // not.
                if (!isCellSet(buildingType, slot, 0)) {
                    drawFrame(32, x, y, 6, 0);
                } else {
                    drawFrame(31, x, y, 6, 0);
                }
            } else if (isCellSet(buildingType, buildingIndex, slot + 1)) {
                drawFrame(32, x, y, 6, 0);
            } else {
                drawFrame(31, x, y, 6, 0);
            }
            return;
        }
        if (keyStates[activeSlot] == 11) {
            if (selectedRow == slot) {
                drawFrame(36 + slot, x, y, 20, 0);
                return;
            }
            drawFrame(33 + slot, x, y, 20, 0);
        }
    }

    public GameScreen() {
        // Passing false keeps key events delivered to keyPressed.
        super(false);
    }

    public GameScreen(GameHost host) {
        super(false);
        GameScreen.gameHost = host;
        // Static code reaches the canvas through instance.
        instance = this;
        this.setFullScreenMode(true);
        // The thread is created here, and nothing in the constructor starts it.
        gameThread = new Thread(this);
    }
}
