package bratenia.ccma.filechooser;

import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.application.preferences.Preferences;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Where a module's file dialogs start: the folder used last (kept in a preference when the module
 * names one), or the standard folder when the module's preferences ask for it.
 */
public final class UserDirectories {
    private static final UserDirectories DEFAULT = new UserDirectories(null, null, null, null);

    private final String lastUsedKey;
    private final String useStandardKey;
    private final String standardKey;
    private Path lastDirectory;

    private UserDirectories(String lastUsedKey, String useStandardKey, String standardKey, Path location) {
        this.lastUsedKey = lastUsedKey;
        this.useStandardKey = useStandardKey;
        this.standardKey = standardKey;
        this.lastDirectory = location;
    }

    /** Folders kept in the given preferences (any may be null: then that part is not kept). */
    public static UserDirectories create(String lastUsedKey, String useStandardKey, String standardKey) {
        return new UserDirectories(lastUsedKey, useStandardKey, standardKey, null);
    }

    public static UserDirectories fromPreferences(String lastUsedKey, String useStandardKey, String standardKey) {
        return create(lastUsedKey, useStandardKey, standardKey);
    }

    public static UserDirectories forKey(String lastUsedKey, String useStandardKey, String standardKey) {
        return create(lastUsedKey, useStandardKey, standardKey);
    }

    public static UserDirectories getDirectory(String lastUsedKey, String useStandardKey, String standardKey) {
        return create(lastUsedKey, useStandardKey, standardKey);
    }

    /** Dialogs that start in the given folder, remembering later choices for this run only. */
    public static UserDirectories forLocation(Path location) {
        return new UserDirectories(null, null, null, location);
    }

    /** The shared folders of dialogs that belong to no module. */
    public static UserDirectories getInstance() {
        return DEFAULT;
    }

    /** The folder new files go to by default: the one a file dialog would start in. */
    public Path getDefaultDirectory() {
        return getLastDirectory();
    }

    /** The folder a file dialog starts in: the standard one if asked for, else the one used last, else the documents folder. */
    public synchronized Path getLastDirectory() {
        if (useStandardKey != null && standardKey != null && Preferences.getBoolean(useStandardKey)) {
            Path standard = Paths.get(Preferences.getString(standardKey));
            if (!standard.toString().isEmpty() && Files.isDirectory(standard)) // an empty setting is unset, not the working folder
                return standard;
        }
        if (lastDirectory == null && lastUsedKey != null && Preferences.hasValue(lastUsedKey))
            lastDirectory = Paths.get(Preferences.getString(lastUsedKey));
        if (lastDirectory != null && !lastDirectory.toString().isEmpty() && Files.isDirectory(lastDirectory))
            return lastDirectory;
        return ProfilePaths.documentsDirectory();
    }

    /** Remembers the folder a file dialog ended in. */
    public synchronized void setLastDirectory(Path directory) {
        if (directory == null)
            return;
        lastDirectory = directory;
        if (lastUsedKey != null)
            Preferences.setString(lastUsedKey, directory.toAbsolutePath().toString());
    }
}
