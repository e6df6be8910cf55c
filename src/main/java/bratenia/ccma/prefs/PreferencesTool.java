/*
 * Puts the Preferences window into the application as a module. One AppContext and one
 * PreferencesStage live as long as the tool, and the stage is handed to the context after it is
 * built. Hiding the window saves the preferences and disposes the tool.
 */
package bratenia.ccma.prefs;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.documents.requests.DocumentBase;
import bratenia.ccma.application.modules.ActivationDialogs;
import bratenia.ccma.application.modules.Module;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.graph.control.ApplicationContext;
import bratenia.ccma.graph.control.ChangeSource;
import bratenia.ccma.graph.control.ModuleStage;

/** The Preferences module: its window opens on the page of the module it was called from. */
public final class PreferencesTool extends ApplicationContext {
    private final AppContext context = new AppContext();
    private final PreferencesStage stage;

    public PreferencesTool() {
        super(ModuleId.PREFMAN);
        stage = new PreferencesStage(context);
        // This runs after construction, since the stage cannot be handed to the context before it
        // exists.
        context.setStage(stage);
        // The preferences applied in the window are written when it closes.
        stage.setOnHidden(e -> {
            Preferences.save();
            dispose();
        });
    }

    @Override
    public ModuleStage getStage() {
        return stage;
    }

    @Override
    public ChangeSource getChangeSource() {
        return context.getPrefsModel();
    }

    @Override
    public void activate(DocumentBase document) {
        Module caller = ActivationDialogs.getInstance().getFocusedModule();
        // With no focused module, or when called from the Preferences module itself, the window
        // keeps the page it last showed.
        if (caller != null && caller != this)
            context.getPrefsModel().setMode(PrefMode.fromAppMode(caller.getDescriptor()));
        stage.show();
        stage.toFront();
    }

    @Override
    public void exit() {
        stage.close();
    }

    @Override
    public void dispose() {
        stage.dispose();
        super.dispose();
    }
}
