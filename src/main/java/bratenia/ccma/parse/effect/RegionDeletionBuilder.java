/*
 * Parses a point range to delete from the spectrum and wraps it in a RegionDeletion effect. The
 * range starts as a shared default object, and isValid tests it by identity to tell whether
 * setRangePts ever succeeded.
 */
package bratenia.ccma.parse.effect;

import bratenia.ccma.convert.Spectrum;
import bratenia.ccma.effect.Correction;
import bratenia.ccma.effect.RegionDeletion;
import bratenia.utils.range.Range;
import bratenia.utils.log.Log;

public final class RegionDeletionBuilder extends EffectBuilder {
    private static final Range DEFAULT_RANGE = new Range(-100, -200);

    private Range range = DEFAULT_RANGE;

    @Override
    /* package */boolean isValid() {
        boolean isValid = true;
        // A range is rejected when it was never set or did not parse, when its length is zero, or
        // when either endpoint is below zero. For example, "20" to "-5" fails on the end, and a
        // parsed range equal to the default still fails the negative test.
        if (this.range == DEFAULT_RANGE
                // e.g. 100..100
                || this.range.getLength() == 0
                || this.range.getStart() < 0 || this.range.getEnd() < 0) {
            Log.log(" * bad region deletion range");
            isValid = false;
        }
        return isValid;
    }

    public final void setRangePts(String start, String end) {
        try {
            final double start_ = Double.parseDouble(start);
            final double end_ = Double.parseDouble(end);
            this.range = new Range(start_, end_);
        } catch (NumberFormatException nex) {
            this.range = DEFAULT_RANGE;
        }
    }

    @Override
    /* package */Correction toEffect(Spectrum spectrum) {
        assert isValid();
        return new RegionDeletion(this.range);
    }
}
