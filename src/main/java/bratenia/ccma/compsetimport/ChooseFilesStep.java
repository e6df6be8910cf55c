package bratenia.ccma.compsetimport;

import static bratenia.ccma.libman.LibManResources.*;

import bratenia.ccma.common.FileDropHandler;
import bratenia.ccma.legacyuuid.CompoundImporter;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.core.ui.controls.events.ActionHandler;
import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.step.ChangeListener2;
import bratenia.ccma.ui.step.Refreshable;
import bratenia.ccma.ui.step.Wizard;
import bratenia.ccma.ui.step.WizardPage;
import bratenia.ccma.ui.widgets.FileChooserField;
import bratenia.ccma.ui.widgets.StatusLabel.StatusLevel;
import bratenia.ccma.ui.widgets.StatusLabel.StatusMessage;
import bratenia.ccma.libman.LibmanTool;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * Step at the beginning of the compound set import wizard. Allows the user to choose between the reference
 * compounds, the simulated reference compounds, or some other import. If the latter, they may select one
 * or more files.
 * <br><br>
 * Whenever source files have been chosen, it imports the compounds (since the compounds are needed in
 * future steps).
 */
final class ChooseFilesStep extends WizardPage
{
    private final RadioButton packCompsButton = new RadioButton(addCompsWiz1BrateniaCompsRadioButton$);
    private final RadioButton simCompsButton = new RadioButton(addCompsWiz1BrateniaSimCompsRadioButton$);
    private final RadioButton otherImportsButton = new RadioButton(addCompsWiz1OtherImportsRadioButton$);
    private final FileChooserField sourceChooser;

    private boolean firstStep = true;
    private StateListener selectionListener;
    private Refreshable stepListener;

    ChooseFilesStep(final LibmanTool tool, final Wizard wizard)
    {
        super("chooseFilesStep", wizard, addCompsWiz1Summary$);
        Preconditions.checkNotNull(tool);

        // Set up source chooser
        final FileChooserHelper fileChooser = new FileChooserHelper(tool.getUserDirectories());
        fileChooser.setTitle(addCompsWiz1ChooserTitle$);

        // Filter for all the supported import types
        final FileChooser.ExtensionFilter preferredFilter = FileChooserHelper.createFilter(
                addCompsWiz1ChooserAllFilterDesc$,
                FileType.PACK.getExtension(),
                FileType.XCPD.getExtension(),
                FileType.ZIP.getExtension(),
                FileType.CNXLIB.getExtension()
        );

        final FileChooser.ExtensionFilter legacyFilter = FileChooserHelper.createFilter(
                addCompsWiz1ChooserLegacyFilterDesc$,
                FileType.CNXLIB.getExtension(),
                FileType.CNX.getExtension()
        );

        fileChooser.getExtensionFilters().addAll(
                preferredFilter, FileChooserHelper.packFilter, FileChooserHelper.xcpdFilter, legacyFilter
        );
        fileChooser.setSelectedFilter(preferredFilter);

        sourceChooser = new FileChooserField(null, fileChooser, FileChooserField.SelectionMode2.MULTI_OPEN);

        // Start the file chooser in the folder of the first source file
        if (((ImportWizardModel) getWizard().getResult()).getSourceFiles().length > 0)
            tool.getUserDirectories().setLastDirectory(((ImportWizardModel) getWizard().getResult()).getSourceFiles()[0].getParent());

        // Add toggles to button group so they're mutually exclusive
        new ToggleGroup().getToggles().addAll(packCompsButton, simCompsButton, otherImportsButton);

        buildLayout();
        bindHandlers();
        refreshState();
    }

    @Override
    protected void onWizardDisposed()
    {
        // The step's handlers and listeners are removed, so it no longer reacts once the wizard
        // is disposed.
        unbindHandlers();
    }

