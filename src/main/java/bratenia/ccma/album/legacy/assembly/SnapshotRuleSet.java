package bratenia.ccma.album.legacy.assembly;

import bratenia.ccma.album.legacy.ClusterLink;
import bratenia.ccma.album.legacy.PeakData2;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * Reads one pH snapshot stream of the older (format 4) album layout: {@code <snapshot pHID>}
 * with pH, concentrations, acquisition time and T2, then its {@code cluster}s (each with
 * {@code coupling} levels and {@code peak}s) and {@code clusterLink}s, all into a flat list.
 */
public class SnapshotRuleSet extends RuleSetBase {
    @Override
    public void addRuleInstances(Digester d) {
        d.addObjectCreate("*/snapshot", PHSnapshotRecord.class.getName());
        d.addSetRoot("*/snapshot", "add", Object.class.getName());
        d.addCallMethod("*/snapshot", "setPHSnapShotID", 1);
        d.addCallParam("*/snapshot", 0, "pHID");
        d.addCallMethod("*/snapshot/pH", "setPH", 0);
        d.addCallMethod("*/snapshot/concentration", "setConcentration", 0);
        d.addCallMethod("*/snapshot/calciumConcentration", "setCalciumConcentration", 0);
        d.addCallMethod("*/snapshot/acquisitionTime", "setAcquisitionTime", 0);
        d.addCallMethod("*/snapshot/t2", "setT2", 0);

        d.addObjectCreate("*/snapshot/cluster", ClusterRecord.class.getName());
        d.addSetRoot("*/snapshot/cluster", "add", Object.class.getName());
        d.addCallMethod("*/snapshot/cluster", "setClusterID", 1);
        d.addCallParam("*/snapshot/cluster", 0, "clusterID");
        d.addCallMethod("*/snapshot/cluster/protonNumber", "setProtonNumber", 0);
        d.addCallMethod("*/snapshot/cluster/centerPPM", "setCenterPPM", 0);
        d.addCallMethod("*/snapshot/cluster/heightSi", "setHeightSi", 0);
        d.addCallMethod("*/snapshot/cluster/widthSw", "setWidthSw", 0);
        d.addCallMethod("*/snapshot/cluster/exchange", "setExchangeFactor", 0);
        d.addCallMethod("*/snapshot/cluster/afactor", "setAFactor", 0);

        d.addObjectCreate("*/snapshot/cluster/coupling", CouplingRecord.class.getName());
        d.addSetRoot("*/snapshot/cluster/coupling", "add", Object.class.getName());
        d.addCallMethod("*/snapshot/cluster/coupling", "setJLevelIndex", 1);
        d.addCallParam("*/snapshot/cluster/coupling", 0, "level");
        d.addCallMethod("*/snapshot/cluster/coupling/splittingFactor", "setSplittingFactor", 0);
        d.addCallMethod("*/snapshot/cluster/coupling/jcoupling", "setJCouplingHz", 0);

        d.addObjectCreate("*/snapshot/cluster/peak", PeakData2.class.getName());
        d.addSetRoot("*/snapshot/cluster/peak", "add", Object.class.getName());
        d.addCallMethod("*/snapshot/cluster/peak", "setJIndexID", 1);
        d.addCallParam("*/snapshot/cluster/peak", 0, "jindexID");
        d.addCallMethod("*/snapshot/cluster/peak/centerOffsetHz", "setCenterOffsetHz", 0);
        d.addCallMethod("*/snapshot/cluster/peak/heightOffsetSi", "setHeightOffsetSi", 0);
        d.addCallMethod("*/snapshot/cluster/peak/widthOffsetSw", "setWidthOffsetSw", 0);

        d.addObjectCreate("*/snapshot/clusterLink", ClusterLink.class.getName());
        d.addSetRoot("*/snapshot/clusterLink", "add", Object.class.getName());
        d.addCallMethod("*/snapshot/clusterLink", "setCluster1ID", 1);
        d.addCallParam("*/snapshot/clusterLink", 0, "cluster1ID");
        d.addCallMethod("*/snapshot/clusterLink", "setCluster2ID", 1);
        d.addCallParam("*/snapshot/clusterLink", 0, "cluster2ID");
        d.addCallMethod("*/snapshot/clusterLink", "setJLevel1Index", 1);
        d.addCallParam("*/snapshot/clusterLink", 0, "level1");
        d.addCallMethod("*/snapshot/clusterLink", "setJLevel2Index", 1);
        d.addCallParam("*/snapshot/clusterLink", 0, "level2");
    }
}
