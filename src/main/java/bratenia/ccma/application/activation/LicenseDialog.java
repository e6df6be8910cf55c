/*
 * Shows the current activation state, lets the user pick a license file by browsing or drag and
 * drop, and returns that License through OK or null through Cancel. buildContent creates and lays
 * out the controls, wires the handlers, and fills the key field. Each time the stage is shown, a
 * background thread probes whether the system profile location can be written. A background task
 * reads and evaluates a chosen file into selectedLicense and selectedStatus. refreshState derives
 * every displayed text, the licensee and expiry fields, the checkbox state and the OK button
 * state. It reads the loaded status, AppContext, the probe result and the checkbox, and is re-run
 * after each of these may have changed.
 */
package bratenia.ccma.application.activation;

import bratenia.ccma.application.activation.AppContext.ActivationStatus;
import bratenia.ccma.core.io.license.LicenseReader;
import bratenia.ccma.core.ui.controls.events.ActionHandler;
import bratenia.ccma.common.DesktopUtils;
import bratenia.ccma.common.FileDropHandler;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.filechooser.UserDirectories;
import bratenia.ccma.license2.License;
import bratenia.ccma.markup.Markup;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.application.Messages;
import bratenia.ccma.ui.dialog.ButtonDialog;
import bratenia.ccma.ui.dialog.ButtonPosition;
import bratenia.ccma.ui.field.StringField;
import bratenia.ccma.ui.scene.DialogStage;
import bratenia.ccma.ui.widgets.StatusLabel;
import bratenia.ccma.ui.widgets.StatusLabel.StatusLevel;
import bratenia.ccma.ui.widgets.StatusLabel.StatusMessage;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.ccma.widgets.ActionIcon;
import bratenia.ccma.widgets.ShortcutButton;
import bratenia.ccma.widgets.WrappingTextFlow;
import bratenia.utils.Platform2;
import bratenia.utils.events.BackgroundTask2;
import bratenia.utils.events.FxThreads;
import bratenia.utils.events.NamedThread;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.TextFlow;

final class LicenseDialog extends ButtonDialog
{

	private static final UserDirectories logger = UserDirectories.getInstance();
	/**
	 * A shared static formatter; the shown code only uses it inside refreshState.
	 */
	private static final DateFormat expiryFormat = new SimpleDateFormat(Messages.activationDialogExpiryDateFormat$);

	private StatusLabel statusBanner = new StatusLabel();
	private TextFlow messageFlow;
	private StringField keyField;
	private StringField licenseeField;
	private StringField expiryField;
	private Button browseButton;
	private Button emailButton;
	private CheckBox sysLicensingCheckBox;

	private final boolean startup;
	/**
	 * Written by the background load task; a null selectedStatus means no file has been loaded
	 * yet, which refreshState treats as showing the current activation.
	 */
	private License selectedLicense;
	private AppContext.ActivationStatus selectedStatus;
	/**
	 * Stays false until the probe thread finishes, so OK stays disabled for system licensing until
	 * then.
	 */
	private boolean systemProfileWritable = false;

	LicenseDialog(DialogStage owner, boolean startup)
	{
		super(owner, null, null, false, false);
		this.startup = startup;
	}

	/**
	 * The checkbox means system-wide licensing, so user licensing is its inverse; buildContent
	 * must have created the checkbox first.
	 */
	boolean isUserLicensing()
	{
		return !sysLicensingCheckBox.isSelected();
	}

	@Override
	protected void reset()
	{
		// Clears the control handlers before the base reset runs.
		unbindActions();
		super.reset();
	}

	@Override
	protected double getPadding()
	{
		// Zero padding lets the banner span the full width; super.getPadding() is applied instead
		// as side margins on the message and detail areas.
		return 0.0;
	}

