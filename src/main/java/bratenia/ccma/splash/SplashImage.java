package bratenia.ccma.splash;

import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.common.AppResources;
import bratenia.ccma.common.IconLoader;
import bratenia.utils.events.BackgroundTask;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

/**
 * Handles loading the splash screen image.
 */
public final class SplashImage
{
    /**
     * The Splash Screen background loaded from disk as appropriate.
     */
    private static Image image;

    // STATIC CONSTRUCTOR

    static
    {
        // If the Oddjob Splash Screen image exists on disk, load it here
        Path splashImagePath = ProfilePaths.splashImagePath();

        // Without a splash file in the profile the image stays null, and createSplashImage then
        // returns null for the whole run.
        if (Files.exists(splashImagePath))
        {
            // The disk path is resolved through AppResources rather than read directly; a null URL
            // is treated the same as a missing file.
            URL resource = AppResources.getResourceUrl(splashImagePath.toString());

            if (resource != null)
            {
                image = new Image(resource.toString());
            }
            else
            {
                image = null;
            }
        }
        else
        {
            image = null;
        }
    }

    // STATIC FACTORY

    /**
     * Creates the application's Splash Screen image from the Splash Screen image loaded from disk, with the build
     * version and the Java runtime drawn on top of it when enabled.
     *
     * @return The Splash Screen image, or null if none was loaded.
     */
    public static Image createSplashImage()
    {
        // The image is loaded once in the static initializer, so a file added later is only picked
        // up after a restart.
        if (image != null)
        {
            // The fitting and text rendering run through a BackgroundTask, and execute() supplies
            // the result that is returned below.
            BackgroundTask task = new BackgroundTask() {
                protected Image createImage()
                {
                    // Fixed image size and shape
                    Image fixedImon = IconLoader.fitImage(SplashImage.image, 328, 111, 50);

                    // The version and runtime text is drawn only in debug mode; otherwise the
                    // fitted image is returned without any text.
                    if (AppResources.isDebugMode())
                    {
                        // Adding text
                        String versionStr = "Oddjob " + BuildInfo.getVersionString();
                        Color color = Color.RED.darker();
                        Font font = Font.font(null, FontWeight.MEDIUM, 14);
                        Text version = new Text(versionStr);
                        version.setFont(font);
                        version.setFill(color);

                        // Shows the runtime version together with the processor architecture, for
                        // example "17.0.2 (amd64)".
                        String javaStr = System.getProperty("java.version") + " (" + System.getProperty("os.arch") + ")";
                        Text java = new Text(javaStr);
                        java.setFont(font);
                        java.setFill(color);

                        VBox textVBox = new VBox(version, java);
                        // The bottom margin of 30 on the second line, together with bottom-left
                        // alignment, keeps both lines clear of the bottom edge of the image.
                        VBox.setMargin(version, new Insets(10, 10, 0, 10));
                        VBox.setMargin(java, new Insets(5, 10, 30, 10));
                        textVBox.setAlignment(Pos.BOTTOM_LEFT);
                        // The ImageView is added first, so the text box is stacked on top of the
                        // image.
                        StackPane stackPane = new StackPane(new ImageView(fixedImon), textVBox);
                        Group group = new Group(stackPane);

                        // Render Image: The trick is to both set auto size children and fire a forced layout
                        // pass, because otherwise the group and contained stackPane will not be scaled to their natural size
                        group.setAutoSizeChildren(true);
                        group.layout();
                        // The snapshot is taken only after the forced layout pass, so it has the
                        // natural size of the stack pane.
                        Image render = group.snapshot(null, null);
                        // Copies the snapshot pixels into a WritableImage of the same whole-pixel
                        // width and height.
                        fixedImon = new WritableImage(render.getPixelReader(), (int) render.getWidth(), (int) render.getHeight());
                    }

                    return fixedImon;
                }

                @Override
                protected Object compute()
                {
                    return createImage();
                }

            };
            return (Image) task.execute();
        }
        else
        {
            return null;
        }
    }

}
