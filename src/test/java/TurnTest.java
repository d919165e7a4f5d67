import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 1: party Aldo (unit 1) 4,9, Brena (2) 5,9, Cato (3, bow reach 2) 3,10; squad 1: 14 at 3,3
 * (moves to 4,8) and 15 at 6,2 (explores); squad 2: 16 at 8,4 (holds, sling reach 1-2).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TurnTest extends GameHarness {
    /** Every roll gives 0: attacks hit, and the AI takes its first candidate. */
    static final Random ZERO = new Random() {
        public int nextInt() {
            return 0;
        }
    };

    @BeforeClass
    public static void level1() throws Exception {
        startLevel1();
        game.random = ZERO;
    }

    /**
     * Plays the computer's squads, fast-forwarded with the right soft key, until squad 0's turn
     * is back; returns the unit each battle targeted, by squad: "1:3 2:2 " and so on.
     */
    static String playComputerTurns() throws InterruptedException {
        String battles = "";
        for (int i = 0; i < 3000 && (game.activeSquad != 0 || game.screenState != 29 || game.transitionPhase != 0); i++) {
            int s = game.screenState;
            if (s == 32) {
                String battle = game.activeSquad + ":" + game.attacker.stats[0] + ">" + game.defender.stats[0] + " ";
                if (!battles.endsWith(battle))
                    battles += battle;
            }
            // A fresh press sets endTurn on the map and battleSpeed 6 in a battle.
            if (game.activeSquad != 0 && (s == 29 && !game.endTurn || s == 100 && game.battleSpeed == 1)) {
                game.keyPressed(RIGHT_SOFT);
                Thread.sleep(100);
                game.keyReleased(RIGHT_SOFT);
            }
            Thread.sleep(20);
        }
        waitFor(29);
        assertEquals(0, game.activeSquad);
        return battles;
    }

    @Test
    public void a_endTurnComputerSquadsPlay() throws Exception {
        Unit brena = game.units[2], cato = game.units[3];
        place(cato, 6, 5);
        place(brena, 8, 6);
        press(LEFT_SOFT);
        waitFor(65);
        choose(220);
        assertEquals(1, game.activeSquad);
        String battles = playComputerTurns();
        // 14 and 15 close in on Cato; 16 slings Brena from where it stands.
        assertEquals("1:14>3 1:15>3 2:16>2 ", battles);
        assertEquals(1, game.turnNumber);
        assertFalse(game.autoStart);
        assertNotEquals(3, game.units[14].stats[2]);
        assertTrue(cato.stats[22] < cato.stats[27] && brena.stats[22] < brena.stats[27]);
        // Everyone is ready again, with its full move.
        for (int i : new int[] { 1, 2, 3, 14, 15, 16 }) {
            assertEquals(0, game.units[i].stats[26]);
            assertEquals(game.units[i].stats[30], game.units[i].stats[25]);
        }
    }

    /** Before all have acted the soft key picks the next idle unit; after, it ends the turn. */
    @Test
    public void b_softKeyEndsTurnOnceAllActed() throws Exception {
        int turn = game.turnNumber;
        // 14 would take the fort (4,8) this turn, which loses the level.
        place(game.units[14], 9, 0);
        for (int u : new int[] { 1, 2, 3 }) {
            press(RIGHT_SOFT);
            waitFor(29);
            assertEquals(0, game.units[game.selectedIndex].stats[26]);
            Unit unit = game.units[game.selectedIndex];
            // The pan left the cursor on the unit.
            press(FIRE);
            waitFor(501);
            press(FIRE);
            waitFor(502);
            choose(209);
            assertEquals(5, unit.stats[26]);
        }
        waitFor(29);
        assertTrue(game.autoStart);
        press(RIGHT_SOFT);
        assertEquals(1, game.activeSquad);
        playComputerTurns();
        assertEquals(turn + 1, game.turnNumber);
    }

    /** A* on level 1's grass with a wall at x 2, y 0..2 (forest costs 2, plain 1). */
    @Test
    public void c_pathFindingAroundWall() {
        UnitAi ai = (UnitAi) game.squads[1];
        Unit mover = game.units[14];
        byte[][][] map = game.mapCells;
        byte[] column = new byte[game.mapRows];
        for (int y = 0; y < column.length; y++) {
            column[y] = map[2][y][0];
            map[2][y][0] = (byte) (y < 3 ? 47 : 0);
        }
        Vector path = new Vector();
        assertTrue(ai.findPath(0, 1, 4, 1, mover, false));
        UnitAi.collectPath(path);
        // Round the wall's end through 2,3 in eight steps of cost 1; the target comes first.
        assertEquals(8, path.size());
        assertTrue(cells(path).startsWith("4,1 4,2 4,3 3,3 2,3 "));
        // A unit in the gap blocks it only when units count: then the way is longer.
        place(game.units[1], 2, 3);
        assertTrue(ai.findPath(0, 1, 4, 1, mover, false));
        assertTrue(ai.findPath(0, 1, 4, 1, mover, true));
        UnitAi.collectPath(path);
        assertTrue(path.size() > 8);
        assertFalse(cells(path).contains("2,3 "));
        // Walled in: no path.
        for (int y = 0; y < column.length; y++)
            map[2][y][0] = 47;
        assertFalse(ai.findPath(0, 1, 4, 1, mover, false));
        for (int y = 0; y < column.length; y++)
            map[2][y][0] = column[y];
    }

    /**
     * On the harder choice (difficulty 1) the AI scores each target by damage times hit chance,
     * +25% if wounded, +50% if it cannot answer. Brena and Cato take the same damage, but Cato's
     * bow cannot answer at one cell, so 15 goes for Cato although Brena is found first.
     */
    @Test
    public void d_targetChoice() throws Exception {
        place(game.units[1], 4, 9);
        place(game.units[2], 9, 2);
        place(game.units[3], 8, 1);
        place(game.units[14], 0, 11);
        place(game.units[15], 6, 2);
        game.difficulty = 1;
        press(LEFT_SOFT);
        waitFor(65);
        choose(220);
        assertTrue(playComputerTurns().startsWith("1:15>3 "));
        game.difficulty = 0;
    }

    /**
     * A wounded unit holding a Potion walks first to the reachable cell farthest from its foes,
     * then drinks it: with the party in the bottom right, 15 goes up.
     */
    @Test
    public void e_woundedUnitRetreats() throws Exception {
        place(game.units[1], 9, 11);
        place(game.units[2], 8, 11);
        place(game.units[3], 9, 10);
        place(game.units[14], 0, 0);
        place(game.units[16], 0, 11);
        Unit unit = game.units[15];
        place(unit, 5, 2);
        unit.stats[22] = 5;
        unit.equipSlot(3, game.addToQueue((byte) 69));
        press(LEFT_SOFT);
        waitFor(65);
        choose(220);
        playComputerTurns();
        // The mountain at 5,0 is the reachable cell farthest from the party (43 cells summed).
        assertEquals("5,0", unit.stats[1] + "," + unit.stats[2]);
        assertTrue(unit.stats[22] > 5);
    }

    static String cells(Vector path) {
        String s = "";
        for (int i = 0; i < path.size(); i++)
            s += ((byte[]) path.elementAt(i))[0] + "," + ((byte[]) path.elementAt(i))[1] + " ";
        return s;
    }
}
