package bratenia.ccma.graph.control;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.application.modules.ActivationDialogs;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.utils.events.FxThreads;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import javafx.application.Platform;

import static org.junit.jupiter.api.Assertions.*;

/** A module window's Modules menu opens each module as the launcher does, also when no launcher ran. */
class ModuleMenuBaseTest {
    @Test
    void modulesCompoundBuilderOpensTheCompoundBuilder() throws Exception {
        System.setProperty("platform.profile.location", Files.createTempDirectory("modules-menu").toString());
        assertTrue(ProfilePaths.initProfile());
        Preferences.initialize();
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already
        }
        Platform.setImplicitExit(false);
        AppContext.getInstance().activate(AppContext.NO_LICENSE, true);
        ActivationDialogs.initialize(); // as the start does, which reads no command line when it restores a session
        FxThreads.runAndWait(() -> ModuleMenuBase.createModuleMenu().getItems().stream()
            .filter(item -> ModuleId.CUSTOMIZER.getName().equals(item.getText())).findFirst().get().fire());
        for (int i = 0; i < 100 && !ActivationDialogs.getInstance().isActivated(ModuleId.CUSTOMIZER); i++)
            Thread.sleep(100);
        assertTrue(ActivationDialogs.getInstance().isActivated(ModuleId.CUSTOMIZER));
    }
}
