/*
 * Builds the list-style menu screens by writing rows into the animFrames layout table, which
 * drawLayout then renders row by row from each row's kind, value, position, size, colour and
 * anchor fields. Ability entries become glyph rows in codeBuf through writeCodeBlock, buildSlots,
 * emitOp and emitRange, with rowStart giving each row's start offset. Unlock checks read
 * length-prefixed condition records and test them against units, cardInfo and animStep. Images are
 * read into the shared imageBuf, optionally have their pixel rows reversed and bytes patched from
 * animFrames2, and are then turned into Image objects.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Game canvas: building and drawing the menu and card layouts, filling unit and card
// information, unlock checks and loading image resources.
public final class GameCanvas extends Canvas implements Runnable {
    public int[] keyBits = {1, 1, 2, 2, 4, 4, 8, 8, 16, 16, 5, 6, 9, 10, 32, 64, 128, 256, 512, 1024};
    public Menu firstMenu;
    public Menu secondMenu;
    public Menu thirdMenu;
    public Menu fourthMenu;
    public Menu fifthMenu;
    public Menu backMenu;
    public Menu seventhMenu;
    public Menu eighthMenu;
    public int selectedOption;
    public boolean dirty;
    public final byte[][] pairFlags = new byte[2][2];
    public Unit[] units;
    public byte[] unitFlags;
    public int cursorX;
    public int cursorY;
    public int cameraX;
    public int cameraY;
    public byte[][] abilityTable = new byte[0][];
    public final Vector pendingList = new Vector();
    /**
     * Twenty cards of four bytes each: byte 2 is a type counted when below 8, and byte 3 is the
     * owning group compared by countInventoryTypes and conditionsMet.
     */
    public final byte[][] cardInfo = new byte[20][4];
    /**
     * countInventoryTypes treats this as the number of valid cardInfo rows, so it must stay at or
     * below 20.
     */
    public static int frameCount;
    public static int stageNumber = 0;
    public byte gameMode;
    public int phase;
    public int subPhase;
    public short screenState;
    public Squad[] squads;
    public int animStep;
    public Image[] images;
    public Image backBuffer;
    public Graphics[] bufferGraphics = new Graphics[2];
    public int scrollOffset;
    public int scrollLimit;
    public int timer;
    public int baseIndex;
    public int selectedRow;
    public int selectedColumn;
    public int tickCount;
    public int frameTick;
    public int costSlot;
    public final boolean[] toggles = new boolean[2];
    public short pendingKey;
    public short[][][][] layouts;
    public short[] listSizes = new short[10];
    /**
     * Ten vectors of byte[] entries whose byte 0 indexes abilityTable; setHeaderRows and fillRows
     * tell learn lists from buy lists by comparing the array reference.
     */
    public Vector[] learnLists = new Vector[10];
    public Vector[] buyLists = new Vector[10];
    public Vector[] activeGroups;
    public short pendingAction;
    public int chainLength;
    /**
     * Layout rows as read by drawLayout: [0] kind, [1] value (negative hides the row unless kind
     * is 6), [2] and [3] x and y, [4] and [5] size or extra data, [5] or [6] palette index, [6] an
     * index into alphaModes.
     */
    public short[][][] animFrames = new short[0][][];
    /**
     * Indexed by menu entry 0 to 9; the -1 at entry 8 hides the icon, because drawLayout skips
     * rows with a negative value.
     */
    public short[] iconCodes = {57, 43, 56, 44, 45, 42, 49, 46, -1, 55};
    public short gold = 0;
    public byte[] countsByType = new byte[8];
    public byte cursorSpeed;
    public int hitCount;
    public int iconIndex;
    public int groupStart;
    public int currentSquad;
    public int focusedCard;
    public int partyIndex;
    public boolean canAct;
    public byte cancelCode;
    public int[] palette = {16777215, 16776960, 16601425, 4521800, 10066329, 5341949, 12085244, 16748871, 2170137, 11695415,
            10502410};
    /**
     * Base image index per sprite level; drawSprite adds the variant to it.
     */
    public final int[] levelIds = {81, 84, 87, 90, 93, 96, 99, 102, 103, 104, 105};
    /**
     * Per-level sprite data: rectangles of four unsigned bytes (x, y, width, height) at rect*4,
     * and frame records of three bytes (rect index, dx, dy) starting at levelOffsets[level].
     */
    public byte[][] levelData = new byte[11][];
    public short[] levelOffsets = new short[11];
    public int fadeLevel;
    public int learnedCount;
    /**
     * Eight condition records of up to 25 bytes each, with byte 0 holding the length as written by
     * readRecords; checkUnlocks tests fadeLevel of these and learnedCount of decorOverlays.
     */
    public final byte[][] decorTiles = new byte[8][25];
    public final byte[][] decorOverlays = new byte[8][25];
    /**
     * Byte blocks indexed by image id below 7 and by variant; loadImageBytes copies them over the
     * loaded PNG bytes from offset 33.
     */
    public byte[][][] animFrames2 = new byte[7][3][];
    /**
     * Shared by every image load, so each load overwrites the bytes of the previous one; frameSize
     * holds the length of the latest read.
     */
    private byte[] imageBuf = new byte[12300];
    private static int frameSize;
    private byte[] animBuf = new byte[130];
    private static int animDataLen;
    /**
     * Cache of the offset of the first pixel row for each image id, filled by decodeFrames; zero
     * means not yet found, and the size limits ids to 0 through 9.
     */
    public int[] bonusValues = new int[10];
    /**
     * Scratch row for decodeFrames, so an image row may be at most 120 bytes wide.
     */
    private byte[] attrBuf = new byte[120];
    public RecordStore recordStore;
    /**
     * drawImage anchor combinations from Graphics, for example 20 is TOP|LEFT and 3 is
     * VCENTER|HCENTER; bits 8 and 32 are also tested by drawSprite to flip offsets.
     */
    public int[] alphaModes = {4, 8, 1, 20, 24, 36, 40, 3};
    /**
     * cellIndex[group] is the first cellTarget slot of a group and facingDirs[group] is how many
     * slots it has; rowStart[row] is where that glyph row begins in codeBuf.
     */
    public short[] cellIndex;
    public short[] cellTarget;
    public byte[] facingDirs;
    public short[] rowStart;
    public byte[] codeBuf;
    public byte codeMarker;

    /**
     * Wraps index over 10 entries, or 9 when canAct is false, so with canAct false 9 becomes 0 and
     * -1 becomes 8. A negative chainLength leaves every entry enabled. At 0 or 1, entries 0-4, 6,
     * 7 and 9 are enabled only when unit stat 6+index is positive, and 5 and 8 stay off. At 2 only
     * entry 5 can be on, through stat 11, and above 2 only entry 8. The header, the rows and the
     * reinforcement for the entry under the cursor are then rebuilt.
     */
    private int selectEntry(Vector[] vectors, int index) {
        int limit = 10;
        boolean enabled = true;
        if (!canAct)
            limit--;
        if (index >= limit)
            index = 0;
        else if (index < 0)
            index = limit - 1;
        if (chainLength >= 0) {
            enabled = false;
            if (chainLength == 2) {
                if (index == 5)
                    enabled = units[focusedCard].stat(11) > 0;
            } else if (chainLength > 2) {
                if (index == 8)
                    enabled = true;
            } else if (index < 5 || index == 9 || index == 7 || index == 6)
                enabled = units[focusedCard].stat(6 + index) > 0;
        }
        // The cursor goes back to the top before the new list is drawn, so peekFromList reads
        // entry 0 of the new list.
        resetSelection();
        setHeaderRows(vectors);
        setHeaderState(index, enabled);
        fillRows(vectors, index, 0);
        useReinforcement(peekFromList(vectors, index, iconIndex));
        return index;
    }

    private void resetSelection() {
        iconIndex = groupStart = 0;
    }

    /**
     * Keeps the screen being left in pendingAction; fillRows checks it for 509 to grey out entries
     * the focused unit cannot use.
     */
    private void sendCommand(short command) {
        pendingAction = screenState;
        changeState(command);
    }

    /**
     * Shows code in header row 0 of layout 6 and hides the other two header rows and the layout 2
     * icon by setting their values to -1.
     */
    private void setFlagsForCode(int code) {
        animFrames[6][0][1] = (short) code;
        animFrames[6][1][1] = -1;
        animFrames[6][2][1] = -1;
        animFrames[2][1][1] = -1;
        dirty = true;
    }

    /**
     * Header text 159 is used for learn lists and 160 for any other list, and row 1 shows the
     * current gold.
     */
    private void setHeaderRows(Vector[] rows) {
        int value = 160;
        if (rows == learnLists)
            value = 159;
        animFrames[6][0][1] = (short) value;
        animFrames[6][2][1] = 50;
        animFrames[6][1][1] = gold;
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
            codeBuf[rowStart[slot] + --pos] = (byte) 127;
            codeBuf[rowStart[slot] + ++pos] = (byte) 35;
            codeBuf[rowStart[slot] + ++pos] = codeMarker;
            codeBuf[rowStart[slot] + ++pos] = 3;
            pos++;
            writeNumber(slot, pos, bs[1], false, (byte) 126);
        }
    }

    /**
     * Walks abilityTable[slot][8] (op, value) pairs starting at field 9, skipping ops 8 and 9,
     * until the group's facingDirs cells are full. Each kept op gets its own codeBuf row at
     * costSlot plus the cell number. Right after the first cell, a positive field 4 adds a range
     * row covering fields 4 to 5. Example: three cells and ops 2, 8, 3 with field 4 at zero give
     * cell 0 for op 2 and cell 1 for op 3 with the suffix, and cell 2 is set to -1.
     */
    private void buildSlots(int slot, int group) {
        int filled = 0;
        for (int entry = 0; (entry < abilityTable[slot][8] && filled < facingDirs
                [group]); entry++) {
            byte op;
            if ((op = abilityTable[slot][9 + entry * 2]) != 8 && op != 9) {
                cellTarget[cellIndex[group] + filled] = (short) (costSlot + filled);
                emitOp(costSlot + filled, op, abilityTable[slot][9 + entry * 2 + 1],
                        op == 3 || op == 4 || op == 5);
                filled++;
            }
            if (filled == 1 && abilityTable[slot][4] > 0) {
                cellTarget[cellIndex[group] + filled] = (short) (costSlot + filled);
                int row = costSlot + filled;
                int pos = fillGlyphRow(120, row, 0, (byte) 127);
                codeBuf[rowStart[row] + pos] = codeMarker;
                codeBuf[rowStart[row] + ++pos] = 1;
                pos++;
                pos = emitRange(row, pos, abilityTable[slot][4], abilityTable[slot][5]);
                codeBuf[rowStart[row] + ++pos] = codeMarker;
                codeBuf[rowStart[row] + ++pos] = 0;
                codeBuf[rowStart[row] + ++pos] = 126;
                filled++;
            }
        }
        // Unused cells get -1 so they refer to no row.
        for (/**/; filled < facingDirs[group]; filled++)
            cellTarget[cellIndex[group] + filled] = -1;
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
            codeBuf[rowStart[slot] + pos] = 11;
            pos += writeNumber(slot, pos + 1, to, false, (byte) 127);
        }
        pos--;
        return pos;
    }

    /**
     * Glyph 121+op starts the row; the value sits between the codeMarker,1 and codeMarker,0 pairs,
     * ops 3 to 5 add glyph 12 after it, and 126 is written last.
     */
    private void emitOp(int slot, int op, int value, boolean suffix) {
        int pos = fillGlyphRow(121 + op, slot, 0, (byte) 127);
        codeBuf[rowStart[slot] + --pos] = codeMarker;
        codeBuf[rowStart[slot] + ++pos] = 1;
        pos += writeNumber(slot, pos + 1, value, true, (byte) 126);
        if (suffix)
            codeBuf[rowStart[slot] + pos++] = 12;
        codeBuf[rowStart[slot] + pos] = codeMarker;
        codeBuf[rowStart[slot] + ++pos] = 0;
        codeBuf[rowStart[slot] + ++pos] = 126;
    }

    /**
     * Clears all six rows first: value -1 hides them, they take the header's colour state, and
     * cost rows 6 to 11 are zeroed. It then fills at most six entries starting at start.
     */
    private void fillRows(Vector[] vectors, int index, int start) {
        for (int row = 0; row < 6; row++) {
            animFrames[5][row][1] = -1;
            animFrames[5][row][5] = animFrames[2][0][5];
            animFrames[5][row + 6][1] = 0;
        }
        for (int row = 0; row < 6 && row < vectors[index].size(); row++) {
            byte[] bs;
            byte type = (bs = (byte[]) vectors[index]
                    .elementAt(start + row))[0];
            writeCodeBlock(baseIndex + row, bs, 0);
            animFrames[5][row][1] = (short) row;
            // Since && binds tighter than ||, a row turns to palette 2 either when pendingAction
            // is 509, the row is still at 0 and the unit's stat is below the ability's field 3, or
            // when a buy-list price is above the gold held.
            if (pendingAction == 509
                    && animFrames[5][row][5] == 0
                    && units[focusedCard].stat(6 + index) < abilityTable[type][3]
                    || vectors == buyLists
                    && computeScore(bs) > gold)
                animFrames[5][row][5] = 2;
            // Buy lists show the negated price; for learn lists the division by -2 makes it
            // positive and halves it, so a score of 30 shows -30 when buying and 15 when learning.
            int cost = -computeScore(bs);
            if (vectors == learnLists)
                cost /= -2;
            animFrames[5][row + 6][1] = (short) cost;
        }
        dirty = true;
    }

    /**
     * Adds back half the score, rounded down by integer division, so 31 gives 15; this matches the
     * value fillRows shows for learn lists.
     */
    private void addCost(byte[] bs) {
        gold += computeScore(bs) / 2;
    }

    /**
     * Takes the full score of the entry under the cursor in the current squad's group.
     */
    private void removeCost() {
        gold -= computeScore((byte[]) activeGroups[currentSquad]
                .elementAt(iconIndex));
    }

    /**
     * Header text is 183+index; palette entry 0 marks the header as enabled and 2 as disabled, and
     * fillRows copies this into every list row.
     */
    private void setHeaderState(int index, boolean flag) {
        animFrames[2][0][1] = (short) (183 + index);
        animFrames[2][1][1] = iconCodes[index];
        if (flag)
            animFrames[2][0][5] = 0;
        else
            animFrames[2][0][5] = 2;
        dirty = true;
    }

    private void confirmDialogA() {
        backMenu.reset(true);
        backMenu.setToggle(253, false);
        changeState((short) 75);
    }

    private void confirmDialogB() {
        backMenu.reset(true);
        backMenu.setToggle(254, false);
        changeState((short) 75);
    }

    /**
     * Counts the cards of owner idx by type below 8 and packs the non-empty types into consecutive
     * rows of layout 14, with the count in rows 6 and up. cursorSpeed is set to the number of
     * filled rows. Later rows up to 6 are hidden with -1 and -518. An idx of -1, from stepParty,
     * matches cards whose owner byte is -1.
     */
    private void countInventoryTypes(int idx) {
        for (int t = 0; t < 8; t++)
            countsByType[t] = (byte) 0;
        for (int card = 0; card < frameCount; card++) {
            if (cardInfo[card][3] == idx && cardInfo[card][2] < 8)
                countsByType[cardInfo[card][2]]++;
        }
        int row = 0;
        for (int t = 0; t < 8; t++) {
            if (countsByType[t] > 0) {
                animFrames[14][row][1] = (short) (1 + t);
                animFrames[14][row][4] = (short) t;
                animFrames[14][row + 6][1] = (short) countsByType[t];
                row++;
            }
        }
        cursorSpeed = (byte) row;
        for (/**/; row < 8 && row < 6; row++) {
            animFrames[14][row][1] = -1;
            animFrames[14][row][4] = -518;
            animFrames[14][row + 6][1] = -1;
        }
    }

    /**
     * Only the single bits 1, 2, 4 and 8 give a code (10, 12, 9 and 11); any other value, combined
     * bits included, gives -1.
     */
    private static byte codeForType(int type) {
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
     * nothing. The index wraps, and groupStart keeps a six-row window around it. With count 10,
     * going from 5 to 6 sets groupStart to 1, and going back from 0 gives index 9 and groupStart
     * 4.
     */
    private boolean moveSelection(short dir, int count) {
        if (count <= 0)
            count = 1;
        if ((dir & 0x4) != 0)
            iconIndex--;
        else if ((dir & 0x8) != 0)
            iconIndex++;
        else
            return false;
        if (iconIndex < 0)
            iconIndex = count - 1;
        else if (iconIndex >= count)
            resetSelection();
        if (groupStart > iconIndex)
            groupStart = iconIndex;
        else if (groupStart <= iconIndex - 6 + 1)
            groupStart = iconIndex - 6 + 1;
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
                        graphics.drawImage(images[layout[i][1]],
                                layout[i][2], layout[i][3], alphaModes[layout[i][6]]);
                        break;

                    case 2:
                        drawTextCentered(graphics, layout[i][1],
                                layout[i][2], layout[i][3],
                                alphaModes[layout[i][6]], palette[layout[i][5]]);
                        break;

                    case 4:
                        drawWrapped(graphics, layout[i][1], 0,
                                layout[i][2], layout[i][3], layout[i][4],
                                layout[i][5], alphaModes[layout[i][6]], 16777215);
                        break;

                    case 5:
                        drawNumber(graphics, layout[i][1], layout[i][2],
                                layout[i][3], alphaModes[layout[i][6]], false,
                                palette[layout[i][5]]);
                        break;

                    case 6:
                        if (layout[i][1] != 0)
                            drawNumber(graphics, layout[i][1],
                                    layout[i][2], layout[i][3],
                                    alphaModes[layout[i][6]], true,
                                    palette[layout[i][5]]);
                        break;

                    // Icon 12 is the empty mark and 13+star the filled one, spaced 14 pixels
                    // apart.
                    case 7:
                        // Five rating icons: filled up to the value, empty after it
                        for (int star = 0; star < 5; star++) {
                            if (star < layout[i][1])
                                graphics.drawImage(images[13 + star],
                                        layout[i][2] + star * 14, layout[i][3], alphaModes[layout[i][6]]);
                            else
                                graphics.drawImage(images[12],
                                        layout[i][2] + star * 14, layout[i][3], alphaModes[layout[i][6]]);
                        }
                        break;

                    case 9:
                        graphics.setColor(palette[layout[i][5]]);
                        drawGlyph(graphics, baseIndex + layout[i][1], 0,
                                layout[i][2], layout[i][3]);
                        break;

                    case 10:
                        drawSelectedItem(graphics, layout[i][1],
                                layout[i][2], layout[i][3]);
                        break;

                    // A nonzero field 4 adds icon 20 when positive and 18 when negative,
                    // right-anchored 12 pixels before the 80-pixel width.
                    case 11:
                        graphics.drawImage(images[layout[i][1]],
                                layout[i][2], layout[i][3], 20);
                        if (layout[i][4] != 0) {
                            int icon = 20;
                            if (layout[i][4] < 0)
                                icon = 18;
                            graphics.drawImage(images[icon],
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
                                scaleBy74(layout[i][4] - layout[i][5]), 9);
                        if (layout[i][5] > 0) {
                            graphics.setColor(11184810);
                            graphics.fillRect(layout[i][2]
                                            + scaleBy74(layout[i][4] - layout[i][5]),
                                    layout[i][3], scaleBy74(layout[i][5]), 9);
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
                                units[unitIndex].icon(true),
                                units[unitIndex].stats[3], alphaModes[layout[i][6]]);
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
        int offsetY = (iconIndex - groupStart) * 17;
        graphics.setColor(palette[9]);
        graphics.drawRect(4, 47 + offsetY, 167, 15);
        graphics.drawImage(images[63], 6, 47 + offsetY + 1, 24);
        graphics.drawImage(images[63], 169, 47 + offsetY + 1, 20);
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
        fillUnitInfo(focusedCard);
        animFrames[2][0][1] = (short) (155 + index);
        animFrames[2][0][5] = 0;
        animFrames[2][1][1] = -1;
        hitCount = 6;
        switch (index) {
            case 0:
                fillStats(focusedCard);
                computeDamage(units[focusedCard].moves[iconIndex]);
                break;

            case 1:
                fillCards(focusedCard);
                updateIcon();
                break;

            case 2:
                fillCardInfo(focusedCard);
                updateListCount();
                break;
        }
        return index;
    }

    /**
     * Moves partyIndex over 0 to 3, skipping squads 0 to 2 that have no members; index 3 is always
     * accepted, and at most four steps are tried. Index 3 counts the cards whose owner is -1.
     */
    private int stepParty(int step) {
        int tries = 0;
        for (/**/; tries < 4; tries++) {
            partyIndex += step;
            if (partyIndex >= 4)
                partyIndex = 0;
            else if (partyIndex < 0)
                partyIndex = 3;
            if (partyIndex >= 3
                    || squads[partyIndex].memberCount() > 0)
                break;
        }
        animFrames[2][0][1] = (short) (525 + partyIndex);
        resetSelection();
        countInventoryTypes(partyIndex < 3 ? partyIndex : -1);
        updateRowIcon();
        return partyIndex;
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
        int rect = levelData[level][levelOffsets[level] + frame * 3
                + 0] & 0xff;
        int dx = (flags & 0x8) == 0 ? levelData[level]
                [levelOffsets[level] + frame * 3 + 1] & 0xff
                : -(levelData[level][rect * 4 + 2] & 0xff);
        int dy = (flags & 0x20) == 0 ? levelData[level]
                [levelOffsets[level] + frame * 3 + 2] & 0xff
                : -(levelData[level][rect * 4 + 3] & 0xff);
        graphics.setClip(x + dx, y + dy,
                levelData[level][rect * 4 + 2] & 0xff,
                levelData[level][rect * 4 + 3] & 0xff);
        graphics.drawImage(images[levelIds[level] + variant], x + dx - (
                        levelData[level][rect * 4 + 0] & 0xff),
                y + dy - (levelData[level][rect * 4 + 1] & 0xff), 20);
        graphics.setClip(0, 0, 176, 220);
    }

    /**
     * When loadGame(true) fails, a new game starts at phase 1 and the current level is loaded.
     */
    private final void resumeGame() {
        if (!loadGame(true)) {
            phase = 1;
            cancelCode = (byte) 0;
            loadCurrentLevel();
        }
    }

    /**
     * Records in decorOverlays are tested first and lead to state 490; records in decorTiles lead
     * to 491 only when no decorOverlays record matches.
     */
    private final boolean checkUnlocks() {
        if (anyConditionMet(decorOverlays, learnedCount)) {
            changeState((short) 490);
            return true;
        }
        if (anyConditionMet(decorTiles, fadeLevel)) {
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
     * given unit to be 4, op 2 needs a card owned by the given group, and op 4 needs animStep to
     * be at least the value. An unknown opcode consumes only itself. Example: {5,1,3,4,2} holds
     * when unit 3 has stats[26] equal to 4 and animStep is at least 2. A length of 1 or less holds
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
                    if (cardInfo[card][3] != bs[pos++])
                        return false;
                    break;
                case 4:
                    if (bs[pos++] > animStep)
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
     * Looks for an op 1 operand equal to flag in the first learnedCount decorOverlays records,
     * skipping the two operands of op 2 and the one of op 4.
     */
    private final boolean hasEventFlag(int flag) {
        for (int n = 0; n < learnedCount; n++) {
            int pos = 1;
            while (pos < decorOverlays[n][0]) {
                switch (decorOverlays[n][pos++]) {
                    case 1:
                        if (decorOverlays[n][pos++] == flag)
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
                    readFully(stream, imageBuf, frameSize);
                    break;

                case 1:
                    animDataLen = stream.readInt();
                    readFully(stream, animBuf, animDataLen);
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
    private void decodeFrames(byte[] bs, int id, boolean alternate) {
        // PNG stores the width at offset 16 and the height at offset 20; each row starts with one
        // byte that is skipped, so width 3 turns f,a,b,c into f,c,b,a.
        if (bonusValues[id] == 0)
            bonusValues[id] = findChunkEnd(bs);
        int pos = bonusValues[id];
        int width = readIntBE(bs, 16);
        int height = readIntBE(bs, 20);
        for (int row = 0; row < height; row++) {
            pos++;
            int start = pos;
            for (int k = 0; k < width; k++)
                attrBuf[width - k - 1] = bs[pos++];
            System.arraycopy(attrBuf, 0, bs, start, width);
        }
        // The 8-byte block from the last 16 bytes is placed right after the last row; alternate
        // picks the second half of that block.
        int end = bonusValues[id] + (width + 1) * height;
        int src = frameSize - 16;
        if (alternate)
            src += 8;
        System.arraycopy(bs, src, bs, end, 8);
    }

    // Walks the PNG chunks from offset 33 until the IDAT chunk type (1229209940).
    private int findChunkEnd(byte[] bs) {
        // Offset 33 is the PNG signature plus the header chunk, and each skip is the chunk length
        // plus 4 for its CRC. The returned offset is 7 past the start of the found chunk's data,
        // where decodeFrames expects its first row.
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
            decodeFrames(bs, id, true);
        return Image.createImage(bs, 0, frameSize - 16);
    }

    /**
     * Returns the shared imageBuf, so a later load overwrites it; only ids below 7 with a nonzero
     * variant are patched.
     */
    private byte[] loadImageBytes(int id, int variant) {
        loadResource(new StringBuffer().append("/lpp_").append(id)
                .append(".png").toString(), 0);
        if (variant != 0 && id < 7)
            copyInto(imageBuf, animFrames2[id][variant],
                    animFrames2[id][variant].length);
        return imageBuf;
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
}
