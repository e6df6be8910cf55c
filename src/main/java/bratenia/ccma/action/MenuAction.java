package bratenia.ccma.action;

import bratenia.utils.events.EventBus;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.WeakHashMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCombination;

public class MenuAction {

	/** The text associated with this {@link MenuAction}. */
	private final StringProperty text = new SimpleStringProperty();
	
	/** The icon to display alongside the menu item or on the button. */
	private final ObjectProperty graphic = new SimpleObjectProperty();
	
	/** The tooltip to display when the button is hovered. */
	private final ObjectProperty tooltip = new SimpleObjectProperty();
	
	/** The {@link KeyCombination} to use to allow keyboard triggers for the action. */
	private final ObjectProperty accelerator = new SimpleObjectProperty();
	
	/** The disabled state of the action and its bound targets. */
	private final BooleanProperty disable = new SimpleBooleanProperty(false);
	
	/** The {@link EventBus} which handles {@link ActionEvent} dispatching. */
	private final EventBus dispatcher = new EventBus();
	
	/** Stores references to those objects action is bound to. */
	protected Map boundTargets = null;
	
	/** The handler installed on bound targets which forwards their action events. */
	private EventHandler actionHandler;
	
	/**
	 * Creates a new {@link MenuAction}.
	 */
	public MenuAction() {
		initListeners();
	}
	
	/**
	 * Initialize property listeners.
	 */
	private void initListeners() {
		// define the action handler fired by this item
		actionHandler = e -> {
			ActionEvent t = (ActionEvent) e;
			// The copy names this action as source but keeps the original target, so subscribers
			// see which bound control fired it.
			ActionEvent e2 = t.copyFor(this, t.getTarget());
			dispatchAction(e2); // dispatch a new action with this action as the source
			// Consumption by any subscriber is mirrored back onto the control's original event so
			// it stops propagating there too.
			if(e2.isConsumed()) t.consume();
		};
		
		text.addListener((v,o,n) -> {
			// Each property listener pushes the new value to every live bound target; targets
			// collected by the weak map simply drop out of the loop.
			if(boundTargets != null) for(Object o2: boundTargets.keySet()) updateText(o2);
		});
		
		graphic.addListener((v,o,n) -> {
			if(boundTargets != null) for(Object o2: boundTargets.keySet()) updateGraphic(o2);
		});
		
		accelerator.addListener((v,o,n) -> {
			if(boundTargets != null) for(Object o2: boundTargets.keySet()) updateAccelerator(o2);
		});
		
		tooltip.addListener((v,o,n) -> {
			if(boundTargets != null) for(Object o2: boundTargets.keySet()) updateTooltip(o2);
		});
		
		disable.addListener((v,o,n) -> {
			if(boundTargets != null) for(Object o2: boundTargets.keySet()) updateDisable(o2);
		});
		
	}
	
	/**
	 * Releases held resources; currently does nothing.
	 */
	private void release() { }
	
	/**
	 * Dispose of this {@link MenuAction}. Clears the action handlers and unbinds
	 * all bound menu items and buttons.
	 */
	public void dispose() {
		// clear old resources
		release();
		
		dispatcher.clear();
		if(boundTargets != null) {
			// Iterates over a snapshot because unbindTarget removes entries from boundTargets
			// while looping.
			for(Object o: Sets.newHashSet(boundTargets.keySet())) unbindTarget(o);
		}
		// Unbinding removes only the fire handlers; text, graphic and other values already pushed
		// stay on the controls.
		boundTargets = null;
	}
	
	/**
	 * Get this {@link MenuAction} text.
	 */
	public final String getText() { return text.get(); }
	public final void setText(String text) { this.text.set(text); }
	
	/**
	 * Get this {@link MenuAction} icon.
	 */
	public final Image getGraphic() { return (Image) graphic.get(); }
	public final void setGraphic(Image graphic) { this.graphic.set(graphic); }
	
	/**
	 * Get this {@link MenuAction} tooltip.
	 */
	public final Tooltip getTooltip() { return (Tooltip) tooltip.get(); }
	public final void setTooltip(Tooltip tooltip) { this.tooltip.set(tooltip); }
	
	/**
	 * Get this {@link MenuAction} accelerator.
	 */
	public final KeyCombination getAccelerator() { return (KeyCombination) accelerator.get(); }
	public final void setAccelerator(KeyCombination accelerator) { 
		this.accelerator.set(accelerator); 
	}
	
	/**
	 * Get this {@link MenuAction} disable.
	 */
	public final BooleanProperty disableProperty() { return disable; }
	public final boolean isDisable() { return disable.get(); }
	public final void setDisable(boolean disable) {
		this.disable.set(disable);
	}
	
	/**
	 * Enables or disables the action.
	 */
	public final void setEnabled(boolean enabled) { disable.set(!enabled); }

	/**
	 * Adds an {@link EventHandler} to this {@link MenuAction}.
	 */
	public final void addActionHandler(EventHandler callback) {
		dispatcher.subscribeWithFlag(false, callback);
	}
	
	/**
	 * Adds an {@link EventHandler} to this {@link MenuAction} with the given flag.
	 */
	public final void addActionHandler(boolean insert, EventHandler callback) {
		dispatcher.subscribeWithFlag(insert, callback);
	}
	
	public final void removeActionHandler(EventHandler callback) {
		dispatcher.unsubscribe(callback);
	}
	
	/**
	 * Fires an event irrespective of whether this {@link MenuAction} is bound
	 * from a button or {@link MenuItem}. 
	 */
	public final void fire() {
		dispatchAction(new ActionEvent(this, null));
	}
	
