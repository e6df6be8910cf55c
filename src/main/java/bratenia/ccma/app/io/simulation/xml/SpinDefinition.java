package bratenia.ccma.app.io.simulation.xml;

import com.google.common.collect.Lists;

import java.util.List;

/** One spin definition as read from a simulation file. */
public final class SpinDefinition
{
    private int id;
    private int numProtons = 1;
    private double centerPpm;
    private double widthSw = 1.0;
    /** Each split: {factor, Hz}. */
    private final List<double[]> splits = Lists.newArrayList();

    public void setID(final String id) { this.id = Integer.parseInt(id.trim()); }

    public int getID() { return id; }

    public void setNumProtons(final String numProtons) { this.numProtons = Integer.parseInt(numProtons.trim()); }

    public int getNumProtons() { return numProtons; }

    public void setCenterPpm(final String centerPpm) { this.centerPpm = Double.parseDouble(centerPpm.trim()); }

    public double getCenterPpm() { return centerPpm; }

    public void setWidthSw(final String widthSw) { this.widthSw = Double.parseDouble(widthSw.trim()); }

    public double getWidthSw() { return widthSw; }

    public void addSplit(final Integer splitFactor, final Double splitHz) { splits.add(new double[] { splitFactor, splitHz }); }

    public List<double[]> getSplits() { return splits; }
}
