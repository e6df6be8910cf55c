package bratenia.ccma.legacyuuid;

/**
 * Receives changes of the in-memory compound library. The busy flag tells whether a bulk update
 * is still running, so listeners may wait for its end before doing costly work.
 */
public interface LibraryListener {
    void compoundAdded(BaseCompound compound, String source, boolean busy);

    void compoundRemoved(BaseCompound compound, String source, boolean busy);

    /** The set of compound sizes (see CompoundLibrary.getSizes) has changed. */
    void sizesChanged(String source, boolean busy);

    void busyChanged(boolean busy);
}
