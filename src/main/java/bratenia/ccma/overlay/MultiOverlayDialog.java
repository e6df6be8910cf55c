/*
 * A modal dialog where the user picks cnx files, or folders to search for them, plus one shared
 * color or automatic colors, and which returns an AddOverlayTask.OverlayPlan. Picking files
 * updates the list of selected files, either directly or through a cancellable background search
 * of the folders. After each pick the status line and the OK button are recomputed, and a warning
 * is shown if the count exceeds the slots left. Changes to the color choice are written to
 * Preferences as they happen. OK builds the plan from the list and the color choice, and any other
 * button sets a null result.
 */
package bratenia.ccma.overlay;

import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.ui.colorpicker.ColorItemBase;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.ui.dialog.ButtonDialog;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.widgets.FileChooserField;
import bratenia.ccma.ui.widgets.StatusLabel;
import bratenia.ccma.legend.LegendModel;
import bratenia.utils.files.FileFilter;
import bratenia.utils.files.FileUtils;
import bratenia.utils.events.BackgroundTask2;
import bratenia.utils.events.NamedThread;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * The limit on selected files is fixed when the dialog is built, from the preference and the
 * overlays that exist at that moment.
 */
final class MultiOverlayDialog extends ButtonDialog
{
    /**************************************************************************
     * FIELDS
     **************************************************************************/

    private FileChooserField fileChooser;
    private RadioButton singleColorButton;
    private RadioButton autoColorButton;
    /**
     * Groups the single-color and auto-color buttons, so exactly one of them is selected.
     */
    private final ToggleGroup colorToggle = new ToggleGroup();
    private ColorItemBase colorPicker;

    private final OverlayContext owner;
    /**
     * The cnx files picked so far, whether chosen directly or found in folders; every status check
     * and the final plan read this list.
     */
    private final List selectedFiles = new ArrayList();
    /**
     * Slots left for new overlays, always at least 1 after the constructor check.
     */
    private final int maxOverlays;
    /**
     * Kept in a field so that removeListeners can detach the same instance.
     */
    private ChangeListener selectionListener;

    /**************************************************************************
     * CONSTRUCTORS
     **************************************************************************/

    public MultiOverlayDialog(@Nonnull final OverlayContext owner)
    {
        super(owner.getWindow(),
            CommonMessages.multiOverlayDialogTitleText$,
            null, true, true);

        checkNotNull(owner);

        this.owner = owner;
        // The limit counts as at least 2, less the existing overlays; for example a preference of
        // 10 with 3 existing gives 7, and a preference of 1 with none existing gives 2.
        this.maxOverlays = Math.max(2, Preferences.getInt("platform.graphs.maxoverlays")) -
            this.owner.getState().getOverlays().count();

        // With no slots left the dialog cannot be built, and an IllegalStateException is thrown.
        if (this.maxOverlays <= 0)
        {
            throw new IllegalStateException();
        }
    }

    /***************************************************************************
     * {@link ButtonDialog} METHODS
     **************************************************************************/

    @Override
    protected void reset()
    {
        // Detaches the handlers before the base reset, so a reset does not write Preferences or
        // rerun the selection.
        removeListeners();

        super.reset();
    }

    private void addListeners()
    {
        // Stores whether auto color is selected, so the next dialog opens with the same choice.
        this.selectionListener = (a, b, c) ->
            Preferences.setBoolean(
                "platform.overlays.cyclecolors",
                    this.colorToggle.getSelectedToggle() == this.autoColorButton);

        this.colorToggle.selectedToggleProperty().addListener(this.selectionListener);

        // Choosing a color in the picker also switches to single-color mode and stores the color
        // under the state's name.
        this.colorPicker.getPicker().setOnAction((e) ->
        {
            this.singleColorButton.setSelected(true);

            final Color color = this.colorPicker.getPicker().getColor();

            if (color != null)
            {
                Preferences.setColor(this.owner.getState().getName(), color);
            }
        });

        // Each change to the chosen paths recomputes the selected files.
        this.fileChooser.setOnAction(e -> processSelection());
    }

    private void removeListeners()
    {
        // Undoes each hook that addListeners sets.
        this.colorToggle.selectedToggleProperty().removeListener(this.selectionListener);

        this.colorPicker.getPicker().setOnAction(null);

        this.fileChooser.setOnAction(null);
    }

