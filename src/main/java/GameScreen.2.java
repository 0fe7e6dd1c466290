import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
   public static short[][] shortTables;
   public static byte[] byteBuffer = new byte[38106];
   public static Image[] images = new Image[161];
   public static int[] imageData = new int[161];
   public static int imageIndex;
   public static int imageCount;
   public static int[] layoutValues;
   public static int drawOffsetX = 0;
   public static int drawOffsetY = 0;
   public static int drawScale = 1;
   public static boolean[] flags;
   public static int currentState;
   public static boolean optionFlag = false;
   public static Font boldSmallFont = Font.getFont(64, 1, 8);
   public static Font boldMediumFont = Font.getFont(64, 1, 0);
   public static Font boldLargeFont = Font.getFont(64, 1, 16);
   public static Font plainSmallFont = Font.getFont(0, 0, 8);
   public static int selection;
   public static int paintIndex = -1;
   public static int highlightIndex = -1;
   public static int originX = 0;
   public static int originY = 0;
   public static int screenWidth = 132;
   public static int screenHeight = 176;
   public static int frameCount;
   public static int gameTime;
   public static int playTime;
   public static int frameDelta;
   public static boolean blinkOn;
   public static int lastBlinkTime;
   public static boolean timePaused;
   public static int realTime;
   public static int previousTime;
   public static int sampleCount;
   public static int averageInterval;
   public static int coins;
   public static int[] frameTimes = new int[4];
   public static byte[] options;
   public static byte[] header;
   public static short[] constants;
   public static int[] resourceOffsets;
   public static boolean initialized;
   public static boolean startupDone;
   public static boolean showLoading;
   public static int loadingDots;
   public static DataInputStream input;
   public static String[] texts = new String[567];
   public static int[] keyQueue = new int[20];
   public static boolean[] keyStates = new boolean[188];
   public static boolean[] keyQueuePressed = new boolean[20];
   public static int keyQueueSize = 0;
   public static boolean keyEvent;
   public static Graphics graphics;
   public static boolean repaintRequested = false;
   public static boolean paintDone;
   public static boolean gameStarted;
   public static boolean inGame;
   public static boolean paintingLoading;
   public static boolean hidden;
   public static boolean needsRepaint;
   public static GameMidlet midlet;
   public static Thread thread;
   public static GameScreen instance;
   public static boolean resumePending = false;
   public static int lastKeyTime;
   public static Object keyLock = new Object();
   public static boolean canSleep;
   public static boolean startRequested;
   public static boolean introScreen;
   public static boolean dialogOpen;
   public static boolean introShown;
   public static boolean menuInitialized;
   public static int dialogItem;
   public static String dialogText;
   public static int menuSize;
   public static int menuSelection;
   public static int menuMode;
   public static int menuScroll;
   public static int pendingMenu;
   public static int returnMenu;
   public static int currentMenu;
   public static int visibleItems;
   public static int cursorY;
   public static int dialogOffset;
   public static int selectedIndex;
   public static short[] shortBuffer = new short[250];
   public static int messageX;
   public static int messageY;
   public static int messageWidth;
   public static int messageHeight;
   public static String message;
   public static boolean messageFlag;
   public static int overlayState;
   public static int overlayTimer;
   public static int overlayValue;
   public static int overlaySelection;
   public static boolean overlayActive;
   public static int statusValue;
   public static int statusTimer;

   private static void drawVerticalLine(int x, int y1, int y2) {
      // Ends are swapped so the height is never negative. Row y2 itself is not filled.
      if (y2 < y1) {
         int swap = y1;
         y1 = y2;
         y2 = swap;
      }

      graphics.fillRect(x, y1, 1, y2 - y1);
   }

   // Fills a triangle by sorting the corners by y and drawing one span per row.
   private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
      // These three compare-and-swaps sort the corners so that y1 <= y2 <= y3, keeping each x with
      // its y.
      if (y2 < y1) {
         int swapY = y2;
         y2 = y1;
         y1 = swapY;
         int swapX = x2;
         x2 = x1;
         x1 = swapX;
      }

      if (y3 < y2) {
         int swapY = y3;
         y3 = y2;
         y2 = swapY;
         int swapX = x3;
         x3 = x2;
         x2 = swapX;
      }

      if (y2 < y1) {
         int swapY = y2;
         y2 = y1;
         y1 = swapY;
         int swapX = x2;
         x2 = x1;
         x1 = swapX;
      }

      // Triangles lying wholly above row 0 or below row 176 are skipped. Zero heights leave a step
      // of 0 instead of dividing by zero.
      if (y3 >= 0 && y1 <= 176) {
         int upperHeight = y2 - y1;
         int fullHeight = y3 - y1;
         int lowerHeight = y3 - y2;
         int upperStep = 0;
         int fullStep = 0;
         int lowerStep = 0;
         if (upperHeight != 0) {
            // Slopes are in fixed point with 8 fraction bits. Going from x 10 to 20 over 5 rows
            // gives (10 << 8) / 5 = 512, which is 2 pixels per row.
            upperStep = (x2 - x1 << 8) / upperHeight;
         }

         if (fullHeight != 0) {
            fullStep = (x3 - x1 << 8) / fullHeight;
         }

         if (lowerHeight != 0) {
            lowerStep = (x3 - x2 << 8) / lowerHeight;
         }

         int upperOffset = 0;
         int fullOffset = 0;

         // Rows run from y1 up to, but not including, y3.
         for(int row = y1; row < y2; ++row) {
            drawSpan(x1 + (upperOffset >> 8), row, x1 + (fullOffset >> 8));
            upperOffset += upperStep;
            fullOffset += fullStep;
         }

         // fullOffset is not reset. The long edge from corner 1 to corner 3 continues where the
         // upper half stopped.
         int lowerOffset = 0;

         for(int row = y2; row < y3; ++row) {
            drawSpan(x2 + (lowerOffset >> 8), row, x1 + (fullOffset >> 8));
            lowerOffset += lowerStep;
            fullOffset += fullStep;
         }
      }
   }

   private static void resetTimer() {
      // All clock values are kept relative to this base so they fit in an int. Differences stay
      // correct across int wraparound.
      coins = (int)System.currentTimeMillis();
      gameTime = 0;
      realTime = 0;
      previousTime = 0;
      resetFrameTiming();
   }

   private static void resetFrameTiming() {
      frameCount = 0;
      sampleCount = 0;
      frameDelta = 0;
      playTime = 0;
      timePaused = false;
      // The clock is rebased to now, so the first frame after a reset does not see a huge delta.
      gameTime = (int)System.currentTimeMillis() - coins;

      for(int i = 0; i < 4; ++i) {
         frameTimes[i] = 0;
      }

      blinkOn = true;
      lastBlinkTime = 0;
   }

   // Advances the smoothed game clock from the average of the last frame times.
   private static void updateTiming() {
      ++frameCount;
      // elapsed compares real time with the smoothed clock before this update, not with the last
      // real sample.
      previousTime = gameTime;
      realTime = (int)System.currentTimeMillis() - coins;
      int elapsed = realTime - previousTime;

      for(int i = 0; i < 3; ++i) {
         frameTimes[i] = frameTimes[i + 1];
      }

      frameTimes[3] = realTime;
      if (sampleCount < 4) {
         ++sampleCount;
      }

      if (sampleCount > 1) {
         // frameTimes keeps the last four timestamps, oldest first. With times 100, 133, 166 and
         // 200 the average is (200 - 100) / 3 = 33 ms.
         averageInterval = (realTime - frameTimes[4 - sampleCount]) / (sampleCount - 1);
      } else {
         averageInterval = 0;
      }

      frameDelta = gameTime;
      gameTime += averageInterval;
      // After adding the average, the clock closes a quarter of the remaining gap to real time.
      // From 1000 + 33 = 1033 with real time 1049, it moves 16 >> 2 = 4 to 1037.
      gameTime += realTime - gameTime >> 2;
      frameDelta = gameTime - frameDelta;
      // A clock jump of more than a second either way, such as after a pause, counts as a plain 10
      // ms step, so play time does not leap.
      if (elapsed < -1000 || elapsed > 1000) {
         frameDelta = 10;
      }

      if (frameDelta < 0) {
         frameDelta = 0;
      }

      if (inGame && !timePaused) {
         playTime += frameDelta;
      }

      // blinkOn flips every 300 ms of smoothed time.
      if (gameTime - lastBlinkTime > 300) {
         blinkOn = !blinkOn;
         lastBlinkTime = gameTime;
      }
   }

   private static void loadOptions() {
      options = readRecordStore("ropt");
      // A missing record, or one of the wrong length, is replaced by defaults.
      if (options == null || options.length != 4) {
         options = new byte[4];

         for(int i = 0; i < 4; ++i) {
            options[i] = 0;
         }

         options[0] = 1;
         options[1] = 1;
      }

      // Option 0 always starts cleared, whatever was stored.
      options[0] = 0;
   }

   private static void saveOptions() {
      writeRecordStore("ropt", options);
   }

   private static void loadConstants() {
      try {
         // Resource "i" holds 13 header bytes, then 383 big-endian shorts, then 44 big-endian
         // ints.
         openResource("i", 0L);
         header = new byte[13];
         readFully(0, 13, header);
         constants = new short[383];

         for(int i = 0; i < 383; ++i) {
            constants[i] = input.readShort();
         }

         resourceOffsets = new int[44];

         for(int i = 0; i < 44; ++i) {
            resourceOffsets[i] = input.readInt();
         }

         closeInput();
      } catch (IOException e) {
      }
   }

   private static void paintScreen() {
      if (paintingLoading) {
         if (showLoading) {
            String text = texts[20];

            for(int i = 0; i < 1 + loadingDots % 3; ++i) {
               text = text + '.';
            }

            ++loadingDots;
            int textWidth;
            // The box is sized for the longest form, with three dots plus a quarter, so it keeps
            // one size while the dots cycle from 1 to 3.
            int boxWidth = (textWidth = textWidth(0, texts[20] + "...")) + (textWidth >> 2);
            int height = boldSmallFont.getHeight();
            // The text is centred on (66, 88), the middle of the 132 by 176 screen.
            int boxY = 88 - (height >> 1) - height;
            graphics.setColor(0);
            // The shadow is drawn first, one pixel left and two down, under the box.
            graphics.fillRect(66 - (boxWidth >> 1) - 1, boxY + 2, boxWidth, height << 1);
            graphics.setColor(851);
            graphics.fillRect(66 - (boxWidth >> 1), boxY, boxWidth, height << 1);
            graphics.setColor(14680062);
            graphics.drawRect(66 - (boxWidth >> 1), boxY, boxWidth, height << 1);
            graphics.setColor(14680062);
            drawText(0, text, 66 - (textWidth(0, texts[20] + "...") >> 1), 88, 36);
            showLoading = false;
            return;
         }

         paintLoadingScreen();
         return;
      }

      if (overlayActive) {
         paintOverlay();
         return;
      }

      if (!inGame) {
         paintMenu();
         return;
      }

      paintGame();
   }

   private static void onLoadProgress(int stage, int value) {
      if (!initialized) {
         return;
      }

      updateTiming();
      updateLoading();
   }

   private static void showLoadingIndicator() {
      showLoading = true;
      paintLoadingNow();
   }

   public final synchronized void hideNotify() {
      if (introScreen && !dialogOpen) {
         // 63 is subtracted because keyPressed adds it back.
         instance.keyPressed(constants[16] - 63);
      }

      stopSound();
      hidden = true;
   }

   public final synchronized void showNotify() {
      clearKeys();
      needsRepaint = true;
      if (introScreen && !dialogOpen) {
         instance.keyPressed(constants[16] - 63);
      }

      hidden = false;
      if (inGame) {
         // The run loop sees this on its next pass and drops back to the menu.
         resumePending = true;
      }
   }

   private static byte[] readRecordStore(String name) {
      RecordStore store = null;
      byte[] data = null;

      try {
         store = RecordStore.openRecordStore(name, false);
         // Only record 1 is used, and null comes back if the store does not exist.
         data = store.getRecord(1);
      } catch (Exception e) {
      }

      try {
         if (store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }

      return data;
   }

   private static boolean writeRecordStore(String name, byte[] data) {
      RecordStore store = null;
      boolean success = true;

      try {
         store = RecordStore.openRecordStore(name, true);
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         stream.write(data, 0, data.length);
         byte[] bytes = stream.toByteArray();
         // The first record added to a new store gets ID 1, which readRecordStore reads back.
         if (store.getNumRecords() == 0) {
            store.addRecord(bytes, 0, bytes.length);
         } else {
            store.setRecord(1, bytes, 0, bytes.length);
         }
      } catch (Exception e) {
         // Any failure to open or write gives false. The store is still closed below.
         success = false;
      }

      try {
         if (store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }

      return success;
   }

   private static void closeInput() {
      if (input != null) {
         try {
            input.close();
         } catch (Exception e) {
         }

         input = null;
      }
   }

   private static void openResource(String name, long offset) {
      try {
         onLoadProgress(4, (int)offset);
         // Only one resource stream is open at a time. Opening another closes the last.
         closeInput();
         DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/" + name));

         // skip may skip fewer bytes than asked, so it is repeated until the offset is reached.
         while(offset > 0L) {
            offset -= stream.skip(offset);
         }

         input = stream;
      } catch (Exception e) {
      }
   }

   private static void readFully(int offset, int length, byte[] buffer) throws IOException {
      int read;
      // read may return fewer bytes than asked, so the loop continues until length bytes are in.
      for(; length > 0; length -= read) {
         read = input.read(buffer, offset, length);
         offset += read;
      }
   }

   private static void skip(long count) throws IOException {
      while(count > 0L) {
         count -= input.skip(count);
      }
   }

   private static byte[] readBlock(int file, int offset, int length, byte[] buffer) {
      if (buffer == null || buffer.length < length) {
         buffer = new byte[length];
      }

      try {
         openResource("b" + file, offset);
         readFully(0, length, buffer);
         closeInput();
      } catch (IOException e) {
      }

      return buffer;
   }

   // Reads a block of big-endian ints.
   private static int[] readIntBlock(int file, int offset, int length, int[] values) {
      // length is in bytes and is read four at a time. Bytes 00 00 01 02 become 258.
      if (values == null || values.length < length >> 2) {
         values = new int[length >> 2];
      }

      byte[] bytes = readBlock(file, offset, length, (byte[])null);

      for(int i = 0; i < length; i += 4) {
         values[i >> 2] = ((bytes[i] & 255) << 24) + ((bytes[i + 1] & 255) << 16) + ((bytes[i + 2] & 255) << 8) + (bytes[i + 3] & 255);
      }

      return values;
   }

   private static void vibrate(int duration) {
      if (options[1] != 0) {
         GameMidlet.display.vibrate(duration);
      }
   }

   private static void loadTexts(int group) {
      // All 567 texts are read in one pass, so a group whose first slot is filled means every
      // group is loaded.
      if (texts[constants[31 + group]] != null) {
         return;
      }

      try {
         openResource("l", resourceOffsets[0]);

         for(int i = 0; i < 567; ++i) {
            texts[i] = input.readUTF();
         }

         closeInput();
      } catch (Exception e) {
      }
   }

   // Replaces the placeholder "%<index>" in the text with the given value.
   private static String replaceParam(String text, String value, int index) {
      int position;
      if ((position = text.indexOf("%" + index)) == -1) {
         return text;
      }

      String result;
      // The placeholder is assumed to be two characters, so index is a single digit. Only the
      // first occurrence is replaced.
      return result = text.substring(0, position) + value + text.substring(position + 2, text.length());
   }

   private static void clearKeys() {
      keyQueueSize = 0;

      for(int i = 0; i < 188; ++i) {
         keyStates[i] = false;
      }
   }

   // Key codes are shifted by 63 so that negative device codes fit into the key tables.
   public final synchronized void keyPressed(int keyCode) {
      lastKeyTime = (int)System.currentTimeMillis();
      synchronized(keyLock) {
         // This wakes the run loop if it is waiting up to 10 s on keyLock.
         keyLock.notifyAll();
      }

      int tooHigh = 0;
      if (keyCode + 63 >= 188) {
         tooHigh = 1;
      }

      int tooLow = 0;
      if (keyCode < -63) {
         tooLow = 1;
      }

      if ((tooHigh | tooLow) != 0) {
         return;
      }

      keyEvent = true;
      // The queue holds 20 entries. At 19 it is emptied along with every key state, so the write
      // below never overruns.
      if (keyQueueSize >= 19) {
         clearKeys();
      }

      // Valid device codes -63 to 124 map to slots 0 to 187 of keyStates.
      keyCode += 63;
      // A press of a key that is already held is dropped, so auto-repeat adds nothing.
      if (isKeyDown(keyCode)) {
         return;
      }

      keyQueue[keyQueueSize] = keyCode;
      keyQueuePressed[keyQueueSize] = true;
      ++keyQueueSize;
   }

   public final void keyReleased(int keyCode) {
      int tooHigh = 0;
      if (keyCode + 63 >= 188) {
         tooHigh = 1;
      }

      int tooLow = 0;
      if (keyCode < -63) {
         tooLow = 1;
      }

      if ((tooHigh | tooLow) != 0) {
         return;
      }

      keyEvent = true;
      if (keyQueueSize >= 19) {
         clearKeys();
      }

      keyCode += 63;
      keyQueue[keyQueueSize] = keyCode;
      keyQueuePressed[keyQueueSize] = false;
      ++keyQueueSize;
   }

   private static void processKeys() {
      for(int i = 0; i < keyQueueSize; ++i) {
         int key = keyQueue[i];
         if (keyQueuePressed[i]) {
            // The state is set before dispatch, so handlers already see the key as down.
            keyStates[key] = true;
            // Only one receiver gets each press: the overlay first, then the menu outside a game,
            // otherwise the game.
            if (overlayActive) {
               overlayKeyPressed(key);
            } else if (!inGame) {
               menuKeyPressed(key);
            } else {
               gameKeyPressed(key);
            }
         } else if (keyStates[key]) {
            keyStates[key] = false;
         }
      }

      keyQueueSize = 0;
   }

   // Values of 65536 and above name a list of keys: count in the high bits, start in the constants in the low bits.
   private static boolean isKeyDown(int key) {
      if (key < 65536) {
         return keyStates[key];
      }

      for(int i = 0; i < key >> 16; ++i) {
         if (keyStates[constants[(key & 0xFFFF) + i]]) {
            return true;
         }
      }

      return false;
   }

   private static boolean keyMatches(int key, int binding) {
      if (binding < 65536) {
         boolean matches = false;
         if (key == binding) {
            matches = true;
         }

         return matches;
      }

      for(int i = 0; i < binding >> 16; ++i) {
         if (constants[(binding & 0xFFFF) + i] == key) {
            return true;
         }
      }

      return false;
   }

   private static int digitForKey(int key) {
      int digit;
      // Shifted codes 111 to 120 are device codes 48 to 57, the MIDP number keys 0 to 9.
      if ((digit = key - 111) >= 0 && digit <= 9) {
         return digit;
      }

      return -1;
   }

   private void requestRepaint() {
      paintDone = false;
      repaintRequested = true;
      repaint();
      // serviceRepaints blocks until paint has run.
      serviceRepaints();
   }

   public final synchronized void paint(Graphics g) {
      paintIndex = -1;
      // Only paints asked for through requestRepaint draw anything. Other system repaints just
      // return.
      if (!repaintRequested) {
         return;
      }

      repaintRequested = false;
      graphics = g;
      paintScreen();
      paintDone = true;
   }

   private static void paintLoadingNow() {
      // If a paint is still in progress, no loading frame is drawn.
      if (!paintDone) {
         return;
      }

      needsRepaint = false;
      paintingLoading = true;
      instance.requestRepaint();

      do {
         try {
            Thread.yield();
         } catch (Exception e) {
         }
      } while(!paintDone);

      paintingLoading = false;
   }

   private static void initialize() {
      if (initialized) {
         return;
      }

      resetTimer();
      loadOptions();
      loadImageSet(0);
      overlaySelection = -1;
      resetMenuState();
      initGameData();
      loadTexts(0);
      // This is set before prepareStage(0) so that resource opens inside it reach updateLoading.
      // Before this point onLoadProgress returns at once.
      initialized = true;
      prepareStage(0);
      startupDone = true;
   }

   public final void run() {
      initialized = false;
      selectedIndex = -1;
      paintDone = true;
      loadConstants();
      // loadConstants must come first: initialize and loadTexts index constants and
      // resourceOffsets.
      initialize();
      gameStarted = false;
      inGame = false;
      paintingLoading = false;
      needsRepaint = false;
      overlayActive = false;
      showLoading = false;
      hidden = false;
      openMenu();
      clearKeys();

      while(thread != null) {
         canSleep = false;

         // While hidden, the loop polls every 100 ms and still exits on stop().
         while(hidden) {
            try {
               Thread.sleep(100L);
            } catch (Exception e) {
            }

            if (thread == null) {
               return;
            }
         }

         if (resumePending) {
            returnToMenu();
            resumePending = false;
         }

         updateTiming();
         processKeys();
         // stop() may run on another thread, so the loop checks for a cleared thread after each
         // step that can take time.
         if (thread == null) {
            return;
         }

         if (overlayActive) {
            needsRepaint = true;
         } else if (inGame) {
            if (!updateGame()) {
               if (thread == null) {
                  return;
               }

               endGame();
               resetFrameTiming();
               gameStarted = false;
               inGame = false;
               needsRepaint = false;
               openMenu();
               clearKeys();
            }
         } else if (!updateMenu()) {
            if (thread == null) {
               return;
            }

            needsRepaint = false;
            inGame = true;
            if (!gameStarted) {
               clearDialogText();
               resetFrameTiming();
               gameStarted = true;
               startGame();
            } else if (message != null) {
               // When an existing game is resumed, its last message is shown again instead of
               // restarting the game.
               showMessage(messageX, messageY, message, messageWidth, messageHeight, false, messageFlag);
            }

            clearKeys();
         }

         if (thread == null) {
            return;
         }

         if (needsRepaint) {
            instance.requestRepaint();

            // Wait until the frame is painted and no key came in meanwhile.
            do {
               keyEvent = false;

               try {
                  Thread.yield();
               } catch (Exception e) {
               }
            } while(!paintDone || keyEvent);

            needsRepaint = false;
         } else {
            if (thread == null) {
               return;
            }

            try {
               Thread.yield();
            } catch (Exception e) {
            }
         }

         // The thread waits only in menus, only when something set canSleep during this pass, and
         // only after 10 s without a key. Any key press ends the wait early.
         boolean mayWait = !inGame & canSleep;
         boolean keysIdle = false;
         if (lastKeyTime + 10000 < (int)System.currentTimeMillis()) {
            keysIdle = true;
         }

         if (mayWait & keysIdle) {
            synchronized(keyLock) {
               try {
                  keyLock.wait(10000L);
               } catch (Exception e) {
                  lastKeyTime = (int)System.currentTimeMillis();
               }
            }
         }
      }
   }

   public static void stop() {
      // The run loop ends at its next check of thread. Options are saved on every stop.
      thread = null;
      stopSound();
      saveOptions();
   }

   private static void exitGame() {
      midlet.exitApp();
   }

   private static void returnToMenu() {
      stopSound();
      inGame = false;
      openMenu();
   }

   private static void resetMenuState() {
      introScreen = true;
      pendingMenu = -1;
      introShown = false;
      menuInitialized = false;
      returnMenu = -1;
      cursorY = -1;
      dialogOpen = false;
   }

   private static void openMenu() {
      if (introScreen) {
         prepareStage(1);
         loadTexts(1);
         options[0] = 0;
         confirmItem(9);
         return;
      }

      // Example: with 19-pixel items, 114 / 19 = 6 rows fit.
      visibleItems = 114 / itemHeight(0);
      startRequested = false;
      buildMenu();
      if (gameStarted) {
         if (returnMenu != -1) {
            openPage(returnMenu);
            returnMenu = -1;
         } else {
            openPage(2);
         }

         stopSound();
         return;
      }

      loadTexts(2);
      if (!menuInitialized) {
         initMenu();
         menuInitialized = true;
      }

      openPage(0);
      if (pendingMenu != -1) {
         openPage(pendingMenu);
         pendingMenu = -1;
      }
   }

   private static void clearDialogText() {
      dialogText = null;
   }

   // Returns false once the menu has asked for the game to start.
   private static boolean updateMenu() {
      if (introScreen) {
         if (!introShown && !dialogOpen) {
            showIntro();
            introShown = true;
         }

         needsRepaint = true;
         return true;
      }

      if (startRequested) {
         return false;
      }

      // This scrolls just enough to keep the selection inside the visible rows.
      while(menuScroll > menuSelection) {
         --menuScroll;
      }

      while(menuScroll + visibleItems <= menuSelection) {
         ++menuScroll;
      }

      if (menuMode == 0) {
         int height = itemHeight(0);
         // The cursor sits 45 pixels down, plus one item height per row below the top row. -1
         // hides it.
         cursorY = 45 + (menuSelection - menuScroll) * height;
      } else {
         cursorY = -1;
      }

      if (dialogOpen) {
         cursorY = -1;
      }

      needsRepaint = true;
      return true;
   }

   // Opens a confirmation dialog for items that need one; returns true when the item may run now.
   private static boolean confirmItem(int item) {
      // The menu item table starts at constants[295] with four shorts per item: type, value, an
      // unused slot here, and a text index. For item 9 that is constants[331] to constants[334].
      // The value slot doubles as the confirm flag, and 1 asks for a dialog.
      short needsConfirm = constants[295 + (item * 4 + 1)];
      if (!dialogOpen && needsConfirm == 1) {
         dialogOpen = true;
         dialogItem = item;
         dialogText = itemPrompt(item);
         if (dialogText == null) {
            dialogText = replaceParam(texts[5], texts[constants[295 + (item * 4 + 3)]], 1);
         }

         showDialog(0, dialogText, 122, 114, false);
         dialogOffset = 0;
         return false;
      }

      return true;
   }

   private static void activateItem(int item, int action) {
      short type = constants[295 + item * 4];
      short value = constants[295 + (item * 4 + 1)];
      if (type == 1 && action == 1) {
         openPage(value);
      }

      if (type == 4 && action == 1) {
         // Toggles the option between 0 and 1 and saves it at once.
         options[value] = (byte)(1 - options[value]);
         saveOptions();
         if (value == 0) {
            stopSound();
         }

         if (value == 1 && options[1] != 0) {
            vibrate(210);
         }
      }

      if (type == 2 && action == 1 && confirmItem(item)) {
         performAction(item);
      }

      if (type == 3 && action == 1 && confirmItem(item)) {
         changeSetting(item);
      }
   }

   private static void performAction(int item) {
      if (item == 11) {
         startRequested = true;
      }

      if (item == 5) {
         exitGame();
      }

      if (item == 13) {
         showInfo();
      }

      // Item 14 runs the stored item while dialogOpen is still true, so confirmItem lets it
      // through instead of opening the dialog again; dialogOpen is cleared only afterwards.
      if (item == 14) {
         activateItem(dialogItem, 1);
         dialogOpen = false;
      }

      if (item == 15) {
         dialogOpen = false;
      }

      if (item == 7) {
         showRecords();
      }

      if (item == 9) {
         options[0] = 1;
      }
   }
}
