package bratenia.ccma.widget;

import bratenia.utils.StringUtils2;
import bratenia.utils.events.FlagBinding;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseEvent;

/**
 * Base node for objects which can occupy {@link WidgetPane}s.
 */
public class Widget extends Group {

	/** The hand cursor shared by widgets. */
	public static final Cursor handCursor = Cursor.HAND;
	
	/** The handler to open widget context menus. */
	private static final EventHandler contextMenuHandler = new WidgetContextMenuHandler();
	
	/** The {@link WidgetPane} which is the nearest ancestor of the widget. */
	private final ReadOnlyObjectWrapper parentPane = new ReadOnlyObjectWrapper();
	
	/** The {@link ContextMenu} to show if the {@link Widget} is right-clicked. */
	private ObjectProperty contextMenu = null;
	
	/** The blocked flag of this {@link Widget}. */
	private BooleanProperty blocked = new SimpleBooleanProperty(false);
	
	/** Property of widget visibility based on installed filters. */
	private final FilterFlag filters = new FilterFlag();
	
	private ListChangeListener childrenListener;
	
	public Widget() {
		this(new Node[] {});
	}
	
	public Widget(Node... nodes) {
		super(nodes);
		getStyleClass().add("widget");
		// Widgets are unmanaged and mouse-transparent by default, so the parent layout neither
		// sizes nor positions them and they do not take clicks.
		setAutoSizeChildren(false);
		setManaged(false);
		setMouseTransparent(true);
		install();
	}
	
	/**
	 * Reset the widget.
	 */
	public void reset() {
		setContextMenu((ContextMenu) null);
		getChildren().clear();
		uninstall();
	}
	
	/**
	 * Prepare the widget.
	 */
	private void install() {
		// update parent pane
		parentPane.bind(new ObjectBinding() {
			{ super.bind(parentProperty()); }
			
			// Walks up the scene graph to the nearest WidgetPane ancestor; null if there is none.
			protected WidgetPane findPane() {
				Parent p = getParent();
				while(p != null && !(p instanceof WidgetPane)) p = p.getParent();
				return (WidgetPane) p;
			}
			
			@Override
			protected Object computeValue() { return findPane(); }
		});
		
		childrenListener = c -> {
			List<Node> rejected = new ArrayList<>();
			while(c.next()) {
				c.getAddedSubList().forEach(n -> {
			    	// Widget children must be plain nodes: an added Widget, WidgetPane or Control
			    	// is not styled, is removed again and is reported with an exception.
			    	if(n instanceof Widget || n instanceof WidgetPane || n instanceof Control) {
			    		rejected.add((Node) n);
			    		return;
			    	}
			    	((Node) n).getStyleClass().add("widget");
			    });
			    // The "widget" style class is kept only while a node is a child of this widget.
			    c.getRemoved().forEach(n -> ((Node) n).getStyleClass().remove("widget"));
			}
			if(!rejected.isEmpty()) {
				getChildren().removeListener(childrenListener);
				getChildren().removeAll(rejected);
				getChildren().addListener(childrenListener);
				throw new IllegalArgumentException();
			}
		};
		
		getChildren().addListener(childrenListener);
		
		addEventHandler(ContextMenuEvent.CONTEXT_MENU_REQUESTED, contextMenuHandler);
		
		// Visibility is bound to the filter flag, so setVisible would fail while bound; hide
		// widgets through setFilter instead.
		visibleProperty().bind(filters.not());
		
	}
	
	/**
	 * Uninstall this widget.
	 */
	private void uninstall() {
		parentPane.unbind();
		getChildren().removeListener(childrenListener);
		removeEventHandler(ContextMenuEvent.CONTEXT_MENU_REQUESTED, contextMenuHandler);
		visibleProperty().unbind();
	}
	
	/**
	 * Get a reference to the nearest {@link WidgetPane} which contains this widget.
	 */
	public final ReadOnlyProperty parentPaneProperty() { return parentPane.getReadOnlyProperty(); }
	public final WidgetPane getParentPane() { 
		return (WidgetPane) parentPane.get(); 
	}
	
	/**
	 * Get/Set the {@link ContextMenu} for this {@link Widget}.
	 */
	public final ObjectProperty contextMenuProperty() { 
		if(contextMenu == null) contextMenu = new SimpleObjectProperty();
		return contextMenu;
	}
	public final void setContextMenu(ContextMenu contextMenu) { 
		contextMenuProperty().setValue(contextMenu); 
	}
	public final ContextMenu getContextMenu() { 
		// Returns null without creating the lazy property when no context menu was ever set.
		return contextMenu == null ? null : (ContextMenu) contextMenuProperty().getValue(); 
	}
	
	/**
	 * Get/Set the block flag on this {@link Widget}.
	 */
	public final BooleanProperty blockedProperty() { return blocked; }
	public final boolean isBlocked() { return blockedProperty().get(); }
	public final void setBlocked(boolean blocked) { blockedProperty().set(blocked); }
	
	/**
	 * Retarget the provided {@link MouseEvent} to the content group of the parent {@link WidgetPane}. 
	 */
	public final MouseEvent retarget(MouseEvent e) {
		Node n = getParentPane();
		// Without a parent pane the copy gets a null target.
		Group contentGroup = n == null ? null : (Group) n.lookup("#content-group");
		return e.copyFor(e.getSource(), contentGroup);
	}
	
	/**
	 * Set or clear a filter flag on this {@link Widget}, identified by the given key.
	 * The widget is hidden while any filter flag is set.
	 * @param flag
	 * @param key
	 */
	public final void setFilter(boolean flag, String key) {
		// Keys must be non-empty; each distinct key is an independent flag, and the widget stays
		// hidden until every key is cleared.
		Preconditions.checkArgument(!StringUtils2.isEmpty(key));
		filters.applyFilter(key, flag);
	}
	
	/**
	 * Implement this method to provide any additional children nodes associated with this
	 * {@link Widget}; none by default.
	 */
	public List<Node> getExtraNodes() { return ImmutableList.of(); }

	@Override
	public String toString() {
		String s = getClass().getSimpleName();
		return "[Widget: " + (StringUtils2.isEmpty(s) ? "<Anonymous Class>" : s) + "]";
	}
	
	/**
	 * Handles Widget context menu request action events.
	 */
	private static final class WidgetContextMenuHandler implements EventHandler {

		public void onContextMenu(ContextMenuEvent ce) {
			Object source = ce.getSource();
			if(source instanceof Widget) {
				Widget w = (Widget) source;
				if(w.getContextMenu() != null) {
					w.getContextMenu().show(w, ce.getScreenX(), ce.getScreenY());
				}
				// Consumed even when no menu is set, so the request never bubbles up to the pane's
				// own context menu.
				ce.consume();
			}
		}
		
		@Override
		public void handle(Event event) { onContextMenu((ContextMenuEvent) event); }
		
	}
	
	/** Simple way of aggregating the logic applied to the {@link Widget}'s filter property. */
	private static final class FilterFlag extends SimpleBooleanProperty {
		private final FlagBinding flagSetter;
		
		private FilterFlag() {
			super();
			flagSetter = new FlagBinding() {
				@Override
				public void onChanged(boolean val) { FilterFlag.this.setValue(val); }
			};
			// Starts from the binding's current state rather than assuming no flags are set.
			setValue(flagSetter.isSet());
		}
		
		public final void applyFilter(String key, boolean flag) {
			if(flag) flagSetter.add(key);
			else flagSetter.remove(key);
		}
		
	}
	
}
