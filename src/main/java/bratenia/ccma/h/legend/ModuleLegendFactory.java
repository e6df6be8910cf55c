package bratenia.ccma.h.legend;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.legend.BaseGraphModel;
import bratenia.ccma.legend.ui.CategoryPane;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.utils.StringUtils;

/** Factory class for the Profiler module legend category and entries. */
public final class ModuleLegendFactory extends LegendFactory {
    
    /** Constructor
     *
     * @param app   The application
     */
    public ModuleLegendFactory(
            final ProfilerApplication app
            ) {
        super(app);
    }
    
    
    @Override
    /** Creates the CategoryPane for the given key
     *
     * @param key   The unique identifier for the category
     * @return  The CategoryPane for the given key
     */
    protected CategoryPane createCategory(final Object key) {
        // Only the module category is made here, with order 0; the compound category and any other
        // keys go to LegendFactory.
        if (key == BaseGraphModel.MODULE_CATEGORY) {
            return new CategoryPane(
                    getProfiler(),
                    StringUtils.format(CommonMessages.legendModuleCategoryName$, new Object[]{ModuleId.PROFILER.getName()}),
                    key,
                    0);
        }
        
        return super.createCategory(key);
    }
}
