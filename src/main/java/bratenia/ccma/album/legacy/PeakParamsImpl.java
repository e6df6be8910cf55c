package bratenia.ccma.album.legacy;

import bratenia.utils.log.Log;

/**
 * Peak values of a legacy album template. The String setters take the text of the album XML.
 */
public class PeakParamsImpl implements PeakData {
    private int jIndexID = -1;
    private double centerOffsetHz = 0;
    private double heightOffsetSi = 0;
    private double widthOffsetSw = 0;
    private double jCouplingCenterHz = 0;
    private boolean readError = false;

    public PeakParamsImpl() {
    }

    public PeakParamsImpl(PeakData that) {
        jIndexID = that.getJIndexID();
        centerOffsetHz = that.getCenterOffsetHz();
        heightOffsetSi = that.getHeightOffsetSi();
        widthOffsetSw = that.getWidthOffsetSw();
        jCouplingCenterHz = that.getJCouplingCenterHz();
    }

    private double parse(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (RuntimeException e) {
            Log.log("Bad peak value: " + text);
            readError = true;
            return 0;
        }
    }

    @Override
    public int getJIndexID() {
        return jIndexID;
    }

    @Override
    public void setJIndexID(int id) {
        jIndexID = id;
    }

    public void setJIndexID(String id) {
        jIndexID = (int) Math.round(parse(id));
    }

    @Override
    public double getCenterOffsetHz() {
        return centerOffsetHz;
    }

    @Override
    public void setCenterOffsetHz(double hz) {
        centerOffsetHz = hz;
    }

    public void setCenterOffsetHz(String hz) {
        centerOffsetHz = parse(hz);
    }

    @Override
    public double getHeightOffsetSi() {
        return heightOffsetSi;
    }

    @Override
    public void setHeightOffsetSi(double offset) {
        heightOffsetSi = offset;
    }

    public void setHeightOffsetSi(String offset) {
        heightOffsetSi = parse(offset);
    }

    @Override
    public double getWidthOffsetSw() {
        return widthOffsetSw;
    }

    @Override
    public void setWidthOffsetSw(double offset) {
        widthOffsetSw = offset;
    }

    public void setWidthOffsetSw(String offset) {
        widthOffsetSw = parse(offset);
    }

    @Override
    public double getJCouplingCenterHz() {
        return jCouplingCenterHz;
    }

    @Override
    public void setJCouplingCenterHz(double hz) {
        jCouplingCenterHz = hz;
    }

    /** @return true if the peak index was read and no value was malformed */
    public boolean isValid() {
        return !readError && jIndexID >= 0;
    }
}
