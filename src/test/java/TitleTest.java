import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TitleTest extends GameHarness {
    @Test
    public void titleMenuAboutAndExit() throws Exception {
        press(FIRE);
        waitFor(60);
        // Continue and Load are hidden while no save exists.
        assertEquals(1, game.titleMenu.used[1]);
        assertEquals(1, game.titleMenu.used[2]);
        choose(216);
        waitFor(62);
        // The about page's version row holds the MIDlet-Version, a non-digit drawn as glyph 50.
        short row = game.entryRows[game.entryStart[282] + 5];
        int at = game.rowStart[row] + 2;
        for (int i = 0; i < VERSION.length(); i++) {
            char c = VERSION.charAt(i);
            assertEquals(c >= '0' && c <= '9' ? c - '0' : 50, game.textBytes[at + i]);
        }
        press(FIRE);
        waitFor(60);
        choose(218);
        for (int i = 0; i < 100 && game.screenState != 10; i++)
            Thread.sleep(25);
        assertEquals(10, game.screenState);
        Thread.sleep(300);
        // notifyDestroyed ends the MIDlet's context in the emulator.
        assertNull(MIDletBridge.getMIDletContext(GM.instance));
    }
}
