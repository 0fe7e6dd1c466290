import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet
        extends MIDlet {

    public static GameScreen app = null;
    public static Display display = null;

    @Override
    public final void startApp() {
        display.setCurrent(app);
        GameScreen.hidden = false;
    }

    @Override
	public final void pauseApp() {
        if (app != null) {
            app.hideNotify();
        }
        notifyPaused();
        GameScreen.hidden = true;
    }

    @Override
	public final void destroyApp(boolean unconditional) {
        if (app != null) {
            GameScreen.stop();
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
            GameScreen.thread.start();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
