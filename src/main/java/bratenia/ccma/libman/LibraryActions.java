/*
 * Holds the Library Manager's menu and toolbar actions and keeps their enabled state in step with
 * the current selection. Each MenuAction is built in a field initializer, and its handler builds a
 * command and passes it to the controller's execute method. The constructor stores the controller
 * and subscribes to module activation changes and to the selection's compound-update change.
 * Either notification triggers updateActionStates, which reads the selection, the active set and
 * the library database once, then hands the derived flags to one helper per action group. dispose
 * removes both listeners before the base class is disposed.
 */
package bratenia.ccma.libman;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.modules.ActivationDialogs;
import bratenia.ccma.application.activation.ApplicationListener;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.ccma.compoundsets.SmartCompoundSet;
import bratenia.ccma.legacyuuid.CompoundLibrary;
import bratenia.ccma.legacyuuid.LibraryDatabase;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.action.MenuAction;
import bratenia.ccma.action.MenuActionBuilder;
import bratenia.ccma.core.ui.table.columns.ChangeColumnsAction;
import bratenia.ccma.common.MessagesBase;
import bratenia.ccma.sidebar.SidebarActions;
import bratenia.ccma.libman.compound.CompoundSelection;
import bratenia.ccma.simulator.commands.general.ExitCommand;
import bratenia.ccma.libman.control.commands.SelectAllCommand;
import bratenia.ccma.libman.control.commands.SendToCompoundBuilderCommand;
import bratenia.ccma.libman.control.commands.ShowRefEditorCommand;
import bratenia.ccma.d.b.a.batch.CompoundSetActionFactory;
import bratenia.ccma.d.b.a.batch.CompoundSetDragAction;
import bratenia.ccma.d.b.a.batch.ExportCompsCommand;
import bratenia.ccma.libman.control.commands.batch.UpdateRefCompsCommand;
import bratenia.ccma.libman.control.commands.debug.BreakDbCommand;
import bratenia.ccma.libman.control.commands.debug.CreateRefPackCommand;
import bratenia.ccma.libman.control.commands.debug.FingerprintPackCommand;
import bratenia.ccma.libman.control.commands.debug.RestartDbCommand;
import bratenia.ccma.libman.control.commands.debug.ValidateDbCommand;
import bratenia.ccma.libman.control.commands.undo.NewCsFromProfileCommand;
import bratenia.ccma.d.b.a.undo.RenameCompCommand;
import bratenia.ccma.libman.control.commands.undo.RenameCompSetCommand;
import bratenia.ccma.d.b.a.undo.SmartCsCommand;
import bratenia.utils.events.FxThreads;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Container for all Library Manager actions.
 * 
 */
public final class LibraryActions extends SidebarActions {

	/** The Library Manager. */
	private LibmanTool controller = null;

	/**
	 * A {@code MenuAction} instance
	 */
	public final MenuAction newSmartCSAction = MenuActionBuilder
			.create()
			.name(LibManResources.newSmartCSActionName$)
			.icon("/graphics/icons/libman/24x24/new.smart.compoundset.png")
			.hotKey(
					LibManResources.newSmartCSActionHotKey$)
			.onAction(event -> controller
					.execute(SmartCsCommand.createNew(controller))).build();

	/**
	 * A {@code MenuAction} instance
	 */
	public final MenuAction editSmartCSAction = MenuActionBuilder
			.create()
			.name(LibManResources.editSmartCSActionName$)
			.icon("/graphics/icons/libman/24x24/edit.smart.compoundset.png")
			.hotKey(
					LibManResources.editSmartCSActionHotKey$)
			.onAction(event -> controller
					.execute(SmartCsCommand.editExisting(controller,
							controller.getSelection().getActiveCompoundSet())))
			.build();

	/**
	 * A {@code MenuAction} instance
	 */
	public final MenuAction newCSAction = MenuActionBuilder
			.create()
			.name(LibManResources.newCSActionName$)
			.icon("/graphics/icons/libman/24x24/new.compoundset.png")
			.hotKey(
					LibManResources.newCSHotKey$)
			.onAction(event -> {
				// Reads the selection when the action fires, not when it is built, so the new set
				// is based on whatever is selected at click time.
				Set<Compound> selectedCompounds = controller.getSelection().getSelectedCompounds();
				// A selection of zero or one compounds is not used to seed the new set. For
				// example, with one compound selected, the command receives an empty set.
				// newCSLibraryAction, by contrast, passes the selection through whatever its size.
				if (selectedCompounds.size() < 2) {
					// Guava returns a new, mutable, empty HashSet here, so the command never
					// receives the selection's own set in this case.
					selectedCompounds = Sets.newHashSet();
				}
				// The chosen set, whether the selection or the empty replacement, goes to
				// RenameCompCommand.create, which builds the command the controller executes.
				controller.execute(RenameCompCommand.create(controller, selectedCompounds));
			}).build();
	
