package bratenia.ccma.processor;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.legend.ui.CategoryPane;
import bratenia.ccma.legend.BaseGraphModel;
import bratenia.ccma.overlay.OverlayLegendFactory;
import bratenia.utils.StringUtils2;

/**
 * This factory constructs the category panes for the processor legend.
 */
public final class ProcessorCellFactory extends OverlayLegendFactory {

	// constructor
	public ProcessorCellFactory(ProcessorController hostController) {
		super(hostController);
	}

	@Override
	protected CategoryPane createCategory(Object category) {
		// Compared by identity with the MODULET_CATEGORY constant, not with equals. The category
		// name is built from the host module's name, and 0 is passed as the last CategoryPane
		// argument.
		if (category == BaseGraphModel.MODULET_CATEGORY) {
			return new CategoryPane(getHost(), 
				StringUtils2.format(CommonMessages.legendModuleCategoryName$, new Object[]{getHost().getModuleId().getName()}), 
				category, 
				0);
		} else {
			// fall back to the default implementation
			return super.createCategory(category);
		}
	}		
}