    @Override
    protected Region buildContent()
    {
        this.singleColorButton = new RadioButton(CommonMessages.multiOverlayDialogSingleColorText$);
        this.autoColorButton = new RadioButton(CommonMessages.multiOverlayDialogAutoColorText$);
        this.colorPicker = new ColorItemBase();
        // The field allows choosing several files or folders at once.
        this.fileChooser = new FileChooserField(
            CommonMessages.multiOverlayDialogFFText$, new FileChooserHelper(this.owner.getFileContext()),
            FileChooserField.SelectionMode2.MULTI_OPEN, true);

        final FileChooserHelper chooser = this.fileChooser.getChooser();
        chooser.getExtensionFilters().add(FileChooserHelper.cnxFilter);
        chooser.setTitle(CommonMessages.multiOverlayDialogChooserTitle$);

        // Starts from the color last stored for this state.
        this.colorPicker.getPicker().setColor(Preferences.getColor(this.owner.getState().getName()));

        final LegendModel legend = owner.getState().getLegend();
        // The colors already in the legend's color group are offered as custom colors, so an
        // existing overlay color can be reused.
        if (legend.hasGroup(OverlayState.COLOR_KEY))
        {
            for (Object key :  legend.getLines(OverlayState.COLOR_KEY))
            {
                this.colorPicker.getPicker().getCustomColors().add(legend.getColor(key));
            }
        }
        this.colorToggle.getToggles().setAll(this.singleColorButton, this.autoColorButton);

        // The toggle is set before addListeners runs, so this first selection writes nothing back
        // to Preferences.
        if (Preferences.getBoolean("platform.overlays.cyclecolors"))
        {
            this.colorToggle.selectToggle(this.autoColorButton);
        }
        else
        {
            this.colorToggle.selectToggle(this.singleColorButton);
        }

        final HBox hb = new HBox(UiScale.scale(1));
        hb.setAlignment(Pos.CENTER_LEFT);
        hb.getChildren().setAll(this.singleColorButton, this.colorPicker);

        final Pane root = new VBox(UiScale.scale(1));
        {
            VBox.setMargin(this.fileChooser, new Insets(0, 0, UiScale.scale(2), 0));
            VBox.setMargin(hb, new Insets(0, 0, 0, UiScale.scale(5)));

            // We override padding so the final two items line up vertically.
            VBox.setMargin(this.autoColorButton, new Insets(0, 0, UiScale.scale(1), UiScale.scale(5)));
            root.getChildren().setAll(this.fileChooser, hb, this.autoColorButton);
        }

        // Listeners are attached only after the controls exist and their first values are set.
        addListeners();
        // Sets the initial status and disables OK while nothing is selected.
        updateStatus();

        this.fileChooser.requestFocus();

        return root;
    }

    @Override
    protected double getPadding()
    {
        return UiScale.scale(2.0);
    }

    @Override
    protected void onButtonPressed(@Nonnull final ButtonBase source)
    {
        if (source == getOkButton())
        {
            // Auto color is passed as a null color, which gives the plan no colors.
            final Color c = this.colorToggle.getSelectedToggle() == this.autoColorButton ?
                null : this.colorPicker.getPicker().getColor();

            // OK is only enabled when updateStatus found at least one file within the limit, so
            // the plan constructor gets a non-empty list of cnx files.
            setResult(new AddOverlayTask.OverlayPlan(c, (Path[]) this.selectedFiles.toArray(new Path[0])));
        }
        else
        {
            // Any other button gives a null result, which AddOverlayTask treats as cancel.
            setResult(null);
        }

        super.onButtonPressed(source);
    }

