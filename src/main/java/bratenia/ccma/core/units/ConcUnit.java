package bratenia.ccma.core.units;

/**
 * A unit in which concentrations are shown.
 */
public enum ConcUnit
{
    MMOL_PER_LITRE("Millimolar (mM)", "mM"),
    MICROMOL_PER_LITRE("Micromolar (µM)", "µM"),
    MG_PER_DLITRE("Milligrams per decilitre (mg/dL)", "mg/dL");

    private final String label;
    private final String symbol;

    ConcUnit(final String label, final String symbol)
    {
        this.label = label;
        this.symbol = symbol;
    }

    /** @return the unit's name as shown in menus */
    public String getLabel() { return label; }

    /** @return the short symbol shown after a value */
    public String getSymbol() { return symbol; }

    @Override
    public String toString() { return label; }
}
