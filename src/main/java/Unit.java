/*
 * Models one game unit as a stats array, six equipment slots, a set of derived combat modifiers
 * and a mode held in stats[26] that update advances each tick. load seeds base stats from the
 * unit's STAT_TABLE row, recalcStats rescales them with level, and refreshDerived copies
 * stats[28..34] into modifiers[0..6] before adding piece-template effects, while item effects add
 * to and subtract from modifiers in matching pairs. Path or marker following picks the next
 * straight-line point and calls moveTo, which enters mode 1; arriving switches back to the mode
 * saved beforehand.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class Unit
{
    /**
     * Mode to return to after a mode 1 move or a mode 9 effect display; setMode stores stats[26]
     * here when entering either.
     */
    private short savedMode;
  public byte[][] slots;
  /**
   * Cell points as byte[]{x, y}, consumed from the last element toward the first while in mode 12.
   */
  private Vector path;
  /**
   * Pixel destination of the current mode 1 move.
   */
  private short targetX;
  private short targetY;
  public short[] stats;
  public short posX;
  public short posY;
  /**
   * Per-axis step sign of -1, 0 or 1; update moves five pixels per tick along each nonzero axis.
   */
  private byte velX;
  private byte velY;
  private short defaultFacing;
  private short facing;
  public static final byte[][] DIRECTIONS = {
    {0, 1},
    {0, -1},
    {-1, 0},
    {1, 0}
  };
  /**
   * Shared by every unit and taken from GameCanvas.instance in the constructor, so that instance
   * must exist before any Unit is built.
   */
  private static GameCanvas world;
  /**
   * bobOffset bounces between 0 and frameCount-1, stepping once every two update calls as
   * bobCounter counts down from 1.
   */
  private int bobOffset;
  private int bobStep;
  private int bobCounter;
  /**
   * Indexed by facing direction: first animation frame, then number of frames.
   */
  private int[][] facingFrames =
  {
    {9, 3},
    {0, 3},
    {6, 3},
    {3, 3}
  };
  private int firstFrame;
  private int frameCount;
  // Per class: five base stats, a value for stats[11], then a pair count followed by (stat index, value) pairs
  private static byte[][] STAT_TABLE =
  {
    {
      20, 0, 1, 0, 6, 2, 3, 6, 1, 8,
      1, 15, 1
    }
    ,

    {
      22, 0, 0, 0, 4, 2, 4, 6, 1, 7,
      1, 9, 1, 15, 1
    }
    ,

    {
      18, 0, 0, 2, 3, 2, 3, 8, 1, 10,
      1, 15, 1
    }
    ,

    {
      16, 0, 2, 0, 4, 2, 2, 10, 1, 15,
      2
    }
    ,

    {
      16, 2, 0, 0, 5, 1, 3, 6, 1, 9,
      1, 15, 1
    }
    ,

    {
      14, 2, 0, 0, 4, 1, 1, 12, 1
    }
    ,

    {
      14, 2, 0, 0, 3, 1, 1, 13, 1
    }
    ,

    {
      14, -1, 0, 0, 4, 2, 2, 6, 1, 7,
      1
    }
    ,

    {
      18, 0, -1, 0, 4, 2, 4, 6, 1, 9,
      1, 10, 1, 15, 1
    }
    ,

    {
      16, 0, 0, 0, 5, 2, 3, 8, 1, 7,
      1, 15, 1
    }
  };
  /**
   * Stats that STAT_TABLE columns 0 to 4 fill; stats[27] is the cap that calcHeal and changeHp
   * hold stats[22] under.
   */
  private static final int[] STAT_INDEX =
  {
    27, 28, 29, 34, 30
  };

  /**
   * Modifier mirroring each STAT_INDEX stat, matching refreshDerived's copy of stats[28+k] into
   * modifiers[k]; -1 means stats[27] has no mirror.
   */
  private static final int[] STAT_FLAG_INDEX =
  {
      -1, 0, 1, 6, 2
  };

  /**
   * Static and so shared by all units: holds the per-stat changes from the last recalcStats call
   * of any unit.
   */
  public static short[] statDelta = new short[4];

  /**
   * Stat gain for each whole value 0 to 5 of the stat being raised, read by getStatGain.
   */
  private static final short[] STEP_TABLE =
  {
    0, 15, 7, 5, 4, 0
  };

  /**
   * Static flag shared by all units; raiseStat sets it and gainLevel clears it.
   */
  public static boolean levelUpPending = false;
  public short effectType;
  public byte effectValue;
  public byte effectTimer = 0;
  private byte effectVelocity;
  public byte[] modifiers;
  public final void setFacing(short index)
  {
    facing = index;
    selectFacing(facing);
  }

  /**
   * With the flag set, returns the default facing's first frame without bobbing; otherwise the
   * current facing's first frame plus the bob offset.
   */
  public final int getFrameOffset(boolean useDefaultFacing)
  {
    if (useDefaultFacing)
    {
      return facingFrames[defaultFacing][0];
    }
    return firstFrame + bobOffset;
  }
  private void selectFacing(short index)
  {
    firstFrame = facingFrames[index][0];
    frameCount = facingFrames[index][1];
  }
  /**
   * Rebuilds modifiers from scratch: slots 0 to 6 take stats[28..34], 7 to 16 start at zero, and
   * each piece whose owner entry matches this unit's stats[3] adds its template's effect list
   * starting at offset 7. Item effects are not part of this; they come from applyItemEffects.
   */
  public final void refreshDerived()
  {
    for (int i = 16; i >= 0; i--)
    {
      if (i < 7)
      {
        modifiers[i] = (byte)stats[i + 28];
      }
      else
      {
        modifiers[i] = 0;
      }
    }

    for (int i = GameCanvas.pieceCount - 1; i >= 0; i--)
    {
      if (world.pieceInfo[i][3] == stats[3])
      {
        applyEffects(world.pieceTemplates[world.pieceInfo[i][2]], 7);
      }
    }
  }

  public final boolean removeItemEffects(int slot)
  {
    int previousValue;
    if ((previousValue = getItemId(slot)) >= 0)
    {
      int statIndex;
      // Item 70 on a ranged class has its effect list skipped, the same test applyItemEffects
      // uses, so only the type bonus is taken back.
      if (previousValue != 70 || !isRanged())
      {
        removeEffects(world.abilityTable[previousValue], 8);
      }
      byte itemType = world.abilityTable[previousValue][0];
      // Item types index the stat table at type + 6, and only wholes above 1 add a bonus; this
      // undoes exactly what applyItemEffects added.
      if ((statIndex = getWhole(itemType + 6)) > 1)
      {
        if (itemType == 5)
        {
          modifiers[0] -= statIndex - 1;
        }
        if (slot < 2 && itemType != 6 && itemType != 7)
        {
          modifiers[1] -= statIndex - 1;
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Effect lists start with a pair count at offset, followed by (type, value) pairs. Only types
   * below 17 are undone: 8 and 9 clear the bits they set, others subtract, while types 17 to 20
   * act once in applyEffects and leave nothing in modifiers to reverse.
   */
  public final void removeEffects(byte[] source, int offset)
  {
    for (int index = source[offset] - 1; index >= 0; index--)
    {
      byte amount = source[offset + (index << 1) + 1];
      byte strength = source[offset + (index << 1) + 2];

      if (amount < 17)
      {
        if (amount == 8 || amount == 9)
        {
          modifiers[amount] &= ~strength;
        }
        else
        {
          modifiers[amount] -= strength;
        }
      }
    }
  }

  /**
   * Converts a percent of stats[27] into a heal capped at the amount missing: cap 40, current 30,
   * amount 50 gives 20, reduced to 10. Zero gives 0.
   */
  private int calcHeal(int amount)
  {
    int difference;
    if (amount != 0)
    {
      if ((difference = stats[27] - stats[22]) < (amount = amount * stats[27] / 100))
      {
        amount = difference;
      }
      return amount;
    }
    return 0;
  }

  /**
   * Clamps stats[22] to 0 through stats[27]; reaching 0 enters mode 4 and returns true.
   */
  public final boolean changeHp(int amount)
  {
    stats[22] += amount;

    if (stats[22] <= 0)
    {
      stats[22] = 0;
      setMode((short)4);
      return true;
    }

    if (stats[22] > stats[27])
    {
      stats[22] = stats[27];
    }
    return false;
  }

  public final boolean applyItemEffects(int item)
  {
    int itemId;
    if ((itemId = getItemId(item)) >= 0)
    {
      int level;
      if (itemId != 70 || !isRanged())
      {
        applyEffects(world.abilityTable[itemId], 8);
      }
      byte itemType = world.abilityTable[itemId][0];
      // Example: a type 5 item reads stats[11], which load sets to 200 for class row 0, so level 2
      // adds 1 to modifiers[0], and in slot 0 or 1 also 1 to modifiers[1].
      if ((level = getWhole(itemType + 6)) > 1)
      {
        if (itemType == 5)
        {
          modifiers[0] += level - 1;
        }

        if (item < 2 && itemType != 6 && itemType != 7)
        {
          modifiers[1] += level - 1;
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Walks the list from the last pair down. Types 8 and 9 OR bit flags into modifiers, 17 heals a
   * percent of stats[27], 18 rests, 19 enters mode 13, 20 subtracts straight from stats[22]
   * without the zero check of changeHp, and any other type adds to modifiers[type].
   */
  public final void applyEffects(byte[] source, int offset)
  {
    for (int i = source[offset] - 1; i >= 0; i--)
    {
      int type = source[offset + (i << 1) + 1];
      int parameter = source[offset + (i << 1) + 2];

      switch (type)
      {
      case 20:
        stats[22] -= parameter;
        break;
      case 17:
        changeHp(calcHeal(parameter));
        break;
      case 8:
        modifiers[type] |= parameter;
        break;
      case 9:
        modifiers[type] |= parameter;
        break;
      case 18:
        rest();
        break;
      case 19:
        setMode((short)13);
        break;
      default:
        modifiers[type] += parameter;
        break;
      }
    }
  }

  /**
   * Record order: stats[0] and stats[1..5] as bytes, a pair count, ten (index, short) pairs for
   * stats[6..15], six slot card indices, stats[22..27] as shorts, then the 17 modifier bytes; any
   * exception ends writing silently, leaving a partial record.
   */
  public final void save(DataOutputStream out)
  {
    try
    {
      out.writeByte(stats[0]);

      for (int i = 0; i < 5; i++)
      {
        out.writeByte(stats[i + 1]);
      }
      // The pair count written here must match the ten (index, short) pairs that follow, which
      // load reads back in full mode.
      out.writeByte(10);

      for (short i = 0; i < 10; i++)
      {
        out.writeByte(i + 6);
        out.writeShort(stats[i + 6]);
      }

      for (int i = 0; i <= 5; i++)
      {
        out.writeShort(stats[i + 16]);
      }

      for (int i = 0; i < 6; i++)
      {
        out.writeShort(stats[i + 22]);
      }

      for (int i = 0; i < 17; i++)
      {
        out.write(modifiers[i]);
      }
    }
    catch (Exception exception)
    {
    }
  }

  /**
   * Rebuilds the unit from a record: stats and slots are cleared, class defaults from STAT_TABLE
   * are laid down, then the stored stat pairs and slots override them. With full set it reads the
   * form save writes; otherwise values are bytes in whole units, slots are byte ids passed through
   * world.addToQueue, and a stored stat above the default raises the level. An exception stops
   * reading and keeps whatever was set so far.
   */
  public final void load(DataInputStream in, short unitIndex, boolean full)
  {
    try
    {
      for (int i = 0; i < 35; i++)
      {
        stats[i] = 0;
      }

      for (int i = 0; i < 6; i++)
      {
        slots[i] = null;
      }

      // Fills stats[1..5]; stats[4] is the class row that every STAT_TABLE lookup below depends
      // on.
      for (int i = 0; i < 5; i++)
      {
        stats[i + 1] = in.readByte();
      }

      Unit unit = this;
      for (int i = 0; i < 5; i++)
      {
        unit.stats[STAT_INDEX[i]] = STAT_TABLE[unit.stats[4]][i];
      }
      // Column 5 holds whole units, so 2 becomes 200 and getWhole(11) returns 2.
      unit.stats[11] = (short)(STAT_TABLE[unit.stats[4]][5] * 100);

      for (int i = 0; i < STAT_TABLE[unit.stats[4]][6]; i++)
      {
        unit.stats[STAT_TABLE[unit.stats[4]][7 + (i << 1)]] = (short)(STAT_TABLE[unit.stats[4]][8 + (i << 1)] * 100);
      }

      // Level 1, stats[24] at zero, and stats[22] filled to the cap from column 0.
      unit.stats[23] = 1;
      unit.stats[24] = 0;
      unit.stats[22] = unit.stats[27];

      // Slots are already null, so this only sets stats[16..21] to -1.
      for (int i = 5; i >= 0; i--)
      {
        unit.unequipSlot(i);
      }

      int count = in.readByte();

      for (int i = 0; i < count; i++)
      {
        byte statIndex = in.readByte();
        short value;

        if (full)
        {
          value = in.readShort();
        }
        else
        {
          // Compact records store whole units: stored 3 against a default of 100 gives 300, so
          // gainLevel(2) runs and stats[24] grows by 200 before the stat is set.
          value = (short)(in.readByte() * 100);
          if (stats[statIndex] < value)
          {
            gainLevel((value - stats[statIndex]) / 100);
            stats[24] += value - stats[statIndex];
          }
        }

        stats[statIndex] = value;
      }

      for (int i = 0; i <= 5; i++)
      {
        if (full)
        {
          short slotValue;
          if ((slotValue = in.readShort()) >= 0)
          {
            equipSlot(i, slotValue);
          }
          else
          {
            stats[i + 16] = -1;
          }
        }
        else
        {
          byte slotValue;
          if ((slotValue = in.readByte()) >= 0)
          {
            equipSlot(i, world.addToQueue(slotValue));
          }
          else
          {
            stats[i + 16] = -1;
          }
        }
      }

      // Runs before the full-mode reads so the stored stats[22..27] and modifiers replace what
      // startLevel and refreshDerived computed.
      startLevel(unitIndex);

      if (full)
      {
        for (int i = 0; i < 6; i++)
        {
          stats[i + 22] = in.readShort();
        }

        // stats[23] and stats[27] now hold saved values, and recalcStats(false) rescales the base
        // stats to that level without changing stats[22].
        recalcStats(false);

        for (int i = 0; i < 17; i++)
        {
          modifiers[i] = (byte)in.read();
        }
      }
    }
    catch (Exception exception)
    {
    }
  }

  /**
   * Places the unit on its tile: records its index, refills stats[22], rebuilds modifiers,
   * converts tile to pixel position, and faces 2 for classes 0 and 9 or 3 for the rest.
   */
  public final void startLevel(short unitIndex)
  {
    stats[0] = unitIndex;
    stats[22] = stats[27];
    refreshDerived();
    syncPosition();
    if (isMounted())
    {
      defaultFacing = 2;
    }
    else
    {
      defaultFacing = 3;
    }
    selectFacing(defaultFacing);
  }

  public Unit()
  {
    bobStep = 1;
    effectTimer = 0;
    stats = new short[35];
    slots = new byte[6][];
    // world is set before setMode(3), which reads world.mapCells through setTileValue.
    world = GameCanvas.instance;
    stats[3] = -1;
    modifiers = new byte[17];
    for (int i = 5; i >= 0; i--)
    {
      stats[i + 16] = -1;
    }
    setMode((short)3);
  }

  public final void setPath(Vector path)
  {
    this.path = path;
    setMode((short)12);
  }

  /**
   * A negative stats[5] gives 12 plus the class; otherwise stats[5] plus 22.
   */
  public final int getNameId()
  {
    if (stats[5] < 0)
    {
      return 12 + stats[4];
    }
    return stats[5] + 22;
  }

  /**
   * Writes into layer 1 of the unit's current tile; callers pass -1 to clear it or stats[0] to
   * mark the unit there.
   */
  public final void setTileValue(short value)
  {
    world.mapCells[stats[1]][stats[2]][1] = (byte)value;
  }

  /**
   * Reduction starts at the target's modifiers[6], is halved when this unit's modifiers[8] shares
   * a bit with the target's modifiers[9], then grows by the target's modifiers[10+i] for each of
   * bits 0 to 3 set in modifiers[8]. Example: modifiers[8] of 5 adds the target's modifiers[10]
   * and modifiers[12]. The result never drops below 0.
   */
  public final int calcDamage(Unit targetUnit)
  {
    short reduction = targetUnit.modifiers[6];

    if ((modifiers[8] & targetUnit.modifiers[9]) != 0)
    {
      reduction >>= 1;
    }

    byte mask = 1;

    for (int i = 0; i < 4; i++)
    {
      if ((modifiers[8] & mask) != 0)
      {
        int class_type = i;
        reduction += targetUnit.modifiers[class_type + 10];
      }
      mask <<= 1;
    }

    int value;

    if ((value = getAttack() - reduction) < 0)
    {
      value = 0;
    }

    return value;
  }

  /**
   * modifiers[7] less modifiers[16] percent of itself, with integer division: 20 and 25 give 20 -
   * 5 = 15.
   */
  public final short getAttack()
  {
    byte baseArmor = (modifiers[7]);
    byte reduction = baseArmor;
    return (short)(baseArmor - reduction * modifiers[16] / 100);
  }

  public final int getHitChance(Unit targetUnit)
  {
    // Classes 5 and 6 always hit.
    if (isRanged())
    {
      return 100;
    }

    byte dodge = targetUnit.modifiers[0];
    byte aim = modifiers[1];

    if (dodge < 0)
    {
      dodge = 0;
    }

    if (aim < 0)
    {
      aim = 0;
    }

    // Also keeps the formula below from dividing by zero.
    if (dodge + aim == 0)
    {
      return 50;
    }

    int result;

    // Equal stats give 50; aim 6 against dodge 2 gives 50+100*4/8 = 100, clamped to 95.
    if ((result = 50 + 100 * (aim - dodge) / (aim + dodge)) < 5)
    {
      result = 5;
    }

    if (result > 95)
    {
      result = 95;
    }
    return result;
  }

  public final void update(boolean instant)
  {
    // bobCounter restarts at 1, so the offset moves on every second call and reverses at either
    // end of the facing's frame range.
    if (--bobCounter < 0)
    {
      bobCounter = 1;
      bobOffset += bobStep;

      if (bobOffset >= frameCount - 1 || bobOffset <= 0)
      {
        bobStep = -bobStep;
      }
    }

    switch (stats[26])
    {
    case 12:
      {
        int originalDestX;

        // An empty path ends the walk: mode 0 runs reset, which sets facing to 3, so the earlier
        // facing is kept in originalDestX and put back afterwards.
        if ((originalDestX = path.size()) <= 0)
        {
          syncTile();
          originalDestX = facing;
          setMode((short)0);
          setFacing((short)originalDestX);
        }
        else
        {
          int steps = 0;
          int nextY;
          short pendingDirection;
          short selectedDirection;

          int nextX;
          // Skip path points that continue in the same direction
          do
          {
            // Example: at cell (2,5) with (3,5), (4,5), (4,6) taken from the end, (3,5) continues
            // east into (4,5), but (4,5) turns toward (4,6), so the loop stops and the unit moves
            // straight to (4,5).
            steps++;

            byte[] pathPoint = (byte[])path.elementAt(originalDestX - steps);
            nextX = pathPoint[0];
            nextY = pathPoint[1];

            pendingDirection = compareDirection(GameCanvas.pixelToCell(posX), GameCanvas.pixelToCell(posY), nextX, nextY);

            if (originalDestX - steps > 0)
            {
              byte[] tile = (byte[])path.elementAt(originalDestX - steps - 1);
              selectedDirection = compareDirection(nextX, nextY, tile[0], tile[1]);
            }
            else
            {
              selectedDirection = -1;
            }
          }
          while (pendingDirection == selectedDirection && !instant);

          UnitAi.releaseRange(path, originalDestX - steps, steps);
          setFacing(pendingDirection);
          moveTo(GameCanvas.cellToPixel(nextX), GameCanvas.cellToPixel(nextY));
        }
      }
      break;
    case 9:
      // setEffect starts the timer at -1 with velocity -4: it falls to -5 and -9, clamps at -12
      // and turns to velocity 4, rises through -8, -4 and 0, then holds at 1 while velocity counts
      // up each tick; past 14 the timer clears and the saved mode returns.
      if (effectTimer != 0)
      {
        effectTimer += effectVelocity;

        if (effectTimer < -12)
        {
          effectTimer = -12;
          effectVelocity = 4;
        }
        else if (effectTimer >= 0)
        {
          effectTimer = 1;
          effectVelocity += 1;

          if (effectVelocity > 14)
          {
            effectTimer = 0;
            setMode(savedMode);
          }
        }
      }
      break;
    case 2:
    {
      if (world.markerCount >= 0)
      {
        int tileX;
        int tileY;
        short pendingDirection;
        short selectedDirection;

        // Skip action points that continue in the same direction
        do
        {
          tileX = world.markers[world.markerCount][0];
          tileY = world.markers[world.markerCount][1];

          pendingDirection = compareDirection(GameCanvas.pixelToCell(posX), GameCanvas.pixelToCell(posY), tileX, tileY);

          world.markerCount--;

          if (world.markerCount >= 0)
          {
            selectedDirection = compareDirection(tileX, tileY, world.markers[world.markerCount][0], world.markers[world.markerCount][1]);
          }
          else
          {
            selectedDirection = -1;
          }
        }
        while (pendingDirection == selectedDirection && !instant);

        setFacing(pendingDirection);

        // The target tile's layer 3 value becomes stats[25] before moving; markers are popped from
        // markerCount downward, and running out switches to mode 6.
        stats[25] = world.mapCells[tileX][tileY][3];
        moveTo(GameCanvas.cellToPixel(tileX), GameCanvas.cellToPixel(tileY));
      }
      else
      {
        setMode((short)6);
      }
    }

    break;
    case 1:
      byte signY;
      // The signs taken before stepping five pixels tell when the target is met or crossed: from 0
      // toward 12 the position goes 5, 10, then 15 flips the sign and snaps to 12.
      byte signX = signY = GameCanvas.signum(targetX - posX);
      signY = GameCanvas.signum(targetY - posY);

      posX += velX * 5;
      posY += velY * 5;

      // Snap to the target once it has been reached or passed
      if (instant || GameCanvas.signum(targetX - posX) != signX || GameCanvas.signum(targetY - posY) != signY)
      {
        posX = targetX;
        posY = targetY;
        setMode((short)10);
      }

      break;
    }
  }

  /**
   * Slot entries are byte arrays whose element 0 is the item id; an empty slot gives -1.
   */
  public final int getItemId(int slotIndex)
  {
    if (slots[slotIndex] == null)
    {
      return -1;
    }
    return slots[slotIndex][0];
  }

  /**
   * Looks up the item's ability row at the column world.dirIds gives for statIndex; for statIndex
   * 1, items with a positive column 7 add modifiers[14].
   */
  public final int getItemStat(int slotIndex, int statIndex)
  {
    int itemId;
    if ((itemId = getItemId(slotIndex)) >= 0)
    {
      int value = world.abilityTable[itemId][world.dirIds[statIndex]];

      if (statIndex == 1 && world.abilityTable[itemId][7] > 0)
      {
        value += modifiers[14];
      }

      return value;
    }
    return 0;
  }

  /**
   * Slot 1 is redirected to 0 while slot 0 is empty, so slot 1 is only filled behind slot 0;
   * stats[16+slot] keeps the card index that save writes.
   */
  public final void equipSlot(int slot, short cardIndex)
  {
    if (slot == 1 && slots[0] == null)
    {
      slot = 0;
    }

    slots[slot] = (byte[])world.cardPool.elementAt(cardIndex);
    stats[slot + 16] = cardIndex;
  }

  /**
   * Returns the removed card index, or -1. Emptying slot 0 moves slot 1's card into it, keeping
   * the order equipSlot keeps.
   */
  public final short unequipSlot(int slot)
  {
    slots[slot] = null;

    short value;
    value = stats[slot + 16];
    stats[slot + 16] = -1;

    if (slot == 0)
    {
      if (slots[1] != null)
      {
        equipSlot(0, unequipSlot(1));
      }
    }

    return value;
  }

  /**
   * Every mode change restarts the bob animation and stores the mode in stats[26]; some modes
   * first adjust the tile, slots or saved mode.
   */
  public final void setMode(short newMode)
  {
    switch (newMode)
    {
    case 12:
    case 2:
      setTileValue((short)(-1));
      break;
    // Modes 1 and 9 remember the current mode so arriving or finishing the effect can return to
    // it.
    case 9:
    case 1:
      savedMode = stats[26];
      break;
    // Modes 5 and 13 clear stats[25], snap the tile coordinates to the pixel position, mark the
    // tile with stats[0] and face the default direction.
    case 5:
    case 13:
      stats[25] = 0;

      syncTile();

      setTileValue(stats[0]);

      facing = defaultFacing;

      selectFacing(facing);

      break;
    case 0:
      reset();
      break;
    case 3:
      setTileValue((short)(-1));

      // Mode 3 zeroes element 1 of each held item array, empties all slots and clears stats[3].
      for (int i = 5; i >= 0; i--)
      {
        if (getItemId(i) >= 0)
        {
          slots[i][1] = 0;
        }
        unequipSlot(i);
      }

      stats[3] = -1;

      break;
    case 4:
      setTileValue((short)(-1));

      // When stats[3] is 0, every equipped card index goes back into world.stockLists.
      if (stats[3] == 0)
      {
        for (int i = 0; i < 6; i++)
        {
          if (slots[i] != null)
          {
            GameCanvas.instance.addToList(world.stockLists, stats[i + 16]);
          }
        }
      }

      break;
    case 10:
      // Mode 10 is never stored: it resolves to the saved mode, so a finished mode 1 move resumes
      // path or marker following.
      newMode = savedMode;
      break;
    }

    bobOffset = 0;
    bobStep = 1;
    stats[26] = newMode;
  }

  /**
   * A target equal to the current position leaves the mode unchanged; otherwise the step signs are
   * set and mode 1 saves the current mode.
   */
  private void moveTo(short x, short y)
  {
    velX = GameCanvas.signum(x - posX);
    velY = GameCanvas.signum(y - posY);

    if (velX != 0 || velY != 0)
    {
      targetX = x;
      targetY = y;
      setMode((short)1);
    }
  }

  /**
   * Any change in x decides: larger x gives 0, smaller 2; with equal x, y not decreasing gives 3
   * and decreasing y gives 1.
   */
  private static short compareDirection(int fromX, int fromY, int toX, int toY)
  {
    int diff;
    if ((diff = toX - fromX) > 0)
    {
      return 0;
    }
    else if (diff < 0)
    {
      return 2;
    }
    else if (toY - fromY >= 0)
    {
      return 3;
    }
    return 1;
  }

  public final short getDirectionTo(int destX, int destY)
  {
    return compareDirection(stats[1], stats[2], destX, destY);
  }

  /**
   * stats[25] restarts from stats[30], the class column 4 value; class row 0 gives 6.
   */
  public final void resetState()
  {
    stats[25] = stats[30];
    selectFacing(defaultFacing);
  }

  /**
   * Ignored in modes 4 and 8. Heals modifiers[15] percent of stats[27], capped at the amount
   * missing; mode 13 becomes 5, others become 0, and a positive heal shows effect 71, whose mode 9
   * then returns to that new mode.
   */
  public final void rest()
  {
    short mode;

    if ((mode = stats[26]) != 4 && mode != 8)
    {
      int healAmount = calcHeal(modifiers[15]);

      if (mode != 13)
      {
        setMode((short)0);
      }
      else
      {
        setMode((short)5);
      }

      if (healAmount > 0)
      {
        stats[22] += healAmount;
        setEffect(71, healAmount);
      }
    }
  }

  public final void syncTile()
  {
    stats[1] = (short)GameCanvas.pixelToCell(posX);
    stats[2] = (short)GameCanvas.pixelToCell(posY);
  }
  private void syncPosition()
  {
    posX = GameCanvas.cellToPixel(stats[1]);
    posY = GameCanvas.cellToPixel(stats[2]);
  }

  public final boolean isInPlay()
  {
    if (stats[26] == 4 || stats[26] == 3)
    {
      return false;
    }
    return true;
  }
  /**
   * Puts the pixel position back on the tile, marks the tile with stats[0] and restores
   * default-facing frames while the facing field becomes 3.
   */
  public final void reset()
  {
    syncPosition();
    setTileValue(stats[0]);
    facing = 3;
    resetState();
  }

  /**
   * Returns the raw value paired with stat 15 in the class row, before load's scaling by 100: row
   * 3 gives 2, and a row without stat 15 gives 0.
   */
  public final short getBonusValue(int level)
  {
    short unitType = stats[4];

    for (int i = 0; i < STAT_TABLE[unitType][6]; i++)
    {
      if (STAT_TABLE[unitType][7 + (i << 1)] == 15)
      {
        return STAT_TABLE[unitType][8 + (i << 1)];
      }
    }
    return 0;
  }

  /**
   * True when the unit belongs to world.activeSquad and stats[25] has run out, or when it is in
   * mode 13.
   */
  public final boolean isDone()
  {
    if ((stats[3] == world.activeSquad && stats[25] == 0) || stats[26] == 13)
    {
      return true;
    }
    return false;
  }

  public final boolean isMounted()
  {
    if (stats[4] == 9 || stats[4] == 0)
    {
      return true;
    }
    return false;
  }

    public final boolean isRanged()
    {
        short type;
        if ((type = stats[4]) == 5 || type == 6)
        {
            return true;
        }

        return false;
    }

  /**
   * For stats kept in hundredths, such as those load multiplies by 100: 250 gives 2 here and 50
   * from getFraction.
   */
  public final int getWhole(int index)
  {
      return stats[index] / 100;
  }
  public final int getFraction(int index)
  {
      return stats[index] % 100;
  }
  /**
   * Rescales the first four STAT_INDEX stats toward their class base times 100 plus 25 per level
   * above 1, adding the size of each change to the stat and to its mirrored modifier; stats[30] is
   * not covered. With doUpdate set, the change in stats[27] is added to stats[22].
   */
  private void recalcStats(boolean doUpdate)
  {
    short unitType = stats[4];

    for (int i = 0;; i++)
    {
      if (i >= 4)
      {
        if (doUpdate)
        {
          stats[22] += Unit.statDelta[0];
        }
        return;
      }
      // Base stat scaled by 25% per level above the first
      short targetTotal = (short)(STAT_TABLE[unitType][i] * (100 + (stats[23] - 1) * 25) / 100);

      // Example: base 20 at level 3 targets 20*150/100 = 30; from 20 the change is 10. Only the
      // magnitude is kept and added.
      Unit.statDelta[i] = (short)(targetTotal - stats[STAT_INDEX[i]]);

      if (Unit.statDelta[i] < 0)
      {
          Unit.statDelta[i] = (short)(-Unit.statDelta[i]);
      }

      stats[STAT_INDEX[i]] += (Unit.statDelta[i]);

      int modIndex;
      if ((modIndex = STAT_FLAG_INDEX[i]) >= 0)
      {
        modifiers[modIndex] += (Unit.statDelta[i]);
      }
    }
  }

  /**
   * gainLevel(2) at level 1 moves to level 3, rescales stats and adds the cap's gain to stats[22].
   */
  public final void gainLevel(int times)
  {
    stats[23] += times;

    recalcStats(true);

    levelUpPending = false;
  }

  /**
   * Adds one hundredth to the stat and to stats[24]. levelUpPending is set once stats[24] reaches
   * 100 times the level, and the result is true when the stat's whole part ticks over, as 199 to
   * 200.
   */
  public final boolean raiseStat(int index)
  {
      int levelBefore;
      levelBefore = getWhole(index);

      stats[index] += 1;

      stats[24] += 1;

      if (getWhole(24) + 1 > stats[23])
      {
          levelUpPending = true;
      }

      if (getWhole(index) > levelBefore)
      {
          return true;
      }

      return false;
  }

  /**
   * Uses STEP_TABLE at the stat's whole value, doubled when critical, and capped at the distance
   * to 500 while that distance is positive: 250 gives 7 or 14; 495 critical gives 8, capped to 5.
   */
  public final int getStatGain(int index, boolean isCritical)
  {
      int currentVal = getWhole(index);

      int baseGain = STEP_TABLE[currentVal];
      if (isCritical)
      {
          baseGain <<= 1;
      }

      int headroom = 500 - stats[index];

      if (baseGain > headroom && headroom > 0)
      {
          baseGain = headroom;
      }

      return baseGain;
  }

  /**
   * Starts the mode 9 timer animation; effectValue keeps only the low byte of value.
   */
  public final void setEffect(int type, int value)
  {
    effectType = (short)type;
    effectValue = (byte)value;
    effectTimer = (byte)(-1);
    effectVelocity = (byte)(-4);
    setMode((short)9);
  }
}