	/**
	 * A {@code MenuAction} instance
	 */
	public final MenuAction newCSFromProfileAction = MenuActionBuilder
			.create()
			.name(LibManResources.newCSFromProfileName$)
			.icon("/graphics/icons/libman/24x24/new.compoundset.png")
			.onAction(
					event -> controller
							.execute(new NewCsFromProfileCommand(
									controller))).build();

	/**
	 * A {@code MenuAction} instance
	 */
	public final MenuAction startRenameCSAction = MenuActionBuilder
			.create()
			.name(LibManResources.startRenameCSActionName$)
			.icon("/graphics/icons/libman/24x24/rename.compoundset.png")
			.hotKey(
					LibManResources.startRenameCSHotKey$)
			.onAction(
					event -> controller
							.execute(new RenameCompSetCommand(
									controller, controller.getSelection()
											.getActiveCompoundSet())))
			.build();

	/**
	 * A {@code MenuAction} instance
	 */
	public final MenuAction removeCompSetAction = MenuActionBuilder
			.create()
			.name(LibManResources.removeCompSetActionName$)
			.icon("/graphics/icons/libman/24x24/delete.compoundset.png")
			.hotKey(
					LibManResources.removeSelectedActionHotKey$)
			.onAction(
					event -> controller.execute(CompoundSetActionFactory
							.forSet(controller, (CompoundSet)null))).build();

	/**
	 * A {@code MenuAction} instance
	 */
	public final MenuAction sendToCompoundBuilderAction = MenuActionBuilder
			.create()
			.name(LibManResources.sendToCompoundBuilderActionName$)
			.icon("/graphics/icons/libman/24x24/send.to.compound.builder.png")
			.hotKey(
					LibManResources.sendToCompoundBuilderActionHotKey$)
			.onAction(
					event -> controller
							.execute(new SendToCompoundBuilderCommand(
									controller,
									controller.getSelection().getSelectedCompounds())))
			.build();

	/**
	 * Menu's Exit action.
	 */
	public final MenuAction exitAction = MenuActionBuilder
			.create()
			.name(LibManResources.exitLibManActionName$)
			.icon("/graphics/icons/common/24x24/exit.png")
			.onAction(event -> controller.execute(new ExitCommand(controller)))
			.build();

	/**
	 * A {@code MenuAction} instance
	 */
	public final MenuAction selectAllAction = MenuActionBuilder
			.create()
			.name(LibManResources.selectAllActionName$)
			.icon("/graphics/icons/common/24x24/select.all.png")
			.hotKey(
					LibManResources.selectAllActionHotKey$)
			.onAction(event -> controller.execute(new SelectAllCommand(controller)))
			.build();

	/**
	 * Action to change columns in compound table.
	 */
	public final MenuAction changeColumnsAction = MenuActionBuilder
			.create()
			.name(CommonMessages.changeCompoundTableColumnsActionName$)
			.icon("/graphics/icons/common/comptable/24x24/change.columns.png")
			.onAction(
					event -> controller.execute(new ChangeColumnsAction(
							controller, controller.getFileHandler()))).build();

	/**
	 * A {@code MenuAction} instance
	 */
	public final MenuAction addCompsAction = MenuActionBuilder
			.create()
			.name(LibManResources.addCompsActionName$)
			.icon("/graphics/icons/libman/24x24/add.compounds.png")
			.onAction(event -> controller.execute(new CompoundSetDragAction(controller)))
			.build();

	/**
	 * A {@code MenuAction} instance
	 */
	public final MenuAction updateRefCompsAction = MenuActionBuilder
			.create()
			.name(LibManResources.updateRefCompsActionName$)
			.icon("/graphics/icons/libman/24x24/update.compounds.png")
			.onAction(event -> controller.execute(new UpdateRefCompsCommand(controller)))
			.build();

