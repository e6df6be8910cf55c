/*
 * Base class for modal dialogs: a subclass supplies the main content through buildContent, and
 * buttons are registered with a ButtonPosition that decides both where they sit in the button bar
 * and what a press does. show builds a transparent DialogStage through FxThreads.runOnFx, logs a
 * description, blocks in showAndWait until close hides the stage, then resets and logs the result.
 * Each registered button's ACTION handler logs the press and routes it to onButtonPressed; OK
 * closes as accepted and CANCEL closes as cancelled. Window close requests are consumed, and while
 * the stage is resizable a scene-wide mouse filter drives the edge-resize cursors and resizing.
 */
package bratenia.ccma.ui.dialog;

import bratenia.ccma.dialog.DialogHeader;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.ui.scene.BusyPane;
import bratenia.ccma.ui.scene.DialogStage;
import bratenia.ccma.ui.scene.ModifierTrackingScene;
import bratenia.ccma.ui.widgets.StatusLabel;
import bratenia.ccma.widgets.ActionIcon;
import bratenia.ccma.widgets.ShortcutButton;
import bratenia.ccma.app.ui.fx.event.DialogEventFilter;
import bratenia.utils.Platform2;
import bratenia.utils.events.FxThreads;
import bratenia.utils.log.Log;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ChangeListener;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import static bratenia.ccma.messages.CommonMessages.buttonDialogCancelButtonText$;
import static bratenia.ccma.messages.CommonMessages.buttonDialogOKButtonText$;
import static bratenia.utils.StringUtils2.banner;
import static bratenia.utils.StringUtils2.isBlank;
import static bratenia.utils.StringUtils2.wrap;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Lists.newLinkedList;
import static java.lang.Math.abs;
import static javafx.event.ActionEvent.ACTION;
import static javafx.scene.input.MouseEvent.MOUSE_CLICKED;
import static javafx.scene.input.MouseEvent.MOUSE_DRAGGED;
import static javafx.scene.input.MouseEvent.MOUSE_MOVED;
import static javafx.scene.input.MouseEvent.MOUSE_PRESSED;
import static javafx.scene.input.MouseEvent.MOUSE_RELEASED;
import static javafx.stage.Modality.APPLICATION_MODAL;
import static javafx.stage.Modality.WINDOW_MODAL;
import static javafx.stage.WindowEvent.WINDOW_CLOSE_REQUEST;

/**
 * Base class for any dialogs that utilize button action dispatching.
 *
 */
public abstract class ButtonDialog
{
    /**
     * The base title for all dialogs
     */
    private static final String dialogTitle = BuildInfo.getMarketingName();

    /**
     * The spacing for various controls contained in the dialog.
     */
    private static final double spacing = UiScale.scale(1.5);

    /**
     * Null until buildStage creates it and null again after reset; buildStage's checkState
     * requires it to be null, so each show needs a fresh build.
     */
    private DialogStage stage = null;

    /**
     * Sits between the content and the button bar; subclasses reach it through getMessagePane.
     */
    private final StatusLabel messagePane = new StatusLabel();

    /**
     * Set only by close; while true, getResult returns null whatever setResult stored.
     */
    private boolean cancelled = false;

    /**
     * Stored by subclasses through setResult and read back through getResult.
     */
    private Object result = null;

    /**
     * Kept in registration order, which fixes the order within each position group in the button
     * bar and which binding getOkButton and getCancelButton find first.
     */
    private List<ButtonBinding> buttons = Lists.newArrayList();

    /**
     * May be null only with application modality; buildStage rejects a null owner with
     * WINDOW_MODAL.
     */
    private final Window owner;

    /**
     * If either this or headerIcon is non-null, buildStage adds a DialogHeader, whose title
     * getDescription later looks for.
     */
    private final String headerTitle;
    private final Image headerIcon;

    /**
     * Chosen in the constructor; buildStage refuses Modality.NONE.
     */
    private Modality modality;

    /**
     * Held in a field so removeListeners can remove the same handler instance that addListeners
     * added.
     */
    private EventHandler<WindowEvent> closeRequestHandler;

    /**
     * The mouse filter currently on the scene, or null; updateResizeCursors removes it before
     * installing a new one.
     */
    private DialogEventFilter resizeHandler;

