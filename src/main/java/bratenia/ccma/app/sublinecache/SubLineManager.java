package bratenia.ccma.app.sublinecache;

import bratenia.ccma.core.model.state.StateListener;
import bratenia.ccma.overlay.OverlayLineManager;
import bratenia.ccma.chart.pathoverlay.ExtremaPathRenderer;
import bratenia.ccma.widget.Widget;
import bratenia.utils.events.CoalescingTask;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;

/**
 * Inserts a SubLine diff line into the document when appropriate. Should be no
 * reason for users to create these; just set the subtractee an subtractors, we
 * take care of the rest.
 */
public class SubLineManager extends OverlayLineManager {

    /**
     * To whom do we look for info about the SubLine?
     */
    private final SubLineContext context;

    /**
     * The line showing the difference, if any.
     */
    private SubLineDiff diff = null;

    /**
     * The line currently used as subtractor.
     */
    private ExtremaPathRenderer subtractor = null;

    /**
     * The line currently used as subtractee.
     */
    private ExtremaPathRenderer subtractee = null;

    /**
     * Coalesces update requests into single updates.
     */
    private CoalescingTask refresher = null;

    /**
     * Listens for subtractee and subtractor changes.
     */
    private StateListener listener;

    /**
     * Listens for changes of the line list.
     */
    private InvalidationListener invalidationListener;

    /**
     * Create a manager that recreates a SubLineDiff line whenever the user
     * changes the subtractee and subtractor.
     *
     * @param context to whom do we look for info about the SubLine?
     */
    public SubLineManager(final SubLineContext context) {
        // The superclass constructor runs before context is assigned, so nothing it triggers may
        // rely on this class's fields.
        super(context);

        this.context = context;

        // Add listeners.
        addListeners();
    }

    @Override
    public void reset() {
        // Remove listeners.
        removeListeners();

        // Bye, bye diff line.
        if (diff != null) {
            // Taken out of the line list before reset so listeners on the list never see a reset
            // diff that is still shown.
            getLines().remove(diff);
            diff.reset();
        }
        // Cleared even when no diff existed, so a destroyed manager holds no references to lines
        // of the document.
        diff = null;
        subtractor = null;
        subtractee = null;

        // Continue with destruction
        super.reset();
    }

    /*
     * Add listeners to the document's operands and to the line list, so that
     * the manager can update the sub line accordingly.
     */
    private void addListeners() {
        // Create the refresher
        refresher = new CoalescingTask() {
            @Override public void run() {
                // Runs once per coalesced batch, so a burst of operand and line-list changes
                // causes a single lookup and rebuild.
                updateLayoutInsets();
            }
        };

        // Create and add the operand listener
        listener = (StateListener) state -> {
            refresher.schedule();
        };
        // Only subtractee and subtractor changes matter here; other operands of the document are
        // ignored.
        context.getSubLineModel().addOperandListener(listener,
            ObservableDocument.Operand.SUBTRACTEE,
            ObservableDocument.Operand.SUBTRACTOR);

        // Create and add the invalidation listener
        invalidationListener = new InvalidationListener() {
            @Override
            public void invalidated(Observable observable) {
                refresher.schedule();
            }
        };
        // The line list is watched too, because the keyed lines can be added or removed after the
        // operands were set.
        getLines().addListener(invalidationListener);
    }

    /*
     * Remove the listeners from the document's operands and the line list.
     */
    private void removeListeners() {
        // Both listeners must be removed with the same instances that were added, which is why
        // they are kept in fields.
        context.getSubLineModel().removeOperandListener(listener);
        getLines().removeListener(invalidationListener);
    }

    /**
     * Looks up the subtractee and subtractor lines and replaces the diff line
     * when they have changed.
     */
    private void updateLayoutInsets() {
        ObservableDocument doc = context.getSubLineModel();

        // Grab the existing subtractee and subtractor
        this.subtractee = null;
        this.subtractor = null;
        final Object subtracteeKey = doc.getSubtractee();
        final Object subtractorKey = doc.getSubtractor();
        // A full scan on every refresh; if two lines share a key, the last one in list order wins.
        for (final Widget widget : getLines()) {
            // We can only subtract rendered lines
            if (widget instanceof ExtremaPathRenderer) {
                final ExtremaPathRenderer line = (ExtremaPathRenderer)widget;
                final Object key = line.getKey();
                // Lines without a key never match, even when an operand key is null.
                if (key != null) {
                    if (key.equals(subtracteeKey)) {
                        this.subtractee = line;
                    }
                    // Not an else branch: one line may be both subtractee and subtractor when both
                    // keys are equal.
                    if (key.equals(subtractorKey)) {
                        this.subtractor = line;
                    }
                }
            }
        }

        // Do we have subtractee and subtractor?
        boolean upToDate = true;
        // Up to date only when the diff already uses these exact instances; identity, not
        // equality, is compared so a replaced line with the same key still forces a rebuild.
        if ((subtractee != null) && (this.subtractor != null)) {
            upToDate = (diff != null) &&
                    (diff.getSubtractor() == this.subtractor) &&
                    (diff.getSubtractee() == subtractee);
        } else {
            // Without both operands the only valid state is having no diff at all.
            upToDate = (diff == null);
        }

        // Update if needed
        if (!upToDate) {

            // Remove the old subtraction
            if (diff != null) {
                // The old diff is removed and reset before the new one is created so its observers
                // on the operands are released.
                getLines().remove(diff);
                diff.reset();
                diff = null;
            }

            // Add the new subtraction
            if ((subtractee != null) && (this.subtractor != null)) {
                diff = new SubLineDiff(subtractee, this.subtractor, context);
                // Adding to the line list invalidates it and schedules another refresh; that pass
                // finds the diff up to date and does nothing, so it does not loop.
                this.getLines().add( diff );
            }
        }
    }

}
