/*
 * Loads the canvas's image, palette and bitmap resources, draws a 6-pixel-per-cell minimap and the
 * info panels for the cell under the cursor, keeps dialog and text-box state, and stores options
 * and games in RMS record stores. Saving runs openForWrite, which recreates the store, then
 * writeCommon and, for a game save, writeGameState, then closeWrite; loading mirrors this with
 * openForRead, readCommon, readGameState and closeRead, so the two sides must keep the same field
 * order. The store stays open in recordStore between each open and close call. Slot numbers and
 * the 19 cleared flags connect options, saves and the backup copy.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
	public int[] bitMasks = new int[] { 1, 1, 2, 2, 4, 4, 8, 8, 16, 16, 5, 6, 9, 10, 32, 64, 128, 256, 512, 1024 };
	public static long clockMillis;
	public Widget menuWidget;
	public Widget listWidget;
	public Widget infoWidget;
	public Widget statusWidget;
	public Widget dialogWidget;
	public Widget popupWidget;
	public Widget hintWidget;
	public int cursorCol2;
	public final byte[][] slotPairs = new byte[10][2];
	public int cursorRow;
	public Unit[] units;
	public final byte[][] stepPairs = new byte[8][2];
	public Unit activeTile;
	public byte[][] itemTypes = new byte[0][];
	public Vector cardPool;
	public final Vector bagItems = new Vector();
	/**
	 * One row per card: drawBoard reads index 2 as the card type, where 10 is drawn grey with no
	 * border, and index 3 as the side that picks the border colour. Only the first cardCount rows
	 * have index 3 saved.
	 */
	public final byte[][] cardInfo = new byte[20][4];
	public static int cardCount;
	/**
	 * Indexed [col][row][layer]: layer 0 is a terrain byte, layer 1 a unit index and layer 2 a
	 * card index, with -1 in layers 1 and 2 meaning empty.
	 */
	public byte[][][] mapCells;
	/**
	 * Indexed by the terrain category from getTerrainCategory, so categories run 0..9; column 0 is
	 * shown as the first value in the info panel.
	 */
	public final byte[][] actionTable = new byte[][] { { 0, 1 }, { -1, 2 }, { 3, 3 }, { 0, 1 }, { 0, 127 }, { 0, 1 },
			{ 0, 1 }, { 1, 2 }, { 0, 127 }, { 0, 127 } };
	public byte pendingCommand;
	public int currentSlot;
	/**
	 * Slots are saved in the options as single bytes and read back through a byte cast, so -1
	 * survives a round trip: it is written as 255 and cast back to -1.
	 */
	public int gameSlot;
	public int backupSlot;
	public int playSlot;
	public short screenState;
	public short continueState;
	public int progress;
	public boolean soundEnabled;
	public boolean musicEnabled;
	public boolean hintsEnabled;
	public boolean canLaunch;
	public Panel[] squads;
	public int turn;
	public Image[] images;
	public int cameraX;
	public int gridX;
	public int cursorX;
	public int cursorY;
	public short mapWidth;
	public short mapHeight;
	public int turnTextRow;
	public int statsTextRow;
	public long actionTime;
	public int battleRound;
	public int attackCount;
	public int battleTarget;
	public int menuIndex;
	public short[][] sideStats = new short[2][6];
	public int activeSide;
	public int tickCount;
	public Vector[] learnLists = new Vector[10];
	public Vector[] buyLists = new Vector[10];
	public int chainLength;
	public short[][][] layerData = new short[0][][];
	public short gold = 0;
	public int focusedCard;
	public byte cancelCode;
	public int[] palette = new int[] { 16777215, 16776960, 16601425, 4521800, 10066329, 5341949, 12085244, 16748871,
			2170137, 11695415, 10502410 };
	/**
	 * Indexed [side 0..6][variant 0..2] and filled from bu.plt by loadImages, one fresh array per
	 * entry.
	 */
	public byte[][][] unitPalettes = new byte[7][3][];
	/**
	 * Holds one image chunk; Image.createImage decodes the first frameSize bytes of it.
	 */
	private byte[] imageBuf = new byte[12300];
	private static int frameSize;
	/**
	 * Receives the mode-1 chunks in loadImages and is released once the palettes have been copied
	 * out of it.
	 */
	private byte[] animBuf = new byte[130];
	private static int animDataLen;
	private int infoTitle;
	private int infoSecondValue;
	private int infoFirstValue;
	private int infoPanelX;
	private int unitPanelX;
	/**
	 * 19 entries, one per code 500..518 at index code - 500; 1 means cleared. Saved with every
	 * game.
	 */
	private byte[] clearedFlags;
	private short lastCode;
	private static short pendingState;
	public String saveName;
	public RecordStore recordStore;
	public short scrollPos;
	public short scrollTarget;
	public short maxScroll;
	public short scrollOffset;
	public short textStart;
	public short textWidth;
	public short textHeight;
	public short textId;
	public short dialogType;
	/**
	 * -1 means closeDialog resumes screenState instead of switching to a new state.
	 */
	private short nextState = -1;
	public int dialogText;
	public int dialogArg;
	public int dialogHalfHeight;
	public short confirmState;
	public short cancelState;
	public int leftSoftKey = -1;
	public int rightSoftKey = -1;
	/**
	 * 22x22 pixel arrays, 484 entries, built in loadBitmaps; each pixel sits at i + j * 22.
	 */
	public int[] shadeOverlay;
	public int[] blueOverlay;
	public int[] redOverlay;
	public Player[] players = new Player[16];
	/**
	 * Offset in codeBuf where each text row begins; updateItemSlot writes at rowStart[row] +
	 * position.
	 */
	public short[] rowStart;
	public byte[] codeBuf;
	public static StringBuffer textBuffer;

	/**
	 * tu.png holds 10 base chunks; each of the first 7 is followed by two variant chunks that are
	 * combined with the base still held in imageBuf. That gives 10 + 7 * 2 = 24 images in
	 * images[81..104]. bu.plt then supplies 7 * 3 = 21 palettes.
	 */
	private void loadImages() throws IOException {
		DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/tu.png"));
		int index = 81;

		// the first seven base images are each followed by two palette variants
		for(int image = 0; image < 10; ++image) {
			readChunk(stream, 0);
			this.images[index++] = Image.createImage(this.imageBuf, 0, frameSize);
			if(image < 7) {
				for(int variant = 1; variant < 3; ++variant) {
					readChunk(stream, 1);
					// A variant must be built before the next base chunk is read, because that
					// read replaces the base data in imageBuf.
					copyInto(this.imageBuf, this.animBuf, animDataLen);
					this.images[index++] = Image.createImage(this.imageBuf, 0, frameSize);
				}
			}
		}

		stream.close();
		DataInputStream paletteStream = new DataInputStream(this.getClass().getResourceAsStream("/bu.plt"));

		for(int side = 0; side < 7; ++side) {
			for(int variant = 0; variant < 3; ++variant) {
				readChunk(paletteStream, 1);
				// A fresh array for each palette, because animBuf is overwritten by the next
				// chunk.
				this.unitPalettes[side][variant] = new byte[animDataLen];
				System.arraycopy(this.animBuf, 0, this.unitPalettes[side][variant], 0, animDataLen);
			}
		}

		paletteStream.close();
		this.animBuf = null;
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
	 * Used for card pool items, whose length is set by the array that createItem returns.
	 */
	private void readExact(DataInputStream dataInputStream, byte[] bs) throws IOException {
		readFully(dataInputStream, bs, bs.length);
	}

	/**
	 * Centres the map on the 176x220 screen. Example: mapWidth 20 gives startX = (176 - 120) / 2 =
	 * 28.
	 */
	private final void drawBoard(Graphics g) {
		int startX = (176 - 6 * this.mapWidth) / 2;
		int startY = (220 - 6 * this.mapHeight) / 2;

		// The frame sits one pixel outside the filled area on every side.
		drawSelectionFrame(g, startX - 1, startY - 1, 6 * this.mapWidth + 1, 6 * this.mapHeight + 1);
		g.setColor(6579200);
		g.fillRect(startX, startY, 6 * this.mapWidth, 6 * this.mapHeight);

		// Flips every 500 ms, so unit markers alternate between a bright and a dark shade of their
		// side colour.
		boolean blinkOn = clockMillis / 500L % 2L == 1L;
		int terrainColor = 1;
		// a colour of 1 means "draw nothing"
		int unitColor = 1;
		int px = startX;

		for(int col = 0; col < this.mapWidth; ++col) {
			int py = startY;

			for(int row = 0; row < this.mapHeight; ++row) {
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
					if(this.cardInfo[cardIdx][2] == 10) {
						terrainColor = 11184810;
						cardBorderColor = 1;
					} else {
						switch(this.cardInfo[cardIdx][3]) {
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
	 * Draws the 52x30 terrain or card panel at infoPanelX, with the values set by updateCursor. A
	 * value of zero is shown as text 204 instead of a number. The unit panel appears only when
	 * focusedCard is not -1.
	 */
	private void drawPanel(Graphics g) {
		drawSelectionFrame(g, this.infoPanelX, 170, 52, 30);
		drawTextCentered(g, this.infoTitle, this.infoPanelX + 26, 171, 1, 16777215);
		// infoPanelX is shifted only for the two value rows and shifted back afterwards, because
		// the field persists between frames; the two changes must stay paired.
		this.infoPanelX += 6;
		drawTextCentered(g, 202, this.infoPanelX + 3, 180, 4, 16777215);
		if(this.infoFirstValue != 0) {
			drawNumber(g, this.infoFirstValue, this.infoPanelX + 30, 180, 4, true, this.palette[1]);
		} else {
			drawTextCentered(g, 204, this.infoPanelX + 30, 180, 4, 16777215);
		}

		drawTextCentered(g, 203, this.infoPanelX + 3, 189, 4, 16777215);
		if(this.infoSecondValue != 0) {
			drawNumber(g, this.infoSecondValue, this.infoPanelX + 30, 189, 4, true, this.palette[1]);
		} else {
			drawTextCentered(g, 204, this.infoPanelX + 30, 189, 4, 16777215);
		}

		this.infoPanelX -= 6;
		if(this.focusedCard >= 0) {
			drawSelectionFrame(g, this.unitPanelX, 5, 60, 22);
			drawTextCentered(g, this.units[this.focusedCard].iconIndex(), this.unitPanelX + 30, 6, 1, 16777215);
			// The clip is reset to the full screen before the item is drawn and again at the end.
			g.setClip(0, 0, 176, 220);
			this.drawSelectedItem(g, this.focusedCard, this.unitPanelX + 5, 15);
		}

		g.setClip(0, 0, 176, 220);
	}

	private void drawSelectedItem(Graphics g, int unitIndex, int x, int y) {
		this.updateItemSlot(unitIndex);
		g.drawImage(this.images[71], x, y, 20);
		g.setColor(this.palette[0]);
		// Centres the stats row 25 pixels to the right of x by subtracting half its measured
		// width.
		drawGlyph(g, this.statsTextRow, 0, x + 25 - measureGlyph(this.statsTextRow, 0) / 2, y);
	}

	// Writes two of the unit's values into the stats text row, separated by glyph 54
	private void updateItemSlot(int unitIndex) {
		int pos = writeNumber(this.statsTextRow, 0, this.units[unitIndex].stats[22], false, (byte)126);
		// The cell just before the returned position becomes the separator, and the second number
		// is written starting at that returned position.
		this.codeBuf[this.rowStart[this.statsTextRow] + pos - 1] = 54;
		writeNumber(this.statsTextRow, pos, this.units[unitIndex].stats[27], false, (byte)126);
	}

	/**
	 * A card on the cell supplies its template's columns 1, 4 and 5; otherwise the terrain
	 * category does. Example: category 2 gives title 195 and first value actionTable[2][0] = 3.
	 */
	private void updateCursor() {
		int col = pixelToCell(this.cursorX);
		int row = pixelToCellIndex(this.cursorY);
		byte cardIdx;

		if((cardIdx = this.mapCells[col][row][2]) != -1) {
			byte cardType = this.cardInfo[cardIdx][2];
			this.infoTitle = this.unitTemplates[cardType][1];
			this.infoFirstValue = this.unitTemplates[cardType][4];
			this.infoSecondValue = this.unitTemplates[cardType][5];
		} else {
			int terrain = getTerrainCategory(col, row);
			this.infoTitle = terrain + 193;
			this.infoFirstValue = this.actionTable[terrain][0];
			this.infoSecondValue = 0;
		}

		// -1 when the cell holds no unit, which hides the unit panel.
		this.focusedCard = this.mapCells[col][row][1];
		// keep the panels on the side away from the cursor
		if(this.cursorX - this.gridX + 11 > 88) {
			this.unitPanelX = 7;
			this.infoPanelX = 7;
			return;
		}

		this.infoPanelX = 116;
		this.unitPanelX = 108;
	}

	/**
	 * Returns true only the first time a code in 500..518 is marked; lastCode keeps the index, or
	 * -1 for an invalid code.
	 */
	private final boolean markCleared(short code) {
		if((this.lastCode = toIndex(code)) == -1) {
			return false;
		}

		if(this.clearedFlags[this.lastCode] == 1) {
			return false;
		}

		this.clearedFlags[this.lastCode] = 1;
		return true;
	}

	/**
	 * True only for a valid code that is not yet cleared, and only while canLaunch is set.
	 */
	private final boolean canClear(short code) {
		short index;
		if((index = toIndex(code)) == -1) {
			return false;
		}

		if(this.canLaunch && this.clearedFlags[index] == 0) {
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
	private void setPending(int messageId, short state) {
		pendingState = state;
		if(messageId == -1) {
			this.changeState((short)497);
			return;
		}

		this.showConfirm(messageId, (short)497, pendingState);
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
	 * store on first run, restores every default and clears the cleared flags.
	 */
	private void loadOptions() {
		ByteArrayInputStream stream = null;
		try {
			stream = this.openForRead("OpSt");
			this.soundEnabled = stream.read() > 0;
			this.musicEnabled = stream.read() > 0;
			this.canLaunch = stream.read() > 0;
			this.gameSlot = (byte)stream.read();
			this.playSlot = (byte)stream.read();
			this.backupSlot = (byte)stream.read();
			this.hintsEnabled = stream.read() > 0;
		} catch(Exception ex) {
			this.soundEnabled = true;
			this.musicEnabled = true;
			this.hintsEnabled = true;
			this.canLaunch = true;
			this.backupSlot = -1;
			this.playSlot = -1;
			this.gameSlot = -1;
			for(int i = 0; i < 19; ++i) {
				this.clearedFlags[i] = 0;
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
			stream.write(this.canLaunch ? 1 : 0);
			stream.write(this.gameSlot);
			stream.write(this.playSlot);
			stream.write(this.backupSlot);
			stream.write(this.hintsEnabled ? 1 : 0);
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
		resetState();
		int i = 39;
		try {
			for(; i >= 0; --i) {
				this.units[i].setStatus((short)3);
			}

			if(playerSave) {
				this.saveName = "PlSt";
				this.currentSlot = this.playSlot;
			} else {
				this.currentSlot = this.gameSlot;
				this.saveName = "GmSt";
				loadMap(this.currentSlot, false);
			}

			if(!playerSave || this.currentSlot > 1) {
				ByteArrayInputStream stream = this.openForRead(this.saveName);
				DataInputStream data = new DataInputStream(stream);
				this.readCommon(data);
				if(!playerSave) {
					this.readGameState(data);
				}

				this.closeRead(stream);
			}

			if(playerSave) {
				loadMap(this.currentSlot, true);
				resumeState(0);
			} else {
				// Mirrors saveGame: when the backup belongs to the loaded slot but differs from
				// playSlot, AdSt is copied back into PlSt and the options are saved.
				if(this.backupSlot > 1 && this.backupSlot != this.playSlot && this.backupSlot == this.currentSlot) {
					this.copyStore("AdSt", "PlSt");
					this.playSlot = this.backupSlot;
					this.saveOptions();
				}

				for(int u = 0; u < 40; ++u) {
					Unit unit = this.units[u];
					short status;
					// Units are re-typed when continueState is 29 or the unit is not on side 0,
					// and only if its status is 0, 5 or 13.
					if((this.continueState == 29 || unit.stats[3] != 0)
							&& ((status = unit.stats[26]) == 0 || status == 5 || status == 13)) {
						unit.applyType(unit.stats[0]);
					}
				}

				rebuildMap();
				if(this.continueState != 29) {
					resetView();
				}

				this.changeState(this.continueState);
				updateScreen();
				scrollTo(this.units[1].posX, this.units[1].posY, 22);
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
				this.playSlot = this.currentSlot;
				this.saveName = "PlSt";
			} else {
				this.gameSlot = this.currentSlot;
				this.saveName = "GmSt";
			}

			ByteArrayOutputStream stream = this.openForWrite(this.saveName);
			DataOutputStream data = new DataOutputStream(stream);
			this.writeCommon(data);
			if(!playerSave) {
				this.writeGameState(data);
			}

			this.closeWrite(stream);
			// Example: a game saved in slot 3 with playSlot 3 and backupSlot 1 copies PlSt into
			// AdSt and sets backupSlot to 3.
			if(!playerSave && this.currentSlot > 1 && this.backupSlot != this.currentSlot
					&& this.playSlot == this.currentSlot) {
				this.copyStore("PlSt", "AdSt");
				this.backupSlot = this.playSlot;
			}

			// Saving the options persists the slot numbers just updated.
			this.saveOptions();
			return true;
		} catch(Exception ex) {
			return false;
		}
	}

	/**
	 * Items are written as raw bytes with no length, so readCommon relies on createItem returning
	 * arrays of the same size.
	 */
	private void writeCommon(DataOutputStream stream) throws Exception {
		short count = (short)this.cardPool.size();
		stream.writeShort(count);
		for(short i = 0; i < count; ++i) {
			stream.write((byte[])this.cardPool.elementAt(i));
		}

		this.writeLists(stream, this.learnLists);
		this.writeLists(stream, this.buyLists);
		stream.writeShort(this.gold);
		stream.writeByte(this.cancelCode);
		stream.writeByte(this.progress);
		this.squads[0].save(stream);
		for(int i = 0; i < 19; ++i) {
			stream.write(this.clearedFlags[i]);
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
		stream.writeShort(this.continueState);
		// Only the low byte of turn is written, and readGameState reads it back as 0..255.
		stream.write(this.turn);
		for(int i = 0; i < cardCount; ++i) {
			stream.writeByte(this.cardInfo[i][3]);
		}

		this.squads[1].save(stream);
		this.squads[2].save(stream);
	}

	private void readCommon(DataInputStream stream) throws Exception {
		// The current pool arrays are passed with bagItems to Util.moveElements before the pool is
		// refilled.
		Util.moveElements(this.cardPool, this.bagItems, 0, this.cardPool.size());
		short count = stream.readShort();
		for(short i = 0; i < count; ++i) {
			byte[] bs = createItem();
			this.readExact(stream, bs);
			this.cardPool.addElement(bs);
		}

		this.readLists(stream, this.learnLists);
		this.readLists(stream, this.buyLists);
		this.gold = stream.readShort();
		this.cancelCode = stream.readByte();
		this.progress = stream.readByte();
		this.squads[0].load(stream, true);
		for(int i = 0; i < 19; ++i) {
			this.clearedFlags[i] = (byte)stream.read();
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
		this.continueState = stream.readShort();
		this.turn = stream.read();
		for(int i = 0; i < cardCount; ++i) {
			this.cardInfo[i][3] = stream.readByte();
		}

		this.squads[1].load(stream, true);
		this.squads[2].load(stream, true);
	}

	private void openTextBox(int pos, int max, short next) {
		this.nextState = next;
		this.showTextBox(pos, max);
	}

	private void showTextBox(int pos, int max) {
		this.scrollTarget = this.scrollPos = (short)pos;
		this.maxScroll = (short)max;
		this.textStart = 0;
		// Type 1 is the scrolling text box, opened at pos with max as its scroll limit.
		this.dialogType = 1;
		this.leftSoftKey = 2;
		this.rightSoftKey = 7;
	}

	private void showMessageThen(int text, int arg, boolean withSound, short next) {
		this.nextState = next;
		this.showMessage(text, arg, withSound);
	}

	private void showMessage(int text, int arg, boolean withSound) {
		this.dialogType = 2;
		// The message lasts 1500 ms from now and shows no soft keys.
		this.actionTime = clockMillis + 1500L;
		this.dialogText = text;
		this.dialogArg = arg;
		this.rightSoftKey = -1;
		this.leftSoftKey = -1;
		if(withSound) {
			playSound(3, 1);
		}
	}

	private void showInfo(int text) {
		this.dialogType = 3;
		this.dialogText = text;
		this.leftSoftKey = -1;
		this.rightSoftKey = 7;
		// Half the height of the text wrapped at 160 pixels, with 12 pixels per line. Example: 5
		// lines give 30.
		this.dialogHalfHeight = countLines(text, 160) * 12 / 2;
	}

	private void showConfirm(int text, short onConfirm, short onCancel) {
		this.dialogType = 4;
		this.dialogText = text;
		this.leftSoftKey = 8;
		this.rightSoftKey = 2;
		this.confirmState = onConfirm;
		this.cancelState = onCancel;
		// Wraps at 116 pixels, narrower than showInfo's 160, to leave room beside the text.
		this.dialogHalfHeight = countLines(text, 116) * 12 / 2;
	}

	private void closeDialog() {
		this.dialogType = 0;
		if(this.nextState == -1) {
			resumeState(this.screenState);
			return;
		}

		short state = this.nextState;
		// nextState is cleared before changeState, so a dialog that the new state opens is not
		// redirected.
		this.nextState = -1;
		this.changeState(state);
	}

	private void drawImageAt(Graphics g, int index, int x, int y, int anchor) {
		// A negative index draws nothing.
		if(index >= 0) {
			g.drawImage(this.images[index], x, y, anchor);
		}
	}

	private void layoutText(short id, short width, short height) {
		this.scrollTarget = 0;
		this.scrollPos = 0;
		this.scrollOffset = 0;
		this.textStart = 0;
		this.textId = id;
		this.textWidth = width;
		// visible height in whole 12-pixel lines
		this.textHeight = (short)(height - height % 12);
		// Example: 10 lines in a height of 50 gives a textHeight of 48, so 4 lines are visible and
		// maxScroll = 10 - 4 - 1 = 5.
		this.maxScroll = (short)(countLines(id, width) - this.textHeight / 12 - 1);
	}

	/**
	 * Walks from the start of the text every time, advancing one wrapped line per step.
	 */
	private void skipLines(int count) {
		this.textStart = 0;
		for(int line = 0; line < count; ++line) {
			this.textStart = (short)nextLineStart(this.textId, this.textStart, this.textWidth);
		}
	}

	private void drawTextBox(Graphics g, int x, int y, int style, int anchor) {
		drawWrappedText(g, this.textId, this.textStart, x, y, this.textWidth, this.textHeight, style, anchor);
		g.setClip(0, 0, 176, 220);
		// The scroll bar shows only while more text remains and spans maxScroll + 1 positions.
		if(this.scrollTarget < this.maxScroll) {
			drawScrollBar(g, x + this.textWidth + 8, y, 6, this.textHeight, this.scrollPos, this.maxScroll + 1, 16776960);
		}
	}

	private void showTurnMessage() {
		// turn is stored from zero, so it is shown plus one.
		writeNumber(this.turnTextRow, 0, this.turn + 1, false, (byte)126);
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
			value = this.itemTypes[item[0]][2] * 50;
			byte maxUses;
			if((maxUses = this.itemTypes[item[0]][6]) != 0) {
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
		this.shadeOverlay = new int[484];

		for(int i = 0; i < 22; ++i) {
			for(int j = 0; j < 22; ++j) {
				this.shadeOverlay[i + j * 22] = -1157627904;
			}
		}

		this.blueOverlay = new int[484];
		this.redOverlay = new int[484];

		// 22x22 overlays with a stronger one-pixel frame just inside the edge
		for(int i = 0; i < 22; ++i) {
			for(int j = 0; j < 22; ++j) {
				// Frame pixels sit at index 1 or 20 on either axis but not on the outer edge 0 or
				// 21. Example: (1, 5) is frame, (0, 1) and (5, 5) are fill.
				if(i != 1 && j != 1 && i != 20 && j != 20 || i <= 0 || j <= 0 || i >= 21 || j >= 21) {
					this.blueOverlay[i + j * 22] = 1140850943;
					this.redOverlay[i + j * 22] = 1157562368;
				} else {
					this.blueOverlay[i + j * 22] = -1442840321;
					this.redOverlay[i + j * 22] = -1426128896;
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
			this.images[ids[i]] = Image.createImage(bs, 0, sz);
		}

		pack.close();
	}

}
