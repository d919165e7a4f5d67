/*
 * Runs a tile-based tactics game on a fixed 176×220 canvas with 22-pixel cells, and keeps map,
 * unit, squad and menu state in shared fields. loadLevel reads a level resource into the layered
 * mapCells grid, cardInfo and the squads. initLevelUnits then indexes the map pieces by cell.
 * Movement cost and defence bonus come from a terrain category looked up in actionTable, unless a
 * map piece on the cell overrides it. attackUnits wraps its hit, crit and counter rolls between
 * prepareUnit and finishUnitMove, so terrain modifiers are applied only while the rolls run, and
 * then hands the results to startAttack. drawMap renders only the cells the camera can see.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen size 176×220 and cell size 22 are written as literals throughout, so camera limits,
 * clipping and the visible cell counts all depend on them together.
 */
public final class GameCanvas extends Canvas implements Runnable {

    // ── Timing ─────────────────────────────────────────────────────────────────
    public static long clockMillis;

    // ── Infrastructure ─────────────────────────────────────────────────────────
    public int[]   bitMasks = { 1, 1, 2, 2, 4, 4, 8, 8, 16, 16, 5, 6, 9, 10, 32, 64, 128, 256, 512, 1024 };
    public short   cursorX, cursorY;
    public boolean paused;
    public long    lastFrameTime;
    public Thread  thread         = null;
    public Random  random         = new Random( System.currentTimeMillis() );

    // ── Menus ──────────────────────────────────────────────────────────────────
    public Menu bgLayer, actionMenu, backLayer;
    public Menu  shopMenu, battleMenu, statusMenu;
    public Menu  boardLayer, backMenu, equipMenu;
    public boolean needsRedraw;
    public Menu activeMenu;
    public int focusX;
    public boolean dirty;
    public final byte[][] byteGrid = new byte[ 10 ][ 2 ];

    // ── Units ──────────────────────────────────────────────────────────────────
    public Unit selectedUnit;
    public Unit[] units;
    /**
     * loadLevel fills this with byte pairs from the level file and counts them in delayMs, so a
     * level may list at most 8 pairs.
     */
    public final byte[][] cellPairs = new byte[ 8 ][ 2 ];
    /**
     * Counts the cellPairs entries set by loadLevel, and also serves as the cap on colorCount that
     * markPieceState passes to updatePieceColor.
     */
    public int delayMs;
    public byte[] dataBuf;
    public int selectedIndex;
    public Unit activeTile;     // defender selected for an attack
    public Unit defender;    // attacker selected for an attack
    /**
     * One entry per piece id, where the id is a menu item id minus 35; the value 10526880 means
     * unmarked, and anything else means marked.
     */
    public int[] counters = new int[ 13 ];
    /**
     * Number of counters entries currently marked; setAllColors zeroes it and updatePieceColor
     * keeps it in step with each toggle.
     */
    public int colorCount;
    /**
     * Rows are indexed by type or effect id. Byte 6 is the countdown length (0 means the effect
     * does not expire), byte 8 is the number of bonus pairs, and those pairs start at byte 9.
     */
    public byte[][] abilityTable = new byte[ 0 ][];
    /**
     * Holds 2-byte entries {typeId, remaining count}; addToQueue reuses an entry whose count has
     * reached 0 before it appends a new one.
     */
    public Vector    cardPool;
    /**
     * Pool of spare 2-byte buffers that obtainBuffer takes from the front before it allocates.
     */
    public final Vector bagItems = new Vector();

    // ── Map objects ───────────────────────────────────────────────────────────
    public final byte[][] cardInfo = new byte[ 20 ][ 4 ]; // per-map-piece data: x, y, type, owning squad
    /**
     * Number of cardInfo rows in use, read unsigned from the level file, so it must not exceed the
     * 20 rows of cardInfo.
     */
    public static int frameCount;

    // ── Map ────────────────────────────────────────────────────────────────────
    public byte[][][] mapCells; // [ x ][ y ][ layer ]: 0=terrain 1=unit slot 2=map piece slot 3=reachability
    /**
     * Rows are indexed by getTerrainCategory (0 to 9). A move cost of 127 is the same value
     * getTileCost returns for blocked cells.
     */
    public final byte[][] actionTable  = { {0,1},{-1,2},{3,3},{0,1},{0,127},{0,1},{0,1},{1,2},{0,127},{0,127} }; // { defence bonus, move cost }
    /**
     * Shared scratch buffer: applyTerrainStats overwrites slots 2 and 4, then applyModifiers or
     * removeModifiers reads it, so the two calls must see the same values or different modifiers
     * are removed than were added.
     */
    public final byte[] cellMods = { 2, 0, 0, 6, 0 }; // modifier slots for unit
    /**
     * Added to every terrain byte as loadLevel reads it.
     */
    public static int levelOffset = 0;

