/*
 * Append-only, double-buffered set of selection keys. add writes into whichever of two arrays is
 * active. swapAndClear hands back that array with a null written after its last key, and switches
 * adds to the other array with its count reset. The returned array is the only way to read the
 * keys, since contains and remove always return false and iterator throws.
 */
package com.wd.jni;

import java.nio.channels.SelectionKey;
import java.util.AbstractSet;
import java.util.Iterator;

final class SelectionKeySet extends AbstractSet<SelectionKey>
{
  private SelectionKey[] keysA;
  private int sizeA;
  private SelectionKey[] keysB;
  private int sizeB;
  private boolean useFirst = true;

  SelectionKeySet()
  {
    this.keysA = new SelectionKey[1024];
    // A separate array of the same length, so the two buffers never share slots.
    this.keysB = this.keysA.clone();
  }

  /**
   * After the swap, size() reports the new active count, which is 0.
   */
  final SelectionKey[] swapAndClear() {
    SelectionKey[] ret;
    if (this.useFirst) {
      this.useFirst = false;
      ret = this.keysA;
      ret[this.sizeA] = null;
      this.sizeB = 0;
    } else {
      this.useFirst = true;
      ret = this.keysB;
      ret[this.sizeB] = null;
      this.sizeA = 0;
    }
    return ret;
  }

  @Override
  public final int size() {
    if (this.useFirst) {
      return this.sizeA;
    }
    return this.sizeB;
  }

  @Override
  public final boolean remove(Object obj)
  {
    return false;
  }

  @Override
  public final boolean contains(Object obj)
  {
    return false;
  }

  @Override
  public final Iterator<SelectionKey> iterator()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public final boolean add(SelectionKey key)
  {
    if (key == null) {
      return false;
    }
    if (this.useFirst) {
      this.keysA[(this.sizeA++)] = key;
      // Growing as soon as the array fills keeps a free slot at index size for swapAndClear's
      // null. For example, the 1024th key lands at index 1023, and the array then doubles to 2048.
      if (this.sizeA == this.keysA.length) {
        SelectionKey[] newKeys = new SelectionKey[this.keysA.length << 1];
        System.arraycopy(this.keysA, 0, newKeys, 0, this.sizeA);
        this.keysA = newKeys;
      }
    } else {
      this.keysB[(this.sizeB++)] = key;
      if (this.sizeB == this.keysB.length) {
        SelectionKey[] newKeys = new SelectionKey[this.keysB.length << 1];
        System.arraycopy(this.keysB, 0, newKeys, 0, this.sizeB);
        this.keysB = newKeys;
      }
    }
    return true;
  }
}
