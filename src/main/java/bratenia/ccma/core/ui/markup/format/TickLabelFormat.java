package bratenia.ccma.core.ui.markup.format;

import java.text.DecimalFormat;

/**
 * Formats slider tick labels: whole values without fraction, others with up to two digits.
 */
public final class TickLabelFormat {

    private final DecimalFormat format = new DecimalFormat("0.##");

    public String format(Double value) {
        return value == null ? "" : format.format(value);
    }
}
