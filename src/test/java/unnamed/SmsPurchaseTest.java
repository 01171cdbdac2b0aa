/*
 * Tests the SMS purchase that stands before stage 1's map, using the emulator's SMS connection
 * class and its paying switch. Before each test the "pchs" store is deleted and the save is reset
 * to stage 1. After each, paying is turned off and the store is deleted again, so no purchase
 * carries into another test. openMap shows a new StageMapScreen and polls until it shows a
 * subScreen Dialog or leaves state 0. It returns the dialog, or null when the map opened without
 * one. The tests cancel or send and check Dialog.success, SmsBilling.sendSuccess(1) and whether
 * the dialog comes back on the next visit.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import host.InEmulator;

/** The SMS purchase dialog at stage 1, against the billing stand-in in stubs/. */
@RunWith(InEmulator.class)
public class SmsPurchaseTest {
    @Before
    public void stageOne() throws Exception {
        // Waits up to 20 s for any scene, so the application is running before its records are
        // touched.
        Emulator.waitFor(Scene.class, 20000);
        RecordStoreHelper.deleteRecordStore("pchs");
        GameContext.initRecordStore();
        GameContext.saveStage(1);
    }

    @After
    public void unpaid() throws Exception {
        paying(false);
        RecordStoreHelper.deleteRecordStore("pchs");
        GameContext.initRecordStore();
    }

    @Test
    public void cancelAndRefusedSendGoBackToTheMenuAndTheDialogComesAgain() throws Exception {
        Dialog dialog = openMap();
        // The dialog's text is the config entry for the current message index. The right soft key
        // cancels back to the main menu.
        assertEquals(SmsBilling.config[0][SmsBilling.messageIndex], field(dialog, "message"));
        Emulator.key(-7);
        Emulator.waitFor(MainMenu.class, 5000);

        dialog = openMap();
        // Fire sends. With paying off, the send ends in state 2 with success false. sendSuccess(1)
        // stays false, so the next visit shows the dialog again.
        Emulator.key(-5);
        waitForState(dialog);
        assertFalse("the stand-in refuses the send", dialog.success);
        Emulator.key(-7);
        Emulator.waitFor(MainMenu.class, 5000);
        assertFalse(SmsBilling.sendSuccess(1));
        assertNotNull("the dialog comes again", openMap());
    }

    @Test
    public void completedPurchaseOpensTheMapForGood() throws Exception {
        // With paying on, the send succeeds. The next Fire closes the dialog and lets the map
        // intro run.
        paying(true);
        Dialog dialog = openMap();
        Emulator.key(-5);
        waitForState(dialog);
        assertTrue(dialog.success);
        Emulator.key(-5);
        StageMapScreen map = (StageMapScreen) Emulator.scene();
        assertNull(field(map, "subScreen"));
        assertTrue("the map intro plays", map.state >= 1);
        assertTrue(SmsBilling.sendSuccess(1));
        // The recorded purchase makes openMap return null, because the map leaves state 0 without
        // creating a dialog.
        assertNull("no dialog on the next visit", openMap());
    }

    /** Shows a new stage map (with a one-point road) and returns its purchase dialog, if any. */
    private static Dialog openMap() throws Exception {
        StageMapScreen map = new StageMapScreen();
        // pathPoints is set by reflection to one entry before the scene is shown.
        Field road = StageMapScreen.class.getDeclaredField("pathPoints");
        road.setAccessible(true);
        road.set(map, new int[][] {{0, 0, 1}});
        App.instance.setScene(map);
        long end = System.currentTimeMillis() + 10000;
        // The loop ends when a dialog appears, when the map leaves state 0, or after 10 s.
        while (field(map, "subScreen") == null && map.state == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return (Dialog) field(map, "subScreen");
    }

    private static void waitForState(Dialog dialog) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // State 2 is where the dialog stands once the send has ended, whether it succeeded or not.
        while (dialog.state != 2 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("the send has ended", 2, dialog.state);
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at fields declared by the object's own class, not inherited
        // ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The stand-in's class as the emulator's Connector loads it (not the MIDlet loader's copy). */
    private static void paying(boolean value) throws Exception {
        // setPaying is static, so it is invoked with a null target. The class is loaded and
        // initialised through the system class loader.
        Class.forName("org.microemu.cldc.sms.Connection", true, ClassLoader.getSystemClassLoader())
                .getMethod("setPaying", new Class[] {boolean.class}).invoke(null, new Object[] {Boolean.valueOf(value)});
    }
}
