package bratenia.ccma.diagnostics;

import bratenia.ccma.common.AppResources;
import bratenia.ccma.graph.control.ApplicationContext;
import bratenia.ccma.graph.control.ChangeSource;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.filechooser.UserDirectories;
import bratenia.ccma.ui.scene.DialogStage;
import bratenia.ccma.application.Startup;
import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.application.prefs.PreferenceStore;
import bratenia.utils.BoundsUtils;
import bratenia.utils.events.BackgroundTask;
import bratenia.utils.events.FxThreads;
import bratenia.utils.files.FileUtils;
import bratenia.utils.log.Log;
import bratenia.utils.export.XorInputStream;
import bratenia.utils.export.XorOutputStream;
import bratenia.utils.task.AbstractTask;

import com.google.common.collect.Sets;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.image.WritableImage;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import static bratenia.ccma.messages.CommonMessages.printf;
import static bratenia.ccma.messages.CommonMessages.saveApplicationLogDelayDialogText$;
import static bratenia.ccma.messages.CommonMessages.saveApplicationLogErrorDialogText$;
import static bratenia.ccma.messages.CommonMessages.saveApplicationLogErrorDialogTitle$;
import static bratenia.ccma.messages.CommonMessages.saveApplicationLogFileChooserTitle$;
import static bratenia.ccma.messages.CommonMessages.saveApplicationLogFileFilterDesc$;
import static bratenia.ccma.messages.CommonMessages.saveApplicationLogFileFilterExt$;
import static bratenia.ccma.messages.CommonMessages.saveApplicationLogSuccessDialogText$;
import static bratenia.ccma.messages.CommonMessages.saveApplicationLogSuccessDialogTitle$;
import static bratenia.ccma.messages.CommonMessages.saveApplicationLogSuggestedFilename$;
import static bratenia.utils.StringUtils2.banner;
import static bratenia.utils.files.FileUtils.copyStream;
import static bratenia.utils.files.FileUtils.readChars;
import static com.google.common.base.Preconditions.checkNotNull;
import static net.iharder.Base64.encodeBytes;
import static java.lang.System.currentTimeMillis;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

/**
 * Collects a variety of application debug information and writes it out to a
 * user-specified location.
 */
public final class DebugLogWriter extends AbstractTask
{
	/**
	 * Platform line separator used for every section break; LineEndingWriter later turns any CRLF
	 * into LF, so the file gets LF endings on every platform.
	 */
	private static final String NEWLINE = FileUtils.LINE_SEPARATOR;

	/** Reentrancy Detector. */
	private static boolean running = false;

	/**
	 * Null unless the ApplicationContext constructor was used; when set, the write is bracketed by
	 * begin/endChange on its change source.
	 */
	private final ApplicationContext context;
	/**
	 * Parent for the file chooser, busy window and result dialogs; null leaves them without an
	 * owner.
	 */
	private final DialogStage owner;
	/**
	 * When non-null, this existing file is copied to the chosen location and no screen capture or
	 * report is built.
	 */
	private final Path sourceFile;

	//<editor-fold desc="Construction">

	public DebugLogWriter() { this((DialogStage)null); }

	public DebugLogWriter(final ApplicationContext context) { this(context, (Path)null); }

	public DebugLogWriter(final DialogStage owner) { this(owner, (Path)null); }
	public DebugLogWriter(final Path sourceFile) { this((DialogStage)null, sourceFile); }
	/**
	 * Takes Object so the public constructors can pass an ApplicationContext, a DialogStage or
	 * null. A Stage that is not a DialogStage fails the cast with ClassCastException. Any other
	 * type is treated like null.
	 */
	private DebugLogWriter(final Object context, final Path sourceFile)
	{
		super(false, false);

		if (context instanceof ApplicationContext)
		{
			this.context = (ApplicationContext)context;
			this.owner = this.context.getDialogStage();
		}
		else if (context instanceof Stage)
		{
			this.context = null;
			this.owner = (DialogStage)context;
		}
		else
		{
			this.context = null;
			this.owner = null;
		}

		this.sourceFile = sourceFile;
	}

