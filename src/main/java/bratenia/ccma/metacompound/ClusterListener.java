package bratenia.ccma.metacompound;

import java.util.Set;

/**
 * Told by the {@link MetaCompoundRegistry} which metacompounds were added, changed and removed.
 */
@FunctionalInterface
public interface ClusterListener {

    void metaCompoundsChanged(Set added, Set changed, Set removed);
}
