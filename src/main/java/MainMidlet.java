import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet
        extends MIDlet {

    public static GameScreen app = null;
    public static Display display = null;

    @Override
    public final void startApp() {
        display.setCurrent(app);
        GameScreen.gameOver2 = false;
    }

    @Override
	public final void pauseApp() {
        if (app != null) {
            app.hideNotify();
        }
        notifyPaused();
        GameScreen.gameOver2 = true;
    }

    @Override
	public final void destroyApp(boolean unconditional) {
        if (app != null) {
            GameScreen.shutdown();
        }
        app = null;
        if (display != null) {
            display.setCurrent(null);
        }
        display = null;
        notifyDestroyed();
    }

    public final void shutdown() {
        destroyApp(false);
    }

    public MainMidlet() {
        display = Display.getDisplay(this);
        try {
            app = new GameScreen(this);
            GameScreen.gameThread.start();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