	//</editor-fold>

	@Override
	public void run()
	{
		// The superclass run happens before the reentrancy check, so it runs even for a skipped
		// call.
		super.run();
		// The flag is a plain static, neither volatile nor locked, so it only stops nested calls
		// on the same thread. A call from another thread at the same moment is not stopped.
		if (running)
		{
			Log.log(DebugLogWriter.class.getSimpleName() + " is already running; skipping additional invocation.");
			return;
		}

		try
		{
			running = true;
			writeDebugLog();
		}
		finally
		{
			// Cleared in finally so that an exception from writeDebugLog does not block every
			// later run.
			running = false;
		}
	}

	private void writeDebugLog()
	{
		// Stops the JavaFX runtime from exiting when its last window closes while the dialogs
		// below open and close.
		FxThreads.setImplicitExit(false);

		final ChangeSource source = (context != null? context.getChangeSource() : null);
		final String changeSourceName = getClass().getName();

		boolean success = true;
		try
		{
			// Capture the screen unless an existing log file is copied.
			BufferedImage screencap = null;

			// The capture is taken before the file chooser opens, so the chooser does not show up
			// in the screenshot.
			if (sourceFile == null)
			{
				screencap = new BackgroundTask<BufferedImage>()
				{
					protected BufferedImage captureScreen()
					{
						return captureActiveWindows();
					}

					@Override
					protected BufferedImage compute()
					{
						return captureScreen();
					}
				}.execute();
			}

			if (source != null) { source.beginChange(changeSourceName); }

			// Prompt for save location. Abort if the user cancels.
			final FileChooserHelper fileChooserHelper =
				new FileChooserHelper(UserDirectories.getInstance(), FileUtils.timestampedName(saveApplicationLogSuggestedFilename$));

			fileChooserHelper.setTitle(saveApplicationLogFileChooserTitle$);
			fileChooserHelper.getExtensionFilters()
				.add(FileChooserHelper.createFilter(saveApplicationLogFileFilterDesc$, saveApplicationLogFileFilterExt$));

			// Null means the user cancelled. The task is then marked cancelled so that no error
			// dialog is shown below.
			Path saveFile = fileChooserHelper.chooseSaveFile(owner);
			if (saveFile == null)
			{
				success = false;
				setCancelled(true);
			}

			// Open the busy dialog
			if (success)
			{
				// Starts as EMPTY so the finally block can always call close, even if creating the
				// busy window throws.
				DelayedWindow busyOpener = DelayedWindow.EMPTY;

				try
				{
					busyOpener = createBusyIndicator();

					if (sourceFile != null)
					{
						Files.copy(sourceFile, saveFile, REPLACE_EXISTING);
					}
					else
					{
						// Obfuscate log file if this is not a debug build.
						success = writeLogFile(saveFile, screencap);
					}
				}
				finally
				{
					// Closes the busy window before the success or error dialog opens, whether or
					// not the write threw.
					busyOpener.close();
				}
			}

			// Present the result
			if (success)
			{
				// The saved file and the support address fill the message's placeholders.
				final String message = printf(saveApplicationLogSuccessDialogText$,
					saveFile, BuildInfo.getSupportEmail());

				MessageDialog.showInfo(owner, message, saveApplicationLogSuccessDialogTitle$, false);
			}
			else if (!isCancelled())
			{
				MessageDialog.showOk(owner,
					saveApplicationLogErrorDialogText$,
					saveApplicationLogErrorDialogTitle$,
					MessageDialog.WARNING_ICON, false);
			}
		}
		catch (IOException e)
		{
			Log.logWithCause("Problem writing debug log file", e);
			MessageDialog.showOk(owner,
				saveApplicationLogErrorDialogText$,
				saveApplicationLogErrorDialogTitle$,
				MessageDialog.WARNING_ICON, false);
		}
		finally
		{
			// Always pairs with the beginChange above, even after cancel or an exception.
			if (source != null) { source.endChange(changeSourceName); }
		}
	}

