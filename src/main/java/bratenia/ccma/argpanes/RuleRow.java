package bratenia.ccma.argpanes;

import bratenia.ccma.core.ui.controls.events.ActionHandler;
import bratenia.ccma.ui.widgets.Describable.ListItemCell;
import bratenia.ccma.core.model.compoundsets.filter.Attribute;
import bratenia.ccma.core.model.compoundsets.filter.Condition2;
import bratenia.ccma.core.model.compoundsets.filter.FilterOperator;
import bratenia.ccma.core.model.compoundsets.filter.FilterOperator.FilterValueType;
import bratenia.ccma.core.model.compoundsets.filter.FilterRule;
import bratenia.ccma.core.model.compoundsets.filter.RuleFactory;
import bratenia.ccma.libman.LibManResources;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.widgets.ShortcutButton;
import bratenia.utils.events.FxThreads;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;

import java.util.EnumSet;
import java.util.Set;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

/**
 * A single row in an SmartCsDialog UI.
 */
final class RuleRow extends HBox {

	private final ComboBox attributeBox = new ComboBox(FXCollections.observableArrayList(Attribute.values()));
	private final ComboBox operatorBox = new ComboBox(FXCollections.observableArrayList(FilterOperator.values()));
	private ValueEditor valueEditor = new TextRuleRow();
	private final ShortcutButton removeButton = new ShortcutButton(LibManResources.rulePaneRemoveButtonText$);
	/**
	 * Turning the row off clears the current editor's value, so a disabled row keeps no leftover
	 * input when it is turned on again.
	 */
	private final BooleanProperty enabled = new SimpleBooleanProperty(false) {
		@Override
		protected void invalidated() {
			if (!get()) {
				valueEditor.setValue(null);
			}
		}
	};
	private final SmartCsDialog owner;
	private Attribute attribute = null;
	private Condition2 condition = null;
	/**
	 * Holds the handler given by the owner; setting it installs the handler on the row and wraps
	 * it so the editor can report changes.
	 */
	private ObjectProperty actionHandler = new SimpleObjectProperty()
	{
		@Override
		protected void invalidated()
		{
			if (get() != null)
			{
				RuleRow.this.setEventHandler(ActionEvent.ACTION, (EventHandler) get());
				// The wrapper stores the editor's current condition before calling the owner, so a
				// later refreshRule() can carry the value over to a new editor.
				wrappedHandler = (event) -> {
					condition = valueEditor.buildCondition();
					((EventHandler) get()).handle(event);
					event.consume();
				};
				valueEditor.setWrappedHandler(wrappedHandler);
			}
		}
	};
	/**
	 * Kept in a field so replaceValueEditor() can hand the same wrapper to each new editor.
	 */
	private ActionHandler wrappedHandler = null;


	/**
	 * Constructor
	 *
	 * @param	rule
	 *			previously existing filter rule (or null if a new rule
	 *			is to be added to an existing compound CS definition)
	 * @param	owner
	 *			detailed parent UI (mandatory)
	 *
	 */
	RuleRow(FilterRule rule, SmartCsDialog owner)
	{
		Preconditions.checkNotNull(owner);
		this.owner = owner;

		buildLayout();
		bindActions();

		// attach properties to widgets
		if (rule != null)
		{
			// Setting this.attribute first makes refreshRule() treat the attribute as unchanged
			// and keep the rule's operator instead of the default one.
			attribute = rule.getAttribute();
			FilterOperator operator = rule.getOperator();

			condition = rule.getCondition();

			attributeBox.setValue(attribute);
			operatorBox.setValue(operator);

			// The editor gets the stored value before it is swapped in; refreshRule() then
			// rebuilds it and copies the same condition value across.
			ValueEditor editor = ArgPaneFactory.create(attribute, operator, this.owner);
			editor.setValue(condition.getValue());
			replaceValueEditor(editor);

			refreshRule();
		}

		else
		{
			// A new row starts on NAME; refreshRule() sees the attribute change from null and
			// picks that attribute's default operator.
			attributeBox.setValue(Attribute.NAME);
			// refreshRule() will swap out the value blob for the default rule selection
			refreshRule();
		}

		// bind visual elements to enable/disable state
		attributeBox.disableProperty().bind(Bindings.not(enabled));
		operatorBox.disableProperty().bind(Bindings.not(enabled));
		removeButton.disableProperty().bind(Bindings.not(enabled));
		// Binds whichever editor is current at this point; replaceValueEditor() moves this binding
		// onto each new editor.
		valueEditor.disableProperty().bind(Bindings.not(enabled));
	}


	/** resets the UI to construction state */
	void reset()
	{
		// Detaches the selector handlers so a discarded row no longer reacts to or fires events.
		unbindActions();
		valueEditor.reset();
	}


	/** @return	{@link BooleanProperty} that indicates whether rule is active */
	BooleanProperty enabledProperty()
	{
		return enabled;
	}

	/**
		Based on UI state, build a filter rule

		@return	null if the UI state cannot yet specify a valid filter rule
	 */
	FilterRule buildRule()
	{
		FilterRule rule = null;

		Attribute attribute = Attribute.class.cast(attributeBox.getValue());
		FilterOperator operator = FilterOperator.class.cast(operatorBox.getValue());
		Condition2 cond = valueEditor.buildCondition();

		// A disabled row, an empty selection or a blank value gives null, and the row is then left
		// out of the built set.
		if (enabled.get() && attribute != null && operator != null && cond != null)
		{
			try
			{
				rule = RuleFactory.create(attribute, operator, cond);
			}
			catch (IllegalArgumentException e)
			{
				// UI not yet in full valid state - just return null
				Log.logThrowable(e);
				rule = null;
			}
		}

		return rule;
	}


