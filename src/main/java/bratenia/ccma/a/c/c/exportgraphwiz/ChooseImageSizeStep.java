package bratenia.ccma.a.c.c.exportgraphwiz;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.core.ui.controls.events.ActionHandler;
import bratenia.ccma.ui.field.NumberField;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.widgets.StatusLabel;
import bratenia.ccma.core.units.ExpressionValue;
import bratenia.ccma.graph.view.GraphView;
import bratenia.utils.events.FxThreads;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Dimension2D;
import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Wizard step that allows the user to select the image size.
 */
final class ChooseImageSizeStep
        extends ImageExportStep {
    // ~ Static fields/initializers
    // -----------------------------------------------

    /** Range of pixel sizes allowed on either axis */
    private static final ExpressionValue SIZE_RANGE = ExpressionValue.of(1.0,
            5000.0, 0, 0);

    // ~ Instance fields
    // --------------------------------------------------------

    /** Default pixel size radio button. */
    private final RadioButton defaultSizeRadio = new RadioButton(
            CommonMessages.exportGraphWiz2DefaultSizeRadioText$);

    /** Custom pixel size radio button. */
    private final RadioButton customSizeRadio = new RadioButton(
            CommonMessages.exportGraphWiz2CustomSizeRadioText$);

    /** Width pixel size control. */
    private final NumberField widthField = new NumberField(SIZE_RANGE);

    /** Height pixel size control. */
    private final NumberField heightField = new NumberField(SIZE_RANGE);

    /** Keep aspect ratio checkbox. */
    private final CheckBox aspectRatioCheckBox = new CheckBox(
            CommonMessages.exportGraphWiz2AspectRatioText$);

    /**
     * The most recent field that the user edited; initialized to the left/width
     * field.
     */
    private Object lastSource = widthField;

    /**
     * Flag indicating whether the dialog is currently adjusting the user
     * interface properties.
     */
    private boolean adjusting = false;

    /** Listener for text changes in the size fields. */
    private ChangeListener<String> textListener;

    /** Listener for export request property changes. */
    private StateListener sizeListener;

    // ~ Constructors
    // -----------------------------------------------------------

    /**
     * Create a new instance of this class.
     *
     * @param graphView             the graph view for which the user will export an image
     * @param buddy                 wizard of which this step is a part
     */
    public ChooseImageSizeStep (final GraphView graphView,
                                final GraphBuildTask buddy) {
        // Call the superclass constructor.
        super(graphView, buddy, "chooseImageSizeStep",
                CommonMessages.exportGraphWiz2Summary$);

        // Listen for user data changes to the fields within this pane
        bindListeners();

        // Add the radio buttons to a toggle group
        final ToggleGroup toggleGroup = new ToggleGroup();
        // The toggle group makes the two radios mutually exclusive.
        toggleGroup.getToggles().addAll(defaultSizeRadio,
                customSizeRadio);

        // By default, use default size & make the aspect ratio forced.
        defaultSizeRadio.setSelected(true);
        // Aspect ratio is locked by default, so custom sizes follow the graph's proportions unless
        // the user turns it off.
        aspectRatioCheckBox.setSelected(true);

        // Call worker methods.
        layoutFields();
        // Validation runs once here so the status and valid flag are correct before the first
        // change event.
        validateInput();
    } // end constructor

    // ~ Methods
    // ----------------------------------------------------------------

    @Override
    protected void onExit () {
        unbindListeners();
    } // end method onExit

    /**
     * Registers event listeners.
     */
    private void bindListeners () {
        // Get the graphic request object
        final ExportRequest request = (ExportRequest) getWizard().getModel();

        // Sync the other dimension and revalidate when the text of either
        // field changes.
        textListener = (obs, oldVal, newVal) -> {
            // The text listener decides which side was edited by the property that fired, and
            // updates the other side.
            syncDimensions(obs == widthField.textProperty());
            validateInput();
        };
        widthField.textProperty().addListener(textListener);
        heightField.textProperty().addListener(textListener);

        // Add listeners for the width and height fields to record the source
        // of the most recent change.
        final ActionHandler lastSourceListener = event -> {
            final Object source = event.getSource();
            // An action event both records which field was edited last and forces a resync from
            // that field.
            syncDimensions(source == widthField);
            lastSource = source;
        };
        widthField.setOnAction(lastSourceListener);
        heightField.setOnAction(lastSourceListener);

        // Add action listeners to the radio buttons and the checkbox
        final ActionHandler checkboxListener = event -> {
            // Resync the dimensions when a custom size is in use.
            if (customSizeRadio.isSelected()) {
                // A resync uses the last field the user edited as the source, so the other
                // dimension is the one recalculated.
                syncDimensions(lastSource == widthField);
            } // end if a custom size is selected

            // Update the validity state because the step's state may have
            // changed when the control was pressed.
            validateInput();
        };
        defaultSizeRadio.setOnAction(checkboxListener);
        customSizeRadio.setOnAction(checkboxListener);
        aspectRatioCheckBox.setOnAction(checkboxListener);

        // Add the listener for the graphic format state property change.
        sizeListener = event -> applySizeConstraint(
                request.getFormat().getSizeConstraint());
        // The size constraint is applied now as well as on later format changes, so the fields
        // start out within the current format's limits.
        request.addListener(sizeListener, ExportRequest.Property.GRAPHIC_FORMAT);
        applySizeConstraint(
                request.getFormat().getSizeConstraint());
    } // end bindListeners

    /**
     * Unregisters event listeners.
     */
    private void unbindListeners () {
        // Disable listeners on editable data.
        widthField.textProperty().removeListener(textListener);
        // The fields' onAction handlers are left in place; they can only fire while the step is
        // showing.
        heightField.textProperty().removeListener(textListener);

        // Remove listeners
        defaultSizeRadio.setOnAction(null);
        customSizeRadio.setOnAction(null);
        aspectRatioCheckBox.setOnAction(null);
        ((ExportRequest) getWizard().getModel()).removeListener(sizeListener);
    } // end method unbindListeners

    /**
     * Lays out the graph size rows.
     */
    private void layoutFields () {
        // Configure the text fields using the results from the graph view.
        widthField.setValue(getDefaultSize().getWidth());
        // Both fields start at the default size, so switching to custom begins from that size.
        heightField.setValue(getDefaultSize().getHeight());

        // Build the grid pane with the widgets for the "Custom" rows
        final Insets labelMargin = new Insets(0, 0, 0, UiScale.scale(0.5));
        final GridPane customPane = new GridPane();
        customPane.setHgap(UiScale.scale(0.5));
        customPane.setVgap(UiScale.scale(1));
        int customRow = 0;
        customPane.add(new Label(
                CommonMessages.exportGraphWiz2WidthText$), 0, customRow);
        GridPane.setMargin(widthField, labelMargin);
        customPane.add(widthField, 1, customRow);
        customPane.add(
                new Label(CommonMessages.exportGraphWiz2PixelsText$),
                2, customRow);
        customRow++;
        customPane.add(new Label(
                CommonMessages.exportGraphWiz2HeightText$), 0, customRow);
        GridPane.setMargin(heightField, labelMargin);
        customPane.add(heightField, 1, customRow);
        customPane.add(
                new Label(CommonMessages.exportGraphWiz2PixelsText$),
                2, customRow);
        customRow++;
        customPane.add(aspectRatioCheckBox, 0, customRow, 3, 1);
        customPane.disableProperty().bind(
                Bindings.not(customSizeRadio.selectedProperty()));
        // The negative top margin pulls the custom rows up under their radio button, and the left
        // inset indents them.
        VBox.setMargin(customPane, new Insets(UiScale.scale(-0.5), 0, 0, UiScale.scale(8)));

        // Build the pane with all of the rows
        final VBox bakePane = new VBox(UiScale.scale(2),
                defaultSizeRadio,
                customSizeRadio,
                customPane);
        bakePane.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);

        // Add the pane to this step
        getChildren().add(bakePane);
    } // end method layoutFields

    /**
     * Validates fields and sets all of the appropriate warning/error messages.
     */
    private void validateInput () {
        // Track overall data input validity
        boolean valid = true;

        // Check the width.
        if (!widthField.isInputValid()) {
            valid = false;
            // Only the first invalid field is reported; the width is checked before the height.
            setStepState(widthField.getDisplayText(false),
                    StatusLabel.StatusLevel.ERR);
        } // end if the width is not valid

        // Next, check the height.
        else if (!heightField.isInputValid()) {
            valid = false;
            setStepState(heightField.getDisplayText(false),
                    StatusLabel.StatusLevel.ERR);
        } // if the height is not valid

        // At this point, the user numeric widget data is confirmed valid.
        // Now, alert the user if the ratio is off.
        else {
            // Only necessary when the aspect ratio is checked
            boolean badAspect = false;
            // A bad aspect ratio only warns; it never clears valid.
            if (aspectRatioCheckBox.isSelected()) {
                // Compare the entered ratio with the expected one
                if (Math.abs(
                        ((Number) widthField.getValue()).doubleValue()
                        / ((Number) heightField.getValue()).doubleValue()
                        - getAspectRatio()) > 0.0001) {
                    // A tolerance of 0.0001 on width/height absorbs rounding. For 800 by 600
                    // against 1.3333, the difference is about 0.00003, so no warning.
                    badAspect = true;
                } // end if the ratio differs
            } // end if aspect checked

            // Warn the user about the bad aspect ratio
            if (badAspect) {
                setStepState(CommonMessages.exportGraphWiz2BadAspectRatioText$,
                        StatusLabel.StatusLevel.WARN);
            }
            // Else the ratio is valid.
            else {
                setStepData(null);
            } // end if the aspect ratio is not valid
        } // end if eligible for other checks

        // Update the overall data state
        setValid(valid);
    } // end method validateInput

    /**
     * Makes sure the unedited size dimension is synchronized with the edited
     * one when the aspect ratio is kept.
     * 
     * @param editingWidth <code>true</code> iff the user is or just done editing
     *                     the width, and so the height needs to sync
     */
    private void syncDimensions (final boolean editingWidth) {
        // Force the aspect ratio automatically if needed!
        if (aspectRatioCheckBox.isSelected() && !adjusting) {
            // Get the needed aspect ratio.
            final double aspectRatio = getAspectRatio();

            // Perform the synchronization later on the Application Thread.
            FxThreads.runLater(() -> {
                // The adjusting flag stops the text listeners, fired by the setValue calls below,
                // from starting another sync.
                adjusting = true;

                // Update the height from the width
                if (editingWidth) {
                    if (widthField.isInputValid()) {
                        final double newHeight = heightForWidth(((Number) widthField.getValue()).doubleValue(),
                                aspectRatio);
                        // A value is written only when it differs, which avoids firing listeners
                        // for no change.
                        if (((Number) heightField.getValue()).doubleValue() != newHeight) {
                            heightField.setValue(newHeight);
                            // The recalculated text is selected so the user can type over it
                            // directly.
                            heightField.selectAll();
                        } // end if the height is off
                    } // end if the width is valid
                }
                // Do the opposite of the other case.
                else {
                    if (heightField.isInputValid()) {
                        final double newWidth = widthForHeight(((Number) heightField.getValue()).doubleValue(),
                                aspectRatio);
                        if (((Number) widthField.getValue()).doubleValue() != newWidth) {
                            widthField.setValue(newWidth);
                            widthField.selectAll();
                        } // end if the width is off

                    } // end if for height valid
                } // end if width case

                adjusting = false;
            }); // end of the deferred synchronization
        } // end if the aspect ratio is kept and not adjusting
    } // end method syncDimensions

    /**
     * Transfers relevant user data to the active graphic request, if it is
     * currently in a valid state.
     */
    @Override
    protected void applySize () {
        // Only valid sizes can be applied
        if (widthField.isInputValid() && heightField.isInputValid()) {
            // Get the target request
            final ExportRequest request = (ExportRequest) getWizard().getModel();

            // Use the default size.
            if (defaultSizeRadio.isSelected()) {
                request.setImageSize(getDefaultSize());
            }
            // Use the custom size entered by the user.
            else {
                request.setImageSize(new Dimension2D(
                        ((Number) widthField.getValue()).doubleValue(),
                        ((Number) heightField.getValue()).doubleValue()));
            } // end if the default size is the desired size
        }// end if the sizes are valid

        else {
            // Callers must only apply the size after both fields have passed validation.
            throw new IllegalStateException();
        } // end if bad data

    } // end method applySize
}
