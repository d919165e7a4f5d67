/*
 * Drives the game's main screen: a fixed 176 by 220 pixel canvas that composes each frame
 * off-screen and steps a state machine keyed on screenState. runStateMachine advances one tick of
 * logic, including a small bytecode interpreter that plays scripted scenes from fontData.
 * renderFrame then paints the frame into the spare buffer, and paint only copies that buffer to
 * the display. The map background is drawn incrementally in 22-pixel tiles through drawTileRegion,
 * scrollView and recenterView. Turns rotate among three squads and forty units whose stats arrays
 * both the logic and the painters read.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
	public int[] keyCodes = { 52, -3, 54, -4, 50, -1, 56, -2, 53, -5, 49, 51, 55, 57, -6, -7, 35, 42, 48, -11 };

	/**
	 * The values 5, 6, 9 and 10 are each the sum of two of the single-bit values 1, 2, 4 and 8;
	 * the rest are single powers of two.
	 */
	public int[] bitMasks = { 1, 1, 2, 2, 4, 4, 8, 8, 16, 16, 5, 6, 9, 10, 32, 64, 128, 256, 512, 1024 };

	public short cursorX;

	public static long clockMillis;

	public boolean paused2;

	public Menu actionMenu;

	public Menu backLayer;

	public Menu shopMenu;

	public Menu battleMenu;

	public Menu battleMenu2;

	public Menu statusMenu;

	public Menu boardLayer;

	public Menu backMenu;

	public boolean needsRedraw;

	public Menu activeMenu;

	public int focusX;

	public int focusY2;

	public boolean dirty;

	public Unit selectedUnit;

	public final byte[] bitMask = { 0, 1 };

	public Unit[] units;

	public int selectedIndex;

	public Unit activeTile;

	public int[] counters = new int[13];

	/**
	 * Indexed as [column][row][layer]; layer 0 is a tile index into bannerImage, and layers 1 and
	 * 3 choose the overlays drawn by drawTileRegion.
	 */
	public byte[][][] mapCells;

	public long lastSaveTime;

	public byte pendingCommand;

	public byte blinkStep = 1;

	public int phase;

	public int adSlot;

	public int cameraY2;

	public byte startCash;

	public byte loseFlag;

	public boolean autoStart;

	public short screenState;

	public short cancelAction;

	public short continueState;

	public int progress;

	public boolean canLaunch;

	public Panel[] squads;

	public int activeSquad;

	public int animStep;

	// number of argument bytes that follow each script opcode
	public static final byte[] opLengths = { 5, 1, 3, 0, 0, 2, 2, 2, 1, 2, 1 };

	/**
	 * Two script banks of 255 bytes, selected by scriptBank and read sequentially with lives as
	 * the read position.
	 */
	public static final byte[][] fontData = new byte[2][255];

	public int gold2;

	public int lives;

	public byte[] opArgs = new byte[6];

	public int scriptBank;

	public Image[] images;

	public Image backBuffer;

	public Image backgroundImage;

	public Image bannerImage;

	/**
	 * backgrounds[backgroundIndex] is the layer drawTileRegion paints into, while the other slot
	 * is the frame renderFrame composes and paint copies to the display.
	 */
	public Image[] backgrounds = new Image[2];

	public Graphics[] bufferGraphics = new Graphics[2];

	public int backgroundIndex;

	public int gridX;

	public int lastCameraY;

	public int cameraX;

	public int cameraY;

	public int cursorCol;

	public int offsetX;

	public int offsetY;

	public int targetY;

	public short mapWidth2;

	public short mapHeight2;

	public int costSlot;

	public long actionTime;

	public int menuIndex;

	public boolean actionReady;

	public boolean attackMode;

	public boolean fastMode;

	public int waitTicks;

	public Vector[] activeGroups;

	public short[][][] animFrames = new short[0][][];

	public byte cursorSpeed;

	public int iconIndex;

	public int currentSquad;

	public int layoutIndex;

	public int[] palette = { 16777215, 16776960, 16601425, 4521800, 10066329, 5341949, 12085244, 16748871, 2170137,
			11695415, 10502410 };

	private static short fallbackCommand;

	public RecordStore recordStore;

	public short animStartX;

	public short animOffsetX;

	public short animStep2;

	public short animPhase;

	public int mapWidth;

	public int mapHeight;

	public int mapDepth;

	public int hoverUnit = -1;

	public int bottomHint = -1;

	public int[] mpValues;

	public int[] blockedMask;

	public byte loadStep;

	public int lastTarget = -1;

	public static StringBuffer logBuffer;

	/**
	 * Clamps the start to 0 and the end to mapWidth2 by mapHeight2, so callers may pass ranges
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
		if (endCol > mapWidth2)
			endCol = mapWidth2;
		int endRow = row + rows;
		if (endRow > mapHeight2)
			endRow = mapHeight2;
		for (int tx = col; tx < endCol; tx++)
			for (int ty = row; ty < endRow; ty++) {
				int px = cellToShort(tx) - cameraX;
				int py = cellToPixel(ty) - cameraY;
				int tile;
				int srcX = (tile = mapCells[tx][ty][0]) % 5 * 22;
				int srcY = tile / 5 * 22;
				bufferGraphics[backgroundIndex].setClip(px, py, 22, 22);
				bufferGraphics[backgroundIndex].drawImage(bannerImage, px - srcX, py - srcY, 0);
				bufferGraphics[backgroundIndex].setClip(0, 0, 176, 220);
				// Overlays are drawn only on squad 0's turn: mpValues where layer 3 is
				// non-negative and layer 1 is -1, and blockedMask where layer 3 is -2 or lower.
				if (activeSquad == 0) {
					if (mapCells[tx][ty][3] >= 0 && mapCells[tx][ty][1] == -1)
						bufferGraphics[backgroundIndex].drawRGB(mpValues, 0, 22, px, py, 22, 22, true);
					if (mapCells[tx][ty][3] <= -2)
						bufferGraphics[backgroundIndex].drawRGB(blockedMask, 0, 22, px, py, 22, 22, true);
				}
			}
		bufferGraphics[backgroundIndex].setClip(0, 0, 176, 220);
	}

	/**
	 * Redraws only the strip uncovered since the last recenterView, using gridX and lastCameraY as
	 * the previous camera origin. With gridX 100 and cameraX 110, dx is -10, so the strip starts
	 * at 110 + 176 - 10 = 276, at the right edge. A positive dx leaves it at cameraX, on the left
	 * edge.
	 */
	private void scrollView() {
		int dx = gridX - cameraX;
		int dy = lastCameraY - cameraY;
		if (dx != 0) {
			int left = cameraX;
			if (dx < 0)
				left = cameraX + 176 + dx;
			drawTileRegion(pixelToCell(left), pixelToCellIndex(cameraY), pixelToCell(left + Math.abs(dx)) - pixelToCell(left) + 1,
					pixelToCellIndex(cameraY + 220) + 1);
		}
		if (dy != 0) {
			int top = cameraY;
			if (dy < 0)
				top = cameraY + 220 + dy;
			drawTileRegion(pixelToCell(cameraX), pixelToCellIndex(top), pixelToCell(cameraX + 176) + 1,
					pixelToCellIndex(top + Math.abs(dy)) - pixelToCellIndex(top) + 1);
		}
	}

	/**
	 * Repaints a full 9 by 11 tile block, one more than the 8 by 10 tiles that fit in 176 by 220,
	 * so partly visible edge tiles are covered. It then records the camera position that
	 * scrollView diffs against.
	 */
	private void recenterView() {
		drawTileRegion(pixelToCell(cameraX), pixelToCellIndex(cameraY), 9, 11);
		gridX = cameraX;
		lastCameraY = cameraY;
	}

	/**
	 * layoutIndex picks which pair of extra frames is layered over the common frames 0 to 2; any
	 * other value draws only the common frames and the cursor bar.
	 */
	private final void paintBoardLayers(Graphics g) {
		fillScreen(g, 0);
		drawLayout(g, animFrames[0]);
		drawLayout(g, animFrames[1]);
		drawLayout(g, animFrames[2]);
		switch (layoutIndex) {
			case 0:
				drawLayout(g, animFrames[4]);
				drawLayout(g, animFrames[3]);
			break;
			case 1:
				drawLayout(g, animFrames[9]);
				drawLayout(g, animFrames[8]);
			break;
			case 2:
				drawLayout(g, animFrames[7]);
				drawLayout(g, animFrames[8]);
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
				drawUnit(g, u, u.pixelX - cameraX, u.pixelY - cameraY + 22 - 1);
			}
		}
	}

	private final void paintOverlay(Graphics g) {
		drawMap(g);
		g.setClip(0, 0, 176, 220);
		drawSelectionFrame(g, 12, 42, 72, 136);
		drawSelectionFrame(g, 91, 42, 72, 136);
		g.translate(12, 42);
		drawLayout(g, animFrames[11]);
		drawLayout(g, animFrames[12]);
		drawLayout(g, animFrames[13]);
		// Undoes whatever translation is in effect, not just the 12, 42 applied above, so later
		// drawing uses screen coordinates again.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, 176, 220);
		g.drawImage(images[67], 88, 42, 3);
		g.drawImage(images[66], 88, 179, 3);
	}

	private final void paintPanel(Graphics g, int titleIcon, int[] iconIdx) {
		drawMap(g);
		drawMenu(g, activeMenu, focusX, focusY2, false, titleIcon, iconIdx);
	}

	private final void paintSquadList(Graphics g) {
		fillScreen(g, 0);
		drawLayout(g, animFrames[0]);
		drawLayout(g, animFrames[6]);
		drawLayout(g, animFrames[2]);
		drawLayout(g, animFrames[5]);
		drawLayout(g, animFrames[3]);
		int sz = activeGroups[currentSquad].size();
		// The scroll gauge appears only when the group holds more than six entries. It is 5 pixels
		// wide and placed 7 pixels inside the right edge of layout entry 2 of frame 0.
		if (sz > 6) {
			drawGauge(g, animFrames[0][2][2] + animFrames[0][2][4] - 5 - 2,
					animFrames[0][2][3] + 5,
					5,
					animFrames[0][2][5] - 5 - 5 - 4,
					iconIndex,
					sz,
					palette[9]);
		}
		drawCursorBar(g);
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, 176, 220);
		// Shows the buffer renderFrame finished last; drawing never targets the visible image
		// directly.
		g.drawImage(backgrounds[(backgroundIndex + 1) % 2], 0, 0, 20);
	}

	/**
	 * Static screens repaint only while dirty is set, which is then cleared. The second switch
	 * redraws every tick. Afterwards come the animPhase overlays and the two corner hint icons.
	 */
	private void renderFrame() {
		Graphics g;
		flushBuffer();
		g = bufferGraphics[(backgroundIndex + 1) % 2];
		g.setClip(0, 0, 176, 220);
		if (dirty) {
			switch (screenState) {
				case 507:
					paintPanel(g, -1, null);
				break;
				case 508:
					paintPanel(g, 533, counters);
				break;
				case 518:
					paintPanel(g, 534, counters);
				break;
				case 60:
					// Falls through on purpose so screen 60 draws the saved backBuffer and then
					// the same menu as screens 61 and 66 to 68.
					g.drawImage(backBuffer, 0, 0, 20);
				case 67:
				case 68:
				case 66:
				case 61:
					drawMenu(g, activeMenu, focusX, focusY2, false, -1, null);
				break;
				case 62:
				case 63:
					drawSelectionFrame(g, 4, 4, 166, 210);
					drawAnimation(g, 10, 10, 4, 16777215);
				break;
				case 75:
					drawMenu(g, backMenu, 88, 110, false, -1, null);
				break;
				case 65:
				case 112:
				case 502:
				case 58:
				case 57:
				case 56:
					drawMap(g);
					drawMenu(g, activeMenu, focusX, focusY2, false, -1, null);
				break;
				case 503:
					paintOverlay(g);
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
					drawLayout(g, animFrames[0]);
					drawLayout(g, animFrames[6]);
					drawLayout(g, animFrames[2]);
					drawLayout(g, animFrames[14]);
					drawLayout(g, animFrames[15]);
					if (cursorSpeed > 6)
						drawGauge(g, animFrames[0][2][2] + animFrames[0][2][4] - 5,
								animFrames[0][2][3] + 5,
								5,
								animFrames[0][2][5] - 5 - 5,
								iconIndex,
								cursorSpeed,
								16777215);
					drawCursorBar(g);
				break;
				case 210:
					fillScreen(g, 0);
					drawLayout(g, animFrames[16]);
					drawLayout(g, animFrames[6]);
				break;
			}
			dirty = false;
		}
		switch (screenState) {
			case 20:
			case 25:
				fillScreen(g, 16777215);
				if (backgroundImage != null) {
					g.drawImage(backgroundImage, 88, 110, 3);
				}
				g.setColor(0);
				g.drawRect(42, 191, 91, 8);
				// loadStep runs from 0 to 6, so the bar fills 88 * loadStep / 6 pixels: 44 at step
				// 3, full 88 at step 6.
				g.fillRect(44, 193, 88 * loadStep / 6, 5);
			break;
			case 26:
				g.drawImage(backBuffer, 0, 0, 20);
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
				drawBoard(g);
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
				if (attackMode)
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
				g.drawImage(backgrounds[backgroundIndex], 0, 0, 20);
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
				actionReady = true;
			break;
		}
		g.setClip(0, 0, 176, 220);
		switch (animPhase) {
			case 1:
			case 5:
				drawSelectionFrame(g, 4, 143, 167, 59);
				animOffsetX = drawWrapped(g, animStartX, animStep2, 7, 146, 162, 47, 4, 16777215);
			break;
			case 2:
				paintNameBadge(g, mapWidth, mapHeight, 88, 110);
			break;
			case 3:
				drawSelectionFrame(g, 4, 4, 166, 210);
				drawWrapped(g, mapWidth, 0, 88, 110 - mapDepth, 160, 220, 1, 16777215);
			break;
			case 4:
				drawSelectionFrame(g, 25, 110 - mapDepth - 5, 126, mapDepth + mapDepth + 10);
				drawWrapped(g, mapWidth, 0, 88, 110 - mapDepth, 116, mapDepth + mapDepth, 1, 16777215);
			break;
		}
		g.setClip(0, 0, 176, 220);
		drawImageIfValid(g, hoverUnit, 10, 212, 3);
		drawImageIfValid(g, bottomHint, 166, 212, 3);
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
			graphics.drawImage(images[iconId], centerX - half + textEnd + 7, centerY, 3);
	}

	/**
	 * Steps through squads 0 to 2, skipping any whose status is 13, so at least one squad must
	 * have another status or the loop never ends. Wrapping to 0 also starts a new round: animStep
	 * grows and every unit gets startRound.
	 */
	public final void advanceTurn() {
		fastMode = false;
		do {
			activeSquad++;
			if (activeSquad >= 3) {
				activeSquad = 0;
				autoStart = false;
				setHints(screenState);
			}
		} while (squads[activeSquad].status == 13);
		if (activeSquad == 0) {
			animStep++;
			for (int i = 39; i >= 0; i--) {
				Unit unit;
				(unit = units[i]).startRound();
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
			squads[i].refresh();
		squads[activeSquad].activate();
	}

	/**
	 * Clears map layer 3 to -1 before the turn begins, and announces the squad with a slide only
	 * when it has pending entries.
	 */
	private void startTurn() {
		refreshSquads();
		fillTileLayer(3, (byte) -1);
		if (squads[activeSquad].pendingCount() > 0)
			startSlide(535 + activeSquad, -1, false);
	}

	private void runStateMachine() {
		// While animPhase is nonzero, screen logic is suspended and only phase 2's timed
		// finishStep runs.
		if (animPhase == 0) {
			if (lastSaveTime < clockMillis) {
				lastSaveTime = clockMillis + 80L;
				// Every 80 ms pendingCommand steps 0, 1, 2, 1, 0 and so on, reversing blinkStep at
				// either end.
				pendingCommand = (byte) (pendingCommand + blinkStep);
				if (pendingCommand == 2 || pendingCommand == 0)
					blinkStep = (byte) -blinkStep;
			}
			switch (screenState) {
				case 20:
					changeState((short) 25);
				break;
				case 25:
					// Loading is spread over six ticks, one stepCursor call each, so the progress
					// bar can repaint between steps.
					if (loadStep < 6) {
						stepCursor(loadStep);
						loadStep++;
					} else {
						changeState((short) 26);
					}
				break;
				case 490:
					startAnim(539, -1, false, (short) 496);
				break;
				case 491:
					startAnim(538, -1, true, (short) 499);
				break;
				case 496:
					if (actionReady)
						resumeGame();
				break;
				case 112:
					if (!dirty)
						changeState(continueState);
				break;
				case 26:
					if (clockMillis > actionTime)
						changeState((short) 60);
				break;
				case 492:
					fastMode = false;
					changeState((short) 493);
				break;
				case 493:
					startTurn();
					continueState = 29;
					changeState((short) 54);
					selectedIndex = findNextIdleUnit(0);
					if (selectedIndex >= 0)
						centerOn(units[selectedIndex].pixelX, units[selectedIndex].pixelY, 22);
				break;
				case 499:
					fillTileLayer(1, (byte) -1);
					setHints(1);
				break;
				case 498:
					switch (remapSlot(phase)) {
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
					squads[activeSquad].tick();
					for (int i = 39; i >= 0; i--)
						units[i].animate(fastMode);
					if (activeSquad == 0) {
						// On squad 0's turn this tick ends here with a wait, so the turn-end
						// checks after the switch do not run.
						startWait(22);
						return;
					}
				break;
				case 160:
					if (moveCameraToward(offsetY, targetY, 44)) {
						changeState(cancelAction);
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
					// continueState.
					for (int j = 39; j >= 0; j--) {
						Unit unit;
						(unit = units[j]).animate(fastMode);
						short state;
						if ((state = unit.stats[26]) == 9)
							settled = 0;
					}
					if (settled != 0)
						changeState(continueState);
				break;
				case 31:
					// script interpreter: read the next opcode and its arguments
					opArgs[0] = fontData[scriptBank][lives++];
					// The opcode indexes opLengths, so it must be 0 to 10; at most five argument
					// bytes follow, which fits opArgs[1] to opArgs[5].
					for (int k = 0; k < opLengths[opArgs[0]]; k++)
						opArgs[1 + k] = fontData[scriptBank][lives++];
					changeState((short) 33);
					attackMode = false;
				break;
				case 35:
					int speed = 11;
					if (fastMode)
						speed = 44;
					// Moves the camera toward the scripted target, four times as fast in fastMode,
					// and returns to reading opcodes once it arrives.
					if (moveCameraToward(opArgs[1], opArgs[2], speed))
						changeState((short) 31);
					scrollCamera(cursorCol, offsetX, 66, 88);
				break;
				case 34:
					changeState((short) 31);
				break;
				case 32:
					if (--waitTicks <= 0) {
						prepareBattle();
						changeState((short) 100);
					}
				break;
				case 33:
					Base base = (Base) squads[1];
					attackMode = true;
					switch (opArgs[0]) {
						case 0:
							// Spawns a unit from four argument bytes and appends its id after
							// base.firstUnit; gold2 counts the scripted units added so far.
							byte spawnId = opArgs[1];
							units[spawnId].stats[1] = (short) opArgs[2];
							units[spawnId].stats[2] = (short) opArgs[3];
							units[spawnId].stats[3] = (short) opArgs[4];
							units[spawnId].stats[4] = (short) opArgs[5];
							units[spawnId].setIndex((short) spawnId);
							units[spawnId].setState((short) 0);
							((Panel) base).unitIds[base.firstUnit + gold2] = spawnId;
							gold2++;
							changeState((short) 31);
						break;
						case 1:
							byte removedId = opArgs[1];
							units[removedId].setState((short) 3);
							changeState((short) 31);
						break;
						case 2:
							byte moverId = opArgs[1];
							Unit mover = units[moverId];
							int slot = -1;
							// Only units spawned by this script are searched, so moving any other
							// id does nothing beyond resuming the script.
							for (int s = base.firstUnit; s < base.firstUnit + gold2; s++) {
								if (((Panel) base).unitIds[s] == moverId) {
									slot = s;
									break;
								}
							}
							if (slot >= 0) {
								base.buildPath(mover.stats[1], mover.stats[2], opArgs[2], opArgs[3], mover, false);
								Base.finishPath(base.paths[slot]);
								mover.setPath(base.paths[slot]);
								// lastTarget becomes 0 for a marked mover and otherwise 1 only if
								// still unset and stats[4] is not 4; opcode 3 consumes it and
								// resets it to -1.
								if (mover.isMarked()) {
									lastTarget = 0;
								} else if (lastTarget < 0 && mover.stats[4] != 4) {
									lastTarget = 1;
								}
							}
							changeState((short) 31);
						break;
						case 3:
							continueState = 31;
							playMusic(lastTarget, 1);
							lastTarget = -1;
							changeState((short) 55);
						break;
						case 4:
							fastMode = false;
							// Ends the script: every spawned unit is set to state 3 and its path
							// released. Bank 0 then resets the squads and chooses 507, 498 or 499
							// from startCash and loseFlag; other banks go to 60 or 37 depending on
							// remapSlot(phase).
							for (int n = 0; n < gold2; n++) {
								units[((Panel) base).unitIds[base.firstUnit + n]].setState((short) 3);
								Vector path;
								Base.releasePath(path = base.paths[base.firstUnit + n], 0, path.size());
							}
							if (scriptBank == 0) {
								for (int sq = 0; sq < 3; sq++) {
									squads[sq].reset();
								}
								activeSquad = 0;
								if (startCash == 1) {
									changeState((short) 507);
									return;
								}
								if (loseFlag == 1) {
									changeState((short) 498);
									return;
								}
								changeState((short) 499);
								return;
							}
							if (remapSlot(phase) == 15) {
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
							initAnim((0xFF & opArgs[1]) + 284, (0xFF & opArgs[2]) + 284);
						break;
						case 7:
							changeState((short) 34);
							// A negative second argument means no icon (-1); otherwise it is
							// offset by 42.
							startSlide((0xFF & opArgs[1]) + 480, (opArgs[2] >= 0) ? (opArgs[2] + 42) : -1, true);
						break;
						case 8:
							changeState((short) 34);
							showCaption((0xFF & opArgs[1]) + 284);
							attackMode = false;
						break;
						case 9:
							units[opArgs[1]].setAction((short) opArgs[2]);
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
					phase++;
					// Copies stat 27 into stat 22 for every squad 0 member before the save and
					// level load. phase has already been incremented by this point.
					for (int j2 = 0; j2 < squads[0].firstUnit; j2++) {
						Unit member;
						(member = units[((Panel) squads[0]).unitIds[j2]]).stats[22] = member.stats[27];
					}
					saveGame(true);
					loadCurrentLevel();
				break;
				case 55:
					byte finished = 1;
					for (int k2 = 39; k2 >= 0; k2--) {
						Unit unit;
						(unit = units[k2]).animate(fastMode);
						short state;
						// The turn ends only when no unit is still in state 1, 2, 9, 10 or 12.
						// Squad 0 then goes to 502 rather than to continueState.
						if ((state = unit.stats[26]) == 1 || state == 2 || state == 12 || state == 10 || state == 9)
							finished = 0;
					}
					if (selectedIndex != -1)
						centerOn(units[selectedIndex].pixelX, units[selectedIndex].pixelY, 22);
					if (finished != 0) {
						if (activeSquad >= 0)
							squads[activeSquad].endTurn();
						if (activeSquad == 0) {
							fastMode = false;
							changeState((short) 502);
							return;
						}
						changeState(continueState);
					}
				break;
				case 100:
					updateBattle();
				break;
				case 494:
					if (actionReady)
						loadGame(true);
				break;
				case 495:
					if (actionReady)
						loadGame(false);
				break;
				case 497:
					if (actionReady) {
						if (saveGame(false)) {
							startSlide(529, 8, false);
						} else {
							startSlide(530, 2, false);
						}
						// A fallbackCommand of -1 keeps the current screen after the save message.
						if (fallbackCommand != -1)
							changeState((short) fallbackCommand);
					}
				break;
				case 512:
				case 515:
				case 505:
				case 500:
					if (!canClear(screenState))
						changeState((short) 492);
				break;
				case 517:
				case 516:
				case 514:
					changeState((short) 507);
				break;
				case 507:
					if (canLaunch) {
						int target = -1;
						// Only slots 4, 6 and 9 have a launch screen; any other slot leaves target
						// at -1 for canClear to judge.
						switch (remapSlot(phase)) {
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
						if (canClear((short) target))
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
			switch (animPhase) {
				case 2:
					// Phase 2 ends by time alone: once clockMillis passes actionTime, finishStep
					// runs.
					if (actionTime < clockMillis)
						finishStep();
				break;
			}
		}
	}
}
