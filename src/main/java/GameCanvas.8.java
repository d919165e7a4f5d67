/*
 * Loads the game's resources in numbered stages and renders text with a stroke-based font on a 176
 * by 220 canvas. loadStep handles stages 0 to 5 and fills the shared arrays: data tables, sound
 * players, map, units, bases and menus. A failure inside a stage silently ends that stage. Text
 * lives in two tables: entries (cellIndex, facingDirs, cellTarget) list row ids, and rows
 * (rowStart, glyphCapacities, codeBuf) hold byte codes that drawBytes turns into stroke glyphs,
 * spaces, palette colors and inline icons. Each measure method is the matching draw method called
 * with a null Graphics, so widths and drawing always agree.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    public int[] bitMasks = { 1, 1, 2, 2, 4, 4, 8, 8, 16, 16, 5, 6, 9, 10, 32, 64, 128, 256, 512, 1024 };
    public Menu bgLayer;
    public Menu actionMenu;
    public Menu bottomBar;
    public Menu fixMenu;
    public Menu shopMenu;
    public Menu battleMenu;
    public Menu battleMenu2;
    public Menu statusMenu;
    public Menu mapMenu;
    public Menu backMenu;
    public Menu infoMenu;
    public Menu nextMenu;
    public int cfx;
    public int ccy;
    public int cgx;
    public int cgy;
    public Unit[] units;
    public final byte[][] dist2 = new byte[8][2];
    public byte[] dataBuf;
    public int tot;
    public byte[][] btBlocks = new byte[0][];
    public Vector cardPool;
    public byte[][][] map;
    public byte colorObj1Tick = 1;
    public int gameState;
    public boolean soundOn;
    public boolean musicOn;
    public boolean vibrationOn;
    public Base[] bases;
    public int blinkTimer;
    public Image[] images;
    public Image img_map;
    public int baseX;
    public int cursorY;
    public int attackStatus;
    public short cardCount;
    public short[][][][] frameSets;
    public byte[][] buBlocks = new byte[10][];
    public short[] buBlockSizes = new short[10];
    public short[][][][] buFrames;
    public Image[] img_unit;
    public boolean loadingComplete;
    public boolean progressFrozen = false;
    public int unitX;
    public int unitY;
    public short[][][] btTables = new short[0][][];
    public byte[] btBytes = new byte[0];
    public int tx;
    public int ty;
    public boolean isAnimRunning;
    /**
     * RGB palette handed to loadTextResource in stage 2 and then read through pat by color control
     * codes 0 to 7.
     */
    public int[] textColors = { 16777215, 16776960, 16601425, 4521800, 10066329, 5341949, 12085244, 16748871, 2170137,
            11695415, 10502410 };
    public byte[][] tuBlocks = new byte[11][];
    public short[] tuBlockSizes = new short[11];
    private byte[] flagBuf;
    public boolean musicStarted;
    public boolean soundPlaying;
    /**
     * After stage 4, slots 0 to 11 hold WAV players and 12 and 13 hold MIDI players; the rest stay
     * null, so using them only raises exceptions that the callers swallow.
     */
    public Player[] players = new Player[16]; // music arrays 
    public int currentSound = 0;
    public int soundStart;
    public int ak_unused_placeholder_removed;
    /**
     * Gap in pixels between adjacent stroke glyphs, added by drawBytes and drawNumber only between
     * glyphs, never after the last one.
     */
    public int char_w = 1;
    /**
     * Start of each text entry's cells in cellTarget; facingDirs holds the cell count, and each
     * cell is a row id or -1 for an empty slot.
     */
    public short[] cellIndex;
    public short[] cellTarget;
    public byte[] facingDirs;
    /**
     * Start of each row's bytes in codeBuf; glyphCapacities holds the row length.
     */
    public short[] rowStart;
    public byte[] glyphCapacities;
    public byte[] codeBuf;
    /**
     * Byte that introduces a control code in a row, stored as the file's first byte minus one.
     */
    public byte codeMarker;
    public int[] pat;
    /**
     * Entry count read from the text file, not counting the spare entries; handLeft is the
     * matching row count.
     */
    public short handTop;
    public short handLeft;
    /**
     * Shared scratch buffer for digits; drawNumber and writeNumber clear it before each use.
     */
    public static StringBuffer logBuffer;
    /**
     * Offset of each glyph in glyphStrokes, where a stroke count byte is followed by two bytes per
     * stroke; descBuf holds each glyph's width.
     */
    public short[] glyphStrokeStarts;
    public byte[] glyphStrokes;
    public byte[] descBuf;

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
                    loadStartupData();
                    break;
                case 1: { // read the tables of /bt.d
                    loadImages();

                    // Format: a count of byte blocks, each a short length followed by its bytes;
                    // then a short count of single bytes; then a count of tables, each a count of
                    // rows, each row a short length followed by its short values.
                    DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/bt.d"));
                    short cnt = in.readShort();
                    btBlocks = new byte[cnt][];
                    for (int i = 0; i < cnt; i++) {
                        int size = in.readShort();
                        btBlocks[i] = new byte[size];
                        for (int j = 0; j < size; j++) {
                            btBlocks[i][j] = in.readByte();
                        }
                    }
                    cnt = in.readShort();
                    btBytes = new byte[cnt];
                    for (int i = 0; i < cnt; i++) {
                        btBytes[i] = in.readByte();
                    }
                    cnt = in.readShort();
                    btTables = new short[cnt][][];
                    for (int i = 0; i < cnt; i++) {
                        int size1 = in.readShort();
                        btTables[i] = new short[size1][];
                        for (int j = 0; j < size1; j++) {
                            int size2 = in.readShort();
                            btTables[i][j] = new short[size2];
                            for (int k = 0; k < size2; k++) {
                                btTables[i][j][k] = in.readShort();
                            }
                        }
                    }
                    in.close();
                    break;
                }
                case 2: { // load texts.res and write the version into a text row
                    // Uses palette textColors and icon images from index 71, with two spare
                    // entries of 30 cells and 40 spare rows of 30 bytes, so codeBuf grows by 1200
                    // bytes and cellTarget by 60 cells.
                    loadTextResource("/texts.res", 71, textColors, 2, 40);
                    String cv = ((MIDlet) GM.instance).getAppProperty("MIDlet-Version");
                    // The version goes into the row named by cell 5 of entry 282, starting at byte
                    // 2 and ending with 126, the byte at which drawBytes stops.
                    writeGlyphText(cv, 282, 5, 2, (byte) 126);
                    break;
                }
                case 3: { // load tu.dat, bu.dat and bu.frm
                    flagBuf = new byte[19];
                    initBuffers();
                    DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/tu.dat"));
                    for (int i = 0; i < 11; i++) {
                        tuBlocks[i] = readBlock(in);
                        // Each block's size is taken from cardCount as it stands after readBlock
                        // returns.
                        tuBlockSizes[i] = cardCount;
                    }
                    in.close();
                    img_unit = new Image[2];
                    in = new DataInputStream(getClass().getResourceAsStream("/bu.dat"));
                    for (int i = 0; i < 10; i++) {
                        buBlocks[i] = readBlock(in);
                        buBlockSizes[i] = cardCount;
                    }
                    in.close();
                    frameSets = new short[2][][][];
                    buFrames = loadFrames("/bu.frm");
                    img_map = null;
                    img_map = loadImage(1);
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
                case 5: { // create map, units, bases and menus
                    // A 20 by 20 grid with four bytes per cell.
                    map = new byte[20][20][4];
                    cardPool = new Vector(20);
                    units = new Unit[40];
                    dataBuf = new byte[10];
                    tot = 0;
                    for (int i = 39; i >= 0; i--) {
                        units[i] = new Unit();
                    }
                    bases = new Base[3];
                    bases[0] = new Base(0);
                    // Base 0 is a plain Base; bases 1 and 2 are AutoBase instances.
                    bases[1] = new AutoBase(1);
                    bases[2] = new AutoBase(2);
                    initLists();
                    actionMenu = new Menu(7, 205);
                    fixMenu = new Menu(7, 212);
                    bgLayer = new Menu(8, 219);
                    shopMenu = new Menu(3, 227);
                    battleMenu = new Menu(2, 230);
                    bottomBar = new Menu(3);
                    statusMenu = new Menu(8, 234);
                    battleMenu2 = new Menu(2, 232);
                    mapMenu = new Menu(8, 242);
                    backMenu = new Menu(5, 250);
                    infoMenu = new Menu(13, 35);
                    infoMenu.count = 10;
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
     * count of 1 plays the sound once until playMusic sets another count. Exceptions propagate to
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
        musicStarted = false;
        try {
            // Exceptions, including one from a null slot, are ignored.
            players[currentSound].stop();
        } catch (Exception e) {
        }
    }

    /**
     * Plays player id from its start, stopping the current player first. Does nothing when sound
     * is off, id is negative or soundPlaying is already set. soundPlaying becomes true only if
     * start succeeds.
     */
    private void playMusic(int id, int loopTimes) {
        if (!soundOn || soundPlaying || id < 0) {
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
            soundPlaying = true;
        } catch (Exception e) {
        }
    }

    private void playMusicOnce(int id, int loopTimes) {
        // musicStarted must be set after the call because playMusic's stopMusic clears it. It is
        // set even when playMusic returned early, and later calls stay blocked until stopMusic
        // runs.
        if (!musicStarted && musicOn) {
            playMusic(id, loopTimes);
            musicStarted = true;
        }
    }

    private void vibrate2() {
        if (vibrationOn) {
            try {
                // Vibrates for 350 milliseconds; failures are ignored.
                Display.getDisplay(GM.instance).vibrate(350);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Records the menu to show next, with its position in cfx and ccy.
     */
    private void setLevel(Menu nextMenu, int x, int y) {
        this.nextMenu = nextMenu;
        cfx = x;
        ccy = y;
    }

    private static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        // Covers a 176 by 220 area from the origin.
        g.fillRect(0, 0, 176, 220);
    }

    /**
     * Sets the palette, the first icon image index and the digit buffer. It then reads rows and
     * entries from file and stroke glyphs from /fnt. chinarMgr is the number of spare 30-cell
     * entries and nilRowMgr the number of spare 30-byte rows.
     */
    private void loadTextResource(String file, int soundId, int[] colors, int chinarMgr, int nilRowMgr) throws Exception {
        pat = colors;
        soundStart = soundId;
        logBuffer = new StringBuffer(10);   //init string buf
        loadFontData(file, chinarMgr, nilRowMgr);
        loadFont();
    }

    private void loadFontData(String file, int extraEntries, int extraRows) throws Exception {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(file));
        codeMarker = (byte) (in.readByte() - 1);
        int rowBytes = in.readShort();
        int cellCount = in.readShort();
        handLeft = in.readShort();
        int rowCount = handLeft + extraRows;
        // Spare rows get 30 bytes each, placed after the file's rowBytes bytes.
        codeBuf = new byte[rowBytes + extraRows * 30];
        rowStart = new short[rowCount];
        glyphCapacities = new byte[rowCount];
        short idx = 0;

        int row;
        for (row = 0; row < handLeft; row++) {
            rowStart[row] = idx;
            glyphCapacities[row] = in.readByte();
            for (int i = 0; i < glyphCapacities[row]; i++) {
                codeBuf[idx] = in.readByte();
                idx++;
            }
        }
        // empty rows of 30 bytes for text written at run time
        for (; row < handLeft + extraRows; row++) {
            rowStart[row] = idx;
            glyphCapacities[row] = 30;
            idx += 30;
        }
        // Entries follow: a short count, then for each entry a byte cell count and that many short
        // row ids.
        handTop = in.readShort();
        int additional_space = handTop + extraEntries;
        cellIndex = new short[additional_space];
        facingDirs = new byte[additional_space];
        cellTarget = new short[cellCount + (extraEntries * 30)];
        short adj_idx = 0;
        int entry;
        for (entry = 0; entry < handTop; entry++) {
            cellIndex[entry] = adj_idx;
            facingDirs[entry] = (byte) (0xff & in.readByte());
            for (int i = 0; i < facingDirs[entry]; i++) {
                cellTarget[adj_idx] = in.readShort();
                adj_idx++;
            }
        }
        // empty entries of 30 cells, marked with -1
        for (; entry < handTop + extraEntries; entry++) {
            cellIndex[entry] = adj_idx;
            facingDirs[entry] = (byte) 30;
            for (int i = 0; i < facingDirs[entry]; i++) {
                cellTarget[adj_idx] = -1;
                adj_idx++;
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
            descBuf = new byte[glyphCount];
            glyphStrokes = new byte[strokeBytes];
            glyphStrokeStarts = new short[glyphCount];
            short idx = 0;
            for (int i = 0; i < glyphCount; i++) {
                glyphStrokeStarts[i] = idx;
                int packed = 0xFF & in.readByte();
                descBuf[i] = (byte) ((packed & 15) + 1);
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
     * Width of one row from byte offset char_keep; negative ids, which mark empty cells, measure
     * zero.
     */
    private int measureGlyph(int glyphId, int char_keep) {
        if (glyphId < 0) {
            return 0;
        }
        return drawGlyph(null, glyphId, char_keep, 0, 0);
    }

    private int measureCharDefault(int index) { // width of a whole text entry
        return measureChars(index, 0, facingDirs[index]);
    }

    /**
     * Width of cells currPos up to but excluding nextchar; flag 4 keeps drawTextRun from measuring
     * again.
     */
    private int measureChars(int index, int currPos, int nextchar) {
        return drawTextRun(null, index, currPos, 0, 0, nextchar, 0, 0, 4);
    }

    /**
     * Draws cells begin to len-1 of an entry on one line and returns the width. p5 is a start
     * offset applied only to the first drawn row. Unless flag 4 is set, the run is measured first
     * so that flag 8 ends it at drawX and flag 1 centers it on drawX. With a null Graphics nothing
     * is drawn.
     */
    private int drawTextRun(Graphics g, int index, int begin, int color, int p5, int len, int drawX, int drawY, int f) {
        int width = 0; // total width of the run
        int offsetX = 0;
        if ((f & 4) == 0) {           // flag 4 skips alignment
            width = measureChars(index, begin, len);
            if ((f & 8) != 0) {       // right aligned
                offsetX = width;
            } else if ((f & 1) != 0) { // centered
                offsetX = width / 2 + 1;
            }
        }
        if (g != null) {
            g.setColor(color);
        }
        int currWidth = 0;
        int startX = 0;
        for (int i = begin; i < len; i++) {
            if (cellTarget[cellIndex[index] + i] >= 0) { // skip empty cells
                // Rows are separated by 4 pixels, added only after something has been placed.
                if (currWidth > 0) {
                    currWidth += 4;
                }
                int charwidth = drawGlyph(g, cellTarget[cellIndex[index] + i], p5, drawX + currWidth - offsetX, drawY);
                // A zero-width row after the first gives back its gap, so empty rows leave no
                // double space.
                if (charwidth <= 0 && i != begin) {
                    currWidth -= 4;
                }
                currWidth += charwidth;
                p5 = 0;
            }
        }
        return currWidth;
    }

    /**
     * Draws row glyphId from offset char_keep to the end of its capacity.
     */
    private int drawGlyph(Graphics g, int glyphId, int char_keep, int drawX, int drawY) {
        return drawBytes(g, codeBuf, rowStart[glyphId] + char_keep,
                rowStart[glyphId] + glyphCapacities[glyphId], drawX, drawY);
    }

    /**
     * Walks the row bytes left to right and returns the pixel width. 0x7f is a 4-pixel space;
     * codeMarker followed by a code below 8 picks palette color pat[code]; codeMarker followed by
     * 8 to 13 draws a 12-pixel icon; 0x7e ends the text; any other byte is a stroke glyph id.
     * Control codes of 14 and above, and a marker in the last position, add nothing.
     */
    private int drawBytes(Graphics g, byte[] bytes, int from, int to, int drawX, int drawY) {
        int width = 0;
        for (int i = from; i < to; i++) {
            byte code;
            if ((code = bytes[i]) == 0x7f) {  // space
                width += 4;
            } else if (code == codeMarker) {     // control code follows
                if (i + 1 < to) {
                    code = bytes[++i];
                    if (code < 8) {
                        if (g != null) {
                            g.setColor(pat[code]); // set color from the palette
                        }
                    } else if (code < 14) {
                        if (g != null) {
                            int clipX = g.getClipX();
                            int clipY = g.getClipY();
                            int wid = g.getClipWidth();
                            int height = g.getClipHeight();
                            // The clip limits the icon to a 24 by 24 box at the pen position and
                            // is restored afterwards, so later drawing is unaffected.
                            g.setClip(drawX + width, drawY + (0), 24, 24);
                            // Code 8 maps to images[soundStart] and 13 to images[soundStart + 5];
                            // anchor 20 is TOP|LEFT.
                            g.drawImage(images[soundStart + (code - 8)], drawX + width, drawY - 1 + (0), 20);
                            g.setClip(clipX, clipY, wid, height);
                        }
                        width += 12;   // inline icon
                    }
                }
            } else {
                if (code == 0x7e) {    // end of text
                    return width;
                }
                // The char_w gap goes only between glyphs.
                if (width > 0) {
                    width += char_w;
                }
                width += drawStrokeGlyph(g, drawX + width, drawY, code);
            }
        }
        return width;
    }
    
    private int glyphWidth(int glyph) {
        return descBuf[glyph];
    }

    // stroke bytes: x << 4 | y, then len << 1 | vertical
    private int drawStrokeGlyph(Graphics g, int drawX, int drawY, int glyph) {
        // Glyph 127 is a fixed 4-pixel space. Each stroke is a 1-pixel line len+1 long; for
        // example, bytes 0x23 and 0x05 draw a vertical line of 3 pixels at offset (2, 3). With a
        // null Graphics only the width from descBuf is returned.
        if (glyph == 127) {
            return 4;
        }
        if (g != null) {
            for (int i = 0; i < glyphStrokes[glyphStrokeStarts[glyph]]; i++) {
                int x = (0xff & (int) glyphStrokes[glyphStrokeStarts[glyph] + (i << 1) + 1]) >> 4;
                int y = (int) glyphStrokes[glyphStrokeStarts[glyph] + (i << 1) + 1] & 0xf;
                int len = glyphStrokes[glyphStrokeStarts[glyph] + (i << 1) + 2] >> 1;
                if ((glyphStrokes[glyphStrokeStarts[glyph] + (i << 1) + 2] & 1) == 0) {
                    g.fillRect(drawX + x, drawY + y, len + 1, 1);
                } else {
                    g.fillRect(drawX + x, drawY + y, 1, len + 1);
                }
            }
        }
        return descBuf[glyph];
    }

    /**
     * Draws a whole entry at one position; align takes drawTextRun's flags 1, 4 and 8.
     */
    private int drawTextCentered(Graphics g, int index, int drawPosX, int drawPosY, int align, int color) {
        return drawTextRun(g, index, 0, color, 0, facingDirs[index], drawPosX, drawPosY, align);
    }

    /**
     * Draws the absolute value of score with digit glyphs 0 to 9. When neg is set, the digits
     * follow glyph 11 for a negative score or glyph 10 otherwise. Align 8 ends the number at xPos,
     * 1 centers it and 4 skips measuring. For -25 the measured width is width(11) + width(2) +
     * width(5) + 2 * char_w. Returns the drawn width without the trailing gap.
     */
    private int drawNumber(Graphics g, int score, int xPos, int y, int align, boolean neg, int color) {
        logBuffer.delete(0, logBuffer.length());
        logBuffer.append(String.valueOf(Math.abs(score)));
        int signCode = 10;
        if (score < 0) {
            signCode = 11;
        }
        int currX = 0, minusX = 0;
        if (align != 4) {
            if (neg) {
                currX = glyphWidth(signCode) + char_w; // room for the sign glyph
            }
            for (int i = 0; i < logBuffer.length(); i++) {
                // Digit characters map straight to glyph ids by subtracting '0'.
                currX += glyphWidth(logBuffer.charAt(i) - '0') + char_w;
            }
            currX = currX - char_w;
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
            currX = 0 + drawStrokeGlyph(g, xPos + 0 - minusX, y, signCode);
            currX += char_w;
        }
        for (int i = 0; i < logBuffer.length(); i++) {
            currX += drawStrokeGlyph(g, xPos + currX - minusX, y, logBuffer.charAt(i) - '0');
            currX += char_w; //next char
        }
        return currX - char_w;
    }

    /**
     * Returns the palette color set by the last color code in row i, or -1 if the row sets none.
     */
    private int findGlyphColor(int i) {
        short start = rowStart[i];
        short len = glyphCapacities[i];
        for (int i2 = len - 1; i2 >= 0; i2--) {
            // last color code in the row
            if (codeBuf[start + i2] == codeMarker && i2 + 1 < len && codeBuf[(start + i2) + 1] < 8) {
                return pat[codeBuf[(start + i2) + 1]];
            }
        }
        return -1;
    }

    /**
     * Draws an entry from cell xpos_begin, wrapped to width wd with one line every 12 pixels. Once
     * the next line would pass height, it returns the cell where drawing stopped, so callers can
     * page through long text; it returns -1 when the entry is finished. With height 24, lines go
     * at 0, 12 and 24, and a fourth line stops it.
     */
    private short drawWrapped(Graphics g, int index, int xpos_begin, int drawX, int drawY, int wd, int height, int align, int color) {
        int color2 = -1;
        int lineY = 0;
        // When resuming mid-entry, the color comes from the last color code in earlier cells, so
        // each page keeps the color its text had.
        for (int p1 = xpos_begin - 1; p1 >= 0; p1--) {
            if ((color2 = findGlyphColor(cellTarget[cellIndex[index] + p1])) >= 0) {
                color = color2;
                break;
            }
        }
        if (g != null) {
            g.setColor(color);
        }
        int lineColor = 16777215;
        int next_char;
        do {
            if (lineY > height) {
                return (short) xpos_begin;
            }
            next_char = fitChars(index, xpos_begin, wd);    // end of the wrapped line
            if (g != null) {
                // Each line starts in the color the previous line ended with, since color codes
                // change the Graphics color while drawing.
                lineColor = g.getColor();
            }
            drawTextRun(g, index, xpos_begin, lineColor, 0, next_char, drawX, drawY + lineY, align);
            xpos_begin = next_char;
            lineY += 12;
        } while (next_char < facingDirs[index]);
        return -1;
    }

    /**
     * Adds row widths with 4-pixel gaps and stops before the row that would pass wd. With wd 40
     * and widths 20, 12 and 10, the sums are 20, 36 and then 50, so the line holds two cells. If
     * the first row alone is too wide, the result equals xpos_begin.
     */
    private int fitChars(int index, int xpos_begin, int wd) { // returns where the next line begins
        int currWidth = 0;
        int nextchar = xpos_begin;
        while (nextchar < facingDirs[index]) {
            if (nextchar != xpos_begin) {
                currWidth += 4;
            }
            currWidth += measureGlyph(cellTarget[cellIndex[index] + nextchar], 0);
            if (currWidth > wd) {
                break;
            }
            if (nextchar > xpos_begin && cellTarget[cellIndex[index] + nextchar - 1] >= 0) {
                short prev = cellTarget[(cellIndex[index] + nextchar) - 1];
                // a row ending in the control marker forces a line break
                if (codeBuf[rowStart[prev] + glyphCapacities[prev] - 1] == codeMarker) {
                    return nextchar;
                }
            }
            nextchar++;
        }
        return nextchar;
    }

    /**
     * Counts the wrapped lines of an entry at width wd, stopping when fitChars makes no progress,
     * so a row wider than wd ends the count early.
     */
    private int countLines(int index, int wd) {
        int lines = 0;
        int pos = 0;
        int prev = 0;
        while (pos < facingDirs[index] && (pos = fitChars(index, pos, wd)) != prev) {
            prev = pos;
            lines++;
        }
        return lines;
    }

    /**
     * Writes score's digits as glyph codes 0 to 9 into row index from offset, then the byte val.
     * When bUnsigned is true, a sign code comes first: 11 for a negative score, 10 otherwise.
     * Digits past the row capacity are dropped, but the return value still counts the sign, all
     * digits and val. For -37 with the sign at offset 2, bytes 2 to 5 are filled and 4 is
     * returned.
     */
    private int writeNumber(int index, int offset, int score, boolean bUnsigned, byte val) {
        int k = 0;
        short basePos = rowStart[index];
        if (bUnsigned) {
            if (score < 0) {
                codeBuf[basePos + offset] = 0xb;
            } else {
                codeBuf[basePos + offset] = 0xa;
            }
            offset++;
        }
        logBuffer.delete(0, logBuffer.length());
        logBuffer.append(Math.abs(score));
        while (k < logBuffer.length() && offset + k < glyphCapacities[index]) { //是否超过能写的最大值
            codeBuf[basePos + offset + k] = (byte) (logBuffer.charAt(k) - 48);
            k++;
        }
        codeBuf[basePos + offset + k] = val;
        return (bUnsigned ? 1 : 0) + logBuffer.length() + 1;
    }

    /**
     * Joins the full bytes of each row listed in entry index into row cellIndexToFill from offset,
     * separated by 0x7f spaces and cut at the target's capacity. The final termination byte
     * overwrites the last space. Rows of 3 and 2 bytes at offset 0 fill bytes 0 to 5 and put
     * termination at 6, returning 7, the position after it.
     */
    private int fillGlyphRow(int index, int cellIndexToFill, int offset, byte termination) {
        int i = -1;
        for (int k = 0; k < facingDirs[index]; k++) {
            short src = cellTarget[cellIndex[index] + k];
            // i holds the previous row's length, so the offset moves past that row and its space;
            // starting i at -1 makes the first step zero.
            offset += i + 1;
            for (i = 0x0; i < glyphCapacities[src] && offset + i < glyphCapacities[cellIndexToFill]; i++) {
                codeBuf[rowStart[cellIndexToFill] + offset + i] = codeBuf[rowStart[src] + i];
            }
            codeBuf[rowStart[cellIndexToFill] + offset + i] = 0x7f;
        }
        codeBuf[rowStart[cellIndexToFill] + offset + i] = termination;
        return offset + i + 1;
    }

    /**
     * Copies src's row ids into dest's cells up to the shorter length and marks the rest of dest
     * empty with -1.
     */
    private void copyGlyph(int src, int dest) {
        int run_now = 0;
        for (run_now = 0; run_now < facingDirs[src] && run_now < facingDirs[dest]; run_now++) {
            cellTarget[cellIndex[dest] + run_now] = cellTarget[cellIndex[src] + run_now];
        }
        for (; run_now < facingDirs[dest]; run_now++) {
            cellTarget[cellIndex[dest] + run_now] = -1;
        }
    }

    /**
     * Writes the byte len drawY times into row index from position drawX, then writes font after
     * them. Reaching the row capacity returns before font is written. With drawX 2 and drawY 3,
     * bytes 2 to 4 get len and byte 5 gets font.
     */
    private void fillGlyphSpan(int index, byte len, int drawX, int drawY, byte font) {
        int i = 0;
        while (i < drawY) {
            if (drawX + i >= glyphCapacities[index]) {
                return;
            }
            codeBuf[rowStart[index] + drawX + i] = len;
            i++;
        }
        codeBuf[rowStart[index] + drawX + i] = font;
    }

    /**
     * Writes str into the row named by cell xpos of entry index, starting at byte xpos2. Digits
     * become glyph codes 0 to 9 and every other character becomes code 0x32, then finalFont
     * follows. At most the row's capacity minus one characters are taken.
     */
    private void writeGlyphText(String str, int index, int xpos, int xpos2, byte finalFont) {
        byte moveLength = 0x32;
        int i = 0;
        short i2 = cellTarget[cellIndex[index] + xpos];
        while (i < str.length() && i < glyphCapacities[i2] - 1) {
            char c0 = str.charAt(i);
            if (c0 >= '0' && c0 <= '9') {
                moveLength = (byte) (c0 - '0');
            } else {
                moveLength = 0x32; // characters other than digits
            }
            codeBuf[rowStart[i2] + xpos2 + i] = moveLength;
            i++;
        }
        codeBuf[rowStart[i2] + xpos2 + i] = finalFont;
    }
}
