package bratenia.ccma.io.compound;

import bratenia.utils.log.Log;

/**
 * Collects one peak of a V1 compound file: center (ppm), amplitude (SI) and width (SW).
 */
public class PeakBuilder {
    private double centerPpm = Double.NaN;
    private double amplitudeSi = Double.NaN;
    private double widthSw = Double.NaN;

    private static double parse(String text, String what) {
        try {
            return Double.parseDouble(text.trim());
        } catch (RuntimeException e) {
            Log.log(" * bad peak " + what + ": " + text);
            return Double.NaN;
        }
    }

    public void setCenterPpm(String text) {
        centerPpm = parse(text, "center");
    }

    public void setAmplitudeSi(String text) {
        amplitudeSi = parse(text, "amplitude");
    }

    public void setWidthSw(String text) {
        widthSw = parse(text, "width");
    }

    public double getCenterPpm() {
        return centerPpm;
    }

    public double getAmplitudeSi() {
        return amplitudeSi;
    }

    public double getWidthSw() {
        return widthSw;
    }

    /** @return true if all three values were read and amplitude and width are not negative */
    public boolean isValid() {
        return !Double.isNaN(centerPpm) && amplitudeSi >= 0 && widthSw >= 0;
    }
}
