package bratenia.ccma.selection;

import bratenia.ccma.filter.FilterFactory;
import bratenia.ccma.filter.FilterTerm;
import bratenia.ccma.filter.QuickFilterField;
import bratenia.utils.range.Range;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The quick filter by peak region: text such as "ppm 1.2-3.4" keeps the compounds with a peak in
 * that region ({@link PeakRangeFilter}).
 */
final class PeakRegionFilter extends FilterFactory {
    private static final Pattern RANGE = Pattern.compile("(-?\\d+(?:\\.\\d*)?)\\s*(?:-|\\s|to)\\s*(-?\\d+(?:\\.\\d*)?)");

    @Override
    public String getKeyword() {
        return "ppm";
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
        final Range region = new Range(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)));
        return new PeakRangeFilter(((SelectionPane) field).getContext(), text, region);
    }
}
