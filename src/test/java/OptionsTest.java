import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The options record "ropt", the sound question and the Sound/Vibration toggles. */
public class OptionsTest {

    @Test
    public void optionsStartWithDefaultsToggleAndPersist() throws Exception {
        GameDriver.start();
        // A fresh store: defaults, sound forced off, nothing written yet.
        assertArrayEquals(new byte[] {0, 1, 0, 0}, GameScreen.settings);
        assertEquals(null, ropt());

        // Back on the sound question leaves sound off; the intro follows.
        GameDriver.press(GameDriver.BACK);
        assertFalse(GameScreen.dialogOpen);
        assertEquals(0, GameScreen.settings[0]);
        GameDriver.waitFor("the intro", () -> GameScreen.popupDismissable);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor("the root menu", () -> !GameScreen.introScreen && GameScreen.itemCount > 0);

        // Root (Continue hidden): New career, Records, Options -> the options list.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(4, GameScreen.menuStack[GameScreen.menuDepth]);
        assertEquals(6, GameScreen.visibleItems[0]);

        // Each toggle flips its setting and writes the record at once.
        GameDriver.press(GameDriver.SELECT);
        assertArrayEquals(new byte[] {1, 1, 0, 0}, ropt());
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SELECT);
        assertArrayEquals(new byte[] {1, 0, 0, 0}, ropt());

        // The next start reads the record back, sound forced off.
        GameDriver.restart();
        assertArrayEquals(new byte[] {0, 0, 0, 0}, GameScreen.settings);
    }

    private static byte[] ropt() throws Exception {
        String[] names = RecordStore.listRecordStores();
        if (names == null || !java.util.Arrays.asList(names).contains("ropt")) {
            return null;
        }
        RecordStore store = RecordStore.openRecordStore("ropt", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }
}
