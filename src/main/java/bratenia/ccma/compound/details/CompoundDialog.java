/*
 * A dialog that edits a copy of the store's selected compound across three DetailsTab pages. The
 * constructor makes the copy, buildContent creates the tabs and loads each one from it, and
 * refreshState uses the selected tab's status to enable OK and to lock the other tabs while that
 * tab is in error. On OK every tab saves into the copy, the author preference is updated when it
 * changed, and after a rename the user may be asked whether to generate a new UUID before the copy
 * becomes the result. reset detaches the tab listener, resets each tab and removes them.
 */
package bratenia.ccma.compound.details;

import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.Compound2;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.ui.dialog.ButtonDialog;
import bratenia.ccma.ui.widgets.StatusLabel.StatusLevel;
import bratenia.ccma.ui.widgets.StatusLabel.StatusMessage;
import bratenia.ccma.customizer.MainWindow;
import bratenia.ccma.customizer.Messages;
import bratenia.utils.events.BackgroundTask2;

import com.google.common.base.Preconditions;

import java.util.UUID;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.Region;

/**
 * Dialog for editing the details of a compound.
 */

public final class CompoundDialog extends ButtonDialog {

	private final MainWindow customizerOwner;

	/**
	 * When true, OK also stays disabled until at least one tab differs from the store's selected
	 * compound.
	 */
	private final boolean requireChanges;

	private TabPane tabPane;

	/**
	 * All tabs read and write this copy; it is set as the dialog result on OK.
	 */
	private final Compound workingCopy;

	private ChangeListener<Tab> tabListener;

	public CompoundDialog(MainWindow owner, boolean requireChanges) {
		super(owner.getWindow(), Messages.compDetailsTitleText$, null, true, true);
		Preconditions.checkNotNull(owner);
		this.customizerOwner = owner;
		this.requireChanges = requireChanges;
		Compound compound = customizerOwner.getStore().getSelectedCompound();
		Preconditions.checkNotNull(compound);
		workingCopy = new Compound(compound);
	}

	private void addTabListener() {
		// Update state on tab selection
		tabListener = (s, o, n) -> refreshState();
		tabPane.getSelectionModel().selectedItemProperty().addListener(tabListener);
	}

	private void removeTabListener() {
		tabPane.getSelectionModel().selectedItemProperty().removeListener(tabListener);
	}

	@Override
	protected final Region buildContent() {

		// Compound details tabPane; tabs cannot be closed
		tabPane = new TabPane();
		tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
		tabPane.getStyleClass().add("floating");

		// Create Details pane
		DetailsTab details = new CompoundDetailsTab(this);
		Tab detailsTab = new Tab(details.getTitle());
		detailsTab.setContent(details);
		tabPane.getTabs().add(detailsTab);

		// Create Advanced details pane
		DetailsTab advancedDetails = new AdvancedDetailsTab(this);
		detailsTab = new Tab(advancedDetails.getTitle());
		detailsTab.setContent(advancedDetails);
		tabPane.getTabs().add(detailsTab);

		// Create Other details pane
		DetailsTab otherDetails = new OtherDetailsTab(this);
		detailsTab = new Tab(otherDetails.getTitle());
		detailsTab.setContent(otherDetails);
		tabPane.getTabs().add(detailsTab);

		// Load each tab from model
		for (Tab tab : tabPane.getTabs()) {
			DetailsTab dTab = (DetailsTab) tab.getContent();
			dTab.loadFromModel();
		}

		// The selection listener re-evaluates state whenever the user switches tabs.
		addTabListener();

		refreshState();

		return tabPane;
	}

