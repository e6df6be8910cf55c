package bratenia.ccma.core.ui.subline;

import bratenia.ccma.app.sublinecache.ObservableDocument;

/**
 * Ids of the lines a sub-line document adds to the legend.
 */
public final class SubLineIds
{
    /** the legend id of the sub line */
    public static final Object SUB_LINE_ID = ObservableDocument.SUB_LINE_ID;

    private SubLineIds()
    {
    }
}