	@Override
	protected Region buildContent()
	{
		messageFlow = new WrappingTextFlow();
		keyField = new StringField("", true);
		licenseeField = new StringField("", true);
		expiryField = new StringField("", true);
		browseButton = new ShortcutButton(Messages.activationDialogBrowseButtonText$);
		emailButton = new ShortcutButton(Messages.activationDialogEmailButtonText$);
		sysLicensingCheckBox = new CheckBox(Messages.activationDialogSysLicensingCheckboxText$);

		addButton(Messages.activationDialogOKButtonText$, Messages.printf(Messages.activationDialogOKToolTipText$, BuildInfo.getMarketingName()), ButtonPosition.OK);
		addButton(Messages.activationDialogCancelButtonText$,
				startup ? Messages.printf(Messages.activationDialogStartupCancelToolTipText$, BuildInfo.getMarketingName()) : Messages.activationDialogRunningCancelToolTipText$, ButtonPosition.CANCEL);

		messageFlow.setPrefHeight(UiScale.scale(12) * UiScale.factor);
		messageFlow.setMaxHeight(Double.MAX_VALUE);
		VBox.setVgrow(messageFlow, Priority.ALWAYS);
		VBox messageBox = new VBox(UiScale.scale(1), statusBanner, messageFlow);
		messageBox.setAlignment(Pos.CENTER);
		VBox.setVgrow(messageBox, Priority.ALWAYS);

		Region details = addListeners();

		double padding = super.getPadding();
		VBox.setMargin(messageBox, new Insets(0, padding, 0, padding));
		VBox.setMargin(details, new Insets(UiScale.scale(0.5), padding, 0, padding));

		Region banner = buildStage();

		// The wrap width follows the banner minus both margins; for example, a 500-wide banner
		// with padding 10 wraps at 480.
		messageFlow.prefWidthProperty().bind(Bindings.subtract(banner.widthProperty(), padding * 2));
		VBox vbox = new VBox(UiScale.scale(1.5), banner, messageBox, details);
		vbox.setMaxHeight(Double.MAX_VALUE);
		VBox.setVgrow(vbox, Priority.ALWAYS);
		bindActions();

		// The read-only key field shows the stored activation key; refreshState then fills the
		// other fields and texts.
		keyField.setValue(AppContext.getInstance().getSettings().getActivationKey());
		refreshState();

		getStage().showingProperty().addListener((value, oldValue, showing) ->
		{
			if (showing)
			{
				// The file system checks and the process launch run on a separate thread, so the
				// dialog stays responsive each time it is shown.
				new NamedThread("ActDialogSysProfileTester", () ->
				{
					Path path = AppContext.getInstance().getProfilePath(false);
					if (Files.exists(path))
					{
						systemProfileWritable = Files.isWritable(path);
					}
					else
					{
						// Walks up to the nearest ancestor that exists and tests that one; for a
						// missing /a/b/c where only /a exists, /a is checked.
						Path parent = path.getParent();
						while ((parent != null) && !Files.exists(parent))
						{
							parent = parent.getParent();
						}
						systemProfileWritable = Files.isWritable(parent);
						if (!systemProfileWritable)
						{
							Log.log("WARNING: System profile unusable, cannot write to: " + parent);
						}
					}

					// On Linux, a zero exit from "which pkexec" counts as able to write with
					// elevation; on Windows an unwritable profile is still counted as writable.
					if (!systemProfileWritable && Platform2.isLinux())
					{
						try
						{
							Process process = Runtime.getRuntime().exec("which pkexec");
							process.waitFor();
							systemProfileWritable = process.exitValue() == 0;
						}
						catch (Throwable t)
						{
							systemProfileWritable = false;
							Log.log("WARNING: issue finding pkexec");
						}
					}
					else if (!systemProfileWritable && Platform2.isWindows())
					{
						systemProfileWritable = true;
					}

					// Pushes the probe result to the UI on the FX thread.
					FxThreads.runLater(this::refreshState);

				}).start();
			}
		});

		return vbox;
	}

	@Override
	protected void onButtonPressed(ButtonBase button)
	{

		if (button == getOkButton())
		{
			// OK is only enabled when the loaded status is OK, so a license is expected here;
			// otherwise checkState throws IllegalStateException.
			Preconditions.checkState(selectedLicense != null, "user hasn't selected a license!");
			setResult(selectedLicense);
			close(false);
		}
		else if (button == getCancelButton())
		{
			// A null result tells ActivationRunner the user cancelled.
			setResult(null);
			close(true);
		}
	}

	private Region buildStage() // Title Area
	{
		// Background Pattern
		Image image = IconLoader.load(IconLoader.resource("/graphics/activation/banner.png"), 198 * UiScale.factor, 52 * UiScale.factor, 26 * UiScale.factor, false);
		ImageView patternView = new ImageView(image);
		patternView.setPreserveRatio(true);

		StackPane stackPane = new StackPane(patternView);
		stackPane.setStyle("-fx-border-color: #1796d3;-fx-border-width: 0 0 1px 0;-fx-background-color: #95cfe9;");

		// The pattern follows the pane width, and setPreserveRatio keeps its height proportional.
		patternView.fitWidthProperty().bind(stackPane.widthProperty());

		return stackPane;
	}

