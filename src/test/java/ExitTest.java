import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Exit asks; no returns to the menu, yes ends the MIDlet and saves the options. */
public class ExitTest {

    @Test
    public void exitAsksThenNoReturnsAndYesEndsTheMidlet() throws Exception {
        GameDriver.start();
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor("the intro", () -> GameScreen.popupDismissable);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor("the root menu", () -> !GameScreen.introScreen && GameScreen.itemCount > 0);

        // Back on the root asks Exit?; no closes the question and keeps the menu.
        GameDriver.press(GameDriver.BACK);
        assertTrue(GameScreen.dialogOpen);
        assertEquals(5, GameScreen.dialogItem);
        GameDriver.press(GameDriver.BACK);
        assertFalse(GameScreen.dialogOpen);
        assertEquals(0, GameScreen.menuStack[GameScreen.menuDepth]);
        assertTrue(GameScreen.thread.isAlive());

        // The Exit entry asks too; yes stops the loop, saves the options and destroys the MIDlet.
        Thread loop = GameScreen.thread;
        GameDriver.press(GameDriver.UP);
        assertEquals(5, GameScreen.visibleItems[GameScreen.selectedItem]);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(5, GameScreen.dialogItem);
        GameScreen.instance.keyPressed(GameDriver.SELECT);
        loop.join(10000);
        assertFalse(loop.isAlive());
        assertNull(GameScreen.thread);
        assertNull(MainMidlet.app);
        RecordStore store = RecordStore.openRecordStore("ropt", false);
        assertArrayEquals(new byte[] {1, 1, 0, 0}, store.getRecord(1));
        store.closeRecordStore();
    }
}
