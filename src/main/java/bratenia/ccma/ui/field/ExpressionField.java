/*
 * Numeric field whose value is an Expression evaluated against a variable map, with bounds and
 * number format taken from an ExpressionValue spec. ExpressionParser reads typed text as a plain
 * number within the spec's range and formats an expression by evaluating it. When an expression's
 * evaluated text would not parse, it is kept as a pending value while its text is shown, and
 * getTextValue prefers it over the committed value. The right icon and the context menu open an
 * ExpressionDialog, whose result is applied back through setNumericValue.
 */
package bratenia.ccma.ui.field;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.core.units.ExpressionValue;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.app.ui.controls.FieldTooltip;
import bratenia.ccma.app.ui.widgets.field.status.FieldStatus;
import bratenia.ccma.app.ui.controls.field.status.NumberStatus;
import bratenia.ccma.app.ui.controls.field.status.ValueStatus;
import bratenia.ccma.app.ui.controls.field.status.ParseStatus;
import bratenia.ccma.core.ui.controls.events.ActionHandler;
import bratenia.ccma.dialog.ExpressionDialog;
import bratenia.ccma.ui.field.ValueConverter.ConversionResult;
import bratenia.ccma.action.MenuAction;
import bratenia.ccma.action.MenuActionBuilder;
import bratenia.utils.StringUtils;
import bratenia.utils.events.BackgroundTask;
import bratenia.utils.events.FxThreads;
import bratenia.utils.expr.Expression;
import bratenia.utils.expression.ExpressionException;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.Image;
import javafx.stage.Window;

public class ExpressionField extends AbstractSpecField
{

	public ExpressionField(ExpressionValue spec, Map vars) {
		this(spec, vars, null);
	}
	
	public ExpressionField(ExpressionValue spec, Map vars, Expression value) {
		super(spec);
		// A null map becomes an empty one, so evaluation and the dialog always get a map.
		this.variables = vars != null ? vars : Maps.newHashMap();
		textProperty().addListener((ChangeListener<String>) (o, oldText, newText) -> onTextChanged(o, oldText, newText));
		setContextMenu(new ExpressionContextMenu(this));
		// initializeField runs before any initial expression is applied, and updateIcon runs last
		// so the icon reflects that value.
		initializeField(null);
		if (value != null) { 
			setNumericValue(value);
		}
		updateIcon();
	}
	
	@Override
	public void setValue(Object value) {
		// A committed value supersedes any pending expression.
		pendingValue = null;
		super.setValue(value);
	}
	
	public Expression getExpressionValue() {
		return (Expression) super.getValue();
	}
	
	@Override
	protected void revert()
	{
		pendingValue = null;
		super.revert();
	}
		
	public final Expression getTextValue() {
		return pendingValue != null ? pendingValue : getExpressionValue();
	}
	
	public final void setNumericValue(Expression value) {
		// Formats by evaluating, then reparses that text. If it passes the range check, the
		// expression is committed; otherwise it is held pending and only its text is shown, which
		// leaves the field in its invalid or out-of-range state.
		String text = getConverter().formatValue(value);
		ConversionResult result = getConverter().parseText(text);
		if (result.validation.isValid()) {
			setValue(value);
		}
		else {
			pendingValue = value;
			setText(text);
		}
	}
	
	@Override
	public String getDisplayText(boolean shortText) {
		ExpressionValue spec = specProperty().get();
		ParseStatus status = null;
		FieldStatus result = getValidation();
		// Every NumberStatus maps to the matching ValueStatus; any other validation type leaves
		// status null and throws.
		if (result instanceof NumberStatus) {
			switch ((NumberStatus) result) {
			case INVALID:
				status = ValueStatus.INVALID;
				break;

			case TOO_HIGH:
				status = ValueStatus.TOO_HIGH;
				break;

			case TOO_LOW:
				status = ValueStatus.TOO_LOW;
				break;

			case NULL:
				status = ValueStatus.NULL;
				break;

			case VALID:
				status = ValueStatus.VALID;
				break;
			}
		}
		if (status == null) {
			throw new IllegalStateException();
		}
		return NumberField.formatStatus(status, spec, shortText);
	}
	
