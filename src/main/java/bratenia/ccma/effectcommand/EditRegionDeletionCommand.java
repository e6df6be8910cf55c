package bratenia.ccma.effectcommand;

import bratenia.ccma.regiondel.ui.RegionDeleteModel;
import bratenia.ccma.processor.ProcessorController;

/**
 *  Installs the region deletion editor on {@link ProcessorController}, for a new effect or for the one at an index of the effect history.
 */
public final class EditRegionDeletionCommand extends InstallToolTask {

    public EditRegionDeletionCommand(final ProcessorController session, final int index) {
        super(session, index, null);
    }

    @Override
    protected Runnable createInstall() {
        return new RegionDeleteModel(session, index)::install;
    }
}
