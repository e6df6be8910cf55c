package bratenia.ccma.album.legacy.assembly;

import bratenia.ccma.album.legacy.SnapShotParams;

/**
 * A pH snapshot of an album in the older (format 4) layout, which also holds the T2 of all its
 * clusters.
 */
public class PHSnapshotRecord extends SnapShotParams {
    public void setT2(String t2) {
        setT2(parse(t2));
    }

    @Override
    public boolean isValid() {
        return super.isValid() && !Double.isNaN(getT2());
    }
}
