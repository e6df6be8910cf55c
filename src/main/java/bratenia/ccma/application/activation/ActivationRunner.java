/*
 * Decides whether the application is activated and, if not, walks the user through licensing.
 * checkActivation initialises AppContext and, when activation is missing, runs a first-run pass;
 * otherwise it only logs the licence details. run optionally offers the evaluate choice, then
 * shows LicenseDialog, applies the chosen license through AppContext.activate and reacts to its
 * result. A first-run pass that ends unactivated terminates the process, while a session pass
 * falls back to NO_LICENSE. Session activity tracking and the progress window are always released
 * in the finally block.
 */
package bratenia.ccma.application.activation;

import bratenia.ccma.AxisConfig;
import bratenia.ccma.graph.control.ApplicationContext;
import bratenia.ccma.graph.control.ModuleStage;
import bratenia.ccma.license2.License;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.ccma.splash.SplashController;
import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.application.Messages;
import bratenia.utils.StringUtils2;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.events.FxThreads;
import bratenia.utils.log.Log;

public class ActivationRunner extends AbstractTask
{
	/**
	 * Builds a runner for an already running session; firstRun is false, so ending unactivated
	 * falls back to NO_LICENSE instead of exiting.
	 */
	public static ActivationRunner forSession(ApplicationContext session)
	{
		return new ActivationRunner(session, false);
	}

	public static void checkActivation()
	{
		AppContext.init();

		if (!AppContext.getInstance().isActivated())
		{
			// A first-run pass has no session, so the dialogs get a null owner stage and activity
			// tracking is skipped.
			new ActivationRunner(null, true).run();
		}
		else
		{
			Log.log(StringUtils2.banner(" Activation Licence Details "));
			Log.log(AppContext.getInstance().describe());
			Log.log(StringUtils2.banner(""));
		}
	}

	private final ApplicationContext session;
	private final boolean firstRun;

	private ActivationRunner(ApplicationContext session, boolean firstRun)
	{
		super(false, false);
		this.session = session;
		this.firstRun = firstRun;
	}

	@Override
	public void run()
	{
		super.run();

		FxThreads.setBusy(false);

		ModuleStage stage = (session == null) ? null : session.getStage();
		if (session != null)
		{
			session.getActivity().start(getClass().getSimpleName());
		}
		// Starts as EMPTY so the finally block can close it unconditionally, even when no progress
		// window was created.
		DelayedWindow window = DelayedWindow.EMPTY;

		try
		{
			// Null means the user still has to pick a license; NO_LICENSE records the evaluate
			// choice and skips LicenseDialog.
			License license = null;
			if (firstRun)
			{
				Log.log(AppContext.getInstance().getStatus());

				String[] buttons = {Messages.activationDialogOKButtonText$, Messages.activationEvalActivateDialogEvaluateButtonText$};
				// The returned button text is compared with buttons[1], the evaluate button, so
				// choosing it sets license to NO_LICENSE.
				if (MessageDialog.showDialog(stage, Messages.printf(Messages.activationEvalActivateDialogText$, BuildInfo.getMarketingName(), "https://www.vendor.example/buy", BuildInfo.getMarketingName(),
						Messages.activationDialogOKButtonText$),
						Messages.printf(Messages.activationEvalActivateDialogTitle$, BuildInfo.getMarketingName() + " " + BuildInfo.formatMarketingNumber(true)), MessageDialog.INFO_ICON, false,
						buttons) == buttons[1])
				{
					license = AppContext.NO_LICENSE;
				}
			}

			// Stays true when the evaluate choice bypasses the dialog; otherwise it is taken from
			// the dialog's checkbox.
			boolean userLicensing = true;

			if (license == null)
			{
				if (firstRun)
				{
					SplashController.dismiss();
				}
				LicenseDialog dialog = new LicenseDialog(stage, firstRun);
				// The dialog result is null when the user cancels, which skips the activation
				// block below.
				license = (License) dialog.show().getResult();
				userLicensing = dialog.isUserLicensing();
			}

			if (license != null)
			{
				AppContext appContext = AppContext.getInstance();
				if (license != AppContext.NO_LICENSE)
				{
					// The progress window is only created for a real license; the evaluate path
					// activates without one.
					window = (session != null) ? DelayedWindow.create(Messages.activationInstallDelayDialogText$, stage) : DelayedWindow.create(Messages.activationInstallDelayDialogText$);
				}

				Boolean updated = appContext.activate(license, userLicensing);
				Log.log(StringUtils2.banner(" Updated Activation License Details "));
				Log.log(appContext.describe());
				Log.log(StringUtils2.banner(""));

				// A null result shows the cancelled warning, false reconfigures AxisConfig for the
				// session, and true needs no further step.
				if (updated == null)
				{
					MessageDialog.showOk(stage, Messages.pluralize(Messages.activationInstallCancelledDialogText$, firstRun), Messages.activationInstallCancelledDialogSummary$,
							MessageDialog.WARNING_ICON, false);
				}
				else if (!updated)
				{
					AxisConfig.configure(session);
				}
			}

			// System.exit does not return, so the finally block will not run; the progress window
			// must be closed here before exiting with status 0.
			if (firstRun && !AppContext.getInstance().isActivated())
			{
				window.close();
				System.exit(0);
			}
			else if (!AppContext.getInstance().isActivated())
			{
				// A session that is still unactivated falls back to NO_LICENSE with user
				// licensing.
				AppContext.getInstance().activate(AppContext.NO_LICENSE, true);
			}
		}
		finally
		{
			if (session != null)
			{
				// Stops the activity started at the top, using the same class-name key.
				session.getActivity().stop(getClass().getSimpleName());
			}
			window.close();
		}
	}
}
