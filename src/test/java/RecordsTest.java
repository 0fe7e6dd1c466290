import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The records table "4200" and its page, and the name entry of a new high score. */
public class RecordsTest {

    @Test
    public void recordsPageThenANewHighScoreIsNamedAndKept() throws Exception {
        // A fresh store gets the default table, shown as the Records page.
        GameDriver.startAtMainMenu();
        assertEquals(1800000, GameScreen.scoreTable[0]);
        assertEquals(100000, GameScreen.scoreTable[9]);
        assertEquals(1, GameScreen.scoreTable[10]);
        assertEquals("Ann", GameScreen.scoreNames[0]);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(18, GameScreen.menuStack[1]);
        assertEquals(1, GameScreen.menuType);
        assertTrue(GameScreen.maxScroll > 0);
        GameDriver.press(GameDriver.BACK);

        // A new career rests its last week with a fortune: screen 16 ends the career.
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor("the week hub", () -> GameScreen.menuStack[GameScreen.menuDepth] == 11);
        GameDriver.press(GameDriver.SELECT);
        GameScreen.weeksLeft = 1;
        GameScreen.energy = 50;
        GameScreen.money = 3000000;
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(16, GameScreen.menuStack[GameScreen.menuDepth]);
        for (int i = 0; i < 20 && !GameScreen.inputActive; i++) {
            GameDriver.press(GameDriver.SELECT);
        }
        assertTrue(GameScreen.inputActive);
        int total = GameScreen.buildingWorth + GameScreen.money + GameScreen.balanceStep;

        // Multi-tap: 2 2 -> B; right ends it, 2 -> A; after a second 2 starts anew; back deletes.
        type('2', '2', GameDriver.RIGHT, '2');
        assertEquals("BA", GameScreen.enteredText);
        GameDriver.pause(1100);
        type('2', '9', GameDriver.BACK);
        assertEquals("BAA", GameScreen.enteredText);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor("the end of the entry", () -> !GameScreen.inputActive);
        assertEquals("BAA", GameScreen.scoreNames[0]);
        assertEquals(total, GameScreen.scoreTable[0]);
        assertEquals("Ann", GameScreen.scoreNames[1]);
        GameDriver.waitFor("the root menu", () -> !GameScreen.gameStarted && GameScreen.menuStack[0] == 0);

        // The table is stored: its first name follows the 50 ints of record "4200".
        RecordStore store = RecordStore.openRecordStore("4200", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        in.skipBytes(200);
        assertEquals("BAA", in.readUTF());
    }

    private static void type(int... keys) {
        for (int key : keys) {
            GameDriver.press(key);
        }
    }
}
