package bratenia.ccma.ui.window;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.common.IconLoader;
import bratenia.ccma.ui.scene.DialogStage;
import bratenia.utils.events.FxThreads;
import bratenia.utils.events.Sleeper;
import bratenia.utils.gauge.CancelToken;
import bratenia.utils.gauge.Gauge;

import com.google.common.base.Preconditions;

import javafx.scene.image.Image;
import javafx.stage.Stage;

/**
 * Base class for windows that are shown while long-running tasks run.
 */
public abstract class DelayedWindow implements AutoCloseable {
    /**
     * Shared window with no UI, no-op close hooks, the null cancel token and the null gauge,
     * usable where a caller needs a window but nothing should appear.
     */
    public static final DelayedWindow EMPTY = new NoOpWindow();

    /**
     * An enumeration that modifies how the close button is labeled.
     */
    public enum CloseMode {
        /**
         * No button label; the empty string is kept so getLabel never returns null.
         */
        NONE(""),
        CANCEL(CommonMessages.delayDialogCancelButtonText$),
        STOP(CommonMessages.delayDialogStopButtonText$);

        private final String label;

        CloseMode(String label) {
            this.label = label;
        }

        String getLabel() {
            return label;
        }
    } 

    /**
     * Create an inactive window with close mode {@link CloseMode#NONE}.
     */
    public static DelayedWindow create(String title) {
        return create(title, CloseMode.NONE, false);
    }

    /**
     * Create a window configured to match the parameters, without an explicit icon.
     *
     * @param title - The title of the window.
     * @param closeMode - The close mode of the window.
     * @param active - the initial active state of the window.
     *
     * @return the requested window.
     */
    public static DelayedWindow create(String title, CloseMode closeMode, boolean active) {
        return create(title, closeMode, active, null);
    }

    /**
     * Create a window configured to match the parameters.
     *
     * @param title - The title of the window.
     * @param closeMode - The close mode of the window.
     * @param active - the initial active state of the window.
     * @param icon - the icon for the window.  Can be a string or an {@link Image}, or null.
     *
     * @return the requested window
     */
    public static DelayedWindow create(String title, CloseMode closeMode, boolean active, Object icon) {
        // Creation must happen off the FX thread, because the window's stage is built through a
        // background task that waits for the FX thread.
        FxThreads.check(false);
        return new TransparentWindow(title, closeMode, active, icon);
    }

    /**
     * Create a DelayedWindow that displays as a child of {@code parent}.
     *
     * @param title - The title of the window.
     * @param parent - The parent stage for this window.
     *
     * @return the requested window.
     */
    public static DelayedWindow create(String title, DialogStage parent) {
        return create(title, parent, CloseMode.NONE, false);
    }

    /**
     * Create a DelayedWindow that displays as a child of {@code parent}.
     *
     * @param title - The title of the window.
     * @param parent - The parent stage for this window.
     * @param closeMode - the behavior of the window close button.
     * @param active - the initial active state of the window.
     *
     * @return the requested window.
     */
    /** As {@link #create(String, DialogStage, CloseMode, boolean)}, for a parent window of any kind. */
    public static DelayedWindow create(String title, Stage parent, CloseMode closeMode, boolean active) {
        return parent instanceof DialogStage ? create(title, (DialogStage) parent, closeMode, active)
                : create(title, closeMode, active);
    }

    public static DelayedWindow create(String title, DialogStage parent,
            CloseMode closeMode, boolean active) {
        FxThreads.check(false);
        return create(title, parent, closeMode, active, null);
    }

    /**
     * Create a DelayedWindow that displays as a child of {@code parent}.
     *
     * @param title - The title of the window.
     * @param parent - The parent stage for this window.
     * @param closeMode - the behavior of the window close button.
     * @param active - the initial active state of the window.
     * @param icon - the icon for the window.  Can be a string or an
     *   {@link Image} instance, or null.
     *
     * @return the requested window.
     */
    public static DelayedWindow create(String title, DialogStage parent,
            CloseMode closeMode, boolean active, Object icon) {
        FxThreads.check(false);
        // Unlike the transparent variant, this window is tied to the given parent stage instead of
        // opening its own stage.
        return new ChildWindow(title, parent, closeMode, active, icon);
    }

    private final CancelToken cancelToken;
    private final Gauge gauge;
    private final long startTime;
    private boolean closed = false;
    private final Image icon;
    private final CloseMode closeMode;
    private boolean active;

    /**
     * Convenience constructor calling
     * {@link #DelayedWindow(CloseMode, boolean, Object, CancelToken, Gauge)}
     * with a new {@link CancelToken} and a new {@link WindowGauge}.
     *
     * @param closeMode - the behavior of the window close button.
     * @param active - the initial active state of the window.
     * @param icon - the icon for the window.  Can be a string or an
     *   {@link Image} instance, or null.
     */
    protected DelayedWindow(CloseMode closeMode, boolean active, Object icon) {
        this(closeMode, active, icon, new CancelToken(), new WindowGauge());
    }

