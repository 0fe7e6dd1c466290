import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mode 3, bar timing, played from the week hub to the week report. */
public class ModeBarsTest {

    @Test
    public void barTimingFromItsTutorialToTheWeekReport() {
        GameDriver.newCareer();
        GameDriver.playEvent(108);
        assertEquals(3, GameScreen.mode);
        assertEquals(GameScreen.strings[148], GameScreen.message);
        int money = GameScreen.money;
        GameDriver.closeMessages();
        assertEquals(4, GameScreen.tutorialFlags & 15);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(-1, GameScreen.countdownStart);

        // Play starts with the bars at a third of their height, and they hold there.
        GameDriver.waitFor("the starting bars", () -> GameScreen.barTarget == 0 && lowest() >= 8);
        GameDriver.pause(1000);
        assertTrue(lowest() >= 8);

        // OK with the light in the middle column is the best grade and raises the bars.
        GameScreen.highlightStep = 0;
        GameScreen.highlightColumn = 6;
        int sum = sum();
        GameDriver.pressListKey(8);
        assertEquals(5, GameScreen.accuracyPoints);
        assertEquals(4, GameScreen.gradePoints);
        assertTrue(sum() > sum);

        // At the edge it is a miss, and the bars drop to the floor.
        GameScreen.highlightColumn = 0;
        GameDriver.pressListKey(8);
        assertEquals(1, GameScreen.missCount);
        assertEquals(2, GameScreen.attempts);
        GameDriver.waitFor("the bars to drop", () -> sum() <= 12);

        GameScreen.countdownBegan -= 60000;
        GameDriver.waitFor("the result", () -> GameScreen.roundOver && GameScreen.messageOpen);
        assertEquals(money + 200, GameScreen.money);
        GameDriver.closeResult();
        assertEquals(16, GameScreen.menuStack[GameScreen.menuDepth]);
    }

    private static int lowest() {
        int low = 99;
        for (int i = 0; i < 12; i++) {
            low = Math.min(low, GameScreen.barHeights[i]);
        }
        return low;
    }

    private static int sum() {
        int sum = 0;
        for (int i = 0; i < 12; i++) {
            sum += GameScreen.barHeights[i];
        }
        return sum;
    }
}
