/*
 * Keeps a window's bounds and maximized state in a preference under prefKey. Before the window
 * shows, restorePosition reads the stored state through computeBounds. computeBounds falls back to
 * a default size centred on the primary screen and clips the result to the union of all screens'
 * visual bounds. keepPlacement limits restoring to positioning a window that has nothing stored.
 * Moves, resizes and maximize changes schedule a shared save task, and the stage also saves when
 * preferences announce they are about to save.
 */
package bratenia.ccma.graph.control;

import bratenia.ccma.application.preferences.Preferences;
import bratenia.ccma.application.preferences.PreferenceListener;
import bratenia.ccma.markup.UiScale;
import bratenia.ccma.ui.scene.DialogStage;
import bratenia.utils.BoundsUtils;
import bratenia.utils.StringUtils2;
import bratenia.utils.events.CoalescingTask;

import com.google.common.base.Preconditions;

import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Dimension2D;
import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;
import javafx.stage.WindowEvent;

public class PersistentStage extends DialogStage {

    /**
     * The fallback size, scaled by UiScale; setDefaultSize reverts to it for null or non-positive
     * sizes.
     */
    public static final Dimension2D DEFAULT_SIZE = new Dimension2D(UiScale.scale(97), UiScale.scale(59));

    private Dimension2D defaultSize = DEFAULT_SIZE;
    private String prefKey = null;
    private boolean keepPlacement = false;

    /**
     * Shared by every bounds and maximized listener, which only schedule it; savePrefs runs from
     * its run method.
     */
    private CoalescingTask saveListener = new CoalescingTask() {

        @Override
        public void run() {
            savePrefs();
        }
    };

    private PreferenceListener prefSaveListener = null;
    private ChangeListener<? super Number> boundsListener = null;
    private ChangeListener<? super Boolean> maximizedListener = null;
    private EventHandler<WindowEvent> showingHandler = null;
    private EventHandler<WindowEvent> hiddenHandler = null;


    public PersistentStage() {
        registerListeners();
    }

    @Override
    public void dispose() {
        unregisterListeners();
        super.dispose();
    }

    private void registerListeners() {
        // Handled on WINDOW_SHOWING, so the bounds are applied before the window appears, and
        // again each time it is shown.
        showingHandler = event -> restorePosition();
        addEventHandler(WindowEvent.WINDOW_SHOWING, showingHandler);

        hiddenHandler = event -> savePrefs();
        addEventHandler(WindowEvent.WINDOW_HIDDEN, hiddenHandler);

        prefSaveListener = key -> savePrefs();
        Preferences.addListener(prefSaveListener, "prefs.about.to.save");

        boundsListener = (observable, oldValue, newValue) -> saveListener.schedule();
        xProperty().addListener(boundsListener);
        yProperty().addListener(boundsListener);
        widthProperty().addListener(boundsListener);
        heightProperty().addListener(boundsListener);

        maximizedListener = (observable, oldValue, newValue) -> saveListener.schedule();
        maximizedProperty().addListener(maximizedListener);
    }

    private void unregisterListeners() {
        setOnShowing(null);

        Preferences.removeListener(prefSaveListener);

        xProperty().removeListener(boundsListener);
        yProperty().removeListener(boundsListener);
        widthProperty().removeListener(boundsListener);
        heightProperty().removeListener(boundsListener);

        maximizedProperty().removeListener(maximizedListener);
    }

    protected void savePrefs() {
        // Without a key nothing is stored; while the window is hidden or iconified the stored
        // value keeps the placement last saved.
        if ((prefKey != null) && isShowing() && !isIconified()) {
            final Rectangle2D bounds2d = new Rectangle2D(getX(), getY(), getWidth(), getHeight());
            final WindowState windowState = new WindowState(bounds2d, isMaximized());

            Preferences.setValue(prefKey, windowState.toPrefString());
        }
    }

