package bratenia.ccma.profiler.cache.persistence.tasks;

import bratenia.ccma.analysis.io.cnx.CnxFile;
import bratenia.ccma.application.command.document.FileDocument;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.model.fit.ChannelMap;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.document.state.DocumentCloseCommand;
import bratenia.ccma.document.state.DocumentSaveCommand;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.overlay.AbstractOverlayLoader;
import bratenia.ccma.overlaylines.OverlayLines;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.utils.events.FxThreads;
import bratenia.utils.log.Log;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

/**
 * Opens a CNX file in the Profiler: the file the document names under {@code opened.file}, or one
 * the user picks. The options {@code preserve.zoom}, {@code preserve.overlays},
 * {@code preserve.comp.selection} and {@code preserve.compset} keep the zoom, the overlays, the
 * compounds selected (those the new file profiles too) and the active compound sets. A modified
 * profile is first offered for saving, as Close does.
 */
public class ProfilerOpenTask extends AbstractOverlayLoader implements Runnable {
    private final ProfilerApplication profiler;
    private boolean cancelled;

    public ProfilerOpenTask(ProfilerApplication profiler, FileDocument document) {
        super(profiler, document);
        this.profiler = profiler;
    }

    protected void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /** Whether the last run was cancelled or failed. */
    public boolean isCancelled() {
        return cancelled;
    }

    /** Whether the opened file is shown as read-only: saving then asks for another file. */
    protected boolean isReadOnly(Path path) {
        return !Files.isWritable(path);
    }

    private boolean flag(String key) {
        return Boolean.TRUE.equals(getFileDocument().get(key));
    }

    private Path choosePath() {
        Path path = getFileDocument().getPath();
        if (path == null) {
            FileChooserHelper chooser = new FileChooserHelper(profiler.getUserDirectories());
            chooser.setTitle(Messages.openSpectrumChooserTitle$);
            chooser.getExtensionFilters().add(FileChooserHelper.cnxFilter);
            Path[] chosen = new Path[1];
            FxThreads.runAndWait(() -> chosen[0] = chooser.chooseOpenFile(profiler.getWindow()));
            path = chosen[0];
        }
        return path;
    }

    /**
     * Offers to save a modified profile before another replaces it, as Close does.
     *
     * @return false when the user cancels or the save fails
     */
    private boolean saveFirst() {
        final OverlayLines state = profiler.getOverlayLines();
        if (!state.isDirty() || state.getSpectralAxis() == null) {
            return true;
        }
        return DocumentCloseCommand.offerSave(profiler.getDialogStage(), () -> {
            final DocumentSaveCommand<?> save = profiler.getSettings().createSaveCommand();
            save.run();
            return save.isSaved();
        });
    }

    @Override
    public void run() {
        setCancelled(false);
        if (!saveFirst()) {
            setCancelled(true);
            return;
        }
        final Path path = choosePath();
        if (path == null) {
            setCancelled(true);
            return;
        }
        final OverlayLines state = profiler.getOverlayLines();
        final DocumentState.DocumentFile previous = state.getDocumentFile();
        beforeOpen(path);
        beforeFileChange(path);
        final CnxFile cnx;
        try (DelayedWindow delay = DelayedWindow.create(Messages.openSpectrumDelayDialogText$, profiler.getWindow())) {
            cnx = profiler.getSpectrumCache().read(path);
        }
        if (cnx == null || cnx.getSpectrum() == null) {
            Log.log("Could not open spectrum " + path);
            MessageDialog.showOk(profiler.getWindow(), Messages.printf(Messages.openSpectrumFailedDialogText$, path),
                    Messages.openSpectrumFailedDialogTitle$, MessageDialog.WARNING_ICON, true);
            setCancelled(true);
            return;
        }
        final SpectralAxis axis = new SpectralAxis(cnx.getSpectrum());
        axis.updateDataArrays(false, true); // the shown intensities, from the file's data and effects
        FxThreads.runAndWait(() -> {
            Set selected = state.getSelectedCompounds();
            Set activeSets = state.getActiveCsets();
            if (!flag("preserve.overlays")) {
                state.getSpectrum().clearOverlays();
            }
            state.setDetails(cnx.getDetails());
            state.setMetaprofile(new ChannelMap(cnx.getMetaprofile())); // edits change the copy, not the cached file
            state.setSpectrum(axis);
            state.setFile(new DocumentState.DocumentFile(path, !isReadOnly(path))); // true: saved in place, as the recent list and Save read it
            state.setDirty(false);
            getFileDocument().restoreInto(state); // a restored session's copy becomes its file's unsaved document
            state.setSelectedCompounds(flag("preserve.comp.selection")
                    ? ImmutableSet.copyOf(Sets.intersection(selected, cnx.getMetaprofile().getCompounds()))
                    : ImmutableSet.of());
            if (flag("preserve.compset")) {
                state.setActiveCsets(activeSets);
            }
            profiler.getSettings().clearHistory();
        });
        afterFileChange(previous == null ? null : previous.getPath());
        if (!flag("preserve.zoom")) {
            afterOpen(path);
        }
    }
}
