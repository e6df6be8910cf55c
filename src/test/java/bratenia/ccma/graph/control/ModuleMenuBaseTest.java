package bratenia.ccma.graph.control;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.modules.ActivationDialogs;
import bratenia.ccma.legacyuuid.TestProfile;
import bratenia.ccma.ui.menu.ContextMenuBase;
import bratenia.utils.events.FxThreads;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ToolBar;
import javafx.stage.Stage;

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
        for (int i = 0; i < 100 && !ActivationDialogs.getInstance().isOpen(ModuleId.CUSTOMIZER); i++)
            Thread.sleep(100);
        assertTrue(ActivationDialogs.getInstance().isOpen(ModuleId.CUSTOMIZER));
    }

    /** The debug button, pushed into a narrow tool bar's overflow, opens its menu when clicked there. */
    @Test
    void theDebugButtonOpensItsMenuFromTheToolBarOverflow() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already
        }
        final ContextMenuBase menu = new ContextMenuBase();
        menu.getItems().add(new MenuItem("Export Time Trace"));
        final ToolBar toolBar = new ToolBar(new Button("Increase Horizontal Zoom"), new Button("Decrease Horizontal Zoom"));
        final Stage[] stage = new Stage[1];
        FxThreads.runAndWait(() -> {
            ModuleMenuBase.addDebugButton(toolBar, menu);
            stage[0] = new Stage();
            stage[0].setScene(new Scene(toolBar, 200, 40));
            stage[0].show();
            toolBar.applyCss();
            toolBar.layout();
            ((Button) toolBar.getItems().get(toolBar.getItems().size() - 1)).fire();
        });
        try {
            assertTrue(menu.isShowing());
        } finally {
            FxThreads.runAndWait(() -> { menu.hide(); stage[0].close(); });
        }
    }
}
