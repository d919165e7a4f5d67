import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Win or lose a level, go on to the next, and play the campaign to its end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest extends GameHarness {
    static String captions = "";

    /** A shorter press than the harness's; a press the game misses is repeated by the caller. */
    static void tap(int key) throws InterruptedException {
        game.keyPressed(key);
        Thread.sleep(110);
        game.keyReleased(key);
        Thread.sleep(50);
    }

    /**
     * Pages through scripts and tips (the right soft key speeds the camera), starting the battle from
     * the camp, until squad 0's turn or the title.
     */
    static void playScripts() throws Exception {
        for (int i = 0; i < 4000 && !(game.screenState == 29 && game.activeSquad == 0 && game.transitionPhase == 0)
                && game.screenState != 60; i++) {
            if (game.transitionPhase == 3 && !captions.endsWith(" " + game.messageText))
                captions += " " + game.messageText;
            IdPool menu = game.currentMenu;
            if (game.transitionPhase != 0)
                tap(game.transitionPhase == 1 ? DOWN : RIGHT_SOFT);
            else if (game.screenState == 507 && menu != null)
                tap(menu.ids[menu.cursor] == 246 ? FIRE : DOWN);
            else if (game.screenState == 35 && !game.endTurn)
                press(RIGHT_SOFT);
            else
                Thread.sleep(25);
        }
    }

    /** Puts the level's first victory record into a holding state, then moves the cursor to have it checked. */
    static void win() throws Exception {
        byte[] r = game.winConditions[0];
        for (int p = 1; p < r[0];) {
            switch (r[p++]) {
                case 1: game.units[r[p++]].stats[26] = 4; break;
                case 2: game.pieceInfo[r[p++]][3] = r[p++]; break;
                case 4: game.turnNumber = r[p++]; break;
            }
        }
        press(UP);
    }

    @Test
    public void a_winLoadsTheNextLevelAndSavesItsStart() throws Exception {
        long start = System.currentTimeMillis();
        press(FIRE);
        waitFor(60);
        choose(212);
        waitFor(66);
        press(FIRE);
        playScripts();
        game.units[1].stats[22] = 1;
        win();
        for (int i = 0; i < 100 && game.screenState != 491; i++)
            Thread.sleep(10);
        assertEquals(538, game.messageText);
        playScripts();
        assertEquals(2, game.levelNumber);
        assertEquals(2, game.playerSaveLevel);
        RecordStore rs = RecordStore.openRecordStore("PlSt", false);
        assertTrue(rs.getLastModified() >= start);
        rs.closeRecordStore();
        // State 37 refilled the party's HP; level 2's units are placed (Rusk, 20, guards unseen).
        assertEquals(game.units[1].stats[27], game.units[1].stats[22]);
        assertEquals(21, game.mapCells[3][3][1]);
        assertEquals(8, game.units[20].stats[26]);
        assertEquals(2, game.squads[2].size);
    }

    /** Defeat is checked before victory; the level restarts from its start save. */
    @Test
    public void b_lossRestartsTheLevel() throws Exception {
        game.units[20].stats[26] = 4;
        game.units[1].stats[26] = 4;
        game.units[2].stats[22] = 3;
        press(UP);
        for (int i = 0; i < 100 && game.screenState != 490; i++)
            Thread.sleep(10);
        assertEquals(539, game.messageText);
        captions = "";
        playScripts();
        assertEquals(" 288", captions);
        assertEquals(2, game.levelNumber);
        assertEquals(0, game.units[1].stats[26]);
        assertEquals(8, game.units[20].stats[26]);
        assertEquals(game.units[2].stats[27], game.units[2].stats[22]);
        assertEquals(3, game.squads[0].size);
    }

    /**
     * Every level's own opening script runs (chapter captions 284 + 4 per level), up to the title.
     * Each level is won at turn 21, which must not fulfil the next level's turn record (level 6).
     */
    @Test
    public void c_campaignRunsThroughTheLastLevel() throws Exception {
        captions = "";
        for (int n = 0; n < 18 && game.screenState == 29; n++) {
            game.turnNumber = 20;
            win();
            playScripts();
        }
        String expected = "";
        for (int n = 3; n <= 19; n++)
            expected += " " + (284 + 4 * (n - 1));
        assertEquals(expected, captions);
        waitFor(60);
        assertEquals(18, game.levelNumber);
        assertEquals(0, game.titleMenu.used[1]);
    }
}
