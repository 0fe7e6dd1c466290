/*
 * Plays one career through several events in a fixed order. The class sorts its tests by name, so
 * a_ to e_ run in turn, and each starts from the screen the one before left. The career and its
 * money are set once before any test. a_ ends inside a command round with its countdown running,
 * which b_ skips with its first key. Rounds are ended early by moving their start or countdown
 * clock back a minute, and toHub steps back to the week hub between events.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules a round's result rests on, over several events of one career. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoundRulesTest {

    @BeforeClass
    public static void startCareer() {
        GameDriver.newCareer();
        GameScreen.money = 1000000;
    }

    @Test
    public void a_eachModeShowsItsOwnTutorialOnce() {
        GameDriver.playEvent(106);
        assertEquals(GameScreen.strings[146], GameScreen.message);
        closeAndSkip();
        // Moving the round's start back a minute lets its time run out at once, so it ends without
        // more keys.
        GameScreen.roundStartTime -= 60000;
        toHub();

        GameDriver.playEvent(107);
        assertTrue(GameScreen.messageShown);
        assertEquals(GameScreen.strings[147], GameScreen.message);
        closeAndSkip();
        // The puzzle ends on its countdown clock instead, so that clock is the one moved back.
        GameScreen.countdownBegan -= 60000;
        toHub();

        // Mode 1's tutorial was already shown in the first event, so play goes straight to the
        // countdown, and b_ goes on from there.
        GameDriver.playEvent(106);
        assertFalse(GameScreen.messageShown || GameScreen.messageOpen);
        assertTrue(GameScreen.countdownStart >= 0);
    }

    @Test
    public void b_aRoundScores100WhenEveryKeyEarns5And0WhenNoneDoes() {
        GameScreen.rating = 50;
        // Skips the countdown a_ left running.
        GameDriver.press(GameDriver.DOWN);
        for (int i = 0; i < 3; i++) {
            GameDriver.hitCommand();
        }
        GameScreen.roundStartTime -= 60000;
        GameDriver.waitFor("the result", () -> GameScreen.roundOver && GameScreen.messageOpen);
        // Three fast hits each grade 0 and earn 5, a score of 100, so the rating rises by 5, from
        // 50 to 55.
        assertEquals(55, GameScreen.rating);
        assertTrue(GameScreen.message.startsWith(GameScreen.strings[169].replace("%1", "")));
        toHub();

        GameDriver.playEvent(106);
        GameDriver.press(GameDriver.DOWN);
        for (int i = 0; i < 2; i++) {
            GameDriver.pressListKey(GameDriver.COMMAND_KEYS[(GameScreen.currentCommand + 1) % 3]);
        }
        GameScreen.roundStartTime -= 60000;
        GameDriver.waitFor("the result", () -> GameScreen.roundOver && GameScreen.messageOpen);
        // Two wrong keys earn nothing, a score of 0, so the rating drops by 10, from 55 to 45.
        assertEquals(45, GameScreen.rating);
        assertTrue(GameScreen.message.startsWith(GameScreen.strings[165].replace("%1", "")));
        toHub();
    }

    @Test
    public void c_aLostRacePaysTheStakeOnceAndScores0() {
        GameDriver.playEvent(109);
        int money = GameScreen.money;
        closeAndSkip();
        GameDriver.hitCommand();
        // With the opponent near the end, it reaches the finish first and the race is lost.
        GameScreen.opponentProgress = 95;
        GameDriver.waitFor("the result", () -> GameScreen.messageOpen);
        assertEquals(money - GameScreen.stake, GameScreen.money);
        // The lost race scores 0 and takes 10 more off the rating, from 45 to 35.
        assertEquals(35, GameScreen.rating);
        assertTrue(GameScreen.message.indexOf(GameScreen.strings[143].substring(0, 8)) > 0);

        // OK in the result's own tick neither closes it nor settles the race again.
        GameScreen.messageTime = GameScreen.tickCount + 60000;
        // messageTime a minute ahead puts this OK inside the result's own tick. The money check
        // below shows the stake is not paid a second time.
        GameDriver.pressListKey(8);
        GameDriver.pause(300);
        assertTrue(GameScreen.messageOpen);
        assertEquals(money - GameScreen.stake, GameScreen.money);
        // Once messageTime is cleared, the result's tick has passed, so the OK from closeResult is
        // taken.
        GameScreen.messageTime = 0;
        GameDriver.closeResult();
    }

    @Test
    public void d_aBonusRunCostsFourWeeksAndGoesOnToItsNextGame() {
        int weeks = GameScreen.weeksLeft;
        GameDriver.playEvent(110);
        assertTrue(GameScreen.sequenceRun);
        assertEquals(77, GameScreen.resourceTable[382]);
        // The bonus run takes its four weeks as soon as it starts.
        assertEquals(weeks - 4, GameScreen.weeksLeft);
        assertEquals(1, GameScreen.mode);
        assertEquals(GameScreen.strings[150], GameScreen.message);
        closeAndSkip();
        GameScreen.roundStartTime -= 60000;
        GameDriver.waitFor("the result", () -> GameScreen.roundOver && GameScreen.messageOpen);
        // Each OK waits until its message has been up for a tick, and the loop stops once the run
        // has moved on from mode 1 to its next game.
        while (GameScreen.mode == 1) {
            GameDriver.okInGame();
        }
        assertEquals(2, GameScreen.sequenceStep);
        assertEquals(GameScreen.strings[71], GameScreen.message);
        assertTrue(GameScreen.inGame);
    }

    @Test
    public void e_aSkillRunCostsItsRoundsInWeeksAndStartsOneOfTheGames() {
        // Abandoned from the in-game menu, the bonus run ends at the week report.
        GameScreen.instance.hideNotify();
        GameScreen.instance.showNotify();
        GameDriver.waitFor("the in-game menu", () -> !GameScreen.inGame && GameScreen.menuStack[0] == 2);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor("the week report", () -> !GameScreen.gameStarted && GameScreen.menuStack[GameScreen.menuDepth] >= 16);
        assertFalse(GameScreen.sequenceRun);
        // Goes through the week report's messages and screens until the hub is back.
        while (GameScreen.messageOpen || GameScreen.menuStack[GameScreen.menuDepth] != 11) {
            GameDriver.pressListKey(8);
        }
        int weeks = GameScreen.weeksLeft;
        GameDriver.playEvent(111);
        assertTrue(GameScreen.randomRun);
        assertEquals(2, GameScreen.goal);
        assertEquals(75, GameScreen.resourceTable[382]);
        // With a goal of 2 rounds, two weeks are taken.
        assertEquals(weeks - 2, GameScreen.weeksLeft);
        assertEquals(1, GameScreen.randomRound);
        assertEquals(GameScreen.randomStep, GameScreen.mode);
        assertEquals(GameScreen.strings[151], GameScreen.message);
    }

    // Closes the tutorial, then any key skips the countdown.
    private static void closeAndSkip() {
        GameDriver.closeMessages();
        GameDriver.press(GameDriver.DOWN);
    }

    // Waits for the result, closes it and steps through the week report back to the hub.
    private static void toHub() {
        GameDriver.waitFor("the result", () -> GameScreen.roundOver && GameScreen.messageOpen);
        // Keeps pressing OK through the result, its messages and the week report until the hub is
        // up with no message open.
        while (GameScreen.inGame || GameScreen.messageOpen || GameScreen.menuStack[GameScreen.menuDepth] != 11) {
            GameDriver.pressListKey(8);
        }
    }
}
