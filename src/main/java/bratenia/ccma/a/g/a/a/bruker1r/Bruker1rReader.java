package bratenia.ccma.a.g.a.a.bruker1r;

import bratenia.ccma.common.ComplexArrays;
import bratenia.ccma.conversion.view.ConversionOptionsView;
import bratenia.ccma.conversion.view.Spectrum;
import bratenia.utils.math.DataPoint;
import bratenia.utils.files.FileUtils;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;

import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The Bruker1rReader class is used to read NMR data (spectrum, scan time, ...) from Bruker 1R
 * files.
 *
 */
public final class Bruker1rReader
    extends BrukerReaderBase
{
  /**
   * Create an NMR data instance from a Bruker 1R file
   *
   * @param file the path
   *
   * @return the file's NMR data
   */

  public static final Spectrum create(
      Path file )
  {
    // Any construction failure is logged and returned as null.
    try {
      return new Bruker1rReader( file );
    }
    catch (Throwable t) {
      Log.logThrowable( t );
      return null;
    }
  }

  /**
   * Check whether a Bruker 1R file is supported by the NMR data manager
   *
   * @param file the path
   *
   * @return true if supported, else false
   */

  public static final boolean isSupported(
      Path file )
  {
    // A 1r file is supported only when both the acqus file (two directories above the file's own)
    // and a procs file beside it exist.
    return (findAcqusFile( file ) != null && findProcsFile( file ) != null);
  }

  /**
   * Create a new view to configure Bruker 1R file import options
   *
   * @return the view
   */

  public static final ConversionOptionsView createOptionsView()
  {
    return new Bruker1rOptionsView();
  }

  /*
   * (non-Javadoc)
   *
   * @see bratenia.ccma.conversion.view.Spectrum#getGroupDelay()
   */
  @Override
  public double getZeroHzRatio()
  {
    // The offset comes from the procs text, not acqus; when it is absent, MAX_VALUE signals that
    // no group delay is known.
    Double offset = findTokenDouble( "##$OFFSET=", procText );
    Double gdSamples = java.lang.Double.MAX_VALUE;
    if (offset != null) {
      // Offset is in ppm; multiplying by MHz gives Hz, and dividing by the spectral width in Hz
      // gives points. Example: 10 ppm at 600 MHz over 6000 Hz gives 1.0.
      gdSamples = offset * getFrequency() / getSpectralWidth();
    }
    return gdSamples;
  }

  /*
   * (non-Javadoc)
   *
   * @see bratenia.ccma.conversion.view.Spectrum#readSpectrum()
   */
  @Override
  public DataPoint[] getTimeDomainPoints()
  {
    DataPoint[] result = null;
    assert file != null;

    double[] data = readDataBlock( file );
    // An empty data file, which gives a zero-length array when reading fails, is logged and
    // reported as null.
    if (data != null && data.length > 0) {
      result = ComplexArrays.toDataPoints( data );
    }
    else {
      Log.log( "ERROR: cannot process an empty spectrum" );
    }

    return result;
  }

  /*
   * (non-Javadoc)
   *
   * @see bratenia.ccma.conversion.view.Spectrum#isComplex()
   */
  @Override
  public boolean isComplex()
  {
    return false;
  }

  /*
   * (non-Javadoc)
   *
   * @see bratenia.ccma.conversion.view.Spectrum#getAuxiliaryFiles()
   */
  @Override
  @SuppressWarnings({ "rawtypes", "unchecked" })
  public List getEffects()
  {
    return new ArrayList();
  }

  /// PRIVATE API

  // Find 'procs' file to use based on heuristics
  private static Path findProcsFile(
      Path procDataFile )
  {
    Path result = null;

    if (isBruker1rFile( procDataFile )) {
      final Path procDataDir = procDataFile.toAbsolutePath().getParent();

      if (procDataDir != null) {
        // "procs" is preferred; "proc" is the fallback name.
        result = procDataDir.resolve( "procs" );

        if (!Files.exists( result )) {
          result = procDataDir.resolve( "proc" );

          if (!Files.exists( result )) {
            result = null;
          }
        }
      }
    }

    return result;
  }

  // Find 'acqus' file to use based on heuristics
  private static Path findAcqusFile(
      Path procDataFile )
  {
    Path acqusFile = null;

    if (isBruker1rFile( procDataFile )) {
      // Go up two extra levels for the acqus file
      Path procDataDir = procDataFile.toAbsolutePath().getParent();

      if (procDataDir != null) {
        // The acqus file sits two directories above the one holding 1r; each step stops if the
        // root is reached.
        procDataDir = procDataDir.getParent();
      }
      if (procDataDir != null) {
        procDataDir = procDataDir.getParent();
      }

      if (procDataDir != null) {
        // "acqus" is preferred; "acqu" is the fallback name.
        acqusFile = procDataDir.resolve( "acqus" );

        if (!Files.exists( acqusFile )) {
          acqusFile = procDataDir.resolve( "acqu" );

          if (!Files.exists( acqusFile )) {
            acqusFile = null;
          }
        }
      }
    }

    return acqusFile;
  }

  // Find 'title' file to use based on heuristics
  private static Path findTitleFile(
      Path file )
  {
    Path result = null;

    if (isBruker1rFile( file )) {
      Path parent = file.toAbsolutePath().getParent();

      if (parent != null) {
        // The title file is looked for only beside 1r, with no fallback location.
        result = parent.resolve( "title" );

        if (!Files.exists( result )) {
          result = null;
        }
      }

    }

    return result;
  }

  // Method of convenience to test for 1R files
  private static boolean isBruker1rFile(
      Path file )
  {
    return (file != null) && !Files.isDirectory( file ) && FileUtils.getFileNameOrSelf( file ).toString().toLowerCase().equals( "1r" );
  }

  /**
   * Construct an NMR data instance from the given file
   *
   * @param file the path
   */

  private Bruker1rReader(
      Path file )
  {
    super( findAcqusFile( file ), findTitleFile( file ) );

    assert isBruker1rFile( file );
    // Runs after the superclass constructor, which already used the path, so a null file has
    // failed earlier.
    Preconditions.checkNotNull( file );

    this.file = file;
    // A missing procs file gives a null path here; how readFileText treats that decides whether
    // construction fails.
    this.procText = readFileText( findProcsFile( file ) );
  }

  /*
   * (non-Javadoc)
   *
   * @see bratenia.ccma.a.g.a.a.bruker1r.BrukerReaderBase#isFloatData()
   */
  @Override
  protected boolean isFloatData()
  {
    String dataType = findTokenValue( "##$DTYPP=", procText );

    // Only a DTYPP value of 2 means double data; a missing or other value falls back to int data.
    return dataType != null && "2".equals( dataType.trim() );
  }

  /*
   * (non-Javadoc)
   *
   * @see bratenia.ccma.a.g.a.a.bruker1r.BrukerReaderBase#getByteOrder()
   */
  @Override
  protected ByteOrder getByteOrder()
  {
    // Global byte order property
    String orderStr = findTokenValue( "##$BYTORDP=", procText );
    ByteOrder order = null;

    if (orderStr != null) {
      orderStr = orderStr.trim();

      // Unrecognized values leave the order null, which makes the base reader guess from the data.
      if ("big".equalsIgnoreCase( orderStr ) || "1".equals( orderStr )) {
        order = ByteOrder.BIG_ENDIAN;
      }
      // Both "0" and "2" are taken as little endian.
      if ("little".equalsIgnoreCase( orderStr ) || "2".equals( orderStr ) || "0".equals( orderStr )) {
        order = ByteOrder.LITTLE_ENDIAN;
      }
    }

    return order;
  }

  // State
  private final String procText;
  private final Path file;
}