    // ── Squads / phases ────────────────────────────────────────────────────────
    public final byte[][] linkedPairs = { {0,1},{0,2},{1,2} };
    public byte pendingCommand;
    /**
     * Used by loadCurrentLevel as the level number to load.
     */
    public int phase;
    public int originY;
    public int adSlot;
    public byte startCash;
    public byte loseFlag;
    public boolean autoStart;
    public short screenState;
    /**
     * squads[1] and squads[2] are cast to Base in loadLevel. relations[other] is 0 or 1: 0 blocks
     * movement in getTileCost and allows ordinary attacks, while type-5 units act only on squads
     * with relation 1.
     */
    public Panel[] squads;
    public final int[] flagFrameStart = { 29, 35, 32, 38}; // first flag sprite frame per squad
    /**
     * resetGame sets this to -1 and loadLevel sets it to 0; assignUnitSlot adds captured pieces to
     * this squad.
     */
    public int activeSquad;
    public int animStep;

    // ── Entity tracking ────────────────────────────────────────────────────────
    public static final byte[][] fontData = new byte[ 2 ][ 255 ];
    public int gold2;
    public int lives;
    public int scriptBank;
    public Image[] images;
    public Image[] backgrounds = new Image[ 2 ];
    public int backgroundIndex;

    // ── Camera / viewport ──────────────────────────────────────────────────────
    public int gridX;

    public int cameraX;
    public int cameraY;

    /**
     * Cursor position in board pixels: drawCursor subtracts cameraX from cursorCol and cameraY
     * from offsetX.
     */
    public int cursorCol;
    public int offsetX;
    public int targetX;
    public int targetY;
    /**
     * Map size in cells; boardWidth and boardHeight are these times 22.
     */
    public short mapWidth2;
    public short mapHeight2;
    public short boardWidth;
    public short boardHeight;
    /**
     * Largest camera offset: the board size minus the screen size, which is negative when the map
     * is smaller than the screen.
     */
    public short maxCamX;
    public short maxCamY;

    // ── Battle / level state ───────────────────────────────────────────────────
    public int drawCount;
    /**
     * attackUnits puts the attacker in slot 0 and the target in slot 1; actorAlive[1] is true only
     * when the target gets a counter-attack.
     */
    public final Unit[] actors = new Unit[ 2 ];
    public final boolean[] actorAlive = new boolean[ 2 ];
    public boolean attackMode;
    public Vector[] learnLists = new Vector[ 10 ];
    public int auxValue;
    public short gold = 0;
    public boolean bonusUnlocked;
    public byte cancelCode;
    /**
     * drawUnitIcon uses entry 8 for the badge background and entry 0 for the badge number.
     */
    public int[] palette = { 16777215, 16776960, 16601425, 4521800, 10066329, 5341949, 12085244, 16748871, 2170137, 11695415,
            10502410 };
    /**
     * loadLevel passes this to readRecords as the record count for decorTiles, and learnedCount
     * plays the same part for decorOverlays.
     */
    public int fadeLevel;
    public int learnedCount;
    public final byte[][] decorTiles = new byte[ 8 ][ 25 ];
    public final byte[][] decorOverlays = new byte[ 8 ][ 25 ];
    public boolean loaded;
    /**
     * Advanced once per drawMap call and cycles 0, 1, 2 to step the flag animation frames.
     */
    public int animFrame = 0;

    /**
     * An empty slot (-1) or the attacker's own index in stats[0] is never a target. Otherwise the
     * relation between the two squads must equal 0, or 1 for type-5 attackers. Example: a type-5
     * unit in squad 0 may target squad 1 only if squads[0].relations[1] is 1.
     */
    public final boolean canAttackUnit( Unit attacker, byte targetSlot ) {
        if( targetSlot == -1 ) return false;
        if( targetSlot == attacker.stats[ 0 ] ) return false;
        Unit target = units[ targetSlot ];
        int gap = ( attacker.stats[ 4 ] == 5 ) ? 1 : 0;
        return squads[ attacker.stats[ 3 ] ].relations[ target.stats[ 3 ] ] == gap;
    }

    /**
     * Returns false only for a type-5 unit whose skill at offset is 58 or 60, when the tile's stat
     * 22 (used as HP in attackUnits) has reached its stat 27.
     */
    public static boolean canAct( Unit unit, Unit tile, int offset ) {
        int unitId;
        if( unit.stats[ 4 ] == 5 && ( ( unitId = unit.skillAt( offset ) ) == 58 || unitId == 60 )
                && tile.stats[ 22 ] >= tile.stats[ 27 ] ) {
            return false;
        }
        return true;
    }

