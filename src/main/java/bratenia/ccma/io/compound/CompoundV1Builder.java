/*
 * Gathers the parsed values of a V1 compound file and turns them into a Compound. The base details
 * are converted first, then the calibration concentration and each cluster, with its bounds and
 * peaks, are added in the order they were collected. validate adds to the base checks a positive
 * calibration concentration and a valid result from every cluster, and logs each failure.
 */
package bratenia.ccma.io.compound;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.Compound2;
import bratenia.ccma.core.io.xcpd.CompExporter;
import bratenia.utils.expr.Expression;
import bratenia.utils.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects a V1 compound file: the compound details, the calibration concentration and the
 * clusters with their peaks.
 */
public class CompoundV1Builder extends CompoundBuilder {
    private double calibrationConcMM = Double.NaN;
    private final List<ClusterBuilder> clusters = new ArrayList<>();

    public void setCalibrationConcMM(String text) {
        // Null text fails in trim, and an unreadable number fails in parseDouble; both land in the
        // catch and leave NaN, which validate rejects.
        try {
            calibrationConcMM = Double.parseDouble(text.trim());
        } catch (RuntimeException e) {
            calibrationConcMM = Double.NaN;
        }
    }

    public void addCluster(ClusterBuilder cluster) {
        clusters.add(cluster);
    }

    public double getCalibrationConcMM() {
        return calibrationConcMM;
    }

    public List<ClusterBuilder> getClusters() {
        return Collections.unmodifiableList(clusters);
    }

    /** @return the compound with its details, calibration concentration and clusters; null if invalid */
    @Override
    public Compound2 getCompoundDetails() {
        final Compound2 details = super.getCompoundDetails();
        if (details == null) {
            return null;
        }
        final Compound compound = (Compound) CompExporter.toCompound(details);
        compound.setConcentration(Expression.of(calibrationConcMM));
        for (ClusterBuilder cluster : clusters) {
            // The new cluster's index is the count before addCluster. For example, with two
            // clusters already present, the third gets index 2.
            final int c = compound.getClusterCount();
            compound.addCluster();
            compound.setLowerBoundExpression(c, cluster.getLowerTransformBoundPpm());
            compound.setUpperBoundExpression(c, cluster.getUpperTransformBoundPpm());
            for (PeakBuilder peak : cluster.getPeaks()) {
                compound.addPeak(c, peak.getAmplitudeSi(), peak.getCenterPpm(), peak.getWidthSw());
            }
        }
        return compound;
    }

    @Override
    protected boolean validate() {
        boolean valid = super.validate();
        // NaN is tested on its own because NaN <= 0 is false.
        if (Double.isNaN(calibrationConcMM) || calibrationConcMM <= 0) {
            Log.log(" * bad calibration concentration");
            valid = false;
        }
        // Every cluster is checked rather than stopping at the first bad one, so each bad cluster
        // is logged.
        for (ClusterBuilder cluster : clusters) {
            if (!cluster.isValid()) {
                Log.log(" * bad cluster");
                valid = false;
            }
        }
        return valid;
    }
}
