/*
 * Drives the game's screen state machine and fills the display tables that its screens draw from.
 * changeState runs the exit step for the current screenState and the entry step for the new one,
 * which sets up menus, the camera, music and images. It then either starts an animated move or
 * picks hover and bottom hints through setHints. The fill helpers write glyph codes into codeBuf,
 * each row starting at its rowStart offset, and icon or value cells into animFrames, and they set
 * dirty so the screen is redrawn. Card entries are sorted into ten per-type Vector lists, and
 * initLists must run before any of them is used.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public int[] bitMasks = {1, 1, 2, 2, 4, 4, 8, 8, 16, 16, 5, 6, 9, 10, 32, 64, 128, 256, 512, 1024};
    public short cursorX;
    public boolean paused;
    public static long clockMillis;
    public Thread thread = null;
    public Menu bgLayer;
    public Menu actionMenu;
    public Menu bottomBar;
    public Menu backLayer;
    public Menu shopMenu;
    public Menu battleMenu;
    public Menu battleMenu2;
    public Menu statusMenu;
    public Menu boardLayer;
    public Menu backMenu;
    public Menu equipMenu;
    public boolean needsRedraw;
    public Menu activeMenu;
    public int focusY2;
    public boolean dirty;
    public int cursorRow;
    /**
     * Maps loop index 0 and 1 to slot 0 and slot 1 in the state 56 target check.
     */
    public final byte[] bitMask = {0, 1};
    public Unit[] units;
    public byte[] dataBuf;
    public int frameCounter;
    public int cursorX2;
    public int selectedIndex;
    public int actionIndex;
    public Unit activeTile;
    public Unit defender;
    public int colorCount;
    /**
     * writeCommands tests flag bits in this order, so flags 5 emits the pair for 4 before the pair
     * for 1; bits outside 1, 2, 4 and 8 are never emitted.
     */
    public final int[] bitValues = {4, 1, 8, 2};
    public byte[][] abilityTable = new byte[0][];
    public Vector cardPool;
    /**
     * Twenty entries of four bytes; state 502 uses column 2 as a shopTable row and compares column
     * 3 with the unit's stats[3].
     */
    public final byte[][] cardInfo = new byte[20][4];
    public static int frameCount;
    public byte[][][] mapCells;
    public static int levelOffset = 0;
    public byte pendingCommand;
    public int phase;
    public int originY;
    public int cameraY2;
    public boolean autoStart;
    public short screenState;
    public short cancelAction;
    public boolean canLaunch;
    public Panel[] squads;
    public int activeSquad;
    public int animStep;
    public static GameCanvas instance;
    public Image[] images;
    public Image backBuffer;
    public Image backgroundImage;
    public Image bannerImage;
    public int gridX;
    public int cameraX;
    public int offsetX;
    public int offsetY;
    public int targetY;
    public short delayTicks;
    public int baseIndex;
    public int handSlot;
    public int hoverIndex;
    public int drawCount;
    public long actionTime;
    public int battleTarget;
    public short cardCount;
    public short[][] keyStates = new short[2][6];
    public int activeSide;
    public boolean actionReady;
    public boolean endTurn = false;
    public int actionMode;
    /**
     * One Vector per card type, created by initLists; addToList picks the list from abilityTable
     * column 0, so that value must lie in 0..9.
     */
    public Vector[] learnLists = new Vector[10];
    public Vector[] buyLists = new Vector[10];
    public Vector[] activeGroups;
    public short pendingAction;
    public int chainLength;
    public short[][][] animFrames = new short[0][][];
    /**
     * Bonus indices that fillDetail shows in label rows 0, 1 and 2, in this order.
     */
    public final int[] sizeLimits = {3, 5, 4};
    public byte[] extraData = new byte[0];
    /**
     * Indexed by abilityTable column 0; index 8 gives -1, and fillStats replaces that with a fixed
     * icon.
     */
    public short[] iconCodes = {57, 43, 56, 44, 45, 42, 49, 46, -1, 55};
    public int hitCount;
    public int iconIndex;
    public int groupStart;
    public int currentSquad;
    public int focusedCard;
    public int layoutIndex;
    public int partyIndex;
    public boolean allowRetreat;
    public byte cancelCode;
    private short lastCode;
    public short animPhase;
    public int hoverUnit = -1;
    public int bottomHint = -1;
    public boolean musicPlaying;
    /**
     * Together with cellTarget, maps a cell id to the codeBuf row it writes into, as in
     * cellTarget[cellIndex[153] + 2].
     */
    public short[] cellIndex;
    public short[] cellTarget;
    /**
     * rowStart[row] is the codeBuf offset where that text row begins; every writer adds its own
     * position to it.
     */
    public short[] rowStart;
    public byte[] codeBuf;
    /**
     * Written before each glyph by writeCommands, so every flag takes two bytes.
     */
    public byte codeMarker;

    /**
     * Sets dirty and clears activeMenu, runs the exit case for the current screenState, then the
     * entry case for newState. An entry case may set activeMenu, which is then laid out. After
     * that the method either launches a move or sets hints. Last, it records the old state in
     * cancelAction and stores newState, which it also returns. Entry code still sees the old
     * screenState, and the launch check at the end depends on this.
     */
    public final int changeState(short newState) {
        this.dirty = true;
        this.activeMenu = null;
        // leave the current state
        switch (this.screenState) {
            case 32:
                this.defender.setMode((short) 5);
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
                this.needsRedraw = true;
                break;
            case 61:
                this.needsRedraw = true;
                resetOverlay();
                break;
            case 100:
                leaveScreen();
                break;
            case 112:
                // Leaving 112 rewrites screenState to 65 before it is copied into cancelAction.
                // Going from 112 to any state therefore records 65 as the previous state, and the
                // move check below also sees 65.
                this.screenState = 65;
                break;
            default:
                break;
        }
        // A pending action is cleared as soon as its own state is entered.
        if (newState == this.pendingAction) {
            this.pendingAction = 0;
        }
        // enter the new state
        switch (newState) {
            case 20:
                // Allocates a fresh image table of 106 slots each time state 20 is entered.
                this.images = new Image[106];
                this.backgroundImage = loadImage(0);
                break;
            case 26:
                // Drops the background reference before the collector runs, so that its memory can
                // be reclaimed before the two new images load.
                this.backgroundImage = null;
                System.gc();
                this.backBuffer = loadImage(2);
                this.bannerImage = loadImage(3);
                // Allows five seconds from the current shared clock.
                this.actionTime = clockMillis + 5000L;
                this.musicPlaying = false;
                playMusicOnce(12, 1);
                break;
            case 29:
                recenterView();
                stopMusic();
                break;
            case 32:
                this.actionMode = 5;
                // The defender turns toward the tile given by activeTile stats[1] and stats[2]
                // before the camera centers on that tile.
                this.defender.turnTo(this.defender.directionTo(this.activeTile.stats[1], this.activeTile.stats[2]));
                centerOn(this.activeTile.posX, this.activeTile.posY, 22);
                break;
            case 54:
            case 55:
            case 501:
                recenterView();
                break;
            case 56:
                {
                    Unit unit = this.units[this.selectedIndex];
                    setLevel(this.bottomBar, 20, 20);
                    fillTileLayer(3, (byte) -1);
                    selectUnit(unit);
                    for (int i = 0; i < 2; i++) {
                        // An ability stays disabled unless some target among the first
                        // frameCounter entries of dataBuf passes both canAct and inRange. An empty
                        // slot keeps its old label and stays disabled.
                        int disabled = 1;
                        byte[] item;
                        if ((item = unit.slots[this.bitMask[i]]) != null) {
                            for (int j = 0; j < this.frameCounter; j++) {
                                Unit target = this.units[this.dataBuf[j]];
                                if (canAct(unit, target, this.bitMask[i]) && inRange(unit, target, this.bitMask[i])) {
                                    disabled = 0;
                                    break;
                                }
                            }
                            short label = (short) this.abilityTable[item[0]][1];
                            this.bottomBar.values[i] = label;
                        }
                        this.bottomBar.flags[i] = (byte) disabled;
                    }
                    // The third bar entry is always disabled on this screen.
                    this.bottomBar.flags[2] = 1;
                    break;
                }
            case 57:
                {
                    setLevel(this.bottomBar, 20, 20);
                    Unit unit = this.units[this.selectedIndex];
                    for (int i = 0; i < 2; i++) {
                        short label = (short) this.abilityTable[unit.slots[i][0]][1];
                        this.bottomBar.values[i] = label;
                        this.bottomBar.flags[i] = 0;
                    }
                    this.bottomBar.flags[2] = 1;
                    break;
                }
            case 58:
                {
                    setLevel(this.bottomBar, 20, 20);
                    Unit unit = this.units[this.selectedIndex];
                    // Slots 3..5 map to bar entries 0..2, and each empty slot disables its entry.
                    for (int i = 0; i < 3; i++) {
                        if (unit.slots[3 + i] != null) {
                            short label = (short) this.abilityTable[unit.slots[3 + i][0]][1];
                            this.bottomBar.values[i] = label;
                            this.bottomBar.flags[i] = 0;
                        } else {
                            this.bottomBar.flags[i] = 1;
                        }
                    }
                    break;
                }
            case 59:
                {
                    fillTileLayer(3, (byte) -1);
                    applyAction(this.units[this.selectedIndex], this.actionIndex);
                    // Resets the target cursor, which state 503 later uses to index dataBuf.
                    this.cursorX2 = 0;
                    // The camera centers on the first target in dataBuf, so dataBuf must hold at
                    // least one entry.
                    Unit target = this.units[this.dataBuf[0]];
                    centerOn(target.posX, target.posY, 22);
                    recenterView();
                    break;
                }
            case 60:
                {
                    this.backLayer.setItemDisabled(213, this.cameraY2 < 0);
                    this.backLayer.setItemDisabled(214, this.originY < 0);
                    // needsRedraw is saved and restored around layoutMenu, so laying out the back
                    // layer leaves the flag as it was.
                    boolean wasRedraw = this.needsRedraw;
                    layoutMenu(this.backLayer, false);
                    this.needsRedraw = wasRedraw;
                    // Centers the menu across a width of 176; a menu 100 wide is placed at x 38.
                    setLevel(this.backLayer, (176 - this.backLayer.width) / 2, 85);
                    this.activeSquad = 0;
                    playMusicOnce(12, 1);
                    break;
                }
            case 61:
                setLevel(this.statusMenu, 88, 100);
                refreshOptions(true);
                // Cleared after refreshOptions, so the status screen starts without a pending
                // redraw.
                this.needsRedraw = false;
                break;
            case 62:
                initLevel((short) 282, (short) 148, (short) 199);
                break;
            case 63:
                initLevel((short) 283, (short) 148, (short) 199);
                break;
            case 65:
                this.bgLayer.setItemDisabled(223, this.originY < 0);
                setLevel(this.bgLayer, 20, 20);
                break;
            case 66:
                setLevel(this.battleMenu2, 88, 100);
                break;
            case 67:
                setLevel(this.shopMenu, 60, 60);
                break;
            case 68:
                setLevel(this.battleMenu, 60, 60);
                break;
            case 75:
                this.needsRedraw = false;
                this.activeMenu = this.backMenu;
                break;
            case 112:
                this.activeMenu = this.bgLayer;
                this.needsRedraw = true;
                break;
            case 160:
                this.delayTicks = 0;
                break;
            case 210:
                setFlagsForCode(501);
                // Stage 1 stores 502, and each later stage stores one more.
                this.animFrames[16][2][1] = (short) (502 + stageIndex(this.phase) - 1);
                break;
            case 492:
                this.animStep = 0;
                break;
            case 493:
                if (this.activeSquad == 0) {
                    beginTurn();
                }
                break;
            case 494:
            case 495:
            case 496:
            case 497:
                this.actionReady = false;
                break;
            case 498:
                stopMusic();
                playEffect(11, 1);
                resetSelection();
                finishTurn();
                break;
            case 502:
                {
                    fillTileLayer(3, (byte) -1);
                    Unit unit = this.units[this.selectedIndex];
                    selectUnit(this.units[this.selectedIndex]);
                    recenterView();
                    int cellX = pixelToCell(unit.posX);
                    int cellY = pixelToCellIndex(unit.posY);
                    // All three action items start disabled, and only the one that matches the
                    // unit's class is enabled again: class 5 uses 207, class 6 uses 206 and any
                    // other class uses 205. That item is enabled only when frameCounter is above
                    // zero.
                    for (int i = 0; i < 3; i++) {
                        this.actionMenu.setItemDisabled(205 + i, true);
                    }
                    int itemId = 205;
                    short unitClass;
                    if ((unitClass = unit.stats[4]) == 5) {
                        itemId = 207;
                    } else if (unitClass == 6) {
                        itemId = 206;
                    }
                    this.actionMenu.setItemDisabled(itemId, this.frameCounter <= 0);
                    // Item 210 needs both slots 0 and 1 filled and a unit that has not acted yet.
                    this.actionMenu.setItemDisabled(210, unit.slots[0] == null || unit.slots[1] == null || unit.hasActed());
                    // Item 211 is enabled as soon as any of slots 3..5 holds an item.
                    this.actionMenu.setItemDisabled(211, true);
                    for (int i = 0; i < 3; i++) {
                        if (unit.slots[3 + i] != null) {
                            this.actionMenu.setItemDisabled(211, false);
                            break;
                        }
                    }
                    byte cardIndex;
                    // A value of -1 in layer 2 of the cell under the unit means there is no card,
                    // so item 208 is disabled. Otherwise it depends on shopTable column 6, and it
                    // is also disabled when the card's owner in column 3 equals the selected
                    // unit's stats[3].
                    if ((cardIndex = this.mapCells[cellX][cellY][2]) == -1) {
                        this.actionMenu.setItemDisabled(208, true);
                    } else {
                        this.actionMenu.setItemDisabled(208, shopTable[this.cardInfo[cardIndex][2]][6] == 0);
                        if (this.selectedIndex != -1 && this.cardInfo[cardIndex][3] == this.units[this.selectedIndex].stats[3]) {
                            this.actionMenu.setItemDisabled(208, true);
                        }
                    }
                    setLevel(this.actionMenu, 20, 20);
                    break;
                }
            case 503:
                // Fills both halves of the preview with the roles swapped: the attacker uses the
                // action slot, and the chosen target answers with its slot 0.
                fillDetail(this.animFrames[12], this.selectedIndex, this.actionIndex, this.dataBuf[this.cursorX2], 0);
                fillDetail(this.animFrames[13], this.dataBuf[this.cursorX2], 0, this.selectedIndex, this.actionIndex);
                break;
            case 506:
                openLayout();
                this.layoutIndex = layoutFor(2);
                break;
            case 507:
                setLevel(this.boardLayer, 20, 20);
                this.boardLayer.setItemDisabled(245, !this.allowRetreat);
                refreshEquip();
                playMusicOnce(13, -1);
                break;
            case 508:
                openEquip();
                this.activeMenu = this.equipMenu;
                break;
            case 509:
                this.layoutIndex = layoutFor(0);
                break;
            case 510:
                // The list screens share activeGroups, so later list code works on whichever set
                // was chosen here.
                this.activeGroups = this.learnLists;
                this.currentSquad = selectEntry(this.learnLists, this.currentSquad);
                break;
            case 511:
                this.activeGroups = this.buyLists;
                this.currentSquad = selectEntry(this.buyLists, this.currentSquad);
                break;
            case 513:
                {
                    setFlagsForCode(229);
                    this.partyIndex = -1;
                    setPage(1);
                    break;
                }
            case 518:
                {
                    writeNumber(this.drawCount, 0, this.cancelCode, false, (byte) 126);
                    this.activeMenu = this.equipMenu;
                    break;
                }
            default:
                break;
        }
        // The second argument is true only when the status menu is the active one.
        if (this.activeMenu != null) {
            layoutMenu(this.activeMenu, this.activeMenu == this.statusMenu);
        }
        this.needsRedraw = false;
        // When launching is allowed and markCleared accepts the state, a move is started instead
        // of setting hints. The move continues to 492 only when the state being left is 500, 505,
        // 512 or 515, and takes -1 otherwise. Hints are set only while animPhase is 0.
        if (this.canLaunch && markCleared(newState)) {
            int nextState = -1;
            if (this.screenState == 500 || this.screenState == 505 || this.screenState == 512 || this.screenState == 515) {
                nextState = 492;
            }
            startMove(263 + this.lastCode, 263 + this.lastCode, (short) nextState);
        } else if (this.animPhase == 0) {
            setHints(newState);
        }
        this.cancelAction = this.screenState;
        this.screenState = newState;
        return newState;
    }

    /**
     * Sets the hover hint in a first switch and the bottom hint in a second, then marks the screen
     * dirty. Some cases leave bottomHint unchanged, so the previous screen's hint can stay on.
     */
    private void setHints(short stateCode) {
        switch (stateCode) {
            case 29:
            case 504:
                if (this.activeSquad == 0) {
                    this.hoverUnit = 5;
                }
                break;
            case 503:
                this.hoverUnit = 8;
                break;
            case 506:
            case 509:
                this.hoverUnit = 6;
                break;
            case 508:
                this.hoverUnit = 4;
                break;
            case 510:
                this.hoverUnit = 9;
                break;
            case 511:
                this.hoverUnit = 11;
                break;
            default:
                this.hoverUnit = -1;
                break;
        }
        switch (stateCode) {
            case 29:
                // With activeSquad 0, autoStart false gives hint 6. autoStart true falls through
                // to 504 and gives 3. With another squad and endTurn false the hint is 10. With
                // endTurn true it falls through, and because the squad is not 0, bottomHint keeps
                // its old value.
                if (this.activeSquad != 0 && !this.endTurn) {
                    this.bottomHint = 10;
                    break;
                }
                if (!this.autoStart && this.activeSquad == 0) {
                    this.bottomHint = 6;
                    break;
                }
                // falls through
            case 504:
                if (this.activeSquad == 0) {
                    this.bottomHint = 3;
                }
                break;
            case 30:
            case 65:
            case 506:
            case 509:
            case 510:
            case 511:
            case 513:
                this.bottomHint = 2;
                break;
            case 35:
            case 55:
                if (!this.endTurn) {
                    this.bottomHint = 10;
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
                this.bottomHint = 1;
                break;
            case 62:
            case 63:
            case 210:
                this.bottomHint = 8;
                break;
            case 100:
                this.bottomHint = 10;
                break;
            case 160:
                if (this.activeSquad != 0 && !this.endTurn) {
                    this.bottomHint = 10;
                }
                break;
            default:
                this.bottomHint = -1;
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
     * Remembers the slot in chainLength and disables every back-menu item. A filled slot enables
     * 251 and 252, plus 253 for a card that is not free. An empty slot enables only 250. State 75
     * then makes backMenu the active menu.
     */
    private void showSlotMenu(int slot) {
        this.chainLength = slot;
        this.backMenu.setAllDisabled(true);
        if (this.units[this.focusedCard].slots[slot] != null) {
            this.backMenu.setItemDisabled(251, false);
            this.backMenu.setItemDisabled(252, false);
            if (!isFreeCard(this.units[this.focusedCard].slots[slot])) {
                this.backMenu.setItemDisabled(253, false);
            }
        } else {
            this.backMenu.setItemDisabled(250, false);
        }
        changeState((short) 75);
    }

    /**
     * For each set bit, taken in bitValues order, writes codeMarker and then that bit's glyph, and
     * places 126 after the last pair. The returned position points at that 126, so a caller can
     * overwrite it. For example, flags 6 from start 0 fills positions 0 to 3, puts 126 at 4 and
     * returns 4.
     */
    private int writeCommands(int row, int start, int flags) {
        int pos = start;
        for (int i = 0; i < this.bitValues.length; i++) {
            if ((flags & this.bitValues[i]) != 0) {
                this.codeBuf[this.rowStart[row] + pos] = this.codeMarker;
                this.codeBuf[this.rowStart[row] + pos + 1] = glyphFor(this.bitValues[i]);
                pos += 2;
            }
        }
        this.codeBuf[this.rowStart[row] + pos] = 126;
        return pos;
    }

    // Fills one side of the attack preview; the other side's rows start 6 apart.
    private void fillDetail(short[][] rows, int unitIndex, int unitSlotSelector, int targetIndex, int targetSlotSelector) {
        Unit unit = this.units[unitIndex];
        Unit target = this.units[targetIndex];
        // Any nonzero selector means slot 1 and zero means slot 0, so only the first two slots can
        // serve as the weapon here.
        int unitSlot = 0;
        int targetSlot = 0;
        short[][] otherRows = this.animFrames[13];
        int rowOffset = 0;
        int otherOffset = 6;
        if (rows == this.animFrames[13]) {
            rowOffset = 6;
            otherOffset = 0;
            otherRows = this.animFrames[12];
        }
        if (unitSlotSelector != 0) {
            unitSlot = 1;
        }
        if (targetSlotSelector != 0) {
            targetSlot = 1;
        }
        // Blanks label rows 0..2 of this side, then marks the first byte of rows 3..5 with 126
        // before any text is written.
        for (int row = this.baseIndex + 0 + rowOffset; row <= this.baseIndex + 2 + rowOffset; row++) {
            fillGlyphSpan(row, (byte) 11, 0, 9, (byte) 126);
        }
        this.codeBuf[this.rowStart[this.baseIndex + 4 + rowOffset]] = 126;
        this.codeBuf[this.rowStart[this.baseIndex + 3 + rowOffset]] = 126;
        this.codeBuf[this.rowStart[this.baseIndex + 5 + rowOffset]] = 126;
        // Both units go through beginUnitTurn before their bonuses and damage are read, and
        // through computeDamage once the rows are filled.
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
            writeCommands(this.baseIndex + 4 + rowOffset, 0, getUnitBonus(unit.slots[2][0], 9));
        } else {
            rows[4][1] = 51;
            this.codeBuf[this.rowStart[this.baseIndex + 4 + rowOffset]] = 126;
        }
        if (unit.slots[unitSlot] != null) {
            rows[2][1] = this.iconCodes[this.abilityTable[unit.slots[unitSlot][0]][0]];
            rows[6][1] = rows[2][1];
            // The weapon's flag bits come from bonuses[8] and are compared below with the target's
            // slot 2 flags.
            weaponBonus = unit.bonuses[8];
            writeCommands(this.baseIndex + 5 + rowOffset, 0, weaponBonus);
        } else {
            this.codeBuf[this.rowStart[this.baseIndex + 5 + rowOffset]] = 126;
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
            // Row 3 is built as the minimum damage, then bytes 54 and 127, then the maximum
            // damage, then 126. Each writeNumber result is added to the running position.
            int pos = 0 + writeNumber(this.baseIndex + 3 + rowOffset, 0, unit.minDamageTo(target), false, (byte) 127);
            this.codeBuf[this.rowStart[this.baseIndex + 3 + rowOffset] + pos++] = 54;
            this.codeBuf[this.rowStart[this.baseIndex + 3 + rowOffset] + pos++] = 127;
            int end = pos + writeNumber(this.baseIndex + 3 + rowOffset, pos, unit.maxDamageTo(target), false, (byte) 12);
            this.codeBuf[this.rowStart[this.baseIndex + 3 + rowOffset] + end] = 126;
            // A label row is written only when its bonus is nonzero. Index i selects bonus
            // sizeLimits[i], label 260 + i and row i.
            for (int i = 0; i < this.sizeLimits.length; i++) {
                if (unit.bonuses[this.sizeLimits[i]] != 0) {
                    int labelEnd;
                    int valueEnd = (labelEnd = writeLabel(260 + i, this.baseIndex + 0 + i + rowOffset, 0, (byte) 127))
                            + writeNumber(this.baseIndex + 0 + i + rowOffset, labelEnd, unit.bonuses[this.sizeLimits[i]], false, (byte) 12);
                    this.codeBuf[this.rowStart[this.baseIndex + 0 + i + rowOffset] + valueEnd] = 126;
                }
            }
        } else {
            // With no valid attack, this side's damage and weapon rows are blanked, and so is the
            // shield row on the other side.
            rows[6][1] = -1;
            fillGlyphSpan(this.baseIndex + 3 + rowOffset, (byte) 11, 0, 9, (byte) 126);
            fillGlyphSpan(this.baseIndex + 5 + rowOffset, (byte) 11, 0, 9, (byte) 126);
            fillGlyphSpan(this.baseIndex + 4 + otherOffset, (byte) 11, 0, 9, (byte) 126);
        }
        computeDamage(unit, unitSlot);
        computeDamage(target, targetSlot);
    }

    private void updateRowIcon() {
        // The entry is taken relative to the scrolled start. Its column 4 value plus 517 gives the
        // icon, and a negative result also clears the second icon instead of reading shopTable.
        this.animFrames[15][0][1] = (short) (517 + this.animFrames[14][this.iconIndex - this.groupStart][4]);
        if (this.animFrames[15][0][1] < 0) {
            this.animFrames[15][1][1] = -1;
        } else {
            this.animFrames[15][1][1] = (short) shopTable[this.animFrames[14][this.iconIndex - this.groupStart][4]][0];
        }
        this.dirty = true;
    }

    private void updateIcon() {
        // animFrames[9] uses three rows per entry, so the first row of the visible entry is
        // (iconIndex - groupStart) * 3. Card type 2 gives icon 175, and a cleared row's -174 gives
        // -1.
        this.animFrames[8][0][1] = (short) (173 + this.animFrames[9][(this.iconIndex - this.groupStart) * 3][4]);
        this.dirty = true;
    }

    private void fillCards(int unitIndex) {
        int rowCount = 0;
        for (int i = 0; i < 10; i++) {
            // Rows above groupStart are passed as negative positions. fillCardRow still counts
            // them but does not write them, so hitCount is the total count of held card types.
            if (fillCardRow(this.animFrames[9], unitIndex, rowCount - this.groupStart, i, 0)) {
                rowCount++;
            }
        }
        this.hitCount = rowCount;
        // Clears rows from the total count up to row 5.
        for (; rowCount < 6; rowCount++) {
            clearRow(this.animFrames[9], rowCount);
        }
        this.dirty = true;
    }

    private boolean fillCardRow(short[][] rows, int unitIndex, int row, int cardType, int style) {
        Unit unit = this.units[unitIndex];
        // Each entry takes three rows: icon and type, then count, then level and style.
        int base = row * 3;
        int count;
        // Returns true whenever the unit holds the type, even if the row lies outside 0..5 and
        // nothing is written.
        if ((count = unit.countOf(6 + cardType)) > 0) {
            if (row >= 0 && row < 6) {
                rows[base][1] = this.iconCodes[cardType];
                rows[base][4] = (short) cardType;
                rows[base + 1][1] = (short) count;
                rows[base + 2][1] = 0;
                rows[base + 2][4] = (short) unit.levelOf(6 + cardType);
                rows[base + 2][5] = (short) style;
            }
            return true;
        }
        return false;
    }

    private static int scaleBy74(int value) {
        return (value * 74) / 100;
    }

    private static void clearRow(short[][] rows, int row) {
        int base = row * 3;
        rows[base][1] = -1;
        // 173 + (-174) gives the -1 icon in updateIcon.
        rows[base][4] = -174;
        rows[base][5] = 0;
        rows[base + 1][1] = -1;
        rows[base + 2][1] = -1;
    }

    private void updateListCount() {
        this.animFrames[8][0][1] = (short) (167 + this.iconIndex);
        this.dirty = true;
    }

    private void fillCardInfo(int unitIndex) {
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
        int end = emitRange(this.baseIndex + 3, 0, unit.damageBound(0, 0), unit.damageBound(0, 1));
        // Places 126 one position past the end that emitRange returned.
        this.codeBuf[this.rowStart[this.baseIndex + 3] + ++end] = 126;
        // Attack and the four bonuses are clamped at 0 before display; cell 7 always shows 3.
        this.animFrames[7][6][1] = attack < 0 ? (short) 0 : attack;
        this.animFrames[7][7][1] = 3;
        this.animFrames[7][8][1] = unit.bonuses[6] < 0 ? (short) 0 : (short) unit.bonuses[6];
        this.animFrames[7][9][1] = unit.bonuses[2] < 0 ? (short) 0 : (short) unit.bonuses[2];
        this.animFrames[7][10][1] = unit.bonuses[1] < 0 ? (short) 0 : (short) unit.bonuses[1];
        this.animFrames[7][11][1] = unit.bonuses[0] < 0 ? (short) 0 : (short) unit.bonuses[0];
        if (unit.slots[0] != null) {
            writeCommands(this.baseIndex + 5, 0, unit.bonuses[8]);
        } else {
            this.codeBuf[this.rowStart[this.baseIndex + 5] + 0] = 126;
        }
        if (unit.slots[2] != null) {
            writeCommands(this.baseIndex + 4, 0, unit.bonuses[9]);
        } else {
            this.codeBuf[this.rowStart[this.baseIndex + 4] + 0] = 126;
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
            this.animFrames[1][3][1] = 154;
            writeNumber(this.cellTarget[this.cellIndex[154] + 2], 0, unit.stats[23], false, (byte) 126);
        } else {
            this.animFrames[1][3][1] = 153;
            writeCost(unit.stats[23], unit.levelOf(24));
        }
        this.animFrames[1][4][1] = (short) unitIndex;
        this.animFrames[1][0][1] = (short) unitIndex;
        this.animFrames[1][1][1] = (short) unit.getIcon();
        this.animFrames[1][2][1] = (short) (12 + unit.stats[4]);
        this.dirty = true;
    }

    private void writeCost(int price, int level) {
        writeNumber(this.cellTarget[this.cellIndex[153] + 2], 0, price, false, (byte) 126);
        // The level goes into the row at offset 6 of cell 153's entry, with 126 written right
        // after its digits.
        short row = this.cellTarget[this.cellIndex[153] + 6];
        this.codeBuf[this.rowStart[row] + writeNumber(row, 0, level, false, (byte) 12)] = 126;
    }

    private void fillStats(int unitIndex) {
        Unit unit = this.units[unitIndex];
        // Covers slots from groupStart onward; the two limits keep both the slot number and the
        // visible row below 6.
        for (int slot = this.groupStart; slot < 6 && slot - this.groupStart < 6; slot++) {
            if (unit.slots[slot] != null) {
                byte itemId = unit.slots[slot][0];
                this.animFrames[4][slot - this.groupStart][1] = this.iconCodes[this.abilityTable[itemId][0]];
                // An item type whose iconCode is -1 takes a fixed icon: 48 for item 69, 47 for
                // item 71 and 54 for any other item.
                if (this.animFrames[4][slot - this.groupStart][1] == -1) {
                    switch (itemId) {
                        case 69:
                            this.animFrames[4][slot - this.groupStart][1] = 48;
                            break;
                        case 71:
                            this.animFrames[4][slot - this.groupStart][1] = 47;
                            break;
                        default:
                            this.animFrames[4][slot - this.groupStart][1] = 54;
                            break;
                    }
                }
                // The label row six below the icon shows item id + 48, and empty slots show 158.
                this.animFrames[4][6 + slot - this.groupStart][1] = (short) (itemId + 48);
            } else {
                // An empty slot shows a placeholder by slot kind: 53 for slots 0 and 1, 51 for
                // slot 2 and 52 for slots 3..5.
                if (slot < 2) {
                    this.animFrames[4][slot - this.groupStart][1] = 53;
                } else if (slot < 3) {
                    this.animFrames[4][slot - this.groupStart][1] = 51;
                } else {
                    this.animFrames[4][slot - this.groupStart][1] = 52;
                }
                this.animFrames[4][6 + slot - this.groupStart][1] = 158;
            }
        }
        this.dirty = true;
    }

    private void fillSkills(byte[] card) {
        // A null card blanks the four detail cells.
        if (card == null) {
            for (int i = 0; i < 4; i++) {
                this.animFrames[3][i][1] = -1;
            }
        } else {
            byte cardId = card[0];
            int pos = 0;
            int bonusFlags;
            // Flag bits from bonus 9 and bonus 8 are merged into one set of pairs. A 127 then
            // overwrites the 126 that writeCommands left, and the card's code block starts after
            // it.
            if ((bonusFlags = getUnitBonus(cardId, 9) | getUnitBonus(cardId, 8)) != 0) {
                pos = writeCommands(this.baseIndex + 6, 0, bonusFlags);
                this.codeBuf[this.rowStart[this.baseIndex + 6] + pos++] = 127;
            }
            writeCodeBlock(this.baseIndex + 6, card, pos);
            this.animFrames[3][0][1] = 6;
            // Only while action 509 is pending does the style column come from the hovered row of
            // animFrames[5].
            if (this.pendingAction == 509) {
                this.animFrames[3][0][5] = this.animFrames[5][this.iconIndex - this.groupStart][5];
            } else {
                this.animFrames[3][0][5] = 0;
            }
            this.animFrames[3][1][1] = this.iconCodes[this.abilityTable[cardId][0]];
            // A positive column 3 shows icon 12 plus that value; zero or less hides the icon.
            if (this.abilityTable[cardId][3] > 0) {
                this.animFrames[3][2][1] = (short) (12 + this.abilityTable[cardId][3]);
            } else {
                this.animFrames[3][2][1] = -1;
            }
            // Types 6..8 copy a fixed glyph, for example card 60 gives 137, and all other types
            // build their slots. Both write to hoverIndex + 1, which is stored for drawing.
            if (this.abilityTable[cardId][0] < 6 || this.abilityTable[cardId][0] > 8) {
                buildSlots(cardId, this.hoverIndex + 1);
            } else {
                copyGlyph(135 + (cardId - 58), this.hoverIndex + 1);
            }
            this.animFrames[3][3][1] = (short) (this.hoverIndex + 1);
        }
        this.dirty = true;
    }

    /**
     * Empties every buy list, then adds entries from extraData, where each -128 closes a group.
     * The scan stops once groupCount groups are closed or the data ends. For example, {3, 5, -128,
     * 7, -128, 9} with a count of 2 adds 3, 5 and 7 but not 9, and a count of 0 adds nothing.
     */
    private void rebuildLists(int groupCount) {
        for (int i = 0; i < this.buyLists.length; i++) {
            this.buyLists[i].removeAllElements();
        }
        int group = 0;
        int i = 0;
        while (group < groupCount && i < this.extraData.length) {
            if (this.extraData[i] != -128) {
                addToList(this.buyLists, addToQueue(this.extraData[i]));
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
            this.learnLists[i] = new Vector(10);
            this.buyLists[i] = new Vector(10);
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
        // Returns null unless iconIndex is below the list size, and otherwise returns the entry at
        // position.
        if (this.iconIndex < lists[listIndex].size()) {
            card = (byte[]) lists[listIndex].elementAt(position);
        }
        return card;
    }
}
