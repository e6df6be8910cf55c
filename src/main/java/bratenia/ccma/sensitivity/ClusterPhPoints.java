package bratenia.ccma.sensitivity;

import bratenia.ccma.core.units.PH;

/**
 * The positions of one cluster of a compound gathered from files measured at different pH values:
 * one value per pH, a later file replacing an earlier one at the same pH.
 */
final class ClusterPhPoints extends PointSeries {

    void addValue(PH ph, double position) {
        put(ph, position);
    }
}