	/**
	 * A {@code MenuAction} instance
	 */
	public final MenuAction removeSelectedAction = MenuActionBuilder
			.create()
			.name(LibManResources.removeSelectedActionName$)
			.icon("/graphics/icons/libman/24x24/remove.selected.compounds.png")
			.hotKey(
					LibManResources.removeSelectedActionHotKey$)
			.onAction(
					event -> controller.execute(CompoundSetActionFactory
							.forCompounds(controller, controller.getSelection()
									.getSelectedCompounds())))
			.build();

	/**
	 * Action used to create new Compound sets meant to be part of a Compound
	 * Library.
	 */
	public final MenuAction newCSLibraryAction = MenuActionBuilder
			.create()
			.name(LibManResources.newCSActionName$)
			.icon("/graphics/icons/libman/24x24/new.compoundset.png")
			.onAction(
					event -> controller
							.execute(RenameCompCommand.create(controller, controller
									.getSelection().getSelectedCompounds())))
			.build();

	/**
	 * A {@code MenuAction} instance
	 */
	public final MenuAction exportCompPackAction = MenuActionBuilder
			.create()
			.name(LibManResources.exportCompPackActionName$)
			.icon("/graphics/icons/common/24x24/export.compound.pack.png")
			.onAction(
					event -> controller.execute(ExportCompsCommand.create(
							controller, true))).build();

	/**
	 * A {@code MenuAction} instance
	 */
	public final MenuAction exportCompFilesAction = MenuActionBuilder
			.create()
			.name(LibManResources.exportCompFilesActionName$)
			.icon("/graphics/icons/libman/24x24/export.compounds.png")
			.onAction(
					event -> controller.execute(ExportCompsCommand.create(
							controller, false))).build();

	/**
	 * {@code Action} for opening the RefEditor Application
	 */
	public final MenuAction showRefEditorAction = MenuActionBuilder
			.create()
			.name(MessagesBase.printf(
					LibManResources.showRefEditorActonName$,
					ModuleId.REFEDITOR.getName()))
			.icon("/graphics/icons/libman/24x24/refeditor.png")
			.onAction(event -> controller.execute(new ShowRefEditorCommand())).build();

	/**
	 * A {@code MenuAction} instance
	 */
	public final MenuAction validateDbAction = MenuActionBuilder
			.create()
			.name("Validate Library Database")
			.icon("/graphics/icons/common/24x24/debug.red.png")
			.onAction(event -> controller.execute(new ValidateDbCommand(controller)))
			.build();

	/**
	 * A {@code MenuAction} instance
	 */
	public final MenuAction restartDbAction = MenuActionBuilder
			.create()
			.name("Restart Library Database")
			.icon("/graphics/icons/common/24x24/debug.green.png")
			.onAction(event -> controller.execute(new RestartDbCommand(controller)))
			.build();

	/**
	 * A {@code MenuAction} instance
	 */
	public final MenuAction breakDbAction = MenuActionBuilder
			.create()
			.name("Break Library Database")
			.icon("/graphics/icons/common/24x24/debug.yellow.png")
			.onAction(event -> controller.execute(new BreakDbCommand(controller)))
			.build();

	/**
	 * A {@code MenuAction} instance
	 */
	public final MenuAction fingerprintPackAction = MenuActionBuilder
			.create()
			.name("Fingerprint Compound Pack")
			.icon("/graphics/icons/libman/24x24/fingerprint.png")
			.onAction(event -> controller.execute(new FingerprintPackCommand(controller)))
			.build();

	/**
	 * A {@code MenuAction} instance
	 */
	public final MenuAction createRefPackAction = MenuActionBuilder
			.create()
			.name("Create Reference Compound Pack")
			.icon("/graphics/icons/common/24x24/debug.green.png")
			.onAction(event -> controller.execute(new CreateRefPackCommand(controller)))
			.build();

	/**
	 * A {@code MenuAction} instance
	 */
	public final MenuAction exportCompPackToolAction = MenuActionBuilder
			.create()
			.name(LibManResources.exportCompPackActionName$)
			.icon("/graphics/icons/common/24x24/export.compound.pack.png")
			.onAction(
					event -> controller.execute(ExportCompsCommand.createForAll(
							controller, true))).build();

	/**
	 * A {@code MenuAction} instance
	 */
	public final MenuAction exportCompFilesToolAction = MenuActionBuilder
			.create()
			.name(LibManResources.exportCompFilesActionName$)
			.icon("/graphics/icons/libman/24x24/export.compounds.png")
			.onAction(
					event -> controller.execute(ExportCompsCommand.createForAll(
							controller, false))).build();

