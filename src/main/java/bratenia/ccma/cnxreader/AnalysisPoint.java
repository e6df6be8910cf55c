package bratenia.ccma.cnxreader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The clusters of one analyte of a legacy CNX compound library, in their stored order.
 */
public final class AnalysisPoint {
    private final List<Integer> clusterIds = new ArrayList<>();

    public AnalysisPoint() {
    }

    public AnalysisPoint(AnalysisPoint that) {
        clusterIds.addAll(that.clusterIds);
    }

    public void addCluster(int clusterId) {
        clusterIds.add(clusterId);
    }

    /** @return the position of the cluster among the analyte's clusters, or -1 */
    public int indexOf(int clusterId) {
        return clusterIds.indexOf(clusterId);
    }

    public List<Integer> getClusterIds() {
        return Collections.unmodifiableList(clusterIds);
    }
}
