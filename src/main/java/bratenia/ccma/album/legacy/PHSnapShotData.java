package bratenia.ccma.album.legacy;

/**
 * The values of one pH snapshot of a legacy album: its id, pH, concentrations and acquisition
 * time.
 */
public class PHSnapShotData extends SnapShotParams {
    public PHSnapShotData() {
    }

    public PHSnapShotData(ClusterIndex that) {
        super(that);
    }
}
