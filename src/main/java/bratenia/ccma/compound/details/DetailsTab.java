/*
 * Base class for the dialog's tab pages. It holds the owning dialog, gives subclasses the dialog's
 * working copy, and provides a description pane that shows help text for the focused control.
 * Subclasses register controls with registerDescription. One shared focus listener looks up the
 * current focus owner, or its enclosing RangeField2, in the description map and shows or hides the
 * pane. The dialog drives subclasses through loadFromModel, saveToModel, getStatus and hasChanges.
 */
package bratenia.ccma.compound.details;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.markup.Markup;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.widgets.GroupPane;
import bratenia.ccma.ui.widgets.StatusLabel.StatusMessage;
import bratenia.ccma.widgets.WrappingTextFlow;
import bratenia.ccma.ui.field.RangeField2;
import bratenia.utils.StringUtils2;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.text.TextFlow;

abstract class DetailsTab extends StackPane {

	private final CompoundDialog owner;

	/**
	 * Maps each registered control to its description; reset also uses its keys to find the
	 * listeners to remove.
	 */
	private final Map<Node, String> nodeDescriptions = Maps.newHashMap();

	private final TextFlow descriptionFlow = new WrappingTextFlow();

	private final Pane descriptionPane = new StackPane();

	/**
	 * Created on the first registration and shared by every registered control.
	 */
	private ChangeListener focusListener;

	protected DetailsTab(CompoundDialog owner) {
		Preconditions.checkArgument(owner != null);
		this.owner = owner;
		initDescriptionPane();
	}

	protected abstract String getTitle();

	public void reset() {
		// Listeners must be removed before the map is cleared, because removeFocusListeners walks
		// the map's keys to find them.
		removeFocusListeners();
		nodeDescriptions.clear();
	}

	private void removeFocusListeners() {
		for (Node n : nodeDescriptions.keySet()) {
			// For a RangeField2, focus lands on an inner child, so its child-focused property
			// carries the listener instead of its own focus property.
			if (n instanceof RangeField2) {
				((RangeField2) n).childFocusedProperty().removeListener(focusListener);
			} else {
				n.focusedProperty().removeListener(focusListener);
			}
		}
	}

	private void initDescriptionPane() {
		GroupPane gp = new GroupPane(descriptionFlow);
		gp.setMaxWidth(Double.POSITIVE_INFINITY);
		StackPane pane = (StackPane) descriptionPane;
		pane.getChildren().setAll(gp);
		pane.setAlignment(Pos.CENTER);
		setPrefSize(UiScale.scale(40), UiScale.scale(35));
		setPadding(new Insets(UiScale.scale(2), UiScale.scale(2), UiScale.scale(2), UiScale.scale(2)));
	}

	protected Compound getCompoundDetails() {
		return owner.getWorkingCopy();
	}

	protected CompoundDialog getDialog() {
		return owner;
	}

	protected Pane getDescriptionPane() {
		return descriptionPane;
	}

	protected void registerDescription(Node node, String description) {
		// A null node, or a null or empty description, is rejected with IllegalArgumentException.
		if (node == null || StringUtils2.isNullOrEmpty(description)) {
			throw new IllegalArgumentException();
		}
		nodeDescriptions.put(node, description);
		if (focusListener == null) {
			focusListener = (s, o, n) -> {
				// The listener ignores which property changed and reads the scene's current focus
				// owner. Walking up the parents makes focus inside a RangeField2 resolve to that
				// field. A focus owner with no description hides the pane.
				Node source = getScene().getFocusOwner();
				Node parent = source == null ? null : source.getParent();
				while (parent != null) {
					if (parent instanceof RangeField2) {
						source = parent;
						break;
					}
					parent = parent.getParent();
				}
				String message = nodeDescriptions.get(source);
				descriptionPane.setVisible(message != null);
				if (message != null) {
					descriptionFlow.getChildren().setAll(Markup.toTextNodes(message));
				}
			};
			// The pane stays hidden until a registered control gains focus.
			descriptionPane.setVisible(false);
		}
		if (node instanceof RangeField2) {
			((RangeField2) node).childFocusedProperty().addListener(focusListener);
		} else {
			node.focusedProperty().addListener(focusListener);
		}
	}

	protected abstract boolean hasChanges(Compound compound);

	protected abstract StatusMessage getStatus();

	protected abstract void saveToModel();

	protected abstract void loadFromModel();

}
