import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game, level 1's opening script, its dialogs, the first tip and the objective page. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelScriptTest extends GameHarness {
    static void waitPhase(int phase) throws InterruptedException {
        for (int i = 0; i < 400 && game.transitionPhase != phase; i++)
            Thread.sleep(10);
        assertEquals(phase, game.transitionPhase);
    }

    @Test
    public void a_newGameRunsOpeningScriptIntoBattle() throws Exception {
        game.tipsEnabled = true;
        press(FIRE);
        waitFor(60);
        choose(212);
        waitFor(66);
        press(FIRE);
        // /level1's opening script: camera, caption 284, dialogue 285-286, message 497, camera, end.
        waitPhase(3);
        assertEquals(284, game.messageText);
        press(DOWN);
        assertEquals(3, game.transitionPhase);
        press(RIGHT_SOFT);
        waitPhase(1);
        assertEquals(285, game.animStartX);
        press(DOWN);
        assertEquals(286, game.animStartX);
        press(UP);
        assertEquals(285, game.animStartX);
        press(RIGHT_SOFT, DOWN);
        waitPhase(2);
        assertEquals(497, game.messageText);
        press(FIRE);
        // The battle flag leads to 498, then to the one-time tip of state 500 (text 263).
        waitPhase(1);
        assertEquals(500, game.screenState);
        assertEquals(263, game.animStartX);
        playTo(29);
        assertEquals(1, game.levelNumber);
        int[][] placed = { { 1, 4, 9 }, { 2, 5, 9 }, { 3, 3, 10 }, { 14, 3, 3 }, { 15, 6, 2 }, { 16, 8, 4 } };
        for (int[] p : placed)
            assertEquals(p[0], game.mapCells[p[1]][p[2]][1]);
        assertEquals(3, game.squads[0].size);
        assertEquals(2, game.squads[1].size);
        assertEquals(1, game.squads[2].size);
        assertEquals("[4, 8, 3, 0]", java.util.Arrays.toString(game.pieceInfo[0]));
    }

    @Test
    public void b_objectivePageShowsTheStageObjective() throws Exception {
        press(LEFT_SOFT);
        waitFor(65);
        choose(224);
        waitFor(67);
        choose(228);
        waitFor(210);
        assertEquals(501, game.screenLayouts[6][0][1]);
        assertEquals(502, game.screenLayouts[16][2][1]);
        press(RIGHT_SOFT);
        waitFor(29);
    }

    /** Stage numbers skip the story levels 3, 8 and 10; the objective texts and the campaign's end use them. */
    @Test
    public void c_remapSlotSkipsStoryLevels() throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod("stageOf", int.class);
        m.setAccessible(true);
        String stages = "";
        for (int slot = 1; slot <= 18; slot++)
            stages += m.invoke(null, slot) + " ";
        assertEquals("1 2 -1 3 4 5 6 -1 7 -1 8 9 10 11 12 13 14 15 ", stages);
    }
}
