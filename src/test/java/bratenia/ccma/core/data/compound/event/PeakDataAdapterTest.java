/*
 * Checks how PeakDataAdapter's fire methods fan one event out to its callbacks. Adding a peak
 * cascades from the peak count to its cluster and then to the compound. Removing a cluster reports
 * the new cluster count and then the compound.
 */
package bratenia.ccma.core.data.compound.event;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class PeakDataAdapterTest {
    @Test
    void aPeakEventReachesTheViewsUnderTheirNamesAndMarksItsCluster() {
        List<String> heard = new ArrayList<>();
        // Each callback records its name and arguments, so the list shows both which callbacks ran
        // and in what order.
        PeakDataAdapter view = new PeakDataAdapter() {
            @Override public void peakAdded(int cluster, int peak) { heard.add("added " + cluster + "/" + peak); }
            @Override public void peakCountChanged(int cluster, int peak, boolean before) { heard.add("count " + cluster + "/" + peak); }
            @Override public void clusterModified(int cluster) { heard.add("cluster " + cluster); }
            @Override public void clustersChanged(int count, boolean automatic) { heard.add("clusters " + count); }
            @Override public void compoundChanged() { heard.add("compound"); }
        };
        view.firePeakAdded(2, 3);
        assertEquals(List.of("added 2/3", "count 2/3", "cluster 2", "compound"), heard);
        heard.clear();
        // Only the second argument reaches clustersChanged, as the count; the first appears in no
        // callback.
        view.fireClusterRemoved(1, 4);
        assertEquals(List.of("clusters 4", "compound"), heard);
    }
}
