import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Mode 4, the race for the stake of event 109, played from the week hub to the week report. */
public class ModeRaceTest {

    @Test
    public void stakeRaceFromTheStakeQuestionToTheWeekReport() {
        GameDriver.newCareer();
        GameScreen.eventsWeek = GameScreen.weeksLeft;
        GameScreen.eventIds[0] = 109;
        GameScreen.eventIds[6] = 116;
        while (GameScreen.menuStack[GameScreen.menuDepth] != 14) {
            GameDriver.pressListKey(8);
        }
        int stake = GameScreen.stake;
        GameDriver.pressListKey(8);
        GameDriver.waitFor("the game", () -> GameScreen.inGame);
        assertEquals(4, GameScreen.mode);
        assertEquals(GameScreen.strings[149], GameScreen.message);
        int money = GameScreen.money;
        GameDriver.closeMessages();
        assertEquals(8, GameScreen.tutorialFlags & 15);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.hitCommand();
        assertEquals(5, GameScreen.playerProgress);

        // The player's last step reaches the finish first: the stake is won, two fast hits score 100.
        GameScreen.playerProgress = 95;
        GameDriver.hitCommand();
        GameDriver.waitFor("the result", () -> GameScreen.messageOpen);
        assertEquals(money + stake, GameScreen.money);
        assertEquals(5, GameScreen.rating);
        GameDriver.closeResult();
        assertEquals(16, GameScreen.menuStack[GameScreen.menuDepth]);
    }
}
