/*
 * Task that opens help documentation. It shows a waiting window, owned by the focused module's
 * window when there is one, while it checks whether the remote support URI can be reached. It then
 * closes that window and opens either the remote page in a browser or a local help file. The
 * remote URI comes from SupportUrls for this module id, with a built-in fallback. The local path
 * comes from a preference override or from a default computed once from the program directory.
 */
package bratenia.ccma.application.modules.commands;

import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.application.Messages;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.application.SupportUrls;
import bratenia.ccma.application.modules.ActivationDialogs;
import bratenia.ccma.application.modules.Module;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.common.DesktopUtils;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.utils.ObjectUtils;
import bratenia.utils.Platform2;
import bratenia.utils.StringUtils2;
import bratenia.utils.events.FxThreads;
import bratenia.utils.log.Log;
import bratenia.utils.task.AbstractTask;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class HelpCommand extends AbstractTask {
	private final ModuleId application;
	/**
	 * Starts as EMPTY so the finally block has something to close even if opening the real window
	 * throws.
	 */
	private DelayedWindow	helpDialog = DelayedWindow.EMPTY;
	private static final Path	documentationPdfName = Paths.get("Documentation/Acme NMR Suite.pdf");
	/**
	 * Computed at class initialisation; on an operating system reported as OTHER,
	 * computeDefaultHelpPath throws and initialisation fails.
	 */
	private static final Path	defaultLocalHelpFile = computeDefaultHelpPath();

	public HelpCommand(ModuleId application) {
		super(false, false);
		this.application = application;
	}

	@Override
	public void run() {
		super.run();

		try {
			String iconName = "/graphics/icons/common/48x48/help.png";

			Module activeModule = ActivationDialogs.getInstance().getFocusedModule();
			if( activeModule == null ) {
				helpDialog = DelayedWindow.open(Messages.helpCommandDelayDialogText$, DelayedWindow.CloseMode.NONE, false, iconName);
			} else {
				helpDialog = DelayedWindow.openFor(Messages.helpCommandDelayDialogText$, activeModule.getWindow(), DelayedWindow.CloseMode.NONE, false, iconName);
			}

			// The waiting window stays up for the length of this reachability check.
			boolean remote = ObjectUtils.isReachable(remoteHelpUrl());
			// Closed first: a dialog opened next would take the waiting window as its owner and close with it.
			helpDialog.close();
			if( remote ) {
				openRemoteHelp();
			} else {
				Log.log("REMOTE help was unavailable: " + remoteHelpUrl());
				openLocalHelp();
			}
		} finally {
			// Repeats the close on every exit path, so an exception from opening the window or
			// from the check still dismisses it.
			helpDialog.close();
		}

		Log.blankLine();
	}

	/**
	 * Rebuilds the URI on each call, and run can call it up to three times. A malformed string is
	 * logged and yields null.
	 */
	private URI remoteHelpUrl() {
		String supportUrl = SupportUrls.supportUrlFor(application);
		if( supportUrl == null ) {
			supportUrl = "https://www.acme.example/support/nmrsuite/8.5";
		}

		URI url = null;
		try {
			url = new URI(supportUrl);
		} catch( Throwable t ) {
			Log.logWithCause("Error forming URI", t);
		}

		return url;
	}

	private void openRemoteHelp() {
		FxThreads.checkFxThread(false);

		URI remoteHelpUrl = remoteHelpUrl();

		Log.log("Launching REMOTE help documentation...");

		DesktopUtils.browseUrl(remoteHelpUrl);

		// After the browser is launched, development builds still check that the default local
		// file exists.
		verifyLocalHelp();
	}

	private Path resolveLocalHelp() {
		Path localHelp = defaultLocalHelpFile;

		final String LOCAL_HELP_OVERRIDE_PREFERENCE = "help.override.local.file";

		String overrideFile = Preferences.getString(LOCAL_HELP_OVERRIDE_PREFERENCE);
		// The placeholder "** use hardcoded default **" and values hasText rejects keep the
		// default. Any other value is made absolute against the working directory.
		if( ! "** use hardcoded default **".equals(overrideFile) && StringUtils2.hasText(overrideFile) ) {
			localHelp = Paths.get(overrideFile).toAbsolutePath();
		}

		return localHelp;
	}

	private void openLocalHelp() {
		FxThreads.checkFxThread(false);

		Path localHelpFile = resolveLocalHelp();

		Log.log("Launching LOCAL help documentation...");
		DesktopUtils.openPath(localHelpFile);
	}

	private void verifyLocalHelp() {
		// Reads the same preference as resolveLocalHelp, but only the exact placeholder counts as
		// the default here, not a blank value.
		final boolean LOCAL_HELP_IS_DEFAULT = Preferences.getString("help.override.local.file").equals("** use hardcoded default **");

		// In a development build using the default path, a missing file throws a RuntimeException
		// out of run after the browser has already been launched.
		if( LOCAL_HELP_IS_DEFAULT && BuildInfo.isDevelopmentBuild() ) {
			if( ! Files.exists(defaultLocalHelpFile) ) {
				throw new RuntimeException("missing local help file: " + defaultLocalHelpFile);
			}

			Log.log("Verified LOCAL help at: " + defaultLocalHelpFile);
		}
	}

	private static Path computeDefaultHelpPath() {
		Path path = null;
		switch( Platform2.getOperatingSystem() ) {
			case WINDOWS:
			case LINUX:
			case SOLARIS:
			case MAC: {
				Path parentDir = ProfilePaths.programDirectory().getParent();
				// With a program directory of /opt/app/bin, this gives /opt/app/Documentation/
				// followed by the PDF name. A program directory with no parent is returned as is.
				path = (parentDir == null) ? ProfilePaths.programDirectory() : parentDir.resolve(documentationPdfName);
				break;
			}
			case OTHER: {
				throw new UnsupportedOperationException();
			}
		}
		assert path != null;

		return path;
	}
}
