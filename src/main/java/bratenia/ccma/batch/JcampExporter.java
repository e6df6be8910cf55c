/*
 * Exports the processor's current spectrum as a JCAMP-DX text file. run() asks the user for a
 * target path, shows a delay window while writeFile writes, then reports success on the status bar
 * or failure in a warning dialog. writeFile opens a UTF-8 writer and hands it to writeSpectrum,
 * which writes "##LABEL= value" header lines through writeHeaderLine, then the intensities as
 * integer data lines, then an END record. A hold keyed by the class name is placed on the
 * processor settings for the whole run and released in a finally block.
 */
package bratenia.ccma.batch;

import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.document.state.DocumentState.DocumentFile;
import bratenia.ccma.convert.CalibrationEditor;
import bratenia.ccma.convert.SpectralAxis;
import bratenia.ccma.common.SpectrumMath;
import bratenia.ccma.core.model.Calibration;
import bratenia.ccma.core.units.Unit;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.ui.window.DelayedWindow;
import bratenia.ccma.filechooser.FileChooserHelper;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.processor.ProcessorController;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.processor.overlay.OverlayLinesProcessor;
import bratenia.utils.StringUtils2;
import bratenia.utils.events.FxThreads;
import bratenia.utils.files.FileUtils;
import bratenia.utils.log.Log;
import bratenia.utils.range.Range;
import bratenia.utils.task.AbstractTask;

import lombok.SneakyThrows;

import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static java.lang.Math.abs;
import static java.lang.Math.ceil;
import static java.lang.Math.floor;
import static java.lang.Math.max;

public final class JcampExporter extends AbstractTask
{
    /* ------------------------------ Instance Variables ------------------------------ */

    private final ProcessorController context;

    /* -------------------------------------- Ctor ------------------------------------- */

    public JcampExporter(final ProcessorController context)
    {
        super(false, false);

        // Both the input file and the spectral axis are read later by chooseExportPath and
        // writeFile, so they are required when the task is built.
        checkNotNull(context.getProcessorSettings().getInputFile());
        checkNotNull(context.getProcessorSettings().getSpectralAxis());

        this.context = context;
    }

    /* ---------------------------------------- runs ----------------------------------------- */

    @Override
    public void run()
    {
        super.run();

        FxThreads.checkFxThread(false);

        final OverlayLinesProcessor settings = context.getProcessorSettings();

        // Starting from DelayedWindow.EMPTY lets the finally block call close() without a null
        // check, including when the user cancels before any window is created.
        DelayedWindow delayWindow = DelayedWindow.EMPTY;

        final String holdKey = this.getClass().getName();
        try
        {
            // The hold is released in the finally block even when writing throws; the key is the
            // class name, so every exporter instance uses the same key.
            settings.addHold(holdKey);

            final Path exportTarget = chooseExportPath();
            // A null path means the file chooser was dismissed, which is treated as a cancel so no
            // file is written.
            if (exportTarget == null)
            {
                setCanceled(true);
            }

            if (!isCanceled())
            {
                delayWindow = DelayedWindow.create(ProcessorMessages.exportJCampDelayDialogText$, context.getWindow());

                // writeFile reports errors as false instead of throwing, so the failure branch
                // closes the delay window before opening the warning dialog.
                if (writeFile(exportTarget))
                {
                    delayWindow.close();

                    context.getStatusBar().showMessage(ProcessorMessages.exportJCampStatusBarMsg$);
                }
                else
                {
                    setCanceled(true);

                    delayWindow.close();

                    MessageDialog.showOk(context.getWindow(), ProcessorMessages.exportJCampFailureDialogText$, ProcessorMessages.exportJCampFailureDialogTitle$, MessageDialog.WARNING_ICON, true);
                }
            }
        }
        finally
        {
            settings.removeHold(holdKey);

            // On the success and failure paths this is a second close; it matters when writeFile
            // or the dialog throws.
            delayWindow.close();
        }
    }

    /* ------------------------------------- Private ----------------------------------- */

