/*
 * Runs the game on a full-screen canvas. Key and pointer callbacks store input in fields, and run,
 * on its own thread, delivers that input to the current Scene, updates it, repaints and keeps each
 * frame at about 70 ms. setScene swaps the scene, clears pending input and starts another thread
 * in runMode 1 to call the new scene's onShow. When the canvas is hidden, pause stops updates and
 * closes the sound. When it is shown again, paint draws a full-screen text box until key -5
 * arrives, and then run calls resume.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

import midlet.MainMidlet;

public final class App extends Canvas
  implements Runnable
{
  private Scene currentScene;
  public static App instance;
  /**
   * Holds a single key code, and 0 means none; a newer press overwrites one that run has not yet
   * delivered.
   */
  public int pendingKey;
  /**
   * A value of -1 in both marks that no tap is waiting.
   */
  private int pointerX = -1; private int pointerY = -1;
  MainMidlet midlet;
  private boolean running = false;

  private boolean serviceRepaintsEnabled = true;
  public boolean keyRepeat = false;
  public int runMode;
  public BitmapFont font;
  /**
   * Is 0 while playing, 1 after pause and 2 once the canvas is shown again after that pause; paint
   * and run both test for 2.
   */
  private int gameState;
  private int frameTime;
  public boolean paused;

  public App(MainMidlet midlet)
  {
    setFullScreenMode(true);
    this.midlet = midlet;
    font = new BitmapFont("/font.dat");
  }

  public static App getInstance() {
    return instance;
  }

  protected final void paint(Graphics g)
  {
    if (this.gameState == 2) {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.setColor(16777215);
      GraphicsUtil.drawTextBox(g, 0, 0, 240, 320, "\u901a\u8bdd\u7ed3\u675f\u540e\uff0c\u8bf7\u6309\u4e2d\u952e\u8fd4\u56de\u6e38\u620f", 20);
      return;
    }
    if (this.paused) {
      return;
    }
    g.setFont(UiFonts.font);
    // Exceptions from the scene are printed here so they do not leave paint.
    try {
      if (this.currentScene != null)
        this.currentScene.paint(g);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  protected final void keyRepeated(int keyCode)
  {
    this.pendingKey = keyCode;
  }

  protected final void keyPressed(int keyCode)
  {
    this.pendingKey = keyCode;
  }

  protected final void keyReleased(int keyCode)
  {
    // Without keyRepeat, run clears the key after delivering it, so release does nothing.
    if (this.keyRepeat)
      this.pendingKey = 0;
  }

  protected final void pointerPressed(int x, int y)
  {
    // Taps on the bottom corners act as the soft keys.
    if (GraphicsUtil.isInRect(x, y, 0, 295, 58, 25)) {
      this.pendingKey = -6;
      return;
    }
    if (GraphicsUtil.isInRect(x, y, 182, 295, 58, 25)) {
      this.pendingKey = -7;
      return;
    }
    this.pointerX = x;
    this.pointerY = y;
  }

  protected final void pointerReleased(int x, int y)
  {
  }

  public final void run()
  {
    switch (this.runMode)
    {
    case 0:
      while (true)
        try {
          // This test comes before the paused check, so key -5 can end the wait while the scene is
          // still paused.
          if ((this.pendingKey == -5) && (this.gameState == 2)) {
            this.gameState = 0;
            this.pendingKey = 0;
            resume();
            continue;
          }

          if ((this.paused) || (this.currentScene == null))
          {
            sleep(70);
            continue;
          }
          // Both readings are cut to int the same way, so the difference stays correct for a span
          // as short as one frame.
          int start = (int)System.currentTimeMillis();
          if (this.pendingKey != 0) {
            this.currentScene.onKeyPressed(this.pendingKey);
            // While keyRepeat is set, a key stays pending and is delivered every frame. Keys -6, -7
            // and -5 are the exception and are cleared after one delivery.
            if (!this.keyRepeat) {
              this.pendingKey = 0;
            }
            if ((this.keyRepeat) && ((this.pendingKey == -6) || (this.pendingKey == -7) || (this.pendingKey == -5 )))
            {
              this.pendingKey = 0;
            }
          }
          // A tap is delivered once and then reset to the -1 marker.
          if (this.pointerX != -1 && this.pointerY != -1) {
            this.currentScene.onPointerPressed(this.pointerX, this.pointerY);
            this.pointerX = -1;
            this.pointerY = -1;
          }

          if (this.currentScene != null) {
            this.currentScene.update();
          }
          SoundPlayer sound;
          // The check runs every 100 ticks, about 7 seconds at 70 ms a frame. It resumes a player
          // that is in a state above CLOSED and below STARTED, which means it is not closed and
          // not playing.
          if ((this.currentScene.tick % 100 == 0) && ((sound = SoundPlayer.getInstance()).player != null) && (sound.player.getState() > Player.CLOSED) && (sound.player.getState() < Player.STARTED)) {
            sound.resume();
          }
          repaint();
          // Waiting for the paint to finish here makes the frame time below include drawing. For
          // example, 25 ms of work leaves a 45 ms sleep, and 80 ms leaves a 1 ms sleep.
          if (this.serviceRepaintsEnabled) serviceRepaints();
          this.currentScene.tick += 1;
          // Keep a frame at about 70 ms.
          this.frameTime = ((int)System.currentTimeMillis() - start);
          if (this.frameTime < 70) {
            sleep(70 - this.frameTime);
          }
          else
            sleep(1);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
    case 1:
      this.currentScene.onShow();
    }
  }

  public final void setScene(Scene scene)
  {
    // Clearing input here keeps a key meant for the old scene from reaching the new one.
    this.keyRepeat = false;
    this.pendingKey = 0;
    Scene previous = this.currentScene;
    this.currentScene = scene;
    if (previous != null) {
      previous.onHide();
    }
    // With runMode 1, the new thread's run calls onShow on the new scene and then returns.
    this.runMode = 1;
    new Thread(this).start();
  }

  /**
   * An interruption is swallowed, so the sleep can end early without any sign.
   */
  private static void sleep(int millis) {
    try {
      Thread.sleep(millis);
    }
    catch (Exception e)
    {
    }
  }

  public final void showNotify()
  {
    // State 1 becomes 2 only here. From then on paint shows the text box and run waits for key -5.
    if (this.gameState == 1)
      this.gameState = 2;
  }

  public final void hideNotify()
  {
    pause();
  }

  public final void pause() {
    // A second pause while already paused returns here, so a gameState of 2 is not put back to 1.
    if (this.paused) {
      return;
    }
    this.gameState = 1;
    this.paused = true;
    SoundPlayer.getInstance().close();
    if ((GameContext.instance != null) && (GameContext.instance.screens != null) && (GameContext.instance.screens.state == 1))
      GameContext.instance.screens.setState(8);
  }

  public final void resume()
  {
    if (!this.paused) {
      return;
    }
    this.paused = false;
    SoundPlayer.getInstance().resume();
    if ((GameContext.instance != null) && (GameContext.instance.screens != null) && (GameContext.instance.screens.state == 8))
      GameContext.instance.screens.setState(8);
  }
}
