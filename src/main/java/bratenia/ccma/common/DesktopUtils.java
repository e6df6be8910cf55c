package bratenia.ccma.common;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.ui.dialog.ButtonDialog;
import bratenia.ccma.ui.scene.DialogStage;
import bratenia.ccma.markup.Markup;
import bratenia.ccma.markup.UiScale;
import bratenia.utils.events.BackgroundTask;
import bratenia.utils.events.FxThreads;
import bratenia.utils.events.NamedThread;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;

import java.awt.Desktop;
import java.net.URI;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.control.ButtonBase;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.text.TextFlow;
import javafx.stage.Window;

/**
 * Desktop interface utilities.
 */
public final class DesktopUtils {
	/**
	 * Invokes the platform-specific "open" operation on a file path. If the
	 * current platform does not allow the current user to open the path or if
	 * the current OS does not allow path opening, then the user will be notified
	 * that the path cannot be opened.
	 * @param path
	 *            path to open
	 */
	public static void openPath(final Path path) {
		Preconditions.checkNotNull(path);

		// Looks up the active stage before starting the worker thread, so the dialog owner is
		// captured at call time.
		final DialogStage stage = new BackgroundTask<DialogStage>() {
			@Override
			protected DialogStage compute() {
				return DialogStage.getActiveStage();
			}
		}.execute();

		new NamedThread("DesktopUtils-Open-Thread") {
			@Override
			public void run() {
				// The platform Desktop is only queried when supported, since getDesktop throws
				// otherwise. The same check is repeated before the instance is dereferenced.
				final Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
				boolean success = false;

				if (Desktop.isDesktopSupported() && desktop.isSupported(Desktop.Action.OPEN)) {
					try {
						desktop.open(path.toFile());
						success = true;
					} catch (final Throwable t) {
						Log.log("WARNING: couldn't open path: " + path);
						Log.logThrowable(t);
					}
				}

				// Runs both when the action is unsupported and when it threw.
				if (!success) {
					MessageDialog.showOk(stage, //
							CommonMessages.printf(CommonMessages.desktopUtilsFailedOpenText$, path.toString()), //
							CommonMessages.desktopUtilsFailedOpenTitle$, //
							MessageDialog.WARNING_ICON, //
							true);
				}
			}
		}.start();
	}

	/**
	 * Invokes the platform-specific "mailto" operation on a url. If the current
	 * platform does not allow the current user to access the mailto action or if
	 * the current OS does not allow the application to perform mailto requests,
	 * then the user will be notified that this operation is not possible.
	 * @param uri
	 *            url to process
	 */
	public static void mailTo(final URI uri) {
		Preconditions.checkNotNull(uri);

		// Only the address before any query part is captured. The lazy match with the optional
		// query group keeps parameters out of it, for example user@host from
		// mailto:user@host?subject=x.
		final Matcher matcher = Pattern.compile("^mailto:(\\S+@\\S+?)(\\?.*|$)").matcher(uri.toString());
		final String address = matcher.matches() ? matcher.group(1) : null;
		// A URI that is not a mailto with an address fails fast here, before any thread starts.
		Preconditions.checkNotNull(address);

		final DialogStage stage = new BackgroundTask<DialogStage>() {
			@Override
			protected DialogStage compute() {
				return DialogStage.getActiveStage();
			}
		}.execute();

		new NamedThread("DesktopUtils-Mail-Thread") {
			@Override
			public void run() {
				final Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
				boolean success = false;

				if (Desktop.isDesktopSupported() && desktop.isSupported(Desktop.Action.MAIL)) {
					try {
						desktop.mail(uri);
						success = true;
					} catch (final Throwable t) {
						Log.log("WARNING: couldn't invoke mailto url: " + uri);
						Log.logThrowable(t);
					}
				}

				if (!success) {
					MessageDialog.showOk(stage, //
							CommonMessages.printf(CommonMessages.desktopUtilsFailedMailText$, address), //
							CommonMessages.desktopUtilsFailedMailTitle$, //
							MessageDialog.WARNING_ICON, //
							true);
				}
			}
		}.start();
	}

	/**
	 * Invokes the platform-specific web-browsing operation on a url. If the
	 * current platform does not allow the current user to open the url or if the
	 * current OS does not allow web browsing, then the user will be notified that
	 * the url cannot be opened and will be provided with a convenient option to
	 * copy the url to the clipboard.
	 * @param uri
	 *            url to open
	 */
	public static void browseUrl(final URI uri) {
		Preconditions.checkNotNull(uri);

		final Window owner = new BackgroundTask<Window>() {
			@Override
			protected Window compute() {
				return DialogStage.getActiveStage();
			}
		}.execute();

		new NamedThread("DesktopUtils-Browse-Thread") {
			@Override
			public void run() {
				final Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
				boolean success = false;

				if (Desktop.isDesktopSupported() && desktop.isSupported(Desktop.Action.BROWSE)) {
					try {
						desktop.browse(uri);
						success = true;
					} catch (final Throwable t) {
						Log.log("WARNING: couldn't browse to url: " + uri);
						Log.logThrowable(t);
					}
				}

				// Unlike the other actions, a browse failure offers copying the URL instead of
				// showing a plain warning.
				if (!success)
					new FailedBrowseDialog(owner, uri.toString()).show();
			}
		}.start();
	}

	/**
	 * Displays a warning dialog for a failed web-browsing call. Provides the user
	 * with an option to copy the url to the clipboard.
	 */
	private static class FailedBrowseDialog extends ButtonDialog {
		/**
		 * Creates a new {@link FailedBrowseDialog} object.
		 * @param owner
		 *            (optional) dialog parent
		 * @param url
		 *            url that cannot be browsed
		 */
		public FailedBrowseDialog(final Window owner, final String url) {
			super(owner, CommonMessages.desktopUtilsFailedBrowseTitle$, MessageDialog.WARNING_ICON, false, true);

			// Button changes are made on the FX thread because the constructor can be called from
			// the worker thread.
			FxThreads.runOnFxThread(() -> {
				final ButtonBase okButton = getOkButton();
				okButton.setText(CommonMessages.desktopUtilsFailedBrowseCopyButton$);
				// The URL travels as the OK button's user data, so onButtonPressed copies it only
				// when that button is pressed. Other buttons carry no URL.
				okButton.setUserData(url);
			});
		}

		@Override
		protected void onButtonPressed(final ButtonBase button) {
			final String url = (String) button.getUserData();

			if (url != null) {
				final ClipboardContent content = new ClipboardContent();
				content.putString(url);
				Clipboard.getSystemClipboard().setContent(content);
			}

			super.onButtonPressed(button);
		}

		@Override
		protected Region buildContent() {
			final BorderPane content = new BorderPane();

			final TextFlow text = Markup.toTextFlow( //
					CommonMessages.printf(CommonMessages.desktopUtilsFailedBrowseText$, CommonMessages.desktopUtilsFailedBrowseCopyButton$));
			text.setPrefWidth(UiScale.scale(36.0));

			content.setCenter(text);
			// The standard message pane is hidden because buildContent supplies the text itself.
			getMessagePane().setVisible(false);

			return content;
		}
	}
}
