import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * All state is static, so every draw method writes through the shared graphics field, which must
 * be set before any of them runs.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public static short[][] shortGrid;
    public static int[] intSlots = new int[161];
    public static int mode;
    public static int[] values;
    public static int initCount = 0;
    public static int loadCount = 0;
    public static int speed = 1;
    public static Player music;
    public static int state;
    public static int selection = -1;
    public static int frameCount;
    public static int currentTime;
    public static int scrollSpeed;
    public static int lastTime;
    public static int elapsed;
    public static byte[] flagBytes;
    public static short[] flags;
    public static boolean paused;
    public static String[] texts = new String[567];
    public static boolean[] unlocked = new boolean[188];
    public static boolean[] achieved = new boolean[20];
    public static Graphics graphics;
    public static ByteArrayOutputStream baos;
    public static int level;
    public static boolean running;
    public static boolean restartPending;
    public static boolean textBusy;
    public static boolean popupOpen;
    public static int[] inventory = new int[5];
    public static int[] keyStates = new int[8];
    public static int inventorySlot;
    public static int eventCount;
    public static int bulletCount;
    public static int lineHeight;
    public static int cursorY;
    public static short[] itemIds = new short[250];
    public static short[] lineEntries = new short[250];
    public static int phase;
    public static int comboCount2;
    public static int entryTotal;
    public static int timer;
    public static int playerY;
    public static int enemyX;
    public static int enemyY;
    public static int depth;
    public static int offsetX;
    public static int offsetY;
    public static int targetX;
    public static int targetY;
    public static int speedX;
    public static int speedY;
    public static int originX;
    public static int originY;
    public static int limitX;
    public static int limitY;
    public static int marker;
    public static boolean debugMode;
    public static boolean eventPending;
    public static boolean eventShown;
    public static int streak;
    public static int ammo;
    public static int points;
    public static int energy;
    public static int reserve;
    public static int gold;
    public static int balanceStep;
    public static int cashSnapshot;
    public static int energy3;
    public static int multiplier;
    public static int day;
    public static int enemyCount2;
    public static int enemyBase;
    public static int bonusCash;
    public static int trend;
    public static int goal;
    public static int[] animSeq;
    public static int leftCommand;
    public static int rightCommand;
    public static int selectedRow;
    public static int pointCount;
    public static int animFrame2;
    public static int panelHeight;
    public static int bottomY;
    public static boolean compact;
    public static int shownEnergy;
    public static int shownBonus;
    public static int shownRating;
    public static int flashStart;
    public static int firstLine;
    public static int menuHeight;
    public static int buildQueue;
    public static byte languageIndex;
    public static boolean gameOverShown;
    public static boolean messageShown;
    public static boolean inTrade;
    public static boolean introShown;
    public static boolean splashDisplayed;
    public static boolean bonusReady;
    public static int last_menu;
    public static int display_menu;
    public static boolean resumeMusic;
    public static short[] sinTable;
    public static int cursorCol;
    public static int cursorRow;
    public static int cursorPage;
    public static boolean isClosed;
    public static boolean card_active;
    public static boolean card_finishing;
    public static boolean silentResult;
    public static int[] buildingTypes;
    public static int[] iconPos;
    public static int currentIndex;
    public static int lastIndex;
    public static boolean altMusic;
    public static int[] leftSamples;
    public static int[] entryData;
    public static int dialogPhase;
    public static int buildingType;
    public static int currentKey;
    public static int lfoRate;
    public static int lfoDepth;
    public static int lfoPhase;
    public static byte[] saveData;

    private static void drawStatusBar() {
        graphics.setColor(1979509);
        graphics.fillRect(5, 10, 122, 149);
        drawBox(7, 12, 10);
        drawFrame(40, 14, 14, 20, 0);
        drawNumber(11, 1, gold, 25, 14, 20);
        drawBox(7, 24, 20);
        drawFrame(39, 14, 26, 20, 0);
        drawNumber(11, 1, cashSnapshot, 25, 26, 20);
        drawFrame(41, 14, 36, 20, 0);
        drawNumber(11, 1, balanceStep, 25, 36, 20);
        drawBox(7, 134, 12);
        drawFrame(32, 13, 136, 20, 0);
        if (inventory[inventorySlot] == 15) {
            shownEnergy = energy3;
            // While item 15 is selected, the bar previews energy after the bonus. shownEnergy
            // keeps the real value, and energy3 is raised and capped at 100 for this frame only.
            energy3 += getBonus();
            if (energy3 > 100) {
                energy3 = 100;
            }
            // Restarting the flash clock every 400 ms keeps the preview blinking as long as item
            // 15 stays selected.
            if (currentTime - flashStart > 400) {
                flashStart = currentTime;
            }
        }
        // Three seconds after a change, the shown values catch up with the real ones. flashStart
        // then takes the value drawMeter reads as no flash running.
        if (currentTime - flashStart > 3000) {
            shownEnergy = energy3;
            shownBonus = getBonus();
            shownRating = multiplier;
            flashStart = 268435455;
        }
        graphics.setColor(1847925);
        graphics.fillRect(21, 138, 90, 3);
        graphics.setColor(3644670);
        // The bar is 90 pixels for 0 to 100, so a bonus of 50 fills 45 pixels.
        graphics.fillRect(21, 138, 90 * getBonus() / 100, 3);
        // Elapsed time in 200 ms steps alternates bit 0, so the change strip blinks 200 ms on and
        // 200 ms off.
        if (((currentTime - flashStart) / 200 & 1) == 0) {
            if (getBonus() < shownBonus) {
                graphics.setColor(1124157);
                graphics.fillRect(21 + 90 * getBonus() / 100, 138, 90 * (shownBonus - getBonus()) / 100, 3);
            } else if (getBonus() > shownBonus) {
                graphics.setColor(9488639);
                graphics.fillRect(21 + 90 * getBonus() / 100 - 90 * (getBonus() - shownBonus) / 100, 138, 90 * (getBonus() - shownBonus) / 100, 3);
            } else {
                if (inventory[inventorySlot] == 15) {
                    graphics.setColor(9488639);
                    graphics.fillRect(21, 138, 90 * getBonus() / 100, 3);
                }
            }
        }
        // Alternates frames 19 and 20 every 256 time units.
        drawFrame(19 + (currentTime >> 8 & 1), 13, 140, 20, 0);
        graphics.setColor(1847925);
        graphics.fillRect(21, 142, 90, 3);
        graphics.setColor(575529);
        graphics.fillRect(21, 142, 90 * energy3 / 100, 3);
        if (((currentTime - flashStart) / 200 & 1) == 0) {
            if (energy3 < shownEnergy) {
                graphics.setColor(1015330);
                // A loss runs from the new end back to the old one. Energy 40 shown as 60 fills 36
                // pixels, and the loss strip starts at x 57, 18 wide.
                graphics.fillRect(21 + 90 * energy3 / 100, 142, 90 * (shownEnergy - energy3) / 100, 3);
            } else if (energy3 > shownEnergy) {
                graphics.setColor(6356859);
                // A gain is drawn as the strip that ends at the new value, inside the filled part.
                graphics.fillRect(21 + 90 * energy3 / 100 - 90 * (energy3 - shownEnergy) / 100, 142, 90 * (energy3 - shownEnergy) / 100, 3);
            }
        }
        if (inventory[inventorySlot] == 15) {
            // This puts the real energy back so energy3 leaves the method unchanged. Without it
            // the bonus would be added again on every frame.
            energy3 = shownEnergy;
        }
        drawBottomBar();
        drawPanel(7, panelHeight, bottomY - panelHeight);
        drawScrollBar();
    }

    private static void drawFooter() {
        drawHeaderBar();
        drawGradientBox(124, 0, 8, 7, 11053489, 13620697, 24);
        drawGradientBox(124, 163, 8, 13, 3355461, 10530998, 24);
        drawGradientBox(130, 7, 2, 156, 10530998, 14213089, 24);
        drawFrame(22, 84, 0, 20, 0);
        drawFrame(23, 99, 176, 36, 0);
        graphics.setColor(10526888);
        graphics.fillRect(88, 0, 36, 7);
        graphics.setColor(3421254);
        graphics.fillRect(106, 163, 18, 13);
        graphics.setColor(4671332);
        graphics.drawLine(106, 163, 124, 163);
        graphics.setColor(1644845);
        graphics.fillRect(0, 0, 84, 7);
        graphics.fillRect(0, 0, 2, 162);
        graphics.setColor(16711422);
        drawHLine(0, 0, 132);
        drawVLine(0, 0, 176);
        drawFrame(25, 0, 0, 20, 0);
        drawFrame(24, 132, 0, 24, 0);
        drawFrameBorder(2, 7, 127, 161);
        drawMeter();
        // A closed screen gets the frame but no arrows.
        if (isClosed) {
            return;
        }
        // Scroll arrows appear only for items 11 and 12 or the compact layout. Up shows while a
        // row exists above, down while one exists below.
        if (inventory[inventorySlot] == 11 || inventory[inventorySlot] == 12 || compact) {
            boolean up = false;
            if (selectedRow > 0) {
                up = true;
            }
            boolean down = false;
            if (selectedRow < pointCount - 1) {
                down = true;
            }
            drawScrollArrows(up, down);
        }
    }

    private static String formatWithCommas(int num) {
        String s = absValue(num) + "";
        int l = s.length();
        // Up to three digits need no separator.
        if (l < 4) {
            return s;
        }
        // pos is the size of the leading group. For 1234567 it is 1, giving "1,", then "234,",
        // then "567". Six digits give pos 0 and no leading comma, so 123456 becomes "123,456".
        int pos = l % 3;
        String res = s.substring(0, pos);
        if (pos != 0) {
            res += ',';
        }
        while (pos + 3 < l) {
            res += s.substring(pos, pos + 3) + ',';
            pos += 3;
        }
        return res + s.substring(pos);
    }

    private static void drawNumber(int icon, int digitBase, int num, int x, int y, int anchor) {
        String d = formatWithCommas(num);
        int len = d.length();
        // Anchors 20 and 6 are TOP|LEFT and VCENTER|LEFT, so digits run left to right after the
        // optional icon. Any anchor other than these four and the two right ones draws nothing.
        if ((anchor == 20) || (anchor == 6)) {
            if (icon > 0) {
                drawFrame(icon, x, y, anchor, 0);
                x += getSpriteWidth(icon) + 1;
            }
            for (int k = 0; k < len; k++) {
                if (d.charAt(k) == ',') {
                    // Commas use frame 12, drawn 4 pixels lower than the digits.
                    drawFrame(12, x, y + 5 - 1, anchor, 0);
                    x += 2;
                } else {
                    // Digit sprites must be consecutive frames from digitBase, one per character
                    // '0' to '9'.
                    drawFrame(digitBase + (d.charAt(k) - 48),
                            x,
                            y,
                            anchor,
                            0);
                    x += getSpriteWidth(digitBase + (d.charAt(k) - 48));
                }
            }
        } else if ((anchor == 24) || (anchor == 10)) {
            // Right anchors walk the string from its last character with x moving left, so the
            // icon lands left of the first digit.
            for (int k = len - 1; k > -1; k--) {
                if (d.charAt(k) == ',') {
                    x -= 1;
                    drawFrame(12, x, y + 5 - 1, anchor, 0);
                } else {
                    drawFrame(digitBase + (d.charAt(k) - 48),
                            x,
                            y,
                            anchor,
                            0);
                    x -= getSpriteWidth(digitBase + (d.charAt(k) - 48));
                }
            }
            if (icon > 0) {
                drawFrame(icon, x, y, anchor, 0);
            }
        }
    }

    private static void drawScrollBar() {
        if (isClosed) {
            return;
        }
        // A row's entries start at selectedRow * 3: first its first line, and at +2 its height.
        firstLine = lineEntries[selectedRow * 3];
        if (firstLine < 0) {
            firstLine = 0;
        } else if (firstLine >= comboCount2 - 1) {
            firstLine = comboCount2 - 1;
        }
        setClipRect(5, panelHeight, 122, bottomY - panelHeight);
        // The cursor offset is zero unless the clamp moved firstLine away from the row's own line.
        drawCursor(itemIds[lineEntries[selectedRow * 3]] - itemIds[firstLine], lineEntries[selectedRow * 3 + 2]);
        drawTextLines(0, 8, panelHeight + 2, firstLine + buildQueue);
        // Restores the full 132 x 176 clip for later drawing.
        setClipRect(0, 0, 132, 176);
    }

    private static void moveSelection2(int keys) {
        // mx is the row's height in lines. playerY / enemyY must not be 0, or the integer division
        // throws ArithmeticException.
        int mx = lineEntries[selectedRow * 3 + 2] / (playerY / enemyY);
        if (keyMatches(keys, 131072)) {
            // A row taller than the visible lines scrolls inside itself first. The selection moves
            // to the previous row only once buildQueue would drop below 0.
            if (enemyX < mx) {
                buildQueue--;
                if (buildQueue >= 0) {
                    return;
                } else {
                    buildQueue = 0;
                }
            }
            selectedRow--;
            if (selectedRow < 0) {
                selectedRow = 0;
            } else {
                // animFrame2 is reset only when the row really changed.
                animFrame2 = 8323072;
            }
            return;
        }
        if (keyMatches(keys, 131074)) {
            // Moving down also scrolls inside the row until buildQueue passes mx - enemyX, then
            // starts again at 0 on the next row.
            buildQueue++;
            if (buildQueue <= mx - enemyX) {
                return;
            } else {
                buildQueue = 0;
            }
            selectedRow++;
            // lineEntries holds three values per row, so entryTotal / 3 is the row count.
            if (selectedRow > entryTotal / 3 - 1) {
                selectedRow = entryTotal / 3 - 1;
                return;
            } else {
                animFrame2 = 8323072;
            }
        }
    }

    private static void drawHeaderBar() {
        graphics.setColor(1644845);
        graphics.fillRect(0, 162, 132, 162);
        graphics.setColor(2829133);
        graphics.fillRect(0, 162, 132, 2);
    }

    private static void drawLabelList(int[] labels) {
        StringBuffer buf = new StringBuffer();
        // Each point becomes one line ending in '\n' and carries both i and i + 1.
        for (int i = 0; i < pointCount; i++) {
            buf.append('\u0018');
            buf.append('\u0014');
            buf.append((char) 25);
            buf.append(i);
            buf.append(":");
            buf.append((char) 27);
            buf.append(i + 1);
            buf.append((char) 58);
            buf.append((char) 26);
            if (inventory[inventorySlot] == 12) {
                buf.append(replacePlaceholder(texts[labels[i]], texts[animSeq[i + 6]], 1));
            } else {
                buf.append(texts[labels[i]]);
            }
            buf.append('\u0018');
            buf.append('\n');
        }
        layoutText(0, buf.toString(), 116, bottomY - panelHeight, true);
    }

    private static void drawResultBoard() {
        graphics.setColor(2112137);
        graphics.fillRect(5, 10, 122, 149);
        drawGradientBox(5, 10, 8, 159, 3519211, 2112137, 24);
        drawGradientBox(5 + 114, 10, 8, 159, 2112137, 3519211, 24);
        drawInfoRows();
    }

    private static void drawInfoRows() {
        drawBox(5, 10, 14);
        drawBox(5, 139, 8);
        drawBox(5, 149, 8);
        if (dialogPhase == -1) {
            // dialogPhase -1 follows the building type of the current index.
            buildingType = buildingTypes[currentIndex];
        }
        if (dialogPhase > 0) {
            // With a positive dialogPhase, the values come from currentKey and selectedRow on
            // every frame.
            drawNumber(41, 1, getPoints(currentKey, selectedRow), 5 + 3, 10 + 131, 20);
            drawNumber(32, 1, getBonusAt(currentKey, selectedRow), 5 + 119, 10 + 131, 24);
            drawNumber(11, 1, getGold(currentKey, selectedRow), 5 + 119, 10 + 141, 24);
        } else {
            // The three totals are recomputed only while lastIndex differs from currentIndex.
            // Otherwise the stored values are drawn.
            if (lastIndex != currentIndex) {
                lfoRate = sumIncome(buildingType);
                lfoDepth = computeTotal(buildingType, false);
                lfoPhase = getPrice();
            }
            drawNumber(41, 1, lfoRate, 5 + 3, 10 + 131, 20);
            drawNumber(32, 1, lfoDepth, 5 + 119, 10 + 131, 24);
            drawNumber(11, 1, lfoPhase, 5 + 119, 10 + 141, 24);
        }
        drawNumber(40, 1, gold, 5 + 3, 10 + 141, 20);
    }

    private static void drawFrameBorder(int x, int y, int w, int h) {
        for (int i = 0; i < 3; i++) {
            if (i == 0) {
                graphics.setColor(1644845);
            } else if (i == 1) {
                graphics.setColor(7434674);
            } else if (i == 2) {
                graphics.setColor(0);
            }
            // h is a bottom edge, not a height. The call with y 7 and h 161 draws a rectangle from
            // 7 to 161, then two more, each inset by one pixel.
            graphics.drawRect(x + i, y + i, w - i * 2, h - i * 2 - y);
        }
        // highlight sweeping along the top and bottom edges
        if ((menuHeight >> 12) + 193 - 129 > 639 - 111) {
            menuHeight = -262144;
        } else {
            menuHeight += scrollSpeed << 9;
        }
        if (menuHeight >> 12 < 264 >> 1) {
            // Each clip is a single pixel row, so the sprite shows only as a line along the top
            // and bottom edges.
            setClipRect(3, y + 1, 126, 1);
            drawFrame(21, 2 + (menuHeight >> 12), y + 1, 0, 0);
            setClipRect(3, h - 1, 126, 1);
            drawFrame(21, 2 + (menuHeight >> 12), h - 1, 0, 0);
            setClipRect(0, 0, 132, 176);
        }
    }

    private static void drawBox(int x, int y, int h) {
// body, fade
        fillGradientRect(x + 1, y + 1, 132 - 2 * x - 2, h - 1, 2846392, 2441879, 24);
// border
        graphics.setColor(5802495);
        // Width 132 - 2x keeps the same margin x on both sides of the 132-pixel screen.
        graphics.drawRect(x, y, 132 - 2 * x - 1, h);
    }

    private static void drawMeter() {
        int rating = multiplier;
        // While a flash runs, the old rating shows on alternate 200 ms phases.
        if ((flashStart != 268435455) && ((currentTime - flashStart) / 200 & 1) == 0) {
            rating = shownRating;
        }
        // The first coordinate starts at 51 and steps 6 per icon, while the second stays at 1.
        int i, y = 51, x = 1;
        for (i = 0; i < 5; i++) {
            // Each of the five icons covers 20 rating points: full at 20 or more, otherwise frame
            // 26 plus rating / 5. A rating of 47 gives full, full, frame 27, then two empty icons
            // once the remainder turns negative.
            if (rating < 0) {
                drawFrame(26, y, x, 20, 0);
            } else {
                drawFrame(26 + ((rating / 20 > 0) ? 4 : rating / 5), y, x, 20, 0);
            }
            y += 6;
            rating -= 20;
        }
    }

    private static void drawCursor(int offset, int height) {
        height -= 2;
        int d = 8;
        if (compact) {
            d = 5;
        }
        int y = offset + (panelHeight + 1);
        fillGradientRect(d + 1, y + 1, 132 - 2 * d - 2, height - 1, 2441879, 2846392, 24);
        graphics.setColor(31215);
        graphics.drawRect(d, y, 132 - 2 * d - 1, height);
    }

    private static void resetGame3() {
        stopIntro();
        last_menu = -2;
        languageIndex = 0;
        display_menu = -2000;
        splashDisplayed = true;
        bonusReady = false;
        gameOverShown = false;
        messageShown = false;
        inTrade = false;
        introShown = false;
        leftSamples = loadIntChunk(0, 1418, 4184, (int[]) null);
        entryData = loadIntChunk(0, 5602, 1388, (int[]) null);
        buildingTypes = loadIntChunk(0, 62, 1208, (int[]) null);
        iconPos = loadIntChunk(0, 1270, 148, (int[]) null);
        allocateBuffers();
        refreshAll();
        resetGame();
        // A failed load, or a save with day below 1 or negative gold, sets flags[297] to 2. Only a
        // failed load also clears flags[300].
        if (!loadGame()) {
            flags[297] = 2;
            flags[300] = 0;
        } else if ((day < 1) || (gold < 0)) {
            flags[297] = 2;
        }
        // flags[300] is also cleared while option byte 3 is 0. enterScreen(1) sets that byte to 1
        // and saves the options.
        if (flagBytes[3] == 0) {
            flags[300] = 0;
        }
        sinTable = buildWaveTable(14, true);
        clearParticles();
        resetAll();
        // languageIndex 2 makes the next pass through menu 11 show the day summary.
        languageIndex = 2;
        flashStart = 268435455;
        altMusic = false;
    }

    private static void enterScreen(int m) {
        if (m == 1) {
            pushMenu(10);
            flagBytes[3] = 1;
            saveOptions();
        }
        if (m == 21) {
            isClosed = false;
            card_active = false;
            card_finishing = false;
            points = 0;
            ammo = 0;
            energy = 0;
            streak = 0;
            eventPending = false;
            eventShown = false;
            finishRound();
        }
        if (m == 12) {
            isClosed = false;
            card_active = false;
            card_finishing = false;
            stopSound();
            playSound(1, 200, 0);
            languageIndex = 2;
            restartPending = true;
            requestQuit();
        }
    }

    /**
     * Titles exist only for the screens enterScreen handles; any other m gives null.
     */
    private static String getScreenTitle(int m) {
        if (m == 1) {
            return texts[198];
        }
        if (m == 21) {
            return texts[78];
        }
        if (m == 12) {
            return texts[79];
        }
        return null;
    }

    private static void requestReset() {
        resumeMusic = true;
        startIntro();
    }

    private static void refreshPhase() {
        drawIntro();
    }

    private static void drawMainPanel() {
// gradient bg
        graphics.setColor(2112137);
        graphics.fillRect(5, 10, 122, 149);
        fillGradientRect(5, 10, 122, 11, 3519211, 2112137, 24);
        fillGradientRect(5, 148, 122, 11, 2112137, 3519211, 24);
        if (inventory[inventorySlot] != 16) {
            drawFrame(0, 66, 10, 17, 0);
            if (!popupOpen && !textBusy && (bulletCount == 0)) {
                // The height reduces to the font height plus 1. The row is highlighted only when
                // no popup, busy text or bullet is active.
                fillGradientRect(0, cursorY - 1, 132, cursorY + getFontHeight(0) - cursorY + 1, 2441879, 2846392, 24);
                graphics.setColor(31215);
                graphics.drawRect(0, cursorY - 1, 132, cursorY + getFontHeight(0) - cursorY + 1);
            }
        }
        drawFooter();
    }

    private static void updateScreen(int k) {
        messageShown = false;
        gameOverShown = false;
        inTrade = false;
        debugMode = false;
        String d = "";
        int i = 0;
        switch (k) {
            case 10:
                silentResult = false;
                display_menu = -2000;
                last_menu = -2;
                splashDisplayed = true;
                bonusReady = false;
                gameOverShown = false;
                messageShown = false;
                inTrade = false;
                introShown = false;
                points = 0;
                goal = 0;
                languageIndex = 1;
                resetGame();
                flags[297] = 0;
                saveGame();
                popMenu();
                // Starts a new game: progress is reset, flags[297] is cleared and saved, and menu
                // 11 replaces this one.
                pushMenu(11);
                break;
            case 11:
                if (resumeMusic) {
                    stopSound();
                    if (!altMusic) {
                        playSound(1, 200, 0);
                    } else {
                        playSound(2, 200, 0);
                    }
                    resumeMusic = false;
                }
                if (day < 1) {
                    drawRange(96, 1);
                } else {
                    drawRange(94, 3);
                }
                rightCommand = 9;
                if (languageIndex > 0) {
                    leftCommand = 19;
                    rightCommand = -1;
                    if (languageIndex == 1) {
                        showMessage(texts[200], false);
                    } else if (languageIndex == 2) {
                        // Placeholder 2 takes the first match in this order: points, then a streak
                        // of 1 to 4, then ammo with energy not above goal.
                        d = replacePlaceholder(texts[201], day + "", 1);
                        if (points > 0) {
                            d = replacePlaceholder(d, texts[204], 2);
                        } else if ((streak > 0) && (streak < 5)) {
                            d = replacePlaceholder(d, texts[202], 2);
                        } else if ((ammo > 0) && (energy < goal + 1)) {
                            d = replacePlaceholder(d, texts[203], 2);
                        } else {
                            d = replacePlaceholder(d, "", 2);
                        }
                        showMessage(d, false);
                    }
                    // Clearing languageIndex shows the message only once. The shown values are
                    // synced so the bars do not flash.
                    languageIndex = 0;
                    shownEnergy = energy3;
                    shownBonus = getBonus();
                    shownRating = multiplier;
                    flashStart = 268435455;
                }
                break;
            case 12:
                setupEnemies();
                drawPointsAt(false, animSeq, enemyCount2);
                break;
            case 13:
                i = animSeq[selectedRow] - 106 + 88;
                if (animSeq[selectedRow] >= 110 + 1) {
                    // Values from 111 set goal: 111 and 112 give 2, 113 gives 3, 114 gives 4.
                    goal = animSeq[selectedRow] - 110 - 1;
                    if (goal < 2) {
                        goal = 2;
                    } else {
                        goal = 1 + goal;
                    }
                    showMessage(replacePlaceholder(texts[93], goal + "", 1), false);
                } else if (animSeq[selectedRow] == 109) {
                    // Value 109 fills placeholder 1 from the entry six places further on, the same
                    // offset drawLabelList uses.
                    showMessage(replacePlaceholder(texts[i], texts[animSeq[selectedRow + 6]], 1), false);
                } else {
                    showMessage(texts[i], false);
                }
                break;
            case 14:
                leftCommand = 3;
                rightCommand = 4;
                isClosed = false;
                showTextById(enemyBase, 128 + 14, true, false);
                break;
            case 15:
                bonusReady = true;
                leftCommand = 3;
                rightCommand = 4;
                // With reserve at most 2000 and gold above twice balanceStep, only texts[87] is
                // shown.
                if ((reserve <= 2000) && (gold > balanceStep * 2)) {
                    d = texts[87];
                } else {
                    d = replacePlaceholder(replacePlaceholder(texts[153], day + "", 1), formatWithCommas(balanceStep) + "", 2);
                    // Warns when gold plus 80% of bonusCash does not cover balanceStep. Gold 500,
                    // bonus 1000 and step 1400 give -100.
                    if (gold + bonusCash * 80 / 100 - balanceStep < 0) {
                        d = replacePlaceholder(d, texts[152], 3);
                    } else {
                        d = replacePlaceholder(d, "", 3);
                    }
                }
                showMessage(d, false);
                break;
            case 16:
                resumeMusic = false;
                streak = 0;
                saveGame();
                leftCommand = 19;
                rightCommand = -1;
                d = replacePlaceholder(texts[118 + 36], day + "", 1);
                if (bonusCash < 1) {
                    d = replacePlaceholder(d, "", 2);
                } else {
                    d = replacePlaceholder(d, replacePlaceholder(texts[155], formatWithCommas(bonusCash) + "", 1), 2);
                }
                d = replacePlaceholder(d, formatWithCommas(balanceStep) + "", 3);
                // l fills placeholder 4 as a number. For placeholder 5 it picks texts[49] when
                // negative, texts[48] otherwise.
                int l = getDelta();
                if (l < 0) {
                    d = replacePlaceholder(d, texts[49], 5);
                } else {
                    d = replacePlaceholder(d, texts[49 - 1], 5);
                }
                d = replacePlaceholder(d, formatWithCommas(l) + "", 5 - 1);
                // The extra line appears only after case 15 has set bonusReady, and only when
                // randomNonNegative() % 3 is 0.
                if (bonusReady && (randomNonNegative() % 3 == 0)) {
                    d = replacePlaceholder(d, texts[44 + randomNonNegative() % 5], 6);
                } else {
                    d = replacePlaceholder(d, "", 6);
                }
                bonusReady = false;
                showMessage(d, false);
                if (!silentResult) {
                    stopSound();
                    // Sound 4 plays below a delta of 5000 and sound 3 from 5000 up. silentResult
                    // skips both.
                    if (getDelta() < 4960 + 40) {
                        playSound(4, 200, 0);
                    } else {
                        playSound(3, 200, 0);
                    }
                }
                break;
            case 17:
                display_menu = -2000;
                leftCommand = 19;
                rightCommand = -1;
                // trend 1 picks texts[50] and trend -1 picks texts[51].
                if (trend == -1 + 2) {
                    d = texts[48 + 2];
                } else if (trend == -1) {
                    d = texts[53 - 2];
                }
                // Uses the same 20-point steps as drawMeter: multiplier 45 picks texts[27], and
                // anything above 99 picks texts[29].
                d = replacePlaceholder(d, texts[24 + 1 + (multiplier > 38 + 61 ? 4 : multiplier / 20)], 1);
                showMessage(d, false);
                break;
        }
        resetKeys();
    }

}
