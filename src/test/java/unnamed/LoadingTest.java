/*
 * Shows HistoryScene behind the shared loading panel to check three things: a key during loading
 * does nothing, a tip is drawn, and a key once progress reaches 100 lets the story begin in state
 * 1.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.InEmulator;

@RunWith(InEmulator.class)
public class LoadingTest {
    @Test
    public void panelShowsATipAndProgressAndAnyKeyGoesOnOnlyAt100() throws Exception {
        if (Scene.loadingScreen == null) {
            Scene.loadingScreen = new LoadingScreen();
        }
        LoadingScreen panel = Scene.loadingScreen;
        HistoryScene story = new HistoryScene();
        Emulator.show(story);
        Thread.sleep(300);
        Emulator.key(-4);
        assertFalse("a key while loading is ignored", panel.loading);
        long end = System.currentTimeMillis() + 5000;
        while (((Integer) Emulator.field(panel, "loadProgress")).intValue() < 100 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
        // At 100 the story must still be in state 0, waiting for a key.
        assertEquals(0, story.state);
        String tip = GameConfig.tips[((Integer) Emulator.field(panel, "tipIndex")).intValue()];
        // The font's image cache holds an entry keyed by the tip text plus this suffix only once
        // the tip has been rendered.
        assertNotNull("tip drawn", panel.loadingFont.imageCache.get(tip + "_151_77true"));
        Emulator.key(-4);
        Emulator.waitState(story, 1, 3000);
    }
}
