import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Mode 4, the race for the stake of event 109, played from the week hub to the week report. */
public class ModeRaceTest {

    // The list key of command 0 (left), 1 (up) and 2 (right).
    private static final int[] KEY = {4, 0, 6};

    @Test
    public void stakeRaceFromTheStakeQuestionToTheWeekReport() {
        newCareer();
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
        while (GameScreen.isClosed) {
            GameDriver.pressListKey(8);
        }
        assertEquals(8, GameScreen.tutorialFlags & 15);
        GameDriver.press(GameDriver.DOWN);
        hit();
        assertEquals(5, GameScreen.playerProgress);

        // The player's last step reaches the finish first: the stake is won, two fast hits score 100.
        GameScreen.playerProgress = 95;
        hit();
        GameDriver.waitFor("the result", () -> GameScreen.isClosed);
        assertEquals(money + stake, GameScreen.money);
        assertEquals(5, GameScreen.rating);
        while (GameScreen.isClosed && GameScreen.inGame) {
            GameDriver.pressListKey(8);
        }
        GameDriver.waitFor("the week report", () -> !GameScreen.inGame);
        assertEquals(16, GameScreen.menuStack[GameScreen.menuDepth]);
    }

    // Presses the key of the command given, as fast as a player can: the hit grades 0.
    private static void hit() {
        GameScreen.commandTime = GameScreen.tickCount;
        GameDriver.pressListKey(KEY[GameScreen.currentCommand]);
    }

    // A new career from a fresh start, each key pressed again if the game cleared it unread.
    private static void newCareer() {
        GameDriver.start();
        while (GameScreen.dialogOpen) {
            GameDriver.press(GameDriver.BACK);
        }
        while (GameScreen.menuDepth < 0 || GameScreen.menuStack[GameScreen.menuDepth] != 11) {
            GameDriver.press(GameDriver.SELECT);
        }
        while (GameScreen.isClosed) {
            GameDriver.pressListKey(8);
        }
    }
}
