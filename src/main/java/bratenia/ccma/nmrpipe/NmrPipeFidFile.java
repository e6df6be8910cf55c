package bratenia.ccma.nmrpipe;

import bratenia.ccma.conversion.view.ConversionOptionsView;
import bratenia.ccma.conversion.view.Spectrum;
import bratenia.ccma.a.g.a.a.bruker1r.BrukerDigitalFilter;
import bratenia.utils.files.FileUtils;
import bratenia.utils.log.Log;
import bratenia.utils.math.ArrayStats;
import bratenia.utils.math.DataPoint;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to support nmrPipe fid files. <br>
 * 
 */
public class NmrPipeFidFile extends NmrPipeFile {
    /**
     * Factory method that creates a new structure Spectrum implementation
     * if the supplied file contains nmrPipe fid-file data, or {@code null} if not.
     *
     * @param file file to check
     * @return a new Spectrum implementation if the data was found, or {@code null} if not
     */
    public static final Spectrum loadHeader(Path file) {
        // Any failure, including a rejected or unreadable header, is logged and gives null so
        // callers can probe files with this method.
        Spectrum result = null;
        try {
            result = new NmrPipeFidFile(file);
        } catch (Throwable t) {
            Log.logThrowable(t);
        }
        return result;
    }

    /**
     * Factory method that returns a new options panel for the file type that this class represents.
     *
     * @return a new options panel
     */
    public static final ConversionOptionsView createLoader() {
        return new NmrPipeFidOptions();
    }

    /**
     * Returns {@code true} if the given file is an nmrPipe fid file
     * (i.e., the file is on disk and ends with ".fid").
     *
     * @param file file to test
     * @return {@code true} if the given file is an nmrPipe fid file
     */
    public static final boolean isFidFile(Path file) {
        return (file != null) &&
                Files.exists(file) && !Files.isDirectory(file) &&
                FileUtils.getExtension(file).equals(".fid");
    }

    /**
     * Constructor.
     *
     * @param file name of file represented
     */
    private NmrPipeFidFile(Path file) {
        super(file);
    }

