package bratenia.ccma.ui.menu;

import javafx.beans.InvalidationListener;
import javafx.event.ActionEvent;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * A menu of a menu bar or a submenu; a top-level one logs the actions fired by its items.
 */
public class ExtendedMenu extends Menu {

    public ExtendedMenu() {
        this("");
    }

    public ExtendedMenu(String text) {
        super(text);
        addEventHandler(ActionEvent.ACTION, e -> {
            if (getParentMenu() == null && !(getParentPopup() instanceof ContextMenuBase)
                    && e.getTarget() instanceof MenuItem && !(e.getTarget() instanceof Menu)) {
                MenuActionLogger.logMenuAction((MenuItem) e.getTarget());
            }
        });
    }

    private final InvalidationListener emptyListener = o -> setDisable(getItems().isEmpty());
    private boolean compact = false;

    /** A compact menu is disabled while it has no items. */
    public final void setCompact(boolean compact) {
        if (this.compact == compact) return;
        this.compact = compact;
        if (compact) {
            getItems().addListener(emptyListener);
            setDisable(getItems().isEmpty());
        } else {
            getItems().removeListener(emptyListener);
            setDisable(false);
        }
    }

    /** A dynamic menu rebuilds its items as they change; like a compact one, it is disabled while empty. */
    public final void setDynamic(boolean dynamic) {
        setCompact(dynamic);
    }

    public final boolean isCompact() {
        return compact;
    }

    public ExtendedMenu(String text, Image icon) {
        this(text);
        if (icon != null) setGraphic(new ImageView(icon));
    }

    public ExtendedMenu(String text, javafx.scene.Node graphic) {
        this(text);
        setGraphic(graphic);
    }
}
