package bratenia.ccma.core.units;

/**
 * A unit of a calibration or location axis: chemical shift in ppm, frequency in Hz or data points.
 */
public enum AxisUnit
{
    PPM("ppm"), HZ("Hz"), PTS("pts");

    private final String symbol;

    AxisUnit(final String symbol)
    {
        this.symbol = symbol;
    }

    /** @return the short symbol shown after a value */
    public String getSymbol() { return symbol; }

    @Override
    public String toString() { return symbol; }
}
