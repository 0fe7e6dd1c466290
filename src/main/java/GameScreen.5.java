import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
   public static short[][] glyphTable;
   public static byte[] compressedBuffer = new byte[38106];
   public static int[] scoreTable = new int[161];
   public static int pressedKeys;
   public static int releasedKeys;
   public static int frameCount = 0;
   public static int loadStep = 0;
   public static Player music;
   public static Font largeFont = Font.getFont(64, 1, 8);
   public static int fontSize;
   public static Graphics cachedGraphics = null;
   public static int splashStep = 0;
   /**
    * Several drawing methods use 132 and 176 as literals, so changing these fields alone does not
    * move them.
    */
   public static int screenWidth = 132;
   public static int screenHeight = 176;
   public static int lastFrameTime;
   public static int tickMillis;
   public static int nowMillis;
   public static int frameDelta;
   public static boolean resumed;
   public static int stateCode;
   public static byte[] headerData;
   public static boolean soundEnabled;
   public static String[] strings = new String[567];
   public static boolean[] flagTable = new boolean[188];
   public static boolean[] achieved = new boolean[20];
   public static int loadProgress = 0;
   public static boolean vibrationEnabled;
   public static Graphics graphics;
   public static boolean musicPlaying;
   public static boolean musicChanged;
   public static boolean repaintNeeded;
   public static int gameState;
   public static int[] keyStates = new int[5];
   public static int[] heldKeys = new int[5];
   public static int activeSlot;
   public static int cursorIndex;
   public static int cursorX;
   public static int cursorY;
   public static int scrollX;
   public static int scrollY;
   public static int scrollTarget;
   public static int itemCount;
   public static int pageCount;
   public static int pageIndex;
   public static int listTop;
   public static int listSize;
   public static short[] cardDeck = new short[80];
   public static int selectedRow;
   public static int selectedColumn;
   public static int animFrame;
   public static int animTimer;
   public static int fadeLevel;
   public static int fadeStep;
   public static int popupX;
   public static int popupY;
   public static int popupWidth;
   public static int popupHeight;
   public static int chartMin;
   public static int chartMax;
   public static boolean finished;
   public static int mode;
   public static int countdownStart;
   public static int leftSoftKey;
   public static int rightSoftKey;
   public static boolean sequenceRun;
   public static boolean randomRun;
   public static int sequenceStep;
   public static int randomStep;
   public static int tutorialFlags;
   public static boolean messageShown;
   public static boolean runActive;
   public static boolean stepIntroPending;
   public static int soundCycle;
   public static int lastTickTime;
   public static int modeProgress;
   public static int randomRound;
   public static String helpText;
   public static int budget;
   public static int money;
   public static int previousMoney;
   public static int turnCost;
   public static int debt;
   public static int energy;
   public static int startEnergy;
   public static int startRating;
   public static int rating;
   public static int weeksLeft;
   public static int eventCount;
   public static int eventsWeek;
   public static int eventReward;
   public static int bonusIncome;
   public static int lastBonusIncome;
   public static int ratingTrend;
   public static int turnsPlayed;
   public static int reserveCount;
   public static int baseBudget;
   public static int roundCount;
   public static int[] eventIds;
   public static boolean tenTurnsReached;
   public static int menuMarginX;
   public static int menuMarginY;
   public static int menuSelected;
   public static int menuItemCount;
   public static int tickerX;
   public static int menuTopY;
   public static int menuBottomY;
   public static boolean menuTall;
   public static int[] menuItems;
   public static int shownIncome;
   public static int shownBudget;
   public static int shownRating;
   public static int changeTime;
   public static int menuScrollX;
   public static int menuScrollY;
   public static int menuOffset;
   public static boolean showRatingChange;
   public static boolean slotsOpen;
   public static int[] historyData;
   public static int slotCount;
   public static int[] scheduleData;
   public static int slotIndex;
   public static int[] slotValues;
   public static int[] slotTargets;
   public static int[] chartData;
   public static int historyLength;
   public static int countdownBegan;
   public static int[] rowBuffer;
   public static int slotCursor;
   public static boolean dialogOpen;
   public static boolean dirty;
   public static int[] statData;
   public static int[] layoutCounts;
   public static int[] spriteData;
   public static int[] tileData;
   public static int pendingEvents;
   public static boolean modeLocked;
   public static byte[] saveData;

   // Fills the rectangle with a horizontal gradient made of vertical strips.
   private static void fillGradient(int x, int y, int width, int height, int fromColor, int toColor, int steps) {
      if (x < 132 && x + width >= 0 && y < 176 && y + height >= 0 && width >= 0 && height >= 0) {
         // Positions and colors are 8.8 fixed point. For width 100 and 8 steps, step is 3200 (12.5
         // px) and each strip is 13 px wide, so strips overlap rather than leave gaps. steps must
         // be nonzero.
         int step = (width << 8) / steps;
         int stripWidth = (step >> 8) + 1;
         int red = fromColor >> 16 & 0xff;
         int green = fromColor >> 8 & 0xff;
         int blue = fromColor & 0xff;
         int redStep = ((toColor >> 16 & 0xff) - red << 8) / steps;
         int greenStep = ((toColor >> 8 & 0xff) - green << 8) / steps;
         int blueStep = ((toColor & 0xff) - blue << 8) / steps;
         int redFixed = red << 8;
         int greenFixed = green << 8;
         int blueFixed = blue << 8;
         // There are about steps strips, and the last one gets only (steps-1)/steps of the way to
         // toColor, so toColor itself is not painted.
         for (int stripX = x << 8; stripX < x + width << 8; stripX += step) {
            // Each channel is held shifted left by 8, so this moves the integer part of red to
            // bits 16-23, green to bits 8-15 and blue to bits 0-7.
            graphics.setColor((redFixed << 8 & 0xff0000) + (greenFixed & 0xff00) + (blueFixed >> 8 & 0xff));
            graphics.fillRect(stripX >> 8, y, stripWidth, height);
            redFixed += redStep;
            greenFixed += greenStep;
            blueFixed += blueStep;
         }
      }
   }

   // Mixes two RGB colors; alpha runs from 0 (first color) to 256 (second color).
   private static int blendColor(int first, int second, int alpha) {
      // Red and blue are mixed in one multiply through the 0xff00ff mask and green in another,
      // then shifted down 8. For example, black and white at alpha 128 give 0x7f7f7f. Alpha
      // outside 0..256 lets one channel spill into the next.
      return ((first & 0xff00ff) * (256 - alpha) + (second & 0xff00ff) * alpha & ~0xff00ff
            | (first & 0xff00) * (256 - alpha) + (second & 0xff00) * alpha & 0xff0000) >> 8;
   }

   private static void resetRunState() {
      modeProgress = 0;
      countdownStart = -1;
      dialogOpen = false;
      soundCycle = 0;
      menuItems = null;
      leftSoftKey = -1;
      rightSoftKey = -1;
      tutorialFlags = 0;
      finished = false;
      mode = 0;
      sequenceRun = false;
      randomRun = false;
      sequenceStep = 0;
      randomStep = 0;
      messageShown = false;
      runActive = false;
      stepIntroPending = false;
   }

   private static void allocateBuffers() {
      menuItems = new int[12];
      // layoutCounts must be loaded first. Tiles take 3 ints and sprites take 4.
      tileData = new int[layoutCounts[0] * 3];
      spriteData = new int[layoutCounts[1] * 4];
      rowBuffer = new int[32];
      chartData = new int[180];
      slotValues = new int[5];
      slotTargets = new int[5];
      historyData = new int[800];
      // There are 6 event ids followed by their 6 comment ids.
      eventIds = new int[12];
      rowBuffer = new int[32];
      scheduleData = new int[24];
      statData = new int[20];
   }

   private static void enterGameScreen() {
      selectTab(3);
      setPage(4);
      setSelection(1);
   }

   private static void clearMode() {
      setMode(0);
   }

   private static void stopGame() {
      finished = true;
   }

   private static void handleKeys(int keys) {
      boolean selectPressed = keyMatches(keys, 59);
      boolean confirmPressed = keyMatches(keys, 262152);
      // Any key during the countdown ends it early.
      if (countdownStart > -1) {
         endCountdown();
         return;
      }
      if (dialogOpen) {
         // In slot mode with a dialog, confirm and select pass only once keyReady allows and then
         // reach handleSlotKeys.
         if (5 == mode && (confirmPressed || selectPressed)) {
            if (!keyReady()) {
               return;
            }
         } else {
            if (5 != mode && confirmPressed) {
               if (!keyReady()) {
                  return;
               }
               // Confirm first advances a pending step intro, then dismisses a message, and only
               // then reaches the dialog.
               if (stepIntroPending) {
                  stepIntroPending = false;
                  messageShown = false;
                  if (sequenceRun) {
                     showModeMessage(sequenceStep);
                  } else if (randomRun) {
                     showModeMessage(randomStep);
                  }
                  return;
               }
               if (messageShown) {
                  dismissMessage();
                  return;
               }
               handleDialogKeys(keys);
               return;
            }
            if (keyMatches(keys, 131072) || keyMatches(keys, 131074)) {
               handleDialogKeys(keys);
               return;
            }
         }
      }
      switch (mode) {
         case 1:
            handleMode1Keys(keys);
            break;
         case 2:
            handleMode2Keys(keys);
            break;
         case 3:
            handleMode3Keys(keys);
            break;
         case 4:
            handleMode4Keys(keys);
            break;
         case 5:
            handleSlotKeys(keys);
            break;
         default:
            break;
      }
      // The select key restarts music outside slot mode when it has changed or stopped.
      if (5 != mode && keyMatches(keys, 59) && (musicChanged || !musicPlaying)) {
         restartMusic();
      }
   }

   private static boolean update() {
      if (countdownStart != -1) {
         if (nowMillis - lastTickTime > 1000) {
            lastTickTime = nowMillis;
            onCountdownTick();
         }
         // The countdown lasts until whole seconds exceed 2, about 3000 ms. While it runs, mode
         // updates are skipped.
         if ((nowMillis - countdownStart) / 1000 > 2) {
            endCountdown();
         }
      }
      if (finished) {
         return false;
      }
      if (countdownStart > -1) {
         repaintNeeded = true;
         return true;
      }
      if (dialogOpen) {
         updateDialog();
      } else {
         switch (mode) {
            case 1:
               updateMode1();
               break;
            case 2:
               updateMode2();
               break;
            case 3:
               updateMode3();
               break;
            case 4:
               updateMode4();
               break;
            default:
               break;
         }
      }
      repaintNeeded = true;
      return true;
   }

   private static void drawCornerLogo() {
      drawImage(108, 132, 176, 40, 0);
   }

   private static void paintMode() {
      switch (mode) {
         case 1:
            paintMode1();
            break;
         case 2:
            paintMode2();
            break;
         case 3:
            paintMode3();
            break;
         case 4:
            paintMode4();
            break;
         case 5:
            paintSlots();
            break;
         default:
            break;
      }
      if (dialogOpen) {
         paintDialog();
      }
      // The countdown is drawn after the dialog so it shows on top, and only for modes 1-4.
      if (mode < 5) {
         drawCountdown();
      }
      if (!softKeysHidden()) {
         drawSoftKeys(leftSoftKey, rightSoftKey);
      }
   }

   private static void startCountdown() {
      countdownStart = nowMillis;
      // A far-past tick time makes the first countdown tick fire on the next update.
      lastTickTime = -999999;
      countdownBegan = nowMillis;
   }

   private static void endCountdown() {
      countdownStart = -1;
      onCountdownFinished();
   }

   private static void drawCountdown() {
      if (countdownStart == -1) {
         return;
      }
      int seconds;
      if ((seconds = (nowMillis - countdownStart) / 1000) > 2) {
         return;
      }
      // Seconds 0, 1 and 2 show images 109, 110 and 111.
      drawImage(109 + seconds, 66, 88, 3, 0);
   }

   private static void onCountdownFinished() {
      dirty = true;
      // Sound ids cycle through 5..12.
      playSound(5 + (soundCycle++ & 7), 200, 0);
      switch (mode) {
         case 1:
            finishMode1();
            break;
         case 2:
            finishMode2();
            break;
         case 3:
            finishMode3();
            break;
         case 4:
            finishMode4();
            break;
         default:
            break;
      }
      commitProgress();
   }

   private static void setMode(int newMode) {
      modeLocked = false;
      // A zero mode only clears modeLocked and leaves mode unchanged.
      if (newMode == 0) {
         return;
      }
      mode = newMode;
      // During a run messageShown is left as it is, so a pending step intro stays up.
      if (!sequenceRun && !randomRun) {
         messageShown = false;
      }
      countdownStart = -1;
      switch (mode) {
         case 1:
            enterMode1();
            break;
         case 2:
            enterMode2();
            break;
         case 3:
            enterMode3();
            break;
         case 4:
            enterMode4();
            break;
         case 5:
            slotsOpen = true;
            countdownStart = -1;
            slotCursor = 0;
            enterSlots();
            break;
         default:
            break;
      }
      if (mode < 5) {
         showModeMessage(146 + (mode - 1));
         // Modes 1-4 cost 10 energy each, and energy never drops below 0.
         spendEnergy(mode);
      }
      // This value marks that no change time is recorded. openRangeMenu stores tickMillis only
      // while it is set.
      changeTime = 268435455;
   }

   private static void showModeMessage(int stringId) {
      dirty = true;
      // In a run the argument is ignored and the text follows the current step.
      if (!sequenceRun && !randomRun) {
         if ((tutorialFlags & 8) == 0) {
            messageShown = true;
            showMessage(strings[stringId], false);
         }
      } else if (stepIntroPending) {
         messageShown = true;
         if (randomRun) {
            // The random-run intro names the step with strings 106..109, the same ids as the
            // events.
            String intro = replaceToken(strings[69], strings[106 + randomStep - 1], 1);
            if (randomStep == 4) {
               showMessage(replaceToken(intro, strings[116 + nextRandom() % 5], 1), false);
            } else {
               showMessage(replaceToken(intro, strings[commentStringId((startRating - 1) / 20)], 1), false);
            }
         } else if (sequenceStep == 4) {
            showMessage(replaceToken(strings[73], strings[116 + nextRandom() % 5], 1), false);
         } else {
            showMessage(strings[70 + sequenceStep - 1], false);
         }
      }
      if (messageShown) {
         leftSoftKey = 19;
         rightSoftKey = -1;
      } else {
         leftSoftKey = -1;
         rightSoftKey = -1;
      }
      // The countdown starts only once no message or step intro is waiting.
      if (mode < 5 && !messageShown && !stepIntroPending) {
         startCountdown();
      }
   }

   private static void dismissMessage() {
      leftSoftKey = -1;
      rightSoftKey = -1;
      if (sequenceRun) {
         // These += act as setting a bit only while that bit is clear. Bits 1, 2, 4 and 8 are the
         // four mode tutorials, 16 is the random-run intro and 32 is the sequence-run intro.
         tutorialFlags += 32;
         stepIntroPending = true;
         showModeMessage(sequenceStep);
         return;
      }
      if (randomRun) {
         tutorialFlags += 16;
         stepIntroPending = true;
         showModeMessage(randomStep);
         return;
      }
      messageShown = false;
      // Remember that the tutorial of this mode has been seen.
      switch (mode) {
         case 1:
            tutorialFlags++;
            break;
         case 2:
            tutorialFlags += 2;
            break;
         case 3:
            tutorialFlags += 4;
            break;
         case 4:
            tutorialFlags += 8;
            break;
         default:
            break;
      }
      startCountdown();
   }

   private static void completeMode() {
      commitProgress();
      if (sequenceRun && runActive) {
         if (!nextSequenceStep()) {
            return;
         }
         dirty = true;
         ratingTrend = startRating / 20;
         updateRatingTrend();
         int grade = 0;
         if (rating - startRating > 0) {
            // Each 6 points of gain adds a grade. For example, a gain of 10 gives grade 2 and
            // string 177.
            grade = 1 + (rating - startRating) / 6;
         }
         if (grade > 4) {
            grade = 4;
         }
         int summaryId = 175 + grade;
         String details = replaceToken(replaceToken(strings[180], new StringBuffer().append(startEnergy - energy).toString(), 1),
               formatMoney(bonusIncome - lastBonusIncome), 2);
         showMessage(replaceToken(strings[summaryId], details, 1), false);
         // Clearing runActive makes the next call skip the summary and finish the run.
         runActive = false;
         return;
      }
      if (randomRun && runActive) {
         if (!nextRandomStep(false)) {
            return;
         }
         dirty = true;
         ratingTrend = startRating / 20;
         updateRatingTrend();
         int grade = 0;
         if (rating - startRating > 0) {
            // roundCount must be above zero whenever the rating rose. For a gain of 7 over 3
            // rounds the grade is 2, giving string 172.
            grade = (rating - startRating - 1) / roundCount;
         }
         if (grade > 4) {
            grade = 4;
         }
         int summaryId = 170 + grade;
         String details = replaceToken(replaceToken(strings[181], new StringBuffer().append(startEnergy - energy).toString(), 1),
               new StringBuffer().append(formatMoney(money - previousMoney - bonusIncome + turnCost)).toString(), 2);
         showMessage(replaceToken(strings[summaryId], details, 1), false);
         runActive = false;
         return;
      }
      sequenceRun = false;
      randomRun = false;
      sequenceStep = 0;
      randomStep = 0;
      modeProgress = 0;
      if (musicChanged || !musicPlaying) {
         restartMusic();
      }
      if (5 == mode) {
         setScreen(11);
      } else if (ratingTrend != 0 && ratingTrend <= 4) {
         showRatingChange = true;
         setScreen(17);
      } else {
         setScreen(16);
      }
      setMode(0);
   }

   private static void startSequenceRun() {
      runActive = true;
      if ((tutorialFlags & 0x20) == 0) {
         messageShown = true;
         showMessage(strings[150], false);
      } else {
         stepIntroPending = true;
      }
      // Resuming steps back one because nextSequenceStep increments again, so the same step is
      // entered anew.
      if (sequenceStep > 0) {
         sequenceStep--;
         nextSequenceStep();
         return;
      }
      startRating = rating;
      startEnergy = energy;
      sequenceStep = 1;
      updateStats();
      setMode(sequenceStep);
   }

   private static boolean nextSequenceStep() {
      if (++sequenceStep > 4) {
         return true;
      }
      stepIntroPending = true;
      messageShown = true;
      updateStats();
      setMode(sequenceStep);
      return false;
   }

   private static void startRandomRun() {
      runActive = true;
      // Resuming steps the round back because nextRandomStep counts it again, and repeat keeps the
      // same step instead of choosing a new one.
      if (randomStep > 0) {
         randomRound--;
         nextRandomStep(true);
         return;
      }
      startEnergy = energy;
      startRating = rating;
      previousMoney = money;
      randomStep = nextRandom() % 4 + 1;
      randomRound = 0;
      nextRandomStep(false);
   }

   private static boolean nextRandomStep(boolean repeat) {
      if (!repeat && randomRound != 0) {
         // With the old step in 1..4, adding 0..2 before wrapping never lands on the old step
         // again. For example, 4 becomes 1, 2 or 3.
         randomStep = (randomStep + nextRandom() % 3) % 4 + 1;
      }
      // The run ends after roundCount rounds. A randomStep of 0 then means there is no run to
      // resume.
      if (++randomRound == roundCount + 1) {
         randomStep = 0;
         return true;
      }
      if ((tutorialFlags & 0x10) == 0) {
         messageShown = true;
         showMessage(strings[151], false);
      } else {
         stepIntroPending = true;
      }
      setMode(randomStep);
      updateStats();
      return false;
   }

   private static void showResult(int score, int amount, boolean quiet, int templateId) {
      // The rating tier is (rating-1)/20. Ratings 1..20 give string 25 and 81..100 give 29, and
      // rating 0 also gives 25 because division truncates.
      String details = replaceToken(replaceToken(strings[templateId], strings[25 + (rating - 1) / 20], 1), formatMoney(amount), 2);
      // Scores 0-24, 25-49, 50-74, 75-89 and 90 and up pick strings 165 to 169.
      showMessage(replaceToken(strings[165 + (score > 89 ? 4 : score / 25)], details, 1), false);
   }

   private static void resetGame() {
      roundCount = 0;
      ratingTrend = 0;
      tenTurnsReached = false;
      turnsPlayed = 0;
      startEnergy = 0;
      randomStep = 0;
      reserveCount = 0;
      pendingEvents = 0;
      tutorialFlags = 0;
      sequenceStep = 0;
      helpText = "";
      baseBudget = 500;
      budget = 500;
      money = 10000;
      turnCost = 2500;
      debt = 0;
      energy = 100;
      rating = 0;
      weeksLeft = 52;
      bonusIncome = 0;
      lastBonusIncome = 0;
      eventsWeek = 0;
      eventReward = 0;
      // Comment slots are cleared because generateEvents fills only some of them. eventIds must
      // already be allocated.
      for (int i = 6; i < 12; i++) {
         eventIds[i] = 0;
      }
      generateEvents();
      for (int i = 0; i < saveData.length; i++) {
         saveData[i] = 0;
      }
   }

   private static void showHistoryScreen() {
      showHistory();
   }

   /**
    * Tiers map to comment ranges: -1 and 2 to 121..130, 0 to 121..122, 1 to 121..125, 3 to
    * 131..135 and 4 to 130..140.
    */
   private static int commentStringId(int tier) {
      switch (tier) {
         case -1:
         case 2:
            return 121 + nextRandom() % 10;
         case 0:
            return 121 + nextRandom() % 2;
         case 1:
            return 121 + nextRandom() % 5;
         case 3:
            return 131 + nextRandom() % 5;
         case 4:
            return 130 + nextRandom() % 11;
         default:
            return 121;
      }
   }

   // Builds the event list for the current week; slots 0-5 hold event ids, slots 6-11 their comment ids.
   private static void generateEvents() {
      // Events are built once per week. resetGame relies on eventsWeek differing from weeksLeft to
      // force a rebuild.
      if (eventsWeek == weeksLeft) {
         return;
      }
      eventsWeek = weeksLeft;
      // The base is 10000 per rating tier plus 10000, jittered by -5000..+4990. For example,
      // rating 50 gives 30000 before jitter.
      eventReward = 10000 + (rating - 1) / 20 * 10000 + (nextRandom() % 1000 - 500) * 10;
      eventCount = 2;
      if (rating > 60) {
         eventCount += 1 + nextRandom() % 2;
      } else if (rating > 30) {
         eventCount += nextRandom() % 2;
      }
      // Comment strings 116..120 follow the rating tier. Event 109 always gets this comment.
      int ratingComment = 116 + (rating - 1) / 20;
      switch (eventCount) {
         case 3:
            if (nextRandom() % 2 == 0) {
               eventIds[0] = nextRandom() % 2 + 107;
               eventIds[6] = commentStringId(-1);
               eventIds[1] = 106;
               eventIds[7] = commentStringId(-1);
               eventIds[2] = 109;
               eventIds[8] = ratingComment;
               break;
            }
            eventIds[0] = nextRandom() % 2 * 3 + 106;
            if (eventIds[0] == 109) {
               eventIds[6] = ratingComment;
            } else {
               eventIds[6] = commentStringId(-1);
            }
            eventIds[1] = 107;
            eventIds[7] = commentStringId(-1);
            eventIds[2] = 108;
            eventIds[8] = commentStringId(-1);
            break;
         case 4:
            for (int i = 0; i < 4; i++) {
               eventIds[i] = 106 + i;
               eventIds[i + 6] = commentStringId(-1);
            }
            eventIds[9] = ratingComment;
            break;
         default:
            eventIds[0] = nextRandom() % 2 + 107;
            eventIds[6] = commentStringId(-1);
            eventIds[1] = nextRandom() % 2 * 3 + 106;
            eventIds[7] = commentStringId(-1);
            if (eventIds[1] == 109) {
               eventIds[7] = ratingComment;
            }
            break;
      }
      // The event count is at most 4 + 2, so ids fit slots 0-5 and comments fit 6-11. Event 110
      // sets no comment, so its slot keeps its old value.
      if ((weeksLeft & 3) != 0) {
         eventIds[eventCount] = 110;
         eventCount++;
      }
      // For weeksLeft 52, event 110 is skipped and the rating event is added.
      if ((weeksLeft + 2 & 3) != 0) {
         eventIds[eventCount] = 111 + (rating - 1) / 20;
         eventIds[eventCount + 6] = commentStringId(eventIds[eventCount] - 111);
         eventCount++;
      }
   }

   private static void applyScore(int score) {
      int change;
      if (score > 89) {
         change = 5;
      } else if (score > 75) {
         change = 3;
      } else if (score > 49) {
         change = 0;
      } else if (score > 25) {
         change = -5;
      } else {
         change = -10;
      }
      // Outside runs the trend compares the tiers before and after this score. In runs
      // completeMode compares against startRating over the whole run.
      if (!randomRun && !sequenceRun) {
         ratingTrend = rating / 20;
      }
      rating += change;
      if (rating > 100) {
         rating = 100;
      } else if (rating < 0) {
         rating = 0;
      }
      if (!randomRun && !sequenceRun) {
         updateRatingTrend();
      }
   }

   // Turns the remembered rating tier into -1, 0 or 1 depending on the current tier.
   private static void updateRatingTrend() {
      // Tier 5 occurs only at rating 100 and is left as is, so completeMode treats it as no
      // change.
      if (ratingTrend > 4) {
         return;
      }
      if (rating / 20 > ratingTrend) {
         ratingTrend = 1;
         return;
      }
      if (rating / 20 < ratingTrend) {
         ratingTrend = -1;
         return;
      }
      if (rating / 20 == ratingTrend) {
         ratingTrend = 0;
      }
   }

   private static void endWeek() {
      advanceWeek();
      // A budget of 500 gives 5 energy a week, and the 10000 cap gives 100.
      energy += budgetIncome();
      if (energy >= 100) {
         energy = 100;
      }
   }

   private static void advanceWeek() {
      if (sequenceRun) {
         weeksLeft -= 4;
         turnsPlayed += 4;
      } else if (randomRun) {
         weeksLeft -= roundCount;
         turnsPlayed += roundCount;
      } else {
         weeksLeft--;
         turnsPlayed++;
      }
      // The flag is set only when the count lands exactly on 10. Steps of 4 or roundCount can pass
      // over it.
      if (turnsPlayed == 10) {
         tenTurnsReached = true;
      }
      // previousMoney is taken before the cost and bonus, so moneyChange covers both.
      previousMoney = money;
      money -= turnCost;
      // Bonus income decays by 20% a week, so 1000 becomes 800.
      bonusIncome = bonusIncome * 80 / 100;
      money += bonusIncome;
      lastBonusIncome = bonusIncome;
      updateStats();
   }

   private static int moneyChange() {
      return money - previousMoney;
   }

   private static int budgetIncome() {
      return budget / 100;
   }

   private static void spendEnergy(int modeId) {
      energy -= energyCost(modeId);
      if (energy < 0) {
         energy = 0;
      }
   }

   private static int energyCost(int modeId) {
      switch (modeId) {
         case 1:
            return 10;
         case 2:
            return 10;
         case 3:
            return 10;
         case 4:
            return 10;
         default:
            return 0;
      }
   }

   private static void adjustBudget(int amount) {
      // baseBudget is not clamped, so it can drift past the bounds. For example, 9900 + 500 gives
      // 10400, and a later -300 still leaves budget at 10000.
      baseBudget += amount;
      budget = baseBudget;
      if (budget > 10000) {
         budget = 10000;
         return;
      }
      if (budget < 0) {
         budget = 0;
      }
   }

   private static void openRangeMenu(int firstStringId, int count) {
      resetMenuLayout(false);
      if ((shownIncome != budgetIncome() || shownBudget != budget || shownRating != rating) && changeTime == 268435455) {
         changeTime = tickMillis;
      }
      menuItemCount = count;
      // count must not exceed the 12 slots of menuItems.
      for (int i = 0; i < menuItemCount; i++) {
         menuItems[i] = firstStringId + i;
      }
      layoutMenu(menuItems);
   }

   private static void openMenu(int[] items) {
      openMenu(true, items, items.length);
   }

   private static void openMenu(boolean tall, int[] items, int count) {
      resetMenuLayout(tall);
      menuItemCount = count;
      // count must not exceed items.length or the 12 slots of menuItems.
      for (int i = 0; i < menuItemCount; i++) {
         menuItems[i] = items[i];
      }
      layoutMenu(menuItems);
   }

   private static void resetMenuLayout(boolean tall) {
      menuScrollX = 0;
      menuScrollY = 0;
      menuMarginX = 6;
      menuMarginY = 7;
      menuOffset = 0;
      menuSelected = 0;
      // This is 132 << 16, the right screen edge in 16.16 fixed point.
      tickerX = 8650752;
      menuTall = tall;
      if (tall) {
         menuTopY = 24;
         menuBottomY = 139;
         return;
      }
      menuTopY = 46;
      menuBottomY = 132;
   }

   private static void drawPanel(int x, int y, int height) {
      graphics.setColor(14680062);
      // The panel keeps the same margin x on both sides. For x = 6 the outline spans columns
      // 6..125.
      graphics.drawRect(x, y, 132 - 2 * x - 1, height);
      graphics.setColor(2112137);
      graphics.fillRect(x + 1, y + 1, 132 - 2 * x - 2, height - 1);
   }

   // Draws the scrolling status line with the weeks left and the selected item's text.
   private static void drawTicker() {
      if (dialogOpen) {
         return;
      }
      setClip(5, 148, 122, 12);
      graphics.setColor(1979509);
      graphics.fillRect(3, 148, 126, 12);
      String prefix = "";
      int weeksWidth = 0;
      String weeksText = replaceToken(strings[66], new StringBuffer().append(weeksLeft).toString(), 1);
      String weeksLabel = new StringBuffer().append(weeksText).append(' ').toString();
      // With few weeks left the label blinks.
      if ((tickMillis / 200 & 1) == 0 && weeksLeft <= 9) {
         // While the label is blinked off its width is still reserved, so the text does not jump.
         weeksWidth = textWidth(0, weeksLabel);
      } else {
         prefix = weeksLabel;
      }
      String line;
      if (keyStates[activeSlot] != 12 && keyStates[activeSlot] != 13) {
         // Description strings follow the item labels at an offset of menuItemCount.
         line = new StringBuffer().append(prefix).append(strings[menuItems[menuSelected] + menuItemCount]).toString();
      } else if (eventIds[menuSelected] >= 111) {
         line = new StringBuffer().append(prefix).append(strings[105]).toString();
      } else {
         // Event ids 106..110 map to strings 100..104, and higher ids share string 105.
         line = new StringBuffer().append(prefix).append(strings[eventIds[menuSelected] - 6]).toString();
      }
      // The ticker moves one pixel for every 16 units of frameDelta. Copies repeat with a 33-pixel
      // gap.
      tickerX -= frameDelta << 12;
      int lineWidth = textWidth(0, line) + weeksWidth;
      if (tickerX >> 16 <= -lineWidth) {
         tickerX += lineWidth + 33 << 16;
      }
      int drawX = (tickerX >> 16) + weeksWidth;
      graphics.setColor(31215);
      for (; drawX < 132; drawX += lineWidth + 33) {
         drawString(0, line, drawX, 148, 20);
      }
      setClip(0, 0, 132, 176);
   }
}
