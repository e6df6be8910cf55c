/*
 * Draws one wordmark onto a source image for the Ant image task, with its position and size taken
 * from task attributes. The base task calls createImage on the JavaFX thread and writes the
 * result; createImage checks the font, resolves srcFile as an application resource and passes x, y
 * and size to IconLoader.createWordmark.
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

/**
 * Ant task that draws a wordmark onto a source image.
 *
 */
public final class BrandWordmarkImage extends AbstractImageTask
{
    /**
     * x, y and size stay 0 when their attributes are not set, since only the setters assign them.
     */
    private int x;
    private int y;
    private float size;
    private Path srcFile;
    
    /**
     * Ant passes the attribute text; a non-integer such as "12.5" makes Integer.parseInt throw
     * NumberFormatException while the task is configured, before execute runs.
     */
    public void setX(String x)
    {
        this.x = Integer.parseInt(x);
    }
    
    public void setY(String y)
    {
        this.y = Integer.parseInt(y);
    }
    
    public void setSize(String size)
    {
        this.size = Float.parseFloat(size);
    }

    public void setSrcFile(final File file)
    {
        srcFile = file == null ? null : file.toPath();
    }

    @Override
    protected Image createImage()
    {
        try
        {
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

            // srcFile is a resource name for AppResources, not a path read directly; an unset
            // srcFile throws NullPointerException here, which the catch below wraps.
            URL url = AppResources.getResourceUrl(srcFile.toString());
            if (url == null)
            {
                throw new BuildException("cannot modify null image!");
            }
            final Image backgroundImage = new Image(url.toString());
            
            return IconLoader.createWordmark(backgroundImage         , x, y, this.size, false);
        }
        catch (Exception e)
        {
            // BuildExceptions from the font and resource checks are caught here too and wrapped
            // again.
            throw new BuildException(e);
        }
    }
}
