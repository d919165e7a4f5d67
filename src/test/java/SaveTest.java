import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Random;

import org.junit.Test;

/** Each test starts and ends on the title. */
public class SaveTest extends GameHarness {

    static void inGame(int item) throws Exception {
        press(LEFT_SOFT);
        waitFor(65);
        choose(item);
    }

    /** Quits to the title from the map or the camp; the soft key answers "save first?". */
    static void quit(int softKey) throws Exception {
        if (game.screenState == 29) {
            inGame(225);
            waitFor(68);
        }
        choose(game.screenState == 68 ? 231 : 249);
        assertEquals(531, game.messageText);
        press(softKey);
        playTo(60);
    }

    /**
     * Wins the level shown by downing the given computer units, and plays to the next camp. The
     * next-unit key's camera pan ends with the check of the level's records.
     */
    static void win(int... units) throws Exception {
        for (int u : units)
            game.units[u].setMode((short) 4);
        press(RIGHT_SOFT);
        playTo(507);
    }

    /** The turn, gold, stock, each piece's owner, and each unit's cell, HP, owner and mode. */
    static String snapshot() {
        String s = "turn " + game.turnNumber + " gold " + game.gold + " stock";
        for (int i = 0; i < 10; i++)
            s += " " + game.stockLists[i].size();
        s += " pieces";
        for (int i = 0; i < game.pieceCount; i++)
            s += " " + game.pieceInfo[i][3];
        // The map's unit layer: which unit stands on each cell.
        for (int x = 0; x < game.mapCols; x++)
            for (int y = 0; y < game.mapRows; y++)
                if (game.mapCells[x][y][1] != -1)
                    s += " " + x + "," + y + "=" + game.mapCells[x][y][1];
        for (int i = 0; i < 40; i++) {
            Unit u = game.units[i];
            if (u.stats[26] != 3)
                s += "\n" + i + ": " + u.stats[1] + "," + u.stats[2] + " " + u.posX + "," + u.posY + " hp " + u.stats[22] + " owner " + u.stats[3] + " mode " + u.stats[26];
        }
        return s;
    }

    @Test
    public void loadRestoresUnitsAndOwners() throws Exception {
        startLevel1();
        game.random = new Random(7);
        // Aldo moves a cell up and waits; Brena is wounded.
        press(FIRE);
        playTo(501);
        press(UP, FIRE);
        playTo(502);
        choose(209);
        playTo(29);
        game.units[2].stats[22] = 9;
        inGame(222);
        assertEquals(529, game.messageText);
        playTo(29);
        String saved = snapshot();
        // The computer squads play their turn.
        inGame(220);
        playTo(29);
        assertNotEquals(saved, snapshot());
        inGame(223);
        playTo(29);
        assertEquals(saved, snapshot());
        quit(RIGHT_SOFT);
        assertEquals(0, game.titleMenu.used[2]);
    }

    @Test
    public void continueRestartsLevelWithSavedParty() throws Exception {
        startLevel1();
        // The three raiders fall: level 1 is won, and its end saves the party in PlSt.
        win(14, 15, 16);
        assertEquals(2, game.levelNumber);
        String party = snapshot();
        game.gold += 50;
        game.stockLists[0].removeAllElements();
        game.units[1].stats[22] = 3;
        quit(RIGHT_SOFT);
        assertEquals(0, game.titleMenu.used[1]);
        choose(213);
        playTo(507);
        assertEquals(2, game.levelNumber);
        assertEquals(party, snapshot());
        quit(RIGHT_SOFT);
    }

    @Test
    public void quitWithSaveThenLoadFromTitle() throws Exception {
        startLevel1();
        game.units[3].stats[22] = 5;
        String saved = snapshot();
        quit(LEFT_SOFT);
        assertEquals(0, game.titleMenu.used[2]);
        choose(214);
        playTo(29);
        assertEquals(saved, snapshot());
        quit(RIGHT_SOFT);
    }

    @Test
    public void loadOfAnEarlierLevelBringsBackItsStartSave() throws Exception {
        startLevel1();
        win(14, 15, 16);
        String start2 = snapshot();
        // A save in level 2's camp backs up level 2's start save (AdSt) ...
        choose(247);
        playTo(507);
        choose(246);
        playTo(29);
        // ... which the end of level 2 (and the story level 3) replaces with level 4's.
        win(20);
        assertEquals(4, game.levelNumber);
        quit(RIGHT_SOFT);
        choose(214);
        playTo(507);
        assertEquals(2, game.levelNumber);
        quit(RIGHT_SOFT);
        // Continue now restarts level 2, not level 4.
        choose(213);
        playTo(507);
        assertEquals(2, game.levelNumber);
        assertEquals(start2, snapshot());
        quit(RIGHT_SOFT);
    }
}