    /**
     * Manhattan distance in cells: units in cells (2,3) and (5,1) are 3 + 2 = 5 apart.
     */
    public final int distanceBetween( Unit a, Unit b ) {
        return Math.abs( pixelToCell( a.pixelX ) - pixelToCell( b.pixelX ) )
             + Math.abs( pixelToCellIndex( a.pixelY ) - pixelToCellIndex( b.pixelY ) );
    }

    /**
     * Both range bounds are inclusive, so a bound pair of 1..2 accepts distances 1 and 2 only.
     */
    public final boolean inRange( Unit unit, Unit other, int extra ) {
        int dist = distanceBetween( unit, other );
        return dist >= unit.rangeBound( extra, 0 ) && dist <= unit.rangeBound( extra, 1 );
    }

    /**
     * Despite its name, row selects the layer; all 20×20 cells are written whatever the map size,
     * so mapCells must be at least 20×20.
     */
    public final void fillTileLayer( int row, byte value ) {
        for( int i = 19; i >= 0; i-- ) {
            for( int idx = 19; idx >= 0; idx-- ) {
                mapCells[ i ][ idx ][ row ] = value;
            }
        }
    }

    /**
     * Cells outside the map, raw values of 50 or more, and negative raw values (terrain bytes
     * above 127 wrap to negative) all give category 9. Example: raw 30 falls into the ≥28 band and
     * gives 5, whose actionTable row is {0,1}.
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
        // The field named defender receives the unit from attackerSlot and activeTile receives the
        // target; the rest of the method uses them that way.
        defender      = units[ attackerSlot ];
        activeTile       = units[ defenderSlot ];
        squads[ activeTile.stats[ 3 ] ].registerAttack( activeTile, defender );
        actors[ 0 ]     = defender;
        actors[ 1 ]     = activeTile;
        int     counterEffectId = 0;
        // Stats are reset and recomputed before any roll. A nonzero mode then moves the attacker's
        // effect from slot 0 to slot 1.
        defender.resetStats();
        defender.updateStats();
        if( mode != 0 ) defender.setEffect( 1, defender.removeEffect( 0 ) );
        // Adds bonus offset 0 plus bonus 2 and the terrain modifiers to both units for the
        // duration of the rolls; finishUnitMove undoes this before startAttack.
        prepareUnit( defender );
        prepareUnit( activeTile );

        // Roll the attacker's hit / crit
        byte    attackResult  = 0;
        byte    counterResult = 0;
        byte[]  counterWeapon = activeTile.effects[ 0 ];
        int     attackerHp    = 0;
        int     defenderHp    = 0;
        int     attackDist = distanceBetween( defender, activeTile );
        boolean canCounter = false;
        boolean attackerHit;
        boolean defenderCrit = false;
        // A casting attacker cannot crit, and its damage is replaced later by what its ability
        // would take off the target; a casting target cannot counter.
        boolean attackerDead = defender.isCasting();
        boolean skip_act     = activeTile.isCasting();
        int     attackerCrit = 0;

        // Hit when the roll from randomInt(100) is below hitChance. A crit needs positive damage
        // and doubles it, so 7 becomes 14 with flag 8.
        if( randomInt( 100 ) < defender.hitChance( activeTile ) ) {
            attackerHp = defender.damageAgainst( activeTile );
            if( attackerHp > 0 && randomInt( 100 ) < defender.chances[ 3 ] && !attackerDead ) {
                attackerCrit = 1;
                attackerHp  *= 2;
                attackResult = 8;
            }
            attackerHit = true;
        } else {
            attackerHit   = false;
            attackResult  = 4;
        }

        // Either the attacker gets its 0x10 effect or the defender may strike back
        if( !attackerDead && !skip_act && counterWeapon != null ) {
            // Only a plain non-crit hit can trigger the 0x10 effect through a chances[4] roll, and
            // that outcome rules out a counter; otherwise the target counters if the attacker is
            // within its range.
            if( attackerHit && attackerCrit == 0 && randomInt( 100 ) < defender.chances[ 4 ] ) {
                attackResult |= 0x10;
            } else if( inRange( activeTile, defender, 0 ) ) {
                canCounter = true;
            }
        }

        if( canCounter ) {
            boolean runImmune = false;
            // Two separate chances[5] rolls, the first below and the second at or above the value,
            // must both pass to give flag 0x40, which makes the counter land first.
            if( randomInt( 100 ) < activeTile.chances[ 5 ] && randomInt( 100 ) >= activeTile.chances[ 5 ] ) {
                counterResult     = 64;
                runImmune = true;
            }
            if( randomInt( 100 ) < activeTile.hitChance( defender ) ) {
                defenderHp = activeTile.damageAgainst( defender );
                if( defenderHp > 0 && randomInt( 100 ) < activeTile.chances[ 3 ] ) {
                    defenderHp    *= 2;
                    defenderCrit = true;
                    counterResult |= 8;
                }
            } else {
                counterResult |= 4;
            }
            // When the counter strikes first without a crit, a chances[4] roll cancels the attack
            // entirely: the attacker's damage becomes 0 and attackResult gains flag 1.
            if( runImmune && !defenderCrit && randomInt( 100 ) < activeTile.chances[ 4 ] ) {
                counterResult = (byte)( counterResult | 0x10 );
                attackResult  = (byte)( attackResult  | 0x1 );
                attackerHp    = 0;
            }
        } else {
            counterResult = 1;
        }

        actorAlive[ 0 ] = true;
        actorAlive[ 1 ] = canCounter;

        // A casting attacker deals what its ability would take off the defender's HP
        if( attackerDead ) {
            // The ability's modifiers are applied to the live HP to measure their effect, then HP
            // is restored. Example: HP 30 dropping to 18 gives attackerHp 12 and HP back at 30.
            final short savedHp = activeTile.stats[ 22 ];
            counterEffectId = defender.effects[ 0 ][ 0 ];
            activeTile.applyModifiers( abilityTable[ counterEffectId ], 8 );
            attackerHp = savedHp - activeTile.stats[ 22 ];
            activeTile.stats[ 22 ] = savedHp;
        }
        // Whoever falls to the first blow deals no damage
        if( ( counterResult & 0x40 ) != 0 ) {
            // Example with 0x40 set: an attacker at 10 HP facing a counter of 12 ends with
            // attackerHp 0.
            if( defender.stats[ 22 ] - defenderHp <= 0 ) attackerHp = 0;
        } else {
            if( activeTile.stats[ 22 ] - attackerHp <= 0 ) defenderHp = 0;
        }
        // Check death
        if( defender.stats[ 22 ] - defenderHp <= 0 ) counterResult |= 0x20;
        if( activeTile.stats[ 22 ] - attackerHp <= 0 ) attackResult  |= 0x20;

        // Both units must drop their temporary modifiers while still on the cells they were
        // prepared on, because restoreUnit recomputes cellMods from the current position.
        finishUnitMove( defender );
        finishUnitMove( activeTile );

        // The last argument tells startAttack whether the fight is at a distance greater than one
        // cell.
        startAttack( attackerSlot, defenderSlot, attackerHp, defenderHp,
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
        if( !unit.isCasting() ) unit.addBonus( offset );
        unit.addBonus( 2 );
    }

    private static void resetUnitState( Unit unit, int offset ) {
        if( !unit.isCasting() ) unit.removeBonus( offset );
        unit.removeBonus( 2 );
    }

    /**
     * Order matters: bonuses first, then the cell's terrain values are loaded into cellMods, then
     * those values are applied.
     */
    public final void beginUnitTurn( Unit unit, int offset ) {
        startUnitMove( unit, offset );
        applyTerrainStats( pixelToCell( unit.pixelX ), pixelToCellIndex( unit.pixelY ) );
        unit.applyModifiers( cellMods, 0 );
    }

