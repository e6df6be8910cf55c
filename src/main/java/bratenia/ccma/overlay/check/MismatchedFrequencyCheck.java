package bratenia.ccma.overlay.check;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.overlay.Overlay;
import bratenia.ccma.overlay.OverlayModel;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.common.SpectrumMath;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.b.commands.ComputeDetailsCommand;
import bratenia.utils.events.FxThreads;
import bratenia.utils.task.AbstractTask;

/**
 * Check if the field frequencies for the overlay spectra differ from the frequency of the compound.
 * Pass through when they match but ask the user whether to run a {@link ComputeDetailsCommand} when they don't match.
 */
public final class MismatchedFrequencyCheck extends AbstractTask {
    private final MainWindow _compound;

    /**
     * Construct the MismatchedFrequencyCheck object.
     */
    public MismatchedFrequencyCheck(MainWindow compound) {
        super(false, false);
        _compound = compound;
    }

    @Override
    public void run() {
        super.run();
        // Must not run on the FX thread, since the modal question below blocks until the user
        // answers.
        FxThreads.assertFxThread(false);

        // The dialog opens only when a mismatch exists, because && short-circuits; a mismatch the
        // user declines leaves the overlay untouched.
        if (hasMismatchedPeaks(_compound) && MessageDialog.askYesNo(_compound.getStage(),
                                                                    Messages.toggleOverlayMismatchedFrequencyText$,
                                                                    Messages.toggleOverlayMismatchedFrequencyTitle$,
                                                                    MessageDialog.QUESTION_ICON, true) == MessageDialog.YES_BUTTON_NAME) {
            ComputeDetailsCommand command = new ComputeDetailsCommand(_compound);
            _compound.runTask(command);
        }
    }

    /**
     * Determine if there are mismatched field frequencies for the overlay spectra and compound of interest.
     *
     * @param compound The compound of interest.
     * @return {@code true} if there are mismatches, {@code false} otherwise.
     */
    public static boolean hasMismatchedPeaks(MainWindow compound) {
        OverlayLinesCustomizer olc = compound.getOverlayLinesCustomizer();
        Compound cpd = olc.getCompound();
        OverlayModel model = olc.getOverlayModel();

        boolean mismatch = false;
        // With no compound there is nothing to compare, so the check reports no mismatch; an empty
        // overlay model also yields false.
        if (cpd != null) {
            // Mismatch if any line's frequency does not match cpd frequency
            double cpdFrequency = cpd.getFrequency();
            for (Overlay overlay : model) {
                double overlayFrequency = model.getFrequency(overlay);
                // Frequencies are compared within a tolerance rather than exactly, and one
                // differing overlay is enough to stop the scan.
                if (!SpectrumMath.isWithinTolerance(overlayFrequency, cpdFrequency)) {
                    mismatch = true;
                    break;
                }
            }
        }
        return mismatch;
    }
}
