package bratenia.ccma.filechooser;

import bratenia.ccma.messages.CommonMessages;
import bratenia.utils.Platform2;
import bratenia.utils.events.BackgroundTask;
import bratenia.utils.events.FxThreads;
import bratenia.utils.files.FileUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * Helper class for working with the native directory and file choosers.
 * <p>
 * The extension filter selected by the user is available from {@link #getSelectedFilter()} after a call to
 * {@link #chooseOpenFile}, {@link #chooseOpenFiles} or {@link #chooseSaveFile} completes.
 */
public final class FileChooserHelper
{
    /**
     * On Windows the NMRPipe extensions ".fid" and ".ft2" get their own filter; elsewhere they
     * join the convertible filter. Extensions without a leading dot, such as "fid", match only
     * files with exactly that name, because forceDot is false.
     */
    public static final FileChooser.ExtensionFilter[] nmrFilters =
            Platform2.isWindows() ? new FileChooser.ExtensionFilter[] {
                createFilterWithCase(CommonMessages.fileFilterConvertible$, false,
                        "fid", "phasefile", "1r", ".jdf", ".jdx", ".jcm", ".dx", ".dx1", ".mnova"),
                createFilterWithCase(CommonMessages.fileFilterNMRPipe$, false, ".fid", ".ft2") }
                          : new FileChooser.ExtensionFilter[] {
                        createFilterWithCase(CommonMessages.fileFilterConvertible$, false,
                                "fid", "phasefile", "1r", ".jdf", ".jdx", ".jcm", ".dx",
                                ".dx1", ".mnova", ".fid", ".ft2") };

    /**
     * Same layout as nmrFilters, with the CNX extension added to the spectrum-data filter. Both
     * arrays are built during class initialization, so they rely on Platform2 and CommonMessages
     * being usable at that point.
     */
    public static final FileChooser.ExtensionFilter[] spectrumFilters = Platform2.isWindows() ?
                                                                        new FileChooser.ExtensionFilter[] {
                                                            createFilterWithCase(CommonMessages.fileFilterSpectrumData$,
                                                                    false, "fid", "phasefile", "1r", ".jdf", ".jdx",
                                                                    ".jcm", ".dx", ".dx1", ".mnova",
                                                                    FileType.CNX.getExtension()),
                                                            createFilterWithCase(CommonMessages.fileFilterNMRPipe$,
                                                                    false, ".fid", ".ft2") }
                                                                         : new FileChooser.ExtensionFilter[] {
                                                    createFilterWithCase(CommonMessages.fileFilterSpectrumData$, false,
                                                            "fid", "phasefile", "1r", ".jdf", ".jdx",
                                                            ".jcm", ".dx", ".dx1", ".mnova", ".fid",
                                                            ".ft2", FileType.CNX.getExtension()) };

    public static final FileChooser.ExtensionFilter cnxFilter = createFilter(CommonMessages.fileFilterCNX$,
            FileType.CNX.getExtension());

    public static final FileChooser.ExtensionFilter csvFilter = createFilter(CommonMessages.fileFilterCSV$,
            FileType.CSV.getExtension());

    public static final FileChooser.ExtensionFilter tsvFilter = createFilter(CommonMessages.fileFilterTSV$,
            FileType.TSV.getExtension());

    public static final FileChooser.ExtensionFilter xlsxFilter = createFilter(CommonMessages.fileFilterXLSX$,
            FileType.XLSX.getExtension());

    public static final FileChooser.ExtensionFilter xssFilter = createFilter(CommonMessages.fileFilterXSS$,
            FileType.XSS.getExtension());

    public static final FileChooser.ExtensionFilter cnxLicFilter = createFilter(CommonMessages.fileFilterCNXLIC$,
            FileType.CNXLIC.getExtension());

    public static final FileChooser.ExtensionFilter xmcFilter = createFilter(CommonMessages.fileFilterXMC$,
            FileType.XMC.getExtension());

    public static final FileChooser.ExtensionFilter xcpdFilter = createFilter(CommonMessages.fileFilterXCPD$,
            FileType.XCPD.getExtension());

    public static final FileChooser.ExtensionFilter packFilter = createFilter(CommonMessages.fileFilterPACK$,
            FileType.PACK.getExtension());

    /**
     * This filter has no extensions, so it matches everything ("*.*" on Windows, "*" elsewhere).
     * createChooser always appends it last, and chooseSaveFile removes it again on Windows.
     */
    private static final FileChooser.ExtensionFilter allFilter = createFilter(CommonMessages.fileFilterAll$);


    /**
     * Never null. The constructors check this, and every chooser reads its starting directory from
     * it and writes the chosen directory back to it.
     */
    final UserDirectories context;

    private Path file;

    private String title;

    /** List of extension filters for the choosers. */
    private ObservableList<FileChooser.ExtensionFilter> extensionFilters = FXCollections.observableArrayList();

    /** Upon completion, contains the extension filter selected by the user. */
    private FileChooser.ExtensionFilter selectedFilter;

    /* ====================================================================================================================== */

    /**
     * Constructs a new instance, then calls {@link #setFileName}.
     *
     * @param context  application state
     * @param fileName the default file name for chooser or {@code null}
     */
    public FileChooserHelper(final UserDirectories context, final String fileName)
    {
        // The Path constructor sets file to this null-cast value, and setFileName then overwrites
        // it. An invalid or separator-containing name throws here, during construction.
        this(context);
        setFileName(fileName);
    }


    /**
     * Constructs a new instance with the given default file.
     *
     * @param context  application state
     * @param file     default file (may be a directory, if already existing) for chooser or {@code null}
     */
    public FileChooserHelper(final UserDirectories context, final Path file)
    {
        // Fails fast with NullPointerException, because every dialog later reads context without
        // checking it.
        Preconditions.checkNotNull(context);

        this.context = context;
        this.file    = file;
    }


    /**
     * Constructs a new instance without a default file, resulting in a "blank" directory and file chooser owned by
     * and restoring to the provided context.
     *
     * @param context  application state
     */
    public FileChooserHelper(final UserDirectories context)
    {
        this(context, (Path) null);
    }


    /* ====================================================================================================================== */

    /**
     * Gets the list of extension filters to be used by the underlying native file chooser.  The filter last selected
     * by the user is available from {@link #getSelectedFilter()}.
     *
     * @return the ObservableList of file filters;  this value is guaranteed to be non-null
     */
    public ObservableList<FileChooser.ExtensionFilter> getExtensionFilters()
    {
        return extensionFilters;
    }


    /* ====================================================================================================================== */

    /**
     * Gets the extension filter selected by the user in the last file dialog, or the one set by
     * {@link #setSelectedFilter}.
     * <p>
     * NOTE:  This value is not changed by {@link #chooseDirectory}.
     *
     * @return the selected filter or {@code null}
     */
    public FileChooser.ExtensionFilter getSelectedFilter()
    {
        return selectedFilter;
    }


    /**
     * Sets the currently selected filter.
     * <p>
     * NOTE:  This value is not used by {@link #chooseDirectory}.
     *
     * @param selectedFilter  the new extension, or {@code null} to select none
     */
    public void setSelectedFilter(final FileChooser.ExtensionFilter selectedFilter)
    {
        this.selectedFilter = selectedFilter;
    }


    /* ====================================================================================================================== */

    /**
     * Sets the title for the file chooser.
     *
     * @param title  the title
     */
    public void setTitle(final String title)
    {
        this.title = title;
    }


    /* ====================================================================================================================== */

    /**
     * Indicates the file (which may actually identify a directory) to be the default location from which the file chooser
     * is shown.  Note that {@link #chooseDirectory} does not use this path.  This value is <strong>not</strong> updated
     * automatically.
     *
     * @param file  default file, may be an absolute or simple path, may be a directory if already existing
     *
     * @see #getFile()
     * @see #setFileName(String)
     */
    public void setFile(final Path file)
    {
        this.file = file;
    }


    /**
     * Convenience version of {@link #setFile setFile(Paths.get(fileName))}, except that:
     * <ul>
     * <li>{@code NULL} clears the property
     * </ul>
     *
     * @param fileName  default file name (without directory) or {@code NULL} to clear selection
     *
     * @see #getFile()
     * @see #setFile
     *
     * @throws InvalidPathException  if {@code fileName} is not a valid path
     * @throws IllegalArgumentException  if {@code fileName} contains a path separator
     */
    public void setFileName(final String fileName)
    {
        Path path = (fileName == null) ? null : Paths.get(fileName);
        // A name like "a/b.txt" has two name elements and is rejected. Only a bare file name is
        // allowed, since createChooser treats a relative file as a name inside the remembered
        // directory.
        Preconditions.checkArgument((path == null) || (path.getNameCount() == 1), "filename cannot contain path separators");
        setFile(path);
    }


    /**
     * Returns the file currently set as default.
     *
     * @return the file, may be {@code null} to use the file chooser behavior
     *
     * @see #setFile
     * @see #setFileName
     */
    public Path getFile()
    {
        return file;
    }


    /* ====================================================================================================================== */

    /**
     * Shows a directory chooser.
     *
     * @param window  parent window
     *
     * @return the chosen directory (after remembering its parent in the context)
     *         or {@code NULL} if the user cancelled the dialog
     */
    public Path chooseDirectory(final Window window)
    {
        // runAndWait blocks until compute returns. createChooser asserts that it is on the FX
        // thread, so BackgroundTask is relied on to run compute there.
        File file = (File) new BackgroundTask()
        {
            protected File showDialog()
            {
                DirectoryChooser chooser = new DirectoryChooser();
                // This always starts from the context's last directory, ignoring file, title
                // aside.
                chooser.setInitialDirectory(FileChooserHelper.this.context.getLastDirectory().toFile());
                chooser.setTitle((FileChooserHelper.this.title != null) ? FileChooserHelper.this.title :
                                                                          CommonMessages.iFileChooserDirTitle$);
                return chooser.showDialog(window);
            }


            @Override protected Object compute() { return showDialog(); }
        }.runAndWait();

        Path path = (file == null) ? null : file.toPath();

        // When a directory is chosen, its parent is stored, not the directory itself. The next
        // chooser therefore opens one level above the selection.
        rememberDirectory(path);

        return path;
    }


    /* ====================================================================================================================== */

    /**
     * Shows the chooser with {@link FileChooser#showOpenDialog}.
     *
     * @param window  parent window
     *
     * @return the user-selected file or {@code null} if the user cancelled the dialog
     *
     * @see #createChooser
     */
    public Path chooseOpenFile(final Window window)
    {
        File file = (File) new BackgroundTask()
        {
            protected File showDialog()
            {
                FileChooser chooser = createChooser();

                if (chooser.getTitle() == null)
                {
                    chooser.setTitle(CommonMessages.iFileChooserOpenTitle$);
                }

                File selected = chooser.showOpenDialog(window);
                // This is recorded even when the dialog is cancelled, so getSelectedFilter
                // reflects the last dialog either way.
                FileChooserHelper.this.selectedFilter = chooser.getSelectedExtensionFilter();

                return selected;
            }


            @Override protected Object compute() { return showDialog(); }
        }.runAndWait();

        Path path = (file == null) ? null : file.toPath();

        rememberDirectory(path);

        return path;
    }


    /**
     * Shows the chooser with {@link FileChooser#showOpenMultipleDialog}.
     * <p>
     * Note that {@link #getSelectedFilter()} returns the global extension filter selection, not a per-file
     * selection.  To determine the file type of each file, an application must either parse it itself or match the
     * extension filters.
     *
     * @param window  parent window
     *
     * @return the selected files or {@code null} if the user cancelled the dialog
     *
     * @see #createChooser
     */
    public List<Path> chooseOpenFiles(final Window window)
    {
        List<File> files = (List<File>) new BackgroundTask()
        {
            protected List<File> showDialog()
            {
                FileChooser chooser = createChooser();

                if (chooser.getTitle() == null)
                {
                    chooser.setTitle(CommonMessages.iFileChooserMultiOpenTitle$);
                }

                List<File> selectedFiles = chooser.showOpenMultipleDialog(window);
                FileChooserHelper.this.selectedFilter = chooser.getSelectedExtensionFilter();

                return selectedFiles;
            }


            @Override protected Object compute() { return showDialog(); }
        }.runAndWait();

        if (files != null)
        {
            // Copies the selection into a new list of Paths. An empty selection still returns an
            // empty list, which is not the same as the null returned on cancel.
            List<Path> paths = Lists.newArrayList(files.stream().map(File::toPath).iterator());
            // Only the first file's parent is remembered; the other selected files may sit
            // elsewhere.
            rememberDirectory((paths.isEmpty()) ? null : paths.get(0));
            return paths;
        }

        return null;
    }


    /* ====================================================================================================================== */

    /**
     * Shows the chooser with {@link FileChooser#showSaveDialog}.
     *
     * @param window  parent window
     *
     * @return the user-selected file or {@code null} if the user cancelled the dialog
     *
     * @see #createChooser
     */
    public Path chooseSaveFile(final Window window)
    {
        File file = (File) new BackgroundTask()
        {

            protected File showDialog()
            {
                FileChooser chooser = createChooser();

                if (Platform2.isWindows()) // the all-files filter is not offered for saving here
                {
                    // This removes the shared allFilter instance that createChooser added, so the
                    // match is by identity.
                    chooser.getExtensionFilters().remove(FileChooserHelper.allFilter);
                }

                if (chooser.getTitle() == null)
                {
                    chooser.setTitle(CommonMessages.iFileChooserSaveTitle$);
                }

                File selected = chooser.showSaveDialog(window);
                FileChooserHelper.this.selectedFilter = chooser.getSelectedExtensionFilter();

                return selected;
            }


            @Override protected Object compute() { return showDialog(); }
        }.runAndWait();

        Path path = (file == null) ? null : file.toPath();

        rememberDirectory(path);

        return path;
    }


    /* ====================================================================================================================== */

    /**
     * Constructs and configures a new (native) dialog.
     *
     * @return a new {@code FileChooser} with properties initialized
     */
    private final FileChooser createChooser()
    {
        // Throws when called off the FX thread; JavaFX choosers must be created and shown there.
        FxThreads.checkFxThread(true);

        FileChooser chooser = new FileChooser();

        // the initial directory is always set: a relative default file opens in the remembered directory

        if (file == null)
        {
            chooser.setInitialDirectory(context.getLastDirectory().toFile());
        }
        else
        {
            // For a default file like "/data/x.cnx", the chooser opens in "/data". For a relative
            // name like "x.cnx", it opens in the remembered directory. An absolute root path has
            // no parent and would give null here.
            if (file.isAbsolute() && file.toFile().isDirectory())
            {
                chooser.setInitialDirectory(file.toFile());
            }
            else
            {
                chooser.setInitialDirectory(file.isAbsolute() ? file.getParent().toFile() : context.getLastDirectory().toFile());
                // Only the final name element is passed as the initial file name, because the
                // chooser's initial directory is set separately.
                chooser.setInitialFileName(FileUtils.getFileNameOrSelf(file).toString()); // expects a filename
            }
        }

        chooser.setTitle(title);
        // This copies the filters as they are now. Later changes to extensionFilters do not affect
        // a chooser that has already been built.
        chooser.getExtensionFilters().addAll(extensionFilters);
        chooser.getExtensionFilters().add(allFilter);

        if (selectedFilter != null)
        {
            // The filter is only preselected when the chooser's own list contains it, for example
            // one that was added through getExtensionFilters.
            chooser.setSelectedExtensionFilter(selectedFilter);
        }

        return chooser;
    }


    /**
     * Retains the parent directory of the given path in the application context for later usage.  This method is
     * invoked by the blocking choosers.
     *
     * @param path  the path of a directory or file or {@code null} to ignore
     */
    private final void rememberDirectory(final Path path)
    {
        if (path != null)
        {
            // A path with no parent, such as a root, stores null in the context.
            context.setLastDirectory(path.getParent());
        }
    }

    /**
     * Creates a new extension filter, converting the extensions to lowercase and prefixing a "." where missing.  Note
     * that the answer is always a new object.
     *
     * @param description  filter description
     * @param extensions   the list of extensions with or without leading "."; none gives a filter matching all files
     *
     * @return the extension filter
     */
    public static FileChooser.ExtensionFilter createFilter(final String description, final String... extensions)
    {
        return createFilterWithCase(description, true, extensions);
    }


    /**
     * Creates a new extension filter, converting the extensions to lowercase.  Note that the answer is always a
     * new object.
     * <p>
     * Extensions beginning with "." are matched as "*" followed by the extension; others are matched as exact names.
     *
     * @param description  filter description
     * @param forceDot     prefixes a "." to each extension that lacks one
     * @param extensions   the list of extensions; none gives a filter matching all files
     *
     * @return the extension filter
     */
    static FileChooser.ExtensionFilter createFilterWithCase(final String description, boolean forceDot,
                                                            final String... extensions)
    {
        Preconditions.checkNotNull(description);
        // Rejects empty or null entries, but only when at least one extension is given. A null or
        // empty array is allowed and yields the match-all filter.
        Preconditions.checkArgument((extensions == null) || (extensions.length == 0) ||
                (extensions.length > 0) && (!Lists.newArrayList(extensions).contains("")) &&
                        (!Lists.newArrayList(extensions).contains(null)));

        List<String> userExtensions = new LinkedList();
        List<String> filterExtensions = new ArrayList();

        if (extensions != null)
        {
            for(String ext : extensions)
            {
                if (ext != null)
                {
                    // This runs before the dot check, so " TXT " becomes ".txt" when forceDot is
                    // set.
                    ext = ext.toLowerCase().trim();

                    if (forceDot)
                    {
                        if (!ext.startsWith("."))
                        {
                            ext = "." + ext;
                        }

                        // A lone "." becomes empty, which removes it from the description. It
                        // still adds "" to the match patterns.
                        if (".".equals(ext))
                        {
                            ext = "";
                        }
                    }

                    userExtensions.add(ext);
                }

                // With forceDot, ".txt" becomes "*.txt". Without it, "fid" stays "fid" and matches
                // that exact file name.
                filterExtensions.add(((ext.startsWith(".")) ? "*" : "") + ext);
            }
        }

        StringBuffer extString = new StringBuffer();

        for(String ext : userExtensions)
        {
            extString.append(ext + " ");
        }

        String exts = extString.toString().trim();

        if (exts.isEmpty())
        {
            // Reached when there are no usable extensions. The pattern is "*.*" on Windows and "*"
            // elsewhere.
            return new FileChooser.ExtensionFilter(description, new String[]{ (Platform2.isWindows()) ? "*.*" : "*" } );
        }
        else
        {
            String title = description;

            if (!Platform2.isMac())
            {
                // On macOS the extensions are left out of the label; elsewhere, "CSV" with ".csv"
                // gives "CSV (.csv) ".
                title += (" (" + exts + ") ");
            }

            return new FileChooser.ExtensionFilter(title, filterExtensions);
        }
    }

    public Path showOpenDialog(final Window window) { return chooseOpenFile(window); }

    public Path showSaveDialog(final Window window) { return chooseSaveFile(window); }

    public Path showDirectoryDialog(final Window window) { return chooseDirectory(window); }

    public List<Path> showOpenMultipleDialog(final Window window) { return chooseOpenFiles(window); }
}
