package bratenia.ccma.common.model.compound;

/**
 * A loaded library compound as the status bar names it.
 */
public interface CompoundEntry {

    String getName();
}
