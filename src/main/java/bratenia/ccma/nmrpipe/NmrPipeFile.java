package bratenia.ccma.nmrpipe;

import bratenia.ccma.conversion.view.Spectrum;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * This abstract class represents all of the characteristics common
 * to all nmrPipe files. <br>
 * 
 */
abstract class NmrPipeFile extends Spectrum
{
    /**
     * Name of file that this object represents.
     */
    protected final Path path;

    /**
     * First 512 floats of raw data.
     */
    protected final float[] header;

    /**
     * Endian-ness of data; set while the header is loaded, null if it could not be detected.
     */
    private ByteOrder byteOrder;

    /**
     * Constructor.
     * @param file         name of file represented
     */
    protected NmrPipeFile(Path file)
    {
        Preconditions.checkNotNull(file);

        this.path = file;

        // loadHeader also sets byteOrder, so it must run before isSupportedFormat or any getter
        // that reads the header or byte order.
        header = loadHeader(file);
        if (header == null)
            throw new IllegalArgumentException("No NMRPipe data in file");
        // isSupportedFormat is overridden by subclasses and runs here during super construction,
        // so overrides may use only header and byteOrder, never subclass fields.
        if (!isSupportedFormat())
            throw new IllegalArgumentException("Not a supported nmrpipe file");
    }

    /**
     * Returns endian-ness of data; only valid after the header has been loaded.
     * @return endian-ness of data
     */
    protected ByteOrder getByteOrder()
    {
        assert byteOrder != null;
        return byteOrder;
    }


    @Override
    public long getTimestamp()
    {
        assert header != null;
        int month = (int) header[294] ;
        int day = (int) header[295];
        int year = (int) header[296];
        int hour=(int) header[283];
        int minute=(int) header[284];
        int second=(int) header[285];
        // A zero month, day or year means the header holds no acquisition date, reported as -1
        // rather than a bogus time.
        if (month==0||day==0||year==0)
            return -1;
        else {
            // Calendar months are zero based, hence month-1; the instant is taken in the default
            // time zone, so the same file can give different values on other machines.
            Calendar c=Calendar.getInstance();
            c.set(year, month-1, day, hour, minute, second);
            c.set(Calendar.MILLISECOND, 0);
            long l= c.getTimeInMillis();
            return l;
        }
    }

    @Override
    public double getFirstDelay()
    {
        return -1;
    }

    @Override
    public List getEffects()
    {
        return new ArrayList<Spectrum>();
    }

    @Override
    public double getFrequency()
    {
        return header[119];
    }

    @Override
    public int getTransients()
    {
        return -1;
    }


    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public double getSpectralWidth()
    {
        return header[100];
    }

    @Override
    public String getComment()
    {
        return "";
    }

    /**
     * Returns the reference ppm of the spectrum.
     * @return the reference ppm of the spectrum
     */
    @Override
    public double getZeroHzRatio()
    {
        // Double.MAX_VALUE is the sentinel for "no reference ppm known" when the offset is zero or
        // the result is the centre.
        Double result = Double.MAX_VALUE;

        double offset = header[101];
        if (offset != 0.0) {
            // Reference position derived from the header offset relative to the spectral width
            Double ppm = (offset + getSpectralWidth()) / getSpectralWidth();
            // A ppm within 0.0001 of 0.5 is treated as the spectrum centre and left as the
            // sentinel; e.g. offset -500 with width 1000 gives 0.5.
            if (Math.abs(0.5 - ppm) > 0.0001)
                result = ppm;
        }

        return result;
    }

    @Override
    public double getTemperature()
    {
        // The header stores temperature in Celsius; 273.15 converts it to Kelvin, so 25 gives
        // 298.15.
        return header[157] + 273.15;
    }

    /**
     * Returns {@code true} if this file is in a format that the NMRPipe converter knows how to process.
     * @return {@code true} if the format is supported
     */
    protected boolean isSupportedFormat()
    {
        return isValidHeader(header);
    }

    /**
     * Returns the value of the FTFLAG byte in the file.
     * This value can be used to determine the general type of the file.
     * @return the value of the FTFLAG byte
     */
    protected int getFtFlag()
    {
        return readFtFlag(header);
    }

    /**
     * Returns the point count for the spectrum.
     * @return point count for the spectrum
     */
    protected int getPointCount()
    {
        return (int) header[99];
    }

