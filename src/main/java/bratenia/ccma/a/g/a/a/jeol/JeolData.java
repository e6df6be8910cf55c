package bratenia.ccma.a.g.a.a.jeol;

import bratenia.ccma.common.ComplexArrays;
import bratenia.ccma.conversion.ConverterMessages;
import bratenia.ccma.common.SpectrumMath;
import bratenia.ccma.conversion.view.ConversionFormat;
import bratenia.ccma.conversion.view.ConversionOptionsView;
import bratenia.ccma.conversion.view.Spectrum;
import bratenia.ccma.effect.Phasing;
import bratenia.utils.events.FxThreads;
import bratenia.utils.files.FileUtils;
import bratenia.utils.log.Log;
import bratenia.utils.math.ArrayStats;
import bratenia.utils.math.DataPoint;
import bratenia.utils.range.Range;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a JEOL delta (JDF) file into a spectrum.
 */
public final class JeolData extends Spectrum {

    // ////////////////////
    // FIELDS
    // ////////////////////

    /** Timestamp on data */
    private long timestamp = -1;

    /** Array of data */
    private DataPoint[] data = null;

    /** Raw relaxation delay in seconds */
    private double relaxationDelay = -1;

    /** Observe frequency in Hz */
    private double observeFrequency = -1;

    /** Actual number of transients */
    private int scans = -1;

    /** Name of experiment given by user */
    private String experimentName = DEFAULT_EXPERIMENT_NAME;

    /** Spectral width in Hz */
    private double spectralWidth = -1;

    /** Temperature in Kelvin */
    private double temperature = -1;

    /** Description; never set, so the default description is used. */
    private String description = "";

    /** Whether or not this is a FID */
    private boolean isFid = true;

    /** Whether or not spectrum is digitally filtered */
    private boolean digitallyFiltered = false;

    /** Filter status string */
    private String filterStatus = null;

    /** Array of filter orders */
    private int[] filterOrders = null;

    /** Array of filter factors */
    private int[] filterFactors = null;

    /** Upper bound of data */
    private double upperBound = Double.MAX_VALUE;

    // ////////////////////
    // STATIC METHODS
    // ////////////////////

    /**
     * Converts the JEOL datafile to a Spectrum object.
     * <p>
     * @param jeolFilePath - path to JEOL file.
     * @return Spectrum object.
     */
    public static final Spectrum createFromPath(Path jeolFilePath) {
        Spectrum returnSpectrum = null;

        try {
            // Any failure, including runtime exceptions and errors from parsing, is logged and
            // yields null. A file that reads but fails validation still returns an object, with
            // null data.
            returnSpectrum = new JeolData(jeolFilePath);
        } catch (Throwable e) {
            Log.logThrowable(e);
        }
        return returnSpectrum;
    }

    /**
     * Tests whether the path is an existing file with a JEOL JDF extension.
     * @param filePath - path to test.
     * @return true if path points to a JEOL JDF file otherwise false.
     */
    public static final boolean isJeolFile(final Path filePath) {

        boolean isJeolFile = false;

        // Null checking
        if (filePath == null || !Files.exists(filePath) || Files.isDirectory(filePath)) {
            return isJeolFile;
        }

        // The extension check is case-sensitive and depends on getExtension including the dot.
        if (FileUtils.getExtension(filePath).equals(".jdf")) {
            isJeolFile = true;
        }

        return isJeolFile;
    }

    /**
     * Method for providing specific conversion options used by view for JEOL FID data.
     * @return specific FID conversion options view.
     */
    public final static ConversionOptionsView createFidOptionsView() {
        return new FidOptionsView();
    }

    /**
     * Method for providing specific conversion options used by view for JEOL Processed data.
     * @return specific Processed conversion options view.
     */
    public final static ConversionOptionsView createProcessedOptionsView() {
        return new ProcessedOptionsView();
    }

