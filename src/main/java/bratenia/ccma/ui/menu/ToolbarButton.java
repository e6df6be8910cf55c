/*
 * Toolbar variant of ShortcutButton that adds its own style class and, unless a tooltip was
 * already set, a tooltip that mirrors the button text plus any accelerator.
 */
package bratenia.ccma.ui.menu;

import bratenia.ccma.action.MenuAction;
import bratenia.ccma.widgets.ActionIcon;
import bratenia.ccma.widgets.ShortcutButton;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCombination;

public class ToolbarButton extends ShortcutButton {

    public ToolbarButton() {
        super();
    }
    
    public ToolbarButton(MenuAction owner) {
        super(owner);
    }
    
    @Override
    protected void init() {
        super.init();
        
        this.setMinWidth(USE_COMPUTED_SIZE);
        getStyleClass().add("toolbar-button");
        
        // A tooltip supplied before init is kept unchanged.
        if(getTooltip() == null) {
            Tooltip tooltip = new ActionIcon();
            // add the shortcut to the tooltip label
            ObservableValue<String> text;
            if(getOwner() != null && getOwner().getAccelerator() != null) {
                final KeyCombination accelerator = getOwner().getAccelerator();
                // The accelerator is read once here and the binding tracks only textProperty, so
                // text "Save" with an accelerator shown as "Ctrl+S" yields "Save   (Ctrl+S)".
                text = Bindings.createStringBinding(() -> textProperty().get() + 
                                                         String.format("   (%s)", accelerator.getDisplayText()), textProperty());
            } else {
                text = textProperty();
            }
            tooltip.textProperty().bind(text);
            
            setTooltip(tooltip);
        }
    }
}
