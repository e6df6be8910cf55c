package bratenia.ccma.simulator;

import bratenia.ccma.core.units.ExpressionValue;
import bratenia.ccma.jcoupling.JFormats;

import java.text.NumberFormat;

/** Precision and number formats of the Spin Simulator's values. */
public final class Settings
{
    /** A scaling factor of a spin system: what it is rounded to. */
    public static final ExpressionValue precision = ExpressionValue.of(0.0, 1.0e9, 1, 6);

    /** J values (Hz) of couplings and splits. */
    public static final ValueFormat format = new ValueFormat(JFormats.VALUE_FORMAT);

    private Settings()
    {
    }

    /** Makes number formats of one kind of value. */
    public static final class ValueFormat
    {
        private final ExpressionValue spec;

        ValueFormat(final ExpressionValue spec)
        {
            this.spec = spec;
        }

        /** @return a new format, which the caller may keep and change */
        public NumberFormat newNumberFormat()
        {
            return spec.newFormat();
        }
    }

    /** The defaults of the J value editors. */
    public static final class Defaults
    {
        private Defaults()
        {
        }

        public static NumberFormat numberFormat() { return format.newNumberFormat(); }

        /** @return the smallest J value (Hz) */
        public static Number minFreq() { return JFormats.VALUE_FORMAT.getMin(); }

        /** @return the largest J value (Hz) */
        public static Number maxFreq() { return JFormats.VALUE_FORMAT.getMax(); }
    }
}
