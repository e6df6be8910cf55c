/*
 * Keeps a list view in step with the effects stored on the spectral axis. Every item is rebuilt
 * whenever the spectrum, conversion details, working effect or effect history changes. When a
 * placeholder item for preprocessed data sits at the top, view and model indexes differ by one,
 * and toModelIndex and toViewIndex convert between them. A selection made in the view is pushed
 * into the processor settings, and a selected-effect change in the settings is pulled back into
 * the view. Cells show numbered entries, draw the working effect in bold and fade the effects
 * after it.
 */
package bratenia.ccma.histpane;

import bratenia.ccma.analysis.io.cnx.CnxDetails;
import bratenia.ccma.analysis.io.cnx.document.CnxDocumentBase.ChangeKind;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.convert.Spectrum;
import bratenia.ccma.convert.Spectrum.Property;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.effect.Correction;
import bratenia.ccma.effectcommand.EffectDispatchCommand;
import bratenia.ccma.graph.view.GraphState.GraphProperty;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.processor.EffectType;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor.DirtyFlag;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor.EffectSelection;
import bratenia.ccma.sidebar.SidebarState;
import bratenia.ccma.ui.menu.ContextMenuBase;
import bratenia.ccma.widgets.DualListView;
import bratenia.utils.ColorUtil;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.ListCell;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.paint.Color;

/**
 * Lists the effects applied to the current spectrum.
 */
final class EffectListView extends DualListView {
	private final ProcessorController context;
	/**
	 * Listeners are kept in fields so that removeListeners can detach the same instances.
	 */
	private StateListener effectListener;
	private Spectrum.Listener effectHistoryListener;
	private ChangeListener selectionIndexListener;
	private ChangeListener disabledListener;
	private ChangeListener focusListener;
	private InvalidationListener sidebarListener;

	EffectListView(ProcessorController context) {
		Preconditions.checkNotNull(context);
		this.context = context;
		setCellFactory(v -> new EffectListCell());

		ContextMenuBase menu = new ContextMenuBase();
		menu.addActions(
				context.getMenu().editEffectAction,
				context.getMenu().clearEffectAction);
		setContextMenu(menu);

		/* Gaining focus does not select an item. */
		getProperties().put("selectOnFocusGain", false);

		addListeners();
		// Listeners are added before the first rebuild; the initial items come from this call
		// rather than from an event.
		rebuildItems();
	}

	/**
	 * Only detaches the listeners; the items stay in place.
	 */
	public void refresh() {
		removeListeners();
	}

