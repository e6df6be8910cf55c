/*
 * Builds a splash image for the Ant image task by loading srcFile as an application resource,
 * drawing a wordmark onto it with fixed arguments, and then passing that result to
 * IconLoader.addWordmark. The base task calls createImage on the JavaFX thread and writes the
 * returned image to the target file.
 */
package bratenia.ant.external;

import bratenia.ccma.common.IconLoader;
import bratenia.ccma.common.AppResources;
import bratenia.utils.Platform2;

import java.io.File;
import java.net.URL;
import java.nio.file.Path;

import javafx.scene.image.Image;

import org.apache.tools.ant.BuildException;

public class BrandSplashImage extends AbstractImageTask
{
    /**
     * Resource name of the background image, resolved through AppResources.getResourceUrl rather
     * than opened directly from disk.
     */
    private Path srcFile;

    public void setSrcFile(final File file)
    {
        srcFile = file == null ? null : file.toPath();
    }

    @Override
    protected Image createImage()
    {
        try
        {
            // The build stops unless IconLoader's font reports this exact name, so no image is
            // drawn with a substitute font.
            if (!IconLoader.getFont().getName().equals("TradeGothicLTStd-Light"))
            {
                String message;
                if (Platform2.isMacOs())
                {
                    message = "Error cannot create necessary font!\nOn OS X this means the user running the build is"
                            + " not logged in locally (owning the display) OR the font is not installed on the system!";
                }
                else
                {
                    message = "Error cannot create necessary font!";
                }
                throw new BuildException(message);
            }

            // A resource that cannot be found gives a null URL, which is reported as a build
            // failure below.
            URL url = AppResources.getResourceUrl(srcFile.toString());
            if (url == null)
            {
                throw new BuildException("cannot modify null image!");
            }
            final Image backgroundImage = new Image(url.toString());

            final Image logoImage = IconLoader.createWordmark(
                    /* backgroundImage = */backgroundImage,
                    /* x               = */328,
                    /* y               = */111,
                    /* size            = */50,
                    false
                    );
            return IconLoader.addWordmark(
                    logoImage,
                    12,
                    270,
                    10
                    );
        }
        catch (Exception e)
        {
            // This also catches the BuildExceptions thrown above and the NullPointerException from
            // an unset srcFile, so every failure leaves wrapped in a new BuildException.
            throw new BuildException(e);
        }
    }
}
