/*
 * Base for one search term: it rejects null or empty text, stores the text lowercased, and leaves
 * matching to subclasses.
 */
package bratenia.ccma.filter;

import bratenia.utils.StringUtils2;

/**
 * Represents an individual search term, i.e. used in an individual search field.
 */
public abstract class FilterTerm
  {
    private final String normalizedText;

    public FilterTerm(String term)
      {
        if (StringUtils2.isNullOrEmpty(term))
          {
            throw new IllegalArgumentException("received illegal/null param");
          }
        this.normalizedText = term.toLowerCase();
      }

    protected final String getNormalizedText()
      {
        return normalizedText;
      }

    public abstract boolean matches(Object object);

    @Override
    public boolean equals(Object obj)
      {
        boolean equal = false;
        if (obj instanceof FilterTerm)
          {
            FilterTerm filterTerm = (FilterTerm) obj;
            // Only the normalized text is compared, so terms of different subclasses with the same
            // text are equal and hash alike.
            equal = normalizedText.equals(filterTerm.normalizedText);
          }
        return equal;
      }

    @Override
    public int hashCode()
      {
        return normalizedText.hashCode();
      }

    @Override
    public String toString()
      {
        return "[ " + getClass().getSimpleName() + ": " + normalizedText + " ]";
      }
  }