    private Path chooseExportPath()
    {
        // The suggested name is the input file's name with unsafe characters replaced by '_' and
        // its extension swapped through replaceExtension, which is given ".jdx" and the CNX type's
        // extension.
        final String sugg = FileUtils.replaceExtension(FileUtils.sanitizeFileName(FileUtils.getFileNameOrSelf(context.getProcessorSettings().getInputFile().getPath()).toString(), '_'), ".jdx", FileType.CNX.getExtension());
        final FileChooserHelper chooser = new FileChooserHelper(context.getUserDirectories(), sugg);

        chooser.setTitle(ProcessorMessages.exportJCampFileChooserTitle$);

        return chooser.chooseSaveFile(context.getWindow());
    }

    private boolean writeFile(final Path exportTarget)
    {
        checkNotNull(exportTarget);

        final SpectralAxis spc = context.getProcessorSettings().getSpectralAxis();
        checkNotNull(spc);

        final DocumentFile inputFile = context.getProcessorSettings().getInputFile();
        checkNotNull(inputFile);

        // Catching Throwable also covers IOExceptions that the @SneakyThrows methods rethrow
        // unchecked; the try-with-resources closes the writer before true or false is returned.
        try (Writer writer = Files.newBufferedWriter(exportTarget, StandardCharsets.UTF_8))
        {
            writeSpectrum(writer, spc, inputFile.getPath());
            return true;
        }
        catch (Throwable t)
        {
            Log.logThrowable(t);
            return false;
        }
    }

