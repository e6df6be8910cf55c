/*
 * A TextField that can show a clickable image at its left and right edges. Each side stores its
 * action handler and popup window in fields of the field itself, so both survive icon replacement
 * and are copied onto each new IconButton. layoutChildren widens the CSS padding on any side with
 * an icon to the field's height and places that icon as a height-sized square at the edge. An icon
 * button with a popup toggles it below the field on mouse press; one with only an action fires an
 * ActionEvent on click, and hover and disabled states change the image's effect.
 */
package bratenia.ccma.ui.field;

import bratenia.ccma.common.IconLoader;
import bratenia.ccma.markup.UiScale;
import bratenia.utils.ObjectUtils;
import bratenia.utils.events.FxThreads;

import com.google.common.base.Preconditions;

import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.effect.Effect;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.PopupWindow;

public class IconTextField extends TextField {

    /**
     * Scaled padding used on sides that show no icon; sides with an icon use the field's height
     * instead.
     */
    private static final Insets PADDING = new Insets(
            UiScale.scale(0.333333),
            UiScale.scale(0.583),
            UiScale.scale(0.333333),
            UiScale.scale(0.583));

    private IconButton leftIcon;
    private IconButton rightIcon;
    /**
     * Kept on the field so an icon created after the handler is set still receives it.
     */
    private EventHandler leftAction;
    private EventHandler rightAction;
    private PopupWindow leftPopup;
    private PopupWindow rightPopup;

    public IconTextField() {
        installContextMenu();
    }

    public void setLeftIcon(Image icon, Tooltip tooltip) {
        // Setting the image already shown does nothing, so a new tooltip for the same image is
        // ignored.
        if (!ObjectUtils.equal(icon, leftIcon == null ? null : leftIcon.getImage())) {
            if (icon == null) {
                getChildren().remove(leftIcon);
                // The popup and action are detached so the removed button can no longer show the
                // popup or fire the handler.
                leftIcon.popup = null;
                leftIcon.setAction(null);
                leftIcon = null;
                requestLayout();
            } else if (leftIcon != null) {
                // Replacing one image with another goes through removal and a fresh add, so the
                // new button picks up the stored popup and action and only the new tooltip is
                // installed.
                setLeftIcon(null, null);
                setLeftIcon(icon, tooltip);
            } else {
                leftIcon = new bratenia.ccma.ui.field.IconTextField.IconButton(icon);
                // A new button takes whatever popup and action were stored earlier.
                leftIcon.popup = leftPopup;
                leftIcon.setAction(leftAction);
                getChildren().add(leftIcon);
                requestLayout();
                if (tooltip != null) {
                    Tooltip.install(leftIcon, tooltip);
                }
            }
        }
    }

    public void setRightIcon(Image icon, Tooltip tooltip) {
        // Same steps as setLeftIcon, applied to the right side and its stored popup and action.
        if (!ObjectUtils.equal(icon, rightIcon == null ? null : rightIcon.getImage())) {
            if (icon == null) {
                getChildren().remove(rightIcon);
                rightIcon.popup = null;
                rightIcon.setAction(null);
                rightIcon = null;
                requestLayout();
            } else if (rightIcon != null) {
                setRightIcon(null, null);
                setRightIcon(icon, tooltip);
            } else {
                rightIcon = new bratenia.ccma.ui.field.IconTextField.IconButton(icon);
                rightIcon.popup = rightPopup;
                rightIcon.setAction(rightAction);
                getChildren().add(rightIcon);
                requestLayout();
                if (tooltip != null) {
                    Tooltip.install(rightIcon, tooltip);
                }
            }
        }
    }

    public void setRightAction(EventHandler action) {
        // Stored for icons created later and applied at once to a right icon already shown; a null
        // handler turns off its click action.
        this.rightAction = action;
        if (rightIcon != null) {
            rightIcon.setAction(action);
        }
    }

    public void setLeftPopup(PopupWindow popup) {
        // Popups are assigned straight to the button's field; the button reads it on each press,
        // so the change applies to the next press.
        this.leftPopup = popup;
        if (leftIcon != null) {
            leftIcon.popup = popup;
        }
    }

    public void setRightPopup(PopupWindow popup) {
        this.rightPopup = popup;
        if (rightIcon != null) {
            rightIcon.popup = popup;
        }
    }

