/*
 * Wraps one content node in a StackPane that can enter a busy state, layering a mouse-transparent
 * black overlay and an optional focus node above it. Callers toggle named busy keys through
 * setBusy, and the FlagBinding's onChanged callback copies its flag into busyProperty. Listeners
 * on busyProperty rebuild the children, tint the overlay, disable the content and set a wait
 * cursor. The child list is owned by updateState, and any other edit is rejected. Focus is
 * remembered on entering the busy state and given back on leaving it.
 */
package bratenia.ccma.ui.scene;

import bratenia.utils.ObjectUtils;
import bratenia.utils.events.FlagBinding;
import bratenia.utils.events.FxThreads;

import com.google.common.collect.ImmutableList;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.effect.BlendMode;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

public final class BusyPane extends StackPane {
    
    private final ObjectProperty focusNodeProperty;
    private final ObjectProperty overlayPane;
    private final ObjectProperty contentProperty;
    private final ReadOnlyBooleanWrapper layoutDone;
    private final ReadOnlyBooleanWrapper busyProperty;
    private final FlagBinding busyMonitor;

    private boolean updatingChildren;
    private WeakReference savedFocus;
    
    public BusyPane() {
        this(null);
    }

    public BusyPane(Node content) {
        updatingChildren = false;
        savedFocus = null;
        busyMonitor = new FlagBinding() {
            
            @Override
            public void onChanged(boolean b) {
                // Every busy change flows through this callback into busyProperty, which triggers
                // the listeners registered in addListeners.
                BusyPane.this.busyProperty.setValue(b);
            }
        };
        contentProperty = new SimpleObjectProperty(content);
        // SRC_ATOP blending makes the overlay tint only where the content underneath is drawn, and
        // mouse transparency lets clicks reach the content.
        overlayPane = new ReadOnlyObjectWrapper(new Pane());
        ((Node)overlayPane.get()).setStyle("-fx-background-color: black;");
        ((Node)overlayPane.get()).setBlendMode(BlendMode.SRC_ATOP);
        ((Node)overlayPane.get()).setMouseTransparent(true);
        focusNodeProperty = new SimpleObjectProperty(null);
        layoutDone = new ReadOnlyBooleanWrapper(false);
        busyProperty = new ReadOnlyBooleanWrapper(busyMonitor.isSet());
        setBackground(new Background(new BackgroundFill[] {
            new BackgroundFill(null, null, null)
        }));
        addListeners();
        // Builds the initial child list from the constructor's content.
        updateState();
    }

    private void addListeners() {
        InvalidationListener updateListener = observable -> updateState();
        overlayPane.addListener(updateListener);
        focusNodeProperty.addListener(updateListener);
        contentProperty.addListener(updateListener);
        // Acts only on a real change and only when content exists. The scene is captured before
        // updateState disables the content, and on entering busy after the first layout the
        // current focus owner is remembered weakly.
        busyProperty.addListener((observable, oldValue, newValue) -> {
            Boolean nowBusy = (Boolean) newValue;
            Boolean wasBusy = (Boolean) oldValue;
            if(!ObjectUtils.equal(nowBusy, wasBusy) && contentProperty.get() != null) {
                Scene s = getScene();
                if(nowBusy && layoutDoneProperty().get()) {
                    savedFocus = s != null ? new WeakReference(s.getFocusOwner()) : null;
                }
                updateState();
                // On leaving busy, the remembered or deferred node is refocused only if it is
                // still in the same scene, once now and once more through FxThreads.runLater.
                if(!nowBusy) {
                    Node n = savedFocus != null ? (Node)savedFocus.get() : null;
                    savedFocus = null;
                    if(n != null && n.getScene() == s) {
                        n.requestFocus();
                        FxThreads.runLater(() -> {
                            n.requestFocus();
                        });
                    }
                }
            }
        });
        // guard against direct modification of the children
        getChildren().addListener((ListChangeListener) change -> {
            // Any change made outside updateState that leaves the children different from
            // childrenList() raises IllegalStateException.
            if(!updatingChildren && !childrenList().equals(getChildren())) {
                throw new IllegalStateException("ERROR: do not directly modify the children in a " + (BusyPane.class).getSimpleName());
            }
        });
        // Shared by busyProperty and disabledProperty: a true value stores the scene's focus
        // owner, and a false value refocuses that owner and clears it.
        ChangeListener focusListener = new ChangeListener() {
            private Node focusOwner = null;

            public void handleChange(ObservableValue value, Boolean oldValue, Boolean newValue) {
                Scene scene = BusyPane.this.getScene();
                if(scene != null) {
                    if(newValue) {
                        focusOwner = scene.getFocusOwner();
                    } else if(focusOwner != null) {
                        focusOwner.requestFocus();
                        focusOwner = null;
                    }
                }
            }

            @Override
            public void changed(ObservableValue value, Object oldValue, Object newValue) {
                handleChange(value, (Boolean)oldValue, (Boolean)newValue);
            }
        };
        busyProperty.addListener(focusListener);
        disabledProperty().addListener(focusListener);
    }

    private void updateState() {
        try {
            // The flag lets the children guard accept this setAll, and finally resets it even if
            // setAll throws.
            updatingChildren = true;
            getChildren().setAll(childrenList());
        } finally {
            updatingChildren = false;
        }
        boolean busy = busyProperty.get();
        ((Node)overlayPane.get()).setOpacity(busy ? 0.12D : 0.0D);
        Node node = (Node)contentProperty.get();
        if(node != null) {
            node.setDisable(busy);
        }
        setCursor(busy ? Cursor.WAIT : null);
    }

    /**
     * The order sets painting: content at the bottom, the overlay above it and the focus node on
     * top, so the focus node is neither tinted nor disabled.
     */
    private List childrenList() {
        LinkedList children = new LinkedList();
        if(getContent() != null) {
            children.add(getContent());
        }
        children.add((Node)overlayPane.get());
        if(getFocusNode() != null) {
            children.add(getFocusNode());
        }
        return ImmutableList.copyOf(children);
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // Marks the first layout pass; until then, entering busy does not overwrite savedFocus.
        if(!layoutDone.get()) {
            layoutDone.set(true);
        }
    }

    /**
     * While busy, the node is stored to receive focus when busy ends; otherwise it is focused at
     * once. Null is ignored.
     */
    public final void deferFocus(Node node) {
        if(node != null) {
            if(busyProperty.get()) {
                savedFocus = new WeakReference(node);
            } else {
                node.requestFocus();
            }
        }
    }

    public final Node getContent() {
        return (Node)contentProperty.get();
    }

    public final void setContent(Node node) {
        contentProperty.set(node);
    }

    public final Node getFocusNode() {
        return (Node)focusNodeProperty.get();
    }

    public final void setFocusNode(Node node) {
        focusNodeProperty.set(node);
    }

    public final ReadOnlyBooleanProperty layoutDoneProperty() {
        return layoutDone.getReadOnlyProperty();
    }

    /**
     * Keys are forwarded to busyMonitor, and busyProperty follows whatever flag busyMonitor
     * reports through onChanged.
     */
    public final void setBusy(String key, boolean busy) {
        if(busy) {
            busyMonitor.add(key);
        } else {
            busyMonitor.remove(key);
        }
    }

    public final ReadOnlyBooleanProperty busyStateProperty() {
        return busyProperty.getReadOnlyProperty();
    }

    /**
     * Alias of busyStateProperty; both expose the read-only view of the same wrapper.
     */
    public final ReadOnlyBooleanProperty busyProperty() {
        return busyStateProperty();
    }

}
