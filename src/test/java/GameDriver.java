import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet on MicroEmulator's headless host (RMS in memory) and plays it with MIDP key
 * codes, the way the device's keys reach GameScreen.
 */
final class GameDriver {

    // Key codes the game's key lists and fixed keys hold.
    static final int SELECT = -1, FIRE = -26, BACK = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62;

    private GameDriver() {
    }

    /** Starts the MIDlet and waits for the sound question that follows loading. */
    static void start() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "MainMidlet"});
        waitForSoundQuestion();
    }

    // The run loop clears the keys once just after opening the question, so a key waits until
    // its loop has gone round.
    private static void waitForSoundQuestion() {
        waitFor("the sound question", () -> GameScreen.dialogOpen && GameScreen.dialogItem == 9);
        int frame = GameScreen.frameCounter;
        waitFor("the run loop", () -> GameScreen.frameCounter > frame + 2);
    }

    /** Starts the MIDlet, leaves sound off and skips the intro: the root menu is up. */
    static void startAtMainMenu() {
        start();
        toMainMenu();
    }

    /** From the sound question: leaves sound off and skips the intro. */
    static void toMainMenu() {
        press(BACK);
        waitFor("the intro", () -> GameScreen.popupDismissable && !GameScreen.dialogOpen);
        press(SELECT);
        waitFor("the root menu", () -> !GameScreen.introScreen && GameScreen.menuDepth == 0 && GameScreen.itemCount > 0);
    }

    /** A new career from the sound question, up to the hub with its first message closed. */
    static void newCareer() {
        startAtMainMenu();
        press(SELECT);
        waitFor("the hub", () -> GameScreen.menuStack[GameScreen.menuDepth] == 11 && GameScreen.messageOpen);
        closeMessages();
    }

    /** Presses OK until no message is up. */
    static void closeMessages() {
        while (GameScreen.messageOpen) {
            pressListKey(8);
        }
    }

    /** Closes a round's result and the messages after it in game, until the game has ended. */
    static void closeResult() {
        while (GameScreen.messageOpen && GameScreen.inGame) {
            pressListKey(8);
        }
        waitFor("the game to end", () -> !GameScreen.inGame);
    }

    /** From the hub: event id as this week's first one, picked and confirmed up to its game. */
    static void playEvent(int id) {
        GameScreen.eventsWeek = GameScreen.weeksLeft;
        GameScreen.eventIds[0] = id;
        GameScreen.eventIds[6] = 116;
        while (!GameScreen.leaveMenu && !GameScreen.inGame) {
            pressListKey(8);
        }
        // A key sent before the game's first frame would be cleared with the menu's keys.
        waitFor("the game", () -> GameScreen.inGame && GameScreen.tickCount > 0);
    }

    // The key lists of command 0 (left), 1 (up) and 2 (right) of the command game and the race.
    static final int[] COMMAND_KEYS = {4, 0, 6};

    /** Presses the key of the command given as fast as a player can: the hit grades 0. */
    static void hitCommand() {
        GameScreen.commandTime = GameScreen.tickCount;
        pressListKey(COMMAND_KEYS[GameScreen.currentCommand]);
    }

    /** Ends the game as the MIDlet does and starts it again on the same record stores. */
    static void restart() {
        Thread old = GameScreen.thread;
        GameScreen.stop();
        // The loop may be waiting for a key in a menu: wake it as a key press does.
        synchronized (GameScreen.keyLock) {
            GameScreen.keyLock.notifyAll();
        }
        try {
            old.join(10000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // A new start has these flags clear, and run() does not set them.
        GameScreen.leaveMenu = false;
        GameScreen.resumePending = false;
        MainMidlet.app = new GameScreen(GameScreen.midlet);
        Display.getDisplay(GameScreen.midlet).setCurrent(MainMidlet.app);
        // The old canvas's hideNotify marks the game hidden, so the new one must be shown first.
        waitFor("the new canvas", () -> MainMidlet.app.isShown());
        GameScreen.thread.start();
        waitForSoundQuestion();
    }

    /** Presses and releases a key and waits until the game has taken both. */
    static void press(int keyCode) {
        GameScreen.instance.keyPressed(keyCode);
        waitFor("the key press", () -> GameScreen.keyQueueSize == 0);
        GameScreen.instance.keyReleased(keyCode);
        waitFor("the key release", () -> GameScreen.keyQueueSize == 0);
        pause(60);
    }

    /** Presses the game's OK on a message in game once the message has been up for a tick. */
    static void okInGame() {
        int shown = GameScreen.messageTime;
        waitFor("a tick of the message", () -> GameScreen.tickCount != shown);
        pressListKey(8);
    }

    /** Presses a key that a list names, as the player's key for that list. */
    static void pressListKey(int index) {
        press(GameScreen.resourceTable[index] - 63);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (screen " + GameScreen.menuStack[Math.max(GameScreen.menuDepth, 0)]
                        + ", depth " + GameScreen.menuDepth + ", inGame " + GameScreen.inGame + ", mode " + GameScreen.mode
                        + ", dialog " + GameScreen.dialogOpen + ", intro " + GameScreen.introScreen + ", message " + GameScreen.messageOpen + ")");
            }
            pause(10);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
