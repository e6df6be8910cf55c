/*
 * An unordered pair of two different non-negative indexes, kept normalized as low and high so that
 * (3, 1) and (1, 3) are equal, hash alike and sort together. Couplings are selected as such pairs,
 * and isPresentIn asks the simulation whether both ends exist as spin definitions of one spin
 * system.
 */
package bratenia.ccma.simulator.overlay;

import bratenia.ccma.model.Simulation;

public final class IndexPair implements Comparable {

  private final int low;
  private final int high;

  /**
   * Negative or equal indexes throw; otherwise the order of the arguments is dropped, so (5, 2)
   * stores low 2 and high 5.
   */
  public IndexPair(int one, int two) {
    if (one >= 0 && two >= 0 && one != two) {
      this.low = Math.min(one, two);
      this.high = Math.max(one, two);
    } else {
      throw new IllegalArgumentException();
    }
  }

  public boolean contains(int value) {
    return (value == this.low) || (value == this.high);
  }

  public int getLow() {
    return this.low;
  }

  public int getHigh() {
    return this.high;
  }

  /**
   * Returns the opposite end, e.g. 5 for 2 in {2, 5}; an index that is neither end throws.
   */
  public int other(int index) {
    if (index == low) {
      return high;
    } else if (index == high) {
      return low;
    } else {
      throw new IllegalArgumentException();
    }
  }

  /** Same as other(int). */
  public int getPartner(int index) {
    return other(index);
  }

  /** Same as isPresentIn. */
  public boolean isValid(Simulation simulation, int spinSysIndex) {
    return isPresentIn(simulation, spinSysIndex);
  }

  public boolean isPresentIn(Simulation simulation, int spinSysIndex) {
    return simulation.hasSpinDef(spinSysIndex, low)
            && simulation.hasSpinDef(spinSysIndex, high);
  }

  @Override
  public boolean equals(Object other) {
    boolean equals = false;

    if (other instanceof IndexPair) {
      IndexPair o2 = (IndexPair) other;
      equals = (this.low == o2.low) && (this.high == o2.high);
    }

    return equals;
  }

  @Override
  public int hashCode() {
    // For {2, 5} this gives 2 + 5000 = 5002.
    return this.low + 1000 * this.high;
  }

  /**
   * Orders by low, then by high: {1, 4} against {1, 2} yields 0, then 2, so it sorts after; both
   * indexes are non-negative, so the subtractions cannot overflow.
   */
  public int compareWith(IndexPair o2) {
    int order = this.low - o2.low;
    if (order == 0) {
      order = this.high - o2.high;
    }

    return order;
  }

  @Override
  public String toString() {
    return new StringBuilder().append("{").append(this.low)
            .append(", ").append(this.high).append("}").toString();
  }

  @Override
  public int compareTo(Object other) {
    return compareWith((IndexPair) other);
  }
}
