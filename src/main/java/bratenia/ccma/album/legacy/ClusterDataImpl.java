/*
 * Holds one template cluster's values, with defaults that mark them unset: -1 for the id and the
 * proton count, 0 for the numbers, and an unbounded transform window. Each String setter parses
 * album text through parse, which on failure logs, returns NaN and sets readError. The int setters
 * round the parsed value and turn NaN into -1. isValid combines readError with the id and count
 * checks, and nothing clears readError, so after one unreadable value the data stays invalid even
 * if a later setter stores a good one. The copy constructor reads the values through ClusterData
 * getters, which expose no read-error state, so a copy starts with readError false.
 */
package bratenia.ccma.album.legacy;

import bratenia.utils.log.Log;
import bratenia.utils.range.Range;

/**
 * Cluster values of a legacy album template. The String setters take the text of the album XML;
 * a value that can't be read leaves the data invalid.
 */
public class ClusterDataImpl implements ClusterData {
    private int clusterID = -1;
    private int protonNumber = -1;
    private double centerPPM = 0;
    private double heightSi = 0;
    private double widthSw = 0;
    private Range transformWindow = Range.UNBOUNDED;
    private double exchangeFactor = 0;
    private double aFactor = 0;
    private double t2 = 0;
    /**
     * Set only by parse and never reset.
     */
    private boolean readError = false;

    public ClusterDataImpl() {
    }

    public ClusterDataImpl(ClusterData that) {
        clusterID = that.getClusterID();
        protonNumber = that.getProtonNumber();
        centerPPM = that.getCenterPPM();
        heightSi = that.getHeightSi();
        widthSw = that.getWidthSw();
        transformWindow = that.getTransformWindowPPM();
        exchangeFactor = that.getExchangeFactor();
        aFactor = that.getAFactor();
        t2 = that.getT2();
    }

    /** @return the number, or NaN after logging if the text is not one */
    protected final double parse(String text) {
        try {
            // trim lets surrounding whitespace in the XML text pass; null text throws
            // NullPointerException, a RuntimeException, so it is handled as a bad number too.
            return Double.parseDouble(text.trim());
        } catch (RuntimeException e) {
            Log.log("Bad number in album: " + text);
            readError = true;
            return Double.NaN;
        }
    }

    protected final int parseInt(String text) {
        final double value = parse(text);
        // Example: "3.6" rounds to 4, " 2 " gives 2, and "abc" gives -1 and sets readError.
        return Double.isNaN(value) ? -1 : (int) Math.round(value);
    }

    @Override
    public int getClusterID() {
        return clusterID;
    }

    @Override
    public void setClusterID(int id) {
        clusterID = id;
    }

    public void setClusterID(String id) {
        // An unreadable id becomes -1, which isValid rejects even apart from readError.
        setClusterID(parseInt(id));
    }

    @Override
    public int getProtonNumber() {
        return protonNumber;
    }

    @Override
    public void setProtonNumber(int count) {
        protonNumber = count;
    }

    public void setProtonNumber(String count) {
        setProtonNumber(parseInt(count));
    }

    @Override
    public double getCenterPPM() {
        return centerPPM;
    }

    @Override
    public void setCenterPPM(double ppm) {
        centerPPM = ppm;
    }

    public void setCenterPPM(String ppm) {
        setCenterPPM(parse(ppm));
    }

    @Override
    public double getHeightSi() {
        return heightSi;
    }

    @Override
    public void setHeightSi(double height) {
        heightSi = height;
    }

    public void setHeightSi(String height) {
        setHeightSi(parse(height));
    }

    @Override
    public double getWidthSw() {
        return widthSw;
    }

    @Override
    public void setWidthSw(double width) {
        widthSw = width;
    }

    public void setWidthSw(String width) {
        setWidthSw(parse(width));
    }

    @Override
    public Range getTransformWindowPPM() {
        return transformWindow;
    }

    @Override
    public void setTransformWindowPPM(Range window) {
        transformWindow = window;
    }

    /** Reads the window from its upper and lower limits in ppm. */
    public void setTransformWindowPPM(String maxPpm, String minPpm) {
        // The limits arrive as max then min but are passed to Range with the lower first: "8.5",
        // "7.9" gives the window from 7.9 to 8.5.
        setTransformWindowPPM(new Range(parse(minPpm), parse(maxPpm)));
    }

    @Override
    public double getExchangeFactor() {
        return exchangeFactor;
    }

    @Override
    public void setExchangeFactor(double value) {
        exchangeFactor = value;
    }

    public void setExchangeFactor(String value) {
        setExchangeFactor(parse(value));
    }

    @Override
    public double getAFactor() {
        return aFactor;
    }

    @Override
    public void setAFactor(double value) {
        aFactor = value;
    }

    public void setAFactor(String value) {
        setAFactor(parse(value));
    }

    @Override
    public double getT2() {
        return t2;
    }

    @Override
    public void setT2(double value) {
        t2 = value;
    }

    public void setT2(String value) {
        setT2(parse(value));
    }

    /** @return true if the id and proton count were read and no value was unreadable; a new cluster starts at 0 ppm, height and width 0 */
    @Override
    public boolean isValid() {
        return !readError && clusterID >= 0 && protonNumber >= 0;
    }
}