    /**
     * Detects data type from the given JEOL file.
     * @param filePath - location of JEOL (JDF) file.
     * @return ConversionFormat.
     */
    public final static ConversionFormat detectDataType(Path filePath) {
        // Disables FxThreads before reading, and it is never re-enabled here.
        FxThreads.setEnabled(false);
        ConversionFormat dataType = null;
        JeolFileReader reader = new JeolFileReader();
        try (FileChannel fileChannel = FileChannel.open(filePath, StandardOpenOption.READ)) {
            JeolHeader header = reader.readHeader(fileChannel);
            if (header != null) {
                int axis = findSuitableAxis(header);
                if (axis != -1) {
                    JeolDimension dim = header.getDimension(axis);
                    if (dim != null) {
                        // These are the same codes that findSuitableAxis accepts. Any other code
                        // leaves the result null.
                        if (dim.getCode() == 28) {
                            dataType = ConversionFormat.JEOL_FID;
                        } else if (dim.getCode() == 13) {
                            dataType = ConversionFormat.JEOL_PROC;
                        } else if (dim.getCode() == 26) {
                            dataType = ConversionFormat.JEOL_PROC;
                        }
                    }
                }
            }
        } catch (IOException e) {
            Log.log("JEOL header problem", e);
        }
        return dataType;
    }

    // ////////////////////
    // CONSTRUCTOR
    // ////////////////////

    /**
     * Constructor for a JEOL spectrum/FID.
     *
     * @param filePath - path to file.
     */
    private JeolData(Path filePath) {

        // Precondition tests
        Preconditions.checkNotNull(filePath);
        JeolFileReader reader = new JeolFileReader();

        try (FileChannel fileChannel = FileChannel.open(filePath, StandardOpenOption.READ)) {
            JeolHeader header = reader.readHeader(fileChannel);
            if (header != null) {
                JeolParamBlock paramBlock = reader.readParamBlock(fileChannel, header);
                if (paramBlock != null) {
                    loadSpectrum(fileChannel, header, paramBlock);
                }
            }
        } catch (IOException e) {
            Log.log("ERROR: JEOLData creation", e);
        }
    }

    // ////////////////////
    // PRIVATE METHODS
    // ////////////////////

    /**
     * Inspects the header and attempts to find the "most suitable" axis.
     *
     * For now we just use the first one we find
     *
     * @param header - header to search.
     * @return axis index
     */
    private final static int findSuitableAxis(JeolHeader header) {
        int index = -1;

        // TODO: Handle FID/SPEC case, select proper axis in file...

        int[] ordering = header.getAxisIndices();
        assert (ordering != null);

        // Active flags are tested from index 7 downward while the ordering is read upward, so the
        // first match in that order is chosen.
        for (int i = 0; i < 8 && index == -1; i++) {
            if (header.isAxisActive(7 - i)) {

                // Dimension
                int axis = ordering[i] - 1;

                JeolAxisType axisType = header.getAxisType(axis);
                JeolDimension dim = header.getDimension(axis);

                // FID
                if (28 == dim.getCode()) {
                    if (JeolAxisType.COMPLEX == axisType) {
                        index = axis;
                    } else {
                        Log.log("Unsupported axis type " + axisType);
                    }
                }
                // Process (Hz)
                else if (13 == dim.getCode()) {
                    if (JeolAxisType.REAL == axisType || JeolAxisType.COMPLEX == axisType) {
                        index = axis;
                    } else {
                        Log.log("Unsupported axis type " + axisType);
                    }
                }

                // Process (ppm)
                else if (26 == dim.getCode()) {
                    if (JeolAxisType.REAL == axisType || JeolAxisType.COMPLEX == axisType) {
                        index = axis;
                    } else {
                        Log.log("Unsupported axis type " + axisType);
                    }
                }
            }
        }
        return index;
    }

    /**
     * Gets the timestamp for this spectrum.
     * @return time in milliseconds.
     */
    @Override
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Gets the data.
     * @return collected data.
     */
    @Override
    public DataPoint[] getTimeDomainPoints() {
        return data;
    }

    /**
     * Gets the relaxation delay.
     * @return seconds.
     */
    @Override
    public double getFirstDelay() {
        return relaxationDelay;
    }

    /**
     * Gets the annotations. There aren't any.
     * @return empty list.
     */
    @Override
    public List getEffects() {
        // A new list on each call, so callers cannot change shared state.
        return new ArrayList();
    }

    /**
     * Gets the observe frequency.
     * @return frequency in Hertz.
     */
    @Override
    public double getFrequency() {
        return observeFrequency;
    }

    /**
     * Gets the number of scans.
     * @return integer.
     */
    @Override
    public int getTransients() {
        return scans;
    }

    /**
     * Gets the experiment name.
     * @return string.
     */
    @Override
    public String getName() {
        return experimentName;
    }

    /**
     * Gets the spectral width.
     * @return spectral width in Hertz.
     */
    @Override
    public double getSpectralWidth() {
        return spectralWidth;
    }

