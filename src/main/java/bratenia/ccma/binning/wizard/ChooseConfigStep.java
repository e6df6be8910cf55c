/*
 * Lets the user pick a saved binning configuration file when the wizard is importing one, and
 * loads it into the shared BinningConfig. The page listens to BinningConfig for changes to the
 * output directory and the import flag, to its chooser for picks, and to its own page changes.
 * Each of these paths ends in refreshWarnings, which sets the status, the validity and whether the
 * step is enabled. Loading runs as a LoadConfigTask submitted to the wizard's task runner, whose
 * complete() feeds configValid and loadPending back to the page.
 */
package bratenia.ccma.binning.wizard;

import bratenia.ccma.common.binning.file.BinningFileReader;
import bratenia.ccma.binning.file.BinningSettings;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.markup.Markup;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.widgets.FileChooserField;
import bratenia.ccma.ui.widgets.FileChooserField.SelectionMode2;
import bratenia.ccma.ui.widgets.GroupPane;
import bratenia.ccma.ui.widgets.StatusLabel.StatusLevel;
import bratenia.ccma.ui.widgets.StatusLabel.StatusMessage;
import bratenia.ccma.ui.step.ChangeListener2;
import bratenia.ccma.ui.step.Refreshable;
import bratenia.ccma.ui.step.WizardPage;
import bratenia.ccma.ui.step.WizardStep;
import bratenia.ccma.ui.window.DelayedWindow.CloseMode;
import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.binning.wizard.BinningConfig.ConfigProperty;

import com.google.common.base.Preconditions;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.beans.InvalidationListener;
import javafx.geometry.Pos;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

/**
 * Choose the config. to use for binning (if importing).
 * 
 */

final class ChooseConfigStep extends WizardPage {

	private final FileChooserField configChooser;

	/**
	 * Result of the last load: false once a LoadConfigTask read nothing from the file. Starts true
	 * so no error shows before any load has run.
	 */
	private boolean configValid = true;
	/**
	 * Set once the user picks a file with the chooser; from then on, output directory changes no
	 * longer clear the selection.
	 */
	private boolean configChosen = false;
	/**
	 * True while the selected file still has to be loaded on the next display.
	 * LoadConfigTask.complete() clears it, and a change of the output directory or the import flag
	 * sets it again.
	 */
	private boolean loadPending = true;

	private InvalidationListener pathListener;
	private Refreshable stepListener;
	private StateListener stateListener;

	/**
	 * Constructor
	 * 
	 * @param app profiler application
	 * @param parent parent wizard
	 */

	ChooseConfigStep(ProfilerApplication app, BinningWizard parent) {
		super("chooseConfigStep", parent, Messages.binningWiz2Summary$);
		Preconditions.checkNotNull(app);

		FileChooserHelper chooserHelper = new FileChooserHelper(app.getUserDirectories());
		chooserHelper.setTitle(Messages.binningWiz2ConfigChooserTitle$);

		chooserHelper.getExtensionFilters().add(FileChooserHelper.createFilter(
				Messages.binningWiz2ConfigFileFilterText$, FileType.XML.getExtension()));

		configChooser = new FileChooserField(Messages.binningWiz2ConfigChooserLabel$, chooserHelper,
				SelectionMode2.FILE_OPEN);

		buildLayout();
		bindListeners();
	}

	/**
	 * @see bratenia.ccma.ui.step.WizardPage#onWizardDisposed()
	 */

	@Override
	protected void onWizardDisposed() {
		unbindListeners();
	}

	/**
	 * @see bratenia.ccma.ui.step.WizardPage#onDisplayed()
	 */

	@Override
	protected void onDisplayed() {
		super.onDisplayed();
		BinningConfig config = (BinningConfig) getWizard().getConfig();

		// Only when nothing is selected, fall back to the configuration file name inside the
		// output directory, and only if that file exists there.
		if (configChooser.getFirstPath() == null) {
			Path configPath = config.getOutputDir().resolve(
					Messages.spectralBinningConfigurationFileName$);
			if (Files.exists(configPath)) {
				configChooser.getSelectedPaths().add(configPath);
			}
		}
		Path configPath = configChooser.getFirstPath();
		// Loads only while a load is pending, so moving back and forth between pages does not
		// reread an unchanged file.
		if (loadPending && configPath != null) {
			getWizard().getTaskRunner().submit(new LoadConfigTask(configPath));
		}
		refreshWarnings();
	}

	/**
	 * Build layout.
	 */

