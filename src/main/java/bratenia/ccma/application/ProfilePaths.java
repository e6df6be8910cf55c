/*
 * Works out every on-disk location the desktop application uses: a per-user profile directory, the
 * installation root, a system-wide directory and a resources tree, plus the files and folders
 * beneath them. initProfile must run first, because profileDirectory and every getter that calls
 * it fail a not-null precondition until profileDir is set. Most getters build their path once and
 * cache it in a static field, so later changes to system properties or resources have no effect on
 * them. libraryDirectory, libraryDbDirectory, documentsDirectory and installLicenseScriptPath are
 * instead recomputed on each call.
 */
package bratenia.ccma.application;

import bratenia.ccma.application.preferences.Preferences;
import bratenia.utils.Platform2;
import bratenia.utils.files.FileUtils;
import bratenia.utils.jna.win.WindowsKnownFolders;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * This utility class encapsulates desktop module's knowledge of where on disk
 * various stored resources live.
 */
public final class ProfilePaths {
	private static final Path suiteDirName = Paths.get("NMR Suite");
	/**
	 * Relative fragment ("Vendor/NMR Suite") that is joined under the Windows application-data
	 * folders and inside macSupportDir.
	 */
	private static final Path vendorSuiteDir = Paths.get("Vendor").resolve(suiteDirName);

	private static final Path macSupportDir = Paths.get("Library").resolve("Application Support").resolve(vendorSuiteDir);
	/**
	 * Hidden folder in the home directory, used for the profile on systems that are neither
	 * Windows nor Mac.
	 */
	private static final Path hiddenUnixDir = Paths.get(".vendor").resolve(suiteDirName);

	/**
	 * Joined under /etc to form the system directory on systems that are neither Windows nor Mac.
	 */
	private static final Path etcSuiteDir = Paths.get("vendor").resolve(suiteDirName);

	private static final Path prefsFileName = Paths.get("preferences");
	private static final Path overridePrefsFileName = Paths.get("preferences.override");

	private static final Path compoundLibrariesDir = Paths.get("Compound Libraries");
	private static final Path libraryLogName = Paths.get("library.log");
	private static final Path compoundLibraryDir = Paths.get("Compound Library");

	private static final Path licensesDirName = Paths.get("Licenses");

	private static final Path resourcesDirName = Paths.get("resources");
	/**
	 * Relative to the program directory; when it exists, resourcesDirectory returns it in place of
	 * the plain resources folder.
	 */
	private static final Path externalResourcesDirName = resourcesDirName.resolve("external");
	private static final Path packsDirName = Paths.get("packs");
	private static final Path metacompoundsDirName = Paths.get("metacompounds");
	private static final Path tutorialDirName = Paths.get("tutorial");
	private static final Path splashImageName = Paths.get("splash.png");
	private static final Path welcomeDirName = Paths.get("welcome");
	private static final Path scriptsDirName = Paths.get("scripts");
	private static final Path installLicenseScriptName = Paths.get("installSystemLicenseFile.sh");

	private static final Path lockFileName = Paths.get("lockfile");
	
	private static final Path profilerRecentFileName = Paths.get("profiler.recentfiles");
	private static final Path processorRecentFileName = Paths.get("processor.recentfiles");
	private static final Path customizerRecentFileName = Paths.get("customizer.recentfiles");
	private static final Path simulatorRecentFileName = Paths.get("simulator.recentfiles");
	private static final Path csIndicatorsDirName = Paths.get("csindicators");
	private static final Path profilerSelectedFileName = Paths.get("profiler.selected");
	private static final Path autosavesDirName = Paths.get("Autosaves");

