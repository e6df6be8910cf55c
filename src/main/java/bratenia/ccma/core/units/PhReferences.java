package bratenia.ccma.core.units;

import bratenia.ccma.messages.CommonMessages;
import bratenia.utils.range.Range;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The pH indicators whose NMR peaks tell the pH of a sample. Each peak moves between the shift of
 * the base form and that of the acid form along the Henderson-Hasselbalch curve of the indicator's
 * pKa: {@code shift = (base + acid * 10^(pKa - pH)) / (1 + 10^(pKa - pH))}.
 */
public enum PhReferences {

    /** Imidazole ring protons, the higher then the lower peak. */
    IMIDAZOLE(CommonMessages.pHIndicatorImidazole$, 6.95, new Range(5.8, 8.2), new double[] { 7.78, 7.14 }, new double[] { 8.67, 7.47 }),
    /** Creatinine methylene then methyl protons. */
    CREATININE(CommonMessages.pHIndicatorCreatinine$, 4.83, new Range(3.5, 5.8), new double[] { 4.05, 3.04 }, new double[] { 4.31, 3.15 }),
    /** The methyl protons of DFTMP. */
    DFTMP(CommonMessages.pHIndicatorDFTMP$, 6.0, new Range(4.8, 7.2), new double[] { 0.1898 }, new double[] { 0.2206 });

    /** All indicators, in the order they are shown. */
    public static final List<PhReferences> ALL = Collections.unmodifiableList(Arrays.asList(values()));

    private final String name;
    private final double pKa;
    private final Range validRange;
    private final double[] baseShifts;
    private final double[] acidShifts;

    PhReferences(String name, double pKa, Range validRange, double[] baseShifts, double[] acidShifts) {
        this.name = name;
        this.pKa = pKa;
        this.validRange = validRange;
        this.baseShifts = baseShifts;
        this.acidShifts = acidShifts;
    }

    public String getName() {
        return name;
    }

    /** @return the number of peaks of the indicator */
    public int getCount() {
        return baseShifts.length;
    }

    /** @return the pH range in which the indicator gives a reliable pH */
    public Range getValidRange() {
        return validRange;
    }

    public Range getRange() {
        return validRange;
    }

    /** @return the shift of each peak, in ppm, at the given pH */
    public double[] positionsFor(PH ph) {
        final double ratio = Math.pow(10, pKa - ph.getValue());
        final double[] result = new double[baseShifts.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = (baseShifts[i] + acidShifts[i] * ratio) / (1 + ratio);
        }
        return result;
    }

    /**
     * @param ppmPeaks the measured shift of each peak, in ppm, in the order of the indicator's peaks
     * @return the mean pH the peaks give, or null when a peak lies outside its titration curve or
     * the pH outside the valid range
     */
    public PH computePh(double[] ppmPeaks) {
        if (ppmPeaks == null || ppmPeaks.length != baseShifts.length) {
            return null;
        }
        double sum = 0;
        for (int i = 0; i < ppmPeaks.length; i++) {
            final double fraction = (ppmPeaks[i] - baseShifts[i]) / (acidShifts[i] - ppmPeaks[i]);
            if (!(fraction > 0) || Double.isInfinite(fraction)) {
                return null;
            }
            sum += pKa - Math.log10(fraction);
        }
        final double ph = sum / ppmPeaks.length;
        return validRange.contains(ph) ? new PH(ph) : null;
    }
}
