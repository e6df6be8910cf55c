/*
 * Builds an About dialog with a cropped splash image above a two-column grid of version, build,
 * JVM and website-link text, plus buttons for the EULA and activation. buildContent creates the
 * controls, installs the Ctrl key handler and link action through addListeners, and fills the text
 * through updateVersionInfo(false). reset takes those listeners off again, so it relies on
 * buildContent having run first. Pressing Ctrl calls updateVersionInfo(true), which rewrites all
 * three text flows and the grid layout in place, and releasing Ctrl restores the normal view. The
 * EULA button reads eula.txt on a separate thread.
 */
package bratenia.ccma.diagnostics;

import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.application.Messages;
import bratenia.ccma.application.ProfilePaths;
import bratenia.ccma.application.activation.ActivationRunner;
import bratenia.ccma.application.modules.ActivationDialogs;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.common.DesktopUtils;
import bratenia.ccma.dialog.TextViewerDialog;
import bratenia.ccma.ui.dialog.ButtonDialog;
import bratenia.ccma.ui.dialog.ButtonPosition;
import bratenia.ccma.markup.Markup;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.splash.SplashImage;
import bratenia.ccma.graph.control.ApplicationContext;
import bratenia.utils.events.NamedThread;
import bratenia.utils.files.FileUtils;
import bratenia.utils.log.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Hyperlink;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

/**
 * About dialog showing the version, build and JVM details of the application,
 * with access to the EULA and to activation.<p>
 *
 * Holding down Ctrl shows the detailed version information.
 */
public class AboutPane extends ButtonDialog
{
    /**
     * Shown in the EULA viewer when eula.txt yields no text or cannot be read.
     */
    private static final String noEulaText = CommonMessages.aboutPaneNoEULADialogText$;

    private TextFlow versionText;
    private TextFlow buildNumberText;
    private Hyperlink eulaLink;
    private TextFlow jvmText;
    private Button eulaButton;
    private Button activationButton;
    private final ApplicationContext owner;
    /**
     * Kept in a field so removeListeners can detach the exact instance that addListeners put on
     * the stage.
     */
    private EventHandler keyHandler;

    AboutPane(ApplicationContext owner)
    {
        // A null owner gives the dialog no parent stage; the same null check recurs in
        // onButtonPressed.
        super(owner == null ? null : owner.getModuleStage(), null, null, false, false);

        this.owner = owner;
    }

    @Override
    protected void reset()
    {
        // Listeners come off before the superclass reset; removeListeners dereferences eulaLink,
        // which only exists once buildContent has run.
        removeListeners();

        super.reset();
    }

    @Override
    protected double getPadding()
    {
        return 0.0;
    }