	/**
	 * A {@code MenuAction} instance
	 */
	public final MenuAction removeSelectedMenuAction = MenuActionBuilder
			.create()
			.name(LibManResources.removeSelectedActionName$)
			.icon("/graphics/icons/libman/24x24/remove.selected.compounds.png")
			.hotKey(
					LibManResources.removeSelectedActionHotKey$)
			.onAction(event -> controller.execute(CompoundSetActionFactory.forSelection(controller)))
			.build();

	/**
	 * A {@code MenuAction} instance
	 */
	public final MenuAction removeSelectedToolAction = MenuActionBuilder
			.create()
			.name(LibManResources.removeSelectedActionName$)
			.icon("/graphics/icons/libman/24x24/remove.selected.compounds.png")
			.hotKey(
					LibManResources.removeSelectedActionHotKey$)
			.onAction(
					event -> controller.execute(CompoundSetActionFactory
							.forSet(controller, CompoundSet.ALL_SETS))).build();

	/**
	 * Application listener for ApplicationState
	 */
	private ApplicationListener stateListener;

	/**
	 * Listener for commands and command availability.
	 */
	private StateListener commandListener;

	/**
	 * Build the collection of Library Manager actions.
	 * 
	 * @param controller The Library Manager
	 */
	LibraryActions(LibmanTool controller) {
		// Java requires the base constructor to run first. Field initializers, including the null
		// assignment to controller and every action field, run after it returns and before the
		// next line.
		super(controller);
		// Every action handler reads this field when it fires, so the handlers built above act on
		// this controller even though they were created while the field was still null.
		this.controller = controller;
		// Must follow the assignment above, because registering calls controller.getSelection().
		registerListeners();
	}

	@Override
	public void dispose() {
		// Both listeners are removed first. If they stayed registered, the activation dialogs and
		// the selection would keep calling updateActionStates on this container after it was
		// disposed.
		unregisterListeners();
		super.dispose();
	}

	/**
	 * Register State Listeners
	 */
	private void registerListeners() {

		// Only the CUSTOMIZER and REFEDITOR modules matter here. Their activation gates
		// sendToCompoundBuilderAction and showRefEditorAction, so changes to any other module are
		// ignored.
		stateListener = new ApplicationListener() {
			@Override
			public void moduleActivated(ModuleId id) {
				if (id == ModuleId.CUSTOMIZER
						|| id == ModuleId.REFEDITOR) {
					updateActionStates();
				}
			}

			@Override
			public void moduleDeactivated(ModuleId moduleId) {
				// Applies the same two-module filter as activation, so an action is disabled again
				// when its module goes away.
				if (moduleId == ModuleId.CUSTOMIZER
						|| moduleId == ModuleId.REFEDITOR)
					updateActionStates();
			}
		};
		// Registers with the same singleton that updateCompoundSetActions and updateToolActions
		// query through isActivated, so each notification is followed by a fresh read of the
		// activation state.
		ActivationDialogs.getInstance().addListener(stateListener);
		// The state argument is ignored. Any notification recomputes every action's enabled flag
		// from scratch.
		commandListener = state -> updateActionStates();
		// Subscribes with the CAN_UPDATE_COMPOUNDS change kind. That change backs
		// updateRefCompsAction's canUpdateCompounds check.
		controller.getSelection().addListener(commandListener,
				CompoundSelection.Change.CAN_UPDATE_COMPOUNDS);
	}

	/**
	 * Un-Register State Listeners
	 */
	private void unregisterListeners() {
		ActivationDialogs.getInstance().removeListener(stateListener);
		// Removal passes the instance stored in the field, the same one added in
		// registerListeners, so the field must not be reassigned between the two calls.
		controller.getSelection().removeListener(commandListener);
	}