	/**
	 * Lazily filled caches where null means not yet computed; profileDir also stays null if
	 * initProfile found no candidate directory.
	 */
	private static Path profileDir = null;
	private static Path programDir = null;
	private static Path systemDir = null;
	private static Path prefsFile = null;
	private static Path overridePrefsFile = null;
	private static Path libraryLogFile = null;
	private static Path metacompoundsDir = null;
	private static Path tutorialDir = null;
	private static Path splashImageFile = null;
	private static Path userLicensesDir = null;
	private static Path systemLicensesDir = null;
	private static Path packsDir = null;
	private static Path welcomeDir = null;
	private static Path lockFile = null;
	private static Path profilerRecentFile = null;
	private static Path processorRecentFile = null;
	private static Path customizerRecentFile = null;
	private static Path simulatorRecentFile = null;
	private static Path csIndicatorsFile = null;
	private static Path profilerSelectedFile = null;
	private static Path ignoredUpdatesFile = null;
	private static Path autosavesDir = null;
	
	/** The sysroot/resources/external directory; null if it doesn't exist.
	 */
	private static Path externalResourcesDir = null;		

	/**
	 * Set to false only when the profile location came from the system property.
	 */
	private static boolean defaultProfileLocation = true;

	public static boolean initProfile() {
		boolean success = true;
		if (profileDir == null) {
			Path dir = null;
			// A non-blank property value overrides the platform default; a value of only
			// whitespace counts as unset.
			String tmp = System.getProperty("platform.profile.location");
			if (tmp != null && !"".equals(tmp.trim())) {
				dir = Paths.get(tmp);
				defaultProfileLocation = false;
			} else {
				if (Platform2.isWindows()) {
					// Here true is passed, whereas systemDirectory passes false when it looks up
					// its system-wide root.
					Path appDataDir = WindowsKnownFolders.getAppDataFolder(true);
					if (appDataDir != null) {
						dir = appDataDir.resolve(vendorSuiteDir);
					}
				} else if (Platform2.isMac()) {
					Path homedir = Paths.get(System.getProperty("user.home"));
					if (homedir != null) {
						dir = homedir.resolve(macSupportDir);
					}
				} else {
					Path homedir = Paths.get(System.getProperty("user.home"));
					if (homedir != null) {
						dir = homedir.resolve(hiddenUnixDir);
					}
				}
				defaultProfileLocation = true;
			}
			
			// On Windows a null folder lookup leaves dir null, so initialisation reports failure
			// and profileDir stays unset.
			if (dir != null) {
				profileDir = dir;
				// validateProfileDir throws IllegalArgumentException when the path exists but is
				// not a directory.
				success = validateProfileDir();
			} else {
				success = false;
			}

			// ...also do a quick sanity check on the external resources directory, set to null if doesn't exist.
			// (Note that we *don't* check here for required referenced subdirs!)
			externalResourcesDir = programDirectory().resolve(externalResourcesDirName).toAbsolutePath();
			// Runs whether or not the profile succeeded; a null here makes resourcesDirectory fall
			// back to the plain resources folder.
			if (!Files.exists(externalResourcesDir)) {
				externalResourcesDir = null;
			}
		}
		return success;
	}

	/** Returns the App's directory (actually the root of the installation tree, a/k/a the SysRoot). */
	public static Path programDirectory() {
		if (programDir == null) {
			// Finds this class's own resource URL; when the class is loaded from a jar, the
			// connection exposes the jar file, whose parent folder is the install root, e.g.
			// /opt/app/suite.jar gives /opt/app.
			String className = ProfilePaths.class.getSimpleName() + ".class";
			URL url = ProfilePaths.class.getResource(className);
			if (url != null) {
				String protocol = url.getProtocol();
				if ("jar".equals(protocol)) {
					try {
						URLConnection conn = url.openConnection();
						if (conn instanceof JarURLConnection) {
							programDir = Paths.get(((JarURLConnection) conn).getJarFile().getName()).toAbsolutePath().getParent();
						} else {
							// A jar URL without a JarURLConnection is thrown into the catch below,
							// logged, and leaves programDir null for the fallback.
							throw new IllegalStateException();
						}
					} catch (Exception ex) {
						Log.logWithCause("ERROR: trying to determine program directory:", ex);
					}
				}
			}

			// Classes loaded from a plain directory, and any failed lookup, fall back to the
			// current working directory.
			if (programDir == null || !Files.isDirectory(programDir)) {
				programDir = Paths.get(System.getProperty("user.dir")).toAbsolutePath();
			}
		}
		return programDir;
	}

