package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.InEmulator;

@RunWith(InEmulator.class)
public class HistoryTest {
    /** The story past its loading panel, which waits at 100% for a key. */
    private static HistoryScene story() throws Exception {
        GameContext.initRecordStore();
        if (Scene.sharedContext == null) {
            Scene.sharedContext = new LoadingScreen();
        }
        HistoryScene story = new HistoryScene();
        Emulator.show(story);
        for (int i = 0; i < 40 && story.counter == 0; i++) {
            Emulator.key(-4);
        }
        Emulator.waitCounter(story, 1, 3000);
        return story;
    }

    @Test
    public void cgClipsThenTheScrollingIntroThenTheStageMap() throws Exception {
        HistoryScene story = story();
        assertNotNull(((PopupPanel[]) Emulator.field(story, "cgFrames"))[1]);
        Emulator.waitCounter(story, 2, 10000);
        assertEquals("second clip played", 1, ((Integer) Emulator.field(story, "stage")).intValue());
        Thread.sleep(300);
        // The intro text takes about 30 s to scroll by; move it to its end.
        Emulator.setField(HistoryScene.class, "scrollOffset", new Integer(-10000));
        Emulator.waitFor(StageMapScreen.class, 3000);
    }

    @Test
    public void rightSoftKeySkipsTheStory() throws Exception {
        story();
        Emulator.key(-7);
        Emulator.waitFor(StageMapScreen.class, 3000);
    }
}