    @Override
    public void onDisplayed()
    {
        final ImportWizardModel result = (ImportWizardModel) getWizard().getResult();
        final Path[] sourceFiles = result.getSourceFiles();
        final Set chosenFiles = result.getCompounds();
        // An import is restarted only when source files are recorded but no compounds are held,
        // for example after the compounds were cleared.
        final boolean needsImport = sourceFiles.length > 0 && chosenFiles.size() == 0;

        if (needsImport)
            startImport();

    }

    private void buildLayout()
    {
        final double indentSize = UiScale.scale(1.8D);

        // Initialize button selection based on previous state
        if (((ImportWizardModel) getWizard().getResult()).isAddRefComps())
        {
            packCompsButton.setSelected(!((ImportWizardModel) getWizard().getResult()).isRefSimulated());
            simCompsButton.setSelected(((ImportWizardModel) getWizard().getResult()).isRefSimulated());
        }
        else
        {
            otherImportsButton.setSelected(true);
        }

        // Align file chooser field with the button text instead of the button itself
        VBox.setMargin(sourceChooser, new Insets(0D, 0D, 0D, indentSize));

        // Only enable the file chooser when other sources is selected
        sourceChooser.disableProperty().bind(Bindings.not(otherImportsButton.selectedProperty()));

        final VBox otherImportsBox = new VBox(UiScale.scale(0.75D), otherImportsButton, sourceChooser);
        final VBox box = new VBox(UiScale.scale(3D), packCompsButton, simCompsButton, otherImportsBox);
        box.setAlignment(Pos.TOP_LEFT);
        box.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);

