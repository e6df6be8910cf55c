package bratenia.ccma.simulator;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.legend.ui.CategoryPane;
import bratenia.ccma.legend.BaseGraphModel;
import bratenia.ccma.overlay.OverlayLegendFactory;
import bratenia.utils.StringUtils2;

/**
 * Provide item for creating a simulator legend, when a {@link CategoryPane} needs to be created for
 * legend categories {@link #createCategory(Object)} method will be used.
 */
public final class LegendHeaderFactory extends OverlayLegendFactory
{
    /**
     * Constructor.
     * @param parent The simulator tool that owns the legend being maintained by this factory.
     */
    public LegendHeaderFactory(SimulatorTool parent)
    {
        super(parent);
    }

    @Override
    protected SimulatorTool buildLayout()
    {
        return (SimulatorTool) super.buildLayout();
    }

    /**
     * Creates a new category pane to hold general legend items.
     * With this method you can override what information is shown in any particular category.
     * @param id category identifier
     * @return Category pane representing general legend categories.
     */
    @Override
    protected CategoryPane createCategory(Object id)
    {
        // The header identifier is compared by reference, so only that exact constant object gets
        // the custom pane.
        if(id == BaseGraphModel.LINE_GROUP)
        {
            // The header caption is the category-name resource formatted with the chart name taken
            // from the current layout, and the pane is placed in grid column 0.
            CategoryPane category = new CategoryPane(
                buildLayout(),
                StringUtils2.format(
                        CommonMessages.legendModuleCategoryName$,          // resource
                        buildLayout().getModuleId().getChartName()),         // arguments
                id,                                                   // legend id
                0);                                               // grid column
            return category;
        }

        // Any other identifier falls back to the base factory's default category.
        return super.createCategory(id);
    }
}