	/*
	 * Registers listeners for processor settings or instance state that when they change, we want to update the list
	 * view.
	 */
	private void addListeners() {
		OverlayLinesProcessor processorSettings = context.getProcessorSettings();

		// The change is compared against each registered key: the first three rebuild the list,
		// while the modulet flag only restyles it.
		effectListener = change -> {
			if(GraphProperty.SPECTRUM.equals(change)) {
				rebuildItems();

			} else if(ChangeKind.CNX_DETAILS.equals(change)) {
				rebuildItems();

			} else if(DirtyFlag.WORKING_EFFECT.equals(change)) {
				rebuildItems();

			} else if(DirtyFlag.MODULET_INSTALLED.equals(change)) {
				updateStyle();

			} else if(DirtyFlag.SELECTED_EFFECT.equals(change)) {
				// The model index from the settings is shifted past a placeholder; a negative
				// result selects nothing and leaves the current selection as it is.
				int idx = toViewIndex(processorSettings.getSelectedIndex());
				if(idx >= 0) {
					getSelectionModel().clearAndSelect(idx);
				}

			} else {
				// one of the sidebar actions
				assert change == SidebarState.Action.RIGHT_SIDEBAR_ITEM ||
						change == SidebarState.Action.LEFT_SIDEBAR_ITEM ||
						change == SidebarState.Action.SHOW_RIGHT_SIDEBAR ||
						change == SidebarState.Action.SHOW_LEFT_SIDEBAR;

				// Any sidebar action clears the selection, which through the selection-index
				// listener sets the settings index to -1.
				getSelectionModel().clearSelection();
			}
		};

		processorSettings.addStateListener(effectListener,
				GraphProperty.SPECTRUM,
				DirtyFlag.MODULET_INSTALLED,
				ChangeKind.CNX_DETAILS,
				DirtyFlag.SELECTED_EFFECT,
				DirtyFlag.WORKING_EFFECT,
				SidebarState.Action.RIGHT_SIDEBAR_ITEM,
				SidebarState.Action.LEFT_SIDEBAR_ITEM,
				SidebarState.Action.SHOW_LEFT_SIDEBAR,
				SidebarState.Action.SHOW_RIGHT_SIDEBAR);

		effectHistoryListener = (spectrum, property) -> rebuildItems();
		processorSettings.getSpectrum().addListener(effectHistoryListener,
				Property.EFFECT_HISTORY);

		// Every change of the view selection is written back as a model index; selecting the
		// placeholder at view 0 writes -1.
		selectionIndexListener = (observable, oldValue, newValue) ->
		processorSettings.setSelectedIndex(toModelIndex(((Number)newValue).intValue()));
		getSelectionModel().selectedIndexProperty().addListener(selectionIndexListener);

		disabledListener = (observable, oldValue, newValue) -> updateStyle();
		disabledProperty().addListener(disabledListener);

		// Selection is cleared whenever the processing panel gains focus.
		focusListener = (observable, oldValue, newValue) -> {
			if((Boolean)newValue) {
				getSelectionModel().clearSelection();
			}
		};
		context.getProcessingPanel().focusedProperty().addListener(focusListener);

		// Selection is cleared whenever the watched active property changes and the context's
		// interaction is not active.
		sidebarListener = (observable) -> {
			if(!context.getInteraction().isActive()) {
				getSelectionModel().clearSelection();
			}
		};
		context.getProcessingPanel().getInteraction().activeProperty().addListener(sidebarListener);
	}

	private void removeListeners() {
		context.getProcessorSettings().removeStateListener(effectListener);
		context.getProcessorSettings().getSpectrum().removeListener(effectHistoryListener);
		getSelectionModel().selectedIndexProperty().removeListener(selectionIndexListener);
		disabledProperty().removeListener(disabledListener);
		context.getProcessingPanel().focusedProperty().removeListener(focusListener);
		context.getProcessingPanel().getInteraction().activeProperty().removeListener(sidebarListener);
	}

	/*
	 * Keeps full opacity while disabled with a modulet installed.
	 */
	private void updateStyle() {
		// Otherwise the inline style is removed, so the normal disabled styling applies.
		setStyle(context.getProcessorSettings().isModuletInstalled() && isDisabled() ? "-fx-opacity: 1.0;" : null);
	}

	/*
	 * Rebuild the entire list from data
	 */
	private void rebuildItems() {
		// Order of building: axis effects in their stored order, then a placeholder inserted at
		// the front, then the working effect appended at the end.
		List<EffectListItem> items = new ArrayList<>();

		SpectralAxis axis = context.getProcessorSettings().getSpectralAxis();
		if(axis != null) {
			for(Correction effect : axis.getEffects()) {
				items.add(new EffectListItem(effect));
			}
		}

		CnxDetails details = context.getProcessorSettings().getCnxDetails();
		if(details != null && details.getConversionFormat().isPreprocessed()) {
			// Inserting at 0 shifts every effect down by one, which is the offset that
			// toModelIndex and toViewIndex account for.
			items.add(0, new EffectListItem(null));
		}

		EffectSelection working = context.getProcessorSettings().getWorkingEffect();
		// A working effect with a negative index is not yet on the axis, so a fresh effect of its
		// type is appended as the last item; a working effect that has an index is already in the
		// list.
		if(working != null && working.getIndex() < 0) {
			items.add(new EffectListItem(EffectType.createEffect(working.getEffect())));
		}

		getItems().setAll(items);
	}

