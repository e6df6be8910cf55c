package bratenia.ccma.modifier.dialog;

/** An uncoupled J-modifier: a split of the spin definition's lines by a J value, as if coupled to protons outside the system. */
public final class MergeEdit implements ModifierDialog.Modifier2
{
    private final double value;
    private final int splitCount;

    /**
     * @param value the J value in Hz (0 or more)
     * @param splitCount the number of protons split by (1 or more)
     */
    public MergeEdit(final double value, final int splitCount)
    {
        if (Double.isNaN(value) || value < 0 || splitCount < 1)
            throw new IllegalArgumentException("invalid split " + splitCount + " x " + value);
        this.value = value;
        this.splitCount = splitCount;
    }

    public double getValue() { return value; }

    public int getSplitCount() { return splitCount; }

    /** @return the split factor, as stored in the simulation */
    public int getProtons() { return splitCount; }

    @Override
    public boolean equals(final Object o)
    {
        return o instanceof MergeEdit && ((MergeEdit) o).value == value && ((MergeEdit) o).splitCount == splitCount;
    }

    @Override
    public int hashCode() { return Double.hashCode(value) * 31 + splitCount; }
}
