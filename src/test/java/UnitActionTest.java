import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 1: Aldo (unit 1, potion in slot 3) 4,9, Brena (2) 5,9, Cato (3) 3,10; the fort (template 3)
 * at 4,8 is squad 0's, the village (template 4: dodge +1) at 8,2 squad 1's; squad 2's unit 16 at 8,4.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnitActionTest extends GameHarness {
    @BeforeClass
    public static void level1() throws Exception {
        startLevel1();
    }

    static Unit select(int unit) throws InterruptedException {
        Unit u = game.units[unit];
        cursorTo(u.stats[1], u.stats[2]);
        press(FIRE);
        waitFor(501);
        assertEquals(unit, game.selectedIndex);
        return u;
    }

    /** Moves the selected unit to the cell x, y and waits for its action menu. */
    static void moveTo(int x, int y) throws InterruptedException {
        cursorTo(x, y);
        press(FIRE);
        waitFor(502);
    }

    static String cell(Unit u) {
        return u.stats[1] + "," + u.stats[2] + " " + game.mapCells[u.stats[1]][u.stats[2]][1];
    }

    static boolean hidden(int item) {
        return game.actionMenu.used[item - 205] == 1;
    }

    @Test
    public void a_moveBackThenWait() throws Exception {
        Unit cato = select(3);
        moveTo(3, 8);
        // Until the unit acts it stands on its new cell but holds none.
        assertEquals("66,176 -1 -1", cato.posX + "," + cato.posY + " " + game.mapCells[3][8][1] + " " + game.mapCells[3][10][1]);
        // Back undoes the move and shows the range again.
        press(RIGHT_SOFT);
        waitFor(501);
        assertEquals("3,10 3", cell(cato));
        assertEquals("66,220", cato.posX + "," + cato.posY);
        assertTrue(game.mapCells[3][8][3] > 0);
        press(FIRE);
        waitFor(502);
        choose(209);
        waitFor(29);
        assertEquals("3,8 3", cell(cato));
        assertEquals(5, cato.stats[26]);
        // A unit that has acted is not selected again.
        press(FIRE);
        assertEquals(29, game.screenState);
        assertEquals(-1, game.selectedIndex);
    }

    /** Another unit's cell, or a cell out of reach, is no move target; back keeps the unit. */
    @Test
    public void b_blockedCells() throws Exception {
        place(game.units[14], 4, 6);
        Unit aldo = select(1);
        // The raider's cell is out of the range; the cell behind it (4 steps) is reached round
        // it, with nothing of the 6 left.
        assertTrue(game.mapCells[4][6][3] < 0);
        assertEquals(0, game.mapCells[4][5][3]);
        for (int[] c : new int[][] { { 5, 9 }, { 4, 6 } }) {
            cursorTo(c[0], c[1]);
            press(FIRE);
            assertEquals(501, game.screenState);
        }
        press(RIGHT_SOFT);
        waitFor(29);
        assertEquals("4,9 1", cell(aldo));
        assertEquals(0, aldo.stats[26]);
        place(game.units[14], 3, 3);
    }

    /** On its own fort no capture is offered; a potion heals half the maximum and uses a charge. */
    @Test
    public void c_usePotion() throws Exception {
        Unit aldo = select(1);
        aldo.stats[22] = 5;
        int charges = aldo.slots[3][1];
        moveTo(4, 8);
        assertTrue(hidden(208));
        choose(211);
        waitFor(58);
        assertEquals("0 1 1", game.activeMenu.used[0] + " " + game.activeMenu.used[1] + " " + game.activeMenu.used[2]);
        press(FIRE);
        waitFor(29);
        assertEquals(15, aldo.stats[22]);
        assertEquals(charges - 1, aldo.slots[3][1]);
        assertEquals("71 10 5", aldo.effectType + " " + aldo.effectValue + " " + aldo.stats[26]);
    }

    /** Item 70 also lifts the attack of the allies next to the user, not of those further off. */
    @Test
    public void d_warHornReachesNeighbours() throws Exception {
        Unit brena = game.units[2];
        brena.equipSlot(4, game.addToQueue((byte) 70));
        place(game.units[1], 5, 8);
        int aldo = game.units[1].modifiers[7], cato = game.units[3].modifiers[7], own = brena.modifiers[7];
        select(2);
        press(FIRE);
        waitFor(502);
        choose(211);
        waitFor(58);
        press(DOWN, FIRE);
        waitFor(29);
        assertEquals(own + 2, brena.modifiers[7]);
        assertEquals(aldo + 2, game.units[1].modifiers[7]);
        assertEquals(cato, game.units[3].modifiers[7]);
        assertEquals("74 74", brena.effectType + " " + game.units[1].effectType);
        assertEquals(1, brena.slots[4][1]);
    }

    /** Capture hands the village to squad 0: its dodge bonus leaves squad 1 and comes to squad 0. */
    @Test
    public void e_captureVillage() throws Exception {
        Unit cato = game.units[3];
        place(cato, 8, 3);
        cato.setMode((short) 0);
        int[] dodge = new int[17];
        for (int i : new int[] { 1, 3, 14, 15, 16 })
            dodge[i - 1] = game.units[i].modifiers[0];
        select(3);
        moveTo(8, 2);
        assertTrue(!hidden(208));
        choose(208);
        waitFor(29);
        assertEquals(0, game.pieceInfo[1][3]);
        assertEquals(5, cato.stats[26]);
        assertEquals(dodge[0] + 1, game.units[1].modifiers[0]);
        assertEquals(dodge[2] + 1, cato.modifiers[0]);
        assertEquals(dodge[13] - 1, game.units[14].modifiers[0]);
        assertEquals(dodge[14] - 1, game.units[15].modifiers[0]);
        assertEquals(dodge[15], game.units[16].modifiers[0]);
        // The same values as refreshDerived works out from the owners.
        byte before = cato.modifiers[0];
        cato.refreshDerived();
        assertEquals(before, cato.modifiers[0]);
    }
}
