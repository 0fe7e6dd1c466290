// The same MIDlet as MainMidlet under its other name: MainMidlet's constructor builds the game
// (GameScreen) and starts its thread once, and its startApp, pauseApp and destroyApp resume, pause
// (GameScreen.hidden) and end it.
public final class GameMidlet extends MainMidlet {

    public static GameScreen  canvas  = null;

    public GameMidlet() {
        canvas = app;
    }

    // 程序直接退出
	public final void quit() {
		destroyApp(false);
	}

}
