package bratenia.ccma.ui.alert;

import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.messages.CommonMessages;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

/** The welcome dialogs' evaluation text says only what holds in evaluation. */
class WelcomeDialogTest {
    @Test
    void theEvaluationTextDoesNotSaySavingIsOff() throws Exception {
        System.setProperty("platform.profile.location", Files.createTempDirectory("welcome").toString());
        assertTrue(ProfilePaths.initProfile());
        AppContext.getInstance().activate(AppContext.NO_LICENSE, true);
        assertTrue(AppContext.getInstance().isActivated()); // the Processor's, Profiler's and Compound Builder's save gate
        assertFalse(CommonMessages.welcomeDialogEvaluationText$.contains("sav"), CommonMessages.welcomeDialogEvaluationText$);
    }
}
