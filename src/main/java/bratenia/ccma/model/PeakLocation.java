package bratenia.ccma.model;

/** Where a spin definition is: its spin system (row) and its index in it (column). */
public final class PeakLocation
{
    private final int row;
    private final int column;

    public PeakLocation(final int row, final int column)
    {
        this.row = row;
        this.column = column;
    }

    public int getRow() { return row; }

    public int getColumn() { return column; }

    /** @return the spin system */
    public int getSpin() { return row; }

    /** @return the spin definition */
    public int getPeak() { return column; }

    @Override
    public boolean equals(final Object o)
    {
        return o instanceof PeakLocation && ((PeakLocation) o).row == row && ((PeakLocation) o).column == column;
    }

    @Override
    public int hashCode() { return 31 * row + column; }

    @Override
    public String toString() { return "[" + row + ", " + column + "]"; }
}
