package bratenia.ccma.simulator;

/** The name some Spin Simulator files use for its one message bundle, {@link Messages}. */
public final class SimulatorMessages extends Messages {
    private SimulatorMessages() {
    }
}