    public final void restoreUnit( Unit unit, int offset ) {
        resetUnitState( unit, offset );
        applyTerrainStats( pixelToCell( unit.pixelX ), pixelToCellIndex( unit.pixelY ) );
        unit.removeModifiers( cellMods, 0 );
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
        if( ( effect = unit.effects[ slot ] ) != null && ( definition = abilityTable[ effect[ 0 ] ] )[ 6 ] != 0
                && --effect[ 1 ] <= 0 ) {
            unit.removeEffect( slot );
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
            byte[] template = unitTemplates[ cardInfo[ slot ][ 2 ] ];
            cellMods[ 2 ] = template[ 4 ];
            cellMods[ 4 ] = template[ 5 ];
        } else {
            cellMods[ 2 ] = actionTable[ getTerrainCategory( unitX, unitY ) ][ 0 ];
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
            if( unit.stats[ 4 ] != 4 && squads[ unit.stats[ 3 ] ].relations[ other.stats[ 3 ] ] == 0 )
                return 127;
        }
        if( ( slot = mapCells[ unitX ][ unitY ][ 2 ] ) != -1
                && cardInfo[ slot ][ 2 ] == 10 ) {
            return 127;
        }
        return actionTable[ getTerrainCategory( unitX, unitY ) ][ 1 ];
    }

    public final boolean isInBounds( int unitX, int unitY ) {
        return unitX >= 0 && unitX < (int) mapWidth2
                && unitY >= 0 && unitY < (int) mapHeight2;
    }

