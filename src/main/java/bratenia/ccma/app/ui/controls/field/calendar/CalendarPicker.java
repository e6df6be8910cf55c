package bratenia.ccma.app.ui.controls.field.calendar;

import bratenia.ccma.action.MenuAction;
import bratenia.ccma.markup.UiScale;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.skin.DatePickerSkin;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * A month calendar to pick a day from, with a row of action buttons (e.g. "Today") below. Its
 * value is the picked day (at midnight, local time); picking a day fires its action.
 */
public class CalendarPicker extends VBox {

    private final DatePicker datePicker = new DatePicker();
    private final ObjectProperty<Date> value = new SimpleObjectProperty<>(this, "value");
    private boolean syncing = false;

    public CalendarPicker(MenuAction... actions) {
        super(UiScale.scale(0.5));
        getStyleClass().add("calendar-picker");
        DatePickerSkin skin = new DatePickerSkin(datePicker);
        getChildren().add(skin.getPopupContent());
        HBox buttons = new HBox(UiScale.scale(0.5));
        buttons.setAlignment(Pos.CENTER_RIGHT);
        for (MenuAction action : actions) {
            Button b = new Button();
            action.bindButton(b);
            buttons.getChildren().add(b);
        }
        if (!buttons.getChildren().isEmpty()) getChildren().add(buttons);

        value.addListener((o, oldDate, date) -> {
            if (syncing) return;
            syncing = true;
            datePicker.setValue(date == null ? null : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
            syncing = false;
        });
        datePicker.valueProperty().addListener((o, oldDay, day) -> {
            if (syncing) return;
            syncing = true;
            value.set(toDate(day));
            syncing = false;
        });
        datePicker.setOnAction(e -> fireEvent(new ActionEvent(this, this)));
    }

    private static Date toDate(LocalDate day) {
        return day == null ? null : Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public final ObjectProperty<Date> valueProperty() {
        return value;
    }

    public final void setOnAction(EventHandler<ActionEvent> handler) {
        setEventHandler(ActionEvent.ACTION, handler);
    }
}
