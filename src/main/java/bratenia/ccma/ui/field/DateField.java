/*
 * Text field for a single date held as epoch milliseconds, with a calendar popup attached to its
 * right icon. DateParser turns typed text into a normalized millisecond value and formats values
 * back with the field's month-day-year pattern. Opening the popup first commits or reverts the
 * text, then builds a fresh CalendarPicker whose selection writes back through setValue. While the
 * popup is open, text edits resync the picker and an ACTION on the field closes it.
 */
package bratenia.ccma.ui.field;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.app.ui.controls.FieldTooltip;
import bratenia.ccma.app.ui.controls.field.calendar.CalendarPicker;
import bratenia.ccma.app.ui.controls.field.status.ParseStatus;
import bratenia.ccma.core.ui.controls.events.ActionHandler;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.action.MenuAction;
import bratenia.ccma.action.MenuActionBuilder;
import bratenia.utils.DateUtils;
import bratenia.utils.StringUtils;

import com.google.common.base.Preconditions;

import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.image.Image;
import javafx.stage.Popup;

public class DateField extends ValueField
{
	
	public DateField() {
		this(System.currentTimeMillis());
	}
	
	public DateField(long baseTime) {
		// The base time is the initial value, so the no-argument form starts at the current time.
		initializeField(Long.valueOf(baseTime));
		
		setPrefWidth(UiScale.scale(14.0));
		setPromptText(dateFormat.toPattern());
		setTooltip(new FieldTooltip(CommonMessages.dateFieldToolTip$));
		setRightIcon(calendarIcon, new FieldTooltip(CommonMessages.dateFieldCalToolTip$));
		setRightPopup(popup);
	}
	
	@Override
	public String getDisplayText(boolean shortText) {
		String result = "";
		// Only an invalid entry gets status text; valid and null entries show none.
		if (!isValueValid()) {
			result = CommonMessages.dateFieldInvalidStatusText$;
		}
		return result;
	}

	@Override
	protected ValueConverter createConverter() {
		return new DateParser();
	}

	protected Long currentTime() {
		return System.currentTimeMillis();
	}

	@Override
	protected Object getNullValue() {
		// An empty value is replaced by the current time, read through currentTime, which
		// DateRangeField also uses.
		return currentTime();
	}
	
	public static class DateParser extends ValueConverter
	{
		@Override
		public ConversionResult parseText(String text) {
			Long value = null;
			ParseStatus status = ParseStatus.INVALID;
			// Blank text is NULL only when the owner allows nulls; otherwise it stays INVALID with
			// no value.
			if (StringUtils.isBlank(text)) {
				if (getOwner().nullAllowedProperty().get()) {
					status = ParseStatus.NULL;
				}
			}
			else try {
				value = DateUtils.parse(text.trim());
			}
			catch (Throwable ignored) {
				status = ParseStatus.INVALID;
			}
			// A parse that returns null without throwing also stays INVALID.
			if (value != null) {
				value = DateUtils.normalize(value);
				status = ParseStatus.VALID;
			}
			return new ConversionResult(value, status);
		}
		
		public String format(Long value) {
			if (value != null) {
				Date date = new Date(value);
				DateField editor = (DateField) getOwner(); 
				return editor.dateFormat.format(date);
			}
			return new String();
		}

		@Override
		public String formatValue(Object value) {		
			return format((Long) value);
		}
	}
		
	private class CalendarPopup
	extends Popup
	{
		{
			setAutoHide(true);
			setAutoFix(true);
			setHideOnEscape(true);
		}

		@Override
		protected void show() {
			// Committing first makes getValue reflect the typed text before that value seeds the
			// picker.
			commitOrRevert();
			picker = new CalendarPicker(getMenuActions().toArray(new MenuAction[0]));
			getContent().setAll(picker);
			if (getValue() != null) {
				picker.valueProperty().set(new Date((Long) getValue()));
			}
			// Both registrations are undone in hide, so repeated shows do not stack listeners.
			textProperty().addListener(textListener);
			DateField.this.addEventHandler(ActionEvent.ACTION, dismissHandler);			
			picker.setOnAction(event -> applySelection((ActionEvent) event));
			super.show();
		}
		
		@Override
		public void hide() {
			textProperty().removeListener(textListener);
			DateField.this.removeEventHandler(ActionEvent.ACTION, dismissHandler);
			// Clearing the picker reference makes setToday's precondition fail whenever the popup
			// is closed.
			if (picker != null) {
				picker.setOnAction(null);
				picker = null;
			}
			super.hide();
			getContent().clear();			
		}
		
		private void applySelection(ActionEvent e) {
			// The picker's Date becomes epoch milliseconds, and hide then detaches the listeners.
			setValue(((Date) picker.valueProperty().get()).getTime());
			hide();
		}
		
		private void dismiss(ActionEvent e) {
			hide();
		}
				
		private ChangeListener textListener = (o, oldText, newText) -> {
			picker.valueProperty().set(getValue() == null ? null : new Date((Long) getValue()));
		};
		
		private ActionHandler dismissHandler = event -> dismiss((ActionEvent) event);
		
	}

	public final ObservableList<MenuAction> getMenuActions() {
		return menuItems;
	}
	
	private void setToday(ActionEvent event) {
		// Only valid while the popup shows; it moves the picker to now without committing, which
		// is left to the picker's own action.
		Preconditions.checkNotNull(picker);
		picker.valueProperty().set(new Date());
	}
	
	private CalendarPicker picker;
	private Popup popup = new CalendarPopup();
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy");
	private final MenuAction todayButton = MenuActionBuilder.create()
		.text(CommonMessages.calViewTodayButtonTxt$)
		.onAction((EventHandler) event -> setToday((ActionEvent) event))
		.build();
	private final ObservableList<MenuAction> menuItems = FXCollections.observableArrayList(todayButton);

	private static final Image calendarIcon = IconLoader.load("/graphics/icons/common/16x16/calendar.png");
	

	/** The ids of the nodes linked to this field (see {@link #getHoverNodeIds()}). */
	public final ObservableList isUnchanged() {
		return getHoverNodeIds();
	}
}
