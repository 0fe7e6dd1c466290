import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {

    public static short[][] glyphTable;
    public static byte[] resourceBuffer = new byte[38106];
    public static int[] scoreTable = new int[161];
    public static int selectedRow;
    public static int[] charWidths;
    public static int mode = 0;
    public static Player music;
    public static boolean paused = false;
    public static int cachedFontState = -1;
    public static int currentTime;
    public static int accumulatedTime;
    public static int scrollSpeed;
    public static byte[] flagBytes;
    public static short[] flags;
    public static boolean loaded;
    public static DataInputStream resourceStream;
    public static String[] strings = new String[567];
    public static Graphics graphics;
    public static boolean inLevel;
    public static ByteArrayOutputStream dos;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream bis;
    public static DataInputStream dis;
    public static boolean hasCheckpoint;
    public static boolean inputLocked;
    public static boolean bossActive;
    public static boolean sound;
    public static int[] inventory = new int[8];
    public static int cursorRow;
    public static int pauseCount;
    public static int tickCount;
    public static int combo;
    public static int hits;
    public static int misses;
    public static int difficulty;
    public static int brightness;
    public static int cursorX2;
    public static int cursorY2;
    public static int bonusIndex;
    public static int ammo;
    public static int bossTimer;
    public static int deaths;
    public static int energy2;
    public static String helpText;
    public static int comboTimer;
    public static int gold;
    public static int hudX;
    public static int balanceStep;
    public static int cashSnapshot;
    public static int energy3;
    public static int armor;
    public static int dayCount;
    public static int day;
    public static int drawBackgroundState;
    public static int bonusCash;
    public static int lastButton;
    public static int animFrame;
    public static int animSpeed;
    public static int animCount;
    public static int animStep;
    public static int enemyBase;
    public static int blinkRate;
    public static int cardIndex;
    public static int flashTimer;
    public static int hudY;
    public static int messageTimer;
    public static int cursorX3;
    public static int cursorY3;
    public static int cursorX4;
    public static int bestLevel;
    public static int cursorY4;
    public static short[] tileData;
    public static int buttonY;
    public static int listOffset;
    public static int levelNumber;
    public static int lightLevel;
    public static int menuSelected;
    public static int menuWidth;
    public static int rightPanelTop;
    public static int exitKey;
    public static int costCycle;
    public static int menuItemCount;
    public static int buildQueue;
    public static int framesElapsed;
    public static int secondsElapsed;
    public static int bonus2;
    public static int lastBarTick;
    public static int[] rowScores;
    public static int levelTimer;
    public static int cloudX;
    public static boolean bannerActive;
    public static boolean bossActive2;
    public static int musicVolume;
    public static int effectVolume;
    // x, y, dx and dy of each figure in blocks of five, fixed point << 7
    public static int[] dealerHand;
    public static int dialogStep;
    public static int lastDialogTime;
    public static int lastRefreshTime;
    public static int[] entityData;
    public static int[] noteVolumes;
    public static int boundsLeft;
    public static int boundsWidth;
    public static int bassIndex;
    public static int boundsHeight;
    public static int beatCount;
    public static int barCount;
    public static int currentRecord;
    public static int currentIndex;
    public static int lastIndex;
    public static int songKey;
    public static int offsetX;
    public static int offsetY;
    public static int phaseState;
    public static boolean isMenuVisible;
    public static boolean isHighlighted;
    public static int targetZoom;
    public static int scrollX2;
    public static int channelCount;
    public static boolean channelsOpen;
    public static boolean mixerReady;
    public static boolean mixerBusy;
    public static int dragStart;
    public static boolean clipping;
    public static int bufferSize;
    public static int bufferPos;
    public static int moveMode;
    public static int moveSpeed;
    public static int moveEndTime;
    public static int moveDuration;
    public static int moveDelta;
    public static int channelMode;
    public static boolean focused;
    public static int dialogPhase;
    public static byte[] saveData;

    private static void resetDialog() {
        bannerActive = false;
        dialogStep = 0;
        lastDialogTime = 0;
    }
    private static void initBattle() {
        loadStrings(3);
        for (int i = 0; i < rowScores.length; i++) {
            rowScores[i] = 0;
        }
        levelTimer = currentTime;
        lastBarTick = currentTime;
        if (bestLevel < 0) {
            cloudX = 5;
        } else {
            // Example: bestLevel 1 gives 40 and bestLevel 11 gives 10. A negative bestLevel takes
            // the fixed value 5 instead.
            cloudX = 40 - (bestLevel - 1) * 30 / 10;
        }
        if (bestLevel < 0) {
            effectVolume = 0;
        } else {
            // Figure count falls by one every two levels: bestLevel 1 gives 5, 3 gives 4 and 11
            // gives 0. It is clamped to 0..5 because dealerHand holds only five figures per block.
            effectVolume = 5 - (bestLevel - 1) * 5 / 10;
        }
        if (effectVolume < 0) {
            effectVolume = 0;
        }
        if (effectVolume > 5) {
            effectVolume = 5;
        }
        for (int i = 0; i < effectVolume; i++) {
            // Spreads the figures across the screen: i = 0 starts at x 37 and i = 4 starts at x
            // 113. All start at y 176, the bottom edge, rising at 1 to 3 pixels per unit.
            dealerHand[i] = ((37 + i * 95 / 5) << 7);
            dealerHand[i + 5] = 176 << 7;
            dealerHand[i + 10] = 0;
            dealerHand[i + 15] = -1 - (randomNonNegative() % 3);
        }
        // renderScene bursts once currentTime - musicVolume passes 750..1249, so the first burst
        // comes 2250..2749 ms after this.
        musicVolume = currentTime + 1500;
        bannerActive = true;
        bossActive2 = false;
    }
    private static void stopEnemies() {
        bannerActive = false;
    }
    private static void updateEnemies() {
        for (int i = 0; i < effectVolume; i++) {
            // Velocity is scaled by scrollSpeed, but the gravity step below adds 1 per call
            // whatever scrollSpeed is.
            dealerHand[i] += dealerHand[i + 10] * scrollSpeed;
            dealerHand[i + 5] += dealerHand[i + 15] * scrollSpeed;
            // Above y 124 the figure is pinned there and loses upward speed. The dy++ below then
            // starts its fall.
            if ((dealerHand[i + 5] >> 7) < 124) {
                dealerHand[i + 15] = 0;
                dealerHand[i + 5] = 124 << 7;
            } else if ((dealerHand[i + 5] >> 7) > 143 && dealerHand[i + 15] > 0) {
                dealerHand[i + 15] = -19 + (randomNonNegative() % 3);
                dealerHand[i + 5] = 143 << 7;
            }
            dealerHand[i + 15]++;
        }
    }
    private static void renderScene() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 132, 176);
        drawTopBar();
        drawBackground();
        drawFrame(48, 0, 162, 36, 0);
        drawFrame(42, 19, 125, 3, 0);
        for (int i = 0; i < effectVolume; i++) {
            drawFrame(53 + i, dealerHand[i] >> 7, dealerHand[i + 5] >> 7, 20, 0);
        }
        // Each burst resets musicVolume, so bursts repeat every 750..1249 ms. The first one turns
        // on bossActive2 and with it the dialog.
        if (currentTime - musicVolume > 750 + randomNonNegative() % 500) {
            for (int i = 0; i < 12; i++) {
                addParticle(66, 88, 0, 0, (randomNonNegative() % 2 == 0 ? -1 : 1) * 4096 * ((randomNonNegative() % 4) + 1), (randomNonNegative() % 2 == 0 ? -1 : 1) * 4096 * ((randomNonNegative() % 4) + 1), 13 + i % 6);
            }
            musicVolume = currentTime;
            bossActive2 = true;
        }
        updateParticles();
        drawParticles();
        graphics.fillRect(0, 162, 132, 14);
        graphics.setColor(0xAA2244);
        if (bossActive2) {
            // Dialog text changes at most once per 2000 ms.
            if (currentTime - lastDialogTime > 2000) {
                showDialog();
            }
            drawLayout(0, 0, 44, 0);
        }
    }

    private static void showDialog() {
        String s = strings[30 + dialogStep];
        if (dialogStep == 0) {
            s = replacePlaceholder(s, formatWithCommas(cashSnapshot + gold + balanceStep), 1);
        } else if (dialogStep == 1) {
            // dayCount is bucketed by 20 into strings 25..29, with anything above 99 on 29.
            // Example: dayCount 45 picks 27.
            s = replacePlaceholder(s, strings[25 + (dayCount > 99 ? 4 : dayCount / 20)], 1);
        } else if (dialogStep == 2) {
            s = replacePlaceholder(s, strings[58 + animSpeed], 1);
        }
        layoutText(0, s, 132, 176, true);
        // Cycles 0, 1, 2 so only strings 30..32 are shown.
        ++dialogStep;
        if (dialogStep > 2) {
            dialogStep = 0;
        }
        lastDialogTime = currentTime;
    }
    private static void saveGame() {
        // An empty or not yet started game clears the saved-game flag and its option byte before
        // the record is written.
        if (gold <= 0 || day < 1) {
            flags[300] = 0;
            flagBytes[3] = 0;
            saveOptions();
        } else {
            flags[300] = 1;
        }

        try {
            dos = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(dos);
            // The write order here is the record format. loadGame must read the same fields in the
            // same order and types. Adding, removing or moving a field breaks every existing
            // record.
            dataOut.writeUTF(helpText);
            dataOut.writeInt(comboTimer);
            dataOut.writeInt(gold);
            dataOut.writeInt(balanceStep);
            dataOut.writeInt(cashSnapshot);
            dataOut.writeInt(energy3);
            dataOut.writeInt(dayCount);
            dataOut.writeInt(day);
            dataOut.writeInt(bonusIndex);
            dataOut.writeInt(bonusCash);
            dataOut.writeInt(bossTimer);
            dataOut.writeInt(ammo);
            dataOut.writeInt(armor);
            dataOut.writeInt(hudX);
            dataOut.writeInt(energy2);
            dataOut.writeInt(animFrame);
            dataOut.writeInt(animSpeed);
            dataOut.writeInt(deaths);
            dataOut.writeInt(animStep);
            dataOut.writeInt(animCount);
            dataOut.writeInt(lastButton);
            // saveData is written with its current length and read back into an array of the
            // length it has then. Both lengths must agree.
            for (int i = 0; i < saveData.length; ++i) {
                dataOut.writeByte(saveData[i]);
            }
        } catch (Exception ex) {
        }
        byte[] array = dos.toByteArray();
        dos = null;
        dataOut = null;
        writeRecordStore("savegame", array);
    }
    private static boolean loadGame() {
        byte[] array;
        if ((array = readRecordStore("savegame")) == null) {
            return false;
        }
        flags[297] = 0;
        try {
            bis = new ByteArrayInputStream(array);
            dis = new DataInputStream(bis);
            helpText = dis.readUTF();
            comboTimer = dis.readInt();
            gold = dis.readInt();
            balanceStep = dis.readInt();
            cashSnapshot = dis.readInt();
            energy3 = dis.readInt();
            dayCount = dis.readInt();
            day = dis.readInt();
            bonusIndex = dis.readInt();
            bonusCash = dis.readInt();
            bossTimer = dis.readInt();
            ammo = dis.readInt();
            armor = dis.readInt();
            hudX = dis.readInt();
            energy2 = dis.readInt();
            animFrame = dis.readInt();
            animSpeed = dis.readInt();
            deaths = dis.readInt();
            animStep = dis.readInt();
            animCount = dis.readInt();
            lastButton = dis.readInt();
            // Reads fields in exactly the order saveGame writes them.
            for (int i = 0; i < saveData.length; ++i) {
                saveData[i] = dis.readByte();
            }
            bis = null;
            dis = null;
            return true;
        } catch (Exception ex) {
        }
        return true;
    }

    private static void updateCheckpoint() {
        // If currentTime has gone backwards, this pushes lastRefreshTime 1000 ms behind it so the
        // next check repaints at once.
        if (lastRefreshTime > currentTime) {
            lastRefreshTime = currentTime - 1000;
        }
        // Limits waitForPaint to one call per 100 ms.
        if (currentTime - lastRefreshTime > 100) {
            waitForPaint();
            lastRefreshTime = currentTime;
        }
    }
    private static void drawLoadingBar() {
        // Animation advances one segment per 64 ms.
        final int time = currentTime >> 6;
        graphics.setColor(851);
        graphics.fillRect(0, 0, 132, 176);
        graphics.setColor(14680062);
        if (loaded) {
            drawText(512, strings[74], 66, 83, 33);
        }
        graphics.setColor(67208);
        graphics.fillRect(32, 93, 73, 7);
        int j = 0;
        int x = 33;
        // 18 segments, 3 px wide on a 4 px pitch from x 33, end at x 104 inside the frame at
        // 32..104. Up to six segments after position time % 18 are lit with a colour run that is
        // symmetric around the middle pair. Example: time % 18 = 4 lights segments 5..10. Near the
        // end of the cycle fewer than six are lit.
        for (int size = 18, i = 0; i < size; ++i) {
            if (i > time % size && j < 6) {
                switch (j) {
                    case 0:
                    case 5:
                        graphics.setColor(31215);
                        break;
                    case 1:
                    case 4:
                        graphics.setColor(6401785);
                        break;
                    case 2:
                    case 3:
                        graphics.setColor(14680062);
                        break;
                }
                ++j;
            } else {
                graphics.setColor(542805);
            }
            graphics.fillRect(x, 93, 3, 7);
            x += 4;
        }
    }
    private static void initGame() {
        loadStrings(5);
        loadSpriteGroup(4);
        focused = false;
        dialogPhase = -1;
        isMenuVisible = false;
        isHighlighted = true;
        currentIndex = 2;
        lastIndex = 0;
        currentRecord = 0;
        clipping = false;
        bufferSize = 0;
        bufferPos = 0;
        boundsLeft = 0;
        boundsWidth = 0;
        bassIndex = 0;
        boundsHeight = 0;
        barCount = 0;
        beatCount = 0;
        phaseState = 1;
        scrollX2 = 0;
        channelCount = 0;
        targetZoom = 0;
        moveDuration = 0;
        moveEndTime = 0;
        moveDelta = 0;
        channelMode = 0;
        channelsOpen = false;
        mixerReady = false;
        mixerBusy = false;
        dragStart = 0;
        for (int i = 0; i < entityData[1]; ++i) {
            spawnEntity(i);
        }
        spawnEntity(36);
        updateBounds(-1);
        beginNextCard();
        moveMode = 1;
        moveSpeed = 1;
        if (boundsWidth > boundsHeight) {
            // songKey is the zoom divisor. It is chosen so the larger side of the bounds fits the
            // 132x176 screen, and it must stay at least 1.
            songKey = boundsWidth / 132;
        } else {
            songKey = boundsHeight / 176;
        }
        offsetX = 0;
        offsetY = 0;
        for (int i = 0; i < noteVolumes.length; ++i) {
            // "+" binds before "<<", so each volume is 1..3 shifted left 16.
            noteVolumes[i] = (randomNonNegative() % 3 + 1 << 16);
        }
        // Passing 0 excludes direction 0, so the first automatic pan uses direction 1 or 2.
        chooseMoveMode(0);
        cursorX2 = 236;
        cursorY2 = 9;
    }
    private static void handleKey(int n) {
        if (phaseState >= 3) {
            if (!isMenuVisible) {
                handleKey2(n);
            }
            return;
        }
        final boolean backKey = keyMatches(n, 59);
        final boolean nextKey = keyMatches(n, 262152);
        if (!backKey && !nextKey && phaseState == 2 && !isMenuVisible && !isHighlighted) {
            applyInput();
            clipping = true;
            return;
        }
        if (phaseState == 2 && isMenuVisible && !isHighlighted) {
            return;
        }
        if (backKey) {
            // Execution reaches here only below phase 3, so back always ends the round and then
            // leaves phaseState at -1.
            if (phaseState < 3) {
                channelsOpen = false;
                phaseState = 0;
                finishRound();
            }
            --phaseState;
            if (phaseState == 2) {
                channelsOpen = true;
            }
            return;
        }
        if (nextKey) {
            // With the highlight still on, phase 2 is treated as phase 1 so the zoom-in below
            // starts.
            if (isHighlighted && phaseState == 2) {
                phaseState = 1;
            }
            if (isHighlighted && phaseState == 1) {
                // moveMode -1 stops the automatic pan. mixerReady and mixerBusy start the
                // horizontal and vertical pan toward the selection in updatePan.
                moveMode = -1;
                isHighlighted = false;
                mixerReady = true;
                mixerBusy = true;
                // Integer division keeps targetZoom even. updateZoom raises 0 to 1.
                targetZoom = boundsWidth / 116 / 4 * 2;
            }
            ++phaseState;
            if (phaseState >= 3) {
                centerOnObject();
                phaseState = 3;
            }
        }
    }

    private static void updateCursor() {
        switch (phaseState) {
            case 1:
                cursorY2 = 9;
                cursorX2 = 236;
                return;

            case 2:
                cursorY2 = 9;
                cursorX2 = 236;
                if (!isUnit(currentRecord) && !isHighlighted && currentRecord != -1) {
                    cursorX2 = 236 + 1;
                }
                break;

            default:
                break;
        }
    }

    private static void updatePan() {
        if (channelsOpen) {
            return;
        }
        if (!mixerReady && !mixerBusy) {
            return;
        }
        if (isHighlighted) {
            return;
        }
        final int bounds = updateBounds(0);
        // Centre of the selected object on the same scale as offsetX and offsetY.
        final int centerX = (getRelX(bounds) + (getOffsetW(bounds) >> 1)) / songKey;
        final int centerY = (getRelY(bounds) + (getOffsetH(bounds) >> 1)) / songKey;
        if (mixerBusy) {
            if (centerY > -((offsetY << 16) / songKey)) {
                // Moves 4 * scrollSpeed per call. Each axis stops once the next step would pass
                // the centre.
                final int next = channelCount - (scrollSpeed << 2) << 16;
                if (centerY + (next / 20) / songKey > 0) {
                    channelCount = (next >> 16);
                } else {
                    mixerBusy = false;
                }
            } else {
                final int next = channelCount + (scrollSpeed << 2) << 16;
                if ((next / 20) / songKey < -centerY) {
                    channelCount = (next >> 16);
                } else {
                    mixerBusy = false;
                }
            }
        }
        if (mixerReady) {
            if (centerX > -((offsetX << 16) / songKey)) {
                final int next = scrollX2 - (scrollSpeed << 2) << 16;
                if (centerX + (next / 20) / songKey > 0) {
                    scrollX2 = (next >> 16);
                } else {
                    mixerReady = false;
                }
            } else {
                final int next = scrollX2 + (scrollSpeed << 2) << 16;
                if ((next / 20) / songKey < -centerX) {
                    scrollX2 = (next >> 16);
                } else {
                    mixerReady = false;
                }
            }
        }
        // Both axes done: the pan ends and handleKey's input path opens.
        if (!mixerBusy && !mixerReady) {
            channelsOpen = true;
            isHighlighted = false;
        }
    }
    private static void updateView() {
        updatePan();
        updateZoom();
    }
    private static void updateZoom() {
        if (phaseState == 2) {
            targetZoom = boundsWidth / 116 / 4 * 2;
        }
        isMenuVisible = true;
        if (isHighlighted) {
            isMenuVisible = false;
        }
        if (targetZoom == 0) {
            targetZoom = 1;
        }
        if (moveMode == -1) {
            if (targetZoom > songKey) {
                // "<<21 >>15" steps songKey by scrollSpeed * 64, clamped so it never passes
                // targetZoom.
                songKey += scrollSpeed << 21 >> 15;
                if (songKey > targetZoom) {
                    songKey = targetZoom;
                }
            } else if (targetZoom < songKey) {
                songKey -= scrollSpeed << 21 >> 15;
                if (songKey < targetZoom) {
                    songKey = targetZoom;
                }
            } else {
                // Reaching the target ends the zoom. In phase 3 the selected record's dialog
                // opens.
                isMenuVisible = false;
                targetZoom = 0;
                if (phaseState == 3) {
                    setupDialog(currentRecord);
                }
            }
        } else {
            if (accumulatedTime > moveEndTime) {
                chooseMoveMode(moveMode);
                channelMode = accumulatedTime;
            }
            songKey = moveSpeed;
            // Spreads moveDelta over moveDuration. Example: moveDelta 4000 over 2000 ms moves 2
            // per ms of scrollSpeed.
            final int step = moveDelta * scrollSpeed / moveDuration;
            if (moveMode == 0) {
                scrollX2 -= step;
            } else if (moveMode == 1) {
                channelCount += step;
            } else if (moveMode == 2) {
                scrollX2 += step;
            }
        }
        // songKey divides every screen coordinate, so it is never allowed below 1.
        if (songKey < 1) {
            songKey = 1;
        }
        // scrollX2 and channelCount count twentieths. Example: scrollX2 40 with songKey 65536
        // gives offsetX 2. The << 16 overflows once the magnitude reaches 32768.
        offsetX = (scrollX2 << 16) / 20 / songKey;
        offsetY = (channelCount << 16) / 20 / songKey;
    }
    private static void setMoveMode(int moveMode) {
        GameScreen.moveMode = moveMode;
        // Duration 2000..3499 ms. The next direction change comes 1000..3498 ms from now,
        // sometimes before the pan completes.
        GameScreen.moveDuration = randomNonNegative() % 1500 + 2000;
        GameScreen.moveEndTime = accumulatedTime + (randomNonNegative() % 1000 + GameScreen.moveDuration - 1000);
        // boundsWidth must be at least 232. Otherwise range is 0 and the modulo below throws.
        final int range = boundsWidth / 116 / 2;
        final int base = range >> 1;
        GameScreen.moveSpeed = randomNonNegative() % range + base;
        final int n3 = 0;
        final int n4 = 0;
        switch (moveMode) {
            case 0: {
                GameScreen.scrollX2 = (boundsWidth >> 16) * 20;
                // Starts at one edge with a delta of twice the distance, so the pan crosses to the
                // opposite edge.
                GameScreen.moveDelta = GameScreen.scrollX2 << 1;
                final int bounds = updateBounds(28);
                // Centre row rounded down to a multiple of moveSpeed before converting to
                // twentieths.
                final int centerY = (getRelY(bounds) + (getOffsetH(bounds) >> 1)) / GameScreen.moveSpeed * GameScreen.moveSpeed * 20 >> 16;
                GameScreen.channelCount = -centerY;
                return;
            }
            case 1: {
                GameScreen.scrollX2 = 0;
                GameScreen.channelCount = -((boundsHeight >> 16) * 20);
                GameScreen.moveDelta = -(GameScreen.channelCount << 1);
                return;
            }
            case 2: {
                GameScreen.scrollX2 = -((boundsWidth >> 16) * 20);
                GameScreen.moveDelta = -(GameScreen.scrollX2 << 1);
                final int bounds = updateBounds(26);
                final int centerY = (getRelY(bounds) + (getOffsetH(bounds) >> 1)) / GameScreen.moveSpeed * GameScreen.moveSpeed * 20 >> 16;
                GameScreen.channelCount = -centerY;
                break;
            }
            default:
                break;
        }
    }
    private static void chooseMoveMode(int n) {
        int next = randomNonNegative() % 3;
        // Picks a direction different from n. A match is bumped by one and wrapped past 2 to 0.
        if (next == n) {
            next++;
        }
        if (next > 2) {
            next = 0;
        }
        setMoveMode(next);
    }
    private static void applyInput() {
        if (phaseState == 2 && !isHighlighted) {
            // clipping is set when handleKey has already applied input, so the drawMapScreen call
            // in the same frame skips a second move.
            if (clipping) {
                clipping = false;
                return;
            }
            int x = (boundsLeft - beatCount) / songKey - 1;
            int y = (bassIndex - barCount) / songKey - 1;
            int xSpeed = scrollSpeed;
            int ySpeed = scrollSpeed;
            // Scroll step is capped at 100 per call.
            if (scrollSpeed > 100) {
                ySpeed = 100;
                xSpeed = 100;
            }
            if (isKeyDown(131078)) {
                // At a limit the method returns, which skips the other directions and the offset
                // update for that call.
                if (offsetX < x) {
                    return;
                }
                scrollX2 -= xSpeed;
            }
            if (isKeyDown(131076)) {
                if (offsetX > -x) {
                    return;
                }
                scrollX2 += xSpeed;
            }
            if (isKeyDown(131072)) {
                if (offsetY > -y) {
                    return;
                }
                channelCount += ySpeed;
            }
            if (isKeyDown(131074)) {
                if (offsetY < y) {
                    return;
                }
                channelCount -= ySpeed;
            }
            offsetX = scrollX2 / 20;
            offsetY = channelCount / 20;
        }
    }
    private static void updateMode() {
        if (dialogPhase == -1) {
            drawMapScreen();
        } else {
            refreshDialog();
        }
    }
    private static void drawGrid() {
        graphics.setColor(74);
        graphics.fillRect(0, 0, 132, 176);
        graphics.setColor(43);
        // 262144 / songKey and 524288 / songKey add a margin of 4 << 16 on each side of the
        // bounds. 66 and 88 are the screen centre.
        final int left = (boundsLeft - beatCount) / songKey + 66 + offsetX - 262144 / songKey;
        final int width = (boundsWidth + 524288) / songKey;
        final int top = (bassIndex - barCount) / songKey + 88 + offsetY - 262144 / songKey;
        final int height = (boundsHeight + 524288) / songKey;
        graphics.fillRect(left, top, width, height);
        // Grid spacing is 12 << 16. The modulo aligns the lines with the scrolled origin.
        final int step = 786432;
        graphics.setColor(5261);
        for (int x = (-beatCount + (offsetX + 66) * songKey) % step; x < 132 * songKey; x += step) {
            drawVLine(x / songKey, 10, 159);
        }
        for (int y = (-barCount + (offsetY + 88) * songKey) % step; y < 176 * songKey; y += step) {
            drawHLine(5, y / songKey, 127);
        }
        graphics.setColor(16777215);
        graphics.drawRect(left, top, width, height);
    }
    private static void drawMapScreen() {
        applyInput();
        drawObjects();
        drawCross();
        drawMessage(strings[530 + currentRecord]);
    }
    private static void drawObjects() {
        updateView();
        drawGrid();
        int prevIndex = currentIndex;
        lastIndex = currentIndex;
        // Outside phase 3 the selection is found again each frame. While zooming, the old
        // selection is kept.
        if (phaseState != 3) {
            currentIndex = -1;
        }
        int n = 0;
        int n2 = 0;
        int n3 = 0;
        int fallbackIndex = 0;
        if (isMenuVisible) {
            currentIndex = prevIndex;
        }
        // Pass 2 draws last, so units are coloured and labels drawn over the earlier passes.
        for (int pass = 0; pass < 3; ++pass) {
            int k = 2;
            boolean found = false;
            // entityData[0] is the record count and records start at index 2. Each record is 6
            // ints plus 3 per entry counted at k+1, so k must follow this stride.
            for (int i = 0; i < entityData[0]; ++i) {
                boolean selected = false;
                if (entityData[k] == 9) {
                    fallbackIndex = k;
                }
                // Hit test: the screen centre (66, 88) inside the object's scaled rectangle. Only
                // the first match per pass counts.
                if (!found && 66 >= getRelX(k) / songKey + 66 + offsetX && 66 <= getRelX(k) / songKey + 66 + offsetX + getOffsetW(k) / songKey && 88 >= getRelY(k) / songKey + 88 + offsetY && 88 <= getRelY(k) / songKey + 88 + offsetY + getOffsetH(k) / songKey) {
                    if (currentIndex == -1) {
                        currentIndex = k;
                        currentRecord = entityData[k];
                    }
                    selected = true;
                    found = true;
                }

                int color;
                if (pass == 2 && isUnit(entityData[k])) {
                    color = 12254207;
                } else {
                    color = 89839;
                }
                drawEntity(getRelX(k), getRelY(k), getOffsetW(k), getOffsetH(k), color, selected, k, i, pass);
                if (pass == 2) {
                    int x = getRelX(k) / songKey + 66 + offsetX;
                    int y = getRelY(k) / songKey + 88 + offsetY;
                    graphics.setColor(156);
                    if (phaseState != 1) {
                        if (entityData[k] == 28) {
                            drawText(0, strings[240], x, y - 12, 20);
                        }
                        if (entityData[k] == 17) {
                            drawText(0, strings[239], x, 262144 / songKey + (getRelY(k) + getOffsetH(k)) / songKey + 88 + offsetY, 20);
                        }
                        if (entityData[k] == 13) {
                            drawText(0, strings[241], x + 2621440 / songKey, 1572864 / songKey + (getRelY(k) + getOffsetH(k)) / songKey + 88 + offsetY, 20);
                        }
                    }
                }
                if (entityData[k + 1] > 0) {
                    k += 6 + entityData[k + 1] * 3;
                } else {
                    k += 6;
                }
            }
        }
        if (prevIndex != currentIndex) {
            // A selection change restarts the blink.
            blinkRate = 66;
        }
        drawEdges();
        updateCursor();
        if (currentIndex == -1) {
            // With nothing under the centre, the last record of type 9 becomes the selection.
            currentIndex = fallbackIndex;
            currentRecord = 9;
            cursorX2 = 236;
            if (phaseState != 1) {
                drawFrame(138, 68, 90, 20, 0);
            }
        }
        // Flashes the screen for 100 ms after an automatic direction change.
        if (accumulatedTime - channelMode < 100) {
            graphics.setColor(15269631);
            graphics.fillRect(0, 0, 132, 176);
        }
    }
    private static void centerOnObject() {
        // Nudges the view 5 twentieths per call toward the selected object's centre.
        int x = getRelX(currentIndex) / songKey + offsetX;
        int y = getRelY(currentIndex) / songKey + offsetY;
        if (x + (getOffsetW(currentIndex) >> 1) / songKey < 0) {
            scrollX2 += 5;
        } else {
            scrollX2 -= 5;
        }
        if (y + (getOffsetH(currentIndex) >> 1) / songKey < 0) {
            channelCount += 5;
        } else {
            channelCount -= 5;
        }
    }
}
