import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {

    public static short[][] shortData;
    public static int[] settings = new int[161];
    public static int currentScreen;
    public static int[] intBuffer;
    public static int frameIndex = 0;
    public static int speedFactor = 1;
    public static Player musicPlayer;
    public static Font boldFont = Font.getFont(64, 1, 8);
    public static Font plainFont = Font.getFont(0, 0, 8);
    public static int selectedItem = -1;
    public static int menuIndex;
    public static int animTime;
    public static int tickCount;
    public static int deltaTime;
    public static boolean soundEnabled;
    public static int scrollX;
    public static short[] shortBuffer;
    public static boolean paused;
    public static String[] strings = new String[567];
    public static Graphics graphics;
    public static int[] slotTypes = new int[5];
    public static int[] slotValues = new int[5];
    public static int currentSlot;
    public static int levelCount;
    public static int lives;
    public static int offsetX;
    public static int offsetY;
    public static int viewWidth;
    public static int viewHeight;
    public static int keyStates;
    public static int lastKey;
    public static int pendingAction;
    public static int pageCount;
    public static int textColor;
    public static int textAlign;
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int textY;
    public static int textWidth;
    public static int textX;
    public static int currentPage;
    public static int particleCount;
    public static int particleIndex;
    public static int cloudState;
    public static int gameState;
    public static boolean practiceMode;
    public static boolean challengeMode;
    public static int totalScore;
    public static int highScore;
    public static int previousScore;
    public static int countdownStart;
    public static int levelIndex;
    public static int difficulty;
    public static int bonusPoints;
    public static int comboCount;
    public static int maxCombo;
    public static int stake;
    public static int earnings;
    public static int startEarnings;
    public static int roundNumber;
    public static int roundCount;
    public static int opponentIndex;
    public static int opponentLevel;
    public static int playerLevel;
    public static int experience;
    public static int nextLevelExperience;
    public static int itemCount;
    public static int selectedOption;
    public static int optionCount;
    public static int scrollOffset;
    public static int scrollTarget;
    public static boolean compactLayout;
    public static int menuScroll;
    public static int menuOffset;
    public static int menuTarget;
    public static short[] waveTable;
    public static int flickerTime;
    public static int topBarColor;
    public static int pose;
    public static int lastKeyTime;
    public static int reaction;
    public static int wrongKeyTime;
    public static int[] cloudOffsets;
    public static int cloudMoveTime;
    public static int currentCommand;
    public static int commandTime;
    public static int roundReward;
    public static int hitCount;
    public static int hitGrade;
    public static int roundStartTime;
    public static int gradePoints;
    public static int missCount;
    public static int attempts;
    public static int accuracyPoints;
    public static int combo;
    public static int gradeTime;
    public static int comboDecayTime;
    public static boolean roundOver;
    public static int opponentPose;
    public static int opponentProgress;
    public static int playerProgress;
    public static int opponentStepTime;
    public static int opponentStepJitter;
    public static int finishTime;
    public static int messageTime;
    public static int speakerX;
    public static int slideTime;
    public static int speakerSprite;
    public static int tickerPauseTime;
    public static int tickerIndex;
    public static boolean messageShown;
    public static boolean dialogVisible;
    public static int tickerStep;
    public static int tickerValue;
    public static int tickerCounter;
    public static int tickerTarget;
    public static int altSpeakerSprite;
    public static int pendingCommand;
    public static boolean tickerMode;
    public static boolean backdropVisible;
    public static int tickerPosition;
    public static boolean titleVisible;
    public static boolean altDialog;
    public static int currentValue;
    public static int layoutMode;

    private static void updatePlayMode() {
        // cloudState -1 together with the 999999 start time triggers resetGame before the frame's
        // update.
        if (cloudState == -1 && roundStartTime == 999999) {
            resetGame();
        }
        updateParticles();
        // With difficulty 50 the response window is 2000 ms. Once a command goes unanswered that
        // long, the combo drops by one every 200 ms, never below 0.
        if (tickCount - comboDecayTime > 200 && tickCount - commandTime > 2500 - 10 * difficulty) {
            combo--;
            if (combo < 0) {
                combo = 0;
            }
            comboDecayTime = tickCount;
        }
        // Round length is 15000 + 150 * difficulty ms, e.g. 18000 ms at difficulty 20.
        if (tickCount - roundStartTime > 15000 + 150 * difficulty) {
            finishPlayRound();
        }
    }

    private static void finishPlayRound() {
        roundOver = true;
        // With difficulty 10, gradePoints 20 and missCount 2: 60 * (2000 - 400) / 100 * 2 = 1920.
        // Negative results are clamped to 0.
        roundReward = (difficulty + 50) * (100 * gradePoints - 200 * missCount) / 100 * 2;
        if (roundReward < 0) {
            roundReward = 0;
        }
        gameState = 19;
        if (challengeMode) {
            int i = endRound(false);
            totalScore += roundReward;
            showResult(i, roundReward, false, 141);
            return;
        }
        if (practiceMode) {
            if (attempts <= 0) {
                attempts = 1;
            }
            // Percentage of the best possible score, 100 when every attempt earned 5. The attempts
            // floor above prevents division by zero.
            int i = 100 * accuracyPoints / (attempts * 5);
            earnings += roundReward / 4;
            // Picks one of five rating texts 165 to 169: i = 80 gives 165 + 3 and i = 95 gives
            // 169. Scores 90 to 99 go to the top text, which i / 25 alone would not.
            showMessage(formatText(strings[165 + (i > 89 ? 4 : i / 25)], "", 1), false);
            endRound(false);
            return;
        }
        totalScore += roundReward;
        int i = endRound(false);
        showResult(i, roundReward, true, 141);
    }

    private static void scrollForCommand(int command) {
        switch (command) {
            case 0:
                drawPose(-1);
                break;
            case 1:
                drawPose(2);
                break;
            case 2:
                drawPose(1);
                break;
            default:
                drawPose(-10);
                break;
        }
    }

    private static void renderPlayScreen() {
        drawScene(false);
        drawBackground();
        if (tickCount - gradeTime < 300) {
            // Reads as (elapsed << 8) / 300, so the hit flash fades out over 300 ms, with blend
            // factor 128 at 150 ms.
            fillGradient(0, 88, 132, 32, 0, blendColor(1577523 * (4 - hitGrade), 0, (tickCount - gradeTime << 8) / 300), 16);
        }
        if (cloudState > -1) {
            drawCountdown();
        }
        scrollForCommand(currentCommand);
        // Percent of the round elapsed, plus 1.
        drawBarMeter(0, 120, 1 + 100 * (tickCount - roundStartTime) / (15000 + 150 * difficulty));
        if (tickCount - commandTime > 2500 - 10 * difficulty) {
            drawWheel(currentCommand);
        }
        drawParticles();
        drawHud();
        if (tickCount - gradeTime < 300) {
            drawSoftKeys(hitGrade + 1);
        }
    }

    private static void drawBackground() {
        // Every 100 ms the cloud offsets drift by a random step, clamped to +-6
        if (animTime - cloudMoveTime > 100) {
            for (int i = 0; i < 8; i++) {
                cloudOffsets[i] += cloudOffsets[i + 8];
                if (cloudOffsets[i] > 6) {
                    cloudOffsets[i] = 6;
                }
                if (cloudOffsets[i] < -6) {
                    cloudOffsets[i] = -6;
                }
                cloudOffsets[i + 16] += cloudOffsets[i + 24];
                if (cloudOffsets[i + 16] > 6) {
                    cloudOffsets[i + 16] = 6;
                }
                if (cloudOffsets[i + 16] < -6) {
                    cloudOffsets[i + 16] = -6;
                }
                cloudOffsets[i + 8] = nextRandom() % 3 - 1;
                cloudOffsets[i + 24] = nextRandom() % 3 - 1;
            }
            cloudMoveTime = animTime;
        }
        // Row counts scale with combo and are capped to fit 132 px: 5 * 26 = 130, 3 * 38 = 114, 2
        // * 51 = 102. Combo 20 gives rows of 1, 2 and 2.
        int i = combo >> 4;
        int i2 = combo >> 3;
        int i3 = combo >> 2;
        if (i * 26 > 132) {
            i = 5;
        }
        if (i2 * 38 > 132) {
            i2 = 3;
        }
        if (i3 * 51 > 132) {
            i3 = 2;
        }
        // j runs on across all three rows so successive sprites take different offset slots modulo
        // 8.
        int j = 0;
        for (int k = 0; k < i; k++) {
            drawSprite(102, (i - 1) * 4 + k * 26 + 66 - i * 17 + cloudOffsets[j % 8], 6 + cloudOffsets[j % 8 + 16], 0, 0);
            j++;
        }

        for (int k = 0; k < i2; k++) {
            drawSprite(101, (i2 - 1) * 6 + k * 38 + 66 - i2 * 25 + cloudOffsets[j % 8], 9 + cloudOffsets[j % 8 + 16], 0, 0);
            j++;
        }

        for (int i1 = 0; i1 < i3; i1++) {
            drawSprite(100, (i3 - 1) * 8 + i1 * 51 + 66 - i3 * 34 + cloudOffsets[j % 8], 12 + cloudOffsets[j % 8 + 16], 0, 0);
            j++;
        }
    }

    private static void handleKeyPress(int keys) {
        if (roundOver) {
            return;
        }
        if (currentCommand == -1) {
            return;
        }

        // The checks run in this order and the first match returns, so only one command is judged
        // per call.
        if (isKeyPressed(keys, 131076)) {
            lastKeyTime = tickCount;
            if (currentCommand == 0) {
                reaction = -1;
                onCorrectKey(0);
            } else {
                reaction = 0;
                onWrongKey(0);
            }
            return;
        }

        if (isKeyPressed(keys, 131072)) {
            lastKeyTime = tickCount;
            if (currentCommand == 1) {
                // When pose is neither 2 nor -2, reaction keeps its previous value.
                if (pose == 2) {
                    reaction = 2;
                } else if (pose == -2) {
                    reaction = -2;
                }
                onCorrectKey(1);
            } else {
                reaction = 0;
                onWrongKey(1);
            }
            return;
        }

        if (isKeyPressed(keys, 131078)) {
            lastKeyTime = tickCount;
            if (currentCommand == 2) {
                reaction = 1;
                onCorrectKey(2);
            } else {
                reaction = 0;
                onWrongKey(2);
            }
        }
    }

    private static void onCorrectKey(int i) {
        hitCount++;

        // Grade 0 (fastest) to 3 depending on how quickly the key followed the command
        hitGrade = (tickCount - commandTime) * 4 / (2500 - 10 * difficulty);
        gradePoints += 4 - hitGrade;

        if (tickCount - commandTime < 2500 - 10 * difficulty) {
            gradeTime = tickCount;
            // Grade 0 adds 3 to the combo, grade 3 adds nothing.
            combo += 4 - hitGrade - 1;
        }

        pickNextCommand();

        // 20 correct keys take the player from 0 to 100.
        playerProgress += 5;

        attempts++;
        accuracyPoints += 5 - hitGrade;

        playHitEffect(i);
    }

    private static void onWrongKey(int i) {
        // -1 is treated as no key and changes nothing.
        if (i == -1) {
            return;
        }
        vibrate(60);
        combo = 0;
        // hitGrade is -1 before the accuracy update, so a miss counts as an attempt worth 0
        // points.
        hitGrade = -1;
        missCount++;
        // Moving the start back 3 s ends a timed round 3 s sooner and jumps the time meter
        // forward.
        roundStartTime -= 3000;
        pickNextCommand();
        playerProgress -= 5;
        if (playerProgress < 0) {
            playerProgress = 0;
        }

        attempts++;
        accuracyPoints += (hitGrade + 1);

        wrongKeyTime = tickCount;
    }

    private static void pickNextCommand() {
        // Adding 1 or 2 modulo 3 always yields a different command from the current one, e.g. 2 +
        // 2 = 4 gives 1.
        currentCommand = (currentCommand + (nextRandom() % 2 + 1)) % 3;
        commandTime = tickCount;
    }

    private static void drawBarMeter(int min, int max, int value) {
        if (roundOver) {
            value = 100;
        }

        int i = 0;
        // For 300 ms after a wrong key the meter's x jitters by nextRandom() % 3 - 1.
        if (tickCount - wrongKeyTime < 300) {
            i = 1;
        }

        for (int j = max; j > min; j -= 5) {
            // With value 50 and range 0 to 120 the threshold is 60: segments at 65 to 120 use
            // sprite 113 and those at 60 and below use 112.
            if (j > value * (max - min) / 100) {
                drawSprite(113, 132 - i * (nextRandom() % 3 - 1), j, 40, 0);
            } else {
                drawSprite(112, 132 - i * (nextRandom() % 3 - 1), j, 40, 0);
            }
        }
    }

    private static void drawTopBar() {
        if (animTime - flickerTime > 50) {
            int i;
            // The bright flicker chance is 1 in (30 - combo), never better than 1 in 2. The colour
            // tier depends on combo reaching 16 or 8.
            if ((i = 30 - combo) < 2) {
                i = 2;
            }

            if (nextRandom() % i == 0) {
                if (combo >> 4 != 0) {
                    topBarColor = 6354687;
                } else if (combo >> 3 != 0) {
                    topBarColor = 4241087;
                } else {
                    topBarColor = 2135711;
                }
            } else {
                topBarColor = 939610;
            }
            flickerTime = animTime;
        }
        fillGradient(0, 0, 132, 49, topBarColor, 0, 24);
    }

    private static void resetGame2() {
        finishTime = 0;
        opponentProgress = 0;
        playerProgress = 0;
        opponentPose = 3;
        opponentStepTime = 0;
        opponentStepJitter = 0;
        drawLevelSelect();
    }

    private static void resetAndStart() {
        resetGame();
    }

    private static void updateTimedEvents() {
        if (cloudState == -1 && roundStartTime == 999999) {
            resetGame();
        }

        updateParticles();

        // With difficulty 40 the opponent steps every 800 ms plus a jitter re-rolled after each
        // step. At 5 per step it needs 20 steps to reach 100.
        if (tickCount - opponentStepTime >= 900 - difficulty * 5 / 2 + opponentStepJitter && !roundOver) {
            opponentPose = nextRandom() % 3 + 3;
            opponentProgress += 5;
            opponentStepTime = tickCount;
            opponentStepJitter = nextRandom() % 250 - 100;
        }

        if (playerProgress >= 100 || opponentProgress >= 100) {
            checkWinCondition();
        }
    }

    private static void checkWinCondition() {
        // roundOver is set at once so input and opponent steps stop during the pause. finishTime
        // is recorded only on the first call.
        roundOver = true;
        if (finishTime == 0) {
            finishTime = tickCount;
        }

        // The finish pause grows with the weaker side's progress: player 100 and opponent 60 give
        // 700 + 600 = 1300 ms. Bars and sparks use the same delay, so it must stay in step with
        // drawScoreBars and drawFillBar.
        if (tickCount - finishTime < 700 + 10 * (playerProgress < opponentProgress ? playerProgress : opponentProgress)) {
            return;
        }

        roundOver = true;
        gameState = 19;

        if (challengeMode) {
            int i = endRound(true);

            if (playerProgress >= opponentProgress) {
                totalScore += stake;
                showResult(i, stake, true, 141);
            } else {
                totalScore -= stake;
                showResult(i, stake, true, 143);
            }
            return;
        } else if (practiceMode) {
            int bonus = 0;
            int i = 0;
            if (attempts > 0) {
                i = 100 * accuracyPoints / (attempts * 5);
            }

            if (playerProgress >= opponentProgress) {
                // A practice win adds a quarter of earnings. A loss forces the rating index to 0,
                // so strings[165] is shown.
                bonus = earnings / 4;
            } else {
                i = 0;
            }

            earnings += bonus;
            totalScore += earnings - startEarnings;

            showMessage(formatText(strings[165 + (i > 89 ? 4 : i / 25)], "", 1), false);
            endRound(true);
            return;
        }

        int i = endRound(true);
        if (playerProgress >= opponentProgress) {
            totalScore += stake;
            showResult(i, stake, true, 141);
        } else {
            totalScore -= stake;
            showResult(i, stake, true, 143);
        }
    }

    private static void drawScoreBars() {
        for (int i = 0; i < 132; i += 22) {
            drawSprite(106, i, 88, 20, 0);
            drawSprite(106, i, 88, 36, 5);
        }

        graphics.setColor(2630696);
        graphics.fillRect(0, 94, 132, 1);
        graphics.fillRect(0, 94 - 13, 132, 1);
        graphics.fillRect(0, 92 + 12, 132, 1);
        graphics.fillRect(0, 92 - 21, 132, 1);

        graphics.setColor(4604742);
        graphics.fillRect(0, 94 + 11, 132, 1);
        graphics.fillRect(0, 94 - 24, 132, 1);
        graphics.fillRect(0, 94 - 1, 132, 1);
        graphics.fillRect(0, 94 - 12, 132, 1);

        int j;

        // Player bar on the lower lane
        if ((j = 132 * playerProgress / 100) > 132) {
            j = 132;
        }

        // Opponent bar on the upper lane
        int k;
        if ((k = 132 * opponentProgress / 100) > 132) {
            k = 132;
        }

        // After the finish the losing bar shrinks away
        if (finishTime > 0) {
            // The shorter bar shrinks to 0 over the finish delay. On a tie the upper, opponent bar
            // shrinks.
            if (j < k) {
                j -= j * (tickCount - finishTime) / (700 + 10 * (playerProgress < opponentProgress ? playerProgress : opponentProgress));
            } else {
                k -= k * (tickCount - finishTime) / (700 + 10 * (playerProgress < opponentProgress ? playerProgress : opponentProgress));
            }
        }

        drawFillBar(j, 92 + 1);
        drawFillBar(k, 92 - 20);

        graphics.setColor(16777215);
        graphics.drawLine(0, 92 + 1, j, 92 + 1);
        graphics.drawLine(0, 92 + 1 - 10, k, 92 + 1 - 10);

        drawSprite(107, j - 4, 89, 20, 0);
        drawSprite(107, k - 4, 89 - 2, 36, 5);
    }

    private static void drawFillBar(int width, int y) {
        if (width < 66) {
            // Red blends to yellow over 0 to 65 px and yellow to green above. For width 33 the
            // factor is (33 << 8) / 66 = 128.
            graphics.setColor(blendColor(16711680, 16776960, (width << 8) / 66));
        } else {
            graphics.setColor(blendColor(16776960, 65280, (width - 66 << 8) / 67));
        }
        graphics.fillRect(0, y, width, 88 - 77);
        if (width > 88) {
            // The shine starts at 44 px for width 110 and covers the whole bar at 132.
            int i = 88 - 88 * (width - 88) / 44;
            if (finishTime > 0 && width >= 132) {
                if (tickCount - finishTime > 700 + 10 * (playerProgress < opponentProgress ? playerProgress : opponentProgress)) {
                    graphics.setColor(0);
                    graphics.fillRect(0, y, width, 88 - 77);
                    return;
                } else if (tickCount - finishTime < 700 + 10 * (playerProgress < opponentProgress ? playerProgress : opponentProgress) >> 1) {
                    fillShine(i, y, width - i, 88 - 77, blendColor(65280, 16777215, 256 * (tickCount - finishTime) / (700 + 10 * (playerProgress < opponentProgress ? playerProgress : opponentProgress) >> 1)), 16777215, 16);
                } else {
                    // The blend factor reaches 256 at half the delay and keeps rising in the
                    // second half.
                    graphics.setColor(blendColor(16777215, 0, 256 * (tickCount - finishTime) / (700 + 10 * (playerProgress < opponentProgress ? playerProgress : opponentProgress) >> 1)));
                    graphics.fillRect(0, y, width, 88 - 77);
                }

                // Sparks come only from the lower lane, which holds the player bar at y 93.
                if (y > 88) {
                    // Spark position sweeps back and forth across the bar
                    int j = 132 - 132 * ((tickCount - finishTime) % ((700 + 10 * (playerProgress < opponentProgress ? playerProgress : opponentProgress)) / 4))
                            / ((700 + 10 * (playerProgress < opponentProgress ? playerProgress : opponentProgress)) / 4);

                    // The spark sweeps in quarter-delay legs, left to right on even legs and right
                    // to left on odd ones; with a 1300 ms delay the leg is 325 ms, so at 400 ms
                    // (odd leg) x = 132 - 132 * 75 / 325 = 102.
                    if (((tickCount - finishTime) / ((700 + 10 * (playerProgress < opponentProgress ? playerProgress : opponentProgress)) / 4) & 1) == 0) {
                        j = 132 * ((tickCount - finishTime) % ((700 + 10 * (playerProgress < opponentProgress ? playerProgress : opponentProgress)) / 4))
                                / ((700 + 10 * (playerProgress < opponentProgress ? playerProgress : opponentProgress)) / 4);
                    }

                    addParticle(j, y + 5, 0, 0, (nextRandom() % 2 == 0 ? -1 : 1) * 1024 * (nextRandom() % 4 + 1), (nextRandom() % 2 == 0 ? -1 : 1) * 1024 * (nextRandom() % 4 + 1), 13 + nextRandom() % 3);
                }
            } else {
                fillShine(i, y, width - i, 88 - 77, blendColor(16776960, 65280, (width - 66 << 8) / 67), 16777215, 16);
            }
        }
    }

    private static void drawTitleScreen() {
        fillGradient(5, 122, 122, 37, 1337005, 6537973, 16);

        graphics.setColor(1337005);
        graphics.fillRect(5, 10, 122, 133 - 21);

        int i = 0;
        for (int j = 141; j > 10; j -= 2 * 2) {
            drawSprite(45, i, j, 36, 0);

            for (int k = j - 24; k > 10; k -= 4 * 2) {
                drawSprite(46, i, k, 36, 0);
            }

            i += 4 * 2;
        }

        // Indices are masked with & 511, so waveTable needs 512 entries. l >> 15 on a short is 0
        // or -1, so the shift term is -7 or -8.
        short l = waveTable[animTime & 511];
        drawSprite(44, 32 + 80 + 10, 153, 40, 0);
        drawSprite(47, 26 + 64, 132, 40, 0);

        // Draw both sprites line by line with a wave distortion
        for (int i1 = 0; i1 < 38; i1++) {
            int k1 = (38 - i1 << 8) / (i1 + 1);
            int i2 = 38 - i1 - ((l >> 15) - 7) - 19 + (waveTable[i1 + k1 + (animTime >> 2) & 511] * 5 >> 14);

            // Rows outside the slice range are skipped rather than clamped.
            if (i2 >= 0 && i2 < 38) {
                drawSpriteSlice(44, 32 + 80 + 10, 153 + i1 - 9, 3 * 8, 3 * 14, 1, 0, i2);
            }
        }

        for (int l1 = 0; l1 < 14; l1++) {
            int k1 = (14 - l1 << 8) / (l1 + 1);
            int j2 = 14 - l1 - -((l * 2) >> 15) - 7 + (waveTable[l1 + k1 + (animTime >> 2) & 511] * 4 >> 14);

            if (j2 >= 0 && j2 < 14) {
                drawSpriteSlice(47, 26 + 64, 132 - 3 + l1, 3 * 8, 14, 1, 0, j2);
            }
        }
        drawTitleOverlay();
    }

    private static void renderGameFrame() {
        drawScene(true);

        if (tickCount - gradeTime < 300) {
            fillGradient(0, 88, 132, 32, 0, blendColor(1577523 * (4 - hitGrade), 0, (tickCount - gradeTime << 8) / 300), 16);
        }

        scrollForCommand(currentCommand);
        drawPose(opponentPose);

        if (cloudState > -1) {
            drawCountdown();
        }

        if (tickCount - commandTime > 2500 - 10 * difficulty) {
            drawWheel(currentCommand);
        }

        drawScoreBars();
        drawHud();
        drawParticles();

        if (tickCount - gradeTime < 300) {
            drawSoftKeys(hitGrade + 1);
        }
    }

    private static void handleKeyIfIdle(int keys) {
        // Input is ignored once the finish pause has started.
        if (finishTime != 0) {
            return;
        }
        handleKeyPress(keys);
    }

    private static void resetDialog() {
        resetTicker();
        messageTime = 0;
        speakerX = 0;
        slideTime = 0;
        speakerSprite = 0;
        tickerPauseTime = 0;
        tickerIndex = 0;
        messageShown = false;
        dialogVisible = false;
        tickerStep = 0;
        tickerValue = 0;
        tickerCounter = 0;
        tickerTarget = 0;
        altSpeakerSprite = 0;
        tickerMode = false;
        backdropVisible = false;
        tickerPosition = 0;
        titleVisible = false;
    }

    private static void showNextTicker() {
        messageShown = false;
        tickerMode = true;
        // Start 132 px left of the screen, in 13-bit fixed point
        tickerPosition = -1081344;
        tickerStep = 0;
        tickerCounter = 0;
        // Alternates between two ticker texts: index 0 shows the last score, index 1 the record.
        // The index is bumped after the text is chosen.
        if (tickerIndex >= 2) {
            tickerIndex = 0;
        }
        if (tickerIndex == 0) {
            tickerValue = currentValue;
            tickerTarget = previousScore;
        } else if (tickerIndex == 1) {
            tickerValue = getRecordValue();
            tickerTarget = highScore;
        }
        showMessage(strings[156 + tickerIndex++], false);
        dialogVisible = false;
        tickerPauseTime = 0;
    }

    private static void showMessage(String text, boolean fromBottom) {
        // Ignored while a message is up, until closeIfLastPage clears the flag.
        if (messageShown) {
            return;
        }
        resetTextLayout();
        messageShown = true;
        dialogVisible = true;
        slideTime = 0;
        if (!fromBottom) {
            speakerSprite = 48;
            speakerX = -37;
        } else {
            speakerX = 170;
            speakerSprite = altSpeakerSprite;
        }
        if (tickerMode) {
            layoutTicker(0, text, 124, 48, true);
        } else {
            layoutText(0, text, 4, 22, 124, 89, 4, 5, 15, true);
        }
        // This check must follow the layout call, which sets pageCount. Command 65 stays armed
        // while pages remain.
        if (currentPage < pageCount - 1) {
            pendingCommand = 65;
        } else {
            pendingCommand = -1;
        }
        messageTime = tickCount;
    }

    private static void showNumberMessage(int value, int textId, boolean fromBottom, boolean flag) {
        showMessage(formatText(strings[textId], formatNumber(value), 1), fromBottom);
    }

    private static void showTextMessage(int textId, boolean fromBottom, boolean flag) {
        showMessage(strings[textId], fromBottom);
    }

    private static void drawDialog() {
        if (altDialog) {
            drawAltDialog();
            return;
        }
        if (titleVisible) {
            drawTitleScreen();
        }
        if (dialogVisible) {
            if (backdropVisible) {
                drawDialogBackdrop();
            }
            // Slot type 15, or the compact layout with layoutMode 0, draws the speaker at half its
            // x.
            if (slotTypes[currentSlot] != 15 && (layoutMode != 0 || !compactLayout)) {
                drawSprite(speakerSprite, speakerX, 162, 40, 0);
            } else {
                drawSprite(speakerSprite, speakerX >> 1, 162, 40, 0);
            }
        }
        if (titleVisible) {
            drawSprite(43, speakerX - 18 + 2, 129, 3, 0);
        }
        // Text appears only once the speaker's x has reached 37.
        if (speakerX >= 37) {
            if (tickerMode) {
                if (tickerPauseTime == -1) {
                    // Scroll out to the right, then show the next ticker text
                    tickerPosition += deltaTime << 11;
                    if (tickerPosition >> 13 >= 132) {
                        tickerPauseTime = 0;
                        showNextTicker();
                    }
                } else {
                    // Scroll in, then hold for two seconds
                    tickerPosition += deltaTime << 12;
                    if (tickerPosition >> 13 >= 0) {
                        tickerPosition = 0;
                    }
                    if (tickerPosition > -1) {
                        if (tickerPauseTime == 0) {
                            tickerPauseTime = animTime;
                        } else if (animTime - tickerPauseTime > 2000) {
                            tickerPauseTime = -1;
                        }
                    }
                }
                drawTextPage(0, (tickerPosition >> 13) + 5, 10, 0);
                return;
            }
            drawFrame(boxX, boxY, boxWidth, boxHeight);
            graphics.setColor(4150375);
            drawTextPage(textX, textY, textWidth, currentPage);
        }
    }

    private static void drawFrame(int x, int y, int width, int height) {
        graphics.setColor(16777215);
        graphics.fillRect(x, y, width, height);
        for (int i = x; i < x + width - 3; i += 3) {
            drawSprite(49, i, y, 36, 5);
            drawSprite(49, i, y + height, 20, 0);
        }
        drawSprite(49, x + width, y, 40, 5);
        drawSprite(49, x + width, y + height, 24, 0);
        for (int i = y; i < y + height - 3; i += 3) {
            drawSprite(49, x, i, 24, 1);
            drawSprite(49, x + width, i, 20, 3);
        }
        drawSprite(49, x, y + height, 40, 1);
        drawSprite(49, x + width, y + height, 36, 3);
        drawSprite(51, x, y, 40, 1);
        drawSprite(51, x, y + height, 24, 0);
        drawSprite(51, x + width, y + height, 20, 3);
        drawSprite(51, x + width, y, 36, 2);
        if (speakerSprite == 48) {
            // The speech tail sits an eighth of the width in from the side of the speaking sprite.
            drawSprite(50, x + (width >> 3), y + height + 1, 20, 0);
        } else {
            drawSprite(50, x + width - (width >> 3), y + height + 1, 20, 4);
        }
        // Arrows hint at more pages above or below
        if (currentPage > 0) {
            // This evaluates as (x + width) >> 1.
            drawSprite(52, x + width >> 1, y, 17, 5);
        }
        if (currentPage < pageCount - 1) {
            drawSprite(52, x + width >> 1, y + height, 33, 0);
        }
    }

    private static void updateDialogSlide() {
        if (altDialog) {
            updateAltDialog();
            return;
        }
        if (speakerSprite == 48) {
            slideTime += deltaTime;
            // The left speaker reaches x 37 after 250 ms, e.g. 18 px at 125 ms.
            speakerX = 37 * slideTime / 250;
            if (speakerX > 37) {
                speakerX = 37;
            }
            return;
        }
        slideTime -= deltaTime;
        speakerX = 37 * slideTime / 250;
        // The right-hand speaker's x is never set below 132.
        if (speakerX < 132) {
            speakerX = 132;
        }
    }

    private static void handleDialogKey(int keys) {
        // The time check runs first because closeIfLastPage turns the page as a side effect. A
        // press in the same tick as the message neither closes it nor turns it. There is no return
        // after closing, so the other keys are still checked.
        if (isKeyPressed(keys, 262152) && tickCount - messageTime >= 1 && closeIfLastPage()) {
            closeDialog();
        }
        if (isKeyPressed(keys, 131072)) {
            scrollText(3);
            if (currentPage < pageCount - 1) {
                pendingCommand = 65;
            }
            return;
        }
        if (isKeyPressed(keys, 131074)) {
            nextPage();
        }
    }

    private static boolean activatePendingCommand() {
        if (pendingCommand != -1) {
            executeCommand(pendingCommand, -1);
            return true;
        }
        return false;
    }

    private static void nextPage() {
        scrollText(1);
        if (currentPage >= pageCount - 1) {
            pendingCommand = -1;
        }
    }

    /**
     * Clearing messageShown lets the next showMessage through; otherwise this advances one page
     * and reports false.
     */
    private static boolean closeIfLastPage() {
        if (currentPage >= pageCount - 1) {
            messageShown = false;
            tickerMode = false;
            backdropVisible = false;
            return true;
        }
        nextPage();
        return false;
    }
}