    /**
     * Held so removeListeners can detach it from the stage's resizable property.
     */
    private ChangeListener resizableListener;

    /**
     * ButtonStage Constructor
     * @param owner The window that should own this dialog.
     * @param windowModal If true, the dialog will block only it's owner,
     *                    otherwise it blocks all other windows while displayed.
     * @param addDefaultButtons automatically add OK and Cancel buttons
     * @param headerText optional header Text
     * @param headerIcon optional header Icon
     */
    public ButtonDialog(Window owner, String headerText, Image headerIcon, boolean windowModal, boolean addDefaultButtons)
    {
        this.owner = owner;
        this.headerTitle = headerText;
        this.headerIcon = headerIcon;
        // WINDOW_MODAL blocks only the owner, so it is valid only when owner is non-null;
        // otherwise every window of the application is blocked.
        modality = windowModal ? WINDOW_MODAL : APPLICATION_MODAL;

        // Buttons are added through runOnFx; when requested, OK is registered before CANCEL, so
        // they precede any buttons a subclass registers later.
        FxThreads.runOnFx(() -> {
            if (addDefaultButtons)
            {
                addButton(buttonDialogOKButtonText$, null, ButtonPosition.OK);
                addButton(buttonDialogCancelButtonText$, null, ButtonPosition.CANCEL);
            }
        });
    }

    /**
     * Creates a button with the given text and tooltip and registers it
     * at the given position. Without text the position's label is used.
     */
    public final ShortcutButton addButton(String text, String tooltipText, ButtonPosition position)
    {
        // Checked only when assertions are enabled; without them a button added while the dialog
        // is showing is recorded but not laid out, because the bar is built once in buildStage.
        assert (stage == null) || !stage.isShowing() : "you can't add buttons after intialization";
        checkNotNull(position);

        ShortcutButton b = new ShortcutButton();
        // Only null falls back to the position's label; an empty string is kept as the button
        // text.
        if (text != null)
            b.setText(text);
        else
            b.setText(position.getLabel());

        if (tooltipText != null)
            b.setTooltip(new ActionIcon(tooltipText));

        // Attaches the dispatching ACTION handler and records the binding, so the button both
        // closes the dialog and appears in the bar.
        registerButton(b, position);

        return b;
    }

    /**
     * Registers an existing action button. Button must not have action handlers assigned
     * to it already. This also assigns an event handler to process the button action
     * and disposes of dialog if necessary.
     */
    public final void registerButton(ButtonBase btn, ButtonPosition position)
    {
        assert (stage == null) || !stage.isShowing() : "you can't add buttons after intialization";

        // A null button or a null position throws IllegalArgumentException.
        if (btn == null || buttons.contains(btn) || position == null)
            throw new IllegalArgumentException();

        // Example: a CheckBox labelled "Remember" that is now selected logs "  User pressed
        // button: Remember [X]" before dispatch; the event is consumed after onButtonPressed
        // returns.
        btn.addEventHandler(ACTION, event -> {
            ButtonBase pressed = (ButtonBase) event.getSource();

            String status = "  User pressed button: " + pressed.getText();
            if (pressed instanceof CheckBox)
            {
                status += ((CheckBox) pressed).isSelected() ? " [X]" : " [ ]";
            }
            Log.log(status);

            onButtonPressed(pressed);
            event.consume();
        });

        // Binding managed to visible means a hidden button takes no space in the HBox.
        btn.managedProperty().bind(btn.visibleProperty());

        buttons.add(new ButtonBinding(btn, position));
    }

    public final boolean isCancelled()
    {
        return this.cancelled;
    }

    /**
     * Empties the button list and clears the stage, so a later show builds a new stage and needs
     * buttons registered again, or buildStage's assertion fails.
     */
    protected void reset()
    {
        // Must run before stage is nulled, because removeListeners reaches the stage through
        // getStage.
        removeListeners();

        for (ButtonBinding binding : buttons)
        {
            binding.getButton().setOnAction(null);
        }

        buttons.clear();

        stage = null;
    }

