package bratenia.ccma.converter.jcamp;

import bratenia.ccma.effect.Phasing;
import bratenia.ccma.common.ComplexArrays;
import bratenia.ccma.conversion.view.ConversionFormat;
import bratenia.ccma.conversion.view.ConversionOptionsView;
import bratenia.ccma.conversion.view.Spectrum;
import bratenia.ccma.a.g.a.a.bruker1r.BrukerDigitalFilter;
import bratenia.utils.DateParser;
import bratenia.utils.events.FxThreads;
import bratenia.utils.files.FileUtils;
import bratenia.utils.log.Log;
import bratenia.utils.math.DataPoint;
import bratenia.utils.numeric.DataPointArrays;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

/**
 * Parses and imports JCAMP-DX files.
 */
public final class JcampSpectrum extends Spectrum {
    /**
     * Both unset markers are null, so comparing a field with == or != against them is a null
     * check. The Double fields use UNSET_DOUBLE so that parseDouble can hand back null for a
     * missing value.
     */
    private static final String UNSET_STRING = null;
    private static final Double UNSET_DOUBLE = null;

    /**
     * NEW_LDR means the current line starts a "KEY = VALUE" label, and IN_LDR means it continues
     * the previous label's value. ERROR is entered once any check fails, after which parseLine
     * ignores every later line.
     */
    private enum ParseState {
        NEW_LDR, IN_LDR, ERROR
    };

    /**
     * dispatchKeyValue reads this to tell the first line of XYDATA or DATA TABLE, which carries
     * the format descriptor, from the data lines that follow it.
     */
    private ParseState state = ParseState.NEW_LDR;

    /**
     * Observe frequency from .OBSERVEFREQUENCY, with -1.0 meaning unset or unparseable.
     * getSpectralWidth and getZeroHzRatio multiply ppm values by it.
     */
    private double frequency = -1.0;

    /**
     * Set by DATA TYPE. It decides whether later labels expect the TIME/FID columns or the
     * FREQUENCY/SPECTRUM columns, and which builder getTimeDomainPoints uses.
     */
    private boolean isFid = false;

    /**
     * Becomes true once DATA CLASS is NTUPLES. The column labels (VAR_NAME, SYMBOL, VAR_FORM,
     * VAR_DIM, UNITS, FIRST, LAST, FACTOR) and DATA TABLE are rejected while it is false.
     */
    private boolean isNtuples = false;

    /**
     * Column names from VAR_NAME, in file order. The same index selects the matching entry in
     * SYMBOL, VAR_FORM, VAR_DIM, UNITS, FIRST, LAST and FACTOR. For spectra, PPM is stored as
     * FREQUENCY.
     */
    private String[] varNames = null;

    /**
     * Symbol of the x column: the TIME symbol for FIDs, the FREQUENCY symbol for spectra. Once it
     * is non-null, later SYMBOL labels are ignored.
     */
    private String frequencySymbol = null;

    /**
     * Real column symbol from SYMBOL. It goes into the "(X++(R..R))" pattern that parseDataTable
     * matches against each DATA TABLE descriptor.
     */
    private String realSymbol = null;

    /**
     * Imaginary column symbol from SYMBOL. parseSymbol requires it for FIDs only.
     */
    private String imagSymbol = null;

    /**
     * Gate for storing column labels and data lines. NTUPLES sets it when its data type is FID or
     * SPECTRUM, and XYDATA sets it once a real XyData is created. END NTUPLES clears it.
     */
    private boolean dataSupported = false;

    /**
     * These flags pick which XyData receives continuation lines of XYDATA or DATA TABLE.
     * parseDataTable sets at most one of them, and PAGE clears both.
     */
    private boolean readingReal = false;

    private boolean readingImag = false;

    /**
     * First and last x values. Positive infinity marks them as unset, and every check for a
     * missing FIRSTX or LASTX compares against it.
     */
    private double firstX = Double.POSITIVE_INFINITY;

    private double lastX = Double.POSITIVE_INFINITY;

    /**
     * Lower-case x unit such as "hz", "ppm" or "seconds", taken from XUNITS or from the UNITS
     * label of an NTUPLES block. getSpectralWidth and getZeroHzRatio branch on it.
     */
    private String xUnits = UNSET_STRING;

    /**
     * Timestamp from DateParser, or -1 when the DATE label is absent or yields no value.
     */
    private long date = -1;

    /**
     * Number of averages as read. getTransients rounds it, so the unset -1.0 comes out as -1.
     */
    private double averages = -1.0;

    /**
     * Temperature, stored in Kelvin after parsing, or -1.0 when unset.
     */
    private double temperature = -1.0;

    /**
     * Point count from NPOINTS or VAR_DIM, with -1 meaning unknown. The data parsers refuse to
     * create an XyData while it is not positive.
     */
    private int numPoints = -1;

    private int zeroFill = -1;

    /**
     * Multipliers handed to XyData. xFactor scales x for every data block, while yFactor is used
     * only by plain XYDATA; DATA TABLE pages use realFactor or imagFactor instead. The default 1.0
     * leaves values unchanged.
     */
    private double xFactor = 1.0;

    private double yFactor = 1.0;

    private double realFactor = 1.0;

    private double imagFactor = 1.0;

    /**
     * Phase corrections in degrees from .PHASE0 and .PHASE1. combineRealImag applies them only
     * when either one is non-zero.
     */
    private double phase0 = 0.0;

    private double phase1 = 0.0;

    /**
     * Zero-based point index taken from the third part of .SHIFTREFERENCE, or positive infinity
     * when unset.
     */
    private double shiftOffset = Double.POSITIVE_INFINITY;

    /**
     * Shift taken from the fourth part of .SHIFTREFERENCE. getZeroHzRatio uses the offset and the
     * scale only when both are set.
     */
    private double shiftScale = Double.POSITIVE_INFINITY;

    /**
     * Values of the $AQMOD, $DIGMOD, $DQDMODE, $GRPDLY, $DECIM and $DSPFVS labels, null when
     * absent or unparseable. All six go to BrukerDigitalFilter, and a non-null aqMod also negates
     * the imaginary part of an FID.
     */
    private Double aqMod = UNSET_DOUBLE;

    private Double digMod = UNSET_DOUBLE;

    private Double dqdMode = UNSET_DOUBLE;

    private Double grpDelay = UNSET_DOUBLE;

    private Double decim = UNSET_DOUBLE;

    private Double dspFvs = UNSET_DOUBLE;

    /**
     * Accumulators for the real and imaginary columns, created when their data label passes its
     * checks and fed by appendData. buildSpectrum needs only the real one, while buildFidSpectrum
     * needs both.
     */
    private XyData realData = null;

    private XyData imagData = null;

    /**
     * @return a {@link JcampFidOptionsView}
     */
    public static final ConversionOptionsView newFidLoader() {
        return new JcampFidOptionsView();
    }

    /**
     * @return a {@link JcampSpectrumOptionsView}
     */
    public static final ConversionOptionsView newSpectrumLoader() {
        return new JcampSpectrumOptionsView();
    }

    /**
     * @param path file of interest
     * @return a new JcampSpectrum, or null if it could not be created
     */
    public static final Spectrum createFromPath(final Path path) {
        // Any Throwable that reaches here is logged and turned into a null result, including the
        // Preconditions failure for an unsupported path. Callers therefore test for null rather
        // than catch.
        try {
            return new JcampSpectrum(path);
        } catch (Throwable e) {
            Log.logThrowable(e);
        }

        return null;
    }

    /**
     * @param path file of interest
     * @return true if the file exists and has a JCAMP-DX extension, false otherwise
     */
    public static final boolean isSupportedFile(final Path path) {
        boolean result = false;

        // A null path gives false before any file system call.
        if (path != null && Files.exists(path) && Files.isRegularFile(path)) {
            final String extension = FileUtils.getExtension(path);
            // The extension string from FileUtils must equal one of four dotted extensions
            // exactly, so the comparison is case-sensitive.
            result = ".jdx".equals(extension) || ".jcm".equals(extension)
                    || ".dx".equals(extension) || ".dx1".equals(extension);
        }

        return result;
    }

