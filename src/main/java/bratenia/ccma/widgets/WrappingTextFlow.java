package bratenia.ccma.widgets;

import bratenia.ccma.markup.UiScale;

import javafx.scene.Node;
import javafx.scene.text.TextFlow;

/**
 * A text flow that wraps its text: unless a width is given, it asks for no more than a moderate
 * width (30 em), and its height follows the width it gets.
 */
public class WrappingTextFlow extends TextFlow {

    public static final double WRAP_WIDTH = UiScale.scale(30);

    public WrappingTextFlow(Node... children) {
        super(children);
        getStyleClass().add("wrapping-text-flow");
    }

    @Override
    protected double computePrefWidth(double height) {
        return Math.min(super.computePrefWidth(height), WRAP_WIDTH);
    }

    @Override
    protected double computeMinWidth(double height) {
        return Math.min(super.computeMinWidth(height), WRAP_WIDTH);
    }
}
