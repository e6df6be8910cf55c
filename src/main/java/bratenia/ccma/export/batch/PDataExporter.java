package bratenia.ccma.export.batch;

import bratenia.ccma.profiler.Messages;
import bratenia.ccma.profiler.ProfilerApplication;
import bratenia.ccma.ui.step.Wizard;

/**
 * The wizard that prepares a batch export of profile data: the sources, the target (one file, or a
 * directory that also gets a metadata file) and the zero handling. The other choices come from the
 * preferences and are saved back when the wizard finishes.
 */
public final class PDataExporter extends Wizard {
    /** Name of the per-sample metadata file written beside a directory export. */
    public static final String METADATA_FILE = "metadata.csv";
    /** What a directory export writes besides its data file. */
    public static final String OUTPUT_INFO_DETAIL = METADATA_FILE;

    private final boolean directoryOutput;

    public PDataExporter(ProfilerApplication application, boolean directoryOutput) {
        super(new BatchExportSettings(), Messages.exportPDataWizardTitle$, true, application.getWindow());
        this.directoryOutput = directoryOutput;
        addPage(directoryOutput ? new ExportPDataMultiFileStep(application, this)
                : new ExportPDataSingleFileStep(application, this));
        addPage(new ZeroHandlingStep(this));
    }

    public boolean isDirectoryOutput() {
        return directoryOutput;
    }

    /**
     * Shows the wizard.
     *
     * @return the settings chosen, or null when the wizard was cancelled.
     */
    public BatchExportSettings prepare() {
        ((BatchExportSettings) getResult()).loadFromPreferences();
        BatchExportSettings settings = (BatchExportSettings) showAndGetResult();
        if (settings != null) {
            settings.saveToPreferences();
        }
        return settings;
    }
}
