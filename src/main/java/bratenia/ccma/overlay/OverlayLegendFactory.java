package bratenia.ccma.overlay;

import bratenia.ccma.legend.ChartLegendHost;
import bratenia.ccma.legend.ui.CategoryPane;
import bratenia.ccma.legend.ui.Legend;

/**
 * Legend class for the overlays layout
 */
public class OverlayLegendFactory extends Legend {

    /**
     * Constructor
     *
     * @param model the data model
     */
    public OverlayLegendFactory(OverlayContext model) {
        super(model);
    }

    protected OverlayContext buildLayout() {
        return (OverlayContext) super.getModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected CategoryPane createCategory(Object groupId) {
        return createCategoryPane(groupId);
    }

    /** The window the legend belongs to. */
    protected OverlayContext getHost() {
        return buildLayout();
    }

    protected OverlayContext getWindow() {
        return buildLayout();
    }

    /** Builds the pane of a category; a module's legend overrides this for its own categories. */
    protected CategoryPane createCategoryPane(Object groupId) {
        // Compared by identity; any group other than COLOR_KEY is unsupported and throws.
        if (groupId == OverlayState.COLOR_KEY)
            return new OverlayLegendCategory(buildLayout());
        throw new IllegalStateException();
    }

    @Override
    protected ChartLegendHost getModel() {
        return buildLayout();
    }

    /** The host of the legend; the same as {@link #getModel()}. */
    protected ChartLegendHost getLegendHost() {
        return getModel();
    }
}