    @Override
    protected Region buildContent()
    {
        // Build text (set content below)

        versionText = Markup.toTextFlow("");
        // The text flows start empty and get their content from updateVersionInfo at the end of
        // buildContent.
        buildNumberText = Markup.toTextFlow("");

        // The link's own text is the website URL, and the link's action parses that same text as
        // the URI to open.
        this.eulaLink = new Hyperlink(BuildInfo.getWebsiteUrl());

        this.jvmText = Markup.toTextFlow("");

        // Build controls

        addButton(
                CommonMessages.aboutPaneOKButtonText$, null, ButtonPosition.OK);

        // Both extra buttons sit on the left and are recognised later by identity in
        // onButtonPressed.
        this.eulaButton = addButton(
                CommonMessages.aboutPaneEULAButtonText$, null, ButtonPosition.CUSTOM_LEFT);

        this.activationButton =
                addButton(Messages.activationShowDialogActionName$, null, ButtonPosition.CUSTOM_LEFT);

        // Build up dialog

        VBox content = new VBox();

        // A null splash image falls back to a blank image, so the crop below always has a source.
        Image splashImage = SplashImage.createSplashImage();
        // Fall back to a blank image of the default size if the splash image can't be loaded
        Image image = splashImage == null ? new WritableImage(436, 280) : splashImage;

        // Crop splash image to remove 1px borders on all sides
        ImageView splashView = new ImageView(
                new WritableImage(image.getPixelReader(), 1, 1,
                        (int)image.getWidth() - 2,
                        (int)image.getHeight() - 2));

        // The view shows the image less a one-pixel frame; with the 436x280 fallback it is
        // 434x278, taken from (1,1).
        StackPane layout = new StackPane(splashView);

        splashView.setPreserveRatio(true);
        // The check uses the uncropped image width, and fitWidth is only ever raised, so a
        // narrower layout keeps the last larger width; sizeToScene is skipped while there is no
        // stage.
        layout.widthProperty().addListener(
                (observable, oldValue, newValue) ->
                {
                    // If the layout pane grows wider than the splashimage scale up
                    // the image. if the layout is resized narrower we keep the
                    // image at the size it was when the layout was at its widest
                    if (image.getWidth() < layout.getWidth())
                    {
                        splashView.setFitWidth(layout.getWidth());
                        if (getStage() != null)
                        {
                            getStage().sizeToScene();
                        }
                    }
                });

        // CSS widths run top, right, bottom, left, so only a 1px bottom line separates the splash
        // from the grid.
        layout.setStyle("-fx-border-color: derive(black, 25%);" + "-fx-border-width: 0 0 1px 0;");

        GridPane grid = new GridPane();

        // Double.NEGATIVE_INFINITY is the value of Region.USE_PREF_SIZE, so each flow stays at its
        // preferred size and the CENTER alignment places it within its cell.
        versionText.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        GridPane.setConstraints(
                versionText, 0, 0, 1, 1, HPos.CENTER, VPos.CENTER);
        GridPane.setMargin(versionText, new Insets(0, 0, UiScale.scale(0.8), UiScale.scale(1.0)));

        buildNumberText.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        GridPane.setConstraints(
                buildNumberText, 1, 0, 1, 1, HPos.CENTER, VPos.CENTER);
        GridPane.setMargin(buildNumberText, new Insets(0, 0, UiScale.scale(0.8), 0));

        jvmText.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        GridPane.setConstraints(jvmText, 0, 1, 1, 1, HPos.CENTER, VPos.CENTER);

        GridPane.setConstraints(eulaLink, 1, 1, 1, 1, HPos.CENTER, VPos.CENTER);

        // Two equal 50% columns: version and build number on row 0, JVM text and link on row 1.
        ColumnConstraints col1 = new ColumnConstraints();
        col1.setPercentWidth(50);

        ColumnConstraints col2 = new ColumnConstraints();
        col2.setPercentWidth(50);

        grid.getColumnConstraints().addAll(col1, col2);
        grid.getChildren().addAll(versionText, buildNumberText, jvmText, eulaLink);

        VBox.setMargin(grid, new Insets(UiScale.scale(1.5), UiScale.scale(0.5), 0, UiScale.scale(0.5)));

        content.getChildren().addAll(layout, grid);

        // The message pane is hidden because all text lives in the grid.
        getMessagePane().setVisible(false);

        getStage().setContent(layout);

        // Listeners go in before the first text update, so eulaLink and the stage must already
        // exist at this point.
        addListeners();

        // Starts in the normal, non-Ctrl view.
        updateVersionInfo(false);

        return content;
    }

    @Override
    protected void onButtonPressed(ButtonBase btn)
    {
        if (btn == this.eulaButton)
        {
            showEula();
        }
        else if (btn == activationButton)
        {
            // The About dialog closes before activation begins; activation is routed through the
            // owner when there is one, otherwise shown directly.
            close(false);

            ActivationRunner activator = ActivationRunner.forSession(owner);

            if (owner != null)
            {
                owner.activate(activator);
            }
            else
            {
                ActivationDialogs.showActivation(activator, false);
            }
        }

        // Every button, including the EULA and activation buttons, still goes on to the superclass
        // handling.
        super.onButtonPressed(btn);
    }

    private void addListeners()
    {
        // Ctrl toggles the detailed version information
        this.keyHandler = new EventHandler<KeyEvent>()
        {
            @Override
            public void handle(KeyEvent event)
            {
                KeyEvent keyEvent = event;
                // Only the Ctrl key matters; auto-repeat presses just rebuild the same detailed
                // text again.
                if (keyEvent.getCode() == KeyCode.CONTROL)
                {
                    if (keyEvent.getEventType() == KeyEvent.KEY_PRESSED)
                    {
                        updateVersionInfo(true);
                    }
                    else if (keyEvent.getEventType() == KeyEvent.KEY_RELEASED)
                    {
                        updateVersionInfo(false);
                    }
                }
            }
        };

        // Put on the stage so key events reach it whichever control has focus.
        getStage().addEventHandler(KeyEvent.KEY_PRESSED, this.keyHandler);
        getStage().addEventHandler(KeyEvent.KEY_RELEASED, this.keyHandler);

        eulaLink.setOnAction(
                (event) ->
                {
                    // After the browser is asked to open the URL, focus returns to the OK button.
                    DesktopUtils.browseUrl(URI.create(eulaLink.getText()));
                    getOkButton().requestFocus();
                });
    }

    private void removeListeners()
    {
        getStage().removeEventHandler(KeyEvent.KEY_PRESSED, this.keyHandler);
        getStage().removeEventHandler(KeyEvent.KEY_RELEASED, this.keyHandler);
        eulaLink.setOnAction(null);
    }