    /**
     * Gets the data description.
     * @return string.
     */
    @Override
    public String getComment() {

        // The description is never set, so this always returns the default message.
        if (0 == description.length()) {
            return ConverterMessages.jeolDataDefaultDescription$;
        }

        return description;
    }

    /**
     * Gets the upper bound
     * @return double
     */
    @Override
    public double getZeroHzRatio() {
        return upperBound;
    }

    /**
     * Gets the temperature.
     * @return Kelvin.
     */
    @Override
    public double getTemperature() {
        return temperature;
    }

    /**
     * Whether or not the data is FID data.
     * @return true if FID otherwise false.
     */
    @Override
    public boolean isComplex() {
        return isFid;
    }

    /***
     * Loads a spectrum from the header/parameterblock into this class.
     *
     * @param fileChannel - JEOL data stream.
     * @param header - file header.
     * @param paramBlock - parameter block.
     * @return true if valid else false
     */
    private final boolean loadSpectrum(FileChannel fileChannel, JeolHeader header,
            JeolParamBlock paramBlock) {

        // We have to wait until the end of this function to discover if something went wrong. This
        // flag is like an exception.
        
        boolean success = true;

        // Is this a valid 1D JEOL file?
        if (!header.isValid()) {
            success = false;
        }

        // Only support for 1D file now.
        if (header.getDimensionality() != JeolDimensionality.ONE_D) {
            Log.log("Does not contain 1D data");
            // Each check after a failure is skipped through the flag, so only the first problem
            // found is usually logged.
            success = false;
        }

        // Only support 32 and 64-bit data.
        if (success) {
            if (header.getDataType() == JeolDataType.BIT32
                    || header.getDataType() == JeolDataType.BIT64) {
                Log.log("Data type is " + header.getDataType());
            } else {
                Log.log("Does not contain 32 or 64 bit data");
                success = false;
            }
        }

        // OK, now we have to find an axis we can read from in the file, But only if we are
        // still "valid".
        if (success) {
            int axisIndex = findSuitableAxis(header);
            if (axisIndex == -1) {
                Log.log("Can't find suitable axis.");
                success = false;
            }

            // Get the metadata we need.
            if (success) {
                this.observeFrequency = header.getObserveFrequency(axisIndex);

                // Get timestamp
                this.timestamp = header.getDate().getTime();

                JeolDimension dimension = header.getDimension(axisIndex);

                if (dimension.getCode() == 28) {
                    Log.log("File contains FID data.");
                    this.isFid = true;
                } else if (dimension.getCode() == 13) {
                    Log.log("File contains processed data (Hz).");
                    this.isFid = false;
                } else if (dimension.getCode() == 26) {
                    Log.log("File contains processed data (ppm).");
                    this.isFid = false;
                } else {
                    Log.log("Can't import axis units " + dimension);
                    success = false;
                }
            }

            // Spectral width
            if (success) {
                this.spectralWidth = computeSpectralWidth(header, axisIndex);
                if (this.spectralWidth == -1) {
                    success = false;
                }
            }

            // Upper bounds
            if (success) {
                double bound = header.getUpperBound(axisIndex);

                // A non-zero bound inside the range around zero is kept, shifted up by 0.5.
                if (bound != 0.0) {

                    Range boundRange = new Range(-0.5, 0.5);
                    if (boundRange.contains(bound)) {
                        this.upperBound = bound + 0.5;
                    }
                }
            }

            // Get data points.
            if (success) {
                this.data = readData(fileChannel, header, axisIndex);
                if (this.data == null) {
                    success = false;
                }
            }
        }

        // Get parameters. It's a maybe some of them are unreadable. But we strive
        // to read as much as possible.
        if (success) {
            // Parameters are read after the data because digital-filter compensation replaces
            // this.data.
            readParameters(fileChannel, header, paramBlock);
        }

        // Enforce power 2 (zero fill if necessary).
        if (data == null) {
            success = false;
        } else {
            int len = data.length;
            // Pads with zeros, so 3000 points become 4096 with the original points first.
            if (!ArrayStats.isPowerOfTwo(len)) {
                int powSize = ArrayStats.nextPowerOfTwo(len);
                DataPoint[] newData = new DataPoint[powSize];
                for (int i = 0; i < powSize; i++) {
                    if (i < len) {
                        newData[i] = data[i];
                    } else {
                        newData[i] = DataPoint.ZERO;
                    }
                }
                this.data = newData;
                Log.log("Zero-filling JEOL FID from " + len + " to " + powSize);
            }
        }

        return success;
    }