	/**
	 * Creates the profile directory if it is missing, then probes it by creating, reading and
	 * deleting a scratch file; the result is false if creation or reading fails.
	 */
	private static boolean validateProfileDir() {
		if (Files.exists(profileDir) && !Files.isDirectory(profileDir) ) {
			throw new IllegalArgumentException();
		}

		boolean success = true;

		if (!Files.exists(profileDir)) {
			try {
				Files.createDirectories(profileDir);
			} catch (Exception ex) {
				success = false;
				Log.log("ERROR: cannot create profile directory: " + profileDir);
			}
		}
		if (success) {
			// The scratch file is named from the current time in milliseconds; if a file of that
			// name already exists, createFile fails and the check reports failure.
			Path path = profileDir.resolve(System.currentTimeMillis() + "");
			try {
				Files.createFile(path);
			} catch (Exception ex) {
				success = false;
				Log.logWithCause("ERROR: can't create files in: " + profileDir, ex);
			}
			// Runs even after a failed create; isReadableFile returns false for a missing file, so
			// the result stays false.
			if (!isReadableFile(path)) {
				Log.log("ERROR: cannot read files in: " + profileDir);
				success = false;
			}
			try {
				// A failed delete is only logged and does not change the result.
				Files.deleteIfExists(path);
			} catch (Exception ex) {
				Log.logWithCause("ERROR: cannot write files in: " + profileDir, ex);
			}
		}
		return success;
	}

	/**
	 * Returns true when Files.isReadable agrees; otherwise it tries to open a UTF-8 reader and
	 * counts a successful open as readable.
	 */
	private static boolean isReadableFile(Path file) {
		boolean canReadLines = false;
		if (file != null && Files.exists(file)) {
			canReadLines = Files.isReadable(file);
			if (!canReadLines) {
				try (BufferedReader reader = FileUtils.openReader(file, StandardCharsets.UTF_8)) {
					//CHECKSTYLE:OFF
					canReadLines = true;
					reader.ready();
					//CHECKSTYLE:ON
				} catch (IOException ignored) {
					canReadLines = false;
				}
			}
		}
		return canReadLines;
	}

	public static Path profileDirectory() {
		Preconditions.checkNotNull(profileDir, "class not initialized");
		return profileDir;
	}

	public static boolean isDefaultProfileLocation() {
		Preconditions.checkNotNull(profileDir, "class not initialized");
		return defaultProfileLocation;
	}

	/**
	 * Needs no initProfile; on Windows a failed lookup returns null and leaves the cache empty, so
	 * the next call tries again.
	 */
	public static Path systemDirectory() {
		if (systemDir == null) {
			if (Platform2.isWindows()) {
				Path systemAppDataDir = WindowsKnownFolders.getAppDataFolder(false);
				if (systemAppDataDir != null) {
					systemDir = systemAppDataDir.resolve(vendorSuiteDir);
				}
			} else if (Platform2.isMac()) {
				// Gives "/Library/Application Support/Vendor/NMR Suite".
				systemDir = Paths.get("/").resolve(macSupportDir);
			} else {
				// Gives "/etc/vendor/NMR Suite".
				systemDir = Paths.get("/etc").resolve(etcSuiteDir);
			}
		}
		return systemDir;
	}

	/**
	 * Reads externalResourcesDir on each call, so a call made before initProfile yields the plain
	 * resources path, which the caching getters below then keep.
	 */
	private static Path resourcesDirectory() {
		if (externalResourcesDir == null) {
			return programDirectory().resolve(resourcesDirName);
		} else {
			return externalResourcesDir;
		}
	}