	private void buildLayout() {
		TextFlow descText = Markup.toTextFlow(Messages.binningWiz2DescriptionText$);
		descText.setMaxWidth(UiScale.scale(34.0d));
		VBox pageBox = new VBox(UiScale.scale(2.5d), configChooser, new GroupPane(
				Messages.binningWizDescriptionLabelText$, descText));
		pageBox.setMaxWidth(Double.NEGATIVE_INFINITY);
		pageBox.setAlignment(Pos.CENTER_LEFT);
		getChildren().add(pageBox);
		refreshWarnings();
	}

	/**
	 * Refresh warnings displayed.
	 */

	private void refreshWarnings() {
		BinningConfig config = (BinningConfig) getWizard().getConfig();
		Path configPath = configChooser.getFirstPath();
		boolean valid = true;

		// Next is offered only while importing is on.
		setNextEnabled(config.isImportConfig());

		// A missing file is only an info note and keeps the page valid; a file whose load returned
		// nothing shows an error and makes the page invalid.
		if (!isComplete() && getParent() != null) {
			if (configPath == null) {
				setStepState(Messages.binningWiz2NoConfigWarningText$, StatusLevel.INFO);
			} else if (!configValid) {
				valid = false;
				setStepState(Messages.binningWiz2InvalidConfigWarningText$, StatusLevel.ERR);
			}
		} else {
			setStepData((StatusMessage) null);
		}
		// The step is in the wizard's path only while importing is on; the page picks the file.
		// While the constructor runs the page is not added yet, and BinningWizard leaves it out.
		if (getWizard().getNavigator().getPage(getPageName()) != null) {
			getWizard().setStepEnabled(getPageName(), config.isImportConfig());
		}

		setValid(valid);
	}

	/**
	 * Bind data listeners.
	 */

	private void bindListeners() {
		BinningConfig config = (BinningConfig) getWizard().getConfig();
		stateListener = property -> {
			// An output directory change drops a default file found in the old directory, so the
			// next display looks in the new one; a file the user picked is kept.
			if (ConfigProperty.OUTPUT_DIR.equals(property) && !configChosen) {
				configChooser.getSelectedPaths().clear();
				loadPending = true;
			} else if (ConfigProperty.IMPORT_CONFIG.equals(property)) {
				// Any change of the import flag asks for a reload, so turning importing off and on
				// again reapplies the file's settings.
				loadPending = true;
				refreshWarnings();
			}
		};
		config.addListener(stateListener, ConfigProperty.OUTPUT_DIR, ConfigProperty.IMPORT_CONFIG);

		configChooser.setOnAction(action -> {
			Path configPath = configChooser.getFirstPath();
			configChosen = true;
			// A pick loads at once rather than waiting for the next display.
			getWizard().getTaskRunner().submit(new LoadConfigTask(configPath));
			refreshWarnings();
		});

		// Any change to the selected paths refreshes the status, including the clears done by the
		// config listener and by a cancelled load.
		pathListener = invalidation -> refreshWarnings();
		configChooser.getSelectedPaths().addListener(pathListener);

		stepListener = new ChangeListener2() {

			@Override
			public void onChange() {
				refreshWarnings();
			}
		};
		addListener(stepListener);
	}

	/**
	 * Unbind data listeners.
	 */

	private void unbindListeners() {
		((BinningConfig) getWizard().getConfig()).removeListener(stateListener);
		configChooser.setOnAction(null);
		removeListener(stepListener);
	}

	/**
	 * Load up the saved binning configuration.
	 */

	private class LoadConfigTask extends WizardStep {

		private final Path configPath;
		private BinningSettings loadedConfig = null;

		/**
		 * Constructor.
		 * 
		 * @param configPath config file to load
		 */

		public LoadConfigTask(Path configPath) {
			super(ChooseConfigStep.this, CloseMode.CANCEL, false, false);
			Preconditions.checkNotNull(configPath);
			this.configPath = configPath;
		}

		@Override
		protected void prepare() {
			// A null result marks the file as invalid
			BinningFileReader reader = new BinningFileReader();
			loadedConfig = (BinningSettings) reader.load(configPath);
		}

		@Override
		protected void complete() {
			BinningConfig config = (BinningConfig) getPage().getWizard().getConfig();
			// Set before the cancel check, so a cancelled load still records whether the file was
			// read.
			configValid = loadedConfig != null;

			// A finished load writes the file's settings into the shared config. A cancelled one
			// clears the selection, which turns the status into the info note instead of an error.
			if (!getCurrentTask().getCancelToken().isCancelled()) {
				if (configValid) {
					config.applySettings(loadedConfig);
				}
			} else {
				configChooser.getSelectedPaths().clear();
			}
			// Cleared in every case, so the same file is not loaded again until the user picks a
			// file or the output directory or import flag changes.
			loadPending = false;
		}

		@Override
		protected String getStepId() {
			return Messages.binningWiz2LoadingDelayDialogText$;
		}
	}
}
