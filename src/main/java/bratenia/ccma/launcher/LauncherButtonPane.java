/*
 * Shows a background image with clickable hotspots stacked over it in a StackPane. Each hotspot is
 * an ImageView placed at a Shape's bounds. It fires its MenuAction when the primary button is
 * pressed on it and released inside the shape, dims while pressed, brightens on hover through an
 * animated ColorAdjust, and follows the action's disabled state at reduced opacity. dispose
 * unbinds every hotspot from its action and removes all children.
 */
package bratenia.ccma.launcher;

import bratenia.ccma.common.AppResources;
import bratenia.ccma.action.MenuAction;
import bratenia.ccma.app.ui.fx.event.DialogEventFilter;

import java.net.URL;
import java.util.Iterator;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.value.ChangeListener;
import javafx.event.Event;
import javafx.geometry.Bounds;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Shape;
import javafx.util.Duration;

/**
 * An image with clickable hotspot buttons stacked on top of it.
 */
class LauncherButtonPane extends Region
{
    // Types

    private class HotspotImage extends ImageView
    {
        // Data

        private boolean pressed = false; // whether button is pressed

        // Lifecycle

        /**
         * Installs a new hotspot where the specified action is fired when the specified shape is clicked and the
         * action is enabled.
         *
         * @param shape   mapped to an image for the hotspot's overlay region
         * @param action  for the hotspot
         * @param imgPath resource path for the hotspot's image, possibly null to denote a blank image
         */
        private HotspotImage(Shape shape, MenuAction action, String imgPath)
        {
            Bounds b;
            Image img;

            b = shape.getBoundsInLocal();

            if (imgPath == null)
            {
                // The blank image is sized to the shape, with fractional sizes truncated; together
                // with setPickOnBounds below, the hotspot catches clicks anywhere within its
                // bounds and not only on opaque pixels.
                img = new WritableImage((int) b.getWidth(), (int) b.getHeight());
            }
            else
            {
                URL url = AppResources.getResourceUrl(imgPath);
                assert url != null;
                img = new Image(url.toString());
            }

            // Setup Hotspot

            setImage(img);
            setPickOnBounds(true);
            // Unmanaged, so the StackPane neither lays it out nor centers it; relocate then puts
            // it at the shape's top-left corner in the pane's coordinates.
            setManaged(false);
            relocate(shape.getBoundsInLocal().getMinX(), shape.getBoundsInLocal().getMinY());
            // The shape follows the image's translation, so the containment tests below keep
            // matching where the image is drawn.
            shape.translateXProperty().bind(translateXProperty());
            shape.translateYProperty().bind(translateYProperty());
            if (action.getTooltip() != null)
            {
                final Tooltip tt = action.getTooltip();
                Tooltip.install(this, tt);
            }

            DialogEventFilter mouseHandler = event -> {
                MouseEvent mevent = (MouseEvent) event;

                // A press only arms the hotspot. The action fires on release, and only if the
                // press happened on this hotspot, the release point lies inside the shape and the
                // action is enabled.
                if (mevent.getEventType() == MouseEvent.MOUSE_PRESSED && mevent.isPrimaryButtonDown())
                {
                    pressed = true;
                    setOpacity(0.5);
                }
                else if (mevent.getEventType() == MouseEvent.MOUSE_RELEASED)
                {
                    if (pressed && shape.getBoundsInParent().contains(localToParent(mevent.getX(), mevent.getY())))
                    {
                        if (! action.isDisable())
                        {
                            action.fire();
                        }
                    }

                    // A disabled hotspot keeps the 0.3 opacity set by the disabled listener
                    // instead of returning to full opacity.
                    if (! isDisabled())
                    {
                        setOpacity(1d);
                    }

                    pressed = false;
                }
            };

            setOnMousePressed(mouseHandler);
            setOnMouseReleased(mouseHandler);

            final ColorAdjust hoverEffect = new ColorAdjust();

            setEffect(hoverEffect);

            // Hover highlight animation

            final Timeline fade = new Timeline(
                    new KeyFrame(Duration.ZERO, new KeyValue(hoverEffect.brightnessProperty(), 0), new KeyValue(hoverEffect.contrastProperty(), 0)),
                    new KeyFrame(Duration.millis(200), new KeyValue(hoverEffect.brightnessProperty(), 0.25), new KeyValue(hoverEffect.contrastProperty(), 0.1)));

            // On a change of hover state only, the fade is played forward at rate 3, covering its
            // 200 ms in about 67 ms, or backward at rate -1 at normal speed; repeated moves within
            // the same state therefore don't restart it.
            final DialogEventFilter hoverHandler = new DialogEventFilter()
            {
                boolean hovering = false;

                @Override
                public void handle(Event e) {
                    onMouse((MouseEvent) e);
                }
                void onMouse(MouseEvent mevent)
                {
                    // Hover counts only inside the shape itself rather than the whole image
                    // bounds, and never while the hotspot is disabled.
                    boolean b = isHover() && ! isDisabled() && shape.getBoundsInParent().contains(localToParent(mevent.getX(), mevent.getY()));

                    if (hovering != b)
                    {
                        fade.setRate(b ? 3 : -1);
                        fade.play();
                    }

                    hovering = b;

                    setCursor(b ? Cursor.HAND : null);

                    if (! isDisabled())
                    {
                        // During a drag with the button held down, the hotspot is dimmed inside
                        // the shape and restored outside it, matching whether a release there
                        // would fire.
                        setOpacity (b && pressed ? 0.5d : 1.0d);
                    }
                }
            };

            // Registered for moves, drags and exit, so the highlight, cursor and press dimming
            // follow the pointer.
            setOnMouseMoved(hoverHandler);
            setOnMouseExited(hoverHandler);
            setOnMouseDragged(hoverHandler);

            // The binding keeps disable in step with the action until unbindDisable is called; the
            // listener maps disabled to 0.3 opacity and enabled to full opacity.
            disableProperty().bind(action.disableProperty());
            disabledProperty().addListener((ChangeListener<Boolean>) (source, changeOld, changeNew) -> setOpacity(isDisabled() ? 0.3d : 1.0d));
        }
        public void unbindDisable()
        {
            disableProperty().unbind();
        }
    }

    // Data

    private final StackPane buttonPane;

    // Lifecycle

    LauncherButtonPane(Image image)
    {
        buttonPane = new StackPane(new ImageView(image));

        getChildren().add(buttonPane);
    }

    public void dispose()
    {
        // The background ImageView is the first child and fails the instanceof test; each hotspot
        // is unbound before all children are removed.
        Iterator it = buttonPane.getChildren().iterator();

        while (it.hasNext())
        {
            Node node = (Node) it.next();

            if (node instanceof HotspotImage)
            {
                ((HotspotImage) node).unbindDisable();
            }
        }

        buttonPane.getChildren().clear();
    }
    /**
     * Overridable factory; addButton adds whatever it returns on top of the earlier children.
     */
    protected ImageView createButton(Shape shape, MenuAction action, String imagePath)
    {
        return new HotspotImage(shape, action, imagePath);
    }

    void addButton(Shape shape, MenuAction action, String imagePath)
    {
        buttonPane.getChildren().add(createButton(shape, action, imagePath));
    }

    /** Adds one of the launcher's side buttons (help, preferences, exit): a hotspot like the module buttons. */
    void addSideButton(Shape shape, MenuAction action, String imagePath)
    {
        addButton(shape, action, imagePath);
    }
}
