/*
 * Runs the game on its own thread. About every 62 ms, while the canvas is visible, it reads key
 * state, advances battle logic, renders and repaints. Key callbacks set and clear bits in one
 * shared mask, heldKeys, using the parallel keyCodes and bitMasks tables. handleInput compares that
 * mask with lastKeys to find newly pressed and newly released keys. It dispatches them on
 * screenState, or on transitionPhase while a transition is active, and most branches move to
 * another numbered screen through changeState. Reaching screen state 10 stops the loop and
 * destroys the MIDlet.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Each entry pairs with the bitMasks entry at the same index, so both arrays must keep the
     * same length and order. A character digit and a negative device code can share a bit, so
     * either key sets the same action.
     */
    public int[] keyCodes = {'4', -3, '6', -4, '2', -1, '8', -2, '5',
            -5, '1', '3', '7', '9', -6, -7, '#', '*', '0', -11};
    /**
     * The four corner keys combine two direction bits. For example, '1' maps to 5 (1|4) and '9'
     * maps to 10 (2|8), so one corner press counts as both of its directions. The highest value,
     * 0x400, still fits in the short mask.
     */
    public int[] bitMasks = { 1, 1, 2, 2, 4, 4, 8, 8, 16, 16, 5, 6, 9, 10, 32, 64, 128, 256, 512, 1024 };
    /**
     * Bitmask of keys currently held. keyPressed ORs bits in and keyReleased clears them;
     * handleInput reads it once per frame.
     */
    public short heldKeys;
    /**
     * Copy of heldKeys taken at the start of the last handleInput pass in which the mask changed.
     * Press and release edges are measured against it.
     */
    public short lastKeys;
    /**
     * While true, run still loops and sleeps but renders no frames. pause and hideNotify set it;
     * resume clears it.
     */
    public boolean paused;
    /**
     * Timestamp taken at the top of every loop pass and compared against nextFrameTime.
     */
    public static long clockMillis;
    /**
     * Earliest time the next frame may run, set 62 ms past the time the current frame started.
     */
    public long nextFrameTime;
    public Thread thread = null;
    /**
     * Loop exit flag. start clears it and reaching screen state 10 sets it, after which run
     * returns at the end of its current pass.
     */
    public boolean stopped;
    /**
     * Seeded from the clock, so each run gives a different sequence; randomInt is the only reader
     * shown.
     */
    public Random random = new Random(System.currentTimeMillis());
    public IdPool pauseMenu;
    public IdPool actionMenu;
    public IdPool activeMenu;
    public IdPool titleMenu;
    public IdPool infoMenu;
    public IdPool gameMenu;
    public IdPool difficultyMenu;
    public IdPool optionsMenu;
    public IdPool campMenu;
    public IdPool itemMenu;
    public IdPool partyMenu;
    public boolean keepMenuCursor;
    public IdPool currentMenu;
    public int menuX;
    public int menuY;
    public boolean dirty;
    public int markerCount;
    /**
     * Stack of up to 10 cells filled by tracePath and tracePathStep, with markerCount as its top
     * index; entry 0 is the target cell and later entries climb back toward the moving unit.
     */
    public final byte[][] markers = new byte[10][2];
    public int reachDepth;
    public Unit player;
    /**
     * Two inclusive distance bands, one per row, with the low bound at [0] and the high bound at
     * [1]; loadDamageRange fills them and markReachable tests Manhattan distances against them.
     */
    public final byte[][] rangeBands = new byte[2][2];
    /**
     * Maps loop index 0 and 1 to slot 0 and slot 1 in the state 56 target check.
     */
    public final byte[] rangeSlots = { 0, 1 };
    public Unit[] units;
    /**
     * loadLevel fills this with byte pairs from the level file and counts them in startCellCount, so a
     * level may list at most 8 pairs.
     */
    public final byte[][] startCells = new byte[8][2];
    /**
     * Counts the startCells entries set by loadLevel, and also serves as the cap on deployedCount that
     * markPieceState passes to updatePieceColor.
     */
    public int startCellCount;
    /**
     * Indices into units that screen 59 cycles through with targetIndex, wrapping back to 0 at
     * targetCount.
     */
    public byte[] targetIds;
    public int targetCount;
    public int targetIndex;
    /**
     * Index into units of the chosen unit, or -1 for none. Screen 29 fills it through
     * findNextIdleUnit, and cancelUnitMove resets it to -1.
     */
    public int selectedIndex;
    public int actionIndex;
    public Unit defender;
    public Unit attacker;
    /**
     * One entry per piece id, where the id is a menu item id minus 35; the value 10526880 means
     * unmarked, and anything else means marked.
     */
    public int[] partyColors = new int[13];
    /**
     * Number of partyColors entries currently marked; setAllColors zeroes it and updatePieceColor
     * keeps it in step with each toggle.
     */
    public int deployedCount;
    public final int[] typeIconOrder = { 4, 1, 8, 2 };
    /**
     * Rows are indexed by type or effect id. Byte 6 is the countdown length (0 means the effect
     * does not expire), byte 8 is the number of bonus pairs, and those pairs start at byte 9.
     */
    public byte[][] abilityTable = new byte[0][];
    public final byte[] dirIds = { 4, 5 };
    /**
     * Holds 2-byte entries {typeId, remaining count}; addToQueue reuses an entry whose count has
     * reached 0 before it appends a new one.
     */
    public Vector cardPool;
    /**
     * Pool of spare 2-byte buffers that obtainBuffer takes from the front before it allocates.
     */
    public final Vector spareBuffers = new Vector<>();
    public final byte[][] pieceTemplates = { { 76, 1, 4, 28, 2, 0, 1, 1, 2, 1 },
            { 69, 2, 4, 28, 1, 0, 1, 1, 3, 10 }, { 78, 3, 10, 14, 2, 1, 1, 1, 1, 1 },
            { 22, 4, 10, 16, 1, 1, 1, 1, 6, 2 }, { 77, 5, 4, 28, 3, 0, 1, 1, 0, 1 },
            { 70, 6, 4, 28, 1, 2, 1, 1, 7, 5 }, { 26, 7, 4, 30, 1, 0, 1, 1, 15, 20 },
            { 80, 8, 11, 21, 2, 0, 1, 1, 14, 1 }, { 41, 9, 4, 28, 1, 0, 0, 0 }, { 68, 10, 0, 0, 1, 0, 0, 0 },
            { 79, 11, 0, 0, 0, 0, 0, 0 }, { 0, 9, 4, 28, 1, 1, 0, 0 } };
    public final byte[][] pieceInfo = new byte[20][4];
    /**
     * Number of pieceInfo rows in use, read unsigned from the level file, so it must not exceed the
     * 20 rows of pieceInfo.
     */
    public static int pieceCount;
    /**
     * First index comes from pixelToCell of a horizontal cursor coordinate and second from
     * pixelToCell of a vertical one. Element [1] holds a unit index, and -1 or another
     * negative value means no unit.
     */
    public byte[][][] mapCells;
    public final byte[][] terrainTable = { { 0, 1 }, { -1, 2 }, { 3, 3 }, { 0, 1 }, { 0, 127 },
            { 0, 1 }, { 0, 1 }, { 1, 2 }, { 0, 127 }, { 0, 127 } };
    public final byte[] cellMods = { 2, 0, 0, 6, 0 };
    /**
     * Added to every terrain byte as loadLevel reads it.
     */
    public static int levelOffset = 0;
    public final byte[][] squadPairs = { { 0, 1 }, { 0, 2 }, { 1, 2 } };
    public long cursorFrameTime;
    public byte cursorFrame;
    public byte cursorFrameStep = 1;
    /**
     * Used by loadCurrentLevel as the level number to load.
     */
    public int levelNumber;
    public int gameSaveLevel;
    public int backupSaveLevel;
    public int playerSaveLevel;
    public byte actionCode;
    public byte pendingCommand;
    public boolean autoStart;
    /**
     * Code of the active screen, which selects the branch in handleInput.
     */
    public short screenState;
    /**
     * State that the shared tab handler in handleInput returns to when the back keys are used.
     */
    public short returnState;
    public short nextState;
    public int difficulty;
    public boolean soundEnabled;
    public boolean musicEnabled;
    public boolean vibrationEnabled;
    public boolean tipsEnabled;
    public Player2[] squads;
    public final int[] barThresholds = { 29, 35, 32, 38 };
    /**
     * resetGame sets this to -1 and loadLevel sets it to 0; capturePiece adds captured pieces to
     * this squad.
     */
    public int activeSquad;
    public int turnNumber;
    public static final byte[] opLengths = { 5, 1, 3, 0, 0, 2, 2, 2, 1, 2, 1 };
    public static final byte[][] scriptData = new byte[2][255];
    public int spawnedCount;
    public int scriptPos;
    public byte[] opArgs = new byte[6];
    public int scriptBank;
    public static GameCanvas instance;
    public Image[] backgrounds;
    public Image banner;
    public Image backBuffer;
    public Image tileSheet;
    /**
     * bufferImages[mapBufferIndex] is the layer drawTileRegion paints into, while the other slot
     * is the frame renderFrame composes and paint copies to the display.
     */
    public Image[] bufferImages = new Image[2];
    public Graphics[] bufferGraphics = new Graphics[2];
    public int mapBufferIndex;
    public int drawnViewX;
    public int drawnViewY;
    public int viewX;
    public int viewY;
    /**
     * Cursor position in board pixels: drawCursor subtracts viewX from cursorX and viewY
     * from cursorY.
     */
    public int cursorX;
    public int cursorY;
    public int focusX;
    public int focusY;
    /**
     * Map size in cells; mapWidth and mapHeight are these times 22.
     */
    public short mapCols;
    public short mapRows;
    public short mapWidth;
    public short mapHeight;
    /**
     * Largest camera offset: the board size minus the screen size, which is negative when the map
     * is smaller than the screen.
     */
    public short maxViewX;
    public short maxViewY;
    /**
     * Milliseconds between cursor steps while a direction is held; stepCursor shrinks it by 25 per
     * step down to 5 and resets it to 180 once no direction is held.
     */
    public long moveInterval;
    public long lastStepTime;
    /**
     * Set to the still-held key mask whenever keys are released on screens 29 or 501.
     */
    public short heldDirections;
    public int detailRow;
    public int levelBonusRow;
    public int levelUpEntry;
    public int goldRow;
    public int numberRow;
    public int effectRow;
    public int hpRow;
    public byte battleSpeed;
    /**
     * attackUnits puts the attacker in slot 0 and the target in slot 1; actorAlive[1] is true only
     * when the target gets a counter-attack.
     */
    public final Unit[] actors = new Unit[2];
    public final boolean[] actorAlive = new boolean[2];
    public long broadcastTime;
    public byte battleAction;
    /**
     * Set by prepareBattle when the leftUnit's stats[3] is 0; only then does the impact frame
     * compute weaponSkillGain and armourSkillGain.
     */
    public boolean leftIsPlayer;
    public int weaponSkillGain;
    public int armourSkillGain;
    public int weaponSkillStat;
    public long blinkTime;
    public boolean blinkOn = true;
    /**
     * Raised on an impact frame; paintScene then fills the screen white once, clears it and may
     * start the shake held in shakeOffset.
     */
    public boolean flashPending = false;
    /**
     * Vertical shake offset applied by paintScene: 1 becomes -1 on the next paint, then 0, so the
     * scene jumps down and up once.
     */
    public byte shakeOffset = 0;
    public short frameRecordStart;
    public short[][][][] animData;
    /**
     * paintSide reads each set as four-byte sprite rectangles (sheet x, sheet y, width, height) at
     * 4*spriteId, followed by three-byte placements (sprite, x, y) that start at
     * battleFrameStart[set]. This is the layout readBlock returns.
     */
    public byte[][] battleSprites = new byte[10][];
    public short[] battleFrameStart = new short[10];
    public short[][][][] frameData;
    public int[][][] attackAnims = {
            { { 100, 0, 10 }, { 9, 1, 6 }, { 2, 2, 10 }, { 0, 3, 10 } },
            { { 1, 0, 10 }, { 9, 1, 6 }, { 3, 2, 10 }, { 0, 3, 10 }, { 101, 4, 10 } },
            { { 4, 0, 8 }, { 100, 1, 10 }, { 9, 2, 6 }, { 2, 3, 10 } },
            { { 4, 0, 8 }, { 9, 1, 6 } }, { { 0, 0, 10 }, { 9, 1, 6 }, { 3, 2, 10 } }, { { 6, 0, 2 } },
            { { 7, 0, 4 } }, { { 1, 0, 10 }, { 0, 1, 10 }, { 101, 2, 10 } },
            { { 4, 0, 8 }, { 9, 1, 6 }, { 3, 2, 10 }, { 0, 3, 10 } },
            { { 1, 0, 10 }, { 100, 1, 10 }, { 9, 2, 6 }, { 2, 3, 10 }, { 101, 4, 10 } } };
    /**
     * Holds the current wait in milliseconds set by setDelay; updateBattle acts on its timed
     * switch only after clockMillis - broadcastTime exceeds it.
     */
    public int actionDelay;
    public byte sideGap;
    public Image[] unitImages;
    public short[][] sideState = new short[2][6];
    public int activeSide;
    public byte[] sideDamage = new byte[2];
    public Unit leftUnit;
    public Unit rightUnit;
    public int[] sideClass = new int[2];
    public boolean battleStarted;
    public boolean battleEnded;
    public boolean endTurn = false;
    public int battleCountdown;
    /**
     * One Vector per card type, created by initLists; addToList picks the list from abilityTable
     * column 0, so that value must lie in 0..9.
     */
    public Vector[] stockLists = new Vector[10];
    public Vector[] shopLists = new Vector[10];
    public Vector[] activeLists;
    /**
     * On screens 510 and 511, a value of 509 turns the select key into slot assignment. It is also
     * the state restored by the back keys there.
     */
    public short listReturnState;
    public int selectedSlot;
    public short[][][] screenLayouts = new short[0][][];
    /**
     * Bonus indices that fillForecast shows in label rows 0, 1 and 2, in this order.
     */
    public final int[] forecastBonusIds = { 3, 5, 4 };
    public byte[] shopData = new byte[0];
    /**
     * Indexed by abilityTable column 0; index 8 gives -1, and fillGear replaces that with a fixed
     * icon.
     */
    public short[] iconCodes = new short[] { 57, 43, 56, 44, 45, 42, 49, 46, -1, 55 };
    public short gold = 0;
    public byte[] pieceCountsByType = new byte[8];
    public byte territoryRowCount;
    public int optionCount;
    public int listCursor;
    public int listScrollTop;
    public int listCategory;
    public int focusedUnit;
    public int unitTab;
    public int territorySide;
    public boolean listChanged;
    public byte restoreTokens;
    public int[] palette = { 16777215, 16776960, 16601425, 4521800, 10066329, 5341949, 12085244, 16748871, 2170137,
            11695415, 10502410 };
    /**
     * Base image index per sprite level; drawSprite adds the variant to it.
     */
    public final int[] spriteImageBase = { 81, 84, 87, 90, 93, 96, 99, 102, 103, 104, 105 };
    /**
     * Per-level sprite data: rectangles of four unsigned bytes (x, y, width, height) at rect*4,
     * and frame records of three bytes (rect index, dx, dy) starting at spriteFrameStart[level].
     */
    public byte[][] spriteData = new byte[11][];
    public short[] spriteFrameStart = new short[11];
    public int winConditionCount;
    public int loseConditionCount;
    public final byte[][] winConditions = new byte[8][25];
    public final byte[][] loseConditions = new byte[8][25];
    public boolean levelDecided;
    public byte[][][] paletteSets = new byte[7][3][];
    /**
     * Shared by every image load, so each load overwrites the bytes of the previous one; frameSize
     * holds the length of the latest read.
     */
    private byte[] scratchBuf = new byte[12300];
    private static int frameSize;
    /**
     * Receives the mode-1 chunks in loadImages and is released once the palettes have been copied
     * out of it.
     */
    private byte[] paletteBuf = new byte[130];
    private static int paletteLength;
    public int[] imageDataStart = new int[10];
    /**
     * Scratch row for mirrorRows, so an image row may be at most 120 bytes wide.
     */
    private byte[] rowBuf = new byte[120];
    private int panelTextId;
    private int panelDefense;
    private int panelDodge;
    private int terrainPanelX;
    private int unitPanelX;
    private byte[] tipShown;
    private short lastTipIndex;
    private static short stateAfterSave;
    public String saveName;
    public RecordStore recordStore;
    public short animStartX;
    public short animStartY;
    public short animEndY;
    public short animRow;
    public short animCol;
    public short animEndX;
    public short animWidth;
    public short animHeight;
    /**
     * While nonzero, key presses go to the transition switch instead of the screen switch, and
     * held-key scrolling and release handling are skipped.
     */
    public short transitionPhase;
    private short stateAfterDialog = -1;
    public int messageText;
    public int messageIcon;
    public int messageHalfHeight;
    public short confirmState;
    public short cancelState;
    public int leftHint = -1;
    public int rightHint = -1;
    /**
     * Advanced once per drawMap call and cycles 0, 1, 2 to step the flag animation frames.
     */
    public int flagFrame = 0;
    /**
     * 22x22 pixel arrays, 484 entries, built in loadBitmaps; each pixel sits at i + j * 22.
     */
    public int[] dimOverlay;
    public int[] moveOverlay;
    public int[] reachOverlay;
    /**
     * drawImage anchor combinations from Graphics, for example 20 is TOP|LEFT and 3 is
     * VCENTER|HCENTER; bits 8 and 32 are also tested by drawSprite to flip offsets.
     */
    public int[] anchors = { 4, 8, 1, 20, 24, 36, 40, 3 };
    public byte loadingStage = 0;
    public int moveSoundId = -1;
    public boolean musicPlaying;
    public boolean soundStartedThisFrame;
    /**
     * Indexed by currentSound. Slot 13 is restarted every frame while musicPlaying is true.
     */
    public Player[] players = new Player[16];
    public int currentSound = 0;
    public int iconBase;
    public int glyphGap = 1;
    /**
     * Together with entryRows, maps a cell id to the textBytes row it writes into, as in
     * entryRows[entryStart[153] + 2].
     */
    public short[] entryStart;
    public short[] entryRows;
    public byte[] entryLength;
    /**
     * rowStart[row] is the textBytes offset where that text row begins; every writer adds its own
     * position to it.
     */
    public short[] rowStart;
    public byte[] rowLength;
    public byte[] textBytes;
    public byte controlCode;
    public int[] textColors;
    public short textEntryCount;
    public short textRowCount;
    /**
     * Shared scratch buffer for digits; drawNumber and writeNumber clear it before each use.
     */
    public static StringBuffer digitBuffer;
    public short[] glyphStrokeStart;
    public byte[] glyphStrokes;
    public byte[] glyphWidths;

    /**
     * Starts the loop thread before switching to full screen, entering state 20 and showing the
     * canvas. Any exception is swallowed, so a caller gets no sign that a step failed.
     */
    public final void start() {
        try {
            thread = new Thread(this);
            thread.start();
            stopped = false;
            this.setFullScreenMode(true);
            changeState((short) 20);
            Display.getDisplay(GM.instance).setCurrent(this);
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Clears paused so run resumes frames on its next pass, and sets dirty as the page-scroll
     * handler also does.
     */
    public final void resume() {
        paused = false;
        dirty = true;
    }

    /**
     * Stops the music as well as frames, so sound does not keep playing while the canvas is
     * hidden.
     */
    public final void pause() {
        paused = true;
        stopMusic();
    }

    /**
     * MIDP calls this when the canvas leaves the screen, and showNotify when it returns, so
     * visibility drives pause and resume.
     */
    public final void hideNotify() {
        pause();
    }

    public final void showNotify() {
        resume();
    }

    /**
     * Polls every 50 ms but runs a frame only once the clock reaches nextFrameTime. With a frame
     * at t=0, nextFrameTime becomes 62; the pass near t=50 is skipped and the one near t=100 runs.
     * So frames usually come about every 100 ms plus work time.
     */
    public final void run() {
        while (!stopped) {
            // Stored in a static field so the time is shared by everything that runs in this pass.
            clockMillis = System.currentTimeMillis();
            // The deadline is checked before the pause flag is cleared or set, so after resume a
            // frame runs on the first pass whose clock has passed the old deadline.
            if (clockMillis >= nextFrameTime && !paused) {
                // The next deadline counts from the start of this frame, not its end, so long
                // frame work shortens the wait that follows.
                nextFrameTime = clockMillis + 62L;
                soundStartedThisFrame = false;
                // State 10 ends the game. The flag stops the loop after this pass's sleep, music
                // is stopped, and the thread reference is dropped before the MIDlet asks to be
                // destroyed.
                if (GameCanvas.this.screenState == 10) {
                    stopped = true;
                    stopMusic();
                    thread = null;
                    GM.instance.notifyDestroyed();
                } else {
                    // Keep background track 13 running while music is on
                    if (currentSound == 13 && musicPlaying) {
                        // Under the MMAPI, start on a Player that is already started has no
                        // effect, so this only resumes track 13 when it has stopped. Failures are
                        // ignored so the frame still runs.
                        try {
                            players[currentSound].start();
                        } catch (Exception e) {
                        }
                    }

                    // Input is read first so battle logic and drawing in the same frame see the
                    // new state. serviceRepaints then blocks until the repaint has been painted.
                    handleInput();
                    runStateMachine();
                    renderFrame();
                    repaint();
                    serviceRepaints();
                }
            }
            try {
                // Runs on every pass, including paused passes and passes that skip a frame, so a
                // paused loop still wakes every 50 ms.
                Thread.sleep(50L);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Picks the unit for the detail screen: first the unit in the map cell under the cursor, then,
     * if that cell is empty, the first member of squads[0]. It then opens screen 506.
     */
    private void openUnitDetails() {
        // Same cell lookup as the select handler on screen 29: the horizontal coordinate gives the
        // first index and the vertical one the second.
        this.focusedUnit = this.mapCells[pixelToCell(cursorX)][pixelToCell(cursorY)][1];
        // A negative id means the cell holds no unit.
        if (this.focusedUnit < 0)
            this.focusedUnit = GameCanvas.this.squads[0].indices[0];
        changeState((short) 506);
    }

    /**
     * Unknown key codes fall through the loop and change nothing. Each known code appears once, so
     * the scan direction does not matter.
     */
    public final void keyPressed(int keyCode) {
        for (int i = this.keyCodes.length - 1; i >= 0; i--) {
            if (keyCode == this.keyCodes[i]) {
                // ORing lets several held keys build up in one mask. For example, holding '4' (1)
                // and '2' (4) gives 5.
                heldKeys |= this.bitMasks[i];
                return;
            }
        }
    }

    /**
     * Clears the whole mask of the released key. Releasing '1' (5) while '4' (1) is still held
     * leaves 5 & ~5 = 0, so bit 1 is gone too.
     */
    public final void keyReleased(int keyCode) {
        for (int i = this.keyCodes.length - 1; i >= 0; i--) {
            if (keyCode == this.keyCodes[i]) {
                heldKeys &= ~this.bitMasks[i];
                return;
            }
        }
    }

    // Key input -> state machine
    private void handleInput() {
        // Held up/down keys scroll the page on screens 62 and 63
        if (this.heldKeys != 0 && this.transitionPhase == 0) {
            switch (this.screenState) {
                case 62:
                case 63:
                    if ((this.heldKeys & 4) != 0) {
                        if (--this.animStartX < this.animStartY) {
                            this.animStartX = this.animStartY;
                        }
                    } else {
                        // With neither bit 4 nor bit 8 held, nothing changes and the page is not
                        // redrawn.
                        if ((this.heldKeys & 8) == 0) {
                            break;
                        }
                        if (++this.animStartX > this.animEndY) {
                            this.animStartX = this.animEndY;
                        }
                    }
                    // Runs even when the clamp left the value unchanged, so the same page is shown
                    // again.
                    dirty = true;
                    skipLines(this.animStartX);
                    break;
                default:
                    break;
            }
        }
        // The rest runs only when the mask differs from the last snapshot, so a steady hold yields
        // one press edge, not one per frame. keyPressed may change heldKeys on the event thread
        // meanwhile, so the pass works on one copy of it and a later press shows on the next pass.
        short keys = this.heldKeys;
        if (this.lastKeys != keys) {
            handled: {
                // Keys newly pressed since the last tick
                short pressed;
                // Keeps bits that are set now but were clear before. With lastKeys=0x1 and
                // heldKeys=0x11, the XOR gives 0x10 and the AND with heldKeys keeps 0x10.
                if ((pressed = (short) ((this.lastKeys ^ keys) & keys)) != 0) {
                    // During a transition every press goes to the transition's own handling; the
                    // screen handlers are not reached.
                    if (this.transitionPhase != 0) {
                        switch (this.transitionPhase) {
                            case 1:
                            case 5:
                                // In phases 1 and 5, 0x20 finishes the step. Only a lone press of
                                // exactly 4 steps back, so a corner key (5 or 6) does not match
                                // it. Stepping back first resets a nonzero animCol, and only after
                                // that lowers animStartX, clamped at animStartY.
                                if ((pressed & 0x20) != 0) {
                                    closeDialog();
                                    break;
                                }
                                if (pressed == 4) {
                                    if (this.animCol > 0) {
                                        this.animCol = 0;
                                        break;
                                    }
                                    this.animStartX--;
                                    if (this.animStartX < this.animStartY) {
                                        this.animStartX = this.animStartY;
                                    }
                                    break;
                                }
                                // Steps forward on a lone 8 or on any press that includes 0x40.
                                // Other presses do nothing.
                                if (pressed != 8 && (pressed & 0x40) == 0) {
                                    break;
                                }
                                // While animRow is non-negative, forward copies it into animCol
                                // instead of advancing animStartX.
                                if (this.animRow >= 0) {
                                    this.animCol = this.animRow;
                                    break;
                                }
                                // Advances one page and resets animCol to 0 for the new page.
                                this.animStartX++;
                                if (this.animStartX > this.animEndY) {
                                    this.animStartX = this.animEndY;
                                    // Moving past animEndY clamps back to it and finishes the
                                    // step, so forward on the last page closes the transition.
                                    closeDialog();
                                    break;
                                }
                                this.animCol = 0;
                                break;
                            // Phase 2 finishes on any newly pressed key.
                            case 2:
                                closeDialog();
                                break;
                            // Phase 3 finishes only on 0x40 and ignores every other key.
                            case 3:
                                if ((pressed & 0x40) != 0) {
                                    closeDialog();
                                }
                                break;
                            // Phase 4 goes to cancelState on 0x40 or to confirmState on 0x20. Either
                            // way the new state is set before closeDialog runs.
                            case 4:
                                if ((pressed & 0x40) != 0) {
                                    changeState(this.cancelState);
                                    closeDialog();
                                    break;
                                }
                                if ((pressed & 0x20) != 0) {
                                    changeState(this.confirmState);
                                    closeDialog();
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Almost every case ends with break handled, which skips the shared tab
                        // block below. Only 506, and 509 when it does not exit, reach that block
                        // with a plain break.
                        switch (this.screenState) {
                            // Any newly pressed key moves from screen 26 to 60.
                            case 26:
                                changeState((short) 60);
                                break handled;
                            // The cursor, selection and menu keys act only while activeSquad is 0.
                            // 0x40 is handled for any squad. The tests below do not exclude each
                            // other, so one press mask can trigger more than one of them.
                            case 29:
                                if (this.activeSquad == 0) {
                                    // Gets the full held mask rather than just the new presses, so
                                    // keys held from before still count.
                                    this.setDirection(this.heldKeys);
                                    if ((pressed & 0x80) != 0) {
                                        changeState((short) 513);
                                    }
                                    // Clears tile layer 3 with -1 before leaving for screen 65.
                                    if ((pressed & 0x20) != 0) {
                                        this.fillTileLayer(3, (byte) -1);
                                        changeState((short) 65);
                                    }
                                    // Clears layer 3, then tests the unit under the cursor.
                                    // computeRange runs for any unit whose stats[25] equals
                                    // stats[30], but the unit is selected and screen 501 opened
                                    // only if its stats[3] also equals activeSquad. recenterView
                                    // runs in every case.
                                    if ((pressed & 0x10) != 0) {
                                        this.fillTileLayer(3, (byte) -1);
                                        int col = pixelToCell(this.cursorX);
                                        int row = pixelToCell(this.cursorY);
                                        byte unitId;
                                        if ((unitId = this.mapCells[col][row][1]) != -1
                                                && this.units[unitId].stats[25] == this.units[unitId].stats[30]) {
                                            this.computeRange(this.units[unitId]);
                                            if (this.units[unitId].stats[3] == this.activeSquad) {
                                                this.selectedIndex = unitId;
                                                changeState((short) 501);
                                            }
                                        }
                                        this.recenterView();
                                    }
                                    if ((pressed & 0x100) != 0) {
                                        changeState((short) 30);
                                    }
                                    if ((pressed & 0x200) != 0) {
                                        openUnitDetails();
                                    }
                                }
                                // With autoStart set, 0x40 calls advanceTurn. Otherwise it cycles
                                // to an idle unit: the search starts at 0 when nothing is
                                // selected, and the current selection is kept when
                                // findNextIdleUnit returns -1. For a nonzero activeSquad it sets
                                // endTurn instead.
                                if ((pressed & 0x40) != 0) {
                                    if (this.activeSquad == 0) {
                                        if (this.autoStart) {
                                            advanceTurn();
                                        } else {
                                            this.fillTileLayer(3, (byte) -1);
                                            if (this.selectedIndex == -1) {
                                                this.selectedIndex = this.findNextIdleUnit(0);
                                            } else {
                                                int next;
                                                if ((next = this.findNextIdleUnit(this.selectedIndex)) != -1) {
                                                    this.selectedIndex = next;
                                                }
                                            }
                                            if (this.selectedIndex != -1) {
                                                // The unit's col goes first and its row
                                                // second, the same order used
                                                // for cursor lookups in mapCells.
                                                this.setViewTarget(pixelToCell(this.units[this.selectedIndex].posX),
                                                        pixelToCell(this.units[this.selectedIndex].posY));
                                            }
                                        }
                                    } else {
                                        this.endTurn = true;
                                    }
                                }
                                break handled;
                            case 30:
                                // Returns to 29 on a new 0x40 or 0x100 press, or on any mask
                                // change while 0x400 is held, because that bit is read from the
                                // held mask.
                                if ((pressed & 0x40) == 0 && (pressed & 0x100) == 0 && (this.heldKeys & 0x400) == 0) {
                                    break handled;
                                }
                                changeState((short) 29);
                                break handled;
                            case 35:
                                if ((pressed & 0x40) != 0) {
                                    this.endTurn = true;
                                }
                                break handled;
                            // 0x10 ends the turn only for squad 0, and 0x40 ends it for any squad.
                            // Once endTurn is set, even from an earlier frame, rightHint is reset
                            // to -1.
                            case 55:
                                if (this.activeSquad == 0 && (pressed & 0x10) != 0) {
                                    this.endTurn = true;
                                }
                                if ((pressed & 0x40) != 0) {
                                    this.endTurn = true;
                                }
                                if (this.endTurn) {
                                    this.rightHint = -1;
                                }
                                break handled;
                            // These screens pass only the newly pressed bits to handleMenuKey and do
                            // no other handling here.
                            case 56:
                            case 57:
                            case 58:
                            case 60:
                            case 61:
                            case 65:
                            case 66:
                            case 67:
                            case 68:
                            case 75:
                            case 502:
                            case 507:
                            case 508:
                            case 518:
                                this.handleMenuKey(pressed);
                                break handled;
                            // Back (0x40 press or held 0x400) goes to 56. Any of the four
                            // direction bits moves to the next target, wrapping: with targetCount
                            // 3, index 2 becomes 3 and then 0. The view is centred on that target
                            // with 22. 0x10 goes to 503 when the selected unit is not idle and
                            // attacks at once when it is.
                            case 59:
                                if ((pressed & 0x40) != 0 || (this.heldKeys & 0x400) != 0) {
                                    changeState((short) 56);
                                }
                                if ((pressed & 0xf) != 0) {
                                    if (++this.targetIndex >= this.targetCount) {
                                        this.targetIndex = 0;
                                    }
                                    Unit target = this.units[this.targetIds[this.targetIndex]];
                                    this.centerOn(target.posX, target.posY, 22);
                                }
                                if ((pressed & 0x10) != 0) {
                                    if (!this.units[this.selectedIndex].isRanged()) {
                                        changeState((short) 503);
                                    } else {
                                        this.attackUnits(this.selectedIndex, this.targetIds[this.targetIndex],
                                                this.actionIndex);
                                    }
                                }
                                break handled;
                            // Leaves for 60 when 0x10, 0x40 or 0x400 is in the held mask. The
                            // check runs only on frames where the mask changed.
                            case 62:
                            case 63:
                                if ((this.heldKeys & 0x10) == 0 && (this.heldKeys & 0x40) == 0
                                        && (this.heldKeys & 0x400) == 0) {
                                    break handled;
                                }
                                changeState((short) 60);
                                break handled;
                            // Tests the held mask, so 0x40 still counts if it was held before some
                            // other key changed.
                            case 100:
                                if ((this.heldKeys & 0x40) != 0) {
                                    this.battleSpeed = 6;
                                    this.rightHint = -1;
                                }
                                break handled;
                            // Only a nonzero activeSquad can end the turn from this screen.
                            case 160:
                                if (this.activeSquad != 0 && (pressed & 0x40) != 0) {
                                    this.endTurn = true;
                                }
                                break handled;
                            // Back keys return to 29 and all other keys are ignored.
                            case 210:
                                if ((pressed & 0x40) == 0 && (this.heldKeys & 0x400) == 0) {
                                    break handled;
                                }
                                changeState((short) 29);
                                break handled;
                            // The held mask steers the cursor. Back sends command 0 to the
                            // selected unit, clears layer 3 and returns to 29, but keeps
                            // selectedIndex, unlike cancelUnitMove. 0x10 moves the unit to the
                            // cursor cell only if canEnterTile allows it.
                            case 501:
                                this.setDirection(this.heldKeys);
                                if ((pressed & 0x40) != 0 || (this.heldKeys & 0x400) != 0) {
                                    this.units[this.selectedIndex].setMode((short) 0);
                                    this.fillTileLayer(3, (byte) -1);
                                    changeState((short) 29);
                                }
                                if ((pressed & 0x10) != 0) {
                                    int col = pixelToCell(this.cursorX);
                                    int row = pixelToCell(this.cursorY);
                                    if (this.canEnterTile(this.units[this.selectedIndex], col, row)) {
                                        this.moveUnit(this.units[this.selectedIndex], col, row);
                                    }
                                }
                                break handled;
                            // 0x20 or 0x10 carries out the attack on the current target. Only when
                            // neither is pressed do the back keys return to 59.
                            case 503:
                                if ((pressed & 0x20) == 0 && (pressed & 0x10) == 0) {
                                    if ((pressed & 0x40) == 0 && (this.heldKeys & 0x400) == 0) {
                                        break handled;
                                    }
                                    changeState((short) 59);
                                    break handled;
                                }
                                this.attackUnits(this.selectedIndex, this.targetIds[this.targetIndex], this.actionIndex);
                                break handled;
                            // Falls out of the switch into the shared tab handling below.
                            case 506:
                                break;
                            // Back goes to 508. 0x10 opens the slot menu only on tab 0 (unitTab
                            // 0). Any other press falls out to the shared tab handling.
                            case 509:
                                if ((pressed & 0x40) == 0 && (this.heldKeys & 0x400) == 0) {
                                    if ((pressed & 0x10) != 0 && this.unitTab == 0) {
                                        this.showSlotMenu(this.listCursor);
                                        break handled;
                                    }
                                    break;
                                }
                                changeState((short) 508);
                                break handled;
                            // 0x20 switches 511 to 510, and 510 switches to 511 on the same key,
                            // so that key toggles between the two lists.
                            case 511:
                                if ((pressed & 0x20) != 0) {
                                    changeState((short) 510);
                                    break handled;
                                }
                                // falls through to the shared list handling of 510
                            case 510:
                                if ((pressed & 0x40) == 0 && (this.heldKeys & 0x400) == 0) {
                                    if ((pressed & 0x20) != 0) {
                                        changeState((short) 511);
                                        break handled;
                                    }
                                    if ((pressed & 0x10) != 0) {
                                        // Acts only when the current group has entries and its row
                                        // in screenLayouts[5] has 0 in column 5. The row is listCursor
                                        // minus listScrollTop: with listScrollTop 4 and listCursor 6 it
                                        // reads row 2.
                                        if (this.activeLists[this.listCategory].size() > 0
                                                && this.screenLayouts[5][this.listCursor - this.listScrollTop][5] == 0) {
                                            // The card's pool index is looked up before the entry
                                            // is removed from the list. On 511 removeCost runs
                                            // instead of takeFromList.
                                            if (this.listReturnState == 509) {
                                                // Vector.lastIndexOf compares with equals, which for
                                                // arrays means the same object, so the entry must be
                                                // the very array held in cardPool.
                                                short cardId = (short) this.cardPool.lastIndexOf(
                                                        this.peekFromList(this.activeLists, this.listCategory, this.listCursor));
                                                if (this.screenState == 511) {
                                                    this.removeCost();
                                                } else {
                                                    this.takeFromList(this.activeLists, this.listCategory, this.listCursor);
                                                }
                                                // Entry 252 swaps: the card at slot selectedSlot goes
                                                // back to stockLists before the new one is set.
                                                // Entry 250 overwrites the slot without returning
                                                // the old card.
                                                if (this.itemMenu.ids[this.itemMenu.cursor] == 252) {
                                                    byte[] oldSlot = this.units[this.focusedUnit].slots[this.selectedSlot];
                                                    this.units[this.focusedUnit].equipSlot(this.selectedSlot, cardId);
                                                    this.addToList(this.stockLists, this.cardPool.lastIndexOf(oldSlot));
                                                } else if (this.itemMenu.ids[this.itemMenu.cursor] == 250) {
                                                    this.units[this.focusedUnit].equipSlot(this.selectedSlot, cardId);
                                                }
                                                changeState((short) 509);
                                            } else if (this.screenState == 510) {
                                                // On 510 a card that is not free asks for its cost.
                                                // On 511 the else branch asks whether to remove the
                                                // card.
                                                if (!this.isFreeCard(
                                                        this.peekFromList(this.activeLists, this.listCategory, this.listCursor))) {
                                                    this.promptSell();
                                                }
                                            } else {
                                                this.promptBuy();
                                            }
                                        }
                                        break handled;
                                    }
                                    // moveSelection returning true means listCursor moved. The
                                    // visible rows, the damage preview for the new entry and the
                                    // headers are then rebuilt in that order.
                                    if (this.moveSelection(pressed, this.activeLists[this.listCategory].size())) {
                                        this.fillRows(this.activeLists, this.listCategory, this.listScrollTop);
                                        this.fillItemDetail(this.peekFromList(this.activeLists, this.listCategory, this.listCursor));
                                        this.setHeaderRows(this.activeLists);
                                        break handled;
                                    }
                                    // Bits 1 and 2 step listCategory down or up, and selectCategory's
                                    // return value replaces it.
                                    if ((pressed & 1) != 0) {
                                        this.listCategory--;
                                        this.listCategory = this.selectCategory(this.activeLists, this.listCategory);
                                        break handled;
                                    }
                                    if ((pressed & 2) != 0) {
                                        this.listCategory++;
                                        this.listCategory = this.selectCategory(this.activeLists, this.listCategory);
                                    }
                                    break handled;
                                }
                                // Back returns to whatever state listReturnState holds.
                                changeState(this.listReturnState);
                                break handled;
                            // Bits 2 and 1 step the party forward and back. Other keys move the
                            // selection, with territoryRowCount as the entry count, and refresh the row
                            // icon when it moved. Back returns to 29.
                            case 513:
                                if ((pressed & 0x40) == 0 && (this.heldKeys & 0x400) == 0) {
                                    if ((pressed & 2) != 0) {
                                        this.stepTerritorySide(1);
                                        break handled;
                                    }
                                    if ((pressed & 1) != 0) {
                                        this.stepTerritorySide(-1);
                                        break handled;
                                    }
                                    if (this.moveSelection(pressed, this.territoryRowCount)) {
                                        this.showPieceHelp();
                                    }
                                    break handled;
                                }
                                changeState((short) 29);
                                break handled;
                            default:
                                break handled;
                        }
                        // Shared tab handling for screen 506 and the fall-out of 509
                        if ((pressed & 0x200) == 0 && (pressed & 0x40) == 0 && (this.heldKeys & 0x400) == 0) {
                            if ((pressed & 0x20) != 0) {
                                this.focusedUnit = this.nextUnit(this.focusedUnit, this.screenState == 506);
                                this.switchTab(this.unitTab);
                            } else if (this.moveSelection(pressed, this.optionCount)) {
                                // Refreshes the detail for the active tab after the selection
                                // moves. Tab 0 recomputes damage for the slot at listCursor.
                                switch (this.unitTab) {
                                    case 0:
                                        this.fillItemDetail(this.units[this.focusedUnit].slots[this.listCursor]);
                                        break;
                                    case 1:
                                        this.showCategoryHelp();
                                        break;
                                    case 2:
                                        this.showStatHelp();
                                        break;
                                    default:
                                        break;
                                }
                            } else if ((pressed & 1) != 0) {
                                // Tab changes store switchTab's return value, so it decides what
                                // index the requested tab actually gets.
                                this.unitTab = this.switchTab(this.unitTab - 1);
                            } else if ((pressed & 2) != 0) {
                                this.unitTab = this.switchTab(this.unitTab + 1);
                            }
                        } else {
                            changeState(this.returnState);
                        }
                    }
                }
            }
            // Keys released since the last tick
            short released;
            // Keeps bits that were set before but are clear now, and only outside transitions. For
            // example, lastKeys 0x5 and heldKeys 0x1 give released 0x4, and on 29 or 501 heldDirections
            // becomes 1.
            if ((released = (short) ((this.lastKeys ^ keys) & this.lastKeys)) != 0 && this.transitionPhase == 0) {
                switch (this.screenState) {
                    case 29:
                    case 501:
                        this.heldDirections = this.heldKeys;
                        break;
                    default:
                        break;
                }
            }
            // Updated even during transitions, so keys pressed in a transition do not fire again
            // as new presses once it ends.
            this.lastKeys = keys;
        }
    }

    /**
     * Sends command 5 to the selected unit, clears layer 3 and drops the selection before
     * returning to 29. updateState then runs at once in the same call rather than waiting for the
     * next frame.
     */
    public void cancelUnitMove() {
        this.units[this.selectedIndex].setMode((short) 5);
        this.fillTileLayer(3, (byte) -1);
        // Must come after the setMode call above, which still needs this index to reach the
        // unit.
        this.selectedIndex = -1;
        changeState((short) 29);
        this.updateState();
    }

    /*
     * Runs a tile-based tactics game on a fixed 176×220 canvas with 22-pixel cells, and keeps map,
     * unit, squad and menu state in shared fields. loadLevel reads a level resource into the layered
     * mapCells grid, pieceInfo and the squads. indexPieces then indexes the map pieces by cell.
     * Movement cost and defence bonus come from a terrain category looked up in terrainTable, unless a
     * map piece on the cell overrides it. attackUnits wraps its hit, crit and counter rolls between
     * prepareUnit and finishUnitMove, so terrain modifiers are applied only while the rolls run, and
     * then hands the results to startAttack. drawMap renders only the cells the camera can see.
     */
    /**
     * Screen size 176×220 and cell size 22 are written as literals throughout, so camera limits,
     * clipping and the visible cell counts all depend on them together.
     */
    /**
     * An empty slot (-1) or the attacker's own index in stats[0] is never a target. Otherwise the
     * relation between the two squads must equal 0, or 1 for type-5 attackers. Example: a type-5
     * unit in squad 0 may target squad 1 only if squads[0].allied[1] is 1.
     */
    public final boolean canAttackUnit( Unit attacker, byte targetSlot ) {
        if( targetSlot == -1 ) return false;
        if( targetSlot == attacker.stats[ 0 ] ) return false;
        Unit target = units[ targetSlot ];
        int gap = ( attacker.stats[ 4 ] == 5 ) ? 1 : 0;
        return squads[ attacker.stats[ 3 ] ].allied[ target.stats[ 3 ] ] == gap;
    }

    /**
     * Returns false only for a type-5 unit whose skill at offset is 58 or 60, when the target's stat
     * 22 (used as HP in attackUnits) has reached its stat 27.
     */
    public static boolean canAct( Unit unit, Unit target, int offset ) {
        int itemId;
        if( unit.stats[ 4 ] == 5 && ( ( itemId = unit.getItemId( offset ) ) == 58 || itemId == 60 )
                && target.stats[ 22 ] >= target.stats[ 27 ] ) {
            return false;
        }
        return true;
    }

    /**
     * Manhattan distance in cells: units in cells (2,3) and (5,1) are 3 + 2 = 5 apart.
     */
    public static final int distanceBetween( Unit a, Unit b ) {
        return Math.abs( pixelToCell( a.posX ) - pixelToCell( b.posX ) )
             + Math.abs( pixelToCell( a.posY ) - pixelToCell( b.posY ) );
    }

    /**
     * Both range bounds are inclusive, so a bound pair of 1..2 accepts distances 1 and 2 only.
     */
    public final boolean inRange( Unit unit, Unit other, int extra ) {
        int dist = distanceBetween( unit, other );
        return dist >= unit.getItemStat( extra, 0 ) && dist <= unit.getItemStat( extra, 1 );
    }

    /**
     * All 20×20 cells of the layer are written whatever the map size,
     * so mapCells must be at least 20×20.
     */
    public final void fillTileLayer( int layer, byte value ) {
        for( int i = 19; i >= 0; i-- ) {
            for( int idx = 19; idx >= 0; idx-- ) {
                mapCells[ i ][ idx ][ layer ] = value;
            }
        }
    }

    /**
     * Cells outside the map, raw values of 50 or more, and negative raw values (terrain bytes
     * above 127 wrap to negative) all give category 9. Example: raw 30 falls into the ≥28 band and
     * gives 5, whose terrainTable row is {0,1}.
     */
    public final int  getTerrainCategory( int terrainX, int terrainY ) {
        if( !isInBounds( terrainX, terrainY ) ) return 9;
        int raw = mapCells[ terrainX ][ terrainY ][ 0 ];
        return ( raw >= 50 ) ? 9 :
               ( raw >= 47 ) ? 8 :
               ( raw >= 37 ) ? 7 :
               ( raw >= 35 ) ? 6 :
               ( raw >= 28 ) ? 5 :
               ( raw >= 21 ) ? 4 :
               ( raw >= 19 ) ? 3 :
               ( raw >= 10 ) ? 2 :
               ( raw >=  5 ) ? 1 :
               ( raw >=  0 ) ? 0 : 9;
    }

    public final void attackUnits( int attackerSlot, int defenderSlot, int mode ) {
        attacker      = units[ attackerSlot ];
        defender       = units[ defenderSlot ];
        squads[ defender.stats[ 3 ] ].onAttacked( defender, attacker );
        actors[ 0 ]     = attacker;
        actors[ 1 ]     = defender;
        int     abilityId = 0;
        // Stats are reset and recomputed before any roll. A nonzero mode then moves the attacker's
        // effect from slot 0 to slot 1.
        attacker.refreshDerived();
        attacker.syncTile();
        if( mode != 0 ) attacker.equipSlot( 1, attacker.unequipSlot( 0 ) );
        // Adds bonus offset 0 plus bonus 2 and the terrain modifiers to both units for the
        // duration of the rolls; finishUnitMove undoes this before startAttack.
        prepareUnit( attacker );
        prepareUnit( defender );

        // Roll the attacker's hit / crit
        byte    attackResult  = 0;
        byte    counterResult = 0;
        byte[]  counterWeapon = defender.slots[ 0 ];
        int     attackDamage    = 0;
        int     counterDamage    = 0;
        int     attackDist = distanceBetween( attacker, defender );
        boolean canCounter = false;
        boolean attackerHit;
        boolean defenderCrit = false;
        // A casting attacker cannot crit, and its damage is replaced later by what its ability
        // would take off the target; a casting target cannot counter.
        boolean attackerCasts = attacker.isRanged();
        boolean targetCasts     = defender.isRanged();
        int     attackerCrit = 0;

        // Hit when the roll from randomInt(100) is below getHitChance. A crit needs positive damage
        // and doubles it, so 7 becomes 14 with flag 8.
        if( randomInt( 100 ) < attacker.getHitChance( defender ) ) {
            attackDamage = attacker.calcDamage( defender );
            if( attackDamage > 0 && randomInt( 100 ) < attacker.modifiers[ 3 ] && !attackerCasts ) {
                attackerCrit = 1;
                attackDamage  *= 2;
                attackResult = 8;
            }
            attackerHit = true;
        } else {
            attackerHit   = false;
            attackResult  = 4;
        }

        // Either the attacker gets its 0x10 effect or the defender may strike back
        if( !attackerCasts && !targetCasts && counterWeapon != null ) {
            // Only a plain non-crit hit can trigger the 0x10 effect through a modifiers[4] roll, and
            // that outcome rules out a counter; otherwise the target counters if the attacker is
            // within its range.
            if( attackerHit && attackerCrit == 0 && randomInt( 100 ) < attacker.modifiers[ 4 ] ) {
                attackResult |= 0x10;
            } else if( inRange( defender, attacker, 0 ) ) {
                canCounter = true;
            }
        }

        if( canCounter ) {
            boolean counterFirst = false;
            // Two separate modifiers[5] rolls, the first below and the second at or above the value,
            // must both pass to give flag 0x40, which makes the counter land first.
            if( randomInt( 100 ) < defender.modifiers[ 5 ] && randomInt( 100 ) >= defender.modifiers[ 5 ] ) {
                counterResult     = 64;
                counterFirst = true;
            }
            if( randomInt( 100 ) < defender.getHitChance( attacker ) ) {
                counterDamage = defender.calcDamage( attacker );
                if( counterDamage > 0 && randomInt( 100 ) < defender.modifiers[ 3 ] ) {
                    counterDamage    *= 2;
                    defenderCrit = true;
                    counterResult |= 8;
                }
            } else {
                counterResult |= 4;
            }
            // When the counter strikes first without a crit, a modifiers[4] roll cancels the attack
            // entirely: the attacker's damage becomes 0 and attackResult gains flag 1.
            if( counterFirst && !defenderCrit && randomInt( 100 ) < defender.modifiers[ 4 ] ) {
                counterResult = (byte)( counterResult | 0x10 );
                attackResult  = (byte)( attackResult  | 0x1 );
                attackDamage    = 0;
            }
        } else {
            counterResult = 1;
        }

        actorAlive[ 0 ] = true;
        actorAlive[ 1 ] = canCounter;

        // A casting attacker deals what its ability would take off the defender's HP
        if( attackerCasts ) {
            // The ability's modifiers are applied to the live HP to measure their effect, then HP
            // is restored. Example: HP 30 dropping to 18 gives attackDamage 12 and HP back at 30.
            final short savedHp = defender.stats[ 22 ];
            abilityId = attacker.slots[ 0 ][ 0 ];
            defender.applyEffects( abilityTable[ abilityId ], 8 );
            attackDamage = savedHp - defender.stats[ 22 ];
            defender.stats[ 22 ] = savedHp;
        }
        // Whoever falls to the first blow deals no damage
        if( ( counterResult & 0x40 ) != 0 ) {
            // Example with 0x40 set: an attacker at 10 HP facing a counter of 12 ends with
            // attackDamage 0.
            if( attacker.stats[ 22 ] - counterDamage <= 0 ) attackDamage = 0;
        } else {
            if( defender.stats[ 22 ] - attackDamage <= 0 ) counterDamage = 0;
        }
        // Check death
        if( attacker.stats[ 22 ] - counterDamage <= 0 ) counterResult |= 0x20;
        if( defender.stats[ 22 ] - attackDamage <= 0 ) attackResult  |= 0x20;

        // Both units must drop their temporary modifiers while still on the cells they were
        // prepared on, because restoreUnit recomputes cellMods from the current position.
        finishUnitMove( attacker );
        finishUnitMove( defender );

        // The last argument tells startAttack whether the fight is at a distance greater than one
        // cell.
        startAttack( attackerSlot, defenderSlot, attackDamage, counterDamage,
                attackResult, counterResult, attackDist > 1 );
        selectedIndex = -1;
        // The reachability layer is cleared and the selection dropped before the game enters state
        // 32.
        fillTileLayer( 3, (byte)-1   );
        changeState( (short) 32 );
    }

    /**
     * Casting units skip the offset bonus, but every unit gets bonus 2; resetUnitState removes
     * exactly the same pair, so the two must be called with the same offset.
     */
    private static void startUnitMove( Unit unit, int offset ) {
        if( !unit.isRanged() ) unit.applyItemEffects( offset );
        unit.applyItemEffects( 2 );
    }

    private static void resetUnitState( Unit unit, int offset ) {
        if( !unit.isRanged() ) unit.removeItemEffects( offset );
        unit.removeItemEffects( 2 );
    }

    /**
     * Order matters: bonuses first, then the cell's terrain values are loaded into cellMods, then
     * those values are applied.
     */
    public final void beginUnitTurn( Unit unit, int offset ) {
        startUnitMove( unit, offset );
        applyTerrainStats( pixelToCell( unit.posX ), pixelToCell( unit.posY ) );
        unit.applyEffects( cellMods, 0 );
    }

    public final void restoreUnit( Unit unit, int offset ) {
        resetUnitState( unit, offset );
        applyTerrainStats( pixelToCell( unit.posX ), pixelToCell( unit.posY ) );
        unit.removeEffects( cellMods, 0 );
    }

    public final void prepareUnit( Unit unit ) {
        beginUnitTurn( unit, 0 );
    }

    public final void finishUnitMove( Unit unit ) {
        restoreUnit( unit, 0 );
    }

    /** Counts down a timed effect; removes it and returns true once it runs out. */
    public final boolean tickStatusEffect( Unit unit, int slot ) {
        byte[] effect;
        byte[] definition;
        if( ( effect = unit.slots[ slot ] ) != null && ( definition = abilityTable[ effect[ 0 ] ] )[ 6 ] != 0
                && --effect[ 1 ] <= 0 ) {
            unit.unequipSlot( slot );
            return true;
        }
        return false;
    }

    /**
     * Scans the bonus pairs of row unitType. Example: byte 8 = 2 with bytes 9 to 12 = {3,5,7,1}
     * returns 1 for bonusType 7; a missing type returns 0.
     */
    private int getUnitBonus( int unitType, int bonusType ) {
        for( int i = 0; i < abilityTable[ unitType ][ 8 ]; i++ ) {
            if( abilityTable[ unitType ][ 9 + i * 2 ] == bonusType )
                return abilityTable[ unitType ][ 9 + i * 2 + 1 ];
        }
        return 0;
    }

    /**
     * A map piece on the cell overrides the terrain, and its template bytes 4 and 5 fill modifier
     * slots 2 and 4; bare terrain supplies only its defence bonus and clears slot 4.
     */
    public final void applyTerrainStats( int unitX, int unitY ) {
        byte slot = mapCells[ unitX ][ unitY ][ 2 ];
        if( slot != -1 ) {
            byte[] template = pieceTemplates[ pieceInfo[ slot ][ 2 ] ];
            cellMods[ 2 ] = template[ 4 ];
            cellMods[ 4 ] = template[ 5 ];
        } else {
            cellMods[ 2 ] = terrainTable[ getTerrainCategory( unitX, unitY ) ][ 0 ];
            cellMods[ 4 ] = 0;
        }
    }

    /**
     * Cost 127 applies when the cell holds a unit of a squad with relation 0 to this unit's squad
     * (type-4 units ignore this) or a map piece of template 10; otherwise the terrain move cost is
     * used.
     */
    private int getTileCost( Unit unit, int unitX, int unitY ) {
        byte slot;
        if( unit != null && ( slot = mapCells[ unitX ][ unitY ][ 1 ] ) != -1 ) {
            Unit other = units[ slot ];
            if( unit.stats[ 4 ] != 4 && squads[ unit.stats[ 3 ] ].allied[ other.stats[ 3 ] ] == 0 )
                return 127;
        }
        if( ( slot = mapCells[ unitX ][ unitY ][ 2 ] ) != -1
                && pieceInfo[ slot ][ 2 ] == 10 ) {
            return 127;
        }
        return terrainTable[ getTerrainCategory( unitX, unitY ) ][ 1 ];
    }

    public final boolean isInBounds( int unitX, int unitY ) {
        return unitX >= 0 && unitX < mapCols
                && unitY >= 0 && unitY < mapRows;
    }

    /**
     * Pooled buffers keep their old contents, so callers must overwrite both bytes, as addToQueue
     * does.
     */
    private byte[] obtainBuffer() {
        byte[] buf;
        if( spareBuffers.size() > 0 ) {
            buf = (byte[]) spareBuffers.elementAt( 0 );
            spareBuffers.removeElementAt( 0 );
        } else {
            buf = new byte[ 2 ];
        }
        return buf;
    }

    /**
     * Scans from the end for a spent entry of the same type and re-arms it with the type's
     * countdown. Example: with a pool of [{5,0},{7,3}], typeId 5 re-arms index 0; otherwise a new
     * entry is appended and its index returned.
     */
    public final short addToQueue( byte typeId ) {
        for( int i = cardPool.size() - 1; i >= 0; i-- ) {
            byte[] c = (byte[]) cardPool.elementAt( i );
            if( c[ 0 ] == typeId && c[ 1 ] == 0 ) {
                c[ 1 ] = abilityTable[ typeId ][ 6 ];
                return (short) i;
            }
        }
        byte[] c = obtainBuffer();
        c[ 0 ] = typeId;
        c[ 1 ] = abilityTable[ typeId ][ 6 ];
        cardPool.addElement( c );
        return (short) ( cardPool.size() - 1 );
    }

    public final boolean canEnterTile( Unit unit, int nx, int ny ) {
        // A negative reachability value, which fillTileLayer(3,-1) sets everywhere, marks the cell
        // as unreachable; the unit slot must then be free or hold this same unit.
        if( mapCells[ nx ][ ny ][ 3 ] < 0 ) return false;
        byte entSlot;
        return (entSlot = mapCells[ nx ][ ny ][ 1 ]) == -1 || entSlot == unit.stats[ 0 ];
    }

    private void indexPieces() {
        fillTileLayer( 2, (byte)-1 );
        // The loop runs downward, so when two pieces share a cell the lower index ends up
        // recorded.
        for( int i = pieceCount - 1; i >= 0; i-- ) {
            mapCells[ pieceInfo[ i ][ 0 ] ][ pieceInfo[ i ][ 1 ] ][ 2 ] = (byte) i;
        }
    }

    /**
     * When the unit stands on a piece, the piece leaves its previous owner's list, records the
     * unit's squad as owner, and is added to the active squad's list.
     */
    public final void capturePiece( Unit unit ) {
        cancelUnitMove();
        byte   slot = mapCells[ unit.stats[ 1 ] ][ unit.stats[ 2 ] ][ 2 ];
        byte   oldSquad;
        byte   cardSlot;
        if( slot != -1 ) {
            oldSquad = pieceInfo[ slot ][ 3 ];
            cardSlot = pieceInfo[ slot ][ 2 ];
            if( oldSquad != -1 ) squads[ oldSquad ].removePieceEffects( cardSlot );
            pieceInfo[ slot ][ 3 ] = (byte) unit.stats[ 3 ];
            squads[ activeSquad ].applyPieceEffects( cardSlot );
        }
    }

    private void useRestoreToken( int itemId ) {
        int slot = findUnitSlot( itemId );
        // Needs a spare restoreTokens, a unit whose current stat 15 is at or below 0 and that is not
        // casting; stat 15 is then restored to 100 times its base value, and the spare count on
        // screen is redrawn.
        if( restoreTokens > 0 && units[ slot ].getWhole( 15 ) <= 0 && !units[ slot ].isRanged() ) {
            restoreTokens--;
            writeNumber( numberRow, 0, restoreTokens, false, (byte) 126 );
            units[ slot ].stats[ 15 ] = (short) ( units[ slot ].getBonusValue( 15 ) * 100 );
            partyColors[ itemId - 35 ] = 16777215;
            dirty = true;
        }
    }

    private void highlightUnits() {
        // Resets every counter and re-enables the whole menu, then disables each active squad-0
        // member's item. The cap of 999 lets every member with positive stat 15 be marked.
        setAllColors( 10526880 );
        for( int i = 0; i < squads[ 0 ].size; i++ ) {
            if( units[ squads[ 0 ].indices[ i ] ].isInPlay() ) {
                int itemId = units[ squads[ 0 ].indices[ i ] ].getNameId();
                partyMenu.setSlot( itemId, false );
                if( units[ squads[ 0 ].indices[ i ] ].getWhole( 15 ) > 0 ) {
                    updatePieceColor( itemId - 35, 16777215, squads[ 0 ].indices[ i ], 999, true );
                }
            }
        }
        dirty = true;
    }

    private void setAllColors( int rgb ) {
        // deployedCount is zeroed together with the partyColors so that it keeps matching the number of
        // marked entries.
        deployedCount = 0;
        partyMenu.releaseAll( true );
        for( int i = 0; i < partyColors.length; i++ ) {
            partyColors[ i ] = rgb;
        }
    }

    private void showDeployCount() {
        // The second number is written at the column returned by the first, so deployedCount and
        // startCellCount appear side by side.
        int column = writeNumber( numberRow, 0, deployedCount, false, (byte)54 );
        writeNumber( numberRow, column, startCellCount, false, (byte) 126 );
        dirty = true;
    }

    /**
     * For each active member: an event flag marks it with 16776960, stats[26] equal to 11 marks it
     * with 16777215, and any other member is set to state 8.
     */
    private void highlightAllies() {
        setAllColors( 10526880 );
        for( int i = 0; i < squads[ 0 ].size; i++ ) {
            if( units[ squads[ 0 ].indices[ i ] ].isInPlay() ) {
                int itemId = units[ squads[ 0 ].indices[ i ] ].getNameId();
                partyMenu.setSlot( itemId, false );
                if( isRequiredUnit( squads[ 0 ].indices[ i ] ) ) {
                    markPieceState( itemId, 16776960 );
                } else if( units[ squads[ 0 ].indices[ i ] ].stats[ 26 ] == 11 ) {
                    markPieceState( itemId, 16777215 );
                } else {
                    units[ squads[ 0 ].indices[ i ] ].setMode( (short) 8 );
                }
            }
        }
        showDeployCount();
    }

    private void highlightAll() {
        setAllColors( 10526880 );
        for( int i = 0; i < squads[ 0 ].size; i++ ) {
            if( units[ squads[ 0 ].indices[ i ] ].isInPlay() ) {
                int itemId = units[ squads[ 0 ].indices[ i ] ].getNameId();
                partyMenu.setSlot( itemId, false );
                if( isRequiredUnit( squads[ 0 ].indices[ i ] ) ) {
                    markPieceState( itemId, 16776960 );
                } else {
                    units[ squads[ 0 ].indices[ i ] ].setMode( (short) 8 );
                }
            }
        }
        // Second pass: event-flag members are already marked, and since force is false for them
        // they stay unchanged. Others were set to state 8 and left unmarked, so they are marked
        // with state 11 until deployedCount reaches startCellCount; the rest stay in state 8.
        for( int i = squads[ 0 ].size - 1; i >= 0; i-- ) {
            if( units[ squads[ 0 ].indices[ i ] ].isInPlay() ) {
                markPieceState( units[ squads[ 0 ].indices[ i ] ].getNameId(), 16777215 );
            }
        }
        dirty = true;
    }

    /**
     * Returns the unit index stored in indices, not the member's position; -1 when no squad-0
     * member has that menu item id.
     */
    private int findUnitSlot( int itemId ) {
        for( int i = 0; i < squads[ 0 ].size; i++ ) {
            if( itemId == units[ squads[ 0 ].indices[ i ] ].getNameId() ) {
                return squads[ 0 ].indices[ i ];
            }
        }
        return -1;
    }

    private void markPieceState( int itemId, int rgb ) {
        int     slot   = findUnitSlot( itemId );
        // startCellCount caps how many pieces can be marked, and members carrying an event flag cannot be
        // cleared.
        int     result = updatePieceColor( itemId - 35, rgb, slot, startCellCount, !isRequiredUnit( slot ) );
        if ( result == 1 ) {
            units[ slot ].setMode( (short) 11 );
        } else if ( result == 2 ) {
            units[ slot ].setMode( (short) 8 );
        }
        showDeployCount();
    }

    /** Toggles a piece between grey and the given colour; returns 1 when marked, 2 when cleared, else 0. */
    private int updatePieceColor( int pieceId, int rgb, int unitSlot, int limit, boolean allowClear ) {
        int result;
        dirty = true;
        // Marking needs a valid unit slot and deployedCount below limit; clearing needs a valid slot
        // and allowClear. Example: with deployedCount 2 and limit 2, an unmarked piece stays unmarked and
        // the result is 0.
        if ( partyColors[ pieceId ] == 10526880 ) {
            if ( deployedCount < limit && unitSlot >= 0 ) {
                deployedCount++;
                partyColors[ pieceId ] = rgb;
                result = 1;
            } else {
                result = 0;
            }
        } else if ( unitSlot >= 0 && allowClear ) {
            partyColors[ pieceId ] = 10526880;
            deployedCount--;
            result = 2;
        } else {
            result = 0;
        }
        return result;
    }

    private void loadCurrentLevel() {
        stopMusic();
        playSound( 11, 1 );
        try {
            // Any exception from loadLevel is swallowed, so resetGame runs even when the level was
            // only partly read.
            loadLevel( this.levelNumber, true );
        } catch( Exception e ) {}
        resetGame( 0 );
    }

    /**
     * scriptPos is set to 0 through i; the state changes to 31 with no active squad and attack mode
     * off.
     */
    private void resetGame( int bank ) {
        int i = 0;
        selectedIndex = -1;
        spawnedCount = 0;
        scriptPos = i;
        scriptBank = bank;
        recenterView();
        activeSquad = -1;
        changeState( (short) 31 );
        this.battleEnded = false;
    }

    private void loadLevel( int levelNum, boolean clearState ) throws Exception {
        selectedIndex = -1;
        this.autoStart = false;
        this.levelDecided = false;
        // The turn counter starts over, so the last level's turns cannot fulfil this level's turn
        // records when centerOn below checks them.
        this.turnNumber = 0;
        fillTileLayer( 1, (byte)-1 );
        fillTileLayer( 3, (byte)-1 );
        ( (UnitAi) this.squads[ 1 ] ).clearQueues();
        ( (UnitAi) this.squads[ 2 ] ).clearQueues();
        // The level file is read strictly in order: size, terrain, pieces, units, relations,
        // squads, records, script bank 1 and start cells, then, only with clearState, the start and
        // campaign data.
        InputStream        resourceAsStream = getClass().getResourceAsStream( "/level" + levelNum );
        DataInputStream    dataInputStream  = new DataInputStream( resourceAsStream );
        // Width and height are read as signed bytes, in cells.
        this.mapCols                      = (short) dataInputStream.readByte();
        this.mapRows                     = (short) dataInputStream.readByte();
        this.mapWidth                     = (short) ( this.mapCols * 22 );
        this.mapHeight                    = (short) ( this.mapRows * 22 );
        this.maxViewX         = (short) ( this.mapWidth - 176 );
        this.maxViewY        = (short) ( this.mapHeight - 220 );
        // Terrain is stored row by row in the file but indexed [x][y] in mapCells.
        for( int y = 0; y < this.mapRows; y++ ) {
            for( int x = 0; x < this.mapCols; x++ ) {
                this.mapCells[ x ][ y ][ 0 ] = (byte) ( levelOffset + dataInputStream.readByte() );
            }
        }
        pieceCount = dataInputStream.read();
        for( int piece = 0; piece < pieceCount; piece++ ) {
            for( int k = 0; k < 4; k++ ) {
                pieceInfo[ piece ][ k ] = (byte) dataInputStream.read();
            }
        }
        Unit unit;
        // All 40 units are visited: units outside squad 0 are set to state 3, and squad-0 units
        // are reset.
        for( int i = 39; i >= 0; i-- ) {
            if( ( unit = this.units[ i ] ).stats[ 3 ] != 0 ) {
                unit.setMode( (short) 3 );
            } else {
                unit.reset();
            }
        }
        for( int pair = 0; pair < 3; pair++ ) {
            int relation = 0;
            if( dataInputStream.readByte() != 0 ) {
                relation = 1;
            }
            this.squads[ this.squadPairs[ pair ][ 0 ] ].allied[ this.squadPairs[ pair ][ 1 ] ] = (byte) relation;
            this.squads[ this.squadPairs[ pair ][ 1 ] ].allied[ this.squadPairs[ pair ][ 0 ] ] = (byte) relation;
        }
        this.squads[ 1 ].load( dataInputStream, false);
        this.squads[ 2 ].load( dataInputStream, false);
        this.winConditionCount = dataInputStream.readByte();
        readRecords( dataInputStream, this.winConditions, this.winConditionCount );
        this.loseConditionCount = dataInputStream.readByte();
        readRecords( dataInputStream, this.loseConditions, this.loseConditionCount );
        indexPieces();
        this.activeSquad = 0;
        // This count is masked to unsigned, so at most 255 bytes are read; the startCells count
        // below is a signed byte.
        int bank1Length = 255 & dataInputStream.readByte();
        for( int k = 0; k < bank1Length; k++ ) {
            scriptData[ 1 ][ k ] = dataInputStream.readByte();
        }
        this.startCellCount = 0;
        byte startCellsInFile = dataInputStream.readByte();
        for( int k = 0; k < startCellsInFile; k++ ) {
            this.startCells[ this.startCellCount ][ 0 ] = dataInputStream.readByte();
            this.startCells[ this.startCellCount ][ 1 ] =  dataInputStream.readByte();
            this.startCellCount++;
        }
        this.listChanged = stageOf( this.levelNumber ) >= 9;
        if( clearState ) {
            this.actionCode           = dataInputStream.readByte();
            this.pendingCommand            = dataInputStream.readByte();
            this.squads[ 0 ].load( dataInputStream, false);
            this.squads[ 0 ].collectIndices();
            // Gold grows by 50 per unit read: a byte of 4 adds 200.
            this.gold += dataInputStream.read() * 50;
            int itemCount = dataInputStream.read();
            for( int k = 0; k < itemCount; k++ ) {
                byte read = (byte) dataInputStream.read();
                addToList( this.stockLists, addToQueue( read ) );
            }
            int bank0Length = 255 & dataInputStream.readByte();
            for( int k = 0; k < bank0Length; k++ ) {
                scriptData[ 0 ][ k ] = dataInputStream.readByte();
            }
            if( this.listChanged ) {
                this.restoreTokens++;
            }
        }
        rebuildLists( stageOf( levelNum ) );
        highlightAll();
        // The stream is closed only when every read before it succeeds.
        resourceAsStream.close();
        centerOn( 0, 0, 22 );
    }

    /** Draws the small badge above a unit when it has one. */
    private void drawUnitIcon( Graphics gra, int x, int y, int unitIndex ) {
        Unit unit = units[ unitIndex ];
        int renderY = y - 22 - 12 + unit.effectTimer;
        x += 10;
        if( unit.effectTimer != 0 ) {
            gra.setClip( 0, 0, 176, 220 );
            gra.setColor( palette[ 8 ] );
            gra.fillRect( x - 3, renderY + 1, 17, 9 );
            gra.drawImage( backgrounds[ unit.effectType ], x, renderY, 24 );
            drawNumber( gra, unit.effectValue, x + 6, renderY, 1, false, palette[ 0 ] );
        }
    }

    private void drawUnit( Graphics gra, Unit unit, int x, int y ) {
        // Anchor 36 is Graphics.BOTTOM|LEFT, so y is the sprite's bottom edge.
        drawSprite( gra, x, y, unit.stats[ 4 ], unit.getFrameOffset( false ), unit.stats[ 3 ], 36 );
    }

    /**
     * Draws the visible part of the map: background, map pieces with their flags, and units.
     */
    private void drawMap( Graphics g ) {
        // Example: viewX 50 gives startCol 2 and pixelOffX 6, so the first column is drawn at x
        // = -6.
        int startCol   = viewX / 22;
        int startRow   = viewY / 22;
        int visCols    = 9;   // 176/22 + 1
        int visRows    = 11;   // 220/22 + 1
        int pixelOffX  = viewX % 22;
        int pixelOffY  = viewY % 22;
        int baseDrawX = 0, baseDrawY = 0;
        g.drawImage( bufferImages[ mapBufferIndex ], 0, 0, 20 );
        // Near the right or bottom edge the counts shrink so the loops never index past the map.
        if ( startCol + visCols >= mapCols ) {
            visCols = mapCols - startCol;
        }
        if ( startRow + visRows >= mapRows ) {
            visRows = mapRows - startRow;
        }
        if ( ++flagFrame >= 3 ) {
            flagFrame = 0;
        }

        for ( int col = 0; col < visCols; col++ ) {
            int arrayX = startCol + col;
            for ( int row = 0; row < visRows; row++ ) {
                int screenX = baseDrawX - pixelOffX;
                int screenY = baseDrawY - pixelOffY;
                int cellY = startRow + row;
                byte slot = mapCells[ arrayX ][ cellY ][ 2 ];
                // Unowned pieces use frames starting at 38; owned pieces use their squad's first
                // flag frame, offset by flagFrame.
                int flagBase = 38;
                if ( slot != -1 ) {
                    byte templateIndex = pieceInfo[ slot ][ 2 ];
                    byte squadID;
                    if ( ( squadID = pieceInfo[ slot ][ 3 ] ) != -1 ) {
                        flagBase = barThresholds[ squadID ];
                    }
                    g.setClip( 0, 0, 176, 220 );
                    // The anchor 32|1 equals Graphics.BOTTOM|HCENTER, placing the image's bottom
                    // centre at the cell's bottom centre, as units stand on their cell.
                    g.drawImage( backgrounds[ pieceTemplates[ templateIndex ][ 0 ] ], screenX + 22 / 2, screenY + 22, 32 | 1 );
                    if ( pieceTemplates[ templateIndex ][ 6 ] == 1 ) {
                        g.drawImage( backgrounds[ flagBase + flagFrame ], screenX + pieceTemplates[ templateIndex ][ 2 ], screenY - 22 + pieceTemplates[ templateIndex ][ 3 ], 36 );
                    }
                }
                slot = mapCells[ arrayX ][ cellY ][ 1 ];
                // The selected unit is skipped here because it is drawn below at its own pixel
                // position.
                if ( slot != -1 && slot != selectedIndex ) {
                    Unit tile = units[ slot ];
                    // Hidden units are drawn with sprite type 10 and use their own type as the
                    // frame.
                    if ( tile.isDone() ) {
                        drawSprite( g, screenX, screenY + 22 - 1, 10, tile.stats[ 4 ], tile.stats[ 3 ], 36 );
                    } else {
                        drawUnit( g, tile, screenX, screenY + 22 - 1 );
                    }
                    drawUnitIcon( g, baseDrawX - pixelOffX, baseDrawY - pixelOffY + 22 - 1, slot );
                }
                if ( selectedIndex != -1 ) {
                    Unit selectedTile = units[ selectedIndex ];
                    int tileScreenX = selectedTile.posX - viewX;
                    // The selected unit is drawn in the row after the one containing posY - 1,
                    // only when it lies horizontally between -22 and 176 and stats[26] is not 4.
                    if ( cellY == pixelToCell( selectedTile.posY - 1 ) + 1 && selectedTile.stats[ 26 ] != 4 && tileScreenX >= -22 && tileScreenX <= 176 ) {
                        drawUnit( g, selectedTile, tileScreenX, selectedTile.posY - viewY + 22 - 1 );
                        drawUnitIcon( g, units[ selectedIndex ].posX - viewX, units[ selectedIndex ].posY - viewY + 22 - 1, selectedIndex );
                    }
                }
                baseDrawY += 22;
            }
            baseDrawY = 0;
            baseDrawX += 22;
        }

        // paintSelectedUnits runs only when nothing is selected and no squad is active, as after
        // resetGame.
        if ( selectedIndex < 0 && activeSquad < 0 ) {
            paintSelectedUnits( g );
        }
    }

    private void drawCursor( Graphics gra ) {
        // Draws cursor image 23 + cursorFrame one pixel up and left of the cursor's screen
        // position.
        gra.drawImage( backgrounds[ 23 + cursorFrame ], cursorX - viewX - 1, cursorY - viewY - 1, 20 );
    }

    /** Steps the cursor toward the given cell; returns true once it is there. */
    private boolean moveCursorToward( int tx, int ty, int speed ) {
        // The target cell is turned into pixels, and each axis then steps by speed on its own,
        // snapping once within speed. Example: cursor 80, target 110, speed 8 moves to 88 and
        // returns false.
        short x = cellToPixel( tx );
        short y = cellToPixel( ty );
        byte dx = signum( x - cursorX );
        byte dy = signum( y - cursorY );
        int nx = cursorX + speed * dx;
        int ny = cursorY + speed * dy;
        if( Math.abs( x - nx ) < speed ) nx = x;
        if( Math.abs( y - ny ) < speed ) ny = y;
        centerOn( nx, ny, 22 );
        return x == nx && y == ny;
    }

    public final void setViewTarget( int tx, int ty ) {
        focusX = tx;
        focusY = ty;
        // Repeated calls only update the target once state 160 is already active.
        if( screenState != 160 ) {
            changeState( (short) 160 );
        }
    }

    /*
     * Runs a board view with a cursor that moves in 22-pixel cells and a two-sided battle sequence,
     * drawn through two off-screen 176×220 images. Held directions are folded into heldDirections by
     * setDirection, and stepCursor then moves the cursor at an accelerating rate through centerOn and
     * scrollTo, which clamp cursor and camera and end in updateState. A battle is set up by
     * startAttack, which picks which unit goes first, and by prepareBattle, which loads sprites and
     * animation rows. After that, updateBattle moves battleAction on once actionDelay milliseconds have
     * passed since broadcastTime, while paintScene and paintSide draw each side's current frame.
     * flushBuffer swaps the two images whenever the camera has moved.
     */
    /**
     * Values of battleAction. updateBattle and paintScene also use the bare value 7, and
     * setBattleAction gives each code its delay.
     */
    private static final byte ACTION_START = 0;
    private static final byte ACTION_ENTERING = 1;
    private static final byte ACTION_ATTACK_FRAME = 2;
    private static final byte ACTION_ATTACK_FINISH = 3;
    private static final byte ACTION_DAMAGE = 5;
    private static final byte ACTION_SKILL_GAIN = 6;
    /**
     * Half period in milliseconds of the blink toggled while battleAction is ACTION_DAMAGE.
     */
    private static final int ACTION_DAMAGE_BLINK_TIME = 100;

    /**
     * Moves the cursor one 22-pixel cell per interval for each held direction. Example after a
     * release (interval 180): the first step comes at once because setDirection backdated
     * lastStepTime, then steps wait 155, 130, 105, 80, 55 and 30 ms, and every later one waits 5.
     */
    private void stepCursor(int margin) {
        if (GameCanvas.clockMillis - lastStepTime < moveInterval) {
            return;
        }
        lastStepTime = GameCanvas.clockMillis;
        // Only the low four bits carry directions; with none set the repeat rate returns to its
        // slow start.
        if ((heldDirections & 0xf) != 0) {
            if ((heldDirections & 1) != 0) {
                cursorX -= 22;
            } else if ((heldDirections & 2) != 0) {
                cursorX += 22;
            }
            if ((heldDirections & 4) != 0) {
                cursorY -= 22;
            } else if ((heldDirections & 8) != 0) {
                cursorY += 22;
            }
            centerOn(cursorX, cursorY, margin);
            moveInterval -= 25L;
            if (moveInterval < 5L) {
                moveInterval = 5L;
            }

        } else {
            moveInterval = 180L;
        }
    }
    /**
     * Backdating lastStepTime by twice the interval makes the next stepCursor call move right away
     * instead of waiting a full interval.
     */
    private void setDirection(short dir) {
        heldDirections = mergeDirection(dir, heldDirections);
        lastStepTime = GameCanvas.clockMillis - (moveInterval << 1);
    }
    /**
     * A new direction overrides its opposite. Example: with 2 held and dir 1, merged is 3, then
     * bit 2 is cleared, which leaves 1.
     */
    private static short mergeDirection(short dir, short current) {
        short merged = (short) (dir | current);
        if ((dir & 1) != 0) {
            merged &= ~2;
        } else if ((dir & 2) != 0) {
            merged &= ~1;
        }
        if ((dir & 4) != 0) {
            merged &= ~8;
        } else if ((dir & 8) != 0) {
            merged &= ~4;
        }
        return merged;
    }
    private void centerOn(int x, int y, int margin) {
        scrollTo(x, y, margin, margin);
    }
    /**
     * Clamps the cursor to the board, then pulls the camera so the cursor's 22-pixel cell keeps
     * the given margin from the edges of the 176×220 view. Example: marginX 44, cursorX 154,
     * viewX 0 gives 154 > 0+176-44-22 = 110, so viewX becomes 44. The camera clamp runs last,
     * so near the board's edges the margin gives way.
     */
    private void scrollTo(int x, int y, int marginX, int marginY) {
        cursorX = x;
        cursorY = y;
        
        cursorX = clampX(cursorX);
        cursorY = clampY(cursorY);
        
        if (cursorX - viewX < marginX) {
            viewX = cursorX - marginX;
        }
        if (cursorX > viewX + 176 - marginX - 22) {
            viewX = cursorX - (176 - marginX - 22);
        }

        if (cursorY - viewY < marginY) {
            viewY = cursorY - marginY;
        }
        if (cursorY > viewY + 220 - marginY - 22) {
            viewY = cursorY - (220 - marginY - 22);
        }
        viewX = clampCamX(viewX);
        viewY = clampCamY(viewY);
 
        // Every cursor move goes through updateState, so the level-end check and the state 29 check
        // run after each step.
        updateState();
    }
    /**
     * Keeps a cell's left edge on the board, in the range 0 to mapWidth-22; clampY does the same
     * vertically.
     */
    private int clampX(int value) {
        if (value < 0) {
            return 0;
        } else if (value > mapWidth - 22) {
            return mapWidth - 22;
        }
        return value;
    }
    private int clampY(int value) {
        if (value < 0) {
            return 0;
        } else if (value > mapHeight - 22) {
            return mapHeight - 22;
        }
        return value;
    }
    /**
     * Limits the camera to 0 through maxViewX; clampCamY does the same with maxViewY.
     */
    private int clampCamX(int value) {
        if (value < 0) {
            value = 0;
        }
        else if (value > maxViewX)
        {
            value = maxViewX;
        }
        return value;
    }
    private int clampCamY(int value) {
        if (value < 0) {
            value = 0;
        }
        else if (value > maxViewY)
        {
            value = maxViewY;
        }
        return value;
    }
    /**
     * Cells are 22 pixels wide; the short cast limits results to cells whose pixel value fits in a
     * short.
     */
    public static short cellToPixel(int cell) {
        return ((short)(cell * 22));
    }
    /**
     * Integer division truncates toward zero: pixel 43 gives cell 1, and pixel -1 gives cell 0.
     */
    public static int pixelToCell(int pixel) {
        return pixel / 22;
    }
    /**
     * levelDecided latches: once checkLevelEnd returns true it is not called again. State 29 moves to 504
     * when squad 0 is complete, unless autoStart is set.
     */
    private void updateState() {
        updateCursor();
        if (!levelDecided) {
            levelDecided = checkLevelEnd();
        }
        if (!autoStart && screenState == 29 && squads[0].isComplete()) {
            changeState((short) 504);
        }
    }
    // Maps a slot number to its compact index; slots 3, 8 and 10 have none.
    private static int stageOf(int slot) {
        if ((slot == 3) || (slot == 8) || (slot == 10)) {
            return -1;
        }
        // Highest threshold first, so each slot loses one for every skipped slot below it: 11
        // gives 8, 9 gives 7, 5 gives 4.
        if (slot > 10) {
            return (slot - 3);
        }
        if (slot > 8) {
            return (slot - 2);
        }
        if (slot > 3) {
            return (slot - 1);
        }
        return slot;
    }
    /**
     * Lays out consecutive index ranges after textRowCount. Example: textRowCount 100 gives levelBonusRow 112,
     * four slots 112 to 115 that updateBattle fills with level bonuses, goldRow 116, hpRow 117,
     * effectRow 118 and numberRow 138. The second target of entries 255 and 532 to 534 is linked to
     * goldRow or numberRow.
     */
    private void layoutSlots() {
        detailRow = textRowCount;
        levelBonusRow = detailRow + 6 + 6;
        goldRow = 4 + levelBonusRow;

        entryRows[entryStart[255] + 1] = (short) goldRow;
        hpRow = goldRow + 1;
        effectRow = hpRow + 1;
        numberRow = effectRow + 20;
        entryRows[entryStart[534] + 1] = (short) numberRow;
        entryRows[entryStart[533] + 1] = (short) numberRow;
        entryRows[entryStart[532] + 1] = (short) numberRow;
        levelUpEntry = textEntryCount;
    }
    /**
     * Builds row slot in textBytes as: marker, 0, glyph text for operand, marker, value, and then
     * count written as a number. Offsets given to the helpers are relative to rowStart[slot].
     */
    private void writeCommand(int slot, int operand, int count, int value) {
        int pos = rowStart[slot];
        textBytes[pos] = controlCode;
        textBytes[++pos] = 0;
        pos++;

        // end steps back two bytes from the position fillGlyphRow's result points to, and the
        // marker and value are written there.
        int end = pos + fillGlyphRow(operand, slot, pos - rowStart[slot], (byte) 127) - 2;
        textBytes[end] = controlCode;
        textBytes[++end] = (byte) value;
        writeNumber(slot, end - rowStart[slot] + 1, count, true, (byte) 126);
    }
    /**
     * Reads entryCount four-byte records and then extraCount three-byte records into one array.
     * frameRecordStart is set to where the three-byte part begins. Example: counts 5 and 2 give 26 bytes
     * and frameRecordStart 20. A short stream ends in an exception from readByte.
     */
    private byte[] readBlock(DataInputStream stream) throws Exception
    {
        short entryCount = stream.readShort();
        short extraCount = stream.readShort();
        byte[] bytes = new byte[entryCount * 0x04 + extraCount * 0x03];
        frameRecordStart = (short)(entryCount * 4);
        int index = 0;
        for (int j = 0; j < entryCount; j++)
        {
            for (int k = 0; k < 4; k++)
            {
                bytes[index++] = stream.readByte();
            }
        }
        for (int j = 0; j < extraCount; j++)
        {
            for (int k = 0; k < 3; k++)
            {
                bytes[index++] = stream.readByte();
            }
        }
        return bytes;
    }
    /**
     * Fills sideState and sideDamage with unitA on side 0 by default, and swaps both sides when
     * the first unit's stats[3] is nonzero and either equals 1 or the second unit's is 0. battleSpeed
     * is set to 1 first because setDelay divides by it.
     */
    private void startAttack(int unitA, int unitB, int damageA, int damageB, byte flagsA, byte flagsB, boolean distant) {
        battleSpeed = 1;
        sideState[0][4] = (short) unitA;
        sideState[1][4] = (short) unitB;
        Unit first = units[unitA];
        Unit second = units[unitB];
        activeSide = 0;
        sideDamage[0] = (byte)damageA;
        sideDamage[1] = (byte)damageB;
        sideState[0][3] = flagsA;
        sideState[1][3] = flagsB;
        if ((first.stats[3] != 0) && ((first.stats[3] == 1) || (second.stats[3] == 0))) {
            sideState[0][4] = (short) unitB;
            sideState[1][4] = (short) unitA;
            activeSide = 1;
            sideDamage[0] = (byte) damageB;
            sideDamage[1] = (byte) damageA;
            sideState[0][3] = flagsB;
            sideState[1][3] = flagsA;
        }
        leftUnit = units[sideState[0][4]];
        rightUnit = units[sideState[1][4]];
        // Bit 0x40 of flagsB hands the first turn to the side that is not active. Example: with no
        // swap activeSide is 0, so 0x40 makes it 1.
        int other = (activeSide + 1) % 2;
        if ((flagsB & 0x40) != 0) {
            activeSide = other;
        }
        // Each side's stats[4] picks its animation table here; paintSide uses the same value to
        // pick the battleSprites set.
        sideClass[0] = (leftUnit.stats[4]);
        sideClass[1] = (rightUnit.stats[4]);
        animData[1] = frameData[sideClass[1]];
        animData[0] = frameData[sideClass[0]];
        // paintScene uses sideGap to place the two backgrounds[28] halves. At 15 they stand 10 pixels
        // apart around x 88 (right edge at 83, left edge at 93). At 0 they overlap and backgrounds[27]
        // is drawn centered between them.
        if (distant) {
            sideGap = 0x0f;
        } else {
            sideGap = 0;
        }
        writeCost(leftUnit.getWhole(24) + 1, leftUnit.getFraction(24));
    }
    /**
     * Needs startAttack to have set leftUnit, rightUnit, activeSide and the side flags. It
     * resets both frame counters, picks each side's animation row and sound kind from attackAnims,
     * and paints the map into the current back buffer with a tinted overlay.
     */
    private void prepareBattle() {
        short leftClass = leftUnit.stats[4];
        short rightClass = rightUnit.stats[4];
        unitImages[0] = loadImage(leftUnit.stats[4], leftUnit.stats[3], false);
        unitImages[1] = loadImage(rightUnit.stats[4], rightUnit.stats[3], true);

        short[] keys0 = sideState[0];
        sideState[1][1] = 0;
        keys0[1] = 0;
        int abilityIndex = findAbilityIndex(leftClass, leftUnit);
        sideState[0][2] = ((short) (attackAnims[leftClass][abilityIndex][1]));
        sideState[0][5] = ((short) (attackAnims[leftClass][abilityIndex][2]));
        int unitAbility = findAbilityIndex(rightClass, rightUnit);
        sideState[1][2] = ((short) (attackAnims[rightClass][unitAbility][1]));
        sideState[1][5] = ((short) (attackAnims[rightClass][unitAbility][2]));

        leftIsPlayer = (leftUnit.stats[3] == 0);
        weaponSkillGain = 0;
        armourSkillGain = 0;
        Graphics g = bufferGraphics[mapBufferIndex];
        drawMap(g);
        // Tiles the 22×22 ARGB block in dimOverlay over the whole 176×220 buffer with alpha
        // blending, so dimOverlay must hold at least 484 values.
        for (int i = 0; i < 176; i += 22) {
            for (int i1 = 0; i1 < 220; i1 += 22) {
                g.drawRGB(dimOverlay, 0, 22, i, i1, 22, 22, true);
            }
        }
        // State 0 waits 1000 ms, or 2000 ms when the active side's flags carry 0x40; paintScene
        // shows a caption during that wait.
        setBattleAction(ACTION_START);
        if ((sideState[activeSide][3] & 0x40) != 0) {
            setDelay(2000);
        }
    }
    /**
     * Derives a key from the first byte of the unit's slot 0: 10 gives 101, 16 and 21 give 100,
     * and any other type gives abilityTable[type][0]. It returns the first attackAnims[i] row whose
     * first value matches, or 0 when the slot is empty or nothing matches.
     */
    private int findAbilityIndex(int i, Unit unit) {
        int index = 0;
        if (unit.slots[0] != null) {
            byte unitType;
            byte key;
            if ((unitType = unit.slots[0][0]) == 10) {
                key = 101;
            } else if ((unitType != 16) && (unitType != 21)) {
                key = abilityTable[unitType][0];
            } else {
                key = 100;
            }
            for (int k = 0; k < attackAnims[i].length; k++) {
                if (attackAnims[i][k][0] == key) {
                    return k;
                }
            }
            return index;
        }
        return index;
    }
    /**
     * Reads ten groups; each has a byte count of entries, and each entry has a byte count of
     * (short, byte) pairs stored as shorts. The counts are signed bytes, so each can be at most
     * 127.
     */
    private short[][][][] loadFrames(String path) throws Exception {
        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));
        short[][][][] frames = new short[10][][][];
        for (int group = 0; group < 10; group++) {
            byte groupCount = stream.readByte();
            frames[group] = new short[groupCount][][];
            for (int entry = 0; entry < groupCount; entry++) {
                byte entryCount = stream.readByte();
                frames[group][entry] = new short[entryCount][2];
                for (int item = 0; item < entryCount; item++) {
                    frames[group][entry][item][0] = stream.readShort();
                    frames[group][entry][item][1] = stream.readByte();
                }
            }
        }
        stream.close();
        return frames;
    }
    /**
     * Drops both battle sprite sheets and calls tickStatusEffect on each actor still marked alive.
     */
    private void endBattleScene() {
        unitImages[0] = null;
        unitImages[1] = null;
        for (int i = 0; i < 2; i++) {
            if (actorAlive[i]) {
                tickStatusEffect(actors[i], 0);
            }
        }
    }
    /**
     * Returns true when the frame reaches the last row, and parks the counter one row before it.
     * Example: with five rows, last is 4, so a counter going from 3 to 4 is set back to 3. The
     * final row only gives paintSide the end offset of the row before it.
     */
    private boolean advanceFrame(int i) {
        sideState[i][1]++;
        int last;
        if ((sideState[i][1] >= (last = animData[i][sideState[i][2]].length - 1))) {
            sideState[i][1] = (short)((byte)(last - 1));
            return true;
        }
        return false;
    }
    /**
     * Delays per code: ACTION_ATTACK_FRAME 750 ms, 7 3000 ms, ACTION_ENTERING 200 ms, and every
     * other code, including ACTION_START, 1000 ms.
     */
    private void setBattleAction(byte code) {
        battleAction = code;
        switch (battleAction) {
            case ACTION_ATTACK_FRAME:
                setDelay(750);
                return;
            case 7:
                setDelay(3000);
                return;
            case ACTION_START:
                break;
            case ACTION_ENTERING:
                setDelay(200);
                return;
        }
        setDelay(1000);
    }
    /**
     * battleSpeed must be nonzero; larger values shorten every wait, so 1000 ms with battleSpeed 2
     * becomes 500.
     */
    private void setDelay(int ms) {
        actionDelay = ms / battleSpeed;
        broadcastTime = GameCanvas.clockMillis;
    }
    /**
     * A frame value above 10 carries a sound: its tens digit goes to playSound and its units digit
     * sets the wait. Example: 23 plays step 2 and then waits 3*80 = 240 ms, while a plain 10 waits
     * 800 ms. Sound kind 6 becomes 5 when the unit's ability code is 85, 86 or 88.
     */
    private void nextFrame() {
        int frame;
        if ((frame = animData[activeSide][sideState[activeSide][2]][sideState[activeSide][1]][1]) > 10) {
            short kind;
            byte typeCode;
            if ((kind = sideState[activeSide][5]) == 6) {
                if ((typeCode = abilityTable[units[sideState[activeSide][4]].slots[0][0]][1]) == 85
                        || typeCode == 86 || typeCode == 88) {
                    kind = 5;
                }
            }
            playSound(kind, frame / 10);
            frame %= 10;
        }
        setDelay(frame * 80 / (battleSpeed));
    }
    /**
     * Called once per tick. The two counting states do their per-tick work first and may return
     * early; the timed switch below runs only after the current delay has passed.
     */
    private void updateBattle() {
        short otherUnit = sideState[(activeSide + 1) % 2][4];
        short activeUnit = sideState[activeSide][4];
        short firstUnit = sideState[0][4];
        short secondUnit = sideState[1][4];
        if (battleAction == ACTION_DAMAGE) {
            if (blinkTime < GameCanvas.clockMillis) {
                blinkTime = GameCanvas.clockMillis + ACTION_DAMAGE_BLINK_TIME;
                blinkOn = !blinkOn;
            }
            // Energy waiting for the active side is applied to the other unit one point per tick
            // while battleSpeed is at most 1 and that unit's stats[22] is positive. Otherwise it is
            // applied or dropped in one go.
            if (sideDamage[activeSide] != 0) {
                if (battleSpeed <= 1) {
                    if (units[otherUnit].stats[22] > 0) {
                        // Moves toward zero: pending 3 gives delta -1, so changeHp(-1) is called
                        // and 2 remains; pending -2 gives delta 1.
                        int delta = (-signum(sideDamage[activeSide]));
                        units[otherUnit].changeHp(delta);
                        sideDamage[activeSide] += delta;
                        return;
                    }
                    sideDamage[activeSide] = 0;
                    return;
                }
                units[otherUnit].changeHp(-sideDamage[activeSide]);
                sideDamage[activeSide] = 0;
                return;
            }
        } else if (battleAction == ACTION_SKILL_GAIN) {
            // Counts weaponSkillGain and armourSkillGain down battleSpeed times per tick; the post-decrements
            // leave them at or below zero. Example: weaponSkillGain 2 and armourSkillGain 0 take two
            // ticks, and the 2000 ms delay starts on the second.
            if ((weaponSkillGain > 0) || (armourSkillGain > 0)) {
                int steps = 1 * battleSpeed;
                for (int step = 0; step < steps; step++) {
                    if (weaponSkillGain-- > 0) {
                        screenLayouts[10][2][4]++;
                        screenLayouts[10][2][5]++;
                        if (units[firstUnit].raiseStat(weaponSkillStat)) {
                            fillSkillRow(screenLayouts[10], firstUnit, 0, abilityTable[units[firstUnit].slots[0][0]][0], 0);
                            playSound(7, 1);
                        }
                    }
                    if (armourSkillGain-- > 0) {
                        screenLayouts[10][5][4]++;
                        screenLayouts[10][5][5]++;
                        if (units[firstUnit].raiseStat(11)) {
                            fillSkillRow(screenLayouts[10], firstUnit, 1, 5, 0);
                            playSound(7, 1);
                        }
                    }
                }
                if (weaponSkillGain <= 0 && armourSkillGain <= 0) {
                    setDelay(2000);
                }
                writeCost(units[firstUnit].getWhole(24) + 1, units[firstUnit].getFraction(24));
                return;
            }
        }
        // Each case sets the next action code; most go through setBattleAction, so every transition
        // also restarts the timer.
        if (GameCanvas.clockMillis - broadcastTime > actionDelay) {
            switch (battleAction) {
                case ACTION_START:
                    setBattleAction(ACTION_ENTERING);
                    break;
                case ACTION_ENTERING:
                    // A frame value of exactly 1 marks the impact frame; any other value just
                    // advances the animation.
                    if ((animData[activeSide][sideState[activeSide][2]][sideState[activeSide][1]][1] == 1)) {
                        short targetType;
                        if ((targetType = units[activeUnit].stats[4]) == 6
                                || sideDamage[activeSide] != 0 && targetType != 5) {
                            flashPending = true;
                        }
                        if (leftIsPlayer) {
                            if (activeSide == 0) {
                                if (units[firstUnit].slots[0] != null) {
                                    weaponSkillStat = (abilityTable[units[firstUnit].slots[0][0]][0] + 6);
                                    weaponSkillGain = units[firstUnit].getStatGain(weaponSkillStat, (sideState[0][3] & 0x20) != 0);
                                    // Flag 4 halves the gain rounding up: 5 becomes 3 and 1 stays
                                    // 1.
                                    if ((sideState[activeSide][3] & 4) != 0) {
                                        weaponSkillGain = (weaponSkillGain + 1) / 2;
                                    }
                                    fillSkillRow(screenLayouts[10], firstUnit, 0, abilityTable[units[firstUnit].slots[0][0]][0], 0);
                                }
                            }
                            if ((otherUnit == firstUnit) && (units[otherUnit].stats[3] == 0) && (units[firstUnit].slots[2] != null) && (units[secondUnit].stats[4] != 5) && (units[secondUnit].stats[4] != 6)) {
                                armourSkillGain = units[firstUnit].getStatGain(11, (sideState[0][3] & 0x20) != 0);
                                if ((sideState[activeSide][3] & 4) != 0) {
                                    armourSkillGain = (armourSkillGain + 1) / 2;
                                }
                                fillSkillRow(screenLayouts[10], firstUnit, 1, 5, 0);
                            }
                        }
                        if ((sideState[activeSide][3] & 4) == 0 && units[sideState[activeSide][4]].stats[4] != 5) {
                            playSound(9, 1);
                            vibrate();
                        }
                        // With damage waiting, battleAction is set directly with a 1 ms delay so
                        // that draining starts on the next tick instead of after the full 1000 ms.
                        if (sideDamage[activeSide] != 0) {
                            battleAction = ACTION_DAMAGE;
                            setDelay(1);
                        } else {
                            setBattleAction(ACTION_DAMAGE);
                        }
                        break;
                    } else {
                        advanceFrame(activeSide);
                        nextFrame();
                    }
                    
                    break;
                case ACTION_ATTACK_FRAME:
                    // When a side's animation ends, it is marked done with bit 1 and play passes
                    // to the other side. If that side is also done, the battle moves to the reward
                    // display or the finish; otherwise it returns to state 0 to play that side's
                    // turn.
                    if (advanceFrame(activeSide)) {
                        sideState[activeSide][1] = 0;
                        sideState[activeSide][3] |= 1;
                        activeSide = (activeSide + 1) % 2;
                        if ((sideState[activeSide][3] & 1) != 0) {
                            if ((sideState[0][3] & 0x80) == 0 && (screenLayouts[10][0][1] >= 0 || screenLayouts[10][3][1] >= 0)) {
                                setBattleAction(ACTION_SKILL_GAIN);
                                break;
                            }
                            setBattleAction(ACTION_ATTACK_FINISH);
                            break;
                        }
                        setBattleAction(ACTION_START);
                    } else {
                        nextFrame();
                    }
                    break;
                case ACTION_ATTACK_FINISH:
                    changeState((short) 28);

                    if ((units[firstUnit].stats[3] == 0) && units[secondUnit].stats[26] == 4) {
                        // Example: levelNumber 3 gives 30 plus randomInt(10). The amount is added to
                        // gold and written into row goldRow for display.
                        short bonus = (short) ((10) * (levelNumber) + randomInt(10));
                        gold += bonus;
                        writeNumber(goldRow, 0, bonus, false, (byte) 126);
                        showMessage(255, 50, true);
                    }
                    break;
                case ACTION_DAMAGE:
                    // Flag 0x20 gives the other side bits 0x81, which marks it done and hidden, so
                    // it takes no turn and is not drawn.
                    if ((sideState[activeSide][3] & 0x20) != 0) {
                        sideState[(activeSide + 1) % 2][3] |= 0x81;
                    }
                    setBattleAction(ACTION_ATTACK_FRAME);
                    break;
                case ACTION_SKILL_GAIN:
                    if (Unit.levelUpPending) {
                        units[firstUnit].gainLevel(1);
                        playSound(7, 1);
                        // Up to four level bonuses are written into rows levelBonusRow to levelBonusRow+3
                        // and linked from entry levelUpEntry; slots with no bonus get -1 there.
                        for (int i = 0; i < 4; i++) {
                            if (Unit.statDelta[i] > 0) {
                                writeCommand(levelBonusRow + i, 256 + i, Unit.statDelta[i], 3);
                                entryRows[entryStart[levelUpEntry + 0] + i] = (short) (levelBonusRow + i);
                            } else {
                                entryRows[entryStart[levelUpEntry + 0] + i] = -1;
                            }
                        }
                        setBattleAction((byte) 7);
                        break;
                    }
                    // falls through
                case 7:
                    // Both reward rows are cleared before state 3 ends the battle after its 1000
                    // ms.
                    clearRow(screenLayouts[10], 0);
                    clearRow(screenLayouts[10], 1);
                    setBattleAction(ACTION_ATTACK_FINISH);
                    break;
            }
        }
    }
    private void paintScene(Graphics g) {
        g.setClip(0, 0, 176, 220);
        int other = (activeSide + 1) % 2;
        // The y offset includes the shake value, which moves one step toward rest on every paint.
        g.translate(0, 35 + shakeOffset);
        if (shakeOffset > 0) {
            shakeOffset = (byte) (-shakeOffset);
        } else if (shakeOffset < 0) {
            shakeOffset = 0;
        }
        g.drawImage(backgrounds[28], 88 - sideGap + 10, 103, 24);
        g.drawImage(backgrounds[28], 88 + sideGap - 10, 103, 20);
        if (sideGap == 0) {
            g.drawImage(backgrounds[27], 88, 103, 17);
        }
        // During ACTION_DAMAGE the side being hit blinks with blinkOn, unless its attacker's
        // flags carry 4.
        if ((battleAction != ACTION_DAMAGE) || ((sideState[activeSide][3] & 4) != 0) || blinkOn) {
            paintSide(g, other);
        }
        paintSide(g, activeSide);
        // Undoes the accumulated translation so the panels and captions are placed in screen
        // coordinates.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, 176, 220);
        g.setColor(0xffffff);
        drawUnitHp(g, sideState[0][4], 38 - sideGap, 180);
        g.setClip(0, 0, 176, 220);
        drawUnitHp(g, sideState[1][4], 98 + sideGap, 180);
        if (flashPending) {
            g.setClip(0, 0, 176, 220);
            fillScreen(g, 0xffffff);
            flashPending = false;
            if (units[sideState[activeSide][4]].stats[4] != 6) {
                shakeOffset = 1;
            }
        }
        int text;
        switch (battleAction) {
            case ACTION_START:
                if ((sideState[activeSide][3] & 0x40) != 0) {
                    drawTextCentered(g, 152, 88, 30, 1, 0xffffff);
                }
                break;
            // Caption priority follows flag order: 8 gives 150, then 0x10 gives 151, then 4 gives
            // 149; with none of them nothing is drawn.
            case ACTION_DAMAGE:
                if ((sideState[activeSide][3] & 8) != 0) {
                    text = 150;
                } else if ((sideState[activeSide][3] & 0x10) != 0) {
                    text = 151;
                } else if ((sideState[activeSide][3] & 4) != 0) {
                    text = 149;
                } else {
                    break;
                }
                drawTextCentered(g, text, 88, 30, 1, 0xffffff);
                break;
            // State 7 draws the level-up text from entry levelUpEntry and then also the reward
            // display of ACTION_SKILL_GAIN.
            case 7:
                g.setClip(0, 0, 176, 220);
                drawWrapped(g, levelUpEntry, 0, 88, 80, 117, 40, 1, 0xffffff);
                // falls through
            case ACTION_SKILL_GAIN:
                drawWrapped(g, 153, 0, 88, 60, 117, 40, 1, 0xffffff);
                g.setClip(0, 0, 176, 220);
                drawLayout(g, screenLayouts[10]);
                break;
            default:
                break;
        }
    }
    /**
     * Draws the pieces of side i's current frame, or nothing when the frame is negative or the
     * side is hidden with 0x80.
     */
    private void paintSide(Graphics g, int i) {
        short s;
        if ((s = sideState[i][1]) < 0 || (sideState[i][3] & 0x80) != 0) {
            return;
        }
        // Works out to sideGap; side 1 is shifted the other way, so the two sides slide apart
        // together with the backgrounds[28] halves.
        int offset = sideGap + 88 - 88;
        if (i == 1) {
            offset = -offset;
        }
        g.translate(-offset, 0);
        short animIndex = sideState[i][2];
        int count;
        // The piece count is the difference between the start offsets of this row and the next.
        // Pieces are drawn from last to first, so earlier pieces end up on top.
        for (int k = (count = (animData[i][animIndex][s + 1][0] - animData[i][animIndex][s][0])) - 1; k >= 0; k--) {
            int frameIndex = animData[i][animIndex][s][0] + k;
            int x = battleSprites[sideClass[i]][battleFrameStart[sideClass[i]] + 3 * frameIndex + 1] & 255;
            int y = battleSprites[sideClass[i]][battleFrameStart[sideClass[i]] + 3 * frameIndex + 2] & 255;
            int spriteId = battleSprites[sideClass[i]][battleFrameStart[sideClass[i]] + 3 * frameIndex + 0] & 255;
            if (i == 0) {
                // Clips to one piece and offsets the whole sheet so that the piece's sheet
                // position lands at (x, y).
                g.setClip(x, y, battleSprites[sideClass[i]][4 * spriteId + 2] & 255, battleSprites[sideClass[i]][4 * spriteId + 3] & 255);
                g.drawImage(unitImages[i], x - (battleSprites[sideClass[i]][4 * spriteId + 0] & 255), y - (battleSprites[sideClass[i]][4 * spriteId + 1] & 255), 20);
            } else {
                // Side 1 is reflected across the 176-pixel width: the clip spans 176-x-width to
                // 176-x, and the sheet is right-anchored so that sheet x is counted from its right
                // edge.
                g.setClip(176 - x - (battleSprites[sideClass[i]][4 * spriteId + 2] & 255), y, battleSprites[sideClass[i]][4 * spriteId + 2] & 255, battleSprites[sideClass[i]][4 * spriteId + 3] & 255);
                g.drawImage(unitImages[i], 176 - x + (battleSprites[sideClass[i]][4 * spriteId + 0] & 255), y - (battleSprites[sideClass[i]][4 * spriteId + 1] & 255), 24);
            }
        }
        g.translate(offset, 0);
    }

    /**
     * Creates two mutable 176×220 images with their Graphics for double-buffered scrolling and
     * publishes this object through instance.
     */
    public GameCanvas() {
        instance = this;
        for (int i= 0; i < 2; i++) {
            bufferImages[i] = Image.createImage(176, 220);
            bufferGraphics[i] = bufferImages[i].getGraphics();
        }
        mapBufferIndex = 0;
        returnState = 0;
        screenState = 0;
    }
    
    /**
     * drawnViewX and drawnViewY hold the camera position that the front buffer was drawn for. When the
     * camera has moved, the old picture is copied into the other image shifted by the difference,
     * the two are swapped and scrollView is called. Example: a camera move 22 pixels right gives
     * dx -22, so the old picture moves 22 pixels left.
     */
    private void flushBuffer() {
        int dx = drawnViewX - viewX;
        int dy = drawnViewY - viewY;
        if (dx != 0 || dy != 0) {
            int next = (mapBufferIndex + 1) % 2;
            bufferGraphics[next].setClip(0, 0, 176, 220);
            bufferGraphics[next].drawImage(bufferImages[mapBufferIndex], dx, dy, 0);
            mapBufferIndex = next;
            scrollView();
            drawnViewX = viewX;
            drawnViewY = viewY;
        }
    }

    /*
     * Drives the game's main screen: a fixed 176 by 220 pixel canvas that composes each frame
     * off-screen and steps a state machine keyed on screenState. runStateMachine advances one tick of
     * logic, including a small bytecode interpreter that plays scripted scenes from scriptData.
     * renderFrame then paints the frame into the spare buffer, and paint only copies that buffer to
     * the display. The map background is drawn incrementally in 22-pixel tiles through drawTileRegion,
     * scrollView and recenterView. Turns rotate among three squads and forty units whose stats arrays
     * both the logic and the painters read.
     */
    /**
     * Clamps the start to 0 and the end to mapCols by mapRows, so callers may pass ranges
     * that run past the map. The tile sheet is five tiles per row: tile 7 gives srcX = 7 % 5 * 22
     * = 44 and srcY = 7 / 5 * 22 = 22. A 22 by 22 clip at the screen position lets the whole sheet
     * be drawn offset so that only that one tile shows.
     */
    private void drawTileRegion(int col, int row, int cols, int rows) {
        if (col < 0)
            col = 0;
        if (row < 0)
            row = 0;
        int endCol = col + cols;
        if (endCol > mapCols)
            endCol = mapCols;
        int endRow = row + rows;
        if (endRow > mapRows)
            endRow = mapRows;
        for (int tx = col; tx < endCol; tx++)
            for (int ty = row; ty < endRow; ty++) {
                int px = cellToPixel(tx) - viewX;
                int py = cellToPixel(ty) - viewY;
                int tile;
                int srcX = (tile = mapCells[tx][ty][0]) % 5 * 22;
                int srcY = tile / 5 * 22;
                bufferGraphics[mapBufferIndex].setClip(px, py, 22, 22);
                bufferGraphics[mapBufferIndex].drawImage(tileSheet, px - srcX, py - srcY, 0);
                bufferGraphics[mapBufferIndex].setClip(0, 0, 176, 220);
                // Overlays are drawn only on squad 0's turn: moveOverlay where layer 3 is
                // non-negative and layer 1 is -1, and reachOverlay where layer 3 is -2 or lower.
                if (activeSquad == 0) {
                    if (mapCells[tx][ty][3] >= 0 && mapCells[tx][ty][1] == -1)
                        drawCellRGB(moveOverlay, px, py);
                    if (mapCells[tx][ty][3] <= -2)
                        drawCellRGB(reachOverlay, px, py);
                }
            }
        bufferGraphics[mapBufferIndex].setClip(0, 0, 176, 220);
    }

    /**
     * The emulator's drawRGB throws for a block that reaches past the buffer, so the 22×22 block
     * is cut to the 176×220 buffer here: edge tiles of the 9×11 block are drawn in part.
     */
    private void drawCellRGB(int[] rgb, int px, int py) {
        int x = Math.max(px, 0), y = Math.max(py, 0);
        int w = Math.min(px + 22, 176) - x, h = Math.min(py + 22, 220) - y;
        if (w > 0 && h > 0)
            bufferGraphics[mapBufferIndex].drawRGB(rgb, (y - py) * 22 + x - px, 22, x, y, w, h, true);
    }

    /**
     * Redraws only the strip uncovered since the last recenterView, using drawnViewX and drawnViewY as
     * the previous camera origin. With drawnViewX 100 and viewX 110, dx is -10, so the strip starts
     * at 110 + 176 - 10 = 276, at the right edge. A positive dx leaves it at viewX, on the left
     * edge.
     */
    private void scrollView() {
        int dx = drawnViewX - viewX;
        int dy = drawnViewY - viewY;
        if (dx != 0) {
            int left = viewX;
            if (dx < 0)
                left = viewX + 176 + dx;
            drawTileRegion(pixelToCell(left), pixelToCell(viewY), pixelToCell(left + Math.abs(dx)) - pixelToCell(left) + 1,
                    pixelToCell(viewY + 220) + 1);
        }
        if (dy != 0) {
            int top = viewY;
            if (dy < 0)
                top = viewY + 220 + dy;
            drawTileRegion(pixelToCell(viewX), pixelToCell(top), pixelToCell(viewX + 176) + 1,
                    pixelToCell(top + Math.abs(dy)) - pixelToCell(top) + 1);
        }
    }

    /**
     * Repaints a full 9 by 11 tile block, one more than the 8 by 10 tiles that fit in 176 by 220,
     * so partly visible edge tiles are covered. It then records the camera position that
     * scrollView diffs against.
     */
    private void recenterView() {
        drawTileRegion(pixelToCell(viewX), pixelToCell(viewY), 9, 11);
        drawnViewX = viewX;
        drawnViewY = viewY;
    }

    /**
     * unitTab picks which pair of extra frames is layered over the common frames 0 to 2; any
     * other value draws only the common frames and the cursor bar.
     */
    private final void paintBoardLayers(Graphics g) {
        fillScreen(g, 0);
        drawLayout(g, screenLayouts[0]);
        drawLayout(g, screenLayouts[1]);
        drawLayout(g, screenLayouts[2]);
        switch (unitTab) {
            case 0:
                drawLayout(g, screenLayouts[4]);
                drawLayout(g, screenLayouts[3]);
            break;
            case 1:
                drawLayout(g, screenLayouts[9]);
                drawLayout(g, screenLayouts[8]);
            break;
            case 2:
                drawLayout(g, screenLayouts[7]);
                drawLayout(g, screenLayouts[8]);
            break;
        }
        drawCursorBar(g);
    }

    /**
     * Walks units from 39 down to 0 and skips selectedIndex. Only units in states 1, 2, 10 or 12
     * are drawn, one tile lower minus a pixel relative to their pixel position.
     */
    private final void paintSelectedUnits(Graphics g) {
        for (int i = 39; i >= 0; i--) {
            if (i == selectedIndex)
                continue;
            Unit u = units[i];
            short state = u.stats[26];
            if (state == 1 || state == 10 || state == 12 || state == 2) {
                drawUnit(g, u, u.posX - viewX, u.posY - viewY + 22 - 1);
            }
        }
    }

    private final void paintAttackPreview(Graphics g) {
        drawMap(g);
        g.setClip(0, 0, 176, 220);
        drawSelectionFrame(g, 12, 42, 72, 136);
        drawSelectionFrame(g, 91, 42, 72, 136);
        g.translate(12, 42);
        drawLayout(g, screenLayouts[11]);
        drawLayout(g, screenLayouts[12]);
        drawLayout(g, screenLayouts[13]);
        // Undoes whatever translation is in effect, not just the 12, 42 applied above, so later
        // drawing uses screen coordinates again.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, 176, 220);
        g.drawImage(backgrounds[67], 88, 42, 3);
        g.drawImage(backgrounds[66], 88, 179, 3);
    }

    private final void paintPanel(Graphics g, int titleIcon, int[] iconIdx) {
        drawMap(g);
        drawMenu(g, currentMenu, menuX, menuY, false, titleIcon, iconIdx);
    }

    private final void paintSquadList(Graphics g) {
        fillScreen(g, 0);
        drawLayout(g, screenLayouts[0]);
        drawLayout(g, screenLayouts[6]);
        drawLayout(g, screenLayouts[2]);
        drawLayout(g, screenLayouts[5]);
        drawLayout(g, screenLayouts[3]);
        int sz = activeLists[listCategory].size();
        // The scroll gauge appears only when the group holds more than six entries. It is 5 pixels
        // wide and placed 7 pixels inside the right edge of layout entry 2 of frame 0.
        if (sz > 6) {
            drawGauge(g, screenLayouts[0][2][2] + screenLayouts[0][2][4] - 5 - 2,
                    screenLayouts[0][2][3] + 5,
                    5,
                    screenLayouts[0][2][5] - 5 - 5 - 4,
                    listCursor,
                    sz,
                    palette[9]);
        }
        drawCursorBar(g);
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 176, 220);
        // Shows the buffer renderFrame finished last; drawing never targets the visible image
        // directly.
        g.drawImage(bufferImages[(mapBufferIndex + 1) % 2], 0, 0, 20);
    }

    /**
     * Static screens repaint only while dirty is set, which is then cleared. The second switch
     * redraws every tick. Afterwards come the transitionPhase overlays and the two corner hint icons.
     */
    private void renderFrame() {
        Graphics g;
        flushBuffer();
        g = bufferGraphics[(mapBufferIndex + 1) % 2];
        g.setClip(0, 0, 176, 220);
        if (dirty) {
            switch (screenState) {
                case 507:
                    paintPanel(g, -1, null);
                break;
                case 508:
                    paintPanel(g, 533, partyColors);
                break;
                case 518:
                    paintPanel(g, 534, partyColors);
                break;
                case 60:
                    // Falls through on purpose so screen 60 draws the saved banner and then
                    // the same menu as screens 61 and 66 to 68.
                    g.drawImage(banner, 0, 0, 20);
                case 67:
                case 68:
                case 66:
                case 61:
                    drawMenu(g, currentMenu, menuX, menuY, false, -1, null);
                break;
                case 62:
                case 63:
                    drawSelectionFrame(g, 4, 4, 166, 210);
                    drawTextBox(g, 10, 10, 4, 16777215);
                break;
                case 75:
                    drawMenu(g, itemMenu, 88, 110, false, -1, null);
                break;
                case 65:
                case 112:
                case 502:
                case 58:
                case 57:
                case 56:
                    drawMap(g);
                    drawMenu(g, currentMenu, menuX, menuY, false, -1, null);
                break;
                case 503:
                    paintAttackPreview(g);
                break;
                case 506:
                case 509:
                    paintBoardLayers(g);
                break;
                case 510:
                case 511:
                    drawMap(g);
                    paintSquadList(g);
                break;
                case 513:
                    fillScreen(g, 0);
                    drawLayout(g, screenLayouts[0]);
                    drawLayout(g, screenLayouts[6]);
                    drawLayout(g, screenLayouts[2]);
                    drawLayout(g, screenLayouts[14]);
                    drawLayout(g, screenLayouts[15]);
                    if (territoryRowCount > 6)
                        drawGauge(g, screenLayouts[0][2][2] + screenLayouts[0][2][4] - 5,
                                screenLayouts[0][2][3] + 5,
                                5,
                                screenLayouts[0][2][5] - 5 - 5,
                                listCursor,
                                territoryRowCount,
                                16777215);
                    drawCursorBar(g);
                break;
                case 210:
                    fillScreen(g, 0);
                    drawLayout(g, screenLayouts[16]);
                    drawLayout(g, screenLayouts[6]);
                break;
            }
            dirty = false;
        }
        switch (screenState) {
            case 20:
            case 25:
                fillScreen(g, 16777215);
                if (backBuffer != null) {
                    g.drawImage(backBuffer, 88, 110, 3);
                }
                g.setColor(0);
                g.drawRect(42, 191, 91, 8);
                // loadingStage runs from 0 to 6, so the bar fills 88 * loadingStage / 6 pixels: 44 at step
                // 3, full 88 at step 6.
                g.fillRect(44, 193, 88 * loadingStage / 6, 5);
            break;
            case 26:
                g.drawImage(banner, 0, 0, 20);
            break;
            case 29:
            case 160:
            case 501:
            case 504:
                drawMap(g);
                if (activeSquad == 0) {
                    drawCursor(g);
                    drawPanel(g);
                }
            break;
            case 30:
                drawMap(g);
                drawMinimap(g);
            break;
            case 32:
                drawMap(g);
                drawCursor(g);
            break;
            case 35:
            case 36:
            case 54:
            case 55:
                drawMap(g);
            break;
            case 31:
            case 33:
                if (battleEnded)
                    drawMap(g);
            break;
            case 34:
                drawMap(g);
            break;
            case 59:
                drawMap(g);
                drawCursor(g);
                drawPanel(g);
            break;
            case 100:
                g.drawImage(bufferImages[mapBufferIndex], 0, 0, 20);
                g.translate(0, 0);
                paintScene(g);
                g.translate(0, 0);
            break;
            case 490:
            case 491:
            case 492:
            case 493:
            case 498:
            case 500:
            case 512:
            case 515:
            case 505:
                drawMap(g);
            break;
            case 494:
            case 495:
            case 496:
            case 497:
                paintNameBadge(g, 540, -1, 88, 110);
                // Set once the badge has been painted, so the matching load, save or resume in
                // runStateMachine runs only after the message is on screen.
                battleStarted = true;
            break;
        }
        g.setClip(0, 0, 176, 220);
        switch (transitionPhase) {
            case 1:
            case 5:
                drawSelectionFrame(g, 4, 143, 167, 59);
                animRow = drawWrapped(g, animStartX, animCol, 7, 146, 162, 47, 4, 16777215);
            break;
            case 2:
                paintNameBadge(g, messageText, messageIcon, 88, 110);
            break;
            case 3:
                drawSelectionFrame(g, 4, 4, 166, 210);
                drawWrapped(g, messageText, 0, 88, 110 - messageHalfHeight, 160, 220, 1, 16777215);
            break;
            case 4:
                drawSelectionFrame(g, 25, 110 - messageHalfHeight - 5, 126, messageHalfHeight + messageHalfHeight + 10);
                drawWrapped(g, messageText, 0, 88, 110 - messageHalfHeight, 116, messageHalfHeight + messageHalfHeight, 1, 16777215);
            break;
        }
        g.setClip(0, 0, 176, 220);
        drawImageAt(g, leftHint, 10, 212, 3);
        drawImageAt(g, rightHint, 166, 212, 3);
    }

    /**
     * With a 60-pixel text and no icon, half is 30 and the frame spans centerX - 34 with width 68.
     * An icon adds 19 pixels to the width and is drawn after the text end.
     */
    private void paintNameBadge(Graphics graphics, int textId, int iconId, int centerX, int centerY) {
        int width = measureCharDefault(textId);
        if (iconId >= 0)
            width += 15 + 4;
        int half = width / 2;
        drawSelectionFrame(graphics, centerX - half - 4, centerY - 6 - 4, (half + 4) * 2, 20);
        int textEnd = drawTextCentered(graphics, textId, centerX - half, centerY - 6, 4, 16777215) + 4;
        graphics.setClip(0, 0, 176, 220);
        if (iconId >= 0)
            graphics.drawImage(backgrounds[iconId], centerX - half + textEnd + 7, centerY, 3);
    }

    /**
     * Steps through squads 0 to 2, skipping any whose turnPhase is 13, so at least one squad must
     * have another turnPhase or the loop never ends. Wrapping to 0 also starts a new round: turnNumber
     * grows and every unit gets resetState.
     */
    public final void advanceTurn() {
        endTurn = false;
        do {
            activeSquad++;
            if (activeSquad >= 3) {
                activeSquad = 0;
                autoStart = false;
                setHints(screenState);
            }
        } while (squads[activeSquad].turnPhase == 13);
        if (activeSquad == 0) {
            turnNumber++;
            for (int i = 39; i >= 0; i--) {
                Unit unit;
                (unit = units[i]).resetState();
            }
        }
        changeState((short) 493);
    }

    /**
     * Searches circularly from start + 1 for a unit of the active squad whose state is 0; from 39
     * the next index checked is 0. Reaching start again returns -1, so start itself is never
     * returned.
     */
    private int findNextIdleUnit(int start) {
        int index = start;
        do {
            if (++index >= 40)
                index = 0;
        } while (index != start && (units[index].stats[3] != activeSquad || units[index].stats[26] != 0));
        if (index == start)
            return -1;
        return index;
    }

    private void refreshSquads() {
        for (int i = 0; i < 3; i++)
            squads[i].restAll();
        squads[activeSquad].startTurn();
    }

    /**
     * Clears map layer 3 to -1 before the turn begins, and announces the squad with a slide only
     * when it has pending entries.
     */
    private void startTurn() {
        refreshSquads();
        fillTileLayer(3, (byte) -1);
        if (squads[activeSquad].countActive() > 0)
            showMessage(535 + activeSquad, -1, false);
    }

    private void runStateMachine() {
        // While transitionPhase is nonzero, screen logic is suspended and only phase 2's timed
        // closeDialog runs.
        if (transitionPhase == 0) {
            if (cursorFrameTime < clockMillis) {
                cursorFrameTime = clockMillis + 80L;
                // Every 80 ms cursorFrame steps 0, 1, 2, 1, 0 and so on, reversing cursorFrameStep at
                // either end.
                cursorFrame = (byte) (cursorFrame + cursorFrameStep);
                if (cursorFrame == 2 || cursorFrame == 0)
                    cursorFrameStep = (byte) -cursorFrameStep;
            }
            switch (screenState) {
                case 20:
                    changeState((short) 25);
                break;
                case 25:
                    // Loading is spread over six ticks, one loadStep call each, so the progress
                    // bar can repaint between steps.
                    if (loadingStage < 6) {
                        loadStep(loadingStage);
                        loadingStage++;
                    } else {
                        changeState((short) 26);
                    }
                break;
                case 490:
                    showMessageThen(539, -1, false, (short) 496);
                break;
                case 491:
                    showMessageThen(538, -1, true, (short) 499);
                break;
                case 496:
                    if (battleStarted)
                        resumeGame();
                break;
                case 112:
                    if (!dirty)
                        changeState(nextState);
                break;
                case 26:
                    if (clockMillis > broadcastTime)
                        changeState((short) 60);
                break;
                case 492:
                    endTurn = false;
                    changeState((short) 493);
                break;
                case 493:
                    startTurn();
                    nextState = 29;
                    changeState((short) 54);
                    selectedIndex = findNextIdleUnit(0);
                    if (selectedIndex >= 0)
                        centerOn(units[selectedIndex].posX, units[selectedIndex].posY, 22);
                break;
                case 499:
                    fillTileLayer(1, (byte) -1);
                    resetGame(1);
                break;
                case 498:
                    switch (stageOf(levelNumber)) {
                        case 1:
                            sendCommand((short) 500);
                        break;
                        case 2:
                            sendCommand((short) 505);
                        break;
                        case 3:
                            sendCommand((short) 512);
                        break;
                        case 4:
                            sendCommand((short) 515);
                        break;
                        default:
                            sendCommand((short) 492);
                        break;
                    }
                break;
                case 29:
                case 501:
                    squads[activeSquad].onStart();
                    for (int i = 39; i >= 0; i--)
                        units[i].update(endTurn);
                    if (activeSquad == 0) {
                        // On squad 0's turn this tick ends here with a wait, so the turn-end
                        // checks after the switch do not run.
                        stepCursor(22);
                        return;
                    }
                break;
                case 160:
                    if (moveCursorToward(focusX, focusY, 44)) {
                        changeState(returnState);
                        updateState();
                    }
                break;
                case 28:
                    changeState((short) 29);
                    updateState();
                break;
                case 54:
                    byte settled = 1;
                    // Holds the screen until no unit remains in state 9, then resumes at
                    // nextState.
                    for (int j = 39; j >= 0; j--) {
                        Unit unit;
                        (unit = units[j]).update(endTurn);
                        short state;
                        if ((state = unit.stats[26]) == 9)
                            settled = 0;
                    }
                    if (settled != 0)
                        changeState(nextState);
                break;
                case 31:
                    // script interpreter: read the next opcode and its arguments
                    opArgs[0] = scriptData[scriptBank][scriptPos++];
                    // The opcode indexes opLengths, so it must be 0 to 10; at most five argument
                    // bytes follow, which fits opArgs[1] to opArgs[5].
                    for (int k = 0; k < opLengths[opArgs[0]]; k++)
                        opArgs[1 + k] = scriptData[scriptBank][scriptPos++];
                    changeState((short) 33);
                    battleEnded = false;
                break;
                case 35:
                    int speed = 11;
                    if (endTurn)
                        speed = 44;
                    // Moves the camera toward the scripted target, four times as fast in endTurn,
                    // and returns to reading opcodes once it arrives.
                    if (moveCursorToward(opArgs[1], opArgs[2], speed))
                        changeState((short) 31);
                    scrollTo(cursorX, cursorY, 66, 88);
                break;
                case 34:
                    changeState((short) 31);
                break;
                case 32:
                    if (--battleCountdown <= 0) {
                        prepareBattle();
                        changeState((short) 100);
                    }
                break;
                case 33:
                    UnitAi base = (UnitAi) squads[1];
                    battleEnded = true;
                    switch (opArgs[0]) {
                        case 0:
                            // Spawns a unit from four argument bytes and appends its id after
                            // base.size; spawnedCount counts the scripted units added so far.
                            byte spawnId = opArgs[1];
                            units[spawnId].stats[1] = (short) opArgs[2];
                            units[spawnId].stats[2] = (short) opArgs[3];
                            units[spawnId].stats[3] = (short) opArgs[4];
                            units[spawnId].stats[4] = (short) opArgs[5];
                            units[spawnId].startLevel((short) spawnId);
                            units[spawnId].setMode((short) 0);
                            base.indices[base.size + spawnedCount] = spawnId;
                            spawnedCount++;
                            changeState((short) 31);
                        break;
                        case 1:
                            byte removedId = opArgs[1];
                            units[removedId].setMode((short) 3);
                            changeState((short) 31);
                        break;
                        case 2:
                            byte moverId = opArgs[1];
                            Unit mover = units[moverId];
                            int slot = -1;
                            // Only units spawned by this script are searched, so moving any other
                            // id does nothing beyond resuming the script.
                            for (int s = base.size; s < base.size + spawnedCount; s++) {
                                if (base.indices[s] == moverId) {
                                    slot = s;
                                    break;
                                }
                            }
                            if (slot >= 0) {
                                base.findPath(mover.stats[1], mover.stats[2], opArgs[2], opArgs[3], mover, false);
                                UnitAi.collectPath(base.pendingMoves[slot]);
                                mover.setPath(base.pendingMoves[slot]);
                                // moveSoundId becomes 0 for a marked mover and otherwise 1 only if
                                // still unset and stats[4] is not 4; opcode 3 consumes it and
                                // resets it to -1.
                                if (mover.isMounted()) {
                                    moveSoundId = 0;
                                } else if (moveSoundId < 0 && mover.stats[4] != 4) {
                                    moveSoundId = 1;
                                }
                            }
                            changeState((short) 31);
                        break;
                        case 3:
                            nextState = 31;
                            playSound(moveSoundId, 1);
                            moveSoundId = -1;
                            changeState((short) 55);
                        break;
                        case 4:
                            endTurn = false;
                            // Ends the script: every spawned unit is set to state 3 and its path
                            // released. Bank 0 then resets the squads and chooses 507, 498 or 499
                            // from actionCode and pendingCommand; other banks go to 60 or 37 depending on
                            // stageOf(levelNumber).
                            for (int n = 0; n < spawnedCount; n++) {
                                units[base.indices[base.size + n]].setMode((short) 3);
                                Vector path;
                                UnitAi.releaseRange(path = base.pendingMoves[base.size + n], 0, path.size());
                            }
                            if (scriptBank == 0) {
                                for (int sq = 0; sq < 3; sq++) {
                                    squads[sq].collectIndices();
                                }
                                activeSquad = 0;
                                if (actionCode == 1) {
                                    changeState((short) 507);
                                    return;
                                }
                                if (pendingCommand == 1) {
                                    changeState((short) 498);
                                    return;
                                }
                                changeState((short) 499);
                                return;
                            }
                            if (stageOf(levelNumber) == 15) {
                                changeState((short) 60);
                            } else {
                                changeState((short) 37);
                            }
                        return;
                        case 5:
                            changeState((short) 35);
                        break;
                        case 6:
                            changeState((short) 34);
                            // Masking with 0xFF reads the argument bytes as 0 to 255, so a byte of
                            // -1 becomes 255 + 284 = 539.
                            showTextBox((0xFF & opArgs[1]) + 284, (0xFF & opArgs[2]) + 284);
                        break;
                        case 7:
                            changeState((short) 34);
                            // A negative second argument means no icon (-1); otherwise it is
                            // offset by 42.
                            showMessage((0xFF & opArgs[1]) + 480, (opArgs[2] >= 0) ? (opArgs[2] + 42) : -1, true);
                        break;
                        case 8:
                            changeState((short) 34);
                            showInfo((0xFF & opArgs[1]) + 284);
                            battleEnded = false;
                        break;
                        case 9:
                            units[opArgs[1]].setFacing((short) opArgs[2]);
                            changeState((short) 31);
                        break;
                        case 10:
                            changeState((short) 36);
                        break;
                        default:
                            changeState((short) 31);
                        break;
                    }
                break;
                case 36:
                    // Opcode 10 waits here, counting opArgs[1] down once per tick, before the next
                    // opcode is read.
                    if (--opArgs[1] <= 0)
                        changeState((short) 31);
                break;
                case 37:
                    levelNumber++;
                    // Copies stat 27 into stat 22 for every squad 0 member before the save and
                    // level load. levelNumber has already been incremented by this point.
                    for (int j2 = 0; j2 < squads[0].size; j2++) {
                        Unit member;
                        (member = units[squads[0].indices[j2]]).stats[22] = member.stats[27];
                    }
                    saveGame(true);
                    loadCurrentLevel();
                break;
                case 55:
                    byte finished = 1;
                    for (int k2 = 39; k2 >= 0; k2--) {
                        Unit unit;
                        (unit = units[k2]).update(endTurn);
                        short state;
                        // The turn ends only when no unit is still in state 1, 2, 9, 10 or 12.
                        // Squad 0 then goes to 502 rather than to nextState.
                        if ((state = unit.stats[26]) == 1 || state == 2 || state == 12 || state == 10 || state == 9)
                            finished = 0;
                    }
                    if (selectedIndex != -1)
                        centerOn(units[selectedIndex].posX, units[selectedIndex].posY, 22);
                    if (finished != 0) {
                        if (activeSquad >= 0)
                            squads[activeSquad].onResume();
                        if (activeSquad == 0) {
                            endTurn = false;
                            changeState((short) 502);
                            return;
                        }
                        changeState(nextState);
                    }
                break;
                case 100:
                    updateBattle();
                break;
                case 494:
                    if (battleStarted)
                        loadGame(true);
                break;
                case 495:
                    if (battleStarted)
                        loadGame(false);
                break;
                case 497:
                    if (battleStarted) {
                        if (saveGame(false)) {
                            showMessage(529, 8, false);
                        } else {
                            showMessage(530, 2, false);
                        }
                        // A stateAfterSave of -1 keeps the current screen after the save message.
                        if (stateAfterSave != -1)
                            changeState(stateAfterSave);
                    }
                break;
                case 512:
                case 515:
                case 505:
                case 500:
                    if (!isTipPending(screenState))
                        changeState((short) 492);
                break;
                case 517:
                case 516:
                case 514:
                    changeState((short) 507);
                break;
                case 507:
                    if (tipsEnabled) {
                        int target = -1;
                        // Only slots 4, 6 and 9 have a launch screen; any other slot leaves target
                        // at -1 for isTipPending to judge.
                        switch (stageOf(levelNumber)) {
                            case 4:
                                target = 514;
                            break;
                            case 6:
                                target = 516;
                            break;
                            case 9:
                                target = 517;
                            break;
                        }
                        if (isTipPending((short) target))
                            changeState((short) target);
                    }
                break;
                case 504:
                    autoStart = true;
                    changeState((short) 29);
                break;
                default:
                break;
            }
        } else {
            switch (transitionPhase) {
                case 2:
                    // Phase 2 ends by time alone: once clockMillis passes broadcastTime, closeDialog
                    // runs.
                    if (broadcastTime < clockMillis)
                        closeDialog();
                break;
            }
        }
    }

    /*
     * Drives the game's screen state machine and fills the display tables that its screens draw from.
     * changeState runs the exit step for the current screenState and the entry step for the new one,
     * which sets up menus, the camera, music and images. It then either starts an animated move or
     * picks left and right hints through setHints. The fill helpers write glyph codes into textBytes,
     * each row starting at its rowStart offset, and icon or value cells into screenLayouts, and they set
     * dirty so the screen is redrawn. Card entries are sorted into ten per-type Vector lists, and
     * initLists must run before any of them is used.
     */
    /**
     * Sets dirty and clears currentMenu, runs the exit case for the current screenState, then the
     * entry case for newState. An entry case may set currentMenu, which is then laid out. After
     * that the method either launches a move or sets hints. Last, it records the old state in
     * returnState and stores newState, which it also returns. Entry code still sees the old
     * screenState, and the launch check at the end depends on this.
     */
    public final int changeState(short newState) {
        this.dirty = true;
        this.currentMenu = null;
        // leave the current state
        switch (this.screenState) {
            case 32:
                this.attacker.setMode((short) 5);
                break;
            case 57:
            case 58:
            case 62:
            case 63:
            case 67:
            case 68:
            case 510:
            case 511:
            case 518:
                this.keepMenuCursor = true;
                break;
            case 61:
                this.keepMenuCursor = true;
                saveOptions();
                break;
            case 100:
                endBattleScene();
                break;
            case 112:
                // Leaving 112 rewrites screenState to 65 before it is copied into returnState.
                // Going from 112 to any state therefore records 65 as the previous state, and the
                // move check below also sees 65.
                this.screenState = 65;
                break;
            default:
                break;
        }
        // A pending action is cleared as soon as its own state is entered.
        if (newState == this.listReturnState) {
            this.listReturnState = 0;
        }
        // enter the new state
        switch (newState) {
            case 20:
                // Allocates a fresh image table of 106 slots each time state 20 is entered.
                this.backgrounds = new Image[106];
                this.backBuffer = loadImage(0);
                break;
            case 26:
                // Drops the background reference before the collector runs, so that its memory can
                // be reclaimed before the two new images load.
                this.backBuffer = null;
                System.gc();
                this.banner = loadImage(2);
                this.tileSheet = loadImage(3);
                // Allows five seconds from the current shared clock.
                this.broadcastTime = clockMillis + 5000L;
                this.musicPlaying = false;
                startMusic(12, 1);
                break;
            case 29:
                recenterView();
                stopMusic();
                break;
            case 32:
                this.battleCountdown = 5;
                // The attacker turns toward the tile given by defender stats[1] and stats[2]
                // before the camera centers on that tile.
                this.attacker.setFacing(this.attacker.getDirectionTo(this.defender.stats[1], this.defender.stats[2]));
                centerOn(this.defender.posX, this.defender.posY, 22);
                break;
            case 54:
            case 55:
            case 501:
                recenterView();
                break;
            case 56:
                {
                    Unit unit = this.units[this.selectedIndex];
                    openMenu(this.activeMenu, 20, 20);
                    fillTileLayer(3, (byte) -1);
                    computeDamage(unit);
                    for (int i = 0; i < 2; i++) {
                        // An ability stays disabled unless some target among the first
                        // targetCount entries of targetIds passes both canAct and inRange. An empty
                        // slot keeps its old label and stays disabled.
                        int disabled = 1;
                        byte[] item;
                        if ((item = unit.slots[this.rangeSlots[i]]) != null) {
                            for (int j = 0; j < this.targetCount; j++) {
                                Unit target = this.units[this.targetIds[j]];
                                if (canAct(unit, target, this.rangeSlots[i]) && inRange(unit, target, this.rangeSlots[i])) {
                                    disabled = 0;
                                    break;
                                }
                            }
                            short label = (short) this.abilityTable[item[0]][1];
                            this.activeMenu.ids[i] = label;
                        }
                        this.activeMenu.used[i] = (byte) disabled;
                    }
                    // The third bar entry is always disabled on this screen.
                    this.activeMenu.used[2] = 1;
                    break;
                }
            case 57:
                {
                    openMenu(this.activeMenu, 20, 20);
                    Unit unit = this.units[this.selectedIndex];
                    for (int i = 0; i < 2; i++) {
                        short label = (short) this.abilityTable[unit.slots[i][0]][1];
                        this.activeMenu.ids[i] = label;
                        this.activeMenu.used[i] = 0;
                    }
                    this.activeMenu.used[2] = 1;
                    break;
                }
            case 58:
                {
                    openMenu(this.activeMenu, 20, 20);
                    Unit unit = this.units[this.selectedIndex];
                    // Slots 3..5 map to bar entries 0..2, and each empty slot disables its entry.
                    for (int i = 0; i < 3; i++) {
                        if (unit.slots[3 + i] != null) {
                            short label = (short) this.abilityTable[unit.slots[3 + i][0]][1];
                            this.activeMenu.ids[i] = label;
                            this.activeMenu.used[i] = 0;
                        } else {
                            this.activeMenu.used[i] = 1;
                        }
                    }
                    break;
                }
            case 59:
                {
                    fillTileLayer(3, (byte) -1);
                    computeDamageAt(this.units[this.selectedIndex], this.actionIndex);
                    // Resets the target cursor, which state 503 later uses to index targetIds.
                    this.targetIndex = 0;
                    // The camera centers on the first target in targetIds, so targetIds must hold at
                    // least one entry.
                    Unit target = this.units[this.targetIds[0]];
                    centerOn(target.posX, target.posY, 22);
                    recenterView();
                    break;
                }
            case 60:
                {
                    this.titleMenu.setSlot(213, this.playerSaveLevel < 0);
                    this.titleMenu.setSlot(214, this.gameSaveLevel < 0);
                    // keepMenuCursor is saved and restored around layoutMenu, so laying out the back
                    // layer leaves the flag as it was.
                    boolean keptMenuCursor = this.keepMenuCursor;
                    layoutMenu(this.titleMenu, false);
                    this.keepMenuCursor = keptMenuCursor;
                    // Centers the menu across a width of 176; a menu 100 wide is placed at x 38.
                    openMenu(this.titleMenu, (176 - this.titleMenu.boxWidth) / 2, 85);
                    this.activeSquad = 0;
                    startMusic(12, 1);
                    break;
                }
            case 61:
                openMenu(this.optionsMenu, 88, 100);
                refreshOptions(true);
                // Cleared after refreshOptions, so the status screen starts without a pending
                // redraw.
                this.keepMenuCursor = false;
                break;
            case 62:
                layoutText((short) 282, (short) 148, (short) 199);
                break;
            case 63:
                layoutText((short) 283, (short) 148, (short) 199);
                break;
            case 65:
                this.pauseMenu.setSlot(223, this.gameSaveLevel < 0);
                openMenu(this.pauseMenu, 20, 20);
                break;
            case 66:
                openMenu(this.difficultyMenu, 88, 100);
                break;
            case 67:
                openMenu(this.infoMenu, 60, 60);
                break;
            case 68:
                openMenu(this.gameMenu, 60, 60);
                break;
            case 75:
                this.keepMenuCursor = false;
                this.currentMenu = this.itemMenu;
                break;
            case 112:
                this.currentMenu = this.pauseMenu;
                this.keepMenuCursor = true;
                break;
            case 160:
                this.heldDirections = 0;
                break;
            case 210:
                setHeaderText(501);
                // Stage 1 stores 502, and each later stage stores one more.
                this.screenLayouts[16][2][1] = (short) (502 + stageOf(this.levelNumber) - 1);
                break;
            case 492:
                this.turnNumber = 0;
                break;
            case 493:
                if (this.activeSquad == 0) {
                    showTurnMessage();
                }
                break;
            case 494:
            case 495:
            case 496:
            case 497:
                this.battleStarted = false;
                break;
            case 498:
                stopMusic();
                playSound(11, 1);
                resetSelection();
                reassignPositions();
                break;
            case 502:
                {
                    fillTileLayer(3, (byte) -1);
                    Unit unit = this.units[this.selectedIndex];
                    computeDamage(this.units[this.selectedIndex]);
                    recenterView();
                    int cellX = pixelToCell(unit.posX);
                    int cellY = pixelToCell(unit.posY);
                    // All three action items start disabled, and only the one that matches the
                    // unit's class is enabled again: class 5 uses 207, class 6 uses 206 and any
                    // other class uses 205. That item is enabled only when targetCount is above
                    // zero.
                    for (int i = 0; i < 3; i++) {
                        this.actionMenu.setSlot(205 + i, true);
                    }
                    int itemId = 205;
                    short unitClass;
                    if ((unitClass = unit.stats[4]) == 5) {
                        itemId = 207;
                    } else if (unitClass == 6) {
                        itemId = 206;
                    }
                    this.actionMenu.setSlot(itemId, this.targetCount <= 0);
                    // Item 210 needs both slots 0 and 1 filled and a unit that has not acted yet.
                    this.actionMenu.setSlot(210, unit.slots[0] == null || unit.slots[1] == null || unit.isDone());
                    // Item 211 is enabled as soon as any of slots 3..5 holds an item.
                    this.actionMenu.setSlot(211, true);
                    for (int i = 0; i < 3; i++) {
                        if (unit.slots[3 + i] != null) {
                            this.actionMenu.setSlot(211, false);
                            break;
                        }
                    }
                    byte cardIndex;
                    // A value of -1 in layer 2 of the cell under the unit means there is no card,
                    // so item 208 is disabled. Otherwise it depends on pieceTemplates column 6, and it
                    // is also disabled when the card's owner in column 3 equals the selected
                    // unit's stats[3].
                    if ((cardIndex = this.mapCells[cellX][cellY][2]) == -1) {
                        this.actionMenu.setSlot(208, true);
                    } else {
                        this.actionMenu.setSlot(208, pieceTemplates[this.pieceInfo[cardIndex][2]][6] == 0);
                        if (this.selectedIndex != -1 && this.pieceInfo[cardIndex][3] == this.units[this.selectedIndex].stats[3]) {
                            this.actionMenu.setSlot(208, true);
                        }
                    }
                    openMenu(this.actionMenu, 20, 20);
                    break;
                }
            case 503:
                // Fills both halves of the preview with the roles swapped: the attacker uses the
                // action slot, and the chosen target answers with its slot 0.
                fillForecast(this.screenLayouts[12], this.selectedIndex, this.actionIndex, this.targetIds[this.targetIndex], 0);
                fillForecast(this.screenLayouts[13], this.targetIds[this.targetIndex], 0, this.selectedIndex, this.actionIndex);
                break;
            case 506:
                openLayout();
                this.unitTab = switchTab(2);
                break;
            case 507:
                openMenu(this.campMenu, 20, 20);
                this.campMenu.setSlot(245, !this.listChanged);
                takePartyOffMap();
                startMusic(13, -1);
                break;
            case 508:
                highlightAllies();
                this.currentMenu = this.partyMenu;
                break;
            case 509:
                this.unitTab = switchTab(0);
                break;
            case 510:
                // The list screens share activeLists, so later list code works on whichever set
                // was chosen here.
                this.activeLists = this.stockLists;
                this.listCategory = selectCategory(this.stockLists, this.listCategory);
                break;
            case 511:
                this.activeLists = this.shopLists;
                this.listCategory = selectCategory(this.shopLists, this.listCategory);
                break;
            case 513:
                {
                    setHeaderText(229);
                    this.territorySide = -1;
                    stepTerritorySide(1);
                    break;
                }
            case 518:
                {
                    writeNumber(this.numberRow, 0, this.restoreTokens, false, (byte) 126);
                    this.currentMenu = this.partyMenu;
                    break;
                }
            default:
                break;
        }
        // The second argument is true only when the status menu is the active one.
        if (this.currentMenu != null) {
            layoutMenu(this.currentMenu, this.currentMenu == this.optionsMenu);
        }
        this.keepMenuCursor = false;
        // When tips are on and markTipShown accepts the state, a tip box is opened instead of
        // setting hints. The box leads on to 492 only when the state being left is 500, 505,
        // 512 or 515, and to -1 otherwise. Hints are set only while transitionPhase is 0.
        if (this.tipsEnabled && markTipShown(newState)) {
            int afterTip = -1;
            if (this.screenState == 500 || this.screenState == 505 || this.screenState == 512 || this.screenState == 515) {
                afterTip = 492;
            }
            openTextBox(263 + this.lastTipIndex, 263 + this.lastTipIndex, (short) afterTip);
        } else if (this.transitionPhase == 0) {
            setHints(newState);
        }
        this.returnState = this.screenState;
        this.screenState = newState;
        return newState;
    }

    /**
     * Sets the left hint in a first switch and the right hint in a second, then marks the screen
     * dirty. Some cases leave rightHint unchanged, so the previous screen's hint can stay on.
     */
    private void setHints(short stateCode) {
        switch (stateCode) {
            case 29:
            case 504:
                if (this.activeSquad == 0) {
                    this.leftHint = 5;
                }
                break;
            case 503:
                this.leftHint = 8;
                break;
            case 506:
            case 509:
                this.leftHint = 6;
                break;
            case 508:
                this.leftHint = 4;
                break;
            case 510:
                this.leftHint = 9;
                break;
            case 511:
                this.leftHint = 11;
                break;
            default:
                this.leftHint = -1;
                break;
        }
        switch (stateCode) {
            case 29:
                // With activeSquad 0, autoStart false gives hint 6. autoStart true falls through
                // to 504 and gives 3. With another squad and endTurn false the hint is 10. With
                // endTurn true it falls through, and because the squad is not 0, rightHint keeps
                // its old value.
                if (this.activeSquad != 0 && !this.endTurn) {
                    this.rightHint = 10;
                    break;
                }
                if (!this.autoStart && this.activeSquad == 0) {
                    this.rightHint = 6;
                    break;
                }
                // falls through
            case 504:
                if (this.activeSquad == 0) {
                    this.rightHint = 3;
                }
                break;
            case 30:
            case 65:
            case 506:
            case 509:
            case 510:
            case 511:
            case 513:
                this.rightHint = 2;
                break;
            case 35:
            case 55:
                if (!this.endTurn) {
                    this.rightHint = 10;
                }
                break;
            case 56:
            case 57:
            case 58:
            case 59:
            case 61:
            case 66:
            case 67:
            case 68:
            case 501:
            case 502:
            case 503:
            case 508:
            case 518:
                this.rightHint = 1;
                break;
            case 62:
            case 63:
            case 210:
                this.rightHint = 8;
                break;
            case 100:
                this.rightHint = 10;
                break;
            case 160:
                if (this.activeSquad != 0 && !this.endTurn) {
                    this.rightHint = 10;
                }
                break;
            default:
                this.rightHint = -1;
                break;
        }
        this.dirty = true;
    }

    /**
     * A card counts as free when abilityTable column 2 for its id is zero.
     */
    private boolean isFreeCard(byte[] card) {
        return this.abilityTable[card[0]][2] == 0;
    }

    /**
     * Remembers the slot in selectedSlot and disables every back-menu item. A filled slot enables
     * 251 and 252, plus 253 for a card that is not free. An empty slot enables only 250. State 75
     * then makes itemMenu the active menu.
     */
    private void showSlotMenu(int slot) {
        this.selectedSlot = slot;
        this.itemMenu.releaseAll(true);
        if (this.units[this.focusedUnit].slots[slot] != null) {
            this.itemMenu.setSlot(251, false);
            this.itemMenu.setSlot(252, false);
            if (!isFreeCard(this.units[this.focusedUnit].slots[slot])) {
                this.itemMenu.setSlot(253, false);
            }
        } else {
            this.itemMenu.setSlot(250, false);
        }
        changeState((short) 75);
    }

    /**
     * For each set bit, taken in typeIconOrder order, writes controlCode and then that bit's glyph, and
     * places 126 after the last pair. The returned position points at that 126, so a caller can
     * overwrite it. For example, flags 6 from start 0 fills positions 0 to 3, puts 126 at 4 and
     * returns 4.
     */
    private int writeTypeIcons(int row, int start, int flags) {
        int pos = start;
        for (int i = 0; i < this.typeIconOrder.length; i++) {
            if ((flags & this.typeIconOrder[i]) != 0) {
                this.textBytes[this.rowStart[row] + pos] = this.controlCode;
                this.textBytes[this.rowStart[row] + pos + 1] = typeIcon(this.typeIconOrder[i]);
                pos += 2;
            }
        }
        this.textBytes[this.rowStart[row] + pos] = 126;
        return pos;
    }

    // Fills one side of the attack preview; the other side's rows start 6 apart.
    private void fillForecast(short[][] rows, int unitIndex, int unitSlotSelector, int targetIndex, int targetSlotSelector) {
        Unit unit = this.units[unitIndex];
        Unit target = this.units[targetIndex];
        // Any nonzero selector means slot 1 and zero means slot 0, so only the first two slots can
        // serve as the weapon here.
        int unitSlot = 0;
        int targetSlot = 0;
        short[][] otherRows = this.screenLayouts[13];
        int rowOffset = 0;
        int otherOffset = 6;
        if (rows == this.screenLayouts[13]) {
            rowOffset = 6;
            otherOffset = 0;
            otherRows = this.screenLayouts[12];
        }
        if (unitSlotSelector != 0) {
            unitSlot = 1;
        }
        if (targetSlotSelector != 0) {
            targetSlot = 1;
        }
        // Blanks label rows 0..2 of this side, then marks the first byte of rows 3..5 with 126
        // before any text is written.
        for (int row = this.detailRow + 0 + rowOffset; row <= this.detailRow + 2 + rowOffset; row++) {
            fillGlyphSpan(row, (byte) 11, 0, 9, (byte) 126);
        }
        this.textBytes[this.rowStart[this.detailRow + 4 + rowOffset]] = 126;
        this.textBytes[this.rowStart[this.detailRow + 3 + rowOffset]] = 126;
        this.textBytes[this.rowStart[this.detailRow + 5 + rowOffset]] = 126;
        // Both units go through beginUnitTurn before their bonuses and damage are read, and
        // through restoreUnit once the rows are filled.
        beginUnitTurn(unit, unitSlot);
        beginUnitTurn(target, targetSlot);
        // The unit index goes into this side's row 1, and the target index into row 0 of the other
        // side.
        rows[1][1] = (short) unitIndex;
        byte weaponBonus = 0;
        int shieldBonus = 0;
        rows[2][1] = 53;
        rows[4][1] = 53;
        rows[6][1] = -1;
        otherRows[0][1] = (short) targetIndex;
        rows[2][4] = 0;
        otherRows[4][4] = 0;
        // Slot 2 supplies the icon and flag pairs for row 4; when slot 2 is empty, row 4 shows
        // icon 51 and no text.
        if (unit.slots[2] != null) {
            rows[4][1] = this.iconCodes[this.abilityTable[unit.slots[2][0]][0]];
            writeTypeIcons(this.detailRow + 4 + rowOffset, 0, getUnitBonus(unit.slots[2][0], 9));
        } else {
            rows[4][1] = 51;
            this.textBytes[this.rowStart[this.detailRow + 4 + rowOffset]] = 126;
        }
        if (unit.slots[unitSlot] != null) {
            rows[2][1] = this.iconCodes[this.abilityTable[unit.slots[unitSlot][0]][0]];
            rows[6][1] = rows[2][1];
            // The weapon's flag bits come from modifiers[8] and are compared below with the target's
            // slot 2 flags.
            weaponBonus = unit.modifiers[8];
            writeTypeIcons(this.detailRow + 5 + rowOffset, 0, weaponBonus);
        } else {
            this.textBytes[this.rowStart[this.detailRow + 5 + rowOffset]] = 126;
        }
        if (target.slots[2] != null) {
            shieldBonus = getUnitBonus(target.slots[2][0], 9);
        }
        if (canAct(unit, target, unitSlot) && inRange(unit, target, unitSlot)) {
            // A shared bit marks both sides. For example, weapon bits 4 and shield bits 5 share 4,
            // so this side's row 2 gets 1 and the other side's row 4 gets -1.
            if ((weaponBonus & shieldBonus) != 0) {
                rows[2][4] = 1;
                otherRows[4][4] = -1;
            }
            // Row 3 is built as the damage, then bytes 54 and 127, then the hit chance closed
            // by 12, then 126. Each writeNumber result is added to the running position.
            int pos = 0 + writeNumber(this.detailRow + 3 + rowOffset, 0, unit.calcDamage(target), false, (byte) 127);
            this.textBytes[this.rowStart[this.detailRow + 3 + rowOffset] + pos++] = 54;
            this.textBytes[this.rowStart[this.detailRow + 3 + rowOffset] + pos++] = 127;
            int end = pos + writeNumber(this.detailRow + 3 + rowOffset, pos, unit.getHitChance(target), false, (byte) 12);
            this.textBytes[this.rowStart[this.detailRow + 3 + rowOffset] + end] = 126;
            // A label row is written only when its bonus is nonzero. Index i selects bonus
            // forecastBonusIds[i], label 260 + i and row i.
            for (int i = 0; i < this.forecastBonusIds.length; i++) {
                if (unit.modifiers[this.forecastBonusIds[i]] != 0) {
                    int labelEnd;
                    int valueEnd = (labelEnd = fillGlyphRow(260 + i, this.detailRow + 0 + i + rowOffset, 0, (byte) 127))
                            + writeNumber(this.detailRow + 0 + i + rowOffset, labelEnd, unit.modifiers[this.forecastBonusIds[i]], false, (byte) 12);
                    this.textBytes[this.rowStart[this.detailRow + 0 + i + rowOffset] + valueEnd] = 126;
                }
            }
        } else {
            // With no valid attack, this side's damage and weapon rows are blanked, and so is the
            // shield row on the other side.
            rows[6][1] = -1;
            fillGlyphSpan(this.detailRow + 3 + rowOffset, (byte) 11, 0, 9, (byte) 126);
            fillGlyphSpan(this.detailRow + 5 + rowOffset, (byte) 11, 0, 9, (byte) 126);
            fillGlyphSpan(this.detailRow + 4 + otherOffset, (byte) 11, 0, 9, (byte) 126);
        }
        restoreUnit(unit, unitSlot);
        restoreUnit(target, targetSlot);
    }

    private void showPieceHelp() {
        // The entry is taken relative to the scrolled start. Its column 4 value plus 517 gives the
        // icon, and a negative result also clears the second icon instead of reading pieceTemplates.
        this.screenLayouts[15][0][1] = (short) (517 + this.screenLayouts[14][this.listCursor - this.listScrollTop][4]);
        if (this.screenLayouts[15][0][1] < 0) {
            this.screenLayouts[15][1][1] = -1;
        } else {
            this.screenLayouts[15][1][1] = (short) pieceTemplates[this.screenLayouts[14][this.listCursor - this.listScrollTop][4]][0];
        }
        this.dirty = true;
    }

    private void showCategoryHelp() {
        // screenLayouts[9] uses three rows per entry, so the first row of the visible entry is
        // (listCursor - listScrollTop) * 3. Card type 2 gives icon 175, and a cleared row's -174 gives
        // -1.
        this.screenLayouts[8][0][1] = (short) (173 + this.screenLayouts[9][(this.listCursor - this.listScrollTop) * 3][4]);
        this.dirty = true;
    }

    private void fillSkills(int unitIndex) {
        int rowCount = 0;
        for (int i = 0; i < 10; i++) {
            // Rows above listScrollTop are passed as negative positions. fillSkillRow still counts
            // them but does not write them, so optionCount is the total count of held card types.
            if (fillSkillRow(this.screenLayouts[9], unitIndex, rowCount - this.listScrollTop, i, 0)) {
                rowCount++;
            }
        }
        this.optionCount = rowCount;
        // Clears rows from the total count up to row 5.
        for (; rowCount < 6; rowCount++) {
            clearRow(this.screenLayouts[9], rowCount);
        }
        this.dirty = true;
    }

    private boolean fillSkillRow(short[][] rows, int unitIndex, int row, int cardType, int style) {
        Unit unit = this.units[unitIndex];
        // Each entry takes three rows: icon and type, then count, then level and style.
        int base = row * 3;
        int count;
        // Returns true whenever the unit holds the type, even if the row lies outside 0..5 and
        // nothing is written.
        if ((count = unit.getWhole(6 + cardType)) > 0) {
            if (row >= 0 && row < 6) {
                rows[base][1] = this.iconCodes[cardType];
                rows[base][4] = (short) cardType;
                rows[base + 1][1] = (short) count;
                rows[base + 2][1] = 0;
                rows[base + 2][4] = (short) unit.getFraction(6 + cardType);
                rows[base + 2][5] = (short) style;
            }
            return true;
        }
        return false;
    }

    private static int toBarWidth(int value) {
        return (value * 74) / 100;
    }

    private static void clearRow(short[][] rows, int row) {
        int base = row * 3;
        rows[base][1] = -1;
        // 173 + (-174) gives the -1 icon in showCategoryHelp.
        rows[base][4] = -174;
        rows[base][5] = 0;
        rows[base + 1][1] = -1;
        rows[base + 2][1] = -1;
    }

    private void showStatHelp() {
        this.screenLayouts[8][0][1] = (short) (167 + this.listCursor);
        this.dirty = true;
    }

    private void fillStats(int unitIndex) {
        Unit unit;
        int special;
        // Stats[26] of 8 or 11 selects the startUnitMove and resetUnitState pair, and any other
        // value selects prepareUnit and finishUnitMove. The same flag picks the closing call
        // below, so the two calls always match.
        if ((special = (unit = this.units[unitIndex]).stats[26] != 8 && unit.stats[26] != 11 ? 0 : 1) != 0) {
            startUnitMove(unit, 0);
        } else {
            prepareUnit(unit);
        }
        short attack = unit.getAttack();
        int end = emitRange(this.detailRow + 3, 0, unit.getItemStat(0, 0), unit.getItemStat(0, 1));
        // Places 126 one position past the end that emitRange returned.
        this.textBytes[this.rowStart[this.detailRow + 3] + ++end] = 126;
        // Attack and the four bonuses are clamped at 0 before display; cell 7 always shows 3.
        this.screenLayouts[7][6][1] = attack < 0 ? (short) 0 : attack;
        this.screenLayouts[7][7][1] = 3;
        this.screenLayouts[7][8][1] = unit.modifiers[6] < 0 ? (short) 0 : (short) unit.modifiers[6];
        this.screenLayouts[7][9][1] = unit.modifiers[2] < 0 ? (short) 0 : (short) unit.modifiers[2];
        this.screenLayouts[7][10][1] = unit.modifiers[1] < 0 ? (short) 0 : (short) unit.modifiers[1];
        this.screenLayouts[7][11][1] = unit.modifiers[0] < 0 ? (short) 0 : (short) unit.modifiers[0];
        if (unit.slots[0] != null) {
            writeTypeIcons(this.detailRow + 5, 0, unit.modifiers[8]);
        } else {
            this.textBytes[this.rowStart[this.detailRow + 5] + 0] = 126;
        }
        if (unit.slots[2] != null) {
            writeTypeIcons(this.detailRow + 4, 0, unit.modifiers[9]);
        } else {
            this.textBytes[this.rowStart[this.detailRow + 4] + 0] = 126;
        }
        if (special != 0) {
            resetUnitState(unit, 0);
        } else {
            finishUnitMove(unit);
        }
        this.dirty = true;
    }

    private void fillUnitInfo(int unitIndex) {
        Unit unit;
        // A nonzero stats[3] shows cell 154 with only the stats[23] number. Zero shows cell 153
        // with price and level through writeCost.
        if ((unit = this.units[unitIndex]).stats[3] != 0) {
            this.screenLayouts[1][3][1] = 154;
            writeNumber(this.entryRows[this.entryStart[154] + 2], 0, unit.stats[23], false, (byte) 126);
        } else {
            this.screenLayouts[1][3][1] = 153;
            writeCost(unit.stats[23], unit.getFraction(24));
        }
        this.screenLayouts[1][4][1] = (short) unitIndex;
        this.screenLayouts[1][0][1] = (short) unitIndex;
        this.screenLayouts[1][1][1] = (short) unit.getNameId();
        this.screenLayouts[1][2][1] = (short) (12 + unit.stats[4]);
        this.dirty = true;
    }

    private void writeCost(int price, int level) {
        writeNumber(this.entryRows[this.entryStart[153] + 2], 0, price, false, (byte) 126);
        // The level goes into the row at offset 6 of cell 153's entry, with 126 written right
        // after its digits.
        short row = this.entryRows[this.entryStart[153] + 6];
        this.textBytes[this.rowStart[row] + writeNumber(row, 0, level, false, (byte) 12)] = 126;
    }

    private void fillGear(int unitIndex) {
        Unit unit = this.units[unitIndex];
        // Covers slots from listScrollTop onward; the two limits keep both the slot number and the
        // visible row below 6.
        for (int slot = this.listScrollTop; slot < 6 && slot - this.listScrollTop < 6; slot++) {
            if (unit.slots[slot] != null) {
                byte itemId = unit.slots[slot][0];
                this.screenLayouts[4][slot - this.listScrollTop][1] = this.iconCodes[this.abilityTable[itemId][0]];
                // An item type whose iconCode is -1 takes a fixed icon: 48 for item 69, 47 for
                // item 71 and 54 for any other item.
                if (this.screenLayouts[4][slot - this.listScrollTop][1] == -1) {
                    switch (itemId) {
                        case 69:
                            this.screenLayouts[4][slot - this.listScrollTop][1] = 48;
                            break;
                        case 71:
                            this.screenLayouts[4][slot - this.listScrollTop][1] = 47;
                            break;
                        default:
                            this.screenLayouts[4][slot - this.listScrollTop][1] = 54;
                            break;
                    }
                }
                // The label row six below the icon shows item id + 48, and empty slots show 158.
                this.screenLayouts[4][6 + slot - this.listScrollTop][1] = (short) (itemId + 48);
            } else {
                // An empty slot shows a placeholder by slot kind: 53 for slots 0 and 1, 51 for
                // slot 2 and 52 for slots 3..5.
                if (slot < 2) {
                    this.screenLayouts[4][slot - this.listScrollTop][1] = 53;
                } else if (slot < 3) {
                    this.screenLayouts[4][slot - this.listScrollTop][1] = 51;
                } else {
                    this.screenLayouts[4][slot - this.listScrollTop][1] = 52;
                }
                this.screenLayouts[4][6 + slot - this.listScrollTop][1] = 158;
            }
        }
        this.dirty = true;
    }

    private void fillItemDetail(byte[] card) {
        // A null card blanks the four detail cells.
        if (card == null) {
            for (int i = 0; i < 4; i++) {
                this.screenLayouts[3][i][1] = -1;
            }
        } else {
            byte cardId = card[0];
            int pos = 0;
            int bonusFlags;
            // Flag bits from bonus 9 and bonus 8 are merged into one set of pairs. A 127 then
            // overwrites the 126 that writeTypeIcons left, and the card's code block starts after
            // it.
            if ((bonusFlags = getUnitBonus(cardId, 9) | getUnitBonus(cardId, 8)) != 0) {
                pos = writeTypeIcons(this.detailRow + 6, 0, bonusFlags);
                this.textBytes[this.rowStart[this.detailRow + 6] + pos++] = 127;
            }
            writeCodeBlock(this.detailRow + 6, card, pos);
            this.screenLayouts[3][0][1] = 6;
            // Only while action 509 is pending does the style column come from the hovered row of
            // screenLayouts[5].
            if (this.listReturnState == 509) {
                this.screenLayouts[3][0][5] = this.screenLayouts[5][this.listCursor - this.listScrollTop][5];
            } else {
                this.screenLayouts[3][0][5] = 0;
            }
            this.screenLayouts[3][1][1] = this.iconCodes[this.abilityTable[cardId][0]];
            // A positive column 3 shows icon 12 plus that value; zero or less hides the icon.
            if (this.abilityTable[cardId][3] > 0) {
                this.screenLayouts[3][2][1] = (short) (12 + this.abilityTable[cardId][3]);
            } else {
                this.screenLayouts[3][2][1] = -1;
            }
            // Types 6..8 copy a fixed glyph, for example card 60 gives 137, and all other types
            // build their slots. Both write to levelUpEntry + 1, which is stored for drawing.
            if (this.abilityTable[cardId][0] < 6 || this.abilityTable[cardId][0] > 8) {
                buildSlots(cardId, this.levelUpEntry + 1);
            } else {
                copyEntryRows(135 + (cardId - 58), this.levelUpEntry + 1);
            }
            this.screenLayouts[3][3][1] = (short) (this.levelUpEntry + 1);
        }
        this.dirty = true;
    }

    /**
     * Empties every buy list, then adds entries from shopData, where each -128 closes a group.
     * The scan stops once groupCount groups are closed or the data ends. For example, {3, 5, -128,
     * 7, -128, 9} with a count of 2 adds 3, 5 and 7 but not 9, and a count of 0 adds nothing.
     */
    private void rebuildLists(int groupCount) {
        for (int i = 0; i < this.shopLists.length; i++) {
            this.shopLists[i].removeAllElements();
        }
        int group = 0;
        int i = 0;
        while (group < groupCount && i < this.shopData.length) {
            if (this.shopData[i] != -128) {
                addToList(this.shopLists, addToQueue(this.shopData[i]));
            } else {
                group++;
            }
            i++;
        }
    }

    private void initLists() {
        for (int i = 0; i < 10; i++) {
            // Each list is created with room for ten entries; the add and take helpers need these
            // lists to exist.
            this.stockLists[i] = new Vector(10);
            this.shopLists[i] = new Vector(10);
        }
    }

    /**
     * Files the pool entry under its type from abilityTable column 0. The same array is held by
     * both the pool and the list.
     */
    public final void addToList(Vector[] lists, int poolIndex) {
        byte[] card = (byte[]) this.cardPool.elementAt(poolIndex);
        lists[this.abilityTable[card[0]][0]].addElement(card);
    }

    /**
     * Removes the entry only when peekFromList returned it, so a null result leaves the list
     * unchanged.
     */
    private byte[] takeFromList(Vector[] lists, int listIndex, int position) {
        byte[] card;
        if ((card = peekFromList(lists, listIndex, position)) != null) {
            lists[listIndex].removeElementAt(position);
        }
        return card;
    }

    private byte[] peekFromList(Vector[] lists, int listIndex, int position) {
        byte[] card = null;
        // Returns null unless listCursor is below the list size, and otherwise returns the entry at
        // position.
        if (this.listCursor < lists[listIndex].size()) {
            card = (byte[]) lists[listIndex].elementAt(position);
        }
        return card;
    }

    /*
     * Builds the list-style menu screens by writing rows into the screenLayouts layout table, which
     * drawLayout then renders row by row from each row's kind, value, position, size, colour and
     * anchor fields. Ability entries become glyph rows in textBytes through writeCodeBlock, buildSlots,
     * emitOp and emitRange, with rowStart giving each row's start offset. Level-end checks read
     * length-prefixed condition records and test them against units, pieceInfo and turnNumber. Images are
     * read into the shared scratchBuf, optionally have their pixel rows reversed and bytes patched from
     * paletteSets, and are then turned into Image objects.
     */
    // Game canvas: building and drawing the menu and card layouts, filling unit and card
    // information, level-end checks and loading image resources.
    /**
     * Wraps index over 10 entries, or 9 when listChanged is false, so with listChanged false 9 becomes 0 and
     * -1 becomes 8. A negative selectedSlot leaves every entry enabled. At 0 or 1, entries 0-4, 6,
     * 7 and 9 are enabled only when unit stat 6+index is positive, and 5 and 8 stay off. At 2 only
     * entry 5 can be on, through stat 11, and above 2 only entry 8. The header, the rows and the
     * item detail (fillItemDetail) for the entry under the cursor are then rebuilt.
     */
    private int selectCategory(Vector[] vectors, int index) {
        int limit = 10;
        boolean enabled = true;
        if (!listChanged)
            limit--;
        if (index >= limit)
            index = 0;
        else if (index < 0)
            index = limit - 1;
        if (selectedSlot >= 0) {
            enabled = false;
            if (selectedSlot == 2) {
                if (index == 5)
                    enabled = units[focusedUnit].getWhole(11) > 0;
            } else if (selectedSlot > 2) {
                if (index == 8)
                    enabled = true;
            } else if (index < 5 || index == 9 || index == 7 || index == 6)
                enabled = units[focusedUnit].getWhole(6 + index) > 0;
        }
        // The cursor goes back to the top before the new list is drawn, so peekFromList reads
        // entry 0 of the new list.
        resetSelection();
        setHeaderRows(vectors);
        setHeaderState(index, enabled);
        fillRows(vectors, index, 0);
        fillItemDetail(peekFromList(vectors, index, listCursor));
        return index;
    }

    private void resetSelection() {
        listCursor = listScrollTop = 0;
    }

    /**
     * Keeps the screen being left in listReturnState; fillRows checks it for 509 to grey out entries
     * the focused unit cannot use.
     */
    private void sendCommand(short command) {
        listReturnState = screenState;
        changeState(command);
    }

    /**
     * Shows code in header row 0 of layout 6 and hides the other two header rows and the layout 2
     * icon by setting their values to -1.
     */
    private void setHeaderText(int code) {
        screenLayouts[6][0][1] = (short) code;
        screenLayouts[6][1][1] = -1;
        screenLayouts[6][2][1] = -1;
        screenLayouts[2][1][1] = -1;
        dirty = true;
    }

    /**
     * Header text 159 is used for learn lists and 160 for any other list, and row 1 shows the
     * current gold.
     */
    private void setHeaderRows(Vector[] rows) {
        int value = 160;
        if (rows == stockLists)
            value = 159;
        screenLayouts[6][0][1] = (short) value;
        screenLayouts[6][2][1] = 50;
        screenLayouts[6][1][1] = gold;
        dirty = true;
    }

    /**
     * The row starts with glyph type+48; when the ability's field 6 is positive, the pre-decrement
     * overwrites the last byte fillGlyphRow reported with 127, and the marker bytes and the value
     * in bs[1] follow.
     */
    private void writeCodeBlock(int slot, byte[] bs, int offset) {
        int type = bs[0];
        int pos = fillGlyphRow(type + 48, slot, offset, (byte) 126);
        if (abilityTable[type][6] > 0) {
            textBytes[rowStart[slot] + --pos] = (byte) 127;
            textBytes[rowStart[slot] + ++pos] = (byte) 35;
            textBytes[rowStart[slot] + ++pos] = controlCode;
            textBytes[rowStart[slot] + ++pos] = 3;
            pos++;
            writeNumber(slot, pos, bs[1], false, (byte) 126);
        }
    }

    /**
     * Walks abilityTable[slot][8] (op, value) pairs starting at field 9, skipping ops 8 and 9,
     * until the group's entryLength cells are full. Each kept op gets its own textBytes row at
     * effectRow plus the cell number. Right after the first cell, a positive field 4 adds a range
     * row covering fields 4 to 5. Example: three cells and ops 2, 8, 3 with field 4 at zero give
     * cell 0 for op 2 and cell 1 for op 3 with the suffix, and cell 2 is set to -1.
     */
    private void buildSlots(int slot, int group) {
        int filled = 0;
        for (int entry = 0; (entry < abilityTable[slot][8] && filled < entryLength
                [group]); entry++) {
            byte op;
            if ((op = abilityTable[slot][9 + entry * 2]) != 8 && op != 9) {
                entryRows[entryStart[group] + filled] = (short) (effectRow + filled);
                emitOp(effectRow + filled, op, abilityTable[slot][9 + entry * 2 + 1],
                        op == 3 || op == 4 || op == 5);
                filled++;
            }
            if (filled == 1 && abilityTable[slot][4] > 0) {
                entryRows[entryStart[group] + filled] = (short) (effectRow + filled);
                int row = effectRow + filled;
                int pos = fillGlyphRow(120, row, 0, (byte) 127);
                textBytes[rowStart[row] + pos] = controlCode;
                textBytes[rowStart[row] + ++pos] = 1;
                pos++;
                pos = emitRange(row, pos, abilityTable[slot][4], abilityTable[slot][5]);
                textBytes[rowStart[row] + ++pos] = controlCode;
                textBytes[rowStart[row] + ++pos] = 0;
                textBytes[rowStart[row] + ++pos] = 126;
                filled++;
            }
        }
        // Unused cells get -1 so they refer to no row.
        for (/**/; filled < entryLength[group]; filled++)
            entryRows[entryStart[group] + filled] = -1;
    }

    /**
     * Writes from, and when to differs, separator glyph 11 and then to, so 2 and 4 give "2", 11,
     * "4". The returned position is one before the next free byte, which is why callers
     * pre-increment before writing.
     */
    private int emitRange(int slot, int pos, int from, int to) {
        pos += writeNumber(slot, pos, from, false, (byte) 127);
        pos--;
        if (from != to) {
            textBytes[rowStart[slot] + pos] = 11;
            pos += writeNumber(slot, pos + 1, to, false, (byte) 127);
        }
        pos--;
        return pos;
    }

    /**
     * Glyph 121+op starts the row; the value sits between the controlCode,1 and controlCode,0 pairs,
     * ops 3 to 5 add glyph 12 after it, and 126 is written last.
     */
    private void emitOp(int slot, int op, int value, boolean suffix) {
        int pos = fillGlyphRow(121 + op, slot, 0, (byte) 127);
        textBytes[rowStart[slot] + --pos] = controlCode;
        textBytes[rowStart[slot] + ++pos] = 1;
        pos += writeNumber(slot, pos + 1, value, true, (byte) 126);
        if (suffix)
            textBytes[rowStart[slot] + pos++] = 12;
        textBytes[rowStart[slot] + pos] = controlCode;
        textBytes[rowStart[slot] + ++pos] = 0;
        textBytes[rowStart[slot] + ++pos] = 126;
    }

    /**
     * Clears all six rows first: value -1 hides them, they take the header's colour state, and
     * cost rows 6 to 11 are zeroed. It then fills at most six entries starting at start.
     */
    private void fillRows(Vector[] vectors, int index, int start) {
        for (int row = 0; row < 6; row++) {
            screenLayouts[5][row][1] = -1;
            screenLayouts[5][row][5] = screenLayouts[2][0][5];
            screenLayouts[5][row + 6][1] = 0;
        }
        for (int row = 0; row < 6 && row < vectors[index].size(); row++) {
            byte[] bs;
            byte type = (bs = (byte[]) vectors[index]
                    .elementAt(start + row))[0];
            writeCodeBlock(detailRow + row, bs, 0);
            screenLayouts[5][row][1] = (short) row;
            // Since && binds tighter than ||, a row turns to palette 2 either when listReturnState
            // is 509, the row is still at 0 and the unit's stat is below the ability's field 3, or
            // when a buy-list price is above the gold held.
            if (listReturnState == 509
                    && screenLayouts[5][row][5] == 0
                    && units[focusedUnit].getWhole(6 + index) < abilityTable[type][3]
                    || vectors == shopLists
                    && itemValue(bs) > gold)
                screenLayouts[5][row][5] = 2;
            // Buy lists show the negated price; for learn lists the division by -2 makes it
            // positive and halves it, so a score of 30 shows -30 when buying and 15 when learning.
            int cost = -itemValue(bs);
            if (vectors == stockLists)
                cost /= -2;
            screenLayouts[5][row + 6][1] = (short) cost;
        }
        dirty = true;
    }

    /**
     * Adds back half the score, rounded down by integer division, so 31 gives 15; this matches the
     * value fillRows shows for learn lists.
     */
    private void addCost(byte[] bs) {
        gold += itemValue(bs) / 2;
    }

    /**
     * Takes the full score of the entry under the cursor in the current squad's group.
     */
    private void removeCost() {
        gold -= itemValue((byte[]) activeLists[listCategory]
                .elementAt(listCursor));
    }

    /**
     * Header text is 183+index; palette entry 0 marks the header as enabled and 2 as disabled, and
     * fillRows copies this into every list row.
     */
    private void setHeaderState(int index, boolean flag) {
        screenLayouts[2][0][1] = (short) (183 + index);
        screenLayouts[2][1][1] = iconCodes[index];
        if (flag)
            screenLayouts[2][0][5] = 0;
        else
            screenLayouts[2][0][5] = 2;
        dirty = true;
    }

    private void promptSell() {
        itemMenu.releaseAll(true);
        itemMenu.setSlot(253, false);
        changeState((short) 75);
    }

    private void promptBuy() {
        itemMenu.releaseAll(true);
        itemMenu.setSlot(254, false);
        changeState((short) 75);
    }

    /**
     * Counts the cards of owner idx by type below 8 and packs the non-empty types into consecutive
     * rows of layout 14, with the count in rows 6 and up. territoryRowCount is set to the number of
     * filled rows. Later rows up to 6 are hidden with -1 and -518. An idx of -1, from stepTerritorySide,
     * matches cards whose owner byte is -1.
     */
    private void countPiecesByType(int idx) {
        for (int t = 0; t < 8; t++)
            pieceCountsByType[t] = (byte) 0;
        for (int card = 0; card < pieceCount; card++) {
            if (pieceInfo[card][3] == idx && pieceInfo[card][2] < 8)
                pieceCountsByType[pieceInfo[card][2]]++;
        }
        int row = 0;
        for (int t = 0; t < 8; t++) {
            if (pieceCountsByType[t] > 0) {
                screenLayouts[14][row][1] = (short) (1 + t);
                screenLayouts[14][row][4] = (short) t;
                screenLayouts[14][row + 6][1] = (short) pieceCountsByType[t];
                row++;
            }
        }
        territoryRowCount = (byte) row;
        for (/**/; row < 8 && row < 6; row++) {
            screenLayouts[14][row][1] = -1;
            screenLayouts[14][row][4] = -518;
            screenLayouts[14][row + 6][1] = -1;
        }
    }

    /**
     * Only the single bits 1, 2, 4 and 8 give a code (10, 12, 9 and 11); any other value, combined
     * bits included, gives -1.
     */
    private static byte typeIcon(int type) {
        int code = -1;
        switch (type) {
            case 1:
                code = 10;
                break;

            case 2:
                code = 12;
                break;

            case 4:
                code = 9;
                break;
            case 8:
                code = 11;
                break;
        }
        return (byte) code;
    }

    /**
     * Bit 4 moves back and bit 8 moves forward; any other direction returns false and changes
     * nothing. The index wraps, and listScrollTop keeps a six-row window around it. With count 10,
     * going from 5 to 6 sets listScrollTop to 1, and going back from 0 gives index 9 and listScrollTop
     * 4.
     */
    private boolean moveSelection(short dir, int count) {
        if (count <= 0)
            count = 1;
        if ((dir & 0x4) != 0)
            listCursor--;
        else if ((dir & 0x8) != 0)
            listCursor++;
        else
            return false;
        if (listCursor < 0)
            listCursor = count - 1;
        else if (listCursor >= count)
            resetSelection();
        if (listScrollTop > listCursor)
            listScrollTop = listCursor;
        else if (listScrollTop <= listCursor - 6 + 1)
            listScrollTop = listCursor - 6 + 1;
        return true;
    }

    /**
     * Kind 6 is the only kind drawn with a negative value; it skips zero and passes true to
     * drawNumber. The clip is reset after every row because drawSprite narrows it, and 176 by 220
     * is the full canvas.
     */
    private void drawLayout(Graphics graphics, short[][] layout) {
        for (int i = 0; i < layout.length; i++) {
            if (layout[i][1] >= 0 || layout[i][0] == 6) {
                switch (layout[i][0]) {
                    case 1:
                        graphics.drawImage(backgrounds[layout[i][1]],
                                layout[i][2], layout[i][3], anchors[layout[i][6]]);
                        break;

                    case 2:
                        drawTextCentered(graphics, layout[i][1],
                                layout[i][2], layout[i][3],
                                anchors[layout[i][6]], palette[layout[i][5]]);
                        break;

                    case 4:
                        drawWrapped(graphics, layout[i][1], 0,
                                layout[i][2], layout[i][3], layout[i][4],
                                layout[i][5], anchors[layout[i][6]], 16777215);
                        break;

                    case 5:
                        drawNumber(graphics, layout[i][1], layout[i][2],
                                layout[i][3], anchors[layout[i][6]], false,
                                palette[layout[i][5]]);
                        break;

                    case 6:
                        if (layout[i][1] != 0)
                            drawNumber(graphics, layout[i][1],
                                    layout[i][2], layout[i][3],
                                    anchors[layout[i][6]], true,
                                    palette[layout[i][5]]);
                        break;

                    // Icon 12 is the empty mark and 13+star the filled one, spaced 14 pixels
                    // apart.
                    case 7:
                        // Five rating icons: filled up to the value, empty after it
                        for (int star = 0; star < 5; star++) {
                            if (star < layout[i][1])
                                graphics.drawImage(backgrounds[13 + star],
                                        layout[i][2] + star * 14, layout[i][3], anchors[layout[i][6]]);
                            else
                                graphics.drawImage(backgrounds[12],
                                        layout[i][2] + star * 14, layout[i][3], anchors[layout[i][6]]);
                        }
                        break;

                    case 9:
                        graphics.setColor(palette[layout[i][5]]);
                        drawRow(graphics, detailRow + layout[i][1], 0,
                                layout[i][2], layout[i][3]);
                        break;

                    case 10:
                        drawUnitHp(graphics, layout[i][1],
                                layout[i][2], layout[i][3]);
                        break;

                    // A nonzero field 4 adds icon 20 when positive and 18 when negative,
                    // right-anchored 12 pixels before the 80-pixel width.
                    case 11:
                        graphics.drawImage(backgrounds[layout[i][1]],
                                layout[i][2], layout[i][3], 20);
                        if (layout[i][4] != 0) {
                            int icon = 20;
                            if (layout[i][4] < 0)
                                icon = 18;
                            graphics.drawImage(backgrounds[icon],
                                    layout[i][2] + 80 - 12, layout[i][3] + 3, 24);
                        }
                        break;

                    case 8:
                        graphics.setColor(palette[layout[i][6]]);
                        graphics.drawLine(layout[i][2], layout[i][3],
                                layout[i][4], layout[i][5]);
                        break;

                    // A 74-pixel bar: the filled part is scaled from field 4 minus field 5, field
                    // 5 is drawn grey after it, and the outline is drawn again so the fill cannot
                    // cover it.
                    case 12:
                        graphics.setColor(palette[layout[i][6]]);
                        graphics.drawRect(layout[i][2], layout[i][3], 74,
                                9);
                        graphics.fillRect(layout[i][2], layout[i][3],
                                toBarWidth(layout[i][4] - layout[i][5]), 9);
                        if (layout[i][5] > 0) {
                            graphics.setColor(11184810);
                            graphics.fillRect(layout[i][2]
                                            + toBarWidth(layout[i][4] - layout[i][5]),
                                    layout[i][3], toBarWidth(layout[i][5]), 9);
                        }
                        graphics.setColor(palette[layout[i][6]]);
                        graphics.drawRect(layout[i][2], layout[i][3], 74,
                                9);
                        break;

                    case 14:
                        short unitIndex = layout[i][1];
                        drawSprite(graphics, layout[i][2],
                                layout[i][3],
                                units[unitIndex].stats[4],
                                units[unitIndex].getFrameOffset(true),
                                units[unitIndex].stats[3], anchors[layout[i][6]]);
                        break;

                    // Graphics draws w+1 by h+1 for drawRect, hence the -1 on the sizes; a value
                    // above 1 gives a palette 8 box with an outline, 1 a filled box and 0 an
                    // outline only.
                    default:
                        if (layout[i][1] > 1) {
                            graphics.setColor(palette[8]);
                            graphics.fillRect(layout[i][2],
                                    layout[i][3], layout[i][4] - 1,
                                    layout[i][5] - 1);
                            graphics.setColor(palette[layout[i][6]]);
                            graphics.drawRect(layout[i][2],
                                    layout[i][3], layout[i][4] - 1,
                                    layout[i][5] - 1);
                        } else {
                            graphics.setColor(palette[layout[i][6]]);
                            if (layout[i][1] == 1)
                                graphics.fillRect(layout[i][2],
                                        layout[i][3], layout[i][4] - 1,
                                        layout[i][5] - 1);
                            else
                                graphics.drawRect(layout[i][2],
                                        layout[i][3], layout[i][4] - 1,
                                        layout[i][5] - 1);
                        }
                        break;
                }
            }
            graphics.setClip(0, 0, 176, 220);
        }
    }

    /**
     * Rows are 17 pixels apart starting at y 47, and the same arrow image is drawn at both ends of
     * the cursor box.
     */
    private void drawCursorBar(Graphics graphics) {
        int rowY = (listCursor - listScrollTop) * 17;
        graphics.setColor(palette[9]);
        graphics.drawRect(4, 47 + rowY, 167, 15);
        graphics.drawImage(backgrounds[63], 6, 47 + rowY + 1, 24);
        graphics.drawImage(backgrounds[63], 169, 47 + rowY + 1, 20);
    }

    /**
     * Three tabs wrap around; each one rebuilds the unit info, then fills the stats, card or
     * card-info rows for the focused unit, with header text 155+index.
     */
    private int switchTab(int index) {
        if (index >= 3)
            index = 0;
        else if (index < 0)
            index = 2;
        resetSelection();
        fillUnitInfo(focusedUnit);
        screenLayouts[2][0][1] = (short) (155 + index);
        screenLayouts[2][0][5] = 0;
        screenLayouts[2][1][1] = -1;
        optionCount = 6;
        switch (index) {
            case 0:
                fillGear(focusedUnit);
                fillItemDetail(units[focusedUnit].slots[listCursor]);
                break;

            case 1:
                fillSkills(focusedUnit);
                showCategoryHelp();
                break;

            case 2:
                fillStats(focusedUnit);
                showStatHelp();
                break;
        }
        return index;
    }

    /**
     * Moves territorySide over 0 to 3, skipping squads 0 to 2 that have no members; index 3 is always
     * accepted, and at most four steps are tried. Index 3 counts the cards whose owner is -1.
     */
    private int stepTerritorySide(int step) {
        int tries = 0;
        for (/**/; tries < 4; tries++) {
            territorySide += step;
            if (territorySide >= 4)
                territorySide = 0;
            else if (territorySide < 0)
                territorySide = 3;
            if (territorySide >= 3
                    || squads[territorySide].countActive() > 0)
                break;
        }
        screenLayouts[2][0][1] = (short) (525 + territorySide);
        resetSelection();
        countPiecesByType(territorySide < 3 ? territorySide : -1);
        showPieceHelp();
        return territorySide;
    }

    /**
     * Draws a track, then a knob at y+range*value/(max-1): with height 50 and size 10 the range is
     * 40, so value 2 of max 5 sits at y+20.
     */
    private static void drawGauge(Graphics graphics, int x, int y, int size, int height, int value, int max, int color) {
        int range = height - size;
        int half = size / 2;
        graphics.setColor(color);
        graphics.drawLine(x, y + half, x, y + range);
        graphics.fillRect(x - half, y + range * value / (max - 1), size, size);
    }

    /**
     * The frame record gives a rectangle and an offset, and the flag bits 8 and 32 replace the
     * offset with minus the width or height. The clip is narrowed to the rectangle and the whole
     * image is shifted so that only that rectangle shows. &0xff reads the bytes as 0 to 255.
     */
    private void drawSprite(Graphics graphics, int x, int y, int level, int frame, int variant, int flags) {
        // Levels 7 and above always use variant 0.
        if (level >= 7)
            variant = 0;
        int rect = spriteData[level][spriteFrameStart[level] + frame * 3
                + 0] & 0xff;
        int dx = (flags & 0x8) == 0 ? spriteData[level]
                [spriteFrameStart[level] + frame * 3 + 1] & 0xff
                : -(spriteData[level][rect * 4 + 2] & 0xff);
        int dy = (flags & 0x20) == 0 ? spriteData[level]
                [spriteFrameStart[level] + frame * 3 + 2] & 0xff
                : -(spriteData[level][rect * 4 + 3] & 0xff);
        graphics.setClip(x + dx, y + dy,
                spriteData[level][rect * 4 + 2] & 0xff,
                spriteData[level][rect * 4 + 3] & 0xff);
        graphics.drawImage(backgrounds[spriteImageBase[level] + variant], x + dx - (
                        spriteData[level][rect * 4 + 0] & 0xff),
                y + dy - (spriteData[level][rect * 4 + 1] & 0xff), 20);
        graphics.setClip(0, 0, 176, 220);
    }

    /**
     * When loadGame(true) fails, a new game starts at levelNumber 1 and the current level is loaded.
     */
    private final void resumeGame() {
        if (!loadGame(true)) {
            levelNumber = 1;
            restoreTokens = (byte) 0;
            loadCurrentLevel();
        }
    }

    /**
     * Records in loseConditions are tested first and lead to state 490; records in winConditions lead
     * to 491 only when no loseConditions record matches.
     */
    private final boolean checkLevelEnd() {
        if (anyConditionMet(loseConditions, loseConditionCount)) {
            changeState((short) 490);
            return true;
        }
        if (anyConditionMet(winConditions, winConditionCount)) {
            changeState((short) 491);
            return true;
        }
        return false;
    }

    private final boolean anyConditionMet(byte[][] conditions, int count) {
        for (int n = count - 1; n >= 0; n--) {
            if (conditionsMet(conditions[n]))
                return true;
        }
        return false;
    }

    /**
     * Byte 0 is the length, followed by opcodes with their operands. Op 1 needs stats[26] of the
     * given unit to be 4, op 2 needs a card owned by the given group, and op 4 needs turnNumber to
     * be at least the value. An unknown opcode consumes only itself. Example: {5,1,3,4,2} holds
     * when unit 3 has stats[26] equal to 4 and turnNumber is at least 2. A length of 1 or less holds
     * at once.
     */
    private final boolean conditionsMet(byte[] bs) {
        byte length = bs[0];
        int pos = 1;
        while (pos < length) {
            switch (bs[pos++]) {
                case 1:
                    if (units[bs[pos++]].stats[26] != 4)
                        return false;
                    break;
                case 2:
                    byte card = bs[pos++];
                    if (pieceInfo[card][3] != bs[pos++])
                        return false;
                    break;
                case 4:
                    if (bs[pos++] > turnNumber)
                        return false;
                    break;
            }
        }
        return true;
    }

    /**
     * Each record is a length byte followed by that many bytes; with 25-byte rows the length can
     * be at most 24.
     */
    private static void readRecords(DataInputStream stream, byte[][] records, int count) throws IOException {
        for (int n = 0; n < count; n++) {
            int length;
            records[n][0] = (byte) (length = stream.readByte());
            for (int k = 0; k < length; k++)
                records[n][k + 1] = stream.readByte();
        }
    }

    /**
     * Looks for an op 1 operand equal to unitIndex in the first loseConditionCount loseConditions records,
     * skipping the two operands of op 2 and the one of op 4.
     */
    private final boolean isRequiredUnit(int unitIndex) {
        for (int n = 0; n < loseConditionCount; n++) {
            int pos = 1;
            while (pos < loseConditions[n][0]) {
                switch (loseConditions[n][pos++]) {
                    case 1:
                        if (loseConditions[n][pos++] == unitIndex)
                            return true;
                        break;

                    case 2:
                        pos += 2;
                        break;

                    case 4:
                        pos++;
                        break;
                }
            }
        }
        return false;
    }

    /**
     * Reads an int length and then that many bytes; the static length is set before the read, and
     * any exception is swallowed, leaving the buffer partly filled.
     */
    private void readChunk(DataInputStream stream, int kind) {
        try {
            switch (kind) {
                case 0:
                    frameSize = stream.readInt();
                    readFully(stream, scratchBuf, frameSize);
                    break;

                case 1:
                    paletteLength = stream.readInt();
                    readFully(stream, paletteBuf, paletteLength);
                    break;
            }
        } catch (Exception exception) {
        }
    }

    private void loadResource(String name, int kind) {
        try {
            DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(name));
            readChunk(dis, kind);
            dis.close();
        } catch (Exception exception) {
        }
    }

    // Reverses the bytes of every row in the image data and copies an 8-byte tail behind it.
    private void mirrorRows(byte[] bs, int id, boolean alternate) {
        // PNG stores the width at offset 16 and the height at offset 20; each row starts with one
        // byte that is skipped, so width 3 turns f,a,b,c into f,c,b,a.
        if (imageDataStart[id] == 0)
            imageDataStart[id] = findImageData(bs);
        int pos = imageDataStart[id];
        int width = readIntBE(bs, 16);
        int height = readIntBE(bs, 20);
        for (int row = 0; row < height; row++) {
            pos++;
            int start = pos;
            for (int k = 0; k < width; k++)
                rowBuf[width - k - 1] = bs[pos++];
            System.arraycopy(rowBuf, 0, bs, start, width);
        }
        // The 8-byte block from the last 16 bytes is placed right after the last row; alternate
        // picks the second half of that block.
        int end = imageDataStart[id] + (width + 1) * height;
        int src = frameSize - 16;
        if (alternate)
            src += 8;
        System.arraycopy(bs, src, bs, end, 8);
    }

    // Walks the PNG chunks from offset 33 until the IDAT chunk type (1229209940).
    private int findImageData(byte[] bs) {
        // Offset 33 is the PNG signature plus the header chunk, and each skip is the chunk length
        // plus 4 for its CRC. The returned offset is 7 past the start of the found chunk's data,
        // where mirrorRows expects its first row.
        int pos = 33;
        int skip = 0;
        int type;
        do {
            pos += skip;
            skip = readIntBE(bs, pos) + 4;
            pos += 4;
            type = readIntBE(bs, pos);
            pos += 4;
        } while (type != 1229209940);
        return pos + 7;
    }

    /**
     * Big-endian read, so the bytes 0,0,1,2 give 258.
     */
    private static int readIntBE(byte[] bs, int offset) {
        int value = 0;
        for (int shift = 3; shift >= 0; shift--)
            value |= (0xFF & bs[offset++]) << 8 * shift;
        return value;
    }

    /**
     * The last 16 bytes of the read data are left out of the image, so with frameSize 1000 the
     * image comes from bytes 0 to 983.
     */
    private Image loadImage(int id, int variant, boolean decode) {
        byte[] bs = loadImageBytes(id, variant);
        if (decode)
            mirrorRows(bs, id, true);
        return Image.createImage(bs, 0, frameSize - 16);
    }

    /**
     * Returns the shared scratchBuf, so a later load overwrites it; only ids below 7 with a nonzero
     * variant are patched.
     */
    private byte[] loadImageBytes(int id, int variant) {
        loadResource(new StringBuffer().append("/lpp_").append(id)
                .append(".png").toString(), 0);
        if (variant != 0 && id < 7)
            copyInto(scratchBuf, paletteSets[id][variant],
                    paletteSets[id][variant] == null ? 0 : paletteSets[id][variant].length);
        return scratchBuf;
    }

    /**
     * A null source leaves dest as it is; otherwise bytes are written from offset 33 on.
     */
    private static byte[] copyInto(byte[] dest, byte[] src, int length) {
        if (src == null)
            return dest;
        System.arraycopy(src, 0, dest, 33, length);
        return dest;
    }

    /*
     * Loads the canvas's image, palette and bitmap resources, draws a 6-pixel-per-cell minimap and the
     * info panels for the cell under the cursor, keeps dialog and text-box state, and stores options
     * and games in RMS record stores. Saving runs openForWrite, which recreates the store, then
     * writeCommon and, for a game save, writeGameState, then closeWrite; loading mirrors this with
     * openForRead, readCommon, readGameState and closeRead, so the two sides must keep the same field
     * order. The store stays open in recordStore between each open and close call. Slot numbers and
     * the 19 tip flags connect options, saves and the backup copy.
     */
    /**
     * tu.png holds 10 base chunks; each of the first 7 is followed by two variant chunks that are
     * combined with the base still held in scratchBuf. That gives 10 + 7 * 2 = 24 images in
     * backgrounds[81..104]. bu.plt then supplies 7 * 3 = 21 palettes.
     */
    private void loadImages() throws IOException {
        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/tu.png"));
        int index = 81;

        // the first seven base images are each followed by two palette variants
        for(int image = 0; image < 10; ++image) {
            readChunk(stream, 0);
            this.backgrounds[index++] = Image.createImage(this.scratchBuf, 0, frameSize);
            if(image < 7) {
                for(int variant = 1; variant < 3; ++variant) {
                    readChunk(stream, 1);
                    // A variant must be built before the next base chunk is read, because that
                    // read replaces the base data in scratchBuf.
                    copyInto(this.scratchBuf, this.paletteBuf, paletteLength);
                    this.backgrounds[index++] = Image.createImage(this.scratchBuf, 0, frameSize);
                }
            }
        }

        stream.close();
        DataInputStream paletteStream = new DataInputStream(this.getClass().getResourceAsStream("/bu.plt"));

        for(int side = 0; side < 7; ++side) {
            for(int variant = 0; variant < 3; ++variant) {
                readChunk(paletteStream, 1);
                // A fresh array for each palette, because paletteBuf is overwritten by the next
                // chunk.
                this.paletteSets[side][variant] = new byte[paletteLength];
                System.arraycopy(this.paletteBuf, 0, this.paletteSets[side][variant], 0, paletteLength);
            }
        }

        paletteStream.close();
        this.paletteBuf = null;
    }

    /**
     * InputStream.read may return fewer bytes than asked, so it loops until n bytes have arrived
     * or the stream reports its end.
     */
    private static void readFully(DataInputStream dataInputStream, byte[] bs, int n) throws IOException {
        int off = 0;
        int read;

        do {
            read = dataInputStream.read(bs, off, n - off);
            off += read;
        } while(read != -1 && off < n);

    }

    /**
     * Used for card pool items, whose length is set by the array that obtainBuffer returns.
     */
    private void readExact(DataInputStream dataInputStream, byte[] bs) throws IOException {
        readFully(dataInputStream, bs, bs.length);
    }

    /**
     * Centres the map on the 176x220 screen. Example: mapCols 20 gives startX = (176 - 120) / 2 =
     * 28.
     */
    private final void drawMinimap(Graphics g) {
        int startX = (176 - 6 * this.mapCols) / 2;
        int startY = (220 - 6 * this.mapRows) / 2;

        // The frame sits one pixel outside the filled area on every side.
        drawSelectionFrame(g, startX - 1, startY - 1, 6 * this.mapCols + 1, 6 * this.mapRows + 1);
        g.setColor(6579200);
        g.fillRect(startX, startY, 6 * this.mapCols, 6 * this.mapRows);

        // Flips every 500 ms, so unit markers alternate between a bright and a dark shade of their
        // side colour.
        boolean blinkOn = clockMillis / 500L % 2L == 1L;
        int terrainColor = 1;
        // a colour of 1 means "draw nothing"
        int unitColor = 1;
        int px = startX;

        for(int col = 0; col < this.mapCols; ++col) {
            int py = startY;

            for(int row = 0; row < this.mapRows; ++row) {
                switch(getTerrainCategory(col, row)) {
                case 2:
                case 8:
                    terrainColor = 11184810;
                    break;
                case 3:
                    // Category 3 is filled only when the terrain byte is 19; otherwise the cell
                    // shows the background.
                    if(this.mapCells[col][row][0] == 19) {
                        terrainColor = 8750469;
                    } else {
                        terrainColor = 1;
                    }

                    break;
                case 4:
                case 6:
                    terrainColor = 153;
                    break;
                case 7:
                    terrainColor = 5526528;
                    break;
                default:
                    terrainColor = 1;
                }

                byte cardIdx;
                int cardBorderColor;

                // A card of type 10 replaces the terrain colour and gets no border; any other card
                // is outlined in its side's colour, and sides other than 0..2 are outlined in
                // white.
                if((cardIdx = this.mapCells[col][row][2]) != -1) {
                    if(this.pieceInfo[cardIdx][2] == 10) {
                        terrainColor = 11184810;
                        cardBorderColor = 1;
                    } else {
                        switch(this.pieceInfo[cardIdx][3]) {
                        case 0:
                            cardBorderColor = 255;
                            break;
                        case 1:
                            cardBorderColor = 16711680;
                            break;
                        case 2:
                            cardBorderColor = 65280;
                            break;
                        default:
                            cardBorderColor = 16777215;
                        }
                    }
                } else {
                    cardBorderColor = 1;
                }

                byte unitIdx;

                if((unitIdx = this.mapCells[col][row][1]) != -1) {
                    if(blinkOn) {
                        switch(this.units[unitIdx].stats[3]) {
                        case 0:
                            unitColor = 255;
                            break;
                        case 1:
                            unitColor = 16711680;
                            break;
                        case 2:
                            unitColor = 65280;
                            break;
                        default:
                            break;
                        }
                    } else {
                        switch(this.units[unitIdx].stats[3]) {
                        case 0:
                            unitColor = 128;
                            break;
                        case 1:
                            unitColor = 8388608;
                            break;
                        case 2:
                            unitColor = 32768;
                            break;
                        default:
                            break;
                        }
                    }
                } else {
                    unitColor = 1;
                }

                // Fill, then border, then cross, so a unit marker is always drawn on top of the
                // card and terrain.
                if(terrainColor != 1) {
                    g.setColor(terrainColor);
                    g.fillRect(px, py, 6, 6);
                }

                if(cardBorderColor != 1) {
                    g.setColor(cardBorderColor);
                    g.drawRect(px, py, 5, 5);
                }

                if(unitColor != 1) {
                    g.setColor(unitColor);
                    // Cross pattern
                    g.fillRect(px + 2, py, 2, 6);
                    g.fillRect(px, py + 2, 6, 2);
                }

                // Rows advance down one column before px moves to the next column.
                py += 6;
            }

            px += 6;
        }

    }

    /**
     * Draws the 52x30 terrain or card panel at terrainPanelX, with the values set by updateCursor. A
     * value of zero is shown as text 204 instead of a number. The unit panel appears only when
     * focusedUnit is not -1.
     */
    private void drawPanel(Graphics g) {
        drawSelectionFrame(g, this.terrainPanelX, 170, 52, 30);
        drawTextCentered(g, this.panelTextId, this.terrainPanelX + 26, 171, 1, 16777215);
        // terrainPanelX is shifted only for the two value rows and shifted back afterwards, because
        // the field persists between frames; the two changes must stay paired.
        this.terrainPanelX += 6;
        drawTextCentered(g, 202, this.terrainPanelX + 3, 180, 4, 16777215);
        if(this.panelDodge != 0) {
            drawNumber(g, this.panelDodge, this.terrainPanelX + 30, 180, 4, true, this.palette[1]);
        } else {
            drawTextCentered(g, 204, this.terrainPanelX + 30, 180, 4, 16777215);
        }

        drawTextCentered(g, 203, this.terrainPanelX + 3, 189, 4, 16777215);
        if(this.panelDefense != 0) {
            drawNumber(g, this.panelDefense, this.terrainPanelX + 30, 189, 4, true, this.palette[1]);
        } else {
            drawTextCentered(g, 204, this.terrainPanelX + 30, 189, 4, 16777215);
        }

        this.terrainPanelX -= 6;
        if(this.focusedUnit >= 0) {
            drawSelectionFrame(g, this.unitPanelX, 5, 60, 22);
            drawTextCentered(g, this.units[this.focusedUnit].getNameId(), this.unitPanelX + 30, 6, 1, 16777215);
            // The clip is reset to the full screen before the item is drawn and again at the end.
            g.setClip(0, 0, 176, 220);
            this.drawUnitHp(g, this.focusedUnit, this.unitPanelX + 5, 15);
        }

        g.setClip(0, 0, 176, 220);
    }

    private void drawUnitHp(Graphics g, int unitIndex, int x, int y) {
        this.writeHpRow(unitIndex);
        g.drawImage(this.backgrounds[71], x, y, 20);
        g.setColor(this.palette[0]);
        // Centres the stats row 25 pixels to the right of x by subtracting half its measured
        // width.
        drawRow(g, this.hpRow, 0, x + 25 - measureRow(this.hpRow, 0) / 2, y);
    }

    // Writes two of the unit's values into the stats text row, separated by glyph 54
    private void writeHpRow(int unitIndex) {
        int pos = writeNumber(this.hpRow, 0, this.units[unitIndex].stats[22], false, (byte)126);
        // The cell just before the returned position becomes the separator, and the second number
        // is written starting at that returned position.
        this.textBytes[this.rowStart[this.hpRow] + pos - 1] = 54;
        writeNumber(this.hpRow, pos, this.units[unitIndex].stats[27], false, (byte)126);
    }

    /**
     * A card on the cell supplies its template's columns 1, 4 and 5; otherwise the terrain
     * category does. Example: category 2 gives title 195 and first value terrainTable[2][0] = 3.
     */
    private void updateCursor() {
        int col = pixelToCell(this.cursorX);
        int row = pixelToCell(this.cursorY);
        byte cardIdx;

        if((cardIdx = this.mapCells[col][row][2]) != -1) {
            byte cardType = this.pieceInfo[cardIdx][2];
            this.panelTextId = this.pieceTemplates[cardType][1];
            this.panelDodge = this.pieceTemplates[cardType][4];
            this.panelDefense = this.pieceTemplates[cardType][5];
        } else {
            int terrain = getTerrainCategory(col, row);
            this.panelTextId = terrain + 193;
            this.panelDodge = this.terrainTable[terrain][0];
            this.panelDefense = 0;
        }

        // -1 when the cell holds no unit, which hides the unit panel.
        this.focusedUnit = this.mapCells[col][row][1];
        // keep the panels on the side away from the cursor
        if(this.cursorX - this.viewX + 11 > 88) {
            this.unitPanelX = 7;
            this.terrainPanelX = 7;
            return;
        }

        this.terrainPanelX = 116;
        this.unitPanelX = 108;
    }

    /**
     * Returns true only the first time a code in 500..518 is marked; lastTipIndex keeps the index, or
     * -1 for an invalid code.
     */
    private final boolean markTipShown(short code) {
        if((this.lastTipIndex = toIndex(code)) == -1) {
            return false;
        }

        if(this.tipShown[this.lastTipIndex] == 1) {
            return false;
        }

        this.tipShown[this.lastTipIndex] = 1;
        return true;
    }

    /**
     * True only for a valid code whose tip is not yet shown, and only while tipsEnabled is set.
     */
    private final boolean isTipPending(short code) {
        short index;
        if((index = toIndex(code)) == -1) {
            return false;
        }

        if(this.tipsEnabled && this.tipShown[index] == 0) {
            return true;
        }

        return false;
    }

    /**
     * Example: 503 gives 3; 499 and 519 give -1.
     */
    private static short toIndex(short code) {
        if(code >= 500 && code <= 518) {
            return (short)(code - 500);
        }

        return -1;
    }

    /**
     * With -1 it goes straight to state 497; otherwise a confirm dialog leads to 497 on confirm
     * and to the pending state on cancel.
     */
    private void promptSave(int messageId, short state) {
        stateAfterSave = state;
        if(messageId == -1) {
            this.changeState((short)497);
            return;
        }

        this.showConfirm(messageId, (short)497, stateAfterSave);
    }

    private ByteArrayInputStream openForRead(String name) throws Exception {
        // false means the store is not created, so a missing store throws and callers treat the
        // failure as no data.
        this.recordStore = RecordStore.openRecordStore(name, false);
        RecordEnumeration records = this.recordStore.enumerateRecords(null, null, false);
        // Only the first enumerated record is read; each store holds one record.
        return new ByteArrayInputStream(records.nextRecord());
    }

    private ByteArrayOutputStream openForWrite(String name) throws Exception {
        try {
            // Deleting first ensures the store holds only the single record that closeWrite adds.
            RecordStore.deleteRecordStore(name);
        } catch(Exception ignored) {
            // the store may not exist yet
        }

        this.recordStore = RecordStore.openRecordStore(name, true);
        return new ByteArrayOutputStream();
    }

    private void closeWrite(ByteArrayOutputStream stream) throws Exception {
        byte[] bs = stream.toByteArray();
        // The record is added only here, so a write that fails earlier adds nothing to the
        // recreated store.
        this.recordStore.addRecord(bs, 0, bs.length);
        stream.close();
        this.recordStore.closeRecordStore();
        this.recordStore = null;
    }

    private void closeRead(ByteArrayInputStream stream) throws Exception {
        this.recordStore.closeRecordStore();
        stream.close();
        this.recordStore = null;
    }

    /**
     * Seven bytes in the same order saveOptions writes them. Any failure, including a missing
     * store on first run, restores every default and clears the tip flags.
     */
    private void loadOptions() {
        ByteArrayInputStream stream = null;
        try {
            stream = this.openForRead("OpSt");
            this.soundEnabled = stream.read() > 0;
            this.musicEnabled = stream.read() > 0;
            this.tipsEnabled = stream.read() > 0;
            this.gameSaveLevel = (byte)stream.read();
            this.playerSaveLevel = (byte)stream.read();
            this.backupSaveLevel = (byte)stream.read();
            this.vibrationEnabled = stream.read() > 0;
        } catch(Exception ex) {
            this.soundEnabled = true;
            this.musicEnabled = true;
            this.vibrationEnabled = true;
            this.tipsEnabled = true;
            this.backupSaveLevel = -1;
            this.playerSaveLevel = -1;
            this.gameSaveLevel = -1;
            for(int i = 0; i < 19; ++i) {
                this.tipShown[i] = 0;
            }
        }

        // stream stays null when opening failed, and then there is nothing to close.
        if(stream != null) {
            try {
                this.closeRead(stream);
            } catch(Exception ex) {
            }
        }
    }

    private void saveOptions() {
        try {
            ByteArrayOutputStream stream = this.openForWrite("OpSt");
            stream.write(this.soundEnabled ? 1 : 0);
            stream.write(this.musicEnabled ? 1 : 0);
            stream.write(this.tipsEnabled ? 1 : 0);
            stream.write(this.gameSaveLevel);
            stream.write(this.playerSaveLevel);
            stream.write(this.backupSaveLevel);
            stream.write(this.vibrationEnabled ? 1 : 0);
            this.closeWrite(stream);
        } catch(Exception ex) {
        }
    }

    /**
     * Buffers the whole source record before recreating the target, because the store held in
     * recordStore is closed before the second store is opened. Errors are ignored.
     */
    private void copyStore(String from, String to) {
        try {
            ByteArrayInputStream in = this.openForRead(from);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int read;
            do {
                if((read = in.read()) >= 0) {
                    buffer.write(read);
                }
            } while(read >= 0);

            this.closeRead(in);
            byte[] bs = buffer.toByteArray();
            buffer.close();
            ByteArrayOutputStream out = this.openForWrite(to);
            for(int i = 0; i < bs.length; ++i) {
                out.write(bs[i]);
            }

            this.closeWrite(out);
        } catch(Exception ex) {
        }
    }

    /**
     * Every unit is first set to status 3. A game save loads its map before reading the record. A
     * player save reads only for slots above 1, then loads the map and resumes state 0. Any
     * exception returns false, leaving whatever was already loaded.
     */
    private boolean loadGame(boolean playerSave) {
        stopMusic();
        int i = 39;
        try {
            for(; i >= 0; --i) {
                this.units[i].setMode((short)3);
            }

            if(playerSave) {
                this.saveName = "PlSt";
                this.levelNumber = this.playerSaveLevel;
            } else {
                this.levelNumber = this.gameSaveLevel;
                this.saveName = "GmSt";
                loadLevel(this.levelNumber, false);
            }

            if(!playerSave || this.levelNumber > 1) {
                ByteArrayInputStream stream = this.openForRead(this.saveName);
                DataInputStream data = new DataInputStream(stream);
                this.readCommon(data);
                if(!playerSave) {
                    this.readGameState(data);
                }

                this.closeRead(stream);
            }

            if(playerSave) {
                loadLevel(this.levelNumber, true);
                resetGame(0);
            } else {
                // Mirrors saveGame: when the backup belongs to the loaded slot but differs from
                // playerSaveLevel, AdSt is copied back into PlSt and the options are saved.
                if(this.backupSaveLevel > 1 && this.backupSaveLevel != this.playerSaveLevel && this.backupSaveLevel == this.levelNumber) {
                    this.copyStore("AdSt", "PlSt");
                    this.playerSaveLevel = this.backupSaveLevel;
                    this.saveOptions();
                }

                for(int u = 0; u < 40; ++u) {
                    Unit unit = this.units[u];
                    short status;
                    // Units are re-typed when nextState is 29 or the unit is not on side 0,
                    // and only if its status is 0, 5 or 13.
                    if((this.nextState == 29 || unit.stats[3] != 0)
                            && ((status = unit.stats[26]) == 0 || status == 5 || status == 13)) {
                        unit.setTileValue(unit.stats[0]);
                    }
                }

                indexPieces();
                if(this.nextState != 29) {
                    recenterView();
                }

                this.changeState(this.nextState);
                updateState();
                centerOn(this.units[1].posX, this.units[1].posY, 22);
            }

            return true;
        } catch(Exception ex) {
            return false;
        }
    }

    /**
     * The record is the common part, followed by the game-state part for a game save; readCommon
     * and readGameState must read them in the same order.
     */
    private boolean saveGame(boolean playerSave) {
        try {
            if(playerSave) {
                this.playerSaveLevel = this.levelNumber;
                this.saveName = "PlSt";
            } else {
                this.gameSaveLevel = this.levelNumber;
                this.saveName = "GmSt";
            }

            ByteArrayOutputStream stream = this.openForWrite(this.saveName);
            DataOutputStream data = new DataOutputStream(stream);
            this.writeCommon(data);
            if(!playerSave) {
                this.writeGameState(data);
            }

            this.closeWrite(stream);
            // Example: a game saved in slot 3 with playerSaveLevel 3 and backupSaveLevel 1 copies PlSt into
            // AdSt and sets backupSaveLevel to 3.
            if(!playerSave && this.levelNumber > 1 && this.backupSaveLevel != this.levelNumber
                    && this.playerSaveLevel == this.levelNumber) {
                this.copyStore("PlSt", "AdSt");
                this.backupSaveLevel = this.playerSaveLevel;
            }

            // Saving the options persists the slot numbers just updated.
            this.saveOptions();
            return true;
        } catch(Exception ex) {
            return false;
        }
    }

    /**
     * Items are written as raw bytes with no length, so readCommon relies on obtainBuffer returning
     * arrays of the same size.
     */
    private void writeCommon(DataOutputStream stream) throws Exception {
        short count = (short)this.cardPool.size();
        stream.writeShort(count);
        for(short i = 0; i < count; ++i) {
            stream.write((byte[])this.cardPool.elementAt(i));
        }

        this.writeLists(stream, this.stockLists);
        this.writeLists(stream, this.shopLists);
        stream.writeShort(this.gold);
        stream.writeByte(this.restoreTokens);
        stream.writeByte(this.difficulty);
        this.squads[0].save(stream);
        for(int i = 0; i < 19; ++i) {
            stream.write(this.tipShown[i]);
        }
    }

    // Lists are stored as indices into the card pool
    private void writeLists(DataOutputStream stream, Vector[] lists) throws Exception {
        for(short list = 0; list < 10; ++list) {
            short size = (short)lists[list].size();
            // The size goes out as one byte, which readLists reads back as a signed byte.
            stream.writeByte(size);
            for(short i = 0; i < size; ++i) {
                byte[] bs = (byte[])lists[list].elementAt(i);
                // byte[] uses identity for equals, so this finds an entry only when the list holds
                // the same array object as the pool; readLists keeps it that way.
                stream.writeShort(this.cardPool.lastIndexOf(bs));
            }
        }
    }

    private void writeGameState(DataOutputStream stream) throws Exception {
        stream.writeShort(this.nextState);
        // Only the low byte of turnNumber is written, and readGameState reads it back as 0..255.
        stream.write(this.turnNumber);
        for(int i = 0; i < pieceCount; ++i) {
            stream.writeByte(this.pieceInfo[i][3]);
        }

        this.squads[1].save(stream);
        this.squads[2].save(stream);
    }

    private void readCommon(DataInputStream stream) throws Exception {
        // The current pool arrays are passed with spareBuffers to UnitAi.moveElements before the pool is
        // refilled.
        UnitAi.moveElements(this.cardPool, this.spareBuffers, 0, this.cardPool.size());
        short count = stream.readShort();
        for(short i = 0; i < count; ++i) {
            byte[] bs = obtainBuffer();
            this.readExact(stream, bs);
            this.cardPool.addElement(bs);
        }

        this.readLists(stream, this.stockLists);
        this.readLists(stream, this.shopLists);
        this.gold = stream.readShort();
        this.restoreTokens = stream.readByte();
        this.difficulty = stream.readByte();
        this.squads[0].load(stream, true);
        for(int i = 0; i < 19; ++i) {
            this.tipShown[i] = (byte)stream.read();
        }
    }

    private void readLists(DataInputStream stream, Vector[] lists) throws Exception {
        for(short list = 0; list < 10; ++list) {
            lists[list].removeAllElements();
            byte size = stream.readByte();
            for(short i = 0; i < size; ++i) {
                short index = stream.readShort();
                // List entries are the pool's own arrays, not copies.
                lists[list].addElement((byte[])this.cardPool.elementAt(index));
            }
        }
    }

    private void readGameState(DataInputStream stream) throws Exception {
        this.nextState = stream.readShort();
        this.turnNumber = stream.read();
        for(int i = 0; i < pieceCount; ++i) {
            this.pieceInfo[i][3] = stream.readByte();
        }

        this.squads[1].load(stream, true);
        this.squads[2].load(stream, true);
    }

    private void openTextBox(int pos, int max, short next) {
        this.stateAfterDialog = next;
        this.showTextBox(pos, max);
    }

    private void showTextBox(int pos, int max) {
        this.animStartY = this.animStartX = (short)pos;
        this.animEndY = (short)max;
        this.animCol = 0;
        // Type 1 is the scrolling text box, opened at pos with max as its scroll limit.
        this.transitionPhase = 1;
        this.leftHint = 2;
        this.rightHint = 7;
    }

    private void showMessageThen(int text, int arg, boolean withSound, short next) {
        this.stateAfterDialog = next;
        this.showMessage(text, arg, withSound);
    }

    private void showMessage(int text, int arg, boolean withSound) {
        this.transitionPhase = 2;
        // The message lasts 1500 ms from now and shows no soft keys.
        this.broadcastTime = clockMillis + 1500L;
        this.messageText = text;
        this.messageIcon = arg;
        this.rightHint = -1;
        this.leftHint = -1;
        if(withSound) {
            playSound(3, 1);
        }
    }

    private void showInfo(int text) {
        this.transitionPhase = 3;
        this.messageText = text;
        this.leftHint = -1;
        this.rightHint = 7;
        // Half the height of the text wrapped at 160 pixels, with 12 pixels per line. Example: 5
        // lines give 30.
        this.messageHalfHeight = countLines(text, 160) * 12 / 2;
    }

    private void showConfirm(int text, short onConfirm, short onCancel) {
        this.transitionPhase = 4;
        this.messageText = text;
        this.leftHint = 8;
        this.rightHint = 2;
        this.confirmState = onConfirm;
        this.cancelState = onCancel;
        // Wraps at 116 pixels, narrower than showInfo's 160, to leave room beside the text.
        this.messageHalfHeight = countLines(text, 116) * 12 / 2;
    }

    private void closeDialog() {
        this.transitionPhase = 0;
        if(this.stateAfterDialog == -1) {
            setHints(this.screenState);
            return;
        }

        short state = this.stateAfterDialog;
        // stateAfterDialog is cleared before changeState, so a dialog that the new state opens is not
        // redirected.
        this.stateAfterDialog = -1;
        this.changeState(state);
    }

    private void drawImageAt(Graphics g, int index, int x, int y, int anchor) {
        // A negative index draws nothing.
        if(index >= 0) {
            g.drawImage(this.backgrounds[index], x, y, anchor);
        }
    }

    private void layoutText(short id, short width, short height) {
        this.animStartY = 0;
        this.animStartX = 0;
        this.animRow = 0;
        this.animCol = 0;
        this.animHeight = id;
        this.animEndX = width;
        // visible height in whole 12-pixel lines
        this.animWidth = (short)(height - height % 12);
        // Example: 10 lines in a height of 50 gives an animWidth of 48, so 4 lines are visible and
        // animEndY = 10 - 4 - 1 = 5.
        this.animEndY = (short)(countLines(id, width) - this.animWidth / 12 - 1);
    }

    /**
     * Walks from the start of the text every time, advancing one wrapped line per step.
     */
    private void skipLines(int count) {
        this.animCol = 0;
        for(int line = 0; line < count; ++line) {
            this.animCol = (short)fitChars(this.animHeight, this.animCol, this.animEndX);
        }
    }

    private void drawTextBox(Graphics g, int x, int y, int style, int anchor) {
        drawWrapped(g, this.animHeight, this.animCol, x, y, this.animEndX, this.animWidth, style, anchor);
        g.setClip(0, 0, 176, 220);
        // The scroll bar shows only while more text remains and spans animEndY + 1 positions.
        if(this.animStartY < this.animEndY) {
            drawGauge(g, x + this.animEndX + 8, y, 6, this.animWidth, this.animStartX, this.animEndY + 1, 16776960);
        }
    }

    private void showTurnMessage() {
        // turnNumber is stored from zero, so it is shown plus one.
        writeNumber(this.numberRow, 0, this.turnNumber + 1, false, (byte)126);
        this.showMessage(532, -1, false);
    }

    // Next unit of the same side, skipping status 4 and, if asked, status 8
    private int nextUnit(int index, boolean skipWaiting) {
        short side = this.units[index].stats[3];
        do {
            // Wraps from 39 to 0, since there are always 40 units.
            if(++index >= 40) {
                index = 0;
            }
        } while(this.units[index].stats[26] == 4 || this.units[index].stats[26] == 8 && skipWaiting
                || side != this.units[index].stats[3]);

        return index;
    }

    private int itemValue(byte[] item) {
        int value = 0;
        if(item != null) {
            // The base value is the type's column 2 times 50, scaled by remaining uses over
            // maximum uses when the maximum is nonzero. Example: 4 * 50 = 200, and 3 of 6 uses
            // gives 100. A null item is worth 0.
            value = this.abilityTable[item[0]][2] * 50;
            byte maxUses;
            if((maxUses = this.abilityTable[item[0]][6]) != 0) {
                value = value * item[1] / maxUses;
            }
        }

        return value;
    }

    private static Image loadImage(int id) {
        try {
            // Builds the resource path "/<id>.png" and returns null if loading fails.
            return Image.createImage(new StringBuffer().append("/").append(id).append(".png").toString());
        } catch(Exception ex) {
            return null;
        }
    }

    /**
     * p.hdr holds a count and then, per entry, an image id, a skipped long and a size; p.pak holds
     * the images back to back in header order.
     */
    private void loadBitmaps() throws Exception {
        DataInputStream index = new DataInputStream(this.getClass().getResourceAsStream("/p.hdr"));
        short count = index.readShort();
        short[] ids = new short[count];
        short[] sizes = new short[count];
        this.dimOverlay = new int[484];

        for(int i = 0; i < 22; ++i) {
            for(int j = 0; j < 22; ++j) {
                this.dimOverlay[i + j * 22] = -1157627904;
            }
        }

        this.moveOverlay = new int[484];
        this.reachOverlay = new int[484];

        // 22x22 overlays with a stronger one-pixel frame just inside the edge
        for(int i = 0; i < 22; ++i) {
            for(int j = 0; j < 22; ++j) {
                // Frame pixels sit at index 1 or 20 on either axis but not on the outer edge 0 or
                // 21. Example: (1, 5) is frame, (0, 1) and (5, 5) are fill.
                if(i != 1 && j != 1 && i != 20 && j != 20 || i <= 0 || j <= 0 || i >= 21 || j >= 21) {
                    this.moveOverlay[i + j * 22] = 1140850943;
                    this.reachOverlay[i + j * 22] = 1157562368;
                } else {
                    this.moveOverlay[i + j * 22] = -1442840321;
                    this.reachOverlay[i + j * 22] = -1426128896;
                }
            }
        }

        for(int i = 0; i < count; ++i) {
            ids[i] = index.readShort();
            index.readLong();
            sizes[i] = index.readShort();
        }

        index.close();
        // One buffer of the first entry's size is reused for every image, so no later entry may be
        // larger.
        byte[] bs = new byte[sizes[0]];
        DataInputStream pack = new DataInputStream(this.getClass().getResourceAsStream("/p.pak"));

        for(int i = 0; i < count; ++i) {
            int n = 0;
            short sz = sizes[i];
            int read;
            do {
                read = pack.read(bs, n, sz - n);
                n += read;
            } while(read != -1 && n < sz);
            this.backgrounds[ids[i]] = Image.createImage(bs, 0, sz);
        }

        pack.close();
    }

    /*
     * Loads the game's resources in numbered stages and renders text with a stroke-based font on a 176
     * by 220 canvas. loadStep handles stages 0 to 5 and fills the shared arrays: data tables, sound
     * players, map, units, squads and menus. A failure inside a stage silently ends that stage. Text
     * lives in two tables: entries (entryStart, entryLength, entryRows) list row ids, and rows
     * (rowStart, rowLength, textBytes) hold byte codes that drawBytes turns into stroke glyphs,
     * spaces, palette colors and inline icons. Each measure method is the matching draw method called
     * with a null Graphics, so widths and drawing always agree.
     */
    /**
     * Runs one loading stage after a garbage collection. Any exception, such as a missing
     * resource, is swallowed and ends the current stage, leaving its later fields unset. Every
     * text method needs the tables that stage 2 fills.
     */
    private void loadStep(int step) {
        System.gc();
        try {
            switch (step) {
                case 0:
                    loadBitmaps();
                    break;
                case 1: { // read the tables of /bt.d
                    loadImages();

                    // Format: a count of byte blocks, each a short length followed by its bytes;
                    // then a short count of single bytes; then a count of tables, each a count of
                    // rows, each row a short length followed by its short values.
                    DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/bt.d"));
                    short cnt = in.readShort();
                    abilityTable = new byte[cnt][];
                    for (int i = 0; i < cnt; i++) {
                        int size = in.readShort();
                        abilityTable[i] = new byte[size];
                        for (int j = 0; j < size; j++) {
                            abilityTable[i][j] = in.readByte();
                        }
                    }
                    cnt = in.readShort();
                    shopData = new byte[cnt];
                    for (int i = 0; i < cnt; i++) {
                        shopData[i] = in.readByte();
                    }
                    cnt = in.readShort();
                    screenLayouts = new short[cnt][][];
                    for (int i = 0; i < cnt; i++) {
                        int size1 = in.readShort();
                        screenLayouts[i] = new short[size1][];
                        for (int j = 0; j < size1; j++) {
                            int size2 = in.readShort();
                            screenLayouts[i][j] = new short[size2];
                            for (int k = 0; k < size2; k++) {
                                screenLayouts[i][j][k] = in.readShort();
                            }
                        }
                    }
                    in.close();
                    break;
                }
                case 2: { // load texts.res and write the version into a text row
                    // Uses the palette colors and icon images from index 71, with two spare
                    // entries of 30 cells and 40 spare rows of 30 bytes, so textBytes grows by 1200
                    // bytes and entryRows by 60 cells.
                    loadTextResource("/texts.res", 71, palette, 2, 40);
                    String cv = GM.instance.getAppProperty("MIDlet-Version");
                    // The version goes into the row named by cell 5 of entry 282, starting at byte
                    // 2 and ending with 126, the byte at which drawBytes stops.
                    writeGlyphText(cv, 282, 5, 2, (byte) 126);
                    break;
                }
                case 3: { // load tu.dat, bu.dat and bu.frm
                    tipShown = new byte[19];
                    loadOptions();
                    DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/tu.dat"));
                    for (int i = 0; i < 11; i++) {
                        spriteData[i] = readBlock(in);
                        // frameRecordStart, as readBlock leaves it, is where the block's frame
                        // records begin.
                        spriteFrameStart[i] = frameRecordStart;
                    }
                    in.close();
                    unitImages = new Image[2];
                    in = new DataInputStream(getClass().getResourceAsStream("/bu.dat"));
                    for (int i = 0; i < 10; i++) {
                        battleSprites[i] = readBlock(in);
                        battleFrameStart[i] = frameRecordStart;
                    }
                    in.close();
                    animData = new short[2][][][];
                    frameData = loadFrames("/bu.frm");
                    backBuffer = null;
                    backBuffer = loadImage(1);
                    break;
                }
                case 4: { // create the sound players
                    layoutSlots();
                    // createPlayer throws on any failure, which ends this stage and leaves the
                    // remaining slots null.
                    for (int i = 0; i < 12; i++) {
                        players[i] = createPlayer("/" + i + ".wav", "audio/x-wav");
                    }
                    players[12] = createPlayer("/12.mid", "audio/midi");
                    players[13] = createPlayer("/13.mid", "audio/midi");
                    break;
                }
                case 5: { // create map, units, squads and menus
                    // A 20 by 20 grid with four bytes per cell.
                    mapCells = new byte[20][20][4];
                    cardPool = new Vector(20);
                    units = new Unit[40];
                    targetIds = new byte[10];
                    targetCount = 0;
                    for (int i = 39; i >= 0; i--) {
                        units[i] = new Unit();
                    }
                    squads = new Player2[3];
                    squads[0] = new Player2(0);
                    // Squad 0 is a plain Player2; squads 1 and 2 are UnitAi instances.
                    squads[1] = new UnitAi(1);
                    squads[2] = new UnitAi(2);
                    initLists();
                    actionMenu = new IdPool(7, 205);
                    titleMenu = new IdPool(7, 212);
                    pauseMenu = new IdPool(8, 219);
                    infoMenu = new IdPool(3, 227);
                    gameMenu = new IdPool(2, 230);
                    activeMenu = new IdPool(3);
                    optionsMenu = new IdPool(8, 234);
                    difficultyMenu = new IdPool(2, 232);
                    campMenu = new IdPool(8, 242);
                    itemMenu = new IdPool(5, 250);
                    partyMenu = new IdPool(13, 35);
                    partyMenu.count = 10;
                    break;
                }
                default:
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Realizes and prefetches the player at load time so that later starts need no loading. A loop
     * count of 1 plays the sound once until playSound sets another count. Exceptions propagate to
     * loadStep.
     */
    private Player createPlayer(String file, String type) throws Exception {
        Player p = null;
        Class cl = getClass();
        InputStream is = cl.getResourceAsStream(file);
        p = Manager.createPlayer(is, type);
        p.realize();
        p.prefetch();
        p.setLoopCount(1);
        return p;
    }

    private void stopMusic() {
        musicPlaying = false;
        try {
            // Exceptions, including one from a null slot, are ignored.
            players[currentSound].stop();
        } catch (Exception e) {
        }
    }

    /**
     * Plays player id from its start, stopping the current player first. Does nothing when sound
     * is off, id is negative or soundStartedThisFrame is already set. soundStartedThisFrame becomes
     * true only if start succeeds.
     */
    private void playSound(int id, int loopTimes) {
        if (!soundEnabled || soundStartedThisFrame || id < 0) {
            return;
        }
        if (players[currentSound] != null) {
            stopMusic();
        }
        currentSound = id;
        try {
            // Rewinding first makes a replayed sound begin from its start.
            players[currentSound].setMediaTime(0);
            players[currentSound].setLoopCount(loopTimes);
        } catch (Exception e) {
        }
        try {
            players[currentSound].start();
            soundStartedThisFrame = true;
        } catch (Exception e) {
        }
    }

    private void startMusic(int id, int loopTimes) {
        // musicPlaying must be set after the call because playSound's stopMusic clears it. It is
        // set even when playSound returned early, and later calls stay blocked until stopMusic
        // runs.
        if (!musicPlaying && musicEnabled) {
            playSound(id, loopTimes);
            musicPlaying = true;
        }
    }

    private void vibrate() {
        if (vibrationEnabled) {
            try {
                // Vibrates for 350 milliseconds; failures are ignored.
                Display.getDisplay(GM.instance).vibrate(350);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Records the menu to show next, with its position in menuX and menuY.
     */
    private void openMenu(IdPool nextMenu, int x, int y) {
        this.currentMenu = nextMenu;
        menuX = x;
        menuY = y;
    }

    private static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        // Covers a 176 by 220 area from the origin.
        g.fillRect(0, 0, 176, 220);
    }

    /**
     * Sets the palette, the first icon image index and the digit buffer. It then reads rows and
     * entries from file and stroke glyphs from /fnt. extraEntries is the number of spare 30-cell
     * entries and extraRows the number of spare 30-byte rows.
     */
    private void loadTextResource(String file, int iconBase, int[] colors, int extraEntries, int extraRows) throws Exception {
        textColors = colors;
        this.iconBase = iconBase;
        digitBuffer = new StringBuffer(10);   //init string buf
        loadFontData(file, extraEntries, extraRows);
        loadFont();
    }

    private void loadFontData(String file, int extraEntries, int extraRows) throws Exception {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(file));
        controlCode = (byte) (in.readByte() - 1);
        int rowBytes = in.readShort();
        int cellCount = in.readShort();
        textRowCount = in.readShort();
        int rowCount = textRowCount + extraRows;
        // Spare rows get 30 bytes each, placed after the file's rowBytes bytes.
        textBytes = new byte[rowBytes + extraRows * 30];
        rowStart = new short[rowCount];
        rowLength = new byte[rowCount];
        short idx = 0;

        int row;
        for (row = 0; row < textRowCount; row++) {
            rowStart[row] = idx;
            rowLength[row] = in.readByte();
            for (int i = 0; i < rowLength[row]; i++) {
                textBytes[idx] = in.readByte();
                idx++;
            }
        }
        // empty rows of 30 bytes for text written at run time
        for (; row < textRowCount + extraRows; row++) {
            rowStart[row] = idx;
            rowLength[row] = 30;
            idx += 30;
        }
        // Entries follow: a short count, then for each entry a byte cell count and that many short
        // row ids.
        textEntryCount = in.readShort();
        int entryTotal = textEntryCount + extraEntries;
        entryStart = new short[entryTotal];
        entryLength = new byte[entryTotal];
        entryRows = new short[cellCount + (extraEntries * 30)];
        short cellPos = 0;
        int entry;
        for (entry = 0; entry < textEntryCount; entry++) {
            entryStart[entry] = cellPos;
            entryLength[entry] = (byte) (0xff & in.readByte());
            for (int i = 0; i < entryLength[entry]; i++) {
                entryRows[cellPos] = in.readShort();
                cellPos++;
            }
        }
        // empty entries of 30 cells, marked with -1
        for (; entry < textEntryCount + extraEntries; entry++) {
            entryStart[entry] = cellPos;
            entryLength[entry] = (byte) 30;
            for (int i = 0; i < entryLength[entry]; i++) {
                entryRows[cellPos] = -1;
                cellPos++;
            }
        }
        in.close();
    }

    /**
     * Reads /fnt: a short stroke-table size and a byte glyph count, then for each glyph a packed
     * byte whose low nibble is the width minus one and whose high nibble is the stroke count minus
     * one, followed by two bytes per stroke. For example 0x35 gives width 6 and four strokes, so
     * eight stroke bytes are read. Errors are ignored, leaving the tables partly filled.
     */
    private void loadFont() {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/fnt"));
            short strokeBytes = in.readShort();                 // size of the stroke table
            byte glyphCount = in.readByte();                    // number of glyphs
            glyphWidths = new byte[glyphCount];
            glyphStrokes = new byte[strokeBytes];
            glyphStrokeStart = new short[glyphCount];
            short idx = 0;
            for (int i = 0; i < glyphCount; i++) {
                glyphStrokeStart[i] = idx;
                int packed = 0xFF & in.readByte();
                glyphWidths[i] = (byte) ((packed & 15) + 1);
                packed = (packed >> 4) + 1;
                // The stroke count is stored first so drawStrokeGlyph knows how many byte pairs
                // follow.
                glyphStrokes[idx++] = (byte) packed;
                for (int ii = 0; ii < packed; ii++) {
                    glyphStrokes[idx++] = in.readByte();
                    glyphStrokes[idx++] = in.readByte();
                }
            }
            in.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Width of one row from the given byte offset; negative ids, which mark empty cells, measure
     * zero.
     */
    private int measureRow(int row, int offset) {
        if (row < 0) {
            return 0;
        }
        return drawRow(null, row, offset, 0, 0);
    }

    private int measureCharDefault(int index) { // width of a whole text entry
        return measureChars(index, 0, entryLength[index]);
    }

    /**
     * Width of the cells from, up to but excluding, to; flag 4 keeps drawTextRun from measuring
     * again.
     */
    private int measureChars(int index, int from, int to) {
        return drawTextRun(null, index, from, 0, 0, to, 0, 0, 4);
    }

    /**
     * Draws cells begin to end-1 of an entry on one line and returns the width. firstRowOffset is a start
     * offset applied only to the first drawn row. Unless flag 4 is set, the run is measured first
     * so that flag 8 ends it at drawX and flag 1 centers it on drawX. With a null Graphics nothing
     * is drawn.
     */
    private int drawTextRun(Graphics g, int index, int begin, int color, int firstRowOffset, int end, int drawX, int drawY, int flags) {
        int width = 0; // total width of the run
        int alignShift = 0;
        if ((flags & 4) == 0) {           // flag 4 skips alignment
            width = measureChars(index, begin, end);
            if ((flags & 8) != 0) {       // right aligned
                alignShift = width;
            } else if ((flags & 1) != 0) { // centered
                alignShift = width / 2 + 1;
            }
        }
        if (g != null) {
            g.setColor(color);
        }
        int currWidth = 0;
        int startX = 0;
        for (int i = begin; i < end; i++) {
            if (entryRows[entryStart[index] + i] >= 0) { // skip empty cells
                // Rows are separated by 4 pixels, added only after something has been placed.
                if (currWidth > 0) {
                    currWidth += 4;
                }
                int rowWidth = drawRow(g, entryRows[entryStart[index] + i], firstRowOffset, drawX + currWidth - alignShift, drawY);
                // A zero-width row after the first gives back its gap, so empty rows leave no
                // double space.
                if (rowWidth <= 0 && i != begin) {
                    currWidth -= 4;
                }
                currWidth += rowWidth;
                firstRowOffset = 0;
            }
        }
        return currWidth;
    }

    /**
     * Draws a row from the given byte offset to the end of its capacity.
     */
    private int drawRow(Graphics g, int row, int offset, int drawX, int drawY) {
        return drawBytes(g, textBytes, rowStart[row] + offset,
                rowStart[row] + rowLength[row], drawX, drawY);
    }

    /**
     * Walks the row bytes left to right and returns the pixel width. 0x7f is a 4-pixel space;
     * controlCode followed by a code below 8 picks palette color textColors[code]; controlCode followed by
     * 8 to 13 draws a 12-pixel icon; 0x7e ends the text; any other byte is a stroke glyph id.
     * Control codes of 14 and above, and a marker in the last position, add nothing.
     */
    private int drawBytes(Graphics g, byte[] bytes, int from, int to, int drawX, int drawY) {
        int width = 0;
        for (int i = from; i < to; i++) {
            byte code;
            if ((code = bytes[i]) == 0x7f) {  // space
                width += 4;
            } else if (code == controlCode) {     // control code follows
                if (i + 1 < to) {
                    code = bytes[++i];
                    if (code < 8) {
                        if (g != null) {
                            g.setColor(textColors[code]); // set color from the palette
                        }
                    } else if (code < 14) {
                        if (g != null) {
                            int clipX = g.getClipX();
                            int clipY = g.getClipY();
                            int wid = g.getClipWidth();
                            int height = g.getClipHeight();
                            // The clip limits the icon to a 24 by 24 box at the pen position and
                            // is restored afterwards, so later drawing is unaffected.
                            g.setClip(drawX + width, drawY, 24, 24);
                            // Code 8 maps to backgrounds[iconBase] and 13 to backgrounds[iconBase + 5];
                            // anchor 20 is TOP|LEFT.
                            g.drawImage(backgrounds[iconBase + (code - 8)], drawX + width, drawY - 1, 20);
                            g.setClip(clipX, clipY, wid, height);
                        }
                        width += 12;   // inline icon
                    }
                }
            } else {
                if (code == 0x7e) {    // end of text
                    return width;
                }
                // The glyphGap gap goes only between glyphs.
                if (width > 0) {
                    width += glyphGap;
                }
                width += drawStrokeGlyph(g, drawX + width, drawY, code);
            }
        }
        return width;
    }
    
    private int glyphWidth(int glyph) {
        return glyphWidths[glyph];
    }

    // stroke bytes: x << 4 | y, then len << 1 | vertical
    private int drawStrokeGlyph(Graphics g, int drawX, int drawY, int glyph) {
        // Glyph 127 is a fixed 4-pixel space. Each stroke is a 1-pixel line len+1 long; for
        // example, bytes 0x23 and 0x05 draw a vertical line of 3 pixels at offset (2, 3). With a
        // null Graphics only the width from glyphWidths is returned.
        if (glyph == 127) {
            return 4;
        }
        if (g != null) {
            for (int i = 0; i < glyphStrokes[glyphStrokeStart[glyph]]; i++) {
                int x = (0xff & glyphStrokes[glyphStrokeStart[glyph] + (i << 1) + 1]) >> 4;
                int y = glyphStrokes[glyphStrokeStart[glyph] + (i << 1) + 1] & 0xf;
                int len = glyphStrokes[glyphStrokeStart[glyph] + (i << 1) + 2] >> 1;
                if ((glyphStrokes[glyphStrokeStart[glyph] + (i << 1) + 2] & 1) == 0) {
                    g.fillRect(drawX + x, drawY + y, len + 1, 1);
                } else {
                    g.fillRect(drawX + x, drawY + y, 1, len + 1);
                }
            }
        }
        return glyphWidths[glyph];
    }

    /**
     * Draws a whole entry at one position; align takes drawTextRun's flags 1, 4 and 8.
     */
    private int drawTextCentered(Graphics g, int index, int drawPosX, int drawPosY, int align, int color) {
        return drawTextRun(g, index, 0, color, 0, entryLength[index], drawPosX, drawPosY, align);
    }

    /**
     * Draws the absolute value of score with digit glyphs 0 to 9. When neg is set, the digits
     * follow glyph 11 for a negative score or glyph 10 otherwise. Align 8 ends the number at xPos,
     * 1 centers it and 4 skips measuring. For -25 the measured width is width(11) + width(2) +
     * width(5) + 2 * glyphGap. Returns the drawn width without the trailing gap.
     */
    private int drawNumber(Graphics g, int score, int xPos, int y, int align, boolean neg, int color) {
        digitBuffer.delete(0, digitBuffer.length());
        digitBuffer.append(String.valueOf(Math.abs(score)));
        int signCode = 10;
        if (score < 0) {
            signCode = 11;
        }
        int currX = 0, minusX = 0;
        if (align != 4) {
            if (neg) {
                currX = glyphWidth(signCode) + glyphGap; // room for the sign glyph
            }
            for (int i = 0; i < digitBuffer.length(); i++) {
                // Digit characters map straight to glyph ids by subtracting '0'.
                currX += glyphWidth(digitBuffer.charAt(i) - '0') + glyphGap;
            }
            currX = currX - glyphGap;
            if (align == 8) {
                minusX = currX;
            } else if (align == 1) {
                // Unlike drawTextRun, centering here uses half the width without the extra pixel.
                minusX = currX / 2;
            }
        }
        currX = 0;
        if (g != null) {
            g.setColor(color);
        }
        if (neg) {
            currX = drawStrokeGlyph(g, xPos - minusX, y, signCode);
            currX += glyphGap;
        }
        for (int i = 0; i < digitBuffer.length(); i++) {
            currX += drawStrokeGlyph(g, xPos + currX - minusX, y, digitBuffer.charAt(i) - '0');
            currX += glyphGap; //next char
        }
        return currX - glyphGap;
    }

    /**
     * Returns the palette color set by the last color code in row i, or -1 if the row sets none.
     */
    private int findRowColor(int i) {
        short start = rowStart[i];
        short len = rowLength[i];
        for (int i2 = len - 1; i2 >= 0; i2--) {
            // last color code in the row
            if (textBytes[start + i2] == controlCode && i2 + 1 < len && textBytes[(start + i2) + 1] < 8) {
                return textColors[textBytes[(start + i2) + 1]];
            }
        }
        return -1;
    }

    /**
     * Draws an entry from cell startCell, wrapped to the given width with one line every 12 pixels. Once
     * the next line would pass height, it returns the cell where drawing stopped, so callers can
     * page through long text; it returns -1 when the entry is finished. With height 24, lines go
     * at 0, 12 and 24, and a fourth line stops it.
     */
    private short drawWrapped(Graphics g, int index, int startCell, int drawX, int drawY, int width, int height, int align, int color) {
        int rowColor = -1;
        int lineY = 0;
        // When resuming mid-entry, the color comes from the last color code in earlier cells, so
        // each page keeps the color its text had.
        for (int cell = startCell - 1; cell >= 0; cell--) {
            if ((rowColor = findRowColor(entryRows[entryStart[index] + cell])) >= 0) {
                color = rowColor;
                break;
            }
        }
        if (g != null) {
            g.setColor(color);
        }
        int lineColor = 16777215;
        int lineEnd;
        do {
            if (lineY > height) {
                return (short) startCell;
            }
            lineEnd = fitChars(index, startCell, width);    // end of the wrapped line
            if (g != null) {
                // Each line starts in the color the previous line ended with, since color codes
                // change the Graphics color while drawing.
                lineColor = g.getColor();
            }
            drawTextRun(g, index, startCell, lineColor, 0, lineEnd, drawX, drawY + lineY, align);
            startCell = lineEnd;
            lineY += 12;
        } while (lineEnd < entryLength[index]);
        return -1;
    }

    /**
     * Adds row widths with 4-pixel gaps and stops before the row that would pass width. With width 40
     * and widths 20, 12 and 10, the sums are 20, 36 and then 50, so the line holds two cells. If
     * the first row alone is too wide, the result equals startCell.
     */
    private int fitChars(int index, int startCell, int width) { // returns where the next line begins
        int currWidth = 0;
        int cell = startCell;
        while (cell < entryLength[index]) {
            if (cell != startCell) {
                currWidth += 4;
            }
            currWidth += measureRow(entryRows[entryStart[index] + cell], 0);
            if (currWidth > width) {
                break;
            }
            if (cell > startCell && entryRows[entryStart[index] + cell - 1] >= 0) {
                short prev = entryRows[(entryStart[index] + cell) - 1];
                // a row ending in the control marker forces a line break
                if (textBytes[rowStart[prev] + rowLength[prev] - 1] == controlCode) {
                    return cell;
                }
            }
            cell++;
        }
        return cell;
    }

    /**
     * Counts the wrapped lines of an entry at the given width, stopping when fitChars makes no progress,
     * so a row wider than width ends the count early.
     */
    private int countLines(int index, int width) {
        int lines = 0;
        int pos = 0;
        int prev = 0;
        while (pos < entryLength[index] && (pos = fitChars(index, pos, width)) != prev) {
            prev = pos;
            lines++;
        }
        return lines;
    }

    /**
     * Writes score's digits as glyph codes 0 to 9 into row index from offset, then the byte terminator.
     * When withSign is true, a sign code comes first: 11 for a negative score, 10 otherwise.
     * Digits past the row capacity are dropped, but the return value still counts the sign, all
     * digits and terminator. For -37 with the sign at offset 2, bytes 2 to 5 are filled and 4 is
     * returned.
     */
    private int writeNumber(int index, int offset, int score, boolean withSign, byte terminator) {
        int k = 0;
        short basePos = rowStart[index];
        if (withSign) {
            if (score < 0) {
                textBytes[basePos + offset] = 0xb;
            } else {
                textBytes[basePos + offset] = 0xa;
            }
            offset++;
        }
        digitBuffer.delete(0, digitBuffer.length());
        digitBuffer.append(Math.abs(score));
        while (k < digitBuffer.length() && offset + k < rowLength[index]) { // stops at the row's capacity
            textBytes[basePos + offset + k] = (byte) (digitBuffer.charAt(k) - 48);
            k++;
        }
        textBytes[basePos + offset + k] = terminator;
        return (withSign ? 1 : 0) + digitBuffer.length() + 1;
    }

    /**
     * Joins the full bytes of each row listed in entry index into row destRow from offset,
     * separated by 0x7f spaces and cut at the target's capacity. The final terminator byte
     * overwrites the last space. Rows of 3 and 2 bytes at offset 0 fill bytes 0 to 5 and put
     * terminator at 6, returning 7, the position after it.
     */
    private int fillGlyphRow(int index, int destRow, int offset, byte terminator) {
        int i = -1;
        for (int k = 0; k < entryLength[index]; k++) {
            short src = entryRows[entryStart[index] + k];
            // i holds the previous row's length, so the offset moves past that row and its space;
            // starting i at -1 makes the first step zero.
            offset += i + 1;
            for (i = 0x0; i < rowLength[src] && offset + i < rowLength[destRow]; i++) {
                textBytes[rowStart[destRow] + offset + i] = textBytes[rowStart[src] + i];
            }
            textBytes[rowStart[destRow] + offset + i] = 0x7f;
        }
        textBytes[rowStart[destRow] + offset + i] = terminator;
        return offset + i + 1;
    }

    /**
     * Copies src's row ids into dest's cells up to the shorter length and marks the rest of dest
     * empty with -1.
     */
    private void copyEntryRows(int src, int dest) {
        int cell = 0;
        for (cell = 0; cell < entryLength[src] && cell < entryLength[dest]; cell++) {
            entryRows[entryStart[dest] + cell] = entryRows[entryStart[src] + cell];
        }
        for (; cell < entryLength[dest]; cell++) {
            entryRows[entryStart[dest] + cell] = -1;
        }
    }

    /**
     * Writes the byte fill count times into row index from position from, then writes terminator after
     * them. Reaching the row capacity returns before terminator is written. With from 2 and count 3,
     * bytes 2 to 4 get fill and byte 5 gets terminator.
     */
    private void fillGlyphSpan(int index, byte fill, int from, int count, byte terminator) {
        int i = 0;
        while (i < count) {
            if (from + i >= rowLength[index]) {
                return;
            }
            textBytes[rowStart[index] + from + i] = fill;
            i++;
        }
        textBytes[rowStart[index] + from + i] = terminator;
    }

    /**
     * Writes str into the row named by the given cell of entry index, starting at byte offset. Digits
     * become glyph codes 0 to 9 and every other character becomes code 0x32, then terminator
     * follows. At most the row's capacity minus one characters are taken.
     */
    private void writeGlyphText(String str, int index, int cell, int offset, byte terminator) {
        byte code = 0x32;
        int i = 0;
        short row = entryRows[entryStart[index] + cell];
        while (i < str.length() && i < rowLength[row] - 1) {
            char c0 = str.charAt(i);
            if (c0 >= '0' && c0 <= '9') {
                code = (byte) (c0 - '0');
            } else {
                code = 0x32; // characters other than digits
            }
            textBytes[rowStart[row] + offset + i] = code;
            i++;
        }
        textBytes[rowStart[row] + offset + i] = terminator;
    }

    /*
     * Handles menu keys and computes movement and attack reach for units on a grid of mapCells, and
     * draws framed menus on a fixed 176 by 220 area. Key handling is a state machine: screenState and
     * the id of the selected menu item pick an action, and changeState moves the game on, often after
     * nextState or returnState records where to go back to. computeRange floods remaining movement
     * into mapCells[x][y][3] from the unit's cell, and markDistance rings attack reach around the edge
     * of that area with values of -2 or below. tracePath then walks from a chosen cell back to the
     * unit through markers, and markReachable collects attackable unit indices into targetIds, counted
     * by targetCount.
     */
    /**
     * Reacts to one key code while a menu is open and does nothing when currentMenu is null. unit
     * stays null when selectedIndex is -1, so the branches that use it (states 57, 58 and 502)
     * need a selected unit.
     */
    private void handleMenuKey(short key) {
        if (this.currentMenu != null) {
            Unit unit = null;
            if (this.selectedIndex != -1) {
                unit = this.units[this.selectedIndex];
            }

            // Read before the switch, so every branch sees the item that was under the cursor when
            // the key arrived.
            short item = this.currentMenu.ids[this.currentMenu.cursor];
            switch (key) {
                case 1:
                    switch (this.screenState) {
                        case 61:
                            // Only leaves state 61 when the recorded cancel target is not 60;
                            // otherwise the key is ignored here.
                            if (this.returnState != 60) {
                                this.changeState(this.returnState);
                            }
                            break;
                        case 67:
                        case 68:
                            this.changeState((short) 65);
                            break;
                        default:
                            break;
                    }

                    return;
                case 2:
                    switch (item) {
                        // Each of 224 to 226 stores a different return state before entering 112,
                        // so leaving 112 can come back to 67, 68 or 61.
                        case 224:
                            this.nextState = 67;
                            this.changeState((short) 112);
                            break;
                        case 225:
                            this.nextState = 68;
                            this.changeState((short) 112);
                            break;
                        case 226:
                            this.nextState = 61;
                            this.changeState((short) 112);
                            break;
                        case 248:
                            this.changeState((short) 61);
                            break;
                        default:
                            break;
                    }

                    return;
                case 4:
                    // Marks the screen for redraw before the menu moves its selection up or down.
                    this.dirty = true;
                    this.currentMenu.moveCursor(true);
                    return;
                case 8:
                    this.dirty = true;
                    this.currentMenu.moveCursor(false);
                    return;
                case 16:
                    switch (this.screenState) {
                        case 56:
                            // Remembers the row index, not the item id, for use once state 59 is
                            // active.
                            this.actionIndex = this.currentMenu.cursor;
                            this.changeState((short) 59);
                            return;
                        case 57:
                            if (this.currentMenu.cursor != 0) {
                                unit.equipSlot(1, unit.unequipSlot(0));
                            }

                            this.cancelUnitMove();
                            return;
                        case 58: {
                            // Menu rows map to unit item slots starting at slot 3, so row 0 uses
                            // slot 3 and row 2 uses slot 5.
                            int slot = 3 + this.currentMenu.cursor;
                            // Saved before applyItemEffects so the gain shown below can be computed, for
                            // example 10 before and 14 after gives a bonus of 4.
                            short before = unit.stats[22];
                            unit.applyItemEffects(slot);
                            byte itemId = unit.slots[slot][0];
                            if (itemId == 70) {
                                // the item also affects adjacent units of the same squad
                                for (int i = 0; i < 4; ++i) {
                                    // Checks the four neighbouring cells from Unit.DIRECTIONS
                                    // around the unit's current cell; a neighbour counts only if
                                    // it holds a non-ranged unit of the same squad, found through
                                    // squads[stats[3]].
                                    int x = pixelToCell(unit.posX) + Unit.DIRECTIONS[i][0];
                                    int y = pixelToCell(unit.posY) + Unit.DIRECTIONS[i][1];
                                    if (this.isInBounds(x, y)) {
                                        byte unitIndex = this.mapCells[x][y][1];
                                        if (unitIndex != -1) {
                                            Unit target = this.units[unitIndex];
                                            if (!target.isRanged() && this.squads[unit.stats[3]].isAllied(target)) {
                                                target.applyEffects(this.abilityTable[itemId], 8);
                                                target.setEffect(74, 3);
                                            }
                                        }
                                    }
                                }
                            }

                            // Runs after the neighbour effects, so they are applied before the
                            // slot's charge is used up.
                            this.tickStatusEffect(unit, slot);
                            this.cancelUnitMove();
                            // Item 70 shows effect 74 on the user if it is not ranged; any other
                            // item shows effect 71 with the stat gain, and only when that gain is
                            // positive.
                            if (itemId == 70 && !unit.isRanged()) {
                                unit.setEffect(74, 3);
                            } else {
                                int bonus = unit.stats[22] - before;
                                if (bonus > 0) {
                                    unit.setEffect(71, bonus);
                                }
                            }

                            // cancelUnitMove has left 58 already, so 54 returns to 29 (or 504).
                            this.nextState = this.screenState;
                            this.changeState((short) 54);
                            return;
                        }
                        case 66:
                            // Stores the chosen shop row, then resets the per-level data before
                            // loadCurrentLevel runs.
                            this.difficulty = this.difficultyMenu.cursor;

                            for (short list = 0; list < 10; ++list) {
                                this.stockLists[list].removeAllElements();
                            }

                            // Resets units 39 down to 0, so the units array needs at least 40
                            // entries.
                            for (int index = 39; index >= 0; --index) {
                                this.units[index].setMode((short) 3);
                            }

                            // Clears all 19 tip flags.
                            for (int index = 0; index < 19; ++index) {
                                this.tipShown[index] = 0;
                            }

                            this.levelNumber = 1;
                            this.playerSaveLevel = -1;
                            this.loadCurrentLevel();
                            return;
                        case 75:
                            switch (this.currentMenu.ids[this.currentMenu.cursor]) {
                                case 250:
                                case 252:
                                    // Chooses the list category from selectedSlot: less than 2
                                    // gives 0, exactly 2 gives 5, and anything higher gives 8.
                                    if (this.selectedSlot < 2) {
                                        this.listCategory = 0;
                                    } else if (this.selectedSlot == 2) {
                                        this.listCategory = 5;
                                    } else {
                                        this.listCategory = 8;
                                    }
                                    this.listReturnState = 509;
                                    this.changeState((short) 510);
                                    return;
                                case 251:
                                    this.addToList(this.stockLists, this.units[this.focusedUnit].unequipSlot(this.selectedSlot));
                                    break;
                                case 253:
                                    // When the menu was opened from state 509 the cost comes from
                                    // the card pool entry of the focused card; otherwise it comes
                                    // from the selected entry of the active group.
                                    if (this.returnState == 509) {
                                        this.addCost((byte[]) this.cardPool.elementAt(this.units[this.focusedUnit].unequipSlot(this.selectedSlot)));
                                        break;
                                    }
                                    // The element is read for addCost before takeFromList removes
                                    // it, so the two calls cannot be swapped.
                                    this.addCost((byte[]) this.activeLists[this.listCategory].elementAt(this.listCursor));
                                    this.takeFromList(this.activeLists, this.listCategory, this.listCursor);
                                    break;
                                case 254:
                                    // A new card of the peeked shopLists entry's type is added to
                                    // stockLists before removeCost runs.
                                    this.addToList(this.stockLists, this.addToQueue(this.peekFromList(this.shopLists, this.listCategory, this.listCursor)[0]));
                                    this.removeCost();
                                    break;
                                default:
                                    break;
                            }

                            // Every item except 250 and 252 goes back to the recorded cancel
                            // state.
                            this.changeState(this.returnState);
                            return;
                        case 508:
                            this.markPieceState(this.currentMenu.ids[this.currentMenu.cursor], 16777215);
                            return;
                        case 518:
                            // The menu item id is passed on as the reinforcement choice.
                            this.useRestoreToken(this.currentMenu.ids[this.currentMenu.cursor]);
                            return;
                        default:
                            switch (item) {
                                // 205 to 207 all lead to the same state 56; the item id is not
                                // stored.
                                case 205:
                                case 206:
                                case 207:
                                    this.changeState((short) 56);
                                    break;
                                case 208:
                                    this.capturePiece(unit);
                                    this.updateState();
                                    break;
                                case 209:
                                    this.cancelUnitMove();
                                    break;
                                case 210:
                                    this.changeState((short) 57);
                                    break;
                                case 211:
                                    this.changeState((short) 58);
                                    break;
                                case 212:
                                    this.changeState((short) 66);
                                    break;
                                case 213:
                                    this.changeState((short) 494);
                                    break;
                                case 214:
                                case 223:
                                    this.changeState((short) 495);
                                    break;
                                case 215:
                                case 248:
                                    this.changeState((short) 61);
                                    break;
                                case 216:
                                    this.changeState((short) 62);
                                    break;
                                case 217:
                                    this.changeState((short) 63);
                                    break;
                                case 218:
                                    this.changeState((short) 10);
                                    break;
                                case 219:
                                    this.changeState((short) 29);
                                    break;
                                case 220:
                                    this.advanceTurn();
                                    break;
                                case 221:
                                    this.changeState((short) 30);
                                    break;
                                case 222:
                                    this.nextState = 29;
                                    this.promptSave(-1, (short) 29);
                                    break;
                                case 224:
                                    this.nextState = 67;
                                    this.changeState((short) 112);
                                    break;
                                case 225:
                                    this.nextState = 68;
                                    this.changeState((short) 112);
                                    break;
                                case 226:
                                    this.nextState = 61;
                                    this.changeState((short) 112);
                                    break;
                                case 227:
                                    this.changeState((short) 29);
                                    this.openUnitDetails();
                                    break;
                                case 228:
                                    this.changeState((short) 210);
                                    break;
                                case 229:
                                    this.changeState((short) 513);
                                    break;
                                case 230:
                                    this.changeState((short) 496);
                                    break;
                                case 231:
                                    this.stopMusic();
                                    this.changeState((short) 29);
                                    this.nextState = 29;
                                    this.promptSave(531, (short) 60);
                                    break;
                                case 234:
                                case 235:
                                    // Each option has two item ids and setToggle shows only one of
                                    // them at a time, so both ids of a pair flip the same flag.
                                    this.soundEnabled = !this.soundEnabled;
                                    this.refreshOptions(this.soundEnabled);
                                    break;
                                case 236:
                                case 237:
                                    this.dirty = true;
                                    this.musicEnabled = !this.musicEnabled;
                                    this.refreshOptions(this.musicEnabled);
                                    break;
                                case 238:
                                case 239:
                                    this.vibrationEnabled = !this.vibrationEnabled;
                                    this.vibrate();
                                    this.refreshOptions(this.vibrationEnabled);
                                    break;
                                case 240:
                                case 241:
                                    this.tipsEnabled = !this.tipsEnabled;
                                    this.refreshOptions(this.tipsEnabled);
                                    break;
                                case 242:
                                    this.changeState((short) 508);
                                    break;
                                case 243:
                                    // selectedSlot is reset to -1 before either command is sent.
                                    this.selectedSlot = -1;
                                    this.sendCommand((short) 510);
                                    break;
                                case 244:
                                    this.selectedSlot = -1;
                                    this.sendCommand((short) 511);
                                    break;
                                case 245:
                                    this.highlightUnits();
                                    this.changeState((short) 518);
                                    break;
                                case 246:
                                    this.changeState((short) 498);
                                    break;
                                case 247:
                                    this.nextState = 507;
                                    this.promptSave(-1, (short) 507);
                                    break;
                                case 249:
                                    this.stopMusic();
                                    this.nextState = 507;
                                    this.promptSave(531, (short) 60);
                                    break;
                                default:
                                    break;
                            }

                            // Any item confirmed in the default branch restarts the music with
                            // track 11 if none is playing.
                            if (!this.musicPlaying) {
                                this.playSound(11, 1);
                            }
                            break;
                    }
                    break;
                case 32:
                    switch (this.screenState) {
                        case 65:
                            this.changeState((short) 29);
                            break;
                        case 508:
                            // Converts the card item id at the card menu's selection into an index
                            // with findUnitSlot before entering 509.
                            this.focusedUnit = this.findUnitSlot(this.partyMenu.ids[this.partyMenu.cursor]);
                            this.changeState((short) 509);
                            break;
                        default:
                            break;
                    }

                    return;
                case 64:
                // 64 and 1024 act as the same back key; each state returns to a fixed parent or to
                // returnState.
                case 1024:
                    switch (this.screenState) {
                        case 56:
                        case 57:
                        case 58:
                            this.changeState((short) 502);
                            break;
                        case 61:
                        case 75:
                            this.changeState(this.returnState);
                            break;
                        case 65:
                            this.changeState((short) 29);
                            break;
                        case 66:
                            this.changeState((short) 60);
                            break;
                        case 67:
                        case 68:
                            this.changeState((short) 65);
                            break;
                        case 502:
                            // Moves the unit back first, then recomputes its range from the
                            // restored cell so the markers match its position again.
                            unit.reset();
                            this.fillTileLayer(3, (byte) -1);
                            this.computeRange(unit);
                            this.changeState((short) 501);
                            break;
                        case 508:
                        case 518:
                            this.changeState((short) 507);
                            break;
                        default:
                            break;
                    }

                    return;
                default:
                    break;
            }
        }

    }

    /**
     * Returns 0 when bound is 0 or negative. Otherwise the signed nextInt value is divided by
     * MAX_VALUE / bound, which gives about -bound to bound, and abs folds that into 0 to bound.
     * For bound 10 the divisor is 214748364, so the result falls between 0 and 10.
     */
    public final int randomInt(int bound) {
        return bound > 0 ? Math.abs(this.random.nextInt() / (Integer.MAX_VALUE / bound)) : 0;
    }

    /**
     * Returns -1, 0 or 1 as a byte, matching the sign of num.
     */
    public static byte signum(int num) {
        return (byte) (num < 0 ? -1 : (num > 0 ? 1 : 0));
    }

    /**
     * Item id is shown when state is true and id + 1 is shown when it is false, so exactly one
     * entry of each pair is visible.
     */
    private void setToggle(int id, boolean state) {
        this.optionsMenu.setSlot(id, !state);
        this.optionsMenu.setSlot(id + 1, state);
    }

    /**
     * Syncs all four option pairs, then moves the status menu selection by one row: up when the
     * new flag value is true and down when it is false. Music is restarted or stopped to match
     * musicEnabled, using the track chosen by returnState (60 or 507).
     */
    private void refreshOptions(boolean moveUp) {
        this.dirty = true;
        this.setToggle(234, this.soundEnabled);
        this.setToggle(236, this.musicEnabled);
        this.setToggle(238, this.vibrationEnabled);
        this.setToggle(240, this.tipsEnabled);
        if (moveUp) {
            this.optionsMenu.cursor--;
        } else {
            this.optionsMenu.cursor++;
        }

        if (this.musicEnabled) {
            if (this.returnState == 60) {
                this.startMusic(12, 1);
            } else if (this.returnState == 507) {
                this.startMusic(13, -1);
            }
        } else {
            this.stopMusic();
        }

        // Set just before findFirstFree so that the next layoutMenu call skips its own
        // findFirstFree(true) once.
        this.keepMenuCursor = true;
        this.optionsMenu.findFirstFree(false);
    }

    /**
     * Sizes a menu from its content. The height covers the visible rows up to count at 13 pixels
     * each plus 4; the width is the widest measured item plus 8, counting hidden items only when
     * includeHidden is set. For example, 3 visible rows with count 5 give a height of 43.
     */
    private void layoutMenu(IdPool menu, boolean includeHidden) {
        int rows;
        if ((rows = menu.countFreeUpTo(0, menu.size - 1)) > menu.count) {
            rows = menu.count;
        }
        int maxWidth = 0;

        for (int index = 0; index < menu.size; ++index) {
            if (includeHidden || menu.used[index] == 0) {
                int width = this.measureCharDefault(menu.ids[index]);
                if (width > maxWidth) {
                    maxWidth = width;
                }
            }
        }

        menu.boxWidth = maxWidth + 8;
        menu.boxHeight = rows * 13 + 4;
        // keepMenuCursor suppresses findFirstFree(true) for one layout and is always cleared afterwards.
        if (!this.keepMenuCursor) {
            menu.findFirstFree(true);
        }

        this.keepMenuCursor = false;
    }

    /**
     * Draws a framed box whose inner area starts at x, y. The clip is reset to the whole 176 by
     * 220 area first, because earlier text drawing may have narrowed it.
     */
    private void drawSelectionFrame(Graphics g, int x, int y, int width, int height) {
        g.setClip(0, 0, 176, 220);
        g.setColor(this.palette[8]);
        g.fillRect(x - 3, y - 3, width + 6, height + 6);
        g.setColor(this.palette[9]);
        g.drawRect(x, y, width, height);
        g.drawRect(x - 4, y - 4, width + 7, height + 7);
        g.setColor(this.palette[10]);
        g.drawRect(x - 3, y - 3, width + 7, height + 7);
        g.drawLine(x, y, x, y + height);
        g.setColor(0);
        g.drawLine(x, y + height + 5, x + width, y + height + 5);
        g.drawLine(x + width + 5, y, x + width + 5, y + height);
        // Anchors are MIDP Graphics flags: 20 is TOP|LEFT, 24 TOP|RIGHT, 36 BOTTOM|LEFT and 40
        // BOTTOM|RIGHT, so the same image sits on each outer corner.
        g.drawImage(this.backgrounds[62], x - 4, y - 4, 20);
        g.drawImage(this.backgrounds[62], x + width + 6, y - 4, 24);
        g.drawImage(this.backgrounds[62], x - 4, y + height + 6, 36);
        g.drawImage(this.backgrounds[62], x + width + 6, y + height + 6, 40);
        // 33 is BOTTOM|HCENTER, 17 TOP|HCENTER, 10 VCENTER|LEFT and 6 VCENTER|RIGHT, which centre
        // an image on each edge.
        g.drawImage(this.backgrounds[61], x + width / 2, y + 1, 33);
        g.drawImage(this.backgrounds[58], x + width / 2, y + height, 17);
        g.drawImage(this.backgrounds[59], x + 1, y + height / 2, 10);
        g.drawImage(this.backgrounds[60], x + width, y + height / 2, 6);
    }

    /**
     * Fills the rectangle and then draws four rectangles, each one pixel further out; rings 0 and
     * 3 use palette[9] and rings 1 and 2 use palette[10].
     */
    private void drawPanel(Graphics g, int x, int y, int width, int height) {
        g.setClip(0, 0, 176, 220);
        g.setColor(this.palette[8]);
        g.fillRect(x, y, width, height);

        for (int i = 0; i < 4; ++i) {
            if (i != 0 && i != 3) {
                g.setColor(this.palette[10]);
            } else {
                g.setColor(this.palette[9]);
            }

            g.drawRect(x - i, y - i, width + i * 2, height + i * 2);
        }

    }

    /**
     * Draws a menu with a drop shadow, a panel, an optional title and its visible rows starting at
     * menu.firstFree; colors, when given, is indexed by item index. A title widens the box to fit the
     * title text plus 8 and adds 13 pixels of height.
     */
    private void drawMenu(Graphics g, IdPool menu, int x, int y, boolean centered, int titleId, int[] colors) {
        int width = menu.boxWidth;
        int height = menu.boxHeight;
        int textY = y + 4;
        if (titleId >= 0) {
            int titleWidth = this.measureCharDefault(titleId) + 4 + 4;
            if (menu.boxWidth < titleWidth) {
                width = titleWidth;
            }

            height += 13;
        }

        g.setColor(0);
        // Black fill offset 3 pixels down and right of the panel gives the shadow.
        g.fillRect(x - 10 + 3, y - 10 + 3, width + 20, height + 20);
        this.drawPanel(g, x - 7, y - 7, width + 14, height + 14);
        g.drawImage(this.backgrounds[65], x + width / 2, y + 2 - 10 + 4 - 1, 33);
        g.drawImage(this.backgrounds[64], x + width / 2, y + height + 10 - 1 - 4 + 1, 17);
        if (titleId >= 0) {
            // The title is drawn above the usual first text line and divided by a line; the rows
            // then start 19 pixels lower.
            textY -= 6;
            this.drawTextCentered(g, titleId, x + width / 2, textY - 2, 1, 16777215);
            g.setClip(0, 0, 176, 220);
            g.setColor(this.palette[9]);
            g.drawLine(x, textY + 12 - 2, x + width, textY + 12 - 2);
            textY += 19;
        }

        int index = menu.firstFree;
        int shown = 0;
        int listTop = textY;
        // Hidden items are skipped without using a row. The index still runs to menu.size, and
        // items past count are counted but not drawn.
        do {
            if (menu.used[index] == 0) {
                // The selection highlight lines and arrows are drawn before the text, so the item
                // text sits over them.
                if (index == menu.cursor) {
                    g.setColor(this.palette[9]);
                    g.setClip(0, 0, 176, 220);
                    g.drawLine(x - 4, textY - 1, x + width + 4, textY - 1);
                    g.drawLine(x - 4, textY - 4 + 13 + 1, x + width + 4, textY - 4 + 13 + 1);
                    g.drawImage(this.backgrounds[63], x - 4, textY - 2, 24);
                    g.drawImage(this.backgrounds[63], x + width + 4 + 1, textY - 2, 20);
                }

                if (shown < menu.count) {
                    int color;
                    if (colors != null) {
                        color = colors[index];
                    } else {
                        color = 16777215;
                    }

                    if (centered) {
                        this.drawTextCentered(g, menu.ids[index], x + width / 2, textY, 1, color);
                    } else {
                        this.drawTextCentered(g, menu.ids[index], x + 4, textY, 4, color);
                    }

                    textY += 13;
                }

                ++shown;
            }
            ++index;
        } while (index < menu.size);

        // Draws the scroll gauge only when the list reaches past what fits, that is when the
        // visible items from firstFree onward plus firstFree exceed count.
        if (shown + menu.firstFree > menu.count) {
            g.setClip(0, 0, 176, 220);
            this.drawGauge(g, x + width, listTop + 6 - 4, 4, height - 13 - listTop + y + 4, menu.cursor, index, this.palette[9]);
        }

    }

    /**
     * Builds a path from the target cell back to the unit in markers, using the markers left by
     * computeRange. It returns false when the start cell is not marked (-1). It also returns false
     * when the start is the unit's own cell, since no neighbour holds a higher value there.
     */
    public final boolean tracePath(int startX, int startY) {
        this.markerCount = -1;
        if (this.mapCells[startX][startY][3] != -1) {
            ++this.markerCount;
            this.markers[this.markerCount][0] = (byte) startX;
            this.markers[this.markerCount][1] = (byte) startY;
            this.tracePathStep(this.markers[this.markerCount]);
            // After recursion markerCount points at the last cell, which is the unit's origin;
            // stepping back one leaves it on the first cell to move from. For move 3 with cost 1
            // per tile, target (5,7) at 1 gives the path (5,7),(5,6),(5,5), and markerCount ends at
            // 1.
            --this.markerCount;
            return this.markerCount >= 0;
        } else {
            return false;
        }
    }

    /**
     * Climbs one step to the neighbour with the largest strictly greater remaining value and
     * recurses until none is higher. Ties keep the first direction checked, which is direction 3
     * because the loop runs downward.
     */
    private void tracePathStep(byte[] cell) {
        int bestDir = 0;
        byte start;
        byte best = start = this.mapCells[cell[0]][cell[1]][3];

        // follow the neighbour with the most movement left
        for (int dir = 3; dir >= 0; --dir) {
            int nx = cell[0] + Unit.DIRECTIONS[dir][0];
            int ny = cell[1] + Unit.DIRECTIONS[dir][1];
            if (this.isInBounds(nx, ny)) {
                byte currentVal = this.mapCells[nx][ny][3];
                if (currentVal > best) {
                    best = currentVal;
                    bestDir = dir;
                }
            }
        }

        if (best != start) {
            ++this.markerCount;
            this.markers[this.markerCount][0] = (byte) (cell[0] + Unit.DIRECTIONS[bestDir][0]);
            this.markers[this.markerCount][1] = (byte) (cell[1] + Unit.DIRECTIONS[bestDir][1]);
            this.tracePathStep(this.markers[this.markerCount]);
        }

    }

    /**
     * Floods reachable cells from the unit's cell, seeding it with modifiers[2], and then rings
     * attack reach around the edge. The stats are read between applyItemEffects(2) and removeItemEffects(2). It
     * assumes cells outside the new reach already hold -1 or less, because markRange only counts
     * -1 as a fresh cell.
     */
    public final void computeRange(Unit unit) {
        unit.applyItemEffects(2);
        short x = unit.stats[1];
        short y = unit.stats[2];
        this.targetCount = 0;
        this.targetIndex = 0;
        this.mapCells[x][y][3] = unit.modifiers[2];
        // Depth for markDistance is the larger high bound of the two range slots, the same value
        // loadDamageRange stores in column 1.
        this.reachDepth = Math.max(unit.getItemStat(0, 1), unit.getItemStat(1, 1));
        this.player = unit;
        this.markRange(x, y);
        this.clearUnreachable();
        unit.removeItemEffects(2);
    }

    /**
     * Depth-first relaxation. A neighbour takes the value current minus tile cost when that is not
     * negative and either beats its old value or replaces a negative marker, so a better route
     * revisits cells. For example, current 2 and cost 1 write 1. Cells at the edge of movement, or
     * next to an unaffordable or blocked cell, seed the attack-reach rings.
     */
    private void markRange(int x, int y) {
        byte current = this.mapCells[x][y][3];
        byte freeNeighbors = 0;
        boolean blocked = false;

        for (int i = 3; i >= 0; --i) {
            int nx = x + Unit.DIRECTIONS[i][0];
            int ny = y + Unit.DIRECTIONS[i][1];
            if (this.isInBounds(nx, ny)) {
                int cost = this.getTileCost(this.player, nx, ny);
                int remaining = current - cost;
                short unitClass = this.player.stats[4];
                // A tile whose cost equals terrainTable[2][1] is never entered by a unit whose
                // stats[4] is 0 or 9, whatever movement is left.
                if (cost == this.terrainTable[2][1] && (unitClass == 0 || unitClass == 9)) {
                    remaining = -1;
                }

                if (remaining >= 0) {
                    byte prev = mapCells[nx][ny][3]; // board[nx,ny].remaining
                    if (prev <= -1 || prev < remaining) {
                        // Only cells seen for the first time count as free; cells that are
                        // improved or were reach markers do not.
                        if (prev == -1) {
                            ++freeNeighbors;
                        }

                        this.mapCells[nx][ny][3] = (byte) remaining;
                        this.markRange(nx, ny);
                    }
                } else {
                    blocked = true;
                }
            }
        }

        if (freeNeighbors == 0 || blocked) {
            this.markDistance(x, y, this.reachDepth);
        }

    }

    /**
     * Copies the unit's low and high range for one slot into row slot of rangeBands, high bound
     * first.
     */
    private void loadDamageRange(int slot, Unit unit) {
        for (int i = 1; i >= 0; --i) {
            this.rangeBands[slot][i] = (byte) unit.getItemStat(this.rangeSlots[slot], i);
        }

    }

    /**
     * Loads both range bands and scans a square as wide as the largest bound found, so every cell
     * either band can reach is examined.
     */
    public final void computeDamage(Unit unit) {
        byte maxRange = 0;

        for (int range = 1; range >= 0; --range) {
            this.loadDamageRange(range, unit);

            for (int i = 1; i >= 0; --i) {
                if (this.rangeBands[range][i] > maxRange) {
                    maxRange = this.rangeBands[range][i];
                }
            }
        }

        this.markReachable(unit, maxRange);
    }

    /**
     * Keeps only the band of one slot. The other band becomes 0..0, which markReachable never
     * matches because it skips distance 0.
     */
    private void computeDamageAt(Unit unit, int slot) {
        this.loadDamageRange(slot, unit);
        this.rangeBands[(slot + 1) % 2][0] = 0;
        this.rangeBands[(slot + 1) % 2][1] = 0;
        this.markReachable(unit, this.rangeBands[slot][1]);
    }

    /**
     * Scans the square within reach of the unit's cell. Cells whose Manhattan distance lies in
     * either band are marked -2 unless their tile cost is 127 or more, and attackable units there
     * are appended to targetIds. For example, with the unit at (4,4) and band 1..2, cell (6,4) at
     * distance 2 is included and (6,6) at distance 4 is not.
     */
    private void markReachable(Unit unit, int reach) {
        int startX = pixelToCell(unit.posX);
        int startY = pixelToCell(unit.posY);
        this.targetCount = 0;
        this.targetIndex = 0;

        for (int x = startX - reach; x <= startX + reach; ++x) {
            for (int y = startY - reach; y <= startY + reach; ++y) {
                if (this.isInBounds(x, y)) {
                    int distance = Math.abs(startX - x) + Math.abs(startY - y);
                    if (distance != 0) {
                        for (int idx = 1; idx >= 0; --idx) {
                            if (distance >= this.rangeBands[idx][0] && distance <= this.rangeBands[idx][1]) {
                                if (this.getTileCost(null, x, y) < 127) {
                                    this.mapCells[x][y][3] = -2;
                                }

                                byte targetIndex = this.mapCells[x][y][1]; // board[x,y].unit
                                // units[targetIndex] is read only after canAttackUnit accepts the
                                // index, because && stops at the first false result.
                                if (this.canAttackUnit(unit, targetIndex) && this.canAct(unit, this.units[targetIndex], idx)) {
                                    this.targetIds[this.targetCount++] = targetIndex;
                                    // Stops checking the other band once the unit is listed, so a
                                    // cell adds its unit at most once.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Visits only the 20 by 20 cells from 0 to 19. Reach markers of -2 or below on tiles costing
     * 127 or more go back to -1, while movement values are left alone.
     */
    private void clearUnreachable() {
        for (int x = 19; x >= 0; --x) {
            for (int y = 19; y >= 0; --y) {
                byte remaining = this.mapCells[x][y][3];
                if (remaining <= -2 && this.getTileCost(null, x, y) >= 127) {
                    this.mapCells[x][y][3] = -1;
                }
            }
        }

    }

    /**
     * Spreads reach markers outward for depth rings. The ring next to the movement edge gets -2 -
     * (depth - 1) and the outermost ring gets -2; for depth 2 that gives -3, then -2. Only cells
     * holding -1 or a weaker (higher) marker are overwritten, so movement values of 0 or more are
     * never touched.
     */
    private void markDistance(int x, int y, int depth) {
        --depth;

        for (int i = 3; i >= 0; --i) {
            int nx = x + Unit.DIRECTIONS[i][0];
            int ny = y + Unit.DIRECTIONS[i][1];
            if (this.isInBounds(nx, ny)) {
                byte val = this.mapCells[nx][ny][3];    // board[nx,ny].remaining
                if (val > -2 - depth && val <= -1) {
                    this.mapCells[nx][ny][3] = (byte) (-2 - depth);
                    if (depth > 0) {
                        this.markDistance(nx, ny, depth);
                    }
                }
            }
        }

    }

    /**
     * Places the members of squad 0 on successive startCells entries, walking members from last to
     * first and skipping any whose stats[26] is 8; restAll runs once all positions are written.
     */
    private void reassignPositions() {
        int pairIndex = 0;

        for (int i = this.squads[0].size - 1; i >= 0; --i) {
            Unit member = this.units[this.squads[0].indices[i]];
            if (member.stats[26] != 8) {
                member.stats[1] = this.startCells[pairIndex][0];
                member.stats[2] = this.startCells[pairIndex][1];
                ++pairIndex;
            }
        }

        this.squads[0].restAll();
    }

    /**
     * Fills markers toward the target cell (the result of tracePath is not checked), puts the
     * unit in state 2 and enters state 55 with 29 as its return state. A movement sound plays only
     * when the target differs from the unit's cell in stats[1] and stats[2]: track 0 when mounted,
     * otherwise track 1 unless stats[4] is 4.
     */
    public final void moveUnit(Unit unit, int x, int y) {
        this.tracePath(x, y);
        unit.setMode((short) 2);
        this.fillTileLayer(3, (byte) -1);
        this.nextState = 29;
        this.changeState((short) 55);
        if (x != unit.stats[1] || y != unit.stats[2]) {
            if (unit.isMounted()) {
                this.playSound(0, 1);
            } else if (unit.stats[4] != 4) {
                this.playSound(1, 1);
            }
        }

    }

    /**
     * Entering 506 from the map needs nothing beyond what 509 gets: openUnitDetails has chosen
     * focusedUnit, and switchTab fills every row that paintBoardLayers and the 506 keys read.
     */
    private void openLayout() {
    }

    /**
     * Takes the party off the map, as loadGame leaves it for the camp: 498 places only the
     * deployed members, and on their start cells. A cell another unit has taken is left alone.
     */
    private void takePartyOffMap() {
        for (int i = this.squads[0].size - 1; i >= 0; i--) {
            Unit member = this.units[this.squads[0].indices[i]];
            if (this.mapCells[member.stats[1]][member.stats[2]][1] == member.stats[0]) {
                member.setTileValue((short) -1);
            }
        }
    }
}
