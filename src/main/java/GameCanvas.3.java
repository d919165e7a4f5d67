/*
 * Runs a board view with a cursor that moves in 22-pixel cells and a two-sided battle sequence,
 * drawn through two off-screen 176×220 images. Held directions are folded into delayTicks by
 * setDirection, and stepCursor then moves the cursor at an accelerating rate through centerOn and
 * scrollTo, which clamp cursor and camera and end in updateState. A battle is set up by
 * startAttack, which picks which unit goes first, and by prepareBattle, which loads sprites and
 * animation rows. After that, updateBattle moves actionCode on once menuIndex milliseconds have
 * passed since actionTime, while paintScene and paintSide draw each side's current frame.
 * flushBuffer swaps the two images whenever the camera has moved.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public int[] bitMasks = {
        1, 1,
        2, 2,
        4, 4,
        8, 8,
        16, 16,
        5, 6,
        9, 10,
        32, 64, 128, 256, 512, 1024
    };
    public short status;
    /**
     * Common time base for the cursor repeat, the battle delays and the blink timing.
     */
    public static long clockMillis;
    public Thread thread = null;
    public boolean paused;

    public Random random = new Random(System.currentTimeMillis());

    public Menu actionMenu;
    public Menu shopMenu;
    public Menu battleMenu;
    public Menu battleMenu2;
    public Menu statusMenu;
    public Menu boardLayer;

    public boolean needsRedraw;
    public int focusY2;
    public boolean dirty;
    public int cursorRow;

    public final byte[][] byteGrid = new byte[10][2];
    public int cursorCol2;
    public final byte[] bitMask = new byte[] {
        0, 1
    };

    public int delayMs;

    public byte[][] abilityTable = {};

    public Vector cardPool;

    public byte[][][] mapCells;

    public byte pendingCommand;
    public int phase;
    public int cameraY2;
    public boolean autoStart;
    public short screenState;
    public short cancelAction;
    public int progress;
    public Squad[] squads;
    public int activeSquad;
    public int animStep;
    public int gold2;
    public int lives;
    public int scriptBank;
    public static GameCanvas instance;
    public Image[] images;
    public Image[] backgrounds = new Image[2];
    public Graphics[] bufferGraphics = new Graphics[2];
    public int backgroundIndex;
    public int gridX;
    public int lastCameraY;
    public int cameraX;
    public int cameraY;
    public int cursorCol;
    public int offsetX;
    public short boardWidth;
    public short boardHeight;
    public short maxCamX;
    public short maxCamY;
    /**
     * Milliseconds between cursor steps while a direction is held; stepCursor shrinks it by 25 per
     * step down to 5 and resets it to 180 once no direction is held.
     */
    public long moveInterval;
    public long elapsedTime;
    /**
     * Held-direction bits: 1 and 2 move cursorCol down and up by 22, 4 and 8 do the same for
     * offsetX; mergeDirection keeps each opposing pair exclusive.
     */
    public short delayTicks;
    public int baseIndex;
    public int handSlot;
    public int hoverIndex;
    public int heroFrame;
    public int drawCount;
    public int costSlot;
    public int focusY;

    public byte heroAnim;

    /**
     * Values of actionCode. updateBattle and paintScene also use the bare value 7, and setState
     * gives each code its delay.
     */
    private static final byte ACTION_START = 0;
    private static final byte ACTION_ENTERING = 1;
    private static final byte ACTION_ATTACK_FRAME = 2;
    private static final byte ACTION_ATTACK_FINISH = 3;
    private static final byte ACTION_ENERGY_START = 5;
    private static final byte ACTION_ENERGY_SHOW = 6;
    /**
     * Half period in milliseconds of the blink toggled while actionCode is ACTION_ENERGY_START.
     */
    private static final int ACTION_ENERGY_BLINK_TIME = 100;

    public final Unit[] actors = new Unit[2];
    public final boolean[] actorAlive = new boolean[2];

    public long actionTime;
    public byte actionCode;
    /**
     * Set by prepareBattle when the attacker's stats[3] is 0; only then does the impact frame
     * compute battleRound and attackCount.
     */
    public boolean actionPending;
    public int battleRound;
    public int attackCount;
    public int battleTarget;
    public long battleTime;
    public boolean blinkOn = true;
    /**
     * Raised on an impact frame; paintScene then fills the screen white once, clears it and may
     * start the shake held in musicTrack.
     */
    public boolean musicEnabled2 = false;
    /**
     * Vertical shake offset applied by paintScene: 1 becomes -1 on the next paint, then 0, so the
     * scene jumps down and up once.
     */
    public byte musicTrack = 0;
    public short cardCount;
    public short[][][][] eventTable;

    /**
     * paintSide reads each set as four-byte sprite rectangles (sheet x, sheet y, width, height) at
     * 4*spriteId, followed by three-byte placements (sprite, x, y) that start at
     * bufferLengths[set]. This is the layout readBlock returns.
     */
    public byte[][] bufferData = new byte[10][];
    public short[] bufferLengths = new short[10];
    public short[][][][] animTable;

    /**
     * Holds the current wait in milliseconds set by setDelay; updateBattle acts on its timed
     * switch only after clockMillis - actionTime exceeds it.
     */
    public int menuIndex;

    public byte lastOp;
    public Image[] spriteImages;

    /**
     * Starts empty, so animFrames[10] must be in place before updateBattle or paintScene reaches
     * the rows they index there.
     */
    public short[][][] animFrames = new short[0][][];
    public short gold = 0;

    public int hitCount;
    public boolean loaded;
    public int[] hpValues;

    public short[] cellIndex;
    public short[] cellTarget;

    public short[] rowStart;
    public byte[] codeBuf;
    public byte codeMarker;
    public short handTop;

    public short handLeft;
    public static StringBuffer logBuffer;

    /**
     * Moves the cursor one 22-pixel cell per interval for each held direction. Example after a
     * release (interval 180): the first step comes at once because setDirection backdated
     * elapsedTime, then steps wait 155, 130, 105, 80, 55 and 30 ms, and every later one waits 5.
     */
    private void stepCursor(int margin) {
        if (GameCanvas.clockMillis - elapsedTime < moveInterval) {
            return;
        }
        elapsedTime = GameCanvas.clockMillis;
        // Only the low four bits carry directions; with none set the repeat rate returns to its
        // slow start.
        if ((delayTicks & 0xf) != 0) {
            if ((delayTicks & 1) != 0) {
                cursorCol -= 22;
            } else if ((delayTicks & 2) != 0) {
                cursorCol += 22;
            }
            if ((delayTicks & 4) != 0) {
                offsetX -= 22;
            } else if ((delayTicks & 8) != 0) {
                offsetX += 22;
            }
            centerOn(cursorCol, offsetX, margin);
            moveInterval -= 25L;
            if (moveInterval < 5L) {
                moveInterval = 5L;
            }

        } else {
            moveInterval = 180L;
        }
    }
    /**
     * Backdating elapsedTime by twice the interval makes the next stepCursor call move right away
     * instead of waiting a full interval.
     */
    private void setDirection(short dir) {
        delayTicks = mergeDirection(dir, delayTicks);
        elapsedTime = GameCanvas.clockMillis - (moveInterval << 1);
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
     * the given margin from the edges of the 176×220 view. Example: marginX 44, cursorCol 154,
     * cameraX 0 gives 154 > 0+176-44-22 = 110, so cameraX becomes 44. The camera clamp runs last,
     * so near the board's edges the margin gives way.
     */
    private void scrollTo(int x, int y, int marginX, int marginY) {
        cursorCol = x;
        offsetX = y;
        
        cursorCol = clampX(cursorCol);
        offsetX = clampY(offsetX);
        
        if (cursorCol - cameraX < marginX) {
            cameraX = cursorCol - marginX;
        }
        if (cursorCol > cameraX + 176 - marginX - 22) {
            cameraX = cursorCol - (176 - marginX - 22);
        }

        if (offsetX - cameraY < marginY) {
            cameraY = offsetX - marginY;
        }
        if (offsetX > cameraY + 220 - marginY - 22) {
            cameraY = offsetX - (220 - marginY - 22);
        }
        cameraX = clampCamX(cameraX);
        cameraY = clampCamY(cameraY);
 
        // Every cursor move goes through updateState, so the unlock check and the state 29 check
        // run after each step.
        updateState();
    }
    /**
     * Keeps a cell's left edge on the board, in the range 0 to boardWidth-22; clampY does the same
     * vertically.
     */
    private int clampX(int value) {
        if (value < 0) {
            return 0;
        } else if (value > boardWidth - 22) {
            return boardWidth - 22;
        }
        return value;
    }
    private int clampY(int value) {
        if (value < 0) {
            return 0;
        } else if (value > boardHeight - 22) {
            return boardHeight - 22;
        }
        return value;
    }
    /**
     * Limits the camera to 0 through maxCamX; clampCamY does the same with maxCamY.
     */
    private int clampCamX(int value) {
        if (value < 0) {
            value = 0;
        }
        else if (value > maxCamX)
        {
            value = maxCamX;
        }
        return value;
    }
    private int clampCamY(int value) {
        if (value < 0) {
            value = 0;
        }
        else if (value > maxCamY)
        {
            value = maxCamY;
        }
        return value;
    }
    /**
     * Cells are 22 pixels wide; the short cast limits results to cells whose pixel value fits in a
     * short.
     */
    public static short cellToShort(int cell) {
        return (short) (cell * 22);
    }
    public static short cellToPixel(int cell) {
        return ((short)(cell * 22));
    }
    /**
     * Integer division truncates toward zero: pixel 43 gives cell 1, and pixel -1 gives cell 0.
     */
    public static int pixelToCell(int pixel) {
        return pixel / 22;
    }
    public static int pixelToCellIndex(int pixel)
    {
        return pixel / 22;
    }
    /**
     * loaded latches: once checkUnlocks returns true it is not called again. State 29 moves to 504
     * when squad 0 is complete, unless autoStart is set.
     */
    private void updateState() {
        updateCursor();
        if (!loaded) {
            loaded = checkUnlocks();
        }
        if (!autoStart && screenState == 29 && squads[0].isComplete()) {
            changeState((short) 504);
        }
    }
    // Maps a slot number to its compact index; slots 3, 8 and 10 have none.
    private static int remapSlot(int slot) {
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
     * Lays out consecutive index ranges after handLeft. Example: handLeft 100 gives handSlot 112,
     * four slots 112 to 115 that updateBattle fills with level bonuses, heroFrame 116, focusY 117,
     * costSlot 118 and drawCount 138. The second target of entries 255 and 532 to 534 is linked to
     * heroFrame or drawCount.
     */
    private void layoutSlots() {
        baseIndex = handLeft;
        handSlot = baseIndex + 6 + 6;
        heroFrame = 4 + handSlot;

        cellTarget[cellIndex[255] + 1] = (short) heroFrame;
        focusY = heroFrame + 1;
        costSlot = focusY + 1;
        drawCount = costSlot + 20;
        cellTarget[cellIndex[534] + 1] = (short) drawCount;
        cellTarget[cellIndex[533] + 1] = (short) drawCount;
        cellTarget[cellIndex[532] + 1] = (short) drawCount;
        hoverIndex = handTop;
    }
    /**
     * Builds row slot in codeBuf as: marker, 0, glyph text for operand, marker, value, and then
     * count written as a number. Offsets given to the helpers are relative to rowStart[slot].
     */
    private void writeCommand(int slot, int operand, int count, int value) {
        int pos = rowStart[slot];
        codeBuf[pos] = codeMarker;
        codeBuf[++pos] = 0;
        pos++;

        // end steps back two bytes from the position fillGlyphRow's result points to, and the
        // marker and value are written there.
        int end = pos + fillGlyphRow(operand, slot, pos - rowStart[slot], (byte) 127) - 2;
        codeBuf[end] = codeMarker;
        codeBuf[++end] = (byte) value;
        writeNumber(slot, end - rowStart[slot] + 1, count, true, (byte) 126);
    }
    /**
     * Reads entryCount four-byte records and then extraCount three-byte records into one array.
     * cardCount is set to where the three-byte part begins. Example: counts 5 and 2 give 26 bytes
     * and cardCount 20. A short stream ends in an exception from readByte.
     */
    private byte[] readBlock(DataInputStream stream) throws Exception
    {
        short entryCount = stream.readShort();
        short extraCount = stream.readShort();
        byte[] bytes = new byte[entryCount * 0x04 + extraCount * 0x03];
        cardCount = (short)(entryCount * 4);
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
    public Unit[] units;
    /**
     * Fills keyStates and pendingEnergy with unitA on side 0 by default, and swaps both sides when
     * the first unit's stats[3] is nonzero and either equals 1 or the second unit's is 0. heroAnim
     * is set to 1 first because setDelay divides by it.
     */
    private void startAttack(int unitA, int unitB, int countA, int countB, byte codeA, byte codeB, boolean flag) {
        heroAnim = 1;
        keyStates[0][4] = (short) unitA;
        keyStates[1][4] = (short) unitB;
        Unit first = units[unitA];
        Unit second = units[unitB];
        activeSide = 0;
        pendingEnergy[0] = (byte)countA;
        pendingEnergy[1] = (byte)countB;
        keyStates[0][3] = (short)(byte)codeA;
        keyStates[1][3] = (short)(byte)codeB;
        if ((first.stats[3] != 0) && ((first.stats[3] == 1) || (second.stats[3] == 0))) {
            keyStates[0][4] = (short) unitB;
            keyStates[1][4] = (short) unitA;
            activeSide = 1;
            pendingEnergy[0] = (byte) countB;
            pendingEnergy[1] = (byte) countA;
            keyStates[0][3] = (short) (byte) codeB;
            keyStates[1][3] = (short) (byte) codeA;
        }
        attacker = units[keyStates[0][4]];
        attackerUnit = units[keyStates[1][4]];
        // Bit 0x40 of codeB hands the first turn to the side that is not active. Example: with no
        // swap activeSide is 0, so 0x40 makes it 1.
        int other = (activeSide + 1) % 2;
        if ((codeB & 0x40) != 0) {
            activeSide = other;
        }
        // Each side's stats[4] picks its animation table here; paintSide uses the same value to
        // pick the bufferData set.
        damageValues[0] = (attacker.stats[4]);
        damageValues[1] = (attackerUnit.stats[4]);
        eventTable[1] = animTable[damageValues[1]];
        eventTable[0] = animTable[damageValues[0]];
        // paintScene uses lastOp to place the two images[28] halves. At 15 they stand 10 pixels
        // apart around x 88 (right edge at 83, left edge at 93). At 0 they overlap and images[27]
        // is drawn centered between them.
        if (flag) {
            lastOp = (byte) 0x0f;
        } else {
            lastOp = (byte) 0;
        }
        writeCost(attacker.getPosX(24) + 1, attacker.getPosY(24));
    }
    /**
     * Needs startAttack to have set attacker, attackerUnit, activeSide and the side flags. It
     * resets both frame counters, picks each side's animation row and sound kind from spawnTable,
     * and paints the map into the current back buffer with a tinted overlay.
     */
    private void prepareBattle() {
        short attackerType = attacker.stats[4];
        short attackerUnitType = attackerUnit.stats[4];
        spriteImages[0] = loadImage(attacker.stats[4], attacker.stats[3], false);
        spriteImages[1] = loadImage(attackerUnit.stats[4], attackerUnit.stats[3], true);

        short[] keys0 = keyStates[0];
        keyStates[1][1] = 0;
        keys0[1] = 0;
        int abilityIndex = findAbilityIndex(attackerType, attacker);
        keyStates[0][2] = ((short) (spawnTable[attackerType][abilityIndex][1]));
        keyStates[0][5] = ((short) (spawnTable[attackerType][abilityIndex][2]));
        int unitAbility = findAbilityIndex(attackerUnitType, attackerUnit);
        keyStates[1][2] = ((short) (spawnTable[attackerUnitType][unitAbility][1]));
        keyStates[1][5] = ((short) (spawnTable[attackerUnitType][unitAbility][2]));

        actionPending = (attacker.stats[3] == 0);
        battleRound = 0;
        attackCount = 0;
        Graphics g = bufferGraphics[backgroundIndex];
        drawMap(g);
        // Tiles the 22×22 ARGB block in hpValues over the whole 176×220 buffer with alpha
        // blending, so hpValues must hold at least 484 values.
        for (int i = 0; i < 176; i += 22) {
            for (int i1 = 0; i1 < 220; i1 += 22) {
                g.drawRGB(hpValues, 0, 22, i, i1, 22, 22, true);
            }
        }
        // State 0 waits 1000 ms, or 2000 ms when the active side's flags carry 0x40; paintScene
        // shows a caption during that wait.
        setState((byte) 0);
        if ((keyStates[activeSide][3] & 0x40) != 0) {
            setDelay(2000);
        }
    }
    /**
     * Derives a key from the first byte of the unit's slot 0: 10 gives 101, 16 and 21 give 100,
     * and any other type gives abilityTable[type][0]. It returns the first spawnTable[i] row whose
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
            for (int k = 0; k < spawnTable[i].length; k++) {
                if (spawnTable[i][k][0] == key) {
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
     * Drops both battle sprite sheets and calls consumeCharge on each actor still marked alive.
     */
    private void clearCards() {
        spriteImages[0] = null;
        spriteImages[1] = null;
        for (int i = 0; i < 2; i++) {
            if (actorAlive[i]) {
                consumeCharge(actors[i], 0);
            }
        }
    }
    /**
     * Returns true when the frame reaches the last row, and parks the counter one row before it.
     * Example: with five rows, last is 4, so a counter going from 3 to 4 is set back to 3. The
     * final row only gives paintSide the end offset of the row before it.
     */
    private boolean advanceFrame(int i) {
        keyStates[i][1]++;
        int last;
        if ((keyStates[i][1] >= (last = eventTable[i][keyStates[i][2]].length - 1))) {
            keyStates[i][1] = (short)((byte)(last - 1));
            return true;
        }
        return false;
    }
    /**
     * Per side: [1] current frame, [2] animation row, [3] flag bits, [4] unit index, [5] sound
     * kind. Flag bit 1 marks a side whose animation is done, 4 halves gains and mutes the hit
     * sound, 0x80 hides the side, and 8, 0x10 and 4 choose the caption shown during
     * ACTION_ENERGY_START.
     */
    public short[][] keyStates = new short[2][6];    
    public int activeSide;
    public byte[] pendingEnergy = new byte[2];

    /**
     * Delays per code: ACTION_ATTACK_FRAME 750 ms, 7 3000 ms, ACTION_ENTERING 200 ms, and every
     * other code, including ACTION_START, 1000 ms.
     */
    private void setState(byte code) {
        actionCode = code;
        switch (actionCode) {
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
     * heroAnim must be nonzero; larger values shorten every wait, so 1000 ms with heroAnim 2
     * becomes 500.
     */
    private void setDelay(int ms) {
        menuIndex = (int) (ms / (heroAnim));
        actionTime = GameCanvas.clockMillis;
    }
    /**
     * A frame value above 10 carries a sound: its tens digit goes to playMusic and its units digit
     * sets the wait. Example: 23 plays step 2 and then waits 3*80 = 240 ms, while a plain 10 waits
     * 800 ms. Sound kind 6 becomes 5 when the unit's ability code is 85, 86 or 88.
     */
    private void nextFrame() {
        int frame;
        if ((frame = eventTable[activeSide][keyStates[activeSide][2]][keyStates[activeSide][1]][1]) > 10) {
            short kind;
            byte typeCode;
            if ((kind = keyStates[activeSide][5]) == 6) {
                if ((typeCode = abilityTable[units[keyStates[activeSide][4]].slots[0][0]][1]) == 85
                        || typeCode == 86 || typeCode == 88) {
                    kind = 5;
                }
            }
            playMusic(kind, frame / 10);
            frame %= 10;
        }
        setDelay(frame * 80 / (heroAnim));
    }
    public Unit attacker;
    public Unit attackerUnit;
    public int[] damageValues = new int[2];

    /**
     * Called once per tick. The two counting states do their per-tick work first and may return
     * early; the timed switch below runs only after the current delay has passed.
     */
    private void updateBattle() {
        short otherUnit = keyStates[(activeSide + 1) % 2][4];
        short activeUnit = keyStates[activeSide][4];
        short firstUnit = keyStates[0][4];
        short secondUnit = keyStates[1][4];
        if (actionCode == ACTION_ENERGY_START) {
            if (battleTime < GameCanvas.clockMillis) {
                battleTime = GameCanvas.clockMillis + ACTION_ENERGY_BLINK_TIME;
                blinkOn = !blinkOn;
            }
            // Energy waiting for the active side is applied to the other unit one point per tick
            // while heroAnim is at most 1 and that unit's stats[22] is positive. Otherwise it is
            // applied or dropped in one go.
            if (pendingEnergy[activeSide] != 0) {
                if (heroAnim <= 1) {
                    if (units[otherUnit].stats[22] > 0) {
                        // Moves toward zero: pending 3 gives delta -1, so addEnergy(-1) is called
                        // and 2 remains; pending -2 gives delta 1.
                        int delta = (-signum(pendingEnergy[activeSide]));
                        units[otherUnit].addEnergy(delta);
                        pendingEnergy[activeSide] += delta;
                        return;
                    }
                    pendingEnergy[activeSide] = 0;
                    return;
                }
                units[otherUnit].addEnergy(-pendingEnergy[activeSide]);
                pendingEnergy[activeSide] = 0;
                return;
            }
        } else if (actionCode == ACTION_ENERGY_SHOW) {
            // Counts battleRound and attackCount down heroAnim times per tick; the post-decrements
            // leave them at or below zero. Example: battleRound 2 and attackCount 0 take two
            // ticks, and the 2000 ms delay starts on the second.
            if ((battleRound > 0) || (attackCount > 0)) {
                int steps = 1 * heroAnim;
                for (int step = 0; step < steps; step++) {
                    if (battleRound-- > 0) {
                        animFrames[10][2][4]++;
                        animFrames[10][2][5]++;
                        if (units[firstUnit].addProgress(battleTarget)) {
                            fillCardRow(animFrames[10], firstUnit, 0, abilityTable[units[firstUnit].slots[0][0]][0], 0);
                            playMusic(7, 1);
                        }
                    }
                    if (attackCount-- > 0) {
                        animFrames[10][5][4]++;
                        animFrames[10][5][5]++;
                        if (units[firstUnit].addProgress(11)) {
                            fillCardRow(animFrames[10], firstUnit, 1, 5, 0);
                            playMusic(7, 1);
                        }
                    }
                }
                if (battleRound <= 0 && attackCount <= 0) {
                    setDelay(2000);
                }
                writeCost(units[firstUnit].getPosX(24) + 1, units[firstUnit].getPosY(24));
                return;
            }
        }
        // Each case sets the next action code; most go through setState, so every transition also
        // restarts the timer.
        if (GameCanvas.clockMillis - actionTime > menuIndex) {
            switch (actionCode) {
                case ACTION_START:
                    setState((byte) ACTION_ENTERING);
                    break;
                case ACTION_ENTERING:
                    // A frame value of exactly 1 marks the impact frame; any other value just
                    // advances the animation.
                    if ((eventTable[activeSide][keyStates[activeSide][2]][keyStates[activeSide][1]][1] == 1)) {
                        short targetType;
                        if ((targetType = units[activeUnit].stats[4]) == 6
                                || pendingEnergy[activeSide] != 0 && targetType != 5) {
                            musicEnabled2 = true;
                        }
                        if (actionPending) {
                            if (activeSide == 0) {
                                if (units[firstUnit].slots[0] != null) {
                                    battleTarget = (abilityTable[units[firstUnit].slots[0][0]][0] + 6);
                                    battleRound = units[firstUnit].computeGain(battleTarget, (keyStates[0][3] & 0x20) != 0);
                                    // Flag 4 halves the gain rounding up: 5 becomes 3 and 1 stays
                                    // 1.
                                    if ((keyStates[activeSide][3] & 4) != 0) {
                                        battleRound = (battleRound + 1) / 2;
                                    }
                                    fillCardRow(animFrames[10], firstUnit, 0, abilityTable[units[firstUnit].slots[0][0]][0], 0);
                                }
                            }
                            if ((otherUnit == firstUnit) && (units[otherUnit].stats[3] == 0) && (units[firstUnit].slots[2] != null) && (units[secondUnit].stats[4] != 5) && (units[secondUnit].stats[4] != 6)) {
                                attackCount = units[firstUnit].computeGain(11, (keyStates[0][3] & 0x20) != 0);
                                if ((keyStates[activeSide][3] & 4) != 0) {
                                    attackCount = (attackCount + 1) / 2;
                                }
                                fillCardRow(animFrames[10], firstUnit, 1, 5, 0);
                            }
                        }
                        if ((keyStates[activeSide][3] & 4) == 0 && units[keyStates[activeSide][4]].stats[4] != 5) {
                            playMusic(9, 1);
                            vibrate2();
                        }
                        // With energy waiting, actionCode is set directly with a 1 ms delay so
                        // that draining starts on the next tick instead of after the full 1000 ms.
                        if (pendingEnergy[activeSide] != 0) {
                            actionCode = ACTION_ENERGY_START;
                            setDelay(1);
                        } else {
                            setState((byte) ACTION_ENERGY_START);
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
                        keyStates[activeSide][1] = 0;
                        keyStates[activeSide][3] |= 1;
                        activeSide = (activeSide + 1) % 2;
                        if ((keyStates[activeSide][3] & 1) != 0) {
                            if ((keyStates[0][3] & 0x80) == 0 && (animFrames[10][0][1] >= 0 || animFrames[10][3][1] >= 0)) {
                                setState((byte) ACTION_ENERGY_SHOW);
                                break;
                            }
                            setState((byte) ACTION_ATTACK_FINISH);
                            break;
                        }
                        setState((byte) 0);
                    } else {
                        nextFrame();
                    }
                    break;
                case ACTION_ATTACK_FINISH:
                    changeState((short) 28);

                    if ((units[firstUnit].stats[3] == 0) && units[secondUnit].stats[26] == 4) {
                        // Example: phase 3 gives 30 plus randomInt(10). The amount is added to
                        // gold and written into row heroFrame for display.
                        short bonus = (short) ((10) * (phase) + randomInt(10));
                        gold += bonus;
                        writeNumber(heroFrame, 0, bonus, false, (byte) 126);
                        startSlide(255, 50, true);
                    }
                    break;
                case ACTION_ENERGY_START:
                    // Flag 0x20 gives the other side bits 0x81, which marks it done and hidden, so
                    // it takes no turn and is not drawn.
                    if ((keyStates[activeSide][3] & 0x20) != 0) {
                        keyStates[(activeSide + 1) % 2][3] |= 0x81;
                    }
                    setState((byte) ACTION_ATTACK_FRAME);
                    break;
                case ACTION_ENERGY_SHOW:
                    if (Unit.leveledUp) {
                        units[firstUnit].applyLevelUp(1);
                        playMusic(7, 1);
                        // Up to four level bonuses are written into rows handSlot to handSlot+3
                        // and linked from entry hoverIndex; slots with no bonus get -1 there.
                        for (int i = 0; i < 4; i++) {
                            if (Unit.levelBonuses[i] > 0) {
                                writeCommand(handSlot + i, 256 + i, Unit.levelBonuses[i], 3);
                                cellTarget[cellIndex[hoverIndex + 0] + i] = (short) (handSlot + i);
                            } else {
                                cellTarget[cellIndex[hoverIndex + 0] + i] = -1;
                            }
                        }
                        setState((byte) 7);
                        break;
                    }
                    // falls through
                case 7:
                    // Both reward rows are cleared before state 3 ends the battle after its 1000
                    // ms.
                    clearRow(animFrames[10], 0);
                    clearRow(animFrames[10], 1);
                    setState((byte) 3);
                    break;
            }
        }
    }
    private void paintScene(Graphics g) {
        g.setClip(0, 0, 176, 220);
        int other = (activeSide + 1) % 2;
        // The y offset includes the shake value, which moves one step toward rest on every paint.
        g.translate(0, 35 + musicTrack);
        if (musicTrack > 0) {
            musicTrack = (byte) (-musicTrack);
        } else if (musicTrack < 0) {
            musicTrack = 0;
        }
        g.drawImage(images[28], 88 - lastOp + 10, 103, 24);
        g.drawImage(images[28], 88 + lastOp - 10, 103, 20);
        if (lastOp == 0) {
            g.drawImage(images[27], 88, 103, 17);
        }
        // During ACTION_ENERGY_START the side being hit blinks with blinkOn, unless its attacker's
        // flags carry 4.
        if ((actionCode != ACTION_ENERGY_START) || ((keyStates[activeSide][3] & 4) != 0) || blinkOn) {
            paintSide(g, other);
        }
        paintSide(g, activeSide);
        // Undoes the accumulated translation so the panels and captions are placed in screen
        // coordinates.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, 176, 220);
        g.setColor(0xffffff);
        drawSelectedItem(g, keyStates[0][4], 38 - lastOp, 180);
        g.setClip(0, 0, 176, 220);
        drawSelectedItem(g, keyStates[1][4], 98 + lastOp, 180);
        if (musicEnabled2) {
            g.setClip(0, 0, 176, 220);
            fillScreen(g, 0xffffff);
            musicEnabled2 = false;
            if (units[keyStates[activeSide][4]].stats[4] != 6) {
                musicTrack = 1;
            }
        }
        int text;
        switch (actionCode) {
            case ACTION_START:
                if ((keyStates[activeSide][3] & 0x40) != 0) {
                    drawTextCentered(g, 152, 88, 30, 1, 0xffffff);
                }
                break;
            // Caption priority follows flag order: 8 gives 150, then 0x10 gives 151, then 4 gives
            // 149; with none of them nothing is drawn.
            case ACTION_ENERGY_START:
                if ((keyStates[activeSide][3] & 8) != 0) {
                    text = 150;
                } else if ((keyStates[activeSide][3] & 0x10) != 0) {
                    text = 151;
                } else if ((keyStates[activeSide][3] & 4) != 0) {
                    text = 149;
                } else {
                    break;
                }
                drawTextCentered(g, text, 88, 30, 1, 0xffffff);
                break;
            // State 7 draws the level-up text from entry hoverIndex and then also the reward
            // display of ACTION_ENERGY_SHOW.
            case 7:
                g.setClip(0, 0, 176, 220);
                drawWrapped(g, hoverIndex, 0, 88, 80, 117, 40, 1, 0xffffff);
                // falls through
            case ACTION_ENERGY_SHOW:
                drawWrapped(g, 153, 0, 88, 60, 117, 40, 1, 0xffffff);
                g.setClip(0, 0, 176, 220);
                drawLayout(g, animFrames[10]);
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
        if ((s = keyStates[i][1]) < 0 || (keyStates[i][3] & 0x80) != 0) {
            return;
        }
        // Works out to lastOp; side 1 is shifted the other way, so the two sides slide apart
        // together with the images[28] halves.
        int offset = lastOp + 88 - 88;
        if (i == 1) {
            offset = -offset;
        }
        g.translate(-offset, 0);
        short animIndex = keyStates[i][2];
        int count;
        // The piece count is the difference between the start offsets of this row and the next.
        // Pieces are drawn from last to first, so earlier pieces end up on top.
        for (int k = (count = (eventTable[i][animIndex][s + 1][0] - eventTable[i][animIndex][s][0])) - 1; k >= 0; k--) {
            int frameIndex = eventTable[i][animIndex][s][0] + k;
            int x = bufferData[damageValues[i]][bufferLengths[damageValues[i]] + 3 * frameIndex + 1] & 255;
            int y = bufferData[damageValues[i]][bufferLengths[damageValues[i]] + 3 * frameIndex + 2] & 255;
            int spriteId = bufferData[damageValues[i]][bufferLengths[damageValues[i]] + 3 * frameIndex + 0] & 255;
            if (i == 0) {
                // Clips to one piece and offsets the whole sheet so that the piece's sheet
                // position lands at (x, y).
                g.setClip(x, y, bufferData[damageValues[i]][4 * spriteId + 2] & 255, bufferData[damageValues[i]][4 * spriteId + 3] & 255);
                g.drawImage(spriteImages[i], x - (bufferData[damageValues[i]][4 * spriteId + 0] & 255), y - (bufferData[damageValues[i]][4 * spriteId + 1] & 255), 20);
            } else {
                // Side 1 is reflected across the 176-pixel width: the clip spans 176-x-width to
                // 176-x, and the sheet is right-anchored so that sheet x is counted from its right
                // edge.
                g.setClip(176 - x - (bufferData[damageValues[i]][4 * spriteId + 2] & 255), y, bufferData[damageValues[i]][4 * spriteId + 2] & 255, bufferData[damageValues[i]][4 * spriteId + 3] & 255);
                g.drawImage(spriteImages[i], 176 - x + (bufferData[damageValues[i]][4 * spriteId + 0] & 255), y - (bufferData[damageValues[i]][4 * spriteId + 1] & 255), 24);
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
            backgrounds[i] = Image.createImage(176, 220);
            bufferGraphics[i] = backgrounds[i].getGraphics();
        }
        backgroundIndex = 0;
        cancelAction = 0;
        screenState = 0;
    }
    
    /**
     * gridX and lastCameraY hold the camera position that the front buffer was drawn for. When the
     * camera has moved, the old picture is copied into the other image shifted by the difference,
     * the two are swapped and scrollView is called. Example: a camera move 22 pixels right gives
     * dx -22, so the old picture moves 22 pixels left.
     */
    private void flushBuffer() {
        int dx = gridX - cameraX;
        int dy = lastCameraY - cameraY;
        if (dx != 0 || dy != 0) {
            int next = (backgroundIndex + 1) % 2;
            bufferGraphics[next].setClip(0, 0, 176, 220);
            bufferGraphics[next].drawImage(backgrounds[backgroundIndex], dx, dy, 0);
            backgroundIndex = next;
            scrollView();
            gridX = cameraX;
            lastCameraY = cameraY;
        }
    }
}
