package bratenia.ccma.prefs;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.application.modules.ActivationDialogs;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.dialog.DialogsOffFxThreadTest;
import bratenia.ccma.ui.field.NumberField;
import bratenia.utils.events.FxThreads;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;

import static org.junit.jupiter.api.Assertions.*;

/** OK refuses while a page shows an invalid value: nothing is stored and the window stays open. */
@TestMethodOrder(MethodOrderer.MethodName.class) // the window stays open from one case to the next
class PreferencesStageTest {
    @Test
    void afterApplyOkStillRefusesAFieldThatIsNotANumber() throws Exception {
        start();
        FxThreads.runAndWait(() -> ActivationDialogs.getInstance().show(ModuleId.PREFMAN, null, PreferencesTool::new));
        DialogsOffFxThreadTest.press("Apply", root -> null); // the pages are saved and stay open
        final AtomicReference<NumberField> field = new AtomicReference<>();
        final AtomicReference<String> text = new AtomicReference<>();
        FxThreads.runAndWait(() -> {
            final Node range = ActivationDialogs.getInstance().getModules().get(0).getWindow().getScene().getRoot()
                .lookup("CustomizerPanel").lookup("RangeField");
            final CheckBox zoom = (CheckBox) range.getParent().getChildrenUnmodifiable().get(0); // zoom to this range
            if (!zoom.isSelected())
                zoom.fire();
            field.set((NumberField) range.lookup(".text-field"));
            text.set(field.get().getText());
            field.get().setText("abc"); // shows "This is not a number."
        });
        DialogsOffFxThreadTest.press("OK", root -> null);
        final AtomicBoolean showing = new AtomicBoolean();
        FxThreads.runAndWait(() -> showing.set(ActivationDialogs.getInstance().getModules().get(0).getWindow().isShowing()));
        assertTrue(showing.get());
        FxThreads.runAndWait(() -> field.get().setText(text.get())); // valid again for the next case
    }

    @Test
    void okRefusesWhileAFieldIsNotANumber() throws Exception {
        start();
        final double left = Preferences.getDouble("processor.initial.zoom.left");
        final AtomicBoolean showing = new AtomicBoolean();
        FxThreads.runAndWait(() -> ActivationDialogs.getInstance().show(ModuleId.PREFMAN, null, PreferencesTool::new));
        FxThreads.runAndWait(() -> { // once the pages have loaded the preferences
            final Node range = ActivationDialogs.getInstance().getModules().get(0).getWindow().getScene().getRoot()
                .lookup("ProcessorPreferencesPane").lookup("RangeField");
            final CheckBox zoom = (CheckBox) range.getParent().getChildrenUnmodifiable().get(0); // zoom to this range
            if (!zoom.isSelected())
                zoom.fire();
            ((NumberField) range.lookup(".text-field")).setText("abc"); // shows "This is not a number."
        });
        DialogsOffFxThreadTest.press("OK", root -> null);
        FxThreads.runAndWait(() -> showing.set(ActivationDialogs.getInstance().getModules().get(0).getWindow().isShowing()));
        assertTrue(showing.get());
        assertEquals(left, Preferences.getDouble("processor.initial.zoom.left"));
    }

    /** A new profile in evaluation mode, and the toolkit running. */
    private static void start() throws Exception {
        System.setProperty("platform.profile.location", Files.createTempDirectory("prefs-stage").toString());
        assertTrue(ProfilePaths.initProfile());
        Preferences.initialize();
        AppContext.getInstance().activate(AppContext.NO_LICENSE, true);
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already
        }
        Platform.setImplicitExit(false);
    }
}
