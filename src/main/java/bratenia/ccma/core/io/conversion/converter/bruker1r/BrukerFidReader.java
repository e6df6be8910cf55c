/*
 * Reads a Bruker time-domain fid file into complex points, using the acqus or acqu parameter file
 * beside it for acquisition mode, size, data type and byte order, plus an optional info file. Both
 * paths go to BrukerReaderBase, whose acquisitionText, readDataBlock and token lookups the methods
 * here rely on. create wraps construction and returns null on any failure, and isSupported only
 * checks that a parameter file can be found. The conversion settings decide whether a
 * ReverseSpectrum effect is attached.
 */
package bratenia.ccma.core.io.conversion.converter.bruker1r;

import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.view.ConversionOptionsView;
import bratenia.ccma.conversion.view.Spectrum;
import bratenia.ccma.a.g.a.a.bruker1r.BrukerDigitalFilter;
import bratenia.ccma.a.g.a.a.bruker1r.BrukerReaderBase;
import bratenia.ccma.effect.ReverseSpectrum;
import bratenia.utils.files.FileUtils;
import bratenia.utils.log.Log;
import bratenia.utils.math.ArrayStats;
import bratenia.utils.math.DataPoint;

import com.google.common.collect.Lists;

import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Reads a Bruker "fid" file.
 */
public final class BrukerFidReader extends BrukerReaderBase {

    /**
     * Consulted only by isReverseImport, for the reverse flag kept in its extras.
     */
    private final ConversionSettings settings;

    /**
     * Creates a BrukerFidReader.
     *
     * @return the reader, or null if it could not be created.
     */
    public static final Spectrum create(Path fidPath, ConversionSettings settings) {
        try {
            return new BrukerFidReader(fidPath, settings);
        } catch (Throwable e) {
            // Any Throwable thrown while constructing is logged and turned into a null result, so
            // callers must check for null.
            Log.logThrowable(e);
        }
        return null;
    }

    public static final boolean isSupported(Path fidPath) {
        // True only for a non-directory path named fid (any letter case) with an acqus or acqu
        // file in the same directory; the data file itself is not opened.
        return findAcqusFile(fidPath) != null;
    }

    public static final ConversionOptionsView createReader() {
        return new BrukerFidOptionsView();
    }

    private final Path fidPath;

    private BrukerFidReader(Path fidPath, ConversionSettings settings) {
        // Either lookup can yield null: a missing info file is passed on as null, and so is a
        // missing parameter file when the path was not checked with isSupported.
        super(findAcqusFile(fidPath), findInfoFile(fidPath));
        this.fidPath = fidPath;
        this.settings = settings;
    }

    private static Path findAcqusFile(Path fidPath) {

        Path result = null;
        if (isFidFile(fidPath)) {
            // The path is made absolute first, so a bare relative "fid" still has a parent
            // directory; acqus is preferred over acqu.
            Path containerDir = fidPath.toAbsolutePath().getParent();
            if (containerDir != null) {

                result = containerDir.resolve("acqus");
                if (!Files.exists(result)) {
                    result = containerDir.resolve("acqu");
                    if (!Files.exists(result)) {
                        result = null;
                    }
                }
            }
        }

        return result;
    }

    private static Path findInfoFile(Path fidPath) {

        Path result = null;
        if (isFidFile(fidPath)) {
            Path containerDir = fidPath.toAbsolutePath().getParent();
            if (containerDir != null) {

                // The info file is optional; its absence gives null rather than an error here.
                result = containerDir.resolve("info");
                if (!Files.exists(result)) {
                    result = null;
                }
            }
        }

        return result;
    }

    private static boolean isFidFile(Path fidPath) {
        if (fidPath != null && !Files.isDirectory(fidPath)) {
            Path fileName = FileUtils.getFileNameOrSelf(fidPath);
            // After lowercasing only the exact name fid matches, so "FID" passes and "fid.bak"
            // does not.
            if (fileName.toString().toLowerCase().equals("fid")) {
                return true;
            }
        }

        return false;
    }

    @Override
    public double getSpectralWidth() {
        return super.getSpectralWidth();
    }