	@Override
	protected final void onButtonPressed(ButtonBase button) {
		boolean defaultAction = true;
		if (button == getOkButton()) {
			// Update model from tabs
			for (Tab tab : tabPane.getTabs()) {
				DetailsTab dTab = (DetailsTab) tab.getContent();
				dTab.saveToModel();
			}
			// Check and update root author
			Compound c = customizerOwner.getStore().getSelectedCompound();
			String author = workingCopy.getAuthor();
			// The edited author is saved under a preference key only when it differs from the
			// selected compound's author.
			if (!c.getAuthor().equals(author)) {
				Preferences.put("customizer.compound.author", author);
			}
			// Check if the name changed while the UUID did not
			boolean experiment = Compound2.EXPERIMENT_NAME.equals(c.getName());
			boolean nameChanged = !c.getName().equals(workingCopy.getName());
			boolean uuidChanged = !c.getUuid().equals(workingCopy.getUuid());
			// Ask if they want to update UUID
			if (nameChanged && !experiment && !uuidChanged) {
				defaultAction = false;
				new BackgroundTask2() {
					protected Boolean askUser() {
						return MessageDialog.askQuestion(getStage(), Messages.compDetailsNameChangedDialogText$,
								Messages.compDetailsNameChangedDialogTitle$, true) == MessageDialog.YES_BUTTON_NAME;
					}

					protected void applyAnswer(Boolean generate) {
						if (generate.booleanValue()) {
							workingCopy.setUuid(UUID.randomUUID());
						}
						setResult(workingCopy);
						close(false);
					}

					@Override
					protected void finish(Object result) {
						applyAnswer(askUser());
					}

					@Override
					protected Object compute() {
						return null;
					}
				}.start();
			} else {
				setResult(workingCopy);
			}
		}
		if (defaultAction) {
			super.onButtonPressed(button);
		}
	}

	@Override
	protected void reset() {
		removeTabListener();
		for (Tab tab : tabPane.getTabs()) {
			DetailsTab dTab = (DetailsTab) tab.getContent();
			dTab.reset();
		}
		tabPane.getTabs().clear();
		super.reset();
	}

	Compound getWorkingCopy() {
		return workingCopy;
	}

	/**
	 * OK is enabled when the selected tab reports no status, OK or WARN. Any other tab reporting
	 * ERR or INFO throws IllegalStateException. When the selected tab is not enabled, every other
	 * tab is disabled, so the user cannot leave a tab in error.
	 */
	final void refreshState() {
		getMessagePane().clear();
		if (tabPane.getSelectionModel().getSelectedItem() == null) {
			return;
		}
		DetailsTab current = (DetailsTab) tabPane.getSelectionModel().getSelectedItem().getContent();
		boolean enabled = false;
		if (current != null) {
			StatusMessage status = current.getStatus();
			enabled = status == null || status.getLevel() == StatusLevel.OK || (status.getLevel() == StatusLevel.WARN);
			for (Tab tab : tabPane.getTabs()) {
				DetailsTab tabContent = (DetailsTab) tab.getContent();
				if (tabContent != current) {
					StatusMessage otherStatus = tabContent.getStatus();
					if (otherStatus != null && (otherStatus.getLevel() == StatusLevel.ERR || otherStatus.getLevel() == StatusLevel.INFO)) {
						throw new IllegalStateException();
					}
				}
			}
			if (status != null) {
				getMessagePane().setStatus(status);
			}
		}
		getOkButton().setDisable(!enabled || (requireChanges && !isModified()));
		boolean onlySelectedEnabled = enabled;
		for (Tab tab : tabPane.getTabs()) {
			tab.setDisable(tab.getContent() != current && !onlySelectedEnabled);
		}
	}

	/**
	 * Each tab compares itself with a fresh copy of the store's selected compound; the loop stops
	 * at the first tab that reports a change.
	 */
	private final boolean isModified() {
		boolean modified = false;
		Compound compound = customizerOwner.getStore().getSelectedCompound();
		Compound copyCompound = new Compound(compound);
		for (Tab tab : tabPane.getTabs()) {
			DetailsTab dTab = (DetailsTab) tab.getContent();
			modified = dTab.hasChanges(copyCompound);
			if (modified) {
				break;
			}
		}
		return modified;
	}

}
