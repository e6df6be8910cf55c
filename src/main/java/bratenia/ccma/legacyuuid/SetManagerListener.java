package bratenia.ccma.legacyuuid;

/**
 * Library listener for views that follow added and removed compounds and the end of bulk updates;
 * changes of the compound sizes are of no interest to them.
 */
public abstract class SetManagerListener implements SetChangeTracker {
    @Override
    public void sizesChanged(String source, boolean busy) {
        // sizes only matter to the system sets, see SetManagerAdapter
    }
}
