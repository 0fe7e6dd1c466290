import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A pause while an event is played leads to the in-game menu; Resume goes on playing. */
public class PauseTest {

    @Test
    public void pauseWhilePlayingOpensTheInGameMenuAndResumeContinues() {
        // A pause ends the intro; the first select after it starts a new career.
        GameDriver.start();
        GameDriver.press(GameDriver.BACK);
        GameDriver.waitFor("the intro", () -> GameScreen.popupDismissable);
        GameScreen.instance.hideNotify();
        GameScreen.instance.showNotify();
        GameDriver.waitFor("the root menu", () -> !GameScreen.introScreen && GameScreen.itemCount > 0);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor("the week hub", () -> GameScreen.menuStack[GameScreen.menuDepth] == 11);
        // Activities, the first event, confirmed through its messages and countdown.
        for (int i = 0; i < 12 && !(GameScreen.inGame && GameScreen.countdownStart == -1 && !GameScreen.messageOpen); i++) {
            GameDriver.press(GameDriver.SELECT);
        }
        assertTrue(GameScreen.inGame && GameScreen.mode >= 1 && GameScreen.mode <= 4);
        int mode = GameScreen.mode;

        // The MIDlet's pause (hideNotify) stops the sound and holds the loop; its resume brings up
        // the in-game menu.
        GameScreen.soundPriority = 200;
        GameScreen.midlet.pauseApp();
        assertTrue(GameScreen.hidden);
        assertEquals(0, GameScreen.soundPriority);
        GameScreen.midlet.startApp();
        GameDriver.waitFor("the in-game menu", () -> !GameScreen.inGame && GameScreen.menuStack[0] == 2);
        assertEquals(0, GameScreen.menuDepth);
        assertEquals(11, GameScreen.visibleItems[GameScreen.selectedItem]);
        int tick = GameScreen.tickCount;
        GameDriver.pause(1200);
        assertEquals(tick, GameScreen.tickCount);

        // Resume (select on item 11) goes back to the same game, its clock running on from there.
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor("the game", () -> GameScreen.inGame);
        assertTrue(GameScreen.gameStarted);
        assertEquals(mode, GameScreen.mode);
        GameDriver.waitFor("the clock", () -> GameScreen.tickCount > tick);
        assertTrue(GameScreen.tickCount - tick < 1000);

        // The canvas's own hide and show do the same; back on the in-game menu resumes too.
        GameScreen.instance.hideNotify();
        GameScreen.instance.showNotify();
        GameDriver.waitFor("the in-game menu", () -> !GameScreen.inGame);
        GameDriver.press(GameDriver.BACK);
        GameDriver.waitFor("the game", () -> GameScreen.inGame);
        assertFalse(GameScreen.hidden);
        assertEquals(mode, GameScreen.mode);
    }
}
