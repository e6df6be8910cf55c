package bratenia.ccma.common.ui.binding;

import bratenia.ccma.cluster.ClusterSelector;
import bratenia.ccma.graph.control.ApplicationContext;
import bratenia.ccma.metacompound.Compound;

import com.google.common.base.Preconditions;

import java.util.Set;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.paint.Color;

/**
 * Connects a module's cluster selection to the compound reference pane: the pane shows the
 * structure of the selected compound's metacompound and highlights the selected clusters (bins)
 * on it; clusters picked on the structure come back through {@link #binsProperty()}.
 */
public abstract class ClusterBinder {
    private final ClusterSelector view = new ClusterSelector();
    private final ObjectProperty<Set<Integer>> bins = new SimpleObjectProperty<>();
    private final ObjectProperty<Color> color = new SimpleObjectProperty<>(Color.BLACK);

    protected ClusterBinder(ApplicationContext context) {
        Preconditions.checkNotNull(context);
        bins.bindBidirectional(view.selectedIdsProperty());
        view.strokeColorProperty().bind(color);
    }

    /** The reference pane this binder drives, for the module's side bar. */
    public final ClusterSelector getView() {
        return view;
    }

    /** The indices of the selected clusters. */
    public final ObjectProperty<Set<Integer>> binsProperty() {
        return bins;
    }

    /** The colour of the selection line, which the highlights take. */
    public final ObjectProperty<Color> colorProperty() {
        return color;
    }

    /** Shows the given metacompound (its names, links and structure) in the reference pane. */
    protected final void setMetaCompound(Compound metaCompound) {
        view.setCompound(metaCompound);
    }

    public void dispose() {
        bins.unbindBidirectional(view.selectedIdsProperty());
        view.strokeColorProperty().unbind();
        view.unload();
    }
}