    /**
     * @param path a file to examine
     * @return a suitable ConversionFormat, or null if not a JCAMP-DX file
     */
    public static final ConversionFormat detectFormat(final Path path) {
        // Peek inside to see what kind of data we have.

        try (BufferedReader reader = FileUtils.openReader(path, StandardCharsets.UTF_8)) {
            // Reads line by line until one label decides the format. A file in which no label
            // decides it yields null.
            String line = reader.readLine();

            while (line != null) {
                // Only lines that splitLine cuts into exactly two parts, key and value, are
                // examined.
                String[] parts = JcampHeaderReader.splitLine(line);

                // Ignore everything except "KEY = VALUE"
                if (parts.length == 2) {
                    String key = parts[0];
                    String value = parts[1];

                    // Check version against supported versions

                    if (key.equals("jcampdx")) {
                        // version stays -1.0 when the value is null or not numeric, and
                        // isSupportedVersion rejects that, so such files are refused as well.
                        double version = -1.0;

                        try {
                            if (value != null) {
                                version = Double.parseDouble(value);
                            }

                        } catch (NumberFormatException e) {
                            Log.log("ERROR: JCAMP-DX non-numeric version: " + value);
                        }

                        // A version outside 4.24 to 6.0 stops the scan with null, even if later
                        // labels would have identified the format.
                        if (!isSupportedVersion(version)) {
                            Log.log("ERROR: Unsupported JCAMP version: " + value);
                            return null;
                        }

                    } else if (key.equals("datatype")) {
                        // DATA TYPE decides directly: FID maps to JCAMP_FID and SPECTRUM to JCAMP.
                        // Any other parsed type lets the scan continue to later lines.
                        switch (DataType.parse(value)) {
                            case FID:
                                return ConversionFormat.JCAMP_FID;

                            case SPECTRUM:
                                return ConversionFormat.JCAMP;

                            default:
                                break;
                        }

                    } else if (key.equals("xunits")) {
                        // Hertz x units mark a spectrum even without DATA TYPE. Because the first
                        // deciding label wins, an XUNITS of HZ appearing before a DATA TYPE of FID
                        // still yields JCAMP.
                        if ("hz".equalsIgnoreCase(value) || "htz".equalsIgnoreCase(value)
                                || "hertz".equalsIgnoreCase(value)) {
                            return ConversionFormat.JCAMP;
                        }
                    }
                }

                line = reader.readLine();
            }

        } catch (IOException e) {
            // A read error is logged and gives null, just like an unrecognised file.
            Log.logThrowable(e);
        }

        return null;
    }

    /**
     * Parsing runs completely inside the constructor, so every getter reflects the whole file. The
     * constructor is private, and createFromPath is the entry point that turns its failures into
     * null.
     */
    private JcampSpectrum(final Path path) {

        // Rejects a null, missing, non-regular or wrongly named path with IllegalArgumentException
        // before anything is read.
        Preconditions.checkArgument(isSupportedFile(path));
        FxThreads.checkFxThread(false);

        // parse all the metadata and data
        parseFile(path);
    }

    @Override
    public double getSpectralWidth() {
        // -1.0 is returned whenever the units or bounds needed for the calculation are missing.
        double width = -1.0;

        if (isFid) {
            if (xUnits != UNSET_STRING && "seconds".equalsIgnoreCase(xUnits)
                    && numPoints != -1 && firstX != Double.POSITIVE_INFINITY
                    && lastX != Double.POSITIVE_INFINITY) {
                // For an FID the width is numPoints divided by the time span. For example, 8192
                // points from 0 to 0.8192 seconds give 10000.
                double span = lastX - firstX;

                width = (double) numPoints / span;
            }

        } else {
            // Unit strings are compared exactly, so they must already be lower case, as
            // parseFirstToken and parseUnits store them.
            final boolean isHertz = "hz".equals(xUnits) || "hertz".equals(xUnits)
                    || "htz".equals(xUnits);
            final boolean isPpm = "ppm".equals(xUnits);
            final boolean isSupported = isHertz || isPpm;

            final boolean noValues = firstX == Double.POSITIVE_INFINITY
                    || lastX == Double.POSITIVE_INFINITY;
            if (noValues) {
                width = -1.0;

            } else if (isSupported) {
                if (isHertz) {
                    // For Hertz the width is the absolute span, so firstX 6000 and lastX -400 give
                    // 6400.
                    width = Math.abs(firstX - lastX);

                } else {
                    assert isPpm;
                    // For ppm the span is scaled by the observe frequency. For example, 12 to -2
                    // ppm at frequency 400 gives 14 * 400 = 5600.
                    width = Math.abs(firstX - lastX) * getFrequency();
                }

            } else {
                width = -1.0;
                Log.log("Couldn't use x-axis unit type: " + xUnits);
            }
        }

        return width;
    }

    @Override
    public double getFrequency() {
        return frequency;
    }

