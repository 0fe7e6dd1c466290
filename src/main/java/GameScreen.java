import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;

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
    public static int clipWidth = 132;
    public static int clipHeight = 176;
    public static int frameCounter;
    public static int currentTime;
    public static int intValue1;
    public static int intValue2;
    public static boolean flag1;
    public static int intValue3;
    public static boolean flag2;
    public static int intValue4;
    public static int intValue5;
    public static int intValue6;
    public static int intValue7;
    public static int intValue8;
    public static int[] intArray1 = new int[4];
    public static byte[] settings;
    public static byte[] soundTypes;
    public static short[] resourceTable;
    public static int[] resourceInfo;
    public static boolean flag3;
    public static boolean flag4;
    public static boolean flag5;
    public static int intValue9;
    public static DataInputStream resourceStream;
    public static String[] strings = new String[567];
    public static int[] intArray2 = new int[20];
    public static boolean[] flagArray1 = new boolean[188];
    public static boolean[] flagArray2 = new boolean[20];
    public static int intValue10 = 0;
    public static boolean flag6;
    public static Graphics graphics;
    public static boolean flag7 = false;
    public static boolean flag8;
    public static ByteArrayOutputStream byteOutput;
    public static DataOutputStream dataOutput;
    public static ByteArrayInputStream byteInput;
    public static DataInputStream dataInput;
    public static boolean flag9;
    public static boolean flag10;
    public static boolean flag11;
    public static boolean flag12;
    public static boolean flag13;
    public static GameCard gameCard;
    public static Thread thread;
    public static GameScreen instance;
    public static boolean flag14 = false;
    public static int intValue11;
    public static Object lock = new Object();
    public static boolean flag15;
    public static boolean flag16;
    public static boolean flag17;
    public static boolean flag18;
    public static boolean flag19;
    public static boolean flag20;
    public static int intValue12;
    public static String text1;
    public static int[] intArray3 = new int[5];
    public static int[] intArray4 = new int[5];
    public static int[] intArray5 = new int[8];
    public static int intValue13;
    public static int intValue14;
    public static int intValue15;
    public static int intValue16;
    public static int intValue17;
    public static int intValue18;
    public static int intValue19;
    public static int intValue20;
    public static int intValue21;
    public static int intValue22;
    public static int intValue23;
    public static int intValue24;
    public static int[] intArray6;
    public static String[] textArray;
    public static String text2;
    public static short[] shortArray1 = new short[1500];
    public static short[] shortArray2 = new short[250];
    public static short[] shortArray3 = new short[80];
    public static short[] shortArray4 = new short[250];
    public static int intValue25;
    public static int intValue26;
    public static int intValue27;
    public static int intValue28;
    public static int intValue29;
    public static int intValue30;
    public static int intValue31;
    public static int intValue32;
    public static int intValue33;
    public static int intValue34;
    public static int intValue35;
    public static int intValue36;
    public static int intValue37;
    public static int intValue38;
    public static int intValue39;
    public static int intValue40;
    public static String text3;
    public static boolean flag21;
    public static int intValue41;
    public static int intValue42;
    public static int intValue43;
    public static int intValue44;
    public static int intValue45;
    public static int intValue46;
    public static int intValue47;
    public static int intValue48;
    public static int intValue49;
    public static boolean flag22;
    public static int intValue50;
    public static int intValue51;
    public static int intValue52;
    public static int intValue53;
    public static String text4;
    public static int intValue54;
    public static String text5;
    public static boolean flag23;
    public static int intValue55;
    public static int intValue56;
    public static int intValue57;
    public static int intValue58;
    public static byte[] byteArray1;
    public static byte[] byteArray2;
    public static boolean flag24;
    public static Random random;
    public static boolean flag25;
    public static int intValue59;
    public static int intValue60;
    public static int intValue61;
    public static int intValue62;
    public static boolean flag26;
    public static boolean flag27;
    public static int intValue63;
    public static int intValue64;
    public static int intValue65;
    public static boolean flag28;
    public static boolean flag29;
    public static boolean flag30;
    public static int intValue66;
    public static int intValue67;
    public static int intValue68;
    public static int intValue69;
    public static String text6;
    public static int intValue70;
    public static int intValue71;
    public static int intValue72;
    public static int intValue73;
    public static int intValue74;
    public static int intValue75;
    public static int intValue76;
    public static int intValue77;
    public static int intValue78;
    public static int intValue79;
    public static int intValue80;
    public static int intValue81;
    public static int intValue82;
    public static int intValue83;
    public static int intValue84;
    public static int intValue85;
    public static int intValue86;
    public static int intValue87;
    public static int intValue88;
    public static int intValue89;
    public static int[] intArray7;
    public static boolean flag31;
    public static int intValue90;
    public static int intValue91;
    public static int intValue92;
    public static int intValue93;
    public static int intValue94;
    public static int intValue95;
    public static int intValue96;
    public static boolean flag32;
    public static int[] intArray8;
    public static int intValue97;
    public static int intValue98;
    public static int intValue99;
    public static int intValue100;
    public static int intValue101;
    public static int intValue102;
    public static int intValue103;
    public static byte byteValue;
    public static boolean flag33;
    public static boolean flag34;
    public static boolean flag35;
    public static boolean flag36;
    public static boolean flag37;
    public static boolean flag38;
    public static int intValue104;
    public static int intValue105;
    public static boolean flag39;
    public static short[] shortArray5;
    public static int[] intArray9;
    public static int intValue106;
    public static int[] intArray10;
    public static int intValue107;
    public static int intValue108;
    public static int intValue109;
    public static int intValue110;
    public static int intValue111;
    public static int intValue112;
    public static int intValue113;
    public static int intValue114;
    public static int[] intArray11;
    public static int[] intArray12;
    public static int intValue115;
    public static int intValue116;
    public static int intValue117;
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
    public static int[] intArray13;
    public static int intValue126;
    public static int intValue127;
    public static int intValue128;
    public static int intValue129;
    public static int intValue130;
    public static int intValue131;
    public static int intValue132;
    public static boolean flag42;
    public static int intValue133;
    public static int intValue134;
    public static boolean flag43;
    public static int intValue135;
    public static int intValue136;
    public static int intValue137;
    public static int intValue138;
    public static int intValue139;
    public static int intValue140;
    public static int[] intArray14;
    public static int intValue141;
    public static int intValue142;
    public static int intValue143;
    public static int intValue144;
    public static int intValue145;
    public static int intValue146;
    public static int intValue147;
    public static int intValue148;
    public static int intValue149;
    public static int intValue150;
    public static int intValue151;
    public static int intValue152;
    public static int intValue153;
    public static int intValue154;
    public static boolean flag44;
    public static int intValue155;
    public static int intValue156;
    public static int intValue157;
    public static int intValue158;
    public static int intValue159;
    public static int intValue160;
    public static int intValue161;
    public static int intValue162;
    public static int intValue163;
    public static int intValue164;
    public static int intValue165;
    public static int intValue166;
    public static boolean flag45;
    public static boolean flag46;
    public static int intValue167;
    public static int intValue168;
    public static int intValue169;
    public static int intValue170;
    public static int intValue171;
    public static int intValue172;
    public static boolean flag47;
    public static boolean flag48;
    public static int intValue173;
    public static boolean flag49;
    public static boolean flag50;
    public static boolean flag51;
    public static int intValue174;
    public static int intValue175;
    public static int[] intArray15;
    public static int intValue176;
    public static int intValue177;
    public static int intValue178;
    public static int[] intArray16;
    public static int[] intArray17;
    public static int[] intArray18;
    public static int[] intArray19;
    public static int intValue179;
    public static int intValue180;
    public static int intValue181;
    public static int intValue182;
    public static int intValue183;
    public static int intValue184;
    public static int intValue185;
    public static int intValue186;
    public static int intValue187;
    public static int intValue188;
    public static int intValue189;
    public static int intValue190;
    public static int intValue191;
    public static boolean flag52;
    public static boolean flag53;
    public static int intValue192;
    public static int intValue193;
    public static int intValue194;
    public static boolean flag54;
    public static boolean flag55;
    public static boolean flag56;
    public static int intValue195;
    public static boolean flag57;
    public static int intValue196;
    public static int intValue197;
    public static int intValue198;
    public static int intValue199;
    public static int intValue200;
    public static int intValue201;
    public static int intValue202;
    public static int intValue203;
    public static boolean flag58;
    public static int[] intArray20;
    public static int[] intArray21;
    public static int intValue204;
    public static int intValue205;
    public static int intValue206;
    public static int intValue207;
    public static int intValue208;
    public static int intValue209;
    public static boolean flag59;
    public static boolean flag60;
    public static int intValue210;
    public static int intValue211;
    public static int intValue212;
    public static boolean flag61;
    public static byte[] byteArray3;
    public static int intValue213;
    public static int[] intArray22;
    public static int intValue214;

    /**
     * Loads once. After a read failure palettesLoaded stays false, so the next call tries again,
     * and the table may be left partly filled.
     */
    private static void loadPalettes() {
        if ( palettesLoaded ) {
            return;
        }
        try {
            openResourceStream( "p", 0L );
            int v0, v1, b;

            // The count is read as an unsigned byte, 0 to 255. Each palette's length is read the
            // same way.
            if( ( b = resourceStream.readByte() ) < 0 ) {
                b += 256;
            }
            palettes = new short[b][];

            for( v0 = 0; v0 < b; v0++ ) {
                if( ( v1 = resourceStream.readByte() ) < 0 ) {
                    v1 += 256;
                }
                palettes[v0] = new short[v1];

                // entry 0 stays unused: colour index 0 is transparent
                for( int v = 1; v < v1; v++ ) {
                    palettes[v0][v] = resourceStream.readShort();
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
            target = 0 + ( frameWidth - 1 );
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
            target = 0 + ( frameWidth * frameHeight - 1 );
        } else if( reverseX ) {
            columnJump = -frameHeight * frameWidth - 1;
            target = 0 + ( frameHeight - 1 );
        } else if( reverseY ) {
            columnJump = frameHeight * frameWidth + 1;
            step = -frameHeight;
            target = 0 + frameHeight * ( frameWidth - 1 );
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
        int v;
        int v3;

        v3 = resourceTable[ 44 + id ];

        if( t != 0 ) {
            while( true ) {
                if( ( v = frameTransforms[ v3 ] ) == 15 ) {
                    return v3;
                }
                v3++;
                if( v == t ) {
                    break;
                }
            }
        }
        return v3;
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
            openResourceStream( "g" + id, 0L );
            while( a < resourceTable[ 37 + ( id + 1 ) ] ) {
                tickAndRender( 2, a );
                a = decodeFrame( a );
            }
            closeResourceStream();
        } catch( Exception e ) {}
    }
    // Decodes one frame and its transformed variants; returns the next free frame slot.
    private static int decodeFrame( int k ) {
    try {
          int f1 = resourceStream.readUnsignedShort() ;
          int f2 = resourceStream.readUnsignedShort () ;
          int d = resourceStream.readUnsignedByte ();
          // Palette index 255 makes the pixel block four bytes per pixel. The whole block is read
          // so the stream stays positioned at the next field.
          int f = d == 255 ? f1 * 4 : f1 ;

          // The block must fit pixelBuffer's 38106 bytes, or this throws. The catch still returns
          // k + 1, so the caller's loop keeps advancing.
          readFully ( 0 , f * f2 , pixelBuffer );
          boolean transparent = false;
          rgbBuffer = new int[ f1 * f2 ];
          frameWidth = f1;
          frameHeight = f2;
          transformBuffer = rgbBuffer;
          for( int v = 0; v < f1 * f2; v++ ) {
            int v2 = 0xFF & pixelBuffer[v];
            short paletteColor = palettes[d][v2];
            int argb = 0;
            // Index 0 stays ARGB 0, which is fully transparent. The image is created with alpha
            // only if at least one such pixel occurred.
            if( v2 != 0 ) {
              // RGB565 palette entry expanded to opaque ARGB
              argb = paletteColor << 3 & 0xF8 | paletteColor << 5 & 0xFC00 | paletteColor << 8 & 0xF80000 | 0xFF000000;
            } else {
              transparent = true;
            }
            rgbBuffer[v] = argb;
          }
          frameImages[k] = Image.createRGBImage(rgbBuffer, f1, f2, transparent);
          // The low four bits give the variant count, so at most 15 transformed copies follow the
          // base image.
          int variants = resourceStream.readByte() & 15;
          if(variants > 0) {
            for ( int v = 0; v < variants; v++) {
              transformBuffer = new int[f1 * f2];
              byte transform = resourceStream.readByte();
              if ( ! applyTransform ( transform )) {
                frameImages[k + 1] = Image.createRGBImage(transformBuffer, f1, f2, transparent);
              } else {
                frameImages[k + 1] = Image.createRGBImage(transformBuffer, f2, f1, transparent);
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
        int v1, v2;

        v1 = x - anchorOffsetX( anchor, w );
        v2 = y - anchorOffsetY( anchor, h );
        // Nothing is drawn when the window lies wholly outside the 132 by 176 screen. These bounds
        // repeat the default clip size.
        if( v1 >= 132 || v2 >= 176 || v1 + w < 0 || v2 + h < 0 ) {
            return;
        }
        clipTo( v1, v2, w, h );
        // The anchor was already applied above, so 0 is passed.
        drawSprite( id, v1 - shiftX, v2 - shiftY, 0, 0 );
        // Returns to the stored clip area that clipTo narrowed.
        restoreClip();
    }
  /**
   * The last parameter is a transform code handed to findFrame. The sizes come from the
   * untransformed base image.
   */
  private static void drawSprite(int f, int x, int y, int anchor, int width_height_swap) {
    int f1 = getSpriteWidth(f);
    int f2 = getSpriteHeight(f);
    // These are the codes for which applyTransform reports swapped dimensions. The two lists must
    // stay in step, or the anchor offset uses the wrong size.
    if ((width_height_swap == 1)||(width_height_swap == 3)||(width_height_swap == 6)||(width_height_swap == 7)) {
      int tmp = f1;
      f1 = f2;
      f2 = tmp;
    }
    x -= anchorOffsetX(anchor, f1);
    y -= anchorOffsetY(anchor, f2);
    f = findFrame(f, width_height_swap);
    graphics.drawImage(frameImages[f], x, y, 0);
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
    private static void loadSoundGroup( int v ) {
    if( !soundInitialized ) {
      initSound();
    }
    if( soundGroupLoaded[ v ] ) {
      return;
    }
    short f3 = resourceTable[ 186 + v ];
    short f4 = resourceTable[ 184 + v ];
    int a = resourceInfo[ 5 + f3 ];
    try {
      openResourceStream( "s", a );
      for( int z = f3; z < f3 + f4; z++ ) {
        tickAndRender( 3, z );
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
            skipFully( (long) length );
            break;
        }
      }
      // Set only after the whole group was read, so a failed load is retried on the next call.
      soundGroupLoaded[ v ] = true;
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
    private static void playSound( int v, int n, int v2 ) {
        short f5;
        byte type = soundTypes[ v ];
        // A settings[0] of 0 turns sound off, and type 0 marks an entry with no sound.
        if( settings[ 0 ] == 0 || type == 0 ) {
            return;
        }
        // A lower priority n is refused while the current sound still runs. A loop count of 0 or
        // less never ends; otherwise the sound runs for loops times duration from its start.
        // Started at 1000 with duration 500 and 2 loops, it blocks until 2000. Equal or higher
        // priority always interrupts.
        if( n < soundPriority && ( soundLoopCount <= 0 || currentTime < soundStartTime + soundLoopCount * soundDuration ) ) {
            return;
        }
        stopSound();
        f5 = resourceTable[ 188 + v ];
        switch( type ) {
            case 1:
                playSampled( f5, "audio/midi", v2 );
                break;
            case 3:
                playSampled( f5, "audio/x-wav", v2 );
                break;
            case 4:
                playSampled( f5, "audio/amr", v2 );
                break;
            case 9:
                playSampled( f5, "audio/mpeg", v2 );
                break;
            case 11:
                playTone( f5 );
                break;
            default:
                break;
        }
        // This state is recorded even if playback failed, so the entry still blocks lower
        // priorities for its duration.
        currentSound = v;
        soundStartTime = currentTime;
        soundPriority = n;
        soundDuration = resourceInfo[ 18 + v ];
        soundLoopCount = v2;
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

    private static void setClipArea( int a, int b, int c, int d ) {
        clipX = a;
        clipY = b;
        clipWidth = c;
        clipHeight = d;
        restoreClip();
    }
    private static void restoreClip() {
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }
    // Clips to the given rectangle intersected with the current clip area.
    private static void clipTo( int a, int b, int c, int d ) {
    // With clip area 0, 0, 132, 176, clipTo(120, 10, 20, 20) sets the clip to 120, 10, 12, 20.
    int nc;
    int nr;
    nc = a + c;
    nr = b + d;
    if (a < clipX) {
      a = clipX;
    }
    if (b < clipY) {
      b = clipY;
    }
    if (nc > clipWidth + clipX) {
      nc = clipWidth + clipX;
    }
    if (nr > clipHeight + clipY) {
      nr = clipHeight + clipY;
    }
    graphics.setClip(a, b, nc - a, nr - b);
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
}
