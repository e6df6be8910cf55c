package bratenia.ccma.a.c.c.exportgraphwiz;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.ui.widgets.FileChooserField;
import bratenia.ccma.ui.widgets.StatusLabel;
import bratenia.ccma.ui.step.WizardPage;
import bratenia.ccma.document.state.DocumentState.DocumentFile;
import bratenia.ccma.graph.view.GraphView;
import bratenia.ccma.a.c.c.exportgraphwiz.ExportRequest.ExportFormat;
import bratenia.utils.files.FileUtils;

import com.google.common.base.Preconditions;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Wizard step that allows the user to select the output file for the graph.
 */
final class ChooseFileStep
        extends WizardPage {
    // ~ Instance fields
    // --------------------------------------------------------

    /** The graph view that is the context for all work in this step. */
    private final GraphView exportContext;

    /**
     * The field in which the user specifies the file to which the graph will be
     * exported.
     */
    private final FileChooserField fileChooserField;

    /**
     * Flag indicating whether the displayed path should be generated from
     * defaults, as opposed to based on existing state.
     */
    private boolean useDefaultPath = true;

    /** Export request event listener. */
    private StateListener targetFileListener;

    // ~ Constructors
    // -----------------------------------------------------------

    /**
     * Create a new instance of this class.
     *
     * @param exportContext the graph view that is the context for all work in this step.
     * @param buddy         the wizard of which this step is a part
     */
    public ChooseFileStep (final GraphView exportContext,
            final GraphBuildTask buddy) {
        // Call the superclass constructor
        super("chooseFileStep", buddy, CommonMessages.exportGraphWiz4Summary$);

        // Validate all constructor parameters.
        Preconditions.checkNotNull(exportContext);

        // Save important objects for use in other methods.
        this.exportContext = exportContext;

        // Create and initialize the file chooser field.
        final FileChooserHelper chooser = new FileChooserHelper(
                exportContext.getUserDirectories());
        // The chooser uses the view's preferences, which are also where the default directory
        // comes from in updatePath.
        chooser.setTitle(CommonMessages.exportGraphWiz4FileChooserTitle$);
        fileChooserField = new FileChooserField(
                CommonMessages.exportGraphWiz4OutputFilefieldText$, chooser,
                FileChooserField.SelectionMode2.FILE_SAVE);

        // Call the worker methods previously described
        layoutContent();
        // Listeners are bound after layoutContent; the first updateFields call there has already
        // filled the fields from the request.
        bindListeners();
    } // end constructor

    // ~ Methods
    // ----------------------------------------------------------------

    @Override
    public void onShown () {
        super.onShown();
        // The path is recomputed on every show, so a format chosen in an earlier step changes the
        // suggested extension.
        updatePath();
    } // end method onShown

    @Override
    protected void onExit () {
        // Listeners are removed on exit so this step does not react to request changes while
        // another step is showing.
        unbindListeners();
    } // end method onExit

    /**
     * Registers event listeners.
     */
    private void bindListeners () {
        // Get the export request object
        final ExportRequest request = (ExportRequest) getWizard().getModel();

        // Add the listener for the file path selection control
        fileChooserField.setOnAction(event -> {
            // Save the chosen file path & switch to using existing state for
            // the displayed path whenever this is re-shown.
            useDefaultPath = false;

            // After any pick, even an empty one, useDefaultPath stays false, and later shows keep
            // the user's path instead of regenerating it.
            Path selPath = fileChooserField.getFirstPath();
            if (selPath != null) {
                // Get the file extension appropriate for the current wizard
                // state.
                final String extension = request.getFormat().getExtension();
                // The chosen name is forced to the extension of the current format.
                selPath = FileUtils.replaceExtension(selPath, extension);
            }
            request.setTargetFile(selPath);
        });

        // Add a listener for the target file and format
        targetFileListener = event -> updateFields();
        // A change to the target or the format refreshes the field, its filters and the overwrite
        // warning.
        request.addListener(targetFileListener, ExportRequest.Property.TARGET_FILE,
                ExportRequest.Property.GRAPHIC_FORMAT);
    } // end method bindListeners

    /**
     * Unregisters event listeners.
     */
    private void unbindListeners () {
        // Remove listeners
        fileChooserField.setOnAction(null);
        ((ExportRequest) getWizard().getModel()).removeListener(targetFileListener);
    } // end method unbindListeners

    /**
     * Lays out the user interface components of this pane.
     */
    private void layoutContent () {
        // updateFields runs here, during construction, because it reads the wizard model, which
        // must already exist.
        getChildren().add(fileChooserField);
        updateFields();
    } // end method layoutContent

    /**
     * Updates the state of the editable fields based on the current state of
     * the parent wizard.
     */
    private void updateFields () {
        final ExportRequest request = (ExportRequest) getWizard().getModel();

        // Get the target file (if any)
        fileChooserField.getSelectedPaths().clear();
        // The field is cleared first, so a null target leaves it empty and not stale.
        if (request.getTargetFile() != null) {
            fileChooserField.getSelectedPaths().add(
                    request.getTargetFile());
        } // end if the target has been chosen

        // Get graphic format for the request
        final ExportFormat fileFormat = ((ExportRequest) getWizard().getModel())
                .getFormat();

        // Set the extension filters for the file chooser.

        fileChooserField.getChooser().getExtensionFilters()
                .setAll(fileFormat.getExtensionFilter());

        // The step is valid when a target file has been chosen.
        final boolean valid = request.getTargetFile() != null;
        // The step is valid exactly when a target file is set; whether that file exists does not
        // affect validity.
        setValid(valid);

        // Update the step state to inform the user when the specified file
        // exists.
        if (valid) {
            // An existing file shows a warning but still leaves the step valid.
            if (Files.exists(request.getTargetFile())) {
                setStepState(CommonMessages.exportGraphWiz4WillOverwriteInfoText$,
                        StatusLabel.StatusLevel.WARN);
            } else {
                // The status is cleared when the file is new, so no earlier warning is left
                // behind.
                setStepData(null);
            } // end if existing file status should be displayed
        } // end if the dialog state is valid
    } // end method updateFields

    /**
     * Configures the target file based on the current state of the wizard.
     */
    private void updatePath () {
        // Get the corresponding export request.
        final ExportRequest request = (ExportRequest) getWizard().getModel();

        // If the user has not chosen a file yet, change the output filename
        // used by the wizard to match the current image format
        if (useDefaultPath) {
            // Generate the base name for the image file from the data file.
            final DocumentFile file = exportContext.getGraphModelProvider()
                    .getDocumentFile();
            // A document file is required to build the default name.
            assert file != null;
            final Path path;
            // A read-only document keeps its own folder; otherwise only its file name is used,
            // resolved in the default directory.
            if (file.isReadOnly()) {
                path = file.getPath();
            } else {
                final Path simplePath = FileUtils.getFileNameOrSelf(
                        file.getPath());
                path = exportContext.getUserDirectories().getLastDirectory()
                        .resolve(simplePath);
            } // end if the data file location must change

            // Get the extension for the image file from the current state of
            // the wizard.
            final String newExtension = request.getFormat().getExtension();
            final String oldExtension = FileUtils.getExtension(path);
            // Only the document's current extension is swapped out. For example, with the PNG
            // format chosen, "run.cnx" becomes "run.png".
            request.setTargetFile(FileUtils.replaceExtension(path, newExtension, oldExtension));
        } else {
            // See if the selected file matches the user's intended format.
            final Path path = request.getTargetFile();
            // One extra slot in the array is left for the CNX extension, which is filled after the
            // loop.
            final ExportFormat[] formats = ExportFormat.values();
            final String[] allExtensions = new String[formats.length + 1];
            for (int i = 0; i < formats.length; i++) {
                allExtensions[i] = formats[i].getExtension();
            } // end for each format

            // Include the CNX file extension in the list too.
            allExtensions[allExtensions.length - 1] = FileType.CNX.getExtension();

            // Replaces just the extension if the extension is in the list.
            request.setTargetFile(FileUtils.replaceExtension(path, request.getFormat().getExtension(), allExtensions));
        } // end if use the default path

    } // end method updatePath
} // end class ChooseFileStep
