import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet
        extends MIDlet {

    public static GameScreen app = null;
    public static Display display = null;

    @Override
    public final void startApp() {
        // On a resume the canvas is still current; MicroEmulator answers setCurrent of it with
        // showNotify and then a late hideNotify that would hold the loop, so showNotify is called.
        if (display.getCurrent() == app) {
            app.showNotify();
        } else {
            display.setCurrent(app);
        }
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
