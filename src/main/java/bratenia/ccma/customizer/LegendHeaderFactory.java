package bratenia.ccma.customizer;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.common.ui.legend.LegendCategory;
import bratenia.ccma.overlay.OverlayLegendFactory;
import bratenia.ccma.legend.ui.CategoryPane;
import bratenia.utils.StringUtils2;

/**
 * Factory for creating the legend category panes, including the module category header.
 */
public final class LegendHeaderFactory extends OverlayLegendFactory {

    /**
     * Construct an instance of the factory attached to the given window.
     *
     * @param window Main window to which an instance should be attached
     */
    public LegendHeaderFactory(final MainWindow window) {
        super(window);
    }

    @Override
    protected CategoryPane createCategoryPane(final Object pCategoryKey) {
        // Compared by identity, which matches the LegendCategory.MODULE constant; every other key
        // goes to the superclass.
        if (pCategoryKey == LegendCategory.MODULE) {
            // The header shows the module's name; the final 0 is passed as given.
            return new CategoryPane(getWindow(), StringUtils2.format(CommonMessages.legendModuleCategoryName$,
                    new Object[]{getWindow().getModule().getName()}), pCategoryKey, 0);
        }
        return super.createCategoryPane(pCategoryKey);
    }
}
