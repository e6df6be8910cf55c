package bratenia.ccma.d.b.a.batch;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.compoundsets.ListCompoundSet;
import bratenia.ccma.compsetimport.ImportState;
import bratenia.ccma.core.library.compound.key.CompoundKey;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.legacyuuid.CompoundImporter;
import bratenia.ccma.legacyuuid.LegacyUuids;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.libman.LibManResources;
import bratenia.ccma.libman.LibmanTool;
import bratenia.utils.events.FxThreads;
import bratenia.utils.events.NamedThread;
import bratenia.utils.gauge.CancelToken;
import bratenia.utils.gauge.Gauge;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Add compounds: shows the import wizard, then adds what was chosen to the library off the FX
 * thread (reference packs by frequency, or the chosen packs, compound files and legacy
 * libraries), and makes a list set of the added compounds when the wizard named one.
 */
public final class CompoundSetDragAction extends AbstractTask {
    private final LibmanTool context;
    private final Path[] paths;

    public CompoundSetDragAction(LibmanTool context) {
        this(context, null);
    }

    /** @param paths the files to start the wizard with, or null */
    public CompoundSetDragAction(LibmanTool context, Path[] paths) {
        super(false, false);
        this.context = Preconditions.checkNotNull(context);
        this.paths = paths == null ? null : paths.clone();
    }

    @Override
    public void run() {
        super.run();
        if (FxThreads.isFxThread()) { // the pack files are read, and the compounds added, off the FX thread
            new NamedThread("libman-add-compounds", this::run).start();
            return;
        }
        final Set<LegacyUuids.PackFile> packFiles = LegacyUuids.getPackFiles();
        final ImportState[] chosen = new ImportState[1];
        FxThreads.runAndWait(() -> chosen[0] = ImportState.request(context, paths, packFiles));
        if (chosen[0] != null) {
            addToLibrary(chosen[0]);
        }
        setCancelled(chosen[0] == null);
    }

    private void addToLibrary(ImportState state) {
        final boolean ok;
        final Set<Compound> added = new LinkedHashSet<>();
        if (state.isAddRefComps()) {
            ok = LegacyUuids.installRefComps(CancelToken.NONE, Gauge.NULL_GAUGE, state.getRefFrequencies());
        } else {
            final CompoundImporter importer = new CompoundImporter();
            final int[] counts = importer.importPaths(new LinkedHashSet<>(Arrays.asList(state.getSourceFiles())),
                CancelToken.NONE, Gauge.NULL_GAUGE);
            ok = counts != null && counts[0] != -1;
            for (Object key : importer.getImportedCompounds()) {
                added.add(Compound.of((CompoundKey) key));
            }
        }
        final String setName = state.getCompSetName();
        FxThreads.runLater(() -> {
            if (setName != null && !added.isEmpty()) {
                LibraryDatabase.getSetLibrary().addSetWithUniqueName(
                    new ListCompoundSet(UUID.randomUUID(), setName, added), true, getClass().getName());
            }
            if (!ok) {
                MessageDialog.showOk(context.getStage(), LibManResources.addCompsFailedDialogText$,
                    LibManResources.addCompsWizTitle$, MessageDialog.WARNING_ICON, true);
            }
        });
    }
}
