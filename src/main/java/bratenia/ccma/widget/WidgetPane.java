package bratenia.ccma.widget;

import bratenia.ccma.app.ui.fx.event.DialogEventFilter;
import bratenia.ccma.core.ui.widgets.properties.BoundsWrapper;
import bratenia.ccma.app.ui.widgets.properties.ValidatedObjectProperty;

import com.google.common.base.MoreObjects;

import java.util.Arrays;
import java.util.Iterator;
import java.util.function.Predicate;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.shape.Rectangle;

/**
 * Defines a dynamic canvas layer which contains {@link Widget}s. Widgets
 * are standard {@link Node}s which have normal styling and processing capabilities,
 * however are allocated dedicated layers to allow for custom interaction.
 */
public class WidgetPane extends Region {

	/** The handler to open content pane context menus. */
	private static final EventHandler contextMenuHandler = new PaneContextMenuHandler();
	
	/** The metadata containing the size of the view pane. */
	private final ReadOnlyObjectWrapper boundsProperty = new BoundsWrapper();
	
	/** The {@link ContextMenu} to show if the {@link WidgetPane} is right-clicked. */
	private ObjectProperty contextMenu = null;
	
	/** Used to apply a filter to the {@link Widget}s in this {@link WidgetPane}. */
	private final SimpleObjectProperty filter = new ValidatedObjectProperty();
	
	/** The nested pane on which background {@link Widget}s are placed. */
	private final WidgetLayer backdrop = new WidgetLayer(null);
	
	/** The nested pane on which foreground {@link Widget}s are placed. */
	private final WidgetLayer content = new WidgetLayer(backdrop);
	
	/** Manage the widgets children of this widget pane. */
	private final WidgetSet widgetSet = new WidgetSet(content.getNodes(), backdrop.getNodes());
	
	private DialogEventFilter pressHandler;
	
	private SetChangeListener widgetsListener;
	
	private ChangeListener filterListener;
	
	public WidgetPane() {
		this((Widget[]) null);
	}
	
	public WidgetPane(Widget... widgets) {
		// Only the content layer is added as a direct child; the backdrop is passed to it at
		// construction.
		super.getChildren().setAll(content);
		backdrop.setCache(true);
		init();
		getStyleClass().add("widget-pane");
		// Widgets are added after init so the widgets listener applies the filter to them.
		if(widgets != null && widgets.length > 0) getWidgets().addAll(Arrays.asList(widgets));
	}
	
	/**
	 * Reset the widget pane.
	 */
	public void reset() {
		getWidgets().clear();
		setContextMenu((ContextMenu) null);
		teardown();
	}
	
	/** Releases the widget pane: the same as {@link #reset()}. */
	public void dispose() {
		reset();
	}

	/**
	 * Initialize the widget pane for use.
	 */
	private void init() {
		// defines a bounds which map the area which can be used by a widget
		boundsProperty.bind(new ObjectBinding() {
			{ super.bind(insetsProperty(), widthProperty(), heightProperty()); }
			
			protected Bounds computeBounds() {
				Insets ins = getInsets();
				
				// create a bounds object which maps to the content area
				double width = getWidth() - ins.getLeft() - ins.getRight();
				double height = getHeight() - ins.getTop() - ins.getBottom();
				return new BoundingBox(0, 0, width, height);
			}
			
			@Override
			protected Object computeValue() { return computeBounds(); }
		});
		
		pressHandler = e -> {
			// Pressing anywhere in the pane gives it focus if it can take focus.
			if(!isFocused() && isFocusTraversable()) requestFocus();
		};
		
		addEventFilter(MouseEvent.MOUSE_PRESSED, pressHandler);
		
		widgetsListener = c -> {
	        // A set change carries either an added or a removed element; the first non-null one is
	        // updated.
	        Widget e = MoreObjects.firstNonNull((Widget)c.getElementAdded(), (Widget) c.getElementRemoved());
	        updateWidget(e);
	    };
		
		getWidgets().addListener(widgetsListener);
		
		// re-apply the filter to every widget when it changes
		filterListener = (v,o,n) -> {
			// Every widget is re-tested when the predicate changes, not only new ones.
			for(Iterator i = getWidgets().iterator(); i.hasNext();) updateWidget((Widget) i.next());
		};
		filterProperty().addListener(filterListener);
		
		// create a context menu event handler
		addEventHandler(ContextMenuEvent.CONTEXT_MENU_REQUESTED, contextMenuHandler);
	}
	
	private void teardown() {
		boundsProperty.unbind();
		removeEventFilter(MouseEvent.MOUSE_PRESSED, pressHandler);
		getWidgets().removeListener(widgetsListener);
		filterProperty().removeListener(filterListener);
		removeEventHandler(ContextMenuEvent.CONTEXT_MENU_REQUESTED, contextMenuHandler);
	}
	
	/*=================================
	 * LAYOUT CONTROL
	 =================================*/
	
	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		
		Insets ins = getInsets();
		content.setLayoutX(ins.getLeft());
		content.setLayoutY(ins.getTop());
		backdrop.setLayoutX(ins.getLeft());
		backdrop.setLayoutY(ins.getTop());
		// Both layers are clipped to the content bounds so widgets cannot paint over the insets.
		Bounds b = getBounds();
		
