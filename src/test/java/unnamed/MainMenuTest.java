/*
 * Drives the main menu through the emulator with key codes and screen taps. Each test starts from
 * menu(stage). It resets the record store, saves a stage, sets the menu's selection fields back to
 * the first item of the main list, shows a new MainMenu and waits through its loading panel with
 * shown(). Private fields read by reflection (selectedIndex, and the open dialog's message) show
 * which item is selected and which question is up. Emulator.scene() and waitFor show which scene
 * follows. The campaign flow, the locked and finished notices, the exit question, the help and
 * about text pages and the sound settings are each checked against a saved stage.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.InEmulator;

@RunWith(InEmulator.class)
public class MainMenuTest {
    /** A fresh save at the given stage, and the menu shown on its first item. */
    static MainMenu menu(int stage) throws Exception {
        GameContext.initRecordStore();
        GameContext.saveStage(stage);
        // The selection and submenu flag are set on MainMenu.class, not on an instance, so they
        // are reset here. Without this, a menu left by an earlier test on another item or inside
        // the campaign submenu would change where the keys below land.
        Emulator.setField(MainMenu.class, "selectedIndex", new Integer(0));
        Emulator.setField(MainMenu.class, "campaignSubmenu", Boolean.FALSE);
        Emulator.show(new MainMenu());
        return shown();
    }

    /** The menu after its loading panel, which may wait at 100% for a key. */
    static MainMenu shown() throws Exception {
        MainMenu menu = (MainMenu) Emulator.waitFor(MainMenu.class, 3000);
        // Key -4 is pressed at most 30 times, only while the menu is not yet in state 1. This
        // dismisses a panel waiting at 100% for a key, and no extra key reaches the menu once it
        // is up.
        for (int i = 0; i < 30 && menu.state != 1; i++) {
            Emulator.key(-4);
        }
        // A panel that finished without needing a key still gets up to 3000 ms here to reach state
        // 1.
        Emulator.waitState(menu, 1, 3000);
        return menu;
    }

    private static int selected() throws Exception {
        return ((Integer) Emulator.field(MainMenu.class, "selectedIndex")).intValue();
    }

    private static String message(Object owner) throws Exception {
        Object popup = Emulator.field(owner, "dialog");
        // Returns null when no popup is open, so a test can assert that a question was closed.
        return popup == null ? null : (String) Emulator.field(popup, "message");
    }

    @Test
    public void newGameOverASaveAsksThenStartsTheStoryOnAFreshSave() throws Exception {
        // Stage 3 means a save exists, so New game must ask before overwriting. The gold set just
        // after is later expected back at 0, which shows the save was replaced rather than kept.
        menu(3);
        GameContext.setGold(500);
        // Down (-2) moves the selection from item 0 to item 1. The tap at (70,200) then hits the
        // up button and returns it to 0.
        Emulator.key(-2);
        assertEquals(1, selected());
        Emulator.tap(70, 200);
        assertEquals("the up button", 0, selected());
        // The tap at (80,244) opens the campaign submenu, whose new-game entry has index 6.
        Emulator.tap(80, 244);
        assertEquals("campaign submenu, new game", 6, selected());
        // Fire raises the overwrite question. Left (-3) moves the focus to the confirming button
        // before Fire, and the story scene follows with stage 0 and gold 0.
        Emulator.key(-5);
        assertTrue(message(Emulator.scene()).startsWith("\u5f00\u59cb\u65b0\u6e38\u620f"));
        Emulator.key(-3);
        Emulator.key(-5);
        Emulator.waitFor(HistoryScene.class, 3000);
        assertEquals(0, GameContext.getStage());
        assertEquals(0, GameContext.getGold());
    }

    @Test
    public void overwriteNoKeepsTheSaveAndContinueOpensTheMap() throws Exception {
        MainMenu menu = menu(3);
        // From item 0, the first Fire enters the campaign submenu, the second raises the overwrite
        // question and the third answers it with the focused button. That button closes the
        // question and keeps stage 3.
        Emulator.key(-5);
        Emulator.key(-5);
        Emulator.key(-5);
        assertNull("no closes the question", message(menu));
        assertSame(menu, Emulator.scene());
        assertEquals(3, GameContext.getStage());
        // Down then Fire on the next entry continues the saved game, which opens the stage map.
        Emulator.key(-2);
        Emulator.key(-5);
        Emulator.waitFor(StageMapScreen.class, 3000);
    }

    @Test
    public void lockedZombieModeAllDoneContinueAndExitQuestion() throws Exception {
        // At stage 7 the second item is refused with a notice, and one Fire closes it.
        MainMenu menu = menu(7);
        Emulator.key(-2);
        Emulator.key(-5);
        assertTrue("zombie mode locked", message(menu).startsWith("\u60a8\u5fc5\u987b\u5b8c\u6210"));
        Emulator.key(-5);
        assertNull(message(menu));

        // At stage 8 every campaign is done, so continuing shows a notice instead of opening the
        // map, and the menu stays the scene.
        menu = menu(8);
        Emulator.key(-5);
        Emulator.key(-2);
        Emulator.key(-5);
        assertTrue("all campaigns done", message(menu).startsWith("\u60a8\u5df2\u7ecf\u5b8c\u6210"));
        Emulator.key(-5);
        assertSame(menu, Emulator.scene());

        // Down and Fire on the submenu's next entry return to the main list at index 0. Up (-1)
        // from there reaches the exit item, whose question is state 2. The right soft key (-7)
        // cancels it back to state 1.
        Emulator.key(-2);
        Emulator.key(-5);
        assertEquals("back to the main list", 0, selected());
        Emulator.key(-1);
        Emulator.key(-5);
        assertEquals("exit asks", 2, menu.state);
        Emulator.key(-7);
        assertEquals(1, menu.state);
    }

    @Test
    public void helpAndAboutPagesFromTheirTextFilesThenBack() throws Exception {
        menu(0);
        // Two Downs reach the help item. The page's first line comes from its text file.
        Emulator.key(-2);
        Emulator.key(-2);
        Emulator.key(-5);
        TextPage help = (TextPage) Emulator.waitFor(TextPage.class, 3000);
        assertTrue(((String[]) Emulator.field(help, "lines"))[0].startsWith("\u6e38\u620f\u63cf\u8ff0\uff1a"));
        // The right soft key leaves the page. shown() waits for the menu to come back through its
        // loading panel before the next keys.
        Emulator.key(-7);
        shown();
        // Two more Downs from where the menu comes back reach the about item. Its second line is
        // checked.
        Emulator.key(-2);
        Emulator.key(-2);
        Emulator.key(-5);
        TextPage about = (TextPage) Emulator.waitFor(TextPage.class, 3000);
        assertTrue(((String[]) Emulator.field(about, "lines"))[1].startsWith("\u7248\u672c\u53f7:V1.0.0"));
    }

    @Test
    public void textPagesPageDownToTheEndAndBackUp() throws Exception {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 50; i++) {
            text.append("line ").append(i).append('\n');
        }
        // a blank line between paragraphs stays a line of its own
        text.insert(7, '\n');
        TextPage page = new TextPage("t", text.toString(), false);
        String[] lines = (String[]) Emulator.field(page, "lines");
        assertEquals("", lines[1]);
        assertEquals("line 1", lines[2]);
        Emulator.show(page);
        int step = ((Integer) Emulator.field(page, "pageStep")).intValue();
        // The full text height in pixels is the line count times the font height. scrollPos is
        // measured against it.
        int height = ((Integer) Emulator.field(page, "totalLines")).intValue() * UiFonts.font.getHeight();
        // Six page-downs are enough to reach the end. The scroll must stop on the last page: pos
        // stays below height while pos + pageStep reaches it.
        for (int i = 0; i < 6; i++) {
            Emulator.key(-2);
        }
        int pos = ((Integer) Emulator.field(page, "scrollPos")).intValue();
        assertTrue("stops on the last page", pos < height && pos + step >= height);
        // A tap in the upper part of the page (120,50) pages back up by exactly one pageStep.
        Emulator.tap(120, 50);
        assertEquals(pos - step, ((Integer) Emulator.field(page, "scrollPos")).intValue());
    }

    @Test
    public void soundSettingsChangeTheVolumeAndReturnToTheSameMenu() throws Exception {
        MainMenu menu = menu(0);
        SoundPlayer sound = SoundPlayer.getInstance();
        // Three Ups from the first item reach the sound settings item.
        Emulator.key(-1);
        Emulator.key(-1);
        Emulator.key(-1);
        Emulator.key(-5);
        Emulator.waitFor(SoundSettingsScreen.class, 3000);
        // Left (-3) lowers the volume one step at a time. At most six presses, stopping early at
        // 0.
        for (int i = 0; i < 6 && sound.currentVolume > 0; i++) {
            Emulator.key(-3);
        }
        assertEquals(0, sound.currentVolume);
        // Right (-4) raises the volume to 1. The first player takes time to start, so the volume
        // is polled every 100 ms for up to 10 s.
        Emulator.key(-4);
        // The first player takes a while: the host's sound system starts.
        for (int i = 0; i < 100 && sound.currentVolume == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, sound.currentVolume);
        assertNotNull("music started", sound.player);
        // Two Rights go from 1 to 3. One Left goes to 2, and two more Lefts go back to 0.
        Emulator.key(-4);
        Emulator.key(-4);
        assertEquals(3, sound.currentVolume);
        Emulator.key(-3);
        assertEquals(2, sound.currentVolume);
        Emulator.key(-3);
        Emulator.key(-3);
        assertEquals(0, sound.currentVolume);
        // A tap on the icon at volume 0 with no player yet starts the music at volume 1.
        sound.close();
        // The tap goes one pixel inside the icon's top-left corner, read from the settings scene's
        // iconX and iconY.
        Object settings = Emulator.scene();
        Emulator.tap(((Integer) Emulator.field(settings, "iconX")).intValue() + 1,
                ((Integer) Emulator.field(settings, "iconY")).intValue() + 1);
        for (int i = 0; i < 100 && sound.currentVolume == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals("a tap raises it", 1, sound.currentVolume);
        assertNotNull("music started again", sound.player);
        Emulator.key(-3);
        assertEquals("silent again", 0, sound.currentVolume);
        // The left soft key (-6) returns to the same MainMenu instance, not a new one.
        Emulator.key(-6);
        assertSame(menu, Emulator.waitFor(MainMenu.class, 3000));
    }
}
