import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    public static short[][] shortTables;
    public static byte[] resourceBytes = new byte[38106];
    public static int[] intTable = new int[161];
    public static int loadStep;
    public static int[] colorTable;
    public static int gameState = 0;
    public static int frameCounter;
    public static Player player;
    public static Font largeFont = Font.getFont(64, 1, 8);
    public static int screenMode;
    public static int screenWidth = 132;
    public static int lastTime;
    public static int currentTime;
    public static int gameTime;
    public static int frameDelta;
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static int cursorX;
    public static int cursorY;
    public static int scrollX;
    public static int scrollY;
    public static short[] flags;
    public static int menuTop;
    public static String[] strings = new String[567];
    public static int[] keyQueue = new int[20];
    public static Graphics graphics;
    public static boolean paused = false;
    public static int keyState;
    public static boolean forceRedraw;
    public static int[] screenStack = new int[5];
    public static int[] cursorStack = new int[5];
    public static int screenDepth;
    public static int lastKey;
    public static int heldKey;
    public static int keyTimer;
    public static int[] highScores;
    public static String[] highScoreNames;
    public static short[] eventQueue = new short[250];
    public static int pageCount;
    public static int messageX;
    public static int messageY;
    public static int messageWidth;
    public static int messageHeight;
    public static int textScroll;
    public static int textLines;
    public static int textTimer;
    public static int pageIndex;
    public static int stockIndex;
    public static int stockPrice;
    public static int stockOwned;
    public static int stockTrend;
    public static String statusText;
    public static int statusTimer;
    public static String nameInput;
    public static int nameCursor;
    public static int nameCharIndex;
    public static byte[] saveData;
    public static byte[] recordData;
    public static boolean bonusRound;
    public static boolean skillRound;
    public static int bonusEvent;
    public static int skillEvent;
    public static int activeItem;
    public static int skillUses;
    public static int bankBalance;
    public static int assetValue;
    public static int cash;
    public static int stamina;
    public static int day;
    public static int turnsLeft;
    public static int prizeAmount;
    public static int newsCounter;
    public static int newsIndex;
    public static int skillLevel;
    public static int[] menuItemValues;
    public static boolean noticePending;
    public static int leftSoftKey;
    public static int rightSoftKey;
    public static int menuCursor;
    public static int menuScroll;
    public static int menuSize;
    public static int menuPage;
    public static int[] menuItemTypes;
    public static int popupTimer;
    public static int popupType;
    public static int transitionTime;
    public static byte nextState;
    public static boolean lowStaminaWarned;
    public static boolean lowBalanceWarned;
    public static boolean gameOverShown;
    public static boolean summaryPending;
    public static boolean introDone;
    public static int highScoreRank;
    public static int animStartTime;
    public static int[] particles;
    public static int particleCount;
    public static int[] barHeights;
    public static int lastBarUpdate;
    public static int highlightColumn;
    public static int highlightStep;
    public static int barTarget;
    public static int puzzleScore;
    public static int puzzleRound;
    public static int successFlashTime;
    public static int failFlashTime;
    public static int[] targetOrder;
    public static int[] currentOrder;
    public static int swapCursor;
    public static int swapCount;
    public static int movesMade;
    public static int puzzleStartTime;
    public static int pieceCount;
    public static int flashType;
    public static boolean alarmMode;
    public static int pressure;
    public static boolean overlayActive;
    public static int itemInfoId;
    public static boolean marketOpened;
    public static int nextNewsIndex;

    private static void paintMenuScreen(int screen) {
        switch (screen) {
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                paintMenuBackground();
                break;
            default:
                break;
        }
        if (overlayActive) {
            paintOverlay();
            if (introDone) {
                paintOverlayAnimation();
            }
        }
        if (currentTime < animStartTime + 2000) {
            int offsetX = 0;
            int offsetY = 0;
            int row;
            // The sprite row is day / 20, capped at 4. In the first 5 days of each later 20-day
            // block it stays one row back. For example, day 43 gives row 1.
            if ((row = day / 20) > 4) {
                row = 4;
            } else if (row > 0 && day % 20 < 5) {
                row--;
            }
            // The frame cycles through 3 sprites, advancing every 2000 / 30 ms, roughly every 67
            // ms.
            drawSprite(16 + 30 * (currentTime - animStartTime) / 2000 % 3, 54 + 6 * row, 3, 3, 0);
        } else if (!introDone) {
            introDone = true;
        }
        // The soft keys are hidden while a message is on screen.
        if (!showPendingMessage()) {
            paintSoftKeys(leftSoftKey, rightSoftKey);
        }
    }

    private static void handleMenuKey(int key, int screen) {
        if (overlayActive) {
            handleOverlayKey(key);
            // These two keys belong to the overlay only and must not also act on the menu below
            // it.
            if (isKey(key, 131074) || isKey(key, 131072)) {
                return;
            }
        } else {
            marketOpened = false;
        }
        switch (screen) {
            case 11:
                if (overlayActive) {
                    if (!keyReady()) {
                        return;
                    }
                    // Pending results are handled one per key press in a fixed order: active item,
                    // then bonus event 1..4, then a skill event while skillUses stays below
                    // skillLevel + 1.
                    if (activeItem > 0) {
                        resetInput();
                        startItemEffect(activeItem);
                        forceRedraw = true;
                        return;
                    }
                    if (bonusEvent > 0 && bonusEvent < 5) {
                        resetInput();
                        // The prize grows 10000 for every 20 days after day 1, plus (r % 1000 -
                        // 500) * 10. For example, on day 45 with r = 700 the prize is 10000 +
                        // 20000 + 2000 = 32000.
                        prizeAmount = 10000 + (day - 1) / 20 * 10000 + (nextRandom() % 1000 - 500) * 10;
                        bonusRound = true;
                        startBonusRound();
                        forceRedraw = true;
                        return;
                    }
                    if (skillEvent > 0 && skillUses < skillLevel + 1) {
                        resetInput();
                        prizeAmount = 10000 + (day - 1) / 20 * 10000 + (nextRandom() % 1000 - 500) * 10;
                        skillRound = true;
                        startSkillRound();
                        forceRedraw = true;
                        return;
                    }
                    popScreen();
                    pushScreen(11);
                    return;
                }
                if (isKey(key, 262152)) {
                    if (menuItemTypes[menuCursor] == 94) {
                        pushScreen(12);
                    } else {
                        if (menuItemTypes[menuCursor] == 96) {
                            startItemEffect(5);
                            popScreen();
                            forceRedraw = true;
                            resetInput();
                            return;
                        }
                        if (menuItemTypes[menuCursor] == 95) {
                            if (stamina > 70) {
                                leftSoftKey = 19;
                                rightSoftKey = -1;
                                showMessage(strings[57], false);
                                return;
                            }
                            popScreen();
                            pushScreen(15);
                            return;
                        }
                    }
                } else if (isKey(key, 59)) {
                    popScreen();
                    exitToMap();
                    return;
                }
                handleMenuNavigation(key);
                break;
            case 12:
                if (overlayActive) {
                    if (!keyReady()) {
                        return;
                    }
                    popScreen();
                    pushScreen(12);
                    break;
                }
                if (isKey(key, 262152)) {
                    int staminaCost = 10;
                    if (menuItemTypes[menuCursor] == 110) {
                        staminaCost = 40;
                    } else if (menuItemValues[menuCursor] >= 111 && menuItemValues[menuCursor] <= 115) {
                        // This cost uses the skillLevel from before this selection, because
                        // skillLevel is reassigned only below.
                        staminaCost = 10 * skillLevel;
                    }
                    if (stamina < staminaCost) {
                        leftSoftKey = 19;
                        rightSoftKey = -1;
                        showMessageById(82, false, false);
                        break;
                    }
                    int levelCost = 0;
                    int tier;
                    // Values 111 and 112 give level 2, and 113, 114 and 115 give levels 3, 4 and
                    // 5. For values 111..115 the turn cost equals this level.
                    skillLevel = (tier = menuItemValues[menuCursor] - 111) < 2 ? 2 : tier + 1;
                    int turnCost = 1;
                    if (menuItemTypes[menuCursor] == 110) {
                        turnCost = 4;
                    } else if (menuItemValues[menuCursor] >= 111 && menuItemValues[menuCursor] <= 115) {
                        turnCost = skillLevel;
                    }
                    if (turnsLeft < turnCost) {
                        leftSoftKey = 19;
                        rightSoftKey = -1;
                        showMessage(strings[33], false);
                        break;
                    }
                    pushScreen(13);
                    break;
                }
                if (isKey(key, 59)) {
                    popScreen();
                    break;
                }
                handleMenuNavigation(key);
                break;
            case 13:
                if (isKey(key, 262152)) {
                    if (!keyReady()) {
                        return;
                    }
                    useSelectedItem();
                    break;
                }
                if (isKey(key, 59)) {
                    if (!keyReady()) {
                        return;
                    }
                    popScreen();
                }
                break;
            case 14:
                if (isKey(key, 262152)) {
                    if (!keyReady()) {
                        return;
                    }
                    useSelectedItem();
                    break;
                }
                if (isKey(key, 59)) {
                    if (!keyReady()) {
                        return;
                    }
                    popScreen();
                }
                break;
            case 15:
                if (isKey(key, 262152)) {
                    if (!keyReady()) {
                        return;
                    }
                    openMarket();
                    marketOpened = true;
                    popScreen();
                    pushScreen(16);
                    break;
                }
                if (isKey(key, 59)) {
                    if (!keyReady()) {
                        return;
                    }
                    popScreen();
                    pushScreen(11);
                }
                break;
            case 16:
                // The first key press on this screen only ends the intro animation.
                if (!introDone) {
                    introDone = true;
                    return;
                }
                if (!isKey(key, 262152) && !isKey(key, 59)) {
                    break;
                }
                if (gameOverShown) {
                    if (pageIndex < pageCount - 1) {
                        nextPage();
                        return;
                    }
                    // highScoreRank is -2 once no entry is pending and -1 when the score missed
                    // the table; a value of 0 or more is the rank of the new entry.
                    flags[297] = 2;
                    if (turnsLeft >= 1 && highScoreRank <= -1) {
                        if (!keyReady()) {
                            return;
                        }
                        turnsLeft = 0;
                        saveProgress();
                        forceRedraw = true;
                        leaveMenu();
                        break;
                    }
                    if (summaryPending) {
                        showSummary();
                        summaryPending = false;
                        break;
                    }
                    if (!keyReady()) {
                        return;
                    }
                    finishGame();
                    if (highScoreRank == -1) {
                        showMessage(formatText(strings[84], formatMoney(cash + bankBalance + assetValue), 1), false);
                    } else {
                        showMessage(formatText(strings[83], formatMoney(cash + bankBalance + assetValue), 1), false);
                    }
                    gameOverShown = false;
                    break;
                }
                if (highScoreRank != -2) {
                    if (!keyReady()) {
                        return;
                    }
                    if (highScoreRank > -1) {
                        recordScore(0, fitText(strings[52], "", 19, 10), cash + bankBalance + assetValue, 0, 0, null);
                    }
                    highScoreRank = -2;
                    turnsLeft = 0;
                    saveProgress();
                    forceRedraw = true;
                    leaveMenu();
                    break;
                }
                // The low stamina warning, low balance warning, notice and news are each shown on
                // a separate key press. The two warning flags stay set until the player leaves for
                // screen 11.
                if (turnsLeft >= 1 && bankBalance >= 0) {
                    if (stamina < 10 && !lowStaminaWarned) {
                        if (!keyReady()) {
                            return;
                        }
                        showMessageById(80, false, false);
                        lowStaminaWarned = true;
                        break;
                    }
                    if (bankBalance < 20000 && !lowBalanceWarned) {
                        if (!keyReady()) {
                            return;
                        }
                        showMessageById(81, false, false);
                        lowBalanceWarned = true;
                        break;
                    }
                    if (noticePending) {
                        noticePending = false;
                        if (!keyReady()) {
                            return;
                        }
                        showMessage(strings[63], false);
                        break;
                    }
                    // News appears once newsCounter reaches 12, taking its text from strings[58 +
                    // newsIndex].
                    if (newsCounter >= 12) {
                        if (!keyReady()) {
                            return;
                        }
                        newsCounter = 0;
                        newsIndex = nextNewsIndex;
                        showMessage(formatText(strings[64], strings[58 + newsIndex], 1), false);
                        break;
                    }
                    if (!keyReady()) {
                        return;
                    }
                    lowStaminaWarned = false;
                    lowBalanceWarned = false;
                    popScreen();
                    pushScreen(11);
                    break;
                }
                if (!keyReady()) {
                    return;
                }
                if (turnsLeft > 0) {
                    // A negative balance is zeroed before the final score, so debt is left out of
                    // cash + bankBalance + assetValue.
                    bankBalance = 0;
                    showMessage(strings[54], false);
                } else {
                    showMessage(strings[55], false);
                }
                summaryPending = true;
                gameOverShown = true;
                highScoreRank = insertHighScore(0, cash + bankBalance + assetValue);
                flags[300] = 0;
                break;
            case 17:
                if (isKey(key, 262152)) {
                    if (!keyReady()) {
                        return;
                    }
                    animStartTime = currentTime;
                    introDone = false;
                    popScreen();
                    pushScreen(16);
                }
                break;
            default:
                break;
        }
        refreshMenu();
    }

    private static void exitToMap() {
        resetInput();
        startTransition(1, 200, 0);
        flags[297] = 0;
        overlayActive = false;
        nextState = 2;
        // Progress is saved only after nextState and the flags are set, so the saved state already
        // reflects the map.
        saveProgress();
        leaveMenu();
        forceRedraw = true;
    }

    private static void useSelectedItem() {
        // Type 109 first opens the info screen. Selecting again from screen 14 applies the item.
        if (menuItemTypes[menuCursor] == 109 && screenStack[screenDepth] != 14) {
            // menuItemValues[menuCursor + 6] holds the second value of the entry under the cursor.
            // Here it selects the info text, where 116 maps to 53.
            itemInfoId = 53 + (menuItemValues[menuCursor + 6] - 116);
            popScreen();
            pushScreen(14);
            return;
        }
        resetInput();
        if (screenStack[screenDepth] != 14) {
            if (menuItemTypes[menuCursor] == 110) {
                bonusRound = true;
                startBonusRound();
                flags[382] = 77;
            } else {
                bonusRound = false;
            }
            if (menuItemValues[menuCursor] >= 111 && menuItemValues[menuCursor] <= 115) {
                skillRound = true;
                startSkillRound();
                flags[382] = 75;
            } else {
                skillRound = false;
            }
        }
        if (!bonusRound && !skillRound) {
            flags[382] = 76;
            if (screenStack[screenDepth] != 14) {
                // Item values map to effect ids from 1 up, so 106 becomes 1 and 107 becomes 2. The
                // paired slot is then zeroed so the item is used only once.
                activeItem = menuItemValues[menuCursor] - 106 + 1;
                startItemEffect(activeItem);
                menuItemValues[menuCursor + 6] = 0;
            } else {
                activeItem = 4;
                startItemEffect(4);
            }
        }
        refreshStatus();
        forceRedraw = true;
    }

    // Builds the high score table text; the control characters are formatting codes of the text renderer.
    private static String buildScreenText(int screen) {
        if (screen == 18) {
            StringBuffer buffer = new StringBuffer();
            // Records are loaded before the text is built, so the table reflects the stored
            // scores. Both arrays need at least 10 entries.
            loadRecords(0);
            for (int i = 0; i < 10; i++) {
                buffer.append('\u0018');
                buffer.append('\u0014');
                buffer.append('\u001b');
                buffer.append(1);
                buffer.append(':');
                buffer.append('\u001a');
                buffer.append(i + 1);
                buffer.append(". ");
                buffer.append(highScoreNames[i]);
                buffer.append('\n');
                buffer.append('\u0015');
                buffer.append('\u001b');
                buffer.append(2);
                buffer.append(':');
                buffer.append("$ ");
                buffer.append(formatMoney(highScores[i]));
                buffer.append('\u0018');
                buffer.append('\n');
            }
            String text;
            return text = buffer.toString();
        }
        return "";
    }

    private static void paintNameEntry() {
        paintBackground();
        paintSoftKeys(19, -1);
        graphics.setColor(14606079);
        drawText(0, strings[52], 7, 64, 20);
        graphics.setColor(5724155);
        drawText(0, strings[53], 7, 78, 20);
        graphics.setColor(7533);
        graphics.fillRect(7, 92, 118, 14);
        graphics.setColor(5724155);
        graphics.drawRect(7, 92, 118, 14);
        graphics.setColor(14606079);
        // The trailing underscore marks the entry position.
        drawText(0, new StringBuffer().append(nameInput).append('_').toString(), 9, 94, 20);
    }

    /**
     * Default scores descend by rank; every rank from 9 on gets 100000.
     */
    private static int defaultHighScore(int rank) {
        switch (rank) {
            case 0:
                return 1800000;
            case 1:
                return 1400000;
            case 2:
                return 1000000;
            case 3:
                return 800000;
            case 4:
                return 600000;
            case 5:
                return 400000;
            case 6:
                return 300000;
            case 7:
                return 250000;
            case 8:
                return 180000;
            default:
                return 100000;
        }
    }

    private static int defaultSelection() {
        return 0;
    }

    private static String labelFor(int index) {
        return strings[34 + index];
    }

    private static void clearParticles() {
        particleCount = 0;
    }

    // Particle i occupies slots i + k * 100: x, y (16.16 fixed point), velocity x/y,
    // acceleration x/y, sprite and spawn time.
    private static void updateParticles() {
        int unusedA = 0;
        int unusedB = 0;
        int step;
        if ((step = frameDelta) > 150) {
            step = 150;
        }
        for (int i = 0; i < particleCount; i++) {
            // Velocity gains step * acceleration / 256 each frame, so acceleration is in 1/256
            // units per millisecond. Position then gains step * velocity in 16.16 units.
            particles[i + 200] += step * particles[i + 400] >> 8;
            particles[i + 300] += step * particles[i + 500] >> 8;
            particles[i] += step * particles[i + 200];
            particles[i + 100] += step * particles[i + 300];
            // Particles live 600 ms. removeParticle moves the last particle into slot i, so i is
            // decremented to process that moved particle next.
            if (particles[i + 700] + 600 < gameTime) {
                removeParticle(i);
                i--;
            } else {
                int x = particles[i] >> 16;
                int y = particles[i + 100] >> 16;
                // Particles are dropped once they leave the 132 x 176 screen.
                if (x < 0 || x > 132 || y < 0 || y > 176) {
                    removeParticle(i);
                    i--;
                }
            }
        }
    }

    /**
     * This is a swap-with-last removal, so particle order is not kept. All 8 slots must be copied,
     * or the fields of two particles would mix.
     */
    private static void removeParticle(int index) {
        particleCount--;
        for (int slot = 0; slot < 8; slot++) {
            particles[index + slot * 100] = particles[particleCount + slot * 100];
        }
    }

    private static void paintParticles() {
        for (int i = 0; i < particleCount; i++) {
            drawSprite(particles[i + 600], particles[i] >> 16, particles[i + 100] >> 16, 3, 0);
        }
    }

    private static void addParticle(int x, int y, int velocityX, int velocityY, int accelX, int accelY, int sprite) {
        // The pool holds 100 particles. When it is full, new particles are silently dropped.
        if (particleCount == 100) {
            return;
        }
        particles[particleCount] = x << 16;
        particles[particleCount + 100] = y << 16;
        particles[particleCount + 200] = velocityX;
        particles[particleCount + 300] = velocityY;
        particles[particleCount + 400] = accelX;
        particles[particleCount + 500] = accelY;
        particles[particleCount + 600] = sprite;
        particles[particleCount + 700] = gameTime;
        particleCount++;
    }

    private static void resetBars() {
        playSong(2);
        highlightColumn = 0;
        highlightStep = 1;
        barTarget = 0;
        lastBarUpdate = gameTime;
        for (int i = 0; i < barHeights.length; i++) {
            barHeights[i] = 0;
        }
        puzzleScore = 0;
        puzzleRound = 0;
        // Starting both flash times at -300 means no flash is shown when gameTime begins at 0.
        failFlashTime = -300;
        successFlashTime = -300;
        particleCount = 0;
    }

    private static void raiseBars(int level) {
        if (level == 0) {
            setBarTarget(true);
            return;
        }
        for (int i = 0; i < 12; i++) {
            // Each bar rises by nextRandom() % (5 - level), so higher levels raise the bars less
            // and level 4 adds nothing. Level 0 instead sets the full target.
            barHeights[i] += nextRandom() % (5 - level);
        }
    }

    private static void setBarTarget(boolean full) {
        if (full) {
            barTarget = 1;
            return;
        }
        // With barBaseY() = 165, the partial target is 165 / 5 / 3 = 11 bar units.
        barTarget = barBaseY() / 5 / 3;
    }

    private static int barColor(int layer, int intensity) {
        int blend = 0;
        int flashColor = 14540253;
        if (gameTime - successFlashTime < 300) {
            // blend fades from 256 to 0 over the 300 ms after a success or failure. Success takes
            // precedence over failure when both are recent.
            blend = 256 - (gameTime - successFlashTime << 8) / 300;
        } else if (gameTime - failFlashTime < 300) {
            blend = 256 - (gameTime - failFlashTime << 8) / 300;
            flashColor = 14483456;
        }
        // The alarm palette is used when pressure reaches 200 or alarmMode is set. A layer outside
        // 0..3 yields black.
        if (pressure < 200 && !alarmMode) {
            switch (layer) {
                case 0:
                    // intensity is 1..3 and multiplies each channel. 1842204 is 0x1C1C1C, which
                    // becomes 0x545454 at intensity 3. Even the brightest base, 0x555555, reaches
                    // only 0xFFFFFF, so no channel carries into its neighbour.
                    return blendColor(1842204 * intensity, flashColor, blend);
                case 1:
                    return blendColor(2434341 * intensity, flashColor, blend);
                case 2:
                    return blendColor(3881787 * intensity, flashColor, blend);
                case 3:
                    return blendColor(5592405 * intensity, flashColor, blend);
                default:
                    break;
            }
        } else {
            switch (layer) {
                case 0:
                    return blendColor(21807 * intensity, flashColor, blend);
                case 1:
                    return blendColor(1003327 * intensity, flashColor, blend);
                case 2:
                    return blendColor(2047829 * intensity, flashColor, blend);
                case 3:
                    return blendColor(5578511 * intensity, flashColor, blend);
                default:
                    break;
            }
        }
        return 0;
    }

    // Twelve bars: heights in barHeights[0..11], jitter in barHeights[12..23].
    private static void paintBars() {
        // Every 100 ms each bar gets a new jitter of nextRandom() % 3 - 1, which is applied only
        // during odd 100 ms periods.
        if (gameTime - lastBarUpdate > 100) {
            for (int i = 0; i < 12; i++) {
                barHeights[i + 12] = nextRandom() % 3 - 1;
            }
            lastBarUpdate = gameTime;
            // While a target is set, the bars sink by 1..3 units per tick but not below barTarget
            // - barTarget / 3. For a target of 11 the floor is 8; for a target of 1 it is 1. The
            // target clears once every bar is at or below it.
            if (barTarget != 0) {
                int allSettled = 1;
                for (int i = 0; i < 12; i++) {
                    barHeights[i] -= nextRandom() % 3 + 1;
                    if (barHeights[i] < barTarget - barTarget / 3) {
                        barHeights[i] = barTarget - barTarget / 3;
                    }
                    if (barHeights[i] > barTarget) {
                        allSettled = 0;
                    }
                }
                if (allSettled != 0) {
                    barTarget = 0;
                }
            }
            if (barsFalling()) {
                for (int i = 0; i < 12; i++) {
                    barHeights[i] -= nextRandom() % 3 + 1;
                }
            }
        }
        // lastBarUpdate resets every 100 ms, so the highlight moves one column per frame only in
        // the window after 75 ms. It may overshoot to 13 or -1 before bouncing back.
        if (gameTime - lastBarUpdate > 75) {
            highlightColumn += highlightStep;
            if (highlightColumn > 12 || highlightColumn < 0) {
                highlightStep = -highlightStep;
            }
        }
        int lowLevel;
        // Each unit is 5 px tall. With base 165, the layer thresholds are 8, 16 and 24 units.
        // Later layers repaint the upper part of the bar, so taller bars show brighter tops.
        int midLevel = (lowLevel = barBaseY() / 5 / 4) * 2;
        int highLevel = lowLevel * 3;
        int baseY = barBaseY();
        for (int column = 0; column < 12; column++) {
            int intensity;
            if (column == highlightColumn) {
                intensity = 3;
            } else if (column != highlightColumn - 1 && column != highlightColumn + 1) {
                intensity = 1;
            } else {
                intensity = 2;
            }
            int height = barHeights[column];
            if (gameTime / 100 % 2 == 1) {
                height += barHeights[column + 12];
            }
            graphics.setColor(barColor(0, intensity));
            // Columns are 7 px wide on a 9 px pitch, starting at x = 12.
            graphics.fillRect(column * 9 + 12 + 0, baseY - height * 5, 7, height * 5);
            if (height > lowLevel) {
                graphics.setColor(barColor(1, intensity));
                graphics.fillRect(column * 9 + 12 + 0, baseY - height * 5, 7, (height - lowLevel) * 5);
            }
            if (height > midLevel) {
                graphics.setColor(barColor(2, intensity));
                graphics.fillRect(column * 9 + 12 + 0, baseY - height * 5, 7, (height - midLevel) * 5);
            }
            if (height > highLevel) {
                graphics.setColor(barColor(3, intensity));
                graphics.fillRect(column * 9 + 12 + 0, baseY - height * 5, 7, (height - highLevel) * 5);
            }
        }
    }

    private static void paintPuzzle() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 132, 176);
        int baseY;
        // The timer line descends from 0 to baseY over 30000 + 300 * day ms. For example, on day
        // 10 the full drop takes 33000 ms.
        int timerY = (baseY = barBaseY()) * (gameTime - puzzleStartTime) / (30000 + 300 * day);
        paintBars();
        graphics.setColor(1252356);
        int shake = 0;
        // During the 300 ms after a failure, the gauge sprites jitter sideways by up to 2 px.
        if (gameTime - failFlashTime < 300) {
            shake = 2;
        }
        for (int lineY = 0; lineY < baseY; lineY += 5) {
            graphics.drawLine(12, lineY, 120, lineY);
            drawSprite(91, 12, lineY, 20, 0);
            drawSprite(91, 120, lineY, 24, 4);
            if (lineY >= timerY) {
                drawSprite(113, 132 - shake * (nextRandom() % 3 - 1), lineY, 24, 0);
            } else {
                drawSprite(112, 132 - shake * (nextRandom() % 3 - 1), lineY, 24, 0);
            }
            drawSprite(90, 0, lineY, 20, 0);
        }
        graphics.setColor(6160);
        graphics.drawLine(0, baseY, 132, baseY);
        graphics.setColor(538665);
        graphics.drawLine(0, baseY + 1, 132, baseY + 1);
        paintPuzzlePieces();
        if (gameTime - successFlashTime < 300) {
            paintFlashBorder(flashType);
        }
    }

    private static void paintFlashBorder(int type) {
        switch (type) {
            case 1:
                graphics.setColor(7470834);
                break;
            case 2:
                graphics.setColor(15793920);
                break;
            case 3:
                graphics.setColor(13684699);
                break;
            case 4:
                graphics.setColor(10589939);
                break;
            default:
                return;
        }
        // The outline is 131 x 175 so that it stays inside the 132 x 176 screen.
        graphics.drawRect(0, 0, 131, 175);
    }

    private static int barBaseY() {
        return 165;
    }

    private static void paintSwapCursor(int top) {
        if (overlayActive) {
            return;
        }
        // Pieces are 16 px wide and centred on x = 66. The cursor sits between the two pieces of
        // its pair. With 4 pieces and cursor 0: 66 - 32 + 16 = 50.
        drawSprite(92, 66 - (16 * pieceCount >> 1) + (swapCursor + 1) * 16, top + 8, 3, 0);
    }

    // Deals a new row of pieces and scrambles it with adjacent swaps.
    private static void newPuzzleRound() {
        // With pieceCount = 3 + day / 40, day 45 gives 4 pieces. The values span 2 + day / 30
        // kinds starting at base, so they never exceed 7. For example, on day 0 base is 0..5 and
        // pieces are base or base + 1.
        pieceCount = 3 + day / 40;
        movesMade = 0;
        int base = nextRandom() % (8 - (2 + day / 30));
        for (int i = 0; i < pieceCount; i++) {
            currentOrder[i] = nextRandom() % (2 + day / 30) + base;
            targetOrder[i] = currentOrder[i];
        }
        // Only swaps of unequal neighbours count, since swapping equal pieces changes nothing.
        // After each real swap the position advances and wraps to 0 once no pair is left.
        swapCount = nextRandom() % pieceCount + 1;
        int position = nextRandom() % (pieceCount - 1);
        int skipped = 0;
        for (int i = 0; i < swapCount; i++) {
            if (currentOrder[position] != currentOrder[position + 1]) {
                int swap = currentOrder[position];
                currentOrder[position] = currentOrder[position + 1];
                currentOrder[position + 1] = swap;
                position++;
            } else {
                skipped++;
            }
            if (position > pieceCount - 2) {
                position = 0;
            }
        }
        // swapCount ends up as the number of swaps actually applied. If none changed the row, for
        // instance because all pieces came out equal, the round is dealt again.
        swapCount -= skipped;
        if (swapCount == 0) {
            newPuzzleRound();
            return;
        }
        puzzleRound++;
        // The cursor marks the pair of pieces at swapCursor and swapCursor + 1, so it is kept
        // within 0..pieceCount - 2 when the piece count changes.
        if (swapCursor < 0) {
            swapCursor = 0;
            return;
        }
        if (swapCursor > pieceCount - 2) {
            swapCursor = pieceCount - 2;
        }
    }

    /**
     * The whole row must match targetOrder. Equal values are interchangeable, so any arrangement
     * with the same sequence counts as solved.
     */
    private static boolean isPuzzleSolved() {
        boolean solved = true;
        for (int i = 0; i < pieceCount; i++) {
            if (targetOrder[i] != currentOrder[i]) {
                solved = false;
            }
        }
        return solved;
    }
}
