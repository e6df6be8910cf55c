/*
 * Shows a dialog where the user picks a directory and confirms it with OK. The directory picker's
 * action handler re-checks the choice and keeps OK disabled while no path is chosen. On OK, the
 * chosen path becomes the dialog's result and is also stored in a static field, so the next dialog
 * of this kind starts from it.
 */
package bratenia.ccma.diagnostics;

import bratenia.ccma.ui.widgets.FileChooserField;
import bratenia.ccma.ui.dialog.ButtonDialog;
import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.filechooser.UserDirectories;
import bratenia.ccma.ui.scene.DialogStage;
import bratenia.ccma.application.ProfilePaths;

import java.nio.file.Path;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import static bratenia.ccma.application.BuildInfo.getMarketingName;
import static bratenia.ccma.messages.CommonMessages.printf;
import static bratenia.ccma.messages.CommonMessages.tutorialDialogDescLabelText$;
import static bratenia.ccma.messages.CommonMessages.tutorialDialogTitleText$;
import static bratenia.ccma.markup.UiScale.scale;

final class TutorialDirectoryDialog extends ButtonDialog
{
	private static final UserDirectories userDirectories = UserDirectories.getInstance();
	/**
	 * Static, so a directory confirmed with OK becomes the starting directory of every later
	 * dialog; until then it is the profile's documents directory.
	 */
	private static Path exportDirectory = ProfilePaths.documentsDirectory();

	private FileChooserField directoryPicker;

	TutorialDirectoryDialog(final DialogStage owner)
	{
		super(owner, tutorialDialogTitleText$, null, false, true);
	}

	@Override
	protected void reset()
	{
		removeListeners();
		super.reset();
	}

	@Override
	protected Region buildContent()
	{
		directoryPicker = new FileChooserField(null,
			new FileChooserHelper(userDirectories, exportDirectory),
			FileChooserField.SelectionMode2.DIRECTORY);
		directoryPicker.setMaxWidth(Double.MAX_VALUE);

		final VBox box = new VBox(scale(2.0),
			new Label(printf(tutorialDialogDescLabelText$, getMarketingName())),
			directoryPicker);

		// Both calls read the picker, so they must come after it is built; updateStatus sets OK's
		// state for the initial, possibly empty, choice.
		addListeners();
		updateStatus();
		return box;
	}

	@Override
	protected void onButtonPressed(final ButtonBase button)
	{
		if (button == getOkButton())
		{
			// Stored before the result is set, so later dialogs open at this directory.
			exportDirectory = directoryPicker.getFirstPath();
			setResult(exportDirectory);
		}
		super.onButtonPressed(button);
	}


	private void addListeners()
	{
		directoryPicker.setOnAction(e -> updateStatus());
	}

	private void removeListeners()
	{
		directoryPicker.setOnAction(null);
	}

	private void updateStatus()
	{
		// The OK button is enabled only once a directory has been chosen.
		boolean isValid = directoryPicker.getFirstPath() != null;
		getOkButton().setDisable(!isValid);
	}


}
