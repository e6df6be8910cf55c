/*
 * Base reader for Varian data that sits next to a procpar parameter file. The constructor reads
 * the procpar text once, plus an optional text file that serves as the comment. Each metadata
 * getter then looks up one named token in that text through findTokenValue and, for numbers,
 * parseNumber, and falls back to a fixed value when the token is missing or unparsable.
 * readDatapoints is the binary side: it maps a data file, checks its header and status bits, and
 * decodes the first data block through decodeDatapoints into a flat array of doubles for
 * subclasses to use.
 */
package bratenia.ccma.a.g.a.a.phasefile;

import bratenia.ccma.common.MessagesBase;
import bratenia.ccma.conversion.view.Spectrum;
import bratenia.utils.DateParser;
import bratenia.utils.files.FileUtils;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Abstract superclass for reading Varian data that comes with a procpar file.
 */
abstract class VarianProcparReader extends Spectrum
{
  /**
   * Full procpar contents; every token lookup scans this whole string again.
   */
  private final String procparText;
  private final String textContent;

  protected VarianProcparReader(final Path uniqueFile, final Path textFile)
  {
    Preconditions.checkNotNull(uniqueFile);

    // Get the text from the procpar
    procparText = readText(uniqueFile);

    // The text file is optional: when it is absent or unreadable the comment becomes the empty
    // string, never null.
    if (FileUtils.isReadablePath(textFile))
    {
      textContent = readText(textFile).trim();
    }
    else
    {
      textContent = "";
    }

    assert procparText != null && textContent != null;
  }

  // Implementation methods

  @Override
  public long getTimestamp()
  {
    final String dateStr = findTokenValue("date", procparText);
    Long date = null;

    if (dateStr != null)
    {
      date = DateParser.parse(dateStr);
    }

    // -1 marks a missing date token or a date for which the parser returned null.
    return date != null ? date : -1L;
  }

  @Override
  public double getFirstDelay()
  {
    final Double delay = parseNumber("d1", procparText);

    return delay == null ? -1 : delay;
  }

  @Override
  public double getFrequency()
  {
    final Double freq = parseNumber("sfrq", procparText);

    return freq == null ? -1 : freq;
  }

  @Override
  public int getTransients()
  {
    final Double trans = parseNumber("nt", procparText);

    // The count is parsed as a double and truncated, so "8.0" becomes 8.
    return trans == null ? -1 : trans.intValue();
  }

  @Override
  public String getName()
  {
    String seqName = findTokenValue("seqfil", procparText);
    if (seqName == null)
    {
      seqName = DEFAULT_SEQUENCE_NAME;
    }

    return seqName;
  }

  @Override
  public double getSpectralWidth()
  {
    final Double sw = parseNumber("sw", procparText);

    return sw == null ? -1.0 : sw.doubleValue();
  }

  @Override
  public String getComment()
  {
    assert textContent != null;

    return textContent;
  }

  @Override
  public double getZeroHzRatio()
  {
    final Double rfp = parseNumber("rfp", procparText);
    final Double rfl = parseNumber("rfl", procparText);

    // Double.MAX_VALUE is the result when either rfp or rfl is missing.
    Double rfRatio = Double.MAX_VALUE;
    if (rfl != null && rfp != null)
    {
      // Example: rfl 2000, rfp 0 and sw 8000 give 1 - 2000/8000 = 0.75.
      rfRatio = 1 - ((rfl - rfp) / getSpectralWidth());
    }

    return rfRatio;
  }

  /**
   * {@inheritDoc}
   * 
   * Note: the procpar value is taken as °Celsius and returned in Kelvin.
   */
  @Override
  public double getTemperature()
  {
    final Double temperatureCelsius = parseNumber("temp", procparText);

    // Example: a procpar temp of 25 returns 298.15; a missing token returns -1 rather than a
    // converted value.
    return temperatureCelsius == null ? -1 : temperatureCelsius + 273.15;
  }
  
  protected double getReceiverPhase()
  {
    // A missing rp yields 0 radians, meaning no phase shift; 90 degrees becomes π/2.
    final Double rp = parseNumber("rp", procparText);

    // Note: the procpar holds degrees, we use radians.
    return rp == null ? 0 : rp * Math.PI / 180;
  }

