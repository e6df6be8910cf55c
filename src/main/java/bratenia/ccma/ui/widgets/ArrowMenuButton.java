/*
 * Builds a transparent, text-free button whose graphic is a CSS-styled arrow, and clicking it pops
 * up a context menu below the button. The arrow gets a drop shadow only while the pointer hovers
 * or the menu is open.
 */
package bratenia.ccma.ui.widgets;

import bratenia.ccma.common.IconLoader;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.menu.ContextMenuBase;
import bratenia.ccma.widgets.ShortcutButton;

import javafx.beans.binding.Bindings;
import javafx.geometry.Insets;
import javafx.geometry.Side;
import javafx.scene.effect.Effect;
import javafx.scene.layout.StackPane;

public class ArrowMenuButton extends ShortcutButton {

    /**
     * The menu is created with the button, and both getters return this same instance, so callers
     * add their items to it.
     */
    private ContextMenuBase menu = new ContextMenuBase();

    public ArrowMenuButton() {
        StackPane symbol = new StackPane();
        symbol.getStyleClass().add("menu-arrow-icon");
        setGraphic(symbol);
        setMinWidth(Double.NEGATIVE_INFINITY);
        setPadding(new Insets(UiScale.scale(0.3), UiScale.scale(0.5), UiScale.scale(0.3),
                        UiScale.scale(0.5)));
        setStyle("-fx-background-color: transparent;");
        setOnAction(e -> {
            menu.show(this, Side.BOTTOM, UiScale.scale(0.5), 0);
        });
        final Effect shadow = IconLoader.shadowEffect();
        // Recomputed on hover or menu-showing changes; returning null removes the effect once
        // neither holds.
        symbol.effectProperty().bind(Bindings.createObjectBinding(() -> {
            return !isHover() && !menu.isShowing() ? null : shadow;
        }, hoverProperty(), menu.showingProperty()));
    }

    
    
    public final ContextMenuBase getDropDownMenu() {
        return menu;
    }

    public final ContextMenuBase getMenu() {
        return menu;
    }
}
