import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The camp's Restore in chapter 14, where Kael (unit 11, class 9) joins with stat 15 at 0. */
public class RestoreTest extends GameHarness {
    @Test
    public void restoreGivesStat15BackForOneToken() throws Exception {
        startLevel1();
        while (game.levelNumber < 13) {
            CampaignTest.win();
            CampaignTest.playScripts();
        }
        CampaignTest.win();
        playTo(507);
        assertEquals(14, game.levelNumber);
        Unit kael = game.units[11];
        assertEquals(0, kael.stats[15]);
        int tokens = game.restoreTokens;
        choose(245);
        waitFor(518);
        int row = kael.getNameId() - 35;
        assertEquals(10526880, game.partyColors[row]);
        choose(kael.getNameId());
        assertEquals(tokens - 1, game.restoreTokens);
        assertEquals(100, kael.stats[15]);
        assertEquals(16777215, game.partyColors[row]);
        // He has it now: Return again spends no token.
        press(FIRE);
        assertEquals(tokens - 1, game.restoreTokens);
        assertEquals(100, kael.stats[15]);
    }
}
