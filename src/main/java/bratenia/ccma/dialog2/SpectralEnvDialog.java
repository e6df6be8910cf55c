/*
 * Asks the user whether to import with a spectrum file they pick or with the default spectral
 * environment, and returns that choice as the dialog result. buildContent creates the two radio
 * buttons in one toggle group, plus a file chooser restricted to the CNX filter, and then installs
 * action handlers. Every radio or chooser action re-runs updateStatus, which keeps the OK button
 * and the chooser's enabled state in step with the selection. OK yields the first chosen path, or
 * null for the default option, and getResultText renders either case.
 */
package bratenia.ccma.dialog2;

import bratenia.ccma.core.ui.controls.events.ActionHandler;
import bratenia.ccma.ui.dialog.ButtonDialog;
import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.widgets.FileChooserField;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.Messages;

import com.google.common.base.Preconditions;

import java.nio.file.Path;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public final class SpectralEnvDialog
extends ButtonDialog
{
    /** Main window. */
    private final MainWindow owner;
    /** Local components. */
    private FileChooserField fileChooser;
    /** Local components. */
    private RadioButton spectrumRadio, defaultRadio;

    /**
     * Creates a new modal importer dialog.
     * 
     * @param owner Main window instance
     */
    public SpectralEnvDialog(final MainWindow owner)
    {
        super(owner.getWindow(), Messages.importCompoundFileEnvDialogTitle$, null, true, true);
        
        // Validate input
        Preconditions.checkNotNull(owner);
        
        // Set state
        this.owner = owner;
    }

    
    @Override
    protected double getPadding()
    {
        return UiScale.scale(2.0);
    }

    
    @Override
    protected void reset()
    {
        // removeListeners dereferences the radio buttons and the chooser, so reset must only run
        // after buildContent has created them.
        removeListeners();
        super.reset();
    }

    
    /**
     * Installs the action handlers that refresh the component state.  
     */
    private void addListeners()
    {
        // Use a change action to detect when things change
        final ActionHandler clearHandler = event -> updateStatus();
        // One shared handler serves all three components: whichever one fires, updateStatus
        // rereads the whole state and ignores the event itself.
        spectrumRadio      .setOnAction(clearHandler);
        defaultRadio       .setOnAction(clearHandler);
        fileChooser   .setOnAction(clearHandler);
    }


    /**
     * Removes the action handlers.  
     */
    private void removeListeners()
    {
        spectrumRadio      .setOnAction(null);
        defaultRadio       .setOnAction(null);
        fileChooser   .setOnAction(null);
    }


    @Override
    protected Region buildContent()
    {
        final VBox box = new VBox();
        final Label label = new Label(Messages.importCompoundFileEnvDialogText$);
        spectrumRadio = new RadioButton(Messages.printf(Messages.importCompoundFileEnvDialogSpectrumRadioButtonText$, FileType.CNX.getExtension()));
        VBox.setMargin(spectrumRadio, new Insets(UiScale.scale(1.5), 0, 0, UiScale.scale(2)));
        
        // Create a new filechooser field with the proper settings
        final FileChooserHelper fileChooserHelper = new FileChooserHelper(owner.getUserDirectories());
        fileChooserHelper.setTitle(Messages.importCompoundFileFileDialogChooserTitle$);
        // The CNX filter is both added and selected, so the chooser opens showing the same file
        // type that the spectrum radio text names.
        fileChooserHelper.getExtensionFilters().add(FileChooserHelper.cnxFilter);
        fileChooserHelper.setSelectedFilter(FileChooserHelper.cnxFilter);
        fileChooser = new FileChooserField(null, fileChooserHelper, FileChooserField.SelectionMode2.FILE_OPEN);
        
        VBox.setMargin(fileChooser, new Insets(UiScale.scale(0.5), 0, 0, UiScale.scale(3.5)));
        defaultRadio  = new RadioButton(Messages.importCompoundFileEnvDialogDefaultRadioButtonText$);
        VBox.setMargin(defaultRadio, new Insets(UiScale.scale(2), 0, UiScale.scale(1), UiScale.scale(2)));
        final ToggleGroup buttonGroup = new ToggleGroup();
        buttonGroup.getToggles().addAll(spectrumRadio, defaultRadio);
        // The spectrum option is preselected before updateStatus runs, so the dialog opens with
        // the chooser enabled and OK depending on whether a path is present.
        spectrumRadio.setSelected(true);
        box.getChildren().addAll(label, spectrumRadio, fileChooser, defaultRadio);
        // The message pane is hidden because this dialog never sets a status message; its only
        // feedback is the disabled OK button.
        getMessagePane().setVisible(false);
        addListeners();
        updateStatus();
        return box;
    }


    @Override
    protected void onButtonPressed(final ButtonBase button)
    {
        if (button == getOkButton())
        {
            // A null result stands for the default environment. The path is only taken while the
            // spectrum option is selected, so a path left in the disabled chooser is ignored.
            setResult(spectrumRadio.isSelected() ? fileChooser.getFirstPath() : null);
            close(false);
        }
        else
        {
            setResult(null);
            close(true);
        }
    }


    @Override
    protected String getResultText()
    {
        return getResult() == null ? "Default Spectral Environment" : ((Path) getResult()).toString();
    }


    /**
     * Updates the enabled state of the OK button and the file chooser. 
     */
    private void updateStatus()
    {
        // OK is disabled only for the spectrum option with no path. Spectrum with no file gives a
        // disabled OK; spectrum with a file, or the default option, gives an enabled OK.
        getOkButton().setDisable(spectrumRadio.isSelected() && fileChooser.getFirstPath() == null);
        fileChooser.setDisable(defaultRadio.isSelected());
    }
}