	/**
	 * The ArgPanes need this method to participate in SmartCsDialog's
	 * reflow chain.
	 *
	 * @return	null if argument is valid, otherwise error text
	 */
	String getValueText()
	{
		String rval = null;

		if (enabled.get())
		{
			rval = valueEditor.getValueText();
		}

		return rval;
	}


	/** @param	handler	executable code to invoke if remove button is pressed on this field */
	void setRemoveHandler(EventHandler handler)
	{
		removeButton.setOnAction((event) -> {
			handler.handle(event);
			event.consume();
		});

	}

	/** @param handler  executable code to invoke after a change has been made to internal state */
	void setActionHandler(EventHandler handler)
	{
		actionHandler.set(handler);
	}

	/**
	 * Removes the "old" edit control (probably a TextRuleRow) and replaces
	 * it with the specified control.
	 * @param	newEditor
	 *			implementation of ValueEditor to be substituted (mandatory)
	 */
	private void replaceValueEditor(ValueEditor newEditor)
	{
		Preconditions.checkNotNull(newEditor);

		// The outgoing editor is detached and unbound first so it stops notifying the owner and
		// holds no binding to this row.
		valueEditor.setWrappedHandler(null);
		valueEditor.disableProperty().unbind();
		valueEditor.reset();

		int index = getChildren().indexOf(valueEditor);
		// Node properties are copied so layout settings such as the grow priority set in
		// buildLayout() stay on the new editor.
		newEditor.getProperties().putAll(valueEditor.getProperties());
		// The new editor takes over the old one's position, between the operator box and the
		// remove button.
		getChildren().set(index, newEditor);

		valueEditor = newEditor;
		valueEditor.setWrappedHandler(wrappedHandler);
		valueEditor.disableProperty().bind(Bindings.not(enabled));
	}


	/** Create all UI elements */
	private void buildLayout()
	{
		setSpacing(SmartCsDialog.ROW_SPACING);
		removeButton.setMinWidth(UiScale.scale(2.25));

		attributeBox.setMinWidth(Region.USE_PREF_SIZE);
		attributeBox.setCellFactory(view -> new ListItemCell());
		attributeBox.setButtonCell(new ListItemCell());
		operatorBox.setMinWidth(Region.USE_PREF_SIZE);
		operatorBox.setCellFactory(new RuleRowCellFactory(this));
		operatorBox.setButtonCell(new ListItemCell());
		operatorBox.setPrefWidth(UiScale.scale(14.5));

		HBox.setHgrow(valueEditor, Priority.SOMETIMES);
		getChildren().addAll(attributeBox, operatorBox, valueEditor, removeButton);
	}


	/** Bind UI elements to their respective actions */
	private void bindActions()
	{
		attributeBox.setOnAction(event -> {
			// Each selector event is consumed here and passed on as one fresh ActionEvent after
			// the row has been rebuilt.
			event.consume();
			refreshRule();
			fireEvent(new ActionEvent());
		});
		operatorBox.setOnAction(event -> {
			event.consume();
			// Deferred so the operator box has finished handling its own selection before
			// refreshRule() sets the box's items and value again.
			FxThreads.runLater(() -> {
				refreshRule();
				fireEvent(new ActionEvent());
				});
			});
	}


	/** unbinds UI elements from their respective actions */
	private void unbindActions()
	{
		attributeBox.setOnAction(null);
		operatorBox.setOnAction(null);
	}


	/**
	 * Called every time the attribute or operator selector is used.  Updates
	 * the user-interface to reflect the currently selected attribute, ie. The
	 * operators box only holds the operators applicable to the current
	 * attribute and the edit control is replaced with one that handles
	 * the currently selected attribute & operator combination.  Generally,
	 * this method causes all UI elements to reflect current state.
	 */
	private void refreshRule()
	{
		Attribute attribute = (Attribute) attributeBox.getValue();
		FilterOperator operator = (FilterOperator) operatorBox.getValue();

		// select the default operator if the attribute has changed
		if (this.attribute != attribute)
		{
			operator = RuleFactory.defaultOperator(attribute);
			this.attribute = attribute;
		}

		// reconstruct set of valid operators if applicable
		Set<FilterOperator> operators = RuleFactory.operatorsFor(attribute);

		// The item list is replaced only when the operator set really differs, so the box does not
		// reset its selection for nothing.
		if (!operators.equals(EnumSet.copyOf(operatorBox.getItems())))
		{
			operatorBox.getItems().setAll(operators);
		}

		operatorBox.setValue(operator);
		// Read back from the box because the chosen operator may be absent from the new list and
		// the box may then not hold it.
		operator = (FilterOperator) operatorBox.getValue();
		// reconstruct value edit control
		ValueEditor editor = (attribute != null && operator != null) ?
				ArgPaneFactory.create(attribute, operator, owner) : null;

		if (editor != null)
		{
			// keep the previous value unless a date value would go to a non-date attribute
			if (condition != null &&
				(condition.getValueType() != FilterValueType.DATE ||
				attribute.getValueType() == FilterValueType.DATE))
			{
				editor.setValue(condition.getValue());
			}

			replaceValueEditor(editor);
		}
	}

}