    /**
     * Pooled buffers keep their old contents, so callers must overwrite both bytes, as addToQueue
     * does.
     */
    private byte[] obtainBuffer() {
        byte[] buf;
        if( bagItems.size() > 0 ) {
            buf = (byte[]) bagItems.elementAt( 0 );
            bagItems.removeElementAt( 0 );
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

    private void initLevelUnits() {
        fillTileLayer( 2, (byte)-1 );
        // The loop runs downward, so when two pieces share a cell the lower index ends up
        // recorded.
        for( int i = frameCount - 1; i >= 0; i-- ) {
            mapCells[ cardInfo[ i ][ 0 ] ][ cardInfo[ i ][ 1 ] ][ 2 ] = (byte) i;
        }
    }

    /**
     * When the unit stands on a piece, the piece leaves its previous owner's list, records the
     * unit's squad as owner, and is added to the active squad's list.
     */
    public final void assignUnitSlot( Unit unit ) {
        cancelUnitMove();
        byte   slot = mapCells[ unit.stats[ 1 ] ][ unit.stats[ 2 ] ][ 2 ];
        byte   oldSquad;
        byte   cardSlot;
        if( slot != -1 ) {
            oldSquad = cardInfo[ slot ][ 3 ];
            cardSlot = cardInfo[ slot ][ 2 ];
            if( oldSquad != -1 ) squads[ oldSquad ].removeObject( cardSlot );
            cardInfo[ slot ][ 3 ] = (byte) unit.stats[ 3 ];
            squads[ activeSquad ].addObject( cardSlot );
        }
    }

    private void useReinforcement( int pairType ) {
        int slot = findUnitSlot( pairType );
        // Needs a spare cancelCode, a unit whose current stat 15 is at or below 0 and that is not
        // casting; stat 15 is then restored to 100 times its base value, and the spare count on
        // screen is redrawn.
        if( cancelCode > 0 && units[ slot ].currentStat( 15 ) <= 0 && !units[ slot ].isCasting() ) {
            cancelCode--;
            writeNumber( drawCount, 0, cancelCode, false, (byte) 126 );
            units[ slot ].stats[ 15 ] = (short) ( units[ slot ].baseStat( 15 ) * 100 );
            counters[ pairType - 35 ] = 16777215;
            dirty = true;
        }
    }

    private void highlightUnits() {
        // Resets every counter and re-enables the whole menu, then disables each active squad-0
        // member's item. The cap of 999 lets every member with positive stat 15 be marked.
        setAllColors( 10526880 );
        for( int i = 0; i < squads[ 0 ].count; i++ ) {
            if( units[ squads[ 0 ].members[ i ] ].isActive() ) {
                int iconY = units[ squads[ 0 ].members[ i ] ].menuItemId();
                equipMenu.setEnabled( iconY, false );
                if( units[ squads[ 0 ].members[ i ] ].currentStat( 15 ) > 0 ) {
                    updatePieceColor( iconY - 35, 16777215, squads[ 0 ].members[ i ], 999, true );
                }
            }
        }
        dirty = true;
    }

    private void setAllColors( int rgb ) {
        // colorCount is zeroed together with the counters so that it keeps matching the number of
        // marked entries.
        colorCount = 0;
        equipMenu.setAllEnabled( true );
        for( int i = 0; i < counters.length; i++ ) {
            counters[ i ] = rgb;
        }
    }

    private void confirmDialogB() {
        // The second number is written at the column returned by the first, so colorCount and
        // delayMs appear side by side.
        int column = writeNumber( drawCount, 0, colorCount, false, (byte)54 );
        writeNumber( drawCount, column, delayMs, false, (byte) 126 );
        dirty = true;
    }

    /**
     * For each active member: an event flag marks it with 16776960, stats[26] equal to 11 marks it
     * with 16777215, and any other member is set to state 8.
     */
    private void highlightAllies() {
        setAllColors( 10526880 );
        for( int i = 0; i < squads[ 0 ].count; i++ ) {
            if( units[ squads[ 0 ].members[ i ] ].isActive() ) {
                int iconY = units[ squads[ 0 ].members[ i ] ].menuItemId();
                equipMenu.setEnabled( iconY, false );
                if( hasEventFlag( squads[ 0 ].members[ i ] ) ) {
                    markPieceState( iconY, 16776960 );
                } else if( units[ squads[ 0 ].members[ i ] ].stats[ 26 ] == 11 ) {
                    markPieceState( iconY, 16777215 );
                } else {
                    units[ squads[ 0 ].members[ i ] ].setState( (short) 8 );
                }
            }
        }
        confirmDialogB();
    }

    private void highlightAll() {
        setAllColors( 10526880 );
        for( int i = 0; i < squads[ 0 ].count; i++ ) {
            if( units[ squads[ 0 ].members[ i ] ].isActive() ) {
                int iconY = units[ squads[ 0 ].members[ i ] ].menuItemId();
                equipMenu.setEnabled( iconY, false );
                if( hasEventFlag( squads[ 0 ].members[ i ] ) ) {
                    markPieceState( iconY, 16776960 );
                } else {
                    units[ squads[ 0 ].members[ i ] ].setState( (short) 8 );
                }
            }
        }
        // Second pass: event-flag members are already marked, and since force is false for them
        // they stay unchanged. Others were set to state 8 and left unmarked, so they are marked
        // with state 11 until colorCount reaches delayMs; the rest stay in state 8.
        for( int i = squads[ 0 ].count - 1; i >= 0; i-- ) {
            if( units[ squads[ 0 ].members[ i ] ].isActive() ) {
                markPieceState( units[ squads[ 0 ].members[ i ] ].menuItemId(), 16777215 );
            }
        }
        dirty = true;
    }

    /**
     * Returns the unit index stored in members, not the member's position; -1 when no squad-0
     * member has that menu item id.
     */
    private int findUnitSlot( int unitId ) {
        for( int i = 0; i < squads[ 0 ].count; i++ ) {
            if( unitId == units[ squads[ 0 ].members[ i ] ].menuItemId() ) {
                return squads[ 0 ].members[ i ];
            }
        }
        return -1;
    }

    private void markPieceState( int unitId, int rgb ) {
        int     slot   = findUnitSlot( unitId );
        // delayMs caps how many pieces can be marked, and members carrying an event flag cannot be
        // cleared.
        int     result = updatePieceColor( unitId - 35, rgb, slot, delayMs, !hasEventFlag( slot ) );
        if ( result == 1 ) {
            units[ slot ].setState( (short) 11 );
        } else if ( result == 2 ) {
            units[ slot ].setState( (short) 8 );
        }
        confirmDialogB();
    }

    /** Toggles a piece between grey and the given colour; returns 1 when marked, 2 when cleared, else 0. */
    private int updatePieceColor( int pieceId, int rgb, int unitSlot, int flag, boolean force ) {
        int result;
        dirty = true;
        // Marking needs a valid unit slot and colorCount below flag; clearing needs a valid slot
        // and force. Example: with colorCount 2 and flag 2, an unmarked piece stays unmarked and
        // the result is 0.
        if ( counters[ pieceId ] == 10526880 ) {
            if ( colorCount < flag && unitSlot >= 0 ) {
                colorCount++;
                counters[ pieceId ] = rgb;
                result = 1;
            } else {
                result = 0;
            }
        } else if ( unitSlot >= 0 && force ) {
            counters[ pieceId ] = 10526880;
            colorCount--;
            result = 2;
        } else {
            result = 0;
        }
        return result;
    }

    private void loadCurrentLevel() {
        stopMusic();
        playMusic( 11, 1 );
        try {
            // Any exception from loadLevel is swallowed, so resetGame runs even when the level was
            // only partly read.
            loadLevel( this.phase, true );
        } catch( Exception e ) {}
        resetGame( 0 );
    }

    /**
     * lives is set to 0 through i; the state changes to 31 with no active squad and attack mode
     * off.
     */
    private void resetGame( int mode ) {
        int i = 0;
        selectedIndex = -1;
        gold2 = 0;
        lives = i;
        scriptBank = mode;
        recenterView();
        activeSquad = -1;
        changeState( (short) 31 );
        this.attackMode = false;
    }

    private void loadLevel( int levelNum, boolean clearState ) throws Exception {
        selectedIndex = -1;
        this.autoStart = false;
        this.loaded = false;
        fillTileLayer( 1, (byte)-1 );
        fillTileLayer( 3, (byte)-1 );
        ( (Base) this.squads[ 1 ] ).clear();
        ( (Base) this.squads[ 2 ] ).clear();
        // The level file is read strictly in order: size, terrain, pieces, units, relations,
        // squads, records, font row 1 and cell pairs, then, only with clearState, the start and
        // campaign data.
        InputStream        resourceAsStream = getClass().getResourceAsStream( "/level" + levelNum );
        DataInputStream    dataInputStream  = new DataInputStream( resourceAsStream );
        // Width and height are read as signed bytes, in cells.
        this.mapWidth2                      = (short) dataInputStream.readByte();
        this.mapHeight2                     = (short) dataInputStream.readByte();
        this.boardWidth                     = (short) ( this.mapWidth2 * 22 );
        this.boardHeight                    = (short) ( this.mapHeight2 * 22 );
        this.maxCamX         = (short) ( this.boardWidth - 176 );
        this.maxCamY        = (short) ( this.boardHeight - 220 );
        // Terrain is stored row by row in the file but indexed [x][y] in mapCells.
        for( int i9 = 0; i9 < this.mapHeight2; i9++ ) {
            for( int i10 = 0; i10 < this.mapWidth2; i10++ ) {
                this.mapCells[ i10 ][ i9 ][ 0 ] = (byte) ( levelOffset + dataInputStream.readByte() );
            }
        }
        frameCount = dataInputStream.read();
        for( int i11 = 0; i11 < frameCount; i11++ ) {
            for( int i12 = 0; i12 < 4; i12++ ) {
                cardInfo[ i11 ][ i12 ] = (byte) dataInputStream.read();
            }
        }
        Unit unit;
        // All 40 units are visited: units outside squad 0 are set to state 3, and squad-0 units
        // are reset.
        for( int i13 = 39; i13 >= 0; i13-- ) {
            if( ( unit = this.units[ i13 ] ).stats[ 3 ] != 0 ) {
                unit.setState( (short) 3 );
            } else {
                unit.reset();
            }
        }
        for( int i14 = 0; i14 < 3; i14++ ) {
            int i15 = 0;
            if( dataInputStream.readByte() != 0 ) {
                i15 = 1;
            }
            this.squads[ this.linkedPairs[ i14 ][ 0 ] ].relations[ this.linkedPairs[ i14 ][ 1 ] ] = (byte) i15;
            this.squads[ this.linkedPairs[ i14 ][ 1 ] ].relations[ this.linkedPairs[ i14 ][ 0 ] ] = (byte) i15;
        }
        this.squads[ 1 ].load( dataInputStream, false);
        this.squads[ 2 ].load( dataInputStream, false);
        this.fadeLevel = dataInputStream.readByte();
        readRecords( dataInputStream, this.decorTiles, this.fadeLevel );
        this.learnedCount = dataInputStream.readByte();
        readRecords( dataInputStream, this.decorOverlays, this.learnedCount );
        initLevelUnits();
        this.activeSquad = 0;
        // This count is masked to unsigned, so at most 255 bytes are read; the cellPairs count
        // below is a signed byte.
        int i16 = 255 & dataInputStream.readByte();
        for( int i17 = 0; i17 < i16; i17++ ) {
            fontData[ 1 ][ i17 ] = dataInputStream.readByte();
        }
        this.delayMs = 0;
        byte readByte = dataInputStream.readByte();
        for( int i18 = 0; i18 < readByte; i18++ ) {
            this.cellPairs[ this.delayMs ][ 0 ] = dataInputStream.readByte();
            this.cellPairs[ this.delayMs ][ 1 ] =  dataInputStream.readByte();
            this.delayMs++;
        }
        this.bonusUnlocked = remapSlot( this.phase ) >= 9;
        if( clearState ) {
            this.startCash           = dataInputStream.readByte();
            this.loseFlag            = dataInputStream.readByte();
            this.squads[ 0 ].load( dataInputStream, false);
            this.squads[ 0 ].setup();
            // Gold grows by 50 per unit read: a byte of 4 adds 200.
            this.gold += dataInputStream.read() * 50;
            int i2 = dataInputStream.read();
            for( int i3 = 0; i3 < i2; i3++ ) {
                byte read = (byte) dataInputStream.read();
                addToList( this.learnLists, addToQueue( read ) );
            }
            int i20 = 255 & dataInputStream.readByte();
            for( int i21 = 0; i21 < i20; i21++ ) {
                fontData[ 0 ][ i21 ] = dataInputStream.readByte();
            }
            if( this.bonusUnlocked ) {
                this.cancelCode++;
            }
        }
        rebuildLists( remapSlot( levelNum ) );
        highlightAll();
        // The stream is closed only when every read before it succeeds.
        resourceAsStream.close();
        centerOn( 0, 0, 22 );
    }

    /** Draws the small badge above a unit when it has one. */
    private void drawUnitIcon( Graphics gra, int x, int y, int iconY ) {
        Unit unit = units[ iconY ];
        int renderY = y - 22 - 12 + unit.badgeOffset;
        x += 10;
        if( unit.badgeOffset != 0 ) {
            gra.setClip( 0, 0, 176, 220 );
            gra.setColor( palette[ 8 ] );
            gra.fillRect( x - 3, renderY + 1, 17, 9 );
            gra.drawImage( images[ unit.badgeImage ], x, renderY, 24 );
            drawNumber( gra, unit.badgeValue, x + 6, renderY, 1, false, palette[ 0 ] );
        }
    }

    private void drawUnit( Graphics gra, Unit unit, int x, int y ) {
        // Anchor 36 is Graphics.BOTTOM|LEFT, so y is the sprite's bottom edge.
        drawSprite( gra, x, y, unit.stats[ 4 ], unit.spriteFrame( false ), unit.stats[ 3 ], 36 );
    }

    /**
     * Draws the visible part of the map: background, map pieces with their flags, and units.
     */
    private void drawMap( Graphics g ) {
        // Example: cameraX 50 gives startCol 2 and pixelOffX 6, so the first column is drawn at x
        // = -6.
        int startCol   = cameraX / 22;
        int startRow   = cameraY / 22;
        int visCols    = 9;   // 176/22 + 1
        int visRows    = 11;   // 220/22 + 1
        int pixelOffX  = cameraX % 22;
        int pixelOffY  = cameraY % 22;
        int baseDrawX = 0, baseDrawY = 0;
        g.drawImage( backgrounds[ backgroundIndex ], 0, 0, 20 );
        // Near the right or bottom edge the counts shrink so the loops never index past the map.
        if ( startCol + visCols >= mapWidth2 ) {
            visCols = mapWidth2 - startCol;
        }
        if ( startRow + visRows >= mapHeight2 ) {
            visRows = mapHeight2 - startRow;
        }
        if ( ++animFrame >= 3 ) {
            animFrame = 0;
        }

        for ( int col = 0; col < visCols; col++ ) {
            int arrayX = startCol + col;
            for ( int row = 0; row < visRows; row++ ) {
                int screenX = baseDrawX - pixelOffX;
                int screenY = baseDrawY - pixelOffY;
                int cellY = startRow + row;
                byte slot = mapCells[ arrayX ][ cellY ][ 2 ];
                // Unowned pieces use frames starting at 38; owned pieces use their squad's first
                // flag frame, offset by animFrame.
                int flagBase = 38;
                if ( slot != -1 ) {
                    byte templateIndex = cardInfo[ slot ][ 2 ];
                    byte squadID;
                    if ( ( squadID = cardInfo[ slot ][ 3 ] ) != -1 ) {
                        flagBase = flagFrameStart[ squadID ];
                    }
                    g.setClip( 0, 0, 176, 220 );
                    // The anchor 17|16 equals Graphics.TOP|HCENTER, placing the image's top centre
                    // at the cell's bottom centre.
                    g.drawImage( images[ unitTemplates[ templateIndex ][ 0 ] ], screenX + 22 / 2, screenY + 22, 17 | 16 );
                    if ( unitTemplates[ templateIndex ][ 6 ] == 1 ) {
                        g.drawImage( images[ flagBase + animFrame ], screenX + unitTemplates[ templateIndex ][ 2 ], screenY - 22 + unitTemplates[ templateIndex ][ 3 ], 36 );
                    }
                }
                slot = mapCells[ arrayX ][ cellY ][ 1 ];
                // The selected unit is skipped here because it is drawn below at its own pixel
                // position.
                if ( slot != -1 && slot != selectedIndex ) {
                    Unit tile = units[ slot ];
                    // Hidden units are drawn with sprite type 10 and use their own type as the
                    // frame.
                    if ( tile.isHidden() ) {
                        drawSprite( g, screenX, screenY + 22 - 1, 10, tile.stats[ 4 ], tile.stats[ 3 ], 36 );
                    } else {
                        drawUnit( g, tile, screenX, screenY + 22 - 1 );
                    }
                    drawUnitIcon( g, baseDrawX - pixelOffX, baseDrawY - pixelOffY + 22 - 1, slot );
                }
                if ( selectedIndex != -1 ) {
                    Unit selectedTile = units[ selectedIndex ];
                    int tileScreenX = selectedTile.pixelX - cameraX;
                    // The selected unit is drawn in the row after the one containing pixelY - 1,
                    // only when it lies horizontally between -22 and 176 and stats[26] is not 4.
                    if ( cellY == pixelToCellIndex( selectedTile.pixelY - 1 ) + 1 && selectedTile.stats[ 26 ] != 4 && tileScreenX >= -22 && tileScreenX <= 176 ) {
                        drawUnit( g, selectedTile, tileScreenX, selectedTile.pixelY - cameraY + 22 - 1 );
                        drawUnitIcon( g, units[ selectedIndex ].pixelX - cameraX, units[ selectedIndex ].pixelY - cameraY + 22 - 1, selectedIndex );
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
        // Draws cursor image 23 + pendingCommand one pixel up and left of the cursor's screen
        // position.
        gra.drawImage( images[ 23 + pendingCommand ], cursorCol - cameraX - 1, offsetX - cameraY - 1, 20 );
    }

    /** Steps the cursor toward the given cell; returns true once it is there. */
    private boolean moveCameraToward( int tx, int ty, int speed ) {
        // The target cell is turned into pixels, and each axis then steps by speed on its own,
        // snapping once within speed. Example: cursor 80, target 110, speed 8 moves to 88 and
        // returns false.
        short x = cellToShort( tx );
        short y = cellToPixel( ty );
        byte dx = signum( x - cursorCol );
        byte dy = signum( y - offsetX );
        int nx = cursorCol + speed * (int)dx;
        int ny = offsetX + speed * (int)dy;
        if( Math.abs( x - nx ) < speed ) nx = x;
        if( Math.abs( y - ny ) < speed ) ny = y;
        centerOn( nx, ny, 22 );
        return x == nx && y == ny;
    }

    public final void setViewTarget( int tx, int ty ) {
        targetX = tx;
        targetY = ty;
        // Repeated calls only update the target once state 160 is already active.
        if( screenState != 160 ) {
            changeState( (short) 160 );
        }
    }
}
