package bratenia.ccma.modulet;

import bratenia.ccma.markup.UiScale;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.ui.widgets.StatusLabel;
import bratenia.ccma.widgets.ShortcutButton;

import com.google.common.base.Preconditions;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

/**
 * The tab a modulet shows in the processor's side panel while it is installed: the tool's
 * controls above an OK button that accepts the edit and a Cancel button that drops it. Either
 * takes the modulet down.
 *
 * @param <T> the type of the modulet, handed back by {@link #getModel()}
 */
public abstract class BroadeningView<T> extends BorderPane {

    private final Modulet modulet;
    private final Button applyButton = new ShortcutButton(ProcessorMessages.effectTabOKButtonText$);
    private final Button cancelButton = new ShortcutButton(ProcessorMessages.effectTabCancelButtonText$);
    private final StatusLabel statusLabel = new StatusLabel();
    private final EventHandler<ActionEvent> applyHandler;
    private final EventHandler<ActionEvent> cancelHandler;

    protected BroadeningView(Modulet modulet) {
        this.modulet = Preconditions.checkNotNull(modulet);
        applyHandler = event -> {
            modulet.onAccepted(null);
            modulet.uninstall();
        };
        cancelHandler = event -> {
            modulet.onCancelled();
            modulet.uninstall();
        };
        applyButton.addEventHandler(ActionEvent.ACTION, applyHandler);
        cancelButton.addEventHandler(ActionEvent.ACTION, cancelHandler);
        applyButton.setDefaultButton(true);

        final Label helper = new Label(ProcessorMessages.effectTabHelperText$);
        helper.setWrapText(true);
        final Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        final HBox buttons = new HBox(UiScale.scale(0.5), statusLabel, spacer, applyButton, cancelButton);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        setTop(helper);
        setBottom(buttons);
        setPadding(new Insets(UiScale.scale(0.5)));
        BorderPane.setMargin(helper, new Insets(0, 0, UiScale.scale(0.5), 0));
        BorderPane.setMargin(buttons, new Insets(UiScale.scale(0.5), 0, 0, 0));
    }

    /** Shows the tool's controls. */
    protected final void setContent(Node content) {
        setCenter(content);
    }

    public Modulet getModulet() {
        return modulet;
    }

    public Modulet getTab() {
        return modulet;
    }

    /** @return the modulet as its own type */
    @SuppressWarnings("unchecked")
    public T getModel() {
        return (T) modulet;
    }

    /** @return the modulet as its own type, under the name the tool tabs use */
    public T getTool() {
        return getModel();
    }

    public ProcessorController getController() {
        return modulet.getHost();
    }

    public ProcessorController getHost() {
        return modulet.getHost();
    }

    public final Button getApplyButton() {
        return applyButton;
    }

    public final Button getCancelButton() {
        return cancelButton;
    }

    /** @return the label the tool shows its input status in */
    public final StatusLabel getStatusLabel() {
        return statusLabel;
    }

    /** Clears the input status shown by the tab. */
    protected final void clearStatus() {
        statusLabel.clear();
    }

    /** @return whether the target differs from the one the modulet started with, so OK applies a change */
    protected boolean canApply(Object target) {
        return target != null && !target.equals(modulet.getInitialTarget());
    }

    protected boolean isApplicable(Object target) {
        return canApply(target);
    }

    /** Same as {@link #canApply(Object)}. */
    protected boolean isValid(Object target) {
        return canApply(target);
    }

    /** Same as {@link #getApplyButton()}. */
    protected Button getAcceptButton() {
        return applyButton;
    }

    /** Same as {@link #finish()}. */
    public void reset() {
        finish();
    }

    /** Called when the modulet is taken down; subclasses release their listeners and call super. */
    public void finish() {
        detach();
    }

    public void detach() {
        dispose();
    }

    public void dispose() {
        applyButton.removeEventHandler(ActionEvent.ACTION, applyHandler);
        cancelButton.removeEventHandler(ActionEvent.ACTION, cancelHandler);
    }
}
