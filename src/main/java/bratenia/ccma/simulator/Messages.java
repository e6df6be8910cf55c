package bratenia.ccma.simulator;

import bratenia.ccma.common.MessagesBase;

/**
 * Messages of the Spin Simulator. The field names are the keys of the NLS bundle; a text with a
 * singular and a plural form holds both, separated by {@code |}.
 */
public class Messages extends MessagesBase {
    protected Messages() {
    }

    static {
        initializeMessages("messages.en_US.simulator-messages", Messages.class);
    }

    public static String addJModifierActionHotKey$;
    public static String addJModifierActionName$;
    public static String addJModifierActionToolTip$;
    public static String addJModifierRedoMenuName$;
    public static String addJModifierUndoMenuName$;
    public static String addSpinDefinitionRedoMenuName$;
    public static String addSpinDefinitionUndoMenuName$;
    public static String addSpinSystemActionName$;
    public static String addSpinSystemRedoMenuName$;
    public static String addSpinSystemUndoMenuName$;
    public static String adjustCentersAndScalingFactorRedoMenuName$;
    public static String adjustCentersAndScalingFactorUndoMenuName$;
    public static String adjustCentersRedoMenuName$;
    public static String adjustCentersUndoMenuName$;
    public static String adjustScalingFactorRedoMenuName$;
    public static String adjustScalingFactorUndoMenuName$;
    public static String adjustWidthRedoMenuName$;
    public static String adjustWidthUndoMenuName$;
    public static String centrePaneSpinDefListTitle$;
    public static String centrePaneSpinSystemLabelText$;
    public static String closeSimulationActionHotKey$;
    public static String closeSimulationActionName$;
    public static String editFrequencyRedoMenuName$;
    public static String editFrequencyUndoMenuName$;
    public static String editJModifierActionName$;
    public static String editJModifierActionToolTip$;
    public static String editJModifierRedoMenuName$;
    public static String editJModifierUndoMenuName$;
    public static String editJValueRedoMenuName$;
    public static String editJValueUndoMenuName$;
    public static String editProtonsRedoMenuName$;
    public static String editProtonsUndoMenuName$;
    public static String exitSimulatorActionName$;
    public static String frequencySimLinePopupMenuSelectDefMenuItemName$;
    public static String graphInfoLinesAddingModeText$;
    public static String graphInfoLinesCenterText$;
    public static String graphInfoLinesSpinDefsText$;
    public static String graphInfoLinesSpinSystemText$;
    public static String graphInfoLinesSumlineAreaText$;
    public static String groupJModifierActionName$;
    public static String infoPaneFreqLabelText$;
    public static String infoPaneFreqLockedWarningText$;
    public static String infoPaneNumSpinSysLabelText$;
    public static String infoPaneTitleLabelText$;
    public static String infoPanelNumJModifiersLabelText$;
    public static String infoPanelNumTransitionsContentText$;
    public static String infoPanelNumTransitionsLabelText$;
    public static String jModifierDialogAddTitle$;
    public static String jModifierDialogCoupledRadioButtonText$;
    public static String jModifierDialogEditTitle$;
    public static String jModifierDialogJValueLabelText$;
    public static String jModifierDialogSplitCountLabelText$;
    public static String jModifierDialogToComboBoxRendererText$;
    public static String jModifierDialogToLabelText$;
    public static String jModifierDialogUncoupledRadioButtonText$;
    public static String jModifierDialogUsingComboBoxCurrentSplitText$;
    public static String jModifierDialogUsingComboBoxNewSplitText$;
    public static String jModifierDialogUsingComboBoxSplitText$;
    public static String jModifierDialogUsingLabelText$;
    public static String jModifierDialogWarningText$;
    public static String jModifierListPopupAddJModifierText$;
    public static String jModifierListPopupEditJModifierText$;
    public static String jModifierListPopupGroupJModifierText$;
    public static String jModifierListPopupRemoveJModifierText$;
    public static String jModifierListPopupUncoupleJModifierText$;
    public static String jModifierListPopupUngroupJModifierText$;
    public static String jvaluesDraggerCouplingLabelText$;
    public static String jvaluesDraggerHzValueText$;
    public static String jvaluesDraggerSplitLabelText$;
    public static String jvaluesDraggerUndisplayableLabelText$;
    public static String legendSelectionLineDescriptionText$;
    public static String legendSelectionLineLabel$;
    public static String legendSimLineDescriptionText$;
    public static String legendSimLineLabel$;
    public static String menuBarEditMenuName$;
    public static String menuBarFileMenuExportSubmenuName$;
    public static String menuBarFileMenuName$;
    public static String menuBarSimulationMenuName$;
    public static String menuBarToolsMenuName$;
    public static String menuBarViewMenuName$;
    public static String openSimulationFileOpenActionHotKey$;
    public static String openSimulationFileOpenActionName$;
    public static String openSimulationFileOpenRecentActionName$;
    public static String openSimulationNewActionHotKey$;
    public static String openSimulationNewActionName$;
    public static String reassignSpinDefActionName$;
    public static String reassignSpinDefPopupName$;
    public static String reassignSpinDefRedoMenuName$;
    public static String reassignSpinDefUndoMenuName$;
    public static String removeJModifierActionName$;
    public static String removeJModifierActionToolTip$;
    public static String removeJModifierRedoMenuName$;
    public static String removeJModifierUndoMenuName$;
    public static String removeSpinDefinitionActionHotKey$;
    public static String removeSpinDefinitionActionName$;
    public static String removeSpinDefinitionPopupName$;
    public static String removeSpinDefinitionRedoMenuName$;
    public static String removeSpinDefinitionUndoMenuName$;
    public static String removeSpinSystemActionName$;
    public static String removeSpinSystemRedoMenuName$;
    public static String removeSpinSystemUndoMenuName$;
    public static String saveSimulationFileSaveActionHotKey$;
    public static String saveSimulationFileSaveActionName$;
    public static String saveSimulationFileSaveAsActionName$;
    public static String selectAllActionHotKey$;
    public static String selectAllActionName$;
    public static String spinDefPaneSideBarName$;
    public static String spindDefPaneAddJModifierButtonText$;
    public static String spindDefPaneAllContentEmptyText$;
    public static String spindDefPaneAllContentText$;
    public static String spindDefPaneCenterLabelText$;
    public static String spindDefPaneCouplingText$;
    public static String spindDefPaneEditJModifierButtonText$;
    public static String spindDefPaneJModifiersLabelText$;
    public static String spindDefPaneJumpToolTip$;
    public static String spindDefPaneProtonsLabelText$;
    public static String spindDefPaneRemoveJModifierButtonText$;
    public static String spindDefPaneSplitText$;
    public static String spindDefPaneTitleLabelText$;
    public static String spindDefPaneWidthLabelText$;
    public static String statusBarSpinSysText$;
    public static String toggleAddModeActionHotKey$;
    public static String toggleAddSpinDefModeOffActionName$;
    public static String toggleAddSpinDefModeOnActionName$;
    public static String toggleJValuesDraggerActionName$;
    public static String toggleSpinNavigatorActionName$;
    public static String uncoupleJModifierActionName$;
    public static String uncoupleJModifierRedoMenuName$;
    public static String uncoupleJModifierUndoMenuName$;
    public static String ungroupJModifierActionName$;
    public static String zoomToClusterNextName$;
    public static String zoomToClusterPrevName$;
}
