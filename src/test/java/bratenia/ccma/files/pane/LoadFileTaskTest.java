package bratenia.ccma.files.pane;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.application.commands.modules.CustomizerModule;
import bratenia.ccma.application.modules.ActivationDialogs;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.dialog.DialogsOffFxThreadTest;
import bratenia.ccma.messages.CommonMessages;
import bratenia.utils.events.FxThreads;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;

import static org.junit.jupiter.api.Assertions.*;

/** A double-click on a file in the Files pane opens it in the module, as File > Open does. */
class LoadFileTaskTest {
    @Test
    void aDoubleClickedCompoundOpensInTheCompoundBuilder() throws Exception {
        System.setProperty("platform.profile.location", Files.createTempDirectory("files-pane").toString());
        assertTrue(ProfilePaths.initProfile());
        Preferences.initialize();
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already
        }
        Platform.setImplicitExit(false);
        AppContext.getInstance().activate(AppContext.NO_LICENSE, true);
        new CustomizerModule(null).execute();
        DialogsOffFxThreadTest.press(CommonMessages.welcomeDialogNoButton$, root -> null);
        final MainWindow builder = (MainWindow) ActivationDialogs.getInstance().getModules().stream()
            .filter(m -> m.getDescriptor() == ModuleId.CUSTOMIZER).findFirst().get();
        final Path file = ProfilePaths.welcomeDirectory().resolve("compound.xcpd").toAbsolutePath();
        FxThreads.runAndWait(() -> builder.registerListeners().openItem(false, new FileLocation(file, file.getParent())));
        final AtomicReference<Path> open = new AtomicReference<>();
        for (int i = 0; i < 100 && !file.equals(open.get()); i++) {
            Thread.sleep(100);
            FxThreads.runAndWait(() -> open.set(builder.getCustomizer().getFile() == null ? null : builder.getCustomizer().getFile().getPath()));
        }
        assertEquals(file, open.get());
    }
}