	/**
	 * Builds the details grid: right-aligned labels in column 0, stretching read-only fields in
	 * column 1, and buttons in column 2. The checkbox on row 3 spans columns 1 and 2.
	 */
	private Region addListeners()
	{
		GridPane gridContainer = new GridPane();
		gridContainer.setAlignment(Pos.BASELINE_CENTER);
		gridContainer.setHgap(UiScale.scale(0.5));
		gridContainer.setVgap(UiScale.scale(0.5));

		ColumnConstraints cc = new ColumnConstraints();
		cc.setHalignment(HPos.RIGHT);
		gridContainer.getColumnConstraints().add(cc);

		gridContainer.add(new Label(Messages.activationDialogActivationLabelText$), 0, 0);

		keyField.setEditable(false);
		keyField.setFont(Font.font("monospace", Font.getDefault().getSize() * UiScale.factor));
		keyField.setMinWidth(UiScale.scale(19));
		GridPane.setHgrow(keyField, Priority.ALWAYS);
		gridContainer.add(keyField, 1, 0);

		emailButton.setTooltip(new ActionIcon(Messages.activationDialogEmailTooltipText$));
		gridContainer.add(emailButton, 2, 0);

		gridContainer.add(new Label(Messages.activationDialogLicenseeLabelText$), 0, 1);

		licenseeField.setEditable(false);
		GridPane.setHgrow(licenseeField, Priority.ALWAYS);
		gridContainer.add(licenseeField, 1, 1);

		GridPane.setHgrow(browseButton, Priority.SOMETIMES);
		browseButton.setTooltip(new ActionIcon(Messages.activationDialogBrowseButtonTooltip$));
		browseButton.setMaxWidth(Double.MAX_VALUE);
		gridContainer.add(browseButton, 2, 1);

		gridContainer.add(new Label(Messages.activationDialogExpiryDateLabelText$), 0, 2);

		expiryField.setEditable(false);
		GridPane.setHgrow(expiryField, Priority.ALWAYS);
		gridContainer.add(expiryField, 1, 2);
		// Starts ticked when the current activation is not user licensed.
		sysLicensingCheckBox.setSelected(!AppContext.getInstance().isUserLicensed());

		GridPane.setMargin(sysLicensingCheckBox, new Insets(UiScale.scale(0.3333), 0, 0, 0));
		gridContainer.add(sysLicensingCheckBox, 1, 3, 2, 1);

		return gridContainer;
	}

	/**
	 * The browse handler passes its last result back in, so the chooser reopens where the user
	 * last chose a file.
	 */
	private Path chooseLicenseFile(Path initialPath)
	{
		FileChooserHelper chooser = new FileChooserHelper(logger, initialPath);
		chooser.setTitle(Messages.activationDialogFileChooserTitle$);
		chooser.getExtensionFilters().add(FileChooserHelper.cnxLicFilter);
		chooser.setSelectedFilter(FileChooserHelper.cnxLicFilter);

		return chooser.chooseOpenFile(getStage());
	}

	private void loadLicenseFile(Path file)
	{
		new BackgroundTask2()
		{
			public AppContext.ActivationStatus loadStatus()
			{
				// Runs inside compute, off the FX thread; the delay window is closed in finally
				// even when reading or evaluating the file throws.
				DelayedWindow window = DelayedWindow.create(Messages.activationDialogDelayDialogText$, getStage());
				try
				{
					// selectedLicense is stored before evaluation, so it can be set even if
					// evaluation then throws.
					selectedLicense = (License) (new LicenseReader()).read(file);
					selectedStatus = AppContext.evaluateLicense(selectedLicense);

					return selectedStatus;
				}
				finally
				{
					window.close();
				}
			}

			public void onLoaded(AppContext.ActivationStatus status)
			{
				// After a load, an unwritable system profile unticks system licensing, so a valid
				// license can still be confirmed as a user license.
				if (!systemProfileWritable && sysLicensingCheckBox.isSelected())
				{
					sysLicensingCheckBox.setSelected(false);
				}
				refreshState();
			}

			@Override
			public void onSuccess(Object result)
			{
				onLoaded((AppContext.ActivationStatus) result);
			}

			@Override
			public Object compute()
			{
				return loadStatus();
			}
		}.execute();
	}

	private void emailRequest()
	{
		// The mail body is based on the current activation status, not on any loaded file.
		DesktopUtils.mailTo(URI.create(buildMailtoLink(AppContext.getInstance().getStatus())));
	}

