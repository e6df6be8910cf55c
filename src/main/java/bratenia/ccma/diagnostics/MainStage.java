package bratenia.ccma.diagnostics;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.graph.control.ApplicationContext;

/** A module with a main window and menu actions of its own (Help, About, ...). */
public abstract class MainStage extends ApplicationContext {
    protected MainStage(ModuleId moduleId) {
        super(moduleId);
    }

    /** The actions the module's menus show. */
    public abstract ViewRenderer getViewRenderer();

    public ViewRenderer getActions() {
        return getViewRenderer();
    }
}
