/*
 * Holds the editor's user-visible texts as public static string fields, which the static block
 * fills from the named message bundle through the shared base class when the class is first
 * initialized. Callers read the fields directly and format the ones with placeholders through
 * printf.
 */
package bratenia.ccma.refcard;

import bratenia.ccma.common.MessagesBase;

/**
 * Messages of the reference card editor. The field names are the keys of the NLS bundle; a text
 * with a singular and a plural form holds both, separated by {@code |}.
 */
public final class Messages extends MessagesBase {
    /**
     * The private constructor leaves only static use.
     */
    private Messages() {
    }

    static {
        // Any first read of a field initializes the class, so this block has already filled the
        // fields before any value is seen.
        initializeMessages("messages.en_US.refcard-messages", Messages.class);
    }

    public static String actionsCloseActionName$;
    public static String actionsNewActionName$;
    public static String actionsOpenActionName$;
    public static String actionsPreferencesActionName$;
    public static String actionsSaveActionName$;
    public static String actionsSaveAsActionName$;
    public static String actionsFileChooserFilterDesc$;
    public static String actionsReadErrorMsg$;
    /**
     * The save action of the card editor formats the write error text with the file path.
     */
    public static String actionsWriteErrorMsg$;
    /**
     * The undo and redo action items of the card editor take their names from the common messages,
     * not from these two fields.
     */
    public static String editUndoMenuName$;
    public static String editRedoMenuName$;
    public static String mCompPaneBrateniaIDStatus$;
    public static String mCompPaneCasLabelText$;
    public static String mCompPaneCcidLabelText$;
    public static String mCompPaneFormulaLabelText$;
    public static String mCompPaneInchiLabelText$;
    public static String mCompPaneIupacLabelText$;
    public static String mCompPaneMatchesCustomStatus$;
    public static String mCompPaneMatchesNoneStatus$;
    public static String mCompPaneNameLabelText$;
    public static String mCompPaneOptInfoBorderTitle$;
    public static String mCompPaneOverridesSystemStatus$;
    public static String mCompPaneReqInfoBorderTitle$;
    public static String mCompPaneRequireMissingStatus$;
    public static String mCompPaneSavedImageOutsideStatus$;
    public static String mCompPaneSavedOutsideStatus$;
    public static String mCompPaneSmilesLabelText$;
    public static String mCompPaneStructureChooserFilterDesc$;
    public static String mCompPaneStructureChooserTitle$;
    public static String mCompPaneStructureMissingStatus$;
    public static String mCompPaneWeightLabelText$;
    public static String menuBarEditMenuName$;
    public static String menuBarFileMenuName$;
    public static String welcomeDialogMainText$;
}