	private void bindActions()
	{
		browseButton.setOnAction(new ActionHandler()
		{
			Path path = null;

			@Override
			public void handle(ActionEvent e)
			{
				// A cancelled chooser returns null, so the next browse starts without a remembered
				// path.
				path = chooseLicenseFile(path);
				if (path != null)
				{
					loadLicenseFile(path);
				}
			}
		});

		emailButton.setOnAction(evt -> emailRequest());

		sysLicensingCheckBox.setOnAction(evt -> refreshState());

		// Drops are filtered by the license file extension, and only the first matching file is
		// loaded.
		FileDropHandler dropHandler = new FileDropHandler(false, FileType.CNXLIC.getExtension())
		{
			@Override
			protected void onFilesDropped(List<Path> files)
			{
				Optional<Path> lic = files.stream().filter(FileType.CNXLIC::matches).findFirst();
				lic.ifPresent(LicenseDialog.this::loadLicenseFile);
			}
		};

		getStage().getScene().setOnDragOver(dropHandler);
		getStage().getScene().setOnDragDropped(dropHandler);
	}

	/**
	 * Removes the three control handlers set by bindActions; the scene drag handlers are left as
	 * they are.
	 */
	private void unbindActions()
	{
		browseButton.setOnAction(null);
		emailButton.setOnAction(null);
		sysLicensingCheckBox.setOnAction(null);
	}