	/**
	 * Notification in case there is a change in the enabled/disabled state.
	 */
	@Override
	protected void updateActionStates() {
		// Enabling and disabling actions touches JavaFX UI state, so this check requires the call
		// to run on the FX application thread.
		FxThreads.checkFxThread(true);
		// Lets the base class update the actions it owns before this class sets its own.
		super.updateActionStates();

		// Selection data, the active set and the library are read once here, and the flags derived
		// from them are passed to the helpers below.
		CompoundSelection selection = controller.getSelection();
		Set<Compound> selectedCompounds = selection
				.getSelectedCompounds();
		CompoundSet activeSet = selection.getActiveCompoundSet();

		CompoundLibrary library = LibraryDatabase.getCompoundLibrary();

		/*
		 * Look for any Compounds from a foreign database. Break immediately if
		 * we find one of each type
		 */
		boolean foreignCompounds = false;
		// Empty selections leave both flags false, so allForeignCompounds is false and no export
		// is blocked for foreignness.
		boolean nativeCompounds = false;
		// Each selected compound counts as native when the library contains it and as foreign
		// otherwise.
		for (Compound compound : selectedCompounds) {
			if (library.containsCompound(compound)) {
				nativeCompounds = true;
			} else {
				foreignCompounds = true;
			}
			// Once both kinds have been seen, neither flag can change, so the rest of the
			// selection is skipped. With native A, foreign B and native C in that order, the loop
			// stops after B.
			if (foreignCompounds && nativeCompounds)
				break;
		}
		// True only for a non-empty selection with no library compound in it. A mixed selection
		// gives foreignCompounds true but allForeignCompounds false.
		boolean allForeignCompounds = foreignCompounds
				&& !nativeCompounds;

		// Looks up the library's compounds for the active set. The result decides both emptiness
		// flags below.
		Set<Compound> compsInSet = library.findCompounds(activeSet,
				false);
		// The set counts as empty only when the library finds no compounds and the set lists no
		// members. A set whose members exist but are not found in the library gives false here,
		// while sourceCsEmpty below is true.
		boolean activeSetEmpty = compsInSet.isEmpty()
				&& activeSet.getMembers().isEmpty();
		boolean sourceCsEmpty = compsInSet.isEmpty();

		// The flags are computed once above and passed down. The helpers re-read the selection
		// only for values local to their own actions.
		updateCompoundSetActions(foreignCompounds);
		updateEditActions(activeSetEmpty);
		updateLibraryActions(allForeignCompounds, activeSetEmpty, sourceCsEmpty);
		updateToolActions();
		updateDebugActions();
		updateToolbarActions(activeSetEmpty, sourceCsEmpty);
	}

	/**
	 * Conditionally enable or disable menu actions
	 */
	private void updateCompoundSetActions(boolean foreignCompounds) {
		// canEditCurrentSet appears in every enable condition of this method, so all of its
		// actions are disabled whenever it is false.
		CompoundSelection selection = controller.getSelection();
		CompoundSet activeSet = selection.getActiveCompoundSet();
		Set<Compound> selectedCompounds = selection
				.getSelectedCompounds();
		boolean canEditCurrentSet = selection.canEditCurrentSet();
		boolean setIsUserEditable = activeSet.isEditable();
		boolean smartSelected = activeSet instanceof SmartCompoundSet;
		boolean compoundSelected = !selectedCompounds.isEmpty();
		boolean builderAvailable = ActivationDialogs.getInstance()
				.isActivated(ModuleId.CUSTOMIZER);

		newCSAction.setEnabled(canEditCurrentSet);
		newCSFromProfileAction.setEnabled(canEditCurrentSet);
		newSmartCSAction.setEnabled(canEditCurrentSet);

		// Editing a smart set requires the active set to be a SmartCompoundSet whose UUID the set
		// library holds, so a smart set missing from that library cannot be edited.
		editSmartCSAction.setEnabled(canEditCurrentSet
				&& smartSelected
				&& LibraryDatabase.getSetLibrary().containsSet(activeSet.getUuid()));

		// Renaming also requires the set's own isEditable flag, which is separate from the
		// selection-level canEditCurrentSet.
		startRenameCSAction.setEnabled(canEditCurrentSet
				&& setIsUserEditable);

		// CompoundSet.ALL_SETS is compared by identity. The aggregate set cannot be removed
		// through this action, and removeSelectedToolAction covers that case instead.
		removeCompSetAction.setEnabled(canEditCurrentSet
				&& activeSet != CompoundSet.ALL_SETS);

		// A single foreign compound disables sending, even in a mixed selection. Sending also
		// needs at least one selected compound and an activated CUSTOMIZER module.
		sendToCompoundBuilderAction
				.setEnabled(canEditCurrentSet
						&& compoundSelected
						&& builderAvailable
						&& !foreignCompounds);

		exitAction.setEnabled(canEditCurrentSet);
	}