    /**
     * Reads information from the parameter block. Note: This method can throw.
     *
     * @param fileChannel - JEOL file data stream.
     * @param header - JEOL file header.
     * @param paramBlock - JEOL file parameter block.
     */
    private final void readParameters(FileChannel fileChannel, JeolHeader header,
            JeolParamBlock paramBlock) {

        // Preconditions
        Preconditions.checkNotNull(paramBlock);
        Preconditions.checkNotNull(fileChannel);
        Preconditions.checkNotNull(header);

        parseParameters(fileChannel, header, paramBlock);
    }

    /**
     * Reads the data points from the stream. Note: This method can throw if it encounters
     * problems.
     *
     * Pre-condition: data block offset is valid
     * <p>
     * @param fileChannel - JEOL file data stream.
     * @param header - JEOL file header.
     * @param axisIndex - selected axis index.
     * @return points array.
     */
    private final DataPoint[] readData(FileChannel fileChannel, JeolHeader header, int axisIndex) {

        // Preconditions
        Preconditions.checkNotNull(header);
        Preconditions.checkNotNull(fileChannel);

        long startOffset = header.getDataOffset();

        // First, find start offset
        long offset = 0;
        // Skips the data of every axis before the selected one: REAL axes occupy count values and
        // COMPLEX axes occupy twice that.
        for (int i = 0; i < axisIndex; i++) {

            JeolAxisType axisType = header.getAxisType(i);
            long pointCount = header.getPointCount(i);

            // Add to offset
            if (axisType == JeolAxisType.REAL) {
                offset += pointCount;
            } else if (axisType == JeolAxisType.COMPLEX) {
                offset += pointCount * 2;
            }
        }
        // Convert to bytes
        offset = startOffset + offset * 8; // 8 bytes per double

        JeolAxisType axisType = header.getAxisType(axisIndex);

        // Point count
        int pointCount = (int) header.getPointCount(axisIndex);

        DataPoint[] points = null;
        double[] reals = readDoubles(fileChannel, offset, pointCount, header.getByteOrder());
        if (reals != null) {
            if (axisType == JeolAxisType.COMPLEX) {

                // FID
                if (isFid) {
                    // Imaginary values follow directly after all the real values of the axis.
                    double[] imaginaries = readDoubles(fileChannel, offset + pointCount * 8,
                            pointCount, header.getByteOrder());
                    if (imaginaries != null) {
                        points = new DataPoint[pointCount];
                        for (int i = 0; i < pointCount; i++) {
                            // A reversed axis is stored as the complex conjugate, so the imaginary
                            // part is negated.
                            if (header.isReversed(axisIndex)) {
                                points[i] =
                                        new DataPoint(reals[i], -imaginaries[i]);
                            } else {
                                points[i] = new DataPoint(reals[i], imaginaries[i]);
                            }
                        }
                    }
                } else {

                    // Processed (complex)
                    reals = normalizeSpectrum(reals);
                    points = ComplexArrays.fromReals(reals);
                }
            } else if (axisType == JeolAxisType.REAL) {

                // Relies on the unit check in loadSpectrum having already set isFid to false for
                // non-FID codes.
                assert (isFid == false);

                // Processed (real)
                reals = normalizeSpectrum(reals);
                points = ComplexArrays.fromReals(reals);
            }
        }
        return points;
    }

    /**
     * Normalizes the value of a spectrum into a new array, leaving the input unchanged.
     *
     * @param array - array of spectral points in [-inf, inf] range.
     * @return copied array, scaled to a maximum magnitude of 10000 if it was larger, and resized
     *         to a power of two.
     */
    private final double[] normalizeSpectrum(double[] array) {

        if (array == null) {
            throw new IllegalArgumentException();
        }
        final int SIZE = array.length;
        double maxValue = .0;
        double[] norm = new double[SIZE];

        // find max value
        for (int i = 0; i < SIZE; i++) {
            maxValue = Math.max(maxValue, Math.abs(array[i]));
        }
        
        // Only spectra whose largest magnitude exceeds 10000 are scaled; smaller ones are copied
        // unchanged. Example: a peak of 50000 scales every value by 0.2.
        if (maxValue > 10000.0) {
            Log.log("Spectrum values are fairly large, scaling to 10000.0");
            double scaleFactor = 10000.0 / maxValue;
            for (int i = 0; i < SIZE; i++) {
                norm[i] = array[i] * scaleFactor;
            }
        } else {
            for (int i = 0; i < SIZE; i++) {
                norm[i] = array[i];
            }
        }
        
        // enforce 2^n
        if (!ArrayStats.isPowerOfTwo(norm.length)) {
            int newSize = ArrayStats.nextPowerOfTwo(norm.length);
            Log.log("Got " + norm.length + " spectrum points, resizing to " + newSize);
            // Processed data is resampled to the next power of two rather than padded, so values
            // are interpolated and the last point is not followed by zeros.
            norm = SpectrumMath.resample(norm, newSize);
        }

        return norm;
    }

