package bratenia.ccma.customizer;

/**
 * How an information line of the graph is drawn: plain, or emphasized to stand out.
 */
public enum InfoLineStyle
{
    NORMAL("graph-info-line"),
    EMPHASIS("graph-info-line-emphasis");

    private final String styleClass;

    InfoLineStyle(final String styleClass)
    {
        this.styleClass = styleClass;
    }

    /** @return the style class of the line's text */
    public String getStyleClass()
    {
        return styleClass;
    }
}