    private void processSelection()
    {
        final Collection<Path> paths = this.fileChooser.getSelectedPaths();
        // A directory anywhere in the selection sends the whole selection through the background
        // search.
        final boolean containsDirectories =
            paths.stream().anyMatch((path) -> path != null && Files.isDirectory(path));
        final FileFilter filter = new FileFilter(FileType.CNX.getExtension());

        if (containsDirectories)
        {
            new BackgroundTask2<Set>()
            {
                @Override
                protected Set compute()
                {
                    DelayedWindow window = DelayedWindow.EMPTY;
                    Set files = Collections.emptySet();

                    try
                    {
                        // The search window can be cancelled; cancelling turns the result into
                        // null.
                        window = DelayedWindow.create(
                            CommonMessages.multiOverlayDialogDDText$, getStage(),
                            DelayedWindow.CloseMode.CANCEL, false);

                        files = FileUtils.findFiles(paths, filter, 20, window.getCancelToken(), null);
                    }
                    finally
                    {
                        window.close();

                        // Runs in finally, so the check covers a search that ended early because
                        // it was cancelled.
                        files = window.getCancelToken().isStopped() ? null : files;
                    }

                    return files;
                }

                @Override
                protected void done(Set files)
                {
                    // A cancelled search also clears the chooser's selection, so the field and the
                    // list agree.
                    if (files == null)
                    {
                        fileChooser.getSelectedPaths().clear();
                        files = Collections.emptySet();
                    }

                    // The list is replaced, not added to, on each pick.
                    selectedFiles.clear();
                    selectedFiles.addAll(files);

                    updateStatus();
                    warnTooMany();
                }

            }.execute();
        }
        else
        {
            selectedFiles.clear();

            // Without directories, only existing non-directory paths that match the cnx filter are
            // kept.
            paths.stream()
                .filter((path) -> path != null && ! Files.isDirectory(path) && filter.matches(path))
                .forEach((path) -> selectedFiles.add(path));

            updateStatus();
            warnTooMany();
        }
    }

    private void warnTooMany()
    {
        // Warns only when the selection exceeds the free slots; updateStatus already disables OK
        // in that case.
        if (this.selectedFiles.size() > this.maxOverlays)
        {
            // The warning dialog is opened from a separate thread rather than from the caller's.
            new NamedThread("multi-overlays-warning-thread")
            {
                @Override
                public void run()
                {
                    super.run();

                    // The existing number of overlays
                    final int existing = owner.getState().getOverlays().count();
                    // Adds the existing overlays back, giving the total limit of at least 2.
                    final int newMax = maxOverlays + existing;

                    // If none of the overlays are existing, we can keep it short and sweet and just
                    // display the number of specs vs the number of max overlays in the preferences.
                    if (existing == 0)
                    {
                        // With no existing overlays, the message gives the selected count and the
                        // total limit.
                        MessageDialog.showOk(
                            getStage(),
                            CommonMessages.printf(CommonMessages.multiOverlayTooManyShortText$, selectedFiles.size(), newMax, newMax),
                            CommonMessages.multiOverlayTooManySpecsTitle$,
                            MessageDialog.WARNING_ICON, true);
                    }
                    else
                    {
                        // Otherwise, we are displaying the numbers of overlays we have to resize to
                        // get all the overlays on the graph.

                        // Long message pluralizes based on the number of existing spectra
                        final String msg =
                            CommonMessages.pluralize(
                                CommonMessages.multiOverlayTooManyLongText$, existing != 1);

                        // With existing overlays, the message gives the total limit, the existing
                        // count and the selected count, worded by whether one or several overlays
                        // exist.
                        MessageDialog.showOk(
                            getStage(),
                            CommonMessages.printf(msg, newMax, existing, selectedFiles.size()),
                            CommonMessages.multiOverlayTooManySpecsTitle$,
                            MessageDialog.WARNING_ICON, true);
                    }
                }
            }
            .start();
        }
    }

    /**
     * Sets the status line and enables OK only when the selection is non-empty and within the
     * limit.
     */
    private void updateStatus()
    {
        boolean leaveOk = false;

        // Detect changes to our file selection...
        if (this.selectedFiles.isEmpty())
        {
            // With nothing chosen in the field, the status is simply cleared.
            if (this.fileChooser.getSelectedPaths().isEmpty())
            {
                getMessagePane().clear();
            }
            else
            {
                // Paths were chosen, but none of them is a cnx file.
                getMessagePane().setStatus(
                    CommonMessages.multiOverlayNoSpecsStatusText$, StatusLabel.StatusLevel.ERR);
            }
        }
        else if (this.selectedFiles.size() > this.maxOverlays)
        {
            // For example, with 7 slots and 8 files, OK stays disabled.
            getMessagePane().setStatus(
                CommonMessages.multiOverlayTooManyStatusText$, StatusLabel.StatusLevel.ERR);
        }
        else
        {
            // Shows the count, worded by whether it is one or several.
            getMessagePane().setStatus(
                CommonMessages.printf(
                    CommonMessages.pluralize(CommonMessages.multiOverlayOkStatusText$, this.selectedFiles.size() != 1),
                        this.selectedFiles.size()),
                    StatusLabel.StatusLevel.OK);
            leaveOk = true;
        }

        // Every branch but the last leaves OK disabled.
        getOkButton().setDisable(! leaveOk);
    }
}
