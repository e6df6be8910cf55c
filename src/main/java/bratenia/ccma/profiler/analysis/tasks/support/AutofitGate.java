package bratenia.ccma.profiler.analysis.tasks.support;

import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.messages.FeatureDialogs;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.utils.events.FxThreads;

import com.google.common.base.Preconditions;

import java.util.Set;

/**
 * The evaluation limit on fitting: without activation, autofit takes one compound at a time; a
 * larger selection shows the feature dialog and is not fitted.
 */
public final class AutofitGate {
    /** Compounds an unactivated copy may autofit in one run. */
    public static final int EVALUATION_LIMIT = 1;

    private AutofitGate() {
    }

    /**
     * Decides (on any thread) whether the fit of the given selection must be refused; if so the
     * feature dialog is shown.
     */
    public static boolean requiresDemo(ProfilerApplication sheet, Set selection) {
        Preconditions.checkNotNull(sheet);
        Preconditions.checkNotNull(selection);
        boolean refused = !AppContext.getInstance().isActivated() && selection.size() > EVALUATION_LIMIT;
        if (refused) {
            FxThreads.runInBackground(() -> FeatureDialogs.showFeatureDialog(sheet.getWindow())); // a dialog waits off the FX thread
        }
        return refused;
    }

    /**
     * Tells the user, after a single fit of a region-based compound, that its concentration comes
     * from the area of its regions rather than from its peaks.
     */
    public static void notifyRegionBased(ProfilerApplication sheet) {
        Preconditions.checkNotNull(sheet);
        sheet.getStatusBar().showMessage(Messages.autofitRegionBasedStatusText$);
    }
}
