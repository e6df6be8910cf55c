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

    @Override
    public void compoundAdded(BaseCompound compound, String source, boolean busy) {
    }

    /** A removed (or replaced) definition is a modified one to the views that keep copies. */
    @Override
    public void compoundRemoved(BaseCompound compound, String source, boolean busy) {
        compoundModified(compound, source, busy);
    }

    @Override
    public void busyChanged(boolean busy) {
        updatingChanged(busy);
        libraryReloaded(busy);
    }

    /** A compound's definition changed or went away. */
    public void compoundModified(BaseCompound compound, String source, boolean busy) {
    }

    /** A bulk update of the library started (true) or ended (false). */
    public void updatingChanged(boolean busy) {
    }

    /** The library was reloaded; busy is false once the reload is over. */
    public void libraryReloaded(boolean busy) {
    }
}