    public ButtonDialog show()
    {
        FxThreads.setStrict(false);

        FxThreads.runOnFx(() -> {
            buildStage();

            Log.log(banner(" BUTTON STAGE "));


            String description = getDescription();
            // Wraps the description at 76 columns and indents each continuation line by two spaces
            // to match the first line.
            if (description != null)
                Log.log(wrap("  " + description, 76, 1000).replaceAll("\\n", "\n  "));

        });

        // Returns only once the stage is hidden, which here happens through close because plain
        // window close requests are consumed.
        stage.showAndWait();  // blocks until the dialog is hidden

        FxThreads.runOnFx(() -> {

            // Runs after the dialog is hidden, so listeners and bindings are dropped before the
            // result is logged.
            reset();

            // A cancelled dialog logs no result line, only the closing banner.
            if (!isCancelled())
            {
                String result = getResultText();
                if (result != null)
                    Log.log(wrap("  ButtonStage returned: " + result, 76, 1000).replaceAll("\\n", "\n  "));
            }
            Log.log(banner(null));

        });

        return this;
    }

    /** Shows the dialog and waits until it closes; the name callers use for {@link #show()}. */
    public ButtonDialog showDialog()
    {
        // Every public show variant ends in show.
        return show();
    }

    /** Same as {@link #showAndWait()}. */
    public ButtonDialog open()
    {
        return showAndWait();
    }

    public ButtonDialog showAndWait()
    {
        return show();
    }

    public final boolean wasCancelled()
    {
        return isCancelled();
    }

    public final Object getResult()
    {
        // A cancelled dialog always reports null, even if a result was set before cancelling.
        return cancelled ? null : result;
    }

    protected final void setResult(Object result)
    {
        this.result = result;
    }

    protected final ButtonBase getOkButton()
    {
        // Returns the first OK button in registration order, or null when none was registered.
        ButtonBase ok = null;
        for (ButtonBinding binding : buttons)
        {
            if (binding.getPosition() == ButtonPosition.OK)
            {
                ok = binding.getButton();
                break;
            }
        }
        return ok;
    }

    protected final ButtonBase getCancelButton()
    {
        // Returns the first CANCEL button in registration order, or null when none was registered.
        ButtonBase cancel = null;
        for (ButtonBinding binding : buttons)
        {
            if (binding.getPosition() == ButtonPosition.CANCEL)
            {
                cancel = binding.getButton();
                break;
            }
        }
        return cancel;
    }

    protected final StatusLabel getMessagePane()
    {
        return messagePane;
    }

    protected final void close(boolean cancelled)
    {
        // The flag is set before hide so that, once showAndWait returns inside show, isCancelled
        // already holds the final value.
        this.cancelled = cancelled;
        stage.hide();
    }

    protected double getPadding()
    {
        return spacing;
    }