  protected double getLeftPhase()
  {
    final Double lp = parseNumber("lp", procparText);

    // Note: the procpar holds degrees, we use radians.
    return lp == null ? 0 : lp * Math.PI / 180;
  }

  /**
   * Read a datablock from the given file and return the raw datapoints.
   *
   * @param dataFile (not null)
   * @param targetSPEC
   * @return raw datapoints
   */
  protected final double[] readDatapoints(final Path dataFile, final boolean targetSPEC)
  {
    if (dataFile == null)
    {
      throw new IllegalArgumentException();
    }

    double[] result = null;
    boolean success = true;
    try (FileChannel fc = FileChannel.open(dataFile, StandardOpenOption.READ))
    {
      success = fc != null;
      ByteBuffer raw = null;
      if (success)
      {
        raw = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
        success = raw != null;
      }

      if (success)
      {
        // Endianness heuristic: the first header int is the block count, read big-endian by
        // default, and a value above 1000 or below 0 is taken as a sign of little-endian bytes.
        // Example: one block stored little-endian reads big-endian as 16777216, which triggers the
        // flip.
        final int guessBits = raw.getInt(0);
        if (guessBits > 1000 || guessBits < 0)
        {
          Log.log("File endianness is wrong. Flipping.");
          raw.order(ByteOrder.LITTLE_ENDIAN);
        }
      }

      int nblocks = -1;
      int nplanes = -1;
      int tDim1 = -1;
      int tDim2 = -1;
      int hDim1 = -1;
      short vstatus = -1;
      int datasize = -1;
      int blockhead = -1;
      int end = -1;
      if (success)
      {
        // Header ints are read at fixed byte offsets 0, 4, 8, 12 and 28, and the status short at
        // 34, all in the byte order chosen above.
        nblocks = raw.getInt(0);
        nplanes = raw.getInt(4);
        tDim1 = raw.getInt(8);
        tDim2 = raw.getInt(12);
        hDim1 = raw.getInt(28);

        if (nblocks <= 0)
        {
          Log.log("Can't get datapoints. No datablocks!");
          success = false;
        }
        else if (nplanes <= 0)
        {
          Log.log("Can't get datapoints. No traces!");
          success = false;
        }
      }

      if (success)
      {
        vstatus = raw.getShort(34);
        // hDim1 picks where the block data starts: byte 60 for a value of 1, byte 88 for 2; any
        // other value aborts.
        if (hDim1 == 1)
        {
          blockhead = 60;
        }
        else if (hDim1 == 2)
        {
          blockhead = 88;
        }
        else
        {
          Log.log("Can't get datapoints. Too many headers!");
          success = false;
        }

        // datasize is used as the byte length of the block, tDim1 times tDim2; only this one
        // block, starting at blockhead, is read.
        datasize = tDim1 * tDim2;

        // Offset where the data block ends.
        end = blockhead + datasize;
      }

      if (success)
      {
        // Bit 0 of the status must be set for the data to be accepted. Bit 1 is then compared with
        // targetSPEC: the block passes only when "bit 1 clear" equals targetSPEC, so true requires
        // the bit clear and false requires it set.
        if ((vstatus & 1) == 0)
        {
          Log.log("Can't get datablock. Invalid data status bit");
          success = false;
        }
        else if ((vstatus & 2) == 0 != targetSPEC)
        {
          Log.log("ERROR: unexpected SPEC bit");
          success = false;
        }
      }

      if (success)
      {
        final long arraylen = end - blockhead;
        raw.position(blockhead);
        // The file must hold at least datasize bytes after the header; a shorter file is rejected
        // instead of being read past its end.
        if (raw.remaining() >= arraylen)
        {
          // Limiting to end and then slicing gives decodeDatapoints a buffer of exactly the block
          // bytes. slice() starts in big-endian order whatever the source order, which is why the
          // order is copied over.
          raw.limit(end);
          // The slice is given the byte order chosen above.
          final ByteBuffer buf = raw.slice().order(raw.order());
          result = decodeDatapoints(vstatus, buf);
          success = result != null && result.length > 0;
          if (!success)
          {
            Log.log("Error reading datapoints from file.");
            result = null;
          }
        }
        else
        {
          Log.log("Error: filesize is wrong, file may be corrupt.");
          success = false;
        }
      }
    }
    catch (final IOException ex)
    {
      Log.logWithCause("Error while reading file.", ex);
    }

    assert success && result != null || !success && result == null;

    return result;
  }

