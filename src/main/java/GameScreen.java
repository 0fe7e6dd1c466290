import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.TimeZone;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.rms.RecordStore;

// Main game canvas: shared static state plus helpers for decoding sprite frames, transforming pixel buffers,
// playing sounds, drawing text and clipping the drawing area.
public final class GameScreen extends GameCanvas implements Runnable {
    public static short[][] palettes;
    public static boolean palettesLoaded = false;
    /**
     * Holds one frame's raw pixel block, so no frame may need more than 38106 bytes.
     */
    public static byte[] pixelBuffer = new byte[38106];
    public static int[] rgbBuffer;
    /**
     * Group and sprite tables index these slots, so no index may reach 161.
     */
    public static Image[] frameImages = new Image[161];
    public static int[] frameTransforms = new int[161];
    public static int frameWidth;
    public static int frameHeight;
    public static int[] transformBuffer;
    public static int soundStartTime = 0;
    public static int soundPriority = 0;
    public static int soundDuration = 0;
    /**
     * 1 plays once, and 0 or less loops forever.
     */
    public static int soundLoopCount = 1;
    public static boolean[] soundGroupLoaded;
    public static int currentSound;
    public static byte[][] soundData;
    // Ignores all player events.
    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate( Player player, String event, Object data ) {}
    };
    public static Player player;
    public static boolean soundInitialized = false;
    /**
     * The arguments are MIDP face, style and size constants.
     */
    /**
     * Proportional face, bold style, small size.
     */
    public static Font fontSmallBold = Font.getFont( 64, 1, 8 );
    public static Font fontMediumBold = Font.getFont( 64, 1, 0 );
    public static Font fontLargeBold = Font.getFont( 64, 1, 16 );
    public static Font fontSmallPlain = Font.getFont( 0, 0, 8 );
    public static int textShadowColor;
    /**
     * -1 forces the first applyFont call to set the font.
     */
    public static int cachedFontId = -1;
    public static int cachedFontFrame = -1;
    public static Graphics cachedFontGraphics = null;
    /**
     * restoreClip applies this area. The default covers the whole 132 by 176 screen.
     */
    public static int clipX = 0;
    public static int clipY = 0;
   /**
    * Several drawing methods use 132 and 176 as literals, so changing these fields alone does not
    * move them.
    */
    public static int clipWidth = 132;
    public static int clipHeight = 176;
    public static int frameCounter;
    public static int currentTime;
    public static int tickCount;
    public static int frameDelta;
    public static boolean blinkOn;
    public static int lastBlinkTime;
    public static boolean timePaused;
    public static int realTime;
    public static int previousTime;
    public static int sampleCount;
    public static int averageInterval;
    public static int timeBase;
    public static int[] frameTimes = new int[4];
    public static byte[] settings;
    public static byte[] soundTypes;
    // Menu tables: menu offsets at 276, menu definitions at 201, entries (4 shorts each) at 295
    public static short[] resourceTable;
    public static int[] resourceInfo;
    public static boolean initialized;
    public static boolean startupDone;
    public static boolean showLoading;
    public static int loadingDots;
    public static DataInputStream resourceStream;
    public static String[] strings = new String[567];
    public static int[] keyQueue = new int[20];
    public static boolean[] keyStates = new boolean[188];
    public static boolean[] keyQueuePressed = new boolean[20];
    public static int keyQueueSize = 0;
    public static boolean keyEvent;
    public static Graphics graphics;
    public static boolean repaintRequested = false;
    public static boolean paintDone;
    public static ByteArrayOutputStream saveBuffer;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream loadBuffer;
    public static DataInputStream dataIn;
    public static boolean gameStarted;
    public static boolean inGame;
    public static boolean paintingLoading;
    public static boolean hidden;
    public static boolean needsRepaint;
    public static MainMidlet midlet;
    public static Thread thread;
    public static GameScreen instance;
    public static boolean resumePending = false;
    public static int lastKeyTime;
    public static Object keyLock = new Object();
    public static boolean canSleep;
    public static boolean leaveMenu;
    public static boolean introScreen;
    public static boolean dialogOpen;
    public static boolean popupDismissable;
    public static boolean menuInitialized;
    public static int dialogItem;
    public static String dialogText;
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
    public static int pendingMenu;
    public static int returnMenu;
    public static int scrollPos;
    public static int visibleRows;
    public static int cursorY;
    public static int pageIndex;
    public static int loadedTable;
    // 10 entries: scores, ranks, levels, timestamps and owner ids, 10 ints each
    public static int[] scoreTable;
    // 10 player names followed by 10 notes
    public static String[] scoreNames;
    public static String text;
    public static short[] glyphCommands = new short[1500];
    public static short[] lineTops = new short[250];
    public static short[] imageEntries = new short[80];
    public static short[] boxEntries = new short[250];
    public static int glyphCommandCount;
    public static int imageEntryCount;
    public static int pageCount;
    public static int boxEntryCount;
    public static int layoutLineCount;
    public static int viewHeight;
    public static int layoutHeight;
    public static int linesPerPage;
    public static int lastLayoutId;
    public static int messageLayoutId;
    public static int layoutLines;
    public static int layoutPages;
    public static int messageFont;
    public static int maxScroll;
    public static int messageWidth;
    public static int messageHeight;
    public static String message;
    public static boolean messageCentered;
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int textX;
    public static int textY;
    public static int layoutWidth;
    public static int boxFont;
    public static int currentPage;
    public static boolean layoutReady;
    public static int secondsOfDay;
    public static int day;
    public static int month;
    public static int year;
    public static String dateText;
    /**
     * A value of -1 marks the offset as not yet computed.
     */
    public static int timeZoneOffset;
    public static String enteredText;
    public static boolean inputActive;
    public static int maxLength;
    public static int lastKeyIndex;
    public static int lastTapTime;
    public static int cycleIndex;
    public static byte[] keyCharStarts;
    public static byte[] keyChars;
    public static boolean inputDone;
    public static Random random;
    public static boolean finished;
    public static int mode;
    public static int countdownStart;
    public static int leftSoftKey;
    public static int rightSoftKey;
    public static boolean sequenceRun;
    public static boolean randomRun;
    public static int sequenceStep;
    public static int randomStep;
    public static int tutorialFlags;
    public static boolean messageShown;
    public static boolean runActive;
    public static boolean stepIntroPending;
    public static int soundCycle;
    public static int lastTickTime;
    public static int activeItem;
    public static int randomRound;
    public static String helpText;
    public static int budget;
    public static int money;
    public static int previousMoney;
    public static int balanceStep;
    public static int buildingWorth;
    public static int energy;
    public static int startEnergy;
    public static int startRating;
    public static int rating;
    public static int weeksLeft;
    public static int eventCount;
    public static int eventsWeek;
    public static int stake;
    public static int bonusIncome;
    public static int lastBonusIncome;
    public static int ratingTrend;
    public static int turnsPlayed;
    public static int newsIndex;
    public static int baseBudget;
    public static int goal;
    public static int[] eventIds;
    public static boolean tenTurnsReached;
    public static int leftCommand;
    public static int rightCommand;
    public static int menuCursor;
    public static int pointCount;
    public static int tickerX;
    public static int panelHeight;
    public static int bottomY;
    public static boolean compact;
    public static int[] menuItems;
    public static int shownEnergy;
    public static int shownBonus;
    public static int shownRating;
    public static int flashStart;
    public static int firstLine;
    public static int sweepX;
    public static int rowScroll;
    public static byte hubMessage;
    public static boolean lowStaminaWarned;
    public static boolean lowBalanceWarned;
    public static boolean careerOver;
    public static boolean summaryPending;
    public static boolean introDone;
    public static boolean bonusReady;
    public static int highScoreRank;
    public static int reportAnimStart;
    public static boolean resumeMusic;
    public static short[] waveTable;
    public static int[] particles;
    public static int particleCount;
    public static int[] barHeights;
    public static int lastBarUpdate;
    public static int highlightColumn;
    public static int highlightStep;
    public static int barTarget;
    public static int puzzleScore;
    public static int puzzleRound;
    public static int successFlashTime;
    public static int failFlashTime;
    public static int[] targetOrder;
    public static int[] currentOrder;
    public static int swapCursor;
    public static int swapCount;
    public static int movesMade;
    public static int intValue118;
    public static int intValue119;
    public static int intValue120;
    public static int intValue121;
    public static int intValue122;
    public static int intValue123;
    public static int intValue124;
    public static int intValue125;
    public static boolean flag40;
    public static boolean flag41;
    public static int[] chartData;
    public static int intValue126;
    public static int countdownBegan;
    public static int pieceCount;
    public static int flashType;
    public static int intValue130;
    public static int intValue131;
    public static int intValue132;
    public static boolean alarmMode;
    public static int pressure;
    public static int intValue134;
    public static boolean flag43;
    public static int flickerTime;
    public static int topBarColor;
    public static int pose;
    public static int commandKeyTime;
    public static int reaction;
    public static int wrongKeyTime;
    public static int[] cloudOffsets;
    public static int cloudMoveTime;
    public static int currentCommand;
    public static int commandTime;
    public static int roundReward;
    public static int hitCount;
    public static int hitGrade;
    public static int roundStartTime;
    public static int gradePoints;
    public static int missCount;
    public static int attempts;
    public static int accuracyPoints;
    public static int combo;
    public static int gradeTime;
    public static int comboDecayTime;
    public static boolean roundOver;
    public static int opponentPose;
    public static int opponentProgress;
    public static int playerProgress;
    public static int opponentStepTime;
    public static int opponentStepJitter;
    public static int finishTime;
    public static int messageTime;
    public static int speakerX;
    public static int slideTime;
    public static int speakerSprite;
    public static int tickerPauseTime;
    public static int tickerIndex;
    public static boolean messageOpen;
    public static boolean dialogVisible;
    public static int shownTickerValue;
    public static int tickerValue;
    public static int shownTickerTarget;
    public static int tickerTarget;
    public static int altSpeakerSprite;
    public static int pendingCommand;
    public static boolean tickerMode;
    public static boolean backdropVisible;
    public static int tickerPosition;
    public static boolean titleVisible;
    public static boolean bannerActive;
    public static boolean burstStarted;
    public static int lastBurstTime;
    public static int figureCount;
    // x, y, dx and dy of each figure in blocks of five, fixed point << 7
    public static int[] figures;
    public static int dialogStep;
    public static int lastDialogTime;
    public static int lastRefreshTime;
    public static int[] entityData;
    public static int[] buildingIcons;
    public static int[] wallShifts;
    public static int[] recordValues;
    public static int boundsLeft;
    public static int boundsWidth;
    public static int boundsTop;
    public static int boundsHeight;
    public static int boundsCenterX;
    public static int boundsCenterY;
    public static int currentRecord;
    public static int currentIndex;
    public static int lastIndex;
    public static int zoom;
    public static int offsetX;
    public static int offsetY;
    public static int phaseState;
    public static boolean zooming;
    public static boolean overview;
    public static int targetZoom;
    public static int panX;
    public static int panY;
    public static boolean panDone;
    public static boolean panningX;
    public static boolean panningY;
    public static int gainedScore;
    public static boolean inputApplied;
    public static int nextNewsIndex;
    public static int worthTier;
    public static int moveMode;
    public static int moveSpeed;
    public static int moveEndTime;
    public static int moveDuration;
    public static int moveDelta;
    public static int directionChangeTime;
    public static boolean altMusic;
    public static int[] levelData;
    public static int[] buildingData;
    public static int dialogPhase;
    public static int buildingType;
    public static int buildingIndex;
    public static int currentKey;
    public static int dialogAction;
    public static int dialogResult;
    public static boolean confirmPending;
    public static boolean promptShown;
    public static int buildingIncome;
    public static int buildingTotal;
    public static int buildingPrice;
    public static boolean isDialogLocked;
    public static byte[] saveData;
    public static int introStepStart;
    public static int[] introStepTimes;
    public static int introStep;

    /**
     * Loads once. After a read failure palettesLoaded stays false, so the next call tries again,
     * and the table may be left partly filled.
     */
    private static void loadPalettes() {
        if ( palettesLoaded ) {
            return;
        }
        try {
            openResource( "p", 0L );
            int palette, size, count;

            // The count is read as an unsigned byte, 0 to 255. Each palette's length is read the
            // same way.
            if( ( count = resourceStream.readByte() ) < 0 ) {
                count += 256;
            }
            palettes = new short[count][];

            for( palette = 0; palette < count; palette++ ) {
                if( ( size = resourceStream.readByte() ) < 0 ) {
                    size += 256;
                }
                palettes[palette] = new short[size];

                // entry 0 stays unused: colour index 0 is transparent
                for( int v = 1; v < size; v++ ) {
                    palettes[palette][v] = resourceStream.readShort();
                }
            }
            palettesLoaded = true;
        } catch( Exception e ) {}
    }

    // Copies rgbBuffer into transformBuffer, mirrored along the chosen axes.
    private static void mirrorPixels( boolean reverseX, boolean reverseY ) {
        int step = 1;
        int rowSkip = 0;
        int target = 0;
        int source = 0;
        if( reverseX ) {
            step = -1;
            target = frameWidth - 1;
            if( !reverseY ) {
                // Each row is written right to left from its last pixel, so after a row the target
                // must skip back over it and forward two rows. With width 3 and height 2 the
                // targets are 2, 1, 0, then -1 + 6 = 5, 4, 3. With both flags the backward run
                // already ends on the previous row, so rowSkip stays 0.
                rowSkip = frameWidth * 2;
            }
        }
        if( reverseY ) {
            target += frameWidth * ( frameHeight - 1 );
            if( !reverseX ) {
                // After a row the target sits one row past that row's start, so it steps back two
                // rows to the row above.
                rowSkip = -frameWidth * 2;
            }
        }
        for( int row = 0; row < frameHeight; row++ ) {
            for( int col = 0; col < frameWidth; col++ ) {
                transformBuffer[ target ] = rgbBuffer[ source ];
                target += step;
                source++;
            }
            target += rowSkip;
        }
    }

    // Copies rgbBuffer into transformBuffer with rows and columns swapped, optionally reversed.
    private static void transposePixels( boolean reverseX, boolean reverseY ) {
        // The output is frameHeight wide and frameWidth tall, so each source row becomes one
        // output column and each source pixel moves the target one output row. With width 2,
        // height 3 and no flags, source pixels 0 and 1 go to 0 and 3, the target ends at 6, and
        // columnJump brings it to 1, the top of the next column.
        int step = frameHeight;
        int columnJump = -frameWidth * frameHeight + 1;
        int target = 0;
        int source = 0;
        // reverseX fills the columns from right to left and reverseY fills each column from the
        // bottom up. Every columnJump undoes the run of frameWidth steps and moves one column over
        // in the chosen direction.
        if( reverseX && reverseY ) {
            step = -frameHeight;
            columnJump = frameHeight * frameWidth - 1;
            target = frameWidth * frameHeight - 1;
        } else if( reverseX ) {
            columnJump = -frameHeight * frameWidth - 1;
            target = frameHeight - 1;
        } else if( reverseY ) {
            columnJump = frameHeight * frameWidth + 1;
            step = -frameHeight;
            target = frameHeight * ( frameWidth - 1 );
        }
        for( int row = 0; row < frameHeight; row++ ) {
            for( int col = 0; col < frameWidth; col++ ) {
                transformBuffer[ target ] = rgbBuffer[ source ];
                target += step;
                source++;
            }
            target += columnJump;
        }
    }

    // Fills transformBuffer for the given transform code; returns true when width and height are swapped.
    private static boolean applyTransform( int transform ) throws Exception {
        // Codes 1, 3, 6 and 7 transpose and report true, and codes 2, 4 and 5 mirror. Any other
        // code leaves transformBuffer as it was.
        boolean swapped = false;
        switch( transform ) {
            case 1:
                transposePixels( true, false );
                swapped = true;
                break;
            case 2:
                mirrorPixels( true, true );
                break;
            case 3:
                transposePixels( false, true );
                swapped = true;
                break;
            case 4:
                mirrorPixels( true, false );
                break;
            case 5:
                mirrorPixels( false, true );
                break;
            case 6:
                transposePixels( false, false );
                swapped = true;
                break;
            case 7:
                transposePixels( true, true );
                swapped = true;
                break;
            default:
                break;
        }
        return swapped;
    }

    /**
     * Returns the slot of sprite id's image for transform code t. A t of 0 gives the untransformed
     * base slot. Otherwise the walk follows frameTransforms from the base, and when no variant has
     * code t it ends on the last variant, marked 15.
     */
    private static int findFrame( int id, int t ) {
        int code;
        int slot;

        slot = resourceTable[ 44 + id ];

        if( t != 0 ) {
            while( true ) {
                if( ( code = frameTransforms[ slot ] ) == 15 ) {
                    return slot;
                }
                slot++;
                if( code == t ) {
                    break;
                }
            }
        }
        return slot;
    }

    /**
     * Height of the untransformed base image, or 0 while its group is not loaded.
     */
    private static int getSpriteHeight( int id ) {
        int f = findFrame( id, 0 );
        if( frameImages[ f ] == null ) {
            return 0;
        }
        return frameImages[ f ].getHeight();
    }

  private static int getSpriteWidth(int id) {
    int f = findFrame(id, 0);
    if (frameImages[f] == null)  return 0;
    return frameImages[f].getWidth();
  }
    /**
     * Group id spans frame slots resourceTable[37 + id] up to resourceTable[38 + id], variants
     * included, since decodeFrame returns the slot after its last variant. A group counts as
     * loaded once its first slot holds an image.
     */
    private static void loadSpriteGroup( int id ) {
        int a;

        a = resourceTable[ 37 + id ];
        // Palettes must be present before decodeFrame indexes them.
        loadPalettes();
        if( frameImages[ a ] != null ) {
            return;
        }
        try {
            openResource( "g" + id, 0L );
            while( a < resourceTable[ 37 + ( id + 1 ) ] ) {
                onLoadProgress( 2, a );
                a = decodeFrame( a );
            }
            closeInput();
        } catch( Exception e ) {}
    }
    // Decodes one frame and its transformed variants; returns the next free frame slot.
    private static int decodeFrame( int k ) {
    try {
          int width = resourceStream.readUnsignedShort() ;
          int height = resourceStream.readUnsignedShort () ;
          int palette = resourceStream.readUnsignedByte ();
          // Palette index 255 makes the pixel block four bytes per pixel. The whole block is read
          // so the stream stays positioned at the next field.
          int rowBytes = palette == 255 ? width * 4 : width ;

          // The block must fit pixelBuffer's 38106 bytes, or this throws. The catch still returns
          // k + 1, so the caller's loop keeps advancing.
          readFully ( 0 , rowBytes * height , pixelBuffer );
          boolean transparent = false;
          rgbBuffer = new int[ width * height ];
          frameWidth = width;
          frameHeight = height;
          transformBuffer = rgbBuffer;
          for( int v = 0; v < width * height; v++ ) {
            int colorIndex = 0xFF & pixelBuffer[v];
            short paletteColor = palettes[palette][colorIndex];
            int argb = 0;
            // Index 0 stays ARGB 0, which is fully transparent. The image is created with alpha
            // only if at least one such pixel occurred.
            if( colorIndex != 0 ) {
              // RGB565 palette entry expanded to opaque ARGB
              argb = paletteColor << 3 & 0xF8 | paletteColor << 5 & 0xFC00 | paletteColor << 8 & 0xF80000 | 0xFF000000;
            } else {
              transparent = true;
            }
            rgbBuffer[v] = argb;
          }
          frameImages[k] = Image.createRGBImage(rgbBuffer, width, height, transparent);
          // The low four bits give the variant count, so at most 15 transformed copies follow the
          // base image.
          int variants = resourceStream.readByte() & 15;
          if(variants > 0) {
            for ( int v = 0; v < variants; v++) {
              transformBuffer = new int[width * height];
              byte transform = resourceStream.readByte();
              if ( ! applyTransform ( transform )) {
                frameImages[k + 1] = Image.createRGBImage(transformBuffer, width, height, transparent);
              } else {
                frameImages[k + 1] = Image.createRGBImage(transformBuffer, height, width, transparent);
              }
              // Each code is stored one slot before the image it describes, so findFrame steps
              // past a matching code to reach that image.
              frameTransforms[k] = transform;
              k++;
              transformBuffer = null;
            }
            // 15 marks the slot of the last variant, where findFrame stops its walk. With base
            // slot 10 and two variants, the images sit in 10, 11 and 12, frameTransforms holds
            // their codes at 10 and 11 and 15 at 12, and 13 is returned.
            frameTransforms[k] = 15;
          }
        }
          catch (Exception e)
          {
          }
          // Dropped so the decoded pixels can be collected between frames.
          rgbBuffer = null;
          return k + 1;
  }


    /**
     * Shows a w by h window of sprite id at (x, y), with point (shiftX, shiftY) of the sprite at
     * the window's corner.
     */
    private static void drawSpriteClipped( int id, int x, int y, int anchor, int w, int h, int shiftX, int shiftY ) {
        int left, top;

        left = x - anchorOffsetX( anchor, w );
        top = y - anchorOffsetY( anchor, h );
        // Nothing is drawn when the window lies wholly outside the 132 by 176 screen. These bounds
        // repeat the default clip size.
        if( left >= 132 || top >= 176 || left + w < 0 || top + h < 0 ) {
            return;
        }
        clipTo( left, top, w, h );
        // The anchor was already applied above, so 0 is passed.
        drawSprite( id, left - shiftX, top - shiftY, 0, 0 );
        // Returns to the stored clip area that clipTo narrowed.
        restoreClip();
    }
  /**
   * The last parameter is a transform code handed to findFrame. The sizes come from the
   * untransformed base image.
   */
  private static void drawSprite(int id, int x, int y, int anchor, int transform) {
    int width = getSpriteWidth(id);
    int height = getSpriteHeight(id);
    // These are the codes for which applyTransform reports swapped dimensions. The two lists must
    // stay in step, or the anchor offset uses the wrong size.
    if ((transform == 1)||(transform == 3)||(transform == 6)||(transform == 7)) {
      int tmp = width;
      width = height;
      height = tmp;
    }
    x -= anchorOffsetX(anchor, width);
    y -= anchorOffsetY(anchor, height);
    id = findFrame(id, transform);
    graphics.drawImage(frameImages[id], x, y, 0);
  }

    /**
     * Two sound groups and 13 sound slots. player is null and currentSound is -1 until something
     * plays.
     */
    private static void initSound() {
    player = null;
    currentSound = -1;
    soundGroupLoaded = new boolean[2];
    soundData = new byte[13][];
    for( int v = 0; v < 2; v++ ) {
      soundGroupLoaded[v] = false;
    }
      soundInitialized = true;
  }
    /**
     * Group v covers resourceTable[184 + v] sounds from index resourceTable[186 + v], read in
     * order from stream "s" at offset resourceInfo[5 + first].
     */
    private static void loadSoundGroup( int group ) {
    if( !soundInitialized ) {
      initSound();
    }
    if( soundGroupLoaded[ group ] ) {
      return;
    }
    short first = resourceTable[ 186 + group ];
    short count = resourceTable[ 184 + group ];
    int a = resourceInfo[ 5 + first ];
    try {
      openResource( "s", a );
      for( int z = first; z < first + count; z++ ) {
        onLoadProgress( 3, z );
        byte type = soundTypes[ z ];
        int length = resourceInfo[ 31 + z ];
        // Only these types are kept, matching those playSound can play. Every other entry is
        // skipped by its length so the next one starts at its own data.
        switch( type ) {
          case 1:
          case 3:
          case 4:
          case 9:
          case 11:
            {
              short f = resourceTable[ 188 + z ];
              soundData[ f ] = new byte[ length ];
              readFully( 0, length, soundData[ f ] );
              break;
            }
          default:
            skip( (long) length );
            break;
        }
      }
      // Set only after the whole group was read, so a failed load is retried on the next call.
      soundGroupLoaded[ group ] = true;
    } catch( Exception e ) {
    }
  }
    private static void playSampled( int i, String type, int action ) {
    stopSound();
    try {
      player = Manager.createPlayer( new ByteArrayInputStream( soundData[ i ] ), type );
      player.prefetch();
      player.addPlayerListener( playerListener );
      // 1 keeps the player's default of a single play. 0 means endless and becomes -1, since
      // setLoopCount rejects 0. Other counts are passed on.
      if( action != 1 ) {
        if( action == 0 ) {
          action = -1;
        }
        player.setLoopCount( action );
      }
      player.start();
    } catch( Exception e ) {
    }
  }
    private static void playTone( int index ) {
    stopSound();
    try {
      player = Manager.createPlayer("device://tone");
      // Controls are only available once the player is realized, so this must come before
      // getControl.
      player.realize();
      ToneControl t = (ToneControl)player.getControl("ToneControl");
      t.setSequence(soundData[index]);
      player.start();
    }
    catch (Exception e) {
    }
  }


    // A lower-priority sound does not interrupt one that is still playing or loops forever.
    private static void playSound( int id, int priority, int loops ) {
        short slot;
        byte type = soundTypes[ id ];
        // A settings[0] of 0 turns sound off, and type 0 marks an entry with no sound.
        if( settings[ 0 ] == 0 || type == 0 ) {
            return;
        }
        // A lower priority is refused while the current sound still runs. A loop count of 0 or
        // less never ends; otherwise the sound runs for loops times duration from its start.
        // Started at 1000 with duration 500 and 2 loops, it blocks until 2000. Equal or higher
        // priority always interrupts.
        if( priority < soundPriority && ( soundLoopCount <= 0 || currentTime < soundStartTime + soundLoopCount * soundDuration ) ) {
            return;
        }
        stopSound();
        slot = resourceTable[ 188 + id ];
        switch( type ) {
            case 1:
                playSampled( slot, "audio/midi", loops );
                break;
            case 3:
                playSampled( slot, "audio/x-wav", loops );
                break;
            case 4:
                playSampled( slot, "audio/amr", loops );
                break;
            case 9:
                playSampled( slot, "audio/mpeg", loops );
                break;
            case 11:
                playTone( slot );
                break;
            default:
                break;
        }
        // This state is recorded even if playback failed, so the entry still blocks lower
        // priorities for its duration.
        currentSound = id;
        soundStartTime = currentTime;
        soundPriority = priority;
        soundDuration = resourceInfo[ 18 + id ];
        soundLoopCount = loops;
    }
    /**
     * Timing and priority are cleared even when nothing plays, so a stopped sound never blocks the
     * next playSound.
     */
    private static void stopSound() {
        soundStartTime = 0;
        soundPriority = 0;
        soundDuration = 0;
        if( currentSound != -1 && soundInitialized ) {
            try {
                player.stop();
                player.close();
            } catch( Exception e ) {
            }
            player = null;
            currentSound = -1;
        }
    }
    /**
     * The bits follow the MIDP Graphics anchors: 1 centres (width 21 gives 10) and 8 aligns the
     * right edge. Centring wins if both are set.
     */
    private static int anchorOffsetX( int anchor, int w ) {
        if( ( anchor & 1 ) != 0 ) {
            return w >> 1;
        }
        if( ( anchor & 8 ) != 0 ) {
            return w;
        }
        return 0;
    }
    /**
     * 2 centres vertically and 32 aligns the bottom edge.
     */
    private static int anchorOffsetY( int anchor, int h ) {
        if( ( anchor & 2 ) != 0 ) {
            return h >> 1;
        }
        if( ( anchor & 32 ) != 0 ) {
            return h;
        }
        return 0;
    }
    // Bit 0x200 adds a drop shadow, bit 0x400 an outline, both in textShadowColor.
    private static void drawText( int f, String text, int x, int y, int anchor ) {
        applyFont( graphics, f & 127 );
        // The colour is saved so the text itself keeps the caller's colour after the shadow
        // passes.
        int color = graphics.getColor();
        graphics.setColor( textShadowColor );
        if( ( f & 512 ) != 0 ) {
            // The shadow sits one pixel left and one down.
            graphics.drawString( text, x - 1, y + 1, anchor );
        }
        if( ( f & 1024 ) != 0 ) {
            graphics.drawString( text, x - 1, y, anchor );
            graphics.drawString( text, x, y - 1, anchor );
            graphics.drawString( text, x + 1, y, anchor );
            graphics.drawString( text, x, y + 1, anchor );
        }
        graphics.setColor( color );
        graphics.drawString( text, x, y, anchor );
    }
    private static int getTextWidth( int f, String text ) {
        Font font;
        font = fontFor( f );
        return font.stringWidth( text );
    }
    /**
     * Font ids are 0, 1, 2 and 16. Any other id returns null, which makes getTextWidth throw.
     */
    private static Font fontFor( int f ) {
        f = f & 127;
        switch( f ) {
            case 0:
                return fontSmallBold;
            case 1:
                return fontMediumBold;
            case 2:
                return fontLargeBold;
            case 16:
                return fontSmallPlain;
        }
        return null;
    }
    // Sets the font only when graphics, frame or font id changed since the last call.
    private static void applyFont( Graphics g, int f ) {
    // The cache is keyed on frameCounter, so the font is set again at least once per frame. A font
    // set on the same Graphics by other means within a frame goes unnoticed unless cachedFontId is
    // reset. An unknown id passes null, which MIDP treats as the default font.
    f &= 127;
    if (cachedFontGraphics == g && cachedFontFrame == frameCounter && cachedFontId == f) {
      return;
    }
    cachedFontGraphics = g;
    cachedFontFrame = frameCounter;
    cachedFontId = f;
    g.setFont(fontFor(f));
  }
    /**
     * Returns -1 for an unknown font id.
     */
    private static int getFontHeight( int f ) {
        int h;
        switch( f & 127 ) {
        case 0:
            h = fontSmallBold.getHeight();
            break;
        case  1:
            h = fontMediumBold.getHeight();
            break;
        case  2:
            h = fontLargeBold.getHeight();
            break;
        case  16:
            h = fontSmallPlain.getHeight();
            break;
        default:
            h = -1;
        }
        return h ;
    }

    private static void setClipArea( int x, int y, int width, int height ) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        restoreClip();
    }
    private static void restoreClip() {
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }
    // Clips to the given rectangle intersected with the current clip area.
    private static void clipTo( int x, int y, int width, int height ) {
    // With clip area 0, 0, 132, 176, clipTo(120, 10, 20, 20) sets the clip to 120, 10, 12, 20.
    int right;
    int bottom;
    right = x + width;
    bottom = y + height;
    if (x < clipX) {
      x = clipX;
    }
    if (y < clipY) {
      y = clipY;
    }
    if (right > clipWidth + clipX) {
      right = clipWidth + clipX;
    }
    if (bottom > clipHeight + clipY) {
      bottom = clipHeight + clipY;
    }
    graphics.setClip(x, y, right - x, bottom - y);
  }

    /**
     * The endpoints may come in either order, and the pixel at the larger x is not filled. For
     * example, (5, y, 2) fills 2 to 4, and equal ends fill nothing.
     */
    private static void drawHorizontalLine( int x, int y, int x2 ) {
        int temp;
        if( x2 < x ) {
            temp = x;
            x = x2;
            x2 = temp;
        }
        graphics.fillRect( x, y, x2 - x, 1 );
    }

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
            drawHorizontalLine(x1 + (upperOffset >> 8), row, x1 + (fullOffset >> 8));
            upperOffset += upperStep;
            fullOffset += fullStep;
         }

         // fullOffset is not reset. The long edge from corner 1 to corner 3 continues where the
         // upper half stopped.
         int lowerOffset = 0;

         for(int row = y2; row < y3; ++row) {
            drawHorizontalLine(x2 + (lowerOffset >> 8), row, x1 + (fullOffset >> 8));
            lowerOffset += lowerStep;
            fullOffset += fullStep;
         }
      }
   }

   private static void resetTimer() {
      // All clock values are kept relative to this base so they fit in an int. Differences stay
      // correct across int wraparound.
      timeBase = (int)System.currentTimeMillis();
      currentTime = 0;
      realTime = 0;
      previousTime = 0;
      resetFrameTiming();
   }

   private static void resetFrameTiming() {
      frameCounter = 0;
      sampleCount = 0;
      frameDelta = 0;
      tickCount = 0;
      timePaused = false;
      // The clock is rebased to now, so the first frame after a reset does not see a huge delta.
      currentTime = (int)System.currentTimeMillis() - timeBase;

      for(int i = 0; i < 4; ++i) {
         frameTimes[i] = 0;
      }

      blinkOn = true;
      lastBlinkTime = 0;
   }

   // Advances the smoothed game clock from the average of the last frame times.
   private static void updateTiming() {
      ++frameCounter;
      // elapsed compares real time with the smoothed clock before this update, not with the last
      // real sample.
      previousTime = currentTime;
      realTime = (int)System.currentTimeMillis() - timeBase;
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

      frameDelta = currentTime;
      currentTime += averageInterval;
      // After adding the average, the clock closes a quarter of the remaining gap to real time.
      // From 1000 + 33 = 1033 with real time 1049, it moves 16 >> 2 = 4 to 1037.
      currentTime += realTime - currentTime >> 2;
      frameDelta = currentTime - frameDelta;
      // A clock jump of more than a second either way, such as after a pause, counts as a plain 10
      // ms step, so play time does not leap.
      if (elapsed < -1000 || elapsed > 1000) {
         frameDelta = 10;
      }

      if (frameDelta < 0) {
         frameDelta = 0;
      }

      if (inGame && !timePaused) {
         tickCount += frameDelta;
      }

      // blinkOn flips every 300 ms of smoothed time.
      if (currentTime - lastBlinkTime > 300) {
         blinkOn = !blinkOn;
         lastBlinkTime = currentTime;
      }
   }

   private static void loadOptions() {
      settings = readRecordStore("ropt");
      // A missing record, or one of the wrong length, is replaced by defaults.
      if (settings == null || settings.length != 4) {
         settings = new byte[4];

         for(int i = 0; i < 4; ++i) {
            settings[i] = 0;
         }

         settings[0] = 1;
         settings[1] = 1;
      }

      // Option 0 always starts cleared, whatever was stored.
      settings[0] = 0;
   }

   private static void saveOptions() {
      writeRecordStore("ropt", settings);
   }

   private static void loadConstants() {
      try {
         // Resource "i" holds 13 header bytes, then 383 big-endian shorts, then 44 big-endian
         // ints.
         openResource("i", 0L);
         soundTypes = new byte[13];
         readFully(0, 13, soundTypes);
         resourceTable = new short[383];

         for(int i = 0; i < 383; ++i) {
            resourceTable[i] = resourceStream.readShort();
         }

         resourceInfo = new int[44];

         for(int i = 0; i < 44; ++i) {
            resourceInfo[i] = resourceStream.readInt();
         }

         closeInput();
      } catch (IOException e) {
      }
   }

   private static void paintScreen() {
      if (paintingLoading) {
         if (showLoading) {
            String text = strings[20];

            for(int i = 0; i < 1 + loadingDots % 3; ++i) {
               text = text + '.';
            }

            ++loadingDots;
            int textWidth;
            // The box is sized for the longest form, with three dots plus a quarter, so it keeps
            // one size while the dots cycle from 1 to 3.
            int boxWidth = (textWidth = getTextWidth(0, strings[20] + "...")) + (textWidth >> 2);
            int height = fontSmallBold.getHeight();
            // The text is centred on (66, 88), the middle of the 132 by 176 screen.
            int boxY = 88 - (height >> 1) - height;
            graphics.setColor(0);
            // The shadow is drawn first, one pixel left and two down, under the box.
            graphics.fillRect(66 - (boxWidth >> 1) - 1, boxY + 2, boxWidth, height << 1);
            graphics.setColor(851);
            graphics.fillRect(66 - (boxWidth >> 1), boxY, boxWidth, height << 1);
            graphics.setColor(14680062);
            graphics.drawRect(66 - (boxWidth >> 1), boxY, boxWidth, height << 1);
            drawText(0, text, 66 - (getTextWidth(0, strings[20] + "...") >> 1), 88, 36);
            showLoading = false;
            return;
         }

         drawLoadingBar();
         return;
      }

      if (inputActive) {
         paintNameEntry();
         return;
      }

      if (!inGame) {
         drawMenu();
         return;
      }

      paintMode();
   }

   private static void onLoadProgress(int stage, int value) {
      if (!initialized) {
         return;
      }

      updateTiming();
      refreshLoadingScreen();
   }

   private static void showLoadingIndicator() {
      showLoading = true;
      paintLoadingNow();
   }

   public final synchronized void hideNotify() {
      if (introScreen && !dialogOpen) {
         // 63 is subtracted because keyPressed adds it back.
         instance.keyPressed(resourceTable[16] - 63);
      }

      stopSound();
      hidden = true;
   }

   public final synchronized void showNotify() {
      clearKeys();
      needsRepaint = true;
      if (introScreen && !dialogOpen) {
         // Released too, or the player's next press of that key would be dropped as held.
         instance.keyPressed(resourceTable[16] - 63);
         instance.keyReleased(resourceTable[16] - 63);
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
      if (resourceStream != null) {
         try {
            resourceStream.close();
         } catch (Exception e) {
         }

         resourceStream = null;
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

         resourceStream = stream;
      } catch (Exception e) {
      }
   }

   private static void readFully(int offset, int length, byte[] buffer) throws IOException {
      int read;
      // read may return fewer bytes than asked, so the loop continues until length bytes are in.
      for(; length > 0; length -= read) {
         read = resourceStream.read(buffer, offset, length);
         offset += read;
      }
   }

   private static void skip(long count) throws IOException {
      while(count > 0L) {
         count -= resourceStream.skip(count);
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

      byte[] bytes = readBlock(file, offset, length, null);

      for(int i = 0; i < length; i += 4) {
         values[i >> 2] = ((bytes[i] & 255) << 24) + ((bytes[i + 1] & 255) << 16) + ((bytes[i + 2] & 255) << 8) + (bytes[i + 3] & 255);
      }

      return values;
   }

   private static void vibrate(int duration) {
      if (settings[1] != 0) {
         MainMidlet.display.vibrate(duration);
      }
   }

   private static void loadTexts(int group) {
      // All 567 texts are read in one pass, so a group whose first slot is filled means every
      // group is loaded.
      if (strings[resourceTable[31 + group]] != null) {
         return;
      }

      try {
         openResource("l", resourceInfo[0]);

         for(int i = 0; i < 567; ++i) {
            strings[i] = resourceStream.readUTF();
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

      // The placeholder is assumed to be two characters, so index is a single digit. Only the
      // first occurrence is replaced.
      return text.substring(0, position) + value + text.substring(position + 2, text.length());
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

      if (keyCode + 63 >= 188 || keyCode < -63) {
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

   public final synchronized void keyReleased(int keyCode) {
      if (keyCode + 63 >= 188 || keyCode < -63) {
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
      for(int i = 0; ; ++i) {
         int key;
         // keyPressed and keyReleased add under this lock, so an event that comes in while the
         // keys are handled is taken in this pass and not cleared with the queue.
         synchronized(instance) {
            if (i >= keyQueueSize) {
               keyQueueSize = 0;
               break;
            }
            key = keyQueue[i];
         }
         if (keyQueuePressed[i]) {
            // The state is set before dispatch, so handlers already see the key as down.
            keyStates[key] = true;
            // Only one receiver gets each press: the overlay first, then the menu outside a game,
            // otherwise the game.
            if (inputActive) {
               handleNameEntryKey(key);
            } else if (!inGame) {
               handleMenuKeys(key);
            } else {
               handleKeys(key);
            }
         } else if (keyStates[key]) {
            keyStates[key] = false;
         }
      }
   }

   // Values of 65536 and above name a list of keys: count in the high bits, start in the constants in the low bits.
   private static boolean isKeyDown(int key) {
      if (key < 65536) {
         return keyStates[key];
      }

      for(int i = 0; i < key >> 16; ++i) {
         if (keyStates[resourceTable[(key & 0xFFFF) + i]]) {
            return true;
         }
      }

      return false;
   }

   private static boolean keyMatches(int key, int binding) {
      if (binding < 65536) {
         return key == binding;
      }

      for(int i = 0; i < binding >> 16; ++i) {
         if (resourceTable[(binding & 0xFFFF) + i] == key) {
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
      cachedFontId = -1;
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
      loadSpriteGroup(0);
      timeZoneOffset = -1;
      resetMenuState();
      initCareer();
      loadTexts(0);
      // This is set before loadSoundGroup(0) so that resource opens inside it reach refreshLoadingScreen.
      // Before this point onLoadProgress returns at once.
      initialized = true;
      loadSoundGroup(0);
      startupDone = true;
   }

   public final void run() {
      initialized = false;
      loadedTable = -1;
      paintDone = true;
      loadConstants();
      // loadConstants must come first: initialize and loadTexts index constants and
      // resourceInfo.
      initialize();
      gameStarted = false;
      inGame = false;
      paintingLoading = false;
      needsRepaint = false;
      inputActive = false;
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

         if (inputActive) {
            needsRepaint = true;
         } else if (inGame) {
            if (!update()) {
               if (thread == null) {
                  return;
               }

               clearMode();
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
               enterGameScreen();
            } else if (message != null) {
               // When an existing game is resumed, its last message is shown again instead of
               // restarting the game.
               layoutText(messageLayoutId, messageFont, message, messageWidth, messageHeight, false, messageCentered);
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
         if (!inGame && canSleep && lastKeyTime + 10000 < (int)System.currentTimeMillis()) {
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
      midlet.shutdown();
   }

   private static void returnToMenu() {
      stopSound();
      inGame = false;
      openMenu();
   }

   private static void resetMenuState() {
      introScreen = true;
      pendingMenu = -1;
      popupDismissable = false;
      menuInitialized = false;
      returnMenu = -1;
      cursorY = -1;
      dialogOpen = false;
   }

   private static void openMenu() {
      if (introScreen) {
         loadSoundGroup(1);
         loadTexts(1);
         settings[0] = 0;
         confirmItem(9);
         return;
      }

      // Example: with 19-pixel items, 114 / 19 = 6 rows fit.
      visibleRows = 114 / getFontHeight(0);
      leaveMenu = false;
      resetMenuStack();
      if (gameStarted) {
         if (returnMenu != -1) {
            pushMenu(returnMenu);
            returnMenu = -1;
         } else {
            pushMenu(2);
         }

         stopSound();
         return;
      }

      loadTexts(2);
      if (!menuInitialized) {
         initMenu();
         menuInitialized = true;
      }

      pushMenu(0);
      if (pendingMenu != -1) {
         pushMenu(pendingMenu);
         pendingMenu = -1;
      }
   }

   // Runs once, before the first root menu: the records table is loaded, or made with its
   // defaults on a fresh store.
   private static void initMenu() {
      loadScoreTable(0);
   }

   private static void clearDialogText() {
      dialogText = null;
   }

   // Returns false once the menu has asked for the game to start.
   private static boolean updateMenu() {
      if (introScreen) {
         if (!popupDismissable && !dialogOpen) {
            beginIntro();
            popupDismissable = true;
         }

         needsRepaint = true;
         return true;
      }

      if (leaveMenu) {
         return false;
      }

      // This scrolls just enough to keep the selection inside the visible rows.
      while(firstVisible > selectedItem) {
         --firstVisible;
      }

      while(firstVisible + visibleRows <= selectedItem) {
         ++firstVisible;
      }

      if (menuType == 0) {
         int height = getFontHeight(0);
         // The cursor sits 45 pixels down, plus one item height per row below the top row. -1
         // hides it.
         cursorY = 45 + (selectedItem - firstVisible) * height;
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
      short needsConfirm = resourceTable[295 + (item * 4 + 1)];
      if (!dialogOpen && needsConfirm == 1) {
         dialogOpen = true;
         dialogItem = item;
         dialogText = getScreenTitle(item);
         if (dialogText == null) {
            dialogText = replaceParam(strings[5], strings[resourceTable[295 + (item * 4 + 3)]], 1);
         }

         layoutText(0, dialogText, 122, 114, false);
         pageIndex = 0;
         return false;
      }

      return true;
   }

   private static void activateItem(int item, int action) {
      short type = resourceTable[295 + item * 4];
      short value = resourceTable[295 + (item * 4 + 1)];
      if (type == 1 && action == 1) {
         pushMenu(value);
      }

      if (type == 4 && action == 1) {
         // Toggles the option between 0 and 1 and saves it at once.
         settings[value] = (byte)(1 - settings[value]);
         saveOptions();
         if (value == 0) {
            stopSound();
         }

         if (value == 1 && settings[1] != 0) {
            vibrate(210);
         }
      }

      if (type == 2 && action == 1 && confirmItem(item)) {
         performAction(item);
      }

      if (type == 3 && action == 1 && confirmItem(item)) {
         enterScreen(item);
      }
   }

   private static void performAction(int item) {
      if (item == 11) {
         leaveMenu = true;
      }

      if (item == 5) {
         exitGame();
      }

      if (item == 13) {
         popMenu();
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
         pushMenu(18);
      }

      if (item == 9) {
         settings[0] = 1;
      }
   }

    private static void handleMenuKeys(int keys) {
        if (leaveMenu) {
            return;
        }
        if (dialogOpen) {
            if (keyMatches(keys, 262160)) {
                activateItem(14, 1);
            }
            if (keyMatches(keys, 59)) {
                activateItem(15, 1);
            }
            if (keyMatches(keys, 131084) && --pageIndex < 0) {
                pageIndex = 0;
            }
            // Paging forward stops at the last page, layoutPages - 1.
            if (keyMatches(keys, 131086) && ++pageIndex >= layoutPages - 1) {
                pageIndex = layoutPages - 1;
            }
            return;
        }
        if (introScreen) {
            if (popupDismissable && keyMatches(keys, 327702)) {
                introScreen = false;
                stopIntro();
                openMenu();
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
                        blinkOn = true;
                        lastBlinkTime = currentTime;
                        selectedItem += step;
                        if (selectedItem < 0) {
                            selectedItem = itemCount - 1;
                        }
                        if (selectedItem >= itemCount) {
                            selectedItem = 0;
                        }
                        // The loop stops only on an entry with state 0, so the visible list needs
                        // at least one such entry.
                        if (resourceTable[295 + (visibleItems[selectedItem] * 4 + 2)] == 0) {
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
                    activateItem(item, actionMode);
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
                handleMenuKey(keys, menuStack[menuDepth]);
                if (keyMatches(keys, 131084) || keyMatches(keys, 131086)) {
                    blinkOn = true;
                    lastBlinkTime = currentTime;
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
                if (gameStarted) {
                    activateItem(11, 1);
                } else {
                    activateItem(5, 1);
                }
                return;
            }
            activateItem(13, 1);
        }
    }

    private static void resetMenuStack() {
        // -1 marks an empty stack, so the first pushMenu lands at depth 0.
        menuDepth = -1;
    }

    private static void buildMenu() {
        int menuId = menuStack[menuDepth];
        // resourceTable[276 + id] is an offset into the definitions at 201. A definition holds its type
        // at +0 and, for list menus, an entry count at +2 with entry ids from +3.
        short menuOffset = resourceTable[276 + menuId];
        menuType = resourceTable[201 + menuOffset];
        itemCount = 0;
        firstVisible = 0;
        if (menuType == 0) {
            int firstEnabled = -1;
            // Entries of -1 and entries in state 2 are left out. visibleItems holds 8, so at most
            // 8 entries can be visible.
            for (int k = 3; k < resourceTable[201 + (menuOffset + 2)] + 3; k++) {
                short entry;
                // State 2 hides an entry, state 0 marks it selectable
                if ((entry = resourceTable[201 + (menuOffset + k)]) != -1 && resourceTable[295 + (entry * 4 + 2)] != 2) {
                    visibleItems[itemCount] = entry;
                    if (firstEnabled == -1 && resourceTable[295 + (entry * 4 + 2)] == 0) {
                        firstEnabled = itemCount;
                    }
                    itemCount++;
                }
            }
            // selectedItem may come from popMenu. If it lands on an entry that isn't selectable,
            // the cursor moves to the first entry with state 0.
            if (resourceTable[295 + (visibleItems[selectedItem] * 4 + 2)] != 0 && firstEnabled > -1) {
                selectedItem = firstEnabled;
            }
            return;
        }
        if (menuType == 1) {
            String text = "";
            short source = resourceTable[201 + (menuOffset + 2)];
            short textId = resourceTable[201 + (menuOffset + 3)];
            switch (source) {
                case 1:
                    text = strings[textId];
                    if (menuId == 3) {
                        text = new StringBuffer().append(text).append("\n\n").append(strings[186]).toString();
                    }
                    break;
                case 2:
                    if (textId < 256) {
                        text = formatScoreTable(textId);
                    }
                    break;
                case 3:
                    if (textId < 256) {
                        text = buildScreenText(textId);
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
            updateScreen(menuId);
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
        if (showLoading) {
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
        if (showLoading) {
            return;
        }
        textShadowColor = 0;
        graphics.setColor(7700618);
        if (leftTextId != -1) {
            // The labels sit on the bottom row at y = 175 - font height. Anchors 20 and 24 are the
            // Graphics values TOP|LEFT and TOP|RIGHT.
            drawText(1024, strings[leftTextId], 2, 175 - getFontHeight(1024), 20);
        }
        if (rightTextId != -1) {
            drawText(1024, strings[rightTextId], 130, 175 - getFontHeight(1024), 24);
        }
    }

    // The line that closes the title area above a list, a text page or the confirm dialog, whose
    // text starts 45 pixels down.
    private static void drawMenuFrame() {
        graphics.setColor(5802495);
        drawHorizontalLine(5, 42, 127);
    }

    private static void drawMenu() {
        drawMainPanel();
        if (dialogOpen) {
            drawMenuFrame();
            graphics.setColor(6926803);
            drawLayout(0, 5, 45, pageIndex * linesPerPage);
            drawScrollArrows(pageIndex > 0, pageIndex < layoutPages - 1);
            drawSoftKeys(3, 4);
            return;
        }
        if (introScreen) {
            refreshPhase();
            drawSoftKeys(183, -1);
            return;
        }
        canSleep = true;
        drawMenuFrame();
        int y = 45;
        int leftKey = -1;
        int rightKey;
        // The right soft key shows text 7 inside submenus, 10 at the in-game root and 9 at the
        // root otherwise.
        if (menuDepth > 0) {
            rightKey = 7;
        } else if (gameStarted) {
            rightKey = 10;
        } else {
            rightKey = 9;
        }
        switch (menuType) {
            case 0:
                for (int row = firstVisible; row < itemCount && row - firstVisible < visibleRows; row++) {
                    int entry = visibleItems[row] * 4;
                    short type = resourceTable[295 + entry];
                    short option = resourceTable[295 + (entry + 1)];
                    short state = resourceTable[295 + (entry + 2)];
                    short textId = resourceTable[295 + (entry + 3)];
                    String label = strings[textId];
                    int color = 6926803;
                    if (type == 4) {
                        String prefix = new StringBuffer().append(label).append(" : ").toString();
                        // For type 4 entries, the label is followed by " : " and then text 11 when
                        // the flag is 1, or text 12 otherwise.
                        if (settings[option] == 1) {
                            label = new StringBuffer().append(prefix).append(strings[11]).toString();
                        } else {
                            label = new StringBuffer().append(prefix).append(strings[12]).toString();
                        }
                    }
                    if (state == 1) {
                        color = 3355460;
                    } else if (row == selectedItem) {
                        color = 14870782;
                        if (type == 4) {
                            leftKey = 8;
                        } else if (type == 5) {
                            // A type 5 entry shows text 12 when its flag is set and text 11
                            // otherwise.
                            leftKey = settings[option] != 0 ? 12 : 11;
                        } else {
                            leftKey = 6;
                        }
                    }
                    textShadowColor = 0;
                    graphics.setColor(color);
                    // Anchor 17 is the Graphics value TOP|HCENTER, which centres each row on x 66.
                    drawText(0, label, 66, y, 17);
                    y += getFontHeight(0);
                }
                // The down arrow shows while rows remain below the visible window.
                drawScrollArrows(firstVisible > 0, firstVisible < itemCount - visibleRows);
                drawSoftKeys(leftKey, rightKey);
                return;
            case 1:
                graphics.setColor(6926803);
                drawLayout(0, 5, 45, scrollPos);
                drawScrollArrows(scrollPos > 0, scrollPos < maxScroll);
                drawSoftKeys(-1, rightKey);
                return;
            case 2:
                paintMenuScreen(menuStack[menuDepth]);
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
                decodeDate(now = (int) (System.currentTimeMillis() / 1000L));
                if (timeZoneOffset == -1) {
                    // The offset is computed once and kept in seconds. It uses era 1, day-of-week
                    // 1 and secondsOfDay as the millisecond of the day.
                    timeZoneOffset = TimeZone.getDefault().getOffset(1, year, month - 1, day, 1, secondsOfDay * 1000) / 1000;
                }
                decodeDate(now + timeZoneOffset);
                name = formatDateTime(strings[2]);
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
        if ((data = readRecordStore(new StringBuffer("420").append(loadedTable).toString())) != null) {
            try {
                loadBuffer = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(loadBuffer);
                for (int k = 0; k < scoreTable.length; k++) {
                    scoreTable[k] = dataIn.readInt();
                }
                for (int k = 0; k < scoreNames.length; k++) {
                    scoreNames[k] = dataIn.readUTF();
                }
                loadBuffer = null;
                dataIn = null;
                return true;
            } catch (Exception e) {}
        }
        // With no record, or one that can't be read whole, the table is filled with defaults and
        // saved, and the method returns false.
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
            return writeRecordStore(new StringBuffer("420").append(loadedTable).toString(), data);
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
            scoreTable[k] = defaultHighScore(k);
            scoreTable[k + 20] = defaultSelection();
            scoreNames[k] = labelFor(k);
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
        layoutText(-1, font, text, width - 2, height, flag, true);
        // Example: a height of 114 with a 13-pixel font gives 8 lines per page. At least one line
        // per page is always kept.
        linesPerPage = height / getFontHeight(font);
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
        layoutLines = layoutLineCount;
        layoutPages = 1;
        // Count the pages needed to show all lines
        for (int line = 1; line < layoutLineCount; line++) {
            if (lineTops[line] - lineTops[currentPage] >= viewHeight) {
                currentPage = line - 1;
                layoutPages++;
            }
        }
        // The last scroll position is one row before pageCount.
        maxScroll = pageCount - 1;
    }

    // Control codes in the source text: \u0013 font change, \u001b colour change,
    // \u0019 inline image, \u001c floating image, \u0014-\u0016 alignment,
    // \u0018 box start/end, \u001a indent. Tags carry a decimal number ended by ':'.
    private static void layoutText(int layoutId, int font, String source, int maxWidth, int maxHeight,
                                   boolean storeState, boolean alignCenter) {
        currentPage = 0;
        layoutLineCount = 0;
        int lastYield = (int) System.currentTimeMillis();
        // drawLayout draws nothing while this is false, so a layout in progress is never drawn.
        layoutReady = false;
        if (storeState) {
            messageLayoutId = layoutId;
            messageFont = font;
            messageWidth = maxWidth;
            messageHeight = maxHeight;
            message = source;
            messageCentered = alignCenter;
        }
        lastLayoutId = layoutId;
        text = source;
        viewHeight = maxHeight;
        glyphCommandCount = 0;
        pageCount = 0;
        layoutWidth = 0;
        int glyphCount = 0;
        int baseFont = font;
        int pos = 0;
        int itemX = 0;
        int lineY = 0;
        int fontHeight = getFontHeight(font);
        int spaceWidth = getTextWidth(font, " ");
        int lineHeight = 0;
        int align = alignCenter ? 2 : 0;
        lineTops[0] = 0;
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
        boxEntryCount = 0;
        boolean boxOpen = false;
        short boxLine = 0;
        short boxY = 0;
        while (pos < len) {
            // The test reduces to not focused or not in a level. During such layouts the loading
            // screen is requested again every 250 ms.
            if ((!gameStarted || !inGame && gameStarted) && (int) (System.currentTimeMillis() - lastYield) > 250) {
                showLoadingIndicator();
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
                            // Font code 0 returns to the layout's own font, as in drawLayout.
                            spaceWidth = getTextWidth(font = number != 0 ? taggedFont() : baseFont, " ");
                            fontHeight = getFontHeight(font);
                            if (x == lineStartX) {
                                lineHeight = fontHeight;
                            }
                            break;
                        }
                        // The value is read as width in the high 16 bits and height in the low 16:
                        // 0x00200010 gives 32 by 16.
                        int imageSize = inlineImageSize();
                        int imageWidth = imageSize >> 16 & 0xffff;
                        int imageHeight = imageSize & 0xffff;
                        if (ch == '\u0019') {
                            itemX = x;
                            // An overflowing inline image wraps only if it could fit on an
                            // indented line at all; pos returns to the tag so it is read again
                            // there. A wider image stays on this line.
                            if ((x += imageWidth) > right && maxWidth - indent >= imageWidth) {
                                x = itemX;
                                pos = tagStart;
                                newline = true;
                                break;
                            }
                            // An image entry is four shorts: number, x, y and height. imageEntries has
                            // room for 20.
                            imageEntries[imageCount++] = (short) number;
                            imageEntries[imageCount++] = (short) itemX;
                            imageEntries[imageCount++] = (short) lineY;
                            imageEntries[imageCount++] = (short) imageHeight;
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
                                        lineTops[lineCount] = (short) (lineY + y);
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
                            imageEntries[imageCount++] = (short) number;
                            imageEntries[imageCount++] = (short) itemX;
                            imageEntries[imageCount++] = (short) lineY;
                            imageEntries[imageCount++] = (short) imageHeight;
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
                        boxEntries[boxEntryCount++] = boxLine;
                        boxEntries[boxEntryCount++] = boxY;
                        // The box height runs from its opening line to the bottom of the current
                        // line, plus 2. Box codes pair up; a box still open at the end is not
                        // recorded.
                        boxEntries[boxEntryCount++] = (short) (lineY - boxY + lineHeight + 2);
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
                                if ((width = getTextWidth(font, source.substring(wordStart, pos))) > available) {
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
                                    int fitWidth = partWidth = getTextWidth(font, source.substring(wordStart, pos));
                                    for (; partWidth < available; partWidth = getTextWidth(font, source.substring(wordStart, pos))) {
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
                                        wordWidth = getTextWidth(font, source.substring(wordStart, pos));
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
                                        trimmedWidth = getTextWidth(font, source.substring(wordStart, pos));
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
                // layoutWidth keeps the widest x reached, which drawBoxText reads as the text width.
                if (layoutWidth < x) {
                    layoutWidth = x;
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
                        imageEntries[alignImageStart + 1] += shift;
                    }
                    if (align == 1) {
                        layoutWidth = right;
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
                    imageEntries[lineImageStart + 2] += (lineHeight - imageEntries[lineImageStart + 3]) / 2;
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
                // lineTops holds the top y of each line; lineTops[0] is 0, the last entry is the
                // total height, and it has room for 250.
                lineTops[lineCount] = (short) lineY;
                lineCount++;
            }
        }
        // Lines are added until the text reaches past the last float, so the height includes it.
        while (lineY <= floatBottom) {
            lineY += fontHeight;
            lineTops[lineCount] = (short) lineY;
            lineCount++;
        }
        layoutHeight = lineY;
        glyphCommandCount = glyphCount;
        imageEntryCount = imageCount;
        layoutLineCount = lineCount;
        // find the first line from which the rest fits into the visible height
        while (lineCount > 1) {
            lineCount--;
            if (lineTops[layoutLineCount - 1] - lineTops[lineCount - 1] > maxHeight) {
                lineCount++;
                break;
            }
        }
        pageCount = lineCount;
        layoutReady = true;
        showLoading = false;
    }

    /**
     * Draws from line scrollY, whose top is placed at gap, with offsetX added to every x. Font
     * code 0 returns to mode's font, and colour code 0 to the colour in use on entry; that colour
     * is also restored at the end.
     */
    private static void drawLayout(int mode, int offsetX, int gap, int scrollY) {
        if (!layoutReady) {
            return;
        }
        int save = graphics.getColor();
        int index = 0;
        short baseY = lineTops[scrollY];
        int fontId = mode;
        while (index < glyphCommandCount) {
            if (glyphCommands[index] >= 0) {
                int y;
                // Words above the view are skipped, but the commands between them still run, so
                // the font and colour are right for the first visible word. The first word below
                // the view ends the pass, which relies on top-to-bottom order.
                if ((y = glyphCommands[index + 3] - baseY) >= 0 && y <= viewHeight - glyphCommands[index + 5]) {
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
                fontId = cmd != 0 ? taggedFont() : mode;
            } else {
                cmd -= 16383;
                graphics.setColor(cmd != 0 ? getColorFor(cmd) : save);
            }
            index++;
        }

        for (int i = 0; i < imageEntryCount; i += 4) {
            int y = imageEntries[i + 2] - baseY;
            // An image may start above the view by up to its height, so an image cut off at the
            // top is still drawn.
            if (y >= -imageEntries[i + 3] && y < viewHeight) {
                drawSlot(imageEntries[i], offsetX + imageEntries[i + 1], y + gap);
            } else if (y >= 0) {
                break;
            }
        }
        graphics.setColor(save);
    }

    private static void drawBoxText(int mode, String text, int x, int y, int boxW, int boxH,
                                    int padX, int padY, int flags, boolean storeState) {
        // Layout uses the inner size; layoutHeight and layoutWidth are then read as the text height and the
        // widest line.
        layoutText(mode, text, boxW - (padX << 1), boxH - (padY << 1), storeState);
        boxX = x + padX;
        boxY = y + padY;
        boxWidth = boxW - (padX << 1);
        boxHeight = boxH - (padY << 1);
        textX = boxX;
        textY = boxY;
        int textH;
        if ((textH = layoutHeight) < boxHeight) {
            textY = textY + (boxHeight >> 1) - (textH >> 1);
        }
        // Flags 1 and 2 shrink the box sideways to fit the text, and 4 and 8 shrink it vertically,
        // only when layoutPages is 1. For example, boxW 100 with padX 4 gives 92 inside; with layoutWidth
        // 60, flags 1|2 move boxX by 16 and leave a width of 60, or 68 after padding.
        if (flags != 0) {
            if (layoutPages == 1) {
                int free = boxH - (padY << 1) - textH;
                if ((flags & 4) != 0 && (flags & 8) != 0) {
                    boxY += free >> 1;
                    boxHeight -= free;
                } else if ((flags & 4) != 0) {
                    textY = boxY + boxHeight - textH;
                    boxY = textY;
                    boxHeight = textH;
                } else if ((flags & 8) != 0) {
                    textY = boxY;
                    boxHeight = textH;
                }
            }
            int freeW = boxW - (padX << 1) - layoutWidth;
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
        // Padding is added back here, so the box fields describe the outer box, while textX
        // and textY keep the text origin.
        boxX -= padX;
        boxY -= padY;
        boxWidth += padX << 1;
        boxHeight += padY << 1;
        boxFont = mode;
        currentPage = 0;
    }

    /**
     * currentPage is a line index into lineTops; direction 1 pages down and 3 pages up. If no move is
     * found, or for any other direction, it returns false and leaves currentPage unchanged.
     */
    private static boolean turnPage(int direction) {
        int i;
        if (direction == 1) {
            // The search starts a line further on, so a line as tall as the view still moves on.
            for (i = currentPage + 2; i < layoutLineCount; i++) {
                if (lineTops[i] - lineTops[currentPage] >= viewHeight) {
                    currentPage = i - 1;
                    return true;
                }
            }
        }
        if (direction == 3) {
            for (i = currentPage - 1; i >= 0; i--) {
                // currentPage + 1 must be below layoutLineCount here.
                if (lineTops[currentPage + 1] - lineTops[i] >= viewHeight) {
                    currentPage = i;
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
        dateText = replaceParam(dateText, s, field);
    }

    /**
     * Fills placeholders 1 to 6 from the fields decodeDate last set. Values are not zero-padded,
     * so 5 minutes gives "5".
     */
    private static String formatDateTime(String text) {
        dateText = text;
        appendDateField(1, year);
        appendDateField(2, month);
        appendDateField(3, day);
        appendDateField(4, secondsOfDay / 3600);
        appendDateField(5, secondsOfDay / 60 % 60);
        appendDateField(6, secondsOfDay % 60);
        return dateText;
    }

    /**
     * Blocks in a multi-tap entry loop until the text is confirmed or thread is cleared.
     * inGame is off during entry and restored afterwards.
     */
    private static String promptText(String text, String initialValue, int mode, int limit) {
        // keyCharStarts holds start offsets into keyChars: the characters for key index i run from
        // keyCharStarts[i] up to keyCharStarts[i + 1].
        keyChars = readBlock(0, 0, 51, null);
        keyCharStarts = readBlock(0, 51, 11, null);
        maxLength = limit;
        enteredText = initialValue == null ? "" : initialValue;
        cycleIndex = 0;
        inputActive = true;
        inputDone = false;
        lastKeyIndex = -1;
        lastTapTime = currentTime;
        boolean wasInLevel = inGame;
        inGame = false;
        clearKeys();
        needsRepaint = true;
        while (!inputDone && thread != null) {
            while (hidden) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ignored) {
                }
                if (thread == null) {
                    break;
                }
            }
            updateTiming();
            processKeys();
            if (thread == null) {
                break;
            }
            instance.requestRepaint();
            // Yields until paintDone is set and a whole yield passes with no key event.
            do {
                keyEvent = false;
                try {
                    Thread.yield();
                } catch (Exception ignored) {
                }
            } while (!paintDone || keyEvent);
            needsRepaint = false;
        }

        keyChars = null;
        keyCharStarts = null;
        inputActive = false;
        inGame = wasInLevel;
        return enteredText;
    }

    private static void handleNameEntryKey(int keyCode) {
        if (keyMatches(keyCode, 1)) {
            lastKeyIndex = -1;
            return;
        }
        int index = digitForKey(keyCode);
        if (index != -1) {
            // repeated presses of the same key within a second cycle through its characters
            if (lastKeyIndex == index && currentTime - lastTapTime < 1000) {
                cycleIndex++;
                if (cycleIndex == keyCharStarts[index + 1] - keyCharStarts[index]) {
                    cycleIndex = 0;
                }
                if (enteredText.length() > 0) {
                    enteredText = enteredText.substring(0, enteredText.length() - 1);
                }
                enteredText = new StringBuffer().append(enteredText).append((char) keyChars[keyCharStarts[index] + cycleIndex]).toString();
            } else if (lastKeyIndex != index || currentTime - lastTapTime >= 1000) {
                cycleIndex = 0;
                // At maxLength a new character replaces the last one.
                if (enteredText.length() == maxLength) {
                    enteredText = enteredText.substring(0, enteredText.length() - 1);
                }
                enteredText = new StringBuffer().append(enteredText).append((char) keyChars[keyCharStarts[index] + cycleIndex]).toString();
            }
            lastTapTime = currentTime;
            lastKeyIndex = index;
            return;
        }
        if (keyMatches(keyCode, 262160)) {
            inputDone = true;
            return;
        }
        if (keyMatches(keyCode, 59)) {
            if (enteredText.length() > 0) {
                enteredText = enteredText.substring(0, enteredText.length() - 1);
                cycleIndex = 0;
                blinkOn = true;
            }
            lastTapTime = currentTime;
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
        table[base] = (short) (prev >> shift);
        table[base + 1] = (short) (curr >> shift);
        for (int i = 2; i < 128; i++) {
            // Each value follows from the two before it in 2^30 fixed point; the long arithmetic
            // keeps the products from overflowing.
            long next = (curr * 2147321946L >> 30) - prev;
            table[i + base & 511] = (short) (next >> shift);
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


   // Fills the rectangle with a horizontal gradient made of vertical strips.
   private static void fillGradient(int x, int y, int width, int height, int fromColor, int toColor, int steps) {
      if (x < 132 && x + width >= 0 && y < 176 && y + height >= 0 && width >= 0 && height >= 0) {
         // Positions and colors are 8.8 fixed point. For width 100 and 8 steps, step is 3200 (12.5
         // px) and each strip is 13 px wide, so strips overlap rather than leave gaps. steps must
         // be nonzero.
         int step = (width << 8) / steps;
         int stripWidth = (step >> 8) + 1;
         int red = fromColor >> 16 & 0xff;
         int green = fromColor >> 8 & 0xff;
         int blue = fromColor & 0xff;
         int redStep = ((toColor >> 16 & 0xff) - red << 8) / steps;
         int greenStep = ((toColor >> 8 & 0xff) - green << 8) / steps;
         int blueStep = ((toColor & 0xff) - blue << 8) / steps;
         int redFixed = red << 8;
         int greenFixed = green << 8;
         int blueFixed = blue << 8;
         // There are about steps strips, and the last one gets only (steps-1)/steps of the way to
         // toColor, so toColor itself is not painted.
         for (int stripX = x << 8; stripX < x + width << 8; stripX += step) {
            // Each channel is held shifted left by 8, so this moves the integer part of red to
            // bits 16-23, green to bits 8-15 and blue to bits 0-7.
            graphics.setColor((redFixed << 8 & 0xff0000) + (greenFixed & 0xff00) + (blueFixed >> 8 & 0xff));
            graphics.fillRect(stripX >> 8, y, stripWidth, height);
            redFixed += redStep;
            greenFixed += greenStep;
            blueFixed += blueStep;
         }
      }
   }

   // Mixes two RGB colors; alpha runs from 0 (first color) to 256 (second color).
   private static int blendColor(int first, int second, int alpha) {
      // Red and blue are mixed in one multiply through the 0xff00ff mask and green in another,
      // then shifted down 8. For example, black and white at alpha 128 give 0x7f7f7f. Alpha
      // outside 0..256 lets one channel spill into the next.
      return ((first & 0xff00ff) * (256 - alpha) + (second & 0xff00ff) * alpha & ~0xff00ff
            | (first & 0xff00) * (256 - alpha) + (second & 0xff00) * alpha & 0xff0000) >> 8;
   }

   private static void resetRunState() {
      activeItem = 0;
      countdownStart = -1;
      messageOpen = false;
      soundCycle = 0;
      menuItems = null;
      leftSoftKey = -1;
      rightSoftKey = -1;
      tutorialFlags = 0;
      finished = false;
      mode = 0;
      sequenceRun = false;
      randomRun = false;
      sequenceStep = 0;
      randomStep = 0;
      messageShown = false;
      runActive = false;
      stepIntroPending = false;
   }

   private static void allocateBuffers() {
      menuItems = new int[12];
      // entityData must be loaded first. Tiles take 3 ints and sprites take 4.
      recordValues = new int[entityData[0] * 3];
      wallShifts = new int[entityData[1] * 4];
      cloudOffsets = new int[32];
      chartData = new int[180];
      targetOrder = new int[5];
      currentOrder = new int[5];
      particles = new int[800];
      // There are 6 event ids followed by their 6 comment ids.
      eventIds = new int[12];
      cloudOffsets = new int[32];
      barHeights = new int[24];
      figures = new int[20];
   }

   private static void enterGameScreen() {
      loadTexts(3);
      loadSpriteGroup(4);
      loadSoundGroup(1);
   }

   private static void clearMode() {
      setMode(0);
   }

   private static void stopGame() {
      finished = true;
   }

   private static void handleKeys(int keys) {
      boolean selectPressed = keyMatches(keys, 59);
      boolean confirmPressed = keyMatches(keys, 262152);
      // Any key during the countdown ends it early.
      if (countdownStart > -1) {
         endCountdown();
         return;
      }
      if (messageOpen) {
         // On the map with a message up, confirm and select turn its pages, and only the key that
         // closes it goes on to handleMapKey.
         if (5 == mode && (confirmPressed || selectPressed)) {
            if (!closeIfLastPage()) {
               return;
            }
         } else {
            if (5 != mode && confirmPressed) {
               // A press in the message's own tick is ignored, as handleDialogKey ignores it:
               // closing a result here would leave the round unfinished, to be scored again.
               if (tickCount - messageTime < 1 || !closeIfLastPage()) {
                  return;
               }
               // Confirm first advances a pending step intro, then dismisses a message, and only
               // then reaches the dialog.
               if (stepIntroPending) {
                  stepIntroPending = false;
                  messageShown = false;
                  if (sequenceRun) {
                     showModeMessage(sequenceStep);
                  } else if (randomRun) {
                     showModeMessage(randomStep);
                  }
                  return;
               }
               if (messageShown) {
                  dismissMessage();
                  return;
               }
               handleDialogKey(keys);
               return;
            }
            if (keyMatches(keys, 131072) || keyMatches(keys, 131074)) {
               handleDialogKey(keys);
               return;
            }
         }
      }
      switch (mode) {
         case 1:
            handleCommandKey(keys);
            break;
         case 2:
            handleMode2Keys(keys);
            break;
         case 3:
            handleMode3Keys(keys);
            break;
         case 4:
            handleRaceKey(keys);
            break;
         case 5:
            handleMapKey(keys);
            break;
         default:
            break;
      }
      // The select key restarts music outside slot mode when it has changed or stopped.
      if (5 != mode && keyMatches(keys, 59) && (inGame || !gameStarted)) {
         restartMusic();
      }
   }

   private static boolean update() {
      if (countdownStart != -1) {
         if (tickCount - lastTickTime > 1000) {
            lastTickTime = tickCount;
            onCountdownTick();
         }
         // The countdown lasts until whole seconds exceed 2, about 3000 ms. While it runs, mode
         // updates are skipped.
         if ((tickCount - countdownStart) / 1000 > 2) {
            endCountdown();
         }
      }
      if (finished) {
         return false;
      }
      if (countdownStart > -1) {
         needsRepaint = true;
         return true;
      }
      if (messageOpen) {
         updateDialogSlide();
      } else {
         switch (mode) {
            case 1:
               updatePlayMode();
               break;
            case 2:
               updateBarsRound();
               break;
            case 3:
               updateBarsRound();
               break;
            case 4:
               updateRace();
               break;
            default:
               break;
         }
      }
      needsRepaint = true;
      return true;
   }

   private static void drawCornerLogo() {
      drawSprite(108, 132, 176, 40, 0);
   }

   private static void paintMode() {
      switch (mode) {
         case 1:
            renderPlayScreen();
            break;
         case 2:
            paintPuzzle();
            break;
         case 3:
            paintPuzzle();
            break;
         case 4:
            renderGameFrame();
            break;
         case 5:
            paintMap();
            break;
         default:
            break;
      }
      if (messageOpen) {
         drawDialog();
      }
      // The countdown is drawn after the dialog so it shows on top, and only for modes 1-4.
      if (mode < 5) {
         drawCountdown();
      }
      if (!softKeysHidden()) {
         drawSoftKeys(leftSoftKey, rightSoftKey);
      }
   }

   private static void startCountdown() {
      countdownStart = tickCount;
      // A far-past tick time makes the first countdown tick fire on the next update.
      lastTickTime = -999999;
      countdownBegan = tickCount;
   }

   private static void endCountdown() {
      countdownStart = -1;
      onCountdownFinished();
   }

   private static void drawCountdown() {
      if (countdownStart == -1) {
         return;
      }
      int seconds;
      if ((seconds = (tickCount - countdownStart) / 1000) > 2) {
         return;
      }
      // Seconds 0, 1 and 2 show images 109, 110 and 111.
      drawSprite(109 + seconds, 66, 88, 3, 0);
   }

   private static void onCountdownFinished() {
      backdropVisible = true;
      // Sound ids cycle through 5..12.
      playSound(5 + (soundCycle++ & 7), 200, 0);
      switch (mode) {
         case 1:
            resetAndStart();
            break;
         case 2:
         case 3:
            // The bars jump to their starting height when play begins.
            setBarTarget(false);
            break;
         case 4:
            resetAndStart();
            break;
         default:
            break;
      }
      saveGame();
   }

   private static void setMode(int newMode) {
      isDialogLocked = false;
      // A zero mode only clears isDialogLocked and leaves mode unchanged.
      if (newMode == 0) {
         return;
      }
      mode = newMode;
      // During a run messageShown is left as it is, so a pending step intro stays up.
      if (!sequenceRun && !randomRun) {
         messageShown = false;
      }
      countdownStart = -1;
      switch (mode) {
         case 1:
            resetRound();
            break;
         case 2:
            enterMode2();
            break;
         case 3:
            enterMode3();
            break;
         case 4:
            enterMode4();
            break;
         case 5:
            resumeMusic = true;
            countdownStart = -1;
            tickerIndex = 0;
            initMap();
            break;
         default:
            break;
      }
      if (mode < 5) {
         showModeMessage(146 + (mode - 1));
         // Modes 1-4 cost 10 energy each, and energy never drops below 0.
         spendEnergy(mode);
      }
      // This value marks that no change time is recorded. openRangeMenu stores currentTime only
      // while it is set.
      flashStart = 268435455;
   }

   // Mode 1 is the command game, 2 the swap puzzle over the bars, 3 the bars game and 4 the race
   // that event 109 plays for the stake. setMode sets a game up, onCountdownFinished starts it, and
   // update, paintMode and handleKeys run it.
   private static void enterMode2() {
      resetRound();
      resetBars();
      newPuzzleRound();
   }

   private static void enterMode3() {
      resetRound();
      resetBars();
      // No pieces: the bars alone are the game.
      pieceCount = 0;
   }

   private static void enterMode4() {
      resetRound();
      resetRace();
   }

   // Left and right move the cursor over the pairs, the game's OK swaps the pair. A solved row is
   // graded by the moves it took beyond the swaps that scrambled it; four more than those fail it.
   private static void handleMode2Keys(int keys) {
      if (roundOver) {
         return;
      }
      if (keyMatches(keys, 131076) && swapCursor > 0) {
         swapCursor--;
      }
      if (keyMatches(keys, 131078) && swapCursor < pieceCount - 2) {
         swapCursor++;
      }
      if (!keyMatches(keys, 262152)) {
         return;
      }
      int swap = currentOrder[swapCursor];
      currentOrder[swapCursor] = currentOrder[swapCursor + 1];
      currentOrder[swapCursor + 1] = swap;
      movesMade++;
      if (isPuzzleSolved()) {
         int level = 1 + movesMade - swapCount;
         judgeBarsHit(level < 1 ? 1 : (level > 4 ? 4 : level));
         newPuzzleRound();
      } else if (movesMade >= swapCount + 4) {
         judgeBarsHit(0);
         newPuzzleRound();
      }
   }

   // The game's OK is graded by how near the sweeping highlight is to the middle column 6.
   private static void handleMode3Keys(int keys) {
      if (roundOver || !keyMatches(keys, 262152)) {
         return;
      }
      int distance = absValue(highlightColumn - 6);
      judgeBarsHit(distance < 1 ? 1 : (distance < 3 ? 2 : (distance < 5 ? 3 : (distance < 6 ? 4 : 0))));
   }

   /**
    * Grades a move of the bars games, 1 best to 4, or 0 for a miss that drops the bars. The counts
    * are those of the command game, so finishPlayRound and endRound score these rounds too.
    */
   private static void judgeBarsHit(int level) {
      attempts++;
      if (level == 0) {
         missCount++;
         failFlashTime = tickCount;
         vibrate(60);
      } else {
         gradePoints += 5 - level;
         accuracyPoints += 6 - level;
         successFlashTime = tickCount;
         flashType = level;
      }
      raiseBars(level);
   }

   // The bars games last 30000 + 300 * rating ms from the countdown, the time paintPuzzle's line
   // shows; pressure turns the bars to the alarm colours in the last fifth.
   private static void updateBarsRound() {
      int duration = 30000 + 300 * rating;
      pressure = 256 * (tickCount - countdownBegan) / duration;
      if (tickCount - countdownBegan >= duration) {
         finishPlayRound();
      }
   }

   // Clears the counters and the time pressure of a round of modes 1..4; the 999999 start holds
   // the round until the countdown is over.
   private static void resetRound() {
      roundStartTime = 999999;
      roundOver = false;
      pressure = 0;
      currentCommand = -1;
      hitCount = 0;
      hitGrade = 0;
      gradePoints = 0;
      missCount = 0;
      attempts = 0;
      accuracyPoints = 0;
      combo = 0;
      gradeTime = -1000;
      wrongKeyTime = -1000;
      clearParticles();
   }

   // Starts the round of the command game or the race: its clock runs from now and the first
   // command is given.
   private static void startRound() {
      roundStartTime = tickCount;
      comboDecayTime = tickCount;
      opponentStepTime = tickCount;
      pickNextCommand();
   }

   /**
    * Scores the round just ended 0..100 from the accuracy of the keys pressed, 100 when every
    * attempt earned 5; a lost race scores 0. The rating moves by the score.
    */
   private static int endRound(boolean race) {
      int score = 0;
      if (attempts > 0) {
         score = 100 * accuracyPoints / (attempts * 5);
      }
      if (score < 0 || race && playerProgress < opponentProgress) {
         score = 0;
      }
      if (score > 100) {
         score = 100;
      }
      applyScore(score);
      return score;
   }

   // Ends the event or the map once its last message is closed, or an event abandoned from the
   // in-game menu; leaveMenu brings that menu back to the game so that it can end.
   private static void finishRound() {
      completeMode();
      leaveMenu = true;
   }

   // Ends the running game; the menu loop then opens the root menu and career screen n above it.
   private static void setScreen(int screen) {
      pendingMenu = screen;
      stopGame();
   }

   // The career theme again, or the second theme once a building was bought.
   private static void restartMusic() {
      stopSound();
      playSound(altMusic ? 2 : 1, 200, 0);
   }

   // A short beep for each second of the countdown while sound is on.
   private static void onCountdownTick() {
      if (settings[0] == 0) {
         return;
      }
      try {
         Manager.playTone(84, 100, 80);
      } catch (Exception e) {
      }
   }

   // The status bar shows the changed values blinking against the old ones until drawStatusBar
   // catches up three seconds later.
   private static void updateStats() {
      if (flashStart == 268435455) {
         flashStart = currentTime;
      }
   }

   private static void showModeMessage(int stringId) {
      backdropVisible = true;
      // In a run the argument is ignored and the text follows the current step.
      if (!sequenceRun && !randomRun) {
         if ((tutorialFlags & 1 << mode - 1) == 0) {
            messageShown = true;
            showMessage(strings[stringId], false);
         }
      } else if (stepIntroPending) {
         messageShown = true;
         if (randomRun) {
            // The random-run intro names the step with strings 106..109, the same ids as the
            // events.
            String intro = replaceParam(strings[69], strings[106 + randomStep - 1], 1);
            if (randomStep == 4) {
               showMessage(replaceParam(intro, strings[116 + randomNonNegative() % 5], 1), false);
            } else {
               showMessage(replaceParam(intro, strings[commentStringId((startRating - 1) / 20)], 1), false);
            }
         } else if (sequenceStep == 4) {
            showMessage(replaceParam(strings[73], strings[116 + randomNonNegative() % 5], 1), false);
         } else {
            showMessage(strings[70 + sequenceStep - 1], false);
         }
      }
      if (messageShown) {
         leftSoftKey = 19;
         rightSoftKey = -1;
      } else {
         leftSoftKey = -1;
         rightSoftKey = -1;
      }
      // The countdown starts only once no message or step intro is waiting.
      if (mode < 5 && !messageShown && !stepIntroPending) {
         startCountdown();
      }
   }

   private static void dismissMessage() {
      leftSoftKey = -1;
      rightSoftKey = -1;
      if (sequenceRun) {
         // These += act as setting a bit only while that bit is clear. Bits 1, 2, 4 and 8 are the
         // four mode tutorials, 16 is the random-run intro and 32 is the sequence-run intro.
         tutorialFlags += 32;
         stepIntroPending = true;
         showModeMessage(sequenceStep);
         return;
      }
      if (randomRun) {
         tutorialFlags += 16;
         stepIntroPending = true;
         showModeMessage(randomStep);
         return;
      }
      messageShown = false;
      // Remember that the tutorial of this mode has been seen.
      switch (mode) {
         case 1:
            tutorialFlags++;
            break;
         case 2:
            tutorialFlags += 2;
            break;
         case 3:
            tutorialFlags += 4;
            break;
         case 4:
            tutorialFlags += 8;
            break;
         default:
            break;
      }
      startCountdown();
   }

   private static void completeMode() {
      saveGame();
      if (sequenceRun && runActive) {
         if (!nextSequenceStep()) {
            return;
         }
         backdropVisible = true;
         ratingTrend = startRating / 20;
         updateRatingTrend();
         int grade = 0;
         if (rating - startRating > 0) {
            // Each 6 points of gain adds a grade. For example, a gain of 10 gives grade 2 and
            // string 177.
            grade = 1 + (rating - startRating) / 6;
         }
         if (grade > 4) {
            grade = 4;
         }
         int summaryId = 175 + grade;
         String details = replaceParam(replaceParam(strings[180], new StringBuffer().append(startEnergy - energy).toString(), 1),
               formatWithCommas(bonusIncome - lastBonusIncome), 2);
         showMessage(replaceParam(strings[summaryId], details, 1), false);
         // Clearing runActive makes the next call skip the summary and finish the run.
         runActive = false;
         return;
      }
      if (randomRun && runActive) {
         if (!nextRandomStep(false)) {
            return;
         }
         backdropVisible = true;
         ratingTrend = startRating / 20;
         updateRatingTrend();
         int grade = 0;
         if (rating - startRating > 0) {
            // goal must be above zero whenever the rating rose. For a gain of 7 over 3
            // rounds the grade is 2, giving string 172.
            grade = (rating - startRating - 1) / goal;
         }
         if (grade > 4) {
            grade = 4;
         }
         int summaryId = 170 + grade;
         String details = replaceParam(replaceParam(strings[181], new StringBuffer().append(startEnergy - energy).toString(), 1),
               new StringBuffer().append(formatWithCommas(money - previousMoney - bonusIncome + balanceStep)).toString(), 2);
         showMessage(replaceParam(strings[summaryId], details, 1), false);
         runActive = false;
         return;
      }
      sequenceRun = false;
      randomRun = false;
      sequenceStep = 0;
      randomStep = 0;
      activeItem = 0;
      if (inGame || !gameStarted) {
         restartMusic();
      }
      if (5 == mode) {
         setScreen(11);
      } else if (ratingTrend != 0 && ratingTrend <= 4) {
         bonusReady = true;
         setScreen(17);
      } else {
         setScreen(16);
      }
      setMode(0);
   }

   private static void startSequenceRun() {
      runActive = true;
      if ((tutorialFlags & 0x20) == 0) {
         messageShown = true;
         showMessage(strings[150], false);
      } else {
         stepIntroPending = true;
      }
      // Resuming steps back one because nextSequenceStep increments again, so the same step is
      // entered anew.
      if (sequenceStep > 0) {
         sequenceStep--;
         nextSequenceStep();
         return;
      }
      startRating = rating;
      startEnergy = energy;
      sequenceStep = 1;
      updateStats();
      setMode(sequenceStep);
   }

   private static boolean nextSequenceStep() {
      if (++sequenceStep > 4) {
         return true;
      }
      stepIntroPending = true;
      messageShown = true;
      updateStats();
      setMode(sequenceStep);
      return false;
   }

   private static void startRandomRun() {
      runActive = true;
      // Resuming steps the round back because nextRandomStep counts it again, and repeat keeps the
      // same step instead of choosing a new one.
      if (randomStep > 0) {
         randomRound--;
         nextRandomStep(true);
         return;
      }
      startEnergy = energy;
      startRating = rating;
      previousMoney = money;
      randomStep = randomNonNegative() % 4 + 1;
      randomRound = 0;
      nextRandomStep(false);
   }

   private static boolean nextRandomStep(boolean repeat) {
      if (!repeat && randomRound != 0) {
         // With the old step in 1..4, adding 0..2 before wrapping never lands on the old step
         // again. For example, 4 becomes 1, 2 or 3.
         randomStep = (randomStep + randomNonNegative() % 3) % 4 + 1;
      }
      // The run ends after goal rounds. A randomStep of 0 then means there is no run to
      // resume.
      if (++randomRound == goal + 1) {
         randomStep = 0;
         return true;
      }
      if ((tutorialFlags & 0x10) == 0) {
         messageShown = true;
         showMessage(strings[151], false);
      } else {
         stepIntroPending = true;
      }
      setMode(randomStep);
      updateStats();
      return false;
   }

   private static void showResult(int score, int amount, boolean quiet, int templateId) {
      // The rating tier is (rating-1)/20. Ratings 1..20 give string 25 and 81..100 give 29, and
      // rating 0 also gives 25 because division truncates.
      String details = replaceParam(replaceParam(strings[templateId], strings[25 + (rating - 1) / 20], 1), formatWithCommas(amount), 2);
      // Scores 0-24, 25-49, 50-74, 75-89 and 90 and up pick strings 165 to 169.
      showMessage(replaceParam(strings[165 + (score > 89 ? 4 : score / 25)], details, 1), false);
   }

   private static void resetGame() {
      goal = 0;
      ratingTrend = 0;
      tenTurnsReached = false;
      turnsPlayed = 0;
      startEnergy = 0;
      randomStep = 0;
      newsIndex = 0;
      gainedScore = 0;
      tutorialFlags = 0;
      sequenceStep = 0;
      helpText = "";
      baseBudget = 500;
      budget = 500;
      money = 10000;
      balanceStep = 2500;
      buildingWorth = 0;
      energy = 100;
      rating = 0;
      weeksLeft = 52;
      bonusIncome = 0;
      lastBonusIncome = 0;
      eventsWeek = 0;
      stake = 0;
      // Comment slots are cleared because generateEvents fills only some of them. eventIds must
      // already be allocated.
      for (int i = 6; i < 12; i++) {
         eventIds[i] = 0;
      }
      generateEvents();
      for (int i = 0; i < saveData.length; i++) {
         saveData[i] = 0;
      }
   }

   private static void showHistoryScreen() {
      showHistory();
   }

   // The history chart: one point per value of chartData across the panel.
   private static void showHistory() {
      graphics.setColor(14680062);
      for (int i = 1; i < chartData.length && i < 122; i++) {
         graphics.drawLine(4 + i, 150 - chartData[i - 1], 5 + i, 150 - chartData[i]);
      }
   }

   /**
    * Tiers map to comment ranges: -1 and 2 to 121..130, 0 to 121..122, 1 to 121..125, 3 to
    * 131..135 and 4 to 130..140.
    */
   private static int commentStringId(int tier) {
      switch (tier) {
         case -1:
         case 2:
            return 121 + randomNonNegative() % 10;
         case 0:
            return 121 + randomNonNegative() % 2;
         case 1:
            return 121 + randomNonNegative() % 5;
         case 3:
            return 131 + randomNonNegative() % 5;
         case 4:
            return 130 + randomNonNegative() % 11;
         default:
            return 121;
      }
   }

   // Builds the event list for the current week; slots 0-5 hold event ids, slots 6-11 their comment ids.
   private static void generateEvents() {
      // Events are built once per week. resetGame relies on eventsWeek differing from weeksLeft to
      // force a rebuild.
      if (eventsWeek == weeksLeft) {
         return;
      }
      eventsWeek = weeksLeft;
      // The base is 10000 per rating tier plus 10000, jittered by -5000..+4990. For example,
      // rating 50 gives 30000 before jitter.
      stake = 10000 + (rating - 1) / 20 * 10000 + (randomNonNegative() % 1000 - 500) * 10;
      eventCount = 2;
      if (rating > 60) {
         eventCount += 1 + randomNonNegative() % 2;
      } else if (rating > 30) {
         eventCount += randomNonNegative() % 2;
      }
      // Comment strings 116..120 follow the rating tier. Event 109 always gets this comment.
      int ratingComment = 116 + (rating - 1) / 20;
      switch (eventCount) {
         case 3:
            if (randomNonNegative() % 2 == 0) {
               eventIds[0] = randomNonNegative() % 2 + 107;
               eventIds[6] = commentStringId(-1);
               eventIds[1] = 106;
               eventIds[7] = commentStringId(-1);
               eventIds[2] = 109;
               eventIds[8] = ratingComment;
               break;
            }
            eventIds[0] = randomNonNegative() % 2 * 3 + 106;
            if (eventIds[0] == 109) {
               eventIds[6] = ratingComment;
            } else {
               eventIds[6] = commentStringId(-1);
            }
            eventIds[1] = 107;
            eventIds[7] = commentStringId(-1);
            eventIds[2] = 108;
            eventIds[8] = commentStringId(-1);
            break;
         case 4:
            for (int i = 0; i < 4; i++) {
               eventIds[i] = 106 + i;
               eventIds[i + 6] = commentStringId(-1);
            }
            eventIds[9] = ratingComment;
            break;
         default:
            eventIds[0] = randomNonNegative() % 2 + 107;
            eventIds[6] = commentStringId(-1);
            eventIds[1] = randomNonNegative() % 2 * 3 + 106;
            eventIds[7] = commentStringId(-1);
            if (eventIds[1] == 109) {
               eventIds[7] = ratingComment;
            }
            break;
      }
      // The event count is at most 4 + 2, so ids fit slots 0-5 and comments fit 6-11. Event 110
      // sets no comment, so its slot keeps its old value.
      if ((weeksLeft & 3) != 0) {
         eventIds[eventCount] = 110;
         eventCount++;
      }
      // For weeksLeft 52, event 110 is skipped and the rating event is added.
      if ((weeksLeft + 2 & 3) != 0) {
         eventIds[eventCount] = 111 + (rating - 1) / 20;
         eventIds[eventCount + 6] = commentStringId(eventIds[eventCount] - 111);
         eventCount++;
      }
   }

   private static void applyScore(int score) {
      int change;
      if (score > 89) {
         change = 5;
      } else if (score > 75) {
         change = 3;
      } else if (score > 49) {
         change = 0;
      } else if (score > 25) {
         change = -5;
      } else {
         change = -10;
      }
      // Outside runs the trend compares the tiers before and after this score. In runs
      // completeMode compares against startRating over the whole run.
      if (!randomRun && !sequenceRun) {
         ratingTrend = rating / 20;
      }
      rating += change;
      if (rating > 100) {
         rating = 100;
      } else if (rating < 0) {
         rating = 0;
      }
      if (!randomRun && !sequenceRun) {
         updateRatingTrend();
      }
   }

   // Turns the remembered rating tier into -1, 0 or 1 depending on the current tier.
   private static void updateRatingTrend() {
      // Tier 5 occurs only at rating 100 and is left as is, so completeMode treats it as no
      // change.
      if (ratingTrend > 4) {
         return;
      }
      if (rating / 20 > ratingTrend) {
         ratingTrend = 1;
         return;
      }
      if (rating / 20 < ratingTrend) {
         ratingTrend = -1;
         return;
      }
      if (rating / 20 == ratingTrend) {
         ratingTrend = 0;
      }
   }

   private static void endWeek() {
      advanceWeek();
      // A budget of 500 gives 5 energy a week, and the 10000 cap gives 100.
      energy += budgetIncome();
      if (energy >= 100) {
         energy = 100;
      }
   }

   private static void advanceWeek() {
      if (sequenceRun) {
         weeksLeft -= 4;
         turnsPlayed += 4;
      } else if (randomRun) {
         weeksLeft -= goal;
         turnsPlayed += goal;
      } else {
         weeksLeft--;
         turnsPlayed++;
      }
      // The flag is set only when the count lands exactly on 10. Steps of 4 or goal can pass
      // over it.
      if (turnsPlayed == 10) {
         tenTurnsReached = true;
      }
      // previousMoney is taken before the cost and bonus, so moneyChange covers both.
      previousMoney = money;
      money -= balanceStep;
      // Bonus income decays by 20% a week, so 1000 becomes 800.
      bonusIncome = bonusIncome * 80 / 100;
      money += bonusIncome;
      lastBonusIncome = bonusIncome;
      updateStats();
   }

   private static int moneyChange() {
      return money - previousMoney;
   }

   private static int budgetIncome() {
      return budget / 100;
   }

   private static void spendEnergy(int modeId) {
      energy -= energyCost(modeId);
      if (energy < 0) {
         energy = 0;
      }
   }

   private static int energyCost(int modeId) {
      switch (modeId) {
         case 1:
            return 10;
         case 2:
            return 10;
         case 3:
            return 10;
         case 4:
            return 10;
         default:
            return 0;
      }
   }

   private static void adjustBudget(int amount) {
      // baseBudget is not clamped, so it can drift past the bounds. For example, 9900 + 500 gives
      // 10400, and a later -300 still leaves budget at 10000.
      baseBudget += amount;
      budget = baseBudget;
      if (budget > 10000) {
         budget = 10000;
         return;
      }
      if (budget < 0) {
         budget = 0;
      }
   }

   private static void openRangeMenu(int firstStringId, int count) {
      resetMenuLayout(false);
      if ((shownEnergy != budgetIncome() || shownBonus != budget || shownRating != rating) && flashStart == 268435455) {
         flashStart = currentTime;
      }
      pointCount = count;
      // count must not exceed the 12 slots of menuItems.
      for (int i = 0; i < pointCount; i++) {
         menuItems[i] = firstStringId + i;
      }
      drawLabelList(menuItems);
   }

   private static void openMenu(int[] items) {
      openMenu(true, items, items.length);
   }

   private static void openMenu(boolean tall, int[] items, int count) {
      resetMenuLayout(tall);
      pointCount = count;
      // count must not exceed items.length or the 12 slots of menuItems.
      for (int i = 0; i < pointCount; i++) {
         menuItems[i] = items[i];
      }
      drawLabelList(menuItems);
   }

   private static void resetMenuLayout(boolean tall) {
      firstLine = 0;
      sweepX = 0;
      leftCommand = 6;
      rightCommand = 7;
      rowScroll = 0;
      menuCursor = 0;
      // This is 132 << 16, the right screen edge in 16.16 fixed point.
      tickerX = 8650752;
      compact = tall;
      if (tall) {
         panelHeight = 24;
         bottomY = 139;
         return;
      }
      panelHeight = 46;
      bottomY = 132;
   }

   private static void drawPanel(int x, int y, int height) {
      graphics.setColor(14680062);
      // The panel keeps the same margin x on both sides. For x = 6 the outline spans columns
      // 6..125.
      graphics.drawRect(x, y, 132 - 2 * x - 1, height);
      graphics.setColor(2112137);
      graphics.fillRect(x + 1, y + 1, 132 - 2 * x - 2, height - 1);
   }

   // Draws the scrolling status line with the weeks left and the selected item's text.
   private static void drawTicker() {
      if (messageOpen) {
         return;
      }
      setClipArea(5, 148, 122, 12);
      graphics.setColor(1979509);
      graphics.fillRect(3, 148, 126, 12);
      String prefix = "";
      int weeksWidth = 0;
      String weeksText = replaceParam(strings[66], new StringBuffer().append(weeksLeft).toString(), 1);
      String weeksLabel = new StringBuffer().append(weeksText).append(' ').toString();
      // With few weeks left the label blinks.
      if ((currentTime / 200 & 1) == 0 && weeksLeft <= 9) {
         // While the label is blinked off its width is still reserved, so the text does not jump.
         weeksWidth = getTextWidth(0, weeksLabel);
      } else {
         prefix = weeksLabel;
      }
      String line;
      if (menuStack[menuDepth] != 12 && menuStack[menuDepth] != 13) {
         // Description strings follow the item labels at an offset of pointCount.
         line = new StringBuffer().append(prefix).append(strings[menuItems[menuCursor] + pointCount]).toString();
      } else if (eventIds[menuCursor] >= 111) {
         line = new StringBuffer().append(prefix).append(strings[105]).toString();
      } else {
         // Event ids 106..110 map to strings 100..104, and higher ids share string 105.
         line = new StringBuffer().append(prefix).append(strings[eventIds[menuCursor] - 6]).toString();
      }
      // The ticker moves one pixel for every 16 units of frameDelta. Copies repeat with a 33-pixel
      // gap.
      tickerX -= frameDelta << 12;
      int lineWidth = getTextWidth(0, line) + weeksWidth;
      if (tickerX >> 16 <= -lineWidth) {
         tickerX += lineWidth + 33 << 16;
      }
      int drawX = (tickerX >> 16) + weeksWidth;
      graphics.setColor(31215);
      for (; drawX < 132; drawX += lineWidth + 33) {
         drawText(0, line, drawX, 148, 20);
      }
      setClipArea(0, 0, 132, 176);
   }

    private static void drawStatusBar() {
        graphics.setColor(1979509);
        graphics.fillRect(5, 10, 122, 149);
        drawBox(7, 12, 10);
        drawSprite(40, 14, 14, 20, 0);
        drawNumber(11, 1, money, 25, 14, 20);
        drawBox(7, 24, 20);
        drawSprite(39, 14, 26, 20, 0);
        drawNumber(11, 1, buildingWorth, 25, 26, 20);
        drawSprite(41, 14, 36, 20, 0);
        drawNumber(11, 1, balanceStep, 25, 36, 20);
        drawBox(7, 134, 12);
        drawSprite(32, 13, 136, 20, 0);
        if (menuStack[menuDepth] == 15) {
            shownEnergy = energy;
            // While item 15 is selected, the bar previews energy after the bonus. shownEnergy
            // keeps the real value, and energy is raised and capped at 100 for this frame only.
            energy += budgetIncome();
            if (energy > 100) {
                energy = 100;
            }
            // Restarting the flash clock every 400 ms keeps the preview blinking as long as item
            // 15 stays selected.
            if (currentTime - flashStart > 400) {
                flashStart = currentTime;
            }
        }
        // Three seconds after a change, the shown values catch up with the real ones. flashStart
        // then takes the value drawMeter reads as no flash running.
        if (currentTime - flashStart > 3000) {
            shownEnergy = energy;
            shownBonus = budgetIncome();
            shownRating = rating;
            flashStart = 268435455;
        }
        graphics.setColor(1847925);
        graphics.fillRect(21, 138, 90, 3);
        graphics.setColor(3644670);
        // The bar is 90 pixels for 0 to 100, so a bonus of 50 fills 45 pixels.
        graphics.fillRect(21, 138, 90 * budgetIncome() / 100, 3);
        // Elapsed time in 200 ms steps alternates bit 0, so the change strip blinks 200 ms on and
        // 200 ms off.
        if (((currentTime - flashStart) / 200 & 1) == 0) {
            if (budgetIncome() < shownBonus) {
                graphics.setColor(1124157);
                graphics.fillRect(21 + 90 * budgetIncome() / 100, 138, 90 * (shownBonus - budgetIncome()) / 100, 3);
            } else if (budgetIncome() > shownBonus) {
                graphics.setColor(9488639);
                graphics.fillRect(21 + 90 * budgetIncome() / 100 - 90 * (budgetIncome() - shownBonus) / 100, 138, 90 * (budgetIncome() - shownBonus) / 100, 3);
            } else {
                if (menuStack[menuDepth] == 15) {
                    graphics.setColor(9488639);
                    graphics.fillRect(21, 138, 90 * budgetIncome() / 100, 3);
                }
            }
        }
        // Alternates frames 19 and 20 every 256 time units.
        drawSprite(19 + (currentTime >> 8 & 1), 13, 140, 20, 0);
        graphics.setColor(1847925);
        graphics.fillRect(21, 142, 90, 3);
        graphics.setColor(575529);
        graphics.fillRect(21, 142, 90 * energy / 100, 3);
        if (((currentTime - flashStart) / 200 & 1) == 0) {
            if (energy < shownEnergy) {
                graphics.setColor(1015330);
                // A loss runs from the new end back to the old one. Energy 40 shown as 60 fills 36
                // pixels, and the loss strip starts at x 57, 18 wide.
                graphics.fillRect(21 + 90 * energy / 100, 142, 90 * (shownEnergy - energy) / 100, 3);
            } else if (energy > shownEnergy) {
                graphics.setColor(6356859);
                // A gain is drawn as the strip that ends at the new value, inside the filled part.
                graphics.fillRect(21 + 90 * energy / 100 - 90 * (energy - shownEnergy) / 100, 142, 90 * (energy - shownEnergy) / 100, 3);
            }
        }
        if (menuStack[menuDepth] == 15) {
            // This puts the real energy back so energy leaves the method unchanged. Without it
            // the bonus would be added again on every frame.
            energy = shownEnergy;
        }
        drawBottomBar();
        drawPanel(7, panelHeight, bottomY - panelHeight);
        drawScrollBar();
    }

    private static void drawScreenFrame() {
        drawBottomBar();
        fillGradient(124, 0, 8, 7, 11053489, 13620697, 24);
        fillGradient(124, 163, 8, 13, 3355461, 10530998, 24);
        fillGradient(130, 7, 2, 156, 10530998, 14213089, 24);
        drawSprite(22, 84, 0, 20, 0);
        drawSprite(23, 99, 176, 36, 0);
        graphics.setColor(10526888);
        graphics.fillRect(88, 0, 36, 7);
        graphics.setColor(3421254);
        graphics.fillRect(106, 163, 18, 13);
        graphics.setColor(4671332);
        graphics.drawLine(106, 163, 124, 163);
        graphics.setColor(1644845);
        graphics.fillRect(0, 0, 84, 7);
        graphics.fillRect(0, 0, 2, 162);
        graphics.setColor(16711422);
        drawHorizontalLine(0, 0, 132);
        drawVerticalLine(0, 0, 176);
        drawSprite(25, 0, 0, 20, 0);
        drawSprite(24, 132, 0, 24, 0);
        drawFrameBorder(2, 7, 127, 161);
        drawMeter();
        // A closed screen gets the frame but no arrows.
        if (messageOpen) {
            return;
        }
        // Scroll arrows appear only for items 11 and 12 or the compact layout. Up shows while a
        // row exists above, down while one exists below.
        if (menuStack[menuDepth] == 11 || menuStack[menuDepth] == 12 || compact) {
            drawScrollArrows(menuCursor > 0, menuCursor < pointCount - 1);
        }
    }

    private static String formatWithCommas(int num) {
        String s = absValue(num) + "";
        int l = s.length();
        // Up to three digits need no separator.
        if (l < 4) {
            return s;
        }
        // pos is the size of the leading group. For 1234567 it is 1, giving "1,", then "234,",
        // then "567". Six digits give pos 0 and no leading comma, so 123456 becomes "123,456".
        int pos = l % 3;
        String res = s.substring(0, pos);
        if (pos != 0) {
            res += ',';
        }
        while (pos + 3 < l) {
            res += s.substring(pos, pos + 3) + ',';
            pos += 3;
        }
        return res + s.substring(pos);
    }

    private static void drawNumber(int icon, int digitBase, int num, int x, int y, int anchor) {
        String d = formatWithCommas(num);
        int len = d.length();
        // Anchors 20 and 6 are TOP|LEFT and VCENTER|LEFT, so digits run left to right after the
        // optional icon. Any anchor other than these four and the two right ones draws nothing.
        if ((anchor == 20) || (anchor == 6)) {
            if (icon > 0) {
                drawSprite(icon, x, y, anchor, 0);
                x += getSpriteWidth(icon) + 1;
            }
            for (int k = 0; k < len; k++) {
                if (d.charAt(k) == ',') {
                    // Commas use frame 12, drawn 4 pixels lower than the digits.
                    drawSprite(12, x, y + 4, anchor, 0);
                    x += 2;
                } else {
                    // Digit sprites must be consecutive frames from digitBase, one per character
                    // '0' to '9'.
                    drawSprite(digitBase + (d.charAt(k) - 48),
                            x,
                            y,
                            anchor,
                            0);
                    x += getSpriteWidth(digitBase + (d.charAt(k) - 48));
                }
            }
        } else if ((anchor == 24) || (anchor == 10)) {
            // Right anchors walk the string from its last character with x moving left, so the
            // icon lands left of the first digit.
            for (int k = len - 1; k > -1; k--) {
                if (d.charAt(k) == ',') {
                    x -= 1;
                    drawSprite(12, x, y + 4, anchor, 0);
                } else {
                    drawSprite(digitBase + (d.charAt(k) - 48),
                            x,
                            y,
                            anchor,
                            0);
                    x -= getSpriteWidth(digitBase + (d.charAt(k) - 48));
                }
            }
            if (icon > 0) {
                drawSprite(icon, x, y, anchor, 0);
            }
        }
    }

    private static void drawScrollBar() {
        if (messageOpen) {
            return;
        }
        // A row's entries start at menuCursor * 3: first its first line, and at +2 its height.
        firstLine = boxEntries[menuCursor * 3];
        if (firstLine < 0) {
            firstLine = 0;
        } else if (firstLine >= pageCount - 1) {
            firstLine = pageCount - 1;
        }
        setClipArea(5, panelHeight, 122, bottomY - panelHeight);
        // The cursor offset is zero unless the clamp moved firstLine away from the row's own line.
        drawCursor(lineTops[boxEntries[menuCursor * 3]] - lineTops[firstLine], boxEntries[menuCursor * 3 + 2]);
        drawLayout(0, 8, panelHeight + 2, firstLine + rowScroll);
        // Restores the full 132 x 176 clip for later drawing.
        setClipArea(0, 0, 132, 176);
    }

    private static void moveListCursor(int keys) {
        // rowLines is the row's height in lines. layoutHeight / layoutLines must not be 0, or the integer division
        // throws ArithmeticException.
        int rowLines = boxEntries[menuCursor * 3 + 2] / (layoutHeight / layoutLines);
        if (keyMatches(keys, 131072)) {
            // A row taller than the visible lines scrolls inside itself first. The selection moves
            // to the previous row only once rowScroll would drop below 0.
            if (linesPerPage < rowLines) {
                rowScroll--;
                if (rowScroll >= 0) {
                    return;
                } else {
                    rowScroll = 0;
                }
            }
            menuCursor--;
            if (menuCursor < 0) {
                menuCursor = 0;
            } else {
                // tickerX is reset only when the row really changed.
                tickerX = 8323072;
            }
            return;
        }
        if (keyMatches(keys, 131074)) {
            // Moving down also scrolls inside the row until rowScroll passes rowLines - linesPerPage, then
            // starts again at 0 on the next row.
            rowScroll++;
            if (rowScroll <= rowLines - linesPerPage) {
                return;
            } else {
                rowScroll = 0;
            }
            menuCursor++;
            // boxEntries holds three values per row, so boxEntryCount / 3 is the row count.
            if (menuCursor > boxEntryCount / 3 - 1) {
                menuCursor = boxEntryCount / 3 - 1;
                return;
            } else {
                tickerX = 8323072;
            }
        }
    }

    private static void drawBottomBar() {
        graphics.setColor(1644845);
        graphics.fillRect(0, 162, 132, 162);
        graphics.setColor(2829133);
        graphics.fillRect(0, 162, 132, 2);
    }

    private static void drawLabelList(int[] labels) {
        StringBuffer buf = new StringBuffer();
        // Each point becomes one line ending in '\n' and carries both i and i + 1.
        for (int i = 0; i < pointCount; i++) {
            buf.append('\u0018');
            buf.append('\u0014');
            buf.append((char) 25);
            buf.append(i);
            buf.append(":");
            buf.append((char) 27);
            buf.append(i + 1);
            buf.append((char) 58);
            buf.append((char) 26);
            if (menuStack[menuDepth] == 12) {
                buf.append(replaceParam(strings[labels[i]], strings[eventIds[i + 6]], 1));
            } else {
                buf.append(strings[labels[i]]);
            }
            buf.append('\u0018');
            buf.append('\n');
        }
        layoutText(0, buf.toString(), 116, bottomY - panelHeight, true);
    }

    private static void drawResultBoard() {
        graphics.setColor(2112137);
        graphics.fillRect(5, 10, 122, 149);
        fillGradient(5, 10, 8, 159, 3519211, 2112137, 24);
        fillGradient(5 + 114, 10, 8, 159, 2112137, 3519211, 24);
        drawInfoRows();
    }

    private static void drawInfoRows() {
        drawBox(5, 10, 14);
        drawBox(5, 139, 8);
        drawBox(5, 149, 8);
        if (dialogPhase == -1) {
            // dialogPhase -1 follows the building type of the current index.
            buildingType = entityData[currentIndex];
        }
        if (dialogPhase > 0) {
            // With a positive dialogPhase, the values come from currentKey and menuCursor on
            // every frame.
            drawNumber(41, 1, getPoints(currentKey, menuCursor), 5 + 3, 10 + 131, 20);
            drawNumber(32, 1, getBonus(currentKey, menuCursor), 5 + 119, 10 + 131, 24);
            drawNumber(11, 1, getGold(currentKey, menuCursor), 5 + 119, 10 + 141, 24);
        } else {
            // The three totals are recomputed only while lastIndex differs from currentIndex.
            // Otherwise the stored values are drawn.
            if (lastIndex != currentIndex) {
                buildingIncome = sumIncome(buildingType);
                buildingTotal = computeTotal(buildingType, false);
                buildingPrice = getPrice();
            }
            drawNumber(41, 1, buildingIncome, 5 + 3, 10 + 131, 20);
            drawNumber(32, 1, buildingTotal, 5 + 119, 10 + 131, 24);
            drawNumber(11, 1, buildingPrice, 5 + 119, 10 + 141, 24);
        }
        drawNumber(40, 1, money, 5 + 3, 10 + 141, 20);
    }

    private static void drawFrameBorder(int x, int y, int w, int h) {
        for (int i = 0; i < 3; i++) {
            if (i == 0) {
                graphics.setColor(1644845);
            } else if (i == 1) {
                graphics.setColor(7434674);
            } else if (i == 2) {
                graphics.setColor(0);
            }
            // h is a bottom edge, not a height. The call with y 7 and h 161 draws a rectangle from
            // 7 to 161, then two more, each inset by one pixel.
            graphics.drawRect(x + i, y + i, w - i * 2, h - i * 2 - y);
        }
        // highlight sweeping along the top and bottom edges
        if ((sweepX >> 12) + 64 > 528) {
            sweepX = -262144;
        } else {
            sweepX += frameDelta << 9;
        }
        if (sweepX >> 12 < 132) {
            // Each clip is a single pixel row, so the sprite shows only as a line along the top
            // and bottom edges.
            setClipArea(3, y + 1, 126, 1);
            drawSprite(21, 2 + (sweepX >> 12), y + 1, 0, 0);
            setClipArea(3, h - 1, 126, 1);
            drawSprite(21, 2 + (sweepX >> 12), h - 1, 0, 0);
            setClipArea(0, 0, 132, 176);
        }
    }

    private static void drawBox(int x, int y, int h) {
// body, fade
        fillGradientRect(x + 1, y + 1, 132 - 2 * x - 2, h - 1, 2846392, 2441879, 24);
// border
        graphics.setColor(5802495);
        // Width 132 - 2x keeps the same margin x on both sides of the 132-pixel screen.
        graphics.drawRect(x, y, 132 - 2 * x - 1, h);
    }

    private static void drawMeter() {
        int meter = rating;
        // While a flash runs, the old rating shows on alternate 200 ms phases.
        if ((flashStart != 268435455) && ((currentTime - flashStart) / 200 & 1) == 0) {
            meter = shownRating;
        }
        // The first coordinate starts at 51 and steps 6 per icon, while the second stays at 1.
        int i, y = 51, x = 1;
        for (i = 0; i < 5; i++) {
            // Each of the five icons covers 20 rating points: full at 20 or more, otherwise frame
            // 26 plus rating / 5. A rating of 47 gives full, full, frame 27, then two empty icons
            // once the remainder turns negative.
            if (meter < 0) {
                drawSprite(26, y, x, 20, 0);
            } else {
                drawSprite(26 + ((meter / 20 > 0) ? 4 : meter / 5), y, x, 20, 0);
            }
            y += 6;
            meter -= 20;
        }
    }

    private static void drawCursor(int offset, int height) {
        height -= 2;
        int margin = 8;
        if (compact) {
            margin = 5;
        }
        int y = offset + (panelHeight + 1);
        fillGradientRect(margin + 1, y + 1, 132 - 2 * margin - 2, height - 1, 2441879, 2846392, 24);
        graphics.setColor(31215);
        graphics.drawRect(margin, y, 132 - 2 * margin - 1, height);
    }

    private static void initCareer() {
        stopIntro();
        highScoreRank = -2;
        hubMessage = 0;
        reportAnimStart = -2000;
        introDone = true;
        bonusReady = false;
        lowStaminaWarned = false;
        lowBalanceWarned = false;
        careerOver = false;
        summaryPending = false;
        levelData = readIntBlock(0, 1418, 4184, null);
        buildingData = readIntBlock(0, 5602, 1388, null);
        entityData = readIntBlock(0, 62, 1208, null);
        buildingIcons = readIntBlock(0, 1270, 148, null);
        allocateBuffers();
        refreshAll();
        resetGame();
        // A failed load, or a save with weeksLeft below 1 or negative money, sets flags[297] to 2. Only a
        // failed load also clears flags[300].
        if (!loadGame()) {
            resourceTable[297] = 2;
            resourceTable[300] = 0;
        } else if ((weeksLeft < 1) || (money < 0)) {
            resourceTable[297] = 2;
        }
        // flags[300] is also cleared while option byte 3 is 0. enterScreen(1) sets that byte to 1
        // and saves the options.
        if (settings[3] == 0) {
            resourceTable[300] = 0;
        }
        waveTable = buildWaveTable(14, true);
        clearParticles();
        resetAll();
        // hubMessage 2 makes the next pass through menu 11 show the day summary.
        hubMessage = 2;
        flashStart = 268435455;
        altMusic = false;
    }

    // Makes the building bits, which resetGame clears and loadGame fills.
    private static void refreshAll() {
        initFlags();
    }

    // Clears the message box and the summary banner.
    private static void resetAll() {
        resetDialog();
        resetIntroBanner();
    }

    private static void enterScreen(int m) {
        if (m == 1) {
            pushMenu(10);
            settings[3] = 1;
            saveOptions();
        }
        if (m == 21) {
            messageOpen = false;
            tickerMode = false;
            backdropVisible = false;
            activeItem = 0;
            randomStep = 0;
            randomRound = 0;
            sequenceStep = 0;
            sequenceRun = false;
            randomRun = false;
            finishRound();
        }
        if (m == 12) {
            messageOpen = false;
            tickerMode = false;
            backdropVisible = false;
            stopSound();
            playSound(1, 200, 0);
            hubMessage = 2;
            leaveMenu = true;
            stopGame();
        }
    }

    /**
     * Titles exist only for the screens enterScreen handles; any other m gives null.
     */
    private static String getScreenTitle(int m) {
        if (m == 1) {
            return strings[198];
        }
        if (m == 21) {
            return strings[78];
        }
        if (m == 12) {
            return strings[79];
        }
        return null;
    }

    private static void beginIntro() {
        resumeMusic = true;
        startIntro();
    }

    private static void refreshPhase() {
        drawIntro();
    }

    private static void drawMainPanel() {
// gradient bg
        graphics.setColor(2112137);
        graphics.fillRect(5, 10, 122, 149);
        fillGradientRect(5, 10, 122, 11, 3519211, 2112137, 24);
        fillGradientRect(5, 148, 122, 11, 2112137, 3519211, 24);
        if (menuStack[menuDepth] != 16) {
            drawSprite(0, 66, 10, 17, 0);
            if (!dialogOpen && !introScreen && (menuType == 0)) {
                // The selected row is highlighted only on a list menu, with no dialog or intro up.
                fillGradientRect(0, cursorY - 1, 132, getFontHeight(0) + 1, 2441879, 2846392, 24);
                graphics.setColor(31215);
                graphics.drawRect(0, cursorY - 1, 132, getFontHeight(0) + 1);
            }
        }
        drawScreenFrame();
    }

    private static void updateScreen(int k) {
        lowBalanceWarned = false;
        lowStaminaWarned = false;
        careerOver = false;
        finished = false;
        String d = "";
        int i = 0;
        switch (k) {
            case 10:
                burstStarted = false;
                reportAnimStart = -2000;
                highScoreRank = -2;
                introDone = true;
                bonusReady = false;
                lowStaminaWarned = false;
                lowBalanceWarned = false;
                careerOver = false;
                summaryPending = false;
                activeItem = 0;
                goal = 0;
                hubMessage = 1;
                resetGame();
                resourceTable[297] = 0;
                saveGame();
                popMenu();
                // Starts a new game: progress is reset, flags[297] is cleared and saved, and menu
                // 11 replaces this one.
                pushMenu(11);
                break;
            case 11:
                if (resumeMusic) {
                    stopSound();
                    if (!altMusic) {
                        playSound(1, 200, 0);
                    } else {
                        playSound(2, 200, 0);
                    }
                    resumeMusic = false;
                }
                if (weeksLeft < 1) {
                    openRangeMenu(96, 1);
                } else {
                    openRangeMenu(94, 3);
                }
                rightCommand = 9;
                if (hubMessage > 0) {
                    leftCommand = 19;
                    rightCommand = -1;
                    if (hubMessage == 1) {
                        showMessage(strings[200], false);
                    } else if (hubMessage == 2) {
                        // Placeholder 2 takes the first match in this order: an event to play,
                        // then a bonus run at step 1 to 4, then a skill run with rounds left.
                        d = replaceParam(strings[201], weeksLeft + "", 1);
                        if (activeItem > 0) {
                            d = replaceParam(d, strings[204], 2);
                        } else if ((sequenceStep > 0) && (sequenceStep < 5)) {
                            d = replaceParam(d, strings[202], 2);
                        } else if ((randomStep > 0) && (randomRound < goal + 1)) {
                            d = replaceParam(d, strings[203], 2);
                        } else {
                            d = replaceParam(d, "", 2);
                        }
                        showMessage(d, false);
                    }
                    // Clearing hubMessage shows the message only once. The shown values are
                    // synced so the bars do not flash.
                    hubMessage = 0;
                    shownEnergy = energy;
                    shownBonus = budgetIncome();
                    shownRating = rating;
                    flashStart = 268435455;
                }
                break;
            case 12:
                generateEvents();
                openMenu(false, eventIds, eventCount);
                break;
            case 13:
                i = eventIds[menuCursor] - 106 + 88;
                if (eventIds[menuCursor] >= 111) {
                    // Values from 111 set goal: 111 and 112 give 2, 113 gives 3, 114 gives 4.
                    goal = eventIds[menuCursor] - 111;
                    if (goal < 2) {
                        goal = 2;
                    } else {
                        goal = 1 + goal;
                    }
                    showMessage(replaceParam(strings[93], goal + "", 1), false);
                } else if (eventIds[menuCursor] == 109) {
                    // Value 109 fills placeholder 1 from the entry six places further on, the same
                    // offset drawLabelList uses.
                    showMessage(replaceParam(strings[i], strings[eventIds[menuCursor + 6]], 1), false);
                } else {
                    showMessage(strings[i], false);
                }
                break;
            case 14:
                leftCommand = 3;
                rightCommand = 4;
                messageOpen = false;
                showNumberMessage(stake, 142, true, false);
                break;
            case 15:
                bonusReady = true;
                leftCommand = 3;
                rightCommand = 4;
                // With budget at most 2000 and money above twice balanceStep, only texts[87] is
                // shown.
                if ((budget <= 2000) && (money > balanceStep * 2)) {
                    d = strings[87];
                } else {
                    d = replaceParam(replaceParam(strings[153], weeksLeft + "", 1), formatWithCommas(balanceStep) + "", 2);
                    // Warns when gold plus 80% of bonusIncome does not cover balanceStep. Gold 500,
                    // bonus 1000 and step 1400 give -100.
                    if (money + bonusIncome * 80 / 100 - balanceStep < 0) {
                        d = replaceParam(d, strings[152], 3);
                    } else {
                        d = replaceParam(d, "", 3);
                    }
                }
                showMessage(d, false);
                break;
            case 16:
                resumeMusic = false;
                sequenceStep = 0;
                saveGame();
                leftCommand = 19;
                rightCommand = -1;
                d = replaceParam(strings[154], weeksLeft + "", 1);
                if (bonusIncome < 1) {
                    d = replaceParam(d, "", 2);
                } else {
                    d = replaceParam(d, replaceParam(strings[155], formatWithCommas(bonusIncome) + "", 1), 2);
                }
                d = replaceParam(d, formatWithCommas(balanceStep) + "", 3);
                // change fills placeholder 4 as a number. For placeholder 5 it picks texts[49] when
                // negative, texts[48] otherwise.
                int change = moneyChange();
                if (change < 0) {
                    d = replaceParam(d, strings[49], 5);
                } else {
                    d = replaceParam(d, strings[48], 5);
                }
                d = replaceParam(d, formatWithCommas(change) + "", 4);
                // The extra line appears only after case 15 has set bonusReady, and only when
                // randomNonNegative() % 3 is 0.
                if (bonusReady && (randomNonNegative() % 3 == 0)) {
                    d = replaceParam(d, strings[44 + randomNonNegative() % 5], 6);
                } else {
                    d = replaceParam(d, "", 6);
                }
                bonusReady = false;
                showMessage(d, false);
                if (!burstStarted) {
                    stopSound();
                    // Sound 4 plays below a delta of 5000 and sound 3 from 5000 up. burstStarted
                    // skips both.
                    if (moneyChange() < 5000) {
                        playSound(4, 200, 0);
                    } else {
                        playSound(3, 200, 0);
                    }
                }
                break;
            case 17:
                reportAnimStart = -2000;
                leftCommand = 19;
                rightCommand = -1;
                // trend 1 picks texts[50] and trend -1 picks texts[51].
                if (ratingTrend == 1) {
                    d = strings[50];
                } else if (ratingTrend == -1) {
                    d = strings[51];
                }
                // Uses the same 20-point steps as drawMeter: rating 45 picks texts[27], and
                // anything above 99 picks texts[29].
                d = replaceParam(d, strings[25 + (rating > 99 ? 4 : rating / 20)], 1);
                showMessage(d, false);
                break;
        }
        clearKeys();
    }


    private static void paintMenuScreen(int screen) {
        switch (screen) {
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                paintMenuBackground();
                break;
            default:
                break;
        }
        if (messageOpen) {
            drawDialog();
            if (introDone) {
                updateDialogSlide();
            }
        }
        if (currentTime < reportAnimStart + 2000) {
            int offsetX = 0;
            int offsetY = 0;
            int row;
            // The sprite row is rating / 20, capped at 4. In the first 5 points of each later
            // 20-point block it stays one row back. For example, rating 43 gives row 1.
            if ((row = rating / 20) > 4) {
                row = 4;
            } else if (row > 0 && rating % 20 < 5) {
                row--;
            }
            // The frame cycles through 3 sprites, advancing every 2000 / 30 ms, roughly every 67
            // ms.
            drawSprite(16 + 30 * (currentTime - reportAnimStart) / 2000 % 3, 54 + 6 * row, 3, 3, 0);
        } else if (!introDone) {
            introDone = true;
        }
        // The soft keys are hidden while a message is on screen.
        if (!softKeysHidden()) {
            drawSoftKeys(leftCommand, rightCommand);
        }
    }

    // Career screens show the panel, the status bar with the list and the ticker line.
    private static void paintMenuBackground() {
        drawMainPanel();
        drawStatusBar();
        drawTicker();
    }

    // True while a message slides in and its text is not shown yet; the soft keys wait for it.
    private static boolean softKeysHidden() {
        return messageOpen && speakerX < 37;
    }

    // A key on a career screen may change what it shows, so the next pass paints it again.
    private static void refreshMenu() {
        needsRepaint = true;
    }

    private static void handleMenuKey(int key, int screen) {
        if (messageOpen) {
            handleDialogKey(key);
            // These two keys belong to the overlay only and must not also act on the menu below
            // it.
            if (keyMatches(key, 131074) || keyMatches(key, 131072)) {
                return;
            }
        } else {
            titleVisible = false;
        }
        switch (screen) {
            case 11:
                if (messageOpen) {
                    if (!closeIfLastPage()) {
                        return;
                    }
                    // Pending results are handled one per key press in a fixed order: active item,
                    // then bonus event 1..4, then a skill event while randomRound stays below
                    // goal + 1.
                    if (activeItem > 0) {
                        clearKeys();
                        setMode(activeItem);
                        leaveMenu = true;
                        return;
                    }
                    if (sequenceStep > 0 && sequenceStep < 5) {
                        clearKeys();
                        // The stake grows 10000 for every 20 rating points after 1, plus (r % 1000
                        // - 500) * 10. For example, at rating 45 with r = 700 the stake is 10000 +
                        // 20000 + 2000 = 32000.
                        stake = 10000 + (rating - 1) / 20 * 10000 + (randomNonNegative() % 1000 - 500) * 10;
                        sequenceRun = true;
                        startSequenceRun();
                        leaveMenu = true;
                        return;
                    }
                    if (randomStep > 0 && randomRound < goal + 1) {
                        clearKeys();
                        stake = 10000 + (rating - 1) / 20 * 10000 + (randomNonNegative() % 1000 - 500) * 10;
                        randomRun = true;
                        startRandomRun();
                        leaveMenu = true;
                        return;
                    }
                    popMenu();
                    pushMenu(11);
                    return;
                }
                if (keyMatches(key, 262152)) {
                    if (menuItems[menuCursor] == 94) {
                        pushMenu(12);
                    } else {
                        if (menuItems[menuCursor] == 96) {
                            setMode(5);
                            popMenu();
                            leaveMenu = true;
                            clearKeys();
                            return;
                        }
                        if (menuItems[menuCursor] == 95) {
                            if (energy > 70) {
                                leftCommand = 19;
                                rightCommand = -1;
                                showMessage(strings[57], false);
                                return;
                            }
                            popMenu();
                            pushMenu(15);
                            return;
                        }
                    }
                } else if (keyMatches(key, 59)) {
                    popMenu();
                    exitToMap();
                    return;
                }
                moveListCursor(key);
                break;
            case 12:
                if (messageOpen) {
                    if (!closeIfLastPage()) {
                        return;
                    }
                    popMenu();
                    pushMenu(12);
                    break;
                }
                if (keyMatches(key, 262152)) {
                    int staminaCost = 10;
                    if (menuItems[menuCursor] == 110) {
                        staminaCost = 40;
                    } else if (eventIds[menuCursor] >= 111 && eventIds[menuCursor] <= 115) {
                        // This cost uses the goal from before this selection, because
                        // goal is reassigned only below.
                        staminaCost = 10 * goal;
                    }
                    if (energy < staminaCost) {
                        leftCommand = 19;
                        rightCommand = -1;
                        showTextMessage(82, false, false);
                        break;
                    }
                    int levelCost = 0;
                    int tier;
                    // Values 111 and 112 give level 2, and 113, 114 and 115 give levels 3, 4 and
                    // 5. For values 111..115 the turn cost equals this level.
                    goal = (tier = eventIds[menuCursor] - 111) < 2 ? 2 : tier + 1;
                    int turnCost = 1;
                    if (menuItems[menuCursor] == 110) {
                        turnCost = 4;
                    } else if (eventIds[menuCursor] >= 111 && eventIds[menuCursor] <= 115) {
                        turnCost = goal;
                    }
                    if (weeksLeft < turnCost) {
                        leftCommand = 19;
                        rightCommand = -1;
                        showMessage(strings[33], false);
                        break;
                    }
                    pushMenu(13);
                    break;
                }
                if (keyMatches(key, 59)) {
                    popMenu();
                    break;
                }
                moveListCursor(key);
                break;
            case 13:
                if (keyMatches(key, 262152)) {
                    if (!closeIfLastPage()) {
                        return;
                    }
                    useSelectedItem();
                    break;
                }
                if (keyMatches(key, 59)) {
                    if (!closeIfLastPage()) {
                        return;
                    }
                    popMenu();
                }
                break;
            case 14:
                if (keyMatches(key, 262152)) {
                    if (!closeIfLastPage()) {
                        return;
                    }
                    useSelectedItem();
                    break;
                }
                if (keyMatches(key, 59)) {
                    if (!closeIfLastPage()) {
                        return;
                    }
                    popMenu();
                }
                break;
            case 15:
                if (keyMatches(key, 262152)) {
                    if (!closeIfLastPage()) {
                        return;
                    }
                    endWeek();
                    titleVisible = true;
                    popMenu();
                    pushMenu(16);
                    break;
                }
                if (keyMatches(key, 59)) {
                    if (!closeIfLastPage()) {
                        return;
                    }
                    popMenu();
                    pushMenu(11);
                }
                break;
            case 16:
                // The first key press on this screen only ends the intro animation.
                if (!introDone) {
                    introDone = true;
                    return;
                }
                if (!keyMatches(key, 262152) && !keyMatches(key, 59)) {
                    break;
                }
                if (careerOver) {
                    if (currentPage < pageCount - 1) {
                        nextPage();
                        return;
                    }
                    // highScoreRank is -2 once no entry is pending and -1 when the score missed
                    // the table; a value of 0 or more is the rank of the new entry.
                    resourceTable[297] = 2;
                    if (weeksLeft >= 1 && highScoreRank <= -1) {
                        if (!closeIfLastPage()) {
                            return;
                        }
                        weeksLeft = 0;
                        saveGame();
                        leaveMenu = true;
                        stopGame();
                        break;
                    }
                    if (summaryPending) {
                        startSummaryBanner();
                        summaryPending = false;
                        break;
                    }
                    if (!closeIfLastPage()) {
                        return;
                    }
                    stopSummaryBanner();
                    if (highScoreRank == -1) {
                        showMessage(replaceParam(strings[84], formatWithCommas(buildingWorth + money + balanceStep), 1), false);
                    } else {
                        showMessage(replaceParam(strings[83], formatWithCommas(buildingWorth + money + balanceStep), 1), false);
                    }
                    careerOver = false;
                    break;
                }
                if (highScoreRank != -2) {
                    if (!closeIfLastPage()) {
                        return;
                    }
                    if (highScoreRank > -1) {
                        addScore(0, promptText(strings[52], "", 19, 10), buildingWorth + money + balanceStep, 0, 0, null);
                    }
                    highScoreRank = -2;
                    weeksLeft = 0;
                    saveGame();
                    leaveMenu = true;
                    stopGame();
                    break;
                }
                // The low stamina warning, low balance warning, notice and news are each shown on
                // a separate key press. The two warning flags stay set until the player leaves for
                // screen 11.
                if (weeksLeft >= 1 && money >= 0) {
                    if (energy < 10 && !lowStaminaWarned) {
                        if (!closeIfLastPage()) {
                            return;
                        }
                        showTextMessage(80, false, false);
                        lowStaminaWarned = true;
                        break;
                    }
                    if (money < 20000 && !lowBalanceWarned) {
                        if (!closeIfLastPage()) {
                            return;
                        }
                        showTextMessage(81, false, false);
                        lowBalanceWarned = true;
                        break;
                    }
                    if (tenTurnsReached) {
                        tenTurnsReached = false;
                        if (!closeIfLastPage()) {
                            return;
                        }
                        showMessage(strings[63], false);
                        break;
                    }
                    // News appears once turnsPlayed reaches 12, taking its text from strings[58 +
                    // newsIndex].
                    if (turnsPlayed >= 12) {
                        if (!closeIfLastPage()) {
                            return;
                        }
                        turnsPlayed = 0;
                        newsIndex = nextNewsIndex;
                        showMessage(replaceParam(strings[64], strings[58 + newsIndex], 1), false);
                        break;
                    }
                    if (!closeIfLastPage()) {
                        return;
                    }
                    lowStaminaWarned = false;
                    lowBalanceWarned = false;
                    popMenu();
                    pushMenu(11);
                    break;
                }
                if (!closeIfLastPage()) {
                    return;
                }
                if (weeksLeft > 0) {
                    // A negative balance is zeroed before the final score, so debt is left out of
                    // buildingWorth + money + balanceStep.
                    money = 0;
                    showMessage(strings[54], false);
                } else {
                    showMessage(strings[55], false);
                }
                summaryPending = true;
                careerOver = true;
                highScoreRank = getScoreRank(0, buildingWorth + money + balanceStep);
                resourceTable[300] = 0;
                break;
            case 17:
                if (keyMatches(key, 262152)) {
                    if (!closeIfLastPage()) {
                        return;
                    }
                    reportAnimStart = currentTime;
                    introDone = false;
                    popMenu();
                    pushMenu(16);
                }
                break;
            default:
                break;
        }
        refreshMenu();
    }

    private static void exitToMap() {
        clearKeys();
        playSound(1, 200, 0);
        resourceTable[297] = 0;
        messageOpen = false;
        hubMessage = 2;
        // Progress is saved only after hubMessage and the flags are set, so the saved state already
        // reflects the map.
        saveGame();
        stopGame();
        leaveMenu = true;
    }

    private static void useSelectedItem() {
        // Type 109 first opens the info screen. Selecting again from screen 14 applies the item.
        if (menuItems[menuCursor] == 109 && menuStack[menuDepth] != 14) {
            // eventIds[menuCursor + 6] holds the second value of the entry under the cursor.
            // Here it selects the info text, where 116 maps to 53.
            pendingCommand = 53 + (eventIds[menuCursor + 6] - 116);
            popMenu();
            pushMenu(14);
            return;
        }
        clearKeys();
        if (menuStack[menuDepth] != 14) {
            if (menuItems[menuCursor] == 110) {
                sequenceRun = true;
                startSequenceRun();
                resourceTable[382] = 77;
            } else {
                sequenceRun = false;
            }
            if (eventIds[menuCursor] >= 111 && eventIds[menuCursor] <= 115) {
                randomRun = true;
                startRandomRun();
                resourceTable[382] = 75;
            } else {
                randomRun = false;
            }
        }
        if (!sequenceRun && !randomRun) {
            resourceTable[382] = 76;
            if (menuStack[menuDepth] != 14) {
                // Item values map to effect ids from 1 up, so 106 becomes 1 and 107 becomes 2. The
                // paired slot is then zeroed so the item is used only once.
                activeItem = eventIds[menuCursor] - 106 + 1;
                setMode(activeItem);
                eventIds[menuCursor + 6] = 0;
            } else {
                activeItem = 4;
                setMode(4);
            }
        }
        advanceWeek();
        leaveMenu = true;
    }

    // Builds the high score table text; the control characters are formatting codes of the text renderer.
    private static String buildScreenText(int screen) {
        if (screen == 18) {
            StringBuffer buffer = new StringBuffer();
            // Records are loaded before the text is built, so the table reflects the stored
            // scores. Both arrays need at least 10 entries.
            loadScoreTable(0);
            for (int i = 0; i < 10; i++) {
                buffer.append('\u0018');
                buffer.append('\u0014');
                buffer.append('\u001b');
                buffer.append(1);
                buffer.append(':');
                buffer.append('\u001a');
                buffer.append(i + 1);
                buffer.append(". ");
                buffer.append(scoreNames[i]);
                buffer.append('\n');
                buffer.append('\u0015');
                buffer.append('\u001b');
                buffer.append(2);
                buffer.append(':');
                buffer.append("$ ");
                buffer.append(formatWithCommas(scoreTable[i]));
                buffer.append('\u0018');
                buffer.append('\n');
            }
            return buffer.toString();
        }
        return "";
    }

    private static void paintNameEntry() {
        drawMainPanel();
        drawSoftKeys(19, -1);
        graphics.setColor(14606079);
        drawText(0, strings[52], 7, 64, 20);
        graphics.setColor(5724155);
        drawText(0, strings[53], 7, 78, 20);
        graphics.setColor(7533);
        graphics.fillRect(7, 92, 118, 14);
        graphics.setColor(5724155);
        graphics.drawRect(7, 92, 118, 14);
        graphics.setColor(14606079);
        // The trailing underscore marks the entry position.
        drawText(0, new StringBuffer().append(enteredText).append('_').toString(), 9, 94, 20);
    }

    /**
     * Default scores descend by rank; every rank from 9 on gets 100000.
     */
    private static int defaultHighScore(int rank) {
        switch (rank) {
            case 0:
                return 1800000;
            case 1:
                return 1400000;
            case 2:
                return 1000000;
            case 3:
                return 800000;
            case 4:
                return 600000;
            case 5:
                return 400000;
            case 6:
                return 300000;
            case 7:
                return 250000;
            case 8:
                return 180000;
            default:
                return 100000;
        }
    }

    private static int defaultSelection() {
        return 0;
    }

    private static String labelFor(int index) {
        return strings[34 + index];
    }

    private static void clearParticles() {
        particleCount = 0;
    }

    // Particle i occupies slots i + k * 100: x, y (16.16 fixed point), velocity x/y,
    // acceleration x/y, sprite and spawn time.
    private static void updateParticles() {
        int step;
        if ((step = frameDelta) > 150) {
            step = 150;
        }
        for (int i = 0; i < particleCount; i++) {
            // Velocity gains step * acceleration / 256 each frame, so acceleration is in 1/256
            // units per millisecond. Position then gains step * velocity in 16.16 units.
            particles[i + 200] += step * particles[i + 400] >> 8;
            particles[i + 300] += step * particles[i + 500] >> 8;
            particles[i] += step * particles[i + 200];
            particles[i + 100] += step * particles[i + 300];
            // Particles live 600 ms. removeParticle moves the last particle into slot i, so i is
            // decremented to process that moved particle next.
            if (particles[i + 700] + 600 < tickCount) {
                removeParticle(i);
                i--;
            } else {
                int x = particles[i] >> 16;
                int y = particles[i + 100] >> 16;
                // Particles are dropped once they leave the 132 x 176 screen.
                if (x < 0 || x > 132 || y < 0 || y > 176) {
                    removeParticle(i);
                    i--;
                }
            }
        }
    }

    /**
     * This is a swap-with-last removal, so particle order is not kept. All 8 slots must be copied,
     * or the fields of two particles would mix.
     */
    private static void removeParticle(int index) {
        particleCount--;
        for (int slot = 0; slot < 8; slot++) {
            particles[index + slot * 100] = particles[particleCount + slot * 100];
        }
    }

    private static void paintParticles() {
        for (int i = 0; i < particleCount; i++) {
            drawSprite(particles[i + 600], particles[i] >> 16, particles[i + 100] >> 16, 3, 0);
        }
    }

    private static void addParticle(int x, int y, int velocityX, int velocityY, int accelX, int accelY, int sprite) {
        // The pool holds 100 particles. When it is full, new particles are silently dropped.
        if (particleCount == 100) {
            return;
        }
        particles[particleCount] = x << 16;
        particles[particleCount + 100] = y << 16;
        particles[particleCount + 200] = velocityX;
        particles[particleCount + 300] = velocityY;
        particles[particleCount + 400] = accelX;
        particles[particleCount + 500] = accelY;
        particles[particleCount + 600] = sprite;
        particles[particleCount + 700] = tickCount;
        particleCount++;
    }

    private static void resetBars() {
        playSound(2, 200, 0);
        highlightColumn = 0;
        highlightStep = 1;
        barTarget = 0;
        lastBarUpdate = tickCount;
        for (int i = 0; i < barHeights.length; i++) {
            barHeights[i] = 0;
        }
        puzzleScore = 0;
        puzzleRound = 0;
        // Starting both flash times at -300 means no flash is shown when tickCount begins at 0.
        failFlashTime = -300;
        successFlashTime = -300;
        particleCount = 0;
    }

    private static void raiseBars(int level) {
        if (level == 0) {
            setBarTarget(true);
            return;
        }
        for (int i = 0; i < 12; i++) {
            // Each bar rises by randomNonNegative() % (5 - level), so higher levels raise the bars less
            // and level 4 adds nothing. Level 0 instead sets the full target.
            barHeights[i] += randomNonNegative() % (5 - level);
        }
    }

    private static void setBarTarget(boolean full) {
        if (full) {
            barTarget = 1;
            return;
        }
        // With barBaseY() = 165, the partial target is 165 / 5 / 3 = 11 bar units.
        barTarget = barBaseY() / 5 / 3;
    }

    private static int barColor(int layer, int intensity) {
        int blend = 0;
        int flashColor = 14540253;
        if (tickCount - successFlashTime < 300) {
            // blend fades from 256 to 0 over the 300 ms after a success or failure. Success takes
            // precedence over failure when both are recent.
            blend = 256 - (tickCount - successFlashTime << 8) / 300;
        } else if (tickCount - failFlashTime < 300) {
            blend = 256 - (tickCount - failFlashTime << 8) / 300;
            flashColor = 14483456;
        }
        // The alarm palette is used when pressure reaches 200 or alarmMode is set. A layer outside
        // 0..3 yields black.
        if (pressure < 200 && !alarmMode) {
            switch (layer) {
                case 0:
                    // intensity is 1..3 and multiplies each channel. 1842204 is 0x1C1C1C, which
                    // becomes 0x545454 at intensity 3. Even the brightest base, 0x555555, reaches
                    // only 0xFFFFFF, so no channel carries into its neighbour.
                    return blendColor(1842204 * intensity, flashColor, blend);
                case 1:
                    return blendColor(2434341 * intensity, flashColor, blend);
                case 2:
                    return blendColor(3881787 * intensity, flashColor, blend);
                case 3:
                    return blendColor(5592405 * intensity, flashColor, blend);
                default:
                    break;
            }
        } else {
            switch (layer) {
                case 0:
                    return blendColor(21807 * intensity, flashColor, blend);
                case 1:
                    return blendColor(1003327 * intensity, flashColor, blend);
                case 2:
                    return blendColor(2047829 * intensity, flashColor, blend);
                case 3:
                    return blendColor(5578511 * intensity, flashColor, blend);
                default:
                    break;
            }
        }
        return 0;
    }

    // Twelve bars: heights in barHeights[0..11], jitter in barHeights[12..23].
    private static void paintBars() {
        // Every 100 ms each bar gets a new jitter of randomNonNegative() % 3 - 1, which is applied only
        // during odd 100 ms periods.
        if (tickCount - lastBarUpdate > 100) {
            for (int i = 0; i < 12; i++) {
                barHeights[i + 12] = randomNonNegative() % 3 - 1;
            }
            lastBarUpdate = tickCount;
            // While a target is set, the bars sink by 1..3 units per tick but not below barTarget
            // - barTarget / 3. For a target of 11 the floor is 8; for a target of 1 it is 1. The
            // target clears once every bar is at or below it.
            if (barTarget != 0) {
                int allSettled = 1;
                for (int i = 0; i < 12; i++) {
                    barHeights[i] -= randomNonNegative() % 3 + 1;
                    if (barHeights[i] < barTarget - barTarget / 3) {
                        barHeights[i] = barTarget - barTarget / 3;
                    }
                    if (barHeights[i] > barTarget) {
                        allSettled = 0;
                    }
                }
                if (allSettled != 0) {
                    barTarget = 0;
                }
            }
            if (barsFalling()) {
                for (int i = 0; i < 12; i++) {
                    barHeights[i] -= randomNonNegative() % 3 + 1;
                }
            }
        }
        // lastBarUpdate resets every 100 ms, so the highlight moves one column per frame only in
        // the window after 75 ms. It may overshoot to 13 or -1 before bouncing back.
        if (tickCount - lastBarUpdate > 75) {
            highlightColumn += highlightStep;
            if (highlightColumn > 12 || highlightColumn < 0) {
                highlightStep = -highlightStep;
            }
        }
        int lowLevel;
        // Each unit is 5 px tall. With base 165, the layer thresholds are 8, 16 and 24 units.
        // Later layers repaint the upper part of the bar, so taller bars show brighter tops.
        int midLevel = (lowLevel = barBaseY() / 5 / 4) * 2;
        int highLevel = lowLevel * 3;
        int baseY = barBaseY();
        for (int column = 0; column < 12; column++) {
            int intensity;
            if (column == highlightColumn) {
                intensity = 3;
            } else if (column != highlightColumn - 1 && column != highlightColumn + 1) {
                intensity = 1;
            } else {
                intensity = 2;
            }
            int height = barHeights[column];
            if (tickCount / 100 % 2 == 1) {
                height += barHeights[column + 12];
            }
            graphics.setColor(barColor(0, intensity));
            // Columns are 7 px wide on a 9 px pitch, starting at x = 12.
            graphics.fillRect(column * 9 + 12, baseY - height * 5, 7, height * 5);
            if (height > lowLevel) {
                graphics.setColor(barColor(1, intensity));
                graphics.fillRect(column * 9 + 12, baseY - height * 5, 7, (height - lowLevel) * 5);
            }
            if (height > midLevel) {
                graphics.setColor(barColor(2, intensity));
                graphics.fillRect(column * 9 + 12, baseY - height * 5, 7, (height - midLevel) * 5);
            }
            if (height > highLevel) {
                graphics.setColor(barColor(3, intensity));
                graphics.fillRect(column * 9 + 12, baseY - height * 5, 7, (height - highLevel) * 5);
            }
        }
    }

    private static void paintPuzzle() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 132, 176);
        int baseY;
        // The timer line descends from 0 to baseY over 30000 + 300 * rating ms. For example, at
        // rating 10 the full drop takes 33000 ms.
        int timerY = (baseY = barBaseY()) * (tickCount - countdownBegan) / (30000 + 300 * rating);
        paintBars();
        graphics.setColor(1252356);
        int shake = 0;
        // During the 300 ms after a failure, the gauge sprites jitter sideways by up to 2 px.
        if (tickCount - failFlashTime < 300) {
            shake = 2;
        }
        for (int lineY = 0; lineY < baseY; lineY += 5) {
            graphics.drawLine(12, lineY, 120, lineY);
            drawSprite(91, 12, lineY, 20, 0);
            drawSprite(91, 120, lineY, 24, 4);
            if (lineY >= timerY) {
                drawSprite(113, 132 - shake * (randomNonNegative() % 3 - 1), lineY, 24, 0);
            } else {
                drawSprite(112, 132 - shake * (randomNonNegative() % 3 - 1), lineY, 24, 0);
            }
            drawSprite(90, 0, lineY, 20, 0);
        }
        graphics.setColor(6160);
        graphics.drawLine(0, baseY, 132, baseY);
        graphics.setColor(538665);
        graphics.drawLine(0, baseY + 1, 132, baseY + 1);
        paintPuzzlePieces();
        if (tickCount - successFlashTime < 300) {
            paintFlashBorder(flashType);
        }
    }

    // Bars hold while the round runs, so hits raise them and a miss drops them; once the round is
    // over they sink, as long as every bar is above the floor.
    private static boolean barsFalling() {
        if (barTarget != 0 || !roundOver) {
            return false;
        }
        for (int i = 0; i < 12; i++) {
            if (barHeights[i] < 3) {
                return false;
            }
        }
        return true;
    }

    // The target row at the top and the row to sort below it, 16 px apart and centred on x 66,
    // with the cursor between the pair it swaps.
    private static void paintPuzzlePieces() {
        int left = 66 - (16 * pieceCount >> 1) + 8;
        for (int i = 0; i < pieceCount; i++) {
            drawSprite(114 + targetOrder[i], left + 16 * i, 14, 3, 0);
            drawSprite(114 + currentOrder[i], left + 16 * i, 40, 3, 0);
        }
        if (pieceCount > 1) {
            paintSwapCursor(32);
        }
    }

    private static void paintFlashBorder(int type) {
        switch (type) {
            case 1:
                graphics.setColor(7470834);
                break;
            case 2:
                graphics.setColor(15793920);
                break;
            case 3:
                graphics.setColor(13684699);
                break;
            case 4:
                graphics.setColor(10589939);
                break;
            default:
                return;
        }
        // The outline is 131 x 175 so that it stays inside the 132 x 176 screen.
        graphics.drawRect(0, 0, 131, 175);
    }

    private static int barBaseY() {
        return 165;
    }

    private static void paintSwapCursor(int top) {
        if (messageOpen) {
            return;
        }
        // Pieces are 16 px wide and centred on x = 66. The cursor sits between the two pieces of
        // its pair. With 4 pieces and cursor 0: 66 - 32 + 16 = 50.
        drawSprite(92, 66 - (16 * pieceCount >> 1) + (swapCursor + 1) * 16, top + 8, 3, 0);
    }

    // Deals a new row of pieces and scrambles it with adjacent swaps.
    private static void newPuzzleRound() {
        // With pieceCount = 3 + rating / 40, rating 45 gives 4 pieces. The values span 2 + rating
        // / 30 kinds starting at base, so they never exceed 7. For example, at rating 0 base is 0..5 and
        // pieces are base or base + 1.
        pieceCount = 3 + rating / 40;
        movesMade = 0;
        int base = randomNonNegative() % (8 - (2 + rating / 30));
        for (int i = 0; i < pieceCount; i++) {
            currentOrder[i] = randomNonNegative() % (2 + rating / 30) + base;
            targetOrder[i] = currentOrder[i];
        }
        // Only swaps of unequal neighbours count, since swapping equal pieces changes nothing.
        // After each real swap the position advances and wraps to 0 once no pair is left.
        swapCount = randomNonNegative() % pieceCount + 1;
        int position = randomNonNegative() % (pieceCount - 1);
        int skipped = 0;
        for (int i = 0; i < swapCount; i++) {
            if (currentOrder[position] != currentOrder[position + 1]) {
                int swap = currentOrder[position];
                currentOrder[position] = currentOrder[position + 1];
                currentOrder[position + 1] = swap;
                position++;
            } else {
                skipped++;
            }
            if (position > pieceCount - 2) {
                position = 0;
            }
        }
        // swapCount ends up as the number of swaps actually applied. If none changed the row, for
        // instance because all pieces came out equal, the round is dealt again.
        swapCount -= skipped;
        if (swapCount == 0) {
            newPuzzleRound();
            return;
        }
        puzzleRound++;
        // The cursor marks the pair of pieces at swapCursor and swapCursor + 1, so it is kept
        // within 0..pieceCount - 2 when the piece count changes.
        if (swapCursor < 0) {
            swapCursor = 0;
            return;
        }
        if (swapCursor > pieceCount - 2) {
            swapCursor = pieceCount - 2;
        }
    }

    /**
     * The whole row must match targetOrder. Equal values are interchangeable, so any arrangement
     * with the same sequence counts as solved.
     */
    private static boolean isPuzzleSolved() {
        boolean solved = true;
        for (int i = 0; i < pieceCount; i++) {
            if (targetOrder[i] != currentOrder[i]) {
                solved = false;
            }
        }
        return solved;
    }

    private static void updatePlayMode() {
        // countdownStart -1 together with the 999999 start time triggers startRound before the frame's
        // update.
        if (countdownStart == -1 && roundStartTime == 999999) {
            startRound();
        }
        updateParticles();
        // With rating 50 the response window is 2000 ms. Once a command goes unanswered that
        // long, the combo drops by one every 200 ms, never below 0.
        if (tickCount - comboDecayTime > 200 && tickCount - commandTime > 2500 - 10 * rating) {
            combo--;
            if (combo < 0) {
                combo = 0;
            }
            comboDecayTime = tickCount;
        }
        // Round length is 15000 + 150 * rating ms, e.g. 18000 ms at rating 20.
        if (tickCount - roundStartTime > 15000 + 150 * rating) {
            finishPlayRound();
        }
    }

    private static void finishPlayRound() {
        roundOver = true;
        // With rating 10, gradePoints 20 and missCount 2: 60 * (2000 - 400) / 100 * 2 = 1920.
        // Negative results are clamped to 0.
        roundReward = (rating + 50) * (100 * gradePoints - 200 * missCount) / 100 * 2;
        if (roundReward < 0) {
            roundReward = 0;
        }
        leftSoftKey = 19;
        if (randomRun) {
            int i = endRound(false);
            money += roundReward;
            showResult(i, roundReward, false, 141);
            return;
        }
        if (sequenceRun) {
            if (attempts <= 0) {
                attempts = 1;
            }
            // Percentage of the best possible score, 100 when every attempt earned 5. The attempts
            // floor above prevents division by zero.
            int i = 100 * accuracyPoints / (attempts * 5);
            bonusIncome += roundReward / 4;
            // Picks one of five rating texts 165 to 169: i = 80 gives 165 + 3 and i = 95 gives
            // 169. Scores 90 to 99 go to the top text, which i / 25 alone would not.
            showMessage(replaceParam(strings[165 + (i > 89 ? 4 : i / 25)], "", 1), false);
            endRound(false);
            return;
        }
        money += roundReward;
        int i = endRound(false);
        showResult(i, roundReward, true, 141);
    }

    private static void drawCommandPose(int command) {
        switch (command) {
            case 0:
                drawPose(-1);
                break;
            case 1:
                drawPose(2);
                break;
            case 2:
                drawPose(1);
                break;
            default:
                drawPose(-10);
                break;
        }
    }

    private static void renderPlayScreen() {
        drawScene(false);
        drawBackground();
        if (tickCount - gradeTime < 300) {
            // Reads as (elapsed << 8) / 300, so the hit flash fades out over 300 ms, with blend
            // factor 128 at 150 ms.
            fillGradient(0, 88, 132, 32, 0, blendColor(1577523 * (4 - hitGrade), 0, (tickCount - gradeTime << 8) / 300), 16);
        }
        if (countdownStart > -1) {
            drawCountdown();
        }
        drawCommandPose(currentCommand);
        // Percent of the round elapsed, plus 1.
        drawBarMeter(0, 120, 1 + 100 * (tickCount - roundStartTime) / (15000 + 150 * rating));
        if (tickCount - commandTime > 2500 - 10 * rating) {
            drawCommandIcon(currentCommand);
        }
        paintParticles();
        drawHud();
        if (tickCount - gradeTime < 300) {
            drawGradeLabel(hitGrade + 1);
        }
    }

    // The stage: a black sky under the top bar that flickers with the combo, and a floor, blue for
    // the command game and red for the race.
    private static void drawScene(boolean race) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 132, 176);
        drawTopBar();
        fillGradientRect(0, 120, 132, 56, 0, race ? 7348224 : 3158138, 8);
    }

    /**
     * Draws the performer showing pose p (-10 waiting, -1 left, 2 up, 1 right), whose last pose
     * handleCommandKey reads, or the race opponent in its poses 3..5 above its lane.
     */
    private static void drawPose(int p) {
        if (p >= 3) {
            drawSprite(71 + p - 3, 100, 68, 33, 0);
            return;
        }
        pose = p;
        drawSprite(p == -1 ? 68 : (p == 1 ? 69 : (p == 2 ? 70 : 67)), 66, 160, 33, 0);
    }

    // The icon of the command that has waited past its time, 0 left, 1 up, 2 right.
    private static void drawCommandIcon(int command) {
        if (command < 0) {
            return;
        }
        drawSprite(74 + command, 66, 60, 3, 0);
    }

    // Hits and combo in the top left corner.
    private static void drawHud() {
        drawNumber(0, 1, hitCount, 4, 4, 20);
        drawNumber(0, 1, combo, 4, 14, 20);
    }

    // Sparks fly from the performer toward the side of the command hit, 0 left, 1 up, 2 right.
    private static void playHitEffect(int command) {
        for (int i = 0; i < 4; i++) {
            addParticle(66, 130, (command - 1) * 4096 + (randomNonNegative() % 3 - 1) * 2048, -4096 - randomNonNegative() % 4096, 0, 16, 13 + i % 3);
        }
    }

    // The grade of the last key, 1 fastest to 4 slowest, or 0 for a wrong key that follows a hit.
    private static void drawGradeLabel(int grade) {
        textShadowColor = 0;
        graphics.setColor(16777215);
        drawText(1024, strings[158 + grade], 66, 72, 17);
    }

    private static void drawBackground() {
        // Every 100 ms the cloud offsets drift by a random step, clamped to +-6
        if (currentTime - cloudMoveTime > 100) {
            for (int i = 0; i < 8; i++) {
                cloudOffsets[i] += cloudOffsets[i + 8];
                if (cloudOffsets[i] > 6) {
                    cloudOffsets[i] = 6;
                }
                if (cloudOffsets[i] < -6) {
                    cloudOffsets[i] = -6;
                }
                cloudOffsets[i + 16] += cloudOffsets[i + 24];
                if (cloudOffsets[i + 16] > 6) {
                    cloudOffsets[i + 16] = 6;
                }
                if (cloudOffsets[i + 16] < -6) {
                    cloudOffsets[i + 16] = -6;
                }
                cloudOffsets[i + 8] = randomNonNegative() % 3 - 1;
                cloudOffsets[i + 24] = randomNonNegative() % 3 - 1;
            }
            cloudMoveTime = currentTime;
        }
        // Row counts scale with combo and are capped to fit 132 px: 5 * 26 = 130, 3 * 38 = 114, 2
        // * 51 = 102. Combo 20 gives rows of 1, 2 and 2.
        int i = combo >> 4;
        int i2 = combo >> 3;
        int i3 = combo >> 2;
        if (i * 26 > 132) {
            i = 5;
        }
        if (i2 * 38 > 132) {
            i2 = 3;
        }
        if (i3 * 51 > 132) {
            i3 = 2;
        }
        // j runs on across all three rows so successive sprites take different offset slots modulo
        // 8.
        int j = 0;
        for (int k = 0; k < i; k++) {
            drawSprite(102, (i - 1) * 4 + k * 26 + 66 - i * 17 + cloudOffsets[j % 8], 6 + cloudOffsets[j % 8 + 16], 0, 0);
            j++;
        }

        for (int k = 0; k < i2; k++) {
            drawSprite(101, (i2 - 1) * 6 + k * 38 + 66 - i2 * 25 + cloudOffsets[j % 8], 9 + cloudOffsets[j % 8 + 16], 0, 0);
            j++;
        }

        for (int i1 = 0; i1 < i3; i1++) {
            drawSprite(100, (i3 - 1) * 8 + i1 * 51 + 66 - i3 * 34 + cloudOffsets[j % 8], 12 + cloudOffsets[j % 8 + 16], 0, 0);
            j++;
        }
    }

    private static void handleCommandKey(int keys) {
        if (roundOver) {
            return;
        }
        if (currentCommand == -1) {
            return;
        }

        // The checks run in this order and the first match returns, so only one command is judged
        // per call.
        if (keyMatches(keys, 131076)) {
            commandKeyTime = tickCount;
            if (currentCommand == 0) {
                reaction = -1;
                onCorrectKey(0);
            } else {
                reaction = 0;
                onWrongKey(0);
            }
            return;
        }

        if (keyMatches(keys, 131072)) {
            commandKeyTime = tickCount;
            if (currentCommand == 1) {
                // When pose is neither 2 nor -2, reaction keeps its previous value.
                if (pose == 2) {
                    reaction = 2;
                } else if (pose == -2) {
                    reaction = -2;
                }
                onCorrectKey(1);
            } else {
                reaction = 0;
                onWrongKey(1);
            }
            return;
        }

        if (keyMatches(keys, 131078)) {
            commandKeyTime = tickCount;
            if (currentCommand == 2) {
                reaction = 1;
                onCorrectKey(2);
            } else {
                reaction = 0;
                onWrongKey(2);
            }
        }
    }

    private static void onCorrectKey(int i) {
        hitCount++;

        // Grade 0 (fastest) to 3 depending on how quickly the key followed the command; a key after
        // the response window grades 3.
        hitGrade = (tickCount - commandTime) * 4 / (2500 - 10 * rating);
        if (hitGrade > 3) {
            hitGrade = 3;
        }
        gradePoints += 4 - hitGrade;

        if (tickCount - commandTime < 2500 - 10 * rating) {
            gradeTime = tickCount;
            // Grade 0 adds 3 to the combo, grade 3 adds nothing.
            combo += 4 - hitGrade - 1;
        }

        pickNextCommand();

        // 20 correct keys take the player from 0 to 100.
        playerProgress += 5;

        attempts++;
        accuracyPoints += 5 - hitGrade;

        playHitEffect(i);
    }

    private static void onWrongKey(int i) {
        // -1 is treated as no key and changes nothing.
        if (i == -1) {
            return;
        }
        vibrate(60);
        combo = 0;
        // hitGrade is -1 before the accuracy update, so a miss counts as an attempt worth 0
        // points.
        hitGrade = -1;
        missCount++;
        // Moving the start back 3 s ends a timed round 3 s sooner and jumps the time meter
        // forward.
        roundStartTime -= 3000;
        pickNextCommand();
        playerProgress -= 5;
        if (playerProgress < 0) {
            playerProgress = 0;
        }

        attempts++;
        accuracyPoints += (hitGrade + 1);

        wrongKeyTime = tickCount;
    }

    private static void pickNextCommand() {
        // Adding 1 or 2 modulo 3 always yields a different command from the current one, e.g. 2 +
        // 2 = 4 gives 1.
        currentCommand = (currentCommand + (randomNonNegative() % 2 + 1)) % 3;
        commandTime = tickCount;
    }

    private static void drawBarMeter(int min, int max, int value) {
        if (roundOver) {
            value = 100;
        }

        int i = 0;
        // For 300 ms after a wrong key the meter's x jitters by randomNonNegative() % 3 - 1.
        if (tickCount - wrongKeyTime < 300) {
            i = 1;
        }

        for (int j = max; j > min; j -= 5) {
            // With value 50 and range 0 to 120 the threshold is 60: segments at 65 to 120 use
            // sprite 113 and those at 60 and below use 112.
            if (j > value * (max - min) / 100) {
                drawSprite(113, 132 - i * (randomNonNegative() % 3 - 1), j, 40, 0);
            } else {
                drawSprite(112, 132 - i * (randomNonNegative() % 3 - 1), j, 40, 0);
            }
        }
    }

    private static void drawTopBar() {
        if (currentTime - flickerTime > 50) {
            int i;
            // The bright flicker chance is 1 in (30 - combo), never better than 1 in 2. The colour
            // tier depends on combo reaching 16 or 8.
            if ((i = 30 - combo) < 2) {
                i = 2;
            }

            if (randomNonNegative() % i == 0) {
                if (combo >> 4 != 0) {
                    topBarColor = 6354687;
                } else if (combo >> 3 != 0) {
                    topBarColor = 4241087;
                } else {
                    topBarColor = 2135711;
                }
            } else {
                topBarColor = 939610;
            }
            flickerTime = currentTime;
        }
        fillGradient(0, 0, 132, 49, topBarColor, 0, 24);
    }

    private static void resetRace() {
        finishTime = 0;
        opponentProgress = 0;
        playerProgress = 0;
        opponentPose = 3;
        opponentStepTime = 0;
        opponentStepJitter = 0;
        clearParticles();
    }

    private static void resetAndStart() {
        startRound();
    }

    private static void updateRace() {
        if (countdownStart == -1 && roundStartTime == 999999) {
            startRound();
        }

        updateParticles();

        // With rating 40 the opponent steps every 800 ms plus a jitter re-rolled after each
        // step. At 5 per step it needs 20 steps to reach 100.
        if (tickCount - opponentStepTime >= 900 - rating * 5 / 2 + opponentStepJitter && !roundOver) {
            opponentPose = randomNonNegative() % 3 + 3;
            opponentProgress += 5;
            opponentStepTime = tickCount;
            opponentStepJitter = randomNonNegative() % 250 - 100;
        }

        if (playerProgress >= 100 || opponentProgress >= 100) {
            checkWinCondition();
        }
    }

    private static void checkWinCondition() {
        // roundOver is set at once so input and opponent steps stop during the pause. finishTime
        // is recorded only on the first call.
        roundOver = true;
        if (finishTime == 0) {
            finishTime = tickCount;
        }

        // The finish pause grows with the weaker side's progress: player 100 and opponent 60 give
        // 700 + 600 = 1300 ms. Bars and sparks use the same delay, so it must stay in step with
        // drawScoreBars and drawFillBar.
        if (tickCount - finishTime < 700 + 10 * (playerProgress < opponentProgress ? playerProgress : opponentProgress)) {
            return;
        }

        roundOver = true;
        leftSoftKey = 19;

        if (randomRun) {
            int i = endRound(true);

            if (playerProgress >= opponentProgress) {
                money += stake;
                showResult(i, stake, true, 141);
            } else {
                money -= stake;
                showResult(i, stake, true, 143);
            }
            return;
        } else if (sequenceRun) {
            int bonus = 0;
            int i = 0;
            if (attempts > 0) {
                i = 100 * accuracyPoints / (attempts * 5);
            }

            if (playerProgress >= opponentProgress) {
                // A practice win adds a quarter of earnings. A loss forces the rating index to 0,
                // so strings[165] is shown.
                bonus = bonusIncome / 4;
            } else {
                i = 0;
            }

            bonusIncome += bonus;
            money += bonusIncome - lastBonusIncome;

            showMessage(replaceParam(strings[165 + (i > 89 ? 4 : i / 25)], "", 1), false);
            endRound(true);
            return;
        }

        int i = endRound(true);
        if (playerProgress >= opponentProgress) {
            money += stake;
            showResult(i, stake, true, 141);
        } else {
            money -= stake;
            showResult(i, stake, true, 143);
        }
    }

    private static void drawScoreBars() {
        for (int i = 0; i < 132; i += 22) {
            drawSprite(106, i, 88, 20, 0);
            drawSprite(106, i, 88, 36, 5);
        }

        graphics.setColor(2630696);
        graphics.fillRect(0, 94, 132, 1);
        graphics.fillRect(0, 94 - 13, 132, 1);
        graphics.fillRect(0, 92 + 12, 132, 1);
        graphics.fillRect(0, 92 - 21, 132, 1);

        graphics.setColor(4604742);
        graphics.fillRect(0, 94 + 11, 132, 1);
        graphics.fillRect(0, 94 - 24, 132, 1);
        graphics.fillRect(0, 94 - 1, 132, 1);
        graphics.fillRect(0, 94 - 12, 132, 1);

        int j;

        // Player bar on the lower lane
        if ((j = 132 * playerProgress / 100) > 132) {
            j = 132;
        }

        // Opponent bar on the upper lane
        int k;
        if ((k = 132 * opponentProgress / 100) > 132) {
            k = 132;
        }

        // After the finish the losing bar shrinks away
        if (finishTime > 0) {
            // The shorter bar shrinks to 0 over the finish delay. On a tie the upper, opponent bar
            // shrinks.
            if (j < k) {
                j -= j * (tickCount - finishTime) / (700 + 10 * (playerProgress < opponentProgress ? playerProgress : opponentProgress));
            } else {
                k -= k * (tickCount - finishTime) / (700 + 10 * (playerProgress < opponentProgress ? playerProgress : opponentProgress));
            }
        }

        drawFillBar(j, 92 + 1);
        drawFillBar(k, 92 - 20);

        graphics.setColor(16777215);
        graphics.drawLine(0, 92 + 1, j, 92 + 1);
        graphics.drawLine(0, 92 + 1 - 10, k, 92 + 1 - 10);

        drawSprite(107, j - 4, 89, 20, 0);
        drawSprite(107, k - 4, 89 - 2, 36, 5);
    }

    private static void drawFillBar(int width, int y) {
        if (width < 66) {
            // Red blends to yellow over 0 to 65 px and yellow to green above. For width 33 the
            // factor is (33 << 8) / 66 = 128.
            graphics.setColor(blendColor(16711680, 16776960, (width << 8) / 66));
        } else {
            graphics.setColor(blendColor(16776960, 65280, (width - 66 << 8) / 67));
        }
        graphics.fillRect(0, y, width, 11);
        if (width > 88) {
            // The shine starts at 44 px for width 110 and covers the whole bar at 132.
            int i = 88 - 88 * (width - 88) / 44;
            if (finishTime > 0 && width >= 132) {
                if (tickCount - finishTime > 700 + 10 * (playerProgress < opponentProgress ? playerProgress : opponentProgress)) {
                    graphics.setColor(0);
                    graphics.fillRect(0, y, width, 11);
                    return;
                } else if (tickCount - finishTime < 700 + 10 * (playerProgress < opponentProgress ? playerProgress : opponentProgress) >> 1) {
                    fillGradient(i, y, width - i, 11, blendColor(65280, 16777215, 256 * (tickCount - finishTime) / (700 + 10 * (playerProgress < opponentProgress ? playerProgress : opponentProgress) >> 1)), 16777215, 16);
                } else {
                    // The blend factor reaches 256 at half the delay and keeps rising in the
                    // second half.
                    graphics.setColor(blendColor(16777215, 0, 256 * (tickCount - finishTime) / (700 + 10 * (playerProgress < opponentProgress ? playerProgress : opponentProgress) >> 1)));
                    graphics.fillRect(0, y, width, 11);
                }

                // Sparks come only from the lower lane, which holds the player bar at y 93.
                if (y > 88) {
                    // Spark position sweeps back and forth across the bar
                    int j = 132 - 132 * ((tickCount - finishTime) % ((700 + 10 * (playerProgress < opponentProgress ? playerProgress : opponentProgress)) / 4))
                            / ((700 + 10 * (playerProgress < opponentProgress ? playerProgress : opponentProgress)) / 4);

                    // The spark sweeps in quarter-delay legs, left to right on even legs and right
                    // to left on odd ones; with a 1300 ms delay the leg is 325 ms, so at 400 ms
                    // (odd leg) x = 132 - 132 * 75 / 325 = 102.
                    if (((tickCount - finishTime) / ((700 + 10 * (playerProgress < opponentProgress ? playerProgress : opponentProgress)) / 4) & 1) == 0) {
                        j = 132 * ((tickCount - finishTime) % ((700 + 10 * (playerProgress < opponentProgress ? playerProgress : opponentProgress)) / 4))
                                / ((700 + 10 * (playerProgress < opponentProgress ? playerProgress : opponentProgress)) / 4);
                    }

                    addParticle(j, y + 5, 0, 0, (randomNonNegative() % 2 == 0 ? -1 : 1) * 1024 * (randomNonNegative() % 4 + 1), (randomNonNegative() % 2 == 0 ? -1 : 1) * 1024 * (randomNonNegative() % 4 + 1), 13 + randomNonNegative() % 3);
                }
            } else {
                fillGradient(i, y, width - i, 11, blendColor(16776960, 65280, (width - 66 << 8) / 67), 16777215, 16);
            }
        }
    }

    private static void drawTitleScreen() {
        fillGradient(5, 122, 122, 37, 1337005, 6537973, 16);

        graphics.setColor(1337005);
        graphics.fillRect(5, 10, 122, 112);

        int i = 0;
        for (int j = 141; j > 10; j -= 4) {
            drawSprite(45, i, j, 36, 0);

            for (int k = j - 24; k > 10; k -= 8) {
                drawSprite(46, i, k, 36, 0);
            }

            i += 8;
        }

        // Indices are masked with & 511, so waveTable needs 512 entries. l >> 15 on a short is 0
        // or -1, so the shift term is -7 or -8.
        short l = waveTable[currentTime & 511];
        drawSprite(44, 122, 153, 40, 0);
        drawSprite(47, 90, 132, 40, 0);

        // Draw both sprites line by line with a wave distortion
        for (int i1 = 0; i1 < 38; i1++) {
            int k1 = (38 - i1 << 8) / (i1 + 1);
            int i2 = 38 - i1 - ((l >> 15) - 7) - 19 + (waveTable[i1 + k1 + (currentTime >> 2) & 511] * 5 >> 14);

            // Rows outside the slice range are skipped rather than clamped.
            if (i2 >= 0 && i2 < 38) {
                drawSpriteClipped(44, 122, 153 + i1 - 9, 24, 42, 1, 0, i2);
            }
        }

        for (int l1 = 0; l1 < 14; l1++) {
            int k1 = (14 - l1 << 8) / (l1 + 1);
            int j2 = 14 - l1 - -((l * 2) >> 15) - 7 + (waveTable[l1 + k1 + (currentTime >> 2) & 511] * 4 >> 14);

            if (j2 >= 0 && j2 < 14) {
                drawSpriteClipped(47, 90, 132 - 3 + l1, 24, 14, 1, 0, j2);
            }
        }
        drawCornerLogo();
    }

    private static void renderGameFrame() {
        drawScene(true);

        if (tickCount - gradeTime < 300) {
            fillGradient(0, 88, 132, 32, 0, blendColor(1577523 * (4 - hitGrade), 0, (tickCount - gradeTime << 8) / 300), 16);
        }

        drawCommandPose(currentCommand);
        drawPose(opponentPose);

        if (countdownStart > -1) {
            drawCountdown();
        }

        if (tickCount - commandTime > 2500 - 10 * rating) {
            drawCommandIcon(currentCommand);
        }

        drawScoreBars();
        drawHud();
        paintParticles();

        if (tickCount - gradeTime < 300) {
            drawGradeLabel(hitGrade + 1);
        }
    }

    private static void handleRaceKey(int keys) {
        // Input is ignored once the finish pause has started.
        if (finishTime != 0) {
            return;
        }
        handleCommandKey(keys);
    }

    private static void resetDialog() {
        resetTicker();
        messageTime = 0;
        speakerX = 0;
        slideTime = 0;
        speakerSprite = 0;
        tickerPauseTime = 0;
        tickerIndex = 0;
        messageOpen = false;
        dialogVisible = false;
        shownTickerValue = 0;
        tickerValue = 0;
        shownTickerTarget = 0;
        tickerTarget = 0;
        altSpeakerSprite = 0;
        tickerMode = false;
        backdropVisible = false;
        tickerPosition = 0;
        titleVisible = false;
    }

    private static void showNextTicker() {
        messageOpen = false;
        tickerMode = true;
        // Start 132 px left of the screen, in 13-bit fixed point
        tickerPosition = -1081344;
        shownTickerValue = 0;
        shownTickerTarget = 0;
        // Alternates between two ticker texts: index 0 shows the last score, index 1 the record.
        // The index is bumped after the text is chosen.
        if (tickerIndex >= 2) {
            tickerIndex = 0;
        }
        if (tickerIndex == 0) {
            tickerValue = gainedScore;
            tickerTarget = balanceStep;
        } else if (tickerIndex == 1) {
            tickerValue = getRecordValue();
            tickerTarget = previousMoney;
        }
        showMessage(strings[156 + tickerIndex++], false);
        dialogVisible = false;
        tickerPauseTime = 0;
    }

    // The best score of the records table.
    private static int getRecordValue() {
        if (loadedTable != 0 || scoreTable == null) {
            loadScoreTable(0);
        }
        return scoreTable[0];
    }

    private static void resetTicker() {
        tickerMode = false;
        tickerPosition = 0;
        tickerPauseTime = 0;
    }

    // A new message starts on its first page.
    private static void resetTextLayout() {
        currentPage = 0;
    }

    private static void showMessage(String text, boolean fromBottom) {
        // Ignored while a message is up, until closeIfLastPage clears the flag.
        if (messageOpen) {
            return;
        }
        resetTextLayout();
        messageOpen = true;
        dialogVisible = true;
        slideTime = 0;
        if (!fromBottom) {
            speakerSprite = 48;
            speakerX = -37;
        } else {
            speakerX = 170;
            speakerSprite = altSpeakerSprite;
        }
        if (tickerMode) {
            layoutText(0, text, 124, 48, true);
        } else {
            drawBoxText(0, text, 4, 22, 124, 89, 4, 5, 15, true);
        }
        // This check must follow the layout call, which sets pageCount. Command 65 stays armed
        // while pages remain.
        if (currentPage < pageCount - 1) {
            pendingCommand = 65;
        } else {
            pendingCommand = -1;
        }
        messageTime = tickCount;
    }

    private static void showNumberMessage(int value, int textId, boolean fromBottom, boolean flag) {
        showMessage(replaceParam(strings[textId], formatWithCommas(value), 1), fromBottom);
    }

    private static void showTextMessage(int textId, boolean fromBottom, boolean flag) {
        showMessage(strings[textId], fromBottom);
    }

    private static void drawDialog() {
        if (bannerActive) {
            drawSummaryBanner();
            return;
        }
        if (titleVisible) {
            drawTitleScreen();
        }
        if (dialogVisible) {
            if (backdropVisible) {
                drawDialogBackdrop();
            }
            // Slot type 15, or the compact layout with dialogPhase 0, draws the speaker at half its
            // x.
            if (menuStack[menuDepth] != 15 && (dialogPhase != 0 || !compact)) {
                drawSprite(speakerSprite, speakerX, 162, 40, 0);
            } else {
                drawSprite(speakerSprite, speakerX >> 1, 162, 40, 0);
            }
        }
        if (titleVisible) {
            drawSprite(43, speakerX - 16, 129, 3, 0);
        }
        // Text appears only once the speaker's x has reached 37.
        if (speakerX >= 37) {
            if (tickerMode) {
                if (tickerPauseTime == -1) {
                    // Scroll out to the right, then show the next ticker text
                    tickerPosition += frameDelta << 11;
                    if (tickerPosition >> 13 >= 132) {
                        tickerPauseTime = 0;
                        showNextTicker();
                    }
                } else {
                    // Scroll in, then hold for two seconds
                    tickerPosition += frameDelta << 12;
                    if (tickerPosition >> 13 >= 0) {
                        tickerPosition = 0;
                    }
                    if (tickerPosition > -1) {
                        if (tickerPauseTime == 0) {
                            tickerPauseTime = currentTime;
                        } else if (currentTime - tickerPauseTime > 2000) {
                            tickerPauseTime = -1;
                        }
                    }
                }
                drawLayout(0, (tickerPosition >> 13) + 5, 10, 0);
                return;
            }
            drawFrame(boxX, boxY, boxWidth, boxHeight);
            graphics.setColor(4150375);
            drawLayout(boxFont, textX, textY, currentPage);
        }
    }

    // Dims the game behind a message box with black lines on every other row.
    private static void drawDialogBackdrop() {
        graphics.setColor(0);
        for (int y = 0; y < 176; y += 2) {
            graphics.fillRect(0, y, 132, 1);
        }
    }

    private static void drawFrame(int x, int y, int width, int height) {
        graphics.setColor(16777215);
        graphics.fillRect(x, y, width, height);
        for (int i = x; i < x + width - 3; i += 3) {
            drawSprite(49, i, y, 36, 5);
            drawSprite(49, i, y + height, 20, 0);
        }
        drawSprite(49, x + width, y, 40, 5);
        drawSprite(49, x + width, y + height, 24, 0);
        for (int i = y; i < y + height - 3; i += 3) {
            drawSprite(49, x, i, 24, 1);
            drawSprite(49, x + width, i, 20, 3);
        }
        drawSprite(49, x, y + height, 40, 1);
        drawSprite(49, x + width, y + height, 36, 3);
        drawSprite(51, x, y, 40, 1);
        drawSprite(51, x, y + height, 24, 0);
        drawSprite(51, x + width, y + height, 20, 3);
        drawSprite(51, x + width, y, 36, 2);
        if (speakerSprite == 48) {
            // The speech tail sits an eighth of the width in from the side of the speaking sprite.
            drawSprite(50, x + (width >> 3), y + height + 1, 20, 0);
        } else {
            drawSprite(50, x + width - (width >> 3), y + height + 1, 20, 4);
        }
        // Arrows hint at more pages above or below
        if (currentPage > 0) {
            // This evaluates as (x + width) >> 1.
            drawSprite(52, x + width >> 1, y, 17, 5);
        }
        if (currentPage < pageCount - 1) {
            drawSprite(52, x + width >> 1, y + height, 33, 0);
        }
    }

    private static void updateDialogSlide() {
        if (bannerActive) {
            updateSummaryFigures();
            return;
        }
        if (speakerSprite == 48) {
            slideTime += frameDelta;
            // The left speaker reaches x 37 after 250 ms, e.g. 18 px at 125 ms.
            speakerX = 37 * slideTime / 250;
            if (speakerX > 37) {
                speakerX = 37;
            }
            return;
        }
        slideTime -= frameDelta;
        speakerX = 37 * slideTime / 250;
        // The right-hand speaker's x is never set below 132.
        if (speakerX < 132) {
            speakerX = 132;
        }
    }

    private static void handleDialogKey(int keys) {
        // The time check runs first because closeIfLastPage turns the page as a side effect. A
        // press in the same tick as the message neither closes it nor turns it. There is no return
        // after closing, so the other keys are still checked.
        if (keyMatches(keys, 262152) && tickCount - messageTime >= 1 && closeIfLastPage()) {
            finishRound();
        }
        if (keyMatches(keys, 131072)) {
            turnPage(3);
            if (currentPage < pageCount - 1) {
                pendingCommand = 65;
            }
            return;
        }
        if (keyMatches(keys, 131074)) {
            nextPage();
        }
    }

    private static boolean activatePendingCommand() {
        if (pendingCommand != -1) {
            executeCommand(pendingCommand, -1);
            return true;
        }
        return false;
    }

    // Runs a pending dialog command; 65 turns to the next page. key is the key that asked for it,
    // -1 for none.
    private static void executeCommand(int command, int key) {
        if (command == 65) {
            nextPage();
        }
    }

    private static void nextPage() {
        turnPage(1);
        if (currentPage >= pageCount - 1) {
            pendingCommand = -1;
        }
    }

    /**
     * Clearing messageOpen lets the next showMessage through; otherwise this advances one page
     * and reports false.
     */
    private static boolean closeIfLastPage() {
        if (currentPage >= pageCount - 1) {
            messageOpen = false;
            tickerMode = false;
            backdropVisible = false;
            return true;
        }
        nextPage();
        return false;
    }

    private static void resetIntroBanner() {
        bannerActive = false;
        dialogStep = 0;
        lastDialogTime = 0;
    }
    private static void startSummaryBanner() {
        loadTexts(3);
        for (int i = 0; i < cloudOffsets.length; i++) {
            cloudOffsets[i] = 0;
        }
        cloudMoveTime = currentTime;
        flickerTime = currentTime;
        if (highScoreRank < 0) {
            combo = 5;
        } else {
            // Example: highScoreRank 1 gives 40 and highScoreRank 11 gives 10. A negative highScoreRank takes
            // the fixed value 5 instead.
            combo = 40 - (highScoreRank - 1) * 30 / 10;
        }
        if (highScoreRank < 0) {
            figureCount = 0;
        } else {
            // Figure count falls by one every two levels: highScoreRank 1 gives 5, 3 gives 4 and 11
            // gives 0. It is clamped to 0..5 because figures holds only five figures per block.
            figureCount = 5 - (highScoreRank - 1) * 5 / 10;
        }
        if (figureCount < 0) {
            figureCount = 0;
        }
        if (figureCount > 5) {
            figureCount = 5;
        }
        for (int i = 0; i < figureCount; i++) {
            // Spreads the figures across the screen: i = 0 starts at x 37 and i = 4 starts at x
            // 113. All start at y 176, the bottom edge, rising at 1 to 3 pixels per unit.
            figures[i] = ((37 + i * 95 / 5) << 7);
            figures[i + 5] = 176 << 7;
            figures[i + 10] = 0;
            figures[i + 15] = -1 - (randomNonNegative() % 3);
        }
        // drawSummaryBanner bursts once currentTime - lastBurstTime passes 750..1249, so the first burst
        // comes 2250..2749 ms after this.
        lastBurstTime = currentTime + 1500;
        bannerActive = true;
        burstStarted = false;
    }
    private static void stopSummaryBanner() {
        bannerActive = false;
    }
    private static void updateSummaryFigures() {
        for (int i = 0; i < figureCount; i++) {
            // Velocity is scaled by frameDelta, but the gravity step below adds 1 per call
            // whatever frameDelta is.
            figures[i] += figures[i + 10] * frameDelta;
            figures[i + 5] += figures[i + 15] * frameDelta;
            // Above y 124 the figure is pinned there and loses upward speed. The dy++ below then
            // starts its fall.
            if ((figures[i + 5] >> 7) < 124) {
                figures[i + 15] = 0;
                figures[i + 5] = 124 << 7;
            } else if ((figures[i + 5] >> 7) > 143 && figures[i + 15] > 0) {
                figures[i + 15] = -19 + (randomNonNegative() % 3);
                figures[i + 5] = 143 << 7;
            }
            figures[i + 15]++;
        }
    }
    private static void drawSummaryBanner() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 132, 176);
        drawTopBar();
        drawBackground();
        drawSprite(48, 0, 162, 36, 0);
        drawSprite(42, 19, 125, 3, 0);
        for (int i = 0; i < figureCount; i++) {
            drawSprite(53 + i, figures[i] >> 7, figures[i + 5] >> 7, 20, 0);
        }
        // Each burst resets lastBurstTime, so bursts repeat every 750..1249 ms. The first one turns
        // on burstStarted and with it the dialog.
        if (currentTime - lastBurstTime > 750 + randomNonNegative() % 500) {
            for (int i = 0; i < 12; i++) {
                addParticle(66, 88, 0, 0, (randomNonNegative() % 2 == 0 ? -1 : 1) * 4096 * ((randomNonNegative() % 4) + 1), (randomNonNegative() % 2 == 0 ? -1 : 1) * 4096 * ((randomNonNegative() % 4) + 1), 13 + i % 6);
            }
            lastBurstTime = currentTime;
            burstStarted = true;
        }
        updateParticles();
        paintParticles();
        graphics.fillRect(0, 162, 132, 14);
        graphics.setColor(0xAA2244);
        if (burstStarted) {
            // Dialog text changes at most once per 2000 ms.
            if (currentTime - lastDialogTime > 2000) {
                showSummaryLine();
            }
            drawLayout(0, 0, 44, 0);
        }
    }

    private static void showSummaryLine() {
        String s = strings[30 + dialogStep];
        if (dialogStep == 0) {
            s = replaceParam(s, formatWithCommas(buildingWorth + money + balanceStep), 1);
        } else if (dialogStep == 1) {
            // rating is bucketed by 20 into strings 25..29, with anything above 99 on 29.
            // Example: rating 45 picks 27.
            s = replaceParam(s, strings[25 + (rating > 99 ? 4 : rating / 20)], 1);
        } else if (dialogStep == 2) {
            s = replaceParam(s, strings[58 + newsIndex], 1);
        }
        layoutText(0, s, 132, 176, true);
        // Cycles 0, 1, 2 so only strings 30..32 are shown.
        ++dialogStep;
        if (dialogStep > 2) {
            dialogStep = 0;
        }
        lastDialogTime = currentTime;
    }
    private static void saveGame() {
        // An empty or not yet started game clears the saved-game flag and its option byte before
        // the record is written.
        if (money <= 0 || weeksLeft < 1) {
            resourceTable[300] = 0;
            settings[3] = 0;
            saveOptions();
        } else {
            resourceTable[300] = 1;
        }

        try {
            saveBuffer = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(saveBuffer);
            // The write order here is the record format. loadGame must read the same fields in the
            // same order and types. Adding, removing or moving a field breaks every existing
            // record.
            dataOut.writeUTF(helpText);
            dataOut.writeInt(budget);
            dataOut.writeInt(money);
            dataOut.writeInt(balanceStep);
            dataOut.writeInt(buildingWorth);
            dataOut.writeInt(energy);
            dataOut.writeInt(rating);
            dataOut.writeInt(weeksLeft);
            dataOut.writeInt(sequenceStep);
            dataOut.writeInt(bonusIncome);
            dataOut.writeInt(tutorialFlags);
            dataOut.writeInt(randomStep);
            dataOut.writeInt(startEnergy);
            dataOut.writeInt(previousMoney);
            dataOut.writeInt(randomRound);
            dataOut.writeInt(turnsPlayed);
            dataOut.writeInt(newsIndex);
            dataOut.writeInt(activeItem);
            dataOut.writeInt(goal);
            dataOut.writeInt(baseBudget);
            dataOut.writeInt(lastBonusIncome);
            // saveData is written with its current length and read back into an array of the
            // length it has then. Both lengths must agree.
            for (int i = 0; i < saveData.length; ++i) {
                dataOut.writeByte(saveData[i]);
            }
        } catch (Exception ex) {
        }
        byte[] array = saveBuffer.toByteArray();
        saveBuffer = null;
        dataOut = null;
        writeRecordStore("savegame", array);
    }
    private static boolean loadGame() {
        byte[] array;
        if ((array = readRecordStore("savegame")) == null) {
            return false;
        }
        resourceTable[297] = 0;
        try {
            loadBuffer = new ByteArrayInputStream(array);
            dataIn = new DataInputStream(loadBuffer);
            helpText = dataIn.readUTF();
            budget = dataIn.readInt();
            money = dataIn.readInt();
            balanceStep = dataIn.readInt();
            buildingWorth = dataIn.readInt();
            energy = dataIn.readInt();
            rating = dataIn.readInt();
            weeksLeft = dataIn.readInt();
            sequenceStep = dataIn.readInt();
            bonusIncome = dataIn.readInt();
            tutorialFlags = dataIn.readInt();
            randomStep = dataIn.readInt();
            startEnergy = dataIn.readInt();
            previousMoney = dataIn.readInt();
            randomRound = dataIn.readInt();
            turnsPlayed = dataIn.readInt();
            newsIndex = dataIn.readInt();
            activeItem = dataIn.readInt();
            goal = dataIn.readInt();
            baseBudget = dataIn.readInt();
            lastBonusIncome = dataIn.readInt();
            // Reads fields in exactly the order saveGame writes them.
            for (int i = 0; i < saveData.length; ++i) {
                saveData[i] = dataIn.readByte();
            }
            loadBuffer = null;
            dataIn = null;
            return true;
        } catch (Exception ex) {
        }
        return false;
    }

    private static void refreshLoadingScreen() {
        // If currentTime has gone backwards, this pushes lastRefreshTime 1000 ms behind it so the
        // next check repaints at once.
        if (lastRefreshTime > currentTime) {
            lastRefreshTime = currentTime - 1000;
        }
        // Limits paintLoadingNow to one call per 100 ms.
        if (currentTime - lastRefreshTime > 100) {
            paintLoadingNow();
            lastRefreshTime = currentTime;
        }
    }
    private static void drawLoadingBar() {
        // Animation advances one segment per 64 ms.
        final int time = currentTime >> 6;
        graphics.setColor(851);
        graphics.fillRect(0, 0, 132, 176);
        graphics.setColor(14680062);
        if (startupDone) {
            drawText(512, strings[74], 66, 83, 33);
        }
        graphics.setColor(67208);
        graphics.fillRect(32, 93, 73, 7);
        int j = 0;
        int x = 33;
        // 18 segments, 3 px wide on a 4 px pitch from x 33, end at x 104 inside the frame at
        // 32..104. Up to six segments after position time % 18 are lit with a colour run that is
        // symmetric around the middle pair. Example: time % 18 = 4 lights segments 5..10. Near the
        // end of the cycle fewer than six are lit.
        for (int size = 18, i = 0; i < size; ++i) {
            if (i > time % size && j < 6) {
                switch (j) {
                    case 0:
                    case 5:
                        graphics.setColor(31215);
                        break;
                    case 1:
                    case 4:
                        graphics.setColor(6401785);
                        break;
                    case 2:
                    case 3:
                        graphics.setColor(14680062);
                        break;
                }
                ++j;
            } else {
                graphics.setColor(542805);
            }
            graphics.fillRect(x, 93, 3, 7);
            x += 4;
        }
    }
    private static void initMap() {
        loadTexts(5);
        loadSpriteGroup(4);
        altMusic = false;
        dialogPhase = -1;
        zooming = false;
        overview = true;
        currentIndex = 2;
        lastIndex = 0;
        currentRecord = 0;
        inputApplied = false;
        nextNewsIndex = 0;
        worthTier = 0;
        boundsLeft = 0;
        boundsWidth = 0;
        boundsTop = 0;
        boundsHeight = 0;
        boundsCenterY = 0;
        boundsCenterX = 0;
        phaseState = 1;
        panX = 0;
        panY = 0;
        targetZoom = 0;
        moveDuration = 0;
        moveEndTime = 0;
        moveDelta = 0;
        directionChangeTime = 0;
        panDone = false;
        panningX = false;
        panningY = false;
        gainedScore = 0;
        for (int i = 0; i < entityData[1]; ++i) {
            markFlag(i);
        }
        markFlag(36);
        updateBounds(-1);
        showNextTicker();
        moveMode = 1;
        moveSpeed = 1;
        if (boundsWidth > boundsHeight) {
            // zoom is the zoom divisor. It is chosen so the larger side of the bounds fits the
            // 132x176 screen, and it must stay at least 1.
            zoom = boundsWidth / 132;
        } else {
            zoom = boundsHeight / 176;
        }
        offsetX = 0;
        offsetY = 0;
        for (int i = 0; i < wallShifts.length; ++i) {
            // "+" binds before "<<", so each volume is 1..3 shifted left 16.
            wallShifts[i] = (randomNonNegative() % 3 + 1 << 16);
        }
        // Passing 0 excludes direction 0, so the first automatic pan uses direction 1 or 2.
        chooseMoveMode(0);
        leftSoftKey = 236;
        rightSoftKey = 9;
    }
    private static void handleMapKey(int n) {
        if (phaseState >= 3) {
            if (!zooming) {
                handleBuildingDialogKey(n);
            }
            return;
        }
        final boolean backKey = keyMatches(n, 59);
        final boolean nextKey = keyMatches(n, 262152);
        if (!backKey && !nextKey && phaseState == 2 && !zooming && !overview) {
            applyInput();
            inputApplied = true;
            return;
        }
        if (phaseState == 2 && zooming && !overview) {
            return;
        }
        if (backKey) {
            // Execution reaches here only below phase 3, so back always ends the round and then
            // leaves phaseState at -1.
            if (phaseState < 3) {
                panDone = false;
                phaseState = 0;
                finishRound();
            }
            --phaseState;
            if (phaseState == 2) {
                panDone = true;
            }
            return;
        }
        if (nextKey) {
            // With the highlight still on, phase 2 is treated as phase 1 so the zoom-in below
            // starts.
            if (overview && phaseState == 2) {
                phaseState = 1;
            }
            if (overview && phaseState == 1) {
                // moveMode -1 stops the automatic pan. panningX and panningY start the
                // horizontal and vertical pan toward the selection in updatePan.
                moveMode = -1;
                overview = false;
                panningX = true;
                panningY = true;
                // Integer division keeps targetZoom even. updateZoom raises 0 to 1.
                targetZoom = boundsWidth / 116 / 4 * 2;
            }
            ++phaseState;
            if (phaseState >= 3) {
                centerOnObject();
                phaseState = 3;
            }
        }
    }

    private static void updateCursor() {
        switch (phaseState) {
            case 1:
                rightSoftKey = 9;
                leftSoftKey = 236;
                return;

            case 2:
                rightSoftKey = 9;
                leftSoftKey = 236;
                if (!isOwned(currentRecord) && !overview && currentRecord != -1) {
                    leftSoftKey = 237;
                }
                break;

            default:
                break;
        }
    }

    private static void updatePan() {
        if (panDone) {
            return;
        }
        if (!panningX && !panningY) {
            return;
        }
        if (overview) {
            return;
        }
        final int bounds = updateBounds(0);
        // Centre of the selected object on the same scale as offsetX and offsetY.
        final int centerX = (getRelX(bounds) + (getOffsetW(bounds) >> 1)) / zoom;
        final int centerY = (getRelY(bounds) + (getOffsetH(bounds) >> 1)) / zoom;
        if (panningY) {
            if (centerY > -((offsetY << 16) / zoom)) {
                // Moves 4 * frameDelta per call. Each axis stops once the next step would pass
                // the centre.
                final int next = panY - (frameDelta << 2) << 16;
                if (centerY + (next / 20) / zoom > 0) {
                    panY = (next >> 16);
                } else {
                    panningY = false;
                }
            } else {
                final int next = panY + (frameDelta << 2) << 16;
                if ((next / 20) / zoom < -centerY) {
                    panY = (next >> 16);
                } else {
                    panningY = false;
                }
            }
        }
        if (panningX) {
            if (centerX > -((offsetX << 16) / zoom)) {
                final int next = panX - (frameDelta << 2) << 16;
                if (centerX + (next / 20) / zoom > 0) {
                    panX = (next >> 16);
                } else {
                    panningX = false;
                }
            } else {
                final int next = panX + (frameDelta << 2) << 16;
                if ((next / 20) / zoom < -centerX) {
                    panX = (next >> 16);
                } else {
                    panningX = false;
                }
            }
        }
        // Both axes done: the pan ends and handleMapKey's input path opens.
        if (!panningY && !panningX) {
            panDone = true;
            overview = false;
        }
    }
    private static void updateView() {
        updatePan();
        updateZoom();
    }
    private static void updateZoom() {
        if (phaseState == 2) {
            targetZoom = boundsWidth / 116 / 4 * 2;
        }
        zooming = true;
        if (overview) {
            zooming = false;
        }
        if (targetZoom == 0) {
            targetZoom = 1;
        }
        if (moveMode == -1) {
            if (targetZoom > zoom) {
                // "<<21 >>15" steps zoom by frameDelta * 64, clamped so it never passes
                // targetZoom.
                zoom += frameDelta << 21 >> 15;
                if (zoom > targetZoom) {
                    zoom = targetZoom;
                }
            } else if (targetZoom < zoom) {
                zoom -= frameDelta << 21 >> 15;
                if (zoom < targetZoom) {
                    zoom = targetZoom;
                }
            } else {
                // Reaching the target ends the zoom. In phase 3 the selected record's dialog
                // opens.
                zooming = false;
                targetZoom = 0;
                if (phaseState == 3) {
                    setupDialog(currentRecord);
                }
            }
        } else {
            if (tickCount > moveEndTime) {
                chooseMoveMode(moveMode);
                directionChangeTime = tickCount;
            }
            zoom = moveSpeed;
            // Spreads moveDelta over moveDuration. Example: moveDelta 4000 over 2000 ms moves 2
            // per ms of frameDelta.
            final int step = moveDelta * frameDelta / moveDuration;
            if (moveMode == 0) {
                panX -= step;
            } else if (moveMode == 1) {
                panY += step;
            } else if (moveMode == 2) {
                panX += step;
            }
        }
        // zoom divides every screen coordinate, so it is never allowed below 1.
        if (zoom < 1) {
            zoom = 1;
        }
        // panX and panY count twentieths. Example: panX 40 with zoom 65536
        // gives offsetX 2. The << 16 overflows once the magnitude reaches 32768.
        offsetX = (panX << 16) / 20 / zoom;
        offsetY = (panY << 16) / 20 / zoom;
    }
    private static void setMoveMode(int moveMode) {
        GameScreen.moveMode = moveMode;
        // Duration 2000..3499 ms. The next direction change comes 1000..3498 ms from now,
        // sometimes before the pan completes.
        moveDuration = randomNonNegative() % 1500 + 2000;
        moveEndTime = tickCount + (randomNonNegative() % 1000 + moveDuration - 1000);
        // boundsWidth must be at least 232. Otherwise range is 0 and the modulo below throws.
        final int range = boundsWidth / 116 / 2;
        final int base = range >> 1;
        moveSpeed = randomNonNegative() % range + base;
        switch (moveMode) {
            case 0: {
                panX = (boundsWidth >> 16) * 20;
                // Starts at one edge with a delta of twice the distance, so the pan crosses to the
                // opposite edge.
                moveDelta = panX << 1;
                final int bounds = updateBounds(28);
                // Centre row rounded down to a multiple of moveSpeed before converting to
                // twentieths.
                final int centerY = (getRelY(bounds) + (getOffsetH(bounds) >> 1)) / moveSpeed * moveSpeed * 20 >> 16;
                panY = -centerY;
                return;
            }
            case 1: {
                panX = 0;
                panY = -((boundsHeight >> 16) * 20);
                moveDelta = -(panY << 1);
                return;
            }
            case 2: {
                panX = -((boundsWidth >> 16) * 20);
                moveDelta = -(panX << 1);
                final int bounds = updateBounds(26);
                final int centerY = (getRelY(bounds) + (getOffsetH(bounds) >> 1)) / moveSpeed * moveSpeed * 20 >> 16;
                panY = -centerY;
                break;
            }
            default:
                break;
        }
    }
    private static void chooseMoveMode(int n) {
        int next = randomNonNegative() % 3;
        // Picks a direction different from n. A match is bumped by one and wrapped past 2 to 0.
        if (next == n) {
            next++;
        }
        if (next > 2) {
            next = 0;
        }
        setMoveMode(next);
    }
    private static void applyInput() {
        if (phaseState == 2 && !overview) {
            // inputApplied is set when handleMapKey has already applied input, so the drawMapScreen call
            // in the same frame skips a second move.
            if (inputApplied) {
                inputApplied = false;
                return;
            }
            int x = (boundsLeft - boundsCenterX) / zoom - 1;
            int y = (boundsTop - boundsCenterY) / zoom - 1;
            int xSpeed = frameDelta;
            int ySpeed = frameDelta;
            // Scroll step is capped at 100 per call.
            if (frameDelta > 100) {
                ySpeed = 100;
                xSpeed = 100;
            }
            if (isKeyDown(131078)) {
                // At a limit the method returns, which skips the other directions and the offset
                // update for that call.
                if (offsetX < x) {
                    return;
                }
                panX -= xSpeed;
            }
            if (isKeyDown(131076)) {
                if (offsetX > -x) {
                    return;
                }
                panX += xSpeed;
            }
            if (isKeyDown(131072)) {
                if (offsetY > -y) {
                    return;
                }
                panY += ySpeed;
            }
            if (isKeyDown(131074)) {
                if (offsetY < y) {
                    return;
                }
                panY -= ySpeed;
            }
            offsetX = panX / 20;
            offsetY = panY / 20;
        }
    }
    private static void paintMap() {
        if (dialogPhase == -1) {
            drawMapScreen();
        } else {
            refreshDialog();
        }
    }
    private static void drawGrid() {
        graphics.setColor(74);
        graphics.fillRect(0, 0, 132, 176);
        graphics.setColor(43);
        // 262144 / zoom and 524288 / zoom add a margin of 4 << 16 on each side of the
        // bounds. 66 and 88 are the screen centre.
        final int left = (boundsLeft - boundsCenterX) / zoom + 66 + offsetX - 262144 / zoom;
        final int width = (boundsWidth + 524288) / zoom;
        final int top = (boundsTop - boundsCenterY) / zoom + 88 + offsetY - 262144 / zoom;
        final int height = (boundsHeight + 524288) / zoom;
        graphics.fillRect(left, top, width, height);
        // Grid spacing is 12 << 16. The modulo aligns the lines with the scrolled origin.
        final int step = 786432;
        graphics.setColor(5261);
        for (int x = (-boundsCenterX + (offsetX + 66) * zoom) % step; x < 132 * zoom; x += step) {
            drawVerticalLine(x / zoom, 10, 159);
        }
        for (int y = (-boundsCenterY + (offsetY + 88) * zoom) % step; y < 176 * zoom; y += step) {
            drawHorizontalLine(5, y / zoom, 127);
        }
        graphics.setColor(16777215);
        graphics.drawRect(left, top, width, height);
    }
    private static void drawMapScreen() {
        applyInput();
        drawObjects();
        drawCursor();
        drawMessage(strings[530 + currentRecord]);
    }
    private static void drawObjects() {
        updateView();
        drawGrid();
        int prevIndex = currentIndex;
        lastIndex = currentIndex;
        // Outside phase 3 the selection is found again each frame. While zooming, the old
        // selection is kept.
        if (phaseState != 3) {
            currentIndex = -1;
        }
        int fallbackIndex = 0;
        if (zooming) {
            currentIndex = prevIndex;
        }
        // Pass 2 draws last, so units are coloured and labels drawn over the earlier passes.
        for (int pass = 0; pass < 3; ++pass) {
            int k = 2;
            boolean found = false;
            // entityData[0] is the record count and records start at index 2. Each record is 6
            // ints plus 3 per entry counted at k+1, so k must follow this stride.
            for (int i = 0; i < entityData[0]; ++i) {
                boolean selected = false;
                if (entityData[k] == 9) {
                    fallbackIndex = k;
                }
                // Hit test: the screen centre (66, 88) inside the object's scaled rectangle. Only
                // the first match per pass counts.
                if (!found && 66 >= getRelX(k) / zoom + 66 + offsetX && 66 <= getRelX(k) / zoom + 66 + offsetX + getOffsetW(k) / zoom && 88 >= getRelY(k) / zoom + 88 + offsetY && 88 <= getRelY(k) / zoom + 88 + offsetY + getOffsetH(k) / zoom) {
                    if (currentIndex == -1) {
                        currentIndex = k;
                        currentRecord = entityData[k];
                    }
                    selected = true;
                    found = true;
                }

                int color;
                if (pass == 2 && isOwned(entityData[k])) {
                    color = 12254207;
                } else {
                    color = 89839;
                }
                drawEntity(getRelX(k), getRelY(k), getOffsetW(k), getOffsetH(k), color, selected, k, i, pass);
                if (pass == 2) {
                    int x = getRelX(k) / zoom + 66 + offsetX;
                    int y = getRelY(k) / zoom + 88 + offsetY;
                    graphics.setColor(156);
                    if (phaseState != 1) {
                        if (entityData[k] == 28) {
                            drawText(0, strings[240], x, y - 12, 20);
                        }
                        if (entityData[k] == 17) {
                            drawText(0, strings[239], x, 262144 / zoom + (getRelY(k) + getOffsetH(k)) / zoom + 88 + offsetY, 20);
                        }
                        if (entityData[k] == 13) {
                            drawText(0, strings[241], x + 2621440 / zoom, 1572864 / zoom + (getRelY(k) + getOffsetH(k)) / zoom + 88 + offsetY, 20);
                        }
                    }
                }
                if (entityData[k + 1] > 0) {
                    k += 6 + entityData[k + 1] * 3;
                } else {
                    k += 6;
                }
            }
        }
        if (prevIndex != currentIndex) {
            // A selection change restarts the blink.
            tickerX = 66;
        }
        drawDoors();
        updateCursor();
        if (currentIndex == -1) {
            // With nothing under the centre, the last record of type 9 becomes the selection.
            currentIndex = fallbackIndex;
            currentRecord = 9;
            leftSoftKey = 236;
            if (phaseState != 1) {
                drawSprite(138, 68, 90, 20, 0);
            }
        }
        // Flashes the screen for 100 ms after an automatic direction change.
        if (tickCount - directionChangeTime < 100) {
            graphics.setColor(15269631);
            graphics.fillRect(0, 0, 132, 176);
        }
    }
    private static void centerOnObject() {
        // Nudges the view 5 twentieths per call toward the selected object's centre.
        int x = getRelX(currentIndex) / zoom + offsetX;
        int y = getRelY(currentIndex) / zoom + offsetY;
        if (x + (getOffsetW(currentIndex) >> 1) / zoom < 0) {
            panX += 5;
        } else {
            panX -= 5;
        }
        if (y + (getOffsetH(currentIndex) >> 1) / zoom < 0) {
            panY += 5;
        } else {
            panY -= 5;
        }
    }

    // Draws one door marker; direction 0 is horizontal, anything else vertical
    private static void drawDoor(int relX, int relY, int direction, int offset) {
        int x = relX / zoom + 66 + offsetX;
        int y = relY / zoom + 88 + offsetY;
        int length = 152915 / zoom;
        int doorColor = 8052731;
        graphics.setColor(134343);
        if (direction == 0) {
            graphics.drawLine(x, y + 1, x + length, y + 1);
            graphics.setColor(doorColor);
            // relY is already relative to the bounds centre, so the record's midline is shifted by
            // boundsCenterY too. Doors below the midline swing up-right; others swing down-right.
            if (relY > entityData[offset + 3] + (entityData[offset + 5] >> 1) - boundsCenterY) {
                graphics.drawLine(x, y, x + length, y - length);
            } else {
                graphics.drawLine(x, y + 1, x + length, y + length + 1);
            }
            return;
        }
        graphics.drawLine(x + 1, y, x + 1, y + length);
        graphics.setColor(doorColor);
        // Same test on the x axis: doors right of the record's vertical midline swing down-left,
        // and others swing down-right.
        if (relX > entityData[offset + 2] + (entityData[offset + 4] >> 1) - boundsCenterX) {
            graphics.drawLine(x, y, x - length, y + length);
            return;
        }
        graphics.drawLine(x + 1, y, x + length + 1, y + length);
    }

    private static void drawDoors() {
        if (phaseState == 3) {
            return;
        }
        int offset = 2;
        for (int i = 0; i < entityData[0]; i++) {
            // Only unit records draw doors, but every record's length is still skipped below.
            if (isOwned(entityData[offset])) {
                int k = 0;
                for (int j = 0; j < entityData[offset + 1]; j++) {
                    // Door positions are made relative to the bounds centre. offset is passed so
                    // drawDoor can compare against the owning record.
                    drawDoor(entityData[offset + 6 + k] - boundsCenterX, entityData[offset + 6 + 1 + k] - boundsCenterY, entityData[offset + 6 + 2 + k], offset);
                    k += 3;
                }
            }
            if (entityData[offset + 1] > 0) {
                offset += entityData[offset + 1] * 3 + 6;
            } else {
                offset += 6;
            }
        }
    }

    private static int getStateColor(int index, int mix) {
        // Reads the third block of recordValues, past 2 * count; any value other than 1 to 3 gets
        // the default colour.
        switch (recordValues[index + entityData[0] * 2]) {
            case 1:
                return blendColor(7298507, 10786023, mix);
            case 2:
                return blendColor(3443664, 6862569, mix);
            case 3:
                return blendColor(3698131, 6921962, mix);
            default:
                return 134343;
        }
    }

    /**
     * Draws one record in a pass chosen by layer. Layer 0 fills and walls non-unit records. Layer
     * 1 draws one horizontal wall line for non-units. Layer 2 fills and walls units and adds their
     * icon and bar. World values are divided by zoom and centred on the 132 by 176 screen at (66,
     * 88).
     */
    private static void drawEntity(int x, int y, int width, int height, int wallColor, boolean selected, int offset, int borderIndex, int layer) {
        // Nothing is drawn while a dialog is open; dialogPhase -1 means closed.
        if (dialogPhase > -1) {
            return;
        }
        if (entityData[offset] == 9) {
            return;
        }
        int left = x / zoom + 66 + offsetX;
        int top = y / zoom + 88 + offsetY;
        if (left > 132) {
            return;
        }
        if (left + width / zoom < 0) {
            return;
        }
        // From phase 2 on, the visible band is narrower (21 to 139) than the 7 to 162 used
        // otherwise.
        if (phaseState > 1) {
            if (top > 139) {
                return;
            }
        } else if (top > 162) {
            return;
        }
        if (phaseState > 1) {
            if (top + height / zoom < 21) {
                return;
            }
        } else if (top + height / zoom < 7) {
            return;
        }
        int right = (x + width) / zoom + 66 + offsetX;
        int bottom = (y + height) / zoom + 88 + offsetY;
        if (selected && panDone) {
            if (phaseState != 1 && phaseState != 2) {
                graphics.setColor(1610495);
            } else if (currentIndex != -1) {
                if (isOwned(entityData[offset])) {
                    // 131586 is 0x020202, adding the same step to red, green and blue. tickCount /
                    // 100 % 8 cycles 0 to 7, brightening by up to 14 per channel.
                    graphics.setColor(getStateColor(entityData[offset], 0) + 131586 * (tickCount / 100 % 8));
                } else {
                    graphics.setColor(5448 + 131586 * (tickCount / 100 % 8));
                }
            }
        } else {
            int fillColor = 92;
            if (isOwned(entityData[offset])) {
                // mix is current over maximum scaled to 0..256; for example, 30 of 60 gives 128.
                fillColor = getStateColor(entityData[offset], (recordValues[entityData[offset]] << 8) / recordValues[entityData[offset] + entityData[0]]);
            }
            graphics.setColor(fillColor);
        }
        int innerX = left + 1;
        int innerY = top + 1;
        int innerW = right - left;
        int innerH = bottom - top;
        if (layer == 1 && !isOwned(entityData[offset])) {
            graphics.setColor(wallColor);
            int shiftLeft = wallShifts[borderIndex] / zoom;
            int shiftDown = wallShifts[borderIndex + 1] / zoom;
            graphics.fillRect(innerX - shiftLeft, innerY + (innerH >> 1) + shiftDown, shiftLeft + shiftDown, 1);
            return;
        }
        if (layer == 0 && !isOwned(entityData[offset]) || isOwned(entityData[offset]) && layer == 2) {
            graphics.fillRect(innerX, innerY, innerW, innerH);
            // Half of 8 units (524288 in 16.16) scaled by zoom; the walls extend this far past the
            // fill.
            int wall = 524288 / zoom >> 1;
            int leftShift = wallShifts[borderIndex] / zoom >> 1;
            int topShift = wallShifts[borderIndex + 1] / zoom >> 1;
            int rightShift = wallShifts[borderIndex + 2] / zoom >> 1;
            int bottomShift = wallShifts[borderIndex + 3] / zoom >> 1;
            graphics.setColor(wallColor);
            graphics.fillRect(innerX, innerY - leftShift, 1, innerH + 1 + wall);
            graphics.fillRect(innerX - topShift, innerY, innerW + 1 + wall, 1);
            graphics.fillRect(innerX + innerW, innerY + 1 - rightShift, 1, innerH + wall);
            // Records of types 28 to 35 get no bottom wall.
            if (entityData[offset] < 28 || entityData[offset] > 35) {
                graphics.fillRect(innerX - bottomShift, innerY + innerH, innerW + 1 + wall, 1);
            }
        }
        if (layer == 2 && isOwned(entityData[offset]) && phaseState != 1) {
            drawSprite(buildingIcons[entityData[offset]], left + 3, top + 3, 20, 0);
            int barY = top + 4 + getSpriteHeight(buildingIcons[entityData[offset]]);
            // The bar is inset 2 units (131072) on the left and narrowed by 4 units (262144) in
            // total.
            int barX = innerX + 1 + 131072 / zoom;
            int barW = innerW - 2 - 262144 / zoom;
            // The percentage is truncated before scaling: 37 of 50 is 74%, so a 40 px bar fills 29
            // px.
            int fillW = barW * (recordValues[entityData[offset]] * 100 / recordValues[entityData[offset] + entityData[0]]) / 100;
            int barH;
            // Bar height is 2 units scaled by zoom, but never under 3 px.
            if ((barH = 131072 / zoom) < 3) {
                barH = 3;
            }
            graphics.setColor(91);
            graphics.fillRect(barX, barY, barW, barH);
            graphics.setColor(12254207);
            graphics.fillRect(barX, barY, fillW, barH);
            graphics.setColor(89839);
            graphics.drawRect(barX, barY, barW, barH);
        }
    }

    private static void drawCursor() {
        if (phaseState != 2) {
            return;
        }
        // A green 5 px cross centred on the screen centre (66, 88).
        graphics.setColor(0x00FF00);
        graphics.drawLine(64, 86, 68, 90);
        graphics.drawLine(64, 90, 68, 86);
    }

    /**
     * Walks the variable-length records in entityData. entityData[0] is the count, and records
     * start at offset 2. Each record is type, door count, x, y, width and height in 16.16, then
     * three ints per door. With index -1 it rebuilds bounds and per-record values and returns -1;
     * otherwise it returns the offset of record index.
     */
    private static int updateBounds(int index) {
        int offset = 2;
        // Bounds start from the first record (entityData[4..7]), so these reads happen even when
        // the count is zero.
        int minX = entityData[4];
        int maxX = entityData[4] + entityData[6];
        int minY = entityData[5];
        int maxY = entityData[5] + entityData[7];
        int maxSum = 0;
        int valueSum = 0;

        if (index == -1) {
            gainedScore = 0;
        }

        for (int i = 0; i < entityData[0]; ++i) {
            if (index == -1) {
                if (entityData[offset + 2] < minX) {
                    minX = entityData[offset + 2];
                }
                if (entityData[offset + 3] < minY) {
                    minY = entityData[offset + 3];
                }
                if (entityData[offset + 2] + entityData[offset + 4] > maxX) {
                    maxX = entityData[offset + 2] + entityData[offset + 4];
                }
                if (entityData[offset + 3] + entityData[offset + 5] > maxY) {
                    maxY = entityData[offset + 3] + entityData[offset + 5];
                }

                if (isOwned(entityData[offset])) {
                    // Area in whole units divided by four, with fractions dropped before
                    // multiplying; a 6 by 4 unit record adds 24 >> 2 = 6.
                    int area = ((entityData[offset + 4] >> 16) * (entityData[offset + 5] >> 16)) >> 2;
                    gainedScore += area;
                }

                // recordValues holds blocks of entityData[0] entries: the current value at i and
                // the maximum at i + count. drawEntity reads these as a fill ratio.
                recordValues[i] = sumScore(entityData[offset], 1, false);
                recordValues[i + entityData[0]] = sumScore(entityData[offset], 2, false);

                int baseTotal = 0;
                if (isOwned(entityData[offset])) {
                    baseTotal = computeTotal(entityData[offset], true);
                }

                valueSum += sumScore(entityData[offset], 1, false) + baseTotal;
                maxSum += sumScore(entityData[offset], 2, true) + computeTotal(entityData[offset], true);
            } else if (i == index) {
                return offset;
            }

            // A negative door count is treated as zero, so each step always advances at least 6
            // ints.
            if (entityData[offset + 1] > 0) {
                offset += 6 + entityData[offset + 1] * 3;
            } else {
                offset += 6;
            }
        }

        // For any index other than -1, valueSum and maxSum stay zero, so that index must be below
        // entityData[0] or this division throws ArithmeticException. Examples: valueSum/maxSum at 100% gives
        // 99/20 = 4, at 50% gives 2, and at 0% gives 0 because Java division truncates toward
        // zero.
        nextNewsIndex = (100 * valueSum / maxSum - 1) / 20;

        worthTier = 0;
        int worth = computeTotalCost();

        // worthTier counts the thresholds reached, 0 to 5; handleBuildingDialogKey quotes the same five amounts when a
        // building 36 row is locked.
        if (worth >= 150000) {
            worthTier = 1;
        }
        if (worth >= 300000) {
            worthTier = 2;
        }
        if (worth >= 600000) {
            worthTier = 3;
        }
        if (worth >= 1200000) {
            worthTier = 4;
        }
        if (worth >= 2200000) {
            worthTier = 5;
        }

        boundsLeft = minX;
        boundsWidth = maxX - boundsLeft;
        boundsTop = minY;
        boundsHeight = maxY - boundsTop;
        // The bounds centre becomes the origin that getRelX, getRelY and the door drawing
        // subtract.
        boundsCenterX = boundsLeft + (boundsWidth >> 1);
        boundsCenterY = boundsTop + (boundsHeight >> 1);
        return -1;
    }

    private static void drawMessage(String message) {
        drawScreenFrame();

        graphics.setColor(0xFFFFFF);

        // Text shows when a record is selected and not highlighted, or always in phase 3.
        if (!overview && currentIndex != -1 || phaseState == 3) {
            drawInfoRows();
            setClipArea(6, 10, 120, 14);
            graphics.setColor(0xFFFFFF);

            int width = getTextWidth(0, message);
            if (width > 120) {
                // text wider than the box scrolls and repeats
                tickerX -= frameDelta << 12;
                if ((tickerX >> 16) <= -width) {
                    // Once the text is fully off the left edge, jump ahead one period: the text
                    // width plus a 33 px gap.
                    tickerX += (width + 33) << 16;
                }

                int k = tickerX >> 16;
                // Copies repeat every width + 33 px until they pass the 132 px screen edge.
                while (k < 132) {
                    drawText(0, message, k, 12, 20);
                    k = k + width + 33;
                }
            } else {
                drawText(0, message, 66, 12, 17);
            }
        }

        // Restores the full-screen clip so later drawing is not confined to the text box.
        setClipArea(0, 0, 132, 176);
    }


    private static int getRelX(int index) {
        return entityData[index + 2] - boundsCenterX;
    }

    private static int getRelY(int index) {
        return entityData[index + 3] - boundsCenterY;
    }

    private static int getOffsetW(int index) {
        return entityData[index + 4] - 0x20000;
    }

    private static int getOffsetH(int index) {
        return entityData[index + 5] - 0x20000;
    }

    private static boolean isOwned(int index) {
        return isFlagged(index);
    }

    /**
     * Opens a dialog at phase 0 with no prompt or confirmation pending. The building totals are read
     * once here from the building type.
     */
    private static void setupDialog(int building) {
        isDialogLocked = false;
        buildingType = building;
        confirmPending = false;
        promptShown = false;
        dialogAction = -1;
        dialogPhase = 0;
        buildingIncome = sumIncome(buildingType);
        buildingTotal = computeTotal(buildingType, false);
        buildingPrice = getPrice();
        refreshBuildingDialog();
    }

    private static void refreshDialog() {
        showDialogState();
    }

    private static void showDialogState() {
        // A locked dialog always draws the menu, even when a prompt or confirmation flag is set.
        if (isDialogLocked || (!confirmPending && !promptShown)) {
            drawDialogMenu();
        } else {
            drawResultBoard();
            drawMessage(strings[530 + entityData[currentIndex]]);
        }
    }

    private static void drawDialogMenu() {
        String strMessage = null;

        if (dialogPhase == 0) {
            strMessage = strings[211];
        } else if (dialogPhase == 1) {
            strMessage = strings[currentKey];
        }

        drawResultBoard();
        if (zooming || messageOpen) {
            // no scroll bar here
        } else {
            drawScrollBar();
        }
        graphics.setColor(0xFFFFFF);

        // Only phases 0 and 1 have a title; other phases draw no icons or text.
        if (strMessage != null) {
            drawSprite(buildingIcons[buildingType], 8, 14, 20, 0);
            drawSprite(buildingIcons[buildingType], 124, 14, 24, 0);
            drawMessage(strMessage);
        }
    }

    /**
     * Fills markers 1 and 2 of message and shows it; u picks the leftSoftKey and rightSoftKey pair.
     */
    private static void showChoice(String message, String strGained, int gainedValue, boolean u) {
        if (u) {
            leftSoftKey = 3;
            rightSoftKey = 4;
        } else {
            leftSoftKey = 19;
            rightSoftKey = -1;
        }
        message = replaceParam(message, strGained, 1);
        message = replaceParam(message, formatWithCommas(gainedValue), 2);
        showMessage(message, false);
    }

    private static void showUpgradeResult() {
        altMusic = true;
        confirmPending = false;
        promptShown = true;
        dialogAction = -1;
        // dialogResult 1 makes the next OK return to the menu instead of closing.
        dialogResult = 1;
        money -= getPrice();
        adjustBudget(getBaseTotal());
        balanceStep += getBaseIncome();
        markFlag(buildingType);
        showChoice(strings[205], strings[530 + entityData[currentIndex]], getPrice(), false);
    }

    /**
     * Dialog key handler. confirmPending means a confirmation is waiting and dialogAction says what OK
     * does. promptShown means a message is waiting to be dismissed. With neither, keys drive
     * the menu: dialogPhase 0 picks a row and phase 1 acts on a level.
     */
    private static void handleBuildingDialogKey(int keyState) {
        boolean isCancelKey = keyMatches(keyState, 59);

        if (keyMatches(keyState, 262152)) {
            if (confirmPending) {
                if (dialogAction == 0) {
                    showUpgradeResult();
                } else if (dialogAction == 1) {
                    buyLevel();
                    dialogPhase = 0;
                } else if (dialogAction == 2) {
                    sellLevel();
                } else if (dialogAction == 3) {
                    exchangeLevel();
                    dialogPhase = 0;
                } else {
                    // Any other action returns here, so nothing is rebuilt or saved.
                    return;
                }

                // Bounds and summary values are rebuilt before saving, so the save and
                // buildingWorth both see the new state.
                updateBounds(-1);
                saveGame();
                buildingWorth = computeTotalCost();
            } else if (promptShown) {
                isDialogLocked = false;
                promptShown = false;
                // dialogResult 0 closes the dialog on dismissal; any other value returns to the
                // menu.
                if (dialogResult == 0) {
                    closeDialog();
                } else {
                    refreshBuildingDialog();
                }
            } else {
                if (dialogPhase == 0) {
                    currentKey = menuItems[menuCursor];
                    buildingIndex = menuCursor;

                    if (!canUnlock(menuCursor)) {
                        if (buildingType == 36) {
                            // These amounts match the worthTier thresholds in updateBounds.
                            int threshold = 150000;
                            if (menuCursor == 0) {
                                threshold = 150000;
                            } else if (menuCursor == 1) {
                                threshold = 300000;
                            } else if (menuCursor == 2) {
                                threshold = 600000;
                            } else if (menuCursor == 3) {
                                threshold = 1200000;
                            } else if (menuCursor == 4) {
                                threshold = 2200000;
                            }
                            showChoice(strings[215], formatWithCommas(threshold), 1, false);
                        } else {
                            showChoice(strings[216], "", 0, false);
                        }
                        promptShown = true;
                        isDialogLocked = true;
                        dialogResult = 3;
                        return;
                    }

                    if (buildingType == 36 && currentKey - 525 >= worthTier) {
                        if (!isCellSet(buildingType, buildingIndex, menuCursor + 1)) {
                            showChoice(strings[215], "", 0, false);
                            promptShown = true;
                            isDialogLocked = true;
                            dialogResult = 3;
                            return;
                        }
                    }
                }

                // Also reached in phase 0, where it falls to the else branch and moves on to phase
                // 1.
                if (dialogPhase == 1) {
                    if (isCellSet(buildingType, buildingIndex, menuCursor + 1)) {
                        confirmPending = true;
                        isDialogLocked = true;
                        dialogAction = 2;
                        String strHint = strings[208];

                        if (buildingType == 25 || buildingType == 27) {
                            strHint = replaceParam(strings[230], "" + getBonus(currentKey, menuCursor), 2);
                        } else if (buildingType == 36) {
                            strHint = strings[223];
                        } else if (buildingType == 12 || buildingType == 13) {
                            strHint = strings[225];
                        }
                        // Value at (25 + rating / 2) percent of the level's gold, truncated. At
                        // rating 10 that is 30%, so 1000 gives 300; from rating 150 on it is 100%
                        // or more.
                        showChoice(strHint, strings[getLevel(currentKey, menuCursor)], ((25 + rating / 2) * getGold(currentKey, menuCursor)) / 100, true);
                        return;
                    } else if (money < getGold(currentKey, menuCursor)) {
                        showChoice(strings[206], strings[getLevel(currentKey, menuCursor)], getGold(currentKey, menuCursor) - money, false);
                        promptShown = true;
                        isDialogLocked = true;
                        dialogResult = 3;
                        return;
                    } else if (isCellSet(buildingType, buildingIndex, 0)) {
                        String strHint = strings[207];
                        if (buildingType == 25 || buildingType == 27) {
                            strHint = replaceParam(strings[217], "" + getBonus(currentKey, menuCursor), 2);
                        } else if (buildingType == 36) {
                            strHint = replaceParam(strings[219], "" + getBonus(currentKey, menuCursor), 2);
                        }
                        int price = getGold(currentKey, menuCursor);

                        if (buildingType == 12 || buildingType == 13) {
                            strHint = replaceParam(strings[221], "" + getBonus(currentKey, menuCursor), 5);
                        }

                        if ((buildingType != 25 && buildingType != 27 && buildingType != 36 && buildingType != 12 && buildingType != 13)) {
                            // Warn when the cost takes 90% or more of current gold, otherwise when
                            // it is under 1000. The empty replacement clears marker 3.
                            if (((100 * price) / money) >= 90) {
                                strHint = replaceParam(strHint, strings[212], 3);
                            } else if (price < 1000) {
                                strHint = replaceParam(strHint, strings[213], 3);
                            } else {
                                strHint = replaceParam(strHint, "", 3);
                            }
                        }

                        showChoice(strHint, strings[getLevel(currentKey, menuCursor)], price, true);
                        dialogAction = 1;
                        confirmPending = true;
                        isDialogLocked = true;
                        return;
                    } else {
                        // first level that is already set
                        int lastLevel = 0;
                        // If none of levels 1 to 7 is set, the loop ends at 8 and lastLevel - 1 is
                        // 7.
                        for (lastLevel = 1; lastLevel < 8; lastLevel++) {
                            if (isCellSet(buildingType, buildingIndex, lastLevel)) {
                                break;
                            }
                        }

                        confirmPending = true;
                        isDialogLocked = true;
                        dialogAction = 3;
                        String strHint = strings[210];

                        if (buildingType == 25 || buildingType == 27) {
                            strHint = replaceParam(strings[229], strings[getLevel(currentKey, lastLevel - 1)], 1);
                            strHint = replaceParam(strHint, strings[getLevel(currentKey, menuCursor)], 2);
                            strHint = replaceParam(strHint, "" + getBonus(currentKey, menuCursor), 3);
                        } else if (buildingType == 12 || buildingType == 13) {
                            String strHint1 = replaceParam(strings[227], strings[getLevel(currentKey, lastLevel - 1)], 2);
                            String strHint2 = replaceParam(strHint1, strings[getLevel(currentKey, menuCursor)], 1);
                            String strHint3 = replaceParam(strHint2, getGold(currentKey, menuCursor) + "", 3);
                            strHint = replaceParam(strHint3, getBonus(currentKey, menuCursor) + "", 5);
                        } else if (buildingType == 36) {
                            String strHint1 = replaceParam(strings[224], strings[getLevel(currentKey, lastLevel - 1)], 1);
                            strHint = replaceParam(strHint1, strings[getLevel(currentKey, menuCursor)], 2);
                        }

                        strHint = replaceParam(strHint, strings[getLevel(currentKey, menuCursor)], 3);
                        strHint = replaceParam(strHint, formatWithCommas(getGold(currentKey, menuCursor)), 4);
                        showChoice(strHint, strings[getLevel(currentKey, lastLevel - 1)], ((25 + rating / 2) * getGold(currentKey, lastLevel - 1)) / 100, true);
                        return;
                    }
                } else {
                    dialogPhase++;
                }

                refreshBuildingDialog();
            }
        } else if (isCancelKey) {
            // In phase 1, cancel first drops a pending prompt or confirmation and stays in the
            // phase.
            if (dialogPhase == 1) {
                if (promptShown) {
                    isDialogLocked = false;
                    promptShown = false;
                    refreshBuildingDialog();
                    return;
                } else if (confirmPending) {
                    isDialogLocked = false;
                    confirmPending = false;
                    refreshBuildingDialog();
                    return;
                }
            }

            if (dialogPhase == 0 &&
                    dialogResult != 0 &&
                    promptShown) {
                promptShown = false;
                refreshBuildingDialog();
                return;
            }

            // Otherwise step back one phase; leaving phase 0 closes the dialog.
            dialogPhase--;
            if (dialogPhase == -1) {
                closeDialog();
            } else {
                refreshBuildingDialog();
            }
        } else if (!confirmPending && !promptShown) {
            moveListCursor(keyState);

            // 66 in 16.16 is under one pixel, so the scrolling text restarts at x 0.
            tickerX = 66;
            if (dialogPhase == 1) {
                if (isCellSet(buildingType, buildingIndex, menuCursor + 1)) {
                    leftSoftKey = 238;
                    rightSoftKey = 7;
                } else {
                    leftSoftKey = 237;
                    rightSoftKey = 7;
                }
            }
        }
    }

    /**
     * Undoes setupDialog: dialogPhase -1 lets entities draw again, and phaseState drops back one
     * level.
     */
    private static void closeDialog() {
        dialogPhase = -1;
        phaseState--;
        compact = false;
    }

    /**
     * Builds the message for option 0, 1 or 2. Buildings 25/27, 12/13 and 36 use their own
     * templates; others keep strHint. Option 0 fills markers 3 and 4 with level storedLevel and its value
     * at the rating's share.
     */
    private static void showLevelChange(int option, String strHint, int storedLevel) {
        int namedLevel = menuCursor;

        if (buildingType == 25 || buildingType == 27) {
            strHint = replaceParam(strings[231], "" + getBonus(currentKey, menuCursor), 2);
            if (option == 0) {
                // Only for buildings 25 and 27 does option 0 name level storedLevel instead of the selected
                // row.
                namedLevel = storedLevel;
            } else if (option == 2) {
                strHint = replaceParam(strings[218], "" + getBonus(currentKey, menuCursor), 2);
            }
        } else if (buildingType == 12 || buildingType == 13) {
            String strHint1 = strings[234];
            if (option == 0) {
                strHint1 = replaceParam(strHint1, strings[getLevel(currentKey, storedLevel)], 2);
            } else if (option == 1) {
                strHint1 = strings[226];
            } else if (option == 2) {
                strHint1 = strings[222];
            }

            if (option > 0) {
                strHint = replaceParam(strHint1, getBonus(currentKey, menuCursor) + "", 5);
            } else {
                strHint = replaceParam(strHint1, strings[getLevel(currentKey, menuCursor)], 1);
            }
        } else if (buildingType == 36) {
            if (option == 0) {
                strHint = replaceParam(strings[233], strings[getLevel(currentKey, storedLevel)], 2);
                strHint = replaceParam(strHint, strings[getLevel(currentKey, menuCursor)], 1);
            } else if (option == 1) {
                strHint = strings[232];
            } else if (option == 2) {
                strHint = strings[220];
            }
        }

        if (option == 0) {
            strHint = replaceParam(strHint, strings[getLevel(currentKey, storedLevel)], 3);
            strHint = replaceParam(strHint, formatWithCommas(((25 + rating / 2) * getGold(currentKey, storedLevel)) / 100), 4);
            showChoice(strHint, strings[getLevel(currentKey, namedLevel)], getGold(currentKey, menuCursor), false);
        } else if (option == 1) {
            showChoice(strHint, strings[getLevel(currentKey, storedLevel)], ((25 + rating / 2) * getGold(currentKey, storedLevel)) / 100, false);
        } else {
            showChoice(strHint, strings[getLevel(currentKey, menuCursor)], getGold(currentKey, menuCursor), false);
        }
    }

    private static void applyLevelChange(int kind) {
        confirmPending = false;
        promptShown = true;
        int row = menuCursor;
        // For removal and replacement, row becomes the stored level minus one, or 7 if the slot
        // holds none. A purchase keeps menuCursor.
        if (kind < 2) {
            // first level that is already set for this slot
            row = 0;
            while (row < 7) {
                if (isCellSet(buildingType, buildingIndex, row + 1)) break;
                ++row;
            }
        }
        int gain = getGold(currentKey, row);
        int bonus = getBonus(currentKey, row);
        int points = getPoints(currentKey, row);
        String label = strings[205];
        switch (kind) {
            case 0: {
                // The refund is (25 + rating / 2) percent of the stored level's gold, minus the
                // new level's price. With rating 10, stored gold 200 and new price 150, this
                // gives 60 − 150 = −90.
                gain = (25 + rating / 2) * gain / 100 - getGold(currentKey, menuCursor);
                // Points and bonus change by the difference between the new level and the stored
                // one.
                points = getPoints(currentKey, menuCursor) - points;
                bonus = getBonus(currentKey, menuCursor) - bonus;
                label = strings[214];
                break;
            }
            case 1: {
                // Selling refunds the same share and removes the stored level's points and bonus.
                gain = (25 + rating / 2) * gain / 100;
                bonus = -bonus;
                points = -points;
                label = strings[209];
                break;
            }
            case 2: {
                // Buying costs the full price of menuCursor and adds its points and bonus.
                gain = -gain;
                points = getPoints(currentKey, row);
                bonus = getBonus(currentKey, row);
                break;
            }
        }
        showLevelChange(kind, label, row);
        money += gain;
        adjustBudget(points);
        balanceStep += bonus;
    }

    private static void exchangeLevel() {
        // This must run before the cell is rewritten, because it reads the stored level to price
        // the exchange.
        applyLevelChange(0);
        altMusic = true;
        clearCell(buildingType, buildingIndex);
        setCell(buildingType, buildingIndex, menuCursor + 1);
        dialogResult = 2;
        dialogAction = -1;
    }

    private static void sellLevel() {
        // This runs before clearCell so the stored level is still there to refund.
        applyLevelChange(1);
        dialogResult = 4;
        clearCell(buildingType, buildingIndex);
    }

    private static void buyLevel() {
        applyLevelChange(2);
        altMusic = true;
        setCell(buildingType, buildingIndex, menuCursor + 1);
        dialogResult = 2;
        dialogAction = -1;
    }

    private static void refreshBuildingDialog() {
        if (!isFlagged(buildingType)) {
            String body;
            // The kind is not owned yet, so this either shows the shortfall or offers the purchase
            // at full price.
            if (money < getPrice()) {
                showChoice(strings[206], strings[530 + entityData[currentIndex]], getPrice() - money, false);
                dialogResult = 0;
                promptShown = true;
            } else {
                confirmPending = true;
                dialogAction = 0;
                body = strings[207];
                body = replaceParam(body, "", 3);
                showChoice(body, strings[530 + entityData[currentIndex]], getPrice(), true);
                leftSoftKey = 3;
                rightSoftKey = 4;
            }
            return;
        }
        // Phase 0 lists the slots of the building kind, and phase 1 lists the levels of the chosen
        // slot.
        switch (dialogPhase) {
            case 0: {
                openMenu(readEntryChildren());
                tickerX = 66;
                leftSoftKey = 6;
                rightSoftKey = 7;
                return;
            }
            case 1: {
                openMenu(readChildIds());
                tickerX = 66;
                leftSoftKey = isCellSet(buildingType, buildingIndex, menuCursor + 1) ? 238 : 237;
                rightSoftKey = 7;
                return;
            }
        }
    }

    private static int[] readChildIds() {
        int index = findRecord(currentKey);
        int[] ids = new int[levelData[index + 1]];
        for (int i = 0; i < ids.length; ++i) {
            // Takes the first of the four values of each level.
            ids[i] = levelData[index + 2 + 4 * i];
        }
        return ids;
    }

    // Records: key, level count, then four values per level.
    private static int findRecord(int key) {
        // An absent key gives a position at or past the end of levelData.
        int pos = 0;
        while (pos < levelData.length) {
            if (levelData[pos] == key) break;
            pos += levelData[pos + 1] * 4 + 2;
        }
        return pos;
    }

    private static int getGold(int key, int level) {
        // Each level stores its values in the order level value, gold, points, bonus. For a record
        // at 10, level 1's gold is at 10 + 4 + 3 = 17.
        return levelData[findRecord(key) + 4 * level + 1 + 2];
    }

    private static int getPoints(int key, int level) {
        return levelData[findRecord(key) + 4 * level + 2 + 2];
    }

    private static int getBonus(int key, int level) {
        return levelData[findRecord(key) + 4 * level + 2 + 3];
    }

    private static int getLevel(int key, int level) {
        return levelData[findRecord(key) + 4 * level + 2];
    }

    // Entries: key + 530, price, base total, base income, child count, then the child keys.
    private static int findEntry(int key) {
        int pos = 0;
        while (pos < buildingData.length && buildingData[pos] != key + 530) {
            // Each entry spans 5 header values plus its child count.
            pos += buildingData[pos + 4] + 5;
        }
        return pos;
    }

    private static int[] readEntryChildren() {
        int entry = findEntry(buildingType);
        int[] children = new int[buildingData[entry + 4]];
        for (int i = 0; i < children.length; ++i) {
            children[i] = buildingData[entry + 5 + i];
        }
        return children;
    }

    private static int getPrice() {
        return buildingData[findEntry(buildingType) + 1];
    }

    private static int getBaseTotal() {
        return buildingData[findEntry(buildingType) + 2];
    }

    private static int computeTotal(int kind, boolean includeAll) {
        int entry = findEntry(kind);
        int total = buildingData[entry + 2];
        // With includeAll set, only the base total is returned. Stored levels count only when the
        // flag is false and the kind is owned.
        if (includeAll) return total;
        if (isFlagged(kind)) {
            for (int slot = 0; slot < buildingData[entry + 4]; ++slot) {
                int count = levelData[findRecord(buildingData[entry + 5 + slot]) + 1];
                for (int level = 0; level < count; ++level) {
                    if (isCellSet(kind, slot, level + 1)) {
                        total += getPoints(buildingData[entry + 5 + slot], level);
                    }
                }
            }
            return total;
        }
        return total;
    }

    private static boolean canUnlock(int index) {
        // For kind 36, a slot stays locked while menuItems[index] − 525 is at least worthTier.
        if (buildingType == 36 && menuItems[index] - 525 >= worthTier) {
            return false;
        }
        int record = findRecord(buildingData[findEntry(currentRecord) + 5 + index]);
        int count = levelData[record + 1];
        // Checks stored values 1 through count + 1. Any stored level keeps the slot available
        // whatever the gold.
        for (int level = 0; level < count + 1; ++level) {
            if (isCellSet(currentRecord, index, level + 1)) {
                return true;
            }
        }
        return money >= getGold(menuItems[index], 0);
    }

    private static boolean canUnlockAt(int level) {
        if (isCellSet(currentRecord, buildingIndex, level + 1)) {
            return true;
        }
        return money >= getGold(currentKey, level);
    }

    private static int sumScore(int kind, int mode, boolean all) {
        int entry = findEntry(kind);
        int sum = 0;
        int tail = 0;
        // Kinds 12, 13, 25 and 27 upward never write recordValues.
        boolean primary = kind != 12 && kind != 13 && kind != 25 && kind < 27;
        boolean clearSlot = true;
        if (isFlagged(kind) || all) {
            int slot = 0;
            while (slot < buildingData[entry + 4]) {
                int count = levelData[findRecord(buildingData[entry + 5 + slot]) + 1];
                for (int level = 0; level < count; ++level) {
                    if (isCellSet(kind, slot, level + 1)) {
                        sum += getPoints(buildingData[entry + 5 + slot], level);
                        if (primary && slot == 0) {
                            clearSlot = false;
                            // Records slot 0's stored level plus one for this kind. It is reset to
                            // 0 below when slot 0 has no level.
                            recordValues[kind + entityData[0] * 2] = level + 1;
                        }
                    }
                    // A mode above 0 also adds the last level's points of every slot, stored or
                    // not, and mode 2 returns only that sum.
                    if (level != count - 1 || mode <= 0) continue;
                    tail += getPoints(buildingData[entry + 5 + slot], level);
                }
                if (clearSlot && primary && slot == 0) {
                    recordValues[kind + entityData[0] * 2] = 0;
                }
                ++slot;
            }
        }
        return mode == 2 ? tail : sum;
    }

    private static int getBaseIncome() {
        return buildingData[findEntry(buildingType) + 3];
    }

    private static int sumIncome(int kind) {
        int entry = findEntry(kind);
        int income = buildingData[entry + 3];
        if (isFlagged(kind)) {
            for (int slot = 0; slot < buildingData[entry + 4]; ++slot) {
                // Seven levels cover every nonzero value a 3-bit cell can store.
                for (int level = 0; level < 7; ++level) {
                    if (isCellSet(kind, slot, level + 1)) {
                        income += getBonus(buildingData[entry + 5 + slot], level);
                    }
                }
            }
            return income;
        }
        return income;
    }

    private static void initFlags() {
        // 110 bytes is 880 bits: 40 flag bits plus 40 kinds × 7 slots × 3 bits. So kind must stay
        // below 40 and slot below 7.
        saveData = new byte[110];
    }

    private static void clearCell(int kind, int slot) {
        setCell(kind, slot, 0);
    }

    // After 40 flag bits, every kind has 7 slots of 3 bits each; a field may cross a byte boundary.
    private static void setCell(int kind, int slot, int value) {
        // Example: kind 1, slot 2 gives bit 40 + 21 + 6 = 67, which is byte 8 at offset 3. Kind 0,
        // slot 2 gives bit 46 at offset 6, and its top bit spills into byte 6.
        int bit = 40 + kind * 7 * 3 + 3 * slot;
        int byteIndex = bit >> 3;
        // Only the three masked bits change, so neighbouring cells and flags in the same byte are
        // kept.
        saveData[byteIndex] = mergeBits(saveData[byteIndex], (byte) (value << (bit & 7)), (byte) (7 << (bit & 7)));
        // Offsets 6 and 7 leave only two bits or one bit in this byte, so the rest of the 3-bit
        // value goes into the low bits of the next byte.
        if ((bit & 7) > 5) {
            saveData[byteIndex + 1] = mergeBits(saveData[byteIndex + 1], (byte) (value >> 8 - (bit & 7)), (byte) (7 >> 8 - (bit & 7)));
        }
    }

    private static byte mergeBits(byte current, byte value, byte mask) {
        // Takes bits from value where mask is 1 and from current everywhere else.
        return (byte) (current ^ (current ^ value) & mask);
    }

    private static boolean isCellSet(int kind, int slot, int level) {
        int bit = 40 + kind * 7 * 3 + 3 * slot;
        int byteIndex = bit >> 3;
        // A cell holds one value, so this is an exact match, not "at least". Level 0 means the
        // slot is empty, and level n means the stored value is n.
        if ((byte) (saveData[byteIndex] & 7 << (bit & 7)) != (byte) (level << (bit & 7))) {
            return false;
        }
        // When a field crosses a byte boundary, its high bits in the next byte must match too.
        return (bit & 7) > 5 ? (saveData[byteIndex + 1] & 7 >> 8 - (bit & 7)) == level >> 8 - (bit & 7) : true;
    }

    private static boolean isFlagged(int index) {
        return (saveData[index >> 3] & 1 << (index & 7)) != 0;
    }

    private static void markFlag(int index) {
        // Indexes from 40 up would land in the cell area, so they are ignored.
        if (index >= 40) {
            return;
        }
        saveData[index >> 3] = (byte) (saveData[index >> 3] | 1 << (index & 7));
    }

    private static int computeTotalCost() {
        int total = 0;
        int spare = 0;
        for (int index = 0; index < 40; ++index) {
            if (!isFlagged(index)) continue;
            int entry = findEntry(index);
            total += buildingData[entry + 1];
            for (int slot = 0; slot < buildingData[entry + 4]; ++slot) {
                for (int level = 0; level < 7; ++level) {
                    if (!isCellSet(index, slot, level + 1)) continue;
                    total += getGold(buildingData[entry + 5 + slot], level);
                }
            }
        }
        return total;
    }

    private static int countFlagged() {
        int count = 0;
        for (int index = 0; index < 40; ++index) {
            if (!isFlagged(index)) continue;
            ++count;
        }
        return count;
    }

    private static void startIntro() {
        careerOver = false;
        playSound(0, 0, 0);
        introStepStart = currentTime;
        introStep = 0;
        introStepTimes = readIntBlock(0, 6990, 60, null);
        // Lengthens step 13 by 2000 units of currentTime.
        introStepTimes[13] += 2000;
    }

    private static void drawIntro() {
        if (introStepTimes[introStep] < currentTime - introStepStart) {
            if (introStep == introStepTimes.length - 1) {
                // The last step ends the intro through the normal key handler: a press and release.
                instance.keyPressed(resourceTable[16] - 63);
                instance.keyReleased(resourceTable[16] - 63);
                return;
            }
            // Zero-length steps are skipped because the interpolations below divide by the step's
            // duration.
            while (introStepTimes[++introStep] == 0) {
            }
            introStepStart = currentTime;
        }
        if (introStep < 3) {
            graphics.setColor(1053762);
        } else {
            graphics.setColor(944819);
        }
        graphics.fillRect(0, 0, 132, 176);
        int pad = 0;
        int frame = 65;
        if (introStep > 2) {
            frame = 64;
        }
        int cut;
        switch (introStep) {
            case 0:
            case 3: {
                drawSprite(frame, 66, 88, 3, 0);
                graphics.setColor(0);
                // 88 is half the 176-pixel height. The bars shrink from 88 to 0, so 250 of 500
                // elapsed gives 44.
                cut = 88 - 88 * (currentTime - introStepStart) / introStepTimes[introStep];
                graphics.fillRect(0, 0, 132, cut);
                graphics.fillRect(0, 176 - cut, 132, cut);
                break;
            }
            case 1:
            case 4: {
                drawSprite(frame, 66, 88, 3, 0);
                break;
            }
            case 2:
            case 5: {
                drawSprite(frame, 66, 88, 3, 0);
                graphics.setColor(0);
                // Here the bars grow from 0 to 88 until they meet at mid-screen.
                cut = 88 * (currentTime - introStepStart) / introStepTimes[introStep];
                graphics.fillRect(0, 0, 132, cut);
                graphics.fillRect(0, 176 - cut, 132, cut);
                break;
            }
            case 6: {
                // The blend weight runs from 0 to 256 over the step.
                graphics.setColor(blendColor(16777215, 944819, (currentTime - introStepStart << 8) / introStepTimes[introStep]));
                graphics.fillRect(0, 0, 132, 176);
                drawSprite(60, 13 * (currentTime - introStepStart) / introStepTimes[introStep], 88, 6, 0);
                break;
            }
            case 7: {
                drawSprite(59, 132 - 17 * (currentTime - introStepStart) / introStepTimes[introStep], 88, 10, 0);
                break;
            }
            case 8: {
                drawSprite(61, -31 + 20 * (currentTime - introStepStart) / introStepTimes[introStep], 88, 6, 0);
                break;
            }
            case 9: {
                graphics.setColor(blendColor(16777215, 944819, (currentTime - introStepStart << 8) / introStepTimes[introStep]));
                graphics.fillRect(0, 0, 132, 176);
                // randomNonNegative() % 3 − 1 shakes the frame by −1 to 1 pixels, and % 5 − 2
                // below gives −2 to 2.
                drawSprite(63, 66 + (randomNonNegative() % 3 - 1), 88 + (randomNonNegative() % 3 - 1), 3, 0);
                break;
            }
            case 10: {
                graphics.setColor(blendColor(16777215, 944819, (currentTime - introStepStart << 8) / introStepTimes[introStep]));
                graphics.fillRect(0, 0, 132, 176);
                drawSprite(62, 66, 88 + (randomNonNegative() % 3 - 1), 3, 0);
                break;
            }
            case 11: {
                graphics.setColor(blendColor(16777215, 944819, (currentTime - introStepStart << 8) / introStepTimes[introStep]));
                graphics.fillRect(0, 0, 132, 176);
                drawSprite(0, 66 + (randomNonNegative() % 5 - 2), 88 + (randomNonNegative() % 5 - 2), 3, 0);
                drawSprite(0, 66 + (randomNonNegative() % 5 - 2), 88 + (randomNonNegative() % 5 - 2), 3, 0);
                break;
            }
            case 12: {
                graphics.setColor(blendColor(16777215, 944819, (currentTime - introStepStart << 8) / introStepTimes[introStep]));
                graphics.fillRect(0, 0, 132, 176);
                drawSprite(58, 66 + (randomNonNegative() % 5 - 2), 88 + (randomNonNegative() % 5 - 2), 3, 0);
                break;
            }
            case 13: {
                drawSprite(58, 66, 88, 3, 0);
                break;
            }
            case 14: {
                graphics.setColor(blendColor(0, 2112137, (currentTime - introStepStart << 8) / introStepTimes[introStep]));
                graphics.fillRect(0, 0, 132, 176);
                drawSprite(0, 66, 10, 17, 0);
                drawScreenFrame();
                break;
            }
            // Steps without a case advance one per frame.
            default: {
                ++introStep;
                break;
            }
        }
        // Before step 14, the top and bottom 53 rows stay black, leaving a visible band from row
        // 53 to 123.
        if (introStep < 14) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 132, 53);
            graphics.fillRect(0, 123, 132, 53);
        }
        if (introStep == 13) {
            drawSprite(66, 66, 112, 3, 0);
        }
    }

    private static void stopIntro() {
        introStepTimes = null;
    }

    private static int taggedFont() {
        if (tickerMode) {
            return 512;
        }
        return 0;
    }

    private static int getColorFor(int which) {
        if (menuStack[menuDepth] == 18) {
            if (which == 1) {
                return 4945407;
            }
            if (which == 2) {
                return 7131126;
            }
        }
        if (!bannerActive && menuStack[menuDepth] != 3 && menuStack[menuDepth] != 8 && menuStack[menuDepth] != 7 && menuStack[menuDepth] != 9) {
            if (tickerMode) {
                return 16777215;
            }
            if (messageOpen) {
                if (which == 1) {
                    return 3644670;
                }
                if (which == 3) {
                    return 16667989;
                }
                return 4150375;
            }
            // which is 1-based, while menuCursor is 0-based.
            if (menuCursor == which - 1) {
                return 14680062;
            }
            if (compact) {
                boolean flag = true;
                if (dialogPhase == 0) {
                    flag = canUnlock(which - 1);
                } else if (dialogPhase == 1) {
                    flag = canUnlockAt(which - 1);
                }
                // Locked or unaffordable rows get their own colour, checked before the owned
                // check.
                if (!flag) {
                    return 208729;
                }
                if (dialogPhase == 0 && !isCellSet(buildingType, which - 1, 0)) {
                    return 7517686;
                }
                if (dialogPhase != 0 && isCellSet(buildingType, buildingIndex, which)) {
                    return 7517686;
                }
            }
            if (dialogOpen) {
                if (which == 1) {
                    return 14680062;
                }
                return 6926803;
            }
            return 31215;
        }
        if (which == 1) {
            return 16777215;
        }
        return 6926803;
    }

    private static int inlineImageSize() {
        if (compact) {
            return 524290;
        }
        if (menuStack[menuDepth] == 11) {
            return 1048592;
        }
        if (menuStack[menuDepth] == 12) {
            return 131088;
        }
        return 0;
    }

    private static int clampPosition(int base, int value) {
        // Positions carry 7 fraction bits. When value × frameDelta is below 1000, the position
        // snaps to the target. Otherwise, with target 50 and frameDelta 100, each call adds 5 <<
        // 8 = 1280, which is ten whole units, and reaches 6400 after five calls.
        int result = value * frameDelta < 1000 ? value << 7 : base + (value * frameDelta / 1000 << 8);
        // Never overshoots the target.
        if (result >= value << 7) return value << 7;
        return result;
    }

    private static void drawSlot(int slot, int x, int y) {
        if (tickerMode) {
            switch (slot) {
                case 0: {
                    // While tickerPosition is nonzero, the counters hold their value.
                    if (tickerPosition == 0) {
                        shownTickerValue = clampPosition(shownTickerValue, tickerValue);
                    }
                    // Dropping the 7 fraction bits gives the whole number shown.
                    drawNumber(0, 1, shownTickerValue >> 7, x, y, 20);
                    return;
                }
                case 1: {
                    if (tickerPosition == 0) {
                        shownTickerTarget = clampPosition(shownTickerTarget, tickerTarget);
                    }
                    drawNumber(11, 1, shownTickerTarget >> 7, x, y, 20);
                    return;
                }
            }
            return;
        }
        if (compact) {
            if (dialogPhase == 0) {
                // Frame 32 marks a slot or level that is already stored, and frame 31 one that is
                // not.
                if (!isCellSet(buildingType, slot, 0)) {
                    drawSprite(32, x, y, 6, 0);
                } else {
                    drawSprite(31, x, y, 6, 0);
                }
            } else if (isCellSet(buildingType, buildingIndex, slot + 1)) {
                drawSprite(32, x, y, 6, 0);
            } else {
                drawSprite(31, x, y, 6, 0);
            }
            return;
        }
        if (menuStack[menuDepth] == 11) {
            if (menuCursor == slot) {
                drawSprite(36 + slot, x, y, 20, 0);
                return;
            }
            drawSprite(33 + slot, x, y, 20, 0);
        }
    }

    public GameScreen() {
        // Passing false keeps key events delivered to keyPressed.
        super(false);
    }

    public GameScreen(MainMidlet host) {
        super(false);
        midlet = host;
        // Static code reaches the canvas through instance.
        instance = this;
        this.setFullScreenMode(true);
        // The thread is created here, and nothing in the constructor starts it.
        thread = new Thread(this);
    }
}
