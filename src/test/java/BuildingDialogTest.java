import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The building dialog of the map, on one career in order: buying, levels, refusals. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BuildingDialogTest {

    static void ok() {
        GameDriver.pressListKey(8);
    }

    // The level stored in slot 0 of building kind 15, from the 3-bit cells after the 40 owned bits.
    static int level15() {
        return GameScreen.saveData[(40 + 15 * 21) >> 3] >> 3 & 7;
    }

    static boolean owned(byte[] data, int kind) {
        return (data[kind >> 3] & 1 << (kind & 7)) != 0;
    }

    /** Puts the cross on record r of the map in phase 2 and opens its dialog with OK. */
    static void open(int r) {
        GameDriver.waitFor("the map", () -> GameScreen.phaseState == 2 && GameScreen.dialogPhase == -1 && !GameScreen.zooming);
        MapTest.aimAt(r);
        ok();
        GameDriver.waitFor("the dialog", () -> GameScreen.dialogPhase == 0);
    }

    @BeforeClass
    public static void enterMap() {
        MapTest.enterMap();
        ok();
    }

    @Test
    public void a_buyingABuildingTakesItsPriceOwnsItAndSavesTheCareer() throws Exception {
        open(15);
        assertTrue(GameScreen.messageOpen && GameScreen.message.contains("5,000"));
        ok();
        assertEquals(5000, GameScreen.money);
        assertTrue(owned(GameScreen.saveData, 15));
        assertEquals(600, GameScreen.baseBudget);
        assertEquals(2600, GameScreen.balanceStep);
        assertEquals(12 * 5000, GameScreen.buildingWorth);
        RecordStore store = RecordStore.openRecordStore("savegame", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        in.readUTF();
        in.readInt();
        assertEquals(5000, in.readInt());
        byte[] saved = new byte[110];
        in.skipBytes(18 * 4);
        in.readFully(saved);
        assertTrue(owned(saved, 15));
        ok();
    }

    @Test
    public void b_levelsAreBoughtChangedAndSoldForTheirPricesAndRefunds() {
        // The slot's first level for 1000, a change to the second for 3000 less 25% of 1000 back.
        ok();
        ok();
        ok();
        assertEquals(4000, GameScreen.money);
        assertEquals(1, level15());
        assertEquals(650, GameScreen.baseBudget);
        ok();
        ok();
        GameDriver.pressListKey(2);
        ok();
        assertTrue(GameScreen.message.contains("250"));
        ok();
        assertEquals(1250, GameScreen.money);
        assertEquals(2, level15());
        assertEquals(12 * 5000 + 3000, GameScreen.buildingWorth);
        // The sale gives back 25% of 3000 and takes the level's points and bonus back.
        ok();
        ok();
        GameDriver.pressListKey(2);
        ok();
        ok();
        assertEquals(2000, GameScreen.money);
        assertEquals(0, level15());
        assertEquals(600, GameScreen.baseBudget);
        assertEquals(2600, GameScreen.balanceStep);
        ok();
    }

    @Test
    public void c_tooLittleMoneyOrWorthIsRefusedWithItsMessage() {
        // A level dearer than the money.
        GameDriver.pressListKey(2);
        ok();
        assertTrue(GameScreen.message.contains("1,000 more"));
        ok();
        assertEquals(0, level15());
        GameDriver.press(GameDriver.BACK);
        GameDriver.press(GameDriver.BACK);
        // A building dearer than the money: OK closes the dialog.
        open(16);
        assertTrue(GameScreen.message.contains("3,000 more"));
        ok();
        assertEquals(-1, GameScreen.dialogPhase);
        assertFalse(owned(GameScreen.saveData, 16));
        // A room of building 36 below the worth it needs.
        open(36);
        ok();
        assertTrue(GameScreen.message.contains("150,000"));
        ok();
        GameDriver.press(GameDriver.BACK);
        // A slot whose first level is dearer than the money.
        GameScreen.money = 500;
        open(15);
        ok();
        assertTrue(GameScreen.message.startsWith("Not enough money"));
        assertEquals(500, GameScreen.money);
        assertEquals(0, GameScreen.dialogPhase);
    }
}
