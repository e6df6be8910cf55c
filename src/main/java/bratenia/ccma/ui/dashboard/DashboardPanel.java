package bratenia.ccma.ui.dashboard;

import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.widgets.StatusLabel;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.BorderPane;

/**
 * A panel of the processor dashboard: its content, and a status line below it for warnings.
 */
public abstract class DashboardPanel extends BorderPane {

    private final StatusLabel statusLabel = new StatusLabel();

    protected DashboardPanel() {
        getStyleClass().add("dashboard-panel");
        BorderPane.setMargin(statusLabel, new Insets(UiScale.em(0.5), UiScale.em(1), UiScale.em(0.5), UiScale.em(1)));
        statusLabel.managedProperty().bind(statusLabel.visibleProperty());
        setBottom(statusLabel);
    }

    protected final void setContent(Node content) {
        setCenter(content);
    }

    public final StatusLabel getStatusLabel() {
        return statusLabel;
    }

    /** Releases the panel; subclasses detach their listeners first. */
    public void dispose() {
        statusLabel.clear();
        setCenter(null);
    }
}
