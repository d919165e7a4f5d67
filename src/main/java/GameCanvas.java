/*
 * Runs the game on its own thread. About every 62 ms, while the canvas is visible, it reads key
 * state, advances battle logic, renders and repaints. Key callbacks set and clear bits in one
 * shared mask, cursorY, using the parallel keyCodes and bitMasks tables. handleInput compares that
 * mask with lastKeys to find newly pressed and newly released keys. It dispatches them on
 * screenState, or on transitionPhase while a transition is active, and most branches move to
 * another numbered screen through changeState. Reaching screen state 10 stops the loop and
 * destroys the MIDlet.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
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
    public short cursorY;
    /**
     * Copy of cursorY from the end of the last handleInput pass in which the mask changed. Press
     * and release edges are measured against it.
     */
    public short lastKeys;
    /**
     * While true, run still loops and sleeps but renders no frames. pause and hideNotify set it;
     * resume clears it.
     */
    public boolean paused;
    /**
     * Timestamp taken at the top of every loop pass and compared against lastFrameTime.
     */
    public static long clockMillis;
    /**
     * Earliest time the next frame may run, set 62 ms past the time the current frame started.
     */
    public long lastFrameTime;
    public Thread thread = null;
    /**
     * Loop exit flag. start2 clears it and reaching screen state 10 sets it, after which run
     * returns at the end of its current pass.
     */
    public boolean paused2;
    public Random random = new Random(System.currentTimeMillis());
    public Menu statusMenu;
    public Menu actionMenu;
    public Menu activeMenu;
    public Menu bottomBar;
    public Menu infoMenu;
    public Menu optionMenu;
    public Menu confirmMenu;
    public Menu listMenu;
    public Menu tabMenu;
    public Menu backMenu;
    public Menu dialogMenu;
    public boolean menuOpen;
    public Menu bgLayer;
    public int menuX;
    public int menuY;
    public boolean dirty;
    public int markerCount;
    public final byte[][] markers = new byte[10][2];
    public int markerIndex;
    public Unit player;
    public final byte[][] teamPairs = new byte[2][2];
    public final byte[] teamIds = { 0, 1 };
    public Unit[] units;
    public final byte[][] cellPairs = new byte[8][2];
    public int pairCount;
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
    public Unit attacker;
    public Unit defender;
    public int[] counters = new int[13];
    public int counterIndex;
    public final int[] defaultUnitTile = { 4, 1, 8, 2 };
    public byte[][] abilityTable = new byte[0][];
    public final byte[] dirIds = { 4, 5 };
    public Vector cardPool;
    public final Vector bagItems = new Vector<>();
    public final byte[][] unitTemplates = { { 76, 1, 4, 28, 2, 0, 1, 1, 2, 1 },
            { 69, 2, 4, 28, 1, 0, 1, 1, 3, 10 }, { 78, 3, 10, 14, 2, 1, 1, 1, 1, 1 },
            { 22, 4, 10, 16, 1, 1, 1, 1, 6, 2 }, { 77, 5, 4, 28, 3, 0, 1, 1, 0, 1 },
            { 70, 6, 4, 28, 1, 2, 1, 1, 7, 5 }, { 26, 7, 4, 30, 1, 0, 1, 1, 15, 20 },
            { 80, 8, 11, 21, 2, 0, 1, 1, 14, 1 }, { 41, 9, 4, 28, 1, 0, 0, 0 }, { 68, 10, 0, 0, 1, 0, 0, 0 },
            { 79, 11, 0, 0, 0, 0, 0, 0 }, { 0, 9, 4, 28, 1, 1, 0, 0 } };
    public final byte[][] cardInfo = new byte[20][4];
    public static int cardCount;
    /**
     * First index comes from pixelToCell of a vertical cursor coordinate and second from
     * pixelToCellIndex of a horizontal one. Element [1] holds a unit index, and -1 or another
     * negative value means no unit.
     */
    public byte[][][] mapCells;
    public final byte[][] bigMap = { { 0, 1 }, { -1, 2 }, { 3, 3 }, { 0, 1 }, { 0, 127 },
            { 0, 1 }, { 0, 1 }, { 1, 2 }, { 0, 127 }, { 0, 127 } };
    public final byte[] cellMods = { 2, 0, 0, 6, 0 };
    public static int levelOffset = 0;
    public final byte[][] linkedPairs = { { 0, 1 }, { 0, 2 }, { 1, 2 } };
    public long battleTime;
    public byte tileMode;
    public byte zoomLevel = 1;
    public int boundsLeft;
    public int boundsTop;
    public int boundsRight;
    public int boundsBottom;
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
    public int unitCount;
    public boolean musicEnabled;
    public boolean soundEnabled;
    public boolean needsRedraw;
    public boolean canAct;
    public Panel[] squads;
    public final int[] barThresholds = { 29, 35, 32, 38 };
    public int activeSquad;
    public int battleTarget;
    public static final byte[] opLengths = { 5, 1, 3, 0, 0, 2, 2, 2, 1, 2, 1 };
    public static final byte[][] fontData = new byte[2][255];
    public int frameX;
    public int frameY;
    public byte[] opArgs = new byte[6];
    public int scriptBank;
    public static GameCanvas instance;
    public Image[] backgrounds;
    public Image banner;
    public Image backBuffer;
    public Image overlayImage;
    public Image[] bufferImages = new Image[2];
    public Graphics[] bufferGraphics = new Graphics[2];
    public int cameraX;
    public int cameraY;
    public int offsetX;
    public int offsetY;
    public int moveStep;
    public int cursorY2;
    public int cursorX2;
    public int focusX;
    public int focusY;
    public short maxCamX;
    public short maxCamY;
    public short minCamX;
    public short minCamY;
    public short handTop;
    public short handLeft;
    public long moveInterval;
    public long elapsedTime;
    /**
     * Set to the still-held key mask whenever keys are released on screens 29 or 501.
     */
    public short delayTicks;
    public int hudX;
    public int hudY;
    public int slotX;
    public int panelX;
    public int panelY;
    public int backgroundY;
    public int digitCount;
    public byte heroAnim;
    public final Unit[] actors = new Unit[2];
    public final boolean[] actorAlive = new boolean[2];
    public long broadcastTime;
    public byte pendingEnergy;
    public boolean busy;
    public int windowLeft;
    public int windowRight;
    public int windowHeight;
    public long actionTime;
    public boolean blinkOn = true;
    public boolean actionPending = false;
    public byte loadStep = 0;
    public short stallTurn;
    public short[][][][] animData;
    public byte[][] dataBuf = new byte[10][];
    public short[] dataLen = new short[10];
    public short[][][][] frameData;
    public int[][][] spawnTable = {
            { { 100, 0, 10 }, { 9, 1, 6 }, { 2, 2, 10 }, { 0, 3, 10 } },
            { { 1, 0, 10 }, { 9, 1, 6 }, { 3, 2, 10 }, { 0, 3, 10 }, { 101, 4, 10 } },
            { { 4, 0, 8 }, { 100, 1, 10 }, { 9, 2, 6 }, { 2, 3, 10 } },
            { { 4, 0, 8 }, { 9, 1, 6 } }, { { 0, 0, 10 }, { 9, 1, 6 }, { 3, 2, 10 } }, { { 6, 0, 2 } },
            { { 7, 0, 4 } }, { { 1, 0, 10 }, { 0, 1, 10 }, { 101, 2, 10 } },
            { { 4, 0, 8 }, { 9, 1, 6 }, { 3, 2, 10 }, { 0, 3, 10 } },
            { { 1, 0, 10 }, { 100, 1, 10 }, { 9, 2, 6 }, { 2, 3, 10 }, { 101, 4, 10 } } };
    public int animStep;
    public byte heroTiles;
    public Image[] unitImages;
    public short[][] teamStats = new short[2][6];
    public int teamCount;
    public byte[] facingDirs = new byte[2];
    public Unit leftUnit;
    public Unit rightUnit;
    public int[] teamScores = new int[2];
    public boolean battleStarted;
    public boolean battleEnded;
    public boolean endTurn = false;
    public int battlePhase;
    public Vector[] learnLists = new Vector[10];
    public Vector[] ownedLists = new Vector[10];
    public Vector[] activeGroups;
    /**
     * On screens 510 and 511, a value of 509 turns the select key into slot assignment. It is also
     * the state restored by the back keys there.
     */
    public short pendingAction;
    public int chainLength;
    public short[][][] animFrames = new short[0][][];
    public final int[] tabSizes = { 3, 5, 4 };
    public byte[] extraData = new byte[0];
    public short[] iconCodes = new short[] { 57, 43, 56, 44, 45, 42, 49, 46, -1, 55 };
    public short gold = 0;
    public byte[] countsByType = new byte[8];
    public byte cursorSpeed;
    public int optionCount;
    public int iconIndex;
    public int groupStart;
    public int currentSquad;
    public int focusedCard;
    public int hitCount;
    public int listSize;
    public boolean listChanged;
    public byte listMode;
    public int[] palette = { 16777215, 16776960, 16601425, 4521800, 10066329, 5341949, 12085244, 16748871, 2170137,
            11695415, 10502410 };
    public final int[] levelIds = { 81, 84, 87, 90, 93, 96, 99, 102, 103, 104, 105 };
    public byte[][] levelData = new byte[11][];
    public short[] levelOffsets = new short[11];
    public int levelIndex;
    public int curLevel;
    public final byte[][] decorTiles = new byte[8][25];
    public final byte[][] decorOverlays = new byte[8][25];
    public boolean levelLoaded;
    public byte[][][] animSets = new byte[7][3][];
    private byte[] scratchBuf = new byte[12300];
    private static int frameSize;
    private byte[] animBuf = new byte[130];
    private static int animDataLen;
    public int[] bonusValues = new int[10];
    private byte[] attrBuf = new byte[120];
    private int readPos;
    private int readLimit;
    private int readBank;
    private int readMark;
    private int readCount;
    private byte[] codeBuf;
    private short codeLength;
    private static short defaultSpeed;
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
    private short lastTrack = -1;
    public int promptX;
    public int promptY;
    public int promptWidth;
    public short moveFrom;
    public short menuAction;
    public int topHint = -1;
    public int bottomHint = -1;
    public int hintTimer = 0;
    public int[] hpValues;
    public int[] mpValues;
    public int[] blockedMask;
    public int[] dirMasks = { 4, 8, 1, 20, 24, 36, 40, 3 };
    public byte cancelCode = 0;
    public int lastTarget = -1;
    public boolean musicPlaying;
    public boolean frameSkipped;
    /**
     * Indexed by currentSound. Slot 13 is restarted every frame while musicPlaying is true.
     */
    public Player[] players = new Player[16];
    public int currentSound = 0;
    public int volume;
    public int loopCount = 1;
    public short[] cellIndex;
    public short[] cellTarget;
    public byte[] cellFlags;
    public short[] specializeCosts;
    public byte[] learnedFlags;
    public byte[] clearedFlags;
    public byte displayDigits;
    public int[] goldCosts;
    public short cancelX;
    public short cancelY;
    public static StringBuffer logBuffer;
    public short[] specializeCounts;
    public byte[] cardOwners;
    public byte[] cardLevels;

    /**
     * Starts the loop thread before switching to full screen, entering state 20 and showing the
     * canvas. Any exception is swallowed, so a caller gets no sign that a step failed.
     */
    public final void start2() {
        try {
            thread = new Thread(this);
            thread.start();
            paused2 = false;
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
     * Polls every 50 ms but runs a frame only once the clock reaches lastFrameTime. With a frame
     * at t=0, lastFrameTime becomes 62; the pass near t=50 is skipped and the one near t=100 runs.
     * So frames usually come about every 100 ms plus work time.
     */
    public final void run() {
        while (!paused2) {
            // Stored in a static field so the time is shared by everything that runs in this pass.
            clockMillis = System.currentTimeMillis();
            // The deadline is checked before the pause flag is cleared or set, so after resume a
            // frame runs on the first pass whose clock has passed the old deadline.
            if (clockMillis >= lastFrameTime && !paused) {
                // The next deadline counts from the start of this frame, not its end, so long
                // frame work shortens the wait that follows.
                lastFrameTime = clockMillis + 62L;
                frameSkipped = false;
                // State 10 ends the game. The flag stops the loop after this pass's sleep, music
                // is stopped, and the thread reference is dropped before the MIDlet asks to be
                // destroyed.
                if (GameCanvas.this.screenState == 10) {
                    paused2 = true;
                    stopMusic();
                    thread = null;
                    ((MIDlet) GM.instance).notifyDestroyed();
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
                    updateBattle();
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
    private void refreshTarget() {
        // Same cell lookup as the select handler on screen 29: the vertical coordinate gives the
        // first index and the horizontal one the second.
        this.focusedCard = this.mapCells[pixelToCell(cursorY2)][pixelToCellIndex(cursorX2)][1];
        // A negative id means the cell holds no unit.
        if (this.focusedCard < 0)
            this.focusedCard = GameCanvas.this.squads[0].members[0];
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
                cursorY |= this.bitMasks[i];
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
                cursorY &= ~this.bitMasks[i];
                return;
            }
        }
    }

    // Key input -> state machine
    private void handleInput() {
        // Held up/down keys scroll the page on screens 62 and 63
        if (this.cursorY != 0 && this.transitionPhase == 0) {
            switch (this.screenState) {
                case 62:
                case 63:
                    if ((this.cursorY & 4) != 0) {
                        if (--this.animStartX < this.animStartY) {
                            this.animStartX = this.animStartY;
                        }
                    } else {
                        // With neither bit 4 nor bit 8 held, nothing changes and the page is not
                        // redrawn.
                        if ((this.cursorY & 8) == 0) {
                            break;
                        }
                        if (++this.animStartX > this.animEndY) {
                            this.animStartX = this.animEndY;
                        }
                    }
                    // Runs even when the clamp left the value unchanged, so the same page is shown
                    // again.
                    dirty = true;
                    showPage(this.animStartX);
                    break;
                default:
                    break;
            }
        }
        // The rest runs only when the mask differs from the last snapshot, so a steady hold yields
        // one press edge, not one per frame.
        if (this.lastKeys != this.cursorY) {
            handled: {
                // Keys newly pressed since the last tick
                short pressed;
                // Keeps bits that are set now but were clear before. With lastKeys=0x1 and
                // cursorY=0x11, the XOR gives 0x10 and the AND with cursorY keeps 0x10.
                if ((pressed = (short) ((this.lastKeys ^ this.cursorY) & this.cursorY)) != 0) {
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
                                    finishStep();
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
                                    finishStep();
                                    break;
                                }
                                this.animCol = 0;
                                break;
                            // Phase 2 finishes on any newly pressed key.
                            case 2:
                                finishStep();
                                break;
                            // Phase 3 finishes only on 0x40 and ignores every other key.
                            case 3:
                                if ((pressed & 0x40) != 0) {
                                    finishStep();
                                }
                                break;
                            // Phase 4 goes to menuAction on 0x40 or to moveFrom on 0x20. Either
                            // way the new state is set before finishStep runs.
                            case 4:
                                if ((pressed & 0x40) != 0) {
                                    changeState(this.menuAction);
                                    finishStep();
                                    break;
                                }
                                if ((pressed & 0x20) != 0) {
                                    changeState(this.moveFrom);
                                    finishStep();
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
                                    this.setDirection(this.cursorY);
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
                                        int col = pixelToCell(this.cursorY2);
                                        int row = pixelToCellIndex(this.cursorX2);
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
                                        refreshTarget();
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
                                                // The unit's col goes through pixelToCell and its
                                                // row through pixelToCellIndex, the same order used
                                                // for cursor lookups in mapCells.
                                                this.setViewTarget(pixelToCell(this.units[this.selectedIndex].col),
                                                        pixelToCellIndex(this.units[this.selectedIndex].row));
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
                                if ((pressed & 0x40) == 0 && (pressed & 0x100) == 0 && (this.cursorY & 0x400) == 0) {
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
                            // Once endTurn is set, even from an earlier frame, bottomHint is reset
                            // to -1.
                            case 55:
                                if (this.activeSquad == 0 && (pressed & 0x10) != 0) {
                                    this.endTurn = true;
                                }
                                if ((pressed & 0x40) != 0) {
                                    this.endTurn = true;
                                }
                                if (this.endTurn) {
                                    this.bottomHint = -1;
                                }
                                break handled;
                            // These screens pass only the newly pressed bits to handleKey and do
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
                                this.handleKey(pressed);
                                break handled;
                            // Back (0x40 press or held 0x400) goes to 56. Any of the four
                            // direction bits moves to the next target, wrapping: with targetCount
                            // 3, index 2 becomes 3 and then 0. The view is centred on that target
                            // with 22. 0x10 goes to 503 when the selected unit is not idle and
                            // attacks at once when it is.
                            case 59:
                                if ((pressed & 0x40) != 0 || (this.cursorY & 0x400) != 0) {
                                    changeState((short) 56);
                                }
                                if ((pressed & 0xf) != 0) {
                                    if (++this.targetIndex >= this.targetCount) {
                                        this.targetIndex = 0;
                                    }
                                    Unit target = this.units[this.targetIds[this.targetIndex]];
                                    this.centerOn(target.col, target.row, 22);
                                }
                                if ((pressed & 0x10) != 0) {
                                    if (!this.units[this.selectedIndex].isIdle()) {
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
                                if ((this.cursorY & 0x10) == 0 && (this.cursorY & 0x40) == 0
                                        && (this.cursorY & 0x400) == 0) {
                                    break handled;
                                }
                                changeState((short) 60);
                                break handled;
                            // Tests the held mask, so 0x40 still counts if it was held before some
                            // other key changed.
                            case 100:
                                if ((this.cursorY & 0x40) != 0) {
                                    this.heroAnim = 6;
                                    this.bottomHint = -1;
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
                                if ((pressed & 0x40) == 0 && (this.cursorY & 0x400) == 0) {
                                    break handled;
                                }
                                changeState((short) 29);
                                break handled;
                            // The held mask steers the cursor. Back sends command 0 to the
                            // selected unit, clears layer 3 and returns to 29, but keeps
                            // selectedIndex, unlike cancelUnitMove. 0x10 moves the unit to the
                            // cursor cell only if canEnterTile allows it.
                            case 501:
                                this.setDirection(this.cursorY);
                                if ((pressed & 0x40) != 0 || (this.cursorY & 0x400) != 0) {
                                    this.units[this.selectedIndex].applyCommand((short) 0);
                                    this.fillTileLayer(3, (byte) -1);
                                    changeState((short) 29);
                                }
                                if ((pressed & 0x10) != 0) {
                                    int col = pixelToCell(this.cursorY2);
                                    int row = pixelToCellIndex(this.cursorX2);
                                    if (this.canEnterTile(this.units[this.selectedIndex], col, row)) {
                                        this.moveUnit(this.units[this.selectedIndex], col, row);
                                    }
                                }
                                break handled;
                            // 0x20 or 0x10 carries out the attack on the current target. Only when
                            // neither is pressed do the back keys return to 59.
                            case 503:
                                if ((pressed & 0x20) == 0 && (pressed & 0x10) == 0) {
                                    if ((pressed & 0x40) == 0 && (this.cursorY & 0x400) == 0) {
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
                            // Back goes to 508. 0x10 opens the slot menu only on tab 0 (hitCount
                            // 0). Any other press falls out to the shared tab handling.
                            case 509:
                                if ((pressed & 0x40) == 0 && (this.cursorY & 0x400) == 0) {
                                    if ((pressed & 0x10) != 0 && this.hitCount == 0) {
                                        this.showSlotMenu(this.iconIndex);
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
                                if ((pressed & 0x40) == 0 && (this.cursorY & 0x400) == 0) {
                                    if ((pressed & 0x20) != 0) {
                                        changeState((short) 511);
                                        break handled;
                                    }
                                    if ((pressed & 0x10) != 0) {
                                        // Acts only when the current group has entries and its row
                                        // in animFrames[5] has 0 in column 5. The row is iconIndex
                                        // minus groupStart: with groupStart 4 and iconIndex 6 it
                                        // reads row 2.
                                        if (this.activeGroups[this.currentSquad].size() > 0
                                                && this.animFrames[5][this.iconIndex - this.groupStart][5] == 0) {
                                            // The card's pool index is looked up before the entry
                                            // is removed from the list. On 511 removeCost runs
                                            // instead of takeFromList.
                                            if (this.pendingAction == 509) {
                                                // Vector.lastIndexOf compares with equals, which for
                                                // arrays means the same object, so the entry must be
                                                // the very array held in cardPool.
                                                short cardId = (short) this.cardPool.lastIndexOf(
                                                        this.peekFromList(this.activeGroups, this.currentSquad, this.iconIndex));
                                                if (this.screenState == 511) {
                                                    this.removeCost();
                                                } else {
                                                    this.takeFromList(this.activeGroups, this.currentSquad, this.iconIndex);
                                                }
                                                // Entry 252 swaps: the card at slot chainLength goes
                                                // back to learnLists before the new one is set.
                                                // Entry 250 overwrites the slot without returning
                                                // the old card.
                                                if (this.backMenu.entries[this.backMenu.index] == 252) {
                                                    byte[] oldSlot = this.units[this.focusedCard].slots[this.chainLength];
                                                    this.units[this.focusedCard].setSlot(this.chainLength, cardId);
                                                    this.addToList(this.learnLists, this.cardPool.lastIndexOf(oldSlot));
                                                } else if (this.backMenu.entries[this.backMenu.index] == 250) {
                                                    this.units[this.focusedCard].setSlot(this.chainLength, cardId);
                                                }
                                                changeState((short) 509);
                                            } else if (this.screenState == 510) {
                                                // On 510 a card that is not free asks for its cost.
                                                // On 511 the else branch asks whether to remove the
                                                // card.
                                                if (!this.isFreeCard(
                                                        this.peekFromList(this.activeGroups, this.currentSquad, this.iconIndex))) {
                                                    this.promptCardCost();
                                                }
                                            } else {
                                                this.promptCardRemoval();
                                            }
                                        }
                                        break handled;
                                    }
                                    // moveSelection returning true means iconIndex moved. The
                                    // visible rows, the damage preview for the new entry and the
                                    // headers are then rebuilt in that order.
                                    if (this.moveSelection(pressed, this.activeGroups[this.currentSquad].size())) {
                                        this.fillRows(this.activeGroups, this.currentSquad, this.groupStart);
                                        this.computeDamage(this.peekFromList(this.activeGroups, this.currentSquad, this.iconIndex));
                                        this.setHeaderRows(this.activeGroups);
                                        break handled;
                                    }
                                    // Bits 1 and 2 step currentSquad down or up, and selectEntry's
                                    // return value replaces it.
                                    if ((pressed & 1) != 0) {
                                        this.currentSquad--;
                                        this.currentSquad = this.selectEntry(this.activeGroups, this.currentSquad);
                                        break handled;
                                    }
                                    if ((pressed & 2) != 0) {
                                        this.currentSquad++;
                                        this.currentSquad = this.selectEntry(this.activeGroups, this.currentSquad);
                                    }
                                    break handled;
                                }
                                // Back returns to whatever state pendingAction holds.
                                changeState(this.pendingAction);
                                break handled;
                            // Bits 2 and 1 step the party forward and back. Other keys move the
                            // selection, with cursorSpeed as the entry count, and refresh the row
                            // icon when it moved. Back returns to 29.
                            case 513:
                                if ((pressed & 0x40) == 0 && (this.cursorY & 0x400) == 0) {
                                    if ((pressed & 2) != 0) {
                                        this.stepParty(1);
                                        break handled;
                                    }
                                    if ((pressed & 1) != 0) {
                                        this.stepParty(-1);
                                        break handled;
                                    }
                                    // The int cast widens the byte cursorSpeed so moveSelection
                                    // gets it as its count argument.
                                    if (this.moveSelection(pressed, (int) this.cursorSpeed)) {
                                        this.updateRowIcon();
                                    }
                                    break handled;
                                }
                                changeState((short) 29);
                                break handled;
                            default:
                                break handled;
                        }
                        // Shared tab handling for screen 506 and the fall-out of 509
                        if ((pressed & 0x200) == 0 && (pressed & 0x40) == 0 && (this.cursorY & 0x400) == 0) {
                            if ((pressed & 0x20) != 0) {
                                this.focusedCard = this.nextUnitIndex(this.focusedCard, this.screenState == 506);
                                this.selectTab(this.hitCount);
                            } else if (this.moveSelection(pressed, this.optionCount)) {
                                // Refreshes the detail for the active tab after the selection
                                // moves. Tab 0 recomputes damage for the slot at iconIndex.
                                switch (this.hitCount) {
                                    case 0:
                                        this.computeDamage(this.units[this.focusedCard].slots[this.iconIndex]);
                                        break;
                                    case 1:
                                        this.applySecondTab();
                                        break;
                                    case 2:
                                        this.applyThirdTab();
                                        break;
                                    default:
                                        break;
                                }
                            } else if ((pressed & 1) != 0) {
                                // Tab changes store selectTab's return value, so it decides what
                                // index the requested tab actually gets.
                                this.hitCount = this.selectTab(this.hitCount - 1);
                            } else if ((pressed & 2) != 0) {
                                this.hitCount = this.selectTab(this.hitCount + 1);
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
            // example, lastKeys 0x5 and cursorY 0x1 give released 0x4, and on 29 or 501 delayTicks
            // becomes 1.
            if ((released = (short) ((this.lastKeys ^ this.cursorY) & this.lastKeys)) != 0 && this.transitionPhase == 0) {
                switch (this.screenState) {
                    case 29:
                    case 501:
                        this.delayTicks = this.cursorY;
                        break;
                    default:
                        break;
                }
            }
            // Updated even during transitions, so keys pressed in a transition do not fire again
            // as new presses once it ends.
            this.lastKeys = this.cursorY;
        }
    }

    /**
     * Sends command 5 to the selected unit, clears layer 3 and drops the selection before
     * returning to 29. updateState then runs at once in the same call rather than waiting for the
     * next frame.
     */
    public void cancelUnitMove() {
        this.units[this.selectedIndex].applyCommand((short) 5);
        this.fillTileLayer(3, (byte) -1);
        // Must come after the applyCommand call above, which still needs this index to reach the
        // unit.
        this.selectedIndex = -1;
        changeState((short) 29);
        this.updateState();
    }
}
