package bratenia.ccma.argpanes;

import bratenia.ccma.ui.widgets.Describable.ListItemCell;
import bratenia.ccma.core.model.compoundsets.filter.FilterOperator;
import bratenia.ccma.markup.UiScale;
import bratenia.utils.Platform2;

/**
	Cell used in "operator" combo box.

 */
class RuleCell extends ListItemCell
{
	final RuleRowCellFactory factory;


	RuleCell(RuleRowCellFactory factory)
	{
		super();
		this.factory = factory;
	}


	protected void updateOperator(FilterOperator item, boolean empty)
	{
		// on high-DPI displays the list gets a fixed cell size, applied once per factory
		if (!factory.sizeApplied && Platform2.isHighDpi())
		{
			factory.sizeApplied = true;
			// The flag is set before resizing so the list gets its fixed cell size only once,
			// whichever cell is updated first.
			getListView().setFixedCellSize(UiScale.scale(2.0833));
		}

		super.updateCell(item, empty);
	}

	/**
	 * Passes the item on to updateOperator().
	 *
	 * @param	item
	 *			to be rendered in the current Cell.
	 * @param	empty
	 *  		whether or not this Cell represents data from the list.
	 */
	@Override
	protected void updateItem(Object item, boolean empty)
	{
		// Every item in the operator list is a FilterOperator, so the cast holds; rendering goes
		// through updateOperator().
		updateOperator((FilterOperator) item, empty);
	}

}
