package bratenia.ccma.processor.ui.actions.file;

import bratenia.ccma.analysis.io.cnx.CnxFile;
import bratenia.ccma.analysis.io.cnx.CnxFileIo;
import bratenia.ccma.application.services.args.Arguments;
import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.NmrConverter;
import bratenia.ccma.conversion.view.ConversionFormat;
import bratenia.ccma.conversion.view.ConversionOptionsView;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.document.state.DocumentCloseCommand;
import bratenia.ccma.document.state.DocumentState;
import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.graph.view.GraphDocumentView;
import bratenia.ccma.messages.CommonMessages;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.utils.events.FxThreads;
import bratenia.utils.files.FileUtils;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;

import java.nio.file.Path;

/**
 * Opens a spectrum in the processor: the file the arguments name under {@code opened.file},
 * or one the user picks. A CNX file is read; a convertible file (Bruker, Varian, JEOL, JCAMP-DX,
 * Mnova, nmrPipe) is converted with the conversion settings of its format, as Batch Convert
 * does; a file that cannot be read or converted is reported to the user. Unless
 * {@code preserve.overlays} is set the overlays are dropped; unless {@code preserve.zoom} is set
 * the view zooms to the new spectrum. A spectrum without a
 * CSI is opened with a warning, as its ppm axis is only a guess.
 */
public final class OpenFileCommand extends GraphDocumentView implements Runnable {

    private final ProcessorController processor;
    private final Arguments arguments;
    private volatile boolean cancelled;

    public OpenFileCommand(ProcessorController processor, Arguments arguments) {
        super(processor, processor.getProcessorSettings());
        this.processor = Preconditions.checkNotNull(processor);
        this.arguments = arguments == null ? new Arguments() : arguments;
    }

    private boolean flag(String key) {
        return Boolean.TRUE.equals(arguments.get(key));
    }

    private Path choosePath() {
        final Object given = arguments.get("opened.file");
        if (given instanceof Path) {
            return (Path) given;
        }
        final FileChooserHelper chooser = new FileChooserHelper(processor.getUserDirectories());
        chooser.setTitle(ProcessorMessages.openSpectrumFileChooserTitle$);
        chooser.getExtensionFilters().addAll(FileChooserHelper.spectrumFilters);
        final Path[] chosen = new Path[1];
        FxThreads.runAndWait(() -> chosen[0] = chooser.chooseOpenFile(processor.getWindow()));
        return chosen[0];
    }

    /** @return true if no spectrum was opened: none was chosen or it could not be read */
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(final boolean cancelled) {
        this.cancelled = cancelled;
    }

    /** @return the CNX file converted from the source with its format's conversion settings, or null */
    private static CnxFile convert(final Path path, final ConversionFormat format) {
        final ConversionSettings[] settings = new ConversionSettings[1];
        FxThreads.runAndWait(() -> {
            final ConversionOptionsView options = ConversionOptionsView.forFormat(format);
            settings[0] = options.getSettings();
            options.dispose();
        });
        return settings[0] == null ? null : NmrConverter.convert(path, settings[0]).getCnxFile();
    }

    @Override
    public void run() {
        final Path path = choosePath();
        if (path == null) {
            setCancelled(true);
            return;
        }
        final OverlayLinesProcessor settings = processor.getProcessorSettings();
        // another file replaces an edited spectrum only after the question Close asks; Revert and Reload
        // open its own file again to drop the edits
        if (settings.isDirty() && (settings.getFile() == null || !path.equals(settings.getFile().getPath()))
                && !DocumentCloseCommand.offerSave(processor.getWindow(), () -> {
                    final SaveFileCommand save = new SaveFileCommand(processor, false);
                    save.run();
                    return !save.isCancelled();
                })) {
            setCancelled(true);
            return;
        }
        beforeOpen(path);
        final CnxFile cnx;
        try (DelayedWindow delay = DelayedWindow.create(ProcessorMessages.openSpectrumLoadingDelayDialogText$, processor.getWindow())) {
            final ConversionFormat format = ConversionFormat.fromPath(path);
            cnx = format == null ? CnxFileIo.readCnx(path) : convert(path, format);
        }
        if (cnx == null || cnx.getSpectrum() == null) {
            Log.log("Could not open spectrum " + path);
            MessageDialog.showOk(processor.getWindow(),
                CommonMessages.printf(CommonMessages.openDocumentCannotOpenText$, FileUtils.getFileNameOrSelf(path)),
                CommonMessages.openDocumentCannotOpenTitle$, MessageDialog.ERROR_ICON, true);
            setCancelled(true);
            return;
        }
        final SpectralAxis axis = new SpectralAxis(cnx.getSpectrum());
        // the copy holds no data: the tools process the time data, the chart shows the frequency data
        axis.updateDataArrays(true, true);
        axis.setSourceInfo(cnx.getDetails().getSourceInfo());
        FxThreads.runAndWait(() -> {
            if (!flag("preserve.overlays")) {
                settings.getSpectrum().clearOverlays();
            }
            settings.setDetails(cnx.getDetails());
            settings.setMetaprofile(cnx.getMetaprofile());
            settings.setSpectrum(axis);
            settings.setFile(new DocumentState.DocumentFile(path, true));
            settings.setDirty(false);
        });
        if (!flag("preserve.zoom")) {
            afterOpen(path);
        }
        if (axis.getCalibPeak().getChemicalShiftIndicator().isUndefined()) {
            MessageDialog.showOk(processor.getWindow(), ProcessorMessages.openSpectrumNoCsiDialogText$,
                ProcessorMessages.openSpectrumWarningDialogTitle$, MessageDialog.WARNING_ICON, true);
        }
    }
}
