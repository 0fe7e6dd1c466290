import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Mode 2, the swap puzzle over the bars, played from the week hub to the week report. */
public class ModePuzzleTest {

    @Test
    public void swapPuzzleFromItsTutorialToTheWeekReport() {
        GameDriver.newCareer();
        // The last bars round ended in the alarm colours; a new round starts without them.
        GameScreen.pressure = 256;
        GameDriver.playEvent(107);
        assertEquals(2, GameScreen.mode);
        assertEquals(0, GameScreen.pressure);
        assertEquals(GameScreen.strings[147], GameScreen.message);
        int money = GameScreen.money;
        GameDriver.closeMessages();
        assertEquals(2, GameScreen.tutorialFlags & 15);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(-1, GameScreen.countdownStart);

        // Sorted in the fewest swaps, the row grades 1 and a new one is dealt.
        int round = GameScreen.puzzleRound;
        int n = GameScreen.pieceCount;
        int[] row = GameScreen.currentOrder.clone();
        int[] target = GameScreen.targetOrder.clone();
        for (int i = 0; i < n; i++) {
            int j = i;
            while (row[j] != target[i]) {
                j++;
            }
            for (; j > i; j--) {
                swap(j - 1);
                row[j] = row[j - 1];
                row[j - 1] = target[i];
            }
        }
        assertEquals(round + 1, GameScreen.puzzleRound);
        assertEquals(1, GameScreen.attempts);
        assertEquals(5, GameScreen.accuracyPoints);

        // Four swaps past those that scrambled it fail a row.
        int k = solvedBySwap(0) ? 1 : 0;
        while (GameScreen.missCount == 0) {
            swap(k);
        }
        assertEquals(round + 2, GameScreen.puzzleRound);
        assertEquals(2, GameScreen.attempts);

        GameScreen.countdownBegan -= 60000;
        GameDriver.waitFor("the result", () -> GameScreen.roundOver && GameScreen.messageOpen);
        // (0 + 50) * (100 * 4 - 200 * 1) / 100 * 2
        assertEquals(money + 200, GameScreen.money);
        assertEquals(0, GameScreen.rating);
        GameDriver.closeResult();
        assertEquals(16, GameScreen.menuStack[GameScreen.menuDepth]);
    }

    private static boolean solvedBySwap(int k) {
        int[] row = GameScreen.currentOrder.clone();
        row[k] = row[k + 1];
        row[k + 1] = GameScreen.currentOrder[k];
        for (int i = 0; i < GameScreen.pieceCount; i++) {
            if (row[i] != GameScreen.targetOrder[i]) {
                return false;
            }
        }
        return true;
    }

    // Moves the frame to pair k with left and right, then swaps it with OK.
    private static void swap(int k) {
        while (GameScreen.swapCursor > k) {
            GameDriver.pressListKey(4);
        }
        while (GameScreen.swapCursor < k) {
            GameDriver.pressListKey(6);
        }
        GameDriver.pressListKey(8);
    }
}
