/*
 * Lets the user name a new list compound set and pick profile files to fill it. Choosing files
 * fires the file field's action, which starts a ProfileFileReadTask; the task merges the compounds
 * of every readable CNX metaprofile into one ListCompoundSet and stores it as the dialog result
 * when done. updateStatus then renames the result to match the name field, shows a count or error,
 * and enables OK only with a result and a valid name. Files given at construction are loaded the
 * same way once the dialog is shown.
 */
package bratenia.ccma.dialogs;

import bratenia.ccma.analysis.io.cnx.CnxFileIo;
import bratenia.ccma.compoundsets.ListCompoundSet;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.core.ui.controls.events.ActionHandler;
import bratenia.ccma.ui.field.StringField;
import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.dialog.ButtonDialog;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.ccma.ui.widgets.FileChooserField;
import bratenia.ccma.ui.widgets.StatusLabel.StatusLevel;
import bratenia.ccma.ui.widgets.StatusLabel.StatusMessage;
import bratenia.ccma.libman.LibManResources;
import bratenia.ccma.libman.LibmanTool;
import bratenia.ccma.d.b.a.undo.RenameCompCommand;
import bratenia.utils.ObjectUtils;
import bratenia.utils.events.BackgroundTask2;
import bratenia.utils.files.FileUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import javafx.beans.InvalidationListener;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public final class NewCsFromProfileDialog extends ButtonDialog
{
    private final LibmanTool owner;
    /**
     * Immutable copy, so later changes to the caller's collection have no effect; Guava's copy
     * also rejects null elements.
     */
    private final Collection initialFiles;

    /**
     * Holds back the no-compounds error until the first read has finished, so the dialog opens
     * without an error.
     */
    private boolean initialLoad = true;
    private StringField nameField;
    private FileChooserField fileField;

    public NewCsFromProfileDialog(final LibmanTool theOwner, final Collection files)
    {
        super(theOwner.getDialog(), LibManResources.newCSFromProfileDialogTitle$, null, false, true);
        Preconditions.checkNotNull(theOwner);

        owner = theOwner;
        initialFiles = ImmutableSet.copyOf(files);
    }

    /**
     * @see ButtonDialog#reset
     */
    @Override
    protected void reset()
    {
        // Detaches the file field's action handler before the base reset, so that field can no
        // longer start a read.
        removeListeners();
        super.reset();
    }

    @Override
    protected Region buildContent()
    {
        // Set up the file chooser
        final FileChooserHelper fileChooser = new FileChooserHelper(owner.getUserDirectories());
        fileChooser.getExtensionFilters().add(FileChooserHelper.cnxFilter);
        fileField = new FileChooserField(
                LibManResources.newCSFromProfileDialogFileFieldTitle$,
                fileChooser,
                FileChooserField.SelectionMode2.MULTI_OPEN
        );

        // Starts at the default name, which onFinished replaces with the read set's name only
        // while the field still holds this default.
        nameField = new StringField(RenameCompCommand.DEFAULT_NAME);
        nameField.setPrefColumnCount(30);
        // Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the field never grows past its
        // thirty-column preferred width.
        nameField.setMaxWidth(Double.NEGATIVE_INFINITY);

        final VBox nameBox = new VBox(UiScale.scale(0.583333D), new Label(LibManResources.newCSFromProfileDialogNameLabel$), nameField);
        final VBox pane = new VBox(UiScale.scale(3D), nameBox, fileField);
        pane.setPadding(new Insets(UiScale.scale(1D), UiScale.scale(1D), UiScale.scale(2D), UiScale.scale(1D)));

        // The action handlers must be installed before updateStatus() runs, because
        // updateStatus() only refreshes the status message and OK button from the current
        // fields.
        addListeners();
        updateStatus();

        if (!initialFiles.isEmpty())
        {
            // Fill in the initially given files once the dialog is shown
            getStage().setOnShown(event ->
            {
                // ImmutableSet keeps insertion order, so the chooser starts in the folder of the
                // first given file; firing the action then runs the same read a user choice would.
                fileField.getSelectedPaths().addAll(initialFiles);
                owner.getUserDirectories().setLastDirectory(((Path) initialFiles.stream().findFirst().get()).getParent());
                fileField.fireEvent(new ActionEvent());
                // Clearing the handler makes this automatic load happen on the first show only.
                getStage().setOnShown(null);
            });
        }

        return pane;
    }

    private void addListeners()
    {
        nameField.setOnAction(event -> updateStatus());
        nameField.textProperty().addListener((InvalidationListener) observable -> updateStatus());
        fileField.setOnAction(new ActionHandler()
        {
            @Override
            public void handle(final ActionEvent event)
            {
                // The task works on a snapshot of the selection; an empty choice drops any earlier
                // result instead of starting a task.
                final Set selectedFiles = new HashSet(fileField.getSelectedPaths());
                if (selectedFiles.isEmpty())
                {
                    setResult(null);
                    updateStatus();
                }
                else
                {
                    new ProfileFileReadTask(selectedFiles).start();
                }
            }
        });
    }

    private void removeListeners()
    {
        fileField.setOnAction(null);
    }

    private void updateStatus()
    {
        StatusMessage statusMsg;
        // Checks run in priority order: an invalid name wins, then the quiet first load, then
        // selected files that gave no set, then nothing chosen, and only then the count of a set.
        if (!nameField.isValid())
        {
            final String errorMsg = LibManResources.newCSFromProfileDialogEmptyNameMsg$;
            statusMsg = new StatusMessage(errorMsg, StatusLevel.ERR);
        }
        else if (initialLoad)
        {
            statusMsg = null;
        }
        else if (getResult() == null && !fileField.getSelectedPaths().isEmpty())
        {
            final String errorMsg = LibManResources.newCSFromProfileDialogNoCompsMsg$;
            statusMsg = new StatusMessage(errorMsg, StatusLevel.ERR);
        }
        else if (getResult() == null)
        {
            statusMsg = null;
        }
        else
        {
            // Rebuild the compound set with the new name if the name changed
            if (!ObjectUtils.equal(nameField.getValue(), ((ListCompoundSet) getResult()).getName()))
                setResult(new ListCompoundSet((ListCompoundSet) getResult(), nameField.getValue()));

            // Example: one compound passes false to pluralize for the singular text; three pass
            // true and print 3.
            final int numComps = ((ListCompoundSet) getResult()).getMembers().size();
            final String msg = LibManResources.printf(LibManResources.pluralize(LibManResources.newCSFromProfileDialogNumCompsMsg$, numComps > 1), numComps);
            statusMsg = new StatusMessage(msg, StatusLevel.OK);
        }

        getMessagePane().clear();
        if (statusMsg != null)
        {
            getMessagePane().setStatus(statusMsg);
        }

        // OK stays disabled until a set was read and the name is valid; the text listener reruns
        // this check on each edit.
        getOkButton().setDisable(getResult() == null || !nameField.isValid());
    }

    private class ProfileFileReadTask extends BackgroundTask2<ListCompoundSet>
    {
        private final Set selectedFiles;

        private ProfileFileReadTask(final Set theFiles)
        {
            // The task keeps its own copy; a null or empty set is refused here, matching the
            // handler's empty check.
            selectedFiles = new HashSet();

            Preconditions.checkNotNull(theFiles);
            Preconditions.checkArgument(!theFiles.isEmpty());

            selectedFiles.addAll(theFiles);
        }

        @Override
        protected ListCompoundSet compute()
        {
            ListCompoundSet cs = null;
            // Starting from EMPTY lets the finally block close a window even if create throws.
            DelayedWindow progressWindow = DelayedWindow.EMPTY;
            try
            {
                progressWindow = DelayedWindow.create(
                        LibManResources.newCSFromProfileDialogReadingDelayTxt$,
                        getStage()
                );

                final Set files = FileUtils.findFiles(selectedFiles, FileType.CNX::matches, 20, null, null);
                final Set comps = new HashSet();
                files.forEach(
                        (Consumer<Path>) path ->
                        {
                            // Files without a readable metaprofile are skipped; a compound found
                            // in several files is kept once in the set.
                            final ChannelMap metaprofile = CnxFileIo.readMetaprofile(path);
                            if (metaprofile != null)
                                comps.addAll(metaprofile.getCompounds());
                        }
                );

                // With no compounds cs stays null, so onFinished clears the result and
                // updateStatus reports the no-compounds error.
                if (!comps.isEmpty())
                {
                    String title = RenameCompCommand.DEFAULT_NAME;
                    // Only a single file names the set, from a resource pattern filled with the
                    // file name minus its CNX extension; several files keep the default name.
                    if (files.size() == 1)
                    {
                        final Path file = (Path) files.stream().findFirst().get();
                        title = LibManResources.printf(
                                LibManResources.newCSFromProfileDialogCSNameTxt$,
                                FileUtils.replaceExtension(FileUtils.getFileNameOrSelf(file), "", FileType.CNX.getExtension()).toString()
                        );
                    }

                    // Each read makes a new random UUID, so reading the same files twice gives two
                    // distinct sets.
                    cs = new ListCompoundSet(UUID.randomUUID(), title, comps);
                }
            }
            finally
            {
                progressWindow.close();
            }
            return cs;
        }

        @Override
        protected void onFinished(final ListCompoundSet cs)
        {
            setResult(cs);
            // A name the user typed is kept; updateStatus then copies it into the result.
            final boolean updateName = cs != null && RenameCompCommand.DEFAULT_NAME.equals(nameField.getValue());
            if (updateName)
                nameField.setValue(cs.getName());
            // From now on an empty read shows as an error instead of being hidden.
            initialLoad = false;
            updateStatus();
        }
    }
}