	public final BooleanProperty expressionEnabledProperty() {
		return expressionEnabled;
	}
	
	public final boolean isEdited() {
		return editing;
	}

	@Override
	protected ValueConverter createConverter() {
		return new ExpressionParser();
	}
	
	@Override
	public Object getValue() {
		return getExpressionValue();
	}

	@Override
	protected Object getNullValue() {
		return createDefaultValue();
	}
		
	protected Expression createDefaultValue() {
		ExpressionValue spec = specProperty().get();
		return toValue(spec.getMin());
	}
	
	protected Expression toValue(Number number) {
		Preconditions.checkNotNull(number);
		return Expression.of(number);
	}
	
	protected boolean hasValue() {
		Expression value = getTextValue();
		// Counts a pending expression too, so the icon stays visible while an out-of-range result
		// is shown.
		return value != null && value.isDefined();
	}
	
	private void updateIcon() {
		Image icon = null;
		if (hasValue()) {
			// There is no icon without a defined value, and the tooltip and dialog action go only
			// with the enabled icon.
			icon = expressionEnabled.get() ? expressionIcon : disabledExpressionIcon;
		}
		setRightIcon(icon, icon == expressionIcon ? new FieldTooltip(CommonMessages.expFieldExpIconTooltip$) : null);
		if (icon != null) {
			setRightAction(icon != expressionIcon ? null : new ExpressionDialogAction());
		}
	}
	
	private void onTextChanged(ObservableValue<? extends String> observable, String oldValue, String newValue)
	{
		// Any text change, including setText from setNumericValue, clears the edited flag.
		editing = false;
		updateIcon();
	}
	
	private final Map variables;
	private final BooleanProperty expressionEnabled = new SimpleBooleanProperty(true) {
		@Override protected void invalidated() {
			updateIcon();
		}
	};
	private Expression pendingValue = null;
	private boolean editing = false;

	private class ExpressionDialogAction implements ActionHandler
	{

		@Override
		public void handle(ActionEvent e) {
			openDialog(e);
		}
		
		public void openDialog(ActionEvent event) {
			Scene scene = getScene();
			final Window window = scene == null ? null : scene.getWindow();
			// These values are captured before committing, and commitOrRevert runs only when
			// nothing is pending, so the dialog opens with a held expression when there is one.
			final Expression pending = pendingValue;
			final ExpressionValue spec = specProperty().get();
			if (pendingValue == null) {
				commitOrRevert();
			}
			final Expression current = getTextValue();
			new BackgroundTask<Expression>() {
				
				@Override protected Expression doInBackground() {
					return (Expression) new ExpressionDialog(window, current, variables).getResult().getExpression();					
				}
				
				@Override protected void onResult(Expression value) {
					Log.log(value);
					if (value != null) {
						double v;
						boolean grab = false;
						try {
							// An infinite, NaN or failing evaluation, or a value outside [min,
							// max], leaves grab false.
							v = value.evaluate(variables, true, true, true, true, true);
							if (!Double.isInfinite(v) && !Double.isNaN(v)) {
								double max = spec.getMax().doubleValue();
								grab = v >= spec.getMin().doubleValue() && v <= max;
							}
						}
						catch (Exception ex) {
							Log.logThrowable(ex);
						}
						editing = true;
						if (grab) {
							setNumericValue(value);
							requestFocus();
						}
						else {
							requestFocus();
							// Out-of-range results are applied after focus moves and then
							// selected; editing is set again because the text change resets it.
							FxThreads.runLater(() -> {
								setNumericValue(value);
								selectAll();
								editing = true;
							});
						}
					}
					else if (pending != null) {
						// With no result, a previously pending expression is re-applied and
						// selected in the same deferred way.
						requestFocus();
						FxThreads.runLater(() -> {
							setNumericValue(pending);
							selectAll();
						});
					}
					updateIcon();
				}
				
			}.start();
		}
		
	}
	
