package bratenia.ccma.album.legacy;

/**
 * Cluster values of a legacy album pH snapshot; the proton count is the template's and is not
 * stored here.
 */
public class ClusterData2 extends ClusterDataImpl {
    public ClusterData2() {
        setProtonNumber(0);
    }

    public ClusterData2(ClusterData that) {
        super(that);
    }

    @Override
    public boolean isValid() {
        return getProtonNumber() >= 0 && super.isValid();
    }
}
