/*
 * Tests the start of the application and the pause after it is hidden. The first test makes sure a
 * SplashScreen is the scene, showing a new one if another test class moved past it. It waits for
 * the sound prompt (state 1), checks the volume keys there, and goes on with Fire to the intro.
 * The second hides and reshows the application and checks that frames stop and a black screen is
 * painted. Fire then resumes the frames.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.InEmulator;

@RunWith(InEmulator.class)
public class StartTest {
    @Test
    public void logosThenSoundPromptThenIntro() throws Exception {
        if (!(Emulator.waitFor(Scene.class, 20000) instanceof SplashScreen)) {
            // Another test class ran first: start again from the logos.
            Emulator.show(new SplashScreen());
        }
        SplashScreen splash = (SplashScreen) Emulator.waitFor(SplashScreen.class, 20000);
        long end = System.currentTimeMillis() + 15000;
        // The logos run for a while, so the state is polled every 100 ms for up to 15 s.
        while (splash.state != 1 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals("sound prompt after the logos", 1, splash.state);
        // Left at volume 0 before any music has played is taken once and leaves the volume at 0.
        SoundPlayer.getInstance().close();
        Emulator.key(-3);
        assertEquals("Left is taken", 0, App.instance.pendingKey);
        assertEquals(0, SoundPlayer.getInstance().currentVolume);
        // Right raises the volume to 1 once a player starts, which is polled for up to 10 s.
        Emulator.key(-4);
        for (int i = 0; i < 100 && SoundPlayer.getInstance().currentVolume == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, SoundPlayer.getInstance().currentVolume);
        Emulator.key(-5);
        Emulator.waitFor(IntroScreen.class, 5000);
    }

    @Test
    public void hiddenGameShowsTheReturnMessageUntilFire() throws Exception {
        App.instance.setScene(new SplashScreen());
        // hide then show leaves the application paused. The scene's tick must not move during 500
        // ms.
        App.instance.hideNotify();
        App.instance.showNotify();
        Scene scene = Emulator.scene();
        int tick = scene.tick;
        Thread.sleep(500);
        assertEquals("no frames while paused", tick, scene.tick);
        // Paints one frame into a 240x320 image and reads the single pixel at (0,319), the
        // bottom-left corner. Masking with 0xFFFFFF drops the alpha, so black reads 0.
        Image screen = Image.createImage(240, 320);
        App.instance.paint(screen.getGraphics());
        int[] corner = new int[1];
        screen.getRGB(corner, 0, 1, 0, 319, 1, 1);
        assertEquals("black return screen", 0, corner[0] & 0xFFFFFF);
        // Fire clears paused. Within 300 ms the tick has moved on.
        Emulator.key(-5);
        assertFalse(App.instance.paused);
        Thread.sleep(300);
        assertTrue("frames again", scene.tick > tick);
    }
}
