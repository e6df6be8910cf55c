package bratenia.ccma.app.ui.markup.format;

import java.text.DecimalFormat;

/**
 * Formats axis tick values with as many fraction digits as the tick spacing needs, within fixed
 * bounds: a spacing of 0.05 gives two digits, of 10 the minimum.
 */
public final class DoubleConverter {

    private final int minDigits;
    private final int maxDigits;
    private final DecimalFormat format = new DecimalFormat();

    public DoubleConverter(int minFractionDigits, int maxFractionDigits) {
        this.minDigits = minFractionDigits;
        this.maxDigits = maxFractionDigits;
        format.setGroupingUsed(false);
        setDigits(minFractionDigits);
    }

    /** Sets the spacing of the values to tell apart. */
    public void setResolution(double spacing) {
        final int needed = spacing > 0 && Double.isFinite(spacing) ? (int) Math.ceil(-Math.log10(spacing) - 1e-9) : maxDigits;
        setDigits(Math.max(minDigits, Math.min(maxDigits, needed)));
    }

    public void setStep(double step) {
        setResolution(step);
    }

    private void setDigits(int digits) {
        format.setMinimumFractionDigits(digits);
        format.setMaximumFractionDigits(digits);
    }

    public String format(double value) {
        // -0 shows as 0
        return format.format(value == 0 ? 0.0 : value);
    }
}
