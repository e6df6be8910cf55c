package bratenia.ccma.a.b.compoundset;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.compoundsets.CompoundSetFactory;
import bratenia.ccma.legacyuuid.CompoundSetListener;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.utils.events.FxThreads;

import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * The CompoundSetComboBox is a normal Java Combo Box that is prepopulated with the names of available
 * Compound Sets, sorted by a comparator. Excluded Compound Sets and those with errors are not shown.
 */
public class CompoundSetComboBox extends ComboBox<CompoundSet> {
	/** Placeholder set shown for an unknown selection. */
	public static final CompoundSet UNKNOWN_SET =
			new CompoundSet(UUID.fromString("10000c44-73ad-480c-b11f-d283cc43e374"), CommonMessages.csComboBoxlUnknownSetName$, false) {
				// The placeholder is never used to test membership.
				@Override public boolean includes(Compound compound) { throw new UnsupportedOperationException(); }
				@Override public Image getIcon(boolean fill) { return IconLoader.load(super.getIcon(fill)); }
			};

	/**
	 * Items that are to be appended.
	 */
	private final ObservableList extraItems = FXCollections.observableArrayList();

	/**
	 * IDs of the items that are to be removed from the Combo Box.
	 */
	private final ObservableList excludedItems = FXCollections.observableArrayList();

	/* Comparator used to sort the contents of the Combo Box. */
	private Comparator comparator = null;

	private CompoundSetListener listener;

	/** Client listener used for change notification. */
	private InvalidationListener refreshListener;

	/**
	 * Default constructor
	 */
	public CompoundSetComboBox() {
		this(new CompoundSetFactory());
	}

	public CompoundSetComboBox(Comparator comparator) {
		Preconditions.checkNotNull(comparator);

		// Enabled before any listener or runLater call below.
		FxThreads.setEnabled(true);

		this.comparator = comparator;

		// Config stuff.
		setEditable(false);
		// The drop-down cells and the button cell are separate ComboCell instances.
		setCellFactory(view -> new ComboCell());

		final ComboCell cell = new ComboCell();
		setButtonCell(cell);

		// Populate the list.
		refreshItems();

		// Prepare for notification.
		registerListeners();

		// Show the unknown set when the button cell displays its text.
		cell.textProperty().addListener((ChangeListener) (value, oldValue, newValue) -> {
			// The button cell shows the placeholder's text when the selection is unknown; it is
			// then redrawn with the placeholder's icon.
			if (UNKNOWN_SET.toString().equals(newValue)) {
				// Deferred because the cell is still being updated while its text changes.
				FxThreads.runLater(() -> cell.updateCellItem(UNKNOWN_SET, false));
			}
		});
	}

	/**
	 * Must be called when the combo box is discarded, or the database keeps notifying it.
	 */
	public void dispose() {
		unregisterListeners();
	}

	/**
	 * Returns the backing list of the IDs of Compound Sets that are excluded from the combo box.
	 */
	public ObservableList getExcludedItems() {
		// The list is live: adding or removing IDs refreshes the items at once.
		return excludedItems;
	}

	/**
	 * Install change listeners on the Database and on the Extra Items.
	 */
	private void registerListeners() {
		listener = new CompoundSetListener() {
			@Override public void setAdded(CompoundSet created, String path) { refreshItems(); }
			@Override public void setRemoved(CompoundSet deleted, String path) { refreshItems(); }
			@Override public void setChanged(CompoundSet updated, String path) { refreshItems(); }
		};
		LibraryDatabase.getSetLibrary().addListener(listener);

		// Refresh whenever the extra or excluded items change.
		refreshListener = observable -> refreshItems();
		extraItems.addListener(refreshListener);
		excludedItems.addListener(refreshListener);
	}

	/**
	 * Removes change listeners instated in registerListeners().
	 */
	private void unregisterListeners() {
		LibraryDatabase.getSetLibrary().removeListener(listener);

		extraItems.removeListener(refreshListener);
		excludedItems.removeListener(refreshListener);
	}

	/**
	 * Update the cached list of Compound Sets, filtering those should not be included.
	 */
	private void refreshItems() {
		// Obtain the item list.
		List list = Lists.newArrayList(LibraryDatabase.getSetLibrary().getAllSets());

		// Append extra items.
		list.addAll(extraItems);

		// Sort the list.
		list.sort(comparator);

		// Filter items that should be included, and set all items.
		Collection tmp = Collections2.filter(list, input -> !excludedItems.contains(((CompoundSet) input).getUuid()) && ((CompoundSet) input).getError() == null);
		// The filter runs after sorting, so the shown order is the comparator order without the
		// excluded or failed sets.
		getItems().setAll(tmp);

		// Select the first item.
		if (getValue() == null && !getItems().isEmpty()) {
			// The first item is selected only when nothing is selected, so a refresh keeps the
			// current choice.
			setValue((CompoundSet) getItems().get(0));
		}
	}

	/**
	 * Cell used in the drop-down list and as the button cell of this combo box.
	 */
	private class ComboCell extends ListCell {
		/** A reusable graphical image. */
		private final ImageView imageView = new ImageView();

		protected void updateCellItem(CompoundSet item, boolean empty) {
			// Cells hold CompoundSet items only; the button cell and the list cells share this
			// path.
			super.updateItem(item, empty);

			if (item == null || empty) {
				setText(null);
				setGraphic(null);
			} else {
				setText(item.getName());

				imageView.setImage(item.getIcon(false));
				setGraphic(imageView);
			}
		}

		@Override public double getBaselineOffset() {
			ContentDisplay display = getContentDisplay();
			// The baseline is measured with text only, so the icon does not shift it, and then the
			// original display is restored.
			setContentDisplay(ContentDisplay.TEXT_ONLY);
			double offset = super.getBaselineOffset();
			setContentDisplay(display);
			return offset;
		}

		@Override
		protected void updateItem(Object item, boolean empty) {
			updateCellItem((CompoundSet) item, empty);
		}
	}
}