    private void buildStage()
    {
        checkState(stage == null, "This method should only be called once!");

        // The transparent style, together with the transparent scene fill set below, lets the
        // rounded corners of the clipped root show through.
        stage = new DialogStage(StageStyle.TRANSPARENT);
        stage.initOwner(owner);
        stage.setResizable(false);

        checkNotNull(modality);
        checkState(modality != Modality.NONE);
        // WINDOW_MODAL needs an owner window to block, so an ownerless dialog must be application
        // modal.
        checkState(owner != null || modality == Modality.APPLICATION_MODAL);

        stage.initModality(modality);

        // Only an ownerless dialog gets its own window icon.
        if (owner == null)
            stage.getIcons().add(IconLoader.load("/graphics/icons/nmrSuite/32x32/nmr.suite.png"));

        stage.setTitle(dialogTitle);

        // outerBox carries the dialog root style classes and is placed into the stage's busy pane
        // further down; rootBox inside it holds header, content, message pane and buttons.
        VBox outerBox = new VBox();
        outerBox.getStyleClass().addAll("dialog-root", "dialog-rounded-top");

        VBox rootBox = new VBox();
        rootBox.setId("root");
        rootBox.getStyleClass().add("dialog-rounded-top");
        rootBox.setStyle("-fx-background-color: -fx-background;");
        VBox.setVgrow(rootBox, Priority.ALWAYS);
        outerBox.getChildren().add(rootBox);
        stage.getScene().setFill(Color.TRANSPARENT);


        // build and add the main content
        Region content = buildContent();
        // buildContent runs before this check, so buttons a subclass registers inside buildContent
        // count toward it.
        assert !buttons.isEmpty() : "dialog should have at least one button!";
        checkNotNull(content, "build() returned null!");

        // With a header, the header goes into rootBox and onto the stage; without one, the content
        // is set on the stage only if it has none. In both cases the content is added to rootBox
        // later.
        if ((headerTitle != null) || (headerIcon != null))
        {
            DialogHeader header = new DialogHeader(headerTitle, headerIcon);
            rootBox.getChildren().add(header);
            stage.setHeader(header);
        }
        else if (stage.getContent() == null)
            stage.setContent(content);

        double buttonSpacing = UiScale.scale(1.0);
        // Add buttons
        HBox buttonsBox = new HBox(buttonSpacing);

        // Buttons are sorted by position into four lists; a position outside these four cases is
        // not placed in the bar.
        List<ButtonBase> okButtons = newArrayList();
        List<ButtonBase> cancelButtons = newArrayList();
        List<ButtonBase> customLeftButtons = newArrayList();
        List<ButtonBase> customRightButtons = newArrayList();

        // Register all of the buttons in their proper categories
        buttons.forEach(b -> {
            switch (b.getPosition())
            {
                case OK:
                    okButtons.add(b.getButton());
                    break;
                case CANCEL:
                    cancelButtons.add(b.getButton());
                    break;
                case CUSTOM_RIGHT:
                    customRightButtons.add(b.getButton());
                    break;
                case CUSTOM_LEFT:
                    customLeftButtons.add(b.getButton());
                    break;
                default:
            }
        });

        // Add custom left buttons to the left
        for (int i = 0; i < customLeftButtons.size(); i++)
        {
            ButtonBase b = customLeftButtons.get(i);
            buttonsBox.getChildren().add(b);
        }

        // Create a region to space apart the custom left and custom right/common buttons
        Region region = new Region();
        region.setMinWidth(0);
        region.setMaxWidth(Double.MAX_VALUE);
        buttonsBox.getChildren().add(region);
        buttonsBox.setAlignment(Pos.BASELINE_LEFT);
        HBox.setHgrow(region, Priority.ALWAYS); //this keeps the spacer center stretched to expand

        // Next add the standard common buttons to the right
        List<ButtonBase> orderedButtons = newArrayList(okButtons);
        orderedButtons.addAll(cancelButtons);
        orderedButtons.addAll(customRightButtons);

        if (Platform2.isMacOs())
        {
            // reverse the order of all buttons besides custom left ones
            Collections.reverse(orderedButtons);
        }

        for (ButtonBase button : orderedButtons)
        {
            buttonsBox.getChildren().add(button);
        }

        rootBox.setAlignment(Pos.CENTER_RIGHT);

        // Top padding is two thirds of spacing and the bottom padding is negative, pulling the
        // message closer to the button bar.
        messagePane.setStyle("-fx-padding: " + spacing * .6667 + "px 0px -" + UiScale.scale(0.3) + "px 0px;");
        messagePane.managedProperty().bind(messagePane.visibleProperty());

        double padding = getPadding();
        VBox.setMargin(content, new Insets(padding, padding, 0, padding));
        VBox.setVgrow(content, Priority.ALWAYS);
        VBox.setMargin(messagePane, new Insets(0, spacing, 0, spacing));
        VBox.setVgrow(messagePane, Priority.ALWAYS);

        VBox.setMargin(buttonsBox, new Insets(spacing, spacing, spacing, spacing));
        BusyPane busyPane = stage.getBusyPane();

        busyPane.setContent(outerBox);
        // The children end up as the optional header, then content, message pane and button bar,
        // in that order.
        rootBox.getChildren().addAll(content, messagePane, buttonsBox);

        // This region never appears on screen; it is only the shape whose snapshot clips rootBox,
        // so its colour matters only as opaque pixels.
        Region background = new Region();
        background.getStyleClass().add("dialog-rounded-top");
        background.setStyle("-fx-background-color: black;");
        Group backgroundGroup = new Group(background);
        backgroundGroup.setAutoSizeChildren(true);
        new ModifierTrackingScene(new BusyPane(backgroundGroup));  // the background gets a scene of its own for the snapshot below

        SnapshotParameters snapshotParams = new SnapshotParameters();
        snapshotParams.setFill(Color.TRANSPARENT);

        // clip the root box with a snapshot of the rounded background
        rootBox.clipProperty().bind(new ObjectBinding()
        {
            private ImageView snapshotView;

            {
                super.bind(rootBox.widthProperty(), rootBox.heightProperty());
                snapshotView = new ImageView();
            }

            @Override
            protected Object computeValue()
            {
                return createSnapshot();
            }

            protected Node createSnapshot()
            {
                // The background is resized to match rootBox and laid out at once, so the snapshot
                // taken below has the current size.
                background.setPrefSize(rootBox.getWidth(), rootBox.getHeight());
                backgroundGroup.layout();
                // Before the first layout the size is zero, and the clip is then null, which
                // leaves rootBox unclipped.
                if ((background.getWidth() > 0) && (background.getHeight() > 0))
                {
                    // Passing null makes snapshot allocate a new image on each recomputation,
                    // while the one ImageView is reused.
                    snapshotView.setImage(background.snapshot(snapshotParams, null));
                    return snapshotView;
                }
                return null;
            }
        });


        // Set the default and cancel buttons for the dialog
        ButtonBase okButton = getOkButton();
        ButtonBase cancelButton = getCancelButton();

        // The OK button becomes the default button, triggered by Enter, and takes initial focus.
        if (okButton != null)
        {
            if (okButton instanceof javafx.scene.control.Button)
                ((javafx.scene.control.Button) okButton).setDefaultButton(true);
            okButton.requestFocus();
        }
        // Without a CANCEL button the OK button also becomes the cancel button, so Escape presses
        // OK and the dialog closes as not cancelled.
        if (cancelButton != null)
        {
            if (cancelButton instanceof javafx.scene.control.Button)
                ((javafx.scene.control.Button) cancelButton).setCancelButton(true);
        }
        else if (okButton != null)
        {
            if (okButton instanceof javafx.scene.control.Button)
                ((javafx.scene.control.Button) okButton).setCancelButton(true);
        }

        // Configure event handling
        addListeners();
    }