    @Override
    protected void layoutChildren() {
        // Widen the padding on each side that shows an icon so the text stays clear of it
        double height = getHeight();
        // The padding string lists top, right, bottom and left, e.g. with only a right icon and a
        // height of 24 the right value is 24 while the other three come from PADDING; with no
        // icons the style is cleared to the empty string.
        String style = leftIcon == null && rightIcon == null ? ""
                : ((new StringBuilder()
                        .append("-fx-padding: ")
                        .append(PADDING.getTop())
                        .append(" ")).append(rightIcon == null ? PADDING.getRight() : height)
                        .append(" ").append(PADDING.getBottom())
                        .append(" ").append(leftIcon == null ? PADDING.getLeft() : height)).toString();
        // setStyle is routed through FxThreads.runOnFxThread.
        FxThreads.runOnFxThread(() -> setStyle(style));
        super.layoutChildren();
        if (leftIcon != null) {
            // Icons are unmanaged, so this is the only place they get size and position: a square
            // as tall as the field, flush with its left or right edge.
            leftIcon.resizeRelocate(0, 0, height, height);
        }
        if (rightIcon != null) {
            rightIcon.resizeRelocate(getWidth() - height, 0, height, height);
        }
    }

    private void installContextMenu() {
        setContextMenu(new TextContextMenu(this));
    }

    /**
     * An inner class so it can fire events at, anchor popups to and filter mouse presses on the
     * enclosing field.
     */
    private class IconButton extends StackPane {

        private final Effect hoverEffect;
        private final Effect disabledEffect;
        private PopupWindow popup;
        private ImageView imageView;
        private boolean hasAction;

