package bratenia.ant.external;

import bratenia.ccma.application.BuildInfo;
import bratenia.utils.events.BackgroundTask;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import javax.imageio.ImageIO;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.LogLevel;
import org.apache.tools.ant.util.StringUtils;

/**
 * Base class for Ant tasks that create an image and write it to a target file.
 *
 */
public abstract class AbstractImageTask extends Task
{
    private Path targetFile; // Required; checked in execute().
    private String format = "PNG";

    public void setTargetFile(final File file)
    {
        targetFile = file == null ? null : file.toPath();
    }

    public void setFormat(final String format)
    {
        this.format = format;
    }

    //
    // Task Implementation Methods
    //

    @Override
    public void execute()
    {
        // Runs the base Task behaviour before the target check, so anything it does happens even
        // when targetfile is missing.
        super.execute();

        if (null == targetFile) {
            throw new BuildException("targetfile attribute was not set.");
        }

        // .. Create image, write image.

        try (final OutputStream fos = Files.newOutputStream(targetFile);
             final OutputStream os = new BufferedOutputStream(fos))
        {
            // Initialized before the image is built, because createImage() implementations may
            // rely on build information being set up.
            BuildInfo.initialize();
            // The image is built on the JavaFX thread and converted to an AWT BufferedImage there,
            // because ImageIO cannot write a JavaFX Image.
            final BufferedImage image = BackgroundTask.callOnFxThread(
                    () -> SwingFXUtils.fromFXImage(createImage(), null));
            // The format name goes straight to ImageIO; if no writer supports it, write() returns
            // false and the task fails.
            if (!ImageIO.write(maybeConvertImage(image), format, os)) {
                throw new BuildException("No image writer found for format: " + format);
            }
            log("Wrote modified image to: " + targetFile);
        }
        catch (Throwable x) {
            // BuildExceptions already carry a readable message, so only other failures get a full
            // stack trace in the log.
            if (x instanceof BuildException) {
                log(x.getMessage(), LogLevel.ERR.getLevel());
            } else {
                log(x.getMessage() + ": \n" + StringUtils.getStackTrace(x), LogLevel.ERR.getLevel());
            }
            // Every failure, including one thrown by createImage(), is rethrown as a
            // BuildException so Ant stops the build.
            throw new BuildException("Error reading or writing image: " + x.getMessage(), x);
        }
    }

    //
    // Private Methods
    //

    private BufferedImage maybeConvertImage(final BufferedImage image)
    {
        // BMP output gets an opaque copy of images with an alpha channel.
        if ("bmp".equals(format.toLowerCase()) && image.getColorModel().hasAlpha()) {
            // BMP writers reject images with alpha, so the image is redrawn onto an opaque 24-bit
            // BGR buffer of the same size.
            final int type = BufferedImage.TYPE_3BYTE_BGR;
            final BufferedImage newImage = new BufferedImage(image.getWidth(), image.getHeight(), type);
            newImage.getGraphics().drawImage(image, 0, 0, null);
            return newImage;
        }

        return image;
    }

    //
    // Abstract Methods
    //

    protected abstract Image createImage();

}