	/**
	 * The platform-appropriate location to use a convenient place for saving and loading
	 * files as an end user.
	 */
	public static Path documentsDirectory() {
		// On Windows the Documents folder takes precedence, with the home directory as the
		// fallback; on other platforms the home directory is always returned.
		Path documentsDir = Paths.get(System.getProperty("user.home"));
		Preconditions.checkNotNull(documentsDir);
		if (Platform2.isWindows()) {
			Path userDocsDir = WindowsKnownFolders.getDocumentsFolder();
			if (userDocsDir != null) {
				return userDocsDir;
			} else {
				Log.log("WARNING: error encountered looking up user's Documents dir in Windows, falling back to user.home.");
			}
		}
		return documentsDir;
	}

	public static Path packsDirectory() {
		if (packsDir == null) {
			packsDir = resourcesDirectory().resolve(packsDirName);
		}
		return packsDir;
	}

	public static Path metacompoundsDirectory() {
		if (metacompoundsDir == null) {
			metacompoundsDir = resourcesDirectory().resolve(metacompoundsDirName);
		}
		return metacompoundsDir;
	}

	public static Path tutorialDirectory() {
		if (tutorialDir == null) {
			tutorialDir = resourcesDirectory().resolve(tutorialDirName);
		}
		return tutorialDir;
	}

	public static Path splashImagePath() {
		if (splashImageFile == null) {
			splashImageFile = resourcesDirectory().resolve(splashImageName);
		}
		return splashImageFile;
	}

	public static Path welcomeDirectory() {
		if (welcomeDir == null) {
			welcomeDir = resourcesDirectory().resolve(welcomeDirName);
		}
		return welcomeDir;
	}

	/** Returns the compound libraries directory, taken from the preferences when set there,
	 * otherwise inside the profile directory. */
	public static Path libraryDirectory() {
		// Not cached, so a preference changed at runtime takes effect on the next call.
		Path result = null;
		String prefKey = "platform.library.directory";
		if (Preferences.hasValue(prefKey)) {
			String tmp = Preferences.getValue(prefKey).trim();
			try {
				result = Paths.get(tmp).toAbsolutePath();
			} catch (Throwable ex) {
				Log.logWithCause("Bad pref: " + prefKey, ex);
			}
		}
		if (result == null) {
			result = profileDirectory().resolve(compoundLibrariesDir);
		}
		return result;
	}

	public static Path libraryDbDirectory(boolean ignorePrefOverride) {
		Path result = null;
		String prefKey = "platform.library.db.directory";
		// When ignorePrefOverride is true the preference is skipped and the profile default is
		// returned even if the preference is set.
		if (!ignorePrefOverride && Preferences.hasValue(prefKey)) {
			String tmp = Preferences.getValue(prefKey).trim();
			try {
				result = Paths.get(tmp).toAbsolutePath();
			} catch (Throwable ex) {
				Log.logWithCause("Bad pref: " + prefKey, ex);
			}
		}
		if (result == null) {
			result = profileDirectory().resolve(compoundLibraryDir);
		}
		return result;
	}

	/** Returns the library log file in the profile directory. */
	public static Path libraryLogPath() {
		if (libraryLogFile == null) {
			libraryLogFile = profileDirectory().resolve(libraryLogName);
		}
		return libraryLogFile;
	}

	/** The user's prefs file in the profile directory, created if missing. */
	public static Path prefsPath() {
		// The file is created only on the first call; a failed creation is logged, while the path
		// is still cached and returned with no retry.
		if (prefsFile == null) {
			prefsFile = profileDirectory().resolve(prefsFileName);
			if (!Files.exists(prefsFile)) {
				try {
					Files.createFile(prefsFile);
				} catch (IOException ex) {
					Log.log("ERROR creating new prefs file: +" + prefsFile);
				}
			}
		}
		return prefsFile;
	}