	/**
	 * Example: with a placeholder, view index 2 maps to model 1 and view 0, the placeholder
	 * itself, maps to -1; without a placeholder, indexes pass through unchanged, and -1 stays -1.
	 */
	private int toModelIndex(final int viewIndex) {
		int modelIndex = viewIndex;

		if((modelIndex > -1) && !getItems().isEmpty() && ((EffectListItem)getItems().get(0)).isPlaceholder()) {
			--modelIndex;
		}

		return modelIndex;
	}

	/**
	 * Inverse of toModelIndex: with a placeholder, model 1 becomes view 2; negative indexes are
	 * never shifted.
	 */
	private int toViewIndex(final int modelIndex) {
		int viewIndex = modelIndex;

		if((viewIndex > -1) && !getItems().isEmpty() && ((EffectListItem)getItems().get(0)).isPlaceholder()) {
			++viewIndex;
		}

		return viewIndex;
	}

	/**
	 * Custom ListCell for the items in the HistoryPanel.
	 */
	private class EffectListCell extends ListCell<EffectListItem> {
		/**
		 * A blank image the size of the baseline-correction icon, shown in empty cells so they
		 * reserve the same graphic space as filled ones.
		 */
		private final Image placeholderImage =
				new WritableImage((int)EffectType.BASELINE_CORRECTION.getIcon().getWidth(),
						(int)EffectType.BASELINE_CORRECTION.getIcon().getHeight());

		private final ImageView iconView = new ImageView();
		private String highlightStyle = null;

		private EffectListCell() {
			setGraphicTextGap(UiScale.scale(0.6667));
			setPrefWidth(1.0);

			// A primary-button double-click on a filled cell runs the edit action, but only if the
			// dispatch command reports it as applicable.
			setOnMouseClicked(event -> {
				if(getItem() != null && event.getClickCount() == 2 && event.getButton() == MouseButton.PRIMARY) {
					if(EffectDispatchCommand.isApplicable(context)) {
						context.getMenu().editEffectAction.execute();
					}
				}
			});
		}

		@Override
		protected void updateItem(EffectListItem item, boolean empty) {
			super.updateItem(item, empty);
			updateCell(item, empty);
		}

		protected void updateCell(EffectListItem item, boolean empty) {
			if(item == null || empty) {
				setText(null);
				iconView.setImage(placeholderImage);
				setGraphic(iconView);

			} else {
				// The faded colour is derived once, from the text fill of a cell that is not
				// selected, and is reused for every later render of this cell.
				if(highlightStyle == null && !isSelected()) {
					highlightStyle = "-fx-text-fill: "
							+ ColorUtil.toWebString(ColorUtil.fade(((Color)getTextFill()), .3)) + ";";
				}

				// The displayed number is the view index plus one, so a placeholder at the top
				// counts as entry 1.
				setText(ProcessorMessages.printf(
						ProcessorMessages.effectListCellRendererText$,
						(getIndex() + 1),
						item.description()));

				iconView.setImage(item.getIcon());
				setGraphic(iconView);

				OverlayLinesProcessor processorSettings = context.getProcessorSettings();
				EffectSelection working = processorSettings.getWorkingEffect();
				int workingIndex = -1;
				if(working != null) {
					// A new working effect is the item that rebuildItems appended last, so its
					// position is the list size minus one.
					if(working.getIndex() < 0) {
						workingIndex = getItems().size() - 1;
					} else {
						workingIndex = toViewIndex(working.getIndex());
					}
				}

				// Example: with workingIndex 2, cell 2 is bold, cells 3 and up are faded, and
				// cells 0 and 1 are plain; with no working effect every cell is plain.
				boolean isCurrent = (workingIndex >= 0) && (getIndex() == workingIndex);

				boolean isFuture = (workingIndex >= 0) && (getIndex() > workingIndex);

				setStyle(isCurrent ? "-fx-font-weight: bolder;" : (isFuture ? highlightStyle : null));
				iconView.setOpacity(isFuture ? .3 : 1);
				iconView.setEffect(isFuture ? new ColorAdjust(0.0, -.8, 0.0, -.2) : null);
			}
		}
	}
}
