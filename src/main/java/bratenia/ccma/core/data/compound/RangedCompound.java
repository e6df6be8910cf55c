package bratenia.ccma.core.data.compound;

import bratenia.utils.range.Range;

/**
 * A compound whose clusters cover ranges of the spectrum.
 */
public interface RangedCompound
{
    /**
     * @param safe whether to give the range widened to hold the cluster whatever its shape
     * @return the range of the cluster, in ppm
     */
    Range getClusterRange(int cluster, boolean safe);
}
