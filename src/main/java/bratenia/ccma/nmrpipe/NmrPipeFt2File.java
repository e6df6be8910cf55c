package bratenia.ccma.nmrpipe;

import bratenia.ccma.common.ComplexArrays;
import bratenia.ccma.conversion.view.ConversionOptionsView;
import bratenia.ccma.conversion.view.Spectrum;
import bratenia.utils.files.FileUtils;
import bratenia.utils.log.Log;
import bratenia.utils.math.DataPoint;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * This class is used to support nmrPipe ft2 files. <br> 
 * 
 */
public class NmrPipeFt2File extends NmrPipeFile
{
    /**
     * Loads the given file, creates and populates a Spectrum object using header data, and returns it.
     * @param file file to load
     * @return a spectrum created from the given file
     */
    public static final Spectrum loadHeader(Path file)
    {
        Spectrum spectrum = null;
        try {
            spectrum = new NmrPipeFt2File(file);
        }
        catch (Throwable t) {
            Log.logThrowable(t);
        }
        return spectrum;
    }

    /**
     * Factory method that returns a new options panel for the file type that this class represents.
     * @return a new options panel
     */
    public static final ConversionOptionsView createLoader()
    {
        return new NmrPipeFt2Options();
    }

    /**
     * Returns {@code true} if the given file is an nmrPipe ft2 file
     *  (i.e., the file is on disk and ends with ".ft2").
     * @param file file to test
     * @return {@code true} if the given file is an nmrPipe ft2 file
     */
    public static final boolean isFt2File(Path file)
    {
        return (file != null) &&
                Files.exists(file) && !Files.isDirectory(file) &&
                FileUtils.getExtension(file).equals(".ft2");
    }

    /**
     * Constructor.
     * @param file name of file represented
     */
    private NmrPipeFt2File(Path file)
    {
        super(file);
    }

    @Override
    public DataPoint[] getTimeDomainPoints()
    {
        DataPoint[] points = null;

        // Read the array of data immediately following the 2048 byte fdata/header block.
        int numberOfPoints = getPointCount();
        if (numberOfPoints <= 0)
            Log.log("Bad spectrum size " + numberOfPoints);
        else {
            // FT2 data are real only, 4 bytes per point, with no padding or imaginary half read
            // here.
            long expectedBytes = numberOfPoints * 4L;
            try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
                long availableBytes = Math.max(channel.size() - 2048L, 0L);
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
                    double[] real = new double[numberOfPoints];
                    block.order(getByteOrder());
                    block.position(0);
                    for (int i = 0; i < real.length; ++i)
                        real[i] = block.getFloat();

                    // The real data are converted to complex points by ComplexArrays; their length
                    // is the header's point count.
                    points = ComplexArrays.fromReal(real);
                }
            } catch (IOException e) {
                Log.logWithCause("ERROR reading FID points", e);
            }
        }

        return points;
    }

    @Override
    public boolean isComplex()
    {
        return false;
    }

    @Override
    protected boolean isSupportedFormat()
    {
        boolean isSupported = super.isSupportedFormat();
        if (isSupported) {
            // All of the "FTFLAG" values for nmrPipe FT2 files have specific meanings.
            // For our purpose, we only care about files that indicate "frequency".
            int ftFlag = getFtFlag();
            // A FTFLAG of 1 (frequency domain) is required; 0 and anything else are rejected here.
            if (ftFlag == -1)
                isSupported = false;
            else if (ftFlag == 1)
                isSupported = true;
            else {
                Log.log("Unrecognized FTFLAG " + ftFlag);
                isSupported = false;
            }
        }

        return isSupported;
    }
}
