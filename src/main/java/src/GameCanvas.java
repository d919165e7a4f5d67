/*
 * Handles menu keys and computes movement and attack reach for units on a grid of mapCells, and
 * draws framed menus on a fixed 176 by 220 area. Key handling is a state machine: currentState and
 * the id of the selected menu item pick an action, and changeState moves the game on, often after
 * returnState or cancelAction records where to go back to. computeRange floods remaining movement
 * into mapCells[x][y][3] from the unit's cell, and markDistance rings attack reach around the edge
 * of that area with values of -2 or below. tracePath then walks from a chosen cell back to the
 * unit through pathSteps, and markReachable collects attackable unit indices into dataBuf, counted
 * by frameCounter.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Key codes compared in handleMenuKey (1, 2, 4, 8, 16, 32, 64, 1024) all appear here. Every
     * entry is a single bit except 5, 6, 9 and 10, which each join two of the low bits, for
     * example 5 = 1 | 4.
     */
    public int[] bitMasks = {1, 1, 2, 2, 4, 4, 8, 8, 16, 16, 5, 6, 9, 10, 32, 64, 128, 256, 512, 1024};
    public short lastKey;
    public short heldKey;
    public boolean running;
    public long lastFrameTime;
    public Thread thread = null;
    /**
     * Seeded from the clock, so each run gives a different sequence; randomInt is the only reader
     * shown.
     */
    public Random random = new Random(System.currentTimeMillis());
    public Menu battleMenu;
    public Menu battleMenu2;
    public Menu equipMenu;
    public Menu actionMenu;
    public Menu shopMenu;
    public Menu statusMenu;
    public Menu boardMenu;
    public Menu cardMenu;
    public boolean needsRedraw;
    public Menu activeMenu;
    public int tickCount;
    public boolean dirty;
    public int cursorRow;
    /**
     * Stack of up to 10 cells filled by tracePath and tracePathStep, with cursorRow as its top
     * index; entry 0 is the target cell and later entries climb back toward the moving unit.
     */
    public final byte[][] pathSteps = new byte[10][2];
    public int cursorCol2;
    public Unit selectedUnit;
    /**
     * Two inclusive distance bands, one per row, with the low bound at [0] and the high bound at
     * [1]; loadDamageRange fills them and markReachable tests Manhattan distances against them.
     */
    public final byte[][] damageRange = new byte[2][2];
    /**
     * Maps each damageRange row to the slot argument passed to slotStat; with {0, 1} row and slot
     * are the same number.
     */
    public final byte[] rangeSlots = {0, 1};
    public Unit[] units;
    /**
     * Cells handed out in order by reassignPositions, so at most 8 squad members can be placed
     * from it.
     */
    public final byte[][] cellPairs = new byte[8][2];
    /**
     * Output list of unit indices written by markReachable, with frameCounter as its fill count.
     */
    public byte[] dataBuf;
    public int frameCounter;
    public int cursorX2;
    public int selectedIndex;
    public int actionIndex;
    public byte[][] abilityTable = new byte[0][];
    public Vector cardPool;
    /**
     * Per-cell records indexed [x][y]: entry [1] holds a unit index or -1, and entry [3] holds the
     * movement and reach markers written by markRange, markDistance and markReachable.
     */
    public byte[][][] mapCells;
    /**
     * Row 2, column 1 (value 3) is the tile cost that markRange treats as impassable for units
     * whose stats[4] is 0 or 9.
     */
    public final byte[][] actionTable = {{0, 1}, {-1, 2}, {3, 3}, {0, 1}, {0, 127}, {0, 1}, {0, 1}, {1, 2}, {0, 127}, {0, 127}};
    public byte subState;
    public int phase;
    public int turnCount;
    public int pendingCommand;
    public short currentState;
    public short cancelAction;
    public short returnState;
    public int progress;
    public boolean soundEnabled;
    public boolean musicEnabled;
    public boolean busy;
    public boolean canLaunch;
    public Panel[] squads;
    public int animStep;
    public Image[] images;
    public int hitCount;
    public boolean paused;
    public Vector[] learnLists = new Vector[10];
    public Vector[] buyLists = new Vector[10];
    public Vector[] activeGroups;
    public short nextState;
    public int chainLength;
    public int tabIndex;
    public int iconIndex;
    public int currentSquad;
    /**
     * Indexes 8, 9 and 10 are the fill, outer line and inner line colours used by drawPanel and
     * drawSelectionFrame.
     */
    public int focusedCard;
    public int[] palette = {16777215, 16776960, 16601425, 4521800, 10066329, 5341949, 12085244, 16748871, 2170137, 11695415,
            10502410};
    private byte[] levelFlags;
    public boolean musicPlaying;

    /**
     * Reacts to one key code while a menu is open and does nothing when activeMenu is null. unit
     * stays null when selectedIndex is -1, so the branches that use it (states 57, 58 and 502)
     * need a selected unit.
     */
    private void handleMenuKey(short key) {
        if (this.activeMenu != null) {
            Unit unit = null;
            if (this.selectedIndex != -1) {
                unit = this.units[this.selectedIndex];
            }

            // Read before the switch, so every branch sees the item that was under the cursor when
            // the key arrived.
            short item = this.activeMenu.items[this.activeMenu.selected];
            switch (key) {
                case 1:
                    switch (this.currentState) {
                        case 61:
                            // Only leaves state 61 when the recorded cancel target is not 60;
                            // otherwise the key is ignored here.
                            if (this.cancelAction != 60) {
                                this.changeState(this.cancelAction);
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
                            this.returnState = 67;
                            this.changeState((short) 112);
                            break;
                        case 225:
                            this.returnState = 68;
                            this.changeState((short) 112);
                            break;
                        case 226:
                            this.returnState = 61;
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
                    this.activeMenu.scroll(true);
                    return;
                case 8:
                    this.dirty = true;
                    this.activeMenu.scroll(false);
                    return;
                case 16:
                    switch (this.currentState) {
                        case 56:
                            // Remembers the row index, not the item id, for use once state 59 is
                            // active.
                            this.actionIndex = this.activeMenu.selected;
                            this.changeState((short) 59);
                            return;
                        case 57:
                            if (this.activeMenu.selected != 0) {
                                unit.slotStat(1, unit.itemAt(0));
                            }

                            this.cancelUnitMove();
                            return;
                        case 58: {
                            // Menu rows map to unit item slots starting at slot 3, so row 0 uses
                            // slot 3 and row 2 uses slot 5.
                            int slot = 3 + this.activeMenu.selected;
                            // Saved before applySlot so the gain shown below can be computed, for
                            // example 10 before and 14 after gives a bonus of 4.
                            short before = unit.stats[22];
                            unit.applySlot(slot);
                            byte itemId = unit.items[slot][0];
                            if (itemId == 70) {
                                // the item also affects adjacent units of the same squad
                                for (int i = 0; i < 4; ++i) {
                                    // Checks the four neighbouring cells from Unit.directions
                                    // around the unit's current cell; a neighbour counts only if
                                    // it holds a living unit of the same squad, found through
                                    // squads[stats[3]].
                                    int x = pixelToCell(unit.pixelX) + Unit.directions[i][0];
                                    int y = pixelToCellIndex(unit.pixelY) + Unit.directions[i][1];
                                    if (this.isInBounds(x, y)) {
                                        byte unitIndex = this.mapCells[x][y][1];
                                        if (unitIndex != -1) {
                                            Unit target = this.units[unitIndex];
                                            if (!target.isDead() && this.squads[unit.stats[3]].contains(target)) {
                                                target.applyEffect(this.abilityTable[itemId], 8);
                                                target.showEffect(74, 3);
                                            }
                                        }
                                    }
                                }
                            }

                            // Runs after the neighbour effects, so they are applied before the
                            // slot's charge is used up.
                            this.consumeCharge(unit, slot);
                            this.cancelUnitMove();
                            // Item 70 shows effect 74 on the user if it is still alive; any other
                            // item shows effect 71 with the stat gain, and only when that gain is
                            // positive.
                            if (itemId == 70 && !unit.isDead()) {
                                unit.showEffect(74, 3);
                            } else {
                                int bonus = unit.stats[22] - before;
                                if (bonus > 0) {
                                    unit.showEffect(71, bonus);
                                }
                            }

                            // Records state 58 as the state to return to before moving to 54.
                            this.returnState = this.currentState;
                            this.changeState((short) 54);
                            return;
                        }
                        case 66:
                            // Stores the chosen shop row, then resets the per-level data before
                            // loadCurrentLevel runs.
                            this.progress = this.shopMenu.selected;

                            for (short list = 0; list < 10; ++list) {
                                this.learnLists[list].removeAllElements();
                            }

                            // Resets units 39 down to 0, so the units array needs at least 40
                            // entries.
                            for (int index = 39; index >= 0; --index) {
                                this.units[index].setState((short) 3);
                            }

                            // Clears all 19 level flags.
                            for (int index = 0; index < 19; ++index) {
                                this.levelFlags[index] = 0;
                            }

                            this.phase = 1;
                            this.pendingCommand = -1;
                            this.loadCurrentLevel();
                            return;
                        case 75:
                            switch (this.activeMenu.items[this.activeMenu.selected]) {
                                case 250:
                                case 252:
                                    // Chooses the starting squad from chainLength: less than 2
                                    // gives 0, exactly 2 gives 5, and anything higher gives 8.
                                    if (this.chainLength < 2) {
                                        this.currentSquad = 0;
                                    } else if (this.chainLength == 2) {
                                        this.currentSquad = 5;
                                    } else {
                                        this.currentSquad = 8;
                                    }
                                    this.nextState = 509;
                                    this.changeState((short) 510);
                                    return;
                                case 251:
                                    this.addToList(this.learnLists, this.units[this.focusedCard].itemAt(this.chainLength));
                                    break;
                                case 253:
                                    // When the menu was opened from state 509 the cost comes from
                                    // the card pool entry of the focused card; otherwise it comes
                                    // from the selected entry of the active group.
                                    if (this.cancelAction == 509) {
                                        this.addCost((byte[]) this.cardPool.elementAt(this.units[this.focusedCard].itemAt(this.chainLength)));
                                        break;
                                    }
                                    // The element is read for addCost before takeFromList removes
                                    // it, so the two calls cannot be swapped.
                                    this.addCost((byte[]) this.activeGroups[this.currentSquad].elementAt(this.iconIndex));
                                    this.takeFromList(this.activeGroups, this.currentSquad, this.iconIndex);
                                    break;
                                case 254:
                                    // The first byte of the peeked buyLists entry sets the bound
                                    // for randomInt, and the drawn number is added to learnLists
                                    // before removeCost runs.
                                    this.addToList(this.learnLists, this.randomInt(this.peekFromList(this.buyLists, this.currentSquad, this.iconIndex)[0]));
                                    this.removeCost();
                                    break;
                                default:
                                    break;
                            }

                            // Every item except 250 and 252 goes back to the recorded cancel
                            // state.
                            this.changeState(this.cancelAction);
                            return;
                        case 508:
                            this.showMessage(this.activeMenu.items[this.activeMenu.selected], 16777215);
                            return;
                        case 518:
                            // The menu item id is passed on as the reinforcement choice.
                            this.useReinforcement((int) this.activeMenu.items[this.activeMenu.selected]);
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
                                    this.assignUnitSlot(unit);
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
                                    this.returnState = 29;
                                    this.setPending(-1, (short) 29);
                                    break;
                                case 224:
                                    this.returnState = 67;
                                    this.changeState((short) 112);
                                    break;
                                case 225:
                                    this.returnState = 68;
                                    this.changeState((short) 112);
                                    break;
                                case 226:
                                    this.returnState = 61;
                                    this.changeState((short) 112);
                                    break;
                                case 227:
                                    this.changeState((short) 29);
                                    this.refreshTarget();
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
                                    this.returnState = 29;
                                    this.setPending(531, (short) 60);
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
                                    this.busy = !this.busy;
                                    this.updateBusyOption();
                                    this.refreshOptions(this.busy);
                                    break;
                                case 240:
                                case 241:
                                    this.canLaunch = !this.canLaunch;
                                    this.refreshOptions(this.canLaunch);
                                    break;
                                case 242:
                                    this.changeState((short) 508);
                                    break;
                                case 243:
                                    // chainLength is reset to -1 before either command is sent.
                                    this.chainLength = -1;
                                    this.sendCommand((short) 510);
                                    break;
                                case 244:
                                    this.chainLength = -1;
                                    this.sendCommand((short) 511);
                                    break;
                                case 245:
                                    this.loadReinforcements();
                                    this.changeState((short) 518);
                                    break;
                                case 246:
                                    this.changeState((short) 498);
                                    break;
                                case 247:
                                    this.returnState = 507;
                                    this.setPending(-1, (short) 507);
                                    break;
                                case 249:
                                    this.stopMusic();
                                    this.returnState = 507;
                                    this.setPending(531, (short) 60);
                                    break;
                                default:
                                    break;
                            }

                            // Any item confirmed in the default branch restarts the music with
                            // track 11 if none is playing.
                            if (!this.musicPlaying) {
                                this.playMusic(11, 1);
                            }
                            break;
                    }
                    break;
                case 32:
                    switch (this.currentState) {
                        case 65:
                            this.changeState((short) 29);
                            break;
                        case 508:
                            // Converts the card item id at the card menu's selection into an index
                            // with findCardIndex before entering 509.
                            this.focusedCard = this.findCardIndex((int) this.cardMenu.items[this.cardMenu.selected]);
                            this.changeState((short) 509);
                            break;
                        default:
                            break;
                    }

                    return;
                case 64:
                // 64 and 1024 act as the same back key; each state returns to a fixed parent or to
                // cancelAction.
                case 1024:
                    switch (this.currentState) {
                        case 56:
                        case 57:
                        case 58:
                            this.changeState((short) 502);
                            break;
                        case 61:
                        case 75:
                            this.changeState(this.cancelAction);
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
                            unit.restorePosition();
                            this.setPending(3, (byte) -1);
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
        this.statusMenu.setHidden(id, !state);
        this.statusMenu.setHidden(id + 1, state);
    }

    /**
     * Syncs all four option pairs, then moves the status menu selection by one row: up when the
     * new flag value is true and down when it is false. Music is restarted or stopped to match
     * musicEnabled, using the track chosen by cancelAction (60 or 507).
     */
    private void refreshOptions(boolean moveUp) {
        this.dirty = true;
        this.setToggle(234, this.soundEnabled);
        this.setToggle(236, this.musicEnabled);
        this.setToggle(238, this.busy);
        this.setToggle(240, this.canLaunch);
        if (moveUp) {
            this.statusMenu.selected--;
        } else {
            this.statusMenu.selected++;
        }

        if (this.musicEnabled) {
            if (this.cancelAction == 60) {
                this.playMusicOnce(12, 1);
            } else if (this.cancelAction == 507) {
                this.playMusicOnce(13, -1);
            }
        } else {
            this.stopMusic();
        }

        // Set just before refresh so that the next layoutMenu call skips its own refresh(true)
        // once.
        this.needsRedraw = true;
        this.statusMenu.refresh(false);
    }

    /**
     * Sizes a menu from its content. The height covers the visible rows up to maxRows at 13 pixels
     * each plus 4; the width is the widest measured item plus 8, counting hidden items only when
     * includeHidden is set. For example, 3 visible rows with maxRows 5 give a height of 43.
     */
    private void layoutMenu(Menu menu, boolean includeHidden) {
        int rows;
        if ((rows = menu.countVisible(0, menu.count - 1)) > menu.maxRows) {
            rows = menu.maxRows;
        }
        int maxWidth = 0;

        for (int index = 0; index < menu.count; ++index) {
            if (includeHidden || menu.hidden[index] == 0) {
                int width = this.measureCharDefault(menu.items[index]);
                if (width > maxWidth) {
                    maxWidth = width;
                }
            }
        }

        menu.width = maxWidth + 8;
        menu.height = rows * 13 + 4;
        // needsRedraw suppresses refresh(true) for one layout and is always cleared afterwards.
        if (!this.needsRedraw) {
            menu.refresh(true);
        }

        this.needsRedraw = false;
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
        g.drawImage(this.images[62], x - 4, y - 4, 20);
        g.drawImage(this.images[62], x + width + 6, y - 4, 24);
        g.drawImage(this.images[62], x - 4, y + height + 6, 36);
        g.drawImage(this.images[62], x + width + 6, y + height + 6, 40);
        // 33 is BOTTOM|HCENTER, 17 TOP|HCENTER, 10 VCENTER|LEFT and 6 VCENTER|RIGHT, which centre
        // an image on each edge.
        g.drawImage(this.images[61], x + width / 2, y + 1, 33);
        g.drawImage(this.images[58], x + width / 2, y + height, 17);
        g.drawImage(this.images[59], x + 1, y + height / 2, 10);
        g.drawImage(this.images[60], x + width, y + height / 2, 6);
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
     * menu.top; colors, when given, is indexed by item index. A title widens the box to fit the
     * title text plus 8 and adds 13 pixels of height.
     */
    private void drawMenu(Graphics g, Menu menu, int x, int y, boolean centered, int titleId, int[] colors) {
        int width = menu.width;
        int height = menu.height;
        int textY = y + 4;
        if (titleId >= 0) {
            int titleWidth = this.measureCharDefault(titleId) + 4 + 4;
            if (menu.width < titleWidth) {
                width = titleWidth;
            }

            height += 13;
        }

        g.setColor(0);
        // Black fill offset 3 pixels down and right of the panel gives the shadow.
        g.fillRect(x - 10 + 3, y - 10 + 3, width + 20, height + 20);
        this.drawPanel(g, x - 7, y - 7, width + 14, height + 14);
        g.drawImage(this.images[65], x + width / 2, y + 2 - 10 + 4 - 1, 33);
        g.drawImage(this.images[64], x + width / 2, y + height + 10 - 1 - 4 + 1, 17);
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

        int index = menu.top;
        int shown = 0;
        int listTop = textY;
        // Hidden items are skipped without using a row. The index still runs to menu.count, and
        // items past maxRows are counted but not drawn.
        do {
            if (menu.hidden[index] == 0) {
                // The selection highlight lines and arrows are drawn before the text, so the item
                // text sits over them.
                if (index == menu.selected) {
                    g.setColor(this.palette[9]);
                    g.setClip(0, 0, 176, 220);
                    g.drawLine(x - 4, textY - 1, x + width + 4, textY - 1);
                    g.drawLine(x - 4, textY - 4 + 13 + 1, x + width + 4, textY - 4 + 13 + 1);
                    g.drawImage(this.images[63], x - 4, textY - 2, 24);
                    g.drawImage(this.images[63], x + width + 4 + 1, textY - 2, 20);
                }

                if (shown < menu.maxRows) {
                    int color;
                    if (colors != null) {
                        color = colors[index];
                    } else {
                        color = 16777215;
                    }

                    if (centered) {
                        this.drawTextCentered(g, menu.items[index], x + width / 2, textY, 1, color);
                    } else {
                        this.drawTextCentered(g, menu.items[index], x + 4, textY, 4, color);
                    }

                    textY += 13;
                }

                ++shown;
            }
            ++index;
        } while (index < menu.count);

        // Draws the scroll gauge only when the list reaches past what fits, that is when the
        // visible items from top onward plus top exceed maxRows.
        if (shown + menu.top > menu.maxRows) {
            g.setClip(0, 0, 176, 220);
            this.drawGauge(g, x + width, listTop + 6 - 4, 4, height - 13 - listTop + y + 4, menu.selected, index, this.palette[9]);
        }

    }

    /**
     * Builds a path from the target cell back to the unit in pathSteps, using the markers left by
     * computeRange. It returns false when the start cell is not marked (-1). It also returns false
     * when the start is the unit's own cell, since no neighbour holds a higher value there.
     */
    public final boolean tracePath(int startX, int startY) {
        this.cursorRow = -1;
        if (this.mapCells[startX][startY][3] != -1) {
            ++this.cursorRow;
            this.pathSteps[this.cursorRow][0] = (byte) startX;
            this.pathSteps[this.cursorRow][1] = (byte) startY;
            this.tracePathStep(this.pathSteps[this.cursorRow]);
            // After recursion cursorRow points at the last cell, which is the unit's origin;
            // stepping back one leaves it on the first cell to move from. For move 3 with cost 1
            // per tile, target (5,7) at 1 gives the path (5,7),(5,6),(5,5), and cursorRow ends at
            // 1.
            --this.cursorRow;
            return this.cursorRow >= 0;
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
            int nx = cell[0] + Unit.directions[dir][0];
            int ny = cell[1] + Unit.directions[dir][1];
            if (this.isInBounds(nx, ny)) {
                byte currentVal = this.mapCells[nx][ny][3];
                if (currentVal > best) {
                    best = currentVal;
                    bestDir = dir;
                }
            }
        }

        if (best != start) {
            ++this.cursorRow;
            this.pathSteps[this.cursorRow][0] = (byte) (cell[0] + Unit.directions[bestDir][0]);
            this.pathSteps[this.cursorRow][1] = (byte) (cell[1] + Unit.directions[bestDir][1]);
            this.tracePathStep(this.pathSteps[this.cursorRow]);
        }

    }

    /**
     * Floods reachable cells from the unit's cell, seeding it with baseStats[2], and then rings
     * attack reach around the edge. The stats are read between applySlot(2) and removeSlot(2). It
     * assumes cells outside the new reach already hold -1 or less, because markRange only counts
     * -1 as a fresh cell.
     */
    public final void computeRange(Unit unit) {
        unit.applySlot(2);
        short x = unit.stats[1];
        short y = unit.stats[2];
        this.frameCounter = 0;
        this.cursorX2 = 0;
        this.mapCells[x][y][3] = unit.baseStats[2];
        // Depth for markDistance is the larger high bound of the two range slots, the same value
        // loadDamageRange stores in column 1.
        this.cursorCol2 = Math.max(unit.slotStat(0, 1), unit.slotStat(1, 1));
        this.selectedUnit = unit;
        this.markRange(x, y);
        this.clearUnreachable();
        unit.removeSlot(2);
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
            int nx = x + Unit.directions[i][0];
            int ny = y + Unit.directions[i][1];
            if (this.isInBounds(nx, ny)) {
                int cost = this.getTileCost(this.selectedUnit, nx, ny);
                int remaining = current - cost;
                short terrain = this.selectedUnit.stats[4];
                // A tile whose cost equals actionTable[2][1] is never entered by a unit whose
                // stats[4] is 0 or 9, whatever movement is left.
                if (cost == this.actionTable[2][1] && (terrain == 0 || terrain == 9)) {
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
            this.markDistance(x, y, this.cursorCol2);
        }

    }

    /**
     * Copies the unit's low and high range for one slot into row slot of damageRange, high bound
     * first.
     */
    private void loadDamageRange(int slot, Unit unit) {
        for (int i = 1; i >= 0; --i) {
            this.damageRange[slot][i] = (byte) unit.slotStat(this.rangeSlots[slot], i);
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
                if (this.damageRange[range][i] > maxRange) {
                    maxRange = this.damageRange[range][i];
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
        this.damageRange[(slot + 1) % 2][0] = 0;
        this.damageRange[(slot + 1) % 2][1] = 0;
        this.markReachable(unit, this.damageRange[slot][1]);
    }

    /**
     * Scans the square within reach of the unit's cell. Cells whose Manhattan distance lies in
     * either band are marked -2 unless their tile cost is 127 or more, and attackable units there
     * are appended to dataBuf. For example, with the unit at (4,4) and band 1..2, cell (6,4) at
     * distance 2 is included and (6,6) at distance 4 is not.
     */
    private void markReachable(Unit unit, int reach) {
        int startX = pixelToCell(unit.pixelX);
        int startY = pixelToCellIndex(unit.pixelY);
        this.frameCounter = 0;
        this.cursorX2 = 0;

        for (int x = startX - reach; x <= startX + reach; ++x) {
            for (int y = startY - reach; y <= startY + reach; ++y) {
                if (this.isInBounds(x, y)) {
                    int distance = Math.abs(startX - x) + Math.abs(startY - y);
                    if (distance != 0) {
                        for (int idx = 1; idx >= 0; --idx) {
                            if (distance >= this.damageRange[idx][0] && distance <= this.damageRange[idx][1]) {
                                if (this.getTileCost((Unit) null, x, y) < 127) {
                                    this.mapCells[x][y][3] = -2;
                                }

                                byte targetIndex = this.mapCells[x][y][1]; // board[x,y].unit
                                // units[targetIndex] is read only after canAttackUnit accepts the
                                // index, because && stops at the first false result.
                                if (this.canAttackUnit(unit, targetIndex) && this.canAct(unit, this.units[targetIndex], idx)) {
                                    this.dataBuf[this.frameCounter++] = targetIndex;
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
                if (remaining <= -2 && this.getTileCost((Unit) null, x, y) >= 127) {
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
            int nx = x + Unit.directions[i][0];
            int ny = y + Unit.directions[i][1];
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
     * Places the members of squad 0 on successive cellPairs entries, walking members from last to
     * first and skipping any whose stats[26] is 8; refresh runs once all positions are written.
     */
    private void reassignPositions() {
        int cellIndex = 0;

        for (int i = this.squads[0].size - 1; i >= 0; --i) {
            Unit member = this.units[this.squads[0].members[i]];
            if (member.stats[26] != 8) {
                member.stats[1] = this.cellPairs[cellIndex][0];
                member.stats[2] = this.cellPairs[cellIndex][1];
                ++cellIndex;
            }
        }

        this.squads[0].refresh();
    }

    /**
     * Fills pathSteps toward the target cell (the result of tracePath is not checked), puts the
     * unit in state 2 and enters state 55 with 29 as its return state. A movement sound plays only
     * when the target differs from the unit's cell in stats[1] and stats[2]: track 0 when mounted,
     * otherwise track 1 unless stats[4] is 4.
     */
    public final void moveUnit(Unit unit, int x, int y) {
        this.tracePath(x, y);
        unit.setState((short) 2);
        this.setPending(3, (byte) -1);
        this.returnState = 29;
        this.changeState((short) 55);
        if (x != unit.stats[1] || y != unit.stats[2]) {
            if (unit.isMounted()) {
                this.playMusic(0, 1);
            } else if (unit.stats[4] != 4) {
                this.playMusic(1, 1);
            }
        }

    }
}
