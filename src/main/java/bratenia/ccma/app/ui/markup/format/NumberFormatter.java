package bratenia.ccma.app.ui.markup.format;

import com.google.common.base.Preconditions;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Formats numbers with as many decimals as a resolution needs (the step between values that
 * must show as different, e.g. the tick spacing of an axis), within a minimum and maximum.
 */
public class NumberFormatter {

    private final int minDigits;
    private final int maxDigits;
    private final DecimalFormat format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));

    /** A formatter of 0 to 15 decimals, starting with none. */
    public NumberFormatter() {
        this(0, 15);
    }

    public NumberFormatter(int minDigits, int maxDigits) {
        Preconditions.checkArgument(minDigits >= 0 && minDigits <= maxDigits);
        this.minDigits = minDigits;
        this.maxDigits = maxDigits;
        format.setGroupingUsed(false);
        setDigits(minDigits);
    }

    /** Shows enough decimals that values the resolution apart differ (e.g. 0.05 gives 2). */
    public void setResolution(double resolution) {
        double r = Math.abs(resolution);
        int digits = r > 0 && Double.isFinite(r) ? (int) Math.ceil(-Math.log10(r) - 1e-9) : maxDigits;
        setDigits(Math.max(minDigits, Math.min(maxDigits, digits)));
    }

    /** Shows exactly the given number of decimals. */
    public void setDecimals(int decimals) {
        Preconditions.checkArgument(decimals >= 0);
        setDigits(decimals);
    }

    public void setStep(double step) {
        setResolution(step);
    }

    private void setDigits(int digits) {
        format.setMinimumFractionDigits(digits);
        format.setMaximumFractionDigits(digits);
    }

    public String format(double value) {
        String s = format.format(value);
        // no negative zero
        return s.matches("-0(\\.0*)?") ? s.substring(1) : s;
    }
}
