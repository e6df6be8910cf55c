package bratenia.ccma.ui.scene;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import bratenia.utils.events.FxThreads;

import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;
import javafx.scene.Node;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * The stage every window and dialog of the program uses. It keeps track of the open stages (in
 * the order they opened; the first one is the main stage) and of the one the user worked in
 * last, which serves as the default owner of new dialogs.
 */
public class DialogStage extends Stage {

    private static final ObservableSet<DialogStage> stages = FXCollections.observableSet(new LinkedHashSet<>());
    private static DialogStage lastActive = null;

    private final BusyPane busyPane = new BusyPane();
    private Node header = null;
    private Node content = null;
    private double dragOffsetX, dragOffsetY;

    public DialogStage() {
        this(StageStyle.DECORATED);
    }

    public DialogStage(StageStyle style) {
        super(style);
        setScene(new ModifierTrackingScene(busyPane));
        addEventHandler(WindowEvent.WINDOW_SHOWN, e -> stages.add(this));
        addEventHandler(WindowEvent.WINDOW_HIDDEN, e -> onClose());
        focusedProperty().addListener((o, wasFocused, focused) -> {
            if (focused) lastActive = this;
        });
    }

    /** The root of the scene: it holds the content and shows the busy state over it. */
    public final BusyPane getBusyPane() {
        return busyPane;
    }

    public final BusyPane getContentPane() {
        return busyPane;
    }

    public final BusyPane getDecorator() {
        return busyPane;
    }

    public final BusyPane getContentContainer() {
        return busyPane;
    }

    public final BusyPane getFrame() {
        return busyPane;
    }

    /** The window's body; ButtonDialog gives it the move cursor and double-click maximising. */
    public final Node getContent() {
        return content;
    }

    /**
     * Sets the window's body. A node not yet in a layout becomes the busy pane's content; one that
     * already sits in a layout (the About dialog's splash image) stays there and is only marked.
     */
    public final void setContent(Node content) {
        this.content = content;
        if (content == null || content.getParent() == null) busyPane.setContent(content);
    }

    public final Node getHeader() {
        return header;
    }

    /** Sets the header by which the user drags the window (undecorated windows have no title bar). */
    public final void setHeader(Node header) {
        if (this.header != null) {
            this.header.setOnMousePressed(null);
            this.header.setOnMouseDragged(null);
        }
        this.header = header;
        if (header != null) {
            header.setOnMousePressed(e -> {
                dragOffsetX = e.getScreenX() - getX();
                dragOffsetY = e.getScreenY() - getY();
            });
            header.setOnMouseDragged(e -> {
                setX(e.getScreenX() - dragOffsetX);
                setY(e.getScreenY() - dragOffsetY);
            });
        }
    }

    public final void setDragHandle(Node handle) {
        setHeader(handle);
    }

    /** Shows the stage and waits until it is hidden; from another thread it does so on the FX thread. */
    @Override
    public void showAndWait() {
        FxThreads.runOnFx(super::showAndWait);
    }

    /** Called when the stage has been closed; subclasses release what they hold, then call this. */
    public void onClose() {
        stages.remove(this);
        if (lastActive == this) lastActive = null;
    }

    /** Closes the stage if it is open and forgets it. */
    public void dispose() {
        if (isShowing()) hide();
        else onClose();
    }

    /** The open stages, in the order they were opened. */
    public static ObservableSet<DialogStage> getStages() {
        return stages;
    }

    public static List<DialogStage> getOpenStages() {
        return new ArrayList<>(stages);
    }

    /** The first stage opened that is still open, or null. */
    public static DialogStage getMainStage() {
        return stages.isEmpty() ? null : stages.iterator().next();
    }

    /** The open stage that has the focus, or null. */
    public static DialogStage getCurrent() {
        for (DialogStage s : stages) {
            if (s.isFocused()) return s;
        }
        return null;
    }

    /** The focused stage, else the one focused last, else the main stage. */
    public static DialogStage getActiveStage() {
        DialogStage s = getCurrent();
        if (s == null && lastActive != null && lastActive.isShowing()) s = lastActive;
        return s == null ? getMainStage() : s;
    }

    public static Window getDefaultOwner() {
        return getActiveStage();
    }

    /** True if a modal stage other than the given window is open and blocks input to it. */
    public static boolean isBlocked(Window window) {
        for (DialogStage s : stages) {
            if (s == window || !s.isShowing() || s.getModality() == Modality.NONE) continue;
            if (s.getModality() == Modality.APPLICATION_MODAL) return true;
            for (Window w = s.getOwner(); w != null; w = w instanceof Stage ? ((Stage) w).getOwner() : null) {
                if (w == window) return true;
            }
        }
        return false;
    }
}