	private void refreshState()
	{
		AppContext appContext = AppContext.getInstance();

		// derive state display
		boolean hasLoadedLicense = selectedStatus != null;
		// Status priority: a loaded file's status first, then INVALID when the context is invalid,
		// otherwise the context's own status.
		ActivationStatus status;
		if (hasLoadedLicense)
		{
			status = selectedStatus;
		}
		else if (appContext.isInvalid())
		{
			status = AppContext.ActivationStatus.INVALID;
		}
		else
		{
			status = appContext.getStatus();
		}

		// we set the status banner & message beneath it
		String mailToLink = buildMailtoLink(appContext.getStatus());
		StatusMessage msg = null;
		String topText = "";
		String bottomText = "";

		// Without a loaded file, the text describes the current activation: OK, EXPIRED, or any
		// other status shown as an informational no-license message.
		if (!hasLoadedLicense)
		{
			if (status == AppContext.ActivationStatus.OK)
			{
				msg = new StatusMessage(Messages.printf(Messages.activationDialogOKLabelText$, BuildInfo.getMarketingName()), StatusLevel.OK);
				topText = Messages.printf(Messages.activationDialogOKTopText$, BuildInfo.getMarketingName());
				bottomText = Messages.printf(Messages.activationDialogOKBottomText$, Messages.activationDialogBrowseButtonText$);
			}
			else if (status == AppContext.ActivationStatus.EXPIRED)
			{
				msg = new StatusMessage(Messages.activationDialogExpiredLabelText$, StatusLevel.ERR);
				topText = Messages.printf(Messages.activationDialogExpiredTopText$, BuildInfo.getMarketingName());
				bottomText = Messages.printf(Messages.activationDialogExpiredBottomText$, Messages.activationDialogBrowseButtonText$);
			}
			else
			{
				msg = new StatusMessage(Messages.printf(Messages.activationDialogBadLicenseLabelText$, BuildInfo.getMarketingName()), StatusLevel.INFO);
				topText = Messages.printf(Messages.activationDialogNoLicenseTopText$, BuildInfo.getMarketingName(), "https://www.vendor.example/buy");
				bottomText = Messages.printf(Messages.activationDialogNoLicenseBottomText$, Messages.activationDialogBrowseButtonText$);
			}
		}
		else // we've selected a software key
		{
			// For a loaded file, each handled status sets its own banner; any other status leaves
			// msg null.
			switch (status)
			{
				case BAD_ACTIVATION_KEY:
				{
					String labelText = Messages.activationDialogSelectedBadActKeyLabelText$;
					msg = new StatusMessage(labelText, StatusLevel.ERR);
					break;
				}
				case BAD_LICENSE_KEY:
				{
					String labelText = Messages.printf(Messages.activationDialogSelectedBadLicenceKeyLabelText$, BuildInfo.getMarketingName());
					msg = new StatusMessage(labelText, StatusLevel.ERR);
					break;
				}
				case EXPIRED:
				{
					String labelText = Messages.activationDialogSelectedExpiredLabelText$;
					msg = new StatusMessage(labelText, StatusLevel.ERR);
					break;
				}
				case INVALID:
				{
					String labelText = Messages.activationDialogSelectedInvalidLabelText$;
					msg = new StatusMessage(labelText, StatusLevel.ERR);
					break;
				}
				case OK:
				{
					String labelText = Messages.printf(Messages.activationDialogSelectedOKLabelText$, BuildInfo.getMarketingName());
					topText = Messages.printf(Messages.activationDialogSelectedOKTopText$, BuildInfo.getMarketingName(), mailToLink, BuildInfo.getSalesEmail(), BuildInfo.getSupportPhone());
					// @formatter:off
					bottomText = startup
						? Messages.printf(Messages.activationDialogSelectedOKStartupBottomText$, Messages.activationDialogOKButtonText$, BuildInfo.getMarketingName(), Messages.activationShowDialogActionName$)
						: Messages.printf(Messages.activationDialogSelectedOKRunningBottomText$, Messages.activationDialogOKButtonText$);
					// @formatter:on
					msg = new StatusMessage(labelText, StatusLevel.OK);
					break;
				}
				default:
					break;
			}

			// Every non-OK loaded status shares the same explanatory top and bottom text.
			if (status != AppContext.ActivationStatus.OK)
			{
				topText = Messages.printf(Messages.activationDialogSelectedBadTopText$, BuildInfo.getMarketingName());
				bottomText = Messages.printf(Messages.activationDialogSelectedBadBottomText$, Messages.activationDialogBrowseButtonText$);
			}
		}

		String contactText = Messages.printf(Messages.activationDialogMainTextContactText$, mailToLink, BuildInfo.getSalesEmail(), BuildInfo.getSupportPhone());
		// The template combines the top, contact and bottom text, and Markup turns the result into
		// text nodes for the flow.
		String mainText = Messages.printf(Messages.activationDialogMainTextTemplate$, topText, contactText, bottomText);
		statusBanner.setStatus(msg);
		messageFlow.getChildren().setAll(Markup.toTextNodes(mainText));

		// update fields - populate with current selected otherwise
		String licensee;
		Long expiry;
		if (hasLoadedLicense)
		{
			// Guards against a loaded status without a license, which would show an empty licensee
			// and expiry.
			licensee = selectedLicense == null ? "" : selectedLicense.getLicensee();
			expiry = selectedLicense == null ? null : selectedLicense.getExpiry();
		}
		else
		{
			ActivationStatus currentStatus = appContext.getStatus();
			// At startup with a current status other than OK or EXPIRED, the licensee and expiry
			// fields stay blank.
			if (startup && (currentStatus != ActivationStatus.OK) && (currentStatus != ActivationStatus.EXPIRED))
			{
				licensee = "";
				expiry = null;
			}
			else
			{
				licensee = appContext.isInvalid() ? "" : appContext.getLicensee();
				expiry = appContext.isInvalid() ? null : appContext.getExpiry();
			}
		}

		licenseeField.setValue(licensee);

		String expiryDate;
		if (expiry == null)
		{
			expiryDate = "";
		}
		else if (expiry != Long.MAX_VALUE)
		{
			expiryDate = expiryFormat.format(new Date(expiry));
		}
		else
		{
			expiryDate = Messages.activationDialogExpiryDateNeverText$;
		}

		expiryField.setValue(expiryDate);

		// state control
		boolean enableOK = (selectedStatus == ActivationStatus.OK);
		// For example, with status OK, the checkbox ticked and an unwritable profile, OK is
		// disabled and the system-licensing warning is shown.
		boolean okEnabled = enableOK && (systemProfileWritable || !sysLicensingCheckBox.isSelected());

		// The licensing scope can only be changed once a loaded license has evaluated as OK.
		sysLicensingCheckBox.setDisable(!enableOK);
		if (!systemProfileWritable && sysLicensingCheckBox.isSelected() && enableOK)
		{
			getMessagePane().setStatus(Messages.activationDialogCantSysLicenseWarningText$, StatusLevel.ERR);
		}
		else
		{
			getMessagePane().clear();
		}
		getOkButton().setDisable(!okEnabled);
	}

	/**
	 * Builds the mailto text with the sales address, product, version and stored key, adding an
	 * extra body note only for EXPIRED or BAD_LICENSE_KEY. Spaces become %20 and newlines become
	 * %0D%0A so the text can be passed to URI.create.
	 */
	private static String buildMailtoLink(AppContext.ActivationStatus status)
	{
		String mailToBody = "";

		// Only fill changing of key message when issue with existing one
		switch (status)
		{
			case EXPIRED:
				mailToBody = Messages.activationDialogMailToLinkExpiredText$;
				break;

			case BAD_LICENSE_KEY:
				mailToBody = Messages.activationDialogMailToLinkOutdatedText$;
				break;

			default:
		}

		return Messages.printf(Messages.activationDialogMailToLinkText$, BuildInfo.getSalesEmail(), BuildInfo.getMarketingName(), BuildInfo.getVersionString(),
				AppContext.getInstance().getSettings().getActivationKey(), mailToBody)
				.replaceAll(" ", "%20").replaceAll("\n", "%0D%0A");
	}

}