	/**
	 * Dispatch an action event to any listeners.
	 */
	private final void dispatchAction(ActionEvent event) {
		Preconditions.checkNotNull(event);
		
		// Each subscribed handler receives the same event instance, so consumption by one is
		// visible to later handlers and to the caller.
		dispatcher.dispatch(h -> {
			EventHandler hk = (EventHandler) h;
			hk.handle(event);
		});
	}
	
	/**
	 * Binds a {@link MenuItem} to this {@link MenuAction}.
	 */
	public final void bindMenuItem(MenuItem mi) {
		bindTarget(mi);
	}
	
	/**
	 * Binds a {@link Button} to this {@link MenuAction}.
	 */
	public final void bindButton(Button btn) {
		bindTarget(btn);
	}
	
	/**
	 * Bind to a target object, an object can either be a {@link MenuItem} or {@link Button}.
	 * If bound, the target will follow the properties of the {@link MenuAction},
	 * where possible.
	 */
	@SuppressWarnings("unchecked")
	private final void bindTarget(Object o) {
		Preconditions.checkArgument(o instanceof MenuItem || o instanceof Button);
		// Weak keys let a bound control be garbage collected without an explicit unbind; the
		// Boolean value is only a presence marker.
		if(boundTargets == null) boundTargets = new WeakHashMap(2);
		
		// if the target item is already bound, then ignore this call
		if(boundTargets.containsKey(o)) return;
		// Marked bound before pushing properties so a repeat call returns early and never installs
		// a second fire handler.
		boundTargets.put(o, true);
		
		// initialize properties
		updateText(o);
		updateGraphic(o);
		updateAccelerator(o);
		updateTooltip(o);
		updateDisable(o);
		
		// install fire handler
		if(o instanceof MenuItem) ((MenuItem) o).addEventHandler(ActionEvent.ACTION, actionHandler);
		else if(o instanceof Button) ((Button) o).addEventHandler(ActionEvent.ACTION, actionHandler);
	}
	
	/**
	 * Unbind from the provided target object, an object can either be a {@link MenuItem} or {@link Button}.
	 */
	public final void unbindTarget(Object o) {
		if(o == null || boundTargets == null) return;
		
		// if the object was bound
		if(boundTargets.remove(o) != null) {
			// remove fire handler
			if(o instanceof MenuItem) ((MenuItem) o).removeEventHandler(ActionEvent.ACTION, actionHandler);
			else if(o instanceof Button) ((Button) o).removeEventHandler(ActionEvent.ACTION, actionHandler);
			
		}
	}
	
	/**
	 * Called when the text is updated.
	 */
	private void updateText(Object o) {
		if(o instanceof MenuItem) ((MenuItem) o).setText(getText());
		else if(o instanceof Button) ((Button) o).setText(getText());
	}
	
	/**
	 * Called when the graphic is updated.
	 */
	private void updateGraphic(Object o) {
		Image i = getGraphic();
		// A null image yields a null view, which clears the target's graphic below.
		ImageView imageView = i == null ? null : new ImageView(getGraphic());
		
		// Radio and check items keep whatever graphic they have; they are still bound for every
		// other property.
		if(o instanceof RadioMenuItem || o instanceof CheckMenuItem) { /* ignore graphic updates */ }
		else if(o instanceof MenuItem) {
			MenuItem mi = (MenuItem) o;
			// An existing ImageView is reused and only its image swapped; any other graphic node,
			// or a null on either side, is replaced outright.
			if(mi.getGraphic() == null || imageView == null || !(mi.getGraphic() instanceof ImageView))
				mi.setGraphic(imageView);
			else ((ImageView) mi.getGraphic()).setImage(i);
		}
		else if(o instanceof Button) {
			Button btn = (Button) o;
			if(btn.getGraphic() == null || imageView == null || !(btn.getGraphic() instanceof ImageView))
				btn.setGraphic(imageView);
			else ((ImageView) btn.getGraphic()).setImage(i);
		}
	}
	
	/**
	 * Called when the accelerator is updated.
	 */
	private void updateAccelerator(Object o) {
		if(o instanceof MenuItem) ((MenuItem) o).setAccelerator(getAccelerator());
		else if(o instanceof Button) { /* accelerators are not applied to buttons */ }
	}
	
	/**
	 * Called when the tooltip is updated.
	 */
	private void updateTooltip(Object o) {
		// Tooltips are applied only to buttons; menu items ignore them.
		if(o instanceof MenuItem) { }
		else if(o instanceof Button) ((Button) o).setTooltip(getTooltip());
	}

	/**
	 * Called when the disable flag is updated.
	 */
	private void updateDisable(Object o) {
		if(o instanceof MenuItem) ((MenuItem) o).setDisable(isDisable());
		else if(o instanceof Button) ((Button) o).setDisable(isDisable());
	}
	
	/** The names other code uses for the text, icon, tooltip, disabled state, firing and handlers. */
	public final String getLabel() { return getText(); }
	public final String getName() { return getText(); }
	public final Image getIcon() { return getGraphic(); }
	public final boolean isDisabled() { return isDisable(); }
	public final void execute() { fire(); }
	public final void attachIcon(Tooltip tooltip) { setTooltip(tooltip); }
	public final void setIcon(Image icon) { setGraphic(icon); }
	public final void setOnAction(EventHandler callback) { addActionHandler(callback); }

	@Override
	public String toString() { return "[ACTION: '" + getText() + "']"; }
	
}
