package bratenia.ccma.a.c.c.exportgraphwiz;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.widgets.WrappingTextFlow;
import bratenia.ccma.markup.Markup;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.widgets.Describable;
import bratenia.ccma.ui.widgets.GroupPane;
import bratenia.ccma.ui.step.WizardPage;
import bratenia.ccma.a.c.c.exportgraphwiz.ExportRequest.ExportFormat;

import java.util.EnumSet;

import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

/**
 * Wizard step that allows the user to select the image file format.
 */
final class ChooseFormatStep
        extends WizardPage {
    // ~ Instance fields
    // --------------------------------------------------------

    /** Image format combo box. */
    private final ComboBox<ExportFormat> formatCombo = new ComboBox<>();

    /** Shaded area checkbox. */
    private final CheckBox shadeAreaCheckBox = new CheckBox(
            CommonMessages.exportGraphWiz1ShadeAreaCheckBoxText$);

    /** Shows a description of the graphics format to the user. */
    private final TextFlow descriptionFlow = new WrappingTextFlow();

    /** Listener for export request state changes. */
    private StateListener formatListener;

    // ~ Constructors
    // -----------------------------------------------------------

    /**
     * Create a new instance of this class.
     * 
     * @param buddy wizard of which this step is a part
     */
    public ChooseFormatStep (final GraphBuildTask buddy) {
        // Call the superclass constructor.
        super("chooseFormatStep", buddy, CommonMessages.exportGraphWiz1Summary$);

        // Set up the combo box.
        formatCombo.getItems().setAll(
                EnumSet.allOf(ExportFormat.class));
        // Both the button and the list cells use the same cell type, so a format looks the same
        // whether it is selected or listed.
        formatCombo.setButtonCell(new Describable.ListItemCell());
        formatCombo.setCellFactory(view -> new Describable.ListItemCell());

        // Call the worker methods previously described.
        layoutContent();
        // Listeners are bound after layoutContent's first updateFields, so that initial fill does
        // not run through the handlers.
        bindListeners();
    } // end constructor

    // ~ Methods
    // ----------------------------------------------------------------

    @Override
    protected void onExit () {
        // Listeners are removed on exit so changes to the request do not update the controls of a
        // step that is not showing.
        unbindListeners();
    }

    /**
     * Builds the state change listener tree and binds it to relevant objects.
     */
    private void bindListeners () {
        // Get the export request object
        final ExportRequest request = (ExportRequest) getWizard().getModel();

        // Add the listener for the image format control
        formatCombo.setOnAction(event -> request.setFormat(
                formatCombo.getValue()));

        // Add listeners for the shading checkbox
        shadeAreaCheckBox.setOnAction(
                event -> request.setShadingSuppressed(
                        !shadeAreaCheckBox.isSelected()));

        // Add a single export request state listener that updates fields
        formatListener = event -> updateFields();
        // Format and shading are both listened to because the checkbox's enabled state depends on
        // the format.
        request.addListener(formatListener, ExportRequest.Property.GRAPHIC_FORMAT,
                ExportRequest.Property.SHADING_UNDER_LINES_ALLOWED);
    } // end method bindListeners

    /**
     * Releases listeners after the user leaves this step in order to prevent
     * needless user interface feedback.
     */
    private void unbindListeners () {
        // Remove listeners
        formatCombo.setOnAction(null);
        // The action handler is cleared, but the request listener removed below is what stops the
        // updates.
        shadeAreaCheckBox.setOnAction(null);
        ((ExportRequest) getWizard().getModel()).removeListener(formatListener);
    } // end method unbindListeners

    /**
     * Lays out content controls on this pane.
     */
    private void layoutContent () {
        formatCombo.setMaxWidth(Double.MAX_VALUE);

        // A negative-infinity maximum width means the pane uses its computed preferred width.
        descriptionFlow.setMaxWidth(Double.NEGATIVE_INFINITY);
        descriptionFlow.setPrefWidth(UiScale.scale(30));
        descriptionFlow.setPrefHeight(UiScale.scale(6.25));
        // Build the pane with the widgets
        final VBox bakePane = new VBox(UiScale.scale(1),
                formatCombo,
                new GroupPane(CommonMessages.exportGraphWiz1DescriptionBorderTitle$,
                        descriptionFlow),
                shadeAreaCheckBox);
        VBox.setMargin(shadeAreaCheckBox, new Insets(UiScale.scale(1), 0, 0, 0));
        // Capping the pane at its preferred size stops it from stretching to fill the step.
        bakePane.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);

        // Get things laid out
        getChildren().add(bakePane);
        updateFields();
    } // end method layoutContent

    /**
     * Update the contents of editable fields using the current state of the
     * wizard.
     */
    private void updateFields () {
        final ExportRequest request = (ExportRequest) getWizard().getModel();

        // The format has been selected so always mark this step as valid
        setValid(true);

        // Update the file format data
        final ExportFormat fileFormat = request.getFormat();
        // Setting the combo value here does not loop back into the request, because only user
        // actions fire setOnAction.
        formatCombo.setValue(fileFormat);
        descriptionFlow.getChildren().setAll(Markup.toTextNodes(fileFormat.getDescription()));

        // Update the shading checkbox
        final boolean suppressShading = request.isShadingSuppressed();
        // The checkbox is disabled for formats without shading but keeps its selection, so the
        // choice comes back if the format changes again.
        shadeAreaCheckBox.setDisable(!fileFormat.supportsShading());
        // The checkbox shows the opposite of the suppression flag, which matches the way the
        // action handler writes it.
        shadeAreaCheckBox.setSelected(!suppressShading);

    } // end method updateFields
} // end class ChooseFormatStep
