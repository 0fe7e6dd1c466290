import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.TimeZone;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {
    public static short[][] shortTables;
    public static int[] gameValues = new int[161];
    public static int mode;
    public static int[] valueTable;
    public static int counter = 0;
    public static int phase;
    public static byte[][] byteTables;
    public static PlayerListener emptyPlayerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object data) {}
    };
    public static Font boldMediumFont = Font.getFont(64, 1, 0);
    public static int textOffset;
    public static int pendingAction = -1;
    public static int pendingTarget = -1;
    public static int elapsedTime;
    public static int frameTime;
    public static boolean selectionChanged;
    public static int selectionTime;
    public static boolean dataLoaded;
    public static int tickTime;
    public static int updateTime;
    public static int waitTime;
    public static byte[] optionFlags;
    // Menu tables: menu offsets at 276, menu definitions at 201, entries (4 shorts each) at 295
    public static short[] menuData;
    public static boolean overlayHidden;
    public static int offsetY;
    public static String[] texts = new String[567];
    public static int status = 0;
    public static Graphics graphics;
    public static boolean initialized = false;
    public static ByteArrayOutputStream saveBuffer;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream loadBuffer;
    public static DataInputStream loadInput;
    public static boolean inGame;
    public static int activeIndex;
    public static boolean menuVisible;
    public static boolean inputLocked;
    public static boolean popupActive;
    public static boolean textViewActive;
    public static boolean popupDismissable;
    public static int baseValue;
    /**
     * menuStack and selectionStack limit nesting to 5 levels.
     */
    public static int[] menuStack = new int[5];
    public static int[] selectionStack = new int[5];
    public static int[] visibleItems = new int[8];
    public static int menuDepth;
    public static int selectedItem;
    public static int itemCount;
    public static int menuType;
    public static int firstVisible;
    public static int scrollPos;
    public static int visibleRows;
    public static int pageIndex;
    public static int loadedTable;
    // 10 entries: scores, ranks, levels, timestamps and owner ids, 10 ints each
    public static int[] scoreTable;
    // 10 player names followed by 10 notes
    public static String[] scoreNames;
    public static short[] lineTops = new short[250];
    public static short[] lineEnds = new short[250];
    public static int textRows;
    public static int lineCount;
    public static int pageHeight;
    public static int linesPerPage;
    public static int layoutLines;
    public static int pageCount;
    public static int maxScroll;
    public static int animFrame;
    public static int animTimer;
    public static int pageStartLine;
    public static int dateSeconds;
    public static int dateDay;
    public static int dateMonth;
    public static int dateYear;
    public static String pendingText;
    /**
     * A value of -1 marks the offset as not yet computed.
     */
    public static int timeZoneOffset;
    public static byte[] recordBuffer;

    private static void handleMenuKeys(int keys) {
        if (inputLocked) {
            return;
        }
        if (textViewActive) {
            if (keyMatches(keys, 262160)) {
                doMenuAction(14, 1);
            }
            if (keyMatches(keys, 59)) {
                doMenuAction(15, 1);
            }
            if (keyMatches(keys, 131084) && --pageIndex < 0) {
                pageIndex = 0;
            }
            // Paging forward stops at the last page, pageCount - 1.
            if (keyMatches(keys, 131086) && ++pageIndex >= pageCount - 1) {
                pageIndex = pageCount - 1;
            }
            return;
        }
        if (popupActive) {
            if (popupDismissable && keyMatches(keys, 327702)) {
                popupActive = false;
                restoreScreen();
                refreshScreen();
            }
            return;
        }
        switch (menuType) {
            case 0:
                {
                    int step = 0;
                    if (keyMatches(keys, 131084)) {
                        step = -1;
                    }
                    if (keyMatches(keys, 131086)) {
                        step = 1;
                    }
                    // Move the cursor, wrapping around and skipping disabled entries
                    while (step != 0) {
                        selectionChanged = true;
                        selectionTime = frameTime;
                        selectedItem += step;
                        if (selectedItem < 0) {
                            selectedItem = itemCount - 1;
                        }
                        if (selectedItem >= itemCount) {
                            selectedItem = 0;
                        }
                        // The loop stops only on an entry with state 0, so the visible list needs
                        // at least one such entry.
                        if (menuData[295 + (visibleItems[selectedItem] * 4 + 2)] == 0) {
                            step = 0;
                        }
                    }
                    int item = visibleItems[selectedItem];
                    if (!keyMatches(keys, 262160) && !keyMatches(keys, 131099) && !keyMatches(keys, 131101)) {
                        break;
                    }
                    int actionMode = 1;
                    // Key 262160 gives mode 1, 131099 mode 2 and 131101 mode 3; the first match
                    // wins.
                    if (!keyMatches(keys, 262160)) {
                        if (keyMatches(keys, 131099)) {
                            actionMode = 2;
                        } else if (keyMatches(keys, 131101)) {
                            actionMode = 3;
                        }
                    }
                    doMenuAction(item, actionMode);
                    break;
                }
            case 1:
                if (keyMatches(keys, 131086)) {
                    scrollPos += linesPerPage;
                }
                if (keyMatches(keys, 131084)) {
                    scrollPos -= linesPerPage;
                }
                // The upper clamp runs first, so a negative maxScroll still leaves scrollPos at 0.
                if (scrollPos > maxScroll) {
                    scrollPos = maxScroll;
                }
                if (scrollPos < 0) {
                    scrollPos = 0;
                }
                break;
            case 2:
                handleCustomMenuKeys(keys, menuStack[menuDepth]);
                if (keyMatches(keys, 131084) || keyMatches(keys, 131086)) {
                    selectionChanged = true;
                    selectionTime = frameTime;
                }
                // Custom menus return here, so the shared back-key handling below never runs for
                // them.
                return;
            default:
                break;
        }
        // Back closes the root menu with action 11 in game or 5 otherwise. Deeper levels use
        // action 13.
        if (keyMatches(keys, 59)) {
            if (menuDepth == 0) {
                if (inGame) {
                    doMenuAction(11, 1);
                } else {
                    doMenuAction(5, 1);
                }
                return;
            }
            doMenuAction(13, 1);
        }
    }

    private static void resetMenuStack() {
        // -1 marks an empty stack, so the first pushMenu lands at depth 0.
        menuDepth = -1;
    }

    private static void buildMenu() {
        int menuId = menuStack[menuDepth];
        // menuData[276 + id] is an offset into the definitions at 201. A definition holds its type
        // at +0 and, for list menus, an entry count at +2 with entry ids from +3.
        short menuOffset = menuData[276 + menuId];
        menuType = menuData[201 + menuOffset];
        itemCount = 0;
        firstVisible = 0;
        if (menuType == 0) {
            int firstEnabled = -1;
            // Entries of -1 and entries in state 2 are left out. visibleItems holds 8, so at most
            // 8 entries can be visible.
            for (int k = 3; k < menuData[201 + (menuOffset + 2)] + 3; k++) {
                short entry;
                // State 2 hides an entry, state 0 marks it selectable
                if ((entry = menuData[201 + (menuOffset + k)]) != -1 && menuData[295 + (entry * 4 + 2)] != 2) {
                    visibleItems[itemCount] = entry;
                    if (firstEnabled == -1 && menuData[295 + (entry * 4 + 2)] == 0) {
                        firstEnabled = itemCount;
                    }
                    itemCount++;
                }
            }
            // selectedItem may come from popMenu. If it lands on an entry that isn't selectable,
            // the cursor moves to the first entry with state 0.
            if (menuData[295 + (visibleItems[selectedItem] * 4 + 2)] != 0 && firstEnabled > -1) {
                selectedItem = firstEnabled;
            }
            return;
        }
        if (menuType == 1) {
            String text = "";
            short source = menuData[201 + (menuOffset + 2)];
            short textId = menuData[201 + (menuOffset + 3)];
            switch (source) {
                case 1:
                    text = texts[textId];
                    if (menuId == 3) {
                        text = new StringBuffer().append(text).append("\n\n").append(texts[186]).toString();
                    }
                    break;
                case 2:
                    if (textId < 256) {
                        text = formatScoreTable(textId);
                    }
                    break;
                case 3:
                    if (textId < 256) {
                        text = getTableText(textId);
                    }
                    break;
                default:
                    break;
            }
            // Text pages are laid out 122 pixels wide and 114 high.
            layoutText(0, text, 122, 114, false);
            scrollPos = 0;
            // A text menu counts as a single item.
            itemCount++;
            return;
        }
        if (menuType == 2) {
            initCustomMenu(menuId);
        }
    }

    private static void pushMenu(int menuId) {
        if (menuDepth >= 0) {
            // The current level's cursor is saved before descending, so popMenu can restore it.
            // Depth -1 means the stack is empty.
            selectionStack[menuDepth] = selectedItem;
        }
        menuDepth++;
        menuStack[menuDepth] = menuId;
        selectedItem = 0;
        buildMenu();
    }

    private static void popMenu() {
        // This needs menuDepth >= 1; popping the root would index selectionStack at -1.
        menuDepth--;
        selectedItem = selectionStack[menuDepth];
        buildMenu();
    }

    private static void drawScrollArrows(boolean up, boolean down) {
        if (overlayHidden) {
            return;
        }
        // Shift binds looser than subtraction, so this is (1 + font height) >> 1; a 12-pixel font
        // gives 6, putting centerY at 170.
        int arrowHeight = 176 - (175 - getFontHeight(1024)) >> 1;
        int centerY = 176 - arrowHeight;
        int halfWidth = arrowHeight;
        // Shadow first, then the arrows one pixel offset
        graphics.setColor(0);
        if (up) {
            // Both arrows share the x range 66 ± halfWidth, which is centred on the 132-pixel
            // width; the up arrow points above centerY - 1 and the down arrow below centerY + 1.
            fillTriangle(66 - halfWidth, centerY - 1, 66, centerY - arrowHeight - 1, 66 + halfWidth, centerY - 1);
        }
        if (down) {
            fillTriangle(66 - halfWidth, centerY + 1, 66, centerY + arrowHeight + 1, 66 + halfWidth, centerY + 1);
        }
        // The coloured pass is drawn one pixel up and one pixel right of the black pass, which
        // leaves the black showing as a shadow.
        centerY--;
        graphics.setColor(6926803);
        if (up) {
            fillTriangle(67 - halfWidth, centerY - 1, 67, centerY - arrowHeight - 1, 67 + halfWidth, centerY - 1);
        }
        if (down) {
            fillTriangle(67 - halfWidth, centerY + 1, 67, centerY + arrowHeight + 1, 67 + halfWidth, centerY + 1);
        }
    }

    private static void drawSoftKeys(int leftTextId, int rightTextId) {
        if (overlayHidden) {
            return;
        }
        textOffset = 0;
        graphics.setColor(7700618);
        if (leftTextId != -1) {
            // The labels sit on the bottom row at y = 175 - font height. Anchors 20 and 24 are the
            // Graphics values TOP|LEFT and TOP|RIGHT.
            drawString(1024, texts[leftTextId], 2, 175 - getFontHeight(1024), 20);
        }
        if (rightTextId != -1) {
            drawString(1024, texts[rightTextId], 130, 175 - getFontHeight(1024), 24);
        }
    }

    private static void drawMenu() {
        drawBackground(0, 0, 132, 176);
        if (textViewActive) {
            drawMenuFrame();
            graphics.setColor(6926803);
            drawLayoutText(0, 5, 45, pageIndex * linesPerPage);
            boolean up = false;
            if (pageIndex > 0) {
                up = true;
            }
            boolean down = false;
            if (pageIndex < pageCount - 1) {
                down = true;
            }
            drawScrollArrows(up, down);
            drawSoftKeys(3, 4);
            return;
        }
        if (popupActive) {
            drawPopup();
            drawSoftKeys(183, -1);
            return;
        }
        menuVisible = true;
        drawMenuFrame();
        int y = 45;
        int leftKey = -1;
        boolean up = false;
        boolean down = false;
        int rightKey;
        // The right soft key shows text 7 inside submenus, 10 at the in-game root and 9 at the
        // root otherwise.
        if (menuDepth > 0) {
            rightKey = 7;
        } else if (inGame) {
            rightKey = 10;
        } else {
            rightKey = 9;
        }
        switch (menuType) {
            case 0:
                for (int row = firstVisible; row < itemCount && row - firstVisible < visibleRows; row++) {
                    int entry = visibleItems[row] * 4;
                    short type = menuData[295 + entry];
                    short option = menuData[295 + (entry + 1)];
                    short state = menuData[295 + (entry + 2)];
                    short textId = menuData[295 + (entry + 3)];
                    String label = texts[textId];
                    int color = 6926803;
                    if (type == 4) {
                        String prefix = new StringBuffer().append(label).append(" : ").toString();
                        // For type 4 entries, the label is followed by " : " and then text 11 when
                        // the flag is 1, or text 12 otherwise.
                        if (optionFlags[option] == 1) {
                            label = new StringBuffer().append(prefix).append(texts[11]).toString();
                        } else {
                            label = new StringBuffer().append(prefix).append(texts[12]).toString();
                        }
                    }
                    if (state == 1) {
                        color = 3355460;
                    } else if (row == selectedItem) {
                        color = 14870782;
                        if (type == 4) {
                            leftKey = 8;
                        } else if (type == 5) {
                            int enabled = 0;
                            if (optionFlags[option] != 0) {
                                enabled = 1;
                            }
                            // A type 5 entry shows text 12 when its flag is set and text 11
                            // otherwise.
                            leftKey = enabled + 11;
                        } else {
                            leftKey = 6;
                        }
                    }
                    textOffset = 0;
                    graphics.setColor(color);
                    // Anchor 17 is the Graphics value TOP|HCENTER, which centres each row on x 66.
                    drawString(0, label, 66, y, 17);
                    y += getFontHeight(0);
                }
                if (firstVisible > 0) {
                    up = true;
                }
                // The down arrow shows while rows remain below the visible window.
                if (firstVisible < itemCount - visibleRows) {
                    down = true;
                }
                drawScrollArrows(up, down);
                drawSoftKeys(leftKey, rightKey);
                return;
            case 1:
                graphics.setColor(6926803);
                drawLayoutText(0, 5, 45, scrollPos);
                if (scrollPos > 0) {
                    up = true;
                }
                if (scrollPos < maxScroll) {
                    down = true;
                }
                drawScrollArrows(up, down);
                drawSoftKeys(-1, rightKey);
                return;
            case 2:
                drawCustomMenu(menuStack[menuDepth]);
                break;
            default:
                break;
        }
    }

    private static int getScoreRank(int table, int score) {
        if (loadedTable != table || scoreTable == null) {
            loadScoreTable(table);
        }
        // The comparison is strict, so an equal score ranks below the existing one. The method
        // returns -1 when the score doesn't reach the top ten.
        for (int k = 0; k < 10; k++) {
            if (score > scoreTable[k]) {
                return k;
            }
        }
        return -1;
    }

    private static int addScore(int table, String name, int score, int level, int ownerId, String note) {
        if (loadedTable != table || scoreTable == null) {
            loadScoreTable(table);
        }
        int inserted = -1;
        int pos = 0;
        while (pos < 10) {
            if (score <= scoreTable[pos]) {
                pos++;
                continue;
            }
            if (ownerId == 0) {
                // Entries pos..8 move down one place in all five int fields and both string
                // fields, and entry 9 drops out.
                for (int k = 8; k >= pos; k--) {
                    for (int f = 0; f < 5; f++) {
                        scoreTable[k + 1 + 10 * f] = scoreTable[k + 10 * f];
                    }
                    for (int f = 0; f < 2; f++) {
                        scoreNames[k + 1 + 10 * f] = scoreNames[k + 10 * f];
                    }
                }
            } else {
                // An owner keeps a single entry: replace it if the new score ranks higher
                int existing = -1;
                // If the owner appears more than once, the last match is the one used.
                for (int k = 0; k < 10; k++) {
                    if (scoreTable[k + 40] == ownerId) {
                        existing = k;
                    }
                }
                if (existing == -1) {
                    for (int k = 8; k >= pos; k--) {
                        for (int f = 0; f < 5; f++) {
                            scoreTable[k + 1 + 10 * f] = scoreTable[k + 10 * f];
                        }
                        for (int f = 0; f < 2; f++) {
                            scoreNames[k + 1 + 10 * f] = scoreNames[k + 10 * f];
                        }
                    }
                } else {
                    // An existing entry for this owner at a better position already has a score at
                    // least as high, so nothing is inserted and -1 is returned.
                    if (existing < pos) {
                        break;
                    }
                    // Only the rows from pos to existing - 1 move down, overwriting the owner's
                    // old row. When existing equals pos, the row is overwritten in place.
                    if (existing > pos) {
                        for (int k = existing - 1; k >= pos; k--) {
                            for (int f = 0; f < 5; f++) {
                                scoreTable[k + 1 + 10 * f] = scoreTable[k + 10 * f];
                            }
                            for (int f = 0; f < 2; f++) {
                                scoreNames[k + 1 + 10 * f] = scoreNames[k + 10 * f];
                            }
                        }
                    }
                }
            }
            if (name == null) {
                // Without a name the entry is labelled with the local date and time
                int now;
                decodeTime(now = (int) (System.currentTimeMillis() / 1000L));
                if (timeZoneOffset == -1) {
                    // The offset is computed once and kept in seconds. It uses era 1, day-of-week
                    // 1 and dateSeconds as the millisecond of the day.
                    timeZoneOffset = TimeZone.getDefault().getOffset(1, dateYear, dateMonth - 1, dateDay, 1, dateSeconds * 1000) / 1000;
                }
                decodeTime(now + timeZoneOffset);
                name = formatDate(texts[2]);
            }
            scoreTable[pos] = score;
            // This is a placeholder; the rank pass below overwrites it.
            scoreTable[pos + 10] = pos;
            scoreTable[pos + 20] = level;
            // The timestamp is stored as UTC seconds, without the time-zone offset applied to the
            // name.
            scoreTable[pos + 30] = (int) (System.currentTimeMillis() / 1000L);
            scoreTable[pos + 40] = ownerId;
            scoreNames[pos] = name;
            scoreNames[pos + 10] = note == null ? "" : note;
            inserted = pos;
            break;
        }
        if (inserted < 0) {
            return -1;
        }
        // Recompute ranks; equal scores of owned entries share a rank
        int rank = 1;
        int previousScore = -1;
        // Example: scores 500, 400, 400 with the second 400 owned get ranks 1, 2, 2. If that row
        // has owner 0, they get 1, 2, 3.
        for (int k = 0; k < 10; k++) {
            if (scoreTable[k] == previousScore && scoreTable[k + 40] != 0) {
                scoreTable[k + 10] = rank;
            } else {
                scoreTable[k + 10] = k + 1;
                rank = k + 1;
                previousScore = scoreTable[k];
            }
        }
        saveScoreTable();
        return inserted;
    }

    private static boolean loadScoreTable(int table) {
        if (scoreTable == null) {
            scoreTable = new int[50];
            scoreNames = new String[20];
        }
        loadedTable = table;
        byte[] data;
        // The record is named "420" followed by the table index. It holds 50 ints and then 20 UTF
        // strings, in the same order saveScoreTable writes them.
        if ((data = readRecord(new StringBuffer("420").append(loadedTable).toString())) != null) {
            try {
                loadBuffer = new ByteArrayInputStream(data);
                loadInput = new DataInputStream(loadBuffer);
                for (int k = 0; k < scoreTable.length; k++) {
                    scoreTable[k] = loadInput.readInt();
                }
                for (int k = 0; k < scoreNames.length; k++) {
                    scoreNames[k] = loadInput.readUTF();
                }
                loadBuffer = null;
                loadInput = null;
                return true;
            } catch (Exception e) {}
            return true;
        }
        // With no record, the table is filled with defaults and saved, and the method returns
        // false.
        resetScoreTable(table);
        return false;
    }

    private static boolean saveScoreTable() {
        // With no table loaded, loadedTable is negative and nothing is written.
        if (loadedTable < 0) {
            return false;
        }
        boolean saved = false;
        try {
            saveBuffer = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(saveBuffer);
            for (int k = 0; k < scoreTable.length; k++) {
                dataOut.writeInt(scoreTable[k]);
            }
            for (int k = 0; k < scoreNames.length; k++) {
                dataOut.writeUTF(scoreNames[k]);
            }
            byte[] data = saveBuffer.toByteArray();
            saveBuffer = null;
            dataOut = null;
            return writeRecord(new StringBuffer("420").append(loadedTable).toString(), data);
        } catch (Exception e) {}
        return saved;
    }

    private static void resetScoreTables() {
        int previousTable = loadedTable;
        for (int table = 0; table < 1; table++) {
            resetScoreTable(table);
        }
        // resetScoreTable changes loadedTable, so the previous index is put back afterwards.
        loadedTable = previousTable;
    }

    private static void resetScoreTable(int table) {
        if (scoreTable == null) {
            scoreTable = new int[50];
            scoreNames = new String[20];
        }
        loadedTable = table;
        for (int k = 0; k < 10; k++) {
            scoreTable[k + 10] = k + 1;
            scoreTable[k] = defaultScore(k);
            scoreTable[k + 20] = defaultScoreLevel();
            scoreNames[k] = defaultScoreName(k);
            scoreTable[k + 40] = 0;
            scoreTable[k + 30] = (int) (System.currentTimeMillis() / 1000L);
            scoreNames[k + 10] = "";
        }
        saveScoreTable();
    }

    private static String formatScoreTable(int table) {
        if (loadedTable != table) {
            loadScoreTable(table);
        }
        StringBuffer buffer = new StringBuffer();
        for (int k = 0; k < 10; k++) {
            buffer.append('\u0014');
            buffer.append(scoreTable[k + 10]);
            buffer.append(' ');
            buffer.append(scoreNames[k]);
            buffer.append('\u0015');
            buffer.append(scoreTable[k]);
        }
        return buffer.toString();
    }

    private static void layoutText(int font, String text, int width, int height, boolean flag) {
        wrapText(-1, font, text, width - 2, height, flag, true);
        // Example: a height of 114 with a 13-pixel font gives 8 lines per page. At least one line
        // per page is always kept.
        linesPerPage = height / getFontHeight(font);
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
        layoutLines = lineCount;
        pageCount = 1;
        // Count the pages needed to show all lines
        for (int line = 1; line < lineCount; line++) {
            if (lineTops[line] - lineTops[pageStartLine] >= pageHeight) {
                pageStartLine = line - 1;
                pageCount++;
            }
        }
        // The last scroll position is one row before textRows.
        maxScroll = textRows - 1;
    }
}
