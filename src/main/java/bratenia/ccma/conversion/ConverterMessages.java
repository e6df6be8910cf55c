/*
 * Holds the display strings for the conversion code as public static fields that Eclipse NLS fills
 * from a resource bundle when the class loads. Callers read the fields directly. The class has no
 * instances and no behaviour beyond that loading step.
 */
package bratenia.ccma.conversion;

import bratenia.ccma.common.MessagesBase;

import org.eclipse.osgi.util.NLS;

/**
 * NLS message class and message definitions for the spectrum conversion packages.
 */
public final class ConverterMessages extends MessagesBase {

    static {
        // Runs once, on first use of the class: NLS reads the named bundle and assigns each public
        // static String field from the key with the same name, so renaming a field, trailing
        // dollar sign included, needs the same change to its key.
        NLS.initializeMessages("messages.en_US.converter-messages", ConverterMessages.class);
    }

    /**
     * Dialog titles, one for each converter kind, kept in alphabetical order like the rest of the
     * fields.
     */
    public static String agilentFIDConverterDialogTitle$;
    public static String agilentPDConverterDialogTitle$;
    public static String bruker1rdConverterDialogTitle$;
    public static String brukerFIDConverterDialogTitle$;
    /**
     * Display strings for the baseline correction types, one field for each type name.
     */
    public static String convBCTypeBrateniaDisplayString$;
    public static String convBCTypeLinearDisplayString$;
    public static String convBCTypeNoneDisplayString$;
    public static String convBCTypeWhittakerDisplayString$;
    public static String convErrorMnovaCompressedDesc$;
    /**
     * Conversion view labels, mostly as Text and ToolTip pairs for the same control.
     */
    public static String convViewAutoBCText$;
    public static String convViewAutoBCToolTip$;
    public static String convViewAutoPhaseText$;
    public static String convViewAutoPhaseTooltip$;
    public static String convViewCalibrationTitle$;
    public static String convViewCsiComboBoxToolTip$;
    public static String convViewCsiConcText$;
    public static String convViewCsiConcToolTip$;
    public static String convViewCsiPresentText$;
    public static String convViewCsiPresentToolTip$;
    public static String convViewLineBroadeningText$;
    public static String convViewLineBroadeningToolTip$;
    public static String convViewNoCsiStatusText$;
    public static String convViewPhIndPresentText$;
    public static String convViewPhIndPresentToolTip$;
    public static String convViewProcessingTitle$;
    public static String convViewProcparPhasingText$;
    public static String convViewResetButtonText$;
    public static String convViewResetButtonTooltip$;
    public static String convViewReverseText$;
    public static String convViewSamplePhAutoText$;
    public static String convViewSamplePhText$;
    public static String convViewSamplePhUncertText$;
    public static String convViewSamplePhUncertToolTip$;
    public static String convViewSetPhChoiceTooltip$;
    public static String convViewShimCorrTargetText$;
    public static String convViewShimCorrTargetToolTip$;
    public static String convViewShimCorrText$;
    public static String convViewShimCorrToolTip$;
    public static String convViewWaterDeleteText$;
    public static String convViewWaterDeleteToolTip$;
    /**
     * Choices for the zero-fill setting: fixed sizes plus an automatic choice.
     */
    public static String convViewZeroFill128K$;
    public static String convViewZeroFill16K$;
    public static String convViewZeroFill256K$;
    public static String convViewZeroFill32K$;
    public static String convViewZeroFill64K$;
    public static String convViewZeroFillAuto$;
    public static String convViewZeroFillText$;
    public static String convViewZeroFillToolTip$;
    public static String jcampConverterDialogTitle$;
    public static String jcampFIDConverterDialogTitle$;
    public static String jeolDataDefaultDescription$;
    public static String jeolFIDConverterDialogTitle$;
    public static String jeolProcConverterDialogTitle$;
    public static String mnovaConverterDialogTitle$;
    public static String nmrPipeFIDConverterDialogTitle$;
    public static String nmrPipeFTConverterDialogTitle$;

    /**
     * Private so that no instance is ever made; only the static fields are used.
     */
    private ConverterMessages() {
    }
}
