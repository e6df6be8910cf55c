package bratenia.utils;

import java.awt.ComponentOrientation;
import java.util.Locale;

import javafx.application.Platform;
import javafx.stage.Screen;

/** Facts about the operating system, the JVM and the display. */
public final class Platform2
{
    public enum OperatingSystem
    {
        WINDOWS, MAC, LINUX, SOLARIS, OTHER
    }

    private static final OperatingSystem OS = detect(System.getProperty("os.name", "")); //NON-NLS

    private Platform2()
    {
    }

    static OperatingSystem detect(final String osName)
    {
        final String name = osName.toLowerCase(Locale.ROOT);
        if (name.startsWith("windows")) //NON-NLS
        {
            return OperatingSystem.WINDOWS;
        }
        if (name.startsWith("mac") || name.startsWith("darwin")) //NON-NLS
        {
            return OperatingSystem.MAC;
        }
        if (name.contains("linux") || name.contains("nix") || name.contains("bsd")) //NON-NLS
        {
            return OperatingSystem.LINUX;
        }
        if (name.contains("sunos") || name.contains("solaris")) //NON-NLS
        {
            return OperatingSystem.SOLARIS;
        }
        return OperatingSystem.OTHER;
    }

    public static OperatingSystem getOs()
    {
        return OS;
    }

    public static OperatingSystem getOperatingSystem()
    {
        return getOs();
    }

    public static boolean isWindows()
    {
        return OS == OperatingSystem.WINDOWS;
    }

    public static boolean isMac()
    {
        return OS == OperatingSystem.MAC;
    }

    public static boolean isMacOs()
    {
        return isMac();
    }

    public static boolean isLinux()
    {
        return OS == OperatingSystem.LINUX;
    }

    /** A 32-bit JVM, whose small address space limits what the program may keep open. */
    public static boolean isLimitedPlatform()
    {
        final String model = System.getProperty("sun.arch.data.model", ""); //NON-NLS
        return "32".equals(model) || System.getProperty("os.arch", "").matches("x86|i[3-6]86"); //NON-NLS
    }

    /** Number of processors available to the JVM. */
    public static int getProcessorCount()
    {
        return Runtime.getRuntime().availableProcessors();
    }

    public static boolean isFxThread()
    {
        return Platform.isFxApplicationThread();
    }

    /** True when the primary screen scales its output or has more than 120 dpi. */
    public static boolean isHighDpi()
    {
        final Screen screen = Screen.getPrimary();
        return screen.getOutputScaleX() > 1.0 || screen.getDpi() > 120.0;
    }

    /** True when the default locale writes right to left. */
    public static boolean isRightToLeft()
    {
        return !ComponentOrientation.getOrientation(Locale.getDefault()).isLeftToRight();
    }
}
