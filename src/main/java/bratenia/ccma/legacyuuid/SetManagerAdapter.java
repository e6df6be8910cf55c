package bratenia.ccma.legacyuuid;

/**
 * Library listener that also follows the compound sizes, which decide the system sets.
 */
public abstract class SetManagerAdapter extends SetManagerListener {
    @Override
    public abstract void sizesChanged(String source, boolean busy);
}