    /**
     * Reads target amount of doubles from the file channel starting at offset. Note: this method
     * can throw. Uses (MBB) to read.
     *
     * @param fileChannel - JEOL file data stream.
     * @param offset - start location in file.
     * @param count - number of doubles to read.
     * @param order - endianness byte order.
     * @return array of points.
     */
    private final double[] readDoubles(FileChannel fileChannel, long offset, int count,
            ByteOrder order) {

        // Preconditions
        Preconditions.checkNotNull(fileChannel);
        Preconditions.checkNotNull(order);
        Preconditions.checkArgument(offset >= 0);
        Preconditions.checkArgument(count >= 0);

        MappedByteBuffer bb;
        double[] array = new double[count];

        try {
            // The mapping length is an int product, so counts above about 268 million overflow it.
            // Reading past the file end makes map grow the file or fail, depending on the
            // platform.
            bb = fileChannel.map(FileChannel.MapMode.READ_ONLY, offset, 8 * count); // 8 bytes per
            // double
            bb.order(order);
            for (int i = 0; i < count; i++) {
                array[i] = bb.getDouble();
            }
        } catch (IOException e) {
            Log.log("Reading doubles for JEOL", e);
            array = null;
        }

        return array;
    }

    /**
     * Computes the spectral width (Hz). For FID data the sweep low value is expected to be
     * greater than the sweep high value.
     *
     * @param header - JEOL file header.
     * @param axisIndex - axis to read.
     * @return spectral width in Hertz.
     */
    private final double computeSpectralWidth(JeolHeader header, int axisIndex) {

        double spectralWidth = -1.0;

        JeolAxisType axisType = header.getAxisType(axisIndex);
        int rangeCode = header.getRangeCode(axisIndex);
        JeolDimension dimension = header.getDimension(axisIndex);

        // Only range code 0 is supported
        if (rangeCode != 0) {
            Log.log("Unsupported ranged code " + rangeCode);

        // FID
        } else if (dimension.getCode() == 28) {

            if (axisType == JeolAxisType.COMPLEX) {

                // The dimension exponent is a power of ten applied to the raw sweep values, for
                // example -3 turning milliseconds into seconds.
                double exp = Math.pow(10.0, dimension.getExponent());
                double sw1 = header.getSweepHigh(axisIndex) * exp;
                double sw0 = header.getSweepLow(axisIndex) * exp;

                // Assert to see actual values
                assert (sw0 > sw1);

                long p0 = header.getFirstPoint(axisIndex);
                long p1 = header.getLastPoint(axisIndex);
                long fsize = p1 - p0 + 1;
                // The FID width is the point count divided by the acquisition time in seconds.
                // Example: 16384 points over 1.6384 s give 10000 Hz.
                spectralWidth = fsize / (sw0 - sw1);

                Log.log("np = " + fsize + ", at = " + (sw0 - sw1));

            } else {
                Log.log("Unexpected axis type " + axisType);
            }

        // Process (Hz)
        } else if (dimension.getCode() == 13) {

            if (axisType == JeolAxisType.REAL || axisType == JeolAxisType.COMPLEX) {

                double exp = Math.pow(10.0, dimension.getExponent());

                double sw1 = header.getSweepHigh(axisIndex) * exp;
                double sw0 = header.getSweepLow(axisIndex) * exp;

                double dw = sw1 - sw0;
                assert (dw > 0);

                long p0 = header.getFirstPoint(axisIndex);
                long p1 = header.getLastPoint(axisIndex);

                long fsize = p1 - p0 + 1;
                long np = header.getPointCount(axisIndex);
                assert (fsize > 0);
                // The width is scaled from the stored sub-range to the full point count. Example:
                // 5000 Hz over points 0..4095 of 8192 gives 10000 Hz.
                spectralWidth = dw * ((double) np / fsize);
            } else {
                Log.log("Unexpected axis type " + axisType);
            }

        // Process (ppm)
        } else if (dimension.getCode() == 26) {

            if (axisType == JeolAxisType.REAL || axisType == JeolAxisType.COMPLEX) {

                double exp = Math.pow(10.0, dimension.getExponent());

                double sw1 = header.getSweepHigh(axisIndex) * exp;
                double sw0 = header.getSweepLow(axisIndex) * exp;

                double dw = sw1 - sw0;
                assert (dw > 0);

                long p0 = header.getFirstPoint(axisIndex);
                long p1 = header.getLastPoint(axisIndex);

                long fsize = p1 - p0 + 1;
                assert (fsize > 0);
                long np = header.getPointCount(axisIndex);

                double freqFactor = (double) np / fsize;
                double freq = header.getObserveFrequency(axisIndex);
                // The ppm range is converted to Hz with the observe frequency, for example 12 ppm
                // * 600 MHz = 7200 Hz, then scaled to the full point count.
                spectralWidth = dw * freq * freqFactor;

            } else {
                Log.log("Unexpected axis type " + axisType);
            }
        }
        return spectralWidth;
    }