		// lock painting to the widget bounds
		content.setClip(new Rectangle(b.getWidth(), b.getHeight()));
		backdrop.setClip(new Rectangle(b.getWidth(), b.getHeight()));
	}
	
	/*=================================
	 * CHILDREN MANAGEMENT
	 =================================*/
	
	/**
	 * Get reference to the observable set of {@link Widget}s associated with this
	 * {@link WidgetPane}.
	 */
	public final ObservableSet<Widget> getWidgets() { 
		return widgetSet.getWidgets(); 
	}
	
	/**
	 * Get the current displayable bounds of the {@link WidgetPane}.
	 */
	public final ReadOnlyObjectProperty boundsProperty() { 
		return boundsProperty.getReadOnlyProperty(); 
	}
	public final Bounds getBounds() { 
		return (Bounds) boundsProperty.getValue(); 
	}

	/**
	 * Get/Set a {@link Predicate} which is applied to widgets in this pane to determine
	 * which widgets should be filtered.
	 */
	public final ObjectProperty filterProperty() { return filter; }
	public final Predicate getFilter() { return (Predicate) filter.getValue(); }
	public final void setFilter(Predicate filter) { this.filter.set(filter); }
	
	/**
	 * Apply the filter to a widget in this pane.
	 */
	private void updateWidget(Widget w) {
		// The key includes this pane's hash so filters from different panes on the same widget
		// don't clash.
		String flag = "widget-filter-" + hashCode();
		// if the filter is invalid or the widget is not contained in this pane, remove the filter
		if(w.getParentPane() != this || getFilter() == null) w.setFilter(false, flag);
		// otherwise update the filter based on the current value
		else w.setFilter(getFilter().test(w), flag);
	}
	
	/*=================================
	 * CONTEXT MENU
	 =================================*/
	
	public final ObjectProperty contextMenuProperty() { 
		if(contextMenu == null) contextMenu = new SimpleObjectProperty();
		return contextMenu;
	}
	public final void setContextMenu(ContextMenu contextMenu) { 
		contextMenuProperty().setValue(contextMenu); 
	}
	public final ContextMenu getContextMenu() { 
		return contextMenu == null ? null : (ContextMenu) contextMenuProperty().getValue(); 
	}
	
	/*=================================
	 * WIDGET METHODS
	 =================================*/
	
	/**
	 * Attempts to retrieve a reference to a {@link Widget} at a given location.
	 * If a widget cannot be obtained, a null reference will be returned.
	 */
	public final Widget widgetAt(Point2D p, boolean noTransparent) {
		// Returns the first hit in set iteration order, which need not follow z-index.
		for(Iterator i = getWidgets().iterator(); i.hasNext();) {
			Widget w = (Widget) i.next();
			if(noTransparent && w.isMouseTransparent()) continue;
			if(!w.isVisible()) continue;
			if(w.contains(p)) return w;
		}
		return null;
	}
	
	/**
	 * Attempts to retrieve a reference to a {@link Widget} for a given mouse event.
	 * If a widget cannot be obtained, a null reference will be returned.
	 */
	public final Widget widgetAt(MouseEvent e, boolean noTransparent) {
		e = retarget(e);
		return widgetAt(new Point2D(e.getX(), e.getY()), noTransparent);
	}
	
	/**
	 * Retargets a {@link MouseEvent} to this {@link WidgetPane}, unless it already
	 * targets the pane or one of its layers.
	 */
	public final MouseEvent retarget(MouseEvent e) {
		// Events already aimed at the pane or one of its layers are returned unchanged.
		if(e.getTarget() == this || e.getTarget() == content || e.getTarget() == backdrop)
			return e;
		
		return e.copyFor(e.getSource(), this);
	}
	
	/*=================================
	 * CHILDREN OVERRIDES
	 =================================*/
	
	@Override protected final ObservableList getChildren() { 
		return super.getChildren(); 
	}
	
	@Override public final ObservableList getChildrenUnmodifiable() { 
		return super.getChildrenUnmodifiable(); 
	}
	
	/*=================================
	 * STATIC METHODS
	 =================================*/

	/**
	 * A utility method for setting an integer index controlling widget z-indexes. 
	 */
	public static final void setWidgetIndex(Widget w, Integer index) {
		WidgetLayer.setWidgetIndex(w, index);
	}
	
	/** The x, in the pane's own units, of a pixel across; a plain pane's units are its pixels. */
	public double toPointsX(double pixelX, boolean visible) { return pixelX; }

	/** The point, in the pane's own units, of a pixel; a plain pane's units are its pixels. */
	public Point2D toPoints(Point2D pixel) { return pixel; }

	public static final Integer getWidgetIndex(Widget w) {
		return WidgetLayer.getWidgetIndex(w);
	}
	
	/**
	 * Locate the {@link Widget} object for the specified object.
	 */
	public static final Widget widgetOf(Node n) {
		Widget w = null;
		while(n != null && w == null) {
			// Stops at the first WidgetPane so a node outside any widget never resolves to a
			// widget higher up.
			if(n instanceof Widget) w = (Widget) n;
			else if(n instanceof WidgetPane) break;
			else n = n.getParent();
		}
		return w;
	}
	
	/**
	 * Handles widget pane context menu request action events.
	 */
	private static final class PaneContextMenuHandler implements EventHandler {

		public void onContextMenu(ContextMenuEvent ce) {
			Object source = ce.getSource();
			if(source instanceof WidgetPane) {
				WidgetPane wp = (WidgetPane) source;
				if(wp.getContextMenu() != null) {
					wp.getContextMenu().show(wp, ce.getScreenX(), ce.getScreenY());
					// Consumed only when a menu is shown, so requests with no menu keep
					// propagating.
					ce.consume();
				}
			}
		}
		
		@Override
		public void handle(Event event) { onContextMenu((ContextMenuEvent) event); }
		
	}
	
}
