/*
 * Holds the pH and uncertainty being edited as an immutable State, which serves as the modulet's
 * target, and passes each target change on to its tab and its pH indicator markers. The tool
 * starts from the values on the spectrum's spectral axis. Accepting installs a PhChange task that
 * writes the state to the axis and marks the processor settings changed; its inverse task restores
 * the values that were replaced.
 */
package bratenia.ccma.g.f.markers;

import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.core.units.PH;
import bratenia.ccma.modulet.BroadeningView;
import bratenia.ccma.modulet.Modulet;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.utils.task.AbstractTask;
import bratenia.utils.undo.UndoableEdit;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Objects;
import java.util.Set;

/**
 * The pH tool: edits the pH of the open spectrum and its uncertainty, showing where the pH
 * indicators' peaks lie at that pH. OK sets them on the spectrum as one undoable change.
 */
public final class PhModel extends Modulet implements MarkerContext {

    /** The pH and its uncertainty being edited; immutable. */
    public static final class State implements MarkerContext.Selection {
        private final PH ph;
        private final double uncertainty;

        public State(PH ph, double uncertainty) {
            this.ph = Preconditions.checkNotNull(ph);
            this.uncertainty = uncertainty;
        }

        @Override
        public PH getPh() {
            return ph;
        }

        @Override
        public double getUncertainty() {
            return uncertainty;
        }

        public State withPh(PH value) {
            return new State(value, uncertainty);
        }

        public State withUncertainty(double value) {
            return new State(ph, value);
        }

        @Override
        public boolean equals(Object o) {
            // Double.compare makes two NaN uncertainties equal and tells 0.0 apart from -0.0,
            // which keeps equals consistent with the hash code.
            return o instanceof State && ((State) o).ph.equals(ph) && Double.compare(((State) o).uncertainty, uncertainty) == 0;
        }

        @Override
        public int hashCode() {
            return Objects.hash(ph, uncertainty);
        }

        @Override
        public String toString() {
            // Gives the pH label, a plus-minus sign and the uncertainty, ending for example in ±
            // 0.05; onAccepted passes this text on.
            return ph.getLabel() + " \u00b1 " + uncertainty;
        }
    }

    private final PhTab tab;
    private final ProcessorMarkers markers;

    public PhModel(ProcessorController host) {
        // The starting target is read from the spectral axis, so the tool opens showing the
        // spectrum's current values.
        super(host, stateOf(host.getProcessorSettings().getSpectralAxis()), ProcessorMessages.moduletPhModelName$);
        this.tab = new PhTab(this);
        this.markers = new ProcessorMarkers(this);
    }

    private static State stateOf(SpectralAxis axis) {
        return new State(axis.getPh(), axis.getPhUncertainty());
    }

    public ProcessorController getController() {
        return getHost();
    }

    public State getState() {
        return (State) getTarget();
    }

    /** Makes the state the target, as a new undo step when forward is set. */
    public void setState(State state, boolean forward) {
        pushUndo(state, forward);
    }

    @Override
    public Selection getSelection() {
        return getState();
    }

    @Override
    protected BroadeningView createSelection() {
        return tab;
    }

    @Override
    protected Set createItems() {
        return Sets.newHashSet(markers);
    }

    @Override
    protected void onTargetChanged() {
        // Both views follow the target, so each new state shows at once in the tab and on the
        // markers.
        tab.refreshFromModel();
        markers.refresh();
    }

    @Override
    protected void resetState() {
        tab.finish();
        markers.dispose();
        super.resetState();
    }

    @Override
    protected void onAccepted(String flag) {
        final State state = getState();
        // The state's text, pH and uncertainty, is passed on in place of the given flag.
        super.onAccepted(state.toString());
        // With undoing set to false, this task applies the edited state; its inverse flips the
        // flag.
        setUndoAction(new PhChange(getHost(), state, false));
    }

    /** Sets pH and uncertainty on the spectrum; its inverse puts back the values it replaced. */
    private static final class PhChange extends AbstractTask {
        private final ProcessorController session;
        private final State target;
        private State previous;

        PhChange(ProcessorController session, State target, boolean undoing) {
            super(true, true, undoing);
            this.session = session;
            this.target = target;
            setUndoName(ProcessorMessages.changePHUndoMenuName$);
            setRedoName(ProcessorMessages.changePHRedoMenuName$);
        }

        @Override
        public void run() {
            super.run();
            final SpectralAxis axis = session.getProcessorSettings().getSpectralAxis();
            // The values being replaced are read when the task runs, not when it was built, so the
            // inverse restores what the axis held just before.
            previous = stateOf(axis);
            if (previous.equals(target)) {
                // When the axis already holds the state, nothing changes and no undo step is made.
                setNoOp(true);
                return;
            }
            axis.setPh(target.getPh());
            axis.setPhUncertainty(target.getUncertainty());
            session.getProcessorSettings().setChanged(true);
        }

        @Override
        public UndoableEdit createUndoTask() {
            // This is null before run has read the old values and after a no-op; otherwise the
            // inverse sets those values back with the undoing flag flipped, so undo and redo
            // alternate.
            return previous == null || isNoOp() ? null : new PhChange(session, previous, !isUndoing());
        }
    }
}
