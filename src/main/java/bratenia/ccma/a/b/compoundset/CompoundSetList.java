package bratenia.ccma.a.b.compoundset;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.compoundsets.CompoundSetCache;
import bratenia.ccma.compoundsets.CompoundSetFactory;
import bratenia.ccma.compoundsets.CompoundSetRef;
import bratenia.ccma.legacyuuid.CompoundSetListener;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.sidebar.SidebarItem;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.widgets.DualListView;
import bratenia.ccma.core.ui.widgets.handlers.KeyEventHandler;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.css.PseudoClass;
import javafx.event.Event;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ListCell;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;
import javafx.util.Callback;

/**
 * The CompoundSetList provides a read-only view of the LibraryDatabase model,
 * while also providing the ability to append extra, custom items.
 */
public abstract class CompoundSetList extends DualListView<CompoundSet> {
	/** Sidebar representing this component, shared across all instances. */
	public static final SidebarItem LIST_SIDEBAR = new SidebarItem(CommonMessages.csListSideBarName$, "cspanel", //$NON-NLS-1$ //$NON-NLS-2$
			IconLoader.load("/graphics/icons/common/cslist/24x24/compoundset.panel.png"), 30); //$NON-NLS-1$

	/**
	 * Vertical padding that increases the preferred height of the border pane around the list.
	 */
	private static final double PANEL_PADDING = UiScale.scale(3.0);

	/** Comparator used to sort the items. */
	private final ObjectProperty sortProperty = new SimpleObjectProperty<Comparator>(new CompoundSetFactory()) {
		// Setting a new comparator re-sorts the current items immediately.
		@Override protected void invalidated() { getItems().sort((Comparator) get()); }
	};

	/** Outermost pane, holding this list within its border pane. */
	private final StackPane wrapper;

	/** Weak references to the cells of this list, reset by clearAll(). */
	final Set cells = new HashSet<>();

	/**
	 * Items that are to be appended.
	 */
	private final ObservableList extraItems = FXCollections.observableArrayList();

	/**
	 * IDs of the Compound Sets whose cells are to blink.
	 */
	private final ObservableSet selectedIds = FXCollections.observableSet(new HashSet());

	/** Listener to database changes. */
	private CompoundSetListener listener;

	/** Listener for external compoundset changes. */
	private CompoundSetRef selectionListener;

	/** Listener for items changes. */
	private InvalidationListener itemsListener;

	/**
	 * A key filter that consumes "shortcut+a" aimed at this list and re-fires a copy of it on the scene.
	 */
	private KeyEventHandler keyFilter;

	/** Default constructor. */
	protected CompoundSetList() {
		// Config stuff.
		getStyleClass().add("compoundset-list");

		// The border pane takes its preferred height from this list, plus padding.
		final StackPane pane = new StackPane(this) {
			@Override protected double computePrefHeight(double width) {
				// Makes the border pane always PANEL_PADDING taller than the list.
				return CompoundSetList.this.computePrefHeight(width) + PANEL_PADDING;
			}
		};
		pane.getStyleClass().add("compoundset-borderpane");

		// Keep the pane at its preferred height.
		pane.setMaxHeight(Double.NEGATIVE_INFINITY);

		wrapper = new StackPane(pane);
		wrapper.getStyleClass().add("compoundset-wrapper");
		wrapper.setAlignment(Pos.TOP_LEFT);

		// Same reasoning; prevents the list from growing vertically unnecessarily large.
		setMaxHeight(Double.NEGATIVE_INFINITY);

		// Mirror the focus of the list on the surrounding panes for styling.
		focusedProperty().addListener((ChangeListener) (value, oldValue, newValue) -> {
			wrapper.pseudoClassStateChanged(PseudoClass.getPseudoClass("focused"), (Boolean) newValue);
			pane.pseudoClassStateChanged(PseudoClass.getPseudoClass("focused"), (Boolean) newValue);
		});

		// Use a fixed cell size.
		fixedCellSizeProperty().set(snapSizeY(CompoundSetListCell.CELL_WIDTH));

		// Prepare for notification.
		registerListeners();

		// Populate the list.
		refreshItems();
	}

	/** Computes the preferred height of this ListView. */
	protected double computePrefHeight(double width) {
		// Every cell has the fixed size, so the height is a count times a size: 4 items at a size
		// of 20 give 80, plus the border and a quarter of the padding.
		double height = getItems().size() * fixedCellSizeProperty().get();

		double border = 2;

		return height + border + PANEL_PADDING / 4;
	}

	/** Clears the contents and removes notification listeners. */
	public void clearAll() {
		// Listeners are removed first so that clearing the extra items does not trigger a refresh.
		unregisterListeners();
		getExtraItems().clear();
		getItems().clear();
		// Cells already collected come back null and are skipped.
		for (WeakReference ref : (Set<WeakReference>) cells) {
			CompoundSetListCell cell = (CompoundSetListCell) ref.get();
			if (cell != null) {
				cell.reset();
			}
		}
	}

	/**
	 * @return the outermost pane, that contains this component and its border pane.
	 */
	public final Node getWrapper() {
		return this.wrapper;
	}

	/**
	 * Finds and returns the Compound Set instance that contains the given ID. Returns null if
	 * no such item exists.
	 */
	public final CompoundSet findItem(UUID uuid) {
		CompoundSet item = null;
		int index = indexOfItem(uuid);
		if (index >= 0) {
			item = (CompoundSet) getItems().get(index);
		}
		return item;
	}

