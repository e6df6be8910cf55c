package bratenia.ccma.argpanes;

import bratenia.ccma.app.ui.widgets.field.status.FieldStatus;
import bratenia.ccma.core.model.compoundsets.filter.Condition2;
import bratenia.ccma.core.model.compoundsets.filter.FilterOperator.FilterValueType;
import bratenia.ccma.ui.field.StringField;
import bratenia.utils.StringUtils2;

import javafx.beans.value.ChangeListener;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * Default value editor used in "rules" area
 */
class TextRuleRow extends ValueEditor
{
	private final StringField textField = new StringField("", true);
	/**
	 * Cached so reset() can remove this same listener instance.
	 */
	private ChangeListener textListener;	// cached for removal in reset()


	/** Constructor */
	TextRuleRow()
	{
		HBox.setHgrow(textField, Priority.ALWAYS);
		getChildren().add(textField);
		textListener = (ob, o, n) -> notifyOwner();
		textField.textProperty().addListener(textListener);
		// Consumed so that pressing Enter in the field does not reach enclosing handlers such as
		// the dialog's default button.
		textField.setOnAction(ae -> ae.consume());
	}


	/** Invoked while dialog is being reset; resets the UI to default state */
	@Override
	void reset()
	{
		textField.textProperty().removeListener(textListener);
		textField.setOnAction(null);
		super.reset();
	}


	/**
	 * @return	condition object
	 *			for attribute/operator pair that this object represents or
	 *			null if there is no valid condition determined by the current
	 *			state of the input mechanism.  Returns null if the field is blank.
	 */
	@Override
	Condition2 buildCondition()
	{
		Condition2 cond = null;
		String text = textField.getValue();

		// Blank text gives null, so a row with an empty value builds no rule.
		if (text != null && !StringUtils2.isBlank(text))
		{
			cond = new Condition2(FilterValueType.STRING.toValue(text), FilterValueType.STRING);
		}

		return cond;
	}


	/** @return	 error message describing registered errors or null if no errors exist */
	@Override
	String getValueText()
	{
		FieldStatus status = textField.getValidation();

		assert status.isValid() : "any string is valid";

		return null;
	}


	@Override
	void setValue(Object value)
	{
		if (value instanceof String[])
		{
			// Only the first element of an array value is shown; any further elements are not
			// displayed.
			textField.setValue(((String[]) value)[0]);
		}
		else if (value instanceof String)
		{
			textField.setValue((String) value);
		}
		else
		{
			// Any other value, including null, clears the field; the enabled property relies on
			// this to wipe the row.
			textField.setValue("");
		}
	}

}
