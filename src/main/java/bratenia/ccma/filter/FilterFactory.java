package bratenia.ccma.filter;

/**
 * A kind of quick filter: it turns the text of a {@link QuickFilterField} into a
 * {@link FilterTerm}. A field with several kinds lets the user choose one from its menu, by name.
 */
public abstract class FilterFactory {

    /**
     * The term for the text, or null if this kind of filter makes no term of it (e.g. empty text).
     */
    public abstract FilterTerm createTerm(QuickFilterField field, String text);

    /** The name shown in the quick filter menu. */
    public String getName() {
        return getKeyword();
    }

    /** A short word naming the filter; none by default. */
    public String getKeyword() {
        return "";
    }

    /**
     * Whether this filter claims the text, so that typing it switches the field to this filter;
     * by default a filter claims text that starts with its keyword.
     */
    public boolean accepts(String text) {
        String keyword = getKeyword();
        return text != null && !keyword.isEmpty() && text.toLowerCase().startsWith(keyword.toLowerCase());
    }

    /** Two factories of one class and keyword are one kind of filter: a field may build its list anew on each call. */
    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((FilterFactory) o).getKeyword().equals(getKeyword());
    }

    @Override
    public int hashCode() {
        return getClass().hashCode() * 31 + getKeyword().hashCode();
    }

    /** The text the field shows when this filter is chosen and the current text makes no term. */
    public String getDefaultText(QuickFilterField field) {
        return "";
    }
}