    /**
     * Construct a new instance of a DelayedWindow.  The start time is set.
     *
     * @param closeMode - the behavior of the window close button.
     * @param active - the initial active state of the window.
     * @param icon - the icon for the window.  Can be a string or an
     *   {@link Image} instance, or null.
     * @param cancelToken - the {@link CancelToken} of this window.
     * @param gauge - the {@link Gauge} that holds the progress.
     */
    protected DelayedWindow(CloseMode closeMode, boolean active, Object icon,
            CancelToken cancelToken, Gauge gauge) {

        // Both collaborators are required; getCancelToken and getGauge hand them out without further
        // checks.
        Preconditions.checkNotNull(cancelToken);
        Preconditions.checkNotNull(gauge);
        this.gauge = gauge;
        this.cancelToken = cancelToken;
        this.closeMode = closeMode;
        this.active = active;
        // Recorded at construction so close can keep the window visible for at least one second.
        startTime = System.currentTimeMillis();
        // Icon resolution order: a string is tried as a name first, an image is kept only if it
        // has a positive size, and anything else (including null) goes to the general loader.
        if (icon instanceof String) {
            // fall back to the general loader if the string gives no usable icon
            Image i = IconLoader.load((String) icon);
            // The placeholder counts as a miss here, so the object overload gets a chance to find
            // a better icon.
            if (i == null || i == IconLoader.PLACEHOLDER) {
                this.icon = IconLoader.load(icon);
            } else {
                this.icon = i;
            }
        } else if (icon instanceof Image) {
            Image i = (Image) icon;
            if (i.getHeight() <= 0 || i.getWidth() <= 0) {
                // image is empty, so don't use it
                this.icon = IconLoader.load(icon);
            } else {
                this.icon = i;
            }
        } else {
            this.icon = IconLoader.load(icon);
        }
        // Every branch ends in IconLoader or a non-empty image, so getIcon is expected never to
        // return null.
        assert this.icon != null;
    }

    /**
     * Set the title of the window.
     * 
     * @param title - the new title.
     */
    public abstract void setTitle(String title);

    /**
     * Called when the active state is set.
     */
    protected abstract void onActiveChange(boolean active);

    /**
     * Does the work of closing this window
     */
    protected abstract void onClose();

    /**
     * Get the close mode of this window.
     * 
     * @return the close mode of this window.
     */
    public final CloseMode getCloseMode() {
        return closeMode;
    }

    /**
     * Get the current active state.
     *
     * @return the active state.
     */
    public final synchronized boolean isActive() {
        return active;
    }

    /**
     * Change the active status.
     *
     * @param active - {@code true} if the task is active.
     */
    public final void setActive(boolean active) {
        // The field is written only when it changes, but onActiveChange runs on every call, even
        // when the state is the same.
        if (this.active != active) {
            synchronized (this) {
                this.active = active;
            }
        }
        onActiveChange(active);
    }

    /**
     * Close this window.  This is a blocking call and should not normally be called
     * from the UI thread.
     */
    @Override public final void close() {
        // Blocks for up to a second, so calling it on the FX thread would freeze the UI it is
        // waiting on.
        FxThreads.check(false);
        // A second close is ignored, so onClose runs at most once for each window.
        if (closed) {
            // do nothing
        } else {
            long threshold = startTime + 1000L;
            // Short pause only when the task is already complete and the minimum time has passed;
            // otherwise it waits for the full second, so a fast task does not make the window
            // flash. Example: a task that finishes 300 ms after creation still closes at 1000 ms.
            if (System.currentTimeMillis() >= threshold
                    && getGauge().getValue() == 1.0) {
                Sleeper.sleep(100L);
            } else {
                // block until at least one second has passed since the window was created.
                Sleeper.sleepUntil(threshold);
            }
            onClose();
            // Set after onClose, so an exception in onClose leaves the window open and close can
            // be tried again.
            closed = true;
        }
    }

    /**
     * Get the {@link CancelToken} used by this window.
     *
     * @return the cancel token
     */
    public final CancelToken getCancelToken() {
        return cancelToken;
    }

    /**
     * Get the {@link Gauge} used by this window to show the completion
     * progress of a task.
     *
     * @return the gauge
     */
    public final Gauge getGauge() {
        return gauge;
    }

    protected final Image getIcon() {
        return icon;
    }

    // Do-nothing version of the delayed window
    private static class NoOpWindow extends DelayedWindow {
        public NoOpWindow() {
            // Passes the shared null token and gauge instead of new ones, so this instance
            // allocates no progress state.
            super(CloseMode.NONE, false, null, CancelToken.NULL_TOKEN, Gauge.NULL_GAUGE);
        }

        @Override
        public void setTitle(String title) {
        }

        @Override
        protected void onActiveChange(boolean active) {
        }

        @Override
        protected void onClose() {
        }
    }

    /** Names other code uses for {@link #create} and {@link #setTitle}. */
    public static DelayedWindow open(String title, CloseMode closeMode, boolean active, Object icon) {
        return create(title, closeMode, active, icon);
    }

    /** A window over the given stage if it is a program stage, else a window of its own. */
    public static DelayedWindow openFor(String title, Stage parent, CloseMode closeMode, boolean active, Object icon) {
        return parent instanceof DialogStage ? create(title, (DialogStage) parent, closeMode, active, icon)
                : create(title, closeMode, active, icon);
    }

    public final void setMessage(String message) {
        setTitle(message);
    }
}