    protected DialogStage getStage()
    {
        return stage;
    }

    /**
     * Creates the main content node that will appear above the button area in the dialog.
     * Subclasses should override this to customize the dialog's appearance. The returned
     * node may be a parent node with a child tree or any other valid Node.
     */
    protected abstract Region buildContent();

    /**
     * Dialog subclasses that need to do custom behavior when
     * any of the buttons are pressed can override this method.
     * If overriding, you MUST call this implementation with the
     * source button or else the dialog will not respond properly.
     */
    protected void onButtonPressed(ButtonBase btn)
    {
        // Find which button was pressed and act accordingly
        ButtonBinding bb = null;
        // Finds the binding by identity (==), not by equals.
        for (ButtonBinding binding : buttons)
        {
            if (binding.getButton() == btn)
            {
                bb = binding;
                break;
            }
        }

        // A button not registered with this dialog leaves bb null; with assertions off,
        // getPosition then throws NullPointerException.
        assert (bb != null);

        // Only OK and CANCEL close the dialog; a press on any other position leaves it open for
        // the subclass to handle.
        switch (bb.getPosition())
        {
            case OK:
                close(false);
                break;
            case CANCEL:
                close(true);
                break;
            default:
        }
    }

    protected String getDescription()
    {
        String desc = null;

        // locate title from header
        Node root = getStage().getBusyPane().getContent();
        // Searches the busy pane's content tree breadth first for the first DialogHeader.
        if (root instanceof Parent)
        {
            // The linked list grows while it is walked by index, so children of each visited
            // Parent are appended and visited later.
            List<Node> queued = newLinkedList(((Parent) root).getChildrenUnmodifiable());

            for (int i = 0; i < queued.size(); i++)
            {
                Node node = queued.get(i);
                if (node instanceof DialogHeader)
                {
                    String title = ((DialogHeader) node).getTitle();
                    if (!isBlank(title))
                        desc = "Title: " + title;
                    // The search stops at the first header even when its title is blank; the class
                    // name is then used.
                    break;
                }
                else if (node instanceof Parent)
                    queued.addAll(((Parent) node).getChildrenUnmodifiable());
            }
        }

        // If we couldn't find a title check class name
        if (null == desc)
        {
            String clazz = this.getClass().getSimpleName();
            // getSimpleName is empty for anonymous classes, so an anonymous subclass is described
            // by its full binary name.
            desc = "ButtonStage Class: " + ((!clazz.isEmpty()) ? clazz : this.getClass().getName());
        }

        return desc;
    }

