/*
 * Reads one spectrum from an .mnova file into the Spectrum interface. open and canOpen are the
 * entry points. The constructor checks the path and calls loadSpectrum, which asks findSpectrum to
 * walk the file's pages, items and spectrum lists through MnovaParser and take the first usable
 * block. loadSpectrum then copies that block's frequency, width and reference into fields and
 * decodes its float samples into points, which the getters return. If no usable block exists, a
 * notice is set and an IOException is thrown. The constructor wraps it unchecked, and open logs it
 * and returns null.
 */
package bratenia.ccma.a.g.a.a.mnova;

import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.common.ComplexArrays;
import bratenia.ccma.conversion.ConverterMessages;
import bratenia.ccma.common.ReaderMessage;
import bratenia.ccma.conversion.view.ConversionOptionsView;
import bratenia.ccma.conversion.view.Spectrum;
import bratenia.ccma.a.g.a.a.mnova.MnovaParser.BlockHeader;
import bratenia.ccma.a.g.a.a.mnova.MnovaParser.FileHeader;
import bratenia.ccma.a.g.a.a.mnova.MnovaParser.ItemHeader;
import bratenia.ccma.a.g.a.a.mnova.MnovaParser.PageHeader;
import bratenia.ccma.a.g.a.a.mnova.MnovaParser.SpectraList;
import bratenia.ccma.a.g.a.a.mnova.MnovaParser.SpectrumDimension;
import bratenia.ccma.effect.Phasing;
import bratenia.utils.files.FileUtils;
import bratenia.utils.log.Log;
import bratenia.utils.math.DataPoint;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

/**
 * This class is used to read the .mnova file format of the Mnova NMR processing package.  Only uncompressed 1D
 * spectra in the frequency domain can be read.
 *
 */
public final class MnovaSpectrumFile extends Spectrum
{
    /**
     * Reported as an error; its text is the compressed-spectrum message filled with the product's
     * marketing name.
     */
    private static class CompressedSpectrumNotice implements ReaderMessage
    {
        @Override
        public String getMessage()
        {
            return ConverterMessages.printf(ConverterMessages.convErrorMnovaCompressedDesc$, BuildInfo.getMarketingName());
        }

        @Override
        public boolean isError()
        {
            return true;
        }
    }

    /**
     * Stays at Double.MAX_VALUE when the file's reference is exactly 0.0, because loadSpectrum
     * then skips the offset calculation.
     */
    private double referenceOffset = Double.MAX_VALUE;
    private double sweepWidth = -1.0;
    private double observeFrequency = -1.0;

    /**
     * Stays null until loadSpectrum has decoded the sample block.
     */
    private DataPoint[] points = null;

    /**
     * Catches every Throwable, including the RuntimeException and IllegalArgumentException the
     * constructor can throw, so callers get null instead of an exception and must check for it.
     */
    public static final Spectrum open(Path file)
    {
        try
        {
            return new MnovaSpectrumFile(file);
        }
        catch (Throwable e)
        {
            Log.logThrowable(e);
            return null;
        }
    }

    public static final boolean canOpen(Path file)
    {
        // Only an existing regular path whose extension equals ".mnova" exactly passes; the
        // comparison is case-sensitive, so ".MNOVA" is rejected.
        return file != null
            && Files.exists(file)
            && !Files.isDirectory(file)
            && FileUtils.getExtension(file).equals(".mnova");
    }

    public static final ConversionOptionsView createOptionsView()
    {
        return new MnovaOptionsView();
    }

    private MnovaSpectrumFile(Path file)
    {
        // Repeats the canOpen test so that direct construction with a bad path fails before the
        // file is opened.
        Preconditions.checkArgument(canOpen(file));

        try
        {
            loadSpectrum(file);
        }
        catch (IOException e)
        {
            // Wraps the IOException so the constructor needs no throws clause; open turns it into
            // a null result.
            throw new RuntimeException(e);
        }
    }

    @Override
    public double getSpectralWidth()
    {
        return sweepWidth;
    }

    @Override
    public double getFrequency()
    {
        return observeFrequency;
    }

    @Override
    public long getTimestamp()
    {
        //We don't have a way to come up with a good number
        return -1;
    }

    @Override
    public String getName()
    {
        // Returns the shared Spectrum.FILE_TYPE constant, not anything read from the file.
        return Spectrum.FILE_TYPE;
    }

    @Override
    public int getTransients()
    {
        //We don't have a way to come up with a good number
        return -1;
    }

    @Override
    //We don't have a way to come up with a good number
    public double getTemperature()
    {
        return -1;
    }

    @Override
    //We don't have a way to come up with a good number
    public double getFirstDelay()
    {
        return -1;
    }

    @Override
    public String getComment()
    {
        //We don't have a way to come up with a good number
        return "";
    }

    @Override
    public double getZeroHzRatio()
    {
        return referenceOffset;
    }

    @Override
    public DataPoint[] getTimeDomainPoints()
    {
        return points;
    }

    @Override
    public boolean isComplex()
    {
        //We don't have a way to come up with a good number
        return false;
    }

    @Override
    public List getEffects()
    {
        return null;
    }