    /**
     * Tries to detect endian-ness of the given byte buffer.
     * @param buffer    buffer to scan
     * @return endian-ness if known, or {@code null} if not
     */
    protected static ByteOrder detectByteOrder(ByteBuffer buffer)
    {
        if (buffer == null)
            throw new IllegalArgumentException();

        ByteOrder order = null;
        // The buffer starts big-endian, so this first check tests big-endian; the float at byte 8
        // (header word 2) must equal this exact value.
        if (buffer.getFloat(8) == 2.345F)
            order = ByteOrder.BIG_ENDIAN;
        else {
            // This changes the caller's buffer order; the caller resets the order from the
            // returned value before reading.
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            float magic = buffer.getFloat(8);
            if (magic == 2.345F)
                order = ByteOrder.LITTLE_ENDIAN;
            else
                Log.log("Could not find byte order from " + magic);
        }
        return order;
    }

    /**
     * Returns {@code true} if the given buffers represents the header of a supported nmrPipe file.
     * @param header    header to check
     * @return {@code true} if the given buffer represents the header of a supported nmrPipe file
     */
    protected static boolean isValidHeader(float[] header)
    {
        if (header == null)
            throw new IllegalArgumentException();

        // Word 0 must be zero and word 1 a fixed value; both are compared exactly, so the header
        // must already be decoded in the right byte order.
        if (header[0] != 0.0f) {
        	Log.log("Not an nmrpipe file");
            return false;
        }
        else if (header[1] != 4.0086362E09F) {
            Log.log("Not IEEE format");
            return false;
        }
        else if ((int) header[9] != 1) {
            Log.log("Expecting one and only one dimension");
            return false;
        }
        else {
            int ftFlag = readFtFlag(header);
            // This base check accepts FTFLAG 0 or 1; subclasses narrow it further.
            if ((ftFlag != 1) && (ftFlag != 0)) {
                Log.log("Unrecognized FTFLAG " + ftFlag);
                return false;
            }
        }

        return true;
    }

    /**
     * Reads the value of the FTFLAG byte from the given header.
     * @param header    header to evaluate
     * @return the value of the FTFLAG byte
     */
    protected static int readFtFlag(float[] header)
    {
        if (header == null)
            throw new IllegalArgumentException();

        return (int) header[220];
    }

    /**
     * Reads the next 512 floats from the given buffer.
     * @param buffer    buffer to read; assumed to be in the correct order
     * @return the first 512 floats in the given buffer, or {@code null} if there are not 512 floats left in the buffer
     */
    protected static float[] readHeader(ByteBuffer buffer)
    {
        if (buffer == null)
            throw new IllegalArgumentException();

        float[] header = new float[512];

        // Reading always restarts at position 0, whatever the buffer's previous position, so
        // detection reads before this do not shift the header.
        buffer.position(0);

        for (int i = 0;
                i < 512;
                ++i) {
            try {
                header[i] = buffer.getFloat();
            }
            catch (BufferUnderflowException e) {
                Log.log("Failed to read at " + (i + 1) + " / 512");
                header = null;
                break;
            }
        }

        return header;
    }

    /**
     * Reads and returns nmrPipe header from given file.
     * @param file          file to open
     * @return header bytes, or {@code null} if a header could not be loaded
     */
    private float[] loadHeader(Path file)
    {
        Preconditions.checkNotNull(file);

        float[] header = null;

        try (
                FileChannel channel = FileChannel.open(file, StandardOpenOption.READ);
           ) {
            // Read the 2048 byte FDATA block.  That is 512 floats * 4 bytes per float.
            // Note this does not include the data arrays; that is in a different method.
            ByteBuffer block = ByteBuffer.allocate(2048);
            // A single read may return fewer bytes than asked; anything short of the full 2048 is
            // treated as no header rather than retried.
            int bytesRead = channel.read(block);
            if (bytesRead == -1)
                Log.log("Premature EOF reading FDATA");
            else if (bytesRead != 2048)
                Log.log("Only read " + bytesRead + " out of 2048 bytes");
            else {
                // Byte order must be detected before readHeader, since every float in the header
                // depends on it.
                byteOrder = detectByteOrder(block);
                if (byteOrder != null) {
                    block.order(byteOrder);
                    header = readHeader(block);
                }
            }
        }
        catch (IOException e) {
            // I/O errors are logged and turned into a null header, which the constructor reports
            // as IllegalArgumentException.
            Log.logWithCause("ERROR: NMRPipe file", e);
        }

        return header;
    }
}
