/*
 * Extends a wrapping text area so that leaving it after an edit fires an ActionEvent. A focus
 * listener compares the text at focus loss with the text recorded at the previous focus change,
 * and the lazily created onAction property installs the handler that receives those events.
 */
package bratenia.ccma.ui.field;

import bratenia.utils.ObjectUtils;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ObjectPropertyBase;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.TextArea;

public class ActionTextArea
extends TextArea
{

	public ActionTextArea() {
		super();
		initListeners();
	}
	
	public ActionTextArea(String text) {
		super(text);
		initListeners();
	}
	
	private final void initListeners() {
		setWrapText(true);
		setContextMenu(new TextContextMenu(this));
		focusedProperty().addListener(new ChangeListener<Boolean>() {
			
			private String previousText;
			
			{
				// The baseline starts as the constructor's text, so a first focus loss with no
				// edit fires nothing.
				previousText = getText();
			}
			
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldFocus, Boolean newFocus)
			{
				if (!newFocus && !ObjectUtils.equal(previousText, getText())) {
					ActionTextArea.this.fireEvent(new ActionEvent(ActionTextArea.this, ActionTextArea.this));
				}
				// The text is recorded on focus gain as well as loss, so the next comparison is
				// against the text that was there when focus arrived.
				previousText = getText();
			}			
		});
	}
	
	public final ObjectProperty actionProperty()
	{
		if (actionHandler == null) {
			actionHandler = new ObjectPropertyBase() {
				
				@Override protected void invalidated() {
					// Each new value replaces the ACTION handler on this node, and setOnAction
					// goes through here.
					ActionTextArea.this.<ActionEvent>setEventHandler(ActionEvent.ACTION, (EventHandler<ActionEvent>) get());
				}
				
				@Override public Object getBean() {
					return ActionTextArea.this;
				}
				
				@Override public String getName() {
					return "onAction";
				}
			};
		}
		return actionHandler;
	}
	
	public final void setOnAction(EventHandler<ActionEvent> value) {
		actionProperty().set(value);
	}
	
	private ObjectProperty<EventHandler<ActionEvent>> actionHandler;
	
}
