package bratenia.ccma.common;

import bratenia.ccma.core.model.Calibration;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.PH;

import com.google.common.base.Preconditions;

public final class RatioFormulas {

    /**
     * Computed as baselineOffset + baselineShift * (targetConcentration / selectedRegionSum *
     * resonanceLineshapeIntegral); a zero region sum yields an infinite or NaN result.
     */
    public static final double scaleValue(double baselineShift,
        double baselineOffset,
        double targetConcentration,
        double selectedRegionSum,
        double resonanceLineshapeIntegral) {
        
        return baselineOffset + baselineShift *
                (targetConcentration / selectedRegionSum *
                resonanceLineshapeIntegral);
    }

    public static final double ratioWithCondition(Calibration cc,
        double resonanceConc,
        Concentration targetConc,
        PH condition,
        double peakArea) {

        Preconditions.checkNotNull(cc);
        Preconditions.checkNotNull(targetConc);
        Preconditions.checkNotNull(condition);

        Preconditions.checkArgument(resonanceConc > 0);
        // A zero or undefined target concentration is rejected before the lookup.
        Preconditions.checkArgument(!(targetConc.isZero() || targetConc.isUndefined()));
        
        double ccResonance =
            cc.getResonance(condition, peakArea, targetConc);

        // No check on ccResonance here, unlike ratioWithType, so a zero resonance yields infinity.
        return resonanceConc / ccResonance;
    }

    /** As above, with the target concentration given in mM. */
    public static final double ratioWithCondition(Calibration cc, double resonanceConc, double targetConc, PH condition,
        double peakArea) {
        return ratioWithCondition(cc, resonanceConc, Concentration.of(targetConc), condition, peakArea);
    }

    public static final double ratioWithType(
            Calibration cc,
            double resonanceConc,
            PH condition,
            double peakArea) {
        
        Preconditions.checkNotNull(cc);
        Preconditions.checkNotNull(condition);
        Preconditions.checkArgument(peakArea > 0);
        Preconditions.checkArgument(resonanceConc > 0);
        
        double ccResonance;

        ccResonance = cc.getResonance(condition, peakArea);

        // A non-positive resonance from the calibration cannot give a meaningful ratio, so it is
        // rejected.
        if (0 >= ccResonance) {
            throw new IllegalStateException();
        }

        return resonanceConc / ccResonance;
    }

    /**
     * @return the line width in Hz of the reference at the pH and magnet frequency (MHz); the width
     * of a line does not change with its concentration, which only has to be defined
     */
    public static final double hzWidthForConc(Calibration reference, Concentration conc, PH ph, double magnetFreq) {
        Preconditions.checkNotNull(reference);
        Preconditions.checkNotNull(conc);
        return reference.widthFor(ph, magnetFreq);
    }

    /**
     * @return the points per SI unit: the measured apex, widened by the measured line width, over
     * the area the reference gives at its defining concentration
     */
    public static final double siWidth(Calibration reference, double apex, double lineWidth, PH ph, double magnetFreq) {
        Preconditions.checkNotNull(reference);
        return apex * lineWidth / reference.scaleFor(ph, magnetFreq, reference.getDefiningConcentration());
    }

}
