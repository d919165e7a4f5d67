import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The battle map of level 1 (10 x 12 cells): Aldo (unit 1) 4,9, Brena (2) 5,9, Cato (3) 3,10; the
 * fort (piece 0, template 3) at 4,8 is squad 0's, the village (template 4) at 8,2 squad 1's.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest extends GameHarness {
    @BeforeClass
    public static void level1() throws Exception {
        startLevel1();
    }

    /** The panel values updateCursor leaves for drawPanel. */
    static int panel(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(game);
    }

    @Test
    public void a_panelsAndScreens() throws Exception {
        // Right of the middle both panels move to the left side (x 7), left of it to the right.
        cursorTo(8, 10);
        assertEquals("7 7", panel("terrainPanelX") + " " + panel("unitPanelX"));
        cursorTo(3, 10);
        // Cato on plain (text 193, no defence).
        assertEquals(3, game.focusedUnit);
        assertEquals("193 0 0 116 108", panel("panelTextId") + " " + panel("panelDodge") + " " + panel("panelDefense") + " "
                + panel("terrainPanelX") + " " + panel("unitPanelX"));
        cursorTo(4, 8);
        // The fort's name, dodge and defence; no unit.
        assertEquals(-1, game.focusedUnit);
        assertEquals("4 1 1", panel("panelTextId") + " " + panel("panelDodge") + " " + panel("panelDefense"));
        // Its image stands in its own cell, bottom-centred, on the frame shown.
        game.pause();
        Thread.sleep(300);
        Image piece = game.backgrounds[game.pieceTemplates[3][0]], shown = game.bufferImages[(game.mapBufferIndex + 1) % 2];
        int w = piece.getWidth(), h = piece.getHeight();
        int[] want = new int[w * h], got = new int[w * h];
        piece.getRGB(want, 0, w, 0, 0, w, h);
        shown.getRGB(got, 0, w, 4 * 22 - game.viewX + 11 - w / 2, 9 * 22 - game.viewY - h, w, h);
        game.resume();
        for (int i = 0; i < want.length; i++)
            if (want[i] >>> 24 == 255)
                assertEquals("pixel " + i, want[i] & 0xffffff, got[i] & 0xffffff);

        // Unit details of an empty cell show the first member of squad 0, on tab 2 (text 157).
        press(ZERO);
        waitFor(506);
        assertEquals(game.squads[0].indices[0], game.focusedUnit);
        assertEquals(2, game.unitTab);
        assertEquals(157, game.screenLayouts[2][0][1]);
        press(RIGHT);
        assertEquals(0, game.unitTab);
        assertEquals(155, game.screenLayouts[2][0][1]);
        press(DOWN);
        assertEquals(1, game.listCursor);
        int first = game.focusedUnit;
        press(LEFT_SOFT);
        assertTrue(first != game.focusedUnit && game.units[game.focusedUnit].stats[3] == 0);
        press(RIGHT_SOFT);
        waitFor(29);

        press(STAR);
        waitFor(30);
        press(STAR);
        waitFor(29);

        // Territory: squad 0 holds one fort (text 1+3), squad 1 one village (1+4).
        press(POUND);
        waitFor(513);
        assertEquals(0, game.territorySide);
        assertEquals("4 1", game.screenLayouts[14][0][1] + " " + game.screenLayouts[14][6][1]);
        press(RIGHT);
        assertEquals(1, game.territorySide);
        assertEquals("5 1", game.screenLayouts[14][0][1] + " " + game.screenLayouts[14][6][1]);
        press(RIGHT_SOFT);
        waitFor(29);
    }

    /** A held direction keeps stepping; cursor and camera stop at the map's edges. */
    @Test
    public void b_heldCursorStopsAtEdges() throws Exception {
        cursorTo(4, 8);
        game.keyPressed(RIGHT);
        game.keyPressed(DOWN);
        Thread.sleep(2000);
        game.keyReleased(RIGHT);
        game.keyReleased(DOWN);
        Thread.sleep(200);
        assertEquals(9 * 22 + "," + 11 * 22, game.cursorX + "," + game.cursorY);
        assertEquals(game.maxViewX + "," + game.maxViewY, game.viewX + "," + game.viewY);
        assertEquals(44 + "," + 44, game.maxViewX + "," + game.maxViewY);
        game.keyPressed(LEFT);
        game.keyPressed(UP);
        Thread.sleep(2500);
        game.keyReleased(LEFT);
        game.keyReleased(UP);
        Thread.sleep(200);
        assertEquals("0,0,0,0", game.cursorX + "," + game.cursorY + "," + game.viewX + "," + game.viewY);
    }

    /** Next unit on 506 skips other squads and units not deployed; 513 skips empty squads. */
    @Test
    public void c_skipsInDetailsAndTerritory() throws Exception {
        cursorTo(4, 9);
        press(ZERO);
        waitFor(506);
        assertEquals(1, game.focusedUnit);
        game.units[2].stats[26] = 8;
        press(LEFT_SOFT);
        assertEquals(3, game.focusedUnit);
        press(LEFT_SOFT);
        assertEquals(1, game.focusedUnit);
        game.units[2].stats[26] = 0;
        press(RIGHT_SOFT);
        waitFor(29);
        // Squad 2's only unit has fallen: from squad 1 the next page is the unowned pieces.
        game.units[16].stats[26] = 4;
        press(POUND);
        waitFor(513);
        press(RIGHT);
        press(RIGHT);
        assertEquals(3, game.territorySide);
        press(LEFT);
        assertEquals(1, game.territorySide);
        game.units[16].stats[26] = 0;
        press(RIGHT_SOFT);
        waitFor(29);
    }
}
