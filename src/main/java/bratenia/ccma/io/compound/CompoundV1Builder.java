package bratenia.ccma.io.compound;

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

    @Override
    protected boolean validate() {
        boolean valid = super.validate();
        if (Double.isNaN(calibrationConcMM) || calibrationConcMM <= 0) {
            Log.log(" * bad calibration concentration");
            valid = false;
        }
        for (ClusterBuilder cluster : clusters) {
            if (!cluster.isValid()) {
                Log.log(" * bad cluster");
                valid = false;
            }
        }
        return valid;
    }
}