    @Override
    public long getTimestamp() {
        return date;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getTransients() {
        // Rounds to the nearest integer, so 15.6 gives 16, and the unset value -1.0 gives -1.
        return (int) Math.round(averages);
    }

    @Override
    public double getTemperature() {
        // -1.0 is the unset marker and is passed on unchanged.
        if (temperature == -1.0) {
            return -1.0;
        }

        // already converted from Celsius to Kelvin while parsing
        return temperature;
    }

    @Override
    public double getFirstDelay() {
        return -1.0;
    }

    @Override
    public String getComment() {
        return "";
    }

    @Override
    public double getZeroHzRatio() {
        // Double.MAX_VALUE is returned for FIDs and whenever neither branch below applies, for
        // example with an x unit that is neither ppm nor a Hertz spelling.
        Double result = Double.MAX_VALUE;

        if (!isFid) {

            // If we have both the shift offset and the shift scale, use them to locate the
            // reference. Otherwise use the larger of the first and last x values.
            if (shiftOffset != Double.POSITIVE_INFINITY && shiftScale != Double.POSITIVE_INFINITY) {
                // The 1-based reference point times the width per point, plus the reference shift
                // scaled by the frequency, is divided by the width. For example, shiftOffset 0
                // (point 1), shiftScale 0, width 5600 and 1000 points give (0 + 1) * 5600 / 1000 =
                // 5.6, and 5.6 / 5600 = 0.001.
                double offset = shiftScale * getFrequency();
                double scalePpm = (shiftOffset + 1.0) * getSpectralWidth() / (double) numPoints
                        + offset;
                result = scalePpm / getSpectralWidth();
            } else if (firstX != 0.0 && lastX != 0.0) {
                if ("ppm".equals(xUnits)) {
                    // The fallback takes the larger x bound. In ppm, 12 at frequency 400 over
                    // width 5600 gives 12 * 400 / 5600, about 0.857.
                    Double point = firstX > lastX ? firstX : lastX;
                    result = point * getFrequency() / getSpectralWidth();
                } else if ("hz".equals(xUnits) || "hertz".equals(xUnits) || "htz".equals(xUnits)) {
                    Double point = firstX > lastX ? firstX : lastX;
                    // Hertz bounds are used as they are, so 6000 over width 6400 gives 0.9375.
                    result = point / getSpectralWidth();
                }
            }

        }

        return result;
    }

    @Override
    public DataPoint[] getTimeDomainPoints() {
        // Each builder logs a message and returns null when the parsed data is incomplete, so
        // callers must handle a null array.
        DataPoint[] data = null;

        if (isFid) {
            data = buildFidSpectrum();
        } else {
            data = buildSpectrum();
        }

        return data;
    }

    @Override
    public boolean isComplex() {
        // Only FIDs report complex data; a spectrum with an imaginary column still returns false.
        return isFid;
    }

    @Override
    public List getEffects() {
        // Returns a new empty list on each call, because no effects are taken from the file.
        return Lists.newArrayList();
    }

    /**
     * Parse the file by parsing the JCAMP header metadata, and recording the relevant data.
     */
    private void parseFile(final Path path) {
        // A one-element array is used because the lambda cannot assign a local variable. It
        // carries the key of the last "KEY = VALUE" line from one call to the next.
        final String[] currentKey = new String[1];

        currentKey[0] = null;

        // Each callback passes the previous key into parseLine and stores the key it returns. This
        // lets continuation lines be dispatched under the label they belong to.
        JcampHeaderReader.readHeaders(path, line -> currentKey[0] = parseLine(line, currentKey[0]));
    }

    private String parseLine(String line, String currentKey) {
        String key = currentKey;
        // Once the state is ERROR nothing more is parsed, and the current key is returned
        // unchanged.
        if (state != ParseState.ERROR) {
            // Parse lines, handling any spillover from "key=" to following line(s)

            String parts[] = JcampHeaderReader.splitLine(line);
            // The state must be NEW_LDR before dispatching, because XYDATA and DATA TABLE use it
            // to treat this value as their format descriptor rather than as data.
            if (parts.length == 2) {
                state = ParseState.NEW_LDR;
                key = parts[0];
                dispatchKeyValue(parts[0], parts[1]);
            } else if (parts.length == 1) {
                // A continuation line keeps the previous key, and IN_LDR makes XYDATA and DATA
                // TABLE append the line as data. If no label has been seen yet the key is null,
                // and a non-empty line then makes dispatchKeyValue throw IllegalArgumentException.
                state = ParseState.IN_LDR;

                if (parts[0].length() != 0) {
                    dispatchKeyValue(currentKey, parts[0]);
                }
            } else {
                // Lines that split into more than two parts are logged and skipped without
                // changing the state or the key.
                Log.log("Warning: found illegal Line in JCAMP file:");
                Log.log("   \"" + line + "\"");
            }
        }
        return key;
    }

    private void dispatchKeyValue(final String key, final String value) {
        // Keys are matched exactly against lower-case label names as splitLine returns them, and
        // unlisted labels are ignored. A null key or value throws IllegalArgumentException.
        if (key != null && value != null) {
            if ("jcampdx".equals(key)) {
                parseJcampVersion(value);
            } else if ("datatype".equals(key)) {
                parseDataType(value);
            } else if ("dataclass".equals(key)) {
                parseDataClass(value);
            } else if ("date".equals(key)) {
                parseDate(value);
            } else if ("temperature".equals(key)) {
                parseTemperature(value);
            } else if (".observefrequency".equals(key)) {
                parseObserveFrequency(value);
            } else if (".averages".equals(key)) {
                parseAverages(value);
            } else if ("npoints".equals(key)) {
                parseNPoints(value);
            } else if (".acquisitionmode".equals(key)) {
                parseAcquisitionMode(value);
            } else if (".zerofill".equals(key)) {
                parseZeroFill(value);
            } else if (".phase0".equals(key)) {
                parsePhase0(value);
            } else if (".phase1".equals(key)) {
                parsePhase1(value);
            } else if ("firstx".equals(key)) {
                parseFirstX(value);
            } else if ("lastx".equals(key)) {
                parseLastX(value);
            } else if ("xunits".equals(key)) {
                parseXUnits(value);
            } else if ("xfactor".equals(key)) {
                parseXFactor(value);
            } else if ("yfactor".equals(key)) {
                parseYFactor(value);
            } else if ("xydata".equals(key)) {
                // XYDATA and DATA TABLE span many lines. Their first line carries the format and
                // sets up an XyData, and later lines are appended to it.
                if (state == ParseState.NEW_LDR) {
                    parseXyData(value);
                } else if (state == ParseState.IN_LDR) {
                    appendData(value);
                }
            } else if ("datatable".equals(key)) {
                if (state == ParseState.NEW_LDR) {
                    parseDataTable(value);
                } else if (state == ParseState.IN_LDR) {
                    appendData(value);
                }
            } else if ("ntuples".equals(key)) {
                parseNtuples(value);
            } else if ("endntuples".equals(key)) {
                parseEndNtuples(value);
            } else if ("varname".equals(key)) {
                parseVarName(value);
            } else if ("symbol".equals(key)) {
                parseSymbol(value);
            } else if ("varform".equals(key)) {
                parseVarForm(value);
            } else if ("vardim".equals(key)) {
                parseVarDim(value);
            } else if ("units".equals(key)) {
                parseUnits(value);
            } else if ("first".equals(key)) {
                parseFirst(value);
            } else if ("last".equals(key)) {
                parseLast(value);
            } else if ("factor".equals(key)) {
                parseFactor(value);
            } else if ("page".equals(key)) {
                parsePage(value);
            } else if (".shiftreference".equals(key)) {
                parseShiftReference(value);
            } else if ("$aqmod".equals(key)) {
                parseAqMod(value);
            } else if ("$digmod".equals(key)) {
                parseDigMod(value);
            } else if ("$dqdmode".equals(key)) {
                parseDqdMode(value);
            } else if ("$grpdly".equals(key)) {
                parseGrpDly(value);
            } else if ("$decim".equals(key)) {
                parseDecim(value);
            } else if ("$dspfvs".equals(key)) {
                parseDspFvs(value);
            }
            return;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Parse a ".SHIFTREFERENCE" value of four comma-separated parts, the third being a 1-based point and the
     * fourth a shift.
     */
    private void parseShiftReference(final String value) {
        // If the value does not have exactly four parts, both fields are left unchanged.
        Preconditions.checkNotNull(value);

        // For example, "A, B, 1, 7.26" splits into four parts and gives shiftOffset 0 (point 1
        // made zero-based below) and shiftScale 7.26.
        String[] parts = value.split(",\\s*");

        if (parts.length == 4) {
            shiftOffset = parseDouble(parts[2], Double.POSITIVE_INFINITY);
            // The subtraction is skipped when parsing failed, so the infinity marker survives.
            if (shiftOffset != Double.POSITIVE_INFINITY) {
                shiftOffset -= 1.0;
            }

            shiftScale = parseDouble(parts[3], Double.POSITIVE_INFINITY);
        }
    }

    private void appendData(final String value) {
        // Data lines are dropped unless a supported block is open and the selected accumulator
        // exists. The real accumulator is checked first.
        if (dataSupported) {
            if (readingReal && realData != null) {
                realData.append(value);
            } else if (readingImag && imagData != null) {
                imagData.append(value);
            }
        }
    }

    private void parseJcampVersion(final String value) {
        // A failure here only sets ERROR, and parseLine then ignores the rest of the file.
        if (value == null) {
            Log.log("ERROR: Empty JCAMP-DX version");
            state = ParseState.ERROR;

        } else {
            double version = -1.0;

            // A non-numeric value leaves version at -1.0, which the range check below also
            // rejects.
            try {
                version = Double.parseDouble(value);

            } catch (NumberFormatException e) {
                Log.log("ERROR: JCAMP-DX non-numeric version: " + value);
                state = ParseState.ERROR;
            }

            if (!isSupportedVersion(version)) {
                Log.log("ERROR: Unsupported JCAMP-DX: " + value);
                state = ParseState.ERROR;
            }
        }
    }

    private void parseDataType(final String value) {
        if (value == null) {
            throw new IllegalArgumentException();
        } else {
            // FID and SPECTRUM set isFid, while UNKNOWN leaves it as it was, false by default; any
            // other DataType value is an error. DATA TYPE must come before DATA CLASS,
            // .ACQUISITIONMODE and the NTUPLES labels, which all read isFid.
            switch (DataType.parse(value)) {
                case FID:
                    isFid = true;
                    break;

                case SPECTRUM:
                    isFid = false;
                    break;

                case UNKNOWN:
                    break;

                default:
                    Log.log("ERROR: Unsupported DATA TYPE: " + value);
                    state = ParseState.ERROR;
                    break;
            }
        }
    }

    private void parseDataClass(final String value) {
        if (value == null) {
            throw new IllegalArgumentException();
        } else {
            // The comparison ignores case. XYDATA is refused for FIDs, which must use NTUPLES.
            if ("XYDATA".equalsIgnoreCase(value)) {
                if (isFid) {
                    Log.log("ERROR: Expected NTUPLES for FIDs");
                    state = ParseState.ERROR;
                } else {
                    isNtuples = false;
                }
            } else if ("NTUPLES".equalsIgnoreCase(value)) {
                isNtuples = true;
            } else {
                Log.log("ERROR: Unsupported data class: " + value);
                state = ParseState.ERROR;
            }
        }
    }

    private void parseDate(final String value) {
        if (value == null) {
            throw new IllegalArgumentException();
        } else {
            // A null result from DateParser is stored as -1.
            Long parsed = DateParser.parse(value);
            date = parsed != null ? parsed.longValue() : -1L;
        }
    }

    private void parseXyData(final String value) {
        if (value == null) {
            throw new IllegalArgumentException();
        }
        // XYDATA is only valid for plain spectra; FIDs and NTUPLES files must use DATA TABLE
        // instead.
        if (isFid) {
            Log.log("ERROR: DATA TABLE expected for FID data, not XYDATA.");
            state = ParseState.ERROR;
        } else if (isNtuples) {
            Log.log("ERROR: DATA TABLE expected for NTUPLES, not XYDATA.");
            state = ParseState.ERROR;
        } else if ("(x++(y..y))".equalsIgnoreCase(value)) {
            if (numPoints <= 0) {
                Log.log("ERROR: Unknown NPOINTS for XYDATA");
                state = ParseState.ERROR;
            } else if (firstX == Double.POSITIVE_INFINITY) {
                Log.log("ERROR: Unknown FIRSTX for XYDATA");
                state = ParseState.ERROR;
            } else if (lastX == Double.POSITIVE_INFINITY) {
                Log.log("ERROR: Unknown LASTX for XYDATA");
                state = ParseState.ERROR;
            } else {
                realData = new XyData(numPoints, firstX, lastX, xFactor, yFactor);
                readingReal = true;
                dataSupported = true;
            }
        } else {
            Log.log("ERROR: Unrecognized XYDATA: " + value);
            state = ParseState.ERROR;
        }
    }

    private void parseObserveFrequency(final String value) {
        if (value == null) {
            throw new IllegalArgumentException();
        } else {
            // A value that fails to parse leaves -1.0, and so does a literal -1; both are treated
            // as errors.
            frequency = parseDouble(value, -1.0);
            if (frequency == -1.0) {
                Log.log("ERROR: Bad frequency: " + value);
                state = ParseState.ERROR;
            }
        }
    }

    private void parseAcquisitionMode(final String value) {
        if (value == null) {
            throw new IllegalArgumentException();
        } else if (isFid) {
            // This check applies only to FIDs and only if DATA TYPE came earlier. The upper-cased,
            // trimmed mode must start with SIMULTANEOUS, so "simultaneous" passes and "SEQUENTIAL"
            // fails.
            final String mode = value.toUpperCase().trim();
            if (!mode.startsWith("SIMULTANEOUS")) {
                Log.log("ERROR: Unsupported acquisition mode: " + mode);
                state = ParseState.ERROR;
            }
        }
    }

    private void parseAverages(final String value) {
        if (value == null) {
            throw new IllegalArgumentException();
        } else {
            // -1.0 also serves as the failure marker, so an averages value of exactly -1 is
            // rejected as well.
            averages = parseDouble(value, -1.0);
            if (averages == -1.0) {
                Log.log("ERROR: Unusable averages: " + value);
                state = ParseState.ERROR;
            }
        }
    }

    private void parseZeroFill(final String value) {
        if (value == null) {
            throw new IllegalArgumentException();
        } else {
            // The parsed number is rounded to an int, so 2.4 gives 2; a result of -1 marks
            // failure.
            zeroFill = (int) Math.round(parseDouble(value, -1.0));
            if (zeroFill == -1) {
                Log.log("ERROR: Bad zerofill: " + value);
                state = ParseState.ERROR;
            }
        }
    }

    private void parseTemperature(final String value) {
        if (value == null) {
            throw new IllegalArgumentException();
        } else {
            // The file value is read as Celsius and stored as Kelvin, so 25 becomes 298.15. A
            // parsed -1.0 is treated as a failure and is not converted.
            temperature = parseDouble(value, -1.0);
            if (temperature == -1.0) {
                Log.log("ERROR: Bad temperature: " + value);
                state = ParseState.ERROR;
            } else {
                temperature += 273.15;
            }
        }
    }

    private void parsePhase0(final String value) {
        if (value == null) {
            throw new IllegalArgumentException();
        } else {
            // An unparseable phase falls back to 0.0, meaning no correction, without setting
            // ERROR.
            phase0 = parseDouble(value, 0.0);
        }
    }

    private void parsePhase1(final String value) {
        if (value == null) {
            throw new IllegalArgumentException();
        } else {
            phase1 = parseDouble(value, 0.0);
        }
    }

    private void parseNPoints(final String value) {
        if (value == null) {
            throw new IllegalArgumentException();
        } else {
            // NPOINTS should be an integer, but just in case ...
            numPoints = (int) Math.round(parseDouble(value, -1.0));
            // A failed parse rounds -1.0 to -1, the unset marker. A count of 0 or below passes
            // here, but the data parsers refuse it later.
            if (numPoints == -1) {
                Log.log("ERROR: Bad NPOINTS: " + value);
                state = ParseState.ERROR;
            }
        }
    }

    private void parseFirstX(final String value) {
        if (value == null) {
            throw new IllegalArgumentException();
        } else {
            // Positive infinity is both the unset marker and the failure result, so a failed
            // FIRSTX looks unset to later checks.
            firstX = parseDouble(value, Double.POSITIVE_INFINITY);
            if (firstX == Double.POSITIVE_INFINITY) {
                Log.log("ERROR: Bad FIRSTX: " + value);
                state = ParseState.ERROR;
            }
        }
    }

    private void parseLastX(final String value) {
        if (value == null) {
            throw new IllegalArgumentException();
        } else {
            // Same rule as FIRSTX: a failed parse stores the infinity marker and sets ERROR.
            lastX = parseDouble(value, Double.POSITIVE_INFINITY);
            if (lastX == Double.POSITIVE_INFINITY) {
                Log.log("ERROR: Bad LASTX: " + value);
                state = ParseState.ERROR;
            }
        }
    }

    private void parseXUnits(final String value) {
        if (value == null) {
            throw new IllegalArgumentException();
        } else {
            // Only the first token is kept, lower-cased, so "PPM" becomes "ppm", which
            // getSpectralWidth compares exactly.
            xUnits = parseFirstToken(value, UNSET_STRING);
            if (xUnits == UNSET_STRING) {
                Log.log("ERROR: Bad XUNITS: " + value);
                state = ParseState.ERROR;
            }
        }
    }

    private void parseXFactor(final String value) {
        if (value == null) {
            throw new IllegalArgumentException();
        } else {
            // An unparseable factor falls back to 1.0 silently. The value in effect when XYDATA
            // starts is the one XyData uses.
            xFactor = parseDouble(value, 1.0);
        }
    }

    private void parseYFactor(final String value) {
        if (value == null) {
            throw new IllegalArgumentException();
        } else {
            yFactor = parseDouble(value, 1.0);
        }
    }

    private void parseNtuples(final String value) {
        if (value == null) {
            throw new IllegalArgumentException();
        } else {
            // The NTUPLES value names the data type. Only FID or SPECTRUM open the block; with
            // anything else, the column labels and data that follow are skipped without an error.
            final DataType dataType = DataType.parse(value);
            dataSupported = dataType == DataType.FID || dataType == DataType.SPECTRUM;
        }
    }

    private void parseEndNtuples(final String value) {
        if (value == null) {
            throw new IllegalArgumentException();
        } else {
            // Closing the block stops appendData and the column labels from acting on later lines.
            dataSupported = false;
        }
    }

    private void parseVarName(final String value) {
        if (value == null) {
            throw new IllegalArgumentException();
        } else {
            // These checks run only in an NTUPLES file, and the column names are stored only while
            // a supported block is open.
            if (!isNtuples) {
                Log.log("ERROR: Not expecting VAR_NAME without NTUPLES");
                state = ParseState.ERROR;
            } else if (dataSupported) {
                if (isFid) {
                    // Names are split at commas, with the following spaces removed, as in "TIME,
                    // FID/REAL, FID/IMAG". Order matters because later labels look up entries by
                    // position.
                    varNames = value.split(",\\s*");

                    boolean foundTime = false;
                    boolean foundReal = false;
                    boolean foundImag = false;
                    for (String varName : varNames) {
                        if ("TIME".equals(varName)) {
                            foundTime = true;
                        } else if ("FID/REAL".equals(varName)) {
                            foundReal = true;
                        } else if ("FID/IMAG".equals(varName)) {
                            foundImag = true;
                        }
                    }

                    // All three FID columns are required. On failure varNames is cleared, so later
                    // column labels report that VAR_NAME is missing.
                    if (foundTime && foundReal && foundImag) {
                        // all's well
                    } else {
                        Log.log("ERROR: Not all of TIME, FID/REAL, and FID/IMAG found");
                        varNames = null;
                        state = ParseState.ERROR;
                    }
                } else {
                    varNames = value.split(",\\s*");

                    // PPM is a special case
                    for (int i = 0; i < varNames.length; i++) {
                        // Renaming means every later label only has to look for FREQUENCY, so
                        // "PPM, SPECTRUM/REAL" becomes FREQUENCY, SPECTRUM/REAL. The unit itself
                        // comes from UNITS.
                        if ("PPM".equals(varNames[i])) {
                            varNames[i] = "FREQUENCY";
                        }
                    }

                    boolean foundFrequency = false;
                    boolean foundReal = false;
                    for (String varName : varNames) {
                        if ("FREQUENCY".equals(varName)) {
                            foundFrequency = true;
                        } else if ("SPECTRUM/REAL".equals(varName)) {
                            foundReal = true;
                        }
                    }

                    // A spectrum needs FREQUENCY and SPECTRUM/REAL; SPECTRUM/IMAG is optional.
                    if (foundFrequency && foundReal) {
                        // all's well
                    } else {
                        Log.log("ERROR: Not all of FREQUENCY, SPECTRUM/REAL found");
                        varNames = null;
                        state = ParseState.ERROR;
                    }
                }
            }
        }
    }

    private void parseSymbol(final String value) {
        if (value == null) {
            throw new IllegalArgumentException();
        } else {
            if (!isNtuples) {
                Log.log("ERROR: Not expected SYMBOL with no NTUPLES");
                state = ParseState.ERROR;
            } else if (dataSupported) {
                // VAR_NAME must come before SYMBOL. Once frequencySymbol is set, later SYMBOL
                // labels are skipped, so the first supported block's symbols are kept.
                if (varNames == null) {
                    Log.log("ERROR: Expected VAR_NAME before SYMBOLS");
                    state = ParseState.ERROR;
                } else if (frequencySymbol == null) {
                    // Symbols are paired with names by position. Names TIME, FID/REAL, FID/IMAG
                    // with "X, R, I" give frequencySymbol X, realSymbol R and imagSymbol I.
                    String[] parts = value.split(",\\s*");

                    for (int ii = 0; ii < varNames.length; ii++) {

                        if (isFid) {
                            if ("TIME".equals(varNames[ii])) {
                                // If the SYMBOL list is shorter than VAR_NAME, the later columns
                                // get no symbol, and that is an error.
                                if (ii < parts.length) {
                                    frequencySymbol = parts[ii];
                                } else {
                                    Log.log("ERROR: No TIME SYMBOL (" + ii + ")");
                                    state = ParseState.ERROR;
                                }
                            } else if ("FID/REAL".equals(varNames[ii])) {
                                if (ii < parts.length) {
                                    realSymbol = parts[ii];
                                } else {
                                    Log.log("ERROR: No REAL SYMBOL (" + ii + ")");
                                    state = ParseState.ERROR;
                                }
                            } else if ("FID/IMAG".equals(varNames[ii])) {
                                if (ii < parts.length) {
                                    imagSymbol = parts[ii];
                                } else {
                                    Log.log("ERROR: No IMAG SYMBOL (" + ii + ")");
                                    state = ParseState.ERROR;
                                }
                            }
                        } else {
                            if ("FREQUENCY".equals(varNames[ii])) {
                                if (ii < parts.length) {
                                    frequencySymbol = parts[ii];
                                } else {
                                    Log.log("ERROR: No FREQUENCY SYMBOL (" + ii + ")");
                                    state = ParseState.ERROR;
                                }
                            } else if ("SPECTRUM/REAL".equals(varNames[ii])) {
                                if (ii < parts.length) {
                                    realSymbol = parts[ii];
                                } else {
                                    Log.log("ERROR: No SPECTRUM/REAL SYMBOL (" + ii + ")");
                                    state = ParseState.ERROR;
                                }
                            } else if ("SPECTRUM/IMAG".equals(varNames[ii])) {
                                if (ii < parts.length) {
                                    imagSymbol = parts[ii];
                                } else {
                                    Log.log("ERROR: No SPECTRUM/IMAG SYMBOL (" + ii + ")");
                                    state = ParseState.ERROR;
                                }
                            }
                        }

                    }

                    // The completeness check runs only if the loop raised no error. FIDs need all
                    // three symbols, while spectra need only the x and real ones.
                    if (state != ParseState.ERROR) {
                        if (isFid) {
                            if (frequencySymbol == null) {
                                Log.log("ERROR: Missing TIME SYMBOL");
                                state = ParseState.ERROR;
                            }
                            if (realSymbol == null) {
                                Log.log("ERROR: Missing REAL SYMBOL");
                                state = ParseState.ERROR;
                            }
                            if (imagSymbol == null) {
                                Log.log("ERROR: Missing IMAG SYMBOL");
                                state = ParseState.ERROR;
                            }
                        } else {
                            if (frequencySymbol == null) {
                                Log.log("ERROR: Missing FREQUENCY SYMBOL");
                                state = ParseState.ERROR;
                            }
                            if (realSymbol == null) {
                                Log.log("ERROR: Missing SPECTRUM/REAL SYMBOL");
                                state = ParseState.ERROR;
                            }
                        }
                    }
                }
            }
        }
    }

    private void parseVarForm(final String value) {
        if (value == null) {
            throw new IllegalArgumentException();
        } else {
            if (!isNtuples) {
                Log.log("ERROR: Only expected VAR_FORM in NTUPLES.");
                state = ParseState.ERROR;
            } else if (dataSupported) {
                if (varNames == null) {
                    Log.log("ERROR: Expected VAR_NAME before VAR_FORM");
                    state = ParseState.ERROR;
                } else {
                    // Every recognised column is recorded in the set, even when its form entry is
                    // missing. An entry that is present must be AFFN or ASDF.
                    String[] parts = value.split(",\\s*");

                    final Set set = Sets.newHashSet();

                    for (int i = 0; i < varNames.length; i++) {
                        if (isFid) {
                            if ("TIME".equals(varNames[i]) || "FID/REAL".equals(varNames[i])
                                    || "FID/IMAG".equals(varNames[i])) {
                                set.add(varNames[i]);
                                if (i < parts.length) {
                                    if (!"AFFN".equals(parts[i]) && !"ASDF".equals(parts[i])) {
                                        Log.log("ERROR: Unsupported FORM: " + parts[i]);
                                        state = ParseState.ERROR;
                                    }
                                }
                            }
                        } else {
                            if ("FREQUENCY".equals(varNames[i]) || "SPECTRUM/REAL".equals(varNames[i])
                                    || "SPECTRUM/IMAG".equals(varNames[i])) {
                                set.add(varNames[i]);
                                if (i < parts.length) {
                                    if (!"AFFN".equals(parts[i]) && !"ASDF".equals(parts[i])) {
                                        Log.log("ERROR: Unsupported FORM: " + parts[i]);
                                        state = ParseState.ERROR;
                                    }
                                }
                            }
                        }
                    }

                    // FIDs need all three columns, while spectra need two or three because the
                    // imaginary column is optional.
                    if (state != ParseState.ERROR) {
                        if (isFid) {
                            if (set.size() != 3) {
                                Log.log("ERROR: Not all VAR_FORMs are present");
                                state = ParseState.ERROR;
                            }
                        } else {
                            if (set.size() != 2 && set.size() != 3) {
                                Log.log("ERROR: Not all VAR FORMs are present");
                                state = ParseState.ERROR;
                            }
                        }
                    }
                }
            }
        }
    }

    private void parseVarDim(final String value) {
        if (value == null) {
            throw new IllegalArgumentException();
        } else {
            if (!isNtuples) {
                Log.log("ERROR: Only expected VAR_DIM in NTUPLES.");
                state = ParseState.ERROR;
            } else if (dataSupported) {
                if (varNames == null) {
                    Log.log("ERROR: Expected VAR_NAME before VAR_DIM");
                    state = ParseState.ERROR;
                } else {
                    String[] parts = value.split(",\\s*");

                    final Set set = Sets.newHashSet();

                    // numPoints is reset so that the first recognised column sets it and every
                    // other column must match. "16384, 16384, 16384" gives 16384, while "16384,
                    // 8192, 16384" is an error. Integer.parseInt throws NumberFormatException on a
                    // non-integer entry, and it is not caught here.
                    numPoints = -1;
                    for (int i = 0; i < varNames.length; i++) {
                        if (isFid) {
                            if ("TIME".equals(varNames[i]) || "FID/REAL".equals(varNames[i])
                                    || "FID/IMAG".equals(varNames[i])) {
                                set.add(varNames[i]);
                                if (i < parts.length) {
                                    if (numPoints == -1) {
                                        numPoints = Integer.parseInt(parts[i]);
                                    } else {
                                        int curPoints = Integer.parseInt(parts[i]);
                                        if (numPoints != curPoints) {
                                            Log.log("ERROR: Differing VAR_DIMs: " + numPoints + " vs " + curPoints);
                                            state = ParseState.ERROR;
                                            numPoints = -1;
                                        }
                                    }
                                }
                            }
                        } else {
                            if ("FREQUENCY".equals(varNames[i]) || "SPECTRUM/REAL".equals(varNames[i])
                                    || "SPECTRUM/IMAG".equals(varNames[i])) {
                                set.add(varNames[i]);
                                if (i < parts.length) {
                                    if (numPoints == -1) {
                                        numPoints = Integer.parseInt(parts[i]);
                                    } else {
                                        int curPoints = Integer.parseInt(parts[i]);
                                        if (numPoints != curPoints) {
                                            Log.log("ERROR: Differing VAR_DIMs: " + numPoints + " vs " + curPoints);
                                            state = ParseState.ERROR;
                                            numPoints = -1;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The column counts required are the same as in parseVarForm.
                    if (state != ParseState.ERROR) {
                        if (isFid) {
                            if (set.size() != 3) {
                                Log.log("ERROR: Not all VAR_DIMs are present");
                                state = ParseState.ERROR;
                            }
                        } else {
                            if (set.size() != 2 && set.size() != 3) {
                                Log.log("ERROR: Not all VAR DIMs are present");
                                state = ParseState.ERROR;
                            }
                        }
                    }
                }
            }
        }
    }

    private void parseUnits(final String value) {
        if (value == null) {
            throw new IllegalArgumentException();
        } else {
            if (!isNtuples) {
                Log.log("ERROR: Only expected UNITS in NTUPLES");
                state = ParseState.ERROR;
            } else if (dataSupported) {
                if (varNames == null) {
                    Log.log("ERROR: Expected VAR_NAME before UNITS");
                    state = ParseState.ERROR;
                } else {
                    String[] parts = value.split(",\\s*");

                    final Set set = Sets.newHashSet();

                    for (int i = 0; i < varNames.length; i++) {
                        if (isFid) {
                            // TIME must be exactly SECONDS and is stored as "seconds" for
                            // getSpectralWidth, while the FID data columns must be ARBITRARY
                            // UNITS. Only accepted entries are added to the set.
                            if ("TIME".equals(varNames[i])) {
                                if (i < parts.length) {
                                    if (!"SECONDS".equals(parts[i])) {
                                        Log.log("ERROR: Unsupported TIME units: " + parts[i]);
                                        state = ParseState.ERROR;
                                    } else {
                                        set.add(varNames[i]);
                                        xUnits = parts[i].toLowerCase();
                                    }
                                } else {
                                    Log.log("ERROR: No TIME unit (" + i + ")");
                                    state = ParseState.ERROR;
                                }
                            } else if ("FID/REAL".equals(varNames[i])) {
                                if (i < parts.length) {
                                    if (!"ARBITRARY UNITS".equals(parts[i])) {
                                        Log.log("ERROR: Unsupported FID/REAL units: " + parts[i]);
                                        state = ParseState.ERROR;
                                    } else {
                                        set.add(varNames[i]);
                                    }
                                } else {
                                    Log.log("ERROR: No FID/REAL unit (" + i + ")");
                                    state = ParseState.ERROR;
                                }
                            } else if ("FID/IMAG".equals(varNames[i])) {
                                if (i < parts.length) {
                                    if (!"ARBITRARY UNITS".equals(parts[i])) {
                                        Log.log("ERROR: Unsupported FID/IMAG units: " + parts[i]);
                                        state = ParseState.ERROR;
                                    } else {
                                        set.add(varNames[i]);
                                    }
                                } else {
                                    Log.log("ERROR: No FID/IMAG unit (" + i + ")");
                                    state = ParseState.ERROR;
                                }
                            }
                        } else {
                            // FREQUENCY may be HZ or PPM and is stored lower-case in xUnits. A
                            // missing SPECTRUM/IMAG entry is tolerated, unlike a missing entry for
                            // any other column.
                            if ("FREQUENCY".equals(varNames[i])) {
                                if (i < parts.length) {
                                    if (!"HZ".equals(parts[i]) && !"PPM".equals(parts[i])) {
                                        Log.log("ERROR: Unsupported FREQUENCY units: " + parts[i]);
                                        state = ParseState.ERROR;
                                    } else {
                                        set.add(varNames[i]);
                                        xUnits = parts[i].toLowerCase();
                                    }
                                } else {
                                    Log.log("ERROR: No FREQUENCY unit (" + i + ")");
                                    state = ParseState.ERROR;
                                }
                            } else if ("SPECTRUM/REAL".equals(varNames[i])) {
                                if (i < parts.length) {
                                    if (!"ARBITRARY UNITS".equals(parts[i])) {
                                        Log.log("ERROR: Unsupported SPECTRUM/REAL units: " + parts[i]);
                                        state = ParseState.ERROR;
                                    } else {
                                        set.add(varNames[i]);
                                    }
                                } else {
                                    Log.log("ERROR: No SPECTRUM/REAL unit (" + i + ")");
                                    state = ParseState.ERROR;
                                }
                            } else if ("SPECTRUM/IMAG".equals(varNames[i])) {
                                if (i < parts.length) {
                                    if (!"ARBITRARY UNITS".equals(parts[i])) {
                                        Log.log("ERROR: Unsupported SPECTRUM/REAL units: " + parts[i]);
                                        state = ParseState.ERROR;
                                    } else {
                                        set.add(varNames[i]);
                                    }
                                }
                            }
                        }
                    }

                    // Only accepted columns are counted, so a spectrum whose optional imaginary
                    // column was skipped still passes with two.
                    if (state != ParseState.ERROR) {
                        if (isFid) {
                            if (set.size() != 3) {
                                Log.log("ERROR: Not all UNITS specified");
                                state = ParseState.ERROR;
                            }
                        } else {
                            if (set.size() != 2 && set.size() != 3) {
                                Log.log("ERROR: Not all UNITS specified");
                                state = ParseState.ERROR;
                            }
                        }
                    }

                }
            }
        }
    }

    private void parseFirst(final String value) {
        if (value == null) {
            throw new IllegalArgumentException();
        } else {
            if (!isNtuples) {
                Log.log("ERROR: Expecting FIRST only for NTUPLES");
                state = ParseState.ERROR;
            } else if (dataSupported) {
                if (varNames == null) {
                    Log.log("ERROR: Expecting VAR_NAME before FIRST");
                    state = ParseState.ERROR;
                } else {
                    String[] parts = value.split(",\\s*");

                    // The reset lets the check after the loop tell whether the x column supplied a
                    // value. Double.parseDouble throws on a bad number, and it is not caught here.
                    firstX = Double.POSITIVE_INFINITY;
                    for (int i = 0; i < varNames.length; i++) {
                        if (isFid) {
                            if (varNames[i].equals("TIME")) {
                                if (i < parts.length) {
                                    firstX = Double.parseDouble(parts[i]);
                                } else {
                                    Log.log("ERROR: No FIRST found (" + i + ")");
                                    state = ParseState.ERROR;
                                }
                            }
                        } else {
                            if (varNames[i].equals("FREQUENCY")) {
                                if (i < parts.length) {
                                    firstX = Double.parseDouble(parts[i]);
                                } else {
                                    Log.log("ERROR: No FIRST found (" + i + ")");
                                    state = ParseState.ERROR;
                                }
                            }
                        }
                    }
                }
                // A VAR_NAME list without an x column leaves firstX at infinity, and that fails
                // here.
                if (firstX == Double.POSITIVE_INFINITY) {
                    Log.log("ERROR: Could not find FIRST point");
                    state = ParseState.ERROR;
                }
            }
        }
    }

    private void parseLast(final String value) {
        if (value == null) {
            throw new IllegalArgumentException();
        } else {
            if (!isNtuples) {
                Log.log("ERROR: Expecting LAST only for NTUPLES");
                state = ParseState.ERROR;
            } else if (dataSupported) {
                if (varNames == null) {
                    Log.log("ERROR: Expecting VAR_NAME before LAST");
                    state = ParseState.ERROR;
                } else {
                    String[] parts = value.split(",\\s*");

                    // Mirrors parseFirst, reading the last x value from the TIME or FREQUENCY
                    // column.
                    lastX = Double.POSITIVE_INFINITY;
                    for (int i = 0; i < varNames.length; i++) {
                        if (isFid) {
                            if (varNames[i].equals("TIME")) {
                                if (i < parts.length) {
                                    lastX = Double.parseDouble(parts[i]);
                                } else {
                                    Log.log("ERROR: No LAST found (" + i + ")");
                                    state = ParseState.ERROR;
                                }
                            }
                        } else {
                            if (varNames[i].equals("FREQUENCY")) {
                                if (i < parts.length) {
                                    lastX = Double.parseDouble(parts[i]);
                                } else {
                                    Log.log("ERROR: No LAST found (" + i + ")");
                                    state = ParseState.ERROR;
                                }
                            }
                        }
                    }
                }
                if (lastX == Double.POSITIVE_INFINITY) {
                    Log.log("ERROR: Could not find LAST time point");
                    state = ParseState.ERROR;
                }
            }
        }
    }

    private void parseFactor(final String value) {
        if (value == null) {
            throw new IllegalArgumentException();
        } else {
            if (!isNtuples) {
                Log.log("ERROR: Expecting FACTOR only in NTUPLES");
                state = ParseState.ERROR;
            } else if (dataSupported) {
                if (varNames == null) {
                    Log.log("ERROR: Expecting VAR_NAME before FACTOR");
                    state = ParseState.ERROR;
                } else {
                    // All four factors are reset to 1.0 before assignment, so a column absent from
                    // VAR_NAME ends with factor 1.0. yFactor is reset here but no column sets it,
                    // since DATA TABLE uses realFactor and imagFactor.
                    xFactor = 1.0;
                    realFactor = 1.0;
                    imagFactor = 1.0;
                    yFactor = 1.0;
                    String[] parts = value.split(",\\s*");

                    for (int i = 0; i < varNames.length; i++) {
                        if (isFid) {
                            if (varNames[i].equals("TIME")) {
                                if (i < parts.length) {
                                    xFactor = Double.parseDouble(parts[i]);
                                } else {
                                    Log.log("ERROR: No TIME FACTOR (" + i + ")");
                                    state = ParseState.ERROR;
                                }
                            } else if (varNames[i].equals("FID/REAL")) {
                                if (i < parts.length) {
                                    realFactor = Double.parseDouble(parts[i]);
                                } else {
                                    Log.log("ERROR: No FID/REAL FACTOR (" + i + ")");
                                    state = ParseState.ERROR;
                                }
                            } else if (varNames[i].equals("FID/IMAG")) {
                                if (i < parts.length) {
                                    imagFactor = Double.parseDouble(parts[i]);
                                } else {
                                    Log.log("ERROR: No FID/IMAG FACTOR (" + i + ")");
                                    state = ParseState.ERROR;
                                }
                            }
                        } else {
                            if (varNames[i].equals("FREQUENCY")) {
                                if (i < parts.length) {
                                    xFactor = Double.parseDouble(parts[i]);
                                } else {
                                    Log.log("ERROR: No FREQUENCY FACTOR (" + i + ")");
                                    state = ParseState.ERROR;
                                }
                            } else if (varNames[i].equals("SPECTRUM/REAL")) {
                                if (i < parts.length) {
                                    realFactor = Double.parseDouble(parts[i]);
                                } else {
                                    Log.log("ERROR: No SPECTRUM/REAL FACTOR (" + i + ")");
                                    state = ParseState.ERROR;
                                }
                            } else if (varNames[i].equals("SPECTRUM/IMAG")) {
                                if (i < parts.length) {
                                    imagFactor = Double.parseDouble(parts[i]);
                                } else {
                                    Log.log("ERROR: No SPECTRUM/IMAG FACTOR (" + i + ")");
                                    state = ParseState.ERROR;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void parseDataTable(final String value) {
        if (value == null) {
            throw new IllegalArgumentException();
        } else {
            if (!isNtuples) {
                Log.log("ERROR: XYDATA expected, not DATA TABLE.");
                state = ParseState.ERROR;
            } else if (dataSupported && isFid) {
                final String realPattern = "(" + frequencySymbol + "++(" + realSymbol + ".." + realSymbol + "))";
                final String imagPattern = "(" + frequencySymbol + "++(" + imagSymbol + ".." + imagSymbol + "))";
                String[] parts = value.split(",\\s*");

                // The value needs at least one part after the descriptor, as in "(X++(R..R)),
                // XYDATA"; the second part is not read otherwise.
                if (parts.length < 2) {
                    Log.log("ERROR: Unknown DATA TABLE type: " + value);
                    state = ParseState.ERROR;
                } else if (realPattern.equalsIgnoreCase(parts[0])) {
                    // Each page builds a new XyData from the current numPoints, firstX, lastX and
                    // factors, so VAR_DIM, FIRST, LAST and FACTOR must come before the DATA TABLE
                    // line. A descriptor that matches neither pattern changes nothing.
                    if (numPoints <= 0) {
                        Log.log("ERROR: Unknown NPOINTS for " + parts[0]);
                        state = ParseState.ERROR;
                    } else if (firstX == Double.POSITIVE_INFINITY) {
                        Log.log("ERROR: Unknown FIRSTX for " + parts[0]);
                        state = ParseState.ERROR;
                    } else if (lastX == Double.POSITIVE_INFINITY) {
                        Log.log("ERROR: Unknown LASTX for " + parts[0]);
                        state = ParseState.ERROR;
                    } else {
                        // Only one accumulator is fed at a time: selecting real turns imaginary
                        // off, and the imaginary branch does the reverse.
                        realData = new XyData(numPoints, firstX, lastX, xFactor, realFactor);
                        readingReal = true;
                        readingImag = false;
                    }
                } else if (imagPattern.equalsIgnoreCase(parts[0])) {
                    if (numPoints <= 0) {
                        Log.log("ERROR: Unknown NPOINTS for " + parts[0]);
                        state = ParseState.ERROR;
                    } else if (firstX == Double.POSITIVE_INFINITY) {
                        Log.log("ERROR: Unknown FIRSTX for " + parts[0]);
                        state = ParseState.ERROR;
                    } else if (lastX == Double.POSITIVE_INFINITY) {
                        Log.log("ERROR: Unknown LASTX for " + parts[0]);
                        state = ParseState.ERROR;
                    } else {
                        imagData = new XyData(numPoints, firstX, lastX, xFactor, imagFactor);
                        readingImag = true;
                        readingReal = false;
                    }
                }
            } else if (dataSupported) {
                // The spectrum block uses the same descriptor matching as the FID block, with
                // FREQUENCY as x and SPECTRUM/REAL or SPECTRUM/IMAG as y.
                final String realPattern = "(" + frequencySymbol + "++(" + realSymbol + ".." + realSymbol + "))";
                final String imagPattern = "(" + frequencySymbol + "++(" + imagSymbol + ".." + imagSymbol + "))";
                String[] parts = value.split(",\\s*");

                if (parts.length < 2) {
                    Log.log("ERROR: Unknown DATA TABLE type: " + value);
                    state = ParseState.ERROR;
                } else if (realPattern.equalsIgnoreCase(parts[0])) {
                    if (numPoints <= 0) {
                        Log.log("ERROR: Unknown NPOINTS for XYDATA");
                        state = ParseState.ERROR;
                    } else if (firstX == Double.POSITIVE_INFINITY) {
                        Log.log("ERROR: Unknown FIRSTX for XYDATA");
                        state = ParseState.ERROR;
                    } else if (lastX == Double.POSITIVE_INFINITY) {
                        Log.log("ERROR: Unknown LASTX for XYDATA");
                        state = ParseState.ERROR;
                    } else {
                        realData = new XyData(numPoints, firstX, lastX, xFactor, realFactor);
                        readingReal = true;
                        readingImag = false;
                    }
                } else if (imagPattern.equalsIgnoreCase(parts[0])) {
                    if (numPoints <= 0) {
                        Log.log("ERROR: Unknown NPOINTS for " + parts[0]);
                        state = ParseState.ERROR;
                    } else if (firstX == Double.POSITIVE_INFINITY) {
                        Log.log("ERROR: Unknown FIRSTX for " + parts[0]);
                        state = ParseState.ERROR;
                    } else if (lastX == Double.POSITIVE_INFINITY) {
                        Log.log("ERROR: Unknown LASTX for " + parts[0]);
                        state = ParseState.ERROR;
                    } else {
                        imagData = new XyData(numPoints, firstX, lastX, xFactor, imagFactor);
                        readingImag = true;
                        readingReal = false;
                    }
                }
            }
        }
    }

    private void parsePage(final String value) {
        if (value == null) {
            throw new IllegalArgumentException();
        } else {
            // A new PAGE stops data going to the previous page's accumulator until the next DATA
            // TABLE line selects one.
            readingReal = false;
            readingImag = false;
        }
    }

    private void parseAqMod(final String value) {
        if (value == null) {
            throw new IllegalArgumentException();
        } else {
            // A missing or unparseable value stays null, and buildFidSpectrum and
            // BrukerDigitalFilter receive it that way.
            aqMod = parseDouble(value, UNSET_DOUBLE);
        }
    }

    private void parseDigMod(final String value) {
        if (value == null) {
            throw new IllegalArgumentException();
        } else {
            digMod = parseDouble(value, UNSET_DOUBLE);
        }
    }

    private void parseDqdMode(final String value) {
        if (value == null) {
            throw new IllegalArgumentException();
        } else {
            dqdMode = parseDouble(value, UNSET_DOUBLE);
        }
    }

    private void parseGrpDly(final String value) {
        if (value == null) {
            throw new IllegalArgumentException();
        } else {
            grpDelay = parseDouble(value, UNSET_DOUBLE);
        }
    }

    private void parseDecim(final String value) {
        if (value == null) {
            throw new IllegalArgumentException();
        } else {
            decim = parseDouble(value, UNSET_DOUBLE);
        }
    }

    private void parseDspFvs(final String value) {
        if (value == null) {
            throw new IllegalArgumentException();
        } else {
            dspFvs = parseDouble(value, UNSET_DOUBLE);
        }
    }

    private static Double parseDouble(final String s, final Double defaultValue) {
        Double result = defaultValue;

        try {
            // The string is trimmed and cut at the first comma or whitespace, so "12.5, 3" gives
            // 12.5 and "400.13 MHz" gives 400.13. A null s would throw NullPointerException, which
            // is not caught, but every caller checks for null first.
            String[] parts = s.trim().split("[,\\s]");

            if (parts.length > 0) {
                result = Double.valueOf(parts[0]);
            }
        } catch (NumberFormatException e) {
            // Only NumberFormatException is caught; the default is returned and a warning is
            // logged.
            Log.log("WARNING: couldn't parse double out of: " + s);
        }

        return result;
    }

    private static String parseFirstToken(final String s, final String defaultValue) {
        String result = defaultValue;

        // Uses the same split as parseDouble, then lower-cases the first token, so "HZ, extra"
        // gives "hz".
        String[] parts = s.trim().split("[,\\s]");
        if (parts.length > 0) {
            result = parts[0].trim().toLowerCase();
        }

        return result;
    }

    private static boolean isSupportedVersion(final double version) {
        // Accepts 4.24 through 6.0 inclusive. The -1.0 used for unparsed versions is rejected.
        if (version < 4.24 || version > 6.0) {
            return false;
        }

        return true;
    }

    // Builds a spectrum out of FID data.
    private final DataPoint[] buildFidSpectrum() {
        DataPoint[] retMe = null;

        // Both columns must have been read, the time axis must run forward, and both columns must
        // have the same length. Any failure logs a message and returns null.
        if (realData == null || imagData == null) {
            Log.log("ERROR: Incomplete FID information");
        } else if (firstX > lastX) {
            Log.log("ERROR: TIME is backwards.");
        } else {
            double[] real = realData.getValues();
            double[] imag = imagData.getValues();

            if (real.length != imag.length) {
                Log.log("ERROR: real and imaginary sizes don't match!");
            } else {
                // A non-null aqMod negates every imaginary value, so (3, 2) becomes (3, -2);
                // otherwise the values pass through unchanged.
                int imagMultiplier = (aqMod == UNSET_DOUBLE) ? 1 : -1;

                retMe = new DataPoint[real.length];

                for (int ii = 0; ii < real.length; ii++) {
                    retMe[ii] = new DataPoint(real[ii], imagMultiplier * imag[ii]);
                }

                // The correction receives the assembled points after the sign change, together
                // with the six acquisition values, null where unset.
                BrukerDigitalFilter.applyDigitalFilterCorrection(retMe, aqMod, digMod, dqdMode,
                        grpDelay, decim, dspFvs);
            }
        }

        return retMe;
    }

    private final DataPoint[] buildSpectrum() {
        // Stays null when no real column was read, and also in the failure case below.
        DataPoint[] spectrum = null;

        if (realData != null) {
            double[] real = realData.getValues();

            double[] imaginary = null;

            if (real == null) {

                // nothing to do

            } else {

                // Ascending x data is reversed in place so the result runs from high x to low x:
                // [a, b, c, d] becomes [d, c, b, a], and an odd middle element stays put.
                if (firstX < lastX) {

                    for (int i = 0; i < real.length / 2; i++) {
                        double temp = real[i];
                        real[i] = real[real.length - 1 - i];
                        real[real.length - 1 - i] = temp;
                    }

                }

                if (imagData != null) {
                    imaginary = imagData.getValues();
                    // A missing or differently sized imaginary part logs a message and leaves the
                    // result null; the real part is not used on its own in this case.
                    if ((imaginary == null) || (imaginary.length != real.length)) {
                        Log.log("Failed to parse imaginary spectrum!");

                    } else {

                        // The imaginary column is reversed under the same condition, so both
                        // columns stay aligned point by point.
                        if (firstX < lastX) {

                            for (int i = 0; i < imaginary.length / 2; i++) {
                                double temp = imaginary[i];
                                imaginary[i] = imaginary[imaginary.length - 1 - i];
                                imaginary[imaginary.length - 1 - i] = temp;
                            }

                        }

                        spectrum = combineRealImag(real, imaginary);

                    }

                } else {
                    // Without an imaginary column the real values are converted directly, with no
                    // rotation or phasing.
                    spectrum = ComplexArrays.toDataPoints(real);
                }

            }

        }

        return spectrum;
    }

    private final DataPoint[] combineRealImag(final double[] real, final double[] imag) {

        // Both arrays must be non-null and of equal length; the length is only checked by the
        // assertion.
        if (real == null || imag == null) {
            throw new IllegalArgumentException();
        }
        assert (real.length == imag.length);

        DataPoint[] retMe = null;

        DataPoint[] complex = new DataPoint[real.length];

        // Points are paired index by index before either path below.
        for (int i = 0; i < complex.length; i++) {
            complex[i] = new DataPoint(real[i], imag[i]);
        }

        // Without phase correction the spectrum only needs rotating.
        if (phase0 == 0.0 && phase1 == 0.0) {
            retMe = rotateSpectrum(complex, true);

        } else {
            // combineRealImag is reached only from buildSpectrum, which runs when isFid is false,
            // so isComplex() is false on this path.
            if (!isComplex()) {
                // Apply the phase correction, converting degrees to radians.
                double phased0 = -phase0 * Math.PI / 180;
                // Both angles are negated, so phase0 of 90 gives about -1.5708 radians. The phased
                // result is written into an array of the same length and converted to points, and
                // no rotation or normalization follows on this path.
                double phased1 = -phase1 * Math.PI / 180;
                Phasing phasing = new Phasing(phased0, phased1);
                double[] phasedData = new double[complex.length];
                ComplexArrays.applyPhasing(phasing, real, imag, phasedData);
                retMe = ComplexArrays.toDataPoints(phasedData);
            }
        }

        return retMe;
    }

    private final DataPoint[] rotateSpectrum(final DataPoint[] spectrum, final boolean rotateImaginary) {
        // A null or empty array throws IllegalArgumentException.
        if ((spectrum == null) || (spectrum.length <= 0)) {
            throw new IllegalArgumentException();
        }
        DataPoint[] retMe = new DataPoint[spectrum.length];

        // ofs is n/2 by integer division. For n = 7 that is 3, not 3.5. nReal rounds up so an odd
        // middle slot is also written.
        int ofs = spectrum.length / 2;
        int nReal = (spectrum.length + 1) / 2;

        for (int i = 0; i < retMe.length; i++) {
            // Output slot i takes input slot (ofs + 1 + i) mod n, so for n = 4, ofs is 2 and the
            // slots read are 3, 0, 1, 2.
            retMe[i] = spectrum[(ofs + 1 + i) % spectrum.length];
        }

        // With rotateImaginary set, the rotated order is written back, reversed, into the caller's
        // array: for n = 4 the input s0..s3 ends as s2, s1, s0, s3, and for n = 3 as s1, s0, s2.
        // Without it, retMe itself is reversed, which for n = 4 gives the same order.
        for (int i = 0; i < nReal; i++) {
            if (!rotateImaginary) {
                DataPoint temp = retMe[i];
                retMe[i] = retMe[retMe.length - 1 - i];
                retMe[retMe.length - 1 - i] = temp;
            } else {
                spectrum[i] = retMe[retMe.length - 1 - i];
                spectrum[retMe.length - 1 - i] = retMe[i];
            }
        }

        DataPoint[] rotatedSpectrum = retMe;

        // The returned array depends on the flag: the input array when rotateImaginary is true,
        // and the new array otherwise.
        if (rotateImaginary) {
            rotatedSpectrum = spectrum;
        }

        // DataPointArrays.normalize is called only here, so only the unphased complex path of
        // buildSpectrum passes its points through it.
        DataPointArrays.normalize(rotatedSpectrum);

        return rotatedSpectrum;
    }

}
