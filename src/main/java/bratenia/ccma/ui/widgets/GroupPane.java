/*
 * Wraps one child node in an inner pane styled as a border and overlays an optional title label at
 * its top-left, like a titled group box. The inner pane follows this pane's alignment and minimum
 * width, and its padding comes from a group-padding property that substitutes a default for null.
 * The label is shifted up by half its height and nudged right. It paints the background colour
 * only below 0.62em from its top, so its lower part masks the inner pane's top edge behind the
 * text.
 */
package bratenia.ccma.ui.widgets;

import bratenia.ccma.markup.UiScale;
import bratenia.ccma.app.ui.widgets.properties.ValidatedObjectProperty;
import bratenia.utils.StringUtils2;

import com.google.common.base.Preconditions;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;

public class GroupPane extends StackPane {
	/**
	 * A scaled 1.5 on every side; used at creation and whenever null is set.
	 */
	private static final Insets DEFAULT_PADDING = new Insets(UiScale.scale(1.5));

	private ObjectProperty groupPaddingValue;
	private StringProperty labelText = new SimpleStringProperty();

	public GroupPane(Node child) {
		this(null, child);
	}

	public GroupPane(String text, Node child) {
		Preconditions.checkNotNull(child);

		// NEGATIVE_INFINITY means USE_PREF_SIZE, so the group never grows past its preferred size.
		setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
		getStyleClass().add("group-pane");

		StackPane stackPane = new StackPane(child);
		stackPane.getStyleClass().add("border-pane");
		stackPane.alignmentProperty().bind(alignmentProperty());

		labelText.set(text);

		// The padding property is created lazily by this first call.
		stackPane.paddingProperty().bind(groupPaddingProperty());
		
		stackPane.minWidthProperty().bind(minWidthProperty());
		getChildren().add(stackPane);

		setAlignment(Pos.TOP_LEFT);

		Label titleLabel = new Label();
		titleLabel.textProperty().bind(labelText);
		// Hidden while the text is null or blank, so no empty patch masks the top edge.
		titleLabel.visibleProperty().bind(new BooleanBinding() {
			{
				super.bind(titleLabel.textProperty());
			}

			protected boolean computeValue() {
				return !StringUtils2.isBlank(titleLabel.getText());
			}
		});
		titleLabel.setMinWidth(0);
		titleLabel.setPadding(new Insets(0, UiScale.scale(0.25), 0, UiScale.scale(0.25)));
		setAlignment(titleLabel, Pos.TOP_LEFT);
		titleLabel.setTranslateX(UiScale.scale(0.5));
		// translateY is 0 minus half the height, e.g. a 20-pixel label moves up 10 pixels to
		// straddle the top edge.
		titleLabel.translateYProperty().bind(Bindings.subtract(0,
				Bindings.divide(titleLabel.heightProperty(), 2)));
		titleLabel.setStyle("-fx-background-color: -fx-background;" +
		        "-fx-background-insets: 0.62em 0 0 0;");
		setPadding(new Insets(UiScale.scale(0.62), 0, 0, 0));
		getChildren().add(titleLabel);
	}

	@Override
	public ObservableList getChildren() {
		return super.getChildren();
	}

	public final ObjectProperty groupPaddingProperty() {
		if (groupPaddingValue == null) {
			groupPaddingValue = new ValidatedObjectProperty() {
				{
					validate(DEFAULT_PADDING);
				}

				// Null is replaced by DEFAULT_PADDING, so neither the property nor the bound inner
				// padding ever holds null.
				public void validate(Insets value) {
					if (value == null) {
						value = DEFAULT_PADDING;
					}
					super.set(value);
				}

				// Every set goes through validate; the cast requires an Insets or null.
				@Override
				public void set(Object value) {
					validate((Insets) value);
				}
			};
		}
		return groupPaddingValue;
	}

	public final void setGroupPadding(Insets padding) {
		groupPaddingProperty().set(padding);
	}

	public final Insets currentPadding() {
		return (Insets) groupPaddingProperty().get();
	}

	public final void setLabelText(String text) {
		labelText.set(text);
	}
}