    /**
     * Parses the parameter block for parameters we care about.
     *
     * @param fileChannel - JEOL file data stream.
     * @param header - JEOL file header.
     * @param paramBlock - JEOL file parameter block.
     */
    private final void parseParameters(FileChannel fileChannel, JeolHeader header,
            JeolParamBlock paramBlock) {

        // Preconditions
        Preconditions.checkNotNull(fileChannel);
        Preconditions.checkNotNull(paramBlock);
        Preconditions.checkNotNull(header);

        JeolFileReader reader = new JeolFileReader();
        long numParams = paramBlock.getParamCount();
        Log.log("Number of params = " + numParams);

        // Parameters are read by index in file order, and a later duplicate name overwrites an
        // earlier value.
        for (long i = 0; i < numParams; i++) {
            JeolParameter param = reader.readParameter(fileChannel, header, paramBlock, i);
            String name = param.getName().trim();

            // Get experiment name
            if (name.equalsIgnoreCase("EXPERIMENT")) {
                assert (param.getType() == 0);
                // Only type 0 is handled as a string. The cast fails on any other type, and
                // assertions are off by default.
                this.experimentName = ((String) param.getValue()).trim();

            } // Get temperature (K)
            else if (name.equalsIgnoreCase("TEMP_GET")) {
                parseTemperature(param);

            } // Get scans
            else if (name.equalsIgnoreCase("SCANS")) {
                parseScans(param);

            } // Get delay
            else if (name.equalsIgnoreCase("relaxation_delay")) {
                parseDelay(param);

            }
            // Check if spectrum is digitally filtered.
            else if (name.equalsIgnoreCase("DIGITAL_FILTER")) {
                parseFilteredFlag(param);

            } // status
            else if (name.equalsIgnoreCase("DIGITAL_FILTER_STATUS")) {
                assert (param.getType() == 0);
                this.filterStatus = ((String) param.getValue()).trim();

            } // orders
            else if (name.equalsIgnoreCase("ORDERS")) {
                parseFilterOrders(param);

            } // filters
            else if (name.equalsIgnoreCase("FACTORS")) {
                parseFilterFactors(param);
            }
        }

        // Compensation runs only for FID data whose filter flag was "TRUE" and that had a status
        // parameter. It reads the orders and factors arrays, which stay null if those parameters
        // were absent.
        if (digitallyFiltered && isFid && filterStatus != null) {
            compensateDigitalFilter();
        }
    }

    /**
     * Parses the temperature parameter.
     *
     * @param param - JEOL parameter.
     */
    private final void parseTemperature(JeolParameter param) {

        JeolDimension dimension = param.getDimension(0);
        int dataType = param.getType();
        double exp = Math.pow(10.0, dimension.getExponent());

        // Kelvin
        if (dimension.getCode() == 14) {
            if (dataType == 2) {
                this.temperature = (double) param.getValue() * exp;
            } else if (dataType == 1) {
                int tmp = (int) param.getValue();
                this.temperature = tmp * exp;
            } else {
                Log.log("Unrecognized temperature value type " + dataType);
            }
        }
        // Celsius
        else if (dimension.getCode() == 4) {
            if (dataType == 2) {
                this.temperature = (double) param.getValue() * exp + 273.15;
            } else if (dataType == 1) {
                int tmp = (int) param.getValue();
                this.temperature = tmp * exp + 273.15;
            } else {
                Log.log("Unrecognized temperature value type " + dataType);
            }
        }
        // Invalid value
        else {
            Log.log("Unrecognized temperature unit " + dimension);
        }
    }

