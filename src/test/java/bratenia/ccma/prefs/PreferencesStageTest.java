package bratenia.ccma.prefs;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.application.modules.ActivationDialogs;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.dialog.DialogsOffFxThreadTest;
import bratenia.ccma.ui.field.NumberField;
import bratenia.utils.events.FxThreads;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;

import static org.junit.jupiter.api.Assertions.*;

/** OK refuses while a page shows an invalid value: nothing is stored and the window stays open. */
class PreferencesStageTest {
    @Test
    void okRefusesWhileAFieldIsNotANumber() throws Exception {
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
}
