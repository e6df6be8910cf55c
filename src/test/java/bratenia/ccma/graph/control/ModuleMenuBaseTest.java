package bratenia.ccma.graph.control;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.modules.ActivationDialogs;
import bratenia.ccma.legacyuuid.TestProfile;
import bratenia.utils.events.FxThreads;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

/** A module window's Modules menu opens each module as the launcher does, also when no launcher ran. */
class ModuleMenuBaseTest {
    @Test
    void modulesCompoundBuilderOpensTheCompoundBuilder() throws Exception {
        TestProfile.evaluate(Files.createTempDirectory("modules-menu"));
        ActivationDialogs.initialize(); // as the start does, which reads no command line when it restores a session
        FxThreads.runAndWait(() -> ModuleMenuBase.createModuleMenu().getItems().stream()
            .filter(item -> ModuleId.CUSTOMIZER.getName().equals(item.getText())).findFirst().get().fire());
        for (int i = 0; i < 100 && !ActivationDialogs.getInstance().isActivated(ModuleId.CUSTOMIZER); i++)
            Thread.sleep(100);
        assertTrue(ActivationDialogs.getInstance().isActivated(ModuleId.CUSTOMIZER));
    }
}
