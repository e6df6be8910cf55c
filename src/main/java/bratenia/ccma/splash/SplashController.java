package bratenia.ccma.splash;

import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.ui.scene.BusyPane;
import bratenia.ccma.ui.scene.DialogStage;
import bratenia.ccma.ui.scene.ModifierTrackingScene;
import bratenia.utils.events.FxThreads;
import bratenia.utils.events.NamedThread;

import com.google.common.base.Preconditions;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.SplashScreen;
import java.time.Duration;

import javafx.animation.AnimationTimer;
import javafx.collections.SetChangeListener;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Point2D;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Manages application's Splash Screen logic:<br>
 * <ul>
 * <li>Show the image requested via {@link #show(Image)} over the visible Java Command Line Splash Screen, or else in
 * a stand-in window if the splash screen preference is enabled.</li>
 * <li>Dismiss it after 20 minutes, or as soon as another stage is opened.</li>
 * <li>Dismiss it immediately as requested via {@link #dismiss()}.</li>
 * </ul>
 */
public final class SplashController
{
    /**
     * Guarantees that if {@link #show(Image)} gets called and the Splash Screen is never dismissed, then it gets
     * dismissed after a generous 20min timeout.
     */
    private static DismissThread dismissThread = null;

    /*
     * The custom Stage standing in as the Splash Screen when the native Java Command Line Launcher's splash screen is
     * not visible.
     */
    private static SplashStage splashStage = null;

    private static boolean dismissed = false;
    /**
     * Caches the last Screen position of the SplashScreen (either the Stage or the native image).
     */
    private static Point2D lastPosition = null;

    // PUBLIC API

    /**
     * Show the Splash Screen until {@link #dismiss()} is called.
     * <p>If the Java Command Line Splash Screen is visible, then the image is faded in over it; otherwise it is shown
     * in a stand-in window. A null image is ignored.</p>
     */
    public static synchronized void show(Image splashImage)
    {
        // A second call replaces the splash shown by the first: the old one is dismissed before
        // the new one is shown.
        if (dismissThread != null)
        {
            // If we are already showing the Splash Screen dismiss it first
            dismiss();
        }

        if (splashImage != null)
        {
            // Implicit exit is turned off so that closing the splash stage, possibly the only
            // window, does not end the JavaFX platform.
            FxThreads.setImplicitExit(false);

            FxThreads.runAndWait(() -> {
                boolean masterPrefEnabled = Preferences.getBoolean("platform.splashscreen.enabled");

                // With no native splash and the preference off, nothing is shown and no dismiss
                // thread is started, so dismissed keeps its old value.
                if (!isSplashVisible() && !masterPrefEnabled)
                {
                    // Attempt to ensure GC
                    splashStage = null;
                }
                else
                {
                    // When the native splash is visible, the image is drawn onto it instead of
                    // opening a second window.
                    if (isSplashVisible())
                    {
                        // If we are changing the Splash Screen during Application loading, then we attempt to set the new
                        // SplashScreen image over the top of any already displayed image.
                        fadeInSplash(SwingFXUtils.fromFXImage(splashImage, null));
                    }
                    else
                    {
                        splashStage = new SplashStage(splashImage);
                        splashStage.show();
                    }

                    // Reset here because dismiss() does nothing while dismissed is true.
                    dismissed = false;
                    dismissThread = new DismissThread();
                    dismissThread.start();
                }
            });
        }
    }

    /**
     * Attempt to fade the given image into view over the Java Command Line Splash Screen.
     * Raises the composite's opacity step by step to make the image gradually more visible.
     */
    private static void fadeInSplash(java.awt.Image splashImage)
    {
        SplashScreen splash = SplashScreen.getSplashScreen();

        if (splash != null && splash.isVisible())
        {
            final Graphics2D graphics = splash.createGraphics();
            // Held in a one-element array so the anonymous timer can change it on every frame.
            final float[] opacity = {0F};

            new AnimationTimer() {
                @Override
                public void handle(long now)
                {
                    // Using this to detect whether the splash screen is closed: Graphics2D does not offer a closed test
                    if (opacity[0] < 1d && isSplashVisible())
                    {
                        // Incrementally interpolate the final Splash Image into view as the opacity value increases.
                        opacity[0] = (float) Math.min(1d, 0.05F + opacity[0]);

                        graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity[0]));

                        // Drawing the image again each frame builds up over the previous frames,
                        // so it appears gradually.
                        graphics.drawImage(splashImage, null, null);

                        // Show the drawn frame on the splash screen
                        splash.update();
                    }
                    else
                    {
                        stop();
                    }
                }
            }.start();
        }
    }

    /** Dismiss the Splash Screen. If already dismissed, then this call will be a no-op. */
    public static synchronized void dismiss()
    {
        // Repeated calls, including the one made by the dismiss thread after cancel(), close the
        // splash only once.
        if (!dismissed)
        {
            if (dismissThread != null)
            {
                dismissThread.cancel();
                dismissThread = null;
            }
            closeSplash();
        }
    }

    // STATIC UTIL

    /** Returns true if the Java Command Line Launcher SplashScreen is visible. */
    private static boolean isSplashVisible()
    {
        SplashScreen splashScreen = SplashScreen.getSplashScreen();
        return splashScreen != null && splashScreen.isVisible();
    }

    /**
     * Close the Java Command Line Launcher's SplashScreen and our custom {@link SplashStage} if visible.
     */
    private static synchronized void closeSplash()
    {
        FxThreads.runLater(() -> {
            // The flag is set on the FX thread inside runLater, so dismiss() calls made before
            // this runs can queue the close more than once.
            dismissed = true;

            // Remember the position of the native Splash Screen before closing it
            captureSplashPosition();

            if (splashStage != null)
            {
                splashStage.close();
                splashStage = null;
            }
        });
    }

    /**
     * Look up the Java Command Line Launcher {@link SplashScreen} bounds, store its screen x, y position and close it.
     */
    private static void captureSplashPosition()
    {
        // Called from within runLater on the FX thread; runAndWait is expected to run this right
        // away when already on that thread.
        FxThreads.runAndWait(() -> {
            SplashScreen splashScreen = SplashScreen.getSplashScreen();

            if (splashScreen != null && splashScreen.isVisible())
            {
                // Obtain screen geometry before SplashScreen is closed
                Rectangle splashRect = splashScreen.getBounds();
                // Kept so that a later SplashStage opens at the spot where the native splash was.
                lastPosition = new Point2D(splashRect.x, splashRect.y);
                splashScreen.close();
            }
        });
    }

    // INNER TYPES

    /**
     * Undecorated Stage standing in for the native SplashScreen.
     */
    private static class SplashStage extends Stage
    {
        // CONSTRUCTOR

        /**
         * Initialize an undecorated Stage based on a borderless ImageView.
         * @throws NullPointerException if {@code splashImage} is null.
         */
        private SplashStage(Image splashImage)
        {
            super(StageStyle.UNDECORATED);
            Preconditions.checkNotNull(splashImage);

            ImageView splashView = new ImageView(splashImage);
            BusyPane balancedClassloadingWrapper = new BusyPane(new StackPane(splashView));
            setScene(new ModifierTrackingScene(balancedClassloadingWrapper));
            getIcons().add(IconLoader.getIcon(null));

            // The first stage is centred; later ones reuse the last position of the native splash
            // or of the previous stage.
            if (lastPosition == null)
            {
                centerOnScreen();
            }
            else
            {
                setX(lastPosition.getX());
                setY(lastPosition.getY());
            }
        }

        // OVERRIDES

        @Override
        public void close()
        {
            // Capture current window position before close
            lastPosition = new Point2D(getX(), getY());
            super.close();
        }
    }

    /**
     * Keeps the Splash Screen open until either another stage is added to the {@link DialogStage} stages set or
     * 20 minutes have passed, whichever comes first, and then dismisses it.
     */
    private static class DismissThread extends NamedThread
    {
        private SetChangeListener stageChangeListener;

        // CONSTRUCTOR

        private DismissThread()
        {
            super("splash-dismiss-thread");
            // As a daemon thread, the 20 minute wait does not keep the JVM alive.
            this.setDaemon(true);

            stageChangeListener = change -> {
                // The splash stage itself is ignored here, so only other stages end the wait
                // early.
                if (change.wasAdded() && change.getElementAdded() != splashStage)
                {
                    // Dismiss once any other stage gets added
                    cancel();
                }
            };
            DialogStage.getStages().addListener(stageChangeListener);
        }

        // OVERRIDES

        @Override
        public void run()
        {
            try
            {
                // wait() needs the monitor of this thread; it ends after the timeout or when
                // cancel() interrupts it.
                synchronized (this)
                {
                    // Dismiss after 20 minutes at the latest
                    wait(Duration.ofMinutes(20).toMillis());
                }
            }
            catch (InterruptedException e1)
            {
                // Interrupted by cancel() to dismiss right away
            }

            try
            {
                // Runs both after the timeout and after an interrupt, unless a newer splash has replaced this one.
                synchronized (SplashController.class)
                {
                    if (dismissThread == this)
                    {
                        SplashController.dismiss();
                    }
                }
            }
            finally
            {
                // Once dismissed, remove the stageChangeListener
                FxThreads.runLater(() -> DialogStage.getStages().removeListener(stageChangeListener));
            }
        }

        public synchronized void cancel()
        {
            // Stop this timeout thread
            interrupt();
        }

    }
}