	/**
	 * Enable/Disable only selectAll and ChangeColumns.
	 * 
	 * @param activeSetEmpty whether the active compound set has no content
	 */
	private void updateEditActions(boolean activeSetEmpty) {
		boolean canEditCurrentSet = controller.getSelection()
				.canEditCurrentSet();
		// Select-all needs something to select, so it uses the combined emptiness flag computed in
		// updateActionStates.
		selectAllAction.setEnabled(canEditCurrentSet
				&& !activeSetEmpty);
		changeColumnsAction.setEnabled(canEditCurrentSet);
	}

	private void updateLibraryActions(boolean allForeignCompounds, boolean activeSetEmpty, boolean sourceCsEmpty) {
		CompoundSelection selection = controller.getSelection();
		CompoundSet activeSet = selection.getActiveCompoundSet();
		Set<Compound> selectedCompounds = selection
				.getSelectedCompounds();
		boolean canEditCurrentSet = selection.canEditCurrentSet();
		boolean anySelected = !selectedCompounds.isEmpty();
		// A non-null error on the active set blocks both menu exports below.
		boolean errorFree = activeSet.getError() == null;

		addCompsAction.setEnabled(canEditCurrentSet);
		// canUpdateCompounds is the selection property whose change notification this class
		// subscribes to, so this flag is refreshed when it changes.
		updateRefCompsAction.setEnabled(canEditCurrentSet
				&& selection.canUpdateCompounds());
		// Creating a library set and removing compounds both act on the selection, so both need at
		// least one selected compound.
		newCSLibraryAction.setEnabled(canEditCurrentSet
				&& anySelected);
		removeSelectedAction.setEnabled(canEditCurrentSet
				&& anySelected);
		// Export tolerates a mixed selection but not an all-foreign one. It also needs an
		// error-free, non-empty set. For example, one native and one foreign compound in a
		// populated, error-free set leaves export enabled.
		exportCompPackAction.setEnabled(canEditCurrentSet
				&& errorFree
				&& !allForeignCompounds && !activeSetEmpty && !sourceCsEmpty);
		// Uses the same condition as the pack export, so the two export items are always enabled
		// or disabled together.
		exportCompFilesAction.setEnabled(canEditCurrentSet
				&& errorFree
				&& !allForeignCompounds && !activeSetEmpty && !sourceCsEmpty);
	}

	/**
	 * Enable the RefEditor action when that module is available.
	 */
	private void updateToolActions() {
		CompoundSelection selection = controller.getSelection();
		boolean refEditorAvailable = ActivationDialogs.getInstance()
				.isActivated(ModuleId.REFEDITOR);
		// Follows REFEDITOR activation, which is why the activation listener watches that module.
		showRefEditorAction.setEnabled(selection.canEditCurrentSet()
				&& refEditorAvailable);
	}

	/** Enable or disable the database debugging actions. */
	private void updateDebugActions() {
		CompoundSelection selection = controller.getSelection();

		// Every debug action depends on this one flag alone.
		boolean canEditCurrentSet = selection.canEditCurrentSet();

		this.validateDbAction.setEnabled(canEditCurrentSet);
		this.restartDbAction.setEnabled(canEditCurrentSet);
		this.breakDbAction.setEnabled(canEditCurrentSet);
		this.fingerprintPackAction.setEnabled(canEditCurrentSet);
		this.createRefPackAction.setEnabled(canEditCurrentSet);
	}

	/**
	 * Toolbar exports go through createForAll and check only editability and emptiness. Unlike the
	 * menu exports, they ignore the set's error and the selection's foreignness.
	 */
	private void updateToolbarActions(boolean activeSetEmpty, boolean sourceCsEmpty) {
		CompoundSelection selection = controller.getSelection();
		CompoundSet activeSet = selection.getActiveCompoundSet();
		boolean canEditCurrentSet = selection.canEditCurrentSet();

		exportCompPackToolAction
				.setEnabled(canEditCurrentSet
						&& !activeSetEmpty && !sourceCsEmpty);
		exportCompFilesToolAction
				.setEnabled(canEditCurrentSet
						&& !activeSetEmpty && !sourceCsEmpty);
		// Enabled whenever the set is editable. The selection is resolved by the factory when the
		// action fires.
		removeSelectedMenuAction.setEnabled(canEditCurrentSet);
		// Enabled only when the active set is ALL_SETS, the exact case in which
		// removeCompSetAction is disabled.
		removeSelectedToolAction
				.setEnabled(canEditCurrentSet
						&& activeSet == CompoundSet.ALL_SETS);
	}
}
