/*
 * Welcome dialog for the simulator. It passes the formatted main text, a shared sample-file
 * action, the license state and a dialog key to the common welcome dialog. It also widens
 * isOpenable so that a blank simulation counts as openable, meaning one with no spin defs, exactly
 * one spin system and no couplings.
 */
package bratenia.ccma.spindef.dialog;

import bratenia.ccma.application.activation.AppContext;
import bratenia.ccma.application.documents.importer.ImportOptions;
import bratenia.ccma.graph.control.ApplicationContext;
import bratenia.ccma.document.state.AutosaveModule;
import bratenia.ccma.document.state.DocumentPaneBase;
import bratenia.ccma.model.Simulation;
import bratenia.ccma.simulator.SimulatorTool;
import bratenia.ccma.simulator.commands.general.file.SampleSimulation;
import bratenia.utils.StringUtils2;

import java.util.Map;

public final class WelcomeDialog extends bratenia.ccma.ui.alert.WelcomeDialog {

    /**
     * A single static sample provider is shared by every dialog instance.
     */
    public static final OpenFileAction sampleProvider = new SampleProvider();

    public WelcomeDialog(SimulatorTool project) {
        super(
                project,
                StringUtils2.formatMessage(bratenia.ccma.simulator.Messages.welcomeDialogMainText$,
                        new Object[] { "https://vendor.example/support/nmrsuite/8.5/spinsimulator", "%s" }),
                sampleProvider,
                AppContext.getInstance().isLicensed(),
                "simulator.welcome.dialog"
        );
    }

    @Override
    protected boolean isOpenable(AutosaveModule module) {
        SimulatorTool simulator = (SimulatorTool) module;
        Simulation simulationModel = simulator.getStore().getSpinSystem();
        // This holds only when a simulation exists and all three counts match the blank layout.
        boolean blank = (simulationModel != null)
                && (simulationModel.getSpinDefCount(-1) == 0)
                && (simulationModel.getSpinSystemCount() == 1)
                && (simulationModel.getCouplingCount(-1) == 0L);
        // The module is openable if the base check passes or the simulation is blank.
        return super.isOpenable(module) || blank;
    }

    private static final class SampleProvider extends OpenFileAction {

        public SampleProvider() {
            // Names the two sample files: a simulation file and an overlay file.
            super(bratenia.ccma.simulator.Messages.welcomeDialogSampleText$, "simulation.xss", "overlay.cnx");
        }

        @Override
        protected DocumentPaneBase createTask(ApplicationContext project, Map files) {
            // The files map is wrapped in import options; the cast requires the context to be a
            // SimulatorTool.
            ImportOptions options = new ImportOptions(files);
            return new SampleSimulation((SimulatorTool) project, options);
        }
    }
}
