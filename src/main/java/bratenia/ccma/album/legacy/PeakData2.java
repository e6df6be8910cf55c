package bratenia.ccma.album.legacy;

/**
 * Peak values of a legacy album pH snapshot.
 */
public class PeakData2 extends PeakParamsImpl {
    public PeakData2() {
    }

    public PeakData2(PeakData that) {
        super(that);
    }
}
