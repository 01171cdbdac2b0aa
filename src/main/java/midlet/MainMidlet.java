/*
 * Starts the game the first time the platform calls startApp, and forwards later resume and pause
 * events to the single App. The App runs on its own thread, and App.instance is assigned here.
 * startApp builds an App, starts its thread, gives it a splash scene and makes it the current
 * screen. pauseApp and later startApp calls reach it through App.instance.
 */
package midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.App;
import unnamed.SplashScreen;

public class MainMidlet extends MIDlet {

    private Display display; // 游戏的唯一Display对象

    private App game; // 游戏主体

    private boolean started = false; // 是否开始

    /**
     * 每当游戏显示到前端时，此方法都会被调用
     */
    public void startApp() {
        // started becomes true only at the end of the first call, so a return from the background
        // resumes the existing App instead of building a second one.
        if (started) {
            App.instance.resume();
            return;
        }

        // 初始化Display对象
        display = Display.getDisplay(this);

        // 创建游戏实例
        this.game = new App(this);
        this.game.runMode = 0;

        // 开启和释放线程
        Thread gameThread = new Thread(game);
        gameThread.start();
        // Yielding and then sleeping 100 ms give the new game thread a chance to begin before the
        // scene is set and the screen is shown.
        Thread.yield();

        // 暂停
        try {
            Thread.sleep(100);
        } catch (Exception e) {
        }

        // 创建启动场景
        App.instance = this.game;
        SplashScreen splash = new SplashScreen();

        // 显示
        this.game.setScene(splash);

        // 设置当前屏幕为游戏实例
        display.setCurrent(this.game);

        started = true;
    }

    /**
     * 当游戏被切换到后台或电话打入时，此方法会被调用
     */
    public void pauseApp() {
        App.instance.pause();
    }

    /**
     * 当游戏被关闭时，此方法会被调用
     *
     * @param b 是否强制关闭游戏，若为true表示强制
     */
    public void destroyApp(boolean b) {
    }

}
