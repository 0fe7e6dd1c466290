/*
 * Plays one career through a fixed sequence: the hub, this week's events, starting an event,
 * abandoning it, the week report, resting and the career's end. NAME_ASCENDING makes the letter
 * prefixes set the run order. Every test relies on the static GameScreen state and the screen the
 * previous test left behind. Tests force a branch by writing GameScreen fields such as energy,
 * weeksLeft or eventIds directly. They then confirm with list key 8 and poll flags through
 * GameDriver.waitFor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** This week's events, starting one, resting, the week report: one career in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WeekTest {

    /**
     * The top of menuStack, at index menuDepth, is the screen currently shown, such as 11 for the
     * hub or 12 for the events list.
     */
    static int screen() {
        return GameScreen.menuStack[GameScreen.menuDepth];
    }

    static void ok() {
        GameDriver.pressListKey(8);
    }

    // Closes the message of a career screen with the game's OK.
    static void closeMessage() {
        ok();
        GameDriver.waitFor("the message to close", () -> !GameScreen.messageOpen);
    }

    @BeforeClass
    public static void startCareer() {
        GameDriver.startAtMainMenu();
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor("the hub", () -> screen() == 11 && GameScreen.messageOpen);
        closeMessage();
    }

    @Test
    public void a_eventsAreMadeOncePerWeek() {
        ok();
        GameDriver.waitFor("this week's events", () -> screen() == 12);
        // The first visit builds the list for week 52, and every listed id falls in 106 to 115.
        assertEquals(52, GameScreen.eventsWeek);
        assertTrue(GameScreen.eventCount >= 2);
        for (int i = 0; i < GameScreen.eventCount; i++) {
            assertTrue(GameScreen.eventIds[i] >= 106 && GameScreen.eventIds[i] <= 115);
        }
        GameDriver.press(GameDriver.BACK);
        GameDriver.waitFor("the hub", () -> screen() == 11);
        // Lowering weeksLeft to 51 before returning makes the next visit report week 51, so the
        // list follows the current week.
        GameScreen.weeksLeft = 51;
        ok();
        GameDriver.waitFor("this week's events", () -> screen() == 12);
        assertEquals(51, GameScreen.eventsWeek);
    }

    @Test
    public void b_tooLittleEnergyOrTooFewWeeksAreRefused() {
        // With energy at 5, confirming opens message 82 and stays on screen 12 instead of moving
        // on.
        GameScreen.energy = 5;
        ok();
        assertTrue(GameScreen.messageOpen);
        assertEquals(GameScreen.strings[82], GameScreen.message);
        closeMessage();
        assertEquals(12, screen());
        GameScreen.energy = 100;
        GameScreen.weeksLeft = 3;
        // Writing both eventIds[0] and menuItems[0] makes the confirmed entry event 110, which is
        // refused with message 33 when only 3 weeks are left.
        GameScreen.eventIds[0] = GameScreen.menuItems[0] = 110;
        ok();
        assertEquals(GameScreen.strings[33], GameScreen.message);
        closeMessage();
        assertEquals(12, screen());
        // Restores 51 weeks so the next test can start an event.
        GameScreen.weeksLeft = 51;
    }

    @Test
    public void c_anEventsDetailsStartItsGameAndTheWeek() {
        GameScreen.eventIds[0] = GameScreen.menuItems[0] = 106;
        ok();
        GameDriver.waitFor("the details", () -> screen() == 13 && GameScreen.messageOpen);
        // Money is read before the second confirm so its drop can be checked afterwards.
        int money = GameScreen.money;
        ok();
        GameDriver.waitFor("the game", () -> GameScreen.inGame);
        assertEquals(1, GameScreen.mode);
        // Starting from the 100 set in the previous test, the event costs 10 energy, one week (51
        // to 50) and 2500 money.
        assertEquals(90, GameScreen.energy);
        assertEquals(76, GameScreen.resourceTable[382]);
        assertEquals(50, GameScreen.weeksLeft);
        assertEquals(money - 2500, GameScreen.money);
    }

    @Test
    public void d_abandonInTheInGameMenuEndsTheEventAtTheRatingChangeThenTheWeekReport() {
        GameScreen.rating = 25;
        GameScreen.ratingTrend = 1;
        // Hiding then showing the screen takes the game out of play and into the in-game menu,
        // whose root entry is screen 2.
        GameScreen.instance.hideNotify();
        GameScreen.instance.showNotify();
        GameDriver.waitFor("the in-game menu", () -> !GameScreen.inGame && GameScreen.menuStack[0] == 2);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(21, GameScreen.visibleItems[GameScreen.selectedItem]);
        GameDriver.press(GameDriver.SELECT);
        assertTrue(GameScreen.dialogOpen);
        // The first SELECT on item 21 only opens a dialog, and this second SELECT confirms it.
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor("the rating change", () -> screen() == 17 && !GameScreen.gameStarted);
        assertEquals(0, GameScreen.activeItem);
        // Message 50 has its %1 replaced by string 26.
        assertEquals(GameScreen.strings[50].replace("%1", GameScreen.strings[26]), GameScreen.message);
        ok();
        GameDriver.waitFor("the week report", () -> screen() == 16);
        ok();
        assertTrue(GameScreen.introDone);
    }

    @Test
    public void e_theWeekReportWarnsStepByStepThenReturnsToTheHub() {
        // Each confirm on the week report shows one warning: first low stamina with message 80,
        // then low balance, and only the third returns to the hub.
        GameScreen.energy = 5;
        ok();
        assertTrue(GameScreen.lowStaminaWarned);
        assertEquals(GameScreen.strings[80], GameScreen.message);
        ok();
        assertTrue(GameScreen.lowBalanceWarned);
        ok();
        GameDriver.waitFor("the hub", () -> screen() == 11);
    }

    @Test
    public void f_restingIsRefusedWhenFitElseEndsTheWeek() {
        // List key 2 picks resting, which is refused at energy 80 with message 57.
        GameDriver.pressListKey(2);
        GameScreen.energy = 80;
        ok();
        assertEquals(GameScreen.strings[57], GameScreen.message);
        closeMessage();
        GameDriver.pressListKey(2);
        GameScreen.energy = 50;
        int money = GameScreen.money, weeks = GameScreen.weeksLeft;
        ok();
        GameDriver.waitFor("the rest question", () -> screen() == 15);
        ok();
        GameDriver.waitFor("the week report", () -> screen() == 16);
        assertEquals(weeks - 1, GameScreen.weeksLeft);
        assertEquals(money - 2500, GameScreen.money);
        // Resting from 50 energy adds 5, giving 55, and costs one week and 2500 money.
        assertEquals(55, GameScreen.energy);
    }

    @Test
    public void g_noWeeksLeftEndsTheCareerAtTheRootWithoutContinue() {
        GameScreen.weeksLeft = 0;
        ok();
        // With no weeks left, confirming at the hub ends the career with no high-score rank, which
        // is -1.
        assertTrue(GameScreen.careerOver && GameScreen.summaryPending);
        assertEquals(-1, GameScreen.highScoreRank);
        assertEquals(GameScreen.strings[55], GameScreen.message);
        ok();
        assertTrue(GameScreen.bannerActive);
        // The banner appears on one confirm and goes on the next, and a further confirm reaches
        // the root menu.
        ok();
        assertFalse(GameScreen.bannerActive);
        ok();
        GameDriver.waitFor("the root menu", () -> GameScreen.menuDepth == 0 && !GameScreen.gameStarted && !GameScreen.inGame);
        assertEquals(2, GameScreen.resourceTable[297]);
        assertEquals(0, GameScreen.resourceTable[300]);
    }
}
