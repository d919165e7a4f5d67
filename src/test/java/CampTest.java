import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The camp of level 2, reached by winning level 1; startBattle leaves the camp, so it runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampTest extends GameHarness {
    @Before
    public void camp() throws Exception {
        // A failed test may leave a camp screen open: back leads to 507 from each of them.
        for (int i = 0; i < 4 && game.levelNumber == 2 && game.screenState != 507; i++)
            press(RIGHT_SOFT);
        if (game.levelNumber == 2)
            return;
        startLevel1();
        // Level 1 is won when its three raiders are down; a cursor step runs the win check.
        for (int u = 14; u <= 16; u++)
            game.units[u].setMode((short) 4);
        press(RIGHT);
        playTo(507);
    }

    /** Shows the given stock or shop category on 510/511. */
    static void category(int cat) throws InterruptedException {
        for (int i = 0; i < 10 && game.listCategory != cat; i++)
            press(RIGHT);
        assertEquals(cat, game.listCategory);
    }

    static int count(Vector list, int type) {
        int n = 0;
        for (int i = 0; i < list.size(); i++)
            n += ((byte[]) list.elementAt(i))[0] == type ? 1 : 0;
        return n;
    }

    @Test
    public void buyCardAddsItsTypeToStock() throws Exception {
        choose(244);
        playTo(511);
        category(0);
        byte type = ((byte[]) game.shopLists[0].elementAt(0))[0];
        int gold = game.gold, owned = count(game.stockLists[0], type);
        press(FIRE);
        waitFor(75);
        choose(254);
        playTo(511);
        assertEquals(gold - game.abilityTable[type][2] * 50, game.gold);
        assertEquals(owned + 1, count(game.stockLists[0], type));
        press(RIGHT_SOFT);
        playTo(507);
    }

    @Test
    public void equipCardFromStock() throws Exception {
        choose(242);
        playTo(508);
        press(LEFT_SOFT);
        playTo(509);
        Unit aldo = game.units[game.focusedUnit];
        assertEquals(1, game.focusedUnit);
        for (int i = 0; i < 4; i++)
            press(DOWN);
        assertEquals(null, aldo.slots[4]);
        press(FIRE);
        waitFor(75);
        choose(250);
        playTo(510);
        // An item slot opens the stock on the items.
        assertEquals(8, game.listCategory);
        Object potion = game.stockLists[8].elementAt(0);
        int size = game.stockLists[8].size();
        press(FIRE);
        playTo(509);
        assertSame(potion, aldo.slots[4]);
        assertEquals(size - 1, game.stockLists[8].size());
        press(RIGHT_SOFT);
        playTo(508);
        press(RIGHT_SOFT);
        playTo(507);
    }

    @Test
    public void sellCardForHalfItsPrice() throws Exception {
        choose(243);
        playTo(510);
        category(1);
        byte[] card = (byte[]) game.stockLists[1].elementAt(0);
        int gold = game.gold, size = game.stockLists[1].size();
        press(FIRE);
        waitFor(75);
        choose(253);
        playTo(510);
        assertEquals(gold + game.abilityTable[card[0]][2] * 50 / 2, game.gold);
        assertEquals(size - 1, game.stockLists[1].size());
        press(RIGHT_SOFT);
        playTo(507);
    }

    @Test
    public void shopRefusesCardDearerThanGold() throws Exception {
        short gold = game.gold;
        game.gold = 10;
        choose(244);
        playTo(511);
        category(0);
        assertEquals(2, game.screenLayouts[5][0][5]);
        press(FIRE);
        waitFor(511);
        assertEquals(10, game.gold);
        press(RIGHT_SOFT);
        playTo(507);
        game.gold = gold;
    }

    @Test
    public void slotOpensStockOnItsCategoryOnly() throws Exception {
        choose(242);
        playTo(508);
        press(LEFT_SOFT);
        playTo(509);
        for (int i = 0; i < 2; i++)
            press(DOWN);
        press(FIRE);
        waitFor(75);
        choose(252);
        playTo(510);
        // The armour slot opens on armour; the next category is shown disabled and cannot be taken.
        assertEquals(5, game.listCategory);
        assertEquals(0, game.screenLayouts[2][0][5]);
        game.stockLists[6].addElement(game.cardPool.elementAt(game.addToQueue((byte) 58)));
        press(RIGHT);
        assertEquals(2, game.screenLayouts[2][0][5]);
        press(FIRE);
        waitFor(510);
        assertEquals(1, game.stockLists[6].size());
        press(RIGHT_SOFT);
        playTo(509);
        press(RIGHT_SOFT);
        playTo(508);
        press(RIGHT_SOFT);
        playTo(507);
    }

    @Test
    public void startBattleWithMarkedUnits() throws Exception {
        choose(242);
        playTo(508);
        // Aldo (unit 1) loses the level if he falls, so he stays marked; Brena (unit 2) is unmarked.
        choose(game.units[1].getNameId());
        choose(game.units[2].getNameId());
        assertEquals(11, game.units[1].stats[26]);
        assertEquals(8, game.units[2].stats[26]);
        press(RIGHT_SOFT);
        playTo(507);
        choose(246);
        playTo(29);
        int[] seen = new int[40];
        for (int x = 0; x < 20; x++)
            for (int y = 0; y < 20; y++)
                if (game.mapCells[x][y][1] >= 0)
                    seen[game.mapCells[x][y][1]]++;
        // Each marked unit stands once on the map, on a start cell; the unmarked one is not there.
        for (int u = 1; u <= 3; u++) {
            Unit unit = game.units[u];
            assertEquals(u == 2 ? 0 : 1, seen[u]);
            if (u != 2) {
                boolean onStart = false;
                for (int c = 0; c < game.startCellCount; c++)
                    onStart |= game.startCells[c][0] == unit.stats[1] && game.startCells[c][1] == unit.stats[2];
                assertTrue(onStart);
                assertEquals(u, game.mapCells[unit.stats[1]][unit.stats[2]][1]);
            }
        }
    }
}
