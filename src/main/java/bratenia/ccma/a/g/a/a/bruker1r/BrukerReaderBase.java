package bratenia.ccma.a.g.a.a.bruker1r;

import bratenia.ccma.conversion.view.Spectrum;
import bratenia.utils.files.FileUtils;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The BrukerReaderBase class is the superclass of the Bruker spectrum readers.
 * It provides support to manage common file types (i.e., acqus, title).
 *
 */
public abstract class BrukerReaderBase
    extends Spectrum
{

  /**
   * Construct an NMR data instance for a Bruker data file
   *
   * @param acqusFile the acqus file
   * @param titleFile the title file
   */

  protected BrukerReaderBase(
      Path acqusFile,
      Path titleFile )
  {
    // The acqus text is always read; the title is optional and becomes an empty string when
    // missing or unreadable.
    this.acquisitionText = readFileText( acqusFile );
    this.titleText = ((titleFile != null && FileUtils.isReadablePath( titleFile )) ? readFileText( titleFile ).trim() : "");

    assert (acquisitionText != null && titleText != null);
  }

  /**
   * Obtain the data file byte order (null if unknown)
   *
   * @return the byte order (may be null)
   */

  protected abstract ByteOrder getByteOrder();

  /**
   * Is the data file stored as double-precision values
   *
   * @return true if the data points are doubles, false if they are ints
   */

  protected abstract boolean isFloatData();

  /*
   * (non-Javadoc)
   *
   * @see bratenia.ccma.conversion.view.Spectrum#getSpectralWidth()
   */
  @Override
  public double getSpectralWidth()
  {
    Double sw = findTokenDouble( "##$SW_h=", acquisitionText );
    // Missing or unparseable values give -1 as a sentinel, as in the other getters below.
    return (sw == null ? -1.0 : sw);
  }

  /*
   * (non-Javadoc)
   *
   * @see bratenia.ccma.conversion.view.Spectrum#getObservationFrequency()
   */
  @Override
  public double getFrequency()
  {
    Double obs = findTokenDouble( "##$SFO1=", acquisitionText );
    return (obs == null ? -1.0 : obs);
  }

  /*
   * (non-Javadoc)
   *
   * @see bratenia.ccma.conversion.view.Spectrum#getAcquisitionTime()
   */
  @Override
  public long getTimestamp()
  {
    long time = -1;
    Double acquisition = findTokenDouble( "##$DATE=", acquisitionText );

    if (acquisition != null) {
      // DATE is in seconds since the epoch; multiplying by 1000 gives milliseconds. Example: 1.5e9
      // becomes 1.5e12.
      long millis = acquisition.longValue() * 1000;
      Date aDate = new Date( millis );
      time = aDate.getTime();
    }
    return time;
  }

  /*
   * (non-Javadoc)
   *
   * @see bratenia.ccma.conversion.view.Spectrum#getPulseProgram()
   */
  @Override
  public String getName()
  {
    String pulseProg = findTokenValue( "##$PULPROG=", acquisitionText );
    String result = null;

    if (pulseProg != null) {
      // Angle brackets are replaced by spaces and trimmed, so "<zg30>" becomes "zg30".
      result = pulseProg.replace( '<', ' ' ).replace( '>', ' ' ).trim();
    }
    else {
      result = defaultPulseProgram;
    }

    return result;
  }

  /*
   * (non-Javadoc)
   *
   * @see bratenia.ccma.conversion.view.Spectrum#getNumberOfScans()
   */
  @Override
  public int getTransients()
  {
    Double ns = findTokenDouble( "##$NS=", acquisitionText );
    return (ns == null ? -1 : ns.intValue());
  }

  /*
   * (non-Javadoc)
   *
   * @see bratenia.ccma.conversion.view.Spectrum#getTemperature()
   */
  @Override
  public double getTemperature()
  {
    Double temp = findTokenDouble( "##$TE=", acquisitionText );
    return (temp == null ? -1.0 : temp);
  }

  /*
   * (non-Javadoc)
   *
   * @see bratenia.ccma.conversion.view.Spectrum#getFirstDelay()
   */
  @Override
  public double getFirstDelay()
  {
    String matchedValues[] = findTokenArray( "##$D=", acquisitionText );
    double delay1 = -1.0;

    // The element at index 1 is the D1 delay, so at least two values are needed; otherwise -1 is
    // returned.
    if (matchedValues != null && matchedValues.length >= 2 && matchedValues[1] != null) {
      try {
        delay1 = Double.parseDouble( matchedValues[1] );
      }
      catch (NumberFormatException e) {
        Log.log( "Couldn't parse " + matchedValues[1] + " into a double!" );
      }
    }

    return delay1;
  }

  /*
   * (non-Javadoc)
   *
   * @see bratenia.ccma.conversion.view.Spectrum#getTitle()
   */
  @Override
  public String getComment()
  {
    assert titleText != null;

    return titleText;
  }

  /*
   * (non-Javadoc)
   *
   * @see bratenia.ccma.conversion.view.Spectrum#getGroupDelay()
   */
  @Override
  public double getZeroHzRatio()
  {
    // MAX_VALUE means no group delay is known; subclasses override this when a file provides one.
    return java.lang.Double.MAX_VALUE;
  }

  /** Acquisition text */
  protected final String acquisitionText;

  /** Title text */
  protected final String titleText;

  /**
   * Read the data block contents for the given file.
   *
   * @param filePath the data file path
   * @return the data block
   */
  protected final double[] readDataBlock(
      Path filePath )
  {
    Preconditions.checkNotNull( filePath );
    double blockData[] = null;

    try (FileChannel bigEndianChan = FileChannel.open( filePath, StandardOpenOption.READ );) {
      // The whole file is read into memory at once, so its size must fit in an int.
      byte dataBytes[] = new byte[(int) bigEndianChan.size()];
      ByteBuffer buf = ByteBuffer.wrap( dataBytes );
      buf.rewind();
      bigEndianChan.read( buf );
      buf.rewind();

      // Guess based on gleaning whether the data looks valid
      ByteOrder order = getByteOrder();

      // A byte order declared in the parameters wins; only when none is declared is the data
      // examined. Big endian is the ByteBuffer default.
      if (order != null) {
        if (order.equals( ByteOrder.LITTLE_ENDIAN )) {
          Log.log( "Using little endian byte order." );
          buf.order( ByteOrder.LITTLE_ENDIAN );
        }
      }
      else if (!hasPlausibleValues( dataBytes )) {
        Log.log( "Flipping to little endian byte order." );
        buf.order( ByteOrder.LITTLE_ENDIAN );
      }

      if (isFloatData()) {
        DoubleBuffer dBuf = buf.asDoubleBuffer();
        // Any trailing bytes short of a full value are dropped. Example: 4100 bytes give 512
        // doubles.
        blockData = new double[dataBytes.length / 8]; // 8 bytes in a double
        for (int i = 0; i < blockData.length && dBuf.remaining() > 0; i++) {
          blockData[i] = (double) dBuf.get();
        }
      }
      else {
        IntBuffer iBuf = buf.asIntBuffer();
        blockData = new double[dataBytes.length / 4]; // 4 bytes in an int
        for (int i = 0; i < blockData.length && iBuf.remaining() > 0; i++) {
          blockData[i] = (double) iBuf.get();
        }
      }
    }
    catch (IOException ioe) {
      Log.logWithCause( "Unexpected problem reading datablock", ioe );
      // On an I/O error an empty array is returned, not null; callers treat length zero as
      // failure.
      blockData = new double[0];
    }

    return blockData;
  }

  /**
   * Find the value for the given token in the text, trimming as needed. Return null if not found
   *
   * @param token the token
   * @param text the text
   *
   * @return the trimmed token value
   */

  protected final String findTokenValue(
      String token,
      String text )
  {
    String returnValue = null;

    if (token != null && !"".equals( token ) && text != null) {
      int startIndex = text.indexOf( token );

      if (startIndex != -1) {
        int endIndex = -1;
        startIndex += token.length();
        // The value runs from the end of the token to the end of the line, or to the end of the
        // text on the last line.
        endIndex = text.indexOf( '\n', startIndex );
        if (endIndex == -1)
          endIndex = text.length();

        returnValue = text.substring( startIndex, endIndex ).trim();
      }
    }

    if (returnValue == null || "".equals( returnValue )) {
      Log.log( "Couldn't find value for token: " + token );
    }

    return returnValue;
  }

  /**
   * Obtain the given token as a Double value, if possible
   *
   * @param token the token
   * @param text the text
   *
   * @return the token as a double (returns null on conversion errors)
   */

  protected final Double findTokenDouble(
      String token,
      String text )
  {
    Double result = null;
    String valStr = findTokenValue( token, text );

    if (valStr != null) {
      try {
        result = Double.valueOf( valStr );
      }
      catch (NumberFormatException e) {
        Log.log( "Couldn't parse a number out of : " + valStr );
      }
    }

    return result;
  }

  /**
   * Find a value-array for the given token in the text, trimming as needed. Return null if not found
   *
   * @param token the token
   * @param text the text
   *
   * @return the values for the token
   */

  protected final String[] findTokenArray(
      String token,
      String text )
  {
    final int maxLen = 256;
    List<String> tokens = null;

    if (token != null && !"".equals( token ) && text != null) {
      int startIndex = text.indexOf( token );
      int endIndex = -1;

      if (startIndex != -1) {
        // Jump past current token so as to locate the next by '##'
        endIndex = text.indexOf( "##", startIndex + token.length() );
        // Not sure what to do if this is not found
        if (endIndex == -1) {
          // With no following record, the values run to the end of the text.
          endIndex = text.length();
        }
      }

      if (startIndex != -1 && endIndex != -1) {
        String subtext = text.substring( startIndex, endIndex );
        String array[] = subtext.split( "\n" );

        // The first line holds the token and any header such as "(0..63)", so values are taken
        // from the following lines only.
        if (array != null && array.length > 1) {
          // Discard the first line as it was the token itself.
          for (int j = 1; j < array.length; j++) {
            String elements[] = array[j].split( "\\s+" );

            for (int k = 0; k < elements.length; k++) {
              if (tokens == null) {
                tokens = new ArrayList<String>( 32 );
              }

              // At most 256 values are collected; the break leaves only the current line, and
              // later lines each try again and stop at once.
              if (tokens.size() < maxLen) {
                tokens.add( elements[k].trim() );
              }
              else {
                break;
              }
            }
          }
        }
      }
    }

    String[] result = null;

    if (tokens != null && !"".equals( tokens )) {
      result = tokens.toArray( new String[tokens.size()] );
    }

    if (tokens == null || tokens.isEmpty()) {
      Log.log( "Couldn't find value for token: " + token );
    }

    return result;
  }

  // Helper to assess whether we likely have little endian data.
  // Not foolproof by any means (for example, when you have
  // baseline correction applied it may cause a dataset with low
  // intensities to look like little endian) but seems to hold true
  // more often than not and allows us to parse the bruker dataset
  // without looking into the contents of the acqus file.
  private boolean hasPlausibleValues(
      byte[] dataBytes )
  {
    // Null data is treated as plausible, which keeps the default big-endian order.
    boolean answer = true;

    if (dataBytes != null) {
      // The bytes are read big-endian here, so large magnitudes suggest the file is really
      // little-endian.
      IntBuffer buf = ByteBuffer.wrap( dataBytes ).asIntBuffer();
      int maxPlausible = Integer.MAX_VALUE / 3;
      int hugeCount = 0;

      int total = buf.remaining();
      while (buf.remaining() > 0) {
        int currValue = buf.get();

        if (currValue != 0) {
          if (Math.abs( currValue ) > maxPlausible) {
            hugeCount++;
          }
        }
        else {
          // Zero words are left out of the total so that sparse data is judged by its nonzero
          // points only.
          total--;
        }
      }

      // More than half of the nonzero ints above MAX_VALUE/3 flips the order. Example: 60 of 100
      // triggers; 50 does not.
      if (2 * hugeCount > total) {
        Log.log( hugeCount + " of " + total + " points  were unusually high." );
        answer = false;
      }
    }

    return answer;
  }
}
