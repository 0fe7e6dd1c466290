import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mode 1, the command round, played from the week hub to the week report. */
public class ModeCommandTest {

    @Test
    public void commandRoundFromItsTutorialToTheWeekReport() {
        GameDriver.newCareer();
        GameScreen.rating = 50;
        GameDriver.playEvent(106);
        assertEquals(1, GameScreen.mode);
        assertEquals(90, GameScreen.energy);
        assertEquals(GameScreen.strings[146], GameScreen.message);
        int money = GameScreen.money;

        GameDriver.closeMessages();
        assertEquals(1, GameScreen.tutorialFlags & 15);
        assertTrue(GameScreen.countdownStart >= 0);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(-1, GameScreen.countdownStart);
        for (int i = 0; i < 5; i++) {
            GameDriver.hitCommand();
        }
        int start = GameScreen.roundStartTime;
        GameDriver.pressListKey(GameDriver.COMMAND_KEYS[(GameScreen.currentCommand + 1) % 3]);
        assertEquals(5, GameScreen.hitCount);
        assertEquals(1, GameScreen.missCount);
        assertEquals(start - 3000, GameScreen.roundStartTime);
        // The right key long after the window, with the arrow shown, grades 3.
        GameScreen.commandTime = GameScreen.tickCount - 10000;
        GameDriver.pressListKey(GameDriver.COMMAND_KEYS[GameScreen.currentCommand]);
        assertEquals(3, GameScreen.hitGrade);

        // Five fast hits grade 0 and the late one 3: 21 grade points, 27 of 35 accuracy points,
        // a score of 77.
        GameScreen.roundStartTime -= 30000;
        GameDriver.waitFor("the result", () -> GameScreen.roundOver && GameScreen.messageOpen);
        assertEquals(21, GameScreen.gradePoints);
        assertEquals(3800, GameScreen.roundReward);
        assertEquals(money + 3800, GameScreen.money);
        assertEquals(53, GameScreen.rating);
        assertTrue(GameScreen.message.startsWith(GameScreen.strings[168].replace("%1", "")));

        GameDriver.closeResult();
        assertEquals(16, GameScreen.menuStack[GameScreen.menuDepth]);
        assertFalse(GameScreen.gameStarted);
    }
}