    private void updateVersionInfo(boolean isBeta)
    {
        BuildInfo.ReleaseType releaseType = BuildInfo.getReleaseType();

        if (isBeta)
        {
            String boundVer = null;

            // In the Ctrl view, release candidates show the formatted version name and every other
            // release type shows the marketing number.
            if (releaseType == BuildInfo.ReleaseType.RELEASE_CANDIDATE)
            {
                boundVer = BuildInfo.formatVersionName(false);
            }
            else
            {
                boundVer = BuildInfo.formatMarketingNumber(false);
            }

            this.versionText.getChildren().clear();

            versionText.getChildren().addAll(
                    Markup.toTextNodes(CommonMessages.printf(CommonMessages.aboutPaneVersionText$, boundVer)));
        }
        else
        {
            this.versionText.getChildren().clear();
            this.versionText.getChildren().addAll(Markup.toTextNodes(
                    CommonMessages.printf(CommonMessages.aboutPaneVersionText$, BuildInfo.getVersionString())));
        }

        if (isBeta)
        {
            // The Ctrl view uses the plural message form filled with the build number; the normal
            // view uses the singular form with the build date.
            this.buildNumberText.getChildren().clear();

            buildNumberText.getChildren().addAll(Markup.toTextNodes(CommonMessages
                    .printf(CommonMessages.plural(CommonMessages.aboutPaneBuildNumberText$), BuildInfo.getBuildNumber())));
        }
        else
        {
            this.buildNumberText.getChildren().clear();

            buildNumberText.getChildren().addAll(Markup.toTextNodes(CommonMessages
                    .printf(CommonMessages.singular(CommonMessages.aboutPaneBuildNumberText$), BuildInfo.getBuildDate())));
        }

        if (isBeta)
        {
            // In the Ctrl view the link is hidden and the JVM text spans both columns of row 1.
            this.eulaLink.setVisible(false);
            GridPane.setConstraints(jvmText, 0, 1, 2, 1, HPos.CENTER, VPos.CENTER);
        }
        else
        {
            // The EULA link is shown for normal builds.
            this.eulaLink.setVisible(true);

            // The span must be reset to one column here, or the JVM text would keep spanning both
            // cells after a Ctrl release.
            GridPane.setConstraints(jvmText, 0, 1, 1, 1, HPos.CENTER, VPos.CENTER);
            GridPane.setConstraints(eulaLink, 1, 1, 1, 1, HPos.CENTER, VPos.CENTER);
        }

        String shortVersion = System.getProperty("java.version");

        String longVersion = System.getProperty("java.runtime.version");

        String arch = System.getProperty("os.arch");

        // The plural form is chosen when the Java home is not the bundled one.
        String where = CommonMessages.pluralize(
                CommonMessages.aboutPaneJVMLocationText$,
                !BuildInfo.isJavaHomeBundled());

        String fullName = System.getProperty("java.vendor") + " " + longVersion + " " + where;

        // Normal view reads like "<java.version> (<os.arch>)"; the Ctrl view shows vendor, full
        // runtime version and the location phrase.
        String value = isBeta ? fullName : shortVersion + " (" + arch + ")";

        this.jvmText.getChildren().clear();

        jvmText.getChildren().addAll(Markup.toTextNodes(CommonMessages.printf(CommonMessages.aboutPaneJVMDetailsText$, value)));
    }

    private void showEula()
    {
        // The file is read on its own named thread rather than on the thread that pressed the
        // button.
        new NamedThread("EULA-displayer")
        {
            @Override
            public void run()
            {
                String text = null;

                try (BufferedReader in = FileUtils.openReader(
                        ProfilePaths.programDirectory().resolve("eula.txt"), StandardCharsets.UTF_8))
                {
                    // If the reader reports nothing ready, text stays null and the fallback
                    // message is used below.
                    if (in.ready())
                    {
                        StringBuffer buf = new StringBuffer();

                        String line = null;

                        while ((line = in.readLine()) != null)
                        {
                            // Each line is re-terminated with '\n', so every line, the last one
                            // included, ends with a newline whatever the file's line endings.
                            buf.append(line);
                            buf.append('\n');
                        }

                        text = buf.toString();
                    }
                }
                catch (IOException e)
                {
                    // A read error discards any partial text and also falls back to the no-EULA
                    // message.
                    text = null;
                    Log.logWithCause("Problem reading EULA: ", e);
                }

                if (text == null)
                {
                    text = noEulaText;

                    Log.log("Couldn't find a EULA to display");
                }

                // The viewer is parented to the About dialog's stage.
                TextViewerDialog.showText(getStage(), text, CommonMessages.aboutPaneEULADialogTitle$, false, false);
            }
        }.start();
    }
}