	/** Returns the IDs of the Compound Sets whose cells are to blink. */
	protected final ObservableSet getSelectedIds() {
		return this.selectedIds;
	}

	/**
	 * @return the backing sort property, which indicates which comparator is used to sort the items.
	 */
	protected final ObjectProperty getSortProperty() {
		return sortProperty;
	}

	/**
	 * @return the list of extra items to be appended to the database ones.
	 */
	protected final ObservableList getExtraItems() {
		return extraItems;
	}

	/**
	 * Finds and returns the index of the Compound Set instance that contains the given ID. Returns
	 * -1 if no such item exists.
	 */
	protected final int indexOfItem(UUID uuid) {
		// A null ID is rejected rather than compared.
		Preconditions.checkNotNull(uuid);

		int index = -1;
		// Linear search; the first item with the ID wins, and IDs are unique after a refresh.
		for (int i = 0; i < getItems().size(); i++) {
			CompoundSet set = (CompoundSet) getItems().get(i);
			if (set.getUuid().equals(uuid)) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Update the cached list of Compound Sets.
	 */
	protected void refreshItems() {
		// Obtain the item list.
		List list = Lists.newArrayList(LibraryDatabase.getSetLibrary().getAllSets());

		// Append extra items.
		list.addAll(extraItems);

		// Sort the list.
		list.sort((Comparator) sortProperty.get());

		// Sanity check: the IDs must be unique.
		Set compoundSetIds = Sets.newHashSet(((List<CompoundSet>) list).stream().map(CompoundSet::getUuid).iterator());
        // Fails when a database set and an extra item share an ID, leaving the old items shown.
        Preconditions.checkState(compoundSetIds.size() == list.size());

		// Set all items.
		getItems().setAll(list);
	}

	/** Returns a set of compoundset IDs for each compoundset instance in the given set. */
	protected final Set toIds(Set sets) {
		Preconditions.checkNotNull(sets);
		Set ids = Sets.newHashSet();
		for (CompoundSet set : (Set<CompoundSet>) sets) {
			ids.add(set.getUuid());
		}
		return ids;
	}

	/**
	 * Install change listeners on the Database and on the Extra Items.
	 */
	private void registerListeners() {
		// Check the cell factory once the component has been added to a parent.
		this.wrapper.parentProperty().addListener(new InvalidationListener() {
			@Override public void invalidated(Observable value) {

				Callback cellFactory = getCellFactory();
				// Checked only once the wrapper gets a parent, so the cell factory can be set
				// after construction.
				Preconditions.checkNotNull(cellFactory, "This list is designed to work with CompoundSetListCells. Make sure to install a cell factory that works with that class.");

				// One test cell is created just to check its type.
				ListCell test = (ListCell) cellFactory.call(CompoundSetList.this);
				Preconditions.checkState(test instanceof CompoundSetListCell, "This list is designed to work with CompoundSetListCells. Make sure to install a cell factory that works with that class.");

				// Unregister the listener.
				CompoundSetList.this.wrapper.parentProperty().removeListener(this);
			}
		});

		// Refresh whenever the extra items change.
		itemsListener = observable -> refreshItems();
		extraItems.addListener(itemsListener);

		// Refresh the list of items whenever a Compound Set is created, deleted or modified.
		listener = new CompoundSetListener() {
			@Override public void setAdded(CompoundSet created, String path) {
				refreshItems();
				// A new set is marked to blink; refreshing first lets its cell exist before the ID
				// is added.
				selectedIds.add(created.getUuid());
			}

			@Override public void setRemoved(CompoundSet deleted, String path) {
				refreshItems();
				// A deleted set is no longer marked to blink.
				selectedIds.remove(deleted.getUuid());
			}

			@Override public void setChanged(CompoundSet updated, String path) { refreshItems(); }
		};
		LibraryDatabase.getSetLibrary().addListener(listener);

		// Handle external selection changes.
		selectionListener = sets -> getSelectedIds().addAll(toIds(sets));
		CompoundSetCache.register(selectionListener);

		// A key event filter for CTRL/CMND + A.
		this.keyFilter = eventArg -> {
			KeyEvent event = (KeyEvent) eventArg;
			// Only events aimed at this list itself are redirected, not those for its children.
			if (event.getTarget() == this) {
				String key = "shortcut+a";
				KeyCombination combo = KeyCombination.valueOf(key);
				if (combo.match(event)) {
					event.consume();

					// Re-fire a copy of the event on the scene.
					KeyEvent copy = event.copyFor(this, getScene());
					// The copy goes to the scene so a handler there sees the shortcut instead of
					// the list selecting all.
					Event.fireEvent(getScene(), copy);
				}
			}
		};
		this.addEventFilter(KeyEvent.KEY_PRESSED, keyFilter);
	}

	/**
	 * Removes change listeners instated in registerListeners().
	 */
	private void unregisterListeners() {
		extraItems.removeListener(itemsListener);

		// Unregister from change notification regarding Compound Sets in the database.
		LibraryDatabase.getSetLibrary().removeListener(listener);

		// Unregister from external selection changes.
		CompoundSetCache.unregister(selectionListener);

		// Remove the key notifier.
		this.removeEventFilter(KeyEvent.KEY_PRESSED, keyFilter);
	}
}
