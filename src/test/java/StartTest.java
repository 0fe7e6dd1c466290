/*
 * Starts the game from nothing, checks the loaded resource and string tables, then answers the
 * sound question with SELECT. A second SELECT, sent only once the intro can be dismissed, must
 * leave a non-empty root menu at depth 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void loadingEndsInTheSoundQuestionThenTheMainMenu() {
        GameDriver.start();
        assertTrue(GameScreen.initialized && GameScreen.startupDone);
        assertEquals(383, GameScreen.resourceTable.length);
        assertNotNull(GameScreen.strings[566]);
        assertFalse(GameScreen.inGame);

        GameDriver.press(GameDriver.SELECT);
        // The SELECT that answers the sound question is expected to store 1 in settings slot 0.
        assertEquals(1, GameScreen.settings[0]);
        GameDriver.waitFor("the intro", () -> GameScreen.popupDismissable);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor("the root menu", () -> !GameScreen.introScreen);
        assertEquals(0, GameScreen.menuDepth);
        assertEquals(0, GameScreen.menuStack[0]);
        assertTrue(GameScreen.itemCount > 0);
    }
}
