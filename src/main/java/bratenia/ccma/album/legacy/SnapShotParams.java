package bratenia.ccma.album.legacy;

import bratenia.utils.log.Log;

/**
 * The values of a legacy album template: pH, concentrations, acquisition time and the T2 shared
 * by its clusters. The String setters take the text of the album XML.
 */
public class SnapShotParams implements ClusterIndex {
    private int id = 0;
    private double ph = Double.NaN;
    private double concentration = Double.NaN;
    private double calciumConcentration = 0;
    private double acquisitionTime = 0;
    private double t2 = 0;

    public SnapShotParams() {
    }

    public SnapShotParams(ClusterIndex that) {
        id = that.getPHSnapShotID();
        ph = that.getPH();
        concentration = that.getConcentration();
        calciumConcentration = that.getCalciumConcentration();
        acquisitionTime = that.getAcquisitionTime();
        if (that instanceof SnapShotParams) {
            t2 = ((SnapShotParams) that).t2;
        }
    }

    protected static double parse(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (RuntimeException e) {
            Log.log("Bad snapshot value: " + text);
            return Double.NaN;
        }
    }

    @Override
    public int getPHSnapShotID() {
        return id;
    }

    public void setPHSnapShotID(int id) {
        this.id = id;
    }

    public void setPHSnapShotID(String id) {
        final double value = parse(id);
        this.id = Double.isNaN(value) ? -1 : (int) Math.round(value);
    }

    @Override
    public double getPH() {
        return ph;
    }

    public void setPH(double ph) {
        this.ph = ph;
    }

    public void setPH(String ph) {
        this.ph = parse(ph);
    }

    @Override
    public double getConcentration() {
        return concentration;
    }

    public void setConcentration(double concentration) {
        this.concentration = concentration;
    }

    public void setConcentration(String concentration) {
        this.concentration = parse(concentration);
    }

    @Override
    public double getCalciumConcentration() {
        return calciumConcentration;
    }

    public void setCalciumConcentration(double concentration) {
        this.calciumConcentration = concentration;
    }

    public void setCalciumConcentration(String concentration) {
        this.calciumConcentration = parse(concentration);
    }

    @Override
    public double getAcquisitionTime() {
        return acquisitionTime;
    }

    public void setAcquisitionTime(double time) {
        this.acquisitionTime = time;
    }

    public void setAcquisitionTime(String time) {
        this.acquisitionTime = parse(time);
    }

    public double getT2() {
        return t2;
    }

    public void setT2(double t2) {
        this.t2 = t2;
    }

    /** @return true if pH and concentration were read */
    public boolean isValid() {
        return id >= 0 && !Double.isNaN(ph) && !Double.isNaN(concentration)
                && !Double.isNaN(calciumConcentration) && !Double.isNaN(acquisitionTime);
    }
}
