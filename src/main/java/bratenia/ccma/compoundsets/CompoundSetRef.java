package bratenia.ccma.compoundsets;

import java.util.Set;

/**
 * Told by the CompoundSetCache which sets changed their members.
 */
@FunctionalInterface
public interface CompoundSetRef {
    /** @param changed the changed CompoundSets, never empty */
    void setsChanged(Set changed);
}
