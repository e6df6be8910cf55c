package bratenia.ccma.filter;

/**
 * Told when the active term of a {@link QuickFilterField} changes; it applies the filter.
 */
@FunctionalInterface
public interface QuickFilterListener {

    void quickFilterChanged();
}
