package bratenia.ccma.common.ui.legend;

import bratenia.ccma.legend.BaseGraphModel;

/**
 * Keys of the legend categories a graph model groups its lines into.
 */
public final class LegendCategory
{
    /** the category of the module's own lines */
    public static final Object MODULE = BaseGraphModel.LINE_GROUP;

    /** the category of the modulet lines */
    public static final Object MODULET = BaseGraphModel.MODULET_CATEGORY;

    private LegendCategory()
    {
    }
}