    protected void restorePosition() {
        // With an empty or unset key no stored state is consulted; without keepPlacement the
        // window just gets the default size, centred.
        if (!StringUtils2.isEmpty(prefKey)) {
            assert defaultSize != null;

            WindowState windowState = computeBounds(prefKey, defaultSize);
            final Rectangle2D newBounds2d = windowState.getBounds();

            // With keepPlacement, only the position is set, and only when nothing is stored yet,
            // so a first showing starts at computeBounds' centred default while the window keeps
            // its own size.
            if (keepPlacement) {
                if (!Preferences.hasValue(prefKey)) {
                    setX(newBounds2d.getMinX());
                    setY(newBounds2d.getMinY());
                }

            } else {
                // x and y are set first so centerOnScreen centres the default-sized window on the
                // screen that held the stored window before maximizing; the stored size is not
                // used.
                if (windowState.isMaximized()) {
                    setX(newBounds2d.getMinX());
                    setY(newBounds2d.getMinY());

                    setWidth(defaultSize.getWidth());
                    setHeight(defaultSize.getHeight());
                    centerOnScreen();
                    setMaximized(true);
                } else {
                    setX(newBounds2d.getMinX());
                    setY(newBounds2d.getMinY());

                    setWidth(newBounds2d.getWidth());
                    setHeight(newBounds2d.getHeight());
                    setMaximized(false);
                }
            }
        } else if (!keepPlacement) {
            setWidth(defaultSize.getWidth());
            setHeight(defaultSize.getHeight());
            centerOnScreen();
        }
    }

    protected void setPrefKey(String prefKey) {
        // An empty key is ignored and an invalid one throws, so once set the key can only be
        // replaced by another valid key, never cleared.
        if (StringUtils2.isEmpty(prefKey)) {
            return;                 // an empty key leaves the current one unchanged
        } else if (Preferences.isValidKey(prefKey)) {
            this.prefKey = prefKey;
        } else {
            throw new IllegalArgumentException("invalid pref!");
        }
    }

    protected void setDefaultSize(Dimension2D defaultSize) {
        // For example, a 0x400 size fails the check and DEFAULT_SIZE is used instead.
        if ((defaultSize == null) || (defaultSize.getHeight() <= 0) || (defaultSize.getWidth() <= 0)) {
            defaultSize = DEFAULT_SIZE;
        }
        this.defaultSize = defaultSize;
    }

    protected void setKeepPlacement(boolean keepPosition) {
        this.keepPlacement = keepPosition;
    }


// INTERNAL FUNCTIONS

    private static final WindowState computeBounds(String prefKey, Dimension2D defaultSize) {
        if (defaultSize == null) {
            defaultSize = DEFAULT_SIZE;
        }

        Rectangle2D newBounds2d = null;
        boolean newMaximized = false;
        WindowState windowState = null;

        // try to parse preferences
        if (prefKey != null) {
            windowState = WindowState.parse(Preferences.getValue(prefKey));
        }

        // A missing rectangle, including a preference that parse rejected, or an empty one is
        // replaced by the centred default below.
        newBounds2d = (windowState == null) ? null : windowState.getBounds();
        newMaximized = (windowState == null) ? false : windowState.isMaximized();

        // if not found, provide defaults
        if (newBounds2d == null || BoundsUtils.isEmpty(newBounds2d)) {
            // get primary bounds
            Rectangle2D primaryBounds = Screen.getPrimary().getVisualBounds();

            // With primary visual bounds of 1920x1040 at 0,0 and a default of 970x590, x =
            // (1920-970)/2 = 475 and y = (1040-590)/2 = 225; a screen smaller than the default
            // leaves that coordinate at its edge.
            double x = primaryBounds.getMinX();
            if (primaryBounds.getWidth() > defaultSize.getWidth()) {
                x += (primaryBounds.getWidth() - defaultSize.getWidth()) / 2;
            }

            double y = primaryBounds.getMinY();
            if (primaryBounds.getHeight() > defaultSize.getHeight()) {
                y += (primaryBounds.getHeight() - defaultSize.getHeight()) / 2;
            }

            newBounds2d = new Rectangle2D(x, y, defaultSize.getWidth(), defaultSize.getHeight());
        }

        // union bounds for all screens
        Rectangle2D totalBounds = Screen.getPrimary().getVisualBounds();
        // Starts from the primary screen, which Screen.getScreens also lists, so the union covers
        // every screen.
        for (Screen screen : Screen.getScreens()) {
            totalBounds = BoundsUtils.union(totalBounds, screen.getVisualBounds());
        }

        // make sure the newBounds2d intersect with totalBounds, to prevent windows from opening
        // completely off screen
        newBounds2d = BoundsUtils.intersect(newBounds2d, totalBounds);
        assert newBounds2d != null;

        // The stored maximized flag is carried even when the bounds were replaced by defaults.
        return new WindowState(newBounds2d, newMaximized);
    }

