import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Needs a sound device: the build points ALSA at a silent one (src/test/resources/alsa.conf), as
 * a machine without a sound card has none, and createPlayer then fails for every file.
 */
public class SoundTest extends GameHarness {
    @Test
    public void allFourteenPlayersLoadAndMusicToggleStopsAndStartsTitleMusic() throws Exception {
        // A file missing or not decoding would leave its slot and every later one empty.
        for (int i = 0; i < 14; i++)
            assertNotNull("player " + i, game.players[i]);
        press(FIRE);
        waitFor(60);
        choose(215);
        waitFor(61);
        if (!game.musicEnabled)
            choose(237);
        assertEquals(Player.STARTED, game.players[12].getState());
        choose(236);
        assertNotEquals(Player.STARTED, game.players[12].getState());
        choose(237);
        assertEquals(Player.STARTED, game.players[12].getState());
    }
}
