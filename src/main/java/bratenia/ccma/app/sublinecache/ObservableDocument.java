package bratenia.ccma.app.sublinecache;

import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.overlay.OverlayState;

import java.util.Objects;

/**
 * A module's overlay state that can show the difference of two of its lines (the "sub line":
 * subtractee minus subtractor). Listeners hear when an operand changes.
 */
public abstract class ObservableDocument extends OverlayState {
    /** The operands of the difference. */
    public enum Operand { SUBTRACTEE, SUBTRACTOR }

    /** The key of the difference line in the legend and among the graph's lines. */
    public static final Object SUBLINE_KEY = new Object() {
        @Override
        public String toString() { return "subline"; }
    };
    public static final Object SUBLINE_ID = SUBLINE_KEY;
    public static final Object SUB_LINE_ID = SUBLINE_KEY;

    private Object subtractee = null;
    private Object subtractor = null;

    protected ObservableDocument(boolean allowMultiple, String name) {
        super(allowMultiple, name);
    }

    public Object getSubtractee() { return subtractee; }

    public Object getSubtractor() { return subtractor; }

    /** Sets the key of the line subtracted from (null: none). */
    public void setSubtractee(Object key) {
        if (!Objects.equals(key, subtractee)) {
            subtractee = key;
            fireChange(Operand.SUBTRACTEE);
        }
    }

    /** Sets the key of the line subtracted (null: none). */
    public void setSubtractor(Object key) {
        if (!Objects.equals(key, subtractor)) {
            subtractor = key;
            fireChange(Operand.SUBTRACTOR);
        }
    }

    /** Forgets both operands without telling the listeners, for a document being released. */
    public void clear() {
        subtractee = null;
        subtractor = null;
    }

    /** Registers a listener for changes of the given operands. */
    public void addOperandListener(StateListener listener, Operand... operands) {
        addListener(listener, (Object[]) operands);
    }

    public void removeOperandListener(StateListener listener) {
        removeListener(listener);
    }

    /** True while the document changes several things at once (an update is in progress); the legend then ignores its own echo. */
    public boolean isUpdating() { return isBusy(); }

    @Override
    public void reset() {
        setSubtractee(null);
        setSubtractor(null);
        super.reset();
    }
}