    /**
     * Immutable pair of bounds and maximized flag that converts to and from the preference string;
     * equals compares both.
     */
    static final class WindowState {

        private final boolean maximized;
        private final Rectangle2D bounds;

        public WindowState(Rectangle2D bounds, boolean maximized) {
            Preconditions.checkNotNull(bounds);

            this.maximized = maximized;
            this.bounds = bounds;
        }

        public Rectangle2D getBounds() {
            return bounds;
        }

        public boolean isMaximized() {
            return maximized;
        }

        public String toPrefString() {
            Rectangle2D localBounds = bounds;
            // Position is stored in raw pixels, but width and height are divided by UiScale.scale(1)
            // so parse can rescale them with UiScale.scale. The int casts drop the fractions.
            return (int) localBounds.getMinX() + "," + (int) localBounds.getMinY() + "," +
                (int) localBounds.getWidth() / UiScale.scale(1) + "," +
                (int) localBounds.getHeight() / UiScale.scale(1) + (maximized ? ",max" : "");
        }

        @Override
        public String toString() {
            return "[" + getClass().getSimpleName() + ": " + bounds + " : maximized=" + maximized + "]";
        }

        @Override
        public boolean equals(Object obj) {
            boolean result = false;
            if (obj instanceof WindowState) {
                WindowState o = (WindowState) obj;
                result = o.bounds.equals(bounds) && o.maximized == maximized;
            }
            return result;
        }

        @Override
        public int hashCode() {
            // Equal states share bounds and flag, so they hash alike; the factor only separates
            // the two flags for the same bounds.
            int mult = maximized ? 1 : 7;
            return bounds.hashCode() * mult;
        }

        public static WindowState parse(String pref) {
            Preconditions.checkNotNull(pref);

            Rectangle2D pos = null;
            boolean maximized = false;

            String[] bits = pref.split(",");
            // Only four or five comma fields are accepted; any other count, a non-numeric field,
            // or a fifth field other than "max" after trimming gives null. For example,
            // "10,20,300,200,max" gives bounds at 10,20 sized UiScale.scale(300) by
            // UiScale.scale(200), maximized, while "10,20,300,200,min" gives null.
            if ((bits.length == 4) || (bits.length == 5)) {
                try {
                    double x = Double.parseDouble(bits[0]);
                    double y = Double.parseDouble(bits[1]);
                    double w = UiScale.scale(Double.parseDouble(bits[2]));
                    double h = UiScale.scale(Double.parseDouble(bits[3]));
                    pos = new Rectangle2D(x, y, w, h);

                    if (bits.length == 5) {
                        if ("max".equals(bits[4].trim())) {
                            maximized = true;
                        } else {
                            pos = null;
                        }
                    }
                } catch (NumberFormatException e) {
                    pos = null;
                }
            }

            if (pos == null) {
                return null;
            }

            return new WindowState(pos, maximized);
        }

    }

}