	private DelayedWindow createBusyIndicator()
	{
		DelayedWindow busy = null;
		if (owner != null)
		{
			busy = DelayedWindow.create(saveApplicationLogDelayDialogText$, owner);
		}
		else
		{
			busy = DelayedWindow.create(saveApplicationLogDelayDialogText$);
		}
		return busy;
	}

	/**
	 * Writes out a log file to the given target {@code path}.
	 * @param  path path for output
	 * @param  screenCap an optional screen capture
	 * @return boolean indicating success (true) or failure (false)
	 */
	private static boolean writeLogFile(final Path path, final BufferedImage screenCap)
	{
		FxThreads.setImplicitExit(false);
		checkNotNull(path);

		boolean success = true;

		// Obfuscate the log (if this is not a debug build).
		boolean obfuscate = true;
		try { obfuscate = !AppResources.isDebugMode(); } catch(Throwable t) { /* ignore */ }

		// Create the log file
		try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(path));
		     OutputStream obfOut = new XorOutputStream(out, obfuscate);
		     Writer writer = new LineEndingWriter(obfOut))
		{
			// Build and write out the report. Start with the Debug Stream
			writeReport(screenCap, writer);
			// Flushes the writer's encoder buffer before try-with-resources closes the streams in
			// reverse order.
			writer.flush();
		}
		catch (IOException e)
		{
			Log.logWithCause("Problem writing debug log file.", e);
			success = false;
		}

		return success;
	}

	/**
	 * Writes the sections of the debug report to the writer.
	 *
	 * @param image optional screen capture image
	 * @param writer destination to which the report will be written
	 * @throws IOException if there is a problem writing the report.
	 */
	private static void writeReport(final BufferedImage image, final Writer writer)
		throws IOException
	{
		if (writer == null) { throw new IllegalArgumentException(); }

		// Eight line separators separate the sections.
		final String newDivider = NEWLINE + NEWLINE + NEWLINE + NEWLINE +
			NEWLINE + NEWLINE + NEWLINE + NEWLINE;

		// Write out the debug stream.
		writer.write(getDebugStreamSection());

		// Write out a thread snapshot.
		writer.write(newDivider);
		writer.write(getThreadSnapshot());

		// Write out the content of the library log file.
		writer.write(newDivider);
		writer.write(getLibraryLogSection());

		// Write out the prefs snapshot.
		writer.write(newDivider);
		writer.write(getPrefsSnapshot());

		// Write out the screen capture along with its delimiters.
		writer.write(getEmbeddedImageSection(image));

		// Write out the log obfuscation map if the build was obfuscated.
		writer.write(getObfuscationMapSection());
	}

	/**
	 * Each get*Section method catches Throwable and puts the stack trace in the text instead, so
	 * one failing source cannot abort the whole report.
	 */
	private static String getDebugStreamSection()
	{
		// Log the debug output
		String debugStream;
		try { debugStream = Startup.getConsoleOutput(); }
		catch (Throwable e)
		{
			StringWriter out = new StringWriter();
			PrintWriter pw = new PrintWriter(out);
			// The trace goes to a second PrintWriter over the same StringWriter. The StringWriter
			// still collects it, and closing pw does not discard it.
			e.printStackTrace(new PrintWriter(out));
			pw.close();

			debugStream =
				"Couldn't obtain debug stream due to error: " + NEWLINE + out.toString();
		}

		final StringBuffer section = new StringBuffer();
		section.append(banner("  BEGIN DEBUG STREAM  ", '#'));
		section.append(NEWLINE);
		// Trimmed so the banners wrap the content with exactly one blank line.
		section.append(debugStream.trim());
		section.append(NEWLINE);
		section.append(NEWLINE);
		section.append(banner("  END DEBUG STREAM  ", '#'));
		return section.toString();
	}

	/**
	 * Returns threads sorted by group name, then thread name, with state, the lock each one waits
	 * on, a deadlock flag and its stack.
	 */
	private static String getThreadSnapshot()
	{
		// Build a thread dump.
		String threadSnapshot;
		try
		{
			// Grab the pertinent implementation details for Thread info.
			final ThreadMXBean tmxb = ManagementFactory.getThreadMXBean();
			final boolean is_monitor_usage_supported = tmxb.isObjectMonitorUsageSupported();
			final boolean is_synchronizer_usage_supported = tmxb.isSynchronizerUsageSupported();

			// Grab all the current stacks. Map will ensure a unique id.
			final Map<Thread,StackTraceElement[]> threadStacks =
				new HashMap<>(Thread.getAllStackTraces());

			// Grab all the Thread Details so we can correlate Thread to
			// ThreadInfo and sort by name.
			final Map<Thread, ThreadInfo> infos = new TreeMap<>(new ThreadNameComparator());

			final long[] ids = new long[threadStacks.size()]; int i = 0;
			for (final Thread t : threadStacks.keySet()) { ids[i++] = t.getId(); }

			// A thread that has already ended gets a null entry, which is left out of the map.
			final ThreadInfo[] details = tmxb.getThreadInfo(ids,
				is_monitor_usage_supported, is_synchronizer_usage_supported);

			i=0; for (final Thread t : threadStacks.keySet()) { if (details[i] != null) { infos.put(t, details[i]); } i++; }

			// Start building the log
			StringBuffer buf = new StringBuffer();

			// Check if there has been any deadlocked threads...
			long[] deadlocked_ids;

			buf.append("Application has been running for " + formatUptime() + NEWLINE);
			buf.append("Object Monitor details available: " + is_monitor_usage_supported + NEWLINE);
			buf.append("Ownable Synchronizer details available: " + is_synchronizer_usage_supported + NEWLINE);

			final HashSet<Long> deadlockedThreads = Sets.newHashSet();
			deadlocked_ids = null;
			// findDeadlockedThreads needs synchronizer support too. With only monitor support, the
			// monitor-only check is used. With neither, no deadlock check is done.
			if (is_monitor_usage_supported && is_synchronizer_usage_supported)
			{
				deadlocked_ids = tmxb.findDeadlockedThreads();
			}
			else if (is_monitor_usage_supported)
			{
				deadlocked_ids = tmxb.findMonitorDeadlockedThreads();
			}

			if (deadlocked_ids != null && deadlocked_ids.length > 0)
			{
				buf.append("Warning: some threads may be deadlocked. See details below." + NEWLINE);

				for (final long tid : deadlocked_ids) { deadlockedThreads.add(tid); }
			}

			buf.append(NEWLINE + "---------" + NEWLINE + NEWLINE);
			for (final Thread t : infos.keySet())
			{
				final ThreadInfo tid =  infos.get(t);
				final String state = tid.getThreadState().toString();

				// getThreadGroup returns null for a thread that has ended, which would throw here.
				buf.append(tid.getThreadName() + " ['" + t.getThreadGroup().getName() +
					"', " + state.toLowerCase() + "] :" + NEWLINE);

				final LockInfo lock = tid.getLockInfo();
				if (lock != null)
				{
					buf.append("    This thread is " + state + " on " + lock.toString() + NEWLINE);
				}

				if (deadlockedThreads.contains(t.getId()))
				{
					buf.append("    This thread appears to be DEADLOCKED." + NEWLINE);
				}

				buf.append("    This thread's current execution stack: " + NEWLINE);
				final StackTraceElement[] ste = tid.getStackTrace();
				if (ste == null || ste.length == 0)
				{
					buf.append("\tno stack trace available" + NEWLINE);
				}
				else
				{
					for (final StackTraceElement e : ste)
					{
						buf.append("\tat " + e + NEWLINE);
					}
				}

				buf.append(NEWLINE);
			}

			threadSnapshot = buf.toString();
		}
		catch (Throwable e)
		{
			StringWriter out = new StringWriter();
			PrintWriter pw = new PrintWriter(out);
			e.printStackTrace(new PrintWriter(out));
			pw.close();

			threadSnapshot =
				"Couldn't obtain thread snapshot due to error: " + NEWLINE + out.toString();
		}

		final StringBuffer section = new StringBuffer();
		section.append(banner("  BEGIN THREAD SNAPSHOT ", '#'));
		section.append(NEWLINE);
		section.append(NEWLINE);
		section.append(threadSnapshot.trim());
		section.append(NEWLINE);
		section.append(NEWLINE);
		section.append(banner("  END THREAD SNAPSHOT  ", '#'));
		return section.toString();
	}

	private static String getLibraryLogSection()
	{
		// Retrieve the content of the current library log file
		String libraryLog = null;
		try
		{
			final Path libraryLogPath = ProfilePaths.libraryLogPath();
			if (Files.exists(libraryLogPath))
			{
				// Reads at most 1,000,000 characters of the library log.
				libraryLog = readChars(libraryLogPath, UTF_8, 1000000L);
			}
			else
			{
				libraryLog = "Library Log file does not exist:" + NEWLINE +
					"      " + libraryLogPath;
			}
		}
		catch (Throwable t)
		{
			StringWriter out = new StringWriter();
			PrintWriter pw = new PrintWriter(out);
			t.printStackTrace(new PrintWriter(out));
			pw.close();

			libraryLog =
				"Couldn't obtain library log file due to error: " + NEWLINE + out.toString();
		}

		final StringBuffer section = new StringBuffer();
		section.append(banner("  BEGIN LIBRARY STREAM  ", '#'));
		section.append(NEWLINE);
		section.append(NEWLINE);
		section.append(libraryLog.trim());
		section.append(NEWLINE);
		section.append(NEWLINE);
		section.append(banner("  END LIBRARY STREAM  ", '#'));
		return section.toString();
	}

	private static String getPrefsSnapshot()
	{
		String prefsSnapshot;
		try
		{
			prefsSnapshot = PreferenceStore.getSnapshot().toString();
		}
		catch (Throwable t)
		{
			StringWriter out = new StringWriter();
			PrintWriter pw = new PrintWriter(out);
			t.printStackTrace(new PrintWriter(out));
			pw.close();

			prefsSnapshot =
				"Couldn't obtain prefs snapshot due to error: " + NEWLINE + out.toString();
		}

		final StringBuffer section = new StringBuffer();
		section.append(banner("  BEGIN PREFS SNAPSHOT  ", '#'));
		section.append(NEWLINE);
		section.append(NEWLINE);
		section.append(prefsSnapshot.trim());
		section.append(NEWLINE);
		section.append(NEWLINE);
		section.append(banner("  END PREFS SNAPSHOT  ", '#'));
		return section.toString();
	}

	private static String getEmbeddedImageSection(final BufferedImage image)
	{
		// With no image this returns an empty string, so the report simply ends earlier.
		String base64EncodedImage = "";
		if (image != null)
		{
			try
			{
				final ByteArrayOutputStream bout = new ByteArrayOutputStream();
				ImageIO.write(image, "png", bout);
				// Base64 with option flag 10 from the iharder encoder.
				base64EncodedImage = encodeBytes(bout.toByteArray(), 10);

				final StringBuffer section = new StringBuffer();
				section.append(NEWLINE);
				section.append(NEWLINE);
				section.append(banner("  START EMBEDDED IMAGE  ", '#'));
				section.append(NEWLINE);
				section.append(base64EncodedImage);
				section.append(NEWLINE);
				section.append(NEWLINE);

				base64EncodedImage = section.toString();
			}
			catch (Throwable t)
			{
				StringWriter out = new StringWriter();
				PrintWriter pw = new PrintWriter(out);
				t.printStackTrace(new PrintWriter(out));
				pw.close();

				base64EncodedImage = NEWLINE + NEWLINE +
					"Couldn't append screenshot due to error: " + NEWLINE +
					NEWLINE + out.toString();
			}
		}
		return base64EncodedImage;
	}

	private static String getObfuscationMapSection()
	{
		// If this is an obfuscated build, read in the obfuscation map
		// and encode the bytes to base 64 format for embedding.
		String base64EncodedObfuscationMap = "";
		// The map is only embedded when the launcher is absent. A missing "/0" resource is turned
		// into an exception so that the error text is written in its place.
		if (BuildInfo.isLauncherAbsent())
		{
			try
			{
				final InputStream obfMapInput =
					DebugLogWriter.class.getResourceAsStream("/0");
				if (obfMapInput != null)
				{
					final InputStream xor = new XorInputStream(obfMapInput);
					final ByteArrayOutputStream bout = new ByteArrayOutputStream();
					copyStream(xor, bout, 2048);
					bout.close();
					xor.close();

					base64EncodedObfuscationMap = encodeBytes(bout.toByteArray(), 10);

					final StringBuffer section = new StringBuffer();
					section.append(NEWLINE);
					section.append(NEWLINE);
					// The map goes after this banner at the very end of the file.
					section.append(banner("  IGNORE REMAINDER OF FILE  ", '#'));
					section.append(NEWLINE);
					section.append(base64EncodedObfuscationMap);
					section.append(NEWLINE);

					base64EncodedObfuscationMap = section.toString();
				}
				else
				{
					throw new UnsupportedOperationException("Build is obfuscated " +
						"but the obfuscation map is missing.");
				}
			}
			catch (Throwable t)
			{
				StringWriter out = new StringWriter();
				PrintWriter pw = new PrintWriter(out);
				t.printStackTrace(new PrintWriter(out));
				pw.close();

				base64EncodedObfuscationMap = NEWLINE + NEWLINE +
					"Couldn't obtain obfuscation map due to error: " + NEWLINE +
					out.toString() + NEWLINE + NEWLINE;
			}
		}
		return base64EncodedObfuscationMap;
	}

	/**
	 * Formats as the largest non-zero unit and everything below it. For example, 90,061,000 ms
	 * gives "1 day, 1 hour, 1 minute, 1 second".
	 */
	private static String formatUptime()
	{
		final long msPerSecond = 1000;
		final long msPerMinute = msPerSecond * 60;
		final long msPerHour = msPerMinute * 60;
		final long msPerDay = msPerHour * 24;

		// Compute the application uptime; then convert to
		// days, hours, minutes, and seconds
		long uptimeMS = currentTimeMillis() - Startup.startTime;

		long days = uptimeMS / msPerDay;
		uptimeMS %= msPerDay;
		long hours = uptimeMS / msPerHour;
		uptimeMS %= msPerHour;
		long minutes = uptimeMS / msPerMinute;
		uptimeMS %= msPerMinute;
		long seconds = uptimeMS / msPerSecond;

		// Pluralize units to improve readability
		if (days > 0)
		{
			return days + ((days == 1) ? " day, " : " days, ") +
				hours + ((hours == 1) ? " hour, " : " hours, ") +
				minutes + ((minutes == 1) ? " minute, " : " minutes, ") +
				seconds + ((seconds == 1) ? " second" : " seconds");
		}
		else if (hours > 0)
		{
			return hours + ((hours == 1) ? " hour, " : " hours, ") +
				minutes + ((minutes == 1) ? " minute, " : " minutes, ") +
				seconds + ((seconds == 1) ? " second" : " seconds");
		}
		else if (minutes > 0)
		{
			return minutes + ((minutes == 1) ? " minute, " : " minutes, ") +
				seconds + ((seconds == 1) ? " second" : " seconds");
		}
		else if (seconds > 0)
		{
			return seconds + ((seconds == 1) ? " second" : " seconds");
		}
		else
		{
			// Under one second, the leftover milliseconds are shown. For example, 450 gives "450
			// milliseconds".
			return uptimeMS + " milliseconds";
		}
	}

	/**
	 * @return A screen capture of the visible application windows, or null.
	 */
	private static BufferedImage captureActiveWindows()
	{
		BufferedImage screencap = null;
		try
		{
			// Figure out the overall bounds of the screen.
			Rectangle2D screenBounds = Screen.getPrimary().getBounds();
			for (Screen screen : Screen.getScreens())
			{
				screenBounds = BoundsUtils.union(screenBounds , screen.getBounds());
			}

			// If the extents of the screen have a negative origin, calculate the
			// offset needed to shift whole screen so that origin is (0,0).
			Rectangle2D normalizedBounds = new Rectangle2D(screenBounds.getMinX(),
				screenBounds.getMinY(), screenBounds.getWidth(), screenBounds.getHeight());
			// For example, a screen to the left with minX -1920 gives offsetX 1920, so every
			// coordinate moves into the non-negative image space.
			double offsetX = -(normalizedBounds.getMinX());
			double offsetY = -(normalizedBounds.getMinY());

			// Find all the visible windows.
			List<Window> visibleWindows = findVisibleWindows();

			// If we found no windows skip the rest
			if (visibleWindows != null && !visibleWindows.isEmpty())
			{
				// Render all the visible Window scene views to a single buffered image.
				screencap = new BufferedImage((int)normalizedBounds.getWidth(),
					(int)normalizedBounds.getHeight(), BufferedImage.TYPE_3BYTE_BGR);

				// Find the bounds of all the windows and constrain them to the screen.
				Rectangle2D windowBounds = null;
				for (Window window : visibleWindows)
				{
					// Assumes each window overlaps the screen area. The offset shifts the result
					// into image coordinates.
					Rectangle2D bounds = BoundsUtils.intersection(normalizedBounds,
						new Rectangle2D(window.getX(), window.getY(),
							window.getWidth(), window.getHeight()));

					Rectangle2D offsetBounds = new Rectangle2D(bounds.getMinX() + offsetX,
						bounds.getMinY() + offsetY, bounds.getWidth(), bounds.getHeight());

					windowBounds = (windowBounds == null ? offsetBounds :
						BoundsUtils.union(windowBounds, offsetBounds));
				}

				for (Window window : visibleWindows)
				{
					Scene scene = window.getScene();
					WritableImage img = new WritableImage((int)scene.getWidth(), (int)scene.getHeight());
					scene.snapshot(img);
					BufferedImage snapshot = SwingFXUtils.fromFXImage(img, null);

					// Render the snapped scene at its position on the screen.
					Graphics2D g2d = screencap.createGraphics();
					// scene.getX/Y add the decoration inset, so the content lands inside its
					// window frame.
					g2d.drawImage(snapshot, (int)(window.getX() + offsetX + scene.getX()),
						(int)(window.getY() + offsetY + scene.getY()), null);
					g2d.dispose();
				}

				// Determine the smallest box bounds which encompasses all the
				// current windows and crop the final image accordingly.
				BufferedImage croppedImage = new BufferedImage(
					(int)windowBounds.getWidth(), (int)windowBounds.getHeight(), screencap.getType());

				Graphics2D g2d = croppedImage.createGraphics();
				g2d.drawImage(screencap, 0, 0, croppedImage.getWidth() , croppedImage.getHeight(),
					(int)windowBounds.getMinX(), (int)windowBounds.getMinY(), (int)windowBounds.getMaxX(),
					(int)windowBounds.getMaxY(), null);
				g2d.dispose();

				screencap = croppedImage;
				Log.log("Obtained screen capture of active window.");
			}
			else
			{
				Log.log("Could not take screen capture (no windows).");
			}
		}
		catch (Throwable e)
		{
			Log.logWithCause("ERROR while taking screen capture: ", e);
		}

		return screencap;
	}

	/**
	 * Returns visible windows in drawing order, later entries on top. An owner comes before the
	 * windows it owns, and the main stage comes first.
	 */
	private static List<Window> findVisibleWindows()
	{
		DialogStage rootStage = DialogStage.getMainStage();

		// Find all the visible windows for this application and organize it.
		List<DialogStage> windows = new LinkedList<>();
		windows.addAll(DialogStage.getOpenStages());

		// Remove the owners; they are added back after their children below.
		Set<DialogStage> owners = new HashSet<>();
		for (DialogStage stage : windows)
		{
			// Every owner up the chain is collected so that it can be removed; the walk below adds
			// it back after its children.
			while (stage.getOwner() instanceof DialogStage)
			{
				stage = (DialogStage)stage.getOwner();
				owners.add(stage);
			}
		}
		windows.removeAll(owners);

		// The main stage goes first, and the rest are ordered by their left x. The int difference
		// of the two positions decides the order.
		Collections.sort(windows, (DialogStage w1, DialogStage w2) ->
		{
			// Order windows by position with appropriate exceptions for the root window.
			int order = 0;
			if (w1 == rootStage) { order = -1; }
			else if (w2 == rootStage) { order = 1; }
			else { order = (int)w1.getX() - (int)w2.getX(); }
			return order;
		});

		// Disregard non-showing, iconified or full-screen windows
		// and windows which have no scene.
		List<Window> reversedWindows = new LinkedList<>();
		for (Window window : windows)
		{
			// Adds the window, then climbs its owner chain. The reverse below then puts owners
			// ahead of the windows they own. The first window that is hidden, iconified,
			// full-screen or has no scene ends the climb.
			while (window != null)
			{
				boolean isStage = (window instanceof Stage);
				boolean isVisible = !isStage || (!((Stage)window).isIconified() && !((Stage)window).isFullScreen());

				if (window.isShowing() && window.getScene() != null && isVisible)
				{
					reversedWindows.add(window);
					window = isStage ? ((Stage)window).getOwner() : null;
				}
				else
				{
					window = null;
				}
			}
		}
		Collections.reverse(reversedWindows);

		return reversedWindows;
	}

	/**
	 * Creates the application debug log and writes it to the given path.
	 *
	 * @param path target path for the debug log
	 * @throws IllegalArgumentException if {@code path} is null
	 */
	public static void writeApplicationLog(final Path path)
	{
		if (path == null) { throw new IllegalArgumentException(); }
		try
		{
			// Deleted first so that a failed write cannot leave the old file in place.
			Files.deleteIfExists(path);
			writeLogFile(path, null);
		}
		catch (Throwable t)
		{
			Log.logWithCause("Couldn't write out application log", t);
		}
	}

	private static class ThreadNameComparator implements Comparator
	{
		public int compareThreads(Thread thread1, Thread thread2)
		{
			ThreadGroup g1 = thread1.getThreadGroup();
			ThreadGroup g2 = thread2.getThreadGroup();

			int compare = g1.getName().compareTo(g2.getName());
			if (compare == 0)
			{
				compare = thread1.getName().compareTo(thread2.getName());
			}
			if (compare == 0)
			{
				compare = Long.compare(thread1.getId(), thread2.getId());
			}

			return compare;
		}

		@Override
		public int compare(Object o1, Object o2)
		{
			return compareThreads((Thread)o1,(Thread)o2);
		}
	}

	private static class LineEndingWriter extends OutputStreamWriter
	{
		LineEndingWriter(final OutputStream out) { super(out); }
		/**
		 * Only write(String) is overridden. Writes of chars or slices pass through unchanged.
		 */
		@Override
		public void write(String str) throws IOException { super.write(str.replaceAll("\r\n", "\n")); }
	}

}
