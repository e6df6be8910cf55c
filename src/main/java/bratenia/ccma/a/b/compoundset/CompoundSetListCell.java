package bratenia.ccma.a.b.compoundset;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.legacyuuid.RefSetItem;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.widgets.ActionIcon;

import java.lang.ref.WeakReference;
import java.util.UUID;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.css.PseudoClass;
import javafx.geometry.Insets;
import javafx.scene.control.ListCell;
import javafx.scene.effect.Blend;
import javafx.scene.effect.BlendMode;
import javafx.scene.effect.Effect;
import javafx.scene.effect.ImageInput;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.util.Duration;

public class CompoundSetListCell extends ListCell {
	/** Padding added to each cell to give some breathing room. */
	private static final double CELL_PADDING = UiScale.scale(0.4);

	/** Fixed size of a cell, including its padding. */
	static final double CELL_WIDTH = UiScale.scale(1.969) + CELL_PADDING * 2;

	/**
	 * An overlay used to paint show an error over a compoundset icon.
	 */
	private static final Image ERROR_OVERLAY = IconLoader.load("/graphics/icons/common/cslist/24x24/error.overlay.png");

	/** Cached effect used to paint show an error over a compoundset icon. */
	private final Effect errorEffect = new Blend(BlendMode.SRC_OVER, null, new ImageInput(ERROR_OVERLAY));

	/** An animation that makes the icon of this cell blink. */
	private final Animation blinkAnimation;

	/**
	 * Listens to changes to the selectedIds.
	 */
	private InvalidationListener listener;

	/** A reusable graphical image. */
	protected final ImageView imageView = new ImageView();

	public CompoundSetListCell() {
		// Set a width to prevent the grid from being resized down.
		this.setPrefWidth(1);

		getStyleClass().add("compoundset-list-cell");

		FadeTransition click = new FadeTransition(Duration.millis(600));

		// This animation makes the icon of this cell blink.
		FadeTransition blink = new FadeTransition(Duration.millis(600));
		blink.setFromValue(1);
		blink.setToValue(0.3);
		blink.setAutoReverse(true);
		// Six cycles with auto-reverse fade out and back three times, 3.6 seconds in all.
		blink.setCycleCount(6);
		blink.setNode(imageView);
		blinkAnimation = blink;

		// Register this cell with its list once the list is known.
		listViewProperty().addListener(new InvalidationListener() {
			@Override public void invalidated(Observable observable) {
				if (getListView() != null) {
					CompoundSetList list = (CompoundSetList) getListView();
					// A weak reference lets clearAll reach this cell without keeping it alive.
					list.cells.add(new WeakReference<>(CompoundSetListCell.this));

					// The reference has been obtained, unregister.
					listViewProperty().removeListener(this);
				}
			}
		});

		// Add padding around the cell content.
		setPadding(new Insets(CELL_PADDING, UiScale.scale(0.583), CELL_PADDING, UiScale.scale(0.75)));
	}

	protected void reset() {
		detachListeners();
	}

	protected String getCellText() {
		return getItem() == null ? "" : ((CompoundSet) getItem()).getName();
	}

	protected String getTooltipText() {
		CompoundSet set = (CompoundSet) getItem();
		String tooltip = set == null ? "" : set.getName();

		// Optionally add a description if one exists, to be displayed in the tooltip.
		String description = getDescription();
		if (description != null) {
			tooltip += "\n" + description;
		}
		return tooltip;
	}

	/**
	 * @return a description of this item for the tooltip, or null if there is none.
	 */
	protected String getDescription() {
		String description = null;
		// The all-sets item is matched by identity.
		if (getItem() == CompoundSet.ALL_SETS) {
			description = CommonMessages.compoundSetAllToolTipText$;
		} else {
			if (getItem() instanceof RefSetItem) {
				RefSetItem set = (RefSetItem) getItem();
				description = CommonMessages.printf(CommonMessages.compoundSetCellRefSetToolTipDesc$, Integer.toString(set.getCount()));
			} else {
				if (((CompoundSet) getItem()).getError() != null) {
					description = ((CompoundSet) getItem()).getError();
				}
			}
		}
		return description;
	}

	/**
	 * Sets the text, tooltip and graphic of this cell.
	 */
	protected void updateCellItem(CompoundSet item, boolean empty) {
		// Clean up.
		detachListeners();

		// Listeners are detached before the item changes so the old item's blink stops.
		super.updateItem(item, empty);

		if (item == null || isEmpty()) {
			setGraphic(null);
			setText(null);
			setTooltip(null);
		} else {
			setTooltip(new ActionIcon(getTooltipText()));

			setText(getCellText());

			if (item.getError() != null) {
				imageView.setEffect(errorEffect);
				Image failIcon = IconLoader.load(item.getIcon(true));
				imageView.setImage(failIcon);
			} else {
				imageView.setEffect(null);
				imageView.setImage(item.getIcon(true));
			}

			setGraphic(imageView);

			// The "bold" pseudo class depends on the database state of this set.
			pseudoClassStateChanged(PseudoClass.getPseudoClass("bold"), !item.isEditable());

			// Listen to changes to the selection in order to add the blinking effect.
			attachListeners();
		}
	}

	/**
	 * Blinks the icon while the ID of this cell's item is among the list's selected IDs,
	 * and listens to changes of those IDs.
	 */
	private void attachListeners() {
		final CompoundSetList p = (CompoundSetList) getListView();

		// Configure a selection listener.
		if (listener == null) {
			// Created once per cell and reused; it reads the current item on each call.
			listener = observable -> {
				if (getItem() != null && p.getSelectedIds().contains(((CompoundSet) getItem()).getUuid())) {
					// A running blink is not restarted by further changes to the IDs.
					if (blinkAnimation.getStatus() == Animation.Status.STOPPED) {
						// On finish, this cell will be deselected.
						final UUID uuid = ((CompoundSet) getItem()).getUuid();
						blinkAnimation.setOnFinished(event -> {
							// The ID is captured so the one removed is the item that blinked, even
							// if the cell is reused.
							p.getSelectedIds().remove(uuid);
						});
						blinkAnimation.playFromStart();
					}
				} else {
					stopAnimation();
				}
			};
		}
		// Run once now so a set already marked starts blinking without waiting for a change.
		listener.invalidated(null);
		p.getSelectedIds().addListener(listener);
	}

	/** Cancels the animation, if it is running. */
	private void stopAnimation() {
		// Do not keep a hard reference to anything.
		blinkAnimation.setOnFinished(null);
		blinkAnimation.stop();

		// Restore the opacity.
		imageView.setOpacity(1);
	}

	/** Removes listerns instated in updateCellItem(). */
	private void detachListeners() {
		stopAnimation();

		// Stop listening to the selected IDs of the list.
		if (this.listener != null) {
			((CompoundSetList) getListView()).getSelectedIds().removeListener(listener);
		}
	}

	@Override
	protected void updateItem(Object item, boolean empty) {
		updateCellItem((CompoundSet) item, empty);
	}
}