	private static class ExpressionParser extends SpecConverter
	{
		
		public ExpressionParser() {			
		}
		
		@Override
		public ConversionResult parseText(String text) {
			Expression value = null;
			NumberStatus status = NumberStatus.INVALID;
			ExpressionField editor = (ExpressionField) getOwner(); 
			// Blank text gives NULL only when the owner allows nulls; otherwise it is INVALID with
			// no value.
			if (StringUtils.isBlank(text)) {
				if (editor.nullAllowedProperty().get()) {
					value = null;
					status = NumberStatus.NULL;
				}
			}
			else {
				Double number = null;
				try {
					NumberFormat nf = getFormat();
					// Round-trip through the format so the number keeps only the formatted precision
					Number n = (Number) nf.parseObject(text);
					// parseObject reads the leading number and throws only when none is found;
					// with a two-decimal format, 3.14159 becomes 3.14 before the range check.
					number = ((Number) nf.parseObject(nf.format((n.doubleValue())))).doubleValue();
				}
				catch (ParseException ignored) {
					status = NumberStatus.INVALID;
				}
				if (number != null) {
					if (!Double.isInfinite(number) && !Double.isNaN(number)) {
						// Min is checked before max; for example, with bounds 0 to 10, -1 gives
						// TOO_LOW and 11 gives TOO_HIGH, each with no value.
						if (number < getSpec().getMin().doubleValue()) {
							number = null;
							status = NumberStatus.TOO_LOW;
						}
						else if (number > getSpec().getMax().doubleValue()) {
							number = null;
							status = NumberStatus.TOO_HIGH;
						}
					}
					else {
						number = null;
						status = NumberStatus.INVALID;
					}
					if (number != null) {
						// A valid number is stored as a constant expression through toValue.
						value = editor.toValue(number);
						status = NumberStatus.VALID;
					}
				}
			}
			return new ConversionResult(value, status);
		}
		
		public String formatExpression(Expression value) {
			String text = "";
			if (value != null) {
				try {
					// An evaluation failure yields empty text, which then reparses as NULL or
					// INVALID in setNumericValue.
					double number = value.evaluate(((ExpressionField) getOwner()).variables, false, false, true, true, true);
					text = getSpec().getNumberFormat().format(number);
				}
				catch (ExpressionException ignored) {				
				}
			}
			return text;
		}
				
		@Override
		public String formatValue(Object value) {
			return formatExpression((Expression) value);
		}

	}
	
	private class ExpressionContextMenu extends TextContextMenu
	{

		public ExpressionContextMenu(ExpressionField field) {
			super(field);
		}
		
		@Override
		protected boolean addItems(Node owner) {
			// Enablement is resynced on every menu build, and the expression item is appended
			// after a separator only for editable fields.
			expressionMenuItem.setEnabled(expressionEnabled.get());
			boolean insert = super.addItems(owner);
			if (isEditable()) {
				getItems().add(new SeparatorMenuItem());
				addAction(expressionMenuItem);
			}
			return insert;
		}
		
	}
	
	/**
	 * The menu entry opens the same dialog as the enabled right icon.
	 */
	private final MenuAction expressionMenuItem = MenuActionBuilder.create()
		.text(CommonMessages.expFieldExpressionMenuText$)
		.graphic(expressionIcon)
		.onAction(new ExpressionDialogAction())
		.build();
	
	private static final Image expressionIcon = IconLoader.load("/graphics/icons/common/16x16/expression.png");
	private static final Image disabledExpressionIcon = IconLoader.createDisabled(expressionIcon);
	
}
