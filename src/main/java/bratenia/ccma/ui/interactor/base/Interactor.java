package bratenia.ccma.ui.interactor.base;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.diagnostics.MainStage;
import bratenia.ccma.ui.interactor.settings.ViewSettings;
import bratenia.ccma.ui.interactor.tracking.ViewTracker;

/** A module the user works in: besides its actions it has view settings and tracks its views. */
public abstract class Interactor extends MainStage {
    protected Interactor(ModuleId moduleId) {
        super(moduleId);
    }

    public abstract ViewSettings getViewSettings();

    public abstract ViewTracker getViewTracker();
}
