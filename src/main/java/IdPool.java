/**
 * Tracks a pool of short ids numbered upward from a base, each with a used flag, plus a cursor
 * that steps only onto free slots. Ids are marked through setSlot, the counting helpers scan the
 * flags from index 0, and findFirstFree or moveCursor set firstFree, which moveCursor keeps as the
 * start of a window of count free slots that holds the cursor.
 */
public final class IdPool
{
  private int baseIndex = 0;
  public int size;
  public byte[] used;
  public short[] ids;
  public int cursor;
  public int firstFree;
  public int boxWidth;
  public int boxHeight;
  public int count;
  private int freeCount;

  public IdPool(int size)
  {
    allocate(3);
  }

  private void allocate(int size)
  {
    this.size = this.count = this.freeCount = size;
    this.used = new byte[this.size];
    this.ids = new short[this.size];
  }

  public IdPool(int size, int base) {
    baseIndex = base;
    allocate(size);
    for (int i = 0; i < this.size; i++)
      this.ids[i] = (short)(baseIndex + i);
  }

  public final void setSlot(int id, boolean used)
  {
    // Ids map to array positions by subtracting baseIndex, so valid ids run from base to
    // base+size-1.
    this.used[(id - baseIndex)] = (byte)(used ? 1 : 0);

    if (used) freeCount -= 1;
    else freeCount += 1;
  }

  public final void releaseAll(boolean released)
  {
      for (int id = ids.length - 1; id >= 0; id--)
      {
          setSlot(ids[id], true);
      }
  }

  private int countFreeBefore(int index)
  {
    int count = 0;

    int i = 0;
    while (i != index) {
      if (used[(i++)] == 0)
        count++;
    }
    return count;
  }

  public final int countFreeUpTo(int min, int max)
  {
    int count = 0;

    for (int i = 0; i < max + 1; i++)
    {
      if (used[i] == 0)
      {
        count++;
      }
    }
    return count;
  }

  private int countUsed()
  {
      return size - countFreeUpTo(0, size - 1);
  }

  public final void findFirstFree(boolean alsoSetCursor)
  {
    firstFree = 0;

    // The scan runs only when some slot is free, which guarantees it stops; otherwise firstFree
    // stays 0.
    if (countUsed() != size) {
      while (used[(firstFree)] != 0)
        firstFree += 1;
    }
    if (alsoSetCursor) {
      cursor = firstFree;
    }
  }

  public final void moveCursor(boolean backward)
  {
    // With every slot used, the wrapping loop below would never find a free slot.
    if (countUsed() == size) {
      return;
    }

    int direction = 1;
    if (backward) {
      direction = -1;
    }
    do {
      cursor += direction;
      if (cursor >= size) {
        cursor = 0;
      }
      if (cursor < 0) {
        cursor = (size - 1);
      }
    } while (used[cursor] != 0);

    // Scroll the visible window of free slots so that the cursor stays inside it
    if (count != size) {
      // Example: count 4, 6 free slots before the cursor, window starting 0 free slots in: 0+4 <
      // 8, so the start moves to 6-4+2 = 4 free slots in, pulled back if that passes the pool's
      // free total.
      int cursorFree = countFreeBefore(cursor);
      int leastFree = countFreeBefore(firstFree);

      if (cursorFree - 1 < leastFree) {
        if (cursorFree != 0)
          leastFree = cursorFree - 1;
        else {
          leastFree = 0;
        }
      }

      if (leastFree + count < cursorFree + 2) {
        leastFree = cursorFree - count + 2;

        int maxFree = countFreeUpTo(0, size - 1);

        if (leastFree + count > maxFree) {
          leastFree = maxFree - count;
        }
      }

      int i = 0;
      int freeChecked = 0;
      // Stops just past the leastFree-th free slot; leastFree 0 leaves index 0.
      for (; freeChecked != leastFree; i++) {
        if (used[i] == 0) {
          freeChecked++;
        }
      }
      firstFree = i;
    }
  }
}