    /**
     * Parses the number of scans parameter.
     *
     * @param param - JEOL parameter.
     */
    private final void parseScans(JeolParameter param) {
        JeolDimension dim = param.getDimension(0);
        assert (dim.getExponent() == 0);
        if (param.getType() == 2) {
            double tmp = (double) param.getValue();
            this.scans = (int) Math.round(tmp);
        } else if (param.getType() == 1) {
            this.scans = (int) param.getValue();
        } else {
            Log.log("Unrecognized number of transients type " + param.getType());
        }
    }

    /**
     * Parses the relaxation delay parameter.
     *
     * @param param - JEOL parameter.
     */
    private final void parseDelay(JeolParameter param) {
        JeolDimension dim = param.getDimension(0);

        assert (dim.getCode() == 28); // time

        assert (dim.getExponent() == 0);
        if (param.getType() == 2) {
            this.relaxationDelay = (double) param.getValue();
        } else if (param.getType() == 1) {
            this.relaxationDelay = (int) param.getValue();
        } else {
            Log.log("Unrecognized delay type " + param.getType());
        }
    }

    /**
     * Parses the digital filter parameter.
     *
     * @param param - JEOL parameter.
     */
    private final void parseFilteredFlag(JeolParameter param) {
        assert (param.getType() == 0);
        String str = ((String) param.getValue()).trim();

        if ("TRUE".equalsIgnoreCase(str)) {
            this.digitallyFiltered = true;
        } else if ("FALSE".equalsIgnoreCase(str)) {
            this.digitallyFiltered = false;
        } else {
            Log.log("Unrecognized filtered string " + str);
        }
    }

