package bratenia.ccma.application.commands.documents;

import bratenia.ccma.application.documents.requests.SimulationRequest;

import java.util.Map;

/** A request to open a Simulator document. */
public final class SimulatorDocument extends SimulationRequest {
    public SimulatorDocument(Map<String, ?> properties) {
        super(properties);
    }
}
