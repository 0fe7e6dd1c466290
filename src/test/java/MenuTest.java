import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The intro, the root menu and its pages, the help text page. */
public class MenuTest {

    @Test
    public void introEndsThenTheMenusAndPagesWork() {
        // A key outside the intro's list leaves it running; it ends by itself into the root menu
        // (and releases its own key: the select below must not be dropped as held).
        GameDriver.start();
        GameDriver.press(GameDriver.BACK);
        GameDriver.waitFor("the intro", () -> GameScreen.popupDismissable);
        GameDriver.press(GameDriver.UP);
        assertTrue(GameScreen.introScreen);
        GameDriver.waitFor("the root menu", () -> !GameScreen.introScreen && GameScreen.menuDepth == 0 && GameScreen.itemCount == 6);
        assertEquals(0, GameScreen.menuStack[0]);

        // Continue (item 0) is hidden without a saved career; moving wraps and skips a grey item.
        assertEquals(6, GameScreen.itemCount);
        assertArrayEquals(new int[] {1, 7, 2, 3, 4, 5}, java.util.Arrays.copyOf(GameScreen.visibleItems, 6));
        GameDriver.press(GameDriver.UP);
        assertEquals(5, GameScreen.selectedItem);
        GameDriver.press(GameDriver.DOWN);
        GameScreen.resourceTable[295 + 7 * 4 + 2] = 1;
        GameDriver.press(GameDriver.DOWN);
        GameScreen.resourceTable[295 + 7 * 4 + 2] = 0;
        assertEquals(2, GameScreen.selectedItem);

        // Help opens a text page that scrolls a page at a time within its bounds; back returns to
        // the root with Help still selected.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(3, GameScreen.menuStack[1]);
        assertEquals(1, GameScreen.menuType);
        int page = GameScreen.linesPerPage;
        assertTrue(page > 0 && GameScreen.maxScroll > page);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(page, GameScreen.scrollPos);
        for (int i = 0; i < 5; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        assertEquals(GameScreen.maxScroll, GameScreen.scrollPos);
        for (int i = 0; i < 6; i++) {
            GameDriver.press(GameDriver.UP);
        }
        assertEquals(0, GameScreen.scrollPos);
        GameDriver.press(GameDriver.BACK);
        assertEquals(0, GameScreen.menuDepth);
        assertEquals(3, GameScreen.selectedItem);
        assertEquals(0, GameScreen.menuType);
    }
}
