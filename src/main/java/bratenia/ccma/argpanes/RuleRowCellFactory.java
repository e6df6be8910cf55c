package bratenia.ccma.argpanes;

import bratenia.ccma.core.model.compoundsets.filter.FilterOperator;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

/**
 * Cell factory for the operator combo box of a rule row.
 */
class RuleRowCellFactory implements Callback<ListView<FilterOperator>, ListCell<FilterOperator>>
{
	/**
	 * Shared by every cell this factory creates, so the one-time sizing flag applies to the whole
	 * drop-down list.
	 */
	final RuleRow row;
	boolean sizeApplied;


	/**
	 * Constructor
	 *
	 */
	RuleRowCellFactory(RuleRow row)
	{
		this.row = row;
		sizeApplied = false;
	}


	/**
	 * Implementation of Callback<ListView<FilterOperator>,ListCell<FilterOperator>>
	 *
	 * @return	cell tailored for drop-down list
	 */
	@Override
	public ListCell<FilterOperator> call(ListView<FilterOperator> view)
	{
		return new RuleCell(this);
	}

}
