package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.InEmulator;

@RunWith(InEmulator.class)
public class StartTest {
    @Test
    public void logosThenSoundPromptThenIntro() throws Exception {
        SplashScreen splash = (SplashScreen) Emulator.waitFor(SplashScreen.class, 20000);
        long end = System.currentTimeMillis() + 15000;
        while (splash.counter != 1 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals("sound prompt after the logos", 1, splash.counter);
        Emulator.key(-4);
        for (int i = 0; i < 100 && SoundPlayer.getInstance().currentVolume == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, SoundPlayer.getInstance().currentVolume);
        Emulator.key(-5);
        Emulator.waitFor(IntroScreen.class, 5000);
    }
}