    @Override
    public DataPoint[] getTimeDomainPoints() {
        DataPoint[] points = null;

        // Read the array of data immediately following the 2048 byte fdata/header block.
        // Note that the points in the file are not padded out to be a power of 2;
        // rather, the number of points in the file is defined in the header.
        int numberOfPoints = getPointCount();
        if (numberOfPoints > 0) {
            // Each point is a real and an imaginary float, 8 bytes; e.g. 16384 points need 131072
            // bytes after the header.
            long expectedBytes = numberOfPoints * 8L;
            try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
                long availableBytes = Math.max(channel.size() - 2048L, 0L);
                // The buffer size is an int, so sizes beyond Integer.MAX_VALUE are refused as well
                // as those larger than the file.
                if (expectedBytes > availableBytes || expectedBytes > Integer.MAX_VALUE) {
                    Log.log("Only " + availableBytes + " out of " + expectedBytes + " bytes available");
                    return null;
                }
                ByteBuffer block = ByteBuffer.allocate((int) expectedBytes);
                channel.position(2048L);
                int actualBytes = channel.read(block);
                if (actualBytes == -1)
                    Log.log("Unexpected EOF reading spectrum");
                else if (actualBytes != expectedBytes)
                    Log.log("Only read " + actualBytes + " out of " + expectedBytes + " bytes");
                else {
                    block.order(getByteOrder());
                    block.position(0);

                    // The raw data for an nmrPipe fid file in linearized complex form is
                    // stored as real, real, real, ..., imaginary, imaginary, imaginary..
                    // Therefore, we must read the real and imaginary points separately.
                    double[] real = new double[numberOfPoints];
                    // Data are stored as all reals followed by all imaginaries, so the order of
                    // these two loops must match the file.
                    for (int i = 0; i < numberOfPoints; ++i)
                        real[i] = block.getFloat();
                    double[] imaginary = new double[numberOfPoints];
                    for (int i = 0; i < numberOfPoints; ++i)
                        imaginary[i] = block.getFloat();

                    // Our application requires the lengths of the data arrays to be a power of 2.
                    int paddedSize = numberOfPoints;
                    // Padding to a power of two: e.g. 12000 points becomes 16384, with the extra
                    // points set to zero.
                    if (!ArrayStats.isPowerOfTwo(paddedSize))
                        paddedSize = ArrayStats.nextPowerOfTwo(paddedSize);

                    // Create an array of data that contains our samples and zero point padding.
                    points = new DataPoint[paddedSize];
                    int aqSign = getAqSign();
                    for (int i = 0; i < points.length; ++i) {
                        if (i < numberOfPoints) {
                            // AQSIGN 16 keeps the imaginary sign; 0 negates it. isSupportedFormat
                            // has already rejected other values.
                            if (aqSign == 16)
                                points[i] = new DataPoint(real[i], imaginary[i]);
                            else {
                                assert aqSign == 0;
                                points[i] = new DataPoint(real[i], -imaginary[i]);
                            }
                        }
                        else {
                            points[i] = DataPoint.ZERO;
                        }
                    }

                    // Correct for group delay
                    double groupDelay = getGroupDelay();
                    // The group delay shift runs before the first-point correction, so that
                    // correction applies to the shifted data.
                    if (groupDelay != 0.0) {
                        Log.log("Using group delay shift: " + groupDelay);
                        BrukerDigitalFilter.shiftSpectrum(points, groupDelay);
                    }

                    // Correct for shift point
                    double referenceShift = getReferenceShift();
                    // -1.0 means no reference shift is set in the header.
                    if (referenceShift != -1.0)
                        points[0] = points[0].shifted(referenceShift);
                }
            } catch (IOException e) {
                Log.logWithCause("ERROR reading fid points:", e);
            }
        }

        return points;
    }

    @Override
    public List getEffects() {
        return new ArrayList<Spectrum>();
    }

    @Override
    public boolean isComplex() {
        return true;
    }

    @Override
    protected boolean isSupportedFormat() {
        boolean isSupported = super.isSupportedFormat();
        if (isSupported) {
            // All of the "FTFLAG" values for nmrPipe files have specific meanings.
            // For our purpose, we only care about files that indicate "not frequency".
            int ftFlag = getFtFlag();
            // FID files need FTFLAG 0 (time domain); 1 belongs to the ft2 reader.
            if (ftFlag != 0)
                isSupported = false;
            else {
                // The "AQSIGN" value for nmrPipe files have specific meanings.
                // For our purpose, we only care about files that indicate "states" or "tppi".
                int aqSign = getAqSign();
                if ((aqSign != 0) && (aqSign != 16)) {
                    Log.log("Unsupported AQSIGN " + aqSign);
                    return false;
                }

                // The "QUADFLAG" for nmrPipe files have specific meanings.
                // For our purpose, we only care about files that indicate "complex".
                int quadFlag = getQuadFlag();
                if (quadFlag != 0) {
                    Log.log("Unsupported QUADFLAG " + quadFlag);
                    isSupported = false;
                }
            }
        }

        return isSupported;
    }

    /**
     * Returns the value of the AQSIGN field for the file.
     *
     * @return the value of the AQSIGN field for the file
     */
    private int getAqSign() {
        return (int) header[64];
    }

    /**
     * Returns the value of the QUADFLAG field for the file.
     *
     * @return the value of the QUADFLAG field for the file
     */
    private int getQuadFlag() {
        return (int) header[56];
    }

    /**
     * Returns the reference shift point for the fid data.
     *
     * @return the reference shift point for the fid data
     */
    private double getReferenceShift() {
        return header[418];
    }

    /**
     * Returns the group delay for the fid data.
     *
     * @return the group delay for the fid data
     */
    private double getGroupDelay() {
        return header[40];
    }
}