        // Add everything for the first step
        getChildren().addAll(box);
        refreshState();
    }

    private void refreshState()
    {
        final ImportWizardModel result = (ImportWizardModel) getWizard().getResult();

        // One of the reference pack buttons is selected
        final boolean hasSourceFiles = result.getSourceFiles().length > 0;
        final boolean hasCompounds = result.getCompounds().size() > 0;
        final boolean isValid = packCompsButton.isSelected() || simCompsButton.isSelected();

        // Set paths in source chooser
        sourceChooser.getSelectedPaths().clear();
        sourceChooser.getSelectedPaths().addAll(Lists.newArrayList(result.getSourceFiles()));

        // Pick the next step based on the selection
        final String newTitle;
        // The next step depends on the model, not the buttons: "mergeReplaceRefCompsStep" for file
        // imports, otherwise the real or simulated reference step.
        if (!result.isAddRefComps())
            newTitle = "mergeReplaceRefCompsStep";
        else if (!result.isRefSimulated())
            newTitle = "chooseRefCompsStep";
        else
            newTitle = "chooseSimRefCompsStep";

        setStepTitle(newTitle);

        // Update status message
        final StatusMessage statusMsg;
        // The checks run in order; a complete step or the first visit shows nothing, and an
        // unknown sealed pack overrides the compound count.
        if (isComplete() || firstStep)
        {
            // No messages on first step or if enough information has been entered
            statusMsg = null;
        }
        else if (isValid)
        {
            // Nothing to report if a button is selected
            statusMsg = null;
        }
        else if (hasCompounds)
        {
            final int numComps = result.getCompounds().size();
            if (result.isUnknownSealedPack())
                statusMsg = new StatusMessage(addCompsWiz1UnknownSealedPackErrorMsg$, StatusLevel.ERR);
            else if (numComps == 1)
                statusMsg = new StatusMessage(singular(addCompsWiz1NumCompsFoundTxt$), StatusLevel.OK);
            else
                statusMsg = new StatusMessage(printf(plural(addCompsWiz1NumCompsFoundTxt$), numComps), StatusLevel.OK);
        }
        else if (!hasSourceFiles)
        {
            statusMsg = new StatusMessage(addCompsWiz1NoSourcesTxt$, StatusLevel.ERR);
        }
        else
        {
            statusMsg = new StatusMessage(addCompsWiz1NoCompoundsFoundTxt$, StatusLevel.ERR);
        }
        setStepData(statusMsg);

        // Valid if a pack button is selected or compounds were read without an unknown sealed pack
        setValid(isValid || (hasCompounds && !result.isUnknownSealedPack()));
    }

    private void startImport()
    {
        // After the first import the step stops being treated as fresh, so errors become visible.
        firstStep = false;
        getWizard().getExecutor().submit(new ImportFilesTask(this, (Path[]) sourceChooser.getSelectedPaths().toArray(new Path[0])));
    }

    private void bindHandlers()
    {
        final ImportWizardModel result = (ImportWizardModel) getWizard().getResult();

        final ActionHandler handler = event ->
        {
            // If the file chooser field fired, read the chosen files
            // no matter what choice was made for where the files came from.
            if (event.getTarget() == sourceChooser)
            {
                result.setSourceFiles((Path[]) sourceChooser.getSelectedPaths().toArray(new Path[0]));
                startImport();
            }
            // Otherwise reset the chosen sources
            else
            {
                result.setAddRefComps(packCompsButton.isSelected() || simCompsButton.isSelected());
                result.setRefSimulated(simCompsButton.isSelected());
                // Switching source type discards earlier files, pack prints and compounds, so
                // stale imports do not carry into the next step.
                result.setSourceFiles(null);
                result.setPackPrints(null);
                result.setCompounds(new HashSet());
            }
        };

        packCompsButton.setOnAction(handler);
        simCompsButton.setOnAction(handler);
        otherImportsButton.setOnAction(handler);
        sourceChooser.setOnAction(handler);

        // Any change to these model properties refreshes the page.
        selectionListener = state -> refreshState();
        result.addListener(
                selectionListener,
                ImportWizardModel.Property.SOURCE_FILES,
                ImportWizardModel.Property.CHOSEN_FILES,
                ImportWizardModel.Property.ADD_REF_COMPS,
                ImportWizardModel.Property.REF_ARE_SIMULATED,
                ImportWizardModel.Property.UNKNOWN_SEALED_PACK,
                ImportWizardModel.Property.PACK_PRINTS
        );

        stepListener = new ChangeListener2()
        {
            @Override
            public void changed()
            {
                refreshState();
            }
        };

        addListener(stepListener);

        final FileDropHandler dropHandler = new FileDropHandler(true, FileType.XCPD.getExtension(), FileType.PACK.getExtension())
        {
            @Override
            protected void onFilesDropped(final List filePaths)
            {
                // Simulate a user choice for other imports
                if (!otherImportsButton.isSelected())
                    otherImportsButton.fire();

                // Propagate the dropped files to the file chooser and trigger an event
                // for the file chooser so that they are read.
                sourceChooser.getSelectedPaths().clear();
                sourceChooser.getSelectedPaths().addAll(filePaths);
                // This fires on the chooser itself, so the handler's target check treats it as a
                // file choice and imports the files.
                Event.fireEvent(sourceChooser, new ActionEvent());
            }
        };

        // Allow dropping files onto this step
        setOnDragOver(dropHandler);
        setOnDragDropped(dropHandler);
    }

    private void unbindHandlers()
    {
        packCompsButton.setOnAction(null);
        simCompsButton.setOnAction(null);
        otherImportsButton.setOnAction(null);
        sourceChooser.setOnAction(null);
        ((ImportWizardModel) getWizard().getResult()).removeListener(selectionListener);
        // The step listener is fired here as well as being detached from the step.
        removeListener(stepListener);
        setOnDragOver(null);
        setOnDragDropped(null);
    }

    /**
     * Simple file matcher for file types supported by the CompoundImporter.
     */
    static final class CompoundFileMatcher implements PathMatcher
    {
        @Override
        public boolean matches(final Path path)
        {
            final boolean matches;
            // A null path never matches; any other path matches only if the importer recognises
            // its type.
            if (path == null)
                matches = false;
            else
                matches = CompoundImporter.ImportFileType.detectFileType(path) != null;
            return matches;
        }
    }
}
