import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {
    public static short[][] glyphTable;
    public static int[] scoreTable = new int[161];
    public static int tickCount;
    public static int[] charWidths;
    public static int scrollX = 0;
    public static PlayerListener emptyPlayerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String s, Object o) {
        }
    };
    public static Player music;
    public static int cursorPos;
    public static int cachedFontState = -1;
    public static int clipX = 0;
    public static int width = 132;
    public static int lives;
    public static int currentTime;
    public static boolean paused2;
    public static int[] digitBuffer = new int[4];
    public static int[] keyMap;
    public static boolean gameOver;
    public static boolean loaded;
    public static boolean layoutDirty;
    public static boolean keyEventSeen;
    public static Graphics graphics;
    public static boolean inputLocked;
    public static boolean focused;
    public static boolean inLevel;
    public static boolean hidden;
    public static boolean busy;
    public static Thread gameThread;
    public static GameScreen instance;
    public static boolean dialogOpen;
    public static String text;
    public static short[] glyphCommands = new short[1500];
    public static short[] itemIds = new short[250];
    public static short[] cardDeck = new short[80];
    public static short[] eventQueue = new short[250];
    public static int cameraX2;
    public static int cameraY;
    public static int comboCount2;
    public static int eventCount;
    public static int breakCount;
    public static int lineGap;
    public static int playerY;
    public static int lastDelta;
    public static int lowCount;
    public static int alignMode;
    public static int dialogWidth;
    public static int dialogHeight;
    public static int cursorX;
    public static String levelName;
    public static boolean invincible;
    public static int boxX;
    public static int ammo2;
    public static int boxWidth;
    public static int boxHeight;
    public static int arrowOffset;
    public static int barH;
    public static int angle;
    public static int activeMode;
    public static int pageIndex;
    public static boolean jumping;
    public static int secondsOfDay;
    public static int day;
    public static int month;
    public static int year;
    public static String statusText;
    public static String highScoreName;
    public static boolean inputActive;
    public static int maxLength;
    public static int lastKeyIndex;
    public static int betAmount;
    public static int cycleIndex;
    public static byte[] saveBuffer2;
    public static byte[] fileBuffer;
    public static boolean inputDone;
    public static Random random;
    public static int[] animSequence;
    public static int[] keyCodes;

    // Control codes in the source text: \u0013 font change, \u001b colour change,
    // \u0019 inline image, \u001c floating image, \u0014-\u0016 alignment,
    // \u0018 box start/end, \u001a indent. Tags carry a decimal number ended by ':'.
    private static void layoutText(int layoutId, int font, String source, int maxWidth, int maxHeight,
                                   boolean storeState, boolean alignCenter) {
        pageIndex = 0;
        breakCount = 0;
        int lastYield = (int) System.currentTimeMillis();
        // drawLayout draws nothing while this is false, so a layout in progress is never drawn.
        jumping = false;
        if (storeState) {
            lowCount = layoutId;
            dialogWidth = font;
            dialogHeight = maxWidth;
            cursorX = maxHeight;
            levelName = source;
            invincible = alignCenter;
        }
        lastDelta = layoutId;
        text = null;
        text = source;
        lineGap = maxHeight;
        cameraX2 = 0;
        comboCount2 = 0;
        angle = 0;
        int glyphCount = 0;
        int pos = 0;
        int itemX = 0;
        int lineY = 0;
        int fontHeight = getFontHeight(font);
        int spaceWidth = measureText(font, " ");
        int lineHeight = 0;
        int align = alignCenter ? 2 : 0;
        itemIds[0] = 0;
        int lineCount = 1;
        int x = 0;
        int right = maxWidth;
        int imageCount = 0;
        int leftInset = 0;
        int rightEdge = right;
        int floatBottom = -1;
        int lineImageStart = 0;
        int alignImageStart = 0;
        int indent = 0;
        int tabWidth;
        // tabWidth is at least 1, so the tab arithmetic never divides by zero.
        if ((tabWidth = maxWidth / 8) == 0) {
            tabWidth = 1;
        }
        int wordWidth = 0;
        int lineGlyphStart = 0;
        boolean alignChanged = false;
        int alignGlyphStart = 0;
        int lineStartX = 0;
        int lineEndX = 0;
        int nextAlign = align;
        int len = source.length();
        eventCount = 0;
        boolean boxOpen = false;
        short boxLine = 0;
        short boxY = 0;
        while (pos < len) {
            // The test reduces to not focused or not in a level. During such layouts the loading
            // screen is requested again every 250 ms.
            if ((!focused || !inLevel && focused) && (int) (System.currentTimeMillis() - lastYield) > 250) {
                requestLoadingScreen();
                lastYield = (int) System.currentTimeMillis();
            }
            char ch = source.charAt(pos);
            pos++;
            boolean newline = false;
            boolean hardBreak = false;
            switch (ch) {
                case '\t':
                    if (align == 1) {
                        // Under right alignment a tab pulls the right edge back to the previous
                        // tab stop: with maxWidth 128 and tabWidth 16, right 120 becomes 112, and
                        // 112 becomes 96.
                        right = maxWidth + (right - maxWidth - tabWidth) / tabWidth * tabWidth;
                        break;
                    }
                    // Moves to the next tab stop strictly past x: with tabWidth 16, x 20 goes to
                    // 32 and x 32 goes to 48.
                    x = (x + tabWidth) / tabWidth * tabWidth;
                    break;
                case '\n':
                    indent = 0;
                    // Ending a paragraph beside a float sets lineY so that, once lineHeight is
                    // added, the next line starts at floatBottom: floatBottom 50, lineHeight 12
                    // and lineY 20 give 38, then 50.
                    if (lineY < floatBottom - lineHeight) {
                        lineY = floatBottom - lineHeight;
                    }
                    floatBottom = -1;
                    newline = true;
                    hardBreak = true;
                    break;
                case '\u0013':
                case '\u0019':
                case '\u001b':
                case '\u001c':
                    {
                        int tagStart = pos - 1;
                        int number = 0;
                        // Each tag must be followed by decimal digits and a ':' within the source;
                        // digits are read up to the colon with no length check.
                        for (; source.charAt(pos) != ':'; pos++) {
                            number = number * 10 + (source.charAt(pos) - 48);
                        }
                        pos++;
                        if (ch != '\u0019' && ch != '\u001c') {
                            if (ch == '\u001b') {
                                // Colour codes are stored 16383 below font codes, so drawLayout
                                // can tell the two apart from a single negative short. Word
                                // entries always begin with a non-negative source offset, which is
                                // how both loops tell a 6-short word from a 1-short command.
                                glyphCommands[glyphCount++] = (short) -(number + 1 + 16383);
                                break;
                            }
                            glyphCommands[glyphCount++] = (short) -(number + 1);
                            spaceWidth = measureText(font = getBackgroundFlag(), " ");
                            fontHeight = getFontHeight(font);
                            if (x == lineStartX) {
                                lineHeight = fontHeight;
                            }
                            break;
                        }
                        // The value is read as width in the high 16 bits and height in the low 16:
                        // 0x00200010 gives 32 by 16.
                        int imageSize = getFlagsForState();
                        int imageWidth = imageSize >> 16 & 0xffff;
                        int imageHeight = imageSize & 0xffff;
                        if (ch == '\u0019') {
                            itemX = x;
                            // An overflowing inline image wraps only if it could fit on an
                            // indented line at all; pos returns to the tag so it is read again
                            // there. A wider image stays on this line.
                            if ((x += imageWidth) > right && maxWidth - indent >= imageWidth) {
                                pos = tagStart;
                                newline = true;
                                break;
                            }
                            // An image entry is four shorts: number, x, y and height. cardDeck has
                            // room for 20.
                            cardDeck[imageCount++] = (short) number;
                            cardDeck[imageCount++] = (short) itemX;
                            cardDeck[imageCount++] = (short) lineY;
                            cardDeck[imageCount++] = (short) imageHeight;
                            if (lineHeight < imageHeight) {
                                lineHeight = imageHeight;
                            }
                            lineEndX = x;
                            if (pos == len) {
                                newline = true;
                            }
                            break;
                        }
                        // a floating image is only placed at the start of a line
                        if (x == 0) {
                            switch (align) {
                                case 0:
                                    itemX = 0;
                                    leftInset = imageWidth;
                                    x = imageWidth;
                                    break;
                                case 1:
                                    {
                                        int left = maxWidth - imageWidth;
                                        itemX = left;
                                        rightEdge = left;
                                        right = left;
                                        break;
                                    }
                                case 2:
                                    itemX = (maxWidth - imageWidth) / 2;
                                    lineHeight = imageHeight;
                                    newline = true;
                                    hardBreak = true;
                                    // A centred float takes lines of its own. An extra line start
                                    // is recorded every fontHeight down the image, so paging can
                                    // stop inside it.
                                    for (int y = fontHeight; y < imageHeight; y += fontHeight) {
                                        itemIds[lineCount] = (short) (lineY + y);
                                        lineCount++;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            lineStartX = x;
                            // The 2 leaves a gap below the float. Lines beside it keep the inset
                            // margins until lineY passes floatBottom.
                            floatBottom = lineY + imageHeight + 2;
                            cardDeck[imageCount++] = (short) number;
                            cardDeck[imageCount++] = (short) itemX;
                            cardDeck[imageCount++] = (short) lineY;
                            cardDeck[imageCount++] = (short) imageHeight;
                            // Moving both start markers past this entry keeps a float out of the
                            // line's vertical centring and alignment shift.
                            lineImageStart = imageCount;
                            alignImageStart = imageCount;
                            break;
                        }
                        // A float met mid-line ends the line, and its tag is read again so it
                        // always lands at x 0.
                        indent = 0;
                        newline = true;
                        hardBreak = true;
                        pos = tagStart;
                        break;
                    }
                case '\u0014':
                case '\u0015':
                case '\u0016':
                    alignChanged = true;
                    nextAlign = ch - 20;
                    if (alignCenter && align == 1 && nextAlign == 0 && x > lineStartX) {
                        newline = true;
                    }
                    if (align == 2 && nextAlign != 2 && x > lineStartX) {
                        newline = true;
                    }
                    break;
                case '\u0018':
                    if (boxOpen) {
                        eventQueue[eventCount++] = boxLine;
                        eventQueue[eventCount++] = boxY;
                        // The box height runs from its opening line to the bottom of the current
                        // line, plus 2. Box codes pair up; a box still open at the end is not
                        // recorded.
                        eventQueue[eventCount++] = (short) (lineY - boxY + lineHeight + 2);
                        boxOpen = false;
                        break;
                    }
                    boxLine = (short) (lineCount - 1);
                    boxY = (short) lineY;
                    boxOpen = true;
                    break;
                case '\u001a':
                    // Later lines start at this x until the next '\n' or float.
                    indent = x;
                    break;
                case ' ':
                    // Spaces at the start of a line add no width, and a run of spaces counts once.
                    if (x > lineStartX) {
                        x += spaceWidth;
                    }
                    for (; pos < len && source.charAt(pos) == ' '; pos++) {
                    }
                    break;
                default:
                    {
                        pos--;
                        int wordStart = pos;
                        int lastFit = -1;
                        int available = right - x;
                        boolean breakAfter = false;
                        int fullWidth = rightEdge - leftInset - indent;
                        // The scan carries on over spaces, so one entry can hold several words
                        // measured as a single string. lastFit remembers the end of the longest
                        // run that still fits.
                        for (; pos <= len; pos++) {
                            int next;
                            if ((next = pos == len ? -1 : (int) source.charAt(pos)) == 32 || next == 10 || next == 9
                                    || next >= 19 && next <= 28 || next == -1) {
                                int width;
                                if ((width = measureText(font, source.substring(wordStart, pos))) > available) {
                                    if (lastFit >= 0) {
                                        pos = lastFit;
                                        // The line ends after this run only when the part that did
                                        // not fit is narrower than a full line, so it will fit on
                                        // the next one.
                                        if (next == 32 && width - wordWidth < fullWidth) {
                                            breakAfter = true;
                                        }
                                        break;
                                    }
                                    // A word that fits on an empty line, but not in the space
                                    // left, moves whole to the next line. The available <
                                    // fullWidth test stops this repeating on a line that is
                                    // already empty.
                                    if (available < fullWidth && width < fullWidth) {
                                        pos = wordStart;
                                        newline = true;
                                        break;
                                    }
                                    // the word is wider than a whole line: split it
                                    pos = wordStart + 1;
                                    int partWidth;
                                    int fitWidth = partWidth = measureText(font, source.substring(wordStart, pos));
                                    for (; partWidth < available; partWidth = measureText(font, source.substring(wordStart, pos))) {
                                        pos++;
                                        fitWidth = partWidth;
                                    }
                                    wordWidth = fitWidth;
                                    // If not even one character fits, a character narrower than a
                                    // full line goes to the next line. A wider one is placed
                                    // anyway, so pos always advances.
                                    if (wordStart == --pos) {
                                        if (partWidth < fullWidth) {
                                            newline = true;
                                            break;
                                        }
                                        pos++;
                                        wordWidth = measureText(font, source.substring(wordStart, pos));
                                    }
                                    break;
                                }
                                lastFit = pos;
                                wordWidth = width;
                                if (next != 32) {
                                    // Before a control code, newline or the end, trailing spaces
                                    // are cut from the run so they add no width.
                                    for (; source.charAt(pos - 1) == ' '; pos--) {
                                    }
                                    int trimmedWidth = 0;
                                    if (pos > wordStart) {
                                        trimmedWidth = measureText(font, source.substring(wordStart, pos));
                                    }
                                    wordWidth = trimmedWidth;
                                    break;
                                }
                            }
                        }
                        if (!newline) {
                            itemX = x;
                            lineEndX = x += wordWidth;
                            // A word entry is six shorts: source start, length, x, y, width and
                            // height. Source offsets and coordinates must stay below 32768.
                            glyphCommands[glyphCount++] = (short) wordStart;
                            glyphCommands[glyphCount++] = (short) (pos - wordStart);
                            glyphCommands[glyphCount++] = (short) itemX;
                            glyphCommands[glyphCount++] = (short) lineY;
                            glyphCommands[glyphCount++] = (short) wordWidth;
                            glyphCommands[glyphCount++] = (short) fontHeight;
                            if (breakAfter) {
                                newline = true;
                            }
                            if (lineHeight < fontHeight) {
                                lineHeight = fontHeight;
                            }
                        }
                        break;
                    }
            }
            if (pos == len) {
                newline = true;
            }
            if (alignChanged || newline) {
                // angle keeps the widest x reached, which drawBoxText reads as the text width.
                if (angle < x) {
                    angle = x;
                }
                if (align != 0) {
                    // shift is the free space before the right edge; centring takes half, rounding
                    // up, so 28 and 27 both give 14.
                    int shift = right - lineEndX;
                    if (align == 2) {
                        shift = (shift + 1) / 2;
                    }
                    while (alignGlyphStart < glyphCount) {
                        if (glyphCommands[alignGlyphStart] >= 0) {
                            glyphCommands[alignGlyphStart + 2] += shift;
                            alignGlyphStart += 6;
                            continue;
                        }
                        alignGlyphStart++;
                    }
                    for (; alignImageStart < imageCount; alignImageStart += 4) {
                        cardDeck[alignImageStart + 1] += shift;
                    }
                    if (align == 1) {
                        angle = right;
                        x = lineStartX;
                        right = lineStartX + shift;
                    } else if (nextAlign == 1) {
                        x = lineEndX;
                    } else {
                        x = lineStartX;
                        right -= lineEndX;
                    }
                } else {
                    alignGlyphStart = glyphCount;
                    alignImageStart = imageCount;
                }
                lineStartX = x;
                alignChanged = false;
                align = nextAlign;
            }
            if (newline) {
                // centre every item of the finished line vertically
                while (lineGlyphStart < glyphCount) {
                    if (glyphCommands[lineGlyphStart] >= 0) {
                        // Each item is centred in the final line height: a 12-pixel word on a
                        // 16-pixel line moves down 2.
                        glyphCommands[lineGlyphStart + 3] += (lineHeight - glyphCommands[lineGlyphStart + 5]) / 2;
                        lineGlyphStart += 6;
                        continue;
                    }
                    lineGlyphStart++;
                }
                for (; lineImageStart < imageCount; lineImageStart += 4) {
                    cardDeck[lineImageStart + 2] += (lineHeight - cardDeck[lineImageStart + 3]) / 2;
                }
                lineY += lineHeight;
                if (hardBreak) {
                    lineY += 0;
                }
                lineHeight = fontHeight;
                if (lineY > floatBottom) {
                    x = indent;
                    right = maxWidth;
                    leftInset = 0;
                    rightEdge = maxWidth;
                } else {
                    x = indent > leftInset ? indent : leftInset;
                    right = rightEdge;
                }
                lineStartX = x;
                lineEndX = x;
                // itemIds holds the top y of each line; itemIds[0] is 0, the last entry is the
                // total height, and it has room for 250.
                itemIds[lineCount] = (short) lineY;
                lineCount++;
            }
        }
        // Lines are added until the text reaches past the last float, so the height includes it.
        while (lineY <= floatBottom) {
            lineY += fontHeight;
            itemIds[lineCount] = (short) lineY;
            lineCount++;
        }
        playerY = lineY;
        cameraX2 = glyphCount;
        cameraY = imageCount;
        breakCount = lineCount;
        // find the first line from which the rest fits into the visible height
        while (lineCount > 1) {
            lineCount--;
            if (itemIds[breakCount - 1] - itemIds[lineCount - 1] > maxHeight) {
                lineCount++;
                break;
            }
        }
        comboCount2 = lineCount;
        jumping = true;
        layoutDirty = false;
    }

    /**
     * Draws from line scrollY, whose top is placed at gap, with offsetX added to every x. Font
     * code 0 returns to mode's font, and colour code 0 to the colour in use on entry; that colour
     * is also restored at the end.
     */
    private static void drawLayout(int mode, int offsetX, int gap, int scrollY) {
        if (!jumping) {
            return;
        }
        int save = graphics.getColor();
        int index = 0;
        short baseY = itemIds[scrollY];
        int fontId = mode;
        while (index < cameraX2) {
            if (glyphCommands[index] >= 0) {
                int y;
                // Words above the view are skipped, but the commands between them still run, so
                // the font and colour are right for the first visible word. The first word below
                // the view ends the pass, which relies on top-to-bottom order.
                if ((y = glyphCommands[index + 3] - baseY) >= 0 && y <= lineGap - glyphCommands[index + 5]) {
                    int drawY = y + gap;
                    int drawX = offsetX + glyphCommands[index + 2];
                    short start = glyphCommands[index];
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    drawText(fontId, text.substring(start, start + glyphCommands[index + 1]), drawX, drawY, 20);
                } else if (y >= 0) {
                    break;
                }
                index += 6;
                continue;
            }

            int cmd = -glyphCommands[index] - 1;
            if (cmd < 16383) {
                fontId = cmd != 0 ? getBackgroundFlag() : mode;
            } else {
                cmd -= 16383;
                graphics.setColor(cmd != 0 ? getColorFor(cmd) : save);
            }
            index++;
        }

        for (int i = 0; i < cameraY; i += 4) {
            int y = cardDeck[i + 2] - baseY;
            // An image may start above the view by up to its height, so an image cut off at the
            // top is still drawn.
            if (y >= -cardDeck[i + 3] && y < lineGap) {
                drawSlot(cardDeck[i], offsetX + cardDeck[i + 1], y + gap);
            } else if (y >= 0) {
                break;
            }
        }
        graphics.setColor(save);
    }

    private static void drawBoxText(int mode, String text, int x, int y, int boxW, int boxH,
                                    int padX, int padY, int flags, boolean storeState) {
        // Layout uses the inner size; playerY and angle are then read as the text height and the
        // widest line.
        layoutTextBlock(mode, text, boxW - (padX << 1), boxH - (padY << 1), storeState);
        boxX = x + padX;
        ammo2 = y + padY;
        boxWidth = boxW - (padX << 1);
        boxHeight = boxH - (padY << 1);
        arrowOffset = boxX;
        barH = ammo2;
        int textH;
        if ((textH = playerY) < boxHeight) {
            barH = barH + (boxHeight >> 1) - (textH >> 1);
        }
        // Flags 1 and 2 shrink the box sideways to fit the text, and 4 and 8 shrink it vertically,
        // only when alignMode is 1. For example, boxW 100 with padX 4 gives 92 inside; with angle
        // 60, flags 1|2 move boxX by 16 and leave a width of 60, or 68 after padding.
        if (flags != 0) {
            if (alignMode == 1) {
                int free = boxH - (padY << 1) - textH;
                if ((flags & 4) != 0 && (flags & 8) != 0) {
                    ammo2 += free >> 1;
                    boxHeight -= free;
                } else if ((flags & 4) != 0) {
                    barH = ammo2 + boxHeight - textH;
                    ammo2 = barH;
                    boxHeight = textH;
                } else if ((flags & 8) != 0) {
                    barH = ammo2;
                    boxHeight = textH;
                }
            }
            int freeW = boxW - (padX << 1) - angle;
            if ((flags & 1) != 0 && (flags & 2) != 0) {
                boxX += freeW >> 1;
                boxWidth -= freeW;
            } else if ((flags & 1) != 0) {
                boxX += freeW >> 1;
                boxWidth -= freeW >> 1;
            } else if ((flags & 2) != 0) {
                boxWidth -= freeW >> 1;
            }
        }
        // Padding is added back here, so the box fields describe the outer box, while arrowOffset
        // and barH keep the text origin.
        boxX -= padX;
        ammo2 -= padY;
        boxWidth += padX << 1;
        boxHeight += padY << 1;
        activeMode = mode;
        pageIndex = 0;
    }

    /**
     * pageIndex is a line index into itemIds; direction 1 pages down and 3 pages up. If no move is
     * found, or for any other direction, it returns false and leaves pageIndex unchanged.
     */
    private static boolean moveSelection(int direction) {
        int i;
        if (direction == 1) {
            for (i = pageIndex + 1; i < breakCount; i++) {
                if (itemIds[i] - itemIds[pageIndex] >= lineGap) {
                    pageIndex = i - 1;
                    return true;
                }
            }
        }
        if (direction == 3) {
            for (i = pageIndex; i >= 0; i--) {
                // pageIndex + 1 must be below breakCount here.
                if (itemIds[pageIndex + 1] - itemIds[i] >= lineGap) {
                    pageIndex = i;
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    // Splits a count of seconds into calendar date and time of day.
    private static void decodeDate(int seconds) {
        // Years are counted from 1 March, so the leap day falls last in each year, and every four
        // years span 1461 days.
        day = seconds / 86400 + 718812 + 730 - 28 - 31;

        secondsOfDay = seconds % 86400;
        year = (4 * day + 3) / 1461;
        day -= 1461 * year / 4;
        // Day 306 of such a year gives month index 10, which becomes 1 January of the following
        // year.
        month = (5 * day + 2) / 153;
        day += 1 - (153 * month + 2) / 5;
        // rem is 1 only for month indexes 10 and 11, which belong to the next calendar year.
        int rem = month / 10;
        month += 3 - 12 * rem;
        year += rem;
    }

    private static void appendDateField(int field, int value) {
        String s = new StringBuffer().append(value).toString();
        statusText = replacePlaceholder(statusText, s, field);
    }

    /**
     * Fills placeholders 1 to 6 from the fields decodeDate last set. Values are not zero-padded,
     * so 5 minutes gives "5".
     */
    private static String formatDateTime(String text) {
        statusText = text;
        appendDateField(1, year);
        appendDateField(2, month);
        appendDateField(3, day);
        appendDateField(4, secondsOfDay / 3600);
        appendDateField(5, secondsOfDay / 60 % 60);
        appendDateField(6, secondsOfDay % 60);
        return statusText;
    }

    /**
     * Blocks in a multi-tap entry loop until the text is confirmed or gameThread is cleared.
     * inLevel is off during entry and restored afterwards.
     */
    private static String promptText(String text, String initialValue, int mode, int limit) {
        // saveBuffer2 holds start offsets into fileBuffer: the characters for key index i run from
        // saveBuffer2[i] up to saveBuffer2[i + 1].
        fileBuffer = loadByteChunk(0, 0, 51, (byte[]) null);
        saveBuffer2 = loadByteChunk(0, 51, 11, (byte[]) null);
        maxLength = limit;
        highScoreName = initialValue == null ? "" : initialValue;
        cycleIndex = 0;
        inputActive = true;
        inputDone = false;
        lastKeyIndex = -1;
        betAmount = currentTime;
        boolean wasInLevel = inLevel;
        inLevel = false;
        resetKeys();
        busy = true;
        while (!inputDone && gameThread != null) {
            while (hidden) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ignored) {
                }
                if (gameThread == null) {
                    break;
                }
            }
            updateTiming();
            processKeys();
            if (gameThread == null) {
                break;
            }
            instance.requestPaint();
            // Yields until inputLocked is set and a whole yield passes with no key event.
            do {
                keyEventSeen = false;
                try {
                    Thread.yield();
                } catch (Exception ignored) {
                }
            } while (!inputLocked || keyEventSeen);
            busy = false;
        }

        fileBuffer = null;
        saveBuffer2 = null;
        inputActive = false;
        inLevel = wasInLevel;
        return highScoreName;
    }

    private static void handleKeyPress3(int keyCode) {
        if (keyMatches(keyCode, 1)) {
            lastKeyIndex = -1;
            return;
        }
        int index = digitIndex(keyCode);
        if (index != -1) {
            // repeated presses of the same key within a second cycle through its characters
            if (lastKeyIndex == index && currentTime - betAmount < 1000) {
                cycleIndex++;
                if (cycleIndex == saveBuffer2[index + 1] - saveBuffer2[index]) {
                    cycleIndex = 0;
                }
                if (highScoreName.length() > 0) {
                    highScoreName = highScoreName.substring(0, highScoreName.length() - 1);
                }
                highScoreName = new StringBuffer().append(highScoreName).append((char) fileBuffer[saveBuffer2[index] + cycleIndex]).toString();
            } else if (lastKeyIndex != index || currentTime - betAmount >= 1000) {
                cycleIndex = 0;
                // At maxLength a new character replaces the last one.
                if (highScoreName.length() == maxLength) {
                    highScoreName = highScoreName.substring(0, highScoreName.length() - 1);
                }
                highScoreName = new StringBuffer().append(highScoreName).append((char) fileBuffer[saveBuffer2[index] + cycleIndex]).toString();
            }
            betAmount = currentTime;
            lastKeyIndex = index;
            return;
        }
        if (keyMatches(keyCode, 262160)) {
            inputDone = true;
            return;
        }
        if (keyMatches(keyCode, 59)) {
            if (highScoreName.length() > 0) {
                highScoreName = highScoreName.substring(0, highScoreName.length() - 1);
                cycleIndex = 0;
                paused2 = true;
            }
            betAmount = currentTime;
            lastKeyIndex = -1;
        }
    }

    private static int absValue(int number) {
        return number < 0 ? -number : number;
    }

    private static int randomNonNegative() {
        if (random == null) {
            random = new Random();
        }
        return absValue(random.nextInt());
    }

    // Builds a 512-entry sine table (cosine when shifted by a quarter period) scaled to 2^amplitude.
    private static short[] buildWaveTable(int amplitude, boolean cosine) {
        // table[base] holds the peak 2^amplitude: index 0 when base is 0, and index 128 when base
        // is 128. An amplitude of up to 14 keeps the peak inside a short.
        short[] table = new short[512];
        int shift = 30 - amplitude;
        int base = cosine ? 128 : 0;
        long prev = 1073741824L;
        long curr = 1073660973L;
        table[base] = (short) (int) (prev >> shift);
        table[base + 1] = (short) (int) (curr >> shift);
        for (int i = 2; i < 128; i++) {
            // Each value follows from the two before it in 2^30 fixed point; the long arithmetic
            // keeps the products from overflowing.
            long next = (curr * 2147321946L >> 30) - prev;
            table[i + base & 511] = (short) (int) (next >> shift);
            prev = curr;
            curr = next;
        }

        // The second quarter mirrors the first with its sign flipped. Entry base + 128 is never
        // written and stays 0.
        for (int i = 127; i >= 0; i--) {
            table[256 - i + base & 511] = (short) (-table[i + base & 511]);
        }

        // This loop reads entries 129 to 255 that the previous loop filled, so the two loops must
        // stay in this order.
        for (int i = 255; i > 0; i--) {
            table[256 + i + base & 511] = (short) (-table[i + base & 511]);
        }

        return table;
    }

    private static void fillGradientRect(int x, int y, int w, int h, int fromColor, int toColor, int steps) {
        // The drawing area is 132 by 176. steps must not be 0.
        if (x >= 132 || x + w < 0 || y >= 176 || y + h < 0 || w < 0 || h < 0) {
            return;
        }
        // Rows and colours run in 8.8 fixed point: h 100 with 8 steps gives a band every 12.5
        // rows, drawn 13 high so no gap is left between bands.
        int step = (h << 8) / steps;
        int rowStep = (step >> 8) + 1;
        int r0 = fromColor >> 16 & 255;
        int g0 = fromColor >> 8 & 255;
        int b0 = fromColor & 255;
        int dr = ((toColor >> 16 & 255) - r0 << 8) / steps;
        int dg = ((toColor >> 8 & 255) - g0 << 8) / steps;
        int db = ((toColor & 255) - b0 << 8) / steps;
        int r = r0 << 8;
        int g = g0 << 8;
        int b = b0 << 8;

        for (int rowY = y << 8; rowY < y + h << 8; rowY += step) {
            if (rowY >> 8 >= 176) {
                return;
            }

            // Each channel keeps its fraction in the low 8 bits; this shifts the whole part of
            // each channel into its byte of the colour.
            int color = (r << 8) & 16711680 | g & '\uff00' | b >> 8 & 255;
            graphics.setColor(color);
            graphics.fillRect(x, rowY >> 8, w, rowStep);
            r += dr;
            g += dg;
            b += db;
        }
    }

}
