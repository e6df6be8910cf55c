/*
 * Runs as a task that asks for a destination directory, unzips the tutorial archive there and
 * opens the extracted root directory. run pairs startTask and endTask on the parent's task monitor
 * and shows a delay window while unzipping. unzipTutorial streams each zip entry to disk and
 * returns the archive's single root directory, or null. On a null result run shows a warning
 * naming the archive and the destination.
 */
package bratenia.ccma.diagnostics;

import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.common.DesktopUtils;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.ccma.graph.control.ApplicationContext;
import bratenia.ccma.graph.control.ModuleStage;
import bratenia.utils.files.FileUtils;
import bratenia.utils.log.Log;
import bratenia.utils.task.AbstractTask;

import com.google.common.base.Preconditions;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Action for extract the tutorial files to a user-defined directory.
 */
public class TutorialExtractTask extends AbstractTask
{
    private final ApplicationContext parent;

    public TutorialExtractTask(ApplicationContext parent)
    {
        super(false, false);

        this.parent = parent;
    }

    /**
     * {@inheritDoc} Extracts the zipped tutorials archive to a user-selected directory and opens the result.
     */
    @Override
    public void run()
    {
        super.run();

        if (parent != null)
        {
            // Started under the class's simple name; the finally block ends the same name, so the
            // pair stays matched even when an exception is thrown.
            parent.getTaskMonitor().startTask(this.getClass().getSimpleName());
        }

        // Starts as DelayedWindow.EMPTY so the finally block always has something to close, even
        // when no delay window was made.
        DelayedWindow delayDialog = DelayedWindow.EMPTY;

        try
        {
            ModuleStage moduleStage = parent == null ? null : parent.getModuleStage();

            TutorialDirectoryDialog directoryDialog = new TutorialDirectoryDialog(moduleStage);
            // A null result skips extraction entirely; only the finally block runs.
            Path destination = (Path) directoryDialog.show().getResult();

            // Extract the tutorial files into the chosen directory
            if (destination != null)
            {
                // With no module stage, the delay window is made without a parent.
                if (moduleStage == null)
                {
                    delayDialog = DelayedWindow.create(CommonMessages.extractTutorialDelayDialogMsg$);
                }
                else
                {
                    delayDialog = DelayedWindow.create(CommonMessages.extractTutorialDelayDialogMsg$, moduleStage);
                }

                Path tutorialFile = unzipTutorial(destination);

                // Null covers read or write errors and also an archive with no directory entries,
                // since returnPath then never gets set.
                if (tutorialFile == null)
                {
                    delayDialog.close();

                    // The message gets the archive path and the chosen destination as its two
                    // arguments.
                    MessageDialog.showOk(moduleStage,
                                         CommonMessages.printf(
                                                 CommonMessages.extractTutorialErrorDialogMsg$,
                                                 ProfilePaths.tutorialDirectory(),
                                                 destination),
                                         CommonMessages.extractTutorialErrorDialogTitle$,
                                         MessageDialog.WARNING_ICON,
                                         false);
                }
                else
                {
                    delayDialog.close();
                    DesktopUtils.openPath(tutorialFile);
                }
            }
        }
        finally
        {
            // Closes the delay window on every path, including a RuntimeException from
            // unzipTutorial.
            delayDialog.close();

            if (parent != null)
            {
                parent.getTaskMonitor().endTask(this.getClass().getSimpleName());
            }
        }
    }

    /**
     * Expand the tutorials zipfile to a user-selected directory.
     *
     * @param dest Where the tutorials will be stored
     * @return The extracted root directory, or null if there was an error in the unzipping process
     */
    private Path unzipTutorial(Path dest)
    {
        Preconditions.checkNotNull(dest);

        boolean success = true;

        Path tutZipFile = ProfilePaths.tutorialDirectory();

        Path returnPath = null;

        BufferedOutputStream out = null;

        try (InputStream is = Files.newInputStream(tutZipFile);
             ZipInputStream zis = new ZipInputStream(is))
        {
            Files.createDirectories(dest);

            ZipEntry zipEntry;

            // Entries are taken in archive order; each name is resolved against dest, and a file
            // entry is written to dest plus its name.
            while ((zipEntry = zis.getNextEntry()) != null)
            {
                Path dirPath = dest.resolve(zipEntry.getName());

                // if dir, then make it.
                if (zipEntry.isDirectory())
                {
                    // The first directory entry becomes the returned root; with entries "tut/",
                    // "tut/a.txt", "tut/sub/" the result is dest/tut.
                    if (returnPath == null)
                    {
                        returnPath = dirPath;
                    }
                    else
                    {
                        // A later directory directly under dest, such as "other/" after "tut/",
                        // throws a RuntimeException; the IOException catch does not handle it, so
                        // it leaves this method and run.
                        if (dirPath.getParent().equals(dest))
                        {
                            throw new RuntimeException("ERROR: tutorial zipfile has more than one root directory!");
                        }
                    }

                    // Existing directories are reused; createDirectory creates one level only and
                    // relies on the parent already existing.
                    if (!Files.exists(dirPath))
                    {
                        Files.createDirectory(dirPath);
                    }
                }
                else
                {
                    // Otherwise write out the file's contents
                    out = new BufferedOutputStream(Files.newOutputStream(dirPath));

                    // The stream copies only the current entry's data, using a 2048-byte buffer,
                    // before the next getNextEntry call.
                    FileUtils.copyStream(zis, out, 2048);
                    out.close();
                    out = null; // so the finally block does not close it again
                }
            }
        }
        catch (IOException e)
        {
            // An IOException anywhere in the loop makes the method return null, even if some files
            // were already written.
            success = false;

            Log.logWithCause("Error encountered unzipping tutorial files!", e);
        }
        finally
        {
            // The output stream is opened by hand rather than in the try-with-resources, so an
            // error during a copy must close it here.
            try
            {
                // Close an output stream left open by an error
                if (out != null)
                {
                    out.close();
                }
            }
            catch (IOException e)
            {
                success = false;

                Log.logWithCause("Error closing zip resources.", e);
            }
        }

        // A close failure in the finally block also clears success, so callers get null.
        return success ? returnPath : null;
    }
}