	/** The override prefs file, a.k.a. 'prefs that override other prefs.'*/
	public static Path overridePrefsPath() {
		if (overridePrefsFile == null) {
			overridePrefsFile = profileDirectory().resolve(overridePrefsFileName);
		}
		return overridePrefsFile;
	}

	/**
	 * The user and system variants have separate caches; the system variant resolves under
	 * systemDirectory, which can be null on Windows.
	 */
	public static Path licensesDirectory(boolean user) {
		if (user && userLicensesDir == null) {
			userLicensesDir = profileDirectory().resolve(licensesDirName);
		} else if (!user && systemLicensesDir == null) {
			systemLicensesDir = systemDirectory().resolve(licensesDirName);
		}
		return user ? userLicensesDir : systemLicensesDir;
	}

	public static Path lockFilePath() {
		if (lockFile == null) {
			lockFile = profileDirectory().resolve(lockFileName);
		}
		return lockFile;
	}
	
	/**
	 * Only four modules have recent-files lists; each caches its own path under the profile
	 * directory.
	 */
	public static Path recentFilePath(ModuleId moduleId) {
		Preconditions.checkNotNull(moduleId);
		Path dir = profileDirectory();
		switch (moduleId) {
			case PROFILER:
				if (profilerRecentFile == null) {
					profilerRecentFile = dir.resolve(profilerRecentFileName);
				}
				return profilerRecentFile;
			case PROCESSOR:
				if (processorRecentFile == null) {
					processorRecentFile = dir.resolve(processorRecentFileName);
				}
				return processorRecentFile;
			case CUSTOMIZER:
				if (customizerRecentFile == null) {
					customizerRecentFile = dir.resolve(customizerRecentFileName);
				}
				return customizerRecentFile;
			case SIMULATOR:
				if (simulatorRecentFile == null) {
					simulatorRecentFile = dir.resolve(simulatorRecentFileName);
				}
				return simulatorRecentFile;
			case LAUNCHER:
			case PREFMAN:
			case LICMAN:
			case REFEDITOR:
			case LIBMAN:
				// These modules keep no recent-files list, so asking for one is rejected.
				throw new IllegalArgumentException();
		}
		// Reached for any enum constant not listed in the switch.
		throw new IllegalArgumentException();
	}

	public static Path csIndicatorsPath() {
		if (csIndicatorsFile == null) {
			csIndicatorsFile = profileDirectory().resolve(csIndicatorsDirName);
		}
		return csIndicatorsFile;
	}
	
	public static Path profilerSelectedPath() {
		if (profilerSelectedFile == null) {
			profilerSelectedFile = profileDirectory().resolve(profilerSelectedFileName);
			// Migrate the legacy "profiler.stars" file if one is still present.
			Path leg = profileDirectory().resolve("profiler.stars");
			if (Files.exists(leg)) {
				try {
					if (!Files.exists(profilerSelectedFile)) {
						Files.move(leg, profilerSelectedFile);
						Log.log("Updated legacy 'remembered stars' file.");
					}
					Files.deleteIfExists(leg);
				} catch (Exception ex) {
					Log.logWithCause("Warning: couldn't update legacy file", ex);
				}
			}
		}
		return profilerSelectedFile;
	}
	
	public static Path ignoredUpdatesPath() {
		if (ignoredUpdatesFile == null) {
			ignoredUpdatesFile  = profileDirectory().resolve("ignored.updates");
		}
		return ignoredUpdatesFile;
	}
	
	public static Path autosavesDirectory() {
		if (autosavesDir == null) {
			autosavesDir  = profileDirectory().resolve(autosavesDirName);
		}
		return autosavesDir;
	}
	
	/**
	 * Not cached, so it follows whichever resources directory is in effect at the time of the
	 * call.
	 */
	public static Path installLicenseScriptPath() {
		return resourcesDirectory().resolve(scriptsDirName).resolve(installLicenseScriptName);
	}

}
