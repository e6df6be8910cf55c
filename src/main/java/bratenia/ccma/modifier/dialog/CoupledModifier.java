package bratenia.ccma.modifier.dialog;

/**
 * A coupled J-modifier: a J coupling to another spin definition of the system (the target). Using
 * tells what happens to the target's splits: -2 keeps the current coupling, -1 adds a new one, an
 * index turns that split of the target into the coupling.
 */
public final class CoupledModifier implements ModifierDialog.Modifier2
{
    public static final int CURRENT = -2, NEW = -1;

    private final double value;
    private final int target;
    private final int using;

    public CoupledModifier(final double value, final int target, final int using)
    {
        if (Double.isNaN(value) || value < 0 || target < 0 || using < CURRENT)
            throw new IllegalArgumentException("invalid coupling to " + target + " using " + using);
        this.value = value;
        this.target = target;
        this.using = using;
    }

    public double getValue() { return value; }

    public int getTarget() { return target; }

    public int getPartner() { return target; }

    public int getUsing() { return using; }

    /** Same as getUsing: -2, -1 or the split index of the target. */
    public int getProtons() { return using; }

    @Override
    public boolean equals(final Object o)
    {
        return o instanceof CoupledModifier && ((CoupledModifier) o).value == value && ((CoupledModifier) o).target == target
                && ((CoupledModifier) o).using == using;
    }

    @Override
    public int hashCode() { return (Double.hashCode(value) * 31 + target) * 31 + using; }
}