    @Override
    public DataPoint[] getTimeDomainPoints() {

        DataPoint[] points = null;

        Double modeFid = findTokenDouble("##$AQ_mod=", acquisitionText);
        // Only acquisition modes 1 and 3 are read; any other value, or a missing AQ_mod entry, is
        // logged and gives null.
        if (modeFid != null && (modeFid == 1 || modeFid == 3)) {

            double[] data = readDataBlock(fidPath);

            // A null or empty data block leaves points null without any log entry.
            if (data != null && data.length > 0) {
                Double totalDataSize = findTokenDouble("##$TD=", acquisitionText);

                // Stored values interleave real and imaginary parts, so TD counts both; it falls
                // back to the data length when absent, and half of it goes through
                // ArrayStats.paddedLength to size the array.
                int tds = (totalDataSize == null) ? data.length : totalDataSize.intValue();
                points = new DataPoint[ArrayStats.paddedLength(tds / 2)];
                for (int i = 0; i < points.length; i++) {
                    // Each point takes the real value at 2i and the negated value at 2i+1; points
                    // past TD or past the data read are ZERO. Example: TD=6 with 8 values read
                    // fills points 0 to 2 from values 0 to 5, and any point 3 is ZERO although
                    // values 6 and 7 exist.
                    if ((2 * i + 1) < tds && (2 * i + 1) < data.length) {
                        points[i] = new DataPoint(data[2 * i], -1 * data[2 * i + 1]);
                    } else {
                        points[i] = DataPoint.ZERO;
                    }
                }
                // Called only once every slot holds a point; each parameter is looked up again and
                // may be null when its token is absent from the parameter text.
                BrukerDigitalFilter.applyDigitalFilterCorrection(points,
                        findTokenDouble("##$AQ_mod=", acquisitionText),
                        findTokenDouble("##$DIGMOD=", acquisitionText),
                        findTokenDouble("##$DQDMODE=", acquisitionText),
                        findTokenDouble("##$GRPDLY=", acquisitionText),
                        findTokenDouble("##$DECIM=", acquisitionText),
                        findTokenDouble("##$DSPFVS=", acquisitionText)
                );
            }

        } else {
            Log.log("ERROR: unsupported acquisition mode: " + modeFid);
            assert points == null;
        }

        return points;
    }

    @Override
    public boolean isComplex() {
        // Always true, matching the real and imaginary pairs built in getTimeDomainPoints.
        return true;
    }

    @Override
    public List getEffects() {
        List effects = Lists.newArrayList();

        // The reverse flag from the settings is the only source of effects, so the list is empty
        // or holds one ReverseSpectrum.
        if (isReverseImport()) {
            effects.add(new ReverseSpectrum());
        }

        return effects;
    }

    @Override
    protected boolean isFloatData() {

        String dataTypeFid = findTokenValue("##$DTYPA=", acquisitionText);
        // A DTYPA value of 2 marks floating-point data; any other or missing value counts as
        // non-float.
        return dataTypeFid != null && "2".equals(dataTypeFid.trim());
    }

    @Override
    protected ByteOrder getByteOrder() {
        String byteOrdFid = findTokenValue("##$BYTORDA=", acquisitionText);

        ByteOrder byteOrder = null;
        if (byteOrdFid != null) {
            byteOrdFid = byteOrdFid.trim();
            // "big" or 1 gives big endian, "little", 2 or 0 little endian; a missing or
            // unrecognised value returns null.
            if ("big".equalsIgnoreCase(byteOrdFid) || "1".equals(byteOrdFid)) {
                byteOrder = ByteOrder.BIG_ENDIAN;
            }
            if ("little".equalsIgnoreCase(byteOrdFid) || "2".equals(byteOrdFid) || "0".equals(byteOrdFid)) {
                byteOrder = ByteOrder.LITTLE_ENDIAN;
            }
        }

        return byteOrder;
    }

    private boolean isReverseImport() {
        boolean result = false;
        String reverse = settings.getExtras().get("bruker.fid.data.import.reverse");
        if (reverse != null) {
            // Boolean.valueOf is true only for "true" in any letter case, so a malformed flag
            // behaves like false.
            result = Boolean.valueOf(reverse);
        }

        return result;
    }
}
