/*
 * Opens the compound builder module in evaluation mode and dismisses its welcome dialog. It then
 * finds the module's window and asks its side bar to open a compound file from the welcome folder,
 * as a double-click would. The test polls on the FX thread until the builder reports that file as
 * open.
 */
package bratenia.ccma.files.pane;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.application.commands.modules.CustomizerModule;
import bratenia.ccma.application.modules.ActivationDialogs;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.dialog.DialogsOffFxThreadTest;
import bratenia.ccma.legacyuuid.TestProfile;
import bratenia.ccma.messages.CommonMessages;
import bratenia.utils.events.FxThreads;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.*;

/** A double-click on a file in the Files pane opens it in the module, as File > Open does. */
class LoadFileTaskTest {
    @Test
    void aDoubleClickedCompoundOpensInTheCompoundBuilder() throws Exception {
        TestProfile.evaluate(Files.createTempDirectory("files-pane"));
        new CustomizerModule(null).execute();
        // press blocks until the welcome dialog shows, so the module lookup below runs after the
        // module has started.
        DialogsOffFxThreadTest.press(CommonMessages.welcomeDialogNoButton$, root -> null);
        final MainWindow builder = (MainWindow) ActivationDialogs.getInstance().getModules().stream()
            .filter(m -> m.getDescriptor() == ModuleId.CUSTOMIZER).findFirst().get();
        // The path is made absolute, so the equality check compares it with the builder's path in
        // the same form.
        final Path file = ProfilePaths.welcomeDirectory().resolve("compound.xcpd").toAbsolutePath();
        FxThreads.runAndWait(() -> builder.getSideBarPane().openItem(false, new FileLocation(file, file.getParent())));
        final AtomicReference<Path> open = new AtomicReference<>();
        // Up to 100 polls 100 ms apart. Each poll reads the builder on the FX thread and records
        // null while no file is loaded.
        for (int i = 0; i < 100 && !file.equals(open.get()); i++) {
            Thread.sleep(100);
            FxThreads.runAndWait(() -> open.set(builder.getCustomizer().getFile() == null ? null : builder.getCustomizer().getFile().getPath()));
        }
        assertEquals(file, open.get());
    }
}
