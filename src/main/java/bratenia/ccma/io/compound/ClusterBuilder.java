package bratenia.ccma.io.compound;

import bratenia.utils.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects one cluster of a V1 compound file: its transform bounds (ppm) and its peaks.
 */
public class ClusterBuilder {
    private double lowerTransformBoundPpm = Double.NaN;
    private double upperTransformBoundPpm = Double.NaN;
    private final List<PeakBuilder> peaks = new ArrayList<>();

    private static double parse(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (RuntimeException e) {
            Log.log(" * bad transform bound: " + text);
            return Double.NaN;
        }
    }

    public void setLowerTransformBoundPpm(String text) {
        lowerTransformBoundPpm = parse(text);
    }

    public void setUpperTransformBoundPpm(String text) {
        upperTransformBoundPpm = parse(text);
    }

    public void addPeak(PeakBuilder peak) {
        peaks.add(peak);
    }

    public double getLowerTransformBoundPpm() {
        return lowerTransformBoundPpm;
    }

    public double getUpperTransformBoundPpm() {
        return upperTransformBoundPpm;
    }

    public List<PeakBuilder> getPeaks() {
        return Collections.unmodifiableList(peaks);
    }

    /** @return true if both bounds were read in order and every peak is valid */
    public boolean isValid() {
        boolean valid = !Double.isNaN(lowerTransformBoundPpm) && !Double.isNaN(upperTransformBoundPpm)
                && lowerTransformBoundPpm <= upperTransformBoundPpm;
        for (PeakBuilder peak : peaks) {
            valid &= peak.isValid();
        }
        return valid;
    }
}