  private double[] decodeDatapoints(final short vstatus, final ByteBuffer buf)
  {
    double[] result = null;

    if (buf == null || buf.remaining() == 0)
    {
      throw new IllegalArgumentException("bad bytebuffer received");
    }

    // Bit 3 (float) is tested before bit 2 (int), so float wins if both are set; with neither set,
    // values are 16-bit shorts. The typed views use the slice's byte order. Example: 400 block
    // bytes give 100 doubles as float or int, and 200 as short.
    if ((vstatus & 8) != 0)
    {
      // 32bit floating point
      result = new double[buf.remaining() / 4];
      final FloatBuffer tmpbuf = buf.asFloatBuffer();
      int i = 0;
      while (tmpbuf.hasRemaining())
      {
        result[i++] = tmpbuf.get();
      }
    }
    else if ((vstatus & 4) != 0)
    {
      // 32bit integer
      result = new double[buf.remaining() / 4];
      final IntBuffer tmpbuf = buf.asIntBuffer();
      int i = 0;
      while (tmpbuf.hasRemaining())
      {
        result[i++] = tmpbuf.get();
      }
    }
    else
    {
      // 16 bit integer
      result = new double[buf.remaining() / 2];
      final ShortBuffer tmpbuf = buf.asShortBuffer();
      int i = 0;
      while (tmpbuf.hasRemaining())
      {
        result[i++] = tmpbuf.get();
      }
    }

    return result;
  }


  // Utility Methods

  /**
   * Utility function for extracting a double parameter value from a procpar
   * string.
   *
   * @param raw (not null)
   * @return Parameter value or null if not found
   */
  private Double parseNumber(final String tokenName, final String raw)
  {
    Double result = null;

    final String value = findTokenValue(tokenName, raw);
    if (value != null)
    {
      try
      {
        result = Double.valueOf(value);
      }
      catch (final NumberFormatException ex)
      {
        Log.log("Couldn't parse a number out of : " + ex);
      }
    }

    return result;
  }

  /**
   * Utility function for finding the value for the given name.
   *
   * @param tokenName (not null)
   * @param file (not null)
   * @return string value or null if not found
   */
  private String findTokenValue(final String tokenName, final String file)
  {
    String result = null;

    // The pattern matches a line that starts with the token and a space, followed by a line
    // holding a value count and then the value, with optional quotes around it. The leading greedy
    // .* with DOTALL makes the last matching entry win, and the token must follow a newline, so
    // one on the very first line is not found. Example: "\nsfrq 1 1\n1 399.8\n" gives count "1"
    // and value "399.8".
    if (tokenName != null && !"".equals(tokenName) && file != null)
    {
      final String pattern =
          MessagesBase.printf(".*\n%s [^\n]*\n(\\d+) \"?([^\n\"]*)\"?.*",
              tokenName.trim());
      final Pattern patFind =
          Pattern.compile(pattern, Pattern.DOTALL);
      final Matcher matcher = patFind.matcher(file);
      if (matcher.matches())
      {
        // Only single-valued entries are returned; a count other than 1 is logged and leaves the
        // result null.
        if ("1".equals(matcher.group(1)))
        {
          result = matcher.group(2).trim();
        }
        else
        {
          Log.log("Error while parsing token " + tokenName + ":");
          Log.log("  Can't parse multi valued variables in procpar!");
        }
      }
    }

    // An empty value is logged like a missing one but still returned as "", which parseNumber then
    // fails to parse and turns into null.
    if (result == null || "".equals(result))
    {
      Log.log("Couldn't find value for token: " + tokenName);
    }

    return result;
  }
}
