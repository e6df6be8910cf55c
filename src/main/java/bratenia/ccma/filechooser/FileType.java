package bratenia.ccma.filechooser;

import bratenia.ccma.common.IconLoader;
import bratenia.ccma.conversion.view.ConversionFormat;
import bratenia.utils.StringUtils2;
import bratenia.utils.files.FileUtils;

import com.google.common.base.Preconditions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.EnumSet;

import javafx.scene.image.Image;

/**
 * Represents a known data file type.  Matching is done by extension, so where more than one type could match a path,
 * the exact type should be checked before the vaguer type.
 */
public enum FileType
{
    /**
     * Order matters. fromPath tests the constants in declaration order and takes the first match,
     * so a more specific extension must come before any broader one it overlaps.
     */
    CNX(".cnx", IconLoader.loadImage("/graphics/icons/filechooser/16x16/cnxfile.png")),
    XCPD(".xcpd", IconLoader.loadImage("/graphics/icons/filechooser/16x16/xcpdfile.png")),
    XSS(".xss",  IconLoader.loadImage("/graphics/icons/filechooser/16x16/xssfile.png")),
    PACK(".pack", IconLoader.loadImage("/graphics/icons/filechooser/16x16/packfile.png")),
    CCA(".cca", IconLoader.loadImage("/graphics/icons/filechooser/16x16/xcpdfile.png")),
    CNXLIC(".cnxlic", null),
    CNXLIB(".cnxlib", null),
    XMC(".xmc", null),
    XML(".xml", null),
    SVG(".svg", null),
    ZIP(".zip", null),
    CSV(".csv", null),
    TSV(".tsv", null),
    TXT(".txt", null),
    GIF(".gif", null),
    PNG(".png", null),
    JPG(".jpg", null),
    /**
     * The empty extension sends matching to ConversionFormat instead of extension comparison.
     */
    CONVERTIBLE("", IconLoader.loadImage("/graphics/icons/filechooser/16x16/convertiblefile.png")),
    XLSX(".xlsx", null),
    /**
     * UNKNOWN matches every path, so fromPath excludes it from the ordered scan.
     */
    UNKNOWN("", null);
    /* ------------------------------------------------------------------------------------------------------- */

    /** Extension used to identify the type. */
    private final String extension;

    /** If present, an icon to be displayed for files of this type. */
    private final Image icon;


    /* ------------------------------------------------------------------------------------------------------- */

    /**
     * Constructs a new instance.
     *
     * @param extension  extension, may not be {@code null}
     * @param icon       icon, may be {@code null}
     */
    FileType(final String extension, final Image icon)
    {
        Preconditions.checkNotNull(extension);
        this.extension = extension;
        this.icon = icon;
    }


    /* ------------------------------------------------------------------------------------------------------- */

    /**
     * Determines the most specific type (and icon) absent information about the contents of the file;  this method
     * should always be used to map a path to a {@code FileType} because it guarantees that "/path/to/file.cnx" always
     * maps to {@code CNX} instead of {@code CONVERTIBLE} or similar.
     *
     * @param path  the file
     *
     * @return the type or {@code UNKNOWN} if none match, the file is hidden or does not exist
     */
    public static FileType fromPath(final Path path)
    {
        FileType result = FileType.UNKNOWN;

        // A missing file, a directory or a hidden file stays UNKNOWN without any extension check.
        if (Files.isRegularFile(path) && (!FileUtils.isHiddenPath(path)))
        {
            // EnumSet iterates in declaration order, which makes the first match deterministic.
            Collection<FileType> checks = EnumSet.complementOf(EnumSet.of(CONVERTIBLE, UNKNOWN));

            for(FileType check : checks)
            {
                if (check.matches(path))
                {
                    result = check;
                    break;
                }
            }

            // CONVERTIBLE is only checked when no specific type matched

            if ((result == FileType.UNKNOWN) && FileType.CONVERTIBLE.matches(path))
            {
                result = FileType.CONVERTIBLE;
            }
        }

        return result;
    }


    /* ------------------------------------------------------------------------------------------------------- */

    /**
     * Gets the extension.
     *
     * @return extension beginning with '.', or empty for {@code CONVERTIBLE} and {@code UNKNOWN}
     */
    public String getExtension()
    {
        return extension;
    }


    /**
     * Gets the icon for the file type if ever set.
     *
     * @return icon or {@code null} typically if none should be shown
     */
    public Image getIcon()
    {
        return icon;
    }


    /* ------------------------------------------------------------------------------------------------------- */

    /**
     * Determines if the path looks like a file of this type.
     * <p>
     * NOTE:  Special logic for types without an extension: {@code CONVERTIBLE} asks {@link ConversionFormat},
     * {@code UNKNOWN} always matches.
     *
     * @param path the path
     *
     * @return {@code TRUE} if the path matches, otherwise {@code FALSE}
     */
    public boolean matches(final Path path)
    {
        if (StringUtils2.isNullOrEmpty(extension))
        {
            // For UNKNOWN this is always true. For CONVERTIBLE it depends on ConversionFormat
            // accepting the path.
            return (ConversionFormat.isSupported(path) && (this == FileType.CONVERTIBLE)) ||
                   (this == FileType.UNKNOWN);
        }
        else
        {
            return FileUtils.hasExtension(path, extension);
        }
    }
}
