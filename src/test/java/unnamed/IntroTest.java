/*
 * Runs IntroScreen from its movie (state 1) through state 2 to the menu picture in state 3, then
 * checks that the right soft key skips to MainMenu and that at the end only some inputs move on.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.InEmulator;

@RunWith(InEmulator.class)
public class IntroTest {
    private static IntroScreen intro() throws Exception {
        if (Scene.loadingScreen == null) {
            Scene.loadingScreen = new LoadingScreen();
        }
        Emulator.show(new IntroScreen());
        // The scene App actually shows is returned, so later waits watch that object's state.
        return (IntroScreen) Emulator.waitFor(IntroScreen.class, 5000);
    }

    @Test
    public void movieThenMenuPictureThenFireOpensTheMainMenu() throws Exception {
        IntroScreen intro = intro();
        Emulator.waitState(intro, 1, 5000);
        Emulator.waitState(intro, 2, 10000);
        Emulator.waitState(intro, 3, 10000);
        Emulator.key(-5);
        Emulator.waitFor(MainMenu.class, 3000);
    }

    @Test
    public void rightSoftKeySkipsAndOnlyTheContinueKeysOrATapLeaveTheEnd() throws Exception {
        IntroScreen intro = intro();
        Emulator.waitState(intro, 1, 5000);
        // Key -7 during the movie goes straight to the main menu.
        Emulator.key(-7);
        Emulator.waitFor(MainMenu.class, 3000);

        intro = intro();
        Emulator.waitState(intro, 3, 20000);
        // In state 3, key -4 leaves the intro on screen, while a tap at (120, 100) leads on to the
        // main menu.
        Emulator.key(-4);
        assertSame("other keys wait", intro, Emulator.scene());
        Emulator.tap(120, 100);
        Emulator.waitFor(MainMenu.class, 3000);
    }
}