    private void loadSpectrum(Path file)
    throws IOException
    {
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ))
        {
            BlockHeader blockHeader = findSpectrum(channel);
            // Width, frequency, reference and point count are all taken from the dimension at
            // index 1. A null there is handled the same way as finding no block.
            SpectrumDimension sw = blockHeader == null ? null : blockHeader.dimensions[1];
            if (blockHeader == null || sw == null)
            {
                // The notice is stored before throwing so it is still set on this object when the
                // exception leaves the method.
                readerMessage = new CompressedSpectrumNotice();
                throw new IOException("No uncompressed 1D spectrum available");
            }

            observeFrequency = sw.observeFrequency;
            sweepWidth = sw.sweepWidth;
            if (sw.reference != 0.0f)
            {
                // Converts the reference into a fraction of the point count. For example, with
                // 1000 points, reference 100 and sweep width 5000, the offset is (999 +
                // 100*1000/5000) / 1000 = 1019 / 1000 = 1.019.
                referenceOffset = sw.pointCount - 1 + ((sw.reference * sw.pointCount) / sw.sweepWidth);
                referenceOffset /= sw.pointCount;
            }

            ByteBuffer buffer = ByteBuffer.allocate(blockHeader.dataSize);
            // A byteOrder of 0 selects big-endian, and any other value selects little-endian.
            buffer.order(blockHeader.byteOrder == 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
            channel.position(blockHeader.dataOffset);
            channel.read(buffer);
            // One read fills the buffer from dataOffset. Rewinding moves it back to position 0 so
            // decoding starts at the first sample.
            buffer.rewind();

            boolean freq = blockHeader.domain == 0;

            // A real-only block holds one float per point and is accepted only in the frequency
            // domain (domain 0).
            if (blockHeader.realOnly)
            {
                if (!freq)
                {
                    throw new IOException("expecting freq domain data!");
                }

                //we only know how to handle real data
                double[] r = new double[sw.pointCount];
                for (int i = 0; i < sw.pointCount; ++i)
                {
                    r[i] = buffer.getFloat();
                }
                points = ComplexArrays.toDataPoints(r);
            }
            else
            {
                if (freq)
                {
                    // Complex frequency data arrives as interleaved real and imaginary floats. It
                    // is phased with a new Phasing into outr, and only that real output becomes
                    // the points.
                    double[] inr = new double[sw.pointCount], ini = new double[sw.pointCount], outr = new double[sw.pointCount];
                    for (int i = 0; i < sw.pointCount; ++i)
                    {
                        inr[i] = buffer.getFloat();
                        ini[i] = buffer.getFloat();
                    }
                    ComplexArrays.applyPhasing(new Phasing(), inr, ini, outr);
                    points = ComplexArrays.toDataPoints(outr);
                }
                else
                {
                    // Complex data outside the frequency domain keeps each real and imaginary pair
                    // as one DataPoint.
                    points = new DataPoint[sw.pointCount];
                    for (int i = 0; i < sw.pointCount; ++i)
                    {
                        points[i] = new DataPoint(buffer.getFloat() /* don't throw away the imaginary */, buffer.getFloat());
                    }
                }
            }
        }
    }

    /**
     * Returns the first block that is uncompressed, has one dimension and has domain 0, and stops
     * scanning right there. Each rejected block is logged with its page, item and spectrum index,
     * and null comes back when no block qualifies.
     */
    private BlockHeader findSpectrum(FileChannel channel)
    throws IOException
    {
        BlockHeader results = null;
        FileHeader fileHeader = MnovaParser.readFileHeader(channel);
        for (int pageIndex = 0; pageIndex < fileHeader.pageCount; pageIndex++)
        {
            PageHeader pageHeader = MnovaParser.readPageHeader(channel, fileHeader, pageIndex);
            for (int itemIndex = 0; itemIndex < pageHeader.itemCount; itemIndex++)
            {
                ItemHeader itemHeader = MnovaParser.readItemHeader(channel, pageHeader, itemIndex);
                //item type that holds a list of spectra
                if (itemHeader.type == 109)
                {
                    SpectraList spectraList = MnovaParser.readSpectraList(channel, itemHeader);
                    for (int i = 0; i < spectraList.spectrumCount; i++)
                    {
                        BlockHeader blockHeader = MnovaParser.readSpectrum(channel, spectraList, i).header;
                        boolean isUncompressed = !blockHeader.compressed;
                        boolean is1D = blockHeader.dimensionCount == 1;
                        boolean inFreqDomain = blockHeader.domain == 0;

                        boolean chooseThisOne = isUncompressed && is1D && inFreqDomain;

                        String msg = "Page " + pageIndex + ", item " + itemIndex + ", spectrum " + i + ": ";
                        if (chooseThisOne)
                        {
                            results = blockHeader;
                            msg += "chose this spectrum to convert.";
                            Log.log(msg);
                            return results;
                        }
                        else
                        {
                            // The reasons are tested in this order, so a block that is both
                            // compressed and not 1D is logged only as compressed.
                            if (blockHeader.compressed)
                            {
                                msg += "we don't know how to uncompress this spectrum!";
                            }
                            else if (!is1D)
                            {
                                msg += "this is not a 1D spectrum!";
                            }
                            else if (!inFreqDomain)
                            {
                                msg += "this spectrum is not in the frequency domain!";
                            }
                            else
                            {
                                msg += "unexpected error!";
                            }

                            //don't break out of the loop, since there might be another spectrum in the file that we can
                            //read successfully
                            Log.log(msg);
                        }
                    }
                }
            }
        }
        //no spectrum found which is compatible with this app
        return results;
    }

}
