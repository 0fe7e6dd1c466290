import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The map of buildings (mode 5) from the week hub: its phases, its keys and the way back. */
public class MapTest {

    /** A new career, the hub's first message closed, its special action (item 96): the map opens. */
    static void enterMap() {
        GameDriver.startAtMainMenu();
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor("the hub", () -> GameScreen.menuStack[GameScreen.menuDepth] == 11);
        GameDriver.pressListKey(8);
        GameDriver.waitFor("the hub's message to close", () -> !GameScreen.messageOpen);
        GameDriver.pressListKey(2);
        GameDriver.pressListKey(2);
        GameDriver.pressListKey(8);
        GameDriver.waitFor("the map", () -> GameScreen.inGame && GameScreen.mode == 5);
    }

    /** Once the zoom's pan has stopped, puts the cross on the centre of record r. */
    static void aimAt(int r) {
        GameDriver.waitFor("the pan to end", () -> GameScreen.panDone && !GameScreen.zooming);
        int k = 2;
        for (int i = 0; i < r; i++) {
            k += 6 + 3 * Math.max(GameScreen.entityData[k + 1], 0);
        }
        GameScreen.panX = -((GameScreen.entityData[k + 2] + (GameScreen.entityData[k + 4] - 0x20000 >> 1) - GameScreen.boundsCenterX) >> 16) * 20;
        GameScreen.panY = -((GameScreen.entityData[k + 3] + (GameScreen.entityData[k + 5] - 0x20000 >> 1) - GameScreen.boundsCenterY) >> 16) * 20;
        GameDriver.waitFor("record " + r + " under the cross", () -> GameScreen.currentRecord == r);
    }

    @Test
    public void theMapPansZoomsMovesOpensABuildingAndBackLeavesToTheHub() {
        enterMap();
        assertEquals(1, GameScreen.phaseState);
        assertTrue(GameScreen.messageOpen);
        // The starting buildings (kinds 0..9 and 36) are owned, the others not.
        assertTrue((GameScreen.saveData[1] & 2) != 0 && (GameScreen.saveData[4] & 16) != 0);
        assertEquals(0, GameScreen.saveData[1] & 4);

        GameDriver.pressListKey(8);
        assertEquals(2, GameScreen.phaseState);
        assertFalse(GameScreen.messageOpen || GameScreen.overview);
        aimAt(1);
        int x = GameScreen.panX;
        GameDriver.pressListKey(6);
        assertTrue(GameScreen.panX < x);
        aimAt(1);

        GameDriver.pressListKey(8);
        assertEquals(3, GameScreen.phaseState);
        GameDriver.waitFor("the building dialog", () -> GameScreen.dialogPhase == 0);
        assertEquals(1, GameScreen.buildingType);
        GameDriver.press(GameDriver.BACK);
        assertEquals(-1, GameScreen.dialogPhase);
        assertEquals(2, GameScreen.phaseState);

        GameDriver.waitFor("the zoom out", () -> !GameScreen.zooming);
        GameDriver.press(GameDriver.BACK);
        GameDriver.waitFor("the hub", () -> !GameScreen.inGame && GameScreen.menuStack[GameScreen.menuDepth] == 11);
        assertEquals(-1, GameScreen.phaseState);
    }
}
