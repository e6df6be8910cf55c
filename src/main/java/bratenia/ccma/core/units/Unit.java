package bratenia.ccma.core.units;

/**
 * A unit of the spectrum's x axis: chemical shift in ppm, frequency in Hz or data points.
 */
public enum Unit
{
    PPM("ppm", "ppm", "ppm"),
    HZ("hz", "Hz", "Hz"),
    PTS("pts", "Points", "pts");

    private final String key;
    private final String label;
    private final String symbol;

    Unit(final String key, final String label, final String symbol)
    {
        this.key = key;
        this.label = label;
        this.symbol = symbol;
    }

    /** @return the key under which the unit is stored in preferences and files */
    public String getKey() { return key; }

    /** @return the unit's name as shown in menus */
    public String getLabel() { return label; }

    public String getName() { return label; }

    /** @return the short symbol shown after a value */
    public String getSymbol() { return symbol; }

    /** @return the unit stored under the key, its constant name or its label; null if none */
    public static Unit fromKey(final String key)
    {
        if (key != null)
            for (final Unit u : values())
                if (u.key.equalsIgnoreCase(key.trim()) || u.name().equalsIgnoreCase(key.trim()) || u.label.equalsIgnoreCase(key.trim()))
                    return u;
        return null;
    }

    public static Unit fromName(final String name) { return fromKey(name); }

    public static Unit parse(final String text) { return fromKey(text); }

    @Override
    public String toString() { return label; }
}
