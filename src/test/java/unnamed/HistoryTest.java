package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.InEmulator;

@RunWith(InEmulator.class)
public class HistoryTest {
    /** The story past its loading panel, which waits at 100% for a key. */
    private static HistoryScene story() throws Exception {
        GameContext.initRecordStore();
        if (Scene.loadingScreen == null) {
            Scene.loadingScreen = new LoadingScreen();
        }
        HistoryScene story = new HistoryScene();
        Emulator.show(story);
        // The loading panel takes a key only at 100%, so Right is pressed up to 40 times until the
        // story leaves state 0.
        for (int i = 0; i < 40 && story.state == 0; i++) {
            Emulator.key(-4);
        }
        Emulator.waitState(story, 1, 3000);
        return story;
    }

    @Test
    public void cgClipsThenTheScrollingIntroThenTheStageMap() throws Exception {
        HistoryScene story = story();
        // The second clip is fully faded in from its tick 22 to 27.
        long end = System.currentTimeMillis() + 8000;
        // Ticks 23 to 25 of clip 1 lie inside its full fade-in, so the sampled centre pixel cannot
        // be black from a fade.
        while ((((Integer) Emulator.field(story, "cgIndex")).intValue() != 1 || story.tick < 23 || story.tick > 25)
                && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Image screen = Image.createImage(240, 320);
        story.paint(screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 120, 100, 1, 1);
        assertTrue("the clip shows through its fade", (pixel[0] & 0xFFFFFF) != 0);
        Emulator.waitState(story, 2, 10000);
        Thread.sleep(300);
        // The intro text takes about 30 s to scroll by; move it to its end.
        Emulator.setField(HistoryScene.class, "scrollOffset", new Integer(-10000));
        Emulator.waitFor(StageMapScreen.class, 3000);
    }

    @Test
    public void rightSoftKeySkipsTheStory() throws Exception {
        story();
        // The right soft key leaves from state 1 without waiting for the clips or the text.
        Emulator.key(-7);
        Emulator.waitFor(StageMapScreen.class, 3000);
    }
}
