import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {

    public static Display     display = null;
    public static GameCanvas  canvas  = null;

    public GameMidlet() {
        display = Display.getDisplay(this);
		try {
			canvas = new GameCanvas(this);
			// The game thread starts here, once per MIDlet, and not in startApp, which runs again
			// on every resume.
			GameCanvas.gameThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    // 进入前台
    public final void startApp() {
		display.setCurrent(canvas);
		GameCanvas.paused = false;		// 保证游戏运行
	}

    // 进入后台
    public final void pauseApp() {
		if (canvas != null) {
			canvas.hideNotify();
		}
		notifyPaused();
		GameCanvas.paused = true;		// 停止游戏运行
	}

    // 程序开始正常结束
    public final void destroyApp(boolean unconditional) {
		if (canvas != null) {
			GameCanvas.shutdown();
		}
		// With canvas cleared, a later pauseApp skips hideNotify.
		canvas = null;
		if (display != null) {
			display.setCurrent(null);
		}
		display = null;
		notifyDestroyed();
	}

    // 程序直接退出
	public final void quit() {
		destroyApp(false);
	}

}
