import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class OptionsTest extends GameHarness {
    /** Opens the options from the title menu. */
    static void openOptions() throws Exception {
        if (game.screenState == 26)
            press(FIRE);
        waitFor(60);
        choose(215);
        waitFor(61);
    }

    @Test
    public void musicAndTipsOffAreKeptAcrossStarts() throws Exception {
        // All four are on at a first start (with no OpSt), and the tip test leaves them so.
        assertTrue(game.soundEnabled && game.musicEnabled && game.vibrationEnabled && game.tipsEnabled);
        openOptions();
        choose(236);
        assertFalse(game.musicEnabled);
        assertFalse(game.musicPlaying);
        choose(240);
        assertFalse(game.tipsEnabled);
        // Only the "off" items of the two pairs are shown now.
        assertEquals(1, game.optionsMenu.used[236 - 234]);
        assertEquals(0, game.optionsMenu.used[241 - 234]);
        press(RIGHT_SOFT);
        waitFor(60);
        choose(218);
        for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(GM.instance) != null; i++)
            Thread.sleep(25);
        assertNull(MIDletBridge.getMIDletContext(GM.instance));
        // A new start in the same emulator, as its launcher's Start command does, keeps its
        // record stores.
        GameCanvas old = game;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        for (int i = 0; i < 200 && (GameCanvas.instance == old || GameCanvas.instance.screenState != 26); i++)
            Thread.sleep(50);
        game = GameCanvas.instance;
        waitFor(26);
        assertFalse(game.musicEnabled);
        assertFalse(game.tipsEnabled);
        assertTrue(game.soundEnabled);
        assertTrue(game.vibrationEnabled);
        assertFalse(game.musicPlaying);
        openOptions();
        assertEquals(0, game.optionsMenu.used[237 - 234]);
        assertEquals(0, game.optionsMenu.used[241 - 234]);
        // Music back on plays the title music at once.
        choose(237);
        assertTrue(game.musicEnabled);
        assertTrue(game.musicPlaying);
        choose(241);
        press(RIGHT_SOFT);
        waitFor(60);
    }

    @Test
    public void tipShownOnceWithTipsOn() throws Exception {
        openOptions();
        if (!game.tipsEnabled)
            choose(241);
        // Opened from the title, only the right soft key leaves.
        press(LEFT);
        assertEquals(61, game.screenState);
        press(RIGHT_SOFT);
        waitFor(60);
        choose(212);
        waitFor(66);
        press(FIRE);
        // Level 1's tip state 500 shows tip text 263 before the first turn.
        assertTrue(playTo(29).contains(" 263 "));
        // Aldo falls: the level is lost and starts again, and its tip is not shown again.
        game.units[1].setMode((short) 4);
        press(RIGHT_SOFT);
        assertFalse(playTo(29).contains(" 263 "));
        assertEquals(1, game.levelNumber);
        assertEquals(0, game.units[1].stats[26]);
    }
}
