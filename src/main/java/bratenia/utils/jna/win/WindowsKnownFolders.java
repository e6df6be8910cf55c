package bratenia.utils.jna.win;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Windows known folders, read from the environment Windows sets for each session (APPDATA,
 * PROGRAMDATA, USERPROFILE). Each lookup gives null when the folder is not there.
 */
public final class WindowsKnownFolders
{
    private WindowsKnownFolders()
    {
    }

    /** The roaming application data folder of the user, or the common one (ProgramData). */
    public static Path getAppDataFolder(final boolean user)
    {
        return existing(System.getenv(user ? "APPDATA" : "PROGRAMDATA")); //NON-NLS
    }

    /** The user's Documents folder. */
    public static Path getDocumentsFolder()
    {
        final String profile = System.getenv("USERPROFILE"); //NON-NLS
        return profile == null ? null : existing(Paths.get(profile, "Documents").toString()); //NON-NLS
    }

    private static Path existing(final String dir)
    {
        if (dir == null || dir.isEmpty())
        {
            return null;
        }
        final Path path = Paths.get(dir);
        return Files.isDirectory(path) ? path : null;
    }
}
