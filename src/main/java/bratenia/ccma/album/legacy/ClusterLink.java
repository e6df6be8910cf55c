package bratenia.ccma.album.legacy;

import bratenia.utils.log.Log;

/**
 * A link between coupling levels of two clusters of a legacy album snapshot: each side names a
 * cluster id and a level index.
 */
public class ClusterLink {
    private int cluster1ID = -1;
    private int cluster2ID = -1;
    private int jLevel1Index = -1;
    private int jLevel2Index = -1;

    private static int parse(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            Log.log("Bad link value: " + text);
            return -1;
        }
    }

    public int getCluster1ID() {
        return cluster1ID;
    }

    public void setCluster1ID(int id) {
        cluster1ID = id;
    }

    public void setCluster1ID(String id) {
        cluster1ID = parse(id);
    }

    public int getCluster2ID() {
        return cluster2ID;
    }

    public void setCluster2ID(int id) {
        cluster2ID = id;
    }

    public void setCluster2ID(String id) {
        cluster2ID = parse(id);
    }

    public int getJLevel1Index() {
        return jLevel1Index;
    }

    public void setJLevel1Index(int index) {
        jLevel1Index = index;
    }

    public void setJLevel1Index(String index) {
        jLevel1Index = parse(index);
    }

    public int getJLevel2Index() {
        return jLevel2Index;
    }

    public void setJLevel2Index(int index) {
        jLevel2Index = index;
    }

    public void setJLevel2Index(String index) {
        jLevel2Index = parse(index);
    }

    /** @return true if both ends name a cluster and a level other than the automatic level 0 */
    public boolean isValid() {
        return cluster1ID >= 0 && cluster2ID >= 0 && jLevel1Index > 0 && jLevel2Index > 0;
    }
}
