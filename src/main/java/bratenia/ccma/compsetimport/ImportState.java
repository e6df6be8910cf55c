package bratenia.ccma.compsetimport;

import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.compsetimport.ImportWizardModel.Property;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.legacyuuid.LegacyUuids;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.legacyuuid.RefSetItem;
import bratenia.ccma.libman.LibManResources;
import bratenia.ccma.libman.LibmanTool;
import bratenia.ccma.ui.step.Wizard;
import bratenia.utils.events.FxThreads;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The Add compounds wizard's model as the confirm step names it: the same model, its properties
 * called fields.
 */
public final class ImportState extends ImportWizardModel {

    /** The properties of the model under the names the confirm step uses. */
    public static final class Field {
        public static final Property SOURCE_FILES = Property.SOURCE_FILES;
        public static final Property PACKFILE_NAMES = Property.PACKFILE_NAMES;
        public static final Property PACK_PRINTS = Property.PACK_PRINTS;
        public static final Property NUM_COMP_PACKS = Property.NUM_COMP_PACKS;
        public static final Property NUM_LEGACY_SOURCES = Property.NUM_LEGACY_SOURCES;
        public static final Property NUM_LOOSE_XCPD = Property.NUM_LOOSE_XCPD;
        public static final Property COMP_SET_NAME = Property.COMP_SET_NAME;
        public static final Property REPLACE_REF_COMPS = Property.REPLACE_REF_COMPS;

        private Field() {
        }
    }

    public ImportState(Set<UUID> existingCompounds, Set<RefCompPack> refPacks) {
        super(existingCompounds, refPacks);
    }

    /**
     * Shows the Add compounds wizard on the FX thread: the sources, the reference packs of each
     * kind, and the confirmation.
     *
     * @param paths files to start with, or null
     * @param packFiles the installed pack files, read off the FX thread
     * @return what was chosen, or null when the wizard was cancelled
     */
    public static ImportState request(LibmanTool tool, Path[] paths, Set<LegacyUuids.PackFile> packFiles) {
        FxThreads.assertFxThread(true);
        final Set<UUID> existing = new HashSet<>();
        for (CompoundSet set : LibraryDatabase.getSetLibrary().getAllSets()) {
            if (set instanceof RefSetItem) {
                existing.add(LegacyUuids.uuidForRefComps(set));
            }
        }
        final Set<RefCompPack> packs = new HashSet<>();
        for (LegacyUuids.PackFile pack : packFiles) {
            packs.add(new RefCompPack(pack));
        }
        final ImportState state = new ImportState(existing, packs);
        if (paths != null && paths.length > 0) {
            state.setSourceFiles(paths);
        }
        final Wizard wizard = new Wizard(state, LibManResources.addCompsWizTitle$, true, tool.getDialog());
        wizard.addPage(new ChooseFilesStep(tool, wizard));
        wizard.addPage(new ReferenceCompsStep(packs, false, wizard));
        wizard.addPage(new ReferenceCompsStep(packs, true, wizard));
        wizard.addPage(new ConfirmImportStep(wizard));
        // The path: the sources, then the packs of the chosen kind, or the confirmation of a file import.
        final StateListener path = kind -> {
            wizard.setStepEnabled("chooseRefCompsStep", state.isAddRefComps() && !state.isRefSimulated());
            wizard.setStepEnabled("chooseSimRefCompsStep", state.isAddRefComps() && state.isRefSimulated());
            wizard.setStepEnabled("confirmImportStep", !state.isAddRefComps());
        };
        path.stateChanged(null);
        state.addListener(path, Property.ADD_REF_COMPS, Property.REF_ARE_SIMULATED);
        final ImportState result = (ImportState) wizard.showAndGetResult();
        return wizard.isCancelled() ? null : result;
    }
}