        private IconButton(final Image image) {
            hasAction = false;
            hoverEffect = IconLoader.createHoverEffect();
            // Hue and brightness stay at 0 while saturation and contrast drop by 0.5, which greys
            // the whole button when it is disabled.
            disabledEffect = new ColorAdjust(0.0D, -0.5D, 0.0D, -0.5D);
            Preconditions.checkNotNull(image);
            imageView = new ImageView(image);
            getChildren().add(imageView);
            setCursor(Cursor.DEFAULT);
            getStyleClass().add("icon-button");
            imageView.setCursor(Cursor.DEFAULT);
            // The image is scaled down to the button only when it is larger in either dimension; a
            // fit size of -1 makes ImageView use the image's own size, so small icons are never
            // stretched.
            InvalidationListener heightListener = observable -> {
                if (image.getHeight() > getHeight() || image.getWidth() > getWidth()) {
                    imageView.setFitHeight(getHeight());
                    imageView.setFitWidth(getWidth());
                } else {
                    imageView.setFitHeight(-1D);
                    imageView.setFitWidth(-1D);
                }
            };
            widthProperty().addListener(heightListener);
            heightProperty().addListener(heightListener);
            // Unmanaged, so the TextField's own layout ignores the button and layoutChildren
            // positions it.
            setManaged(false);
            setOnMouseClicked(event -> {
                // Clicks fire the action only when there is no popup and an action is set; buttons
                // with a popup act on press instead, so one gesture never does both.
                if (popup == null && isPopupActive()) {
                    event.consume();
                    fireEvent(new ActionEvent(this, IconTextField.this));
                }
            });
            PseudoClass armed = PseudoClass.getPseudoClass("armed");
            pressedProperty().addListener(
                    (ChangeListener) (observable, oldValue, newValue) -> pseudoClassStateChanged(armed, isPressed()));
            setOnMousePressed(event -> {
                if (popup != null) {
                    if (!popup.isShowing()) {
                        double xOffset = 0.0D;
                        // The popup's top is placed at the field's height, so it opens just below
                        // the field.
                        double yOffset = IconTextField.this.getLayoutBounds().getHeight();
                        // The popup is left-aligned when the button is nearer the field's left
                        // edge, e.g. in a field 200 wide a button at x 0 anchors left while one at
                        // x 176 anchors right.
                        boolean anchorLeft = getLayoutX() < IconTextField.this.getWidth() - getLayoutX();
                        ChangeListener listener = null;
                        IconTextField field = IconTextField.this;
                        Node popupContent = findPopupContent();
                        if (!anchorLeft && popupContent != null) {
                            // Content with no width yet cannot be measured, so a listener aligns
                            // the popup when the content's layout bounds change; it is removed
                            // right after show, so only a layout that happens while show runs
                            // reaches it.
                            if (popupContent.getBoundsInLocal().getWidth() <= 0.0D) {
                                // Align the popup once its content has been laid out
                                listener = (fxObsVal, oldVal, newVal) -> {
                                    double contentWidth = popupContent.getBoundsInLocal().getWidth();
                                    if (field.getWidth() > contentWidth) {
                                        // Right-aligns the popup: offset = field width − content
                                        // width puts the popup's right edge on the field's, e.g.
                                        // 200 − 150 = 50.
                                        double offset = field.getWidth() - contentWidth;
                                        popup.setX(field.localToScreen(offset, 0.0D).getX());
                                    } else {
                                        popup.setX(field.localToScreen(0.0D, 0.0D).getX());
                                    }
                                };
                                popupContent.layoutBoundsProperty().addListener(listener);
                            } else {
                                double contentWidth = popupContent.getBoundsInLocal().getWidth();
                                if (field.getWidth() > contentWidth) {
                                    // Content wider than the field keeps an offset of 0, so the
                                    // popup starts at the field's left edge.
                                    xOffset = field.getWidth() - contentWidth;
                                }
                            }
                        }
                        Point2D anchor = field.localToScreen(xOffset, yOffset);
                        // CONTENT_TOP_LEFT makes the screen point given to show the content's
                        // top-left corner, so the offsets computed above apply to the content.
                        popup.setAnchorLocation(PopupWindow.AnchorLocation.CONTENT_TOP_LEFT);
                        popup.show(field, anchor.getX(), anchor.getY());
                        if (listener != null) {
                            popupContent.layoutBoundsProperty().removeListener(listener);
                        }
                    } else {
                        // A press while the popup is showing hides it, so the button toggles the
                        // popup.
                        popup.hide();
                    }
                }
            });
            // The filter sees every press on the field; parentToLocal converts the field's
            // coordinates into the button's, so a press anywhere outside the button closes an open
            // popup.
            IconTextField.this.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
                Point2D mouse = parentToLocal(event.getX(), event.getY());
                if (popup != null && popup.isShowing() && !contains(mouse)) {
                    popup.hide();
                }
            });
            EventHandler mouseEvent = event -> {
                // The hover effect shows only while the pointer is over a button that can do
                // something; exit events always clear it.
                if ((event.getEventType() == MouseEvent.MOUSE_ENTERED
                        || event.getEventType() == MouseEvent.MOUSE_MOVED)
                        && isPopupActive()) {
                    imageView.setEffect(hoverEffect);
                } else {
                    imageView.setEffect(null);
                }
            };
            setOnMouseEntered(mouseEvent);
            setOnMouseMoved(mouseEvent);
            setOnMouseExited(mouseEvent);
            // The disabled effect is set on the button itself, separately from the hover effect on
            // its image view, so both can apply at once.
            disabledProperty().addListener((ChangeListener) (observable, oldValue, newValue)
                    -> setEffect((Boolean) newValue ? disabledEffect : null));
        }

        private Node findPopupContent() {
            Node popupContent = null;
            // The popup must have a scene. A root with exactly one child is measured through that
            // child; a root with none or several is measured itself, and a null root yields no
            // content.
            Parent root = popup.getScene().getRoot();
            if (root != null
                    && (root.getChildrenUnmodifiable().isEmpty() || root.getChildrenUnmodifiable().size() > 1)) {
                popupContent = root;
            } else if (root != null) {
                popupContent = root.getChildrenUnmodifiable().get(0);
            }
            return popupContent;
        }

        private boolean isPopupActive() {
            // A button is active when it has a popup or an action; hover and click handling both
            // depend on this.
            return popup != null || hasAction;
        }

        private Image getImage() {
            return imageView.getImage();
        }

        private void setAction(EventHandler action) {
            // hasAction is set together with the handler so hover and click logic match it; the
            // handler replaces any earlier ACTION handler.
            hasAction = action != null;
            setEventHandler(ActionEvent.ACTION, action);
        }
    }

    /** Sets the right icon, e.g. a busy spinner, with its tooltip. */
    public void setIcons(Image icon, Tooltip tooltip) {
        setRightIcon(icon, tooltip);
    }
}
