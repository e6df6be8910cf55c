package bratenia.ccma.app.sublinecache;

import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.legend.BaseGraphModel;
import bratenia.ccma.legend.ColorChangeAdapter;
import bratenia.ccma.legend.ColorChangeListener;
import bratenia.ccma.legend.LegendModel;
import bratenia.ccma.overlay.OverlayContext;
import bratenia.ccma.overlay.OverlayState;
import bratenia.ccma.overlay.SpectrumLegendLabel;
import bratenia.ccma.document.state.ChangeEvent;
import bratenia.ccma.document.state.ChangeListener2;
import bratenia.ccma.document.state.DocumentState.DocumentFile;
import bratenia.ccma.application.preferences.PreferenceListener;
import bratenia.ccma.application.preferences.Preferences;
import bratenia.utils.StringUtils2;

import com.google.common.base.Preconditions;

import javafx.scene.paint.Color;

/**
 * Label responsible for displaying the SubLine.
 */
public abstract class SubLineLabel extends SpectrumLegendLabel {

    /*
     * The key for the visible property.
     */
    private final String visibleKey;

    /*
     * The key for the color property.
     */
    private final String colorKey;

    /*
     * Listeners for various things.
     */
    private StateListener labelUpdater;
    /**
     * Each listener is kept in a field so unregisterListener can remove exactly the instance that
     * was added.
     */
    private PreferenceListener colorListener;
    private ColorChangeListener eventListener;
    private ChangeEvent stateListener;

    /**
     * @param owner the context of the sub line
     * @param text the label text
     * @param visibleKey preference key for the line's visibility
     * @param colorKey preference key for the line's color
     */
    public SubLineLabel(final SubLineContext owner, final String text, final String visibleKey, final String colorKey) {
        super(owner, text);

        // Blank keys are rejected early because both are used as preference lookups and listener
        // filters.
        Preconditions.checkArgument(!StringUtils2.isBlank(visibleKey));
        Preconditions.checkArgument(!StringUtils2.isBlank(colorKey));

        this.visibleKey = visibleKey;
        this.colorKey = colorKey;

        // Registration happens inside the constructor, so subclass fields are not yet initialized
        // when listeners are attached; the abstract setters must not depend on them.
        registerListener();
    }

    /**
     * Returns the context passed in at construction, cast to SubLineContext.
     */
    protected SubLineContext getSubLineContext() {
        return (SubLineContext) super.getModel();
    }

    /** Same as {@link #getSubLineContext()}. */
    protected SubLineContext getContext() {
        return getSubLineContext();
    }

    @Override
    public void dispose() {
        unregisterListener();

        super.dispose();
    }

    @Override
    protected OverlayContext getModel() {
        return getSubLineContext();
    }

    /**
     * Set 'active'-ness of the label.
     *
     * @param b true if this should be 'active'
     */
    protected abstract void setActive(boolean b);

    /**
     * Set the value of the SubLine.
     *
     * @param o the value
     */
    protected abstract void setValue(Object o);

    private void registerListener() {
        final ObservableDocument doc = getSubLineContext().getSubLineModel();
        final LegendModel legend = doc.getLegend();

        // Line updater listener
        labelUpdater = new StateListener() {
            @Override
            public void stateChanged(final Object target) {
                // Do we have a sub line?
                final Object subtractee = doc.getSubtractee();
                final Object subtractor = doc.getSubtractor();
                // A legend entry exists only while both operands are set; otherwise it is removed
                // if present.
                boolean hasSub = (subtractee != null) && (subtractor != null);
                if (hasSub) {

                    // Recreate the label and description.
                    final Color color = Preferences.getColor(colorKey);
                    // Legend labels of both operands are filled into the description, subtractee
                    // first, matching R = S1 - S2.
                    final String name1 = legend.getLabel(subtractee);
                    final String name2 = legend.getLabel(subtractor);
                    final boolean visible = Preferences.getBoolean(visibleKey);
                    // Called on every operand change, with color and visibility read fresh from
                    // preferences each time.
                    legend.addLine(
                        ObservableDocument.SUBLINE_KEY,
                        BaseGraphModel.DEFAULT_GROUP,
                        CommonMessages.subLineManSubLineLabelText$,
                        StringUtils2.format(
                            CommonMessages.subLineManSubLineDescText$,
                            name1,
                            name2),
                        color,
                        visible);

                    // Remove the line if necessary.
                } else if (legend.containsLine(ObservableDocument.SUBLINE_KEY)) {
                    legend.removeLine(ObservableDocument.SUBLINE_KEY);
                }
            }
        };

        // Add the updater as a state listener.
        doc.addOperandListener(
            labelUpdater
            , ObservableDocument.Operand.SUBTRACTEE
            , ObservableDocument.Operand.SUBTRACTOR
            );

        // Legend listener that updates the label value and stores sub line color changes.
        eventListener = new ColorChangeAdapter() {
            @Override
            public void propertyAdded(final Object key, final Object type) {
                // Events raised while the document is updating are ignored, so bulk changes do not
                // reset the label value.
                if (!doc.isUpdating()) {
                    // Identity comparison: only the exact COLOR_KEY instance counts as a color
                    // property.
                    if (type == OverlayState.COLOR_KEY) {
                        setValue(key);
                    }
                }
            }

            @Override
            public void propertyRemoved(final Object key, final Object type) {
                if (!doc.isUpdating()) {
                    if (type == OverlayState.COLOR_KEY) {
                        setValue(null);
                    }
                }
            }

            @Override
            public void colorChanged(final Object key, final Object source, final Color color) {

                // Only change color information when it's for the sub line.
                if (key == ObservableDocument.SUBLINE_KEY) {
                    Preferences.setColor(colorKey, color);
                }
            }
        };
        // A null filter registers for color events of every line, hence the key check above.
        legend.addColorListener(null, eventListener);

        // Preference listener
        colorListener = new PreferenceListener() {
            @Override
            public void preferenceChanged(final String key) {
                // Writing the preference in colorChanged triggers this listener, which sets the
                // same color again on the legend.
                if (colorKey.equals(key)) {

                    // Only change value if sub line exists.
                    if (legend.containsLine( ObservableDocument.SUBLINE_KEY)) {
                        legend.setColor(ObservableDocument.SUBLINE_KEY, Preferences.getColor(colorKey));
                    }
                }
            }
        };
        Preferences.addListener(colorListener, colorKey);

        // State Listener
        stateListener = new ChangeListener2() {
            @Override
            public void documentOpened(final DocumentFile file) {
                // The label is active only while a document is open.
                setActive(true);
            }
            @Override
            public void documentClosed() {
                setActive(false);
            }
        };
        getSubLineContext()
            .addListener(stateListener);
    }

    private void unregisterListener() {
        // Must mirror registerListener; any listener left registered keeps this label reachable
        // after dispose.
        getSubLineContext().getSubLineModel().removeOperandListener(labelUpdater);
        getSubLineContext().getSubLineModel().getLegend().removeColorListener(eventListener);
        Preferences.removeListener(colorListener);
        getSubLineContext().removeListener(stateListener);
    }
}
