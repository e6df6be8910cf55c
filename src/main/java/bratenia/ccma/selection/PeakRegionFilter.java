package bratenia.ccma.selection;

import bratenia.ccma.filter.FilterFactory;
import bratenia.ccma.filter.FilterTerm;
import bratenia.ccma.filter.QuickFilterField;
import bratenia.utils.range.Range;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The quick filter by peak location or region: text "@1.25" or "@1.2 3.4" (as the graph's filter
 * items write it and FilterCompoundsDialog reads it) keeps the compounds with a peak there ({@link PeakRangeFilter}).
 */
final class PeakRegionFilter extends FilterFactory {
    private static final Pattern RANGE = Pattern.compile("^@\\s*(-?\\d*\\.?\\d+(?:E-?\\d+)?)(?:\\s+(-?\\d*\\.?\\d+(?:E-?\\d+)?))?\\s*$");

    @Override
    public String getName() {
        return "ppm";
    }

    @Override
    public String getKeyword() {
        return "@";
    }

    /** A term for the region written in the text, or null when the text holds none. */
    @Override
    public FilterTerm createTerm(final QuickFilterField field, final String text) {
        if (!(field instanceof SelectionPane) || text == null) {
            return null;
        }
        final Matcher m = RANGE.matcher(text);
        if (!m.find()) {
            return null;
        }
        final double low = Double.parseDouble(m.group(1));
        final Range region = new Range(low, m.group(2) == null ? low : Double.parseDouble(m.group(2)));
        return new PeakRangeFilter(((SelectionPane) field).getContext(), text, region);
    }
}
