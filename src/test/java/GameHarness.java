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
        game.keyReleased(key);
        Thread.sleep(150);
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
        IdPool menu = game.bgLayer;
        for (int i = 0; i < menu.size && menu.ids[menu.cursor] != id; i++)
            press(DOWN);
        assertEquals(id, menu.ids[menu.cursor]);
        press(FIRE);
    }
}