    @SneakyThrows
    private static void writeSpectrum(final Writer writer, final SpectralAxis spc, final Path sourceFileName)
    {
        checkNotNull(writer);
        checkNotNull(spc);

        // make sure we have intensities
        if (spc.getIntensities() == null)
        {
            // Intensities are computed only when the axis has none yet.
            spc.computeIntensities(false, true);
        }

        // get the data
        final double[] spectrum = spc.getIntensities();
        final int size = spectrum.length;
        // maxX is the frequency in Hz of point 0 and minX that of the last point, and deltaX is
        // the per-point step between them; for example 4000 Hz at point 0, 0 Hz at point 8000 and
        // 8001 points give deltaX = -0.5.
        final double maxX = spc.convert(Unit.PTS, Unit.HZ, 0d);
        final double minX = spc.convert(Unit.PTS, Unit.HZ, size - 1);
        final double deltaX = (minX - maxX) / (size - 1);
        final Range yRange = SpectrumMath.getRange(spectrum, -1, -1);
        final CalibrationEditor calibEditor = spc.getCalibrationEditor();

        // maxY is the largest absolute intensity, so dividing by yFact maps it to ±262144; for
        // example maxY = 1,000,000 gives yFact ≈ 3.815, and an intensity of 500,000 is written as
        // 131072.
        double maxY = max(abs(yRange.getMin().doubleValue()), abs(yRange.getMax().doubleValue()));

        final double yFact = maxY / 262144d; // 2^18

        // xFact is the spectral width divided by the point count, used below to turn maxX into the
        // X index that starts each data line.
        final double xFact = spc.getSpectralWidth() / size;

        final String fileName = FileUtils.stripExtension(FileUtils.getFileNameOrSelf(sourceFileName)).toString();

        writeHeaderLine(writer, "TITLE", fileName);
        writeHeaderLine(writer, "JCAMP-DX", "5.01 $$ " + BuildInfo.getFullDescription());
        writeHeaderLine(writer, "DATA TYPE", "NMR SPECTRUM");
        writeHeaderLine(writer, "DATA CLASS", "XYDATA");
        writeHeaderLine(writer, "ORIGIN", "Vendor NMR Spectrum File: " + fileName);
        writeHeaderLine(writer, "OWNER", "n/a");

        // Field flags and other important data
        writeHeaderLine(writer, ".OBSERVE FREQUENCY", spc.getObserveFrequency() + "");
        writeHeaderLine(writer, ".OBSERVE NUCLEUS", "^1H");
        writeHeaderLine(writer, "XUNITS", "HZ");
        writeHeaderLine(writer, "YUNITS", "ARBITRARY UNITS");
        writeHeaderLine(writer, "FIRSTX", maxX + "");
        writeHeaderLine(writer, "LASTX", minX + "");
        writeHeaderLine(writer, "XFACTOR", xFact + "");
        writeHeaderLine(writer, "YFACTOR", yFact + "");
        // MAXY and MINY are rounded outward from the raw, unscaled range, and FIRSTY is the raw
        // first intensity.
        writeHeaderLine(writer, "MAXY", (int) ceil(yRange.getMax().doubleValue()) + ""); // Must be an integer
        writeHeaderLine(writer, "MINY", (int) floor(yRange.getMin().doubleValue()) + "");// Must be an integer
        writeHeaderLine(writer, "FIRSTY", spectrum[0] + "");
        writeHeaderLine(writer, "DELTAX", deltaX + "");

        // Write the total points in the spectrum
        writeHeaderLine(writer, "NPOINTS", size + "");

        final Calibration calibration = calibEditor.getCalibration();
        // An external calibration has no reference name to report, so "Unknown" is written in its
        // place; firstcs is the chemical shift at the axis reference point.
        final String isExt = calibration.isExternal() ? "EXTERNAL" : "INTERNAL";
        final String refUnit = calibration.isExternal() ? "Unknown" : calibration.getReferenceName();
        final double solvReference = calibEditor.getSolventReference();
        final double firstcs = calibration.shiftAt(spc.getReferencePoint());

        writeHeaderLine(writer, ".SOLVENT REFERENCE", solvReference + "");

        // The below keyword is user defined, so that we can tack on an extra info to the file
        // Tuple order: reference type, reference name, solvent reference, first chemical shift
        final String refStr = "(" + isExt + ", " + refUnit + ", " + solvReference + ", " + firstcs + ")";

        writeHeaderLine(writer, ".SHIFT REFERENCE", refStr);

        // (X++(Y..Y)) declares that each data line starts with an X value followed by Y values for
        // consecutive points.
        writeHeaderLine(writer, "XYDATA", "(X++(Y..Y))");

        // each value is written with a leading space
        final char A_SPACE = ' ';

        // Write X and Y values
        final double off = maxX / xFact;
        // Truncating maxX / xFact gives the index of the first point; each line's leading X is
        // firstX minus the index of its first value, e.g. with firstX = 8000 a line starting at
        // point 10 begins "7990".
        final int firstX = (int) off;

        // Lines are kept shorter than 80 characters, each one starting with its X index

        final int maxLineLength = 80;

        // Only one line is built at a time; the buffer is emptied after each flush.
        final StringBuffer buffer = new StringBuffer(maxLineLength);

        for (int idx = 0; idx < spectrum.length; idx++)
        {
            if (buffer.length() == 0)
            {
                // An empty buffer means a new line, so its X index is written before any value.
                buffer.append(((Integer) (firstX - idx)).toString());
            }

            // fetch value
            String val = (int) (spectrum[idx] / yFact) + "";

            if (val.charAt(0) != A_SPACE)
            {
                // Integer strings never start with a space, so every value gets one here, giving "
                // 131072" or " -42" as separators.
                val = A_SPACE + val;
            }

            // check length
            final int baseLen = buffer.length() + val.length();

            // The length includes the CRLF, so a written line, terminator included, stays under 80
            // characters.
            final int fullLen = baseLen + "\r\n".length();

            if (fullLen >= maxLineLength)
            {
                // flush the full line and write this value again on the next one
                buffer.append("\r\n");
                writer.write(buffer.toString());
                buffer.setLength(0);
                // Decrementing idx makes the loop revisit the same value, which then starts the
                // next line right after its X index.
                idx--;
            }
            else
            {
                buffer.append(val);
            }
        }
        // Writes the last, partly filled line, if any.
        if (buffer.length() != 0)
        {
            buffer.append("\r\n");
            writer.write(buffer.toString());
        }

        // Write the last line of the file
        writeHeaderLine(writer, "END", "");
    }

    @SneakyThrows
    private static void writeHeaderLine(final Writer writer, final String appName, final String appVal)
    {
        // The label must be non-blank and the value non-null; an empty value, as used for END,
        // yields "##END= ".
        checkArgument(!StringUtils2.isBlank(appName));
        checkNotNull(appVal);
        checkNotNull(writer);

        // Note: each header line is characterized by a line of data which starts with the “##” label
        writer.write("##");
        // Labels are upper-cased, so callers may pass them in any case.
        writer.write(appName.toUpperCase());
        writer.write('=');
        writer.write(' ');
        writer.write(appVal);
        // CRLF line ends match the data lines written by writeSpectrum.
        writer.write("\r\n");
    }
}
