/*
 * Keeps a most-recent-first list of up to ten compounds that were selected alone, and shows it as
 * menu items. A listener on the overlay lines' selected-compounds event passes the single compound
 * to remember after each change. remember moves that compound to the front, trims the list and
 * rebuilds the items. Each item selects its compound again, and dispose detaches the listener.
 */
package bratenia.ccma.profiler;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.overlaylines.OverlayLines;
import bratenia.ccma.ui.menu.ExtendedMenu;

import com.google.common.collect.ImmutableSet;

import java.util.LinkedList;

import javafx.scene.control.MenuItem;

/**
 * The compounds selected last (one at a time), most recent first; picking one selects it again.
 */
final class RecentCompoundsMenu extends ExtendedMenu {
    /** How many compounds the menu remembers. */
    static final int SIZE = 10;

    private final ProfilerApplication context;
    private final LinkedList<Compound> recent = new LinkedList<>();
    private final StateListener selectionListener;

    RecentCompoundsMenu(ProfilerApplication context) {
        super(Messages.recentCompoundsMenuName$);
        this.context = context;
        selectionListener = change -> remember(context.getOverlayLines().getSingleCompound());
        context.getOverlayLines().addListener(selectionListener, OverlayLines.ChangeEvent.SELECTED_COMPOUNDS_PR);
        rebuild();
    }

    private void remember(Compound compound) {
        if (compound != null) {
            // Removing before adding keeps each compound once: picking B from [A, B, C] gives [B,
            // A, C], not [B, A, B, C].
            recent.remove(compound);
            recent.addFirst(compound);
            // Only one compound is added per call, so at most the eleventh entry is dropped.
            while (recent.size() > SIZE) {
                recent.removeLast();
            }
            rebuild();
        }
    }

    private void rebuild() {
        getItems().clear();
        for (Compound compound : recent) {
            MenuItem item = new MenuItem(compound.getName());
            item.setOnAction(event -> context.getOverlayLines().setSelectedCompounds(ImmutableSet.of(compound)));
            getItems().add(item);
        }
        // The list starts empty, so the menu is disabled until a compound is remembered.
        setDisable(recent.isEmpty());
    }

    void dispose() {
        context.getOverlayLines().removeListener(selectionListener);
        getItems().clear();
    }
}
