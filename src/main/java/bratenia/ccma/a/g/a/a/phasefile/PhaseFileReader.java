package bratenia.ccma.a.g.a.a.phasefile;

import bratenia.ccma.common.ComplexArrays;
import bratenia.ccma.conversion.view.ConversionOptionsView;
import bratenia.ccma.conversion.view.Spectrum;
import bratenia.utils.events.FxThreads;
import bratenia.utils.math.DataPoint;
import bratenia.utils.files.FileUtils;
import bratenia.utils.log.Log;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The PhaseFileReader class is used to read NMR data (spectrum and scan time) from
 * phase files.
 *
 */
public final class PhaseFileReader extends VarianProcparReader
{
  /**
   * Create an NMR data instance from a phase file
   *
   * @param file the path
   *
   * @return the file's NMR data
   */

  public static final Spectrum create(
      Path file )
  {
    // Any failure while reading the procpar or text file during construction is logged and turned
    // into a null result, so callers must check for null rather than catch.
    try {
      return new PhaseFileReader( file );
    }
    catch (Throwable t) {
      Log.logThrowable( t );
      return null;
    }
  }

  /**
   * Check whether a phase file is supported by the NMR data manager
   *
   * @param file the path
   *
   * @return true if supported, else false
   */

  public static final boolean isSupported(
      Path file )
  {
    // Support depends only on the file being named "phasefile" and a procpar file existing beside
    // it or one directory up; the text file is optional.
    return findProcparFile( file ) != null;
  }

  /**
   * Create a new view to configure phase file import options
   *
   * @return the view
   */

  public static final ConversionOptionsView createOptionsView()
  {
    return new PhaseFileOptionsView();
  }

  /// PRIVATE API

  /**
   * Construct an NMR data instance from the given file
   *
   * @param file the path
   */

  private PhaseFileReader(
      Path file )
  {
    // Both lookups run before the assert below, so a path that is not a phase file reaches the
    // superclass as null procpar and text paths.
    super( findProcparFile( file ), findTextFile( file ) );

    assert isPhaseFile( file ) : "the call to super shouldn't allow this";

    this.file = file;
  }

  // Find procpar file to use based on heuristics
  private static Path findProcparFile(
      Path filePath )
  {
    Path procparPath = null;

    // Only a non-directory named "phasefile", matched case-insensitively, is searched for;
    // anything else yields null.
    if (isPhaseFile( filePath )) {
      Path parent = filePath.toAbsolutePath().getParent();

      // First look in same dir
      if (parent != null) {
        procparPath = parent.resolve( "procpar" );

        // The parent directory is tried only when the sibling is absent, so a procpar in the same
        // directory always wins over one a level above.
        if (!Files.exists( procparPath )) {
          // Check one level up
          parent = parent.getParent();

          if (parent != null) {
            procparPath = parent.resolve( "procpar" );

            if (!Files.exists( procparPath )) {
              procparPath = null;
            }
          }
        }
      }
    }

    return procparPath;
  }

  // Find text file to use based on heuristics
  private static Path findTextFile(
      Path filePath )
  {
    Path textPath = null;

    if (isPhaseFile( filePath )) {
      Path parent = filePath.toAbsolutePath().getParent();

      // First look in same dir
      if (parent != null) {
        // Same two-level search as for procpar; a null result means no text file was found in
        // either place.
        textPath = parent.resolve( "text" );

        if (!Files.exists( textPath )) {
          // Check one level up
          parent = parent.getParent();

          if (parent != null) {
            textPath = parent.resolve( "text" );

            if (!Files.exists( textPath )) {
              textPath = null;
            }
          }
        }
      }
    }

    return textPath;
  }

  /*
   * (non-Javadoc)
   *
   * @see bratenia.ccma.a.g.a.a.phasefile.VarianProcparReader#getReceiverPhase()
   */
  @Override
  protected double getReceiverPhase()
  {
    // Phase files carry no receiver phase correction, so zero is reported.
    return 0.0;
  }

  /*
  * (non-Javadoc)
  *
  * @see bratenia.ccma.a.g.a.a.phasefile.VarianProcparReader#getLeftPhase()
  */
  @Override
  protected double getLeftPhase()
  {
    return 0.0;
  }

  // Method of convenience to test for phase files
  private static boolean isPhaseFile(
      Path file )
  {
    // The comparison lowercases the name, so "PhaseFile" and "PHASEFILE" are accepted too.
    return (file != null) && !Files.isDirectory( file ) && FileUtils.getFileNameOrSelf( file ).toString().toLowerCase().equals(
        "phasefile" );
  }

  /*
   * (non-Javadoc)
   *
   * @see bratenia.ccma.conversion.view.Spectrum#readSpectrum()
   */
  @Override
  public DataPoint[] getTimeDomainPoints()
  {
    // Reading must not run on the FX thread because it does file I/O.
    FxThreads.checkFxThread( false );
    assert file != null;

    DataPoint[] result = null;
    // A null from the read leaves the result null instead of an empty array.
    double[] data = readDatapoints( file, false );

    if (data != null) {
      result = ComplexArrays.toDataPoints( data );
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

  /*
   * private State
   */
  private final Path file;
}
