/*
 * Drives one career through the game in a fixed order, and each test starts from the state the
 * previous one left: NAME_ASCENDING makes the letter prefixes the run order. The tests press keys
 * through GameDriver, wait on GameScreen's static fields and read the savegame record store
 * directly. Restarts between tests check that money and a running event survive in the save. The
 * last test cuts the record short to see it rejected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New career, the week hub, leaving and continuing after a restart: one career in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {

    /**
     * Menu id on top of the stack; in the constants' menu table 11 is the hub, 12 this week's
     * activities and 13 an activity's details.
     */
    static int screen() {
        return GameScreen.menuStack[GameScreen.menuDepth];
    }

    @BeforeClass
    public static void startGame() {
        GameDriver.startAtMainMenu();
    }

    @Test
    public void a_newCareerIsResetSavedAndOpensTheHub() throws Exception {
        // Index 297 is item 0's state in the item table at 295 (four shorts per item), so 2 means
        // Continue is hidden and the cursor starts on item 1, New career.
        assertEquals(2, GameScreen.resourceTable[297]);
        assertEquals(1, GameScreen.visibleItems[GameScreen.selectedItem]);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor("the hub", () -> screen() == 11);
        assertEquals(10000, GameScreen.money);
        assertEquals(52, GameScreen.weeksLeft);
        assertEquals(100, GameScreen.energy);
        assertEquals(0, GameScreen.rating);
        assertTrue(GameScreen.messageOpen);
        assertEquals(1, GameScreen.settings[3]);
        // Index 300 is item 1's value, its confirm flag: once a career exists, New career asks
        // first.
        assertEquals(1, GameScreen.resourceTable[300]);
        RecordStore store = RecordStore.openRecordStore("savegame", false);
        assertNotNull(store.getRecord(1));
        store.closeRecordStore();
    }

    @Test
    public void b_hubMessageClosesThenItsListMovesAndOpensActivities() {
        // Key list 8 is confirm in the constants' key table; lists 2 and 0 below are down and up,
        // moving the hub cursor by one row.
        GameDriver.pressListKey(8);
        GameDriver.waitFor("the message to close", () -> !GameScreen.messageOpen);
        assertEquals(11, screen());
        assertEquals(3, GameScreen.pointCount);
        GameDriver.pressListKey(2);
        assertEquals(1, GameScreen.menuCursor);
        GameDriver.pressListKey(0);
        assertEquals(0, GameScreen.menuCursor);
        GameDriver.pressListKey(8);
        GameDriver.waitFor("this week's events", () -> screen() == 12);
        GameDriver.press(GameDriver.BACK);
        GameDriver.waitFor("the hub", () -> screen() == 11);
    }

    @Test
    public void c_backOnTheHubSavesAndLeavesToTheRootWithContinue() {
        // An odd amount, so the next test can tell that the saved career was loaded after the
        // restart.
        GameScreen.money = 12345;
        GameDriver.press(GameDriver.BACK);
        GameDriver.waitFor("the root menu", () -> !GameScreen.inGame && !GameScreen.gameStarted && GameScreen.menuDepth == 0);
        // Leaving shows Continue again (state 0) and makes it the first visible item.
        assertEquals(0, GameScreen.resourceTable[297]);
        assertEquals(0, GameScreen.visibleItems[0]);
    }

    @Test
    public void d_continueAfterARestartLoadsTheCareer() {
        GameDriver.restart();
        GameDriver.toMainMenu();
        assertEquals(12345, GameScreen.money);
        assertEquals(1, GameScreen.resourceTable[300]);
        assertEquals(0, GameScreen.visibleItems[GameScreen.selectedItem]);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor("the hub", () -> screen() == 11);
        assertTrue(GameScreen.messageOpen);
        assertTrue(GameScreen.message.contains("52"));
    }

    @Test
    public void e_aNewCareerOverASavedOneAsksFirst() {
        GameDriver.pressListKey(8);
        GameDriver.press(GameDriver.BACK);
        GameDriver.waitFor("the root menu", () -> !GameScreen.gameStarted && GameScreen.menuDepth == 0);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, GameScreen.visibleItems[GameScreen.selectedItem]);
        GameDriver.press(GameDriver.SELECT);
        assertTrue(GameScreen.dialogOpen);
        assertEquals(GameScreen.strings[198], GameScreen.dialogText);
        // Back answers no: the dialog closes and the saved career's money is untouched.
        GameDriver.press(GameDriver.BACK);
        assertFalse(GameScreen.dialogOpen);
        assertEquals(12345, GameScreen.money);
    }

    @Test
    public void f_anEventLeftRunningIsResumedAfterARestart() {
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor("the hub", () -> screen() == 11 && GameScreen.messageOpen);
        GameDriver.pressListKey(8);
        GameDriver.pressListKey(8);
        GameDriver.waitFor("this week's events", () -> screen() == 12);
        // Forces event 106 into the first list row and its event slot, so the details and the
        // round come from a known event.
        GameScreen.eventIds[0] = GameScreen.menuItems[0] = 106;
        GameDriver.pressListKey(8);
        GameDriver.waitFor("the details", () -> screen() == 13 && GameScreen.messageOpen);
        GameDriver.pressListKey(8);
        GameDriver.waitFor("the tutorial", () -> GameScreen.inGame && GameScreen.messageShown);
        // Dismisses each tutorial message in turn; the countdown only starts once none is showing.
        while (GameScreen.messageShown) {
            GameDriver.okInGame();
        }
        GameDriver.waitFor("the countdown", () -> GameScreen.countdownStart > -1);
        GameDriver.waitFor("the round", () -> GameScreen.countdownStart == -1 && GameScreen.roundStartTime != 999999);

        // Restarting mid-round: the hub then offers the unfinished event with text 204, and
        // confirming enters it again in mode 1.
        GameDriver.restart();
        GameDriver.toMainMenu();
        assertEquals(1, GameScreen.activeItem);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor("the hub", () -> screen() == 11 && GameScreen.messageOpen);
        assertTrue(GameScreen.message.contains(GameScreen.strings[204]));
        GameDriver.pressListKey(8);
        GameDriver.waitFor("the event again", () -> GameScreen.inGame && GameScreen.mode == 1);
    }

    @Test
    public void g_quitCareerInTheInGameMenuAsksThenLeavesToTheRootMenu() {
        // Hiding and showing the canvas interrupts the round and opens the in-game menu, id 2.
        GameScreen.instance.hideNotify();
        GameScreen.instance.showNotify();
        GameDriver.waitFor("the in-game menu", () -> !GameScreen.inGame && GameScreen.menuStack[0] == 2);
        // Four steps down the in-game list (Resume, Abandon, Options, Help, Quit career) reach
        // item 12.
        for (int i = 0; i < 4; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        assertEquals(12, GameScreen.visibleItems[GameScreen.selectedItem]);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(GameScreen.strings[79], GameScreen.dialogText);
        // Select answers yes to text 79.
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor("the root menu", () -> !GameScreen.gameStarted && !GameScreen.inGame && GameScreen.menuDepth == 0);
        assertEquals(0, GameScreen.menuStack[0]);
        assertEquals(0, GameScreen.visibleItems[0]);
    }

    @Test
    public void h_aSaveCutShortIsNotOfferedToContinue() throws Exception {
        RecordStore store = RecordStore.openRecordStore("savegame", false);
        byte[] record = store.getRecord(1);
        // Rewrites record 1 one byte shorter; the load then finds no career, so Continue stays
        // hidden and New career no longer asks.
        store.setRecord(1, record, 0, record.length - 1);
        store.closeRecordStore();
        GameDriver.restart();
        GameDriver.toMainMenu();
        assertEquals(0, GameScreen.resourceTable[300]);
        assertEquals(1, GameScreen.visibleItems[0]);
    }
}
