import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet GM headless in MicroEmulator, as the emulator's own launcher does, and drives
 * the running game through its canvas's key callbacks. Each test class runs in a JVM of its own.
 */
public abstract class GameHarness {
    static final int LEFT = '4', RIGHT = '6', UP = '2', DOWN = '8', FIRE = '5';
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, POUND = '#', STAR = '*', ZERO = '0';
    static final String VERSION = System.getProperty("midlet.version");

    static GameCanvas game;

    @BeforeClass
    public static void startGame() throws Exception {
        if (game != null)
            return;
        File jad = new File("target/test.jad");
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Game,,GM\nMIDlet-Name: Game\nMIDlet-Vendor: Game\nMIDlet-Version: " + VERSION + "\n");
        out.close();
        Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", jad.getPath(), "GM" });
        for (int i = 0; i < 200 && (GameCanvas.instance == null || GameCanvas.instance.screenState != 26); i++)
            Thread.sleep(50);
        game = GameCanvas.instance;
        waitFor(26);
    }

    /** Holds a key for a few frames, releases it and lets the game run a few more. */
    static void press(int key) throws InterruptedException {
        game.keyPressed(key);
        Thread.sleep(150);
        settle();
        game.keyReleased(key);
        Thread.sleep(150);
        settle();
    }

    /** A slow frame may not have read the keys yet: waits (at most a second) until it has. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 40 && game.lastKeys != game.heldKeys; i++)
            Thread.sleep(25);
    }

    static void press(int... keys) throws InterruptedException {
        for (int key : keys)
            press(key);
    }

    /** Waits until the game shows the given screen state, with no dialog open. */
    static void waitFor(int state) throws InterruptedException {
        for (int i = 0; i < 400 && (game.screenState != state || game.transitionPhase != 0); i++)
            Thread.sleep(25);
        assertEquals(state, game.screenState);
    }

    /** Closes whatever dialogs are open with the key each kind of dialog takes. */
    static void closeDialogs() throws InterruptedException {
        for (int i = 0; i < 100 && game.transitionPhase != 0; i++)
            press(game.transitionPhase == 4 ? RIGHT_SOFT : game.transitionPhase == 1 ? DOWN : RIGHT_SOFT);
    }

    /** Picks the menu item with the given id on the shown menu. */
    static void choose(int id) throws InterruptedException {
        IdPool menu = game.currentMenu;
        for (int i = 0; i < menu.size && menu.ids[menu.cursor] != id; i++)
            press(DOWN);
        assertEquals(id, menu.ids[menu.cursor]);
        press(FIRE);
    }

    /**
     * Plays on, paging through dialogs, until the given state shows with no dialog (29: on squad
     * 0's turn); returns the ids of the text boxes passed on the way, each between spaces.
     */
    static String playTo(int state) throws InterruptedException {
        String texts = "";
        for (int i = 0; i < 600 && (game.screenState != state || game.transitionPhase != 0
                || state == 29 && game.activeSquad != 0); i++) {
            if (game.transitionPhase == 1 && !texts.endsWith(" " + game.animStartY + " "))
                texts += " " + game.animStartY + " ";
            // A timed message (phase 2) is closed by a key only well before it closes by itself,
            // so that the key cannot reach the screen below; a script's camera pan (35) is sped up.
            if (game.transitionPhase == 1 || game.transitionPhase > 2 || game.screenState == 35
                    || game.transitionPhase == 2 && game.broadcastTime - System.currentTimeMillis() > 500)
                press(game.transitionPhase == 1 ? DOWN : RIGHT_SOFT);
            else
                Thread.sleep(50);
        }
        waitFor(state);
        return texts;
    }

    /** Starts a new game with the tips off and plays to squad 0's first turn on level 1. */
    static void startLevel1() throws InterruptedException {
        game.tipsEnabled = false;
        if (game.screenState == 26)
            press(FIRE);
        waitFor(60);
        choose(212);
        waitFor(66);
        choose(232);
        playTo(29);
    }

    /** Moves a unit to a cell of the map, as a finished move leaves it. */
    static void place(Unit unit, int x, int y) {
        unit.setTileValue((short) -1);
        unit.stats[1] = (short) x;
        unit.stats[2] = (short) y;
        unit.reset();
    }

    /** Steps the map cursor with the direction keys onto cell x, y (cursorX is its x pixel). */
    static void cursorTo(int x, int y) throws InterruptedException {
        for (int i = 0; i < 40 && (game.cursorX != x * 22 || game.cursorY != y * 22); i++)
            press(game.cursorX < x * 22 ? RIGHT : game.cursorX > x * 22 ? LEFT : game.cursorY < y * 22 ? DOWN : UP);
        assertEquals(x * 22 + "," + y * 22, game.cursorX + "," + game.cursorY);
    }
}