    /**
     * Parses the digital filter orders parameter.
     *
     * @param param - JEOL parameter.
     */
    private final void parseFilterOrders(JeolParameter param) {
        assert (param.getType() == 0);
        String str = ((String) param.getValue()).trim();
        assert (str != null);

        // Splitting on runs of spaces after trim gives one entry per number. An empty string gives
        // one empty part, which stays 0.
        String[] parts = str.split(" +");

        if (parts.length > 0) {
            this.filterOrders = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].length() != 0) {
                    this.filterOrders[i] = Integer.parseInt(parts[i]);
                }
            }
        } else {
            Log.log("Empty orders!");
        }
    }

    /**
     * Parses the digital filter factors parameter.
     *
     * @param param - JEOL parameter.
     */
    private final void parseFilterFactors(JeolParameter param) {
        assert (param.getType() == 0);
        String str = ((String) param.getValue()).trim();
        assert (str != null);

        // Uses the same parsing as the orders; a non-numeric token throws NumberFormatException
        // out of loading.
        String[] parts = str.split(" +");

        if (parts.length > 0) {
            this.filterFactors = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].length() != 0) {
                    this.filterFactors[i] = Integer.parseInt(parts[i]);
                }
            }
        } else {
            Log.log("Empty filters!");
        }
    }

    /**
     * Computes the equivalent shift and applies the phase operator to the FID for digital filter
     * compensation.
     */
    private final void compensateDigitalFilter() {

        Log.log("Digitally filtered:");

        StringBuffer sb = new StringBuffer();
        sb.append("   Filter orders = { ");
        for (int k : this.filterOrders) {
            sb.append(k + " ");
        }
        sb.append("}");
        Log.log(sb.toString());

        sb = new StringBuffer();
        sb.append("   Filter factors = { ");
        for (int k : this.filterFactors) {
            sb.append(k + " ");
        }
        sb.append("}");
        Log.log(sb.toString());

        // "Best guess" for zero filling
        boolean zeroFilling = false; // Default assumption
        // An upper-case "P" is taken to mean zero filling and a lower-case "p" to mean none. The
        // upper-case test comes first, so a status holding both counts as zero filled.
        if (filterStatus.contains("P")) {
            zeroFilling = true;
        } else if (filterStatus.contains("p")) {
            zeroFilling = false;
        }
        // Unsure
        else {
            // Any other status discards the data, and the later checks in loadSpectrum then report
            // failure.
            data = null;
            Log.log("Bad status string (" + filterStatus + ")");
        }

        // Unfilter if possible
        if (data != null) {
            // Zero-filled data must already have a power-of-two length; otherwise the data is
            // dropped rather than compensated.
            if (zeroFilling && !ArrayStats.isPowerOfTwo(data.length)) {
                Log.log("Expected FID size to be power of 2");
                data = null;
            } else {
                // Enforce zero filling to next power of 2
                if (!ArrayStats.isPowerOfTwo(data.length)) {
                    int newSize = ArrayStats.nextPowerOfTwo(data.length);
                    Log.log("Needed to zero-fill JEOL FID to " + newSize);
                    DataPoint[] recover = new DataPoint[newSize];
                    for (int i = 0; i < newSize; i++) {
                        if (i < data.length) {
                            recover[i] = data[i];
                        } else {
                            recover[i] = DataPoint.ZERO;
                        }
                    }
                    this.data = recover;
                }
                applyFilterCompensation(zeroFilling, this.filterOrders, this.filterFactors, data);
            }
        }
    }

    /**
     * Applies the actual filter compensation from aquisition software.
     *
     * @param zeroFilling - whether or not the spectrum was zero-filled before filtering.
     * @param filterOrders - JEOL spectrum filter "orders".
     * @param filterFactors - JEOL spectrum filter "factors".
     * @param spectrum - spectrum points to compensate.
     */
    private final void applyFilterCompensation(final boolean zeroFilling,
            final int[] filterOrders, final int[] filterFactors, final DataPoint[] spectrum) {

        if (filterOrders == null || filterFactors == null || spectrum == null) {
            throw new IllegalArgumentException();
        }
        // Sanity check
        if (filterOrders.length == 0 || filterFactors.length == 0) {
            throw new IllegalArgumentException("orders/factors can't be empty");
        }
        // filterOrders[0] is the stage count and the loops below read factors up to that index, so
        // both arrays must hold at least that many entries.
        if (!(filterOrders[0] <= filterOrders.length)
                || !(filterOrders[0] <= filterFactors.length)) {
            throw new IllegalArgumentException("not enough orders/factors");
        }

        // Computation of points to shift
        double ptShift = 0.0;
        double div;
        for (int i = 0; i < filterOrders[0]; i++) {
            div = 1.0;
            for (int j = i; j < filterOrders[0]; j++) {
                div *= filterFactors[j];
            }
            // Sums (order[i+1] - 1) divided by the product of factors i..order[0]-1, so later
            // stages weigh more. Example: orders {2, 3, 5}, factors {4, 2} give (3-1)/8 + (5-1)/2
            // = 2.25 points. Reads filterOrders[order[0]], which the check above does not bound.
            ptShift += (filterOrders[i + 1] - 1) / div;
        }

        // Now, let's apply the phase operator to the spectrum.
        ptShift /= 2;

        // Unfilter (might have to zero fill or not)
        if (zeroFilling) {
            Log.log("Unapplying shift to accomodate zero filling later");
            ComplexArrays.applyShift(spectrum, -ptShift);
        }

        // Start phasing. NOTE: Ensure we zero fill (1 or more NULL points)
        int zeroFill = ArrayStats.nextPowerOfTwo(spectrum.length + 1);
        assert (ArrayStats.isPowerOfTwo(zeroFill));

        DataPoint[] arr = new DataPoint[zeroFill];
        for (int i = 0; i < zeroFill; i++) {
            if (i < spectrum.length) {
                arr[i] = spectrum[i];
            } else {
                arr[i] = DataPoint.ZERO;
            }
        }

        // The first-order phase is 2 pi times the halved shift in points; zero-order phase is 0.
        double phRightRadians = 2 * ptShift * Math.PI;
        Log.log("Compensating for digital filter using " + phRightRadians + " radians");

        // Split real & imag components
        double[] real = new double[arr.length];
        double[] imag = new double[arr.length];
        ComplexArrays.splitComponents(arr, true, real, imag);

        Phasing ops = new Phasing(0, phRightRadians);

        double[] tmp = new double[real.length];
        ComplexArrays.applyPhase(ops, real, imag, tmp);
        arr = null;

        arr = ComplexArrays.fromReals(tmp);
        tmp = null;

        // Copy back in
        for (int i = 0; i < spectrum.length; i++) {
            spectrum[i] = arr[i];
        }
        arr = null;
    }

}
