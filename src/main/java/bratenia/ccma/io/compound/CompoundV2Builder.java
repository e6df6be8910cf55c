/*
 * Adds to the base compound checks a cluster count read from text. The value -1 marks a count that
 * was not set or could not be read, and validate rejects any negative count.
 */
package bratenia.ccma.io.compound;

import bratenia.utils.log.Log;

/**
 * Collects a V2 compound file: the compound details and the number of clusters.
 */
public class CompoundV2Builder extends CompoundBuilder {
    private int numClusters = -1;

    public void setNumClusters(String text) {
        // Null text fails in trim and lands in the same catch.
        try {
            numClusters = Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            numClusters = -1;
        }
    }

    public int getNumClusters() {
        return numClusters;
    }

    @Override
    protected boolean validate() {
        boolean valid = super.validate();
        if (numClusters < 0) {
            Log.log(" * bad cluster count");
            valid = false;
        }
        return valid;
    }
}