    protected String getResultText()
    {
        // A cancelled dialog yields "null" here, because getResult hides the result.
        Object value = getResult();
        return (value == null) ? "null" : value.toString();
    }

    private void addListeners()
    {
        // Consuming the close request means the platform's window close never hides the dialog;
        // only close(boolean) does.
        closeRequestHandler = WindowEvent::consume;
        getStage().addEventHandler(WINDOW_CLOSE_REQUEST, closeRequestHandler);

        // Toggling resizable rebuilds or removes the mouse filter, so resize handling follows the
        // property.
        resizableListener = (observable, wasResizable, isNowResizable) -> updateResizeCursors();
        getStage().resizableProperty().addListener(resizableListener);

        // buildStage sets resizable to false, so at first this call only clears any old filter; a
        // subclass that enables resizing triggers the listener.
        updateResizeCursors();
    }

    private void removeListeners()
    {
        getStage().removeEventHandler(WINDOW_CLOSE_REQUEST, closeRequestHandler);
        getStage().resizableProperty().removeListener(resizableListener);
    }

    private void updateResizeCursors()
    {
        // Looks up the node whose id was set to "root" in buildStage; edge hits are measured
        // against its bounds.
        Node root = getStage().getBusyPane().lookup("#root");
        final Scene scene = getStage().getScene();

        // Removes the previous filter from all five event types first, so toggling resizable never
        // leaves two filters running.
        if (null != resizeHandler)
        {
            scene.removeEventFilter(MOUSE_PRESSED, resizeHandler);
            scene.removeEventFilter(MOUSE_RELEASED, resizeHandler);
            scene.removeEventFilter(MOUSE_MOVED, resizeHandler);
            scene.removeEventFilter(MOUSE_DRAGGED, resizeHandler);
            scene.removeEventFilter(MOUSE_CLICKED, resizeHandler);
        }

        // Width of the band around each edge, in scaled units, that counts as a resize grip.
        final double size = UiScale.scale(0.5833);

        if (getStage().isResizable())
        {
            resizeHandler = new DialogEventFilter()
            {
                private double pressSceneX = 0;
                private double pressSceneY = 0;
                private double pressScreenX = 0;
                private double pressScreenY = 0;
                private double startWidth = 0;
                private double startHeight = 0;
                private Cursor activeCursor = null;

                public void handleMouse(MouseEvent event)
                {
                    Node content = getStage().getContent();

                    boolean drag = event.getEventType() == MOUSE_DRAGGED;

                    double width = root.getBoundsInLocal().getWidth();
                    double height = root.getBoundsInLocal().getHeight();

                    Point2D click = root.sceneToLocal(event.getSceneX(), event.getSceneY());
                    // Each flag means the point lies within size of that edge, and inside the
                    // perpendicular extent widened by size. Example: size 7, width 300, height
                    // 200, point (298, 5): lr since |300-298| < 7 and lt since 5 < 7, so the
                    // cursor becomes NE_RESIZE.
                    boolean ll = abs(click.getX()) < size && click.getY() < height + size;
                    boolean lr = abs(width - click.getX()) < size && click.getY() < height + size;
                    boolean lt = abs(click.getY()) < size && click.getX() < width + size && (click.getX() + size) > 0;
                    boolean lb = abs(height - click.getY()) < size && click.getX() < width + size && (click.getX() + size) > 0;

                    // The cursor is updated only while the primary button is up, so it stays fixed
                    // during a drag.
                    if (!event.isPrimaryButtonDown())
                    {
                        if (!lr && !ll && !lt && !lb)
                        {
                            // Away from every edge the content shows a move cursor and the scene
                            // cursor is cleared.
                            if (null != content)
                                content.setCursor(Cursor.MOVE);
                            scene.setCursor(null);
                        }
                        else
                        {
                            if (null != content)
                                content.setCursor(null);

                            if (lt && lr)
                                scene.setCursor(Cursor.NE_RESIZE);
                            else if (lt && ll)
                                scene.setCursor(Cursor.NW_RESIZE);
                            else if (lb && lr)
                                scene.setCursor(Cursor.SE_RESIZE);
                            else if (lb && ll)
                                scene.setCursor(Cursor.SW_RESIZE);
                            else if (lt)
                                scene.setCursor(Cursor.N_RESIZE);
                            else if (lb)
                                scene.setCursor(Cursor.S_RESIZE);
                            else if (ll)
                                scene.setCursor(Cursor.W_RESIZE);
                            else
                                scene.setCursor(Cursor.E_RESIZE);
                        }
                    }

                    // A press on an edge records the start position and size and captures the
                    // cursor that the last move had set; that cursor decides the drag direction.
                    if ((lr || ll || lt || lb) && event.getEventType() == MOUSE_PRESSED)
                    {
                        pressSceneX = event.getSceneX();
                        pressSceneY = event.getSceneY();
                        pressScreenX = event.getScreenX();
                        pressScreenY = event.getScreenY();
                        startWidth = getStage().getWidth();
                        startHeight = getStage().getHeight();
                        activeCursor = scene.getCursor();
                    }
                    else if (event.getEventType() == MOUSE_RELEASED)
                    {
                        // Releasing ends the resize; later drags without a new edge press leave
                        // the stage as it is.
                        activeCursor = null;
                    }

                    if (drag)
                    {
                        // Deltas are measured in screen coordinates because the stage moves during
                        // a left or top resize, which would shift scene coordinates.
                        double deltaX = event.getScreenX() - pressScreenX;
                        double deltaY = event.getScreenY() - pressScreenY;

                        if (activeCursor == Cursor.W_RESIZE || activeCursor == Cursor.NW_RESIZE || activeCursor == Cursor.SW_RESIZE)
                        {
                            // The left edge follows the pointer while width changes by the
                            // opposite delta. Example: startWidth 400, press at screen x 100, drag
                            // to 80 gives deltaX -20 and width 420.
                            getStage().setX(event.getScreenX() - pressSceneX);
                            getStage().setWidth(startWidth - deltaX);
                        }
                        else if (activeCursor == Cursor.E_RESIZE || activeCursor == Cursor.NE_RESIZE || activeCursor == Cursor.SE_RESIZE)
                        {
                            getStage().setWidth(startWidth + deltaX);
                        }

                        if (activeCursor == Cursor.N_RESIZE || activeCursor == Cursor.NW_RESIZE || activeCursor == Cursor.NE_RESIZE)
                        {
                            // The top edge works like the left edge: y follows the pointer and
                            // height grows by the opposite vertical delta.
                            getStage().setY(event.getScreenY() - pressSceneY);
                            getStage().setHeight(startHeight - deltaY);
                        }
                        else if (activeCursor == Cursor.S_RESIZE || activeCursor == Cursor.SW_RESIZE || activeCursor == Cursor.SE_RESIZE)
                        {
                            getStage().setHeight(startHeight + deltaY);
                        }

                        // Consumed only during a resize, so other drags still reach the dialog's
                        // nodes.
                        if (null != activeCursor)
                            event.consume();
                    }

                    // A still double click with the primary button while the pointer is over the
                    // content toggles maximized.
                    if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2 && event.isStillSincePress() && null != content && content.isHover())
                    {
                        getStage().setMaximized(!getStage().isMaximized());
                        event.consume();
                    }
                }

                @Override
                public void handle(Event event)
                {
                    // The cast holds because the filter is registered only for the five mouse
                    // event types.
                    handleMouse((MouseEvent) event);
                }

            };

            // Installed as scene filters, so the handler sees these events before any node in the
            // dialog.
            scene.addEventFilter(MOUSE_PRESSED, resizeHandler);
            scene.addEventFilter(MOUSE_RELEASED, resizeHandler);
            scene.addEventFilter(MOUSE_MOVED, resizeHandler);
            scene.addEventFilter(MOUSE_DRAGGED, resizeHandler);
            scene.addEventFilter(MOUSE_CLICKED, resizeHandler);
        }
    }
}
