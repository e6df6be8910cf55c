package bratenia.ccma.app.ui.markup.format;

/**
 * Formats axis tick values with as many fraction digits as the tick spacing needs, within fixed
 * bounds: a spacing of 0.05 gives two digits, of 10 the minimum.
 */
public final class DoubleConverter extends NumberFormatter {

    public DoubleConverter(int minFractionDigits, int maxFractionDigits) {
        super(minFractionDigits, maxFractionDigits);
    }
}
